/*
 * Refuses class_3715's onUse in arena_sol while ArenaQuestState.solVigilanceStarted is set and
 * solNameEntered is not, returning class_1269.field_5812 without running the block's own handling.
 */
package net.velneza.mixin;

import net.velneza.arena.LegacyArenaRuntime;
import net.velneza.client.ArenaQuestState;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3715;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3715.class)
public class LecternBlockMixin {

    @Inject(method = "onUse", at = @At("HEAD"), cancellable = true)
    private void blockLecternInArena(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        // All four conditions must hold; if any fails, the hook sets nothing and onUse runs
        // normally.
        if (LeagueSideMenuScreen.enEpreuve && LegacyArenaRuntime.shouldHandle("arena_sol") &&
            ArenaQuestState.solVigilanceStarted && !ArenaQuestState.solNameEntered) {
            // Setting a return value on a cancellable callback returns it at once and skips the
            // vanilla body.
            cir.setReturnValue(class_1269.field_5812);
        }
    }
}
