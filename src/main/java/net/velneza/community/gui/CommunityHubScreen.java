package net.velneza.community.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityExpertise;
import net.velneza.community.model.CommunityMember;
import net.velneza.community.model.CommunityProgressionCapPolicy;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_437;

public class CommunityHubScreen extends class_437 {
    // ───────────────────────────── Tabs ─────────────────────────────
    private static final int TAB_HOME = 0;
    private static final int TAB_COMMUNITY = 1;
    private static final int TAB_BROWSE = 2;
    private static final int TAB_SOCIAL = 3;
    private static final int TAB_LEADERBOARD = 4;
    private static final int TAB_TECHNOLOGY = 5;
    private static final int TAB_MANAGEMENT = 6;
    private static final int TAB_PROGRESSION = 7;
    private static final int TAB_SHOP = 8;

    private final CommunityShopPanel shopPanel = new CommunityShopPanel();

    // Tech tree state
    private float techZoom = 1.0f;
    private float techPanX = 0, techPanY = 0;
    private String selectedBranchDomain = null;
    private String selectedTechDomain = null;
    private int selectedTechLevel = 0;
    private boolean showingDonateModal = false;
    private class_342 donateAmountField;
    private boolean donationPending = false;
    private String donationRequestKey = "";
    /**
     * NaN means no amount is attached to the current request key.
     */
    private double donationRequestAmountLwc = Double.NaN;

    private int activeTab = TAB_HOME;

    // ───────────────────────────── Data
    private int communitySubTab = 0;
    private int communityProgressSubTab = 0;

    private final CommunityManager manager = CommunityManager.get();
    // ───────────────────────────── UI
    private List<CommunityData> browsedCommunities = new ArrayList<>();
    private List<CommunityData> leaderboard = new ArrayList<>();

    private List<CommunityExpertise> communityExpertise = new ArrayList<>();
    /**
     * This tags which community communityExpertise was parsed for.
     */
    private String expertiseCommunityId = ""; // community these expertises belong to
    private JsonArray communityQuests = new JsonArray();

    private JsonObject communityProgression = new JsonObject();
    private JsonArray applications = new JsonArray();
    private JsonArray marketListings = new JsonArray();
    private JsonArray marketOrders = new JsonArray();
    private JsonArray auditEntries = new JsonArray();
    private boolean loading = false;
    private class_342 searchField;
    private boolean openOnly = false;
    private int leaderboardCategory = 0;
    private CommunityData pendingJoin = null;
    private CommunityData previewCommunity = null; // non-null when previewing a browsed community
    private int previewPreviousTab = TAB_BROWSE;
    private CommunityMember selectedMember = null;
    private boolean showingRoleMenu = false;

    // Channel manipulation state
    private ChatChannel pendingChannelCreationParent = null;
    private ChatChannel pendingChannelDeletion = null;
    private class_342 channelNameField;
    private String selectedChannelRole = null;
    // Non-null sentinel marker
    private static final ChatChannel ROOT_MARKER = new ChatChannel();

    // Scroll offsets
    private double browseScroll = 0;
    private double socialScroll = 0;
    private double socialMembersScroll = 0;
    private boolean socialMembersDragging = false;
    private float techDetailsScroll = 0;
    private double expertiseScroll = 0;
    private double techProgressScroll = 0;
    private double memberScroll = 0;

    // Preview community data
    private List<CommunityMember> previewMembers = new ArrayList<>();
    private String previewMembersCommunityId = "";
    private boolean previewMembersLoading = false;
    private List<CommunityExpertise> previewCommunityExpertise = new ArrayList<>();
    private JsonObject previewCommunityProgression = new JsonObject();
    private String previewProgressionCommunityId = "";
    private boolean previewProgressionLoading = false;
    private String previewProgressionError = "";
    /**
     * -1 means no snapshot has been accepted yet; any revision of 0 or above passes.
     */
    private long previewProgressionRevision = -1;
    private long previewRequestRevision = 0;
    private long nextPreviewRefreshAtMs = 0;

