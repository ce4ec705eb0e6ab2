/*
 * Holds fixed ARGB palettes for dark and light modes plus a separate Onyx set, with static
 * accessors that pick the Dark or Light value through isDark. Because isDark returns true and
 * getMode returns DARK, each accessor yields the Dark constant. setMode stores DARK in currentMode
 * and "DARK" in the PhoneState from PhoneDataManager, whatever mode it is given. ModernRenderer
 * reads these accessors for card, badge, dock and background colors.
 */
package net.velneza.client.phone.rendering;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;

public class PhoneTheme {

    public enum Mode { LIGHT, DARK, AUTO }

    /**
     * Written only by setMode, and only with DARK.
     */
    private static Mode currentMode = Mode.DARK;

    /**
     * Colors are ARGB with alpha in the top byte. Most are opaque (0xFF), while SEPARATOR and
     * OVERLAY are translucent.
     */
    public static class Dark {
        public static final int BG_DEEP = 0xFF000000;
        public static final int BG_PRIMARY = 0xFF0B101B;
        public static final int BG_SECONDARY = 0xFF121A2A;
        public static final int BG_TERTIARY = 0xFF1A263B;
        public static final int BG_ELEVATED = 0xFF151D2E;
        public static final int TEXT_PRIMARY = 0xFFFFFFFF;
        public static final int TEXT_SECONDARY = 0xFFEBEBF5;
        /**
         * Same value as TEXT_SECONDARY.
         */
        public static final int TEXT_TERTIARY = 0xFFEBEBF5;
        public static final int TEXT_QUATERNARY = 0xFF636366;
        public static final int ACCENT = 0xFF0A84FF;
        public static final int ACCENT_SECONDARY = 0xFF64D2FF;
        public static final int SEPARATOR = 0x38545458;
        public static final int OVERLAY = 0xCC1C1C1E;
        public static final int SUCCESS = 0xFF34C759;
        public static final int WARNING = 0xFFFFCC00;
        public static final int ERROR = 0xFFFF3B30;
        public static final int INFO = 0xFF0A84FF;
    }

    public static class Light {
        public static final int BG_DEEP = 0xFFFFFFFF;
        public static final int BG_PRIMARY = 0xFFF2F2F7;
        public static final int BG_SECONDARY = 0xFFE5E5EA;
        public static final int BG_TERTIARY = 0xFFD1D1D6;
        public static final int BG_ELEVATED = 0xFFFFFFFF;
        public static final int TEXT_PRIMARY = 0xFF000000;
        public static final int TEXT_SECONDARY = 0xFF3C3C43;
        /**
         * Same value as TEXT_SECONDARY.
         */
        public static final int TEXT_TERTIARY = 0xFF3C3C43;
        public static final int TEXT_QUATERNARY = 0xFF8E8E93;
        public static final int ACCENT = 0xFF007AFF;
        public static final int ACCENT_SECONDARY = 0xFF5AC8FA;
        public static final int SEPARATOR = 0x383C3C43;
        public static final int OVERLAY = 0xCCF2F2F7;
        public static final int SUCCESS = 0xFF34C759;
        public static final int WARNING = 0xFFFFCC00;
        public static final int ERROR = 0xFFFF3B30;
        public static final int INFO = 0xFF007AFF;
    }

    /**
     * These constants are read directly, and no accessor here chooses between modes for them.
     */
    public static class Onyx {
        public static final int GOLD = 0xFFF59E0B;
        public static final int SILVER = 0xFF94A3B8;
        public static final int SHINY = 0xFFFBBF24;
        public static final int CYAN = 0xFF06B6D4;
        public static final int PURPLE = 0xFF8B5CF6;
        public static final int GREEN = 0xFF10B981;
        public static final int RED = 0xFFEF4444;
        public static final int PINK = 0xFFEC4899;
        public static final int BG_ONYX = 0xFF0A0E1A;
        public static final int BG_CARD = 0xFF0D1220;
    }

    public static void setMode(Mode mode) {
        currentMode = Mode.DARK;
        // A missing state is skipped, and any exception from the lookup or the write is ignored,
        // so setMode does not throw from this block.
        try {
            PhoneState state = PhoneDataManager.getState();
            if (state != null) state.themeMode = "DARK";
        } catch (Exception ignored) {}
    }

    public static Mode getMode() {
        return Mode.DARK;
    }

    public static boolean isDark() {
        return true;
    }

    /**
     * Each accessor decides per call with no caching, so a different isDark result would take
     * effect on the next draw.
     */
    public static int bgDeep() { return isDark() ? Dark.BG_DEEP : Light.BG_DEEP; }
    public static int bgPrimary() { return isDark() ? Dark.BG_PRIMARY : Light.BG_PRIMARY; }
    public static int bgSecondary() { return isDark() ? Dark.BG_SECONDARY : Light.BG_SECONDARY; }
    public static int bgTertiary() { return isDark() ? Dark.BG_TERTIARY : Light.BG_TERTIARY; }
    public static int bgElevated() { return isDark() ? Dark.BG_ELEVATED : Light.BG_ELEVATED; }
    public static int textPrimary() { return isDark() ? Dark.TEXT_PRIMARY : Light.TEXT_PRIMARY; }
    public static int textSecondary() { return isDark() ? Dark.TEXT_SECONDARY : Light.TEXT_SECONDARY; }
    public static int textTertiary() { return isDark() ? Dark.TEXT_TERTIARY : Light.TEXT_TERTIARY; }
    public static int textQuaternary() { return isDark() ? Dark.TEXT_QUATERNARY : Light.TEXT_QUATERNARY; }
    /**
     * Alias that returns textQuaternary.
     */
    public static int textMuted() { return textQuaternary(); }
    public static int accent() { return isDark() ? Dark.ACCENT : Light.ACCENT; }
    public static int accentSecondary() { return isDark() ? Dark.ACCENT_SECONDARY : Light.ACCENT_SECONDARY; }
    public static int separator() { return isDark() ? Dark.SEPARATOR : Light.SEPARATOR; }
    public static int overlay() { return isDark() ? Dark.OVERLAY : Light.OVERLAY; }
    public static int success() { return isDark() ? Dark.SUCCESS : Light.SUCCESS; }
    public static int warning() { return isDark() ? Dark.WARNING : Light.WARNING; }
    public static int error() { return isDark() ? Dark.ERROR : Light.ERROR; }
    public static int info() { return isDark() ? Dark.INFO : Light.INFO; }
}
