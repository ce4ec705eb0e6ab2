/*
 * Draws a compact two-octave keyboard along the bottom of the HUD and turns polled key state into
 * local note starts and stops while the overlay is active. minimize turns it on with a clamped
 * base octave. Each call to tick polls GLFW, starts or stops notes through InstrumentManager and
 * records them in PRESSED. render reads the same PRESSED map and octave state to shade keys.
 * Holding shift adds two octaves and control adds one. Key 297 reopens InstrumentStudioScreen at
 * the base octave, and losing the held instrument ends the performance.
 */
package net.velneza.instrument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

public final class InstrumentMiniOverlay {
    /**
     * Semitone offsets from the keyboard's lowest C for the 15 white and 10 black keys drawn,
     * spanning 0 to 24.
     */
    private static final int[] WHITE_NOTES = {0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21, 23, 24};
    private static final int[] BLACK_NOTES = {1, 3, 6, 8, 10, 13, 15, 18, 20, 22};
    /**
     * For each entry of BLACK_NOTES, the index of the white key it sits after; for example
     * BLACK_NOTES[2] = 6 follows white index 3, whose offset is 5.
     */
    private static final int[] BLACK_AFTER_WHITE = {0, 1, 3, 4, 5, 7, 8, 10, 11, 12};

    /**
     * Maps each held physical key code to the MIDI note it started; render searches the values to
     * shade keys, and releaseNotes stops every value.
     */
    private static final Map<Integer, Integer> PRESSED = new HashMap<>();
    private static boolean active;
    private static boolean registered;
    /**
     * State of key 297 on the previous tick, so holding it reopens the studio only on the press
     * edge.
     */
    private static boolean restoreDown;
    private static int baseOctave;
    /**
     * Sentinel that never equals a real octave, which forces the first tick after activation to
     * adopt the current effective octave.
     */
    private static int lastEffectiveOctave = Integer.MIN_VALUE;

    private InstrumentMiniOverlay() {}

    /**
     * The synchronized flag check ensures the render callback is added to HudRenderCallback at
     * most once, however often this is called.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register(InstrumentMiniOverlay::render);
    }

    /**
     * Notes held before minimizing are stopped first, and the octave is clamped to -3..2, so
     * minimize(5) stores 2.
     */
    static void minimize(int octave) {
        releaseNotes();
        class_304.method_1437();
        baseOctave = Math.max(-3, Math.min(2, octave));
        lastEffectiveOctave = Integer.MIN_VALUE;
        active = true;
    }

    /** Read and clear the overlay's state without stopping the performance. */
    static int consumeBaseOctave(int fallback) {
        // An inactive overlay returns the caller's fallback untouched; otherwise the base octave
        // is read before deactivate clears the state.
        if (!active) return fallback;
        int octave = baseOctave;
        deactivate(false);
        return octave;
    }

    static void reset() {
        deactivate(false);
    }

    /**
     * Only claims a key while active with no field_1755, and never for a key matched by
     * isReservedMinecraftKey; otherwise it claims physical instrument keys plus the left and right
     * shift and control codes that shift the octave.
     */
    public static boolean capturesKey(int keyCode, int scanCode) {
        class_310 client = class_310.method_1551();
        if (!active || client == null || client.field_1755 != null) return false;
        if (isReservedMinecraftKey(client, keyCode, scanCode)) return false;
        return InstrumentKeyboardLayout.isPhysicalInstrumentKey(keyCode)
                || keyCode == 340 || keyCode == 344
                || keyCode == 341 || keyCode == 345;
    }

