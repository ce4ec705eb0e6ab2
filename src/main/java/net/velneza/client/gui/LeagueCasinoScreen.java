/*
 * Builds the casino hub: a fixed 420 by 300 panel centred on screen, with six game tiles, a shop
 * button, a close button and music controls. Each init starts the shared music, asks the backend
 * for the player's balance and rebuilds the widgets. The async callback fills the token, LWC and
 * price fields that the background pass reads every frame. Music state is static, so one sound
 * instance is shared by this hub and the game screens it opens, each of which receives this screen
 * as its parent.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueCasinoScreen extends class_437 {
    /**
     * Panel size in pixels; every layout offset is measured from its top-left corner, ox = width/2
     * - 210 and oy = height/2 - 150.
     */
    private static final int W = 420, H = 300;
    public static final class_2960 TEX_CASINO_BG = class_2960.method_60655("velneza", "textures/gui/casino/casino_bg.png");

    /**
     * Takes the target rectangle as arguments and reads no instance state, so any screen can draw
     * the same faded backdrop.
     */
    public static void renderGlobalBackground(class_332 ctx, int ox, int oy, int w, int h) {
        ctx.method_51422(1.0f, 1.0f, 1.0f, 0.1f); // Transparence pour ne pas gêner la lecture
        // The texture region and the texture size are both w by h, so the whole image maps exactly
        // once onto the rectangle.
        ctx.method_25290(
            TEX_CASINO_BG,
            ox, oy,
            0.0f, 0.0f,
            w, h,
            w, h // Scale 1:1
        );
        // Restores opaque shader colour; without it every later draw in the frame would keep the
        // 10 percent alpha.
        ctx.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
        ctx.method_25294(ox, oy, ox + w, oy + h, 0x66000000); // 40% de noir pour lisibilité globale
    }

    private static final int C_PANEL = 0xFF171C2B, C_BORDER = 0xFF353D58, C_GOLD = 0xFFF5C842, C_WHITE = 0xFFECEAE2, C_PURPLE = 0xFFA020F0, C_GREEN = 0xFF4DDB8A;
    /**
     * These defaults stay on screen until the balance callback runs, and stay for good if the
     * request fails, because the error handler does nothing.
     */
    private int playerTokens = 0;
    private double pLwcBalance = 0.0;
    private double mPrice = 100.0;
    /**
     * Static, so the playing instance is shared by every hub instance; null means nothing was
     * started from here.
     */
    private static class_1109 backgroundMusic;
    /**
     * Kept static so volume and mute carry over between openings of the hub during the session.
     */
    private static float casinoVolume = 0.04f;
    private static boolean casinoMuted = false;

    public static void startMusic(class_310 client) {
        // The guard stops a second copy from stacking when the hub is reopened, and it honours
        // mute.
        if (backgroundMusic != null || casinoMuted) return;
        backgroundMusic = class_1109.method_4757(ModSounds.CASINO_SOUND, 1.0f, casinoVolume);
        client.method_1483().method_4873(backgroundMusic);
    }

    public static void stopMusic(class_310 client) {
        if (backgroundMusic != null) {
            client.method_1483().method_4870(backgroundMusic);
            // Clearing the reference is what lets a later startMusic play again.
            backgroundMusic = null;
        }
    }

    public LeagueCasinoScreen() { super(class_2561.method_43470("League Casino")); }
    @Override protected void method_25426() {
        startMusic(this.field_22787);

        // Dashes are removed and letters lowercased, so the backend gets the 32-character hex form
        // of the UUID.
        String uuid = class_310.method_1551().method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String name = class_310.method_1551().method_1548().method_1676();
        BackendSync.fetchBalanceAsync(uuid, name, 
            res -> { playerTokens = res.tokens; pLwcBalance = res.lwc_balance; mPrice = res.market_price; }, 
            err -> {}
        );
        // Children are cleared first, so re-running init, for example on resize, does not stack
        // duplicate widgets.
        this.method_37067();
        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        int ox = cx - W / 2, oy = cy - H / 2;
        this.method_37063(new LeagueButton(ox + W - 16, oy + 4, 12, 12, class_2561.method_43470("×"), btn -> this.method_25419()));
        this.method_37063(new LeagueButton(ox + 10, oy + 10, 100, 20, class_2561.method_43470("🛒 Boutique"), btn -> this.field_22787.method_1507(new LeagueCasinoStore(this))));
        // Worked layout: totalW = 3*110 + 2*15 = 360 and startX = cx - 180, leaving 30 px on each
        // side of the 420 px panel. The rows start at cy - 106 and cy + 6, 12 px apart.
        int bw = 110, bh = 100, gapX = 15, gapY = 12;
        int totalW = 3 * bw + 2 * gapX;
        int startX = cx - totalW / 2;
        int startY1 = cy - bh - gapY / 2, startY2 = cy + gapY / 2;
        // Each tile's cost is only drawn in its footer; the click opens the game screen with this
        // hub as parent.
        this.method_37063(new CasinoGameButton(startX, startY1, bw, bh, "Loterie", "Grattez le ticket !", 100, btn -> this.field_22787.method_1507(new LeagueCasinoLotterySelect(this))));
        this.method_37063(new CasinoGameButton(startX + bw + gapX, startY1, bw, bh, "Coffre", "Gagnez des objets rares !", 500, btn -> this.field_22787.method_1507(new LeagueCasinoCaseSelect(this))));
        this.method_37063(new CasinoGameButton(startX + (bw + gapX) * 2, startY1, bw, bh, "Trésor", "Chasse au trésor !", 100, btn -> this.field_22787.method_1507(new LeagueCasinoTreasureSelect(this))));
        this.method_37063(new CasinoGameButton(startX, startY2, bw, bh, "Roulette", "Pariez sur le bon numéro !", 100, btn -> this.field_22787.method_1507(new LeagueCasinoRoulette(this))));
        this.method_37063(new CasinoGameButton(startX + bw + gapX, startY2, bw, bh, "Machines", "Faites tourner les rouleaux !", 200, btn -> this.field_22787.method_1507(new LeagueCasinoSlots(this))));
        this.method_37063(new CasinoGameButton(startX + (bw + gapX) * 2, startY2, bw, bh, "Coffre-Fort", "20 coffres secrets à ouvrir !", 1000, btn -> this.field_22787.method_1507(new LeagueCasinoVaultSelect(this))));

        // Audio Slider & Mute Button inside the Casino Panel
        int volX = ox + W - 130, volY = oy + H - 25;
        // Controls sit at ox + 290, oy + 275; the 80 px slider is followed by the mute button 5 px
        // to its right.
        this.method_37063(new VolumeSlider(volX, volY, 80, 20, casinoVolume));
        this.method_37063(new MuteButton(volX + 85, volY, 20, 20));
    }

    @Override public void method_25420(class_332 ctx, int mx, int my, float dt) {
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        int ox = cx - W / 2, oy = cy - H / 2;
        ctx.method_25294(ox, oy, ox + W, oy + H, C_PANEL);
        renderGlobalBackground(ctx, ox, oy, W, H);
        ctx.method_25294(ox, oy, ox + W, oy + 1, C_BORDER);
        ctx.method_25294(ox, oy + H - 1, ox + W, oy + H, C_BORDER);
        ctx.method_25294(ox, oy, ox + 1, oy + H, C_BORDER);
        ctx.method_25294(ox + W - 1, oy, ox + W, oy + H, C_BORDER);
        String headerTitle = isEnglish() ? "CASINO HUB" : "HUB CASINO";
        ctx.method_25300(this.field_22793, headerTitle, cx, oy + 15, C_PURPLE);
        String lwcStr = playerTokens + " Tokens";
        int lw = this.field_22793.method_1727(lwcStr);
        ctx.method_51433(this.field_22793, lwcStr, ox + W - 15 - lw, oy + 10, C_GOLD, false);
        
        // Example: 1.5 LWC at price 100 shows "1.50 LWC (150 P$)".
        String globalBal = String.format("%.2f LWC (%.0f P$)", pLwcBalance, pLwcBalance * mPrice);
        int gbw = this.field_22793.method_1727(globalBal);
        ctx.method_51433(this.field_22793, globalBal, ox + W - 15 - gbw, oy + 22, C_GREEN, false);
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float dt) {
        super.method_25394(ctx, mx, my, dt);
    }

    /**
     * Returning false keeps the game running while the casino is open.
     */
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25432() {
        // Arrêter la musique si on ne reste pas dans le casino
        if (field_22787.field_1755 != null && !(field_22787.field_1755 instanceof LeagueCasinoScreen) && !field_22787.field_1755.getClass().getName().contains("LeagueCasino")) {
            stopMusic(field_22787);
        }
        super.method_25432();
    }

    @Override public void method_25419() {
        // Closing stops the music unconditionally, unlike the removal path above.
        stopMusic(this.field_22787);
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0f, 0.12f));
        }
        super.method_25419();
    }

    /**
     * These accessors only change the local count shown in the header; none of them contacts the
     * backend.
     */
    public int getPlayerTokens() { return playerTokens; }
    public void setPlayerTokens(int t) { this.playerTokens = t; }
    public void addPlayerTokens(int t) { this.playerTokens += t; }

    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Static nested class: it needs nothing from the outer screen and only swaps the default click
     * sound for the mod's quieter one.
     */
    private static class LeagueButton extends class_4185 {
        protected LeagueButton(int x, int y, int w, int h, class_2561 msg, class_4185.class_4241 act) { super(x, y, w, h, msg, act, field_40754); }
        @Override
        public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }
    }

    /**
     * Non-static so it can reach the outer screen's client font.
     */
    private class CasinoGameButton extends class_4185 {
        private final String desc;
        private final int cost;
        
        public CasinoGameButton(int x, int y, int w, int h, String title, String desc, int cost, class_4185.class_4241 act) {
            super(x, y, w, h, class_2561.method_43470(title), act, field_40754);
            this.desc = desc;
            this.cost = cost;
        }
        
        @Override
        public void method_25354(class_1144 sm) {
            sm.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }

        @Override public void method_48579(class_332 ctx, int mx, int my, float delta) {
            // A tile is highlighted when either widget check passes, brightening its fill and
            // turning the title white.
            boolean hover = this.method_25367() || this.method_49606();
            int baseColor = hover ? 0xFF2A334C : 0xFF1E2638;
            // The border colour fills the whole tile, then the fill is inset 1 px, leaving a
            // one-pixel frame.
            ctx.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, C_BORDER);
            ctx.method_25294(method_46426() + 1, method_46427() + 1, method_46426() + field_22758 - 1, method_46427() + field_22759 - 1, baseColor);
            ctx.method_27534(LeagueCasinoScreen.this.field_22787.field_1772, this.method_25369(), method_46426() + field_22758 / 2, method_46427() + 10, hover ? C_WHITE : C_GOLD);
            ctx.method_51440(LeagueCasinoScreen.this.field_22787.field_1772, class_2561.method_43470(desc), method_46426() + 5, method_46427() + 35, field_22758 - 10, C_WHITE);
            
            // With the 100 px tiles, the footer band runs from y + 75 to y + 98, inset 2 px from
            // the sides.
            int footerY = method_46427() + field_22759 - 25;
            ctx.method_25294(method_46426() + 2, footerY, method_46426() + field_22758 - 2, footerY + 23, 0xFF000000);
            ctx.method_25300(LeagueCasinoScreen.this.field_22787.field_1772, cost + " Tokens", method_46426() + field_22758 / 2, footerY + 7, C_GREEN);
        }
    }

    /**
     * The slider value ranges from 0 to 1; the label shows it as a truncated percentage, so 0.5
     * reads "Vol: 50%".
     */
    private class VolumeSlider extends class_357 {
        public VolumeSlider(int x, int y, int w, int h, float initialVolume) {
            super(x, y, w, h, class_2561.method_43470("Vol: " + (int)(initialVolume * 100) + "%"), initialVolume);
        }
        @Override protected void method_25346() {
            this.method_25355(class_2561.method_43470("Vol: " + (int)(this.field_22753 * 100) + "%"));
        }
        @Override protected void method_25344() {
            // La nouvelle valeur s'applique au prochain démarrage de la musique
            casinoVolume = (float)this.field_22753;
        }
    }

    private class MuteButton extends class_4185 {
        public MuteButton(int x, int y, int w, int h) {
            // Toggles the shared static flag; unmuting restarts the music at the current
            // casinoVolume.
            super(x, y, w, h, class_2561.method_43470(casinoMuted ? "🔇" : "🔊"), btn -> {
                casinoMuted = !casinoMuted;
                btn.method_25355(class_2561.method_43470(casinoMuted ? "🔇" : "🔊"));
                if (casinoMuted) stopMusic(class_310.method_1551());
                else startMusic(class_310.method_1551());
            }, field_40754);
        }
        @Override
        public void method_25354(class_1144 sm) {
            // Uses the two-argument sound factory, with no explicit volume, unlike the other
            // buttons.
            sm.method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }
    }
}
