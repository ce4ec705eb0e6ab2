/*
 * Plays instrument notes and tracks the held ones under keys of the form "voiceId:midiNote",
 * turning instrument, preset, velocity, distance and gain into a sound id, volume and pitch.
 * Note-on calls update ACTIVE_NOTES and stamp NOTE_ORDER with a rising sequence number on the
 * calling thread, then hand the actual start to client.execute. noteOff, stopVoice, stopAll and
 * eviction remove map entries at once and queue the release or stop the same way. The two maps are
 * kept in step so eviction can find the oldest note, either within one voice or across all voices,
 * and tick drops entries whose instance reports method_4793 as true.
 */
package net.velneza.instrument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;

final class InstrumentSoundEngine {
	/**
	 * Holds at most one instance per voice and note key, so a repeated note-on replaces the
	 * previous instance rather than stacking a second one.
	 */
	private static final Map<String, InstrumentNoteSoundInstance> ACTIVE_NOTES = new ConcurrentHashMap<>();
	/**
	 * Sequence number given to each key when it started; the smallest value is the oldest note and
	 * is the one evicted first.
	 */
	private static final Map<String, Long> NOTE_ORDER = new ConcurrentHashMap<>();
	private static final AtomicLong NOTE_SEQUENCE = new AtomicLong();
	/**
	 * Per-voice cap checked by enforcePolyphony before a new key is added.
	 */
	private static final int MAX_NOTES_PER_VOICE = 24;
	/**
	 * Global cap across every voice, checked after the per-voice cap.
	 */
	private static final int MAX_ACTIVE_NOTES = 128;

	private InstrumentSoundEngine() {
	}

	/**
	 * One-shot note that is not stored in ACTIVE_NOTES, so noteOff, stopVoice and stopAll never
	 * reach it. It uses the source-volume preference, fixed sustain and reverb values, and
	 * autoReleaseAfter(16).
	 */
	static void play(InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance) {
		PlaybackParameters parameters = resolve(instrument, preset, midiNote, velocity, source, distance, InstrumentPreferences.sourceVolume());
		if (parameters == null) {
			return;
		}

		class_310 client = class_310.method_1551();
		InstrumentNoteSoundInstance preview = new InstrumentNoteSoundInstance(
			parameters.soundId(), parameters.volume(), parameters.pitch(), source.field_1352, source.field_1351, source.field_1350,
			0.18F, 0.08F, parameters.loopWhileHeld()
		).autoReleaseAfter(16);
		// The start runs later through client.execute, and the method_4793 check is repeated
		// inside that task.
		client.execute(() -> {
			if (!preview.method_4793() && client.method_1483() != null) {
				client.method_1483().method_4873(preview);
			}
		});
	}

	static void noteOn(String voiceId, InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance, float sustain, float reverb) {
		noteOn(voiceId, instrument, preset, midiNote, velocity, source, distance, sustain, reverb, 1.0F);
	}

	static void noteOn(String voiceId, InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance, float sustain, float reverb, float sourceGain) {
		noteOn(voiceId, instrument, preset, midiNote, velocity, source, distance, sustain, reverb, sourceGain, true, class_3419.field_15248);
	}

	/**
	 * Skips the instrument-volume preference (userVolume becomes 1.0) and plays under category
	 * field_15250 instead of field_15248.
	 */
	static void noteOnPhone(String voiceId, InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance, float sustain, float reverb, float sourceGain) {
		noteOn(voiceId, instrument, preset, midiNote, velocity, source, distance, sustain, reverb, sourceGain, false, class_3419.field_15250);
	}

	private static void noteOn(String voiceId, InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance, float sustain, float reverb, float sourceGain, boolean respectInstrumentVolume, class_3419 category) {
		if (voiceId == null || voiceId.isBlank()) {
			return;
		}
		PlaybackParameters parameters = resolve(instrument, preset, midiNote, velocity, source, distance, sourceGain, respectInstrumentVolume);
		if (parameters == null) {
			return;
		}

		startNote(voiceId, midiNote, source, sustain, reverb, category, parameters);
	}

