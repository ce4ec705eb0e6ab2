/*
 * Shows admin trade audit data in one of three modes: recent trades from all players, one player's
 * logs, or a single trade receipt. Each init calls load, which clears the error, then asks the
 * SocialTradeApi endpoint for the current mode and fills rows and detail from the callback.
 * Rendering draws rows as stacked cards, or, in DETAIL mode when no rows came back, a
 * pretty-printed JSON dump wrapped to the panel width and cached in detailLines. A single scroll
 * field is shared: it indexes rows in list views and wrapped text lines in the detail view, and
 * the wheel handler clamps it to the content.
 */
package net.velneza.social;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class TradeAdminLogsScreen extends class_437 {
    public enum Mode { GLOBAL, PLAYER, DETAIL }
    private final Mode mode;
    private final String target;
    private final List<JsonObject> rows = new ArrayList<>();
    private final List<String> detailLines = new ArrayList<>();
    /**
     * The value -1 marks the wrapped-line cache as stale, so the next rebuildDetailLines call
     * always rewraps.
     */
    private int detailLinesWidth = -1;
    private JsonObject detail = new JsonObject();
    private boolean loading;
    private String error = "";
    /**
     * Counts whole rows (46 px each) in list views or text lines (12 px each) in the detail view,
     * and is never negative.
     */
    private int scroll;

    /**
     * A null target becomes an empty string, so the subtitle and the API calls never receive null.
     */
    public TradeAdminLogsScreen(Mode mode, String target) { super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Trade audit logs" : "Journal d’audit des échanges")); this.mode = mode; this.target = target == null ? "" : target; }
    public static void open(Mode mode, String target) { class_310.method_1551().method_1507(new TradeAdminLogsScreen(mode, target)); }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish() ? "Refresh" : "Actualiser"), button -> load())
                .method_46434(field_22789 - 108, 14, 90, 20).method_46431());
        load();
    }

    private void load() {
        loading = true;
        error = "";
        // On failure only error is set, so the rows and detail from the previous load stay on
        // screen; loading is cleared in both branches.
        Consumer<JsonObject> callback = response -> {
            loading = false;
            if (!SocialTradeManager.success(response)) { error = SocialTradeManager.errorText(response); return; }
            rows.clear();
            // Prefers an "inspection" object and otherwise uses the trade object. Gson's deepCopy
            // keeps detail separate from the response tree.
            detail = response.has("inspection") && response.get("inspection").isJsonObject() ? response.getAsJsonObject("inspection").deepCopy() : SocialTradeManager.tradeObject(response).deepCopy();
            detailLines.clear();
            // The new detail may need different wrapping, so the cache is invalidated here.
            detailLinesWidth = -1;
            JsonArray logs = firstArray(response, "logs", "trades", "history");
            // List views fall back to the detail's events array when none of logs, trades or
            // history is present; DETAIL mode never does this, which keeps its receipt view.
            if (mode != Mode.DETAIL && logs.isEmpty() && detail.has("events") && detail.get("events").isJsonArray()) logs = detail.getAsJsonArray("events");
            for (JsonElement element : logs) if (element.isJsonObject()) rows.add(element.getAsJsonObject());
            // Keeps scroll on a valid row: with 3 rows and scroll 7 it becomes 2, and with no rows
            // it becomes 0.
            scroll = Math.min(scroll, Math.max(0, rows.size() - 1));
        };
        switch (mode) {
            case GLOBAL -> SocialTradeApi.adminLogs("limit=100", callback);
            case PLAYER -> SocialTradeApi.adminPlayerLogs(target, callback);
            case DETAIL -> SocialTradeApi.adminTrade(target, callback);
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        int x = 12, y = 9, w = field_22789 - 24, h = field_22790 - 18;
        ModernRenderer.drawRoundedRectWithBorder(g, x, y, w, h, 11, 0xF20C1321, 0xFFB66DF1, 2);
        g.method_51439(field_22793, field_22785, x + 16, y + 12, 0xFFFFFFFF, true);
        String subtitle = switch (mode) { case GLOBAL -> LanguageUtil.isEnglish() ? "All recent trades" : "Tous les échanges récents"; case PLAYER -> (LanguageUtil.isEnglish() ? "Last 20 for " : "20 derniers de ") + target; case DETAIL -> (LanguageUtil.isEnglish() ? "Immutable receipt " : "Reçu immuable ") + target; };
        g.method_51439(field_22793, class_2561.method_43470(subtitle), x + 16, y + 28, 0xFFAAB4C8, false);
        g.method_25294(x + 12, y + 45, x + w - 12, y + 46, 0x446C7CA5);
        // The list area starts 53 px below the panel top and leaves a 12 px bottom margin; drawing
        // is clipped to it until the clip is removed after the list.
        int listY = y + 53, listH = h - 65;
        g.method_44379(x + 8, listY, x + w - 8, listY + listH);
        // The JSON receipt is shown only when the response produced no rows; otherwise DETAIL mode
        // lists rows like the other modes.
        if (mode == Mode.DETAIL && rows.isEmpty() && detail.size() > 0) renderDetail(g, x + 18, listY, w - 36, listH, detail);
        else {
            // Each card is 40 px tall with a 6 px gap, so scroll 2 moves the first card up 92 px;
            // cards entirely outside the viewport are skipped.
            int rowY = listY - scroll * 46;
            for (JsonObject row : rows) { if (rowY + 42 >= listY && rowY <= listY + listH) renderRow(g, x + 18, rowY, w - 36, row); rowY += 46; }
        }
        g.method_44380();
        if (loading) g.method_27534(field_22793, class_2561.method_43470(LanguageUtil.isEnglish() ? "Loading…" : "Chargement…"), field_22789 / 2, field_22790 / 2, 0xFFFFFFFF);
        if (!error.isBlank()) g.method_27534(field_22793, class_2561.method_43470("§c" + error), field_22789 / 2, field_22790 / 2, 0xFFFFFFFF);
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderRow(class_332 g, int x, int y, int w, JsonObject row) {
        ModernRenderer.drawRoundedRectWithBorder(g, x, y, w, 40, 5, 0xFF151F31, 0xFF34445F, 1);
        // Nested fallbacks pick the first present key in the order id, session_id, trade_id, else
        // "?".
        String id = value(row, "id", value(row, "session_id", value(row, "trade_id", "?")));
        String status = value(row, "status", value(row, "event_type", "?"));
        String left = participantName(row, "inviter", "player_a", "player_a_name");
        String right = participantName(row, "invitee", "player_b", "player_b_name");
        // Rows taken from an events array carry event_type, so they show the actor and the event
        // instead of two participants.
        if (row.has("event_type")) { left = value(row, "actor_uuid", LanguageUtil.isEnglish() ? "system" : "système"); right = value(row, "event_type", "EVENT"); }
        g.method_51439(field_22793, class_2561.method_43470("§b" + trim(id, 18) + " §7• §f" + left + " §7⇄ §f" + right), x + 9, y + 7, 0xFFFFFFFF, true);
        // The second line is cut to w - 18 px so it stays inside the card.
        String second = status + " • " + value(row, "created_at", value(row, "created_at_ms", "")) + " • LWC " + value(row, "lwc_total", value(row, "lwc_micro", "0"));
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(second, w - 18)), x + 9, y + 23, statusColor(status), false);
    }

    private void renderDetail(class_332 g, int x, int y, int w, int h, JsonObject value) {
        rebuildDetailLines(value, w);
        int lineY = y - scroll * 12;
        for (String line : detailLines) {
            if (lineY + 10 >= y && lineY <= y + h) {
                g.method_51439(field_22793, class_2561.method_43470(line), x, lineY, 0xFFCED8E8, false);
            }
            lineY += 12;
        }
    }

    private void rebuildDetailLines(JsonObject value, int width) {
        // Widths below 40 px are raised to 40, so narrow windows still get readable wrapping.
        int safeWidth = Math.max(40, width);
        // The cache is reused only for the same width with lines present, so an empty cache always
        // triggers a rebuild.
        if (detailLinesWidth == safeWidth && !detailLines.isEmpty()) return;
        detailLinesWidth = safeWidth;
        detailLines.clear();
        String pretty = new GsonBuilder().setPrettyPrinting().create().toJson(value);
        // Splits on any line break, and -1 keeps trailing empty strings, so blank lines in the
        // JSON survive as empty entries.
        for (String rawLine : pretty.split("\\R", -1)) {
            if (rawLine.isEmpty()) { detailLines.add(""); continue; }
            String remaining = rawLine;
            while (!remaining.isEmpty()) {
                String part = field_22793.method_27523(remaining, safeWidth);
                // Always consume at least one character so the loop advances
                if (part.isEmpty()) part = remaining.substring(0, 1);
                detailLines.add(part);
                remaining = remaining.substring(part.length());
            }
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int max;
        if (mode == Mode.DETAIL) {
            // The width field_22789 - 60 equals the w - 36 that method_25394 passes, so scrolling
            // and drawing share the same cached wrapping.
            rebuildDetailLines(detail, Math.max(40, field_22789 - 60));
            // The term field_22790 - 83 is the list viewport height, so, for example, a height of
            // 263 gives 15 visible lines.
            int visible = Math.max(1, (field_22790 - 83) / 12);
            max = Math.max(0, detailLines.size() - visible);
        } else {
            // For example, a height of 270 gives 185 / 46 = 4 visible cards, so 10 rows allow a
            // scroll of at most 6.
            max = Math.max(0, rows.size() - Math.max(1, (field_22790 - 85) / 46));
        }
        // Each wheel event moves exactly one step whatever its magnitude; a negative amount
        // scrolls down.
        scroll = Math.max(0, Math.min(max, scroll + (verticalAmount < 0 ? 1 : -1)));
        return true;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }

    private static JsonArray firstArray(JsonObject object, String... keys) {
        for (String key : keys) if (object.has(key) && object.get(key).isJsonArray()) return object.getAsJsonArray(key);
        // A fresh empty array lets callers iterate without null checks.
        return new JsonArray();
    }
    private static String value(JsonObject object, String key, String fallback) {
        // JsonNull returns the fallback, and getAsString on an object or array throws, which also
        // returns the fallback.
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
    }
    private static String participantName(JsonObject row, String canonical, String legacyObject, String legacyName) {
        JsonObject participant = object(row, canonical);
        // Tries the canonical nested object, then the legacy one, and prefers username, then name,
        // then uuid; with neither object it reads flat string fields.
        if (participant.size() == 0) participant = object(row, legacyObject);
        if (participant.size() > 0) return value(participant, "username", value(participant, "name", value(participant, "uuid", "?")));
        return value(row, legacyName, value(row, legacyObject, "?"));
    }
    private static JsonObject object(JsonObject parent, String key) {
        try { return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject(); } catch (Exception ignored) { return new JsonObject(); }
    }
    /**
     * Cuts without adding an ellipsis.
     */
    private static String trim(String value, int max) { return value.length() <= max ? value : value.substring(0, max); }
    /**
     * Matching is case-insensitive: COMPLETE shows green, CANCEL or FAIL shows red, and anything
     * else, including null, shows yellow.
     */
    private static int statusColor(String status) { String s = status == null ? "" : status.toUpperCase(Locale.ROOT); return s.contains("COMPLETE") ? 0xFF68E3A0 : s.contains("CANCEL") || s.contains("FAIL") ? 0xFFFF7078 : 0xFFFFD166; }
}
