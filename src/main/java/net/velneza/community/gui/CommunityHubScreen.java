/*
 * Drives a community hub screen: a sidebar of tab ids from CommunityHubNavigation, a content area
 * drawn by one render method per activeTab, and at most one modal overlay on top. Data comes from
 * asynchronous calls on manager.getApi(). Every callback moves onto the client thread through
 * field_22787.execute and first compares a captured revision (dataRequestRevision,
 * previewRequestRevision or communitySelectionRevision) with the current one, so answers to
 * superseded requests are dropped. Preview mode swaps the shown community, members and progression
 * for another community's copies through displayedProgression and displayedExpertises. The click,
 * scroll and drag handlers recompute layout arithmetic alongside the render methods to find their
 * hit boxes. The update listeners registered in method_25426 are removed again in method_25432.
 */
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
import java.util.Locale;
import java.util.Objects;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_332;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import net.minecraft.class_5481;
import java.awt.Color;
import net.velneza.client.pokecrypto.CryptoValueFormatter;
import net.velneza.community.CommunityViewerCapabilities;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.community.CommunityProgressionController;
import net.velneza.util.PixelRunBatcher;
import net.minecraft.class_1109;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

/**
 * Community hub screen. Tab data is loaded asynchronously, and every result is applied on the
 * client thread through field_22787.execute.
 * <p>
 * Hub screen with a tab sidebar on the left and a content area on the right. At most one modal
 * overlay is drawn over them per frame. activeTab holds a tab id (0 to 8), not a position in the
 * sidebar list.
 * <p>
 * Hub screen showing either the player's active community or a previewed one, with sub-tabs on the
 * left and progression on the right.
 * <p>
 * Community hub screen. The field field_22787 is inherited from the screen base class.
 */
public class CommunityHubScreen extends class_437 {
    // ───────────────────────────── Tabs ─────────────────────────────
    private static final int TAB_HOME = 0;
    /**
     * Tab ids, not sidebar positions. loadTabData, shouldShowSelector and the render switch
     * compare activeTab against the raw numbers 0 to 8 rather than these names, so renumbering a
     * tab means changing those places as well.
     */
    private static final int TAB_COMMUNITY = 1;
    private static final int TAB_BROWSE = 2;
    private static final int TAB_SOCIAL = 3;
    private static final int TAB_LEADERBOARD = 4;
    private static final int TAB_TECHNOLOGY = 5;
    private static final int TAB_MANAGEMENT = 6;
    private static final int TAB_PROGRESSION = 7;
    private static final int TAB_SHOP = 8;
    // --- Shop Instance ---
    private final CommunityShopPanel shopPanel = new CommunityShopPanel();

    // Tech tree state
    private float techZoom = 1.0f;
    /**
     * The pan offsets collect the drag deltas that method_25403 receives on the technology tab
     * while no donate modal is open. techZoom, just above, moves by 0.05 per scroll notch over the
     * tree and is clamped to 0.5 to 2.0 in method_25401.
     */
    private float techPanX = 0, techPanY = 0;

    
    // Tab 5 (Arbres) States
    private String selectedBranchDomain = null;
    /**
     * A null selectedBranchDomain shows the six branch cards, and a value shows that branch's node
     * tree. selectedTechDomain names the branch whose node the details panel describes. It stays
     * null until a card or node is clicked, which leaves the panel on its generic Donate button.
     */
    private String selectedTechDomain = null;

    // ── Évolution technologique ──────────────────────────────────────────────
    private int     selectedTechLevel = 0;
    /**
     * selectedTechLevel, above, is the node shown in the details panel; a branch card click sets
     * it to the next tier, capped at the branch maximum. While showingDonateModal is true,
     * method_25402 hands every click to the modal and returns, and dragging stops panning the
     * tree.
     */
    private boolean showingDonateModal = false;

    // ── Donation Modal ───────────────────────────────────────────────────────
    private class_342 donateAmountField;
    /**
     * True from the moment a donation request leaves until its answer or failure is applied on the
     * client thread. executeDonation returns at once while it is set, and openDonateModal keeps
     * the locked key and amount instead of clearing them.
     */
    private boolean donationPending = false;
    // Cle et montant verrouilles pour relancer le meme don si la reponse est perdue.
    // Une nouvelle saisie cree donc une nouvelle intention de paiement.
    private String donationRequestKey = "";
    /**
     * NaN means no amount is locked. Double.compare with NaN is non-zero for every finite amount,
     * so a blank key or a NaN amount makes executeDonation create a fresh key, while the same
     * amount typed again reuses the stored key.
     */
    private double donationRequestAmountLwc = Double.NaN;

    /**
     * Starts on home. The preview constructor switches it to browse and forActiveCommunity
     * switches it to the community tab before init runs. It changes through switchTab, which
     * reloads, or is assigned directly by preview handling and by the technology row click.
     */
    private int activeTab = TAB_HOME; 
    // ───────────────────────────── Data
    /* ── Community ──
     *  communitySubTab : 0=Général, 1=Membres, 2=Outils, 3=Rang
     */
    // 0: Ma Commu, 1: Ma Progression, 2: Parcourir, 3: Social, 4: Classement, 5: Technologies, 6: Organisation

    
    private int communitySubTab = 0; // Sous-onglet du panneau de gauche (0 à 3)
    /**
     * Index of the right-hand panel of the community view. Both sub-tab indices go back to 0
     * whenever a preview opens or closes, so a new community never opens on a sub-tab chosen for
     * another one.
     */
    private int communityProgressSubTab = 0; // 0: Expertise, 1: Technologies

    /**
     * Shared manager. It supplies the active community, members, channels, caches and the API
     * client, and it receives the two update listeners below.
     */
    private final CommunityManager manager = CommunityManager.get();
    // ───────────────────────────── UI
    private List<CommunityData> browsedCommunities = new ArrayList<>();

    // ── Leaderboard ──
    private List<CommunityData> leaderboard = new java.util.ArrayList<>();

    /**
     * Parsed from the expertises array of communityProgression each time that snapshot is
     * replaced, so the two move together.
     */
    private List<CommunityExpertise> communityExpertise = new ArrayList<>();
    /**
     * loadTabData compares this with the active community id. A mismatch means the community
     * changed, and the cached progression of the new community is restored before any fetch
     * returns.
     */
    private String expertiseCommunityId = ""; // community these expertises belong to
    /**
     * Quest rows for the technology tab. The details panel and the upgrade click read domain,
     * node_level, completed, progress, goal and name from each entry.
     */
    private JsonArray communityQuests = new JsonArray();

    /**
     * Progression snapshot of the active community, never of a previewed one. The code reads its
     * general, technologies, treasury, expertises and viewer_capabilities keys; an empty object
     * means nothing has been loaded yet.
     */
    private JsonObject communityProgression = new JsonObject();
    /**
     * These four arrays are filled only by the management tab load. A failed fetch leaves the
     * previous array in place rather than emptying it.
     */
    private JsonArray applications = new JsonArray();
    private JsonArray marketListings = new JsonArray();
    private JsonArray marketOrders = new JsonArray();
    private JsonArray auditEntries = new JsonArray();
    /**
     * True while the current tab has nothing to show yet. Renderers show their loading text only
     * when this is set and their own list is still empty, so cached lists stay visible during a
     * refresh.
     */
    private boolean loading = false;
    /**
     * Recreated by method_25426 on every init, carrying over the text typed before.
     */
    private class_342 searchField;
    /**
     * When set, the browse list keeps only communities whose type equals OPEN, ignoring case.
     */
    private boolean openOnly = false;
    /**
     * Render and click handling each sort their own copy of leaderboard by this index, so the row
     * order is the same in both.
     */
    private int leaderboardCategory = 0; // 0=Level, 1=Members, 2=Days Active
    /**
     * Set by a JOIN click on a community that is not apply-type. While it is non-null, the join
     * confirmation is drawn and answers clicks.
     */
    private CommunityData pendingJoin = null; // Communauté pour laquelle on attend une confirmation de rejoindre
    /**
     * While non-null, renderCommunity, displayedProgression and displayedExpertises use this
     * community and its preview data instead of the active community, and the community selector
     * is hidden.
     */
    private CommunityData previewCommunity = null; // Communauté actuellement consultée (substitue le panneau de droite)
    /**
     * Tab that closePreviewCommunity returns to; openPreviewCommunity records it.
     */
    private int previewPreviousTab = TAB_BROWSE;
    /**
     * Member chosen from the social list. A non-null value means one of the member overlays is
     * open.
     */
    private CommunityMember selectedMember = null; // Membre sélectionné pour action (kick/promote)
    /**
     * Only meaningful while selectedMember is set: true draws the role list and false draws the
     * member action menu.
     */
    private boolean showingRoleMenu = false;

    // Channel manipulation state
    private ChatChannel pendingChannelCreationParent = null;
    /**
     * When set, method_25394 draws only the sidebar and this confirmation, skipping the tab
     * content, the sync warning and every other overlay.
     */
    private ChatChannel pendingChannelDeletion = null;
    /**
     * Added with method_25429 like the donate field, not with method_37063 like the search field.
     * renderChannelCreationModal moves, sizes, shows and draws it itself on each frame.
     */
    private class_342 channelNameField;
    /**
     * Minimum role sent with a new channel; null means public. Each click on the access button
     * advances it through null, moderateur, responsable and adjoint, then back to null.
     */
    private String selectedChannelRole = null; 
    // Non-null sentinel marker
    private static final ChatChannel ROOT_MARKER = new ChatChannel(); // Marqueur pour création à la racine

    // Scroll offsets
    private double browseScroll = 0;
    /**
     * renderSocial clamps it between 0 and the channel list height minus the visible height, so
     * the wheel handler can change it freely.
     */
    private double socialScroll = 0;
    /**
     * Clamped both where it is drawn and where the wheel or a drag changes it.
     */
    private double socialMembersScroll = 0;
    /**
     * Set by a click on the member scrollbar track and cleared by any mouse release in
     * method_25406. While it is set, dragging on the social tab moves socialMembersScroll.
     */
    private boolean socialMembersDragging = false;
    /**
     * Scroll of the technology details text. renderTechnology clamps it to the combined height of
     * the benefit lines and quests.
     */
    private float techDetailsScroll = 0;
    /**
     * Clamped in method_25401 against a fixed six-row height, and reset to 0 when a preview opens
     * or closes.
     */
    private double expertiseScroll = 0;
    /**
     * Scroll of the technology rows in the community view, clamped the same way as
     * expertiseScroll.
     */
    private double techProgressScroll = 0;
    /**
     * Scroll of the member list in the community view. renderCommunity clamps it and resets it to
     * 0 when the whole list fits.
     */
    private double memberScroll = 0;

    // Preview community data
    private List<CommunityMember> previewMembers = new ArrayList<>();
    /**
     * Id of the community the held member list belongs to. openPreviewCommunity sets it before
     * fetching, and renderCommunity starts another fetch only when it does not name the shown
     * preview while no members are held.
     */
    private String previewMembersCommunityId = "";
    /**
     * Shows the loading line in the member sub-tab of a preview. It is cleared on success, or on
     * failure of the fetch for the same preview.
     */
    private boolean previewMembersLoading = false;
    /**
     * Preview counterparts of communityExpertise and communityProgression, returned by
     * displayedExpertises and displayedProgression while previewCommunity is set.
     */
    private List<CommunityExpertise> previewCommunityExpertise = new ArrayList<>();
    private JsonObject previewCommunityProgression = new JsonObject();
    /**
     * Holds the preview id only after a snapshot for it has been applied. Until then the right
     * side of renderCommunity shows the loading line or previewProgressionError instead of
     * progression rows.
     */
    private String previewProgressionCommunityId = "";
    private boolean previewProgressionLoading = false;
    /**
     * Blank while loading or after success; set to the localized message when the progression
     * fetch fails.
     */
    private String previewProgressionError = "";
    /**
     * Revision of the last applied preview snapshot. The starting value -1 lets the first snapshot
     * through even when its snapshot_revision is absent and reads as 0. Older revisions are
     * dropped and equal ones are applied again.
     */
    private long previewProgressionRevision = -1;
    /**
     * Bumped on every preview open, on every close and when switchTab leaves preview. Each preview
     * callback carries the value it started with and does nothing once the counter has moved on.
     */
    private long previewRequestRevision = 0;
    /**
     * Time at which method_25393 next polls the preview progression. It is set 10 s ahead on open
     * and after every poll.
     */
    private long nextPreviewRefreshAtMs = 0;

    // ───────────────────────────── Layout
    private int panelW = 440, panelH = 280;
    /**
     * Top-left corner of the centred panel, set in method_25426. Every hit box in the click,
     * scroll and drag handlers is derived from these two values.
     */
    private int px, py; // top-left of panel
    /**
     * sidebarW is overwritten with 102 in method_25426. headerH stays 35 and pushes all content
     * below the header.
     */
    private int sidebarW = 100, headerH = 35;

    /**
     * Screen that method_25419 returns to; null falls back to the base close.
     */
    private class_437 parentScreen;
    /**
     * Trimmed preview id from the constructor; blank means no preview is opened at init.
     */
    private final String initialPreviewId;

    // ── Request invalidation counters ────────────────────────────────
    private long dataRequestRevision = 0;
    /**
     * dataRequestRevision, just above, is bumped by every loadTabData and by
     * resetCommunityScopedView, and tab-data callbacks compare against it.
     * communitySelectionRevision does the same for community switches, so only the most recent
     * selection may report a rejection.
     */
    private long communitySelectionRevision = 0;

    // ── Responsive selector layout propagation ────────────────
    private int selectorLayoutWidth = -1;
    /**
     * selectorLayoutWidth, this hash and selectorLayoutWidths cache the selector chip widths.
     * communitySelectorWidths reuses them while the available width, the hash of ids and names and
     * the community count stay the same.
     */
    private int selectorLayoutHash = 0;
    private List<Integer> selectorLayoutWidths = List.of();
    /**
     * Guard flags, so repeated method_25426 calls register each listener only once. method_25432
     * clears them so that a later init registers again.
     */
    private boolean communityListenerRegistered;
    private boolean publicProfileListenerRegistered;
    /**
     * The community update listener sets realtimeReloadPending. method_25393 turns it into one
     * loadTabData and then waits at least 500 ms, kept in nextRealtimeReloadAtMs, so a burst of
     * updates causes at most one reload per 500 ms.
     */
    private boolean realtimeReloadPending;
    private long nextRealtimeReloadAtMs;

    /** Last treasury values seen for a community. */
    private String lastTreasuryCommunityId = "";

    // Dernieres valeurs confirmees par le serveur.
    private double lastKnownLwcTreasury = 0.0;
    /**
     * lastKnownLwcTreasury and lastKnownLwrcTreasury are refreshed from treasury blocks in loaded
     * progression and copied from the active community on each draw, and the header reads them.
     * lastTreasuryCommunityId, above, records which community they came from and is cleared when
     * the view resets.
     */
    private double lastKnownLwrcTreasury = 0.0;

    /** Time of the next periodic market price refresh. */
    private long nextMarketRefreshAtMs = 0;
    /**
     * May run on whatever thread the manager notifies from, so it only schedules work on the
     * client thread. Updates are ignored while a preview is shown, and a reload is only marked,
     * never run here.
     */
    private final Consumer<CommunityData> realtimeCommunityListener = ignored -> {
        if (field_22787 == null || previewCommunity != null) {
            return;
        }
        field_22787.execute(() -> {
            // Only these three tabs show active-community data that an update can change. The
            // reload is left to method_25393 so that several updates in a row give a single
            // reload.
            if (activeTab == TAB_COMMUNITY
                    || activeTab == TAB_TECHNOLOGY
                    || activeTab == TAB_PROGRESSION) {
                realtimeReloadPending = true;
            }
        });
    };
    /**
     * Public profile changes are forwarded to refreshVisiblePublicCommunity on the client thread;
     * a null update or a missing client drops the event.
     */
    private final Consumer<CommunityManager.PublicProfileUpdate> realtimePublicProfileListener =
            update -> {
                if (field_22787 == null || update == null) {
                    return;
                }
                field_22787.execute(() -> refreshVisiblePublicCommunity(update));
            };

    /**
     * No parent screen and no preview; the hub opens on the home tab.
     */
    public CommunityHubScreen() {
        this(null, null);
    }

    /**
     * Opens on the home tab and returns to parentScreen when closed.
     */
    public CommunityHubScreen(class_437 parentScreen) {
        this(parentScreen, null);
    }

    /** Direct entry on the community tab. The tab is assigned before {@code init()} runs. */
    public static CommunityHubScreen forActiveCommunity(class_437 parentScreen) {
        CommunityHubScreen screen = new CommunityHubScreen(parentScreen, null);
        // Assigned directly instead of through switchTab, so nothing loads here. The loadTabData
        // call in method_25426 later loads the community tab.
        screen.activeTab = TAB_COMMUNITY;
        return screen;
    }

    public CommunityHubScreen(class_437 parentScreen, String previewCommunityId) {
        // The title text is fixed and not localized; the header draws its own label.
        super(class_2561.method_43470("Hub Communautaire"));
        this.parentScreen = parentScreen;
        // A null id becomes blank, and surrounding spaces are removed before the blank check.
        this.initialPreviewId =
                previewCommunityId == null ? "" : previewCommunityId.trim();
        // A preview starts on the browse tab. method_25426 also passes browse as the previous tab,
        // so closing that preview stays on browse.
        if (!this.initialPreviewId.isBlank()) {
            this.activeTab = TAB_BROWSE;
        }
    }

    /**
     * Returns to parentScreen when both it and field_22787 are set; otherwise the base close runs.
     */
    @Override
    public void method_25419() {
        if (this.parentScreen != null && this.field_22787 != null) {
            this.field_22787.method_1507(this.parentScreen);
        } else {
            super.method_25419();
        }
    }

    /**
     * Builds the layout and widgets and starts loading. It can run again on the same instance: the
     * search text is carried over, caches fill only empty lists and listener registration is
     * guarded, so each step tolerates being repeated.
     */
    @Override
    protected void method_25426() {
        // The flags keep a second call from adding the same listener twice, which would make each
        // update schedule work twice.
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
        // The panel is 85 % of the screen, clamped to 460–640 wide and 270–365 high. At 800×480
        // that gives 680 → 640 wide and 408 → 365 high.
        panelH = Math.max(270, Math.min(365, (int)(this.field_22790 * 0.85f)));
        // The screen size minus 12 px wins over the 460 and 270 minimums: on a 400 px wide screen
        // the width becomes min(460, 388) = 388. Math.max(1, …) keeps the size positive on tiny
        // screens.
        panelW = Math.min(panelW, Math.max(1, this.field_22789 - 12));
        panelH = Math.min(panelH, Math.max(1, this.field_22790 - 12));
        sidebarW = 102;
        // Centres the panel; at 800×480 with a 640×365 panel the corner is (80, 57).
        px = (this.field_22789 - panelW) / 2;
        py = (this.field_22790 - panelH) / 2;

        // Populate caches from memory instantly.
        if (browsedCommunities.isEmpty() && manager.hasCachedCommunities()) {
            // Caches only fill lists that are still empty, so a repeated init never replaces newer
            // data with older cached data.
            browsedCommunities = manager.getCachedCommunities();
        }
        if (leaderboard.isEmpty() && manager.hasCachedLeaderboard()) {
            leaderboard = manager.getCachedLeaderboard();
        }

        // Initial load: own communities, market prices and the active
        // community's cached progression, then a fresh progression fetch.
        manager.refreshMyCommunities(this.field_22787.field_1724.method_5845());
        // Nothing here waits on the market fetch or on the refreshMyCommunities call above. The
        // screen reads the current price from ItemManager when drawing, and method_25393 repeats
        // this fetch on a timer.
        ItemBackendClient.get().fetchMarket("24h");
        var initActive = manager.getActiveCommunity();
        // Cached progression is shown at once so the first frame is not empty. The
        // fetchProgression result below is not consumed here; the fetch started by loadTabData is
        // the one whose answer is applied.
        if (initActive != null && initActive.id != null) {
            JsonObject cachedInitProg = manager.getCachedProgression(initActive.id);
            if (cachedInitProg != null && cachedInitProg.size() > 0) {
                communityProgression = cachedInitProg;
                communityExpertise = parseExpertises(communityProgression);
                // Marks the expertises as belonging to this community, so loadTabData sees no
                // community change and does not restore the cache a second time.
                expertiseCommunityId = initActive.id;
                // Writes level, cap and XP from the cached snapshot into the active community
                // object before the first draw.
                applyGeneralProgression(initActive, communityProgression);
            }

            manager.fetchProgression(initActive.id);
        }

        // Widget creation (capture text fields before recreation so retyped
        // search queries are not wiped out by a resize).
        boolean hasComm = !manager.getMyCommunities().isEmpty();
        // Content origin before any selector offset; the search field sits 20 px below it, next to
        // the open-only toggle drawn by renderBrowse.
        int contentX = px + sidebarW + 15;
        int contentY = py + headerH + 10;

        // Read before the widget is replaced, so text typed before a resize or a repeated init
        // survives.
        String oldSearchText = searchField != null ? searchField.method_1882() : "";

        // Search field (only shown on the browse tab)
        searchField = new class_342(this.field_22793, contentX, contentY + 20, 150, 16, class_2561.method_43470("Rechercher..."));
        searchField.method_47404(class_2561.method_43470("§7Rechercher..."));
        // Only non-empty text is restored, so the grey placeholder stays visible otherwise.
        if (!oldSearchText.isEmpty()) searchField.method_1852(oldSearchText);
        // Visible only on the browse tab outside preview. switchTab, closePreviewCommunity and
        // renderBrowse update this later.
        searchField.method_1862(activeTab == TAB_BROWSE && previewCommunity == null);
        // Only the search field is registered through method_37063; the two fields below use
        // method_25429 and are drawn by their own modals.
        method_37063(searchField);

        // Channel naming field
        channelNameField = new class_342(this.field_22793, 0, 0, 100, 16, class_2561.method_43470("Nom du canal"));
        // Channel names are limited to 20 characters, and the field stays hidden until the
        // creation modal draws it.
        channelNameField.method_1880(20);
        channelNameField.method_1862(false);
        this.method_25429(channelNameField);

        // Donation amount field. Its text is cleared when the modal is opened.
        donateAmountField = new class_342(this.field_22793, 0, 0, 200, 20, class_2561.method_43470("Montant LWC"));
        // Limited to 15 characters and hidden until renderDonateModal places and shows it.
        donateAmountField.method_1880(15);
        donateAmountField.method_47404(class_2561.method_43470("§7Ex: 50000"));
        donateAmountField.method_1862(false);
        this.method_25429(donateAmountField);

        // Data load for the active tab.
        loadTabData();

        // Opens the preview after loadTabData so the preview state is set last. The placeholder
        // carries only the id and a generic name, and the detail fetch replaces it with the full
        // community once it answers.
        if (!initialPreviewId.isBlank()) {
            CommunityData placeholder = new CommunityData();
            placeholder.id = initialPreviewId;
            placeholder.name = LanguageUtil.isEnglish() ? "Community" : "Communauté";
            openPreviewCommunity(placeholder, TAB_BROWSE, TAB_BROWSE);
        }
    }

