package net.velneza.mixin;

import net.velneza.world.VirtualDoorIndex;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2573;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Renvoie le nom "arena_roche_stone2H" si la bannière est une porte fermée.
 */
@Mixin(class_2573.class)
public class BannerBlockEntityMixin {

    /**
     * Only the returned name changes. The string must match the one BannerBlockMixin.shouldBeTall
     * checks, so closed doors also get the two-block shape.
     */
    @Inject(method = "getCustomName", at = @At("HEAD"), cancellable = true)
    private void returnFakeNameForDoors(CallbackInfoReturnable<class_2561> cir) {
        class_2573 self = (class_2573)(Object)this;
        class_2338 pos = self.method_11016();
        
        // On vérifie si cette bannière est censée être une porte fermée (Virtual Door Index)
        if (VirtualDoorIndex.isClosedPokeventDoor(pos)) {
            cir.setReturnValue(class_2561.method_43470("arena_roche_stone2H"));
        }
    }
}
