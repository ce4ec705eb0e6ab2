/*
 * Registered as a HUD callback, it draws a panel in the bottom-right corner listing the current
 * group's title, member count and members. It draws nothing when field_1842 is set or a battle is
 * active. It also skips when the player is not in a group, the HUD is switched off, or the group
 * or its member list is null. After the panel it draws the join-request bubbles with no mouse
 * input, so they only display here.
 */
package net.velneza.portalteams.rendering;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.gui.CombatHudVisibility;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.portalteams.GroupListing;
import net.velneza.portalteams.GroupSessionManager;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public class TeamHud implements HudRenderCallback {
    private static final int BG_COLOR = 0xCC161B22;
    private static final int ACCENT_COLOR = 0xFF7B68EE;

    @Override
    public void onHudRender(class_332 ctx, class_9779 tc) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690.field_1842 || CombatHudVisibility.isBattleActive(mc)) return;
        GroupSessionManager manager = GroupSessionManager.get();
        if (!manager.isInGroup() || !manager.isShowHud()) return;
        GroupListing group = manager.getCurrentGroup();
        if (group == null || group.members == null) return;

        int sw = mc.method_22683().method_4486(), sh = mc.method_22683().method_4502();
        String countStr = "(" + group.getMemberCount() + "/" + group.maxMembers + ")";
        String rawTitle = group.title != null ? group.title : "Portal Team";
        // Titles longer than 11 characters are cut to 8 plus "...", keeping the result at 11
        // characters.
        String title = rawTitle.length() > 11 ? rawTitle.substring(0, 8) + "..." : rawTitle;
        String header = "§l" + title + " §7" + countStr;

        int w = 118, memberStep = 10, memberStart = 16;
        // Height grows with the member count: four members give 16 + 40 + 3 = 59.
        int h = memberStart + group.members.size() * memberStep + 3;
        // Keeps the panel 10 pixels from the right and bottom screen edges.
        int x = sw - w - 10, y = sh - h - 10;

        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 6, BG_COLOR);
        ctx.method_25294(x, y, x + 2, y + h, ACCENT_COLOR);

        ctx.method_25303(mc.field_1772, header, x + 6, y + 4, 0xFFFFFFFF);
        int curY = y + memberStart;
        for (GroupListing.MemberInfo member : group.members) {
            // A green dot marks a connected member and a grey dot an offline one. A role equal to
            // "leader" adds a yellow star.
            String prefix = (member.connected ? "§a● " : "§8● ") + ("leader".equals(member.role) ? "§e★ §f" : "§7• §f");
            String name = member.name;
            if (name.length() > 11) name = name.substring(0, 8) + "...";
            // A party sync state of "failed", in any letter case, appends a red "!".
            String sync = "failed".equalsIgnoreCase(member.partySyncState) ? " §c!" : "";
            ctx.method_25303(mc.field_1772, prefix + name + sync, x + 7, curY, 0xFFE6EDF3);
            curY += memberStep;
        }

        // Mouse position -1, -1 and clicked false mean no button is ever hovered or pressed, so no
        // request gets answered from the HUD.
        RequestBubble.render(ctx, mc.field_1772, sw, sh, -1, -1, false);
    }

    public static void register() { HudRenderCallback.EVENT.register(new TeamHud()); }
}
