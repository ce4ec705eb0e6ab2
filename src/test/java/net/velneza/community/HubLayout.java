/*
 * Works out where the open community hub's panel sits from the screen size, then clicks a sidebar
 * tab at the row position CommunityHubNavigation gives inside that panel; clickTab takes the array
 * panel() returns.
 */
package net.velneza.community;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import net.velneza.community.gui.CommunityHubNavigation;

/** Where the open community hub draws its panel and its sidebar's tabs, as CommunityHubScreen lays them out. */
final class HubLayout {
    private HubLayout() {
    }

    /** The open hub's panel: {px, py, panelW, panelH}. */
    static int[] panel() {
        class_437 hub = class_310.method_1551().field_1755;
        int w = hub.field_22789, h = hub.field_22790;
        // Each side is 85% of the screen, kept between a floor and a cap, then held 12 below the
        // screen: h 400 gives 340 (py 30), while h 250 gives 238, under the 270 floor.
        int panelH = Math.min(Math.max(270, Math.min(365, (int) (h * 0.85f))), h - 12);
        int panelW = Math.min(Math.max(460, Math.min(640, (int) (w * 0.85f))), w - 12);
        return new int[] {(w - panelW) / 2, (h - panelH) / 2, panelW, panelH};
    }

    /** Clicks the sidebar's tab i of the hub in panel p, whose sidebar holds that many tabs. */
    static void clickTab(int[] p, int i, int tabs) {
        int rowH = CommunityHubNavigation.rowHeight(p[3] - 35 - 32, tabs);
        Play.type(":click " + (p[0] + 20) + " " + (CommunityHubNavigation.rowY(p[1] + 37, rowH, i) + 2));
    }
}
