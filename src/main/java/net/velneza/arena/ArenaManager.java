/*
 * Runs the client side of an arena or structure attempt, with all of its state held in static
 * fields so that screens, network callbacks and the tick loop share one view. startAttempt seeds
 * that state from the server's attempt payload. tick() then drives everything else: with no
 * attempt it watches for auto-start zones and receptionist zones; during an attempt it fires
 * triggers, event zones, battle polling every tenth tick and a boundary check once the grace
 * period ends. Step completions are marked locally first and reverted if the server refuses them.
 * Battle results come from a chat scraper, a fainting heuristic or authoritative server responses,
 * and every terminal path (leave, external failure, final battle, authoritative end) clears the
 * shared state and the side-menu flags.
 */
package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.ArenaCinematicEditorScreen;
import net.velneza.arena.gui.ArenaCustomCinematicScreen;
import net.velneza.arena.gui.ArenaReceptionistScreen;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.client.ArenaQuestState;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.client.gui.PuzzleTimerHud;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.network.BackendSync;
import net.velneza.npc.DialogueData;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.PlayerVisibilityManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_640;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks active arena attempt state, step completion and triggers. Step
 * validation and rewards are confirmed by the backend through the arena API
 * client.
 */
public class ArenaManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArenaManager");

    /**
     * Currently loaded arena definition for the active attempt. May be null when
     * no attempt is in progress.
     */
    public static ArenaDefinition activeArena = null;
    /**
     * Edge detector for checkActiveBattle. Going from false to true resets the per-battle flags.
     * Going from true to false captures the opponent and starts the deferred verdict wait.
     */
    private static boolean wasInBattle = false;
    /**
     * Opponent name read when the battle starts. At battle end it moves into pendingOpponent so
     * that chat lines arriving late can still be matched against it.
     */
    private static String activeOpponentName = null;
    /**
     * Sticky flags raised during any poll of the battle and never lowered until the next battle
     * starts; together with the next field they feed the fallback win heuristic.
     */
    private static boolean wasLocalPlayerFaintedInBattle = false;
    private static boolean wasOpponentFaintedInBattle = false;
    /**
     * Tick counter in tick(). The battle poll and the PvP final-battle activation check run only
     * when it reaches 10, so they run once every ten ticks during an attempt.
     */
    private static int checkTimer = 0;

    /**
     * Used by isDoubleBattleForActive only when no arena is loaded or the loaded arena has no
     * battleRules object.
     */
    public static boolean doubleBattlePreference = false;

    /**
     * The loaded arena's battleRules.doubleBattle always wins when present, even if its value is
     * false; the preference is only a fallback.
     */
    public static boolean isDoubleBattleForActive() {
        if (activeArena != null && activeArena.battleRules != null) {
            return activeArena.battleRules.doubleBattle;
        }
        return doubleBattlePreference;
    }

    // Animation de tremblement de la caméra (nombre de ticks restants)
    public static int shakeTicks = 0;
    // Intensité du tremblement (en degrés, par défaut 0.5)
    public static float shakeIntensity = 0.5f;

    // PvP Battle Challenge Step state tracking
    public static volatile boolean pvpChallengeStepActive = false;
    /**
     * Set only by preparePvpStep after the server accepts the step, always together with
     * pvpChallengeStepActive. It is cleared on start, on leave and when the final battle outcome
     * is reported. tickPokedexPvpScan reads its targetNpcId to pick the champion.
     */
    public static volatile ArenaQuestStep pvpChallengeStep = null;
    /**
     * Monotonic milliseconds when the Cobblemon battle began under an active PvP step. A value of
     * 0 means unknown, and handleBattleOutcome then reports a duration of 0 seconds.
     */
    public static volatile long pvpBattleStartTime = 0L;
    private static volatile boolean pvpChallengeAnnounced = false;
    /**
     * Ensures only one prepareBattleStep request is outstanding. checkFinalBattlePvpActivation
     * runs every ten ticks and would otherwise send a new request on each run until the first
     * reply arrives.
     */
    private static volatile boolean pvpPreparationInFlight = false;
    /**
     * Atomic gate for startClientBattle so that repeated NPC interactions cannot start two
     * authoritative battles. Both the success callback and the failure callback of startNpc clear
     * it.
     */
    private static final AtomicBoolean npcBattleStartInFlight = new AtomicBoolean();

    // Chat-based battle outcome detection (deferred resolution)
    // When a battle ends, we wait briefly for the Cobblemon chat message to
    // detect the winner.
    private static volatile String arenaChatWinner = null; // player name who won (detected from chat)
    private static volatile boolean arenaChatForfeit = false; // true when detected from forfeit message
    /**
     * Read on the monotonic clock, with 0 meaning no verdict is pending. checkActiveBattle
     * resolves 1500 ms after it is set, and the chat scraper accepts pendingOpponent for up to 10
     * s after it.
     */
    private static long battleEndedAt = 0L; // timestamp when battle end was detected
    private static String pendingOpponent = null; // opponent name captured when battle ends
    private static boolean pendingWonHeuristic = false; // fallback heuristic result

    /** Boundary check grace countdown after an attempt starts (ticks). */
    public static volatile int boundaryGraceTicks = 0;
    /**
     * Set during leave to prevent double-click from firing the leave flow
     * twice.
     */
    private static boolean localTerminalizing = false;

    /**
     * Starts an arena attempt from the server attempt payload.
     */
    public static void startAttempt(ArenaDefinition arena, JsonObject attemptData) {
        // Both arguments are required; a null payload leaves any current attempt state untouched.
        if (arena == null || attemptData == null)
            return;
        // Passive runtime state from a previous attempt is dropped before the new definition is
        // installed.
        StructurePassiveRuntimeClient.reset();
        // A pinned definition sent with the attempt replaces the fetched one only if it decodes
        // and has questSteps, so the client runs the exact step graph the server started. A blank
        // rawId or name is copied over from the fetched arena. A decode error is logged, and the
        // fetched definition is kept.
        if (attemptData.has("definition") && attemptData.get("definition").isJsonObject()) {
            try {
                ArenaDefinition pinned = ArenaJson.GSON.fromJson(
                        attemptData.getAsJsonObject("definition"),
                        ArenaDefinition.class);
                if (pinned != null && pinned.questSteps != null) {
                    if (pinned.rawId == null || pinned.rawId.isBlank())
                        pinned.rawId = arena.canonicalId();
                    if (pinned.name == null || pinned.name.isBlank())
                        pinned.name = arena.name;
                    arena = pinned;
                }
            } catch (RuntimeException error) {
                LOGGER.warn("Unable to decode pinned Structure definition; using fetched definition", error);
            }
        }
        // From here on activeArena is the pinned or fetched definition. localTerminalizing is
        // cleared so that leaveActiveArena works again for this attempt.
        activeArena = arena;
        localTerminalizing = false;
        // attemptId is the one mandatory field of the payload; every other field below is optional
        // and has a default.
        String attemptId = attemptData.get("attemptId").getAsString();
        // The later writes to ArenaAttemptState.current (private_test, revision, campaign ids,
        // variables, step flags and counters) all come after this call.
        ArenaAttemptState.start(arena.canonicalId(), attemptId);
        // Each optional array falls back to a new empty JsonArray, so these clients always receive
        // a non-null array even for payloads from older servers.
        StructureNpcIdentityClient.start(
                attemptData.has("npc_identities") && attemptData.get("npc_identities").isJsonArray()
                        ? attemptData.getAsJsonArray("npc_identities")
                        : new JsonArray());
        PlayerVisibilityManager.applyAttemptVisibility(
                attemptData.has("attempt_component_visibility")
                        && attemptData.get("attempt_component_visibility").isJsonArray()
                                ? attemptData.getAsJsonArray("attempt_component_visibility")
                                : new JsonArray());
        PlayerVisibilityManager.applyResolvedVisibility(
                attemptData.has("resolved_component_visibility")
                        && attemptData.get("resolved_component_visibility").isJsonArray()
                                ? attemptData.getAsJsonArray("resolved_component_visibility")
                                : new JsonArray());
        // Guard timing uses the server's attempt start and server time when supplied, otherwise
        // the current server-clock estimate. A missing token becomes an empty string and a missing
        // sequence becomes 0.
        StructureGuardClient.start(
                attemptData.has("guards") && attemptData.get("guards").isJsonArray()
                        ? attemptData.getAsJsonArray("guards")
                        : new JsonArray(),
                attemptData.has("attempt_started_at_ms") ? attemptData.get("attempt_started_at_ms").getAsLong()
                        : VelneZaTime.serverNowMillis(),
                attemptData.has("server_time_ms") ? attemptData.get("server_time_ms").getAsLong()
                        : VelneZaTime.serverNowMillis(),
                attemptData.has("guard_token") ? attemptData.get("guard_token").getAsString() : "",
                attemptData.has("guard_sequence") ? attemptData.get("guard_sequence").getAsLong() : 0L,
                attemptData.has("pending_guard_encounters") && attemptData.get("pending_guard_encounters")
                        .isJsonArray() ? attemptData.getAsJsonArray("pending_guard_encounters")
                                : new JsonArray());
        // Attempt-scoped dialogues are loaded only when the payload carries them; an
        // active_dialogue_session object arms a resume of a dialogue that was interrupted.
        if (attemptData.has("dialogues") && attemptData.get("dialogues").isJsonArray()) {
            StructureAttemptDialogueCache.load(attemptData.getAsJsonArray("dialogues"));
        }
        if (attemptData.has("active_dialogue_session")
                && attemptData.get("active_dialogue_session").isJsonObject()) {
            StructureDialogueResumeClient.arm(
                    attemptData.getAsJsonObject("active_dialogue_session"));
        }
        // private_test defaults to false. definition_revision defaults to the revision of
        // whichever definition was kept above. Campaign ids default to empty strings.
        ArenaAttemptState.current.privateTest = attemptData.has("private_test")
                && attemptData.get("private_test").getAsBoolean();
        ArenaAttemptState.current.definitionRevision = attemptData.has("definition_revision")
                ? attemptData.get("definition_revision").getAsInt() : arena.revision;
        ArenaAttemptState.current.campaignRunId = attemptData.has("campaign_run_id")
                ? attemptData.get("campaign_run_id").getAsString() : "";
        ArenaAttemptState.current.campaignNodeId = attemptData.has("campaign_node_id")
                ? attemptData.get("campaign_node_id").getAsString() : "";
        if (attemptData.has("campaign") && attemptData.get("campaign").isJsonObject()) {
            StructureCampaignState.set(attemptData.getAsJsonObject("campaign"));
        }
        // Server variables are merged key by key into the current variable map, so activation
        // conditions evaluated later by isStepActive see the restored values.
        if (attemptData.has("variables") && attemptData.get("variables").isJsonObject()) {
            for (String key : attemptData.getAsJsonObject("variables").keySet()) {
                ArenaAttemptState.current.variables.put(key,
                        attemptData.getAsJsonObject("variables").get(key));
            }
        }
        // Security groups are restored after the variables because the restore receives the
        // variable map together with the attempt id.
        if (attemptData.has("security_groups") && attemptData.get("security_groups").isJsonArray()) {
            StructureComponentGroupState.restoreSecurity(attemptId,
                    ArenaAttemptState.current.variables,
                    attemptData.getAsJsonArray("security_groups"));
        }
        // Bindings are refreshed only after the arena and all attempt state are in place.
        StructureBindingClient.refresh(arena);

        // Apply global_during_attempt overrides (objects interactable for the whole
        // attempt)
        if (arena.questSteps != null) {
            // Steps flagged global_during_attempt make their target NPC and world object
            // interactable for the whole attempt by setting globalInteraction on the cached
            // entries. Targets missing from the caches are skipped without a message.
            for (ArenaQuestStep step : arena.questSteps) {
                if (step.globalDuringAttempt) {
                    if (step.targetNpcId != null) {
                        NpcData npc = NpcCache.get(step.targetNpcId);
                        if (npc != null)
                            npc.globalInteraction = true;
                    }
                    if (step.targetWoId != null) {
                        WorldObjectData wo = WorldObjectCache
                                .getByNameOrId(step.targetWoId);
                        if (wo != null)
                            wo.globalInteraction = true;
                    }
                }
            }
        }

        // Clear legacy step triggers
        triggeredSteps.clear();
        // Clearing these sets means TRIGGER, CINEMATIC and PUZZLE steps of the new attempt can
        // fire again, and zone entry is detected afresh on the next tick.
        playerInZones.clear();
        authorizedZoneEntries.clear();
        SoundManager.stopZoneMusic();

        shakeTicks = 0;

        // Reset PvP Challenge Step states
        pvpChallengeStepActive = false;
        // All PvP and chat-verdict state is zeroed so that a battle pending from an earlier
        // attempt cannot resolve into this one.
        pvpChallengeStep = null;
        pvpBattleStartTime = 0L;
        pvpChallengeAnnounced = false;
        pvpPreparationInFlight = false;
        arenaChatWinner = null;
        arenaChatForfeit = false;
        battleEndedAt = 0L;
        pendingOpponent = null;
        pendingWonHeuristic = false;
        // Recovered attempts get a longer grace (server-provided, 5-30s) before the
        // boundary check applies; normal launches get 100 ticks.
        boolean recoveredAttempt = attemptData.has("recovered_attempt")
                && attemptData.get("recovered_attempt").getAsBoolean();
        // The server value is clamped to 5000–30000 ms and defaults to 30000. For example, 12000
        // ms gives 240 ticks at 50 ms per tick, 2000 ms is raised to 5000 and gives 100 ticks, and
        // a missing value gives 600 ticks.
        int recoveryGraceMs = attemptData.has("recovery_boundary_grace_ms")
                ? Math.max(5000, Math.min(30000, attemptData.get("recovery_boundary_grace_ms").getAsInt()))
                : 30000;
        boundaryGraceTicks = recoveredAttempt ? recoveryGraceMs / 50 : 100;
        // Reset so that the first boundary check happens ten ticks after the grace period runs
        // out.
        boundaryCheckTimer = 0;

        // The puzzle timer is stopped here. Because triggeredSteps was just cleared,
        // checkActiveTriggers restarts the timer and shake for any restored puzzle step that is
        // still active and not done.
        PuzzleTimerHud.stop();

        // Restore completed steps
        if (attemptData.has("stepsCompleted") && attemptData.get("stepsCompleted").isJsonObject()) {
            // Restored flags may be false, and they are applied as they are, so the server's view
            // of completion replaces any local one.
            JsonObject stepsObj = attemptData.getAsJsonObject("stepsCompleted");
            for (String key : stepsObj.keySet()) {
                ArenaAttemptState.markStep(key, stepsObj.get(key).getAsBoolean());
            }
        }

        // Sync legacy flags
        LeagueSideMenuScreen.enEpreuve = true;
        // The side menu is told an attempt is running; every terminal path resets these two fields
        // to false and "".
        LeagueSideMenuScreen.activeArenaId = arena.canonicalId();

        // Restore counters
        if (attemptData.has("stepCounters") && attemptData.get("stepCounters").isJsonObject()) {
            // Counters such as keypad codes ("<stepId>_code") are restored from the server so a
            // recovered attempt keeps the same values.
            JsonObject countersObj = attemptData.getAsJsonObject("stepCounters");
            for (String key : countersObj.keySet()) {
                ArenaAttemptState.setCounter(key, countersObj.get(key).getAsInt());
            }
        }

        // Notify local player with themed wording depending on gym vs structure
        class_310 mc = class_310.method_1551();
        // Structures and gyms get different wording. A blank display name falls back to the
        // generic word for the kind.
        if (mc.field_1724 != null) {
            boolean isStructure = "STRUCTURE".equalsIgnoreCase(arena.structureKind);
            boolean en = LanguageUtil.isEnglish();
            String label = isStructure
                    ? (en ? "[Structure] Structure started: " : "[Structure] Structure commencée : ")
                    : (en ? "[Gym] Gym trial started: " : "[Arène] Épreuve commencée pour l'arène : ");
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§a" + label + (arena.displayName().isBlank()
                            ? (isStructure ? "Structure" : (en ? "Gym" : "Arène"))
                            : arena.displayName())),
                    false);
        }

        VelneZaDiagnostics.info("Started arena attempt {} for arena {}", attemptId, arena.name);
    }

    /**
     * Registers the completion of an NPC dialogue in the active attempt.
     */
    public static void onNpcDialogue(String npcId, String dialogueId) {
        // Dialogue completions outside an attempt are ignored.
        if (!ArenaAttemptState.current.inProgress || activeArena == null)
            return;

        // Only the first undone, active DIALOGUE step that matches is completed per call, so one
        // dialogue never advances two steps at once.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (!ArenaAttemptState.isStepDone(step.getStepIdStr()) && isStepActive(step, activeArena)) {
                // Check DIALOGUE type where target matches or dialogueId matches
                if ("DIALOGUE".equalsIgnoreCase(step.type)) {
                    // The NPC ids are compared after trimming, lowercasing and removing hyphens
                    // and underscores, so "Gym-Leader_1" matches "gymleader1".
                    boolean matchNpc = step.targetNpcId != null &&
                            step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "")
                                    .equals(npcId.trim().toLowerCase().replace("-", "").replace("_", ""));
                    // As an alternative, the step's completionCondition may name the dialogue id
                    // itself, compared without regard to case.
                    boolean matchDiag = step.completionCondition != null &&
                            step.completionCondition.equalsIgnoreCase(dialogueId);

                    // Either match is enough, and the loop then stops at this step.
                    if (matchNpc || matchDiag) {
                        completeStep(step);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registers an interaction with a world object.
     */
    public static void onWorldObjectInteract(String woId) {
        // Interactions outside an attempt are ignored.
        if (!ArenaAttemptState.current.inProgress || activeArena == null)
            return;

        // The set of ids holds the raw id lowercased, plus the cached object's row id and stable
        // objectId, so a step may reference the object by any of them.
        Set<String> aliases = new HashSet<>();
        if (woId != null)
            aliases.add(woId.trim().toLowerCase(Locale.ROOT));
        // A null woId leaves both the set and the cache lookup empty, so no step can match.
        WorldObjectData interacted = woId == null
                ? null : WorldObjectCache.getByNameOrId(woId);
        if (interacted != null) {
            if (interacted.id != null) aliases.add(interacted.id.toLowerCase(Locale.ROOT));
            if (interacted.objectId != null) aliases.add(interacted.objectId.toLowerCase(Locale.ROOT));
        }
        // Only WORLD_INTERACT and KEYPAD steps are considered, and only the first undone active
        // match is completed.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (!ArenaAttemptState.isStepDone(step.getStepIdStr()) && isStepActive(step, activeArena)) {
                // WORLD_INTERACT or KEYPAD where targetWoId matches woId
                if (("WORLD_INTERACT".equalsIgnoreCase(step.type) || "KEYPAD".equalsIgnoreCase(step.type))
                        && step.targetWoId != null
                        && aliases.contains(step.targetWoId.toLowerCase(Locale.ROOT))) {
                    completeStep(step);
                    break;
                }
            }
        }
    }

    /**
     * Returns false for technical scaffold steps that should not appear in the
     * player-facing objective lists.
     * These steps (TRIGGER, EVENT_ZONE, CINEMATIC) are managed by the engine and
     * clutter the HUD.
     */
    public static boolean isUserFacingObjective(ArenaQuestStep step) {
        // Steps with no type, or with a blank label, never show in the HUD.
        if (step == null)
            return false;
        // The type check is case-insensitive because the type is uppercased first; a null type
        // becomes an empty string.
        String type = step.type != null ? step.type.toUpperCase() : "";
        // Always exclude infra steps
        if ("TRIGGER".equals(type))
            return false;
        if ("EVENT_ZONE".equals(type))
            return false;
        if ("CINEMATIC".equals(type))
            return false;
        // Exclude steps whose label starts with technical prefixes
        String label = step.label != null ? step.label.trim() : "";
        // A blank label hides the step even when its type would otherwise be shown.
        if (label.isEmpty())
            return false;
        String labelLower = label.toLowerCase();
        // Label prefixes are checked on the lowercased label, including the accented French word.
        // For example, "Zone d'entrée" is hidden and "Open the door" is shown.
        if (labelLower.startsWith("trigger") || labelLower.startsWith("zone")
                || labelLower.startsWith("cinematic") || labelLower.startsWith("cinématique"))
            return false;
        return true;
    }

    /**
     * Synchronously marks as complete and asynchronously validates with the server.
     */
    public static void completeStep(ArenaQuestStep step) {
        // Without a loaded arena nothing is recorded, and no server call is made.
        if (activeArena == null || step == null)
            return;

        String arenaId = activeArena.canonicalId();
        String attemptId = ArenaAttemptState.current.attemptId;
        // The string form of stepId is the key used for the local flags, triggeredSteps and the
        // server call.
        String stepId = step.stepId.toString();

        // When a binding handles the step, none of the marking, notification, keypad-code
        // generation or server validation below runs here.
        if (StructureBindingClient.completeViaBinding(stepId)) {
            return;
        }

        // 1. Immediate success state
        ArenaAttemptState.markStep(stepId, true);
        // The step is marked done locally before the server answers, and triggers are re-evaluated
        // right away. Downstream TRIGGER, CINEMATIC and PUZZLE steps whose parents are now
        // complete therefore fire without waiting for the network.
        checkActiveTriggers();

        // Chat feedback and a sound are given only for steps that isUserFacingObjective accepts,
        // so engine scaffold steps complete silently.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && isUserFacingObjective(step)) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    (LanguageUtil.isEnglish()
                            ? "§a[Structure] Step completed: "
                            : "§a[Structure] Étape complétée : ") + step.displayLabel()),
                    false);
            mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
        }

        // Si c'est l'étape du Terminal du PC, générer son code et le stocker
        // immédiatement
        if ("PC_TERMINAL".equalsIgnoreCase(step.type)) {
            // For each KEYPAD step that directly follows a PC_TERMINAL step, a fresh code is
            // generated and stored as a counter named after that keypad step.
            for (String nextId : step.nextNodeIds) {
                for (ArenaQuestStep nextStep : activeArena.questSteps) {
                    if (nextStep.stepId.toString().equalsIgnoreCase(nextId)
                            && "KEYPAD".equalsIgnoreCase(nextStep.type)) {
                        // nextInt(9000) returns 0–8999, so the code is always four digits, from
                        // 1000 to 9999.
                        int codeVal = 1000 + new Random().nextInt(9000);
                        // The counter key is "<keypadStepId>_code", and the same key is restored
                        // from stepCounters in startAttempt.
                        ArenaAttemptState.setCounter(nextStep.stepId.toString() + "_code", codeVal);
                        final String codeStr = String.valueOf(codeVal);
                        final boolean isEn = LanguageUtil.isEnglish();
                        // The message is posted to the client thread so that it appears after the
                        // completion chat line above.
                        mc.execute(() -> {
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470(
                                        isEn ? "§a[PC Terminal] Generated keypad code: §e" + codeStr
                                                : "§a[PC Terminal] Code généré pour le pavé : §e" + codeStr),
                                        false);
                                mc.field_1724.method_5783(class_3417.field_14725.comp_349(),
                                        1.0f, 1.2f);
                            }
                        });
                    }
                }
            }
        }

        // 2. Asynchronous API verification
        VelneZaMod.getArenaApiClient()
                .completeStep(arenaId, attemptId, stepId)
                .thenAccept(success -> {
                    // A server confirmation only logs, because the local state was already set
                    // optimistically.
                    if (success) {
                        VelneZaDiagnostics.info("Completed step {} for attempt {}", stepId, attemptId);
                    } else {
                        // A refusal reverts on the client thread. The flag is cleared, and TRIGGER
                        // or CINEMATIC ids leave triggeredSteps so checkActiveTriggers can fire
                        // them again on a later tick.
                        mc.execute(() -> {
                            ArenaAttemptState.markStep(stepId, false);
                            if ("TRIGGER".equalsIgnoreCase(step.type) || "CINEMATIC".equalsIgnoreCase(step.type)) {
                                triggeredSteps.remove(stepId);
                            }
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470(
                                        "§c[Arène] Échec de la complétion de l'étape côté serveur."), false);
                            }
                        });
                    }
                })
                .exceptionally(ex -> {
                    // A transport failure is handled the same way as a refusal, apart from the
                    // message. Returning null satisfies the exceptionally signature.
                    mc.execute(() -> {
                        ArenaAttemptState.markStep(stepId, false);
                        if ("TRIGGER".equalsIgnoreCase(step.type) || "CINEMATIC".equalsIgnoreCase(step.type)) {
                            triggeredSteps.remove(stepId);
                        }
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "§c[Arène] Erreur de connexion lors de la complétion de l'étape."), false);
                        }
                    });
                    return null;
                });
    }

    /**
     * Unlike completeStep, nothing is marked until the server accepts the choice, so a refused
     * choice leaves the step open with no rollback needed.
     */
    public static void completeStepChoice(ArenaQuestStep step, String choice) {
        if (activeArena == null || step == null) {
            return;
        }
        String arenaId = activeArena.canonicalId();
        String attempt = ArenaAttemptState.current.attemptId;
        String id = step.getStepIdStr();
        // The callback moves to the client thread before touching attempt state.
        VelneZaMod.getArenaApiClient()
                .completeStepChoice(arenaId, attempt, id, choice)
                .thenAccept(success -> class_310.method_1551().execute(() -> {
                    if (success) {
                        try {
                            // When completionCondition is JSON with a variable_key, the choice is
                            // stored there as a string before the step is marked. Activation
                            // conditions then see it when triggers are re-checked. For example,
                            // variable_key "path" with choice "left" lets a step gated on path =
                            // "left" become active. Unparsable conditions are ignored.
                            JsonObject config = JsonParser
                                    .parseString(step.completionCondition).getAsJsonObject();
                            if (config.has("variable_key")) {
                                ArenaAttemptState.current.variables.put(
                                        config.get("variable_key").getAsString(),
                                        new JsonPrimitive(choice));
                            }
                        } catch (Exception ignored) {
                        }
                        // The step is marked even when no variable is stored.
                        ArenaAttemptState.markStep(id, true);
                        checkActiveTriggers();
                    } else if (class_310.method_1551().field_1724 != null) {
                        class_310.method_1551().field_1724
                                .method_7353(class_2561.method_43470(
                                        "§c[Structure] Choix refusé par le serveur."), false);
                    }
                }));
    }

    /**
     * Exits the active arena attempt and clears the client state.
     */
    public static void leaveActiveArena() {
        // Without an attempt the player is only told so, and nothing is sent to the server.
        if (activeArena == null || !ArenaAttemptState.current.inProgress) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§c[Arène] Vous n'êtes actuellement dans aucune épreuve d'arène."), false);
            }
            return;
        }
        // Guard against double-click: if already terminalizing, ignore the second call
        if (localTerminalizing)
            return;
        // The flag stays set until the next startAttempt clears it, so every later leave call
        // during this teardown returns at once.
        localTerminalizing = true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§e[Arène] Abandon de l'épreuve en cours..."), false);
        }

        String arenaId = activeArena.canonicalId();
        String attemptId = ArenaAttemptState.current.attemptId;
        // The ids are captured before the local state is cleared, because the outbox submission
        // below still needs them after activeArena becomes null.
        StructureAttemptRecovery.suppress(attemptId);

        // Clear legacy variables immediately
        triggeredSteps.clear();
        // The attempt-local triggers, zones, music, shake, PvP and chat-verdict state are all
        // dropped, as are the guard, identity and binding clients.
        playerInZones.clear();
        authorizedZoneEntries.clear();
        SoundManager.stopZoneMusic();
        shakeTicks = 0;
        pvpChallengeStepActive = false;
        pvpChallengeStep = null;
        pvpBattleStartTime = 0L;
        pvpChallengeAnnounced = false;
        pvpPreparationInFlight = false;
        pvpScanProgress = 0.0f;
        pvpScanTargetName = null;
        arenaChatWinner = null;
        arenaChatForfeit = false;
        battleEndedAt = 0L;
        pendingOpponent = null;
        pendingWonHeuristic = false;
        boundaryGraceTicks = 0;
        PuzzleTimerHud.stop();
        StructureGuardClient.reset();
        StructureNpcIdentityClient.reset();
        StructureBindingClient.reset();

        // Clear immediate local state (UX-first)
        activeArena = null;
        // Local state is cleared before the server hears about it, so the HUD reflects the abandon
        // at once; the outbox sends the ABANDONED result in the background.
        ArenaAttemptState.reset();
        ArenaQuestState.reset();
        LeagueSideMenuScreen.enEpreuve = false;
        LeagueSideMenuScreen.activeArenaId = "";

        // Sync remote attempt termination in background
        ArenaResultOutbox.submit(arenaId, attemptId, "ABANDONED");

        // The player is told the abandon is complete without waiting for the outbox.
        if (mc.field_1724 != null) {
            mc.field_1724
                    .method_7353(class_2561.method_43470("§a[Arène] Épreuve abandonnée et réinitialisée."),
                            false);
        }
    }

    /**
     * Handles a failure decided outside the client. It closes the attempt locally without
     * submitting a result and shows a title with the reason.
     */
    public static void onExternalAttemptFailed(String reason) {
        class_310 mc = class_310.method_1551();
        boolean en = LanguageUtil.isEnglish();
        // The name is captured before activeArena is cleared. It falls back to the canonical id,
        // or to "Structure" when no arena is loaded.
        String arenaName = activeArena == null ? "Structure"
                : activeArena.name != null && !activeArena.name.isBlank() ? activeArena.name : activeArena.canonicalId();
        // String.valueOf turns a null reason into "NULL", which falls through to the generic
        // cause.
        String cause = switch (String.valueOf(reason).toUpperCase(Locale.ROOT)) {
            case "GUARD_DETECTED" -> en ? "You were spotted by a guard."
                    : "Vous avez été repéré par un garde.";
            case "PC_SECURITY_FAILED" -> en ? "The documentary PC security challenge failed."
                    : "Le contrôle de sécurité du PC documentaire a échoué.";
            default -> en ? "The trial failure condition was triggered."
                    : "La condition d'échec de l'épreuve a été déclenchée.";
        };
        // This cleanup also resets StructureComponentGroupState, which leaveActiveArena does not.
        triggeredSteps.clear();
        playerInZones.clear();
        authorizedZoneEntries.clear();
        SoundManager.stopZoneMusic();
        PuzzleTimerHud.stop();
        StructureGuardClient.reset();
        StructureNpcIdentityClient.reset();
        StructureBindingClient.reset();
        StructureComponentGroupState.reset();
        activeArena = null;
        ArenaAttemptState.reset();
        ArenaQuestState.reset();
        LeagueSideMenuScreen.enEpreuve = false;
        LeagueSideMenuScreen.activeArenaId = "";
        // Any open screen is closed first so that the failure title and subtitle are visible.
        mc.method_1507(null);
        mc.field_1705.method_34001(10, 70, 20);
        mc.field_1705.method_34004(class_2561.method_43470(en ? "§c§lTRIAL FAILED" : "§c§lÉPREUVE ÉCHOUÉE"));
        mc.field_1705.method_34002(class_2561.method_43470("§f" + cause));
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_15136, 0.35f, 0.7f);
            mc.field_1724.method_7353(class_2561.method_43470("§c§l[Structure] "
                    + (en ? "Trial failed" : "Épreuve échouée")
                    + " §8— §f" + arenaName), false);
            mc.field_1724.method_7353(class_2561.method_43470("§7" + cause), false);
            mc.field_1724.method_7353(class_2561.method_43470(en
                    ? "§8The attempt is closed and no victory reward is granted."
                    : "§8La tentative est terminée et aucune récompense de victoire n'est accordée."), false);
        }
    }

    // -------------------------------------------------------------------------
    // NPC Battle Link & Target Defeat Tracking
    // -------------------------------------------------------------------------

    /**
     * Checks if there is an active BATTLE step in the active arena targeted at the
     * given NPC ID.
     */
    public static boolean isBattleStepActiveForNpc(String npcId) {
        // A thin wrapper over activeBattleStepForNpc, true whenever that returns a step.
        return activeBattleStepForNpc(npcId) != null;
    }

    /**
     * Returns the first undone, active TRAINER_BATTLE or FINAL_BATTLE step whose target matches
     * after normalization, or null outside an attempt.
     */
    public static ArenaQuestStep activeBattleStepForNpc(String npcId) {
        if (activeArena == null || !ArenaAttemptState.current.inProgress)
            return null;
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (ArenaAttemptState.isStepDone(step.getStepIdStr()) || !isStepActive(step, activeArena))
                continue;
            // The id comparison uses the same trim, lowercase and hyphen/underscore stripping as
            // the other NPC lookups in this class.
            if (("TRAINER_BATTLE".equalsIgnoreCase(step.type)
                    || "FINAL_BATTLE".equalsIgnoreCase(step.type))
                    && step.targetNpcId != null) {
                String targetNpc = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                String checkNpc = npcId.trim().toLowerCase().replace("-", "").replace("_", "");
                if (targetNpc.equals(checkNpc))
                    return step;
            }
        }
        return null;
    }

    /**
     * Triggered on the client when the player interacts with the trainer NPC;
     * collects the player's team and requests an authoritative battle.
     */
    public static void startClientBattle(String npcId) {
        // Shown when the NPC is clicked with no attempt running.
        if (activeArena == null || !ArenaAttemptState.current.inProgress) {
            class_310.method_1551().field_1724.method_7353(
                    class_2561.method_43470("§c[Arène] Aucune épreuve d'arène en cours."), false);
            return;
        }

        // The same matching rule as activeBattleStepForNpc, repeated inline; the first match wins.
        ArenaQuestStep matchedStep = null;
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (ArenaAttemptState.isStepDone(step.getStepIdStr()) || !isStepActive(step, activeArena))
                continue;
            if (("TRAINER_BATTLE".equalsIgnoreCase(step.type) || "FINAL_BATTLE".equalsIgnoreCase(step.type))
                    && step.targetNpcId != null) {
                String targetNpc = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                String checkNpc = npcId.trim().toLowerCase().replace("-", "").replace("_", "");
                if (targetNpc.equals(checkNpc)) {
                    matchedStep = step;
                    break;
                }
            }
        }

        if (matchedStep == null) {
            class_310.method_1551().field_1724.method_7353(
                    class_2561.method_43470("§c[Arène] Ce dresseur n'est pas votre cible actuelle."), false);
            return;
        }

        // SI C'EST LE CHAMPION FINAL EN MODE PVP, INTERDIRE LE COMBAT LOCAL
        if ("FINAL_BATTLE".equalsIgnoreCase(matchedStep.type)) {
            // A missing finalBattleMode counts as PVP. In PVP mode the step is prepared on the
            // server and the player is told to scan the champion; no local battle is started.
            // NPC_CLONE shows a loading line and carries on, and any other mode carries on
            // silently.
            String mode = activeArena.finalBattleMode != null ? activeArena.finalBattleMode : "PVP";
            if ("PVP".equalsIgnoreCase(mode)) {
                ArenaQuestStep preparedStep = matchedStep;
                preparePvpStep(preparedStep,
                        () -> class_310.method_1551().field_1724.method_7353(
                                class_2561
                                        .method_43470("§6[Arène] §eDirigez-vous vers le Champion de l'arène et "
                                                + "§bscannez-le avec votre Pokédex §epour le défier en combat !"),
                                false));
                return; // Interdit le PNJ clone !
            } else if ("NPC_CLONE".equalsIgnoreCase(mode)) {
                // NPC_CLONE falls through to the same team checks and server start as an ordinary
                // trainer battle.
                class_310.method_1551().field_1724.method_7353(
                        class_2561
                                .method_43470("§e[Arène] Chargement de l'équipe publiée du Champion..."),
                        false);
            }
        }

        // Collect player party from Cobblemon
        List<NpcBattleEngine.NpcPokemonConfig> playerTeam = PokeventCobblemonBridge
                .getPlayerBattleParty();
        // An empty party aborts before any server call.
        if (playerTeam.isEmpty()) {
            class_310.method_1551().field_1724.method_7353(
                    class_2561.method_43470(
                            "§c[Arène] Impossible de charger votre équipe Cobblemon (Vide ou indisponible)."),
                    false);
            return;
        }

        // At least one Pokémon with currentHp above 0 is required; otherwise the player is told to
        // heal first.
        boolean hasAlive = false;
        for (NpcBattleEngine.NpcPokemonConfig p : playerTeam) {
            if (p.currentHp > 0) {
                hasAlive = true;
                break;
            }
        }
        if (!hasAlive) {
            class_310.method_1551().field_1724.method_7353(
                    class_2561
                            .method_43470("§c[Arène] Tous vos Pokémon sont K.O. ! Soignez-les d'abord."),
                    false);
            return;
        }

        // The gate is taken only after all local checks pass, so a rejected click never holds it.
        // A second click while a request is pending returns silently.
        if (!npcBattleStartInFlight.compareAndSet(false, true)) {
            return;
        }

        // Resolve the trainer display name
        ArenaQuestStep finalStep = matchedStep;
        // The name is chosen in this order: a resolved group identity label, then a random name
        // from the name policy, then the NPC's displayName, then its name, then "Dresseur".
        String trainerName = "Dresseur";
        NpcData npcData = NpcCache.get(npcId);
        boolean automaticTrainerName = npcData != null
                && StructureTrainerNamePolicy.isRandomNameEnabled(npcData);
        boolean groupedIdentity = npcData != null
                && StructureNpcIdentityClient.hasResolved(npcData.id);
        if (groupedIdentity) {
            trainerName = StructureNpcIdentityClient.displayLabel(npcData);
        } else if (automaticTrainerName) {
            trainerName = StructureTrainerNamePolicy.randomName(npcData);
        } else if (npcData != null && npcData.displayName != null) {
            trainerName = npcData.displayName;
        } else if (npcData != null && npcData.name != null) {
            trainerName = npcData.name;
        }
        final String finalTrainerName = trainerName;

        // The ids are captured now because the callback runs later.
        String arenaId = activeArena.canonicalId();
        String attemptId = ArenaAttemptState.current.attemptId;

        if (class_310.method_1551().field_1724 != null) {
            class_310.method_1551().field_1724.method_7353(class_2561.method_43470(
                    "§b[VelneZa] §fValidation de l'équipe et démarrage Showdown…"), false);
        }

        // Start the server-side Showdown battle with the submitted team.
        AuthoritativeBattleClient.get()
                .startNpc(arenaId, attemptId, finalStep.getStepIdStr(), playerTeam)
                .thenAccept(response -> class_310.method_1551().execute(() -> {
                    // The gate is released as soon as any response arrives, before the screen is
                    // built.
                    npcBattleStartInFlight.set(false);
                    // The response may wrap the battle under "battle" or be the battle object
                    // itself; every field below is read from whichever applies.
                    JsonObject battle = response.has("battle") && response.get("battle").isJsonObject()
                            ? response.getAsJsonObject("battle") : response;
                    // The server's opponent_name overrides the locally resolved name when it is
                    // present and not null.
                    String authoritativeTrainerName = battle.has("opponent_name") && !battle.get("opponent_name").isJsonNull()
                            ? battle.get("opponent_name").getAsString() : finalTrainerName;
                    String trainerSprite = battle.has("trainer_sprite") && !battle.get("trainer_sprite").isJsonNull()
                            ? battle.get("trainer_sprite").getAsString() : "";
                    // When the opponent is a Pokémon, its species and sprite key are read; the
                    // sprite key falls back to the species.
                    boolean pokemonOpponent = battle.has("opponent_is_pokemon")
                            && !battle.get("opponent_is_pokemon").isJsonNull()
                            && battle.get("opponent_is_pokemon").getAsBoolean();
                    String pokemonSpecies = pokemonOpponent && battle.has("opponent_pokemon_species")
                            && !battle.get("opponent_pokemon_species").isJsonNull()
                            ? battle.get("opponent_pokemon_species").getAsString() : "";
                    boolean pokemonShiny = battle.has("opponent_pokemon_shiny")
                            && battle.get("opponent_pokemon_shiny").getAsBoolean();
                    String pokemonSpriteKey = pokemonOpponent && battle.has("opponent_pokemon_sprite_key")
                            && !battle.get("opponent_pokemon_sprite_key").isJsonNull()
                            ? battle.get("opponent_pokemon_sprite_key").getAsString() : pokemonSpecies;
                    // Identity and policy relabelling apply only to trainer opponents. A Pokémon
                    // opponent is always renamed to its species name, which overrides both.
                    if (groupedIdentity && pokemonSpecies.isBlank()) {
                        JsonObject identity = StructureNpcIdentityClient.resolved(npcData.id);
                        authoritativeTrainerName = StructureNpcPresentation.label(
                                authoritativeTrainerName,
                                identity == null ? "" : identity.has("role") ? identity.get("role").getAsString() : "",
                                identity == null ? "" : identity.has("trainer_type") ? identity.get("trainer_type").getAsString() : "",
                                LanguageUtil.isEnglish());
                    } else if (automaticTrainerName && pokemonSpecies.isBlank()) {
                        authoritativeTrainerName = StructureTrainerNamePolicy
                                .localizedLabel(authoritativeTrainerName,
                                        StructureTrainerNamePolicy.teamType(npcData),
                                        LanguageUtil.isEnglish());
                    }
                    if (!pokemonSpecies.isBlank()) {
                        authoritativeTrainerName = DsBattleSpriteRepository
                                .speciesName(pokemonSpecies);
                    }
                    // The battle screen is built now but handed to the intro screen, which shows
                    // it afterwards. markOpening receives the battle id, or "" when absent, before
                    // the intro screen opens.
                    AuthoritativeBattleScreen battleScreen = new AuthoritativeBattleScreen(null,
                            finalStep, authoritativeTrainerName, false, response);
                    AuthoritativeBattleClient.get().markOpening(
                            battle.has("battle_id") ? battle.get("battle_id").getAsString() : "");
                    class_310.method_1551()
                            .method_1507(new LeagueBattleStartScreen(authoritativeTrainerName,
                                    authoritativeTrainerName, battleScreen, trainerSprite,
                                    battle.has("battle_id") ? battle.get("battle_id").getAsString() : "",
                                    pokemonSpriteKey, pokemonShiny));
                }))
                .exceptionally(error -> {
                    // The atomic flag is cleared directly on the failing thread; only the chat
                    // message is posted to the client thread.
                    npcBattleStartInFlight.set(false);
                    class_310.method_1551().execute(() -> {
                        if (class_310.method_1551().field_1724 != null) {
                            // The error code comes from the cause's message when there is one,
                            // since a failed future usually wraps the original exception.
                            String code = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
                            boolean en = LanguageUtil.isEnglish();
                            // Known codes map to localized explanations. Any other code is shown
                            // with underscores turned into spaces, so "battle_queue_full" reads
                            // "battle queue full". A missing code reads "unknown error".
                            String detail = switch (code == null ? "" : code) {
                                case "battle_showdown_disabled" -> en
                                        ? "authoritative battles are not enabled"
                                        : "les combats autoritatifs ne sont pas activés";
                                case "battle_sim_unavailable", "battle_sim_timeout" -> en
                                        ? "the private simulator is unavailable"
                                        : "le simulateur privé est indisponible";
                                case "battle_catalog_not_active" -> en
                                        ? "the exact Cobblemon catalogue is not active"
                                        : "le catalogue Cobblemon exact n'est pas actif";
                                case "battle_storage_unavailable" -> en
                                        ? "the battle database is temporarily unavailable"
                                        : "la base des combats est temporairement indisponible";
                                case "battle_initial_snapshot_incomplete" -> en
                                        ? "the initial battle state is incomplete"
                                        : "l’état initial du combat est incomplet";
                                case "battle_step_locked_or_completed" -> en
                                        ? "this step is locked or already complete"
                                        : "cette étape est verrouillée ou déjà terminée";
                                case "another_battle_active" -> en
                                        ? "another battle is already active"
                                        : "un autre combat est déjà actif";
                                case "double_battle_requires_two_pokemon" -> en
                                        ? "two available Pokémon are required on each side"
                                        : "deux Pokémon disponibles sont requis dans chaque équipe";
                                default -> code == null || code.isBlank()
                                        ? (en ? "unknown error" : "erreur inconnue")
                                        : code.replace('_', ' ');
                            };
                            class_310.method_1551().field_1724.method_7353(class_2561.method_43470(
                                    en
                                            ? "§c[VelneZa] Battle unavailable (" + detail
                                                    + "). No result was awarded."
                                            : "§c[VelneZa] Combat indisponible (" + detail
                                                    + "). Aucun résultat n'a été attribué."), false);
                        }
                    });
                    return null;
                });
    }

    /**
     * Applies the server's verdict on an authoritative battle. A won TRAINER_BATTLE keeps the
     * attempt going; every other result closes it.
     */
    public static void onAuthoritativeBattleEnded(ArenaQuestStep step, String result, JsonObject rewards) {
        class_310 mc = class_310.method_1551();
        boolean won = "WIN".equalsIgnoreCase(result);
        // A campaign object in the rewards always closes the attempt, so the campaign transition
        // can take over.
        boolean campaignTransition = rewards != null && rewards.has("campaign")
                && rewards.get("campaign").isJsonObject();
        // The battle counts as intermediate only when it is a won TRAINER_BATTLE with no campaign
        // object and without attempt_completed true. A won FINAL_BATTLE, any loss, or a null step
        // is therefore terminal.
        boolean intermediate = won && step != null && "TRAINER_BATTLE".equalsIgnoreCase(step.type)
                && !campaignTransition
                && (rewards == null || !rewards.has("attempt_completed")
                        || !rewards.get("attempt_completed").getAsBoolean());
        // For an intermediate win the server's step flags are applied and triggers re-checked,
        // then the XP receipt is shown; the attempt state stays in place.
        if (intermediate) {
            applyAuthoritativeCompletedSteps(rewards, step);
            checkActiveTriggers();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish()
                        ? "§a[VelneZa] Showdown victory validated: "
                        : "§a[VelneZa] Victoire validée par Showdown : ")
                        + (step.displayLabel().isBlank()
                                ? (LanguageUtil.isEnglish() ? "Trainer" : "Dresseur")
                                : step.displayLabel())), false);
            }
            showStructureXpReceipt(mc, rewards);
            return;
        }
        // The name is read before activeArena is cleared below.
        String arenaName = activeArena != null && activeArena.name != null ? activeArena.name : "Arène";
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    won ? "§6§l[VelneZa] Victoire autoritative — " + arenaName : "§c[VelneZa] Combat terminé : " + result), false);
            if (won)
                showStructureXpReceipt(mc, rewards);
        }
        // Terminal cleanup mirrors leaveActiveArena, but nothing is submitted here because the
        // server already decided the result.
        triggeredSteps.clear();
        playerInZones.clear();
        authorizedZoneEntries.clear();
        SoundManager.stopZoneMusic();
        pvpChallengeStepActive = false;
        pvpChallengeStep = null;
        activeArena = null;
        StructureNpcIdentityClient.reset();
        StructureBindingClient.reset();
        ArenaAttemptState.reset();
        ArenaQuestState.reset();
        LeagueSideMenuScreen.enEpreuve = false;
        LeagueSideMenuScreen.activeArenaId = "";
        // The campaign transition runs after the local reset, so it starts from a cleared attempt
        // state.
        if (rewards != null && rewards.has("campaign") && rewards.get("campaign").isJsonObject()) {
            StructureCampaignState.handleTransition(rewards.getAsJsonObject("campaign"));
        }
    }

    /**
     * Applies the server's steps_completed map as it is, including false values. The fallback step
     * is marked done only when that map is missing or empty.
     */
    static void applyAuthoritativeCompletedSteps(JsonObject rewards, ArenaQuestStep fallback) {
        boolean applied = false;
        if (rewards != null && rewards.has("steps_completed")
                && rewards.get("steps_completed").isJsonObject()) {
            JsonObject completed = rewards.getAsJsonObject("steps_completed");
            for (String id : completed.keySet()) {
                ArenaAttemptState.markStep(id, completed.get(id).getAsBoolean());
                applied = true;
            }
        }
        // For example, rewards with no steps_completed still mark the battle step itself as done.
        if (!applied && fallback != null)
            ArenaAttemptState.markStep(fallback.getStepIdStr(), true);
    }

    /**
     * Reports the outcome of a final battle to the backend server so it can
     * validate the attempt completion.
     */
    public static void reportFinalBattleResult(ArenaQuestStep step, boolean won) {
        // Ignored outside an attempt, so a late call after a reset sends nothing.
        if (activeArena == null || !ArenaAttemptState.current.inProgress)
            return;

        // The arena values are copied into locals now because the callback clears activeArena.
        String result = won ? "WIN" : "LOSE";
        String arenaId = activeArena.canonicalId();
        String completedArenaName = activeArena.name == null ? "Structure" : activeArena.name;
        String completedPokemonType = activeArena.pokemonType == null ? "NORMAL" : activeArena.pokemonType;
        String attemptId = ArenaAttemptState.current.attemptId;
        class_310 mc = class_310.method_1551();
        // The outbox receives a blank opponent, champion and player, and a duration of 0, only the
        // result and the step id matter here.
        ArenaResultOutbox.submit(
                arenaId,
                attemptId,
                result,
                "",
                "",
                "",
                0L,
                step != null ? step.getStepIdStr() : ""
        ).thenAccept(outcome -> mc.execute(() -> {
            // A null outcome shows no result message, but the attempt state is still cleared
            // below.
            if (outcome != null) {
                // Victory needs both the server's success flag and a local win; any other
                // combination shows the defeat message.
                boolean isWin = outcome.has("success") && outcome.get("success").getAsBoolean();
                if (isWin && won) {
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561
                                .method_43470("§6§l[Arène] Victoire ! Vous avez réussi l'épreuve de l'arène "
                                        + completedArenaName + " !"),
                                false);
                        mc.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                        showStructureXpReceipt(mc, outcome);
                    }
                    // The phone counters are incremented locally. The arena is added to wonArenas
                    // only if no entry already has the same id or display name, so repeat wins do
                    // not duplicate badges.
                    PhoneState pState = PhoneDataManager.getState();
                    if (pState != null) {
                        pState.winsTotal++;
                        pState.arenaWins++;
                        if (pState.wonArenas == null) {
                            pState.wonArenas = new ArrayList<>();
                        }
                        boolean exists = false;
                        for (BackendSync.WonArenaInfo wa : pState.wonArenas) {
                            if (wa != null && (arenaId.equalsIgnoreCase(wa.arena_id)
                                    || completedArenaName.equalsIgnoreCase(wa.display_name))) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            BackendSync.WonArenaInfo newWon = new BackendSync.WonArenaInfo();
                            newWon.arena_id = arenaId;
                            newWon.display_name = completedArenaName;
                            newWon.badge_name = completedArenaName;
                            newWon.pokemon_type = completedPokemonType;
                            pState.wonArenas.add(newWon);
                        }
                    }
                    // Both a phone sync and a leaderboard refresh are forced so that other screens
                    // pick up the new win.
                    PhoneDataManager.forceSync();
                    LeaderboardCache.forceRefreshAll();
                } else {
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561
                                .method_43470("§c[Arène] Défaite ! Vous n'avez pas réussi l'épreuve de l'arène."),
                                false);
                    }
                }
            }
            // The cleanup runs for every outcome, including null. A campaign object in the outcome
            // then hands over to the campaign transition.
            activeArena = null;
            StructureNpcIdentityClient.reset();
            ArenaAttemptState.reset();
            LeagueSideMenuScreen.enEpreuve = false;
            LeagueSideMenuScreen.activeArenaId = "";
            if (outcome != null && outcome.has("campaign")
                    && outcome.get("campaign").isJsonObject()) {
                StructureCampaignState.handleTransition(outcome.getAsJsonObject("campaign"));
            }
        }));
    }

    /**
     * Shows the structure XP line from a server payload. It does nothing for a null client, a
     * missing player or null data.
     */
    private static void showStructureXpReceipt(class_310 client, JsonObject data) {
        if (client == null || client.field_1724 == null || data == null) return;
        // A missing structure_xp counts as 0, and a missing reason as "".
        int granted = data.has("structure_xp") ? data.get("structure_xp").getAsInt() : 0;
        String reason = data.has("structure_xp_reason")
                ? data.get("structure_xp_reason").getAsString() : "";
        boolean en = LanguageUtil.isEnglish();
        // Granted XP takes priority. With 0 XP only the two known reasons produce a line; for
        // example, reason "repeat_completion" explains the 0 XP, and any other reason shows
        // nothing.
        if (granted > 0) {
            client.field_1724.method_7353(class_2561.method_43470("§b§l+" + granted + " XP §7— "
                    + (en ? "first completion reward" : "récompense de première complétion")), false);
        } else if ("repeat_completion".equals(reason)) {
            client.field_1724.method_7353(class_2561.method_43470(en
                    ? "§7This structure already rewarded your first completion: §f0 XP."
                    : "§7Cette structure a déjà récompensé votre première réussite : §f0 XP."), false);
        } else if ("structure_not_verified".equals(reason)) {
            client.field_1724.method_7353(class_2561.method_43470(en
                    ? "§7Community structure not verified by an admin: §f0 XP."
                    : "§7Structure communautaire non vérifiée par un admin : §f0 XP."), false);
        }
    }

    // -------------------------------------------------------------------------
    // Boundary checking & Zone Triggers
    // -------------------------------------------------------------------------

    private static int boundaryCheckTimer = 0;
    /**
     * Counts calls to checkZoneCollision. The arena list is refetched every 1200 calls, and on
     * every call while the cache is empty.
     */
    private static int structureFetchTimer = 0;
    /**
     * Keyed by canonical arena id and holding monotonic milliseconds, it throttles auto-start
     * requests for one zone to one per 10 s.
     */
    private static final Map<String, Long> lastActivationTry = new ConcurrentHashMap<>();

    /**
     * An arena is playable when it is published, active and not ARCHIVED. A null lifecycleStatus
     * passes.
     */
    private static boolean runtimeAvailable(ArenaDefinition arena) {
        return arena != null && arena.published && arena.active
                && !"ARCHIVED".equalsIgnoreCase(arena.lifecycleStatus);
    }

    /**
     * Auto-starts ZONE-activated trials when the player stands inside their zone and no attempt is
     * running.
     */
    private static void checkZoneCollision(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null)
            return;
        // Nothing is fetched or started until the session is validated.
        if (!SessionManager.isValidated())
            return;

        // The timer only advances while this method runs, which means only while no attempt is in
        // progress.
        structureFetchTimer++;
        if (structureFetchTimer >= 1200 || ArenaCache.isEmpty()) {
            structureFetchTimer = 0;
            VelneZaMod.getArenaApiClient().fetchArenas();
        }

        // The dimension id and position are read once and used for every arena's zone test.
        String dim = client.field_1687.method_27983().method_29177().toString();
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();

        // The only candidates are playable arenas in TRIAL_ONLY runtime mode with ZONE activation
        // and a zone.
        for (ArenaDefinition arena : ArenaCache.values()) {
            if (!runtimeAvailable(arena) || !"TRIAL_ONLY".equals(arena.normalizedRuntimeMode())
                    || !"ZONE".equalsIgnoreCase(arena.activationType) || arena.zone == null)
                continue;
            // The first arena whose zone contains the player ends the loop, even when its request
            // is throttled, so overlapping zones never reach later arenas.
            if (arena.zone.contains(dim, px, py, pz)) {
                String arenaIdStr = arena.canonicalId();
                long now = VelneZaTime.monotonicMillis();
                long lastTry = lastActivationTry.getOrDefault(arenaIdStr, 0L);
                // For example, with a last try at 5000 ms, a check at 12000 ms is skipped (7000 ≤
                // 10000) and one at 15001 ms sends again. A value of 0 means never tried.
                if (lastTry <= 0L || now - lastTry > 10000L) {
                    // The time is recorded before the request, so failed requests are throttled
                    // too.
                    lastActivationTry.put(arenaIdStr, now);
                    VelneZaDiagnostics.info("Player entered ZONE of structure {}, starting attempt...",
                            arena.name);
                    VelneZaMod.getArenaApiClient()
                            .startAttempt(arenaIdStr)
                            .thenAccept(res -> {
                                // startAttempt runs on the client thread, and only for a reply
                                // that carries an attemptId.
                                if (res != null && res.has("attemptId")) {
                                    client.execute(() -> startAttempt(arena, res));
                                }
                            });
                }
                break;
            }
        }
    }

    /**
     * Runs checks per tick.
     */
    public static void tick(class_310 client) {
        // Without a player or a world, the tick does nothing at all.
        if (client.field_1724 == null || client.field_1687 == null)
            return;
        // Passive runtime and the result outbox tick whether or not an attempt is running.
        StructurePassiveRuntimeClient.tick(client);
        ArenaResultOutbox.tick();

        // Each shake tick adds a uniform random offset in [-intensity/2, intensity/2) to both
        // rotation angles. With the default 0.5, each angle moves by at most 0.25 per tick.
        if (shakeTicks > 0) {
            shakeTicks--;
            // Trembler la caméra localement
            if (client.field_1724 != null) {
                client.field_1724.method_36456(
                        client.field_1724.method_36454() + (float) (Math.random() - 0.5) * shakeIntensity);
                client.field_1724.method_36457(
                        client.field_1724.method_36455() + (float) (Math.random() - 0.5) * shakeIntensity);
            }
        }

        // Without an attempt, only the auto-start and receptionist zones are checked. With one,
        // triggers and event zones run every tick, and the battle and boundary checks run on
        // ten-tick cycles.
        if (!ArenaAttemptState.current.inProgress || activeArena == null) {
            // Si aucun essai n'est en cours, on vérifie l'entrée en zone des structures
            checkZoneCollision(client);

            // On vérifie également si le joueur rentre dans des zones EVENT_ZONE interactives de lobby (Steps sans tentative en cours)
            checkNonAttemptTriggerZones(client);
        } else {
            // Triggers run every tick so that newly active TRIGGER, CINEMATIC or PUZZLE steps fire
            // within one tick.
            checkActiveTriggers();
            checkActiveEventZones(client);

            // One counter gates both the battle poll and the PvP activation check.
            checkTimer++;
            if (checkTimer >= 10) {
                checkTimer = 0;
                checkActiveBattle(client);
                checkFinalBattlePvpActivation(client);
            }
            // The boundary is never checked while the grace countdown is positive. After it, the
            // check runs every ten ticks; for a normal 100-tick grace the first check falls on
            // about the 110th tick.
            if (boundaryGraceTicks > 0)
                boundaryGraceTicks--;
            else {
                boundaryCheckTimer++;
                if (boundaryCheckTimer >= 10) {
                    boundaryCheckTimer = 0;
                    checkBoundary(client);
                }
            }
        }
        // The scan runs on every tick in both branches; without an active PvP step it only resets
        // the scan fields.
        tickPokedexPvpScan(client);
    }

    /**
     * Ends the attempt when the player leaves the arena zone.
     */
    private static void checkBoundary(class_310 client) {
        if (activeArena == null || client.field_1687 == null || client.field_1724 == null)
            return;

        // While the player is in a Cobblemon battle, the boundary is not enforced.
        String selfName = client.field_1724.method_5477().getString();
        // If player is in a Cobblemon battle, do not check boundaries
        if (PokeventCobblemonBridge.isParticipantInActiveBattle(selfName)) {
            return;
        }

        // An arena without a zone has no boundary at all.
        if (activeArena.zone != null) {
            String dim = client.field_1687.method_27983().method_29177().toString();
            double px = client.field_1724.method_23317();
            double py = client.field_1724.method_23318();
            double pz = client.field_1724.method_23321();
            // Leaving the zone goes through the full abandon flow, so the server receives
            // ABANDONED.
            if (!activeArena.zone.contains(dim, px, py, pz)) {
                client.field_1724.method_7353(class_2561.method_43470(
                        "§c[Arène] Vous êtes sorti de la zone de l'épreuve !"), false);
                leaveActiveArena();
            }
        }
    }

    /**
     * Polled every ten ticks. It tracks battle start, accumulates fainting evidence, and resolves
     * the result 1.5 s after the battle ends.
     */
    private static void checkActiveBattle(class_310 client) {
        String selfName = client.field_1724.method_5477().getString();

        // Participation is decided by the local player's name.
        boolean participant = PokeventCobblemonBridge.isParticipantInActiveBattle(selfName);

        // The entry edge resets all per-battle state and, under an active PvP step, records the
        // battle start time.
        if (participant) {
            if (!wasInBattle) {
                wasInBattle = true;
                activeOpponentName = PokeventCobblemonBridge.getActiveBattleOpponent(selfName);
                wasLocalPlayerFaintedInBattle = false;
                wasOpponentFaintedInBattle = false;
                arenaChatWinner = null;
                arenaChatForfeit = false;
                battleEndedAt = 0L;
                pendingOpponent = null;
                pendingWonHeuristic = false;
                VelneZaDiagnostics.info("Battle started against opponent: {}", activeOpponentName);
                if (pvpChallengeStepActive) {
                    pvpBattleStartTime = VelneZaTime.monotonicMillis();
                }
            } else {
                // Check if local player fainted
                if (PokeventCobblemonBridge.isPartyFainted(client.field_1724)
                        || PokeventCobblemonBridge.isLocalPlayerDefeatedInActiveBattle(selfName)) {
                    // Faint flags only ever turn on during a battle, so evidence from any earlier
                    // poll is kept.
                    wasLocalPlayerFaintedInBattle = true;
                }
                // Check if opponent fainted
                if (PokeventCobblemonBridge.isOpponentDefeatedInActiveBattleNoName(selfName)
                        || (activeOpponentName != null && PokeventCobblemonBridge
                                .isOpponentDefeatedInActiveBattle(activeOpponentName))) {
                    wasOpponentFaintedInBattle = true;
                }
            }
        } else {
            if (wasInBattle) {
                // Exit edge: the opponent is moved to pendingOpponent so the chat scraper can
                // still match it for 10 s.
                wasInBattle = false;
                // Capture the opponent name now before clearing it
                pendingOpponent = activeOpponentName;
                activeOpponentName = null;

                // Take one last definitive snapshot of the state after the battle ends
                if (client.field_1724 != null) {
                    // One last snapshot catches a faint that happened between the previous poll
                    // and the end of the battle.
                    if (PokeventCobblemonBridge.isPartyFainted(client.field_1724)
                            || PokeventCobblemonBridge.isLocalPlayerDefeatedInActiveBattle(selfName)) {
                        wasLocalPlayerFaintedInBattle = true;
                    }
                    if (PokeventCobblemonBridge.isOpponentDefeatedInActiveBattleNoName(selfName)
                            || (pendingOpponent != null && PokeventCobblemonBridge
                                    .isOpponentDefeatedInActiveBattle(pendingOpponent))) {
                        wasOpponentFaintedInBattle = true;
                    }
                }

                // Compute heuristic result as fallback
                if (wasOpponentFaintedInBattle && !wasLocalPlayerFaintedInBattle) {
                    // The heuristic decides when exactly one side fainted. When both or neither
                    // did, it falls back to whether the player's party or health now shows a
                    // faint, and counts a win when it does not.
                    pendingWonHeuristic = true;
                } else if (wasLocalPlayerFaintedInBattle && !wasOpponentFaintedInBattle) {
                    pendingWonHeuristic = false;
                } else {
                    // For example, a battle where both sides were flagged resolves as a loss only
                    // if the party is fainted, health is at or below 0, or the last check returns
                    // true.
                    boolean playerFaintedPost = client.field_1724 != null
                            && (PokeventCobblemonBridge.isPartyFainted(client.field_1724)
                                    || client.field_1724.method_6032() <= 0.0f || client.field_1724.method_29504());
                    pendingWonHeuristic = !playerFaintedPost;
                }

                // Start the deferred wait for the chat scraper verdict
                battleEndedAt = VelneZaTime.monotonicMillis();
                // The verdict is not applied yet; the wait gives the chat message time to arrive.
                VelneZaDiagnostics.info("Battle ended. Heuristic won: {} — awaiting chat verdict...",
                        Boolean.valueOf(pendingWonHeuristic));
            } else {
                // Check if 1.5 seconds have passed since battle ended — time to read the verdict
                if (battleEndedAt > 0L && VelneZaTime.monotonicMillis() - battleEndedAt >= 1500L) {
                    // Resolution happens on the first poll at least 1500 ms after the end, so the
                    // delay is 1.5 s plus up to one poll interval.
                    String opponent = pendingOpponent;

                    // Decide the result: chat verdict (win or forfeit) > heuristic
                    boolean won;
                    // A chat verdict, from a win message or a forfeit, overrides the heuristic. It
                    // is compared with the player's own name without regard to case.
                    if (arenaChatWinner != null) {
                        won = arenaChatWinner.equalsIgnoreCase(selfName);
                    } else {
                        won = pendingWonHeuristic;
                    }

                    VelneZaDiagnostics.info("Battle verdict. Won: {} (chatWinner: {}, forfeit: {}, heuristic: {})",
                            Boolean.valueOf(won), arenaChatWinner, Boolean.valueOf(arenaChatForfeit),
                            Boolean.valueOf(pendingWonHeuristic));

                    // Reset pending state for the next battle
                    battleEndedAt = 0L;
                    // Everything is cleared before handling, so the same battle can never resolve
                    // twice.
                    pendingOpponent = null;
                    pendingWonHeuristic = false;
                    arenaChatWinner = null;
                    arenaChatForfeit = false;

                    // An unknown opponent is passed on as "Champion" while an arena is still
                    // loaded.
                    if (opponent != null || activeArena != null) {
                        handleBattleOutcome(opponent != null ? opponent : "Champion", won);
                    }
                }
            }
        }
    }

    /**
     * Prepares and announces the PvP final battle once its step becomes active.
     */
    private static void checkFinalBattlePvpActivation(class_310 client) {
        // No work is done when a PvP step is already prepared, a preparation is pending, or no
        // attempt is running.
        if (pvpChallengeStepActive || pvpPreparationInFlight || activeArena == null || !ArenaAttemptState.current.inProgress)
            return;

        // The first FINAL_BATTLE step that isStepActive accepts is used.
        ArenaQuestStep finalStep = null;
        for (ArenaQuestStep step : activeArena.questSteps) {
            if ("FINAL_BATTLE".equalsIgnoreCase(step.type) && isStepActive(step, activeArena)) {
                finalStep = step;
                break;
            }
        }

        if (finalStep == null)
            return;

        // A missing mode counts as PVP; other modes never use this scan flow.
        String mode = activeArena.finalBattleMode != null ? activeArena.finalBattleMode : "PVP";
        if ("PVP".equalsIgnoreCase(mode)) {
            // The champion's name comes from the step's targetNpcId. If that is empty, it falls
            // back to the arena owner's player-list name, which works only while the owner is
            // online.
            String targetName = finalStep.targetNpcId;
            if ((targetName == null || targetName.isEmpty()) && activeArena.ownerUUID != null && client.method_1562() != null) {
                class_640 entry = client.method_1562()
                        .method_2871(activeArena.ownerUUID);
                if (entry != null && entry.method_2966() != null) {
                    targetName = entry.method_2966().getName();
                }
            }

            // With no name available, nothing happens, and the next ten-tick run tries again.
            if (targetName == null || targetName.isEmpty())
                return;
            ArenaQuestStep preparedStep = finalStep;
            String preparedTarget = targetName;
            // The announcement runs only after the server accepts the step. Once
            // pvpChallengeStepActive is set, the guard above stops this method from running again.
            preparePvpStep(preparedStep, () -> {
                String title = LanguageUtil.isEnglish()
                        ? "🏆 Arena Challenge Unlocked!"
                        : "🏆 Défi d'Arène Débloqué !";
                String sub = (LanguageUtil.isEnglish()
                        ? "Right-click "
                        : "Faites un clic-droit sur ")
                        + preparedTarget
                        + (LanguageUtil.isEnglish()
                                ? " with a Pokédex to challenge!"
                                : " avec un Pokédex pour défier !");

                client.field_1705.method_34004(class_2561.method_43470("§6" + title));
                client.field_1705.method_34002(class_2561.method_43470("§e" + sub));

                client.field_1724.method_7353(class_2561.method_43470("§a[Arène] " + title + " " + sub), false);
                client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
            });
        }
    }

    /**
     * Asks the server to prepare a battle step and arms the PvP challenge on success.
     */
    private static void preparePvpStep(ArenaQuestStep step, Runnable ready) {
        // A pending request blocks new ones, and every caller is silently ignored while it lasts.
        if (step == null || activeArena == null || pvpPreparationInFlight) return;
        pvpPreparationInFlight = true;
        // The reply is handled on the client thread, where the in-flight flag is cleared first.
        VelneZaMod.getArenaApiClient()
                .prepareBattleStep(activeArena.canonicalId(),
                        ArenaAttemptState.current.attemptId, step.getStepIdStr())
                .thenAccept(ok -> class_310.method_1551().execute(() -> {
                    pvpPreparationInFlight = false;
                    // Only an explicit TRUE arms the step; false or null shows the missing-item
                    // message instead.
                    if (Boolean.TRUE.equals(ok)) {
                        pvpChallengeStepActive = true;
                        pvpChallengeStep = step;
                        pvpBattleStartTime = 0L;
                        if (ready != null) ready.run();
                    } else if (class_310.method_1551().field_1724 != null) {
                        class_310.method_1551().field_1724.method_7353(
                                class_2561.method_43470(
                                        "§c[Structure] Objet requis manquant ou étape indisponible."), false);
                    }
                }));
    }

    /**
     * Returns the step's targetNpcId when set, otherwise a localized phrase for the champion.
     */
    private static String resolveNpcNameForStep(ArenaQuestStep step) {
        if (step != null && step.targetNpcId != null && !step.targetNpcId.isEmpty()) {
            return step.targetNpcId;
        }
        return LanguageUtil.isEnglish() ? "the Arena Champion" : "le Champion de l'arène";
    }

    /**
     * Turns a scraped or heuristic battle result into a final-battle report. Battles that are not
     * final produce nothing here.
     */
    private static void handleBattleOutcome(String opponent, boolean won) {
        if (activeArena == null || !ArenaAttemptState.current.inProgress)
            return;

        // The PvP flag and step are captured first, because both are cleared below before the
        // async callbacks run.
        boolean wasPvpChallenge = pvpChallengeStepActive;
        ArenaQuestStep capturedPvpStep = pvpChallengeStep;

        // A battle counts as final either under a prepared PvP step or, when the arena has a type,
        // while any FINAL_BATTLE step is active.
        boolean isFinalBattle = wasPvpChallenge;
        if (!isFinalBattle && activeArena.type != null) {
            for (ArenaQuestStep step : activeArena.questSteps) {
                if ("FINAL_BATTLE".equalsIgnoreCase(step.type) && isStepActive(step, activeArena)) {
                    isFinalBattle = true;
                    break;
                }
            }
        }

        class_310 mc = class_310.method_1551();
        if (isFinalBattle) {

            String mode = activeArena.finalBattleMode != null ? activeArena.finalBattleMode : "PVP";
            // In PVP mode without a prepared challenge, the opponent must be the arena owner,
            // matched by player-list name; any other opponent is ignored and the attempt goes on.
            if ("PVP".equalsIgnoreCase(mode) && !wasPvpChallenge) {
                boolean isOpponentTheChampion = false;
                if (activeArena.ownerUUID != null && mc.method_1562() != null) {
                    class_640 entry = mc.method_1562()
                            .method_2871(activeArena.ownerUUID);
                    if (entry != null && entry.method_2966() != null) {
                        isOpponentTheChampion = entry.method_2966().getName().equalsIgnoreCase(opponent);
                    }
                }
                if (!isOpponentTheChampion && capturedPvpStep != null && capturedPvpStep.targetNpcId != null) {
                    isOpponentTheChampion = capturedPvpStep.targetNpcId.trim().equalsIgnoreCase(opponent);
                }
                if (!isOpponentTheChampion) {
                    return;
                }
            }

            // The arena values are copied into locals because the callbacks clear activeArena.
            String result = won ? "WIN" : "LOSE";
            String arenaId = activeArena.canonicalId();
            String attemptId = ArenaAttemptState.current.attemptId;
            String arenaName = activeArena.name;

            // The type label is the arena type, else the badge name, else the name. A name
            // containing "arène" or "arene" instead gives the name with those words removed, so
            // "Arène Feu" yields "Feu".
            String arenaType = activeArena.type != null && !activeArena.type.isEmpty() ? activeArena.type
                    : (activeArena.badgeName != null ? activeArena.badgeName : activeArena.name);
            if (activeArena.name != null && (activeArena.name.toLowerCase().contains("arène")
                    || activeArena.name.toLowerCase().contains("arene"))) {
                arenaType = activeArena.name.replace("Arène", "").replace("arene", "").replace("Aréne", "").trim();
            }

            // The victory counts as an arena badge when a positive badgeId, a badge name, or
            // "arène"/"arene" in the name is present.
            boolean isArena = (activeArena.badgeId != null && activeArena.badgeId > 0)
                    || (activeArena.badgeName != null && !activeArena.badgeName.isEmpty())
                    || (activeArena.name != null && (activeArena.name.toLowerCase().contains("arène")
                            || activeArena.name.toLowerCase().contains("arene")));

            // Extract duration in seconds
            long durationSec = 0L;
            // Whole seconds since the PvP battle start; for example, a start at 100000 ms and an
            // end at 163500 ms give 63. An unknown start gives 0.
            if (pvpBattleStartTime > 0L) {
                durationSec = (VelneZaTime.monotonicMillis() - pvpBattleStartTime) / 1000L;
            }

            // Extract championUuid
            String championUuid = "";
            // The owner's UUID is sent as the champion id, or "" when there is no owner.
            if (activeArena.ownerUUID != null) {
                championUuid = activeArena.ownerUUID.toString();
            }

            // Extract playerName
            String selfName = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "";

            // The badge slot is badgeId when it is 1–8, else badgeValue when it is 1–8, else -1
            // for no slot. For example, badgeId 12 with badgeValue 3 gives slot 3.
            final int finalBadgeSlot = (activeArena.badgeId != null && activeArena.badgeId >= 1 && activeArena.badgeId <= 8)
                    ? activeArena.badgeId
                    : (activeArena.badgeValue >= 1 && activeArena.badgeValue <= 8 ? activeArena.badgeValue : -1);
            final String finalArenaType = arenaType;

            // Reset PVP challenge step state so we don't trigger again
            pvpChallengeStepActive = false;
            // The PvP state is cleared before submitting so that the next poll cannot report this
            // battle a second time.
            pvpChallengeStep = null;
            pvpBattleStartTime = 0L;

            // The outbox receives the opponent, champion UUID, player name, duration and PvP step
            // id.
            ArenaResultOutbox.submit(arenaId, attemptId, result, opponent, championUuid, selfName, durationSec,
                    capturedPvpStep != null ? capturedPvpStep.getStepIdStr() : "")
                .thenAccept(outcome -> mc.execute(() -> {
                    // The response body is not inspected: the local won flag alone decides the
                    // messages and the badge update.
                    if (won) {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                            if (isArena) {
                                mc.field_1724.method_7353(class_2561.method_43470(
                                        "§aFélicitations, vous avez empoché le badge de l'arène " + finalArenaType + " !"), false);
                            } else {
                                mc.field_1724.method_7353(class_2561.method_43470(
                                        "§6§l[Arène] Victoire ! Vous avez réussi l'épreuve " + arenaName + " !"), false);
                            }
                        }

                        // Update PhoneState locally immediately
                        if (finalBadgeSlot >= 1 && finalBadgeSlot <= 8) {
                            // The slot index is 1-based. For badges [1,0,1,0,0,0,0,0] and slot 2,
                            // the array becomes [1,1,1,0,...] and badgesObtained becomes at least
                            // 3. Math.max never lowers a higher count already held.
                            PhoneState pState = PhoneDataManager.getState();
                            if (pState != null) {
                                pState.badges[finalBadgeSlot - 1] = 1;
                                pState.badgesObtained = Math.max(pState.badgesObtained, (int) Arrays.stream(pState.badges).filter(b -> b == 1).count());
                                PhoneDataManager.forceSync(true);
                            }
                        }

                        // Show title overlay
                        if (mc.field_1724 != null) {
                            // The badge title is shown for every win, including structures that
                            // are not arenas.
                            mc.field_1705.method_34004(class_2561.method_43470("§6🏅 Badge obtenu !"));
                            mc.field_1705.method_34002(class_2561.method_43470("§eBadge de l'arène " + finalArenaType));
                        }
                    } else {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "§c[Arène] Défaite ! Vous n'avez pas réussi l'épreuve de l'arène."), false);
                        }
                    }

                    // Clear out manager State on both victory and defeat
                    activeArena = null;
                    // Victory and defeat both end the attempt locally.
                    StructureNpcIdentityClient.reset();
                    ArenaAttemptState.reset();
                    LeagueSideMenuScreen.enEpreuve = false;
                    LeagueSideMenuScreen.activeArenaId = "";
                }))
                .exceptionally(ex -> {
                    // When the submission fails, a local win still plays the sound, shows the
                    // arena line and updates the badge, and the attempt is cleared the same way.
                    mc.execute(() -> {
                        if (won) {
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                                if (isArena) {
                                    mc.field_1724.method_7353(class_2561.method_43470(
                                            "§aFélicitations, vous avez empoché le badge de l'arène " + finalArenaType + " !"), false);
                                }
                            }
                            
                            // Update PhoneState locally if response lost
                            if (finalBadgeSlot >= 1 && finalBadgeSlot <= 8) {
                                PhoneState pState = PhoneDataManager.getState();
                                if (pState != null) {
                                    pState.badges[finalBadgeSlot - 1] = 1;
                                    pState.badgesObtained = Math.max(pState.badgesObtained, (int) Arrays.stream(pState.badges).filter(b -> b == 1).count());
                                    PhoneDataManager.forceSync(true);
                                }
                            }
                        }
                        activeArena = null;
                        StructureNpcIdentityClient.reset();
                        ArenaAttemptState.reset();
                        LeagueSideMenuScreen.enEpreuve = false;
                        LeagueSideMenuScreen.activeArenaId = "";
                    });
                    return null;
                });
        }
    }

    /**
     * Called externally for every incoming chat message to detect battle outcomes.
     */
    public static void onChatMessage(String message) {
        // Every chat line goes to the battle scraper, which returns early outside an attempt.
        handleBattleChatMessage(message);
    }

    /**
     * Checks if a trainer NPC has already been defeated in the current attempt.
     */
    public static boolean isTrainerDefeated(String npcId) {
        // Without a loaded arena or an id, no trainer counts as defeated.
        if (activeArena == null || npcId == null)
            return false;
        // The same normalization as the other NPC matches: trimmed, lowercased, without hyphens or
        // underscores.
        String cleanNpcId = npcId.trim().toLowerCase().replace("-", "").replace("_", "");

        // All battle steps are checked, active or not, so a trainer stays defeated after the graph
        // moves on.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (("TRAINER_BATTLE".equalsIgnoreCase(step.type) || "FINAL_BATTLE".equalsIgnoreCase(step.type))
                    && step.targetNpcId != null) {
                String targetNpc = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                if (targetNpc.equals(cleanNpcId)) {
                    // Any completed matching step is enough.
                    if (ArenaAttemptState.isStepDone(step.getStepIdStr())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decides whether a step is reachable in the quest graph. Completion is checked separately by
     * most callers, so a done step can still count as active here.
     */
    public static boolean isStepActive(ArenaQuestStep step, ArenaDefinition arena) {
        if (step == null || arena == null)
            return false;
        // The activation condition on attempt variables is checked first and can veto any step,
        // global ones included.
        if (!matchesActivationCondition(step.activationCondition)) {
            return false;
        }
        // A global step stays active until it is done, whatever its parents.
        if (step.globalDuringAttempt) {
            return !ArenaAttemptState.isStepDone(step.getStepIdStr());
        }

        // Find parent nodes
        boolean hasParents = false;
        // A step's parents are the steps whose nextNodeIds contain its id.
        boolean allParentsCompleted = true;
        boolean hasStartParent = false;

        String stepIdStr = step.getStepIdStr();
        // Steps with null nextNodeIds are skipped, so they are never parents.
        for (ArenaQuestStep other : arena.questSteps) {
            if (other.nextNodeIds == null)
                continue;
            if (other.nextNodeIds.contains(stepIdStr)) {
                hasParents = true;
                // A START parent always counts as satisfied; other parents must be marked done.
                if ("START".equalsIgnoreCase(other.type)) {
                    hasStartParent = true;
                } else {
                    if (!ArenaAttemptState.isStepDone(other.getStepIdStr())) {
                        allParentsCompleted = false;
                    }
                }
            }
        }

        // EVENT_ZONE with zone policy v1: a global zone is active until done; otherwise
        // it needs inbound arcs in addition to the usual parent rule.
        if ("EVENT_ZONE".equalsIgnoreCase(step.type) && step.zonePolicyVersion >= 1) {
            // With zone policy 1 or higher, a global zone is active until done, and a zone with no
            // parents is never active, unlike other step types.
            if (step.globalZone)
                return !ArenaAttemptState.isStepDone(stepIdStr);
            if (!hasParents)
                return false;
        }

        // Active when the step is a root, has a START parent, or all its other parents are done.
        // For example, with parents A done and B open, the step is inactive, but adding a START
        // parent makes it active.
        return !hasParents || hasStartParent || allParentsCompleted;
    }

    /**
     * Evaluates an activation condition against ArenaAttemptState.current.variables.
     */
    private static boolean matchesActivationCondition(JsonObject condition) {
        // No condition, or no key, means no restriction.
        if (condition == null || !condition.has("key")) return true;
        String key = condition.get("key").getAsString();
        // The operator defaults to EQUALS and is uppercased, so "greater_or_equal" works.
        String op = condition.has("operator") ? condition.get("operator").getAsString().toUpperCase() : "EQUALS";
        JsonElement actual = ArenaAttemptState.current.variables.get(key);
        JsonElement expected = condition.get("value");
        // EXISTS needs only a present, non-null variable; the value is not read.
        if ("EXISTS".equals(op)) return actual != null && !actual.isJsonNull();
        // For the other operators, a missing variable or a missing expected value always fails.
        if (actual == null || actual.isJsonNull() || expected == null) return false;
        // Equality compares JSON text, so the string "5" and the number 5 are different. For
        // example, keys = 3 with GREATER_OR_EQUAL 2 passes, because both values are read as
        // doubles. Unknown operators fall back to equality.
        return switch (op) {
            case "NOT_EQUALS" -> !actual.toString().equals(expected.toString());
            case "GREATER_OR_EQUAL" -> actual.getAsDouble() >= expected.getAsDouble();
            default -> actual.toString().equals(expected.toString());
        };
    }

    /**
     * Checks if the player holds a required virtual item in their current active
     * Arena attempt dialogue.
     */
    public static boolean checkNpcItemRequirement(String npcId) {
        // Returns false, and tells the player, when the NPC's current dialogue step needs a
        // virtual item not in the backpack. Outside an attempt there is no restriction.
        if (activeArena == null || !ArenaAttemptState.current.inProgress)
            return true;
        // The same id normalization as the other NPC lookups.
        String cleanNpcId = npcId.trim().toLowerCase().replace("-", "").replace("_", "");
        // Only undone, active DIALOGUE steps targeting this NPC are checked.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (ArenaAttemptState.isStepDone(step.getStepIdStr()) || !isStepActive(step, activeArena))
                continue;
            if ("DIALOGUE".equalsIgnoreCase(step.type) && step.targetNpcId != null) {
                String targetNpc = step.targetNpcId.trim().toLowerCase().replace("-", "").replace("_", "");
                if (targetNpc.equals(cleanNpcId)) {
                    // The requirement is read from completionCondition first and from the label
                    // only if the condition has none.
                    String condition = step.completionCondition != null ? step.completionCondition : "";
                    String label = step.label != null ? step.label : "";

                    String reqItem = null;
                    if (condition.contains("requires_item:")) {
                        reqItem = extractItemFromRequirement(condition);
                    } else if (label.contains("requires_item:")) {
                        reqItem = extractItemFromRequirement(label);
                    }

                    // The first missing item stops the check; the message is posted to the client
                    // thread.
                    if (reqItem != null && !ItemBackendClient.hasItemInBackpack(reqItem)) {
                        final String finalReqItem = reqItem;
                        class_310.method_1551().execute(() -> {
                            if (class_310.method_1551().field_1724 != null) {
                                class_310.method_1551().field_1724.method_7353(class_2561
                                        .method_43470("§c[Arène] Vous devez posséder l'objet virtuel '" + finalReqItem
                                                + "' dans votre sac pour continuer."),
                                        false);
                            }
                        });
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Extracts the item token after "requires_item:". Leading spaces are skipped, and the token
     * ends at the first character that is not a letter, digit, '_' or '-'.
     */
    private static String extractItemFromRequirement(String str) {
        int idx = str.indexOf("requires_item:");
        if (idx == -1)
            return null;
        // For example, "requires_item: gym_key|x" gives "gym_key". A marker at the very end gives
        // an empty string, and a missing marker gives null.
        String sub = str.substring(idx + "requires_item:".length()).trim();
        // stop at the first character that is not a letter, digit, '_' or '-'
        int endIdx = 0;
        while (endIdx < sub.length()) {
            char c = sub.charAt(endIdx);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                endIdx++;
            } else {
                break;
            }
        }
        return sub.substring(0, endIdx);
    }

    /**
     * Checks if an arena door block is open.
     * Doors controlled by a component group follow that group's state. Otherwise
     * the door is closed while any WORLD_INTERACT step targeting it, or any PUZZLE
     * step whose door it is, is not completed; else it is open.
     */
    public static boolean isArenaDoorOpen(String woId) {
        // Outside an attempt every door is open.
        if (activeArena == null || !ArenaAttemptState.current.inProgress) {
            return true;
        }
        // The object is resolved by name or id so that steps can reference either form.
        var worldObject = WorldObjectCache.getByNameOrId(woId);
        // Group control takes precedence over any step rule.
        if (worldObject != null && StructureComponentGroupState.controls(worldObject)) {
            return StructureComponentGroupState.isOpen(worldObject);
        }
        // When the object is unknown, both ids fall back to the raw woId string, so steps can
        // still match it.
        final String rowId = worldObject == null ? String.valueOf(woId) : String.valueOf(worldObject.id);
        final String stableId = worldObject == null ? String.valueOf(woId) : String.valueOf(worldObject.objectId);
        // Steps lock the door whether or not they are active yet, so a door stays closed until
        // every matching step is done.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if ("WORLD_INTERACT".equalsIgnoreCase(step.type)) {
                if (step.targetWoId != null && (step.targetWoId.equalsIgnoreCase(rowId) || step.targetWoId.equalsIgnoreCase(stableId))) {
                    if (!ArenaAttemptState.isStepDone(step.getStepIdStr())) {
                        return false; // Step is NOT completed yet -> Door is CLOSED
                    }
                }
            } else if ("PUZZLE".equalsIgnoreCase(step.type)) {
                // Puzzle steps lock the door named in their puzzle config rather than their
                // target.
                ArenaPuzzleConfig conf = step.getPuzzleConfig();
                if (conf != null && conf.doorWoId != null && (conf.doorWoId.equalsIgnoreCase(rowId) || conf.doorWoId.equalsIgnoreCase(stableId))) {
                    if (!ArenaAttemptState.isStepDone(step.getStepIdStr())) {
                        return false; // Puzzle step is NOT completed yet -> Door is CLOSED
                    }
                }
            }
        }
        return true; // No active locks -> Door is OPEN
    }

    // Track steps of type TRIGGER / interacted with (in memory)
    public static final Set<String> triggeredSteps = new HashSet<>();

    // Suivi des zones géographiques d'arène dans lesquelles le joueur se trouve
    // activement (pour déclencher l'effet 1 seule fois à l'entrée physique)
    private static final Set<String> playerInZones = new HashSet<>();
    /**
     * Step ids whose zone entry the server has just confirmed. processZonePresence removes the id
     * when it runs the local effects, so each confirmation authorizes one entry only.
     */
    private static final Set<String> authorizedZoneEntries =
            ConcurrentHashMap.newKeySet();

    /**
     * Runs every tick and after each completion. Each active, undone TRIGGER, CINEMATIC or PUZZLE
     * step is fired once per attempt.
     */
    public static void checkActiveTriggers() {
        if (activeArena == null || !ArenaAttemptState.current.inProgress)
            return;

        // TRIGGER and CINEMATIC steps are keyed by their own id. Puzzles use a "puzzle_activated_"
        // prefix, because the puzzle step stays undone after its side effects start.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if ("TRIGGER".equalsIgnoreCase(step.type)) {
                String sid = step.getStepIdStr();
                if (!triggeredSteps.contains(sid) && isStepActive(step, activeArena)
                        && !ArenaAttemptState.isStepDone(sid)) {
                    // The id is added before the trigger runs. Completion is asynchronous, so
                    // without this the same trigger would fire again on the next tick.
                    triggeredSteps.add(sid);
                    executeTrigger(step);
                }
            } else if ("CINEMATIC".equalsIgnoreCase(step.type)) {
                String sid = step.getStepIdStr();
                if (!triggeredSteps.contains(sid) && isStepActive(step, activeArena)
                        && !ArenaAttemptState.isStepDone(sid)) {
                    triggeredSteps.add(sid);
                    startCustomCinematic(step);
                }
            } else if ("PUZZLE".equalsIgnoreCase(step.type)) {
                String sid = step.getStepIdStr();
                // Only the timer and shake start here; the puzzle itself completes elsewhere.
                if (!triggeredSteps.contains("puzzle_activated_" + sid) && isStepActive(step, activeArena) && !ArenaAttemptState.isStepDone(sid)) {
                    triggeredSteps.add("puzzle_activated_" + sid);
                    activatePuzzleSideEffects(step);
                }
            }
        }
    }

    /**
     * Parses the puzzle config from completionCondition and starts its timer and shake on the
     * client thread. Any parse error is logged and ignored.
     */
    private static void activatePuzzleSideEffects(ArenaQuestStep step) {
        // A missing or empty condition means no side effects.
        if (step.completionCondition == null || step.completionCondition.isEmpty()) return;
        try {
            Gson gson = new Gson();
            ArenaPuzzleConfig conf = gson.fromJson(step.completionCondition, ArenaPuzzleConfig.class);
            if (conf == null) return;

            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                // Start puzzle timer if enabled
                if (conf.timerEnabled && conf.timerSeconds > 0) {
                    // The timer starts only when it is enabled and set to a positive number of
                    // seconds.
                    PuzzleTimerHud.start(conf.timerSeconds);
                    VelneZaDiagnostics.info("Puzzle timer started: {}s for step {}", conf.timerSeconds, step.stepId);
                }
                // Shake on activate
                if (conf.shakeOnActivate && conf.shakeDurationSeconds > 0) {
                    // Seconds are converted at 20 ticks per second, so 3 s is 60 ticks.
                    int ticks = conf.shakeDurationSeconds * 20;
                    // A running shake is never shortened; with 80 ticks left, a 60-tick request
                    // leaves 80.
                    shakeTicks = Math.max(shakeTicks, ticks);
                    // A non-positive intensity falls back to 0.5.
                    shakeIntensity = conf.shakeIntensityPuzzle > 0 ? conf.shakeIntensityPuzzle : 0.5f;
                    VelneZaDiagnostics.info("Puzzle shake triggered: {}s @ {} for step {}", conf.shakeDurationSeconds, shakeIntensity, step.stepId);
                }
            });
        } catch (Exception e) {
            LOGGER.warn("activatePuzzleSideEffects failed for step {}: {}", step.stepId, e.getMessage());
        }
    }

    /**
     * The default completion marks the cinematic step done through completeStep.
     */
    private static void startCustomCinematic(ArenaQuestStep step) {
        startCustomCinematic(step, () -> completeStep(step));
    }

    /**
     * Everything runs on the client thread, and the completion runs exactly once on every path
     * that does not open the screen.
     */
    private static void startCustomCinematic(ArenaQuestStep step, Runnable completion) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            try {
                // A null condition becomes "", which Gson decodes to null, so the step completes
                // at once.
                String condition = step.completionCondition != null ? step.completionCondition : "";
                Gson gson = new Gson();
                ArenaCinematicEditorScreen.CinematicConfig config = gson.fromJson(condition,
                        ArenaCinematicEditorScreen.CinematicConfig.class);

                // A config without frames has nothing to play and completes immediately.
                if (config == null || config.frames == null || config.frames.isEmpty()) {
                    completion.run();
                    return;
                }

                // The screen is handed the completion callback to run when playback ends.
                mc.method_1507(new ArenaCustomCinematicScreen(step, config, completion));
            } catch (Exception e) {
                LOGGER.error("Failed to start custom cinematic: {}", e.getMessage());
                // Fallback: mark as complete so the quest doesn't deadlock
                completion.run();
            }
        });
    }

    /**
     * Starts the cinematic of a step bound to a physical object.
     */
    public static void startCinematicForBinding(ArenaQuestStep step) {
        // Used by bindings. It plays the step's cinematic and then completes that step.
        if (step != null) startCustomCinematic(step);
    }

    /**
     * Plays a step's cinematic with a caller-supplied completion instead of completing the step. A
     * null completion becomes a no-op, and a null step runs the completion at once.
     */
    public static void startCinematicPresentation(ArenaQuestStep step, Runnable completion) {
        if (step != null) startCustomCinematic(step, completion == null ? () -> {} : completion);
        else if (completion != null) completion.run();
    }

    /**
     * Removing the id lets checkActiveTriggers start the cinematic again, but only while its step
     * is still active and undone.
     */
    public static void allowCinematicReplay(ArenaQuestStep step) {
        if (step != null) triggeredSteps.remove(step.getStepIdStr());
    }

    /**
     * Maps English and French colour names, or a single code character, to a formatting prefix.
     * Null gives gold.
     */
    private static String getFormattingColor(String colorName) {
        if (colorName == null)
            return "§6";
        // The lookup trims and lowercases the name, so " Rouge " and "c" both give red.
        switch (colorName.trim().toLowerCase()) {
            case "red":
            case "rouge":
            case "c":
                return "§c";
            case "dark_red":
            case "4":
                return "§4";
            case "gold":
            case "or":
            case "6":
                return "§6";
            case "yellow":
            case "jaune":
            case "e":
                return "§e";
            case "green":
            case "vert":
            case "a":
                return "§a";
            case "dark_green":
            case "2":
                return "§2";
            case "blue":
            case "bleu":
            case "9":
                return "§9";
            case "dark_blue":
            case "1":
                return "§1";
            case "aqua":
            case "b":
                return "§b";
            case "dark_aqua":
            case "3":
                return "§3";
            case "purple":
            case "violet":
            case "d":
                return "§d";
            case "dark_purple":
            case "5":
                return "§5";
            case "white":
            case "blanc":
            case "f":
                return "§f";
            case "gray":
            case "gris":
            case "7":
                return "§7";
            case "dark_gray":
            case "8":
                return "§8";
            case "black":
            case "noir":
            case "0":
                return "§0";
            // An unknown name returns null, which the title trigger reads as "this segment is a
            // subtitle, not a colour".
            default:
                return null;
        }
    }

    /**
     * Runs a TRIGGER step. Typed JSON configs go through the server; legacy strings are parsed and
     * run locally.
     */
    private static void executeTrigger(ArenaQuestStep step) {
        // Format legacy: "...trigger:action:mode:param"
        String condition = step.completionCondition != null ? step.completionCondition : "";

        // A condition that StructureTriggerConfig can parse always takes the server-validated
        // path.
        var typed = StructureTriggerConfig.parse(condition);
        if (typed != null) {
            executeTypedTrigger(step, typed);
            return;
        }

        // The legacy defaults are a chat dialogue, completed immediately, with an empty parameter.
        String actionType = "dialogue";
        String mode = "immediate"; // 'immediate' or 'blocking'
        String param = "";

        // Only the text after the first "trigger:" is parsed.
        int firstColon = condition.indexOf("trigger:");
        if (firstColon != -1) {
            String sub = condition.substring(firstColon + "trigger:".length());
            // The split makes at most three parts, so the parameter may itself contain colons.
            String[] parts = sub.split(":", 3);
            if (parts.length > 0)
                actionType = parts[0].trim().toLowerCase();
            if (parts.length > 1)
                mode = parts[1].trim().toLowerCase();
            if (parts.length > 2) {
                String p = parts[2];
                // The parameter is cut at gives_item: or requires_item: and then loses one
                // trailing pipe. For example, "Welcome|gold|Room 1|gives_item:key" becomes
                // "Welcome|gold|Room 1".
                int giveIdx = p.indexOf("gives_item:");
                if (giveIdx != -1)
                    p = p.substring(0, giveIdx).trim();
                int reqIdx = p.indexOf("requires_item:");
                if (reqIdx != -1)
                    p = p.substring(0, reqIdx).trim();
                if (p.endsWith("|"))
                    p = p.substring(0, p.length() - 1).trim();
                param = p.trim();
            }
        } else {
            // Fallback compatibility
            param = step.label != null ? step.label : "";
        }

        // The parsed values are copied to finals for the client-thread lambda.
        final String finalParam = param;
        final String finalMode = mode;
        final String finalAction = actionType;

        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                // Actions run only while a player exists, but the completion mode below is applied
                // either way.
                if ("dialogue".equals(finalAction)) {
                    boolean isEn = LanguageUtil.isEnglish();
                    String dialogueMsg = finalParam;
                    // A "French/English" pair picks the second half in English when there is one;
                    // otherwise the first half is used.
                    if (dialogueMsg.contains("/")) {
                        String[] dialogueSplit = dialogueMsg.split("/");
                        dialogueMsg = (isEn && dialogueSplit.length > 1) ? dialogueSplit[1].trim() : dialogueSplit[0].trim();
                    }
                    mc.field_1724.method_7353(class_2561.method_43470("§e[Arène] " + dialogueMsg), false);
                } else if ("title".equals(finalAction)) {
                    String title = finalParam;
                    String colorPrefix = "§6"; // default color
                    String subtitle = "";

                    if (finalParam.contains("|")) {
                        String[] titleParts = finalParam.split("\\|");
                        title = titleParts[0];
                        if (titleParts.length > 1) {
                            // The second segment counts as a colour only if getFormattingColor
                            // recognizes it; otherwise it is the subtitle.
                            String colorCandidate = titleParts[1].trim();
                            String resolvedColor = getFormattingColor(colorCandidate);
                            if (resolvedColor != null) {
                                colorPrefix = resolvedColor;
                                if (titleParts.length > 2) {
                                    subtitle = titleParts[2];
                                }
                            } else {
                                subtitle = titleParts[1];
                            }
                        }
                    }

                    // An empty subtitle falls back to the step's label.
                    if (subtitle == null || subtitle.trim().isEmpty()) {
                        subtitle = step.label != null ? step.label : "";
                    }

                    boolean isEn = LanguageUtil.isEnglish();
                    if (title.contains("/")) {
                        String[] titleSplit = title.split("/");
                        title = (isEn && titleSplit.length > 1) ? titleSplit[1].trim() : titleSplit[0].trim();
                    }
                    if (subtitle.contains("/")) {
                        String[] subtitleSplit = subtitle.split("/");
                        subtitle = (isEn && subtitleSplit.length > 1) ? subtitleSplit[1].trim() : subtitleSplit[0].trim();
                    }
                    mc.field_1705.method_34004(class_2561.method_43470(colorPrefix + title));
                    mc.field_1705.method_34002(class_2561.method_43470("§e" + subtitle));
                } else if ("shake".equals(finalAction)) {
                    // Format:
                    // shake:immediate:secondes (défaut 2s)
                    // shake:immediate:secondes|intensité (défaut 0.5)
                    int duration = 40; // 2 secondes par défaut
                    // The shake format is "seconds" or "seconds|intensity". For example, "1.5|2"
                    // gives 30 ticks at intensity 2. Unparsable parts keep the 40-tick, 0.5
                    // defaults.
                    float intensity = 0.5f;
                    if (finalParam.contains("|")) {
                        String[] shakeParts = finalParam.split("\\|");
                        try {
                            duration = (int) (Float.parseFloat(shakeParts[0]) * 20);
                        } catch (Exception ignored) {
                        }
                        try {
                            intensity = Float.parseFloat(shakeParts[1]);
                        } catch (Exception ignored) {
                        }
                    } else {
                        try {
                            duration = (int) (Float.parseFloat(finalParam) * 20);
                        } catch (Exception ignored) {
                        }
                    }
                    // Unlike puzzle shakes, this overwrites any running shake instead of keeping
                    // the longer one.
                    shakeTicks = duration;
                    shakeIntensity = intensity;
                } else if ("music".equals(finalAction) || "sound".equals(finalAction) || "audio".equals(finalAction)) {
                    // Format: soundId|volume|playMode
                    String soundId = finalParam;
                    // The sound format is "soundId|volume|playMode"; the volume defaults to 1 and
                    // the mode to ONE_SHOT.
                    float volume = 1.0f;
                    String playMode = "ONE_SHOT";

                    if (finalParam.contains("|")) {
                        String[] soundParts = finalParam.split("\\|");
                        soundId = soundParts[0].trim();
                        if (soundParts.length > 1) {
                            try {
                                volume = Float.parseFloat(soundParts[1].trim());
                            } catch (Exception ignored) {
                            }
                        }
                        if (soundParts.length > 2) {
                            playMode = soundParts[2].trim().toUpperCase();
                        }
                    }

                    // Both playback paths are tried independently, and a failure in either is not
                    // shown to the player.
                    if (soundId != null && !soundId.isEmpty()) {
                        // 1. Play through SoundManager
                        try {
                            SoundManager.playById(soundId, volume, playMode, 0.0f, 0.0f);
                        } catch (Exception e) {
                            LOGGER.warn("Failed to play sound via SoundManager: {}", soundId, e);
                        }

                        // 2. Also play as a standard MC sound event for immediate local feedback
                        try {
                            // Ids without a namespace get "minecraft:" for the direct playback, so
                            // "block.note_block.bell" becomes "minecraft:block.note_block.bell".
                            class_2960 id = class_2960
                                    .method_60654(soundId.contains(":") ? soundId : "minecraft:" + soundId);
                            class_3414 evt = class_3414.method_47908(id);
                            mc.field_1724.method_5783(evt, volume, 1.0f);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // Marquer comme complete / bypass
            if ("immediate".equals(finalMode)) {
                // Immediate mode completes the step straight after the action.
                completeStep(step);
            } else if ("blocking".equals(finalMode)) {
                // Blocking mode reads its delay from the same parameter as the action.
                // "trigger:shake:blocking:4" shakes for 4 s and completes after 4 s; a parameter
                // that is not an integer gives 3 s. Any other mode never completes here.
                int delaySecs = 3;
                try {
                    delaySecs = Integer.parseInt(finalParam);
                } catch (Exception ignored) {
                }

                // The delayed completion hops back to the client thread before calling
                // completeStep.
                CompletableFuture
                        .runAsync(() -> mc.execute(() -> completeStep(step)),
                                CompletableFuture.delayedExecutor(delaySecs,
                                        TimeUnit.SECONDS));
            }
        });
    }

    /**
     * The server authorizes the trigger and returns the config to run. The locally parsed config
     * only routes the step here and is not run.
     */
    private static void executeTypedTrigger(ArenaQuestStep step,
            StructureTriggerConfig localConfig) {
        // Without an arena or an attempt id, the id is released from triggeredSteps so a later
        // tick can retry.
        String arenaId = activeArena == null ? "" : activeArena.canonicalId();
        String attemptId = ArenaAttemptState.current.attemptId;
        String stepId = step.getStepIdStr();
        if (arenaId.isBlank() || attemptId == null || attemptId.isBlank()) {
            triggeredSteps.remove(stepId);
            return;
        }
        // The reply is handled on the client thread.
        VelneZaMod.getArenaApiClient()
                .activateStructureTrigger(arenaId, attemptId, stepId)
                .thenAccept(response -> {
                    class_310 mc = class_310.method_1551();
                    mc.execute(() -> {
                        // A refused or config-less reply releases the step and tells the player.
                        if (response == null || !response.has("config")) {
                            triggeredSteps.remove(stepId);
                            if (mc.field_1724 != null)
                                mc.field_1724.method_7353(class_2561
                                        .method_43470("§c[Structure] Trigger indisponible ou verrouillé."), false);
                            return;
                        }
                        // The config comes from the server's copy, so local edits to
                        // completionCondition cannot change what runs.
                        var config = StructureTriggerConfig
                                .parse(response.getAsJsonObject("config").toString());
                        if (config == null) {
                            triggeredSteps.remove(stepId);
                            return;
                        }
                        // A server mutation is stored as an attempt variable. A
                        // "component_group:<id>" key also opens or closes that group from the
                        // value, read as a boolean.
                        if (response.has("mutation") && response.get("mutation").isJsonObject()) {
                            var mutation = response.getAsJsonObject("mutation");
                            if (mutation.has("key") && mutation.has("value")) {
                                String key = mutation.get("key").getAsString();
                                ArenaAttemptState.current.variables.put(key,
                                        mutation.get("value"));
                                if (key.startsWith("component_group:")) {
                                    JsonObject group = new JsonObject();
                                    group.addProperty("group_id",
                                            key.substring("component_group:".length()));
                                    group.addProperty("attempt_id", attemptId);
                                    group.addProperty("open",
                                            mutation.get("value").getAsBoolean());
                                    StructureComponentGroupState.apply(group);
                                }
                            }
                        }

                        // Every completion policy goes through finish, which calls completeStep.
                        Runnable finish = () -> finishTypedTrigger(step, config);
                        // Only AFTER_ACTION passes finish to the action itself; otherwise the
                        // action gets a no-op.
                        Runnable actionFinish = "AFTER_ACTION".equals(config.completion_policy)
                                ? finish
                                : () -> {
                                };
                        boolean asynchronousDialogue = dispatchTypedTrigger(step, config, actionFinish);
                        // AFTER_DELAY completes after max(100 ms, delay_seconds × 1000), so 0.05 s
                        // becomes 100 ms.
                        if ("AFTER_DELAY".equals(config.completion_policy)) {
                            long delay = Math.max(100L, (long) (config.delay_seconds * 1_000));
                            CompletableFuture.runAsync(
                                    () -> mc.execute(finish),
                                    CompletableFuture.delayedExecutor(delay,
                                            TimeUnit.MILLISECONDS));
                        } else if ("IMMEDIATE".equals(config.completion_policy)
                                || !asynchronousDialogue) {
                            // IMMEDIATE completes now. Other policies complete now only when the
                            // action finished synchronously; an asynchronous dialogue or cinematic
                            // under AFTER_ACTION completes through its own callback.
                            finish.run();
                        }
                    });
                });
    }

    /**
     * The config parameter is not used; completion is the same for every action.
     */
    private static void finishTypedTrigger(ArenaQuestStep step,
            StructureTriggerConfig config) {
        completeStep(step);
    }

    /**
     * Runs one typed action. It returns true when completion must come from a later event, or when
     * the action was dropped, and false when the action already finished.
     */
    private static boolean dispatchTypedTrigger(ArenaQuestStep step,
            StructureTriggerConfig config, Runnable finish) {
        class_310 mc = class_310.method_1551();
        boolean en = LanguageUtil.isEnglish();
        switch (config.action_type) {
            case "SHOW_MESSAGE" -> {
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(class_2561.method_43470("§e[Structure] "
                            + StructureLocalizedText.resolve(config.string("text_fr"),
                                    config.string("text_en"), en)), false);
            }
            case "SHOW_TITLE" -> {
                mc.field_1705.method_34004(class_2561.method_43470("§6" + StructureLocalizedText
                        .resolve(config.string("title_fr"), config.string("title_en"), en)));
                mc.field_1705.method_34002(class_2561.method_43470("§e"
                        + StructureLocalizedText.resolve(config.string("subtitle_fr"),
                                config.string("subtitle_en"), en)));
            }
            case "CAMERA_SHAKE" -> {
                // The intensity is clamped to 0–5 and the duration to 0.1–30 s, then converted to
                // ticks, so 0.02 s gives 2 ticks and 60 s gives 600.
                shakeIntensity = (float) Math.max(0, Math.min(5, config.number("intensity", .5)));
                shakeTicks = (int) (Math.max(.1,
                        Math.min(30, config.number("duration_seconds", 1))) * 20);
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                String id = config.string("sound_id");
                // The volume is clamped to 0–1 and the pitch to 0.25–4. An invalid sound id is
                // logged and skipped.
                float volume = (float) Math.max(0, Math.min(1, config.number("volume", 1)));
                float pitch = (float) Math.max(.25, Math.min(4, config.number("pitch", 1)));
                try {
                    mc.method_1483().method_4873(class_1109
                            .method_4757(class_3414.method_47908(
                                    class_2960.method_60654(id)), pitch, volume));
                } catch (Exception error) {
                    LOGGER.warn("Invalid Structure trigger sound {}", id);
                }
            }
            // The dialogue is shown as spoken by a synthetic "Structure" NPC.
            case "OPEN_DIALOGUE" -> {
                NpcData npc = new NpcData("trigger_dialogue");
                npc.name = "Structure";
                npc.displayName = "Structure";
                // Inline dialogue_data is shown at once; otherwise the dialogue is fetched by id.
                if (config.action.has("dialogue_data")
                        && config.action.get("dialogue_data").isJsonObject()) {
                    var dialogue = DialogueData.fromJson(
                            config.action.getAsJsonObject("dialogue_data"));
                    mc.method_1507(new DialogueScreen(npc, dialogue).onComplete(finish));
                } else {
                    String id = config.string("dialogue_id");
                    VelneZaMod.getNpcRestClient().fetchDialogue(id)
                            .thenAccept(dialogue -> mc.execute(() -> {
                                // A dialogue that cannot be fetched releases the trigger for a
                                // retry, and finish never runs.
                                if (dialogue == null) {
                                    triggeredSteps.remove(step.getStepIdStr());
                                    return;
                                }
                                mc.method_1507(new DialogueScreen(npc, dialogue)
                                        .onComplete(finish));
                            }));
                }
                return true;
            }
            // The referenced cinematic step plays with finish as its completion. A missing step
            // releases the trigger instead.
            case "PLAY_CINEMATIC" -> {
                var cinematic = activeArena == null ? null
                        : activeArena.getQuestStep(config.string("step_id"));
                if (cinematic != null)
                    startCustomCinematic(cinematic, finish);
                else
                    triggeredSteps.remove(step.getStepIdStr());
                return true;
            }
            // These types return false, so under AFTER_ACTION they complete at once after the
            // mutation applied above.
            case "TOGGLE_COMPONENT_GROUP", "SET_VARIABLE", "INCREMENT_COUNTER", "COMPLETE_STEP" -> {
                // Mutations are applied from the server response before dispatch.
            }
            // Unknown types release the trigger and return true.
            default -> {
                triggeredSteps.remove(step.getStepIdStr());
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a player is located physically inside the zone cuboid / cylinder.
     */
    public static boolean isPlayerInsideZone(class_310 client,
            ArenaQuestStep.ParsedZone pzData) {
        // Tests the player against a parsed zone, which is either a box or a vertical cylinder.
        if (client.field_1724 == null || pzData == null)
            return false;
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();

        // The corners may be given in any order; min and max are taken on each axis.
        if (pzData.isBox) {
            double minX = Math.min(pzData.x1, pzData.x2);
            double maxX = Math.max(pzData.x1, pzData.x2);
            double minZ = Math.min(pzData.z1, pzData.z2);
            double maxZ = Math.max(pzData.z1, pzData.z2);
            // The upper edge gets +1.0 so that block coordinates cover the whole far block; x1 =
            // 10 and x2 = 12 accept 10 ≤ x ≤ 13.
            boolean insideX = px >= minX && px <= maxX + 1.0;
            boolean insideZ = pz >= minZ && pz <= maxZ + 1.0;
            boolean insideY = true;
            // With a height, Y runs from y1 to y1 + height with no +1. Without one, both Y values
            // are needed and the top gets +1. A wildcard leaves Y unlimited.
            if (pzData.heightVal != null) {
                if (!pzData.y1IsWildcard) {
                    insideY = py >= pzData.y1Val && py <= pzData.y1Val + pzData.heightVal;
                }
            } else {
                if (!pzData.y1IsWildcard && !pzData.y2IsWildcard) {
                    double minY = Math.min(pzData.y1Val, pzData.y2Val);
                    double maxY = Math.max(pzData.y1Val, pzData.y2Val);
                    insideY = py >= minY && py <= maxY + 1.0;
                }
            }
            return insideX && insideY && insideZ;
        } else {
            // Cylinder membership uses squared horizontal distance against the squared radius,
            // with no square root.
            double dx = px - pzData.cx;
            double dz = pz - pzData.cz;
            boolean insideXZ = (dx * dx + dz * dz) <= (pzData.radius * pzData.radius);
            boolean insideY = true;
            // The cylinder uses the same Y rules, through its own ymin and ymax fields.
            if (pzData.heightVal != null) {
                if (!pzData.yminIsWildcard) {
                    insideY = py >= pzData.yminVal && py <= pzData.yminVal + pzData.heightVal;
                }
            } else {
                if (!pzData.yminIsWildcard && !pzData.ymaxIsWildcard) {
                    insideY = py >= pzData.yminVal && py <= pzData.ymaxVal + 1.0;
                }
            }
            return insideXZ && insideY;
        }
    }

    /**
     * Finds the closest arena in the client cache that is in the active dimension.
     */
    public static String findNearestArenaId(class_310 mc) {
        // Returns null without a player, without a world, or when no eligible arena is in this
        // dimension.
        if (mc.field_1724 == null || mc.field_1687 == null)
            return null;
        double px = mc.field_1724.method_23317();
        double py = mc.field_1724.method_23318();
        double pz = mc.field_1724.method_23321();
        String currentDim = mc.field_1687.method_27983().method_29177().toString();

        String bestId = null;
        double bestDistSq = Double.MAX_VALUE;

        for (ArenaDefinition arena : ArenaCache.values()) {
            // Only playable arenas whose zone is in the current dimension, compared without regard
            // to case, are considered.
            if (!runtimeAvailable(arena) || arena.zone == null || arena.zone.dimension == null || !arena.zone.dimension.equalsIgnoreCase(currentDim)) {
                continue;
            }
            // Distance is measured to the centre of the zone's corner box.
            double cx = (arena.zone.x1 + arena.zone.x2) / 2.0;
            double cy = (arena.zone.y1 + arena.zone.y2) / 2.0;
            double cz = (arena.zone.z1 + arena.zone.z2) / 2.0;
            double dx = px - cx;
            double dy = py - cy;
            double dz = pz - cz;
            // Squared distances are enough for finding the smallest, and ties keep the earlier
            // arena.
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestId = arena.canonicalId();
            }
        }
        return bestId;
    }

    /**
     * Keyed "<canonicalId>_<stepId>", it holds the monotonic time the player entered each
     * receptionist zone.
     */
    private static final Map<String, Long> zoneEntryTimes = new ConcurrentHashMap<>();
    /**
     * Receptionist zones whose screen has already opened during the current stay.
     */
    private static final Set<String> triggeredZones = ConcurrentHashMap.newKeySet();

    /**
     * Vérifie si le joueur se trouve à l'intérieur des zones EVENT_ZONE de triggers
     * d'arène hors tentative (accueil). Ouvre l'écran du réceptionniste après un
     * délai de maintien dans la zone.
     */
    private static void checkNonAttemptTriggerZones(class_310 client) {
        // Opens the receptionist screen after the player has stood in a receptionist EVENT_ZONE
        // for 2 s. It runs only while no attempt is in progress.
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (ArenaAttemptState.current.inProgress) return;

        String currentDim = client.field_1687.method_27983().method_29177().toString();
        // Zones seen this tick; anything not in this set is forgotten at the end.
        Set<String> currentlyInsideZones = new HashSet<>();

        // On parcourt toutes les arènes du cache
        for (ArenaDefinition arena : ArenaCache.values()) {
            // All playable arenas in the cache are scanned, not just the nearest.
            if (!runtimeAvailable(arena) || arena.questSteps == null) continue;
            
            // On parcourt les étapes (steps) de l'arène pour chercher des zones interactives de receptionist
            for (ArenaQuestStep step : arena.questSteps) {
                if ("EVENT_ZONE".equalsIgnoreCase(step.type)) {
                    ArenaQuestStep.ParsedZone pzData = step.getParsedZone();
                    if (pzData == null) continue;
                    
                    // Only receptionist zones are handled here; other actions need a running
                    // attempt.
                    if ("receptionist".equalsIgnoreCase(pzData.actionType)) {
                        boolean inside = isPlayerInsideZone(client, pzData);
                        if (inside) {
                            String zoneKey = arena.canonicalId() + "_" + step.getStepIdStr();
                            currentlyInsideZones.add(zoneKey);
                            
                            // Première détection de la zone : on enregistre la date sans déclencher d'écran encore
                            if (!zoneEntryTimes.containsKey(zoneKey)) {
                                // The first sighting only records the time.
                                zoneEntryTimes.put(zoneKey, VelneZaTime.monotonicMillis());
                            } else {
                                // Déjà enregistré, on vérifie si l'attente est suffisante (2000ms)
                                long entryTime = zoneEntryTimes.get(zoneKey);
                                // For example, entering at t = 10000 ms opens the screen on the
                                // first tick at or after 12000 ms, and it does not open again
                                // during that stay.
                                if (VelneZaTime.monotonicMillis() - entryTime >= 2000L && !triggeredZones.contains(zoneKey)) {
                                    triggeredZones.add(zoneKey);
                                    final String arenaId = arena.canonicalId();
                                    // The screen opens on the client thread.
                                    client.execute(() -> {
                                        client.method_1507(new ArenaReceptionistScreen(arenaId));
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // On nettoie les zones qui ne sont plus détectées
        zoneEntryTimes.keySet().removeIf(key -> !currentlyInsideZones.contains(key));
        // Leaving a zone clears both its entry time and its opened flag, so re-entering waits 2 s
        // again.
        triggeredZones.removeIf(key -> !currentlyInsideZones.contains(key));
    }

    /**
     * Vérifie si le joueur se trouve à l'intérieur des zones EVENT_ZONE actives.
     */
    private static void checkActiveEventZones(class_310 client) {
        // Checks the attempt's EVENT_ZONE steps each tick. Zones with a V2 trigger are handled
        // elsewhere.
        if (activeArena == null || client.field_1724 == null)
            return;

        for (ArenaQuestStep step : activeArena.questSteps) {
            // Only zones without a V2 trigger are monitored here.
            if ("EVENT_ZONE".equalsIgnoreCase(step.type) && step.zoneTriggerV2 == null) {
                // Steps whose zone cannot be parsed are skipped.
                ArenaQuestStep.ParsedZone pzData = step.getParsedZone();
                if (pzData == null)
                    continue;

                String sid = step.getStepIdStr();
                // Global zones are checked even when the graph would not make them active.
                boolean isCurrentlyActive = step.globalZone || isStepActive(step, activeArena);
                boolean isCompleted = ArenaAttemptState.isStepDone(sid);
                // Whether to check the zone at all is decided by shouldMonitorEventZone.
                if (!shouldMonitorEventZone(isCurrentlyActive, isCompleted,
                        pzData.repeatable))
                    continue;

                // Presence is passed every tick so that leaving can be detected as well as
                // entering.
                boolean inside = isPlayerInsideZone(client, pzData);
                processZonePresence(step, inside, step.completionCondition, pzData.pipeIdx, client);
            }
        }
    }

    /** Terminal regions complete once; repeatable completed regions keep notifying. */
    static boolean shouldMonitorEventZone(boolean active, boolean completed,
            boolean repeatable) {
        // An active, undone zone is checked until it completes. A completed zone is checked again
        // only when repeatable, so its effects replay on re-entry while completion is never
        // repeated.
        return (!completed && active) || (completed && repeatable);
    }

    /**
     * Acts on the entry edge of a zone. Version-1 zones first get a server receipt; then titles,
     * music and actions run locally and the step completes.
     */
    private static void processZonePresence(ArenaQuestStep step, boolean inside, String condition, int pipeIdx, class_310 client) {
        String sid = step.getStepIdStr();

        // Effects fire only when the id is not yet in playerInZones, so standing inside does not
        // repeat them.
        if (inside) {
            // Le joueur est entré physiquement dans la zone !
            if (!playerInZones.contains(sid)) {
                // The id is added first and stays while a server request is pending, which stops
                // duplicate requests on later ticks.
                playerInZones.add(sid);
                // A version-1 zone runs local effects only after an authorization has been used
                // up; otherwise it asks the server first.
                if (step.zonePolicyVersion >= 1 && !authorizedZoneEntries.remove(sid)) {
                    String dimension = client.field_1687.method_27983().method_29177().toString();
                    // Each request gets a unique entry id.
                    String entryId = "zone:" + sid + ":" + UUID.randomUUID();
                    String arenaId = activeArena.canonicalId();
                    String attemptId = ArenaAttemptState.current.attemptId;
                    VelneZaMod.getArenaApiClient().enterEventZone(
                            arenaId, attemptId, sid, dimension, client.field_1724.method_23317(),
                            client.field_1724.method_23318(), client.field_1724.method_23321(), entryId)
                            .thenAccept(receipt -> client.execute(() -> {
                                // Replies for an attempt that has since ended or changed are
                                // dropped.
                                if (activeArena == null || !attemptId.equals(
                                        ArenaAttemptState.current.attemptId)) return;
                                // A refusal removes the presence mark, so the next tick asks again
                                // if the player is still inside.
                                if (receipt == null) {
                                    playerInZones.remove(sid);
                                    if (client.field_1724 != null) client.field_1724.method_7353(
                                            class_2561.method_43470("§c[Structure] Déclenchement de zone refusé."), false);
                                    return;
                                }
                                // Steps completed by the server are applied as they are.
                                if (receipt.has("steps_completed")
                                        && receipt.get("steps_completed").isJsonObject()) {
                                    for (String key : receipt.getAsJsonObject("steps_completed").keySet()) {
                                        ArenaAttemptState.markStep(key,
                                                receipt.getAsJsonObject("steps_completed").get(key).getAsBoolean());
                                    }
                                }
                                // The presence mark is dropped and the zone re-checked with the
                                // current position, because the player may have moved during the
                                // request.
                                playerInZones.remove(sid);
                                var currentParsedZone = step.getParsedZone();
                                boolean stillInside = isPlayerInsideZone(client, currentParsedZone);
                                // If the player is still inside, one authorization is granted and
                                // the method re-entered, which uses it up and runs the effects.
                                // Otherwise nothing plays.
                                if (stillInside) {
                                    authorizedZoneEntries.add(sid);
                                    processZonePresence(step, true, condition, pipeIdx, client);
                                } else {
                                    authorizedZoneEntries.remove(sid);
                                }
                            }));
                    // The effects wait for the receipt.
                    return;
                }

                // Parse the zone payload.
                var pzData = step.getParsedZone();
                // The title is localized using the step's English title.
                if (pzData != null) {
                    // Display title if defined
                    if (pzData.title != null && !pzData.title.isEmpty()) {
                        client.field_1705.method_34004(class_2561.method_43470(StructureLocalizedText
                                .resolve(pzData.title, step.eventTitleEn)));
                    }
                    // Start zone specific music if defined.
                    if (pzData.music != null && !pzData.music.isEmpty()) {
                        // Zone music changes on entry; leaving does not stop it here.
                        SoundManager.transitionZoneMusic(pzData.music);
                    }
                    // Execute action
                    if (pzData.actionType != null) {
                        // Only message, custom and title parameters are localized; other actions
                        // get the raw parameter.
                        String parameter = Set.of("message", "custom", "title")
                                .contains(String.valueOf(pzData.actionType).toLowerCase(Locale.ROOT))
                                ? StructureLocalizedText.resolve(
                                        pzData.actionParam, step.eventTextEn)
                                : pzData.actionParam;
                        executeZoneAction(pzData.actionType, parameter, client);
                    }
                }

                // Repeatable zones replay their effects, but only the first entry completes the
                // step.
                if (!ArenaAttemptState.isStepDone(sid)) {
                    completeStep(step);
                }
            }
        } else {
            // Leaving drops both marks, so the next entry is new and, for version-1 zones, needs a
            // fresh receipt.
            playerInZones.remove(sid);
            authorizedZoneEntries.remove(sid);
        }
    }

    /**
     * Runs one zone action by type; unknown types do nothing.
     */
    private static void executeZoneAction(String type, String param, class_310 client) {
        // The type is lowercased and null values become "", so later comparisons never see null.
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        param = param == null ? "" : param;
        // Music and audio both change the zone music.
        if ("music".equals(type) || "audio".equals(type)) {
            SoundManager.transitionZoneMusic(param);
        } else if ("sound".equals(type)) {
            // A sound failure is swallowed.
            if (param != null && !param.isEmpty()) {
                try {
                    SoundManager.playById(param, 1.0f, "ONE_SHOT", 0.0f, 0.0f);
                } catch (Exception ignored) {
                }
            }
        } else if ("dialogue".equals(type)) {
            // A parameter that looks like an id (1–100 letters, digits, '_', '.', ':' or '-') is
            // fetched as a dialogue. Free text such as "Hello there!" is shown as a chat line.
            String dialogueId = param.trim();
            if (dialogueId.matches("[a-zA-Z0-9_.:-]{1,100}")) {
                // A fetched dialogue is shown as spoken by a synthetic "Zone" NPC; a missing one
                // shows the id as text.
                VelneZaMod.getNpcRestClient().fetchDialogue(dialogueId)
                        .thenAccept(data -> client.execute(() -> {
                            if (data != null) {
                                NpcData npc = new NpcData("zone_dialogue");
                                npc.name = "Zone";
                                npc.displayName = "Zone";
                                client.method_1507(new DialogueScreen(npc, data));
                            } else if (client.field_1724 != null) {
                                client.field_1724.method_7353(class_2561.method_43470("§e[Zone] " + dialogueId), false);
                            }
                        }));
            } else {
                client.field_1724.method_7353(class_2561.method_43470("§e[Zone] " + param), false);
            }
        } else if ("title".equals(type)) {
            // The text splits on the first slash into title and subtitle, unlike triggers, where
            // the slash separates French from English. "Hall/Floor 2" shows "Hall" with "Floor 2".
            String[] values = param.split("/", 2);
            client.field_1705.method_34004(class_2561.method_43470(values[0]));
            if (values.length > 1) {
                client.field_1705.method_34002(class_2561.method_43470(values[1]));
            }
        } else if ("open_door".equals(type)) {
            // Every active WORLD_INTERACT or DOOR step whose target or label matches is completed.
            // There is no break here, so several steps can complete.
            for (ArenaQuestStep step : activeArena.questSteps) {
                if (("WORLD_INTERACT".equalsIgnoreCase(step.type) || "DOOR".equalsIgnoreCase(step.type))
                        && isStepActive(step, activeArena)
                        && (param.equalsIgnoreCase(step.targetWoId) || param.equalsIgnoreCase(step.label))) {
                    completeStep(step);
                }
            }
        } else if ("receptionist".equals(type)) {
            // The arena id comes from the parameter, else the active arena, else the nearest arena
            // in this dimension; with none, nothing opens.
            String arenaId = param;
            if (arenaId == null || arenaId.isEmpty()) {
                arenaId = (activeArena != null) ? activeArena.canonicalId() : "";
            }
            if (arenaId == null || arenaId.isEmpty()) {
                arenaId = findNearestArenaId(client);
            }
            if (arenaId != null && !arenaId.isEmpty()) {
                final String finalArenaId = arenaId;
                client.execute(() -> {
                    client.method_1507(new ArenaReceptionistScreen(finalArenaId));
                });
            }
        } else if ("complete_step".equals(type)) {
            // Completes the first undone, active step whose id or label matches.
            for (ArenaQuestStep target : activeArena.questSteps) {
                if (!ArenaAttemptState.isStepDone(target.getStepIdStr())
                        && (param.equalsIgnoreCase(target.getStepIdStr())
                                || param.equalsIgnoreCase(String.valueOf(target.label)))
                        && isStepActive(target, activeArena)) {
                    completeStep(target);
                    break;
                }
            }
        } else if ("custom".equals(type) || "message".equals(type)) {
            // Custom and message actions show the parameter as a chat line.
            client.field_1724.method_7353(class_2561.method_43470("§d> " + param), false);
        }
    }

    /**
     * Checks if the player carries the inventory items required to interact with
     * the WO in an active step.
     */
    public static boolean checkWorldObjectItemRequirement(String woId) {
        // Returns false, after a message and a sound, when an active step on this world object
        // needs more of an inventory item than the player carries.
        if (activeArena == null || !ArenaAttemptState.current.inProgress) {
            return true;
        }
        // Without a player, nothing can be checked and interaction is allowed.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null)
            return true;

        // Active steps are checked whether or not they are done yet.
        for (ArenaQuestStep step : activeArena.questSteps) {
            if (!isStepActive(step, activeArena))
                continue;

            // Matching WO step
            if (woId.equalsIgnoreCase(step.targetWoId)) {
                // Only conditions containing "requires_item:" are checked.
                String condition = step.completionCondition != null ? step.completionCondition : "";
                if (condition.contains("requires_item:")) {
                    // Format: requires_item:itemId:quantity
                    int idx = condition.indexOf("requires_item:");
                    // The requirement runs up to the first pipe, so
                    // "requires_item:gym_key:1|other:2" gives "gym_key:1".
                    String sub = condition.substring(idx + "requires_item:".length());
                    // Some steps may have an additional pipe separator, e.g.
                    // requires_item:gym_key:1|other:2
                    int pipeIdx = sub.indexOf('|');
                    // Anything after the pipe belongs to other settings and is dropped.
                    if (pipeIdx != -1) {
                        sub = sub.substring(0, pipeIdx);
                    }
                    // A quantity part is required; "requires_item:gym_key" alone is never enforced
                    // here.
                    String[] parts = sub.trim().split(":");
                    if (parts.length >= 2) {
                        String itemId = parts[0].trim();
                        int qty = 1;
                        // An unparsable quantity keeps 1.
                        try {
                            qty = Integer.parseInt(parts[1].trim());
                        } catch (Exception ignored) {
                        }

                        // Parcourir l'inventaire
                        int hasQty = 0;
                        // All inventory slots are summed, so stacks split across slots count
                        // together.
                        for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
                            class_1799 stack = mc.field_1724.method_31548().method_5438(i);
                            if (!stack.method_7960()) {
                                String stackId = class_7923.field_41178
                                        .method_10221(stack.method_7909()).toString();
                                // Ids match exactly or by path after any namespace, so "gym_key"
                                // matches "velneza:gym_key".
                                if (stackId.equalsIgnoreCase(itemId) || stackId.endsWith(":" + itemId)) {
                                    hasQty += stack.method_7947();
                                }
                            }
                        }

                        // For example, with 2 required and 1 held, the message reads owned 1/2
                        // with 1 missing, and the method returns false.
                        if (hasQty < qty) {
                            // Indication claire à l'utilisateur
                            int missing = qty - hasQty;
                            mc.field_1724.method_7353(class_2561.method_43470("§c[Arène] Objet requis manquant : " + itemId + " x"
                                    + qty + " (Possédé: " + hasQty + "/" + qty + " — Manquant: " + missing + ")"),
                                    false);
                            mc.field_1724.method_5783(class_3417.field_15008, 1.0f,
                                    1.0f);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Helper to parse values like |timer:60| in condition
     */
    public static String parseParamFromCondition(String condition, String paramName) {
        // Reads a "|name:value" segment from a condition string. It returns null for a null or
        // empty condition, or when the segment is missing.
        if (condition == null || condition.isEmpty())
            return null;
        // The leading pipe is required, so "timer:60" at the very start is not found.
        String prefix = "|" + paramName + ":";
        int idx = condition.indexOf(prefix);
        if (idx == -1)
            return null;
        // The value runs to the next pipe or to the end: "x|timer:60|y" gives "60", and
        // "x|timer:60" also gives "60".
        int start = idx + prefix.length();
        int end = condition.indexOf('|', start);
        if (end == -1) {
            return condition.substring(start);
        }
        return condition.substring(start, end);
    }

    // -------------------------------------------------------------------------
    // Cobblemon Chat Scraper for PvP Arena Victory/Forfeit detection
    // -------------------------------------------------------------------------

    /**
     * Scrapes Cobblemon chat messages to detect who won a battle.
     * Supports English and French formats, including forfeits.
     * Uses deferred resolution — the result is read after battle ends + 1.5s delay.
     */
    public static void handleBattleChatMessage(String message) {
        // Chat is ignored outside an attempt.
        if (message == null || message.isEmpty() || activeArena == null || !ArenaAttemptState.current.inProgress) {
            return;
        }
        // The player's own name is needed to compare against the winner.
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        // Get opponent name from active battle or from the pending battle end state
        String oppName = activeOpponentName;
        // After a battle ends, the pending opponent is used for up to 10 s after battleEndedAt.
        if (oppName == null && pendingOpponent != null && battleEndedAt > 0L) {
            // Battle just ended, opponent was already reset but chat message is arriving
            if (VelneZaTime.monotonicMillis() - battleEndedAt < 10000L) {
                oppName = pendingOpponent;
            }
        }
        // Without any known opponent, the message cannot be matched and is ignored.
        if (oppName == null) return;

        // All keyword searches use the lowercased message; name positions come from findNameIndex.
        String lowerMessage = message.toLowerCase();
        String selfName = client.field_1724.method_5477().getString();

        // 1. Forfeit detection (e.g. "[PlayerName] fled the battle." / "[PlayerName] s'est enfui du combat.")
        // The FORFEIT player is the LOSER, the OTHER player is the WINNER.
        boolean isForfeit = lowerMessage.contains("forfeited")
                || lowerMessage.contains("forfait")
                || lowerMessage.contains("fled the battle")
                || lowerMessage.contains("s'est enfui")
                || lowerMessage.contains("a fui");

        // A forfeit names the loser; the winner is the other party.
        if (isForfeit) {
            // Find which name appears before the forfeit keyword
            int kwIdx = -1;
            // The keyword position is the first of these words found, in list order.
            for (String k : new String[]{"forfeited", "forfait", "fled", "fui"}) {
                int idx2 = lowerMessage.indexOf(k);
                if (idx2 != -1) { kwIdx = idx2; break; }
            }
            // With no keyword position found, the forfeit is not attributed.
            if (kwIdx != -1) {
                int selfIdx = findNameIndex(message, selfName);
                int oppIdx = findNameIndex(message, oppName);

                // The player's own name before the keyword wins over the opponent's. If neither
                // comes first, a lone name that is present is taken as the loser.
                String foundLoser = null;
                if (selfIdx != -1 && selfIdx < kwIdx) {
                    foundLoser = selfName;
                } else if (oppIdx != -1 && oppIdx < kwIdx) {
                    foundLoser = oppName;
                } else if (selfIdx != -1 && oppIdx == -1) {
                    foundLoser = selfName;
                } else if (oppIdx != -1 && selfIdx == -1) {
                    foundLoser = oppName;
                }

                if (foundLoser != null) {
                    // The LOSER is the forfeiter; winner is the other player
                    arenaChatWinner = foundLoser.equalsIgnoreCase(selfName) ? oppName : selfName;
                    // The forfeit flag stays set until the battle state resets, blocking the win
                    // parsing below.
                    arenaChatForfeit = true;
                    VelneZaDiagnostics.info("[ArenaPvP-ChatScraper] Forfeit detected: loser={}, winner={}", foundLoser, arenaChatWinner);
                }
            }
        }

        // Once a forfeit is known, later win messages cannot override it.
        if (arenaChatForfeit) return; // Already detected, skip victory message parsing

        // 2. Victory detection for battle outcome messages
        // Example:
        // EN: "has won the battle against", "wins the battle against"
        // FR: "a gagné le combat contre", "gagne le combat contre"
        boolean isWin = lowerMessage.contains("won the battle")
                || lowerMessage.contains("wins the battle")
                || lowerMessage.contains("gagne le combat")
                || lowerMessage.contains("gagné le combat")
                || lowerMessage.contains("victoire de");

        // A win message with one known name credits that name. With both names present, the one
        // nearer the first win keyword wins.
        if (isWin) {
            int selfIdx = findNameIndex(message, selfName);
            int oppIdx = findNameIndex(message, oppName);

            String foundWinner = null;
            if (selfIdx != -1 && oppIdx == -1) {
                foundWinner = selfName;
            } else if (oppIdx != -1 && selfIdx == -1) {
                foundWinner = oppName;
            } else if (selfIdx != -1 && oppIdx != -1) {
                // Determine closest to win keyword
                int winActionIdx = -1;
                // For "Ash has won the battle against Gary" with the player Ash: "won" is at 8,
                // Ash at 0 and Gary at 31, so Ash (distance 8 against 23) wins.
                for (String k : new String[]{"won", "wins", "gagne", "gagné", "victoire"}) {
                    int idx2 = lowerMessage.indexOf(k);
                    if (idx2 != -1) { winActionIdx = idx2; break; }
                }
                if (winActionIdx != -1) {
                    int distSelf = Math.abs(selfIdx - winActionIdx);
                    int distOpp = Math.abs(oppIdx - winActionIdx);
                    foundWinner = (distSelf < distOpp) ? selfName : oppName;
                }
            }

            // A message with no resolvable winner leaves any earlier verdict in place.
            if (foundWinner != null) {
                arenaChatWinner = foundWinner;
                VelneZaDiagnostics.info("[ArenaPvP-ChatScraper] Winner detected from chat: {}", foundWinner);
            }
        }
    }

    /** Case-insensitive name search with word boundaries inside a chat line. */
    private static int findNameIndex(String message, String name) {
        // Returns the first position of the name in the message, ignoring case, or -1. A null or
        // empty name gives -1.
        if (message == null || name == null || name.isEmpty()) return -1;
        try {
            // The quoted name is matched with word boundaries first, so "Ash" is not found inside
            // "Ashley" at this step.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(name.toLowerCase()) + "\\b");
            Matcher m = p.matcher(message.toLowerCase());
            if (m.find()) return m.start();
        } catch (Throwable ignored) {}
        // Without a bounded match, a plain substring search is used, so "Ashley won" still finds
        // "Ash" at 0.
        return message.toLowerCase().indexOf(name.toLowerCase());
    }

    // PvP Scan tracking state
    public static volatile float pvpScanProgress = 0.0f;
    /**
     * The name of the player being scanned, or null when no scan is running.
     */
    public static volatile String pvpScanTargetName = null;
    /**
     * Counts scanning ticks; every fourth one plays the scanner sound.
     */
    private static int pvpScanSoundDelay = 0;

    /**
     * Any item whose registry id contains "pokedex" counts.
     */
    private static boolean isAnyPokedex(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        String idStr = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return idStr.contains("pokedex");
    }

    /**
     * Scans the PvP champion while the player holds a Pokédex, keeps the use key down and looks at
     * the champion. Any tick that fails a condition resets the progress, so the scan must be
     * continuous.
     */
    private static void tickPokedexPvpScan(class_310 client) {
        // Without a prepared PvP step, the scan fields are only cleared.
        if (!pvpChallengeStepActive || pvpChallengeStep == null || client.field_1724 == null || client.field_1687 == null) {
            pvpScanProgress = 0.0f;
            pvpScanTargetName = null;
            return;
        }

        // Check if main hand or offhand holds a Pokedex
        class_1799 held = client.field_1724.method_6047();
        // Either hand may hold the Pokédex.
        class_1799 offHand = client.field_1724.method_6079();
        boolean isHoldingPokedex = isAnyPokedex(held) || isAnyPokedex(offHand);

        // The use key must be held on every tick.
        boolean isRightClick = client.field_1690.field_1904.method_1434();
        
        // Disable scanner completely if any screen is open
        if (!isHoldingPokedex || !isRightClick || client.field_1755 != null) {
            // An open screen also resets the scan.
            pvpScanProgress = 0.0f;
            pvpScanTargetName = null;
            return;
        }

        // Le scan ne progresse que si le joueur est dans la zone de l'arène.
        if (activeArena != null && activeArena.zone != null) {
            // Outside the arena zone the progress resets, but the target name is kept.
            if (client.field_1687 != null) {
                String dim = client.field_1687.method_27983().method_29177().toString();
                double px = client.field_1724.method_23317();
                double py = client.field_1724.method_23318();
                double pz = client.field_1724.method_23321();
                if (!activeArena.zone.contains(dim, px, py, pz)) {
                    pvpScanProgress = 0.0f;
                    return; // Out of bounds
                }
            }
        }

        // ANTI-SPAM ANTI-BUG: Interdit le scan si on est déjà EN COMBAT Cobblemon
        if (PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_5477().getString())) {
            // Scanning is blocked while the player is already in a Cobblemon battle.
            pvpScanProgress = 0.0f;
            pvpScanTargetName = null;
            return;
        }

        // Find the target player the local player is looking at
        class_243 playerPos = client.field_1724.method_19538();
        // The look vector at full partial tick is used for the angle test.
        class_243 playerLook = client.field_1724.method_5828(1.0f);
        // The best-aligned matching player found so far, and its dot product.
        class_1657 targetPlayer = null;
        double maxDot = -1.0;

        // The target is the step's targetNpcId, lowercased, or else the owner's player-list name;
        // a UUID match against the owner works too.
        String targetNpcName = pvpChallengeStep.targetNpcId != null ? pvpChallengeStep.targetNpcId.trim().toLowerCase() : "";
        // The owner UUID is compared without hyphens, in lowercase.
        String ownerUuidClean = activeArena != null && activeArena.ownerUUID != null
                ? activeArena.ownerUUID.toString().replace("-", "").toLowerCase()
                : "";

        // Resolve the owner's name from the player list if targetNpcName is empty
        if (targetNpcName.isEmpty() && activeArena != null && activeArena.ownerUUID != null && client.method_1562() != null) {
            // The fallback name is used only when the step names no target.
            class_640 entry = client.method_1562().method_2871(activeArena.ownerUUID);
            if (entry != null) {
                targetNpcName = entry.method_2966().getName().toLowerCase();
            }
        }

        // Every player in the world except the local one is checked.
        for (class_1657 p : client.field_1687.method_18456()) {
            if (p == client.field_1724) continue;
            // The distance is between entity positions, and only players within 7 blocks count.
            double dist = playerPos.method_1022(p.method_19538());
            // Only consider players within 7 blocks.
            if (dist > 7.0) continue;

            // Bind the target to registered display name or owner UUID.
            String nameLower = p.method_5477().getString().toLowerCase();
            // The player's UUID string is normalized the same way as the owner's.
            String pUuidClean = p.method_5845().replace("-", "").toLowerCase();
            // Either the name or the UUID must match; other players are never scanned.
            boolean matchesTarget = (!targetNpcName.isEmpty() && nameLower.equals(targetNpcName))
                    || (!ownerUuidClean.isEmpty() && pUuidClean.equals(ownerUuidClean));
            if (!matchesTarget) {
                continue;
            }

            // The normalized direction to the target is compared with the look vector. A dot above
            // 0.866 means within about 30 degrees, and the closest alignment wins.
            class_243 offset = p.method_19538().method_1020(playerPos).method_1029();
            double dot = playerLook.method_1026(offset);
            // If the player looks within ~30 degrees of the target player entity
            if (dot > 0.866 && dot > maxDot) {
                maxDot = dot;
                targetPlayer = p;
            }
        }

        // With no qualifying target this tick, the scan resets.
        if (targetPlayer != null) {
            pvpScanTargetName = targetPlayer.method_5477().getString();
            // Each tick adds 1/30, so a full scan takes 30 consecutive ticks, about 1.5 s.
            pvpScanProgress += 0.033333335f; // Scanning duration: about 30 ticks (1.5 seconds)
            pvpScanSoundDelay++;

            // Play dynamic scanner pitch sound
            if (pvpScanSoundDelay % 4 == 0) {
                // The pitch rises with progress from 0.5 towards 1.5; halfway through the scan it
                // is 1.0.
                float pitch = 0.5f + pvpScanProgress * 1.0f;
                client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.7f, pitch);
            }

            // A full scan only tells the player to start the battle through Cobblemon; the battle
            // itself is not started here.
            if (pvpScanProgress >= 1.0f) {
                // Scan complete! Unlock challenge!
                client.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.5f);

                // The message names the scanned player in the active language.
                boolean isEn = LanguageUtil.isEnglish();
                client.field_1724.method_7353(class_2561.method_43470(isEn
                        ? "§6[Arena] §eScan complete! §bNow start the battle with §f" + targetPlayer.method_5477().getString() + " §ethrough Cobblemon."
                        : "§6[Arène] §eScan effectué ! §bLancez maintenant le combat avec §f" + targetPlayer.method_5477().getString() + " §evia Cobblemon."), false);

                VelneZaDiagnostics.info("[ArenaPvP] Scan complete for champion {} — waiting for Cobblemon battle to start.", targetPlayer.method_5477().getString());

                // Disable usage key temporarily to prevent spamming interactions
                client.field_1690.field_1904.method_23481(false);
                // Called straight after the use key is forced off, on the same player.
                client.field_1724.method_6075();

                // The progress and target are cleared, so holding the key again starts a new scan.
                pvpScanProgress = 0.0f;
                pvpScanTargetName = null;
            }
        } else {
            // Looking away, or having no target in range, clears the progress.
            pvpScanProgress = 0.0f;
            pvpScanTargetName = null;
        }
        // NOTE: Battle initiation is left entirely to native Cobblemon interactions.
    }
}
