/*
 * Renders a project's tracks into a Standard MIDI File in the instrument MIDI directory, then
 * refreshes that directory's listing and selects the new file. export writes a conductor track
 * (name, tempo, time signature, end marker) and asks renderTrack for each source track's notes.
 * renderTrack applies mute and solo, then either walks arranger clips through renderClip or plays
 * the track's own steps or notes directly. addNote and addDrum drop events outside the project
 * length and fold track, master and clip gain into velocity. The sequence is written to a
 * temporary file and then moved onto a name that did not exist yet.
 */
package net.velneza.cheezy;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.velneza.instrument.InstrumentMidiController;

public final class CheezyMidiExporter {
  private CheezyMidiExporter() {}

  public static Path export(CheezyProject project) throws Exception {
    if (project == null) throw new IllegalArgumentException("NO_PROJECT");
    Path directory = InstrumentMidiController.midiDirectory();
    Files.createDirectories(directory);
    String base = safeName(project.name);
    Path target = unique(directory, base, ".mid");
    // The temporary file sits in the target directory so the move can be atomic; the finally block
    // removes it whenever the export fails before the move.
    Path temporary = Files.createTempFile(directory, ".velneza-midi-", ".tmp");
    try {
      // Resolution is floored at 1 so a zero or negative ppq still gives a usable timing base.
      Sequence sequence = new Sequence(Sequence.PPQ, Math.max(1, project.ppq));
      // projectEnd starts at the project length and only grows as later note-offs are seen; each
      // track's end marker uses the value reached so far.
      long projectEnd = Math.max(1, project.lengthTicks());
      Track conductor = sequence.createTrack();
      addName(conductor, project.name, 0);
      addTempo(conductor, project.bpm, 0);
      addSignature(conductor, project.numerator, project.denominator, 0);
      addEnd(conductor, projectEnd);
      int channelFallback = 0;
      boolean wrotePlayableNote = false;
      for (CheezyProject.Track source : project.tracks) {
        List<RenderedNote> rendered = renderTrack(project, source);
        if (rendered.isEmpty()) continue;
        wrotePlayableNote = true;
        Track targetTrack = sequence.createTrack();
        addName(targetTrack, source.name, 0);
        // The fallback channel rotates over tracks that produced notes: the first gets 0, the
        // second 1, and the seventeenth wraps back to 0.
        int fallback = Math.floorMod(channelFallback++, 16);
        for (RenderedNote note : rendered) {
          int channel = note.drum ? 9 : Math.max(0, Math.min(15, note.channel));
          // A melodic note asking for channel 9, the General MIDI percussion channel, moves to its
          // track's fallback channel, except on the tenth rendered track, whose fallback is 9
          // itself.
          if (!note.drum && channel == 9 && fallback != 9) channel = fallback;
          int pitch = Math.max(0, Math.min(127, note.pitch));
          int velocity = Math.max(1, Math.min(127, note.velocity));
          long start = Math.max(0, note.tick);
          // The note-off lands at least one tick after the note-on; a note at tick 100 with
          // duration 0 ends at 101.
          long end = Math.max(start + 1, start + Math.max(1, note.duration));
          projectEnd = Math.max(projectEnd, end);
          ShortMessage on = new ShortMessage();
          on.setMessage(ShortMessage.NOTE_ON, channel, pitch, velocity);
          targetTrack.add(new MidiEvent(on, start));
          ShortMessage off = new ShortMessage();
          off.setMessage(ShortMessage.NOTE_OFF, channel, pitch, 0);
          targetTrack.add(new MidiEvent(off, end));
        }
        addEnd(targetTrack, projectEnd);
      }
      // Reached when every track was muted, silenced by another track's solo, or had nothing to
      // render; the finally block still deletes the temporary file.
      if (!wrotePlayableNote) throw new IllegalArgumentException("NO_MIDI_NOTES");
      int[] types = MidiSystem.getMidiFileTypes(sequence);
      if (types.length == 0) throw new IllegalStateException("MIDI_EXPORT_UNSUPPORTED");
      // Type 1 (several tracks in one file) is preferred; otherwise the first type the system
      // offers is used.
      int type = Arrays.stream(types).anyMatch(value -> value == 1) ? 1 : types[0];
      MidiSystem.write(sequence, type, temporary.toFile());
      try {
        // If the file system cannot move atomically, a plain move is used; neither replaces an
        // existing file.
        Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
      } catch (final AtomicMoveNotSupportedException ignored) {
        Files.move(temporary, target);
      }
      InstrumentMidiController.refreshMidiFiles();
      InstrumentMidiController.selectFileByName(target.getFileName().toString());
      return target;
    } finally {
      // After a successful move the temporary path no longer exists, so this delete does nothing.
      Files.deleteIfExists(temporary);
    }
  }

