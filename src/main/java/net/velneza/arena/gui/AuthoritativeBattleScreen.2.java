package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.pokeadventure.PokeAdventureBattlePresentation;
import net.velneza.pokeadventure.PokeAdventureCaptureTimeline;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_3417;
import net.minecraft.class_437;

public final class AuthoritativeBattleScreen extends class_437 implements AuthoritativeBattleClient.EventSink,
    BattleSpectatorClient.Sink {
  private final boolean pokeAdventure;
  private final boolean spectator;
  private final List<String> log = new ArrayList<>();
  private JsonObject request;
  private JsonObject pendingPublicState;
  private String battleId = "";
  private String requestId = "";
  private long requestRevision;
  private long lastSequence;
  private boolean sending;
  private String error = "";
  private int panel = 0;
  private int activeChoiceIndex;
  private final JsonArray pendingChoices = new JsonArray();
  private JsonObject pendingTargetChoice;
  private List<Integer> pendingTargets = List.of();
  private String selectedTransformation = "";
  private final List<Integer> teamPreviewOrder = new ArrayList<>();
  private int teamPreviewSwap = -1;

  private enum DsMenu {
    MAIN,
    MOVES,
    TEAM,
    BAG,
    TARGET
  }

  private DsMenu dsMenu = DsMenu.MAIN;
  private final DsFieldVisual[] fieldVisuals = {
      new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual(), new DsFieldVisual()
  };
  private boolean sendOutBootstrap;
  private boolean bootstrapFallbackChecked;
  private final Deque<JsonObject> presentationQueue = new ArrayDeque<>();
  private JsonObject currentPresentationEvent;
  private int presentationTicks;
  private String lastTransformationKey = "";
  /**
   * MIN_VALUE marks that no transformation has been seen yet.
   */
  private long lastTransformationSequence = Long.MIN_VALUE;
  private JsonObject deferredRequest;
  private String deferredRequestId = "";
  private long deferredRequestRevision;
  private JsonObject deferredTerminalPayload;
  private JsonObject deferredResultReadyPayload;
  private int captureWobblesPlayed;
  private boolean captureThrowSoundPlayed;
  private boolean captureResultSoundPlayed;
  private PokeAdventureCaptureTimeline captureClock;
  private final PokeAdventureBattlePresentation adventurePresentation =
      new PokeAdventureBattlePresentation();
  private String captureRetryBall = "";
  private String captureRetryRequest = "";
  private long captureRetryRevision;

  private void setRequest(JsonObject next, String suppliedRequestId, long suppliedRevision) {
    request = next.deepCopy();
    requestId = !suppliedRequestId.isBlank() ? suppliedRequestId : string(next, "request_id");
    requestRevision = suppliedRevision;
    pendingChoices.asList().clear();
    pendingTargetChoice = null;
    pendingTargets = List.of();
    selectedTransformation = "";
    teamPreviewOrder.clear();
    teamPreviewSwap = -1;
    if (next.has("teamPreview") && next.get("teamPreview").getAsBoolean()) {
      JsonObject side = object(next, "side");
      int count = side != null && side.has("pokemon") ? side.getAsJsonArray("pokemon").size() : 0;
      // Team preview order starts as 1..n, matching the side's pokemon array, and is empty when no
      // side is present.
      for (int index = 1; index <= count; index++) {
        teamPreviewOrder.add(index);
      }
    }
    activeChoiceIndex = 0;
    if (isForceSwitchRequest(next)) {
      JsonArray forced = next.getAsJsonArray("forceSwitch");
      // Only the leading slots that need no switch are filled with pass choices, leaving
      // activeChoiceIndex on the first slot that must switch.
      while (activeChoiceIndex < forced.size() && !forced.get(activeChoiceIndex).getAsBoolean()) {
        pendingChoices.add(passChoice());
        activeChoiceIndex++;
      }
    }
    sending = false;
    error = "";
    panel = isForceSwitchRequest(next) ? 1 : 0;
    dsMenu = isForceSwitchRequest(next) ? DsMenu.TEAM : DsMenu.MAIN;
  }

  private int appendEvents(JsonArray events) {
    int queued = 0;
    // With the cursor still at zero and more than 64 events, the whole array only advances the
    // cursor and nothing is queued. With 64 or fewer events, everything is animated.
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
      // An event without a sequence is numbered one past the cursor, so a cursor of 10 gives 11.
      // Events at or below the cursor are skipped as already seen.
      long sequence = event.has("sequence") ? event.get("sequence").getAsLong() : lastSequence + 1L;
      if (sequence <= lastSequence) {
        continue;
      }
      lastSequence = sequence;
      // The queue is bounded at 192 entries by dropping the oldest unplayed event, not the new
      // one.
      if (presentationQueue.size() >= 192) {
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
    // For example, (0, false, 5) fast-forwards, while (3, false, 5) and (0, true, 5) do not.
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

  private boolean presentationBusy() {
    return currentPresentationEvent != null || !presentationQueue.isEmpty()
        || (pokeAdventure && adventurePresentation.waitingCapture());
  }

  /**
   * Any battle payload is ingested before the capture itself. The wrapper built there carries no
   * "battle" member, so this method and ingestAdventureCaptures recurse at most one level.
   */
  private void queueCaptureAnimation(JsonObject response) {
    if (!pokeAdventure || response == null) {
      return;
    }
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
    // Each accepted capture queues two or three events sharing the same fields: the throw, its
    // result, and a delivery step only when caught.
    JsonObject outcome = event.deepCopy();
    outcome.addProperty("type", "LW_CAPTURE_RESULT");
    presentationQueue.addLast(outcome);
    if (booleanValue(capture, "caught")) {
      JsonObject delivery = event.deepCopy();
      delivery.addProperty("type", "LW_CAPTURE_DELIVERY");
      presentationQueue.addLast(delivery);
    }
  }

  private void ingestAdventureCaptures(JsonObject payload) {
    // Spectators never ingest captures or restore presentation state.
    if (!pokeAdventure || spectator || payload == null) {
      return;
    }
    adventurePresentation.restore(object(payload, "presentation"));
    if (payload.has("captures")) {
      for (JsonElement entry : payload.getAsJsonArray("captures")) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("capture", entry);
        queueCaptureAnimation(wrapper);
      }
    }
    // Only the first pending capture is considered, and only when none is awaited and its
    // operation is unknown. Its ball, request and revision are kept for a retry.
    if (payload.has("pending_captures") && !payload.getAsJsonArray("pending_captures").isEmpty()
        && !adventurePresentation.waitingCapture()) {
      JsonObject pending = payload.getAsJsonArray("pending_captures").get(0).getAsJsonObject();
      if (!adventurePresentation.knowsCapture(string(pending, "operation_id"))) {
        adventurePresentation.beginCapture(string(pending, "operation_id"));
        captureRetryBall = string(pending, "pokeball_type");
        captureRetryRequest = string(pending, "request_id");
        captureRetryRevision = intValue(pending, "expected_revision", 0);
      }
    }
  }

  private void acknowledgeAdventure(String step) {
    adventurePresentation.acknowledge(step);
    // A failed receipt is only logged. The local acknowledgement above has already been recorded.
    AuthoritativeBattleClient.get().acknowledgePresentation(battleId, step)
        .exceptionally(failure -> {
          VelneZaMod.LOGGER.warn(
              "[PokeAdventure] Presentation receipt will replay: {}", step);
          return null;
        });
  }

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

  private JsonObject captureEvent() {
    return currentPresentationEvent != null && "LW_CAPTURE".equals(string(currentPresentationEvent, "type"))
        ? currentPresentationEvent : null;
  }

  private static int captureWobbles(JsonObject event) {
    return Math.max(0, Math.min(3, intValue(event, "capture_wobbles", 0)));
  }

  private static boolean captureCaught(JsonObject event) {
    return event != null && event.has("capture_caught") && event.get("capture_caught").getAsBoolean();
  }

  private static int capturePresentationDuration(JsonObject event) {
    return PokeAdventureBattlePresentation.captureDuration(captureWobbles(event), captureCaught(event));
  }

  private int captureElapsed(JsonObject event) {
    // presentationTicks counts down from the duration, so the elapsed time is the difference. With
    // a duration of 100 and 70 ticks left, this gives 30.
    return Math.max(0, capturePresentationDuration(event) - presentationTicks);
  }

  private boolean captureHidesTarget() {
    JsonObject event = captureEvent();
    if (event == null) {
      return false;
    }
    if (captureClock == null) {
      return false;
    }
    PokeAdventureCaptureTimeline.Phase phase = captureClock.phase();
    // The target is hidden from the end of the ball's flight onward. A caught target stays hidden
    // through RESULT and DONE, while an escaped one reappears in those phases.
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
    // The flag is set before the loop, so the fallback runs once per bootstrap even if it queues
    // nothing.
    bootstrapFallbackChecked = true;
    // Fields map 0→p1a, 1→p1b, 2→p2a, 3→p2b. The high bit selects the side and the low bit selects
    // the slot.
    for (int field = 0; field < fieldVisuals.length; field++) {
      JsonObject active = activePublicPokemon(
          object(snapshotState, field >= 2 ? "p2" : "p1"), field & 1);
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
      String reference = (field >= 2 ? "p2" : "p1") + ((field & 1) == 0 ? "a" : "b");
      JsonArray args = new JsonArray();
      args.add(reference + ": " + publicPokemonName(active));
      // The args mimic a real switch line, for example "p1a: Name", "Species, L50", "35/120 par".
      // maxHp is at least 1 and falls back to 100.
      args.add(renderSpecies(active) + ", L" + intValue(active, "level", 1));
      int hp = Math.max(0, intValue(active, "hp", 0));
      int maxHp = Math.max(1, intValue(active, "max_hp", 100));
      String status = string(active, "status");
      args.add(hp + "/" + maxHp + (status.isBlank() ? "" : " " + status));
      event.add("args", args);
      if (presentationQueue.size() >= 192) {
        presentationQueue.removeFirst();
      }
      presentationQueue.addLast(event);
    }
  }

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

  private void startNextPresentationEvent() {
    // Duplicate transformations update state without logging. Zero-duration events are logged and
    // applied but never become current. The loop runs until one event is current or the queue is
    // empty.
    while (currentPresentationEvent == null && !presentationQueue.isEmpty()) {
      JsonObject event = presentationQueue.removeFirst();
      if (isDuplicateTransformation(event)) {
        updatePresentationState(event);
        continue;
      }
      String line = describe(event);
      if (!line.isBlank()) {
        log.add(line);
        // The log keeps only the newest 80 lines.
        while (log.size() > 80) {
          log.remove(0);
        }
      }
      updatePresentationState(event);
      int duration = presentationDuration(event);
      if (duration <= 0) {
        continue;
      }
      currentPresentationEvent = event;
      presentationTicks = duration;
      // Each capture gets a fresh timeline from the monotonic clock, and its sound flags are reset
      // so every sound plays once.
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
   * A transformation or form change is a repeat when its key matches the previous one within 4
   * sequence numbers. The key falls back from pokemon_uuid to the state uuid to the first arg. The
   * key is stored on every call, so a chain of close repeats is suppressed link by link.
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

  private int presentationDuration(JsonObject event) {
    // Items hidden from the public take zero ticks, so they are logged but not shown. Unknown
    // event types also fall to zero.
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

  private int switchPresentationDuration(JsonObject event) {
    JsonArray args = event.has("args") && event.get("args").isJsonArray()
        ? event.getAsJsonArray("args") : new JsonArray();
    // Missing args default to field p1a. The duration below is never under 22 ticks.
    String target = args.isEmpty() ? "p1a" : args.get(0).getAsString();
    return Math.max(22, switchTicksForField(fieldSlot(target)));
  }

  /**
   * Order matters here. While a PokeAdventure capture is still awaited nothing is released. The
   * held public state is applied first. A result-ready payload wins over a terminal payload and
   * discards it. A deferred request is accepted only when neither was held, and otherwise stays
   * deferred for a later batch.
   */
  private void finishPresentationBatch() {
    if (pokeAdventure && adventurePresentation.waitingCapture()) {
      return;
    }
    if (pendingPublicState != null) {
      JsonObject checkpoint = pendingPublicState;
      pendingPublicState = null;
      updatePreviews(checkpoint);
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

}
