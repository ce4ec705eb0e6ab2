/*
 * Shows a community NPC's menu as a centered panel with a five-tab sidebar, where each tab pulls
 * its own data from the community backend when it is opened. Selecting a tab runs switchTab, which
 * resets the scroll and calls loadTabData. That starts an asynchronous fetch whose result is
 * handed to the client thread by onClient, which then replaces progression, communityQuests or
 * techMissions and clears loading. The render method shows a loading or error notice, or else the
 * active tab's renderer, all reading those fields. The shop tab hands drawing, clicks, scrolling
 * and ticks to a CommunityShopPanel, and closing the screen opens the community hub instead.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityApiClient;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.config.VelneZaConfig;
import net.velneza.npc.DialogueData;
import net.velneza.npc.NpcData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * One menu per opened NPC; npc may be null, in which case the title, header name and info tab fall
 * back to generic community values.
 */
public final class CommunityNpcMenuScreen extends class_437 {

    /**
     * Tab indices double as sidebar positions: both the draw loop and the click loop map index i
     * to row i, so the label order in render must match these values.
     */
    private static final int TAB_COMMUNITY = 0;
    private static final int TAB_QUESTS = 1;
    private static final int TAB_TECH_MISSIONS = 2;
    private static final int TAB_SHOP = 3;
    private static final int TAB_INFO = 4;

    private final NpcData npc;
    /**
     * Backend client built from the configured NPC backend URL when the screen is created; it
     * serves the progression, community-quest and tech-mission fetches.
     */
    private final CommunityApiClient api = new CommunityApiClient(VelneZaConfig.get().npcBackendUrl);
    /**
     * Not final because it may arrive null from the caller and be filled in later by the dialogue
     * fetch in loadTabData.
     */
    private DialogueData dialogue;
    private int activeTab = TAB_COMMUNITY;
    /**
     * Last payloads from the backend. Each starts empty so render code can read it before any
     * fetch completes, and each is replaced wholesale, with null results turned into empty
     * containers.
     */
    private JsonObject progression = new JsonObject();
    private JsonArray communityQuests = new JsonArray();
    private JsonArray techMissions = new JsonArray();
    private final CommunityShopPanel shopPanel = new CommunityShopPanel();
    /**
     * loading swaps the content area for a loading notice; dialogueLoading blocks a second
     * dialogue request while one is pending; a non-blank loadError shows a sync failure instead of
     * the tab.
     */
    private boolean loading;
    private boolean dialogueLoading;
    private String loadError = "";

    /**
     * Defaults only: init recomputes the panel size, the sidebar width and the top-left corner
     * from the window size.
     */
    private int panelW = 560;
    private int panelH = 340;
    private int px;
    private int py;
    private int sidebarW = 142;
    /**
     * Scroll offset in pixels for the non-shop tabs, clamped by the scroll handler and reset to 0
     * on every tab change.
     */
    private double scroll;

    public CommunityNpcMenuScreen(NpcData npc, DialogueData dialogue) {
        super(class_2561.method_43470("NPC — " + (npc == null ? "Community" : npc.name)));
        this.npc = npc;
        this.dialogue = dialogue;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // The panel keeps a 6px margin on each side and is at least 1px; the sidebar takes a third
        // of the panel, clamped to 95..142. For a 480x270 window: panelW = 468, panelH = 258,
        // sidebarW = min(142, max(95, 156)) = 142, px = py = 6.
        panelW = Math.min(560, Math.max(1, field_22789 - 12));
        panelH = Math.min(340, Math.max(1, field_22790 - 12));
        sidebarW = Math.min(142, Math.max(95, panelW / 3));
        px = (field_22789 - panelW) / 2;
        py = (field_22790 - panelH) / 2;

        // The Quit button sits at the bottom of the sidebar and goes through the close override,
        // so it opens the community hub rather than leaving to the game.
        method_37063(new ArenaModernButton(px + 10, py + panelH - 28, sidebarW - 20, 20,
                class_2561.method_43470(tr("Quitter", "Quit")), button -> method_25419(), 2));
        // Fetches data for the current tab, so re-initialising the screen also refreshes it.
        loadTabData();
    }

    /**
     * Resetting scroll matters because each tab has its own content height, and the old offset
     * could exceed the new tab's range.
     */
    private void switchTab(int tab) {
        activeTab = tab;
        scroll = 0;
        loadTabData();
    }