	/**
	 * Bypasses the sample library: the caller supplies the sound id and root note directly,
	 * looping is always off, and the category is always field_15248. The gain math is the same as
	 * in resolve.
	 */
	static void noteOnSample(String voiceId, class_2960 soundId, int rootNote, int audibleNote, int velocity, class_243 source, double distance, float sustain, float reverb, float sourceGain) {
		class_310 client = class_310.method_1551();
		if (voiceId == null || voiceId.isBlank() || soundId == null || source == null || client.method_1483() == null) {
			return;
		}

		float userVolume = InstrumentPreferences.volume();
		if (userVolume <= 0.001F) {
			return;
		}
		float velocityGain = Math.max(0.12F, Math.min(1.0F, velocity / 127.0F));
		float distanceGain = (float) Math.max(0.0, 1.0 - (distance / 25.0));
		float performanceGain = Float.isFinite(sourceGain) ? Math.max(0.0F, Math.min(1.0F, sourceGain)) : 1.0F;
		// Same equal-temperament ratio as in resolve, for example audibleNote 72 over rootNote 60
		// gives 2^(12/12) = 2.0.
		float pitch = (float) Math.pow(2.0, (audibleNote - rootNote) / 12.0);
		PlaybackParameters parameters = new PlaybackParameters(
			soundId, userVolume * performanceGain * velocityGain * Math.max(0.08F, distanceGain), Math.max(0.0625F, Math.min(16.0F, pitch)), false
		);
		startNote(voiceId, audibleNote, source, sustain, reverb, class_3419.field_15248, parameters);
	}

	private static void startNote(String voiceId, int midiNote, class_243 source, float sustain, float reverb, class_3419 category, PlaybackParameters parameters) {
		String key = key(voiceId, midiNote);
		// Eviction runs before the new instance is stored, so the incoming note is never evicted
		// to make room for itself.
		enforcePolyphony(voiceId, key);

		InstrumentNoteSoundInstance instance = new InstrumentNoteSoundInstance(
			parameters.soundId(), parameters.volume(), parameters.pitch(), source.field_1352, source.field_1351, source.field_1350,
			sustain, reverb, parameters.loopWhileHeld(), category
		);
		// put returns any instance already held under this key, and the queued task stops it.
		InstrumentNoteSoundInstance previous = ACTIVE_NOTES.put(key, instance);
		NOTE_ORDER.put(key, NOTE_SEQUENCE.incrementAndGet());

		class_310 client = class_310.method_1551();
		client.execute(() -> {
			if (previous != null) {
				previous.stopImmediately();
			}
			// Between queuing and running, a later noteOn or noteOff may have replaced or removed
			// this key; the identity check makes sure only the instance still registered is
			// started.
			if (ACTIVE_NOTES.get(key) == instance && !instance.method_4793() && client.method_1483() != null) {
				client.method_1483().method_4873(instance);
			}
		});
	}

	static void noteOff(String voiceId, int midiNote) {
		InstrumentNoteSoundInstance instance = ACTIVE_NOTES.remove(key(voiceId, midiNote));
		// Both maps are cleared immediately; only the release itself is deferred, so a noteOn
		// straight after this starts a fresh key.
		NOTE_ORDER.remove(key(voiceId, midiNote));
		if (instance != null) {
			onSoundThread(instance::release);
		}
	}

	static void stopVoice(String voiceId) {
		if (voiceId == null || voiceId.isBlank()) {
			return;
		}
		// The trailing colon keeps voice "a" from matching keys of voice "ab".
		String prefix = voiceId + ":";
		List<InstrumentNoteSoundInstance> stopped = new ArrayList<>();
		ACTIVE_NOTES.entrySet().removeIf(entry -> {
			if (!entry.getKey().startsWith(prefix)) {
				return false;
			}
			stopped.add(entry.getValue());
			NOTE_ORDER.remove(entry.getKey());
			return true;
		});
		if (!stopped.isEmpty()) {
			onSoundThread(() -> stopped.forEach(InstrumentNoteSoundInstance::stopImmediately));
		}
	}

	static void stopAll() {
		// The values are copied before clear, so the deferred stop still has every instance to act
		// on.
		List<InstrumentNoteSoundInstance> stopped = new ArrayList<>(ACTIVE_NOTES.values());
		ACTIVE_NOTES.clear();
		NOTE_ORDER.clear();
		if (!stopped.isEmpty()) {
			onSoundThread(() -> stopped.forEach(InstrumentNoteSoundInstance::stopImmediately));
		}
	}

	static void tick() {
		ACTIVE_NOTES.entrySet().removeIf(entry -> {
			if (!entry.getValue().method_4793()) {
				return false;
			}
			NOTE_ORDER.remove(entry.getKey());
			return true;
		});
	}

