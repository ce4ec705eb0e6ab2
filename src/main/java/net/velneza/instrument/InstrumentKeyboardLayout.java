/*
 * Maps the instrument's note indices both to GLFW key codes and to the labels of a layout. The key
 * codes live in one static table shared by every layout, while each constant carries only its own
 * label array, so index i pairs KEY_CODES[i] with labels[i]. Both arrays must keep the same length
 * of 25.
 */
package net.velneza.instrument;

import java.util.Locale;

/**
 * Computer keys that play the 25 notes (two octaves and the top C) of the instrument keyboard:
 * the bottom letter row with the home row for the sharps, then the top letter row with the digit
 * row for the sharps. GLFW key codes name physical keys after the US layout, so both layouts use
 * the same keys; a layout only changes the labels shown on the piano.
 */
public enum InstrumentKeyboardLayout {
    AZERTY(new String[] {"W", "S", "X", "D", "C", "V", "G", "B", "H", "N", "J", ",",
            "A", "2", "Z", "3", "E", "R", "5", "T", "6", "Y", "7", "U", "I"}),
    QWERTY(new String[] {"Z", "S", "X", "D", "C", "V", "G", "B", "H", "N", "J", "M",
            "Q", "2", "W", "3", "E", "R", "5", "T", "6", "Y", "7", "U", "I"});

    /** GLFW key per note index (0 = C), at the positions of the QWERTY labels. */
    private static final int[] KEY_CODES = {90, 83, 88, 68, 67, 86, 71, 66, 72, 78, 74, 77,
            81, 50, 87, 51, 69, 82, 53, 84, 54, 89, 55, 85, 73};

    private final String[] labels;

    InstrumentKeyboardLayout(String[] labels) {
        this.labels = labels;
    }

    /** "azerty" or "qwerty" in any case; anything else gives AZERTY, the default. */
    public static InstrumentKeyboardLayout parse(String value) {
        // Surrounding whitespace is ignored, and Locale.ROOT keeps the lowercasing independent of
        // the user's locale.
        return value != null && value.trim().toLowerCase(Locale.ROOT).equals("qwerty") ? QWERTY : AZERTY;
    }

    public static int keyCount() {
        return KEY_CODES.length;
    }

    public static boolean isPhysicalInstrumentKey(int glfwKey) {
        // The answer is the same for every layout, since all layouts share KEY_CODES.
        for (int code : KEY_CODES) if (code == glfwKey) return true;
        return false;
    }

    public int keyCode(int index) {
        // There is no bounds check: an index outside 0..keyCount()-1 throws
        // ArrayIndexOutOfBoundsException, and label behaves the same way.
        return KEY_CODES[index];
    }

    public String label(int index) {
        return labels[index];
    }

    /** The note index the key plays, or -1 when it plays none. */
    public int indexOf(int glfwKey) {
        // The 25 codes are distinct, so a key plays at most one note.
        for (int i = 0; i < KEY_CODES.length; i++) if (KEY_CODES[i] == glfwKey) return i;
        return -1;
    }
}
