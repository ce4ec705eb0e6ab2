/*
 * Shows the end-of-race or end-of-cup results for one match id, with a placement card, a standings
 * board and a driver-stats card. The match snapshot is taken from PokeKartState at construction
 * and refreshed each tick only while the state still holds the same match id. Setup asks
 * PokeKartApiClient for stats, recent history and any pending reward, and the callbacks fill
 * fields that render reads as they arrive. Leaving the screen needs two things, a finish request
 * from a button or close and the reward claim's answer. Whichever of the two comes last calls
 * completeFinish, which acknowledges the result and then opens the reward screen, the menu or
 * nothing.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.parcours.ParcoursManager;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeKartResultScreen extends class_437 {
    private final String matchId;
    /**
     * Stays null if no match was present at construction, and render then shows "Result
     * unavailable".
     */
    private PokeKartState.MatchData captured;
    private JsonObject stats;
    private JsonArray history = new JsonArray();
    private boolean acknowledged;
    private boolean rewardResolved;
    private boolean finishRequested;
    /**
     * Guards the reward claim so that the claim is sent once even if setup runs again, for example
     * on resize.
     */
    private boolean rewardClaimRequested;
    private boolean requestedMenu;
    private JsonObject rewardResponse;
    /**
     * Counts rows scrolled on the standings board. Its upper bound is applied in renderBoard, not
     * when scrolling.
     */
    private float boardScroll;
    private boolean roundXpNotificationShown;

    public PokeKartResultScreen(String matchId) {
        super(class_2561.method_43470(PokeKartI18n.tr("PokeKart — Résultats", "PokeKart — Results")));
        this.matchId = matchId;
        this.captured = PokeKartState.match();
    }

    @Override
    protected void method_25426() {
        // Caps the panel at 550x330 and keeps a margin otherwise. For example, a width of 400
        // gives panelW 376 and px 12.
        int panelW = Math.min(550, this.field_22789 - 24);
        int panelH = Math.min(330, this.field_22790 - 20);
        int px = (this.field_22789 - panelW) / 2;
        int py = (this.field_22790 - panelH) / 2;
        this.method_37063(new PokeKartUi.HoloButton(px + 15, py + panelH - 31, 150, 20, class_2561.method_43470("§bMenu PokeKart"), b -> finish(true), 0xFF38BDF8, () -> false));
        this.method_37063(new PokeKartUi.HoloButton(px + panelW - 105, py + panelH - 31, 90, 20, class_2561.method_43470(PokeKartI18n.tr("Fermer", "Close")), b -> finish(false), 0xFFEF4444, () -> false));
        // The stats field stays null until this answer arrives, and renderStats shows
        // "Synchronizing..." until then.
        PokeKartApiClient.fetchStats(json -> stats = object(json, "stats"));
        PokeKartApiClient.fetchHistory(5, json -> history = array(json, "history"));
        if (!rewardClaimRequested) {
            rewardClaimRequested = true;
            PokeKartApiClient.claimPendingReward(json -> {
                // Keeps the response only if it carries both "item" and "reel". A null means no
                // reward screen is shown.
                rewardResponse = json != null && json.has("item") && json.has("reel") ? json : null;
                rewardResolved = true;
                // Covers a player who pressed a button before the claim answered, since finish
                // deferred to this callback.
                if (finishRequested) completeFinish();
            });
        }
        // Called both here and on each tick, so the XP toast appears once captured carries a
        // positive roundXpGranted.
        notifyFinalRoundXp();
    }

    @Override
    public void method_25393() {
        PokeKartState.MatchData current = PokeKartState.match();
        // Ignores a state belonging to a different match, so a newer match cannot overwrite this
        // screen's results.
        if (current != null && matchId.equals(current.id)) captured = current;
        notifyFinalRoundXp();
    }

    private void notifyFinalRoundXp() {
        // The flag limits the toast to one per screen instance. A zero or negative grant shows
        // nothing.
        if (roundXpNotificationShown || captured == null || captured.roundXpGranted <= 0) {
            return;
        }
        roundXpNotificationShown = true;
        // The key combines sessionId and roundIndex, and the label depends on whether the mode is
        // COMPETITIVE.
        boolean ranked = "COMPETITIVE".equals(captured.mode);
        ActionBarNotificationQueue.showXp(
                "pokekart:round:xp:" + captured.sessionId + ":" + captured.roundIndex,
                captured.roundXpGranted,
                ranked ? "Manche PokéKart classée · Challenger" : "Manche PokéKart rapide · Challenger",
                ranked ? "Ranked PokéKart round · Challenger" : "Quick PokéKart round · Challenger");
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeKartUi.backdrop(ctx, this.field_22789, this.field_22790, System.currentTimeMillis());
        PokeKartState.MatchData m = captured;
        int panelW = Math.min(550, this.field_22789 - 24);
        int panelH = Math.min(330, this.field_22790 - 20);
        int px = (this.field_22789 - panelW) / 2;
        int py = (this.field_22790 - panelH) / 2;
        int accent = m != null && "CANCELLED".equals(m.status) ? 0xFFEF4444 : 0xFFFFB830;
        PokeKartUi.panel(ctx, px, py, panelW, panelH, accent);
        // Cancelled takes priority. A non-blank sessionId marks a cup, and anything else is a
        // single race.
        String title = m != null && "CANCELLED".equals(m.status)
                ? PokeKartI18n.tr("§c§lPARTIE ANNULÉE", "§c§lMATCH CANCELLED")
                : m != null && !m.sessionId.isBlank()
                ? PokeKartI18n.tr("§6§l🏆 COUPE TERMINÉE", "§6§l🏆 CUP FINISHED")
                : PokeKartI18n.tr("§6§l🏁 COURSE TERMINÉE", "§6§l🏁 RACE FINISHED");
        ctx.method_25300(this.field_22793, title, this.field_22789 / 2, py + 14, 0xFFFFFFFF);
        if (m == null) {
            ctx.method_25300(this.field_22793, PokeKartI18n.tr("§7Résultat indisponible.", "§7Result unavailable."), this.field_22789 / 2, py + 80, 0xFFFFFFFF);
        } else {
            // A single race ranks by that race's placement, and a cup ranks by overall placement.
            int place = m.sessionId.isBlank() ? m.placement : m.overallPlacement;
            // && binds tighter than ||, so a FINISHED entry with no positive time also counts as
            // DNF.
            boolean dnf = "DNF".equals(m.playerStatus) || "FINISHED".equals(m.playerStatus) && m.finishTimeMs <= 0;
            String placeText = dnf ? "§cDNF" : rank(place);
            int heroAccent = dnf ? 0xFFEF4444 : place == 1 ? 0xFFFFB830 : place <= 3 ? 0xFFF472D0 : 0xFF38BDF8;
            PokeKartUi.card(ctx, px + 15, py + 48, 112, 150, heroAccent, true);
            PokeKartUi.pill(ctx, px + 31, py + 56, 80, 16, heroAccent);
            ctx.method_25300(this.field_22793, PokeKartI18n.tr("§fVOTRE COURSE", "§fYOUR RACE"), px + 71, py + 60, 0xFFFFFFFF);
            // Pushes a matrix, translates to the card centre and scales by 2.6 to draw the big
            // placement. Popping it keeps the scale from reaching the later text.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(px + 71, py + 86, 0);
            ctx.method_51448().method_22905(2.6F, 2.6F, 1F);
            ctx.method_25300(this.field_22793, placeText, 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
            ctx.method_25300(this.field_22793, m.sessionId.isBlank()
                    ? "§f" + this.field_22793.method_27523(m.mapDisplayName, 98)
                    : PokeKartI18n.tr("§fCOUPE §7· §b", "§fCUP §7· §b") + m.roundCount + PokeKartI18n.tr(" manches", " rounds"), px + 71, py + 128, 0xFFFFFFFF);
            ctx.method_25300(this.field_22793, "§e" + (m.sessionId.isBlank() ? m.points : m.cumulativePoints) + " " + PokeKartI18n.tr("points", "points"), px + 71, py + 148, 0xFFFFFFFF);
            // Ranked mode shows the MMR change, where only positive values need a "+" because
            // negatives carry their own minus sign. Other modes show the finish time, or DNF.
            String rating = "COMPETITIVE".equals(m.mode) ? (m.ratingDelta >= 0 ? "§a+" : "§c") + m.ratingDelta + " MMR" : dnf ? "§cDNF" : "§b" + ParcoursManager.formatTime(m.finishTimeMs);
            ctx.method_25300(this.field_22793, rating, px + 71, py + 166, 0xFFFFFFFF);
            // Fills the bar by finishing position. For example, 2nd of 4 gives 1 - 1/4 = 0.75 and
            // 1st gives 1. A place of 0 is clamped to 1, and one player or fewer fills it fully.
            PokeKartUi.progress(ctx, px + 29, py + 187, 84, m.playerCount <= 1 ? 1 : 1D - ((Math.max(1, place) - 1D) / m.playerCount), heroAccent);
            renderBoard(ctx, m, px + 138, py + 48, panelW - 153, 150);
        }
        renderStats(ctx, px + 15, py + 207, panelW - 30);
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderBoard(class_332 ctx, PokeKartState.MatchData m, int x, int y, int w, int h) {
        PokeKartUi.card(ctx, x, y, w, h, 0xFF38BDF8, false);
        ctx.method_25303(this.field_22793, PokeKartI18n.tr("§b§l◇ CLASSEMENT FINAL", "§b§l◇ FINAL STANDINGS"), x + 10, y + 8, 0xFFFFFFFF);
        // Uses cup overall standings when they exist, and otherwise falls back to this race's
        // standings.
        if (!m.sessionId.isBlank() && !m.overallStandings.isEmpty()) {
            int limit = Math.min(8, m.overallStandings.size());
            // Clamps the scroll to [0, size - limit]. For example, 12 rows with scroll 10 give
            // start 4, showing rows 4 to 11. With 8 rows or fewer the start is always 0.
            int start = Math.min(Math.max(0, m.overallStandings.size() - limit), Math.max(0, (int) boardScroll));
            String self = PokeKartState.localUuid();
            for (int i = start; i < start + limit; i++) {
                PokeKartState.OverallStanding row = m.overallStandings.get(i);
                int ry = y + 27 + (i - start) * 14;
                int rowAccent = row.placement() == 1 ? 0xFFFFB830 : row.placement() == 2 ? 0xFF38BDF8 : row.placement() == 3 ? 0xFFF472D0 : 0xFF64748B;
                // Highlights the local player's row by comparing the UUID.
                if (self.equals(row.uuid())) ctx.method_25294(x + 5, ry - 2, x + w - 5, ry + 10, PokeKartUi.tint(0xFF38BDF8, 56));
                ctx.method_25294(x + 6, ry - 1, x + 8, ry + 9, PokeKartUi.tint(rowAccent, 208));
                // Shows the rank change as a green up arrow, a red down arrow, or a dash when
                // unchanged.
                String movement = row.rankDelta() > 0 ? "§a↑" + row.rankDelta() : row.rankDelta() < 0 ? "§c↓" + Math.abs(row.rankDelta()) : "§7—";
                ctx.method_25303(this.field_22793, rank(row.placement()) + " §f" + trim(row.name(), 17), x + 12, ry, 0xFFFFFFFF);
                String suffix = movement + " §e" + row.points() + " pts";
                // Right-aligns the suffix by subtracting its measured width from the card's right
                // edge.
                ctx.method_25303(this.field_22793, suffix, x + w - this.field_22793.method_1727(suffix) - 9, ry, 0xFFFFFFFF);
            }
            return;
        }
        int limit = Math.min(8, m.standings.size());
        int start = Math.min(Math.max(0, m.standings.size() - limit), Math.max(0, (int) boardScroll));
        String self = PokeKartState.localUuid();
        for (int i = start; i < start + limit; i++) {
            PokeKartState.Standing row = m.standings.get(i);
            int ry = y + 27 + (i - start) * 14;
            int rowAccent = row.placement() == 1 ? 0xFFFFB830 : row.placement() == 2 ? 0xFF38BDF8 : row.placement() == 3 ? 0xFFF472D0 : 0xFF64748B;
            if (self.equals(row.uuid())) ctx.method_25294(x + 5, ry - 2, x + w - 5, ry + 10, PokeKartUi.tint(0xFF38BDF8, 56));
            ctx.method_25294(x + 6, ry - 1, x + 8, ry + 9, PokeKartUi.tint(rowAccent, 208));
            // Same DNF rule as the placement card, applied per row.
            boolean dnf = "DNF".equals(row.status()) || "FINISHED".equals(row.status()) && row.finishTimeMs() <= 0;
            String suffix = dnf ? "§cDNF" : "§e+" + row.points() + " pts";
            ctx.method_25303(this.field_22793, rank(row.placement()) + " §f" + trim(row.name(), 18), x + 12, ry, 0xFFFFFFFF);
            ctx.method_25303(this.field_22793, suffix, x + w - this.field_22793.method_1727(suffix) - 9, ry, 0xFFFFFFFF);
        }
    }

    private void renderStats(class_332 ctx, int x, int y, int w) {
        PokeKartUi.card(ctx, x, y, w, 72, 0xFFF472D0, false);
        ctx.method_25303(this.field_22793, PokeKartI18n.tr("§d§l◇ DONNÉES PILOTE", "§d§l◇ DRIVER DATA"), x + 10, y + 8, 0xFFFFFFFF);
        if (stats == null) {
            ctx.method_25303(this.field_22793, PokeKartI18n.tr("§7Synchronisation...", "§7Synchronizing..."), x + 10, y + 29, 0xFFFFFFFF);
            return;
        }
        String summary = "§e" + integer(stats, "points") + " pts §8• §f" + integer(stats, "games_played") + PokeKartI18n.tr(" courses §8• §6", " races §8• §6")
                + integer(stats, "wins") + PokeKartI18n.tr(" victoires §8• §d", " wins §8• §d") + integer(stats, "podiums") + " podiums";
        // Passes w - 116 as the width limit so the summary stays clear of the pill drawn at x + w
        // - 96.
        ctx.method_25303(this.field_22793, this.field_22793.method_27523(summary, w - 116), x + 10, y + 28, 0xFFFFFFFF);
        PokeKartUi.pill(ctx, x + w - 96, y + 21, 84, 18, 0xFF38BDF8);
        ctx.method_25300(this.field_22793, "§b" + history.size() + PokeKartI18n.tr(" récentes", " recent"), x + w - 54, y + 26, 0xFFFFFFFF);
        JsonObject mapStats = null;
        // Picks the per-map table matching the match mode, then finds the entry whose map_name
        // equals the captured map.
        String mapTable = captured != null && "COMPETITIVE".equals(captured.mode) ? "maps_competitive" : "maps_quick";
        for (JsonElement element : array(stats, mapTable)) {
            if (element.isJsonObject() && captured != null && captured.mapName.equals(string(element.getAsJsonObject(), "map_name", ""))) {
                mapStats = element.getAsJsonObject();
                break;
            }
        }
        String mapLine = mapStats == null
                ? PokeKartI18n.tr("§7Stats carte en cours de création. Historique complet dans le menu.", "§7Map stats are being created. Full history is available in the menu.")
                : "§b" + (captured == null ? PokeKartI18n.tr("Carte", "Map") : captured.mapDisplayName) + " §8• §e" + integer(mapStats, "points") + " pts §8• §f"
                + integer(mapStats, "games_played") + PokeKartI18n.tr(" parties §8• §ameilleure place ", " games §8• §abest place ") + (integer(mapStats, "best_placement") > 0 ? integer(mapStats, "best_placement") : "—");
        ctx.method_25303(this.field_22793, this.field_22793.method_27523(mapLine, w - 20), x + 10, y + 49, 0xFFFFFFFF);
    }

    private void finish(boolean openMenu) {
        // Escape and both buttons go through here, and the flag makes any second call do nothing.
        if (acknowledged) return;
        acknowledged = true;
        finishRequested = true;
        requestedMenu = openMenu;
        // If the reward answer is still pending, the claim callback finishes the job instead.
        if (rewardResolved) completeFinish();
    }

    private void completeFinish() {
        // Builds the menu before the acknowledgement is sent. The one-element array lets the
        // lambda read it, and it holds null for Close.
        class_437[] target = new class_437[]{requestedMenu ? new PokeKartMenuScreen(null) : null};
        PokeKartApiClient.acknowledgeResult(matchId, json -> {
            // The state is updated from the acknowledgement before the next screen opens. A
            // reward, when present, is shown first and then leads to the chosen target.
            if (json != null) PokeKartState.update(json);
            if (this.field_22787 != null) {
                this.field_22787.method_1507(rewardResponse != null ? new PokeKartRewardScreen(rewardResponse, target[0]) : target[0]);
            }
        });
    }

    @Override public boolean method_25421() { return false; }
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Wheel up lowers the row offset, and the value never drops below 0.
        boardScroll = Math.max(0, boardScroll - (float) verticalAmount * 2F);
        return true;
    }
    @Override public boolean method_25422() { return true; }
    /**
     * Routes closing through finish(false), so it also waits for the reward claim.
     */
    @Override public void method_25419() { finish(false); }

    /**
     * Left empty because render draws its own animated backdrop.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    private static String rank(int value) {
        // Colours places 1 to 3 and labels zero or negative values as DNF.
        return (value > 0 ? (value == 1 ? "§e§l" : value == 2 ? "§7§l" : value == 3 ? "§6§l" : "§f") + PokeKartI18n.ordinal(value) : "§cDNF");
    }

    /**
     * Keeps at most n characters, counting the ellipsis. For example, a 20-character name with n =
     * 17 becomes 16 characters plus "…". A null name becomes "?".
     */
    private static String trim(String s, int n) { if (s == null) return "?"; return s.length() <= n ? s : s.substring(0, n - 1) + "…"; }
    /**
     * Each helper returns its fallback on a null object, a missing key or a value of the wrong
     * type, so a partial API answer never throws during rendering.
     */
    private static int integer(JsonObject o, String k) { try { return o != null && o.has(k) ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; } }
    private static String string(JsonObject o, String k, String f) { try { return o != null && o.has(k) ? o.get(k).getAsString() : f; } catch (Exception e) { return f; } }
    private static JsonObject object(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null; } catch (Exception e) { return null; } }
    private static JsonArray array(JsonObject o, String k) { try { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); } catch (Exception e) { return new JsonArray(); } }
}
