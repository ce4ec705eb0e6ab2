/*
 * Shows a pop-up panel for choosing a contact to share with. It lists up to five suggested
 * contacts fetched when it opens, then a search box whose query goes to the social client after a
 * 220 ms pause. render does the per-frame work: it first lets maybeSearch send a pending request,
 * then draws the panel and passes any clicked row to the caller's consumer. keyPressed and
 * charTyped edit the query only while the box is focused, and each edit goes through changed,
 * which restarts the pause. The asynchronous callbacks write straight into the fields that render
 * reads.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class PhoneShareContactPicker {
    private JsonArray suggestions = new JsonArray();
    private JsonArray results = new JsonArray();
    private String query = "";
    /**
     * Last query actually sent for searching; comparing against it stops the same text from being
     * requested twice.
     */
    private String requested = "";
    private String error = "";
    private boolean open;
    private boolean searching;
    private boolean focused;
    /**
     * Time of the last query edit, in epoch milliseconds, read by maybeSearch for its 220 ms wait.
     */
    private long changedAt;

    boolean isOpen() { return open; }
    boolean focused() { return open && focused; }

    /**
     * Resets every transient field before asking for suggestions, so stale results, errors or
     * focus from an earlier session never show; the response's contacts array replaces
     * suggestions, and a failure stores its code as the error.
     */
    void open() {
        open = true;
        focused = false;
        error = "";
        requested = "";
        query = "";
        results = new JsonArray();
        suggestions = new JsonArray();
        PhoneSocialClient.get().loadShareSuggestions(response ->
            suggestions = array(response, "contacts"), code -> error = code);
    }

    /**
     * Suggestions and results are kept; clearing query is enough to hide results, because render
     * lists them only for a non-blank query.
     */
    void close() { open = false; focused = false; requested = ""; query = ""; }

    void render(class_332 c, class_327 tr, int x, int y, int w, int h,
                double mx, double my, boolean click, Consumer<JsonObject> selected) {
        if (!open) return;
        // Runs before drawing, so the pause is checked every frame; nothing else starts a search.
        maybeSearch();
        c.method_51448().method_22903();
        c.method_51448().method_46416(0.0F, 0.0F, 930.0F);
        boolean closeHover = inside(mx, my, x + w - 25, y + 5, 20, 20);
        // A click on the close button or anywhere outside the panel closes it; the early exit
        // still makes the method_22909 call that the normal exit makes, keeping it matched with
        // method_22903.
        if (click && (closeHover || !inside(mx, my, x, y, w, h))) {
            close(); c.method_51448().method_22909(); return;
        }

        ModernRenderer.drawRoundedRectWithBorder(c, x, y, w, h, 12,
            0xF2111724, 0x6038BDF8, 1);
        c.method_51433(tr, LanguageUtil.isEnglish() ? "§f§lSend to contact" : "§f§lEnvoyer à un contact",
            x + 12, y + 10, 0xFFFFFFFF, false);
        c.method_25300(tr, "×", x + w - 15, y + 10, closeHover ? 0xFFFF6B6B : 0xFFB0BEC5);
        c.method_51433(tr, LanguageUtil.isEnglish() ? "§7Most contacted" : "§7Contacts fréquents", x + 12, y + 31, 0xFFFFFFFF, false);
        // Splits the inner width (w minus 24 of margin and four 4-pixel gaps) into five chips,
        // with a floor of 24: w = 200 gives (200 - 24 - 16) / 5 = 32.
        int count = Math.min(5, suggestions.size()), gap = 4, chip = Math.max(24, (w - 24 - gap * 4) / 5);
        for (int i = 0; i < count; i++) {
            JsonObject row = suggestions.get(i).getAsJsonObject();
            int bx = x + 12 + i * (chip + gap); boolean hover = inside(mx, my, bx, y + 43, chip, 45);
            ModernRenderer.drawRoundedRectWithBorder(c, bx, y + 43, chip, 45, 8, hover ? 0x4432C5FF : PhoneTheme.bgSecondary(), hover ? 0xFF38BDF8 : 0x2038BDF8, 1);
            // A blank name shows a question mark; otherwise the first character is upper-cased
            // with the root locale.
            String name = name(row), initial = name.isBlank() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
            ModernRenderer.drawCircle(c, bx + chip / 2, y + 56, 9, 0xFF37465E);
            c.method_25300(tr, initial, bx + chip / 2, y + 52, 0xFFFFFFFF);
            c.method_25300(tr, tr.method_27523(name, chip - 4), bx + chip / 2, y + 73, 0xFFFFFFFF);
            // Selection is reported during drawing and the loop keeps going, so the caller gets
            // the click in the same frame.
            if (click && hover) selected.accept(row);
        }

        int sy = y + 96; boolean searchHover = inside(mx, my, x + 10, sy, w - 20, 25);
        ModernRenderer.drawRoundedRectWithBorder(c, x + 10, sy, w - 20, 25, 7, focused ? 0xFF182338 : PhoneTheme.bgSecondary(), focused ? PhoneTheme.accent() : 0x334A5568, 1);
        String shown = query.isBlank() ? (LanguageUtil.isEnglish() ? "Search alias, name or number…" : "Rechercher alias, pseudo ou numéro…") : query;
        c.method_51433(tr, (query.isBlank() ? "§7" : "§f") + tr.method_27523(shown, w - 36), x + 18, sy + 9, 0xFFFFFFFF, false);
        // This only sets focus; other clicks inside the panel leave it as it is, and only key 256
        // in keyPressed clears it.
        if (click && searchHover) focused = true;

        // Results stay hidden while the query is blank, even if an old array is still held.
        JsonArray list = query.isBlank() ? new JsonArray() : results; int py = sy + 33;
        if (searching) c.method_25300(tr, LanguageUtil.isEnglish() ? "§7Searching…" : "§7Recherche…", x + w / 2, py + 8, 0xFFFFFFFF);
        else for (JsonElement value : list) {
            // Stops at the first element that is not an object, or once the next row no longer
            // fits above the bottom margin (py + 29 > y + h - 6).
            if (!value.isJsonObject() || py + 29 > y + h - 6) break;
            JsonObject row = value.getAsJsonObject(); boolean hover = inside(mx, my, x + 10, py, w - 20, 27);
            ModernRenderer.drawRoundedRectWithBorder(c, x + 10, py, w - 20, 27, 7, hover ? 0x4432C5FF : PhoneTheme.bgSecondary(), hover ? 0xFF38BDF8 : 0x2038BDF8, 1);
            c.method_51433(tr, "§f" + tr.method_27523(name(row), w - 85), x + 18, py + 9, 0xFFFFFFFF, false);
            String number = string(row, "phone_number");
            if (!number.isBlank()) c.method_51433(tr, "§7" + tr.method_27523(number, 58), x + w - 70, py + 9, 0xFFFFFFFF, false);
            if (click && hover) selected.accept(row);
            py += 31;
        }
        if (!error.isBlank()) c.method_25300(tr, "§c" + error, x + w / 2, y + h - 16, 0xFFFFFFFF);
        c.method_51448().method_22909();
    }

    /**
     * Returns true only for keys it consumed, so the caller can pass any other key on.
     */
    boolean keyPressed(int key) {
        if (!focused) return false;
        if (key == 259 && !query.isEmpty()) {
            // offsetByCodePoints steps back one whole code point, so a surrogate pair is removed
            // together rather than split.
            query = query.substring(0, query.offsetByCodePoints(query.length(), -1));
            changed(); return true;
        }
        if (key == 256) { focused = false; return true; }
        return false;
    }

    boolean charTyped(char value) {
        // The 40 limit counts UTF-16 chars, not code points; a rejected character returns false so
        // it is not treated as consumed.
        if (!focused || Character.isISOControl(value) || query.length() >= 40) return false;
        query += value; changed(); return true;
    }

    private void changed() {
        changedAt = System.currentTimeMillis(); error = "";
        // searching is set at once, so during the wait the list shows the searching text rather
        // than earlier results.
        searching = !query.isBlank() && !query.equals(requested);
        // Clearing requested lets the same text be searched again after the box has been emptied.
        if (query.isBlank()) { results = new JsonArray(); requested = ""; searching = false; }
    }

    private void maybeSearch() {
        // Typing three letters 100 ms apart sends a single request, 220 ms after the third, and a
        // query equal to requested is never sent again.
        if (query.isBlank() || query.equals(requested) || System.currentTimeMillis() - changedAt < 220L) return;
        requested = query; String submitted = query; searching = true;
        // submitted is captured so each callback can drop a response for a query the user has
        // since changed; only the current query's outcome updates results, searching and error.
        PhoneSocialClient.get().searchShareContacts(submitted, response -> {
            if (submitted.equals(query)) { results = array(response, "contacts"); searching = false; error = ""; }
        }, code -> { if (submitted.equals(query)) { searching = false; error = code; } });
    }

    private static String name(JsonObject row) {
        String display = string(row, "display_name");
        // Falls back to username when display_name is missing, null or blank.
        return display.isBlank() ? string(row, "username") : display;
    }

    private static JsonArray array(JsonObject value, String key) {
        return value != null && value.has(key) && value.get(key).isJsonArray()
            ? value.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject value, String key) {
        // Gives an empty string for a missing or null key, and also when getAsString throws, as it
        // does for a nested object or array.
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Both edges are inclusive, so a box of width w accepts w + 1 pixel positions.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
