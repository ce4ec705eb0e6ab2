/*
 * Replaces a goat horn's use on the client with a localized cinematic sound and subtitle track
 * while the player is in the insect arena trial. The track is chosen first from the horn's custom
 * name and otherwise from its instrument id. The audio language comes from the config and falls
 * back to the game's language when the config is set to auto. When nothing matches, the original
 * use runs untouched.
 */
package net.velneza.mixin;

import net.velneza.client.SubtitleManager;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_6880;
import net.minecraft.class_7430;
import net.minecraft.class_7444;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_7430.class)
public class GoatHornSoundMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void onUseGoatHorn(class_1937 world, class_1657 user, class_1268 hand, CallbackInfoReturnable<class_1271<class_1799>> cir) {
        if (!world.field_9236) return; // Uniquement client

        boolean isInsectArena = "arena_insect".equals(LeagueSideMenuScreen.activeArenaId);
        // Both the trial flag and an active arena id of arena_insect are required; otherwise the
        // horn behaves as usual.
        if (!LeagueSideMenuScreen.enEpreuve || !isInsectArena) return;

        class_1799 stack = user.method_5998(hand);
        String customName = "";
        // A stack with no value for field_49631 keeps an empty name, which matches none of the
        // three item names and falls through to the instrument check.
        if (stack.method_57826(class_9334.field_49631)) {
            customName = stack.method_57824(class_9334.field_49631).getString();
        }

        boolean isCustomHorn = customName.equals("Start_Insect_Item") || 
                               customName.equals("Good_Insect_Item") || 
                               customName.equals("Bad_Insect_Item");

        SubtitleManager.SubtitleTrack track = null;
        class_3414 sound = null;

        String configLang = VelneZaConfig.get().audioLanguage;
        boolean isFr = false;
        // With auto, a client language code starting with fr or Fr selects French, and any
        // exception leaves English. A null config value matches neither branch, so it also means
        // English.
        if ("auto".equalsIgnoreCase(configLang)) {
            try {
                String clientLang = class_310.method_1551().method_1526().method_4669();
                isFr = clientLang != null && (clientLang.startsWith("fr") || clientLang.startsWith("Fr"));
            } catch (Exception ignored) {}
        } else {
            isFr = "fr".equalsIgnoreCase(configLang);
        }

        // A matching custom name wins even when the instrument would map to a different track.
        if (isCustomHorn) {
            if (customName.equals("Start_Insect_Item")) {
                track = SubtitleManager.SubtitleTrack.INTRO;
                sound = isFr ? ModSounds.CINEMATIC_INTRO_FR : ModSounds.CINEMATIC_INTRO_EN;
            } else if (customName.equals("Good_Insect_Item")) {
                track = SubtitleManager.SubtitleTrack.GOOD;
                sound = isFr ? ModSounds.CINEMATIC_GOOD_FR : ModSounds.CINEMATIC_GOOD_EN;
            } else if (customName.equals("Bad_Insect_Item")) {
                track = SubtitleManager.SubtitleTrack.BAD;
                sound = isFr ? ModSounds.CINEMATIC_BAD_FR : ModSounds.CINEMATIC_BAD_EN;
            }
        } else {
            class_6880<class_7444> inst = stack.method_57824(class_9334.field_49612);
            if (inst != null) {
                // Only the path part of the instrument key is matched; an unbound entry yields
                // "unknown", which matches no group.
                String instrumentId = inst.method_40230()
                        .map(k -> k.method_29177().method_12832())
                        .orElse("unknown");
                
                // Groups are checked in order and the first substring hit wins, so an id
                // containing both sing and dream plays the intro.
                if (instrumentId.contains("ponder") || instrumentId.contains("sing")) {
                    track = SubtitleManager.SubtitleTrack.INTRO;
                    sound = isFr ? ModSounds.CINEMATIC_INTRO_FR : ModSounds.CINEMATIC_INTRO_EN;
                } else if (instrumentId.contains("admire") || instrumentId.contains("call")) {
                    track = SubtitleManager.SubtitleTrack.GOOD;
                    sound = isFr ? ModSounds.CINEMATIC_GOOD_FR : ModSounds.CINEMATIC_GOOD_EN;
                } else if (instrumentId.contains("seek") || instrumentId.contains("feel") || instrumentId.contains("yearn") || instrumentId.contains("dream")) {
                    track = SubtitleManager.SubtitleTrack.BAD;
                    sound = isFr ? ModSounds.CINEMATIC_BAD_FR : ModSounds.CINEMATIC_BAD_EN;
                }
            }
        }

        if (track != null && sound != null) {
            SubtitleManager.start(track);
            class_310.method_1551().method_1483().method_4873(class_1109.method_4757(sound, 1.0f, 1.0f));
            
            // Setting the return value cancels the original use, so its body is skipped once the
            // subtitles and sound have started.
            cir.setReturnValue(class_1271.method_22431(stack));
        }
    }
}
