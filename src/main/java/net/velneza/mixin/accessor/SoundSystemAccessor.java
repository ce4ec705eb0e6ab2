/*
 * Generates a getter on class_1140 that returns its private channel field as a class_4235.
 */
package net.velneza.mixin.accessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.class_1140.class)
public interface SoundSystemAccessor {
    @Accessor("channel")
    net.minecraft.class_4235 velneza$getChannel();
}
