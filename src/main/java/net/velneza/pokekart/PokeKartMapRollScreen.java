/*
 * Shows the server's map roulette for a match. Three cards (previous, current and next map) move
 * through match.roulette on an eased timer that slows toward the end, with a countdown to
 * rollEndsAtMs measured on the server clock. Each tick hands off to method_25419 when the state no
 * longer holds this match id, and sets the client's screen to null once the status leaves ROLLING.
 * Every frame reads PokeKartState.match() afresh. The only thing kept between frames is the last
 * shown index, and each change to it plays a sound.
 */
package net.velneza.pokekart;

import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

public final class PokeKartMapRollScreen extends class_437 {
    private final String matchId;
    /**
     * Starts at -1 so the first drawn frame counts as a change and plays the sound.
     */
    private int lastIndex = -1;

    public PokeKartMapRollScreen(String matchId) {
        super(class_2561.method_43470(PokeKartI18n.tr("PokeKart — Sélection de la carte", "PokeKart — Map Selection")));
        this.matchId = matchId;
    }

    public boolean method_25421() { return false; }

    @Override
    public boolean method_25422() { return false; }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float deltaTicks) { }

    @Override
    public void method_25393() {
        PokeKartState.MatchData m = PokeKartState.match();
        // A missing match or a different match id means this roll no longer applies.
        if (m == null || !matchId.equals(m.id)) {
            method_25419();
            return;
        }
        if (!"ROLLING".equals(m.status) && field_22787 != null) field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        PokeKartUi.backdrop(ctx, field_22789, field_22790, System.currentTimeMillis());
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null) return;
        List<String> roll = match.roulette;
        int sw = field_22789;
        int sh = field_22790;
        // The panel is 190 pixels tall and at most 470 wide, with a 14-pixel margin on each side.
        int panelW = Math.min(470, sw - 28), panelH = 190, px = (sw - panelW) / 2, py = (sh - panelH) / 2;
        PokeKartUi.panel(ctx, px, py, panelW, panelH, 0xFFFFB830);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§6§l◇ SÉLECTION DU CIRCUIT", "§6§l◇ TRACK SELECTION") + " §7· §f" + match.roundIndex + "/" + match.roundCount, sw / 2, py + 18, 0xFFFFFFFF);
        ctx.method_25300(field_22793, PokeKartI18n.tr("§7Nouvelle roulette serveur pour cette manche", "§7New server-side map roll for this round"), sw / 2, py + 34, 0xFFFFFFFF);

        int index = rollIndex(match, roll.size());
        // Plays one sound per change of the highlighted entry, not one per frame.
        if (index != lastIndex && index >= 0) {
            lastIndex = index;
            if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.5f, 0.35f));
        }
        // Neighbour indexes are clamped into the list, so at index 0 the left card repeats entry 0
        // and at the last index the right card repeats the last entry.
        String before = roll.isEmpty() ? "—" : roll.get(Math.max(0, index - 1));
        // An empty roulette falls back to the match's own map name.
        String selected = roll.isEmpty() ? match.mapDisplayName : roll.get(Math.max(0, Math.min(index, roll.size() - 1)));
        String after = roll.isEmpty() ? "—" : roll.get(Math.min(roll.size() - 1, index + 1));
        int cardY = py + 67;
        drawCard(ctx, px + 18, cardY + 10, 112, 54, before, false);
        drawCard(ctx, sw / 2 - 92, cardY, 184, 76, selected, true);
        drawCard(ctx, px + panelW - 130, cardY + 10, 112, 54, after, false);
        ctx.method_25294(sw / 2 - 2, cardY - 7, sw / 2 + 2, cardY, 0xFFFFD044);
        ctx.method_25294(sw / 2 - 2, cardY + 78, sw / 2 + 2, cardY + 85, 0xFFFFD044);
        // Compares against PokeKartState.serverNowMs rather than local time, the same clock
        // rollIndex uses.
        long remaining = Math.max(0L, match.rollEndsAtMs - PokeKartState.serverNowMs());
        // One decimal place in the default locale, so 2345 ms left shows as 2.3s.
        String footer = remaining > 0 ? PokeKartI18n.tr("§fSélection dans §e", "§fSelecting in §e") + String.format("%.1f", remaining / 1000.0) + "s" : PokeKartI18n.tr("§a§lCARTE SÉLECTIONNÉE", "§a§lMAP SELECTED");
        ctx.method_25300(field_22793, footer, sw / 2, py + panelH - 25, 0xFFFFFFFF);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private int rollIndex(PokeKartState.MatchData match, int size) {
        // Lists of 0 or 1 entries always show index 0.
        if (size <= 1) return 0;
        long remaining = Math.max(0L, match.rollEndsAtMs - PokeKartState.serverNowMs());
        // Assumes a 6-second roll, with elapsed rising as remaining falls from 6000 ms; any
        // remaining above 6000 clamps elapsed to 0.
        long elapsed = Math.max(0L, 6000L - remaining);
        double progress = Math.min(1.0, elapsed / 6000.0);
        // Ease-out curve that moves fast early and slows late: with 10 maps and 3 s left, progress
        // is 0.5 and eased = 1 - 0.5^2.35 ≈ 0.80, which gives index 8.
        double eased = 1.0 - Math.pow(1.0 - progress, 2.35);
        // At progress 1, eased * size equals size, so the min keeps the final index at size - 1.
        return Math.min(size - 1, (int) Math.floor(eased * size));
    }

    private void drawCard(class_332 ctx, int x, int y, int w, int h, String label, boolean selected) {
        PokeKartUi.card(ctx, x, y, w, h, selected ? 0xFFFFB830 : 0xFF38BDF8, selected);
        // Labels are trimmed to the card width minus 16 pixels, and a null label shows "?".
        String text = field_22793.method_27523(label == null ? "?" : label, w - 16);
        ctx.method_25300(field_22793, (selected ? "§e§l" : "§7") + text, x + w / 2, y + h / 2 - 4, 0xFFFFFFFF);
    }
}
