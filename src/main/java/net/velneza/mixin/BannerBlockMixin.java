/*
 * Makes the two target block classes report a shape two blocks tall, spanning 0 to 2 vertically
 * over the full width. This happens when the block entity at the position is a class_2573 named
 * "arena_roche_stone2H" or "l_png_myst", ignoring case. getOutlineShape is taken over by a HEAD
 * hook and method_9549 is overridden directly; both ask shouldBeTall and otherwise keep the normal
 * result.
 */
package net.velneza.mixin;

import net.minecraft.class_1922;
import net.minecraft.class_2215;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2546;
import net.minecraft.class_2573;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Donne une forme de 2 blocs de haut aux bannières nommées
 * "arena_roche_stone2H" et "l_png_myst".
 */
@Mixin(value = {class_2215.class, class_2546.class}, priority = 2000)
public abstract class BannerBlockMixin extends class_2248 {

    // Needed only because the mixin extends class_2248.
    protected BannerBlockMixin(class_4970.class_2251 settings) {
        super(settings);
    }

    @Inject(method = "getOutlineShape", at = @At("HEAD"), cancellable = true)
    private void tallBannerOutline(class_2680 state, class_1922 world, class_2338 pos, class_3726 context, CallbackInfoReturnable<class_265> cir) {
        if (shouldBeTall(world, pos)) {
            cir.setReturnValue(class_259.method_1081(0.0, 0.0, 0.0, 1.0, 2.0, 1.0));
        }
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        if (shouldBeTall(world, pos)) {
            return class_259.method_1081(0.0, 0.0, 0.0, 1.0, 2.0, 1.0);
        }
        return super.method_9549(state, world, pos, context);
    }

    // The name is read on every call, so renaming the banner changes the shape at once; no block
    // entity, another type or no custom name gives false.
    private boolean shouldBeTall(class_1922 world, class_2338 pos) {
        class_2586 be = world.method_8321(pos);
        if (be instanceof class_2573 banner) {
            if (banner.method_5797() != null) {
                String name = banner.method_5797().getString();
                return "arena_roche_stone2H".equalsIgnoreCase(name) || "l_png_myst".equalsIgnoreCase(name);
            }
        }
        return false;
    }
}
