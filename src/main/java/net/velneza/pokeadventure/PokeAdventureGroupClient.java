/*
 * Keeps the client's copy of the player's adventure group, its current trip, story scene and
 * readiness, and refreshes them by polling the server from each client tick while an adventure
 * screen is open. Each poll fetches /groups and, only when a group comes back, chains
 * /groups/travel and then /groups/scene. It installs all three results on the client thread and
 * decides whether to reopen the lab, show a story scene or start a departure. acceptState,
 * acceptTravel and handleCoopLabUpdate let other code push fresh server data in directly. All
 * shared static state is reset when the authenticated player changes, when client.field_1724 is
 * null, or when a leave completes.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_437;

public final class PokeAdventureGroupClient {
  /**
   * Latest server snapshots; null means nothing is known, and the getters below hand these objects
   * out as they are.
   */
  private static volatile JsonObject group;
  private static volatile JsonObject trip;
  private static volatile JsonObject scene;
  private static volatile JsonObject readiness;
  /**
   * Highest co-op construction revision seen for the current group; -1 means none, which happens
   * with no group, a non-co-op group or an absent revision.
   */
  private static volatile long coopLabRevision = -1L;
  /**
   * Only ever grows, by one for each strictly newer construction revision seen for the same co-op
   * group.
   */
  private static volatile long coopLabUpdateSequence;
  private static boolean registered;
  /**
   * True while a poll chain is in flight, so ticks never start a second one; it is cleared on the
   * client thread when the chain succeeds or fails.
   */
  private static boolean busy;
  /**
   * Monotonic time before which tick will not poll; setting it to 0 makes the next tick inside an
   * adventure screen poll at once.
   */
  private static long nextPoll;
  /**
   * Server clock minus the local wall clock, taken from a trip's server_time; it stays 0 until
   * such a trip arrives.
   */
  private static long serverOffset;
  /**
   * Trip ids whose departure screen has already been opened, so each trip opens it at most once.
   */
  private static final Set<String> displayedTrips = new HashSet<>();
  /**
   * Player UUID text seen on the previous tick; a different value wipes all group state.
   */
  private static String account = "";
  /**
   * Reused across failed attempts, so every retry of one leave sends the same request_id; it is
   * cleared only when the leave completes.
   */
  private static String leaveRequestId = "";

  private PokeAdventureGroupClient() {}

  /**
   * Registers tick at most once; later calls return early.
   */
  public static void register() {
    if (registered) {
      return;
    }
    registered = true;
    ClientTickEvents.END_CLIENT_TICK.register(PokeAdventureGroupClient::tick);
  }

  public static JsonObject group() { return group; }
  public static JsonObject trip() { return trip; }
  public static JsonObject scene() { return scene; }
  public static JsonObject readiness() { return readiness; }
  public static boolean joined() { return group != null; }
  public static boolean coop() { return "COOP".equals(text(group, "mode")); }
  /**
   * Any state other than OPEN counts as missing, including an absent state, which text turns into
   * an empty string.
   */
  public static boolean hostMissing() { return group != null && !"OPEN".equals(text(group, "state")); }
  public static boolean waitingHost() { return group != null && group.has("waiting_for_host") && group.get("waiting_for_host").getAsBoolean(); }
  /**
   * Returns an empty string for a null object, an absent key or a JSON null, so callers can
   * compare with equals without null checks.
   */
  public static String text(JsonObject value, String key) {
    return value != null && value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : "";
  }
  /**
   * Estimated server time; it equals local wall time until a trip carrying server_time has been
   * seen.
   */
  public static long serverNow() { return System.currentTimeMillis() + serverOffset; }

  public static void refreshSoon() { nextPoll = 0L; }

  public static long coopLabUpdateSequence() {
    return coopLabUpdateSequence;
  }

  /**
   * Synchronized with handleCoopLabUpdate so revision and sequence changes never interleave.
   * Example: stored group g1 at revision 3; incoming g1 at revision 5 bumps the sequence and
   * stores 5; incoming g1 at revision 2 keeps 3; incoming g2 at revision 2 stores 2 with no bump.
   */
  private static synchronized void installGroup(JsonObject next) {
    String previousId = text(group, "id");
    long previousRevision = coopLabRevision;
    group = next;
    // Losing the group or leaving co-op mode forgets the revision, so the next co-op group starts
    // fresh.
    if (group == null || !"COOP".equals(text(group, "mode"))) {
      coopLabRevision = -1L;
      return;
    }
    long incoming = group.has("construction_revision")
        ? group.get("construction_revision").getAsLong()
        : -1L;
    // A newer construction revision for the same group counts as a lab update.
    if (previousId.equals(text(group, "id")) && previousRevision >= 0L && incoming > previousRevision) {
      coopLabUpdateSequence += 1L;
    }
    // A different group id discards the old revision; for the same group, max keeps a stale
    // response from lowering it.
    coopLabRevision = Math.max(previousId.equals(text(group, "id")) ? previousRevision : -1L, incoming);
  }

  /**
   * A push is taken only if it names the current group and that group's host as save owner and
   * carries a strictly higher revision, so duplicates and stale pushes are dropped. An accepted
   * push also forces an immediate poll.
   */
  public static synchronized void handleCoopLabUpdate(JsonObject payload) {
    if (payload == null || group == null || !coop()) {
      return;
    }
    if (!text(group, "id").equals(text(payload, "group_id"))) {
      return;
    }
    if (!text(group, "host_uuid").equals(text(payload, "save_owner_uuid"))) {
      return;
    }
    long incoming = payload.has("construction_revision")
        ? payload.get("construction_revision").getAsLong()
        : -1L;
    if (incoming <= coopLabRevision) {
      return;
    }
    coopLabRevision = incoming;
    coopLabUpdateSequence += 1L;
    nextPoll = 0L;
  }

  /**
   * Clearing trip, scene and readiness when no group comes back keeps travel data from outliving
   * the group. Returns whether the player is now in a group.
   */
  public static boolean acceptState(JsonObject state) {
    installGroup(state != null && state.has("group") && state.get("group").isJsonObject()
        ? state.getAsJsonObject("group") : null);
    if (group == null) {
      trip = null;
      scene = null;
      readiness = null;
    }
    nextPoll = 0L;
    return group != null;
  }

  /**
   * Replaces trip and readiness, turning absent entries into null, and leaves the scene untouched.
   */
  public static void acceptTravel(JsonObject state) {
    trip = state != null && state.has("trip") && state.get("trip").isJsonObject()
        ? state.getAsJsonObject("trip") : null;
    readiness = state != null && state.has("readiness") && state.get("readiness").isJsonObject()
        ? state.getAsJsonObject("readiness") : null;
    if (trip != null && trip.has("server_time")) {
      serverOffset = trip.get("server_time").getAsLong() - System.currentTimeMillis();
    }
    nextPoll = 0L;
  }

  /**
   * Trip ids already announced in chat as proposals; the set is emptied once no proposed trip
   * remains.
   */
  private static final Set<String> announcedProposals = new HashSet<>();
  /**
   * How long the player may stay outside adventure screens before the group is left automatically.
   */
  private static final long AWAY_GRACE_MS = 90_000L;
  /**
   * How long the player may stay outside before presence is released.
   */
  private static final long PRESENCE_GRACE_MS = 1_000L;
  /**
   * Monotonic time when the player first left the adventure screens; 0 while inside.
   */
  private static long outsideSince;

  private static void tick(class_310 client) {
    // String.valueOf turns a missing session into the text "null", which still works as an account
    // key.
    String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
    if (!actor.equals(account)) {
      account = actor;
      installGroup(null);
      trip = null;
      scene = null;
      readiness = null;
      leaveRequestId = "";
      displayedTrips.clear();
      outsideSince = 0L;
    }
    if (client.field_1724 == null) {
      installGroup(null);
      trip = null;
      scene = null;
      readiness = null;
      leaveRequestId = "";
      displayedTrips.clear();
      outsideSince = 0L;
      return;
    }
    // A class_410 screen counts as inside only while the player belongs to a group.
    boolean inside = PokeAdventureMusicSession.adventureScreen(client.field_1755)
        || group != null && client.field_1755 instanceof class_410;
    long outside = VelneZaTime.monotonicMillis();
    if (!inside) {
      if (outsideSince == 0L) {
        outsideSince = outside;
      }
      // Once the one-second grace has passed, leaveActive runs on every tick the player stays
      // outside.
      if (outside - outsideSince >= PRESENCE_GRACE_MS) {
        PokeAdventurePresenceClient.leaveActive();
      }
    }
    if (!inside && group == null) {
      return;
    }
    if (!inside && group != null) {
      // Leave the group once the player has stayed away from the adventure for too long.
      if (outside - outsideSince < AWAY_GRACE_MS) {
        return;
      }
      // nextPoll doubles as a throttle here, allowing one leave attempt every 2 s. Example:
      // outsideSince 10 000 and now 100 000 gives 90 000 ≥ 90 000, so leave runs and the next
      // attempt waits until 102 000.
      if (!busy && nowReady()) {
        nextPoll = outside + 2_000L;
        leave(() -> {});
      }
      return;
    }
    // Coming back inside resets the away timer before anything else runs.
    outsideSince = 0L;
    PokeAdventurePresenceClient.pump();
    long now = VelneZaTime.monotonicMillis();
    if (busy || now < nextPoll) {
      return;
    }
    busy = true;
    // Polls every 5 s without a group and every 1 s with one.
    nextPoll = now + (group == null ? 5_000 : 1_000);
    PokeAdventureHttp.json("/groups", null).thenCompose(state -> {
      // No group: the envelope gets empty travel and story objects, so the apply step sets trip,
      // readiness and scene to null.
      if (!state.has("group") || !state.get("group").isJsonObject()) {
        JsonObject envelope = new JsonObject();
        envelope.add("state", state);
        envelope.add("travel", new JsonObject());
        envelope.add("story", new JsonObject());
        return CompletableFuture.completedFuture(envelope);
      }
      // Travel and scene are fetched one after the other, and only when a group exists.
      return PokeAdventureHttp.json("/groups/travel", null).thenCompose(travel ->
          PokeAdventureHttp.json("/groups/scene", null).thenApply(story -> {
            JsonObject envelope = new JsonObject();
            envelope.add("state", state);
            envelope.add("travel", travel);
            envelope.add("story", story);
            return envelope;
          }));
    }).thenAccept(envelope -> {
      // Results are applied on the client thread through execute, so screen changes and field
      // writes happen there.
      client.execute(() -> {
        busy = false;
        // Drops a response that was requested for a previous account.
        if (!actor.equals(account)) {
          return;
        }
        JsonObject state = envelope.getAsJsonObject("state");
        JsonObject travel = envelope.getAsJsonObject("travel");
        boolean wasCoop = coop();
        String previousGroup = text(group, "id");
        installGroup(state.has("group") && state.get("group").isJsonObject()
            ? state.getAsJsonObject("group") : null);
        trip = travel.has("trip") && travel.get("trip").isJsonObject()
            ? travel.getAsJsonObject("trip") : null;
        readiness = travel.has("readiness") && travel.get("readiness").isJsonObject()
            ? travel.getAsJsonObject("readiness") : null;
        JsonObject story = envelope.getAsJsonObject("story");
        scene = story.has("scene") && story.get("scene").isJsonObject()
            ? story.getAsJsonObject("scene") : null;
        if (trip != null && trip.has("server_time")) {
          serverOffset = trip.get("server_time").getAsLong() - System.currentTimeMillis();
        }
        class_437 current = client.field_1755;
        // Was co-op and the group id changed or vanished: battle presentation is suspended,
        // adventure screens return to the lab, and the player is told; the rest of this poll is
        // skipped.
        if (wasCoop && !previousGroup.equals(text(group, "id"))) {
          if (current instanceof AuthoritativeBattleScreen battle && battle.isPokeAdventureBattle()) {
            battle.suspendAdventurePresentation();
          }
          if (PokeAdventureMusicSession.adventureScreen(current)) {
            client.method_1507(new PokeAdventureLab2DScreen(null));
          }
          displayedTrips.clear();
          if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(PokeAdventureMenuChrome.tr(
                "La partie coop est fermée. Votre progression reste chez l’hôte.",
                "The co-op party is closed. Your progress remains at the host.")), false);
          }
          return;
        }
        // Just became co-op while on the lab screen, so the lab screen is rebuilt.
        if (!wasCoop && coop() && current instanceof PokeAdventureLab2DScreen) {
          client.method_1507(new PokeAdventureLab2DScreen(null));
          return;
        }
        // A scene is shown over any adventure screen except battle, story, departure and blackout.
        // Before starts_at in server time nothing opens, but the return still skips proposal and
        // departure handling on this poll.
        if (scene != null
            && PokeAdventureMusicSession.adventureScreen(current)
            && !(current instanceof AuthoritativeBattleScreen)
            && !(current instanceof PokeAdventureGroupStoryScreen)
            && !(current instanceof PokeAdventureGroupDepartureScreen)
            && !(current instanceof PokeAdventureBlackoutScreen)) {
          if (!scene.has("starts_at") || serverNow() >= scene.get("starts_at").getAsLong()) {
            client.method_1507(new PokeAdventureGroupStoryScreen(current, scene.deepCopy()));
          }
          return;
        }
        // Set.add returns false for an id already announced, so each proposal is announced in chat
        // once.
        if (trip != null && "PROPOSED".equals(text(trip, "state"))
            && announcedProposals.add(text(trip, "id")) && client.field_1724 != null) {
          client.field_1724.method_7353(class_2561.method_43470(PokeAdventureMenuChrome.tr(
                  "§6Un départ attend votre confirmation — ouvrez « Jouer ensemble ».",
                  "§6A departure is waiting for your confirmation — open \"Play together\".")),
              false);
        }
        if (trip == null || !"PROPOSED".equals(text(trip, "state"))) {
          announcedProposals.clear();
        }
        // displayedTrips.add comes last, so an id is recorded only when every other condition
        // holds and the screen really opens.
        if (trip != null
            && "TRAVELLING".equals(text(trip, "state"))
            && trip.has("session")
            && trip.get("session").isJsonObject()
            && PokeAdventureMusicSession.adventureScreen(current)
            && !(current instanceof AuthoritativeBattleScreen)
            && !(current instanceof PokeAdventureSafariScreen)
            && !(current instanceof PokeAdventureBlackoutScreen)
            && !(current instanceof PokeAdventureGroupDepartureScreen)
            && displayedTrips.add(text(trip, "id"))) {
          client.method_1507(new PokeAdventureGroupDepartureScreen(new PokeAdventureLab2DScreen(null), trip.deepCopy()));
        }
      });
    }).exceptionally(error -> {
      client.execute(() -> {
        busy = false;
        nextPoll = VelneZaTime.monotonicMillis() + 2_500L;
      });
      return null;
    });
  }

  /**
   * Without a group, done runs at once and nothing is sent.
   */
  public static void leave(Runnable done) {
    if (group == null) {
      done.run();
      return;
    }
    if (leaveRequestId.isBlank()) {
      leaveRequestId = UUID.randomUUID().toString();
    }
    JsonObject body = new JsonObject();
    body.addProperty("request_id", leaveRequestId);
    // A successful response clears local state on the client thread and then runs done.
    PokeAdventureHttp.json("/groups/leave", body).thenAccept(result ->
            class_310.method_1551().execute(() -> completeLeave(done)))
        .exceptionally(error -> {
          // The leave request failed: check whether the group is actually gone before giving up.
          PokeAdventureHttp.json("/groups", null).thenAccept(state ->
                  class_310.method_1551().execute(() -> {
                    // The server still reports a group, so local state is kept, the player is told
                    // to retry, and done is not run.
                    if (state.has("group") && state.get("group").isJsonObject()) {
                    class_310 client = class_310.method_1551();
                    if (client.field_1724 != null) {
                      client.field_1724.method_7353(class_2561.method_43470(PokeAdventureMenuChrome.tr(
                          "Impossible de quitter le groupe : état conservé, réessayez.",
                              "Could not leave the party: state preserved, retry.")),
                          false);
                    }
                    return;
                  }
                  // No group is reported any more, so the leave is treated as complete.
                  completeLeave(done);
                })).exceptionally(ignored -> {
                  class_310.method_1551().execute(() -> {
                    class_310 client = class_310.method_1551();
                    if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(
                        PokeAdventureMenuChrome.tr(
                            "Départ non confirmé : l’état sera resynchronisé.",
                                "Leave not confirmed: state will be synchronized.")), false);
                    }
                  });
                  return null;
                });
          return null;
        });
  }

  /**
   * Clears every piece of group state and forces an immediate poll before calling done.
   */
  private static void completeLeave(Runnable done) {
    installGroup(null);
    trip = null;
    scene = null;
    readiness = null;
    leaveRequestId = "";
    displayedTrips.clear();
    announcedProposals.clear();
    nextPoll = 0L;
    done.run();
  }

  /**
   * True once the monotonic clock has reached nextPoll.
   */
  private static boolean nowReady() {
    return VelneZaTime.monotonicMillis() >= nextPoll;
  }
}
