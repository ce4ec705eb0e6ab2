/*
 * Generates a getter on class_1144 that returns its private soundSystem field as a class_1140.
 */
package net.velneza.mixin.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.class_1144.class)
public interface MinecraftSoundManagerAccessor {
    @Accessor("soundSystem")
    net.minecraft.class_1140 velneza$getSoundSystem();
}
