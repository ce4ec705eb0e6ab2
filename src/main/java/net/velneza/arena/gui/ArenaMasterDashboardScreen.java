/*
 * Shows a five-tab settings panel for one ArenaDefinition and edits that object in place. Each
 * rebuild of the widgets reads the arena's current values, and each toggle button changes a field
 * and then rebuilds. Text typed into the input fields is copied back into the arena by
 * saveTemporaryFields before any tab switch, screen change or toggle, so nothing typed is lost
 * when the widgets are recreated. The Save and Apply actions send the whole arena to the arena API
 * client, and the permit actions call their own assign or unassign endpoints. Results come back
 * asynchronously and are handled on the client thread through execute, which also rebuilds the
 * screen on success.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-only screen. The text input fields are registered only as selectable children, so this
 * class draws them itself in its render method and passes key and character input to them by hand.
 */
@Environment(EnvType.CLIENT)
public class ArenaMasterDashboardScreen extends class_437 {
    /**
     * Screen that closing returns to. It is null when the one-argument constructor is used, and
     * then closing falls back to the default close and rendering uses a plain full-screen
     * backdrop.
     */
    private final class_437 parent;
    private final ArenaDefinition arena;
    /**
     * Drives every tab-specific branch in init, render, key and character routing, and
     * saveTemporaryFields. Only the tab click handler and selectTab change it, and the click
     * handler only passes indices 0 to 4.
     */
    private int currentTab = 0; // 0: General, 1: Status, 2: Permits, 3: Combat, 4: Texts

    /**
     * Panel size in pixels. Every widget and label is placed at a fixed offset from the panel's
     * top-left corner, which is centered on the screen.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 270;
    private static final int BG_COLOR = 0xF50D111E;
    private static final int BORDER_COLOR = 0xFF354E75;
    private static final int ACCENT_GOLD = 0xFFFFD700;
    private static final int TEXT_WHITE = 0xFFF2F2F2;

    /**
     * Index 0 doubles as the fallback when the arena's stored type matches no entry. The same
     * array supplies both the ids and the labels of the selection list and is matched
     * case-insensitively.
     */
    public static final String[] POKEMON_TYPES = {
        "None/All", "Normal", "Fire", "Water", "Grass", "Electric", "Ice",
        "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug",
        "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"
    };
    /**
     * Index into POKEMON_TYPES for the type button's label. It is recomputed from
     * arena.pokemonType on every rebuild of tab 0 and updated by the selection callback.
     */
    private int selectedTypeIndex = 0;

    /**
     * Input widgets are created again on each rebuild of their own tab. Those built for other tabs
     * keep their old references, which is why input routing and saving always check currentTab
     * first.
     */
    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 descField;
    private class_342 descEnField;
    private class_342 objectiveField;
    private class_342 objectiveEnField;
    private class_342 rulesField;
    private class_342 rulesEnField;
    private class_342 loreField;
    private class_342 loreEnField;
    private class_342 badgeField;
    private class_342 badgeEnField;
    /**
     * Cooldown inputs in hours, read back with Integer.parseInt. Text that cannot be parsed leaves
     * the arena's previous value unchanged.
     */
    private class_342 cdWinField;
    private class_342 cdLoseField;

    /**
     * Opens the dashboard without a parent. Closing then uses the default close instead of
     * returning to another screen.
     */
    public ArenaMasterDashboardScreen(ArenaDefinition arena) {
        this(null, arena);
    }

    /**
     * The title passed to the superclass is a fixed French literal. The on-screen header is drawn
     * separately in render and follows the language setting.
     */
    public ArenaMasterDashboardScreen(class_437 parent, ArenaDefinition arena) {
        super(class_2561.method_43470("Tableau de Bord Maître"));
        this.parent = parent;
        this.arena = arena;
    }

