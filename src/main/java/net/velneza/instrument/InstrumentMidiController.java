/*
 * Keeps the MIDI side of the instrument feature: a library of MIDI files from one folder, played
 * through a Java Sound sequencer, and one external MIDI input device. Both sources feed a receiver
 * from noteReceiver, which turns note and controller messages into note starts and stops that are
 * handed to InstrumentManager through client.execute. VISUAL_ACTIVE_NOTES keeps a shared count of
 * sounding notes so the keyboard can be drawn. The library is rescanned at most once a second
 * through tickLibrary, and device scans and connects run one at a time on DEVICE_EXECUTOR. Calls
 * that change the sequencer or device are synchronized on the class, and the fields read by the UI
 * are volatile.
 */
package net.velneza.instrument;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;

import net.velneza.VelneZaMod;
import net.velneza.util.HttpExecutor;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class InstrumentMidiController
{
    /**
     * The sequencer, fileReceiver and preparedFile are written together by prepareSelectedFile and
     * cleared together by stopFile, so a non-null preparedFile means a sequencer was opened for
     * it.
     */
    private static Sequencer sequencer;
    private static MidiDevice inputDevice;
    private static Transmitter inputTransmitter;
    private static Receiver inputReceiver;
    private static Receiver fileReceiver;
    private static Path preparedFile;
    /**
     * Read without the lock by the UI and by selectFile, so the field is volatile. It is null when
     * the library is empty or a scan failed.
     */
    private static volatile Path selectedFile;
    /**
     * Each scan replaces this with a new immutable list rather than changing it in place, so
     * readers never see a list half-built.
     */
    private static volatile List<Path> midiFiles = List.of();
    /**
     * Time in epoch milliseconds of the last scan. tickLibrary uses it to allow at most one scan
     * per second.
     */
    private static volatile long lastLibraryScanAt;
    /**
     * Kept between 0.5 and 2.0 by changeTempo.
     */
    private static volatile float tempoFactor = 1.0F;
    /**
     * Semitone shift added to incoming note numbers, kept between -24 and 24.
     */
    private static volatile int transpose;
    private static volatile List<MidiDevice.Info> deviceInfos = List.of();
    /**
     * Index into deviceInfos. refreshDevices restores it from the saved preference or clamps it
     * when the list shrinks.
     */
    private static volatile int selectedDeviceIndex;
    private static volatile DeviceState deviceState = DeviceState.IDLE;
    private static volatile String deviceError = "";
    /**
     * One worker thread, so queued device scans and connects run strictly one after another. The
     * thread is a daemon, so it does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor DEVICE_EXECUTOR = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "VelneZa-MIDI-Device");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Set while a background library scan is queued or running, so tickLibrary never starts a
     * second one on top of it.
     */
    private static final AtomicBoolean LIBRARY_SCAN_IN_FLIGHT = new AtomicBoolean();
    /**
     * Maps a played note number to the count of receivers that hold it down. A note stays lit
     * until every holder releases it.
     */
    private static final Map<Integer, Integer> VISUAL_ACTIVE_NOTES = new ConcurrentHashMap<>();

    static
    {
        // Lets the single core thread exit after 30 idle seconds. A new one is created when the
        // next task is queued.
        DEVICE_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private InstrumentMidiController()
    {
    }

    public static boolean isNoteVisuallyActive(int midiNote)
    {
        return VISUAL_ACTIVE_NOTES.getOrDefault(midiNote, 0) > 0;
    }

    private static void visualNoteOn(int midiNote)
    {
        // Adds one to the count, or inserts 1 when the note is absent.
        VISUAL_ACTIVE_NOTES.merge(midiNote, 1, Integer::sum);
    }

    private static void visualNoteOff(int midiNote)
    {
        // Removes the key when the count would reach zero, so the map holds only positive counts.
        // A note that is not present is left alone.
        VISUAL_ACTIVE_NOTES.computeIfPresent(midiNote, (ignored, count) -> count <= 1 ? null : count - 1);
    }

    public static Path midiDirectory()
    {
        class_310 client = class_310.method_1551();
        // Falls back to the working directory when no client object or field_1697 value is
        // available.
        Path base = client != null && client.field_1697 != null ? client.field_1697.toPath() : Path.of(".");
        // Made absolute and normalized so the startsWith test in isSafeMidiFile compares paths of
        // the same form.
        return base.resolve("velneza-midi").toAbsolutePath().normalize();
    }

    public static synchronized void refreshMidiFiles()
    {
        Path directory = midiDirectory();
        // Captured before the scan so the same file stays selected if it still exists afterwards.
        Path previous = selectedFile;
        try
        {
            Files.createDirectories(directory);
            List<Path> found = new ArrayList<>();
            try (Stream<Path> stream = Files.list(directory))
            {
                // Keeps only files that pass isSafeMidiFile, sorts them by lower-cased name so the
                // order ignores case, and stops at 256 entries.
                stream.filter(InstrumentMidiController::isSafeMidiFile)
                        .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                        .limit(256L)
                        .forEach(found::add);
            }
            midiFiles = List.copyOf(found);
            if (previous != null && midiFiles.contains(previous))
            {
                selectedFile = previous;
            }
            else
            {
                // When the old selection is gone, the first file becomes selected, or null if
                // nothing was found.
                selectedFile = midiFiles.isEmpty() ? null : midiFiles.getFirst();
            }
        }
        catch (Throwable error)
        {
            // On any failure the library is emptied rather than left holding a stale list.
            VelneZaMod.LOGGER.warn("[Instruments] MIDI library scan failed: {}", error.getMessage());
            midiFiles = List.of();
            selectedFile = null;
        }
        // Stamped even after a failure, so a failing folder is retried no sooner than the next
        // throttle window.
        lastLibraryScanAt = System.currentTimeMillis();
    }

    public static void tickLibrary()
    {
        long now = System.currentTimeMillis();
        // Returns when a scan ran within the last second or one is already in flight.
        // compareAndSet claims the flag atomically, so only one caller proceeds.
        if (now - lastLibraryScanAt < 1_000L || !LIBRARY_SCAN_IN_FLIGHT.compareAndSet(false, true))
            return;
        // Stamped before the async work starts, so calls in the next second return early even
        // while the scan is still running.
        lastLibraryScanAt = now;
        // whenComplete clears the flag whether the scan succeeds or throws, so scanning cannot
        // stay blocked.
        CompletableFuture.runAsync(InstrumentMidiController::refreshMidiFiles, HttpExecutor.INSTANCE)
                .whenComplete((ignored, error) -> LIBRARY_SCAN_IN_FLIGHT.set(false));
    }

    public static List<Path> midiFiles()
    {
        return midiFiles;
    }

    public static int selectedFileIndex()
    {
        int index = selectedFile == null ? -1 : midiFiles.indexOf(selectedFile);
        // indexOf gives -1 when the selected file is no longer listed, which is the same value as
        // no selection.
        return Math.max(-1, index);
    }

    public static void selectFile(int delta)
    {
        if (midiFiles.isEmpty())
        {
            selectedFile = null;
            return;
        }
        int current = selectedFileIndex();
        // An empty selection counts as index 0 before the step. For example, with 3 files at index
        // 0, a delta of -1 gives floorMod(-1, 3) = 2, which wraps to the last file.
        selectedFile = midiFiles.get(Math.floorMod((current < 0 ? 0 : current) + delta, midiFiles.size()));
        // Changing the selection stops any file that is playing or prepared.
        stopFile();
    }

    /**
     * Selects a file inside VelneZa's explicit MIDI directory by its bare
     * filename. Path traversal is intentionally not accepted.
     */
    public static boolean selectFileByName(String fileName)
    {
        if (fileName == null || fileName.isBlank())
            return false;
        // Rescans first, then compares against names taken from the folder listing. Each name is a
        // single path element, so an input containing separators or ".." can never match. The
        // match is case-sensitive.
        refreshMidiFiles();
        for (Path candidate : midiFiles)
        {
            if (candidate.getFileName().toString().equals(fileName))
            {
                selectedFile = candidate;
                return true;
            }
        }
        return false;
    }

    public static boolean openMidiDirectory()
    {
        try
        {
            Path directory = midiDirectory();
            Files.createDirectories(directory);
            class_156.method_668().method_672(directory.toFile());
            // Rescans after opening, so files already in the folder appear without waiting for the
            // next tick.
            refreshMidiFiles();
            return true;
        }
        catch (Throwable error)
        {
            VelneZaMod.LOGGER.warn("[Instruments] MIDI directory could not be opened: {}", error.getMessage());
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_43469("instrument.velneza.file.folder_error", new Object[]{midiDirectory().toString()}), false);
            return false;
        }
    }

    public static synchronized void refreshDevices()
    {
        // Marked before the work begins, so refreshDevicesAsync returns at once while this scan is
        // running.
        deviceState = DeviceState.SCANNING;
        String preferred = InstrumentPreferences.selectedMidiDevice();
        try
        {
            List<MidiDevice.Info> found = new ArrayList<>();
            for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
            {
                try
                {
                    MidiDevice device = MidiSystem.getMidiDevice(info);
                    // Keeps only devices that can send messages. getMaxTransmitters returns -1 for
                    // unlimited, which also passes. Sequencers and synthesizers are excluded
                    // because they are not input hardware.
                    if (!(device instanceof Sequencer) && !(device instanceof Synthesizer) && device.getMaxTransmitters() != 0)
                        found.add(info);
                }
                catch (MidiUnavailableException ignored)
                {
                }
            }
            deviceInfos = List.copyOf(found);
            // The saved stable id wins when that device is still present. Otherwise an index past
            // the end is clamped. For example, index 2 with 2 devices left becomes 1, and with
            // none left it becomes 0.
            int preferredIndex = indexOfStableId(preferred);
            if (preferredIndex >= 0)
                selectedDeviceIndex = preferredIndex;
            else if (selectedDeviceIndex >= deviceInfos.size())
                selectedDeviceIndex = Math.max(0, deviceInfos.size() - 1);
            deviceError = "";
            // CONNECTED if the open input is still open, otherwise EMPTY or READY depending on
            // whether any device was found.
            deviceState = isDeviceConnected() ? DeviceState.CONNECTED : (deviceInfos.isEmpty() ? DeviceState.EMPTY : DeviceState.READY);
        }
        catch (Throwable error)
        {
            VelneZaMod.LOGGER.warn("[Instruments] MIDI device discovery failed: {}", error.getMessage());
            deviceInfos = List.of();
            deviceError = safeError(error);
            deviceState = DeviceState.ERROR;
        }
    }

    public static CompletableFuture<Void> refreshDevicesAsync()
    {
        // Returns a completed future without queueing anything while a scan is already marked in
        // progress.
        if (deviceState == DeviceState.SCANNING)
            return CompletableFuture.completedFuture(null);
        return CompletableFuture.runAsync(InstrumentMidiController::refreshDevices, DEVICE_EXECUTOR);
    }

    public static List<MidiDevice.Info> devices()
    {
        return deviceInfos;
    }

    public static int selectedDeviceIndex()
    {
        return selectedDeviceIndex;
    }

    public static synchronized void selectDevice(int delta)
    {
        if (deviceInfos.isEmpty())
            return;
        // The open connection is dropped before the index moves, so the open device always matches
        // the index when it is connected.
        if (isDeviceConnected())
            disconnectDevice();
        selectedDeviceIndex = Math.floorMod(selectedDeviceIndex + delta, deviceInfos.size());
        // Saves the new choice by stable id, so it can be found again after device order changes.
        InstrumentPreferences.setSelectedMidiDevice(stableId(deviceInfos.get(selectedDeviceIndex)));
        deviceState = DeviceState.READY;
        deviceError = "";
    }

    public static String selectedDeviceName()
    {
        if (deviceInfos.isEmpty())
            return deviceState == DeviceState.SCANNING ? "…" : "—";
        // The index is clamped here because the list may have shrunk since it was chosen.
        MidiDevice.Info info = deviceInfos.get(Math.max(0, Math.min(selectedDeviceIndex, deviceInfos.size() - 1)));
        String vendor = info.getVendor() == null ? "" : info.getVendor().trim();
        // The vendor is added only when it is non-blank and not already part of the device name.
        return !vendor.isBlank() && !info.getName().contains(vendor) ? info.getName() + " · " + vendor : info.getName();
    }

    public static synchronized boolean connectSelectedDevice()
    {
        // Any earlier input is closed first, so at most one device is open through this class.
        disconnectDevice();
        if (deviceInfos.isEmpty())
        {
            deviceState = DeviceState.EMPTY;
            return false;
        }
        deviceState = DeviceState.CONNECTING;
        try
        {
            MidiDevice.Info selected = deviceInfos.get(selectedDeviceIndex);
            inputDevice = MidiSystem.getMidiDevice(selected);
            inputDevice.open();
            inputTransmitter = inputDevice.getTransmitter();
            // The receiver is built with fileSource false, which marks notes from this device as
            // live input.
            inputReceiver = noteReceiver(false);
            inputTransmitter.setReceiver(inputReceiver);
            InstrumentPreferences.setSelectedMidiDevice(stableId(selected));
            deviceError = "";
            deviceState = DeviceState.CONNECTED;
            return true;
        }
        catch (Throwable error)
        {
            // Closes whatever was opened before the failure. ERROR is set after this call because
            // disconnectDevice would otherwise leave the state as READY or EMPTY.
            disconnectDevice();
            deviceError = safeError(error);
            deviceState = DeviceState.ERROR;
            VelneZaMod.LOGGER.warn("[Instruments] MIDI device connection failed: {}", error.getMessage());
            return false;
        }
    }

    public static CompletableFuture<Boolean> connectSelectedDeviceAsync()
    {
        // Returns false at once while a connect is marked in progress, instead of queueing
        // another.
        if (deviceState == DeviceState.CONNECTING)
            return CompletableFuture.completedFuture(false);
        return CompletableFuture.supplyAsync(InstrumentMidiController::connectSelectedDevice, DEVICE_EXECUTOR);
    }

    public static boolean isDeviceConnected()
    {
        return inputDevice != null && inputDevice.isOpen();
    }

    public static synchronized void disconnectDevice()
    {
        // Each close has its own try, so one failure does not skip the rest. Closing the receiver
        // stops any notes it still holds.
        try { if (inputTransmitter != null) inputTransmitter.close(); } catch (Exception ignored) { }
        try { if (inputReceiver != null) inputReceiver.close(); } catch (Exception ignored) { }
        try { if (inputDevice != null) inputDevice.close(); } catch (Exception ignored) { }
        inputTransmitter = null;
        inputReceiver = null;
        inputDevice = null;
        // ERROR and SCANNING are kept so a failed connect or a running scan still shows its
        // status.
        if (deviceState != DeviceState.ERROR && deviceState != DeviceState.SCANNING)
            deviceState = deviceInfos.isEmpty() ? DeviceState.EMPTY : DeviceState.READY;
    }

    public static String deviceStatusTranslationKey()
    {
        return switch (deviceState)
        {
            // IDLE is the state before the first scan and shows the same ready text.
            case IDLE, READY -> "instrument.velneza.device.ready";
            case SCANNING -> "instrument.velneza.device.scanning";
            case CONNECTING -> "instrument.velneza.device.connecting";
            case CONNECTED -> "instrument.velneza.device.connected";
            case EMPTY -> "instrument.velneza.device.empty";
            case ERROR -> "instrument.velneza.device.error";
        };
    }

    public static String deviceError()
    {
        return deviceError;
    }

    public static Path selectedFile()
    {
        return selectedFile;
    }

    public static boolean playSelectedFile()
    {
        // Starts only when preparation succeeded.
        return prepareSelectedFile() && startPreparedFile();
    }

    public static synchronized boolean prepareSelectedFile()
    {
        // Stops any previous playback and rescans, so a file deleted since the last scan is caught
        // before it is opened.
        stopFile();
        refreshMidiFiles();
        Path file = selectedFile;
        // The file is checked again because it may have changed or grown past the limits since the
        // scan.
        if (file == null || !isSafeMidiFile(file))
            return false;
        try
        {
            Sequence sequence = MidiSystem.getSequence(file.toFile());
            // Parses the whole file first, then rejects it if it breaks the track, event or length
            // limits in validateSequence.
            validateSequence(sequence);
            // With false, the sequencer is not linked to the default synthesizer, so file notes
            // sound only through fileReceiver.
            sequencer = MidiSystem.getSequencer(false);
            if (sequencer == null)
                return false;
            sequencer.open();
            sequencer.setSequence(sequence);
            // Applies the current tempo, since earlier changeTempo calls found no open sequencer.
            sequencer.setTempoFactor(tempoFactor);
            fileReceiver = noteReceiver(true);
            sequencer.getTransmitter().setReceiver(fileReceiver);
            preparedFile = file;
            return true;
        }
        catch (Throwable error)
        {
            // Releases any half-built sequencer before the player is told the file is invalid.
            stopFile();
            VelneZaMod.LOGGER.warn("[Instruments] MIDI file could not be played: {}", error.getMessage());
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_43469("instrument.velneza.file.invalid", new Object[]{file.getFileName().toString()}), false);
            return false;
        }
    }

    public static synchronized boolean startPreparedFile()
    {
        // Needs a successful prepareSelectedFile first. After stopFile, this returns false.
        if (sequencer == null || !sequencer.isOpen() || preparedFile == null)
            return false;
        sequencer.start();
        return true;
    }

    public static synchronized boolean isPreparedFile(String fileName)
    {
        // Compares the bare file name with the prepared file and also requires its sequencer to
        // still be open.
        return preparedFile != null && fileName != null && preparedFile.getFileName().toString().equals(fileName) && sequencer != null && sequencer.isOpen();
    }

    public static synchronized void stopFile()
    {
        Sequencer closingSequencer = sequencer;
        Receiver closingReceiver = fileReceiver;
        // Fields are cleared before anything is closed, so the controller holds no sequencer even
        // if a close throws.
        sequencer = null;
        fileReceiver = null;
        preparedFile = null;
        // The receiver is closed before the sequencer stops, so notes it holds get their stop
        // calls and the receiver ignores any late events.
        try { if (closingReceiver != null) closingReceiver.close(); } catch (Exception ignored) { }
        try { if (closingSequencer != null) closingSequencer.stop(); } catch (Exception ignored) { }
        try { if (closingSequencer != null) closingSequencer.close(); } catch (Exception ignored) { }
    }

    public static synchronized boolean isFilePlaying()
    {
        return sequencer != null && sequencer.isOpen() && sequencer.isRunning();
    }

    public static float tempoFactor()
    {
        return tempoFactor;
    }

    public static void changeTempo(float delta)
    {
        // Clamped to 0.5–2.0. For example, 1.9 plus 0.25 gives 2.15, which is stored as 2.0.
        tempoFactor = Math.max(0.5F, Math.min(2.0F, tempoFactor + delta));
        // Applied to a running sequencer at once. This read is not synchronized, so it can race
        // with stopFile.
        if (sequencer != null && sequencer.isOpen())
            sequencer.setTempoFactor(tempoFactor);
    }

    public static int transpose()
    {
        return transpose;
    }

    public static void changeTranspose(int delta)
    {
        // Only later note-ons use this value. Note-offs stop the note stored in activeNotes, so a
        // change while keys are held still releases the right notes.
        transpose = Math.max(-24, Math.min(24, transpose + delta));
    }

    /**
     * Stops file playback and the input device, then stops the device worker thread.
     */
    public static void shutdown()
    {
        stopFile();
        disconnectDevice();
        DEVICE_EXECUTOR.shutdownNow();
    }

    /**
     * Each call builds a separate receiver with its own note and controller state. The fileSource
     * flag is passed through to InstrumentManager with every note start.
     */
    private static Receiver noteReceiver(boolean fileSource)
    {
        return new Receiver()
        {
            // activeNotes maps a source key (channel*128 + key) to the transposed note that was
            // played. sustainedNotes holds notes released while the sustain pedal was down.
            private final Map<Integer, Integer> activeNotes = new ConcurrentHashMap<>();
            private final Map<Integer, Integer> sustainedNotes = new ConcurrentHashMap<>();
            // Per-channel controller values for the 16 MIDI channels. Volume starts at 100 and
            // expression at 127.
            private final int[] channelVolume = defaults(100);
            private final int[] channelExpression = defaults(127);
            private final boolean[] sustainPedal = new boolean[16];
            private volatile boolean closed;

            @Override
            public void send(MidiMessage message, long timeStamp)
            {
                // After close, and for anything other than a ShortMessage such as sysex or meta
                // events, the message is ignored.
                if (closed || !(message instanceof ShortMessage shortMessage))
                    return;
                int command = shortMessage.getCommand();
                if (command == ShortMessage.CONTROL_CHANGE)
                {
                    handleControlChange(shortMessage.getChannel(), shortMessage.getData1(), shortMessage.getData2());
                    return;
                }
                if (command != ShortMessage.NOTE_ON && command != ShortMessage.NOTE_OFF)
                    return;
                // For example, channel 2 key 60 gives 2*128+60 = 316. This key is unique per
                // channel and key, so one key can be tracked apart from the played note.
                int sourceKey = shortMessage.getChannel() * 128 + shortMessage.getData1();
                class_310 client = class_310.method_1551();
                // A note-on with velocity 0 is treated as a note-off, which MIDI senders commonly
                // use.
                if (command == ShortMessage.NOTE_OFF || shortMessage.getData2() <= 0)
                {
                    Integer playedNote = activeNotes.remove(sourceKey);
                    if (playedNote != null)
                    {
                        // With the pedal down, the note moves to sustainedNotes instead of
                        // stopping. A note-off for a key that is not sounding is ignored.
                        if (sustainPedal[shortMessage.getChannel()])
                            sustainedNotes.put(sourceKey, playedNote);
                        else
                            stopPlayedNote(client, sourceKey, playedNote);
                    }
                    return;
                }

                // Transposes and clamps to 21–108. For example, key 100 with transpose +12 gives
                // 112, which becomes 108.
                int note = Math.max(21, Math.min(108, shortMessage.getData1() + transpose));
                int channel = shortMessage.getChannel();
                // Velocity is scaled by channel volume and expression. For example, 100 ×
                // (100/127) × (127/127) ≈ 78.7, which rounds to 79.
                int velocity = Math.round(shortMessage.getData2()
                        * (channelVolume[channel] / 127.0F)
                        * (channelExpression[channel] / 127.0F));
                // A note scaled down to zero by volume or expression is dropped without being
                // recorded, so no note-off is expected for it.
                if (velocity <= 0)
                    return;
                velocity = Math.max(1, Math.min(127, velocity));
                // A retriggered key first stops its sustained or still-sounding earlier note, so
                // each source key holds at most one note.
                Integer sustained = sustainedNotes.remove(sourceKey);
                Integer previous = activeNotes.put(sourceKey, note);
                if (sustained != null)
                    stopPlayedNote(client, sourceKey, sustained);
                if (previous != null)
                    stopPlayedNote(client, sourceKey, previous);
                visualNoteOn(note);
                int playedVelocity = velocity;
                // The start time comes from InstrumentBandManager.synchronizedNoteDeadlineMs and
                // is taken here, before the call is posted to client.execute.
                long playAtServerMs = InstrumentBandManager.synchronizedNoteDeadlineMs();
                if (client != null) client.execute(() -> InstrumentManager.playLocalMidiNoteAt(sourceKey, note, playedVelocity, playAtServerMs, fileSource));
            }

            private void handleControlChange(int channel, int controller, int value)
            {
                if (channel < 0 || channel >= 16)
                    return;

                switch (controller)
                {
                    // Controller 7 sets channel volume and controller 11 sets expression. Both are
                    // clamped to 0–127 and affect only later note-ons.
                    case 7 -> channelVolume[channel] = Math.max(0, Math.min(127, value));
                    case 11 -> channelExpression[channel] = Math.max(0, Math.min(127, value));
                    case 64 ->
                    {
                        // Values of 64 and above mean the pedal is down. Lifting it releases every
                        // note held on that channel.
                        boolean pressed = value >= 64;
                        if (sustainPedal[channel] && !pressed)
                            releaseSustainedChannel(channel);
                        sustainPedal[channel] = pressed;
                    }
                    case 120 -> stopChannel(channel, false); // All Sound Off
                    case 123 -> stopChannel(channel, sustainPedal[channel]); // All Notes Off
                    // Controller 121 resets volume, expression and pedal to their defaults and
                    // releases the channel's held notes.
                    case 121 ->
                    {
                        channelVolume[channel] = 100;
                        channelExpression[channel] = 127;
                        sustainPedal[channel] = false;
                        releaseSustainedChannel(channel);
                    }
                    default ->
                    {
                    }
                }
            }

            private void stopChannel(int channel, boolean deferForSustain)
            {
                class_310 client = class_310.method_1551();
                // A channel's keys form one block of 128. For example, channel 1 covers keys 128
                // to 255.
                int firstKey = channel * 128;
                int lastKey = firstKey + 127;
                // Iterates over a copy so entries can be removed while looping.
                for (Map.Entry<Integer, Integer> entry : List.copyOf(activeNotes.entrySet()))
                {
                    if (entry.getKey() < firstKey || entry.getKey() > lastKey)
                        continue;

                    // The removed value is used because another thread may have taken the entry
                    // already. A null result means it is already handled.
                    Integer note = activeNotes.remove(entry.getKey());
                    if (note == null)
                        continue;
                    if (deferForSustain)
                        sustainedNotes.put(entry.getKey(), note);
                    else
                        stopPlayedNote(client, entry.getKey(), note);
                }
                // When the stop was not deferred, notes already held by the pedal are released
                // too.
                if (!deferForSustain)
                    releaseSustainedChannel(channel);
            }

            private void releaseSustainedChannel(int channel)
            {
                class_310 client = class_310.method_1551();
                int firstKey = channel * 128;
                int lastKey = firstKey + 127;
                for (Map.Entry<Integer, Integer> entry : List.copyOf(sustainedNotes.entrySet()))
                {
                    if (entry.getKey() < firstKey || entry.getKey() > lastKey)
                        continue;
                    Integer note = sustainedNotes.remove(entry.getKey());
                    if (note != null)
                        stopPlayedNote(client, entry.getKey(), note);
                }
            }

            private void stopPlayedNote(class_310 client, int sourceKey, int playedNote)
            {
                visualNoteOff(playedNote);
                // Stops are given a start time the same way as note starts.
                long playAtServerMs = InstrumentBandManager.synchronizedNoteDeadlineMs();
                if (client != null)
                    client.execute(() -> InstrumentManager.stopLocalMidiNoteAt(sourceKey, playedNote, playAtServerMs));
            }

            @Override
            public void close()
            {
                // Idempotent: a second close does nothing. The flag is set first so send drops
                // messages that arrive during cleanup.
                if (closed) return;
                closed = true;
                // Active and sustained notes are merged into one map, then both maps are cleared
                // before the stops are posted.
                Map<Integer, Integer> notes = new HashMap<>(activeNotes);
                notes.putAll(sustainedNotes);
                activeNotes.clear();
                sustainedNotes.clear();
                notes.values().forEach(InstrumentMidiController::visualNoteOff);
                class_310 client = class_310.method_1551();
                // Stops every collected note with the plain stopLocalMidiNote call, without a
                // start time.
                if (client != null) client.execute(() -> notes.forEach(InstrumentManager::stopLocalMidiNote));
            }

            private int[] defaults(int value)
            {
                int[] values = new int[16];
                Arrays.fill(values, value);
                return values;
            }
        };
    }

    /**
     * A file is accepted only if it lies inside midiDirectory after normalizing, has a .mid or
     * .midi extension in any case, is a regular file and not a symbolic link, is readable, and is
     * between 1 byte and 8 MiB (8,388,608 bytes). Any exception counts as rejection.
     */
    private static boolean isSafeMidiFile(Path candidate)
    {
        try
        {
            Path directory = midiDirectory();
            Path normalized = candidate.toAbsolutePath().normalize();
            // Normalizing first removes ".." segments, so a path that leaves the folder fails this
            // prefix test.
            if (!normalized.startsWith(directory))
                return false;
            String name = normalized.getFileName().toString().toLowerCase(Locale.ROOT);
            if (!name.endsWith(".mid") && !name.endsWith(".midi"))
                return false;
            return Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS)
                    && Files.isReadable(normalized)
                    && Files.size(normalized) > 0L
                    && Files.size(normalized) <= 8L * 1024L * 1024L;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private static void validateSequence(Sequence sequence) throws InvalidMidiDataException
    {
        // A sequence needs between 1 and 128 tracks.
        if (sequence == null || sequence.getTracks().length == 0 || sequence.getTracks().length > 128)
            throw new InvalidMidiDataException("Unsupported track count");
        long events = 0L;
        for (Track track : sequence.getTracks()) events += track.size();
        // Rejects more than 250,000 events summed over all tracks, or a length over two hours,
        // which is 7,200,000,000 microseconds.
        if (events > 250_000L || sequence.getMicrosecondLength() > 2L * 60L * 60L * 1_000_000L)
            throw new InvalidMidiDataException("MIDI safety limits exceeded");
    }

    private static int indexOfStableId(String target)
    {
        // A blank or missing preference matches no device.
        if (target == null || target.isBlank())
            return -1;
        for (int i = 0; i < deviceInfos.size(); i++)
        {
            if (target.equals(stableId(deviceInfos.get(i))))
                return i;
        }
        return -1;
    }

    /**
     * Builds an id from name, vendor, description and version, trimmed and joined with a
     * control-character separator. The id stays the same when device order changes, but devices
     * with identical fields share one id.
     */
    private static String stableId(MidiDevice.Info info)
    {
        if (info == null)
            return "";
        return String.join("\u001F",
                nullSafe(info.getName()),
                nullSafe(info.getVendor()),
                nullSafe(info.getDescription()),
                nullSafe(info.getVersion()));
    }

    private static String safeError(Throwable error)
    {
        String message = error == null ? "" : error.getMessage();
        // Falls back to the exception's simple class name when its message is missing or blank.
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    private static String nullSafe(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * Status of the device side. deviceStatusTranslationKey maps each value to a message key.
     */
    private enum DeviceState
    {
        IDLE,
        SCANNING,
        READY,
        CONNECTING,
        CONNECTED,
        EMPTY,
        ERROR
    }
}
