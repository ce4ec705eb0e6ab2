/*
 * Once register has added it to Fabric's HUD callback, draws SubtitleManager's current subtitle
 * every frame as one white line over a translucent black box, 60 px above the bottom of the
 * screen. Nothing is drawn when the subtitle is null or empty or when the HUD is hidden.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.SubtitleManager;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public class SubtitleHud implements HudRenderCallback {

    public static void register() {
        HudRenderCallback.EVENT.register(new SubtitleHud());
    }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        String subtitle = SubtitleManager.getCurrentSubtitle();

        if (subtitle == null || subtitle.isEmpty()) return;

        class_310 client = class_310.method_1551();

        // Don't show HUD if F1 is pressed
        if (client.field_1690.field_1842) return;

        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        class_2561 text = class_2561.method_43470("§f" + subtitle);
        int textWidth = client.field_1772.method_27525(text);

        int x = (width - textWidth) / 2;
        int y = height - 60;

        // The box pads the text by 4 px horizontally and is 16 px tall. The text is centred on
        // width / 2, which matches the x computed from its width.
        ctx.method_25294(x - 4, y - 4, x + textWidth + 4, y + 12, 0xAA000000);
        ctx.method_27534(client.field_1772, text, width / 2, y, 0xFFFFFFFF);
    }
}
