/*
 * Draws a clickable button as a flat box, an outline and centred white or grey text, replacing the
 * superclass drawing in method_48579. The three colours come from the constructors, with the
 * shorter ones filling in fixed defaults. A disabled state overrides all of them.
 */
package net.velneza.portalteams.rendering;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class PortalTeamsButton extends class_4185 {
    private final int primaryColor;
    private final int hoverColor;
    private final int borderColor;

    /**
     * Keeps the three ARGB colours; the last superclass argument is a fixed class_4185 constant.
     */
    public PortalTeamsButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress, int primaryColor, int hoverColor, int borderColor) {
        super(x, y, w, h, message, onPress, class_4185.field_40754);
        this.primaryColor = primaryColor;
        this.hoverColor = hoverColor;
        this.borderColor = borderColor;
    }

    /**
     * Same as the full constructor with a fixed border colour.
     */
    public PortalTeamsButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress, int primaryColor, int hoverColor) {
        this(x, y, w, h, message, onPress, primaryColor, hoverColor, 0xFF30363D);
    }

    /**
     * Uses fixed primary, hover and border colours.
     */
    public PortalTeamsButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress) {
        this(x, y, w, h, message, onPress, 0xFF7B68EE, 0xFF9370DB, 0xFFA855F7);
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = method_49606();
        // When field_22763 is false, the muted colours here and on the next two lines win whatever
        // the hover state.
        int bg = !field_22763 ? 0xFF21262D : hovered ? hoverColor : primaryColor;
        // When hovered, the border is always this fixed colour, so borderColor only shows on an
        // enabled button that is not hovered.
        int border = !field_22763 ? 0xFF1C2333 : hovered ? 0xFFA855F7 : borderColor;
        int textCol = !field_22763 ? 0xFF8B949E : 0xFFFFFFFF;
        context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), bg);
        context.method_49601(method_46426(), method_46427(), method_25368(), method_25364(), border);
        // Text is centred horizontally on the middle x, and (height - 8) / 2 moves it down. A
        // height of 20 gives an offset of 6.
        context.method_27534(class_310.method_1551().field_1772, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, textCol);
    }
}
