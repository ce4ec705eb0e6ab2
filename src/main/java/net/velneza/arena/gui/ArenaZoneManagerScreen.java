/*
 * Edits the zones and warps of one ArenaDefinition. A sidebar lists three fixed pages (structure
 * bounds, spectator bounds and warps), then one row for each EVENT_ZONE quest step, and the right
 * panel edits whichever row is selected. activeZoneIndex drives the flow: updateSelectionDefaults
 * copies the model into a shared set of text fields, updateFieldsVisibility shows and places them,
 * and saveZone or syncV2Geometry writes them back. Structural edits change arena.questSteps and
 * then rerun method_25426, which rebuilds every widget and the eventZoneSteps cache. Saves go to
 * the StructureEditMode draft when it is active, otherwise to the arena API, and the reply is
 * handled on the client thread.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaJson;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.ArenaSelection;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureUniversalZoneConfig;
import net.velneza.arena.StructureZoneGeometry;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * Client-only screen; all edits change the ArenaDefinition instance it was given, and the screen
 * returns to the parent screen when closed.
 */
@Environment(EnvType.CLIENT)
public class ArenaZoneManagerScreen extends class_437 {

    private final class_437 parent;
    private final ArenaDefinition arena;
    /**
     * Holds an empty string when no step was passed, so the lookup in method_25426 is skipped.
     */
    private final String initiallySelectedEventZoneId;
    /**
     * Lets the initial selection apply once only. method_25426 reruns after every save or
     * structural edit, and without this flag it would jump back to the preselected row and discard
     * the user's choice.
     */
    private boolean initialSelectionApplied;
    private int activeZoneIndex = 0; // 0 = Zone Structure, 1 = Zone Spectateurs, 2 = Warps, 3+ = Event Zones

    /**
     * Cache of the EVENT_ZONE steps of arena.questSteps, in list order. Sidebar row i, from 3
     * upward, maps to element i - 3, so this list must be refilled whenever questSteps changes.
     */
    private final List<ArenaQuestStep> eventZoneSteps = new ArrayList<>();

    /**
     * These text fields are shared by every page and are repurposed per page; on the warp page
     * nameField, triggerParamField and titleField hold the start warp, the structure warp and the
     * comma-separated linked warps.
     */
    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 triggerParamField;
    private class_342 triggerParamEnField;

    // Coordinates
    private class_342 xField, yField, zField, x2Field, y2Field, z2Field;

    private class_342 titleField;
    private class_342 titleEnField;
    private class_342 musicField;
    private class_342 heightField;
    private class_342 priorityField;

    private class_4185 actionTypeBtn;
    private class_4185 shapeToggleBtn;
    private class_4185 repeatableToggleBtn;
    private class_4185 globalZoneToggleBtn;

    private class_4185 activateSelectionBtn;
    private class_4185 applySelectionBtn;
    private class_4185 saveBtn;
    private class_4185 deleteBtn;

    private class_4185 browseMusicBtn;
    private class_4185 universalActionsBtn;
    private class_4185 trialModeBtn;
    private class_4185 globalModeBtn;
    private class_4185 duplicateZoneBtn;
    private class_4185 zoneLibraryBtn;
    private class_4185 addWarpBtn;

    /**
     * Holds the shape of the selected event zone as edited on screen. updateSelectionDefaults
     * loads it from the step, and syncV2Geometry turns "cylinder" into a CYLINDER geometry and
     * anything else into a BOX.
     */
    private String eventZoneShape = "box"; // "box" or "cylinder"
    /**
     * Maps to the V2 repeat policy: true writes ON_EACH_ENTRY, false writes ONCE_PER_CONTEXT.
     */
    private boolean eventZoneRepeatable = false;
    /**
     * Copied into step.globalZone on save; a global zone is also unlinked from the step graph at
     * that point.
     */
    private boolean eventZoneGlobal = true;

    private String actionType = "dialogue"; // dialogue, sound, music, title, open_door, complete_step, receptionist, message
    /**
     * Holds the parameter after "action:type:" in a legacy completion condition; it is shown in
     * triggerParamField.
     */
    private String actionParam = "";
    /**
     * Music chosen in the sound library. It is kept here because returning to this screen reruns
     * method_25426, which replaces musicField, so the value is written into the new field there.
     */
    private String pendingMusicSelection = null;

    /**
     * Cleared at the start of each frame and set by drawInfoIcon for the icon under the cursor, so
     * a tooltip only shows while the cursor is over its icon.
     */
    private String hoveredTooltip = null;

    public ArenaZoneManagerScreen(class_437 parent, ArenaDefinition arena) {
        this(parent, arena, null);
    }

    public ArenaZoneManagerScreen(class_437 parent, ArenaDefinition arena, ArenaQuestStep selectedEventZone) {
        super(class_2561.method_43470("Gestion de Zones & Warps de Structure"));
        this.parent = parent;
        this.arena = arena;
        // A null selection becomes the empty string, so the preselection check can use isBlank
        // without a null test.
        this.initiallySelectedEventZoneId = selectedEventZone == null
                ? "" : selectedEventZone.getStepIdStr();
    }

