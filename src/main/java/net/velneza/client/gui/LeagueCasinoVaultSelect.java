/*
 * Lets the player choose a vault from a list fetched from the backend. The first run of
 * method_25426 starts BackendSync.fetchVaultsAsync; its callbacks store the list or the error
 * message and run method_25426 again through the client executor so the buttons match the new
 * state. At most the first two vaults become cards: each card's look is drawn by drawVaultCard in
 * method_25420, while a transparent CardBtn laid over the same rectangle opens LeagueCasinoVault
 * for that vault. Rendering shows a loading message, the error or the cards, in that order of
 * priority.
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
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoVaultSelect extends class_437 {
    /**
     * Passed on unchanged to each vault screen and shown again by the back button.
     */
    private final LeagueCasinoScreen parent;
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 220;
    
    // Couleurs
    private static final int C_PANEL  = 0xFF171C2B;
    private static final int C_BORDER = 0xFF353D58;
    private static final int C_GOLD   = 0xFFF5C842;
    private static final int C_WHITE  = 0xFFECEAE2;
    
    private static final int CARD_W = 150;
    private static final int CARD_H = 140;
    private static final int CARD_GAP = 30;

    /**
     * Stays empty until a fetch succeeds. method_25426 uses the fetched flag to decide whether to
     * fetch.
     */
    private List<BackendSync.VaultInfo> vaultData = new ArrayList<>();
    private boolean fetched = false;
    /**
     * Guards fetchData against a second request while one is in flight, and makes method_25420
     * show the loading text.
     */
    private boolean loading = false;
    /**
     * Once set, method_25426 never calls fetchData again, so this screen instance makes no further
     * request after a failure.
     */
    private String error = null;

    public LeagueCasinoVaultSelect(LeagueCasinoScreen parent) {
        super(class_2561.method_43470("Coffre-Fort"));
        this.parent = parent;
    }

    private void fetchData() {
        // Repeated calls during a request return at once; the error is cleared so a new attempt
        // does not show the old message.
        if (loading) return;
        loading = true;
        error = null;
        BackendSync.fetchVaultsAsync(data -> {
            this.vaultData = data;
            fetched = true;
            loading = false;
            // Rerunning method_25426 after the data arrives is what creates the card buttons,
            // since the first run returned before reaching them.
            if (this.field_22787 != null) this.field_22787.execute(this::method_25426);
        }, err -> {
            // fetched stays false here; it is the non-null error that stops method_25426 from
            // fetching again.
            this.error = err;
            loading = false;
            if (this.field_22787 != null) this.field_22787.execute(this::method_25426);
        });
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Added before any early return, so the back button exists while loading, after an error
        // and when the list is empty.
        this.method_37063(new LBtn(px + 8, py + 8, 55, 18, class_2561.method_43470("← Retour"),
                btn -> this.field_22787.method_1507(parent)));

        if (!fetched && error == null) {
            fetchData();
            return;
        }

        if (vaultData.isEmpty()) return;

        // On ne garde que les 2 premiers
        int cardsToShow = Math.min(2, vaultData.size());
        // Two cards take 2*150 + 30 = 330 px, so sx = cx - 165 and the second card starts 180 px
        // further right; one card takes 150 px.
        int totalW = cardsToShow * CARD_W + (cardsToShow - 1) * CARD_GAP;
        int sx = cx - totalW / 2;
        // The card row sits 10 px below true vertical centre, leaving room for the title.
        int sy = cy - CARD_H / 2 + 10;

        for (int i = 0; i < cardsToShow; i++) {
            BackendSync.VaultInfo vault = vaultData.get(i);
            int x = sx + i * (CARD_W + CARD_GAP);
            // Each lambda captures its own vault, so a card always opens the vault drawn at its
            // position.
            this.method_37063(new CardBtn(x, sy, CARD_W, CARD_H, b -> {
                this.field_22787.method_1507(new LeagueCasinoVault(parent, vault));
            }));
        }
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        ctx.method_25294(px, py, px + PANEL_W, py + PANEL_H, C_PANEL);
        LeagueCasinoScreen.renderGlobalBackground(ctx, px, py, PANEL_W, PANEL_H);
        // One-pixel border on all four sides of the panel.
        ctx.method_25294(px, py, px + PANEL_W, py + 1, C_BORDER);
        ctx.method_25294(px, py + PANEL_H - 1, px + PANEL_W, py + PANEL_H, C_BORDER);
        ctx.method_25294(px, py, px + 1, py + PANEL_H, C_BORDER);
        ctx.method_25294(px + PANEL_W - 1, py, px + PANEL_W, py + PANEL_H, C_BORDER);

        ctx.method_25300(this.field_22793, "COFFRE-FORT", cx, py + 12, C_GOLD);

        // Loading wins over error and error wins over cards, so a stale list is never drawn while
        // a request is pending or after a failure.
        if (loading) {
            ctx.method_25300(this.field_22793, "Chargement...", cx, cy, C_WHITE);
            return;
        }

        if (error != null) {
            ctx.method_25300(this.field_22793, "Erreur: " + error, cx, cy, 0xFFFF4444);
            return;
        }

        // Rendre les 2 premiers
        int cardsToShow = Math.min(2, vaultData.size());
        // Same geometry as method_25426, keeping the drawn cards under their CardBtn hit areas;
        // with an empty list cardsToShow is 0 and the loop draws nothing.
        int totalW = cardsToShow * CARD_W + (cardsToShow - 1) * CARD_GAP;
        int sx = cx - totalW / 2;
        int sy = cy - CARD_H / 2 + 10;
        for (int i = 0; i < cardsToShow; i++) {
            drawVaultCard(ctx, sx + i * (CARD_W + CARD_GAP), sy, vaultData.get(i));
        }
    }

    private void drawVaultCard(class_332 ctx, int x, int y, BackendSync.VaultInfo vault) {
        // Any vault whose id contains "premium" gets a gold border and title; every other vault
        // uses purple.
        int color = vault.id.contains("premium") ? C_GOLD : 0xFFA020F0;
        // Card background
        ctx.method_25294(x, y, x + CARD_W, y + CARD_H, 0xFF11141E);
        ctx.method_25294(x, y, x + CARD_W, y + 1, color);
        ctx.method_25294(x, y + CARD_H - 1, x + CARD_W, y + CARD_H, color);
        ctx.method_25294(x, y, x + 1, y + CARD_H, color);
        ctx.method_25294(x + CARD_W - 1, y, x + CARD_W, y + CARD_H, color);

        ctx.method_25300(this.field_22793, vault.name, x + CARD_W / 2, y + 10, color);
        ctx.method_25300(this.field_22793, "Partie: " + vault.cost + "T", x + CARD_W / 2, y + 25, C_WHITE);
        ctx.method_25300(this.field_22793, vault.chest_count + " Coffres à ouvrir", x + CARD_W / 2, y + 45, 0xFF8A8F9E);
        ctx.method_25300(this.field_22793, "Jackpot garanti ?", x + CARD_W / 2, y + 60, 0xFF4DDB8A);

        ctx.method_25300(this.field_22793, "CLIQUEZ POUR JOUER", x + CARD_W / 2, y + CARD_H - 15, C_GOLD);
    }

    private static class LBtn extends class_4185 {
        protected LBtn(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 press) {
            super(x, y, w, h, msg, press, field_40754);
        }
        @Override public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }
    }

    /**
     * Carries an empty label and draws only a translucent white overlay when method_49606 returns
     * true, so everything visible on a card comes from drawVaultCard.
     */
    private static class CardBtn extends class_4185 {
        protected CardBtn(int x, int y, int w, int h, class_4185.class_4241 press) {
            super(x, y, w, h, class_2561.method_43473(), press, field_40754);
        }
        @Override public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }
        @Override
        protected void method_48579(class_332 ctx, int mx, int my, float delta) {
            if (this.method_49606()) {
                ctx.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0x30FFFFFF);
            }
        }
    }
}
