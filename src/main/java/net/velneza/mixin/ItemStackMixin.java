/*
 * Replaces the displayed name of class_7430 stacks whose class_9334.field_49631 component text is
 * one of three fixed values, returning an "Audio Player" label for each; any other stack keeps its
 * normal name.
 */
package net.velneza.mixin;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7430;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1799.class)
public class ItemStackMixin {
    
    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void onGetName(CallbackInfoReturnable<class_2561> cir) {
        class_1799 stack = (class_1799) (Object) this;
        
        // method_57824 is read only after method_57826 reports the component present.
        if ((Object) stack.method_7909() instanceof class_7430 && stack.method_57826(class_9334.field_49631)) {
            String itemName = stack.method_57824(class_9334.field_49631).getString();
            
            // Matching is exact and case-sensitive; an unmatched string sets no return value, so
            // getName runs normally.
            if(itemName.equals("Start_Insect_Item")) {
                cir.setReturnValue(class_2561.method_43470("§6Audio Player - \"Start\""));
            }else if(itemName.equals("Good_Insect_Item")) {
                cir.setReturnValue(class_2561.method_43470("§6Audio Player - \"Good\""));
            }else if(itemName.equals("Bad_Insect_Item")) {
                cir.setReturnValue(class_2561.method_43470("§6Audio Player - \"Bad\""));
            }
        }
    }
}
