/*
 * Inspects every sound passed to play before the sound manager handles it. A sound whose path is
 * ui.toast.challenge_complete gets a volume multiplier of 0.5 when it implements OffsettableSound,
 * and it still plays. During the insect arena trial, the first sculk sensor clicking sound is
 * replaced once by the intro cinematic in French or English, and the INTRO subtitle track starts
 * alongside it. Any exception is swallowed, so this hook never stops a sound from playing.
 */
package net.velneza.mixin;

import net.velneza.client.ArenaQuestState;
import net.velneza.client.SubtitleManager;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.velneza.sound.OffsettableSound;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_310;
import net.minecraft.class_3414;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1144.class)
public class SoundManagerMixin {

    @Inject(method = "play(Lnet/minecraft/client/sound/SoundInstance;)V", at = @At("HEAD"), cancellable = true)
    private void onPlaySound(class_1113 sound, CallbackInfo ci) {
        try {
            // Sounds without an id are left alone.
            if (sound == null || sound.method_4775() == null) return;
            String path = sound.method_4775().method_12832();

            // 1. Volume Ducking for ui.toast.challenge_complete
            if ("ui.toast.challenge_complete".equals(path)) {
                if (sound instanceof OffsettableSound os) {
                    os.velneza$setVolumeMultiplier(0.5f);
                }
            }

            // 2. Arena Insect Intro Overlay
            if (LeagueSideMenuScreen.enEpreuve && "arena_insect".equals(LeagueSideMenuScreen.activeArenaId)) {
                if ((path.contains("sculk_sensor.clicking") || path.contains("sculk_sensor_clicking")) 
                        && !ArenaQuestState.insectIntroPlayed) {
                    
                    // The flag is set before the field_1724 check, so if that is null the intro is
                    // skipped for good and later clicks play normally.
                    ArenaQuestState.insectIntroPlayed = true;
                    
                    // Play the localized intro cinematic
                    class_310 client = class_310.method_1551();
                    if (client.field_1724 != null) {
                        String configLang = VelneZaConfig.get().audioLanguage;
                        boolean isFr = false;
                        // With "auto", the string from method_1526().method_4669() decides: any
                        // value starting with "fr" or "Fr", such as "fr_ca", selects French, and a
                        // failed lookup falls back to English.
                        if ("auto".equalsIgnoreCase(configLang)) {
                            try {
                                String clientLang = client.method_1526().method_4669();
                                isFr = clientLang != null && (clientLang.startsWith("fr") || clientLang.startsWith("Fr"));
                            } catch (Exception ignored) {}
                        } else {
                            // Any configured value other than "fr", in any letter case, selects
                            // the English intro.
                            isFr = "fr".equalsIgnoreCase(configLang);
                        }

                        SubtitleManager.SubtitleTrack track = SubtitleManager.SubtitleTrack.INTRO;
                        class_3414 soundEvent = isFr ? ModSounds.CINEMATIC_INTRO_FR : ModSounds.CINEMATIC_INTRO_EN;

                        SubtitleManager.start(track);
                        client.method_1483().method_4873(class_1109.method_4757(soundEvent, 1.0f, 1.0f));
                        
                        ci.cancel(); // Cancel the original sound
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
