/*
 * Admin editor for one NPC record. It builds text fields and cycling buttons in five tabs, plus a
 * sixth trainer tab when an arena is linked to the NPC. It shows only the current tab's widgets
 * and routes clicks, keys and characters to them by hand. Typed text stays in the widgets until
 * saveFieldsToModel copies it into the shared npc object. Saving checks the ID, then either stages
 * the change in structure edit mode or updates the arena quest steps that point at the NPC, and
 * then sends the NPC through the REST client and NpcCache. Network results come back in
 * CompletableFuture callbacks that use the client's execute before they touch widgets or open
 * screens.
 */
package net.velneza.npc;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.gui.ArenaNpcListScreen;
import net.velneza.arena.gui.ArenaPokemonEditScreen;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Holds widget references for every tab at once. Each build creates the tab 0–4 widgets whatever
 * tab is selected, and creates the trainer widgets only when an arena is known.
 * updateWidgetVisibility, together with the tab checks in the render and click code, decides what
 * appears.
 */
public class AdminNpcEditScreen extends class_437 {

    /**
     * Screen reopened by cancel, delete and a successful save. getActiveArenaId and
     * openBrowseSelector also check whether it is an ArenaNpcListScreen so they can borrow its
     * arena.
     */
    private final class_437 parent;
    /**
     * The record being edited, changed in place. Toggle buttons write to it at once and
     * saveFieldsToModel writes the typed text. For an existing NPC whose ID is unchanged, this
     * same object is sent to the server.
     */
    private final NpcData npc;
    /**
     * Chooses between the create and update paths in saveNpcObject and picks the bottom button
     * layout. It also decides whether the create-step button may write the typed ID into npc.id.
     */
    private final boolean isNew;

    /**
     * Trimmed, lowercased ID text recorded by saveFieldsToModel. When it is non-null it seeds the
     * ID field on rebuild in place of npc.id, so a typed but unsaved ID survives a rebuild. It
     * stays null until the first save to the model.
     */
    private String currentIdInput = null;

    /**
     * Arena the NPC belongs to, either passed in or found asynchronously during the build. When
     * non-null it adds the trainer tab and turns on arena syncing on save. The create-step button
     * appends to its questSteps list locally.
     */
    private ArenaDefinition arena;

    /**
     * Panel size and top-left corner, recomputed on each build from the screen size. The tab hit
     * test, the widget positions and the render all depend on these, so they must change together.
     */
    private int guiW;
    private int guiH;
    private int x;
    private int y;

    /**
     * Selected tab: 0 general, 1 skin and pose, 2 animations, 3 visibility and interaction, 4
     * position, 5 trainer. Tab 5 is only reachable when arena is non-null, because the click
     * handler then counts six tabs.
     */
    private int tab = 0;

    // Widgets Tab 0: General
    private class_342 idField;
    private class_342 nameField;
    private class_342 displayNameField;
    private class_342 instanceTypeField;
    private class_342 instanceNumberField;
    private class_4185 activeBtn;

    // Widgets Tab 1: Skin & Pose
    private class_4185 skinModeBtn;
    private class_342 skinPlayerNameField;
    private class_342 skinPlayerUuidField;
    private class_342 skinUrlField;
    private class_4185 poseBtn;
    private class_4185 skinLibraryBtn;
    private class_4185 skinLibraryWideBtn;
    private class_4185 skinDefaultBtn;

    // Widgets Tab 2: Animations
    private class_342 animationPoseField;
    private class_342 onLoadAnimField;
    private class_342 timedAnimField;
    private class_342 timedIntervalField;
    private class_4185 animPoseDropBtn;
    private class_4185 animLoadDropBtn;
    private class_4185 animTimedDropBtn;
    /**
     * Banner text drawn above the bottom buttons until saveErrorUntil, in epoch milliseconds.
     * Failed saves and dialogue creation set a 4000 ms window, and the render clears the message
     * once that time has passed.
     */
    private String saveErrorMsg = null;
    private long saveErrorUntil = 0;

    // Widgets Tab 3: Visibility & Interaction
    private class_4185 visDefaultBtn;
    private class_342 visCondVarField;
    private class_342 visCondOpField;
    private class_342 visCondValField;

    private class_4185 interactTypeBtn;
    private class_342 interactionTargetField;
    private class_4185 browseBtn;

    // Widgets Tab 4: Position
    private class_342 dimensionField;
    private class_342 xField, yField, zField, yawField, pitchField;
    private class_4185 importPositionBtn;

    // Widgets Tab 5: Trainer (only if arena)
    private class_4185 createStepBtn;
    private class_4185 trainerAiBtn;
    private class_4185 trainerModeBtn;
    private class_4185 trainerPresetBtn;
    private class_4185 customLevelBtn;
    private class_4185 customLevelValBtn;
    /**
     * Six team slot buttons, cleared and refilled on each build in custom team mode. They are kept
     * in a list so the visibility, click and render code can loop over them.
     */
    private final List<class_4185> trainerSlotBtns = new ArrayList<>();

    /**
     * Working trainer settings for the NPC's battle step. They are parsed from the step's JSON
     * only while this is null, so unsaved toggles survive rebuilds such as a team mode switch.
     * saveAndClose writes them back as JSON into the matching steps.
     */
    private NpcBattleEngine.NpcTrainerConfig trainerConfig;

    private static final Gson GSON = new Gson();
    /**
     * Cycle order used by cyclePresetType; getPresetDisplayName gives the French label for each of
     * these keys.
     */
    private static final String[] PRESET_TYPES = {"balanced", "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"};

    /**
     * Guard pair for the one-off arena lookup in the build method. resolvingArena blocks a second
     * request while one is pending, and arenaResolved stops any retry once the lookup has ended,
     * whether or not an arena was found.
     */
    private boolean resolvingArena = false;
    private boolean arenaResolved = false;

    /**
     * While true, the render draws the delete popup on top, and the mouse handler sends every
     * click to handleDeleteConfirmClick instead of the widgets.
     */
    private boolean showDeleteConfirm = false;

    /**
     * Cycle order for the pose button. A current pose id that is not listed restarts the cycle at
     * index 0.
     */
    private static final String[] POSES = {"standing", "sitting_chair", "sitting_floor", "sit_ground_hi", "sleeping", "dead", "elytra", "custom"};
    /**
     * Cycle order for the interaction button. updateWidgetVisibility, the render and
     * openBrowseSelector branch on these same strings, case-insensitively.
     */
    private static final String[] INTERACTS = {"none", "dialogue", "menu", "finish_quest", "command", "arena_trainer", "arena_receptionist", "arena_master", "pokevent_quest", "leaderboard"};
    /**
     * Choices for the animation picker. The empty first entry clears a field and is shown as
     * (aucune).
     */
    private static final String[] ANIM_PRESETS = {"", "wave", "salute", "bow", "clap", "dance", "think", "cry", "laugh", "nod", "shrug", "point", "stretch", "yawn", "greet", "idle_look", "idle_shift", "flip_book", "sit_type", "sit_read"};

    /**
     * Builds an editor without an arena; the build method then looks for the NPC's arena itself.
     */
    public AdminNpcEditScreen(class_437 parent, NpcData npc, boolean isNew) {
        this(parent, npc, isNew, null);
    }

    /**
     * Only stores its arguments. The title includes the NPC id only when an existing NPC is
     * edited, so npc must be non-null in that case.
     */
    public AdminNpcEditScreen(class_437 parent, NpcData npc, boolean isNew, ArenaDefinition arena) {
        super(class_2561.method_43470(isNew ? "Créer NPC" : "Modifier NPC: " + npc.id));
        this.parent = parent;
        this.npc = npc;
        this.isNew = isNew;
        this.arena = arena;
    }

