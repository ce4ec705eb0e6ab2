/*
 * Draws a gear button and, when open, a dropdown panel with a music mute toggle and two 0 to 100
 * volume sliders. The sliders write straight into VelneZaConfig. render and the mouse handlers
 * each recompute the same panel geometry from the button position, so layout numbers must match
 * across them. draggingSlider links a click on a slider to the later drag and release events.
 * Music changes are pushed to PokeQuizMusicManager.applyMixer at once, while the effects volume is
 * only stored. The config is saved when mute is toggled and when a drag ends.
 */
package net.velneza.pokequiz;

import me.shedaniel.autoconfig.AutoConfig;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Popup de réglages audio : coupure de la musique et volumes de la musique et des effets.
 */
public final class PokeQuizAudioPopup {
    private boolean open;
    private int draggingSlider = 0; // 0: aucun, 1: musique, 2: effets

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
        // Closing also ends any drag in progress, so later drag events are ignored.
        if (!open) {
            this.draggingSlider = 0;
        }
    }

    public void toggle() {
        setOpen(!open);
    }

    public void render(class_332 ctx, class_327 tr, int btnX, int btnY, int mx, int my) {
        // Dessiner le bouton de déclenchement
        boolean hovBtn = mx >= btnX && mx <= btnX + 20 && my >= btnY && my <= btnY + 20;
        int btnBg = open ? 0xFF0284C7 : (hovBtn ? 0x801E293B : 0x400F172A);
        int btnBrd = open ? 0xFF38BDF8 : (hovBtn ? 0x8038BDF8 : 0x3038BDF8);
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, 20, 20, 5, btnBg, btnBrd, 1);
        ctx.method_25300(tr, "⚙", btnX + 10, btnY + 5, 0xFFFFFFFF);

        if (!open) return;

        int w = 140;
        int h = 90;
        // The panel's right edge lines up with the button's right edge: with btnX = 300, x = 180
        // and the panel spans 180 to 320, like the button's 300 to 320.
        int x = btnX - w + 20;
        int y = btnY + 24;

        // Ombre portée légère
        ModernRenderer.drawRoundedRect(ctx, x - 2, y - 2, w + 4, h + 4, 10, 0x80000000);
        // Fond du panneau
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, 0xFF0F172A, 0xFF38BDF8, 1);

        VelneZaConfig cfg = VelneZaConfig.get();
        boolean en = LanguageUtil.isEnglish();

        // 1. Petit bouton MUTE / UNMUTE
        int muteX = x + 8;
        int muteY = y + 8;
        int muteW = w - 16;
        int muteH = 18;
        boolean hovMute = mx >= muteX && mx <= muteX + muteW && my >= muteY && my <= muteY + muteH;
        int muteBg = cfg.pokeQuizMusicMuted ? (hovMute ? 0xFF991B1B : 0xFF7F1D1D) : (hovMute ? 0xFF065F46 : 0xFF047857);
        int muteBrd = cfg.pokeQuizMusicMuted ? 0xFFEF4444 : 0xFF10B981;
        ModernRenderer.drawRoundedRectWithBorder(ctx, muteX, muteY, muteW, muteH, 4, muteBg, muteBrd, 1);
        String muteText = cfg.pokeQuizMusicMuted ? (en ? "🔇 MUSIC OFF" : "🔇 MUSIQUE COUPÉE") : (en ? "🔊 MUSIC ON" : "🔊 MUSIQUE ACTIVÉE");
        ctx.method_25300(tr, muteText, muteX + muteW / 2, muteY + 5, 0xFFFFFFFF);

        // 2. Slider de volume de musique
        drawAudioSlider(ctx, tr, x + 8, y + 35, w - 16, cfg.pokeQuizMusicVolume, en ? "Music" : "Musique", 0xFF38BDF8);

        // 3. Slider de volume d'effets sonores
        drawAudioSlider(ctx, tr, x + 8, y + 61, w - 16, cfg.pokeQuizSoundEffectsVolume, en ? "Effects" : "Effets", 0xFFF59E0B);
    }

    private void drawAudioSlider(class_332 ctx, class_327 tr, int x, int y, int w, int value, String label, int accentColor) {
        // Out-of-range config values are drawn as 0 or 100 without changing the stored value.
        int clamped = Math.max(0, Math.min(100, value));
        ctx.method_51433(tr, "§7" + label, x, y, 0xFFE2E8F0, false);
        String pct = clamped + "%";
        // Right-aligns the percentage by subtracting its measured width from the row's right edge.
        ctx.method_51433(tr, "§f" + pct, x + w - tr.method_1727(pct), y, 0xFF94A3B8, false);

        int trackY = y + 11;
        int trackH = 4;
        // Track background
        ctx.method_25294(x, trackY, x + w, trackY + trackH, 0xFF1E293B);
        // Fill track
        int fillW = Math.round(clamped / 100f * w);
        if (fillW > 0) {
            ctx.method_25294(x, trackY, x + fillW, trackY + trackH, accentColor);
        }
        // Knob
        int knobX = x + fillW;
        // The knob is centered on the end of the fill, on the track's vertical middle.
        ModernRenderer.drawCircle(ctx, knobX, trackY + 2, 4, 0xFFFFFFFF);
    }

    public boolean mouseClicked(double mx, double my, int button, int btnX, int btnY) {
        // Cliquer sur le bouton principal pour ouvrir/fermer
        if (mx >= btnX && mx <= btnX + 20 && my >= btnY && my <= btnY + 20) {
            toggle();
            return true;
        }

        // When closed, any click that misses the gear is left for other widgets.
        if (!open) return false;

        int w = 140;
        int h = 90;
        int x = btnX - w + 20;
        int y = btnY + 24;

        // Cliquer sur le switch MUTE
        int muteX = x + 8;
        int muteY = y + 8;
        int muteW = w - 16;
        int muteH = 18;
        if (mx >= muteX && mx <= muteX + muteW && my >= muteY && my <= muteY + muteH) {
            VelneZaConfig cfg = VelneZaConfig.get();
            cfg.pokeQuizMusicMuted = !cfg.pokeQuizMusicMuted;
            PokeQuizMusicManager.applyMixer();
            saveConfig();
            return true;
        }

        // Cliquer sur le slider de musique
        int s1Y = y + 35;
        // The hit zone runs from just below the label down past the 4-pixel track, and across the
        // track's full width, so a press both starts the drag and sets the value.
        if (mx >= x + 8 && mx <= x + w - 8 && my >= s1Y + 2 && my <= s1Y + 20) {
            this.draggingSlider = 1;
            updateSlider(mx, x + 8, w - 16);
            return true;
        }

        // Cliquer sur le slider d'effets
        int s2Y = y + 61;
        if (mx >= x + 8 && mx <= x + w - 8 && my >= s2Y + 2 && my <= s2Y + 20) {
            this.draggingSlider = 2;
            updateSlider(mx, x + 8, w - 16);
            return true;
        }

        // Clic à l'intérieur du panneau (ne rien faire, mais ne pas fermer)
        if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
            // Clicks on empty panel space are consumed so they neither close the panel nor reach
            // what is underneath.
            return true;
        }

        // Clic dehors -> fermer le panneau
        setOpen(false);
        // A click outside closes the panel and still returns true, so that click is consumed as
        // well.
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button, int btnX, int btnY) {
        // Only horizontal position matters, so the value keeps tracking the mouse even after the
        // pointer leaves the slider vertically.
        if (!open || draggingSlider == 0) return false;
        int w = 140;
        int x = btnX - w + 20;
        updateSlider(mx, x + 8, w - 16);
        return true;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        if (draggingSlider != 0) {
            this.draggingSlider = 0;
            // Saving happens once when the drag ends rather than on every movement.
            saveConfig();
            return true;
        }
        return false;
    }

    private void updateSlider(double mx, int startX, int sliderW) {
        // The ratio is clamped to 0 to 1: with startX = 188 and sliderW = 124, mx = 250 gives 0.5
        // and a value of 50, and any mx left of 188 gives 0.
        float ratio = (float) Math.max(0.0, Math.min(1.0, (mx - (double) startX) / (double) sliderW));
        int val = Math.round(ratio * 100.0f);
        VelneZaConfig cfg = VelneZaConfig.get();
        if (draggingSlider == 1) {
            cfg.pokeQuizMusicVolume = val;
            PokeQuizMusicManager.applyMixer();
        } else if (draggingSlider == 2) {
            cfg.pokeQuizSoundEffectsVolume = val;
        }
    }

    /**
     * Any error while saving is swallowed, and the changed values stay in memory for the rest of
     * the session.
     */
    private void saveConfig() {
        try {
            AutoConfig.getConfigHolder(VelneZaConfig.class).save();
        } catch (Throwable ignored) {
        }
    }
}
