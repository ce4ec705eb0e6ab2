/*
 * Exposes class_304's static KEY_TO_BINDINGS map to mod code through a Mixin accessor.
 */
package net.velneza.mixin;

import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface KeyBindingAccessor
{
    @Accessor("KEY_TO_BINDINGS")
    static Map<class_3675.class_306, class_304> velneza$getKeyToBindings()
    {
        // Mixin replaces this body, so it only runs if the accessor was not applied.
        throw new AssertionError("Mixin accessor was not applied");
    }
}
