/*
 * Draws two screen overlays of the Poison trial on every HUD frame from one shared instance. An
 * enable flag controls a steady purple haze. A second flag, which the quest side may set each
 * tick, controls a green border that pulses. Both flags are plain booleans read at the start of
 * each frame, so turning either one on or off takes effect on the next frame with no other calls
 * needed.
 */
package net.velneza.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Screen filter of the Poison arena trial: a purple haze over the view while the trial runs
 * (enable/disable), and a pulsing green border while the player stands outside the allowed
 * zones (setBoundaryEffectActive, set every tick by PoisonQuestHandler).
 */
@Environment(EnvType.CLIENT)
public final class PoisonFilter implements HudRenderCallback {

    public static final PoisonFilter INSTANCE = new PoisonFilter();

    /**
     * Guards register so the single instance is added to the HUD event at most once, however often
     * register is called.
     */
    private static boolean registered;

    /**
     * Both flags are volatile because the callers that write them need not run on the render
     * thread that reads them.
     */
    private volatile boolean enabled;
    private volatile boolean boundaryEffectActive;

    private PoisonFilter() {}

    public static void register() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register(INSTANCE);
    }

    public void enable() {
        enabled = true;
    }

    /** Turns off the haze and the boundary border. */
    public void disable() {
        enabled = false;
        boundaryEffectActive = false;
    }

    /** Called when a game is torn down: nothing of the filter survives it. */
    public void destroy() {
        disable();
    }

    public void setBoundaryEffectActive(boolean active) {
        boundaryEffectActive = active;
    }

    @Override
    public void onHudRender(class_332 ctx, class_9779 tickCounter) {
        // Each flag is read once into a local, so a single frame never sees a flag change halfway
        // through drawing.
        boolean haze = enabled;
        boolean boundary = boundaryEffectActive;
        if (!haze && !boundary) return;

        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();

        if (haze) {
            ctx.method_25294(0, 0, width, height, 0x304A1066);
        }
        if (boundary) {
            // Pulses once every 1.5 s between a faint and a strong green edge.
            double phase = (System.currentTimeMillis() % 1500L) / 1500.0 * Math.PI * 2;
            // Alpha swings 0x50 ± 0x40 with the sine, that is from 16 to 144 over each 1.5 s
            // period.
            int alpha = (int) (0x50 + 0x40 * Math.sin(phase));
            int edge = (alpha << 24) | 0x2E8B2E;
            // The band height is one fifth of the screen but never under 8 px. For example, a
            // height of 240 gives 48, and 30 gives 8.
            int band = Math.max(8, height / 5);
            // The top band fades from the pulsing edge colour to fully transparent, and the bottom
            // band does the mirror image.
            ctx.method_25296(0, 0, width, band, edge, 0x002E8B2E);
            ctx.method_25296(0, height - band, width, height, 0x002E8B2E, edge);
            // A faint full-screen tint follows the same pulse at a third of the edge alpha. For
            // example, 144 becomes 48.
            ctx.method_25294(0, 0, width, height, ((alpha / 3) << 24) | 0x2E8B2E);
        }
    }
}