    static void tick(class_310 client) {
        if (!active || client == null) return;
        // Losing field_1724 or the held instrument tears the overlay down and also stops the
        // performance, unlike the restore path.
        if (client.field_1724 == null || InstrumentManager.heldInstrument(client.field_1724) == null) {
            deactivate(true);
            return;
        }
        // While field_1755 is set, notes are stopped but the overlay stays active, so it resumes
        // once that clears.
        if (client.field_1755 != null) {
            releaseNotes();
            return;
        }

        long window = client.method_22683().method_4490();
        boolean restore = GLFW.glfwGetKey(window, 297) == 1;
        // deactivate resets restoreDown, so it is set back to true afterwards. minimize leaves it
        // alone, so a key still held when the overlay is next minimized does not reopen the studio
        // at once.
        if (restore && !restoreDown) {
            int octave = baseOctave;
            deactivate(false);
            client.method_1507(new InstrumentStudioScreen(octave));
            restoreDown = true;
            return;
        }
        restoreDown = restore;

        int effective = effectiveOctave(window);
        // Any octave change stops every sounding note. Keys still down then restart in this same
        // loop at the new pitch, because their PRESSED entries are gone.
        if (effective != lastEffectiveOctave) {
            releaseNotes();
            lastEffectiveOctave = effective;
        }

        InstrumentKeyboardLayout layout = InstrumentPreferences.keyboardLayout();
        for (int i = 0; i < InstrumentKeyboardLayout.keyCount(); i++) {
            int keyCode = layout.keyCode(i);
            // A key matched by isReservedMinecraftKey never sounds here, and any note it already
            // holds is stopped; scan code 0 is passed because only a key code is known.
            if (isReservedMinecraftKey(client, keyCode, 0)) {
                Integer playing = PRESSED.remove(keyCode);
                if (playing != null) InstrumentManager.stopLocalNote(playing);
                continue;
            }
            boolean down = GLFW.glfwGetKey(window, keyCode) == 1;
            Integer playing = PRESSED.get(keyCode);
            if (down && playing == null) {
                // Layout index i is i semitones above 60 + 12 × octave: effective -1 and i 4 give
                // 52. Notes outside 21..108 are skipped, so base 2 with shift and control (octave
                // 5) gives 120 or more and plays nothing. A note is recorded only when
                // playLocalNote reports success, so a failed start is retried on later ticks while
                // the key stays down.
                int midi = 60 + effective * 12 + i;
                if (midi >= 21 && midi <= 108 && InstrumentManager.playLocalNote(midi, 100)) {
                    PRESSED.put(keyCode, midi);
                }
            } else if (!down && playing != null) {
                InstrumentManager.stopLocalNote(playing);
                PRESSED.remove(keyCode);
            }
        }
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        if (!active || client == null || client.field_1755 != null || client.field_1724 == null) return;

        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();
        // White keys are 9 to 15 pixels wide, sized from the screen width minus a 40-pixel margin:
        // width 427 gives 387/15 = 25, capped to 15, for a 225-pixel keyboard; width 200 gives 10.
        int whiteW = Math.max(9, Math.min(15, (screenW - 40) / WHITE_NOTES.length));
        int keyboardW = whiteW * WHITE_NOTES.length;
        int keyboardH = 44;
        int x = (screenW - keyboardW) / 2;
        int y = screenH - keyboardH - 9;

        // Dark backing panel with a 2-pixel accent strip along its top edge.
        context.method_25294(x - 6, y - 16, x + keyboardW + 6, y + keyboardH + 5, 0xD90A1120);
        context.method_25294(x - 6, y - 16, x + keyboardW + 6, y - 14, 0xFF9B5CFF);

        int effective = effectiveOctave(client.method_22683().method_4490());
        // The last argument stays empty unless a modifier changes the octave, in which case it
        // carries an arrow and the effective value, such as " → +3" for base +1 with shift held.
        String heading = class_2561.method_43469(
                "instrument.velneza.mini.heading",
                signed(baseOctave),
                effective == baseOctave ? "" : " → " + signed(effective)).getString();
        context.method_25303(client.field_1772, heading, x, y - 12, 0xFF39D7FF);
        String restore = class_2561.method_43471("instrument.velneza.restore_hint").getString();
        context.method_25303(client.field_1772, restore,
                x + keyboardW - client.field_1772.method_1727(restore), y - 12, 0xFFFFFFFF);

        for (int i = 0; i < WHITE_NOTES.length; i++) {
            int noteIndex = WHITE_NOTES[i];
            int keyX = x + i * whiteW;
            int midi = 60 + effective * 12 + noteIndex;
            // A key is shaded when this overlay holds its note or InstrumentMidiController reports
            // it active, so notes from that controller show too.
            boolean pressed = PRESSED.containsValue(midi) || InstrumentMidiController.isNoteVisuallyActive(midi);
            context.method_25294(keyX, y, keyX + whiteW - 1, y + keyboardH,
                    pressed ? 0xFF8E99A8 : 0xFFF1F4F8);
        }

        // Black keys are three fifths of a white key's width and at least 5 pixels, so a 15-pixel
        // white key gives 9. Subtracting half the width below centres each black key on the
        // boundary after its white key.
        int blackW = Math.max(5, whiteW * 3 / 5);
        int blackH = 26;
        for (int i = 0; i < BLACK_NOTES.length; i++) {
            int keyX = x + (BLACK_AFTER_WHITE[i] + 1) * whiteW - blackW / 2;
            int midi = 60 + effective * 12 + BLACK_NOTES[i];
            boolean pressed = PRESSED.containsValue(midi) || InstrumentMidiController.isNoteVisuallyActive(midi);
            context.method_25294(keyX, y, keyX + blackW, y + blackH,
                    pressed ? 0xFF687385 : 0xFF152438);
        }
    }

    private static int effectiveOctave(long window) {
        boolean shift = keyDown(window, 340) || keyDown(window, 344);
        boolean control = keyDown(window, 341) || keyDown(window, 345);
        // Modifiers stack: shift and control together add 3, so base -3 reaches 0 and base 2
        // reaches 5.
        return baseOctave + (shift ? 2 : 0) + (control ? 1 : 0);
    }

    private static boolean keyDown(long window, int key) {
        return GLFW.glfwGetKey(window, key) == 1;
    }

    /**
     * Returns false when field_1690 is null; otherwise returns true when either field_1890 or
     * field_1845 matches the key.
     */
    private static boolean isReservedMinecraftKey(class_310 client, int keyCode, int scanCode) {
        if (client.field_1690 == null) return false;
        return (client.field_1690.field_1890 != null && client.field_1690.field_1890.method_1417(keyCode, scanCode))
                || (client.field_1690.field_1845 != null && client.field_1690.field_1845.method_1417(keyCode, scanCode));
    }

    /**
     * Restores the inactive state that minimize expects; stopPerformance also ends the whole
     * performance through InstrumentManager.
     */
    private static void deactivate(boolean stopPerformance) {
        releaseNotes();
        active = false;
        restoreDown = false;
        lastEffectiveOctave = Integer.MIN_VALUE;
        if (stopPerformance) InstrumentManager.stopPerformance();
    }

    private static void releaseNotes() {
        // Iterates over a copy of the values and clears the map only after every stopLocalNote
        // call.
        for (Integer note : List.copyOf(PRESSED.values())) InstrumentManager.stopLocalNote(note);
        PRESSED.clear();
    }

    private static String signed(int value) {
        // Positive values get a leading "+", while zero and negative values print as they are: 2
        // gives "+2" and 0 gives "0".
        return value > 0 ? "+" + value : Integer.toString(value);
    }
}
