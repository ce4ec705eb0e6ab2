/*
 * Runs a scratch-card lottery: a purchase asks BackendSync.playLotteryAsync for per-zone results,
 * then the player rubs grey cell overlays off each zone with the mouse until its result shows.
 * method_25426 sizes the panel to the window and lays out zones either from type.zones, scaled
 * from a 400 by 571.4 design space, or from a fallback layout. buyTicket fills the zones from the
 * response on the client thread, scratchAt clears cells and reveals a zone at 75% coverage while
 * crediting its win to the parent, and checkTicketFinished ends the round once all zones are
 * revealed. method_25420 draws the ticket texture, each zone's result below any remaining overlay,
 * and the last summary.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoLottery extends class_437 {
    /**
     * Required: buyTicket, scratchAt and method_25420 call it without a null check.
     */
    private final LeagueCasinoScreen parent;
    private final BackendSync.LotteryType type;

    /**
     * Replaced on every method_25426 call; method_25420 reads the latest values.
     */
    private int panelW = 200, panelH = 285;

    // Palette
    private static final int C_GOLD = 0xFFF5C842;
    private static final int C_WHITE = 0xFFECEAE2;
    private static final int C_SCRATCH = 0xFF8A8F9E;

    /**
     * One scratch area in screen coordinates. cells holds one flag per 8x8 block, rounded up, so a
     * 45x30 zone gets 6 by 4 cells; count is how many are cleared, and win, res and col hold the
     * server result drawn once hasTicket or revealed is set.
     */
    private static class ScratchZone {
        int x, y, width, height;
        boolean[][] cells;
        int count = 0;
        int win = 0;
        String res = "";
        int col = C_WHITE;
        boolean revealed = false;

        ScratchZone(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            int cols = (w + CELL_SZ - 1) / CELL_SZ;
            int rows = (h + CELL_SZ - 1) / CELL_SZ;
            this.cells = new boolean[cols][rows];
        }
    }

    private final List<ScratchZone> zones = new ArrayList<>();

    /**
     * Side of one scratch cell in pixels, used for both the cell grid sizes and the overlay
     * drawing.
     */
    private static final int CELL_SZ = 8;

    /**
     * A successful purchase sets isScratching and hasTicket, and both are cleared when the last
     * zone reveals; scratching only happens while both are true.
     */
    private boolean isScratching = false;
    private boolean hasTicket = false;
    /**
     * Throttle for the scratch sound: it plays only after 4 newly cleared cells and at least 300
     * ms since it last played.
     */
    private long lastSound = 0;
    private int stepCount = 0;
    private class_4185 buyBtn;

    public LeagueCasinoLottery(LeagueCasinoScreen parent, BackendSync.LotteryType type) {
        super(class_2561.method_43470("Loterie"));
        this.parent = parent;
        this.type = type;
    }

    @Override
    protected void method_25426() {
        method_37067();
        int cx = field_22789 / 2, cy = field_22790 / 2;

        // Target 85% of screen height, clamped to 220..320
        this.panelH = (int) (field_22790 * 0.85);
        if (this.panelH > 320)
            this.panelH = 320; // Cap
        if (this.panelH < 220)
            this.panelH = 220; // Min floor

        // Width is 70% of height: a 400-high window gives 340, capped to 320, so panelW = 224.
        this.panelW = (int) (this.panelH * 0.7);
        int px = cx - panelW / 2, py = cy - panelH / 2;

        // Zones are rebuilt on every call. Results and reveal state are carried over by index,
        // while scratch progress on unrevealed zones is dropped. hasTicket is kept, and the buy
        // button stays disabled while it is set.
        List<ScratchZone> old = new ArrayList<>(this.zones);
        this.zones.clear();
        // Design coordinates scale into the panel: with 224 by 320, scaleX = 0.56 and scaleY is
        // about 0.56, so a zone at design x = 100 lands 56 right of px.
        double scaleX = panelW / 400.0;
        double scaleY = panelH / 571.4;

        // Use dynamic zones
        if (type.zones != null && !type.zones.isEmpty()) {
            for (net.velneza.network.BackendSync.ScratchZoneConfig zc : type.zones) {
                int gameX = px + (int) (zc.x * scaleX);
                int gameY = py + (int) (zc.y * scaleY);
                int gameW = (int) (zc.width * scaleX);
                int gameH = (int) (zc.height * scaleY);
                zones.add(new ScratchZone(gameX, gameY, gameW, gameH));
            }
        } else {
            // Fallback
            int zCount = type.zones_count > 0 ? type.zones_count : (type.id.contains("premium") ? 3 : 1);
            if (zCount == 1) {
                int zW = (int) (130 * scaleX);
                int zH = (int) (120 * scaleY);
                zones.add(new ScratchZone(cx - zW / 2, py + (int) (155 * scaleY), zW, zH));
            } else {
                // Zones sit side by side in a row centred on cx. Three zones at scale 0.56: zW =
                // 24, gap = 5, totalW = 24 * 3 + 5 * 2 = 82, so sx = cx - 41.
                int zW = (int) (44 * scaleX);
                int zH = (int) (80 * scaleY);
                int gap = (int) (10 * scaleX);
                int totalW = zW * zCount + gap * (zCount - 1);
                int sx = cx - totalW / 2;
                int sy = py + (int) (145 * scaleY);
                for (int i = 0; i < zCount; i++)
                    zones.add(new ScratchZone(sx + i * (zW + gap), sy, zW, zH));
            }
        }

        for (int i = 0; i < zones.size() && i < old.size(); i++) {
            ScratchZone o = old.get(i), z = zones.get(i);
            z.win = o.win;
            z.res = o.res;
            z.col = o.col;
            z.revealed = o.revealed;
        }

        // Goes to a new LeagueCasinoLotterySelect with the same parent instead of calling
        // method_25419.
        method_37063(new LBtn(px + 10, py + 10, 60, 20, class_2561.method_43470("← Retour"),
                btn -> field_22787.method_1507(new LeagueCasinoLotterySelect(parent))));
        // buyBtn is replaced on each rebuild; buyTicket and checkTicketFinished toggle its
        // field_22763 through this field.
        buyBtn = (class_4185) method_37063(new LBtn(cx - 60, py + panelH - 35, 120, 20,
                class_2561.method_43470("Acheter (" + type.cost + "T)"), btn -> buyTicket()));
        buyBtn.field_22763 = !hasTicket;
    }

    /**
     * Returns at once when the parent's balance is below type.cost. Otherwise it disables buyBtn,
     * shows the pending label and sends the dashless lower-case UUID and the name with type.id.
     * Both callbacks move onto the client thread via execute before touching fields. On success
     * the balance is taken from response.tokens, each zone gets fresh cells and the result at its
     * index, and buyBtn stays disabled until checkTicketFinished; on error it is re-enabled and
     * the message goes to lastResult.
     */
    private void buyTicket() {
        if (parent.getPlayerTokens() < type.cost)
            return;
        buyBtn.field_22763 = false;
        buyBtn.method_25355(class_2561.method_43470("Achat..."));

        String ticketId = type.id;
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "")
                .toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();

        BackendSync.playLotteryAsync(uuid, name, ticketId, response -> class_310.method_1551().execute(() -> {
            parent.setPlayerTokens(response.tokens);

            hasTicket = true;
            isScratching = true;
            lastResult = "";

            buyBtn.method_25355(class_2561.method_43470("Acheter (" + type.cost + "T)"));

            // Setup Zones from Server Results
            for (int i = 0; i < zones.size(); i++) {
                ScratchZone z = zones.get(i);

                // Re-init cells to ensure correct size and state reset
                int cols = (z.width + CELL_SZ - 1) / CELL_SZ;
                int rows = (z.height + CELL_SZ - 1) / CELL_SZ;
                z.cells = new boolean[cols][rows];

                z.count = 0;
                z.revealed = false;

                // Zones past the end of results, or every zone when results is null, show ERREUR
                // SERVEUR with no win.
                if (response.results != null && i < response.results.size()) {
                    BackendSync.LotteryReward r = response.results.get(i).reward;
                    z.win = r.payout;
                    z.res = r.name;

                    // Tiers by payout against cost: with cost 10, a payout of 20 or more takes the
                    // jackpot colour, 1 to 19 the win colour, 0 the loss colour.
                    if (r.payout >= type.cost * 2)
                        z.col = 0xFFFFD700; // JACKPOT
                    else if (r.payout > 0)
                        z.col = 0xFF4DDB8A; // WIN
                    else
                        z.col = 0xFFE85555; // LOSS
                } else {
                    z.win = 0;
                    z.res = "ERREUR SERVEUR";
                    z.col = 0xFFE85555;
                }
            }
        }), error -> class_310.method_1551().execute(() -> {
            buyBtn.field_22763 = true;
            buyBtn.method_25355(class_2561.method_43470("Acheter (" + type.cost + "T)"));
            lastResult = "Erreur: " + error;
            resultColor = 0xFFE85555;
        }));
    }

    private String lastResult = "";
    private int resultColor = C_WHITE;

    @Override
    public boolean method_25402(double mx, double my, int b) {
        if (isScratching && hasTicket)
            scratchAt(mx, my);
        return super.method_25402(mx, my, b);
    }

    @Override
    public boolean method_25403(double mx, double my, int b, double dx, double dy) {
        // A drag scratches the cursor point and four points 4 pixels away, a plus-shaped brush
        // about one cell wide; scratchAt ignores points outside zones or on cleared cells.
        if (isScratching && hasTicket) {
            scratchAt(mx, my);
            scratchAt(mx - 4, my);
            scratchAt(mx + 4, my);
            scratchAt(mx, my - 4);
            scratchAt(mx, my + 4);
        }
        return super.method_25403(mx, my, b, dx, dy);
    }

    /**
     * Maps the point to a cell of each unrevealed zone that contains it, and only a newly cleared
     * cell counts. A zone reveals when count reaches 75% of its cells, so a 6 by 4 zone needs 18.
     * A positive win is added to the parent's tokens at reveal, with CASINO_WIN when it exceeds
     * type.cost and CASINO_RETURN otherwise, then checkTicketFinished runs.
     */
    private void scratchAt(double mx, double my) {
        for (ScratchZone z : zones) {
            if (z.revealed)
                continue; // Skip revealed
            int relX = (int) mx - z.x;
            int relY = (int) my - z.y;
            if (relX < 0 || relX >= z.width || relY < 0 || relY >= z.height)
                continue;

            int col = relX / CELL_SZ;
            int row = relY / CELL_SZ;

            if (col < z.cells.length && row < z.cells[0].length && !z.cells[col][row]) {
                z.cells[col][row] = true;
                z.count++;

                stepCount++;
                long now = System.currentTimeMillis();
                if (stepCount >= 4 && now - lastSound >= 300) {
                    this.field_22787.method_1483().method_4873(
                            net.minecraft.class_1109.method_4757(net.velneza.sound.ModSounds.SCRATCH, 1.0f, 0.12f));
                    lastSound = now;
                    stepCount = 0;
                }

                if (z.count >= (z.cells.length * z.cells[0].length) * 0.75) {
                    z.revealed = true;
                    if (z.win > 0) {
                        parent.addPlayerTokens(z.win);
                        // Victory Sound
                        this.field_22787.method_1483().method_4873(
                                net.minecraft.class_1109
                                        .method_4757(
                                                z.win > type.cost ? net.velneza.sound.ModSounds.CASINO_WIN
                                                        : net.velneza.sound.ModSounds.CASINO_RETURN,
                                                1.0f, 0.12f));
                    }
                    checkTicketFinished();
                }
            }
        }
    }

    /**
     * Once all zones are revealed it ends the round, re-enables buyBtn and writes the summary. The
     * total uses the win colour only when it reaches type.cost: with cost 10 and a total of 5 it
     * reads "Gain Total: 5T" in the loss colour. A zero total also plays WALL_BUMP.
     */
    private void checkTicketFinished() {
        boolean all = true;
        int total = 0;
        for (ScratchZone z : zones) {
            if (!z.revealed)
                all = false;
            total += z.win;
        }
        if (all) {
            isScratching = false;
            hasTicket = false;
            buyBtn.field_22763 = true;

            lastResult = total > 0 ? "Gain Total: " + total + "T" : "Ticket Perdu...";
            resultColor = total >= type.cost ? 0xFF4DDB8A : 0xFFE85555;

            // Lose sound if no win
            if (total == 0 && field_22787 != null) {
                class_1144 mgr = this.field_22787.method_1483();
                mgr.method_4873(net.minecraft.class_1109.method_4757(net.velneza.sound.ModSounds.WALL_BUMP, 1.0f, 0.40f));
            }
        }
    }

    /**
     * Picked each frame in method_25420 by whether type.id contains "premium", the same test the
     * fallback zone count uses.
     */
    private static final net.minecraft.class_2960 TEX_CLASSIC = net.minecraft.class_2960.method_60655("velneza", "textures/gui/casino/ticket_classic.png");
    private static final net.minecraft.class_2960 TEX_PREMIUM = net.minecraft.class_2960.method_60655("velneza", "textures/gui/casino/ticket_premium.png");

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float dt) {
        // Drawing runs back to front: shared background, ticket texture stretched to panelW by
        // panelH, title and balance, then each zone's box, result text and overlay.
        int cx = field_22789 / 2, cy = field_22790 / 2;
        int px = cx - panelW / 2, py = cy - panelH / 2;

        // Render global background
        net.velneza.client.gui.LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, panelW, panelH);

        // Draw ticket texture scaled to the panel dimensions
        net.minecraft.class_2960 tex = type.id.contains("premium") ? TEX_PREMIUM : TEX_CLASSIC;
        ctx.method_25290(tex, px, py, 0.0f, 0.0f, panelW, panelH, panelW, panelH);

        // UI Text
        ctx.method_25300(this.field_22793, type.name, cx, py + 15, C_GOLD);
        ctx.method_25300(this.field_22793, "Tokens: " + parent.getPlayerTokens(), cx, py + panelH - 15, C_GOLD);

        // Render scratch cells
        for (ScratchZone z : zones) {
            // Opaque background behind the zone
            ctx.method_25294(z.x - 1, z.y - 1, z.x + z.width + 1, z.y + z.height + 1, 0x80000000);
            ctx.method_25294(z.x, z.y, z.x + z.width, z.y + z.height, 0xFF11141E);

            // Result text shows during a ticket and after reveal, while the overlay covers only
            // unrevealed zones of the current ticket; before any purchase zones are empty boxes.
            if (hasTicket || z.revealed) {
                ctx.method_25300(this.field_22793, z.res, z.x + z.width / 2, z.y + z.height / 2 - 4, z.col);
            }
            if (hasTicket && !z.revealed) {
                // Scratch overlay, drawn above the result text
                ctx.method_51448().method_22903();
                // The translation sits inside method_22903 and method_22909 so it does not shift
                // later drawing, and puts the cells in front of the result text.
                ctx.method_51448().method_46416(0, 0, 400.0f); // Huge Z-Level

                // Each uncleared cell draws a C_SCRATCH square and then a lighter one inset a
                // pixel from the top-left, leaving a one-pixel edge. Cells in the last row or
                // column may reach past the zone because the grid rounds up: a 45-wide zone spans
                // 48.
                for (int r = 0; r < z.cells[0].length; r++)
                    for (int c = 0; c < z.cells.length; c++) {
                        if (!z.cells[c][r]) {
                            int bx = z.x + c * CELL_SZ, by = z.y + r * CELL_SZ;
                            ctx.method_25294(bx, by, bx + CELL_SZ, by + CELL_SZ, C_SCRATCH);
                            ctx.method_25294(bx + 1, by + 1, bx + CELL_SZ, by + CELL_SZ, 0xFFD3D3D3);
                        }
                    }
                ctx.method_51448().method_22909();
            }
        }

        // lastResult holds the round summary or a purchase error, and a successful purchase clears
        // it.
        if (!lastResult.isEmpty())
            ctx.method_25300(this.field_22793, lastResult, cx, cy + 45, resultColor);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                net.minecraft.class_1109.method_4757(net.velneza.sound.ModSounds.POKEMON_DOOR, 1.0f, 0.12f));
        }
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Only swaps the click sound for BUTTON_CLICK; drawing is left to the superclass.
     */
    private class LBtn extends class_4185 {
        protected LBtn(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 onPress) {
            super(x, y, w, h, msg, onPress, class_4185.field_40754);
        }

        @Override
        public void method_25354(class_1144 sm) {
            sm.method_4873(
                net.minecraft.class_1109.method_4757(net.velneza.sound.ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }
    }
}
