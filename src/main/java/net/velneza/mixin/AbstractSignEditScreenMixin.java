/*
 * Hooks the start of finishEditing so WarpSignManager receives field_40424's position, the
 * field_40425 line array and the field_43363 flag before the target's own finishing code runs.
 */
package net.velneza.mixin;

import net.velneza.ranks.WarpSignManager;
import net.minecraft.class_2625;
import net.minecraft.class_7743;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7743.class)
public abstract class AbstractSignEditScreenMixin {

    @Shadow @Final private class_2625 field_40424;
    @Shadow @Final private String[] field_40425;
    @Shadow @Final private boolean field_43363;

    @Inject(method = "finishEditing", at = @At("HEAD"))
    private void velneza$registerWarpMarker(CallbackInfo ci) {
        WarpSignManager.onSignEdited(this.field_40424.method_11016(), this.field_40425, this.field_43363);
    }
}
