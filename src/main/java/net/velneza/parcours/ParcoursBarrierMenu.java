/*
 * Shows a centered panel for one named course: a header, a left column of course details and a
 * right column of best times, plus buttons to start the course or close. open builds the screen,
 * installs it with method_1507 and then calls loadData, which fills parcoursData and leaderboard
 * either from two static caches shared by all instances or from BackendApi callbacks. Each
 * callback sets loaded and queues method_41843 through execute, while method_25394 reads the
 * fields on every frame, so the panel swaps the loading text for the columns once parcoursData is
 * set. The start button turns the course JSON into RingData and passes it to
 * ParcoursManager.startParcours.
 */
package net.velneza.parcours;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class ParcoursBarrierMenu extends class_437 {
    private final String parcoursName;
    /**
     * Stays null until course data arrives from DATA_CACHE or BackendApi; it gates both the start
     * button and the detail columns.
     */
    private JsonObject parcoursData = null;
    private final List<LeaderboardEntry> leaderboard = new ArrayList<>();
    
    /**
     * Shown while parcoursData is null; loadData replaces it with an error message when the course
     * fetch returns null, so the same slot reports failure.
     */
    private String loadingText = LanguageUtil.isEnglish() ? "§7Loading..." : "§7Chargement...";
    /**
     * Set by either fetch path, so it can become true from the leaderboard alone; the render still
     * waits for parcoursData too.
     */
    private boolean loaded = false;

    private static class LeaderboardEntry {
        final String playerName;
        final long timeMs;
        /**
         * One-based position taken from the entry's index in the backend array, not from any
         * sorting done here.
         */
        final int rank;

        LeaderboardEntry(String name, long time, int rank) {
            this.playerName = name;
            this.timeMs = time;
            this.rank = rank;
        }
    }

    private ParcoursBarrierMenu(String parcoursName) {
        super(class_2561.method_43470((LanguageUtil.isEnglish() ? "Course: " : "Parcours : ") + parcoursName));
        this.parcoursName = parcoursName;
    }

    public static void open(class_310 mc, String parcoursName) {
        // Reopening the course that is already shown returns early, so no second fetch or screen
        // swap happens; a different course name replaces the current screen.
        if (mc.field_1755 instanceof ParcoursBarrierMenu existing) {
            if (existing.parcoursName.equals(parcoursName)) return;
        }
        ParcoursBarrierMenu screen = new ParcoursBarrierMenu(parcoursName);
        mc.method_1507(screen);
        // Runs after method_1507 so that every callback writes into the instance that is already
        // installed.
        screen.loadData();
    }

    private static class CachedLB {
        long timestamp;
        JsonArray data;
        CachedLB(long ts, JsonArray d) { this.timestamp = ts; this.data = d; }
    }
    /**
     * Keyed by course name and shared by all instances; entries older than 5000 ms are refetched,
     * not removed.
     */
    private static final Map<String, CachedLB> CACHE = new HashMap<>();
    /**
     * Course data stays here until invalidateCache drops it for that name; there is no expiry.
     */
    private static final Map<String, JsonObject> DATA_CACHE = new HashMap<>();
    

    /**
     * Drops both the data entry and the leaderboard entry, so the next open of that course fetches
     * both again.
     */
    public static void invalidateCache(String name) {
        CACHE.remove(name);
        DATA_CACHE.remove(name);
    }

    private void loadData() {
        long now = System.currentTimeMillis();
        
        // Fetch parcours geometry data (cache forever)
        if (DATA_CACHE.containsKey(parcoursName)) {
            this.parcoursData = DATA_CACHE.get(parcoursName);
            this.loaded = true;
        } else {
            // A null result still sets loaded, but parcoursData stays null, so the panel keeps
            // showing loadingText, which now holds the error text.
            BackendApi.getParcours(parcoursName, data -> {
                if (data != null) {
                    this.parcoursData = data;
                    DATA_CACHE.put(parcoursName, data);
                    this.loaded = true;
                    class_310.method_1551().execute(() -> this.method_41843());
                } else {
                    this.loadingText = LanguageUtil.isEnglish() ? "§cLoading error." : "§cErreur de chargement.";
                    this.loaded = true;
                    class_310.method_1551().execute(() -> this.method_41843()); // Redessiner pour enlever le loader
                }
            });
        }

        // Fetch leaderboard data (cache 5s)
        if (CACHE.containsKey(parcoursName) && now - CACHE.get(parcoursName).timestamp < 5000) {
            processLeaderboard(CACHE.get(parcoursName).data);
        } else {
            // Asks for 5 entries, which the row layout in method_25394 fits inside the right box.
            BackendApi.getLeaderboard(parcoursName, 5, lb -> {
                if (lb != null) {
                    CACHE.put(parcoursName, new CachedLB(System.currentTimeMillis(), lb));
                    processLeaderboard(lb);
                } else {
                    // A failed fetch is not cached, so the next open retries, and the list shows
                    // the empty message.
                    processLeaderboard(new JsonArray());
                }
            });
        }
    }

    /**
     * Rebuilds the list from scratch; each element must be an object with player_name and time_ms,
     * and a null array yields an empty list.
     */
    private void processLeaderboard(JsonArray lb) {
        this.leaderboard.clear();
        if (lb != null) {
            for (int i = 0; i < lb.size(); i++) {
                JsonObject e = lb.get(i).getAsJsonObject();
                String player = e.get("player_name").getAsString();
                long ms = e.get("time_ms").getAsLong();
                this.leaderboard.add(new LeaderboardEntry(player, ms, i + 1));
            }
        }
        // Always marks loaded and queues method_41843, even for an empty or failed leaderboard.
        this.loaded = true;
        class_310.method_1551().execute(() -> this.method_41843());
    }

    @Override
    protected void method_25426() {
        // All positions below are offsets from the screen center, so the layout stays centered at
        // any size.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Bouton LANCER
        class_4185 startBtn = new FuturisticButton(cx - 150, cy + 60, 140, 20,
                class_2561.method_43470(LanguageUtil.isEnglish() ? "▶  Start course" : "▶  Lancer"), btn -> {
            // Does nothing until course data exists; the button is also drawn dimmed in that
            // state.
            if (parcoursData == null) return;

            // The screen is closed before the rings are parsed, so an empty or missing rings array
            // closes it without starting anything.
            this.method_25419();
            
            JsonArray rawRings = parcoursData.getAsJsonArray("rings");
            if (rawRings == null || rawRings.isEmpty()) return;

            List<RingData> rings = new ArrayList<>();
            for (int i = 0; i < rawRings.size(); i++) {
                JsonObject r = rawRings.get(i).getAsJsonObject();
                // Missing fields fall back to radius 3, yaw 0 and pitch 0; color is null when
                // absent or JSON null, and the ring index is its array position.
                rings.add(new RingData(
                        new class_243(r.get("x").getAsDouble(), r.get("y").getAsDouble(), r.get("z").getAsDouble()),
                        r.has("radius") ? r.get("radius").getAsFloat() : 3.0f,
                        r.has("yawDeg") ? r.get("yawDeg").getAsFloat() : 0f,
                        r.has("pitchDeg") ? r.get("pitchDeg").getAsFloat() : 0f,
                        i,
                        r.has("color") && !r.get("color").isJsonNull() ? r.get("color").getAsString() : null
                ));
            }

            // Absent or JSON-null max_time_ms becomes 0.
            long maxTimeMs = parcoursData.has("max_time_ms") && !parcoursData.get("max_time_ms").isJsonNull() ? parcoursData.get("max_time_ms").getAsLong() : 0L;
            
            List<String> types = new ArrayList<>();
            if (parcoursData.has("parcours_type") && parcoursData.get("parcours_type").isJsonArray()) {
                // Only primitive elements are kept, so nested arrays or objects in parcours_type
                // are skipped.
                parcoursData.getAsJsonArray("parcours_type").forEach(el -> {
                    if (el.isJsonPrimitive()) types.add(el.getAsString());
                });
            }

            ParcoursManager.startParcours(parcoursName, rings, maxTimeMs, types);
        });
        // Read only here, when the buttons are built, so it reflects parcoursData at that moment;
        // FuturisticButton picks its dimmed colors from this flag.
        startBtn.field_22763 = parcoursData != null;
        this.method_37063(startBtn);

        // Bouton FERMER
        class_4185 closeBtn = new FuturisticButton(cx + 10, cy + 60, 140, 20,
                class_2561.method_43470(LanguageUtil.isEnglish() ? "Close" : "Fermer"), btn -> this.method_25419());
        this.method_37063(closeBtn);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // On laisse le monde voir à travers
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        this.method_25420(ctx, mouseX, mouseY, delta);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Window spans cx-180 to cx+180 and cy-105 to cy+105; the buttons at cy+60 sit inside its
        // lower part.
        drawSciFiWindow(ctx, cx - 180, cy - 105, 360, 210);

        // Header
        String displayNameStr = parcoursName;
        // displayName wins over display_name, a blank or whitespace-only value is skipped, and the
        // raw course name is the last fallback.
        if (parcoursData != null) {
            if (parcoursData.has("displayName") && !parcoursData.get("displayName").isJsonNull() && !parcoursData.get("displayName").getAsString().trim().isEmpty()) {
                displayNameStr = parcoursData.get("displayName").getAsString().trim();
            } else if (parcoursData.has("display_name") && !parcoursData.get("display_name").isJsonNull() && !parcoursData.get("display_name").getAsString().trim().isEmpty()) {
                displayNameStr = parcoursData.get("display_name").getAsString().trim();
            }
        }
        boolean isEn = LanguageUtil.isEnglish();
        ctx.method_25300(this.field_22793, "§b§l✈ " + (isEn ? "COURSE: " : "PARCOURS : ") + displayNameStr.toUpperCase(), cx, cy - 97, 0xFFFFFFFF);
        ctx.method_25294(cx - 165, cy - 83, cx + 165, cy - 82, 0x6000C8FF);

        // Either not loaded yet or the course fetch failed; both show loadingText in place of the
        // columns.
        if (!loaded || parcoursData == null) {
            ctx.method_25300(this.field_22793, loadingText, cx, cy - 10, 0xFFAAAAAA);
        } else {
            // ── Colonne DE GAUCHE : CONFIGURATION ────────────────────────
            drawSciFiBox(ctx, cx - 165, cy - 75, 150, 125, 0x15001020, 0x4000C8FF);

            // Filled stars are counted against five slots: difficulty 3 gives ★★★☆☆, any value of
            // 5 or more fills all five, and 0 or below fills none.
            int diff = parcoursData.has("difficulty") ? parcoursData.get("difficulty").getAsInt() : 0;
            StringBuilder stars = new StringBuilder();
            for (int s = 0; s < 5; s++) stars.append(s < diff ? "★" : "☆");
            String diffText = "§6" + stars;

            String typeStr = "§7-";
            if (parcoursData.has("parcours_type") && parcoursData.get("parcours_type").isJsonArray()) {
                JsonArray arr = parcoursData.getAsJsonArray("parcours_type");
                if (arr.size() > 0) {
                    List<String> types = new ArrayList<>();
                    for (int t = 0; t < arr.size(); t++) {
                        types.add(PokeKartI18n.parcoursType(arr.get(t).getAsString()));
                    }
                    typeStr = String.join(", ", types);
                }
            }

            String mobStr = "§7-";
            if (parcoursData.has("mobility") && parcoursData.get("mobility").isJsonArray()) {
                JsonArray arr = parcoursData.getAsJsonArray("mobility");
                if (arr.size() > 0) {
                    List<String> mobs = new ArrayList<>();
                    for (int m = 0; m < arr.size(); m++) {
                        mobs.add(PokeKartI18n.mobility(arr.get(m).getAsString()));
                    }
                    mobStr = String.join(", ", mobs);
                }
            }

            // Counts rings even when some would lack fields the start button needs.
            int ringCount = parcoursData.has("rings") ? parcoursData.getAsJsonArray("rings").size() : 0;

            ctx.method_51433(this.field_22793, isEn ? "§bDifficulty :" : "§bDifficulté :", cx - 158, cy - 69, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, diffText, cx - 158, cy - 59, 0xFFFFFFFF, false);

            ctx.method_51433(this.field_22793, "§bType :", cx - 158, cy - 45, 0xFFFFFFFF, false);
            // typeStr can exceed the column width, so it is cut to 22 characters; formatting codes
            // count toward that length.
            ctx.method_51433(this.field_22793, "§f" + abbreviate(typeStr, 22), cx - 158, cy - 35, 0xFFFFFFFF, false);

            ctx.method_51433(this.field_22793, isEn ? "§bMobility :" : "§bMobilité :", cx - 158, cy - 21, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§f" + abbreviate(mobStr, 22), cx - 158, cy - 11, 0xFFFFFFFF, false);

            ctx.method_51433(this.field_22793, isEn ? "§bRings :" : "§bAnneaux :", cx - 158, cy + 3, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, "§e" + ringCount, cx - 158, cy + 13, 0xFFFFFFFF, false);

            // ── Colonne DE DROITE : LEADERBOARD ──────────────────────────
            drawSciFiBox(ctx, cx + 15, cy - 75, 150, 125, 0x15001020, 0x4000C8FF);

            ctx.method_25300(this.field_22793, isEn ? "§b§l🏆 LEADERBOARD" : "§b§l🏆 CLASSEMENT", cx + 90, cy - 69, 0xFFFFFFFF);
            ctx.method_25294(cx + 25, cy - 58, cx + 155, cy - 57, 0x3000C8FF);

            // Empty both while the leaderboard fetch is pending and after it fails or returns no
            // entries.
            if (leaderboard.isEmpty()) {
                ctx.method_25300(this.field_22793, isEn ? "§7No runs." : "§7Aucun run.", cx + 90, cy - 15, 0xFFAAAAAA);
            } else {
                String[] medals = {"§6🥇", "§7🥈", "§c🥉"};
                for (int i = 0; i < leaderboard.size(); i++) {
                    LeaderboardEntry entry = leaderboard.get(i);
                    // Rows are 14 px apart starting at cy-51, so the fifth row (i=4) lands at
                    // cy+5, inside the box ending at cy+50.
                    int itemY = cy - 51 + i * 14;
                    // The first three rows get medal prefixes; from the fourth on the rank number
                    // is shown, e.g. "§74.".
                    String prefix = (i < medals.length) ? medals[i] : "§7" + entry.rank + ".";
                    String name = entry.playerName;
                    // Names over 9 characters keep 8 plus "..": "ABCDEFGHIJ" becomes "ABCDEFGH..",
                    // while a 9-character name is kept whole.
                    if (name.length() > 9) name = name.substring(0, 8) + "..";

                    // Nom du joueur
                    ctx.method_51433(this.field_22793, prefix + " §f" + name, cx + 22, itemY, 0xFFFFFFFF, false);

                    // Temps aligné à droite de la boîte
                    String timeStr = "§a" + ParcoursManager.formatTime(entry.timeMs);
                    // Subtracting the measured width makes every time end at cx+158, 7 px inside
                    // the box's right edge at cx+165.
                    int timeW = this.field_22793.method_1727(timeStr);
                    ctx.method_51433(this.field_22793, timeStr, cx + 158 - timeW, itemY, 0xFFFFFFFF, false);
                }
            }
        }

        // Drawn after the panel so the buttons appear on top of the window fill.
        for (class_364 e : this.method_25396()) {
            if (e instanceof class_4068 d) {
                d.method_25394(ctx, mouseX, mouseY, delta);
            }
        }
    }

    /**
     * Result length never exceeds maxLen: a 25-character string with maxLen 22 keeps 19 characters
     * plus "...", giving 22.
     */
    private String abbreviate(String str, int maxLen) {
        if (str == null) return "";
        if (str.length() <= maxLen) return str;
        return str.substring(0, maxLen - 3) + "...";
    }

    private void drawSciFiWindow(class_332 ctx, int x, int y, int width, int height) {
        ctx.method_25294(x, y, x + width, y + height, 0xF5001020);
        drawHollowBorder(ctx, x, y, width, height, 1, 0xFF00C8FF);
        // A second translucent border one pixel outside the solid one, giving the frame a soft
        // outer edge.
        drawHollowBorder(ctx, x - 1, y - 1, width + 2, height + 2, 1, 0x4000C8FF);

        int accentSize = 3;
        // Each corner accent is a 5x5 square reaching 2 px past the outer edge, e.g. x-2 to x+3 at
        // the left.
        ctx.method_25294(x - 2, y - 2, x + accentSize, y + accentSize, 0xFF00C8FF);
        ctx.method_25294(x + width - accentSize, y - 2, x + width + 2, y + accentSize, 0xFF00C8FF);
        ctx.method_25294(x - 2, y + height - accentSize, x + accentSize, y + height + 2, 0xFF00C8FF);
        ctx.method_25294(x + width - accentSize, y + height - accentSize, x + width + 2, y + height + 2, 0xFF00C8FF);
    }

    private void drawSciFiBox(class_332 ctx, int x, int y, int width, int height, int bgColor, int borderColor) {
        ctx.method_25294(x, y, x + width, y + height, bgColor);
        drawHollowBorder(ctx, x, y, width, height, 1, borderColor);
        // Small 2x2 marks on the top-left and bottom-right corners only.
        ctx.method_25294(x, y, x + 2, y + 2, borderColor);
        ctx.method_25294(x + width - 2, y + height - 2, x + width, y + height, borderColor);
    }

    private void drawHollowBorder(class_332 ctx, int x, int y, int width, int height, int thickness, int color) {
        ctx.method_25294(x, y, x + width, y + thickness, color);
        ctx.method_25294(x, y + height - thickness, x + width, y + height, color);
        // Side strips run between the top and bottom strips, so no corner pixel is filled twice
        // and translucent colors keep an even tone.
        ctx.method_25294(x, y + thickness, x + thickness, y + height - thickness, color);
        ctx.method_25294(x + width - thickness, y + thickness, x + width, y + height - thickness, color);
    }

    private static class FuturisticButton extends class_4185 {
        protected FuturisticButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress, class_4185.field_40754);
        }

        @Override
        public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // field_22764 false skips all drawing for this button.
            if (!this.field_22764) return;
            boolean hovered = this.method_49606();
            // Three states for the fill: dimmed when field_22763 is false, brighter when
            // method_49606 reports hover, plain otherwise; border and text follow the same rule.
            int bg = !this.field_22763 ? 0x10FFFFFF
                    : (hovered ? 0x4000C8FF : 0x2000C8FF);
            int border = !this.field_22763 ? 0x15FFFFFF
                    : (hovered ? 0xFF00C8FF : 0x6000C8FF);
            int textCol = !this.field_22763 ? 0xFF8A9BB8 : 0xFFFFF8E7;

            ModernRenderer.drawLayeredGlassCard(ctx, method_46426(), method_46427(), field_22758, field_22759, 6, bg);
            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 6, 0x00000000, border, 1);

            int tw = class_310.method_1551().field_1772.method_27525(method_25369());
            // Centered by halving the leftover space; with height 20 the text starts 6 px down,
            // assuming 8 px tall glyphs.
            ctx.method_51439(class_310.method_1551().field_1772, method_25369(),
                    method_46426() + (field_22758 - tw) / 2,
                    method_46427() + (field_22759 - 8) / 2, textCol, false);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