    // ───────────────────────────── Layout
    private int panelW = 440, panelH = 280;
    private int px, py; // top-left of panel
    private int sidebarW = 100, headerH = 35;

    private class_437 parentScreen;
    private final String initialPreviewId;

    // ── Request invalidation counters ────────────────────────────────
    private long dataRequestRevision = 0;
    private long communitySelectionRevision = 0;

    // ── Responsive selector layout propagation ────────────────
    private int selectorLayoutWidth = -1;
    private int selectorLayoutHash = 0;
    private List<Integer> selectorLayoutWidths = List.of();
    private boolean communityListenerRegistered;
    private boolean publicProfileListenerRegistered;
    private boolean realtimeReloadPending;
    private long nextRealtimeReloadAtMs;

    /** Last treasury values seen for a community. */
    private String lastTreasuryCommunityId = "";
    private double lastKnownLwcTreasury = 0.0;
    private double lastKnownLwrcTreasury = 0.0;

    /** Time of the next periodic market price refresh. */
    private long nextMarketRefreshAtMs = 0;
    /**
     * Updates are ignored while a preview is open, because the reloaded tabs would then show the
     * active community's data. The flag is set inside field_22787.execute so that tick reads it on
     * the same thread.
     */
    private final Consumer<CommunityData> realtimeCommunityListener = ignored -> {
        if (field_22787 == null || previewCommunity != null) {
            return;
        }
        field_22787.execute(() -> {
            if (activeTab == TAB_COMMUNITY
                    || activeTab == TAB_TECHNOLOGY
                    || activeTab == TAB_PROGRESSION) {
                realtimeReloadPending = true;
            }
        });
    };
    private final Consumer<CommunityManager.PublicProfileUpdate> realtimePublicProfileListener =
            update -> {
                // A null update is ignored. Otherwise the refresh is posted to field_22787, since
                // it reads and mutates screen lists.
                if (field_22787 == null || update == null) {
                    return;
                }
                field_22787.execute(() -> refreshVisiblePublicCommunity(update));
            };

    public CommunityHubScreen() {
        this(null, null);
    }

    public CommunityHubScreen(class_437 parentScreen) {
        this(parentScreen, null);
    }

    /** Direct entry on the community tab. The tab is assigned before {@code init()} runs. */
    public static CommunityHubScreen forActiveCommunity(class_437 parentScreen) {
        CommunityHubScreen screen = new CommunityHubScreen(parentScreen, null);
        // This is set before method_25426 runs, so the first loadTabData already targets the
        // community tab.
        screen.activeTab = TAB_COMMUNITY;
        return screen;
    }

    public CommunityHubScreen(class_437 parentScreen, String previewCommunityId) {
        super(class_2561.method_43470("Hub Communautaire"));
        this.parentScreen = parentScreen;
        // A null id becomes "". A non-blank id starts on the browse tab, which method_25426 then
        // covers with the preview.
        this.initialPreviewId =
                previewCommunityId == null ? "" : previewCommunityId.trim();
        if (!this.initialPreviewId.isBlank()) {
            this.activeTab = TAB_BROWSE;
        }
    }

    @Override
    public void method_25419() {
        if (this.parentScreen != null && this.field_22787 != null) {
            this.field_22787.method_1507(this.parentScreen);
        } else {
            super.method_25419();
        }
    }

