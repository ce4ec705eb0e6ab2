/*
 * Drives the client side of a server-authoritative Pokémon battle, for the player or for a
 * spectator. Envelopes and callbacks from AuthoritativeBattleClient or BattleSpectatorClient pass
 * through applyEnvelope, which tracks revisions and event sequences, queues new events in
 * presentationQueue, and holds back newer public state, decision requests and end-of-battle
 * payloads while earlier events still play. Each tick, method_25393 starts the next event,
 * updatePresentationState changes the four DsFieldVisual slots and the tick counters, and
 * finishPresentationBatch releases whatever was held once the queue drains. The DS-style renderer
 * draws those slots, and clicks build choices that submit sends back to the server. In
 * PokeAdventure mode the screen also plays capture throws, XP pages, move learning and evolutions
 * after the battle.
 */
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
import net.velneza.util.VelneZaTime;
import java.util.Locale;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_3414;
import net.velneza.arena.ArenaManager;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.minecraft.class_310;
import java.util.UUID;
import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.pokeadventure.PokeAdventureHttp;
import net.minecraft.class_7923;
import me.shedaniel.autoconfig.AutoConfig;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_332;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.class_5481;
import net.minecraft.class_7833;
import net.velneza.pokeadventure.PokeAdventureBattleText;
import java.util.Comparator;
import net.minecraft.class_490;
import java.util.Collections;

/**
 * Screen that turns battle events into one-line English or French messages, depending on
 * LanguageUtil.isEnglish() at the moment each line is built.
 * <p>
 * Battle and spectator callbacks can arrive off the client thread. Each handler re-posts its work
 * through execute so all state here is touched on one thread.
 * <p>
 * Battle screen that draws up to four field slots, their status boxes and team pips. Field indices
 * are 0 player first, 1 player second, 2 opponent first, 3 opponent second; the per-field
 * accessors send any other index to slot 3, while fieldVisuals itself only accepts 0 to 3.
 * <p>
 * GUI de combat Velneza authoritatif.
 * <p>
 * Client screen for the server-authoritative battle system.
 */
// Battle UI, action overlays, move banners, and Poke Ball throw/catch animation.
public final class AuthoritativeBattleScreen extends class_437
        implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    /**
     * Background art drawn at the top of drawDsTopScreen and stretched behind the battle area by
     * renderWideLegacy.
     */
    private static final class_2960 BATTLE_BG =
            class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");
    /**
     * Standard ball icon, used for the ball thrown in drawSwitchPokeball, for every team pip in
     * drawDsTeamPips, and as the fallback in captureBallTexture for any ball key it does not list.
     */
    private static final class_2960 POKEBALL_TEXTURE =
            class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
    /**
     * Upper bound on queued presentation events. appendEvents, ensureBootstrapSendOutEvents and
     * queueSubmittedTurnEvents each drop the oldest queued event before adding one when the queue
     * is already this long.
     */
    private static final int MAX_PRESENTATION_EVENTS = 192;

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
     * Effect anchor for each field slot in top-screen coordinates, in slot order 0 to 3, read
     * through fieldCenter. The single and double tables differ only in the x of slots 0 and 2, and
     * they match where drawDsTopScreen places those sprites in each format.
     */
    private static final float[][] FIELD_CENTERS_SINGLE = {{-60.0F, -78.0F}, {-40.0F, -66.0F}, {60.0F, -145.0F},
            {80.0F, -135.0F}};
    private static final float[][] FIELD_CENTERS_DOUBLE = {{-80.0F, -78.0F}, {-40.0F, -66.0F}, {40.0F, -145.0F},
            {80.0F, -135.0F}};
    /**
     * Shared by every instance of the screen, so a reset or reopened battle cannot show the same
     * receipt twice. Insertion order lets the oldest receipt be evicted first.
     * <p>
     * This set is static, so shown receipts are remembered across every battle screen instance, in
     * insertion order.
     */
    private static final Set<String> SHOWN_REWARD_RECEIPTS = new LinkedHashSet<>();

    /**
     * Screen that closeToParent returns to. When it is a PokeAdventureSafariScreen it also
     * supplies the battle backdrop and receives the finish and travel callbacks in completeNow.
     */
    private final class_437 returnScreen;
    /**
     * Arena step whose result is reported through ArenaManager.onAuthoritativeBattleEnded. The
     * spectator factory passes null, so spectator screens never report a result.
     */
    private final ArenaQuestStep arenaStep;
    /**
     * Used in the send-out text and as the fallback opponent label. It starts as the constructor
     * value, or Pokémon when that is null, and only a non-blank opponent_name in an accepted
     * envelope replaces it.
     */
    private String opponentName;
    /**
     * Turns on the PokeAdventure behaviour: its sprite loader and text tables, the capture and XP
     * presentation, the usable bag, and the post-battle pages.
     */
    private final boolean pokeAdventure;
    /**
     * Read-only mode. The screen attaches to BattleSpectatorClient, polls every two seconds, and
     * offers only a leave button.
     */
    private final boolean spectator;
    private final String spectatorId;
    private final String spectatorToken;
    /**
     * Set by leaveSpectator so that the leave call and the music release happen only once, even if
     * teardown runs more than once.
     */
    private boolean spectatorLeft;
    /**
     * Wall-clock time of the last spectator poll. method_25393 waits two seconds between polls.
     */
    private long lastSpectatorPollAt;
    /**
     * Battle log lines built by describe. startNextPresentationEvent trims the list to the newest
     * 80 lines.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Deep copy of the last accepted battle object. The format, bag, origin and the player and
     * opponent names are read from here.
     */
    private JsonObject battle = new JsonObject();
    /**
     * Decision prompt that the player may answer now. It is null while waiting, while a request is
     * deferred behind the presentation, and after a submission until the next request arrives.
     */
    private JsonObject request;
    /** Dernier snapshot public connu. */
    private JsonObject publicState;
    /**
     * Newer public state held back while events are queued or playing. finishPresentationBatch
     * applies it, and until then eventPokemonState looks up incoming Pokémon in it by uuid.
     */
    private JsonObject pendingPublicState;
    private String battleId = "";
    private String requestId = "";
    /**
     * Highest battle revision seen. Every update goes through Math.max, so an older message can
     * never lower it.
     */
    private long revision;
    /**
     * Revision at which the current request was issued. A no-request snapshot with a higher
     * revision clears the request.
     */
    private long requestRevision;
    /**
     * Highest event sequence already queued or skipped. appendEvents ignores any event at or below
     * it, and the state polls send it to the server.
     */
    private long lastSequence;
    /**
     * Wall-clock time of the last state poll, also used to space capture retries. Both polls and
     * retries wait five seconds after it.
     */
    private long lastRefreshAt;
    /**
     * True while a server call is in flight. It locks commands, pauses polling and greys out
     * buttons, and each completion or error handler sets it back to false.
     */
    private boolean sending;
    /**
     * True once the battle is over for this screen, whether the result is confirmed, awaiting
     * confirmation, or unavailable.
     */
    private boolean ended;
    /**
     * True from resultReadyNow until completeNow: the server holds a result that the player must
     * confirm with the continue button.
     */
    private boolean awaitingConfirmation;
    /**
     * Set when the player presses continue on a pending result, so that completeNow closes the
     * screen once the confirmation comes back.
     */
    private boolean closeAfterCompletion;
    /**
     * Revision that the completion call quotes. It takes completion_revision when the payload has
     * one and the revision otherwise, and it only grows.
     */
    private long completionRevision;
    /**
     * When true, the bottom screen shows the forfeit or flee confirmation instead of the menus.
     */
    private boolean confirmForfeit;
    /**
     * Keeps the victory jingle from playing twice when both resultReadyNow and completeNow see a
     * win.
     */
    private boolean victorySoundPlayed;
    /**
     * Outcome code such as WIN, CAPTURE, UNAVAILABLE or ENDED. It stays blank while the battle
     * runs.
     */
    private String result = "";
    /**
     * Message drawn in red. It is cleared when a new request is set and when a new call starts.
     */
    private String error = "";
    /**
     * Tab of the wide layout: 0 shows moves, 1 shows the team, and any other value shows the bag.
     */
    private int panel = 0;
    /**
     * Index into the request's active array for the choice being built. In doubles it advances
     * after each choice.
     */
    private int activeChoiceIndex;
    /**
     * Choices collected for the current request, one per active slot, including PASS entries for
     * slots that need no action. Submitted as one array once it holds a choice for every slot.
     */
    private final JsonArray pendingChoices = new JsonArray();
    /**
     * Move choice that still needs a target in doubles. pendingTargets holds the target numbers
     * offered for it.
     */
    private JsonObject pendingTargetChoice;
    private List<Integer> pendingTargets = List.of();
    /**
     * Transformation kind armed for the next move choice, such as MEGA or TERA, or blank when none
     * is armed.
     */
    private String selectedTransformation = "";
    /**
     * Team preview order as 1-based indices into the request's side.pokemon array. Position 0 is
     * the lead.
     */
    private final List<Integer> teamPreviewOrder = new ArrayList<>();
    /**
     * First position picked for a team preview swap, or -1 when none is picked yet.
     */
    private int teamPreviewSwap = -1;
    // HP values shown by the status boxes.
    /**
     * A negative value means no HP has been shown yet; the first known ratio is then taken
     * directly instead of animated.
     * <p>
     * A negative visual HP means no animated value; the status box then reads the ratio straight
     * from the pokemon JSON.
     */
    private float playerVisualHp = -1.0F;
    /**
     * Counterpart of playerVisualHp for field slot 2. The next two fields do the same for slots 1
     * and 3.
     */
    private float opponentVisualHp = -1.0F;
    private float playerSecondVisualHp = -1.0F;
    private float opponentSecondVisualHp = -1.0F;
    /**
     * Blink counters set to 8 by damage and faint events. The sprite is skipped on even counts, so
     * it flickers for eight ticks.
     */
    private int playerHitTicks, opponentHitTicks, playerSecondHitTicks, opponentSecondHitTicks;
    /**
     * Weather and field-effect names from WEATHER and FIELD_START events, shown in the top-screen
     * info line. Blank means none.
     */
    private String weather = "";
    private String fieldEffect = "";
    /**
     * Turn number parsed from the latest TURN event. While it is 0 the turn label is hidden.
     */
    private int currentTurn;
    /**
     * 3D model previews drawn by renderPreview when they are set. closePreviews releases them and
     * clears their keys.
     */
    private AdminMagicMorphRenderer.CobblemonPreview playerPreview;
    private AdminMagicMorphRenderer.CobblemonPreview opponentPreview;
    private String playerPreviewKey = "";
    private String opponentPreviewKey = "";

    /**
     * Which panel the bottom screen shows, and so which click handler method_25402 calls.
     */
    private enum DsMenu { MAIN, MOVES, TEAM, BAG, TARGET }

    /**
     * Display stage of one field slot: empty, ball in flight, shown, fainting, fainted and hidden,
     * or being recalled.
     */
    private enum FieldLifecycle { EMPTY, BALL_INCOMING, VISIBLE, FAINTING, FAINTED_HIDDEN, RECALLING }

    /**
     * Per-slot presentation state kept apart from the authoritative JSON, so animations can lag
     * behind or run ahead of the state they show.
     * <p>
     * One per field slot. The HP code uses index 0 for the player, 1 for the player's second, 2
     * for the opponent and 3 for the opponent's second.
     * <p>
     * Per-field display state. displayed and incoming are separate copies so a pending switch can
     * show the old pokemon until the midpoint.
     * <p>
     * Etat visuel d'un slot du terrain.
     */
    private static final class DsFieldVisual {
        /**
         * Stage read by the draw checks, by the status-box offsets and by the tick handlers.
         */
        FieldLifecycle lifecycle = FieldLifecycle.EMPTY;
        /**
         * Pokémon drawn in this slot. During a recall it remains the outgoing Pokémon until the
         * switch midpoint.
         */
        JsonObject displayed;
        /**
         * Pokémon that replaces displayed at the switch midpoint or at the end of the switch. It
         * is null when no switch is running.
         */
        JsonObject incoming;
        /**
         * True when a recall plays before the incoming Pokémon. tickSwitchField then swaps
         * displayed at tick 22.
         */
        boolean hasOutgoing;

        /**
         * Restoring resets any in-flight switch. A null source leaves the slot EMPTY, a fainted
         * one FAINTED_HIDDEN, and anything else VISIBLE. The source is deep-copied, so later edits
         * to it do not reach the visual.
         * <p>
         * Stores a deep copy, so later edits to the caller's object never reach what is drawn. A
         * null argument leaves the slot EMPTY, and a fainted one stays hidden rather than visible.
         */
        void restore(JsonObject source) {
            displayed = source == null ? null : source.deepCopy();
            incoming = null;
            hasOutgoing = false;
            lifecycle = displayed == null ? FieldLifecycle.EMPTY
                    : booleanValue(displayed, "fainted") ? FieldLifecycle.FAINTED_HIDDEN : FieldLifecycle.VISIBLE;
        }
    }
    /**
     * Current DS bottom-screen menu. setRequest resets it to TEAM for a forced switch and to MAIN
     * otherwise.
     */
    private DsMenu dsMenu = DsMenu.MAIN;
    // [P1 slot 0, P1 slot 1, P2 slot 0, P2 slot 1] : un slot par position doubles.
    // Field slots 0-1 belong to the player, 2-3 to the opponent.
    /**
     * There is one visual per field slot. Slots 0 and 1 use back sprites and slots 2 and 3 use
     * front sprites, matching the index split in method_25426.
     * <p>
     * Indexed by fieldSlot; the wild-encounter branch treats indices 2 and up as the p2 side.
     * <p>
     * One visual per field slot, four in total.
     * <p>
     * The four slots must stay in the order above, because other code reaches them by fixed index.
     * <p>
     * One visual per field position: two for each side, for double battles.
     */
    private final DsFieldVisual[] fieldVisuals = {new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()};
    /**
     * Set by the first updatePreviews call that has a public state. After that the slots are
     * reconciled instead of rebuilt.
     */
    private boolean fieldVisualsInitialized;
    /**
     * True when the server asked for a SEND_OUT bootstrap. The field then starts empty and the
     * opening send-outs are animated instead of appearing at once.
     */
    private boolean sendOutBootstrap;
    /**
     * Records that the bootstrap has already emptied the field, so a later envelope cannot turn
     * sendOutBootstrap on again.
     */
    private boolean sendOutBootstrapConsumed;
    /**
     * Makes ensureBootstrapSendOutEvents run only once per screen, even when it finds nothing to
     * add.
     */
    private boolean bootstrapFallbackChecked;

    /**
     * Faint countdowns per slot, set to 28 when a FAINT plays. The sprite sinks and the status box
     * slides out until they reach 0.
     */
    private int playerFaintTicks, opponentFaintTicks, playerSecondFaintTicks, opponentSecondFaintTicks;
    /**
     * Switch countdowns per slot: 44 for a recall followed by a send-out, 22 for a send-out alone.
     * In both cases the send-out is the last 22 ticks.
     */
    private int playerSwitchTicks, opponentSwitchTicks, playerSecondSwitchTicks, opponentSecondSwitchTicks;
    /**
     * Lunge countdowns per slot, set to 12 when a contact-style move starts.
     */
    private int playerAttackTicks, opponentAttackTicks, playerSecondAttackTicks, opponentSecondAttackTicks;
    /**
     * Shield timers per field slot. A protect move sets 34 ticks, and a protect-family single-turn
     * or activation event sets 28.
     */
    private final int[] protectEffectTicks = new int[4];
    /**
     * Shard-burst timers per field slot, set to 18 when a protect-family FAIL event breaks a
     * shield.
     */
    private final int[] protectBreakTicks = new int[4];
    /**
     * Stat-change timers per field slot, set to 28 by each stat event. The direction, stage count
     * and label arrays below are read while the timer runs.
     */
    private final int[] statEffectTicks = new int[4];
    private final int[] statEffectDirections = new int[4];
    private final int[] statEffectStages = new int[4];
    private final String[] statEffectLabels = {"", "", "", ""};
    // Previous Pokemon, used for the switch-out animation.
    private JsonObject previousPlayerPokemon;
    /**
     * Outgoing Pokémon per slot. A non-null value makes the sprite draw its recall half and drives
     * the recall effects, and tickSwitchField clears it when the switch ends.
     */
    private JsonObject previousOpponentPokemon;
    private JsonObject previousPlayerSecondPokemon;
    private JsonObject previousOpponentSecondPokemon;
    /**
     * True while a recall runs in that slot. tickSwitchField clears it at the switch midpoint,
     * when the incoming Pokémon takes over.
     */
    private boolean playerTransitionPending;
    private boolean opponentTransitionPending;
    private boolean playerSecondTransitionPending;
    private boolean opponentSecondTransitionPending;

    /**
     * Events waiting to be shown, oldest first. They are deep copies, so later edits to the
     * incoming JSON do not change them.
     */
    private final Deque<JsonObject> presentationQueue = new ArrayDeque<>();
    // Event currently being presented and its remaining ticks.
    private JsonObject currentPresentationEvent;
    /**
     * Ticks left for currentPresentationEvent. For a capture event it is held at 1 until the
     * capture timeline reports DONE.
     */
    private int presentationTicks;
    /**
     * Key and sequence of the last transformation or form change. isDuplicateTransformation drops
     * a repeat of the same key within four sequences.
     */
    private String lastTransformationKey = "";
  private long lastTransformationSequence = Long.MIN_VALUE;
    /**
     * Request held back until the presentation finishes and no call is in flight.
     * finishPresentationBatch hands it to acceptRequest.
     */
    private JsonObject deferredRequest;
    private String deferredRequestId = "";
    private long deferredRequestRevision;
    /**
     * Copy of the request just submitted, with its id, its revision and the event cursor at that
     * moment. applyAsyncError restores the request from it after a failure, and an echo of the
     * same id at the same or a lower revision is ignored.
     */
    private JsonObject submittedRequestBackup;
    private String submittedRequestId = "";
    private long submittedRequestRevision;
    private long submittedLastSequence;

    /**
     * Battle-end and result-ready payloads held back while the presentation is busy.
     * finishPresentationBatch handles the result-ready one first.
     */
    private JsonObject deferredTerminalPayload;
    private JsonObject deferredResultReadyPayload;

    /**
     * Wobble sounds played so far for the current capture event, compared with the wobble index of
     * the timeline.
     */
    private int captureWobblesPlayed;
    private boolean captureThrowSoundPlayed;
    private boolean captureResultSoundPlayed;
    /**
     * Real-time timeline of the current capture event. It is created when the event starts and
     * ticked with monotonic milliseconds.
     */
    private PokeAdventureCaptureTimeline captureClock;
    /**
     * Monotonic time at which the wild Pokémon's sprite was first drawn, or -1. The emergence
     * animation and the cry are timed from it.
     */
    private long wildArrivalAt = -1L;
    private boolean wildCryPlayed;
    /**
     * True from a wild send-out until its sprite first draws or the asset wait times out. The
     * presentation waits while it is true.
     */
    private boolean wildAppearancePending;
    /**
     * Monotonic time at which the wild appearance started waiting for its sprite. After 1.5 s with
     * no sprite the wait is released.
     */
    private long wildAssetWaitAt;
    /**
     * Progression request started by completeNow, so the post-battle data can already be loading
     * when the player continues. loadAdventureProgression uses it unless it has failed.
     */
    private CompletableFuture<JsonObject> adventureProgressionPrefetch;

    /**
     * Adventure receipts and capture bookkeeping, restored from the presentation object of each
     * envelope.
     */
    private final PokeAdventureBattlePresentation adventurePresentation = new PokeAdventureBattlePresentation();

    /**
     * True for a wild encounter, taken from encounter_kind. It changes the send-out text, the flee
     * wording and how the opponent appears.
     */
    private boolean wildEncounter;
    /**
     * True once a capture result reports a catch. It hides the opponent sprite and marks its
     * status box as caught.
     */
    private boolean capturedVisual;
    /**
     * Ball, request id and revision used to resend an awaited capture. A blank ball stops the
     * retries.
     */
    private String captureRetryBall = "";
    private String captureRetryRequest = "";
    private long captureRetryRevision;

    /**
     * Latest XP target per Pokémon id, holding level, xp and next_level_xp. The XP bars move
     * toward these values.
     */
    private final Map<String, JsonObject> adventureXp = new HashMap<>();
    /**
     * Animated XP ratio per Pokémon id, moved toward its target each tick by approachXp.
     */
    private final Map<String, Float> adventureXpVisual = new HashMap<>();
    /**
     * Post-battle pages still to show. adventurePage is the page on screen, or null.
     */
    private final Deque<PokeAdventureBattlePresentation.Page> adventurePages = new ArrayDeque<>();
    private PokeAdventureBattlePresentation.Page adventurePage;
    /**
     * Ticks until the next XP tick sound while a bar moves, and ticks an XP page stays up after
     * its bar settles.
     */
    private int adventureXpSoundTicks;
    private int adventurePageHoldTicks;

    /**
     * Texture made from the client in method_25426 for the adventure backdrop, with its pixel
     * size. method_25432 releases it.
     */
    private class_2960 adventureBackdrop;
    private int backdropWidth;
    private int backdropHeight;
    /**
     * Opening curtain countdown of 24 ticks. While it is positive, ticking is frozen and input is
     * swallowed.
     */
    private int adventureIntroTicks;
    /**
     * Replaces the curtain and the evolution flashing with plain fades.
     */
    private boolean adventureReducedMotion;
    /**
     * Makes the adventure setup in method_25426 run only on its first call.
     */
    private boolean adventureIntroInitialized;
    /**
     * Pending move-learn request from the progression reply, or null. While it is set, the bottom
     * screen offers the four known moves.
     */
    private JsonObject adventureMove;
    /**
     * Pending natural evolutions, all for one Pokémon, with the index of the one shown.
     */
    private final List<JsonObject> adventureEvolutions = new ArrayList<>();
    private int adventureEvolutionIndex;
    /**
     * Known-move slot picked for replacement, or -1 while none is picked.
     */
    private int adventureForgetSlot = -1;
    /**
     * Evolution animation countdown, 40 after a successful evolve. The old species is drawn above
     * 20 and the new one at or below 20.
     */
    private int evolutionTicks;
    /**
     * Request id reused for every evolve attempt of the current choice, so a retry sends the same
     * id. It is cleared on success and on the listed definitive error codes.
     */
    private String evolutionOperation = "";
    /**
     * Species and shininess used by the evolution animation.
     */
    private String evolutionFrom = "";
    private String evolutionTo = "";
    private boolean evolutionShiny;

    /**
     * Whether the audio panel is open, and which slider is being dragged: 0 for none, 1 for music,
     * 2 for effects.
     */
    private boolean audioPanelOpen;
    private int audioDraggingSlider;

    /**
     * Opens a player screen. The envelope is applied by the private constructor, so its state,
     * events and request are in place before method_25426 runs.
     */
    public AuthoritativeBattleScreen(class_437 returnScreen, ArenaQuestStep arenaStep, String opponentName,
            boolean pokeAdventure, JsonObject envelope) {
        this(returnScreen, arenaStep, opponentName, pokeAdventure, envelope, false, "", "");
    }

    /**
     * Shared constructor. A null opponent name becomes Pokémon and null spectator credentials
     * become empty strings, and then the envelope is applied.
     */
    private AuthoritativeBattleScreen(class_437 returnScreen, ArenaQuestStep arenaStep, String opponentName,
            boolean pokeAdventure, JsonObject envelope, boolean spectator,
            String spectatorId, String spectatorToken) {
        super(class_2561.method_43470("VelneZa Battle"));
        this.returnScreen = returnScreen;
        this.arenaStep = arenaStep;
        this.opponentName = opponentName == null ? "Pokémon" : opponentName;
        this.pokeAdventure = pokeAdventure;
        this.spectator = spectator;
        this.spectatorId = spectatorId == null ? "" : spectatorId;
        this.spectatorToken = spectatorToken == null ? "" : spectatorToken;
        applyEnvelope(envelope);
    }

    /**
     * Builds a spectator screen from the accepted spectator reply. Its spectator_id and
     * spectator_token authenticate the later polls and the leave call, and stringStatic returns an
     * empty string for any missing key.
     */
    public static AuthoritativeBattleScreen spectator(class_437 parent, String opponent,
            JsonObject accepted) {
        return new AuthoritativeBattleScreen(parent, null, opponent, false, accepted,
                true, stringStatic(accepted, "spectator_id"), stringStatic(accepted, "spectator_token"));
    }

    /**
     * Setup of the shown screen. Adventure battles first configure the intro and the backdrop
     * once. The screen then attaches itself as the sink of the matching client, claims the battle
     * music, reconciles the field from the initial snapshot, and starts sprite loads so the first
     * frames do not wait for assets.
     */
    @Override
    protected void method_25426() {
        if (pokeAdventure && !spectator && !adventureIntroInitialized) {
            adventureIntroInitialized = true;
            // Reduced motion is on when the config flag is set or when the value read through
            // method_42453 and method_41753 is below 0.5.
            adventureReducedMotion = VelneZaConfig.get().pokeAdventureReducedMotion
                    || field_22787.field_1690.method_42453().method_41753() < 0.5D;
            // The backdrop is only built when the battle opens from a sized
            // PokeAdventureSafariScreen. Any failure is logged and the screen carries on without
            // it.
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
            // The 24-tick intro curtain and its sound only run when the field starts empty for
            // animated send-outs.
            if (sendOutBootstrap) {
                adventureIntroTicks = 24; playBattleSound(class_3417.field_14879, 0.45F, 0.8F);
            }
        }
        // Attaching makes this screen the receiver of onBattleEvent or onSpectatorUpdate.
        // markOpened is reported only for player screens.
        if (spectator) BattleSpectatorClient.get().attach(this);
        else { AuthoritativeBattleClient.get().attach(this); AuthoritativeBattleClient.get().markOpened(battleId); }
        BattleMusicManager.claimAuthoritativeBattle(battleId);
        // Pre-create preview renderers from the initial snapshot.
        JsonObject initialSnapshot = object(battle, "snapshot");
        if (initialSnapshot != null) {
            updatePreviews(object(initialSnapshot, "public_state"));
        }
        // Requests every roster sprite up front: p2 Pokémon use front sprites and p1 Pokémon use
        // back sprites.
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
        // Also requests sprites for whatever the field slots hold, front for slots 2 and up and
        // back for slots 0 and 1, in case a slot's Pokémon is not in the snapshot roster.
        if (pokeAdventure) for (int i = 0; i < fieldVisuals.length; i++) {
            if (fieldVisuals[i].displayed != null) {
                JsonObject fallback = fieldVisuals[i].displayed;
                PokeAdventureBattleSpriteLoader.get(spriteKey(fallback), i >= 2 ? "front" : "back",
                        booleanValue(fallback, "shiny"));
            }
        }
        // Starts the poll clock, so the first state poll waits five seconds after opening.
        lastRefreshAt = System.currentTimeMillis();
    }

    @Override
    public void method_25432() {
        if (adventureBackdrop != null && field_22787 != null) {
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
     * Nested object lookup. It returns null for a null source, a missing key, or a value that is
     * not a JSON object, so callers can chain it freely.
     */
    private JsonObject object(JsonObject source, String key) {
        return source != null && source.has(key) && source.get(key).isJsonObject() ? source.getAsJsonObject(key) : null;
    }

    /**
     * Merges a server envelope into local state. It accepts either a wrapper holding a battle
     * object or the battle object itself. An older revision of the same battle only contributes
     * new events; otherwise the battle copy, ids, revisions, result and opponent name are updated,
     * snapshot events are queued or fast-forwarded, the public state and request are applied or
     * held back, and the battle end is routed through complete or resultReady.
     */
    private void applyEnvelope(JsonObject envelope) {
        // An adventure envelope that arrives while field_1755 is another screen is dropped, so a
        // battle left in the background does not change.
        if (pokeAdventure && field_22787 != null && field_22787.field_1755 != this) return;
        if (envelope == null) {
            return;
        }
        JsonObject battleObject = object(envelope, "battle");
        // Example: {"battle": {...}} is unwrapped to its inner object, while an envelope without a
        // battle object is used as it is.
        JsonObject next = battleObject == null ? envelope : battleObject;
        // Adventure bookkeeping runs on every accepted envelope, before the stale-revision check
        // below.
        if (pokeAdventure && !spectator) {
            if (next.has("encounter_kind")) wildEncounter = "WILD".equals(string(next, "encounter_kind"));
            adventurePresentation.restore(object(next, "presentation"));
            ingestAdventureCaptures(next);
            // putIfAbsent keeps an XP entry already known for a Pokémon, so a later envelope
            // cannot reset a bar that is already animating.
            if (next.has("pokemon_xp")) for (JsonElement xpElement : next.getAsJsonArray("pokemon_xp")) {
                JsonObject xp = xpElement.getAsJsonObject(); adventureXp.putIfAbsent(string(xp, "pokemon_id"), xp.deepCopy());
            }
        }
        // A result that awaits confirmation is recognised by either status RESULT_PENDING or
        // awaiting_confirmation true.
        boolean pendingResultEnvelope = "RESULT_PENDING".equalsIgnoreCase(string(next, "status"))
                || next.has("awaiting_confirmation") && next.get("awaiting_confirmation").getAsBoolean();
        // The bootstrap mode may sit at the top level or inside the snapshot, and it is only
        // honoured before the field has been initialised and before any earlier bootstrap.
        String bootstrapMode = string(next, "presentation_bootstrap");
        JsonObject snapshotBootstrap = object(next, "snapshot");
        if (bootstrapMode.isBlank()) bootstrapMode = string(snapshotBootstrap, "presentation_bootstrap");
        if (!fieldVisualsInitialized && !sendOutBootstrapConsumed && "SEND_OUT".equalsIgnoreCase(bootstrapMode)) sendOutBootstrap = true;
        // The revision comes from the envelope, else from its snapshot, else 0. A value of 0 is
        // never treated as stale below.
        long incomingRevision = next.has("revision") ? next.get("revision").getAsLong()
                : snapshotBootstrap != null && snapshotBootstrap.has("revision")
                        ? snapshotBootstrap.get("revision").getAsLong() : 0L;

        // An older revision of the same battle must not rewind the tracked state;
        // only its events are appended.
        String incomingBattleId = string(next, "battle_id");
        // Example: the tracked revision is 12 and a snapshot of the same battle arrives at
        // revision 10; only its events go through appendEvents, which still skips any sequence
        // already seen.
        if (!battleId.isBlank() && !incomingBattleId.isBlank() && battleId.equals(incomingBattleId)
                && incomingRevision > 0 && incomingRevision < revision) {
            JsonObject staleSnapshot = object(next, "snapshot");
            if (staleSnapshot != null && staleSnapshot.has("events")
                    && staleSnapshot.get("events").isJsonArray()) {
                appendEvents(staleSnapshot.getAsJsonArray("events"));
            }
            return;
        }
        // From here the envelope is accepted, and the battle copy is replaced as a whole.
        battle = next.deepCopy();
        if (next.has("battle_id")) battleId = next.get("battle_id").getAsString();
        if (next.has("opponent_name") && !next.get("opponent_name").isJsonNull()) {
            String incomingOpponentName = next.get("opponent_name").getAsString().trim();
            if (!incomingOpponentName.isBlank()) opponentName = incomingOpponentName;
        }
        // Revisions and completion revisions only grow, so replies arriving out of order cannot
        // move them back.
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
            // On a fresh cursor with a pending result, the cursor jumps to last_sequence, and
            // neither fast-forwarding nor appendEvents runs for this snapshot.
            if (restoringPendingResult && snapshot.has("last_sequence")) {
                lastSequence = Math.max(lastSequence, snapshot.get("last_sequence").getAsLong());
            }
            JsonArray events = snapshot.has("events") && snapshot.get("events").isJsonArray() ? snapshot.getAsJsonArray("events") : null;
            // Example: the first envelope with lastSequence 0, no bootstrap and 10 retained events
            // moves the cursor to their highest sequence and animates none of them. With a
            // bootstrap, the same events are queued instead, unless there are more than 64.
            boolean fastForward = !restoringPendingResult && shouldFastForwardInitialHistory(
                    lastSequence, sendOutBootstrap, events == null ? 0 : events.size());
            if (fastForward) {
                fastForwardEvents(events);
            }
            // queueEvents is true only when at least one event was actually queued. It decides
            // below whether the public state and the request are held back.
            boolean queueEvents = !restoringPendingResult && !fastForward && events != null && appendEvents(events) > 0;
            // last_sequence can be ahead of the events sent, so the cursor also advances to it.
            if (snapshot.has("last_sequence")) lastSequence = Math.max(lastSequence, snapshot.get("last_sequence").getAsLong());

            JsonObject nextPublicState = object(snapshot, "public_state");
            if (nextPublicState != null) {
                // While events are queued or playing, the new public state is held
                // back until the presentation finishes. The first public state is
                // applied immediately.
                if (publicState != null && (queueEvents || presentationBusy())) {
                    pendingPublicState = nextPublicState.deepCopy();
                } else {
                    updatePreviews(nextPublicState);
                }
                // Runs after the public state is known, so the synthetic send-outs can read the
                // active Pokémon of each side.
                ensureBootstrapSendOutEvents(nextPublicState);
            }

            JsonObject nextRequest = object(snapshot, "request");
            if (nextRequest != null) {
                // A missing request_revision falls back to the revision just tracked, and a
                // missing request_id falls back to the id inside the request.
                acceptOrDeferRequest(nextRequest,
                        snapshot.has("request_id") ? snapshot.get("request_id").getAsString() : "",
                        snapshot.has("request_revision") ? snapshot.get("request_revision").getAsLong() : revision,
                        queueEvents);
            } else if (!"ENDED".equalsIgnoreCase(string(snapshot, "status"))
                    && (request == null || incomingRevision > requestRevision)) {
                // A fresh no-request snapshot replaces a locally stale prompt.
                request = null; requestId = ""; requestRevision = 0L;
            }

            // An ENDED snapshot completes the battle here, unless the envelope is a pending
            // result, which the final branch handles instead.
            if ("ENDED".equalsIgnoreCase(string(snapshot, "status")) && !pendingResultEnvelope) {
                complete(next);
            }
        }
        // A result-pending envelope takes precedence over an ended status.
        if (pendingResultEnvelope) { deferredTerminalPayload = null; resultReady(next); }
        else if ("ENDED".equalsIgnoreCase(string(next, "status"))) complete(next);
    }

    /**
     * String lookup that returns an empty string for a null source, a missing key, or JSON null,
     * so blank checks replace null checks.
     */
    private static String string(JsonObject source, String key) {
        return source != null && source.has(key) && !source.get(key).isJsonNull() ? source.get(key).getAsString() : "";
    }

    /**
     * Installs an incoming request unless it is outdated. An echo of the request just submitted is
     * ignored. A different id, or a higher revision of the submitted id, clears the submission
     * guard. The same id at an equal or lower revision only refreshes the payload. An older
     * revision of another request is dropped. Example: with submitted id r5 at revision 10, r5 at
     * 10 is ignored, while r5 at 11 clears the guard and becomes the request.
     */
    private void acceptRequest(JsonObject nextRequest, String suppliedId, long suppliedRevision) {
        String incomingId = !suppliedId.isBlank() ? suppliedId : string(nextRequest, "request_id");
        if (isRetiredSubmittedRequest(incomingId, suppliedRevision)) return;
        if (!submittedRequestId.isBlank() && (!incomingId.equals(submittedRequestId) || suppliedRevision > submittedRequestRevision)) {
            clearSubmittedRequestGuard();
        }
        // Refreshing in place keeps the pending choices, the target picks and the team order that
        // setRequest would reset.
        if (request != null && !incomingId.isBlank() && incomingId.equals(requestId) && suppliedRevision <= requestRevision) {
            // Same request at an older or equal revision: refresh the payload
            // without lowering the tracked revision.
            request = nextRequest.deepCopy();
            requestRevision = Math.max(requestRevision, suppliedRevision);
            return;
        }
        // A revision of 0 counts as unknown and is never rejected by this check.
        if (request != null && suppliedRevision > 0 && suppliedRevision < requestRevision) return;
        setRequest(nextRequest, incomingId, suppliedRevision);
    }

    /**
     * Shows a request at once only when no new events were queued, the presentation is idle and
     * nothing is being sent. Otherwise the request is parked as the deferred request and the
     * current one is cleared, so the controls stay locked until finishPresentationBatch releases
     * it.
     */
    private void acceptOrDeferRequest(JsonObject nextRequest, String suppliedId, long suppliedRevision,
            boolean newPresentationEvents) {
        String incomingId = !suppliedId.isBlank() ? suppliedId : string(nextRequest, "request_id");
        if (isRetiredSubmittedRequest(incomingId, suppliedRevision)) return;
        if (!newPresentationEvents && !presentationBusy() && !sending) {
            acceptRequest(nextRequest, suppliedId, suppliedRevision);
            return;
        }
        // Hold the request back until the queued presentation has played
        // and no submission is in flight.
        deferredRequest = nextRequest.deepCopy();
        deferredRequestId = incomingId;
        deferredRequestRevision = suppliedRevision;
        request = null; requestId = "";
    }

  /**
   * Makes a request current and resets every per-request selection. Team preview starts from the
   * identity order 1..n. For a forced switch, leading slots that are not forced get PASS choices.
   * Example: forceSwitch [false, true] adds one PASS and sets activeChoiceIndex to 1, so the
   * player chooses for the second slot only.
   */
  private void setRequest(JsonObject next, String suppliedRequestId, long suppliedRevision) {
    request = next.deepCopy();
    requestId = !suppliedRequestId.isBlank() ? suppliedRequestId : string(next, "request_id");
    requestRevision = suppliedRevision;
    // Clears the array in place through its list view, because pendingChoices is final.
    pendingChoices.asList().clear();
    pendingTargetChoice = null;
    pendingTargets = List.of();
    selectedTransformation = "";
    teamPreviewOrder.clear();
    teamPreviewSwap = -1;
    if (next.has("teamPreview") && next.get("teamPreview").getAsBoolean()) {
      JsonObject side = object(next, "side");
      int count = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon").size() : 0;
      for (int index = 1; index <= count; index++) {
        teamPreviewOrder.add(index);
      }
    }
    activeChoiceIndex = 0;
    if (isForceSwitchRequest(next)) {
      JsonArray forced = next.getAsJsonArray("forceSwitch");
      // Stops at the first forced slot, so only leading unforced slots are filled here; addChoice
      // fills any later unforced slots.
      while (activeChoiceIndex < forced.size() && !forced.get(activeChoiceIndex).getAsBoolean()) {
        pendingChoices.add(passChoice());
        activeChoiceIndex++;
      }
    }
    // A new request also ends the sending state and clears any error shown for the previous
    // action.
    sending = false;
    error = "";
    panel = isForceSwitchRequest(next) ? 1 : 0;
    dsMenu = isForceSwitchRequest(next) ? DsMenu.TEAM : DsMenu.MAIN;
  }

  /**
   * Queues events newer than the cursor and returns how many were queued. An event without a
   * sequence is numbered one past the cursor. Example: with the cursor at 12 and events with
   * sequences 11, 12, 13 and one without, sequence 13 is queued, the unnumbered event becomes 14
   * and is queued, and the method returns 2.
   */
  private int appendEvents(JsonArray events) {
    int queued = 0;
    // A first batch of more than 64 events, with no sequence seen yet, only moves the cursor and
    // returns 0, so that long history is never animated.
    if (lastSequence == 0L && events.size() > 64) {
      // A large initial history only advances the sequence cursor instead of being animated.
      for (JsonElement element : events) {
        if (!element.isJsonObject()) {
          continue;
        }
        JsonObject event = element.getAsJsonObject();
        if (event.has("sequence")) {
          lastSequence = Math.max(lastSequence, event.get("sequence").getAsLong());
        }
      }
      return 0;
    }
    for (JsonElement element : events) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject event = element.getAsJsonObject();
      long sequence = event.has("sequence") ? event.get("sequence").getAsLong() : lastSequence + 1L;
      if (sequence <= lastSequence) {
        continue;
      }
      lastSequence = sequence;
      // When the queue is full the oldest event is dropped, so the newest events are always kept.
      if (presentationQueue.size() >= MAX_PRESENTATION_EVENTS) {
        presentationQueue.removeFirst();
      }
      presentationQueue.addLast(event.deepCopy());
      queued++;
    }
    return queued;
  }

  /** Whether retained history should be skipped: only before any event was seen and
   *  outside an opening bootstrap. */
  static boolean shouldFastForwardInitialHistory(
      long currentLastSequence, boolean openingBootstrap, int retainedEventCount) {
    // Example: (0, false, 5) is true, while (0, true, 5) and (7, false, 5) are false.
    return currentLastSequence == 0L && !openingBootstrap && retainedEventCount > 0;
  }

  /** Seeds the presentation cursor to the authoritative battle sequence without
   *  visualizing historical events as if they were new. */
  private void fastForwardEvents(JsonArray events) {
    if (events == null) {
      return;
    }
    for (JsonElement element : events) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject event = element.getAsJsonObject();
      if (event.has("sequence")) {
        lastSequence = Math.max(lastSequence, event.get("sequence").getAsLong());
      }
    }
  }

  /**
   * Busy means an event is playing, events are queued, or, in adventure mode, a capture reply is
   * still awaited. Requests, public states and battle ends stay held while it is true.
   */
  private boolean presentationBusy() {
    return currentPresentationEvent != null || !presentationQueue.isEmpty()
        || (pokeAdventure && adventurePresentation.waitingCapture());
  }

  /**
   * Turns a capture in a server reply into presentation events: a LW_CAPTURE throw, a
   * LW_CAPTURE_RESULT copy, and a LW_CAPTURE_DELIVERY copy only when the Pokémon was caught. A
   * capture that adventurePresentation.acceptCapture refuses adds nothing. The wobble count is
   * clamped to 0..3 before it is stored.
   */
  private void queueCaptureAnimation(JsonObject response) {
    if (!pokeAdventure || response == null) {
      return;
    }
    // Captures listed inside the reply's battle object are handled first, so their events are
    // queued ahead of this reply's own capture.
    if (object(response, "battle") != null) {
      ingestAdventureCaptures(object(response, "battle"));
    }
    JsonObject capture = object(response, "capture");
    if (capture == null) {
      return;
    }
    if (!adventurePresentation.acceptCapture(capture)) {
      return;
    }
    // Once no capture is awaited any longer, the retry ball is cleared so method_25393 stops
    // resending.
    if (!adventurePresentation.waitingCapture()) {
      captureRetryBall = "";
    }
    JsonObject event = new JsonObject();
    event.addProperty("type", "LW_CAPTURE");
    event.addProperty("synthetic_visual", true);
    event.addProperty("pokeball_type", string(capture, "pokeball_type"));
    event.addProperty("capture_caught",
        capture.has("caught") && capture.get("caught").getAsBoolean());
    event.addProperty("capture_wobbles",
        Math.max(0, Math.min(3, intValue(capture, "wobbles", 0))));
    event.addProperty("operation_id", string(capture, "operation_id"));
    event.addProperty("capture_destination", string(object(capture, "delivery"), "destination"));
    presentationQueue.addLast(event);
    JsonObject outcome = event.deepCopy();
    outcome.addProperty("type", "LW_CAPTURE_RESULT");
    presentationQueue.addLast(outcome);
    if (booleanValue(capture, "caught")) {
      // The copies share operation_id, so the result and delivery steps acknowledge the same
      // capture receipt.
      JsonObject delivery = event.deepCopy();
      delivery.addProperty("type", "LW_CAPTURE_DELIVERY");
      presentationQueue.addLast(delivery);
    }
  }

  /**
   * Restores the capture bookkeeping from a payload. Every entry in captures is queued as an
   * animation, and the first pending capture is resumed as an awaited retry when nothing is
   * awaited yet and its operation id is unknown. Spectator screens and non-adventure battles skip
   * all of this.
   */
  private void ingestAdventureCaptures(JsonObject payload) {
    if (!pokeAdventure || spectator || payload == null) {
      return;
    }
    adventurePresentation.restore(object(payload, "presentation"));
    if (payload.has("captures")) {
      for (JsonElement entry : payload.getAsJsonArray("captures")) {
        JsonObject wrapper = new JsonObject();
        // Each entry is wrapped as {"capture": entry}; the wrapper has no battle object, so
        // queueCaptureAnimation does not call back into this method.
        wrapper.add("capture", entry);
        queueCaptureAnimation(wrapper);
      }
    }
    if (payload.has("pending_captures") && !payload.getAsJsonArray("pending_captures").isEmpty()
        && !adventurePresentation.waitingCapture()) {
      JsonObject pending = payload.getAsJsonArray("pending_captures").get(0).getAsJsonObject();
      if (!adventurePresentation.knowsCapture(string(pending, "operation_id"))) {
        adventurePresentation.beginCapture(string(pending, "operation_id"));
        captureRetryBall = string(pending, "pokeball_type");
        captureRetryRequest = string(pending, "request_id");
        // The expected revision, request id and ball are kept so that sendAdventureCapture can
        // resend the same operation.
        captureRetryRevision = intValue(pending, "expected_revision", 0);
      }
    }
  }

  /**
   * Records the receipt locally first, then sends it. A failed send is only logged, and the server
   * is expected to replay that step later.
   */
  private void acknowledgeAdventure(String step) {
    adventurePresentation.acknowledge(step);
    AuthoritativeBattleClient.get().acknowledgePresentation(battleId, step)
        .exceptionally(failure -> {
          VelneZaMod.LOGGER.warn(
              "[PokeAdventure] Presentation receipt will replay: {}", step);
          return null;
        });
  }

  /**
   * Plays capture sounds from the timeline of the current LW_CAPTURE event: the throw sound once,
   * one wobble sound per wobble index with a rising pitch, and the result sound once when the
   * RESULT phase starts. Example: wobble 0 plays at pitch 1.02 and wobble 1 at 1.14, since the
   * pitch is 0.9 plus 0.12 per wobble played.
   */
  private void tickCaptureSounds() {
    JsonObject event = captureEvent();
    if (event == null) {
      return;
    }
    if (!captureThrowSoundPlayed) {
      captureThrowSoundPlayed = true;
      playBattleSound(class_3417.field_14873, 0.7F, 1.15F);
    }
    if (captureClock != null
        && captureClock.phase() == PokeAdventureCaptureTimeline.Phase.WOBBLE
        && captureWobblesPlayed <= captureClock.wobble()) {
      captureWobblesPlayed = captureClock.wobble() + 1;
      playBattleSound(class_3417.field_14699, 0.8F, 0.9F + 0.12F * captureWobblesPlayed);
    }
    if (!captureResultSoundPlayed && captureClock != null
        && captureClock.phase() == PokeAdventureCaptureTimeline.Phase.RESULT) {
      captureResultSoundPlayed = true;
      playBattleSound(captureCaught(event) ? class_3417.field_14709 : class_3417.field_15075,
          0.8F, captureCaught(event) ? 1.4F : 1.0F);
    }
  }

  /**
   * The capture event only counts while it is the current presentation event; a queued capture
   * event returns null.
   */
  private JsonObject captureEvent() {
    return currentPresentationEvent != null && "LW_CAPTURE".equals(string(currentPresentationEvent, "type"))
        ? currentPresentationEvent : null;
  }

  /**
   * Wobbles clamped to 0..3, so a malformed value cannot lengthen the animation.
   */
  private static int captureWobbles(JsonObject event) {
    return Math.max(0, Math.min(3, intValue(event, "capture_wobbles", 0)));
  }

  private static boolean captureCaught(JsonObject event) {
    return event != null && event.has("capture_caught") && event.get("capture_caught").getAsBoolean();
  }

  /**
   * Length in ticks, taken from PokeAdventureBattlePresentation.captureDuration for the wobble
   * count and the outcome.
   */
  private static int capturePresentationDuration(JsonObject event) {
    return PokeAdventureBattlePresentation.captureDuration(captureWobbles(event), captureCaught(event));
  }

  /**
   * Ticks already played of the current capture, never negative.
   */
  private int captureElapsed(JsonObject event) {
    return Math.max(0, capturePresentationDuration(event) - presentationTicks);
  }

  /**
   * Decides whether the target Pokémon is hidden during a capture. It stays visible during the
   * ball's FLIGHT. After that it is hidden through every phase when the catch succeeds, and it
   * reappears in RESULT and DONE when the Pokémon breaks free.
   */
  private boolean captureHidesTarget() {
    JsonObject event = captureEvent();
    if (event == null) {
      return false;
    }
    if (captureClock == null) {
      return false;
    }
    PokeAdventureCaptureTimeline.Phase phase = captureClock.phase();
    return phase != PokeAdventureCaptureTimeline.Phase.FLIGHT
        && (captureCaught(event) || phase != PokeAdventureCaptureTimeline.Phase.RESULT
            && phase != PokeAdventureCaptureTimeline.Phase.DONE);
  }

  /**
   * Once per bootstrap, queues a synthetic send-out event for every occupied, unfainted
   * field that has no switch event already current or queued.
   */
  private void ensureBootstrapSendOutEvents(JsonObject snapshotState) {
    if (!sendOutBootstrap || bootstrapFallbackChecked || snapshotState == null) {
      return;
    }
    // The flag is set before the loop, so a snapshot with no usable Pokémon still ends the check
    // for good.
    bootstrapFallbackChecked = true;
    for (int field = 0; field < fieldVisuals.length; field++) {
      JsonObject active = activePublicPokemon(
          object(snapshotState, field >= 2 ? "p2" : "p1"), field & 1);
      // Fainted, empty and already-switching fields get no synthetic send-out, so a real SWITCH
      // event is never doubled.
      if (active == null || booleanValue(active, "fainted") || hasQueuedSwitchForField(field)) {
        continue;
      }
      JsonObject event = new JsonObject();
      event.addProperty("type", "SWITCH");
      event.addProperty("synthetic_visual", true);
      event.addProperty("pokemon_uuid", string(active, "uuid"));
      event.addProperty("pokemon_name", publicPokemonName(active));
      event.addProperty("pokemon_display_name", publicPokemonName(active));
      event.addProperty("pokemon_species", renderSpecies(active));
      event.addProperty("pokemon_sprite_key", spriteKey(active));
      event.addProperty("pokemon_base_species", string(active, "base_species"));
      event.add("pokemon_state", active.deepCopy());
      // Example: field 3 builds the reference p2b and field 0 builds p1a, the same form protocol
      // events use.
      String reference = (field >= 2 ? "p2" : "p1") + ((field & 1) == 0 ? "a" : "b");
      JsonArray args = new JsonArray();
      args.add(reference + ": " + publicPokemonName(active));
      // The args follow the protocol layout, for example "p1a: Name", "Species, L50" and "120/150
      // par". The level defaults to 1 and the max HP defaults to 100 with a floor of 1.
      args.add(renderSpecies(active) + ", L" + intValue(active, "level", 1));
      int hp = Math.max(0, intValue(active, "hp", 0));
      int maxHp = Math.max(1, intValue(active, "max_hp", 100));
      String status = string(active, "status");
      args.add(hp + "/" + maxHp + (status.isBlank() ? "" : " " + status));
      event.add("args", args);
      if (presentationQueue.size() >= MAX_PRESENTATION_EVENTS) {
        presentationQueue.removeFirst();
      }
      presentationQueue.addLast(event);
    }
  }

  /**
   * True when the current event or any queued event is a switch into this field.
   */
  private boolean hasQueuedSwitchForField(int field) {
    if (isSwitchForField(currentPresentationEvent, field)) {
      return true;
    }
    for (JsonObject queued : presentationQueue) {
      if (isSwitchForField(queued, field)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A SWITCH or FORCED_SWITCH counts for a field when its first argument maps to that field
   * through fieldSlot.
   */
  private static boolean isSwitchForField(JsonObject event, int field) {
    if (event == null) {
      return false;
    }
    String type = string(event, "type");
    if (!"SWITCH".equals(type) && !"FORCED_SWITCH".equals(type)) {
      return false;
    }
    JsonArray args = event.has("args") && event.get("args").isJsonArray()
        ? event.getAsJsonArray("args") : new JsonArray();
    return !args.isEmpty() && fieldSlot(args.get(0).getAsString()) == field;
  }

  /**
   * Pulls queued events until one needs time on screen. Duplicate transformations only update
   * state. Every other event is logged through describe, then applied through
   * updatePresentationState. Zero-duration events end there, and the first event with a positive
   * duration becomes current with its tick count. A capture event also gets a new timeline and
   * reset sound flags. An empty queue with nothing current finishes the batch.
   */
  private void startNextPresentationEvent() {
    while (currentPresentationEvent == null && !presentationQueue.isEmpty()) {
      JsonObject event = presentationQueue.removeFirst();
      if (isDuplicateTransformation(event)) {
        updatePresentationState(event);
        continue;
      }
      String line = describe(event);
      if (!line.isBlank()) {
        // Events whose description is blank are applied without adding a log line.
        log.add(line);
        while (log.size() > 80) {
          log.remove(0);
        }
      }
      // State is applied before the duration is read, because switchPresentationDuration reads the
      // switch ticks that this call sets.
      updatePresentationState(event);
      int duration = presentationDuration(event);
      if (duration <= 0) {
        continue;
      }
      currentPresentationEvent = event;
      presentationTicks = duration;
      if ("LW_CAPTURE".equals(string(event, "type"))) {
        captureClock = new PokeAdventureCaptureTimeline(
            VelneZaTime.monotonicMillis(), captureWobbles(event));
        captureWobblesPlayed = 0;
        captureThrowSoundPlayed = false;
        captureResultSoundPlayed = false;
      }
    }
    if (currentPresentationEvent == null && presentationQueue.isEmpty()) {
      finishPresentationBatch();
    }
  }

  /**
   * Drops a repeated transformation of the same Pokémon. The key is the event's pokemon_uuid, else
   * the uuid in pokemon_state, else the first argument. A repeat is a duplicate when it follows
   * the last one by at most four sequences. Example: key A at sequence 20, then A at 23, is a
   * duplicate; A at 25 is not. The latest key and sequence are stored either way.
   */
  private boolean isDuplicateTransformation(JsonObject event) {
    String type = string(event, "type");
    if (!"TRANSFORMATION".equals(type) && !"FORM_CHANGE".equals(type)) {
      return false;
    }
    JsonObject state = object(event, "pokemon_state");
    String uuid = string(event, "pokemon_uuid");
    if (uuid.isBlank() && state != null) {
      uuid = string(state, "uuid");
    }
    if (uuid.isBlank()) {
      JsonArray args = event.has("args") && event.get("args").isJsonArray()
          ? event.getAsJsonArray("args") : new JsonArray();
      uuid = args.isEmpty() ? "" : args.get(0).getAsString();
    }
    String key = uuid;
    long sequence = event.has("sequence") ? event.get("sequence").getAsLong() : lastSequence;
    boolean duplicate = !key.isBlank()
        && key.equals(lastTransformationKey)
        && sequence - lastTransformationSequence <= 4L;
    lastTransformationKey = key;
    lastTransformationSequence = sequence;
    return duplicate;
  }

  /**
   * Ticks each event type keeps the screen. A return of 0 means the event is applied and the next
   * one starts in the same tick. ITEM events that are not public take no time, just as
   * describePublicItem shows no text for them.
   */
  private int presentationDuration(JsonObject event) {
    if ("ITEM".equals(string(event, "type")) && !booleanValue(event, "public_item_visible")) {
      return 0;
    }
    return switch (string(event, "type")) {
      case "LW_CAPTURE" -> capturePresentationDuration(event);
      case "LW_CAPTURE_RESULT" -> 36;
      case "LW_CAPTURE_DELIVERY" -> 36;
      case "MOVE" -> movePresentationDuration(event);
      case "SWITCH", "FORCED_SWITCH" -> switchPresentationDuration(event);
      case "DAMAGE", "HEAL" -> 18;
      case "FAINT" -> 38;
      case "TRANSFORMATION", "FORM_CHANGE" -> 34;
      case "TURN" -> 10;
      case "STATUS", "CURE_STATUS", "BOOST", "UNBOOST", "SET_BOOST",
          "SWAP_BOOST", "COPY_BOOST", "CLEAR_BOOST", "CLEAR_ALL_BOOSTS",
          "CLEAR_POSITIVE_BOOSTS", "CLEAR_NEGATIVE_BOOSTS", "INVERT_BOOSTS",
          "ABILITY", "ITEM", "ITEM_CONSUMED" -> 24;
      case "SINGLE_TURN", "SINGLE_MOVE", "PREPARE", "MUST_RECHARGE" -> 22;
      case "MISS", "IMMUNE", "CANNOT_MOVE", "FAIL", "ACTIVATE", "CRITICAL", "SUPER_EFFECTIVE",
          "RESISTED", "HEALTH_SET" -> 18;
      default -> 0;
    };
  }

  /**
   * Moves whose animation family is larger get 34 or 28 ticks, and every other family gets 24.
   */
  private int movePresentationDuration(JsonObject event) {
    JsonObject animation = object(event, "animation");
    String family = string(animation, "family");
    return switch (family) {
      case "swords_dance", "dance", "earthquake", "rockfall", "explosion", "protect",
          "two_turn_air", "two_turn_ground", "two_turn_water", "two_turn_phase" -> 34;
      case "beam", "pulse", "sound", "wind", "heal", "drain", "hazard", "weather", "terrain" -> 28;
      default -> 24;
    };
  }

  /**
   * At least 22 ticks, or the field's switch countdown when that is longer. Example: a recall set
   * playerSwitchTicks to 44 in updatePresentationState, so a p1a switch lasts 44 ticks.
   */
  private int switchPresentationDuration(JsonObject event) {
    JsonArray args = event.has("args") && event.get("args").isJsonArray()
        ? event.getAsJsonArray("args") : new JsonArray();
    String target = args.isEmpty() ? "p1a" : args.get(0).getAsString();
    return Math.max(22, switchTicksForField(fieldSlot(target)));
  }

  /**
   * Releases what was held back during the presentation. Nothing happens while an adventure
   * capture reply is awaited. The held public state is applied first and the HP bars snap for
   * changed identities. Then exactly one of these runs, in this order: a held result-ready
   * payload, a held battle end, or the deferred request.
   */
  private void finishPresentationBatch() {
    if (pokeAdventure && adventurePresentation.waitingCapture()) {
      return;
    }
    if (pendingPublicState != null) {
      JsonObject checkpoint = pendingPublicState;
      pendingPublicState = null;
      updatePreviews(checkpoint);
      // After the held state is applied, slots whose HP is unknown or whose switch is still
      // running jump to their new HP instead of sliding.
      snapVisualHpAfterIdentityChange();
    }
    if (deferredResultReadyPayload != null) {
      JsonObject ready = deferredResultReadyPayload;
      deferredResultReadyPayload = null;
      deferredTerminalPayload = null;
      resultReadyNow(ready);
      return;
    }
    if (deferredTerminalPayload != null) {
      JsonObject terminal = deferredTerminalPayload;
      deferredTerminalPayload = null;
      completeNow(terminal);
      return;
    }
    if (deferredRequest != null) {
      JsonObject next = deferredRequest;
      String nextId = deferredRequestId;
      long nextRevision = deferredRequestRevision;
      deferredRequest = null;
      deferredRequestId = "";
      deferredRequestRevision = 0L;
      acceptRequest(next, nextId, nextRevision);
    }
  }

    /**
     * Applies one event's visible effect to local presentation state: capture receipts, turn,
     * weather, field effects, HP and faint changes, move lunges and shields, stat markers,
     * switches and transformations. Sounds for each change are played here. The authoritative
     * state is only touched through the displayed copies, the roster flags and
     * installActivePokemon.
     */
    private void updatePresentationState(JsonObject event) {
        String type = string(event, "type");
        // A failed catch is acknowledged as soon as its result shows. A successful one waits for
        // the delivery event, which acknowledges the same receipt.
        if (pokeAdventure && "LW_CAPTURE_RESULT".equals(type)) {
            capturedVisual = booleanValue(event, "capture_caught");
            if (!capturedVisual) {
                acknowledgeAdventure("capture:" + string(event, "operation_id"));
            }
            return;
        } else if (pokeAdventure && "LW_CAPTURE_DELIVERY".equals(type)) {
            acknowledgeAdventure("capture:" + string(event, "operation_id"));
            return;
        }
        JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
        String first = args.size() > 0 ? args.get(0).getAsString() : "";
        if ("TURN".equals(type)) {
            try {
                // A TURN whose first argument is not a number leaves currentTurn unchanged.
                currentTurn = Integer.parseInt(first);
            } catch (NumberFormatException ignored) {
            }
        } else if ("WEATHER".equals(type)) {
            // A weather value starting with none clears the weather.
            weather = first.startsWith("none") ? "" : first;
        } else if ("FIELD_START".equals(type)) {
            fieldEffect = first;
        } else if ("FIELD_END".equals(type) && (fieldEffect.equals(first) || first.isBlank())) {
            fieldEffect = "";
        } else if ("DAMAGE".equals(type) || "HEAL".equals(type) || "HEALTH_SET".equals(type) || "FAINT".equals(type)) {
            // Example: args ["p2a: Name", "57/120 par"] set the displayed opponent's hp to 57 and
            // max_hp to 120, start opponentHitTicks, and play the hit sound. The HP bar then
            // slides in method_25393.
            String target = first.toLowerCase(Locale.ROOT);
            String condition = args.size() > 1 ? args.get(1).getAsString() : "";
            int field = fieldSlot(target);
            DsFieldVisual visual = fieldVisuals[field];
            // The displayed copy is edited in place, so the status box shows the change. When the
            // slot is empty, the Pokémon is looked up from the event instead.
            JsonObject shown = visual.displayed != null ? visual.displayed : findEventPokemon(event, target);
            if (shown != null) {
                if ("FAINT".equals(type) && condition.isBlank()) {
                    condition = "0 fnt";
                }
                // The faint flags are only written to the Pokémon for FAINT events. A damage event
                // that reports 0 HP just sets hp.
                applyPublicCondition(shown, condition, "FAINT".equals(type));
            }
            int slot = protocolSlot(target);
            if (target.startsWith("p1")) {
                // Heals and HP sets do not blink the sprite; damage and faint events do.
                if (!"HEAL".equals(type) && !"HEALTH_SET".equals(type)) {
                    if (slot == 0) {
                        playerHitTicks = 8;
                    } else {
                        playerSecondHitTicks = 8;
                    }
                }
            } else if (target.startsWith("p2")) {
                if (!"HEAL".equals(type) && !"HEALTH_SET".equals(type)) {
                    if (slot == 0) {
                        opponentHitTicks = 8;
                    } else {
                        opponentSecondHitTicks = 8;
                    }
                }
            }
            if ("FAINT".equals(type)) {
                markRosterPokemonFainted(event, target);
                // Fainting cancels any switch running in that slot. tickFaintField moves the slot
                // to FAINTED_HIDDEN when the 28 ticks run out.
                visual.lifecycle = FieldLifecycle.FAINTING;
                visual.incoming = null;
                visual.hasOutgoing = false;
                if (target.startsWith("p1")) {
                    if (slot == 0) {
                        playerFaintTicks = 28;
                    } else {
                        playerSecondFaintTicks = 28;
                    }
                } else if (target.startsWith("p2")) {
                    if (slot == 0) {
                        opponentFaintTicks = 28;
                    } else {
                        opponentSecondFaintTicks = 28;
                    }
                }
                playBattleSound(ModSounds.COMBAT_FAINTED, 0.9F, 1.0F);
            } else if ("HEAL".equals(type)) {
                playBattleSound(ModSounds.COMBAT_BOOSTUP, 0.55F, 1.08F);
            } else if (!"HEALTH_SET".equals(type)) {
                playBattleSound(ModSounds.COMBAT_HIT, 0.75F, 1.0F);
            }
        } else if ("MOVE".equals(type)) {
            String actor = first.toLowerCase(Locale.ROOT);
            int slot = protocolSlot(actor);
            JsonObject animation = object(event, "animation");
            String family = string(animation, "family");
            // Only contact, punch, bite, slash and drain moves make the attacker lunge.
            boolean lunge = "contact".equals(family) || "punch".equals(family) || "bite".equals(family)
                    || "slash".equals(family) || "drain".equals(family);
            if (lunge && actor.startsWith("p1")) {
                if (slot == 0) {
                    playerAttackTicks = 12;
                } else {
                    playerSecondAttackTicks = 12;
                }
            } else if (lunge && actor.startsWith("p2")) {
                if (slot == 0) {
                    opponentAttackTicks = 12;
                } else {
                    opponentSecondAttackTicks = 12;
                }
            }
            if ("protect".equals(family)) {
                protectEffectTicks[fieldSlot(actor)] = 34;
            }
            playBattleSound(ModSounds.COMBAT_LAUNCH_ATTACK, 0.7F, 1.0F);
        } else if (isStatPresentation(type)) {
            // The direction comes from stat_direction when the event has it; otherwise UNBOOST
            // gives -1, BOOST gives 1, and every other stat event gives 0, which draws reset
            // markers.
            int direction = event.has("stat_direction")
                    ? intValue(event, "stat_direction", 0)
                    : "UNBOOST".equals(type)
                        ? -1
                        : "BOOST".equals(type) ? 1 : 0;
            int stages = Math.max(1, intValue(event, "stat_stages", 1));
            String label = localizedStat(string(event, "stat_id"), true);
            // CLEAR_ALL_BOOSTS shows a reset marker on all four slots, whichever Pokémon the event
            // names.
            if ("CLEAR_ALL_BOOSTS".equals(type)) {
                for (int slot = 0; slot < statEffectTicks.length; slot++) {
                    statEffectTicks[slot] = 28;
                    statEffectDirections[slot] = 0;
                    statEffectStages[slot] = 1;
                    statEffectLabels[slot] = LanguageUtil.isEnglish() ? "RESET" : "RAZ";
                }
            } else {
                int affectedSlot = fieldSlot(first);
                statEffectTicks[affectedSlot] = 28;
                statEffectDirections[affectedSlot] = direction;
                statEffectStages[affectedSlot] = stages;
                statEffectLabels[affectedSlot] = label;
            }
            playBattleSound(
                    ModSounds.COMBAT_BOOSTUP,
                    0.65F,
                    direction < 0 ? 0.82F : direction > 0 ? 1.08F : 0.94F
            );
        } else if ("SINGLE_TURN".equals(type) || "SINGLE_MOVE".equals(type)
                || "ACTIVATE".equals(type) || "FAIL".equals(type)) {
            JsonObject animation = object(event, "animation");
            if ("protect".equals(string(animation, "family"))) {
                int affectedSlot = fieldSlot(first);
                // A protect-family FAIL turns the shield into the shard burst. Any other
                // protect-family event here shows the shield for 28 ticks.
                if ("FAIL".equals(type)) {
                    protectEffectTicks[affectedSlot] = 0;
                    protectBreakTicks[affectedSlot] = 18;
                } else {
                    protectEffectTicks[affectedSlot] = 28;
                }
            }
        } else if ("SWITCH".equals(type) || "FORCED_SWITCH".equals(type)) {
            String target = first.toLowerCase(Locale.ROOT);
            int slot = protocolSlot(target);
            int field = fieldSlot(target);
            DsFieldVisual visual = fieldVisuals[field];
            JsonObject incoming = eventPokemonState(event);
            // A wild pokemon appears directly, without the recall and ball animation.
            if (pokeAdventure && wildEncounter && field >= 2) {
                wildArrivalAt = -1L;
                wildAppearancePending = true;
                wildCryPlayed = false;
                wildAssetWaitAt = VelneZaTime.monotonicMillis();
                visual.restore(incoming);
                installActivePokemon("p2", slot, incoming);
                opponentVisualHp = hpRatio(incoming);
                opponentSwitchTicks = 0;
                return;
            }
            JsonObject previous = visual.displayed == null ? null : visual.displayed.deepCopy();
            // Switching to the same uuid is not a recall, so only the send-out half plays.
            if (previous != null && incoming != null && samePokemon(previous, incoming)) {
                previous = null;
            }
            // A fainting, fainted or empty-HP Pokémon is not recalled either. The slot goes
            // straight to BALL_INCOMING with 22 ticks.
            if (visual.lifecycle == FieldLifecycle.FAINTING
                    || visual.lifecycle == FieldLifecycle.FAINTED_HIDDEN
                    || previous != null
                    && (booleanValue(previous, "fainted") || hpRatio(previous) <= 0.0F)) {
                previous = null;
            }
            visual.incoming = copy(incoming);
            visual.hasOutgoing = previous != null;
            // Example: a healthy outgoing Pokémon gives RECALLING with 44 ticks. displayed keeps
            // the old Pokémon until tickSwitchField swaps it at tick 22.
            visual.lifecycle = previous != null
                    ? FieldLifecycle.RECALLING : FieldLifecycle.BALL_INCOMING;
            if (previous == null) {
                // With no recall, the incoming Pokémon becomes displayed at once, and its HP bar
                // is set directly below instead of sliding.
                visual.displayed = copy(incoming);
            }
            if (target.startsWith("p1")) {
                // The roster of the public state is updated immediately, so the team pips and name
                // lookups see the new active Pokémon.
                installActivePokemon("p1", slot, incoming);
                if (slot == 0) {
                    previousPlayerPokemon = previous;
                    playerTransitionPending = previous != null;
                    playerSwitchTicks = previous != null ? 44 : 22;
                    playerFaintTicks = 0;
                    if (previous == null) {
                        playerVisualHp = hpRatio(incoming);
                    }
                } else {
                    previousPlayerSecondPokemon = previous;
                    playerSecondTransitionPending = previous != null;
                    playerSecondSwitchTicks = previous != null ? 44 : 22;
                    playerSecondFaintTicks = 0;
                    if (previous == null) {
                        playerSecondVisualHp = hpRatio(incoming);
                    }
                }
            } else if (target.startsWith("p2")) {
                installActivePokemon("p2", slot, incoming);
                if (slot == 0) {
                    previousOpponentPokemon = previous;
                    opponentTransitionPending = previous != null;
                    opponentSwitchTicks = previous != null ? 44 : 22;
                    opponentFaintTicks = 0;
                    if (previous == null) {
                        opponentVisualHp = hpRatio(incoming);
                    }
                } else {
                    previousOpponentSecondPokemon = previous;
                    opponentSecondTransitionPending = previous != null;
                    opponentSecondSwitchTicks = previous != null ? 44 : 22;
                    opponentSecondFaintTicks = 0;
                    if (previous == null) {
                        opponentSecondVisualHp = hpRatio(incoming);
                    }
                }
            }
            playBattleSound(ModSounds.COMBAT_SWAP_SWITCH, 0.75F, 1.0F);
        } else if ("TRANSFORMATION".equals(type) || "FORM_CHANGE".equals(type)) {
            JsonObject transformed = eventPokemonState(event);
            int field = fieldSlot(first);
            // Only identity fields are merged, so a form change keeps the displayed HP and status,
            // and the bar is set straight to the displayed ratio.
            JsonObject active = fieldVisuals[field].displayed;
            mergePokemonIdentity(active, transformed);
            setVisualHpForField(field, hpRatio(active));
            playBattleSound(ModSounds.COMBAT_BOOSTUP, 0.85F, 0.9F);
        }
    }

    /**
     * Marks a fainted Pokémon in the roster of the public state, found by uuid or, failing that,
     * by pokemon_team_slot on the target's side. The roster is edited in place, so the team pips
     * grey out before the next snapshot arrives.
     */
    private void markRosterPokemonFainted(JsonObject event, String protocolTarget) {
        if (publicState == null) {
            return;
        }
        JsonObject target = null;
        String uuid = string(event, "pokemon_uuid");
        if (!uuid.isBlank()) {
            target = findPokemonByUuid(publicState, uuid);
        }
        if (target == null) {
            String sideId = protocolTarget.startsWith("p2") ? "p2" : "p1";
            JsonObject side = object(publicState, sideId);
            JsonArray roster = side != null && side.has("pokemon") && side.get("pokemon").isJsonArray()
                    ? side.getAsJsonArray("pokemon")
                    : new JsonArray();
            int teamSlot = intValue(event, "pokemon_team_slot", -1);
            if (teamSlot >= 0) {
                target = teamPokemonAtSlot(roster, teamSlot);
            }
        }
        if (target != null) {
            target.addProperty("hp", 0);
            target.addProperty("fainted", true);
            target.addProperty("status", "fnt");
        }
    }

    /**
     * Null-tolerant deep copy.
     */
    private static JsonObject copy(JsonObject value) {
        return value == null ? null : value.deepCopy();
    }

    /**
     * Pokémon for a switch or transformation: the event's own pokemon_state, else the entry with
     * pokemon_uuid in the held public state, else null. A copy is returned, so later edits do not
     * reach either source.
     */
    private JsonObject eventPokemonState(JsonObject event) {
        JsonObject supplied = object(event, "pokemon_state");
        if (supplied != null) {
            return supplied.deepCopy();
        }
        String uuid = string(event, "pokemon_uuid");
        if (pendingPublicState != null && !uuid.isBlank()) {
            JsonObject found = findPokemonByUuid(pendingPublicState, uuid);
            if (found != null) {
                return found.deepCopy();
            }
        }
        return null;
    }

    /**
     * Pokémon an HP event should change. Field visuals are searched first, so edits land on what
     * is drawn; then the public state by uuid; and finally the active Pokémon of the side named in
     * the protocol reference.
     */
    private JsonObject findEventPokemon(JsonObject event, String protocolTarget) {
        String uuid = string(event, "pokemon_uuid");
        if (!uuid.isBlank()) {
            for (DsFieldVisual visual : fieldVisuals) {
                if (visual.displayed != null && uuid.equals(string(visual.displayed, "uuid"))) {
                    return visual.displayed;
                }
                if (visual.incoming != null && uuid.equals(string(visual.incoming, "uuid"))) {
                    return visual.incoming;
                }
            }
        }
        JsonObject found = !uuid.isBlank()
                ? findPokemonByUuid(publicState, uuid) : null;
        if (found != null) {
            return found;
        }
        String sideId = protocolTarget.startsWith("p2") ? "p2" : "p1";
        return activePublicPokemon(object(publicState, sideId));
    }

    /**
     * Searches both sides' rosters for the uuid and returns the live roster object, not a copy.
     */
    private static JsonObject findPokemonByUuid(JsonObject state, String uuid) {
        if (state == null || uuid == null || uuid.isBlank()) {
            return null;
        }
        for (String sideId : List.of("p1", "p2")) {
            JsonObject side = state.has(sideId) && state.get(sideId).isJsonObject()
                    ? state.getAsJsonObject(sideId) : null;
            if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) continue;
            for (JsonElement element : side.getAsJsonArray("pokemon")) {
                if (!element.isJsonObject()) continue;
                if (uuid.equals(string(element.getAsJsonObject(), "uuid"))) return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Makes incoming the active Pokémon of a slot in the public state. Whichever roster entry held
     * that active_slot is marked inactive, and the matching uuid gets the incoming fields, or a
     * copy is appended when the uuid is not in the roster. An entry without active_slot counts as
     * slot 0.
     */
    private void installActivePokemon(String sideId, int activeSlot, JsonObject incoming) {
        if (incoming == null || publicState == null) {
            return;
        }
        JsonObject side = object(publicState, sideId);
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) {
            return;
        }
        JsonArray team = side.getAsJsonArray("pokemon");
        String uuid = string(incoming, "uuid");
        JsonObject target = null;
        for (JsonElement element : team) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject();
            if (booleanValue(candidate, "active") && intValue(candidate, "active_slot", 0) == activeSlot) {
                candidate.addProperty("active", false);
            }
            if (!uuid.isBlank() && uuid.equals(string(candidate, "uuid"))) {
                target = candidate;
            }
        }
        if (target == null) {
            target = incoming.deepCopy();
            team.add(target);
        } else {
            mergePokemonState(target, incoming);
        }
        target.addProperty("active", true);
        target.addProperty("active_slot", activeSlot);
    }

    /**
     * Copies the listed identity, HP, status and activity fields that the source has. Keys the
     * source lacks are left unchanged in the target.
     */
    private static void mergePokemonState(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : List.of(
                "uuid", "team_slot", "name", "base_species", "battle_species", "species",
                "sprite_key", "form", "display_name", "level", "hp", "max_hp", "status", "fainted",
                "active", "active_slot", "is_nickname", "shiny", "radiant", "aspects",
                "tera_type", "terastallized")) {
            if (source.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }

    /**
     * Same as mergePokemonState without hp, max_hp, status, fainted, active and active_slot, so a
     * transformation never changes HP or the active flags.
     */
    private static void mergePokemonIdentity(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : List.of(
                "uuid", "team_slot", "name", "base_species", "battle_species", "species",
                "sprite_key", "form", "display_name", "level", "is_nickname", "shiny",
                "radiant", "aspects", "tera_type", "terastallized")) {
            if (source.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }

    /**
     * Plays a sound at the base volume scaled by the master and effects percentages, each clamped
     * to 0..1. Adventure battles use their own effects volume. Example: volume 0.8 with master 50
     * and effects 80 plays at 0.32. Without a player (field_1724 null), nothing plays.
     */
    private void playBattleSound(class_3414 sound, float volume, float pitch) {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return;
        }
        VelneZaConfig config = VelneZaConfig.get();
        float master = Math.max(0.0F, Math.min(1.0F, config.masterSoundVolume / 100.0F));
        float effects = Math.max(0.0F, Math.min(1.0F, (pokeAdventure ? config.pokeAdventureEffectsVolume : config.battleSoundEffectsVolume) / 100.0F));
        field_22787.field_1724.method_5783(sound, volume * master * effects, pitch);
    }

    /**
     * Parses a protocol condition such as 57/120 par into hp and max_hp, or a bare number into hp
     * alone. HP is floored at 0 and max HP at 1, and an unparsable number leaves the values as
     * they were. The faint flags are written only when commitFaint is true and the text contains
     * fnt after a space, as in 0 fnt.
     */
    private static void applyPublicCondition(JsonObject pokemon, String condition, boolean commitFaint) {
        if (pokemon == null || condition == null || condition.isBlank()) {
            return;
        }
        String hpToken = condition.trim().split("\\s+", 2)[0];
        try {
            if (hpToken.contains("/")) {
                String[] parts = hpToken.split("/", 2);
                pokemon.addProperty("hp", Math.max(0, Integer.parseInt(parts[0])));
                pokemon.addProperty("max_hp", Math.max(1, Integer.parseInt(parts[1])));
            } else if (hpToken.matches("\\d+")) {
                pokemon.addProperty("hp", Math.max(0, Integer.parseInt(hpToken)));
            }
        } catch (NumberFormatException ignored) {
        }
        if (commitFaint && condition.toLowerCase(Locale.ROOT).contains(" fnt")) {
            pokemon.addProperty("fainted", true);
            pokemon.addProperty("status", "fnt");
        }
    }

    /**
     * Builds the localised log line for an event. who comes from the event's display fields or
     * from parsing its first argument, and detail prefers move_name over the second argument. A
     * blank return means the event is not logged.
     */
    private String describe(JsonObject event) {
        String type = string(event, "type");
        JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
        String raw = args.size() > 0 ? args.get(0).getAsString() : "";
        String who = eventPokemonDisplayName(event, raw);
        String detail = event.has("move_name") && !event.get("move_name").isJsonNull() ? event.get("move_name").getAsString() : (args.size() > 1 ? args.get(1).getAsString() : "");
        boolean en = LanguageUtil.isEnglish();
        return switch (type) {
            case "WILD_ESCAPE" -> booleanValue(event, "escaped")
                    ? (en ? "Got away safely!" : "Fuite réussie !")
                    : (en ? "Couldn't escape!" : "Fuite impossible !");
            case "MOVE" -> who + (en ? " used " : " utilise ") + battleMoveName(detail);
            case "DAMAGE" -> describeDamage(event, who);
            case "HEAL" -> describeHealing(event, who);
            case "STATUS" -> describeStatus(who, detail);
            case "CURE_STATUS" -> who + (en ? " is cured" : " est soigné");
            case "BOOST", "UNBOOST" -> describeStatChange(event, who, "BOOST".equals(type));
            case "SET_BOOST" -> who + (en ? "'s " : " : ") + localizedStat(string(event, "stat_id"), false)
                    + (en ? " is now at stage " : " passe au cran ") + intValue(event, "stat_value", 0);
            case "COPY_BOOST" -> who + (en ? " copied the stat changes!" : " copie les variations de statistiques !");
            case "SWAP_BOOST" -> who + (en ? " swapped stat changes!" : " échange les variations de statistiques !");
            case "INVERT_BOOSTS" -> who + (en ? " inverted its stat changes!" : " inverse ses variations de statistiques !");
            case "CLEAR_BOOST", "CLEAR_ALL_BOOSTS", "CLEAR_POSITIVE_BOOSTS", "CLEAR_NEGATIVE_BOOSTS" ->
                    who + (en ? "'s stat changes were cleared!" : " perd ses variations de statistiques !");
            case "CRITICAL" -> en ? "A critical hit!" : "Coup critique !";
            case "SUPER_EFFECTIVE" -> en ? "It's super effective!" : "C'est super efficace !";
            case "RESISTED" -> en ? "It's not very effective…" : "Ce n'est pas très efficace…";
            case "MISS" -> who + (en ? " missed its attack!" : " rate son attaque !");
            case "IMMUNE" -> who + (en ? " is immune!" : " est immunisé !");
            case "CANNOT_MOVE" -> describeCannotMove(event, who);
            case "FAIL" -> who + (en ? " cannot act!" : " ne peut pas agir !");
            case "ACTIVATE" -> describeActivation(who, detail);
            case "SINGLE_TURN", "SINGLE_MOVE" -> detail.isBlank()
                    ? who
                    : who + " — " + battleMoveName(detail.replace("move: ", ""));
            case "PREPARE" -> who + (en ? " is preparing " : " prépare ") + battleMoveName(detail) + "…";
            case "MUST_RECHARGE" -> who + (en ? " must recharge!" : " doit se recharger !");
            case "SWITCH", "FORCED_SWITCH" -> PokeAdventureBattlePresentation.sendOutText(
                    pokeAdventure,
                    wildEncounter,
                    raw.toLowerCase(Locale.ROOT).startsWith("p2"),
                    opponentName,
                    who,
                    en);
            case "FAINT" -> who + (en ? " fainted!" : " est K.O. !");
            case "WEATHER" -> (en ? "Weather: " : "Météo : ") + who;
            case "FIELD_START" -> (en ? "Field: " : "Terrain : ") + who;
            case "FIELD_END" -> (en ? "Field effect ended: " : "Effet de terrain terminé : ") + who;
            case "SIDE_START" -> describeSideCondition(event, true);
            case "SIDE_END" -> describeSideCondition(event, false);
            case "ABILITY" -> who + (en ? " — Ability: " : " — Talent : ") + detail;
            case "ITEM", "ITEM_CONSUMED" -> describePublicItem(event, who, detail);
            case "TRANSFORMATION", "FORM_CHANGE" -> who + (en ? " transforms!" : " se transforme !");
            case "CAPTURE" -> pokeAdventure ? "" : (en ? "Capture attempt!" : "Tentative de capture !");
            case "LW_CAPTURE" -> describeCaptureThrow(event, en);
            case "LW_CAPTURE_RESULT" -> booleanValue(event, "capture_caught")
                    ? (en ? "Gotcha! The Pokémon was caught!" : "Super ! Le Pokémon est capturé !")
                    : (en ? "Oh no! The Pokémon broke free!" : "Oh non ! Le Pokémon s'est libéré !");
            case "LW_CAPTURE_DELIVERY" -> "TEAM".equals(string(event, "capture_destination"))
                    ? (en ? "The Pokémon joined your team!" : "Le Pokémon rejoint votre équipe !")
                    : (en ? "The Pokémon was sent to your PC." : "Le Pokémon a été envoyé dans votre PC.");
            case "TURN" -> (en ? "Turn " : "Tour ") + who;
            case "ERROR" -> en ? "Simulator unavailable" : "Simulateur indisponible";
            default -> "";
        };
    }

    /**
     * Ball keys that the switch does not list, including pokeballs_standard, read as Poké Ball.
     */
    private static String captureBallLabel(String value, boolean en) {
        return switch (value == null ? "" : value) {
            case "pokeballs_super" -> en ? "Great Ball" : "Super Ball";
            case "pokeballs_hyper" -> en ? "Ultra Ball" : "Hyper Ball";
            case "pokeballs_master" -> "Master Ball";
            default -> "Poké Ball";
        };
    }

    private String describeCaptureThrow(JsonObject event, boolean en) {
        String ball = captureBallLabel(string(event, "pokeball_type"), en);
        return en ? "You threw a " + ball + "!" : "Vous lancez une " + ball + " !";
    }

    /**
     * Text for a side condition starting or ending. The effect id drops a move: or ability: prefix
     * and every character outside a-z and 0-9. Example: p2 with "move: Stealth Rock" gives
     * stealthrock, and the started English line reads "Opponent's side gained Stealth Rock !".
     * Unknown effects use the move name of the raw effect.
     */
    private String describeSideCondition(JsonObject event, boolean started) {
        JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
        String rawSide = (args.size() > 0 ? args.get(0).getAsString() : "").toLowerCase(Locale.ROOT);
        String rawEffect = args.size() > 1 ? args.get(1).getAsString() : "";
        String effectId = rawEffect.replaceFirst("(?i)^(?:move|ability):\\s*", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        boolean mine = rawSide.startsWith("p1");
        boolean en = LanguageUtil.isEnglish();
        String effect = switch (effectId) {
            case "stealthrock" -> en ? "Stealth Rock" : "Piège de Roc";
            case "spikes" -> en ? "Spikes" : "Picots";
            case "toxicspikes" -> en ? "Toxic Spikes" : "Pics Toxik";
            case "stickyweb" -> en ? "Sticky Web" : "Toile Gluante";
            default -> battleMoveName(rawEffect.replaceFirst("(?i)^(?:move|ability):\\s*", ""));
        };
        String side = mine
                ? (en ? "Your side" : "Votre camp")
                : (en ? "Opponent's side" : "Camp adverse");
        if (started) {
            return side + (en ? " gained " : " reçoit ") + effect + " !";
        }
        return effect + (en ? " disappeared from " : " disparaît de ")
                + side.toLowerCase(Locale.ROOT) + " !";
    }

    /**
     * Damage text chosen from the public cause. The name is reduced to lowercase letters and
     * digits, so Leech Seed becomes leechseed. Known causes such as poison, weather, recoil or
     * hazards get their own phrasing, other named causes are worded by their cause type, and no
     * cause gives the plain line.
     */
    private String describeDamage(JsonObject event, String who) {
        boolean en = LanguageUtil.isEnglish();
        String publicCauseType = string(event, "public_cause_type").toLowerCase(Locale.ROOT);
        String publicCause = string(event, "public_cause_name").trim();
        String causeId = publicCause.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (causeId.equals("psn") || causeId.equals("poison")) {
            return who + (en ? " is poisoned and takes damage!" : " est empoisonné et subit des dégâts !");
        }
        if (causeId.equals("tox") || causeId.equals("toxic")) {
            return who + (en ? " is badly poisoned and takes damage!" : " est gravement empoisonné et subit des dégâts !");
        }
        if (causeId.equals("brn") || causeId.equals("burn")) {
            return who + (en ? " is burned and takes damage!" : " est brûlé et subit des dégâts !");
        }
        if (causeId.equals("sandstorm")) {
            return who + (en ? " is buffeted by the sandstorm!" : " est blessé par la tempête de sable !");
        }
        if (causeId.equals("hail")) {
            return who + (en ? " is buffeted by the hail!" : " est blessé par la grêle !");
        }
        if (causeId.equals("recoil")) {
            return who + (en ? " is hurt by recoil!" : " subit des dégâts de recul !");
        }
        if (causeId.equals("confusion")) {
            return who + (en ? " hurts itself in confusion!" : " se blesse dans sa confusion !");
        }
        if (causeId.equals("leechseed")) {
            return who + (en ? " has its HP drained by Leech Seed!" : " perd des PV à cause de Vampigraine !");
        }
        if (causeId.equals("stealthrock")) {
            return who + (en ? " is hurt by Stealth Rock!" : " est blessé par les Pièges de Roc !");
        }
        if (causeId.equals("spikes")) {
            return who + (en ? " is hurt by Spikes!" : " est blessé par les Picots !");
        }
        if (causeId.equals("curse")) {
            return who + (en ? " is afflicted by the curse!" : " souffre de la malédiction !");
        }
        if (!publicCause.isBlank()) {
            String cause = localizedPublicEffect(publicCause);
            if (publicCauseType.equals("item")) {
                return who + (en ? " takes damage from " : " subit des dégâts à cause de ")
                        + cause + " !";
            }
            if (publicCauseType.equals("ability")) {
                return who + (en ? " takes damage from the ability " : " subit des dégâts à cause du talent ")
                        + cause + " !";
            }
            return who + (en ? " takes damage from " : " subit des dégâts à cause de ")
                    + cause + " !";
        }
        return who + (en ? " takes damage!" : " subit des dégâts !");
    }

    /**
     * Text for a new major status. An unknown code is shown upper-cased in brackets after the
     * name, and a blank code shows the name alone.
     */
    private String describeStatus(String who, String raw) {
        boolean en = LanguageUtil.isEnglish();
        String status = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (status) {
            case "brn" -> who + (en ? " was burned!" : " est brûlé !");
            case "par" -> who + (en ? " was paralyzed!" : " est paralysé !");
            case "slp" -> who + (en ? " fell asleep!" : " s'endort !");
            case "frz" -> who + (en ? " was frozen solid!" : " est gelé !");
            case "psn" -> who + (en ? " was poisoned!" : " est empoisonné !");
            case "tox" -> who + (en ? " was badly poisoned!" : " est gravement empoisonné !");
            default -> who + (raw == null || raw.isBlank() ? "" : " [" + raw.toUpperCase(Locale.ROOT) + "]");
        };
    }

    /**
     * Text for a Pokémon that cannot act. Known reason ids get their own phrasing, and any other
     * id falls back to the named move or ability, or to a plain line.
     */
    private String describeCannotMove(JsonObject event, String who) {
        boolean en = LanguageUtil.isEnglish();
        String reasonId = string(event, "cannot_reason_id").toLowerCase(Locale.ROOT);
        String reasonType = string(event, "cannot_reason_type").toLowerCase(Locale.ROOT);
        String reasonName = string(event, "cannot_reason_name");
        return switch (reasonId) {
            case "slp", "sleep" -> who + (en ? " is fast asleep!" : " dort profondément !");
            case "frz", "freeze", "frozen" -> who + (en ? " is frozen solid!" : " est complètement gelé !");
            case "par", "paralysis" -> who + (en ? " is paralyzed and cannot move!" : " est paralysé et ne peut pas attaquer !");
            case "flinch" -> who + (en ? " flinched and couldn't move!" : " a la trouille et ne peut pas attaquer !");
            case "recharge", "mustrecharge" -> who + (en ? " must recharge!" : " doit se recharger !");
            case "confusion" -> who + (en ? " is confused and cannot act!" : " est confus et ne peut pas agir !");
            case "attract" -> who + (en ? " is immobilized by love!" : " est immobilisé par l’amour !");
            case "truant" -> who + (en ? " is loafing around!" : " paresse et ne peut pas agir !");
            case "nopp", "pp" -> who + (en ? " has no PP left for this move!" : " n’a plus de PP pour cette capacité !");
            case "focuspunch" -> who + (en ? " lost its focus!" : " perd sa concentration !");
            default -> "move".equals(reasonType) && !reasonName.isBlank()
                    ? who + (en ? " cannot use " : " ne peut pas utiliser ")
                    + battleMoveName(reasonName) + " !"
                    : "ability".equals(reasonType) && !reasonName.isBlank()
                    ? who + (en ? " cannot act because of " : " ne peut pas agir à cause du talent ")
                    + localizedPublicEffect(reasonName) + " !"
                    : who + (en ? " cannot act!" : " ne peut pas agir !");
        };
    }

    /**
     * Item, ability and move causes all use the same "thanks to" wording; any other or missing
     * cause gives the plain recovery line.
     */
    private String describeHealing(JsonObject event, String who) {
        boolean english = LanguageUtil.isEnglish();
        String publicCauseType = string(event, "public_cause_type");
        String publicCause = localizedPublicEffect(string(event, "public_cause_name"));
        if (!publicCause.isBlank() && "item".equals(publicCauseType)) {
            return who + (english ? " recovers HP thanks to " : " récupère des PV grâce à ") + publicCause + " !";
        }
        if (!publicCause.isBlank() && ("ability".equals(publicCauseType) || "move".equals(publicCauseType))) {
            return who + (english ? " recovers HP thanks to " : " récupère des PV grâce à ") + publicCause + " !";
        }
        return who + (english ? " recovers HP!" : " récupère des PV !");
    }

    /**
     * Example: "item: Leftovers" reads as the item activating, "ability: Intimidate" as the
     * ability activating, and "move: Protect" as the name followed by the move name. The item: and
     * ability: prefixes are matched without regard to case.
     */
    private String describeActivation(String who, String raw) {
        if (raw == null || raw.isBlank()) {
            return who;
        }
        boolean english = LanguageUtil.isEnglish();
        String value = raw.trim();
        if (value.regionMatches(true, 0, "item:", 0, 5)) {
            String item = localizedPublicEffect(value.substring(5).trim());
            return english ? who + "'s " + item + " activates!"
                    : "L'objet " + item + " de " + who + " s'active !";
        }
        if (value.regionMatches(true, 0, "ability:", 0, 8)) {
            String ability = localizedPublicEffect(value.substring(8).trim());
            return english ? who + "'s ability " + ability + " activates!"
                    : "Le talent " + ability + " de " + who + " s'active !";
        }
        return who + " — " + battleMoveName(value.replaceFirst("(?i)^move:\\s*", ""));
    }

    /**
     * Hidden items produce an empty line, which keeps them out of the log. Otherwise the wording
     * follows public_item_action: CONSUMED, REMOVED, or revealed for anything else.
     */
    private String describePublicItem(JsonObject event, String who, String rawItem) {
        if (!booleanValue(event, "public_item_visible")) {
            return "";
        }
        boolean english = LanguageUtil.isEnglish();
        String item = localizedPublicEffect(rawItem);
        String action = string(event, "public_item_action");
        if ("CONSUMED".equals(action)) {
            return english ? who + " consumes " + item + "!" : who + " consomme " + item + " !";
        }
        if ("REMOVED".equals(action)) {
            return english ? who + " loses " + item + "!" : who + " perd " + item + " !";
        }
        return english ? who + "'s " + item + " is revealed!"
                : "L'objet " + item + " de " + who + " est révélé !";
    }

    /**
     * Strips an item:, ability: or move: prefix. In French only Leftovers and Air Balloon are
     * translated, and every other name passes through as it is.
     */
    private static String localizedPublicEffect(String raw) {
        String name = raw == null ? "" : raw.trim()
                .replaceFirst("(?i)^(item|ability|move):\\s*", "");
        if (!LanguageUtil.isEnglish()) {
            if (name.equalsIgnoreCase("Leftovers")) {
                return "Restes";
            }
            if (name.equalsIgnoreCase("Air Balloon")) {
                return "Ballon";
            }
        }
        return name;
    }

    /**
     * Example: stat_stages 2 on a boost gives "Name's Attack rose sharply!", and 3 or more gives
     * "drastically". Stage counts below 1 are raised to 1.
     */
    private String describeStatChange(JsonObject event, String who, boolean boost) {
        boolean english = LanguageUtil.isEnglish();
        String stat = localizedStat(string(event, "stat_id"), false);
        int stages = Math.max(1, intValue(event, "stat_stages", 1));
        String amount = stages >= 3 ? (english ? " drastically" : " énormément")
                : (stages == 2 ? (english ? " sharply" : " beaucoup") : "");
        if (english) {
            return who + "'s " + stat + (boost ? " rose" : " fell") + amount + "!";
        }
        return "La statistique " + stat + " de " + who
                + (boost ? " augmente" : " baisse") + amount + " !";
    }

    /**
     * compact selects the short label drawn above the field markers; the long form is used in log
     * text. Unknown ids read as Stats.
     */
    private static String localizedStat(String id, boolean compact) {
        boolean english = LanguageUtil.isEnglish();
        return switch (id == null ? "" : id.toLowerCase(Locale.ROOT)) {
            case "atk", "attack" -> compact ? (english ? "ATK" : "ATQ") : (english ? "Attack" : "Attaque");
            case "def", "defense" -> compact ? "DEF" : (english ? "Defense" : "Défense");
            case "spa", "spatk", "specialattack" -> compact ? (english ? "SP.A" : "ATQ.S") : (english ? "Sp. Atk" : "Attaque Spéciale");
            case "spd", "spdef", "specialdefense" -> compact ? (english ? "SP.D" : "DEF.S") : (english ? "Sp. Def" : "Défense Spéciale");
            case "spe", "speed" -> compact ? (english ? "SPE" : "VIT") : (english ? "Speed" : "Vitesse");
            case "accuracy" -> compact ? (english ? "ACC" : "PRÉC") : (english ? "Accuracy" : "Précision");
            case "evasion" -> compact ? (english ? "EVA" : "ESQ") : (english ? "Evasiveness" : "Esquive");
            default -> english ? "Stats" : "Statistiques";
        };
    }

    /**
     * Event types that draw stat markers through updatePresentationState.
     */
    private static boolean isStatPresentation(String type) {
        return switch (type) {
            case "BOOST", "UNBOOST", "SET_BOOST", "SWAP_BOOST", "COPY_BOOST",
                 "CLEAR_BOOST", "CLEAR_ALL_BOOSTS", "CLEAR_POSITIVE_BOOSTS",
                 "CLEAR_NEGATIVE_BOOSTS", "INVERT_BOOSTS" -> true;
            default -> false;
        };
    }

    /**
     * Turns a protocol reference into a name. Example: "p2a: Pikachu, L50" is cut to Pikachu,
     * which is then matched in the public state by uuid, name or species. A bare side reference, a
     * blank, or a uuid-like value falls back to the side's active Pokémon, then to the opponent
     * name or a generic label. Other text from a side-prefixed reference is run through the
     * species name table.
     */
    private String displayPokemonReference(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Pokémon";
        }
        String candidate = raw.trim();
        boolean opponent = candidate.toLowerCase(Locale.ROOT).startsWith("p2");
        boolean player = candidate.toLowerCase(Locale.ROOT).startsWith("p1");
        int colon = candidate.indexOf(':');
        if (colon >= 0) {
            candidate = candidate.substring(colon + 1).trim();
        }
        int comma = candidate.indexOf(',');
        if (comma >= 0) {
            candidate = candidate.substring(0, comma).trim();
        }
        JsonObject matched = findPublicPokemon(candidate);
        if (matched != null) {
            candidate = publicPokemonName(matched);
        } else if (candidate.matches("(?i)p[12][a-f]?") || candidate.isBlank()
                || candidate.matches("(?i)[0-9a-f]{8}-[0-9a-f-]{27,36}")) {
            // A bare side/slot id or an unknown uuid: fall back to the side's active Pokémon
            JsonObject side = object(publicState, opponent ? "p2" : "p1");
            JsonObject active = activePublicPokemon(side);
            if (active != null) {
                candidate = publicPokemonName(active);
            } else {
                candidate = opponent ? opponentName
                        : LanguageUtil.isEnglish() ? "Your Pokémon" : "Votre Pokémon";
            }
        } else if (player || opponent) {
            candidate = battleSpeciesName(candidate);
        }
        return candidate;
    }

    /**
     * A nickname is used only when pokemon_is_nickname is true. Otherwise the species name wins,
     * and the protocol reference is the last resort.
     */
    private String eventPokemonDisplayName(JsonObject event, String fallbackReference) {
        String supplied = string(event, "pokemon_display_name");
        if (supplied.isBlank()) {
            supplied = string(event, "pokemon_name");
        }
        if (booleanValue(event, "pokemon_is_nickname") && !supplied.isBlank()) {
            return supplied;
        }
        String species = string(event, "pokemon_species");
        if (species.isBlank()) {
            species = string(event, "pokemon_base_species");
        }
        if (!species.isBlank()) {
            return battleSpeciesName(species);
        }
        return displayPokemonReference(fallbackReference);
    }

    /**
     * Case-insensitive match on uuid, name or species across both sides. The first match wins, so
     * two Pokémon of the same species resolve to the first one.
     */
    private JsonObject findPublicPokemon(String reference) {
        if (reference == null || reference.isBlank() || publicState == null) {
            return null;
        }
        String wanted = reference.trim();
        for (String sideId : List.of("p1", "p2")) {
            JsonObject side = object(publicState, sideId);
            if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) {
                continue;
            }
            for (JsonElement element : side.getAsJsonArray("pokemon")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject pokemon = element.getAsJsonObject();
                if (wanted.equalsIgnoreCase(string(pokemon, "uuid"))
                        || wanted.equalsIgnoreCase(string(pokemon, "name"))
                        || wanted.equalsIgnoreCase(string(pokemon, "species"))) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    @Override
    public void onBattleEvent(String event, JsonObject payload) {
        class_310.method_1551().execute(() -> {
            // Once this screen knows its battle id, payloads for any other battle are ignored.
            if (!battleId.isBlank() && payload.has("battle_id")
                    && !battleId.equals(payload.get("battle_id").getAsString())) {
                return;
            }
            // Captures carried by any event type are ingested before the event itself is handled.
            ingestAdventureCaptures(payload);
            switch (event) {
                case "BATTLE_STARTED", "BATTLE_SNAPSHOT" -> applyEnvelope(payload);
                case "BATTLE_REQUEST" -> {
                    if (payload.has("revision")) {
                        revision = Math.max(revision, payload.get("revision").getAsLong());
                    }
                    JsonObject req = object(payload, "request");
                    if (req != null) {
                        // newPresentationEvents is false here, but acceptOrDeferRequest still
                        // defers the request while events play or a call is in flight.
                        acceptOrDeferRequest(req, string(payload, "request_id"),
                                payload.has("request_revision") ? payload.get("request_revision").getAsLong() : revision,
                                false);
                    }
                }
                case "BATTLE_EVENT_BATCH" -> {
                    if (payload.has("revision")) {
                        revision = Math.max(revision, payload.get("revision").getAsLong());
                    }
                    int queued = payload.has("events") ? appendEvents(payload.getAsJsonArray("events")) : 0;
                    // Hold the current request back until the newly queued events have been shown
                    if (queued > 0 && request != null) {
                        deferredRequest = request.deepCopy();
                        deferredRequestId = requestId;
                        deferredRequestRevision = requestRevision;
                        request = null;
                        requestId = "";
                    }
                }
                // Reconnecting only shows a message; state and polling are left as they are.
                case "BATTLE_RECONNECTING" -> error = LanguageUtil.isEnglish()
                        ? "Reconnecting to battle…" : "Reconnexion au combat…";
                case "BATTLE_RESULT_READY" -> resultReady(payload);
                case "BATTLE_ENDED" -> complete(payload);
                case "BATTLE_UNAVAILABLE" -> {
                    // An unavailable battle also abandons any awaited capture, so no retries
                    // follow.
                    if (pokeAdventure) {
                        adventurePresentation.rejectCapture();
                        captureRetryBall = "";
                    }
                    AuthoritativeBattleClient.get().markTerminal(battleId);
                    sending = false;
                    // The result is set directly instead of going through complete, so no rewards,
                    // arena report or completion call happen.
                    ended = true;
                    result = "UNAVAILABLE";
                    BattleMusicManager.releaseAuthoritativeBattle(battleId);
                    String code = payload == null || !payload.has("code")
                            ? "battle_sim_unavailable"
                            : payload.get("code").getAsString();
                    error = (LanguageUtil.isEnglish()
                            ? "Battle simulator unavailable — no result awarded."
                            : "Simulateur indisponible — aucun résultat attribué.")
                            + " §8(" + code + ")";
                    VelneZaMod.LOGGER.error(
                            "[AuthoritativeBattle] Battle {} became unavailable: {}", battleId, code);
                }
                default -> {
                }
            }
        });
    }

    @Override
    public void onSpectatorUpdate(String event, JsonObject payload) {
        // Updates for another spectator session are dropped.
        class_310.method_1551().execute(() -> {
            if (!spectator || !spectatorId.equals(string(payload, "spectator_id"))) {
                return;
            }
            if (payload.has("battle") && payload.get("battle").isJsonObject()) {
                applyEnvelope(payload);
            }
            // The end event marks the screen as ended. ENDED is only a fallback when the envelope
            // set no result.
            if ("BATTLE_SPECTATOR_ENDED".equals(event)) {
                ended = true;
                if (result.isBlank()) {
                    result = "ENDED";
                }
            }
        });
    }

    /**
     * Handles a result that awaits the player's confirmation. It is ignored once confirmation is
     * already awaited or a final result is known. Requests are dropped and the completion revision
     * is raised; while the presentation is busy the payload is stored for finishPresentationBatch,
     * otherwise resultReadyNow runs.
     */
    private void resultReady(JsonObject payload) {
        if (awaitingConfirmation || ended && !result.isBlank()) {
            return;
        }
        request = null;
        requestId = "";
        deferredRequest = null;
        deferredRequestId = "";
        if (payload != null && payload.has("completion_revision")) {
            completionRevision = Math.max(completionRevision, payload.get("completion_revision").getAsLong());
        } else if (payload != null && payload.has("revision")) {
            completionRevision = Math.max(completionRevision, payload.get("revision").getAsLong());
        }
        if (presentationBusy()) {
            deferredResultReadyPayload = payload == null ? new JsonObject() : payload.deepCopy();
            return;
        }
        resultReadyNow(payload);
    }

    /**
     * Enters the confirmation state. A missing or blank result counts as WIN, and WIN or CAPTURE
     * plays the victory jingle once.
     */
    private void resultReadyNow(JsonObject payload) {
        if (awaitingConfirmation) {
            return;
        }
        ended = true;
        awaitingConfirmation = true;
        sending = false;
        request = null;
        clearSubmittedRequestGuard();
        result = payload == null ? "WIN" : string(payload, "result");
        if (result.isBlank()) {
            result = "WIN";
        }
        error = "";
        boolean isWin = "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result);
        if (field_22787 != null && field_22787.field_1724 != null && isWin && !victorySoundPlayed) {
            victorySoundPlayed = true;
            playBattleSound(class_3417.field_15195, 0.33f, 1.0f);
        }
    }

    /**
     * Handles a battle end. A payload that still awaits confirmation goes to resultReady instead.
     * The battle is always marked terminal with the client, but a screen already fully ended, or
     * one with a battle end already stored, ignores it. Otherwise the requests are dropped, and
     * the end is stored while the presentation is busy or finished at once.
     */
    private void complete(JsonObject payload) {
        if (payload != null && ("RESULT_PENDING".equalsIgnoreCase(string(payload, "status"))
                || payload.has("awaiting_confirmation") && payload.get("awaiting_confirmation").getAsBoolean())) {
            resultReady(payload);
            return;
        }
        AuthoritativeBattleClient.get().markTerminal(battleId);
        if (ended && !awaitingConfirmation || deferredTerminalPayload != null) {
            return;
        }
        request = null;
        requestId = "";
        deferredRequest = null;
        deferredRequestId = "";
        if (presentationBusy()) {
            deferredTerminalPayload = payload == null ? new JsonObject() : payload.deepCopy();
            return;
        }
        completeNow(payload);
    }

    /**
     * Finalises the battle once: music released, result read, arena and safari callbacks made,
     * adventure rewards and progression started, end sounds and trainer rewards shown, phone
     * statistics updated, and the screen closed for a blackout or after a confirmed pending
     * result. confirmedPendingResult records whether this call follows a confirmation.
     */
    private void completeNow(JsonObject payload) {
        if (ended && !awaitingConfirmation) {
            return;
        }
        boolean confirmedPendingResult = awaitingConfirmation;
        ended = true;
        awaitingConfirmation = false;
        sending = false;
        request = null;
        clearSubmittedRequestGuard();
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
        result = string(payload, "result");
        JsonObject rewards = object(payload, "rewards");
        // When the payload has no top-level result, the result is read from the rewards object.
        if (result.isBlank() && rewards != null) {
            result = string(rewards, "result");
        }
        boolean successful = "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result);
        if (arenaStep != null) {
            ArenaManager.onAuthoritativeBattleEnded(arenaStep, result, rewards);
        }
        if (returnScreen instanceof PokeAdventureSafariScreen safari) {
            safari.onAuthoritativeBattleFinished(successful,
                    rewards != null && rewards.has("blackout") && rewards.get("blackout").getAsBoolean(), battleId);
            safari.applySettledTravel(object(rewards, "travel_session"));
        }
        // Progression is prefetched only when rewards exist and there was no blackout, so it may
        // be ready when the player continues.
        if (pokeAdventure && rewards != null && !booleanValue(rewards, "blackout")) {
            adventureProgressionPrefetch = AuthoritativeBattleClient.get().adventureProgression(battleId);
        }
        if (pokeAdventure && rewards != null) {
            pokeAdventureRewardSummary(rewards);
        }
        // Adventure captures skip the end sounds here, because the capture animation already
        // played its own.
        if (field_22787 != null && field_22787.field_1724 != null
                && (!pokeAdventure || !"CAPTURE".equals(result))) {
            if (successful) {
                if (!victorySoundPlayed) {
                    victorySoundPlayed = true;
                    playBattleSound(class_3417.field_15195, 0.4f, 1.0f);
                }
            } else {
                playBattleSound(class_3417.field_14904, 0.8f, 1.0f);
            }
            if (!spectator && successful && "SAFARI_TRAINER".equalsIgnoreCase(string(battle, "origin")) && rewards != null) {
                showNpcTrainerVictoryRewards(rewards);
            }
        }
        // Safari trainer battles update the phone statistics: a win adds to winsTotal and takes
        // win_streak from the rewards, or the old streak plus one, and a loss resets the streak to
        // 0.
        if (!spectator && "SAFARI_TRAINER".equalsIgnoreCase(string(battle, "origin"))) {
            PhoneState phoneState = PhoneDataManager.getState();
            if (phoneState != null) {
                if (successful) {
                    phoneState.winsTotal++;
                    phoneState.skillStreak = intValue(rewards, "win_streak", phoneState.skillStreak + 1);
                } else {
                    phoneState.skillStreak = 0;
                }
            }
            PhoneDataManager.forceSync(true);
        }
        // An adventure blackout acknowledges completion and leaves at once, without waiting for
        // the player.
        if (pokeAdventure && rewards != null && booleanValue(rewards, "blackout")
                && returnScreen instanceof PokeAdventureSafariScreen && field_22787 != null
                && field_22787.field_1755 == this) {
            acknowledgeAdventure("complete");
            closeToParent();
            return;
        }
        if (confirmedPendingResult && closeAfterCompletion) {
            closeToParent();
        }
    }

    /**
     * Rebuilds the reward pages. Pages already acknowledged in an earlier session only update the
     * XP targets; the rest are queued, and the first one is shown.
     */
    private void pokeAdventureRewardSummary(JsonObject rewards) {
        adventurePages.clear();
        JsonArray gains = rewards.has("pokemon_xp")
                ? rewards.getAsJsonArray("pokemon_xp") : new JsonArray();
        for (PokeAdventureBattlePresentation.Page page : adventurePresentation.rewardPages(
                gains, LanguageUtil.isEnglish(), this::adventurePokemonName)) {
            if (adventurePresentation.seen(page.id())) {
                applyAdventureXp(page);
                continue;
            }
            adventurePages.addLast(page);
        }
        showNextAdventurePage();
    }

    /**
     * Species name unless the display name is a real nickname. A display name equal to the
     * species, either raw or translated, or is_nickname explicitly false, both give the species
     * name.
     */
    private String adventurePokemonName(JsonObject value) {
        String display = string(value, "display_name");
        String species = string(value, "species");
        if (display.isBlank() || display.equalsIgnoreCase(species) || display.equalsIgnoreCase(battleSpeciesName(species))) {
            return battleSpeciesName(species);
        }
        if (value.has("is_nickname") && !booleanValue(value, "is_nickname")) {
            return battleSpeciesName(species);
        }
        return display;
    }

    /**
     * Stores a page's level and XP as the new target. When the level changed since the last known
     * value, the animated bar restarts from 0. Example: level 12 to 13 empties the bar, which then
     * fills toward the new ratio.
     */
    private void applyAdventureXp(PokeAdventureBattlePresentation.Page page) {
        if (page.pokemonId().isBlank()) {
            return;
        }
        JsonObject previous = adventureXp.get(page.pokemonId());
        if (previous != null && intValue(previous, "level", 1) != page.level()) {
            adventureXpVisual.put(page.pokemonId(), 0.0f);
        }
        JsonObject xp = new JsonObject();
        xp.addProperty("level", page.level());
        xp.addProperty("xp", page.xp());
        xp.addProperty("next_level_xp", page.threshold());
        adventureXp.put(page.pokemonId(), xp);
    }

    /**
     * Shows the next queued page, or null when none is left. Each page gets a fresh 14-tick hold,
     * and a level-up page plays its sound.
     */
    private void showNextAdventurePage() {
        adventurePage = adventurePages.pollFirst();
        adventurePageHoldTicks = 14;
        adventureXpSoundTicks = 0;
        if (adventurePage == null) {
            return;
        }
        applyAdventureXp(adventurePage);
        if (adventurePage.kind() == PokeAdventureBattlePresentation.Kind.LEVEL) {
            playBattleSound(ModSounds.LVLUP_SOUND, 0.7f, 1.0f);
        }
    }

    /**
     * Runs an XP page on its own. While a bar moves, a tick sound plays every third tick and the
     * hold stays at 14. Once every bar has settled, the hold counts down and then continues
     * automatically, unless a call is in flight, an evolution is animating, or confirmation is
     * awaited. Pages that do not animate XP wait for the player.
     */
    private void tickAdventureXpPage(boolean xpMoving) {
        if (!pokeAdventure || adventurePage == null) {
            adventureXpSoundTicks = 0;
            return;
        }
        if (!adventurePage.animatesXp()) {
            return;
        }
        if (xpMoving) {
            if (--adventureXpSoundTicks <= 0) {
                adventureXpSoundTicks = 3;
                playBattleSound(class_3417.field_14699, 0.22f, 1.9f);
            }
            adventurePageHoldTicks = 14;
            return;
        }
        adventureXpSoundTicks = 0;
        if (sending || evolutionTicks > 0 || awaitingConfirmation || --adventurePageHoldTicks > 0) {
            return;
        }
        continueAfterBattle();
    }

    /**
     * Text for the message card after the battle: the current page, otherwise the move-learn
     * prompt with a note when four moves are known, otherwise the evolution prompt. Blank means
     * the regular log is shown instead.
     */
    private String adventureDialogue() {
        boolean en = LanguageUtil.isEnglish();
        if (adventurePage != null) {
            return adventurePage.text();
        }
        if (adventureMove != null) {
            String name = adventurePokemonName(adventureMove);
            String prompt = PokeAdventureBattlePresentation.wantsToLearnText(name,
                    battleMoveName(string(adventureMove, "move_id")), en);
            JsonArray known = adventureMove.has("moves") && adventureMove.get("moves").isJsonArray()
                ? adventureMove.getAsJsonArray("moves") : new JsonArray();
            if (known.size() >= 4) {
                prompt += " " + PokeAdventureBattlePresentation.knowsFourMovesText(name, en);
            }
            return prompt;
        }
        if (!adventureEvolutions.isEmpty()) {
            return PokeAdventureBattlePresentation.evolutionPromptText(
                    adventurePokemonName(adventureEvolutions.get(adventureEvolutionIndex)), en);
        }
        return "";
    }

    /**
     * Fetches what to present after the rewards: HP updates, learned moves, the first
     * unacknowledged move request, and otherwise the natural evolutions of one Pokémon. The
     * prefetched call is reused unless it failed. A reply that arrives after the screen was
     * replaced is dropped. With nothing left to show, the presentation is finished and the screen
     * closes.
     */
    private void loadAdventureProgression() {
        if (sending) {
            return;
        }
        sending = true;
        error = "";
        CompletableFuture<JsonObject> loading = adventureProgressionPrefetch != null
                && !adventureProgressionPrefetch.isCompletedExceptionally()
                ? adventureProgressionPrefetch
                : AuthoritativeBattleClient.get().adventureProgression(battleId);
        adventureProgressionPrefetch = null;
        loading.thenAccept(response -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                if (field_22787.field_1755 != this) return;
                sending = false;
                adventureMove = null;
                adventureForgetSlot = -1;
                adventureEvolutions.clear();
                adventureEvolutionIndex = 0;
                // Team HP from the progression reply is copied onto the displayed Pokémon with a
                // matching uuid, keeping the old values where a field is missing, and hp_ratio is
                // recomputed.
                if (response.has("team")) {
                    for (JsonElement entry : response.getAsJsonArray("team")) {
                        JsonObject pokemon = entry.getAsJsonObject();
                        String uuid = string(pokemon, "id");
                        for (DsFieldVisual visual : fieldVisuals) {
                            if (visual.displayed != null && uuid.equals(string(visual.displayed, "uuid"))) {
                                visual.displayed.addProperty("hp", intValue(pokemon, "current_hp",
                                        intValue(visual.displayed, "hp", 0)));
                                visual.displayed.addProperty("max_hp", intValue(pokemon, "max_hp",
                                        intValue(visual.displayed, "max_hp", 1)));
                                visual.displayed.addProperty("hp_ratio", (float) intValue(visual.displayed, "hp", 0)
                                        / Math.max(1, intValue(visual.displayed, "max_hp", 1)));
                            }
                        }
                    }
                }
                // Moves learned automatically get a page each, unless their receipt was already
                // acknowledged.
                for (JsonElement element : response.getAsJsonArray("learned")) {
                    JsonObject learned = element.getAsJsonObject();
                    String id = "move:" + string(learned, "request_id");
                    if (!adventurePresentation.seen(id)) {
                        adventurePages.addLast(new PokeAdventureBattlePresentation.Page(id,
                                PokeAdventureBattlePresentation.learnedText(adventurePokemonName(learned),
                                        battleMoveName(string(learned, "move_id")), LanguageUtil.isEnglish()),
                                "", 0, 0, 0));
                    }
                }
                // Only the first unacknowledged move request is offered; the others come back on
                // the next progression fetch.
                for (JsonElement element : response.getAsJsonArray("requests")) {
                    JsonObject move = element.getAsJsonObject();
                    if (!adventurePresentation.seen("move:" + string(move, "request_id"))) {
                        adventureMove = move;
                        break;
                    }
                }
                if (adventureMove == null) {
                    // Only chain evolutions of the same Pokémon as the first pending one
                    for (JsonElement element : response.getAsJsonArray("evolutions")) {
                        JsonObject evolution = element.getAsJsonObject();
                        String uuid = string(evolution, "pokemon_id");
                        if (booleanValue(evolution, "natural")
                                && !adventurePresentation.seen("evolution:" + uuid)
                                && (adventureEvolutions.isEmpty()
                                || uuid.equals(string(adventureEvolutions.getFirst(), "pokemon_id")))) {
                            adventureEvolutions.add(evolution);
                        }
                    }
                }
                showNextAdventurePage();
                if (adventurePage == null && adventureMove == null && adventureEvolutions.isEmpty()) {
                    finishAdventurePresentation();
                }
            });
        }).exceptionally(this::applyAsyncError);
    }

    /**
     * Sends the final completion receipt and returns to the parent only if this screen is still
     * current when the reply arrives.
     */
    private void finishAdventurePresentation() {
        sending = true;
        AuthoritativeBattleClient.get().acknowledgePresentation(
                        battleId,
                        "complete")
                .thenAccept(response -> {
                    if (field_22787 == null)
                        return;
                    field_22787.execute(() -> {
                        sending = false;
                        if (field_22787.field_1755 == this)
                            closeToParent();
                    });
                })
                .exceptionally(this::applyAsyncError);
    }

    /**
     * Answers the pending move request: a null slot means decide later, and a slot number replaces
     * that known move. On success the receipt is acknowledged, the request cleared, and a page
     * states the outcome.
     */
    private void chooseAdventureMove(Integer slot) {
        if (sending || adventureMove == null)
            return;
        JsonObject move = adventureMove;
        sending = true;
        error = "";
        AuthoritativeBattleClient.get().resolveMove(string(move, "request_id"), slot)
                .thenAccept(response -> {
                    if (field_22787 == null)
                        return;
                    field_22787.execute(() -> {
                        if (field_22787.field_1755 != this)
                            return;
                        sending = false;
                        acknowledgeAdventure("move:" + string(move, "request_id"));
                        adventureMove = null;
                        boolean english = LanguageUtil.isEnglish();
                        adventurePages.addLast(new PokeAdventureBattlePresentation.Page(
                                "resolved:" + string(move, "request_id"),
                                slot == null
                                        ? PokeAdventureBattlePresentation.deferredLearnText(
                                                adventurePokemonName(move), english)
                                        : PokeAdventureBattlePresentation.learnedText(
                                                adventurePokemonName(move),
                                                battleMoveName(string(move, "move_id")), english),
                                "", 0, 0, 0));
                        showNextAdventurePage();
                    });
                })
                .exceptionally(this::applyAsyncError);
    }

    /**
     * Declining acknowledges the evolution and reloads the progression, which may offer the next
     * item. Accepting posts to /pokemon/{uuid}/evolve with the reusable evolutionOperation id. On
     * success the 40-tick animation starts, a page announces the new species, and the matching
     * field visuals take the new species as their species, base species and sprite key.
     */
    private void chooseAdventureEvolution(boolean yes) {
        if (sending || adventureEvolutions.isEmpty())
            return;
        JsonObject evolution = adventureEvolutions.get(adventureEvolutionIndex);
        String uuid = string(evolution, "pokemon_id");
        if (!yes) {
            acknowledgeAdventure("evolution:" + uuid);
            adventureEvolutions.clear();
            loadAdventureProgression();
            return;
        }
        sending = true;
        error = "";
        if (evolutionOperation.isBlank())
            evolutionOperation = java.util.UUID.randomUUID().toString();
        JsonObject body = new JsonObject();
        body.addProperty("request_id", evolutionOperation);
        body.addProperty("rule_id", string(evolution, "rule_id"));
        body.addProperty("confirm_assignments", true);
        PokeAdventureHttp.json("/pokemon/" + uuid + "/evolve", body).thenAccept(response -> {
            if (field_22787 == null)
                return;
            field_22787.execute(() -> {
                if (field_22787.field_1755 != this)
                    return;
                sending = false;
                acknowledgeAdventure("evolution:" + uuid);
                evolutionOperation = "";
                adventureEvolutions.clear();
                evolutionTicks = 40;
                evolutionFrom = string(evolution, "species");
                evolutionTo = string(response, "species");
                evolutionShiny = booleanValue(evolution, "shiny");
                this.playBattleSound(class_3417.field_14709, 0.7F, 1.0F);
                adventurePages.addLast(new PokeAdventureBattlePresentation.Page(
                        "evolved:" + uuid,
                        PokeAdventureBattlePresentation.evolvedText(
                                adventurePokemonName(evolution),
                                battleSpeciesName(string(response, "species")),
                                LanguageUtil.isEnglish()),
                        "",
                        0,
                        0,
                        0));
                for (DsFieldVisual visual : fieldVisuals) {
                    if (visual.displayed != null && uuid.equals(string(visual.displayed, "uuid"))) {
                        visual.displayed.addProperty("species", string(response, "species"));
                        visual.displayed.addProperty(
                                "battle_species",
                                string(response, "species"));
                        visual.displayed.addProperty("base_species", string(response, "species"));
                        visual.displayed.addProperty("sprite_key", string(response, "species"));
                    }
                }
                showNextAdventurePage();
            });
        }).exceptionally(failure -> {
            // The error code is the message of the deepest cause. Only the listed codes discard
            // the operation id, so the next attempt uses a new one.
            Throwable cause = failure;
            while (cause.getCause() != null)
                cause = cause.getCause();
            String code = String.valueOf(cause.getMessage());
            if (Set.of(
                            "evolution_requirements_missing",
                            "pokemon_revision_changed",
                            "evolution_not_available",
                            "evolution_battle_active",
                            "evolution_assignment_confirmation_required")
                    .contains(code) && field_22787 != null) {
                field_22787.execute(() -> {
                    evolutionOperation = "";
                });
            }
            return applyAsyncError(failure);
        });
    }

    /**
     * Shows the NPC-trainer victory rewards reported by the server in chat and
     * as an XP notification, at most once per reward receipt.
     */
    private void showNpcTrainerVictoryRewards(JsonObject rewards) {
        // Without a receipt id the battle id is the deduplication key.
        String receipt = string(rewards, "receipt_id");
        if (receipt.isBlank()) {
            receipt = battleId;
        }
        // The set is shared across screens, so access is synchronised; after each new receipt, the
        // oldest entries are removed until 128 remain.
        synchronized (SHOWN_REWARD_RECEIPTS) {
            if (!SHOWN_REWARD_RECEIPTS.add(receipt))
                return;
            while (SHOWN_REWARD_RECEIPTS.size() > 128) {
                SHOWN_REWARD_RECEIPTS.remove(SHOWN_REWARD_RECEIPTS.iterator().next());
            }
        }
        // Example: with no difficulty or tier in the rewards and ai_level 7, difficulty is 7 and
        // the tier is clamped to 5. With no ai_level either, both are 3.
        int difficulty = intValue(rewards, "difficulty", intValue(battle, "ai_level", 3));
        int tier = intValue(rewards, "tier", Math.max(1, Math.min(5, difficulty)));

        // Global XP falls back to battle_xp, and expertise XP falls back to the global value.
        int combatGlobal = intValue(rewards, "global_xp",
                intValue(rewards, "battle_xp", 0));
        int combatExpertise = intValue(rewards, "expertise_xp", combatGlobal);
        int masteryGlobal = intValue(rewards, "mastery_global_xp", 0);
        int masteryExpertise = intValue(rewards, "mastery_expertise_xp", 0);
        int masteryPm = intValue(rewards, "mastery_pm", 0);
        // When lwrc is missing it is derived from lwrc_units divided by one million, so 2500000
        // units show as 2.5.
        double rewardLwrc = doubleValue(
                rewards, "lwrc", intValue(rewards, "lwrc_units", 0) / 1_000_000.0);
        int pokedollars = intValue(rewards, "reward_pokedollars", 0);
        int winStreak = intValue(rewards, "win_streak", 0);
        double streakMult = doubleValue(rewards, "streak_multiplier", 1.0);
        // The streak tag only appears for a multiplier above 1.0, formatted with two decimals, for
        // example ×1.25.
        String streakTagFr = streakMult > 1.0
                ? String.format(java.util.Locale.ROOT,
                        " §6[🔥 Série %d · ×%.2f]", winStreak, streakMult)
                : "";
        String streakTagEn = streakMult > 1.0
                ? String.format(java.util.Locale.ROOT,
                        " §6[🔥 Streak %d · ×%.2f]", winStreak, streakMult)
                : "";

        // ── Safari·Wanderer Keys clé drop + jeton Wanderer ──────
        String keyCategory = string(rewards, "key_category");
        String keyFr = safariKeyName(keyCategory, false);
        String keyEn = safariKeyName(keyCategory, true);
        int wandererTokens = intValue(rewards, "wanderer_token_units", 0);
        // A wild trainer is recognised from either the rewards or the battle object, which changes
        // the labels and the notification id.
        boolean wild = "WILD".equalsIgnoreCase(string(rewards, "event_kind"))
                || "WILD".equalsIgnoreCase(string(battle, "npc_event_kind"));
        String trainerFr = wild
                ? "Dresseur Wild"
                : "Dresseur Safari";
        String trainerEn = wild
                ? "Wild Trainer"
                : "Safari Trainer";
        String expertiseFr = wild ? "Explorateur" : "Safari Hunter";
        String expertiseEn = wild ? "Explorer" : "Safari Hunter";
        // Totals shown in the message add combat and mastery XP together. The LWRC, key and token
        // segments are omitted when their value is zero or blank.
        String fr = "§5[§fVelneZa§5] §fVictoire contre un " + trainerFr
                + " §7(Tier " + tier + ") §8— §b+"
                + (combatGlobal + masteryGlobal) + " XP Global §7· §6+"
                + (combatExpertise + masteryExpertise)
                + " XP " + expertiseFr
                + (masteryPm > 0 ? " §7· §d+" + masteryPm + " PM" : "")
                + (rewardLwrc > 0
                        ? String.format(java.util.Locale.ROOT,
                                " §7· §a+%.6f LWRC §8(%,d$)", rewardLwrc, pokedollars)
                                        + streakTagFr
                        : "")
                + (!keyFr.isBlank()
                        ? " §7· §e+1 " + keyFr
                        : "")
                + (wandererTokens > 0
                        ? " §7· §dDrop : " + wandererTokens + " Jetons à ramasser"
                        : "");
        String en = "§5[§fVelneZa§5] §f" + trainerEn
                + " defeated §7(Tier " + tier + ") §8— §b+"
                + (combatGlobal + masteryGlobal) + " Global XP §7· §6+"
                + (combatExpertise + masteryExpertise) + " "
                + expertiseEn + " XP"
                + (masteryPm > 0 ? " §7· §d+" + masteryPm + " MP" : "")
                + (rewardLwrc > 0
                        ? String.format(java.util.Locale.ROOT,
                                " §7· §a+%.6f LWRC §8($%,d)", rewardLwrc, pokedollars)
                                        + streakTagEn
                        : "")
                + (!keyEn.isBlank()
                        ? " §7· §e+1 " + keyEn
                        : "")
                + (wandererTokens > 0
                        ? " §7· §dDrop: " + wandererTokens + " Wanderer Tokens to pick up"
                        : "");
        // The chat line uses the language active now, while the action-bar notification receives
        // both labels.
        this.field_22787.field_1724.method_7353(class_2561.method_43470(
                LanguageUtil.isEnglish() ? en : fr), false);
        ActionBarNotificationQueue.showXp(
                (wild ? "wild" : "safari") + "-battle:" + receipt,
                Math.max(0, combatGlobal),
                trainerFr,
                trainerEn);
    }

    /**
     * Safari·Wanderer Keys clé FR/EN suivant la catégorie de la clé drop.
     * Mappe les libellés commandés par le serveur (cosmetics → Astral Key,
     * etc.).
     */
    private static String safariKeyName(String category, boolean english) {
        // Unknown categories return an empty string, which drops the key segment from the reward
        // line.
        return switch (category == null ? "" : category) {
            case "cosmetics", "astral", "astra" -> english ? "Astral Key" : "Clé Astral";
            case "trainers_sprites" -> english ? "Trainer Sprite Key" : "Clé Trainer Sprite";
            case "battles_music" -> english ? "Battle Music Key" : "Clé Battle Music";
            case "pets" -> english ? "Pet Key" : "Clé Pet";
            default -> "";
        };
    }

    /**
     * Per-tick driver. It freezes during the intro, then advances the evolution timer, the wild
     * cry, the XP bars and pages, and capture retries. It steps the presentation and the capture
     * sounds, counts down every animation timer, moves the HP bars, and finally polls the server:
     * every two seconds for spectators, every five for players.
     */
    @Override
    public void method_25393() {
        if (adventureIntroTicks > 0) {
            adventureIntroTicks--;
            return;
        }
        if (evolutionTicks > 0)
            evolutionTicks--;
        // The cry plays once, 600 ms after the wild sprite first appears. The species is reduced
        // to a-z, 0-9 and underscores to build the cobblemon cry id, and the sound plays only when
        // field_41172 contains that id.
        if (pokeAdventure && wildArrivalAt >= 0L && !wildCryPlayed && VelneZaTime.monotonicMillis() - wildArrivalAt >= 600L) {
            wildCryPlayed = true;
            JsonObject pokemon = fieldVisuals[2].displayed;
            String species = string(pokemon, "species").toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]", "");
            class_2960 id = class_2960.method_60655("cobblemon", "pokemon." + species + ".cry");
            if (class_7923.field_41172.method_10250(id))
                playBattleSound(class_7923.field_41172.method_10223(id), 0.7F, 1.0F);
        }
        boolean xpMoving = false;
        // Each XP bar approaches its target; any bar still moving keeps the current page from
        // advancing.
        for (Map.Entry<String, JsonObject> entry : adventureXp.entrySet()) {
            JsonObject xp = entry.getValue();
            float target = PokeAdventureBattlePresentation.xpRatio(
                    intValue(xp, "level", 1), intValue(xp, "xp", 0),
                    intValue(xp, "next_level_xp", 0));
            float previous = adventureXpVisual.getOrDefault(entry.getKey(), target);
            float current = PokeAdventureBattlePresentation.approachXp(previous, target);
            adventureXpVisual.put(entry.getKey(), current);
            if (Math.abs(current - previous) > .0001F) xpMoving = true;
        }
        tickAdventureXpPage(xpMoving);
        // While a capture reply is awaited and a retry ball is known, the capture is resent every
        // five seconds until it is accepted or rejected.
        if (pokeAdventure && !ended && adventurePresentation.waitingCapture() && !sending
                && !captureRetryBall.isBlank() && System.currentTimeMillis() - lastRefreshAt > 5_000L) {
            lastRefreshAt = System.currentTimeMillis();
            sendAdventureCapture();
        }
        if (currentPresentationEvent == null) {
            startNextPresentationEvent();
        } else {
            // A capture event runs on real time: its ticks stay at 1 until the timeline reaches
            // DONE.
            if (captureEvent() != null && captureClock != null) {
                captureClock.tick(VelneZaTime.monotonicMillis());
                presentationTicks = captureClock.phase()
                        == PokeAdventureCaptureTimeline.Phase.DONE ? 0 : 1;
            } else if (presentationTicks > 0) {
                presentationTicks--;
            }
            // An event ends only when its ticks are used up and its animation has caught up, for
            // example an HP bar still sliding or a switch still running.
            if (presentationTicks <= 0 && presentationAnimationComplete()) {
                currentPresentationEvent = null;
                startNextPresentationEvent();
            }
        }
        tickCaptureSounds();
        if (playerHitTicks > 0)
            playerHitTicks--;
        if (opponentHitTicks > 0)
            opponentHitTicks--;
        if (playerSecondHitTicks > 0)
            playerSecondHitTicks--;
        if (opponentSecondHitTicks > 0)
            opponentSecondHitTicks--;
        // Faint counters tick before switch counters, and both run for every slot each tick.
        for (int field = 0; field < fieldVisuals.length; field++) {
            tickFaintField(field);
        }
        for (int field = 0; field < fieldVisuals.length; field++) {
            tickSwitchField(field);
        }
        if (playerAttackTicks > 0)
            playerAttackTicks--;
        if (opponentAttackTicks > 0)
            opponentAttackTicks--;
        if (playerSecondAttackTicks > 0)
            playerSecondAttackTicks--;
        if (opponentSecondAttackTicks > 0)
            opponentSecondAttackTicks--;
        for (int slot = 0; slot < 4; slot++) {
            if (protectEffectTicks[slot] > 0)
                protectEffectTicks[slot]--;
            if (protectBreakTicks[slot] > 0)
                protectBreakTicks[slot]--;
            if (statEffectTicks[slot] > 0)
                statEffectTicks[slot]--;
        }
        String presentationType = string(currentPresentationEvent, "type");
        // HP bars only move while no event plays or while an HP event plays, so a move animation
        // finishes before the target's bar starts to drop.
        boolean damageFrame = currentPresentationEvent == null
                || "DAMAGE".equals(presentationType)
                || "HEAL".equals(presentationType)
                || "HEALTH_SET".equals(presentationType)
                || "FAINT".equals(presentationType);
        if (damageFrame) {
            playerVisualHp = approachHp(playerVisualHp,
                    hpRatio(fieldVisuals[0].displayed));
            playerSecondVisualHp = approachHp(playerSecondVisualHp,
                    hpRatio(fieldVisuals[1].displayed));
            opponentVisualHp = approachHp(opponentVisualHp,
                    hpRatio(fieldVisuals[2].displayed));
            opponentSecondVisualHp = approachHp(opponentSecondVisualHp,
                    hpRatio(fieldVisuals[3].displayed));
        }
        if (spectator) {
            // A spectator polls only while the battle runs and no poll is in flight; a failed poll
            // shows a lost-link message.
            if (ended || battleId.isBlank() || sending)
                return;
            long now = System.currentTimeMillis();
            if (now - lastSpectatorPollAt < 2_000L)
                return;
            lastSpectatorPollAt = now;
            sending = true;
            BattleSpectatorClient.get().state(spectatorId, spectatorToken, lastSequence).thenAccept(response -> {
                if (field_22787 == null)
                    return;
                field_22787.execute(() -> {
                    sending = false;
                    applyEnvelope(response);
                });
            }).exceptionally(error -> {
                if (field_22787 != null)
                    field_22787.execute(() -> {
                        sending = false;
                        this.error = LanguageUtil.isEnglish()
                                ? "Spectator link lost."
                                : "Connexion spectateur perdue.";
                    });
                return null;
            });
            return;
        }
        // A player polls only while the battle runs, no end is stored, and no call is in flight;
        // the poll sends the revision and the event cursor.
        if (ended || deferredTerminalPayload != null || battleId.isBlank() || sending)
            return;
        long now = System.currentTimeMillis();
        if (now - lastRefreshAt < 5_000L)
            return;
        lastRefreshAt = now;
        AuthoritativeBattleClient.get().state(battleId, revision, lastSequence).thenAccept(response -> {
            if (field_22787 != null)
                field_22787.execute(() -> applyEnvelope(response));
        }).exceptionally(this::applyAsyncError);
    }

    // Moves the displayed HP ratio towards the target by a capped step; negative values mean unknown.
    private static float approachHp(float current, float target) {
        if (target < 0F)
            return current;
        if (current < 0F)
            return target;
        // Example: from 0.80 toward 0.50 the bar moves 0.035 per tick, so 0.765 next, and it lands
        // on 0.50 once it is within 0.008.
        float distance = target - current;
        return Math.abs(distance) < .008F
                ? target
                : current + Math.copySign(Math.min(.035F, Math.abs(distance)), distance);
    }

    /**
     * Whether the current event may end. A wild appearance holds it until the sprite has drawn and
     * 600 ms have passed. HP events wait until the target's bar is within 0.004 of its ratio.
     * Switch events wait until all four switch counters reach 0, and faint events until all four
     * faint counters do.
     */
    private boolean presentationAnimationComplete() {
        if (pokeAdventure && wildEncounter
                && (wildAppearancePending || wildArrivalAt >= 0L
                        && VelneZaTime.monotonicMillis() - wildArrivalAt < 600L)) return false;
        String type = string(currentPresentationEvent, "type");
        if ("DAMAGE".equals(type) || "HEAL".equals(type) || "HEALTH_SET".equals(type) || "FAINT".equals(type)) {
            JsonArray args = currentPresentationEvent.has("args") && currentPresentationEvent.get("args").isJsonArray() ? currentPresentationEvent.getAsJsonArray("args") : new JsonArray();
            String target = args.isEmpty() ? "" : args.get(0).getAsString().toLowerCase(Locale.ROOT);
            int slot = protocolSlot(target);
            float visual = target.startsWith("p2") ? slot == 0 ? opponentVisualHp : opponentSecondVisualHp : slot == 0 ? playerVisualHp : playerSecondVisualHp;
            float expected = hpRatio(fieldVisuals[fieldSlot(target)].displayed);
            if (expected >= 0.0F && (visual < 0.0F || Math.abs(visual - expected) > 0.004F)) return false;
        }
        if ("SWITCH".equals(type) || "FORCED_SWITCH".equals(type))
            return playerSwitchTicks <= 0 && opponentSwitchTicks <= 0 && playerSecondSwitchTicks <= 0 && opponentSecondSwitchTicks <= 0;
        if ("FAINT".equals(type))
            return playerFaintTicks <= 0 && opponentFaintTicks <= 0 && playerSecondFaintTicks <= 0 && opponentSecondFaintTicks <= 0;
        return true;
    }

    /**
     * Jumps a slot's HP bar to its Pokémon's ratio when the bar is unknown or a switch is still
     * running there; other slots keep sliding.
     */
    private void snapVisualHpAfterIdentityChange() {
        for (int field = 0; field < fieldVisuals.length; field++) {
            if (visualHpForField(field) < 0.0F || switchTicksForField(field) > 0) setVisualHpForField(field, hpRatio(fieldVisuals[field].displayed));
        }
    }

    /**
     * HP ratio clamped to 0..1, with max_hp floored at 1. It returns -1 when hp or max_hp is
     * missing, which callers treat as unknown.
     */
    private static float hpRatio(JsonObject pokemon) {
        if (pokemon == null || !pokemon.has("hp") || !pokemon.has("max_hp")) return -1.0F;
        return Math.max(0.0F, Math.min(1.0F, pokemon.get("hp").getAsFloat() / Math.max(1.0F, pokemon.get("max_hp").getAsFloat())));
    }

    /**
     * Draws the backdrop and dimming layer, then either the intro curtain alone or the DS layout.
     * The DS shell and its two screens are drawn in a scaled space centred on the window, each
     * screen between method_44379 and method_44380 so drawing stays inside it. The audio panel is
     * drawn last at z 4000, after the widgets from the superclass.
     */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (adventureBackdrop != null) {
            context.method_25293(adventureBackdrop, 0, 0, field_22789, field_22790, 0.0F, 0.0F, backdropWidth, backdropHeight, backdropWidth, backdropHeight);
        }
        context.method_25294(0, 0, field_22789, field_22790, -1207104239);
        if (adventureIntroTicks > 0) {
            // Progress runs from 0 to 1 as the 24 intro ticks count down. With reduced motion the
            // layer's alpha follows it; otherwise two bands grow from the top and bottom edges,
            // each half the height at most.
            float progress = 1.0F - adventureIntroTicks / 24.0F;
            if (adventureReducedMotion) {
                context.method_25294(0, 0, field_22789, field_22790,
                        (Math.round(progress * 255.0F) << 24) | 0x0090B14);
            } else {
                int curtain = Math.round(field_22790 * 0.50F * progress);
                context.method_25294(0, 0, field_22789, curtain, 0xFF090B14);
                context.method_25294(0, field_22790 - curtain, field_22789, field_22790, 0xFF090B14);
            }
            return;
        }
        // Every DS coordinate below is relative to the window centre and multiplied by scale.
        int centerX = field_22789 / 2, centerY = field_22790 / 2; float scale = dsScale();
        context.method_51448().method_22903(); context.method_51448().method_46416(centerX, centerY, 0.0F); context.method_51448().method_22905(scale, scale, 1.0F);
        ModernRenderer.drawRoundedRectWithBorder(context, -160, -216, 320, 432, 16, 0xFF3E3E45, 0xFF1B1B1E, 2);
        for (int index = 0; index < 5; index++) {
            context.method_25294(-150, -145 + index * 8, -148, -141 + index * 8, 0xFF18181D);
            context.method_25294(146, -145 + index * 8, 148, -141 + index * 8, 0xFF18181D);
        }
        ModernRenderer.drawRoundedRectWithBorder(context, -130, -198, 260, 196, 2, 0xFF000000, 0xFF121215, 2);
        ModernRenderer.drawRoundedRectWithBorder(context, -130, 2, 260, 196, 2, 0xFF000000, 0xFF121215, 2);
        context.method_51452();
        // The screen rectangles are converted to window pixels. Example: at scale 1.2 the top
        // screen spans 153.6 pixels left and 235.2 pixels up from the centre, rounded to 154 and
        // 235.
        int topX1 = centerX + Math.round(-128 * scale), topY1 = centerY + Math.round(-196 * scale);
        int topX2 = centerX + Math.round(128 * scale), topY2 = centerY + Math.round(-4 * scale);
        context.method_44379(topX1, topY1, topX2, topY2); drawDsTopScreen(context); context.method_51452(); context.method_44380();
        int bottomX1 = centerX + Math.round(-128 * scale), bottomY1 = centerY + Math.round(4 * scale);
        int bottomX2 = centerX + Math.round(128 * scale), bottomY2 = centerY + Math.round(196 * scale);
        context.method_44379(bottomX1, bottomY1, bottomX2, bottomY2); drawDsBottomScreen(context); context.method_51452(); context.method_44380();
        drawDsScreenMasks(context);
        ModernRenderer.drawRoundedRectWithBorder(context, -156, -6, 312, 12, 4, 0xFF2A2A30, 0xFF18181F, 1);
        // Status light: one colour once ended, one while waiting for a request, and one when a
        // request can be answered.
        ModernRenderer.drawCircle(context, 110, 0, 3, ended ? 0xFFFF3B30 : request == null ? 0xFFFFCC00 : 0xFF34C759);
        context.method_51448().method_22909();
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51452();
        context.method_51448().method_22903();
        context.method_51448().method_46416(centerX, centerY, 4000.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        drawBattleAudioPanel(context);
        context.method_51452();
        context.method_51448().method_22909();
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    /**
     * Gear button at the bottom left, with the panel above it when open: a mute toggle and two
     * sliders. handleAudioClick uses the same rectangles.
     */
    private void drawBattleAudioPanel(class_332 context) {
        boolean en = LanguageUtil.isEnglish();
        int gearX = -154, gearY = 184;
        ModernRenderer.drawRoundedRectWithBorder(context, gearX, gearY, 20, 20, 5, audioPanelOpen ? 0xFF6A4083 : 0xFF292930, 0xFF17171C, 1);
        context.method_25300(field_22793, "\u2699", gearX + 10, gearY + 6, 0xFFFFFFFF);
        if (!audioPanelOpen) { return; }

        int x = -154, y = 103, w = 122, h = 77;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 7, 0xF21B1B22, 0xFF5B5B66, 1);
        VelneZaConfig config = VelneZaConfig.get();
        String mute = config.battleMusicMuted ? (en ? "MUSIC OFF" : "MUSIQUE OFF") : (en ? "MUSIC ON" : "MUSIQUE ON");
        ModernRenderer.drawRoundedRectWithBorder(context, x + 7, y + 7, 108, 18, 4, config.battleMusicMuted ? 0xFF572E3A : 0xFF285A47, 0xFF777781, 1);
        context.method_25300(field_22793, mute, x + 61, y + 12, 0xFFFFFFFF);
        drawAudioSlider(context, x + 10, y + 36, config.battleMusicVolume, en ? "Music" : "Musique");
        drawAudioSlider(context, x + 10, y + 59, config.battleSoundEffectsVolume, en ? "Effects" : "Effets");
    }

    /**
     * The track is 102 units long and the fill is value times 1.02, so 50 percent fills 51 units
     * and puts the knob at x + 51.
     */
    private void drawAudioSlider(class_332 context, int x, int y, int value, String label) {
        int clamped = Math.max(0, Math.min(100, value));
        context.method_51433(field_22793, label, x, y - 8, 0xFFE4E4EA, false);
        String percent = clamped + "%"; context.method_51433(field_22793, percent, x + 102 - field_22793.method_1727(percent), y - 8, 0xFFBFC0C8, false);
        context.method_25294(x, y + 3, x + 102, y + 7, 0xFF3B3B44);
        int fill = Math.round(clamped * 1.02F);
        if (fill > 0) context.method_25294(x, y + 3, x + fill, y + 7, 0xFF8A63D2);
        int knob = x + fill; ModernRenderer.drawCircle(context, knob, y + 5, 4, 0xFFFFFFFF);
    }

    // Hit areas are in the same unscaled layout space as drawBattleAudioPanel.
    private boolean handleAudioClick(double rx, double ry) {
        // Toggling the panel also ends any slider drag.
        if (inside(rx, ry, -154, 184, 20, 20)) { audioPanelOpen = !audioPanelOpen; audioDraggingSlider = 0; return true; }
        if (!audioPanelOpen) return false;
        // Muting saves the config at once and reapplies the mixer to the music already playing.
        if (inside(rx, ry, -147, 110, 108, 18)) {
            VelneZaConfig config = VelneZaConfig.get(); config.battleMusicMuted = !config.battleMusicMuted;
            BattleMusicManager.applyUserMixer(); saveAudioConfig(); return true;
        }
        if (inside(rx, ry, -144, 136, 108, 17)) { audioDraggingSlider = 1; updateAudioSlider(rx); return true; }
        if (inside(rx, ry, -144, 159, 108, 17)) { audioDraggingSlider = 2; updateAudioSlider(rx); return true; }
        // Clicks anywhere inside the open panel are consumed, so they do not reach the battle
        // controls below it.
        return inside(rx, ry, -154, 103, 122, 77);
    }

    /**
     * Maps the horizontal position onto 0..100 along the 102-unit track that starts at -144.
     * Example: rx -93 gives round(51 / 102 * 100) = 50. Music changes reapply the mixer at once;
     * the effects volume is read the next time a sound plays.
     */
    private void updateAudioSlider(double rx) {
        int value = Math.max(0, Math.min(100, (int) Math.round(((rx + 144.0D) / 102.0D) * 100.0D)));
        VelneZaConfig config = VelneZaConfig.get();
        if (audioDraggingSlider == 1) { config.battleMusicVolume = value; BattleMusicManager.applyUserMixer(); }
        else if (audioDraggingSlider == 2) config.battleSoundEffectsVolume = value;
    }

    /**
     * A failed save is ignored, and the values stay in memory for this session.
     */
    private static void saveAudioConfig() {
        try { AutoConfig.getConfigHolder(VelneZaConfig.class).save(); } catch (RuntimeException ignored) {}
    }

    /**
     * Full-width layout: a single battle panel with the log between two optional model previews,
     * and the controls underneath. Preview columns only appear at widths of 460 or more. The
     * bottom area shows, in order of priority, the end screen, the forfeit prompt, or the command
     * controls.
     */
    private void renderWideLegacy(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF0D0D11);
        int margin = Math.max(10, field_22789 / 32); int top = 18; int bottomH = Math.max(144, field_22790 / 3);
        int shellX = Math.max(2, margin - 8), shellW = field_22789 - shellX * 2, shellBottom = field_22790 - Math.max(2, margin - 8);
        ModernRenderer.drawRoundedRectWithBorder(context, shellX, 6, shellW, shellBottom - 6, 14, 0xFF3E3E45, 0xFF17171C, 2);
        for (int hole = 0; hole < 5; hole++) {
            context.method_25294(shellX + 7, top + 32 + hole * 8, shellX + 9, top + 36 + hole * 8, 0xFF18181D);
            context.method_25294(shellX + shellW - 9, top + 32 + hole * 8, shellX + shellW - 7, top + 36 + hole * 8, 0xFF18181D);
        }
        int battleBottom = field_22790 - bottomH - 7;
        ModernRenderer.drawRoundedRectWithBorder(context, margin, top, field_22789 - margin * 2, battleBottom - top, 4, 0xFF000000, 0xFF121215, 2);
        context.method_25293(BATTLE_BG, margin + 3, top + 3, field_22789 - margin * 2 - 6, battleBottom - top - 6,
                0.0F, 128.0F, 1024, 768, 1024, 1024);
        context.method_25294(margin + 3, top + 3, field_22789 - margin - 3, battleBottom - 3, 0x52102636);
        int y = field_22790 - bottomH;
        ModernRenderer.drawRoundedRectWithBorder(context, margin, y, field_22789 - margin * 2, field_22790 - margin - y, 4, 0xFF0B2033, 0xFF121215, 2);
        ModernRenderer.drawRoundedRectWithBorder(context, shellX + 5, y - 8, shellW - 10, 12, 4, 0xFF2A2A30, 0xFF18181F, 1);
        ModernRenderer.drawCircle(context, shellX + shellW - 24, y - 2, 3, ended ? 0xFFFF3B30 : request == null ? 0xFFFFCC00 : 0xFF34C759);

        context.method_25303(field_22793, "VELNEZA // DS SHOWDOWN", margin + 14, top + 10, 0xFF72E7FF);
        context.method_25303(field_22793, opponentName, field_22789 - margin - field_22793.method_1727(opponentName) - 14, top + 12, 0xFFFFD166);
        String state = ended ? ("CAPTURE".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "CAPTURED" : "CAPTURÉ") : result)
                : request == null ? (LanguageUtil.isEnglish() ? "Synchronizing…" : "Synchronisation…") : (LanguageUtil.isEnglish() ? "Your turn" : "À vous de jouer");
        context.method_25303(field_22793, state, margin + 14, top + 25, "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result) ? 0xFF5CFF9A : ended ? 0xFFFF6B6B : 0xFFFFFFFF);
        String origin = string(battle, "origin");
        String meta = (currentTurn > 0 ? (LanguageUtil.isEnglish() ? "Turn " : "Tour ") + currentTurn : "")
                + (!weather.isBlank() ? (currentTurn > 0 ? " · " : "") + weather : "")
                + (!fieldEffect.isBlank() ? " · " + fieldEffect : "");
        if (!meta.isBlank()) context.method_25300(field_22793, field_22793.method_27523(meta, Math.max(80, field_22789 / 3)), field_22789 / 2, top + 26, 0xFFE8F2F8);
        if (!origin.isBlank()) context.method_25303(field_22793, origin.replace('_', ' '), margin + 14, top + 38, 0xFFB9C7D2);

        // Preview columns are a seventh of the width, between 92 and 132, and the log fills the
        // space between them.
        int previewW = field_22789 >= 460 ? Math.min(132, Math.max(92, field_22789 / 7)) : 0;
        int logLeft = margin + 16 + previewW, logRight = field_22789 - margin - 16 - previewW;
        if (previewW > 0) {
            int playerShake = playerHitTicks > 0 && (playerHitTicks & 1) == 0 ? 3 : 0;
            int opponentShake = opponentHitTicks > 0 && (opponentHitTicks & 1) == 0 ? -3 : 0;
            renderPreview(context, playerPreview, activePublicPokemon(object(publicState, "p1")), margin + 9 + playerShake, top + 44, previewW, battleBottom - top - 48, mouseX, mouseY, LanguageUtil.isEnglish() ? "Your Pokémon" : "Votre Pokémon", playerVisualHp);
            renderPreview(context, opponentPreview, activePublicPokemon(object(publicState, "p2")), field_22789 - margin - previewW - 9 + opponentShake, top + 44, previewW, battleBottom - top - 48, mouseX, mouseY, LanguageUtil.isEnglish() ? "Opponent" : "Adversaire", opponentVisualHp);
        }
        renderTeamPips(context, object(publicState, "p1"), margin + 16, battleBottom - 14, false);
        renderTeamPips(context, object(publicState, "p2"), field_22789 - margin - 16, battleBottom - 14, true);
        // The log shows as many of the newest lines as fit, at least three, at 12 pixels each.
        int logY = top + 50, visible = Math.max(3, (field_22790 - bottomH - logY - 12) / 12);
        for (int i = Math.max(0, log.size() - visible); i < log.size(); i++) {
            String line = field_22793.method_27523(log.get(i), Math.max(80, logRight - logLeft));
            context.method_51433(field_22793, line, logLeft, logY, 0xFFD6E7F5, false); logY += 12;
        }
        if (ended) renderEnded(context, margin, y);
        else if (confirmForfeit) renderForfeit(context, margin, y);
        else if (request != null) renderControls(context, margin, y, mouseX, mouseY);
        if (!error.isBlank()) context.method_25303(field_22793, field_22793.method_27523(error, field_22789 - margin * 2 - 20), margin + 12, field_22790 - margin - 17, 0xFFFF7B7B);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * Fits a 360 by 460 layout into the window, capped at 1.2. Example: 720 by 920 would give 2.0
     * and is capped at 1.2, while 300 by 460 gives about 0.83.
     */
    private float dsScale() { return Math.min(1.20F, Math.min(field_22789 / 360.0F, field_22790 / 460.0F)); }

    private void drawDsTopScreen(class_332 context) {
        // 256×192 DS battle background.
        context.method_25293(BATTLE_BG, -128, -196, 256, 192, 0, 128, 1024, 768, 1024, 1024);
        JsonObject own = object(publicState, "p1");
        JsonObject foe = object(publicState, "p2");
        // The status boxes and bodies follow the animated field visuals rather
        // than the latest server snapshot.
        JsonObject ownPokemon = fieldVisuals[0].displayed;
        JsonObject ownSecond = fieldVisuals[1].displayed;
        JsonObject foePokemon = fieldVisuals[2].displayed;
        JsonObject foeSecond = fieldVisuals[3].displayed;
        // Double battles move slots 0 and 2 toward the centre to make room for the second Pokémon.
        boolean doubles = isDouble();
        // Simulated ground platforms (DS perspective).
        if (shouldDrawPokemonBody(2)) {
            int foeGroundWidth = 22;
            int foeGroundX = doubles ? 30 : 50;
            context.method_25294(foeGroundX, -112, foeGroundX + foeGroundWidth, -108, 0x60000000);
        }
        if (shouldDrawPokemonBody(3)) context.method_25294(70, -102, 92, -98, 0x60000000);
        if (shouldDrawPokemonBody(0)) {
            int ownGroundWidth = doubles ? 30 : 32;
            int ownGroundX = doubles ? -94 : -76;
            context.method_25294(ownGroundX, -37, ownGroundX + ownGroundWidth, -33, 0x60000000);
        }
        if (shouldDrawPokemonBody(1)) context.method_25294(-50, -27, -20, -23, 0x60000000);
        // Opponent at the top (front sprite).
        drawDsPokemonSprite(context, foePokemon, "front", doubles ? 40 : 60, -110, 80, 2, opponentHitTicks, opponentFaintTicks, opponentAttackTicks, opponentFaintTicks > 0 ? 0 : opponentSwitchTicks, false, previousOpponentPokemon != null);
        if (foeSecond != null) drawDsPokemonSprite(context, foeSecond, "front", 80, -100, 74, 3, opponentSecondHitTicks, opponentSecondFaintTicks, opponentSecondAttackTicks, opponentSecondFaintTicks > 0 ? 0 : opponentSecondSwitchTicks, false, previousOpponentSecondPokemon != null);
        // The player is at the bottom (back sprite).
        drawDsPokemonSprite(context, ownPokemon, "back", doubles ? -80 : -60, -35, 100, 0, playerHitTicks, playerFaintTicks, playerAttackTicks, playerFaintTicks > 0 ? 0 : playerSwitchTicks, true, previousPlayerPokemon != null);
        if (ownSecond != null) drawDsPokemonSprite(context, ownSecond, "back", -40, -25, 92, 1, playerSecondHitTicks, playerSecondFaintTicks, playerSecondAttackTicks, playerSecondFaintTicks > 0 ? 0 : playerSecondSwitchTicks, true, previousPlayerSecondPokemon != null);
        // Switch effects draw after the sprites, so the ball and light beams sit on top.
        drawSwitchEffects(context, 2, doubles ? 40 : 60, -110, opponentSwitchTicks, false, previousOpponentPokemon != null);
        if (foeSecond != null || opponentSecondSwitchTicks > 0) drawSwitchEffects(context, 3, 80, -100, opponentSecondSwitchTicks, false, previousOpponentSecondPokemon != null);
        drawSwitchEffects(context, 0, doubles ? -80 : -60, -35, playerSwitchTicks, true, previousPlayerPokemon != null);
        if (ownSecond != null || playerSecondSwitchTicks > 0) drawSwitchEffects(context, 1, -40, -25, playerSecondSwitchTicks, true, previousPlayerSecondPokemon != null);
        renderMoveEffect(context);
        renderCaptureEffect(context);
        for (int slot = 0; slot < 4; slot++) {
            renderProtectEffect(context, slot);
            renderProtectBreakEffect(context, slot);
            renderStatEffect(context, slot);
        }
        // DS status boxes.
        // Opponent boxes: one per onscreen field position.
        if (foePokemon != null && shouldDrawStatusBox(2)) {
            drawDsStatusBox(context, foePokemon, -122 + statusPanelOffset(2, false), -128 - 60, false, opponentVisualHp, fieldVisuals[2].lifecycle);
        }
        if (foeSecond != null && shouldDrawStatusBox(3)) {
            drawDsStatusBox(context, foeSecond, -122 + statusPanelOffset(3, false), -128 - 26, false, opponentSecondVisualHp, fieldVisuals[3].lifecycle);
        }
        // Player boxes: one per onscreen field position.
        if (ownPokemon != null && shouldDrawStatusBox(0)) {
            drawDsStatusBox(context, ownPokemon, 8 + statusPanelOffset(0, true), -28 - 94, true, playerVisualHp, fieldVisuals[0].lifecycle);
        }
        if (ownSecond != null && shouldDrawStatusBox(1)) {
            drawDsStatusBox(context, ownSecond, 8 + statusPanelOffset(1, true), -28 - 54, true, playerSecondVisualHp, fieldVisuals[1].lifecycle);
        }
        // The team pips move up when the side has a second Pokémon on the field, to clear its
        // status box.
        drawDsTeamPips(context, own, 116, ownSecond == null ? (pokeAdventure ? -76 : -80) : -50, true);
        drawDsTeamPips(context, foe, -116, foeSecond == null ? -150 : -117, false);
        drawDsHazards(context, foe, 122, -139, true);
        drawDsHazards(context, own, -122, -59, false);
        // Message card.
        context.method_25294(-126, -46, 126, -6, 0xFFFFFFFF);
        context.method_49601(-126, -46, 252, 40, 0xFF181820);
        context.method_49601(-124, -44, 248, 36, 0xFFD6A84A);
        List<class_5481> logLines = new ArrayList<>();
        String adventureNarrative = pokeAdventure ? adventureDialogue() : "";
        if (!adventureNarrative.isBlank()) logLines.addAll(field_22793.method_1728(class_2561.method_43470(adventureNarrative), 236));
        // When an adventure narrative shows, the loop starts at the end of the log, so no log
        // lines follow it.
        for (int i = adventureNarrative.isBlank() ? Math.max(0, log.size() - 5) : log.size(); i < log.size(); i++) {
            // Formatting codes of the form § plus one character are stripped before wrapping.
            String raw = log.get(i).replaceAll("§.", "");
            logLines.addAll(field_22793.method_1728(class_2561.method_43470(raw), 236));
        }
        // The idle prompt appears only when nothing else is written, nothing plays, nothing is
        // being sent, and a request is waiting.
        if (logLines.isEmpty() && !presentationBusy() && !sending && request != null) {
            logLines.addAll(field_22793.method_1728(class_2561.method_43470(LanguageUtil.isEnglish() ? "What will your Pokémon do?" : "Que doit faire votre Pokémon ?"), 236));
        }
        int lineY = -40;
        // Only the last two wrapped lines fit the card.
        for (int i = Math.max(0, logLines.size() - 2); i < logLines.size(); i++) {
            context.method_51430(field_22793, logLines.get(i), -118, lineY, 0xFF202020, false);
            lineY += 15;
        }
        // Turn, weather and field effect line.
        String meta = (currentTurn > 0 ? (LanguageUtil.isEnglish() ? "Turn " : "Tour ") + currentTurn : "")
                + (!weather.isBlank() ? " · " + weather : "")
                + (!fieldEffect.isBlank() ? " · " + fieldEffect : "");
        if (!meta.isBlank()) context.method_25300(field_22793, field_22793.method_27523(meta, 220), 0, -193, -1);
    }

    /** Renders a Pokemon at its DS position with optional hit/death/switch animation. */
    private void drawDsPokemonSprite(class_332 context, JsonObject pokemon, String facing, int cx, int yb, int maxSize,
                                     int fieldSlot, int hitTicks, int faintTicks,
                                     int attackTicks, int switchTicks, boolean ownSide, boolean hasOutgoing) {
        if (pokemon == null) return;
        // A fainted Pokémon stays drawn only while its faint animation runs.
        if (booleanValue(pokemon, "fainted") && faintTicks <= 0) return;
        // Blink the fighter when it loses HP.
        if (hitTicks > 0 && (hitTicks & 1) == 0) return;
        // The opponent in slot 2 is hidden during the capture phases that hide it, and for good
        // after a catch.
        if (fieldSlot == 2 && (captureHidesTarget() || capturedVisual)) return;
        // Adventure battles take sprites from their own loader; other battles use
        // DsBattleSpriteRepository.
        DsBattleSpriteRepository.SpriteInfo info = pokeAdventure
                ? PokeAdventureBattleSpriteLoader.get(spriteKey(pokemon), facing, booleanValue(pokemon, "shiny"))
                : DsBattleSpriteRepository.findByKey(spriteKey(pokemon), facing, booleanValue(pokemon, "shiny"));
        if (info == null) {
            // Without a loadable sprite, release a pending wild appearance after a
            // timeout instead of keeping the presentation waiting forever.
            if (pokeAdventure && fieldSlot == 2 && wildAppearancePending
                    && VelneZaTime.monotonicMillis() - wildAssetWaitAt >= 1_500) {
                wildAppearancePending = false;
                wildArrivalAt = -1;
                VelneZaMod.LOGGER.warn(
                        "[PokeAdventure] Wild sprite unavailable; presentation released: {}",
                        spriteKey(pokemon)
                );
            }
            if (pokeAdventure) context.method_25300(field_22793, "?", cx, yb - 40, 0xFFFFFFFF);
            return;
        }
        // The wild emergence clock starts on the first frame a sprite is actually available.
        if (pokeAdventure && wildEncounter && fieldSlot == 2 && wildAppearancePending) {
            wildAppearancePending = false;
            wildArrivalAt = VelneZaTime.monotonicMillis();
        }
        int native_ = info.height(); // square frame, height = side
        float switchScale = 1f;
        // Example: with 33 ticks left in the recall half the sprite is drawn at half size. In the
        // send-out half, with 6 ticks left, arrival is 0.727, which is past the 0.48 threshold,
        // and the scale is about 0.59.
        if (switchTicks > 22) {
            if (!hasOutgoing) return;
            switchScale = Math.max(0f, (switchTicks - 22) / 22f);
        } else if (switchTicks > 0) {
            float about = (22 - switchTicks) / 22f;
            if (about < 0.48f) return;
            switchScale = Math.min(1f, (about - 0.48f) / 0.42f);
        }
        // Over 600 ms the wild sprite shrinks from 18 percent oversize and rises from below the
        // ground line.
        float wildForm = pokeAdventure && wildEncounter && fieldSlot == 2 && wildArrivalAt >= 0
                ? Math.min(1f, (VelneZaTime.monotonicMillis() - wildArrivalAt) / 600f)
                : 1f;
        if (wildForm < 1f) switchScale *= 1f + 0.18f * (1f - wildForm);
        int draw = Math.max(1, Math.round(Math.min(maxSize, native_) * switchScale));
        // Sprite sheets advance one frame every 80 ms of wall-clock time.
        int frame = (int) ((System.currentTimeMillis() / 80) % info.totalFrames());
        float attackPhase = attackTicks > 0 ? (12 - attackTicks) / 12f : 0f;
        // The lunge follows half a sine wave: with 6 of 12 ticks left it reaches the full 12
        // units, toward the opponent's side.
        int lunge = attackTicks > 0 ? Math.round((float) Math.sin(attackPhase * Math.PI)
            * (ownSide ? 12 : -12)) : 0;
        // A fainting sprite sinks 4 units per tick played, reaching 108 units at the end of 28
        // ticks.
        int sink = faintTicks > 0 ? (28 - faintTicks) * 4 : 0;
        int shake = hitTicks > 0 ? ((hitTicks & 1) == 0 ? -3 : 3) : 0;
        int x = cx - draw / 2 + lunge + shake;
        int y = yb - draw + sink + Math.round((1f - wildForm) * draw);

        float moveAlpha = 1f;
        String moveFamily = currentMoveFamilyForField(fieldSlot);
        // While its own two-turn move plays, the Pokémon rises, sinks or slides and fades
        // according to the move family, peaking mid-animation.
        if (!moveFamily.isBlank()) {
            int duration = Math.max(1, movePresentationDuration(currentPresentationEvent));
            float phase = Math.max(0, Math.min(1, (float) (duration - presentationTicks) / duration));
            float arc = (float) Math.sin(phase * Math.PI);
            if ("two_turn_air".equals(moveFamily)) y -= Math.round(arc * 42);
            else if ("two_turn_ground".equals(moveFamily)) y += Math.round(arc * 30);
            else if ("two_turn_water".equals(moveFamily)) y += Math.round(arc * 20);
            else if ("two_turn_phase".equals(moveFamily)) x += Math.round((ownSide ? 1 : -1) * arc * 12);
            moveAlpha = Math.max(0.08f, 1f - arc * ("two_turn_phase".equals(moveFamily) ? 0.92f : 0.75f));
        }
        // The sprite is drawn with the lower of the move fade and the switch fade, which never
        // goes below 0.15. The shader colour is reset afterwards.
        float alpha = Math.min(moveAlpha, switchTicks > 0 ? Math.max(0.15f, switchScale) : 1f);
        if (alpha < 0.999f) RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        if (wildForm < 1f) {
            // Wild emergence: only the part of the sprite above the floor is drawn.
            int visibleHeight = Math.max(0, Math.min(draw, yb - y));
            if (visibleHeight > 0) {
                // The texture region is cropped by the same fraction as the visible height, so the
                // part still below ground is not drawn.
                int sourceHeight = Math.round(native_ * ((float) visibleHeight / draw));
                context.method_25293(info.id(), x, y, draw, visibleHeight,
                        frame * native_, 0, native_, sourceHeight, info.width(), info.height());
            }
        } else {
            context.method_25293(info.id(), x, y, draw, draw, frame * native_, 0, native_, native_, info.width(), info.height());
        }
        if (!string(pokemon, "terastallized").isBlank()) drawTeraCrystalOverlay(context, pokemon, cx, yb - draw, Math.max(18, draw));
        if (alpha < 0.999f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** Two-turn move family animating the given field slot, or an empty string. */
    private String currentMoveFamilyForField(int fieldSlot) {
        if (currentPresentationEvent == null || !"MOVE".equals(string(currentPresentationEvent, "type"))) return "";
        JsonArray args = currentPresentationEvent.has("args") && currentPresentationEvent.get("args").isJsonArray()
            ? currentPresentationEvent.getAsJsonArray("args") : new JsonArray();
        if (args.isEmpty() || fieldSlot(args.get(0).getAsString()) != fieldSlot) return "";
        String family = string(object(currentPresentationEvent, "animation"), "family");
        return family.startsWith("two_turn_") ? family : "";
    }

    /** Tera crystal sparkles drawn in the Tera type's color. */
    private void drawTeraCrystalOverlay(class_332 context, JsonObject pokemon, int centerX, int topY, int size) {
        String type = string(pokemon, "terastallized");
        if (type.isBlank()) type = string(pokemon, "tera_type");
        int primary = dsTypeColor(type);
        // Five sparkles orbit the sprite, with their angle advancing every 120 ms, plus a fixed
        // crest above its top.
        long time = System.currentTimeMillis() / 120L;
        for (int i = 0; i < 5; i++) {
            double drift = time * 0.23 + i * Math.PI * 0.4;
            int orbitX = centerX + (int) Math.round(Math.cos(drift) * Math.max(8, size / 2 + 3));
            int orbitY = topY + size / 2 + (int) Math.round(Math.sin(drift) * Math.max(5, size / 4));
            int glow = 0xA0 << 24 | (primary & 0xFFFFFF);
            context.method_25294(orbitX - 1, orbitY - 3, orbitX + 2, orbitY + 4, glow);
            context.method_25294(orbitX - 3, orbitY - 1, orbitX + 4, orbitY + 2, glow);
        }
        int topTeraY = topY - 5;
        context.method_25294(centerX - 2, topTeraY - 5, centerX + 3, topTeraY + 1, 0xC0E9FCFF);
        context.method_25294(centerX - 5, topTeraY - 2, centerX + 6, topTeraY, 0xA0BFEFFF);
    }

    /**
     * Species used for display and sprites: battle_species first, then species, then base_species.
     */
    private static String renderSpecies(JsonObject pokemon) {
        String species = string(pokemon, "battle_species");
        if (species.isBlank()) species = string(pokemon, "species");
        if (species.isBlank()) species = string(pokemon, "base_species");
        return species;
    }

    /**
     * Sprite key order: sprite_key, pokemon_sprite_key, lw_sprite_key, then renderSpecies. It
     * works for both Pokémon objects and event objects.
     */
    private static String spriteKey(JsonObject pokemon) {
        String key = string(pokemon, "sprite_key");
        if (key.isBlank()) key = string(pokemon, "pokemon_sprite_key");
        if (key.isBlank()) key = string(pokemon, "lw_sprite_key");
        return key.isBlank() ? renderSpecies(pokemon) : key;
    }

    /**
     * Light effects for a switch. In the recall half, when there is an outgoing Pokémon, a beam
     * and a shrinking circle grow over 22 ticks. In the send-out half the ball arcs in from the
     * side's edge during the first 58 percent of progress, disappears at 72 percent, and a light
     * burst opens from 48 percent, the same point at which the sprite appears.
     */
    private void drawSwitchEffects(class_332 context, int fieldSlot, int cx, int yb, int switchTicks, boolean ownSide,
                                  boolean hasOutgoing) {
        if (switchTicks <= 0) return;
        boolean returning = switchTicks > 22;
        if (returning) {
            if (!hasOutgoing) return;
            float returnProgress = (44 - switchTicks) / 22f;
            int y = yb - 40;
            int alpha = Math.max(0, Math.min(220, Math.round(returnProgress * 220)));
            int red = alpha << 24 | 0xFFF3F3;
            context.method_25294(cx - 2, y - 28, cx + 2, yb, red);
            ModernRenderer.drawCircle(context, cx, y, Math.max(2, Math.round(18f * returnProgress)), ((Math.max(0, 150 - alpha / 2) & 0xFF) << 24) | 0xFF5A5F);
            return;
        }
        float progress = (22 - switchTicks) / 22f;
        float targetX = cx;
        float targetY = yb - 34;
        float startX = ownSide ? -124 : 124;
        float startY = ownSide ? -18 : -178; // player: bottom → enemy: top
        float flight = Math.min(1f, progress / 0.58f);
        float x = lerp(startX, targetX, flight);
        float y = lerp(startY, targetY, flight) - (float) Math.sin(flight * Math.PI) * (ownSide ? 34 : 22);
        if (progress < 0.72f) drawSwitchPokeball(context, Math.round(x), Math.round(y), progress);
        if (progress >= 0.48f) {
            float emergence = Math.min(1f, (progress - 0.48f) / 0.42f);
            int white = Math.max(0, Math.round((1f - emergence) * 180));
            ModernRenderer.drawCircle(context, cx, Math.round(targetY), 5 + Math.round(emergence * 26), (white << 24) | 0xF7FBFF);
            int beam = Math.max(0, Math.round((1f - emergence) * 150));
            context.method_25294(cx - 1, Math.round(targetY) - 28, cx + 2, yb, (beam << 24) | 0xFFFFFF);
        }
    }

    /**
     * Hazard badges for a side, such as SR, SP×2, TS or WEB, each sized to its text. Right-aligned
     * rows grow leftwards from startX.
     */
    private void drawDsHazards(class_332 context, JsonObject side, int startX, int y, boolean rightAligned) {
        JsonObject conditions = object(side, "side_conditions");
        if (conditions == null) return;
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (intValue(conditions, "stealth_rock", 0) > 0) {
            labels.add("SR");
            colors.add(0xFFB69A63);
        }
        int spikes = intValue(conditions, "spikes", 0);
        if (spikes > 0) {
            labels.add("SP" + (spikes > 1 ? "×" + spikes : ""));
            colors.add(0xFFD4B36A);
        }
        int toxic = intValue(conditions, "toxic_spikes", 0);
        if (toxic > 0) {
            labels.add("TS" + (toxic > 1 ? "×" + toxic : ""));
            colors.add(0xFF9B59B6);
        }
        if (intValue(conditions, "sticky_web", 0) > 0) {
            labels.add("WEB");
            colors.add(0xFFE8E8E8);
        }
        if (labels.isEmpty()) return;
        int width = 0;
        for (String label : labels) width += field_22793.method_1727(label) + 9;
        width += Math.max(0, labels.size() - 1) * 2;
        int x = rightAligned ? startX - width : startX;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            int visualWidth = field_22793.method_1727(label) + 9;
            int color = colors.get(i);
            context.method_25294(x, y, x + visualWidth, y + 11, 0xD0101218);
            context.method_49601(x, y, visualWidth, 11, color);
            context.method_51433(field_22793, label, x + 4, y + 2, color, false);
            x += visualWidth + 2;
        }
    }

    private void drawSwitchPokeball(class_332 drawContext, int x, int y, float progress) {
        // The ball bounces four times over the flight, two units at most, with the icon drawn on
        // top of the simple shape.
        int bounce = Math.round((float) Math.sin(progress * Math.PI * 8.0D) * 2.0F);
        ModernRenderer.drawCircle(drawContext, x + bounce, y, 6, 0xFFF5F5F5);
        drawContext.method_25294(x - 6 + bounce, y - 6, x + 7 + bounce, y, 0xFFE53935);
        drawContext.method_25294(x - 6 + bounce, y - 1, x + 7 + bounce, y + 1, 0xFF202020);
        drawContext.method_25293(POKEBALL_TEXTURE, x - 7 + bounce, y - 7,
                14, 14, 0, 0, 16, 16, 16, 16);
    }

    /**
     * Ball texture for a capture. pokeballs_master has no texture here and is drawn from shapes in
     * drawCaptureBall.
     */
    private static net.minecraft.class_2960 captureBallTexture(String id) {
        String key = id == null ? "" : id;
        return switch (key) {
            case "pokeballs_super" -> net.minecraft.class_2960.method_60655("velneza",
                    "textures/gui/icons/pokeballs_super.png");
            case "pokeballs_hyper" -> net.minecraft.class_2960.method_60655("velneza",
                    "textures/gui/icons/pokeballs_hyper.png");
            default -> POKEBALL_TEXTURE;
        };
    }

    /**
     * Draws a capture ball centred on x and y, rotated by the given degrees when that is not near
     * zero, inside its own pose push and pop.
     */
    private void drawCaptureBall(class_332 drawContext, float x, float y, float rotation,
                                 int radius, String ballType) {
        drawContext.method_51448().method_22903();
        drawContext.method_51448().method_46416(x, y, 0);
        if (Math.abs(rotation) > 0.01F)
            drawContext.method_51448().method_22907(class_7833.field_40718.rotationDegrees(rotation));
        if ("pokeballs_master".equals(ballType)) {
            ModernRenderer.drawCircle(drawContext, 0, 0, radius, 0xFFF5F5F5);
            drawContext.method_25294(-radius, -radius, radius + 1, 0, 0xFF6A1B9A);
            drawContext.method_25294(-radius, -1, radius + 1, 2, 0xFF202020);
            ModernRenderer.drawCircle(drawContext, 0, 0, Math.max(2, radius / 3), 0xFFE8E8E8);
            drawContext.method_51433(this.field_22793, "M", -3, -radius + 1, 0xFFFFFFFF, false);
        } else {
            int size = radius * 2;
            drawContext.method_25293(captureBallTexture(ballType), -radius, -radius, size, size,
                    0, 0, 64, 64, 64, 64);
        }
        drawContext.method_51448().method_22909();
    }

    /**
     * Draws the capture timeline. FLIGHT arcs the ball from the left edge to above the target
     * while it spins two turns. ABSORB lowers it with a fading glow, and REST, PAUSE and WOBBLE
     * keep it on the ground, tilting during wobbles. The final phase shows rings and sparks on a
     * catch, or a flash and two ball halves flying apart on an escape.
     */
    private void renderCaptureEffect(class_332 drawContext) {
        JsonObject event = captureEvent();
        if (event == null || captureClock == null)
            return;
        String ballType = string(event, "pokeball_type");
        boolean caught = captureCaught(event);
        float centerX = isDouble() ? 40.0F : 60.0F;
        float centerY = -110.0F;
        float iconX = -118.0F;
        float iconY = centerY - 13.0F;
        float progress = captureClock.progress(VelneZaTime.monotonicMillis());
        PokeAdventureCaptureTimeline.Phase phase = captureClock.phase();
        if (phase == PokeAdventureCaptureTimeline.Phase.FLIGHT) {
            float x = lerp(iconX, centerX, progress);
            float y = lerp(-28.0F, centerY - 30.0F, progress)
                    - (float) Math.sin(progress * Math.PI) * 46.0F;
            drawCaptureBall(drawContext, x, y, progress * 720.0F, 8, ballType);
            return;
        }
        if (phase == PokeAdventureCaptureTimeline.Phase.ABSORB) {
            float y = lerp(centerY - 30.0F, iconY, progress);
            drawCaptureBall(drawContext, centerX, y, 0.0F, 8, ballType);
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(centerY - 30.0F),
                    Math.max(2, Math.round(30.0F * (1.0F - progress))),
                    (Math.round(210.0F * (1.0F - progress)) << 24) | 0xFFF6C8);
            return;
        }
        if (phase == PokeAdventureCaptureTimeline.Phase.REST
                || phase == PokeAdventureCaptureTimeline.Phase.PAUSE
                || phase == PokeAdventureCaptureTimeline.Phase.WOBBLE) {
            // Each wobble tilts up to 24 degrees and back, with the direction alternating between
            // even and odd wobbles.
            float tilt = phase == PokeAdventureCaptureTimeline.Phase.WOBBLE
                    ? (float) Math.sin(progress * Math.PI * 2.0) * 24.0F
                            * (captureClock.wobble() % 2 == 0 ? 1 : -1)
                    : 0.0F;
            drawCaptureBall(drawContext, centerX + tilt * 0.18F, iconY, tilt, 8, ballType);
            // Contact shadow under the resting ball.
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(iconY) + 7,
                    7, 0x40000000);
            return;
        }
        if (caught) {
            drawCaptureBall(drawContext, centerX, iconY, 0.0F, 8, ballType);
            // Contact shadow under the closed ball.
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(iconY) + 7,
                    7, 0x40000000);
            // Capture burst: expanding rings, then sparks.
            for (int ring = 0; ring < 3; ring++) {
                // The three rings start a third of the progress apart, and each fades as it
                // expands.
                float local = Math.max(0.0F, Math.min(1.0F, progress * 3.0F - ring));
                if (local <= 0.0F || local >= 1.0F)
                    continue;
                int ringAlpha = Math.round((1.0F - local) * 200.0F);
                ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(iconY),
                        4 + Math.round(local * 26.0F),
                        (ringAlpha << 24) | 0xFFE08A);
            }
            for (int spark = 0; spark < 6; spark++) {
                double ang = spark * Math.PI / 3.0 + progress * 2.4;
                int dist = 6 + Math.round(progress * 26.0F);
                int sx = Math.round(centerX + (float) Math.cos(ang) * dist);
                int sy = Math.round(iconY + (float) Math.sin(ang) * dist * 0.7F);
                int sparkAlpha = Math.max(0, Math.round((1.0F - progress) * 235.0F));
                drawContext.method_25294(sx - 1, sy - 3, sx + 2, sy + 4,
                        (sparkAlpha << 24) | 0xFFF3B0);
                drawContext.method_25294(sx - 3, sy - 1, sx + 4, sy + 2,
                        (sparkAlpha << 24) | 0xFFF3B0);
            }
        } else {
            // Escape: a red flash, and the ball splits into two halves flying apart.
            int alpha = Math.max(0, Math.round((1.0F - progress) * 220.0F));
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(iconY),
                    4 + Math.round(progress * 24.0F), (alpha << 24) | 0xFF6B6B);
            if (progress < 0.70F) {
                float split = progress * 26.0F;
                drawCaptureBall(drawContext, centerX - split, iconY - split * 0.6F,
                        -progress * 260.0F, 5, ballType);
                drawCaptureBall(drawContext, centerX + split, iconY - split * 0.4F,
                        progress * 260.0F, 5, ballType);
            }
        }
    }

    /**
     * Draws the move effect. The attacker is the first argument and the target the third; a
     * missing target, or an animation aimed at self, uses the attacker. A target that is not a
     * protocol reference becomes the first slot of the other side. Example: p2a attacking with a
     * non-protocol target aims at p1a. generic and blank families draw nothing.
     */
    private void renderMoveEffect(class_332 drawContext) {
        if (currentPresentationEvent == null
                || !"MOVE".equals(string(currentPresentationEvent, "type")))
            return;
        JsonObject animation = object(currentPresentationEvent, "animation");
        String family = string(animation, "family");
        if (family.isBlank() || "generic".equals(family))
            return;

        JsonArray args = currentPresentationEvent.has("args")
                && currentPresentationEvent.get("args").isJsonArray()
                ? currentPresentationEvent.getAsJsonArray("args") : new JsonArray();
        String attacker = args.isEmpty() ? "p1a" : args.get(0).getAsString();
        String target = args.size() > 2 ? args.get(2).getAsString() : "";
        String rawTarget = string(animation, "target").toLowerCase(Locale.ROOT);
        if (target.isBlank() || rawTarget.contains("self"))
            target = attacker;
        else if (!target.toLowerCase(Locale.ROOT).startsWith("p"))
            target = attacker.toLowerCase(Locale.ROOT).startsWith("p2") ? "p1a" : "p2a";
        float[] start = fieldCenter(fieldSlot(attacker));
        float[] end = fieldCenter(fieldSlot(target));
        int duration = Math.max(1, movePresentationDuration(currentPresentationEvent));
        float progress = Math.max(0.0F, Math.min(1.0F,
                (float) (duration - presentationTicks) / duration));
        int moveColor = dsTypeColor(string(animation, "type"));

        switch (family) {
            case "heal" -> drawHealingEffect(drawContext, start, progress, 0xFF68E58B);
            case "protect" -> drawProtectBarrier(drawContext, end[0], end[1], progress,
                    0xFF5DE2E7);
            case "contact", "punch", "bite", "slash" -> drawContactEffect(drawContext, start,
                    end, progress, moveColor, family);
            case "drain" -> drawDrainEffect(drawContext, start, end, progress, moveColor);
            case "wind" -> drawWindEffect(drawContext, start, end, progress, moveColor);
            case "swords_dance" -> drawSwordsDance(drawContext, start[0], start[1], progress);
            case "dance", "stat_change" -> drawOrbit(drawContext, start[0], start[1],
                    progress, moveColor);
            case "sound" -> drawSoundEffect(drawContext, start, end, progress, moveColor);
            case "earthquake" -> drawEarthquakeEffect(drawContext, progress, moveColor);
            case "rockfall" -> drawRockfallEffect(drawContext, end, progress, moveColor);
            case "explosion" -> drawBurstEffect(drawContext, end[0], end[1], progress, moveColor);
            case "hazard", "weather", "terrain", "status" -> drawOrbit(drawContext, end[0],
                    end[1], progress, moveColor);
            case "two_turn_air", "two_turn_ground", "two_turn_water",
                    "two_turn_phase" -> drawOrbit(drawContext, start[0], start[1],
                            progress, moveColor);
            default -> drawProjectileEffect(drawContext, start, end, progress, moveColor,
                    "pulse".equals(family) || family.startsWith("elemental_"));
        }
    }

    /**
     * The first 45 percent sends a charged projectile to the target, and the rest sends a green
     * stream back with healing particles on the user.
     */
    private void drawDrainEffect(class_332 drawContext, float[] start, float[] end,
                                 float progress, int moveColor) {
        if (progress <= 0.45F) {
            drawProjectileEffect(drawContext, start, end, progress / 0.45F, moveColor, true);
            return;
        }
        float inherentProgress = (progress - 0.45F) / 0.55F;
        drawProjectileEffect(drawContext, end, start, inherentProgress, 0xFF68E58B, true);
        drawHealingEffect(drawContext, start, inherentProgress, 0xFF68E58B);
    }

    /**
     * The shield's progress is measured against 34 ticks, so a 28-tick shield starts partway
     * through the bloom.
     */
    private void renderProtectEffect(class_332 drawContext, int fieldSlot) {
        int remaining = protectEffectTicks[fieldSlot];
        if (remaining <= 0)
            return;
        float progress = 1.0F - remaining / 34.0F;
        float[] center = fieldCenter(fieldSlot);
        drawProtectBarrier(drawContext, center[0], center[1], progress, 0xFF5DE2E7);
    }

    /**
     * Eight shards fly outward over 18 ticks and fade as they go.
     */
    private void renderProtectBreakEffect(class_332 drawContext, int fieldSlot) {
        int remaining = protectBreakTicks[fieldSlot];
        if (remaining <= 0)
            return;
        float[] center = fieldCenter(fieldSlot);
        float progress = 1.0F - remaining / 18.0F;
        int alpha = Math.max(0, Math.round((1.0F - progress) * 220.0F));
        int color = (alpha << 24) | 0x5DE2E7;
        for (int shard = 0; shard < 8; shard++) {
            double angle = shard * Math.PI / 4.0;
            float inner = 8.0F + progress * 9.0F;
            float outer = 17.0F + progress * 22.0F;
            drawPixelLine(drawContext, center[0] + (float) Math.cos(angle) * inner,
                    center[1] + (float) Math.sin(angle) * inner,
                    center[0] + (float) Math.cos(angle) * outer,
                    center[1] + (float) Math.sin(angle) * outer, color, 2);
        }
    }

    /**
     * Stat markers: red arrows rise for a boost, blue arrows fall for a drop, and neutral crosses
     * bob for a reset. The glyph count is 2 plus the stage count, at most 5; two stages give four
     * arrows spread over 44 units.
     */
    private void renderStatEffect(class_332 drawContext, int fieldSlot) {
        int remaining = statEffectTicks[fieldSlot];
        if (remaining <= 0)
            return;
        float[] center = fieldCenter(fieldSlot);
        float progress = 1.0F - remaining / 28.0F;
        int direction = statEffectDirections[fieldSlot];
        int baseColor = direction > 0 ? 0xFFFF5C4D
                : direction < 0 ? 0xFF4E7DFF : 0xFFE7E7EE;
        int alpha = Math.max(0, Math.round((1.0F - progress) * 255.0F));
        int color = (alpha << 24) | (baseColor & 0xFFFFFF);
        int glyphs = Math.min(5, 2 + statEffectStages[fieldSlot]);
        for (int index = 0; index < glyphs; index++) {
            float phase = (progress + index * 0.17F) % 1.0F;
            int x = Math.round(center[0] - 22.0F + index
                    * (44.0F / Math.max(1, glyphs - 1)));
            int y = Math.round(center[1] + (direction >= 0
                    ? 25.0F - phase * 48.0F : -25.0F + phase * 48.0F));
            if (direction == 0)
                drawStatResetMarker(drawContext, x,
                        Math.round(center[1] - 4.0F + phase * 8.0F), color);
            else
                drawStatArrow(drawContext, x, y, direction > 0, color);
        }
        String label = statEffectLabels[fieldSlot];
        if (!label.isBlank())
            drawContext.method_25300(this.field_22793, label,
                    Math.round(center[0]), Math.round(center[1] - 35.0F), color);
    }

    private static void drawStatArrow(class_332 drawContext, int x, int y, boolean up,
                                      int color) {
        drawContext.method_25294(x - 1, y - 5, x + 2, y + 6, color);
        if (up) {
            drawContext.method_25294(x - 5, y - 4, x + 6, y, color);
        } else {
            drawContext.method_25294(x - 5, y, x + 6, y + 5, color);
        }
    }

    private static void drawStatResetMarker(class_332 drawContext, int x, int y,
                                            int color) {
        drawContext.method_25294(x - 5, y - 1, x + 6, y + 2, color);
        drawContext.method_25294(x - 1, y - 5, x + 2, y + 6, color);
    }

    /**
     * Three concentric rings plus a cross, which swell and shrink once over the animation while
     * the alpha fades but stays at least 35.
     */
    private void drawProtectBarrier(class_332 drawContext, float x, float y,
                                    float progress, int baseColor) {
        float bloom = (float) Math.sin(Math.min(1.0F, progress) * Math.PI);
        int alpha = Math.max(35, Math.round((1.0F - progress * 0.65F) * 190.0F));
        int color = (alpha << 24) | (baseColor & 0xFFFFFF);
        int radius = 18 + Math.round(bloom * 12.0F);
        for (int layer = 0; layer < 3; layer++) {
            ModernRenderer.drawCircle(drawContext, Math.round(x), Math.round(y),
                    radius - layer * 3,
                    (Math.max(15, alpha - layer * 45) << 24) | (baseColor & 0xFFFFFF));
        }
        drawContext.method_25294(Math.round(x - radius), Math.round(y - 1.0F),
                Math.round(x + radius), Math.round(y + 2.0F), color);
        drawContext.method_25294(Math.round(x - 1.0F), Math.round(y - radius),
                Math.round(x + 2.0F), Math.round(y + radius), color);
    }

    /**
     * Two blades circle the user on opposite sides, making one full turn per animation.
     */
    private void drawSwordsDance(class_332 drawContext, float x, float y,
                                 float progress) {
        float phase = progress * (float) Math.PI * 2.0F;
        for (int sword = 0; sword < 2; sword++) {
            float side = sword == 0 ? 1.0F : -1.0F;
            float sx = x + (float) Math.cos(phase + sword * Math.PI) * 20.0F;
            float sy = y - 12.0F + (float) Math.sin(phase + sword * Math.PI) * 12.0F;
            drawPixelLine(drawContext, sx - 8.0F * side, sy + 10.0F,
                    sx + 8.0F * side, sy - 10.0F, 0xFFF4F4FF, 3);
            drawPixelLine(drawContext, sx - 4.0F * side, sy + 5.0F,
                    sx + 4.0F * side, sy + 9.0F, 0xFFFFD166, 2);
        }
    }

    /**
     * Contact effects travel to the target during the first 65 percent and then stay there. Slash
     * draws crossing streaks, bite draws upper and lower jaws, and other contact moves draw a
     * burst, in a fixed colour for punches.
     */
    private void drawContactEffect(class_332 drawContext, float[] start, float[] end,
                                   float progress, int color, String family) {
        float strikeProgress = Math.min(1.0F, progress / 0.65F);
        float x = lerp(start[0], end[0], strikeProgress);
        float y = lerp(start[1], end[1], strikeProgress);
        if ("slash".equals(family)) {
            drawPixelLine(drawContext, x - 15.0F, y + 13.0F, x + 15.0F, y - 13.0F,
                    0xFFF8F8FF, 3);
            drawPixelLine(drawContext, x - 10.0F, y - 12.0F, x + 12.0F, y + 8.0F, color, 2);
        } else if ("bite".equals(family)) {
            drawContext.method_25294(Math.round(x - 17.0F), Math.round(y - 14.0F),
                    Math.round(x + 18.0F), Math.round(y - 9.0F), color);
            drawContext.method_25294(Math.round(x - 17.0F), Math.round(y + 9.0F),
                    Math.round(x + 18.0F), Math.round(y + 14.0F), color);
        } else
            drawBurstEffect(drawContext, x, y, progress, "punch".equals(family)
                    ? 0xFFFFD166 : color);
    }

    /**
     * A trail of particles, each 0.07 progress behind the one before, reaching the target slightly
     * before the end. Charged projectiles use seven larger, wavier particles instead of five.
     */
    private void drawProjectileEffect(class_332 drawContext, float[] start, float[] end,
                                      float progress, int color, boolean charged) {
        int count = charged ? 7 : 5;
        for (int index = 0; index < count; index++) {
            float local = Math.max(0.0F, Math.min(1.0F, progress * 1.35F - index * 0.07F));
            int x = Math.round(lerp(start[0], end[0], local));
            int y = Math.round(lerp(start[1], end[1], local)
                    + (float) Math.sin((local + index) * Math.PI * 2.0) * (charged ? 4 : 2));
            ModernRenderer.drawCircle(drawContext, x, y, Math.max(2, (charged ? 6 : 4) - index / 2),
                    color);
        }
    }

    /**
     * Four rings travel to the target, staggered by 0.16 progress each and growing in size.
     */
    private void drawSoundEffect(class_332 drawContext, float[] start, float[] end,
                                 float progress, int color) {
        for (int ring = 0; ring < 4; ring++) {
            float local = Math.max(0.0F, Math.min(1.0F, progress * 1.4F - ring * 0.16F));
            int x = Math.round(lerp(start[0], end[0], local));
            int y = Math.round(lerp(start[1], end[1], local));
            ModernRenderer.drawCircle(drawContext, x, y, 4 + ring * 3, 0x90000000 | (color & 0xFFFFFF));
        }
    }

    /**
     * Five streaks cycle from user to target, spaced vertically and out of phase.
     */
    private void drawWindEffect(class_332 drawContext, float[] start, float[] end,
                                float progress, int color) {
        for (int line = 0; line < 5; line++) {
            float local = (progress + line * 0.13F) % 1.0F;
            int x = Math.round(lerp(start[0], end[0], local));
            int y = Math.round(lerp(start[1], end[1], local) + (line - 2) * 5);
            drawContext.method_25294(x - 10, y, x + 11, y + 2, 0xB0000000 | (color & 0xFFFFFF));
        }
    }

    /**
     * The cracks span the whole field line rather than a slot, shaking horizontally six times over
     * the animation.
     */
    private void drawEarthquakeEffect(class_332 drawContext, float progress, int color) {
        int shake = Math.round((float) Math.sin(progress * Math.PI * 12.0) * 5.0F);
        for (int crack = 0; crack < 7; crack++) {
            int x = -105 + crack * 34 + shake;
            drawPixelLine(drawContext, x, -30.0F, x + (crack % 2 == 0 ? 10 : -10), -16.0F,
                    0xD0000000 | (color & 0xFFFFFF), 2);
        }
    }

    /**
     * Seven rocks fall repeatedly onto the target, spread over 48 units.
     */
    private void drawRockfallEffect(class_332 drawContext, float[] target, float progress,
                                    int color) {
        for (int rock = 0; rock < 7; rock++) {
            float local = (progress * 1.3F + rock * 0.11F) % 1.0F;
            int x = Math.round(target[0] - 24.0F + (rock * 17) % 48);
            int y = Math.round(target[1] - 58.0F + local * 65.0F);
            ModernRenderer.drawCircle(drawContext, x, y, 3 + (rock % 3), color);
        }
    }

    /**
     * Ten dots spread out and come back over the animation.
     */
    private void drawBurstEffect(class_332 drawContext, float x, float y,
                                 float progress, int color) {
        float radius = (float) Math.sin(Math.min(1.0F, progress) * Math.PI);
        for (int ray = 0; ray < 10; ray++) {
            double angle = ray * Math.PI * 2.0 / 10.0;
            float distance = 5.0F + radius * 24.0F;
            int px = Math.round(x + (float) Math.cos(angle) * distance);
            int py = Math.round(y + (float) Math.sin(angle) * distance);
            ModernRenderer.drawCircle(drawContext, px, py, 2 + (ray % 2), color);
        }
    }

    /**
     * Eight particles rise over the centre and wrap around as the progress cycles.
     */
    private void drawHealingEffect(class_332 drawContext, float[] center,
                                   float progress, int color) {
        for (int particle = 0; particle < 8; particle++) {
            float local = (progress + particle * 0.12F) % 1.0F;
            int x = Math.round(center[0] - 24.0F + (particle * 13) % 48);
            int y = Math.round(center[1] + 22.0F - local * 54.0F);
            ModernRenderer.drawCircle(drawContext, x, y, 3, 0xC0000000 | (color & 0xFFFFFF));
        }
    }

    /**
     * Eight particles circle a point twice per animation while drifting upward by 10 units.
     */
    private void drawOrbit(class_332 drawContext, float x, float y, float progress, int color) {
        for (int particle = 0; particle < 8; particle++) {
            double angle = progress * Math.PI * 4.0 + particle * Math.PI / 4.0;
            int px = Math.round(x + (float) Math.cos(angle) * (18 + particle % 3 * 4));
            int py = Math.round(y + (float) Math.sin(angle) * 10.0F - progress * 10.0F);
            ModernRenderer.drawCircle(drawContext, px, py, 2 + particle % 2, color);
        }
    }

    /**
     * Stamps one square per unit along the longest axis. Example: from (0,0) to (10,4) gives 10
     * steps, so 11 squares.
     */
    private static void drawPixelLine(class_332 context, float x1, float y1, float x2, float y2, int color, int thickness) {
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1))));
        for (int step = 0; step <= steps; step++) {
            float p = step / (float) steps;
            int x = Math.round(lerp(x1, x2, p));
            int y = Math.round(lerp(y1, y2, p));
            context.method_25294(x - thickness / 2, y - thickness / 2, x + (thickness + 1) / 2, y + (thickness + 1) / 2, color);
        }
    }

    private float[] fieldCenter(int slot) {
        // Indices outside 0..3 are clamped, so any value returns a valid centre.
        return (this.isDouble() ? FIELD_CENTERS_DOUBLE : FIELD_CENTERS_SINGLE)[Math.max(0, Math.min(3, slot))];
    }

    private static float lerp(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    private int switchTicksForField(int field) {
        return switch (field) {
            case 0 -> this.playerSwitchTicks;
            case 1 -> this.playerSecondSwitchTicks;
            case 2 -> this.opponentSwitchTicks;
            default -> this.opponentSecondSwitchTicks;
        };
    }

    private void setSwitchTicksForField(int field, int ticks) {
        switch (field) {
            case 0 -> this.playerSwitchTicks = ticks;
            case 1 -> this.playerSecondSwitchTicks = ticks;
            case 2 -> this.opponentSwitchTicks = ticks;
            default -> this.opponentSecondSwitchTicks = ticks;
        }
    }

    private int faintTicksForField(int field) {
        return switch (field) {
            case 0 -> this.playerFaintTicks;
            case 1 -> this.playerSecondFaintTicks;
            case 2 -> this.opponentFaintTicks;
            default -> this.opponentSecondFaintTicks;
        };
    }

    private void setFaintTicksForField(int field, int ticks) {
        switch (field) {
            case 0 -> this.playerFaintTicks = ticks;
            case 1 -> this.playerSecondFaintTicks = ticks;
            case 2 -> this.opponentFaintTicks = ticks;
            default -> this.opponentSecondFaintTicks = ticks;
        }
    }

    private void setVisualHpForField(int field, float hp) {
        switch (field) {
            case 0 -> this.playerVisualHp = hp;
            case 1 -> this.playerSecondVisualHp = hp;
            case 2 -> this.opponentVisualHp = hp;
            default -> this.opponentSecondVisualHp = hp;
        }
    }

    private float visualHpForField(int field) {
        return switch (field) {
            case 0 -> this.playerVisualHp;
            case 1 -> this.playerSecondVisualHp;
            case 2 -> this.opponentVisualHp;
            default -> this.opponentSecondVisualHp;
        };
    }

    /**
     * When a countdown reaches 0 on a fainting slot, the slot becomes FAINTED_HIDDEN, which hides
     * the sprite and its status box.
     */
    private void tickFaintField(int field) {
        int ticks = faintTicksForField(field);
        if (ticks <= 0) {
            return;
        }
        ticks--;
        setFaintTicksForField(field, ticks);
        if (ticks == 0 && this.fieldVisuals[field].lifecycle == FieldLifecycle.FAINTING) {
            this.fieldVisuals[field].lifecycle = FieldLifecycle.FAINTED_HIDDEN;
        }
    }

    /**
     * Advances one slot's switch. Example: a recall starts at 44; at 22 the incoming Pokémon
     * becomes displayed, the slot turns BALL_INCOMING, and its HP bar snaps to the new ratio. At 0
     * the switch finishes: the slot is VISIBLE, or EMPTY when nothing is displayed, and the
     * outgoing reference is cleared.
     */
    private void tickSwitchField(int field) {
        int ticks = switchTicksForField(field);
        if (ticks <= 0) {
            return;
        }
        ticks--;
        setSwitchTicksForField(field, ticks);
        DsFieldVisual visual = this.fieldVisuals[field];
        if (visual.hasOutgoing && ticks == 22) {
            visual.displayed = copy(visual.incoming);
            visual.lifecycle = FieldLifecycle.BALL_INCOMING;
            setVisualHpForField(field, hpRatio(visual.displayed));
            switch (field) {
                case 0 -> this.playerTransitionPending = false;
                case 1 -> this.playerSecondTransitionPending = false;
                case 2 -> this.opponentTransitionPending = false;
                default -> this.opponentSecondTransitionPending = false;
            }
        }
        if (ticks == 0) {
            if (visual.incoming != null) {
                visual.displayed = copy(visual.incoming);
            }
            visual.incoming = null;
            visual.hasOutgoing = false;
            visual.lifecycle = visual.displayed == null ? FieldLifecycle.EMPTY : FieldLifecycle.VISIBLE;
            switch (field) {
                case 0 -> this.previousPlayerPokemon = null;
                case 1 -> this.previousPlayerSecondPokemon = null;
                case 2 -> this.previousOpponentPokemon = null;
                default -> this.previousOpponentSecondPokemon = null;
            }
        }
    }

    /**
     * Sets every slot's HP bar directly to its displayed Pokémon's ratio, with no animation.
     */
    private void syncLegacyVisualHpFromFields() {
        for (int field = 0; field < this.fieldVisuals.length; field++) {
            setVisualHpForField(field, hpRatio(this.fieldVisuals[field].displayed));
        }
    }

    // Above 22 ticks the outgoing pokemon is being recalled; from 22 down the incoming one arrives.
    private static int switchOffset(boolean playerSide, int ticks) {
        if (ticks <= 0) {
            return 0;
        }
        int direction = playerSide ? 1 : -1;
        if (ticks > 22) {
            return Math.round(direction * 100.0F * (44 - Math.min(44, ticks)) / 22.0F);
        }
        return Math.round(direction * 100.0F * ticks / 22.0F);
    }

    /**
     * Horizontal slide of a status box, up to 120 units off its position. During a recall it
     * slides out over the first 22 ticks. During a send-out it stays out until 48 percent of
     * arrival, then slides back; at arrival 0.74 it is halfway, 60 units out. During a faint it
     * slides out over 28 ticks.
     */
    private int statusPanelOffset(int field, boolean playerSide) {
        int switchTicks = switchTicksForField(field);
        int faintTicks = faintTicksForField(field);
        DsFieldVisual visual = this.fieldVisuals[field];
        int direction = playerSide ? 1 : -1;
        if (visual.lifecycle == FieldLifecycle.RECALLING && switchTicks > 22) {
            float recall = (44 - switchTicks) / 22.0F;
            return Math.round(direction * 120.0F * Math.max(0.0F, Math.min(1.0F, recall)));
        }
        if (visual.lifecycle == FieldLifecycle.BALL_INCOMING && switchTicks > 0) {
            float arrival = (22 - switchTicks) / 22.0F;
            if (arrival < 0.48F) {
                return direction * 120;
            }
            float panel = Math.max(0.0F, Math.min(1.0F, (arrival - 0.48F) / 0.52F));
            return Math.round(direction * 120.0F * (1.0F - panel));
        }
        if (visual.lifecycle == FieldLifecycle.FAINTING && faintTicks > 0) {
            return Math.round(direction * 120.0F * (28 - Math.min(28, faintTicks)) / 28.0F);
        }
        return 0;
    }

    /**
     * A body is drawn when the slot has a Pokémon that is shown, recalling or fainting, or that is
     * arriving and has reached 48 percent of its send-out. Slot 2 is also hidden during and after
     * a capture.
     */
    private boolean shouldDrawPokemonBody(int field) {
        DsFieldVisual visual = this.fieldVisuals[field];
        if (visual.displayed == null) {
            return false;
        }
        if (field == 2 && (this.captureHidesTarget() || this.capturedVisual)) {
            return false;
        }
        if (visual.lifecycle == FieldLifecycle.VISIBLE
                || visual.lifecycle == FieldLifecycle.RECALLING
                || visual.lifecycle == FieldLifecycle.FAINTING) {
            return true;
        }
        if (visual.lifecycle != FieldLifecycle.BALL_INCOMING) {
            return false;
        }
        int ticks = switchTicksForField(field);
        float arrival = (22 - ticks) / 22.0F;
        return arrival >= 0.48F;
    }

    /**
     * Same visibility rule as shouldDrawPokemonBody, except that a caught opponent's box stays up
     * until the battle has ended.
     */
    private boolean shouldDrawStatusBox(int field) {
        if (this.pokeAdventure && field == 2 && this.capturedVisual && this.ended) {
            return false;
        }
        DsFieldVisual visual = this.fieldVisuals[field];
        if (visual.displayed == null) {
            return false;
        }
        if (visual.lifecycle == FieldLifecycle.VISIBLE
                || visual.lifecycle == FieldLifecycle.RECALLING
                || visual.lifecycle == FieldLifecycle.FAINTING) {
            return true;
        }
        if (visual.lifecycle != FieldLifecycle.BALL_INCOMING) {
            return false;
        }
        int ticks = switchTicksForField(field);
        float arrival = (22 - ticks) / 22.0F;
        return arrival >= 0.48F;
    }

    /**
     * Status box with name, level, HP bar and status badge. The player's boxes also show HP
     * numbers, and in adventure battles an XP bar. The bar uses the animated ratio when known,
     * with at least one unit of fill while the Pokémon is alive. Example: a visual ratio of 0.5
     * with max HP 120 shows 60/120 while the bar slides. The level prefers the XP entry when one
     * exists.
     */
    private void drawDsStatusBox(class_332 context, JsonObject pokemon, int x, int y, boolean own, float visualHp, FieldLifecycle lifecycle) {
        int height = own ? (this.pokeAdventure ? 42 : 36) : 32;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, 114, height, 4,
                this.pokeAdventure && !own && this.capturedVisual ? -6183248 : 0xFFF2F2F2, -11908526, 1);
        if (!own) {
            context.method_25294(x + 2, y + 2, x + 4, y + height - 2, -8750462);
        }
        String name = this.field_22793.method_27523(this.publicPokemonName(pokemon), 64);
        context.method_51433(this.field_22793, name, x + (own ? 6 : 10), y + 4, 0xFF202020, false);
        int level = pokemon.has("level") ? pokemon.get("level").getAsInt() : 1;
        JsonObject xp = own && this.pokeAdventure ? this.adventureXp.get(string(pokemon, "uuid")) : null;
        if (xp != null) {
            level = intValue(xp, "level", level);
        }
        context.method_51433(this.field_22793, "Lv" + level, x + 78, y + 4, 0xFF5A5A62, false);

        int labelX = x + (own ? 6 : 10);
        int barX = x + (own ? 22 : 26);
        int barY = y + 16;
        context.method_51433(this.field_22793, "HP", labelX, y + 15, -2709430, true);
        context.method_25294(barX, barY, barX + 76, barY + 4, 0xFFDDDDDD);
        context.method_49601(barX - 1, barY - 1, 78, 6, -9803150);
        float ratio = visualHp < 0.0F ? hpRatio(pokemon) : visualHp;
        ratio = Math.max(0.0F, Math.min(1.0F, ratio));
        int fill = Math.round(ratio * 76.0F);
        // The bar colour changes above a half and above a fifth of HP.
        int color = ratio > 0.5F ? -13318311 : ratio > 0.2F ? 0xFFFFCC00 : -50384;
        boolean fainted = lifecycle == FieldLifecycle.FAINTING
                || lifecycle == FieldLifecycle.FAINTED_HIDDEN
                || booleanValue(pokemon, "fainted")
                || "fnt".equalsIgnoreCase(string(pokemon, "status"));
        if (!fainted && ratio > 0.0F) {
            fill = Math.max(1, fill);
        }
        if (fill > 0) {
            context.method_25294(barX, barY, barX + fill, barY + 4, color);
        }
        if (own) {
            int maxHp = pokemon.has("max_hp") ? pokemon.get("max_hp").getAsInt() : 1;
            int hp = visualHp >= 0.0F
                    ? Math.max(0, Math.min(maxHp, Math.round(visualHp * maxHp)))
                    : pokemon.has("hp") ? pokemon.get("hp").getAsInt() : 0;
            String hpText = fainted ? "FNT" : hp + "/" + Math.max(1, maxHp);
            context.method_51433(this.field_22793, hpText, x + 102 - this.field_22793.method_1727(hpText), y + 23,
                    fainted ? -3785925 : -12961214, false);
        }
        String status = fainted ? "fnt" : string(pokemon, "status");
        if (this.pokeAdventure && !own && this.capturedVisual) {
            context.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "Caught" : "Capturé", x + 8, y + 23, -13354940, false);
        } else if (!status.isBlank()) {
            this.drawDsStatusBadge(context, status, x + 6, y + (own ? 36 : 32) - 11);
        }
        if (own && this.pokeAdventure && xp != null) {
            int xpBarX = x + 25;
            int xpBarY = y + 36;
            int xpBarW = 84;
            context.method_25294(xpBarX - 1, xpBarY - 1, xpBarX + xpBarW + 1, xpBarY + 4, -14011056);
            float progress = this.adventureXpVisual.getOrDefault(string(pokemon, "uuid"),
                    PokeAdventureBattlePresentation.xpRatio(level, intValue(xp, "xp", 0), intValue(xp, "next_level_xp", 0)));
            int xpFill = Math.round(xpBarW * Math.max(0.0F, Math.min(1.0F, progress)));
            if (xpFill > 0) {
                context.method_25294(xpBarX, xpBarY, xpBarX + xpFill, xpBarY + 3, -10958600);
            }
            context.method_51448().method_22903();
            context.method_51448().method_46416(x + 6, y + 35, 0.0F);
            context.method_51448().method_22905(0.72F, 0.72F, 1.0F);
            context.method_51433(this.field_22793, level >= 100 ? "MAX" : "EXP", 0, 0, -12939304, false);
            context.method_51448().method_22909();
        }
    }

    private void drawDsStatusBadge(class_332 context, String rawStatus, int x, int y) {
        String status = rawStatus == null ? "" : rawStatus.trim().toLowerCase(Locale.ROOT);
        String label;
        int fill;
        int border;
        int text = 0xFFFFFFFF;
        switch (status) {
            case "par" -> { label = "PAR"; fill = -1853650; border = -6523376; text = -13358848; }
            case "brn" -> { label = "BRN"; fill = -1876939; border = -5950946; }
            case "frz" -> { label = "FRZ"; fill = -11223336; border = -14189161; text = -16241867; }
            case "slp" -> { label = "SLP"; fill = -8551514; border = -11512460; }
            case "psn" -> { label = "PSN"; fill = -7518539; border = -10605698; }
            case "tox" -> { label = "TOX"; fill = -9491311; border = -12248739; }
            case "fnt" -> { label = "FNT"; fill = -11183514; border = -13618115; }
            default -> { label = status.toUpperCase(Locale.ROOT); fill = -9143932; border = -12236204; }
        }
        label = this.field_22793.method_27523(label, 22);
        int width = Math.max(19, this.field_22793.method_1727(label) + 6);
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, width, 9, 3, fill, border, 1);
        context.method_51433(this.field_22793, label, x + (width - this.field_22793.method_1727(label)) / 2, y + 1, text, false);
    }

    /**
     * Six pip positions per side. Positions beyond the team size get small dots. Each remaining
     * pip finds its Pokémon by team slot, then among the field visuals, and greys out when
     * fainted. With an empty roster, pips at or beyond remaining count as fainted. The shader
     * colour is reset in finally even if drawing fails.
     */
    private void drawDsTeamPips(class_332 context, JsonObject side, int anchorX, int y, boolean right) {
        if (side == null) {
            return;
        }
        JsonArray roster = side.has("pokemon") && side.get("pokemon").isJsonArray() ? side.getAsJsonArray("pokemon") : new JsonArray();
        int teamSize = side.has("team_size") ? side.get("team_size").getAsInt() : roster.size();
        teamSize = Math.max(0, Math.min(6, teamSize));
        int remainingFallback = side.has("remaining") ? side.get("remaining").getAsInt() : teamSize;
        int start = right ? anchorX - 55 : anchorX;
        for (int index = 0; index < 6; index++) {
            int x = start + index * 11;
            if (index >= teamSize) {
                ModernRenderer.drawCircle(context, x, y, 2, -9209470);
                continue;
            }
            JsonObject pokemon = teamPokemonAtSlot(roster, index);
            if (pokemon == null) {
                pokemon = visualPokemonAtTeamSlot(right, index);
            }
            boolean fainted;
            if (pokemon != null) {
                fainted = booleanValue(pokemon, "fainted")
                        || "fnt".equalsIgnoreCase(string(pokemon, "status"))
                        || (pokemon.has("condition") && isFaintedCondition(string(pokemon, "condition")));
            } else {
                fainted = roster.isEmpty() && index >= remainingFallback;
            }
            boolean active = pokemon != null && !fainted && isVisuallyActive(string(pokemon, "uuid"));
            if (active) {
                ModernRenderer.drawCircle(context, x, y, 6, 0xFFFFD166);
            }
            try {
                if (fainted) {
                    RenderSystem.setShaderColor(0.38F, 0.40F, 0.44F, 0.72F);
                } else {
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                context.method_25293(POKEBALL_TEXTURE, x - 5, y - 5, 10, 10, 0.0F, 0.0F, 64, 64, 64, 64);
            } finally {
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
    }

    /**
     * Finds a roster entry by team slot. Once any entry has team_slot, only a matching team_slot
     * counts; only rosters without team_slot values fall back to array position.
     */
    private static JsonObject teamPokemonAtSlot(JsonArray roster, int slot) {
        boolean hasStableSlots = false;
        for (JsonElement element : roster) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject pokemon = element.getAsJsonObject();
            if (!pokemon.has("team_slot")) {
                continue;
            }
            hasStableSlots = true;
            if (intValue(pokemon, "team_slot", -1) == slot) {
                return pokemon;
            }
        }
        return !hasStableSlots && slot >= 0 && slot < roster.size() && roster.get(slot).isJsonObject()
                ? roster.get(slot).getAsJsonObject()
                : null;
    }

    /**
     * Looks for the team slot among the displayed and incoming Pokémon of that side's two field
     * slots.
     */
    private JsonObject visualPokemonAtTeamSlot(boolean playerSide, int teamSlot) {
        int start = playerSide ? 0 : 2;
        for (int field = start; field < start + 2; field++) {
            DsFieldVisual visual = this.fieldVisuals[field];
            for (JsonObject pokemon : new JsonObject[] {visual.displayed, visual.incoming}) {
                if (pokemon != null && intValue(pokemon, "team_slot", -1) == teamSlot) {
                    return pokemon;
                }
            }
        }
        return null;
    }

    /**
     * Active means the uuid is displayed in some slot whose body is currently drawn, so the pip
     * highlight follows the animation rather than the snapshot.
     */
    private boolean isVisuallyActive(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return false;
        }
        for (int field = 0; field < this.fieldVisuals.length; field++) {
            DsFieldVisual visual = this.fieldVisuals[field];
            if (visual.displayed != null
                    && uuid.equals(string(visual.displayed, "uuid"))
                    && this.shouldDrawPokemonBody(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bottom screen, checked in priority order: adventure post-battle choices, the end screen,
     * spectator mode, the forfeit prompt, team preview, the locked waiting view, the current menu,
     * and target selection when a move awaits a target.
     */
    private void drawDsBottomScreen(class_332 context) {
        ModernRenderer.drawRoundedRect(context, -128, 4, 256, 192, 2, 0xFF1C1C22);
        context.method_25294(-126, 6, 126, 7, 0x15FFFFFF);
        context.method_25294(-126, 193, 126, 194, 0x15FFFFFF);

        boolean en = LanguageUtil.isEnglish();
        if (pokeAdventure && ended && (adventurePage != null || adventureMove != null || !adventureEvolutions.isEmpty())) {
            drawAdventureChoices(context);
            return;
        }
        if (ended) {
            String title = spectator ? spectatorResultLabel(en)
                    : "WIN".equalsIgnoreCase(result) ? (en ? "VICTORY!" : "VICTOIRE !")
                    : "CAPTURE".equalsIgnoreCase(result) ? (en ? "CAPTURED!" : "CAPTURÉ !")
                    : "UNAVAILABLE".equalsIgnoreCase(result) ? (en ? "BATTLE INTERRUPTED" : "COMBAT INTERROMPU")
                    : (en ? "BATTLE ENDED" : "COMBAT TERMINÉ");
            context.method_25300(field_22793, title, 0, 42,
                    "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result) ? 0xFF34C759 : 0xFFFFCC00);
            int rewardOffset = 0;
            String button = spectator ? (en ? "LEAVE" : "QUITTER")
                    : ((awaitingConfirmation && sending) ? (en ? "VALIDATING…" : "VALIDATION…")
                    : (en ? "CONTINUE" : "CONTINUER"));
            // The continue button is disabled while a call is in flight, and reads as validating
            // while a pending result is being confirmed.
            drawDsButton(context, -50, 80 + rewardOffset, 50, 115 + rewardOffset, button, 0xFF2A9D8F,
                    !sending);
            if (awaitingConfirmation && !error.isBlank()) {
                List<class_5481> errorLines = field_22793.method_1728(class_2561.method_43470(error), 220);
                int errorY = 128 + rewardOffset;
                for (int index = 0; index < Math.min(3, errorLines.size()); index++) {
                    context.method_35719(field_22793, errorLines.get(index), 0, errorY, 0xFFFF7B7B);
                    errorY += 12;
                }
            }
            return;
        }

        if (spectator) {
            context.method_25300(field_22793, en ? "LIVE SPECTATOR MODE" : "MODE SPECTATEUR EN DIRECT", 0, 62, 0xFF78D8FF);
            context.method_25300(field_22793, en ? "Public battle information only"
                    : "Informations publiques du combat uniquement", 0, 82, 0xFFBBBBBB);
            drawDsButton(context, -55, 150, 55, 184, en ? "LEAVE" : "QUITTER", 0xFF457B9D, true);
            return;
        }

        if (confirmForfeit) {
            context.method_25300(field_22793, pokeAdventure && wildEncounter
                    ? (en ? "Try to escape?" : "Tenter de fuir ?")
                    : (en ? "Forfeit this battle?" : "Abandonner ce combat ?"),
                    0, 42, 0xFFFFD166);
            drawDsButton(context, -112, 75, -8, 112, en ? "CANCEL" : "ANNULER", 0xFF2A9D8F, true);
            drawDsButton(context, 8, 75, 112, 112, escapeLabel(en), 0xFFD62828, canEscapeNow());
            return;
        }

        if (request != null && request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
            drawDsTeamPreview(context);
            return;
        }

        if (pendingTargetChoice == null && dsMenu != DsMenu.TARGET) {
            // While commands are locked, only the flee or forfeit button is offered, enabled only
            // when canEscapeNow allows it.
            if (request == null || commandsLocked(sending, presentationBusy())) {
                String waiting = sending ? (en ? "Sending action…" : "Envoi de l’action…")
                        : presentationBusy() ? (en ? "Battle in progress…" : "Tour en cours…")
                        : (!error.isBlank() ? error : "");
                if (!waiting.isBlank()) {
                    context.method_25300(field_22793, field_22793.method_27523(waiting,
                                    220), 0, 70,
                            error.isBlank() ? 0xFFBBBBBB : 0xFFFF7B7B);
                }
                drawDsButton(context, -55, 150, 55, 184, escapeLabel(en), 0xFF457B9D, canEscapeNow());
                return;
            }
            switch (dsMenu) {
                case MAIN -> {
                    drawDsButton(context, -90, 25, 90, 95, en ? "FIGHT" : "COMBAT", 0xFFD62828, true);
                    drawDsButton(context, -95, 110, -10, 150, "POKÉMON", 0xFF2A9D8F, true);
                    drawDsButton(context, 10, 110, 95, 150, en ? "BAG" : "SAC", 0xFFE76F51, pokeAdventure);
                    drawDsButton(context, -40, 160, 40, 185, en ? "RUN" : "FUITE", 0xFF457B9D, true);
                }
                case MOVES -> drawDsMoves(context);
                case TEAM -> drawDsTeam(context);
                case BAG -> drawDsBag(context);
                case TARGET -> drawDsTargets(context);
            }
            return;
        }
        drawDsTargets(context);
    }

    /**
     * Stat gains and the resulting values from the current page, in two columns of STAT_KEYS.
     * Nothing is drawn unless the page carries both objects.
     */
    private void drawAdventureStatPanel(class_332 context, boolean en) {
        if (adventurePage == null) {
            return;
        }
        JsonObject gain = adventurePage.statsGain();
        JsonObject after = adventurePage.statsAfter();
        if (gain == null || after == null) {
            return;
        }
        ModernRenderer.drawRoundedRectWithBorder(context, -112, 8, 224, 40, 4,
                0xE8101826, 0xFF3A5C7A, 1);
        for (int index = 0; index < PokeAdventureBattlePresentation.STAT_KEYS.length; index++) {
            String key = PokeAdventureBattlePresentation.STAT_KEYS[index];
            int left = -106 + (index % 2) * 108;
            int top = 12 + (index / 2) * 11;
            context.method_51433(field_22793, PokeAdventureBattlePresentation.statLabel(key, en), left,
                    top, 0xFFA8C4DA, false);
            int increase = intValue(gain, key, 0);
            String value = (increase > 0 ? "+" + increase + " " : "") + intValue(after, key, 0);
            context.method_51433(field_22793, value, left + 100 - field_22793.method_1727(value), top,
                    increase > 0 ? 0xFF7FE8A8 : 0xFF8A97A6, false);
        }
    }

    /**
     * Post-battle choice screen. A page shows stats and a continue button, plus the evolution
     * animation while it runs. A move request shows the new move's stats and description and
     * either the four known moves or the forget confirmation. Evolutions show the target species,
     * navigation arrows when there are several, a note about lab assignments, and yes and not-now
     * buttons.
     */
    private void drawAdventureChoices(class_332 context) {
        boolean en = LanguageUtil.isEnglish();
        if (adventurePage != null) {
            drawAdventureStatPanel(context, en);
            context.method_25300(field_22793, en ? "Click / Enter / Space / E" : "Clic / Entrée / Espace / E",
                    0, 55, 0xFFACC8DD);
            drawDsButton(context, -65, 90, 65, 122, en ? "CONTINUE" : "CONTINUER", 0xFF2A9D8F,
                    !sending && evolutionTicks == 0);
            if (evolutionTicks > 0) {
                ModernRenderer.drawCircle(context, 0, 142, 8 + (40 - evolutionTicks) / 2, 0x7073DFFF);
                // The old form is shown for the first half of the animation, the new form afterwards.
                DsBattleSpriteRepository.SpriteInfo sprite = DsBattleSpriteRepository.find(
                        evolutionTicks > 20 ? evolutionFrom : evolutionTo, "front", evolutionShiny);
                if (sprite != null) {
                    int size = Math.min(52, sprite.height()), source = sprite.height();
                    // Unless reduced motion is on, the sprite darkens toward the midpoint at tick
                    // 20 and brightens again as the new species appears.
                    float shade = adventureReducedMotion ? 1 : Math.abs(evolutionTicks - 20) / 20f;
                    RenderSystem.setShaderColor(shade, shade, shade, 1);
                    context.method_25293(sprite.id(), -size / 2, 132 - size / 2, size, size, 0, 0, source,
                            source, sprite.width(), sprite.height());
                    RenderSystem.setShaderColor(1, 1, 1, 1);
                }
            }
        } else if (adventureMove != null) {
            JsonArray moves = adventureMove.getAsJsonArray("moves");
            JsonObject move = object(adventureMove, "move");
            String details = adventureMoveStats(move);
            context.method_25300(field_22793, field_22793.method_27523(details, 242), 0, 13, 0xFF98D3FF);
            String moveId = string(adventureMove, "move_id");
            String description = PokeAdventureBattleText.translated("cobblemon.move." + moveId + ".desc",
                    string(move, "description"));
            context.method_51448().method_22903();
            context.method_51448().method_46416(-117, 24, 0);
            context.method_51448().method_22905(.68f, .68f, 1);
            context.method_51433(field_22793, field_22793.method_27523(description, 342), 0, 0, 0xFFBBD0DD, false);
            context.method_51448().method_22909();
            if (adventureForgetSlot >= 0) {
                context.method_25300(field_22793, en ? "Forget this move?" : "Oublier cette attaque ?", 0, 50, 0xFFFFD166);
                context.method_25300(field_22793, battleMoveName(moves.get(adventureForgetSlot).getAsString()), 0, 70, 0xFFFFFFFF);
                JsonArray infos = adventureMove.has("current_move_details")
                        ? adventureMove.getAsJsonArray("current_move_details") : new JsonArray();
                if (adventureForgetSlot < infos.size()) {
                    context.method_25300(field_22793, field_22793.method_27523(
                            adventureMoveStats(infos.get(adventureForgetSlot).getAsJsonObject()), 238), 0, 83, 0xFF98D3FF);
                }
                drawDsButton(context, -115, 96, -5, 124, en ? "YES" : "OUI", 0xFF2A9D8F, !sending);
                drawDsButton(context, 5, 96, 115, 124, en ? "BACK" : "RETOUR", 0xFF457B9D, !sending);
            } else {
                for (int i = 0; i < Math.min(4, moves.size()); i++) {
                    int x = i % 2 == 0 ? -117 : 3;
                    int y = 36 + (i / 2) * 43;
                    String label = battleMoveName(moves.get(i).getAsString());
                    drawDsButton(context, x, y, x + 114, y + 35, field_22793.method_27523(label, 103),
                            0xFF35556D, !sending);
                    JsonArray infos = adventureMove.has("current_move_details")
                            ? adventureMove.getAsJsonArray("current_move_details") : new JsonArray();
                    if (i < infos.size()) {
                        context.method_51448().method_22903();
                        context.method_51448().method_46416(x + 4, y + 27, 0);
                        context.method_51448().method_22905(.58f, .58f, 1);
                        context.method_51433(field_22793, field_22793.method_27523(
                                adventureMoveStats(infos.get(i).getAsJsonObject()), 184), 0, 0,
                                0xFFAACDDD, false);
                        context.method_51448().method_22909();
                    }
                }
            }
            drawDsButton(context, -85, 138, 85, 165, en ? "DECIDE LATER" : "DÉCIDER PLUS TARD",
                    0xFF686074, !sending);
        } else if (!adventureEvolutions.isEmpty()) {
            JsonObject evolution = adventureEvolutions.get(adventureEvolutionIndex);
            context.method_25300(field_22793,
                    field_22793.method_27523(battleSpeciesName(string(evolution, "to_species")), 226),
                    0, 26, 0xFF95D6FF);
            if (adventureEvolutions.size() > 1) {
                drawDsButton(context, -115, 43, -68, 70, "<", 0xFF35556D, !sending);
                context.method_25300(field_22793, (adventureEvolutionIndex + 1) + " / " + adventureEvolutions.size(),
                        0, 52, 0xFFFFFFFF);
                drawDsButton(context, 68, 43, 115, 70, ">", 0xFF35556D, !sending);
            }
            if (evolution.has("assignments") && !evolution.getAsJsonArray("assignments").isEmpty()) {
                context.method_25300(field_22793,
                        en ? "Will leave its laboratory job." : "Quittera son poste au laboratoire.",
                        0, 83, 0xFFFFD166);
            }
            drawDsButton(context, -115, 104, -5, 135, en ? "YES, EVOLVE" : "OUI, ÉVOLUER", 0xFF2A9D8F,
                    !sending);
            drawDsButton(context, 5, 104, 115, 135, en ? "NOT NOW" : "PAS MAINTENANT", 0xFF686074,
                    !sending);
        }
        if (!error.isBlank()) {
            context.method_25300(field_22793, field_22793.method_27523(error, 240), 0, 178, 0xFFFF8A80);
        }
    }

    /**
     * Click handling for drawAdventureChoices, with the same rectangles. Every click is consumed
     * while a call or the evolution animation runs. While a page shows, any click above the bottom
     * screen also continues. The evolution arrows step by the sign of x and only while no evolve
     * operation is open.
     */
    private boolean clickAdventureChoices(double x, double y) {
        if (!pokeAdventure || !ended) {
            return false;
        }
        if (sending || evolutionTicks > 0) {
            return true;
        }
        if (adventurePage != null) {
            // Clicks above the bottom screen also continue.
            if (y < 0 || inside(x, y, -65, 90, 130, 32)) {
                continueAfterBattle();
            }
            return true;
        }
        if (adventureMove != null) {
            if (inside(x, y, -85, 138, 170, 27)) {
                chooseAdventureMove(null);
            } else if (adventureForgetSlot >= 0) {
                if (inside(x, y, -115, 96, 110, 28)) {
                    chooseAdventureMove(adventureForgetSlot);
                } else if (inside(x, y, 5, 96, 110, 28)) {
                    adventureForgetSlot = -1;
                }
            } else {
                for (int i = 0; i < Math.min(4, adventureMove.getAsJsonArray("moves").size()); i++) {
                    if (inside(x, y, i % 2 == 0 ? -117 : 3, 36 + i / 2 * 43, 114, 35)) {
                        adventureForgetSlot = i;
                    }
                }
            }
            return true;
        }
        if (!adventureEvolutions.isEmpty()) {
            if (inside(x, y, -115, 43, 47, 27) || inside(x, y, 68, 43, 47, 27)) {
                if (evolutionOperation.isBlank()) {
                    adventureEvolutionIndex = Math.floorMod(adventureEvolutionIndex + (x < 0 ? -1 : 1),
                            adventureEvolutions.size());
                }
            } else if (inside(x, y, -115, 104, 110, 31)) {
                chooseAdventureEvolution(true);
            } else if (inside(x, y, 5, 104, 110, 31) && evolutionOperation.isBlank()) {
                chooseAdventureEvolution(false);
            }
            return true;
        }
        return false;
    }

    /**
     * One-line move summary, with the type and category translated through PokeAdventureBattleText
     * and falling back to the raw values.
     */
    private String adventureMoveStats(JsonObject move) {
        if (move == null) {
            return "";
        }
        String type = PokeAdventureBattleText.translated("cobblemon.type."
                + string(move, "type").toLowerCase(Locale.ROOT), string(move, "type"));
        String category = PokeAdventureBattleText.translated("cobblemon.move.category."
                + string(move, "category").toLowerCase(Locale.ROOT), string(move, "category"));
        return type + " / " + category + " · " + (LanguageUtil.isEnglish() ? "Pow " : "Puis ")
                + intValue(move, "power", 0) + " · PP " + intValue(move, "pp", 0);
    }

    /**
     * Move grid of two by two. A move is enabled when it is not disabled and has PP left, and a
     * disabled move explains a Choice lock when that is the reason. The transformation button
     * shows the armed kind, or the first available one.
     */
    private void drawDsMoves(class_332 context) {
        JsonObject active = activeRequest();
        boolean en = LanguageUtil.isEnglish();
        if (active == null || !active.has("moves")) {
            context.method_25300(field_22793, en ? "No legal move" : "Aucune attaque légale",
                    0, 80, 0xFFFF7B7B);
            drawDsButton(context, -42, 165, 42, 190, en ? "BACK" : "RETOUR", 0xFF4A4A52, true);
            return;
        }
        JsonArray moves = active.getAsJsonArray("moves");
        for (int index = 0; index < 4; index++) {
            int x1 = (index % 2 == 0) ? -110 : 10;
            int x2 = (index % 2 == 0) ? -10 : 110;
            int y1 = (index / 2 == 0) ? 22 : 92;
            int y2 = y1 + 60;
            JsonObject move = index < moves.size() ? moves.get(index).getAsJsonObject() : null;
            boolean enabled = move != null && !booleanValue(move, "disabled")
                    && intValue(move, "pp", 0) > 0;
            int color = move == null ? 0xFF35353C : dsTypeColor(string(move, "lw_type"));
            drawDsButton(context, x1, y1, x2, y2, "", color, enabled);
            if (move == null) {
                context.method_25300(field_22793, "—", (x1 + x2) / 2, y1 + 24, 0xFF7A7A82);
                continue;
            }
            String moveName = string(move, "move");
            if (moveName.isBlank()) {
                moveName = string(move, "id");
            }
            moveName = battleMoveName(moveName);
            context.method_25300(field_22793, field_22793.method_27523(moveName, 88),
                    (x1 + x2) / 2, y1 + 10, enabled ? 0xFFFFFFFF : 0xFF8A8A92);
            String type = string(move, "lw_type").toUpperCase(Locale.ROOT);
            context.method_51433(field_22793, type, x1 + 7, y1 + 35, 0xFFECECEC, false);
            String pp = "PP " + intValue(move, "pp", 0) + "/" + intValue(move, "maxpp", intValue(move, "maxPp", 0));
            context.method_51433(field_22793, pp, x2 - 7 - field_22793.method_1727(pp), y1 + 35, 0xFFECECEC, false);
            int power = intValue(move, "lw_power", 0);
            int accuracy = intValue(move, "lw_accuracy", 0);
            String details = (en ? "Pow " : "Pui ") + (power == 0 ? "—" : power) + " · "
                    + (en ? "Acc " : "Préc ") + (accuracy == 0 ? "—" : accuracy + "%");
            if (!enabled && "CHOICE_LOCK".equalsIgnoreCase(string(move, "lw_disabled_reason"))) {
                details = en ? "Locked by Choice item" : "Verrouillée par objet Choix";
            }
            context.method_25300(field_22793, details, (x1 + x2) / 2, y1 + 47, 0xFFD7E5EE);
        }
        drawDsButton(context, -116, 160, -42, 189, en ? "BACK" : "RETOUR", 0xFF4A4A52, true);
        List<String> transformations = availableTransformations(active);
        if (!transformations.isEmpty()) {
            String kind = selectedTransformation.isBlank() ? transformations.getFirst() : selectedTransformation;
            drawDsButton(context, 42, 160, 116, 189, transformationLabel(kind),
                    selectedTransformation.isBlank() ? 0xFF6A4083 : 0xFFFFA000, true);
        }
    }

    /**
     * Team grid with a sprite icon, name and condition for each member. Legal targets use
     * BattleTeamSelectionPolicy and exclude members already picked in this request. When a fainted
     * target is required, fainted members read as revive. The back button is hidden during a
     * forced switch.
     */
    private void drawDsTeam(class_332 ctx) {
        JsonObject side = request == null ? null : object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        long time = System.currentTimeMillis();
        for (int i = 0; i < 6; i++) {
            int column = i % 2;
            int row = i / 2;
            int x1 = column == 0 ? -115 : 5;
            int x2 = column == 0 ? -5 : 115;
            int y1 = 14 + row * 49;
            int y2 = y1 + 43;
            if (i >= team.size()) {
                drawDsButton(ctx, x1, y1, x2, y2, "—", 0xFF25252B, false);
                continue;
            }
            JsonObject pokemon = team.get(i).getAsJsonObject();
            String condition = string(pokemon, "condition");
            boolean active = booleanValue(pokemon, "active");
            boolean fainted = isFaintedCondition(condition);
            boolean selectedForSwitch = switchAlreadySelected(i + 1);
            boolean forcedFaintedSwitch = BattleTeamSelectionPolicy.requiresFaintedTarget(request, activeChoiceIndex);
            boolean legalSwitch = BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
                    && !selectedForSwitch;
            int top = legalSwitch && forcedFaintedSwitch ? 0xFF235E48
                    : active ? 0xFF5C4B2E : (fainted ? 0xFF402A2A : 0xFF263847);
            drawDsButton(ctx, x1, y1, x2, y2, "", top, legalSwitch);
            String species = requestPokemonSpriteKey(pokemon);
            DsBattleSpriteRepository.SpriteInfo icon = DsBattleSpriteRepository.findByKey(species, "icon", false);
            if (icon != null) {
                int frame = (int) ((time / 150L) % icon.totalFrames());
                ctx.method_25293(icon.id(), x1 + 4, y1 + 5, 32, 32,
                        frame * icon.height(), 0F, icon.height(), icon.height(), icon.width(), icon.height());
            }
            String name = field_22793.method_27523(requestPokemonDisplayName(pokemon), 66);
            ctx.method_51433(field_22793, name, x1 + 38, y1 + 5, 0xFFFFFFFF, false);
            String shownCondition = forcedFaintedSwitch && fainted
                    ? (LanguageUtil.isEnglish() ? "REVIVE" : "RÉANIMER")
                    : displayCondition(condition);
            ctx.method_51433(field_22793, field_22793.method_27523(shownCondition, 66), x1 + 38, y1 + 22,
                    forcedFaintedSwitch && fainted ? 0xFF72E6A7 : (fainted ? 0xFFFF6B6B : 0xFFCCCCCC), false);
            if (selectedForSwitch) {
                ctx.method_51433(field_22793, "✓", x2 - 13, y1 + 5, 0xFF65E58A, true);
            }
        }
        if (!isForceSwitchRequest(request)) {
            drawDsButton(ctx, -42, 166, 42, 191, LanguageUtil.isEnglish() ? "BACK" : "RETOUR", 0xFF4A4A52, true);
        }
    }

    /**
     * The seven bag buttons show their counts, and a button is enabled when its count is above 0.
     * The labels follow the language, but the keys stay fixed.
     */
    private void drawDsBag(class_332 ctx) {
        String[] labels = LanguageUtil.isEnglish()
                ? new String[] {"Poké Ball", "Great Ball", "Ultra Ball", "Master Ball", "Potion", "Super Potion",
                "Hyper Potion"}
                : new String[] {"Poké Ball", "Super Ball", "Hyper Ball", "Master Ball", "Potion", "Super Potion",
                "Hyper Potion"};
        String[] keys = {"pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master",
                "potions_standard", "potions_super", "potions_hyper"};
        JsonObject bag = object(battle, "bag");
        for (int i = 0; i < labels.length; i++) {
            int column = i % 2;
            int row = i / 2;
            int x1 = column == 0 ? -114 : 4;
            int x2 = column == 0 ? -4 : 114;
            int y1 = 13 + row * 36;
            int y2 = y1 + 30;
            int count = bag == null ? 0 : intValue(bag, keys[i], 0);
            drawDsButton(ctx, x1, y1, x2, y2, labels[i] + " ×" + count, i < 4 ? 0xFF8E3040 : 0xFF356C55, count > 0);
        }
        drawDsButton(ctx, -42, 164, 42, 190, LanguageUtil.isEnglish() ? "BACK" : "RETOUR", 0xFF4A4A52, true);
    }

    /**
     * Target numbers above 0 are foes, 0 is self, and negative numbers are the ally. The back
     * button sits under the last option, never below 164.
     */
    private void drawDsTargets(class_332 ctx) {
        ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "Choose a target" : "Choisissez une cible", 0, 16, 0xFFFFD166);
        int count = Math.max(1, pendingTargets.size());
        for (int i = 0; i < pendingTargets.size(); i++) {
            int target = pendingTargets.get(i);
            String label = target > 0 ? (LanguageUtil.isEnglish() ? "Opponent " : "Adversaire ") + target
                    : target == 0 ? (LanguageUtil.isEnglish() ? "Self" : "Soi-même") : (LanguageUtil.isEnglish() ? "Ally" : "Allié");
            int y1 = 35 + i * 36;
            drawDsButton(ctx, -95, y1, 95, y1 + 30, label, 0xFF457B9D, true);
        }
        int backY = Math.min(164, 45 + count * 36);
        drawDsButton(ctx, -42, backY, 42, backY + 25, LanguageUtil.isEnglish() ? "BACK" : "RETOUR", 0xFF4A4A52, true);
    }

    /**
     * Team preview buttons in display order. Fainted members are greyed, the picked swap position
     * is highlighted, and confirm is enabled only with a live lead.
     */
    private void drawDsTeamPreview(class_332 ctx) {
        ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "TEAM ORDER" : "ORDRE DE L’ÉQUIPE", 0, 12, 0xFFFFD166);
        JsonObject side = object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        for (int position = 0; position < teamPreviewOrder.size(); position++) {
            int source = teamPreviewOrder.get(position) - 1;
            JsonObject pokemon = source >= 0 && source < team.size() ? team.get(source).getAsJsonObject() : null;
            boolean fainted = teamPreviewFainted(pokemon);
            String name = pokemon != null ? requestPokemonDisplayName(pokemon)
                    + (fainted ? " · K.O." : "") : "?";
            int x1 = position % 2 == 0 ? -112 : 4;
            int x2 = position % 2 == 0 ? -4 : 112;
            int y1 = 28 + (position / 2) * 36;
            drawDsButton(ctx, x1, y1, x2, y1 + 30, (position + 1) + ". " + name,
                    position == teamPreviewSwap ? 0xFF9A6C22 : 0xFF2A607C, !fainted);
        }
        boolean validLead = teamPreviewLeadAlive(teamPreviewOrder, team);
        drawDsButton(ctx, -60, 155, 60, 187, LanguageUtil.isEnglish() ? "CONFIRM" : "CONFIRMER", 0xFF2A9D8F, validLead);
    }

    /**
     * Rounded DS button. Inactive buttons take a fixed grey fill and dim text, and labels are
     * trimmed to the button width.
     */
    private void drawDsButton(class_332 ctx, int x1, int y1, int x2, int y2, String label, int color, boolean active) {
        int fill = active ? color : 0xFF35353C;
        int border = active ? ModernRenderer.blendColors(color, 0xFFFFFFFF, 0.20F) : 0xFF55555C;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, x2 - x1, y2 - y1, 6, fill, border, 1);
        if (active) {
            ctx.method_25294(x1 + 3, y1 + 1, x2 - 3, y1 + 2, 0x30FFFFFF);
        }
        if (label != null && !label.isBlank()) {
            ctx.method_25300(field_22793, field_22793.method_27523(label, Math.max(8, x2 - x1 - 8)),
                    (x1 + x2) / 2, y1 + Math.max(1, (y2 - y1 - 8) / 2),
                    active ? 0xFFFFFFFF : 0xFF7A7A82);
        }
    }

    /**
     * Colour per type name, case-insensitive, with a neutral fallback for unknown or blank types.
     */
    private static int dsTypeColor(String type) {
        return switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "fire" -> 0xFFE2583E;
            case "water" -> 0xFF5F85E2;
            case "grass" -> 0xFF5FB35F;
            case "electric" -> 0xFFE2B33E;
            case "ice" -> 0xFF73C2C2;
            case "fighting" -> 0xFFA53E3E;
            case "poison" -> 0xFFA55FA5;
            case "ground" -> 0xFFD2B05F;
            case "flying" -> 0xFF9FA5D2;
            case "psychic" -> 0xFFE25F85;
            case "bug" -> 0xFF9FB33E;
            case "rock" -> 0xFFB3A55F;
            case "ghost" -> 0xFF7A5FA5;
            case "dragon" -> 0xFF735FE2;
            case "dark" -> 0xFF5F4E4E;
            case "steel" -> 0xFFB3B3C2;
            case "fairy" -> 0xFFE29FB3;
            default -> 0xFF9FA59F;
        };
    }

    /**
     * Paints the shell colour over the side margins and redraws the screen borders, covering
     * anything drawn past the screen edges.
     */
    private void drawDsScreenMasks(class_332 ctx) {
        ctx.method_25294(-160, -198, -130, -2, 0xFF3E3E45);
        ctx.method_25294(130, -198, 160, -2, 0xFF3E3E45);
        ctx.method_25294(-160, 2, -130, 198, 0xFF3E3E45);
        ctx.method_25294(130, 2, 160, 198, 0xFF3E3E45);
        ctx.method_49601(-130, -198, 260, 196, 0xFF121215);
        ctx.method_49601(-130, 2, 260, 196, 0xFF121215);
    }

    /**
     * Integer lookup that returns the fallback for a null object, a missing key, JSON null, or a
     * value that cannot be read as an int.
     */
    private static int intValue(JsonObject value, String key, int fallback) { try { return value == null || !value.has(key) || value.get(key).isJsonNull() ? fallback : value.get(key).getAsInt(); } catch (RuntimeException ignored) { return fallback; } }

    private static double doubleValue(JsonObject value, String key, double fallback) { try { return value == null || !value.has(key) || value.get(key).isJsonNull() ? fallback : value.get(key).getAsDouble(); } catch (RuntimeException ignored) { return fallback; } }

    /**
     * Adventure battles translate through PokeAdventureBattleText, other battles through
     * DsBattleSpriteRepository; the same split applies to move names below.
     */
    private String battleSpeciesName(String species) { return pokeAdventure ? PokeAdventureBattleText.species(species) : DsBattleSpriteRepository.speciesName(species); }

    private String battleMoveName(String move) { return pokeAdventure ? PokeAdventureBattleText.move(move) : DsBattleSpriteRepository.moveName(move); }

    /**
     * Name for a public Pokémon. Without an is_nickname flag, a name counts as a nickname when it
     * is non-blank, differs from the species and is not a bare reference such as p1a.
     */
    private String publicPokemonName(JsonObject pokemon) {
        if (pokemon == null) return "Pokémon";
        String name = string(pokemon, "display_name");
        if (name.isBlank()) name = string(pokemon, "name");
        String species = string(pokemon, "battle_species");
        if (species.isBlank()) species = string(pokemon, "species");
        boolean nickname = pokemon.has("is_nickname") ? booleanValue(pokemon, "is_nickname")
                : !name.isBlank() && !name.equalsIgnoreCase(species) && !name.matches("(?i)p[12][a-f]?");
        return nickname ? name : battleSpeciesName(species);
    }

    /**
     * Name for a request Pokémon: a flagged nickname first, the species name when lw_is_nickname
     * is false, then the ident text. Example: "p1: Pikachu" gives Pikachu.
     */
    private String requestPokemonDisplayName(JsonObject pokemon) {
        String display = string(pokemon, "display_name");
        if (display.isBlank()) display = string(pokemon, "lw_display_name");
        if (booleanValue(pokemon, "lw_is_nickname") && !display.isBlank()) return display;
        if (pokemon.has("lw_is_nickname") && !booleanValue(pokemon, "lw_is_nickname")) return battleSpeciesName(requestPokemonSpecies(pokemon));
        String ident = string(pokemon, "ident");
        int colon = ident.indexOf(':');
        if (colon >= 0) ident = ident.substring(colon + 1).trim();
        int comma = ident.indexOf(',');
        if (comma >= 0) ident = ident.substring(0, comma).trim();
        if (!ident.isBlank()) return ident;
        return battleSpeciesName(requestPokemonSpecies(pokemon));
    }

    /**
     * Species of a request Pokémon from its species fields, else the part of details before the
     * first comma, so "Pikachu, L50" gives Pikachu. With nothing found it returns the literal 000.
     */
    private static String requestPokemonSpecies(JsonObject pokemon) {
        String species = string(pokemon, "battle_species");
        if (species.isBlank()) species = string(pokemon, "lw_battle_species");
        if (species.isBlank()) species = string(pokemon, "base_species");
        if (species.isBlank()) species = string(pokemon, "lw_species");
        if (!species.isBlank()) return species;
        String details = string(pokemon, "details");
        if (!details.isBlank()) return details.split(",", 2)[0].trim();
        return "000";
    }

    private static String requestPokemonSpriteKey(JsonObject pokemon) {
        String key = string(pokemon, "sprite_key");
        if (key.isBlank()) key = string(pokemon, "lw_sprite_key");
        return key.isBlank() ? requestPokemonSpecies(pokemon) : key;
    }

    /**
     * Active Pokémon of a side sorted by active_slot. When none is flagged active, the fallback of
     * activePublicPokemon is used.
     */
    private static List<JsonObject> activePublicPokemonList(JsonObject side) {
        List<JsonObject> result = new ArrayList<>(2);
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) return result;
        for (JsonElement element : side.getAsJsonArray("pokemon")) {
            if (element.isJsonObject() && booleanValue(element.getAsJsonObject(), "active")) {
                result.add(element.getAsJsonObject());
            }
        }
        if (result.isEmpty()) {
            JsonObject fallback = activePublicPokemon(side);
            if (fallback != null) result.add(fallback);
        }
        result.sort(Comparator.comparingInt(value -> intValue(value, "active_slot", 0)));
        return result;
    }

    /**
     * Stores a public state and reconciles the field visuals with it. The first call either
     * empties the field for a bootstrap or fills it from the state. Later calls change nothing
     * while the presentation is busy. Otherwise a hidden fainted slot accepts only a live
     * replacement, an empty authoritative slot clears a visible one, the same uuid gets its state
     * merged, and a different Pokémon replaces the slot outright.
     */
    private void updatePreviews(JsonObject publicState) {
        if (publicState == null) return;
        this.publicState = publicState.deepCopy();
        if (!fieldVisualsInitialized) {
            fieldVisualsInitialized = true;
            if (sendOutBootstrap) {
                // Le premier send-out sera joue par l'animation : le terrain part vide.
                sendOutBootstrapConsumed = true;
                for (DsFieldVisual visual : fieldVisuals) {
                    visual.restore(null);
                }
            } else {
                // Without a bootstrap, the field starts exactly as the snapshot shows, with the HP
                // bars already at their values.
                restoreVisualSlotsFromSnapshot();
            }
            return;
        }
        if (presentationBusy()) return;
        for (int field = 0; field < fieldVisuals.length; field++) {
            DsFieldVisual visual = fieldVisuals[field];
            JsonObject authoritative = authoritativeActiveForField(field);
            if (visual.lifecycle == FieldLifecycle.FAINTED_HIDDEN) {
                if (authoritative != null && !booleanValue(authoritative, "fainted")
                        && !samePokemon(visual.displayed, authoritative)) {
                    visual.restore(authoritative);
                }
            } else if (authoritative == null) {
                if (visual.lifecycle == FieldLifecycle.VISIBLE) visual.restore(null);
            } else if (visual.displayed != null && samePokemon(visual.displayed, authoritative)) {
                mergePokemonState(visual.displayed, authoritative);
            } else {
                visual.restore(authoritative);
            }
        }
    }

    /**
     * Restores all four slots from the public state and sets the HP bars straight to their ratios.
     */
    private void restoreVisualSlotsFromSnapshot() {
        for (int field = 0; field < fieldVisuals.length; field++) {
            fieldVisuals[field].restore(authoritativeActiveForField(field));
        }
        syncLegacyVisualHpFromFields();
    }

    /**
     * Fields 0 and 1 read p1 and fields 2 and 3 read p2; field & 1 picks the active slot within
     * the side.
     */
    private JsonObject authoritativeActiveForField(int field) {
        String side = field >= 2 ? "p2" : "p1";
        return activePublicPokemon(object(publicState, side), field & 1);
    }

    /**
     * Same Pokémon only when both uuids are non-blank and equal; blank uuids never match.
     */
    private static boolean samePokemon(JsonObject left, JsonObject right) {
        if (left == null || right == null) return false;
        String leftUuid = string(left, "uuid");
        String rightUuid = string(right, "uuid");
        return !leftUuid.isBlank() && leftUuid.equals(rightUuid);
    }

    /**
     * Returns the first entry flagged active, else the first entry that has not fainted, else
     * null.
     */
    private static JsonObject activePublicPokemon(JsonObject side) {
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) return null;
        JsonArray pokemon = side.getAsJsonArray("pokemon");
        // Sans Pokemon actif, le premier Pokemon non K.O. sert de repli.
        JsonObject fallback = null;
        for (JsonElement element : pokemon) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            if (fallback == null && !booleanValue(value, "fainted")) fallback = value;
            if (booleanValue(value, "active")) return value;
        }
        return fallback;
    }

    /**
     * Prefers the Pokémon whose active_slot equals the slot, then the one at that position in the
     * sorted list, and for slot 0 the side fallback. Example: a single active Pokémon with no
     * active_slot counts as slot 0, so slot 1 finds nothing.
     */
    private static JsonObject activePublicPokemon(JsonObject side, int slot) {
        List<JsonObject> active = activePublicPokemonList(side);
        for (JsonObject pokemon : active) {
            if (intValue(pokemon, "active_slot", 0) == Math.max(0, slot)) return pokemon;
        }
        return slot >= 0 && slot < active.size() ? active.get(slot) : slot == 0 ? activePublicPokemon(side) : null;
    }

    // "p1a" -> 0, "p2b" -> 1 ; toute autre reference donne 0.
    private static int protocolSlot(String reference) {
        if (reference == null) return 0;
        String clean = reference.trim().toLowerCase(Locale.ROOT);
        if (clean.length() >= 3 && clean.charAt(0) == 'p' && (clean.charAt(1) == '1' || clean.charAt(1) == '2')) {
            char position = clean.charAt(2);
            if (position >= 'a' && position <= 'f') return position - 'a';
        }
        return 0;
    }

    /**
     * Field slot for a protocol reference: p2 adds 2, and the position letter is capped at 1.
     * Example: p2b gives 3, p1c gives 1, and a blank reference gives 0.
     */
    private static int fieldSlot(String reference) {
        String clean = reference == null ? "" : reference.trim().toLowerCase(Locale.ROOT);
        int sideOffset = clean.startsWith("p2") ? 2 : 0;
        return Math.max(0, Math.min(3, sideOffset + Math.min(1, protocolSlot(clean))));
    }

    /**
     * Boolean lookup that is false for a null object, a missing key, or JSON null.
     */
    private static boolean booleanValue(JsonObject value, String key) {
        return value != null && value.has(key) && !value.get(key).isJsonNull() && value.get(key).getAsBoolean();
    }

    /**
     * Matches fnt on its own or after a zero HP value, as in 0 fnt or 0/120 fnt.
     */
    private static boolean isFaintedCondition(String condition) {
        return condition != null && condition.trim().toLowerCase(Locale.ROOT).matches("(?:0(?:/\\d+)?\\s+)?fnt");
    }

    private static String displayCondition(String condition) {
        return isFaintedCondition(condition) ? "FNT" : condition == null ? "" : condition;
    }

    /**
     * Identity string joining uuid, species fields, form, shininess, tera type and every aspect
     * with | separators.
     */
    private static String previewKey(JsonObject pokemon) {
        if (pokemon == null) return "";
        StringBuilder result = new StringBuilder(string(pokemon, "uuid")).append('|')
                .append(string(pokemon, "battle_species")).append('|').append(string(pokemon, "sprite_key")).append('|')
                .append(string(pokemon, "species")).append('|').append(string(pokemon, "form")).append('|')
                .append(booleanValue(pokemon, "shiny")).append('|').append(string(pokemon, "terastallized"));
        if (pokemon.has("aspects") && pokemon.get("aspects").isJsonArray()) {
            for (JsonElement aspect : pokemon.getAsJsonArray("aspects")) {
                result.append('|').append(aspect.getAsString());
            }
        }
        return result.toString();
    }

    /**
     * Builds a model preview from species, form, shininess and aspects, adding radiant as an
     * aspect when flagged. It returns null without a Pokémon, without field_22787, or when its
     * field_1687 is null.
     */
    private AdminMagicMorphRenderer.CobblemonPreview createPreview(JsonObject pokemon) {
        if (pokemon == null || field_22787 == null || field_22787.field_1687 == null) {
            return null;
        }
        Set<String> aspects = new LinkedHashSet<>();
        if (pokemon.has("aspects") && pokemon.get("aspects").isJsonArray()) {
            for (JsonElement aspect : pokemon.getAsJsonArray("aspects")) {
                aspects.add(aspect.getAsString());
            }
        }
        if (booleanValue(pokemon, "radiant")) {
            aspects.add("radiant");
        }
        return AdminMagicMorphRenderer.createCobblemonPreview(field_22787.field_1687, string(pokemon, "species"),
                string(pokemon, "form"), booleanValue(pokemon, "shiny"),
                aspects);
    }

	/**
	 * Preview card with label, name and level, HP bar and model. It draws nothing below 54 units
	 * of height. The bar length follows the animated ratio when known, while the colour and the
	 * numbers use the raw hp. Model rendering runs inside a catch so one failing model does not
	 * stop the frame.
	 */
	private void renderPreview(class_332 context, AdminMagicMorphRenderer.CobblemonPreview preview, JsonObject pokemon,
			int x, int y, int w, int h, int mouseX, int mouseY, String label, float visualHp) {
		if (h < 54) return;
		ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 5,
				-1712787726, -11908526, 1);
		context.method_25300(field_22793, field_22793.method_27523(label, w - 8), x + w / 2, y + 5, -14400164);
		if (pokemon != null) {
			String display = string(pokemon, "name");
			if (display.isBlank()) display = string(pokemon, "species");
			if (pokemon.has("level")) display += "  Nv." + pokemon.get("level").getAsInt();
			context.method_25300(field_22793, field_22793.method_27523(display, w - 8), x + w / 2, y + 18, 0xFF202020);
			int hp = pokemon.has("hp") ? pokemon.get("hp").getAsInt() : 0;
			int maxHp = pokemon.has("max_hp") ? Math.max(1, pokemon.get("max_hp").getAsInt()) : 1;
			int barX = x + 8, barY = y + 31, barW = Math.max(8, w - 16);
			context.method_25294(barX, barY, barX + barW, barY + 5, -15392724);
			float shownHp = visualHp >= 0.0F ? visualHp : (float) hp / maxHp;
			int healthWidth = Math.max(0, Math.min(barW, Math.round(barW * shownHp)));
			int healthColor = hp * 4 > maxHp ? -11151240 : hp * 2 > maxHp ? 0xFFFFD166 : 0xFFFF6262;
			context.method_25294(barX, barY, barX + healthWidth, barY + 5, healthColor);
			String status = string(pokemon, "status");
			context.method_25300(field_22793, hp + "/" + maxHp + (status.isBlank() ? "" : "  [" + status.toUpperCase() + "]"), x + w / 2, y + 39, -14207424);
		}
		if (preview != null && preview.entity() != null) {
			int scale = Math.max(20, Math.min(54, Math.min(w * 2 / 5, Math.max(20, h - 50) * 2 / 5)));
			try {
				class_490.method_2486(context, x + 4, y + 49, x + w - 4, y + h - 3, scale, 0.0625F, mouseX, mouseY, preview.entity());
			} catch (Throwable ignored) {
				// Model rendering failures are ignored so the rest of the screen still draws.
			}
		}
	}

	/**
	 * Delegates to drawDsTeamPips, so both layouts share the same pip logic.
	 */
	private void renderTeamPips(class_332 context, JsonObject side, int anchorX, int y, boolean alignRight) {
		drawDsTeamPips(context, side, anchorX, y, alignRight);
	}

	/**
	 * Closes both previews and clears their keys, so the next preview is built anew.
	 */
	private void closePreviews() {
		if (playerPreview != null) playerPreview.close();
		if (opponentPreview != null) opponentPreview.close();
		playerPreview = null;
		opponentPreview = null;
		playerPreviewKey = "";
		opponentPreviewKey = "";
	}

	/**
	 * Wide-layout end panel with the title for the result and a continue button whose rectangle
	 * mouseClickedWideLegacy tests.
	 */
	private void renderEnded(class_332 context, int margin, int y) {
		String title = "CAPTURE".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "POKÉMON CAPTURED" : "POKÉMON CAPTURÉ")
				: "WIN".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "VICTORY" : "VICTOIRE")
				: "UNAVAILABLE".equalsIgnoreCase(result) ? (LanguageUtil.isEnglish() ? "BATTLE INTERRUPTED" : "COMBAT INTERROMPU")
				: (LanguageUtil.isEnglish() ? "BATTLE ENDED" : "COMBAT TERMINÉ");
		context.method_25300(field_22793, title, field_22789 / 2, y + 22, "WIN".equalsIgnoreCase(result) || "CAPTURE".equalsIgnoreCase(result) ? -10682470 : 0xFFFFD166);
		drawButton(context, field_22789 / 2 - 70, y + 54, 140, 28, LanguageUtil.isEnglish() ? "Continue" : "Continuer", false);
	}

	/**
	 * Wide-layout confirmation with cancel and the escape button; the wording depends on whether
	 * this is a wild adventure encounter.
	 */
	private void renderForfeit(class_332 context, int margin, int y) {
		context.method_25300(field_22793, pokeAdventure && wildEncounter
				? (LanguageUtil.isEnglish() ? "Try to escape?" : "Tenter de fuir ?")
				: (LanguageUtil.isEnglish() ? "Forfeit this battle?" : "Abandonner ce combat ?"), field_22789 / 2, y + 22, 0xFFFFD166);
		drawButton(context, field_22789 / 2 - 130, y + 50, 120, 28, LanguageUtil.isEnglish() ? "Cancel" : "Annuler", false);
		drawButton(context, field_22789 / 2 + 10, y + 50, 120, 28, escapeLabel(LanguageUtil.isEnglish()), true);
	}

	/**
	 * Wide-layout command area: team preview or target selection take over when they apply,
	 * otherwise a row of tabs is drawn with the current panel below it. The tabs split the width
	 * three ways, or four in adventure battles where the bag tab appears.
	 */
	private void renderControls(class_332 context, int margin, int y, int mouseX, int mouseY) {
		if (request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
			renderTeamPreview(context, margin, y);
			return;
		}
		if (pendingTargetChoice != null) {
			renderTargetSelector(context, margin, y);
			return;
		}
		// The command tab content appears directly below the tabs.
		int tabsY = y + 8;
		int tabW = Math.max(70, (field_22789 - margin * 2 - 40) / (pokeAdventure ? 4 : 3));
		drawButton(context, margin + 12, tabsY, tabW, 22, LanguageUtil.isEnglish() ? "Moves" : "Attaques", panel != 0);
		drawButton(context, margin + 18 + tabW, tabsY, tabW, 22, LanguageUtil.isEnglish() ? "Team" : "Équipe", panel != 1);
		if (pokeAdventure) drawButton(context, margin + 24 + tabW * 2, tabsY, tabW, 22, LanguageUtil.isEnglish() ? "Bag" : "Sac", panel != 2);
		drawButton(context, field_22789 - margin - tabW - 12, tabsY, tabW, 22,
				LanguageUtil.isEnglish() ? "Forfeit" : "Abandon", true);
		if (panel == 0) renderMoves(context, margin, y + 38, mouseX, mouseY);
		else if (panel == 1) renderTeam(context, margin, y + 38);
		else renderBag(context, margin, y + 38);
	}

	/**
	 * Team preview in three columns. Clicking two positions swaps them, and the last button
	 * confirms the order.
	 */
	private void renderTeamPreview(class_332 context, int margin, int y) {
		context.method_25300(field_22793, LanguageUtil.isEnglish() ? "Select two Pokémon to swap their order" : "Sélectionnez deux Pokémon pour permuter l’ordre", field_22789 / 2, y + 8, 0xFFFFFFFF);
		JsonObject side = object(request, "side");
		JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
		int w = Math.max(82, (field_22789 - margin * 2 - 38) / 3);
		for (int position = 0; position < teamPreviewOrder.size(); position++) {
			int source = teamPreviewOrder.get(position) - 1;
			JsonObject pokemon = source >= 0 && source < team.size() ? team.get(source).getAsJsonObject() : null;
			boolean fainted = teamPreviewFainted(pokemon);
			String name = pokemon != null ? requestPokemonDisplayName(pokemon) + (fainted ? " · K.O." : "") : "?";
			int bx = margin + 10 + (position % 3) * (w + 5), by = y + 24 + (position / 3) * 25;
			drawButton(context, bx, by, w, 21, (position + 1) + ". " + field_22793.method_27523(name, w - 24), fainted || teamPreviewSwap == position);
		}
		drawButton(context, field_22789 / 2 - 90, y + 78, 180, 28, LanguageUtil.isEnglish() ? "Confirm team" : "Confirmer l’équipe", !teamPreviewLeadAlive(teamPreviewOrder, team));
	}

	/**
	 * Target buttons are centred; each is between 72 and 150 wide, dividing the width by the
	 * number of targets, with 6 units between buttons.
	 */
	private void renderTargetSelector(class_332 context, int margin, int y) {
		context.method_25300(field_22793, LanguageUtil.isEnglish() ? "Choose a target" : "Choisissez une cible", field_22789 / 2, y + 14, 0xFFFFFFFF);
		int count = Math.max(1, pendingTargets.size());
		int w = Math.min(150, Math.max(72, (field_22789 - margin * 2 - 30) / count));
		int total = count * w + Math.max(0, count - 1) * 6;
		int x = field_22789 / 2 - total / 2;
		for (int i = 0; i < pendingTargets.size(); i++) {
			int target = pendingTargets.get(i);
			String label = target > 0 ? (LanguageUtil.isEnglish() ? "Foe " : "Adversaire ") + target
					: target < 0 ? (LanguageUtil.isEnglish() ? "Ally" : "Allié")
					: (LanguageUtil.isEnglish() ? "Self" : "Soi-même");
			drawButton(context, x + i * (w + 6), y + 42, w, 28, label, false);
		}
		drawButton(context, field_22789 / 2 - 55, y + 82, 110, 24, LanguageUtil.isEnglish() ? "Back" : "Retour", true);
	}

	/**
	 * Active entry of the request for the choice being built, or null when the index lies outside
	 * the active array.
	 */
	private JsonObject activeRequest() {
		if (request == null || !request.has("active") || !request.get("active").isJsonArray()) return null;
		JsonArray active = request.getAsJsonArray("active");
		return activeChoiceIndex >= 0 && activeChoiceIndex < active.size() && active.get(activeChoiceIndex).isJsonObject()
				? active.get(activeChoiceIndex).getAsJsonObject() : null;
	}

	/**
	 * Wide-layout move buttons in two columns, with the hovered move's type, category, power and
	 * accuracy underneath. A transformation button appears when the active Pokémon has any.
	 */
	private void renderMoves(class_332 context, int margin, int y, int mouseX, int mouseY) {
		JsonObject active = activeRequest();
		if (active == null || !active.has("moves")) return;
		JsonArray moves = active.getAsJsonArray("moves");
		int gap = 6;
		int w = (field_22789 - margin * 2 - 34 - gap) / 2;
		JsonObject hovered = null;
		for (int i = 0; i < Math.min(4, moves.size()); i++) {
			JsonObject move = moves.get(i).getAsJsonObject();
			int bx = margin + 12 + (i % 2) * (w + gap), by = y + (i / 2) * 32;
			String name = string(move, "move");
			if (name.isBlank()) name = string(move, "id");
			String pp = "  " + (move.has("pp") ? move.get("pp").getAsInt() : 0) + "/" + (move.has("maxpp") ? move.get("maxpp").getAsInt()
					: move.has("maxPp") ? move.get("maxPp").getAsInt() : "?");
			drawButton(context, bx, by, w, 27, field_22793.method_27523(name + pp, w - 12), move.has("disabled") && move.get("disabled").getAsBoolean());
			if (inside(mouseX, mouseY, bx, by, w, 27)) hovered = move;
		}
		if (hovered != null) {
			String type = string(hovered, "lw_type"), category = string(hovered, "lw_category");
			int power = hovered.has("lw_power") ? hovered.get("lw_power").getAsInt() : 0;
			int accuracy = hovered.has("lw_accuracy") ? hovered.get("lw_accuracy").getAsInt() : 0;
			String detail = type + " · " + category + " · " + (LanguageUtil.isEnglish() ? "Power " : "Puissance ") + (power <= 0 ? "—" : power)
					+ " · " + (LanguageUtil.isEnglish() ? "Accuracy " : "Précision ") + (accuracy <= 0 ? "—" : accuracy + "%");
			context.method_25300(field_22793, field_22793.method_27523(detail, field_22789 - margin * 2 - 24), field_22789 / 2, y + 66, -6496257);
		}

		List<String> transformations = availableTransformations(active);
		if (!transformations.isEmpty()) {
			String kind = selectedTransformation.isBlank() ? transformations.getFirst() : selectedTransformation;
			int transformW = Math.min(142, Math.max(104, field_22789 / 5));
			int transformX = field_22789 - margin - transformW - 12;
			drawTransformationButton(context, transformX, y + 76, transformW, 23, transformationLabel(kind), !selectedTransformation.isBlank());
			String help = transformations.size() > 1 ? (LanguageUtil.isEnglish() ? "Click again to change" : "Recliquez pour changer")
					: (LanguageUtil.isEnglish() ? "Then choose a move" : "Puis choisissez une attaque");
			context.method_25303(field_22793, field_22793.method_27523(help, Math.max(40, transformX - margin - 22)), margin + 12, y + 84, -4217381);
		}
	}

	/**
	 * Wide-layout team buttons in three columns, using the same legality and revive rules as
	 * drawDsTeam.
	 */
	private void renderTeam(class_332 context, int margin, int y) {
		JsonObject side = request == null ? null : object(request, "side");
		if (side == null || !side.has("pokemon")) return;
		JsonArray team = side.getAsJsonArray("pokemon");
		int w = Math.max(110, (field_22789 - margin * 2 - 40) / 3);
		for (int i = 0; i < Math.min(6, team.size()); i++) {
			JsonObject pokemon = team.get(i).getAsJsonObject();
			int bx = margin + 12 + (i % 3) * (w + 5), by = y + (i / 3) * 32;
			String name = requestPokemonDisplayName(pokemon);
			String condition = string(pokemon, "condition");
			boolean revivalTarget = BattleTeamSelectionPolicy.requiresFaintedTarget(request, activeChoiceIndex);
			String shownCondition = revivalTarget && isFaintedCondition(condition)
					? (LanguageUtil.isEnglish() ? "REVIVE" : "RÉANIMER") : displayCondition(condition);
			boolean selectable = BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
					&& !switchAlreadySelected(i + 1);
			drawButton(context, bx, by, w, 27, field_22793.method_27523(name + " " + shownCondition, w - 10), !selectable);
		}
	}

	/**
	 * Wide-layout bag buttons, reading counts directly from the bag object.
	 */
	private void renderBag(class_332 context, int margin, int y) {
		String[] labels = LanguageUtil.isEnglish()
				? new String[] { "Poké Ball", "Great Ball", "Ultra Ball", "Master Ball", "Potion", "Super Potion", "Hyper Potion" }
				: new String[] { "Poké Ball", "Super Ball", "Hyper Ball", "Master Ball", "Potion", "Super Potion", "Hyper Potion" };
		String[] keys = { "pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master", "potions_standard", "potions_super", "potions_hyper" };
		JsonObject bag = object(battle, "bag");
		int w = (field_22789 - margin * 2 - 40) / 2;
		for (int i = 0; i < labels.length; i++) {
			int count = bag != null && bag.has(keys[i]) ? bag.get(keys[i]).getAsInt() : 0;
			drawButton(context, margin + 12 + (i % 2) * (w + 6), y + (i / 2) * 25, w, 21, labels[i] + " ×" + count, count <= 0);
		}
	}

	/**
	 * Flat button whose flag switches both fills to the alternate colours.
	 */
	private void drawButton(class_332 context, int x, int y, int w, int h, String label, boolean dangerOrDisabled) {
		int fill = dangerOrDisabled ? -11980732 : -14849398;
		context.method_25294(x, y, x + w, y + h, fill);
		context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, dangerOrDisabled ? -13294022 : -15250071);
		context.method_25300(field_22793, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
	}

	/**
	 * Transformation toggle; when armed it gets the bright border and a check mark before its
	 * label.
	 */
	private void drawTransformationButton(class_332 context, int x, int y, int w, int h, String label, boolean armed) {
		context.method_25294(x, y, x + w, y + h, armed ? 0xFFFFD166 : -5804328);
		context.method_25294(x + 2, y + 2, x + w - 2, y + h - 2, armed ? -8762104 : -12245153);
		String shown = armed ? "✓ " + label : label;
		context.method_25300(field_22793, field_22793.method_27523(shown, w - 10), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
	}

	/**
	 * Click handling for the DS layout. The mouse position is converted into scaled layout space
	 * around the window centre. The checks run in order: intro, non-left buttons, audio panel,
	 * adventure choices, clicks outside the bottom screen, end screen, spectator leave, forfeit
	 * prompt, locked state, team preview, target selection, and finally the current menu. Every
	 * click inside the bottom screen is consumed.
	 */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (adventureIntroTicks > 0) return true;
		// Only the left mouse button interacts with DS controls.
		if (button != 0) return super.method_25402(mouseX, mouseY, button);
		float scale = dsScale();
		// Example: at scale 1.2 with a 720-wide window, a click at x 480 maps to rx 100.
		double rx = (mouseX - field_22789 / 2.0) / scale;
		double ry = (mouseY - field_22790 / 2.0) / scale;
		if (handleAudioClick(rx, ry)) return true;
		// Adventure choice buttons may sit above the handheld's lower screen.
		if (rx >= -128 && rx <= 128 && ry >= -46 && ry <= 198 && clickAdventureChoices(rx, ry)) return true;
		if (rx < -128 || rx > 128 || ry < 2 || ry > 198) {
			return super.method_25402(mouseX, mouseY, button);
		}
		if (ended) {
			if (!sending && inside(rx, ry, -50, 80, 100, 35)) continueAfterBattle();
			return true;
		}
		if (spectator) {
			if (inside(rx, ry, -55, 150, 110, 34)) closeToParent();
			return true;
		}
		if (confirmForfeit) {
			if (inside(rx, ry, -112, 75, 104, 37)) confirmForfeit = false;
			else if (inside(rx, ry, 8, 75, 104, 37)) sendForfeit();
			return true;
		}
		if (request == null || commandsLocked(sending, presentationBusy())) {
			if (inside(rx, ry, -55, 150, 110, 34)) confirmForfeit = true;
			return true;
		}
		if (request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
			for (int position = 0; position < teamPreviewOrder.size(); position++) {
				int x = position % 2 == 0 ? -112 : 4;
				int y = 28 + (position / 2) * 36;
				if (inside(rx, ry, x, y, 108, 30)) {
					if (teamPreviewSwap < 0) teamPreviewSwap = position;
					else {
						tryTeamPreviewSwap(teamPreviewSwap, position);
						teamPreviewSwap = -1;
					}
					return true;
				}
			}
			if (inside(rx, ry, -60, 155, 120, 32)) confirmTeamPreview();
			return true;
		}
		if (pendingTargetChoice != null || dsMenu == DsMenu.TARGET) { clickDsTarget(rx, ry); return true; }
		switch (dsMenu) {
			case MAIN -> {
				if (inside(rx, ry, -90, 25, 180, 70)) dsMenu = DsMenu.MOVES;
				else if (inside(rx, ry, -95, 110, 85, 40)) dsMenu = DsMenu.TEAM;
				else if (pokeAdventure && inside(rx, ry, 10, 110, 85, 40)) dsMenu = DsMenu.BAG;
				else if (inside(rx, ry, -40, 160, 80, 25)) confirmForfeit = true;
			}
			case MOVES -> clickDsMove(rx, ry);
			case TEAM -> clickDsTeam(rx, ry);
			case BAG -> clickDsBag(rx, ry);
			case TARGET -> clickDsTarget(rx, ry);
		}
		return true;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (button == 0 && audioDraggingSlider != 0) {
			double rx = (mouseX - field_22789 / 2.0) / dsScale();
			updateAudioSlider(rx);
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (button == 0 && audioDraggingSlider != 0) {
			audioDraggingSlider = 0;
			saveAudioConfig();
			return true;
		}
		return super.method_25406(mouseX, mouseY, button);
	}

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (audioPanelOpen) {
            double rx = (mouseX - field_22789 / 2.0) / dsScale();
            double ry = (mouseY - field_22790 / 2.0) / dsScale();
            int slider = inside(rx, ry, -144, 132, 108, 22) ? 1
                    : inside(rx, ry, -144, 155, 108, 22) ? 2 : 0;
            if (slider != 0 && verticalAmount != 0.0) {
                VelneZaConfig config = VelneZaConfig.get();
                int delta = verticalAmount > 0.0 ? 5 : -5;
                if (slider == 1) config.battleMusicVolume = Math.max(0, Math.min(100, config.battleMusicVolume + delta));
                else config.battleSoundEffectsVolume = Math.max(0, Math.min(100, config.battleSoundEffectsVolume + delta));
                BattleMusicManager.applyUserMixer();
                saveAudioConfig();
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Click handling for the wide layout, with the same rectangles as renderWideLegacy and its
     * helpers. Right and middle clicks, and all clicks while a call is in flight, go to the
     * superclass.
     */
    private boolean mouseClickedWideLegacy(double mouseX, double mouseY, int button) {
        if (button != 0 || sending) {
            return super.method_25402(mouseX, mouseY, button);
        }
        int margin = Math.max(10, field_22789 / 32);
        int bottomH = Math.max(144, field_22790 / 3);
        int y = field_22790 - bottomH;
        if (ended) {
            if (inside(mouseX, mouseY, field_22789 / 2 - 70, y + 54, 140, 28)) continueAfterBattle();
            return true;
        }
        if (confirmForfeit) {
            if (inside(mouseX, mouseY, field_22789 / 2 - 130, y + 50, 120, 28)) confirmForfeit = false;
            else if (inside(mouseX, mouseY, field_22789 / 2 + 10, y + 50, 120, 28)) sendForfeit();
            return true;
        }
        if (request == null) return true;
        if (request.has("teamPreview") && request.get("teamPreview").getAsBoolean()) {
            int w = Math.max(82, (field_22789 - margin * 2 - 38) / 3);
            for (int position = 0; position < teamPreviewOrder.size(); position++) {
                int bx = margin + 10 + (position % 3) * (w + 5);
                int by = y + 24 + (position / 3) * 25;
                if (!inside(mouseX, mouseY, bx, by, w, 21)) continue;
                if (teamPreviewSwap < 0) teamPreviewSwap = position;
                else {
                    tryTeamPreviewSwap(teamPreviewSwap, position);
                    teamPreviewSwap = -1;
                }
                return true;
            }
            if (inside(mouseX, mouseY, field_22789 / 2 - 90, y + 78, 180, 28)) confirmTeamPreview();
            return true;
        }
        if (pendingTargetChoice != null) {
            clickTarget(mouseX, mouseY, margin, y);
            return true;
        }
        int tabW = Math.max(70, (field_22789 - margin * 2 - 40) / (pokeAdventure ? 4 : 3));
        if (inside(mouseX, mouseY, margin + 12, y + 8, tabW, 22)) panel = 0;
        else if (inside(mouseX, mouseY, margin + 18 + tabW, y + 8, tabW, 22)) panel = 1;
        else if (pokeAdventure && inside(mouseX, mouseY, margin + 24 + tabW * 2, y + 8, tabW, 22)) panel = 2;
        else if (inside(mouseX, mouseY, field_22789 - margin - tabW - 12, y + 8, tabW, 22)) confirmForfeit = true;
        else if (panel == 0) clickMove(mouseX, mouseY, margin, y + 38);
        else if (panel == 1) clickTeam(mouseX, mouseY, margin, y + 38);
        else clickBag(mouseX, mouseY, margin, y + 38);
        return true;
    }

    /**
     * Handles a click on the DS move grid. The transformation button cycles none, first, ...,
     * last, none; with MEGA and DYNAMAX available it goes blank, MEGA, DYNAMAX, blank. Clicking an
     * enabled move builds a MOVE choice with its 1-based index. In doubles, a move with several
     * targets opens target selection, a single non-zero target is added at once, and the choice
     * then goes to addChoice.
     */
    private void clickDsMove(double rx, double ry) {
        JsonObject active = activeRequest();
        if (inside(rx, ry, -116, 160, 74, 29)) {
            dsMenu = DsMenu.MAIN;
            return;
        }
        if (active != null && active.has("moves")) {
            List<String> transformations = availableTransformations(active);
            if (!transformations.isEmpty() && inside(rx, ry, 42, 160, 74, 29)) {
                int current = transformations.indexOf(selectedTransformation);
                selectedTransformation = current < 0 ? transformations.getFirst() : current + 1 < transformations.size() ? transformations.get(current + 1) : "";
                return;
            }
            JsonArray moves = active.getAsJsonArray("moves");
            for (int index = 0; index < Math.min(4, moves.size()); index++) {
                int x1 = index % 2 == 0 ? -110 : 10;
                int y1 = index / 2 == 0 ? 22 : 92;
                if (!inside(rx, ry, x1, y1, 100, 60)) continue;
                JsonObject move = moves.get(index).getAsJsonObject();
                if (booleanValue(move, "disabled") || intValue(move, "pp", 0) <= 0) return;
                JsonObject choice = new JsonObject();
                choice.addProperty("type", "MOVE");
                choice.addProperty("move_index", index + 1);
                if (!selectedTransformation.isBlank()) addTransformation(choice, active, selectedTransformation);
                if (isDouble()) {
                    List<Integer> targets = targetOptions(string(move, "target"));
                    if (targets.size() > 1) {
                        pendingTargetChoice = choice;
                        pendingTargets = targets;
                        dsMenu = DsMenu.TARGET;
                        return;
                    }
                    if (targets.size() == 1 && targets.getFirst() != 0) choice.addProperty("target", targets.getFirst());
                }
                addChoice(choice);
                return;
            }
        }
    }

    /**
     * A click on a legal, not yet picked team member builds a SWITCH choice with its 1-based
     * index. The back button is ignored during a forced switch.
     */
    private void clickDsTeam(double rx, double ry) {
        if (!isForceSwitchRequest(request) && inside(rx, ry, -42, 166, 84, 25)) {
            dsMenu = DsMenu.MAIN;
            return;
        }
        JsonObject side = object(request, "side");
        if (side == null || !side.has("pokemon")) return;
        JsonArray team = side.getAsJsonArray("pokemon");
        for (int index = 0; index < Math.min(6, team.size()); index++) {
            int x1 = index % 2 == 0 ? -115 : 5;
            int y1 = 14 + index / 2 * 49;
            if (!inside(rx, ry, x1, y1, 110, 43)) continue;
            JsonObject pokemon = team.get(index).getAsJsonObject();
            if (!BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
                    || switchAlreadySelected(index + 1)) return;
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "SWITCH");
            choice.addProperty("pokemon_index", index + 1);
            addChoice(choice);
            return;
        }
    }

    /**
     * Prevents picking the same Pokémon for both slots in one request.
     */
    private boolean switchAlreadySelected(int pokemonIndex) {
        for (JsonElement element : pendingChoices) {
            if (!element.isJsonObject()) continue;
            JsonObject choice = element.getAsJsonObject();
            if ("SWITCH".equalsIgnoreCase(string(choice, "type"))
                    && intValue(choice, "pokemon_index", -1) == pokemonIndex) return true;
        }
        return false;
    }

    /**
     * Ball buttons start a capture operation whose id comes from the client for this battle, ball
     * and request, then send it through sendAdventureCapture. Potion buttons call useItem on the
     * first active team member. Empty slots do nothing.
     */
    private void clickDsBag(double rx, double ry) {
        if (inside(rx, ry, -42, 164, 84, 26)) {
            dsMenu = DsMenu.MAIN;
            return;
        }
        if (!pokeAdventure) return;
        String[] keys = {"pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master", "potions_standard", "potions_super", "potions_hyper"};
        JsonObject bag = object(battle, "bag");
        for (int index = 0; index < keys.length; index++) {
            int x1 = index % 2 == 0 ? -114 : 4;
            int y1 = 13 + index / 2 * 36;
            if (!inside(rx, ry, x1, y1, 110, 30)) continue;
            if (bag == null || intValue(bag, keys[index], 0) <= 0) return;
            if (index < 4) {
                captureRetryBall = keys[index];
                captureRetryRequest = requestId;
                captureRetryRevision = requestRevision;
                adventurePresentation.beginCapture(AuthoritativeBattleClient.get()
                        .captureOperationId(battleId, captureRetryBall, captureRetryRequest));
                sendAdventureCapture();
                return;
            }
            // Reached only for potions, since ball clicks return above.
            sending = true;
            CompletableFuture<JsonObject> operation = index < 4
                    ? AuthoritativeBattleClient.get().capture(battleId, keys[index], requestId, requestRevision)
                    : AuthoritativeBattleClient.get().useItem(battleId, keys[index], firstActiveTeamIndex(), requestId, requestRevision);
            operation.thenAccept(response -> { if (field_22787 != null) field_22787.execute(() -> { sending = false; request = null; dsMenu = DsMenu.MAIN; queueCaptureAnimation(response); applyEnvelope(response); }); })
                    .exceptionally(this::applyAsyncError);
            return;
        }
    }

    /**
     * Picking a target completes the parked move choice, adding target only when it is non-zero.
     * Back abandons the choice and returns to the move menu.
     */
    private void clickDsTarget(double rx, double ry) {
        int count = Math.max(1, pendingTargets.size());
        for (int index = 0; index < pendingTargets.size(); index++) {
            int y1 = 35 + index * 36;
            if (!inside(rx, ry, -95, y1, 190, 30)) continue;
            JsonObject choice = pendingTargetChoice;
            int target = pendingTargets.get(index);
            pendingTargetChoice = null;
            pendingTargets = List.of();
            dsMenu = DsMenu.MAIN;
            if (target != 0) choice.addProperty("target", target);
            addChoice(choice);
            return;
        }
        int backY = Math.min(164, 45 + count * 36);
        if (inside(rx, ry, -42, backY, 84, 25)) {
            pendingTargetChoice = null;
            pendingTargets = List.of();
            dsMenu = DsMenu.MOVES;
        }
    }

    /**
     * Sends or resends the awaited capture with its stored ball, request and revision. A 4xx reply
     * is definitive: the capture is rejected and the retries stop. Any other failure keeps the
     * capture awaited, so method_25393 retries it after five seconds.
     */
    private void sendAdventureCapture() {
        sending = true;
        error = "";
        AuthoritativeBattleClient.get().capture(battleId, captureRetryBall, captureRetryRequest,
                        captureRetryRevision, adventurePresentation.pendingCapture())
                .thenAccept(response -> { if (field_22787 != null) field_22787.execute(() -> { sending = false; request = null; dsMenu = DsMenu.MAIN; queueCaptureAnimation(response); applyEnvelope(response); }); })
                .exceptionally(failure -> {
                    Throwable cause = failure;
                    while (cause.getCause() != null) cause = cause.getCause();
                    boolean definitive = cause instanceof AuthoritativeBattleClient.BattleApiException api
                            && api.status >= 400 && api.status < 500;
                    if (field_22787 != null) field_22787.execute(() -> {
                        if (definitive) {
                            adventurePresentation.rejectCapture();
                            captureRetryBall = "";
                        }
                    });
                    return applyAsyncError(failure);
                });
    }

    /**
     * Wide-layout move click. It matches clickDsMove, except that a move clicked while
     * method_25442 returns true uses the first available transformation even if none is armed.
     */
    private void clickMove(double mouseX, double mouseY, int margin, int y) {
        JsonObject active = activeRequest();
        if (active == null || !active.has("moves")) return;
        List<String> transformations = availableTransformations(active);
        if (!transformations.isEmpty()) {
            int transformW = Math.min(142, Math.max(104, field_22789 / 5));
            int transformX = field_22789 - margin - transformW - 12;
            if (inside(mouseX, mouseY, transformX, y + 76, transformW, 23)) {
                int current = transformations.indexOf(selectedTransformation);
                selectedTransformation = current < 0 ? transformations.getFirst()
                        : current + 1 < transformations.size() ? transformations.get(current + 1) : "";
                return;
            }
        } else selectedTransformation = "";
        JsonArray moves = active.getAsJsonArray("moves");
        int gap = 6;
        int w = (field_22789 - margin * 2 - 34 - gap) / 2;
        for (int i = 0; i < Math.min(4, moves.size()); i++) {
            int bx = margin + 12 + (i % 2) * (w + gap);
            int by = y + (i / 2) * 32;
            if (!inside(mouseX, mouseY, bx, by, w, 27)) continue;
            JsonObject move = moves.get(i).getAsJsonObject();
            if (move.has("disabled") && move.get("disabled").getAsBoolean()) return;
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "MOVE");
            choice.addProperty("move_index", i + 1);
            if (!selectedTransformation.isBlank()) addTransformation(choice, active, selectedTransformation);
            else if (method_25442() && !transformations.isEmpty()) addTransformation(choice, active, transformations.getFirst());
            if (isDouble()) {
                String target = string(move, "target");
                List<Integer> targets = targetOptions(target);
                if (targets.size() > 1) {
                    pendingTargetChoice = choice;
                    pendingTargets = targets;
                    return;
                }
                if (targets.size() == 1 && targets.getFirst() != 0) choice.addProperty("target", targets.getFirst());
            }
            addChoice(choice);
            return;
        }
    }

    /**
     * Target numbers for a move target type: 1 and 2 are the foes, 0 is self, and the ally is -2
     * when choosing for the first slot and -1 for the second. Example: adjacentAllyOrSelf for slot
     * 0 gives [0, -2]. Unlisted target types give an empty list, so no target is sent.
     */
    private List<Integer> targetOptions(String target) {
        String normalized = target == null ? "" : target.toLowerCase(Locale.ROOT);
        int otherAlly = activeChoiceIndex == 0 ? -2 : -1;
        return switch (normalized) {
            case "normal", "adjacentfoe" -> List.of(1, 2);
            case "adjacentally" -> List.of(otherAlly);
            case "adjacentallyorself" -> List.of(0, otherAlly);
            case "any" -> List.of(1, 2, otherAlly);
            default -> List.of();
        };
    }

    /**
     * Wide-layout target click, with the same geometry as renderTargetSelector; back just drops
     * the parked choice.
     */
    private void clickTarget(double mouseX, double mouseY, int margin, int y) {
        int count = Math.max(1, pendingTargets.size());
        int w = Math.min(150, Math.max(72, (field_22789 - margin * 2 - 30) / count));
        int total = count * w + Math.max(0, count - 1) * 6;
        int x = field_22789 / 2 - total / 2;
        for (int i = 0; i < pendingTargets.size(); i++) {
            if (!inside(mouseX, mouseY, x + i * (w + 6), y + 42, w, 28)) continue;
            JsonObject choice = pendingTargetChoice;
            int target = pendingTargets.get(i);
            pendingTargetChoice = null;
            pendingTargets = List.of();
            if (target != 0) choice.addProperty("target", target);
            addChoice(choice);
            return;
        }
        if (inside(mouseX, mouseY, field_22789 / 2 - 55, y + 82, 110, 24)) {
            pendingTargetChoice = null;
            pendingTargets = List.of();
        }
    }

    /**
     * Wide-layout team click, with the same legality rule as clickDsTeam.
     */
    private void clickTeam(double mouseX, double mouseY, int margin, int y) {
        JsonObject side = object(request, "side");
        if (side == null || !side.has("pokemon")) return;
        JsonArray team = side.getAsJsonArray("pokemon");
        int w = Math.max(110, (field_22789 - margin * 2 - 40) / 3);
        for (int i = 0; i < Math.min(6, team.size()); i++) {
            int bx = margin + 12 + (i % 3) * (w + 5);
            int by = y + (i / 3) * 32;
            if (!inside(mouseX, mouseY, bx, by, w, 27)) continue;
            JsonObject pokemon = team.get(i).getAsJsonObject();
            if (!BattleTeamSelectionPolicy.isLegalSwitchTarget(request, activeChoiceIndex, pokemon)
                    || switchAlreadySelected(i + 1)) return;
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "SWITCH");
            choice.addProperty("pokemon_index", i + 1);
            addChoice(choice);
            return;
        }
    }

    /**
     * Wide-layout bag click; both balls and potions go straight to the server with the current
     * request.
     */
    private void clickBag(double mouseX, double mouseY, int margin, int y) {
        if (!pokeAdventure) return;
        String[] keys = {"pokeballs_standard", "pokeballs_super", "pokeballs_hyper", "pokeballs_master", "potions_standard", "potions_super", "potions_hyper"};
        JsonObject bag = object(battle, "bag");
        int w = (field_22789 - margin * 2 - 40) / 2;
        for (int i = 0; i < keys.length; i++) {
            if (!inside(mouseX, mouseY, margin + 12 + (i % 2) * (w + 6), y + (i / 2) * 25, w, 21)) continue;
            if (bag == null || !bag.has(keys[i]) || bag.get(keys[i]).getAsInt() <= 0) return;
            sending = true;
            CompletableFuture<JsonObject> operation = i < 4
                    ? AuthoritativeBattleClient.get().capture(battleId, keys[i], requestId, requestRevision)
                    : AuthoritativeBattleClient.get().useItem(battleId, keys[i], firstActiveTeamIndex(), requestId, requestRevision);
            operation.thenAccept(response -> { if (field_22787 != null) field_22787.execute(() -> { sending = false; queueCaptureAnimation(response); applyEnvelope(response); }); })
                    .exceptionally(this::applyAsyncError);
            return;
        }
    }

    /**
     * Adds a choice and either moves on to the next active slot or submits. The slot count comes
     * from forceSwitch, else active, else 1, and unforced slots after this one get PASS entries.
     * Example: in doubles the first choice moves activeChoiceIndex to 1 and the second submits;
     * with forceSwitch [true, false], the first choice adds a PASS and submits.
     */
    private void addChoice(JsonObject choice) {
        pendingChoices.add(choice);
        selectedTransformation = "";
        int activeCount = request.has("forceSwitch") && request.get("forceSwitch").isJsonArray()
                ? request.getAsJsonArray("forceSwitch").size() : request.has("active") ? request.getAsJsonArray("active").size() : 1;
        int nextChoice = activeChoiceIndex + 1;
        // Slots that are not forced to switch get a pass choice.
        if (isForceSwitchRequest(request)) {
            JsonArray forced = request.getAsJsonArray("forceSwitch");
            while (nextChoice < forced.size() && !forced.get(nextChoice).getAsBoolean()) {
                pendingChoices.add(passChoice());
                nextChoice++;
            }
        }
        if (pendingChoices.size() < activeCount) {
            activeChoiceIndex = nextChoice;
            panel = isForceSwitchRequest(request) ? 1 : 0;
            dsMenu = isForceSwitchRequest(request) ? DsMenu.TEAM : DsMenu.MAIN;
            return;
        }
        submitChoices();
    }

    /**
     * Placeholder choice for a slot that must not act in this request.
     */
    private static JsonObject passChoice() {
        JsonObject pass = new JsonObject();
        pass.addProperty("type", "PASS");
        return pass;
    }

    /**
     * Transformations offered for the active Pokémon. Tera is only offered when Mega is not, while
     * Dynamax and Z-moves are added independently.
     */
    private static List<String> availableTransformations(JsonObject active) {
        if (active == null) return List.of();
        List<String> result = new ArrayList<>(4);
        boolean canMega = megaAllowedByRequest(
                capability(active, "canMegaEvo"),
                string(active, "lw_mega_unavailable_reason"));
        if (canMega) result.add("MEGA");
        if (!canMega && capability(active, "canTerastallize")) result.add("TERA");
        if (capability(active, "canDynamax")) result.add("DYNAMAX");
        if (active.has("canZMove") && active.get("canZMove").isJsonArray()
                && active.getAsJsonArray("canZMove").size() > 0) result.add("ZMOVE");
        return result;
    }

    /**
     * Reads a capability flag. JSON booleans are used as they are; blank, false and 0 strings are
     * false; any other string is true, and so is an object or array value.
     */
    private static boolean capability(JsonObject active, String key) {
        if (active == null || !active.has(key) || active.get(key).isJsonNull()) return false;
        JsonElement value = active.get(key);
        if (!value.isJsonPrimitive()) return true;
        if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        String text = value.getAsString().trim();
        return !text.isBlank() && !"false".equalsIgnoreCase(text) && !"0".equals(text);
    }

    /** Mega evolution is offered only when the engine allows it and no unavailable reason is given. */
    static boolean megaAllowedByRequest(boolean engineCapability, String unavailableReason) {
        return engineCapability && (unavailableReason == null || unavailableReason.isBlank());
    }

    /**
     * Button label per transformation kind, with a generic label for unknown kinds.
     */
    private static String transformationLabel(String kind) {
        boolean en = LanguageUtil.isEnglish();
        return switch (kind) {
            case "MEGA" -> en ? "MEGA EVOLVE" : "MÉGA-ÉVOLUTION";
            case "TERA" -> en ? "TERASTALLIZE" : "TÉRACRISTALLISER";
            case "DYNAMAX" -> "DYNAMAX";
            case "ZMOVE" -> en ? "Z-MOVE" : "CAPACITÉ Z";
            default -> en ? "TRANSFORM" : "TRANSFORMATION";
        };
    }

    /**
     * Adds the flag for the armed kind only if the active Pokémon still has that capability, so an
     * outdated selection sends nothing extra.
     */
    private static void addTransformation(JsonObject choice, JsonObject active, String kind) {
        switch (kind) {
            case "MEGA" -> {
                if (capability(active, "canMegaEvo")) choice.addProperty("mega", true);
            }
            case "TERA" -> {
                if (capability(active, "canTerastallize")) choice.addProperty("terastallize", true);
            }
            case "DYNAMAX" -> {
                if (capability(active, "canDynamax")) choice.addProperty("dynamax", true);
            }
            case "ZMOVE" -> {
                if (active.has("canZMove") && active.get("canZMove").isJsonArray()) choice.addProperty("zmove", true);
            }
            default -> {
            }
        }
    }

    /**
     * Submits the preview order as 1-based indices, refusing a fainted lead with an error instead
     * of sending.
     */
    private void confirmTeamPreview() {
        JsonObject side = object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        if (!teamPreviewLeadAlive(teamPreviewOrder, team)) {
            error = LanguageUtil.isEnglish() ? "A fainted Pokémon cannot be the lead." : "Un Pokémon K.O. ne peut pas être placé en premier.";
            return;
        }
        JsonArray order = new JsonArray();
        for (Integer slot : teamPreviewOrder) order.add(slot);
        submit(null, order);
    }

    /**
     * Swaps two positions only if the lead would still be alive afterwards; otherwise the order
     * stays and an error is shown.
     */
    private void tryTeamPreviewSwap(int first, int second) {
        List<Integer> proposed = new ArrayList<>(teamPreviewOrder);
        Collections.swap(proposed, first, second);
        JsonObject side = object(request, "side");
        JsonArray team = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon") : new JsonArray();
        if (!teamPreviewLeadAlive(proposed, team)) {
            error = LanguageUtil.isEnglish() ? "A fainted Pokémon cannot be the lead." : "Un Pokémon K.O. ne peut pas être placé en premier.";
            return;
        }
        teamPreviewOrder.clear();
        teamPreviewOrder.addAll(proposed);
        error = "";
    }

    /**
     * A missing Pokémon counts as fainted. Otherwise fainted is read from the flags, fnt in the
     * condition, or a condition starting with zero HP such as 0, 0/120 or 0 slp.
     */
    static boolean teamPreviewFainted(JsonObject pokemon) {
        if (pokemon == null) return true;
        if (booleanValue(pokemon, "fainted") || booleanValue(pokemon, "lw_fainted")) return true;
        String condition = string(pokemon, "condition").toLowerCase(Locale.ROOT);
        return condition.contains("fnt") || condition.matches("^0(?:/\\d+)?(?:\\s.*)?$");
    }

    /**
     * The lead is the first order entry, converted to 0-based; it must point inside the team at a
     * Pokémon that has not fainted.
     */
    static boolean teamPreviewLeadAlive(List<Integer> order, JsonArray team) {
        if (order == null || order.isEmpty() || team == null) return false;
        int source = order.getFirst() - 1;
        return source >= 0
                && source < team.size()
                && team.get(source).isJsonObject()
                && !teamPreviewFainted(team.get(source).getAsJsonObject());
    }

    /**
     * Sends a copy, so later edits to pendingChoices cannot change the body in flight.
     */
    private void submitChoices() {
        submit(pendingChoices.deepCopy(), null);
    }

    /**
     * Sends choices or a team order for the current request. The request is backed up and its id
     * and revision become the submission guard, with the current event cursor recorded. The
     * request is cleared, and a deferred copy of the same request is dropped so it cannot come
     * back. On reply, events after the recorded cursor are recovered and the envelope is applied.
     */
    private void submit(JsonArray choices, JsonArray teamOrder) {
        RequestToken submitted = requestToken(requestId, requestRevision);
        submittedRequestBackup = request == null ? null : request.deepCopy();
        submittedRequestId = submitted.id();
        submittedRequestRevision = submitted.revision();
        submittedLastSequence = lastSequence;
        request = null;
        requestId = "";
        if (deferredRequestId.equals(submittedRequestId) && deferredRequestRevision <= submittedRequestRevision) {
            deferredRequest = null;
            deferredRequestId = "";
            deferredRequestRevision = 0L;
        }
        sending = true;
        error = "";
        dsMenu = DsMenu.MAIN;
        AuthoritativeBattleClient.get().action(battleId, submitted.id(), submitted.revision(), choices, teamOrder).thenAccept(response -> {
            if (field_22787 != null) field_22787.execute(() -> {
                sending = false;
                queueSubmittedTurnEvents(response);
                applyEnvelope(response);
            });
        }).exceptionally(this::applyAsyncError);
    }

    /**
     * Checks an incoming request against the current submission guard.
     */
    private boolean isRetiredSubmittedRequest(String id, long revision) {
        return staleSubmittedRequest(id, revision, submittedRequestId, submittedRequestRevision);
    }

    record RequestToken(String id, long revision) {}

    /**
     * Normalises a null id to an empty string.
     */
    static RequestToken requestToken(String id, long revision) {
        return new RequestToken(id == null ? "" : id, revision);
    }

    /**
     * Commands are locked while a call is in flight or the presentation is busy.
     */
    static boolean commandsLocked(boolean sending, boolean presentationBusy) {
        return sending || presentationBusy;
    }

    /**
     * Example: submitted r5 at revision 10 makes r5 at 10 or below stale, while r5 at 11 or any
     * other id is not; with no submission, nothing is stale.
     */
    static boolean staleSubmittedRequest(String incomingId, long incomingRevision,
                                         String submittedId, long submittedRevision) {
        return submittedId != null && !submittedId.isBlank()
                && submittedId.equals(incomingId)
                && incomingRevision <= submittedRevision;
    }

    /**
     * Drops the backup and the guard, so an error cannot restore the request and echoes are no
     * longer filtered.
     */
    private void clearSubmittedRequestGuard() {
        submittedRequestBackup = null;
        submittedRequestId = "";
        submittedRequestRevision = 0L;
        submittedLastSequence = 0L;
    }

    /**
     * Recovers events from a submission reply whose sequence is after the cursor recorded at
     * submit and that are not already queued or playing, then advances the cursor. Example: with
     * 40 recorded and events 39, 41 and 42 where 41 is already queued, only 42 is added.
     */
    private void queueSubmittedTurnEvents(JsonObject envelope) {
        JsonObject battle = object(envelope, "battle");
        if (battle == null) battle = envelope;
        JsonObject snapshot = object(battle, "snapshot");
        if (snapshot == null || !snapshot.has("events") || !snapshot.get("events").isJsonArray()) return;
        for (JsonElement element : snapshot.getAsJsonArray("events")) {
            if (!element.isJsonObject()) continue;
            JsonObject event = element.getAsJsonObject();
            long sequence = event.has("sequence") ? event.get("sequence").getAsLong() : 0L;
            if (!shouldRecoverSubmittedEvent(
                    sequence,
                    submittedLastSequence,
                    hasPresentationSequence(sequence))) continue;
            // Bounded queue: drop the oldest event when full.
            if (presentationQueue.size() >= MAX_PRESENTATION_EVENTS) presentationQueue.removeFirst();
            presentationQueue.addLast(event.deepCopy());
            lastSequence = Math.max(lastSequence, sequence);
        }
    }

    /**
     * Sequences of 0 or below are never treated as present.
     */
    private boolean hasPresentationSequence(long sequence) {
        if (sequence <= 0L) return false;
        if (currentPresentationEvent != null
                && currentPresentationEvent.has("sequence")
                && currentPresentationEvent.get("sequence").getAsLong() == sequence) return true;
        for (JsonObject event : presentationQueue) {
            if (event.has("sequence") && event.get("sequence").getAsLong() == sequence) return true;
        }
        return false;
    }

    /**
     * Example: (42, 40, false) recovers the event, while (40, 40, false) and (42, 40, true) do
     * not.
     */
    static boolean shouldRecoverSubmittedEvent(long eventSequence, long sequenceAtSubmit,
                                               boolean alreadyQueued) {
        return eventSequence > sequenceAtSubmit && !alreadyQueued;
    }

    /**
     * Sends the forfeit or flee for the current request. When escaping is not allowed now, an
     * error is shown instead and the prompt closes.
     */
    private void sendForfeit() {
        if (!canEscapeNow()) {
            error = LanguageUtil.isEnglish() ? "Wait for your turn to flee." : "Attendez votre tour pour fuir.";
            confirmForfeit = false;
            return;
        }
        sending = true;
        submittedLastSequence = lastSequence;
        AuthoritativeBattleClient.get().forfeit(battleId, requestId, requestRevision).thenAccept(response -> {
            if (field_22787 != null) field_22787.execute(() -> {
                sending = false;
                confirmForfeit = false;
                queueSubmittedTurnEvents(response);
                applyEnvelope(response);
            });
        }).exceptionally(this::applyAsyncError);
    }

    /**
     * Outside wild adventure encounters escaping is always allowed. In them it needs an idle
     * screen and a current request that has an id and is not a wait, team preview or forced
     * switch.
     */
    private boolean canEscapeNow() {
        return !pokeAdventure || !wildEncounter || !sending && !presentationBusy()
                && request != null && !requestId.isBlank()
                && !booleanValue(request, "wait")
                && !booleanValue(request, "teamPreview")
                && !isForceSwitchRequest(request);
    }

    /**
     * Wild adventure encounters offer fleeing; every other battle offers a forfeit.
     */
    private String escapeLabel(boolean en) {
        return pokeAdventure && wildEncounter ? (en ? "FLEE" : "FUIR") : (en ? "FORFEIT" : "ABANDONNER");
    }

    /**
     * Doubles are detected from the battle's format, compared without regard to case.
     */
    private boolean isDouble() {
        return "DOUBLE".equalsIgnoreCase(string(battle, "format"));
    }

    /**
     * True when any forceSwitch entry is true; a missing or non-array forceSwitch means no forced
     * switch.
     */
    private static boolean isForceSwitchRequest(JsonObject value) {
        if (value == null || !value.has("forceSwitch") || !value.get("forceSwitch").isJsonArray()) {
            return false;
        }
        for (JsonElement element : value.getAsJsonArray("forceSwitch")) {
            if (element.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * 1-based team index of the first active Pokémon in the request, or 1 when none is marked
     * active.
     */
    private int firstActiveTeamIndex() {
        JsonObject side = request == null ? null : object(request, "side");
        if (side != null && side.has("pokemon")) {
            JsonArray team = side.getAsJsonArray("pokemon");
            for (int i = 0; i < team.size(); i++) {
                JsonObject pokemon = team.get(i).getAsJsonObject();
                if (pokemon.has("active") && pokemon.get("active").getAsBoolean()) return i + 1;
            }
        }
        return 1;
    }

    /**
     * Half-open hit test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Maps the deepest cause's message to a localised message. A missing message reads as
     * battle_request_failed, and an unknown code is shown with underscores turned into spaces, so
     * foo_bar reads as foo bar.
     */
    private String translatedError(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) cause = cause.getCause();
        String code = cause.getMessage() == null ? "battle_request_failed" : cause.getMessage();
        boolean en = LanguageUtil.isEnglish();
        return switch (code) {
            case "battle_showdown_disabled" -> en ? "Authoritative battles are not enabled." : "Les combats autoritatifs ne sont pas activés.";
            case "battle_sim_unavailable", "battle_sim_timeout" -> en ? "Battle simulator unavailable; no result awarded." : "Simulateur indisponible ; aucun résultat attribué.";
            case "battle_initial_snapshot_incomplete" -> en ? "The two active Pokémon could not be initialized." : "Les deux Pokémon actifs n’ont pas pu être initialisés.";
            case "battle_storage_unavailable" -> en ? "The battle database is temporarily unavailable." : "La base des combats est temporairement indisponible.";
            case "battle_idle_expired" -> en ? "Battle lost after five minutes without an action." : "Combat perdu après cinq minutes sans action.";
            case "battle_catalog_not_active", "sim_showdown_version_mismatch" -> en ? "The exact Cobblemon battle catalogue is not active." : "Le catalogue de combat Cobblemon exact n'est pas actif.";
            case "pokemon_form_unresolved" -> en ? "This Pokémon form could not be resolved exactly." : "Cette forme de Pokémon n’a pas pu être résolue exactement.";
            case "battle_pokemon_identity_incomplete" -> en ? "The Pokémon's form, ability or effective nature is incomplete." : "La forme, le talent ou la nature effective du Pokémon est incomplet.";
            case "battle_step_locked_or_completed" -> en ? "This battle step is locked or already completed." : "Cette étape de combat est verrouillée ou déjà terminée.";
            case "battle_attempt_completed" -> en ? "This arena attempt is already complete." : "Cette tentative d'arène est déjà terminée.";
            case "another_battle_active" -> en ? "Another authoritative battle is already active." : "Un autre combat autoritatif est déjà actif.";
            case "double_battle_requires_two_pokemon" -> en ? "A double battle requires two available Pokémon on each side." : "Un combat double exige deux Pokémon disponibles dans chaque équipe.";
            case "party_fainted" -> en ? "All your available Pokémon are unable to battle." : "Tous vos Pokémon disponibles sont K.O.";
            case "battle_action_illegal", "battle_choice_invalid" -> en ? "That action is no longer legal." : "Cette action n'est plus légale.";
            case "stale_battle_request", "battle_revision_conflict" -> en ? "The battle changed; synchronizing…" : "Le combat a évolué ; synchronisation…";
            case "battle_result_not_pending", "battle_result_not_completable" -> en ? "This result no longer requires confirmation." : "Ce résultat ne nécessite plus de confirmation.";
            case "battle_terminal_snapshot_missing" -> en ? "The sealed result is being recovered. Please try again." : "Le résultat scellé est en cours de récupération. Réessayez.";
            case "pokeadventure_reserve_full" -> en ? "Your Adventure PC reserve is full." : "Votre réserve PC PokéAdventure est pleine.";
            case "pokeball_unavailable" -> en ? "You do not own that Poké Ball." : "Vous ne possédez pas cette Poké Ball.";
            case "battle_session_required" -> en ? "Connection to VelneZa lost; try again in a moment." : "Connexion au serveur VelneZa perdue ; réessayez dans un instant.";
            default -> code.replace('_', ' ');
        };
    }

    private void closeToParent() {
        if (field_22787 != null) field_22787.method_1507(returnScreen);
    }

    /**
     * Continue button behaviour. Spectators and unavailable adventure battles close. Adventure
     * battles first snap a still-moving XP bar on the first press, then acknowledge and advance
     * pages, and fetch the progression once no page, move or evolution remains. A pending result
     * sends the completion call with the completion revision, or the battle revision when none is
     * known. Anything else closes.
     */
    private void continueAfterBattle() {
        if (spectator) {
            closeToParent();
            return;
        }
        if (pokeAdventure && "UNAVAILABLE".equals(result)) {
            closeToParent();
            return;
        }
        if (pokeAdventure && !awaitingConfirmation) {
            if (sending || evolutionTicks > 0) return;
            if (adventurePage != null) {
                if (!adventurePage.pokemonId().isBlank()) {
                    float target = PokeAdventureBattlePresentation.xpRatio(
                            adventurePage.level(),
                            adventurePage.xp(),
                            adventurePage.threshold());
                    float shown = adventureXpVisual.getOrDefault(
                            adventurePage.pokemonId(), target);
                    // First press snaps the XP bar to its target; the next one advances.
                    if (Math.abs(shown - target) > 0.01F) {
                        adventureXpVisual.put(adventurePage.pokemonId(), target);
                        return;
                    }
                }
                acknowledgeAdventure(adventurePage.id());
                showNextAdventurePage();
                if (adventurePage != null
                        || adventureMove != null
                        || !adventureEvolutions.isEmpty()) return;
            }
            loadAdventureProgression();
            return;
        }
        if (awaitingConfirmation) {
            if (sending) return;
            sending = true;
            closeAfterCompletion = true;
            error = "";
            long expected = completionRevision > 0L ? completionRevision : revision;
            AuthoritativeBattleClient.get().complete(battleId, expected).thenAccept(response -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    sending = false;
                    applyEnvelope(response);
                });
            }).exceptionally(this::applyAsyncError);
            return;
        }
        closeToParent();
    }

    /**
     * Handles a failed call on the client thread. Adventure screens that are no longer current
     * ignore it. A stale-request or revision conflict that carries a battle snapshot drops the
     * guard and applies that snapshot. Any other failure restores the submitted request, when
     * there is one, so the player can choose again, and shows the translated error.
     */
    private Void applyAsyncError(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) root = root.getCause();
        Throwable resolved = root;
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (pokeAdventure && mc.field_1755 != this) return;
            sending = false;
            if (resolved instanceof AuthoritativeBattleClient.BattleApiException api
                    && ("stale_battle_request".equals(api.code)
                    || "battle_revision_conflict".equals(api.code))
                    && api.response.has("battle")
                    && api.response.get("battle").isJsonObject()) {
                clearSubmittedRequestGuard();
                applyEnvelope(api.response);
                error = translatedError(resolved);
                return;
            }
            String translated = translatedError(throwable);
            if (submittedRequestBackup != null) {
                JsonObject restore = submittedRequestBackup;
                String restoreId = submittedRequestId;
                long restoreRevision = submittedRequestRevision;
                clearSubmittedRequestGuard();
                setRequest(restore, restoreId, restoreRevision);
            }
            error = translated;
        });
        return null;
    }

    /**
     * Close request. Spectators leave, adventure screens stay while post-battle choices remain, a
     * pending confirmation keeps the screen, an ended battle closes, and a running battle opens
     * the forfeit prompt instead.
     */
    @Override
    public void method_25419() {
        if (spectator) {
            closeToParent();
            return;
        }
        if (pokeAdventure && ended && (adventurePage != null
                || adventureMove != null
                || !adventureEvolutions.isEmpty())) return;
        if (awaitingConfirmation) return;
        if (ended) closeToParent();
        else confirmForfeit = true;
    }

    public boolean isPokeAdventureBattle() {
        return pokeAdventure && !spectator;
    }

    /**
     * Steps away from an adventure battle without ending it: the battle is marked suspended, the
     * music released, and the screen closed when it is current.
     */
    public void suspendAdventurePresentation() {
        if (!isPokeAdventureBattle()) return;
        AuthoritativeBattleClient.get().markSuspended(battleId);
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    /**
     * Same as suspending, but the battle is marked terminal, so it will not be resumed.
     */
    public void abortAdventurePresentationForReset() {
        if (!isPokeAdventureBattle()) return;
        AuthoritativeBattleClient.get().markTerminal(battleId);
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (adventureIntroTicks > 0) return true;
        if (pokeAdventure && ended && adventurePage != null
                && (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER
                || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER
                || key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE
                || key == org.lwjgl.glfw.GLFW.GLFW_KEY_E)) {
            continueAfterBattle();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    /**
     * Sends the leave call once and releases the music.
     */
    private void leaveSpectator() {
        if (!spectator || spectatorLeft) return;
        spectatorLeft = true;
        BattleSpectatorClient.get().leave(spectatorId, spectatorToken);
        BattleMusicManager.releaseAuthoritativeBattle(battleId);
    }

    /**
     * The spectator title names player_name for a WIN and opponent_name for any other result,
     * trimmed to 220 units; a blank name shows the generic end text.
     */
    private String spectatorResultLabel(boolean en) {
        String winner = "WIN".equalsIgnoreCase(result)
                ? string(battle, "player_name")
                : string(battle, "opponent_name");
        if (winner.isBlank()) return en ? "BATTLE ENDED" : "COMBAT TERMINÉ";
        return field_22793.method_27523(winner + (en ? " WINS!" : " GAGNE !"), 220);
    }

    /**
     * Like string but usable from the static factory, returning an empty string for any read
     * failure.
     */
    private static String stringStatic(JsonObject value, String key) {
        try { return value != null && value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

}