    /**
     * Called repeatedly while the screen is open; it drives the shop panel, the market price
     * timer, preview polling and deferred realtime reloads.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        var shopCommunity = this.manager.getActiveCommunity();
        // The shop panel gets the active community id only while the shop tab is open, and a blank
        // id otherwise.
        this.shopPanel.tick(
                this.activeTab == TAB_SHOP && shopCommunity != null ? shopCommunity.id : "");

        // ── Market price refresh: every 5s while the price is at or below 1, 30s otherwise ──
        long now = System.currentTimeMillis();
        // At a price of 1 or below the market is fetched every 5 s, above it every 30 s: a price
        // of 0.8 schedules the next fetch 5000 ms ahead, a price of 2.5 schedules it 30000 ms
        // ahead.
        if (now >= nextMarketRefreshAtMs) {
            var im = ItemManager.get();
            nextMarketRefreshAtMs = now + (im.getCurrentPrice() <= 1.0 ? 5000 : 30000);
            ItemBackendClient.get().fetchMarket("24h");
        }

        // Polls the preview progression every 10 s unless a request is still loading. It reuses
        // the current preview revision so the answer passes the staleness checks.
        if (this.previewCommunity != null
                && !this.previewProgressionLoading
                && now >= this.nextPreviewRefreshAtMs) {
            // The next poll time is set before the request is sent, so the timer does not depend
            // on how long the answer takes.
            this.nextPreviewRefreshAtMs = now + 10_000L;
            this.requestPreviewProgression(this.previewCommunity.id, this.previewRequestRevision);
        }
        // Coalesces realtime updates: the flag is cleared before loading, and the next reload
        // cannot start until 500 ms later.
        if (realtimeReloadPending && now >= nextRealtimeReloadAtMs) {
            realtimeReloadPending = false;
            nextRealtimeReloadAtMs = now + 500L;
            loadTabData();
        }
    }

    /**
     * Closes the shop panel and removes both listeners, resetting the flags so a later init
     * registers them again.
     */
    @Override
    public void method_25432() {
        this.shopPanel.close();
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

    /**
     * Refreshes a community's public profile after an update, but only when that community is the
     * open preview or appears in the browse list. A detail response older than the update's
     * revision is ignored; a newer one is applied to every matching object on the client thread.
     */
    private void refreshVisiblePublicCommunity(CommunityManager.PublicProfileUpdate update) {
        boolean previewVisible = previewCommunity != null && update.communityId().equals(previewCommunity.id);
        // A match in the browse list or in the preview is required before any request is made, so
        // updates for communities not on screen cost nothing.
        boolean listed = browsedCommunities.stream().anyMatch(value -> update.communityId().equals(value.id));
        if (!previewVisible && !listed) {
            return;
        }

        manager.getApi().fetchCommunityDetail(update.communityId()).thenAccept(fresh -> {
            // This check runs on the completion thread. A response whose revision is below
            // update.revision() would show older data than the update announced, so it is dropped.
            if (field_22787 == null || fresh == null || fresh.revision < update.revision()) {
                return;
            }
            field_22787.execute(() -> {
                if (previewCommunity != null && update.communityId().equals(previewCommunity.id)) {
                    previewCommunity.applyPublicProfile(fresh);
                }
                // The same id can appear in the browse list and as the preview object, so both are
                // patched.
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

    /**
     * Enters preview mode for the seed's community. It resets every preview field, switches to
     * targetTab and fires three independent requests for detail, members and progression. Each
     * answer is applied only if the preview revision, the preview object and its id still match,
     * so a newer preview or a close discards it.
     */
    private void openPreviewCommunity(CommunityData seed, int previousTab, int targetTab) {
        // Needs a non-blank id and a client; otherwise preview mode is not entered at all.
        if (seed == null || seed.id == null || seed.id.isBlank() || field_22787 == null) {
            return;
        }

        String communityId = seed.id;
        // Captured before any request leaves; each callback compares against this value.
        long request = ++this.previewRequestRevision;
        // The seed is shown at once and replaced by the detail response later.
        this.previewCommunity = seed;
        this.previewPreviousTab = previousTab;
        this.activeTab = targetTab;
        // Sub-tabs and scroll offsets start at zero for every preview.
        this.communitySubTab = 0;
        this.communityProgressSubTab = 0;
        this.previewMembers = new ArrayList<>();
        this.previewMembersCommunityId = communityId;
        // Both loading flags are set up front, so the member sub-tab and the right panel show
        // their loading lines until answers arrive.
        this.previewMembersLoading = true;
        this.previewCommunityExpertise = new ArrayList<>();
        this.previewCommunityProgression = new JsonObject();
        this.previewProgressionCommunityId = "";
        this.previewProgressionLoading = true;
        this.previewProgressionError = "";
        // Reset to -1 so the first snapshot of any revision is accepted.
        this.previewProgressionRevision = -1;
        this.memberScroll = 0;
        this.expertiseScroll = 0;
        this.techProgressScroll = 0;
        // The first poll waits 10 s because a progression request is sent below anyway.
        this.nextPreviewRefreshAtMs = System.currentTimeMillis() + 10_000L;

        // Detail, members and progression are fetched independently.
        this.manager.getApi().fetchCommunityDetail(communityId)
                .thenAccept(fresh -> {
                    if (field_22787 == null) { return; }
                    field_22787.execute(() -> {
                        // A null detail response leaves the seed in place.
                        if (request != this.previewRequestRevision
                                || this.previewCommunity == null
                                || !communityId.equals(this.previewCommunity.id)
                                || fresh == null) {
                            return;
                        }
                        // The preview object is replaced rather than patched, so fields set on the
                        // seed earlier give way to the response's values.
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
                        // Sorted by role and then name, the order renderCommunity uses as well.
                        this.previewMembers = sortedMembers(members);
                        this.manager.clearReadFailure("preview-members");
                        this.previewMembersCommunityId = communityId;
                        this.previewMembersLoading = false;
                    });
                })
                .exceptionally(error -> {
                    // The loading flag is cleared only if the failed request still belongs to the
                    // open preview, so a late failure cannot end the loading state of a newer
                    // preview.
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

        // Progression shares the request revision with detail and members, so one close or new
        // preview cancels all three.
        this.requestPreviewProgression(communityId, request);
    }

    /**
     * Fetches the public progression snapshot of a previewed community. An answer is applied only
     * when the preview revision and id still match, the snapshot's community_id equals the
     * requested id and its snapshot_revision is not older than the last applied one; then
     * expertises, level and cap are refreshed.
     */
    private void requestPreviewProgression(String communityId, long request) {
        if (communityId == null || communityId.isBlank()) { return; }
        // Set before the request; method_25393 does not start another poll while this is true.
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

                        // Both fields go through the tolerant helpers: a missing community_id
                        // reads blank and fails the id check, and a missing revision reads 0.
                        String responseId = jsonString(snapshot, "community_id");
                        long revision = jsonLong(snapshot, "snapshot_revision");
                        // With a stored revision of 12, a late answer carrying 11 is dropped while
                        // 12 or 13 is applied. A snapshot describing another community is dropped
                        // as well.
                        if (!communityId.equals(responseId)
                                || revision < this.previewProgressionRevision) {
                            return;
                        }

                        // A deep copy keeps the stored snapshot independent of the object handed
                        // to the callback.
                        this.previewCommunityProgression = snapshot.deepCopy();
                        this.previewCommunityExpertise = parseExpertises(snapshot);
                        this.previewProgressionCommunityId = communityId;
                        this.previewProgressionRevision = revision;
                        this.previewProgressionLoading = false;
                        this.previewProgressionError = "";
                        this.manager.clearReadFailure("preview-progression");
                        // Writes level, cap and XP into the preview object so the banner and XP
                        // bar show the snapshot values.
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
                                // The error replaces the loading line in renderCommunity only
                                // while the progression id still differs from the preview id.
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
     * Builds expertise objects from the snapshot's expertises array with Gson. Entries without a
     * domain are skipped. A parse error stops the loop but keeps the entries read so far, and a
     * missing array or null snapshot gives an empty list.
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
            // Logged through warnPayload, which limits repeated warnings per scope.
            warnPayload("expertises", error);
        }
        return result;
    }

    /** Scans the `technologies` array and returns the highest level found. */
    private static int extractHighestTechTier(JsonObject snapshot) {
        if (snapshot == null || !snapshot.has("technologies")
                || !snapshot.get("technologies").isJsonArray()) return 0;
        // Starts at 0, so a snapshot with no usable levels reports tier 0; levels 2, 5 and 1
        // report 5.
        int highest = 0;
        try {
            for (var el : snapshot.getAsJsonArray("technologies")) {
                // Non-object entries and null levels are skipped. A malformed level throws, and
                // the catch keeps the highest value found before it.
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
        // A missing target or snapshot leaves everything unchanged.
        if (target == null || snapshot == null) return;
        try {
            // getAsJsonObject returns null when general is absent, and then only the tech-tier
            // reconciliation below runs. Each field below is overwritten only when present and
            // non-null, so missing keys keep earlier values.
            JsonObject general = snapshot.getAsJsonObject("general");
            if (general != null) {
                if (general.has("level") && !general.get("level").isJsonNull()) {
                    target.level = general.get("level").getAsInt();
                }
                if (general.has("cap") && !general.get("cap").isJsonNull()) {
                    int cap = general.get("cap").getAsInt();
                    // A cap of 0 or less is ignored, and an unlimited cap is stored as
                    // Integer.MAX_VALUE.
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
                    // The bank key fills xpBank, which the capped XP bar and the expertise rows
                    // display.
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
        // Without a community the cap defaults to 20.
        if (c == null) return 20;
        JsonObject prog = displayedProgression();
        int techTier = extractHighestTechTier(prog);
        // Reconciles against the highest tier in the snapshot on screen, which is the preview's
        // snapshot in preview mode.
        int resolved = CommunityProgressionCapPolicy.resolveCap(c.level, c.generalCap, techTier);
        // The resolved cap is written back only when a snapshot is displayed, so an empty snapshot
        // cannot change a cap read earlier.
        if (prog != null && prog.size() > 0) c.generalCap = resolved;
        // A non-positive stored cap falls back to the resolved value.
        return c.generalCap > 0 ? c.generalCap : resolved;
    }

    /**
     * Every progression read for display goes through this, so preview mode shows the previewed
     * community's snapshot everywhere at once.
     */
    private JsonObject displayedProgression() {
        return previewCommunity != null ? previewCommunityProgression : communityProgression;
    }

    /**
     * Same choice as displayedProgression, for the expertise list.
     */
    private List<CommunityExpertise> displayedExpertises() {
        return previewCommunity != null ? previewCommunityExpertise : communityExpertise;
    }

    /**
     * Leaves preview mode. Bumping the revision first makes every in-flight preview callback
     * return without effect; then the preview data is cleared, the tab recorded in
     * previewPreviousTab comes back, the text fields are hidden and that tab is reloaded.
     */
    private void closePreviewCommunity() {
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
        // previewCommunity is already null here, so the search field shows exactly when the
        // restored tab is browse.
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
        // Reloads under a new request revision, so answers to requests made before the preview
        // cannot land.
        loadTabData();
    }

    /**
     * Changes tab and reloads its data. Clicking the already open tab outside preview does
     * nothing, while in preview the same click still leaves preview because the preview state is
     * reset first.
     */
    private void switchTab(int tab) {
        if (previewCommunity == null && activeTab == tab) return;
        // Leaving preview mode: reset the preview state before changing tab
        if (previewCommunity != null) {
            // Same reset as closePreviewCommunity, except the tab goes to the clicked one rather
            // than previewPreviousTab.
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
        // The tab is set before the field updates below, since the search field's visibility
        // depends on it.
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
        // The donate field is hidden on every tab change; showingDonateModal is not touched here.
        if (donateAmountField != null) {
            donateAmountField.method_1862(false);
            donateAmountField.method_25365(false);
        }
        // Each tab change issues fresh requests under a new revision.
        loadTabData();
    }

    /** Opens the donate modal and focuses its amount field. */
    public void openDonateModal() {
        // The input is emptied on every opening, but a pending donation keeps its request key, so
        // retyping the same amount reuses it.
        showingDonateModal = true;
        // A pending donation keeps its request key and amount; otherwise a
        // new donation starts clean.
        if (!donationPending) {
            donationRequestKey = "";
            donationRequestAmountLwc = Double.NaN;
        }
        if (donateAmountField != null) {
            // The amount is cleared even while a donation is pending; the key survives in
            // donationRequestKey and donationRequestAmountLwc.
            donateAmountField.method_1852("");
            donateAmountField.method_1862(true);
            donateAmountField.method_25365(true);
            this.method_25395(donateAmountField);
        }
    }

    /**
     * Validates the typed LWC amount against the real crypto balance, then sends it to the active
     * community's treasury with an idempotency key. The key is kept for a retry of the same amount
     * until the server confirms the donation or refuses it for funds.
     */
    private void executeDonation() {
        if (donationPending) return;
        try {
            // Spaces are removed and commas read as decimal points, so "1 250,5" becomes 1250.5.
            // An empty field makes parseDouble throw NumberFormatException, which the catch at the
            // bottom turns into a message.
            String raw = donateAmountField.method_1882().trim().replace(" ", "").replace(",", ".");
            double lwcToSend = Double.parseDouble(raw);
            boolean en = LanguageUtil.isEnglish();
            // Rejects zero, negative values and the NaN or Infinity strings that
            // Double.parseDouble accepts.
            if (!Double.isFinite(lwcToSend) || lwcToSend <= 0.0) {
                sendNotification(en ? "§cInvalid LWC amount." : "§cMontant LWC invalide.");
                return;
            }

            // Le don utilise le solde crypto réellement disponible.
            net.velneza.items.ItemManager im = net.velneza.items.ItemManager.get();
            // The balance is read at click time, not when the modal opened.
            double donatableLwc = im.getCryptoBalance();

            if (!Double.isFinite(lwcToSend) || lwcToSend <= 0.0) {
                sendNotification(en ? "§cInvalid converted amount." : "§cMontant converti invalide.");
                return;
            }
            // A tolerance of 0.000001 absorbs rounding: with a balance of 10.0000004, an input of
            // 10.000001 still passes.
            if (lwcToSend > donatableLwc + 0.000001) {
                sendNotification(en
                    ? "§cInsufficient real LWC balance (you have " + String.format(java.util.Locale.US, "%.4f LWC", donatableLwc) + ")"
                    : "§cSolde LWC réel insuffisant (vous avez " + String.format(java.util.Locale.US, "%.4f LWC", donatableLwc) + ")");
                return;
            }

            CommunityData activeComm = manager.getActiveCommunity();
            // Without an active community nothing is sent and no message is shown.
            if (activeComm != null) {
                // Une saisie identique reutilise la cle existante pour une tentative de reprise.
                // Une somme differente cree une intention de paiement distincte.
                if (donationRequestKey.isBlank() || Double.compare(donationRequestAmountLwc, lwcToSend) != 0) {
                    donationRequestKey = "community-donation-" + java.util.UUID.randomUUID();
                    donationRequestAmountLwc = lwcToSend;
                }
                // Set before the call so a second click cannot send a parallel request.
                donationPending = true;
                // The donation carries the community id, the amount, the id string from field_1724
                // and the request key.
                manager.getApi().donateToTreasury(activeComm.id, lwcToSend, field_22787.field_1724.method_5845(), donationRequestKey).thenAccept(res -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        donationPending = false;
                        // La réponse du backend expose treasury.balance_lwc.
                        if (res.has("treasury") && res.get("treasury").isJsonObject()) {
                            JsonObject treasury = res.getAsJsonObject("treasury");
                            if (treasury.has("balance_lwc")) {
                                activeComm.lwcTreasuryBalance = treasury.get("balance_lwc").getAsDouble();
                            }
                        }
                        // %.6f shows the sent amount with six decimals in the success message.
                        sendNotification(en ? String.format(java.util.Locale.US, "§aDonation of %.6f LWC sent successfully!", lwcToSend) : String.format(java.util.Locale.US, "§aDon de %.6f LWC effectué avec succès !", lwcToSend));
                        showingDonateModal = false;
                        donateAmountField.method_1862(false);
                        // Le backend confirmé autorise une saisie suivante à utiliser une nouvelle clé.
                        donationRequestKey = "";
                        donationRequestAmountLwc = Double.NaN;
                        loadTabData();
                    });
                }).exceptionally(ex -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        // Runs on the client thread, so donationPending changes on the same thread
                        // as the checks that read it.
                        donationPending = false;
                        // String.valueOf turns a null message into the text null, so the marker
                        // checks below cannot fail.
                        String failure = String.valueOf(ex.getMessage());
                        // Les refus métier sont déterministes : la même clé ne doit pas devenir prisonnière
                        // d'une intention que le serveur a déjà rejetée.
                        boolean insufficient = failure.contains("community_insufficient_funds") || failure.contains("community_funds_locked") || failure.contains("INSUFFICIENT_FUNDS") || failure.contains("FUNDS_LOCKED");
                        // A funds refusal is final, so the key and amount are dropped. Any other
                        // failure keeps both, so retrying the same amount lets the server
                        // recognise the earlier attempt without debiting twice.
                        if (insufficient) {
                            donationRequestKey = "";
                            donationRequestAmountLwc = Double.NaN;
                            sendNotification(en ? "§cInsufficient available PokéCrypto balance." : "§cSolde PokéCrypto disponible insuffisant.");
                        } else {
                            // Transport interrompu : la clé reste en attente pour une reprise idempotente.
                            sendNotification(en ? "§cDonation response uncertain: retry to verify without double debit. " + failure : "§cRéponse du don incertaine : réessayez pour vérifier sans double débit. " + failure);
                        }
                    });
                    return null;
                });
            }
        } catch (NumberFormatException ex) {
            // Reached for empty or non-numeric text.
            sendNotification(LanguageUtil.isEnglish() ? "§cPlease enter a valid LWC number." : "§cEntrez un nombre LWC valide.");
        }
    }

    /**
     * Loads the current tab's data. It bumps dataRequestRevision and records the tab, shows cached
     * data where it exists, then starts the tab's requests; each answer is applied on the client
     * thread only if no newer load has started and, in most branches, the tab is unchanged. Tab 3
     * loads nothing here and only clears loading.
     */
    private void loadTabData() {
        // request and requestedTab are captured for the callbacks below.
        long request = ++this.dataRequestRevision;
        int requestedTab = this.activeTab;
        // Les caches restaures evitent un ecran vide. Le chargement ne bloque
        // que si la page n'a encore aucune donnee.
        if ((activeTab == 0 || activeTab == 2)) {
            if (browsedCommunities.isEmpty() && manager.hasCachedCommunities()) {
                browsedCommunities = manager.getCachedCommunities();
            }
            loading = browsedCommunities.isEmpty();
        } else if (activeTab == 4) {
            if (leaderboard.isEmpty() && manager.hasCachedLeaderboard()) {
                leaderboard = manager.getCachedLeaderboard();
            }
            loading = leaderboard.isEmpty();
        } else if (activeTab == 1 || activeTab == 5 || activeTab == 7) {
            // The active-community tabs keep loading until a community and a non-empty progression
            // snapshot exist.
            loading = manager.getActiveCommunity() == null || communityProgression.size() == 0;
        } else {
            loading = false;
        }

        // The shop manages its own data: it is pointed at the active community and asked to
        // refresh, and the method returns.
        if (activeTab == 8) {
            CommunityData active = manager.getActiveCommunity();
            shopPanel.tick(active == null ? "" : active.id);
            shopPanel.refreshSoon();
            loading = false;
            return;
        }

        if (activeTab == 0 || activeTab == 2) {
            CommunityData active = manager.getActiveCommunity();
            if (active != null && active.id != null) {
                // Home also refreshes the active community's progression for the treasury header.
                manager.fetchProgression(active.id).thenAccept(snap -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        CommunityData current = manager.getActiveCommunity();
                        // Besides the revision, the answer must still belong to the active
                        // community, since a selector switch may have changed it while the request
                        // was in flight.
                        if (request != dataRequestRevision || requestedTab != activeTab || current == null || !active.id.equals(current.id)) return;
                        // An empty snapshot is ignored so the previous progression stays shown.
                        if (snap != null && snap.size() > 0) {
                            communityProgression = snap;
                            communityExpertise = parseExpertises(snap);
                            expertiseCommunityId = active.id;
                            applyGeneralProgression(active, snap);

                            // Update dynamic ledger balances from progression.treasury
                            try {
                                // getAsJsonObject gives null when treasury is absent; a non-object
                                // value throws and is logged below.
                                JsonObject treasury = snap.getAsJsonObject("treasury");
                                if (treasury != null) {
                                    // Only keys that are present overwrite a balance here; missing
                                    // keys keep the previous value.
                                    if (treasury.has("balance_lwc")) {
                                        double val = treasury.get("balance_lwc").getAsDouble();
                                        active.lwcTreasuryBalance = val;
                                        lastKnownLwcTreasury = val;
                                    }
                                    if (treasury.has("lwrc_balance")) {
                                        double val = treasury.get("lwrc_balance").getAsDouble();
                                        active.lwrcTreasuryBalance = val;
                                        lastKnownLwrcTreasury = val;
                                    }
                                }
                            } catch (Exception ex) {
                                warnPayload("home-treasury", ex);
                            }
                            // Called after the balances are written, so it works from the new
                            // values.
                            active.unpackTreasury();
                        }
                    });
                });
            }
            // The empty query asks for the whole directory. The cache is updated before the client
            // check, so it is refreshed even after the screen has closed.
            manager.getApi().fetchCommunities("").thenAccept(res -> {
                if (res != null) manager.updateCachedCommunities(res);
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    // Only the revision is checked here: any tab change through switchTab starts a
                    // new load and bumps it.
                    if (request != dataRequestRevision) return;
                    if (res != null) {
                        browsedCommunities = res;
                    }
                    manager.clearReadFailure("directory");
                    loading = false;
                });
            }).exceptionally(ex -> {
                manager.recordReadFailure("directory", ex);
                // A failure ends loading for the current request, and the previous list remains
                // shown.
                if (field_22787 != null) field_22787.execute(() -> { if (request == dataRequestRevision) { loading = false; } });
                return null;
            });
        } else if (activeTab == 1 || activeTab == 5 || activeTab == 7) {
            CommunityData active = manager.getActiveCommunity();
            if (active != null) {
                // A different active community means the held expertises belong to another one.
                // The cached snapshot for the new id is shown at once if there is one; otherwise
                // the view is emptied and waits for the fetch.
                if (!active.id.equals(expertiseCommunityId)) {
                    expertiseCommunityId = active.id;
                    // Restaure immédiatement la dernière progression reçue pour cette communauté.
                    JsonObject cachedProgression = manager.getCachedProgression(active.id);
                    if (cachedProgression != null && cachedProgression.size() > 0) {
                        communityProgression = cachedProgression;
                        communityExpertise = parseExpertises(communityProgression);
                        applyGeneralProgression(active, communityProgression);
                        loading = false;
                    } else {
                        communityExpertise = new java.util.ArrayList<>();
                        communityProgression = new JsonObject();
                        loading = true;
                    }
                }
                // Recharge la progression de la communauté active à chaque ouverture d'onglet.
                manager.fetchProgression(active.id).thenAccept(snap -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        // activeTab can change without a new load, since the technology row click
                        // sets it to 5 directly; an answer arriving after such a jump is dropped
                        // by the tab check.
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        // A null snapshot becomes an empty object, unlike the home branch, which
                        // keeps the previous snapshot.
                        communityProgression = snap == null ? new JsonObject() : snap;
                        communityExpertise = parseExpertises(communityProgression);
                        applyGeneralProgression(active, communityProgression);
                        // Met à jour les soldes de trésorerie depuis progression.treasury
                        try {
                            JsonObject treas = communityProgression.getAsJsonObject("treasury");
                            if (treas != null) {
                                // Missing balance keys count as 0.0 here, whereas the home branch
                                // keeps the previous balance.
                                double lwc = treas.has("balance_lwc") ? treas.get("balance_lwc").getAsDouble() : 0.0;
                                double lwrc = treas.has("lwrc_balance") ? treas.get("lwrc_balance").getAsDouble() : 0.0;
                                active.lwcTreasuryBalance = lwc;
                                active.lwrcTreasuryBalance = lwrc;
                                lastKnownLwcTreasury = lwc;
                                lastKnownLwrcTreasury = lwrc;
                            }
                        } catch (Exception ex) {
                            warnPayload("active-treasury", ex);
                        }
                        active.unpackTreasury();
                        // Loading ends only after the snapshot and balances are in place.
                        loading = false;
                    });
                }).exceptionally(ex -> {
                    // Failure only ends loading; the progression shown before stays.
                    if (field_22787 != null) field_22787.execute(() -> { if (request == dataRequestRevision && requestedTab == activeTab) { loading = false; } });
                    return null;
                });
                // Une lecture optionnelle du détail rafraîchit le profil public sans bloquer le chargement.
                manager.getApi().fetchCommunityDetail(active.id).thenAccept(comm -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        // Patched only if the loaded community is still the active one.
                        if (comm != null && manager.getActiveCommunity() != null && active.id.equals(manager.getActiveCommunity().id)) {
                            active.applyPublicProfile(comm);
                            manager.clearReadFailure("active-detail");
                        }
                    });
                }).exceptionally(ex -> {
                    manager.recordReadFailure("active-detail", ex);
                    return null;
                });
                // Quests feed the technology details panel and the upgrade check in method_25402.
                manager.getApi().fetchQuests(active.id).thenAccept(q -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        communityQuests = q == null ? new JsonArray() : q;
                        manager.clearReadFailure("technology-quests");
                    });
                }).exceptionally(ex -> {
                    manager.recordReadFailure("technology-quests", ex);
                    return null;
                });
                // The leaderboard is fetched here too because the community view's rank sub-tab
                // lists it.
                manager.getApi().fetchLeaderboard().thenAccept(lb -> {
                    // The cache is updated before the client check, as in the directory branch.
                    if (lb != null) manager.updateCachedLeaderboard(lb);
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        // A null answer empties the leaderboard here, while the leaderboard tab
                        // keeps its list in that case.
                        leaderboard = lb == null ? new ArrayList<>() : lb;
                        manager.clearReadFailure("leaderboard");
                    });
                }).exceptionally(ex -> {
                    manager.recordReadFailure("leaderboard", ex);
                    return null;
                });
            } else {
                loading = false;
            }
        } else if (activeTab == 4) {
            // The cached leaderboard is shown at once when nothing is held; the fetch below
            // replaces it.
            if (leaderboard.isEmpty() && manager.hasCachedLeaderboard()) {
                leaderboard = manager.getCachedLeaderboard();
                loading = false;
            }
            manager.getApi().fetchLeaderboard().thenAccept(list -> {
                // Le cache est mis à jour même si l'écran n'a plus de client.
                if (list != null) manager.updateCachedLeaderboard(list);
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    if (request != dataRequestRevision || requestedTab != activeTab) return;
                    // A null answer keeps the current list.
                    if (list != null) leaderboard = list;
                    manager.clearReadFailure("leaderboard");
                    loading = false;
                });
            }).exceptionally(ex -> {
                manager.recordReadFailure("leaderboard", ex);
                if (field_22787 != null) field_22787.execute(() -> { if (request == dataRequestRevision && requestedTab == activeTab) { loading = false; } });
                return null;
            });
        } else if (activeTab == 6) {
            CommunityData active = manager.getActiveCommunity();
            if (active != null) {
                // Only the first visit waits; when applications or listings are already held, the
                // old panels stay visible during the refresh.
                loading = applications.size() == 0 && marketListings.size() == 0;
                // Each management fetch records its own success or failure, then turns failure
                // into a null value. allOf below therefore completes normally once all four
                // finish, and getNow returns null for the failed ones.
                java.util.concurrent.CompletableFuture<JsonArray> applicationsFuture = manager.getApi().fetchApplications(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("applications"); else manager.recordReadFailure("applications", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture<JsonArray> listingsFuture = manager.getApi().fetchMarket(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("market-listings"); else manager.recordReadFailure("market-listings", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture<JsonArray> ordersFuture = manager.getApi().fetchMarketOrders(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("market-orders"); else manager.recordReadFailure("market-orders", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture<JsonArray> auditFuture = manager.getApi().fetchAudit(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("audit"); else manager.recordReadFailure("audit", error);
                }).exceptionally(ignored -> null);
                // One callback applies the four results together.
                java.util.concurrent.CompletableFuture.allOf(applicationsFuture, listingsFuture, ordersFuture, auditFuture).whenComplete((ignored, error) -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        CommunityData current = manager.getActiveCommunity();
                        // The active community must be unchanged, in addition to the revision and
                        // tab checks.
                        if (request != dataRequestRevision || requestedTab != activeTab || current == null || !active.id.equals(current.id)) return;
                        JsonArray loadedApplications = applicationsFuture.getNow(null);
                        JsonArray loadedListings = listingsFuture.getNow(null);
                        JsonArray loadedOrders = ordersFuture.getNow(null);
                        JsonArray loadedAudit = auditFuture.getNow(null);
                        // A null result keeps that array's previous contents.
                        if (loadedApplications != null) applications = loadedApplications;
                        if (loadedListings != null) marketListings = loadedListings;
                        if (loadedOrders != null) marketOrders = loadedOrders;
                        if (loadedAudit != null) auditEntries = loadedAudit;
                        loading = false;
                    });
                });
            } else {
                loading = false;
            }
        }
    }


    /**
     * Draws the hub: dimmed backdrop, panel with treasury header, tab sidebar and close button,
     * then either the channel deletion confirmation alone or the selector, the active tab, the
     * sync warning and at most one overlay.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {

        // Fills the whole screen itself; method_25420 is overridden empty.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);

        CommunityData active = manager.getActiveCommunity();
        ItemManager im = ItemManager.get();
        double currentPrice = im.getCurrentPrice();

        String treasuryText = null;
        if (active != null) {
            // Both branches copy the current balances; the comparison only records which community
            // they came from.
            if (!active.id.equals(lastTreasuryCommunityId)) {
                lastTreasuryCommunityId = active.id;
                lastKnownLwcTreasury = active.lwcTreasuryBalance;
                lastKnownLwrcTreasury = active.lwrcTreasuryBalance;
            } else {
                lastKnownLwcTreasury = active.lwcTreasuryBalance;
                lastKnownLwrcTreasury = active.lwrcTreasuryBalance;
            }

            double displayLwc = lastKnownLwcTreasury;
            double displayLwrc = lastKnownLwrcTreasury;
            
            // Prices of 0 or below count as 1. With 2.5 LWC at a price of 1200 the header shows ≈
            // 3,000 P$.
            double pEquiv = displayLwc * (currentPrice > 0 ? currentPrice : 1.0);
            double rewardPEquiv = displayLwrc * (currentPrice > 0 ? currentPrice : 1.0);
            
            // %,.0f groups thousands with commas and drops decimals for the P$ estimates.
            treasuryText = String.format(Locale.US, "%.4f LWC (≈ %,.0f P$) | %.4f LWRC (≈ %,.0f P$)", 
                    displayLwc, pEquiv, displayLwrc, rewardPEquiv);
        }

        // The shop tab shows no treasury line in the header.
        if (activeTab == 8) {
            // No treasury line in the header on the shop tab
            treasuryText = null;
        }
        LeagueUI.panel(ctx, px, py, panelW, panelH, headerH, 1.0f);
        // Same rectangle as the first test in method_25402, which closes the screen.
        boolean hovCloseHub = mx >= px + panelW - 20 && mx <= px + panelW - 6 && my >= py + 6 && my <= py + 20;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px + panelW - 20, py + 6, 14, 14, 4, hovCloseHub ? 0xCCEF4444 : 0x40EF4444, 0xFFEF4444, 1);
        ctx.method_25300(field_22793, "§f✕", px + panelW - 13, py + 8, 0xFFFFFFFF);
        ctx.method_25294(px + sidebarW, py + headerH, px + sidebarW + 1, py + panelH, 0xFF24344D);
        LeagueUI.header(ctx, field_22793, px, py, panelW, "HUB COMMUNAUTAIRE", treasuryText, 1.0f);

        boolean hasComm = !manager.getMyCommunities().isEmpty();
        boolean en = LanguageUtil.isEnglish();
        // The tab list depends on whether the player belongs to any community. method_25402 builds
        // the same list, row height and row positions, so clicks land on the drawn rows.
        List<Integer> tabIds = CommunityHubNavigation.tabs(hasComm);
        int navH = CommunityHubNavigation
                .rowHeight(panelH - headerH - 32, tabIds.size());
        for (int i = 0; i < tabIds.size(); i++) {
            int ny = CommunityHubNavigation.rowY(py + headerH + 2, navH, i);
            // Compares tab ids, not indices, because the list can leave tabs out.
            boolean selected = activeTab == tabIds.get(i);
            // Half-open bounds, the same as the click test, so adjacent rows never both highlight.
            boolean hovered = mx >= px + 8 && mx < px + sidebarW - 8
                    && my >= ny && my < ny + navH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 8, ny, sidebarW - 16,
                    navH, 4, selected ? 0xFF1E2D44 : hovered ? 0xFF17243A : 0,
                    selected ? 0xFF38BDF8 : 0x0038BDF8, 1);
            // Labels are clipped to sidebarW - 24 px.
            ctx.method_51433(field_22793, field_22793.method_27523(
                    navigationLabel(tabIds.get(i), en), sidebarW - 24), px + 12,
                    ny + (navH - 9) / 2, selected ? 0xFFFFFFFF : 0xFF94A3B8, false);
        }

        // QUIT BUTTON in sidebar
        int qX = px + 8, qY = py + panelH - 24, qW = sidebarW - 16, qH = 18;
        // The bottom button closes the hub through method_25419 in method_25402; it sends no
        // community request.
        boolean qHov = mx >= qX && mx <= qX + qW && my >= qY && my <= qY + qH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, qX, qY, qW, qH, 5, qHov ? 0x40EF4444 : 0x20EF4444, qHov ? 0xFFFF6B6B : 0x80EF4444, 1);
        ctx.method_25300(field_22793, (qHov ? "§f§l" : "§c") + "✕ " + (en ? "Leave" : "Quitter"), qX + qW / 2, qY + 5, 0xFFFFFFFF);

        // The deletion confirmation replaces the content and every other overlay for this frame,
        // and super.method_25394 is skipped as well.
        if (pendingChannelDeletion != null) {
            renderDeletionConfirmation(ctx, mx, my);
            return;
        }

        int contentX = px + sidebarW + 15;
        int contentY = py + headerH + 10;
        // Content width leaves 15 px on each side of the area right of the sidebar.
        int contentW = panelW - sidebarW - 30;

        // When the selector is shown, content moves 25 px down; the click, scroll and drag
        // handlers add the same offset.
        if (shouldShowSelector()) {
            renderCommunitySelector(ctx, contentX, contentY - 5, contentW, mx, my);
            contentY += 25;
        }

        // Cases use raw tab ids. The shop panel gets the height left down to 10 px above the panel
        // bottom.
        switch (activeTab) {
            case 0 -> renderHome(ctx, contentX, contentY, contentW, mx, my);
            case 1 -> renderCommunity(ctx, contentX, contentY, contentW, mx, my);
            case 2 -> renderBrowse(ctx, contentX, contentY, contentW, mx, my);
            case 3 -> renderSocial(ctx, contentX, contentY, contentW, mx, my);
            case 4 -> renderLeaderboard(ctx, contentX, contentY, contentW, mx, my);
            case 5 -> renderTechnology(ctx, contentX, contentY, contentW, mx, my);
            case 6 -> renderManagement(ctx, contentX, contentY, contentW, mx, my);
            case 7 -> renderProgression(ctx, contentX, contentY, contentW, mx, my);
            case 8 -> shopPanel.render(ctx, contentX, contentY, contentW, py + panelH - 10 - contentY, mx, my);
        }

        // Any recorded read failure shows a compact warning; hovering it shows the failure text as
        // a tooltip.
        String readFailure = manager.recentReadFailure();
        if (!readFailure.isBlank()) {
            String label = LanguageUtil.isEnglish()
                    ? "⚠ Community sync incomplete"
                    : "⚠ Synchronisation communauté incomplète";
            // The badge is at most contentW wide and is anchored at the panel's bottom-right
            // corner.
            int warningW = Math.min(contentW,
                    field_22793.method_1727(label) + 14);
            int warningX = px + panelW - warningW - 8;
            int warningY = py + panelH - 19;
            ModernRenderer.drawRoundedRectWithBorder(ctx, warningX, warningY,
                    warningW, 14, 4, 0xE03B1015, 0xFFEF4444, 1);
            ctx.method_25300(field_22793, label,
                    warningX + warningW / 2, warningY + 3, 0xFFFFC9C9);
            if (mx >= warningX && mx <= warningX + warningW
                    && my >= warningY && my <= warningY + 14) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("§c" + readFailure), mx, my);
            }
        }

        // Overlay Modals
        if (selectedMember != null) {
            // Overlay priority: member menus, then the join confirmation, then channel creation,
            // then the donate modal. Only one is drawn per frame.
            if (showingRoleMenu) renderRoleMenu(ctx, mx, my);
            else renderMemberActions(ctx, mx, my);
        } else if (pendingJoin != null) {
            renderJoinConfirmation(ctx, mx, my);
        } else if (pendingChannelCreationParent != null) {
            renderChannelCreationModal(ctx, mx, my);
        } else {

            if (showingDonateModal) renderDonateModal(ctx, mx, my);
        }

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * True while any overlay is open; render methods use it to switch off hover highlights beneath
     * it.
     */
    private boolean isModalOpen() {
        return showingDonateModal || selectedMember != null || pendingJoin != null || pendingChannelCreationParent != null || pendingChannelDeletion != null;
    }

    /**
     * Draws the role list for selectedMember. The push at the start and the pop at the end keep
     * the offset given to method_46416 local to this overlay.
     */
    private void renderRoleMenu(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        // A 130×110 box centred on the screen; the four role rows start 26 px below its top and
        // are 19 px apart.
        int menuW = 130, menuH = 110;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 10, 0xFF0B1019, 0x5038BDF8, 1);
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, en ? "§6✦ §f§lCOMMUNITY ROLE" : "§6✦ §f§lRÔLE DE COMMUNAUTÉ", menuX + menuW / 2, menuY + 10, 0xFFFFFFFF);

        // Role ids that the click handler sends to updateMemberRole; the labels array below is
        // index-aligned with it.
        String[] roles = {"adjoint", "responsable", "moderateur", "membre"};
        String[] roleLabels = en ? 
            new String[]{"§6Deputy", "§aManager", "§bModerator", "§7Member"} : 
            new String[]{"§6Adjoint", "§aResponsable", "§bModérateur", "§7Membre"};

        int by = menuY + 26;
        for (int i = 0; i < roles.length; i++) {
            boolean hov = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
            ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hov ? 0x6038BDF8 : 0x201E293B, hov ? 0xFF38BDF8 : 0x3038BDF8, 1);
            ctx.method_25300(field_22793, roleLabels[i], menuX + menuW / 2, by + 4, 0xFFFFFFFF);
            by += 19;
        }
        ctx.method_51448().method_22909();
    }

    /**
     * Selector tabs are community, social, technology, management, progression and shop. It needs
     * at least one community and is hidden in preview.
     */
    private boolean shouldShowSelector() {
        return (activeTab == 1 || activeTab == 3 || activeTab == 5 || activeTab == 7 || activeTab == 8 || activeTab == 6)
                && !manager.getMyCommunities().isEmpty() && previewCommunity == null;
    }

    /**
     * Places channelNameField inside the modal each frame and draws it directly, with an access
     * button and Create/Cancel buttons below.
     */
    private void renderChannelCreationModal(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        int menuW = 170, menuH = 115;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 10, 0xFF0B1019, 0x5038BDF8, 1);
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, en ? "§6✦ §f§lNEW CHANNEL" : "§6✦ §f§lNOUVEAU CANAL", menuX + menuW / 2, menuY + 10, 0xFFFFFFFF);

        channelNameField.method_46421(menuX + 10);
        channelNameField.method_46419(menuY + 26);
        channelNameField.method_25358(menuW - 20);
        channelNameField.method_1862(true);
        channelNameField.method_25394(ctx, mx, my, 0);

        int by = menuY + 48;
        // A role shows capitalised with a plus sign appended, so moderateur becomes Moderateur+.
        String roleDisp = selectedChannelRole == null ? (en ? "Public" : "Public") : 
                (selectedChannelRole.substring(0,1).toUpperCase() + selectedChannelRole.substring(1) + "+");
        boolean hovRole = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovRole ? 0x6022C55E : 0x2015803D, hovRole ? 0xFF22C55E : 0x4022C55E, 1);
        ctx.method_25300(field_22793, (en ? "§7Access: §f" : "§7Accès : §f") + roleDisp, menuX + menuW / 2, by + 4, 0xFFFFFFFF);

        by += 22;
        // Create and Cancel each take half the width minus 15 px; with a 170 px box that is 70 px
        // each.
        boolean hovConfirm = mx >= menuX + 10 && mx <= menuX + menuW / 2 - 5 && my >= by && my <= by + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW / 2 - 15, 18, 5, hovConfirm ? 0xDD16A34A : 0xAA15803D, 0xFF22C55E, 1);
        ctx.method_25300(field_22793, en ? "§a§lCreate" : "§a§lCréer", menuX + 10 + (menuW / 2 - 15) / 2, by + 5, 0xFFFFFFFF);

        boolean hovCancel = mx >= menuX + menuW / 2 + 5 && mx <= menuX + menuW - 10 && my >= by && my <= by + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + menuW / 2 + 5, by, menuW / 2 - 15, 18, 5, hovCancel ? 0xDDC2410C : 0xAA9A3412, 0xFFEA580C, 1);
        ctx.method_25300(field_22793, en ? "§c§lCancel" : "§c§lAnnuler", menuX + menuW / 2 + 5 + (menuW / 2 - 15) / 2, by + 5, 0xFFFFFFFF);

        ctx.method_51448().method_22909();
    }

    /**
     * Four stacked actions for selectedMember, 20 px apart from 26 px below the top: change role,
     * kick, transfer ownership and cancel.
     */
    private void renderMemberActions(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        int menuW = 150, menuH = 130;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 10, 0xFF0B1019, 0x5038BDF8, 1);
        // The member's username is the menu title.
        ctx.method_25300(field_22793, "§b" + selectedMember.username, menuX + menuW / 2, menuY + 10, 0xFFFFFFFF);
        boolean en = LanguageUtil.isEnglish();
        int by = menuY + 26;
        boolean hovRole = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovRole ? 0x600284C7 : 0x200369A1, hovRole ? 0xFF38BDF8 : 0x3038BDF8, 1);
        ctx.method_25300(field_22793, en ? "§bChange Role" : "§bChanger Rôle", menuX + menuW / 2, by + 4, 0xFFFFFFFF);
        by += 20;
        boolean hovKick = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovKick ? 0x60DC2626 : 0x20991B1B, hovKick ? 0xFFEF4444 : 0x40EF4444, 1);
        ctx.method_25300(field_22793, en ? "§c§lKICK" : "§c§lEXCLURE", menuX + menuW / 2, by + 4, 0xFFFFFFFF);
        by += 20;
        boolean hovTransfer = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovTransfer ? 0x60D97706 : 0x20B45309, hovTransfer ? 0xFFF59E0B : 0x40F59E0B, 1);
        ctx.method_25300(field_22793, en ? "§6Transfer Ownership" : "§6Transférer propriété", menuX + menuW / 2, by + 4, 0xFFFFFFFF);
        by += 20;
        boolean hovClose = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovClose ? 0x4064748B : 0x15334155, 0x30475569, 1);
        ctx.method_25300(field_22793, en ? "§8Cancel" : "§8Annuler", menuX + menuW / 2, by + 4, hovClose ? 0xFFFFFFFF : 0xFFAAAAAA);
        ctx.method_51448().method_22909();
    }

    /**
     * The pending community's type picks the text: apply asks to send an application, invite shows
     * a closed community with only a close button, and anything else asks to join.
     */
    private void renderJoinConfirmation(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        int cw = 210, ch = 105;
        int cx = (this.field_22789 - cw) / 2, cy = (this.field_22790 - ch) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cw, ch, 10, 0xFF0B1019, 0xFFA855F7, 1);
        boolean en = LanguageUtil.isEnglish();
        String title = "CONFIRMATION";
        // Matched in lower case, so APPLY and apply behave the same.
        String body = switch (pendingJoin.type.toLowerCase()) {
            case "apply" -> en ? "Send an application?" : "Envoyer une candidature ?";
            case "invite" -> en ? "Private community (Invite only)" : "Communauté privée (Invite)";
            default -> en ? "Join this community?" : "Rejoindre cette communauté ?";
        };
        ctx.method_25300(field_22793, "§d✦ §f§l" + title, cx + cw / 2, cy + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§7" + pendingJoin.name, cx + cw / 2, cy + 28, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§f" + body, cx + cw / 2, cy + 48, 0xFFFFFFFF);
        // Invite-only communities get a single close button instead of yes/no.
        if (!"invite".equalsIgnoreCase(pendingJoin.type)) {
            boolean hovYes = mx >= cx + 16 && mx <= cx + 96 && my >= cy + 70 && my <= cy + 88;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 16, cy + 70, 80, 18, 5, hovYes ? 0xDD16A34A : 0xAA15803D, 0xFF22C55E, 1);
            ctx.method_25300(field_22793, en ? "§a§lYES" : "§a§lOUI", cx + 56, cy + 75, 0xFFFFFFFF);
            boolean hovNo = mx >= cx + 114 && mx <= cx + 194 && my >= cy + 70 && my <= cy + 88;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 114, cy + 70, 80, 18, 5, hovNo ? 0xDDC2410C : 0xAA9A3412, 0xFFEA580C, 1);
            ctx.method_25300(field_22793, en ? "§c§lNO" : "§c§lNON", cx + 154, cy + 75, 0xFFFFFFFF);
        } else {
            boolean hovClose = mx >= cx + 55 && mx <= cx + 155 && my >= cy + 70 && my <= cy + 88;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 55, cy + 70, 100, 18, 5, hovClose ? 0x4064748B : 0x20334155, 0x30475569, 1);
            ctx.method_25300(field_22793, en ? "CLOSE" : "FERMER", cx + 100, cy + 75, 0xFFFFFFFF);
        }
        ctx.method_51448().method_22909();
    }

    /**
     * Sidebar labels by tab id; an unknown id gets an empty label.
     */
    private static String navigationLabel(int tab, boolean en) {
        return switch (tab) {
            case 0 -> en ? "Home" : "Accueil";
            case 1 -> en ? "Community" : "Communauté";
            case 2 -> en ? "Explore" : "Explorer";
            case 3 -> "Social";
            case 4 -> en ? "Leaderboard" : "Classement";
            case 5 -> en ? "Technology" : "Technologie";
            case 6 -> en ? "Management" : "Gestion";
            case 7 -> "Progression";
            case 8 -> "Shop";
            default -> "";
        };
    }

    /**
     * Draws one chip per community of the player, using widths from communitySelectorWidths. A
     * chip of width 0 is skipped without advancing x, and the active community is drawn bold in
     * its own colour.
     */
    private void renderCommunitySelector(class_332 ctx, int x, int y, int w, int mx, int my) {
        List<CommunityData> comms = manager.getMyCommunities();
        List<Integer> widths = communitySelectorWidths(comms, w);
        int curX = x;
        for (int i = 0; i < comms.size(); i++) {
            CommunityData c = comms.get(i);
            int txtW = widths.get(i);
            // A zero width means the community does not fit in the row
            if (txtW > 0) {
                boolean active = manager.getActiveCommunity() != null
                        && Objects.equals(manager.getActiveCommunity().id, c.id);
                // Hover is suppressed while an overlay is open.
                boolean hov = !isModalOpen() && mx >= curX && mx <= curX + txtW && my >= y && my <= y + 18;
                int communityColor = opaqueCommunityColor(c);
                // Backgrounds and borders use the community colour with alpha 85, 53 or 160
                // depending on state.
                int bg = active ? alphaColor(communityColor, 85) : hov ? alphaColor(communityColor, 53) : 0x300F172A;
                int border = active ? communityColor
                        : hov ? alphaColor(communityColor, 160) : alphaColor(communityColor, 85);
                ModernRenderer.drawRoundedRectWithBorder(ctx, curX, y, txtW, 18, 5, bg, border, 1);
                // Names are clipped 8 px inside the chip, with at least 1 px so the width stays
                // positive.
                String label = field_22793.method_27523(c.name == null ? "" : c.name, Math.max(1, txtW - 8));
                ctx.method_25300(field_22793, (active ? "§l" : "") + label, curX + txtW / 2, y + 5,
                        active ? communityColor : 0xFFE2E8F0);
                // x advances by the chip width plus a 6 px gap, only for drawn chips.
                curX += txtW + 6;
            }
        }
    }

    /**
     * Returns the chip widths for the selector and recomputes them only when the inputs change.
     * The hash folds each community's id and name in with a multiplier of 31, so a rename usually
     * changes it and triggers a recompute.
     */
    private List<Integer> communitySelectorWidths(List<CommunityData> communities, int width) {
        // Reuse the cached layout while the width and the community ids/names are unchanged
        int hash = 1;
        // The fold is order-sensitive, so reordering the same communities usually changes the hash
        // too.
        for (CommunityData community : communities) {
            hash = 31 * hash + Objects.hashCode(community == null ? null : community.id);
            hash = 31 * hash + Objects.hashCode(community == null ? null : community.name);
        }
        // A matching hash, width and count reuse the cached list instead of measuring text again
        // each frame.
        if (width == this.selectorLayoutWidth && hash == this.selectorLayoutHash
                && this.selectorLayoutWidths.size() == communities.size()) {
            return this.selectorLayoutWidths;
        }
        // Preferred width is the text width plus 16 px; CommunityHubNavigation.selectorWidths then
        // fits them into the row.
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

    /**
     * Switches the active community from a selector chip. It is ignored while a switch is pending
     * or when the chip is already active. The view is cleared and reloaded at once; if the manager
     * later rejects the switch, the view is reset and reloaded again and the player is told why.
     */
    private void selectCommunityFromSelector(CommunityData selected) {
        if (selected == null || selected.id == null || selected.id.isBlank() || this.field_22787 == null) {
            return;
        }
        // A pending switch blocks further chip clicks until the manager reports it settled.
        if (this.manager.isActiveSelectionPending()) {
            return;
        }
        CommunityData current = this.manager.getActiveCommunity();
        if (current != null && selected.id.equals(current.id)) {
            return;
        }
        // Incremented before the call so the callback can tell whether a later selection
        // superseded it.
        final long selection = ++this.communitySelectionRevision;
        CompletableFuture<CommunityData> confirmation = this.manager.selectActiveCommunity(selected);
        // Runs after selectActiveCommunity returns, so loadTabData below reads whichever community
        // the manager now reports as active.
        this.resetCommunityScopedView();
        this.loadTabData();
        confirmation.whenComplete((confirmed, error) -> {
            if (this.field_22787 == null) {
                return;
            }
            this.field_22787.execute(() -> {
                // Ignore results of a selection that has since been superseded
                if (selection != this.communitySelectionRevision) {
                    return;
                }
                // Only a failure needs action; on success the view is already loaded for the new
                // community.
                if (error != null) {
                    this.resetCommunityScopedView();
                    this.loadTabData();
                    this.sendNotification((LanguageUtil.isEnglish() ? "\u00a7cCommunity switch rejected: " : "\u00a7cChangement de communauté refusé : ") + this.communityErrorMessage(error));
                }
            });
        });
    }

    /**
     * Drops everything tied to the previous community. Bumping dataRequestRevision makes in-flight
     * tab answers return without effect; data and branch selection are emptied, scrolls reset, and
     * loading is set so renderers show their loading text.
     */
    private void resetCommunityScopedView() {
        ++this.dataRequestRevision;
        this.communityExpertise = new ArrayList<>();
        this.expertiseCommunityId = "";
        this.communityQuests = new JsonArray();
        this.communityProgression = new JsonObject();
        this.applications = new JsonArray();
        this.marketListings = new JsonArray();
        this.marketOrders = new JsonArray();
        this.auditEntries = new JsonArray();
        // The branch view and node selection reset because another community can have different
        // levels.
        this.selectedBranchDomain = null;
        this.selectedTechDomain = null;
        this.selectedTechLevel = 0;
        this.socialScroll = 0.0;
        this.socialMembersScroll = 0.0;
        this.expertiseScroll = 0.0;
        this.techProgressScroll = 0.0;
        this.memberScroll = 0.0;
        // Blank forces the header to re-seed its treasury values on the next draw.
        this.lastTreasuryCommunityId = "";
        this.loading = true;
        // The shop panel is asked to refresh for the new community.
        this.shopPanel.refreshSoon();
    }

    /**
     * Home tab: a card with the five communities that have the most members, a creation card and
     * an information card with wrapped text.
     */
    private void renderHome(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en = LanguageUtil.isEnglish();
        // The top card takes 55 % of the width; the creation card gets the rest minus an 8 px gap.
        int cardW = (int) (w * 0.55);
        int cardH = 96;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, cardW, cardH, 8, -15788246, 809025016, 1);
        ctx.method_25303(this.field_22793, "\u00a76\ud83c\udfc6 \u00a7f\u00a7l" + (en ? "TOP COMMUNITIES" : "TOP COMMUNAUT\u00c9S"), x + 10, y + 8, -1);
        // Loading text only while nothing is held.
        if (this.browsedCommunities.isEmpty() && this.loading) {
            ctx.method_25300(this.field_22793, "\u00a77" + (en ? "Loading\u2026" : "Chargement\u2026"), x + cardW / 2, y + 45, -5592406);
        } else {
            // Sorted by descending member count from the browse list, keeping 5.
            List<CommunityData> sorted = this.browsedCommunities.stream().sorted((a, b) -> Integer.compare(b.membersCount, a.membersCount)).limit(5L).collect(Collectors.toList());
            if (sorted.isEmpty()) {
                ctx.method_25300(this.field_22793, "\u00a77" + (en ? "No community yet." : "Aucune communaut\u00e9 pour l'instant."), x + cardW / 2, y + 45, -5592406);
            } else {
                int cy = y + 24;
                int rank = 1;
                for (CommunityData c : sorted) {
                    // Ranks 1 to 3 get their own prefix colours; later ranks share one.
                    String rankPrefix = rank == 1 ? "\u00a7e1. " : (rank == 2 ? "\u00a7f2. " : (rank == 3 ? "\u00a763. " : "\u00a78" + rank + ". "));
                    ctx.method_51433(this.field_22793, rankPrefix, x + 12, cy, -1, false);
                    int curRowX = x + 12 + this.field_22793.method_1727(rankPrefix);
                    renderMiniBanner(ctx, c, curRowX, cy - 1, 10);
                    curRowX += 13;
                    // Tags keep only ASCII letters and digits in upper case, so ab-c! becomes ABC;
                    // a tag that ends up empty is not drawn.
                    String publicTag = c.tag == null ? "" : c.tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
                    if (!publicTag.isBlank()) {
                        int tagColor = opaqueCommunityColor(c);
                        String tagText = "[" + publicTag + "] ";
                        ctx.method_51433(this.field_22793, tagText, curRowX, cy, tagColor, false);
                        curRowX += this.field_22793.method_1727(tagText);
                    }
                    // Plural from 2 members, singular for 0 or 1.
                    String memStr = "\u00a7b" + c.membersCount + " \u00a77" + (en ? c.membersCount > 1 ? "members" : "member" : (c.membersCount > 1 ? "membres" : "membre"));
                    int memW = this.field_22793.method_1727(memStr);
                    // Name room is what remains between the tag and the member count, 6 px apart.
                    // Names are shortened only when more than 20 px are left, otherwise drawn
                    // whole.
                    int maxNameW = x + cardW - 10 - curRowX - memW - 6;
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
        // The CREATE button spans 12 px inside the right card, from 62 to 84 px below the top.
        boolean hovCreate = mx >= crX + 12 && mx <= crX + crW - 12 && my >= y + 62 && my <= y + 84;
        ModernRenderer.drawRoundedRectWithBorder(ctx, crX + 12, y + 62, crW - 24, 22, 6, hovCreate ? -8635667 : -9623335, -4160260, 1);
        ctx.method_25300(this.field_22793, "\u00a7f\u00a7l\u2726 " + (en ? "CREATE" : "CR\u00c9ER"), crX + crW / 2, y + 68, -1);
        int infoY = y + cardH + 8;
        // The information card fills the panel down to 10 px above its bottom.
        int infoH = this.panelH - (infoY - py) - 10;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, infoY, w, infoH, 8, -15788246, 809025016, 1);
        ctx.method_25303(this.field_22793, "\u00a7b\u2726 \u00a7f\u00a7l" + (en ? "VELNEZA COMMUNITIES" : "LES COMMUNAUT\u00c9S VELNEZA"), x + 12, infoY + 10, -1);
        String desc = en
            ? "Communities are the beating heart of VelneZa! Team up with other trainers to level up together, unlock exclusive technologies, trade items on the secured market, and conquer global leaderboards. Create your own group or explore existing communities to start the journey."
            : "Les communaut\u00e9s sont le c\u0153ur battant de VelneZa ! Regroupez-vous avec d'autres dresseurs pour progresser ensemble, d\u00e9bloquer des technologies exclusives, \u00e9changer des objets sur le march\u00e9 s\u00e9curis\u00e9 et dominer les classements mondiaux. Cr\u00e9ez votre groupe ou explorez les communaut\u00e9s existantes pour d\u00e9buter l'aventure.";
        // The description wraps to the card width minus 24 px; lines are 12 px apart and are not
        // clipped.
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(desc), w - 24);
        int ly = infoY + 26;
        for (class_5481 line : lines) {
            ctx.method_51430(this.field_22793, line, x + 12, ly, -3418655, false);
            ly += 12;
        }
    }

    /**
     * Community view, for the preview community when there is one and the active community
     * otherwise. It draws a banner with glow, name, tag, level bar and description, then a left
     * panel with four sub-tabs and a right panel with expertise or technology rows.
     */
    private void renderCommunity(class_332 ctx, int x, int y, int w, int mx, int my) {
        CommunityData c = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
        if (c == null) {
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§7Loading…" : "§7Chargement…",
                    x + w / 2, y + 50, 0xFFAAAAAA);
            return;
        }
        // Fetch preview members (once per preview community)
        if (previewCommunity != null && !c.id.equals(previewMembersCommunityId) && previewMembers.isEmpty()) {
            previewMembersCommunityId = c.id;
            previewMembersLoading = true;
            manager.getApi().fetchMembers(c.id).thenAccept(members -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    // Applied only if the same community is still previewed.
                    if (previewCommunity != null && c.id.equals(previewCommunity.id)) {
                        previewMembers = sortedMembers(members);
                        previewMembersLoading = false;
                        manager.clearReadFailure("preview-members");
                    }
                });
            }).exceptionally(error -> {
                manager.recordReadFailure("preview-members", error);
                if (field_22787 != null) field_22787.execute(() -> previewMembersLoading = false);
                return null;
            });
        }

        // ── HEADER BANNER ──
        int textOff = 65; // Text offset for name/desc

        // Précharger la description pour la word-wrapper
        String desc = (c.description != null && !c.description.trim().isEmpty())
                ? c.description
                : (LanguageUtil.isEnglish() ? "§8No description." : "§8Aucune description.");
        // The description wraps to the banner text width, w minus the 65 px text offset and 14 px
        // of padding; method_25402 uses the same contentW - 79 to find the banner height.
        List<class_5481> descLines = field_22793.method_1728(
                class_2561.method_43470(desc), w - textOff - 14);
        int numLines = Math.min(5, descLines.size()); // max 5 lignes de description
        // Banner height grows 10 px per description line: 3 lines give 60 + 30 = 90 px.
        int bannerH = 60 + numLines * 10;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, bannerH, 10,
                0xFF0F172A, 0x3538BDF8, 1);

        // -- Epic Banner Display --
        int banX = x + 10, banY = y + 6;
        // The 48 px banner square starts 10 px from the left edge and 6 px from the top.
        int displaySize = 48; // 48x48
        
        // Halo (Glow effect behind banner) - animated from level 50
        long time = System.currentTimeMillis();
        // breathe moves between 0 and 1 with a period of about 2.1 s, 2π / 0.003 ms.
        float breathe = (float)Math.sin(time * 0.003) * 0.5f + 0.5f;
        int glowColor;
        // The glow colour steps up every 10 levels; from level 50 the hue cycles once every 3000
        // ms.
        if (c.level >= 50) {
            float hue = (float)(time % 3000) / 3000f;
            // The OR sets the alpha byte so the rainbow colour is opaque.
            glowColor = Color.HSBtoRGB(hue, 0.8f, 1.0f) | 0xFF000000;
        } else if (c.level >= 40) {
            glowColor = 0xFFFFB830;
        } else if (c.level >= 30) {
            glowColor = 0xFFD166FF;
        } else if (c.level >= 20) {
            glowColor = 0xFF7DD3FC;
        } else if (c.level >= 10) {
            glowColor = 0xFF10B981;
        } else {
            glowColor = 0xFF94A3B8;
        }
        
        for (int i = 1; i <= 3; i++) {
            // Three outlines, 1 to 3 px outside the banner, fade outwards: alpha is 0.35 / i times
            // 0.4 to 1.0, so layer 1 peaks at 0.35 and layer 3 dips to about 0.047.
            float layerAlpha = (0.35f / i) * (0.4f + breathe * 0.6f);
            int layerColor = LeagueUI.applyAlpha(glowColor, layerAlpha);
            ModernRenderer.drawRoundedRectWithBorder(ctx, banX - i, banY - i, displaySize + i * 2, displaySize + i * 2, 6, 0, layerColor, 1);
        }

        CommunityBannerRenderer.draw(ctx, c.bannerData, banX, banY, displaySize, opaqueCommunityColor(c));

        // Nom + tag sur la même ligne (tag affiché en couleur commu)
        String publicTag = c.tag == null ? "" : c.tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // The tag reuses the community colour with full alpha.
        int tagColor = opaqueCommunityColor(c);
        ctx.method_51433(field_22793, "§f§l" + c.name, x + textOff, y + 8, 0xFFFFFFFF, false);
        if (!publicTag.isBlank()) {
            // The tag starts 5 px after the bold name, measured with the name's formatting prefix
            // included.
            int tagX = x + textOff + field_22793.method_1727("§f§l" + c.name) + 5;
            ctx.method_51433(field_22793, "[" + publicTag + "]", tagX, y + 8, tagColor, false);
        }
        // Edit button — top-right corner
        if (previewCommunity == null && canEditCommunityProfile()) {
            // The Edit box is 76×14, 86 px from the right and 27 px from the top; method_25402
            // tests the same box to open the profile editor.
            boolean hovEdit = mx >= x+w-86 && mx <= x+w-10 && my >= y+27 && my <= y+41;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x+w-86, y+27, 76, 14, 4,
                    hovEdit ? alphaColor(tagColor, 85) : 0x301E293B, tagColor, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§fEdit" : "§fModifier",
                    x + w - 48, y + 30, 0xFFFFFFFF);
        }
        // Close button — preview mode only, top-right corner
        if (previewCommunity != null) {
            // The preview close button sits at the top-right of the banner; method_25402 tests the
            // same box using contentY.
            int closeBtnW = 75, closeBtnH = 18;
            int closeBtnX = x + w - closeBtnW - 8, closeBtnY = y + 7;
            boolean hovClose = !isModalOpen() && mx >= closeBtnX && mx <= closeBtnX + closeBtnW && my >= closeBtnY && my <= closeBtnY + closeBtnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, closeBtnX, closeBtnY, closeBtnW, closeBtnH, 5,
                    hovClose ? 0xDDDC2626 : 0xAA991B1B, 0xFFEF4444, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§f✕ Close" : "§f✕ Fermer",
                    closeBtnX + closeBtnW / 2, closeBtnY + 5, 0xFFFFFFFF);
        }
        // Niveau + Backend XP progress bar
        int generalCap = resolveCommunityGeneralCap(c);
        // Capped means a finite cap that the level has reached: level 30 with cap 30 is capped,
        // while an unlimited cap is not.
        boolean generalCapped = !CommunityProgressionCapPolicy.isUnlimitedCap(generalCap) && c.level >= generalCap;
        String capStr = CommunityProgressionCapPolicy.formatCapDisplay(generalCap);
        ctx.method_51433(field_22793, (LanguageUtil.isEnglish() ? "§7Level " : "§7Niveau ") + c.level + " §8/ " + capStr, x + textOff, y + 20, 0xFFAAAAAA, false);
        // Barre compacte, sans toucher le bouton d'édition.
        int barW = Math.max(72, Math.min(140, w - textOff - 155));
        // barW, above, is clamped to 72–140 px; with w = 508 it is 140.
        int barH = 5;
        int barX = x + textOff;
        int barY = y + 33;
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF1E293B);
        if (generalCapped) {
            // Level capped: full bar, the XP bank is shown instead of progress.
            ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFFA855F7);
        } else if (c.xpToNext > 0) {
            // With barW 140, xp 250 and xpToNext 1000 the bar fills 35 px. min keeps XP above the
            // threshold inside the bar, and an xpToNext of 0 or less leaves it empty.
            int fillW = Math.min(barW, (int)((double)barW * c.xp / c.xpToNext));
            ctx.method_25294(barX, barY, barX + fillW, barY + barH, 0xFFA855F7);
        }
        // A capped community shows its XP bank instead of progress toward the next level.
        String xpLabel = generalCapped
                ? (LanguageUtil.isEnglish()
                        ? "XP bank: " + formatWholeNumber(c.xpBank) + " · Tier reached"
                        : "Banque XP : " + formatWholeNumber(c.xpBank) + " · Palier atteint")
                : formatWholeNumber(c.xp) + " / " + formatWholeNumber(c.xpToNext) + " XP";
        // The label is scaled between 0.78 and 0.58 to fit the space right of the bar.
        drawScaledTextLeft(ctx, "§7" + xpLabel,
            barX + barW + 8, barY - 2, Math.max(1, x + w - (barX + barW + 14)), 0xFF94A3B8, 0.78f, 0.58f);
        // Description — max 5 lignes, couleur grise atténuée
        int descY = y + 43;
        // At most 5 description lines are drawn, matching bannerH.
        for (int i = 0; i < numLines; i++) {
            ctx.method_51430(field_22793, descLines.get(i), x + textOff, descY, 0xFFCBD5E1, false);
            descY += 10;
        }

        // ── PANELS LAYOUT ──
        int contentY = y + bannerH + 8;
        // Both side panels fill the panel from below the banner to 10 px above its bottom.
        int contentH = panelH - (contentY - py) - 10;
        // The left panel is half the width minus 4 px, leaving an 8 px gap before the right panel.
        int leftW = w / 2 - 4;
        // Left panel background
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, contentY, leftW, contentH, 8,
                0xFF0F172A, 0x3038BDF8, 1);
        
        // Left side mini-tabs
        int navY = contentY + 6;
        int totalPillSpace = leftW - 12;
        int pillGap = 3;
        // Four pills share leftW - 12 px with three 3 px gaps, and leftover pixels go one each to
        // the first pills. With leftW 250 the strip is 238 px, the pills are 57 px and the first
        // one is 58.
        int pillW = (totalPillSpace - pillGap * 3) / 4;
        int extra = totalPillSpace - (pillW * 4 + pillGap * 3);
        String[] icons = {"🏠", "👥", "🔧", "🏆"};
        String[] tooltips = {LanguageUtil.isEnglish() ? "General" : "Général",
            LanguageUtil.isEnglish() ? "Members" : "Membres",
            LanguageUtil.isEnglish() ? "Tools & Perks" : "Outils & Avantages",
            LanguageUtil.isEnglish() ? "Global Rank" : "Classement & Rang"};
        // Records the hovered pill so its tooltip is drawn after all pills, on top of them.
        int hovSubIdx = -1, hovSubX = 0, curPillX = x + 6;
        for (int i = 0; i < 4; i++) {
            boolean active = communitySubTab == i;
            int curW = pillW + (i < extra ? 1 : 0);
            int tx = curPillX;
            boolean hov = mx >= tx && mx <= tx + curW && my >= navY && my <= navY + 16;
            if (hov) { hovSubIdx = i; hovSubX = tx + curW / 2; }
            int pBg = active ? 0xFF25334D : hov ? 0x401E293B : 0x200F172A;
            int pBrd = active ? 0xFF38BDF8 : hov ? 0x6038BDF8 : 0x2538BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, navY, curW, 16, 4, pBg, pBrd, 1);
            ctx.method_25300(field_22793, (active ? "§b§l" : hov ? "§f" : "§7") + icons[i], tx + curW / 2, navY + 4, 0xFFFFFFFF);
            // The active pill gets an underline 1 px above its bottom edge.
            if (active) ctx.method_25294(tx + 4, navY + 14, tx + curW - 4, navY + 15, 0xFF38BDF8);
            curPillX += curW + pillGap;
        }
        // Tooltip pill — affiché juste au-dessus de la pill survolée
        if (hovSubIdx >= 0) {
            String tip = tooltips[hovSubIdx];
            int tipW = field_22793.method_1727(tip) + 8;
            // The tooltip is centred on the hovered pill but clamped inside the left panel.
            int tipX = Math.max(x + 6, Math.min(x + leftW - tipW - 6, hovSubX - tipW / 2));
            int tipY = navY - 11;
            ModernRenderer.drawRoundedRectWithBorder(ctx, tipX, tipY, tipW, 11, 3,
                    0xF00A0D18, 0x6038BDF8, 1);
            ctx.method_25300(field_22793, "§b" + tip, tipX + tipW / 2, tipY + 2, 0xFFFFFFFF);
        }

        // content area
        int subY = navY + 26; // padding fixe sous les pills
        // Sub-tab 0 shows overview figures, 1 the members, 2 the perks derived from the level and
        // 3 a leaderboard excerpt.
        if (communitySubTab == 0) {
            // --- OVERVIEW ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Overview" : "Vue d'ensemble"), x + 12, subY, 0xFFFFFFFF, false);
            int ly = subY + 16;
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Active members: " : "Membres actifs : ") + "§e" + c.membersCount, x + 12, ly, 0xFFFFFFFF, false);
            // Keeps the part before the first space and the first T, so both timestamp styles show
            // only their date part. Without a creation time the same French fallback word shows in
            // both languages.
            String date = c.createdAt != null ? c.createdAt.split(" ")[0].split("T")[0] : "Inconnu";
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Founded: " : "Fondation : ") + "§f" + date, x + 12, ly + 14, 0xFFFFFFFF, false);
            // Only the LWC balance is shown here, with four decimals.
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Treasury: " : "Trésorerie : ") + "§6" + String.format(Locale.US, "%.4f LWC", c.lwcTreasuryBalance), x + 12, ly + 28, 0xFFFFFFFF, false);
        } else if (communitySubTab == 1) {
            // --- MEMBERS ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Members" : "Membres") + " §7(" + c.membersCount + ")", x + 12, subY, 0xFFFFFFFF, false);
            int thY = subY + 12;
            ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "MEMBER" : "JOUEUR"), x + 12, thY, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "ROLE" : "RÔLE"), x + leftW - 46, thY, 0xFF94A3B8, false);
            ctx.method_25294(x + 10, thY + 9, x + leftW - 10, thY + 10, 0x2038BDF8);
            int ly = thY + 13;
            // Preview members, or the manager's members when the shown community is the active
            // one; otherwise an empty list. sortedMembers sorts a copy.
            List<CommunityMember> members = sortedMembers(previewCommunity != null ? previewMembers : (manager.getActiveCommunity() != null && manager.getActiveCommunity().id.equals(c.id) ? manager.getMembers() : new ArrayList<>()));
            if (previewCommunity != null && previewMembersLoading) {
                ctx.method_51433(field_22793, "§7" + (LanguageUtil.isEnglish() ? "Loading members…" : "Chargement des membres…"), x + 12, ly + 6, 0xFFFFFFFF, false);
            } else if (members.isEmpty()) {
                ctx.method_51433(field_22793, "§7" + (LanguageUtil.isEnglish() ? "No members found." : "Aucun membre à afficher."), x + 12, ly + 6, 0xFFFFFFFF, false);
            } else {
                // Rows are 15 px: 20 members give 300 px, and with 120 px visible the scroll can
                // reach 180.
                int itemH = 15; int totalH = members.size() * itemH;
                if (memberScroll < 0) memberScroll = 0;
                int listBottom = contentY + contentH - 6;
                int effectiveListH = listBottom - ly;
                // Keeps the scroll within 0 and totalH - effectiveListH, and resets it to 0 when the
                // whole list fits, so a shorter list never stays scrolled past its end.
                if (totalH > effectiveListH) { if (memberScroll > totalH - effectiveListH) memberScroll = totalH - effectiveListH; } else { memberScroll = 0; }
                // Clips drawing to the member list area of the left panel.
                ctx.method_44379(x, ly, x + leftW, listBottom);
                int mLy = ly - (int) memberScroll;
                for (CommunityMember m : members) {
                    // Rows entirely outside the list are skipped.
                    if (mLy + itemH >= ly && mLy <= listBottom) {
                        boolean hovRow = mx >= x+8 && mx <= x+leftW-8 && my >= mLy-1 && my <= mLy+itemH-2;
                        if (hovRow) ModernRenderer.drawRoundedRect(ctx, x+8, mLy-1, leftW-16, itemH-1, 3, 0x2038BDF8);
                        int color = getMemberColor(m.role);
                        ctx.method_25294(x + 11, mLy + 4, x + 13, mLy + 8, color);
                        // Names are cut to leave 75 px for the role badge.
                        ctx.method_51433(field_22793, "§f" + ellipsis(m.username, leftW - 75), x + 17, mLy + 1, 0xFFFFFFFF, false);
                        String rTxt = roleLabel(m.role);
                        int rW = field_22793.method_1727(rTxt) + 6; int rX = x + leftW - rW - 10;
                        ModernRenderer.drawRoundedRectWithBorder(ctx, rX, mLy, rW, 11, 3, alphaColor(color, 32), alphaColor(color, 80), 1);
                        ctx.method_25300(field_22793, rTxt, rX + rW / 2, mLy + 1, color);
                    }
                    mLy += itemH;
                }
                // Clipping ends before the scrollbar so it draws over the panel edge.
                ctx.method_44380();
                if (totalH > effectiveListH) {
                    // The thumb height is the visible share of the track, at least 8 px: 120
                    // visible of 300 gives 48 px, and at scroll 90 of 180 the thumb sits 36 px
                    // down.
                    int trackH = effectiveListH; int thumbH = Math.max(8, (int)((double)trackH * effectiveListH / totalH));
                    // The division is reached only when totalH > effectiveListH, so the divisor is
                    // always positive.
                    int thumbY = ly + (int)((trackH - thumbH) * (memberScroll / (totalH - effectiveListH)));
                    ctx.method_25294(x + leftW - 4, ly, x + leftW - 2, ly + trackH, 0x20FFFFFF);
                    ctx.method_25294(x + leftW - 4, thumbY, x + leftW - 2, thumbY + thumbH, 0xFFA855F7);
                }
            }
        } else if (communitySubTab == 2) {
            // --- TOOLS ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Tools & Perks" : "Outils & Avantages"), x + 12, subY, 0xFFFFFFFF, false);
            int ly = subY + 15;
            // Perks follow the level: level 23 gives +4 channel slots, +2 boards and a +46 %
            // treasury bonus.
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Channel slots: " : "Slots Canaux : ") + "§a+" + (c.level / 5), x+12, ly, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Interactive boards: " : "Panneaux interactifs : ") + "§a+" + (c.level / 10), x+12, ly+13, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Treasury bonus: " : "Bonus trésorerie : ") + "§e+" + (c.level * 2) + "%", x+12, ly+26, 0xFFFFFFFF, false);
        } else if (communitySubTab == 3) {
            // --- LEADERBOARD & RANK ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Global Rank" : "Position Mondiale"), x + 12, subY, 0xFFFFFFFF, false);
            int thY = subY + 12;
            ctx.method_51433(field_22793, "§8#",                                                                             x+12,       thY, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "COMMUNITY" : "COMMUNAUTÉ"),                   x+26,       thY, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "§8NIV.",                                                                          x+leftW-36, thY, 0xFF94A3B8, false);
            ctx.method_25294(x+10, thY + 9, x+leftW-10, thY+10, 0x2038BDF8);
            // Lists up to 7 leaderboard rows in stored order, highlighting the shown community.
            int ly = thY + 13, count = 1; boolean foundMe = false;
            for (CommunityData cd : leaderboard) {
                boolean isMe = cd.id.equals(c.id); if (isMe) foundMe = true;
                boolean hovR = mx >= x+8 && mx <= x+leftW-8 && my >= ly-1 && my <= ly+12;
                if (isMe || hovR) ModernRenderer.drawRoundedRect(ctx, x+8, ly-1, leftW-16, 13, 3,
                        isMe ? 0x30F59E0B : 0x1838BDF8);
                String rankIcon = switch(count) {
                    case 1 -> "§e🥇"; case 2 -> "§f🥈"; case 3 -> "§6🥉";
                    default -> "§7#" + count;
                };
                ctx.method_51433(field_22793, rankIcon, x+12, ly+1, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, (isMe ? "§6§l" : "§f") + ellipsis(cd.name, leftW-68), x+28, ly+1, 0xFFFFFFFF, false);
                String lvTxt = "N." + cd.level;
                int lvW = field_22793.method_1727(lvTxt)+6; int lvX = x+leftW-lvW-10;
                ModernRenderer.drawRoundedRectWithBorder(ctx, lvX, ly, lvW, 11, 3,
                        isMe ? 0x40F59E0B : 0x2038BDF8,
                        isMe ? 0x80F59E0B : 0x4038BDF8, 1);
                ctx.method_25300(field_22793, (isMe ? "§6" : "§b") + lvTxt, lvX + lvW/2, ly+1, 0xFFFFFFFF);
                ly += 14; count++;
                // Stops after the seventh row. foundMe covers only the rows drawn, so a community
                // listed eighth or later gets the footer.
                if (count > 7) break;
            }
            // The footer shows c.rank, or ? when the rank is 0 or below.
            if (!foundMe) {
                int footY = contentY + contentH - 20;
                ModernRenderer.drawRoundedRectWithBorder(ctx, x+8, footY, leftW-16, 16, 4,
                        0x25F59E0B, 0x60F59E0B, 1);
                ctx.method_25300(field_22793,
                        (LanguageUtil.isEnglish() ? "§6Current Rank: §e#" : "§6Rang actuel : §e#") + (c.rank > 0 ? c.rank : "?"),
                        x + leftW/2, footY + 4, 0xFFFFFFFF);
            }
        }

        // Right side: expertises and technologies
        int rightX = x + leftW + 8, rightW = leftW;
        // The right panel has the same width as the left one.
        ModernRenderer.drawRoundedRectWithBorder(ctx, rightX, contentY, rightW, contentH, 8,
                0xFF0F172A, 0x3038BDF8, 1);

        int progressTabY = contentY + 6;
        // Two tabs share rightW - 18 px with a 4 px gap between them; method_25402 uses the same
        // widths.
        int progressTabW = (rightW - 18) / 2;
        renderCommunityProgressTab(ctx, rightX + 6, progressTabY, progressTabW, 0, LanguageUtil.isEnglish() ? "Expertises" : "Expertises", mx, my);
        renderCommunityProgressTab(ctx, rightX + 10 + progressTabW, progressTabY, progressTabW, 1, LanguageUtil.isEnglish() ? "Technologies" : "Technologies", mx, my);

        // The row area starts 29 px into the panel and is 35 px shorter than it.
        int progressAreaY = contentY + 29;
        int progressAreaH = contentH - 35;
        // In preview, nothing is drawn on the right until a snapshot for this community has been
        // applied, and the line shows the error once the fetch has failed.
        if (previewCommunity != null && !previewCommunity.id.equals(previewProgressionCommunityId)) {
            String state = previewProgressionError.isBlank()
                    ? (LanguageUtil.isEnglish() ? "§7Loading progression…" : "§7Chargement de la progression…")
                    : "§c" + previewProgressionError;
            ctx.method_25300(field_22793, state, rightX + rightW / 2, progressAreaY + Math.max(12, progressAreaH / 2 - 4), 0xFFFFFFFF);
            return;
        }
        if (communityProgressSubTab == 0) renderCommunityExpertiseProgress(ctx, rightX, rightW, progressAreaY, progressAreaH, mx, my);
        else renderCommunityTechnologyProgress(ctx, rightX, rightW, progressAreaY, progressAreaH, mx, my);
    }

    /**
     * Draws one sub-tab button. The hovered border clears the top alpha bit of the accent:
     * 0xFFF59E0B & 0x80FFFFFF gives 0x80F59E0B.
     */
    private void renderCommunityProgressTab(class_332 ctx, int x, int y, int w, int tab, String label, int mx, int my) {
        boolean active = communityProgressSubTab == tab;
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + 17;
        int accent = tab == 0 ? 0xFFF59E0B : 0xFF38BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 17, 5,
                active ? 0xFF25334D : hover ? 0x401E293B : 0x200F172A,
                active ? accent : hover ? (accent & 0x80FFFFFF) : 0x3038BDF8, 1);
        ctx.method_25300(field_22793, (active ? "§f§l" : "§7") + label, x + w / 2, y + 5, 0xFFFFFFFF);
    }

    /**
     * Draws six fixed expertise rows of 22 px with 4 px gaps, scrolled by expertiseScroll and
     * clipped to the area. A missing expertise shows level 0 with 0/100 XP, and a non-positive XP
     * target marks the maximum, which shows the XP bank over a full bar.
     */
    private void renderCommunityExpertiseProgress(class_332 ctx, int rightX, int rightW, int areaY, int areaH, int mx, int my) {
        ctx.method_44379(rightX, areaY, rightX + rightW, areaY + areaH);
        int rowY = areaY - (int)expertiseScroll;
        // The order must match the domain array in method_25402, which opens the mastery screen
        // for the clicked row.
        String[] domains = {"dresseur_pro", "safari_hunter", "farmer", "collector", "explorateur", "challenger"};
        String hoveredDomain = null;
        CommunityExpertise hoveredExp = null;
        for (String domain : domains) {
            CommunityExpertise expertise = displayedExpertises().stream()
                    .filter(value -> domain.equals(value.domain))
                    .findFirst().orElse(null);
            int level = expertise == null ? 0 : expertise.level;
            int xp = expertise == null ? 0 : expertise.xp;
            int next = expertise == null ? 100 : expertise.getXpToNext();
            String label = switch (domain) {
                case "dresseur_pro" -> "§c⚔ " + (LanguageUtil.isEnglish() ? "Pro Trainer" : "Dresseur Pro");
                case "safari_hunter" -> "§e🦁 Safari Hunter";
                case "farmer" -> "§a🌱 " + (LanguageUtil.isEnglish() ? "Farmer" : "Fermier");
                case "collector" -> "§d◆ " + (LanguageUtil.isEnglish() ? "Collector" : "Collectionneur");
                case "explorateur" -> "§b🧭 " + (LanguageUtil.isEnglish() ? "Explorer" : "Explorateur");
                default -> "§6🏆 Challenger";
            };
            int color = switch (domain) {
                case "dresseur_pro" -> 0xFFEF4444;
                case "safari_hunter" -> 0xFF10B981;
                case "farmer" -> 0xFFF59E0B;
                case "collector" -> 0xFF8B5CF6;
                case "explorateur" -> 0xFF06B6D4;
                default -> 0xFFEAB308;
            };
            int cardH = 22;
            // Hover also requires the pointer inside the clipped area, so rows scrolled out of
            // view are not highlighted.
            boolean hovered = mx >= rightX + 6 && mx <= rightX + rightW - 6
                    && my >= rowY && my <= rowY + cardH
                    && my >= areaY && my <= areaY + areaH;
            if (hovered) {
                hoveredDomain = domain;
                hoveredExp = expertise;
            }
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 6, rowY, rightW - 12, cardH, 4,
                    hovered ? 0x401E293B : 0x200F172A,
                    hovered ? color : 0x2538BDF8, 1);
            ctx.method_51433(field_22793, label, rightX + 12, rowY + 3, 0xFFFFFFFF, false);
            // Max level shows MAX with the XP bank; otherwise current and needed XP.
            String lvlStr = next <= 0 ? "Lvl " + level + " (MAX · " + formatWholeNumber(expertise == null ? 0L : expertise.xpBank) + " XP)" : "Lvl " + level + " (" + xp + "/" + next + " XP)";
            drawScaledTextRight(ctx, "§7" + lvlStr, rightX + rightW - 12, rowY + 3, Math.max(60, rightW / 2), 0xFFCBD5E1, 0.76f, 0.60f);
            int barW = rightW - 24;
            ctx.method_25294(rightX + 12, rowY + 14, rightX + 12 + barW, rowY + 18, 0xFF1E293B);
            // With barW 200, xp 45 and next 180 the fill is 50 px; Math.max(1, next) keeps the
            // division defined.
            int fill = next <= 0 ? barW : Math.min(barW, (int)((double)barW * xp / Math.max(1, next)));
            if (fill > 0) ctx.method_25294(rightX + 12, rowY + 14, rightX + 12 + fill, rowY + 18, color);
            rowY += cardH + 4;
        }
        ctx.method_44380();
        // Each row is 26 pixels tall: a 22-pixel card plus the 4-pixel gap added to rowY above. Both
        // values must change together.
        int totalHeight = domains.length * 26;
        if (totalHeight > areaH) {
            // With areaH 120 and 156 px of rows, the thumb is 14400 / 156 = 92 px and the scroll
            // range 36 px.
            int thumbH = Math.max(8, areaH * areaH / totalHeight);
            int maxScroll = Math.max(1, totalHeight - areaH);
            int thumbY = areaY + (int)((areaH - thumbH) * expertiseScroll / maxScroll);
            ctx.method_25294(rightX + rightW - 3, thumbY, rightX + rightW - 1, thumbY + thumbH, 0xFFA855F7);
        }
        // The tooltip is drawn after clipping ends, so it may extend outside the panel.
        if (hoveredDomain != null) {
            boolean en = LanguageUtil.isEnglish();
            String domName = switch (hoveredDomain) {
                case "dresseur_pro" -> en ? "Pro Trainer" : "Dresseur Pro";
                case "safari_hunter" -> "Safari Hunter";
                case "farmer"        -> en ? "Farmer" : "Fermier";
                case "collector"     -> en ? "Collector" : "Collectionneur";
                case "explorateur"   -> en ? "Explorer" : "Explorateur";
                default              -> "Challenger";
            };
            int lvl = hoveredExp == null ? 0 : hoveredExp.level;
            int curXp = hoveredExp == null ? 0 : hoveredExp.xp;
            int reqXp = hoveredExp == null ? 100 : hoveredExp.getXpToNext();
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470("§6✦ §f§l" + domName + " §8[Niv. " + lvl + "]"));
            if (reqXp <= 0) {
                tip.add(class_2561.method_43470(en ? "§aMaximum Level reached" : "§aNiveau Maximum atteint"));
                tip.add(class_2561.method_43470("§7" + (en ? "Bank XP: §d" : "Banque XP : §d") + formatWholeNumber(hoveredExp == null ? 0L : hoveredExp.xpBank) + " XP"));
            } else {
                tip.add(class_2561.method_43470((en ? "§7Progress: §e" : "§7Progression : §e") + curXp + " §7/ §f" + reqXp + " XP"));
                // The percentage is capped at 100; 45 of 180 gives 25.
                int pct = Math.min(100, (int)((double)curXp / Math.max(1, reqXp) * 100));
                tip.add(class_2561.method_43470("§8Ratio : " + pct + "%"));
            }
            tip.add(class_2561.method_43473());
            tip.add(class_2561.method_43470(en ? "§bℹ Click to open Masteries" : "§bℹ Cliquez pour ouvrir les Maîtrises"));
            ctx.method_51434(field_22793, tip, mx, my);
        }
    }

    /**
     * Draws six technology rows with segmented bars. The segment count and filled state come from
     * CommunityTechnologySegments, and the stored level is clamped to the branch maximum before
     * display.
     */
    private void renderCommunityTechnologyProgress(class_332 ctx, int rightX, int rightW,
                                                   int areaY, int areaH, int mx, int my) {
        // This order must match the click loop in method_25402, which opens the clicked branch on
        // the technology tab.
        String[] domains = {"combat", "exploration", "community", "commerce", "evenementiel", "social"};
        int cardH   = 22;
        int rowGap  = 4;
        int totalHeight = domains.length * (cardH + rowGap);
        ctx.method_44379(rightX, areaY, rightX + rightW, areaY + areaH);
        int rowY = areaY - (int) techProgressScroll;
        String hoveredDomain = null;
        int    hoveredLvl    = 0;
        int    hoveredMax    = 0;
        for (String domain : domains) {
            int maximum = CommunityTechnologySegments.maximum(domain);
            int storedLevel = getTechnologyLevel(domain);
            int level = CommunityTechnologySegments.clampedLevel(domain, storedLevel);
            int color = technologyColor(domain);
            String name = technologyDisplayName(domain);
            boolean hovered = mx >= rightX + 6 && mx <= rightX + rightW - 6
                    && my >= rowY && my <= rowY + cardH
                    && my >= areaY && my <= areaY + areaH;
            if (hovered) { hoveredDomain = domain; hoveredLvl = level; hoveredMax = maximum; }
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 6, rowY, rightW - 12, cardH, 4,
                    hovered ? 0x401E293B : 0x200F172A,
                    hovered ? color : 0x2538BDF8, 1);
            ctx.method_25303(field_22793, "§f" + name, rightX + 12, rowY + 3, 0xFFFFFFFF);
            String tier = "T" + level + "/T" + maximum;
            ctx.method_25303(field_22793, "§7" + tier, rightX + rightW - 12 - field_22793.method_1727(tier), rowY + 3, 0xFFCBD5E1);
            int barX = rightX + 12;
            int barY = rowY + 14;
            int barW = rightW - 24;
            int gap = 2;
            // Segments share barW with 2 px gaps: barW 200 and 5 segments give (200 - 8) / 5 = 38
            // px each, and the last segment is stretched to the bar end, 40 px here.
            int segmentW = Math.max(2, (barW - gap * (maximum - 1)) / maximum);
            for (int segment = 1; segment <= maximum; segment++) {
                int segmentX = barX + (segment - 1) * (segmentW + gap);
                int end = segment == maximum ? barX + barW : segmentX + segmentW;
                boolean filled = CommunityTechnologySegments.filled(domain, level, segment);
                ModernRenderer.drawRoundedRectWithBorder(ctx, segmentX, barY, Math.max(1, end - segmentX), 5, 2,
                        filled ? color : 0xFF182235,
                        filled ? (color | 0xFF000000) : 0x4038BDF8, 1);
            }
            rowY += cardH + rowGap;
        }
        ctx.method_44380();
        if (totalHeight > areaH) {
            int thumbH = Math.max(8, areaH * areaH / totalHeight);
            int maxScroll = Math.max(1, totalHeight - areaH);
            int thumbY = areaY + (int)((areaH - thumbH) * techProgressScroll / maxScroll);
            ctx.method_25294(rightX + rightW - 3, thumbY, rightX + rightW - 1, thumbY + thumbH, 0xFF38BDF8);
        }
        if (hoveredDomain != null) {
            boolean en = LanguageUtil.isEnglish();
            String name = technologyDisplayName(hoveredDomain);
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470("§b⚙ §f§l" + name + " §8[T" + hoveredLvl + " / T" + hoveredMax + "]"));
            // The tooltip names the next tier until the level reaches the branch maximum.
            if (hoveredLvl >= hoveredMax) {
                tip.add(class_2561.method_43470(en ? "§aBranch maxed out!" : "§aBranche au palier maximum !"));
            } else {
                tip.add(class_2561.method_43470(en ? "§7Next tier: §eT" + (hoveredLvl+1) : "§7Prochain palier : §eT" + (hoveredLvl+1)));
            }
            tip.add(class_2561.method_43473());
            tip.add(class_2561.method_43470(en ? "§bℹ Click to view Technology tree" : "§bℹ Cliquez pour voir l’arbre technologique"));
            ctx.method_51434(field_22793, tip, mx, my);
        }
    }

    /**
     * Both events and evenementiel map to the same event-planning label; unknown domains are shown
     * as given.
     */
    private String technologyDisplayName(String domain) {
        boolean en = LanguageUtil.isEnglish();
        return switch (domain) {
            case "combat"       -> en ? "Combat" : "Combat";
            case "exploration"  -> en ? "Exploration" : "Exploration";
            case "events"       -> en ? "Event planning" : "Événementiel";
            case "community"    -> en ? "Community" : "Communauté";
            case "commerce"     -> en ? "Commerce" : "Commerce";
            case "evenementiel" -> en ? "Event planning" : "Événementiel";
            case "social"       -> en ? "Social" : "Social";
            default             -> domain;
        };
    }

    /**
     * Social and any unknown domain share the default colour.
     */
    private static int technologyColor(String domain) {
        return switch (domain) {
            case "combat" -> 0xFFEF4444;
            case "exploration" -> 0xFF3B82F6;
            case "community" -> 0xFFA855F7;
            case "commerce" -> 0xFFF59E0B;
            case "evenementiel", "events" -> 0xFFEC4899;
            default -> 0xFF06B6D4;
        };
    }

    /**
     * Management tab for the active community: applications with at most two pending shown, the
     * real treasury, market and escrow counters, and the latest three audit entries. Nothing is
     * drawn without an active community.
     */
    private void renderManagement(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en  = LanguageUtil.isEnglish();
        CommunityData active = manager.getActiveCommunity();
        if (active == null) return;

        ctx.method_51433(field_22793,
                "§6🛡 §f§l" + (en ? "MANAGEMENT & SECURITY" : "GESTION & SÉCURITÉ"),
                x, y, 0xFFFFFFFF, false);

        int colGap = 8;
        // Columns are at least 95 px each; with w = 508 they are 250 px.
        int colW   = Math.max(95, (w - colGap) / 2);
        int leftX  = x;
        int rightX = x + colW + colGap;
        int top    = y + 15;

        drawManagementCard(ctx, leftX, top, colW, 76, en ? "APPLICATIONS" : "CANDIDATURES", 0xFFA855F7);
        CommunityMember self = manager.getSelfMember();
        // Invite and application actions are offered to the owner, adjoint and responsable roles
        // by name, and method_25402 repeats the same test.
        boolean applicationStaff = self != null && ("owner".equalsIgnoreCase(self.role)
                || "adjoint".equalsIgnoreCase(self.role)
                || "responsable".equalsIgnoreCase(self.role));
        if (applicationStaff) {
            boolean hovInv = mx >= leftX + colW - 65 && mx <= leftX + colW - 8
                    && my >= top + 6 && my <= top + 18;
            ctx.method_51433(field_22793, (hovInv ? "§b§l" : "§b") + "[+ "
                    + (en ? "INVITE" : "INVITER") + "]", leftX + colW - 62, top + 7, 0xFFFFFFFF, false);
        }

        int rowY  = top + 22;
        int shown = 0;
        for (JsonElement element : applications) {
            JsonObject app = element.getAsJsonObject();
            // Only PENDING entries count toward the two shown rows.
            if (!"PENDING".equalsIgnoreCase(jsonString(app, "status"))) continue;
            String player = jsonString(app, "username");
            // Without a username, the first 8 characters of player_uuid are shown.
            if (player.isBlank()) player = shortId(jsonString(app, "player_uuid"));
            ctx.method_51433(field_22793, "§f" + player, leftX + 8, rowY, 0xFFFFFFFF, false);
            // The accept and decline marks are plain text; method_25402 splits the same strip,
            // with the left half accepting.
            ctx.method_51433(field_22793, "§a✔ §c✕", leftX + colW - 28, rowY, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§8" + ellipsis(jsonString(app, "message"), colW - 18),
                    leftX + 8, rowY + 10, 0xFFFFFFFF, false);
            rowY += 23;
            shown++;
            if (shown >= 2) break;
        }
        if (shown == 0) {
            ctx.method_51433(field_22793,
                    "§8" + (en ? "No pending applications" : "Aucune demande en attente"),
                    leftX + 8, rowY + 4, 0xFFFFFFFF, false);
        }

        ItemManager im = ItemManager.get();
        double currentPrice = im.getCurrentPrice();
        // Prices of 0 or below count as 1; 1.5 LWC and 0.5 LWRC at a price of 2000 give 3000 +
        // 1000 = 4000 P$.
        double lwcPEquiv    = active.lwcTreasuryBalance * (currentPrice > 0 ? currentPrice : 1.0);
        double lwrcPEquiv   = active.lwrcTreasuryBalance * (currentPrice > 0 ? currentPrice : 1.0);
        double totalPEquiv  = lwcPEquiv + lwrcPEquiv;

        drawManagementCard(ctx, rightX, top, colW, 76, en ? "REAL TREASURY" : "TRÉSORERIE RÉELLE", 0xFFF59E0B);
        ctx.method_51433(field_22793, "§6§l" + (en ? "TOTAL: " : "TOTAL : ") + "§e§l" + CryptoValueFormatter.pokedollar(totalPEquiv) + " P$", rightX + 8, top + 20, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, String.format(Locale.US, "§b%.4f LWC §8(≈ " + CryptoValueFormatter.pokedollar(lwcPEquiv) + " P$)", active.lwcTreasuryBalance), rightX + 8, top + 33, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, String.format(Locale.US, "§d%.4f LWRC §8(≈ " + CryptoValueFormatter.pokedollar(lwrcPEquiv) + " P$)", active.lwrcTreasuryBalance), rightX + 8, top + 46, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "§7" + (en ? "Ledger is authoritative" : "Registre comptable autoritatif"),
                rightX + 8, top + 59, 0xFFFFFFFF, false);

        int second = top + 84;
        drawManagementCard(ctx, leftX, second, colW, 86, en ? "MARKET & ESCROW" : "MARCHÉ & ESCROW", 0xFF22C55E);
        ctx.method_51433(field_22793,
                "§7" + (en ? "Listings: " : "Annonces actives : ") + "§f" + marketListings.size(),
                leftX + 8, second + 22, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793,
                "§7" + (en ? "Orders: " : "Ordres en cours : ") + "§f" + marketOrders.size(),
                leftX + 8, second + 35, 0xFFFFFFFF, false);
        // Orders in ESCROWED or WAITING_CONFIRMATION count as needing action.
        int activeOrders = 0;
        for (JsonElement element : marketOrders) {
            String status = jsonString(element.getAsJsonObject(), "status");
            if ("ESCROWED".equals(status) || "WAITING_CONFIRMATION".equals(status)) activeOrders++;
        }
        ctx.method_51433(field_22793,
                "§e" + (en ? "Action required: " : "Action requise : ") + activeOrders,
                leftX + 8, second + 48, 0xFFFFFFFF, false);
        // The hover box matches the button rectangle drawn below, starting at second + 64
        // and 16 pixels tall.
        boolean hovMarket = mx >= leftX + 8 && mx <= leftX + colW - 8
                && my >= second + 64 && my <= second + 80;
        // The market button is drawn either way, with a dimmed label below Commerce level 1;
        // method_25402 refuses to open the market in that case.
        boolean marketUnlocked = getTechnologyLevel("commerce") >= 1;
        ModernRenderer.drawRoundedRectWithBorder(ctx, leftX + 8, second + 64,
                colW - 16, 16, 4, hovMarket ? 0x6022C55E : 0x251E293B,
                hovMarket ? 0xFF22C55E : 0x4022C55E, 1);
        ctx.method_25300(field_22793,
                (marketUnlocked ? "§f" : "§8") + "🛒 "
                        + (marketUnlocked
                        ? (en ? "OPEN SECURED MARKET" : "OUVRIR LE MARCHÉ")
                        : (en ? "COMMERCE I REQUIRED" : "COMMERCE I REQUIS")),
                leftX + colW / 2, second + 68, 0xFFFFFFFF);

        drawManagementCard(ctx, rightX, second, colW, 86, en ? "AUDIT LOG" : "JOURNAL D'AUDIT", 0xFF38BDF8);
        // Up to three audit entries, in the order they were received.
        int ay = second + 21;
        int count = 0;
        for (JsonElement element : auditEntries) {
            JsonObject entry = element.getAsJsonObject();
            String action = jsonString(entry, "action");
            ctx.method_51433(field_22793,
                    "§7• §f" + ellipsis(localizedAuditAction(action, en), colW - 18),
                    rightX + 8, ay, 0xFFFFFFFF, false);
            ay += 13;
            count++;
            if (count >= 3) break;
        }
        if (count == 0) {
            ctx.method_51433(field_22793, "§8" + (en ? "No entry" : "Aucune entrée"),
                    rightX + 8, ay + 6, 0xFFFFFFFF, false);
        }
        // This hover box matches the audit button rectangle drawn below.
        boolean hovAudit = mx >= rightX + 8 && mx <= rightX + colW - 8
                && my >= second + 64 && my <= second + 80;
        ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 8, second + 64,
                colW - 16, 16, 4, hovAudit ? 0x6038BDF8 : 0x251E293B,
                hovAudit ? 0xFF38BDF8 : 0x4038BDF8, 1);
        ctx.method_25300(field_22793,
                "§f📜 " + (en ? "OPEN FULL LOG" : "OUVRIR LE JOURNAL"),
                rightX + colW / 2, second + 68, 0xFFFFFFFF);
    }

    /**
     * Maps an audit action code to a short label with an icon. Codes are upper-cased first, so
     * case does not matter. Null or blank gives an unknown-action label, and an unmapped code is
     * shown with underscores as spaces, so MEMBER_RENAMED becomes MEMBER RENAMED.
     */
    public static String localizedAuditAction(String action, boolean en) {
        if(action==null || action.isBlank()) return en ? "Unknown action" : "Action inconnue";
        String a=action.toUpperCase(Locale.ROOT);
        if(en) {
            return switch(a) {
                case "INVITATION_SENT" -> "✉ Invitation sent";
                case "INVITATION_ACCEPTED" -> "✔ Invitation accepted";
                case "INVITATION_DECLINED", "INVITATION_CANCELED" -> "✕ Invitation declined";
                case "INVITATION_REVOKED" -> "⊘ Invitation revoked";
                case "APPLICATION_SENT", "APPLICATION_CREATED" -> "\uD83D\uDCDD Application sent";
                case "APPLICATION_ACCEPTED" -> "✔ Application accepted";
                case "APPLICATION_DECLINED", "APPLICATION_REJECTED" -> "✕ Application declined";
                case "MEMBER_JOINED" -> "\uD83C\uDF89 Member joined";
                case "MEMBER_LEFT" -> "\uD83D\uDEAA Member left";
                case "MEMBER_KICKED" -> "⛔ Member kicked";
                case "MEMBER_BANNED" -> "\uD83D\uDD28 Member banned";
                case "MEMBER_UNBANNED" -> "\uD83D\uDD13 Member unbanned";
                case "MEMBER_ROLE_CHANGED", "MEMBER_PROMOTED", "MEMBER_DEMOTED" -> "★ Role updated";
                case "OWNER_TRANSFERRED" -> "\uD83D\uDC51 Owner transferred";
                case "TREASURY_DONATION","TREASURY_DEPOSIT" -> "\uD83D\uDCB0 Treasury donation";
                case "TREASURY_WITHDRAW" -> "\uD83D\uDCB8 Treasury withdrawal";
                case "TECH_UNLOCKED","TECH_UPGRADED","EXPERTISE_UPGRADED" -> "⚡ Tech upgraded";
                case "COMMUNITY_CREATED" -> "\uD83C\uDFF0 Community created";
                case "COMMUNITY_UPDATED","PROFILE_UPDATED" -> "✏ Profile updated";
                case "COMMUNITY_DISBANDED" -> "\uD83D\uDCA5 Community disbanded";
                case "MARKET_LISTING_CREATED" -> "\uD83D\uDCE6 Listing created";
                case "MARKET_LISTING_CANCELED" -> "✕ Listing canceled";
                case "MARKET_ORDER_CREATED" -> "\uD83D\uDED2 Order placed";
                case "MARKET_ORDER_COMPLETED" -> "✔ Trade completed";
                case "CHANNEL_CREATED" -> "\uD83D\uDCAC Channel created";
                case "CHANNEL_DELETED" -> "\uD83D\uDDD1 Channel deleted";
                case "QUEST_COMPLETED" -> "\uD83D\uDCDC Quest completed";
                default -> a.replace('_',' ');
            };
        }
        // French labels for the same codes, with the same fallback.
        return switch(a) {
            case "INVITATION_SENT" -> "✉ Invitation envoyée";
            case "INVITATION_ACCEPTED" -> "✔ Invitation acceptée";
            case "INVITATION_DECLINED", "INVITATION_CANCELED" -> "✕ Invitation refusée";
            case "INVITATION_REVOKED" -> "⊘ Invitation révoquée";
            case "APPLICATION_SENT", "APPLICATION_CREATED" -> "\uD83D\uDCDD Candidature envoyée";
            case "APPLICATION_ACCEPTED" -> "✔ Candidature acceptée";
            case "APPLICATION_DECLINED", "APPLICATION_REJECTED" -> "✕ Candidature refusée";
            case "MEMBER_JOINED" -> "\uD83C\uDF89 Nouveau membre";
            case "MEMBER_LEFT" -> "\uD83D\uDEAA Départ d'un membre";
            case "MEMBER_KICKED" -> "⛔ Membre exclu";
            case "MEMBER_BANNED" -> "\uD83D\uDD28 Membre banni";
            case "MEMBER_UNBANNED" -> "\uD83D\uDD13 Membre débanni";
            case "MEMBER_ROLE_CHANGED", "MEMBER_PROMOTED", "MEMBER_DEMOTED" -> "★ Rôle modifié";
            case "OWNER_TRANSFERRED" -> "\uD83D\uDC51 Propriété transférée";
            case "TREASURY_DONATION","TREASURY_DEPOSIT" -> "\uD83D\uDCB0 Don à la trésorerie";
            case "TREASURY_WITHDRAW" -> "\uD83D\uDCB8 Retrait trésorerie";
            case "TECH_UNLOCKED","TECH_UPGRADED","EXPERTISE_UPGRADED" -> "⚡ Technologie améliorée";
            case "COMMUNITY_CREATED" -> "\uD83C\uDFF0 Communauté créée";
            case "COMMUNITY_UPDATED","PROFILE_UPDATED" -> "✏ Profil modifié";
            case "COMMUNITY_DISBANDED" -> "\uD83D\uDCA5 Communauté dissoute";
            case "MARKET_LISTING_CREATED" -> "\uD83D\uDCE6 Annonce créée";
            case "MARKET_LISTING_CANCELED" -> "✕ Annonce annulée";
            case "MARKET_ORDER_CREATED" -> "\uD83D\uDED2 Commande passée";
            case "MARKET_ORDER_COMPLETED" -> "✔ Échange sécurisé";
            case "CHANNEL_CREATED" -> "\uD83D\uDCAC Canal créé";
            case "CHANNEL_DELETED" -> "\uD83D\uDDD1 Canal supprimé";
            case "QUEST_COMPLETED" -> "\uD83D\uDCDC Quête accomplie";
            default -> a.replace('_',' ');
        };
    }

    /**
     * Card background with a 3 px accent stripe on the left and a bold title in the accent colour.
     */
    private void drawManagementCard(class_332 ctx, int x, int y, int w, int h, String title, int accent) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, 0xFF0F172A, 0x3538BDF8, 1);
        ctx.method_25294(x + 2, y + 4, x + 5, y + h - 4, accent);
        ctx.method_51433(this.field_22793, "§l" + title, x + 10, y + 7, accent, false);
    }

    /**
     * Shortens value one character at a time until it plus an ellipsis fits maxWidth, keeping at
     * least one character. The ellipsis is added only when something was cut; a null value returns
     * a lone ellipsis because the empty result does not equal null.
     */
    private String ellipsis(String value, int maxWidth) {
        String result = value == null ? "" : value;
        while(result.length() > 1 && this.field_22793.method_1727(result + "\u2026") > maxWidth)
            result = result.substring(0, result.length() - 1);
        return result + (result.equals(value) ? "" : "\u2026");
    }

    /**
     * Negative values show as 0, and thousands are separated by spaces: 1234567 gives 1 234 567.
     */
    private static String formatWholeNumber(long value) {
        return String.format(Locale.US, "%,d", Math.max(0L, value)).replace(',', ' ');
    }

    /**
     * Draws text scaled to fit maxWidth, never above preferredScale nor below minimumScale. A raw
     * width of 200 into 120 px gives 0.6; into 80 px it would be 0.4 and is raised to the minimum,
     * so the text can overflow.
     */
    private void drawScaledTextLeft(class_332 ctx, String text, int x, int y, int maxWidth, int color, float preferredScale, float minimumScale) {
        int rawWidth = Math.max(1, this.field_22793.method_1727(text));
        float scale = Math.max(minimumScale, Math.min(preferredScale, (float)maxWidth / (float)rawWidth));
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        ctx.method_51433(this.field_22793, text, 0, 0, color, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Same scaling, anchored at rightX: the text starts at -rawWidth in the scaled space, so its
     * end lands on rightX.
     */
    private void drawScaledTextRight(class_332 ctx, String text, int rightX, int y, int maxWidth, int color, float preferredScale, float minimumScale) {
        // Math.max(1, …) keeps the division defined for empty text.
        int rawWidth = Math.max(1, this.field_22793.method_1727(text));
        float scale = Math.max(minimumScale, Math.min(preferredScale, (float)maxWidth / (float)rawWidth));
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(rightX, y, 0.0F);
        ctx.method_51448().method_22905(scale, scale, 1.0F);
        // Drawn leftwards from the anchor so the text ends at rightX
        ctx.method_51433(this.field_22793, text, -rawWidth, 0, color, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Reads a string field, giving blank for a missing key, a JSON null or a value getAsString
     * cannot convert; only the last case is logged.
     */
    private static String jsonString(JsonObject value, String key) {
        try {
            return value != null && value.has(key) && !value.get(key).isJsonNull()
                    ? value.get(key).getAsString() : "";
        } catch(Exception error) {
            warnPayload("field-" + key, error);
            return "";
        }
    }

    /**
     * Reads a long field. A missing key gives 0, and a JSON null or non-numeric value is logged
     * and also gives 0.
     */
    private static long jsonLong(JsonObject value, String key) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsLong() : 0L;
        } catch(Exception error) {
            warnPayload("field-" + key, error);
            return 0L;
        }
    }

    /**
     * Keeps the first 8 characters; a null value becomes the string null through String.valueOf.
     */
    private static String shortId(String value) {
        return value != null && value.length() > 8 ? value.substring(0, 8) : String.valueOf(value);
    }

    /**
     * Browse tab. In preview it hides the search field and draws the community view instead.
     * Otherwise it filters the directory by a case-insensitive name match and the open-only
     * toggle, clamps the scroll and draws 38 px rows with VIEW and JOIN buttons.
     */
    private void renderBrowse(class_332 ctx,int x,int y,int w,int mx,int my){
        if(previewCommunity!=null){searchField.method_1862(false);renderCommunity(ctx,x,y,w,mx,my);return;}
        ctx.method_51433(this.field_22793,"§6\uD83E\uDDED §f§lEXPLORER LES COMMUNAUTÉS",x,y,0xFFFFFFFF,false);
        // Shown on every frame of this tab, which undoes the hide done while previewing.
        searchField.method_1862(true);
        int checkX=x+160,checkY=y+23;
        boolean hovOpen=mx>=checkX&&mx<=checkX+90&&my>=checkY-3&&my<=checkY+12;
        ctx.method_51433(this.field_22793,(openOnly?"§a✔ ":"§7[ ] ")+(LanguageUtil.isEnglish()?"Open to All":"Ouvert à Tous"),checkX,checkY,hovOpen?0xFFFFFFFF:0xFFCBD5E1,false);
        int listY=y+42,listH=panelH-(listY-py)-10;
        ModernRenderer.drawRoundedRectWithBorder(ctx,x,listY,w,listH,8,0xFF0F172A,0x3038BDF8,1);
        // Loading text only while nothing is held, so cached results stay visible during a
        // refresh.
        if(browsedCommunities.isEmpty()&&loading){ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"§7Loading communities…":"§7Chargement des communautés…",x+w/2,listY+50,0xFFAAAAAA);return;}
        String query=searchField.method_1882().toLowerCase();
        // Both filters run again every frame, so typing narrows the list at once.
        List<CommunityData>filtered=browsedCommunities.stream().filter(c->c.name.toLowerCase().contains(query)).filter(c->!openOnly||"OPEN".equalsIgnoreCase(c.type)).collect(Collectors.toList());
        // Clamp the scroll offset to the scrollable range of the list
        int itemH=38,maxH=filtered.size()*itemH;if(browseScroll<0)browseScroll=0;if(maxH>listH-20){if(browseScroll>maxH-(listH-20))browseScroll=maxH-(listH-20);}else browseScroll=0;
        // The scroll range leaves 20 px at the bottom: 10 results give 380 px, and with listH 200
        // the scroll reaches 380 - 180 = 200.
        ctx.method_44379(x+2,listY+2,x+w-2,listY+listH-2);
        if(filtered.isEmpty())ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"§7No community found.":"§7Aucune communauté trouvée.",x+w/2,listY+50,0xFFAAAAAA);
        int curY=listY+5-(int)browseScroll;
        for(CommunityData cd:filtered){
            boolean hov=mx>=x+5&&mx<=x+w-5&&my>=curY&&my<=curY+itemH-2&&my>=listY&&my<=listY+listH;
            int bgRow=hov?0xFF1E293B:0xFF131C2E,brdRow=hov?0xFF38BDF8:0x2538BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx,x+5,curY,w-10,itemH-2,6,bgRow,brdRow,1);
            int bannerSize=30;
            // Banners are drawn only for rows that intersect the list.
            if(curY+itemH>listY&&curY<listY+listH){CommunityBannerRenderer.draw(ctx,cd.bannerData,x+10,curY+3,bannerSize,opaqueCommunityColor(cd));}
            ctx.method_51433(this.field_22793,"§f§l"+cd.name,x+10+bannerSize+8,curY+6,0xFFFFFFFF,false);
            ctx.method_51433(this.field_22793,(LanguageUtil.isEnglish()?"§7Level §e":"§7Niveau §e")+cd.level+" §8• §b"+cd.membersCount+" §7"+(LanguageUtil.isEnglish()?"members":"membres"),x+10+bannerSize+8,curY+18,0xFFAAAAAA,false);
            int btnY=curY+11;
            boolean hovVoir=mx>=x+w-122&&mx<=x+w-80&&my>=btnY-2&&my<=btnY+13;ModernRenderer.drawRoundedRectWithBorder(ctx,x+w-122,btnY-2,40,15,4,hovVoir?0xDD0284C7:0x800369A1,0xFF38BDF8,1);ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"VIEW":"VOIR",x+w-102,btnY+2,0xFFFFFFFF);
            boolean hovJoin=mx>=x+w-76&&mx<=x+w-8&&my>=btnY-2&&my<=btnY+13;ModernRenderer.drawRoundedRectWithBorder(ctx,x+w-76,btnY-2,68,15,4,hovJoin?0xDD16A34A:0x8015803D,0xFF22C55E,1);ctx.method_25300(this.field_22793,LanguageUtil.isEnglish()?"JOIN":"REJOINDRE",x+w-42,btnY+2,0xFFFFFFFF);
            // Stops once rows are 40 px past the list bottom.
            curY+=itemH;if(curY>listY+listH+40)break;
        }
        ctx.method_44380();
        // The thumb height is the visible share of the content, at least 10 px, and its position
        // is the scroll fraction of the remaining track.
        if(maxH>listH-20){int trackH=listH-4,thumbH=Math.max(10,(int)((double)trackH*(listH-20)/maxH)),thumbY=listY+2+(int)((trackH-thumbH)*(browseScroll/(maxH-(listH-20))));ctx.method_25294(x+w-3,listY+2,x+w-1,listY+listH-2,0x22FFFFFF);ctx.method_25294(x+w-3,thumbY,x+w-1,thumbY+thumbH,0xFFA855F7);}
    }

    /**
     * Social tab: the channel tree on the left with staff controls, and the member list on the
     * right with kick and role controls for high-ranked members. Each list scrolls on its own, and
     * method_25402 rebuilds the same channel order and row positions.
     */
    private void renderSocial(class_332 ctx, int x, int y, int w, int mx, int my) {
        CommunityMember self = manager.getSelfMember();
        boolean isStaff = self != null && self.isStaff();
        boolean isHigh  = self != null && self.isHighRank();

        // Left card: channels list
        int cardMargin = 8;
        int cardW = (w / 2) - cardMargin;
        int cardH = panelH - (y - py) - 10;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 4, y, cardW, cardH, 8, 0xFF0F172A, 0x3038BDF8, 1);
        ctx.method_51433(field_22793, "§6💬 §f§lCANAUX DE CHAT", x + 14, y + 10, 0xFFFFFFFF, false);
        if (isStaff) {
            int cardX = x + 4;
            int btnX = cardX + cardW - 32;
            boolean hovAdd = mx >= btnX && mx <= btnX + 26 && my >= y + 8 && my <= y + 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, y + 8, 24, 14, 4, hovAdd ? 0xDD16A34A : 0x6015803D, 0xFF22C55E, 1);
            ctx.method_25300(field_22793, "§f+", btnX + 12, y + 11, 0xFFFFFFFF);
        }

        java.util.List<ChatChannel> rawChannels = new java.util.ArrayList<>(manager.getChannels());
        java.util.List<ChatChannel> ordered = new java.util.ArrayList<>();
        // Roots are ordered by orderIndex, each followed depth-first by its children; channels not
        // reached from a root are appended at the end so none is left out.
        java.util.List<ChatChannel> roots = rawChannels.stream()
            .filter(c -> c.parentId == null || c.parentId.isEmpty())
            .sorted(java.util.Comparator.comparingInt(c -> c.orderIndex))
            .collect(java.util.stream.Collectors.toList());
        for (ChatChannel root : roots) addChannelRecursive(root, rawChannels, ordered);
        for (ChatChannel ch : rawChannels) {
            if (!ordered.contains(ch)) ordered.add(ch);
        }

        // Scroll bounds
        int maxSocialH = ordered.size() * 13;
        // Rows are 13 px and the visible part is cardH - 35.
        if (socialScroll < 0) socialScroll = 0;
        if (maxSocialH > cardH - 35) {
            if (socialScroll > maxSocialH - (cardH - 35)) socialScroll = maxSocialH - (cardH - 35);
        } else {
            socialScroll = 0;
        }

        // Render items dynamically
        ctx.method_44379(x + 6, y + 26, x + 4 + cardW - 2, y + cardH - 6);
        int curY = y + 30 - (int)socialScroll;
        for (ChatChannel ch : ordered) {
            boolean active = manager.getActiveChannel() != null && manager.getActiveChannel().id.equals(ch.id);
            // Depth counts parent links. Depth 0 gets #, deeper levels | plus one underscore per
            // level, so depth 2 shows |__.
            int depth = getChannelDepth(ch, rawChannels);
            boolean hov = mx >= x + 10 && mx <= x + cardW - 6 && my >= curY - 2 && my <= curY + 10;

            if (hov || active) {
                int c = active ? 0x4038BDF8 : 0x2038BDF8;
                ModernRenderer.drawRoundedRect(ctx, x + 8, curY - 2, cardW - 14, 12, 3, c);
            }

            String prefix = "";
            if (depth == 0) prefix = "# ";
            else {
                prefix = "|_";
                for (int i = 1; i < depth; i++) prefix += "_";
                prefix += " ";
            }
            // A blank name falls back to canal.
            String rawName = ch.name != null && !ch.name.isBlank() ? ch.name : "canal";
            // First letter upper case and the rest lower case: général becomes Général.
            String name = rawName.substring(0, 1).toUpperCase() + rawName.substring(1).toLowerCase();
            int unread = manager.getUnreadCount(ch.id);
            // Unread counts are hidden for the open channel and capped at 99+.
            String unreadBadge = unread > 0 && !active
                ? " §d(" + Math.min(99, unread) + (unread > 99 ? "+" : "") + ")"
                : "";
            ctx.method_51433(field_22793, (active ? "§b§l" : "§7") + prefix + name + unreadBadge, x + 14, curY, 0xFFFFFFFF, false);

            // Staff actions
            if (isStaff) {
                int cardX = x + 4;
                // Move Up ⬆
                boolean hovUp = mx >= cardX + cardW - 55 && mx <= cardX + cardW - 40 && my >= curY - 2 && my <= curY + 12;
                // Move Down ⬇
                boolean hovDown = mx >= cardX + cardW - 38 && mx <= cardX + cardW - 23 && my >= curY - 2 && my <= curY + 12;
                // The arrows send reorder requests from method_25402.
                ctx.method_51433(field_22793, "↑", cardX + cardW - 55, curY, hovUp ? 0xFFFFFFFF: 0xFFAAAAAA, false);
                ctx.method_51433(field_22793, "↓", cardX + cardW - 38, curY, hovDown ? 0xFFFFFFFF: 0xFFAAAAAA, false);

                // Delete ✕
                if (!ch.type.equals("general")) {
                    // Delete is offered for every channel type except general, and method_25402
                    // applies the same rule.
                    boolean hovDel = mx >= cardX + cardW - 72 && mx <= cardX + cardW - 57 && my >= curY - 2 && my <= curY + 12;
                    ctx.method_51433(field_22793, "§c✕", cardX + cardW - 72, curY, hovDel ? 0xFFFFFFFF : 0xFFFF5555, false);
                }

                // Create sub-channel + (only below depth 3)
                if (depth < 3) {
                    // Sub-channels can be added only below depth 3, matching the click handler.
                    boolean hovSub = mx >= cardX + cardW - 18 && mx <= cardX + cardW - 5 && my >= curY - 2 && my <= curY + 12;
                    ctx.method_51433(field_22793, "+", cardX + cardW - 18, curY, hovSub ? 0xFFFFFFFF : 0xFF00FF00, false);
                }
            }

            curY += 13;
            // Drawing stops 20 px past the card bottom.
            if (curY > y + cardH + 20) break;
        }
        ctx.method_44380();

        // Social scrollbar
        if (maxSocialH > cardH - 35) {
            int trackH = cardH - 30;
            int thumbH = Math.max(10, (int)((double)trackH * (cardH - 35) / maxSocialH));
            int thumbY = y + 27 + (int)((trackH - thumbH) * (socialScroll / (maxSocialH - (cardH - 35))));
            ctx.method_25294(x + 5 + cardW - 3, y + 27, x + 5 + cardW - 1, y + cardH - 3, 0x22FFFFFF);
            ctx.method_25294(x + 5 + cardW - 3, thumbY, x + 5 + cardW - 1, thumbY + thumbH, 0xFFA855F7);
        }

        // Right card: Members List
        int memX = x + cardW + 12;
        ModernRenderer.drawRoundedRectWithBorder(ctx, memX, y, cardW, cardH, 8, 0xFF0F172A, 0x3038BDF8, 1);
        ctx.method_51433(field_22793, (net.velneza.util.LanguageUtil.isEnglish() ? "§6👥 §f§lMEMBERS (" : "§6👥 §f§lMEMBRES (") + manager.getMembers().size() + ")", memX + 12, y + 10, 0xFFFFFFFF, false);

        int listTop = y + 26;
        int listBottom = y + cardH - 6;
        int listH = listBottom - listTop;
        int maxMembersH = manager.getMembers().size() * 13;
        // Members are 13 px each; the scroll limit keeps 6 px of the list free at the end.
        int maxMemScroll = Math.max(0, maxMembersH - (listH - 6));

        if (socialMembersScroll < 0) socialMembersScroll = 0;
        if (socialMembersScroll > maxMemScroll) socialMembersScroll = maxMemScroll;

        ctx.method_44379(memX + 4, listTop, memX + cardW - 2, listBottom);
        curY = listTop + 4 - (int)socialMembersScroll;
        for (CommunityMember m : manager.getMembers()) {
            boolean hovMem = mx >= memX + 6 && mx <= memX + cardW - 8 && my >= curY - 2 && my <= curY + 11 && my >= listTop && my <= listBottom;
            if (hovMem) {
                ModernRenderer.drawRoundedRect(ctx, memX + 6, curY - 2, cardW - 14, 13, 3, 0x2038BDF8);
            }

            int nameCol = getMemberColor(m.role);
            ctx.method_51433(field_22793, "§a• ", memX + 10, curY, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, m.username, memX + 20, curY, nameCol, false);

            // The player's id loses its dashes and is lower-cased so it can be compared with
            // member playerUuid values.
            String myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
            // Controls appear only for high-ranked viewers, and not on a row whose playerUuid
            // equals the player's own id.
            if (isHigh && !m.playerUuid.equals(myUuid)) {
                // Kick ✕
                boolean hovKick = mx >= memX + cardW - 20 && mx <= memX + cardW - 5 && my >= curY && my <= curY + 8 && my >= listTop && my <= listBottom;
                ctx.method_51433(field_22793, "§c✕", memX + cardW - 20, curY, hovKick ? 0xFFFFFFFF : 0xFFFF5555, false);

                // Rank [R]
                boolean hovRole = mx >= memX + cardW - 45 && mx <= memX + cardW - 25 && my >= curY && my <= curY + 8 && my >= listTop && my <= listBottom;
                ctx.method_51433(field_22793, "§e[R]", memX + cardW - 45, curY, hovRole ? 0xFFFFFFFF : 0xFFFFFF55, false);
            }
            curY += 13;
        }
        ctx.method_44380();

        if (maxMemScroll > 0) {
            int trackX = memX + cardW - 4;
            int trackH = listH;
            // The thumb is at least 12 px and is highlighted while dragged or hovered.
            int thumbH = Math.max(12, (int)((double)trackH * (listH - 6) / maxMembersH));
            int thumbY = listTop + (int)((trackH - thumbH) * (socialMembersScroll / maxMemScroll));
            boolean hovScroll = mx >= trackX - 2 && mx <= trackX + 4 && my >= listTop && my <= listTop + trackH;
            ctx.method_25294(trackX, listTop, trackX + 2, listTop + trackH, 0x22FFFFFF);
            ctx.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, (socialMembersDragging || hovScroll) ? 0xFFC084FC : 0xFFA855F7);
        }
    }

    /**
     * Channel deletion confirmation, centred on the panel rather than on the screen; method_25402
     * centres its hit boxes the same way.
     */
    private void renderDeletionConfirmation(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 500.0F);

        int confW = 210, confH = 105;
        int confX = px + (panelW - confW) / 2;
        int confY = py + (panelH - confH) / 2;

        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, confX, confY, confW, confH, 10, 0xFF0B1019, 0xFFEF4444, 1);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "§c§lDELETE CHANNEL" : "§c§lSUPPRESSION DU CANAL", confX + confW / 2, confY + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "§7Do you want to delete" : "§7Voulez-vous supprimer", confX + confW / 2, confY + 28, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§b#" + pendingChannelDeletion.name + "§f ?", confX + confW / 2, confY + 42, 0xFFFFFFFF);

        // Confirm Button
        boolean hovYes = mx >= confX + 16 && mx <= confX + 96 && my >= confY + 70 && my <= confY + 88;
        ModernRenderer.drawRoundedRectWithBorder(ctx, confX + 16, confY + 70, 80, 18, 5, hovYes ? 0xDDC2410C : 0xAA9A3412, 0xFFEA580C, 1);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "CONFIRM" : "CONFIRMER", confX + 56, confY + 75, 0xFFFFFFFF);

        // Cancel Button
        boolean hovNo = mx >= confX + 114 && mx <= confX + 194 && my >= confY + 70 && my <= confY + 88;
        ModernRenderer.drawRoundedRectWithBorder(ctx, confX + 114, confY + 70, 80, 18, 5, hovNo ? 0x4064748B : 0x20334155, 0x30475569, 1);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "CANCEL" : "ANNULER", confX + 154, confY + 75, 0xFFFFFFFF);

        ctx.method_51448().method_22909();
    }

    /**
     * Appends parent, then each child sorted by orderIndex recursively, giving depth-first order.
     */
    private void addChannelRecursive(ChatChannel parent, java.util.List<ChatChannel> all, java.util.List<ChatChannel> result) {
        result.add(parent);
        java.util.List<ChatChannel> children = all.stream()
            .filter(c -> parent.id.equals(c.parentId))
            .sorted(java.util.Comparator.comparingInt(c -> c.orderIndex))
            .collect(java.util.stream.Collectors.toList());
        for (ChatChannel child : children) addChannelRecursive(child, all, result);
    }

    /**
     * Role colours for the member lists; unrecognised roles fall through to the last colour.
     */
    private int getMemberColor(String role) {
        if ("owner".equalsIgnoreCase(role)) return 0xFFFF4444;
        if ("adjoint".equalsIgnoreCase(role)) return 0xFFFFAA00;
        if ("responsable".equalsIgnoreCase(role)) return 0xFF55FF55;
        if ("moderateur".equalsIgnoreCase(role)) return 0xFF5555FF;
        return 0xFFFFFFFF;
    }

    /**
     * Sort weight by role, owner 4 down to member 0, accepting accented and unaccented spellings.
     * Null or unknown roles get -1 and sort after members.
     */
    private static int roleWeight(String role) {
        if (role == null) return -1;
        return switch (role.toLowerCase(Locale.ROOT)) {
            case "owner" -> 4;
            case "adjoint" -> 3;
            case "responsable" -> 2;
            case "moderateur", "modérateur" -> 1;
            case "member", "membre" -> 0;
            default -> -1;
        };
    }

    /**
     * Localized role names; anything unrecognised, including null, is labelled as a member.
     */
    private static String roleLabel(String role) {
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        return switch (role == null ? "" : role.toLowerCase(Locale.ROOT)) {
            case "owner" -> en ? "Owner" : "Propriétaire";
            case "adjoint" -> en ? "Deputy" : "Adjoint";
            case "responsable" -> en ? "Manager" : "Responsable";
            case "moderateur", "modérateur" -> en ? "Moderator" : "Modérateur";
            default -> en ? "Member" : "Membre";
        };
    }

    /**
     * Returns a new sorted list: highest role first, then username ignoring case, then playerUuid
     * so equal names keep a fixed order. A null source gives an empty list.
     */
    private static List<CommunityMember> sortedMembers(List<CommunityMember> source) {
        List<CommunityMember> result = source == null ? new ArrayList<>() : new ArrayList<>(source);
        result.sort(java.util.Comparator
            .comparingInt((CommunityMember member) -> roleWeight(member.role))
            .reversed()
            .thenComparing(member -> member.username == null ? "" : member.username, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(member -> member.playerUuid == null ? "" : member.playerUuid));
        return result;
    }

    /**
     * Forces full alpha on the community colour; a null community uses a default colour.
     */
    private static int opaqueCommunityColor(CommunityData community) {
        return 0xFF000000 | (community == null ? 0xA855F7 : community.getHexColor());
    }

    /**
     * Replaces the alpha byte after clamping it to 0–255: alphaColor(0xFF112233, 85) gives
     * 0x55112233.
     */
    private static int alphaColor(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Capabilities from the active community's snapshot take precedence when present; otherwise
     * the owner, adjoint and responsable roles may edit.
     */
    private boolean canEditCommunityProfile() {
        if (communityProgression.has("viewer_capabilities")) {
            return net.velneza.community.CommunityViewerCapabilities.allows(communityProgression, "edit_profile");
        }
        CommunityMember self = manager.getSelfMember();
        if (self == null || self.role == null) return false;
        return switch (self.role.toLowerCase(Locale.ROOT)) {
            case "owner", "adjoint", "responsable" -> true;
            default -> false;
        };
    }

    /**
     * Counts parent links up to a root; a parent id that names no channel counts as a root.
     */
    private int getChannelDepth(ChatChannel ch, java.util.List<ChatChannel> all) {
        if (ch.parentId == null || ch.parentId.isEmpty()) return 0;
        ChatChannel parent = all.stream().filter(p -> p.id.equals(ch.parentId)).findFirst().orElse(null);
        if (parent == null) return 0;
        return 1 + getChannelDepth(parent, all);
    }

    /**
     * Banner thumbnail 1 px inside a square framed in the community colour.
     */
    private static void renderMiniBanner(class_332 ctx, CommunityData comm, int x, int y, int size) {
        if (comm == null) return;
        int accent = opaqueCommunityColor(comm);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, 2, 0xEE090E17, accent, 1);
        CommunityBannerRenderer.draw(ctx, comm.bannerData, x + 1, y + 1, Math.max(1, size - 2), accent);
    }

    /**
     * Leaderboard tab: three category chips, then rows sorted in descending order by the chosen
     * category, stopping at the list bottom.
     */
    private void renderLeaderboard(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_51433(field_22793, "§6🏆 §f§l" + (en ? "GLOBAL LEADERBOARD" : "CLASSEMENT MONDIAL"), x, y, 0xFFFFFFFF, false);

        String[] cats = {
            en ? "🏆 LEVEL" : "🏆 NIVEAU",
            en ? "👥 MEMBERS" : "👥 MEMBRES",
            en ? "⚡ ACTIVITY" : "⚡ ACTIVITÉ"
        };
        int chipX = x;
        for (int i = 0; i < cats.length; i++) {
            boolean active = leaderboardCategory == i;
            // Chip width is the text width plus 16 px; method_25402 measures the chips the same
            // way.
            int tw = field_22793.method_1727(cats[i]) + 16;
            boolean hov = mx >= chipX && mx <= chipX + tw && my >= y + 14 && my <= y + 28;
            int cBg  = active ? 0xFF25334D : (hov ? 0x401E293B : 0x200F172A);
            int cBrd = active ? 0xFF38BDF8 : (hov ? 0x6038BDF8 : 0x2538BDF8);
            ModernRenderer.drawRoundedRectWithBorder(ctx, chipX, y + 14, tw, 14, 4, cBg, cBrd, 1);
            ctx.method_25300(field_22793, (active ? "§f§l" : "§7") + cats[i], chipX + tw / 2, y + 17, 0xFFFFFFFF);
            chipX += tw + 6;
        }

        int listY = y + 34;
        int listH = panelH - (listY - py) - 10;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, listY, w, listH, 8, 0xFF0F172A, 0x3038BDF8, 1);

        if (leaderboard.isEmpty() && loading) {
            ctx.method_25300(field_22793, "§7" + (en ? "Loading leaderboard…" : "Chargement du classement…"), x + w / 2, listY + 50, 0xFFAAAAAA);
            return;
        }

        // Header row
        int thY = listY + 6;
        ctx.method_51433(field_22793, "§8# RANG", x + 12, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "COMMUNITY" : "COMMUNAUTÉ"), x + 44, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "MEMBERS" : "MEMBRES"), x + w - 175, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "LEVEL" : "NIVEAU"), x + w - 115, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "SCORE" : "VALEUR"), x + w - 62, thY, 0xFF94A3B8, false);
        ctx.method_25294(x + 8, thY + 11, x + w - 8, thY + 12, 0x2538BDF8);

        List<CommunityData> sorted = new java.util.ArrayList<>(leaderboard);
        // Sorting a copy leaves the stored order for the community view's rank list.
        if (leaderboardCategory == 0) sorted.sort((a, b) -> Integer.compare(b.level, a.level));
        else if (leaderboardCategory == 1) sorted.sort((a, b) -> Integer.compare(b.membersCount, a.membersCount));
        else sorted.sort((a, b) -> Integer.compare(b.activityDays, a.activityDays));

        int curY = thY + 16;
        int rank = 1;
        CommunityData myComm = manager.getActiveCommunity();
        for (CommunityData cd : sorted) {
            boolean isMe = myComm != null && cd.id.equals(myComm.id);
            boolean hovRow = mx >= x + 6 && mx <= x + w - 6 && my >= curY - 2 && my <= curY + 16;
            int rowBg  = isMe ? 0x25F59E0B : (hovRow ? 0x2538BDF8 : 0x101E293B);
            int rowBrd = isMe ? 0x60F59E0B : (hovRow ? 0x6038BDF8 : 0x2038BDF8);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 6, curY - 2, w - 12, 17, 4, rowBg, rowBrd, 1);

            String rankIcon = switch (rank) { case 1 -> "§e🥇"; case 2 -> "§f🥈"; case 3 -> "§6🥉"; default -> "§7#" + rank; };
            ctx.method_51433(field_22793, rankIcon, x + 12, curY + 2, 0xFFFFFFFF, false);
            renderMiniBanner(ctx, cd, x + 44, curY + 1, 12);
            String publicTag = cd.tag == null ? "" : cd.tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
            int tagColor = opaqueCommunityColor(cd);
            int nameX = x + 60;
            if (!publicTag.isBlank()) {
                ctx.method_51433(field_22793, "[" + publicTag + "] ", nameX, curY + 2, tagColor, false);
                nameX += field_22793.method_1727("[" + publicTag + "] ");
            }
            // The name gets the room left before the columns anchored 180 px from the right edge.
            int availableNameW = x + w - 180 - nameX;
            String displayName = availableNameW > 20 ? ellipsis(cd.name, availableNameW) : cd.name;
            ctx.method_51433(field_22793, (isMe ? "§6§l" : "§f") + displayName, nameX, curY + 2, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7👥 §f" + cd.membersCount, x + w - 175, curY + 2, 0xFFCBD5E1, false);
            ModernRenderer.drawRoundedRect(ctx, x + w - 117, curY, 36, 12, 3, 0x2538BDF8);
            ctx.method_25300(field_22793, "§e★ §f" + cd.level, x + w - 99, curY + 2, 0xFFFFFFFF);
            // The score column shows XP, members or active days depending on the category.
            String val = switch (leaderboardCategory) { case 0 -> "§b" + cd.xp + " XP"; case 1 -> "§a" + cd.membersCount; default -> "§d" + cd.activityDays + (en ? " days" : " jours"); };
            ctx.method_51433(field_22793, val, x + w - 62, curY + 2, 0xFF94A3B8, false);
            curY += 19;
            rank++;
            // Stops before a row would cross the list bottom; method_25402 stops at the same
            // point.
            if (curY > listY + listH - 18) break;
        }
    }

    /**
     * Handles clicks in priority order: close button, donate modal (which takes every click), quit
     * button, sidebar, then the other overlays, the selector and the active tab's controls. Hit
     * boxes are recomputed here from px, py and the panel sizes.
     */
    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // 0. Bouton X de fermeture (Priorité absolue)
        if (mx >= px + panelW - 20 && mx <= px + panelW - 6 && my >= py + 6 && my <= py + 20) {
            // Closes before anything else, even over an open modal.
            method_25419();
            return true; 
        }

        // Priorité 0 : Modale de Don (Technologies)
        if (showingDonateModal) {
            int menuW = 280, menuH = 215;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            
            // Si on clique sur la croix ou hors de la modale, on ferme l'entièreté de la modale
            boolean clickedClose = mx >= menuX + menuW - 22 && mx <= menuX + menuW - 8 && my >= menuY + 8 && my <= menuY + 22;
            // A click on the close mark or anywhere outside the 280×215 box closes the modal
            // without sending.
            boolean clickedOutside = (mx < menuX || mx > menuX + menuW || my < menuY || my > menuY + menuH);

            if (clickedClose || clickedOutside) {
                showingDonateModal = false;
                donateAmountField.method_1862(false);
                return true;
            }

            ItemManager im = ItemManager.get();
            // The percentage buttons use the real crypto balance read at click time.
            double donatableLwc = im.getCryptoBalance();

            // Quick buttons logic (Symmetric with Balance)
            int inputLabelY = menuY + 82;
            int fieldY = inputLabelY + 12;
            int feedbackY = fieldY + 22;
            int quickY = feedbackY + 14;
            
            // Four buttons share 280 - 28 px minus three 3 px gaps: (252 - 9) / 4 = 60 px, at 14,
            // 77, 140 and 203 px from the modal's left edge.
            int quickBtnW = (menuW - 28 - 9) / 4;
            double[] pcts = {0.25, 0.5, 0.75, 1.0};
            for(int i=0; i<4; i++) {
                int qx = menuX + 14 + i * (quickBtnW + 3);
                if (mx >= qx && mx <= qx + quickBtnW && my >= quickY && my <= quickY + 14) {
                    double targetLwc = donatableLwc * pcts[i];
                    // Balance times the percentage with six decimals: 12.5 LWC at 50 % fills in
                    // 6.250000.
                    donateAmountField.method_1852(String.format(Locale.US, "%.6f", targetLwc));
                    donateAmountField.method_25365(true);
                    method_25395(donateAmountField);
                    return true;
                }
            }

            // Confirmation Buttons
            int btnY = menuY + menuH - 26;
            // Each action button is (280 - 34) / 2 = 123 px wide, Donate on the left and Cancel on
            // the right.
            int actW = (menuW - 34) / 2;
            if (mx >= menuX + 14 && mx <= menuX + 14 + actW && my >= btnY && my <= btnY + 18) {
                executeDonation();
                return true;
            }
            if (mx >= menuX + menuW - 14 - actW && mx <= menuX + menuW - 14 && my >= btnY && my <= btnY + 18) {
                showingDonateModal = false; donateAmountField.method_1862(false);
                return true;
            }
            
            if (donateAmountField.method_25402(mx, my, btn)) {
                donateAmountField.method_25365(true);
                method_25395(donateAmountField);
                return true;
            }
            // Every other click inside the modal is consumed.
            return true; 
        }

        // 0. Quick Menu Button
        int qX = px + 8, qY = py + panelH - 24, qW = sidebarW - 16, qH = 18;
        // The quit button closes the screen, then plays the click sound.
        if (mx >= qX && mx <= qX + qW && my >= qY && my <= qY + qH) {
            this.method_25419();
            playClickSound();
            return true;
        }

        // 1. Sidebar Navigation
        boolean hasComm = !manager.getMyCommunities().isEmpty();
        // Same tab list and row arithmetic as the drawn sidebar. These rows are tested before the
        // remaining overlays, so a sidebar click switches tab even while one of them is open.
        List<Integer> tabIds = CommunityHubNavigation.tabs(hasComm);
        int sbItemH = CommunityHubNavigation.rowHeight(panelH - headerH - 32, tabIds.size());
        for(int i=0; i < tabIds.size(); i++) {
            int sbCurY = CommunityHubNavigation.rowY(py + headerH + 2, sbItemH, i);
            if (mx >= px + 8 && mx < px + sidebarW - 8 && my >= sbCurY && my < sbCurY + sbItemH) {
                switchTab(tabIds.get(i));
                playClickSound();
                return true;
            }
        }

        // 0.5 Création Canal
        if (pendingChannelCreationParent != null) {
            int menuW = 160, menuH = 110;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            // Clicks outside the creation box close it.
            if (mx < menuX || mx > menuX + menuW || my < menuY || my > menuY + menuH) {
                pendingChannelCreationParent = null;
                channelNameField.method_1862(false);
                return true;
            }
            int by = menuY + 45;
            // Rôle Min
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                String[] roles = {null, "moderateur", "responsable", "adjoint"};
                int cur = 0;
                // Finds the index of the current role and advances one step, wrapping after
                // adjoint back to public.
                for(int i=0; i<roles.length; i++) if ((roles[i] == null && selectedChannelRole == null) || (roles[i] != null && roles[i].equals(selectedChannelRole))) cur = i;
                selectedChannelRole = roles[(cur + 1) % roles.length];
                return true;
            }
            by += 20;
            // Valider
            if (mx >= menuX + 10 && mx <= menuX + menuW / 2 - 5 && my >= by && my <= by + 16) {
                String name = channelNameField.method_1882();
                // An empty name closes the modal without a request.
                if (!name.isEmpty()) {
                    // ROOT_MARKER is compared by identity and stands for a root channel, which is
                    // sent as a null parent id.
                    String pid = (pendingChannelCreationParent == ROOT_MARKER) ? null : pendingChannelCreationParent.id;
                    manager.getApi().createChannel(manager.getActiveCommunity().id, name, pid, field_22787.field_1724.method_5845(), selectedChannelRole).whenComplete((result, error) -> field_22787.execute(() -> {
                        if (error != null) sendNotification("§c" + communityErrorMessage(error));
                        else {
                            sendNotification(LanguageUtil.isEnglish() 
                                ? "§d§l[Onyx-Com] §aChannel #" + name + " created!" 
                                : "§d§l[Onyx-Com] §aCanal #" + name + " créé !");
                            // On success the player's communities are refreshed so the new channel
                            // appears.
                            manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                        }
                    }));
                }
                pendingChannelCreationParent = null;
                channelNameField.method_1862(false);
                return true;
            }
            // Annuler
            if (mx >= menuX + menuW / 2 + 5 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                pendingChannelCreationParent = null;
                channelNameField.method_1862(false);
                return true;
            }
            return true;
        }

        // 0.1 Menu Changement de Rôle
        if (showingRoleMenu && selectedMember != null) {
            // Clicking a role sends the change and closes both menus; any other click only closes
            // the role list, which brings back the member action menu.
            int menuW = 120, menuH = 105;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            String[] roles = {"adjoint", "responsable", "moderateur", "membre"};
            int by = menuY + 25;
            for (String r : roles) {
                if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                    manager.getApi().updateMemberRole(manager.getActiveCommunity().id, selectedMember.playerUuid, r, field_22787.field_1724.method_5845()).whenComplete((result, error) -> field_22787.execute(() -> {
                        if (error != null) sendNotification("§c" + communityErrorMessage(error));
                        else {
                            sendNotification(LanguageUtil.isEnglish() ? "§eRole updated: " + r : "§eRôle mis à jour : " + r);
                            manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                        }
                    }));
                    selectedMember = null; showingRoleMenu = false;
                    return true;
                }
                by += 18;
            }
            showingRoleMenu = false;
            return true;
        }

        // 0.2 Menu Actions Membre
        if (selectedMember != null) {
            int menuW = 140, menuH = 125;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            int by = menuY + 25;
            // Promouvoir
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                showingRoleMenu = true;
                return true;
            }
            by += 20;
            // Expulser
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                // The member is copied to a local before selectedMember is cleared, because the
                // callback runs later.
                CommunityMember target = selectedMember;
                manager.getApi().kickMember(manager.getActiveCommunity().id, target.playerUuid, field_22787.field_1724.method_5845()).whenComplete((result, error) -> field_22787.execute(() -> {
                    if (error != null) sendNotification("§c" + communityErrorMessage(error));
                    else {
                        sendNotification(LanguageUtil.isEnglish()
                            ? "§c" + target.username + " was kicked."
                            : "§c" + target.username + " a été exclu.");
                        manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                    }
                }));
                selectedMember = null;
                return true;
            }
            by += 20;
            // Transférer la propriété
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                CommunityMember target = selectedMember;
                // Ownership transfer reports either outcome and refreshes communities in both
                // cases.
                manager.getApi().transferOwnership(manager.getActiveCommunity().id, target.playerUuid).whenComplete((result, error) -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        sendNotification(error == null
                            ? (LanguageUtil.isEnglish()
                                ? "§6Ownership transferred to " + target.username
                                : "§6Propriété transférée à " + target.username)
                            : (LanguageUtil.isEnglish()
                                ? "§cTransfer rejected: " + error.getMessage()
                                : "§cTransfert refusé : " + error.getMessage()));
                        manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                    });
                });
                selectedMember = null;
                return true;
            }
            by += 20;
            // Annuler
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                selectedMember = null;
                return true;
            }
            // Tout autre clic = fermeture
            selectedMember = null;
            // Any click outside the four actions closes the menu.
            return true;
        }

        // 0.3 Modale de Confirmation (Consentement)
        if (pendingJoin != null) {
            int cw = 200, ch = 100;
            int cx = (field_22789 - cw) / 2, cy = (field_22790 - ch) / 2;
            if (!"invite".equalsIgnoreCase(pendingJoin.type)) {
                if (mx >= cx + 20 && mx <= cx + 90 && my >= cy + 70 && my <= cy + 85) {
                    // Yes: apply-type communities get an application with an empty message, others
                    // a direct join.
                    CommunityData cd = pendingJoin; boolean en = LanguageUtil.isEnglish();
                    // If the community requires admission, send an application. Otherwise, join directly
                    CompletableFuture<JsonObject> action = "apply".equalsIgnoreCase(cd.type)
                        ? manager.getApi().applyToCommunity(cd.id, "")
                        : manager.getApi().joinCommunity(cd.id, field_22787.field_1724.method_5845());
                    action.thenAccept(res -> field_22787.execute(() -> {
                        sendNotification("apply".equalsIgnoreCase(cd.type)
                            ? (en ? "§eApplication sent to " + cd.name + "." : "§eCandidature envoyée à " + cd.name + ".")
                            : (en ? "§aYou have joined " + cd.name + "!" : "§aVous avez rejoint la communauté " + cd.name + " !"));
                        manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                        method_41843(); // Refresh
                    })).exceptionally(error -> {
                        // Catches failures of the request itself and of the success handler,
                        // reporting them through communityErrorMessage.
                        field_22787.execute(() -> sendNotification("§c" + communityErrorMessage(error)));
                        return null;
                    });
                    pendingJoin = null; return true;
                }
                if (mx >= cx + 110 && mx <= cx + 180 && my >= cy + 70 && my <= cy + 85) { pendingJoin = null; return true; }
            } else if (mx >= cx + 50 && mx <= cx + 150 && my >= cy + 70 && my <= cy + 85) { pendingJoin = null; return true; }
            
            return false; // On bloque les autres clics
        }

        // 0.4 Confirmation Suppression Canal
        if (pendingChannelDeletion != null) {
            int confW = 200, confH = 100;
            int confX = px + (panelW - confW) / 2, confY = py + (panelH - confH) / 2;
            // Confirm sends the channel's revision with the delete request. The dialog is cleared
            // only on success, so an error leaves it open for another try.
            if (mx >= confX + 20 && mx <= confX + 90 && my >= confY + 70 && my <= confY + 85) {
                String myUuid = field_22787.field_1724.method_5845();
                manager.getApi().deleteChannel(manager.getActiveCommunity().id, pendingChannelDeletion.id, myUuid, pendingChannelDeletion.revision).whenComplete((result, error) -> field_22787.execute(() -> {
                    if (error != null) sendNotification("§c" + communityErrorMessage(error));
                    else { manager.refreshMyCommunities(myUuid); pendingChannelDeletion = null; method_41843(); }
                }));
                return true;
            }
            if (mx >= confX + 110 && mx <= confX + 180 && my >= confY + 70 && my <= confY + 85) { pendingChannelDeletion = null; return true; }
            
            return false;
        }

        int contentX = px + sidebarW + 15;
        int contentY = py + headerH + 10;
        int contentW = panelW - sidebarW - 30;

        // 1.5 Sélecteur de Communes
        if (shouldShowSelector()) {
            List<CommunityData> comms = manager.getMyCommunities();
            // Same cached widths and x arithmetic as renderCommunitySelector.
            List<Integer> widths = communitySelectorWidths(comms, contentW);
            int curX = contentX;
            for (int i = 0; i < comms.size(); i++) {
                CommunityData cData = comms.get(i);
                int txtW = widths.get(i);
                if (txtW > 0 && mx >= curX && mx <= curX + txtW && my >= contentY - 5 && my <= contentY + 13) {
                    selectCommunityFromSelector(cData);
                    return true;
                }
                curX += txtW + 6;
            }
            // Everything below is offset by the selector height, as when drawing.
            contentY += 25;
        }

        // --- SHOP INTERACTION ---
        if (activeTab == 8) {
            // The shop panel handles every click on its tab.
            return shopPanel.click(mx, my, btn);
        }
        if (activeTab == 7) {
            int cardTop = contentY + 26;
            int gap = 8;
            // Same three-column layout as renderProgression; a click anywhere on a card opens the
            // mission, mastery or quest screen.
            int colW = (contentW - gap * 2) / 3;
            int cardH = panelH - (cardTop - py) - 10;
            for (int i = 0; i < 3; i++) {
                int cardX = contentX + i * (colW + gap);
                if (mx >= cardX && mx <= cardX + colW && my >= cardTop && my <= cardTop + cardH) {
                    CommunityData active = manager.getActiveCommunity();
                    if (active != null && field_22787 != null) {
                        if (i == 0) field_22787.method_1507(new CommunityTechnologyMissionScreen(this, active));
                        else if (i == 1) field_22787.method_1507(new CommunityMasteryScreen(this, active));
                        else field_22787.method_1507(new CommunityQuestScreen(this, active));
                        playClickSound();
                        return true;
                    }
                    // A card click without an active community is consumed without opening
                    // anything.
                    return true;
                }
            }
        }

        // 1.6 Card Community : sub-tabs Expertise/Technologies
        if ((activeTab == 1) || (activeTab == 2 && previewCommunity != null)) {
            CommunityData displayedCommunity = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
            if (displayedCommunity != null) {
                // The placeholder text is the French one in both languages; it wraps to a single
                // line either way.
                String description = displayedCommunity.description == null || displayedCommunity.description.trim().isEmpty()
                        ? "§8Aucune description."
                        : displayedCommunity.description;
                int descriptionLines = Math.min(5,
                        field_22793.method_1728(class_2561.method_43470(description), contentW - 79).size());
                // Banner height as in renderCommunity: 60 px plus 10 per description line, up to
                // 5.
                int bannerHeight = 60 + descriptionLines * 10;
                int cardY = contentY + bannerHeight + 8;
                int leftWidth = contentW / 2 - 4;
                int rightX = contentX + leftWidth + 8;
                int rightWidth = leftWidth;
                int tabY = cardY + 6;
                int tabWidth = (rightWidth - 18) / 2;
                if (my >= tabY && my <= tabY + 17) {
                    if (mx >= rightX + 6 && mx <= rightX + 6 + tabWidth) {
                        communityProgressSubTab = 0;
                        playClickSound();
                        return true;
                    }
                    // The technologies tab starts 4 px after the first tab ends.
                    if (mx >= rightX + 10 + tabWidth && mx <= rightX + 10 + tabWidth * 2) {
                        communityProgressSubTab = 1;
                        playClickSound();
                        return true;
                    }
                }

                int progressAreaY = cardY + 29;
                // Area height follows renderCommunity: panel bottom minus 10 px, minus 35 px for
                // the sub-tab strip.
                int progressAreaH = panelH - (cardY - py) - 10 - 35;
                if (mx >= rightX + 6 && mx <= rightX + rightWidth - 6 && my >= progressAreaY && my <= progressAreaY + progressAreaH) {
                    if (communityProgressSubTab == 0) {
                        String[] domains = {"dresseur_pro", "safari_hunter", "farmer", "collector", "explorateur", "challenger"};
                        // Rows start at the scrolled offset and step 26 px, of which 22 px are
                        // clickable.
                        int rowY = progressAreaY - (int) expertiseScroll;
                        for (String domain : domains) {
                            if (my >= rowY && my <= rowY + 22) {
                                field_22787.method_1507(new CommunityMasteryScreen(this, displayedCommunity, domain));
                                playClickSound();
                                return true;
                            }
                            rowY += 26;
                        }
                    } else {
                        String[] domains = {"combat", "exploration", "community", "commerce", "evenementiel", "social"};
                        int rowY = progressAreaY - (int) techProgressScroll;
                        for (String domain : domains) {
                            if (my >= rowY && my <= rowY + 22) {
                                selectedBranchDomain = domain;
                                // Jumps to the technology tab with the branch open, without
                                // switchTab or a reload; tabs 1, 5 and 7 share one load branch, so
                                // the loaded data already covers it.
                                activeTab = 5;
                                playClickSound();
                                return true;
                            }
                            rowY += 26;
                        }
                    }
                }
            }
        }

        // 2. Bannière communauté : édition de la bannière et du profil (uniquement hors mode Preview)
        if (activeTab == 1 && previewCommunity == null) {
            CommunityData act = manager.getActiveCommunity();
            if (act != null) {
                // Banner y includes the selector offset, as the drawn layout does.
                int currentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
                if (activeTab == 2 && previewCommunity != null) currentY = py + headerH + 10;

                int avatarX = contentX + 10, avatarY = currentY + 10, avatarS = 40;
                // The 40 px square at the banner's corner opens the banner editor for high-ranked
                // members.
                if (mx >= avatarX && mx <= avatarX + avatarS && my >= avatarY && my <= avatarY + avatarS) {
                    CommunityMember self = manager.getSelfMember();
                    if (self != null && self.isHighRank()) {
                        field_22787.method_1507(new CommunityBannerEditorScreen(this, act));
                        return true;
                    }
                }

                // Same Edit box as drawn by renderCommunity.
                if (previewCommunity == null && canEditCommunityProfile()) {
                    int editX = contentX + contentW - 86;
                    int editY = currentY + 27;
                    
                    if (mx >= editX && mx <= editX + 76 && my >= editY && my <= editY + 14) {
                        field_22787.method_1507(new CommunityProfileEditorScreen(this, act));
                        return true;
                    }
                }
            }
        }

        // 2.5 Bouton Fermer Preview (Custom for preview)
        if (previewCommunity != null) {
            int closeBtnW = 75, closeBtnH = 18;
            int closeBtnX = contentX + contentW - closeBtnW - 8;
            int closeBtnY = contentY + 7;
            if (mx >= closeBtnX && mx <= closeBtnX + closeBtnW && my >= closeBtnY && my <= closeBtnY + closeBtnH) {
                // Closes the preview and returns to the tab it was opened from.
                closePreviewCommunity();
                playClickSound();
                return true;
            }
        }

        // 3. Navigation Sous-Onglets Communaute
        if (activeTab == 1 || (activeTab == 2 && previewCommunity != null)) {
            CommunityData c = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
            if (c != null) {
                int numLines = 0;
                if (c.description != null && !c.description.trim().isEmpty()) {
                    // This section computes the banner height on its own, with the same wrap
                    // width and 8 px offset as renderCommunity. Changing one calculation does not
                    // move the other's hit zones.
                    numLines = Math.min(5, field_22793.method_1728(class_2561.method_43470(c.description), contentW - 79).size());
                } else {
                    // The placeholder takes one line.
                    numLines = 1; // 1 ligne pour 'Aucune description.'
                }
                int bannerH = 60 + (numLines * 10); 
                int effectiveContentY = contentY + bannerH + 8;
                int leftW = contentW / 2 - 4;
                int navY = effectiveContentY + 6;
                // Splits the pill strip into four pills with 3 px gaps. With contentW 310, leftW
                // is 151 and the strip is 139 px. Each pill is (139 - 9) / 4 = 32 px and extra is
                // 2.
                int totalPillSpace = leftW - 12, pillGap = 3, pillW = (totalPillSpace - (pillGap * 3)) / 4,
                    extra = totalPillSpace - (pillW * 4 + pillGap * 3),
                    curPillX = contentX + 6;
                for (int i = 0; i < 4; i++) {
                    int curW = pillW + (i < extra ? 1 : 0), txStart = curPillX;
                    if (mx >= txStart && mx <= txStart + curW && my >= navY && my <= navY + 16) {
                        // Sub-tab changes need no reload, since every sub-tab reads data already
                        // held.
                        communitySubTab = i;
                        return true;
                    }
                    curPillX += curW + pillGap;
                }
            }
        }

        if (activeTab == 0) {
            // Card 2: Create community
            int cardW = (int) (contentW * 0.55);
            int crX = contentX + cardW + 10, crW = contentW - cardW - 10;
            // Opens the community creation screen.
            if (mx >= crX + 10 && mx <= crX + crW - 10 && my >= contentY + 60 && my <= contentY + 80) {
                field_22787.method_1507(new CreateCommunityScreen(this));
                return true;
            }
        }

        if (activeTab == 6) {
            int colGap = 8;
            int colW = Math.max(95, (contentW - colGap) / 2);
            int leftX = contentX;
            int rightX = contentX + colW + colGap;
            int top = contentY + 17;

            CommunityMember self = manager.getSelfMember();
            boolean applicationStaff = self != null && ("owner".equalsIgnoreCase(self.role)
                    || "adjoint".equalsIgnoreCase(self.role)
                    || "responsable".equalsIgnoreCase(self.role));
            // Invite hit box for staff, around the [+ INVITE] text.
            if (applicationStaff && mx >= leftX + colW - 65 && mx <= leftX + colW - 4 && my >= top + 4 && my <= top + 18) {
                field_22787.method_1507(new net.velneza.community.gui.CommunityInviteScreen(this, manager.getActiveCommunity()));
                return true;
            }

            int rowY = top + 20;
            int shown = 0;
            for (JsonElement element : applications) {
                JsonObject app = element.getAsJsonObject();
                if (!"PENDING".equalsIgnoreCase(jsonString(app, "status"))) continue;
                if (my >= rowY - 2 && my <= rowY + 10 && mx >= leftX + colW - 33 && mx <= leftX + colW - 5) {
                    boolean accept = mx < leftX + colW - 18;
                    boolean en = LanguageUtil.isEnglish();
                    manager.getApi().respondApplication(jsonString(app, "id"), accept)
                        .whenComplete((result, error) -> {
                            if (field_22787 == null) return;
                            field_22787.execute(() -> {
                                sendNotification(error == null
                                    ? (accept ? (en ? "§aApplication accepted." : "§aCandidature acceptée.")
                                        : (en ? "§eApplication declined." : "§eCandidature refusée."))
                                    : (en ? "§cAction failed: " : "§cAction impossible : ") + error.getMessage());
                                loadTabData();
                                manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                            });
                        });
                    return true;
                }
                rowY += 23;
                if (++shown >= 2) break;
            }

            int second = top + 81;
            if (mx >= leftX + 5 && mx <= leftX + colW - 5 && my >= second + 62 && my <= second + 84) {
                boolean commerceReady = getTechnologyLevel("commerce") >= 1;
                if (!commerceReady) {
                    sendNotification(LanguageUtil.isEnglish()
                        ? "§cCommerce I is required for the Community Market."
                        : "§cCommerce I est requis pour le Marché communautaire.");
                    return true;
                }
                field_22787.method_1507(new net.velneza.community.gui.CommunityMarketScreen(this, manager.getActiveCommunity()));
                return true;
            }
            if (mx >= rightX + 5 && mx <= rightX + colW - 5 && my >= second + 62 && my <= second + 84) {
                field_22787.method_1507(new net.velneza.community.gui.CommunityAuditScreen(this, manager.getActiveCommunity()));
                return true;
            }
        }

        // 5. Interaction Explorer
        if (activeTab == 2) {
            int checkX = contentX + 160, checkY = contentY + 23;
            if (mx >= checkX && mx <= checkX + 80 && my >= checkY - 3 && my <= checkY + 10) {
                openOnly = !openOnly;
                return true;
            }
            int listY = contentY + 45, listH = panelH - (listY - py) - 15;
            String query = searchField.method_1882().toLowerCase();
            List<CommunityData> filtered = browsedCommunities.stream().filter(cs -> cs.name.toLowerCase().contains(query)).filter(cs -> !openOnly || "OPEN".equalsIgnoreCase(cs.type)).collect(Collectors.toList());
            int curY = listY + 5 - (int)browseScroll, itemH = 38;
            for (CommunityData cd : filtered) {
                if (mx >= contentX + 5 && mx <= contentX + contentW - 5 && my >= curY && my <= curY + itemH - 2 && my >= listY && my <= listY + listH) {
                    int btnY = curY + 10;
                    if (mx >= contentX + contentW - 120 && mx <= contentX + contentW - 85 && my >= btnY && my <= btnY + 12) {
                        openPreviewCommunity(cd, activeTab, 2);
                        return true;
                    }
                    if (mx >= contentX + contentW - 75 && mx <= contentX + contentW - 10 && my >= btnY && my <= btnY + 12) {
                        if ("apply".equalsIgnoreCase(cd.type)) {
                            field_22787.method_1507(new net.velneza.community.gui.CommunityApplicationScreen(this, cd));
                        } else {
                            pendingJoin = cd;
                        }
                        return true;
                    }
                }
                curY += itemH;
            }
        }

        // 7. Interaction Social
        else if (activeTab == 3) {
            CommunityMember self = manager.getSelfMember();
            boolean isStaff = self != null && self.isStaff(), isHigh = self != null && self.isHighRank();
            int cardMargin = 8, cardW = contentW / 2 - cardMargin, cardH = panelH - (contentY - py) - 10;
            
            if (isStaff) {
                int cardX = contentX + 5;
                int btnX = cardX + cardW - 30;
                if (mx >= btnX && mx <= btnX + 25 && my >= contentY + 5 && my <= contentY + 22) {
                    pendingChannelCreationParent = ROOT_MARKER;
                    channelNameField.method_1852("");
                    channelNameField.method_25365(true);
                    selectedChannelRole = null;
                    return true;
                }
            }

            int cardX = contentX + 5, curY = contentY + 30 - (int)socialScroll;
            int listTop = contentY + 25, listBottom = contentY + cardH - 5;
            List<ChatChannel> rawChannels = new ArrayList<>(manager.getChannels());
            List<ChatChannel> ordered = new ArrayList<>();
            // Roots are channels with a null or empty parent, sorted by orderIndex as drawn. Each
            // root is followed by its subtree in depth-first order.
            List<ChatChannel> roots = rawChannels.stream().filter(c -> c.parentId == null || c.parentId.isEmpty()).sorted(java.util.Comparator.comparingInt(c -> c.orderIndex)).collect(Collectors.toList());
            for (ChatChannel root : roots) addChannelRecursive(root, rawChannels, ordered);
            for (ChatChannel ch : rawChannels) if (!ordered.contains(ch)) ordered.add(ch);
            for (ChatChannel ch : ordered) {
                int depth = getChannelDepth(ch, rawChannels);
                if (my >= listTop && my <= listBottom) {
                    if (isStaff) {
                        if (!ch.type.equals("general") && mx >= cardX + cardW - 72 && mx <= cardX + cardW - 57 && my >= curY - 3 && my <= curY + 12) {
                            pendingChannelDeletion = ch; return true;
                        }
                        if (mx >= cardX + cardW - 55 && mx <= cardX + cardW - 40 && my >= curY - 3 && my <= curY + 12) {
                            manager.getApi().reorderChannel(manager.getActiveCommunity().id, ch.id, "up", field_22787.field_1724.method_5845(), ch.revision).whenComplete((result, error) -> field_22787.execute(() -> {
                                if (error != null) sendNotification("§c" + communityErrorMessage(error));
                                else manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                            }));
                            return true;
                        }
                        if (mx >= cardX + cardW - 38 && mx <= cardX + cardW - 23 && my >= curY - 3 && my <= curY + 12) {
                            manager.getApi().reorderChannel(manager.getActiveCommunity().id, ch.id, "down", field_22787.field_1724.method_5845(), ch.revision).whenComplete((result, error) -> field_22787.execute(() -> {
                                if (error != null) sendNotification("§c" + communityErrorMessage(error));
                                else manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                            }));
                            return true;
                        }
                        if (depth < 3) {
                            if (mx >= cardX + cardW - 18 && mx <= cardX + cardW - 5 && my >= curY - 3 && my <= curY + 12) {
                                pendingChannelCreationParent = ch;
                                channelNameField.method_1852("");
                                channelNameField.method_25365(true);
                                selectedChannelRole = null;
                                return true;
                            }
                        }
                    }
                    if (mx >= contentX + 10 && mx <= contentX + 5 + cardW - 60 && my >= curY - 2 && my <= curY + 10) {
                        manager.switchChannel(ch); return true;
                    }
                }
                curY += 13; if (curY > listBottom + 20) break;
            }

            int memX = contentX + cardW + 12, memListTop = contentY + 26, memListBottom = contentY + cardH - 6, memListH = memListBottom - memListTop;
            int totalMemH = manager.getMembers().size() * 13;
            int maxMemScroll = Math.max(0, totalMemH - (memListH - 6));
            if (maxMemScroll > 0) {
                int trackX = memX + cardW - 6, trackW = 6;
                if (mx >= trackX - 2 && mx <= trackX + trackW && my >= memListTop && my <= memListBottom) {
                    socialMembersDragging = true; double relY = Math.max(0, Math.min(memListH, my - memListTop));
                    socialMembersScroll = (relY / memListH) * maxMemScroll; return true;
                }
            }
            curY = memListTop + 4 - (int)socialMembersScroll;
            for (CommunityMember m : manager.getMembers()) {
                if (my >= memListTop && my <= memListBottom && my >= curY - 2 && my <= curY + 11) {
                    String myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
                    if (isHigh && !m.playerUuid.equals(myUuid)) {
                        if (mx >= memX + cardW - 22 && mx <= memX + cardW - 5) {
                            manager.getApi().kickMember(manager.getActiveCommunity().id, m.playerUuid, field_22787.field_1724.method_5845()).whenComplete((result, error) -> field_22787.execute(() -> {
                                if (error != null) sendNotification("§c" + communityErrorMessage(error));
                                else {
                                    sendNotification(LanguageUtil.isEnglish()
                                        ? "§c" + m.username + " was kicked."
                                        : "§c" + m.username + " a été exclu.");
                                    manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                                }
                            }));
                            return true;
                        }
                        if (mx >= memX + cardW - 47 && mx <= memX + cardW - 25) {
                            selectedMember = m; showingRoleMenu = true; return true;
                        }
                    }
                    if (mx >= memX + 5 && mx <= memX + cardW - 50 && isHigh && !m.playerUuid.equals(myUuid) && !"owner".equals(m.role)) {
                        selectedMember = m; showingRoleMenu = false; return true;
                    }
                }
                curY += 13; if (curY > memListBottom + 20) break;
            }
        }

        // 8. Interaction Classement
        else if (activeTab == 4) {
            boolean en = LanguageUtil.isEnglish();
            String[] cats = { en ? "🏆 LEVEL" : "🏆 NIVEAU", en ? "👥 MEMBERS" : "👥 MEMBRES", en ? "⚡ ACTIVITY" : "⚡ ACTIVITÉ" };
            int chipX = contentX;
            for (int i = 0; i < cats.length; i++) {
                int tw = field_22793.method_1727(cats[i]) + 16;
                if (mx >= chipX && mx <= chipX + tw && my >= contentY + 14 && my <= contentY + 28) {
                    leaderboardCategory = i; return true;
                }
                chipX += tw + 6;
            }
            int listY = contentY + 34, listH = panelH - (listY - py) - 10, thY = listY + 6, curY = thY + 16;
            List<CommunityData> sorted = new ArrayList<>(leaderboard);
            if (leaderboardCategory == 0) sorted.sort((a, b) -> Integer.compare(b.level, a.level));
            else if (leaderboardCategory == 1) sorted.sort((a, b) -> Integer.compare(b.membersCount, a.membersCount));
            else sorted.sort((a, b) -> Integer.compare(b.activityDays, a.activityDays));
            for (CommunityData cd : sorted) {
                if (mx >= contentX + 6 && mx <= contentX + contentW - 6 && my >= curY - 2 && my <= curY + 17) {
                    openPreviewCommunity(cd, activeTab, 1);
                    return true;
                }
                curY += 19;
                if (curY > listY + listH - 18) break;
            }
        }

        // 9. Interaction Arbres de Technologie (Tab 5)
        else if (activeTab == 5 && !showingDonateModal) {
            int detailsW = 140;
            int treeW = contentW - detailsW - 8;
            int treeH = panelH - (contentY - py) - 10;
            int dX = contentX + treeW + 8, detailsY = contentY;

            // Bouton d'action du panneau de détails
            int donBy = detailsY + treeH - 26;
            if (selectedTechDomain != null) {
                int currentL = getTechnologyLevel(selectedTechDomain);
                boolean isUnlocked = currentL >= selectedTechLevel;
                boolean isAvailable = (currentL == selectedTechLevel - 1);

                if (mx >= dX + 8 && mx <= dX + detailsW - 8 && my >= donBy && my <= donBy + 18) {
                    if (!isUnlocked && isAvailable) {
                        // Try to upgrade using community funds if staff
                        double cost = getTechCostLwc(selectedTechDomain);
                        CommunityData activeComm = manager.getActiveCommunity();
                        boolean canAfford = activeComm != null && Double.isFinite(cost)
                                && activeComm.lwcTreasuryBalance + activeComm.lwrcTreasuryBalance >= cost;
                        boolean isStaff = isOwnerOrAdjoint();
                        boolean allQuestsCompleted = true;

                        if (communityQuests != null) {
                            for (int i = 0; i < communityQuests.size(); i++) {
                                JsonObject q = communityQuests.get(i).getAsJsonObject();
                                if (q.get("domain").getAsString().equalsIgnoreCase(selectedTechDomain) &&
                                    q.get("node_level").getAsInt() == selectedTechLevel) {
                                    if (q.get("completed").getAsInt() == 0 && q.get("progress").getAsInt() < q.get("goal").getAsInt()) {
                                        allQuestsCompleted = false;
                                    }
                                }
                            }
                        }

                        boolean en = LanguageUtil.isEnglish();
                        if (isStaff && canAfford && allQuestsCompleted) {
                            manager.getApi().fetchTechnologyQuote(activeComm.id, selectedTechDomain, currentL)
                                .thenCompose(quote -> manager.getApi().upgradeTechnology(activeComm.id,
                                    quote.has("quote_id") ? quote.get("quote_id").getAsString() : "",
                                    quote.has("signature") ? quote.get("signature").getAsString() : "",
                                    field_22787.field_1724.method_5845()))
                                .thenAccept(res -> field_22787.execute(() -> {
                                    sendNotification(en ? "§aTechnology upgraded!" : "§aTechnologie améliorée !");
                                    loadTabData();
                                }))
                                .exceptionally(ex -> {
                                    field_22787.execute(() -> {
                                        sendNotification("§c" + technologyUpgradeError(ex));
                                        loadTabData();
                                    });
                                    return null;
                                });
                        } else {
                            if (!isStaff) {
                                sendNotification(en ? "§cOnly the Owner or Deputy can upgrade technologies." : "§cSeul le Propriétaire ou l'Adjoint peut améliorer les technologies.");
                            } else if (!allQuestsCompleted) {
                                sendNotification(en ? "§cAll required missions must be completed before upgrading." : "§cToutes les missions requises doivent être terminées avant l'amélioration.");
                            } else if (!canAfford) {
                                sendNotification(en ? "§cInsufficient funds in the community treasury to upgrade this technology." : "§cFonds insuffisants dans la trésorerie communautaire pour améliorer cette technologie.");
                            }
                        }
                    } else if (isUnlocked) {
                        openDonateModal();
                    } else {
                        boolean en = LanguageUtil.isEnglish();
                        sendNotification(en ? "§cYou must unlock the previous technology tier first." : "§cVous devez d'abord débloquer le niveau précédent.");
                    }
                    return true;
                }
            } else {
                if (mx >= dX + 8 && mx <= dX + detailsW - 8 && my >= donBy && my <= donBy + 18) {
                    openDonateModal();
                    return true;
                }
            }
            
            String[] branches = {"combat", "exploration", "social", "community", "commerce", "evenementiel"};
            int[] branchMaxLevels = new int[branches.length];
            for (int i = 0; i < branches.length; i++) {
                branchMaxLevels[i] = CommunityTechnologySegments.maximum(branches[i]);
            }

            if (selectedBranchDomain == null) {
                int spacingX = 8, spacingY = 4;
                int cardW = treeW - 2 * spacingX, cardH = (treeH - 7 * spacingY) / 6;
                for (int i = 0; i < 6; i++) {
                    int cardX = contentX + spacingX;
                    int cardY = contentY + spacingY + i * (cardH + spacingY);
                    if (mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH) {
                        String domain = branches[i];
                        selectedBranchDomain = domain;
                        selectedTechDomain = domain;
                        int curL = getTechnologyLevel(domain);
                        selectedTechLevel = Math.min(branchMaxLevels[i], curL + 1);
                        techDetailsScroll = 0;
                        playClickSound();
                        return true;
                    }
                }
            } else {
                // Vue de la branche -> Retour
                int btnX = contentX + 8, btnY = contentY + 8, btnW = 55, btnH = 16;
                if (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH) {
                    selectedBranchDomain = null;
                    selectedTechDomain = null;
                    selectedTechLevel = 0;
                    techDetailsScroll = 0;
                    playClickSound();
                    return true;
                }
                
                // Vérifier clic sur les noeuds
                int maxL = CommunityTechnologySegments.maximum(selectedBranchDomain);
                int centerX = contentX + treeW / 2, centerY = contentY + treeH / 2 + 6;
                for (int l = 1; l <= maxL; l++) {
                    int nodeX = getTechNodeX(selectedBranchDomain, l, centerX, treeW);
                    int nodeY = getTechNodeY(selectedBranchDomain, l, centerY, treeH);
                    double dist = Math.sqrt((mx - nodeX) * (mx - nodeX) + (my - nodeY) * (my - nodeY));
                    if (dist <= 9) {
                        selectedTechDomain = selectedBranchDomain;
                        selectedTechLevel = l;
                        techDetailsScroll = 0;
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            if (pendingChannelCreationParent != null) { pendingChannelCreationParent = null; channelNameField.method_1862(false); return true; }
            if (selectedMember != null) { selectedMember = null; showingRoleMenu = false; return true; }
            if (pendingJoin != null) { pendingJoin = null; return true; }
            if (showingDonateModal) { showingDonateModal = false; donateAmountField.method_1862(false); return true; }
        }
        if (channelNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (donateAmountField.method_1885() && donateAmountField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (channelNameField.method_25400(chr, modifiers)) return true;
        if (searchField.method_25400(chr, modifiers)) return true;
        if (donateAmountField.method_1885() && donateAmountField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    private void sendNotification(String message) {
        if (field_22787.field_1724 != null) {
            field_22787.field_1724.method_7353(class_2561.method_43470("§5[Onyx-Com] §f" + message), false);
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        if (activeTab == 8) return shopPanel.scroll(mx, my, verticalAmount);
        
        if (activeTab == 5) {
            int contentX = px + sidebarW + 15;
            int contentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
            int contentW = panelW - sidebarW - 30;
            int detailsW = 140;
            int treeW = contentW - detailsW - 8;
            int treeH = panelH - (contentY - py) - 10;
            
            int dX = contentX + treeW + 8;
            if (mx >= dX && mx <= dX + detailsW && my >= contentY && my <= contentY + treeH) {
                techDetailsScroll -= (float) (verticalAmount * 14);
                if (techDetailsScroll < 0) techDetailsScroll = 0;
                return true;
            }
            // Scrolling over the tree zooms it
            techZoom += (float) (verticalAmount * 0.05);
            if (techZoom < 0.5F) techZoom = 0.5F;
            if (techZoom > 2.0F) techZoom = 2.0F;
            return true;
        }

        if (activeTab == 2) {
            if (previewCommunity != null && communitySubTab == 1) {
                memberScroll -= verticalAmount * 15;
                return true;
            }
            browseScroll -= verticalAmount * 15;
                return true;
        } else if (activeTab == 3) {
            int contentX = px + sidebarW + 15;
            int contentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
            int contentW = panelW - sidebarW - 30;
            int cardMargin = 8;
            int cardW = (contentW / 2) - cardMargin;
            int memX = contentX + cardW + 12;
            // Scroll in right card (members)
            int cardH = panelH - (contentY - py) - 10;
            if (mx >= memX && mx <= memX + cardW && my >= contentY && my <= contentY + cardH) {
                int listH = cardH - 32;
                int totalMemH = manager.getMembers().size() * 13;
                int maxMemScroll = Math.max(0, totalMemH - (listH - 6));
                socialMembersScroll = Math.max(0, Math.min(maxMemScroll, socialMembersScroll - verticalAmount * 14));
                return true;
            }
            socialScroll -= verticalAmount * 12;
                return true;
        } else if (activeTab == 1) {
            if (communitySubTab == 1) {
                memberScroll -= verticalAmount * 15;
                return true;
            }
            // Get content height like render does
            CommunityData c = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
            int numLines = 1;
            if (c != null && c.description != null && !c.description.trim().isEmpty()) {
                numLines = Math.min(5, field_22793.method_1728(class_2561.method_43470(c.description), panelW / 2 - 100 - 65 - 10).size());
            }
            int bannerH = 60 + (numLines * 10);
            int hH = headerH + (shouldShowSelector() ? 25 : 0);
            int effContentH = panelH - (hH + 10 + bannerH + 10) - 10;

            int areaH = effContentH - 35;
            int totalHeight = 156; // Matches render methods
            int maxScroll = Math.max(0, totalHeight - areaH);
            if (communityProgressSubTab == 0) {
                expertiseScroll = Math.max(0, Math.min(maxScroll, expertiseScroll - verticalAmount * 14));
            } else {
                techProgressScroll = Math.max(0, Math.min(maxScroll, techProgressScroll - verticalAmount * 14));
            }
                return true;
        }
        return super.method_25401(mx, my, horizontalAmount, verticalAmount);
    }

    public boolean method_25421() { return false; }
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25403(double mx, double my, int btn, double deltaX, double deltaY) {
        if (activeTab == 3) {
            if (socialMembersDragging) {
                int contentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
                int cardH = panelH - (contentY - py) - 10;
                int listTop = contentY + 26;
                int listH = cardH - 32;
                int totalMemH = manager.getMembers().size() * 13;
                int maxMemScroll = Math.max(0, totalMemH - (listH - 6));
                if (maxMemScroll > 0 && listH > 0) {
                    double relY = Math.max(0, Math.min(listH, my - listTop));
                    socialMembersScroll = (relY / listH) * maxMemScroll;
                }
                return true;
            }
        } else if (activeTab == 5 && !showingDonateModal) {
            techPanX = (float) (techPanX + deltaX);
            techPanY = (float) (techPanY + deltaY);
            return true;
        }
        return super.method_25403(mx, my, btn, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        socialMembersDragging = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    private void renderTechnology(class_332 ctx, int contentX, int contentY, int contentW, int mx, int my) {
        int detailsW = 140;
        int treeW = contentW - detailsW - 8;
        int treeH = panelH - (contentY - py) - 10;

        // Panneau principal de l'arbre
        ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, contentY, treeW, treeH, 10,
                0xFF0B1019, 0x3038BDF8, 1);

        String[] branches = {"combat", "exploration", "social", "community", "commerce", "evenementiel"};
        int[] branchMaxLevels = new int[branches.length];
        for (int i = 0; i < branches.length; i++) {
            branchMaxLevels[i] = CommunityTechnologySegments.maximum(branches[i]);
        }

        if (selectedBranchDomain == null) {
            // ── VUE 6 ONGLETS DE BRANCHES ──
            int spacingX = 8, spacingY = 4;
            int cardW = treeW - 2 * spacingX;
            int cardH = (treeH - 7 * spacingY) / 6; // 6 rangées de branches

            String[] branchIcons = {"⚔", "🧭", "👥", "🏆", "🪙", "📅"};
            int[] branchColors = {
                0xFFEF4444, 0xFF3B82F6, 0xFF06B6D4, 0xFFA855F7, 0xFFF59E0B, 0xFFEC4899
            };

            for (int i = 0; i < 6; i++) {
                int cardX = contentX + spacingX;
                int cardY = contentY + spacingY + i * (cardH + spacingY);
                boolean hovered = !isModalOpen() && mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH;

                // Fond et bordure
                int bg = hovered ? 0xFF172338 : 0xFF0F172A;
                int border = hovered ? 0xFF38BDF8 : 0x3538BDF8;
                ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, cardY, cardW, cardH, 7, bg, border, 1);

                // Barre latérale de couleur
                ctx.method_25294(cardX + 2, cardY + 3, cardX + 5, cardY + cardH - 3, branchColors[i]);

                String domain = branches[i];
                String name = getBranchDisplayName(domain);
                int lvl = getTechnologyLevel(domain);

                // Nom de branche
                ctx.method_51433(field_22793,
                        branchIcons[i] + " §f" + name, cardX + 10, cardY + 3, 0xFFFFFFFF, false);

                // Niveau (badge)
                String lvlStr = "Lvl " + lvl + "/" + branchMaxLevels[i];
                int lvlW = field_22793.method_1727(lvlStr) + 8;
                ModernRenderer.drawRoundedRectWithBorder(ctx, cardX + cardW - lvlW - 6, cardY + 2, lvlW, 11, 4,
                        0x401E293B, 0x4038BDF8, 1);
                ctx.method_25300(field_22793,
                        "§7" + lvlStr, cardX + cardW - 6 - lvlW / 2, cardY + 3, 0xFFCBD5E1);

                // Barre de progression de la branche
                float pct = (float) lvl / branchMaxLevels[i];
                int barX = cardX + 10;
                int barY = cardY + cardH - 6;
                int barW = cardW - 20;
                int barH = 3;
                ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF1E293B);
                if (pct > 0) {
                    ctx.method_25294(barX, barY, barX + (int) (barW * pct), barY + barH, branchColors[i]);
                }
            }

        } else {
            // ── ARBRE TECHNOLOGIQUE DE LA BRANCHE SÉLECTIONNÉE ──
            int btnX = contentX + 8;
            int btnY = contentY + 8;
            int btnW = 55, btnH = 16;
            boolean retHovered = !isModalOpen() && mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 5, retHovered ? 0xDD0284C7 : 0xAA0369A1, 0xFF38BDF8, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§f← Back" : "§f← Retour", btnX + btnW / 2, btnY + 4, 0xFFFFFFFF);

            String displayName = getBranchDisplayName(selectedBranchDomain);
            int titleCenterX = contentX + btnW + 8 + (treeW - btnW - 16) / 2;
            ctx.method_25300(field_22793,
                    "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Branch " : "Branche ") + displayName, titleCenterX, contentY + 12, 0xFFFFFFFF);

            int maxL = CommunityTechnologySegments.maximum(selectedBranchDomain);
            int centerX = contentX + treeW / 2;
            int centerY = contentY + treeH / 2 + 6;
            int currentL = getTechnologyLevel(selectedBranchDomain);

            drawTechConnections(ctx, selectedBranchDomain, centerX, centerY, treeW, treeH, currentL);

            for (int l = 1; l <= maxL; l++) {
                int nodeX = getTechNodeX(selectedBranchDomain, l, centerX, treeW);
                int nodeY = getTechNodeY(selectedBranchDomain, l, centerY, treeH);

                int nodeColor;
                if (currentL >= l) {
                    nodeColor = 0xFF22C55E; // Terminé -> Vert
                } else if (currentL == l - 1) {
                    nodeColor = 0xFFF59E0B; // Prochaine étape -> Jaune
                } else {
                    nodeColor = 0xFF64748B; // Future étape verrouillée -> Gris
                }

                // Sélection
                if (selectedBranchDomain.equals(selectedTechDomain) && l == selectedTechLevel) {
                    drawHollowCircle(ctx, nodeX, nodeY, 11, 0xFF38BDF8);
                    drawHollowCircle(ctx, nodeX, nodeY, 10, 0xFF38BDF8);
                }

                // Nœud
                ModernRenderer.drawCircle(ctx, nodeX, nodeY, 7, nodeColor);
                ctx.method_25300(field_22793,
                        String.valueOf(l), nodeX, nodeY - 4, 0xFFFFFFFF);

                // Numéro d'étape en dessous
                String lvlTag = (LanguageUtil.isEnglish() ? "§7Tier " : "§7Niv. ") + l;
                ctx.method_25300(field_22793,
                        lvlTag, nodeX, nodeY + 10, 0xFFAAAAAA);
            }
        }

        // ── PANNEAU DE DÉTAILS (DROITE) ──
        int detailsY = contentY;
        int dX = contentX + treeW + 8;

        // Panneau de détails
        ModernRenderer.drawRoundedRectWithBorder(ctx, dX, detailsY, detailsW, treeH, 10, 0xFF0B1019, 0x4038BDF8, 1);
        var itemManager = ItemManager.get();
        itemManager.getCurrentPrice();

        if (selectedTechDomain == null) {
            // Empty panel
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§6✦ §f§lDETAILS" : "§6✦ §f§lDÉTAILS", dX + detailsW/2, detailsY + 10, 0xFFFFFFFF);

            int msgY = detailsY + 35;
            if (LanguageUtil.isEnglish()) {
                ctx.method_25300(field_22793, "§7Select", dX + detailsW/2, msgY, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7a branch", dX + detailsW/2, msgY + 12, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7to display", dX + detailsW/2, msgY + 24, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7its tech tree.", dX + detailsW/2, msgY + 36, 0xFFAAAAAA);
            } else {
                ctx.method_25300(field_22793, "§7Sélectionnez", dX + detailsW/2, msgY, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7une branche", dX + detailsW/2, msgY + 12, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7pour afficher", dX + detailsW/2, msgY + 24, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7ses technologies.", dX + detailsW/2, msgY + 36, 0xFFAAAAAA);
            }

            int donBy = detailsY + treeH - 26;
            boolean hovDon = !isModalOpen() && mx >= dX + 8 && mx <= dX + detailsW - 8 && my >= donBy && my <= donBy + 18;
            ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, detailsW - 16, 18, 6,
                    hovDon ? 0xDD0284C7 : 0xAA0369A1, 0xFF38BDF8, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§f🪙 Donate" : "§f🪙 Faire un Don", dX + detailsW/2, donBy + 5, 0xFFFFFFFF);
        } else {
            String branchName = getBranchDisplayName(selectedTechDomain);
            ctx.method_51433(field_22793,
                    "§6✦ §f§l" + branchName, dX + 8, detailsY + 8, 0xFFFFFFFF, false);

            // Nom de la technologie
            String techName = getTechName(selectedTechDomain, selectedTechLevel);
            List<class_5481> techLines = field_22793
                    .method_1728(class_2561.method_43470("§b" + techName), detailsW - 16);
            int techY = detailsY + 20;
            for (class_5481 tl : techLines) {
                ctx.method_51430(field_22793, tl, dX + 8, techY, 0xFFFFFFFF, false);
                techY += 9;
            }

            // Description de l'avantage / gain
            int currentL = getTechnologyLevel(selectedTechDomain);
            boolean isUnlocked = currentL >= selectedTechLevel;
            boolean isAvailable = currentL == selectedTechLevel - 1;

            String benefitText = getTechBenefitText(selectedTechDomain, selectedTechLevel);
            List<class_5481> lines = field_22793
                    .method_1728(class_2561.method_43470(benefitText), detailsW - 16);

            // Lister les quêtes liées à ce nœud de la branche
            List<JsonObject> activeQs = new ArrayList<>();
            boolean allQuestsCompleted = true;
            if (communityQuests != null) {
                for (int i = 0; i < communityQuests.size(); i++) {
                    JsonObject q = communityQuests.get(i).getAsJsonObject();
                    if (q.get("domain").getAsString().equalsIgnoreCase(selectedTechDomain) &&
                        q.get("node_level").getAsInt() == selectedTechLevel) {
                        activeQs.add(q);
                        // Quête bloquante si elle n'est pas terminée
                        if (q.get("completed").getAsInt() == 0) {
                            if (q.get("progress").getAsInt() < q.get("goal").getAsInt()) {
                                allQuestsCompleted = false;
                            }
                        }
                    }
                }
            }

            // Calculer la hauteur totale du panneau de détails (lignes + quêtes)
            int scrollAreaTop = techY + 4;
            int scrollAreaBottom = detailsY + treeH - 52;
            int scrollAreaH = Math.max(10, scrollAreaBottom - scrollAreaTop);

            int totalDetailsH = lines.size() * 10; // hauteur des lignes de bénéfices
            if (!activeQs.isEmpty()) {
                totalDetailsH += 12; // titre des missions requises
                for (JsonObject q : activeQs) {
                    String qName = q.get("name").getAsString();
                    List<class_5481> qLines = field_22793
                            .method_1728(class_2561.method_43470(qName), detailsW - 16);
                    totalDetailsH += qLines.size() * 9 + 17; // hauteur des lignes de nom + progression + barre
                }
            }

            int maxDetailsScroll = Math.max(0, totalDetailsH - scrollAreaH);
            if (techDetailsScroll < 0) techDetailsScroll = 0;
            if (techDetailsScroll > maxDetailsScroll) techDetailsScroll = (float) maxDetailsScroll;

            // Activer le ciseau (Scissor) pour clipper les détails verticalement
            ctx.method_44379(dX + 4, scrollAreaTop, dX + detailsW - 4, scrollAreaBottom);

            int lY = scrollAreaTop - (int) techDetailsScroll;
            for (class_5481 line : lines) {
                ctx.method_51430(field_22793, line, dX + 8, lY, 0xFFCBD5E1, false);
                lY += 10;
            }

            // Quêtes requises pour ce nœud (s'il y en a)
            if (!activeQs.isEmpty()) {
                lY += 2;
                ctx.method_51433(field_22793,
                        LanguageUtil.isEnglish() ? "§6Required missions:" : "§6Missions requises :", dX + 8, lY, 0xFFFFFFFF, false);
                lY += 10;

                for (JsonObject q : activeQs) {
                    String qName = q.get("name").getAsString();
                    List<class_5481> qLines = field_22793
                            .method_1728(class_2561.method_43470(qName), detailsW - 16);
                    for (class_5481 ql : qLines) {
                        ctx.method_51430(field_22793, ql, dX + 8, lY, 0xFF94A3B8, false);
                    lY += 9;
                    }
                    // Statut de progression
                    int prog = q.get("progress").getAsInt();
                    int goal = q.get("goal").getAsInt();
                    ctx.method_51433(field_22793,
                            String.format("§7%d / %d", prog, goal), dX + 8, lY, 0xFFCBD5E1, false);
                    lY += 9;

                    // Petite barre de progression de quête
                    float pct = Math.min(1, (float) prog / goal);
                    ctx.method_25294(dX + 8, lY, dX + detailsW - 8, lY + 3, 0xFF1E293B);
                    ctx.method_25294(dX + 8, lY, dX + 8 + (int)((detailsW - 16) * pct), lY + 3, 0xFF22C55E);
                    lY += 5;
                }
            }

            // Désactiver le ciseau
            ctx.method_44380();

            // Barre de défilement verticale (Scrollbar)
            if (maxDetailsScroll > 0) {
                int trackX = dX + detailsW - 4;
                int trackH = scrollAreaH;
                int thumbH = Math.max(12, (int) ((double) trackH * scrollAreaH / totalDetailsH));
                int thumbY = scrollAreaTop + (int) ((trackH - thumbH) * ((double) techDetailsScroll / maxDetailsScroll));
                ctx.method_25294(trackX, scrollAreaTop, trackX + 2, scrollAreaTop + trackH, 0x22FFFFFF);
                ctx.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0x8038BDF8);
            }

            int cost = getTechCost(selectedTechDomain, selectedTechLevel);
            double costLwc = getTechCostLwc(selectedTechDomain);
            if (!isUnlocked) {
                // Afficher le coût
                int costY = detailsY + treeH - 48;
                if (cost > 0 && Double.isFinite(costLwc)) {
                    // Coût au format P$
                    ctx.method_25303(field_22793,
                            String.format(Locale.US, LanguageUtil.isEnglish() ? "§7Cost: §e%,d P$" : "§7Coût : §e%,d P$", cost), dX + 8, costY, 0xFFFFFFFF);
                    // Équivalent LWC
                    ctx.method_51433(field_22793,
                            String.format(Locale.US, "§8(≈ %,.2f LWC)", costLwc), dX + 8, costY + 10, 0xFF94A3B8, false);
                } else {
                    ctx.method_51433(field_22793,
                            LanguageUtil.isEnglish() ? "§7Cost: §bloading…" : "§7Coût : §bchargement…", dX + 8, costY + 4, 0xFFCBD5E1, false);
                }
            } else {
                ctx.method_25303(field_22793,
                        LanguageUtil.isEnglish() ? "§a✔ Technology unlocked" : "§a✔ Technologie débloquée", dX + 8, detailsY + treeH - 42, 0xFF10B981);
            }

            int donBy = detailsY + treeH - 26;
            int btnW = detailsW - 16;
            if (!isUnlocked && isAvailable) {
                // Logique de montée en niveau selon le trésor de la communauté
                boolean canAfford = false;
                CommunityData activeComm = manager.getActiveCommunity();
                if (activeComm != null && Double.isFinite(costLwc) && (activeComm.lwcTreasuryBalance + activeComm.lwrcTreasuryBalance) >= costLwc) {
                    canAfford = true;
                }

                // Must be Owner or Deputy of the community
                boolean isStaff = isOwnerOrAdjoint();
                boolean canUpgrade = canAfford && isStaff && allQuestsCompleted;

                boolean hovUp = !isModalOpen() && mx >= dX + 8 && mx <= dX + 8 + btnW && my >= donBy && my <= donBy + 18;
                int bgUp = canUpgrade ? (hovUp ? 0xDD16A34A : 0xAA15803D) : 0x301E293B;
                int borderUp = canUpgrade ? 0xFF22C55E : 0x30475569;
                ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, btnW, 18, 6, bgUp, borderUp, 1);

                String btnLabel = LanguageUtil.isEnglish() ? "Upgrade" : "Améliorer";
                if (!isStaff) {
                    btnLabel = LanguageUtil.isEnglish() ? "Owner/Adj req." : "Chef/Adj requis";
                } else if (!allQuestsCompleted) {
                    btnLabel = LanguageUtil.isEnglish() ? "Missions req." : "Missions req.";
                } else if (!canAfford) {
                    btnLabel = LanguageUtil.isEnglish() ? "Low Treasury" : "Trésor. Insuff.";
                }

                ctx.method_25300(field_22793,
                        (canUpgrade ? "§a§l" : "§7") + btnLabel, dX + detailsW / 2, donBy + 5, 0xFFFFFFFF);
            } else if (isUnlocked) {
                // Possibilité de faire un don même débloqué
                boolean hovDon = !isModalOpen() && mx >= dX + 8 && mx <= dX + 8 + btnW && my >= donBy && my <= donBy + 18;
                ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, btnW, 18, 6,
                        hovDon ? 0xDD0284C7 : 0xAA0369A1, 0xFF38BDF8, 1);
                ctx.method_25300(field_22793,
                        LanguageUtil.isEnglish() ? "§f🪙 Donate" : "§f🪙 Faire un Don", dX + detailsW / 2, donBy + 5, 0xFFFFFFFF);
            } else {
                ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, btnW, 18, 6, 0x251E293B, 0x30475569, 1);
                ctx.method_25300(field_22793,
                        LanguageUtil.isEnglish() ? "§8Locked tier" : "§8Niveau verrouillé", dX + detailsW / 2, donBy + 5, 0xFF888888);
            }
        }
    }

    private int getDomainLevel(String domain) {
        List<CommunityExpertise> values = displayedExpertises();
        if (values == null) return 0;
        for (CommunityExpertise exp : values) {
            if (exp.domain.equalsIgnoreCase(domain)) return exp.level;
        }
        return 0;
    }

    private int getTechnologyLevel(String domain) {
        try {
            JsonObject progression = displayedProgression();
            if (progression.has("technologies")) {
                for (Object entry : progression.getAsJsonArray("technologies")) {
                    JsonObject row = ((JsonElement) entry).getAsJsonObject();
                    if (domain.equalsIgnoreCase(row.get("domain").getAsString())) return row.get("level").getAsInt();
                }
            }
            return 0;
        } catch (Exception error) {
            warnPayload("technology-level", error);
            return 0;
        }
    }

    /**
     * Returns true if the local player may manage the community: from the viewer capabilities when present,
     * otherwise from the Owner or Deputy (Adjoint) role.
     */
    private boolean isOwnerOrAdjoint() {
        if (communityProgression.has("viewer_capabilities")) {
            return CommunityViewerCapabilities.allows(communityProgression, "manage_channels");
        }
        CommunityMember self = manager.getSelfMember();
        if (self == null) return false;
        return "owner".equalsIgnoreCase(self.role) || "adjoint".equalsIgnoreCase(self.role);
    }

    private void renderDonateModal(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 500.0F); // raise the modal above the rest of the screen

        // Dark overlay
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -805107950);

        int menuW = 280, menuH = 215;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 12, -16052199, 1345895928, 1);

        // Header
        ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "§6🪙 §f§lDONATE TO COMMUNITY" : "§6🪙 §f§lFAIRE UN DON À LA COMMUNAUTÉ", menuX + menuW / 2, menuY + 12, -1);

        // Close X button
        boolean hovClose = mx >= menuX + menuW - 22 && mx <= menuX + menuW - 8 && my >= menuY + 8 && my <= menuY + 22;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + menuW - 22, menuY + 8, 14, 14, 4, hovClose ? -856734652 : 1089422404, -1096636, 1);
        ctx.method_25300(this.field_22793, "§f✕", menuX + menuW - 15, menuY + 10, -1);

        // Info card
        ItemManager im = ItemManager.get();
        double currentPrice = im.getCurrentPrice();
        double pBal         = im.getPokdollarBalance();
        double donatableLwc = im.getCryptoBalance();
        double donatableInP = donatableLwc * (currentPrice > 0 ? currentPrice : 1.0);

        int infoY = menuY + 28;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 12, infoY, menuW - 24, 48, 8, 807283003, 809025016, 1);
        ctx.method_51433(this.field_22793, (LanguageUtil.isEnglish() ? "§7Pok\u00e9Dollar Balance: §e" : "§7Solde Pok\u00e9Dollar : §e") + CryptoValueFormatter.pokedollar(pBal), menuX + 18, infoY + 6, -1, false);
        ctx.method_51433(this.field_22793, (LanguageUtil.isEnglish() ? "§7Real LWC balance: §b" : "§7Solde LWC réel : §b") + String.format(Locale.US, "%.4f LWC", donatableLwc)
                + " §8(≈ " + CryptoValueFormatter.pokedollar(donatableInP) + ")", menuX + 18, infoY + 19, -1, false);
        ctx.method_51433(this.field_22793, (LanguageUtil.isEnglish() ? "§7Official Rate: §f1 LWC = " : "§7Taux officiel : §f1 LWC = ") + CryptoValueFormatter.pokedollar(currentPrice), menuX + 18, infoY + 32, -1, false);

        // Input field label
        int inputLabelY = menuY + 82;
        ctx.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "§fDonation amount in §bLWC §f:" : "§fMontant du don en §bLWC §f:", menuX + 14, inputLabelY, -1, false);

        // Text field
        int fieldY = inputLabelY + 12;
        donateAmountField.method_46421(menuX + 14);
        donateAmountField.method_46419(fieldY);
        donateAmountField.method_25358(menuW - 28);
        donateAmountField.method_53533(18);
        donateAmountField.method_1862(true);
        donateAmountField.method_25394(ctx, mx, my, 0.0F);

        // Feedback
        int feedbackY = fieldY + 22;
        String raw = donateAmountField.method_1882().trim().replace(" ", "").replace(",", ".");
        double lwcInput = 0;
        try { lwcInput = Double.parseDouble(raw); } catch (Exception ignored) {}

        if (lwcInput > 0) {
            double pEquiv = lwcInput * (currentPrice > 0 ? currentPrice : 1.0);
            boolean approved = lwcInput <= donatableLwc + 1e-6;
            if (approved) {
                ctx.method_51433(this.field_22793,
                        (LanguageUtil.isEnglish() ? "§a✔ Debited: §b" : "§a✔ Débité : §b") + String.format(Locale.US, "%.6f LWC", lwcInput) + " §8(≈ " + CryptoValueFormatter.pokedollar(pEquiv) + ")",
                        menuX + 14, feedbackY, -1, false);
            } else {
                ctx.method_51433(this.field_22793,
                        (LanguageUtil.isEnglish() ? "§c⚠ Insufficient real LWC (max " : "§c⚠ LWC réels insuffisants (max ") + String.format(Locale.US, "%.4f LWC", donatableLwc) + ")",
                        menuX + 14, feedbackY, -1, false);
            }
        } else {
            ctx.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "§8Enter the LWC amount to donate to community" : "§8Entrez le montant LWC à verser à la communauté", menuX + 14, feedbackY, -1, false);
        }

        // Presets
        int quickY = feedbackY + 14;
        int qW = (menuW - 28 - 9) / 4;
        String[] qLabels = {"25%", "50%", "75%", "MAX"};
        for (int i = 0; i < 4; i++) {
            int qx = menuX + 14 + i * (qW + 3);
            boolean hovQ = mx >= qx && mx <= qx + qW && my >= quickY && my <= quickY + 14;
            ModernRenderer.drawRoundedRectWithBorder(ctx, qx, quickY, qW, 14, 4, hovQ ? 1614331384 : 622733627, hovQ ? -13058568 : 1077460472, 1);
            ctx.method_25300(this.field_22793, qLabels[i], qx + qW / 2, quickY + 3, hovQ ? -1 : -7035976);
        }

        // Buttons
        int btnY = menuY + menuH - 26;
        int actW = (menuW - 34) / 2;

        // Donate button
        boolean hovConfirm = !donationPending && mx >= menuX + 14 && mx <= menuX + 14 + actW && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 14, btnY, actW, 18, 6,
                donationPending ? -1438165655 : (hovConfirm ? -585718966 : -1441431491),
                donationPending ? -10193781 : -14498466, 1);
        ctx.method_25300(this.field_22793,
                donationPending ? (LanguageUtil.isEnglish() ? "§7Sending…" : "§7Envoi…") : (LanguageUtil.isEnglish() ? "§a§l✔ Donate" : "§a§l✔ Donner"),
                menuX + 14 + actW / 2, btnY + 5, -1);

        // Cancel button
        boolean hovCancel = mx >= menuX + menuW - 14 - actW && mx <= menuX + menuW - 14 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + menuW - 14 - actW, btnY, actW, 18, 6, hovCancel ? -574471924 : -1432734702, -1419252, 1);
        ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "§c§l✕ Cancel" : "§c§l✕ Annuler", menuX + menuW - 14 - actW / 2, btnY + 5, -1);

        ctx.method_51448().method_22909();
    }

    private String getBranchDisplayName(String branch) {
        boolean en = LanguageUtil.isEnglish();
        return switch (branch) {
            case "combat"        -> "Combat";
            case "exploration"   -> "Exploration";
            case "evenementiel"  -> en ? "Event planning" : "Événementiel";
            case "social"        -> "Social";
            case "community"     -> en ? "Community" : "Communauté";
            case "commerce"      -> "Commerce";
            case "events"        -> en ? "Event planning" : "Événementiel";
            default              -> branch;
        };
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PROGRESSION
    // ══════════════════════════════════════════════════════════════════════════

    private void renderProgression(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en   = LanguageUtil.isEnglish();

        // ── Titre de section ────────────────────────────────────────────────────
        ctx.method_51433(this.field_22793, "§6📈 §f§l" + (en ? "COMMUNITY PROGRESSION" : "PROGRESSION COMMUNAUTAIRE"), x, y, -1, false);
        ctx.method_51433(this.field_22793,
                "§7" + (en
                        ? "Three distinct progression pillars fueled exclusively by the active community."
                        : "Trois piliers distincts, alimentés uniquement par la communauté active."),
                x, y + 12, -7035976, false);

        // ── Les trois piliers ───────────────────────────────────────────────────
        // ① Missions Tech   ② Maîtrises   ③ Quêtes
        String[] titres      = { en ? "Technology Missions" : "Missions Tech",
                en ? "Community Masteries"   : "Maîtrises Commu",
                en ? "Community Quests"      : "Quêtes de Guilde" };
        String[] icones      = { "⚙", "✦", "📜" };
        String[] sousTitres  = { en ? "Tech Trees & Tiers"   : "Arbres & Paliers",
                en ? "Collective PM & XP"       : "PM Collectifs & XP",
                en ? "Daily / Weekly / Monthly" : "Journalier / Hebdo" };
        String[] descriptions = {
            en ? "Mandatory objectives required before unlocking the next tier of each technology."
               : "Objectifs obligatoires pour débloquer le palier supérieur de chaque technologie.",
            en ? "Collective catalog of Masteries, aggregated MP and XP by domain."
               : "Catalogue collectif des Maîtrises, PM et XP agrégés par domaine d'expertise.",
            en ? "10 daily, 4 weekly and 3 monthly quests shared with all members."
               : "10 quotidiennes, 4 hebdomadaires et 3 mensuelles partagées entre membres."
        };
        int[]  accents = { -13058568, -3053825, -680437 };

        int gap      = 8;
        int topY     = y + 26;
        int colW     = (w - gap * 2) / 3;
        int cardH    = panelH - (topY - py) - 10;
        int hoveredI = -1;

        for (int i = 0; i < 3; i++) {
            int cx      = x + i * (colW + gap);
            boolean h   = mx >= cx && mx <= cx + colW && my >= topY && my <= topY + cardH;
            if (h) hoveredI = i;

            // — Carte moderne semi-transparente ———————————————————————————————
            int bgCol   = h ? -15326664 : -15788246;
            int bdrCol  = h ? accents[i]  : accents[i] & 0x60FFFFFF;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, topY, colW, cardH, 10, bgCol, bdrCol, 1);

            // Ligne décorative en haut
            ctx.method_25294(cx + 12, topY + 2, cx + colW - 12, topY + 4, accents[i]);

            // ① Icône dans un carré arrondi coloré
            int iconSz = 28;
            int iconX  = cx + (colW - iconSz) / 2;
            int iconY  = topY + 10;
            ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, iconSz, iconSz, 6,
                    h ? (accents[i] & 0x35FFFFFF) : 0x20000000,
                    h ? accents[i] : (accents[i] & 0x70FFFFFF), 1);
            ctx.method_25300(this.field_22793, icones[i], iconX + iconSz / 2, iconY + 8, 0xFFFFFFFF);

            // ② Titre centré
            int titleY = iconY + iconSz + 6;
            ctx.method_25300(this.field_22793, "§f§l" + titres[i], cx + colW / 2, titleY, 0xFFFFFFFF);

            // ③ Sous-titre centré
            int subY = titleY + 13;
            int subTagW = this.field_22793.method_1727(sousTitres[i]) + 12;
            int subTagX = cx + (colW - subTagW) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, subTagX, subY, subTagW, 12, 4,
                    0x30000000, accents[i] & 0x60FFFFFF, 1);
            ctx.method_25300(this.field_22793, "§7" + sousTitres[i],
                    cx + colW / 2, subY + 2, -3418655);

            // ④ Description multi-ligne (4 lignes au plus)
            int descY = subY + 18;
            List<class_5481> descLines =
                    this.field_22793.method_1728(
                            class_2561.method_43470("§7" + descriptions[i]),
                            colW - 16);
            int dl = 0;
            for (class_5481 ot : descLines) {
                if (dl++ >= 4) break;
                int lw = this.field_22793.method_30880(ot);
                ctx.method_51430(this.field_22793, ot,
                        cx + (colW - lw) / 2, descY, -7035976, false);
                descY += 10;
            }

            // ⑤ Bouton d'action en bas
            int bAct = 20; // hauteur bouton
            int bActY = topY + cardH - bAct - 10;
            int bActX = cx + 10, bActW = colW - 20;
            boolean hBtn = h && mx >= bActX && mx <= bActX + bActW && my >= bActY && my <= bActY + bAct;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bActX, bActY, bActW, bAct, 6,
                    hBtn ? accents[i] & 0x60FFFFFF : (h ? accents[i] & 0x30FFFFFF : 538847547),
                    h ? accents[i] : (accents[i] & 0x60FFFFFF), 1);

            ctx.method_25300(this.field_22793,
                    (h ? "§f§l" : "§7") + (en ? "Open →" : "Ouvrir →"),
                    bActX + bActW / 2, bActY + 6, 0xFFFFFFFF);
        }

        // ── Tooltip au survol ──────────────────────────────────────────────────
        if (hoveredI >= 0) {
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470("§6" + icones[hoveredI] + " §f§l" + titres[hoveredI]));
            tip.add(class_2561.method_43470("§7" + sousTitres[hoveredI]));
            tip.add(class_2561.method_43473());
            List<class_5481> desc =
                    this.field_22793.method_1728(class_2561.method_43470(descriptions[hoveredI]), 240);
            for (class_5481 ot : desc) {
                StringBuilder sb = new StringBuilder("§7");
                ot.accept((idx, s, cp) -> { sb.appendCodePoint(cp); return true; });
                tip.add(class_2561.method_43470(sb.toString()));
            }
            tip.add(class_2561.method_43473());
            tip.add(class_2561.method_43470(en ? "§bℹ Click to open" : "§bℹ Cliquez pour ouvrir"));
            ctx.method_51434(this.field_22793, tip, mx, my);
        }
    }

    private int getTechCost(String branch, int level) {
        try {
            if (!communityProgression.has("technologies")) return 0;
            for (JsonElement el : communityProgression.getAsJsonArray("technologies")) {
                JsonObject tech = el.getAsJsonObject();
                if (!branch.equalsIgnoreCase(tech.get("domain").getAsString())) continue;
                if (tech.has("next_quote") && !tech.get("next_quote").isJsonNull()) {
                    JsonObject quote = tech.getAsJsonObject("next_quote");
                    if (quote.get("to_level").getAsInt() == level) {
                        return quote.get("cost_pokedollar").getAsInt();
                    }
                }
                JsonObject tier = technologyTier(tech, level);
                return tier != null ? tier.get("cost_pokedollar").getAsInt() : 0;
            }
        } catch (Exception error) {
            warnPayload("technology-cost-pokedollar", error);
        }
        return 0;
    }

    private double getTechCostLwc(String branch) {
        try {
            if (!communityProgression.has("technologies")) return Double.POSITIVE_INFINITY;
            for (JsonElement el : communityProgression.getAsJsonArray("technologies")) {
                JsonObject tech = el.getAsJsonObject();
                if (!branch.equalsIgnoreCase(tech.get("domain").getAsString())) continue;
                if (tech.has("next_quote") && !tech.get("next_quote").isJsonNull()) {
                    JsonObject quote = tech.getAsJsonObject("next_quote");
                    if (quote.get("to_level").getAsInt() == selectedTechLevel) {
                        return quote.get("cost_lwc").getAsDouble();
                    }
                }
                JsonObject tier = technologyTier(tech, selectedTechLevel);
                return tier != null ? tier.get("cost_lwc").getAsDouble() : Double.POSITIVE_INFINITY;
            }
        } catch (Exception error) {
            warnPayload("technology-cost-lwc", error);
        }
        return Double.POSITIVE_INFINITY;
    }

    private static void warnPayload(String scope, Throwable error) {
        VelneZaDiagnostics.warnRateLimited("community-hub-payload-" + scope, 30_000L,
                "[Community Hub] Invalid {} payload: {}", scope, error == null ? "unknown_error" : error.getMessage());
    }

    private String technologyUpgradeError(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        String marker = cause == null ? "" : String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
        boolean en = LanguageUtil.isEnglish();
        if (marker.contains("community_insufficient_balance")
                || marker.contains("insufficient_balance")
                || marker.contains("low_treasury"))
            return en ? "Insufficient Community treasury funds." : "Fonds insuffisants dans la trésorerie communautaire.";
        if (marker.contains("community_technology_missions_incomplete")
                || marker.contains("missions_incomplete"))
            return en ? "Required technology missions are incomplete."
                    : "Les missions technologiques requises sont incomplètes.";
        if (marker.contains("community_level_requirement")
                || marker.contains("level_requirement"))
            return en ? "The required Community level has not been reached."
                    : "Le niveau communautaire requis n'est pas atteint.";
        if (marker.contains("community_technology_quote_expired")
                || marker.contains("quote_expired"))
            return en ? "The quote expired; prices have been refreshed."
                    : "Le devis a expiré ; les prix ont été actualisés.";
        if (marker.contains("community_revision_conflict")
                || marker.contains("revision_conflict"))
            return en ? "The technology changed; its state has been refreshed."
                    : "La technologie a changé ; son état a été actualisé.";
        if (marker.contains("insufficient_role")
                || marker.contains("permission_denied")
                || marker.contains("forbidden")
                || marker.contains("not_authorized")
                || marker.contains("unauthorized"))
            return en ? "You do not have permission to upgrade technologies."
                    : "Vous n'avez pas la permission d'améliorer les technologies.";
        if (marker.contains("community_technology_already_unlocked")
                || marker.contains("already_unlocked"))
            return en ? "This technology tier is already unlocked."
                    : "Ce niveau de technologie est déjà débloqué.";
        return en ? "Technology upgrade failed." : "Échec de l’amélioration de la technologie.";
    }

    private String communityErrorMessage(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null)
            cause = cause.getCause();
        String marker = cause == null ? "" : String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
        boolean en = LanguageUtil.isEnglish();
        if (marker.contains("community_already_member")
                || marker.contains("already_member"))
            return en ? "You are already a member of this community."
                    : "Vous êtes déjà membre de cette communauté.";
        if (marker.contains("community_application_pending")
                || marker.contains("application_pending"))
            return en ? "An application is already pending."
                    : "Une candidature est déjà en attente.";
        if (marker.contains("community_full")
                || marker.contains("member_limit"))
            return en ? "This community has reached its member limit."
                    : "Cette communauté a atteint sa limite de membres.";
        if (marker.contains("community_closed")
                || marker.contains("closed"))
            return en ? "This community is closed to new members."
                    : "Cette communauté est fermée aux nouveaux membres.";
        if (marker.contains("not_found"))
            return en ? "Community not found." : "Communauté introuvable.";
        return en
                ? "Action failed: " + (cause != null ? cause.getMessage() : "")
                : "Action impossible : " + (cause != null ? cause.getMessage() : "");
    }

    private static JsonObject technologyTier(JsonObject technology, int level) {
        if (technology == null || !technology.has("tiers") || !technology.get("tiers").isJsonArray())
            return null;
        for (JsonElement element : technology.getAsJsonArray("tiers")) {
            if (!element.isJsonObject()) continue;
            JsonObject tier = element.getAsJsonObject();
            if (tier.has("level") && tier.get("level").getAsInt() == level) return tier;
        }
        return null;
    }

    private String getTechBenefitText(String branch, int level) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject preview = CommunityProgressionController.tier(communityProgression, branch, level);
        if (preview != null && preview.has(en ? "benefits_en" : "benefits_fr")) {
            return preview.get(en ? "benefits_en" : "benefits_fr").getAsString();
        }
        int maxMembers = 10 + Math.max(0, Math.min(10, level)) * 5;
        int charterPercent = Math.min(100, Math.max(0, level) * 25);
        if ("social".equals(branch)) {
            return en ? String.format("Max members: %d. Social sharing: %d%% of earnings.", maxMembers, charterPercent)
                    : String.format("Membres max : %d. Partage Social : %d%% des gains.", maxMembers, charterPercent);
        } else if ("combat".equals(branch)) {
            int maxNpcs = level <= 0 ? 0 : level >= 7 ? 20 : level >= 6 ? 16 : Math.min(12, 2 * level + 2);
            return en ? String.format("Max community NPCs per structure: %d. Types unlocked according to tier.", maxNpcs)
                    : String.format("PNJ communautaires max par structure : %d. Types débloqués selon le palier.", maxNpcs);
        } else if ("exploration".equals(branch)) {
            int maxItems = Math.min(30, 5 + Math.max(0, level) * 5);
            int warpDestinations = level >= 3 ? (level - 2) * 2 : 0;
            return en ? String.format("Max structure items: %d. Warp Library: %d lines%s.", maxItems, warpDestinations, level >= 4 ? " (distant destinations)" : "")
                    : String.format("Objets de structure max : %d. Warp Library : %d lignes%s.", maxItems, warpDestinations, level >= 4 ? " (destinations distantes)" : "");
        } else if ("community".equals(branch)) {
            int blasons = level >= 2 ? (level - 1) * 2 : 0;
            return en ? String.format("Community display: %d crest(s)%s%s%s.", blasons, level >= 1 ? ", Community board" : "", level >= 3 ? ", recruitment board" : "", level >= 5 ? ", public board" : "")
                    : String.format("Affichage communautaire : %d blason(s)%s%s%s.", blasons, level >= 1 ? ", panneau communautaire" : "", level >= 3 ? ", panneau recrutement" : "", level >= 5 ? ", panneau public" : "");
        } else if ("commerce".equals(branch)) {
            return en ? (level >= 5 ? "Two community auction houses and up to 10 managers." : level >= 4 ? "One primary auction house and up to 5 managers." : "Community trading features.")
                    : (level >= 5 ? "Deux maisons d’enchères communautaires et jusqu’à 10 gestionnaires." : level >= 4 ? "Une maison d’enchères primaire et jusqu’à 5 gestionnaires." : "Fonctions de commerce communautaire.");
        } else if ("evenementiel".equals(branch)) {
            int speakers = level >= 7 ? 2 : level >= 6 ? 1 : 0;
            return en ? String.format("%d weekly proposals, %d active events, %d Community Onyx speaker(s).", Math.max(0, level), Math.max(0, level), speakers)
                    : String.format("%d propositions hebdomadaires, %d événements actifs, %d enceinte(s) Onyx communautaire(s).", Math.max(0, level), Math.max(0, level), speakers);
        }
        return "";
    }

    private void drawHollowCircle(class_332 ctx, int centerX, int centerY, int radius, int color) {
        int segments = 120;
        for (int i = 0; i < segments; i++) {
            double angle = Math.toRadians(i * (360.0 / segments));
            int x = centerX + (int) (Math.cos(angle) * radius);
            int y = centerY + (int) (Math.sin(angle) * radius);
            ctx.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    private void drawLine(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = (x1 < x2) ? 1 : -1;
        int sy = (y1 < y2) ? 1 : -1;
        int err = dx - dy;

        PixelRunBatcher batcher = new PixelRunBatcher();
        while (true) {
            batcher.push(ctx, x1, y1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx)  { err += dx; y1 += sy; }
        }
        batcher.flush(ctx, color);
    }

    private int getTechNodeX(String branch, int level, int centerX, int treeW) {
        boolean expanded = "social".equals(branch) || "combat".equals(branch) || "evenementiel".equals(branch);
        if (expanded) {
            return switch (level) {
                case 1 -> centerX;
                case 2 -> centerX - 40;
                case 3 -> centerX + 40;
                case 4 -> centerX - 60;
                case 5 -> centerX - 20;
                case 6 -> centerX + 20;
                case 7 -> centerX + 60;
                case 8 -> centerX - 60;
                case 9 -> centerX - 20;
                case 10 -> centerX + 40;
                default -> centerX;
            };
        }
        return switch (level) {
            case 1 -> centerX;
            case 2 -> centerX - 40;
            case 3 -> centerX + 40;
            case 4 -> centerX - 40;
            case 5 -> centerX + 40;
            default -> centerX;
        };
    }

    private int getTechNodeY(String branch, int level, int centerY, int treeH) {
        boolean expanded = "social".equals(branch) || "combat".equals(branch) || "evenementiel".equals(branch);
        if (expanded) {
            return switch (level) {
                case 1 -> centerY - 45;
                case 2 -> centerY - 15;
                case 3 -> centerY - 15;
                case 4 -> centerY + 15;
                case 5 -> centerY + 15;
                case 6 -> centerY + 15;
                case 7 -> centerY + 15;
                case 8 -> centerY + 45;
                case 9 -> centerY + 45;
                case 10 -> centerY + 45;
                default -> centerY;
            };
        }
        return switch (level) {
            case 1 -> centerY - 40;
            case 2 -> centerY - 10;
            case 3 -> centerY - 10;
            case 4 -> centerY + 20;
            case 5 -> centerY + 20;
            default -> centerY;
        };
    }

    private void drawTechConnections(class_332 ctx, String branch, int centerX, int centerY, int treeW, int treeH, int currentL) {
        boolean isSocial = "social".equals(branch);
        boolean extended = "combat".equals(branch) || "evenementiel".equals(branch);
        int[][] pairs;
        if (isSocial) {
            pairs = new int[][]{{1,2},{1,3},{2,4},{2,5},{3,6},{3,7},{4,8},{5,9},{6,10},{7,10}};
        } else if (extended) {
            pairs = new int[][]{{1,2},{1,3},{2,4},{2,5},{3,6},{3,7}};
        } else {
            pairs = new int[][]{{1,2},{1,3},{2,4},{3,5}};
        }
        for (int[] pair : pairs) {
            int u = pair[0];
            int v = pair[1];
            int x1 = getTechNodeX(branch, u, centerX, treeW);
            int y1 = getTechNodeY(branch, u, centerY, treeH);
            int x2 = getTechNodeX(branch, v, centerX, treeW);
            int y2 = getTechNodeY(branch, v, centerY, treeH);
            int lineColor;
            if (currentL >= v) lineColor = 0xFF4CAF50;
            else if (currentL >= u && currentL == v - 1) lineColor = 0xFFFFC107;
            else lineColor = 0xFF5F5F6F;
            drawLine(ctx, x1, y1, x2, y2, lineColor);
            drawLine(ctx, x1 + 1, y1, x2 + 1, y2, lineColor);
            drawLine(ctx, x1, y1 + 1, x2, y2 + 1, lineColor);
        }
    }

    private String getTechName(String branch, int level) {
        boolean en = LanguageUtil.isEnglish();
        if ("combat".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Community NPCs" : "PNJ communautaires";
            case 2 -> en ? "Community Trainers" : "Dresseurs communautaires";
            case 3 -> en ? "Pokémon NPCs" : "PNJ Pokémon";
            case 4 -> en ? "Community Guards" : "Gardes communautaires";
            case 5 -> en ? "Pokémon Guardians" : "Gardiens Pokémon";
            case 6 -> en ? "Pokémon Bosses" : "Boss Pokémon";
            case 7 -> en ? "Community Fortress" : "Forteresse communautaire";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("exploration".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Cartography" : "Cartographie";
            case 2 -> en ? "Development" : "Aménagement";
            case 3 -> en ? "Territory Expansion" : "Expansion Territoire";
            case 4 -> en ? "Major Outpost" : "Avant-poste Majeur";
            case 5 -> en ? "Master Explorer" : "Maître Explorateur";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("social".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Community Hearth" : "Foyer de communauté";
            case 2 -> en ? "Member Charter" : "Charte de Membre";
            case 3 -> en ? "General Assembly" : "Assemblée Générale";
            case 4 -> en ? "Ambassadors" : "Ambassadeurs";
            case 5 -> en ? "Major Alliance" : "Alliance Majeure";
            case 6 -> en ? "Social Cohesion" : "Cohésion Sociale";
            case 7 -> en ? "Bureaucracy" : "Bureaucratie";
            case 8 -> en ? "Civic Prestige" : "Prestige Civique";
            case 9 -> en ? "Cultural Influence" : "Rayonnement Cult.";
            case 10 -> en ? "Social Hegemony" : "Hégémonie Sociale";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("community".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Community Displays" : "Affichage communautaire";
            case 2 -> en ? "Twin Crests" : "Deux blasons";
            case 3 -> en ? "Recruitment & Crests" : "Recrutement & blasons";
            case 4 -> en ? "Visual Prestige" : "Rayonnement visuel";
            case 5 -> en ? "Public Displays" : "Affichage public";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("commerce".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Market Stand" : "Stand de Marché";
            case 2 -> en ? "Extended Stall" : "Étal Étendu";
            case 3 -> en ? "Shared Storage" : "Coffres Partagés";
            case 4 -> en ? "Trade Logistics" : "Logistique Comm.";
            case 5 -> en ? "Economic Monopoly" : "Monopole Éco.";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("evenementiel".equalsIgnoreCase(branch) || "events".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Project Proposal" : "Soumission de Projet";
            case 2 -> en ? "Extended Planning" : "Planification Étendue";
            case 3 -> en ? "Event Relay" : "Relais Événementiel";
            case 4 -> en ? "Festival Logistics" : "Logistique Festive";
            case 5 -> en ? "Legendary Celebrations" : "Célébrations Légendaires";
            case 6 -> en ? "Onyx Sound System" : "Régie Onyx";
            case 7 -> en ? "Dual Onyx Sound System" : "Double régie Onyx";
            default -> en ? "Unknown" : "Inconnu";
        };
        return en ? "Unknown" : "Inconnu";
    }

    private void playClickSound() {
        if (field_22787 != null)
            field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
    }
}