    /**
     * A community bound to the NPC wins over the player's active community; with neither, the
     * result is empty and loadTabData sends nothing.
     */
    private String communityId() {
        if (npc != null && npc.communityId != null && !npc.communityId.isBlank()) return npc.communityId;
        CommunityData active = CommunityManager.get().getActiveCommunity();
        return active == null ? "" : active.id;
    }

    /**
     * Each tab fetches only its own data, so coming back to a tab always refetches it.
     */
    private void loadTabData() {
        String id = communityId();
        // With no community id no request is sent and loading is left as it was, so the tab draws
        // from whatever data it already holds.
        if (id.isBlank()) return;
        loading = true;
        loadError = "";
        if (activeTab == TAB_COMMUNITY) {
            // The success handler runs on the client thread through onClient, so drawing never
            // sees a field changed from another thread; failures go to failedLoad with a scope
            // name used for failure tracking.
            api.fetchProgression(id).thenAccept(p -> onClient(() -> {
                progression = p == null ? new JsonObject() : p;
                loading = false;
            })).exceptionally(error -> {
                failedLoad("npc-progression", error);
                return null;
            });
        } else if (activeTab == TAB_QUESTS) {
            api.fetchCommunityQuests(id).thenAccept(rows -> onClient(() -> {
                communityQuests = rows == null ? new JsonArray() : rows;
                loading = false;
            })).exceptionally(error -> {
                failedLoad("npc-quests", error);
                return null;
            });
        } else if (activeTab == TAB_TECH_MISSIONS) {
            // Tech missions come from the general quest endpoint, while the Quests tab uses the
            // community-quest endpoint.
            api.fetchQuests(id).thenAccept(rows -> onClient(() -> {
                techMissions = rows == null ? new JsonArray() : rows;
                loading = false;
            })).exceptionally(error -> {
                failedLoad("npc-tech-missions", error);
                return null;
            });
        } else if (activeTab == TAB_SHOP) {
            // The shop panel loads its own data, so loading is cleared at once instead of after a
            // fetch.
            shopPanel.tick(id);
            shopPanel.refreshSoon();
            loading = false;
        } else {
            loading = false;
        }
        // The dialogue is fetched lazily: only on the community tab, only while it is missing, and
        // only when no earlier request is pending. Its first line is shown under the expertise
        // card.
        if (activeTab == TAB_COMMUNITY && dialogue == null && !dialogueLoading && npc != null) {
            dialogueLoading = true;
            // The dialogue key is the NPC's interaction target unless that is blank or the generic
            // community_npc value, in which case the NPC's own id is used.
            String target = npc.interactionTarget == null || npc.interactionTarget.isBlank()
                    || "community_npc".equalsIgnoreCase(npc.interactionTarget) ? npc.id : npc.interactionTarget;
            VelneZaMod.getNpcRestClient().fetchDialogue(target).whenComplete((data, error) -> onClient(() -> {
                // Success clears the npc-dialogue failure record, and a null payload keeps any
                // existing dialogue. dialogueLoading is reset on both paths, so a later
                // community-tab load retries after a failure.
                if (error != null) CommunityManager.get().recordReadFailure("npc-dialogue", error);
                else {
                    CommunityManager.get().clearReadFailure("npc-dialogue");
                    if (data != null) dialogue = data;
                }
                dialogueLoading = false;
            }));
        }
    }

    /**
     * Queues the action on the client's executor; when there is no client the action is dropped.
     */
    private void onClient(Runnable action) {
        if (field_22787 != null) field_22787.execute(action);
    }