    @Override
    protected void method_25426() {
        // These flags keep a repeated method_25426 run on the same instance from adding the
        // listeners twice. method_25432 clears them so a later run registers again.
        if (!communityListenerRegistered) {
            manager.addUpdateListener(realtimeCommunityListener);
            communityListenerRegistered = true;
        }
        if (!publicProfileListenerRegistered) {
            manager.addPublicProfileListener(realtimePublicProfileListener);
            publicProfileListenerRegistered = true;
        }

        // ── Adaptive layout with small-screen minimums and full-screen maximums. ──
        panelW = Math.max(460, Math.min(640, (int)(this.field_22789 * 0.85f)));
        panelH = Math.max(270, Math.min(365, (int)(this.field_22790 * 0.85f)));
        panelW = Math.min(panelW, Math.max(1, this.field_22789 - 12));
        panelH = Math.min(panelH, Math.max(1, this.field_22790 - 12));
        sidebarW = 102;
        px = (this.field_22789 - panelW) / 2;
        py = (this.field_22790 - panelH) / 2;

        // Populate caches from memory instantly.
        if (browsedCommunities.isEmpty() && manager.hasCachedCommunities()) {
            browsedCommunities = manager.getCachedCommunities();
        }
        if (leaderboard.isEmpty() && manager.hasCachedLeaderboard()) {
            leaderboard = manager.getCachedLeaderboard();
        }

        // Initial load: own communities, market prices and the active
        // community's cached progression, then a fresh progression fetch.
        manager.refreshMyCommunities(this.field_22787.field_1724.method_5845());
        ItemBackendClient.get().fetchMarket("24h");
        var initActive = manager.getActiveCommunity();
        if (initActive != null && initActive.id != null) {
            JsonObject cachedInitProg = manager.getCachedProgression(initActive.id);
            // An empty cached snapshot is not applied. A fresh fetchProgression is issued whether
            // or not the cache was used.
            if (cachedInitProg != null && cachedInitProg.size() > 0) {
                communityProgression = cachedInitProg;
                communityExpertise = parseExpertises(communityProgression);
                expertiseCommunityId = initActive.id;
                applyGeneralProgression(initActive, communityProgression);
            }

            manager.fetchProgression(initActive.id);
        }

        // Widget creation (capture text fields before recreation so retyped
        // search queries are not wiped out by a resize).
        boolean hasComm = !manager.getMyCommunities().isEmpty();
        int contentX = px + sidebarW + 15;
        int contentY = py + headerH + 10;

        // The old text is read before searchField is replaced, because the new widget starts
        // empty.
        String oldSearchText = searchField != null ? searchField.method_1882() : "";

        // Search field (only shown on the browse tab)
        searchField = new class_342(this.field_22793, contentX, contentY + 20, 150, 16, class_2561.method_43470("Rechercher..."));
        searchField.method_47404(class_2561.method_43470("§7Rechercher..."));
        if (!oldSearchText.isEmpty()) searchField.method_1852(oldSearchText);
        // The search field is shown only on the browse tab outside preview. switchTab and
        // closePreviewCommunity reapply the same rule.
        searchField.method_1862(activeTab == TAB_BROWSE && previewCommunity == null);
        method_37063(searchField);

        // Channel naming field
        channelNameField = new class_342(this.field_22793, 0, 0, 100, 16, class_2561.method_43470("Nom du canal"));
        channelNameField.method_1880(20);
        // Both extra fields start hidden and are positioned where they are shown.
        channelNameField.method_1862(false);
        this.method_25429(channelNameField);

        // Donation amount field. Its text is cleared when the modal is opened.
        donateAmountField = new class_342(this.field_22793, 0, 0, 200, 20, class_2561.method_43470("Montant LWC"));
        donateAmountField.method_1880(15);
        donateAmountField.method_47404(class_2561.method_43470("§7Ex: 50000"));
        donateAmountField.method_1862(false);
        this.method_25429(donateAmountField);

        // Data load for the active tab.
        loadTabData();

        // This runs after loadTabData. The placeholder carries only the id and a localized name
        // until the detail fetch replaces it.
        if (!initialPreviewId.isBlank()) {
            CommunityData placeholder = new CommunityData();
            placeholder.id = initialPreviewId;
            placeholder.name = LanguageUtil.isEnglish() ? "Community" : "Communauté";
            openPreviewCommunity(placeholder, TAB_BROWSE, TAB_BROWSE);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        var shopCommunity = this.manager.getActiveCommunity();
        // An empty id is passed when the shop tab is not shown or there is no active community.
        this.shopPanel.tick(
                this.activeTab == TAB_SHOP && shopCommunity != null ? shopCommunity.id : "");

        // ── Market price refresh: every 5s while the price is at or below 1, 30s otherwise ──
        long now = System.currentTimeMillis();
        if (now >= nextMarketRefreshAtMs) {
            var im = ItemManager.get();
            // For example, a price of 0.8 schedules the next fetch in 5000 ms and a price of 2.5
            // in 30000 ms. The first tick always fetches, because nextMarketRefreshAtMs starts at
            // 0.
            nextMarketRefreshAtMs = now + (im.getCurrentPrice() <= 1.0 ? 5000 : 30000);
            ItemBackendClient.get().fetchMarket("24h");
        }

        // The preview progression is polled every 10 s and skipped while a request is still
        // loading. It reuses the current request revision, so closing the preview invalidates the
        // poll.
        if (this.previewCommunity != null
                && !this.previewProgressionLoading
                && now >= this.nextPreviewRefreshAtMs) {
            this.nextPreviewRefreshAtMs = now + 10_000L;
            this.requestPreviewProgression(this.previewCommunity.id, this.previewRequestRevision);
        }
        // Realtime updates only set a flag. Each tick then runs at most one loadTabData per 500
        // ms, so a burst of updates inside that window becomes a single reload.
        if (realtimeReloadPending && now >= nextRealtimeReloadAtMs) {
            realtimeReloadPending = false;
            nextRealtimeReloadAtMs = now + 500L;
            loadTabData();
        }
    }

    @Override
    public void method_25432() {
        this.shopPanel.close();
        // Unregistering here matters because the listener fields are held by this screen instance
        // while the manager outlives it.
        if (communityListenerRegistered) {
            manager.removeUpdateListener(realtimeCommunityListener);
            communityListenerRegistered = false;
        }
        if (publicProfileListenerRegistered) {
            manager.removePublicProfileListener(realtimePublicProfileListener);
            publicProfileListenerRegistered = false;
        }
        super.method_25432();
    }

    private void refreshVisiblePublicCommunity(CommunityManager.PublicProfileUpdate update) {
        boolean previewVisible = previewCommunity != null && update.communityId().equals(previewCommunity.id);
        boolean listed = browsedCommunities.stream().anyMatch(value -> update.communityId().equals(value.id));
        if (!previewVisible && !listed) {
            return;
        }

        manager.getApi().fetchCommunityDetail(update.communityId()).thenAccept(fresh -> {
            // A detail older than the revision announced in the update is discarded. Any community
            // in browsedCommunities or the open preview with the matching id is patched in place.
            if (field_22787 == null || fresh == null || fresh.revision < update.revision()) {
                return;
            }
            field_22787.execute(() -> {
                if (previewCommunity != null && update.communityId().equals(previewCommunity.id)) {
                    previewCommunity.applyPublicProfile(fresh);
                }
                for (CommunityData value : browsedCommunities) {
                    if (update.communityId().equals(value.id)) {
                        value.applyPublicProfile(fresh);
                    }
                }
                manager.clearReadFailure("public-profile");
            });
        }).exceptionally(error -> {
            manager.recordReadFailure("public-profile", error);
            return null;
        });
    }

    private void openPreviewCommunity(CommunityData seed, int previousTab, int targetTab) {
        if (seed == null || seed.id == null || seed.id.isBlank() || field_22787 == null) {
            return;
        }

        String communityId = seed.id;
        // Incrementing previewRequestRevision invalidates every response still in flight for an
        // earlier preview. Each callback below compares its captured request value and the
        // community id before touching state, so a slow reply for a previously opened community is
        // dropped.
        long request = ++this.previewRequestRevision;
        this.previewCommunity = seed;
        this.previewPreviousTab = previousTab;
        this.activeTab = targetTab;
        this.communitySubTab = 0;
        this.communityProgressSubTab = 0;
        this.previewMembers = new ArrayList<>();
        this.previewMembersCommunityId = communityId;
        this.previewMembersLoading = true;
        this.previewCommunityExpertise = new ArrayList<>();
        this.previewCommunityProgression = new JsonObject();
        this.previewProgressionCommunityId = "";
        this.previewProgressionLoading = true;
        this.previewProgressionError = "";
        this.previewProgressionRevision = -1;
        this.memberScroll = 0;
        this.expertiseScroll = 0;
        this.techProgressScroll = 0;
        // This is pushed 10 s ahead so the first tick does not duplicate the progression request
        // issued below.
        this.nextPreviewRefreshAtMs = System.currentTimeMillis() + 10_000L;

        // Detail, members and progression are fetched independently.
        this.manager.getApi().fetchCommunityDetail(communityId)
                .thenAccept(fresh -> {
                    if (field_22787 == null) { return; }
                    field_22787.execute(() -> {
                        // Detail, members and progression arrive in any order. A null detail
                        // leaves the seed in place, so the placeholder name stays until a real
                        // detail arrives.
                        if (request != this.previewRequestRevision
                                || this.previewCommunity == null
                                || !communityId.equals(this.previewCommunity.id)
                                || fresh == null) {
                            return;
                        }
                        this.previewCommunity = fresh;
                        this.manager.clearReadFailure("preview-detail");
                        this.loading = false;
                    });
                })
                .exceptionally(error -> {
                    this.manager.recordReadFailure("preview-detail", error);
                    return null;
                });

        this.manager.getApi().fetchMembers(communityId)
                .thenAccept(members -> {
                    if (field_22787 == null) { return; }
                    field_22787.execute(() -> {
                        if (request != this.previewRequestRevision
                                || this.previewCommunity == null
                                || !communityId.equals(this.previewCommunity.id)) {
                            return;
                        }
                        this.previewMembers = sortedMembers(members);
                        this.manager.clearReadFailure("preview-members");
                        this.previewMembersCommunityId = communityId;
                        this.previewMembersLoading = false;
                    });
                })
                .exceptionally(error -> {
                    // Failures are recorded off the screen thread. Only the loading flag of the
                    // still-current request is cleared, on field_22787's thread.
                    this.manager.recordReadFailure("preview-members", error);
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            if (request == this.previewRequestRevision
                                    && this.previewCommunity != null
                                    && communityId.equals(this.previewCommunity.id)) {
                                this.previewMembersLoading = false;
                            }
                        });
                    }
                    return null;
                });

        this.requestPreviewProgression(communityId, request);
    }

    private void requestPreviewProgression(String communityId, long request) {
        if (communityId == null || communityId.isBlank()) { return; }
        this.previewProgressionLoading = true;
        this.manager.getApi().fetchPublicProgression(communityId)
                .thenAccept(snapshot -> {
                    if (field_22787 == null) { return; }
                    field_22787.execute(() -> {
                        if (request != this.previewRequestRevision
                                || this.previewCommunity == null
                                || !communityId.equals(this.previewCommunity.id)
                                || snapshot == null) {
                            return;
                        }

                        String responseId = jsonString(snapshot, "community_id");
                        long revision = jsonLong(snapshot, "snapshot_revision");
                        // A snapshot is accepted only if it names the requested community and its
                        // revision is not older than the last accepted one. For example, if
                        // revision 12 was applied, a late 11 is dropped but another 12 is applied.
                        // The -1 reset lets the first snapshot through.
                        if (!communityId.equals(responseId)
                                || revision < this.previewProgressionRevision) {
                            return;
                        }

                        // Gson's deepCopy is stored, so the preview state does not share JSON
                        // nodes with the response object.
                        this.previewCommunityProgression = snapshot.deepCopy();
                        this.previewCommunityExpertise = parseExpertises(snapshot);
                        this.previewProgressionCommunityId = communityId;
                        this.previewProgressionRevision = revision;
                        this.previewProgressionLoading = false;
                        this.previewProgressionError = "";
                        this.manager.clearReadFailure("preview-progression");
                        applyGeneralProgression(this.previewCommunity, snapshot);
                    });
                })
                .exceptionally(error -> {
                    this.manager.recordReadFailure("preview-progression", error);
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            if (request == this.previewRequestRevision
                                    && this.previewCommunity != null
                                    && communityId.equals(this.previewCommunity.id)) {
                                this.previewProgressionLoading = false;
                                this.previewProgressionError = LanguageUtil.isEnglish()
                                        ? "Progression unavailable"
                                        : "Progression indisponible";
                            }
                        });
                    }
                    return null;
                });
    }

    /**
     * Returns an empty list when the snapshot or its expertises array is absent. Entries without a
     * domain are skipped. A parse error logs and returns the entries parsed before it.
     */
    private static List<CommunityExpertise> parseExpertises(JsonObject snapshot) {
        List<CommunityExpertise> result = new ArrayList<>();
        try {
            if (snapshot != null
                    && snapshot.has("expertises")
                    && snapshot.get("expertises").isJsonArray()) {
                Gson gson = new Gson();
                for (JsonElement element : snapshot.getAsJsonArray("expertises")) {
                    CommunityExpertise expertise = gson.fromJson(
                            element, CommunityExpertise.class);
                    if (expertise != null && expertise.domain != null) {
                        result.add(expertise);
                    }
                }
            }
        } catch (Exception error) {
            warnPayload("expertises", error);
        }
        return result;
    }

    /** Scans the `technologies` array and returns the highest level found. */
    private static int extractHighestTechTier(JsonObject snapshot) {
        if (snapshot == null || !snapshot.has("technologies")
                || !snapshot.get("technologies").isJsonArray()) return 0;
        int highest = 0;
        try {
            for (var el : snapshot.getAsJsonArray("technologies")) {
                if (el == null || !el.isJsonObject()) continue;
                var row = el.getAsJsonObject();
                if (row.has("level") && !row.get("level").isJsonNull()) {
                    highest = Math.max(highest, row.get("level").getAsInt());
                }
            }
        } catch (Exception error) {
            warnPayload("technology-tier", error);
        }
        return highest;
    }

    /** Reads the level / cap / xp fields from the `general` block of a
     *  progression snapshot (if present) and applies them onto a
     *  CommunityData instance. */
    public static void applyGeneralProgression(CommunityData target, JsonObject snapshot) {
        if (target == null || snapshot == null) return;
        try {
            JsonObject general = snapshot.getAsJsonObject("general");
            if (general != null) {
                if (general.has("level") && !general.get("level").isJsonNull()) {
                    target.level = general.get("level").getAsInt();
                }
                if (general.has("cap") && !general.get("cap").isJsonNull()) {
                    int cap = general.get("cap").getAsInt();
                    if (cap > 0) {
                        target.generalCap = CommunityProgressionCapPolicy.isUnlimitedCap(cap)
                                ? Integer.MAX_VALUE
                                : cap;
                    }
                }
                if (general.has("xp") && !general.get("xp").isJsonNull()) {
                    target.xp = general.get("xp").getAsInt();
                }
                if (general.has("xp_total") && !general.get("xp_total").isJsonNull()) {
                    target.xpTotal = general.get("xp_total").getAsInt();
                }
                if (general.has("bank") && !general.get("bank").isJsonNull()) {
                    target.xpBank = general.get("bank").getAsInt();
                }
                if (general.has("xp_to_next") && !general.get("xp_to_next").isJsonNull()) {
                    target.xpToNext = general.get("xp_to_next").getAsInt();
                }
            }
            // Effective-cap reconciliation against unlocked technologies, in
            // case the general block is missing or stale.
            int techTier = extractHighestTechTier(snapshot);
            target.generalCap = CommunityProgressionCapPolicy.resolveCap(
                    target.level, target.generalCap, techTier
            );
        } catch (Exception error) {
            warnPayload("general-progression", error);
        }
    }

    /** Effective general cap of a community, reconciled against the highest
     *  technology tier in the displayed progression snapshot. */
    private int resolveCommunityGeneralCap(CommunityData c) {
        if (c == null) return 20;
        JsonObject prog = displayedProgression();
        int techTier = extractHighestTechTier(prog);
        int resolved = CommunityProgressionCapPolicy.resolveCap(c.level, c.generalCap, techTier);
        if (prog != null && prog.size() > 0) c.generalCap = resolved;
        return c.generalCap > 0 ? c.generalCap : resolved;
    }

    /**
     * Preview mode reads the preview's progression, so cap and expertise views follow whichever
     * community is shown.
     */
    private JsonObject displayedProgression() {
        return previewCommunity != null ? previewCommunityProgression : communityProgression;
    }

    private List<CommunityExpertise> displayedExpertises() {
        return previewCommunity != null ? previewCommunityExpertise : communityExpertise;
    }

    private void closePreviewCommunity() {
        // Bumping the revision drops any preview replies still in flight.
        this.previewRequestRevision++;
        this.previewCommunity = null;
        this.previewMembers.clear();
        this.previewMembersCommunityId = "";
        this.previewMembersLoading = false;
        this.previewCommunityExpertise.clear();
        this.previewCommunityProgression = new JsonObject();
        this.previewProgressionCommunityId = "";
        this.previewProgressionLoading = false;
        this.previewProgressionError = "";
        this.previewProgressionRevision = -1;
        this.memberScroll = 0;
        this.communitySubTab = 0;
        this.communityProgressSubTab = 0;
        if (previewPreviousTab >= 0) {
            activeTab = previewPreviousTab;
        }
        // previewCommunity is already null here, so only the restored tab decides whether the
        // search field shows.
        boolean showSearch = activeTab == TAB_BROWSE && previewCommunity == null;
        if (searchField != null) {
            searchField.method_1862(showSearch);
            if (!showSearch) searchField.method_25365(false);
        }
        if (channelNameField != null) {
            channelNameField.method_1862(false);
            channelNameField.method_25365(false);
        }
        if (donateAmountField != null) {
            donateAmountField.method_1862(false);
            donateAmountField.method_25365(false);
        }
        loadTabData();
    }

    private void switchTab(int tab) {
        // The same-tab shortcut applies only outside preview. While previewing, clicking the
        // current tab still leaves the preview and reloads.
        if (previewCommunity == null && activeTab == tab) return;
        // Leaving preview mode: reset the preview state before changing tab
        if (previewCommunity != null) {
            previewRequestRevision++;
            previewCommunity = null;
            previewMembers.clear();
            previewMembersCommunityId = "";
            previewMembersLoading = false;
            previewCommunityExpertise.clear();
            previewCommunityProgression = new JsonObject();
            previewProgressionCommunityId = "";
            previewProgressionLoading = false;
            previewProgressionError = "";
            previewProgressionRevision = -1;
            memberScroll = 0;
            communitySubTab = 0;
            communityProgressSubTab = 0;
        }
        activeTab = tab;
        boolean showSearch = activeTab == TAB_BROWSE && previewCommunity == null;
        if (searchField != null) {
            searchField.method_1862(showSearch);
            if (!showSearch) searchField.method_25365(false);
        }
        if (channelNameField != null) {
            channelNameField.method_1862(false);
            channelNameField.method_25365(false);
        }
        if (donateAmountField != null) {
            donateAmountField.method_1862(false);
            donateAmountField.method_25365(false);
        }
        loadTabData();
    }

    /** Opens the donate modal and focuses its amount field. */
    public void openDonateModal() {
        showingDonateModal = true;
        // A pending donation keeps its request key and amount; otherwise a
        // new donation starts clean.
        if (!donationPending) {
            donationRequestKey = "";
            donationRequestAmountLwc = Double.NaN;
        }
        if (donateAmountField != null) {
            donateAmountField.method_1852("");
            donateAmountField.method_1862(true);
            donateAmountField.method_25365(true);
            this.method_25395(donateAmountField);
        }
    }
}
