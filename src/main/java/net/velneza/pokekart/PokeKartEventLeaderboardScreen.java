/*
 * Shows a scrollable leaderboard for one PokeKart event. When method_25426 runs it asks
 * PokeKartApiClient for the event's data. The callback replaces rows only when the reply holds a
 * JSON array under "leaderboard", and it clears loading either way, so a failed or malformed reply
 * ends in the "no recorded matches" message. Each render draws a centred panel and then one of
 * three bodies: the loading text, the empty text, or the row list shifted by scroll. method_25401
 * changes scroll and the render clamps it, while method_25419 reopens parent.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeKartEventLeaderboardScreen extends class_437 {
    private final String eventId;
    private final String eventName;
    private final class_437 parent;
    /**
     * Starts as an empty array so the render can call isEmpty and size before any reply arrives.
     */
    private JsonArray rows = new JsonArray();
    private boolean loading = true;
    /**
     * Pixel offset into the list, where 0 shows the first row; the wheel handler keeps it at or
     * above 0 and the render caps it at the overflow height.
     */
    private float scroll;

    public PokeKartEventLeaderboardScreen(String eventId, String eventName, class_437 parent) {
        super(class_2561.method_43470(PokeKartI18n.tr("Classement PokeKart — ", "PokeKart Leaderboard — ") + eventName));
        this.eventId = eventId; this.eventName = eventName; this.parent = parent;
    }

    @Override protected void method_25426() {
        PokeKartApiClient.fetchEventLeaderboard(eventId, json -> {
            if (json != null && json.has("leaderboard") && json.get("leaderboard").isJsonArray()) rows = json.getAsJsonArray("leaderboard");
            loading = false;
        });
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The panel is at most 410 by 300 and keeps a 12-pixel margin on each side in smaller
        // windows; a 300-wide window gives w = 276 and x = 12.
        int w = Math.min(410, field_22789 - 24), h = Math.min(300, field_22790 - 24), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14, 0xF0090D17);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 14, 0x00000000, 0x70FFD044, 2);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§6§l🏆 CLASSEMENT EVENT POKEKART", "§6§l🏆 POKEKART EVENT LEADERBOARD"), x + 16, y + 14, 0xFFFFFFFF);
        // The event name is trimmed to w - 190 pixels and drawn starting at x + 205.
        ctx.method_25303(field_22793, "§f" + field_22793.method_27523(eventName, w - 190), x + 205, y + 14, 0xFFFFFFFF);
        ctx.method_25294(x + 12, y + 34, x + w - 12, y + 37, 0xFFFFD044);
        // The list area starts below the divider and ends 19 pixels above the panel bottom (y + 48
        // + h - 67), leaving room for the back hint.
        int ly = y + 48, lh = h - 67;
        if (loading) ctx.method_25300(field_22793, PokeKartI18n.tr("§7Chargement...", "§7Loading..."), field_22789/2, ly + lh/2, 0xFFFFFFFF);
        else if (rows.isEmpty()) ctx.method_25300(field_22793, PokeKartI18n.tr("§7Aucune partie comptabilisée.", "§7No recorded matches."), field_22789/2, ly + lh/2, 0xFFFFFFFF);
        else {
            // Each row takes 27 pixels, 23 drawn plus a gap; 15 rows with lh = 233 give max = 405
            // - 233 = 172, and scroll is pulled back when the list shrinks or the panel grows.
            int max = Math.max(0, rows.size() * 27 - lh); scroll = Math.min(scroll, max);
            ctx.method_44379(x + 10, ly, x + w - 10, ly + lh);
            int i = 0;
            for (JsonElement el : rows) {
                // Non-object entries are skipped without taking a slot, because i only advances
                // for rows that are drawn.
                if (!el.isJsonObject()) continue; JsonObject r = el.getAsJsonObject(); int ry = ly + i++ * 27 - (int) scroll;
                ModernRenderer.drawGlassRect(ctx, x + 12, ry, w - 24, 23, 6, 0xA00E1624);
                int rank = integer(r, "rank");
                // Ranks 1 to 3 get their own styles; a missing rank reads as 0, takes the plain
                // style, and ordinal shows it as first.
                String medal = (rank == 1 ? "§e§l" : rank == 2 ? "§7§l" : rank == 3 ? "§6§l" : "§f") + PokeKartI18n.ordinal(rank);
                ctx.method_25303(field_22793, medal + "  §f" + string(r, "player_name", "?"), x + 22, ry + 7, 0xFFFFFFFF);
                String value = "§e" + integer(r, "points") + " pts §8· §7" + integer(r, "wins") + " wins · " + integer(r, "games") + PokeKartI18n.tr(" parties", " games");
                // Right-aligns the stats 22 pixels inside the panel edge by subtracting their
                // measured width.
                ctx.method_25303(field_22793, value, x + w - field_22793.method_1727(value) - 22, ry + 7, 0xFFFFFFFF);
            }
            ctx.method_44380();
        }
        ctx.method_25300(field_22793, PokeKartI18n.tr("§7[ESC] Retour", "§7[ESC] Back"), field_22789/2, y + h - 13, 0xFFFFFFFF);
        super.method_25394(ctx, mx, my, delta);
    }
    /**
     * Each wheel step moves 23 pixels, and a negative va (scrolling down) raises scroll; the upper
     * cap is applied on the next render.
     */
    @Override public boolean method_25401(double mx, double my, double ha, double va) { scroll = Math.max(0, scroll - (float) va * 23); return true; }
    public boolean method_25421() { return false; }
    /**
     * Reopens the screen that was passed in as parent.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) {}
    /**
     * A missing key and a value that can't be read as an int both give 0, so a malformed row still
     * renders.
     */
    private static int integer(JsonObject o, String k){ try { return o.has(k)?o.get(k).getAsInt():0; } catch(Exception e){return 0;} }
    /**
     * A missing key and an unreadable value both give the fallback f.
     */
    private static String string(JsonObject o, String k, String f){ try { return o.has(k)?o.get(k).getAsString():f; } catch(Exception e){return f;} }
}
