/*
 * Draws a full-screen instrument studio with four tabs (live piano, MIDI file playback, MIDI
 * device, settings) and turns mouse and keyboard input into local notes and calls that change
 * preferences or the MIDI controller. Each render pass rebuilds the list of clickable rectangles
 * and stores the piano geometry. The mouse handlers then test clicks against what the last frame
 * drew, so hit-testing follows the layout last shown. Notes started by the mouse and by keys are
 * tracked separately, so that release, drag, minimize, layout change and closing stop exactly the
 * notes that were started. Playback, device and preference state lives in InstrumentManager,
 * InstrumentMidiController and InstrumentPreferences, and the screen reaches it only through their
 * static methods.
 */
package net.velneza.instrument;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class InstrumentStudioScreen extends class_437 {
    /**
     * Colours are ARGB ints with alpha in the top byte; PANEL and CARD are slightly translucent.
     */
    private static final int CYAN = 0xFF39D7FF;
    private static final int PURPLE = 0xFF9B5CFF;
    private static final int PANEL = 0xF20A1120;
    private static final int CARD = 0xE8172438;
    private static final int MUTED = 0xFF8896AB;
    /**
     * Semitone offsets from the base note of the 15 white keys across two octaves, ending on
     * offset 24. These offsets are also the indices passed to the keyboard layout for labels.
     */
    private static final int[] WHITE_NOTES = {0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21, 23, 24};
    /**
     * Semitone offsets of the 10 black keys in the same two octaves.
     */
    private static final int[] BLACK_NOTES = {1, 3, 6, 8, 10, 13, 15, 18, 20, 22};
    /**
     * For each entry of BLACK_NOTES, the index in WHITE_NOTES of the white key to its left. For
     * example, BLACK_NOTES[2] = 6 follows WHITE_NOTES[3] = 5, so that black key is centred on the
     * boundary after white key 3. This array and BLACK_NOTES must keep the same length and order.
     */
    private static final int[] BLACK_AFTER_WHITE = {0, 1, 3, 4, 5, 7, 8, 10, 11, 12};

    /**
     * Clickable rectangles of the last frame drawn; each render pass clears and refills it, and
     * the mouse press handler scans it in insertion order.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Maps a key code to the MIDI note it started, so a release stops that same note even if the
     * octave or a modifier changed meanwhile.
     */
    private final Map<Integer, Integer> pressedKeys = new HashMap<>();
    private Tab tab = Tab.LIVE;
    /**
     * Base octave offset set with the OCT buttons and kept within -3..+2; Shift and Control add to
     * it only while held (see effectiveOctaveShift).
     */
    private int octaveShift;
    /**
     * Piano rectangle written by renderLive and renderPiano while drawing and read by pianoNoteAt.
     * Before the first LIVE frame its width is zero, so no click lands on it.
     */
    private int pianoX, pianoY, pianoW, pianoH;
    /**
     * MIDI note held by the left mouse button, or -1 when none.
     */
    private int pressedMouseNote = -1;
    /**
     * Makes the removal message and close happen once, even if closeBecauseInstrumentRemoved is
     * called repeatedly.
     */
    private boolean removedMessageShown;
    /**
     * Set just before closing for minimize, so method_25419 leaves the performance running.
     */
    private boolean minimizing;

    public InstrumentStudioScreen() {
        // Takes the starting octave from InstrumentMiniOverlay.consumeBaseOctave, passing 0 as its
        // argument; the other constructor clamps whatever it returns.
        this(InstrumentMiniOverlay.consumeBaseOctave(0));
    }

    InstrumentStudioScreen(int octaveShift) {
        super(class_2561.method_43471("instrument.velneza.title"));
        // Clamped to the same -3..+2 range the OCT buttons use; for example, 5 becomes 2 and -7
        // becomes -3.
        this.octaveShift = Math.max(-3, Math.min(2, octaveShift));
        // The file list and device list are refreshed on every opening, so the FILE and DEVICE
        // tabs list current entries; devices are refreshed asynchronously.
        InstrumentMidiController.refreshMidiFiles();
        InstrumentMidiController.refreshDevicesAsync();
    }

    /**
     * Opens the studio about 100 ms later on the client thread: the delayed executor waits, then
     * client.execute moves the work onto the client's executor. The screen captured now is
     * compared at that point, so the studio opens only if no other screen has replaced the
     * original one in the meantime.
     */
    public static void openDeferred() {
        class_310 client = class_310.method_1551();
        class_437 source = client.field_1755;
        CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS)
                .execute(() -> client.execute(() -> {
                    // Gives up silently if the player is gone or no longer holds an instrument.
                    if (client.field_1724 == null || InstrumentManager.heldInstrument(client.field_1724) == null) return;
                    if (client.field_1755 == null || client.field_1755 == source) {
                        client.method_1507(new InstrumentStudioScreen());
                    }
                }));
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Releases mouse and key notes first in every case, so no note started here keeps sounding
     * after the screen goes away.
     */
    @Override public void method_25419() {
        releaseInputNotes();
        // Minimizing skips stopPerformance and closes straight away.
        if (minimizing) { super.method_25419(); return; }
        // A playing MIDI file keeps going when background playback is enabled.
        if (!InstrumentPreferences.continueMidiInBackground() || !InstrumentMidiController.isFilePlaying()) {
            InstrumentManager.stopPerformance();
        }
        super.method_25419();
    }

    /**
     * Shows the removal message once and then passes null to method_1507. Without a client or
     * player it only sets the flag, so later calls also do nothing.
     */
    void closeBecauseInstrumentRemoved() {
        if (removedMessageShown) return;
        removedMessageShown = true;
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_7353(class_2561.method_43471("instrument.velneza.removed"), true);
            field_22787.method_1507(null);
        }
    }

    /**
     * Draws the panel, header, tab strip and the selected tab's content, then the child elements.
     * The hits list is cleared before anything is drawn, so the drawButton and addHit calls of
     * this pass produce the rectangles the next click is tested against.
     */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        hits.clear();
        context.method_25294(0, 0, field_22789, field_22790, 0xB8000712);

        // Margin is a fortieth of the width, clamped to 6..18: width 320 gives 8, and width 854
        // gives 21, which clamps to 18.
        int margin = Math.max(6, Math.min(18, field_22789 / 40));
        int panelX = margin;
        int panelY = margin;
        int panelW = field_22789 - margin * 2;
        int panelH = field_22790 - margin * 2;
        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, PANEL);
        context.method_25294(panelX, panelY, panelX + 4, panelY + panelH, CYAN);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, PURPLE);

        // Smaller screens use a compact header, smaller tabs and a shorter status text.
        boolean compact = field_22790 < 260 || field_22789 < 480;
        int headerH = compact ? 31 : 43;
        int iconSize = compact ? 24 : 36;
        // Null when there is no client; the header then shows "—" and no icon.
        InstrumentType instrument = InstrumentManager.heldInstrument(field_22787 == null ? null : field_22787.field_1724);
        if (instrument != null) {
            context.method_25290(instrument.icon(), panelX + 12, panelY + (headerH - iconSize) / 2, 0, 0, iconSize, iconSize, iconSize, iconSize);
        }
        context.method_27535(field_22793, field_22785,
                panelX + 18 + iconSize, panelY + 9, 0xFFFFFFFF);
        String heldName = instrument == null ? "—" : instrument.displayName(LanguageUtil.isEnglish());
        String heldLabel = heldName + " · " + presetLabel(instrument);
        // The label is trimmed to the panel width minus the icon size minus 70 pixels, which
        // leaves room for the status text and close mark.
        context.method_27535(field_22793, class_2561.method_43470(trim(heldLabel, panelW - iconSize - 70)),
                panelX + 18 + iconSize, panelY + (compact ? 20 : 25), CYAN);

        ItemBackendClient.RealtimeConnectionState realtimeState = ItemBackendClient.get().realtimeConnectionState();
        // Any state other than ONLINE and LOCAL_ONLY falls through to the plain local label.
        String statusKey = realtimeState == ItemBackendClient.RealtimeConnectionState.ONLINE
                ? "instrument.velneza.network.online"
                : realtimeState == ItemBackendClient.RealtimeConnectionState.LOCAL_ONLY
                ? "instrument.velneza.network.local_only"
                : "instrument.velneza.network.local";
        // Compact mode shows only a dot. The dot is green for ONLINE, and amber covers every other
        // state.
        String status = compact ? "●" : tr(statusKey);
        int statusColor = realtimeState == ItemBackendClient.RealtimeConnectionState.ONLINE ? 0xFF62E69A : 0xFFFFB45C;
        context.method_27535(field_22793, class_2561.method_43470(status),
                panelX + panelW - 18 - field_22793.method_1727(status), panelY + 11, statusColor);
        // The close hit is a 10×10 square at the × glyph's top-left. It is registered before the
        // tabs, so it is tested first.
        addHit("close", panelX + panelW - 18, panelY + (compact ? 19 : 29), 10, 10);
        context.method_27535(field_22793, class_2561.method_43470("×"), panelX + panelW - 18, panelY + (compact ? 19 : 29), 0xFFFF6B7A);

        int tabY = panelY + headerH;
        int tabH = compact ? 21 : 25;
        int tabGap = 4;
        // Four tabs share the panel width minus the side insets and three 4-pixel gaps, with a
        // minimum of 28: panelW 818 gives (818 − 24 − 12) / 4 = 195.
        int tabW = Math.max(28, (panelW - 24 - tabGap * 3) / 4);
        int tabX = panelX + 10;
        for (Tab value : Tab.values()) {
            boolean selected = value == tab;
            int color = selected ? 0xFF224C68 : 0xFF152438;
            context.method_25294(tabX, tabY, tabX + tabW, tabY + tabH, color);
            if (selected) context.method_25294(tabX, tabY + tabH - 2, tabX + tabW, tabY + tabH, CYAN);
            String label = tr(value.translationKey);
            drawTrimmedCentered(context, label, tabX, tabY, tabW, tabH, selected ? 0xFFFFFFFF : MUTED);
            // Hit ids are "tab:" plus the enum name, which activate turns back into a Tab with
            // valueOf.
            addHit("tab:" + value.name(), tabX, tabY, tabW, tabH);
            tabX += tabW + tabGap;
        }

        int contentX = panelX + 10;
        int contentY = tabY + tabH + 7;
        int contentW = panelW - 20;
        // Content ends 9 pixels above the panel bottom.
        int contentH = panelY + panelH - contentY - 9;
        context.method_25294(contentX, contentY, contentX + contentW, contentY + contentH, 0xB50D1727);

        switch (tab) {
            case LIVE -> renderLive(context, contentX, contentY, contentW, contentH, compact);
            case FILE -> renderFile(context, contentX, contentY, contentW, contentH, compact);
            case DEVICE -> renderDevice(context, contentX, contentY, contentW, contentH, compact);
            case SETTINGS -> renderSettings(context, contentX, contentY, contentW, contentH, compact);
        }

        // Elements from method_25396 that are class_4068 are drawn last, so they sit above the
        // panel.
        for (class_364 element : method_25396()) {
            if (element instanceof class_4068 drawable) drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Lays out the octave, minimize and stop controls in a strip controlsH pixels high, then gives
     * the rest of the content area to the piano.
     */
    private void renderLive(class_332 context, int x, int y, int w, int h, boolean compact) {
        int controlsH = compact ? 28 : 39;
        context.method_27535(field_22793, class_2561.method_43471("instrument.velneza.live.help"), x + 9, y + 7, MUTED);
        drawButton(context, "octave-", "− OCT", x + 9, y + controlsH - 13, 54, 20, false);
        int effectiveOctave = effectiveOctaveShift();
        String octave = signed(octaveShift);
        // While Shift or Control is held, both values are shown; for example, base -1 with Control
        // held reads "-1 → 0".
        if (effectiveOctave != octaveShift) octave += " → " + signed(effectiveOctave);
        drawButton(context, "octave+", "OCT " + octave + " +", x + 68, y + controlsH - 13, 63, 20, false);
        int stopW = 70;
        // Minimize width is a sixth of the content width clamped to 58..78; the button sits left
        // of the 70-pixel stop button.
        int minimizeW = Math.min(78, Math.max(58, w / 6));
        drawButton(context, "minimize", tr("instrument.velneza.minimize"), x + w - 13 - stopW - minimizeW, y + controlsH - 13, minimizeW - 5, 20, false);
        drawButton(context, "panic", tr("instrument.velneza.stop"), x + w - 79, y + controlsH - 13, stopW, 20, true);

        // Piano area below the controls; renderPiano centres the keys within it.
        pianoX = x + 9;
        pianoY = y + controlsH + 12;
        pianoW = w - 18;
        // The piano is at least 36 pixels tall, even when the content area is smaller.
        pianoH = Math.max(36, h - controlsH - 21);
        // pianoX and pianoW are reassigned every frame before renderPiano shifts and shrinks them,
        // so the centring offset never accumulates.
        renderPiano(context);
    }

    /**
     * Shrinks pianoW to a whole multiple of the white-key width and centres the keys: pianoW 400
     * gives whiteW 26, actualW 390 and a 5-pixel shift of pianoX. White keys are painted first, so
     * the narrower, shorter black keys cover their upper part. pianoNoteAt relies on these
     * adjusted fields.
     */
    private void renderPiano(class_332 context) {
        int whiteW = Math.max(8, pianoW / WHITE_NOTES.length);
        int actualW = whiteW * WHITE_NOTES.length;
        pianoX += Math.max(0, (pianoW - actualW) / 2);
        pianoW = actualW;
        for (int i = 0; i < WHITE_NOTES.length; i++) {
            int x = pianoX + i * whiteW;
            int noteIndex = WHITE_NOTES[i];
            boolean pressed = isPianoNotePressed(noteIndex);
            context.method_25294(x, pianoY, x + whiteW - 1, pianoY + pianoH, pressed ? 0xFF8E99A8 : 0xFFF1F4F8);
            context.method_25294(x + 1, pianoY + pianoH - 3, x + whiteW - 2, pianoY + pianoH - 1, pressed ? PURPLE : 0xFF8CA0B8);
            // A label is drawn only for indices the keyboard layout covers, and only when keys are
            // at least 12 pixels wide.
            if (noteIndex < InstrumentKeyboardLayout.keyCount() && whiteW >= 12) {
                drawTrimmedCentered(context, keyboardLayout().label(noteIndex),
                    x, pianoY + pianoH - 16, whiteW - 1, 12, pressed ? 0xFFFFFFFF : 0xFF24354A);
            }
        }
        // Black keys are three fifths of the white width and of the piano height, with minimums of
        // 5 and 18: whiteW 26 gives blackW 15.
        int blackW = Math.max(5, whiteW * 3 / 5);
        int blackH = Math.max(18, pianoH * 3 / 5);
        for (int i = 0; i < BLACK_NOTES.length; i++) {
            // Each black key is centred on the boundary after its white key: for i = 0, with
            // whiteW 26 and blackW 15, x = pianoX + 26 − 7.
            int x = pianoX + (BLACK_AFTER_WHITE[i] + 1) * whiteW - blackW / 2;
            int noteIndex = BLACK_NOTES[i];
            boolean pressed = isPianoNotePressed(noteIndex);
            context.method_25294(x, pianoY, x + blackW, pianoY + blackH, pressed ? 0xFF687385 : 0xFF111925);
            context.method_25294(x + 1, pianoY, x + blackW - 1, pianoY + blackH - 3, pressed ? 0xFF4B5668 : 0xFF223550);
            if (noteIndex < InstrumentKeyboardLayout.keyCount() && blackW >= 9) {
                drawTrimmedCentered(context, keyboardLayout().label(noteIndex),
                    x, pianoY + blackH - 13, blackW, 10, pressed ? 0xFFFFFFFF : CYAN);
            }
        }
    }

    /**
     * A key lights up when the mouse or a computer key holds its note, or when
     * InstrumentMidiController reports the note as visually active. The note uses the current
     * effective octave, so holding Shift also moves which keys are tested.
     */
    private boolean isPianoNotePressed(int noteIndex) {
        int midiNote = midiNote(noteIndex);
        return pressedMouseNote == midiNote
                || pressedKeys.containsValue(midiNote)
                || InstrumentMidiController.isNoteVisuallyActive(midiNote);
    }

    /**
     * Shows the selected MIDI file with previous/next arrows and a position counter, plus folder,
     * play and stop buttons. When the area is tall enough, it also shows tempo and transpose
     * steppers and the folder path.
     */
    private void renderFile(class_332 context, int x, int y, int w, int h, boolean compact) {
        int pad = 12;
        context.method_27535(field_22793, class_2561.method_43471("instrument.velneza.file.title"), x + pad, y + 10, CYAN);
        Path file = InstrumentMidiController.selectedFile();
        String fileName = file == null ? tr("instrument.velneza.file.none") : file.getFileName().toString();
        context.method_25294(x + pad, y + 27, x + w - pad, y + 49, CARD);
        drawButton(context, "file:prev", "‹", x + pad + 3, y + 29, 22, 18, false);
        drawButton(context, "file:next", "›", x + w - pad - 25, y + 29, 22, 18, false);
        int fileCount = InstrumentMidiController.midiFiles().size();
        int fileIndex = InstrumentMidiController.selectedFileIndex();
        // The counter is 1-based: selected index 2 of 5 files shows "3/5", and an empty list shows
        // "0".
        String counter = fileCount <= 0 ? "0" : (fileIndex + 1) + "/" + fileCount;
        int counterW = field_22793.method_1727(counter) + 8;
        context.method_27535(field_22793, class_2561.method_43470(trim(fileName, w - pad * 2 - 66 - counterW)),
                x + pad + 30, y + 34, 0xFFFFFFFF);
        context.method_27535(field_22793, class_2561.method_43470(counter),
                x + w - pad - 30 - counterW, y + 34, MUTED);

        int buttonY = y + 57;
        // Three buttons split the width minus the padding and two 6-pixel gaps, each at least 54
        // pixels wide.
        int bw = Math.max(54, (w - pad * 2 - 12) / 3);
        drawButton(context, "file:folder", tr("instrument.velneza.file.folder"), x + pad, buttonY, bw, 22, false);
        // Play is drawn in the alert style while a file is playing.
        drawButton(context, "file:play", tr("instrument.velneza.file.play"), x + pad + bw + 6, buttonY, bw, 22, InstrumentMidiController.isFilePlaying());
        drawButton(context, "file:stop", tr("instrument.velneza.stop"), x + pad + (bw + 6) * 2, buttonY, bw, 22, true);

        // Rows are added only as height allows: tempo and transpose above 110 pixels, and the
        // folder path above 157.
        if (h > 110) {
            int row = buttonY + 33;
            // Locale.ROOT keeps a dot as the decimal separator in any language, e.g. "×1.00".
            context.method_27535(field_22793, class_2561.method_43470(tr("instrument.velneza.file.tempo") + "  ×" + String.format(Locale.ROOT, "%.2f", InstrumentMidiController.tempoFactor())),
                x + pad, row + 6, MUTED);
            drawButton(context, "tempo-", "−", x + w - pad - 78, row, 34, 20, false);
            drawButton(context, "tempo+", "+", x + w - pad - 38, row, 34, 20, false);
            row += 27;
            context.method_27535(field_22793, class_2561.method_43470(tr("instrument.velneza.file.transpose") + "  " + signed(InstrumentMidiController.transpose())),
                x + pad, row + 6, MUTED);
            drawButton(context, "transpose-", "−", x + w - pad - 78, row, 34, 20, false);
            drawButton(context, "transpose+", "+", x + w - pad - 38, row, 34, 20, false);
            if (h > 157) {
                String folder = InstrumentMidiController.midiDirectory().toString();
                context.method_27535(field_22793, class_2561.method_43470(trim(folder, w - pad * 2)), x + pad, row + 27, MUTED);
            }
        }
    }

    /**
     * Shows the selected MIDI input device with arrows, a connect/disconnect toggle and a refresh
     * button. At 112 pixels of height or less nothing else is drawn. Above 134, either the device
     * error or a help line fills the last row.
     */
    private void renderDevice(class_332 context, int x, int y, int w, int h, boolean compact) {
        int pad = 12;
        context.method_27535(field_22793, class_2561.method_43471("instrument.velneza.device.title"), x + pad, y + 10, CYAN);
        context.method_25294(x + pad, y + 29, x + w - pad, y + 56, CARD);
        String device = InstrumentMidiController.selectedDeviceName();
        context.method_27535(field_22793, class_2561.method_43470(trim(device, w - pad * 2 - 84)), x + pad + 39, y + 38, 0xFFFFFFFF);
        drawButton(context, "device:prev", "‹", x + pad + 4, y + 33, 27, 19, false);
        drawButton(context, "device:next", "›", x + w - pad - 31, y + 33, 27, 19, false);
        int row = y + 67;
        // The label and the alert style both follow isDeviceConnected, so the same button
        // disconnects when a device is connected.
        drawButton(context, "device:connect", InstrumentMidiController.isDeviceConnected() ? tr("instrument.velneza.device.disconnect") : tr("instrument.velneza.device.connect"), x + pad, row, Math.max(90, w / 3), 23, InstrumentMidiController.isDeviceConnected());
        drawButton(context, "device:refresh", tr("instrument.velneza.device.refresh"), x + w - pad - Math.max(90, w / 3), row, Math.max(90, w / 3), 23, false);
        if (h > 112) {
            String status = tr(InstrumentMidiController.deviceStatusTranslationKey());
            int statusColor = InstrumentMidiController.isDeviceConnected() ? 0xFF62E69A : MUTED;
            context.method_27535(field_22793, class_2561.method_43470(trim(status, w - pad * 2)), x + pad, row + 33, statusColor);
            // A non-blank error takes the place of the help text.
            if (!InstrumentMidiController.deviceError().isBlank() && h > 134) {
                context.method_27535(field_22793, class_2561.method_43470(trim(InstrumentMidiController.deviceError(), w - pad * 2)),
                        x + pad, row + 47, 0xFFFF7E8B);
            } else if (h > 134) {
                context.method_27535(field_22793, class_2561.method_43471("instrument.velneza.device.help"), x + pad, row + 47, MUTED);
            }
        }
    }

    /**
     * Draws the sound preset row, then four rows in two columns; each button id matches a case in
     * activate. Rows are rowGap apart (23 compact, 28 otherwise), and the range note is drawn only
     * if it fits above the content bottom.
     */
    private void renderSettings(class_332 context, int x, int y, int w, int h, boolean compact) {
        int pad = 12;
        context.method_27535(field_22793, class_2561.method_43471("instrument.velneza.settings.title"), x + pad, y + 10, CYAN);
        int row = y + (compact ? 25 : 29);
        int rowGap = compact ? 23 : 28;
        InstrumentType instrument = InstrumentManager.heldInstrument(field_22787 == null ? null : field_22787.field_1724);
        context.method_25294(x + pad, row, x + w - pad, row + 25, CARD);
        String source = tr("instrument.velneza.settings.sound") + "  " + presetLabel(instrument);
        context.method_27535(field_22793, class_2561.method_43470(trim(source, w - pad * 2 - 112)), x + pad + 6, row + 8, 0xFFFFFFFF);
        drawButton(context, "preset-prev", "‹", x + w - pad - 104, row + 3, 27, 19, false);
        drawButton(context, "audio:test", tr("instrument.velneza.audio.test"), x + w - pad - 73, row + 3, 42, 19, false);
        drawButton(context, "preset-next", "›", x + w - pad - 27, row + 3, 23, 19, false);
        row += compact ? 27 : 30;

        int gap = 8;
        // Two equal columns with an 8-pixel gap: w 400 gives colW (400 − 24 − 8) / 2 = 184.
        int colW = (w - pad * 2 - gap) / 2;
        int left = x + pad, right = left + colW + gap;
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.keyboard_layout"), colW - 88)), left, row + 6, 0xFFFFFFFF);
        drawButton(context, "keyboard-layout", keyboardLayout().name(), left + colW - 83, row, 79, 20, false);
        // Percentages round the stored value times 100; for example, 0.35 shows 35%.
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.reverb") + "  " + Math.round(InstrumentPreferences.reverb() * 100) + "%", colW - 73)), right, row + 6, 0xFFFFFFFF);
        drawButton(context, "reverb-", "−", right + colW - 68, row, 30, 20, false);
        drawButton(context, "reverb+", "+", right + colW - 34, row, 30, 20, false);
        int secondRow = row + rowGap;
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.volume") + "  " + Math.round(InstrumentPreferences.volume() * 100) + "%", colW - 73)), left, secondRow + 6, 0xFFFFFFFF);
        drawButton(context, "volume-", "−", left + colW - 68, secondRow, 30, 20, false);
        drawButton(context, "volume+", "+", left + colW - 34, secondRow, 30, 20, false);

        boolean receive = InstrumentPreferences.receiveNearby();
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.receive"), colW - 73)), right, secondRow + 6, 0xFFFFFFFF);
        // The toggle uses the alert style when the option is off.
        drawButton(context, "receive", receive ? tr("instrument.velneza.on") : tr("instrument.velneza.off"), right + colW - 69, secondRow, 65, 20, !receive);

        int thirdRow = secondRow + rowGap;
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.sustain") + "  " + Math.round(InstrumentPreferences.sustain() * 100) + "%", colW - 73)), left, thirdRow + 6, 0xFFFFFFFF);
        drawButton(context, "sustain-", "−", left + colW - 68, thirdRow, 30, 20, false);
        drawButton(context, "sustain+", "+", left + colW - 34, thirdRow, 30, 20, false);
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.source_volume") + "  " + Math.round(InstrumentPreferences.sourceVolume() * 100) + "%", colW - 73)), right, thirdRow + 6, 0xFFFFFFFF);
        drawButton(context, "source-volume-", "−", right + colW - 68, thirdRow, 30, 20, false);
        drawButton(context, "source-volume+", "+", right + colW - 34, thirdRow, 30, 20, false);

        int fourthRow = thirdRow + rowGap;
        boolean background = InstrumentPreferences.continueMidiInBackground();
        context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.midi_background"), colW - 73)), left, fourthRow + 6, 0xFFFFFFFF);
        drawButton(context, "midi-background", background ? tr("instrument.velneza.on") : tr("instrument.velneza.off"), left + colW - 69, fourthRow, 65, 20, !background);
        int footer = fourthRow + rowGap;
        if (footer + 9 < y + h) context.method_27535(field_22793, class_2561.method_43470(trim(tr("instrument.velneza.settings.range"), w - pad * 2)), x + pad, footer, MUTED);
    }

    /**
     * Only the left button is handled here. On the LIVE tab a piano hit wins over buttons: any
     * note still held by the mouse is stopped before the new one starts at velocity 100. Otherwise
     * the first rectangle from the last frame that contains the point is activated, so rectangles
     * added earlier, like close and the tabs, win over later ones.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        if (tab == Tab.LIVE) {
            int note = pianoNoteAt((int) mouseX, (int) mouseY);
            if (note >= 0) {
                if (pressedMouseNote >= 0) InstrumentManager.stopLocalNote(pressedMouseNote);
                pressedMouseNote = note;
                InstrumentManager.playLocalNote(note, 100);
                return true;
            }
        }
        // Iterates over a snapshot, so nothing that activate triggers can disturb the loop.
        for (Hit hit : List.copyOf(hits)) if (hit.contains(mouseX, mouseY)) { activate(hit.id()); return true; }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * On the LIVE tab a key mapped by the current layout starts a note. A key already in
     * pressedKeys falls through to the default handling, so auto-repeat does not retrigger it.
     * Notes outside MIDI 21..108, the 88-key piano range, are swallowed silently: octaveShift 2
     * with Shift held gives an effective shift of 4 and a base note of 108, so any index above 0
     * is dropped.
     */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (tab == Tab.LIVE && !pressedKeys.containsKey(keyCode)) {
            int noteIndex = keyboardLayout().indexOf(keyCode);
            if (noteIndex >= 0) {
                int note = midiNote(noteIndex);
                if (note < 21 || note > 108) return true;
                pressedKeys.put(keyCode, note);
                InstrumentManager.playLocalNote(note, 100);
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Stops the note recorded at press time, so changing the octave or modifiers while a key is
     * held cannot leave the old note sounding.
     */
    @Override public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        Integer note = pressedKeys.remove(keyCode);
        if (note != null) { InstrumentManager.stopLocalNote(note); return true; }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    /**
     * A left release ends the mouse note wherever the pointer is, even off the piano.
     */
    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && pressedMouseNote >= 0) {
            InstrumentManager.stopLocalNote(pressedMouseNote);
            pressedMouseNote = -1;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Dragging with the left button slides between piano keys: the held note stops and the one
     * under the pointer starts. While a mouse note is held, the drag is consumed even off the
     * keys, and the last note keeps sounding there.
     */
    @Override public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && tab == Tab.LIVE && pressedMouseNote >= 0) {
            int note = pianoNoteAt((int) mouseX, (int) mouseY);
            if (note >= 0 && note != pressedMouseNote) {
                InstrumentManager.stopLocalNote(pressedMouseNote);
                pressedMouseNote = note;
                InstrumentManager.playLocalNote(note, 100);
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Maps a hit id to its action. The close and tab ids are handled before the switch, and
     * unknown ids fall to the empty default. Preference steps are ±0.10, passed to the setters as
     * computed.
     */
    private void activate(String id) {
        if (id.equals("close")) { method_25419(); return; }
        if (id.startsWith("tab:")) { tab = Tab.valueOf(id.substring(4)); return; }
        switch (id) {
            case "octave-" -> octaveShift = Math.max(-3, octaveShift - 1);
            case "octave+" -> octaveShift = Math.min(2, octaveShift + 1);
            // Order matters: notes are released, the octave is handed to the overlay, and
            // minimizing is set before method_25419, so closing leaves the performance running.
            case "minimize" -> { releaseInputNotes(); InstrumentMiniOverlay.minimize(octaveShift); minimizing = true; method_25419(); }
            case "panic" -> InstrumentManager.stopPerformance();

            // Held notes are stopped before the mapping changes, so no note started under the old
            // layout stays tracked.
            case "keyboard-layout" -> { releaseInputNotes(); InstrumentPreferences.cycleKeyboardLayout(); }
            case "volume-" -> InstrumentPreferences.setVolume(InstrumentPreferences.volume() - 0.10F);
            case "volume+" -> InstrumentPreferences.setVolume(InstrumentPreferences.volume() + 0.10F);
            case "source-volume-" -> InstrumentPreferences.setSourceVolume(InstrumentPreferences.sourceVolume() - 0.10F);
            case "source-volume+" -> InstrumentPreferences.setSourceVolume(InstrumentPreferences.sourceVolume() + 0.10F);
            case "sustain-" -> InstrumentPreferences.setSustain(InstrumentPreferences.sustain() - 0.10F);
            case "sustain+" -> InstrumentPreferences.setSustain(InstrumentPreferences.sustain() + 0.10F);
            case "reverb-" -> InstrumentPreferences.setReverb(InstrumentPreferences.reverb() - 0.10F);
            case "reverb+" -> InstrumentPreferences.setReverb(InstrumentPreferences.reverb() + 0.10F);
            // The preset cycles for whatever instrument is held now, or for null when there is no
            // client.
            case "preset-prev" -> InstrumentPreferences.cyclePreset(InstrumentManager.heldInstrument(field_22787 == null ? null : field_22787.field_1724), -1);
            case "preset-next" -> InstrumentPreferences.cyclePreset(InstrumentManager.heldInstrument(field_22787 == null ? null : field_22787.field_1724), 1);
            case "audio:test" -> InstrumentManager.previewHeldInstrument();
            case "receive" -> InstrumentPreferences.setReceiveNearby(!InstrumentPreferences.receiveNearby());
            case "midi-background" -> InstrumentPreferences.setContinueMidiInBackground(!InstrumentPreferences.continueMidiInBackground());
            case "file:folder" -> InstrumentMidiController.openMidiDirectory();
            case "file:prev" -> InstrumentMidiController.selectFile(-1);
            case "file:next" -> InstrumentMidiController.selectFile(1);
            case "file:play" -> InstrumentMidiController.playSelectedFile();
            case "file:stop" -> InstrumentManager.stopPerformance();

            case "tempo-" -> InstrumentMidiController.changeTempo(-0.10F);
            case "tempo+" -> InstrumentMidiController.changeTempo(0.10F);
            case "transpose-" -> InstrumentMidiController.changeTranspose(-1);
            case "transpose+" -> InstrumentMidiController.changeTranspose(1);
            case "device:prev" -> InstrumentMidiController.selectDevice(-1);
            case "device:next" -> InstrumentMidiController.selectDevice(1);
            case "device:refresh" -> InstrumentMidiController.refreshDevicesAsync();
            // One button toggles: it disconnects when connected, otherwise it starts an
            // asynchronous connect.
            case "device:connect" -> {
                if (InstrumentMidiController.isDeviceConnected()) InstrumentMidiController.disconnectDevice();
                else InstrumentMidiController.connectSelectedDeviceAsync();
            }
            default -> { }
        }
    }

    /**
     * Declaration order sets the left-to-right order of the tab strip; each constant carries the
     * translation key of its label.
     */
    private enum Tab {
        LIVE("instrument.velneza.tab.live"),
        FILE("instrument.velneza.tab.file"),
        DEVICE("instrument.velneza.tab.device"),
        SETTINGS("instrument.velneza.tab.settings");
        final String translationKey;
        Tab(String key) { this.translationKey = key; }
    }

    /**
     * Maps a point to a MIDI note, or -1 outside the piano rectangle. Key sizes are recomputed
     * from the pianoW and pianoH stored by renderPiano; because pianoW is already a multiple of
     * the 15 white keys, whiteW matches the drawn width. Black keys are tested first within the
     * upper blackH pixels, because they overlap the white keys.
     */
    private int pianoNoteAt(int mouseX, int mouseY) {
        if (mouseX < pianoX || mouseX >= pianoX + pianoW || mouseY < pianoY || mouseY >= pianoY + pianoH) return -1;
        int whiteW = Math.max(8, pianoW / WHITE_NOTES.length);
        int blackW = Math.max(5, whiteW * 3 / 5);
        int blackH = Math.max(18, pianoH * 3 / 5);
        if (mouseY < pianoY + blackH) {
            for (int i = 0; i < BLACK_NOTES.length; i++) {
                int x = pianoX + (BLACK_AFTER_WHITE[i] + 1) * whiteW - blackW / 2;
                if (mouseX >= x && mouseX <= x + blackW) return midiNote(BLACK_NOTES[i]);
            }
        }
        // Clamped to a valid white-key index; for example, with whiteW 26, mouseX − pianoX = 130
        // picks white key 5 (offset 9).
        int white = Math.max(0, Math.min(WHITE_NOTES.length - 1, (mouseX - pianoX) / whiteW));
        return midiNote(WHITE_NOTES[white]);
    }

    /**
     * Fills the button, adds a 2-pixel bottom bar (purple for alert, cyan otherwise), centres the
     * trimmed label and registers the rectangle under id, so every button drawn in a frame is
     * clickable on the next event.
     */
    private void drawButton(class_332 context, String id, String label, int x, int y, int w, int h, boolean alert) {
        context.method_25294(x, y, x + w, y + h, alert ? 0xFF513047 : 0xFF1C3651);
        context.method_25294(x, y + h - 2, x + w, y + h, alert ? PURPLE : CYAN);
        drawTrimmedCentered(context, label, x, y, w, h, 0xFFFFFFFF);
        addHit(id, x, y, w, h);
    }

    /**
     * Trims the text to the width less 3 pixels per side and centres it with at least 3 pixels of
     * left inset. Vertical centring assumes text 8 pixels tall, with at least 2 pixels from the
     * top.
     */
    private void drawTrimmedCentered(class_332 context, String text, int x, int y, int w, int h, int color) {
        String trimmed = trim(text, w - 6);
        context.method_25303(field_22793, trimmed,
                x + Math.max(3, (w - field_22793.method_1727(trimmed)) / 2),
                y + Math.max(2, (h - 8) / 2), color);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it cuts the text to maxWidth less the width
     * of "…" (never below 8 pixels) and appends "…".
     */
    private String trim(String text, int maxWidth) {
        if (field_22793.method_1727(text) <= maxWidth) return text;
        return field_22793.method_27523(text, Math.max(8, maxWidth - field_22793.method_1727("…"))) + "…";
    }

    private void addHit(String id, int x, int y, int w, int h) { hits.add(new Hit(id, x, y, w, h)); }

    /**
     * Stops every note started by the mouse or by keys and forgets them, resetting the mouse note
     * to -1 and emptying the key map.
     */
    private void releaseInputNotes() {
        if (pressedMouseNote >= 0) InstrumentManager.stopLocalNote(pressedMouseNote);
        pressedMouseNote = -1;
        for (Integer note : List.copyOf(pressedKeys.values())) InstrumentManager.stopLocalNote(note);
        pressedKeys.clear();
    }

    private InstrumentKeyboardLayout keyboardLayout() { return InstrumentPreferences.keyboardLayout(); }

    /**
     * Middle C (60) plus 12 per octave of the effective shift plus the semitone index: index 4 at
     * shift -1 gives 60 − 12 + 4 = 52.
     */
    private int midiNote(int noteIndex) {
        return 60 + effectiveOctaveShift() * 12 + noteIndex;
    }

    /**
     * Reads Shift and Control straight from the GLFW window on each call, so the result changes as
     * soon as a modifier is pressed, without any key event. Shift adds 2 octaves, Control adds 1
     * and both add 3; with no client or window, only octaveShift is used.
     */
    private int effectiveOctaveShift() {
        if (field_22787 == null || field_22787.method_22683() == null) return octaveShift;
        long window = field_22787.method_22683().method_4490();
        boolean shift = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
        boolean control = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
        return octaveShift + (shift ? 2 : 0) + (control ? 1 : 0);
    }

    private static String tr(String key) { return class_2561.method_43471(key).getString(); }
    private static String signed(int value) { return value > 0 ? "+" + value : Integer.toString(value); }
    /**
     * Builds the key instrument.velneza.preset.<preset>.<lower-case instrument name> and
     * translates it; returns "—" when nothing is held.
     */
    private String presetLabel(InstrumentType instrument) {
        if (instrument == null) return "—";
        String preset = InstrumentPreferences.preset(instrument);
        return tr("instrument.velneza.preset." + preset + "." + instrument.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The rectangle is half-open: a point on the right or bottom edge counts as outside.
     */
    private record Hit(String id, int x, int y, int w, int h) {
        boolean contains(double mouseX, double mouseY) { return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h; }
    }
}
