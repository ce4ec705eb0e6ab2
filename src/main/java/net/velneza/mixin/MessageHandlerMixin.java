/*
 * Hooks class_7594's onChatMessage at its head, passing each message's comp_1084 value with the
 * sender profile's id and name to RankDisplayCache.
 */
package net.velneza.mixin;

import com.mojang.authlib.GameProfile;

import net.velneza.ranks.RankDisplayCache;
import net.minecraft.class_2556;
import net.minecraft.class_7471;
import net.minecraft.class_7594;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Remembers the sender id and name of each incoming chat message for rank display.
@Mixin(class_7594.class)
public final class MessageHandlerMixin
{
    @Inject(method = "onChatMessage", at = @At("HEAD"))
    private void velneza$rememberRankChatSender(class_7471 message, GameProfile sender, class_2556.class_7602 parameters, CallbackInfo ci)
    {
        // A null message or sender records nothing and leaves chat handling untouched.
        if (message == null || sender == null)
        {
            return;
        }

        // The injection is not cancellable, so the message is still handled normally afterward.
        RankDisplayCache.rememberChatSender(message.comp_1084(), sender.getId(), sender.getName());
    }
}
