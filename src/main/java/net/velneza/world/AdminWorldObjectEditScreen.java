/*
 * Edits one WorldObjectData record in a four-tab panel covering general flags, appearance,
 * visibility and interaction, and world position. method_25426 builds every widget once, and
 * updateWidgetVisibility then shows only those that fit the current tab and the record's type,
 * skin source and interaction type; method_25394 and method_25402 repeat those tab checks to draw
 * labels and route clicks by hand. Toggle and cycle buttons write to the record at once, while
 * text fields are copied into it only by saveFieldsToModel. Saving either stages the record in
 * StructureEditMode or sends it through WorldObjectRestClient, then caches the result and returns
 * to the parent screen, or shows a timed error.
 */
package net.velneza.world;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.gui.ArenaWorldObjectListScreen;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Every widget is kept in its own field because updateWidgetVisibility, saveFieldsToModel and the
 * click, key and draw overrides each address them by name.
 */
public class AdminWorldObjectEditScreen extends class_437 {
    /**
     * Shown again on cancel and after a successful REST save; when it is an
     * ArenaWorldObjectListScreen it also supplies the arena used to filter dialogues.
     */
    private final class_437 parent;
    /**
     * Changed in place: buttons write to it on each click, text fields only when saveFieldsToModel
     * runs, so a cancelled edit still keeps any button changes made before it.
     */
    private final WorldObjectData obj;
    /**
     * Picks the title text and is passed to StructureEditMode.stageUpdate; the REST path does not
     * read it and instead looks for the id "0".
     */
    private final boolean isNew;
    
    /**
     * Panel size, set to 380 by 250 in method_25426; x and y are its top-left corner, and every
     * widget position and hand-made hit box is relative to them.
     */
    private int guiW;
    private int guiH;
    private int x, y;
    
    private int tab = 0; // 0: Général, 1: Apparence, 2: Interaction, 3: Position
    
    // Component Errors / Feedback
    private String saveErrorMsg = null;
    /**
     * Milliseconds since the epoch until which saveErrorMsg is drawn; method_25394 clears the
     * message once this passes, four seconds after a failed save.
     */
    private long saveErrorUntil = 0;

    // Common Fields
    private class_342 objectIdField;
    private class_342 nameField;
    private class_342 displayNameField;
    private class_342 instanceTypeField;
    private class_342 instanceNumberField;
    private class_4185 activeBtn;
    private class_4185 invisibleBtn;
    private class_4185 trueBlockBtn;
    private class_4185 allowOutsideAttemptBtn;

    // Appearance Fields
    private class_4185 typeBtn;
    private class_4185 placementBtn;
    private class_4185 subTypeBtn;
    /**
     * playerNameField, playerUuidField and skinUrlField share one row; updateWidgetVisibility and
     * method_25394 each pick just one of them from obj.subType.
     */
    private class_342 playerNameField;
    private class_342 playerUuidField;
    private class_342 skinUrlField;
    /**
     * Width, height, alpha and scale share the row at y + 125 and apply only while
     * supportsDimensions is true.
     */
    private class_342 widthField;
    private class_342 heightField;
    private class_342 alphaField;
    private class_342 scaleField;
    private class_342 leaderboardLimitField;

    // Interaction Fields
    private class_4185 visDefaultBtn;
    /**
     * The three visibility condition inputs; saveFieldsToModel stores a blank variable or value as
     * null but keeps a blank operator as an empty string.
     */
    private class_342 visCondVarField;
    private class_342 visCondOpField;
    private class_342 visCondValField;
    private class_4185 interactTypeBtn;
    /**
     * Holds the dialogue, menu or leaderboard id, or the command text; the browse callback can
     * also fill it.
     */
    private class_342 interactionTargetField;
    private class_4185 browseBtn;

    // Position Fields
    private class_342 dimensionField;
    private class_342 xField;
    private class_342 yField;
    private class_342 zField;
    private class_342 yawField;
    private class_4185 importPositionBtn;

    /**
     * Cycle order for typeBtn: each click moves to the next entry and wraps, and a stored type not
     * in the list restarts at index 0. Example: "arena_vault" (index 5) goes to "map_pokevent";
     * "structure_document_pc" (index 8) gives (8 + 1) % 9 = 0, so "head".
     */
    private static final String[] TYPES = {"head", "image", "incubateur_mewtwo", "arena_door", "arena_pc", "arena_vault", "map_pokevent", "leaderboard_panel", "structure_document_pc"};
    /**
     * Lowercase names matched case-insensitively against Placement.name() and mapped back to the
     * enum in the placement click handler.
     */
    private static final String[] PLACEMENTS = {"floor", "wall", "floating"};
    /**
     * "player" and "uuid" each get their own input; "upload" and "leaderboard" both fall through
     * to the URL field in updateWidgetVisibility, method_25394 and saveFieldsToModel.
     */
    private static final String[] SUBTYPES = {"player", "uuid", "upload", "leaderboard"};
    /**
     * "none" hides the target field, "command" shows it with browsing disabled, and the other
     * three enable browsing with their own listing in openBrowseSelector.
     */
    private static final String[] INTERACTS = {"none", "dialogue", "menu", "command", "leaderboard"};

    /**
     * Stores the arguments only; widgets are created later in method_25426, and for an existing
     * record the title includes obj.id.
     */
    public AdminWorldObjectEditScreen(class_437 parent, WorldObjectData obj, boolean isNew) {
        super(class_2561.method_43470(isNew ? "Créer Objet" : "Modifier Objet: " + obj.id));
        this.parent = parent;
        this.obj = obj;
        this.isNew = isNew;
    }

    @Override
    protected void method_25426() {
        // The panel is offset by half the difference between field_22789/field_22790 and its own
        // size; for example field_22789 = 480 gives x = (480 - 380) / 2 = 50.
        guiW = 380;
        guiH = 250;
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        // Inputs start 120 px in, leaving room for labels drawn at x + 15; fieldW = 380 - 140 =
        // 240, so inputs end at x + 360, 20 px inside the right edge.
        int fieldX = x + 120;
        int fieldW = guiW - 140;

        // Common Fields
        objectIdField = new class_342(this.field_22793, fieldX, y + 45, fieldW, 16, class_2561.method_43470("Template ID"));
        // A null model string shows as empty text; on save, id, name and display name come back as
        // empty strings, while instance type returns to null when blank.
        objectIdField.method_1852(obj.objectId != null ? obj.objectId : "");
        objectIdField.method_1880(64);
        this.method_25429(objectIdField);

        nameField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("Nom Interne"));
        nameField.method_1852(obj.name != null ? obj.name : "");
        nameField.method_1880(64);
        this.method_25429(nameField);

        displayNameField = new class_342(this.field_22793, fieldX, y + 85, fieldW, 16, class_2561.method_43470("Nom Affiché"));
        displayNameField.method_1852(obj.displayName != null ? obj.displayName : "");
        displayNameField.method_1880(64);
        this.method_25429(displayNameField);