    /**
     * The failure is recorded at once on whichever thread completed the future, but the screen
     * fields are only touched on the client thread.
     */
    private void failedLoad(String scope, Throwable error) {
        CommunityManager.get().recordReadFailure(scope, error);
        onClient(() -> {
            Throwable cause = error;
            while (cause != null && cause.getCause() != null) cause = cause.getCause();
            loadError = cause == null ? "unknown_error" : String.valueOf(cause.getMessage());
            loading = false;
        });
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // The shop tab keeps its own scroll state and decides whether the event is consumed.
        if (activeTab == TAB_SHOP) return shopPanel.scroll(mouseX, mouseY, vertical);
        // Rows use the height each tab draws them at (65px quests, 49px tech missions, 30px
        // otherwise), plus the tab's heading, and the community tab assumes 12 rows. At panelH
        // 340, contentH = 274, so the community tab can scroll at most 12*30 - 274 = 86px.
        int contentH = panelH - 66;
        int rows = activeTab == TAB_QUESTS ? communityQuests.size()
                : activeTab == TAB_TECH_MISSIONS ? techMissions.size() : 12;
        int rowH = activeTab == TAB_QUESTS ? 65 : activeTab == TAB_TECH_MISSIONS ? 49 : 30;
        int header = activeTab == TAB_QUESTS ? 18 : activeTab == TAB_TECH_MISSIONS ? 30 : 0;
        // Each notch of vertical scroll moves 22px, and the offset is clamped to [0, content
        // height minus visible height]. Example: 5 quests give 5*65 + 18 - 274 = 69, so the offset
        // stops at 69.
        scroll = Math.max(0, Math.min(Math.max(0, rows * rowH + header - contentH), scroll - vertical * 22));
        return true;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dims the whole window with a translucent fill; the background override draws nothing, so
        // this is the only backdrop.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xDD040814);
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, panelW, panelH, 14,
                0xFF0B1120, 0x5038BDF8, 1);
        // 1px divider between the sidebar and the content area.
        ctx.method_25294(px + sidebarW, py + 38, px + sidebarW + 1, py + panelH - 10, 0x3038BDF8);
        ctx.method_25303(field_22793, "§6✦ §f§l" + displayName(), px + 14, py + 10, 0xFFFFFFFF);
        ctx.method_51433(field_22793, "§7" + tr("Représentant communautaire", "Community representative"),
                px + 14, py + 24, 0xFF94A3B8, false);