    @Override
    protected void method_25426() {
        // Removes every child widget first. This method runs again after each change, and without
        // the clear the buttons and fields would pile up in duplicate.
        this.method_37067();
        // Rebuilds the event-zone cache from the model, so rows added, copied or removed since the
        // last init appear in order.
        eventZoneSteps.clear();
        if (arena != null && arena.questSteps != null) {
            for (ArenaQuestStep step : arena.questSteps) {
                if ("EVENT_ZONE".equalsIgnoreCase(step.type)) eventZoneSteps.add(step);
            }
        }
        // Maps the requested step id to its sidebar row. For example, if it is the second event
        // zone (i = 1), activeZoneIndex becomes 4; an id that is not found leaves the current row.
        if (!initialSelectionApplied && !initiallySelectedEventZoneId.isBlank()) {
            for (int i = 0; i < eventZoneSteps.size(); i++) {
                if (initiallySelectedEventZoneId.equals(eventZoneSteps.get(i).getStepIdStr())) {
                    activeZoneIndex = 3 + i;
                    break;
                }
            }
            initialSelectionApplied = true;
        }

        // ADD ZONE BUTTON (+)
        this.method_37063(new ArenaModernButton(95, 14, 20, 16, class_2561.method_43470("+"), btn -> addNewEventZone(), 0));

        // Duplicate button at the bottom of the zone list.
        this.duplicateZoneBtn = this.method_37063(new ArenaModernButton(15, this.field_22790 - 80, 110, 18, class_2561.method_43470("⧉ Dupliquer"), btn -> duplicateSelected(), 2));
        // The three list buttons sit at fixed offsets from the screen bottom (103, 80 and 57 px
        // up), below the sidebar rows.
        this.zoneLibraryBtn = this.method_37063(new ArenaModernButton(15, this.field_22790 - 57, 110, 18, class_2561.method_43470("☆ Bibliothèque"), btn -> openZoneLibrary(), 2));
        this.addWarpBtn = this.method_37063(new ArenaModernButton(15, this.field_22790 - 103, 110, 18, class_2561.method_43470("＋ Warp lié"), btn -> addLinkedWarp(), 2));
        // Right-aligns the two mode toggles in the top bar. With a screen 854 wide, rightW is 704,
        // globalBtnX is 140 + 704 - 14 - 145 = 685, and trialBtnX is 685 - 6 - 115 = 564.
        int rx = 140;
        int rightW = this.field_22789 - rx - 10;
        int globalBtnW = 145;
        int trialBtnW = 115;
        int globalBtnX = rx + rightW - 14 - globalBtnW;
        int trialBtnX = globalBtnX - 6 - trialBtnW;
        this.trialModeBtn = this.method_37063(new ArenaModernButton(trialBtnX, 13, trialBtnW, 16, class_2561.method_43473(), btn -> {
            // Turning the trial off while global interactions are also off forces global
            // interactions on, so the two flags are never both false after this toggle.
            boolean next = !arena.trialEnabled;
            if (!next && !arena.globalInteractions) arena.globalInteractions = true;
            arena.setRuntimeFlags(next, arena.globalInteractions);
            markRuntimeChanged();
        }, 2));
        this.globalModeBtn = this.method_37063(new ArenaModernButton(globalBtnX, 13, globalBtnW, 16, class_2561.method_43473(), btn -> {
            // The mirror rule: switching global interactions off while the trial is off turns the
            // trial back on, so at least one mode stays enabled.
            boolean next = !arena.globalInteractions;
            if (!next && !arena.trialEnabled) arena.trialEnabled = true;
            arena.setRuntimeFlags(arena.trialEnabled, next);
            markRuntimeChanged();
        }, 2));
        // Sets the checkbox labels now, because the buttons were created with empty text.
        updateRuntimeButtons();

        // Initialize fields
        this.nameField = new class_342(field_22793, 0, 0, 150, 18, class_2561.method_43470("Nom"));
        this.nameField.method_1880(64);
        this.method_37063(nameField);

        this.nameEnField = new class_342(field_22793, 0, 0, 150, 18, class_2561.method_43470("Name EN"));
        this.nameEnField.method_1880(64);
        this.method_37063(nameEnField);

        this.heightField = new class_342(field_22793, 0, 0, 60, 18, class_2561.method_43470("Hauteur"));
        this.heightField.method_1880(10);
        this.method_37063(heightField);

        this.priorityField = new class_342(field_22793, 0, 0, 45, 18, class_2561.method_43470("Priorité"));
        this.priorityField.method_1880(5);
        this.method_37063(priorityField);

        // Labels this button from actionType through updateActionTypeBtnLabel;
        // updateFieldsVisibility keeps it hidden on every page.
        this.actionTypeBtn = this.method_37063(new ArenaModernButton(0, 0, 120, 18, class_2561.method_43470("Dialogue"), btn -> {
            cycleActionType();
        }, 2));

        this.triggerParamField = new class_342(field_22793, 0, 0, 180, 18, class_2561.method_43470("Param"));
        this.triggerParamField.method_1880(256);
        this.method_37063(triggerParamField);
        this.triggerParamEnField = new class_342(field_22793, 0, 0, 180, 18, class_2561.method_43470("Param EN"));
        this.triggerParamEnField.method_1880(256);
        this.method_37063(triggerParamEnField);

        this.titleField = new class_342(field_22793, 0, 0, 140, 18, class_2561.method_43470("Titre"));
        this.titleField.method_1880(256);
        this.method_37063(titleField);
        this.titleEnField = new class_342(field_22793, 0, 0, 140, 18, class_2561.method_43470("Title EN"));
        this.titleEnField.method_1880(256);
        this.method_37063(titleEnField);

        this.musicField = new class_342(field_22793, 0, 0, 130, 18, class_2561.method_43470("Musique"));
        this.musicField.method_1880(256);
        this.method_37063(musicField);

        this.browseMusicBtn = this.method_37063(new ArenaModernButton(0, 0, 24, 18, class_2561.method_43470("♫"), btn -> {
            openMusicLibrary();
        }, 2));

        this.universalActionsBtn = this.method_37063(new ArenaModernButton(0, 0, 220, 20,
                class_2561.method_43470("⚙ Interactions universelles…"), btn -> openUniversalActions(), 0));

        this.shapeToggleBtn = this.method_37063(new ArenaModernButton(0, 0, 75, 18, class_2561.method_43470("Pavé"), btn -> {
            // The shape change relays out the coordinate fields at once, because a cylinder uses
            // X, Z, radius and a Y range instead of two 3D corners.
            eventZoneShape = "box".equals(eventZoneShape) ? "cylinder" : "box";
            shapeToggleBtn.method_25355(class_2561.method_43470("cylinder".equals(eventZoneShape) ? "Cylindre" : "Pavé"));
            updateFieldsVisibility();
        }, 2));

        this.repeatableToggleBtn = this.method_37063(new ArenaModernButton(0, 0, 75, 18, class_2561.method_43470("Unique"), btn -> {
            eventZoneRepeatable = !eventZoneRepeatable;
            repeatableToggleBtn.method_25355(class_2561.method_43470(eventZoneRepeatable ? "Répétable" : "Unique"));
        }, 2));

        this.globalZoneToggleBtn = this.method_37063(new ArenaModernButton(0, 0, 95, 18, class_2561.method_43470("Globale"), btn -> {
            eventZoneGlobal = !eventZoneGlobal;
            globalZoneToggleBtn.method_25355(class_2561.method_43470(eventZoneGlobal ? "Globale" : "Liée graphe"));
        }, 2));

        // Coordinates fields
        this.xField = new class_342(field_22793, 0, 0, 42, 18, class_2561.method_43470("X1"));
        this.yField = new class_342(field_22793, 0, 0, 42, 18, class_2561.method_43470("Y1"));
        this.zField = new class_342(field_22793, 0, 0, 42, 18, class_2561.method_43470("Z1"));
        this.x2Field = new class_342(field_22793, 0, 0, 42, 18, class_2561.method_43470("X2"));
        this.y2Field = new class_342(field_22793, 0, 0, 42, 18, class_2561.method_43470("Y2"));
        this.z2Field = new class_342(field_22793, 0, 0, 42, 18, class_2561.method_43470("Z2"));

        this.method_37063(xField);
        this.method_37063(yField);
        this.method_37063(zField);
        this.method_37063(x2Field);
        this.method_37063(y2Field);
        this.method_37063(z2Field);

        // When ArenaSelection reports the selection active, the screen closes (it is set to null)
        // so the player can place corners in the world; applySelectionBtn later reads those
        // corners back.
        this.activateSelectionBtn = this.method_37063(new ArenaModernButton(0, 0, 115, 20, class_2561.method_43470("🎯 Sélectionner"), btn -> {
            ArenaSelection.activateSelection(arena);
            playClickSound();
            if (ArenaSelection.selectionActive && field_22787 != null) {
                field_22787.method_1507(null);
            }
        }, 2));

        this.applySelectionBtn = this.method_37063(new ArenaModernButton(0, 0, 115, 20, class_2561.method_43470("📥 Appliquer Coins"), btn -> {
            applySelection();
            playClickSound();
        }, 2));

        this.saveBtn = this.method_37063(new ArenaModernButton(0, 0, 110, 20, class_2561.method_43470("💾 Sauvegarder"), btn -> saveZone(), 0));
        this.deleteBtn = this.method_37063(new ArenaModernButton(0, 0, 100, 20, class_2561.method_43470("🗑 Supprimer"), btn -> deleteZone(), 1));

        // Return button, aligned with the right edge of the main panel near the screen bottom.
        this.method_37063(new ArenaModernButton(rx + rightW - 14 - 85, this.field_22790 - 32, 85, 20, class_2561.method_43470("Retour"), btn -> method_25419(), 2));

        // Order matters: the model values are loaded first, then a pending music choice overrides
        // musicField, and visibility runs last so the layout matches the final shape and page.
        updateSelectionDefaults();
        // The pending music value is only applied on event-zone pages and is cleared once used, so
        // it is not applied again on a later init.
        if (pendingMusicSelection != null && activeZoneIndex >= 3) {
            musicField.method_1852(pendingMusicSelection);
            pendingMusicSelection = null;
        }
        updateFieldsVisibility();
    }

    /**
     * Builds the JSON that the library screen can store. The warp page gives kind WARP with its
     * three values; an event zone gives kind ZONE with a deep copy of its V2 trigger; the two
     * fixed pages give null.
     */
    private JsonObject currentLibraryEntry() {
        JsonObject entry = new JsonObject();
        if (activeZoneIndex == 2) {
            entry.addProperty("kind", "WARP");
            entry.addProperty("warp_start", nameField.method_1882().trim());
            entry.addProperty("warp_structure", triggerParamField.method_1882().trim());
            JsonArray links = new JsonArray();
            // Splits the comma list and drops blank entries, so "a, ,b," is stored as ["a","b"].
            for (String value : titleField.method_1882().split(",")) if (!value.trim().isBlank()) links.add(value.trim());
            entry.add("linked_warps", links);
            return entry;
        }
        if (activeZoneIndex >= 3) {
            ArenaQuestStep step = eventZoneSteps.get(activeZoneIndex - 3);
            // Writes the on-screen edits into the step before copying, so the library receives
            // what is shown. Coordinates that cannot be parsed throw here, and openZoneLibrary
            // catches that.
            syncV2Geometry(step);
            entry.addProperty("kind", "ZONE");
            entry.add("zone_trigger_v2", step.zoneTriggerV2.deepCopy());
            return entry;
        }
        return null;
    }