    @Override
    protected void method_25426() {
        // Clears all existing children first, because this method is called again after every
        // toggle and save. Without the clear, each rebuild would stack duplicate buttons and
        // fields on top of the old ones.
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Centers the panel on the screen. For example, on an 854×480 screen, cx = 427 and cy =
        // 240, so px = 427 − 190 = 237 and py = 240 − 135 = 105.
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Read once per rebuild and captured by the button lambdas. A language change only shows
        // up in their labels after the next rebuild.
        boolean isEn = LanguageUtil.isEnglish();

        // Close button
        this.method_37063(new ModernButton(px + PANEL_W - 25, py + 10, 15, 15, class_2561.method_43470("×"), b -> this.method_25419(), 1));

        // Tab 0 holds the names and descriptions in two languages, the type selector and the
        // category toggle.
        if (currentTab == 0) { // General
            // Name row
            nameField = new class_342(this.field_22793, px + 20, py + 78, 160, 18, class_2561.method_43470("Nom"));
            // Names are capped at 32 characters, while descriptions on this tab are capped at 128.
            nameField.method_1880(32);
            nameField.method_1852(arena.name != null ? arena.name : "");
            this.method_25429(nameField);

            nameEnField = new class_342(this.field_22793, px + 200, py + 78, 160, 18, class_2561.method_43470("Name EN"));
            nameEnField.method_1880(32);
            nameEnField.method_1852(arena.nameEn != null ? arena.nameEn : "");
            this.method_25429(nameEnField);

            // Description row
            descField = new class_342(this.field_22793, px + 20, py + 118, 160, 18, class_2561.method_43470("Description FR"));
            descField.method_1880(128);
            descField.method_1852(arena.description != null ? arena.description : "");
            this.method_25429(descField);

            descEnField = new class_342(this.field_22793, px + 200, py + 118, 160, 18, class_2561.method_43470("Description EN"));
            descEnField.method_1880(128);
            descEnField.method_1852(arena.descriptionEn != null ? arena.descriptionEn : "");
            this.method_25429(descEnField);

            // Pokemon type selector button
            selectedTypeIndex = 0;
            for (int i = 0; i < POKEMON_TYPES.length; i++) {
                if (POKEMON_TYPES[i].equalsIgnoreCase(arena.pokemonType)) {
                    selectedTypeIndex = i;
                    break;
                }
            }
            ModernButton pokemonTypeButton = new ModernButton(
                px + 20, py + 158, 160, 18,
                class_2561.method_43470(POKEMON_TYPES[selectedTypeIndex]),
                button -> {
                    // Copies the typed text into the arena before the selection screen replaces
                    // this one. When this screen comes back and rebuilds, the fields are filled
                    // from the arena again.
                    saveTemporaryFields();
                    List<LibrarySelectionScreen.SelectionItem> selectionItems = new ArrayList<>();
                    for (String t : POKEMON_TYPES) {
                        String desc;
                        if ("None/All".equalsIgnoreCase(t)) {
                            desc = isEn ? "Neutral or multi-type gym (open affinity)" : "Arène neutre ou multi-type (sans restriction)";
                        } else {
                            desc = isEn ? "Elemental affinity: " + t : "Affinité élémentaire : " + t;
                        }
                        // Each entry uses the type string as both its id and its label, so the id
                        // returned by the callback can be matched straight back against
                        // POKEMON_TYPES.
                        selectionItems.add(new LibrarySelectionScreen.SelectionItem(t, t, desc));
                    }
                    class_310.method_1551().method_1507(new AdminSelectionScreen(
                        this, isEn ? "Choose a Type" : "Choisir un Type", selectionItems, chosenId -> {
                            for (int i = 0; i < POKEMON_TYPES.length; i++) {
                                if (POKEMON_TYPES[i].equalsIgnoreCase(chosenId)) {
                                    selectedTypeIndex = i;
                                    arena.pokemonType = chosenId;
                                    break;
                                }
                            }
                        }
                    ));
                }
            );
            // The type button is clickable only when the category is ARENA. For structures it
            // stays visible but disabled, and render greys out its label.
            pokemonTypeButton.field_22763 = "ARENA".equalsIgnoreCase(arena.structureKind);
            this.method_37063(pokemonTypeButton);
            // Closes the dashboard before starting world edit mode. Render checks
            // StructureEditMode.isActive to choose the plain backdrop if this screen is shown
            // while edit mode is running.
            this.method_37063(new ModernButton(px + 200, py + 158, 160, 18, class_2561.method_43470(isEn ? "Edit in world" : "Modifier dans le monde"), b -> {
                this.method_25419();
                StructureEditMode.start(arena);
            }, 2));

            // Structure kind selector button
            this.method_37063(new ModernButton(px + 20, py + 188, 340, 18, class_2561.method_43470(
                "ARENA".equalsIgnoreCase(arena.structureKind) ? (isEn ? "Category: Arena / Gym" : "Catégorie : Arène / Gym") : (isEn ? "Category: Structure" : "Catégorie : Structure")
            ), b -> {
                saveTemporaryFields();
                // Two-way toggle. Only an existing case-insensitive "ARENA" becomes "STRUCTURE";
                // any other value, null included, becomes "ARENA". The rebuild then updates the
                // label and the enabled state of the type button.
                arena.structureKind = "ARENA".equalsIgnoreCase(arena.structureKind) ? "STRUCTURE" : "ARENA";
                this.method_25426();
            }, 2));

            // Save button
            this.method_37063(new ModernButton(cx - 50, py + PANEL_H - 30, 100, 20, class_2561.method_43470(isEn ? "Save" : "Sauvegarder"), b -> saveGeneralInfo(), 0));

        } else if (currentTab == 1) { // Status
            // An archived arena gets only the restore and delete buttons, plus the close button
            // added earlier. The early return below skips every other status control and the Apply
            // button.
            if ("ARCHIVED".equalsIgnoreCase(arena.lifecycleStatus)) {
                this.method_37063(new ModernButton(px + 20, py + 86, 340, 22,
                    class_2561.method_43470(isEn ? "Restore as draft" : "Restaurer comme brouillon"), b ->
                        VelneZaMod.getArenaApiClient().restoreArena(arena).thenAccept(success ->
                            class_310.method_1551().execute(() -> {
                                // Rebuilds only on success, on the client thread, so the tab shows
                                // whatever state the arena object now holds. A failure leaves the
                                // screen as it is.
                                if (success) this.method_25426();
                            })), 2));
                this.method_37063(new ModernButton(px + 20, py + 118, 340, 22,
                    class_2561.method_43470(isEn ? "🗑 Delete permanently" : "🗑 Supprimer définitivement"), b -> {
                        class_310 mc = class_310.method_1551();
                        // Deletion runs only after the confirmation screen calls this action. This
                        // dashboard is passed to it as the parent to go back to.
                        mc.method_1507(new StructurePurgeConfirmScreen(this, arena.name, true,
                            () -> VelneZaMod.getArenaApiClient().purgeArena(arena.canonicalId()).thenAccept(success ->
                                mc.execute(() -> {
                                    if (success) {
                                        if (mc.field_1724 != null) {
                                            mc.field_1724.method_7353(class_2561.method_43470(isEn
                                                ? "§a[Structure] Structure successfully deleted permanently."
                                                : "§a[Structure] Structure définitivement supprimée."), false);
                                        }
                                        // After a successful purge the dashboard closes, which
                                        // returns to its own parent screen if one exists.
                                        ArenaMasterDashboardScreen.this.method_25419();
                                    } else {
                                        if (mc.field_1724 != null) {
                                            mc.field_1724.method_7353(class_2561.method_43470(isEn
                                                ? "§c[Structure] Failed to delete structure."
                                                : "§c[Structure] Échec de la suppression de la structure."), false);
                                        }
                                        // On failure the dashboard is shown again so the user can
                                        // retry or restore.
                                        mc.method_1507(ArenaMasterDashboardScreen.this);
                                    }
                                }))));
                    }, 1));
                return;
            }

            // Toggle active
            this.method_37063(new ModernButton(px + 20, py + 76, 160, 20, class_2561.method_43470(isEn ? "Status: " + (arena.active ? "ACTIVE" : "INACTIVE") : "Statut : " + (arena.active ? "ACTIF" : "INACTIF")), b -> {
                // Each status toggle first saves the typed text, then flips the field, then
                // rebuilds. The last argument picks the button variant from the current value.
                saveTemporaryFields();
                arena.active = !arena.active;
                this.method_25426();
            }, arena.active ? 0 : 2));

            // Toggle published
            this.method_37063(new ModernButton(px + 20, py + 120, 160, 20, class_2561.method_43470(isEn ? "Published: " + (arena.published ? "YES" : "NO") : "Publié : " + (arena.published ? "OUI" : "NON")), b -> {
                // Published is flipped on the local object only. It reaches the server only
                // through the Apply button at the bottom.
                saveTemporaryFields();
                arena.published = !arena.published;
                this.method_25426();
            }, arena.published ? 0 : 2));

            // Absent mode
            this.method_37063(new ModernButton(px + 200, py + 76, 160, 20, class_2561.method_43470(isEn ? "Absence: " + arena.absentMode : "Mode d'absence : " + arena.absentMode), b -> {
                saveTemporaryFields();
                // Cycles between two values. "CLONE" becomes "BLOCK", and anything else, null
                // included, becomes "CLONE".
                arena.absentMode = "CLONE".equalsIgnoreCase(arena.absentMode) ? "BLOCK" : "CLONE";
                this.method_25426();
            }, 2));

            // Activation type
            if (arena.activationType == null) arena.activationType = "NPC";
            // The null default set just above makes the label read "NPC" and starts the cycle from
            // there.
            this.method_37063(new ModernButton(px + 200, py + 120, 160, 20, class_2561.method_43470(isEn ? "Activation: " + arena.activationType : "Activation : " + arena.activationType), b -> {
                saveTemporaryFields();
                // Three-step cycle: NPC to ZONE to ALWAYS_ACTIVE to NPC. Any unrecognised value
                // goes back to NPC.
                if ("NPC".equalsIgnoreCase(arena.activationType)) {
                    arena.activationType = "ZONE";
                } else if ("ZONE".equalsIgnoreCase(arena.activationType)) {
                    arena.activationType = "ALWAYS_ACTIVE";
                } else {
                    arena.activationType = "NPC";
                }
                this.method_25426();
            }, 2));

            // Save button
            this.method_37063(new ModernButton(cx - 50, py + PANEL_H - 30, 100, 20, class_2561.method_43470(isEn ? "Apply" : "Appliquer"), b -> saveGeneralInfo(), 0));

        } else if (currentTab == 2) { // Permits
            // Feature permit button
            if (arena.hasFeaturePermit) {
                // Each permit row shows Retrieve when the arena holds that permit and Assign when
                // it does not. The assign and retrieve methods flip the flag and rebuild, which
                // swaps the button.
                this.method_37063(new ModernButton(px + 250, py + 68, 110, 18, class_2561.method_43470(isEn ? "Retrieve" : "Récupérer"), b -> retrieveFeaturePermit(), 1));
            } else {
                this.method_37063(new ModernButton(px + 250, py + 68, 110, 18, class_2561.method_43470(isEn ? "Assign" : "Assigner"), b -> assignFeaturePermit(), 0));
            }

            // Cinematic permit button
            if (arena.hasCinematicPermit) {
                this.method_37063(new ModernButton(px + 250, py + 104, 110, 18, class_2561.method_43470(isEn ? "Retrieve" : "Récupérer"), b -> retrieveCinematicPermit(), 1));
            } else {
                this.method_37063(new ModernButton(px + 250, py + 104, 110, 18, class_2561.method_43470(isEn ? "Assign" : "Assigner"), b -> assignCinematicPermit(), 0));
            }

            // Audio permit button
            if (arena.hasAudioPermit) {
                this.method_37063(new ModernButton(px + 250, py + 140, 110, 18, class_2561.method_43470(isEn ? "Retrieve" : "Récupérer"), b -> retrieveAudioPermit(), 1));
            } else {
                this.method_37063(new ModernButton(px + 250, py + 140, 110, 18, class_2561.method_43470(isEn ? "Assign" : "Assigner"), b -> assignAudioPermit(), 0));
            }

            // Puzzle permit button
            if (arena.hasPuzzlePermit) {
                this.method_37063(new ModernButton(px + 250, py + 176, 110, 18, class_2561.method_43470(isEn ? "Retrieve" : "Récupérer"), b -> retrievePuzzlePermit(), 1));
            } else {
                this.method_37063(new ModernButton(px + 250, py + 176, 110, 18, class_2561.method_43470(isEn ? "Assign" : "Assigner"), b -> assignPuzzlePermit(), 0));
            }

            // Refresh
            this.method_37063(new ModernButton(cx - 50, py + PANEL_H - 30, 100, 20, class_2561.method_43470(isEn ? "Refresh" : "Actualiser"), b -> this.method_25426(), 2));

        } else if (currentTab == 3) { // Combat
            // Unlike the text fields, the cooldown fields get no explicit length limit here.
            cdWinField = new class_342(this.field_22793, px + 20, py + 78, 160, 18, class_2561.method_43470("Cd Victoire"));
            // A null win cooldown is shown as 24, and that shown value is written into the arena
            // on the next save.
            cdWinField.method_1852(String.valueOf(arena.cooldownWinHours != null ? arena.cooldownWinHours : 24));
            this.method_25429(cdWinField);

            cdLoseField = new class_342(this.field_22793, px + 20, py + 118, 160, 18, class_2561.method_43470("Cd Défaite"));
            cdLoseField.method_1852(String.valueOf(arena.cooldownDefeatHours));
            this.method_25429(cdLoseField);

            this.method_37063(new ModernButton(px + 200, py + 78, 160, 18, class_2561.method_43470("Mode: " + arena.finalBattleMode), b -> {
                saveTemporaryFields();
                // Three-step cycle: PVP to NPC_CLONE to NPC_TRAINER to PVP. Null or unknown values
                // go to PVP.
                arena.finalBattleMode = "PVP".equalsIgnoreCase(arena.finalBattleMode) ? "NPC_CLONE" : ("NPC_CLONE".equalsIgnoreCase(arena.finalBattleMode) ? "NPC_TRAINER" : "PVP");
                this.method_25426();
            }, 2));

            this.method_37063(new ModernButton(px + 200, py + 118, 160, 18, class_2561.method_43470(isEn ? "Rules & Rewards" : "Règles & Gains"), b -> {
                saveTemporaryFields();
                // Saves the typed cooldowns first so they survive the trip to the config screen.
                // This screen is passed as that screen's parent.
                class_310.method_1551().method_1507(new ArenaCombatConfigScreen(arena, this));
            }, 2));

            // The combat Save parses both cooldown fields before it calls the shared save.
            this.method_37063(new ModernButton(cx - 50, py + PANEL_H - 30, 100, 20, class_2561.method_43470(isEn ? "Save" : "Sauvegarder"), b -> saveBattleInfo(), 0));

        } else if (currentTab == 4) { // Texts
            // Left column holds French text and right column English text, in rows 40 px apart.
            // textField registers each field and sets its starting text.
            objectiveField = textField(px + 20, py + 78, 160, arena.objective);
            objectiveEnField = textField(px + 200, py + 78, 160, arena.objectiveEn);
            rulesField = textField(px + 20, py + 118, 160, arena.rules);
            rulesEnField = textField(px + 200, py + 118, 160, arena.rulesEn);
            loreField = textField(px + 20, py + 158, 160, arena.loreText);
            loreEnField = textField(px + 200, py + 158, 160, arena.loreTextEn);
            badgeField = textField(px + 20, py + 198, 160, arena.badgeName);
            badgeEnField = textField(px + 200, py + 198, 160, arena.badgeNameEn);
            
            this.method_37063(new ModernButton(cx - 50, py + PANEL_H - 30, 100, 20, class_2561.method_43470(isEn ? "Save" : "Sauvegarder"), b -> saveGeneralInfo(), 0));
        }
    }