        instanceTypeField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("Type Instance"));
        instanceTypeField.method_1852(obj.instanceType != null ? obj.instanceType : "");
        instanceTypeField.method_1880(32);
        this.method_25429(instanceTypeField);

        instanceNumberField = new class_342(this.field_22793, fieldX, y + 125, fieldW, 16, class_2561.method_43470("Num Instance"));
        // instanceNumber is a nullable Integer: null shows as blank, and blank saves back as null.
        instanceNumberField.method_1852(obj.instanceNumber != null ? String.valueOf(obj.instanceNumber) : "");
        instanceNumberField.method_1880(10);
        this.method_25429(instanceNumberField);

        // The tab-0 toggles flip their flag on obj immediately and relabel themselves, so the
        // change exists in memory before any save.
        activeBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.isActive ? "§aOui" : "§cNon"), button -> {
            obj.isActive = !obj.isActive;
            button.method_25355(class_2561.method_43470(obj.isActive ? "§aOui" : "§cNon"));
        }).method_46434(x + 50, y + 145, 45, 18).method_46431());

        invisibleBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.isInvisible ? "§aOui" : "§cNon"), button -> {
            obj.isInvisible = !obj.isInvisible;
            button.method_25355(class_2561.method_43470(obj.isInvisible ? "§aOui" : "§cNon"));
        }).method_46434(x + 145, y + 145, 45, 18).method_46431());

        trueBlockBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.isTrueBlock ? "§aACTIF" : "§cINACTIF"), button -> {
            obj.isTrueBlock = !obj.isTrueBlock;
            button.method_25355(class_2561.method_43470(obj.isTrueBlock ? "§aACTIF" : "§cINACTIF"));
        }).method_46434(x + 265, y + 145, 55, 18).method_46431());

        allowOutsideAttemptBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.allowOutsideAttempt ? "§aOUI" : "§cNON"), button -> {
            obj.allowOutsideAttempt = !obj.allowOutsideAttempt;
            button.method_25355(class_2561.method_43470(obj.allowOutsideAttempt ? "§aOUI" : "§cNON"));
        }).method_46434(x + 155, y + 167, 50, 18).method_46431());

        // Appearance Fields
        typeBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.type != null ? obj.type.toUpperCase() : "HEAD"), button -> {
            // A null type is treated as "head" at index 0, so the first click gives (0 + 1) % 9 =
            // 1, "image".
            String curr = obj.type != null ? obj.type : "head";
            int idx = 0;
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % TYPES.length;
                    break;
                }
            }
            obj.type = TYPES[idx];
            button.method_25355(class_2561.method_43470(TYPES[idx].toUpperCase()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 45, fieldW, 18).method_46431());

        // Placement affects no widget's visibility, so unlike the other cycle buttons this handler
        // does not call updateWidgetVisibility.
        placementBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.placement != null ? obj.placement.name() : "FLOOR"), button -> {
            String curr = obj.placement != null ? obj.placement.name().toLowerCase() : "floor";
            int idx = 0;
            for (int i = 0; i < PLACEMENTS.length; i++) {
                if (PLACEMENTS[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % PLACEMENTS.length;
                    break;
                }
            }
            // Anything other than wall or floating maps to FLOOR; from FLOATING (index 2) the next
            // index is (2 + 1) % 3 = 0, so FLOOR again.
            obj.placement = PLACEMENTS[idx].equalsIgnoreCase("wall") ? WorldObjectData.Placement.WALL :
                            PLACEMENTS[idx].equalsIgnoreCase("floating") ? WorldObjectData.Placement.FLOATING :
                            WorldObjectData.Placement.FLOOR;
            button.method_25355(class_2561.method_43470(obj.placement.name()));
        }).method_46434(fieldX, y + 65, fieldW, 18).method_46431());

        // Changing the skin source swaps which of the three skin inputs is visible, hence the
        // refresh after each click.
        subTypeBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.subType != null ? obj.subType.toUpperCase() : "PLAYER"), button -> {
            String curr = obj.subType != null ? obj.subType : "player";
            int idx = 0;
            for (int i = 0; i < SUBTYPES.length; i++) {
                if (SUBTYPES[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % SUBTYPES.length;
                    break;
                }
            }
            obj.subType = SUBTYPES[idx];
            button.method_25355(class_2561.method_43470(SUBTYPES[idx].toUpperCase()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 85, fieldW, 18).method_46431());

        // All three skin inputs sit at y + 105 with the same width; only one is visible at a time.
        playerNameField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("Pseudo"));
        playerNameField.method_1852(obj.playerName != null ? obj.playerName : "");
        this.method_25429(playerNameField);

        playerUuidField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("UUID"));
        playerUuidField.method_1852(obj.playerUuid != null ? obj.playerUuid : "");
        this.method_25429(playerUuidField);

        skinUrlField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("URL"));
        skinUrlField.method_1852(obj.skinUrl != null ? obj.skinUrl : "");
        skinUrlField.method_1880(256);
        this.method_25429(skinUrlField);

        widthField = new class_342(this.field_22793, fieldX, y + 125, 45, 16, class_2561.method_43470("W"));
        // Decimals are formatted with Locale.US so the text uses a dot, which Double.parseDouble
        // accepts on save; text it cannot parse leaves the old model value in place.
        widthField.method_1852(String.format(Locale.US, "%.1f", obj.width));
        this.method_25429(widthField);

        heightField = new class_342(this.field_22793, fieldX + 55, y + 125, 45, 16, class_2561.method_43470("H"));
        heightField.method_1852(String.format(Locale.US, "%.1f", obj.height));
        this.method_25429(heightField);

        alphaField = new class_342(this.field_22793, fieldX + 110, y + 125, 45, 16, class_2561.method_43470("Alpha"));
        alphaField.method_1852(String.format(Locale.US, "%.1f", obj.alpha));
        this.method_25429(alphaField);

        // The scale input takes what is left of the row: fieldW - 165 = 75 px.
        scaleField = new class_342(this.field_22793, fieldX + 165, y + 125, fieldW - 165, 16, class_2561.method_43470("Scale"));
        scaleField.method_1852(String.format(Locale.US, "%.1f", obj.scale));
        this.method_25429(scaleField);

        leaderboardLimitField = new class_342(this.field_22793, fieldX, y + 158, fieldW, 16, class_2561.method_43470("Nombre de lignes"));
        // A limit of zero or less shows as 10; saveFieldsToModel later clamps the typed value into
        // 1..100.
        leaderboardLimitField.method_1852(String.valueOf(obj.leaderboardLimit > 0 ? obj.leaderboardLimit : 10));
        leaderboardLimitField.method_1880(3);
        this.method_25429(leaderboardLimitField);

        // Interaction Fields
        visDefaultBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.visibilityDefault ? "§aOui (Invisible)" : "§cNon (Visible)"), button -> {
            obj.visibilityDefault = !obj.visibilityDefault;
            button.method_25355(class_2561.method_43470(obj.visibilityDefault ? "§aOui (Invisible)" : "§cNon (Visible)"));
        }).method_46434(fieldX, y + 45, fieldW, 18).method_46431());

        visCondVarField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("Cond Var"));
        visCondVarField.method_1852(obj.visibilityCondVar != null ? obj.visibilityCondVar : "");
        this.method_25429(visCondVarField);

        visCondOpField = new class_342(this.field_22793, fieldX, y + 85, 40, 16, class_2561.method_43470("Op"));
        // A missing operator shows as "==" in the field only; obj gets the field text when
        // saveFieldsToModel runs.
        visCondOpField.method_1852(obj.visibilityCondOp != null ? obj.visibilityCondOp : "==");
        this.method_25429(visCondOpField);

        // Operator and value share a row: a 40 px operator input, then the value from fieldX + 45
        // filling the remaining fieldW - 45.
        visCondValField = new class_342(this.field_22793, fieldX + 45, y + 85, fieldW - 45, 16, class_2561.method_43470("Val"));
        visCondValField.method_1852(obj.visibilityCondVal != null ? obj.visibilityCondVal : "");
        this.method_25429(visCondValField);

        // The refresh is needed because interaction type decides the target field and browse
        // button, and "leaderboard" also makes isLeaderboard true.
        interactTypeBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470(obj.interactionType != null ? obj.interactionType.toUpperCase() : "NONE"), button -> {
            String curr = obj.interactionType != null ? obj.interactionType : "none";
            int idx = 0;
            for (int i = 0; i < INTERACTS.length; i++) {
                if (INTERACTS[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % INTERACTS.length;
                    break;
                }
            }
            obj.interactionType = INTERACTS[idx];
            button.method_25355(class_2561.method_43470(INTERACTS[idx].toUpperCase()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 115, fieldW, 18).method_46431());

        // Narrowed by 55 px so the browse button fits to its right: the field ends at fieldX + 185
        // and the button starts at fieldX + 190.
        interactionTargetField = new class_342(this.field_22793, fieldX, y + 135, fieldW - 55, 16, class_2561.method_43470("Cible"));
        interactionTargetField.method_1852(obj.interactionTarget != null ? obj.interactionTarget : "");
        this.method_25429(interactionTargetField);

        // Passes itself so openBrowseSelector can relabel and disable it, and openSelectionScreen
        // can restore it once a listing is ready.
        browseBtn = this.method_25429(class_4185.method_46430(class_2561.method_43470("List..."), button -> {
            openBrowseSelector(button);
        }).method_46434(fieldX + fieldW - 50, y + 134, 50, 18).method_46431());

        // Position Fields
        dimensionField = new class_342(this.field_22793, fieldX, y + 45, fieldW, 16, class_2561.method_43470("Dim"));
        // A record without a dimension starts with the overworld id, which is saved unless
        // changed.
        dimensionField.method_1852(obj.dimension != null ? obj.dimension : "minecraft:overworld");
        this.method_25429(dimensionField);

        xField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("X"));
        // Coordinates are shown with two decimals, yaw with one, all with a dot so they parse back
        // on save.
        xField.method_1852(String.format(Locale.US, "%.2f", obj.x));
        this.method_25429(xField);

        yField = new class_342(this.field_22793, fieldX, y + 85, fieldW, 16, class_2561.method_43470("Y"));
        yField.method_1852(String.format(Locale.US, "%.2f", obj.y));
        this.method_25429(yField);

        zField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("Z"));
        zField.method_1852(String.format(Locale.US, "%.2f", obj.z));
        this.method_25429(zField);

        yawField = new class_342(this.field_22793, fieldX, y + 125, fieldW, 16, class_2561.method_43470("Yaw"));
        yawField.method_1852(String.format(Locale.US, "%.1f", obj.yaw));
        this.method_25429(yawField);

        // Only fills the five position inputs from field_22787.field_1724, its dimension and
        // NpcPlacementUtil.viewYaw; obj keeps its old position until saveFieldsToModel runs.
        importPositionBtn = class_4185.method_46430(class_2561.method_43470("📍 Importer ma Position"), button -> {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                dimensionField.method_1852(this.field_22787.field_1687.method_27983().method_29177().toString());
                xField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23317()));
                yField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23318()));
                zField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23321()));
                yawField.method_1852(String.format(Locale.US, "%.1f", NpcPlacementUtil.viewYaw(this.field_22787.field_1724)));
            }
        }).method_46434(fieldX, y + 152, fieldW, 18).method_46431();
        // Unlike the tab widgets, this button is passed to method_37063 and is neither drawn by
        // hand in method_25394 nor hit-tested in method_25402; its field_22764 flag still follows
        // tab 3.
        this.method_37063(importPositionBtn);

        // Bottom Save and Cancel
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Sauvegarder"), button -> {
            // Saving copies every text field into obj first, inside saveAndClose.
            saveAndClose();
        }).method_46434(x + 20, y + guiH - 25, 160, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> {
            // Returns without calling saveFieldsToModel, so typed text is dropped but button
            // changes already written to obj remain.
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }).method_46434(x + guiW - 180, y + guiH - 25, 160, 20).method_46431());

        // Must run after every widget exists, since it touches each one; it applies tab 0 as the
        // starting view.
        updateWidgetVisibility();
    }

    /**
     * Recomputes visibility from tab, obj.type, obj.subType and obj.interactionType; it must run
     * again whenever any of those changes, which each tab click and each cycle button except
     * placement does.
     */
    private void updateWidgetVisibility() {
        objectIdField.method_1862(tab == 0);
        nameField.method_1862(tab == 0);
        displayNameField.method_1862(tab == 0);
        instanceTypeField.method_1862(tab == 0);
        instanceNumberField.method_1862(tab == 0);
        activeBtn.field_22764 = (tab == 0);
        invisibleBtn.field_22764 = (tab == 0);
        trueBlockBtn.field_22764 = (tab == 0);
        allowOutsideAttemptBtn.field_22764 = (tab == 0);
        typeBtn.field_22764 = (tab == 1);
        placementBtn.field_22764 = (tab == 1);
        subTypeBtn.field_22764 = (tab == 1);
        visDefaultBtn.field_22764 = (tab == 2);
        interactTypeBtn.field_22764 = (tab == 2);

        // supportsDimensions includes isLeaderboard, so a leaderboard panel shows both the
        // dimension row and the limit input.
        boolean isImgOrMap = supportsDimensions();
        boolean playerMode = "player".equalsIgnoreCase(obj.subType);
        boolean uuidMode = "uuid".equalsIgnoreCase(obj.subType);

        // For subType "upload" or "leaderboard" both modes are false, so only skinUrlField shows.
        playerNameField.method_1862(tab == 1 && playerMode);
        playerUuidField.method_1862(tab == 1 && uuidMode);
        skinUrlField.method_1862(tab == 1 && !playerMode && !uuidMode);
        widthField.method_1862(tab == 1 && isImgOrMap);
        heightField.method_1862(tab == 1 && isImgOrMap);
        alphaField.method_1862(tab == 1 && isImgOrMap);
        scaleField.method_1862(tab == 1 && isImgOrMap);
        leaderboardLimitField.method_1862(tab == 1 && isLeaderboard());

        visCondVarField.method_1862(tab == 2);
        visCondOpField.method_1862(tab == 2);
        visCondValField.method_1862(tab == 2);
        
        // needsTarget is true for dialogue, menu and leaderboard only; the target input shows for
        // everything except "none", while browsing stays off for "command".
        boolean needsTarget = !"none".equalsIgnoreCase(obj.interactionType) && !"command".equalsIgnoreCase(obj.interactionType);
        boolean isCommand = "command".equalsIgnoreCase(obj.interactionType);

        interactionTargetField.method_1862(tab == 2 && (needsTarget || isCommand));
        // browseBtn is active according to the interaction type and visible only on tab 2. Render
        // draws it only on tab 2, and the click handler checks tab 2 as well.
        browseBtn.field_22763 = needsTarget;
        browseBtn.field_22764 = (tab == 2);

        dimensionField.method_1862(tab == 3);
        xField.method_1862(tab == 3);
        yField.method_1862(tab == 3);
        zField.method_1862(tab == 3);
        yawField.method_1862(tab == 3);
        // The guard keeps this safe if the method ever runs before importPositionBtn is assigned.
        if (importPositionBtn != null) importPositionBtn.field_22764 = (tab == 3);
    }

    /**
     * Copies every text field into obj, trimmed. A bad number leaves the previous value, except
     * instanceNumber, which becomes null, and leaderboardLimit, which is raised to at least 1;
     * hidden dimension and leaderboard inputs are skipped.
     */
    private void saveFieldsToModel() {
        // Lowercasing means an id typed as "Leaderboard_X" is stored as "leaderboard_x" and
        // matches the lowercase prefix that isLeaderboard tests.
        obj.objectId = objectIdField.method_1882().trim().toLowerCase();
        obj.name = nameField.method_1882().trim();
        obj.displayName = displayNameField.method_1882().trim();
        obj.instanceType = instanceTypeField.method_1882().trim().isEmpty() ? null : instanceTypeField.method_1882().trim();
        try {
            // Blank and non-numeric text both give null, e.g. "12a" throws NumberFormatException
            // and is caught.
            obj.instanceNumber = instanceNumberField.method_1882().trim().isEmpty() ? null :
                    Integer.parseInt(instanceNumberField.method_1882().trim());
        } catch (NumberFormatException e) { obj.instanceNumber = null; }

        // Skin source
        if ("player".equalsIgnoreCase(obj.subType)) {
            // Player mode clears the UUID and URL so one source remains, and builds the computed
            // skin URL from the pseudo, or from obj.name when the pseudo is blank.
            obj.playerName = playerNameField.method_1882().trim();
            obj.playerUuid = "";
            obj.skinUrl = "";
            obj.calculatedSkinUrl = "https://mc-heads.net/skin/" + (obj.playerName.isEmpty() ? obj.name : obj.playerName);
        } else if ("uuid".equalsIgnoreCase(obj.subType)) {
            obj.playerName = "";
            obj.playerUuid = playerUuidField.method_1882().trim();
            obj.skinUrl = "";
            // A blank UUID falls back to a fixed name in the computed URL instead of ending it
            // with nothing.
            obj.calculatedSkinUrl = "https://mc-heads.net/skin/" + (obj.playerUuid.isEmpty() ? "Notch" : obj.playerUuid);
        } else {
            obj.playerName = "";
            obj.playerUuid = "";
            // Upload and leaderboard sources use the typed URL unchanged as the computed skin URL.
            obj.skinUrl = skinUrlField.method_1882().trim();
            obj.calculatedSkinUrl = obj.skinUrl;
        }

        // Dimensions are parsed only while their inputs apply; otherwise the model keeps its
        // previous values whatever the hidden inputs hold.
        if (supportsDimensions()) {
            try { obj.width = Double.parseDouble(widthField.method_1882().trim()); } catch (Exception ignored) {}
            try { obj.height = Double.parseDouble(heightField.method_1882().trim()); } catch (Exception ignored) {}
            try { obj.alpha = Double.parseDouble(alphaField.method_1882().trim()); } catch (Exception ignored) {}
            try { obj.scale = Double.parseDouble(scaleField.method_1882().trim()); } catch (Exception ignored) {}
        }
        if (isLeaderboard()) {
            try {
                // Clamp examples: "250" gives min(100, 250) = 100; "0" gives max(1, 0) = 1; "abc"
                // throws, and the stored limit is kept but raised to at least 1.
                obj.leaderboardLimit = Math.max(1, Math.min(100, Integer.parseInt(leaderboardLimitField.method_1882().trim())));
            } catch (Exception ignored) {
                obj.leaderboardLimit = Math.max(1, obj.leaderboardLimit);
            }
            // Leaderboard panels carry no instance number.
            obj.instanceNumber = null;
        }

        obj.visibilityCondVar = visCondVarField.method_1882().trim().isEmpty() ? null : visCondVarField.method_1882().trim();
        // Unlike variable and value, the operator is stored even when blank, as an empty string.
        obj.visibilityCondOp = visCondOpField.method_1882().trim();
        obj.visibilityCondVal = visCondValField.method_1882().trim().isEmpty() ? null : visCondValField.method_1882().trim();

        // Copied even when the input is hidden, as it is for "none".
        obj.interactionTarget = interactionTargetField.method_1882().trim();

        obj.dimension = dimensionField.method_1882().trim();
        // Unparsable coordinates keep their previous value; yaw is parsed as a float, the others
        // as doubles.
        try { obj.x = Double.parseDouble(xField.method_1882().trim()); } catch (Exception ignored) {}
        try { obj.y = Double.parseDouble(yField.method_1882().trim()); } catch (Exception ignored) {}
        try { obj.z = Double.parseDouble(zField.method_1882().trim()); } catch (Exception ignored) {}
        try { obj.yaw = Float.parseFloat(yawField.method_1882().trim()); } catch (Exception ignored) {}
    }

    /**
     * Any one of three routes makes a record a leaderboard; for example objectId "leaderboard_x"
     * counts even while type is "head".
     */
    private boolean isLeaderboard() {
        return "leaderboard_panel".equalsIgnoreCase(obj.type)
                || "leaderboard".equalsIgnoreCase(obj.interactionType)
                || (obj.objectId != null && obj.objectId.startsWith("leaderboard_"));
    }

    /**
     * Also accepts "billboard", which typeBtn cannot produce, so that case only applies to records
     * that already carry it.
     */
    private boolean supportsDimensions() {
        return "image".equalsIgnoreCase(obj.type)
                || "map_pokevent".equalsIgnoreCase(obj.type)
                || "billboard".equalsIgnoreCase(obj.type)
                || isLeaderboard();
    }

    /**
     * Returns an arena id with hyphens removed, or null; openBrowseSelector skips dialogue
     * filtering when it gets null.
     */
    private String getActiveArenaId() {
        // First attempt: check if parent screen is in an arena world objects context
        if (parent instanceof ArenaWorldObjectListScreen arenaScreen) {
            // Lowercased and stripped of hyphens so it compares directly with dialogue ids treated
            // the same way.
            return arenaScreen.getArena().arenaId.toString().toLowerCase().replace("-", "");
        }
        // Second attempt: check dynamic UUIDs in instanceType or name/id strings
        if (obj != null) {
            // The three strings are joined with "_" so one scan finds a UUID embedded in any of
            // them; a null part adds nothing.
            String checkStr = (obj.instanceType != null ? obj.instanceType : "") + "_" + 
                             (obj.objectId != null ? obj.objectId : "") + "_" +
                             (obj.name != null ? obj.name : "");
            checkStr = checkStr.toLowerCase();
            // Find UUID pattern inside string
            Pattern p = Pattern.compile("[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}");
            Matcher m = p.matcher(checkStr);
            if (m.find()) {
                return m.group().replace("-", "");
            }
        }
        return null;
    }

    /**
     * Shows "Wait..." and disables the button until openSelectionScreen restores it; it does
     * nothing while getNpcRestClient returns null, even for leaderboards, which need no fetch.
     */
    private void openBrowseSelector(class_4185 button) {
        if (VelneZaMod.getNpcRestClient() == null) return;
        button.method_25355(class_2561.method_43470("Wait..."));
        button.field_22763 = false;
        
        // Saving first lets getActiveArenaId read the instance type, id and name as currently
        // typed, not as they were when the screen opened.
        saveFieldsToModel(); // auto-save local view
        String type = obj.interactionType;

        if ("dialogue".equalsIgnoreCase(type)) {
            // The list is built in the future's callback, and the screen switch goes through
            // openSelectionScreen, which posts it to field_22787.execute.
            VelneZaMod.getNpcRestClient().fetchDialogues().thenAccept(list -> {
                List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                String activeArenaId = getActiveArenaId();
                ArenaDefinition activeArena = parent instanceof ArenaWorldObjectListScreen arenaObjScreen
                        ? arenaObjScreen.getArena()
                        : null;

                for (JsonObject o : list) {
                    String dId = o.get("id").getAsString();
                    // With a known arena id a dialogue is kept if its structure_id matches the
                    // parent's arena via matchesId, or its id contains the arena id; structure_id
                    // can only match when the parent is an arena list screen.
                    if (activeArenaId != null) {
                        // Both sides are lowercased and stripped of hyphens, so a hyphenated
                        // uppercase dialogue id still contains a compact arena id.
                        String cleanDId = dId.toLowerCase().replace("-", "");
                        String cleanArenaId = activeArenaId.toLowerCase().replace("-", "");
                        boolean explicitRelation = activeArena != null
                                && o.has("structure_id")
                                && !o.get("structure_id").isJsonNull()
                                && activeArena.matchesId(o.get("structure_id").getAsString());
                        if (!explicitRelation && !cleanDId.contains(cleanArenaId)) continue;
                    }
                    // A missing or JSON-null description becomes an empty string; id and name are
                    // read unconditionally.
                    items.add(new LibrarySelectionScreen.SelectionItem(dId, o.get("name").getAsString(),
                            (o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : "")));
                }
                openSelectionScreen("Sélectionner Dialogue", items, button);
            });
        } else if ("menu".equalsIgnoreCase(type)) {
            VelneZaMod.getNpcRestClient().fetchMenus().thenAccept(list -> {
                List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                // Two fixed entries are listed ahead of the fetched menus.
                items.add(new LibrarySelectionScreen.SelectionItem("cheezy", "Cheezy Loops", "Onyx OS · Studio de production musicale"));
                items.add(new LibrarySelectionScreen.SelectionItem("cheezer", "Cheezer", "Onyx OS · Publications et écoute"));
                for (JsonObject o : list) {
                    items.add(new LibrarySelectionScreen.SelectionItem(o.get("id").getAsString(), o.get("name").getAsString(),
                            (o.has("description") && !o.get("description").isJsonNull() ? o.get("description").getAsString() : "")));
                }
                openSelectionScreen("Sélectionner Menu/Boutique", items, button);
            });
        } else if ("leaderboard".equalsIgnoreCase(type)) {
            // Built locally from LeaderboardCache.ALL_TYPES, with display names in the language
            // LanguageUtil reports, so no request is made.
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
            boolean english = LanguageUtil.isEnglish();
            for (String leaderboardType : LeaderboardCache.ALL_TYPES) {
                items.add(new LibrarySelectionScreen.SelectionItem(
                        leaderboardType,
                        LeaderboardCache.getDisplayName(leaderboardType, english),
                        "Leaderboard: " + leaderboardType
                ));
            }
            openSelectionScreen("Sélectionner Leaderboard", items, button);
        }
    }

    /**
     * Posted through field_22787.execute, it restores the button, then opens AdminSelectionScreen
     * with this screen as parent; the callback writes the chosen id to obj and to the target
     * input.
     */
    private void openSelectionScreen(String selectTitle, List<LibrarySelectionScreen.SelectionItem> items, class_4185 button) {
        if (this.field_22787 != null) {
            this.field_22787.execute(() -> {
                button.method_25355(class_2561.method_43470("List..."));
                button.field_22763 = true;
                this.field_22787.method_1507(new AdminSelectionScreen(this, selectTitle, items, selectedId -> {
                    obj.interactionTarget = selectedId;
                    interactionTargetField.method_1852(selectedId);
                    // Choosing a leaderboard also rewrites type, subType and objectId so
                    // isLeaderboard holds by every route; an id X gives objectId "leaderboard_X",
                    // which saveFieldsToModel later lowercases.
                    if ("leaderboard".equalsIgnoreCase(obj.interactionType)) {
                        obj.leaderboardType = selectedId;
                        // Keeps a positive limit and sets 10 otherwise, matching the default shown
                        // in the limit input.
                        obj.leaderboardLimit = obj.leaderboardLimit > 0 ? obj.leaderboardLimit : 10;
                        obj.type = "leaderboard_panel";
                        obj.subType = "leaderboard";
                        obj.objectId = "leaderboard_" + selectedId;
                        if (typeBtn != null) typeBtn.method_25355(class_2561.method_43470("LEADERBOARD_PANEL"));
                        if (subTypeBtn != null) subTypeBtn.method_25355(class_2561.method_43470("LEADERBOARD"));
                        if (objectIdField != null) objectIdField.method_1852(obj.objectId);
                    }
                }));
            });
        }
    }

    /**
     * Copies the inputs into obj first, then either stages the record in structure edit mode or
     * sends it to the server.
     */
    private void saveAndClose() {
        saveFieldsToModel();
        // In structure edit mode the change is staged instead of being saved directly.
        if (StructureEditMode.isActive()) {
            // In read-only mode the player gets a chat notice and the screen closes without
            // staging anything.
            if (StructureEditMode.isReadOnly()) {
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_7353(class_2561.method_43470(
                        "§e[Structure] Lecture seule : modification ignorée."), false);
                }
                if (this.field_22787 != null) this.field_22787.method_1507(null);
                return;
            }
            // The record is tagged with the arena's canonical id before staging; the screen then
            // closes to null rather than back to the parent.
            obj.structureId = StructureEditMode.arena().canonicalId();
            StructureEditMode.stageUpdate(obj, isNew);
            if (this.field_22787 != null) this.field_22787.method_1507(null);
            return;
        }
        // Without a REST client nothing happens and the screen stays open.
        WorldObjectRestClient clientRest = VelneZaMod.getWorldObjectRestClient();
        if (clientRest != null) {
            clientRest.saveObject(obj).thenAccept(res -> {
                // The response is handled inside field_22787.execute, so widget and screen changes
                // happen there rather than in the future's callback.
                this.field_22787.execute(() -> {
                    // Success requires a non-null response whose "success" is true; any other
                    // answer shows an error.
                    if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                        String realId = obj.id;
                        // The id "0" is replaced by the server's "id" when the response carries
                        // one; any other id is kept.
                        if ("0".equals(realId) && res.has("id")) {
                            realId = res.get("id").getAsString();
                        }
                        
                        WorldObjectData finalObj = obj;
                        // When the id changed, a new record is built with the server id and the
                        // edited fields copied one by one; otherwise obj itself is cached.
                        if (!obj.id.equals(realId)) {
                            finalObj = new WorldObjectData(realId);
                            finalObj.objectId = obj.objectId;
                            finalObj.name = obj.name;
                            finalObj.displayName = obj.displayName;
                            finalObj.isActive = obj.isActive;
                            finalObj.isInvisible = obj.isInvisible;
                            finalObj.isTrueBlock = obj.isTrueBlock;
                            finalObj.allowOutsideAttempt = obj.allowOutsideAttempt;
                            finalObj.visibilityDefault = obj.visibilityDefault;
                            finalObj.visibilityCondVar = obj.visibilityCondVar;
                            finalObj.visibilityCondOp = obj.visibilityCondOp;
                            finalObj.visibilityCondVal = obj.visibilityCondVal;
                            finalObj.instanceType = obj.instanceType;
                            finalObj.instanceNumber = obj.instanceNumber;
                            finalObj.dimension = obj.dimension;
                            finalObj.x = obj.x;
                            finalObj.y = obj.y;
                            finalObj.z = obj.z;
                            finalObj.yaw = obj.yaw;
                            finalObj.placed = obj.placed;
                            finalObj.type = obj.type;
                            finalObj.subType = obj.subType;
                            finalObj.playerName = obj.playerName;
                            finalObj.playerUuid = obj.playerUuid;
                            finalObj.skinUrl = obj.skinUrl;
                            finalObj.placement = obj.placement;
                            finalObj.width = obj.width;
                            finalObj.height = obj.height;
                            finalObj.alpha = obj.alpha;
                            finalObj.scale = obj.scale;
                            finalObj.calculatedSkinUrl = obj.calculatedSkinUrl;
                            finalObj.interactionType = obj.interactionType;
                            finalObj.interactionTarget = obj.interactionTarget;
                            finalObj.leaderboardType = obj.leaderboardType;
                            finalObj.leaderboardLimit = obj.leaderboardLimit;
                        }
                        // The cache receives the single saved record before the screen returns to
                        // the parent.
                        WorldObjectCache.putAll(List.of(finalObj));
                        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
                    } else {
                        // Uses the server's "error" text when present, else a generic message.
                        saveErrorMsg = (res != null && res.has("error")) ? "§c" + res.get("error").getAsString() : "§cErreur lors du placement de l'objet.";
                        // The banner stays 4000 ms, four seconds; method_25394 clears it
                        // afterwards.
                        saveErrorUntil = System.currentTimeMillis() + 4000;
                    }
                });
            }).exceptionally(ex -> {
                // A failed request shows a generic server message for the same four seconds.
                this.field_22787.execute(() -> {
                    saveErrorMsg = "§cErreur serveur lors de la sauvegarde.";
                    saveErrorUntil = System.currentTimeMillis() + 4000;
                });
                return null;
            });
        }
    }

    /**
     * Clicks are tried in order: tab strip, then text inputs, then the current tab's buttons by
     * hand-made bounds, then super.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Tab Clicks
        if (my >= y + 10 && my <= y + 25) {
            // Tab i covers x + 10 + 85i to x + 90 + 85i within y + 10 to y + 25; e.g. mx = x + 100
            // hits i = 1, while x + 92 falls in the 5 px gap and continues.
            int tx = x + 10;
            for (int i = 0; i < 4; i++) {
                int tw = 80;
                if (mx >= tx && mx <= tx + tw) {
                    tab = i;
                    playClickSound();
                    updateWidgetVisibility();
                    return true;
                }
                tx += 85;
            }
        }

        // Delegate to active text fields
        if (objectIdField.method_1885() && objectIdField.method_25402(mx, my, button)) { method_25395(objectIdField); return true; }
        // Inputs are tried in a fixed order, each only when its method_1885 check passes; the
        // first that takes the click is passed to method_25395.
        if (nameField.method_1885() && nameField.method_25402(mx, my, button)) { method_25395(nameField); return true; }
        if (displayNameField.method_1885() && displayNameField.method_25402(mx, my, button)) { method_25395(displayNameField); return true; }
        if (instanceTypeField.method_1885() && instanceTypeField.method_25402(mx, my, button)) { method_25395(instanceTypeField); return true; }
        if (instanceNumberField.method_1885() && instanceNumberField.method_25402(mx, my, button)) { method_25395(instanceNumberField); return true; }

        if (playerNameField.method_1885() && playerNameField.method_25402(mx, my, button)) { method_25395(playerNameField); return true; }
        if (playerUuidField.method_1885() && playerUuidField.method_25402(mx, my, button)) { method_25395(playerUuidField); return true; }
        if (skinUrlField.method_1885() && skinUrlField.method_25402(mx, my, button)) { method_25395(skinUrlField); return true; }
        if (widthField.method_1885() && widthField.method_25402(mx, my, button)) { method_25395(widthField); return true; }
        if (heightField.method_1885() && heightField.method_25402(mx, my, button)) { method_25395(heightField); return true; }
        if (alphaField.method_1885() && alphaField.method_25402(mx, my, button)) { method_25395(alphaField); return true; }
        if (leaderboardLimitField.method_1885() && leaderboardLimitField.method_25402(mx, my, button)) { method_25395(leaderboardLimitField); return true; }

        if (visCondVarField.method_1885() && visCondVarField.method_25402(mx, my, button)) { method_25395(visCondVarField); return true; }
        if (visCondOpField.method_1885() && visCondOpField.method_25402(mx, my, button)) { method_25395(visCondOpField); return true; }
        if (visCondValField.method_1885() && visCondValField.method_25402(mx, my, button)) { method_25395(visCondValField); return true; }
        if (interactionTargetField.method_1885() && interactionTargetField.method_25402(mx, my, button)) { method_25395(interactionTargetField); return true; }

        if (dimensionField.method_1885() && dimensionField.method_25402(mx, my, button)) { method_25395(dimensionField); return true; }
        if (xField.method_1885() && xField.method_25402(mx, my, button)) { method_25395(xField); return true; }
        if (yField.method_1885() && yField.method_25402(mx, my, button)) { method_25395(yField); return true; }
        if (zField.method_1885() && zField.method_25402(mx, my, button)) { method_25395(zField); return true; }
        if (yawField.method_1885() && yawField.method_25402(mx, my, button)) { method_25395(yawField); return true; }

        // Delegate to buttons
        if (tab == 0) {
            // Bounds are inclusive on all four edges; activeBtn, for example, spans x + 50 to x +
            // 95 and y + 145 to y + 163. A hit calls method_25348 and plays the click sound.
            if (mx >= activeBtn.method_46426() && mx <= activeBtn.method_46426() + activeBtn.method_25368() && my >= activeBtn.method_46427() && my <= activeBtn.method_46427() + activeBtn.method_25364()) { activeBtn.method_25348(mx, my); playClickSound(); return true; }
            if (mx >= invisibleBtn.method_46426() && mx <= invisibleBtn.method_46426() + invisibleBtn.method_25368() && my >= invisibleBtn.method_46427() && my <= invisibleBtn.method_46427() + invisibleBtn.method_25364()) { invisibleBtn.method_25348(mx, my); playClickSound(); return true; }
            if (mx >= trueBlockBtn.method_46426() && mx <= trueBlockBtn.method_46426() + trueBlockBtn.method_25368() && my >= trueBlockBtn.method_46427() && my <= trueBlockBtn.method_46427() + trueBlockBtn.method_25364()) { trueBlockBtn.method_25348(mx, my); playClickSound(); return true; }
            if (mx >= allowOutsideAttemptBtn.method_46426() && mx <= allowOutsideAttemptBtn.method_46426() + allowOutsideAttemptBtn.method_25368() && my >= allowOutsideAttemptBtn.method_46427() && my <= allowOutsideAttemptBtn.method_46427() + allowOutsideAttemptBtn.method_25364()) { allowOutsideAttemptBtn.method_25348(mx, my); playClickSound(); return true; }
        } else if (tab == 1) {
            if (mx >= typeBtn.method_46426() && mx <= typeBtn.method_46426() + typeBtn.method_25368() && my >= typeBtn.method_46427() && my <= typeBtn.method_46427() + typeBtn.method_25364()) { typeBtn.method_25348(mx, my); playClickSound(); return true; }
            if (mx >= placementBtn.method_46426() && mx <= placementBtn.method_46426() + placementBtn.method_25368() && my >= placementBtn.method_46427() && my <= placementBtn.method_46427() + placementBtn.method_25364()) { placementBtn.method_25348(mx, my); playClickSound(); return true; }
            if (mx >= subTypeBtn.method_46426() && mx <= subTypeBtn.method_46426() + subTypeBtn.method_25368() && my >= subTypeBtn.method_46427() && my <= subTypeBtn.method_46427() + subTypeBtn.method_25364()) { subTypeBtn.method_25348(mx, my); playClickSound(); return true; }
        } else if (tab == 2) {
            if (mx >= visDefaultBtn.method_46426() && mx <= visDefaultBtn.method_46426() + visDefaultBtn.method_25368() && my >= visDefaultBtn.method_46427() && my <= visDefaultBtn.method_46427() + visDefaultBtn.method_25364()) { visDefaultBtn.method_25348(mx, my); playClickSound(); return true; }
            if (mx >= interactTypeBtn.method_46426() && mx <= interactTypeBtn.method_46426() + interactTypeBtn.method_25368() && my >= interactTypeBtn.method_46427() && my <= interactTypeBtn.method_46427() + interactTypeBtn.method_25364()) { interactTypeBtn.method_25348(mx, my); playClickSound(); return true; }
            // Clicks reach browseBtn only while field_22763 is set, which updateWidgetVisibility
            // ties to needsTarget.
            if (browseBtn.field_22763 && mx >= browseBtn.method_46426() && mx <= browseBtn.method_46426() + browseBtn.method_25368() && my >= browseBtn.method_46427() && my <= browseBtn.method_46427() + browseBtn.method_25364()) { browseBtn.method_25348(mx, my); playClickSound(); return true; }
        }

        // Anything not handled above, including the bottom buttons and importPositionBtn, falls
        // through to super.
        return super.method_25402(mx, my, button);
    }

    /**
     * Key presses are offered to each text input in a fixed order; the first to return true ends
     * dispatch, and only then does super see the key.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (objectIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (nameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (displayNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (instanceTypeField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (instanceNumberField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (playerNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (playerUuidField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (skinUrlField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (widthField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (heightField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (alphaField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (visCondVarField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (visCondOpField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (visCondValField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (interactionTargetField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (dimensionField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (xField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (yField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (zField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (yawField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same order as key presses, with super as the last resort.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (objectIdField.method_25400(chr, modifiers)) return true;
        if (nameField.method_25400(chr, modifiers)) return true;
        if (displayNameField.method_25400(chr, modifiers)) return true;
        if (instanceTypeField.method_25400(chr, modifiers)) return true;
        if (instanceNumberField.method_25400(chr, modifiers)) return true;
        if (playerNameField.method_25400(chr, modifiers)) return true;
        if (playerUuidField.method_25400(chr, modifiers)) return true;
        if (skinUrlField.method_25400(chr, modifiers)) return true;
        if (widthField.method_25400(chr, modifiers)) return true;
        if (heightField.method_25400(chr, modifiers)) return true;
        if (alphaField.method_25400(chr, modifiers)) return true;
        if (visCondVarField.method_25400(chr, modifiers)) return true;
        if (visCondOpField.method_25400(chr, modifiers)) return true;
        if (visCondValField.method_25400(chr, modifiers)) return true;
        if (interactionTargetField.method_25400(chr, modifiers)) return true;
        if (dimensionField.method_25400(chr, modifiers)) return true;
        if (xField.method_25400(chr, modifiers)) return true;
        if (yField.method_25400(chr, modifiers)) return true;
        if (zField.method_25400(chr, modifiers)) return true;
        if (yawField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Draws the backdrop, the tab strip, the current tab's labels and widgets by hand, then the
     * error banner, and calls super last.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Backdrop
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0, 0x30FFFFFF, 1);

        // Tabs
        String[] tabLabels = {"Général", "Apparence", "Interact", "Position"};
        // Tabs are drawn from x + 15, 80 px wide and spaced every 85 px.
        int tx = x + 15;
        for (int i = 0; i < 4; i++) {
            boolean active = tab == i;
            int color = active ? 0x603FB2E1 : 0x20FFFFFF;
            ModernRenderer.drawGlassRect(ctx, tx, y + 10, 80, 15, 4, color);
            // Each label is centred at tx + 40, the middle of its 80 px tab.
            ctx.method_25300(this.field_22793, (active ? "§b" : "§7") + tabLabels[i], tx + 40, y + 14, 0xFFFFFFFF);
            tx += 85;
        }

        // Separator
        ctx.method_25294(x + 10, y + 32, x + guiW - 10, y + 33, 0x20FFFFFF);

        // Labels & Texts
        int labelX = x + 15;
        if (tab == 0) {
            // Labels sit 4 px below their input's y so text lines up within the 16 px inputs.
            ctx.method_51433(this.field_22793, "§7Template ID:", labelX, y + 49, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Nom Interne:", labelX, y + 69, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Nom Affiché:", labelX, y + 89, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Type Instance:", labelX, y + 109, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Num Instance:", labelX, y + 129, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Actif:", x + 15, y + 149, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Invis.:", x + 105, y + 149, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7TrueBlock:", x + 200, y + 149, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Interactif Hors Épreuve:", x + 15, y + 171, 0xFFFFFFFF, false);

            objectIdField.method_25394(ctx, mx, my, delta);
            nameField.method_25394(ctx, mx, my, delta);
            displayNameField.method_25394(ctx, mx, my, delta);
            instanceTypeField.method_25394(ctx, mx, my, delta);
            instanceNumberField.method_25394(ctx, mx, my, delta);
            activeBtn.method_25394(ctx, mx, my, delta);
            invisibleBtn.method_25394(ctx, mx, my, delta);
            trueBlockBtn.method_25394(ctx, mx, my, delta);
            allowOutsideAttemptBtn.method_25394(ctx, mx, my, delta);
        } else if (tab == 1) {
            ctx.method_51433(this.field_22793, "§7Type:", labelX, y + 49, 0xFFFFFFFF, false);
            typeBtn.method_25394(ctx, mx, my, delta);
            ctx.method_51433(this.field_22793, "§7Placement:", labelX, y + 69, 0xFFFFFFFF, false);
            placementBtn.method_25394(ctx, mx, my, delta);
            ctx.method_51433(this.field_22793, "§7Source Skin:", labelX, y + 89, 0xFFFFFFFF, false);
            subTypeBtn.method_25394(ctx, mx, my, delta);
            
            boolean playerMode = "player".equalsIgnoreCase(obj.subType);
            boolean uuidMode = "uuid".equalsIgnoreCase(obj.subType);
            // Uses the same subType test as updateWidgetVisibility, so the drawn skin input is the
            // one that receives clicks.
            if (playerMode) {
                ctx.method_51433(this.field_22793, "§7Pseudo Joueur:", labelX, y + 109, 0xFFFFFFFF, false);
                playerNameField.method_25394(ctx, mx, my, delta);
            } else if (uuidMode) {
                ctx.method_51433(this.field_22793, "§7UUID Mojang:", labelX, y + 109, 0xFFFFFFFF, false);
                playerUuidField.method_25394(ctx, mx, my, delta);
            } else {
                ctx.method_51433(this.field_22793, "§7URL Skin:", labelX, y + 109, 0xFFFFFFFF, false);
                skinUrlField.method_25394(ctx, mx, my, delta);
            }

            // Both the dimension row and the limit input are drawn only when they apply, mirroring
            // updateWidgetVisibility.
            if (supportsDimensions()) {
                ctx.method_51433(this.field_22793, "§7Dim & Scale:", labelX, y + 129, 0xFFFFFFFF, false);
                widthField.method_25394(ctx, mx, my, delta);
                heightField.method_25394(ctx, mx, my, delta);
                alphaField.method_25394(ctx, mx, my, delta);
                scaleField.method_25394(ctx, mx, my, delta);
            }
            if (isLeaderboard()) {
                ctx.method_51433(this.field_22793, "§7Lignes affichées:", labelX, y + 162, 0xFFFFFFFF, false);
                leaderboardLimitField.method_25394(ctx, mx, my, delta);
            }
        } else if (tab == 2) {
            ctx.method_51433(this.field_22793, "§7Invisible Def:", labelX, y + 49, 0xFFFFFFFF, false);
            visDefaultBtn.method_25394(ctx, mx, my, delta);
            ctx.method_51433(this.field_22793, "§7Invisible Si:", labelX, y + 69, 0xFFFFFFFF, false);
            visCondVarField.method_25394(ctx, mx, my, delta);
            ctx.method_51433(this.field_22793, "§7Op & Val:", labelX, y + 89, 0xFFFFFFFF, false);
            visCondOpField.method_25394(ctx, mx, my, delta);
            visCondValField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "§7Interaction:", labelX, y + 119, 0xFFFFFFFF, false);
            interactTypeBtn.method_25394(ctx, mx, my, delta);
            
            boolean needsTarget = !"none".equalsIgnoreCase(obj.interactionType) && !"command".equalsIgnoreCase(obj.interactionType);
            boolean isCommand = "command".equalsIgnoreCase(obj.interactionType);
            
            // For "command" the browse button is still drawn, but method_25402 ignores clicks on
            // it while needsTarget is false.
            if (needsTarget || isCommand) {
                ctx.method_51433(this.field_22793, "§7Cible:", labelX, y + 139, 0xFFFFFFFF, false);
                interactionTargetField.method_25394(ctx, mx, my, delta);
                browseBtn.method_25394(ctx, mx, my, delta);
            }
        } else if (tab == 3) {
            ctx.method_51433(this.field_22793, "§7Dimension:", labelX, y + 49, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Pos X:", labelX, y + 69, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Pos Y:", labelX, y + 89, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Pos Z:", labelX, y + 109, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§7Rotation (Yaw):", labelX, y + 129, 0xFFFFFFFF, false);
            
            dimensionField.method_25394(ctx, mx, my, delta);
            xField.method_25394(ctx, mx, my, delta);
            yField.method_25394(ctx, mx, my, delta);
            zField.method_25394(ctx, mx, my, delta);
            yawField.method_25394(ctx, mx, my, delta);
        }

        // Save Error Display
        if (saveErrorMsg != null && System.currentTimeMillis() < saveErrorUntil) {
            // Banner width is the text width plus 10 px, centred; e.g. 200 px of text gives msgW =
            // 210 and a box from x + 83 to x + 297.
            int msgW = this.field_22793.method_1727(saveErrorMsg) + 10;
            // The banner sits between y + guiH - 50 and y + guiH - 38, above the bottom buttons at
            // y + guiH - 25.
            ctx.method_25294(x + (guiW - msgW) / 2 - 2, y + guiH - 50, x + (guiW + msgW) / 2 + 2, y + guiH - 38, 0xCC400000);
            ctx.method_25300(this.field_22793, saveErrorMsg, x + guiW / 2, y + guiH - 48, 0xFFFFFFFF);
        } else if (saveErrorMsg != null && System.currentTimeMillis() >= saveErrorUntil) {
            // An expired message is cleared on the next frame so later draws skip the time check.
            saveErrorMsg = null;
        }

        // The save, cancel and import buttons are drawn by none of the branches above; super runs
        // last, after the panel.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Played only after tab and button clicks in method_25402; focusing a text input is silent.
     */
    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // No default background; the panel draws its own backdrop.
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
