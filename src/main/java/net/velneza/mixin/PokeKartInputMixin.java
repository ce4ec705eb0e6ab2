/*
 * Intercepts raw key events at the head of onKey and hands the F key, in priority order, to a
 * running race, then to the Safari pickup, then to a carried speaker. Releases, other keys and F
 * events rejected by the client-state check pass through untouched. Each branch that claims the
 * key cancels the original handler, so the normal binding for F does not fire. When no branch
 * claims it, the event reaches the usual dispatch unchanged.
 */
package net.velneza.mixin;

import net.velneza.client.input.SpeakerUseKeyHandler;
import net.velneza.client.phone.apps.MusicApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.pokekart.PokeKartItemManager;
import net.velneza.pokekart.PokeKartState;
import net.velneza.safari.SafariNpcClient;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Handles the {@code F} key: PokeKart race item use while racing, otherwise Safari pickup
 * or the carried speaker.
 */
@Mixin(class_309.class)
public final class PokeKartInputMixin {
    @Inject(
            method = "onKey",
            at = @At("HEAD"),
            cancellable = true
    )
    private void velneza$usePokeKartItem(
            long window,
            int key,
            int scancode,
            int action,
            int modifiers,
            CallbackInfo ci
    ) {
        if (key != GLFW.GLFW_KEY_F || action == GLFW.GLFW_RELEASE) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Returns without cancelling when client.field_1755 is set or field_1724 is null, so the
        // key is handled as usual.
        if (client.field_1755 != null || client.field_1724 == null) {
            return;
        }

        PokeKartState.MatchData match = PokeKartState.match();
        if (match != null && "RUNNING".equals(match.status) && "RACING".equals(match.playerStatus)) {
            // Only the first press uses an item; repeat events while the key is held are still
            // cancelled, so they never reach other bindings.
            if (action == GLFW.GLFW_PRESS) {
                PokeKartItemManager.onUseKey();
            }
            ci.cancel();
            return;
        }

        // The Safari pickup is tried only on a press; a repeat event skips straight to the speaker
        // check.
        if (action == GLFW.GLFW_PRESS && SafariNpcClient.get().consumePickupKey()) {
            ci.cancel();
            return;
        }

        String carriedSpeakerId = SpeakerPlaybackManager.carriedSpeakerIdForLocalPlayer();
        if (carriedSpeakerId == null) {
            // Fall through to normal keybinding dispatch.
            return;
        }

        if (action == GLFW.GLFW_PRESS) {
            // Sneaking, or holding the binding behind field_1690.field_1832, places the carried
            // speaker. Otherwise F connects that speaker in the music app and opens the phone on
            // the MUSIC app.
            boolean sneaking = client.field_1724.method_5715() || client.field_1690.field_1832.method_1434();
            if (sneaking) {
                SpeakerUseKeyHandler.placeCarriedFromShortcut(client, client.field_1724, carriedSpeakerId);
            } else {
                MusicApp.connectSpeaker(carriedSpeakerId, false);
                client.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.MUSIC));
            }
        }
        // This also cancels repeat events, so holding F while carrying a speaker never triggers
        // the normal binding.
        ci.cancel();
    }
}
