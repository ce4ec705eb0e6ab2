/*
 * A modal list of communities from which one is picked to invite a target player. method_25426
 * sizes and centres a panel of at most 390×260 pixels and keeps scroll in range. method_25394
 * draws one card per visible row starting at scroll. A left click on a row calls invite, which
 * asks CommunityManager's API to invite the target and reports the result in chat. The working
 * flag suppresses clicks and hover highlighting while a request is in flight.
 */
package net.velneza.social;

import java.util.List;

import net.velneza.client.gui.LeagueUI;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class CommunityWheelSelectorScreen extends class_437 {
    private final class_437 parent;
    private final String targetUuid;
    private final String targetName;
    private final List<CommunityData> communities;
    private int x;
    private int y;
    private int w;
    private int h;
    private int scroll;
    private boolean working;

    public CommunityWheelSelectorScreen(class_437 parent, String targetUuid, String targetName, List<CommunityData> communities) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Choose a community" : "Choisir une communauté"));
        this.parent = parent;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        // Stored as an immutable copy so row indices stay stable while the screen is open;
        // List.copyOf rejects null elements.
        this.communities = List.copyOf(communities);
    }

    /**
     * Recomputed on every resize. Example: a 300-pixel-high window gives h=260, so there are 4
     * visible rows; with 6 communities, scroll is clamped into 0..2.
     */
    @Override protected void method_25426() { w = Math.min(390, field_22789 - 24); h = Math.min(260, field_22790 - 24); x = (field_22789 - w) / 2; y = (field_22790 - h) / 2; scroll = Math.max(0, Math.min(scroll, Math.max(0, communities.size() - visibleRows()))); }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        LeagueUI.panel(ctx, x, y, w, h, 1f);
        LeagueUI.header(ctx, field_22793, x, y, w, tr("INVITER DANS LA COMMUNAUTÉ", "INVITE TO COMMUNITY"), targetName, 1f);
        int ay = y + 45; int rows = visibleRows();
        // Rows start 45 pixels below the panel top on a 39-pixel pitch with 34-pixel cards;
        // method_25402 repeats this geometry, so the two must change together.
        for (int i = scroll; i < Math.min(communities.size(), scroll + rows); i++) {
            CommunityData c = communities.get(i);
            // Uses the same rectangle as the click test, so the highlighted card is the one a
            // click would pick.
            boolean hover = mx >= x + 14 && mx <= x + w - 14 && my >= ay && my <= ay + 34;
            LeagueUI.card(ctx, x + 14, ay, w - 28, 34, hover && !working, 1f);
            String role = c.myRole == null ? "" : c.myRole;
            class_2561 name = class_2561.method_43473().method_27661()
                    .method_10852(class_2561.method_43470("[" + safe(c.tag) + "] ").method_54663(c.getHexColor()))
                    .method_10852(class_2561.method_43470(c.name).method_54663(0xffffff));
            ctx.method_51439(field_22793, name, x + 24, ay + 7, -1, false);
            // A non-positive maxMembers means no cap is shown: for example "12/20" with a cap, or
            // just "12" without one.
            String cap = c.maxMembers > 0 ? c.membersCount + "/" + c.maxMembers : Integer.toString(c.membersCount);
            String sub = role + " · " + cap + tr(" membres", " members") + (c.active ? tr(" · active", " · active") : "");
            ctx.method_51439(field_22793, class_2561.method_43470("§7" + sub), x + 24, ay + 20, -1, false);
            ay += 39;
        }
        ctx.method_25300(field_22793, tr("Molette pour parcourir · Échap pour revenir", "Scroll to browse · ESC to go back"), field_22789 / 2, y + h - 17, 0xFF8A9BB8);
        super.method_25394(ctx, mx, my, delta);
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25402(double mx, double my, int button) {
        // Walks the visible rows with the same offsets as rendering; the first row under the
        // cursor is invited and the click is consumed.
        if (button == 0 && !working) { int ay = y + 45; for (int i = scroll; i < Math.min(communities.size(), scroll + visibleRows()); i++) { if (mx >= x + 14 && mx <= x + w - 14 && my >= ay && my <= ay + 34) { invite(communities.get(i)); return true; } ay += 39; } }
        return super.method_25402(mx, my, button);
    }
    /**
     * A negative vertical delta moves one row down, any other value moves one row up; the result
     * is clamped to 0..size−visibleRows and the event is always consumed.
     */
    @Override public boolean method_25401(double mx, double my, double hx, double vy) { scroll = Math.max(0, Math.min(Math.max(0, communities.size() - visibleRows()), scroll + (vy < 0 ? 1 : -1))); return true; }

    private void invite(CommunityData community) {
        // Set before the asynchronous call and cleared only in the callback, so a second click
        // cannot send a duplicate invite.
        working = true;
        CommunityManager.get().getApi().inviteMember(community.id, targetUuid).whenComplete((value, error) -> {
            // If field_22787 is null the callback returns early and working stays true.
            if (field_22787 == null) return;
            // The result is handled inside field_22787.execute. On success the screen returns to
            // parent through method_25419; on error it stays open so another community can be
            // tried.
            field_22787.execute(() -> { working = false; if (field_22787.field_1724 == null) return;
                if (error != null) field_22787.field_1724.method_7353(class_2561.method_43470("§5[§fVelneZa§5] §c" + friendlyError(error)), false);
                else { field_22787.field_1724.method_7353(class_2561.method_43470("§5[§fVelneZa§5] §a" + tr("Invitation envoyée à " + targetName + " pour " + community.name + ".", "Invitation sent to " + targetName + " for " + community.name + ".")), false); method_25419(); }
            });
        });
    }

    /**
     * Reserves 70 pixels for the header and footer hint and never drops below one row: h=260 gives
     * (260−70)/39 = 4 rows.
     */
    private int visibleRows() { return Math.max(1, (h - 70) / 39); }
    /**
     * Matches known error codes as substrings of the exception message, checked in this order; any
     * other message gets the generic text.
     */
    private String friendlyError(Throwable error) { String m = String.valueOf(error.getMessage()); if (m.contains("already_community_member")) return tr("Ce joueur est déjà membre.", "This player is already a member."); if (m.contains("community_full")) return tr("La communauté est complète.", "The community is full."); if (m.contains("community_invite_pending")) return tr("Une invitation est déjà en attente.", "An invitation is already pending."); if (m.contains("community_invite_forbidden")) return tr("Vous n'avez plus la permission d'inviter.", "You no longer have permission to invite."); return tr("Invitation impossible.", "Unable to send the invitation."); }
    /**
     * A missing or blank tag shows as "COMM" so the bracketed prefix is never empty.
     */
    private static String safe(String value) { return value == null || value.isBlank() ? "COMM" : value; }
    private String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
