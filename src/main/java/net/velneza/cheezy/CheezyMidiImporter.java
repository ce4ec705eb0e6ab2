/*
 * Reads a MIDI file from the instrument MIDI directory into a new project at 480 ticks per
 * quarter. importFile confines the path to that directory and rejects oversized sequences, then
 * walks each track's events in order. Tempo, time-signature and name meta events set project or
 * track fields, volume and expression controllers scale later note-on velocities, and note-on/off
 * pairs keyed by channel and pitch become notes. Notes still held at a track's end close at the
 * sequence end. Finally every note shifts so the earliest one starts at tick zero, and the bar
 * count is sized to cover the last tick.
 */
package net.velneza.cheezy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.velneza.instrument.InstrumentMidiController;

public final class CheezyMidiImporter {
  private CheezyMidiImporter() {}

  public static CheezyProject importSelected() throws Exception {
    // The file list is refreshed before reading the selection so the chosen path reflects the
    // directory's current contents.
    InstrumentMidiController.refreshMidiFiles();
    Path path = InstrumentMidiController.selectedFile();
    if (path == null) throw new IllegalStateException("NO_MIDI_SELECTED");
    return importFile(path);
  }

  public static CheezyProject importFile(Path path) throws Exception {
    Path normalized = path == null ? null : path.toAbsolutePath().normalize();
    // The normalized parent must equal the MIDI directory exactly, so subdirectories and paths
    // that climb out through ".." are refused.
    if (normalized == null || normalized.getParent() == null || !normalized.getParent().equals(InstrumentMidiController.midiDirectory()) || !Files.isRegularFile(normalized))
      throw new IllegalArgumentException("MIDI_PATH_NOT_ALLOWED");
    path = normalized;
    Sequence sequence = MidiSystem.getSequence(path.toFile());
    // Limits are 64 tracks and 20,000,000 ticks, counted at the file's own resolution.
    if (sequence.getTracks().length > 64 || sequence.getTickLength() > 20_000_000L) throw new IllegalArgumentException("MIDI_TOO_LARGE");
    CheezyProject project = new CheezyProject();
    // The project name is the file name without a .mid or .midi extension, § pairs or control
    // characters.
    project.name = path.getFileName().toString().replaceFirst("(?i)\\.midi?$", "").replaceAll("(?i)§[0-9a-fk-or]", "").replaceAll("[\\p{Cntrl}]", "").trim();
    project.ppq = 480;
    project.bpm = 120D;
    project.numerator = 4;
    project.denominator = 4;
    long maxTick = 0L;
    int totalNotes = 0;
    for (int trackIndex = 0; trackIndex < sequence.getTracks().length; trackIndex++) {
      Track source = sequence.getTracks()[trackIndex];
      CheezyProject.Track target = new CheezyProject.Track();
      target.name = "MIDI " + (trackIndex + 1);
      target.type = CheezyProject.Type.MIDI;
      // Pending note-ons are keyed by channel × 128 + pitch; a repeated note-on for the same key
      // replaces the pending start.
      Map<Integer, Start> active = new HashMap<>();
      // Volume and expression reset to 127 for every track, so controller values never carry from
      // one track into the next.
      int[] channelVolume = new int[16];
      int[] channelExpression = new int[16];
      Arrays.fill(channelVolume, 127);
      Arrays.fill(channelExpression, 127);
      for (int i = 0; i < source.size(); i++) {
        MidiEvent event = source.get(i);
        MidiMessage message = event.getMessage();
        if (message instanceof MetaMessage meta) {
          if (meta.getType() == 0x51 && meta.getData().length == 3) {
            int micros = ((meta.getData()[0] & 0xff) << 16) | ((meta.getData()[1] & 0xff) << 8) | (meta.getData()[2] & 0xff);
            // A single tempo covers the whole project, so the last valid tempo event read across
            // all tracks wins, clamped to 40..300 bpm.
            if (micros > 0) project.bpm = Math.max(40D, Math.min(300D, 60_000_000D / micros));
          } else if (meta.getType() == 0x58 && meta.getData().length >= 2) {
            project.numerator = Math.max(2, Math.min(12, meta.getData()[0] & 0xff));
            // The numerator is clamped to 2..12 and the exponent to 1..4, so the denominator
            // ranges over 2..16; 6/8, stored as {6, 3}, reads back as 6 and 8.
            project.denominator = 1 << Math.max(1, Math.min(4, meta.getData()[1] & 0xff));
          } else if (meta.getType() == 0x03) {
            String name = new String(meta.getData(), StandardCharsets.UTF_8).trim();
            name = name.replaceAll("(?i)§[0-9a-fk-or]", "").replaceAll("[\\p{Cntrl}]", "").trim();
            if (!name.isBlank()) target.name = name.substring(0, Math.min(48, name.length()));
          }
        } else if (message instanceof ShortMessage shortMessage) {
          int command = shortMessage.getCommand();
          if (command == ShortMessage.CONTROL_CHANGE) {
            int controller = shortMessage.getData1();
            if (controller == 7) channelVolume[shortMessage.getChannel()] = shortMessage.getData2();
            else if (controller == 11) channelExpression[shortMessage.getChannel()] = shortMessage.getData2();
            continue;
          }
          // Every short message other than a controller change reaches here and extends maxTick;
          // channel 2, pitch 60 gives key 316.
          int key = shortMessage.getChannel() * 128 + shortMessage.getData1();
          // At a resolution of 96, tick 96 becomes 480.
          int tick = scale(event.getTick(), sequence.getResolution());
          maxTick = Math.max(maxTick, tick);
          if (command == ShortMessage.NOTE_ON && shortMessage.getData2() > 0) {
            int channel = shortMessage.getChannel();
            // Velocity 100 with volume 127 and expression 64 becomes round(100 × 1 × 0.504) = 50,
            // never below 1.
            int velocity = Math.max(1, Math.min(127, Math.round(shortMessage.getData2() * channelVolume[channel] / 127F * channelExpression[channel] / 127F)));
            active.put(key, new Start(tick, velocity, channel));
          } else if (command == ShortMessage.NOTE_OFF || command == ShortMessage.NOTE_ON && shortMessage.getData2() == 0) {
            Start start = active.remove(key);
            // The counter keeps rising past 50,000 even though no more notes are stored, so the
            // check after the loop can reject the file.
            if (start != null && ++totalNotes <= 50_000) {
              target.notes.add(new CheezyProject.Note(start.tick, Math.max(1, tick - start.tick), shortMessage.getData1(), start.velocity, start.channel));
            }
          }
        }
      }
      // Held notes close at the later of the sequence length and this track's own length.
      int endTick = scale(Math.max(sequence.getTickLength(), source.ticks()), sequence.getResolution());
      for (Map.Entry<Integer, Start> entry : active.entrySet()) {
        if (++totalNotes > 50_000) break;
        // Taking the key modulo 128 recovers the pitch.
        int pitch = Math.floorMod(entry.getKey(), 128);
        Start start = entry.getValue();
        target.notes.add(new CheezyProject.Note(start.tick, Math.max(1, endTick - start.tick), pitch, start.velocity, start.channel));
      }
      maxTick = Math.max(maxTick, endTick);
      if (!target.notes.isEmpty()) project.tracks.add(target);
    }
    if (totalNotes > 50_000) throw new IllegalArgumentException("MIDI_TOO_MANY_NOTES");
    // The earliest note across all tracks; 0 when no notes were kept.
    int firstNoteTick = project.tracks.stream().flatMap(track -> track.notes.stream()).mapToInt(CheezyProject.Note::tick).min().orElse(0);
    if (firstNoteTick > 0) {
      for (CheezyProject.Track track : project.tracks) {
        for (int i = 0; i < track.notes.size(); i++) {
          CheezyProject.Note note = track.notes.get(i);
          track.notes.set(i, new CheezyProject.Note(Math.max(0, note.tick() - firstNoteTick), note.duration(), note.note(), note.velocity(), note.channel()));
        }
      }
      // The end tick shifts with the notes but stays at least 1.
      maxTick = Math.max(1L, maxTick - firstNoteTick);
    }
    // Bars are ceil(maxTick / barTicks), clamped to 1..512; with 1920 ticks per bar, a last tick
    // of 3841 gives 3 bars.
    project.bars = Math.max(1, Math.min(512, (int) Math.ceil(maxTick / (double) project.barTicks())));
    project.loopEndTick = project.lengthTicks();
    if (project.tracks.isEmpty()) return CheezyProject.empty();
    // Each track's pattern spans the whole song, so its notes are not cut at a shorter pattern
    // length.
    for (CheezyProject.Track track : project.tracks) track.patternBars = project.bars;
    project.ensureDefaultClips();
    return project;
  }

  // Rescales a tick from the file's resolution to 480 ticks per quarter note.
  private static int scale(long tick, int resolution) {
    // Ticks are rounded and clamped to 0..Integer.MAX_VALUE; a zero resolution counts as 1.
    return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round(tick * 480.0 / Math.max(1, resolution))));
  }

  /**
   * Start holds the already-scaled tick, the volume-adjusted velocity and the channel of a pending
   * note-on.
   */
  private record Start(int tick, int velocity, int channel) {}
}
