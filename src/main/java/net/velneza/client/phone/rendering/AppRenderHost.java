/*
 * Keeps a per-thread stack of clip frames for each host, so nested pushClip and popClip pairs stay
 * balanced. Each push records whether a clip was really applied, and the matching pop undoes only
 * those. PHONE clips through ModernLeaguePhoneScreen, while ONYX_DESKTOP calls the context
 * directly.
 */
package net.velneza.client.phone.rendering;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velneza.VelneZaMod;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.minecraft.class_332;

public enum AppRenderHost {
    PHONE,
    ONYX_DESKTOP;

    /**
     * Each enum constant has its own stack per thread, so the two hosts never share frames. An
     * emptied stack is removed from the thread.
     */
    private final ThreadLocal<ArrayDeque<Boolean>> clipFrames = ThreadLocal.withInitial(ArrayDeque::new);
    private final AtomicBoolean underflowLogged = new AtomicBoolean();

    public void pushClip(class_332 context, int x, int y, int width, int height) {
        // A null context or a non-positive size still pushes false, so the later pop stays paired
        // but does nothing.
        boolean valid = context != null && width > 0 && height > 0;
        clipFrames.get().push(valid);
        if (!valid) {
            return;
        }
        if (this == PHONE) {
            ModernLeaguePhoneScreen.enableLocalScissor(context, x, y, width, height);
        } else {
            context.method_44379(x, y, x + width, y + height);
        }
    }

    public void popClip(class_332 context) {
        ArrayDeque<Boolean> frames = clipFrames.get();
        if (frames.isEmpty()) {
            // Underflow is logged only once per constant for the life of the program.
            if (underflowLogged.compareAndSet(false, true)) {
                VelneZaMod.LOGGER.warn("[RenderClip] Ignored unbalanced clip pop for {}.", this);
            }
            return;
        }
        boolean pushed = frames.pop();
        if (frames.isEmpty()) {
            clipFrames.remove();
        }
        if (!pushed) {
            return;
        }

        if (this == PHONE) {
            ModernLeaguePhoneScreen.disableScissorSafe(context);
        } else {
            context.method_44380();
        }
    }
}
