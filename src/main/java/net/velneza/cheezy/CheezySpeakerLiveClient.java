/*
 * Streams locally produced audio events to a remote speaker during a live session negotiated with
 * the backend. `connect` asks `SpeakerApi` to start a session and, on success, resets the queue,
 * the sequence counter and the held-voice map, and publishes the instance in `active`. After that,
 * `emit` and `stopAll` fill the queue, while a caller must invoke `tick` repeatedly to flush
 * batches and send heartbeats through `ItemBackendClient`. A failed send, a queue overflow, or a
 * backend stop, rejection or transport loss routed through the static handlers ends in
 * `loseAuthority`, which tears the session down and switches `CheezyTransportEngine` back to local
 * output.
 */
package net.velneza.cheezy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.items.ItemBackendClient;
import net.velneza.speaker.SpeakerApi;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.minecraft.class_310;

public final class CheezySpeakerLiveClient implements CheezyTransportEngine.AudioOutput {
	/**
	 * Once 512 events are pending, `emit` ends the session instead of dropping events, and
	 * `stopAll` stops adding releases.
	 */
	private static final int MAX_QUEUE = 512;
	/**
	 * A backlog of 60 events leaves in three packets of 24, 24 and 12, one per flush.
	 */
	private static final int MAX_BATCH = 24;
	private static final long FLUSH_INTERVAL_MS = 35L;
	private static final long HEARTBEAT_INTERVAL_MS = 5_000L;
	/**
	 * The one connected instance that the static backend handlers act on; it is set on a
	 * successful connect and cleared only by the instance that holds it.
	 */
	private static volatile CheezySpeakerLiveClient active;

	private final ArrayDeque<CheezyTransportEngine.AudioEvent> outgoing = new ArrayDeque<>();
	/**
	 * Maps each voice to the note of its last unreleased NOTE_ON; insertion order means releases
	 * go out in the order voices first started.
	 */
	private final Map<String, Integer> activeVoices = new LinkedHashMap<>();
	/**
	 * May be null; it receives the reason after local output has been restored.
	 */
	private final Consumer<String> authorityLost;
	private String speakerId = "";
	private String liveSessionId = "";
	/**
	 * Pre-incremented per events packet, so the first packet carries seq 1, which is the lowest
	 * value the receiver accepts.
	 */
	private int sequence;
	private long lastFlushAt;
	private long lastHeartbeatAt;
	private boolean connected;

	public CheezySpeakerLiveClient(Consumer<String> authorityLost) {
		this.authorityLost = authorityLost;
	}

	/**
	 * The callback always gets an array, empty when the response is null or has no `outputs`
	 * array.
	 */
	public static void loadOutputs(Consumer<JsonArray> callback) {
		SpeakerApi.liveOutputs(response -> callback.accept(response != null
				&& response.has("outputs")
				&& response.get("outputs").isJsonArray()
				? response.getAsJsonArray("outputs") : new JsonArray()));
	}

	/**
	 * A blank target returns without calling the callback; on failure the callback gets the raw
	 * response, which may be null.
	 */
	public void connect(String targetSpeakerId, String projectName, Consumer<JsonObject> callback) {
		if (targetSpeakerId == null || targetSpeakerId.isBlank()) {
			return;
		}
		String nonce = UUID.randomUUID().toString();
		SpeakerApi.startLive(targetSpeakerId, projectName, nonce, response -> {
			if (response == null || !response.has("success")
					|| !response.get("success").getAsBoolean()
					|| !response.has("live_session_id")) {
				if (callback != null) {
					callback.accept(response);
				}
				return;
			}
			// Resetting under the lock keeps `emit` and `flush` from touching a half-switched
			// session; events queued for an earlier session are discarded.
			synchronized (this) {
				speakerId = targetSpeakerId;
				liveSessionId = response.get("live_session_id").getAsString();
				sequence = 0;
				outgoing.clear();
				activeVoices.clear();
				connected = true;
				lastFlushAt = lastHeartbeatAt = System.currentTimeMillis();
				active = this;
			}
			// The speaker object is rewrapped with `success` true before it is handed to
			// `applyAuthoritativeResponse`.
			if (response.has("speaker") && response.get("speaker").isJsonObject()) {
				JsonObject wrapped = new JsonObject();
				wrapped.addProperty("success", true);
				wrapped.add("speaker", response.getAsJsonObject("speaker"));
				SpeakerPlaybackManager.applyAuthoritativeResponse(wrapped);
			}
			if (callback != null) {
				callback.accept(response);
			}
		});
	}

