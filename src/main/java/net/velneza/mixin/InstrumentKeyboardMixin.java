package net.velneza.mixin;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.keybind.KeyBindingCompatibility;
import net.velneza.instrument.InstrumentMiniOverlay;
import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the key binding compatibility layer see every key event first, then
 * swallows the keys that the structure editor or the mini instrument overlay captures.
 */
@Mixin(class_309.class)
public final class InstrumentKeyboardMixin
{
    @Inject(method = "onKey", at = @At("HEAD"), cancellable = true)
    private void velneza$captureMiniInstrumentKeys(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci)
    {
        // This runs before the capture check, so the compatibility layer sees every key, including
        // keys the overlay then swallows.
        KeyBindingCompatibility.beforeKeyDispatch(class_310.method_1551(), key, scancode);
        // The structure editor takes its shortcuts, and Escape when no screen is open, before the game does.
        boolean editorKey = key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE
                ? action == org.lwjgl.glfw.GLFW.GLFW_PRESS && class_310.method_1551().field_1755 == null && StructureEditMode.handleEscape()
                : StructureEditMode.handleKeyEvent(window, key, action, modifiers);
        if (editorKey)
        {
            ci.cancel();
            return;
        }
        if (InstrumentMiniOverlay.capturesKey(key, scancode))
        {
            // Cancelling at HEAD stops the rest of onKey from handling a captured key.
            ci.cancel();
        }
    }
}
