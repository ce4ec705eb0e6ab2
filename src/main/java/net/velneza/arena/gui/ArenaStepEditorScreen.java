/*
 * Edits one arena quest step in place through a centered panel of text fields and buttons. The
 * fields hold the FR and EN labels, the NPC target and the world-object target. The row below them
 * depends on the step type: it either opens a sub-editor or shows a completion-condition field.
 * Every button that leaves this screen or rebuilds it first calls saveTemporaryState, so text not
 * yet saved is written into the step before the step is read. The type and optional toggles re-run
 * init to rebuild the widgets. Apply saves through structure edit mode or the arena API client and
 * then returns to the parent screen.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaStepEditorScreen extends class_437 {

    /**
     * The live step object. Every button and picker callback writes straight into it, so changes
     * made before Cancel remain on it.
     */
    private final ArenaQuestStep step;
    /**
     * Checked for null before reading permits in the type cycle and before saving through the API
     * client.
     */
    private final ArenaDefinition arena;
    /**
     * The screen drawn behind this one and reopened when this one closes.
     */
    private final class_437 parent;

    /**
     * Both init and render derive the panel's top-left corner from these sizes, so widgets and
     * their drawn labels line up. For an 854x480 window, px = 427 - 160 = 267 and py = 240 - 135 =
     * 105.
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 270;
    private static final int BG_COLOR = 0xf50d111e;
    private static final int BORDER_COLOR = 0xff354e75;
    private static final int ACCENT_GOLD = 0xffffd700;
    private static final int TEXT_WHITE = 0xfff2f2f2;

    /**
     * Created again on every init, and left null before the first init.
     */
    private class_342 labelField;
    private class_342 labelEnField;
    private class_342 targetNpcField;
    private class_342 targetWoField;
    private class_342 conditionField;
    private class_4185 npcAppearanceBtn;

    public ArenaStepEditorScreen(ArenaQuestStep step, ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Modifier l'étape"));
        this.step = step;
        this.arena = arena;
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Removes the widgets from earlier runs, because the type and optional buttons call this
        // method again and would otherwise stack duplicate widgets.
        this.method_37067(); 

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Picks the English captions for the Cancel, Apply and interactive-config buttons.
        boolean isEn = LanguageUtil.isEnglish();

        // Champ Nom/Label
        labelField = new class_342(this.field_22793, px + 120, py + 50, 160, 20, class_2561.method_43470("Label"));
        // The FR label is limited to 32 characters, while the EN label and the targets allow 64.
        labelField.method_1880(32);
        // A null label appears as empty text, so the next save stores "" instead of null.
        labelField.method_1852(step.label != null ? step.label : "");
        // Added as a selectable child only, not as a drawable one, so render must draw each field
        // itself.
        this.method_25429(labelField);

        labelEnField = new class_342(this.field_22793, px + 120, py + 75, 160, 20, class_2561.method_43470("Label EN"));
        labelEnField.method_1880(64);
        labelEnField.method_1852(step.labelEn != null ? step.labelEn : "");
        this.method_25429(labelEnField);

        // Champ Cible PNJ (Trainer / PNJ concerné)
        targetNpcField = new class_342(this.field_22793, px + 120, py + 105, 120, 20, class_2561.method_43470("NPC Target"));
        targetNpcField.method_1880(64);
        targetNpcField.method_1852(step.targetNpcId != null ? step.targetNpcId : "");
        this.method_25429(targetNpcField);

        // Opens an NPC picker. The current field text is saved first so nothing typed is lost
        // while the picker is open.
        this.method_37063(new ModernButton(px + 245, py + 105, 55, 20, class_2561.method_43470("Sélec."), btn -> {
            saveTemporaryState();
            // Without a REST client the button does nothing.
            net.velneza.npc.NpcRestClient rest = net.velneza.VelneZaMod.getNpcRestClient();
            if (rest != null) {
                // The callback runs on whatever thread completes the future, so the screen switch
                // is posted to the client thread further down.
                rest.fetchAllNpcs().thenAccept(npcs -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    for (net.velneza.npc.NpcData npc : npcs) {
                        // Ne garder que les PNJ dont la cible d'interaction correspond à cette arène
                        if (npc.interactionTarget != null && npc.interactionTarget.trim().toLowerCase().replace("-", "").replace("_", "").equals(arena.canonicalId().toLowerCase().replace("-", "").replace("_", ""))) {
                            items.add(new LibrarySelectionScreen.SelectionItem(npc.id, npc.name, "Type: " + npc.interactionType));
                        }
                    }
                    // Si vide, on ajoute tout de même la liste globale
                    if (items.isEmpty()) {
                        for (net.velneza.npc.NpcData npc : npcs) {
                            items.add(new LibrarySelectionScreen.SelectionItem(npc.id, npc.name, "Target: " + npc.interactionTarget));
                        }
                    }
                    
                    // Runs the screen change on the client thread.
                    net.minecraft.class_310.method_1551().execute(() -> {
                        net.minecraft.class_310.method_1551().method_1507(new AdminSelectionScreen(this, "Sélectionner NPC", items, chosenNpcId -> {
                            this.step.targetNpcId = chosenNpcId;
                            // The field is updated as well as the step. Otherwise the next
                            // saveTemporaryState would copy the old field text back over the
                            // chosen id.
                            targetNpcField.method_1852(chosenNpcId);
                        }));
                    });
                });
            }
        }));

        // Champ Cible Objet du Monde (WO Target)
        targetWoField = new class_342(this.field_22793, px + 120, py + 135, 120, 20, class_2561.method_43470("WO Target"));
        targetWoField.method_1880(64);
        targetWoField.method_1852(step.targetWoId != null ? step.targetWoId : "");
        this.method_25429(targetWoField);
        
        // Offers every world object, with no filter by arena, each labelled with its dimension.
        this.method_37063(new ModernButton(px + 245, py + 135, 55, 20, class_2561.method_43470("Sélec."), btn -> {
            saveTemporaryState();
            net.velneza.world.WorldObjectRestClient rest = net.velneza.VelneZaMod.getWorldObjectRestClient();
            if (rest != null) {
                rest.fetchAllObjects().thenAccept(objs -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    for (net.velneza.world.WorldObjectData obj : objs) {
                        items.add(new LibrarySelectionScreen.SelectionItem(obj.id, obj.name, "Dimension: " + obj.dimension));
                    }
                    
                    net.minecraft.class_310.method_1551().execute(() -> {
                        net.minecraft.class_310.method_1551().method_1507(new AdminSelectionScreen(this, "Sélectionner Objet", items, chosenWoId -> {
                            this.step.targetWoId = chosenWoId;
                            targetWoField.method_1852(chosenWoId);
                        }));
                    });
                });
            }
        }));

        // Bouton de navigation spécifique selon le type d'étape
        if ("TRAINER_BATTLE".equalsIgnoreCase(step.type)) {
            this.method_37063(new ModernButton(px + 120, py + 165, 160, 20, class_2561.method_43470("Configurer l'Équipe"), btn -> {
                saveTemporaryState();
                net.minecraft.class_310.method_1551().method_1507(new ArenaTrainerConfigScreen(step, arena, this));
            }));
            // Setting the field to null makes saveTemporaryState, render and the key handlers skip
            // it, so completionCondition is left unchanged for this type.
            this.conditionField = null;
        } else if ("TRIGGER".equalsIgnoreCase(step.type)) {
            this.method_37063(new ModernButton(px + 120, py + 165, 160, 20, class_2561.method_43470("Configurer Trigger V2"), btn -> {
                saveTemporaryState();
                net.minecraft.class_310.method_1551().method_1507(new StructureTriggerEditorScreen(step, arena, this));
            }));
            this.conditionField = null;
        } else if ("CINEMATIC".equalsIgnoreCase(step.type)) {
            this.method_37063(new ModernButton(px + 120, py + 165, 160, 20, class_2561.method_43470("Configurer Cinématique"), btn -> {
                saveTemporaryState();
                net.minecraft.class_310.method_1551().method_1507(new ArenaCinematicEditorScreen(step, arena, this));
            }));
            this.conditionField = null;
        } else if ("PUZZLE".equalsIgnoreCase(step.type)) {
            this.method_37063(new ModernButton(px + 120, py + 165, 160, 20, class_2561.method_43470("Configurer le Puzzle"), btn -> {
                saveTemporaryState();
                net.minecraft.class_310.method_1551().method_1507(new ArenaPuzzleEditorScreen(step, arena, this));
            }));
            this.conditionField = null;
        } else if ("READER".equalsIgnoreCase(step.type)
                || "INVOCATION_ALTAR".equalsIgnoreCase(step.type)
                || "KEYPAD".equalsIgnoreCase(step.type)
                || "PC_TERMINAL".equalsIgnoreCase(step.type)) {
            this.method_37063(new ModernButton(px + 120, py + 165, 160, 20, class_2561.method_43470(isEn ? "Configure Interactive" : "Configurer Interactif"), btn -> {
                saveTemporaryState();
                net.minecraft.class_310.method_1551().method_1507(new ArenaInteractiveStepConfigScreen(step, this));
            }));
            this.conditionField = null;
        } else {
            // Champ Condition de validation (étapes standards)
            conditionField = new class_342(this.field_22793, px + 120, py + 165, 160, 20, class_2561.method_43470("Condition"));
            // The limit is at least 64 but never shorter than the stored condition, so a longer
            // condition is not cut when set. An 80-character condition gives a limit of 80.
            conditionField.method_1880(Math.max(64, step.completionCondition != null ? step.completionCondition.length() : 0));
            conditionField.method_1852(step.completionCondition != null ? step.completionCondition : "");
            this.method_25429(conditionField);
        }

        // Lists the same types as the branches above. Only the remaining standard types get the
        // objective button at py + 190, so a type that gains a branch above must also be added
        // here.
        if (!"TRAINER_BATTLE".equalsIgnoreCase(step.type) && !"TRIGGER".equalsIgnoreCase(step.type) && !"CINEMATIC".equalsIgnoreCase(step.type) && !"PUZZLE".equalsIgnoreCase(step.type) && !"READER".equalsIgnoreCase(step.type) && !"INVOCATION_ALTAR".equalsIgnoreCase(step.type) && !"KEYPAD".equalsIgnoreCase(step.type) && !"PC_TERMINAL".equalsIgnoreCase(step.type)) {
            this.method_37063(new ModernButton(px + 120, py + 190, 160, 20, class_2561.method_43470("Configurer Objectif"), btn -> {
                saveTemporaryState();
                net.minecraft.class_310.method_1551().method_1507(new ArenaStepObjectiveConfigScreen(step, this));
            }));
        }

        // Bouton Skin & Apparence PNJ
        npcAppearanceBtn = new ModernButton(px + 120, py + 220, 160, 20, class_2561.method_43470("Skin & Apparence PNJ"), btn -> {
            saveTemporaryState();
            net.velneza.npc.NpcRestClient rest = net.velneza.VelneZaMod.getNpcRestClient();
            if (rest != null && this.step.targetNpcId != null && !this.step.targetNpcId.isEmpty()) {
                rest.fetchAllNpcs().thenAccept(npcs -> {
                    net.velneza.npc.NpcData target = null;
                    // Applies the same normalization to both ids and trims both sides, so
                    // "Gym-Leader" and "gym_leader" refer to the same NPC.
                    String targetClean = this.step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                    for (net.velneza.npc.NpcData n : npcs) {
                        if (n.id.trim().toLowerCase().replace("-", "").replace("_", "").equals(targetClean)) {
                            target = n;
                            break;
                        }
                    }
                    if (target != null) {
                        net.velneza.npc.NpcData finalTarget = target;
                        net.minecraft.class_310.method_1551().execute(() -> {
                            StructureComponentEditors.openNpc(this, this.arena, finalTarget, false);
                        });
                    } else {
                        // PNJ inconnu : nouveau profil par défaut
                        net.velneza.npc.NpcData newNpc = new net.velneza.npc.NpcData(this.step.targetNpcId);
                        // The label can be an empty string here, since it was just copied from the
                        // field.
                        newNpc.name = this.step.label;
                        newNpc.displayName = this.step.label;
                        newNpc.skinMode = "player";
                        newNpc.playerName = "Steve";
                        net.minecraft.class_310.method_1551().execute(() -> {
                            StructureComponentEditors.openNpc(this, this.arena, newNpc, true);
                        });
                    }
                });
            }
        });
        this.method_37063(npcAppearanceBtn);
        // Starts hidden. Each render then sets visibility from the current NPC field text and
        // moves the button to py + 190 for TRAINER_BATTLE.
        npcAppearanceBtn.field_22764 = false;

        // Cycles the step type one place forward through the list built below and rebuilds the
        // screen.
        this.method_37063(new ModernButton(px + 20, py + 20, 150, 20, class_2561.method_43470("Type: " + step.type), btn -> {
            saveTemporaryState();
            // The arena permits decide whether PUZZLE and CINEMATIC take part in the cycle.
            boolean hasPuzzle    = arena != null && arena.hasPuzzlePermit;
            boolean hasCinematic = arena != null && arena.hasCinematicPermit;
            java.util.List<String> types = new java.util.ArrayList<>();
            types.add("START");
            types.add("DIALOGUE");
            types.add("TRAINER_BATTLE");
            types.add("WORLD_INTERACT");
            types.add("READER");
            types.add("INVOCATION_ALTAR");
            types.add("KEYPAD");
            types.add("PC_TERMINAL");
            if (hasPuzzle)    types.add("PUZZLE");
            types.add("CUSTOM");
            if (hasCinematic) types.add("CINEMATIC");
            types.add("FINAL_BATTLE");
            // An unknown type gives index 0, so the next type is DIALOGUE. With no permits the
            // list has 10 entries, and FINAL_BATTLE at index 9 wraps to (9 + 1) % 10 = 0, which is
            // START. A CINEMATIC step whose permit is missing also moves on to DIALOGUE.
            int idx = types.indexOf(step.type.toUpperCase());
            if (idx == -1) idx = 0;
            String nextType = types.get((idx + 1) % types.size());
            // Verifier la limite de puzzles
            if ("PUZZLE".equalsIgnoreCase(nextType)) {
                // Counts the other PUZZLE steps in the arena, leaving this step out.
                long count = arena.questSteps.stream().filter(s -> "PUZZLE".equalsIgnoreCase(s.type) && s != step).count();
                // With no maxPuzzles set, the limit is 1. One other puzzle then gives 1 >= 1, so
                // the change is refused.
                int limit = arena.maxPuzzles != null ? arena.maxPuzzles : 1;
                if (count >= limit) {
                    // Shows the refusal as a chat message to the local player.
                    net.minecraft.class_310.method_1551().field_1724.method_7353(
                            net.minecraft.class_2561.method_43470("§c✕ Limite de puzzles atteinte (" + count + "/" + limit + "). Améliorez la technologie Événements de la communauté."), false);
                    // A refused PUZZLE moves on to the type that follows it in the cycle.
                    nextType = types.get((types.indexOf("PUZZLE") + 1) % types.size());
                }
            }
            step.type = nextType;
            // Rebuilds the widgets so the type-specific row matches the new type.
            this.method_25426(); // Rafraichir la page selon le nouveau type
        }));

        // The caption is built during init, so re-running init after the toggle refreshes OUI/NON.
        this.method_37063(new ModernButton(px + 180, py + 20, 100, 20, class_2561.method_43470("Optionnel: " + (step.optional ? "OUI" : "NON")), btn -> {
            saveTemporaryState();
            step.optional = !step.optional;
            this.method_25426();
        }));

        // Boutons Validation / Annulation
        this.method_37063(new ModernButton(cx - 95, py + PANEL_H - 30, 90, 20, class_2561.method_43470(isEn ? "Cancel" : "Annuler"), btn -> {
            // Cancel returns without saving the fields. Only text still in them is dropped, and
            // earlier saves stay on the step.
            this.method_25419();
        }));

        this.method_37063(new ModernButton(cx + 5, py + PANEL_H - 30, 90, 20, class_2561.method_43470(isEn ? "Apply" : "Appliquer"), btn -> {
            applyChanges();
        }));
    }

    /**
     * Copies the trimmed text of each field that exists into the step. Every navigation and Apply
     * path calls it first, so sub-editors and rebuilt widgets see the current text.
     */
    private void saveTemporaryState() {
        if (labelField != null) step.label = labelField.method_1882().trim();
        if (labelEnField != null) step.labelEn = labelEnField.method_1882().trim();
        if (targetNpcField != null) step.targetNpcId = targetNpcField.method_1882().trim();
        if (targetWoField != null) step.targetWoId = targetWoField.method_1882().trim();
        // A new condition string also clears the step's cached parsed configuration, so the
        // condition is parsed again from the new text.
        if (conditionField != null) { step.completionCondition = conditionField.method_1882().trim(); step.invalidateParsedConfiguration(); }
    }

    /**
     * In structure edit mode the change is only marked dirty and logged. Otherwise the whole arena
     * is sent through the API client. Both paths then close the screen.
     */
    private void applyChanges() {
        saveTemporaryState();
        if (StructureEditMode.isActive()) {
            StructureEditMode.markDefinitionDirty();
            StructureEditMode.noteAction("Étape modifiée · " + (step.label == null ? step.getStepIdStr() : step.label));
        } else if (arena != null) {
            VelneZaMod.getArenaApiClient().saveArena(arena);
        }
        this.method_25419();
    }

    /**
     * Does nothing, which skips the default background; render draws its own backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Pas de flou
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Fond framé (garde l'éditeur entièrement lisible)
        if (parent != null) {
            // The parent is drawn with the mouse far off-screen so none of its widgets show hover
            // effects. The flushes keep its draws under the overlay.
            parent.method_25394(ctx, -1000, -1000, delta); 
            ctx.method_51452();
            // An almost opaque overlay (alpha 0xee) keeps the editor readable above the parent.
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xee060a14);
            ctx.method_51452();
        } else {
            // With no parent, an opaque fill is used instead.
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xff080d1a);
        }

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Drawn before the labels and widgets so that they appear on top of it.
        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1f);

        // Libellés des champs
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_51433(this.field_22793, "Libellé FR :", px + 20, py + 56, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, "Label EN:", px + 20, py + 81, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, "NPC Target:", px + 20, py + 111, TEXT_WHITE, false);
        ctx.method_51433(this.field_22793, "WO Target:",  px + 20, py + 141, TEXT_WHITE, false);

        // These label rows match the type branches in init.
        if ("TRAINER_BATTLE".equalsIgnoreCase(step.type)) {
            ctx.method_51433(this.field_22793, "Config Équipe:", px + 20, py + 171, TEXT_WHITE, false);
        } else if ("CINEMATIC".equalsIgnoreCase(step.type)) {
            ctx.method_51433(this.field_22793, "Cinématique :", px + 20, py + 171, TEXT_WHITE, false);
        } else if ("PUZZLE".equalsIgnoreCase(step.type)) {
            ctx.method_51433(this.field_22793, "Config Puzzle:", px + 20, py + 171, TEXT_WHITE, false);
        } else if ("READER".equalsIgnoreCase(step.type)
                || "INVOCATION_ALTAR".equalsIgnoreCase(step.type)
                || "KEYPAD".equalsIgnoreCase(step.type)
                || "PC_TERMINAL".equalsIgnoreCase(step.type)) {
            ctx.method_51433(this.field_22793, isEn ? "Interaction:" : "Interaction :", px + 20, py + 146, TEXT_WHITE, false);
        } else {
            ctx.method_51433(this.field_22793, "Condition:", px + 20, py + 146, TEXT_WHITE, false);
            ctx.method_51433(this.field_22793, "Objectif :", px + 20, py + 171, TEXT_WHITE, false);
        }

        // Mettre à jour la visibilité et la position du bouton d'apparence
        if (npcAppearanceBtn != null) {
            // Visibility follows the live field text rather than the step, so typing an id shows
            // the button at once.
            boolean hasNpc = !targetNpcField.method_1882().trim().isEmpty();
            npcAppearanceBtn.field_22764 = hasNpc;
            // TRAINER_BATTLE has no objective button, so the appearance button moves up into that
            // free py + 190 slot.
            npcAppearanceBtn.method_46419(!"TRAINER_BATTLE".equalsIgnoreCase(step.type) ? py + 220 : py + 190);
        }

        // Drawn here because these fields were added as selectable only.
        labelField.method_25394(ctx, mx, my, delta);
        labelEnField.method_25394(ctx, mx, my, delta);
        targetNpcField.method_25394(ctx, mx, my, delta);
        targetWoField.method_25394(ctx, mx, my, delta);
        if (conditionField != null) {
            conditionField.method_25394(ctx, mx, my, delta);
        }

        // Draws the drawable children, which are the buttons.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Each field gets the key in turn, and the first one that handles it ends the search.
        if (labelField != null && labelField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (labelEnField != null && labelEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (targetNpcField != null && targetNpcField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (targetWoField != null && targetWoField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (conditionField != null && conditionField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters go to the fields in the same order as key presses.
        if (labelField != null && labelField.method_25400(chr, modifiers)) return true;
        if (labelEnField != null && labelEnField.method_25400(chr, modifiers)) return true;
        if (targetNpcField != null && targetNpcField.method_25400(chr, modifiers)) return true;
        if (targetWoField != null && targetWoField.method_25400(chr, modifiers)) return true;
        if (conditionField != null && conditionField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        // The game keeps running while this editor is open.
        return false;
    }

    @Override
    public void method_25419() {
        // Returns to the parent screen. A null parent leaves no screen open.
        net.minecraft.class_310.method_1551().method_1507(parent);
    }

    /**
     * Forwards its arguments unchanged to ArenaModernButton, so it is built like the arena
     * buttons.
     */
    private static class ModernButton extends ArenaModernButton {
        protected ModernButton(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 press) {
            super(x, y, w, h, msg, press);
        }
    }
}