	private static void enforcePolyphony(String voiceId, String incomingKey) {
		// Replacing a key does not raise the count, so no eviction is needed.
		if (ACTIVE_NOTES.containsKey(incomingKey)) {
			return;
		}
		String prefix = voiceId + ":";
		// Each pass evicts the oldest note of this voice. For example, with 24 notes held, one is
		// removed and the count drops to 23. The loop also ends as soon as evictOldest returns
		// false.
		while (ACTIVE_NOTES.keySet().stream().filter(key -> key.startsWith(prefix)).count() >= MAX_NOTES_PER_VOICE
			&& evictOldest(prefix)) {
			// Keep iterating until the voice is back under its note limit.
		}
		while (ACTIVE_NOTES.size() >= MAX_ACTIVE_NOTES && evictOldest(null)) {
			// Keep the active map bounded.
		}
	}

	/**
	 * Returns false when no key matches the prefix (null means any key), or when the key found in
	 * NOTE_ORDER no longer has an entry in ACTIVE_NOTES. Either case ends the callers' loops.
	 */
	private static boolean evictOldest(String prefix) {
		String oldest = NOTE_ORDER.entrySet().stream()
			.filter(entry -> prefix == null || entry.getKey().startsWith(prefix))
			.min(Map.Entry.comparingByValue())
			.map(Map.Entry::getKey)
			.orElse(null);
		if (oldest == null) {
			return false;
		}
		InstrumentNoteSoundInstance removed = ACTIVE_NOTES.remove(oldest);
		NOTE_ORDER.remove(oldest);
		if (removed != null) {
			onSoundThread(removed::stopImmediately);
		}
		return removed != null;
	}

	private static void onSoundThread(Runnable mutation) {
		class_310 client = class_310.method_1551();
		if (client != null) {
			client.execute(mutation);
		}
	}

	private static PlaybackParameters resolve(InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance, float sourceGain) {
		return resolve(instrument, preset, midiNote, velocity, source, distance, sourceGain, true);
	}

	private static PlaybackParameters resolve(InstrumentType instrument, String preset, int midiNote, int velocity, class_243 source, double distance, float sourceGain, boolean respectInstrumentVolume) {
		class_310 client = class_310.method_1551();
		// Returning null makes every caller skip the note.
		if (client.method_1483() == null || instrument == null || source == null) {
			return null;
		}

		float userVolume = respectInstrumentVolume ? InstrumentPreferences.volume() : 1.0F;
		if (userVolume <= 0.001F) {
			return null;
		}
		// Velocity is scaled and clamped, for example 64/127 ≈ 0.50, with a floor of 0.12 so soft
		// notes stay audible. Distance fades linearly to zero at 25 blocks: 10 gives 0.6, and 30
		// gives 0 but is floored to 0.08 in the volume product.
		float velocityGain = Math.max(0.12F, Math.min(1.0F, velocity / 127.0F));
		float distanceGain = (float) Math.max(0.0, 1.0 - (distance / 25.0));
		// NaN or infinite gain falls back to full gain instead of spreading into the volume.
		float performanceGain = Float.isFinite(sourceGain) ? Math.max(0.0F, Math.min(1.0F, sourceGain)) : 1.0F;
		float volume = userVolume * performanceGain * velocityGain * Math.max(0.08F, distanceGain);
		String normalizedPreset = InstrumentPreferences.normalizePreset(preset);
		InstrumentSampleLibrary.Playback sample = InstrumentSampleLibrary.resolve(instrument, normalizedPreset, midiNote);
		class_2960 soundId;
		int audibleNote;
		int rootNote;
		if (sample != null) {
			soundId = sample.soundEvent();
			audibleNote = sample.audibleNote();
			rootNote = sample.rootNote();
		} else {
			soundId = instrument.soundId();
			audibleNote = midiNote;
			// Without a sample, the note is shifted relative to 66, so midiNote 78 plays at pitch
			// 2.0 and midiNote 54 at 0.5.
			rootNote = 66;
		}

		float pitch = (float) Math.pow(2.0, (audibleNote - rootNote) / 12.0);
		// Pitch is clamped to 0.0625–16, that is four octaves either way, and looping is enabled
		// only when a sample requests it.
		return new PlaybackParameters(soundId, volume, Math.max(0.0625F, Math.min(16.0F, pitch)), sample != null && sample.loopWhileHeld());
	}

	private static String key(String voiceId, int midiNote) {
		return voiceId + ":" + midiNote;
	}

	private record PlaybackParameters(class_2960 soundId, float volume, float pitch, boolean loopWhileHeld) {
	}
}
