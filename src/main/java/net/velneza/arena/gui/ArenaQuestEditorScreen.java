/*
 * Edits the ordered list of quest steps on one arena definition, working directly on
 * `arena.questSteps`. Rows are selected by clicking, and buttons add, edit, delete or move the
 * selected step. Each change renumbers `order` from 1 and calls `method_25426` again to rebuild
 * the layout. Deletion goes through `StructureNodeDeleteScreen`. `confirmDeleteStep` handles a
 * removal either as a draft in structure edit mode or as a server save that restores a backup when
 * refused. Save sends the whole arena to the arena API and returns to `parent` only on success.
 */
package net.velneza.arena.gui;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaJson;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureComponentGraphPolicy;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Éditeur de séquence d'étapes de l'épreuve d'arène (Admin).
 * Permet d'ajouter, modifier, supprimer et réordonner les étapes.
 */
@Environment(EnvType.CLIENT)
public class ArenaQuestEditorScreen extends class_437 {
    private final ArenaDefinition arena;
    private final class_437 parent;

    /**
     * Index into `arena.questSteps`; -1 means no selection. Every action that uses it checks it
     * against the list bounds first.
     */
    private int selectedStepIndex = -1;

    private static final int PANEL_W = 360, PANEL_H = 240;
    private static final int BG_COLOR    = 0xF50D111E;
    private static final int BORDER_COLOR = 0xFF354E75;
    private static final int ACCENT_GOLD = 0xFFFFD700;
    private static final int TEXT_WHITE  = 0xFFF2F2F2;

    public ArenaQuestEditorScreen(ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Éditeur d'Épreuve"));
        this.arena  = arena;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();

        // Boutons d'Actions
        this.method_37063(new ModernButton(px + 10, py + 10, 80, 20,
                class_2561.method_43470(isEn ? "Add Step" : "Ajouter"), b -> addNewStep()));
        this.method_37063(new ModernButton(px + 95, py + 10, 80, 20,
                class_2561.method_43470(isEn ? "Edit Step" : "Modifier"), b -> editSelectedStep()));
        this.method_37063(new ModernButton(px + 180, py + 10, 80, 20,
                class_2561.method_43470(isEn ? "Delete" : "Supprimer"), b -> deleteSelectedStep()));

        // Contrôles de tri
        this.method_37063(new ModernButton(px + PANEL_W - 85, py + 40, 35, 20,
                class_2561.method_43470("▲"), b -> moveSelected(-1)));
        this.method_37063(new ModernButton(px + PANEL_W - 45, py + 40, 35, 20,
                class_2561.method_43470("▼"), b -> moveSelected(1)));

        // Actions Globales
        this.method_37063(new ModernButton(cx - 95, py + PANEL_H - 30, 90, 20,
                class_2561.method_43470(isEn ? "Cancel" : "Annuler"), b -> method_25419()));
        this.method_37063(new ModernButton(cx + 5, py + PANEL_H - 30, 90, 20,
                class_2561.method_43470(isEn ? "Save" : "Sauvegarder"), b -> saveSteps()));
    }

    /**
     * Appends a DIALOGUE step and selects it. With three steps, the new one gets order 4 and index
     * 3.
     */
    private void addNewStep() {
        ArenaQuestStep step = new ArenaQuestStep();
        step.stepId    = UUID.randomUUID();
        step.type      = "DIALOGUE";
        step.label     = "Nouveau dialogue";
        step.order     = arena.questSteps.size() + 1;
        arena.questSteps.add(step);
        selectedStepIndex = arena.questSteps.size() - 1;
        // Rebuilds the buttons so the layout matches the changed list.
        this.method_25426(); // refresh
    }

    private void editSelectedStep() {
        if (selectedStepIndex >= 0 && selectedStepIndex < arena.questSteps.size()) {
            ArenaQuestStep step = arena.questSteps.get(selectedStepIndex);
            class_310.method_1551().method_1507(new ArenaStepEditorScreen(step, arena, this));
        }
    }

    private void deleteSelectedStep() {
        if (selectedStepIndex >= 0 && selectedStepIndex < arena.questSteps.size()) {
            ArenaQuestStep step = arena.questSteps.get(selectedStepIndex);
            // After the delete screen reports back, the selection is clamped to the new size.
            // Removing the last of three steps moves index 2 to 1, and an empty list gives -1.
            this.field_22787.method_1507(new StructureNodeDeleteScreen(this, arena, step, () -> {
                selectedStepIndex = Math.min(selectedStepIndex, arena.questSteps.size() - 1);
                this.method_25426();
            }));
        }
    }

