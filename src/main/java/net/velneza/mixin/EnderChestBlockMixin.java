/*
 * Cancels an Ender Chest's onUse at its start while the joined Pokévent is in the INGAME state,
 * and shows a chat message instead; players listed as dead are left alone.
 */
package net.velneza.mixin;

import net.velneza.pokevent.PokeventState;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents living players from opening an Ender Chest while a Pokévent is in game.
 */
@Mixin(class_2336.class)
public class EnderChestBlockMixin {

    @Inject(method = "onUse", at = @At("HEAD"), cancellable = true)
    private void blockEnderChestInPokevent(
            class_2680 state, class_1937 world, class_2338 pos,
            class_1657 player, class_3965 hit,
            CallbackInfoReturnable<class_1269> cir) {

        // The state check ignores case, so "ingame" also counts, and not having joined lets every
        // use through.
        if (!PokeventState.hasJoined
                || !"INGAME".equalsIgnoreCase(PokeventState.gameState)) return;
        if (player == null) return;

        String name = player.method_5477().getString().toLowerCase();
        // deadPlayers is matched against the lowercased name, so its entries must be stored in
        // lowercase for a dead player to pass.
        if (PokeventState.deadPlayers.contains(name)) return;

        player.method_7353(
                class_2561.method_43470("§cVous ne pouvez pas ouvrir d'Ender Chest durant le Pokévent !"),
                false);

        // Setting a return value cancels the handler, so the original onUse body never runs.
        cir.setReturnValue(class_1269.field_21466);
    }
}
