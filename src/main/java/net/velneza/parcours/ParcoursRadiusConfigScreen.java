/*
 * Builds an in-game editor for one parcours course with three tabs (general settings, rings, music
 * playlist) and a separate music browser view. Buttons change shared static state in
 * VelneZaCommands (editingRings, editingPlaylist, editingRingColor, editingName) or the radius in
 * ParcoursEditMode. Most of them then call method_25426, which clears and rebuilds every widget so
 * labels and captured indices match the new state. method_25394 draws the panels and text using
 * the same tab, page and offset rules that method_25426 uses for buttons, so layout numbers in the
 * two must change together. Preview sounds are started and stopped through one pair of fields, and
 * every path that leaves a view stops the preview first.
 */
package net.velneza.parcours;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.velneza.VelneZaMod;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokekart.AdminPokeKartEditScreen;
import net.velneza.pokekart.PokeKartEditSession;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Holds the screen to return to, the open tab, ring list paging, single-ring edit state and
 * preview sound state. The course data itself lives in static fields of VelneZaCommands, so edits
 * outlive this screen and are seen by any other code reading those fields.
 */
public class ParcoursRadiusConfigScreen extends class_437 {

    /**
     * Screen shown again by method_25419 when this one closes.
     */
    private final class_437 parent;

    /**
     * 0 is settings, 1 is rings and 2 is playlist; method_25426 and method_25394 both branch on
     * it, and any other value shows no tab content.
     */
    private int currentTab = 0;

    /**
     * Static, so the clear-view choice survives closing and reopening the screen. When true, the
     * tab buttons, the panel and the section titles are skipped, while the remaining buttons and
     * text are still drawn.
     */
    private static boolean transparentMode = false;

    /**
     * Replaces the alpha byte of color with alpha clamped to 0..255 and keeps the low 24 RGB bits:
     * tint(0xFF38BDF8, 0x38) gives 0x3838BDF8, and an alpha of 300 becomes 0xFF.
     */
    public static int tint(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Button drawn as a rounded outline in its accent color. activeSupplier is polled on every
     * frame, so a tab or color choice shows as selected without the button storing any state.
     */
    public static class CadranButton extends class_4185 {
        private final int accent;
        private final BooleanSupplier activeSupplier;
        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent, BooleanSupplier activeSupplier) {
            super(x, y, width, height, message, onPress, field_40754);
            this.accent = accent;
            // A null supplier is replaced by one that returns false, so method_48579 can call it
            // without a check.
            this.activeSupplier = activeSupplier != null ? activeSupplier : () -> false;
        }
        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent) {
            this(x, y, width, height, message, onPress, accent, () -> false);
        }
        /**
         * Chooses fill, border and text colors from three states checked in order: disabled, then
         * selected, then hovered. Disabled wins over both, and selected wins over hovered, so a
         * hovered selected button keeps the 0x38 fill rather than 0x22.
         */
        @Override public void method_48579(class_332 ctx, int mx, int my, float d) {
    if (!this.field_22764) return;
    boolean selected = activeSupplier.getAsBoolean();
    boolean hovered = this.method_49606();
    boolean isEnabled = this.field_22763;

    int bg = !isEnabled ? 0x00000000 : selected ? tint(accent, 0x38) : hovered ? tint(accent, 0x22) : 0x00000000;
    // Idle enabled buttons get the accent at alpha 0x75; hovered or selected ones get it fully
    // opaque.
    int border = !isEnabled ? 0x2564748B : (!selected && !hovered) ? tint(accent, 0x75) : tint(accent, 0xFF);
    ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);

    if (selected) {
        // Draws a 2-pixel accent bar along the bottom edge, inset 3 pixels on each side; on a
        // 105-wide tab it spans 99 pixels.
        ctx.method_25294(this.method_46426() + 3, this.method_46427() + this.field_22759 - 2, this.method_46426() + this.field_22758 - 3, this.method_46427() + this.field_22759, tint(accent, 0xFF));
    }

