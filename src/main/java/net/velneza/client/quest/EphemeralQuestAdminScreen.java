/*
 * Admin panel that lists one player's ephemeral quest assignments and lets the user reset or
 * reroll them. load fetches a snapshot through EphemeralQuestAdminApi, and applySnapshot replaces
 * the row list. The same method also takes the reply of a mutation, so the list is rebuilt from
 * whatever the action request returns. Rendering and click handling share one layout: rows ROW_H
 * apart below the header, scrolled by a pixel offset, with two action buttons whose x ranges must
 * match between renderRow and method_25402. An action runs only after a second click on the same
 * row and action within five seconds.
 */
package net.velneza.client.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class EphemeralQuestAdminScreen extends class_437 {

    private static final int ROW_H = 34;
    private final String requestedPlayer;
    private final List<JsonObject> assignments = new ArrayList<>();
    /**
     * The panel rectangle, plus the list's scroll offset in pixels.
     */
    private int px, py, pw, ph, scroll;
    private boolean loading;
    private String resolvedPlayer = "", status = "";
    private int statusColor = 0xFFAAB6D5;
    /**
     * Names the armed action as assignment id and action, e.g. 42:reset. pendingUntil is the
     * monotonic time at which that arming expires.
     */
    private String pendingKey = "";
    private long pendingUntil;

    public EphemeralQuestAdminScreen(String player) {
        super(class_2561.method_43470("Ephemeral Quest Admin"));
        requestedPlayer = player;
    }

    public static void openDeferred(String player) {
        class_310 client = class_310.method_1551();
        // The delayed task runs off the client thread, so it moves back with client.execute before
        // opening the screen.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() ->
            client.execute(() -> client.method_1507(new EphemeralQuestAdminScreen(player))));
    }

    private boolean en() { return LanguageUtil.isEnglish(); }

    private String tr(String fr, String english) { return en() ? english : fr; }

    @Override
    protected void method_25426() {
        // The panel is at most 620 by 350, with at least 10 pixels of margin. An 800 by 400 window
        // gives pw 620, ph 350, px 90 and py 25.
        pw = Math.min(620, field_22789 - 20);
        ph = Math.min(350, field_22790 - 20);
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43470("×"), b -> method_25419())
            .method_46434(px + pw - 24, py + 8, 16, 16)
            .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("Actualiser", "Refresh")), b -> load())
            .method_46434(px + 12, py + ph - 29, 76, 18)
            .method_46431());
        // Runs on every initialisation of the screen, so each initialisation issues a fresh fetch.
        load();
    }

    private void load() {
        loading = true;
        status = tr("Chargement…", "Loading…");
        statusColor = 0xFFAAB6D5;
        EphemeralQuestAdminApi.fetch(requestedPlayer, this::applySnapshot, error -> {
            loading = false;
            status = tr("Erreur : ", "Error: ") + error;
            statusColor = 0xFFFF667A;
        });
    }

    private void applySnapshot(JsonObject json) {
        assignments.clear();
        JsonObject player = json.has("player") && json.get("player").isJsonObject() ? json.getAsJsonObject("player") : null;
        // Falls back to the requested name when the reply carries no player username.
        resolvedPlayer = player != null && player.has("username") ? player.get("username").getAsString() : requestedPlayer;
        // A reply without an assignments array empties the list.
        JsonArray arr = json.has("assignments") && json.get("assignments").isJsonArray() ? json.getAsJsonArray("assignments") : new JsonArray();
        arr.forEach(e -> { if (e.isJsonObject()) assignments.add(e.getAsJsonObject()); });
        loading = false;
        // Clamps the offset after the list shrinks so it cannot point past the last row.
        scroll = Math.min(scroll, maxScroll());
        status = tr("Données synchronisées.", "Data synchronized.");
        statusColor = 0xFF62DF9C;
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        method_25420(ctx, mx, my, delta);
        ctx.method_25294(0, 0, field_22789, field_22790, 0xA8000000);
        ctx.method_25294(px - 2, py - 2, px + pw + 2, py + ph + 2, 0xFF40558D);
        ctx.method_25294(px, py, px + pw, py + ph, 0xF20B1020);
        ctx.method_25294(px, py, px + pw, py + 36, 0xFF151D35);
        ctx.method_25294(px, py + 34, px + pw, py + 36, 0xFF5AD7FF);
        ctx.method_25303(field_22793, tr("QUÊTES ÉPHÉMÈRES — ", "EPHEMERAL QUESTS — ") + (resolvedPlayer.isBlank() ? requestedPlayer : resolvedPlayer), px + 12, py + 14, 0xFFF1F5FF);
        // Rows are drawn inside a clipped band, and a row is skipped only when it lies fully
        // outside that band.
        int top = py + 45, bottom = py + ph - 38;
        ctx.method_44379(px + 8, top, px + pw - 8, bottom);
        for (int i = 0; i < assignments.size(); i++) {
            // Each row slot is 34 pixels, but its box is 29 tall, which leaves a 5 pixel gap; the
            // first row starts 4 pixels below top.
            int rowY = top + 4 + i * ROW_H - scroll;
            if (rowY + ROW_H < top || rowY > bottom) continue;
            renderRow(ctx, assignments.get(i), rowY, mx, my);
        }
        ctx.method_44380();
        // The empty-list message waits for loading to end, so it does not flash during a fetch.
        if (assignments.isEmpty() && !loading) ctx.method_25300(field_22793, tr("Aucune quête éphémère active.", "No active ephemeral quest."), px + pw / 2, py + 90, 0xFF8995B4);
        ctx.method_25303(field_22793, field_22793.method_27523(status, pw - 205), px + 98, py + ph - 23, statusColor);
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderRow(class_332 ctx, JsonObject q, int rowY, int mx, int my) {
        String type = string(q, "quest_type", "daily");
        // Unknown or missing quest types are styled as daily.
        int accent = switch (type) {
            case "weekly" -> 0xFF2979FF;
            case "monthly" -> 0xFF3F51B5;
            default -> 0xFF4FC3F7;
        };
        ctx.method_25294(px + 12, rowY, px + pw - 12, rowY + 29, 0xFF151C31);
        ctx.method_25294(px + 12, rowY, px + 15, rowY + 29, accent);
        String period = switch (type) {
            case "weekly" -> tr("SEM.", "WEEK");
            case "monthly" -> tr("MOIS", "MONTH");
            default -> tr("JOUR", "DAY");
        };
        int slot = integer(q, "slot");
        ctx.method_25303(field_22793, "#" + slot + " " + period, px + 21, rowY + 5, accent);
        // The English name is used only when it is non-blank. Otherwise the label falls back to
        // name, then quest_id, then ?.
        String name = en() && q.has("name_en") && !q.get("name_en").getAsString().isBlank()
            ? q.get("name_en").getAsString()
            : string(q, "name", string(q, "quest_id", "?"));
        ctx.method_25303(field_22793, field_22793.method_27523(name, pw - 310), px + 92, rowY + 5, 0xFFE8EDFF);
        String questId = string(q, "quest_id", "?");
        ctx.method_25303(field_22793, field_22793.method_27523("ID " + questId, pw - 310), px + 92, rowY + 17, 0xFF6F7B9A);
        // goal is at least 1, so a missing goal shows as 0/1 and a progress of 1 already counts as
        // done.
        int progress = integer(q, "progress"), goal = Math.max(1, integer(q, "goal"));
        ctx.method_25303(field_22793, progress + "/" + goal, px + pw - 218, rowY + 5, progress >= goal ? 0xFF62DF9C : 0xFFFFC857);
        boolean claimed = bool(q, "claimed");
        // Button positions and greyed states here must match the hit ranges and guards in
        // method_25402.
        drawAction(ctx, px + pw - 155, rowY + 4, 60, 21, tr("Reset", "Reset"), claimed ? 0xFF353B4C : 0xFF76512A, mx, my);
        boolean rerollLocked = bool(q, "completed") || claimed;
        drawAction(ctx, px + pw - 89, rowY + 4, 70, 21, tr("Changer", "Reroll"), rerollLocked ? 0xFF353B4C : 0xFF354C78, mx, my);
    }

    private void drawAction(class_332 ctx, int x, int y, int w, int h, String label, int color, int mx, int my) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        ctx.method_25294(x, y, x + w, y + h, hover ? brighten(color) : color);
        ctx.method_25300(field_22793, label, x + w / 2, y + 7, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (super.method_25402(mx, my, button)) return true;
        // Inverts the row formula used in rendering. With scroll 0, a click 40 pixels below top
        // gives index (40-4)/34 = 1.
        int top = py + 45, index = (int) ((my - top - 4 + scroll) / ROW_H);
        if (index < 0 || index >= assignments.size()) return false;
        int rowY = top + 4 + index * ROW_H - scroll;
        // Clicks in the gap between row boxes hit nothing.
        if (my < rowY || my >= rowY + 29) return false;
        JsonObject q = assignments.get(index);
        // Reset spans px+pw-155 to px+pw-95 and is refused on claimed rows. Reroll spans px+pw-89
        // to px+pw-19 and is refused on completed or claimed rows.
        if (mx >= px + pw - 155 && mx < px + pw - 95 && !bool(q, "claimed")) { confirmOrExecute(q, "reset"); return true; }
        if (mx >= px + pw - 89 && mx < px + pw - 19 && !bool(q, "completed") && !bool(q, "claimed")) { confirmOrExecute(q, "reroll"); return true; }
        return false;
    }

    // The first click arms the action for five seconds; a second click on the same action runs it.
    private void confirmOrExecute(JsonObject q, String action) {
        long id = q.get("assignment_id").getAsLong();
        // Keying on both id and action means arming reset on one row does not confirm reroll or
        // another row. A click at 1000 ms arms the action until 6000 ms; a second click at 4000 ms
        // runs it, while one at 7000 ms only arms it again.
        String key = id + ":" + action;
        long now = VelneZaTime.monotonicMillis();
        if (!key.equals(pendingKey) || now > pendingUntil) {
            pendingKey = key;
            pendingUntil = now + 5000;
            status = tr("Cliquez encore pour confirmer : ", "Click again to confirm: ") + ("reset".equals(action) ? "Reset" : "Reroll");
            statusColor = 0xFFFFC857;
            return;
        }
        pendingKey = "";
        loading = true;
        status = tr("Modification en cours…", "Applying change…");
        // The request targets requestedPlayer, not the username shown from the snapshot.
        EphemeralQuestAdminApi.mutate(requestedPlayer, id, action, this::applySnapshot, error -> {
            loading = false;
            status = tr("Erreur : ", "Error: ") + error;
            statusColor = 0xFFFF667A;
        });
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // Each wheel notch moves exactly one row, whatever its magnitude. Scrolling up lowers the
        // offset.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(v) * ROW_H));
        return true;
    }

    private int maxScroll() {
        // With ph 350 the viewport is 263, so ten rows (348 pixels with padding) allow 85 pixels
        // of scroll.
        int viewport = Math.max(1, ph - 87);
        return Math.max(0, assignments.size() * ROW_H + 8 - viewport);
    }

    private static String string(JsonObject o, String key, String fallback) {
        // JSON null counts as missing. Unlike the tracker's helpers, these do not catch type
        // errors.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) return false;
        // Accepts numeric flags as well as booleans: 1 and 2 are true, and 0 is false.
        try { return o.get(key).getAsJsonPrimitive().isNumber() ? o.get(key).getAsInt() != 0 : o.get(key).getAsBoolean(); } catch (Exception ignored) { return o.get(key).getAsInt() != 0; }
    }

    private static int brighten(int color) {
        // Adds 24 to each channel, capped at 255, and forces full alpha, so 0xFF354C78 becomes
        // 0xFF4D6490.
        int r = Math.min(255, ((color >> 16) & 255) + 24);
        int g = Math.min(255, ((color >> 8) & 255) + 24);
        int b = Math.min(255, (color & 255) + 24);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
