/*
 * Draws a fixed detector screen: a black fill, a green title, three concentric circles at the
 * centre and a status line near the bottom, with nothing changing between frames.
 */
package net.velneza.client.phone.apps;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class SignalDetectorApp {

    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        // Éléments mock du radar
        ctx.method_25294(x, y, x + w, y + h, 0xFF000000);
        ctx.method_51433(textRenderer, "§lSIGNAL DETECTOR", x + 15, y + 15, 0xFF34C759, false);
        
        // The circles share this centre and are drawn largest first, with radii 50, 30 and 10,
        // each more opaque than the last.
        int cx = x + w / 2;
        int cy = y + h / 2;
        
        // Faux radar (Cercles concentriques)
        ModernRenderer.drawCircle(ctx, cx, cy, 50, 0x4434C759); // Cercle le plus large
        ModernRenderer.drawCircle(ctx, cx, cy, 30, 0x6634C759); // Cercle moyen
        ModernRenderer.drawCircle(ctx, cx, cy, 10, 0xFF34C759); // Cercle interne
        
        String msg = "Awaiting chip signal...";
        // The message is centred by halving the space left after its measured width, and placed 40
        // pixels above the bottom edge.
        int tw = textRenderer.method_1727(msg);
        ctx.method_51433(textRenderer, msg, x + (w - tw) / 2, y + h - 40, 0xFF34C759, false);
    }
}