    int textColor = !isEnabled ? 0xFF64748B : (!hovered && !selected) ? 0xFFCBD5E1 : 0xFFFFFFFF;
    // The y offset (height - 8) / 2 centers an 8-pixel text row: 6 for a height of 20, 2 for a
    // height of 13.
    ctx.method_27534(class_310.method_1551().field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
        }
    }

    /**
     * Drawn at cy + 68 by method_25394 for 3000 ms after setStatus stamps statusMsgTime; an empty
     * string means no message.
     */
    private String statusMsg = "";
    private long statusMsgTime = 0;

    public static final int ACCENT_CYAN = 0xFF38BDF8;
    public static final int ACCENT_GREEN = 0xFF10B981;
    public static final int ACCENT_RED = 0xFFEF4444;
    public static final int ACCENT_GOLD = 0xFFFFB830;
    public static final int ACCENT_PURPLE = 0xFFA855F7;
    public static final int ACCENT_SLATE = 0xFF64748B;
    public static final int ACCENT_BLUE = 0xFF60A5FA;

    private int selectedRingIndex = 0;
    private boolean editingSingleRing = false;
    private int ringsListPage = 0;

    /**
     * Order used by cycleRingColor; after "cyan" it wraps back to "green".
     */
    private static final String[] RING_COLORS = {"green", "orange", "yellow", "brown", "purple", "blue", "red", "white", "cyan"};

    /**
     * Maps a stored color name to a label with a colored-circle prefix in English or French.
     * French names such as "violet" or "rouge" and the name "gold" are matched too, and null or
     * unknown names fall through to the green label.
     */
    private static String getRingColorBadge(String colorName, boolean isEn) {
        if (colorName == null) colorName = "green";
        switch (colorName.toLowerCase()) {
            case "orange": return isEn ? "🟠 Orange" : "🟠 Orange";
            case "yellow": return isEn ? "🟡 Yellow" : "🟡 Jaune";
            case "purple":
            case "violet": return isEn ? "🟣 Purple" : "🟣 Violet";
            case "brown": return isEn ? "🟤 Brown" : "🟤 Marron";
            case "blue":
            case "bleu": return isEn ? "🔵 Blue" : "🔵 Bleu";
            case "red":
            case "rouge": return isEn ? "🔴 Red" : "🔴 Rouge";
            case "gold": return isEn ? "🟡 Gold" : "🟡 Or";
            case "white":
            case "blanc": return isEn ? "⚪ White" : "⚪ Blanc";
            case "cyan": return isEn ? "🔵 Cyan" : "🔵 Cyan";
            case "green":
            case "vert":
            default: return isEn ? "🟢 Green" : "🟢 Vert";
        }
    }

    /**
     * Stores the color that follows curr in RING_COLORS, matching case-insensitively: "cyan" wraps
     * to "green", and a name not in the array, such as "violet" or "gold", leaves idx at 0, so the
     * ring becomes "green". The map is changed in place, so the ring inside
     * VelneZaCommands.editingRings is updated directly before the rebuild.
     */
    private void cycleRingColor(Map<String, Object> r) {
        String curr = (String) r.getOrDefault("color", "green");
        if (curr == null) curr = "green";
        int idx = 0;
        for (int i = 0; i < RING_COLORS.length; i++) {
            if (RING_COLORS[i].equalsIgnoreCase(curr)) {
                idx = (i + 1) % RING_COLORS.length;
                break;
            }
        }
        r.put("color", RING_COLORS[idx]);
        method_25426();
    }

    /**
     * When true, method_25426 and method_25394 switch to the browser layout; musicBrowserPage and
     * musicSearchQuery drive its paging and filter.
     */
    private boolean showMusicBrowser = false;
    private int musicBrowserPage = 0;
    private String musicSearchQuery = "";
    private class_342 searchBox;
    /**
     * previewingSoundId marks which row shows a stop button; previewInstance is the handle that
     * stopPreviewSound stops, and it stays null when playback returned nothing.
     */
    private class_1113 previewInstance = null;
    private String previewingSoundId = null;
    /**
     * Static and shared by all instances. It is filled once from bundled JSON, then added to by
     * registry scans and by the asynchronous REST callback; CopyOnWriteArrayList lets
     * getFilteredSounds iterate while another thread appends.
     */
    private static final List<String> ALL_AVAILABLE_SOUNDS = new CopyOnWriteArrayList<>();

    public ParcoursRadiusConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Configuration du Parcours"));
        this.parent = parent;
    }

    /**
     * On the first call (empty list) it reads the keys of two bundled sounds.json resources and
     * prefixes each key with its namespace, so a key "route_1" becomes "poketunes:route_1". It
     * then scans the registry and starts a REST fetch that appends ids when it completes. Later
     * calls only rescan the registry. Each source has its own try block, so a missing or malformed
     * file skips only that source.
     */
    private void loadAvailableSounds() {
        if (!ALL_AVAILABLE_SOUNDS.isEmpty()) {
            updateFromRegistry();
            return;
        }

        try (InputStream in = ParcoursRadiusConfigScreen.class.getResourceAsStream("/assets/poketunes/sounds.json")) {
            if (in != null) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (String key : json.keySet()) {
                    String fullId = "poketunes:" + key;
                    // The contains check keeps each id once, although several sources may report
                    // the same one.
                    if (!ALL_AVAILABLE_SOUNDS.contains(fullId)) ALL_AVAILABLE_SOUNDS.add(fullId);
                }
            }
        } catch (Throwable t) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", t);
        }

        try (InputStream in = ParcoursRadiusConfigScreen.class.getResourceAsStream("/assets/velneza/sounds.json")) {
            if (in != null) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (String key : json.keySet()) {
                    String fullId = "velneza:" + key;
                    if (!ALL_AVAILABLE_SOUNDS.contains(fullId)) ALL_AVAILABLE_SOUNDS.add(fullId);
                }
            }
        } catch (Throwable t) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", t);
        }

        updateFromRegistry();

        try {
            // Runs asynchronously, so ids it adds appear only on the next rebuild or frame; a
            // failed future is absorbed by exceptionally returning null.
            VelneZaMod.getNpcRestClient().fetchSounds()
                .thenAccept(list -> {
                    if (list != null) {
                        for (JsonObject obj : list) {
                            // Entries with no id, or with a JSON null id, are skipped.
                            if (obj.has("id") && !obj.get("id").isJsonNull()) {
                                String idStr = obj.get("id").getAsString();
                                if (!ALL_AVAILABLE_SOUNDS.contains(idStr)) ALL_AVAILABLE_SOUNDS.add(idStr);
                            }
                        }
                    }
                }).exceptionally(e -> null);
        } catch (Throwable ignored) {}
    }

    /**
     * Adds each registered sound id whose namespace is poketunes or velneza, or whose lowercased
     * path in any namespace contains one of the listed keywords; a path such as "music.menu"
     * qualifies through "music". Ids already present are not added again.
     */
    private void updateFromRegistry() {
        try {
            for (class_2960 id : class_7923.field_41172.method_10235()) {
                String idStr = id.toString();
                String path = id.method_12832().toLowerCase();
                String namespace = id.method_12836().toLowerCase();
                if ("poketunes".equals(namespace) || "velneza".equals(namespace) || 
                    path.contains("music") || path.contains("route") || path.contains("town") || 
                    path.contains("city") || path.contains("theme") || path.contains("battle")) {
                    if (!ALL_AVAILABLE_SOUNDS.contains(idStr)) {
                        ALL_AVAILABLE_SOUNDS.add(idStr);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void method_25426() {
        this.method_37067(); // Removes the previous widgets before rebuilding the layout.

        // cx and cy are the screen center; every widget position is an offset from it, matching
        // the offsets used in method_25394.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        boolean isEn = LanguageUtil.isEnglish();

        // The browser view replaces the tabs and the bottom row entirely, so its Close button is
        // its only way back.
        if (showMusicBrowser) {
            initMusicBrowserScreen(cx, cy, isEn);
            return;
        }

        int tabW = 105;
        int tabH = 20;
        int tabStartY = cy - 98;

        // Tab buttons stop any preview before switching, so a sound started on the playlist tab
        // does not keep playing on another tab.
        if (!transparentMode) {
            this.method_37063(new CadranButton(cx - 162, tabStartY, tabW, tabH,
                    class_2561.method_43470(isEn ? "⚙ General" : "⚙ Paramètres"),
                    btn -> { stopPreviewSound(); currentTab = 0; showMusicBrowser = false; this.method_25426(); }, ACCENT_CYAN, () -> currentTab == 0));

            // Counts are read at build time, so a tab label changes only when the screen rebuilds.
            int ringCount = VelneZaCommands.editingRings.size();
            this.method_37063(new CadranButton(cx - 52, tabStartY, tabW, tabH,
                    class_2561.method_43470(isEn ? "⭕ Rings (" + ringCount + ")" : "⭕ Anneaux (" + ringCount + ")"),
                    btn -> { stopPreviewSound(); currentTab = 1; showMusicBrowser = false; this.method_25426(); }, ACCENT_GREEN, () -> currentTab == 1));

            int musicCount = VelneZaCommands.editingPlaylist.size();
            this.method_37063(new CadranButton(cx + 57, tabStartY, tabW, tabH,
                    class_2561.method_43470("🎵 Playlist (" + musicCount + ")"),
                    btn -> { stopPreviewSound(); currentTab = 2; showMusicBrowser = false; this.method_25426(); }, ACCENT_PURPLE, () -> currentTab == 2));
        }

        if (currentTab == 0) {
            initSettingsTab(cx, cy, isEn);
        } else if (currentTab == 1) {
            initRingsTab(cx, cy, isEn);
        } else if (currentTab == 2) {
            initPlaylistTab(cx, cy, isEn);
        }

        int bottomBtnY = cy + 85;
        int bottomBtnW = 104;
        int bottomBtnH = 20;

        // The label uses the session state at build time, but the click handler checks
        // PokeKartEditSession.isActive() again, so the target screen matches the state at the
        // moment of the click.
        boolean pokeKartSession = PokeKartEditSession.isActive();
        this.method_37063(new CadranButton(
                cx - 162, bottomBtnY, bottomBtnW, bottomBtnH,
                class_2561.method_43470(pokeKartSession
                        ? (isEn ? "🏎 PokeKart Menu" : "🏎 Menu PokeKart")
                        : (isEn ? "📋 Courses Menu" : "📋 Menu Parcours")),
                btn -> {
                    stopPreviewSound();
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(PokeKartEditSession.isActive()
                                ? new AdminPokeKartEditScreen(null, null, true)
                                : new AdminParcoursListScreen());
                    }
                }, ACCENT_BLUE));

        this.method_37063(new CadranButton(cx - 52, bottomBtnY, bottomBtnW, bottomBtnH,
                class_2561.method_43470(isEn ? "✔ Done" : "✔ Terminé"),
                btn -> this.method_25419(), ACCENT_GREEN));

        this.method_37063(new CadranButton(cx + 58, bottomBtnY, bottomBtnW, bottomBtnH,
                class_2561.method_43470(transparentMode ? (isEn ? "👁 Show BG" : "👁 Fond visible") : (isEn ? "👁 Clear View" : "👁 Vue libre")),
                btn -> {
                    // Flips the static flag, posts a status line and rebuilds, so the tab row and
                    // this button's own label and accent are recreated.
                    transparentMode = !transparentMode;
                    setStatus(transparentMode ? (isEn ? "§aClear view enabled: background hidden" : "§aVue libre activée : arrière-plan masqué") : (isEn ? "§7Full menu restored" : "§7Menu complet réaffiché"));
                    method_25426();
                }, transparentMode ? ACCENT_GREEN : ACCENT_CYAN, () -> transparentMode));
    }

    /**
     * Adds four radius step buttons, a leaderboard reset button and six color buttons. The radius
     * buttons do not rebuild, because the value appears only in a label that method_25394 reads on
     * every frame.
     */
    private void initSettingsTab(int cx, int cy, boolean isEn) {
        this.method_37063(new CadranButton(
                cx - 80, cy - 35, 38, 20,
                class_2561.method_43470("-1.0m"),
                btn -> {
                    float val = ParcoursEditMode.getCurrentRadius();
                    // The 1.0 step is applied only above 1.0 and is floored at 0.5: 1.3 becomes
                    // 0.5, and at exactly 1.0 the press does nothing.
                    if (val > 1.0f) ParcoursEditMode.setCurrentRadius(Math.max(0.5f, val - 1.0f));
                }, ACCENT_CYAN));

        this.method_37063(new CadranButton(
                cx - 38, cy - 35, 38, 20,
                class_2561.method_43470("-0.1m"),
                btn -> {
                    float val = ParcoursEditMode.getCurrentRadius();
                    // Rounds to tenths so float steps stay on clean values: 3.0 becomes 2.9.
                    if (val > 0.5f) ParcoursEditMode.setCurrentRadius(Math.max(0.5f, Math.round((val - 0.1f) * 10f) / 10f));
                }, ACCENT_CYAN));

        this.method_37063(new CadranButton(
                cx + 2, cy - 35, 38, 20,
                class_2561.method_43470("+0.1m"),
                btn -> {
                    float val = ParcoursEditMode.getCurrentRadius();
                    // Applied only below 20 and rounded to tenths: 3.0 becomes 3.1.
                    if (val < 20.0f) ParcoursEditMode.setCurrentRadius(Math.round((val + 0.1f) * 10f) / 10f);
                }, ACCENT_CYAN));

        this.method_37063(new CadranButton(
                cx + 44, cy - 35, 38, 20,
                class_2561.method_43470("+1.0m"),
                btn -> {
                    float val = ParcoursEditMode.getCurrentRadius();
                    // Capped at 20: 19.5 becomes 20.0.
                    if (val < 20.0f) ParcoursEditMode.setCurrentRadius(Math.min(20.0f, val + 1.0f));
                }, ACCENT_CYAN));

        this.method_37063(new CadranButton(cx - 85, cy + 32, 170, 20,
                class_2561.method_43470(isEn ? "§cReset Leaderboard" : "§cRéinitialiser le classement"),
                btn -> {
                    // A reset needs a loaded course name. The BackendApi callback only sets a
                    // status line, which the render shows for three seconds.
                    String name = VelneZaCommands.editingName;
                    if (name != null && !name.isEmpty()) {
                        BackendApi.resetParcoursLeaderboard(name, success -> {
                            if (success) {
                                setStatus(isEn ? "§aLeaderboard reset!" : "§aClassement réinitialisé !");
                            } else {
                                setStatus(isEn ? "§cReset failed!" : "§cÉchec du reset !");
                            }
                        });
                    } else {
                        setStatus(isEn ? "§cNo parcours loaded!" : "§cAucun parcours en édition !");
                    }
                }, ACCENT_RED));

        // Color buttons store a lowercase name in VelneZaCommands.editingRingColor, which is the
        // color given to newly added rings, and rebuild so the selection bar moves. The English
        // "Gold" button stores "yellow".
        this.method_37063(new CadranButton(cx - 110, cy + 5, 34, 18,
                class_2561.method_43470(isEn ? "Green" : "Vert"),
                btn -> {
                    VelneZaCommands.editingRingColor = "green";
                    this.method_25426();
                }, ACCENT_GREEN, () -> "green".equalsIgnoreCase(VelneZaCommands.editingRingColor)));

        this.method_37063(new CadranButton(cx - 73, cy + 5, 36, 18,
                class_2561.method_43470("Orange"),
                btn -> {
                    VelneZaCommands.editingRingColor = "orange";
                    this.method_25426();
                }, 0xFFF97316, () -> "orange".equalsIgnoreCase(VelneZaCommands.editingRingColor)));

        this.method_37063(new CadranButton(cx - 34, cy + 5, 34, 18,
                class_2561.method_43470(isEn ? "Gold" : "Jaune"),
                btn -> {
                    VelneZaCommands.editingRingColor = "yellow";
                    this.method_25426();
                }, ACCENT_GOLD, () -> "yellow".equalsIgnoreCase(VelneZaCommands.editingRingColor)));

        this.method_37063(new CadranButton(cx + 3, cy + 5, 38, 18,
                class_2561.method_43470(isEn ? "Brown" : "Marron"),
                btn -> {
                    VelneZaCommands.editingRingColor = "brown";
                    this.method_25426();
                }, 0xFFB45309, () -> "brown".equalsIgnoreCase(VelneZaCommands.editingRingColor)));

        this.method_37063(new CadranButton(cx + 44, cy + 5, 34, 18,
                class_2561.method_43470(isEn ? "Purple" : "Violet"),
                btn -> {
                    VelneZaCommands.editingRingColor = "purple";
                    this.method_25426();
                }, ACCENT_PURPLE, () -> "purple".equalsIgnoreCase(VelneZaCommands.editingRingColor)));

        this.method_37063(new CadranButton(cx + 81, cy + 5, 32, 18,
                class_2561.method_43470(isEn ? "Blue" : "Bleu"),
                btn -> {
                    VelneZaCommands.editingRingColor = "blue";
                    this.method_25426();
                }, ACCENT_BLUE, () -> "blue".equalsIgnoreCase(VelneZaCommands.editingRingColor)));
    }

    /**
     * Works in two modes chosen by editingSingleRing. List mode shows four rings per page with
     * reorder, color, edit and delete buttons; edit mode shows step buttons for x, y, z, radius
     * and yaw of the ring at selectedRingIndex. All edits change VelneZaCommands.editingRings in
     * place and then rebuild.
     */
    private void initRingsTab(int cx, int cy, boolean isEn) {
        List<Map<String, Object>> rings = VelneZaCommands.editingRings;

        if (!editingSingleRing) {
            this.method_37063(new CadranButton(cx - 162, cy - 72, 126, 19,
                    class_2561.method_43470(isEn ? "§a+ Add Ring at Pos" : "§a+ Anneau à ma pos"),
                    btn -> {
                        // Adds a ring only when a player exists. The position is rounded to
                        // hundredths (12.3456 becomes 12.35), yaw and pitch are stored unrounded,
                        // and the radius comes from the settings tab default.
                        if (class_310.method_1551().field_1724 != null) {
                            class_243 pos = class_310.method_1551().field_1724.method_19538();
                            float yaw = class_310.method_1551().field_1724.method_36454();
                            float pitch = class_310.method_1551().field_1724.method_36455();

                            Map<String, Object> newRing = new HashMap<>();
                            newRing.put("x", (double) Math.round(pos.field_1352 * 100.0) / 100.0);
                            newRing.put("y", (double) Math.round(pos.field_1351 * 100.0) / 100.0);
                            newRing.put("z", (double) Math.round(pos.field_1350 * 100.0) / 100.0);
                            newRing.put("radius", (double) ParcoursEditMode.getCurrentRadius());
                            newRing.put("yawDeg", (double) yaw);
                            newRing.put("pitchDeg", (double) pitch);
                            // Falls back to "green" when no color has been chosen.
                            newRing.put("color", (VelneZaCommands.editingRingColor != null ? VelneZaCommands.editingRingColor : "green"));
                            rings.add(newRing);
                            this.method_25426();
                        }
                    }, ACCENT_GREEN));

            this.method_37063(new CadranButton(cx + 70, cy - 72, 92, 19,
                    class_2561.method_43470(isEn ? "§c🗑 Clear All" : "§c🗑 Effacer tout"),
                    btn -> {
                        rings.clear();
                        this.method_25426();
                    }, ACCENT_RED));

            // With no rings only the add and clear buttons exist; the empty message is drawn by
            // method_25394.
            if (rings.isEmpty()) return;

            int pageSize = 4;
            // Four rings per page: 9 rings give ceil(9/4) = 3 pages, and the last page starts at
            // index 8 with one row. The page is clamped here, so deleting rings on the last page
            // cannot leave the page number past the end.
            int maxPages = Math.max(1, (int) Math.ceil((double) rings.size() / pageSize));
            if (ringsListPage >= maxPages) ringsListPage = maxPages - 1;
            if (ringsListPage < 0) ringsListPage = 0;

            // The arrows exist only when there is more than one page; the lambdas capture
            // maxPages, and each change rebuilds them with a fresh value.
            if (rings.size() > pageSize) {
                this.method_37063(new CadranButton(cx - 30, cy - 72, 22, 19,
                        class_2561.method_43470("◀"),
                        btn -> {
                            if (ringsListPage > 0) {
                                ringsListPage--;
                                this.method_25426();
                            }
                        }, ACCENT_CYAN));
                this.method_37063(new CadranButton(cx + 42, cy - 72, 22, 19,
                        class_2561.method_43470("▶"),
                        btn -> {
                            if (ringsListPage < maxPages - 1) {
                                ringsListPage++;
                                this.method_25426();
                            }
                        }, ACCENT_CYAN));
            }

            int startIdx = ringsListPage * pageSize;
            for (int i = 0; i < pageSize && (startIdx + i) < rings.size(); i++) {
                // globalIdx indexes the whole list, so the row buttons act on the right ring on
                // later pages.
                final int globalIdx = startIdx + i;
                Map<String, Object> r = rings.get(globalIdx);
                int itemY = cy - 48 + i * 26;

                this.method_37063(new CadranButton(cx - 162, itemY, 18, 20, class_2561.method_43470("▲"),
                        btn -> {
                            if (globalIdx > 0) {
                                // Swapping adjacent entries changes the ring order, and
                                // method_25394 labels index 0 as the start ring. The first ring's
                                // up press and the last ring's down press do nothing.
                                Collections.swap(rings, globalIdx, globalIdx - 1);
                                this.method_25426();
                            }
                        }, ACCENT_SLATE));
                this.method_37063(new CadranButton(cx - 142, itemY, 18, 20, class_2561.method_43470("▼"),
                        btn -> {
                            if (globalIdx < rings.size() - 1) {
                                Collections.swap(rings, globalIdx, globalIdx + 1);
                                this.method_25426();
                            }
                        }, ACCENT_SLATE));

                String currColor = (String) r.getOrDefault("color", "green");
                String badge = getRingColorBadge(currColor, isEn);
                this.method_37063(new CadranButton(cx + 10, itemY, 70, 20, class_2561.method_43470(badge),
                        btn -> {
                            cycleRingColor(r);
                        }, ACCENT_GOLD));

                this.method_37063(new CadranButton(cx + 84, itemY, 52, 20, class_2561.method_43470(isEn ? "\u270f Edit" : "\u270f\ufe0f Éditer"),
                        btn -> {
                            selectedRingIndex = globalIdx;
                            editingSingleRing = true;
                            this.method_25426();
                        }, ACCENT_CYAN));

                this.method_37063(new CadranButton(cx + 140, itemY, 22, 20, class_2561.method_43470("❌"),
                        btn -> {
                            // Removal shifts later rings down by one; selectedRingIndex moves back
                            // only if it now points past the end.
                            rings.remove(globalIdx);
                            if (selectedRingIndex >= rings.size() && selectedRingIndex > 0) selectedRingIndex--;
                            this.method_25426();
                        }, ACCENT_RED));
            }

        } else {
            // An empty list cannot be edited, so the view returns to list mode and rebuilds.
            if (rings.isEmpty()) {
                editingSingleRing = false;
                method_25426();
                return;
            }
            // Clamps a stale index: with 3 rings, an index of 5 becomes 2.
            if (selectedRingIndex < 0) selectedRingIndex = 0;
            if (selectedRingIndex >= rings.size()) selectedRingIndex = rings.size() - 1;
            Map<String, Object> r = rings.get(selectedRingIndex);

            this.method_37063(new CadranButton(cx - 162, cy - 72, 58, 19,
                    class_2561.method_43470(isEn ? "◀ Back" : "◀ Liste"),
                    btn -> {
                        editingSingleRing = false;
                        this.method_25426();
                    }, ACCENT_CYAN));

            this.method_37063(new CadranButton(cx - 100, cy - 72, 50, 19,
                    class_2561.method_43470("◀ " + (isEn ? "Prev" : "Préc.")),
                    btn -> {
                        if (selectedRingIndex > 0) {
                            selectedRingIndex--;
                            this.method_25426();
                        }
                    }, ACCENT_SLATE));

            this.method_37063(new CadranButton(cx - 46, cy - 72, 50, 19,
                    class_2561.method_43470((isEn ? "Next" : "Suiv.") + " ▶"),
                    btn -> {
                        if (selectedRingIndex < rings.size() - 1) {
                            selectedRingIndex++;
                            this.method_25426();
                        }
                    }, ACCENT_SLATE));

            this.method_37063(new CadranButton(cx + 8, cy - 72, 64, 19,
                    class_2561.method_43470("§c❌ " + (isEn ? "Delete" : "Suppr.")),
                    btn -> {
                        if (!rings.isEmpty()) {
                            // Deletes the shown ring. The next ring moves into the same index, or
                            // the index steps back when the last ring was removed, and an emptied
                            // list returns to list mode.
                            rings.remove(selectedRingIndex);
                            if (selectedRingIndex >= rings.size() && selectedRingIndex > 0) selectedRingIndex--;
                            if (rings.isEmpty()) editingSingleRing = false;
                            this.method_25426();
                        }
                    }, ACCENT_RED));

            String currCol = (String) r.getOrDefault("color", "green");
            String colBadge = getRingColorBadge(currCol, isEn);
            this.method_37063(new CadranButton(cx + 76, cy - 72, 86, 19, class_2561.method_43470(colBadge),
                    btn -> {
                        cycleRingColor(r);
                    }, ACCENT_GOLD));

            // Four button columns 50 pixels apart and 46 wide. Each row of four maps to one ring
            // key passed to adjustRingCoord, and method_25394 draws the matching value at cx - 158
            // on the same row.
            int colBtn1 = cx - 38;
            int colBtn2 = cx + 12;
            int colBtn3 = cx + 62;
            int colBtn4 = cx + 112;
            int btnW = 46;
            int btnH = 16;

            this.method_37063(new CadranButton(colBtn1, cy - 34, btnW, btnH, class_2561.method_43470("-1m"), btn -> adjustRingCoord("x", -1.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn2, cy - 34, btnW, btnH, class_2561.method_43470("-0.1"), btn -> adjustRingCoord("x", -0.1), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn3, cy - 34, btnW, btnH, class_2561.method_43470("+0.1"), btn -> adjustRingCoord("x", 0.1), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn4, cy - 34, btnW, btnH, class_2561.method_43470("+1m"), btn -> adjustRingCoord("x", 1.0), ACCENT_CYAN));

            this.method_37063(new CadranButton(colBtn1, cy - 15, btnW, btnH, class_2561.method_43470("-1m"), btn -> adjustRingCoord("y", -1.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn2, cy - 15, btnW, btnH, class_2561.method_43470("-0.1"), btn -> adjustRingCoord("y", -0.1), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn3, cy - 15, btnW, btnH, class_2561.method_43470("+0.1"), btn -> adjustRingCoord("y", 0.1), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn4, cy - 15, btnW, btnH, class_2561.method_43470("+1m"), btn -> adjustRingCoord("y", 1.0), ACCENT_CYAN));

            this.method_37063(new CadranButton(colBtn1, cy + 4, btnW, btnH, class_2561.method_43470("-1m"), btn -> adjustRingCoord("z", -1.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn2, cy + 4, btnW, btnH, class_2561.method_43470("-0.1"), btn -> adjustRingCoord("z", -0.1), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn3, cy + 4, btnW, btnH, class_2561.method_43470("+0.1"), btn -> adjustRingCoord("z", 0.1), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn4, cy + 4, btnW, btnH, class_2561.method_43470("+1m"), btn -> adjustRingCoord("z", 1.0), ACCENT_CYAN));

            // Radius moves in half and whole meters; adjustRingCoord keeps it at 0.5 or more.
            this.method_37063(new CadranButton(colBtn1, cy + 23, btnW, btnH, class_2561.method_43470("-1.0m"), btn -> adjustRingCoord("radius", -1.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn2, cy + 23, btnW, btnH, class_2561.method_43470("-0.5m"), btn -> adjustRingCoord("radius", -0.5), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn3, cy + 23, btnW, btnH, class_2561.method_43470("+0.5m"), btn -> adjustRingCoord("radius", 0.5), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn4, cy + 23, btnW, btnH, class_2561.method_43470("+1.0m"), btn -> adjustRingCoord("radius", 1.0), ACCENT_CYAN));

            // Yaw moves in 15 and 45 degree steps with no wrapping, so 170 plus 45 is stored as
            // 215.
            this.method_37063(new CadranButton(colBtn1, cy + 42, btnW, btnH, class_2561.method_43470("-45°"), btn -> adjustRingCoord("yawDeg", -45.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn2, cy + 42, btnW, btnH, class_2561.method_43470("-15°"), btn -> adjustRingCoord("yawDeg", -15.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn3, cy + 42, btnW, btnH, class_2561.method_43470("+15°"), btn -> adjustRingCoord("yawDeg", 15.0), ACCENT_CYAN));
            this.method_37063(new CadranButton(colBtn4, cy + 42, btnW, btnH, class_2561.method_43470("+45°"), btn -> adjustRingCoord("yawDeg", 45.0), ACCENT_CYAN));
        }
    }

    /**
     * Adds delta to one numeric entry of the selected ring and rounds to hundredths, so repeated
     * 0.1 steps stay clean: 10.0 plus 0.1 three times gives 10.3. A missing key starts from 0.0,
     * and radius is floored at 0.5, so 1.0 minus 1.0 stores 0.5. The stored value is always a
     * Double, whatever Number type the map held before.
     */
    private void adjustRingCoord(String key, double delta) {
        List<Map<String, Object>> rings = VelneZaCommands.editingRings;
        // Returns without change when the index no longer points to a ring.
        if (selectedRingIndex < 0 || selectedRingIndex >= rings.size()) return;

        Map<String, Object> r = rings.get(selectedRingIndex);
        double cur = ((Number) r.getOrDefault(key, 0.0)).doubleValue();
        double updated = Math.round((cur + delta) * 100.0) / 100.0;

        if ("radius".equals(key)) {
            updated = Math.max(0.5, updated);
        }
        r.put(key, updated);
        this.method_25426();
    }

    /**
     * Adds a button that opens ParcoursMusicBrowserScreen with this screen as its parent, plus
     * reorder, preview and remove buttons for each track. Only the first four tracks get rows, and
     * method_25394 applies the same limit of four to the labels.
     */
    private void initPlaylistTab(int cx, int cy, boolean isEn) {
        List<String> playlist = VelneZaCommands.editingPlaylist;

        this.method_37063(new CadranButton(cx - 90, cy - 68, 180, 19,
                class_2561.method_43470("§a🎵 + " + (isEn ? "Add Music Track" : "Ajouter une musique")),
                btn -> {
                    stopPreviewSound();
                    if (this.field_22787 != null) {
                        // The callback adds a track id only if the playlist lacks it, so each id
                        // appears once.
                        this.field_22787.method_1507(new ParcoursMusicBrowserScreen(this, soundId -> {
                            if (!VelneZaCommands.editingPlaylist.contains(soundId)) {
                                VelneZaCommands.editingPlaylist.add(soundId);
                                setStatus(isEn ? "§aAdded!" : "§aAjouté !");
                            }
                        }, true));
                    }
                }, ACCENT_GREEN));

        int startY = cy - 42;
        int maxVisible = 4;
        for (int i = 0; i < Math.min(maxVisible, playlist.size()); i++) {
            final int index = i;
            String trackId = playlist.get(index);

            int itemY = startY + i * 22;

            this.method_37063(new CadranButton(cx - 152, itemY, 18, 18, class_2561.method_43470("▲"),
                    btn -> {
                        if (index > 0) {
                            Collections.swap(playlist, index, index - 1);
                            this.method_25426();
                        }
                    }, ACCENT_SLATE));
            this.method_37063(new CadranButton(cx - 132, itemY, 18, 18, class_2561.method_43470("▼"),
                    btn -> {
                        if (index < playlist.size() - 1) {
                            Collections.swap(playlist, index, index + 1);
                            this.method_25426();
                        }
                    }, ACCENT_SLATE));

            // isPreviewing is fixed when the row is built; the press toggles playback and then
            // rebuilds, so the icon and accent show the new state.
            boolean isPreviewing = trackId.equals(previewingSoundId);
            this.method_37063(new CadranButton(cx - 112, itemY, 18, 18,
                    class_2561.method_43470(isPreviewing ? "§c⏹" : "§a▶"),
                    btn -> {
                        if (isPreviewing) stopPreviewSound();
                        else playPreviewSound(trackId);
                        this.method_25426();
                    }, isPreviewing ? ACCENT_RED : ACCENT_GREEN));

            this.method_37063(new CadranButton(cx + 128, itemY, 22, 18,
                    class_2561.method_43470("§c✖"),
                    btn -> {
                        // Removal by index shifts later tracks up, and the rebuild captures fresh
                        // indices so the buttons stay aligned with the list.
                        playlist.remove(index);
                        this.method_25426();
                    }, ACCENT_RED));
        }
    }

    /**
     * Lays out the browser: a search box, ten rows of filtered sounds per page, paging buttons and
     * a close button. loadAvailableSounds runs on every rebuild, so each keystroke in the search
     * box also rescans the registry.
     */
    private void initMusicBrowserScreen(int cx, int cy, boolean isEn) {
        loadAvailableSounds();

        // The search box is created once and kept across rebuilds, so the typed text and the
        // listener survive; later rebuilds only move it to the new center. It is registered as a
        // selectable child rather than a drawable one, and method_25394 draws it separately.
        if (searchBox == null) {
            searchBox = new class_342(this.field_22793, cx - 120, cy - 92, 240, 14, class_2561.method_43470("Search"));
            // Each change stores the query, goes back to the first page, stops any preview and
            // rebuilds the rows.
            searchBox.method_1863(query -> {
                musicSearchQuery = query;
                musicBrowserPage = 0;
                stopPreviewSound();
                this.method_25426();
            });
        } else {
            searchBox.method_46421(cx - 120);
            searchBox.method_46419(cy - 92);
        }
        this.method_25429(searchBox);

        List<String> filtered = getFilteredSounds();
        int pageSize = 10;
        int maxPages = Math.max(1, (int) Math.ceil((double) filtered.size() / pageSize));
        // Only the upper bound is clamped: 23 matches give 3 pages, so a page index of 5 left over
        // from a broader search drops to 2.
        if (musicBrowserPage >= maxPages) musicBrowserPage = maxPages - 1;

        this.method_37063(new CadranButton(cx - 150, cy + 85, 48, 16,
                class_2561.method_43470("◀ " + (isEn ? "Prev" : "Préc.")),
                btn -> {
                    if (musicBrowserPage > 0) {
                        stopPreviewSound();
                        musicBrowserPage--;
                        this.method_25426();
                    }
                }, ACCENT_CYAN));

        this.method_37063(new CadranButton(cx + 102, cy + 85, 48, 16,
                class_2561.method_43470((isEn ? "Next" : "Suiv.") + " ▶"),
                btn -> {
                    if (musicBrowserPage < maxPages - 1) {
                        stopPreviewSound();
                        musicBrowserPage++;
                        this.method_25426();
                    }
                }, ACCENT_CYAN));

        this.method_37063(new CadranButton(cx - 40, cy + 85, 80, 16,
                class_2561.method_43470(isEn ? "§c✖ Close" : "§c✖ Fermer"),
                btn -> {
                    stopPreviewSound();
                    showMusicBrowser = false;
                    this.method_25426();
                }, ACCENT_RED));

        int startY = cy - 74;
        int startIndex = musicBrowserPage * pageSize;
        for (int i = 0; i < pageSize && (startIndex + i) < filtered.size(); i++) {
            final String soundId = filtered.get(startIndex + i);
            int itemY = startY + i * 15;

            boolean isPreviewing = soundId.equals(previewingSoundId);
            this.method_37063(new CadranButton(cx - 150, itemY, 20, 13,
                    class_2561.method_43470(isPreviewing ? "§c⏹" : "§a▶"),
                    btn -> {
                        if (isPreviewing) stopPreviewSound();
                        else playPreviewSound(soundId);
                        this.method_25426();
                    }, isPreviewing ? ACCENT_RED : ACCENT_GREEN));

            // Adds the sound to the shared playlist once; pressing it for an id already listed
            // does nothing and sets no status.
            this.method_37063(new CadranButton(cx + 130, itemY, 20, 13,
                    class_2561.method_43470("+"),
                    btn -> {
                        if (!VelneZaCommands.editingPlaylist.contains(soundId)) {
                            VelneZaCommands.editingPlaylist.add(soundId);
                            setStatus(isEn ? "§aAdded!" : "§aAjouté !");
                        }
                    }, ACCENT_GREEN));
        }
    }

    /**
     * Returns a new list, so callers can index into it while the shared list grows. An empty or
     * blank query keeps every id; otherwise the trimmed query is matched case-insensitively as a
     * substring, so "Route" matches "poketunes:route_1".
     */
    private List<String> getFilteredSounds() {
        List<String> list = new ArrayList<>();
        String q = musicSearchQuery == null ? "" : musicSearchQuery.toLowerCase().trim();
        for (String s : ALL_AVAILABLE_SOUNDS) {
            if (!q.isEmpty() && !s.toLowerCase().contains(q)) continue;
            list.add(s);
        }
        return list;
    }

    /**
     * Stops any current preview first, so only one plays at a time. previewingSoundId is set
     * before playback, so stopPreviewSound still calls stopActions even when playById returns
     * null; if playback throws, both fields are cleared and the row shows play again.
     */
    private void playPreviewSound(String soundId) {
        stopPreviewSound();
        if (soundId == null || soundId.trim().isEmpty()) {
            this.previewingSoundId = null;
            return;
        }
        try {
            this.previewingSoundId = soundId;
            class_1113 inst = SoundManager.playById(soundId.trim(), 1.0f, "ONE_SHOT", 0f, 0f);
            if (inst != null) {
                this.previewInstance = inst;
            }
        } catch (Throwable ignored) {
            this.previewingSoundId = null;
            this.previewInstance = null;
        }
    }

    /**
     * Undoes both ways a preview can run: SoundManager.stopActions when an id is set, and stopping
     * the stored instance through the client's sound manager when one exists. Each call has its
     * own guard, and both fields end up null whatever fails.
     */
    private void stopPreviewSound() {
        if (previewingSoundId != null) {
            try {
                SoundManager.stopActions();
            } catch (Throwable ignored) {}
        }
        if (previewInstance != null) {
            try {
                class_310 mc = class_310.method_1551();
                if (mc != null && mc.method_1483() != null) {
                    mc.method_1483().method_4870(previewInstance);
                }
            } catch (Throwable ignored) {}
            previewInstance = null;
        }
        previewingSoundId = null;
    }

    /**
     * Stamps the time that method_25394 uses to expire the message after 3000 ms.
     */
    private void setStatus(String msg) {
        this.statusMsg = msg;
        this.statusMsgTime = System.currentTimeMillis();
    }

    private String getShortTrackName(String trackId) {
        // Returns an empty string for null, so the render can add it to a label as-is.
        if (trackId == null) return "";
        String s = trackId;
        // The text after the last '/' is kept first, then the text after the first ':'.
        // "poketunes:music/route_1" becomes "route_1", and "velneza:battle_theme" becomes
        // "battle_theme".
        if (s.contains("/")) s = s.substring(s.lastIndexOf('/') + 1);
        if (s.contains(":")) s = s.substring(s.indexOf(':') + 1);
        // Names longer than 28 characters are cut to 25 plus "...", which keeps the result at 28
        // characters.
        if (s.length() > 28) s = s.substring(0, 25) + "...";
        return s;
    }

    @Override
    public void method_25419() {
        // Stops the preview so it does not outlive the screen, then shows parent through this
        // screen's client or, when that is unset, the global client instance.
        stopPreviewSound();
        class_310 mc = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (mc != null) {
            mc.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Draws in layers: panel, tab text, status line, then every drawable child. Widgets come
        // last so they sit above the panel.
        method_25420(ctx, mouseX, mouseY, delta);
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        boolean isEn = LanguageUtil.isEnglish();

        if (showMusicBrowser) {
            // The shadow is offset 6 pixels and is 12 pixels smaller than the panel in each
            // direction, so it shows only along the bottom and right edges.
            ModernRenderer.drawShadow(ctx, cx - 165 + 6, cy - 115 + 6, 318, 225, 10, 0x80000000);
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx - 165, cy - 115, 330, 225, 8, 0xF00D1322, 0x4038BDF8, 1);
            ctx.method_25294(cx - 165 + 10, cy - 115, cx + 165 - 10, cy - 115 + 1, ACCENT_GOLD);

            ctx.method_27534(this.field_22793, class_2561.method_43470("§e§l🎵 SÉLECTEUR DE MUSIQUES"), cx, cy - 106, 0xFFFFFFFF);
            if (searchBox != null) {
                searchBox.method_25394(ctx, mouseX, mouseY, delta);
            }

            List<String> filtered = getFilteredSounds();
            int pageSize = 10;
            int maxPages = Math.max(1, (int) Math.ceil((double) filtered.size() / pageSize));
            // The page count comes from the same filter and page size as in method_25426, so it
            // matches the rows built there.
            ctx.method_27534(this.field_22793, class_2561.method_43470("§7Page " + (musicBrowserPage + 1) + " / " + maxPages + " (" + filtered.size() + " musiques)"), cx, cy + 74, 0xFFFFFFFF);

            int startY = cy - 74;
            int startIndex = musicBrowserPage * pageSize;
            for (int i = 0; i < pageSize && (startIndex + i) < filtered.size(); i++) {
                String soundId = filtered.get(startIndex + i);
                String shortName = getShortTrackName(soundId);
                // Names start at cx - 124, between the play button at cx - 150 and the add button
                // at cx + 130, and each row sits 2 pixels inside its 13-pixel buttons.
                ctx.method_25303(this.field_22793, "§f" + shortName, cx - 124, startY + i * 15 + 2, 0xFFFFFFFF);
            }

        } else {
            if (!transparentMode) {
                ModernRenderer.drawShadow(ctx, cx - 165 + 6, cy - 105 + 6, 318, 218, 10, 0x80000000);
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx - 165, cy - 105, 330, 218, 8, 0xF00D1322, 0x4038BDF8, 1);
                ctx.method_25294(cx - 165 + 10, cy - 105, cx + 165 - 10, cy - 105 + 1, ACCENT_GREEN);
                ctx.method_25294(cx - 160, cy - 75, cx + 160, cy - 74, 0x2038BDF8);
            }

            if (currentTab == 0) {
                // The title falls back from the display name to the internal name, then to the
                // literal "Parcours".
                String courseTitle = VelneZaCommands.editingDisplayName;
                if (courseTitle == null || courseTitle.isEmpty()) {
                    courseTitle = VelneZaCommands.editingName;
                }
                if (courseTitle == null || courseTitle.isEmpty()) {
                    courseTitle = "Parcours";
                }
                if (!transparentMode) {
                    ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§a§l✈ PARCOURS GENERAL SETTINGS" : "§a§l✈ PARAMÈTRES GÉNÉRAUX DU PARCOURS"), cx, cy - 72, 0xFFFFFFFF);
                }
                ctx.method_27534(this.field_22793, class_2561.method_43470("§fParcours : §e" + courseTitle), cx, cy - 56, 0xFFFFFFFF);
                ctx.method_27534(this.field_22793, class_2561.method_43470((isEn ? "Default Placement Radius: §e" : "Rayon de placement par défaut : §e") + ParcoursEditMode.getCurrentRadius() + "m"), cx, cy - 40, 0xFFFFFFFF);
                ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "Ring Color:" : "Couleur des anneaux :"), cx, cy - 5, 0xFFFFFFFF);

            } else if (currentTab == 1) {
                List<Map<String, Object>> rings = VelneZaCommands.editingRings;
                if (rings.isEmpty()) {
                    ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§cAucun anneau placé !" : "§cAucun anneau placé !"), cx, cy - 10, 0xFFFFFFFF);
                } else {
                    if (!editingSingleRing) {
                        if (!transparentMode) {
                            ctx.method_27534(this.field_22793, class_2561.method_43470("§e§l" + (isEn ? "RINGS LIST (" + rings.size() + ")" : "LISTE DES ANNEAUX (" + rings.size() + ")")), cx, cy - 88, 0xFFFFFFFF);
                        }
                        int pageSize = 4;
                        int maxPages2 = Math.max(1, (int) Math.ceil((double) rings.size() / pageSize));
                        // Uses the same four-per-page clamp as initRingsTab, so the labels and the
                        // buttons address the same rings.
                        if (ringsListPage >= maxPages2) ringsListPage = maxPages2 - 1;
                        if (ringsListPage < 0) ringsListPage = 0;

                        if (rings.size() > pageSize) {
                            ctx.method_27534(this.field_22793, class_2561.method_43470("§7Page " + (ringsListPage + 1) + "/" + maxPages2), cx + 8, cy - 67, 0xFFFFFFFF);
                        }

                        int startIdx = ringsListPage * pageSize;
                        for (int i = 0; i < pageSize && (startIdx + i) < rings.size(); i++) {
                            int globalIdx = startIdx + i;
                            Map<String, Object> r = rings.get(globalIdx);
                            int itemY = cy - 48 + i * 26;
                            
                            // Gives a ring the id "R" + (index + 1) the first time it is drawn and
                            // stores it in the map, so the id stays with the ring after
                            // reordering: the first ring drawn gets "R1", and if it moves to index
                            // 2 it still shows R1 under the label #2.
                            String ringId = (String) r.getOrDefault("id", "R" + (globalIdx + 1));
                            r.putIfAbsent("id", ringId);

                            // Index 0 is labeled as the start ring; labels count from 0, while
                            // default ids count from 1.
                            String label = (globalIdx == 0) 
                                ? (isEn ? "§a§l#0 (Start) §b[" + ringId + "]" : "§a§l#0 (Départ) §b[" + ringId + "]") 
                                : "§e#" + globalIdx + " §b[" + ringId + "]";
                            // Uses 3.0 for display when no radius is stored; the map is not
                            // changed.
                            double rad = ((Number) r.getOrDefault("radius", 3.0)).doubleValue();
                            ctx.method_25303(this.field_22793, label, cx - 120, itemY + 5, 0xFFFFFFFF);
                            ctx.method_25303(this.field_22793, String.format(Locale.US, "§7(r = %.1fm)", rad), cx - 50, itemY + 5, 0xFFAAAAAA);
                        }
                    } else {
                        if (selectedRingIndex < 0) selectedRingIndex = 0;
                        if (selectedRingIndex >= rings.size()) selectedRingIndex = rings.size() - 1;
                        Map<String, Object> r = rings.get(selectedRingIndex);

                        String ringId = (String) r.getOrDefault("id", "R" + (selectedRingIndex + 1));
                        r.putIfAbsent("id", ringId);

                        String ringBadge = (selectedRingIndex == 0)
                            ? (isEn ? "§a§l★ START RING (#0) §b[" + ringId + "]" : "§a§l★ CERCLE DE DÉPART (#0) §b[" + ringId + "]")
                            : (isEn ? "§e§lRing #" + selectedRingIndex + " §b[" + ringId + "]" : "§e§lAnneau #" + selectedRingIndex + " §b[" + ringId + "]");

                        ctx.method_27534(this.field_22793, class_2561.method_43470(ringBadge), cx, cy - 49, 0xFFFFFFFF);

                        double x = ((Number) r.getOrDefault("x", 0.0)).doubleValue();
                        double y = ((Number) r.getOrDefault("y", 0.0)).doubleValue();
                        double z = ((Number) r.getOrDefault("z", 0.0)).doubleValue();
                        double radius = ((Number) r.getOrDefault("radius", 3.0)).doubleValue();
                        double yaw = ((Number) r.getOrDefault("yawDeg", 0.0)).doubleValue();

                        // Locale.US keeps the decimal separator a dot, whatever the system locale
                        // is.
                        ctx.method_25303(this.field_22793, String.format(Locale.US, "§7X: §e%.2f", x), cx - 158, cy - 30, 0xFFFFFFFF);
                        ctx.method_25303(this.field_22793, String.format(Locale.US, "§7Y: §e%.2f", y), cx - 158, cy - 11, 0xFFFFFFFF);
                        ctx.method_25303(this.field_22793, String.format(Locale.US, "§7Z: §e%.2f", z), cx - 158, cy + 8, 0xFFFFFFFF);
                        ctx.method_25303(this.field_22793, String.format(Locale.US, isEn ? "§7Rad: §b%.1fm" : "§7Rayon: §b%.1fm", radius), cx - 158, cy + 27, 0xFFFFFFFF);
                        ctx.method_25303(this.field_22793, String.format(Locale.US, isEn ? "§7Yaw: §e%.0f°" : "§7Orient: §e%.0f°", yaw), cx - 158, cy + 46, 0xFFFFFFFF);
                    }
                }

            } else if (currentTab == 2) {
                List<String> playlist = VelneZaCommands.editingPlaylist;
                if (!transparentMode) {
                    ctx.method_27534(this.field_22793, class_2561.method_43470("§e§lPLAYLIST MUSIQUE DU PARCOURS"), cx, cy - 82, 0xFFFFFFFF);
                }
                if (playlist.isEmpty()) {
                    ctx.method_27534(this.field_22793, class_2561.method_43470(isEn ? "§7No music tracks configured." : "§7Aucune musique configurée."), cx, cy - 10, 0xFFFFFFFF);
                } else {
                    int startY = cy - 42;
                    int maxVisible = 4;
                    for (int i = 0; i < Math.min(maxVisible, playlist.size()); i++) {
                        String trackId = playlist.get(i);
                        String displayName = getShortTrackName(trackId);
                        // Rows use the same 22-pixel spacing as the buttons in initPlaylistTab,
                        // and the 5-pixel offset places the text inside the 18-pixel buttons.
                        ctx.method_25303(this.field_22793, "§f" + (i + 1) + ". §e" + displayName, cx - 90, startY + i * 22 + 5, 0xFFFFFFFF);
                    }
                }
            }
        }

        // The message expires 3000 ms after setStatus; statusMsg is never cleared, it is simply no
        // longer drawn.
        if (!statusMsg.isEmpty() && (System.currentTimeMillis() - statusMsgTime < 3000)) {
            ctx.method_27534(this.field_22793, class_2561.method_43470(statusMsg), cx, cy + 68, 0xFFFFFFFF);
        }

        for (class_364 element : this.method_25396()) {
            // The search box is skipped here because the browser branch already drew it above.
            if (element instanceof class_4068 drawable && element != searchBox) {
                drawable.method_25394(ctx, mouseX, mouseY, delta);
            }
        }
    }
}
