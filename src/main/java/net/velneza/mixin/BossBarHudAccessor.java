/*
 * Gives read access to the UUID-keyed bossBars field of class_337 through the generated Mixin
 * accessor velneza$getBossBars.
 */
package net.velneza.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_337.class)
public interface BossBarHudAccessor {
    @Accessor("bossBars")
    Map<UUID, class_345> velneza$getBossBars();
}