	/**
	 * Nothing is sent unless this runs repeatedly; the flush happens before the heartbeat check on
	 * the same call.
	 */
	public void tick() {
		if (!connected) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastFlushAt >= FLUSH_INTERVAL_MS) {
			flush(now);
		}
		if (now - lastHeartbeatAt >= HEARTBEAT_INTERVAL_MS) {
			JsonObject heartbeat = basePacket("CHEEZY_LIVE_HEARTBEAT");
			// `lastHeartbeatAt` advances only after a successful send; a failed heartbeat ends the
			// session.
			if (!ItemBackendClient.get().sendInstrumentPacket(heartbeat)) {
				loseAuthority("realtime_unavailable");
				return;
			}
			lastHeartbeatAt = now;
		}
	}

	@Override
	public synchronized void emit(CheezyTransportEngine.AudioEvent event) {
		if (!connected || event == null) {
			return;
		}
		if (outgoing.size() >= MAX_QUEUE) {
			loseAuthority("live_queue_overflow");
			return;
		}
		outgoing.addLast(event);
		if ("NOTE_ON".equals(event.kind())) {
			activeVoices.put(event.voice(), event.note());
		} else if ("NOTE_OFF".equals(event.kind())) {
			activeVoices.remove(event.voice());
		}
	}

	@Override
	public synchronized void stopAll() {
		if (!connected) {
			outgoing.clear();
			activeVoices.clear();
			return;
		}
		for (Map.Entry<String, Integer> voice : List.copyOf(activeVoices.entrySet())) {
			if (outgoing.size() >= MAX_QUEUE) {
				break;
			}
			outgoing.addLast(new CheezyTransportEngine.AudioEvent("NOTE_OFF", voice.getKey(), "", "",
					voice.getValue(), 0, 0f, 0f, 0f, 0f, ""));
		}
		activeVoices.clear();
	}

	/**
	 * Events are drained FIFO; an unknown kind is sent with only kind and voice. An empty queue
	 * still advances `lastFlushAt`, so the next attempt waits a full interval.
	 */
	private synchronized void flush(long now) {
		if (!connected || outgoing.isEmpty()) {
			lastFlushAt = now;
			return;
		}
		JsonArray events = new JsonArray();
		while (events.size() < MAX_BATCH && !outgoing.isEmpty()) {
			CheezyTransportEngine.AudioEvent event = outgoing.removeFirst();
			JsonObject value = new JsonObject();
			value.addProperty("kind", event.kind());
			value.addProperty("voice", event.voice());
			if ("NOTE_ON".equals(event.kind())) {
				value.addProperty("instrument", event.instrument());
				value.addProperty("preset", event.preset());
				value.addProperty("note", event.note());
				value.addProperty("velocity", event.velocity());
				value.addProperty("gain", event.gain());
				value.addProperty("sustain", event.sustain());
				value.addProperty("reverb", event.reverb());
				value.addProperty("pan", event.pan());
			} else if ("NOTE_OFF".equals(event.kind())) {
				value.addProperty("note", event.note());
			} else if ("DRUM".equals(event.kind())) {
				value.addProperty("preset", event.preset());
				value.addProperty("drum", event.drum());
				value.addProperty("velocity", event.velocity());
				value.addProperty("gain", event.gain());
			}
			events.add(value);
		}
		JsonObject packet = basePacket("CHEEZY_LIVE_EVENTS");
		packet.addProperty("seq", ++sequence);
		packet.add("events", events);
		// The drained events are already out of the queue, so a failed send loses them along with
		// the session.
		if (!ItemBackendClient.get().sendInstrumentPacket(packet)) {
			loseAuthority("realtime_unavailable");
			return;
		}
		lastFlushAt = now;
	}

	/**
	 * Does nothing when not connected. Ids are captured under the lock and `stopLive` is called
	 * outside it with the caller's reason; unlike `loseAuthority`, it neither resets the transport
	 * engine nor calls `authorityLost`.
	 */
	public void disconnect(String reason) {
		String oldSpeaker;
		String oldLive;
		synchronized (this) {
			if (!connected) {
				return;
			}
			oldSpeaker = speakerId;
			oldLive = liveSessionId;
			connected = false;
			outgoing.clear();
			activeVoices.clear();
			speakerId = "";
			liveSessionId = "";
			sequence = 0;
			if (active == this) {
				active = null;
			}
		}
		SpeakerApi.stopLive(oldSpeaker, oldLive, reason, ignored -> {});
	}

	private JsonObject basePacket(String type) {
		JsonObject packet = new JsonObject();
		packet.addProperty("type", type);
		packet.addProperty("speaker_id", speakerId);
		packet.addProperty("live_session_id", liveSessionId);
		return packet;
	}

	/**
	 * The `connected` check lets only the first caller proceed when several failures race.
	 */
	private void loseAuthority(String reason) {
		String oldSpeaker;
		String oldLive;
		synchronized (this) {
			if (!connected) {
				return;
			}
			oldSpeaker = speakerId;
			oldLive = liveSessionId;
			connected = false;
			outgoing.clear();
			activeVoices.clear();
			speakerId = "";
			liveSessionId = "";
			sequence = 0;
			if (active == this) {
				active = null;
			}
		}
		// `stopLive` is skipped for `realtime_disconnected` or when either captured id is blank.
		if (!"realtime_disconnected".equals(reason) && !oldSpeaker.isBlank()
				&& !oldLive.isBlank()) {
			SpeakerApi.stopLive(oldSpeaker, oldLive, "CLIENT_AUTHORITY_LOST",
					ignored -> {});
		}
		class_310 client = class_310.method_1551();
		// Stops the engine, switches it to local output, then reports the reason.
		Runnable stop = () -> {
			CheezyTransportEngine.stop();
			CheezyTransportEngine.useLocalOutput();
			if (authorityLost != null) {
				authorityLost.accept(reason);
			}
		};
		// Hand the local fallback over to the client thread when called from elsewhere
		if (client != null && !client.method_18854()) {
			client.execute(stop);
		} else {
			stop.run();
		}
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	public synchronized String speakerId() {
		return speakerId;
	}

	public synchronized String liveSessionId() {
		return liveSessionId;
	}

	/**
	 * Acts only when the payload's `live_session_id` equals the active session's; a blank reason
	 * becomes `backend_stopped`.
	 */
	public static void onBackendStop(JsonObject payload) {
		CheezySpeakerLiveClient current = active;
		if (current == null || payload == null) {
			return;
		}
		if (current.liveSessionId().equals(string(payload, "live_session_id"))) {
			current.loseAuthority(string(payload, "reason").isBlank()
					? "backend_stopped" : string(payload, "reason"));
		}
	}

	/**
	 * Same matching as `onBackendStop`, with `backend_rejected` as the default reason.
	 */
	public static void onBackendRejected(JsonObject payload) {
		CheezySpeakerLiveClient current = active;
		if (current == null || payload == null) {
			return;
		}
		if (current.liveSessionId().equals(string(payload, "live_session_id"))) {
			current.loseAuthority(string(payload, "reason").isBlank()
					? "backend_rejected" : string(payload, "reason"));
		}
	}

	/**
	 * The receiver is reset even when no session is active here.
	 */
	public static void onTransportLost() {
		CheezySpeakerLiveClient current = active;
		if (current != null) {
			current.loseAuthority("realtime_disconnected");
		}
		CheezySpeakerLiveReceiver.reset();
	}

	/**
	 * Returns "" for a missing or JSON-null key and for any value whose `getAsString` throws.
	 */
	private static String string(JsonObject object, String key) {
		try {
			return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
		} catch (Exception ignored) {
			return "";
		}
	}
}
