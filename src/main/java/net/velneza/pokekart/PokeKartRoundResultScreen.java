/*
 * A non-pausing results screen tied to one match id, shown between rounds. It keeps a snapshot of
 * the match state and refreshes it only while the id still matches, then closes itself once the
 * session leaves INTERMISSION or WAITING_MAP. A one-time XP notification is queued from whichever
 * snapshot first reports granted XP. Rendering draws a centred panel with a placement card on the
 * left and a scrollable cup-standings list on the right.
 */
package net.velneza.pokekart;

import java.util.List;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PokeKartRoundResultScreen extends class_437 {
    private final String matchId;
    /**
     * Taken at construction without checking the id and replaced only by a match with the same id.
     * It may be null, in which case only the backdrop and panel are drawn.
     */
    private PokeKartState.MatchData captured;
    /**
     * A row offset that scrolling never lets go negative. renderOverall clamps it from above when
     * it picks the first row.
     */
    private float boardScroll;
    private boolean xpNotificationShown;

    public PokeKartRoundResultScreen(String matchId) {
        super(class_2561.method_43470(PokeKartI18n.tr("PokeKart — Résultats de manche", "PokeKart — Round Results")));
        this.matchId = matchId;
        this.captured = PokeKartState.match();
    }


    @Override
    protected void method_25426() {
        // Called on init and on every refresh, because the snapshot, or its XP, may arrive only
        // after the screen opens.
        notifyRoundXp();
    }

    @Override
    public void method_25393() {
        PokeKartState.MatchData current = PokeKartState.match();
        if (current != null && matchId.equals(current.id)) captured = current;
        notifyRoundXp();
        if (current == null || !matchId.equals(current.id)
                || (!"INTERMISSION".equals(current.sessionStatus)
                && !"WAITING_MAP".equals(current.sessionStatus))) {
            // The screen is cleared only while this screen is still the current one, so a screen
            // opened on top of it is not closed.
            if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
        }
    }


    private void notifyRoundXp() {
        // The flag is set before queueing, so the notification fires at most once per screen
        // instance.
        if (xpNotificationShown || captured == null || captured.roundXpGranted <= 0) return;
        xpNotificationShown = true;
        boolean ranked = "COMPETITIVE".equals(captured.mode);
        ActionBarNotificationQueue.showXp(
            "pokekart:round:xp:" + captured.sessionId + ":" + captured.roundIndex,
            captured.roundXpGranted,
            ranked
                ? "Manche Pok\u00e9Kart class\u00e9e \u00b7 Challenger"
                : "Manche Pok\u00e9Kart rapide \u00b7 Challenger",
            ranked
                ? "Ranked Pok\u00e9Kart round \u00b7 Challenger"
                : "Quick Pok\u00e9Kart round \u00b7 Challenger");
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeKartUi.backdrop(ctx, field_22789, field_22790, System.currentTimeMillis());
        PokeKartState.MatchData match = captured;
        // The panel is capped at 560x330, keeping at least 12 px of side margin and 10 px top and
        // bottom, and is centred.
        int panelW = Math.min(560, field_22789 - 24);
        int panelH = Math.min(330, field_22790 - 20);
        int px = (field_22789 - panelW) / 2;
        int py = (field_22790 - panelH) / 2;
        PokeKartUi.panel(ctx, px, py, panelW, panelH, 0xFF38BDF8);
        if (match == null) return;

        ctx.method_25300(field_22793, PokeKartI18n.tr("§6§l🏁 MANCHE ", "§6§l🏁 ROUND ") + match.roundIndex
            + "§7/§f" + match.roundCount + PokeKartI18n.tr(" TERMINÉE", " FINISHED"), field_22789 / 2, py + 10, 0xFFFFFFFF);
        String personal = "§f" + match.mapDisplayName + "  §8•  §e+" + match.points
            + PokeKartI18n.tr(" pts  §8•  §bTotal ", " pts  §8•  §bTotal ") + match.cumulativePoints + " pts"
            + (match.roundXpGranted > 0 ? "  §8•  §a+" + match.roundXpGranted + " XP" : "");
        ctx.method_25300(field_22793, personal, field_22789 / 2, py + 23, 0xFFFFFFFF);

        int heroW = 120;
        PokeKartUi.card(ctx, px + 14, py + 52, heroW, 225, 0xFFFFB830, true);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§fCLASSEMENT", "§fSTANDING"), px + 14 + heroW / 2, py + 65, 0xFFFFFFFF);
        // Translating before scaling makes the 2.35x placement text scale around the card's
        // centre. The pop restores the matrix for later draws.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(px + 14 + heroW / 2.0F, py + 91, 0);
        ctx.method_51448().method_22905(2.35F, 2.35F, 1);
        ctx.method_25300(field_22793, rank(match.overallPlacement), 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
        ctx.method_25300(field_22793, delta(match.rankDelta), px + 14 + heroW / 2, py + 130, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§e§l" + match.cumulativePoints + " pts", px + 14 + heroW / 2, py + 154, 0xFFFFFFFF);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§7Prochaine manche", "§7Next round"), px + 14 + heroW / 2, py + 197, 0xFFFFFFFF);
        // The countdown is clamped at zero; 4200 ms remaining shows as "4.2s".
        long remaining = Math.max(0, match.intermissionEndsAtMs - PokeKartState.serverNowMs());
        String next = "WAITING_MAP".equals(match.sessionStatus)
            ? PokeKartI18n.tr("§eCarte en attente", "§eWaiting for map") : String.format("§f%.1fs", remaining / 1000.0);
        ctx.method_25300(field_22793, next, px + 14 + heroW / 2, py + 217, 0xFFFFFFFF);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§7Puis nouvelle roulette",
                "§7Then a new map roll"), px + 14 + heroW / 2, py + 245, 0xFFFFFFFF);

        // The list starts 145 px into the panel and its width of panelW - 159 leaves a 14 px right
        // margin.
        renderOverall(ctx, match.overallStandings, px + 145, py + 52, panelW - 159, 225);
        ctx.method_25300(field_22793,
                PokeKartI18n.tr("§7Les flèches comparent le classement général à la manche précédente.",
                        "§7Arrows compare the overall standing with the previous round."), field_22789 / 2, py + panelH - 25, 0xFFFFFFFF);
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderOverall(class_332 ctx, List<PokeKartState.OverallStanding> rows, int x, int y, int w, int h) {
        PokeKartUi.card(ctx, x, y, w, h, 0xFF38BDF8, false);
        ctx.method_25303(field_22793, PokeKartI18n.tr("§b§l◇ CLASSEMENT DE LA COUPE",
                "§b§l◇ CUP STANDINGS"), x + 10, y + 9, 0xFFFFFFFF);
        int limit = Math.min(12, rows.size());
        // At most 12 rows are shown. With 20 rows and boardScroll 15, start is min(8, 15) = 8, so
        // rows 8 to 19 appear.
        int start = Math.min(Math.max(0, rows.size() - limit), Math.max(0, (int) boardScroll));
        String self = PokeKartState.localUuid();
        for (int i = start; i < start + limit; i++) {
            PokeKartState.OverallStanding row = rows.get(i);
            int ry = y + 29 + (i - start) * 15;
            // The local player's row gets a tinted highlight bar behind it.
            if (self.equals(row.uuid())) {
                ctx.method_25294(x + 5, ry - 2, x + w - 5, ry + 11, PokeKartUi.tint(0xFF38BDF8, 72));
            }
            String left = rank(row.placement()) + " §f" + trim(row.name(), 17);
            String right = delta(row.rankDelta()) + " §e" + row.points() + " pts";
            ctx.method_25303(field_22793, left, x + 9, ry, 0xFFFFFFFF);
            // The right-hand text is right-aligned by measuring its rendered width.
            ctx.method_25303(field_22793, right, x + w - field_22793.method_1727(right) - 9, ry, 0xFFFFFFFF);
        }
    }

    private static String rank(int value) {
        // The top three places get gold, grey and orange styling. A placement of 0 or less shows a
        // dash.
        return value > 0 ? (value == 1 ? "§e§l" : value == 2 ? "§7§l" : value == 3 ? "§6§l" : "§f") + PokeKartI18n.ordinal(value) : "§7—";
    }

    private static String delta(int value) {
        if (value > 0) return "§a↑" + value;
        if (value < 0) return "§c↓" + Math.abs(value);
        return "§7—";
    }

    private static String trim(String value, int max) {
        if (value == null) return "?";
        // A 20-character name with max 17 keeps 16 characters plus the ellipsis, 17 in total.
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }

    public boolean method_25421() { return false; }
    @Override
    public boolean method_25422() { return false; }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // backdrop is drawn in method_25394
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each scroll notch moves the list two rows, and scrolling down increases the offset.
        // Returning true marks the scroll as handled.
        boardScroll = Math.max(0, boardScroll - (float) verticalAmount * 2.0F);
        return true;
    }
}
