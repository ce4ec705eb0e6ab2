package net.velneza.mixin;

import net.minecraft.class_1714;
import net.minecraft.class_8566;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the input inventory backing the crafting screen handler's grid.
 */
@Mixin(class_1714.class)
public interface CraftingScreenHandlerAccessor {
    /**
     * Reads the crafting handler's "input" field, which has no public getter.
     */
    @Accessor("input")
    class_8566 velneza$getCraftingInput();
}
