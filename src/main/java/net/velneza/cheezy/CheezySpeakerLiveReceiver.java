/*
 * Plays live speaker events from the backend to the local listener when the speaker is close
 * enough and in the same dimension and instance. `onEvents` stores the speaker state, enforces
 * increasing sequence numbers, and checks context, FLOOR placement and distance before forwarding
 * notes and drums to `CheezyAudioBridge` under the source `LIVE:<id>`. A tick hook installed by
 * `register` silences sources whose stored speaker has moved out of context or range. Stop and
 * rejection payloads clear local state and are also forwarded to `CheezySpeakerLiveClient`.
 */
package net.velneza.cheezy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.instrument.CheezyAudioBridge;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class CheezySpeakerLiveReceiver {
	/**
	 * Holds the last accepted seq for each live session id.
	 */
	private static final Map<String, Integer> SEQUENCES = new ConcurrentHashMap<>();
	/**
	 * Holds deep copies of the latest speaker JSON for each live id; the tick hook reads them.
	 */
	private static final Map<String, JsonObject> STATES = new ConcurrentHashMap<>();
	private static boolean registered;

	private CheezySpeakerLiveReceiver() {}

	public static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		// If `field_1724` or `field_1687` is null, every session is cleared. Otherwise an
		// out-of-range speaker only has its audio stopped, and its stored state remains.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.field_1724 == null || client.field_1687 == null) {
				reset();
				return;
			}
			for (Map.Entry<String, JsonObject> entry : STATES.entrySet()) {
				JsonObject speaker = entry.getValue();
				class_243 position = new class_243(decimal(speaker, "x", 0),
						decimal(speaker, "y", 0), decimal(speaker, "z", 0));
				// A missing range becomes 35, zero or less becomes 1, and 100 becomes 35.
				double range = Math.max(1, Math.min(35,
						decimal(speaker, "range", 35)));
				if (!sameContext(client, speaker)
						|| client.field_1724.method_19538().method_1022(position) > range) {
					CheezyAudioBridge.stopSource(source(entry.getKey()));
				}
			}
		});
	}

	public static void onEvents(JsonObject payload) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || client.field_1687 == null
				|| payload == null) {
			return;
		}
		String liveId = string(payload, "live_session_id");
		JsonObject speaker = payload.has("speaker")
				&& payload.get("speaker").isJsonObject()
				? payload.getAsJsonObject("speaker") : null;
		int sequence = integer(payload, "seq", -1);
		if (liveId.isBlank() || speaker == null || sequence < 1) {
			return;
		}
		// State is stored before the sequence check, so even a stale packet refreshes the
		// position.
		STATES.put(liveId, speaker.deepCopy());
		// The first packet of a session sets the baseline at any seq of 1 or more. After that, a
		// duplicate or older seq is dropped; with a previous of 4 and a new seq of 7, the source
		// is stopped and 7 is then accepted.
		Integer previous = SEQUENCES.putIfAbsent(liveId, sequence);
		if (previous != null) {
			if (sequence <= previous) {
				return;
			}
			// A gap in the sequence means lost events, so silence hanging notes
			if (sequence != previous + 1) {
				CheezyAudioBridge.stopSource(source(liveId));
			}
			SEQUENCES.put(liveId, sequence);
		}
		// `stop` also removes the sequence and the state, so the next packet starts a new
		// baseline.
		if (!sameContext(client, speaker)
				|| !"FLOOR".equalsIgnoreCase(string(speaker, "placement_mode"))) {
			stop(liveId);
			return;
		}
		class_243 position = new class_243(decimal(speaker, "x", 0),
				decimal(speaker, "y", 0), decimal(speaker, "z", 0));
		double distance = client.field_1724.method_19538().method_1022(position);
		double range = Math.max(1, Math.min(35, decimal(speaker, "range", 35)));
		if (distance > range) {
			CheezyAudioBridge.stopSource(source(liveId));
			return;
		}
		// With gain 1, volume 0.8 and a listener setting of 50, the result is 0.4.
		float speakerVolume = unit(speaker, "volume", 0.8f);
		float listener = Math.max(0f, Math.min(1f,
				VelneZaConfig.get().onyxSpeakerListenerVolume / 100f));
		JsonArray events = payload.has("events")
				&& payload.get("events").isJsonArray()
				? payload.getAsJsonArray("events") : null;
		// The whole packet is ignored past 48 events, after its seq has already been recorded.
		if (events == null || events.isEmpty() || events.size() > 48) {
			return;
		}
		for (JsonElement element : events) {
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject event = element.getAsJsonObject();
			// Kind is matched case-insensitively, and every kind, DRUM included, needs a non-blank
			// voice.
			String kind = string(event, "kind").toUpperCase(Locale.ROOT);
			String voice = string(event, "voice");
			if (voice.isBlank()) {
				continue;
			}
			switch (kind) {
				case "NOTE_ON" -> {
					// Spread the note sideways along the speaker's facing according to pan
					double yaw = Math.toRadians(decimal(speaker, "yaw", 0));
					double pan = Math.max(-1, Math.min(1,
							decimal(event, "pan", 0)));
					class_243 notePosition = position.method_1031(
							-Math.cos(yaw) * pan * 1.2,
							0,
							-Math.sin(yaw) * pan * 1.2);
					CheezyAudioBridge.noteOnAt(source(liveId), voice,
							string(event, "instrument"),
							string(event, "preset"),
							integer(event, "note", -1),
							integer(event, "velocity", 0),
							unit(event, "gain", 1f) * speakerVolume * listener,
							unit(event, "sustain", 0f),
							unit(event, "reverb", 0f),
							notePosition,
							client.field_1724.method_19538().method_1022(notePosition),
							range);
				}
				case "NOTE_OFF" -> CheezyAudioBridge.noteOffAt(source(liveId),
						voice, integer(event, "note", -1));
				// Drums use the unshifted speaker position and distance.
				case "DRUM" -> CheezyAudioBridge.drumAt(source(liveId),
						string(event, "preset"), string(event, "drum"),
						integer(event, "velocity", 0),
						unit(event, "gain", 1f) * speakerVolume * listener,
						position,
						distance,
						range);
				default -> {
				}
			}
		}
	}

	/**
	 * Only CHEEZY_LIVE speakers are kept, keyed by `source_id`; the sequence is left unchanged.
	 */
	public static void onSpeakerState(JsonObject speaker) {
		if (speaker == null) {
			return;
		}
		if (!"CHEEZY_LIVE".equalsIgnoreCase(string(speaker, "source_type"))) {
			return;
		}
		String liveId = string(speaker, "source_id");
		if (!liveId.isBlank()) {
			STATES.put(liveId, speaker.deepCopy());
		}
	}

	/**
	 * Local playback stops first; the payload then goes to the sender side, which acts only if the
	 * session is its own.
	 */
	public static void onStop(JsonObject payload) {
		String liveId = string(payload, "live_session_id");
		if (!liveId.isBlank()) {
			stop(liveId);
		}
		CheezySpeakerLiveClient.onBackendStop(payload);
	}

	public static void onRejected(JsonObject payload) {
		CheezySpeakerLiveClient.onBackendRejected(payload);
	}

	public static void stop(String liveId) {
		if (liveId == null || liveId.isBlank()) {
			return;
		}
		SEQUENCES.remove(liveId);
		STATES.remove(liveId);
		CheezyAudioBridge.stopSource(source(liveId));
	}

	/**
	 * Each sequenced session is stopped, then the maps are cleared, which also drops state entries
	 * that never got a sequence.
	 */
	public static void reset() {
		for (String liveId : List.copyOf(SEQUENCES.keySet())) {
			stop(liveId);
		}
		SEQUENCES.clear();
		STATES.clear();
	}

	private static String source(String liveId) {
		return "LIVE:" + liveId;
	}

	/**
	 * A blank `instance_type` matches any instance, and a missing or null `instance_number`
	 * matches any number. Otherwise the current number, with null read as 0, must be equal.
	 */
	private static boolean sameContext(class_310 client, JsonObject speaker) {
		if (!client.field_1687.method_27983().method_29177().toString()
				.equalsIgnoreCase(string(speaker, "dimension"))) {
			return false;
		}
		String expected = string(speaker, "instance_type").trim();
		String current = String.valueOf(SessionManager.getCurrentInstanceType())
				.trim();
		if (!expected.isBlank() && !expected.equalsIgnoreCase(current)) {
			return false;
		}
		if (!speaker.has("instance_number")
				|| speaker.get("instance_number").isJsonNull()) {
			return true;
		}
		Integer number = SessionManager.getCurrentInstanceNumber();
		return (number == null ? 0 : number)
				== speaker.get("instance_number").getAsInt();
	}

	/**
	 * Clamps to [0, 1]; the fallback applies when the key is missing or unreadable.
	 */
	private static float unit(JsonObject object, String key, float fallback) {
		return (float) Math.max(0, Math.min(1, decimal(object, key, fallback)));
	}

	private static String string(JsonObject object, String key) {
		try {
			return object != null && object.has(key)
					&& !object.get(key).isJsonNull()
					? object.get(key).getAsString() : "";
		} catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * Returns the fallback for a missing key or a value that can't be read as an int, including
	 * JSON null.
	 */
	private static int integer(JsonObject object, String key, int fallback) {
		try {
			return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
		} catch (Exception ignored) {
			return fallback;
		}
	}

	private static double decimal(JsonObject object, String key, double fallback) {
		try {
			return object != null && object.has(key) ? object.get(key).getAsDouble() : fallback;
		} catch (Exception ignored) {
			return fallback;
		}
	}
}