    /**
     * Creates and places every widget from the current npc values, then applies tab visibility. It
     * can run several times for one screen: after the arena lookup, on a team mode switch and
     * after a battle step is created. Each run makes new widget objects filled from npc,
     * currentIdInput and trainerConfig.
     */
    @Override
    protected void method_25426() {
        // A null skin mode is filled in before any widget reads it. NPCs whose template role is
        // receptionist get the fixed uploaded skin path, with calculatedSkinUrl copying it and an
        // empty player name. Other NPCs with a null mode get player mode.
        if (this.npc != null) {
            if (this.npc.skinMode == null) {
                if ("receptionist".equals(getTemplateRole())) {
                    this.npc.skinMode = "upload";
                    this.npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                    this.npc.calculatedSkinUrl = this.npc.skinUrl;
                    this.npc.playerName = "";
                } else {
                    this.npc.skinMode = "player";
                }
            }
        }
        // The arena lookup runs at most once per screen. Global admins search all arenas and other
        // users only their own. The callback moves to the client thread, takes the first arena for
        // which isNpcAssociated returns true, and calls this build method again so the trainer tab
        // appears. On failure the flags are set but the screen is not rebuilt, so it keeps working
        // without a trainer tab.
        if (this.arena == null && !resolvingArena && !arenaResolved) {
            resolvingArena = true;
            CompletableFuture<List<ArenaDefinition>> fetchCf = ClientAdminPermissions.canGlobalAdmin()
                    ? VelneZaMod.getArenaApiClient().fetchArenas()
                    : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
            fetchCf.thenAccept(list -> {
                // With no client the result is dropped and resolvingArena stays true, so no
                // further lookup starts.
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        for (ArenaDefinition a : list) {
                            if (a.isNpcAssociated(this.npc)) {
                                this.arena = a;
                                break;
                            }
                        }
                        resolvingArena = false;
                        arenaResolved = true;
                        this.method_25426();
                    });
                }
            }).exceptionally(ex -> {
                resolvingArena = false;
                arenaResolved = true;
                return null;
            });
        }
        // The panel is 380 by 250 and centred. On a screen 854 wide, x = (854 - 380) / 2 = 237.
        // The field column starts 120 px in and is 240 px wide (380 - 140), and labels sit in the
        // space to its left.
        this.guiW = 380;
        this.guiH = 250;
        this.x = (this.field_22789 - guiW) / 2;
        this.y = (this.field_22790 - guiH) / 2;

        int fieldX = x + 120;
        int fieldW = guiW - 140;

        // Common ID field
        this.idField = new class_342(this.field_22793, fieldX, y + 45, fieldW, 16, class_2561.method_43470("ID"));
        this.idField.method_1880(64);
        // Prefers the last typed ID over npc.id, so a rebuild does not undo a rename that has not
        // been saved.
        this.idField.method_1852(this.currentIdInput != null ? this.currentIdInput : this.npc.id);
        this.idField.method_1888(true);
        this.method_25429(this.idField);

        // Tab 0 fields (General)
        this.nameField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("Nom Interne"));
        this.nameField.method_1880(64);
        this.nameField.method_1852(this.npc.name != null ? this.npc.name : "");
        this.method_25429(this.nameField);

        this.displayNameField = new class_342(this.field_22793, fieldX, y + 85, fieldW, 16, class_2561.method_43470("Nom Affiché"));
        this.displayNameField.method_1880(64);
        this.displayNameField.method_1852(this.npc.displayName != null ? this.npc.displayName : "");
        this.method_25429(this.displayNameField);

        this.instanceTypeField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("Type Instance"));
        this.instanceTypeField.method_1880(32);
        this.instanceTypeField.method_1852(this.npc.instanceType != null ? this.npc.instanceType : "");
        this.method_25429(this.instanceTypeField);

        this.instanceNumberField = new class_342(this.field_22793, fieldX, y + 125, fieldW, 16, class_2561.method_43470("Num Instance"));
        this.instanceNumberField.method_1880(10);
        // A null instance number shows as empty text, and saveFieldsToModel turns empty text back
        // into null.
        this.instanceNumberField.method_1852(this.npc.instanceNumber != null ? String.valueOf(this.npc.instanceNumber) : "");
        this.method_25429(this.instanceNumberField);

        // Flips npc.isActive at once rather than on save. The value is already in the model when a
        // later save copies or sends it, and saveFieldsToModel never reads this button.
        this.activeBtn = class_4185.method_46430(class_2561.method_43470(this.npc.isActive ? "§aOui" : "§cNon"), btn -> {
            this.npc.isActive = !this.npc.isActive;
            btn.method_25355(class_2561.method_43470(this.npc.isActive ? "§aOui" : "§cNon"));
        }).method_46434(fieldX, y + 145, fieldW, 18).method_46431();
        this.method_25429(this.activeBtn);

        // Tab 1 fields (Skin & Pose)
        this.skinModeBtn = class_4185.method_46430(class_2561.method_43470(this.npc.skinMode != null ? this.npc.skinMode.toUpperCase() : "PLAYER"), btn -> {
            String next = "player".equalsIgnoreCase(this.npc.skinMode) ? "upload" : "player";
            this.npc.skinMode = next;
            btn.method_25355(class_2561.method_43470(next.toUpperCase()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 45, fieldW, 18).method_46431();
        this.method_25429(this.skinModeBtn);

        this.skinPlayerNameField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("Pseudo"));
        this.skinPlayerNameField.method_1880(64);
        this.skinPlayerNameField.method_1852(this.npc.playerName != null ? this.npc.playerName : "");
        this.method_25429(this.skinPlayerNameField);

        this.skinPlayerUuidField = new class_342(this.field_22793, fieldX, y + 85, fieldW, 16, class_2561.method_43470("UUID"));
        this.skinPlayerUuidField.method_1880(64);
        this.skinPlayerUuidField.method_1852(this.npc.playerUuid != null ? this.npc.playerUuid : "");
        this.method_25429(this.skinPlayerUuidField);

        // The URL field is 22 px narrower than the column, leaving room for the 18 px library
        // button placed 2 px to its right at fieldX + 220.
        int skinFieldW = fieldW - 22;
        this.skinUrlField = new class_342(this.field_22793, fieldX, y + 65, skinFieldW, 16, class_2561.method_43470("URL Skin"));
        this.skinUrlField.method_1880(256);
        this.skinUrlField.method_1852(this.npc.skinUrl != null ? this.npc.skinUrl : "");
        this.method_25429(this.skinUrlField);

        int skinDropBtnX = fieldX + skinFieldW + 2;
        // The small and the wide library buttons both open openSkinLibraryPicker, which saves the
        // chosen skin to the server straight away.
        this.skinLibraryBtn = class_4185.method_46430(class_2561.method_43470("⬇"), btn -> {
            openSkinLibraryPicker();
        }).method_46434(skinDropBtnX, y + 64, 18, 18).method_46431();
        this.method_25429(this.skinLibraryBtn);

        this.skinLibraryWideBtn = class_4185.method_46430(class_2561.method_43470("§bBibliothèque"), btn -> {
            openSkinLibraryPicker();
        }).method_46434(fieldX, y + 110, fieldW / 2 - 2, 18).method_46431();
        this.method_25429(this.skinLibraryWideBtn);

        this.skinDefaultBtn = class_4185.method_46430(class_2561.method_43470("§eSkin par défaut"), btn -> {
            String role = getTemplateRole();
            if ("receptionist".equals(role)) {
                this.npc.skinMode = "upload";
                this.npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                this.npc.calculatedSkinUrl = this.npc.skinUrl;
                this.npc.playerName = "";
                this.npc.playerUuid = null;

                if (this.skinModeBtn != null) this.skinModeBtn.method_25355(class_2561.method_43470("UPLOAD"));
                if (this.skinPlayerNameField != null) this.skinPlayerNameField.method_1852("");
                if (this.skinPlayerUuidField != null) this.skinPlayerUuidField.method_1852("");
                if (this.skinUrlField != null) this.skinUrlField.method_1852(this.npc.skinUrl);
            } else {
                this.npc.skinMode = "player";
                this.npc.playerName = getTemplateDefaultSkinName();
                this.npc.playerUuid = null;
                this.npc.skinUrl = null;
                this.npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + this.npc.playerName;

                if (this.skinModeBtn != null) this.skinModeBtn.method_25355(class_2561.method_43470("PLAYER"));
                if (this.skinPlayerNameField != null) this.skinPlayerNameField.method_1852(this.npc.playerName);
                if (this.skinPlayerUuidField != null) this.skinPlayerUuidField.method_1852("");
                if (this.skinUrlField != null) this.skinUrlField.method_1852("");
            }

            updateWidgetVisibility();
            playClickSound();
        }).method_46434(fieldX + fieldW / 2 + 2, y + 110, fieldW / 2 - 2, 18).method_46431();
        this.method_25429(this.skinDefaultBtn);

        // Moves to the POSES entry after the current pose id. An id missing from POSES leaves idx
        // at 0, giving standing. The last entry, custom, wraps to standing as well, and standing
        // moves to sitting_chair.
        this.poseBtn = class_4185.method_46430(class_2561.method_43470(this.npc.pose != null ? this.npc.pose.id : "standing"), btn -> {
            String curr = this.npc.pose != null ? this.npc.pose.id : "standing";
            int idx = 0;
            for (int i = 0; i < POSES.length; i++) {
                if (POSES[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % POSES.length;
                    break;
                }
            }
            NpcPose newPose = NpcPose.fromId(POSES[idx]);
            this.npc.pose = newPose;
            btn.method_25355(class_2561.method_43470(POSES[idx]));
        }).method_46434(fieldX, y + 135, fieldW, 18).method_46431();
        this.method_25429(this.poseBtn);

        // Tab 2 fields (Animations)
        int animFieldW = fieldW - 22;
        this.animationPoseField = new class_342(this.field_22793, fieldX, y + 45, animFieldW, 16, class_2561.method_43470("Pose Loop"));
        this.animationPoseField.method_1880(128);
        this.animationPoseField.method_1852(this.npc.animationPose != null ? this.npc.animationPose : "");
        this.method_25429(this.animationPoseField);

        this.onLoadAnimField = new class_342(this.field_22793, fieldX, y + 65, animFieldW, 16, class_2561.method_43470("Greeting Anim"));
        this.onLoadAnimField.method_1880(128);
        this.onLoadAnimField.method_1852(this.npc.onLoadAnim != null ? this.npc.onLoadAnim : "");
        this.method_25429(this.onLoadAnimField);

        this.timedAnimField = new class_342(this.field_22793, fieldX, y + 85, animFieldW, 16, class_2561.method_43470("Timed Anim"));
        this.timedAnimField.method_1880(128);
        this.timedAnimField.method_1852(this.npc.timedAnim != null ? this.npc.timedAnim : "");
        this.method_25429(this.timedAnimField);

        this.timedIntervalField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("Intervalle"));
        // No length limit is set on the interval field. saveFieldsToModel stores 90 whenever the
        // text is not an integer.
        this.timedIntervalField.method_1852(String.valueOf(this.npc.timedInterval));
        this.method_25429(this.timedIntervalField);

        int dropBtnX = fieldX + animFieldW + 2;
        this.animPoseDropBtn = class_4185.method_46430(class_2561.method_43470("⬇"), btn -> {
            openAnimationPicker(this.animationPoseField);
        }).method_46434(dropBtnX, y + 44, 18, 18).method_46431();
        this.method_25429(this.animPoseDropBtn);

        this.animLoadDropBtn = class_4185.method_46430(class_2561.method_43470("⬇"), btn -> {
            openAnimationPicker(this.onLoadAnimField);
        }).method_46434(dropBtnX, y + 64, 18, 18).method_46431();
        this.method_25429(this.animLoadDropBtn);

        this.animTimedDropBtn = class_4185.method_46430(class_2561.method_43470("⬇"), btn -> {
            openAnimationPicker(this.timedAnimField);
        }).method_46434(dropBtnX, y + 84, 18, 18).method_46431();
        this.method_25429(this.animTimedDropBtn);

        // Tab 3 fields (Visibility & Interaction)
        this.visDefaultBtn = class_4185.method_46430(class_2561.method_43470(this.npc.visibilityDefault ? "§aOui (Invisible)" : "§cNon (Visible)"), btn -> {
            this.npc.visibilityDefault = !this.npc.visibilityDefault;
            btn.method_25355(class_2561.method_43470(this.npc.visibilityDefault ? "§aOui (Invisible)" : "§cNon (Visible)"));
        }).method_46434(fieldX, y + 45, fieldW, 18).method_46431();
        this.method_25429(this.visDefaultBtn);

        this.visCondVarField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("Cond Var"));
        this.visCondVarField.method_1880(128);
        this.visCondVarField.method_1852(this.npc.visibilityCondVar != null ? this.npc.visibilityCondVar : "");
        this.method_25429(this.visCondVarField);

        this.visCondOpField = new class_342(this.field_22793, fieldX, y + 85, 40, 16, class_2561.method_43470("Op"));
        // A missing operator is shown as ==. saveFieldsToModel stores whatever is typed, trimmed,
        // even when the field is empty.
        this.visCondOpField.method_1852(this.npc.visibilityCondOp != null ? this.npc.visibilityCondOp : "==");
        this.method_25429(this.visCondOpField);

        this.visCondValField = new class_342(this.field_22793, fieldX + 45, y + 85, fieldW - 45, 16, class_2561.method_43470("Val"));
        this.visCondValField.method_1880(128);
        this.visCondValField.method_1852(this.npc.visibilityCondVal != null ? this.npc.visibilityCondVal : "");
        this.method_25429(this.visCondValField);

        // Cycles through INTERACTS. A null type counts as none and moves to dialogue, while an
        // unknown non-null type finds no match and becomes none. Leaderboard, the last entry,
        // wraps to none. Visibility is reapplied because the target field and the browse button
        // depend on the type.
        this.interactTypeBtn = class_4185.method_46430(class_2561.method_43470(this.npc.interactionType != null ? this.npc.interactionType.toUpperCase() : "NONE"), btn -> {
            String curr = this.npc.interactionType != null ? this.npc.interactionType : "none";
            int idx = 0;
            for (int i = 0; i < INTERACTS.length; i++) {
                if (INTERACTS[i].equalsIgnoreCase(curr)) {
                    idx = (i + 1) % INTERACTS.length;
                    break;
                }
            }
            this.npc.interactionType = INTERACTS[idx];
            btn.method_25355(class_2561.method_43470(INTERACTS[idx].toUpperCase()));
            updateWidgetVisibility();
        }).method_46434(fieldX, y + 115, fieldW, 18).method_46431();
        this.method_25429(this.interactTypeBtn);

        // The target field is 55 px narrower than the column, so the 50 px List... button fits at
        // its right end with a 5 px gap.
        this.interactionTargetField = new class_342(this.field_22793, fieldX, y + 135, fieldW - 55, 16, class_2561.method_43470("Cible"));
        this.interactionTargetField.method_1880(128);
        this.interactionTargetField.method_1852(this.npc.interactionTarget != null ? this.npc.interactionTarget : "");
        this.method_25429(this.interactionTargetField);

        // Passes the button itself so openBrowseSelector can show Wait... and deactivate it while
        // a list loads.
        this.browseBtn = class_4185.method_46430(class_2561.method_43470("List..."), btn -> {
            openBrowseSelector(btn);
        }).method_46434(fieldX + fieldW - 50, y + 134, 50, 18).method_46431();
        this.method_25429(this.browseBtn);

        // Tab 4 fields (Position)
        this.dimensionField = new class_342(this.field_22793, fieldX, y + 45, fieldW, 16, class_2561.method_43470("Dim"));
        this.dimensionField.method_1880(128);
        this.dimensionField.method_1852(this.npc.dimension != null ? this.npc.dimension : "minecraft:overworld");
        this.method_25429(this.dimensionField);

        this.xField = new class_342(this.field_22793, fieldX, y + 65, fieldW, 16, class_2561.method_43470("X"));
        // Coordinates are formatted with Locale.US so the decimal separator is a dot.
        // Double.parseDouble in saveFieldsToModel rejects text such as 12,50, and the NPC would
        // then keep its old coordinate.
        this.xField.method_1852(String.format(Locale.US, "%.2f", this.npc.x));
        this.method_25429(this.xField);

        this.yField = new class_342(this.field_22793, fieldX, y + 85, fieldW, 16, class_2561.method_43470("Y"));
        this.yField.method_1852(String.format(Locale.US, "%.2f", this.npc.y));
        this.method_25429(this.yField);

        this.zField = new class_342(this.field_22793, fieldX, y + 105, fieldW, 16, class_2561.method_43470("Z"));
        this.zField.method_1852(String.format(Locale.US, "%.2f", this.npc.z));
        this.method_25429(this.zField);

        this.yawField = new class_342(this.field_22793, fieldX, y + 125, 80, 16, class_2561.method_43470("Yaw"));
        this.yawField.method_1852(String.format(Locale.US, "%.1f", this.npc.yaw));
        this.method_25429(this.yawField);

        this.pitchField = new class_342(this.field_22793, fieldX + 90, y + 125, fieldW - 90, 16, class_2561.method_43470("Pitch"));
        this.pitchField.method_1852(String.format(Locale.US, "%.1f", this.npc.pitch));
        this.method_25429(this.pitchField);

        // Copies the player's dimension id, position and view angles into the text fields only;
        // npc changes at the next saveFieldsToModel. Nothing happens when there is no player.
        this.importPositionBtn = class_4185.method_46430(class_2561.method_43470("📍 Importer ma Position"), btn -> {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.dimensionField.method_1852(this.field_22787.field_1687.method_27983().method_29177().toString());
                this.xField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23317()));
                this.yField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23318()));
                this.zField.method_1852(String.format(Locale.US, "%.2f", this.field_22787.field_1724.method_23321()));
                this.yawField.method_1852(String.format(Locale.US, "%.1f", NpcPlacementUtil.viewYaw(this.field_22787.field_1724)));
                this.pitchField.method_1852(String.format(Locale.US, "%.1f", NpcPlacementUtil.viewPitch(this.field_22787.field_1724)));
            }
        }).method_46434(fieldX, y + 152, fieldW, 18).method_46431();
        // Registered with method_37063 like the bottom buttons. Neither the render nor the manual
        // click routing below touches it, so it relies on the parent screen's handling.
        this.method_37063(this.importPositionBtn);

        // Tab 5 fields (Trainer)
        ArenaQuestStep trainerStep = getTrainerStep();
        if (this.arena != null) {
            if (trainerStep != null) {
                // The config is parsed only when none is held, so changes made on earlier builds
                // are not overwritten by the stored JSON. Empty or unparsable JSON gives a default
                // config.
                if (this.trainerConfig == null) {
                    NpcBattleEngine.NpcTrainerConfig parsed = null;
                    if (trainerStep.completionCondition != null && !trainerStep.completionCondition.isEmpty()) {
                        try {
                            parsed = GSON.fromJson(trainerStep.completionCondition, NpcBattleEngine.NpcTrainerConfig.class);
                        } catch (Exception ignored) {
                        }
                    }
                    if (parsed == null) {
                        parsed = new NpcBattleEngine.NpcTrainerConfig();
                    }
                    this.trainerConfig = parsed;
                }
            } else {
                // Without a battle step there is no config. saveAndClose then skips writing
                // trainer JSON into the arena.
                this.trainerConfig = null;
            }

            if (trainerStep == null) {
                this.createStepBtn = class_4185.method_46430(class_2561.method_43470("§a[+] Créer l'Étape de Combat"), btn -> {
                            // This local shadows the currentIdInput field and is not lowercased. For
                            // a new NPC, a non-empty typed ID becomes npc.id at once so that the new
                            // step targets it; an existing NPC keeps its ID until saveAndClose.
                            String currentIdInput = idField.method_1882().trim();
                            if (isNew && !currentIdInput.isEmpty()) {
                                this.npc.id = currentIdInput;
                            }
                            // Creates a TRAINER_BATTLE step aimed at this NPC, with a random step
                            // id and a default config stored as JSON. The label uses the display
                            // name, or the internal name, or Dresseur when neither exists.
                            ArenaQuestStep newStep = new ArenaQuestStep();
                            newStep.stepId = UUID.randomUUID();
                            newStep.type = "TRAINER_BATTLE";
                            newStep.label = "Vaincre le dresseur " + (this.npc.displayName != null && !this.npc.displayName.isEmpty() ? this.npc.displayName : (this.npc.name != null ? this.npc.name : "Dresseur"));
                            newStep.targetNpcId = this.npc.id;
                            NpcBattleEngine.NpcTrainerConfig emptyConf = new NpcBattleEngine.NpcTrainerConfig();
                            newStep.completionCondition = GSON.toJson(emptyConf);
                            this.arena.questSteps.add(newStep);
                            
                            // Auto-configure this NPC to become an Arena Trainer
                            if (!"arena_trainer".equalsIgnoreCase(this.npc.interactionType)) {
                                this.npc.interactionType = "arena_trainer";
                                if (this.interactTypeBtn != null) {
                                    this.interactTypeBtn.method_25355(class_2561.method_43470("ARENA_TRAINER"));
                                }
                            }
                            
                            // The arena save is started without waiting for it. When the server
                            // reports success and the globally active arena has the same id, that
                            // reference is replaced with this local copy. saveAndClose later also
                            // adds any local steps missing from the arena copy it fetches.
                            VelneZaMod.getArenaApiClient().saveArena(this.arena).thenApply(saved -> {
                                if (saved != null && saved) {
                                    if (ArenaManager.activeArena != null
                                            && ArenaManager.activeArena.arenaId.equals(this.arena.arenaId)) {
                                        ArenaManager.activeArena = this.arena;
                                    }
                                }
                                return null;
                            });
                            // Refresh page to recalculate trainerStep and display parameters
                            saveFieldsToModel();
                            playClickSound();
                            this.method_25426();
                        }).method_46434(x + 60, y + 100, 260, 20)
                        .method_46431();
                this.method_25429(this.createStepBtn);
            } else {
                // Labels for AI levels 1 to 5. The index is clamped to 0–4, so a stored level of 0
                // shows the level 1 label and a level of 7 shows the level 5 label.
                String[] aiLabels = {"Très Facile (1)", "Facile (2)", "Moyen (3)", "Difficile (4)", "Très Difficile (5)"};
                String aiText = "Difficulté : " + aiLabels[Math.max(0, Math.min(4, trainerConfig.aiLevel - 1))];
                this.trainerAiBtn = class_4185.method_46430(class_2561.method_43470(aiText), btn -> {
                    // Cycles 1 → 2 → 3 → 4 → 5 → 1 using (level % 5) + 1. An out-of-range stored 7
                    // becomes 3.
                    trainerConfig.aiLevel = (trainerConfig.aiLevel % 5) + 1;
                    btn.method_25355(class_2561.method_43470("Difficulté : " + aiLabels[Math.max(0, Math.min(4, trainerConfig.aiLevel - 1))]));
                }).method_46434(fieldX, y + 45, fieldW, 18).method_46431();
                this.method_25429(this.trainerAiBtn);

                String modeText = "Type d'équipe : " + (trainerConfig.usePreset ? "Prédéfinie" : "Personnalisée");
                this.trainerModeBtn = class_4185.method_46430(class_2561.method_43470(modeText), btn -> {
                    // Widgets are refilled from npc on every rebuild, so typed text is saved first.
                    trainerConfig.usePreset = !trainerConfig.usePreset;
                    saveFieldsToModel();
                    this.method_25426(); // Rebuild the widgets for the new team mode
                }).method_46434(fieldX, y + 65, fieldW, 18).method_46431();
                this.method_25429(this.trainerModeBtn);

                String clText = "Niveau perso : " + (trainerConfig.customLevelEnabled ? "OUI" : "NON");
                // Toggling the custom level also switches the value button's active flag, without
                // a rebuild.
                this.customLevelBtn = class_4185.method_46430(class_2561.method_43470(clText), btn -> {
                    trainerConfig.customLevelEnabled = !trainerConfig.customLevelEnabled;
                    btn.method_25355(class_2561.method_43470("Niveau perso : " + (trainerConfig.customLevelEnabled ? "OUI" : "NON")));
                    if (this.customLevelValBtn != null) {
                        this.customLevelValBtn.field_22763 = trainerConfig.customLevelEnabled;
                    }
                }).method_46434(fieldX, y + 85, 120, 18).method_46431();
                this.method_25429(this.customLevelBtn);

                String clValText = "Niveau : " + trainerConfig.customLevel;
                this.customLevelValBtn = class_4185.method_46430(class_2561.method_43470(clValText), btn -> {
                    // Adds 10 and wraps back to 10 once past 100. For example, 90 becomes 100,
                    // while 95 becomes 105 and wraps to 10.
                    int lvl = trainerConfig.customLevel + 10;
                    if (lvl > 100) lvl = 10;
                    trainerConfig.customLevel = lvl;
                    btn.method_25355(class_2561.method_43470("Niveau : " + trainerConfig.customLevel));
                }).method_46434(fieldX + 130, y + 85, 110, 18).method_46431();
                // The value button starts active only when the custom level is on, and the click
                // router checks this flag.
                this.customLevelValBtn.field_22763 = trainerConfig.customLevelEnabled;
                this.method_25429(this.customLevelValBtn);

                if (trainerConfig.usePreset) {
                    String ptText = "Preset : " + getPresetDisplayName(trainerConfig.presetType);
                    // Cycles through PRESET_TYPES and relabels the button with the French name of
                    // the new preset.
                    this.trainerPresetBtn = class_4185.method_46430(class_2561.method_43470(ptText), btn -> {
                        cyclePresetType();
                        btn.method_25355(class_2561.method_43470("Preset : " + getPresetDisplayName(trainerConfig.presetType)));
                    }).method_46434(fieldX, y + 105, fieldW, 18).method_46431();
                    this.method_25429(this.trainerPresetBtn);
                } else {
                    // In custom team mode, six slot buttons are laid out in two columns, 125 px
                    // apart across and 22 px apart down. Slot index 3 lands at fieldX + 125 and y
                    // + 105 + 1 * 22 = y + 127.
                    trainerSlotBtns.clear();
                    int slotW = 110;
                    int slotH = 18;
                    for (int i = 0; i < 6; i++) {
                        final int slotIndex = i;
                        NpcBattleEngine.NpcPokemonConfig poke = null;
                        // A null team, or a team shorter than the slot index, leaves that slot
                        // labelled empty.
                        if (trainerConfig.team != null && slotIndex < trainerConfig.team.size()) {
                            poke = trainerConfig.team.get(slotIndex);
                        }
                        String slotLabel = "[Slot " + (slotIndex + 1) + "] Vide";
                        if (poke != null) {
                            slotLabel = poke.species + " Lvl." + poke.level;
                        }

                        int slotX = fieldX + (i % 2) * 125;
                        int slotY = y + 105 + (i / 2) * 22;

                        // A click pads the team with Pikachu level 50 entries up to and including
                        // this index. An empty slot index 4 on a team of two therefore adds
                        // entries 2, 3 and 4. The edit screen's result then replaces that slot in
                        // trainerConfig.team.
                        class_4185 btnSlot = class_4185.method_46430(class_2561.method_43470(slotLabel), btn -> {
                            if (trainerConfig.team == null) {
                                trainerConfig.team = new ArrayList<>();
                            }
                            while (trainerConfig.team.size() <= slotIndex) {
                                trainerConfig.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", 50, ""));
                            }

                            NpcBattleEngine.NpcPokemonConfig current = trainerConfig.team.get(slotIndex);
                            // Typed text is written to npc first, because widgets are refilled
                            // from npc whenever this screen is built again.
                            if (field_22787 != null) {
                                saveFieldsToModel();
                                field_22787.execute(() -> {
                                    field_22787.method_1507(new ArenaPokemonEditScreen(this, current, (updated) -> {
                                        trainerConfig.team.set(slotIndex, updated);
                                    }));
                                });
                            }
                        }).method_46434(slotX, slotY, slotW, slotH).method_46431();

                        trainerSlotBtns.add(btnSlot);
                        this.method_25429(btnSlot);
                    }
                }
            }
        }

        // Options / Buttons Save & Cancel
        if (isNew) {
            // A new NPC gets two 160 px buttons, Save and Cancel. An existing NPC gets three 110
            // px buttons at x + 20, x + 135 and x + 250, adding Delete between them.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Sauvegarder"), btn -> saveAndClose())
                    .method_46434(x + 20, y + guiH - 25, 160, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), btn -> {
                if (field_22787 != null) {
                    field_22787.method_1507(parent);
                }
            }).method_46434(x + guiW - 180, y + guiH - 25, 160, 20).method_46431());
        } else {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Sauvegarder"), btn -> saveAndClose())
                    .method_46434(x + 20, y + guiH - 25, 110, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("§cSupprimer"), btn -> {
                // Only raises the confirmation popup; the deletion itself runs from
                // handleDeleteConfirmClick.
                this.showDeleteConfirm = true;
            }).method_46434(x + 135, y + guiH - 25, 110, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), btn -> {
                if (field_22787 != null) {
                    field_22787.method_1507(parent);
                }
            }).method_46434(x + 250, y + guiH - 25, 110, 20).method_46431());
        }

        // Runs last so the widgets created in this build start with the current tab's visibility.
        updateWidgetVisibility();
    }

    /**
     * Shows each widget only on its own tab. Text fields are set with method_1862 and buttons with
     * field_22764, and the click router tests those same states. The skin fields also depend on
     * the skin mode, and the target and browse controls on the interaction type.
     */
    private void updateWidgetVisibility() {
        idField.method_1862(tab == 0);
        nameField.method_1862(tab == 0);
        displayNameField.method_1862(tab == 0);
        instanceTypeField.method_1862(tab == 0);
        instanceNumberField.method_1862(tab == 0);
        if (activeBtn != null) activeBtn.field_22764 = (tab == 0);

        // Player mode shows the name and UUID fields. Any other mode shows the URL field and the
        // small library button instead.
        boolean isPlayerMode = "player".equalsIgnoreCase(npc.skinMode);
        skinPlayerNameField.method_1862(tab == 1 && isPlayerMode);
        skinPlayerUuidField.method_1862(tab == 1 && isPlayerMode);
        skinUrlField.method_1862(tab == 1 && !isPlayerMode);
        if (skinLibraryBtn != null) skinLibraryBtn.field_22764 = (tab == 1 && !isPlayerMode);
        if (skinModeBtn != null) skinModeBtn.field_22764 = (tab == 1);
        if (poseBtn != null) poseBtn.field_22764 = (tab == 1);
        if (skinLibraryWideBtn != null) skinLibraryWideBtn.field_22764 = (tab == 1);
        if (skinDefaultBtn != null) skinDefaultBtn.field_22764 = (tab == 1);

        animationPoseField.method_1862(tab == 2);
        onLoadAnimField.method_1862(tab == 2);
        timedAnimField.method_1862(tab == 2);
        timedIntervalField.method_1862(tab == 2);
        if (animPoseDropBtn != null) animPoseDropBtn.field_22764 = (tab == 2);
        if (animLoadDropBtn != null) animLoadDropBtn.field_22764 = (tab == 2);
        if (animTimedDropBtn != null) animTimedDropBtn.field_22764 = (tab == 2);

        visCondVarField.method_1862(tab == 3);
        visCondOpField.method_1862(tab == 3);
        visCondValField.method_1862(tab == 3);
        if (visDefaultBtn != null) visDefaultBtn.field_22764 = (tab == 3);
        if (interactTypeBtn != null) interactTypeBtn.field_22764 = (tab == 3);

        // The target field appears for every interaction type except none and pokevent_quest. For
        // command it is shown for typing, but the browse button stays inactive because no list is
        // fetched for that type. For example, menu is shown and browsable, while command is shown
        // but not browsable.
        boolean needsTarget = !"none".equalsIgnoreCase(npc.interactionType) && !"command".equalsIgnoreCase(npc.interactionType) && !"pokevent_quest".equalsIgnoreCase(npc.interactionType);
        boolean isCommand = "command".equalsIgnoreCase(npc.interactionType);
        interactionTargetField.method_1862(tab == 3 && (needsTarget || isCommand));
        if (browseBtn != null) {
            browseBtn.field_22764 = (tab == 3 && (needsTarget || isCommand));
            browseBtn.field_22763 = needsTarget;
        }

        dimensionField.method_1862(tab == 4);
        xField.method_1862(tab == 4);
        yField.method_1862(tab == 4);
        zField.method_1862(tab == 4);
        yawField.method_1862(tab == 4);
        pitchField.method_1862(tab == 4);
        if (importPositionBtn != null) importPositionBtn.field_22764 = (tab == 4);

        // Trainer widgets exist only with an arena. Each depends on whether a battle step exists
        // now, and the preset button and slot buttons follow usePreset.
        if (arena != null) {
            if (createStepBtn != null) createStepBtn.field_22764 = (tab == 5 && getTrainerStep() == null);
            if (trainerAiBtn != null) trainerAiBtn.field_22764 = (tab == 5 && getTrainerStep() != null);
            if (trainerModeBtn != null) trainerModeBtn.field_22764 = (tab == 5 && getTrainerStep() != null);
            if (trainerPresetBtn != null) trainerPresetBtn.field_22764 = (tab == 5 && getTrainerStep() != null && trainerConfig != null && trainerConfig.usePreset);
            if (customLevelBtn != null) customLevelBtn.field_22764 = (tab == 5 && getTrainerStep() != null);
            if (customLevelValBtn != null) customLevelValBtn.field_22764 = (tab == 5 && getTrainerStep() != null);
            for (class_4185 slotBtn : trainerSlotBtns) {
                slotBtn.field_22764 = (tab == 5 && getTrainerStep() != null && trainerConfig != null && !trainerConfig.usePreset);
            }
        }
    }

    /**
     * Copies every text field into npc. Optional strings are trimmed and stored as null when
     * empty. Numbers that fail to parse are handled differently: the instance number becomes null,
     * the interval becomes 90, and coordinates or angles keep their previous values. Toggle
     * buttons have already written their values, so they are not read here.
     */
    private void saveFieldsToModel() {
        if (idField != null) {
            // Kept in lowercase for the next rebuild; npc.id itself is not changed here.
            this.currentIdInput = idField.method_1882().trim().toLowerCase();
        }
        npc.name = nameField.method_1882().trim().isEmpty() ? null : nameField.method_1882().trim();
        npc.displayName = displayNameField.method_1882().trim().isEmpty() ? null : displayNameField.method_1882().trim();
        npc.instanceType = instanceTypeField.method_1882().trim().isEmpty() ? null : instanceTypeField.method_1882().trim();
        try {
            npc.instanceNumber = instanceNumberField.method_1882().trim().isEmpty() ? null : Integer.valueOf(Integer.parseInt(instanceNumberField.method_1882().trim()));
        } catch (NumberFormatException e) {
            npc.instanceNumber = null;
        }

        if ("player".equalsIgnoreCase(npc.skinMode)) {
            String pName = skinPlayerNameField.method_1882().trim();
            npc.playerName = pName.isEmpty() ? null : pName;
            npc.playerUuid = skinPlayerUuidField.method_1882().trim().isEmpty() ? null : skinPlayerUuidField.method_1882().trim();
            npc.skinUrl = null;
            String fallback = npc.playerName != null ? npc.playerName : (npc.name != null ? npc.name : "Notch");
            npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + fallback;
        } else {
            npc.playerName = null;
            npc.playerUuid = null;
            npc.skinUrl = skinUrlField.method_1882().trim().isEmpty() ? null : skinUrlField.method_1882().trim();
            npc.calculatedSkinUrl = npc.skinUrl;
        }

        npc.animationPose = animationPoseField.method_1882().trim().isEmpty() ? null : animationPoseField.method_1882().trim();
        npc.onLoadAnim = onLoadAnimField.method_1882().trim().isEmpty() ? null : onLoadAnimField.method_1882().trim();
        npc.timedAnim = timedAnimField.method_1882().trim().isEmpty() ? null : timedAnimField.method_1882().trim();
        try {
            npc.timedInterval = Integer.parseInt(timedIntervalField.method_1882().trim());
        } catch (NumberFormatException e) {
            npc.timedInterval = 90;
        }

        npc.visibilityCondVar = visCondVarField.method_1882().trim().isEmpty() ? null : visCondVarField.method_1882().trim();
        // The operator is stored as typed and trimmed, so a cleared field stores an empty string,
        // not null.
        npc.visibilityCondOp = visCondOpField.method_1882().trim();
        npc.visibilityCondVal = visCondValField.method_1882().trim().isEmpty() ? null : visCondValField.method_1882().trim();

        npc.interactionTarget = interactionTargetField.method_1882().trim().isEmpty() ? null : interactionTargetField.method_1882().trim();

        // The dimension is stored trimmed with no default, so a cleared field stores an empty
        // string.
        npc.dimension = dimensionField.method_1882().trim();
        try {
            npc.x = Double.parseDouble(xField.method_1882().trim());
        } catch (Exception ignored) {
        }
        try {
            npc.y = Double.parseDouble(yField.method_1882().trim());
        } catch (Exception ignored) {
        }
        try {
            npc.z = Double.parseDouble(zField.method_1882().trim());
        } catch (Exception ignored) {
        }
        try {
            npc.yaw = Float.parseFloat(yawField.method_1882().trim());
        } catch (Exception ignored) {
        }
        try {
            npc.pitch = Float.parseFloat(pitchField.method_1882().trim());
        } catch (Exception ignored) {
        }
    }

    /**
     * Gives the arena key used to filter dialogues. It is the parent list screen's arena id,
     * lowercased with dashes removed. Failing that, it is the first UUID-shaped run of 32 hex
     * digits, dashes optional, found in the lowercased NPC id, again without dashes. The id
     * trainer_0123456789abcdef0123456789abcdef_1 yields that 32-digit run. The result is null when
     * neither source gives a key.
     */
    private String getActiveArenaId() {
        if (this.parent instanceof ArenaNpcListScreen ans) {
            return ans.getArena().arenaId.toString().toLowerCase().replace("-", "");
        }
        if (this.npc != null && this.npc.id != null) {
            String npcId = this.npc.id.toLowerCase();
            Pattern p = Pattern.compile("[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}");
            Matcher m = p.matcher(npcId);
            if (m.find()) {
                return m.group().replace("-", "");
            }
        }
        return null;
    }

    /**
     * Fetches the list that suits the current interaction type and opens a selection screen;
     * openSelectionScreen writes the chosen id as the target. The button shows Wait... and is
     * inactive until the list opens or the fetch fails. Fields are saved first because the
     * selection screen replaces this one.
     */
    private void openBrowseSelector(class_4185 btn) {
        if (VelneZaMod.getNpcRestClient() == null) return;
        btn.method_25355(class_2561.method_43470("Wait..."));
        btn.field_22763 = false;
        saveFieldsToModel();

        String type = this.npc.interactionType;
        // Arena trainers pick from the same dialogue list as dialogue NPCs.
        if ("dialogue".equalsIgnoreCase(type) || "arena_trainer".equalsIgnoreCase(type)) {
            VelneZaMod.getNpcRestClient().fetchDialogues().thenAccept(list -> {
                List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                // A general parcours NPC has an id starting with parcours_ and no structure id.
                // Only these NPCs get the create entry and the current-dialogue label.
                boolean generalParcours = this.npc.id != null
                        && this.npc.id.toLowerCase(Locale.ROOT).startsWith("parcours_")
                        && (this.npc.structureId == null || this.npc.structureId.isBlank());
                if (generalParcours) {
                    items.add(new LibrarySelectionScreen.SelectionItem(
                            "__create_parcours_dialogue__",
                            "+ Créer un dialogue Parcours",
                            "Créer ou remplacer le dialogue indépendant de ce PNJ"));
                }
                String activeArenaId = getActiveArenaId();
                ArenaDefinition activeArena = this.arena != null
                        ? this.arena
                        : (this.parent instanceof ArenaNpcListScreen ans ? ans.getArena() : null);
                for (JsonObject d : list) {
                    String dId = d.get("id").getAsString();
                    // When an arena key exists, a dialogue is kept if its structure_id matches the
                    // linked arena, or if its id, lowercased without dashes, contains the key.
                    // Without a key, every fetched dialogue is listed.
                    if (activeArenaId != null) {
                        String cleanDId = dId.toLowerCase().replace("-", "");
                        String cleanArenaId = activeArenaId.toLowerCase().replace("-", "");
                        boolean explicitRelation = activeArena != null
                                && d.has("structure_id")
                                && !d.get("structure_id").isJsonNull()
                                && activeArena.matchesId(d.get("structure_id").getAsString());
                        if (!explicitRelation && !cleanDId.contains(cleanArenaId)) {
                            continue; // Skip dialogues neither linked to this arena nor carrying its id
                        }
                    }
                    // The parcours NPC's own dialogue is listed with a fixed description instead
                    // of its stored one.
                    if (generalParcours && d.has("parcours_npc_id")
                            && !d.get("parcours_npc_id").isJsonNull()
                            && this.npc.id.equalsIgnoreCase(d.get("parcours_npc_id").getAsString())) {
                        items.add(new LibrarySelectionScreen.SelectionItem(
                                dId,
                                d.get("name").getAsString(),
                                "Dialogue actuel de ce PNJ Parcours"));
                        continue;
                    }
                    items.add(new LibrarySelectionScreen.SelectionItem(dId, d.get("name").getAsString(), d.has("description") && !d.get("description").isJsonNull() ? d.get("description").getAsString() : ""));
                }
                openSelectionScreen("Sélectionner Dialogue", items, btn);
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    btn.method_25355(class_2561.method_43470("List..."));
                    btn.field_22763 = true;
                });
                return null;
            });
        } else if ("menu".equalsIgnoreCase(type)) {
            VelneZaMod.getNpcRestClient().fetchMenus().thenAccept(list -> {
                List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                // Two fixed menu entries are listed before the menus fetched from the server.
                items.add(new LibrarySelectionScreen.SelectionItem("cheezy", "Cheezy Loops", "Onyx OS · Studio de production musicale"));
                items.add(new LibrarySelectionScreen.SelectionItem("cheezer", "Cheezer", "Onyx OS · Publications et écoute"));
                for (JsonObject m : list) {
                    items.add(new LibrarySelectionScreen.SelectionItem(m.get("id").getAsString(), m.get("name").getAsString(), m.has("description") && !m.get("description").isJsonNull() ? m.get("description").getAsString() : ""));
                }
                openSelectionScreen("Sélectionner Menu/Boutique", items, btn);
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    btn.method_25355(class_2561.method_43470("List..."));
                    btn.field_22763 = true;
                });
                return null;
            });
        } else if ("finish_quest".equalsIgnoreCase(type)) {
            VelneZaMod.getNpcRestClient().fetchQuests().thenAccept(list -> {
                List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                for (JsonObject q : list) {
                    items.add(new LibrarySelectionScreen.SelectionItem(q.get("id").getAsString(), q.get("name").getAsString(), q.has("description") && !q.get("description").isJsonNull() ? q.get("description").getAsString() : ""));
                }
                openSelectionScreen("Sélectionner Quête", items, btn);
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    btn.method_25355(class_2561.method_43470("List..."));
                    btn.field_22763 = true;
                });
                return null;
            });
        } else if ("arena_receptionist".equalsIgnoreCase(type) || "arena_master".equalsIgnoreCase(type)) {
            CompletableFuture<List<ArenaDefinition>> fetchCf = ClientAdminPermissions.canGlobalAdmin()
                    ? VelneZaMod.getArenaApiClient().fetchArenas()
                    : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
            fetchCf.thenAccept(list -> {
                List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                for (ArenaDefinition a : list) {
                    // Arenas are offered by canonicalId, the same form saveAndClose writes into
                    // interactionTarget for battle NPCs.
                    items.add(new LibrarySelectionScreen.SelectionItem(a.canonicalId(), a.name, a.description != null ? a.description : ""));
                }
                openSelectionScreen("Sélectionner Arène", items, btn);
            }).exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    btn.method_25355(class_2561.method_43470("List..."));
                    btn.field_22763 = true;
                });
                return null;
            });
        } else if ("leaderboard".equalsIgnoreCase(type)) {
            // Leaderboard choices are built locally without a request. Each type in
            // LeaderboardCache.ALL_TYPES gets ranks 1 to 5, with ids of the form type#rank that
            // openSelectionScreen splits apart again.
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
            boolean english = LanguageUtil.isEnglish();
            for (String leaderboardType : LeaderboardCache.ALL_TYPES) {
                String leaderboardName = LeaderboardCache.getDisplayName(leaderboardType, english);
                for (int rank = 1; rank <= 5; rank++) {
                    items.add(new LibrarySelectionScreen.SelectionItem(
                            leaderboardType + "#" + rank,
                            leaderboardName + " — Top " + rank,
                            "NPC leaderboard " + leaderboardType + " rank " + rank));
                }
            }
            openSelectionScreen("Sélectionner Leaderboard et Rang", items, btn);
        }
    }

    /**
     * Offers ANIM_PRESETS and writes the choice both into the matching npc field and into the
     * widget's text. The npc field is chosen by comparing the target widget reference. Other
     * fields are saved to npc before the picker opens, so their typed text is kept.
     */
    private void openAnimationPicker(class_342 targetField) {
        List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        for (String anim : ANIM_PRESETS) {
            String label = anim.isEmpty() ? "(aucune)" : anim;
            items.add(new LibrarySelectionScreen.SelectionItem(anim, label, "Animation Emotecraft: " + label));
        }
        if (this.field_22787 != null) {
            saveFieldsToModel();
            field_22787.execute(() -> {
                field_22787.method_1507(new AdminSelectionScreen(this, "Choisir une Animation", items, id -> {
                    if (targetField == animationPoseField) {
                        npc.animationPose = id;
                    } else if (targetField == onLoadAnimField) {
                        npc.onLoadAnim = id;
                    } else if (targetField == timedAnimField) {
                        npc.timedAnim = id;
                    }
                    targetField.method_1852(id);
                }));
            });
        }
    }

    /**
     * Called from fetch callbacks, so the work is moved to the client thread. It restores the
     * browse button first, then opens the picker, whose callback decides how the chosen id is
     * stored.
     */
    private void openSelectionScreen(String selectTitle, List<LibrarySelectionScreen.SelectionItem> items, class_4185 btn) {
        if (this.field_22787 != null) {
            this.field_22787.execute(() -> {
                btn.method_25355(class_2561.method_43470("List..."));
                btn.field_22763 = true;
                this.field_22787.method_1507(new AdminSelectionScreen(this, selectTitle, items, id -> {
                    // The create sentinel starts a new parcours dialogue instead of storing a
                    // target here.
                    if ("__create_parcours_dialogue__".equals(id)) {
                        createParcoursDialogue();
                        return;
                    }
                    // Leaderboard ids are split at the first #. T#3 gives type T and rank 3, a
                    // rank outside 1–5 is clamped into that range, and a non-number gives 1. The
                    // target keeps only the type, while the field shows type and rank.
                    if ("leaderboard".equalsIgnoreCase(this.npc.interactionType) && id.contains("#")) {
                        String[] parts = id.split("#", 2);
                        this.npc.leaderboardType = parts[0];
                        try {
                            this.npc.leaderboardRank = Math.max(1, Math.min(5, Integer.parseInt(parts[1])));
                        } catch (NumberFormatException ignored) {
                            this.npc.leaderboardRank = 1;
                        }
                        this.npc.interactionTarget = this.npc.leaderboardType;
                        this.interactionTargetField.method_1852(this.npc.leaderboardType + " #" + this.npc.leaderboardRank);
                        return;
                    }
                    this.npc.interactionTarget = id;
                    this.interactionTargetField.method_1852(id);
                }));
            });
        }
    }

    /**
     * Creates an empty standalone dialogue for a general parcours NPC and opens the graph editor
     * on it. It returns without action unless a REST client and client exist, the id starts with
     * parcours_ and no structure id is set. The START node holds one empty line in both the French
     * and English lists, under the display name or else the internal name. On success the returned
     * dialogue_id becomes the interaction target; otherwise the server's error, or Erreur serveur,
     * shows for 4 seconds.
     */
    private void createParcoursDialogue() {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest == null || this.field_22787 == null || this.npc == null || this.npc.id == null
                || !this.npc.id.toLowerCase(Locale.ROOT).startsWith("parcours_")
                || this.npc.structureId != null && !this.npc.structureId.isBlank()) {
            return;
        }
        saveFieldsToModel();
        DialogueData data = new DialogueData();
        data.dialogueId = null;
        data.componentRevision = 0;
        DialogueData.DialogueNode start = new DialogueData.DialogueNode();
        start.id = "START";
        start.nodeType = "dialogue";
        start.characterName = (this.npc.displayName != null && !this.npc.displayName.isBlank())
                ? this.npc.displayName : this.npc.name;
        start.characterNameEn = start.characterName;
        start.dialogueLines.add("");
        start.dialogueLinesEn.add("");
        data.nodes.add(start);
        rest.saveParcoursDialogue(this.npc, null, "Dialogue Parcours — " + this.npc.id,
                "Dialogue indépendant", "START", data).thenAccept(result -> this.field_22787.execute(() -> {
                    if (result != null && result.has("success") && result.get("success").getAsBoolean()) {
                        this.npc.interactionTarget = result.get("dialogue_id").getAsString();
                        this.field_22787.method_1507(new AdminDialogueGraphScreen(this, this.npc.interactionTarget,
                                "Dialogue Parcours — " + this.npc.id, "Dialogue indépendant",
                                "START", data, this.npc));
                    } else {
                        saveErrorMsg = "§c" + (result != null && result.has("error")
                                ? result.get("error").getAsString() : "Erreur serveur");
                        saveErrorUntil = System.currentTimeMillis() + 4000;
                    }
                }));
    }

    /**
     * Checks the typed ID, saves the fields to npc, then takes one of two routes. In structure
     * edit mode the change is staged locally and the screen closes. Otherwise visible arenas are
     * fetched, steps pointing at the NPC are updated, and changed arenas are saved. saveNpcObject
     * runs after that work, and also when it fails, so the NPC itself is saved in both cases.
     */
    private void saveAndClose() {
        String rawInput = this.idField.method_1882().trim();
        // Accepts letters of either case, digits, _ and -. For example my-npc_2 passes, while my
        // npc fails on the space. A failure shows the banner for 4 seconds and nothing is saved.
        if (rawInput.isEmpty() || !rawInput.matches("[a-zA-Z0-9_-]+")) {
            this.saveErrorMsg = "§cErreur: ID invalide ou vide (seuls a-zA-Z, 0-9, _ et - sont acceptés)";
            this.saveErrorUntil = System.currentTimeMillis() + 4000;
            return;
        }
        saveFieldsToModel();
        // Read-only structure mode drops the edit, posts a chat note and closes the screen.
        if (StructureEditMode.isActive()) {
            if (StructureEditMode.isReadOnly()) {
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470("\u00a7e[Structure] Lecture seule : modification ignor\u00e9e."), false);
                }
                if (field_22787 != null) field_22787.method_1507(null);
                return;
            }
            // Staged edits use the lowercased id and carry the structure arena's canonical id
            // before they go to StructureEditMode.stageUpdate.
            this.npc.id = rawInput.toLowerCase(Locale.ROOT);
            this.npc.structureId = StructureEditMode.arena().canonicalId();
            StructureEditMode.stageUpdate(this.npc, this.isNew);
            if (field_22787 != null) field_22787.method_1507(null);
            return;
        }
        // oldId is npc.id before this save. The comparison is case-sensitive, so changing only the
        // letter case counts as a rename. On this route rawInput keeps its case.
        String oldId = this.npc.id;
        boolean idChanged = !oldId.equals(rawInput);

        CompletableFuture<List<ArenaDefinition>> fetchCf = ClientAdminPermissions.canGlobalAdmin()
                ? VelneZaMod.getArenaApiClient().fetchArenas()
                : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
        fetchCf.thenCompose(arenas -> {
                    List<CompletableFuture<?>> saveFutures = new ArrayList<>();
                    for (ArenaDefinition a : arenas) {
                        boolean thisArenaModified = false;
                        // Renames compare ids lowercased with - and _ removed. A step aimed at
                        // Old_NPC-1 therefore matches the old id oldnpc1 and is pointed at the new
                        // raw id.
                        if (idChanged) {
                            String oldIdClean = oldId.trim().toLowerCase().replace("-", "").replace("_", "");
                            for (ArenaQuestStep step : a.questSteps) {
                                if (step.targetNpcId != null) {
                                    String stepIdClean = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                                    if (stepIdClean.equals(oldIdClean)) {
                                        step.targetNpcId = rawInput;
                                        thisArenaModified = true;
                                    }
                                }
                            }
                        }

                        // For the edited arena, local steps that are missing from the fetched
                        // copy, matched by stepId, are appended. This covers a step created on the
                        // trainer tab.
                        if (this.arena != null && a.arenaId.equals(this.arena.arenaId)) {
                            for (ArenaQuestStep localStep : this.arena.questSteps) {
                                boolean found = false;
                                for (int i = 0; i < a.questSteps.size(); i++) {
                                    if (a.questSteps.get(i).stepId.equals(localStep.stepId)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    a.questSteps.add(localStep);
                                    thisArenaModified = true;
                                }
                            }

                            // Every TRAINER_BATTLE or FINAL_BATTLE step whose normalised target
                            // equals the old or the new id receives the current trainer config as
                            // JSON and the new raw id.
                            if (this.trainerConfig != null) {
                                String lookupId = idChanged ? oldId : rawInput;
                                String lookupIdClean = lookupId.trim().toLowerCase().replace("-", "").replace("_", "");
                                String rawIdClean = rawInput.trim().toLowerCase().replace("-", "").replace("_", "");
                                for (ArenaQuestStep step : a.questSteps) {
                                    if (("TRAINER_BATTLE".equalsIgnoreCase(step.type) || "FINAL_BATTLE".equalsIgnoreCase(step.type)) && step.targetNpcId != null) {
                                        String stepTargetClean = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                                        if (stepTargetClean.equals(lookupIdClean) || stepTargetClean.equals(rawIdClean)) {
                                            step.completionCondition = GSON.toJson(this.trainerConfig);
                                            step.targetNpcId = rawInput;
                                            thisArenaModified = true;

                                            // Synchronize NPC interaction type with trainer step type
                                            String targetType = "TRAINER_BATTLE".equalsIgnoreCase(step.type) ? "arena_trainer"
                                                    : "FINAL_BATTLE".equalsIgnoreCase(step.type) ? "arena_master"
                                                    : null;
                                            // TRAINER_BATTLE makes the NPC arena_trainer and
                                            // FINAL_BATTLE makes it arena_master, with the arena's
                                            // canonical id as target. This replaces whatever was
                                            // chosen on the interaction tab.
                                            if (targetType != null) {
                                                this.npc.interactionType = targetType;
                                                this.npc.interactionTarget = a.canonicalId();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Only changed arenas are saved, and allOf completes once all of those
                        // saves end. A successful save replaces ArenaManager.activeArena when the
                        // ids match.
                        if (thisArenaModified) {
                            saveFutures.add(VelneZaMod.getArenaApiClient().saveArena(a).thenApply(saved -> {
                                if (saved != null && saved) {
                                    if (ArenaManager.activeArena != null
                                            && ArenaManager.activeArena.arenaId.equals(a.arenaId)) {
                                        ArenaManager.activeArena = a;
                                    }
                                }
                                return null;
                            }));
                        }
                    }
                    return CompletableFuture.allOf(saveFutures.toArray(new CompletableFuture[0]));
                }).thenAccept(v -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> saveNpcObject(rawInput, oldId));
                    }
                })
                .exceptionally(ex -> {
                    if (this.field_22787 != null) {
                        this.field_22787.execute(() -> saveNpcObject(rawInput, oldId));
                    }
                    return null;
                });
    }

    /**
     * Sends the NPC in one of three ways. A new NPC and a renamed NPC are copied field by field
     * onto a fresh NpcData built with the typed id; an unchanged id sends npc itself. On success
     * the cache is updated and the parent screen returns. A response with an error key, or a
     * failed request, keeps this screen open and shows the banner for 4 seconds. Nothing happens
     * when there is no REST client.
     */
    private void saveNpcObject(String rawInput, String oldId) {
        boolean idChanged = !oldId.equals(rawInput);
        NpcRestClient clientRest = VelneZaMod.getNpcRestClient();
        if (clientRest != null) {
            if (isNew) {
                NpcData newNpc = new NpcData(rawInput);
                newNpc.name = this.npc.name;
                newNpc.displayName = this.npc.displayName;
                newNpc.isActive = this.npc.isActive;
                newNpc.dimension = this.npc.dimension;
                newNpc.x = this.npc.x;
                newNpc.y = this.npc.y;
                newNpc.z = this.npc.z;
                newNpc.yaw = this.npc.yaw;
                newNpc.pitch = this.npc.pitch;
                newNpc.skinMode = this.npc.skinMode;
                newNpc.playerName = this.npc.playerName;
                newNpc.playerUuid = this.npc.playerUuid;
                newNpc.skinUrl = this.npc.skinUrl;
                newNpc.calculatedSkinUrl = this.npc.calculatedSkinUrl;
                newNpc.pose = this.npc.pose;
                newNpc.customPose = this.npc.customPose;
                newNpc.proximityAnim = this.npc.proximityAnim;
                newNpc.proximityAnimTime = this.npc.proximityAnimTime;
                newNpc.displayNameEn = this.npc.displayNameEn;
                newNpc.nameColor = this.npc.nameColor;
                newNpc.appearanceMode = this.npc.appearanceMode;
                newNpc.pokemonSpecies = this.npc.pokemonSpecies;
                newNpc.pokemonForm = this.npc.pokemonForm;
                newNpc.pokemonAspects = this.npc.pokemonAspects;
                newNpc.pokemonRandomShiny = this.npc.pokemonRandomShiny;
                newNpc.pokemonScale = this.npc.pokemonScale;
                newNpc.randomTrainerName = this.npc.randomTrainerName;
                newNpc.identityGroupId = this.npc.identityGroupId;
                newNpc.globalInteraction = this.npc.globalInteraction;
                newNpc.componentRevision = this.npc.componentRevision;
                newNpc.animationPose = this.npc.animationPose;
                newNpc.onLoadAnim = this.npc.onLoadAnim;
                newNpc.timedAnim = this.npc.timedAnim;
                newNpc.timedInterval = this.npc.timedInterval;
                newNpc.instanceType = this.npc.instanceType;
                newNpc.instanceNumber = this.npc.instanceNumber;
                newNpc.visibilityDefault = this.npc.visibilityDefault;
                newNpc.visibilityCondVar = this.npc.visibilityCondVar;
                newNpc.visibilityCondOp = this.npc.visibilityCondOp;
                newNpc.visibilityCondVal = this.npc.visibilityCondVal;
                newNpc.interactionType = this.npc.interactionType;
                newNpc.interactionTarget = this.npc.interactionTarget;
                newNpc.leaderboardType = this.npc.leaderboardType;
                newNpc.leaderboardRank = this.npc.leaderboardRank;
                newNpc.structureId = this.npc.structureId;
                clientRest.saveNpc(newNpc).thenAccept(res -> this.field_22787.execute(() -> {
                    if (res != null && res.has("error")) {
                        this.saveErrorMsg = "§c" + res.get("error").getAsString();
                        this.saveErrorUntil = System.currentTimeMillis() + 4000;
                    } else {
                        NpcCache.put(newNpc);
                        if (this.field_22787 != null) {
                            this.field_22787.method_1507(this.parent);
                        }
                    }
                })).exceptionally(ex -> {
                    this.field_22787.execute(() -> {
                        this.saveErrorMsg = "§cErreur serveur lors de la sauvegarde.";
                        this.saveErrorUntil = System.currentTimeMillis() + 4000;
                    });
                    return null;
                });
            } else {
                // On a rename the new record is saved first. Only after a response without an
                // error are the old id deleted on the server and removed from the cache, so a
                // failed save leaves the old NPC in place.
                if (idChanged) {
                    NpcData tempNpc = new NpcData(rawInput);
                    tempNpc.name = this.npc.name;
                    tempNpc.displayName = this.npc.displayName;
                    tempNpc.isActive = this.npc.isActive;
                    tempNpc.dimension = this.npc.dimension;
                    tempNpc.x = this.npc.x;
                    tempNpc.y = this.npc.y;
                    tempNpc.z = this.npc.z;
                    tempNpc.yaw = this.npc.yaw;
                    tempNpc.pitch = this.npc.pitch;
                    tempNpc.skinMode = this.npc.skinMode;
                    tempNpc.playerName = this.npc.playerName;
                    tempNpc.playerUuid = this.npc.playerUuid;
                    tempNpc.skinUrl = this.npc.skinUrl;
                    tempNpc.calculatedSkinUrl = this.npc.calculatedSkinUrl;
                    tempNpc.pose = this.npc.pose;
                    tempNpc.customPose = this.npc.customPose;
                    tempNpc.proximityAnim = this.npc.proximityAnim;
                    tempNpc.proximityAnimTime = this.npc.proximityAnimTime;
                    tempNpc.displayNameEn = this.npc.displayNameEn;
                    tempNpc.nameColor = this.npc.nameColor;
                    tempNpc.appearanceMode = this.npc.appearanceMode;
                    tempNpc.pokemonSpecies = this.npc.pokemonSpecies;
                    tempNpc.pokemonForm = this.npc.pokemonForm;
                    tempNpc.pokemonAspects = this.npc.pokemonAspects;
                    tempNpc.pokemonRandomShiny = this.npc.pokemonRandomShiny;
                    tempNpc.pokemonScale = this.npc.pokemonScale;
                    tempNpc.randomTrainerName = this.npc.randomTrainerName;
                    tempNpc.identityGroupId = this.npc.identityGroupId;
                    tempNpc.globalInteraction = this.npc.globalInteraction;
                    tempNpc.componentRevision = this.npc.componentRevision;
                    tempNpc.animationPose = this.npc.animationPose;
                    tempNpc.onLoadAnim = this.npc.onLoadAnim;
                    tempNpc.timedAnim = this.npc.timedAnim;
                    tempNpc.timedInterval = this.npc.timedInterval;
                    tempNpc.instanceType = this.npc.instanceType;
                    tempNpc.instanceNumber = this.npc.instanceNumber;
                    tempNpc.visibilityDefault = this.npc.visibilityDefault;
                    tempNpc.visibilityCondVar = this.npc.visibilityCondVar;
                    tempNpc.visibilityCondOp = this.npc.visibilityCondOp;
                    tempNpc.visibilityCondVal = this.npc.visibilityCondVal;
                    tempNpc.interactionType = this.npc.interactionType;
                    tempNpc.interactionTarget = this.npc.interactionTarget;
                    tempNpc.leaderboardType = this.npc.leaderboardType;
                    tempNpc.leaderboardRank = this.npc.leaderboardRank;
                    tempNpc.structureId = this.npc.structureId;
                    clientRest.saveNpc(tempNpc).thenAccept(res -> this.field_22787.execute(() -> {
                        if (res != null && res.has("error")) {
                            this.saveErrorMsg = "§c" + res.get("error").getAsString();
                            this.saveErrorUntil = System.currentTimeMillis() + 4000;
                        } else {
                            clientRest.deleteNpc(oldId);
                            NpcCache.remove(oldId);
                            // npc itself takes the new id and goes into the cache, rather than the
                            // copy that was sent.
                            this.npc.id = rawInput;
                            NpcCache.put(this.npc);
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(this.parent);
                            }
                        }
                    })).exceptionally(ex -> {
                        this.field_22787.execute(() -> {
                            this.saveErrorMsg = "§cErreur serveur lors de la sauvegarde.";
                            this.saveErrorUntil = System.currentTimeMillis() + 4000;
                        });
                        return null;
                    });
                } else {
                    // With an unchanged id the edited object is sent and cached directly.
                    clientRest.saveNpc(this.npc).thenAccept(res -> this.field_22787.execute(() -> {
                        if (res != null && res.has("error")) {
                            this.saveErrorMsg = "§c" + res.get("error").getAsString();
                            this.saveErrorUntil = System.currentTimeMillis() + 4000;
                        } else {
                            NpcCache.put(this.npc);
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(this.parent);
                            }
                        }
                    })).exceptionally(ex -> {
                        this.field_22787.execute(() -> {
                            this.saveErrorMsg = "§cErreur serveur lors de la sauvegarde.";
                            this.saveErrorUntil = System.currentTimeMillis() + 4000;
                        });
                        return null;
                    });
                }
            }
        }
    }

    /**
     * Routes clicks by hand. While the delete popup is shown it takes every click, and only the
     * left button acts. Otherwise the order is tab headers, then visible text fields that accept
     * the click, then buttons on the current tab by bounds, and finally the parent's handling.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (showDeleteConfirm) {
            if (button == 0) {
                handleDeleteConfirmClick(mx, my);
            }
            return true;
        }

        // The header band, y + 10 to y + 25, matches the drawn tabs. With six tabs each is 55 px
        // wide and placed every 60 px, so tab i spans x + 10 + 60i to x + 65 + 60i, and mx = x +
        // 75 selects tab 1. Five tabs are 65 px wide every 70 px. Clicks between tabs select
        // nothing.
        if (my >= y + 10 && my <= y + 25) {
            int numTabs = arena != null ? 6 : 5;
            int tabW = numTabs == 6 ? 55 : 65;
            int tabSpacing = numTabs == 6 ? 60 : 70;
            int tx = x + 10;
            for (int i = 0; i < numTabs; i++) {
                if (mx >= tx && mx <= tx + tabW) {
                    tab = i;
                    playClickSound();
                    updateWidgetVisibility();
                    return true;
                }
                tx += tabSpacing;
            }
        }

        // Route clicks manually to the widgets shown on the current tab
        if (idField.method_1885() && idField.method_25402(mx, my, button)) {method_25395(idField);
            return true;
        }
        // Like the ID field above, each text field takes a click only while visible and only if it
        // accepts it. Fields on other tabs are hidden and never react, and the first field that
        // accepts is given focus with method_25395.
        if (nameField.method_1885() && nameField.method_25402(mx, my, button)) {method_25395(nameField);
            return true;
        }
        if (displayNameField.method_1885() && displayNameField.method_25402(mx, my, button)) {method_25395(displayNameField);
            return true;
        }
        if (instanceTypeField.method_1885() && instanceTypeField.method_25402(mx, my, button)) {method_25395(instanceTypeField);
            return true;
        }
        if (instanceNumberField.method_1885() && instanceNumberField.method_25402(mx, my, button)) {method_25395(instanceNumberField);
            return true;
        }
        if (skinPlayerNameField.method_1885() && skinPlayerNameField.method_25402(mx, my, button)) {method_25395(skinPlayerNameField);
            return true;
        }
        if (skinPlayerUuidField.method_1885() && skinPlayerUuidField.method_25402(mx, my, button)) {
            method_25395(skinPlayerUuidField);
            return true;
        }
        if (skinUrlField.method_1885() && skinUrlField.method_25402(mx, my, button)) {method_25395(skinUrlField);
            return true;
        }
        if (animationPoseField.method_1885() && animationPoseField.method_25402(mx, my, button)) {
            method_25395(animationPoseField);
            return true;
        }
        if (onLoadAnimField.method_1885() && onLoadAnimField.method_25402(mx, my, button)) {method_25395(onLoadAnimField);
            return true;
        }
        if (timedAnimField.method_1885() && timedAnimField.method_25402(mx, my, button)) {method_25395(timedAnimField);
            return true;
        }
        if (timedIntervalField.method_1885() && timedIntervalField.method_25402(mx, my, button)) {method_25395(timedIntervalField);
            return true;
        }
        if (visCondVarField.method_1885() && visCondVarField.method_25402(mx, my, button)) {
            method_25395(visCondVarField);
            return true;
        }
        if (visCondOpField.method_1885() && visCondOpField.method_25402(mx, my, button)) {method_25395(visCondOpField);
            return true;
        }
        if (visCondValField.method_1885() && visCondValField.method_25402(mx, my, button)) {
            method_25395(visCondValField);
            return true;
        }
        if (interactionTargetField.method_1885() && interactionTargetField.method_25402(mx, my, button)) {
            method_25395(interactionTargetField);
            return true;
        }
        if (dimensionField.method_1885() && dimensionField.method_25402(mx, my, button)) {method_25395(dimensionField);
            return true;
        }
        if (xField.method_1885() && xField.method_25402(mx, my, button)) {method_25395(xField);
            return true;
        }
        if (yField.method_1885() && yField.method_25402(mx, my, button)) {method_25395(yField);
            return true;
        }
        if (zField.method_1885() && zField.method_25402(mx, my, button)) {method_25395(zField);
            return true;
        }
        if (yawField.method_1885() && yawField.method_25402(mx, my, button)) {method_25395(yawField);
            return true;
        }
        if (pitchField.method_1885() && pitchField.method_25402(mx, my, button)) {method_25395(pitchField);
            return true;
        }

        // Buttons are hit-tested against their position and size and triggered with method_25348.
        // The tab check keeps buttons from other tabs from reacting, even though they stay
        // registered.
        if (tab == 0 && mx >= activeBtn.method_46426() && mx <= activeBtn.method_46426() + activeBtn.method_25368() && my >= activeBtn.method_46427() && my <= activeBtn.method_46427() + activeBtn.method_25364()) {
            activeBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }
        if (tab == 1 && mx >= skinModeBtn.method_46426() && mx <= skinModeBtn.method_46426() + skinModeBtn.method_25368() && my >= skinModeBtn.method_46427() && my <= skinModeBtn.method_46427() + skinModeBtn.method_25364()) {
            skinModeBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }
        if (tab == 1 && mx >= poseBtn.method_46426() && mx <= poseBtn.method_46426() + poseBtn.method_25368() && my >= poseBtn.method_46427() && my <= poseBtn.method_46427() + poseBtn.method_25364()) {
            poseBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }
        if (tab == 1 && skinLibraryBtn != null && skinLibraryBtn.field_22764 && mx >= skinLibraryBtn.method_46426() && mx <= skinLibraryBtn.method_46426() + skinLibraryBtn.method_25368() && my >= skinLibraryBtn.method_46427() && my <= skinLibraryBtn.method_46427() + skinLibraryBtn.method_25364()) {
            skinLibraryBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }
        if (tab == 1 && skinLibraryWideBtn != null && skinLibraryWideBtn.field_22764 && mx >= skinLibraryWideBtn.method_46426() && mx <= skinLibraryWideBtn.method_46426() + skinLibraryWideBtn.method_25368() && my >= skinLibraryWideBtn.method_46427() && my <= skinLibraryWideBtn.method_46427() + skinLibraryWideBtn.method_25364()) {
            skinLibraryWideBtn.method_25348(mx, my);
            return true;
        }
        if (tab == 1 && skinDefaultBtn != null && skinDefaultBtn.field_22764 && mx >= skinDefaultBtn.method_46426() && mx <= skinDefaultBtn.method_46426() + skinDefaultBtn.method_25368() && my >= skinDefaultBtn.method_46427() && my <= skinDefaultBtn.method_46427() + skinDefaultBtn.method_25364()) {
            skinDefaultBtn.method_25348(mx, my);
            return true;
        }
        if (tab == 3 && mx >= visDefaultBtn.method_46426() && mx <= visDefaultBtn.method_46426() + visDefaultBtn.method_25368() && my >= visDefaultBtn.method_46427() && my <= visDefaultBtn.method_46427() + visDefaultBtn.method_25364()) {
            visDefaultBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }
        if (tab == 3 && mx >= interactTypeBtn.method_46426() && mx <= interactTypeBtn.method_46426() + interactTypeBtn.method_25368() && my >= interactTypeBtn.method_46427() && my <= interactTypeBtn.method_46427() + interactTypeBtn.method_25364()) {
            interactTypeBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }
        // The browse button reacts only while its active flag is set. The flag is off for command
        // interactions and while a list is loading.
        if (tab == 3 && browseBtn.field_22763 && mx >= browseBtn.method_46426() && mx <= browseBtn.method_46426() + browseBtn.method_25368() && my >= browseBtn.method_46427() && my <= browseBtn.method_46427() + browseBtn.method_25364()) {
            browseBtn.method_25348(mx, my);
            playClickSound();
            return true;
        }

        // The trainer tab routes to the create button when no battle step exists, and to the
        // settings buttons otherwise. Whether the preset button or the slot buttons take clicks
        // depends on usePreset.
        if (tab == 5 && arena != null) {
            ArenaQuestStep tStep = getTrainerStep();
            if (tStep == null) {
                if (createStepBtn != null && mx >= createStepBtn.method_46426() && mx <= createStepBtn.method_46426() + createStepBtn.method_25368() && my >= createStepBtn.method_46427() && my <= createStepBtn.method_46427() + createStepBtn.method_25364()) {
                    createStepBtn.method_25348(mx, my);
                    return true;
                }
            } else {
                if (trainerAiBtn != null && mx >= trainerAiBtn.method_46426() && mx <= trainerAiBtn.method_46426() + trainerAiBtn.method_25368() && my >= trainerAiBtn.method_46427() && my <= trainerAiBtn.method_46427() + trainerAiBtn.method_25364()) {
                    trainerAiBtn.method_25348(mx, my);
                    playClickSound();
                    return true;
                }
                if (trainerModeBtn != null && mx >= trainerModeBtn.method_46426() && mx <= trainerModeBtn.method_46426() + trainerModeBtn.method_25368() && my >= trainerModeBtn.method_46427() && my <= trainerModeBtn.method_46427() + trainerModeBtn.method_25364()) {
                    trainerModeBtn.method_25348(mx, my);
                    playClickSound();
                    return true;
                }
                if (customLevelBtn != null && customLevelBtn.field_22764 && mx >= customLevelBtn.method_46426() && mx <= customLevelBtn.method_46426() + customLevelBtn.method_25368() && my >= customLevelBtn.method_46427() && my <= customLevelBtn.method_46427() + customLevelBtn.method_25364()) {
                    customLevelBtn.method_25348(mx, my);
                    playClickSound();
                    return true;
                }
                // The level value button must be both shown and active, so it ignores clicks while
                // the custom level is off.
                if (customLevelValBtn != null && customLevelValBtn.field_22764 && customLevelValBtn.field_22763 && mx >= customLevelValBtn.method_46426() && mx <= customLevelValBtn.method_46426() + customLevelValBtn.method_25368() && my >= customLevelValBtn.method_46427() && my <= customLevelValBtn.method_46427() + customLevelValBtn.method_25364()) {
                    customLevelValBtn.method_25348(mx, my);
                    playClickSound();
                    return true;
                }
                if (trainerConfig != null && trainerConfig.usePreset) {
                    if (trainerPresetBtn != null && mx >= trainerPresetBtn.method_46426() && mx <= trainerPresetBtn.method_46426() + trainerPresetBtn.method_25368() && my >= trainerPresetBtn.method_46427() && my <= trainerPresetBtn.method_46427() + trainerPresetBtn.method_25364()) {
                        trainerPresetBtn.method_25348(mx, my);
                        playClickSound();
                        return true;
                    }
                } else {
                    for (class_4185 slotBtn : trainerSlotBtns) {
                        if (mx >= slotBtn.method_46426() && mx <= slotBtn.method_46426() + slotBtn.method_25368() && my >= slotBtn.method_46427() && my <= slotBtn.method_46427() + slotBtn.method_25364()) {
                            slotBtn.method_25348(mx, my);
                            playClickSound();
                            return true;
                        }
                    }
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Offers the key to each text field in a fixed order, hidden ones included. The first field
     * that reports it handled ends the search; otherwise the parent handles it.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (idField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (nameField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (displayNameField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (instanceTypeField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (instanceNumberField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (skinPlayerNameField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (skinPlayerUuidField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (skinUrlField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (animationPoseField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (onLoadAnimField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (timedAnimField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (timedIntervalField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (visCondVarField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (visCondOpField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (visCondValField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (interactionTargetField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (dimensionField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (xField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (yField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (zField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (yawField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (pitchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Offers a typed character to each text field in the same fixed order. The first field that
     * accepts it ends the search; otherwise it goes to the parent.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (idField.method_25400(chr, modifiers)) {
            return true;
        }
        if (nameField.method_25400(chr, modifiers)) {
            return true;
        }
        if (displayNameField.method_25400(chr, modifiers)) {
            return true;
        }
        if (instanceTypeField.method_25400(chr, modifiers)) {
            return true;
        }
        if (instanceNumberField.method_25400(chr, modifiers)) {
            return true;
        }
        if (skinPlayerNameField.method_25400(chr, modifiers)) {
            return true;
        }
        if (skinPlayerUuidField.method_25400(chr, modifiers)) {
            return true;
        }
        if (skinUrlField.method_25400(chr, modifiers)) {
            return true;
        }
        if (animationPoseField.method_25400(chr, modifiers)) {
            return true;
        }
        if (onLoadAnimField.method_25400(chr, modifiers)) {
            return true;
        }
        if (timedAnimField.method_25400(chr, modifiers)) {
            return true;
        }
        if (timedIntervalField.method_25400(chr, modifiers)) {
            return true;
        }
        if (visCondVarField.method_25400(chr, modifiers)) {
            return true;
        }
        if (visCondOpField.method_25400(chr, modifiers)) {
            return true;
        }
        if (visCondValField.method_25400(chr, modifiers)) {
            return true;
        }
        if (interactionTargetField.method_25400(chr, modifiers)) {
            return true;
        }
        if (dimensionField.method_25400(chr, modifiers)) {
            return true;
        }
        if (xField.method_25400(chr, modifiers)) {
            return true;
        }
        if (yField.method_25400(chr, modifiers)) {
            return true;
        }
        if (zField.method_25400(chr, modifiers)) {
            return true;
        }
        if (yawField.method_25400(chr, modifiers)) {
            return true;
        }
        if (pitchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Draws the panel and tab strip, then only the current tab's labels and widgets by hand. Next
     * come the error banner and the ID hint, then the parent's drawing, and the delete popup last
     * so it covers everything.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 12, 0xE00D0D12);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 12, 0x00000000, 0x30FFFFFF, 1);

        String[] tabLabels;
        if (this.arena != null) {
            tabLabels = new String[]{"Général", "Apparence", "Anim", "Interact", "Position", "Dresseur"};
        } else {
            tabLabels = new String[]{"Général", "Apparence", "Animations", "Interact", "Position"};
        }

        // Tab sizes match the click handler: 55 px wide every 60 px for six tabs, and 65 px every
        // 70 px for five.
        int numTabs = tabLabels.length;
        int tabW = numTabs == 6 ? 55 : 65;
        int tabSpacing = numTabs == 6 ? 60 : 70;

        int tx = x + 10;
        for (int i = 0; i < numTabs; i++) {
            boolean active = tab == i;
            int color = active ? 0x603FB2E1 : 0x20FFFFFF;
            ModernRenderer.drawGlassRect(ctx, tx, y + 10, tabW, 15, 4, color);
            ctx.method_25300(this.field_22793, (active ? "§b" : "§7") + tabLabels[i], tx + tabW / 2, y + 14, -1);
            tx += tabSpacing;
        }

        final int ACCENT_GOLD = 0xFFFFD700;

        ctx.method_25294(x + 10, y + 32, x + guiW - 10, y + 33, 0x20FFFFFF);
        int labelX = x + 15;
        int fieldX = x + 120;
        int fieldW = guiW - 140;

        if (tab == 0) {
            ctx.method_51433(this.field_22793, "§bID Unique:", labelX, y + 49, -1, false);
            ctx.method_51433(this.field_22793, "§7Nom Interne:", labelX, y + 69, -1, false);
            ctx.method_51433(this.field_22793, "§7Nom Affiché:", labelX, y + 89, -1, false);
            ctx.method_51433(this.field_22793, "§7Type Instance:", labelX, y + 109, -1, false);
            ctx.method_51433(this.field_22793, "§7Num Instance:", labelX, y + 129, -1, false);
            ctx.method_51433(this.field_22793, "§7Actif:", labelX, y + 149, -1, false);

            this.idField.method_25394(ctx, mx, my, delta);
            this.nameField.method_25394(ctx, mx, my, delta);
            this.displayNameField.method_25394(ctx, mx, my, delta);
            this.instanceTypeField.method_25394(ctx, mx, my, delta);
            this.instanceNumberField.method_25394(ctx, mx, my, delta);
            this.activeBtn.method_25394(ctx, mx, my, delta);
        } else if (tab == 1) {
            ctx.method_51433(this.field_22793, "§7Mode Skin:", labelX, y + 49, -1, false);
            this.skinModeBtn.method_25394(ctx, mx, my, delta);

            boolean isPlayerMode = "player".equalsIgnoreCase(npc.skinMode);
            if (isPlayerMode) {
                ctx.method_51433(this.field_22793, "§7Pseudo Joueur:", labelX, y + 69, -1, false);
                ctx.method_51433(this.field_22793, "§7UUID Joueur:", labelX, y + 89, -1, false);
                this.skinPlayerNameField.method_25394(ctx, mx, my, delta);
                this.skinPlayerUuidField.method_25394(ctx, mx, my, delta);
            } else {
                ctx.method_51433(this.field_22793, "§7URL Skin png:", labelX, y + 69, -1, false);
                this.skinUrlField.method_25394(ctx, mx, my, delta);
                if (this.skinLibraryBtn != null) {
                    this.skinLibraryBtn.method_25394(ctx, mx, my, delta);
                }
            }
            // The wide library and default buttons are drawn only while their shown flag is on,
            // which updateWidgetVisibility sets for tab 1.
            if (this.skinLibraryWideBtn != null && this.skinLibraryWideBtn.field_22764) {
                this.skinLibraryWideBtn.method_25394(ctx, mx, my, delta);
            }
            if (this.skinDefaultBtn != null && this.skinDefaultBtn.field_22764) {
                this.skinDefaultBtn.method_25394(ctx, mx, my, delta);
            }

            ctx.method_51433(this.field_22793, "§7Pose Modèle:", labelX, y + 139, -1, false);
            this.poseBtn.method_25394(ctx, mx, my, delta);
        } else if (tab == 2) {
            ctx.method_51433(this.field_22793, "§7Pose Loop:", labelX, y + 49, -1, false);
            ctx.method_51433(this.field_22793, "§7Greeting:", labelX, y + 69, -1, false);
            ctx.method_51433(this.field_22793, "§7Timed Anim:", labelX, y + 89, -1, false);
            ctx.method_51433(this.field_22793, "§7Interval (s):", labelX, y + 109, -1, false);

            this.animationPoseField.method_25394(ctx, mx, my, delta);
            this.onLoadAnimField.method_25394(ctx, mx, my, delta);
            this.timedAnimField.method_25394(ctx, mx, my, delta);
            this.timedIntervalField.method_25394(ctx, mx, my, delta);
            this.animPoseDropBtn.method_25394(ctx, mx, my, delta);
            this.animLoadDropBtn.method_25394(ctx, mx, my, delta);
            this.animTimedDropBtn.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "§8(⬇ = liste preset Emotecraft)", labelX, y + 125, -1, false);
        } else if (tab == 3) {
            ctx.method_51433(this.field_22793, "§7Invisible Def:", labelX, y + 49, -1, false);
            this.visDefaultBtn.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "§7Invisible Si:", labelX, y + 69, -1, false);
            this.visCondVarField.method_25394(ctx, mx, my, delta);
            ctx.method_51433(this.field_22793, "§7Op & Val:", labelX, y + 89, -1, false);
            this.visCondOpField.method_25394(ctx, mx, my, delta);
            this.visCondValField.method_25394(ctx, mx, my, delta);

            ctx.method_51433(this.field_22793, "§7Interaction:", labelX, y + 119, -1, false);
            this.interactTypeBtn.method_25394(ctx, mx, my, delta);

            boolean needsTarget = !"none".equalsIgnoreCase(npc.interactionType) && !"command".equalsIgnoreCase(npc.interactionType) && !"pokevent_quest".equalsIgnoreCase(npc.interactionType);
            boolean isCommand = "command".equalsIgnoreCase(npc.interactionType);

            // Follows the same rule as updateWidgetVisibility: the target row is drawn for every
            // type except none and pokevent_quest.
            if (needsTarget || isCommand) {
                ctx.method_51433(this.field_22793, "§7Cible:", labelX, y + 139, -1, false);
                this.interactionTargetField.method_25394(ctx, mx, my, delta);
                this.browseBtn.method_25394(ctx, mx, my, delta);
            }
        } else if (tab == 4) {
            ctx.method_51433(this.field_22793, "§7Dimension:", labelX, y + 49, -1, false);
            ctx.method_51433(this.field_22793, "§7Pos X:", labelX, y + 69, -1, false);
            ctx.method_51433(this.field_22793, "§7Pos Y:", labelX, y + 89, -1, false);
            ctx.method_51433(this.field_22793, "§7Pos Z:", labelX, y + 109, -1, false);
            ctx.method_51433(this.field_22793, "§7Yaw / Pitch:", labelX, y + 129, -1, false);

            this.dimensionField.method_25394(ctx, mx, my, delta);
            this.xField.method_25394(ctx, mx, my, delta);
            this.yField.method_25394(ctx, mx, my, delta);
            this.zField.method_25394(ctx, mx, my, delta);
            this.yawField.method_25394(ctx, mx, my, delta);
            this.pitchField.method_25394(ctx, mx, my, delta);
        } else if (tab == 5 && arena != null) {
            ArenaQuestStep tStep = getTrainerStep();
            if (tStep == null) {
                ctx.method_25300(this.field_22793, "§eCe PNJ n'est associé à aucun combat d'arène.", x + guiW / 2, y + 60, -1);
                ctx.method_25300(this.field_22793, "§7Associez-le pour configurer son équipe Cobblemon.", x + guiW / 2, y + 75, -1);
                if (createStepBtn != null) {
                    createStepBtn.method_25394(ctx, mx, my, delta);
                }
            } else {
                ctx.method_51433(this.field_22793, "IA / Force :", labelX, y + 49, -1, false);
                ctx.method_51433(this.field_22793, "Type équipe :", labelX, y + 69, -1, false);

                if (trainerAiBtn != null) trainerAiBtn.method_25394(ctx, mx, my, delta);
                if (trainerModeBtn != null) trainerModeBtn.method_25394(ctx, mx, my, delta);

                // Both team modes draw the custom level row. Preset mode adds the preset button,
                // and custom mode adds a gold header and the slot grid.
                if (trainerConfig != null && trainerConfig.usePreset) {
                    ctx.method_51433(this.field_22793, "Niveau perso :", labelX, y + 89, -1, false);
                    if (customLevelBtn != null) customLevelBtn.method_25394(ctx, mx, my, delta);
                    if (customLevelValBtn != null) customLevelValBtn.method_25394(ctx, mx, my, delta);

                    ctx.method_51433(this.field_22793, "Choix Preset :", labelX, y + 109, -1, false);
                    if (trainerPresetBtn != null) trainerPresetBtn.method_25394(ctx, mx, my, delta);
                } else {
                    ctx.method_51433(this.field_22793, "Niveau perso :", labelX, y + 89, -1, false);
                    if (customLevelBtn != null) customLevelBtn.method_25394(ctx, mx, my, delta);
                    if (customLevelValBtn != null) customLevelValBtn.method_25394(ctx, mx, my, delta);

                    ctx.method_51433(this.field_22793, "Gestion Équipe (Click slot pour modifier) :", labelX, y + 101, ACCENT_GOLD, false);
                    for (class_4185 slotBtn : trainerSlotBtns) {
                        slotBtn.method_25394(ctx, mx, my, delta);
                    }
                }
            }
        }

        // The banner stays while the current time is before saveErrorUntil, and the first frame
        // after that clears the message. Its backdrop is the text width plus 10 px, centred in the
        // panel.
        if (this.saveErrorMsg != null && System.currentTimeMillis() < this.saveErrorUntil) {
            int msgW = this.field_22793.method_1727(this.saveErrorMsg) + 10;
            ctx.method_25294(x + (guiW - msgW) / 2 - 2, y + guiH - 50, x + (guiW + msgW) / 2 + 2, y + guiH - 38, 0xCC400000);
            ctx.method_25300(this.field_22793, this.saveErrorMsg, x + guiW / 2, y + guiH - 48, -1);
        } else if (this.saveErrorMsg != null && System.currentTimeMillis() >= this.saveErrorUntil) {
            this.saveErrorMsg = null;
        }

        // Live hint on the general tab. It flags any non-empty ID with characters outside a-z,
        // 0-9, _ and -, so uppercase letters also bring it up.
        if (tab == 0) {
            String val = idField.method_1882().trim();
            if (!val.isEmpty() && !val.matches("[a-z0-9_-]+")) {
                ctx.method_51433(this.field_22793, "§cID invalide (a-z, 0-9, _, -)", labelX + 110, y + 36, -1, false);
            }
        }

        // The parent's drawing runs after the tab content and before the delete popup.
        super.method_25394(ctx, mx, my, delta);

        if (showDeleteConfirm) {
            renderDeleteConfirmPopup(ctx, mx, my);
        }
    }

    /**
     * Plays the class_3417.field_15015 sound through the client when one exists; the button
     * handlers and the click router call it.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                    class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Empty override, so this hook draws nothing; the render method paints its own glass panel
     * instead.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Returns the first TRAINER_BATTLE or FINAL_BATTLE step in the linked arena whose target
     * matches npc.id after trimming, lowercasing and removing - and _, so Trainer-01 matches
     * trainer_01. Returns null with no arena, no npc id or no match. The visibility, click and
     * render code call it on each use, so it sees steps added since the last build.
     */
    private ArenaQuestStep getTrainerStep() {
        if (this.arena == null || this.npc == null || this.npc.id == null) {
            return null;
        }
        String npcIdClean = this.npc.id.trim().toLowerCase().replace("-", "").replace("_", "");
        for (ArenaQuestStep step : this.arena.questSteps) {
            if ("TRAINER_BATTLE".equalsIgnoreCase(step.type) || "FINAL_BATTLE".equalsIgnoreCase(step.type)) {
                if (step.targetNpcId != null) {
                    String stIdClean = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                    if (stIdClean.equals(npcIdClean)) {
                        return step;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves presetType to the next PRESET_TYPES entry, comparing it trimmed and lowercased. An
     * unknown value gives index -1 and lands on balanced, and fairy, the last entry, also wraps to
     * balanced.
     */
    private void cyclePresetType() {
        if (this.trainerConfig == null) return;
        String pt = this.trainerConfig.presetType.toLowerCase().trim();
        int idx = -1;
        for (int i = 0; i < PRESET_TYPES.length; i++) {
            if (PRESET_TYPES[i].equals(pt)) {
                idx = i;
                break;
            }
        }
        int nextIdx = (idx + 1) % PRESET_TYPES.length;
        this.trainerConfig.presetType = PRESET_TYPES[nextIdx];
    }

    /**
     * Gives the French label for a preset key. Unknown keys are returned as given, and null gives
     * empty text.
     */
    private String getPresetDisplayName(String preset) {
        if (preset == null) return "";
        String pt = preset.toLowerCase().trim();
        switch (pt) {
            case "balanced": return "Équilibré";
            case "normal": return "Normal";
            case "fire": return "Feu";
            case "water": return "Eau";
            case "grass": return "Plante";
            case "electric": return "Électrique";
            case "ice": return "Glace";
            case "fighting": return "Combat";
            case "poison": return "Poison";
            case "ground": return "Sol";
            case "flying": return "Vol";
            case "psychic": return "Psy";
            case "bug": return "Insecte";
            case "rock": return "Roche";
            case "ghost": return "Spectre";
            case "dragon": return "Dragon";
            case "steel": return "Acier";
            case "dark": return "Ténèbres";
            case "fairy": return "Fée";
            default: return preset;
        }
    }

    /**
     * The id prefix decides first, checked case-sensitively: receptionist_, trainer_ or master_.
     * Only when no prefix matches does the interaction type decide. An id trainer_x with type
     * arena_master is therefore a trainer. Anything else is custom.
     */
    private String getTemplateRole() {
        String role = "custom";
        if (this.npc.id != null) {
            if (this.npc.id.startsWith("receptionist_")) {
                role = "receptionist";
            } else if (this.npc.id.startsWith("trainer_")) {
                role = "trainer";
            } else if (this.npc.id.startsWith("master_")) {
                role = "master";
            }
        }
        if ("custom".equals(role) && this.npc.interactionType != null) {
            if ("arena_receptionist".equalsIgnoreCase(this.npc.interactionType)) {
                role = "receptionist";
            } else if ("arena_trainer".equalsIgnoreCase(this.npc.interactionType)) {
                role = "trainer";
            } else if ("arena_master".equalsIgnoreCase(this.npc.interactionType)) {
                role = "master";
            }
        }
        return role;
    }

    /**
     * Default player skin name by role: Blue for trainer, Red for master, and Steve for
     * receptionist and custom.
     */
    private String getTemplateDefaultSkinName() {
        String role = getTemplateRole();
        return "trainer".equals(role) ? "Blue" : ("master".equals(role) ? "Red" : "Steve");
    }

    /**
     * Fetches the skin library, lists each JSON object by url, name and source, and opens a
     * picker. Choosing a skin switches the NPC to upload mode with that URL and saves the NPC to
     * the server at once, without waiting for the main save. When the request completes, the cache
     * is updated and a chat confirmation is shown. A null library does nothing, and fetch errors
     * go to VelneZaDiagnostics.
     */
    public void openSkinLibraryPicker() {
        if (this.field_22787 == null) return;
        saveFieldsToModel();
        SkinApiClient.getInstance().fetchSkinLibrary().thenAccept(json -> {
            if (json == null) return;
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
            // Elements that are not JSON objects are skipped.
            for (JsonElement elem : json) {
                if (elem.isJsonObject()) {
                    JsonObject obj = elem.getAsJsonObject();
                    String url = obj.get("url").getAsString();
                    String name = obj.get("name").getAsString();
                    String source = obj.get("source").getAsString();
                    items.add(new LibrarySelectionScreen.SelectionItem(url, name, source));
                }
            }
            this.field_22787.execute(() -> {
                this.field_22787.method_1507(new AdminSelectionScreen(
                    this, "Bibliothèque de Skins", items, selectedUrl -> {
                        // 1. Update the NPC object locally
                        this.npc.skinMode = "upload";
                        this.npc.skinUrl = selectedUrl;
                        this.npc.calculatedSkinUrl = selectedUrl;
                        this.npc.playerName = null;
                        this.npc.playerUuid = null;
                        if (this.skinUrlField != null) {
                            this.skinUrlField.method_1852(selectedUrl);
                        }
                        
                        // 2. Save immediately to the server and refresh the client-side NPC cache
                        NpcRestClient restClient = VelneZaMod.getNpcRestClient();
                        if (restClient != null) {
                            restClient.saveNpc(this.npc).thenAccept(res -> {
                                NpcCache.put(this.npc);
                                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                                    this.field_22787.field_1724.method_7353(class_2561.method_43470("§a✓ Skin de PNJ '" + this.npc.displayName + "' mis à jour et sauvegardé !"), false);
                                }
                            });
                        }
                    }
                ));
            });
        }).exceptionally(ex -> {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", ex);
            return null;
        });
    }

    /**
     * Dims the whole screen and draws a 280 by 120 confirmation box centred on it. The confirm
     * area spans bx + 20 to bx + 130 and the cancel area bx + 150 to bx + 260, both 18 px high at
     * by + 94. handleDeleteConfirmClick recomputes these same rectangles, so the two must change
     * together.
     */
    private void renderDeleteConfirmPopup(class_332 ctx, int mx, int my) {
        int boxW = 280, boxH = 120;
        int bx = (this.field_22789 - boxW) / 2;
        int by = (this.field_22790 - boxH) / 2;

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);

        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xE01A1A24);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x60EF4444);

        ctx.method_25300(this.field_22793, "§c§lSUPPRIMER LE PNJ ?", bx + boxW / 2, by + 12, -1);
        ctx.method_25300(this.field_22793, "§fVoulez-vous vraiment supprimer", bx + boxW / 2, by + 35, -1);
        
        String npcText = "§fdéfinitivement le PNJ §b" + npc.id + " §f?";
        // A line wider than 260 px is scaled down to fit; a 325 px line is drawn at 260 / 325 =
        // 0.8. It is centred by translating to the midpoint and drawing at 0,0, and the transform
        // is restored afterwards.
        if (this.field_22793.method_1727(npcText) > boxW - 20) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(bx + boxW / 2.0, by + 50, 0.0);
            float scale = (boxW - 20) / (float) this.field_22793.method_1727(npcText);
            ctx.method_51448().method_22905(scale, scale, 1f);
            ctx.method_25300(this.field_22793, npcText, 0, 0, -1);
            ctx.method_51448().method_22909();
        } else {
            ctx.method_25300(this.field_22793, npcText, bx + boxW / 2, by + 50, -1);
        }

        int btnY = by + boxH - 26;

        boolean hovConf = mx >= bx + 20 && mx <= bx + 130 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 110, 18, 8, hovConf ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(this.field_22793, "CONFIRMER", bx + 75, btnY + 5, -1);

        boolean hovAnn = mx >= bx + boxW - 130 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + boxW - 130, btnY, 110, 18, 8, hovAnn ? 0x25FFFFFF : 0x15FFFFFF);
        ctx.method_25300(this.field_22793, "ANNULER", bx + boxW - 75, btnY + 5, -1);
    }

    /**
     * A click outside both buttons does nothing, and the popup stays open.
     */
    private void handleDeleteConfirmClick(double mx, double my) {
        int boxW = 280, boxH = 120;
        int bx = (this.field_22789 - boxW) / 2;
        int by = (this.field_22790 - boxH) / 2;
        int btnY = by + boxH - 26;

        if (mx >= bx + 20 && mx <= bx + 130 && my >= btnY && my <= btnY + 18) {
            playClickSound();
            deleteNpcAndClose();
            return;
        }
        if (mx >= bx + boxW - 130 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
            playClickSound();
            showDeleteConfirm = false;
            return;
        }
    }

    /**
     * Sends the delete request without waiting for its result. The cache entry is removed and the
     * parent screen returns at once, even when there is no REST client.
     */
    private void deleteNpcAndClose() {
        NpcRestClient clientRest = VelneZaMod.getNpcRestClient();
        if (clientRest != null) {
            clientRest.deleteNpc(this.npc.id);
        }
        NpcCache.remove(this.npc.id);
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }
}
