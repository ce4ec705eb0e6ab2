/*
 * Button whose drawing is handed entirely to LeagueUI.drawLeagueButton, which receives position,
 * size, label text, the method_49606 and field_22763 values, and an integer variant. It also
 * overrides method_25354 so the given sound manager plays class_3417.field_15015 instead of the
 * inherited sound.
 */
package net.velneza.client.gui;

import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;

public class LeagueButton extends class_4185 {

    /**
     * Style selector passed unchanged to LeagueUI.drawLeagueButton on every draw; the six-argument
     * constructor sets it to 0, and setVariant can change it later.
     */
    private int variant;

    public LeagueButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        this(x, y, w, h, label, onPress, 0);
    }

    public LeagueButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress, int variant) {
        super(x, y, w, h, label, onPress, field_40754);
        this.variant = variant;
    }

    public void setVariant(int v) {
        this.variant = v;
    }
    public int  getVariant()        { return variant; }

    @Override
    public void method_25354(class_1144 soundManager) {
        soundManager.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    @Override
    protected void method_48579(class_332 ctx, int mx, int my, float delta) {
        LeagueUI.drawLeagueButton(ctx, class_310.method_1551().field_1772,
            method_46426(), method_46427(), field_22758, field_22759,
            method_25369().getString(), method_49606(), field_22763, variant, 1f);
    }
}