    /**
     * Builds a text input with an empty message and a 1000-character limit. A null value becomes
     * an empty string, and the field is registered as a selectable child, so render must draw it
     * explicitly.
     */
    private class_342 textField(int x, int y, int w, String value) {
        class_342 f = new class_342(this.field_22793, x, y, w, 18, class_2561.method_43473());
        f.method_1880(1000);
        f.method_1852(value == null ? "" : value);
        this.method_25429(f);
        return f;
    }

    /**
     * Copies the current tab's inputs into the arena without sending anything. It is called before
     * every rebuild or screen switch, so that rebuilding the fields from the arena keeps what the
     * user typed. Tabs 1 and 2 have no inputs and are skipped.
     */
    private void saveTemporaryFields() {
        if (currentTab == 0) {
            if (nameField != null) arena.name = nameField.method_1882().trim();
            if (nameEnField != null) arena.nameEn = nameEnField.method_1882().trim();
            if (descField != null) arena.description = descField.method_1882().trim();
            if (descEnField != null) arena.descriptionEn = descEnField.method_1882().trim();
        } else if (currentTab == 3) {
            // Each cooldown is parsed separately. A bad value in one field still lets the other
            // one save.
            try {
                if (cdWinField != null) arena.cooldownWinHours = Integer.parseInt(cdWinField.method_1882().trim());
            } catch (NumberFormatException ignored) {}
            try {
                if (cdLoseField != null) arena.cooldownDefeatHours = Integer.parseInt(cdLoseField.method_1882().trim());
            } catch (NumberFormatException ignored) {}
        } else if (currentTab == 4) {
            // The eight text fields are always built together by the same init branch, so one null
            // check covers them all.
            if (objectiveField != null) {
                arena.objective = objectiveField.method_1882().trim();
                arena.objectiveEn = objectiveEnField.method_1882().trim();
                arena.rules = rulesField.method_1882().trim();
                arena.rulesEn = rulesEnField.method_1882().trim();
                arena.loreText = loreField.method_1882().trim();
                arena.loreTextEn = loreEnField.method_1882().trim();
                arena.badgeName = badgeField.method_1882().trim();
                arena.badgeNameEn = badgeEnField.method_1882().trim();
            }
        }
    }