    /**
     * In structure edit mode, the removal and any archives are staged as a draft and nothing is
     * sent. Otherwise the arena is saved. On success the target NPC or world object is deleted
     * remotely; on refusal the previous step list is restored.
     */
    private void confirmDeleteStep(ArenaQuestStep step, boolean archiveTarget) {
        if (step == null) return;
        boolean editing = StructureEditMode.isActive();
        if (editing) StructureEditMode.checkpoint();
        // Copie profonde pour restaurer le graphe si la sauvegarde est refusée
        Type listType = new TypeToken<List<ArenaQuestStep>>() {}.getType();
        // A JSON round trip gives an independent copy, so later changes to `arena.questSteps`
        // cannot alter it.
        List<ArenaQuestStep> backup = ArenaJson.GSON.fromJson(ArenaJson.GSON.toJson(arena.questSteps), listType);
        NpcData npc = null;
        WorldObjectData object = null;
        if (archiveTarget) {
            // A target NPC is only picked when its id is non-blank and the policy reports it is
            // not used outside this step. World objects are filtered the same way.
            if (step.targetNpcId != null && !step.targetNpcId.isBlank() && !StructureComponentGraphPolicy.npcSharedOutsideNode(arena, step)) {
                npc = NpcCache.get(step.targetNpcId);
            }
            if (step.targetWoId != null && !step.targetWoId.isBlank() && !StructureComponentGraphPolicy.worldObjectSharedOutsideNode(arena, step)) {
                object = WorldObjectCache.getByNameOrId(step.targetWoId);
            }
        }
        if (editing) {
            if (npc != null) StructureEditMode.stageArchive(npc, false);
            if (object != null) StructureEditMode.stageArchive(object, false);
        }
        StructureComponentGraphPolicy.removeNodes(arena, List.of(step));
        // Renumbers the remaining steps from 1 so `order` matches list position.
        for (int i = 0; i < arena.questSteps.size(); i++) {
            arena.questSteps.get(i).order = i + 1;
        }
        selectedStepIndex = Math.min(selectedStepIndex, arena.questSteps.size() - 1);
        if (editing) {
            StructureEditMode.markDefinitionDirty();
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§e[Structure] Suppression ajoutée au brouillon."), false);
            }
            this.field_22787.method_1507(this);
            this.method_25426();
            return;
        }
        // Copied into final locals so the asynchronous lambda below can capture them.
        NpcData deleteNpc = npc;
        WorldObjectData deleteObject = object;
        VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(saved ->
                class_310.method_1551().execute(() -> {
                    if (saved) {
                        // NPC and object deletion starts only after the arena save succeeded.
                        // Cache entries are removed only when the REST call returns true.
                        if (deleteNpc != null) {
                            VelneZaMod.getNpcRestClient().deleteNpc(deleteNpc.id).thenAccept(ok -> {
                                if (ok) NpcCache.remove(deleteNpc.id);
                            });
                        }
                        if (deleteObject != null) {
                            VelneZaMod.getWorldObjectRestClient().deleteObject(deleteObject.id)
                                    .thenAccept(ok -> { if (ok) WorldObjectCache.remove(deleteObject.id); });
                        }
                        if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§a[Structure] Nœud supprimé."), false);
                    } else {
                        // Puts the backup back and invalidates the arena's step cache, so the
                        // restored list replaces the removal.
                        arena.questSteps = backup;
                        arena.invalidateStepCache();
                        if (this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(class_2561.method_43470("§c[Structure] Suppression refusée ; graphe restauré."), false);
                    }
                    this.method_25426();
                }));
        // The list is shown and rebuilt right away with the step removed. The callback above
        // rebuilds it again once the save result arrives.
        this.field_22787.method_1507(this);
        this.method_25426();
    }

    /**
     * dir is -1 for up and +1 for down. Moves past either end are ignored, so step 0 cannot go up.
     * Moving index 1 down in a three-step list removes it and reinserts it at index 2, and the
     * selection follows it.
     */
    private void moveSelected(int dir) {
        if (selectedStepIndex < 0 || selectedStepIndex >= arena.questSteps.size()) return;
        int newIdx = selectedStepIndex + dir;
        if (newIdx < 0 || newIdx >= arena.questSteps.size()) return;
        
        ArenaQuestStep step = arena.questSteps.remove(selectedStepIndex);
        arena.questSteps.add(newIdx, step);
        
        // Réajuster les ordres
        for (int i = 0; i < arena.questSteps.size(); i++) {
            arena.questSteps.get(i).order = i + 1;
        }
        
        selectedStepIndex = newIdx;
        this.method_25426(); // refresh
    }

    /**
     * Shows a pending message, then sends the whole arena. The result is handled on the client
     * thread: success returns to `parent`, while failure keeps this screen open with the edits
     * intact.
     */
    private void saveSteps() {
        class_310 mc = class_310.method_1551();
        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Sauvegarde de l'épreuve..."), false);
        VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Épreuve de l'arène sauvegardée avec succès !"), false);
                    method_25419();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la sauvegarde."), false);
                }
            });
        });
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        int listX = px + 10;
        int listY = py + 40;
        int listW = 260;
        int itemH = 18;

        if (mouseX >= listX && mouseX <= listX + listW) {
            for (int i = 0; i < arena.questSteps.size(); i++) {
                int iy = listY + i * itemH;
                if (mouseY >= iy && mouseY <= iy + itemH) {
                    selectedStepIndex = i;
                    class_310.method_1551().method_1483()
                            .method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1f);

        // Liste des étapes
        int listX = px + 10;
        int listY = py + 40;
        int itemH = 18;

        for (int i = 0; i < arena.questSteps.size(); i++) {
            ArenaQuestStep step = arena.questSteps.get(i);
            int iy = listY + i * itemH;

            if (i == selectedStepIndex) {
                LeagueUI.listRow(ctx, listX, iy, 260, itemH, true, 1f);
            } else {
                LeagueUI.listRow(ctx, listX, iy, 260, itemH, false, 1f);
            }

            // Row text reads "order. label (type)", for example "2. Nouveau dialogue (DIALOGUE)".
            String text = step.order + ". " + step.label + " (" + step.type + ")";
            ctx.method_51433(this.field_22793, text, listX + 5, iy + 5, TEXT_WHITE, false);
        }

        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    // ── Bouton moderne ────────────
    private static class ModernButton extends ArenaModernButton {
        /**
         * @param x Position X
         * @param y Position Y
         * @param w Largeur
         * @param h Hauteur
         * @param label Texte du bouton
         * @param onPress Action au clic
         */
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress);
        }
    }

    // Pas de fond par défaut : le panneau est dessiné dans le rendu
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
