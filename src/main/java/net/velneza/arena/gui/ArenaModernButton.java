/*
 * Button that replaces the stock click sound and appearance. A click plays one fixed sound at
 * pitch 1.0. Drawing is handed to LeagueUI.drawLeagueButton along with position, size, text, hover
 * and active state and a style variant.
 */
package net.velneza.arena.gui;

import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;

public class ArenaModernButton extends class_4185 {
    private final int variant;

    public ArenaModernButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        this(x, y, width, height, message, onPress, 0);
    }

    /**
     * The variant is not used by this class except to pass it to drawing; the shorter constructor
     * supplies 0.
     */
    public ArenaModernButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int variant) {
        super(x, y, width, height, message, onPress, class_4185.field_40754);
        this.variant = variant;
    }

    @Override
    public void method_25354(class_1144 soundManager) {
        soundManager.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float deltaTicks) {
        LeagueUI.drawLeagueButton(
                ctx, class_310.method_1551().field_1772, method_46426(), method_46427(),
                field_22758, field_22759, method_25369().getString(), method_49606(), field_22763, variant, 1.0f
        );
    }
}