    /**
     * Saves the old tab's inputs before changing currentTab. After the switch, saveTemporaryFields
     * would read the new tab's fields instead, and the unsaved text would be lost.
     */
    private void selectTab(int tab) {
        saveTemporaryFields();
        this.currentTab = tab;
        this.method_25426();
    }

    /**
     * Shared Save/Apply action for tabs 0, 1, 3 and 4. It copies fields here on tabs 0 and 4, and
     * the tab 0 fields are sure to exist then because method_25426 built them for that tab.
     */
    private void saveGeneralInfo() {
        if (currentTab == 0) {
            arena.name = nameField.method_1882().trim();
            arena.nameEn = nameEnField.method_1882().trim();
            arena.description = descField.method_1882().trim();
            arena.descriptionEn = descEnField.method_1882().trim();
            // The type from the selector is stored only for ARENA. For structures the existing
            // pokemonType is kept unchanged.
            if ("ARENA".equalsIgnoreCase(arena.structureKind)) {
                arena.pokemonType = POKEMON_TYPES[selectedTypeIndex];
            }
        } else if (currentTab == 4) {
            // Tab 4 reuses saveTemporaryFields for its eight fields, because they map one-to-one
            // onto arena fields.
            saveTemporaryFields();
        }
        
        class_310 mc = class_310.method_1551();
        // A progress message is posted before the request, and a result message follows once the
        // future completes.
        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Sauvegarde de l'arène..."), false);

        // The whole arena object is sent whichever tab triggered the save. On success the screen
        // is rebuilt from the arena.
        VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Configuration d'arène sauvegardée avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Sauvegarde refusée. §7Le détail exact est affiché juste au-dessus."), false);
                }
            });
        });
    }

    /**
     * Action for the combat tab's Save button. With currentTab at 3, saveGeneralInfo copies no
     * fields and only sends the arena.
     */
    private void saveBattleInfo() {
        try {
            // Both values are parsed in one try block. If the win value fails to parse, the defeat
            // value is not read either, and both arena fields keep their old values.
            arena.cooldownWinHours = Integer.parseInt(cdWinField.method_1882().trim());
            arena.cooldownDefeatHours = Integer.parseInt(cdLoseField.method_1882().trim());
        } catch (NumberFormatException ignored) {}
        saveGeneralInfo();
    }

    /**
     * Does nothing without a player, since every outcome is reported through that player's chat.
     * The local flag is set only after the server reports success.
     */
    private void assignFeaturePermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Assignation du permis de fonctionnalité..."), false);
        // The endpoint is addressed by the arena's canonical id, not by the whole object. It
        // completes with a boolean that is handled on the client thread.
        VelneZaMod.getArenaApiClient().assignFeaturePermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    // Updates the local copy to match the server, then rebuilds so the row shows
                    // Retrieve.
                    arena.hasFeaturePermit = true;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis de fonctionnalité assigné avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Aucun permis de fonctionnalité disponible dans votre inventaire."), false);
                }
            });
        });
    }

    /**
     * Mirror of assignFeaturePermit. It clears the flag only after a successful unassign, so a
     * failure keeps the Retrieve button.
     */
    private void retrieveFeaturePermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Révocation du permis de fonctionnalité..."), false);
        VelneZaMod.getArenaApiClient().unassignFeaturePermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasFeaturePermit = false;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis de fonctionnalité récupéré avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération du permis."), false);
                }
            });
        });
    }

    /**
     * Same flow as the feature permit, for the cinematic permit flag.
     */
    private void assignCinematicPermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Assignation du permis cinématique..."), false);
        VelneZaMod.getArenaApiClient().assignCinematicPermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasCinematicPermit = true;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis cinématique assigné avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Aucun permis cinématique disponible dans votre inventaire."), false);
                }
            });
        });
    }

    /**
     * Clears hasCinematicPermit only when the server reports success, then rebuilds.
     */
    private void retrieveCinematicPermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Révocation du permis cinématique..."), false);
        VelneZaMod.getArenaApiClient().unassignCinematicPermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasCinematicPermit = false;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis cinématique récupéré avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération du permis."), false);
                }
            });
        });
    }

    /**
     * Same flow for the audio permit: progress message, request, then flag update and rebuild on
     * the client thread.
     */
    private void assignAudioPermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Assignation du permis audio..."), false);
        VelneZaMod.getArenaApiClient().assignAudioPermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasAudioPermit = true;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis audio assigné avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Aucun permis audio disponible dans votre inventaire."), false);
                }
            });
        });
    }

    /**
     * Clears hasAudioPermit and rebuilds only when the unassign succeeds. Otherwise it just posts
     * the error message.
     */
    private void retrieveAudioPermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Révocation du permis audio..."), false);
        VelneZaMod.getArenaApiClient().unassignAudioPermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasAudioPermit = false;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis audio récupéré avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération du permis."), false);
                }
            });
        });
    }

    /**
     * Same flow for the puzzle permit. Only success sets the flag and swaps the button.
     */
    private void assignPuzzlePermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Assignation du permis puzzle..."), false);
        VelneZaMod.getArenaApiClient().assignPuzzlePermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasPuzzlePermit = true;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis puzzle assigné avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Aucun permis puzzle disponible dans votre inventaire."), false);
                }
            });
        });
    }

    /**
     * Clears hasPuzzlePermit and rebuilds only when the server confirms the unassign.
     */
    private void retrievePuzzlePermit() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Révocation du permis puzzle..."), false);
        VelneZaMod.getArenaApiClient().unassignPuzzlePermit(arena.canonicalId()).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    arena.hasPuzzlePermit = false;
                    mc.field_1724.method_7353(class_2561.method_43470("§a✓ Permis puzzle récupéré avec succès !"), false);
                    this.method_25426();
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la récupération du permis."), false);
                }
            });
        });
    }

    @Override
    public void method_25419() {
        // Returns to the parent only when both the client and a parent are available. Otherwise
        // the default close runs.
        if (this.field_22787 != null && this.parent != null) {
            this.field_22787.method_1507(this.parent);
        } else {
            super.method_25419();
        }
    }

    /**
     * Left empty on purpose, so the default background does not cover the parent screen that
     * render draws underneath.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Background is drawn in the render method
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw the parent screen behind a scrim, or a plain backdrop when there is no parent or edit mode is active
        if (this.parent != null && !StructureEditMode.isActive()) {
            // The parent is drawn with the mouse placed far off-screen, so none of its widgets
            // show a hover state behind the panel.
            this.parent.method_25394(context, -1000, -1000, delta);
            context.method_51452();
            // A scrim dims the parent. The draw calls before and after it flush the batched
            // drawing so the layers come out in this order.
            LeagueUI.scrim(context, this.field_22789, this.field_22790);
            context.method_51452();
        } else {
            // Opaque backdrop used when there is no parent or when structure edit mode is active.
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xF00A0F1A);
            context.method_51452();
        }
        
        // The push here is matched by the pop at the end of this method. The z offset of 400 lifts
        // the panel, labels and widgets above anything the parent drew.
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Fills the panel area first, then LeagueUI.panel draws the framed panel over it.
        context.method_25294(px, py, px + PANEL_W, py + PANEL_H, 0xFF0D1424);
        LeagueUI.panel(context, px, py, PANEL_W, PANEL_H, 34, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();

        // Draw header
        LeagueUI.header(context, this.field_22793, px, py, PANEL_W,
                isEn ? "SETTINGS" : "PARAMÈTRES", arena.name, 1.0f);

        // Draw tabs
        String[] tabs = isEn ? new String[]{"General", "Status", "Permits", "Combat", "Texts"} : new String[]{"Général", "Statut", "Permis", "Combat", "Textes"};
        // Tabs start at px + 10 and span 360 px at y py + 36. The click handler uses the same area
        // with a fixed width of 72 per tab, so changing either place needs the other changed too.
        LeagueUI.tabRow(context, this.field_22793, px + 10, py + 36, PANEL_W - 20, tabs, currentTab, mouseX, mouseY, 1.0f);
        LeagueUI.divider(context, px + 12, py + 56, PANEL_W - 24, 1.0f);

        // Tab contents
        if (currentTab == 0) {
            // Category decides the name labels and whether the type label is drawn greyed out.
            boolean arenaKind = "ARENA".equalsIgnoreCase(arena.structureKind);
            context.method_51433(this.field_22793, (arenaKind ? "Nom d'Arène" : "Nom de Structure") + " FR", px + 20, py + 66, TEXT_WHITE, false);
            context.method_51433(this.field_22793, (arenaKind ? "Gym name" : "Structure name") + " EN", px + 200, py + 66, TEXT_WHITE, false);

            context.method_51433(this.field_22793, "Description FR", px + 20, py + 106, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "Description EN", px + 200, py + 106, TEXT_WHITE, false);

            context.method_51433(this.field_22793, isEn ? "Pokémon type:" : "Type Pokémon :", px + 20, py + 146, arenaKind ? TEXT_WHITE : 0xFF777777, false);
            context.method_51433(this.field_22793, isEn ? "Category:" : "Catégorie :", px + 20, py + 176, TEXT_WHITE, false);

            // The fields are drawn by hand because init added them only as selectable children.
            // super.method_25394 below draws just the buttons.
            nameField.method_25394(context, mouseX, mouseY, delta);
            nameEnField.method_25394(context, mouseX, mouseY, delta);
            descField.method_25394(context, mouseX, mouseY, delta);
            descEnField.method_25394(context, mouseX, mouseY, delta);

        } else if (currentTab == 1) {
            context.method_51433(this.field_22793, isEn ? "Active State" : "Statut d'Activité", px + 20, py + 64, 0x88FFFFFF, false);
            context.method_51433(this.field_22793, isEn ? "Publication State" : "État de Publication", px + 20, py + 108, 0x88FFFFFF, false);
            
            context.method_51433(this.field_22793, isEn ? "Absent Mode" : "Mode d'Absence", px + 200, py + 64, 0x88FFFFFF, false);
            context.method_51433(this.field_22793, isEn ? "Activation Type" : "Type d'Activation", px + 200, py + 108, 0x88FFFFFF, false);

            // These status descriptions are always French, whatever the language setting.
            context.method_51433(this.field_22793, "§7" + (arena.active ? "✓ Structure accessible aux joueurs" : "✕ Structure désactivée"), px + 20, py + 160, 0xFF94A3B8, false);
            context.method_51433(this.field_22793, "§7" + (arena.published ? "✓ Visible dans l'annuaire public" : "✕ Non répertoriée"), px + 20, py + 174, 0xFF94A3B8, false);

        } else if (currentTab == 2) {
            context.method_51433(this.field_22793, "§b⭐ " + (isEn ? "Feature Permit" : "Permis Fonctionnalité"), px + 20, py + 66, 0xFFFFFFFF, false);
            // Each permit row shows a status marker that follows the arena's local flag. The flag
            // is updated only after a successful server call.
            context.method_51433(this.field_22793, arena.hasFeaturePermit ? "§a● " + (isEn ? "ACTIVE" : "ACTIF") : "§c○ " + (isEn ? "INACTIVE" : "INACTIF"), px + 170, py + 66, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "§8" + (isEn ? "Place interactive objects & NPCs" : "Pose d'objets, PNJ et déclencheurs"), px + 20, py + 78, 0xFF64748B, false);

            context.method_51433(this.field_22793, "§e🎬 " + (isEn ? "Cinematic Permit" : "Permis Cinématique"), px + 20, py + 102, 0xFFFFFFFF, false);
            context.method_51433(this.field_22793, arena.hasCinematicPermit ? "§a● " + (isEn ? "ACTIVE" : "ACTIF") : "§c○ " + (isEn ? "INACTIVE" : "INACTIF"), px + 170, py + 102, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "§8" + (isEn ? "Camera paths & cutscenes" : "Mouvements de caméra et cinématiques"), px + 20, py + 114, 0xFF64748B, false);

            context.method_51433(this.field_22793, "§d🎵 " + (isEn ? "Audio Permit" : "Permis Audio"), px + 20, py + 138, 0xFFFFFFFF, false);
            context.method_51433(this.field_22793, arena.hasAudioPermit ? "§a● " + (isEn ? "ACTIVE" : "ACTIF") : "§c○ " + (isEn ? "INACTIVE" : "INACTIF"), px + 170, py + 138, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "§8" + (isEn ? "Custom music & sound effects" : "Musiques d'ambiance et effets sonores"), px + 20, py + 150, 0xFF64748B, false);

            context.method_51433(this.field_22793, "§6🧩 " + (isEn ? "Puzzle Permit" : "Permis Puzzle"), px + 20, py + 174, 0xFFFFFFFF, false);
            context.method_51433(this.field_22793, arena.hasPuzzlePermit ? "§a● " + (isEn ? "ACTIVE" : "ACTIF") : "§c○ " + (isEn ? "INACTIVE" : "INACTIF"), px + 170, py + 174, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "§8" + (isEn ? "Doors, switches & logic blocks" : "Portes mécaniques et énigmes"), px + 20, py + 186, 0xFF64748B, false);

        } else if (currentTab == 3) {
            context.method_51433(this.field_22793, isEn ? "Win Cooldown (hrs):" : "Cooldown Victoire (h) :", px + 20, py + 66, TEXT_WHITE, false);
            context.method_51433(this.field_22793, isEn ? "Lose Cooldown (hrs):" : "Cooldown Défaite (h) :", px + 20, py + 106, TEXT_WHITE, false);
            
            context.method_51433(this.field_22793, isEn ? "Final Battle Mode" : "Mode de Combat", px + 200, py + 66, TEXT_WHITE, false);
            context.method_51433(this.field_22793, isEn ? "Advanced Rules" : "Règles Avancées", px + 200, py + 106, TEXT_WHITE, false);

            // Cooldown fields are drawn by hand because they are not drawable children.
            cdWinField.method_25394(context, mouseX, mouseY, delta);
            cdLoseField.method_25394(context, mouseX, mouseY, delta);

        } else if (currentTab == 4) {
            context.method_51433(this.field_22793, "Objectif FR", px + 20, py + 66, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "Objective EN", px + 200, py + 66, TEXT_WHITE, false);

            context.method_51433(this.field_22793, "Règles FR", px + 20, py + 106, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "Rules EN", px + 200, py + 106, TEXT_WHITE, false);

            context.method_51433(this.field_22793, "Lore FR", px + 20, py + 146, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "Lore EN", px + 200, py + 146, TEXT_WHITE, false);

            context.method_51433(this.field_22793, "Badge FR", px + 20, py + 186, TEXT_WHITE, false);
            context.method_51433(this.field_22793, "Badge EN", px + 200, py + 186, TEXT_WHITE, false);

            // All eight text fields are drawn by hand. They are never null here, since init always
            // builds them whenever currentTab is 4.
            objectiveField.method_25394(context, mouseX, mouseY, delta);
            objectiveEnField.method_25394(context, mouseX, mouseY, delta);
            rulesField.method_25394(context, mouseX, mouseY, delta);
            rulesEnField.method_25394(context, mouseX, mouseY, delta);
            loreField.method_25394(context, mouseX, mouseY, delta);
            loreEnField.method_25394(context, mouseX, mouseY, delta);
            badgeField.method_25394(context, mouseX, mouseY, delta);
            badgeEnField.method_25394(context, mouseX, mouseY, delta);
        }

        // Draws the buttons after the labels and fields, so buttons come out on top inside the
        // raised layer.
        super.method_25394(context, mouseX, mouseY, delta);
        
        context.method_51452();
        // Pops the translation pushed above. Without it the z offset would carry over into later
        // drawing.
        context.method_51448().method_22909();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Checks the tab strip's vertical band, from py + 36 to py + 56, before asking the
        // widgets.
        if (mouseY >= py + 36 && mouseY <= py + 56) {
            if (mouseX >= px + 10 && mouseX <= px + PANEL_W - 10) {
                // 72 × 5 = 360, the width given to tabRow, so each of the five tabs covers an
                // equal slice.
                int tabWidth = 72;
                // For example, a click at px + 160 gives (160 − 10) / 72 = 2, the Permits tab. A
                // click at the right edge, px + 370, gives 5 and is rejected.
                int idx = (int) ((mouseX - (px + 10)) / tabWidth);
                if (idx >= 0 && idx < 5) {
                    // Plays the standard button click sound at normal pitch, then switches tabs
                    // and consumes the click.
                    class_310.method_1551().method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
                    selectTab(idx);
                    return true;
                }
            }
        }

        // Clicks outside the tab strip go to the default handler, which sends them to the buttons
        // and fields.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Each field of the current tab gets the key in order, and the first that consumes it ends
        // the search. Fields kept from other tabs are never asked.
        if (currentTab == 0) {
            if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (nameEnField != null && nameEnField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descField != null && descField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (descEnField != null && descEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (currentTab == 3) {
            if (cdWinField != null && cdWinField.method_25404(keyCode, scanCode, modifiers)) return true;
            if (cdLoseField != null && cdLoseField.method_25404(keyCode, scanCode, modifiers)) return true;
        } else if (currentTab == 4) {
            // The eight text fields are listed with List.of, which needs them all to be non-null;
            // that holds whenever currentTab is 4.
            for (class_342 field : List.of(objectiveField, objectiveEnField, rulesField, rulesEnField, loreField, loreEnField, badgeField, badgeEnField)) {
                if (field.method_25404(keyCode, scanCode, modifiers)) return true;
            }
        }
        // Keys no field used, such as Escape, fall through to the default handling.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters are routed the same way as key presses: to the current tab's fields
        // first, then to the default handler.
        if (currentTab == 0) {
            if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
            if (nameEnField != null && nameEnField.method_25400(chr, modifiers)) return true;
            if (descField != null && descField.method_25400(chr, modifiers)) return true;
            if (descEnField != null && descEnField.method_25400(chr, modifiers)) return true;
        } else if (currentTab == 3) {
            if (cdWinField != null && cdWinField.method_25400(chr, modifiers)) return true;
            if (cdLoseField != null && cdLoseField.method_25400(chr, modifiers)) return true;
        } else if (currentTab == 4) {
            for (class_342 field : List.of(objectiveField, objectiveEnField, rulesField, rulesEnField, loreField, loreEnField, badgeField, badgeEnField)) {
                if (field.method_25400(chr, modifiers)) return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25421() {
        // Keeps the game running while the dashboard is open.
        return false;
    }

    /**
     * Thin subclass that only forwards to ArenaModernButton. The int variant is passed through
     * unchanged.
     */
    private static class ModernButton extends ArenaModernButton {
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 action) {
            super(x, y, w, h, label, action);
        }

        /**
         * Constructor taking an explicit variant. The dashboard passes 0, 1 or 2 depending on the
         * action.
         */
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 action, int variant) {
            super(x, y, w, h, label, action, variant);
        }
    }
}