    private void openZoneLibrary() {
        try {
            // A RuntimeException from currentLibraryEntry (mostly bad geometry input) stops the
            // library from opening and shows the error to the player instead.
            field_22787.method_1507(new StructureZoneLibraryScreen(
                    this, arena, currentLibraryEntry(), this::importLibraryEntry));
        } catch (RuntimeException error) {
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(
                        "§c[Structure] Corrigez d'abord la géométrie de la zone : " + error.getMessage()), false);
            }
        }
    }

    /**
     * Callback from the library screen. A WARP entry replaces the arena's warp fields outright,
     * missing keys becoming empty values; any other entry that has zone_trigger_v2 is appended as
     * a new global event zone. An entry with neither still marks the draft dirty and rebuilds the
     * screen.
     */
    private void importLibraryEntry(JsonObject entry) {
        // Entries without a "kind" key are treated as zones.
        String kind = entry.has("kind") ? entry.get("kind").getAsString() : "ZONE";
        if ("WARP".equalsIgnoreCase(kind)) {
            arena.warpStart = entry.has("warp_start") ? entry.get("warp_start").getAsString() : "";
            arena.warpStructure = entry.has("warp_structure") ? entry.get("warp_structure").getAsString() : "";
            // Replaces the list instead of adding to it, so earlier linked warps are dropped.
            arena.linkedWarps = new ArrayList<>();
            if (entry.has("linked_warps") && entry.get("linked_warps").isJsonArray()) {
                for (JsonElement value : entry.getAsJsonArray("linked_warps"))
                    arena.linkedWarps.add(value.getAsString());
            }
            activeZoneIndex = 2;
        } else if (entry.has("zone_trigger_v2")) {
            ArenaQuestStep step = new ArenaQuestStep();
            step.stepId = UUID.randomUUID();
            step.type = "EVENT_ZONE";
            step.label = "Zone importée";
            step.globalZone = true;
            step.zonePolicyVersion = 2;
            // The trigger is deep-copied so later edits to this step cannot change the library
            // entry the JSON came from.
            step.zoneTriggerV2 = entry.getAsJsonObject("zone_trigger_v2").deepCopy();
            // New steps take order equal to the current step count, which places them after every
            // existing step.
            step.order = arena.questSteps.size();
            arena.questSteps.add(step);
            // Uses the cache size from before the rebuild. With two event zones cached, the new
            // step becomes cache index 2 after method_25426 refills the cache, and 3 + 2 = 5
            // selects it.
            activeZoneIndex = 3 + eventZoneSteps.size();
        }
        StructureEditMode.markDefinitionDirty();
        method_25426();
    }

    private void duplicateSelected() {
        // Only event-zone rows can be duplicated; the fixed pages have no step to copy.
        if (activeZoneIndex < 3) return;
        ArenaQuestStep source = eventZoneSteps.get(activeZoneIndex - 3);
        try {
            // Writes the screen's edits into the source first, so the copy includes them; on bad
            // input the player gets the message and nothing is copied.
            syncV2Geometry(source);
        } catch (RuntimeException error) {
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(
                        "§c[Structure] Corrigez d'abord la géométrie de la zone : " + error.getMessage()), false);
            }
            return;
        }
        // Round-trips the step through the shared Gson instance to get a deep copy, so nested JSON
        // and lists are not shared with the source.
        ArenaQuestStep copy = ArenaJson.GSON.fromJson(ArenaJson.GSON.toJsonTree(source), ArenaQuestStep.class);
        copy.stepId = UUID.randomUUID();
        copy.label = (source.label == null ? "Zone" : source.label) + " (copie)";
        copy.order = arena.questSteps.size();
        // The copy starts with no outgoing graph links, so it does not duplicate the source's
        // place in the step graph.
        copy.nextNodeIds = new ArrayList<>();
        arena.questSteps.add(copy);
        StructureEditMode.markDefinitionDirty();
        // The screen must rebuild before the index is looked up: only then does eventZoneSteps
        // contain the copy. Selection defaults are then reloaded for the new row.
        method_25426();
        activeZoneIndex = 3 + eventZoneSteps.indexOf(copy);
        updateSelectionDefaults();
    }

    /**
     * Switches to the warp page if needed and prepares titleField for one more comma-separated
     * entry, focusing it so the user can type the new warp name straight away.
     */
    private void addLinkedWarp() {
        if (activeZoneIndex != 2) {
            activeZoneIndex = 2;
            updateSelectionDefaults();
            updateFieldsVisibility();
        }
        String current = titleField.method_1882().trim();
        // Adds a separator only when text exists without one, so "a,b" becomes "a,b," and an empty
        // field stays empty.
        if (!current.isEmpty() && !current.endsWith(",")) titleField.method_1852(current + ",");
        this.method_25395(titleField);
        titleField.method_25365(true);
        playClickSound();
    }

    /**
     * Names of the other event zones whose V2 geometry overlaps the selected one, as decided by
     * StructureZoneGeometry.overlaps. Steps with a blank label are listed by step id; on the fixed
     * pages the list is empty.
     */
    private List<String> overlappingZones() {
        List<String> names = new ArrayList<>();
        if (activeZoneIndex < 3) return names;
        ArenaQuestStep selected = eventZoneSteps.get(activeZoneIndex - 3);
        StructureUniversalZoneConfig config = StructureUniversalZoneConfig.from(selected);
        for (ArenaQuestStep other : eventZoneSteps) {
            // Compares by reference so the selected zone is not reported as overlapping itself.
            if (other == selected) continue;
            if (StructureZoneGeometry.overlaps(config, StructureUniversalZoneConfig.from(other))) {
                names.add(other.label == null || other.label.isBlank() ? other.getStepIdStr() : other.label);
            }
        }
        return names;
    }

    /**
     * Maps the arena's normalized runtime mode to the one-line explanation shown under the panel
     * title; any mode other than the two global ones gets the trial text.
     */
    private static String runtimeModeExplanation(ArenaDefinition arena) {
        return switch (arena.normalizedRuntimeMode()) {
            case "GLOBAL_ONLY" -> "Mode Global : les éléments sont utilisables sans épreuve, aucune tentative n'est créée.";
            case "GLOBAL_AND_TRIAL" -> "Mode Global & Épreuve : interactions passives hors épreuve, autorité d'épreuve pendant une tentative.";
            default -> "Mode Épreuve : comportement historique, une tentative est requise pour interagir.";
        };
    }

    /**
     * Refreshes the toggle labels, and in edit mode flags the draft as changed so the new runtime
     * flags are kept with it.
     */
    private void markRuntimeChanged() {
        updateRuntimeButtons();
        if (StructureEditMode.isActive()) StructureEditMode.markDefinitionDirty();
    }

    /**
     * Null checks allow a call before both buttons exist; method_25426 calls this only after both
     * have been created.
     */
    private void updateRuntimeButtons() {
        if (this.trialModeBtn != null) {
            this.trialModeBtn.method_25355(class_2561.method_43470(arena.trialEnabled ? "§a☑ Épreuve" : "§7☐ Épreuve"));
        }
        if (this.globalModeBtn != null) {
            this.globalModeBtn.method_25355(class_2561.method_43470(arena.globalInteractions ? "§a☑ Interactions globales" : "§7☐ Interactions globales"));
        }
    }

    /**
     * Opens the per-zone actions editor on the selected step, after first writing the on-screen
     * geometry into it. If parsing fails, the editor does not open and the player is told to fix
     * the geometry.
     */
    private void openUniversalActions() {
        if (activeZoneIndex < 3) return;
        try {
            syncV2Geometry(eventZoneSteps.get(activeZoneIndex - 3));
        } catch (RuntimeException error) {
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(
                        "§c[Structure] Corrigez d'abord la géométrie de la zone : " + error.getMessage()), false);
            }
            return;
        }
        field_22787.method_1507(new StructureUniversalZoneEditorScreen(this, arena,
                eventZoneSteps.get(activeZoneIndex - 3)));
    }

    /**
     * Steps actionType through a fixed cycle and refreshes the button label.
     */
    private void cycleActionType() {
        String[] actions = {"dialogue", "sound", "music", "title", "open_door", "complete_step", "receptionist", "message"};
        int index = 0;
        for (int i = 0; i < actions.length; i++)
            if (actions[i].equals(actionType)) {
                // Wraps at the end: from "message" (index 7) the next index is (7 + 1) % 8 = 0,
                // which is "dialogue". A value not in the list leaves index at 0, so it also
                // becomes "dialogue".
                index = (i + 1) % actions.length;
                break;
            }
        actionType = actions[index];
        updateActionTypeBtnLabel();
        playClickSound();
    }

    /**
     * Types outside the listed cases, including "message", are labelled "Message".
     */
    private void updateActionTypeBtnLabel() {
        String label = switch (actionType) {
            case "sound" -> "Son";
            case "music" -> "Musique";
            case "dialogue" -> "Dialogue";
            case "title" -> "Titre";
            case "open_door" -> "Ouvrir porte";
            case "complete_step" -> "Valider étape";
            case "receptionist" -> "Réception";
            default -> "Message";
        };
        actionTypeBtn.method_25355(class_2561.method_43470(label));
    }

    /**
     * Shows the widgets that belong to the active page and places them to match the labels drawn
     * in method_25394, which uses the same rx = 140 and py = 48. Every branch must position the
     * widgets it shows, because all of them start at 0,0.
     */
    private void updateFieldsVisibility() {
        int rx = 140;
        int ry = 10;
        int py = ry + 38;

        boolean isEventZone = activeZoneIndex >= 3;
        boolean isWarpZone = activeZoneIndex == 2;
        // The warp page has no coordinates, so the six coordinate fields and both selection
        // buttons are shown on the other pages only.
        boolean showCoords = activeZoneIndex == 0 || activeZoneIndex == 1 || isEventZone;

        // Visibility
        nameField.field_22764 = isEventZone || isWarpZone;
        nameEnField.field_22764 = isEventZone;
        triggerParamField.field_22764 = isEventZone || isWarpZone;
        triggerParamEnField.field_22764 = isEventZone;
        titleField.field_22764 = isEventZone || isWarpZone;
        titleEnField.field_22764 = isEventZone;

        xField.field_22764 = showCoords;
        yField.field_22764 = showCoords;
        zField.field_22764 = showCoords;
        x2Field.field_22764 = showCoords;
        y2Field.field_22764 = showCoords;
        z2Field.field_22764 = showCoords;
        activateSelectionBtn.field_22764 = showCoords;
        applySelectionBtn.field_22764 = showCoords;

        heightField.field_22764 = isEventZone;
        priorityField.field_22764 = isEventZone;
        // The action button, music field and music browse button are hidden on every page; actions
        // are edited through universalActionsBtn instead.
        actionTypeBtn.field_22764 = false;
        musicField.field_22764 = false;
        browseMusicBtn.field_22764 = false;
        universalActionsBtn.field_22764 = isEventZone;
        shapeToggleBtn.field_22764 = isEventZone;
        repeatableToggleBtn.field_22764 = isEventZone;
        globalZoneToggleBtn.field_22764 = isEventZone;
        deleteBtn.field_22764 = isEventZone;

        if (isWarpZone) {
            nameField.method_55444(160, 18, rx + 115, py + 30);
            triggerParamField.method_55444(160, 18, rx + 115, py + 58);
            titleField.method_55444(200, 18, rx + 115, py + 86);

            saveBtn.method_55444(120, 20, rx + 20, py + 130);

        } else if (isEventZone) {
            nameField.method_55444(100, 18, rx + 68, py + 23);
            nameEnField.method_55444(100, 18, rx + 202, py + 23);
            heightField.method_55444(35, 18, rx + 362, py + 23);
            universalActionsBtn.method_55444(180, 20, rx + 68, py + 48);
            priorityField.method_55444(35, 18, rx + 324, py + 48);
            // These were made visible above for event zones, but this branch hides them again, so
            // an event-zone page shows only the names, height, priority and the actions button.
            triggerParamField.field_22764 = false;
            triggerParamEnField.field_22764 = false;
            titleField.field_22764 = false;
            titleEnField.field_22764 = false;

            shapeToggleBtn.method_55444(68, 18, rx + 65, py + 114);
            repeatableToggleBtn.method_55444(75, 18, rx + 185, py + 114);
            globalZoneToggleBtn.method_55444(85, 18, rx + 332, py + 114);

            int coordY = py + 152;
            // For a cylinder the first row holds centre X, centre Z and radius (reusing x2Field),
            // the second row holds the Y minimum and maximum, and z2Field is not used.
            if ("cylinder".equals(eventZoneShape)) {
                xField.method_55444(44, 18, rx + 95, coordY);
                zField.method_55444(44, 18, rx + 145, coordY);
                x2Field.method_55444(44, 18, rx + 195, coordY);

                yField.method_55444(44, 18, rx + 95, coordY + 24);
                y2Field.method_55444(44, 18, rx + 145, coordY + 24);
                z2Field.field_22764 = false;
            } else {
                xField.method_55444(44, 18, rx + 110, coordY);
                yField.method_55444(44, 18, rx + 158, coordY);
                zField.method_55444(44, 18, rx + 206, coordY);

                x2Field.method_55444(44, 18, rx + 110, coordY + 24);
                y2Field.method_55444(44, 18, rx + 158, coordY + 24);
                z2Field.method_55444(44, 18, rx + 206, coordY + 24);
            }

            activateSelectionBtn.method_55444(115, 20, rx + 265, coordY);
            applySelectionBtn.method_55444(115, 20, rx + 265, coordY + 24);

            saveBtn.method_55444(110, 20, rx + 20, py + 216);
            deleteBtn.method_55444(100, 20, rx + 140, py + 216);

        } else {
            // The structure and spectator pages share one layout, with corner A on the first row
            // and corner B 24 px below.
            int coordY = py + 46;
            xField.method_55444(48, 18, rx + 120, coordY);
            yField.method_55444(48, 18, rx + 175, coordY);
            zField.method_55444(48, 18, rx + 230, coordY);

            x2Field.method_55444(48, 18, rx + 120, coordY + 24);
            y2Field.method_55444(48, 18, rx + 175, coordY + 24);
            z2Field.method_55444(48, 18, rx + 230, coordY + 24);

            activateSelectionBtn.method_55444(120, 20, rx + 295, coordY);
            applySelectionBtn.method_55444(120, 20, rx + 295, coordY + 24);

            saveBtn.method_55444(120, 20, rx + 20, py + 114);
        }
    }

    /**
     * Loads the selected page's model values into the shared fields. The event-zone branch resets
     * shape, repeat, action and the field values to defaults first, so nothing from the previously
     * shown zone carries over.
     */
    private void updateSelectionDefaults() {
        if (arena == null) return;
        if (activeZoneIndex == 0) {
            if (titleField != null) titleField.method_1852("");
            if (musicField != null) musicField.method_1852("");
            if (heightField != null) heightField.method_1852("");
            if (arena.zone != null) {
                // Bounds are cast to int for display, so 12.7 shows as "12"; saving then parses
                // that shown value.
                xField.method_1852(String.valueOf((int) arena.zone.x1));
                yField.method_1852(String.valueOf((int) arena.zone.y1));
                zField.method_1852(String.valueOf((int) arena.zone.z1));
                x2Field.method_1852(String.valueOf((int) arena.zone.x2));
                y2Field.method_1852(String.valueOf((int) arena.zone.y2));
                z2Field.method_1852(String.valueOf((int) arena.zone.z2));
            } else clearCoords();
        } else if (activeZoneIndex == 1) {
            if (titleField != null) titleField.method_1852("");
            if (musicField != null) musicField.method_1852("");
            if (heightField != null) heightField.method_1852("");
            if (arena.spectatorZone != null) {
                xField.method_1852(String.valueOf((int) arena.spectatorZone.x1));
                yField.method_1852(String.valueOf((int) arena.spectatorZone.y1));
                zField.method_1852(String.valueOf((int) arena.spectatorZone.z1));
                x2Field.method_1852(String.valueOf((int) arena.spectatorZone.x2));
                y2Field.method_1852(String.valueOf((int) arena.spectatorZone.y2));
                z2Field.method_1852(String.valueOf((int) arena.spectatorZone.z2));
            } else clearCoords();
        } else if (activeZoneIndex == 2) {
            if (nameField != null) {
                nameField.method_1852(arena.warpStart != null ? arena.warpStart : "");
            }
            if (triggerParamField != null) {
                triggerParamField.method_1852(arena.warpStructure != null ? arena.warpStructure : "");
            }
            if (titleField != null) {
                // Linked warps are shown as one comma-joined string, which saveZone splits again
                // on commas.
                String lw = arena.linkedWarps != null ? String.join(",", arena.linkedWarps) : "";
                titleField.method_1852(lw);
            }
        } else {
            // Event zone index 3 to end
            ArenaQuestStep step = eventZoneSteps.get(activeZoneIndex - 3);
            nameField.method_1852(step.label != null ? step.label : "Zone d'Événement");
            nameEnField.method_1852(step.labelEn != null ? step.labelEn : "");
            String cond = step.completionCondition;
            eventZoneShape = "box";
            eventZoneRepeatable = false;
            eventZoneGlobal = step.globalZone;
            String x1 = "", y1 = "", z1 = "", x2_val = "", y2_val = "", z2_val = "";
            actionType = "dialogue";
            actionParam = "";
            String titleVal = "";
            String musicVal = "";
            String heightVal = "";

            // A V2 trigger takes precedence; the legacy completion condition is only parsed for
            // steps that have no zoneTriggerV2.
            if (step.zoneTriggerV2 != null) {
                StructureUniversalZoneConfig config = StructureUniversalZoneConfig.from(step);
                eventZoneRepeatable = "ON_EACH_ENTRY".equals(config.repeatPolicy);
                priorityField.method_1852(String.valueOf(config.priority));
                heightVal = config.geometry.height == null ? "" : String.valueOf(config.geometry.height);
                // The cylinder reuses the box fields: x holds cx, z holds cz, x2 holds the radius,
                // and y / y2 hold the vertical range.
                if ("CYLINDER".equals(config.geometry.kind)) {
                    eventZoneShape = "cylinder";
                    x1 = String.valueOf(config.geometry.cx); z1 = String.valueOf(config.geometry.cz);
                    x2_val = String.valueOf(config.geometry.radius);
                    y1 = String.valueOf(config.geometry.y1); y2_val = String.valueOf(config.geometry.y2);
                } else {
                    eventZoneShape = "box";
                    x1 = String.valueOf(config.geometry.x1); y1 = String.valueOf(config.geometry.y1); z1 = String.valueOf(config.geometry.z1);
                    x2_val = String.valueOf(config.geometry.x2); y2_val = String.valueOf(config.geometry.y2); z2_val = String.valueOf(config.geometry.z2);
                }
            } else if (cond != null) {
                // Legacy title, music and height come from ArenaManager.parseParamFromCondition; a
                // missing value shows as an empty field.
                titleVal = ArenaManager.parseParamFromCondition(cond, "title");
                if (titleVal == null) titleVal = "";
                musicVal = ArenaManager.parseParamFromCondition(cond, "music");
                if (musicVal == null) musicVal = "";
                heightVal = ArenaManager.parseParamFromCondition(cond, "height");
                if (heightVal == null) heightVal = "";

                // Keep internal ones out of main regex parsing
                String[] segments = cond.split("\\|");
                StringBuilder sb = new StringBuilder();
                for (String seg : segments) {
                    if (seg.startsWith("title:") || seg.startsWith("music:") || seg.startsWith("height:")) continue;
                    if (sb.length() > 0) sb.append("|");
                    sb.append(seg);
                }
                cond = sb.toString();

                // The flag is detected and stripped, so the remaining string ends with the action
                // part: the example above becomes "zone:1,2,3,4,5,6|action:dialogue:Bonjour".
                if (cond.contains("|repeatable")) {
                    eventZoneRepeatable = true;
                    cond = cond.replace("|repeatable", "");
                }

                // Splits off the action. The example yields ["zone:1,2,3,4,5,6",
                // "dialogue:Bonjour"], which gives actionType "dialogue" and actionParam
                // "Bonjour".
                String[] parts = cond.split("\\|action:");
                if (parts.length > 0) {
                    String zonePart = parts[0];
                    if (zonePart.startsWith("zone:")) {
                        eventZoneShape = "box";
                        // Skips the five characters of "zone:". Fewer than six values leaves the
                        // coordinate fields empty.
                        String[] coords = zonePart.substring(5).split(",");
                        if (coords.length >= 6) {
                            x1 = coords[0]; y1 = coords[1]; z1 = coords[2];
                            x2_val = coords[3]; y2_val = coords[4]; z2_val = coords[5];
                        }
                    } else if (zonePart.startsWith("cylinder:")) {
                        eventZoneShape = "cylinder";
                        // Skips "cylinder:" (nine characters) and reads cx, cz, radius, ymin and
                        // ymax in that order; fewer than five values leaves the fields empty.
                        String[] coords = zonePart.substring(9).split(",");
                        if (coords.length >= 5) {
                            x1 = coords[0]; z1 = coords[1]; x2_val = coords[2];
                            y1 = coords[3]; y2_val = coords[4];
                        }
                    }
                }

                if (parts.length > 1) {
                    String actionPart = parts[1];
                    // Without a colon the whole part is the type and the parameter stays empty, so
                    // "action:sound" gives type "sound".
                    int colonIdx = actionPart.indexOf(':');
                    if (colonIdx != -1) {
                        actionType = actionPart.substring(0, colonIdx);
                        actionParam = actionPart.substring(colonIdx + 1);
                    } else {
                        actionType = actionPart;
                    }
                }
            }

            xField.method_1852(x1); yField.method_1852(y1); zField.method_1852(z1);
            x2Field.method_1852(x2_val); y2Field.method_1852(y2_val); z2Field.method_1852(z2_val);

            triggerParamField.method_1852(actionParam);
            triggerParamEnField.method_1852(step.eventTextEn != null ? step.eventTextEn : "");
            if (titleField != null) titleField.method_1852(titleVal);
            titleEnField.method_1852(step.eventTitleEn != null ? step.eventTitleEn : "");
            if (musicField != null) musicField.method_1852(musicVal);
            if (heightField != null) heightField.method_1852(heightVal);

            // Legacy steps have no priority, so the field shows 0; V2 steps already set it from
            // the config above.
            if (step.zoneTriggerV2 == null) priorityField.method_1852("0");
            shapeToggleBtn.method_25355(class_2561.method_43470("cylinder".equals(eventZoneShape) ? "Cylindre" : "Pavé"));
            repeatableToggleBtn.method_25355(class_2561.method_43470(eventZoneRepeatable ? "Répétable" : "Unique"));
            globalZoneToggleBtn.method_25355(class_2561.method_43470(eventZoneGlobal ? "Globale" : "Liée graphe"));
            updateActionTypeBtnLabel();
        }
    }

    private void clearCoords() {
        xField.method_1852(""); yField.method_1852(""); zField.method_1852("");
        x2Field.method_1852(""); y2Field.method_1852(""); z2Field.method_1852("");
    }

    /**
     * Copies the two world-selection corners into the coordinate fields. Nothing happens until
     * both corners are set, and the player is told to set them.
     */
    private void applySelection() {
        if (ArenaSelection.cornerA == null || ArenaSelection.cornerB == null) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] " + "Veuillez d'abord définir le Coin A et le Coin B avec l'outil de sélection !"), false);
            }
            return;
        }

        // Cylinder: corner A is the centre, the horizontal distance to corner B is the radius
        if ("cylinder".equals(eventZoneShape) && activeZoneIndex >= 2) {
            double cx = ArenaSelection.cornerA.method_10263();
            double cz = ArenaSelection.cornerA.method_10260();
            double dx = ArenaSelection.cornerB.method_10263() - cx;
            double dz = ArenaSelection.cornerB.method_10260() - cz;
            // Rounds the radius to one decimal: a distance of 1.41421 becomes round(14.1421) / 10
            // = 1.4.
            double radius = Math.round(Math.sqrt(dx * dx + dz * dz) * 10.0) / 10.0;
            double ymin = Math.min(ArenaSelection.cornerA.method_10264(), ArenaSelection.cornerB.method_10264());
            double ymax = Math.max(ArenaSelection.cornerA.method_10264(), ArenaSelection.cornerB.method_10264());

            xField.method_1852(String.valueOf((int)cx));
            zField.method_1852(String.valueOf((int)cz));
            x2Field.method_1852(String.valueOf(radius));
            yField.method_1852(String.valueOf((int)ymin));
            y2Field.method_1852(String.valueOf((int)ymax));
        } else {
            xField.method_1852(String.valueOf(ArenaSelection.cornerA.method_10263()));
            yField.method_1852(String.valueOf(ArenaSelection.cornerA.method_10264()));
            zField.method_1852(String.valueOf(ArenaSelection.cornerA.method_10260()));

            x2Field.method_1852(String.valueOf(ArenaSelection.cornerB.method_10263()));
            y2Field.method_1852(String.valueOf(ArenaSelection.cornerB.method_10264()));
            z2Field.method_1852(String.valueOf(ArenaSelection.cornerB.method_10260()));
        }
    }

    /**
     * Writes the active page back to the arena. In read-only edit mode it refuses and shows a
     * notice.
     */
    private void saveZone() {
        if (arena == null) return;
        if (StructureEditMode.isReadOnly()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(
                    class_2561.method_43470("§e[Structure] Lecture seule."), false);
            return;
        }
        // Records the checkpoint before any field of the definition is changed.
        if (StructureEditMode.isActive()) StructureEditMode.checkpoint();
        class_310 mc = class_310.method_1551();
        // Without a player there is no dimension to record and no chat to report to, so the save
        // is skipped.
        if (mc.field_1724 == null) return;

        // Double.parseDouble throws on empty or non-numeric coordinates; the catch below turns
        // that into a chat error. A failed parse leaves arena.zone unchanged, because the box is
        // assigned only after all six values parse.
        try {
            if (activeZoneIndex == 0) {
                ArenaDefinition.BoundingBox box = new ArenaDefinition.BoundingBox();
                // The box records the dimension the player is standing in when saving, not the
                // dimension where the corners were picked.
                box.dimension = mc.field_1724.method_37908().method_27983().method_29177().toString();
                box.x1 = Double.parseDouble(xField.method_1882().trim());
                box.y1 = Double.parseDouble(yField.method_1882().trim());
                box.z1 = Double.parseDouble(zField.method_1882().trim());
                box.x2 = Double.parseDouble(x2Field.method_1882().trim());
                box.y2 = Double.parseDouble(y2Field.method_1882().trim());
                box.z2 = Double.parseDouble(z2Field.method_1882().trim());
                arena.zone = box;
            } else if (activeZoneIndex == 1) {
                ArenaDefinition.BoundingBox box = new ArenaDefinition.BoundingBox();
                box.dimension = mc.field_1724.method_37908().method_27983().method_29177().toString();
                box.x1 = Double.parseDouble(xField.method_1882().trim());
                box.y1 = Double.parseDouble(yField.method_1882().trim());
                box.z1 = Double.parseDouble(zField.method_1882().trim());
                box.x2 = Double.parseDouble(x2Field.method_1882().trim());
                box.y2 = Double.parseDouble(y2Field.method_1882().trim());
                box.z2 = Double.parseDouble(z2Field.method_1882().trim());
                arena.spectatorZone = box;
            } else if (activeZoneIndex == 2) {
                arena.warpStart = nameField.method_1882().trim();
                arena.warpStructure = triggerParamField.method_1882().trim();
                // Blank entries are dropped and the rest are trimmed, so "a, ,b" is saved as
                // ["a","b"]; an empty field saves an empty list.
                String lwStr = titleField.method_1882().trim();
                List<String> list = new ArrayList<>();
                if (!lwStr.isEmpty()) {
                    for (String s : lwStr.split(",")) {
                        if (!s.trim().isEmpty()) list.add(s.trim());
                    }
                }
                arena.linkedWarps = list;
            } else {
                // Event zone index 3 to end
                ArenaQuestStep step = eventZoneSteps.get(activeZoneIndex - 3);
                step.label = nameField.method_1882().trim();
                step.labelEn = nameEnField.method_1882().trim();
                // A global zone is detached from the step graph: its id is removed from every
                // step's nextNodeIds and its own outgoing links are cleared.
                step.globalZone = eventZoneGlobal;
                if (eventZoneGlobal) {
                    String id = step.getStepIdStr();
                    for (ArenaQuestStep candidate : arena.questSteps) candidate.nextNodeIds.remove(id);
                    step.nextNodeIds.clear();
                }
                // Geometry, repeat policy and priority go into the V2 trigger; bad input throws
                // and is reported by the catch below.
                syncV2Geometry(step);
            }

            // In edit mode the change stays in the local draft: it is marked dirty, the screen is
            // rebuilt, and no request is sent.
            if (StructureEditMode.isActive()) {
                StructureEditMode.markDefinitionDirty();
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§a[Structure] Zone enregistrée dans le brouillon."), false);
                this.method_25426();
                return;
            }
            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Sauvegarde de la zone..."), false);
            // Outside edit mode the whole arena is sent through the API client, with bindInstance
            // set before sending.
            arena.bindInstance = true;
            VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                // The future may complete on another thread, so the reply is handed to the client
                // thread before chat or widgets are touched. The screen is only rebuilt when the
                // save succeeds.
                mc.execute(() -> {
                    if (mc.field_1724 != null) {
                        if (success) {
                            mc.field_1724.method_7353(class_2561.method_43470("§a✓ Zone enregistrée avec succès !"), false);
                            this.method_25426();
                        } else {
                            mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la sauvegarde de la zone."), false);
                        }
                    }
                });
            });
        } catch (Exception e) {
            mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur de saisie des coordonnées : " + e.getMessage()), false);
        }
    }

    /**
     * Builds the V2 config from the step's current config and the on-screen fields, then stores it
     * as the step's zoneTriggerV2 and marks the step as policy version 2. Parsing errors for
     * coordinates or height propagate to the caller.
     */
    private void syncV2Geometry(ArenaQuestStep step) {
        StructureUniversalZoneConfig config = StructureUniversalZoneConfig.from(step);
        config.repeatPolicy = eventZoneRepeatable ? "ON_EACH_ENTRY" : "ONCE_PER_CONTEXT";
        // A blank or non-numeric priority is stored as 0 instead of failing the save.
        try { config.priority = Integer.parseInt(priorityField.method_1882().trim()); }
        catch (Exception ignored) { config.priority = 0; }
        // A blank Y field becomes "*", which parseVertical stores as that string instead of a
        // number.
        String y1 = yField.method_1882().trim().isEmpty() ? "*" : yField.method_1882().trim();
        String y2 = y2Field.method_1882().trim().isEmpty() ? "*" : y2Field.method_1882().trim();
        // A blank height is stored as null; any other text must parse as a double or the method
        // throws.
        config.geometry.height = heightField.method_1882().trim().isEmpty()
                ? null : Double.valueOf(Double.parseDouble(heightField.method_1882().trim()));
        if ("cylinder".equals(eventZoneShape)) {
            config.geometry.kind = "CYLINDER";
            config.geometry.cx = Double.parseDouble(xField.method_1882().trim());
            config.geometry.cz = Double.parseDouble(zField.method_1882().trim());
            config.geometry.radius = Double.parseDouble(x2Field.method_1882().trim());
            config.geometry.y1 = parseVertical(y1);
            config.geometry.y2 = parseVertical(y2);
        } else {
            // A box stores X/Z as numbers and its Y bounds through parseVertical, so either Y
            // bound can be "*".
            config.geometry.kind = "BOX";
            config.geometry.x1 = Double.parseDouble(xField.method_1882().trim());
            config.geometry.z1 = Double.parseDouble(zField.method_1882().trim());
            config.geometry.x2 = Double.parseDouble(x2Field.method_1882().trim());
            config.geometry.z2 = Double.parseDouble(z2Field.method_1882().trim());
            config.geometry.y1 = parseVertical(y1);
            config.geometry.y2 = parseVertical(y2);
        }
        // Clears the step's cached parse so later reads use the new trigger instead of a stale
        // configuration.
        step.zoneTriggerV2 = config.toJson();
        step.zonePolicyVersion = 2;
        step.invalidateParsedConfiguration();
    }

    /**
     * Returns either the string "*" or a Double, which is why the result is typed Object.
     */
    private static Object parseVertical(String value) {
        return "*".equals(value) ? "*" : Double.valueOf(Double.parseDouble(value));
    }

    /**
     * Removes the selected event-zone step. This is refused on the fixed pages and in read-only
     * mode, and a checkpoint is recorded first in edit mode.
     */
    private void deleteZone() {
        if (arena == null) return;
        if (activeZoneIndex < 3) return;
        if (StructureEditMode.isReadOnly()) {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) this.field_22787.field_1724.method_7353(
                    class_2561.method_43470("§e[Structure] Lecture seule."), false);
            return;
        }
        if (StructureEditMode.isActive()) StructureEditMode.checkpoint();

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        ArenaQuestStep step = eventZoneSteps.get(activeZoneIndex - 3);
        // The step is removed from arena.questSteps only; eventZoneSteps still holds it until
        // method_25426 rebuilds the cache.
        arena.questSteps.remove(step);

        if (StructureEditMode.isActive()) {
            StructureEditMode.markDefinitionDirty();
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§a[Structure] Zone supprimée du brouillon."), false);
            // Selection falls back to the structure page because the removed row's index may no
            // longer exist after the rebuild.
            this.activeZoneIndex = 0;
            this.method_25426();
            return;
        }

        mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Suppression de la zone..."), false);
        // The full arena is saved through the API, and the reply is handled on the client thread
        // like in saveZone.
        VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    if (success) {
                        mc.field_1724.method_7353(class_2561.method_43470("§a✓ Zone supprimée avec succès !"), false);
                        this.activeZoneIndex = 0;
                        this.method_25426();
                    } else {
                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la suppression."), false);
                    }
                }
            });
        });
    }

    /**
     * Hit-tests the sidebar rows using the geometry that method_25394 draws. A click on a row
     * selects it, reloads and relays out the fields, and is consumed before any widget sees it.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Zone list navigation
        int totalZones = 3 + eventZoneSteps.size();
        for (int i = 0; i < totalZones; i++) {
            int bx = 15;
            // Rows are 20 px tall on a 24 px pitch from y = 36, so row 4 (the second event zone)
            // spans y 132 to 152.
            int by = 36 + i * 24;
            if (mx >= bx && mx <= bx + 110 && my >= by && my <= by + 20) {
                activeZoneIndex = i;
                updateSelectionDefaults();
                updateFieldsVisibility();
                playClickSound();
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Appends a global event zone at the origin with a zero-sized box and selects it. Both a
     * legacy completion condition and a V2 trigger are set, and updateSelectionDefaults reads the
     * V2 trigger because it takes precedence.
     */
    private void addNewEventZone() {
        if (arena == null) return;
        ArenaQuestStep newStep = new ArenaQuestStep();
        newStep.stepId = UUID.randomUUID();
        newStep.type = "EVENT_ZONE";
        newStep.label = "Nouvelle Zone";
        newStep.completionCondition = "zone:0,0,0,0,0,0|action:dialogue:";
        newStep.globalZone = true;
        newStep.zonePolicyVersion = 2;
        StructureUniversalZoneConfig config = new StructureUniversalZoneConfig();
        config.geometry.kind = "BOX";
        // Both corners start at 0 and Y is 0 to 0, so the new zone has no extent until coordinates
        // are entered.
        config.geometry.x1 = config.geometry.z1 = 0.0; config.geometry.x2 = config.geometry.z2 = 0.0;
        config.geometry.y1 = 0; config.geometry.y2 = 0;
        newStep.zoneTriggerV2 = config.toJson();
        newStep.order = arena.questSteps.size();
        arena.questSteps.add(newStep);

        // The cache is refilled here so the new step's index can be found before method_25426
        // rebuilds everything again.
        eventZoneSteps.clear();
        for (ArenaQuestStep step : arena.questSteps) {
            if ("EVENT_ZONE".equalsIgnoreCase(step.type)) {
                eventZoneSteps.add(step);
            }
        }

        activeZoneIndex = 3 + eventZoneSteps.indexOf(newStep);
        this.method_25426(); // Rebuild sidebar and fields
        playClickSound();
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Intentionally empty: the backdrop is drawn in the render method.
    }

    /**
     * Draws the backdrop, the sidebar and the page-specific labels, then the widgets, then the
     * tooltip on top. The order matters: panels must come before super.method_25394 or they would
     * cover the fields.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        hoveredTooltip = null;

        // The parent is drawn behind with the mouse at -1000, -1000 so none of its elements shows
        // a hover state, then darkened by a nearly opaque overlay. In edit mode a fully opaque
        // background is used instead.
        if (parent != null && !StructureEditMode.isActive()) {
            parent.method_25394(ctx, -1000, -1000, delta);
            // Dark overlay to ensure editor contrast.
            ctx.method_51452();
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080D1A);
        }

        int panelH = this.field_22790 - 20;

        // 1. Sidebar
        ctx.method_25294(10, 10, 130, 10 + panelH, 0xFF0D1424);

        LeagueUI.panel(ctx, 10, 10, 120, panelH, 1.0f);

        ctx.method_51433(field_22793, "§6§lZONES", 18, 17, 0xFFFFFFFF, false);

        // Draws the same row geometry that method_25402 hit-tests; a row is highlighted when it is
        // selected or hovered.
        int totalZones = 3 + eventZoneSteps.size();
        for (int i = 0; i < totalZones; i++) {
            int bx = 15;
            int by = 36 + i * 24;
            boolean hovered = mx >= bx && mx <= bx + 110 && my >= by && my <= by + 20;
            boolean selected = activeZoneIndex == i;

            LeagueUI.listRow(ctx, bx, by, 110, 20, selected || hovered, 1.0f);

            String label;
            if (i == 0) label = "Structure";
            else if (i == 1) label = "Spectateurs";
            else if (i == 2) label = "Warps";
            else {
                label = eventZoneSteps.get(i - 3).label;
                // Unnamed zones are numbered from 1: row 3 reads "Event 1".
                if (label == null) label = "Event " + (i - 2);
            }
            // Long labels are cut to 12 characters plus "..", so "Salle du gardien" (16
            // characters) becomes "Salle du gar..".
            if (label.length() > 14) label = label.substring(0, 12) + "..";
            ctx.method_25300(field_22793, (selected ? "§b" : "§7") + label, bx + 55, by + 6, 0xFFFFFFFF);
        }

        // 2. Main properties area
        int rx = 140;
        // Equal to width - rx - 10, the same right-panel width that method_25426 used to place the
        // mode toggles.
        int rightW = field_22789 - 150;
        ctx.method_25294(rx, 10, rx + rightW, 10 + panelH, 0xFF0D1424);

        LeagueUI.panel(ctx, rx, 10, rightW, panelH, 36, 1.0f);

        ctx.method_51433(field_22793, "§6§lPARAMÈTRES ZONE & WARP", rx + 15, 17, 0xFFFFFFFF, false);
        // Space left for the mode explanation after the toggles; longer text is trimmed to this
        // width.
        int maxExpW = rightW - 14 - 100 - 25;

        ctx.method_51433(field_22793, "§7" + field_22793.method_27523(runtimeModeExplanation(arena), maxExpW), rx + 15, 29, 0xFF94A3B8, false);

        int py = 48;

        if (activeZoneIndex == 0) {
            ctx.method_51433(field_22793, "§bZone de Structure Principale (Fixe)", rx + 15, py + 4, 0xFFE2E8F0, false);
            ctx.method_51433(field_22793, "§7Délimite l'espace 3D total de votre structure.", rx + 15, py + 18, 0xFF94A3B8, false);

            ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 12, py + 34, rightW - 24, 76, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§eCoin A (X/Y/Z) :", rx + 20, py + 51, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§eCoin B (X/Y/Z) :", rx + 20, py + 75, 0xFFFFFFFF, false);

        } else if (activeZoneIndex == 1) {
            ctx.method_51433(field_22793, "§bZone Spectateurs (Fixe)", rx + 15, py + 4, 0xFFE2E8F0, false);
            ctx.method_51433(field_22793, "§7Zone réservée aux observateurs et dresseurs hors-match.", rx + 15, py + 18, 0xFF94A3B8, false);

            ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 12, py + 34, rightW - 24, 76, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "§eCoin A (X/Y/Z) :", rx + 20, py + 51, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§eCoin B (X/Y/Z) :", rx + 20, py + 75, 0xFFFFFFFF, false);

        } else if (activeZoneIndex == 2) {
            ctx.method_51433(field_22793, "§bGestion des Warps de Structure", rx + 15, py + 4, 0xFFE2E8F0, false);
            ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 12, py + 20, rightW - 24, 96, 6, 0xFF0D1829, 0xFF1E3250, 1);

            ctx.method_51433(field_22793, "Warp Départ :", rx + 20, py + 35, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 281, py + 33, "Nom du point de téléportation à l'entrée de la structure.", mx, my);

            ctx.method_51433(field_22793, "Warp Structure :", rx + 20, py + 63, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 281, py + 61, "Point de retour ou d'accès rapide dans la structure.", mx, my);

            ctx.method_51433(field_22793, "Extra Warps :", rx + 20, py + 91, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 321, py + 89, "Liste de warps secondaires séparés par des virgules.", mx, my);

        } else {
            ctx.method_51433(field_22793, "§bZone d'Événement interactive", rx + 15, py + 4, 0xFFE2E8F0, false);
            ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 12, py + 16, rightW - 24, 60, 6, 0xFF0D1829, 0xFF1E3250, 1);
            ctx.method_51433(field_22793, "Nom FR :", rx + 20, py + 28, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "EN :", rx + 176, py + 28, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "Hauteur :", rx + 312, py + 28, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 404, py + 26, "Hauteur d'activation relative en blocs (laisser vide pour infini).", mx, my);
            ctx.method_51433(field_22793, "Actions :", rx + 20, py + 53, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 254, py + 52, "Une zone peut déclencher plusieurs cartes ordonnées et indépendantes.", mx, my);
            ctx.method_51433(field_22793, "Priorité :", rx + 276, py + 53, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 365, py + 51, "Priorité d'activation relative en cas de chevauchement.", mx, my);
            ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 12, py + 82, rightW - 24, 58, 6, 0xFF0D1829, 0xFF1E3250, 1);
            // The card summary and the overlap list are recomputed every frame from the saved V2
            // trigger, so they show the stored config, not the unsaved field values.
            ArenaQuestStep selectedZone = eventZoneSteps.get(activeZoneIndex - 3);
            StructureUniversalZoneConfig selectedConfig = StructureUniversalZoneConfig.from(selectedZone);
            String summary = StructureZoneGeometry.summary(selectedConfig, ArenaZoneManagerScreen::cardLabel);
            // A blank summary means the zone has no cards, and it is shown as inert.
            ctx.method_51433(field_22793, summary.isBlank() ? "§8Aucune carte active : la zone est inerte." : "§7Cartes §8· §f" + summary, rx + 20, py + 90, 0xFF94A3B8, false);
            List<String> overlaps = overlappingZones();
            ctx.method_51433(field_22793, overlaps.isEmpty() ? "§8Aucun chevauchement avec une autre zone." : "§eChevauche §8· §f" + field_22793.method_27523(String.join(", ", overlaps), rightW - 120), rx + 20, py + 102, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + rightW - 40, py + 101, "Les zones superposées se déclenchent toutes, par priorité décroissante puis ordre du graphe.", mx, my);
            ctx.method_51433(field_22793, "Forme :", rx + 20, py + 118, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "Répét. :", rx + 142, py + 118, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 266, py + 117, "Unique = ne se déclenche qu'une seule fois | Répétable = à chaque entrée.", mx, my);
            ctx.method_51433(field_22793, "Portée :", rx + 288, py + 118, 0xFF94A3B8, false);
            drawInfoIcon(ctx, rx + 423, py + 117, "Globale = active en permanence | Liée = active uniquement pendant l'étape correspondante du graphe.", mx, my);

            ModernRenderer.drawRoundedRectWithBorder(ctx, rx + 12, py + 146, rightW - 24, 62, 6, 0xFF0D1829, 0xFF1E3250, 1);

            if ("cylinder".equals(eventZoneShape)) {
                ctx.method_51433(field_22793, "Centre X/Z/R :", rx + 20, py + 157, 0xFF94A3B8, false);
                ctx.method_51433(field_22793, "Ht Min / Max :", rx + 20, py + 181, 0xFF94A3B8, false);
            } else {
                ctx.method_51433(field_22793, "Coin A (X/Y/Z) :", rx + 20, py + 157, 0xFF94A3B8, false);
                ctx.method_51433(field_22793, "Coin B (X/Y/Z) :", rx + 20, py + 181, 0xFF94A3B8, false);
            }
        }

        // Bottom info block
        String posA = ArenaSelection.cornerA != null
            ? String.format("%d, %d, %d", ArenaSelection.cornerA.method_10263(), ArenaSelection.cornerA.method_10264(), ArenaSelection.cornerA.method_10260())
            : "Non défini";
        String posB = ArenaSelection.cornerB != null
            ? String.format("%d, %d, %d", ArenaSelection.cornerB.method_10263(), ArenaSelection.cornerB.method_10264(), ArenaSelection.cornerB.method_10260())
            : "Non défini";
        ctx.method_51433(field_22793, "§7Sélection A : §e" + posA, rx + 15, this.field_22790 - 48, 0xFFCBD5E1, false);
        ctx.method_51433(field_22793, "§7Sélection B : §e" + posB, rx + 15, this.field_22790 - 35, 0xFFCBD5E1, false);

        // Draws all visible widgets; the drawInfoIcon calls above have already chosen this frame's
        // tooltip.
        super.method_25394(ctx, mx, my, delta);

        // Draw Tooltip
        if (hoveredTooltip != null) {
            int tw = field_22793.method_1727(hoveredTooltip) + 16;
            // Keeps the tooltip on screen: with width 854, tw 200 and mx 800, tx = min(646, 808) =
            // 646.
            int tx = Math.min(this.field_22789 - tw - 8, Math.max(8, mx + 8));
            int ty = Math.max(8, my - 22);
            ctx.method_51448().method_22903();
            // Moves the tooltip forward on the depth axis so it draws over the text fields
            // rendered just before.
            ctx.method_51448().method_46416(0.0f, 0.0f, 500.0f);
            ctx.method_25294(tx, ty, tx + tw, ty + 18, 0xFF060B14);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw, 18, 4, 0xFF081220, 0xFF38BDF8, 1);
            ctx.method_25303(field_22793, hoveredTooltip, tx + 8, ty + 5, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Short sidebar-summary label for a card type, passed to StructureZoneGeometry.summary;
     * unknown types show as "Custom".
     */
    static String cardLabel(String type) {
        return switch (type) {
            case "SHOW_TITLE" -> "Titre";
            case "SHOW_MESSAGE" -> "Chat";
            case "OPEN_DIALOGUE" -> "Dialogue";
            case "PLAY_SOUND" -> "Son";
            case "PLAY_MUSIC" -> "Musique";
            case "PLAY_CINEMATIC" -> "Cinématique";
            case "OPEN_RECEPTION" -> "Réception";
            case "DOOR_CODE" -> "Porte";
            case "CAMERA_SHAKE" -> "Secousse";
            case "TOGGLE_COMPONENT_GROUP" -> "Groupe";
            case "SET_VARIABLE" -> "Variable";
            case "INCREMENT_COUNTER" -> "Compteur";
            case "COMPLETE_STEP" -> "Étape";
            default -> "Custom";
        };
    }

    /**
     * Draws a 12 px info badge and records its tooltip when hovered. Icons drawn later win when
     * two overlap, because each hover overwrites hoveredTooltip.
     */
    private void drawInfoIcon(class_332 ctx, int x, int y, String tooltip, int mx, int my) {
        int size = 12;
        boolean hover = mx >= x && mx <= x + size && my >= y && my <= y + size;
        int bg = hover ? 0xFF1E3A5F : 0xFF14243A;
        int border = hover ? 0xFF38BDF8 : 0xFF3B82F6;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, 3, bg, border, 1);

        // Information symbol
        int textW = field_22793.method_1727("i");
        // Centres the glyph: the horizontal offset is (12 - textW) / 2, and the vertical offset
        // assumes an 8 px glyph height, giving y + 2.
        int textX = x + (size - textW) / 2;
        int textY = y + (size - 8) / 2;
        ctx.method_25303(field_22793, "i", textX, textY, hover ? 0xFF38BDF8 : 0xFF93C5FD);

        if (hover) {
            hoveredTooltip = tooltip;
        }
    }

    /**
     * Plays a sound event at pitch 1.0, skipped when no client is attached.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Offers the key to each field in turn; the first field that reports it handled ends the
     * chain, and otherwise the screen's default key handling runs.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (nameField != null && nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (nameEnField != null && nameEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (triggerParamField != null && triggerParamField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (triggerParamEnField != null && triggerParamEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (titleEnField != null && titleEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (xField != null && xField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (yField != null && yField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (zField != null && zField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (x2Field != null && x2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (y2Field != null && y2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (z2Field != null && z2Field.method_25404(keyCode, scanCode, modifiers)) return true;
        if (titleField != null && titleField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (musicField != null && musicField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (heightField != null && heightField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (priorityField != null && priorityField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go through the same fixed field order as key presses, with the default
     * handling as the fallback.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (nameField != null && nameField.method_25400(chr, modifiers)) return true;
        if (nameEnField != null && nameEnField.method_25400(chr, modifiers)) return true;
        if (triggerParamField != null && triggerParamField.method_25400(chr, modifiers)) return true;
        if (triggerParamEnField != null && triggerParamEnField.method_25400(chr, modifiers)) return true;
        if (titleEnField != null && titleEnField.method_25400(chr, modifiers)) return true;
        if (xField != null && xField.method_25400(chr, modifiers)) return true;
        if (yField != null && yField.method_25400(chr, modifiers)) return true;
        if (zField != null && zField.method_25400(chr, modifiers)) return true;
        if (x2Field != null && x2Field.method_25400(chr, modifiers)) return true;
        if (y2Field != null && y2Field.method_25400(chr, modifiers)) return true;
        if (z2Field != null && z2Field.method_25400(chr, modifiers)) return true;
        if (titleField != null && titleField.method_25400(chr, modifiers)) return true;
        if (musicField != null && musicField.method_25400(chr, modifiers)) return true;
        if (heightField != null && heightField.method_25400(chr, modifiers)) return true;
        if (priorityField != null && priorityField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Closing returns to the parent screen instead of leaving the game without a screen.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Opens the sound library with a callback that records the choice in pendingMusicSelection, so
     * the rebuilt screen can restore it, and also sets the current musicField if it exists.
     */
    private void openMusicLibrary() {
        if (field_22787 != null) {
            field_22787.method_1507(new ArenaSoundLibraryScreen(this, arena, musicVal -> {
                pendingMusicSelection = musicVal;
                if (musicField != null) musicField.method_1852(musicVal);
            }));
        }
    }
}
