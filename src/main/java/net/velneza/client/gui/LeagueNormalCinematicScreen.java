/*
 * Plays a timed cinematic of about 21 seconds, measured in wall-clock seconds since construction.
 * Each frame triggers sounds at fixed thresholds, draws one of six images in a centred frame with
 * zoom, shake, fade and eyelid effects, and picks a French or English subtitle. The startup method
 * saves and mutes one sound category and starts the first background sound, and the closing method
 * restores that volume. Both background sounds are inner instances that read the same start time
 * to fade themselves out. At 21.3 seconds a single flag-guarded step sets the arena fields, shows
 * a title, starts arena music and closes the screen.
 */
package net.velneza.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.ArenaQuestState;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.velneza.sound.MusicManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1102;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueNormalCinematicScreen extends class_437 {
    /**
     * Set at construction, not on first display, so every threshold below counts from when the
     * screen object was created; the render code, the sound triggers and the inner sound fades all
     * read it.
     */
    private final long startTime;
    /**
     * Supplies fresh shake offsets on every frame of the shaking segment.
     */
    private final Random random = new Random();
    /**
     * Second background sound, created lazily at 11.3 seconds; the null check means it starts only
     * once.
     */
    private CinematicSoundInstance bgSound;
    /**
     * Besides holding the first background sound, its null state guards the volume save, so a
     * repeated startup call does not overwrite the saved value with the zero written just after.
     */
    private CinematicSoundInstance bgSound1;
    private boolean impactPlayed = false;

    private static final class_2960 TEX_1 = class_2960.method_60655("velneza", "textures/cinematic/normal/normal_cin_1.png");
    private static final class_2960 TEX_2 = class_2960.method_60655("velneza", "textures/cinematic/normal/normal_cin_2.png");
    private static final class_2960 TEX_3 = class_2960.method_60655("velneza", "textures/cinematic/normal/normal_cin_3.png");
    private static final class_2960 TEX_4 = class_2960.method_60655("velneza", "textures/cinematic/normal/normal_cin_4.png");
    private static final class_2960 TEX_5 = class_2960.method_60655("velneza", "textures/cinematic/normal/normal_cin_5.png");
    private static final class_2960 TEX_6 = class_2960.method_60655("velneza", "textures/cinematic/normal/normal_cin_6.png");
    /**
     * Frames keep arriving after 21.3 seconds until the queued close runs, so this flag keeps the
     * finishing step to one call.
     */
    private boolean finished = false;
    /**
     * Restored on close; stays 1.0 if the save never ran.
     */
    private float originalWeatherVol = 1.0f;

    public LeagueNormalCinematicScreen(String arenaId) {
        super(class_2561.method_43470("Cinematic"));
        this.startTime = System.currentTimeMillis();
    }

    // Méthode appelée au démarrage de l'écran
    @Override
    protected void method_25426() {
        super.method_25426();
        class_310.method_1551().method_1483().method_4881();
        // Sauvegarde le volume original de la météo et le mute
        if (this.bgSound1 == null) originalWeatherVol = class_310.method_1551().field_1690.method_45578(class_3419.field_15252).method_41753().floatValue();
        // Written on every startup call, even when the save above was skipped.
        class_310.method_1551().field_1690.method_45578(class_3419.field_15252).method_41748(0.0);

        // Démarre le son de fond de la cinématique (normal_cin_bg_1)
        if (this.bgSound1 == null) {
            // Fades from 8.3 to 9.3 seconds from a base of 0.25 times the master volume.
            this.bgSound1 = new CinematicSoundInstance(ModSounds.NORMAL_CIN_BG_1, 8.3f, 9.3f, 0.25f);
            class_310.method_1551().method_1483().method_4873(this.bgSound1);
        }
    }

    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        long elapsed = System.currentTimeMillis() - startTime;
        float seconds = elapsed / 1000f;

        handleSounds(seconds);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);

        // Images are drawn only before 19.3 seconds; after that the frame stays black apart from
        // any subtitle.
        if (seconds < 19.3f) {
            renderCinematic(ctx, seconds);
        } else if (seconds >= 21.3f && !finished) {
            finished = true;
            onCinematicFinished();
        }

        renderSubtitles(ctx, seconds);
    }

    private void handleSounds(float seconds) {
        // One-shot impact for the shaking segment; if no frame lands between 6.1 and 9.3 seconds
        // it never plays. The config master volume is scaled to 0..1, so 80 gives 0.8.
        if (seconds >= 6.1f && seconds < 9.3f && !impactPlayed) {
            impactPlayed = true;
            float masterVol = VelneZaConfig.get().masterSoundVolume / 100f;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(ModSounds.NORMAL_CIN_IMPACT, 1.0f, masterVol));
        }
        // Starts with the fourth image and fades out between 19.3 and 21.3 seconds from a base of
        // 0.1.
        if (seconds >= 11.3f && bgSound == null) {
            bgSound = new CinematicSoundInstance(ModSounds.NORMAL_ARENA_CINEMATIC, 19.3f, 21.3f, 0.1f);
            class_310.method_1551().method_1483().method_4873(bgSound);
        }
    }

    private void renderCinematic(class_332 ctx, float seconds) {
        class_2960 tex = null;
        float segmentTime = 0;
        float segmentDuration = 0;
        float zoomProgress = 0f;
        boolean shake = false;
        float alpha = 1.0f;
        boolean eyesOpening = false;
        float eyesProgress = 0f;

        // Segments are 0–2.9 first image, 2.9–6.1 second, 6.1–9.3 third with shake, 9.3–11.3 no
        // image, 11.3–14.3 fourth fading in, 14.3–17.3 fifth, and 17.3–19.3 sixth. The zoom runs
        // from 0 to 1 across a segment; at 1.45 seconds it is 0.5, giving scale 1.15.
        if (seconds < 2.9f) {
            tex = TEX_1;
            segmentTime = seconds;
            segmentDuration = 2.9f;
            zoomProgress = segmentTime / segmentDuration;
        } else if (seconds < 6.1f) {
            tex = TEX_2;
            segmentTime = seconds - 2.9f;
            segmentDuration = 3.2f;
            zoomProgress = segmentTime / segmentDuration;
        } else if (seconds < 9.3f) {
            tex = TEX_3;
            segmentTime = seconds - 6.1f;
            segmentDuration = 3.2f;
            // This segment shakes without zooming, because the zoom stays 0.
            shake = true;
        } else if (seconds < 11.3f) {
            tex = null; 
        } else if (seconds < 14.3f) {
            tex = TEX_4;
            segmentTime = seconds - 11.3f;
            segmentDuration = 3.0f;
            // The image fades in over 1 second while the black bars open over 1.5 seconds; at
            // 12.05 seconds alpha is 1.0 and the eye progress is 0.5.
            alpha = Math.min(1.0f, segmentTime / 1.0f);
            if (segmentTime < 1.5f) {
                eyesOpening = true;
                eyesProgress = segmentTime / 1.5f;
            }
        } else if (seconds < 17.3f) {
            tex = TEX_5;
            segmentTime = seconds - 14.3f;
            segmentDuration = 3.0f;
            zoomProgress = segmentTime / segmentDuration;
        } else if (seconds < 19.3f) {
            tex = TEX_6;
            segmentTime = seconds - 17.3f;
            segmentDuration = 2.0f;
            zoomProgress = segmentTime / segmentDuration;
        } else if (seconds < 21.3f) { 
            tex = TEX_6; 
            segmentTime = seconds - 17.3f;
            segmentDuration = 2.0f;
            zoomProgress = 1.0f;
        }

        // The frame is 70% of each screen dimension and centred; a width of 400 gives frameW 280
        // and frameX 60.
        int frameW = (int) (this.field_22789 * 0.70);
        int frameH = (int) (this.field_22790 * 0.70);
        int frameX = (this.field_22789 - frameW) / 2;
        int frameY = (this.field_22790 - frameH) / 2;

        if (tex != null) {
            ctx.method_51448().method_22903();
            float scale = 1.0f + zoomProgress * 0.30f;
            double sf = class_310.method_1551().method_22683().method_4495();

            // Scissor coordinates are in window pixels with the origin at the bottom, so y is the
            // gap below the frame. With height 300, frameY 45, frameH 210 and sf 2, that gap is 45
            // and becomes 90. This clips the zoomed image to the frame.
            RenderSystem.enableScissor(
                (int)(frameX * sf),
                (int)((this.field_22790 - (frameY + frameH)) * sf),
                (int)(frameW * sf),
                (int)(frameH * sf)
            );

            // Moving to the frame centre first makes the scale grow about the centre, which is why
            // the image is drawn from minus half its size.
            ctx.method_51448().method_22904(frameX + frameW / 2.0, frameY + frameH / 2.0, 0);
            ctx.method_51448().method_22905(scale, scale, 1.0f);
            // Each axis shifts by a value in [-2, 2) that changes every frame.
            if (shake) ctx.method_51448().method_46416(random.nextFloat() * 4 - 2, random.nextFloat() * 4 - 2, 0);

            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
            ctx.method_25293(tex, -frameW / 2, -frameH / 2, frameW, frameH, 0.0f, 0.0f, 1, 1, 1, 1);
            // Resetting the colour keeps the fade alpha off the bars, borders and subtitles drawn
            // later.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            
            if (eyesOpening) {
                // Each bar covers (frameH/2)·(1 − progress) from the top and bottom edges; with
                // frameH 210 and progress 0.5, each bar is 52 pixels.
                int rectH = (int)((frameH / 2.0) * (1.0 - eyesProgress));
                ctx.method_25294(-frameW / 2, -frameH / 2, frameW / 2, -frameH / 2 + rectH, 0xFF000000);
                ctx.method_25294(-frameW / 2, frameH / 2 - rectH, frameW / 2, frameH / 2, 0xFF000000);
            }

            RenderSystem.disableScissor();
            ctx.method_51448().method_22909();
        }

        // Four opaque bands cover everything outside the frame.
        ctx.method_25294(0, 0, this.field_22789, frameY, 0xFF000000);
        ctx.method_25294(0, frameY + frameH, this.field_22789, this.field_22790, 0xFF000000);
        ctx.method_25294(0, frameY, frameX, frameY + frameH, 0xFF000000);
        ctx.method_25294(frameX + frameW, frameY, this.field_22789, frameY + frameH, 0xFF000000);

        // The frame fades in from black over 1.5 seconds; at 0.75 seconds alphaInt is 127, giving
        // 0x7F000000.
        if (seconds < 1.5f) {
            float fadeAlpha = 1.0f - (seconds / 1.5f);
            int alphaInt = (int)(fadeAlpha * 255);
            int fadeColor = (alphaInt << 24) | 0x000000;
            ctx.method_25294(frameX, frameY, frameX + frameW, frameY + frameH, fadeColor);
        }

        if (seconds >= 19.3f && seconds < 21.3f) {
            float fadeAlpha = (seconds - 19.3f) / 2.0f;
            int alphaInt = (int)(fadeAlpha * 255);
            int fadeColor = (alphaInt << 24) | 0x000000;
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, fadeColor);
        }
    }

    /**
     * No subtitle is shown between 9.3 and 11.3 seconds or from 17.3 seconds on. The language is
     * read again on every frame.
     */
    private void renderSubtitles(class_332 ctx, float seconds) {
        String subtitle = null;
        boolean isEn = isEnglish();
        if (seconds >= 0 && seconds < 6.1f) {
            subtitle = isEn ? "« I will give you back your memory... if you help us. »" : "« Je te rendrai ta mémoire... si tu nous aides. »";
        } else if (seconds >= 6.1f && seconds < 9.3f) {
            subtitle = isEn ? "« The corruption is becoming too strong. Stop me... »" : "« La corruption devient trop forte. Arrête-moi... »";
        } else if (seconds >= 11.3f && seconds < 14.3f) {
            subtitle = isEn ? "« You wake up alone... in a world without memories. »" : "« Tu te réveilles seul... dans un monde sans souvenirs. »";
        } else if (seconds >= 14.3f && seconds < 17.3f) {
            subtitle = isEn ? "« Your tools are made of stone. The bond is broken. »" : "« Tes outils sont de pierre. Le lien est rompu. »";
        }

        if (subtitle != null) {
            // The measured width centres the line horizontally, 30 pixels above the bottom edge.
            int textW = field_22793.method_1727(subtitle);
            int x = (this.field_22789 - textW) / 2;
            int y = this.field_22790 - 30;
            ctx.method_25303(field_22793, subtitle, x, y, 0xFFFFFFFF);
        }
    }

    private void onCinematicFinished() {
        class_310 client = class_310.method_1551();
        // Queued as a client task rather than run inside the render call; closing comes last,
        // after the arena fields, titles and music are set.
        client.execute(() -> {
            LeagueSideMenuScreen.enEpreuve = true;
            LeagueSideMenuScreen.activeArenaId = "arena_normal";
            ArenaQuestState.reset();
            boolean isEn = isEnglish();
            String title = isEn ? "§2Normal Gym" : "§2Arène Normale";
            String subtitle = isEn ? "§7Start of the trial" : "§7Début de l'épreuve";
            client.field_1705.method_34004(class_2561.method_43470(title));
            client.field_1705.method_34002(class_2561.method_43470(subtitle));
            MusicManager.playArenaOST(ModSounds.ARENA_NORMAL_OST);
            // Goes through the override below, so the saved volume is restored.
            this.method_25419();
        });
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Only the first sound is stopped here; the second marks itself done once 21.3 seconds
        // have passed.
        if (bgSound1 != null) bgSound1.stopSound();
        class_310.method_1551().field_1690.method_45578(class_3419.field_15252).method_41748((double)originalWeatherVol);
        super.method_25419();
    }

    // Pas de fond dessiné derrière la cinématique
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // On ne fait rien par défaut
    }

    // Classe interne pour gérer l'instance sonore
    private class CinematicSoundInstance extends class_1102 implements class_1117 {
        /**
         * Reported by the completion method below; set when the fade ends or when the sound is
         * stopped.
         */
        private boolean done = false;
        private final float fadeStart;
        private final float fadeEnd;
        private final float baseVolume;

        protected CinematicSoundInstance(class_3414 sound, float fadeS, float fadeE, float vol) {
            super(sound, class_3419.field_15250, class_1113.method_43221());
            this.field_5446 = false; this.field_5451 = 0; 
            float masterVol = VelneZaConfig.get().masterSoundVolume / 100f;
            // The volume starts at base times master; 0.25 with master 80 gives 0.2, and it stays
            // there until fadeStart.
            this.field_5442 = vol * masterVol; 
            this.field_5441 = 1.0f; this.field_18936 = true;
            this.fadeStart = fadeS; this.fadeEnd = fadeE; this.baseVolume = vol * masterVol;
        }

        @Override
        public void method_16896() {
            // Reads the outer screen's start time, so the fades follow the same timeline as the
            // images.
            long elapsed = System.currentTimeMillis() - LeagueNormalCinematicScreen.this.startTime;
            float seconds = elapsed / 1000f;
            if (seconds >= fadeStart && seconds < fadeEnd) {
                float dur = fadeEnd - fadeStart;
                // Linear fade: for the first sound at 8.8 seconds this gives 0.25·(1 − 0.5/1.0) =
                // 0.125 at full master volume.
                this.field_5442 = baseVolume * (1.0f - ((seconds - fadeStart) / dur));
            } else if (seconds >= fadeEnd) {
                this.field_5442 = 0; this.done = true;
            }
        }

        @Override public boolean method_4793() { return done; }
        public void stopSound() { this.done = true; }
    }
}
