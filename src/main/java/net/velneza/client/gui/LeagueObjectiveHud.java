/*
 * Registers a new instance as a HUD render callback through register(); the callback body is
 * empty, so nothing is drawn, and the colour constants and language check are not used by any
 * shown code.
 */
package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public class LeagueObjectiveHud implements HudRenderCallback {

    private static final int COLOR_TITLE    = 0xFFF5C842; 
    private static final int COLOR_TEXT     = 0xFFECEAE2;

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    public static void register() {
        HudRenderCallback.EVENT.register(new LeagueObjectiveHud());
    }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
    }
}