  /**
   * Returns an empty list for a muted track, when the master is muted, or when some other track is
   * soloed and this one is not. Outside arranger mode, drum steps repeat every pattern length;
   * with a length of 7680 and a pattern of 1920 they are laid at bases 0, 1920, 3840 and 5760.
   * MIDI notes play once at their own ticks, always with a clip gain of 1.
   */
  private static List<RenderedNote> renderTrack(CheezyProject project, CheezyProject.Track track) {
    List<RenderedNote> out = new ArrayList<>();
    if (project.master.muted || track.muted) return out;
    boolean anySolo = project.tracks.stream().anyMatch(value -> value.solo);
    if (anySolo && !track.solo) return out;
    if (project.playbackMode == CheezyProject.PlaybackMode.ARRANGER) {
      for (CheezyProject.Clip clip : project.clips) {
        if (!track.id.equals(clip.trackId)) continue;
        renderClip(project, track, clip, out);
      }
    } else if (track.type == CheezyProject.Type.DRUM) {
      int pattern = project.patternLengthTicks(track);
      for (int base = 0; base < project.lengthTicks(); base += pattern) {
        for (CheezyProject.Step step : track.steps)
          addDrum(project, track, step, base + step.tick(), 1F, out);
      }
    } else if (track.type == CheezyProject.Type.MIDI) {
      for (CheezyProject.Note note : track.notes)
        addNote(project, track, note, note.tick(), note.duration(), 1F, out);
    }
    return out;
  }

  /**
   * The clip occupies [start, end), cut at the project length. Each cycle places the pattern at
   * start + cycle × pattern − sourceOffsetTick, so the offset shifts content earlier and events
   * landing before start are dropped.
   */
  private static void renderClip(CheezyProject project, CheezyProject.Track track, CheezyProject.Clip clip, List<RenderedNote> out) {
    int start = Math.max(0, clip.startTick);
    int end = Math.min(project.lengthTicks(), start + Math.max(1, clip.lengthTicks));
    if (end <= start) return;
    int pattern = project.patternLengthTicks(track);
    for (int cycle = 0; ; cycle++) {
      int cycleStart = start + cycle * pattern - Math.max(0, clip.sourceOffsetTick);
      if (track.type == CheezyProject.Type.DRUM) {
        for (CheezyProject.Step step : track.steps) {
          int tick = cycleStart + step.tick();
          if (tick < start || tick >= end) continue;
          addDrum(project, track, step, tick, fade(clip, tick - start), out);
        }
      } else if (track.type == CheezyProject.Type.MIDI) {
        for (CheezyProject.Note note : track.notes) {
          int tick = cycleStart + note.tick();
          if (tick < start || tick >= end) continue;
          // Note length is trimmed so no note sounds past the clip's end.
          addNote(project, track, note, tick, Math.min(note.duration(), end - tick), fade(clip, tick - start), out);
        }
      }
      // A non-looping clip renders one cycle. For a looping clip with start 0, length 4000,
      // pattern 1920 and no offset, cycles begin at 0, 1920 and 3840, then 5760 ≥ 4000 stops the
      // loop.
      if (!clip.loop || start + (cycle + 1) * pattern - clip.sourceOffsetTick >= end) break;
    }
  }

  /**
   * For drum notes the channel field holds 9, and export forces channel 9 for them anyway.
   */
  private record RenderedNote(int tick, int duration, int pitch, int velocity, int channel, boolean drum) {}

  private static void addNote(CheezyProject project, CheezyProject.Track track, CheezyProject.Note note, int tick, int duration, float clipGain, List<RenderedNote> out) {
    // Drops notes outside [0, project length) or with no length, and trims the rest so they end by
    // the project end.
    if (tick < 0 || tick >= project.lengthTicks() || duration <= 0) return;
    int velocity = scaledVelocity(note.velocity(), track.gain * project.master.gain * clipGain);
    out.add(new RenderedNote(tick, Math.min(duration, project.lengthTicks() - tick), note.note(), velocity, note.channel(), false));
  }

