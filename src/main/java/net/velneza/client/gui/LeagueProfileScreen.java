package net.velneza.client.gui;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    // ================================================================
    // BUTTON CLASS
    // ================================================================
    private static class LeagueButton extends net.minecraft.class_4185 {
        /**
         * Passed unchanged to drawLeagueButton to pick the button style; both buttons here use 2.
         */
        private final int variant;

        protected LeagueButton(int x, int y, int width, int height,
                               net.minecraft.class_2561 message, net.minecraft.class_4185.class_4241 pressAction, int variant) {
            super(x, y, width, height, message, pressAction, net.minecraft.class_4185.field_40754);
            this.variant = variant;
        }

        @Override
        public void method_25354(net.minecraft.class_1144 soundManager) {
            // The parent is not called, so this is the only sound the button plays.
            soundManager.method_4873(net.minecraft.class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }

        @Override
        protected void method_48579(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {
            net.velneza.client.gui.LeagueUI.drawLeagueButton(ctx, class_310.method_1551().field_1772,
                    this.method_46426(), this.method_46427(),
                    this.field_22758, this.field_22759,
                    this.method_25369().getString(), this.method_49606(), this.field_22763, variant, 1.0f);
        }
    }

    // ---- Layout constants ----
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;

    // ---- Tab indices ----
    private static final int TAB_PROFIL = 0;
    /**
     * Tab indices are positions in TABS_EN and TABS_FR, so the constants and both arrays must keep
     * the same order.
     */
    private static final int TAB_EXPERTISES = 1;
    private static final int TAB_STATS = 2;
    private static final int TAB_BADGES = 3;
    private static final int TAB_QUEST = 4;
    private static final String[] TABS_EN = {"General", "Expertises", "Stats", "Badges", "Quests"};
    private static final String[] TABS_FR = {"Général", "Expertises", "Stats", "Badges", "Quêtes"};

    // ---- Content labels ----
    private static final String[] EXPERTISE_NAMES_EN = {"Global Experience", "Safari Hunter", "Farmer", "Collector",
            "Pro Trainer", "Explorer", "Challenger"};
    /**
     * EN and FR label arrays are parallel: same length, same order, picked by the same index.
     */
    private static final String[] EXPERTISE_NAMES_FR = {"Expériences Général", "Safari Hunter", "Le Farmer",
            "Collectionneur", "Dresseur Pro", "Explorateur", "Challenger"};

    private static final String[] STATS_GENERAL_EN = {"WIN RATE", "SKILL STREAK", "TOTAL WINS", "BADGES", "XP TODAY",
            "XP WEEK"};
    private static final String[] STATS_GENERAL_FR = {"TAUX DE VICTOIRE", "SÉRIE DE VICTOIRES", "VICTOIRES TOTALES",
            "BADGES", "XP AUJOURD'HUI", "XP SEMAINE"};

    private static final String[] STATS_EVENTS_EN = {"EVENTS PARTICIPATED", "TOTAL EVENT SCORE"};
    private static final String[] STATS_EVENTS_FR = {"ÉVÉNEMENTS PARTICIPÉS", "SCORE TOTAL ÉVÉNEMENTS"};

    private static final String[] STATS_ARENA_EN = {"ONYX ARENA ATTEMPTS", "TOTAL ARENA ATTEMPTS"};
    private static final String[] STATS_ARENA_FR = {"TENTATIVES ARÈNES ONYX", "TENTATIVES ARÈNES TOTAL"};

    private static final String[] STATS_DUNGEON_EN = {"COMPLETED", "FINISHED", "ATTEMPTS", "SCORE"};
    private static final String[] STATS_DUNGEON_FR = {"RÉUSSIS", "TERMINÉS", "TENTATIVES", "SCORE"};

    private static final String[] STATS_QUESTS_EN =
            {"QUESTS COMPLETED", "EPHEMERAL COMPLETED", "MAIN STORY", "SIDE STORY", "TOTAL PROGRESS"};
    private static final String[] STATS_QUESTS_FR =
            {"QUÊTES TERMINÉES", "QUÊTES ÉPH. TERMINÉES", "HISTOIRE PRINCIPALE", "HISTOIRES SECONDAIRES", "PROGRESSION TOTALE"};

    // ---- Arena type labels (EN/FR) ----
    private static final String[] ARENA_TYPES_EN =
            {"Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon"};
    /**
     * Parallel to ARENA_TYPES_EN; an entry added to one list needs its counterpart at the same
     * index.
     */
    private static final String[] ARENA_TYPES_FR =
            {"Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon"};

    // ---- State ----
    private int currentTab = TAB_PROFIL;
    private String selectedArenaId = null;

    // Expertise & Quest panes
    private String selectedExpertiseDomain = null;
    private boolean viewingRewards = false;
    private String selectedQuestId = null;

    // Profile history expand/collapse
    private boolean profileHistoryExpanded = false;

    /**
     * Null until init reads it from PhoneDataManager, and it stays null if no state exists yet.
     */
    private net.velneza.client.phone.PhoneState state = null;
    private boolean isLoading = true;
    private long lastSyncRequest = 0;

    // Profile title editing state
    private boolean editingTitles    = false;
    private int     selectedTitleSlot= 0;
    /**
     * Stays within the title list.
     */
    private int     titleListScrollRow = 0; // scroll offset in title list

    private boolean editingBio = false;
    private net.minecraft.class_7529 bioInputField = null;

    // Cached profile grade
    private int    profileGradeTier   = 0;
    private String profileGradeRoman  = "0";
    private String profileGradeNameFr = "Starter";
    private String profileGradeNameEn = "Starter";
    /**
     * Grade fields keep the Starter defaults until refreshProfileGrade replaces them.
     */
    private long   lastGradeSyncRequest = 0L;

    private static final class PassTier {
        int level;
        BackendSync.BattlePassReward reward;
        BackendSync.TitleMilestone title;
    }

    // Wallet balances
    private double currentDollars = 0.0;
    private double currentLwc = 0.0;
    private final Consumer<JsonObject> walletListener;

    private static final int STREAK_CARD_H = 52;
    private static final int ACTIVITY_ROW_OFFSET = 58;
    private static final int GUILD_CARD_OFFSET = 24;

    // Scrolling and animation
    private int scrollOffset = 0;
    private float scrollVelocity = 0.0F;
    private long openTime = 0L;
    private float animProgress = 0.0F;
    private int lastDrawTop = 0;
    private boolean draggingProfileScrollbar = false;
    private double scrollbarDragStartY = 0.0;
    private int scrollbarDragStartOffset = 0;
    private List<class_2561> hoveredInfoTooltip = null;

    // ================================================================
    // CONSTRUCTOR
    // ================================================================
    public LeagueProfileScreen() {
        super(net.minecraft.class_2561.method_43470("League Profile"));

        // Abonnement aux mises à jour du portefeuille
        walletListener = json -> {
            if (json.has("wallet")) {
                com.google.gson.JsonObject w = json.getAsJsonObject("wallet");
                // A missing balance key reads as 0, but a payload without "wallet" leaves both
                // balances unchanged.
                currentDollars = w.has("pokdollar_balance") ? w.get("pokdollar_balance").getAsDouble() : 0.0;
                double realLwc = w.has("lwc_balance") ? w.get("lwc_balance").getAsDouble() : 0.0;
                double rewardLwrc = w.has("lwrc_balance") ? w.get("lwrc_balance").getAsDouble() : 0.0;
                // The "LWC" display includes the reward (LWRC) balance
                currentLwc = realLwc + rewardLwrc;
            }
        };
    }

    // ================================================================
    // INIT
    // ================================================================
    @Override
    protected void method_25426() {
        method_37067();
        openTime = System.currentTimeMillis();
        state = PhoneDataManager.getState();

        long now = System.currentTimeMillis();
        // Data counts as stale when there is no state or its last backend sync is over 2000 ms
        // old, and a new sync is sent at most once per 2000 ms from this screen. lastSyncRequest
        // starts at 0, so a fresh screen with stale data always requests one; a repeated init 1500
        // ms after a request skips it.
        boolean staleProgression = state == null || (now - state.lastBackendSync) > 2000;
        if (staleProgression && (now - lastSyncRequest > 2000)) {
            lastSyncRequest = now;
            PhoneDataManager.forceSync(true);
            net.velneza.dressing.manager.DressingManager.getInstance().syncPlayerData();
        }

        // Afficher le chargement seulement si on n'a pas de données valides
        isLoading = state == null || (state.globalLevel == 0 && !state.backendConnected);

        // Refresh the cached grade at the entry of the screen
        refreshProfileGrade();

        // The domain is null on a new screen, so this only refreshes when init runs again on the
        // same instance.
        if (selectedExpertiseDomain != null) {
            net.velneza.leaderboard.LeaderboardCache.forceRefresh(selectedExpertiseDomain);
        }

        // Synchro immédiate des données réseau au lancement du profil
        currentDollars = ItemManager.get().getPokdollarBalance();
        currentLwc = ItemManager.get().getSpendableCryptoBalance();

        // The listener is registered and the wallet fetched only while a player is present;
        // otherwise the cached balances stay.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            ItemBackendClient.get().onWalletUpdate(walletListener);
            ItemBackendClient.get().fetchWallet();
            PhoneDataManager.requestImmediatePokedollarSync();
        }

        // Centres the panel; a 854-wide screen gives (854 - 420) / 2 = 217.
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        // Seeds the scroll reference with the panel top before any frame is drawn.
        lastDrawTop = panelY;

        // Close button
        this.method_37063(new LeagueButton(panelX + PANEL_W - 16, panelY + 6, 10, 10,
                net.minecraft.class_2561.method_43470("×"),
                b -> this.method_25419(), 2));

        // Dressing room button — top-right
        this.method_37063(new LeagueButton(panelX + PANEL_W - 35, panelY + 38, 16, 16,
                net.minecraft.class_2561.method_43470("\uD83D\uDC55"),
                b -> {
                    // The client can be null, in which case the press does nothing.
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new net.velneza.dressing.gui.DressingScreen());
                    }
                }, 2));

        bioInputField = new net.minecraft.class_7529(
            this.field_22793, panelX + 50 + 10, panelY + 60 + 42, 300, 60,
            net.minecraft.class_2561.method_30163(""), net.minecraft.class_2561.method_43470("Bio"));
        bioInputField.method_44402(255);
        this.method_25429(bioInputField);
    }

    // ================================================================
    // CLOSE
    // ================================================================
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(
                    net.minecraft.class_1109.method_4758(ModSounds.POKEMON_DOOR, 1.0f));
            // The listener is removed here and in method_25432, so it is dropped on whichever path
            // runs.
            ItemBackendClient.get().removeWalletListener(walletListener);
        }
        // Sound and listener removal happen before the parent call.
        super.method_25419();
    }

    @Override
    public void method_25432() {
        if (this.field_22787 != null) {
            ItemBackendClient.get().removeWalletListener(walletListener);
        }
        super.method_25432();
    }

}
