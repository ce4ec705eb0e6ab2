/*
 * Draws a one-line hint bar, centred near the bottom of the screen, while the local player carries
 * a speaker; register hooks render into the HUD render event.
 */
package net.velneza.client.phone;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class SpeakerCarryHud {
    private SpeakerCarryHud() {}

    public static void register() {
        HudRenderCallback.EVENT.register(SpeakerCarryHud::render);
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn when field_1724 or field_1687 is null, when field_1755 is set, when
        // field_1690.field_1842 is true, or when no speaker is carried.
        if (client.field_1724 == null
                || client.field_1687 == null
                || client.field_1755 != null
                || client.field_1690.field_1842
                || SpeakerPlaybackManager.carriedSpeakerIdForLocalPlayer() == null) return;

        boolean english = LanguageUtil.isEnglish();
        String text = english
                ? "§bOnyx Speaker  §7•  §fSneak + F §7place  §7•  §fF §7Cheezer"
                : "§bOnyx Speaker  §7•  §fSneak + F §7poser  §7•  §fF §7Cheezer";
        // Width is the text width plus 18 px of padding, and the bar is 20 px tall at 62 px above
        // the bottom edge.
        int width = client.field_1772.method_1727(text) + 18;
        int x = (context.method_51421() - width) / 2;
        int y = context.method_51443() - 62;
        ModernRenderer.drawRoundedRect(context, x, y, width, 20, 8, -804646885);
        // Draws a 2 px accent strip inside the bar's left edge, and the text starts just after it
        // at x + 13.
        context.method_25294(x + 7, y + 4, x + 9, y + 16, -5745161);
        context.method_25303(client.field_1772, text, x + 13, y + 6, -1);
    }
}
