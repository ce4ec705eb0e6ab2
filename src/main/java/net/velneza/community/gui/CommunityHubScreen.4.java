package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityExpertise;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class CommunityHubScreen extends class_437 {
    private final CommunityShopPanel shopPanel = new CommunityShopPanel();
    private String selectedBranchDomain = null;
    private String selectedTechDomain = null;
    private int selectedTechLevel = 0;
    private final CommunityManager manager = CommunityManager.get();
    private List<CommunityData> browsedCommunities = new ArrayList<>();
    private List<CommunityExpertise> communityExpertise = new ArrayList<>();
    private String expertiseCommunityId = "";
    private JsonArray communityQuests = new JsonArray();
    private JsonObject communityProgression = new JsonObject();
    private JsonArray applications = new JsonArray();
    private JsonArray marketListings = new JsonArray();
    private JsonArray marketOrders = new JsonArray();
    private JsonArray auditEntries = new JsonArray();
    private boolean loading = false;
    private double socialScroll = 0.0;
    private double socialMembersScroll = 0.0;
    private double expertiseScroll = 0.0;
    private double techProgressScroll = 0.0;
    private double memberScroll = 0.0;
    private int panelH = 280;
    private int py;
    private long dataRequestRevision = 0L;
    private long communitySelectionRevision = 0L;
    private int selectorLayoutWidth = -1;
    private int selectorLayoutHash = 0;
    private List<Integer> selectorLayoutWidths = List.of();
    private String lastTreasuryCommunityId = "";

    /**
     * Returns one selector width per community for the given total width. Each preferred width is
     * the name's text width plus 16, and a null community or name counts as an empty string.
     */
    private List<Integer> communitySelectorWidths(List<CommunityData> communities, int width) {
        // Reuse the cached layout while the width and the community ids/names are unchanged
        int hash = 1;
        for (CommunityData community : communities) {
            hash = 31 * hash + Objects.hashCode(community == null ? null : community.id);
            hash = 31 * hash + Objects.hashCode(community == null ? null : community.name);
        }
        // The size check guards against a hash match for a list of a different length.
        if (width == this.selectorLayoutWidth && hash == this.selectorLayoutHash
                && this.selectorLayoutWidths.size() == communities.size()) {
            return this.selectorLayoutWidths;
        }
        List<Integer> preferred = new ArrayList<Integer>(communities.size());
        for (CommunityData community : communities) {
            preferred.add(this.field_22793
                    .method_1727(community != null && community.name != null ? community.name : "") + 16);
        }
        this.selectorLayoutWidth = width;
        this.selectorLayoutHash = hash;
        this.selectorLayoutWidths = CommunityHubNavigation.selectorWidths(preferred, width);
        return this.selectorLayoutWidths;
    }

    private void selectCommunityFromSelector(CommunityData selected) {
        if (selected == null || selected.id == null || selected.id.isBlank() || this.field_22787 == null) {
            return;
        }
        // Further clicks are ignored while a switch is still unconfirmed, so only one selection
        // request is outstanding at a time.
        if (this.manager.isActiveSelectionPending()) {
            return;
        }
        CommunityData current = this.manager.getActiveCommunity();
        if (current != null && selected.id.equals(current.id)) {
            return;
        }
        // The token identifies this selection. A completion only acts if no newer selection has
        // started since, so late replies from an earlier switch cannot undo a later one.
        final long selection = ++this.communitySelectionRevision;
        CompletableFuture<CommunityData> confirmation = this.manager.selectActiveCommunity(selected);
        // The view is cleared and reloaded before the switch is confirmed. A successful
        // confirmation therefore needs no extra work; only a failure does.
        this.resetCommunityScopedView();
        this.loadTabData();
        confirmation.whenComplete((confirmed, error) -> {
            if (this.field_22787 == null) {
                return;
            }
            // The result is applied through field_22787.execute, not on the thread that completes
            // the future, so screen state is only changed from that executor.
            this.field_22787.execute(() -> {
                // Ignore results of a selection that has since been superseded
                if (selection != this.communitySelectionRevision) {
                    return;
                }
                // On rejection the view is cleared and reloaded again, so the data shown matches
                // whatever community is still active.
                if (error != null) {
                    this.resetCommunityScopedView();
                    this.loadTabData();
                    this.sendNotification((LanguageUtil.isEnglish() ? "\u00a7cCommunity switch rejected: " : "\u00a7cChangement de communauté refusé : ") + this.communityErrorMessage(error));
                }
            });
        });
    }

    private void resetCommunityScopedView() {
        // Increments dataRequestRevision, starting a new request generation whenever the
        // community-scoped view is cleared.
        ++this.dataRequestRevision;
        this.communityExpertise = new ArrayList<>();
        this.expertiseCommunityId = "";
        this.communityQuests = new JsonArray();
        this.communityProgression = new JsonObject();
        this.applications = new JsonArray();
        this.marketListings = new JsonArray();
        this.marketOrders = new JsonArray();
        this.auditEntries = new JsonArray();
        this.selectedBranchDomain = null;
        this.selectedTechDomain = null;
        this.selectedTechLevel = 0;
        this.socialScroll = 0.0;
        this.socialMembersScroll = 0.0;
        this.expertiseScroll = 0.0;
        this.techProgressScroll = 0.0;
        this.memberScroll = 0.0;
        // Clearing this makes the next comparison against a community id see a change.
        this.lastTreasuryCommunityId = "";
        // While this is set and no communities have been browsed yet, renderHome shows "Loading…"
        // instead of "No community yet."
        this.loading = true;
        this.shopPanel.refreshSoon();
    }

    private void renderHome(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en = LanguageUtil.isEnglish();
        // The ranking card takes 55% of the width, truncated. The creation card gets the rest
        // minus an 8 px gap; for w=400 that gives 220 and 172.
        int cardW = (int) (w * 0.55);
        int cardH = 96;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, cardW, cardH, 8, -15788246, 809025016, 1);
        ctx.method_25303(this.field_22793, "\u00a76\ud83c\udfc6 \u00a7f\u00a7l" + (en ? "TOP COMMUNITIES" : "TOP COMMUNAUT\u00c9S"), x + 10, y + 8, -1);
        if (this.browsedCommunities.isEmpty() && this.loading) {
            ctx.method_25300(this.field_22793, "\u00a77" + (en ? "Loading\u2026" : "Chargement\u2026"), x + cardW / 2, y + 45, -5592406);
        } else {
            // Shows the five largest communities by member count, descending. Stream sorting is
            // stable, so ties keep browse order.
            List<CommunityData> sorted = this.browsedCommunities.stream().sorted((a, b) -> Integer.compare(b.membersCount, a.membersCount)).limit(5L).collect(Collectors.toList());
            if (sorted.isEmpty()) {
                ctx.method_25300(this.field_22793, "\u00a77" + (en ? "No community yet." : "Aucune communaut\u00e9 pour l'instant."), x + cardW / 2, y + 45, -5592406);
            } else {
                int cy = y + 24;
                int rank = 1;
                for (CommunityData c : sorted) {
                    String rankPrefix = rank == 1 ? "\u00a7e1. " : (rank == 2 ? "\u00a7f2. " : (rank == 3 ? "\u00a763. " : "\u00a78" + rank + ". "));
                    ctx.method_51433(this.field_22793, rankPrefix, x + 12, cy, -1, false);
                    int curRowX = x + 12 + this.field_22793.method_1727(rankPrefix);
                    renderMiniBanner(ctx, c, curRowX, cy - 1, 10);
                    curRowX += 13;
                    // Only ASCII letters and digits are kept. Upper-casing uses Locale.ROOT so the
                    // result does not depend on the user's locale.
                    String publicTag = c.tag == null ? "" : c.tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
                    if (!publicTag.isBlank()) {
                        int tagColor = opaqueCommunityColor(c);
                        String tagText = "[" + publicTag + "] ";
                        ctx.method_51433(this.field_22793, tagText, curRowX, cy, tagColor, false);
                        curRowX += this.field_22793.method_1727(tagText);
                    }
                    // The plural is used only above 1, so 0 members reads as singular.
                    String memStr = "\u00a7b" + c.membersCount + " \u00a77" + (en ? c.membersCount > 1 ? "members" : "member" : (c.membersCount > 1 ? "membres" : "membre"));
                    int memW = this.field_22793.method_1727(memStr);
                    // This is the space left for the name between the tag and the right-aligned
                    // member count. For example, with x=0, cardW=220, curRowX=40 and memW=60, it
                    // is 220-10-40-60-6 = 104.
                    int maxNameW = x + cardW - 10 - curRowX - memW - 6;
                    // Names are shortened only when more than 20 px are available. Otherwise the
                    // name is drawn in full.
                    String displayName = maxNameW > 20 ? this.ellipsis(c.name, maxNameW) : c.name;
                    ctx.method_51433(this.field_22793, "\u00a7f" + displayName, curRowX, cy, -1, false);
                    ctx.method_51433(this.field_22793, memStr, x + cardW - memW - 10, cy, -7035976, false);
                    cy += 13;
                    ++rank;
                }
            }
        }
        int crX = x + cardW + 8;
        int crW = w - cardW - 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, crX, y, crW, cardH, 8, -15068616, -5745161, 1);
        ctx.method_25300(this.field_22793, "\u00a7d\u2726 \u00a7f\u00a7l" + (en ? "CREATION" : "CR\u00c9ATION"), crX + crW / 2, y + 12, -1);
        ctx.method_25300(this.field_22793, "\u00a77" + (en ? "Base: 2,000,000$ + fees" : "Base : 2,000,000$ + frais"), crX + crW / 2, y + 26, -3418655);
        // The hover area is the same rectangle as the button drawn below: y+62 to y+84, inset 12
        // px on each side.
        boolean hovCreate = mx >= crX + 12 && mx <= crX + crW - 12 && my >= y + 62 && my <= y + 84;
        ModernRenderer.drawRoundedRectWithBorder(ctx, crX + 12, y + 62, crW - 24, 22, 6, hovCreate ? -8635667 : -9623335, -4160260, 1);
        ctx.method_25300(this.field_22793, "\u00a7f\u00a7l\u2726 " + (en ? "CREATE" : "CR\u00c9ER"), crX + crW / 2, y + 68, -1);
        int infoY = y + cardH + 8;
        // The info card fills the rest of the panel with a 10 px bottom margin. If y equals py,
        // then infoY is py+104 and the height is 280-104-10 = 166.
        int infoH = this.panelH - (infoY - py) - 10;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, infoY, w, infoH, 8, -15788246, 809025016, 1);
        ctx.method_25303(this.field_22793, "\u00a7b\u2726 \u00a7f\u00a7l" + (en ? "VELNEZA COMMUNITIES" : "LES COMMUNAUT\u00c9S VELNEZA"), x + 12, infoY + 10, -1);
        String desc = en
            ? "Communities are the beating heart of VelneZa! Team up with other trainers to level up together, unlock exclusive technologies, trade items on the secured market, and conquer global leaderboards. Create your own group or explore existing communities to start the journey."
            : "Les communaut\u00e9s sont le c\u0153ur battant de VelneZa ! Regroupez-vous avec d'autres dresseurs pour progresser ensemble, d\u00e9bloquer des technologies exclusives, \u00e9changer des objets sur le march\u00e9 s\u00e9curis\u00e9 et dominer les classements mondiaux. Cr\u00e9ez votre groupe ou explorez les communaut\u00e9s existantes pour d\u00e9buter l'aventure.";
        // The text wraps to the card width minus 12 px padding on each side, with a 12 px line
        // step.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(desc), w - 24);
        int ly = infoY + 26;
        for (class_5481 line : lines) {
            ctx.method_51430(this.field_22793, line, x + 12, ly, -3418655, false);
            ly += 12;
        }
    }
}
