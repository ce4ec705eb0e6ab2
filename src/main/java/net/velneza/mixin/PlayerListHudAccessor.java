package net.velneza.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the player list HUD header and footer fields.
 */
@Mixin(class_355.class)
public interface PlayerListHudAccessor {
    /**
     * Mixin generates these getter bodies; the string must match the target field name exactly.
     */
    @Accessor("header")
    class_2561 getHeader();

    @Accessor("footer")
    class_2561 getFooter();
}
