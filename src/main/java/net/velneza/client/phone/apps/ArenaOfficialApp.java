/*
 * Lists every league badge as a scrollable card that shows its gym, its leader, its difficulty,
 * and whether the badge is earned or the leader is online. Each frame copies the badge list from
 * LeagueData, draws the earned count, then draws the clipped cards and clamps the scroll target to
 * the list height. Badges with a warp name get a button that sends a warp command for them; others
 * may show their coordinates instead.
 */
package net.velneza.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.data.Badge;
import net.velneza.data.LeagueData;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;

public class ArenaOfficialApp {

    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;

    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ctx.method_25294(x, y, x + w, y + h, PhoneTheme.bgPrimary());

        ModernRenderer.drawBlurredBackground(ctx, x, y, w, 40);
        ctx.method_25300(textRenderer, "Official Gyms", x + w / 2, y + 15, PhoneTheme.textPrimary());

        // Copied into a new list so the count and the loop below work on one snapshot for this
        // frame.
        List<Badge> badges = new ArrayList<>(LeagueData.getInstance().getBadges());
        long earned = badges.stream().filter(Badge::isEarned).count();
        String statsText = "Badges: " + earned + " / " + badges.size();
        ctx.method_51433(textRenderer, statsText, x + 15, y + 50, PhoneTheme.textSecondary(), false);

        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) {
            scrollOffset = targetScrollOffset;
        }

        int contentY = y + 70;
        int contentH = h - 70;
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);

        int iy = contentY + 5 - (int) scrollOffset;
        for (Badge badge : badges) {
            ModernRenderer.drawModernCard(ctx, x + 10, iy, w - 20, 60, 0xEE);

            // Stripe colour: gold when earned, otherwise green if the leader is online and red if
            // not.
            int statusColor = badge.isEarned() ? 0xFFFFD700 : (badge.isMasterOnline() ? 0xFF4DDB8A : 0xFFFF5A5F);
            ModernRenderer.drawRoundedRect(ctx, x + 10, iy, 4, 60, 2, statusColor);

            ctx.method_51433(textRenderer, badge.getArenaDisplay(), x + 22, iy + 10, PhoneTheme.textPrimary(), false);
            ctx.method_51433(textRenderer, "Leader: " + badge.getMasterName(), x + 22, iy + 25, PhoneTheme.textSecondary(), false);
            // An empty difficulty is shown as Medium.
            ctx.method_51433(textRenderer, badge.getDifficulte().isEmpty() ? "Diff: Medium" : "Diff: " + badge.getDifficulte(), x + 22, iy + 38, PhoneTheme.textTertiary(), false);

            if (badge.isEarned()) {
                ctx.method_51433(textRenderer, "🏆 ACQUIRED", x + w - 90, iy + 15, 0xFFFFD700, false);
            } else {
                if (badge.isMasterOnline()) {
                    ctx.method_51433(textRenderer, "🟢 ONLINE", x + w - 75, iy + 15, 0xFF4DDB8A, false);
                } else {
                    // When the leader is offline, an absent mode of BLOCK in any letter case shows
                    // CLOSED; any other mode, including null, shows CLONE.
                    if ("BLOCK".equalsIgnoreCase(badge.getAbsentMode())) {
                        ctx.method_51433(textRenderer, "🔴 CLOSED", x + w - 75, iy + 15, 0xFFFF5A5F, false);
                    } else {
                        ctx.method_51433(textRenderer, "🤖 CLONE", x + w - 70, iy + 15, 0xFFFFB30F, false);
                    }
                }
            }

            // A blank or whitespace-only warp name counts as none, and the coordinates are shown
            // instead if present.
            if (badge.getWarpStructure() != null && !badge.getWarpStructure().trim().isEmpty()) {
                int btnX = x + w - 60;
                int btnY = iy + 34;
                int btnW = 45;
                int btnH = 15;

                // The extra bounds on my stop a button scrolled outside the clipped list area from
                // taking clicks.
                boolean hovTp = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH
                        && my >= contentY && my <= contentY + contentH;
                int tpBgColor = hovTp ? PhoneTheme.accent() : 0x40FFFFFF;
                ModernRenderer.drawRoundedRect(ctx, btnX, btnY, btnW, btnH, 4, tpBgColor);
                ctx.method_25300(textRenderer, "Allez", btnX + btnW / 2, btnY + 4, 0xFFFFFFFF);

                if (hovTp && clicked) {
                    // Sends "warp " plus the trimmed name through the player's connection and
                    // plays a sound. The loop continues, so the rest of the list is still drawn
                    // this frame.
                    class_310.method_1551().field_1724.field_3944.method_45731("warp " + badge.getWarpStructure().trim());
                    class_310.method_1551().field_1724.method_5783(class_3417.field_14879, 1f, 1f);
                }
            } else if (badge.getCoordonnees() != null && !badge.getCoordonnees().isEmpty()) {
                ctx.method_51433(textRenderer, badge.getCoordonnees(), x + w - 90, iy + 38, PhoneTheme.textTertiary(), false);
            }

            // Cards are 60 px tall with an 8 px gap.
            iy += 68;
        }

        // Lets the last card scroll into view with 10 px to spare: 5 badges in a 250 px area give
        // 5*68 - 250 + 10 = 100.
        int maxScroll = Math.max(0, badges.size() * 68 - contentH + 10);
        if (targetScrollOffset > maxScroll) {
            targetScrollOffset = maxScroll;
        }

        ModernLeaguePhoneScreen.disableScissorSafe(ctx);
    }

    /**
     * Sets only the target, clamped at zero; render applies the upper bound.
     */
    public void setScrollOffset(float scrollOffset) {
        this.targetScrollOffset = Math.max(0, scrollOffset);
    }

    /**
     * Returns the target, not the eased value, so wheel steps accumulate on where scrolling is
     * heading.
     */
    public float getScrollOffset() {
        return targetScrollOffset;
    }
}
