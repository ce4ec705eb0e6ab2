/*
 * Masks sensitive command text only while class_342 draws itself: the HEAD hook stores field_2092
 * and swaps in PasswordMasker's masked form, and the RETURN hook puts the real text back. Between
 * frames, edits and other reads still see the unmasked text.
 */
package net.velneza.mixin;

import net.velneza.util.PasswordMasker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.class_342.class)
public class TextFieldWidgetMixin {

    @Shadow private String field_2092; // text

    /**
     * Holds the unmasked text between the two hooks; null means nothing was swapped this frame, so
     * the RETURN hook leaves field_2092 alone.
     */
    private String originalTextForRender;

    @Inject(method = "renderWidget", at = @At("HEAD"))
    private void onRenderWidgetHead(net.minecraft.class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (this.field_2092 != null && PasswordMasker.isSensitiveCommand(this.field_2092)) {
            this.originalTextForRender = this.field_2092;
            this.field_2092 = PasswordMasker.maskIfLoginCommand(this.field_2092);
        }
    }

    @Inject(method = "renderWidget", at = @At("RETURN"))
    private void onRenderWidgetReturn(net.minecraft.class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (this.originalTextForRender != null) {
            this.field_2092 = this.originalTextForRender;
            this.originalTextForRender = null;
        }
    }
}
