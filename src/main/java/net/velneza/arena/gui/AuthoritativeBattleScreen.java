package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.adminmagic.AdminMagicMorphRenderer;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.pokeadventure.PokeAdventureBattleSpriteLoader;
import net.velneza.pokeadventure.PokeAdventureCaptureTimeline;
import net.velneza.pokeadventure.PokeAdventureSafariScreen;
import net.velneza.sound.BattleMusicManager;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_318;
import net.minecraft.class_3417;
import net.minecraft.class_437;

public final class AuthoritativeBattleScreen extends class_437
        implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private static final class_2960 BATTLE_BG =
            class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");
    private static final class_2960 POKEBALL_TEXTURE =
            class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
    private static final int MAX_PRESENTATION_EVENTS = 192;

    /**
     * The switch total is two phases of 22 ticks, giving 44.
     */
    private static final int SWITCH_TOTAL_TICKS = 44;
    private static final int SWITCH_PHASE_TICKS = 22;
    private static final int STAT_EFFECT_TICKS = 28;
    private static final String CAPTURE_EVENT = "LW_CAPTURE";
    private static final int CAPTURE_THROW_TICKS = 22;
    private static final int CAPTURE_WOBBLE_TICKS = 17;
    private static final int CAPTURE_CAUGHT_TICKS = 42;
    private static final int CAPTURE_ESCAPE_TICKS = 26;
    private static final float CAPTURE_ABSORB_AT = 0.62F;
    /**
     * These are the four slot centers in the same order as fieldVisuals. Singles and doubles
     * differ only in slots 0 and 2, for example slot 0 at x -60 in singles and x -80 in doubles.
     */
    private static final float[][] FIELD_CENTERS_SINGLE = {{-60.0F, -78.0F}, {-40.0F, -66.0F}, {60.0F, -145.0F},
            {80.0F, -135.0F}};
    private static final float[][] FIELD_CENTERS_DOUBLE = {{-80.0F, -78.0F}, {-40.0F, -66.0F}, {40.0F, -145.0F},
            {80.0F, -135.0F}};
    /**
     * This set is static, so shown receipts are remembered across every battle screen instance, in
     * insertion order.
     */
    private static final Set<String> SHOWN_REWARD_RECEIPTS = new LinkedHashSet<>();

    private final class_437 returnScreen;
    private final ArenaQuestStep arenaStep;
    private String opponentName;
    private final boolean pokeAdventure;
    private final boolean spectator;
    private final String spectatorId;
    private final String spectatorToken;
    private boolean spectatorLeft;
    private long lastSpectatorPollAt;
    private final List<String> log = new ArrayList<>();
    private JsonObject battle = new JsonObject();
    private JsonObject request;
    private JsonObject publicState;
    private JsonObject pendingPublicState;
    private String battleId = "";
    private String requestId = "";
    private long revision;
    private long requestRevision;
    private long lastSequence;
    private long lastRefreshAt;
    private boolean sending;
    private boolean ended;
    private boolean awaitingConfirmation;
    private boolean closeAfterCompletion;
    private long completionRevision;
    private boolean confirmForfeit;
    private boolean victorySoundPlayed;
    private String result = "";
    private String error = "";
    private int panel = 0;
    private int activeChoiceIndex;
    private final JsonArray pendingChoices = new JsonArray();
    private JsonObject pendingTargetChoice;
    private List<Integer> pendingTargets = List.of();
    private String selectedTransformation = "";
    private final List<Integer> teamPreviewOrder = new ArrayList<>();
    private int teamPreviewSwap = -1;
    private float playerVisualHp = -1.0F;
    private float opponentVisualHp = -1.0F;
    private float playerSecondVisualHp = -1.0F;
    private float opponentSecondVisualHp = -1.0F;
    private int playerHitTicks, opponentHitTicks, playerSecondHitTicks, opponentSecondHitTicks;
    private String weather = "";
    private String fieldEffect = "";
    private int currentTurn;
    private AdminMagicMorphRenderer.CobblemonPreview playerPreview;
    private AdminMagicMorphRenderer.CobblemonPreview opponentPreview;
    private String playerPreviewKey = "";
    private String opponentPreviewKey = "";

    private enum DsMenu { MAIN, MOVES, TEAM, BAG, TARGET }

    private enum FieldLifecycle { EMPTY, BALL_INCOMING, VISIBLE, FAINTING, FAINTED_HIDDEN, RECALLING }

    private static final class DsFieldVisual {
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        JsonObject displayed;
        JsonObject incoming;
        boolean hasOutgoing;

        /**
         * Restoring resets any in-flight switch. A null source leaves the slot EMPTY, a fainted
         * one FAINTED_HIDDEN, and anything else VISIBLE. The source is deep-copied, so later edits
         * to it do not reach the visual.
         */
        void restore(JsonObject source) {
            displayed = source == null ? null : source.deepCopy();
            incoming = null;
            hasOutgoing = false;
            lifecycle = displayed == null ? FieldLifecycle.EMPTY
                    : booleanValue(displayed, "fainted") ? FieldLifecycle.FAINTED_HIDDEN : FieldLifecycle.VISIBLE;
        }
    }
    private DsMenu dsMenu = DsMenu.MAIN;
    /**
     * There is one visual per field slot. Slots 0 and 1 use back sprites and slots 2 and 3 use
     * front sprites, matching the index split in method_25426.
     */
    private final DsFieldVisual[] fieldVisuals = {new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()};
    private boolean fieldVisualsInitialized;
    private boolean sendOutBootstrap;
    private boolean sendOutBootstrapConsumed;
    private boolean bootstrapFallbackChecked;

    private int playerFaintTicks, opponentFaintTicks, playerSecondFaintTicks, opponentSecondFaintTicks;
    private int playerSwitchTicks, opponentSwitchTicks, playerSecondSwitchTicks, opponentSecondSwitchTicks;
    private int playerAttackTicks, opponentAttackTicks, playerSecondAttackTicks, opponentSecondAttackTicks;
    private final int[] protectEffectTicks = new int[4];
    private final int[] protectBreakTicks = new int[4];
    private final int[] statEffectTicks = new int[4];
    private final int[] statEffectDirections = new int[4];
    private final int[] statEffectStages = new int[4];
    private final String[] statEffectLabels = {"", "", "", ""};
    private JsonObject previousPlayerPokemon;
    private JsonObject previousOpponentPokemon;
    private JsonObject previousPlayerSecondPokemon;
    private JsonObject previousOpponentSecondPokemon;
    private boolean playerTransitionPending;
    private boolean opponentTransitionPending;
    private boolean playerSecondTransitionPending;
    private boolean opponentSecondTransitionPending;

    private final Deque<JsonObject> presentationQueue = new ArrayDeque<>();
    private JsonObject currentPresentationEvent;
    private int presentationTicks;
    private String lastTransformationKey = "";
    private long lastTransformationSequence = Long.MIN_VALUE;
    private JsonObject deferredRequest;
    private String deferredRequestId = "";
    private long deferredRequestRevision;
    private JsonObject submittedRequestBackup;
    private String submittedRequestId = "";
    private long submittedRequestRevision;
    private long submittedLastSequence;

    private JsonObject deferredTerminalPayload;
    private JsonObject deferredResultReadyPayload;

    private int captureWobblesPlayed;
    private boolean captureThrowSoundPlayed;
    private boolean captureResultSoundPlayed;
    private PokeAdventureCaptureTimeline captureClock;
    private long wildArrivalAt = -1L;
    private boolean wildCryPlayed;
    private boolean wildAppearancePending;
    private long wildAssetWaitAt;
    private CompletableFuture<JsonObject> adventureProgressionPrefetch;

    private final PokeAdventureBattlePresentation adventurePresentation = new PokeAdventureBattlePresentation();

    private boolean wildEncounter;
    private boolean capturedVisual;
    private String captureRetryBall = "";
    private String captureRetryRequest = "";
    private long captureRetryRevision;

    private final Map<String, JsonObject> adventureXp = new HashMap<>();
    private final Map<String, Float> adventureXpVisual = new HashMap<>();
    private final Deque<PokeAdventureBattlePresentation.Page> adventurePages = new ArrayDeque<>();
    private PokeAdventureBattlePresentation.Page adventurePage;
    private int adventureXpSoundTicks;
    private int adventurePageHoldTicks;

    private class_2960 adventureBackdrop;
    private int backdropWidth;
    private int backdropHeight;
    private int adventureIntroTicks;
    private boolean adventureReducedMotion;
    private boolean adventureIntroInitialized;
    private JsonObject adventureMove;
    private final List<JsonObject> adventureEvolutions = new ArrayList<>();
    private int adventureEvolutionIndex;
    private int adventureForgetSlot = -1;
    private int evolutionTicks;
    private String evolutionOperation = "";
    private String evolutionFrom = "";
    private String evolutionTo = "";
    private boolean evolutionShiny;

    private boolean audioPanelOpen;
    private int audioDraggingSlider;

    public AuthoritativeBattleScreen(class_437 returnScreen, ArenaQuestStep arenaStep, String opponentName,
            boolean pokeAdventure, JsonObject envelope) {
        this(returnScreen, arenaStep, opponentName, pokeAdventure, envelope, false, "", "");
    }

    private AuthoritativeBattleScreen(class_437 returnScreen, ArenaQuestStep arenaStep, String opponentName,
            boolean pokeAdventure, JsonObject envelope, boolean spectator,
            String spectatorId, String spectatorToken) {
        super(class_2561.method_43470("VelneZa Battle"));
        this.returnScreen = returnScreen;
        this.arenaStep = arenaStep;
        // A null opponent name falls back to "Pokémon", and null spectator credentials become
        // empty strings.
        this.opponentName = opponentName == null ? "Pokémon" : opponentName;
        this.pokeAdventure = pokeAdventure;
        this.spectator = spectator;
        this.spectatorId = spectatorId == null ? "" : spectatorId;
        this.spectatorToken = spectatorToken == null ? "" : spectatorToken;
        // The initial envelope is applied during construction, before method_25426 attaches this
        // screen to a client.
        applyEnvelope(envelope);
    }

    /**
     * Spectator screens never run in PokeAdventure mode and have no arena step.
     */
    public static AuthoritativeBattleScreen spectator(class_437 parent, String opponent,
            JsonObject accepted) {
        return new AuthoritativeBattleScreen(parent, null, opponent, false, accepted,
                true, stringStatic(accepted, "spectator_id"), stringStatic(accepted, "spectator_token"));
    }

    @Override
    protected void method_25426() {
        // The intro setup runs once per screen instance, even if method_25426 is called again.
        if (pokeAdventure && !spectator && !adventureIntroInitialized) {
            adventureIntroInitialized = true;
            // Reduced motion applies when the config asks for it, or when the client option value
            // read here is below 0.5.
            adventureReducedMotion = VelneZaConfig.get().pokeAdventureReducedMotion
                    || field_22787.field_1690.method_42453().method_41753() < 0.5D;
            // A backdrop is captured only when the return screen is the safari screen and has a
            // positive size.
            if (returnScreen instanceof PokeAdventureSafariScreen && returnScreen.field_22789 > 0
                    && returnScreen.field_22790 > 0) {
                try {
                    class_1011 image = class_318.method_1663(field_22787.method_1522());
                    backdropWidth = image.method_4307(); backdropHeight = image.method_4323();
                    adventureBackdrop = field_22787.method_1531().method_4617("pa_battle_backdrop",
                            new class_1043(image));
                } catch (Exception failure) {
                    VelneZaMod.LOGGER.warn("[PokeAdventure] Battle backdrop unavailable", failure);
                }
            }
            if (sendOutBootstrap) {
                // The 24-tick intro and its sound play only when a send-out bootstrap is armed.
                adventureIntroTicks = 24; playBattleSound(class_3417.field_14879, 0.45F, 0.8F);
            }
        }
        if (spectator) BattleSpectatorClient.get().attach(this);
        else { AuthoritativeBattleClient.get().attach(this); AuthoritativeBattleClient.get().markOpened(battleId); }
        BattleMusicManager.claimAuthoritativeBattle(battleId);
        // Pre-create preview renderers from the initial snapshot.
        JsonObject initialSnapshot = object(battle, "snapshot");
        if (initialSnapshot != null) {
            updatePreviews(object(initialSnapshot, "public_state"));
        }
        if (pokeAdventure && initialSnapshot != null) {
            // Start loading every roster sprite when the battle screen opens.
            JsonObject state = object(initialSnapshot, "public_state");
            for (String side : List.of("p1", "p2")) {
                JsonObject team = object(state, side);
                if (team == null || !team.has("pokemon")) continue;
                for (JsonElement entry : team.getAsJsonArray("pokemon")) {
                    if (!entry.isJsonObject()) continue;
                    JsonObject creature = entry.getAsJsonObject();
                    PokeAdventureBattleSpriteLoader.get(spriteKey(creature),
                            side.equals("p2") ? "front" : "back", booleanValue(creature, "shiny"));
                }
            }
        }
        // Sprites are also requested for whatever the field visuals already display. This covers
        // slots whose creature is not in the initial roster.
        if (pokeAdventure) for (int i = 0; i < fieldVisuals.length; i++) {
            if (fieldVisuals[i].displayed != null) {
                JsonObject fallback = fieldVisuals[i].displayed;
                PokeAdventureBattleSpriteLoader.get(spriteKey(fallback), i >= 2 ? "front" : "back",
                        booleanValue(fallback, "shiny"));
            }
        }
        lastRefreshAt = System.currentTimeMillis();
    }

    @Override
    public void method_25432() {
        if (adventureBackdrop != null && field_22787 != null) {
            // The backdrop texture is released here and the field cleared, so a second removal
            // does not release it twice.
            field_22787.method_1531().method_4615(adventureBackdrop); adventureBackdrop = null;
        }
        if (spectator) {
            BattleSpectatorClient.get().detach(this);
            leaveSpectator();
        } else {
            AuthoritativeBattleClient.get().detach(this);
        }
        super.method_25432();
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    /**
     * This returns null for a null source, a missing key, or a non-object value.
     */
    private JsonObject object(JsonObject source, String key) {
        return source != null && source.has(key) && source.get(key).isJsonObject() ? source.getAsJsonObject(key) : null;
    }

    private void applyEnvelope(JsonObject envelope) {
        // In PokeAdventure mode, envelopes are ignored once field_22787 is set and its field_1755
        // is some other screen. A null field_22787 lets the envelope through.
        if (pokeAdventure && field_22787 != null && field_22787.field_1755 != this) return;
        if (envelope == null) {
            return;
        }
        JsonObject battleObject = object(envelope, "battle");
        JsonObject next = battleObject == null ? envelope : battleObject;
        if (pokeAdventure && !spectator) {
            // The encounter kind is changed only when the key is present. Anything other than WILD
            // makes it false.
            if (next.has("encounter_kind")) wildEncounter = "WILD".equals(string(next, "encounter_kind"));
            adventurePresentation.restore(object(next, "presentation"));
            ingestAdventureCaptures(next);
            // Only the first XP entry per pokemon_id is kept. Later envelopes never overwrite it,
            // and every array entry must be an object.
            if (next.has("pokemon_xp")) for (JsonElement xpElement : next.getAsJsonArray("pokemon_xp")) {
                JsonObject xp = xpElement.getAsJsonObject(); adventureXp.putIfAbsent(string(xp, "pokemon_id"), xp.deepCopy());
            }
        }
        // The pending-result state comes from either a RESULT_PENDING status or a true
        // awaiting_confirmation flag.
        boolean pendingResultEnvelope = "RESULT_PENDING".equalsIgnoreCase(string(next, "status"))
                || next.has("awaiting_confirmation") && next.get("awaiting_confirmation").getAsBoolean();
        String bootstrapMode = string(next, "presentation_bootstrap");
        JsonObject snapshotBootstrap = object(next, "snapshot");
        // The bootstrap mode falls back to the snapshot's value when the envelope's is absent or
        // blank.
        if (bootstrapMode.isBlank()) bootstrapMode = string(snapshotBootstrap, "presentation_bootstrap");
        // The send-out bootstrap can only be armed before the field visuals are initialized and
        // before it has been consumed. It can be set once and never re-armed by later envelopes.
        if (!fieldVisualsInitialized && !sendOutBootstrapConsumed && "SEND_OUT".equalsIgnoreCase(bootstrapMode)) sendOutBootstrap = true;
        // The revision is taken from the envelope, then from its snapshot, and is 0 when neither
        // has one.
        long incomingRevision = next.has("revision") ? next.get("revision").getAsLong()
                : snapshotBootstrap != null && snapshotBootstrap.has("revision")
                        ? snapshotBootstrap.get("revision").getAsLong() : 0L;

        // An older revision of the same battle must not rewind the tracked state;
        // only its events are appended.
        String incomingBattleId = string(next, "battle_id");
        // A delivery for the same battle with a known revision below the tracked one is treated as
        // stale. Its snapshot events are still appended, but the battle copy, revision, request
        // and public state stay as they are. A revision of 0 or a blank battle id on either side
        // never counts as stale.
        if (!battleId.isBlank() && !incomingBattleId.isBlank() && battleId.equals(incomingBattleId)
                && incomingRevision > 0 && incomingRevision < revision) {
            JsonObject staleSnapshot = object(next, "snapshot");
            if (staleSnapshot != null && staleSnapshot.has("events")
                    && staleSnapshot.get("events").isJsonArray()) {
                appendEvents(staleSnapshot.getAsJsonArray("events"));
            }
            return;
        }
        battle = next.deepCopy();
        if (next.has("battle_id")) battleId = next.get("battle_id").getAsString();
        if (next.has("opponent_name") && !next.get("opponent_name").isJsonNull()) {
            String incomingOpponentName = next.get("opponent_name").getAsString().trim();
            // A blank or null opponent name keeps the name already shown.
            if (!incomingOpponentName.isBlank()) opponentName = incomingOpponentName;
        }
        // The revision and completion revision only ever grow. An envelope carrying a lower number
        // leaves them unchanged.
        if (next.has("revision")) revision = Math.max(revision, next.get("revision").getAsLong());
        if (next.has("result") && !next.get("result").isJsonNull()) result = next.get("result").getAsString();
        if (next.has("completion_revision")) {
            completionRevision = Math.max(completionRevision, next.get("completion_revision").getAsLong());
        }

        JsonObject snapshot = object(next, "snapshot");
        if (snapshot != null) {
            if (snapshot.has("revision")) revision = Math.max(revision, snapshot.get("revision").getAsLong());
            // Restoring a pending result on a fresh cursor skips the retained
            // events instead of replaying or fast-forwarding them.
            boolean restoringPendingResult = lastSequence == 0L
                    && "RESULT_PENDING".equalsIgnoreCase(string(next, "status"));
            if (restoringPendingResult && snapshot.has("last_sequence")) {
                // The cursor jumps to the snapshot's last sequence, so the retained events are
                // neither queued now nor treated as new in a later delivery.
                lastSequence = Math.max(lastSequence, snapshot.get("last_sequence").getAsLong());
            }
            JsonArray events = snapshot.has("events") && snapshot.get("events").isJsonArray() ? snapshot.getAsJsonArray("events") : null;
            boolean fastForward = !restoringPendingResult && shouldFastForwardInitialHistory(
                    lastSequence, sendOutBootstrap, events == null ? 0 : events.size());
            if (fastForward) {
                fastForwardEvents(events);
            }
            // Events are queued only when the append reports at least one entry. That count also
            // decides below whether the public state and the request are held back.
            boolean queueEvents = !restoringPendingResult && !fastForward && events != null && appendEvents(events) > 0;
            // The cursor moves forward only after fast-forwarding or appending. Both therefore run
            // against the lastSequence from before this snapshot.
            if (snapshot.has("last_sequence")) lastSequence = Math.max(lastSequence, snapshot.get("last_sequence").getAsLong());

            JsonObject nextPublicState = object(snapshot, "public_state");
            if (nextPublicState != null) {
                // While events are queued or playing, the new public state is held
                // back until the presentation finishes. The first public state is
                // applied immediately.
                if (publicState != null && (queueEvents || presentationBusy())) {
                    // Only the newest held-back state is kept. A later held-back state replaces
                    // this one.
                    pendingPublicState = nextPublicState.deepCopy();
                } else {
                    updatePreviews(nextPublicState);
                }
                // This runs even when the state above was held back, so the bootstrap check always
                // sees the incoming state.
                ensureBootstrapSendOutEvents(nextPublicState);
            }

            JsonObject nextRequest = object(snapshot, "request");
            if (nextRequest != null) {
                acceptOrDeferRequest(nextRequest,
                        snapshot.has("request_id") ? snapshot.get("request_id").getAsString() : "",
                        snapshot.has("request_revision") ? snapshot.get("request_revision").getAsLong() : revision,
                        queueEvents);
            } else if (!"ENDED".equalsIgnoreCase(string(snapshot, "status"))
                    && (request == null || incomingRevision > requestRevision)) {
                // A fresh no-request snapshot replaces a locally stale prompt.
                request = null; requestId = ""; requestRevision = 0L;
            }

            // A snapshot ENDED status completes the battle only when no result is pending.
            // Otherwise resultReady below handles the envelope.
            if ("ENDED".equalsIgnoreCase(string(snapshot, "status")) && !pendingResultEnvelope) {
                complete(next);
            }
        }
        // A result-pending envelope takes precedence over an ended status.
        if (pendingResultEnvelope) { deferredTerminalPayload = null; resultReady(next); }
        else if ("ENDED".equalsIgnoreCase(string(next, "status"))) complete(next);
    }

    /**
     * This returns an empty string for a null source, a missing key, or a JSON null.
     */
    private static String string(JsonObject source, String key) {
        return source != null && source.has(key) && !source.get(key).isJsonNull() ? source.get(key).getAsString() : "";
    }

    private void acceptRequest(JsonObject nextRequest, String suppliedId, long suppliedRevision) {
        String incomingId = !suppliedId.isBlank() ? suppliedId : string(nextRequest, "request_id");
        // A request that was already submitted and retired is dropped before any state changes.
        if (isRetiredSubmittedRequest(incomingId, suppliedRevision)) return;
        // The submitted-request guard is dropped once the server moves on. That means a different
        // request id, or the same id at a higher revision.
        if (!submittedRequestId.isBlank() && (!incomingId.equals(submittedRequestId) || suppliedRevision > submittedRequestRevision)) {
            clearSubmittedRequestGuard();
        }
        if (request != null && !incomingId.isBlank() && incomingId.equals(requestId) && suppliedRevision <= requestRevision) {
            // Same request at an older or equal revision: refresh the payload
            // without lowering the tracked revision.
            request = nextRequest.deepCopy();
            requestRevision = Math.max(requestRevision, suppliedRevision);
            return;
        }
        // A different request with an older positive revision is ignored. Revision 0 always
        // passes, as it is treated as unknown.
        if (request != null && suppliedRevision > 0 && suppliedRevision < requestRevision) return;
        setRequest(nextRequest, incomingId, suppliedRevision);
    }

    private void acceptOrDeferRequest(JsonObject nextRequest, String suppliedId, long suppliedRevision,
            boolean newPresentationEvents) {
        String incomingId = !suppliedId.isBlank() ? suppliedId : string(nextRequest, "request_id");
        if (isRetiredSubmittedRequest(incomingId, suppliedRevision)) return;
        // The request is accepted immediately only when three things hold: this snapshot added no
        // presentation events, nothing is playing, and no submission is in flight.
        if (!newPresentationEvents && !presentationBusy() && !sending) {
            acceptRequest(nextRequest, suppliedId, suppliedRevision);
            return;
        }
        // Hold the request back until the queued presentation has played
        // and no submission is in flight.
        deferredRequest = nextRequest.deepCopy();
        deferredRequestId = incomingId;
        deferredRequestRevision = suppliedRevision;
        // The visible prompt is cleared, so no choice can be made until the deferred request is
        // released. A newer deferral overwrites an older one.
        request = null; requestId = "";
    }

}
