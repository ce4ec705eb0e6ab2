/*
 * Draws the parcours HUD on each frame from text and state that the parcours manager publishes in
 * static fields. It shows a large centred multi-line message, a timer bar at the top with a status
 * line under it, or only the status while waiting for the start. It also shows a centred countdown
 * and, while running, the distance to the next ring. Nothing is drawn when the state is idle and
 * there is no big message.
 */
package net.velneza.parcours;

import java.util.List;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public class ParcoursHud {

    public static void onHudRender(class_332 ctx, class_9779 counter) {
        ParcoursManager.State state = ParcoursManager.getState();
        String bigMsg = ParcoursManager.hudBigMessage;

        // ── IDLE : ne rien afficher ────────────────────────────────────────────
        if (state == ParcoursManager.State.IDLE && bigMsg.isEmpty()) return;

        class_310 mc = class_310.method_1551();
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();

        // ── Grand message centré (multi-lignes) ───────────────────────────────
        if (!bigMsg.isEmpty()) {
            // Each newline starts a line that is centred on its own, since the origin is moved to
            // the middle of the screen.
            String[] lines = bigMsg.split("\n");
            float scale = 3.0f;
            int lineHeight = 11; // Hauteur d'une ligne de texte (~9) + marge (2)
            // Calcul de la hauteur totale du bloc
            float totalHeight = lines.length * lineHeight * scale;
            
            ctx.method_51448().method_22903();
            // Centres the block vertically and then moves it 20 px down. With 2 lines the block is
            // 2 * 11 * 3 = 66 px tall, so on a 480 px screen it starts at (480 - 66) / 2 + 20 =
            // 227.
            ctx.method_51448().method_46416(screenW / 2.0f, (screenH - totalHeight) / 2.0f + 20.0f, 0.0f);
            // Scaling after the translation keeps line offsets in unscaled units: i * 11 becomes
            // 33 screen px per line.
            ctx.method_51448().method_22905(scale, scale, scale);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int lx = -mc.field_1772.method_1727(line) / 2;
                int ly = i * lineHeight;
                ctx.method_51433(mc.field_1772, line, lx, ly, 0xFFFFFFFF, true);
            }
            ctx.method_51448().method_22909();
        }

        // IDLE sans grand message → ne rien afficher de plus
        if (state == ParcoursManager.State.IDLE && bigMsg.isEmpty()) return;

        // ── Chrono (RUNNING / FINISHED, ou dès qu'un temps est disponible) ────
        String timerStr = ParcoursManager.hudTimerText;
        // The timer shows whenever there is text, even outside running or finished. In those two
        // states it shows even before any time is known, with a zero placeholder.
        if (!timerStr.isEmpty() || state == ParcoursManager.State.RUNNING || state == ParcoursManager.State.FINISHED) {
            if (timerStr.isEmpty()) timerStr = "00:00.00";
            // A finished run gets gold stars around the time; otherwise a stopwatch symbol is
            // shown.
            String timerDisplay = (state == ParcoursManager.State.FINISHED)
                    ? "§6✦ " + timerStr + " §6✦"
                    : "§f⏱ " + timerStr;
            int timerColor = (state == ParcoursManager.State.FINISHED) ? 0xFFFFAA00 : 0xFFFFFFFF;
            // Centres the timer horizontally, and the dark rectangle behind it is padded by 4 px
            // on each side.
            int timerX = (screenW - mc.field_1772.method_1727(timerDisplay)) / 2;
            int timerY = 12;
            ctx.method_25294(timerX - 4, timerY - 2,
                    timerX + mc.field_1772.method_1727(timerDisplay) + 4, timerY + 10,
                    0xAA000000);
            ctx.method_51433(mc.field_1772, timerDisplay, timerX, timerY, timerColor, true);

            // Status sous le chrono
            String status = ParcoursManager.hudStatusText;
            if (!status.isEmpty()) {
                int sx = (screenW - mc.field_1772.method_1727(status)) / 2;
                int sy = timerY + 14;
                ctx.method_25294(sx - 3, sy - 1,
                        sx + mc.field_1772.method_1727(status) + 3, sy + 9,
                        0x88000000);
                ctx.method_51433(mc.field_1772, status, sx, sy, 0xFFFFFFFF, true);
            }
        } else if (state == ParcoursManager.State.WAITING_FOR_START) {
            // En attente du départ : afficher uniquement le status, centré sans les codes §x.
            String status = ParcoursManager.hudStatusText;
            // The width is measured on the text without its § colour codes, but the coloured
            // original is drawn, so the colours stay and the centring uses only the visible
            // characters.
            String cleanStatus = status.replaceAll("§.", "");
            int sx = (screenW - mc.field_1772.method_1727(cleanStatus)) / 2;
            int sy = 24;
            ctx.method_25294(sx - 3, sy - 1,
                    sx + mc.field_1772.method_1727(cleanStatus) + 3, sy + 9,
                    0x88000000);
            ctx.method_51433(mc.field_1772, status, sx, sy, 0xFFFFFFFF, true);
        }

        // ── Compte à rebours centré ───────────────────────────────────────────
        String countdown = ParcoursManager.hudCountdownText;
        if (!countdown.isEmpty()) {
            // Retirer les codes §x pour le centrage
            String cleanCd = countdown.replaceAll("§.", "");
            ctx.method_51448().method_22903();
            // Translating before scaling keeps the countdown centred at its own size; it sits 20
            // px above the screen centre.
            ctx.method_51448().method_46416(screenW / 2.0f, screenH / 2.0f - 20.0f, 0.0f);
            ctx.method_51448().method_22905(2.0f, 2.0f, 2.0f);
            int cx = -mc.field_1772.method_1727(cleanCd) / 2;
            ctx.method_51433(mc.field_1772, countdown, cx, 0, 0xFFFFFFFF, true);
            ctx.method_51448().method_22909();
        }

        // ── Distance au prochain ring ──────────────────────────────────────────
        if (state == ParcoursManager.State.RUNNING && mc.field_1724 != null) {
            List<RingData> upcoming = ParcoursManager.getUpcomingRings();
            if (!upcoming.isEmpty()) {
                RingData next = upcoming.get(0);
                // Uses the first upcoming ring and measures the straight-line distance from the
                // player's position to its centre. One decimal is kept, so 12.345 shows as 12.3m.
                double dist = mc.field_1724.method_19538().method_1022(next.center);
                String distStr = String.format(LanguageUtil.isEnglish() ? "§7Next: §f%.1fm" : "§7Prochain : §f%.1fm", dist);
                String cleanDist = distStr.replaceAll("§.", "");
                int dx = (screenW - mc.field_1772.method_1727(cleanDist)) / 2;
                int dy = 50;
                ctx.method_51433(mc.field_1772, distStr, dx, dy, 0xFFAAAAAA, true);
            }
        }
    }
}
