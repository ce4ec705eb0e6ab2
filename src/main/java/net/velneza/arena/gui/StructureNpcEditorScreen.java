/*
 * Edits one structure NPC and, when the NPC is linked to a trainer-battle quest step, that step's
 * trainer configuration, in a seven-tab editor whose widgets method_25426 rebuilds from scratch
 * after nearly every change. The constructor normalizes the NpcData in place, marks it global if a
 * global quest step targets it, parses the linked step's JSON condition into an NpcTrainerConfig,
 * and then takes a signature to detect unsaved edits. Typed values stay in the text fields until
 * sync copies them back. apply validates them, and saveToDraft writes the trainer JSON into the
 * step, stages the NPC through StructureEditMode and adds or removes its global dialogue step.
 * Each tab's widgets are collected into groups by their position in the child list, so only the
 * selected tab's group is shown.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureDialogueDraft;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureEditorApi;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPose;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureNpcEditorScreen extends class_437 {
    private static final Gson GSON = new Gson();
    /**
     * Tab titles, indexed the same way as groups and as the label switch in method_25394. Index 6
     * gets no widgets; its content is drawn as text.
     */
    private static final String[] TABS = {"Général", "Apparence", "Animations", "Interaction", "Trainer", "Position", "Associations"};
    /**
     * Pose ids cycled by the pose button through next() and turned back into an NpcPose with
     * NpcPose.fromId.
     */
    private static final String[] POSES = {"standing", "sitting_chair", "sitting_floor", "sit_ground_hi", "sleeping", "dead", "elytra", "custom"};
    /**
     * Interaction types cycled by the Interaction button. Each change also clears
     * interactionTarget.
     */
    private static final String[] INTERACTIONS = {"none", "dialogue", "arena_step", "arena_trainer", "arena_receptionist", "arena_master", "leaderboard", "structure_binding", "structure_guard", "warp", "warp_library"};
    /**
     * Team types cycled for generated trainers. The chosen value is written to both teamType and
     * presetType.
     */
    private static final String[] PRESETS = {"balanced", "normal", "fire", "water", "grass", "electric", "ice", "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"};

    /**
     * initial holds the signature taken at the end of construction, and requestClose compares
     * against it. npc is edited in place, not copied.
     */
    private final class_437 parent; private final NpcData npc; private final boolean isNew; private final String initial;
    /**
     * onStaged receives the id of the staged NPC, and onCancelled runs only when the screen closes
     * with no unsaved changes. w and h are the fixed panel size, while px and py are recomputed on
     * each rebuild to centre the panel.
     */
    private final java.util.function.Consumer<String> onStaged; private final Runnable onCancelled; private int tab; private int px; private int py; private int w = 470; private int h = 300;
    /**
     * trainerStep is an index into the arena's questSteps, and -1 means no linked battle step. The
     * default trainer is replaced when loadTrainer finds a linked step with parseable JSON.
     */
    private int trainerStep = -1; private String error = ""; private String identityPreview = ""; private boolean identityPreviewLoading; private NpcBattleEngine.NpcTrainerConfig trainer = new NpcBattleEngine.NpcTrainerConfig();
    /**
     * One widget list per tab, seven in all, matching TABS.length. A raw array is used because
     * Java cannot create an array of a generic type.
     */
    @SuppressWarnings("unchecked") private final List<class_339>[] groups = new List[]{new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    /**
     * These field references are null until the first rebuild, which is why sync returns early
     * when name is null.
     */
    private class_342 name; private class_342 display; private class_342 displayEn; private class_342 player; private class_342 uuid; private class_342 skin;
    private class_342 loop; private class_342 onLoad; private class_342 timed; private class_342 timedEvery; private class_342 proximity; private class_342 proximityTime;
    /**
     * pokemonSpecies and pokemonScale are only created when the Trainer tab is laid out for a
     * Pokémon opponent, so they are null until that layout has been built once.
     */
    private class_342 visVar; private class_342 visOp; private class_342 visValue; private class_342 target; private class_342 pokemonSpecies; private class_342 pokemonScale; private class_342 x;
    private class_342 y; private class_342 z; private class_342 yaw; private class_342 pitch; private class_4185 pose; private class_4185 skinMode; private class_4185 identityGroup; private class_4185 interaction; private class_4185 visibility; private class_4185 globalInteraction;
    private class_4185 trainerStepBtn; private class_4185 ai; private class_4185 preset; private class_4185 teamMode; private class_4185 trainerModel; private class_4185 teamSizeButton; private class_4185 customLevel;
    private class_4185 customLevelValue; private class_4185 trainerAppearance; private class_4185 trainerRandomName; private class_4185 pokemonShiny;

    /**
     * Convenience constructors supply no-op callbacks, start on tab 0 and have no pre-linked
     * trainer step.
     */
    public StructureNpcEditorScreen(class_437 parent, NpcData source, boolean isNew) { this(parent, source, isNew, id -> {}, () -> {}, 0, null); }
    public StructureNpcEditorScreen(class_437 parent, NpcData source, boolean isNew, java.util.function.Consumer<String> onStaged, Runnable onCancelled) {
        this(parent, source, isNew, onStaged, onCancelled, 0, null); }
    public StructureNpcEditorScreen(class_437 parent, NpcData source, boolean isNew, java.util.function.Consumer<String> onStaged, Runnable onCancelled, int initialTab) {
        this(parent, source, isNew, onStaged, onCancelled, initialTab, null); }
    public StructureNpcEditorScreen(class_437 parent, NpcData source, boolean isNew, java.util.function.Consumer<String> onStaged,
                                    Runnable onCancelled, int initialTab, ArenaQuestStep initiallyLinkedTrainerStep) {
        // Order matters here. normalize runs first so that loadTrainer can call isBlank on
        // identityGroupId without a null check. The tab index is clamped to the valid range, so
        // initialTab 9 opens tab 6 and -2 opens tab 0.
        super(class_2561.method_43470("Structure NPC Editor")); this.parent = parent; this.npc = source; this.isNew = isNew; this.onStaged = onStaged; this.onCancelled = onCancelled; this.tab = Math.max(0, Math.min(TABS.length - 1, initialTab)); normalize(); deriveGlobalScope(); loadTrainer();
        // The caller's step is only a fallback, used when loadTrainer found no battle step
        // targeting this NPC. The step must be in the arena list and be of type TRAINER_BATTLE or
        // FINAL_BATTLE.
        if (trainerStep < 0 && initiallyLinkedTrainerStep != null && StructureEditMode.arena() != null) {
            int candidate = StructureEditMode.arena().questSteps.indexOf(initiallyLinkedTrainerStep);
            if (candidate >= 0 && ("TRAINER_BATTLE".equalsIgnoreCase(initiallyLinkedTrainerStep.type)
                    || "FINAL_BATTLE".equalsIgnoreCase(initiallyLinkedTrainerStep.type))) trainerStep = candidate;
        }
        // The snapshot is taken after all normalization, so defaults filled in by the constructor
        // do not count as unsaved changes.
        initial = signature();
    }

    /**
     * Only ever sets globalInteraction to true and never clears it. The id comparison ignores case
     * and uses String.valueOf, so a null targetNpcId becomes the text "null" rather than throwing.
     */
    private void deriveGlobalScope() {
        ArenaDefinition arena = StructureEditMode.arena();
        if (arena == null || arena.questSteps == null || npc.id == null) return;
        for (ArenaQuestStep step : arena.questSteps) {
            if (step.globalDuringAttempt && npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId))) {
                npc.globalInteraction = true;
                return;
            }
        } }
    /**
     * Fills null fields with defaults so the rest of the screen can read them without null checks.
     * The Pokémon scale is clamped to 0.25..4.0, with zero or negative treated as 1.0: 0 becomes
     * 1.0, 0.1 becomes 0.25 and 6 becomes 4.0.
     */
    private void normalize() {
        if (npc.name == null) npc.name = "NPC"; if (npc.displayName == null) npc.displayName = npc.name;
        if (npc.skinMode == null) npc.skinMode = "player"; if (npc.appearanceMode == null) npc.appearanceMode = "TRAINER";
        if (npc.identityGroupId == null) npc.identityGroupId = "";
        if (npc.pokemonSpecies == null) npc.pokemonSpecies = ""; if (npc.pokemonForm == null) npc.pokemonForm = ""; if (npc.pokemonAspects == null) npc.pokemonAspects = new ArrayList<>(); npc.pokemonScale = Math.max(0.25, Math.min(4.0, npc.pokemonScale <= 0 ? 1.0 : npc.pokemonScale)); if (npc.pose == null) npc.pose = NpcPose.STANDING;
        if (npc.interactionType == null) npc.interactionType = "none"; if (npc.visibilityCondOp == null) npc.visibilityCondOp = "==";
        if (npc.timedInterval <= 0) npc.timedInterval = 90; if (npc.proximityAnimTime <= 0) npc.proximityAnimTime = 30;
        // While an arena is being edited, structureId is always replaced by that arena's canonical
        // id. Otherwise the existing value is kept.
        npc.structureId = StructureEditMode.arena() == null ? npc.structureId : StructureEditMode.arena().canonicalId(); }
    /**
     * Links to the first TRAINER_BATTLE or FINAL_BATTLE step whose targetNpcId exactly equals the
     * NPC id. The step's completionCondition holds the trainer JSON, which may be followed by a
     * "|gives_item:" reward suffix that saveToDraft later reattaches.
     */
    private void loadTrainer() {
        ArenaDefinition arena = StructureEditMode.arena();
        if (arena == null) return;
        for (int i = 0; i < arena.questSteps.size(); i++) {
            ArenaQuestStep step = arena.questSteps.get(i);
            if (!("TRAINER_BATTLE".equalsIgnoreCase(step.type) || "FINAL_BATTLE".equalsIgnoreCase(step.type))
                    || npc.id == null || !npc.id.equals(step.targetNpcId)) continue;
            trainerStep = i;
            try {
                // The reward suffix is cut off before parsing, so "{...}|gives_item:x" is parsed
                // as just "{...}".
                String raw = val(step.completionCondition); int reward = raw.indexOf("|gives_item:");
                if (reward >= 0) raw = raw.substring(0, reward);
                // If parsing fails, the exception is swallowed and the default trainer is kept,
                // but trainerStep stays set to the matching step.
                JsonObject source = JsonParser.parseString(raw).getAsJsonObject();
                trainer = GSON.fromJson(source, NpcBattleEngine.NpcTrainerConfig.class);
                // Configs saved without transformationPolicyVersion are upgraded to version 1 with
                // the "mega" transformation switched on.
                if (!source.has("transformationPolicyVersion")) {
                    trainer.transformationPolicyVersion = 1;
                    trainer.transformations.put("mega", true);
                }
            } catch (Exception ignored) { } break; }
        // These defaults run whether or not a step was found, so the trainer and its team are
        // never null afterwards.
        if (trainer == null) trainer = new NpcBattleEngine.NpcTrainerConfig();
        if (trainer.team == null) trainer.team = new ArrayList<>();
        // A blank generator becomes CLASSIC_TYPE, and the branch just below then forces the
        // SPECIFIC model "specific_1" for it.
        if (trainer.teamGenerator == null || trainer.teamGenerator.isBlank()) trainer.teamGenerator = "CLASSIC_TYPE";
        if ("POKEMON_SOLO".equalsIgnoreCase(trainer.teamGenerator)) npc.appearanceMode = "POKEMON";
        if ("SAFARI_WILD_AUTO".equalsIgnoreCase(trainer.teamGenerator)) {
            trainer.modelMode = "RANDOM"; trainer.modelId = "";
        } else if ("CLASSIC_TYPE".equalsIgnoreCase(trainer.teamGenerator)) {
            trainer.modelMode = "SPECIFIC"; trainer.modelId = "specific_1";
        }
        // Generated teams are always single-format battles with a SET style and no team preview.
        if (generatedTrainer()) { trainer.format = "SINGLE"; trainer.battleStyle = "SET"; trainer.teamPreview = false; }
        // A non-blank identity group forces automatic naming, and the result is mirrored back into
        // the trainer so both objects agree.
        npc.randomTrainerName = !npc.identityGroupId.isBlank() || trainer.randomTrainerName;
        trainer.randomTrainerName = npc.randomTrainerName;
        trainer.trainerTier = Math.max(1, Math.min(5, trainer.trainerTier));
        // When teamSize is missing it falls back to the tier, and both values are clamped to 1..5.
        // For example, teamSize 0 with tier 3 gives 3, and teamSize 7 gives 5.
        trainer.teamSize = Math.max(1, Math.min(5, trainer.teamSize <= 0 ? trainer.trainerTier : trainer.teamSize));
        trainer.minimumLevel = Math.max(1, Math.min(100, trainer.minimumLevel));
        if (trainer.levelMode == null) trainer.levelMode = "REAL";
        // An empty teamType is taken from the older presetType field, or "balanced" when that is
        // null too.
        if (trainer.teamType == null || trainer.teamType.isBlank()) trainer.teamType = trainer.presetType == null ? "balanced" : trainer.presetType;
        if (trainer.modelMode == null || trainer.modelMode.isBlank()) trainer.modelMode = "RANDOM"; }

    /**
     * Rebuilds every widget from the current npc and trainer state. For each tab, mark records the
     * child count before that tab's widgets are added, and capture(tab, mark) then moves
     * everything added since into that tab's group.
     */
    @Override protected void method_25426() {
        method_37067(); for (List<class_339> g : groups) g.clear(); px = field_22789 / 2 - w / 2; py = field_22790 / 2 - h / 2; int fx = px + 145;
        int fw = w - 165; int cy = py + 62; boolean ro = StructureEditMode.isReadOnly();
        // The preview is fetched only when a group is set, no preview is cached and no request is
        // in flight. This stops each rebuild from sending another request.
        if (!npc.identityGroupId.isBlank() && identityPreview.isBlank() && !identityPreviewLoading) loadIdentityPreview();
        int mark;

        mark = method_25396().size(); name = field(fx, cy, fw, npc.name); display = field(fx, cy + 24, fw, npc.displayName); displayEn = field(fx, cy + 48, fw, val(npc.displayNameEn)); capture(0, mark);
        // The skin-mode button toggles between "player" and "upload". Any other stored value also
        // becomes "player".
        mark = method_25396().size(); skinMode = button(fx, cy, fw, label(npc.skinMode), p -> { npc.skinMode = "player".equals(npc.skinMode) ? "upload" : "player"; method_25426(); });
        player = field(fx, cy + 26, fw, val(npc.playerName)); uuid = field(fx, cy + 50, fw, val(npc.playerUuid)); skin = field(fx, cy + 74, fw, val(npc.skinUrl));
        // Cycles the pose. next() maps an unknown id to the first entry, "standing".
        button(fx, cy + 100, fw, "Bibliothèque de skins", p -> openSkinLibrary()); pose = button(fx, cy + 126, fw, label(npc.pose.id), p -> { npc.pose = NpcPose.fromId(next(POSES, npc.pose.id)); method_25426(); });
        identityGroup = button(fx, cy + 152, fw, pokemonTrainer() ? "Groupes indisponibles pour Pokémon"
                : (npc.identityGroupId.isBlank() ? "Identité : apparence fixe/historique" : "Identité : " + npc.identityGroupId),
                p -> chooseIdentityGroup());
        // Identity groups are only for human NPCs, so the button is disabled for Pokémon
        // opponents. apply also rejects that combination.
        identityGroup.field_22763 = !pokemonTrainer();
        // The custom-pose settings button exists only while the pose is CUSTOM. It opens a
        // separate pose screen that edits the same npc.
        if (npc.pose == NpcPose.CUSTOM) button(fx, cy + 176, fw, "Réglage pose personnalisée…", p -> field_22787.method_1507(new StructureNpcPoseScreen(this, npc))); capture(1, mark);
        mark = method_25396().size(); loop = field(fx, cy, fw, val(npc.animationPose)); onLoad = field(fx, cy + 24, fw, val(npc.onLoadAnim));
        timed = field(fx, cy + 48, fw, val(npc.timedAnim)); timedEvery = field(fx, cy + 72, fw, String.valueOf(npc.timedInterval));
        proximity = field(fx, cy + 96, fw, val(npc.proximityAnim)); proximityTime = field(fx, cy + 120, fw, String.valueOf(npc.proximityAnimTime));
        button(fx, cy + 146, fw, "Choisir une animation…", p -> openAnimationPicker()); capture(2, mark);
        // Changing the interaction type clears the target, so an id picked for one type is not
        // kept under another.
        mark = method_25396().size(); interaction = button(fx, cy, fw, label(npc.interactionType), p -> { npc.interactionType = next(INTERACTIONS, npc.interactionType); npc.interactionTarget = ""; method_25426(); });
        // The target field is 75 pixels narrower than the row to leave room for the 70-pixel
        // picker button and a 5-pixel gap.
        target = field(fx, cy + 26, fw - 75, val(npc.interactionTarget)); button(fx + fw - 70, cy + 25, 70, "Choisir…", p -> chooseTarget());
        // Toggles whether the NPC's interaction is global during an attempt. saveToDraft applies
        // this to the linked battle step or to a global dialogue step.
        globalInteraction = button(fx, cy + 54, fw, npc.globalInteraction ? "Portée : GLOBALE pendant l’épreuve" : "Portée : LIÉE au graphe",
                p -> { npc.globalInteraction = !npc.globalInteraction; method_25426(); });
        visibility = button(fx, cy + 80, fw, npc.visibilityDefault ? "Invisible par défaut" : "Visible par défaut", p -> { npc.visibilityDefault = !npc.visibilityDefault; method_25426(); });
        visVar = field(fx, cy + 108, fw, val(npc.visibilityCondVar)); visOp = field(fx, cy + 132, 55, val(npc.visibilityCondOp));
        visValue = field(fx + 60, cy + 132, fw - 60, val(npc.visibilityCondVal));
        // At most one row of type-specific actions is added at cy+160. Dialogue gets create and
        // edit, arena_step gets an edit button only when its step names a dialogue_id, and
        // structure_guard opens the guard editor.
        if ("dialogue".equals(npc.interactionType)) { button(fx, cy + 160, (fw - 5) / 2, "Créer…", p -> createDialogue()); button(fx + (fw + 5) / 2, cy + 160, (fw - 5) / 2, "Modifier…", p -> editDialogue()); }
        else if ("arena_step".equals(npc.interactionType) && !presetDialogueId().isBlank()) {
            button(fx, cy + 160, fw, "Modifier le dialogue de l'étape…", p -> editPresetDialogue());
        } else if ("structure_guard".equals(npc.interactionType)) {
            button(fx, cy + 160, fw, "Configurer cône et patrouille…",
                    p -> field_22787.method_1507(new StructureGuardEditorScreen(this, npc, StructureEditMode.guardForNpc(npc.id))));
        } capture(3, mark);
        // The first row is split 3:2. With fw 305, the step button is (300)*3/5 = 180 wide and the
        // dialogue button starts 185 pixels in, 120 wide.
        mark = method_25396().size(); trainerStepBtn = button(fx, cy, (fw - 5) * 3 / 5, trainerStepLabel(), p -> chooseTrainerStep());
        // sync runs before leaving because the fields are recreated from npc when this screen is
        // shown again, so unsynced typed text would be lost.
        button(fx + (fw - 5) * 3 / 5 + 5, cy, fw - ((fw - 5) * 3 / 5 + 5), "Dialogue avant…", p -> {
            sync();
            field_22787.method_1507(new StructurePreBattleDialogueEditorScreen(this, trainer));
        });
        trainerAppearance = button(fx, cy + 26, (fw - 5) / 2, pokemonTrainer() ? "App. POKÉMON" : "App. DRESSEUR", p -> {
            setPokemonTrainer(!pokemonTrainer()); method_25426(); });
        trainerRandomName = button(fx + (fw + 5) / 2, cy + 26, (fw - 5) / 2, (npc.randomTrainerName ? "☑ " : "☐ ")
                + (npc.identityGroupId.isBlank() ? "Nom auto" : "Identité groupe"), p -> {
            // Automatic naming cannot be switched off while an identity group is set. The click
            // only shows an error.
            if (!npc.identityGroupId.isBlank()) { error = "Retirez d'abord le groupe dans Apparence."; return; }
            npc.randomTrainerName = !npc.randomTrainerName; trainer.randomTrainerName = npc.randomTrainerName; method_25426(); });
        if (pokemonTrainer()) {
            // Pokémon opponents always use AI level 5, as set by setPokemonTrainer and
            // normalizeSoloTrainer, so this button is display-only and disabled.
            ai = button(fx, cy + 52, fw, "Difficulté IA : MAXIMUM (5/5)", p -> {}); ai.field_22763 = false;
            pokemonSpecies = field(fx, cy + 78, fw - 78, pokemonSpecies());
            button(fx + fw - 73, cy + 78, 73, net.velneza.util.LanguageUtil.isEnglish() ? "Browse…" : "Choisir…", p -> {
                // The species picker's callback applies the chosen id, which may also rename the
                // NPC, and then rebuilds.
                sync(); field_22787.method_1507(new StructurePokemonSpeciesPickerScreen(this, pokemonSpecies(), id -> {
                    applyPokemonSpeciesSelection(id); method_25426(); }));
            });
            // Level steps up by 5 and is capped at 100, then wraps to 1: 95 goes to 100 and then
            // 1, and 98 goes to 100.
            customLevelValue = button(fx, cy + 104, (fw - 5) / 2, "Niveau " + pokemonLevel(), p -> {
                setPokemonLevel(pokemonLevel() >= 100 ? 1 : Math.min(100, pokemonLevel() + 5)); method_25426(); });
            // Toggles the random-shiny flag on both the trainer and the npc so the two stay in
            // step.
            pokemonShiny = button(fx + (fw + 5) / 2, cy + 104, (fw - 5) / 2, (trainer.pokemonRandomShiny ? "☑ " : "☐ ") + "Shiny 1/4096", p -> {
                trainer.pokemonRandomShiny = !trainer.pokemonRandomShiny; npc.pokemonRandomShiny = trainer.pokemonRandomShiny; method_25426(); });
            // sync first, so the step of 0.25 applies to a value typed into the scale field. The
            // result stays within 0.25..4.0.
            button(fx, cy + 132, 42, "−0,25", p -> { sync(); npc.pokemonScale = Math.max(0.25, npc.pokemonScale - 0.25); method_25426(); });
            pokemonScale = field(fx + 47, cy + 132, 65, formatScale(npc.pokemonScale));
            button(fx + 117, cy + 132, 42, "+0,25", p -> { sync(); npc.pokemonScale = Math.min(4.0, npc.pokemonScale + 0.25); method_25426(); });
            button(fx + 164, cy + 132, fw - 164, "Réinitialiser 1×", p -> { npc.pokemonScale = 1.0; method_25426(); });
            button(fx, cy + 158, fw, "Configurer le Pokémon…", p -> { sync(); editPokemon(0); });
        } else {
            // AI level cycles 1, 2, 3, 4, 5 and back to 1, and the tier is kept equal to it.
            ai = button(fx, cy + 52, (fw - 5) / 2, "Tier / IA : " + trainer.aiLevel, p -> {
                trainer.aiLevel = trainer.aiLevel % 5 + 1; trainer.trainerTier = trainer.aiLevel; method_25426(); });
            // Team size cycles through 1..5 the same way. An out-of-range value such as 7 becomes
            // 3 (7 % 5 + 1).
            teamSizeButton = button(fx + (fw + 5) / 2, cy + 52, (fw - 5) / 2, "Équipe : " + trainer.teamSize, p ->
                    { trainer.teamSize = trainer.teamSize % 5 + 1; method_25426(); });
            teamMode = button(fx, cy + 78, (fw - 5) / 2, generatedTrainer() ? "Équipe générée" : "Équipe personnalisée", p -> {
                cycleTrainerTeamMode(); method_25426(); });
            trainerModel = button(fx + (fw + 5) / 2, cy + 78, (fw - 5) / 2, trainerModelLabel(), p -> {
                cycleTrainerModel(); method_25426(); });
            // The type only changes while the team is generated. For custom teams the click just
            // rebuilds.
            preset = button(fx, cy + 104, (fw - 5) / 2, generatedTrainer() ? "Type : " + trainer.teamType : "Équipe personnalisée", p -> {
                if (generatedTrainer()) { trainer.teamType = next(PRESETS, trainer.teamType); trainer.presetType = trainer.teamType; }
                method_25426(); });
            // Toggles between HIGHEST_PLAYER and FIXED. Any other mode, such as the loaded default
            // REAL, switches to HIGHEST_PLAYER.
            customLevel = button(fx + (fw + 5) / 2, cy + 104, (fw - 5) / 2, "HIGHEST_PLAYER".equalsIgnoreCase(trainer.levelMode) ? "Plus haut joueur" : "Niveau fixe", p -> {
                trainer.levelMode = "HIGHEST_PLAYER".equalsIgnoreCase(trainer.levelMode)
                        ? "FIXED" : "HIGHEST_PLAYER"; method_25426(); });
            customLevelValue = button(fx, cy + 130, fw, ("HIGHEST_PLAYER".equalsIgnoreCase(trainer.levelMode)
                    ? "Minimum : " : "Niveau : ") + ("HIGHEST_PLAYER".equalsIgnoreCase(trainer.levelMode)
                    ? trainer.minimumLevel : trainer.fixedLevel), p -> {
                // The value edited depends on the mode: minimumLevel under HIGHEST_PLAYER,
                // otherwise fixedLevel. Both use the same +5 cycle that wraps from 100 back to 1.
                if ("HIGHEST_PLAYER".equalsIgnoreCase(trainer.levelMode)) trainer.minimumLevel = trainer.minimumLevel >= 100 ? 1 : Math.min(100, trainer.minimumLevel + 5);
                else trainer.fixedLevel = trainer.fixedLevel >= 100 ? 1 : Math.min(100, trainer.fixedLevel + 5);
                method_25426(); });
            // Five slots in two columns. Slot i goes to column i % 2 and row i / 2, so slot 3 is
            // in the right column of the second row. Empty slots show a "+ Pokémon" label.
            for (int i = 0; i < 5; i++) { int slot = i; String text = i < trainer.team.size() ? trainer.team.get(i).species + " L" + trainer.team.get(i).level : "+ Pokémon " + (i + 1);
                class_4185 pokemon = button(fx + (i % 2) * (fw / 2 + 2), cy + 156 + (i / 2) * 23, fw / 2 - 2, text, p -> editPokemon(slot));
                // Slots are disabled for generated teams, whose members are not edited by hand.
                pokemon.field_22763 = !generatedTrainer(); }
        } capture(4, mark);
        mark = method_25396().size(); x = field(fx, cy, fw, num(npc.x)); y = field(fx, cy + 24, fw, num(npc.y)); z = field(fx, cy + 48, fw, num(npc.z));
        yaw = field(fx, cy + 72, fw, num(npc.yaw)); pitch = field(fx, cy + 96, fw, num(npc.pitch));
        // Validates first and only then saves with move=true, which starts a move for existing
        // NPCs.
        button(fx, cy + 124, fw, "Replacer précisément dans le monde", p -> { if (apply()) saveToDraft(true); });
        // apply is called here to copy the field values, including the typed coordinates, into npc
        // before the move starts.
        button(fx, cy + 150, fw, "Centrer la caméra sur le PNJ", p -> { apply(); StructureEditMode.beginMove(npc); }); capture(5, mark);
        // Tab buttons are created in setVisibility, after every capture call, so they are in no
        // group. In read-only mode they stay usable while every tab widget is disabled.
        setVisibility(); if (ro) for (List<class_339> g : groups) for (class_339 w : g) w.field_22763 = false;
        // In read-only mode the main button only closes; otherwise it validates and saves. It is
        // 125 wide when the delete button shares the row, otherwise 150.
        method_37063(class_4185.method_46430(class_2561.method_43470(ro ? "Fermer" : "Ajouter au brouillon"), p -> {
            if (ro) field_22787.method_1507(parent); else if (apply()) saveToDraft(false); }).method_46434(px + 18, py + h - 30, !isNew && !ro ? 125 : 150, 20).method_46431());
        // Delete is only offered for an existing NPC in an editable session. The request goes to
        // StructureComponentDeletion with the parent screen.
        if (!isNew && !ro) method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer…"), p -> StructureComponentDeletion.requestNpc(parent, StructureEditMode.arena(), npc, () -> {})).method_46434(px + 148, py + h - 30, 120, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), p -> requestClose()).method_46434(px + w - 143, py + h - 30, 125, 20).method_46431());
    }

    /**
     * Creates a 19-pixel-high text field that holds up to 500 characters, preset to the given
     * value and added as a child.
     */
    private class_342 field(int x, int y, int w, String value) { class_342 e = new class_342(field_22793, x, y, w, 19, class_2561.method_43473()); e.method_1880(500); e.method_1852(value); method_37063(e); return e; }
    private class_4185 button(int x, int y, int w, String text, java.util.function.Consumer<class_4185> action) { class_4185 b = class_4185.method_46430(class_2561.method_43470(text), action::accept).method_46434(x, y, w, 20).method_46431(); method_37063(b); return b; }
    /**
     * Collects every class_339 child added since the index from. This relies on children being
     * added in order and on the list having been cleared at the start of the rebuild.
     */
    private void capture(int group, int from) { for (int i = from; i < method_25396().size(); i++) if (method_25396().get(i) instanceof class_339 w) groups[group].add(w); }
    /**
     * Hides every tab widget, adds the seven tab buttons, then shows only the current tab's group.
     * The buttons' x is px+8+i*454/7 for w 470, so tab 3 sits 194 pixels in, and each is 62 wide.
     * Clicking a tab syncs first so typed text survives the rebuild.
     */
    private void setVisibility() { for (List<class_339> g : groups) for (class_339 w : g) w.field_22764 = false; for (int i = 0; i < TABS.length; i++) { int selected = i; class_4185 b = button(px + 8 + i * (w - 16) / TABS.length, py + 34, (w - 16) / TABS.length - 2, TABS[i], p -> { sync(); tab = selected; method_25426(); }); b.field_22764 = true; } for (class_339 w : groups[tab]) w.field_22764 = true; }
    private void sync() {
        if (name == null) return;
        // Names, identifiers and text values are trimmed before being stored.
        npc.name = name.method_1882().trim(); npc.displayName = display.method_1882().trim(); npc.displayNameEn = displayEn.method_1882().trim();
        npc.playerName = player.method_1882().trim(); npc.playerUuid = uuid.method_1882().trim();
        // In player skin mode the skin URL is always cleared, whatever the field holds.
        npc.skinUrl = "player".equalsIgnoreCase(npc.skinMode) ? "" : skin.method_1882().trim();
        if (pokemonSpecies != null && pokemonTrainer()) {
            // Species ids are lowercased with the ROOT locale and copied into the single team
            // entry, so the npc and the trainer name the same Pokémon.
            npc.pokemonSpecies = pokemonSpecies.method_1882().trim().toLowerCase(java.util.Locale.ROOT);
            ensureSoloPokemon(); trainer.team.get(0).species = npc.pokemonSpecies;
        }
        // An unparseable scale keeps the previous value, and the result is clamped to 0.25..4.0.
        if (pokemonScale != null) npc.pokemonScale = Math.max(0.25, Math.min(4.0, decimal(pokemonScale, npc.pokemonScale)));
        // blank() stores empty fields as null. The interval is clamped to 1..86400 with 90 as the
        // fallback, so "0" gives 1 and "abc" gives 90.
        npc.animationPose = blank(loop); npc.onLoadAnim = blank(onLoad); npc.timedAnim = blank(timed); npc.timedInterval = integer(timedEvery, 1, 86400, 90);
        npc.proximityAnim = blank(proximity); npc.proximityAnimTime = integer(proximityTime, 1, 3600, 30); npc.interactionTarget = target.method_1882().trim();
        npc.visibilityCondVar = blank(visVar); npc.visibilityCondOp = visOp.method_1882().trim(); npc.visibilityCondVal = blank(visValue);
        // A coordinate that fails to parse keeps the NPC's current value, so an invalid entry
        // never moves the NPC.
        npc.x = decimal(x, npc.x); npc.y = decimal(y, npc.y); npc.z = decimal(z, npc.z); npc.yaw = (float) decimal(yaw, npc.yaw); npc.pitch = (float) decimal(pitch, npc.pitch); }
    /**
     * Syncs and then checks the rules in order. The first failing rule sets error and returns
     * false, and nothing is saved.
     */
    private boolean apply() {
        // An identity group forces automatic naming before the checks below, so the naming rule
        // can never fail for grouped NPCs.
        sync(); if (!npc.identityGroupId.isBlank()) { npc.randomTrainerName = true; trainer.randomTrainerName = true; }
        if (npc.name.isBlank() || npc.displayName.isBlank()) { error = "Nom interne et affiché obligatoires"; return false; }
        // A Pokémon species must be 1..80 characters from lowercase letters, digits, underscore,
        // dot, colon and hyphen, so "minecraft:pikachu" passes and "Mr Mime" fails.
        if (pokemonTrainer() && !npc.pokemonSpecies.matches("[a-z0-9_.:-]{1,80}")) { error = "Espèce Pokémon invalide"; return false; }
        if (pokemonTrainer() && !npc.identityGroupId.isBlank()) { error = "Les groupes d'identité sont réservés aux PNJ humains"; return false; }
        // A Pokémon opponent needs a linked battle step unless it is a structure guard.
        if (pokemonTrainer() && trainerStep < 0 && !"structure_guard".equals(npc.interactionType)) { error = "Choisissez une étape Trainer pour ce Pokémon"; return false; }
        if (npc.randomTrainerName && npc.identityGroupId.isBlank() && trainerStep < 0) { error = "Le nom automatique nécessite une étape Trainer"; return false; }
        if ("dialogue".equals(npc.interactionType) && val(npc.interactionTarget).isBlank()) { error = "Choisissez ou créez un dialogue"; return false; }
        // Warp names must be 1..64 letters, digits, underscores or hyphens.
        if ("warp".equals(npc.interactionType) && !val(npc.interactionTarget).matches("[A-Za-z0-9_-]{1,64}")) { error = "Nom de warp invalide"; return false; }
        // warp_library has no target, so any leftover target is cleared rather than rejected.
        if ("warp_library".equals(npc.interactionType)) npc.interactionTarget = "";
        if ("leaderboard".equals(npc.interactionType) && val(npc.leaderboardType).isBlank()) { error = "Choisissez un classement"; return false; }
        return true; }
    /**
     * Takes a StructureEditMode checkpoint before any change. The trainer is normalized before
     * being serialized into the step, the NPC is staged, and only then is the step pointed at the
     * id the staging returned.
     */
    private void saveToDraft(boolean move) {
        StructureEditMode.checkpoint(); trainer.randomTrainerName = npc.randomTrainerName;
        if (pokemonTrainer()) normalizeSoloTrainer(); else normalizeGenericTrainerForSave();
        // trainerStep is checked against the current list size before use, and saving without a
        // valid index skips the step write.
        ArenaDefinition arena = StructureEditMode.arena(); if (trainerStep >= 0 && trainerStep < arena.questSteps.size()) { ArenaQuestStep step = arena.questSteps.get(trainerStep);
            // A linked battle step overrides the interaction: FINAL_BATTLE gives arena_master, any
            // other battle step gives arena_trainer, and the target becomes the arena's canonical
            // id.
            npc.interactionType = "FINAL_BATTLE".equalsIgnoreCase(step.type) ? "arena_master" : "arena_trainer"; npc.interactionTarget = arena.canonicalId();
            String previous = val(step.completionCondition); int reward = previous.indexOf("|gives_item:");
            // Keeps the existing reward suffix. "{old}|gives_item:x" becomes the new trainer JSON
            // followed by "|gives_item:x".
            step.completionCondition = GSON.toJson(trainer) + (reward >= 0 ? previous.substring(reward) : ""); }
        String targetId;
        // New NPCs get their id from beginPlacement, while existing NPCs are staged as an update
        // and keep their own id.
        if (isNew) targetId = StructureEditMode.beginPlacement(npc); else { StructureEditMode.stageUpdate(npc, false); targetId = npc.id; }
        // The step is retargeted to the staged id and its global flag is applied, which may detach
        // it from the graph.
        if (trainerStep >= 0 && trainerStep < arena.questSteps.size()) { ArenaQuestStep step = arena.questSteps.get(trainerStep); step.targetNpcId = targetId; setGlobalScope(arena, step, npc.globalInteraction); StructureEditMode.markDefinitionDirty(); }
        else if ("dialogue".equalsIgnoreCase(npc.interactionType)) {
            // Looks for an existing global step already pointing at this NPC, comparing ids
            // without regard to case.
            ArenaQuestStep global = arena.questSteps.stream().filter(step -> step.globalDuringAttempt && npc.id != null
                    && npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId))).findFirst().orElse(null);
            if (npc.globalInteraction) {
                // A new global step gets a random UUID, the order number after the last step and a
                // fixed graph position of 100,100.
                if (global == null) { global = new ArenaQuestStep(); global.stepId = java.util.UUID.randomUUID();
                    global.order = arena.questSteps.size() + 1; global.x = 100; global.y = 100; arena.questSteps.add(global); }
                global.type = "DIALOGUE"; global.label = npc.displayName; global.labelEn = npc.displayNameEn;
                // The global step stores the dialogue id as its completion condition and takes its
                // labels from the display names.
                global.targetNpcId = targetId; global.completionCondition = npc.interactionTarget; setGlobalScope(arena, global, true);
                StructureEditMode.markDefinitionDirty();
            } else if (global != null) { arena.questSteps.remove(global); StructureEditMode.markDefinitionDirty(); }
        }
        // Callers hear about every save through onStaged. For a new NPC nothing else happens here;
        // an existing one either starts a move or returns to the parent screen.
        onStaged.accept(targetId); if (isNew) return; if (move) StructureEditMode.beginMove(npc); else if (field_22787 != null) field_22787.method_1507(parent);
    }
    /**
     * Marking a step global detaches it from the graph. Its id is removed from every step's
     * nextNodeIds and its own outgoing links are cleared. Clearing the flag does not restore those
     * links.
     */
    private static void setGlobalScope(ArenaDefinition arena, ArenaQuestStep step, boolean global) {
        step.globalDuringAttempt = global; if (!global) return; String id = step.getStepIdStr();
        for (ArenaQuestStep candidate : arena.questSteps) if (candidate.nextNodeIds != null) candidate.nextNodeIds.remove(id);
        step.nextNodeIds.clear(); }
    /**
     * Compares a fresh signature, taken after sync, with the one from construction. Unchanged or
     * read-only sessions run onCancelled and close; otherwise a confirm screen offers to validate
     * and save.
     */
    private void requestClose() { sync(); if (signature().equals(initial) || StructureEditMode.isReadOnly()) { onCancelled.run(); field_22787.method_1507(parent); }
        else field_22787.method_1507(new StructureUnsavedConfirmScreen(this, parent, () -> { if (apply()) saveToDraft(false); }, onCancelled)); }
    @Override public void method_25419() { requestClose(); }
    /**
     * Opens a picker that matches the interaction type. Dialogues are limited to active drafts,
     * and every selection writes the chosen id into interactionTarget and rebuilds.
     */
    private void chooseTarget() { sync(); String type = npc.interactionType; if ("dialogue".equals(type)) field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue Structure",
            StructureEditMode.dialogues().stream().filter(v -> v.active).map(v -> new LibrarySelectionScreen.SelectionItem(v.id, v.displayName(), v.displayDescription())).toList(), selected -> { npc.interactionTarget = selected; method_25426(); }));
        else if ("arena_step".equals(type)) field_22787.method_1507(new AdminSelectionScreen(this, "Étape du graphe", StructureEditMode.arena().questSteps.stream()
                .map(v -> new LibrarySelectionScreen.SelectionItem(v.getStepIdStr(), v.displayLabel(), v.type)).toList(), selected -> { npc.interactionTarget = selected; method_25426(); }));
        else if ("warp".equals(type)) { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); ArenaDefinition arena = StructureEditMode.arena();
            // Offers the arena's start warp and its structure warp. The structure warp is skipped
            // when it equals the start warp, ignoring case.
            if (arena != null && arena.warpStart != null && !arena.warpStart.isBlank()) items.add(new LibrarySelectionScreen.SelectionItem(arena.warpStart, "Warp de départ", arena.warpStart));
            if (arena != null && arena.warpStructure != null && !arena.warpStructure.isBlank() && !arena.warpStructure.equalsIgnoreCase(arena.warpStart))
                items.add(new LibrarySelectionScreen.SelectionItem(arena.warpStructure, "Warp Structure", arena.warpStructure));
            field_22787.method_1507(new AdminSelectionScreen(this, "Warp du PNJ", items, selected -> { npc.interactionTarget = selected; method_25426(); })); }
    else if ("leaderboard".equals(type)) { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); for (String id : LeaderboardCache.ALL_TYPES) for (int rank = 1; rank <= 5; rank++) items.add(new LibrarySelectionScreen.SelectionItem(id + "#" + rank, id + " #" + rank, "Leaderboard"));
            field_22787.method_1507(new AdminSelectionScreen(this, "Classement", items, selected -> { String[] parts = selected.split("#"); npc.leaderboardType = parts[0];
                npc.leaderboardRank = Integer.parseInt(parts[1]); npc.interactionTarget = parts[0]; method_25426(); })); }
    else if ("structure_binding".equals(type)) StructureItemApi.bindings(StructureEditMode.arena().canonicalId()).thenAccept(json -> field_22787.execute(() -> { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        if (json.has("bindings")) for (JsonElement e : json.getAsJsonArray("bindings")) { JsonObject v = e.getAsJsonObject(); items.add(new LibrarySelectionScreen.SelectionItem(v.get("binding_id").getAsString(),
                v.get("name_fr").getAsString(), v.get("action_type").getAsString())); }
        field_22787.method_1507(new AdminSelectionScreen(this, "Binding Structure", items, selected -> { npc.interactionTarget = selected; method_25426(); })); })); }
    /**
     * The new dialogue's id is stored at once, so the target is set even if the dialogue editor is
     * left without using its callback.
     */
    private void createDialogue() { StructureDialogueDraft dialogue = StructureEditMode.newDialogue(); npc.interactionTarget = dialogue.id;
        field_22787.method_1507(new StructureDialogueEditorScreen(this, dialogue, id -> { npc.interactionTarget = id; method_25426(); })); }
    /**
     * Editing needs an existing draft for the current target. Otherwise an error is shown.
     */
    private void editDialogue() { StructureDialogueDraft dialogue = StructureEditMode.dialogue(npc.interactionTarget); if (dialogue == null) { error = "Dialogue introuvable"; return; }
        field_22787.method_1507(new StructureDialogueEditorScreen(this, dialogue, id -> { npc.interactionTarget = id; method_25426(); })); }
    /**
     * Returns the dialogue_id from the targeted step's JSON condition, or an empty string when
     * there is no arena, no step, no key or the JSON cannot be parsed.
     */
    private String presetDialogueId() { ArenaDefinition arena = StructureEditMode.arena(); if (arena == null) return "";
        ArenaQuestStep step = arena.getQuestStep(npc.interactionTarget); if (step == null) return "";
        try { JsonObject config = JsonParser.parseString(step.completionCondition).getAsJsonObject();
            return config.has("dialogue_id") ? config.get("dialogue_id").getAsString() : ""; }
        catch (Exception ignored) { return ""; } }
    private void editPresetDialogue() { StructureDialogueDraft dialogue = StructureEditMode.dialogue(presetDialogueId());
        if (dialogue == null) { error = "Dialogue de preset introuvable"; return; }
        field_22787.method_1507(new StructureDialogueEditorScreen(this, dialogue, id -> method_25426())); }
    /**
     * Only TRAINER_BATTLE and FINAL_BATTLE steps are listed. The chosen id is mapped back to its
     * list index, and if no step matches, trainerStep is left unchanged.
     */
    private void chooseTrainerStep() { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); for (ArenaQuestStep s : StructureEditMode.arena().questSteps) if ("TRAINER_BATTLE".equalsIgnoreCase(s.type) || "FINAL_BATTLE".equalsIgnoreCase(s.type)) items.add(new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(), s.label, s.type));
        field_22787.method_1507(new AdminSelectionScreen(this, "Étape Trainer", items, id -> { for (int i = 0; i < StructureEditMode.arena().questSteps.size(); i++) if (id.equals(StructureEditMode.arena().questSteps.get(i).getStepIdStr())) trainerStep = i;
            method_25426(); })); }
    /**
     * Guards against an index that is out of range for the current step list.
     */
    private String trainerStepLabel() { return trainerStep >= 0 && trainerStep < StructureEditMode.arena().questSteps.size() ? "Étape : " + StructureEditMode.arena().questSteps.get(trainerStep).label : "Choisir une étape Trainer"; }
    /**
     * Pads the team with Pikachu level 50 entries up to the requested slot. A team of 1 opened at
     * slot 3 gains three entries.
     */
    private void editPokemon(int slot) { while (trainer.team.size() <= slot) trainer.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", 50, ""));
        NpcBattleEngine.NpcPokemonConfig value = trainer.team.get(slot);
        // Deleting is allowed only for human trainers with more than one Pokémon. Afterwards
        // teamSize follows the list length, never below 1.
        Runnable delete = !pokemonTrainer() && trainer.team.size() > 1 ? () -> { if (slot < trainer.team.size()) trainer.team.remove(slot); trainer.teamSize = Math.max(1, trainer.team.size()); method_25426(); } : null;
        // Pokémon opponents are trimmed back to one entry and copy its species, form and aspects
        // to the npc. Human teams clamp teamSize to 1..5.
        field_22787.method_1507(new ArenaPokemonEditScreen(this, value, updated -> { trainer.team.set(slot, updated);
            if (pokemonTrainer()) { while (trainer.team.size() > 1) trainer.team.remove(trainer.team.size() - 1);
                npc.pokemonSpecies = updated.species; npc.pokemonForm = updated.formId;
                npc.pokemonAspects = new ArrayList<>(updated.aspects == null ? List.of() : updated.aspects); }
            else trainer.teamSize = Math.max(1, Math.min(5, trainer.team.size()));
            method_25426(); }, delete)); }
    /**
     * A fixed list of local animation ids, where the empty id stands for no animation. The choice
     * is written to animationPose.
     */
    private void openAnimationPicker() { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); for (String id : new String[]{"", "wave", "salute", "bow", "clap", "dance", "think", "cry", "laugh", "nod", "shrug", "point", "stretch", "yawn", "greet", "idle_look", "idle_shift", "flip_book", "sit_type", "sit_read"})
            items.add(new LibrarySelectionScreen.SelectionItem(id, id.isBlank() ? "Aucune" : id, "Animation locale")); field_22787.method_1507(new AdminSelectionScreen(this, "Animation", items, selected -> { npc.animationPose = selected; method_25426(); })); }
    /**
     * Keeps only library entries whose url starts with one of the two listed server paths.
     * Selecting one switches the NPC to upload mode with that url.
     */
    private void openSkinLibrary() { SkinApiClient.getInstance().fetchSkinLibrary().thenAccept(json -> field_22787.execute(() -> { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        for (JsonElement e : json) { JsonObject v = e.getAsJsonObject(); String url = v.has("url") ? v.get("url").getAsString() : ""; if (url.startsWith("/uploads/skins/") || url.startsWith("/api/skins/raw/")) items.add(new LibrarySelectionScreen.SelectionItem(url, v.has("name") ? v.get("name").getAsString() : url, v.has("source") ? v.get("source").getAsString() : "")); }
        field_22787.method_1507(new AdminSelectionScreen(this, "Bibliothèque de skins", items, selected -> { npc.skinMode = "upload"; npc.skinUrl = selected; method_25426(); })); })); }
    /**
     * Loads the arena's identity groups from the server and lists them after a "no group" entry,
     * whose empty id clears the group.
     */
    private void chooseIdentityGroup() {
        if (pokemonTrainer()) return;
        ArenaDefinition arena = StructureEditMode.arena();
        if (arena == null) return;
        StructureEditorApi.identityGroups(arena.canonicalId()).thenAccept(result -> field_22787.execute(() -> {
            if (result.has("error")) { error = result.get("error").getAsString(); return; }
            java.util.List<LibrarySelectionScreen.SelectionItem> items = new java.util.ArrayList<>();
            items.add(new LibrarySelectionScreen.SelectionItem("", "Aucun groupe", "Conserver l'apparence historique"));
            boolean en = net.velneza.util.LanguageUtil.isEnglish();
            java.util.Map<String, com.google.gson.JsonObject> groups = new java.util.HashMap<>();
            if (result.has("groups")) for (JsonElement e : result.getAsJsonArray("groups")) { JsonObject g = e.getAsJsonObject();
                // The label uses the name in the current client language, then the other language,
                // then the group id. The detail line shows how many male and female names the
                // group has.
                String id = g.get("group_id").getAsString(); String primary = g.has(en ? "name_en" : "name_fr") ? g.get(en ? "name_en" : "name_fr").getAsString() : "";
                String fallback = g.has(en ? "name_fr" : "name_en") ? g.get(en ? "name_fr" : "name_en").getAsString() : id;
                String label = primary.isBlank() ? fallback : primary; int men = g.has("male_names") ? g.getAsJsonArray("male_names").size() : 0;
                int women = g.has("female_names") ? g.getAsJsonArray("female_names").size() : 0;
                groups.put(id, g);
                items.add(new LibrarySelectionScreen.SelectionItem(id, label, "Hommes " + men + " · Femmes " + women));
            }
            // The fetched group objects are kept in a map, so the preview is computed at once
            // without another request. Picking a group forces automatic naming, and picking none
            // only clears the preview.
            field_22787.method_1507(new AdminSelectionScreen(this, "Groupe d'identité PNJ", items, selected -> { npc.identityGroupId = selected;
                identityPreview = "";
                if (!selected.isBlank()) {
                    npc.randomTrainerName = true;
                    trainer.randomTrainerName = true;
                    setIdentityPreview(groups.get(selected));
                }
                method_25426(); }));
        }));
    }
    /**
     * The loading flag is set before the request and cleared when the response arrives. If the
     * current group is not in the response, the preview stays empty.
     */
    private void loadIdentityPreview() {
        ArenaDefinition arena = StructureEditMode.arena(); if (arena == null) return; identityPreviewLoading = true;
        StructureEditorApi.identityGroups(arena.canonicalId()).thenAccept(result -> field_22787.execute(() -> {
            identityPreviewLoading = false; if (!result.has("groups")) return;
            for (JsonElement e : result.getAsJsonArray("groups")) {
                JsonObject group = e.getAsJsonObject();
                if (npc.identityGroupId.equals(group.get("group_id").getAsString())) { setIdentityPreview(group); return; }
            }
        }));
    }
    /**
     * Builds the draft preview text. Male names come before female names, and every pick is seeded
     * by arena id, NPC id, group id and the group's revision, so the same NPC always previews the
     * same identity until one of those changes.
     */
    private void setIdentityPreview(JsonObject group) {
        if (group == null) { identityPreview = ""; return; }
        java.util.List<String[]> entries = new java.util.ArrayList<>();
        for (String gender : java.util.List.of("male", "female")) {
            String key = gender + "_names"; if (!group.has(key)) continue;
            for (JsonElement value : group.getAsJsonArray(key)) entries.add(new String[]{gender, value.getAsString()});
        }
        // A group with no names at all shows no preview.
        if (entries.isEmpty()) { identityPreview = ""; return; }
        long revision = group.has("revision") ? group.get("revision").getAsInt() : 1L;
        String seed = String.valueOf(StructureEditMode.arena() == null ? "" : StructureEditMode.arena().canonicalId())
                + ":" + val(npc.id) + ":" + npc.identityGroupId + ":" + revision;
        // Gender and name use the same seed and list size, so both come from the same entry, and
        // each name keeps its gender.
        String gender = entries.get(stableIndex(seed + ":name", entries.size()))[0];
        String name = entries.get(stableIndex(seed + ":name", entries.size()))[1];
        // Skin and sprite are picked from the arrays for that gender, each with its own seed
        // suffix. An empty result means the system default is used.
        String skin = pick(group, gender + "_skins", seed + ":skin");
        String sprite = pick(group, gender + "_sprites", seed + ":sprite");
        // The role given to the label depends on the NPC: guards first, then NPCs with a linked
        // battle step, then plain NPCs.
        String role = "structure_guard".equalsIgnoreCase(npc.interactionType) ? "GUARD" : trainerStep >= 0 ? "TRAINER" : "NPC";
        String display = net.velneza.arena.StructureNpcPresentation.label(name, role, trainer.teamType,
                net.velneza.util.LanguageUtil.isEnglish());
        // Only the last path segment of the skin is shown, so "/uploads/skins/a.png" is shown as
        // "a.png".
        identityPreview = display + " · " + (skin.isBlank() ? "skin système" : skin.substring(skin.lastIndexOf('/') + 1))
                + " · " + (sprite.isBlank() ? "sprite système" : sprite);
    }
    /**
     * Returns an empty string when the key is missing, is not an array or is an empty array.
     */
    private static String pick(JsonObject group, String key, String seed) {
        if (!group.has(key) || !group.get(key).isJsonArray() || group.getAsJsonArray(key).isEmpty()) return "";
        JsonArray values = group.getAsJsonArray(key); return values.get(stableIndex(seed, values.size())).getAsString();
    }
    /**
     * Maps a seed to 0..size-1 using the first four bytes of its SHA-256 digest, read as an
     * unsigned big-endian 32-bit number in a long so it is never negative. A value of 10 with size
     * 3 gives 1. A size of zero or less, or any failure, gives 0.
     */
    private static int stableIndex(String seed, int size) {
        if (size <= 0) return 0;
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            long value = ((long) Byte.toUnsignedInt(hash[0]) << 24) | ((long) Byte.toUnsignedInt(hash[1]) << 16)
                    | ((long) Byte.toUnsignedInt(hash[2]) << 8) | Byte.toUnsignedInt(hash[3]);
            return (int) (value % size);
        } catch (Exception ignored) { return 0; }
    }

    private boolean autoTrainer() { return generatedTrainer(); }
    /**
     * Exactly three generators count as generated teams. CLASSIC_TYPE, CUSTOM and POKEMON_SOLO do
     * not.
     */
    private boolean generatedTrainer() {
        return "SAFARI_WILD_AUTO".equalsIgnoreCase(trainer.teamGenerator)
                || "STRUCTURE_TYPED_RANDOM".equalsIgnoreCase(trainer.teamGenerator)
                || "STRUCTURE_TYPED_FIXED".equalsIgnoreCase(trainer.teamGenerator);
    }
    /**
     * Either the solo generator or the POKEMON appearance mode is enough to count as a Pokémon
     * opponent.
     */
    private boolean pokemonTrainer() {
        return "POKEMON_SOLO".equalsIgnoreCase(trainer.teamGenerator)
                || "POKEMON".equalsIgnoreCase(npc.appearanceMode);
    }
    /**
     * Switching modes changes both the appearance and the generator. Enabling also fixes AI level,
     * format and team, while disabling returns to CLASSIC_TYPE and clears shiny randomness.
     */
    private void setPokemonTrainer(boolean enabled) {
        if (enabled) {
            npc.appearanceMode = "POKEMON"; trainer.teamGenerator = "POKEMON_SOLO";
            trainer.opponentKind = "POKEMON"; trainer.aiLevel = 5; trainer.format = "SINGLE"; trainer.usePreset = false;
            ensureSoloPokemon(); npc.pokemonSpecies = trainer.team.get(0).species;
            npc.pokemonRandomShiny = trainer.pokemonRandomShiny;
        } else {
            npc.appearanceMode = "TRAINER"; trainer.teamGenerator = "CLASSIC_TYPE";
            trainer.opponentKind = "TRAINER"; trainer.pokemonRandomShiny = false; npc.pokemonRandomShiny = false;
        }
    }
    /**
     * Leaves exactly one team entry. An empty team gets the npc's species, or Pikachu at level 50,
     * and extra entries are removed from the end.
     */
    private void ensureSoloPokemon() {
        if (trainer.team == null) trainer.team = new ArrayList<>();
        if (trainer.team.isEmpty()) trainer.team.add(new NpcBattleEngine.NpcPokemonConfig(
                npc.pokemonSpecies == null || npc.pokemonSpecies.isBlank() ? "Pikachu" : npc.pokemonSpecies, 50, ""));
        while (trainer.team.size() > 1) trainer.team.remove(trainer.team.size() - 1);
    }
    /**
     * Prefers the npc's species, falls back to the team entry, and uses "pikachu" if both are
     * missing.
     */
    private String pokemonSpecies() {
        ensureSoloPokemon();
        String species = npc.pokemonSpecies == null || npc.pokemonSpecies.isBlank()
                ? trainer.team.get(0).species : npc.pokemonSpecies;
        return species == null ? "pikachu" : species;
    }
    /**
     * Blank picks are ignored. The names are replaced only while they still look like defaults: a
     * name of "Pokémon pikachu" when the old species was pikachu becomes "Pokémon " plus the new
     * display name. Names typed by hand are kept.
     */
    private void applyPokemonSpeciesSelection(String id) {
        String old = pokemonSpecies();
        String species = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        if (species.isBlank()) return;
        String displayName = DsBattleSpriteRepository.speciesName(species);
        npc.pokemonSpecies = species; ensureSoloPokemon(); trainer.team.get(0).species = species;
        if (npc.name == null || npc.name.isBlank() || npc.name.equalsIgnoreCase(old)
                || npc.name.equalsIgnoreCase("Pokémon " + old) || npc.name.equalsIgnoreCase("Pokemon " + old)
                || npc.name.equalsIgnoreCase("NPC") || npc.name.equalsIgnoreCase("PNJ Pokémon"))
            npc.name = "Pokémon " + displayName;
        if (npc.displayName == null || npc.displayName.isBlank() || npc.displayName.equalsIgnoreCase(old)
                || npc.displayName.equalsIgnoreCase("Pokémon " + old) || npc.displayName.equalsIgnoreCase("Pokemon " + old)
                || npc.displayName.equalsIgnoreCase("NPC") || npc.displayName.equalsIgnoreCase("PNJ Pokémon"))
            npc.displayName = displayName;
    }
    private int pokemonLevel() { ensureSoloPokemon(); return Math.max(1, Math.min(100, trainer.team.get(0).level)); }
    /**
     * The clamped level is also copied into fixedLevel and customLevel so that every level field
     * matches the single Pokémon.
     */
    private void setPokemonLevel(int level) { ensureSoloPokemon(); trainer.team.get(0).level = Math.max(1, Math.min(100, level));
        trainer.fixedLevel = trainer.team.get(0).level; trainer.customLevel = trainer.team.get(0).level; }
    /**
     * Run before saving a Pokémon opponent. It rewrites the single team entry from the npc fields
     * and forces solo battle settings. The entry's own shiny flag is always false, and random
     * shininess comes from pokemonRandomShiny.
     */
    private void normalizeSoloTrainer() {
        ensureSoloPokemon(); NpcBattleEngine.NpcPokemonConfig pokemon = trainer.team.get(0);
        pokemon.species = npc.pokemonSpecies; pokemon.formId = npc.pokemonForm;
        pokemon.aspects = new ArrayList<>(npc.pokemonAspects == null ? List.of() : npc.pokemonAspects);
        pokemon.shiny = false; trainer.teamGenerator = "POKEMON_SOLO";
        trainer.opponentKind = "POKEMON"; trainer.aiLevel = 5; trainer.format = "SINGLE"; trainer.usePreset = false;
        trainer.levelMode = "REAL"; trainer.pokemonRandomShiny = npc.pokemonRandomShiny;
        trainer.randomTrainerName = npc.randomTrainerName;
    }
    private String trainerTeamModeLabel() {
        return generatedTrainer() ? ("RANDOM".equalsIgnoreCase(trainer.modelMode) ? "Random" : "Fixe")
                + " · " + trainer.teamType + " · " + trainer.teamSize + " Pokémon" : "Équipe personnalisée (1 à 5)";
    }
    /**
     * Label for the model button. Modes other than the four known ones are shown as "Modèle
     * historique".
     */
    private String trainerModelLabel() {
        String mode = val(trainer.modelMode).toUpperCase(java.util.Locale.ROOT);
        return switch (mode) {
            case "RANDOM" -> "Modèle Random";
            case "SPECIFIC" -> "Spécifique " + modelNumber();
            case "GENERAL" -> "Général " + modelNumber();
            case "CUSTOM" -> "Modèle personnalisé";
            default -> "Modèle historique";
        };
    }
    /**
     * Strips non-digits and clamps to 1..8: "specific_3" gives 3 and "general_12" gives 8.
     * "custom" leaves an empty string, parsing fails and 1 is returned.
     */
    private int modelNumber() {
        try { return Math.max(1, Math.min(8, Integer.parseInt(val(trainer.modelId).replaceAll("\\D+", "")))); }
        catch (Exception ignored) { return 1; }
    }
    /**
     * The cycle runs RANDOM, then SPECIFIC 1 to 8, then GENERAL 1 to 8, then CUSTOM, then back to
     * RANDOM. Unknown modes jump to RANDOM. For generated teams the generator follows: RANDOM
     * models use STRUCTURE_TYPED_RANDOM, all others STRUCTURE_TYPED_FIXED.
     */
    private void cycleTrainerModel() {
        String mode = val(trainer.modelMode).toUpperCase(java.util.Locale.ROOT);
        int number = modelNumber();
        if ("RANDOM".equals(mode)) { trainer.modelMode = "SPECIFIC"; trainer.modelId = "specific_1"; }
        else if ("SPECIFIC".equals(mode) && number < 8) trainer.modelId = "specific_" + (number + 1);
        else if ("SPECIFIC".equals(mode)) { trainer.modelMode = "GENERAL"; trainer.modelId = "general_1"; }
        else if ("GENERAL".equals(mode) && number < 8) trainer.modelId = "general_" + (number + 1);
        else if ("GENERAL".equals(mode)) { trainer.modelMode = "CUSTOM"; trainer.modelId = "custom"; }
        else { trainer.modelMode = "RANDOM"; trainer.modelId = ""; }
        if (generatedTrainer()) trainer.teamGenerator = "RANDOM".equals(trainer.modelMode)
                ? "STRUCTURE_TYPED_RANDOM" : "STRUCTURE_TYPED_FIXED";
    }
    private void cycleTrainerTeamMode() {
        // Only teams that are neither generated nor CLASSIC_TYPE, in practice CUSTOM, switch to a
        // generated team. The new team levels to the highest player, takes its tier from the AI
        // level and uses single-format SET battles.
        if (!generatedTrainer() && !"CLASSIC_TYPE".equalsIgnoreCase(trainer.teamGenerator)) {
            trainer.teamGenerator = "RANDOM".equalsIgnoreCase(trainer.modelMode)
                    ? "STRUCTURE_TYPED_RANDOM" : "STRUCTURE_TYPED_FIXED";
            trainer.usePreset = true; trainer.levelMode = "HIGHEST_PLAYER";
            trainer.trainerTier = Math.max(1, Math.min(5, trainer.aiLevel)); trainer.teamSize = Math.max(1, Math.min(5, trainer.teamSize));
            trainer.teamType = trainer.teamType == null ? "balanced" : trainer.teamType;
            trainer.teamPoolVersion = 1; trainer.format = "SINGLE"; trainer.battleStyle = "SET"; trainer.teamPreview = false;
        } else {
            // Generated and CLASSIC_TYPE teams become CUSTOM with at least one Pokémon, at no
            // lower than the minimum level, and at most five.
            trainer.teamGenerator = "CUSTOM"; trainer.usePreset = false;
            if (trainer.team.isEmpty()) trainer.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", Math.max(1, trainer.minimumLevel), ""));
            while (trainer.team.size() > 5) trainer.team.remove(trainer.team.size() - 1);
        }
    }
    /**
     * Run before saving a human trainer. The older SAFARI_WILD_AUTO and CLASSIC_TYPE generators
     * are converted to the typed random or fixed generators, then either the custom team or the
     * generated settings are brought into range.
     */
    private void normalizeGenericTrainerForSave() {
        if ("SAFARI_WILD_AUTO".equalsIgnoreCase(trainer.teamGenerator)) {
            trainer.modelMode = "RANDOM"; trainer.teamType = "balanced";
            trainer.teamSize = Math.max(1, Math.min(5, trainer.trainerTier));
            trainer.teamGenerator = "STRUCTURE_TYPED_RANDOM";
        } else if ("CLASSIC_TYPE".equalsIgnoreCase(trainer.teamGenerator)) {
            trainer.modelMode = "SPECIFIC"; trainer.modelId = "specific_1";
            trainer.teamType = trainer.presetType == null ? "balanced" : trainer.presetType;
            // For CLASSIC_TYPE the team size comes from the AI level, clamped to 1..5, and the
            // type from presetType.
            trainer.teamSize = Math.max(1, Math.min(5, trainer.aiLevel));
            trainer.teamGenerator = "STRUCTURE_TYPED_FIXED";
        }
        // Custom teams keep one to five entries, and teamSize is set from the list.
        if ("CUSTOM".equalsIgnoreCase(trainer.teamGenerator)) {
            while (trainer.team.size() > 5) trainer.team.remove(trainer.team.size() - 1);
            if (trainer.team.isEmpty()) trainer.team.add(new NpcBattleEngine.NpcPokemonConfig("Pikachu", 50, ""));
            trainer.teamSize = trainer.team.size();
        } else {
            trainer.aiLevel = Math.max(1, Math.min(5, trainer.aiLevel)); trainer.trainerTier = trainer.aiLevel;
            trainer.teamSize = Math.max(1, Math.min(5, trainer.teamSize)); trainer.teamPoolVersion = 1;
            trainer.teamType = trainer.teamType == null ? "balanced" : trainer.teamType;
            // For every non-custom team the generator is re-derived from the model mode, so a
            // model change made after switching modes is still reflected.
            trainer.teamGenerator = "RANDOM".equalsIgnoreCase(trainer.modelMode)
                    ? "STRUCTURE_TYPED_RANDOM" : "STRUCTURE_TYPED_FIXED";
            trainer.format = "SINGLE"; trainer.battleStyle = "SET"; trainer.teamPreview = false;
        }
    }
    /**
     * Covers the npc JSON, the linked step index and the trainer JSON, so a change to any of them
     * counts as unsaved.
     */
    private String signature() { return GSON.toJson(npc) + "|" + trainerStep + "|" + GSON.toJson(trainer); }
    /**
     * Finds current without regard to case and returns the next entry, wrapping at the end.
     * Unknown values give the first entry: "dead" gives "elytra", and "custom" wraps to
     * "standing".
     */
    private static String next(String[] values, String current) { int idx = 0; for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(val(current))) { idx = (i + 1) % values.length; break; } return values[idx]; }
    /**
     * Shows "Aucun" for null or blank values and otherwise the value in upper case.
     */
    private static String label(String value) { return val(value).isBlank() ? "Aucun" : value.toUpperCase(java.util.Locale.ROOT); }
    private static String val(String value) { return value == null ? "" : value; }
    /**
     * Trims the field and returns null for an empty value, so optional settings are stored as null
     * rather than "".
     */
    private static String blank(class_342 field) { String value = field.method_1882().trim(); return value.isEmpty() ? null : value; }
    /**
     * Uses the US locale so the decimal separator is a dot, which Double.parseDouble in decimal()
     * reads back.
     */
    private static String num(double value) { return String.format(java.util.Locale.US, "%.2f", value); }
    private static String formatScale(double value) { return String.format(java.util.Locale.US, "%.2f",
            Math.max(0.25, Math.min(4.0, value))); }
    /**
     * Returns the fallback for any text that does not parse as a double.
     */
    private static double decimal(class_342 field, double fallback) { try { return Double.parseDouble(field.method_1882().trim()); } catch (Exception ignored) { return fallback; } }
    /**
     * Parses and clamps to min..max. Text that does not parse as an int returns the fallback
     * instead.
     */
    private static int integer(class_342 field, int min, int max, int fallback) { try { return Math.max(min, Math.min(max, Integer.parseInt(field.method_1882().trim()))); } catch (Exception ignored) { return fallback; } }

    /**
     * Draws the panel, title and NPC and structure ids, the labels for the current tab on a
     * 24-pixel pitch from py+67, then the tab-specific text and any error, and finally the widgets
     * through the super call.
     */
    @Override public void method_25394(class_332 g, int mx, int my, float pt) {
        super.method_25420(g, mx, my, pt); LeagueUI.panel(g, px, py, w, h, 1.0F); g.method_25303(field_22793, "\u00a7b\u00a7lPNJ STRUCTURE", px + 18, py + 14, -1);
        g.method_51433(field_22793, "\u00a77" + val(npc.id) + " \u00a78\u00b7 \u00a77" + val(npc.structureId), px + 145, py + 15, -1, false);
        String[] labels = switch (tab) { case 0 -> new String[]{"Nom interne", "Nom affiché FR", "Nom affiché EN"};
            // The empty entry keeps a label row free beside the skin library button so the Pose
            // label lines up lower.
            case 1 -> new String[]{"Mode de skin", "Pseudo Minecraft", "UUID Minecraft", "Skin VelneZa", "", "Pose"};
            case 2 -> new String[]{"Animation boucle", "À l'apparition", "Périodique", "Intervalle (s)", "Proximité", "Durée (s)"};
            case 3 -> new String[]{"Interaction", "Cible", "Visibilité", "Variable", "Opérateur / valeur"};
            case 4 -> pokemonTrainer() ? new String[]{"Étape liée", "Apparence / nom auto", "IA forcée", "Espèce",
                "Niveau / Shiny", "Taille du modèle", "Configuration"}
                    : new String[]{"Étape liée", "Apparence / nom auto", "Tier / IA et taille", "Générateur", "Type", "Équipe personnalisée (1 à 5)"};
            case 5 -> new String[]{"X", "Y", "Z", "Yaw", "Pitch"}; default -> new String[0]; };
        for (int i = 0; i < labels.length; i++) g.method_51433(field_22793, "\u00a77" + labels[i], px + 18, py + 67 + i * 24, -1, false);
        if (tab == 1 && !identityPreview.isBlank()) {
            // Previews longer than 66 characters are cut to their first 64 characters plus an
            // ellipsis.
            String label = identityPreview.length() > 66 ? identityPreview.substring(0, 64) + "…" : identityPreview;
            g.method_51433(field_22793, "\u00a7aAperçu brouillon : \u00a7f" + label, px + 18, py + 257, -1, false);
        }
        // The Associations tab lists every quest step whose target exactly equals this NPC's id,
        // and then the current interaction target.
        if (tab == 6) { int y = py + 68; g.method_51433(field_22793, "\u00a7fNœuds du graphe :", px + 20, y, -1, false); y += 16;
            for (ArenaQuestStep step : StructureEditMode.arena().questSteps) if (npc.id != null && npc.id.equals(step.targetNpcId)) { g.method_51433(field_22793, "\u00a7b• " + step.label + " \u00a78(" + step.type + ")", px + 30, y, -1, false); y += 14; }
            g.method_51433(field_22793, "\u00a7fDialogue : \u00a7b" + val(npc.interactionTarget), px + 20, y + 10, -1, false); }
        if (!error.isBlank()) g.method_51433(field_22793, "\u00a7c" + error, px + 18, py + h - 47, -1, false);
        super.method_25394(g, mx, my, pt); }
    /**
     * Left empty on purpose; method_25394 draws the background itself through super.method_25420
     * before the panel.
     */
    @Override public void method_25420(class_332 g, int mx, int my, float pt) {}
    @Override public boolean method_25421() { return false; }
}