        // Labels in tab-index order; the click handler assumes exactly five rows, 27px apart,
        // starting at the same height.
        String[] tabs = {
                tr("🏰 Communauté", "🏰 Community"), tr("📜 Quêtes", "📜 Quests"),
                tr("⚙ Missions Tech", "⚙ Tech Missions"),
                tr("🛒 Boutique", "🛒 Shop"), tr("ℹ Infos", "ℹ Info")
        };
        int tabY = py + 44;
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = activeTab == i;
            if (selected) {
                // For the first tab the highlight spans py+42 to py+65, the same band the click
                // handler tests.
                ModernRenderer.drawRoundedRectWithBorder(ctx, px + 8, tabY - 2, sidebarW - 16, 23,
                        6, 0xFF14243B, 0xFF38BDF8, 1);
            }
            ctx.method_51433(field_22793, (selected ? "§b§l" : "§7") + tabs[i],
                    px + 14, tabY + 6, 0xFFFFFFFF, false);
            tabY += 27;
        }

        // Content rectangle to the right of the sidebar. Drawing is clipped to it, so scrolled
        // rows that move above y or below y+h are cut off.
        int x = px + sidebarW + 15;
        int y = py + 45;
        int w = panelW - sidebarW - 25;
        int h = panelH - 60;
        ctx.method_44379(x, y, x + w, y + h);
        // A pending load takes precedence over an old error, and both replace the tab content.
        if (loading) {
            LeagueUI.emptyState(ctx, field_22793, x, y, w, h, tr("Chargement…", "Loading…"), 1f);
        } else if (!loadError.isBlank()) {
            LeagueUI.emptyState(ctx, field_22793, x, y, w, h,
                    tr("Synchronisation impossible : ", "Sync failed: ") + loadError, 1f);
        } else {
            switch (activeTab) {
                case TAB_COMMUNITY -> renderCommunity(ctx, x, y, w);
                case TAB_QUESTS -> renderCommunityQuests(ctx, x, y, w);
                case TAB_TECH_MISSIONS -> renderTechMissions(ctx, x, y, w);
                case TAB_SHOP -> shopPanel.render(ctx, x, y, w, h, mouseX, mouseY);
                case TAB_INFO -> renderInfo(ctx, x, y, w);
                default -> { }
            }
        }
        ctx.method_44380();
        // Widgets such as the Quit button are drawn after the clip is removed, so they are never
        // cut off.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private String displayName() {
        // Falls back to a translated placeholder when there is no NPC or its name is blank;
        // Locale.ROOT keeps the upper-casing independent of the player's locale.
        return npc == null || npc.displayName == null || npc.displayName.isBlank()
                ? tr("COMMUNAUTÉ", "COMMUNITY") : npc.displayName.toUpperCase(java.util.Locale.ROOT);
    }

    private void renderCommunity(class_332 ctx, int x, int y, int w) {
        // Scroll shifts the whole tab upward; the hub link further down is placed from py instead
        // and stays fixed.
        y -= (int) scroll;
        // Missing sections become empty objects, so every figure below reads as 0 instead of
        // failing.
        JsonObject general = object(progression, "general");
        JsonObject treasury = object(progression, "treasury");
        JsonObject social = object(progression, "social");
        card(ctx, x, y, w, 70, "§6✦", tr("ÉTAT DE LA COMMUNAUTÉ", "COMMUNITY STATUS"));
        ctx.method_51433(field_22793, "§f" + tr("Niveau général : ", "General level: ") + "§e"
                + integer(general, "level") + " §7/ §f" + integer(general, "cap")
                + "   §7XP " + integer(general, "xp") + " / " + integer(general, "xp_to_next"), x + 12, y + 25, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "§7" + tr("Banque XP : §e", "XP Bank: §e") + integer(general, "bank")
                + "   §7" + tr("Membres : §f", "Members: §f") + integer(social, "capacity")
                + "   §7" + tr("Partage Social : §b", "Social Sharing: §b") + integer(social, "percentage") + "%",
                x + 12, y + 39, 0xFFFFFFFF, false);
        // Balances are printed to four decimals, or as 0.0000 when absent or not numeric.
        ctx.method_51433(field_22793, "§bLWC §f" + decimal(treasury, "balance_lwc") + " §7(≈ "
                + integer(treasury, "lwc_pokedollar") + " P$)   §dLWRC §f"
                + decimal(treasury, "lwrc_balance") + " §7(≈ " + integer(treasury, "lwrc_pokedollar") + " P$)",
                x + 12, y + 53, 0xFFFFFFFF, false);

        int rowY = y + 78;
        JsonArray technologies = array(progression, "technologies");
        // Card height grows with the number of rows shown, capped at six. For example, 3
        // technologies give 18 + 3*20 = 78px, with rows starting 22px below the card top.
        card(ctx, x, rowY, w, 18 + Math.min(technologies.size(), 6) * 20, "§b",
                tr("TIERS TECHNOLOGIQUES", "TECHNOLOGY TIERS"));
        rowY += 22;
        for (int i = 0; i < Math.min(technologies.size(), 6); i++) {
            JsonObject tech = technologies.get(i).getAsJsonObject();
            ctx.method_51433(field_22793, "§f" + tech.get("domain").getAsString()
                    + " §7Tier §e" + integer(tech, "level") + "/" + integer(tech, "max_level"), x + 12, rowY, 0xFFFFFFFF, false);
            rowY += 20;
        }

        rowY += 6;
        JsonArray expertises = array(progression, "expertises");
        card(ctx, x, rowY, w, 18 + Math.min(expertises.size(), 6) * 20, "§d",
                tr("NIVEAUX D’EXPERTISE", "EXPERTISE LEVELS"));
        rowY += 22;
        for (int i = 0; i < Math.min(expertises.size(), 6); i++) {
            JsonObject expertise = expertises.get(i).getAsJsonObject();
            int next = integer(expertise, "xp_to_next");
            // A non-positive xp_to_next marks the level as maxed, so the line shows the banked XP
            // (for example MAX +120) instead of a progress fraction.
            String xpText = next <= 0 ? "MAX +" + integer(expertise, "xp_bank") : integer(expertise, "xp") + "/" + next;
            ctx.method_51433(field_22793, "§f" + expertise.get("domain").getAsString() + " "
                            + tr("§7Niveau §e", "§7Level §e") + integer(expertise, "level")
                            + " §8XP " + xpText, x + 12, rowY, 0xFFFFFFFF, false);
            rowY += 20;
        }

        // Only the first line of the first dialogue node is shown, wrapped to the card width,
        // below the last card.
        if (dialogue != null && !dialogue.nodes.isEmpty() && !dialogue.nodes.get(0).dialogueLines.isEmpty()) {
            wrap(ctx, "§7" + dialogue.nodes.get(0).dialogueLines.get(0), x + 12,
                    rowY + 8, w - 24, 0xFF94A3B8);
        }
        // The hub link is drawn at a fixed spot near the panel bottom; the click handler tests the
        // matching band from py+panelH-48 to py+panelH-30.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, py + panelH - 49, w - 20, 18,
                6, 0x301E4B72, 0x6038BDF8, 1);
        ctx.method_25300(field_22793, "§b→ " + tr("Ouvrir le Hub communautaire complet",
                "Open full Community Hub"), x + w / 2, py + panelH - 44, 0xFFFFFFFF);
    }

    private void renderCommunityQuests(class_332 ctx, int x, int y, int w) {
        ctx.method_51433(field_22793, "§6§l" + tr("Quêtes de la communauté", "Community quests") + " §7— 10 / 4 / 3", x, y, 0xFFFFFFFF, false);
        // Quest rows start 18px below the heading and step 65px, the same figures the scroll
        // handler uses for this tab.
        int rowY = y + 18 - (int) scroll;
        for (JsonElement element : communityQuests) {
            JsonObject quest = element.getAsJsonObject();
            int progress = integer(quest, "progress");
            // goal is clamped to 1 so the percentage never divides by zero. Progress 3 of goal 4
            // gives Math.round(75.0f) = 75%.
            int goal = Math.max(1, integer(quest, "goal"));
            // The accent colour follows the quest period, and the title falls back to the quest id
            // when the name is missing or blank.
            card(ctx, x, rowY, w, 59, periodColor(string(quest, "period_type")),
                    string(quest, "name", string(quest, "quest_id")));
            ctx.method_51433(field_22793, "§f" + progress + " / " + goal
                    + " §8(" + Math.round(progress * 100.0f / goal) + "%)", x + 12, rowY + 23, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§d+" + integer(quest, "reward_pokedollar")
                    + " P$ " + tr("en LWRC §7· §e+", "in LWRC §7· §e+") + integer(quest, "quest_xp") + " XP",
                    x + 12, rowY + 35, 0xFFFFFFFF, false);
            JsonArray contributors = array(quest, "contributors");
            // Only the first contributor, in the order the backend lists them, is shown, with the
            // username falling back to the player UUID.
            if (!contributors.isEmpty()) {
                JsonObject top = contributors.get(0).getAsJsonObject();
                ctx.method_51433(field_22793, "§7Top : §f" + string(top, "username", string(top, "player_uuid"))
                        + " §8(" + integer(top, "amount") + ")", x + 12, rowY + 47, 0xFFFFFFFF, false);
            }
            rowY += 65;
        }
    }

    private void renderTechMissions(class_332 ctx, int x, int y, int w) {
        ctx.method_51433(field_22793, "§b§l" + tr("Missions pour le prochain palier", "Missions for the next tier"), x, y, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "§7" + tr("Une technologie peut avoir plusieurs missions. Ces objectifs ne sont pas vos quêtes personnelles.",
                "A technology can have several missions. These objectives are not your personal quests."), x, y + 12, 0xFFFFFFFF, false);
        // The two heading lines take 30px, then missions step 49px, matching the scroll handler's
        // figures for this tab.
        int rowY = y + 30 - (int) scroll;
        for (JsonElement element : techMissions) {
            JsonObject mission = element.getAsJsonObject();
            int progress = integer(mission, "progress");
            int goal = Math.max(1, integer(mission, "goal"));
            card(ctx, x, rowY, w, 43, "§b" + string(mission, "domain")
                    + " · T" + integer(mission, "node_level"), string(mission, "name", "Mission"));
            ctx.method_51433(field_22793, "§7" + tr("Progression : §f", "Progress: §f") + progress
                    + " / " + goal + " §8(" + Math.round(progress * 100.0f / goal) + "%)",
                    x + 12, rowY + 24, 0xFFFFFFFF, false);
            rowY += 49;
        }
    }

    private void renderInfo(class_332 ctx, int x, int y, int w) {
        // The info tab ignores scroll and needs no fetch; it reads the NPC and communityId
        // directly.
        card(ctx, x, y, w, 170, "§6✦", tr("REPRÉSENTANT COMMUNAUTAIRE", "COMMUNITY REPRESENTATIVE"));
        wrap(ctx, "§7" + tr("Ce PNJ donne accès aux mêmes données autoritatives que le Hub communautaire. L’onglet Quêtes affiche les missions de la guilde et leurs contributions. L’onglet Missions Tech affiche uniquement les objectifs du prochain palier technologique.",
                "This NPC uses the same authoritative data as the Community Hub. The Quests tab shows guild assignments and contributions. Tech Missions shows only objectives for the next technology tier."),
                x + 12, y + 25, w - 24, 0xFFCBD5E1);
        ctx.method_51433(field_22793, "§7ID : §f" + (npc == null ? "" : npc.id), x + 12, y + 90, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "§7Communauté : §f" + communityId(), x + 12, y + 105, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "§7Preset : §fstanding · proud · wave · proximity wave",
                x + 12, y + 120, 0xFFFFFFFF, false);
    }

    /**
     * Shared card frame. The title sits 8px from the top, so callers place their first text line
     * about 22 to 25px down.
     */
    private void card(class_332 ctx, int x, int y, int w, int h, String accent, String title) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8,
                0xFF0F172A, 0x3038BDF8, 1);
        ctx.method_51433(field_22793, accent + " " + title, x + 12, y + 8, 0xFFFFFFFF, false);
    }

    private String periodColor(String period) {
        // Monthly quests get magenta, weekly ones cyan, and anything else, including an empty
        // period, yellow.
        return "monthly".equalsIgnoreCase(period) ? "§d" : "weekly".equalsIgnoreCase(period) ? "§b" : "§e";
    }

    private void wrap(class_332 ctx, String value, int x, int y, int maxWidth, int color) {
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(value), maxWidth)) {
            ctx.method_51430(field_22793, line, x, y, color, false);
            y += 12;
        }
    }

    /**
     * These helpers turn missing or wrongly typed JSON into empty containers or defaults, so
     * render code can chain them without null checks.
     */
    private static JsonObject object(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
    }

    private static int integer(JsonObject root, String key) {
        // Any failure, including a non-numeric value, yields 0.
        try { return root.has(key) ? root.get(key).getAsInt() : 0; }
        catch (Exception ignored) { return 0; }
    }

    private static String string(JsonObject root, String key) {
        // Unlike integer, this only checks presence, then converts the present value with
        // getAsString.
        return root != null && root.has(key) ? root.get(key).getAsString() : "";
    }

    private static String string(JsonObject root, String key, String fallback) {
        String value = string(root, key);
        // Blank values count as missing, so an empty name falls back just like an absent one.
        return value.isBlank() ? fallback : value;
    }

    private static String decimal(JsonObject root, String key) {
        try {
            return String.format(java.util.Locale.ROOT, "%.4f", root.get(key).getAsDouble());
        } catch (Exception ignored) {
            return "0.0000";
        }
    }

    /**
     * Every user-visible string goes through here: English only when the language utility reports
     * it, French otherwise.
     */
    private String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Tab hit boxes are 23px tall and 27px apart, start at py+42 and are inset 8px within the
        // sidebar. A hit switches the tab, plays a UI sound and consumes the event.
        int tabY = py + 42;
        for (int i = 0; i < 5; i++) {
            if (mouseX >= px + 8 && mouseX <= px + sidebarW - 8 && mouseY >= tabY && mouseY <= tabY + 23) {
                switchTab(i);
                if (field_22787 != null) field_22787.method_1483().method_4873(
                        class_1109.method_47978(class_3417.field_15015, 1f));
                return true;
            }
            tabY += 27;
        }
        if (activeTab == TAB_SHOP) {
            // Clicks the shop panel doesn't handle fall through to the default handling, so the
            // Quit button still works on this tab.
            return shopPanel.click(mouseX, mouseY, button) || super.method_25402(mouseX, mouseY, button);
        }
        if (activeTab == TAB_COMMUNITY && mouseX >= px + sidebarW + 15
                && mouseX <= px + panelW - 15 && mouseY >= py + panelH - 48
                && mouseY <= py + panelH - 30 && field_22787 != null) {
            // Looks up the NPC's community among the player's communities. It becomes active only
            // if it is found and not already active; the hub opens either way.
            CommunityData target = CommunityManager.get().getMyCommunities().stream()
                    .filter(row -> communityId().equals(row.id)).findFirst().orElse(null);
            if (target != null && !target.id.equals(CommunityManager.get().getActiveCommunity() == null ? ""
                    : CommunityManager.get().getActiveCommunity().id)) {
                CommunityManager.get().setActiveCommunity(target);
            }
            field_22787.method_1507(new CommunityHubScreen());
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Closing leads to the community hub, both for the Quit button and for any other close
     * request.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(new CommunityHubScreen()); }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }
    /**
     * The shop panel ticks every tick, but it gets an empty id whenever the shop tab is not
     * active.
     */
    @Override public void method_25393() { super.method_25393(); shopPanel.tick(activeTab == TAB_SHOP ? communityId() : ""); }
    /**
     * Closes the shop panel before the base removal logic runs.
     */
    @Override public void method_25432() { shopPanel.close(); super.method_25432(); }
    /**
     * Returning false keeps the game running while the menu is open.
     */
    public boolean method_25421() { return false; }
}
