/*
 * Feeds client interaction events to the mastery trackers without altering them: hooks on
 * clickSlot, attackBlock and interactBlock pass their arguments on, each tracker call wrapped in
 * MasteryHookGuard.run under its own label. No injection here is cancellable, so none can stop the
 * game's own handling. The craft and brewing trackers get a call at the head of clickSlot and
 * another at its return, bracketing the click.
 */
package net.velneza.mixin;

import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.debug.SensitiveScreenActivity;
import net.velneza.client.mastery.MasteryBrewingTracker;
import net.velneza.client.mastery.MasteryCraftTracker;
import net.velneza.client.mastery.MasteryExplorerLootTracker;
import net.velneza.client.mastery.MasteryHarvestTracker;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class MasteryInteractionMixin {

    /**
     * Calls run in craft, brewing, explorer order before the click is processed; the explorer
     * tracker has no matching after call.
     */
    @Inject(method = "clickSlot", at = @At("HEAD"))
    private void velneza$beforeMasteryCraft(int syncId, int slotId, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
        MasteryHookGuard.run("craft_before_click", () -> MasteryCraftTracker.beforeClick(syncId, slotId, actionType, player));
        MasteryHookGuard.run("brew_before_click", () -> MasteryBrewingTracker.beforeClick(syncId, slotId, actionType, player));
        MasteryHookGuard.run("explorer_before_click", () -> MasteryExplorerLootTracker.beforeClick(syncId, slotId, actionType));
    }

    /**
     * RETURN injects before each return point of clickSlot, so the after calls run once the click
     * has been handled.
     */
    @Inject(method = "clickSlot", at = @At("RETURN"))
    private void velneza$afterMasteryCraft(int syncId, int slotId, int button, class_1713 actionType, class_1657 player, CallbackInfo ci) {
        MasteryHookGuard.run("craft_after_click", MasteryCraftTracker::afterClick);
        MasteryHookGuard.run("brew_after_click", MasteryBrewingTracker::afterClick);
    }

    @Inject(method = "attackBlock", at = @At("HEAD"))
    private void velneza$observeMasteryBreak(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> cir) {
        // Observes the position at the head of attackBlock, before the game acts on it.
        MasteryHookGuard.run("harvest_break", () -> MasteryHarvestTracker.observeBreak(pos));
    }

    @Inject(method = "interactBlock", at = @At("HEAD"))
    private void velneza$observeMasteryUse(class_746 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        // Three observers run in order on the same hit: sensitive screen activity first, then
        // harvest, then explorer loot.
        MasteryHookGuard.run("sensitive_block_interaction", () -> SensitiveScreenActivity.observeBlockInteraction(player, hit));
        MasteryHookGuard.run("harvest_interact", () -> MasteryHarvestTracker.observeInteract(player, hand, hit));
        MasteryHookGuard.run("explorer_interact", () -> MasteryExplorerLootTracker.observeInteract(player, hit));
    }
}