  private static void addDrum(CheezyProject project, CheezyProject.Track track, CheezyProject.Step step, int tick, float clipGain, List<RenderedNote> out) {
    if (tick < 0 || tick >= project.lengthTicks()) return;
    // Drum hits get a fixed length of one eighth of a quarter note, at least 1 tick: 60 ticks at a
    // ppq of 480.
    out.add(new RenderedNote(tick, Math.max(1, project.ppq / 8), CheezyDrumMap.pitch(step.drum()),
      scaledVelocity(step.velocity(), track.gain * project.master.gain * clipGain), 9, true));
  }

  /**
   * Clip gain is clamped to 0..2 and then ramped linearly. With a fade-in of 100, local tick 25
   * gives gain × 0.25. With a length of 1000 and a fade-out of 200, local tick 900 leaves 100
   * ticks and gives gain × 0.5.
   */
  private static float fade(CheezyProject.Clip clip, int localTick) {
    float value = Math.max(0F, Math.min(2F, clip.gain));
    if (clip.fadeInTicks > 0 && localTick < clip.fadeInTicks) value *= localTick / (float) clip.fadeInTicks;
    int remaining = clip.lengthTicks - localTick;
    if (clip.fadeOutTicks > 0 && remaining < clip.fadeOutTicks) value *= Math.max(0F, remaining / (float) clip.fadeOutTicks);
    return value;
  }

  /**
   * Negative gain counts as 0, yet the result never drops below 1, so even fully faded notes stay
   * audible; velocity 100 at gain 0.5 gives 50.
   */
  private static int scaledVelocity(int velocity, float gain) {
    return Math.max(1, Math.min(127, Math.round(Math.max(0F, gain) * velocity)));
  }

  /**
   * Meta type 3 is the track name. A null name becomes "Track", and only the first 127 bytes are
   * stored.
   */
  private static void addName(Track track, String name, long tick) throws Exception {
    byte[] data = String.valueOf(name == null ? "Track" : name).getBytes(StandardCharsets.UTF_8);
    MetaMessage message = new MetaMessage();
    message.setMessage(3, data, Math.min(data.length, 127));
    track.add(new MidiEvent(message, tick));
  }

  private static void addTempo(Track track, double bpm, long tick) throws Exception {
    // Tempo is stored as microseconds per quarter note: 120 bpm gives 60,000,000 / 120 = 500,000.
    // It is written as three big-endian bytes, and bpm below 1 counts as 1.
    int micros = Math.max(1, Math.min(0xffffff, (int) Math.round(60_000_000D / Math.max(1D, bpm))));
    byte[] data = new byte[] {(byte) (micros >>> 16), (byte) (micros >>> 8), (byte) micros};
    MetaMessage message = new MetaMessage();
    message.setMessage(0x51, data, data.length);
    track.add(new MidiEvent(message, tick));
  }

  private static void addSignature(Track track, int numerator, int denominator, long tick) throws Exception {
    int power = 0;
    int den = Math.max(1, denominator);
    while ((1 << power) < den && power < 7) power++;
    // The last two bytes are 24 MIDI clocks per metronome click and 8 thirty-second notes per
    // quarter.
    byte[] data = new byte[] {(byte) Math.max(1, Math.min(32, numerator)), (byte) power, 24, 8};
    MetaMessage message = new MetaMessage();
    message.setMessage(0x58, data, data.length);
    track.add(new MidiEvent(message, tick));
  }

  private static void addEnd(Track track, long tick) throws Exception {
    MetaMessage end = new MetaMessage();
    // Meta type 0x2F marks the end of a track and carries no data.
    end.setMessage(0x2f, new byte[0], 0);
    track.add(new MidiEvent(end, Math.max(0, tick)));
  }

  private static Path unique(Path directory, String base, String extension) {
    Path candidate = directory.resolve(base + extension);
    // Tries base.mid, then base-2.mid and so on up to base-9999.mid; if all of them exist, the
    // last candidate is returned anyway.
    for (int i = 2; Files.exists(candidate) && i < 10000; i++) candidate = directory.resolve(base + "-" + i + extension);
    return candidate;
  }

  private static String safeName(String value) {
    // Strips § pairs, turns other disallowed characters into underscores, joins whitespace runs
    // with hyphens and lowercases; "My Song!" becomes "my-song_", cut to at most 56 characters.
    String clean = String.valueOf(value == null ? "cheezy-project" : value)
      .replaceAll("(?i)§[0-9a-fk-or]", "").replaceAll("[^a-zA-Z0-9._ -]", "_").trim().replaceAll("\\s+", "-").toLowerCase(Locale.ROOT);
    return clean.isBlank() ? "cheezy-project" : clean.substring(0, Math.min(56, clean.length()));
  }
}
