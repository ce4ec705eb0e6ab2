/*
 * Runs the client side of a shared music band: it sends JSON band packets through the item backend
 * client, takes server events in onEvent, and keeps the latest room snapshot. Invites are tracked
 * locally until they are answered, declined or expire. Ping and pong probes estimate the offset
 * between the local and server clocks, and tick repeats them. When the room enters a countdown, a
 * single daemon thread starts the prepared MIDI file a fixed buffer ahead of the server start
 * time. A generation counter voids any start that was cancelled or replaced in the meantime.
 */
package net.velneza.instrument;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.items.ItemBackendClient;
import net.minecraft.class_1657;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public final class InstrumentBandManager {
   // How far ahead of the server start the local sequencer is started.
   public static final long NETWORK_PLAYOUT_BUFFER_MS = 300L;
   /**
    * Probe spacing: every 180 ms until six pong samples are counted, then every 5000 ms. Both are
    * checked in tick, on top of the 80 ms floor in sendClockProbe.
    */
   private static final long CLOCK_REFRESH_MS = 5000L;
   private static final long CLOCK_WARMUP_REFRESH_MS = 180L;
   private static final int CLOCK_WARMUP_SAMPLES = 6;
   /**
    * One thread runs all scheduled starts, so starts never overlap. It is a daemon so it does not
    * hold the JVM open, and its priority is one step above Thread.NORM_PRIORITY.
    */
   private static final ScheduledThreadPoolExecutor START_EXECUTOR = new ScheduledThreadPoolExecutor(1, task -> {
      Thread thread = new Thread(task, "VelneZa-Band-Start");
      thread.setDaemon(true);
      thread.setPriority(6);
      return thread;
   });
   /**
    * Outstanding probes keyed by probe id. An entry leaves on its pong, after 10 s, when its send
    * fails, or on clear.
    */
   private static final Map<String, InstrumentBandManager.ClockProbe> CLOCK_PROBES = new ConcurrentHashMap<>();
   /**
    * Bumped on every schedule and every cancel. A start task captures the value it was scheduled
    * with and runs only while that value is still current.
    */
   private static final AtomicLong START_GENERATION = new AtomicLong();
   /**
    * Latest server room snapshot, replaced as a whole on STATE and START events. Null means no
    * band.
    */
   private static volatile JsonObject room;
   /**
    * Server epoch minus local epoch. Before the first usable pong it is a rough value taken from
    * any event's server_at_ms, with latency ignored.
    */
   private static volatile long serverOffsetMs;
   private static volatile boolean clockSynchronized;
   private static volatile long bestClockRttMs = Long.MAX_VALUE;
   private static volatile int clockSamples;
   private static volatile long lastClockProbeAt;
   private static volatile String scheduledMidiName = "";
   /**
    * Countdown time of the currently planned start. It equals triggeredServerStartMs once that
    * start task has fired, which stops the same countdown from being scheduled twice.
    */
   private static volatile long scheduledServerStartMs;
   private static volatile long triggeredServerStartMs;
   private static volatile boolean bandSequencerStarting;
   private static volatile ScheduledFuture<?> pendingStart;
   private static volatile long inviteCooldownUntilMs;
   /**
    * Set when an accept is sent, so the next STATE that includes this player opens the band
    * screen. A failed send or an ERROR event clears it.
    */
   private static boolean openAfterAccept;
   /**
    * Ensures the instrument-changed withdrawal in tick is sent only once per mismatch.
    */
   private static boolean unlockSent;
   private static final Map<String, InstrumentBandManager.PendingInvite> PENDING_INVITES = new ConcurrentHashMap<>();

   static {
      // Cancelled starts are removed from the queue at once, and the idle thread exits after 30 s.
      START_EXECUTOR.setRemoveOnCancelPolicy(true);
      START_EXECUTOR.setKeepAliveTime(30L, TimeUnit.SECONDS);
      START_EXECUTOR.allowCoreThreadTimeOut(true);
   }

   private InstrumentBandManager() {
   }

   public static boolean inBand() {
      return room != null && room.has("room_id");
   }

   public static JsonObject room() {
      // A deep copy, so callers cannot change the stored snapshot.
      return room == null ? null : room.deepCopy();
   }

   /**
    * Interacting with a player who has already invited us accepts that invite; otherwise it sends
    * a new invite. Expired invites are dropped first so a stale one is never accepted.
    */
   public static void handleTargetInteraction(class_1657 target) {
      expirePendingInvites();
      String targetUuid = normalize(target == null ? "" : target.method_5845());
      InstrumentBandManager.PendingInvite pending = PENDING_INVITES.values()
         .stream()
         .filter(value -> value.fromUuid().equals(targetUuid))
         .findFirst()
         .orElse(null);
      if (pending != null) {
         answer(pending.id(), true);
      } else {
         invite(target);
      }
   }

   public static void invite(class_1657 target) {
      class_310 client = class_310.method_1551();
      if (target != null && client.field_1724 != null && target != client.field_1724) {
         long now = System.currentTimeMillis();
         if (now < inviteCooldownUntilMs) {
            // Remaining cooldown is rounded up to whole seconds: 1200 ms gives (1200+999)/1000 =
            // 2.
            long seconds = Math.max(1L, (inviteCooldownUntilMs - now + 999L) / 1000L);
            chat(class_2561.method_43469("instrument.velneza.band.error.band_invite_cooldown", new Object[]{seconds}));
         } else {
            // With no local room, a leave packet goes out ahead of the invite; its result is not
            // checked.
            if (!inBand()) {
               ItemBackendClient.get().sendInstrumentPacket(packet("INSTRUMENT_BAND_LEAVE"));
            }

            JsonObject packet = packet("INSTRUMENT_BAND_INVITE");
            packet.addProperty("target_uuid", target.method_5845());
            if (!ItemBackendClient.get().sendInstrumentPacket(packet)) {
               chat(class_2561.method_43471("instrument.velneza.band.offline"));
            } else {
               // The 3 s local cooldown starts only after a successful send, so a failed send can
               // be retried at once.
               inviteCooldownUntilMs = now + 3000L;
            }
         }
      }
   }

   public static void answer(String inviteId, boolean accept) {
      // The invite is removed before sending and put back if the send fails, so the player can
      // answer again.
      InstrumentBandManager.PendingInvite pending = PENDING_INVITES.remove(inviteId);
      openAfterAccept = accept;
      JsonObject packet = packet(accept ? "INSTRUMENT_BAND_ACCEPT" : "INSTRUMENT_BAND_DECLINE");
      packet.addProperty("invite_id", inviteId);
      if (!ItemBackendClient.get().sendInstrumentPacket(packet)) {
         openAfterAccept = false;
         if (pending != null) {
            PENDING_INVITES.put(inviteId, pending);
         }

         chat(class_2561.method_43471("instrument.velneza.band.offline"));
      } else {
         chat(class_2561.method_43471(accept ? "instrument.velneza.band.accepted_local" : "instrument.velneza.band.declined_local"));
      }
   }

   /**
    * Does nothing unless an instrument is held and a MIDI file is selected. Only the file's name
    * is sent, and the send result is ignored.
    */
   public static void configureSelected() {
      class_310 client = class_310.method_1551();
      InstrumentType instrument = InstrumentManager.heldInstrument(client.field_1724);
      Path file = InstrumentMidiController.selectedFile();
      if (instrument != null && file != null) {
         JsonObject packet = packet("INSTRUMENT_BAND_CONFIGURE");
         packet.addProperty("instrument", instrument.name());
         packet.addProperty("midi_name", file.getFileName().toString());
         ItemBackendClient.get().sendInstrumentPacket(packet);
      }
   }

   public static void setReady(boolean ready) {
      // Only a ready=true request must first prepare the selected file. A withdrawal is always
      // sent.
      if (ready && !InstrumentMidiController.prepareSelectedFile()) {
         class_310 client = class_310.method_1551();
         chat(class_2561.method_43469("instrument.velneza.file.invalid", new Object[]{scheduledMidiName.isBlank() ? "MIDI" : scheduledMidiName}));
      } else {
         JsonObject packet = packet("INSTRUMENT_BAND_READY");
         packet.addProperty("ready", ready);
         ItemBackendClient.get().sendInstrumentPacket(packet);
         // Force a fresh clock probe as soon as this client becomes ready.
         if (ready) {
            sendClockProbe(true);
         }
      }
   }

   /**
    * Local state is cleared whether or not the leave packet reached the server.
    */
   public static void leave() {
      ItemBackendClient.get().sendInstrumentPacket(packet("INSTRUMENT_BAND_LEAVE"));
      clear();
   }

   public static void leaveFromCommand() {
      boolean sent = ItemBackendClient.get().sendInstrumentPacket(packet("INSTRUMENT_BAND_LEAVE"));
      clear();
      chat(class_2561.method_43471(sent ? "instrument.velneza.band.leave_requested" : "instrument.velneza.band.offline"));
   }

   public static void open() {
      class_310 client = class_310.method_1551();
      if (!inBand()) {
         chat(class_2561.method_43471("instrument.velneza.band.none"));
      } else {
         // The screen is opened through client.execute rather than directly.
         client.execute(() -> client.method_1507(new InstrumentBandScreen()));
      }
   }

   public static void onEvent(String type, JsonObject payload) {
      class_310 client = class_310.method_1551();
      // Once a pong has synchronized the clock, event timestamps no longer overwrite the offset.
      if (!clockSynchronized && payload != null && payload.has("server_at_ms")) {
         serverOffsetMs = payload.get("server_at_ms").getAsLong() - System.currentTimeMillis();
      }

      switch (type) {
         case "INSTRUMENT_BAND_INVITE":
            {
               String id = string(payload, "invite_id");
               String fromUuid = normalize(string(payload, "from_uuid"));
               String from = string(payload, "from_name");
               // An invite lives at least 1 s; a missing expires_in_ms gives 0 and so 1000 ms.
               long expires = System.currentTimeMillis() + Math.max(1000L, longValue(payload, "expires_in_ms"));
               PENDING_INVITES.put(id, new InstrumentBandManager.PendingInvite(id, fromUuid, from, expires));
               showInviteChat(id, from);
               // The chat buttons are always shown, but the invite screen opens only when no other
               // screen is open.
               if (client.field_1755 == null) {
                  client.method_1507(new InstrumentBandInviteScreen(id, from, expires));
               }
               break;
            }
         case "INSTRUMENT_BAND_INVITE_SENT":
            chat(class_2561.method_43469("instrument.velneza.band.invite_sent", new Object[]{string(payload, "target_name")}));
            break;
         case "INSTRUMENT_BAND_STATE":
            room = payload.deepCopy();
            // A snapshot that does not list the local player means we are out of the band, so all
            // local band state is reset.
            if (localMember() == null) {
               clear();
               refreshScreen();
            } else {
               sendClockProbe(false);
               if ("COUNTDOWN".equals(string(payload, "status"))) {
                  scheduleFromRoom(payload);
               } else if (!"PLAYING".equals(string(payload, "status"))) {
                  cancelScheduledStart();
                  scheduledMidiName = "";
               }

               if (openAfterAccept) {
                  openAfterAccept = false;
                  client.method_1507(new InstrumentBandScreen());
               }

               refreshScreen();
            }
            break;
         case "INSTRUMENT_BAND_START":
            room = payload.deepCopy();
            // Safe to repeat with STATE: scheduleFromRoom ignores a countdown that has already
            // fired.
            scheduleFromRoom(payload);
            refreshScreen();
            break;
         case "INSTRUMENT_BAND_CANCELLED":
            clear();
            if (client.field_1755 instanceof InstrumentBandScreen) {
               client.method_1507(null);
            }

            chat(class_2561.method_43471("instrument.velneza.band.cancelled"));
            break;
         case "INSTRUMENT_BAND_INVITE_DECLINED":
            String inviteId = string(payload, "invite_id");
            PENDING_INVITES.remove(inviteId);
            if (client.field_1755 instanceof InstrumentBandInviteScreen) {
               client.method_1507(null);
            }

            String declinedPlayer = normalize(string(payload, "player_uuid"));
            String local = client.field_1724 == null ? "" : normalize(client.field_1724.method_5845());
            // Skipped when the local player is the one who declined, since answer has already
            // reported that.
            if (!local.equals(declinedPlayer)) {
               chat(class_2561.method_43471("instrument.velneza.band.declined"));
            }
            break;
         case "INSTRUMENT_BAND_INVITE_EXPIRED":
            PENDING_INVITES.remove(string(payload, "invite_id"));
            if (client.field_1755 instanceof InstrumentBandInviteScreen) {
               client.method_1507(null);
            }

            chat(class_2561.method_43471("instrument.velneza.band.invite_expired"));
            break;
         case "INSTRUMENT_BAND_ERROR":
            openAfterAccept = false;
            if ("band_invite_cooldown".equals(string(payload, "reason"))) {
               long retryMs = Math.max(1L, longValue(payload, "retry_after_ms"));
               // A server cooldown can only lengthen the local one. retry_after_ms 2500 shows "3"
               // seconds.
               inviteCooldownUntilMs = Math.max(inviteCooldownUntilMs, System.currentTimeMillis() + retryMs);
               chat(class_2561.method_43469("instrument.velneza.band.error.band_invite_cooldown", new Object[]{Math.max(1L, (retryMs + 999L) / 1000L)}));
            } else {
               // Any other reason becomes part of the translation key.
               chat(class_2561.method_43471("instrument.velneza.band.error." + string(payload, "reason")));
            }
      }
   }

   /**
    * Meant to be called repeatedly. After clear, lastClockProbeAt is 0, so the first tick in a
    * band probes at once.
    */
   public static void tick() {
      expirePendingInvites();
      if (inBand()) {
         long interval = clockSamples < CLOCK_WARMUP_SAMPLES ? CLOCK_WARMUP_REFRESH_MS : CLOCK_REFRESH_MS;
         if (System.currentTimeMillis() - lastClockProbeAt >= interval) {
            sendClockProbe(false);
         }
      }

      // Client-side lock removal: if ready but the held instrument
      // no longer matches the required instrument, withdraw the ready flag.
      JsonObject me = localMember();
      if (me != null && me.has("ready") && me.get("ready").getAsBoolean()) {
         InstrumentType held = InstrumentManager.heldInstrument(class_310.method_1551().field_1724);
         InstrumentType expected = InstrumentType.fromWire(string(me, "instrument"));
         // A missing instrument counts as a mismatch. The withdrawal goes through setReady(false),
         // which skips file preparation.
         if (held != null && held == expected) {
            unlockSent = false;
         } else {
            // Cancel any currently-scheduled start so we don't fire with wrong instrument.
            cancelScheduledStart();
            // Send ready=false to server once.
            if (!unlockSent) {
               unlockSent = true;
               setReady(false);
               // Chat message, non-spammy: only on transition (once).
               class_310 client = class_310.method_1551();
               chat(class_2561.method_43471("instrument.velneza.band.instrument_changed"));
            }
         }
      } else {
         // Reset flag when player is not ready.
         unlockSent = false;
      }
   }

   /**
    * For example, countdown_at_ms 10000 against an estimated server time of 9400 gives 600.
    * Without a room or a countdown the result is 0.
    */
   public static long countdownRemainingMs() {
      if (room == null) {
         return 0L;
      } else {
         return Math.max(0L, longValue(room, "countdown_at_ms") - estimatedServerNowMs());
      }
   }

   public static long estimatedServerNowMs() {
      return System.currentTimeMillis() + serverOffsetMs;
   }

   /**
    * True only while the start task has fired for the current countdown and the sequencer is
    * either starting or playing a file.
    */
   public static boolean isSynchronizedPlaybackActive() {
      return inBand()
         && scheduledServerStartMs > 0L && triggeredServerStartMs == scheduledServerStartMs && (bandSequencerStarting || InstrumentMidiController.isFilePlaying());
   }

   public static long synchronizedNoteDeadlineMs() {
      // Notes are stamped 300 ms ahead of estimated server time, matching the early sequencer
      // start; the result is 0 outside synchronized playback.
      return !isSynchronizedPlaybackActive() ? 0L : estimatedServerNowMs() + NETWORK_PLAYOUT_BUFFER_MS;
   }

   public static long delayUntilServerTimeMs(long serverEpochMs) {
      // A non-positive server time means no target and gives 0. Past times also give 0.
      return serverEpochMs <= 0L ? 0L : Math.max(0L, serverEpochMs - estimatedServerNowMs());
   }

   /**
    * Estimates the offset NTP-style. Round-trip time comes from nanoTime, the midpoint from the
    * epoch send time. Example: sent at local 1000 with RTT 40 gives midpoint 1020; server_at_ms
    * 5020 gives offset 4000. Pongs with unknown ids or arriving outside a band are ignored.
    */
   public static void onClockPong(JsonObject payload, long receivedEpochMs, long receivedNano) {
      String probeId = string(payload, "probe_id");
      InstrumentBandManager.ClockProbe probe = CLOCK_PROBES.remove(probeId);
      if (probe != null && inBand()) {
         long rttNanos = Math.max(0L, receivedNano - probe.sentNano());
         long rttMs = Math.max(0L, TimeUnit.NANOSECONDS.toMillis(rttNanos));
         // ทิ้ง sample ที่ RTT เกิน 2s
         if (rttMs > 2000L) return;
         long serverAt = longValue(payload, "server_at_ms");
         long midpoint = probe.sentEpochMs() + rttMs / 2L;
         long sampleOffset = serverAt - midpoint;
         // A new best RTT replaces the offset; samples within 12 ms of the best are blended in softly.
         if (!clockSynchronized || rttMs < bestClockRttMs) {
            serverOffsetMs = sampleOffset;
            bestClockRttMs = rttMs;
         } else if (rttMs <= bestClockRttMs + 12L) {
            // Example: offset 4000 with sample 4010 gives round(3200+802) = 4002. Samples worse
            // than best+12 leave the offset alone but still count toward warm-up.
            serverOffsetMs = Math.round(serverOffsetMs * 0.8 + sampleOffset * 0.2);
         }
         clockSynchronized = true;
         clockSamples++;
      }
   }

   /**
    * Returns the entry inside the stored room, not a copy. UUIDs are compared after normalize, so
    * dashes and case do not matter.
    */
   public static JsonObject localMember() {
      class_310 client = class_310.method_1551();
      if (room != null && client.field_1724 != null && room.has("members")) {
         String local = normalize(client.field_1724.method_5845());
         JsonArray members = room.getAsJsonArray("members");

         for (JsonElement element : members) {
            JsonObject entry = element.getAsJsonObject();
            if (local.equals(normalize(string(entry, "uuid")))) {
               return entry;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   public static boolean isLocalHost() {
      class_310 client = class_310.method_1551();
      return room != null && client.field_1724 != null && normalize(client.field_1724.method_5845()).equals(normalize(string(room, "host_uuid")));
   }

   public static boolean containsMember(String playerUuid) {
      if (room != null && room.has("members")) {
         String expected = normalize(playerUuid);

         for (JsonElement element : room.getAsJsonArray("members")) {
            if (expected.equals(normalize(string(element.getAsJsonObject(), "uuid")))) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * False for a null instrument or a player not in the room. The first matching entry decides.
    */
   public static boolean memberUsesInstrument(String playerUuid, InstrumentType instrument) {
      if (instrument != null && room != null && room.has("members")) {
         String expected = normalize(playerUuid);

         for (JsonElement element : room.getAsJsonArray("members")) {
            JsonObject member = element.getAsJsonObject();
            if (expected.equals(normalize(string(member, "uuid")))) {
               return instrument == InstrumentType.fromWire(string(member, "instrument"));
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public static void reset() {
      clear();
   }

   /**
    * Also resets all clock state, so the next band resynchronizes from scratch, and it stops any
    * running performance.
    */
   private static void clear() {
      cancelScheduledStart();
      room = null;
      scheduledMidiName = "";
      scheduledServerStartMs = 0L;
      triggeredServerStartMs = 0L;
      bandSequencerStarting = false;
      openAfterAccept = false;
      unlockSent = false;
      PENDING_INVITES.clear();
      CLOCK_PROBES.clear();
      clockSynchronized = false;
      bestClockRttMs = Long.MAX_VALUE;
      clockSamples = 0;
      lastClockProbeAt = 0L;
      InstrumentManager.stopPerformance();
   }

   private static void refreshScreen() {
      class_310 client = class_310.method_1551();
      if (client.field_1755 instanceof InstrumentBandScreen screen) {
         screen.refresh();
      }
   }

   private static void scheduleFromRoom(JsonObject payload) {
      JsonObject me = localMember();
      // The MIDI name is refreshed even when the countdown is unchanged.
      scheduledMidiName = me == null ? "" : string(me, "midi_name");

      long serverStart = longValue(payload, "countdown_at_ms");
      // Already started for this countdown.
      if (serverStart > 0L && serverStart == triggeredServerStartMs) {
         return;
      }

      // A countdown that has not yet fired is cancelled and rescheduled, and the generation bump
      // voids the old task.
      cancelScheduledStart();
      scheduledServerStartMs = serverStart;
      if (serverStart <= 0L) {
         return;
      }

      // Start the sequencer the playout buffer ahead of the server start time.
      long generation = START_GENERATION.incrementAndGet();
      long sequencerStartAt = serverStart - NETWORK_PLAYOUT_BUFFER_MS;
      // Example: countdown 20000, so the sequencer start is 19700; with estimated server time
      // 18000 the delay is 1700 ms. A start already past runs at once.
      long delay = delayUntilServerTimeMs(sequencerStartAt);
      pendingStart = START_EXECUTOR.schedule(() -> startPreparedBandFile(generation, serverStart), delay, TimeUnit.MILLISECONDS);
   }

   /**
    * Runs on the start thread. The countdown is marked triggered before preparing, so a failed
    * start is not retried for the same countdown.
    */
   private static void startPreparedBandFile(long generation, long serverStart) {
      if (generation == START_GENERATION.get() && scheduledServerStartMs == serverStart) {
         triggeredServerStartMs = serverStart;
         pendingStart = null;
         boolean prepared = InstrumentMidiController.isPreparedFile(scheduledMidiName)
            || InstrumentMidiController.selectFileByName(scheduledMidiName)
               && InstrumentMidiController.prepareSelectedFile();
         boolean started = false;
         if (prepared) {
            // Checked again because selecting and preparing the file can take time, and a cancel
            // may arrive meanwhile; the prepared file is then stopped.
            if (generation != START_GENERATION.get() || scheduledServerStartMs != serverStart) {
               InstrumentMidiController.stopFile();
               return;
            }

            bandSequencerStarting = true;

            try {
               started = InstrumentMidiController.startPreparedFile();
            } finally {
               bandSequencerStarting = false;
            }
         }

         if (!started) {
            class_310 client = class_310.method_1551();
            // The chat message is passed back through client.execute instead of being sent from
            // the start thread.
            client.execute(() -> chat(class_2561.method_43469("instrument.velneza.band.midi_missing", new Object[]{scheduledMidiName})));
         }
      }
   }

   /**
    * The generation is bumped before cancelling. cancel(false) does not interrupt a task that is
    * already running, so that task relies on the generation check.
    */
   private static void cancelScheduledStart() {
      START_GENERATION.incrementAndGet();
      ScheduledFuture<?> scheduled = pendingStart;
      pendingStart = null;
      if (scheduled != null) {
         scheduled.cancel(false);
      }
   }

   private static void sendClockProbe(boolean force) {
      if (inBand() && ItemBackendClient.get().isRealtimeConnected()) {
         long now = System.currentTimeMillis();
         // Unforced probes are at least 80 ms apart. setReady forces one.
         if (force || now - lastClockProbeAt >= 80L) {
            lastClockProbeAt = now;
            // The probe id is the first 16 hex digits of a random UUID. Local epoch and nanoTime
            // are both kept for onClockPong.
            String probeId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            CLOCK_PROBES.put(probeId, new InstrumentBandManager.ClockProbe(now, System.nanoTime()));
            // ล้าง probe ที่ค้างเกิน 10s
            CLOCK_PROBES.entrySet().removeIf(entry -> now - entry.getValue().sentEpochMs() > 10000L);
            JsonObject ping = packet("INSTRUMENT_BAND_CLOCK_PING");
            ping.addProperty("probe_id", probeId);
            ping.addProperty("client_sent_ms", now);
            if (!ItemBackendClient.get().sendInstrumentPacket(ping)) {
               CLOCK_PROBES.remove(probeId);
            }
         }
      }
   }

   /**
    * Every outgoing band packet carries its kind in "type".
    */
   private static JsonObject packet(String type) {
      JsonObject packet = new JsonObject();
      packet.addProperty("type", type);
      return packet;
   }

   /**
    * Both buttons run /instrument-band with the invite id, so clicking accepts or declines without
    * the invite screen.
    */
   private static void showInviteChat(String inviteId, String from) {
      class_5250 accept = class_2561.method_43471("instrument.velneza.band.accept")
         .method_27694(
            style -> style.method_36139(5635976)
               .method_10982(true)
               .method_10958(new class_2558(class_2558.class_2559.field_11750, "/instrument-band accept " + inviteId))
               .method_10949(
                  new class_2568(class_2568.class_5247.field_24342, class_2561.method_43471("instrument.velneza.band.accept_hover"))
               )
         );
      class_5250 decline = class_2561.method_43471("instrument.velneza.band.decline")
         .method_27694(
            style -> style.method_36139(16737894)
               .method_10982(true)
               .method_10958(new class_2558(class_2558.class_2559.field_11750, "/instrument-band decline " + inviteId))
               .method_10949(
                  new class_2568(class_2568.class_5247.field_24342, class_2561.method_43471("instrument.velneza.band.decline_hover"))
               )
         );
      chat(
         class_2561.method_43469("instrument.velneza.band.invited_by", new Object[]{from})
            .method_10852(class_2561.method_43470("  ["))
            .method_10852(accept)
            .method_10852(class_2561.method_43470("] ["))
            .method_10852(decline)
            .method_10852(class_2561.method_43470("]"))
      );
      chat(class_2561.method_43469("instrument.velneza.band.accept_sneak_hint", new Object[]{from}));
   }

   private static class_5250 prefix() {
      return class_2561.method_43470("[")
         .method_27694(style -> style.method_36139(11032055))
         .method_10852(class_2561.method_43470("VelneZa").method_27694(style -> style.method_36139(15235577).method_10982(true)))
         .method_10852(class_2561.method_43470("] ").method_27694(style -> style.method_36139(11032055)));
   }

   /**
    * Silently dropped when there is no local player. Each message gets the prefix and a single
    * fixed colour.
    */
   private static void chat(class_2561 message) {
      class_310 client = class_310.method_1551();
      if (client.field_1724 != null) {
         client.field_1724
            .method_7353(prefix().method_10852(message.method_27661().method_27694(style -> style.method_36139(16777215))), false);
      }
   }

   private static void expirePendingInvites() {
      long now = System.currentTimeMillis();
      // An invite expiring exactly now counts as expired.
      PENDING_INVITES.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
   }

   /**
    * A null object, a missing key, or a value that cannot be read as a string gives "". longValue
    * likewise gives 0.
    */
   static String string(JsonObject object, String key) {
      try {
         return object != null && object.has(key) ? object.get(key).getAsString() : "";
      } catch (Exception ignored) {
         return "";
      }
   }

   private static long longValue(JsonObject object, String key) {
      try {
         return object != null && object.has(key) ? object.get(key).getAsLong() : 0L;
      } catch (Exception ignored) {
         return 0L;
      }
   }

   /**
    * Makes UUID forms comparable: "AB-CD " becomes "abcd", and null becomes "".
    */
   private static String normalize(String value) {
      return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT);
   }

   /**
    * Epoch milliseconds are used for the midpoint, and nanoTime for a round trip that local clock
    * changes cannot skew.
    */
   private record ClockProbe(long sentEpochMs, long sentNano) {
   }

   private record PendingInvite(String id, String fromUuid, String fromName, long expiresAt) {
   }
}
