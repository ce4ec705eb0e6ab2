/*
 * Runs one paid round of a vault game: the player spends the vault's token cost, receives a reward
 * list from the backend, and then reveals it by clicking the cells of a 5x4 grid. startVault
 * checks that the screen is not busy and that the parent's balance covers the cost, then calls
 * BackendSync.playVaultAsync. Its callbacks are handed to the class_310 executor, where they store
 * the rewards, overwrite the parent's balance, clear the revealed flags and rebuild the buttons
 * through method_25426. The isPlaying and isBusy flags decide which bottom button exists, how each
 * cell is drawn and whether grid clicks count.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoVault extends class_437 {
    /**
     * Shared with the select screen: its balance is read for the cost check and the header,
     * overwritten with the backend's balance after a play, and handed back to
     * LeagueCasinoVaultSelect by the back button.
     */
    private final LeagueCasinoScreen parent;
    private final BackendSync.VaultInfo vaultInfo;
    private static final int PANEL_W = 340;
    private static final int PANEL_H = 340;
    
    // Couleurs
    private static final int C_GOLD   = 0xFFF5C842;
    private static final int C_WHITE  = 0xFFECEAE2;
    private static final int C_BORDER = 0xFF353D58;

    /**
     * Replaced as a whole by the backend list on each successful play; drawing and clicking a
     * revealed cell i both read rewards.get(i).
     */
    private List<BackendSync.CrateItem> rewards = new ArrayList<>();
    /**
     * One flag per grid cell (5 columns x 4 rows); all are cleared only when a new play succeeds,
     * so ending a round leaves opened cells showing their rewards.
     */
    private final boolean[] revealed = new boolean[20];
    private boolean isPlaying = false;
    /**
     * True from the moment a request is sent until either callback runs; it blocks a second start
     * and makes the click handler ignore the grid.
     */
    private boolean isBusy = false;
    private String lastMsg = "Appuyez sur Démarrer !";

    public LeagueCasinoVault(LeagueCasinoScreen parent, BackendSync.VaultInfo vaultInfo) {
        super(class_2561.method_43470("Coffre-Fort"));
        this.parent = parent;
        this.vaultInfo = vaultInfo;
    }

    @Override
    protected void method_25426() {
        // Widgets are cleared first, so calling this again after a state change swaps the bottom
        // button instead of stacking a new one on top.
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        this.method_37063(new LBtn(px + 10, py + 10, 60, 20, class_2561.method_43470("← Retour"),
                btn -> this.field_22787.method_1507(new LeagueCasinoVaultSelect(parent))));

        // Exactly one bottom button exists: START with the cost in tokens while idle, END while a
        // round is running.
        if (!isPlaying) {
            this.method_37063(new LBtn(cx - 50, py + PANEL_H - 40, 100, 24, class_2561.method_43470("DÉMARRER (" + vaultInfo.cost + "T)"),
                    btn -> startVault()));
        } else {
            this.method_37063(new LBtn(cx - 50, py + PANEL_H - 40, 100, 24, class_2561.method_43470("TERMINER"),
                    btn -> {
                        // Ending only flips the flag and rebuilds; rewards and revealed flags
                        // stay, so opened cells keep their content and unopened ones show "Locked"
                        // until the next start.
                        this.isPlaying = false;
                        this.method_25426();
                    }));
        }
    }

    private void startVault() {
        if (isBusy) return;
        // Checked against the locally known balance before any request: with 40 tokens and a cost
        // of 50 only the message changes.
        if (parent.getPlayerTokens() < vaultInfo.cost) {
            lastMsg = "Pas assez de tokens !";
            return;
        }

        isBusy = true;
        lastMsg = "Génération du coffre...";

        // The account id is sent as text with the hyphens removed and lowercased.
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();

        BackendSync.playVaultAsync(uuid, name, vaultInfo.id, res -> {
            // Fields are changed inside class_310's execute rather than directly in the backend
            // callback.
            class_310.method_1551().execute(() -> {
                isBusy = false;
                isPlaying = true;
                rewards = res.rewards;
                parent.setPlayerTokens(res.tokens);
                for (int i = 0; i < 20; i++) revealed[i] = false;
                lastMsg = "Coffres prêts ! Cliquez pour ouvrir.";
                this.method_25426();
            });
        }, err -> class_310.method_1551().execute(() -> {
            isBusy = false;
            lastMsg = "Erreur: " + err;
        }));
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, 0xFF171C2B);
        LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, PANEL_W, PANEL_H);
        ctx.method_25300(this.field_22793, vaultInfo.name.toUpperCase(), cx, py + 15, C_GOLD);
        
        String bal = "Tokens: " + parent.getPlayerTokens();
        // Right-aligned: the text ends 12 px before the panel's right edge, since its own width is
        // subtracted from px + 340.
        ctx.method_51433(this.field_22793, bal, px + PANEL_W - this.field_22793.method_1727(bal) - 12, py + 15, C_GOLD, false);

        // Grid 5x4
        int startX = cx - (5 * 45) / 2;
        // Cells are 40 px with a 45 px pitch; 5*45/2 is 112 in integer division, so the grid
        // starts 112 px left of centre and 100 px above it (180 + 20 halved). Cell 7, for example,
        // is row 1, column 2, at startX + 90, startY + 45.
        int startY = cy - (4 * 45 + 20) / 2;
        for (int i = 0; i < 20; i++) {
            int row = i / 5;
            int col = i % 5;
            int x = startX + col * 45;
            int y = startY + row * 45;

            boolean hover = mx >= x && mx < x + 40 && my >= y && my < y + 40;
            ctx.method_25294(x, y, x + 40, y + 40, 0xFF1E2638);
            ctx.method_25294(x, y, x + 40, y + 1, C_BORDER);
            ctx.method_25294(x, y + 39, x + 40, y + 40, C_BORDER);
            ctx.method_25294(x, y, x + 1, y + 40, C_BORDER);
            ctx.method_25294(x + 39, y, x + 40, y + 40, C_BORDER);

            // Three looks per cell: a revealed cell shows its reward, an unopened cell during a
            // round shows "?" with a hover tint, and outside a round every unopened cell shows
            // "Locked".
            if (revealed[i]) {
                BackendSync.CrateItem item = rewards.get(i);
                ctx.method_25300(this.field_22793, "✔", x + 20, y + 15, 0xFF4DDB8A);
                // Si le nom est trop long, on le coupe
                String n = item.name.length() > 6 ? item.name.substring(0, 5) + "." : item.name;
                ctx.method_25300(this.field_22793, n, x + 20, y + 27, (int)item.color);
            } else if (isPlaying) {
                if (hover) ctx.method_25294(x+2, y+2, x+38, y+38, 0x20FFFFFF);
                ctx.method_25300(this.field_22793, "?", x + 20, y + 16, C_WHITE);
            } else {
                ctx.method_25300(this.field_22793, "Locked", x + 20, y + 16, 0xFF555555);
            }
        }

        ctx.method_25300(this.field_22793, lastMsg, cx, py + PANEL_H - 65, C_WHITE);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Outside a round or while a request is pending, clicks go straight to the base handler
        // and never reveal a cell.
        if (!isPlaying || isBusy) return super.method_25402(mx, my, button);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        // This geometry must stay identical to method_25420, or clicks would land on different
        // cells than the ones drawn.
        int startX = cx - (5 * 45) / 2;
        int startY = cy - (4 * 45 + 20) / 2;

        for (int i = 0; i < 20; i++) {
            int row = i / 5;
            int col = i % 5;
            int x = startX + col * 45;
            int y = startY + row * 45;
            if (mx >= x && mx < x + 40 && my >= y && my < y + 40) {
                // A click on an already opened cell is still consumed, but plays no sound and
                // leaves the message unchanged.
                if (!revealed[i]) {
                    revealed[i] = true;
                    if (this.field_22787 != null) this.field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CSGO_CASE, 1.2f, 0.8f));
                    lastMsg = "Vous avez trouvé: " + rewards.get(i).name;
                }
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Button that plays ModSounds.BUTTON_CLICK from method_25354 in place of the base class
     * behaviour; the select screen defines an identical one.
     */
    private static class LBtn extends class_4185 {
        protected LBtn(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 press) {
            super(x, y, w, h, msg, press, field_40754);
        }
        @Override public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }
    }

    @Override public boolean method_25421() { return false; }
}
