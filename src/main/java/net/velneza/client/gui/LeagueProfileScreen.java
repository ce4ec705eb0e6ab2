/*
 * Client screen that shows the player's trainer profile as a 420x280 panel: a right-hand identity
 * card (model, grade, titles, level, XP, boosts) and a 270-pixel left column whose content depends
 * on one of five tabs, clipped to a 204-pixel viewport and moved by scrollOffset. Every frame
 * draws from the PhoneState snapshot taken from PhoneDataManager, from wallet balances pushed by
 * ItemBackendClient through walletListener, and from the quest, leaderboard, community and rank
 * caches. Click handling stores no hit boxes; it recomputes each tab's layout from lastDrawTop and
 * scrollOffset, and getMaxScroll recomputes the content heights, so all three must change
 * together. Title and bio editing run as modal popups that take over mouse and key input while
 * their flags are set, and actions such as claiming rewards, tracking quests, saving the bio or
 * requesting an arena go to the backend asynchronously, with results posted back through the
 * client's execute queue.
 */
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
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Locale;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityCache;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.minecraft.class_332;
import net.minecraft.class_490;
import java.util.ArrayList;
import net.velneza.client.phone.TitleTiers;
import net.velneza.community.gui.CommunityBannerRenderer;
import net.velneza.util.XpMultiplierFormat;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.velneza.leaderboard.LeaderboardCache;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.class_2960;
import net.velneza.client.phone.QuestManager;
import java.util.Iterator;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.util.DisplayTimeZone;
import net.minecraft.class_7529;
import net.velneza.community.gui.CommunityHubScreen;
import net.velneza.ranks.RankApi;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaApiClient;
import net.minecraft.class_1144;
import net.minecraft.class_4185;
import net.minecraft.class_327;

/**
 * Client-only profile screen. Every render method reads `state` without a null check, so it must
 * be set before anything is drawn.
 * <p>
 * Client-only profile screen. This view depends on selectedExpertiseDomain, state and
 * scrollOffset.
 * <p>
 * Client-only profile screen whose click handling re-derives the same layout the draw code uses,
 * tab by tab, from scrollOffset and the last drawn panel top.
 */
@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    /**
     * Button that plays ModSounds.BUTTON_CLICK instead of the default sound and draws itself
     * through LeagueUI with the given variant.
     */
    // ================================================================
    // BUTTON CLASS
    // ================================================================
    private static class LeagueButton extends net.minecraft.class_4185 {
        /**
         * Style index passed unchanged to LeagueUI.drawLeagueButton; init uses 2 for both the
         * close button and the dressing-room button.
         */
        private final int variant;

        protected LeagueButton(int x, int y, int width, int height,
                               net.minecraft.class_2561 message, net.minecraft.class_4185.class_4241 pressAction, int variant) {
            // Passes class_4185.field_40754 as the last argument to the parent constructor; the
            // parent keeps the label, position and press action, and the draw method reads them
            // back.
            super(x, y, width, height, message, pressAction, net.minecraft.class_4185.field_40754);
            this.variant = variant;
        }

        @Override
        public void method_25354(net.minecraft.class_1144 soundManager) {
            // Replaces the parent's sound hook, so every LeagueButton press plays
            // ModSounds.BUTTON_CLICK at pitch 1.0. This is a different sound from playClickSound,
            // which the hand-drawn controls of this screen use.
            soundManager.method_4873(net.minecraft.class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        }

        @Override
        protected void method_48579(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {
            // Draws the whole button through LeagueUI. It passes the current position, size and
            // label string, the method_49606() and field_22763 flags, the variant and a fixed
            // opacity of 1.0, so the panel's fade-in alpha does not apply to these buttons.
            net.velneza.client.gui.LeagueUI.drawLeagueButton(ctx, class_310.method_1551().field_1772,
                    this.method_46426(), this.method_46427(),
                    this.field_22758, this.field_22759,
                    this.method_25369().getString(), this.method_49606(), this.field_22763, variant, 1.0f);
        }
    }

    // ---- Layout constants ----
    private static final int PANEL_W = 420;
    /**
     * The panel is centred with these sizes in init, in every frame and in the click handler.
     * Every tab layout assumes a 270-pixel left column and a content viewport from 68 to 272
     * pixels below the panel top.
     */
    private static final int PANEL_H = 280;

    // ---- Tab indices ----
    private static final int TAB_PROFIL = 0;
    /**
     * These indices equal positions in TABS_EN and TABS_FR and the cases of the render switch. The
     * click handler and getMaxScroll compare currentTab with the literals 0 to 4, not with these
     * names.
     */
    private static final int TAB_EXPERTISES = 1;
    private static final int TAB_STATS = 2;
    private static final int TAB_BADGES = 3;
    private static final int TAB_QUEST = 4;
    /**
     * The click handler splits the tab row into five equal 54-pixel cells starting 8 pixels inside
     * the panel, which matches the 270-pixel width given to LeagueUI.tabRow. Adding a sixth label
     * would need that width changed too.
     */
    private static final String[] TABS_EN = {"General", "Expertises", "Stats", "Badges", "Quests"};
    /**
     * Chosen instead of TABS_EN whenever isEnglish() is false, so it must keep the same length and
     * order.
     */
    private static final String[] TABS_FR = {"Général", "Expertises", "Stats", "Badges", "Quêtes"};

    /**
     * Order must match the domain keys in renderTabExpertiseDetail. Index 0 is "general".
     */
    // ---- Content labels ----
    // ── État UI ───────────────────────────────────────────────────────────
    private static final String[] EXPERTISE_NAMES_EN = {
        "Global Experience", "Safari Hunter", "Farmer", "Collector", "Pro Trainer", "Explorer", "Challenger"
    };
    /**
     * Index-aligned with EXPERTISE_NAMES_EN and with the domains, icons and colors arrays in
     * renderTabExpertisesGrid; all of them must keep the same order and length.
     * <p>
     * EN and FR label arrays are parallel: same length, same order, picked by the same index.
     */
    private static final String[] EXPERTISE_NAMES_FR = {
        "Expériences Général", "Safari Hunter", "Le Farmer", "Collectionneur", "Dresseur Pro", "Explorateur", "Challenger"
    };

    /**
     * Titles of the six GENERAL cards in renderTabStats, index-aligned with the gVals, gIcons and
     * gColors arrays built there. Index 1 is the streak card, whose hover sets the win-streak
     * tooltip.
     */
    private static final String[] STATS_GENERAL_EN = {"WIN RATE", "SKILL STREAK", "TOTAL WINS", "BADGES", "XP TODAY",
            "XP WEEK"};
    /**
     * French counterpart, picked with the same isEnglish() test and read at the same index.
     */
    private static final String[] STATS_GENERAL_FR = {"TAUX DE VICTOIRE", "SÉRIE DE VICTOIRES", "VICTOIRES TOTALES",
            "BADGES", "XP AUJOURD'HUI", "XP SEMAINE"};

    /**
     * Titles of the two EVENTS cards, aligned in order with eventsParticipated and
     * eventsTotalScore.
     */
    private static final String[] STATS_EVENTS_EN = {"EVENTS PARTICIPATED", "TOTAL EVENT SCORE"};
    private static final String[] STATS_EVENTS_FR = {"ÉVÉNEMENTS PARTICIPÉS", "SCORE TOTAL ÉVÉNEMENTS"};

    /**
     * Arena attempt labels per language, kept parallel to each other like every EN/FR pair in this
     * class.
     */
    private static final String[] STATS_ARENA_EN = {"ONYX ARENA ATTEMPTS", "TOTAL ARENA ATTEMPTS"};
    private static final String[] STATS_ARENA_FR = {"TENTATIVES ARÈNES ONYX", "TENTATIVES ARÈNES TOTAL"};

    /**
     * Titles of the four PARCOURS cards, aligned with pkVals: completed, finished (with the total
     * appended when parcoursAvailable is positive), attempts and score.
     */
    private static final String[] STATS_DUNGEON_EN = {"COMPLETED", "FINISHED", "ATTEMPTS", "SCORE"};
    private static final String[] STATS_DUNGEON_FR = {"RÉUSSIS", "TERMINÉS", "TENTATIVES", "SCORE"};

    /**
     * Titles of the five QUESTS & STORY cards, aligned with qVals. The last three values are story
     * fractions shown as whole percentages.
     */
    private static final String[] STATS_QUESTS_EN =
            {"QUESTS COMPLETED", "EPHEMERAL COMPLETED", "MAIN STORY", "SIDE STORY", "TOTAL PROGRESS"};
    private static final String[] STATS_QUESTS_FR =
            {"QUÊTES TERMINÉES", "QUÊTES ÉPH. TERMINÉES", "HISTOIRE PRINCIPALE", "HISTOIRES SECONDAIRES", "PROGRESSION TOTALE"};

    // ---- Arena type labels (EN/FR) ----
    private static final String[] ARENA_TYPES_EN = {"Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon"};
    /**
     * Indexed by badge slot, that is badge_value - 1. The badge grid uses these as the name when a
     * slot has no display_name, and the detail view clamps the index to 0..7 before reading them.
     */
    private static final String[] ARENA_TYPES_FR =
            {"Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon"};

    // ---- State ----
    private int currentTab = TAB_PROFIL; // 0 = Overview, 1 = Expertises, 3 = Arènes, 4 = Quêtes
    /**
     * Besides ids of official or won arenas, it can hold a synthetic "empty-slot-N" id, set when a
     * grid slot with no official arena is clicked. findArenaById returns null for that id, and the
     * detail view then shows an empty-slot card.
     */
    private String selectedArenaId = null; // null = vue active (GYMS), chaîne = badge sélectionné

    // Expertise & Quest panes
    private String selectedExpertiseDomain = null; // null = vue liste expertises, chaîne = vue détail expertise
    /**
     * Only read while selectedExpertiseDomain is set. The back link of the rewards view and any
     * tab switch set it to false.
     */
    private boolean viewingRewards = false; // Permet de basculer la vue en Récompenses du Pass
    /**
     * At most one quest card is expanded, and clicking that card again clears the id. It is not
     * reset on a tab switch, so the same card is still open when the quest tab is shown again.
     */
    private String selectedQuestId = null; // L'ID de la quête actuellement dépliée/survolée
    // Profile history expand/collapse
    private boolean profileHistoryExpanded = false; // accordéon HISTORIQUE D'ARÈNE de l'onglet Arènes

    /**
     * Null until init reads it from PhoneDataManager, and it stays null if no state exists yet.
     * <p>
     * Both render helpers read this without a null check, so it must be set before they run.
     */
    private net.velneza.client.phone.PhoneState state = null;
    /**
     * Starts true. Init and each loading frame recompute it as "no state, or level 0 while the
     * backend is not connected", and while it holds, render draws only the connecting message.
     */
    private boolean isLoading = true;
    /**
     * Per-instance time of the last sync forced from init; a repeated init less than 2000 ms after
     * it does not force another.
     */
    private long lastSyncRequest = 0;

    // Rename / Bio menu state
    // Profile title editing state
    private boolean editingTitles = false; // Affiche le sélecteur de Titres si vrai
    /**
     * 0 is the primary slot and 1 and 2 are the secondary ones, as listed in renderTitleEditPopup.
     * Opening the editor resets it to 0, and equip and unequip act on this slot.
     */
    private int selectedTitleSlot;
    /**
     * Counts rows of two titles, not pixels. The wheel handler, the popup draw and the popup click
     * handler each clamp it to 0..rows-3, so three rows, that is six titles, are visible at once.
     */
    private int     titleListScrollRow = 0; // scroll offset in title list

    // Édition de la Bio
    private boolean editingBio = false;
    /**
     * Created in init at a provisional position, then moved and resized by renderBioEditPopup in
     * every frame the modal is shown. Key and character events reach it only while editingBio is
     * true.
     */
    private class_7529 bioInputField = null;

    // Cached profile grade
    // Synced profile grade data
    private int profileGradeTier = 0;
    /**
     * Tier, roman token and names start at 0 and Starter; applyProfileGrade replaces them with
     * values from RankDisplayCache or from the RankApi answer.
     */
    private String profileGradeRoman  = "0";
    private String profileGradeNameFr = "Starter";
    private String profileGradeNameEn = "Starter";
    /**
     * Limits RankApi.fetchState to one call per 10 seconds for this screen instance; the cached
     * grade is still applied on every refresh.
     */
    private long   lastGradeSyncRequest = 0L;

    /** Représente un palier du Battle Pass */
    private static final class PassTier {
        /**
         * Level of the tier; buildPassTiers sorts tiers by it. A tier has a reward, a title or
         * both, because buildPassTiers only creates a tier when it stores one of them.
         */
        int level;
        BackendSync.BattlePassReward reward;
        BackendSync.TitleMilestone title;
    }

    // Wallet balances
    private double currentDollars = 0.0;
    private double currentLwc = 0.0;
    /**
     * Held in a final field so this exact instance can be passed to removeWalletListener when the
     * screen closes.
     */
    private final Consumer<JsonObject> walletListener;

    /**
     * These equal the literal offsets used in renderTabProfil: a 52-pixel streak card, the
     * activity row 58 below the card top, and the community card 24 below the activity row.
     */
    private static final int STREAK_CARD_H = 52;
    private static final int ACTIVITY_ROW_OFFSET = 58;
    private static final int GUILD_CARD_OFFSET = 24;

    // Scrolling and animation
    private int scrollOffset = 0; // Décalage de défilement
    /**
     * Wheel input adds to it, and each frame applies and damps it. Every action that jumps the
     * scroll (tab switch, view change, scrollbar grab or track click) sets it to zero so inertia
     * does not carry over.
     */
    private float scrollVelocity = 0f; // Inertie de défilement (pixels/frame)
    /**
     * Set on each init, so the slide-in animation restarts whenever init runs again.
     */
    private long openTime = 0L;
    /**
     * Rises linearly from 0 to 1 over the first 300 ms after openTime; easeOutCubic turns it into
     * the alpha and slide offset of each frame.
     */
    private float animProgress = 0.0F;
    private int lastDrawTop; // Top of panel from last draw, for scrollbar hit detection
    /**
     * True from a left press on the scrollbar thumb until the left button is released. While true,
     * drags set scrollOffset directly and the thumb uses its dragging colour.
     */
    private boolean draggingProfileScrollbar = false;
    private double scrollbarDragStartY = 0.0;
    /**
     * Mouse Y and scrollOffset at the moment of the grab. Each drag event computes the offset from
     * these starting values, so rounding does not build up over many small moves.
     */
    private int scrollbarDragStartOffset = 0;
    /**
     * Cleared at the start of each frame. Hover code in the tab renderers sets it, and render
     * draws it last unless a popup is open.
     */
    private List<class_2561> hoveredInfoTooltip = null;

    // ================================================================
    // CONSTRUCTOR
    // ================================================================
    public LeagueProfileScreen() {
        // The title passed to the parent is a fixed English string; the visible headers are drawn
        // separately in the current language.
        super(net.minecraft.class_2561.method_43470("League Profile"));

        // Abonnement aux mises à jour du portefeuille
        walletListener = json -> {
            // Updates without a wallet object leave the previous balances untouched. The listener
            // can fire while the screen is open, and render reads the new fields on the next
            // frame.
            if (json.has("wallet")) {
                com.google.gson.JsonObject w = json.getAsJsonObject("wallet");
                // Each missing balance key counts as 0, so a partial wallet object resets the
                // absent balance rather than keeping it.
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
        // Restarts the 300 ms slide-in; render measures elapsed time from here.
        openTime = System.currentTimeMillis();
        state = PhoneDataManager.getState();

        long now = System.currentTimeMillis();
        // Example: a state last synced 5 s ago counts as stale. Unless this instance already
        // forced a sync in the last 2 s, init then forces a PhoneDataManager sync and a
        // DressingManager player sync. A missing state also counts as stale.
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

        // Only set when init runs again while an expertise detail is open; that domain's
        // leaderboard is refreshed so the Top 10 list does not keep old data.
        if (selectedExpertiseDomain != null) {
            net.velneza.leaderboard.LeaderboardCache.forceRefresh(selectedExpertiseDomain);
        }

        // Synchro immédiate des données réseau au lancement du profil
        currentDollars = ItemManager.get().getPokdollarBalance();
        // Seeds both balances from ItemManager so the header shows values before the first wallet
        // push; the listener overwrites them later.
        currentLwc = ItemManager.get().getSpendableCryptoBalance();

        // The listener is registered only when a player exists, which is the same condition both
        // close paths check before removing it.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            ItemBackendClient.get().onWalletUpdate(walletListener);
            ItemBackendClient.get().fetchWallet();
            PhoneDataManager.requestImmediatePokedollarSync();
        }

        // Same centring as in render and the click handler; init places its widgets relative to
        // the panel top without the animation offset.
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        // Gives the click handler a layout before the first frame has run; render overwrites it
        // every frame with the animated top.
        lastDrawTop = panelY;

        // Close button
        this.method_37063(new LeagueButton(panelX + PANEL_W - 16, panelY + 6, 10, 10,
                net.minecraft.class_2561.method_43470("×"),
                b -> this.method_25419(), 2));

        // Dressing room button — top-right
        this.method_37063(new LeagueButton(panelX + PANEL_W - 35, panelY + 38, 16, 16,
                net.minecraft.class_2561.method_43470("\uD83D\uDC55"),
                b -> {
                    // Opens DressingScreen in place of this screen when the client is present.
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new net.velneza.dressing.gui.DressingScreen());
                    }
                }, 2));

        // Initial coordinates only; renderBioEditPopup moves the field into the modal's text area
        // in each frame the modal is open.
        bioInputField = new net.minecraft.class_7529(
            this.field_22793, panelX + 50 + 10, panelY + 60 + 42, 300, 60,
            net.minecraft.class_2561.method_30163(""), net.minecraft.class_2561.method_43470("Bio"));
        // 255 is the same limit the modal's character counter shows.
        bioInputField.method_44402(255);
        // Added with method_25429, while the two buttons use method_37063; renderBioEditPopup
        // draws the field itself.
        this.method_25429(bioInputField);
    }

    // ================================================================
    // CLOSE
    // ================================================================
    @Override
    public void method_25419() {
        // Plays the close sound and drops the wallet listener before handing over to the parent
        // close logic. Both steps are skipped when no client is attached.
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(
                    net.minecraft.class_1109.method_4758(ModSounds.POKEMON_DOOR, 1.0f));
            ItemBackendClient.get().removeWalletListener(walletListener);
        }
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Removes the listener on this path as well, so it is detached whichever of the two
        // overrides runs.
        if (this.field_22787 != null) {
            ItemBackendClient.get().removeWalletListener(walletListener);
        }
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Reset before any tab draws, so a tooltip shows only while something is hovered in this
        // frame.
        hoveredInfoTooltip = null;
        long elapsed = System.currentTimeMillis() - openTime;
        // Example: 150 ms after opening, animProgress is 0.5 and easeOutCubic gives an alpha of
        // 0.875. The panel then sits (1 - 0.875) * 20 = 2.5 pixels, cast down to 2, below its
        // final top.
        animProgress = Math.min(1f, elapsed / 300f);
        float alpha = easeOutCubic(animProgress);

        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        int drawTop = panelY + (int)((1f - alpha) * 20);
        // Stored because clicks arrive between frames. The click, title-popup and scrollbar code
        // use this animated top so their hit boxes match what was last drawn.
        lastDrawTop = drawTop;

        if (isLoading) {
            // While loading, the state is fetched again each frame, so the profile appears as soon
            // as PhoneDataManager has data.
            state = PhoneDataManager.getState();
            isLoading = state == null || (state.globalLevel == 0 && !state.backendConnected);
        }

        if (isLoading) {
            LeagueUI.panel(ctx, panelX, drawTop, PANEL_W, PANEL_H, alpha);
            ctx.method_25300(this.field_22793,
                    isEnglish() ? "Connecting to backend..." : "Connexion au serveur...",
                    panelX + 210, drawTop + 140, -18384);
            // The parent render still runs in the loading branch, so the close and dressing
            // buttons stay visible and usable.
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        // Draws the full panel and header. From here on, every tab reads state without a null
        // check; that holds because isLoading is false only when state is non-null.
        LeagueUI.panel(ctx, panelX, drawTop, PANEL_W, PANEL_H, 30, alpha);
        LeagueUI.header(ctx, this.field_22793, panelX, drawTop, PANEL_W,
                isEnglish() ? "TRAINER PROFILE" : "PROFIL DRESSEUR", null, alpha);

        // Locale.US with grouping and no decimals turns 12345.6 into "$ 12,346". The LWC string on
        // the next line passes no locale, so its decimal separator follows the JVM default locale.
        String dollars = String.format(Locale.US, "$ %,.0f", currentDollars);
        String lwcStr  = String.format("\u25c8 %.2f LWC", currentLwc);
        int dw = this.field_22793.method_1727(dollars);
        int cw = this.field_22793.method_1727(lwcStr);
        // Both balances end 24 pixels inside the right panel edge, because each string's width is
        // subtracted from alignX.
        int alignX = panelX + PANEL_W - 24;
        ctx.method_51433(this.field_22793, dollars, alignX - dw, drawTop + 7,  LeagueUI.applyAlpha(-18384, alpha), false);
        ctx.method_51433(this.field_22793, lwcStr,  alignX - cw, drawTop + 17, LeagueUI.applyAlpha(-3053825, alpha), false);

        // Right identity card, 132 x 236, at panelX + 280, directly right of the 270-pixel tab
        // column; the title click box in method_25402 uses the same rx and ry.
        int rx = panelX + 280, ry = drawTop + 36, rWidth = 132, rHeight = 236;
        ModernRenderer.drawRoundedRectWithBorder(ctx, rx, ry, rWidth, rHeight, 10,
                LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        renderPlayer(ctx, rx, ry, mx, my, alpha);
        // Called right after the player model is drawn and before any card text.
        ctx.method_51452();

        // Vertical offset added to every text line of the identity card. The title line therefore
        // lands at ry + 137, inside the ry + 131 to ry + 145 band that opens the title editor.
        int rightShiftY = 18;
        // Falls back to the numeric tier when the roman token is null or blank.
        String gradeToken = profileGradeRoman != null && !profileGradeRoman.isBlank()
                ? profileGradeRoman
                : String.valueOf(profileGradeTier);
        String gradeName = isEnglish() ? profileGradeNameEn : profileGradeNameFr;
        class_2561 gradeLine = class_2561.method_43473()
                .method_10852(class_2561.method_43470(isEnglish() ? "Tier: " : "Palier : ").method_54663(9741240))
                .method_10852(class_2561.method_43470(gradeToken).method_54663(-13058568))
                .method_10852(class_2561.method_43470(" (" + gradeName + ")").method_54663(13358561));
        // Kept at least 1 so the scale division below never divides by zero.
        int gradeWidth = Math.max(1, this.field_22793.method_27525(gradeLine));
        // The scale is capped at 0.62 and shrinks further so the line fits in 116 pixels; example:
        // a 200-pixel grade line gives 116 / 200 = 0.58.
        float gradeScale = Math.min(0.62f, (float) (rWidth - 16) / gradeWidth);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 98 + rightShiftY, 0.0);
        ctx.method_51448().method_22905(gradeScale, gradeScale, 1.0f);
        ctx.method_27534(this.field_22793, gradeLine, 0, 0, -1);
        ctx.method_51448().method_22909();

        // Read from the client without a null check, upper-cased and drawn bold, centred under the
        // player model.
        String username = this.field_22787.method_1548().method_1676().toUpperCase();
        ctx.method_25300(this.field_22793, "\u00a7l" + username,
                rx + rWidth / 2, ry + 106 + rightShiftY, -1);

        List<String> activeTitles = state.selectedTitles;
        // The result of TitleSelectionManager.at is tested with isBlank, so an empty slot 0 shows
        // the CITIZEN placeholder.
        String primaryTitleId = TitleSelectionManager.at(activeTitles, 0);
        String mainTitle = !primaryTitleId.isBlank() ? formatTitle(primaryTitleId) : (isEnglish() ? "CITIZEN" : "CITOYEN");
        String finalTitleMain = mainTitle.toUpperCase();
        // Example: a 25-character title keeps its first 19 characters plus "...", 22 in all;
        // titles of 22 characters or fewer are kept whole.
        if (finalTitleMain.length() > 22) finalTitleMain = finalTitleMain.substring(0, 19) + "...";
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 119 + rightShiftY, 0.0);
        // Fits the title into 114 pixels, with the scale capped at 0.75.
        float titleScale = Math.min(0.75f, (float) (rWidth - 18) / this.field_22793.method_1727(finalTitleMain));
        ctx.method_51448().method_22905(titleScale, titleScale, 1.0f);
        ctx.method_27534(this.field_22793, class_2561.method_43470("\u00a7b" + finalTitleMain), 0, 0, -1);
        int tw = this.field_22793.method_1727(finalTitleMain);
        // Drawn inside the scaled frame, 4 units right of the title's half-width, so the pencil
        // follows the right edge of the centred text whatever its length.
        ctx.method_51433(this.field_22793, "\u270f", tw / 2 + 4, -1, -10443270, true);
        ctx.method_51448().method_22909();

        // A null gender defaults to the male label in the current language; in English, the French
        // values from the backend are translated.
        String genderStr = state.gender != null ? state.gender.toUpperCase() : (isEnglish() ? "MALE" : "HOMME");
        if (isEnglish()) {
            if ("HOMME".equals(genderStr)) genderStr = "MALE";
            else if ("FEMME".equals(genderStr)) genderStr = "FEMALE";
        }
        String levelGender = (isEnglish() ? "LV. " : "NV. ") + state.globalLevel + " | " + genderStr;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 130 + rightShiftY, 0.0);
        ctx.method_51448().method_22905(0.7f, 0.7f, 1.0f);
        ctx.method_27534(this.field_22793, class_2561.method_43470("\u00a77" + levelGender), 0, 0, -1);
        ctx.method_51448().method_22909();

        // Guards against a zero requirement; the fraction is passed to LeagueUI.progressBar
        // without clamping.
        float xpProgress = state.globalXpRequired > 0 ? (float) state.globalXp / state.globalXpRequired : 0f;
        LeagueUI.progressBar(ctx, rx + 12, ry + 143 + rightShiftY, rWidth - 24, 4, xpProgress, -13058568, alpha);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 150 + rightShiftY, 0.0);
        ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("XP: " + state.globalXp + " / " + state.globalXpRequired),
                0, 0, -1);
        ctx.method_51448().method_22909();

        // Counts the boost lines already drawn; each further boost line and the secondary titles
        // move down 9 pixels per line.
        int boostLines = 0;
        // The personal boost is shown on its multiplier alone, while the three later boosts also
        // need seconds_left above 0.
        if (state.activeBoost != null && state.activeBoost.multiplier > 1.0) {
            String boostText = String.format(Locale.ROOT, "\u26a1 %s: \u00d7%.1f  %s",
                    isEnglish() ? "XP BOOST" : "BOOST XP",
                    state.activeBoost.multiplier,
                    formatBoostTime(state.activeBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7a" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }
        // Second position in the boost stack: with a personal boost drawn it lands at ry + 189,
        // otherwise it takes ry + 180.
        if (state.globalBoost != null && state.globalBoost.multiplier > 1.0 && state.globalBoost.seconds_left > 0) {
            String boostText = String.format(Locale.ROOT, "\ud83c\udf10 %s: \u00d7%.1f  %s",
                    isEnglish() ? "GLOBAL XP" : "XP GLOBAL",
                    state.globalBoost.multiplier,
                    formatBoostTime(state.globalBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY + boostLines * 9, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7b" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }
        if (state.trainerPersonalBoost != null && state.trainerPersonalBoost.multiplier > 1.0 && state.trainerPersonalBoost.seconds_left > 0) {
            // The scope label is Safari or Wild for those scopes and All or Tous otherwise.
            String scopeLabel = formatTrainerScope(state.trainerPersonalBoost.scope);
            // Both language branches give the same SPAWN text; only the scope label changes.
            String boostText = String.format(Locale.ROOT, "\u265f %s: \u00d7%.1f  %s",
                    isEnglish() ? "SPAWN (" + scopeLabel + ")" : "SPAWN (" + scopeLabel + ")",
                    state.trainerPersonalBoost.multiplier,
                    formatBoostTime(state.trainerPersonalBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY + boostLines * 9, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7e" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }
        if (state.trainerGlobalBoost != null && state.trainerGlobalBoost.multiplier > 1.0 && state.trainerGlobalBoost.seconds_left > 0) {
            String scopeLabel = formatTrainerScope(state.trainerGlobalBoost.scope);
            String boostText = String.format(Locale.ROOT, "\u2694 %s: \u00d7%.1f  %s",
                    isEnglish() ? "GLOBAL SPAWN (" + scopeLabel + ")" : "SPAWN GLOBAL (" + scopeLabel + ")",
                    state.trainerGlobalBoost.multiplier,
                    formatBoostTime(state.trainerGlobalBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY + boostLines * 9, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a76" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }

        // Joins the titles of slots 1 and 2 with " | " and skips blank slots; when activeTitles is
        // null nothing is joined and the line is not drawn.
        StringBuilder secondaryTitleDisplay = new StringBuilder();
        if (activeTitles != null) {
            for (int i = 1; i < 3; i++) {
                String titleId = TitleSelectionManager.at(activeTitles, i);
                if (!titleId.isBlank()) {
                    if (!secondaryTitleDisplay.isEmpty()) secondaryTitleDisplay.append(" | ");
                    secondaryTitleDisplay.append(formatTitle(titleId));
                }
            }
        }
        String finalSecondary = secondaryTitleDisplay.toString().toUpperCase();
        // Example: a 30-character join keeps 21 characters plus "...", 24 in all.
        if (finalSecondary.length() > 24) finalSecondary = finalSecondary.substring(0, 21) + "...";
        if (!finalSecondary.isEmpty() ) {
            ctx.method_51448().method_22903();
            // Placed 8 pixels under the first boost line and 9 more per extra boost line: with no
            // boost or one boost it sits at ry + 188, with three boosts at ry + 206.
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 170 + rightShiftY + Math.max(0, boostLines - 1) * 9, 0.0);
            float secScale = Math.min(0.75f, (float) (rWidth - 18) / this.field_22793.method_1727(finalSecondary));
            ctx.method_51448().method_22905(secScale, secScale, 1.0f);
            ctx.method_27534(this.field_22793, class_2561.method_43470("\u00a76" + finalSecondary), 0, 0, -1);
            ctx.method_51448().method_22909();
        }

        String[] tabs = isEnglish() ? TABS_EN : TABS_FR;
        // The tab row and divider span 270 pixels from panelX + 8, the width the click handler
        // divides into five 54-pixel tabs.
        LeagueUI.tabRow(ctx, this.field_22793, panelX + 8, drawTop + 40, 270, tabs, currentTab, mx, my, alpha);
        LeagueUI.divider(ctx, panelX + 12, drawTop + 62, 258, alpha);

        // Clips tab content to the 270 x 204 viewport starting 68 pixels under the animated top.
        // The hover tests in the tab renderers repeat the same 68 and 204 bounds, since clipping
        // alone does not stop hovers.
        ctx.method_44379(panelX + 8, drawTop + 68, panelX + 8 + 270, drawTop + 68 + 204);
        // Each case only draws; clicks for the same tab are handled by the matching branch of
        // method_25402.
        switch (currentTab) {
            case 0 -> renderTabProfil(ctx, panelX, drawTop, mx, my, alpha);
            case 1 -> renderTabExpertises(ctx, panelX, drawTop, mx, my, alpha);
            case 2 -> renderTabStats(ctx, panelX, drawTop, mx, my, alpha);
            case 3 -> renderTabBadges(ctx, panelX, drawTop, mx, my, alpha);
            case 4 -> renderTabQuest(ctx, panelX, drawTop, mx, my, alpha);
        }
        // Clipping ends before the scrollbar, which sits at the right edge of the tab column.
        ctx.method_44380();

        renderScrollbar(ctx, panelX + 8, drawTop + 68, drawTop + 68 + 204, alpha, mx, my);

        // Inertia is applied per frame, not per unit of time. A wheel notch that adds 12 moves 10,
        // then 8, then 7 pixels and so on, because the cast truncates; motion stops once the
        // velocity falls below 1.
        scrollVelocity *= 0.85f;
        scrollOffset += (int) scrollVelocity;
        // Clamping every frame also pulls the offset back when content shrinks, for example when a
        // quest card collapses.
        clampScroll();

        // The parent render draws the widgets here, after the content and before the popups, so
        // the popups cover the buttons.
        super.method_25394(ctx, mx, my, delta);

        // Each popup is shifted 400 along the third axis with depth testing disabled, so it covers
        // the panel, the widgets and the player model.
        if (editingTitles) {
            ctx.method_51452();
            RenderSystem.disableDepthTest();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
            renderTitleEditPopup(ctx, panelX, drawTop, PANEL_W, PANEL_H, mx, my);
            ctx.method_51452();
            ctx.method_51448().method_22909();
            RenderSystem.enableDepthTest();
        }
        if (editingBio) {
            ctx.method_51452();
            RenderSystem.disableDepthTest();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
            renderBioEditPopup(ctx, panelX, drawTop, PANEL_W, PANEL_H, mx, my);
            ctx.method_51452();
            ctx.method_51448().method_22909();
            RenderSystem.enableDepthTest();
        }

        // The tooltip is suppressed while either popup is open, since the hover tests behind the
        // modal still run.
        if (hoveredInfoTooltip != null && !hoveredInfoTooltip.isEmpty() && !editingTitles && !editingBio) {
            ctx.method_51434(this.field_22793, hoveredInfoTooltip, mx, my);
        }
    }

    /**
     * Example: 3725 seconds give h 1 and m 2, formatted "1h02"; 125 seconds give "02min"; negative
     * values count as 0. Seconds under a full minute are dropped.
     */
    private static String formatBoostTime(int s) {
        int safe = Math.max(0, s);
        int h = safe / 3600;
        int m = (safe % 3600) / 60;
        return h > 0 ? String.format(Locale.ROOT, "%dh%02d", h, m) : String.format(Locale.ROOT, "%02dmin", m);
    }

    /**
     * Case-insensitive. Only SAFARI and WILD have their own labels, and those are the same in both
     * languages; null and any other scope read All or Tous.
     */
    private String formatTrainerScope(String scope) {
        if (scope == null) return isEnglish() ? "All" : "Tous";
        return switch (scope.toUpperCase()) {
            case "SAFARI" -> "Safari";
            case "WILD" -> "Wild";
            default -> isEnglish() ? "All" : "Tous";
        };
    }

    /**
     * Prefers the community CommunityManager reports as active, then the cached community for the
     * player's UUID string, else null. The profile tab, its click handler and getMaxScroll each
     * call this, so their community card heights agree.
     */
    private CommunityData activeProfileCommunity() {
        CommunityData active = CommunityManager.get().getActiveCommunity();
        if (active != null) return active;
        return field_22787 != null && field_22787.field_1724 != null
                ? CommunityCache.getPlayerCommunity(field_22787.field_1724.method_5667().toString())
                : null;
    }

    private void renderPlayer(class_332 ctx, int rx, int ry, int mx, int my, float alpha) {
        // No model is drawn without a client and a player.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        int px = rx + 66, py = ry + 104;
        int scale = 44;
        // The model box is 44 wide and 88 tall, centred 66 pixels into the card, with its bottom
        // edge 104 pixels below the card top.
        class_490.method_2486(ctx, px - 22, py - 88, px + 22, py, scale, 0.0625f, mx, my, field_22787.field_1724);
    }

    /**
     * Draws the General tab as one vertical stack that starts 72 below the panel top and moves up
     * by scrollOffset: streak card, XP row, community card, optional saga card and two shortcut
     * buttons. The General branch of method_25402 and case 0 of getMaxScroll rebuild these heights
     * on their own, so any change here must be repeated there.
     */
    private void renderTabProfil(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        // Décalage du contenu sous le header
        int startY = y + 72 - scrollOffset;

        int cardY = startY;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, cardY, leftW - 24, 52, 8, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_51433(this.field_22793,
            (this.isEnglish() ? "🔥 Login Streak: §a" : "🔥 Série de Connexion : §a") + this.state.streakDays + (this.isEnglish() ? " days" : " jours"),
            x + 20, cardY + 7, 0xFFFFFFFF, false);
        // The streak bonus shows with one decimal, while the total multiplier goes through
        // XpMultiplierFormat.multiplier.
        ctx.method_51433(this.field_22793,
            "§7Bonus: §e" + String.format("%.1f", this.state.streakBonusMultiplier) + "x §8| §7" + (this.isEnglish() ? "Total Mult." : "Mult. Total") + ": §a×" + XpMultiplierFormat.multiplier(this.state.xpMultiplierTotal),
            x + 20, cardY + 21, 0xFF94A3B8, false);
        // Breakdown of the five multiplier sources; a blank result is replaced by a no-bonus
        // message.
        String multiplierParts = XpMultiplierFormat.breakdown(this.state.xpMultServer, this.state.xpMultStreak, this.state.xpMultGrade, this.state.xpMultPersonalChip, this.state.xpMultGlobalBonus, this.isEnglish());
        if (multiplierParts.isBlank()) multiplierParts = this.isEnglish() ? "No active bonus" : "Aucun bonus actif";
        // Trimmed to 230 pixels so the text stays inside the card.
        ctx.method_51433(this.field_22793, "§8" + this.field_22793.method_27523(multiplierParts, leftW - 40), x + 20, cardY + 35, 0xFF64748B, false);

        // 6 pixels under the 52-pixel streak card.
        int actY = cardY + 58;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, actY, leftW - 24, 18, 6, LeagueUI.applyAlpha(0xFF0F172A, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_51433(this.field_22793,
            (this.isEnglish() ? "§7⚡ XP Today: §e" : "§7⚡ XP Aujourd'hui : §e") + this.state.xpToday +
            " §8• §7" + (this.isEnglish() ? "Week: §e" : "Semaine : §e") + this.state.xpThisWeek,
            x + 18, actY + 5, 0xFF94A3B8, false);

        // ── Carte Guilde Compacte (Style MMO) ───────────────────────────
        int guildCardY = actY + 24;
        // Decides the community card height: a fixed 58 with a community, otherwise a height sized
        // to the wrapped invitation text.
        CommunityData playerComm = this.activeProfileCommunity();
        
        // Pré-calcul des dimensions de la description si aucune communauté n'est active
        List<class_5481> wrappedDesc = null;
        int guildCardH;
        if (playerComm != null) {
            guildCardH = 58;
        } else {
            String descText = this.isEnglish() ? 
                "Join or create a community to unlock technologies, shared masteries, and guild quests!" : 
                "Rejoignez ou créez une communauté pour débloquer les technologies, maîtrises partagées et quêtes de guilde !";
            wrappedDesc = this.field_22793.method_1728(class_2561.method_43470(descText), 240);
            // The text is wrapped at 240 units but drawn at 0.75 scale, 10 units per line.
            // Example: three wrapped lines give 22 + 22 + 6 = 50; two lines give 43, raised to the
            // 48 minimum.
            guildCardH = Math.max(48, 22 + (int)(wrappedDesc.size() * 10 * 0.75f) + 6);
        }

        // OR-ing in 0xFF000000 forces full opacity on the community's colour.
        int guildColor = playerComm != null ? (0xFF000000 | playerComm.getHexColor()) : 0xFF4A5568;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, guildCardY, leftW - 24, guildCardH, 8, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        // Accent stripe, inset 6 pixels at top and bottom.
        ModernRenderer.drawRoundedRect(ctx, x + 14, guildCardY + 6, 3, guildCardH - 12, 2, guildColor);

        if (playerComm != null) {
            CommunityBannerRenderer.draw(ctx, playerComm.bannerData, x + 22, guildCardY + 10, 38, guildColor);

            int nameX = x + 66;
            // The name area runs from x + 66 to 62 pixels before the column edge: 270 - 62 - 66 =
            // 142 pixels, never below 40.
            int maxTotalW = Math.max(40, x + leftW - 62 - nameX);
            boolean hasTag = playerComm.tag != null && !playerComm.tag.isBlank();
            int tagW = hasTag ? this.field_22793.method_1727("§l[" + playerComm.tag.trim() + "] ") : 0;
            // The name gets the width the bold tag leaves, never below 20 pixels.
            int availableNameW = Math.max(20, maxTotalW - tagW);
            String visibleCommunityName = playerComm.name;
            // The name is measured and trimmed with the bold code in front, since it is drawn
            // bold.
            if (this.field_22793.method_1727("§l" + visibleCommunityName) > availableNameW) {
                visibleCommunityName = this.field_22793.method_27523("§l" + visibleCommunityName, Math.max(20, availableNameW));
                // Drops the bold code again, since bold comes from the title's style below.
                if (visibleCommunityName.startsWith("§l")) visibleCommunityName = visibleCommunityName.substring(2);
            }

            class_5250 fullTitle = class_2561.method_43473();
            // The tag is bold in the community colour, and the name is bold in opaque white.
            if (hasTag) fullTitle.method_10852(class_2561.method_43470("[" + playerComm.tag.trim() + "] ").method_27694(s -> s.method_10982(true).method_36139(guildColor)));
            fullTitle.method_10852(class_2561.method_43470(visibleCommunityName).method_27694(s -> s.method_10982(true).method_36139(0xFFFFFFFF)));
            ctx.method_51439(this.field_22793, fullTitle, nameX, guildCardY + 12, 0xFFFFFFFF, false);

            // XP is shown clamped at 0, and the requirement is shown as at least 1.
            String levelXp = (this.isEnglish() ? "Lv. " : "Nv. ") + playerComm.level + "  •  " + Math.max(0, playerComm.xp) + "/" + Math.max(1, playerComm.xpToNext) + " XP";
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(levelXp, leftW - 130), x + 66, guildCardY + 24, 0xFF94A3B8, false);

            // The rank part is added only for a positive rank.
            String membersRank = playerComm.membersCount + (this.isEnglish() ? " members" : " membres") + (playerComm.rank > 0 ? "  •  #" + playerComm.rank : "");
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(membersRank, leftW - 130), x + 66, guildCardY + 36, 0xFF64748B, false);

            // 40 x 18 View button; method_25402 tests the same box to open the community hub.
            boolean hoverSee = mx >= x + leftW - 58 && mx <= x + leftW - 18 && my >= guildCardY + 20 && my <= guildCardY + 38;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + leftW - 58, guildCardY + 20, 40, 18, 5, hoverSee ? 0xFF0284C7 : 0xFF1E2D44, hoverSee ? 0xFF38BDF8 : 0xFF2F405E, 1);
            ctx.method_27534(this.field_22793, class_2561.method_43470(this.isEnglish() ? "View" : "Voir"), x + leftW - 38, guildCardY + 25, 0xFFFFFFFF);
        } else {
            // Aucune communauté style MMO
            ctx.method_51433(this.field_22793, "🏰 §f§l" + (this.isEnglish() ? "No community" : "Aucune communauté"), x + 20, guildCardY + 7, 0xFFFFFFFF, false);
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 20, guildCardY + 20, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            // wrappedDesc is non-null here, since the no-community branch above filled it.
            for (int i = 0; i < wrappedDesc.size(); i++) {
                ctx.method_51430(this.field_22793, wrappedDesc.get(i), 0, i * 10, 0xFF94A3B8, false);
            }
            ctx.method_51448().method_22909();

            // 50 x 20 Explore button; the same box in method_25402 opens a new CommunityHubScreen.
            boolean hoverExp = mx >= x + leftW - 68 && mx <= x + leftW - 18 && my >= guildCardY + 14 && my <= guildCardY + 34;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + leftW - 68, guildCardY + 14, 50, 20, 5, hoverExp ? 0xFF0284C7 : 0xFF1E2D44, hoverExp ? 0xFF38BDF8 : 0xFF2F405E, 1);
            ctx.method_27534(this.field_22793, class_2561.method_43470(this.isEnglish() ? "Explore" : "Explorer"), x + leftW - 43, guildCardY + 20, 0xFFFFFFFF);
        }

        // ── Biographie de l'Épopée ───────────────────────────────────────
        int bioY = guildCardY + guildCardH + 10;
        // The saga card appears only for a non-empty bio; otherwise only 10 pixels are added
        // before the shortcuts.
        if (this.state.bioEpopee != null && !this.state.bioEpopee.isEmpty()) {
            String bioHeader = this.isEnglish() ? "§7✦ ONYX SAGA" : "§7✦ ÉPOPÉE D'ONYX";
            ctx.method_51433(this.field_22793, bioHeader, x + 16, bioY, 0xFFFFB830, false);

            int headerW = this.field_22793.method_1727(bioHeader);
            // Pencil placed after the header; method_25402 treats a click on the header row or on
            // the card as a request to edit the bio.
            ctx.method_51433(this.field_22793, "✏", x + 16 + headerW + 6, bioY, 0xFF60A5FA, true);

            int textW = leftW - 36;
            // The line step is the font height plus 2.
            int wordHeight = this.field_22793.field_22788 + 2;
            List<String> wrapped = new ArrayList<>();
            String[] words = this.state.bioEpopee.split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                // Greedy word wrap: the current line, which keeps a trailing space, is measured
                // together with the next word, and the line is closed when that exceeds 234
                // pixels.
                if (this.field_22793.method_1727(line + w) > textW) {
                    wrapped.add(line.toString().trim());
                    line = new StringBuilder();
                }
                line.append(w).append(" ");
            }
            if (!line.isEmpty()) wrapped.add(line.toString().trim());

            // Au moins 3 lignes dans la boîte bio
            while (wrapped.size() < 3) wrapped.add("");

            int bCardY = bioY + 12;
            // Height is lines times step plus 8; example: three lines with a 9-pixel font, so an
            // 11-pixel step, give 41.
            int bCardH = wrapped.size() * wordHeight + 8;

            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, bCardY, leftW - 24, bCardH, 6, LeagueUI.applyAlpha(0xFF0F172A, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

            for (int i = 0; i < wrapped.size(); i++) {
                ctx.method_51433(this.field_22793, wrapped.get(i), x + 18, bCardY + 4 + i * wordHeight, 0xFFCBD5E1, false);
            }
            // Adds the card height plus 14, so the shortcut row starts 20 pixels under the card.
            bioY += bCardH + 14;
        } else {
            bioY += 10;
        }

        // ── Boutons d'accès rapides ──────────────────────────────────────
        int shortcutY = bioY + 6;
        int shortcutGap = 8;
        // Two equal buttons with an 8-pixel gap: (270 - 24 - 8) / 2 = 119 pixels each.
        int shortcutW = (leftW - 24 - shortcutGap) / 2;
        // Hover uses half-open ranges, as does the click test in method_25402.
        boolean showcaseHover = mx >= x + 12 && mx < x + 12 + shortcutW && my >= shortcutY && my < shortcutY + 28;
        boolean libraryHover = mx >= x + 12 + shortcutW + shortcutGap && mx < x + leftW - 12 && my >= shortcutY && my < shortcutY + 28;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, shortcutY, shortcutW, 28, 7,
            showcaseHover ? 0xFF1E2D44 : LeagueUI.applyAlpha(0xFF151D2E, alpha),
            showcaseHover ? 0xFFD166FF : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12 + shortcutW + shortcutGap, shortcutY, shortcutW, 28, 7,
            libraryHover ? 0xFF1E2D44 : LeagueUI.applyAlpha(0xFF151D2E, alpha),
            libraryHover ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_25300(this.field_22793, "✦ " + (this.isEnglish() ? "Showcase" : "Vitrine"), x + 12 + shortcutW / 2, shortcutY + 10, showcaseHover ? 0xFFDFA6FF : 0xFFD166FF);
        // The right button has the same label in both languages.
        ctx.method_25300(this.field_22793, "⌘ Warp Library", x + 12 + shortcutW + shortcutGap + shortcutW / 2, shortcutY + 10, libraryHover ? 0xFF8FDBFF : 0xFF38BDF8);
    }


    /**
     * Shows the grid when no domain is chosen, otherwise the rewards view or the detail view
     * depending on viewingRewards.
     */
    private void renderTabExpertises(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        if (this.selectedExpertiseDomain == null) {
            renderTabExpertisesGrid(ctx, x, y, mx, my, alpha);
        } else if (this.viewingRewards) {
            renderTabExpertiseRewards(ctx, x, y, mx, my, alpha);
        } else {
            renderTabExpertiseDetail(ctx, x, y, mx, my, alpha);
        }
    }

    /**
     * Draws one 40-pixel card per domain, 44 pixels apart, starting 68 below the panel top. The
     * click branch uses the same 44-pixel step and 40-pixel height, and getMaxScroll reserves 318
     * pixels, that is 7 x 44 + 10.
     */
    private void renderTabExpertisesGrid(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        // Décalage du contenu sous le header
        int startY = y + 68 - scrollOffset;

        // Domain keys are compared with the expertise domain strings in state, ignoring case;
        // their order sets the row order and the index into names, icons and colours.
        String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
        String[] icons = {"⭐", "🐾", "⛏", "🃏", "🎯", "🗺", "🏆"};
        String[] names = this.isEnglish() ? EXPERTISE_NAMES_EN : EXPERTISE_NAMES_FR;
        int[] colors = {0xFFFFAA00, 0xFF4DDB8A, 0xFFFFAA00, 0xFFD166FF, 0xFF3A7BD5, 0xFF4DDB8A, 0xFFFF3B3B};

        for (int i = 0; i < domains.length; i++) {
            int cy = startY + i * 44;
            // Rows that lie completely outside the viewport are skipped.
            if (cy + 40 < y + 68 || cy > y + 68 + 204) continue; // Caché si hors de la zone visible

            int lvl, xp, maxXp;
            float progress;

            // The general row reads the global level, with the level kept at least 1 and the XP at
            // least 0.
            if (domains[i].equals("general")) {
                lvl = Math.max(1, this.state.globalLevel);
                xp = Math.max(0, this.state.globalXp);
                // The requirement defaults to 200 when the backend sends none, and progress is
                // clamped to 1 only for this row.
                maxXp = this.state.globalXpRequired > 0 ? this.state.globalXpRequired : 200;
                progress = Math.min(1f, (float) xp / maxXp);
            } else {
                // Linear search for the domain's entry; without a match the row shows level 1, 0
                // XP and a requirement of 100.
                PhoneState.ExpertiseState match = null;
                if (this.state.expertises != null) {
                    for (PhoneState.ExpertiseState e : this.state.expertises) {
                        if (e.domain.equalsIgnoreCase(domains[i])) { match = e; break; }
                    }
                }
                lvl = match != null ? match.level : 1;
                xp = match != null ? match.xpCurrent : 0;
                maxXp = match != null ? (match.xpRequired > 0 ? match.xpRequired : 100) : 100;
                progress = (float) xp / maxXp;
            }

            // Hover also requires the pointer inside the viewport, so rows partly scrolled out do
            // not light up from outside it.
            boolean hover = mx >= x + 12 && mx <= x + leftW - 12 && my >= cy && my < cy + 40 && my >= y + 68 && my <= y + 68 + 204;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, cy, leftW - 24, 40, 6,
                hover ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, alpha),
                hover ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

            ctx.method_25294(x + 12, cy + 2, x + 14, cy + 38, colors[i]);
            ctx.method_51433(this.field_22793, icons[i] + " " + names[i], x + 20, cy + 6, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, (this.isEnglish() ? "Lv. " : "Nv. ") + lvl, x + leftW - 60, cy + 6, colors[i], false);

            LeagueUI.progressBar(ctx, x + 20, cy + 20, leftW - 40, 5, progress, colors[i], alpha);

            String xpText = xp + "/" + maxXp + " XP";
            int xw = this.field_22793.method_1727(xpText);
            ctx.method_51448().method_22903();
            // Right-aligns the 0.75-scaled XP text: its width on screen is xw * 0.75, and it is
            // placed to end 20 pixels before the column edge.
            ctx.method_51448().method_46416(x + leftW - 20 - (xw * 0.75f), cy + 28, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
            ctx.method_51433(this.field_22793, "§7" + xpText, 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();

            // Shows the next title milestone from TitleTiers above the current level; nothing is
            // drawn when getTitleAt returns null.
            if (!domains[i].equals("general")) {
                int nextTitleLvl = TitleTiers.getNextTitleLevel(domains[i], lvl);
                String nextTitle = TitleTiers.getTitleAt(domains[i], nextTitleLvl);
                if (nextTitle != null) {
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(x + 20, cy + 28, 0);
                    ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
                    ctx.method_51433(this.field_22793, (this.isEnglish() ? "§8Milestone: §b" : "§8Palier : §b") + nextTitle + (this.isEnglish() ? " (Lv." : " (Nv.") + nextTitleLvl + ")", 0, 0, 0xFF64748B, false);
                    ctx.method_51448().method_22909();
                }
            } else {
                // The general row shows a fixed season pass caption instead of a milestone.
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + 20, cy + 28, 0);
                ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
                ctx.method_51433(this.field_22793, this.isEnglish() ? "§eSeason 1 Experience Pass" : "§ePass d'Expérience Saison 1", 0, 0, 0xFFFFAA00, false);
                ctx.method_51448().method_22909();
            }
        }
    }

    /**
     * Draws the detail of selectedExpertiseDomain: back link, level card with info badge and Pass
     * button, masteries row with info badge, Top 10 leaderboard with the viewer's own rank, and
     * the Top 50 button. The detail branch of method_25402 recomputes these positions. A domain
     * that is not in the list draws nothing.
     */
    private void renderTabExpertiseDetail(class_332 ctx, int px, int py, int mx, int my, float alpha) {
        int leftW = 270;
        int startY = py + 70 - scrollOffset;
        boolean en = isEnglish();

        String domain = selectedExpertiseDomain;
        int idx = -1;
        String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
        String[] icons = {"⭐", "\uD83D\uDC3E", "⛏", "\uD83C\uDCCF", "\uD83C\uDFAF", "\uD83D\uDDFA", "\uD83C\uDFC6"};
        String[] names = en ? EXPERTISE_NAMES_EN : EXPERTISE_NAMES_FR;
        int[] colors = {0xFFFFAA00, 0xFF4DDB8A, 0xFFFFAA00, 0xFFD166FF, 0xFF3A7BD5, 0xFF4DDB8A, 0xFFFF3B3B};
        for (int i = 0; i < domains.length; i++) {
            if (domains[i].equalsIgnoreCase(domain)) { idx = i; break; }
        }
        // For a domain not in the list nothing is drawn, while the detail click branch still tests
        // its own fixed boxes.
        if (idx == -1) return;

        // The back link hit box is 58 x 12 plus the viewport check; the click branch uses the same
        // box to clear the domain.
        boolean backHover = mx >= px+12 && mx <= px+70 && my >= startY && my <= startY+12 &&
                            my >= py+68 && my <= py+68+204;
        ctx.method_51433(field_22793, en ? "← BACK" : "← RETOUR", px+12, startY, backHover ? 0xFF3FB2E1 : 0xFF94A3B8, false);

        int lvl;
        if (domain.equalsIgnoreCase("general")) {
            lvl = Math.max(1, state.globalLevel);
        } else {
            PhoneState.ExpertiseState match = null;
            if (state.expertises != null) {
                for (PhoneState.ExpertiseState e : state.expertises) {
                    if (e.domain.equalsIgnoreCase(domain)) { match = e; break; }
                }
            }
            lvl = (match != null) ? match.level : 1;
        }

        int cardY = startY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, cardY, leftW-24, 30, 6, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_25294(px+12, cardY+2, px+14, cardY+28, colors[idx]);
        ctx.method_51433(field_22793, icons[idx] + " " + names[idx], px+20, cardY+5, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, (en ? "Level " : "Niveau ") + lvl, px+20, cardY+16, colors[idx], false);

        // Pass button, 50 x 20, placed 68 pixels from the column edge; clicking it sets
        // viewingRewards.
        int btnPassX = px+leftW-68;
        int btnPassY = cardY+5;
        int btnPassW = 50;
        int btnPassH = 20;

        // Info badge 16 pixels left of the Pass button; its hover box reaches 2 pixels beyond the
        // 12-pixel badge on each side.
        int infoPassX = btnPassX - 16;
        int infoPassY = (cardY+5)+4;
        boolean infoPassHover = (mx >= infoPassX-2 && mx <= infoPassX+14 && my >= infoPassY-2 && my <= infoPassY+14) &&
                                (my >= py+68 && my <= py+68+204);

        renderInfoBadge(ctx, infoPassX, infoPassY, infoPassHover, alpha);
        if (infoPassHover) {
            // The tooltip list is built only while the badge is hovered.
            hoveredInfoTooltip = buildPassTooltip(domain, icons[idx], names[idx], en);
        }

        // The Pass button is not highlighted while the info badge is hovered, so only one of the
        // two looks active at a time.
        boolean btnPassHover = !infoPassHover &&
                               (mx >= btnPassX && mx <= btnPassX+btnPassW && my >= btnPassY && my <= btnPassY+btnPassH) &&
                               (my >= py+68 && my <= py+68+204);
        ctx.method_25300(field_22793, "Pass →", btnPassX+btnPassW/2, btnPassY+6, btnPassHover ? 0xFFFFAA00 : 0xFFFFFFFF);

        int masteryY = cardY+36;
        // The label differs for general, which opens the mastery hub, and for the other domains,
        // which open their activity screen.
        String open = "general".equalsIgnoreCase(domain) ? (en ? "Choose an expertise  →" : "Choisir une expertise  →") : (en ? "Daily activities  →" : "Activités quotidiennes  →");
        int openW = field_22793.method_1727(open);
        // Right-aligned 20 pixels inside the column, with the mastery info badge 16 pixels to its
        // left; the click branch measures the same string to find that badge.
        int openX = px+leftW-20-openW;

        int infoMasteryX = openX - 16;
        int infoMasteryY = masteryY+5;
        boolean infoMasteryHover = (mx >= infoMasteryX-2 && mx <= infoMasteryX+14 && my >= infoMasteryY-2 && my <= infoMasteryY+14) &&
                                   (my >= py+68 && my <= py+68+204);

        if (infoMasteryHover) {
            hoveredInfoTooltip = buildMasteryTooltip(domain, names[idx], en);
        }

        boolean masteryHover = !infoMasteryHover &&
                               (mx >= px+12 && mx <= px+leftW-12 && my >= masteryY && my <= masteryY+22) &&
                               (my >= py+68 && my <= py+68+204);
        // The hovered row uses the domain colour for its border.
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, masteryY, leftW-24, 22, 6, masteryHover ? 0xFF1E2D44 : LeagueUI.applyAlpha(0xFF151D2E, alpha), masteryHover ? colors[idx] : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_25303(field_22793, "✦ " + (en ? "MASTERIES" : "MAÎTRISES"), px+22, masteryY+7, masteryHover ? 0xFFFFFFFF : colors[idx]);
        renderInfoBadge(ctx, infoMasteryX, infoMasteryY, infoMasteryHover, alpha);

        ctx.method_51433(field_22793, open, openX, masteryY+7, masteryHover ? 0xFFE2E8F0 : 0xFF94A3B8, false);

        // The leaderboard title sits 29 pixels under the 22-pixel mastery row; the click branch
        // derives the same lbY as cardY + 65.
        int lbY = masteryY+29;
        ctx.method_51433(field_22793, "\uD83C\uDFC6 " + (en ? "TOP 10 RANKING" : "CLASSEMENT TOP 10"), px+12, lbY, 0xFFFFAA00, false);
        ctx.method_25294(px+12, lbY+10, px+leftW-12, lbY+11, LeagueUI.applyAlpha(0xFF24344D, alpha));

        // An empty list is drawn as still loading; LeaderboardCache.forceRefresh is called when
        // the domain is selected.
        List<BackendSync.LeaderboardEntry> entries = LeaderboardCache.get(domain);

        int entryY = lbY+15;
        // Fixed 142-pixel box holding ten 12-pixel rows, a divider and the self row.
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, entryY-4, leftW-24, 142, 6, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        if (entries.isEmpty()) {
            ctx.method_51433(field_22793, en ? "Loading..." : "Chargement...", px+20, entryY+20, 0xFF94A3B8, false);
        } else {
            BackendSync.LeaderboardEntry selfEntry = null;
            int count = 0;
            // Entries whose uuid is "SELF" carry the viewer's own rank and are set aside; at most
            // ten other entries are listed, in list order.
            for (int i = 0; i < entries.size(); i++) {
                BackendSync.LeaderboardEntry le = entries.get(i);
                // The viewer's own ranking comes as an entry whose uuid is "SELF"
                if ("SELF".equals(le.player_uuid)) {
                    selfEntry = le;
                    continue;
                }

                if (count >= 10) continue;

                int rowY = entryY + count * 12;

                // Marks the viewer's row by comparing UUIDs without dashes and ignoring case, so
                // the dashed and plain forms both match.
                boolean isMe = (field_22787.field_1724 != null)
                        && le.player_uuid != null
                        && le.player_uuid.replace("-","").toLowerCase()
                               .equals(field_22787.field_1724.method_5667().toString().replace("-","").toLowerCase());
                if (isMe) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, rowY-1, leftW-24, 11, 2, 0x300284C7, 0x6038BDF8, 1);
                }

                // Example: a rank of 0 at list index 3 shows "#4". The index counts every entry,
                // including a SELF entry placed before it.
                String rankStr = "#" + (le.rank > 0 ? le.rank : i+1);
                ctx.method_51433(field_22793, rankStr, px+16, rowY, isMe ? 0xFF3FB2E1 : 0xFF94A3B8, false);

                String name = le.username != null ? le.username : "?";
                // Names wider than 100 pixels are cut to 100 pixels and get "..." appended.
                if (field_22793.method_1727(name) > 100) {
                    name = field_22793.method_27523(name, 100) + "...";
                }
                ctx.method_51433(field_22793, name, px+42, rowY, isMe ? 0xFF3FB2E1 : 0xFFFFFFFF, false);

                // Without value_label the score is divided by 10000 for display, so 125000 shows
                // "12 XP". A label containing an em dash keeps only the trimmed text before it, so
                // "1,250 XP — Lv. 12" shows "1,250 XP".
                String scoreStr = le.value_label != null ? le.value_label : ((le.score / 10000L) + " XP");
                if (scoreStr.contains("—")) {
                    scoreStr = scoreStr.split("—")[0].trim();
                }
                int scoreW = field_22793.method_1727(scoreStr);
                ctx.method_51433(field_22793, scoreStr, px+leftW-16-scoreW, rowY, 0xFFFFAA00, false);

                count++;
            }

            // The self row sits 122 pixels under the first row, just below the ten 12-pixel rows.
            int selfY = entryY + 122;
            ctx.method_25294(px+12, selfY-2, px+leftW-12, selfY-1, LeagueUI.applyAlpha(0xFF24344D, alpha));

            if (selfEntry != null) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, selfY, leftW-24, 14, 4, 0x300284C7, 0xFF38BDF8, 1);
                ctx.method_51433(field_22793, "§b#" + selfEntry.rank, px+18, selfY+3, 0xFF3FB2E1, false);
                ctx.method_51433(field_22793, en ? "Your Rank" : "Votre Rang", px+45, selfY+3, 0xFFFFFFFF, false);
                String myScoreStr = selfEntry.value_label != null ? selfEntry.value_label : "";
                if (myScoreStr.contains("—")) myScoreStr = myScoreStr.split("—")[0].trim();
                int myScoreW = field_22793.method_1727(myScoreStr);
                ctx.method_51433(field_22793, myScoreStr, px+leftW-20-myScoreW, selfY+3, 0xFF3FB2E1, false);
            } else {
                ctx.method_51433(field_22793, en ? "Your Rank: Not Ranked" : "Votre Rang : Non Classé", px+20, selfY+3, 0xFF94A3B8, false);
            }
        }

        // Placed 158 pixels under the leaderboard title, matching btnY = lbY + 158 in the click
        // branch, which opens LeaderboardScreen for the domain.
        int btnY = lbY+158;
        boolean btnHover = (mx >= px+16 && mx <= px+leftW-16 && my >= btnY && my <= btnY+20) &&
                           (my >= py+68 && my <= py+68+204);
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+16, btnY, leftW-32, 18, 5,
                btnHover ? 0xFF0284C7 : 0xFF0F172A,
                btnHover ? 0xFF38BDF8 : 0x6038BDF8, 1);
        ctx.method_25300(field_22793, en ? "VIEW TOP 50 RANKINGS" : "VOIR LE CLASSEMENT TOP 50", px+leftW/2, btnY+5,
                btnHover ? 0xFF3FB2E1 : 0xFFFFFFFF);
    }

    /**
     * 12 x 12 "i" badge whose colours change on hover; the hover state comes from each caller's
     * own hit box.
     */
    private void renderInfoBadge(class_332 ctx, int iconX, int iconY, boolean hovered, float alpha) {
        int bg = hovered ? 0x500284C7 : LeagueUI.applyAlpha(0xFF151D2E, alpha);
        int border = hovered ? 0xFF38BDF8 : LeagueUI.applyAlpha(0x6038BDF8, alpha);
        int textCol = hovered ? 0xFFFFFFFF : LeagueUI.applyAlpha(0xFF38BDF8, alpha);

        ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, 12, 12, 5, bg, border, 1);
        ctx.method_25300(field_22793, "i", iconX+6, iconY+2, textCol);
    }

    /**
     * Tooltip for the Pass info badge: a fixed season pass text for general, otherwise a text
     * naming the domain with its icon. The English flag picks the language of every line.
     */
    private List<class_2561> buildPassTooltip(String domain, String icon, String name, boolean en) {
        List<class_2561> lines = new ArrayList<>();
        if ("general".equalsIgnoreCase(domain)) {
            lines.add(class_2561.method_43470(en ? "§6⭐ Season Experience Pass" : "§6⭐ Pass d'Expérience de Saison"));
            lines.add(class_2561.method_43470(en ? "§7Season 1 global progression track." : "§7Parcours de progression global de la Saison 1."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "§e✦ What is it?" : "§e✦ Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "§7A free reward track unlocked through your global level." : "§7Un parcours de progression gratuit indexé sur votre niveau global."));
            lines.add(class_2561.method_43470(en ? "§7No paid battle pass: 100% accessible just by playing!" : "§7Aucune formule payante : 100% accessible en jouant !"));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§a✦ What is it for?" : "§a✦ À quoi ça sert ?"));
            lines.add(class_2561.method_43470(en ? "§7Earn crate keys, XP boost chips, exclusive cosmetics," : "§7Gagnez des clés de caisses, des puces de boost d'XP,"));
            lines.add(class_2561.method_43470(en ? "§7and prestigious trainer titles at each tier milestone." : "§7des cosmétiques exclusifs et des titres de dresseur à chaque palier."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§b✦ Useful info:" : "§b✦ Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "§f• §7Click §6Pass → §7to inspect and claim your rewards." : "§f• §7Cliquez sur §6Pass → §7pour voir et réclamer vos récompenses."));
            lines.add(class_2561.method_43470(en ? "§f• §7Rewards must be claimed manually from the pass." : "§f• §7Les récompenses doivent être récupérées manuellement."));
            lines.add(class_2561.method_43470(en ? "§f• §7Rank up your §eGrades §7to unlock higher level caps." : "§f• §7Pensez à passer vos §eGrades §7pour lever les plafonds de niveau."));
        } else {
            lines.add(class_2561.method_43470(en ? "§6" + icon + " Expertise Pass (" + name + ")" : "§6" + icon + " Pass d'Expertise (" + name + ")"));
            lines.add(class_2561.method_43470(en ? "§7Reward track dedicated to this specialization." : "§7Parcours de récompenses dédié à cette spécialisation."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "§e✦ What is it?" : "§e✦ Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "§7A progression pass linked solely to this expertise level." : "§7Un pass de progression lié uniquement au niveau de cette expertise."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§a✦ What is it for?" : "§a✦ À quoi ça sert ?"));
            lines.add(class_2561.method_43470(en ? "§7Unlock thematic rewards: specialized boost chips," : "§7Débloquez des récompenses thématiques : puces de boost spécialisées,"));
            lines.add(class_2561.method_43470(en ? "§7crate keys, branch cosmetics, and exclusive titles." : "§7clés de caisses, cosmétiques de branche et titres exclusifs."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§b✦ Useful info:" : "§b✦ Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "§f• §7Click §6Pass → §7to claim your tier rewards." : "§f• §7Cliquez sur §6Pass → §7pour récupérer vos récompenses de palier."));
            lines.add(class_2561.method_43470(en ? "§f• §7Level up this expertise through its activities & masteries." : "§f• §7Montez cette expertise via ses activités et maîtrises associées."));
            lines.add(class_2561.method_43470(en ? "§f• §7Progression is independent from other expertises." : "§f• §7La progression est indépendante des autres expertises."));
        }
        return lines;
    }

    /**
     * Tooltip for the mastery info badge: the hub description for general, otherwise the
     * description of the domain's activities.
     */
    private List<class_2561> buildMasteryTooltip(String domain, String name, boolean en) {
        List<class_2561> lines = new ArrayList<>();
        if ("general".equalsIgnoreCase(domain)) {
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Masteries & Expertises Hub" : "\u00a7b\u2726 Hub des Ma\u00eetrises & Expertises"));
            lines.add(class_2561.method_43470(en ? "\u00a77Command center for all 6 specialization branches." : "\u00a77Centre n\u00e9vralgique des 6 branches de sp\u00e9cialisation."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "\u00a7e\u2726 What is it?" : "\u00a7e\u2726 Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77The access hub to all 6 expertises: Safari Hunter, Farmer," : "\u00a77Le portail d'acc\u00e8s aux 6 expertises : Safari Hunter, Fermier,"));
            lines.add(class_2561.method_43470(en ? "\u00a77Collector, Pro Trainer, Explorer, and Challenger." : "\u00a77Collectionneur, Dresseur Pro, Explorateur et Challenger."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7a\u2726 What is it for?" : "\u00a7a\u2726 \u00c0 quoi \u00e7a sert ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77View your overall statistics, daily yield caps, Mastery Points (MP)," : "\u00a77Consultez vos statistiques, vos rendements quotidiens, vos Points"));
            lines.add(class_2561.method_43470(en ? "\u00a77and tracked activities across every domain." : "\u00a77de Ma\u00eetrise (PM) et vos activit\u00e9s suivies pour chaque domaine."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Useful info:" : "\u00a7b\u2726 Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Click the row to open the \u00a7bMastery Hub\u00a77." : "\u00a7f\u2022 \u00a77Cliquez sur la ligne pour ouvrir le \u00a7bHub des Ma\u00eetrises\u00a77."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Each domain has its own set of daily activities." : "\u00a7f\u2022 \u00a77Chaque domaine poss\u00e8de ses propres activit\u00e9s quotidiennes."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Daily yields reset every day at \u00a7e04:00 (Paris time)\u00a77." : "\u00a7f\u2022 \u00a77Les rendements journaliers sont r\u00e9initialis\u00e9s \u00e0 \u00a7e04:00 (Paris)\u00a77."));
        } else {
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Masteries & Activities (" + name + ")" : "\u00a7b\u2726 Ma\u00eetrises & Activit\u00e9s (" + name + ")"));
            lines.add(class_2561.method_43470(en ? "\u00a77Tracked actions and activities for this branch." : "\u00a77Suivi des actions et activit\u00e9s de cette branche."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "\u00a7e\u2726 What is it?" : "\u00a7e\u2726 Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77The list of activities tracked for this expertise (10 levels per mastery)." : "\u00a77La liste des activit\u00e9s suivies pour cette expertise (10 niveaux par ma\u00eetrise)."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7a\u2726 What is it for?" : "\u00a7a\u2726 \u00c0 quoi \u00e7a sert ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77Completing activities awards MP (Mastery Points), levels up" : "\u00a77Accomplir des activit\u00e9s rapporte des PM (Points de Ma\u00eetrise), augmente"));
            lines.add(class_2561.method_43470(en ? "\u00a77your masteries, raises daily caps, and multiplies XP yields." : "\u00a77votre niveau de ma\u00eetrise, vos plafonds quotidiens et vos gains d'XP."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Useful info:" : "\u00a7b\u2726 Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Click the row to open the detailed activities screen." : "\u00a7f\u2022 \u00a77Cliquez sur la ligne pour ouvrir le panneau d\u00e9taill\u00e9 des activit\u00e9s."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Progression is 100% automatic while playing." : "\u00a7f\u2022 \u00a77La progression est 100% automatique en jouant."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Even at max cap, regular XP and loot are still awarded!" : "\u00a7f\u2022 \u00a77M\u00eame \u00e0 jauge pleine, vous continuez de recevoir l'XP normale !"));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Daily reset of yields at \u00a7e04:00 (Paris time)\u00a77." : "\u00a7f\u2022 \u00a77Reset quotidien des rendements \u00e0 \u00a7e04:00 (Paris)\u00a77."));
        }
        return lines;
    }

    /**
     * Draws the rewards view: a level card with progress, then one 40-pixel card per tier from
     * buildPassTiers, 45 pixels apart, each showing unlocked, claimed, locked or a CLAIM button.
     * The rewards click branch walks the same tiers with the same start and step to find CLAIM
     * clicks, and getMaxScroll counts 45 pixels per tier.
     */
    private void renderTabExpertiseRewards(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        int startY = y + 70 - scrollOffset;
        boolean en = isEnglish();
        String domain = selectedExpertiseDomain;

        String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
        String[] icons = {"\u2b50", "\ud83d\udc3e", "\u26cf", "\ud83c\udccf", "\ud83c\udfaf", "\ud83d\uddfa", "\ud83c\udfc6"};
        String[] labels = en ? EXPERTISE_NAMES_EN : EXPERTISE_NAMES_FR;
        // Same colour order as the other expertise arrays, written here as signed ints.
        int[] colors = {-22016, -11674742, -22016, -3053825, -12944427, -11674742, -50373};
        // For a domain not in the list nothing is drawn.
        int idx = -1; for (int i = 0; i < 7; i++) if (domains[i].equalsIgnoreCase(domain)) { idx = i; break; }
        if (idx == -1) return;

        boolean backH = mx >= x + 12 && mx <= x + 70 && my >= startY && my <= startY + 12 && my >= y + 68 && my <= y + 68 + 204;
        ctx.method_51433(field_22793, en ? "\u2190 BACK" : "\u2190 RETOUR", x + 12, startY, backH ? -12602655 : -7035976, false);

        int lvl, xp, maxXp; float prog;
        if (domain.equalsIgnoreCase("general")) {
            lvl = Math.max(1, state.globalLevel); xp = Math.max(0, state.globalXp);
            maxXp = state.globalXpRequired > 0 ? state.globalXpRequired : 200;
            // The general requirement defaults to 200 and its progress is clamped to 1; other
            // domains default to 100 without the clamp, as in the grid.
            prog = Math.min(1.0f, (float)xp / (float)maxXp);
        } else {
            PhoneState.ExpertiseState es = null;
            if (state.expertises != null) for (PhoneState.ExpertiseState e : state.expertises) if (e.domain.equalsIgnoreCase(domain)) { es = e; break; }
            lvl = es != null ? es.level : 1; xp = es != null ? es.xpCurrent : 0;
            maxXp = es != null ? (es.xpRequired > 0 ? es.xpRequired : 100) : 100;
            prog = (float)xp / (float)maxXp;
        }
        int cardY = startY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, cardY, leftW - 24, 42, 6, LeagueUI.applyAlpha(-15393490, alpha), LeagueUI.applyAlpha(-14404531, alpha), 1);
        ctx.method_25294(x + 12, cardY + 2, x + 14, cardY + 40, colors[idx]);
        ctx.method_51433(field_22793, icons[idx] + " " + labels[idx], x + 20, cardY + 5, -1, false);
        ctx.method_51433(field_22793, (en ? "Lv. " : "Nv. ") + lvl, x + leftW - 55, cardY + 5, colors[idx], false);
        LeagueUI.progressBar(ctx, x + 20, cardY + 18, leftW - 40, 5, prog, colors[idx], alpha);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 20, cardY + 28, 0.0f);
        ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
        ctx.method_51433(field_22793, "XP: " + xp + " / " + maxXp, 0, 0, -7035976, false);
        ctx.method_51448().method_22909();

        // The first tier starts 50 pixels under the top of the 42-pixel level card.
        int tY = cardY + 50;
        List<PassTier> tiers = buildPassTiers(domain);
        for (PassTier tier : tiers) {
            // Tiers outside the viewport still advance tY, so the positions of later tiers do not
            // depend on what is visible.
            if (tY + 40 < y + 68 || tY > y + 68 + 204) { tY += 45; continue; }
            BackendSync.BattlePassReward r = tier.reward;
            // A tier counts as reached when the current level is at least the tier's level.
            boolean ok = lvl >= tier.level;
            boolean claimed = false;
            // A reward is claimed when a BPClaim has the same level and, ignoring case, the same
            // bp_type.
            if (r != null && state.bpClaims != null) for (BackendSync.BPClaim c : state.bpClaims) if (c.level == r.level && c.bp_type.equalsIgnoreCase(r.bp_type)) { claimed = true; break; }
            boolean hov = mx >= x + 12 && mx <= x + leftW - 12 && my >= tY && my < tY + 40 && my >= y + 68 && my <= y + 68 + 204;
            // Reached title-only tiers and claimed rewards share one colour pair; other reached
            // tiers, hovered tiers and idle tiers each get their own.
            int cBg = (r == null && ok) || claimed ? 621170235 : ok ? 628634895 : hov ? -15063493 : LeagueUI.applyAlpha(-15393490, alpha);
            int cBr = (r == null && ok) || claimed ? -15681151 : ok ? -18384 : hov ? -13058568 : LeagueUI.applyAlpha(-14404531, alpha);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, tY, leftW - 24, 40, 6, cBg, cBr, 1);
            ctx.method_25294(x + 12, tY + 2, x + 14, tY + 38, (r == null && ok) || claimed ? -15681151 : ok ? -18384 : -14404531);
            // Rewards get their item icon; title-only tiers get a star.
            if (r != null) drawRewardIcon(ctx, r, x + 18, tY + 8, 24); else ctx.method_25300(field_22793, "\u2726", x + 30, tY + 15, ok ? -18384 : -10193781);
            ctx.method_51433(field_22793, (en ? "Tier " : "Palier ") + tier.level, x + 48, tY + 6, -1, false);
            StringBuilder label = new StringBuilder();
            if (r != null) {
                // Uses the English name when present and non-blank, otherwise name, and
                // template_id when that is null too; " x" and the quantity are appended when the
                // quantity is above 1.
                String rn = en && r.name_en != null && !r.name_en.isBlank() ? r.name_en : r.name;
                label.append(rn == null ? r.template_id : rn);
                if (r.quantity > 1) label.append(" x").append(r.quantity);
            }
            if (tier.title != null) {
                if (!label.isEmpty()) label.append(" + ");
                String tn = en && tier.title.name_en != null && !tier.title.name_en.isBlank() ? tier.title.name_en : tier.title.name;
                // Example: a reward "Key" with quantity 3 and a title "Ranger" read Key x3 + Title
                // "Ranger" in English.
                label.append(en ? "Title \"" : "Titre \"").append(tn).append('"');
            }
            // Trimmed to 138 pixels (270 - 132) with an ellipsis, leaving room for the status on
            // the right.
            String finalName = trimToWidth(label.toString(), leftW - 132);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 48, tY + 22, 0.0f);
            ctx.method_51448().method_22905(0.85f, 0.85f, 1f);
            ctx.method_51433(field_22793, "\u00a77" + finalName, 0, 0, -7035976, false);
            ctx.method_51448().method_22909();
            // Each tier gets one of four endings: UNLOCKED for a reached title-only tier, CLAIMED,
            // LOCKED, or the CLAIM button for a reached reward not yet claimed.
            if (r == null && ok) ctx.method_51433(field_22793, en ? "UNLOCKED" : "D\u00c9BLOQU\u00c9", x + leftW - 75, tY + 16, -11141291, false);
            else if (claimed) ctx.method_51433(field_22793, en ? "CLAIMED" : "R\u00c9CUP\u00c9R\u00c9", x + leftW - 75, tY + 16, -11141291, false);
            else if (!ok) ctx.method_51433(field_22793, en ? "LOCKED" : "VERROUILL\u00c9", x + leftW - 75, tY + 16, -43691, false);
            else {
                // The CLAIM button is 57 x 20 at leftW - 75; the click branch tests the same box
                // with half-open ranges.
                boolean buttonHovered = mx >= x + leftW - 75 && mx <= x + leftW - 18 && my >= tY + 10 && my <= tY + 30 && my >= y + 68 && my <= y + 68 + 204;
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + leftW - 75, tY + 10, 57, 20, 5, buttonHovered ? -2525434 : -4959479, buttonHovered ? -208051 : -680437, 1);
                ctx.method_25300(field_22793, en ? "CLAIM" : "R\u00c9CUP\u00c9RER", x + leftW - 75 + 28, tY + 16, -1);
            }
            tY += 45;
        }
    }

    /** Merges battle pass rewards and title milestones by level; local milestones are used when the backend sent no titles for the domain. */
    private List<PassTier> buildPassTiers(String rawDomain) {
        // General rewards and titles are keyed GENERAL. Comparisons ignore case, and this
        // uppercase form is what a local fallback title stores as its domain.
        String domain = "general".equalsIgnoreCase(rawDomain) ? "GENERAL" : rawDomain;
        // The TreeMap keeps tiers sorted by ascending level, so the draw and click code walk them
        // in the same order.
        Map<Integer, PassTier> tiers = new TreeMap<>();
        if (state.bpRewards != null) {
            for (BackendSync.BattlePassReward r : state.bpRewards) {
                if (r.bp_type == null || !r.bp_type.equalsIgnoreCase(domain)) continue;
                // A reward and a title at the same level share one tier; a second reward for the
                // same level replaces the first.
                PassTier tier = tiers.computeIfAbsent(r.level, ignored -> new PassTier());
                tier.level = r.level;
                tier.reward = r;
            }
        }
        // Set once any backend title matches the domain; local TitleTiers milestones are skipped
        // only in that case.
        boolean hasBackendTitles = false;
        if (state.titleMilestones != null) {
            for (BackendSync.TitleMilestone t : state.titleMilestones) {
                if (t.domain == null || !t.domain.equalsIgnoreCase(domain)) continue;
                hasBackendTitles = true;
                PassTier tier = tiers.computeIfAbsent(t.level, ignored -> new PassTier());
                tier.level = t.level;
                tier.title = t;
            }
        }
        if (!hasBackendTitles) {
            // Local milestones are looked up with the raw domain string; each becomes a title with
            // the same name in both languages and kind LOCAL_FALLBACK.
            for (TitleTiers.Milestone local : TitleTiers.getMilestones(rawDomain)) {
                PassTier tier = tiers.computeIfAbsent(local.level(), ignored -> new PassTier());
                tier.level = local.level();
                BackendSync.TitleMilestone fallback = new BackendSync.TitleMilestone();
                fallback.domain = domain;
                fallback.level = local.level();
                fallback.name = local.name();
                fallback.name_en = local.name();
                fallback.kind = "LOCAL_FALLBACK";
                tier.title = fallback;
            }
        }
        // Example: rewards at levels 5 and 10 and titles at 10 and 20 give tiers 5 (reward), 10
        // (reward and title) and 20 (title).
        return new ArrayList<>(tiers.values());
    }

    /**
     * Null gives an empty string and text that fits is returned as it is; otherwise the text is
     * cut to the width minus the ellipsis width and the ellipsis is appended.
     */
    private String trimToWidth(String s, int width) {
        if (s == null) return "";
        if (field_22793.method_1727(s) <= width) return s;
        return field_22793.method_27523(s, Math.max(0, width - field_22793.method_1727("\u2026"))) + "\u2026";
    }

    /**
     * Picks the first usable icon source in this order: texture_url, an item from mc_item_id, a
     * mapped texture for known template ids, a world object's skin, pet renders, an item carrying
     * a custom model number, and finally a gift emoji. Each stage has its own try block, so an id
     * that fails in one stage falls through to the next.
     */
    private void drawRewardIcon(class_332 ctx, BackendSync.BattlePassReward r, int rx, int ry, int iconSize) {
        if (r == null) return;

        if (r.texture_url != null && !r.texture_url.trim().isEmpty()) {
            try {
                String texPath = r.texture_url.trim();
                // The string is passed to class_2960.method_60654 and the result drawn as a 16 x
                // 16 texture; if that throws, the next source is tried.
                class_2960 tex = class_2960.method_60654(texPath);
                ctx.method_51448().method_22903();
                // Shifted 100 along the third axis so the icon sits in front of the card behind
                // it.
                ctx.method_51448().method_46416(0, 0, 100);
                ctx.method_25290(tex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 0, 0, 16, 16, 16, 16);
                ctx.method_51448().method_22909();
                return;
            } catch (Exception ignored) {}
        }
        if (r.mc_item_id != null && !r.mc_item_id.trim().isEmpty()) {
            try {
                String mcId = r.mc_item_id.trim();
                class_2960 id = class_2960.method_60654(mcId);
                // Looked up through class_7923.field_41178; a result equal to
                // class_1802.field_8162 counts as no item and falls through.
                net.minecraft.class_1792 item = net.minecraft.class_7923.field_41178.method_10223(id);
                if (item != net.minecraft.class_1802.field_8162) {
                    net.minecraft.class_1799 stack = new net.minecraft.class_1799(item);
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_22904(rx + (iconSize - 16) / 2.0, ry + (iconSize - 16) / 2.0, 100);
                    ctx.method_51427(stack, 0, 0);
                    ctx.method_51448().method_22909();
                    return;
                }
            } catch (Exception ignored) {}
        }
        if (r.template_id != null && !r.template_id.trim().isEmpty()) {
            try {
                String tid = r.template_id.trim();
                
                String directTexPath = null;
                // The chain is checked in order and the first match wins; the final music rule
                // catches any remaining id that contains "music".
                if (tid.startsWith("global_") && tid.contains("xp_chip")) {
                    directTexPath = "textures/item/xp_chip_gold.png";
                } else if (tid.startsWith("x1.5_xp_chip") || tid.equals("x1.5_xp_chip")) {
                    directTexPath = "textures/item/xp_chip_blue.png";
                } else if (tid.startsWith("x2_xp_chip") || tid.equals("x2_xp_chip")) {
                    directTexPath = "textures/item/xp_chip_purple.png";
                } else if (tid.startsWith("x3_xp_chip") || tid.equals("x3_xp_chip")) {
                    directTexPath = "textures/item/xp_chip_gold.png";
                } else if (tid.equals("pet_egg_item") || tid.equals("pet_egg")) {
                    directTexPath = "textures/item/pet_egg_item.png";
                } else if (tid.equals("cosmetics_case")) {
                    directTexPath = "textures/item/cosmetics_case.png";
                } else if (tid.equals("royal_cosmetic_case")) {
                    directTexPath = "textures/item/royal_cosmetic_case.png";
                } else if (tid.equals("music_chip_case")) {
                    directTexPath = "textures/item/music_chip_case.png";
                } else if (tid.equals("battle_music_chip_case")) {
                    directTexPath = "textures/item/battle_music_chip_case.png";
                } else if (tid.equals("crate_key_astral") || tid.equals("crate_key_cosmetics")) {
                    directTexPath = "textures/gui/casino/keys/key_cosmetics.png";
                } else if (tid.equals("crate_key_pets")) {
                    directTexPath = "textures/gui/casino/keys/key_pets.png";
                } else if (tid.equals("crate_key_trainers_sprites")) {
                    directTexPath = "textures/gui/casino/keys/trainer_key.png";
                } else if (tid.equals("crate_key_battles_music")) {
                    directTexPath = "textures/gui/casino/keys/music_chip_key.png";
                } else if (tid.equals("crate_key_special")) {
                    directTexPath = "textures/gui/casino/keys/special_key.png";
                } else if (tid.equals("badge_case") || tid.equals("TPL_BADGE_CASE")) {
                    directTexPath = "textures/item/badge_case.png";
                } else if (tid.equals("crypto_key") || tid.contains("crypto_key") || (r.name != null && (r.name.toLowerCase().contains("crypto key") || r.name.toLowerCase().contains("clé crypto") || r.name.toLowerCase().contains("cle crypto")))) {
                    directTexPath = "textures/item/crypto_key.png";
                } else if (tid.equals("mysterious_chip") || tid.contains("mysterious_chip") || tid.equals("puce_mysterieuse") || (r.name != null && (r.name.toLowerCase().contains("puce mystérieuse") || r.name.toLowerCase().contains("puce mysterieuse") || r.name.toLowerCase().contains("mysterious chip")))) {
                    directTexPath = "textures/item/mysterious_chip.png";
                } else if (tid.contains("music_chip") || tid.startsWith("poketunes:") || tid.contains("music")) {
                    directTexPath = "textures/item/music_chip.png";
                }
                
                if (directTexPath != null) {
                    // Mapped paths are built with "velneza" as the first part of the identifier.
                    class_2960 tex = class_2960.method_60655("velneza", directTexPath);
                    ctx.method_51448().method_22903();
                    // z=100.0f très haut pour garantir qu'aucun objet ne masque l'icône
                    ctx.method_51448().method_46416(0, 0, 100);
                    ctx.method_25290(tex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 0, 0, 16, 16, 16, 16);
                    ctx.method_51448().method_22909();
                    return;
                }
                
                // First an exact lookup by name or id, then a scan of all cached objects whose
                // objectId or name equals the id ignoring case, or whose displayName contains it.
                net.velneza.world.WorldObjectData wo = net.velneza.world.WorldObjectCache.getByNameOrId(tid);
                if (wo == null) {
                    for (net.velneza.world.WorldObjectData candidate : net.velneza.world.WorldObjectCache.all()) {
                        if (tid.equalsIgnoreCase(candidate.objectId) || tid.equalsIgnoreCase(candidate.name) || (candidate.displayName != null && candidate.displayName.toLowerCase().contains(tid.toLowerCase()))) {
                            wo = candidate;
                            break;
                        }
                    }
                }

                if (wo != null && wo.skinUrl != null && !wo.skinUrl.trim().isEmpty()) {
                    net.minecraft.class_2960 skinTex = net.velneza.npc.NpcSkinLoader.getOrDefault(wo.skinUrl, null);
                    if (skinTex != null) {
                        ctx.method_51448().method_22903();
                        ctx.method_51448().method_46416(0, 0, 100);
                        // Drawn only when NpcSkinLoader returns a texture for the skin URL;
                        // otherwise the pet and model-number stages below are tried.
                        ctx.method_25293(skinTex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 16, 16, 8.0f, 8.0f, 8, 8, 64, 64);
                        ctx.method_51448().method_22909();
                        return;
                    }
                }

                boolean isVoltWings = tid.equals("volt_wings");
                boolean isAsuraWings = tid.equals("asura_wings");
                boolean isCubee = tid.startsWith("cubee_");
                
                // A cubee_ id maps to textures/gui/pets/<rest>_cubee.png; pokedoll_ and cobblemon_
                // ids are drawn by PetRenderer, and mini_dolphin uses the pokedoll_finizen model.
                if (isCubee) {
                    String name = tid.replace("cubee_", "");
                    class_2960 tex = class_2960.method_60655("velneza", "textures/gui/pets/" + name + "_cubee.png");
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(0, 0, 100);
                    ctx.method_25290(tex, rx + (iconSize - 16) / 2, ry + (iconSize - 16) / 2, 0, 0, 16, 16, 16, 16);
                    ctx.method_51448().method_22909();
                    return;
                } else if (tid.startsWith("pokedoll_") || tid.startsWith("cobblemon_")) {
                    net.velneza.dressing.cosmetics.pet.PetRenderer.drawGeoPetInGUI(ctx, tid, rx, ry, iconSize);
                    return;
                } else if (tid.equals("mini_dolphin")) {
                    net.velneza.dressing.cosmetics.pet.PetRenderer.drawGeoPetInGUI(ctx, "pokedoll_finizen", rx, ry, iconSize);
                    return;
                }

                // Named cosmetics map to fixed custom model numbers, and any other id is tried as
                // an integer; 0, which a parse failure also gives, means no model number.
                int cmd = 0;
                if (isVoltWings) cmd = 2000001;
                else if (isAsuraWings) cmd = 2100001;
                else if (tid.equals("dragon_dor")) cmd = 2400001;
                else if (tid.equals("void_walker")) cmd = 2400002;
                else if (tid.equals("phoenix_reborn")) cmd = 2400003;
                else if (tid.equals("ghost_specter")) cmd = 2400004;
                else if (tid.equals("crystal_storm")) cmd = 2400005;
                else if (tid.equals("crown_dark")) cmd = 2500001;
                else if (tid.equals("crown_light")) cmd = 2500002;
                else if (tid.equals("crown_rainbow")) cmd = 2500003;
                else {
                    try { cmd = Integer.parseInt(tid); } catch (NumberFormatException ignored) { cmd = 0; }
                }
                
                if (cmd > 0) {
                    // Numbers of 2000000 and above, and the wings ids, use class_1802.field_8153;
                    // the others use class_1802.field_8330. The number is attached through the
                    // class_9280 component.
                    boolean usePaper = tid.equals("wings") || isVoltWings || cmd >= 2000000;
                    net.minecraft.class_1799 st = new net.minecraft.class_1799(
                        usePaper ? net.minecraft.class_1802.field_8153 : net.minecraft.class_1802.field_8330
                    );
                    st.method_57379(net.minecraft.class_9334.field_49637, new net.minecraft.class_9280(cmd));
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_22904(rx + (iconSize - 16) / 2.0, ry + (iconSize - 16) / 2.0, 100);
                    ctx.method_51427(st, 0, 0);
                    ctx.method_51448().method_22909();
                    return;
                }
            } catch (Exception ignored) {}
        }
        // Reached when every stage above had no data or threw.
        ctx.method_51433(this.field_22793, "🎁", rx + (iconSize - 8) / 2, ry + (iconSize - 8) / 2, -1, false);
    }

    /**
     * Draws the quest journal: the auto-track toggle and heading, then the arena trial quest (only
     * while LeagueSideMenuScreen.enEpreuve is set), unclaimed story quests, ephemeral quests and
     * claimed story quests, each group under a 14-pixel heading. Cards take getQuestRectHeight
     * plus a 5-pixel gap and are drawn only when they touch the viewport. The quest click branch
     * and case 4 of getMaxScroll walk the same groups in the same order.
     */
    private void renderTabQuest(class_332 ctx, int x, int y, int mx, int my, float prog) {
        int leftW = 270;
        int scrollY = y + 70 - scrollOffset;

        // --- TOGGLE AUTO-TRACKING ---
        boolean enQuest = isEnglish();
        // Toggle of 100 x 16 at the top right of the column; the click branch flips QuestManager's
        // auto-track flag on the same box.
        boolean isActive = net.velneza.client.phone.QuestManager.isAutoTrackEnabled();
        int toggleX = x + leftW - 112;
        int toggleY = scrollY; // Position alignée
        int toggleW = 100;
        int toggleH = 16;
        
        boolean hovered = mx >= toggleX && mx <= toggleX + toggleW && my >= toggleY && my <= toggleY + toggleH && my >= y + 68 && my <= y + 68 + 204;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, toggleX, toggleY, toggleW, toggleH, 5,
            isActive ? 0x3010B981 : (hovered ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, prog)),
            isActive ? 0xFF10B981 : (hovered ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, prog)), 1);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(toggleX + (toggleW / 2), toggleY + 4, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
        ctx.method_25300(this.field_22793, isActive ? (enQuest ? "AUTO-TRACK ON" : "AUTO-SUIVI ON") : (enQuest ? "AUTO-TRACK OFF" : "AUTO-SUIVI OFF"), 0, 0, -1);
        ctx.method_51448().method_22909();
        ctx.method_51433(this.field_22793, enQuest ? "QUEST JOURNAL" : "JOURNAL DE QUÊTES", x + 12, scrollY + 4, -1, false);
        // The toggle and heading take 25 pixels before the first group.
        scrollY += 25;

        List<net.velneza.client.phone.QuestManager.Quest> allQuests = net.velneza.client.phone.QuestManager.getAllQuests();

        if (LeagueSideMenuScreen.enEpreuve) {
            // Shown only when enEpreuve is set and QuestManager has a dynamic arena quest.
            net.velneza.client.phone.QuestManager.Quest arenaQ = net.velneza.client.phone.QuestManager.getArenaDynamicQuest();
            if (arenaQ != null) {
                if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                    ctx.method_51433(this.field_22793, enQuest ? "⚡ SPECIAL TRIAL" : "⚡ ÉPREUVE SPÉCIALE", x + 12, scrollY, 0xFFFFAA00, false); 
                }
                scrollY += 14;
                boolean isSel = arenaQ.id.equals(selectedQuestId);
                // The height depends on whether this card is the expanded one.
                int rH = getQuestRectHeight(arenaQ, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x+12, scrollY, leftW-24, arenaQ, mx, my, 0xFFFFAA00, isSel, rH);
                }
                // The cursor advances even for cards that were not drawn, so later positions match
                // those in the click branch.
                scrollY += rH + 5;
            }
        }

        List<net.velneza.client.phone.QuestManager.Quest> storyQuests = new ArrayList<>();
        for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
            // Story group: main, secondary or special quests not yet claimed; the history group at
            // the end takes the claimed ones.
            if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && !q.claimed) {
                storyQuests.add(q);
            }
        }

        if (!storyQuests.isEmpty()) {
            if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                ctx.method_51433(this.field_22793, enQuest ? "📖 STORY QUESTS" : "📖 QUÊTES HISTOIRE", x + 12, scrollY, 0xFF3FB2E1, false);
            }
            scrollY += 14;
            for (net.velneza.client.phone.QuestManager.Quest q : storyQuests) {
                boolean isSel = q.id.equals(selectedQuestId);
                int rH = getQuestRectHeight(q, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x + 12, scrollY, leftW - 24, q, mx, my, 0xFF3FB2E1, isSel, rH);
                }
                scrollY += rH + 5;
            }
        }

        List<net.velneza.client.phone.QuestManager.Quest> ephemQuests = new ArrayList<>();
        for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
            if (("daily".equalsIgnoreCase(q.questType) || "weekly".equalsIgnoreCase(q.questType) || "monthly".equalsIgnoreCase(q.questType))) {
                ephemQuests.add(q);
            }
        }
        // Daily first, then weekly, then monthly. List.sort is stable, so quests of one type keep
        // QuestManager's order; the click branch sorts the same way.
        ephemQuests.sort((q1, q2) -> {
            int p1 = "daily".equalsIgnoreCase(q1.questType) ? 0 : ("weekly".equalsIgnoreCase(q1.questType) ? 1 : 2);
            int p2 = "daily".equalsIgnoreCase(q2.questType) ? 0 : ("weekly".equalsIgnoreCase(q2.questType) ? 1 : 2);
            return Integer.compare(p1, p2);
        });

        if (!ephemQuests.isEmpty()) {
            if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                ctx.method_51433(this.field_22793, enQuest ? "⏳ EPHEMERAL" : "⏳ QUÊTES ÉPHÉMÈRES", x + 12, scrollY, 0xFFD166FF, false);
            }
            scrollY += 14;
            for (net.velneza.client.phone.QuestManager.Quest q : ephemQuests) {
                boolean isSel = q.id.equals(selectedQuestId);
                int rH = getQuestRectHeight(q, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x + 12, scrollY, leftW - 24, q, mx, my,
                        net.velneza.client.quest.EphemeralQuestPalette.color(q.questType, 0xFFD166FF), isSel, rH);
                }
                scrollY += rH + 5;
            }
        }

        // 4. SECTION HISTORIQUE
        List<net.velneza.client.phone.QuestManager.Quest> historyQuests = new ArrayList<>();
        for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
            if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && q.claimed) {
                historyQuests.add(q);
            }
        }
        // Claimed story quests come last, in QuestManager's order.
        if (!historyQuests.isEmpty()) {
            if (scrollY + 12 >= y + 68 && scrollY <= y + 68 + 204) {
                ctx.method_51433(this.field_22793, enQuest ? "📜 HISTORY" : "📜 HISTORIQUE", x + 12, scrollY, 0xFF94A3B8, false);
            }
            scrollY += 14;
            for (net.velneza.client.phone.QuestManager.Quest q : historyQuests) {
                boolean isSel = q.id.equals(selectedQuestId);
                int rH = getQuestRectHeight(q, isSel, leftW - 24);
                if (scrollY + rH >= y + 68 && scrollY <= y + 68 + 204) {
                    renderQuestCard(ctx, x + 12, scrollY, leftW - 24, q, mx, my, 0xFF94A3B8, isSel, rH);
                }
                scrollY += rH + 5;
            }
        }
    }

    /**
     * Collapsed cards are 38 pixels. Expanded: 45, plus 12 per description line wrapped at cw - 30
     * (12 without a description), 16 for the reward line, 12 for a safari hint, then for a current
     * step 29 plus 10 per step line wrapped at cw - 40 plus 5, or 34 for an unclaimed quest
     * without a step, and finally 25. Example: two description lines, no hint, a one-line step: 45
     * + 24 + 16 + 29 + 10 + 5 + 25 = 154.
     */
    private int getQuestRectHeight(net.velneza.client.phone.QuestManager.Quest q, boolean isSel, int cw) {
        if (!isSel) return 38; 

        int h = 45; // Hauteur de base d'une carte dépliée

        boolean isFr = !isEnglish();

        // 1. Description générale de la quête (hauteur selon le retour à la ligne)
        String desc = (isFr) ? q.description : q.descriptionEn;
        // Falls back to the French description when the chosen one is null or empty.
        if (desc == null || desc.isEmpty()) desc = q.description;
        if (desc != null && !desc.isEmpty()) {
            // Literal backslash-n sequences in the text count as line breaks, as in
            // renderQuestCard.
            String normalizedDesc = desc.replace("\\n", "\n");
            String[] paragraphs = normalizedDesc.split("\n");
            for (String para : paragraphs) {
                List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(para), cw - 30);
                h += lines.size() * 12; // Espacement dense de 12px
            }
        } else {
            h += 12;
        }

        // Room reserved for the reward line under the description.
        h += 16;
        if (!net.velneza.client.phone.QuestManager.safariHuntProgressHint(q, !isFr).isBlank()) {
            h += 12;
        }

        // 2. Étape de quête actuelle (hauteur selon le retour à la ligne)
        net.velneza.client.phone.QuestManager.Step step = q.getCurrentStep();
        if (step != null) {
            // Room for the divider, the objective heading and the step name above the step
            // description.
            h += 29;
            
            if (step.description != null) {
                String normalizedStepDesc = step.description.replace("\\n", "\n");
                String[] stepParas = normalizedStepDesc.split("\n");
                for (String para : stepParas) {
                    List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(para), cw - 40);
                    h += lines.size() * 10; // Espacement dense de 10px
                }
            }
            h += 5;
        } else if (!q.claimed) {
            // Room for the summary shown when an unclaimed quest has no current step.
            h += 34;
        }

        // 3. Espace du bas de la carte
        h += 25;

        return h;
    }

    /**
     * Delegates the countdown text for a quest type to QuestManager.
     */
    private String getRemainingTimeStr(String type, boolean frEn) {
        return net.velneza.client.phone.QuestManager.getRemainingTimeStr(type, frEn);
    }

    /**
     * Draws one card of the given height, whose last 5 pixels are the gap: accent stripe, title,
     * progress count and bar, and, when expanded, description, reward line, safari hint, current
     * objective and track button. The track button box here matches the one processQuestClick
     * tests.
     */
    private void renderQuestCard(net.minecraft.class_332 ctx, int x, int y, int w, QuestManager.Quest q, double mx, double my, int themeColor, boolean isActive, int cardHeight) {
        boolean completed = q.isCompleted();
        boolean isFr = !isEnglish();
        // The 60 x 16 track button exists only on the expanded card; hovering it suppresses the
        // card hover.
        boolean isTrackBtnHovered = isActive && mx >= (x + w - 70) && mx <= (x + w - 10) && my >= (y + cardHeight - 24) && my <= (y + cardHeight - 6);
        boolean isCardHovered = !isTrackBtnHovered && mx >= x && mx <= x + w && my >= y && my <= y + cardHeight - 5;
        int cardBg = completed ? 0x25064E3B : (isCardHovered ? 0xFF1A263B : 0xFF151D2E);
        int cardBorder = completed ? 0xFF10B981 : (isCardHovered ? 0xFF38BDF8 : 0xFF24344D);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, cardHeight - 5, 6, cardBg, cardBorder, 1);
        // Accent stripe: claimed quests use one fixed colour, completed quests another, and the
        // rest use the group's theme colour.
        ctx.method_25294(x, y + 2, x + 2, y + cardHeight - 7, q.claimed ? 0xFF6B7280 : (completed ? 0xFF00FF00 : themeColor));

        String title = (isEnglish() && q.nameEn != null && !q.nameEn.isEmpty()) ? q.nameEn : q.name;
        String dynamicTitle = title.toUpperCase();

        // Daily, weekly and monthly titles become "<time left> | TITLE - TYPE".
        if ("daily".equalsIgnoreCase(q.questType) || "weekly".equalsIgnoreCase(q.questType) || "monthly".equalsIgnoreCase(q.questType)) {
            String typeStr = "";
            if ("daily".equalsIgnoreCase(q.questType)) typeStr = isEnglish() ? "DAILY" : "JOURNALIÈRE";
            else if ("weekly".equalsIgnoreCase(q.questType)) typeStr = isEnglish() ? "WEEKLY" : "HEBDOMADAIRE";
            else if ("monthly".equalsIgnoreCase(q.questType)) typeStr = isEnglish() ? "MONTHLY" : "MENSUELLE";
            String timerStr = getRemainingTimeStr(q.questType, isFr);
            dynamicTitle = timerStr + " | " + title.toUpperCase() + " - " + typeStr;
        }

        int textMaxW = w - 65;
        // QuestManager.getMarqueeText fits the title into w - 65 pixels, which leaves room for the
        // progress count.
        String displayTitle = QuestManager.getMarqueeText(dynamicTitle, textMaxW, this.field_22793);

        int tColor = q.claimed ? 0xFF6B7280 : (completed ? 0xFF55FF55 : themeColor);
        // Claimed quests get a claimed prefix and completed ones a check mark.
        ctx.method_51433(this.field_22793, (q.claimed ? (isEnglish() ? "§7[CLAIMED] " : "§7[RÉCLAMÉE] ") : (completed ? "§a✓ " : "")) + displayTitle, x + 10, y + 6, tColor, false);
        ctx.method_51433(this.field_22793, "§7" + q.progress + " / " + q.goal, x + w - 50, y + 6, 0xFF94A3B8, false);
        float percent = q.getPercent();
        int barColor = q.claimed ? 0xFF4B5563 : (completed ? 0xFF00FF00 : themeColor);
        ModernRenderer.drawProgressBar(ctx, x + 10, y + 18, w - 20, 3, percent, barColor, 0x10FFFFFF);
        if (isActive) {
            // Expanded content starts 26 pixels below the card top, under the progress bar.
            int dy = y + 26;
            String desc = (isEnglish() && q.descriptionEn != null && !q.descriptionEn.isEmpty()) ? q.descriptionEn : q.description;
            if (desc != null && !desc.isEmpty()) {
                String[] paragraphs = desc.replace("\\n", "\n").split("\n");
                for (String paragraph : paragraphs) {
                    java.util.List<net.minecraft.class_5481> lines = this.field_22793.method_1728(net.minecraft.class_2561.method_43470(paragraph), w - 20);
                    for (net.minecraft.class_5481 line : lines) {
                        ctx.method_51430(this.field_22793, line, x + 10, dy, 0xFFAAAAAA, false);
                        dy += 12;
                    }
                }
            } else {
                dy += 12;
            }
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 10, dy, 0f);
            ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            // The text is drawn at 0.85 scale, so it is trimmed to (w - 20) / 0.85 units in order
            // to fill w - 20 pixels on screen; example: a width of 246 gives 265.
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(QuestManager.rewardDisplay(q, isEnglish()), Math.max(20, (int) ((w - 20) / 0.85f))), 0, 0, 0xFFFFFFFF, false);
            ctx.method_51448().method_22909();
            dy += 14;
            String safariHint = QuestManager.safariHuntProgressHint(q, isEnglish());
            if (!safariHint.isBlank()) {
                ctx.method_51433(this.field_22793, this.field_22793.method_27523("§7" + safariHint, w - 20), x + 10, dy, 0xFF94A3B8, false);
                dy += 12;
            }
            QuestManager.Step cur = q.getCurrentStep();
            if (cur != null) {
                ctx.method_25294(x + 10, dy, x + w - 10, dy + 1, 0x15FFFFFF);
                dy += 4;
                ctx.method_51433(this.field_22793, isEnglish() ? "§6§lCURRENT OBJECTIVE" : "§6§lOBJECTIF ACTUEL", x + 10, dy, 0xFFFFFFFF, false);
                dy += 10;
                ctx.method_51433(this.field_22793, "§f" + cur.name, x + 10, dy, 0xFFFFFFFF, false);
                dy += 10;
                if (cur.description != null) {
                    String[] stepParagraphs = cur.description.replace("\\n", "\n").split("\n");
                    for (String paragraph : stepParagraphs) {
                        java.util.List<net.minecraft.class_5481> lines = this.field_22793.method_1728(net.minecraft.class_2561.method_43470(paragraph), w - 24);
                        for (net.minecraft.class_5481 line : lines) {
                            ctx.method_51430(this.field_22793, line, x + 10, dy, 0xFFA1A1AA, false);
                            dy += 10;
                        }
                    }
                }
                dy += 4;
            } else if (!q.claimed) {
                ctx.method_25294(x + 10, dy, x + w - 10, dy + 1, 0x15FFFFFF);
                dy += 4;
                ctx.method_51433(this.field_22793, isEnglish() ? "§6§lCURRENT OBJECTIVE" : "§6§lOBJECTIF ACTUEL", x + 10, dy, 0xFFFFFFFF, false);
                dy += 10;
                // fallback summary
                String summary = q.isCompleted() ? (isEnglish() ? "§a✓ Objective completed! §7(" : "§a✓ Objectif terminé ! §7(") + q.progress + "/" + q.goal + ")" : "§f" + title + " §e(" + q.progress + " / " + q.goal + ")";
                ctx.method_51433(this.field_22793, this.field_22793.method_27523(summary, w - 24), x + 10, dy, 0xFFFFFFFF, false);
                dy += 14;
            }
            // Claimed quests get no track button; the button reads tracked when QuestManager's
            // tracked quest has this id.
            if (!q.claimed) {
                QuestManager.Quest tracked = QuestManager.getTrackedQuest();
                boolean isTracked = tracked != null && tracked.id.equals(q.id);
                int btnBg = isTracked ? 0xFF0284C7 : (isTrackBtnHovered ? 0xFF1E293B : 0xFF0F172A);
                int btnBorderCol = isTracked ? 0xFF38BDF8 : (isTrackBtnHovered ? 0xFF60A5FA : 0x6038BDF8);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 70, y + cardHeight - 24, 60, 16, 5, btnBg, btnBorderCol, 1);
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + w - 40, y + cardHeight - 20, 0f);
                ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
                ctx.method_25300(this.field_22793, isTracked ? (isEnglish() ? "TRACKED" : "SUIVI") : (isEnglish() ? "TRACK" : "SUIVRE"), 0, 0, 0xFFFFFFFF);
                ctx.method_51448().method_22909();
            }
        }
    }

    /**
     * Returns true when the click landed on the card inside the viewport band given by the scissor
     * bounds. On the track button of an expanded, unclaimed card it toggles tracking; anywhere
     * else on the card it expands or collapses the card.
     */
    private boolean processQuestClick(double mx, double my, int x, int y, int w, int rh, QuestManager.Quest q, int currentScissorTop, int currentScissorBottom) {
        if (mx >= x && mx <= x + w && my >= y && my <= y + rh - 5 && my >= currentScissorTop && my <= currentScissorBottom) {
            boolean isActive = q.id.equals(this.selectedQuestId);
            boolean isTrackButton = isActive && mx >= (x + w - 70) && mx <= (x + w - 10) && my >= (y + rh - 24) && my <= (y + rh - 6);
            if (isTrackButton && !q.claimed) {
                // The backend receives the player UUID lowercased without dashes; the player is
                // read without a null check.
                String uuid = this.field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                QuestManager.Quest tracked = QuestManager.getTrackedQuest();
                String activeTracked = tracked != null ? tracked.id : null;
                // Clicking the button of the tracked quest untracks it (null); for any other quest
                // its id becomes the tracked one.
                String intended = q.id.equals(activeTracked) ? null : q.id;

                // optimistic update
                QuestManager.setTrackedQuestId(intended);

                // QuestManager is updated before the backend answers. On failure the old id is
                // restored on the client thread, but only if the tracked id is still the one set
                // here, so a newer click is not undone.
                BackendSync.trackQuestAsync(uuid, intended, (ok) -> {
                    if (!ok) {
                        net.minecraft.class_310.method_1551().execute(() -> {
                            // rollback on failure if id hasn't changed
                            if (java.util.Objects.equals(QuestManager.getTrackedQuestId(), intended)) {
                                QuestManager.setTrackedQuestId(activeTracked);
                            }
                        });
                    }
                });
                playClickSound();
            } else {
                // Toggles expansion; a click on the button area of a claimed card also ends up
                // here, because that case does not count as a track click.
                if (q.id.equals(this.selectedQuestId)) this.selectedQuestId = null; else this.selectedQuestId = q.id;
                playClickSound();
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the Stats tab as seven sections with headers: GENERAL (six cards and a Pokédex line),
     * CARDDEX, EVENTS, ARENAS, PARCOURS, POKÉKART and QUESTS & STORY, each as a two-column card
     * grid. This tab handles no clicks, and getMaxScroll reserves a fixed 860 pixels for it.
     */
    private void renderTabStats(net.minecraft.class_332 ctx, int x, int y, int mx, int my, float e) {
        int leftW = 270;
        int localY = y + 70 - this.scrollOffset;

        // --- GENERAL ---
        renderStatsSectionHeader(ctx, x + 12, localY, leftW - 24, "🌟", isEnglish() ? "GENERAL" : "GÉNÉRAL", 0xFFFFAA00);
        localY += 24;
        String[] gTitles = isEnglish() ? STATS_GENERAL_EN : STATS_GENERAL_FR;
        // Total wins show the larger of winsTotal and the number of won arenas.
        int displayVics = Math.max(state.winsTotal, state.wonArenas != null ? state.wonArenas.size() : 0);
        // winRate is a fraction; 0.625 is shown as "63%", since %.0f rounds half up.
        String[] gVals = {String.format(java.util.Locale.ROOT, "%.0f%%", state.winRate * 100.0), state.skillStreak + (isEnglish() ? " WINS" : " VICTOIRES"), String.valueOf(displayVics), state.badgesObtained + " / " + state.badgesTotal, String.valueOf(state.xpToday), String.valueOf(state.xpThisWeek)};
        String[] gIcons = {"📈", "🔥", "⚔", "🏆", "📊", "📈"};
        int[] gColors = {0xFF3FB2E1, 0xFFFF3B3B, 0xFFFFAA00, 0xFFFFAA00, 0xFF3FB2E1, 0xFF4DDB8A};

        // Card width is (270 - 34) / 2 = 118 with a 6-pixel gap, and cards are 34 tall, so each
        // row takes 40 pixels.
        int cardW = (leftW - 34) / 2;
        int cardH = 34;
        int gap = 6;
        for (int i = 0; i < gTitles.length; ++i) {
            int col = i % 2, row = i / 2;
            int cx = x + 12 + col * (cardW + gap), cy = localY + row * (cardH + gap);
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 6, hover ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, e), hover ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, e), 1);
            ctx.method_51433(this.field_22793, gIcons[i], cx + 6, cy + (cardH - 8) / 2, 0xFFFFFFFF, false);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + 20, cy + 4, 0f);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_51433(this.field_22793, "§7" + gTitles[i], 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
            ctx.method_51433(this.field_22793, gVals[i], cx + 20, cy + 18, gColors[i], false);

            // -- COMBO WIN STREAK TOOLTIP --
            if (hover && i == 1) {
                // Streak multiplier: 1.0 up to one win, then 1 + 0.1 for each win after the first,
                // rounded to two decimals and capped at 2.0. Example: 4 wins give 1.30, and 12
                // wins give 2.10, capped to 2.00.
                double multiplier = state.skillStreak <= 1 ? 1.0 : Math.min(2.0, Math.round((1.0 + (state.skillStreak - 1) * 0.1) * 100.0) / 100.0);
                if (isEnglish()) {
                    hoveredInfoTooltip = java.util.List.of(
                        net.minecraft.class_2561.method_43470("§6🔥 Win Streak"),
                        net.minecraft.class_2561.method_43470("§7Current streak: §f" + state.skillStreak + (state.skillStreak == 1 ? " win" : " wins")),
                        net.minecraft.class_2561.method_43470("§7Safari & Wild LWRC Multiplier: §a×" + String.format(java.util.Locale.ROOT, "%.2f", multiplier)),
                        net.minecraft.class_2561.method_43470("§8+10% per consecutive win after the 1st (max ×2.00)."),
                        net.minecraft.class_2561.method_43470("§cResets to 0 upon defeat or forfeit.")
                    );
                } else {
                    hoveredInfoTooltip = java.util.List.of(
                        net.minecraft.class_2561.method_43470("§6🔥 Série de victoires (Win Streak)"),
                        net.minecraft.class_2561.method_43470("§7Série actuelle : §f" + state.skillStreak + " victoire" + (state.skillStreak > 1 ? "s" : "")),
                        net.minecraft.class_2561.method_43470("§7Multiplicateur LWRC Safari & Wild : §a×" + String.format(java.util.Locale.ROOT, "%.2f", multiplier)),
                        net.minecraft.class_2561.method_43470("§8+10 % par victoire consécutive après la 1ère (max ×2.00)."),
                        net.minecraft.class_2561.method_43470("§cSe réinitialise à 0 en cas de défaite ou d'abandon.")
                    );
                }
            }
        }
        // Three rows of general cards take 120 pixels, plus a 6-pixel gap before the Pokédex line.
        int dexY = localY + 3 * (cardH + gap) + 6;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, dexY, leftW - 24, 30, 6, LeagueUI.applyAlpha(0xFF151D2E, e), LeagueUI.applyAlpha(0xFF24344D, e), 1);
        // The total and percentage are appended only when pokedexTotal is positive.
        ctx.method_51433(this.field_22793, (isEnglish() ? "🧬 Pokémon caught: §a" : "🧬 Pokémon capturés : §a") + state.pokedexCount + (state.pokedexTotal > 0 ? " §8/ §7" + state.pokedexTotal + " §8(§b" + String.format(java.util.Locale.ROOT, "%.1f%%", state.pokedexPercentage) + "§8)" : ""), x + 20, dexY + 10, 0xFFFFFFFF, false);

        // --- CARDDEX ---
        int cardY = dexY + 38;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🃏", "CARDDEX", 0xFFD166FF);
        cardY += 24;
        String[] cardTitles = isEnglish() ? new String[]{"OBTAINED ★", "SEEN", "AVERAGE GRADE"} : new String[]{"OBTENUES ★", "VUES", "NOTE MOYENNE"};
        // The average grade shows only once at least one card is graded, otherwise a dash.
        String avgGrade = state.carddexGraded > 0 ? String.format(java.util.Locale.ROOT, "%.1f / 10", state.carddexAverageGrade) : "—";
        // renderStatsCards returns the y just below its last row plus one gap, which becomes the
        // start of the next section.
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, cardTitles, new String[]{String.valueOf(state.carddexObtained), String.valueOf(state.carddexSeen), avgGrade}, new String[]{"★", "👁", "◆"}, new int[]{0xFFFFD740, 0xFF38BDF8, 0xFFD166FF});

        // --- EVENTS ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🎉", isEnglish() ? "EVENTS" : "ÉVÉNEMENTS", 0xFF3FB2E1);
        cardY += 24;
        String[] evTitles = isEnglish() ? STATS_EVENTS_EN : STATS_EVENTS_FR;
        String[] evVals = {String.valueOf(state.eventsParticipated), String.valueOf(state.eventsTotalScore)};
        String[] evIcons = {"🎪", "🏅"};
        int[] evColors = {0xFF3FB2E1, 0xFFFFD700};
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, evTitles, evVals, evIcons, evColors);

        // --- ARENAS ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "⚔", isEnglish() ? "ARENAS" : "ARÈNES", 0xFFFF6B6B);
        cardY += 24;
        String[] artTitles = isEnglish() ? new String[]{"OFFICIAL WINS", "ONYX ATTEMPTS", "TOTAL ATTEMPTS"} : new String[]{"VICTOIRES ARÈNES", "TENTATIVES ONYX", "TENTATIVES TOTAL"};
        int totalArenaVics = state != null ? state.getArenaWins() : 0;
        String[] artVals = {String.valueOf(totalArenaVics), String.valueOf(state.arenaAttemptsOnyx), String.valueOf(state.arenaAttemptsTotal)};
        String[] artIcons = {"🏆", "🔮", "🥊"};
        int[] artColors = {0xFFFFD700, 0xFFFF6B6B, 0xFFFF9F43};
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, artTitles, artVals, artIcons, artColors);

        // --- PARCOURS ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🏃", "PARCOURS", 0xFF4DDB8A);
        cardY += 24;
        int pkTotal = state.parcoursAvailable;
        int pkScore = state.parcoursScore;
        String[] pkTitles = isEnglish() ? STATS_DUNGEON_EN : STATS_DUNGEON_FR;
        // Example: 3 finished out of 10 available shows "3 / 10"; without a known total it shows
        // just "3".
        String pkFinished = state.parcoursFinished + (pkTotal > 0 ? " / " + pkTotal : "");
        String[] pkVals = {String.valueOf(state.parcoursCompleted), pkFinished, String.valueOf(state.parcoursAttempts), String.valueOf(pkScore)};
        String[] pkIcons = {"✅", "🗺", "🔄", "⭐"};
        int[] pkColors = {0xFF4DDB8A, 0xFF4DDB8A, 0xFFFFAA00, 0xFFFFD700};
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, pkTitles, pkVals, pkIcons, pkColors);

        // --- POKÉKART ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🏎", "POKÉKART", 0xFF29B6F6);
        cardY += 24;
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, isEnglish() ? new String[]{"QUICK CUPS", "RANKED CUPS"} : new String[]{"COUPES RAPIDES", "COUPES CLASSÉES"}, new String[]{String.valueOf(state.pokekartQuickCups), String.valueOf(state.pokekartRankedCups)}, new String[]{"⚡", "🏆"}, new int[]{0xFF38BDF8, 0xFFFFD740});

        // --- QUESTS & STORY ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "📖", isEnglish() ? "QUESTS & STORY" : "QUÊTES & HISTOIRE", 0xFFB48EF5);
        cardY += 24;
        String[] qTitles = isEnglish() ? STATS_QUESTS_EN : STATS_QUESTS_FR;
        String[] qVals = {String.valueOf(state.getTotalQuestsCompleted()), String.valueOf(state.getEphemeralQuestsCompleted()), String.format(java.util.Locale.ROOT, "%.0f%%", state.storyProgressMain * 100.0), String.format(java.util.Locale.ROOT, "%.0f%%", state.storyProgressSecondary * 100.0), String.format(java.util.Locale.ROOT, "%.0f%%", state.storyProgressTotal * 100.0)};
        String[] qIcons = {"📝", "⏳", "⚡", "🌿", "🌟"};
        int[] qColors = {0xFFB48EF5, 0xFFD166FF, 0xFFFF9F43, 0xFF4DDB8A, 0xFFFFD700};
        renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, qTitles, qVals, qIcons, qColors);
    }

    /**
     * Header line: a full-width rule in the section colour at alpha 0x40, with its first 80 pixels
     * repeated in the colour's own alpha as an accent, and the emoji and bold label above it.
     */
    private void renderStatsSectionHeader(class_332 ctx, int x, int y, int w, String emoji, String label, int color) {
        ctx.method_25294(x, y + 11, x + w, y + 12, (color & 0x00FFFFFF) | 0x40000000);
        ctx.method_25294(x, y + 11, x + 80, y + 12, color);
        ctx.method_51433(this.field_22793, emoji + " §l" + label, x + 4, y, color, false);
    }

    /**
     * Lays out cards in two columns in array order and returns startY plus rows times (cardH +
     * gap), where rows rounds up: three cards make two rows, 80 pixels with the stats tab sizes.
     * The value, icon and colour arrays need at least as many entries as titles.
     */
    private int renderStatsCards(class_332 ctx, int x, int startY, int mx, int my,
            int leftW, int cardW, int cardH, int gap,
            String[] titles, String[] vals, String[] icons, int[] colors) {
        int lastY = startY;
        for (int i = 0; i < titles.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int cx = x + 12 + col * (cardW + gap);
            int cy = startY + row * (cardH + gap);
            lastY = cy + cardH;
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;

            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 6,
                    hover ? 0xFF1A263B : 0xFF151D2E,
                    hover ? 0xFF2F405E : 0xFF24344D,
                    1);
            ctx.method_51433(this.field_22793, icons[i], cx + 6, cy + (cardH - 8) / 2, 0xFFFFFFFF, false);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + 20, cy + 4, 0.0F);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_51433(this.field_22793, "§7" + titles[i], 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
            ctx.method_51433(this.field_22793, vals[i], cx + 20, cy + 18, colors[i], false);
        }

        int rows = (titles.length + 1) / 2;
        return startY + rows * (cardH + gap);
    }

    /**
     * Grid when no arena is selected, otherwise the detail of selectedArenaId.
     */
    private void renderTabBadges(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        if (this.selectedArenaId == null) {
            renderTabBadgesGrid(ctx, x, y, mx, my, alpha);
        } else {
            renderTabBadgeDetail(ctx, x, y, mx, my, alpha);
        }
    }

    /**
     * Draws the eight official badge slots in two rows of four, then the accordion and, when
     * expanded, the won arenas and the full-history button. Slot i shows the official arena with
     * badge_value i + 1, and the grid click branch and getMaxScroll use the same sizes.
     */
    private void renderTabBadgesGrid(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        int startY = y + 70 - this.scrollOffset;

        String[] badgeIcons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = isEnglish() ? ARENA_TYPES_EN : ARENA_TYPES_FR;

        int badgeSize = 52;
        int spacingX = 8;
        int spacingY = 12;

        int gridBottomY = startY;

        for (int i = 0; i < 8; i++) {
            int row = i / 4;
            int col = i % 4;

            int bx = x + 16 + col * (badgeSize + spacingX);
            // Rows are 76 pixels apart: 52 for the badge, 12 for spacing and 12 for the name under
            // it.
            int by = startY + row * (badgeSize + spacingY + 12);
            // Tracks the lowest point including the name; for the second row that is startY + 76 +
            // 52 + 22 = startY + 150.
            gridBottomY = Math.max(gridBottomY, by + badgeSize + 22);

            BackendSync.OfficialArenaInfo arena = null;
            if (state.officialArenas != null) {
                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    if (oa.badge_value == i + 1) {
                        arena = oa;
                        break;
                    }
                }
            }

            // A slot counts as staffed only when the arena has a non-empty master_name; without
            // one it shows "?" even when an arena is assigned.
            boolean hasChampion = arena != null && arena.master_name != null && !arena.master_name.isEmpty();

            String badgeIcon;
            if (hasChampion) {
                badgeIcon = OnyxApp.getBadgeIcon(arena.pokemon_type);
            } else {
                badgeIcon = "?";
            }

            // Earned when state.badges has a 1 at the slot index; a null or shorter array leaves
            // the slot unearned.
            boolean earned = state.badges != null && state.badges.length > i && state.badges[i] == 1;

            int badgeBg = earned ? 0x3578350F : LeagueUI.applyAlpha(0xFF151D2E, alpha);
            int badgeBorder = earned ? 0xFFFFB830 : LeagueUI.applyAlpha(0xFF24344D, alpha);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, badgeSize, badgeSize, 8, badgeBg, badgeBorder, 1);

            if (earned) {
                ctx.method_25294(bx + 4, by + 1, bx + badgeSize - 4, by + 2, 0xFFFFAA00);
            }

            if (arena != null && hasChampion) {
                // Status dot: online, available, offline_available and indisponible (compared
                // ignoring case) each have a colour, and any other status keeps the neutral one.
                int dotColor = 0xFF94A3B8;
                if ("online".equals(arena.status))
                    dotColor = 0xFF2ECC71;
                else if ("available".equals(arena.status))
                    dotColor = 0xFF0A84FF;
                else if ("offline_available".equals(arena.status))
                    dotColor = 0xFFFFA500;
                else if ("indisponible".equalsIgnoreCase(arena.status))
                    dotColor = 0xFFEF4444;

                ModernRenderer.drawCircle(ctx, bx + 8, by + 8, 3, dotColor);
            }

            int iw = this.field_22793.method_1727(badgeIcon);
            ctx.method_51433(this.field_22793, badgeIcon, bx + (badgeSize - iw) / 2, by + (badgeSize - 8) / 2, 0xFFFFFFFF, false);

            String displayName = (arena != null && arena.display_name != null && !arena.display_name.isEmpty())
                    ? arena.display_name
                    : (isEnglish() ? ARENA_TYPES_EN[i] : ARENA_TYPES_FR[i]);
            // Names wider than 60 pixels are cut to 55 pixels and get ".." appended.
            if (this.field_22793.method_1727(displayName) > 60) {
                displayName = this.field_22793.method_27523(displayName, 55) + "..";
            }
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(bx + badgeSize / 2.0, by + badgeSize + 4, 0.0);
            ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            ctx.method_27534(this.field_22793, class_2561.method_43470((earned ? "§a" : "§8") + displayName), 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
        }

        int accordionX = x + 12;
        int accordionW = leftW - 24;
        int accordionH = 22;
        // The accordion sits 10 pixels under the grid; the click branch derives the same position
        // to toggle profileHistoryExpanded.
        int accordionY = gridBottomY + 10;

        boolean isHoveredAcc = mx >= accordionX && mx <= accordionX + accordionW && my >= accordionY
                && my <= accordionY + accordionH && my >= y + 68 && my <= y + 68 + 204;

        ModernRenderer.drawRoundedRectWithBorder(ctx, accordionX, accordionY, accordionW, accordionH, 6,
                isHoveredAcc ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, alpha),
                isHoveredAcc ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        boolean isEn = isEnglish();
        String toggleText = (profileHistoryExpanded ? "▲ " : "▼ ")
                + (isEn ? "VIEW ALL EARNED BADGES" : "VOIR TOUS LES BADGES ACQUIS");
        int textW = this.field_22793.method_1727(toggleText);
        ctx.method_51433(this.field_22793, toggleText, accordionX + (accordionW - textW) / 2, accordionY + 7, 0xFFFFFFFF, false);

        if (profileHistoryExpanded) {
            int listY = accordionY + accordionH + 10;

            if (state.wonArenas != null && !state.wonArenas.isEmpty()) {
                List<BackendSync.WonArenaInfo> sortedWon = new ArrayList<>(state.wonArenas);
                // Official arenas first
                sortedWon.sort((a, b) -> {
                    // Official means type OFFICIAL or a badge_value from 1 to 8. The sort is
                    // stable, so the order inside each group is kept.
                    boolean aOfficial = "OFFICIAL".equalsIgnoreCase(a.type) || (a.badge_value >= 1 && a.badge_value <= 8);
                    boolean bOfficial = "OFFICIAL".equalsIgnoreCase(b.type) || (b.badge_value >= 1 && b.badge_value <= 8);
                    if (aOfficial && !bOfficial)
                        return -1;
                    if (!aOfficial && bOfficial)
                        return 1;
                    return 0;
                });

                for (BackendSync.WonArenaInfo wa : sortedWon) {
                    // An official arena is active when its id is still among officialArenas;
                    // otherwise it is shown as a former official one.
                    boolean isActiveOfficial = false;
                    if (state.officialArenas != null) {
                        for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                            if (oa.arena_id.equals(wa.arena_id)) {
                                isActiveOfficial = true;
                                break;
                            }
                        }
                    }

                    boolean isOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);

                    int bg = isOfficial ? (isActiveOfficial ? 0x25FFAA00 : 0x250284C7) : LeagueUI.applyAlpha(0xFF151D2E, alpha);
                    int border = isOfficial ? (isActiveOfficial ? 0xFFFFB830 : 0xFF38BDF8) : LeagueUI.applyAlpha(0xFF24344D, alpha);

                    ModernRenderer.drawRoundedRectWithBorder(ctx, x + 16, listY, leftW - 32, 28, 6, bg, border, 1);

                    if (isActiveOfficial) {
                        ctx.method_25294(x + 16, listY, x + 18, listY + 28, 0xFFFFAA00);
                    } else if (isOfficial) {
                        ctx.method_25294(x + 16, listY, x + 18, listY + 28, 0xFF0A84FF);
                    }

                    String emoji = OnyxApp.getBadgeIcon(wa.pokemon_type);
                    ctx.method_51433(this.field_22793, emoji, x + 24, listY + 9, 0xFFFFFFFF, false);
                    ctx.method_51433(this.field_22793, wa.display_name, x + 42, listY + 4, 0xFFFFFFFF, false);

                    String roleText = isEn ? "Community" : "Communautaire";
                    if (isOfficial && !isActiveOfficial) {
                        roleText = (isEn ? "Former official" : "Ancien officiel") + " - Slot " + wa.badge_value;
                    } else if (isActiveOfficial) {
                        roleText = (isEn ? "Active official" : "Officiel actif") + " - Slot " + wa.badge_value;
                    }
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(x + 42, listY + 16, 0.0F);
                    ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                    ctx.method_51433(this.field_22793, "§7" + roleText + " - " + wa.master_name, 0, 0, 0xFF94A3B8, false);
                    ctx.method_51448().method_22909();

                    // Rows are 28 tall and 32 apart, as in the click branch, which opens the
                    // detail of the clicked arena.
                    listY += 32;
                }
            } else {
                ctx.method_51433(this.field_22793, isEn ? "§oNo badges acquired" : "§oAucun badge acquis", x + 20, listY, 0xFF94A3B8, false);
                // With no won arenas the message takes 18 pixels; the click branch adds the same
                // 18 before placing the full-history button.
                listY += 18;
            }

            // The full-history button opens ArenaBattleHistoryScreen from the click branch.
            int fullY = listY + 4;
            boolean hoverFull = mx >= x + 16 && mx <= x + leftW - 16 && my >= fullY && my <= fullY + 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 16, fullY, leftW - 32, 22, 6, hoverFull ? 0xFF0284C7 : 0xFF0F172A,
                    hoverFull ? 0xFF38BDF8 : 0x6038BDF8, 1);

            String fullLabel = isEn ? "VIEW FULL ATTEMPT HISTORY" : "VOIR L'HISTORIQUE COMPLET";
            ctx.method_25300(this.field_22793, fullLabel, x + leftW / 2, fullY + 7, 0xFFFFFFFF);
        }
    }

    /**
     * Looks up official arenas first, then won arenas, by exact id, and returns either type or
     * null; callers branch with instanceof. Synthetic empty-slot ids resolve to null.
     */
    private Object findArenaById(String arenaId) {
        if (state == null) return null;
        if (state.officialArenas != null) {
            for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                if (oa.arena_id.equals(arenaId)) return oa;
            }
        }
        if (state.wonArenas != null) {
            for (BackendSync.WonArenaInfo wa : state.wonArenas) {
                if (wa.arena_id.equals(arenaId)) return wa;
            }
        }
        return null;
    }

    /**
     * Draws the detail of selectedArenaId: title; a card with champion, status, difficulty and
     * rating; then schedule, description and rules boxes; and the challenge button with an
     * optional rate button. Box heights come from the wrapped text, and method_25402 and
     * getMaxScroll rebuild the same sums to place the button and the scroll range.
     */
    private void renderTabBadgeDetail(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        int startY = y + 70 - this.scrollOffset;
        boolean isEn = isEnglish();

        boolean hovBack = (mx >= x + 12 && mx <= x + 65 && my >= startY && my <= startY + 12 && my >= y + 68 && my <= y + 68 + 204);
        ctx.method_51433(this.field_22793, (hovBack ? "§f" : "§7") + (isEn ? "← BACK" : "← RETOUR"), x + 12, startY, -1, false);

        int scrollY = startY + 20;

        String[] badgeIcons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = isEn ? ARENA_TYPES_EN : ARENA_TYPES_FR;

        Object arenaObj = findArenaById(this.selectedArenaId);
        String badgeIcon = "🏆";
        String typeName = isEn ? "Unknown" : "Inconnu";
        String name = isEn ? "UNKNOWN ARENA" : "ARÈNE INCONNUE";
        String champion = isEn ? "Unknown" : "Inconnu";
        String statusLabel = isEn ? "§7Offline" : "§7Hors ligne";
        String scheduleStr = isEn ? "No schedule" : "Aucun planning";
        String descStr = isEn ? "No description available for this gym." : "Aucune description disponible pour cette arène.";
        // Defaults for a missing arena; the branches below replace them according to the kind of
        // arena.
        String difficultyStr = "★★★☆☆";

        if (arenaObj instanceof BackendSync.OfficialArenaInfo arena) {
            boolean hasChampion = (arena.master_name != null && !arena.master_name.isEmpty());
            badgeIcon = hasChampion ? OnyxApp.getBadgeIcon(arena.pokemon_type) : "?";
            typeName = hasChampion ? OnyxApp.getTypeName(arena.pokemon_type, isEn) : "???";
            // With a champion and a display name, that name is used; otherwise the type label of
            // the slot, with badge_value - 1 clamped to 0..7.
            name = (arena.display_name != null && hasChampion) ? arena.display_name.toUpperCase() : badgeNames[Math.max(0, Math.min(7, arena.badge_value - 1))].toUpperCase();
            champion = hasChampion ? arena.master_name : (isEn ? "None" : "Aucun");

            if (hasChampion) {
                if ("online".equals(arena.status)) {
                    statusLabel = isEn ? "§aOnline" : "§aEn ligne";
                } else if ("available".equals(arena.status)) {
                    statusLabel = isEn ? "§bAvailable" : "§bDisponible";
                } else if ("offline_available".equals(arena.status)) {
                    statusLabel = isEn ? "§6Offline" : "§6Hors ligne";
                } else if ("indisponible".equalsIgnoreCase(arena.status)) {
                    statusLabel = isEn ? "§cUnavailable" : "§cIndisponible";
                }
            } else {
                statusLabel = isEn ? "§7Unavailable" : "§7Indisponible";
            }

            // Schedule, description and difficulty fall back to defaults when missing; unstaffed
            // slots show an unassigned message and five empty stars.
            scheduleStr = hasChampion && arena.current_schedule != null && !arena.current_schedule.isEmpty() ? arena.current_schedule : scheduleStr;
            descStr = hasChampion && arena.description != null && !arena.description.isEmpty()
                    ? arena.description
                    : (isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.");
            difficultyStr = hasChampion ? ((arena.difficulty != null && !arena.difficulty.isEmpty()) ? arena.difficulty : difficultyStr) : "☆☆☆☆☆";
        } else if (arenaObj instanceof BackendSync.WonArenaInfo wa) {
            badgeIcon = wa.pokemon_type != null ? OnyxApp.getBadgeIcon(wa.pokemon_type) : badgeIcon;
            typeName = wa.pokemon_type != null ? OnyxApp.getTypeName(wa.pokemon_type, isEn) : typeName;
            name = wa.display_name != null ? wa.display_name.toUpperCase() : name;
            champion = (wa.master_name != null && !wa.master_name.isEmpty()) ? wa.master_name : champion;

            // A won arena is described as a former official one when it is typed OFFICIAL or sits
            // in slot 1 to 8.
            boolean wasOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);
            if (wasOfficial) {
                descStr = isEn
                        ? ("Former official Onyx gym (Slot " + wa.badge_value + ") defeated in the past.")
                        : ("Ancienne arène officielle Onyx (Slot " + wa.badge_value + ") vaincue par le passé.");
            } else {
                descStr = isEn
                        ? "This is a community or archived arena you have defeated."
                        : "Il s'agit d'une arène communautaire ou archivée que vous avez vaincue.";
            }
        } else if (this.selectedArenaId != null && this.selectedArenaId.startsWith("empty-slot-")) {
            name = isEn ? "EMPTY SLOT" : "EMPLACEMENT LIBRE";
            champion = "-";
            descStr = isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.";
            difficultyStr = "☆☆☆☆☆";
        }

        String titleText = name;
        // The title gets a type prefix only when a known type name was found; example: typeName
        // Grass and name ONYX HALL give "GYM GRASS : ONYX HALL".
        if (arenaObj != null && typeName != null && !typeName.equalsIgnoreCase("Unknown") && !typeName.equalsIgnoreCase("Inconnu") && !typeName.equals("???")) {
            titleText = (isEn ? "GYM " : "ARÈNE ") + typeName.toUpperCase() + " : " + name;
        }
        ctx.method_51433(this.field_22793, "§l" + titleText, x + 12, scrollY, -18384, false);
        scrollY += 16;

        int cardH = 85;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, cardH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        int avatarW = 44;
        int avatarH = 44;
        int avatarX = x + 12 + 10;
        // The avatar box is centred vertically in the 85-pixel card.
        int avatarY = scrollY + (cardH - avatarH) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, avatarX, avatarY, avatarW, avatarH, 8, 806361384,
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(avatarX + avatarW / 2, avatarY + 12, 0.0F);
        // The badge icon is drawn at 2.2 scale inside the avatar box.
        ctx.method_51448().method_22905(2.2F, 2.2F, 1.0F);
        ctx.method_25300(this.field_22793, badgeIcon, 0, 0, -1);
        ctx.method_51448().method_22909();

        int textX1 = x + 12 + 60;
        int textX2 = x + 12 + 153;

        // Without an arena the average rating stays 0, which shows five empty stars.
        double avgRating = 0.0D;
        if (arenaObj instanceof BackendSync.OfficialArenaInfo o) {
            avgRating = o.avg_rating;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo w) {
            avgRating = w.avg_rating;
        }

        ctx.method_51433(this.field_22793, "§lCHAMPION", textX1, scrollY + 8, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX1, scrollY + 18, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        ctx.method_51433(this.field_22793, "§e" + champion, 0, 0, -1, false);
        ctx.method_51448().method_22909();

        ctx.method_51433(this.field_22793, isEn ? "§lSTATUS" : "§lSTATUT", textX2, scrollY + 8, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX2, scrollY + 18, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        ctx.method_51433(this.field_22793, statusLabel, 0, 0, -1, false);
        ctx.method_51448().method_22909();

        ctx.method_51433(this.field_22793, isEn ? "§lDIFFICULTY" : "§lDIFFICULTÉ", textX1, scrollY + 44, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX1, scrollY + 54, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        ctx.method_51433(this.field_22793, "§b" + difficultyStr, 0, 0, -1, false);
        ctx.method_51448().method_22909();

        ctx.method_51433(this.field_22793, isEn ? "§lRATING" : "§lAVIS/NOTE", textX2, scrollY + 44, -7035976, false);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(textX2, scrollY + 54, 0.0F);
        ctx.method_51448().method_22905(0.85F, 0.85F, 1.0F);
        // formatStars turns the average into five star symbols, halves included.
        String ratingStarsStr = formatStars(avgRating);
        ctx.method_51433(this.field_22793, ratingStarsStr, 0, 0, -3053825, false);
        ctx.method_51448().method_22909();

        scrollY += cardH + 10;

        int maxW = leftW - 36;

        // The heading names the display time zone selected in DisplayTimeZone, with its current
        // offset.
        ctx.method_51433(this.field_22793, (isEn ? "📅 SCHEDULE · " : "📅 PLANNING · ") + DisplayTimeZone.selectedLabelWithCurrentOffset(isEn), x + 16, scrollY, -18384, false);
        scrollY += 14;

        // Lignes "jour : heures" colorées puis découpées à la largeur du panneau ; les suites sont indentées.
        List<String> rawSchedule = formatSchedule(scheduleStr, isEn);
        List<class_5481> finalLines = new ArrayList<>();
        List<Boolean> isIndented = new ArrayList<>();
        for (String slot : rawSchedule) {
            // Lines with a colon after index 0 are split at the first colon into day and hours and
            // recoloured. getWrappedScheduleLinesCount repeats this exact split and wrap, so its
            // count matches the lines drawn here.
            int colonIdx = slot.indexOf(':');
            if (colonIdx > 0) {
                String day = slot.substring(0, colonIdx).trim();
                String hours = slot.substring(colonIdx + 1).trim();
                if (hours.startsWith(":")) hours = hours.substring(1).trim();
                String fullText = "§6• " + day + " §f: §7" + hours;
                List<class_5481> wrapped = this.field_22793.method_1728(
                        class_2561.method_43470(fullText), maxW);
                for (int j = 0; j < wrapped.size(); j++) {
                    finalLines.add(wrapped.get(j));
                    // Only the first wrapped piece of each entry sits flush; its continuations are
                    // indented 10 pixels.
                    isIndented.add(j > 0);
                }
            } else {
                List<class_5481> wrapped = this.field_22793.method_1728(
                        class_2561.method_43470(slot), maxW);
                for (int j = 0; j < wrapped.size(); j++) {
                    finalLines.add(wrapped.get(j));
                    isIndented.add(j > 0);
                }
            }
        }
        // 13 pixels per line (9 + 4) plus 8; the click branch and getMaxScroll use the font height
        // plus 4 for the same box.
        int schedH = finalLines.size() * (9 + 4) + 8;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, schedH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        for (int i = 0; i < finalLines.size(); i++) {
            int dx = x + 18 + (isIndented.get(i) ? 10 : 0);
            ctx.method_51430(this.field_22793, finalLines.get(i), dx, scrollY + 5 + i * (9 + 4), -4471599, false);
        }
        scrollY += schedH + 10;

        ctx.method_51433(this.field_22793, (isEn ? "📝 DESCRIPTION" : "📝 DESCRIPTION"), x + 16, scrollY, -18384, false);
        scrollY += 14;
        // Description and rules use wrapParagraphs with an 11-pixel step (9 + 2) plus 8 pixels of
        // padding.
        List<String> wrappedDesc = wrapParagraphs(descStr, maxW);
        int descH = wrappedDesc.size() * (9 + 2) + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, descH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);
        for (int i = 0; i < wrappedDesc.size(); i++) {
            ctx.method_51433(this.field_22793, wrappedDesc.get(i), x + 18, scrollY + 4 + i * (9 + 2), -4471599, false);
        }
        scrollY += descH + 10;

        ctx.method_51433(this.field_22793, (isEn ? "📜 RULES" : "📜 RÈGLES"), x + 16, scrollY, -18384, false);
        scrollY += 14;
        // Rules fall back to a placeholder when missing or blank.
        String rulesStr = isEn ? "No specific rules configured." : "Aucune règle spécifique configurée.";
        if (arenaObj instanceof BackendSync.OfficialArenaInfo o) {
            String r = o.rules;
            if (r != null && !r.trim().isEmpty())
                rulesStr = r;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo w) {
            String r = w.rules;
            if (r != null && !r.trim().isEmpty())
                rulesStr = r;
        }
        List<String> wrappedRules = wrapParagraphs(rulesStr, maxW);
        int rulesH = wrappedRules.size() * (9 + 2) + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, scrollY, leftW - 24, rulesH, 6, LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);
        for (int i = 0; i < wrappedRules.size(); i++) {
            ctx.method_51433(this.field_22793, wrappedRules.get(i), x + 18, scrollY + 4 + i * (9 + 2), -4471599, false);
        }
        scrollY += rulesH + 10;

        // CHALLENGE GYM BUTTON
        String warpStructure = "";
        String arenaId = "";
        String arenaName = "";
        if (arenaObj instanceof BackendSync.OfficialArenaInfo o) {
            warpStructure = o.warp_structure;
            arenaId = o.arena_id;
            arenaName = o.display_name;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo w) {
            warpStructure = w.warp_structure;
            arenaId = w.arena_id;
            arenaName = w.display_name;
        }

        // The challenge button exists only for arenas with a non-blank warp_structure;
        // getMaxScroll adds 30 pixels for it under the same condition.
        if (warpStructure != null && !warpStructure.trim().isEmpty()) {
            boolean hasWon = hasPlayerWonArena(arenaId);
            LeagueProfileScreen.GymButtonProps props = getGymButtonProps(arenaObj, isEn);
            // When the player has won this arena, the 120-pixel challenge button and an 80-pixel
            // rate button share a 210-pixel row (120 + 10 + 80); otherwise a 160-pixel button is
            // centred on its own.
            int totalW = hasWon ? 210 : 160;
            int btnX = x + (leftW - totalW) / 2;
            int btnY = scrollY;
            int btnW = hasWon ? 120 : 160;
            int btnH = 20;

            boolean hovered = (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH && my >= y + 68 && my <= y + 68 + 204);

            // Disabled props get muted colours and no hover change.
            int buttonColor = props.enabled ? (hovered ? -16612153 : -15788246) : -14800581;
            int buttonBorder = props.enabled ? (hovered ? -13058568 : 1614331384) : 1080325259;

            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 5, buttonColor, buttonBorder, 1);
            ctx.method_25300(this.field_22793, props.text, btnX + btnW / 2, btnY + (btnH - 8) / 2, props.enabled ? -1 : -6246720);

            if (hasWon) {
                // Requests the player's own rating once per arena id; until it arrives,
                // myRatingFor returns 0 and the button reads Rate.
                ensureMyRatingLoaded(arenaId);
                double mine = myRatingFor(arenaId);
                boolean rated = mine > 0;
                int noterX = btnX + btnW + 10;
                int noterW = 80;
                boolean noterHovered = (mx >= noterX && mx <= noterX + noterW && my >= btnY && my <= btnY + btnH && my >= y + 68
                        && my <= y + 68 + 204);
                ModernRenderer.drawRoundedRectWithBorder(ctx, noterX, btnY, noterW, btnH, 5, noterHovered ? -7130134 : -11002745,
                        noterHovered ? -4160260 : -8510770, 1);
                // Example: a stored rating of 4.0 shows "Edit 4", and 3.5 shows "Edit 3.5".
                String label = rated ? ((isEn ? "Edit " : "Modifier ") + formatRatingShort(mine)) : (isEn ? "Rate" : "Noter");
                ctx.method_25300(this.field_22793, label, noterX + noterW / 2, btnY + (btnH - 8) / 2, -1);
            }
        }
    }

    /**
     * Splits text into lines no wider than maxW. Literal and real CRLF, LF and CR breaks all
     * become paragraph breaks, blank paragraphs become empty lines, words are joined with single
     * spaces and wrapped greedily, and trailing empty lines are dropped. Example: "One\\n\\nTwo"
     * gives ["One", "", "Two"]; null or all-blank text gives an empty list.
     */
    private List<String> wrapParagraphs(String text, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null)
            return out;
        // Normalise tous les cas de retour à la ligne : vrais sauts (\n), CRLF
        // (\r\n) et sauts échappés littéraux (séquence à 2 caractères "\n").
        String normalised = text
                .replace("\\r\\n", "\n") // "\r\n" littéral
                .replace("\\n", "\n") // "\n"   littéral
                .replace("\r\n", "\n") // vrai  CRLF
                .replace('\r', '\n'); // retour chariot seul
        // The -1 limit keeps empty trailing pieces, so blank lines inside the text survive until
        // the final trim.
        for (String paragraph : normalised.split("\n", -1)) {
            String trimmed = paragraph.trim();
            if (trimmed.isEmpty()) {
                out.add("");
                continue;
            }
            StringBuilder line = new StringBuilder();
            for (String word : trimmed.split(" ")) {
                if (word.isEmpty())
                    continue;
                // A single word wider than maxW stays whole on its own line, since the test only
                // closes lines that are not empty.
                if (line.length() > 0 && this.field_22793.method_1727(line + " " + word) > maxW) {
                    out.add(line.toString());
                    line = new StringBuilder();
                }
                if (line.length() > 0)
                    line.append(' ');
                line.append(word);
            }
            if (line.length() > 0)
                out.add(line.toString());
        }
        // Removes trailing empty lines.
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty())
            out.remove(out.size() - 1);
        return out;
    }

    /**
     * Draws the track and thumb to the right of the tab column, only when there is something to
     * scroll. The thumb length is the visible share of the total height, at least 20 pixels, and
     * its position is the scroll fraction of the free track. Example: max 204 and a 204-pixel
     * track give ratio 0.5 and a 102-pixel thumb; at offset 102 the thumb starts 51 pixels below
     * the top.
     */
    private void renderScrollbar(class_332 ctx, int panelX, int contentTop, int contentBottom, float alpha, int mx, int my) {
        int max = getMaxScroll();
        if (max <= 0)
            return;
        // The panelX argument here is the column start (panel + 8), so the bar sits 272 pixels
        // inside the panel, where the click handler looks for it.
        int sbX = panelX + 264;
        int sbH = contentBottom - contentTop;

        int totalH = max + sbH;
        float ratio = (float) sbH / (float) totalH;
        int thumbH = Math.max(20, (int) (sbH * ratio));
        float scrollP = (float) this.scrollOffset / (float) max;
        int thumbY = contentTop + (int) ((sbH - thumbH) * scrollP);

        boolean hovered = (mx >= sbX - 4 && mx <= sbX + 8 && my >= contentTop && my <= contentBottom);

        int trackCol = LeagueUI.applyAlpha(369098751, alpha);
        ModernRenderer.drawRoundedRect(ctx, sbX, contentTop, 3, sbH, 1, trackCol);

        int thumbCol = this.draggingProfileScrollbar ? LeagueUI.applyAlpha(-13058568, alpha)
                : (hovered ? LeagueUI.applyAlpha(-8530948, alpha) : LeagueUI.applyAlpha(1614331384, alpha));
        ModernRenderer.drawRoundedRect(ctx, sbX, thumbY, 3, thumbH, 1, thumbCol);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the bio modal is open, key 256 closes it without saving, 257 or 335 save and
        // close, and other keys go to the text field.
        if (this.editingBio) {
            if (keyCode == 256) {
                this.editingBio = false;
                playClickSound();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                saveBio();
                this.editingBio = false;
                playClickSound();
                return true;
            }
            if (this.bioInputField != null && this.bioInputField.method_25404(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        // While the title editor is open, key 256 closes it; other keys go on to the parent
        // handler.
        if (this.editingTitles) {
            if (keyCode == 256) {
                this.editingTitles = false;
                playClickSound();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters reach the bio field only while the modal is open.
        if (this.editingBio && this.bioInputField != null) {
            if (this.bioInputField.method_25400(chr, modifiers)) {
                return true;
            }
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Label and enabled state for the challenge button. enabled selects between the active and
     * muted colours.
     * <p>
     * Détermine si la couleur et l'interactivité du bouton d'accès à l'arène sur la page de détail
     */
    public static class GymButtonProps {
        /**
         * Button label, already in the requested language.
         */
        public String text;

        /**
         * Colour chosen by getGymButtonProps together with the text.
         */
        public int color;

        /**
         * False for the pending, refused and blocked-offline states; the button is then drawn
         * muted, and clicking it only plays the sound.
         */
        public boolean enabled;
        public String actionType; // "WARP" ou "REQUEST"
    }

    /**
     * Handles left clicks in this order: title editor (takes every click, any button), bio modal
     * (takes every left click), the identity title line, the tab row, the branch of the current
     * tab, then the scrollbar. Each branch rebuilds the positions its render method used from
     * lastDrawTop and scrollOffset, and the first hit returns true.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (editingTitles) {
            if (button == 0) {
                handleTitleEditClick(mx, my);
            }
            // Returning true for any button keeps clicks from reaching controls behind the title
            // popup.
            return true;
        }

        // Everything below handles the left button only.
        if (button != 0) return super.method_25402(mx, my, button);

        int imx = (int) mx;
        int imy = (int) my;
        int panelX = (field_22789 - PANEL_W) / 2;
        // The animated top saved by the last frame, so hit boxes match what is on screen during
        // the slide-in.
        int panelY = lastDrawTop;

        // Gestion de la modale de saisie de la Bio
        if (editingBio) {
            if (button == 0) {
                int boxW = 340;
                int boxH = 160;
                // Same 340 x 160 box as renderBioEditPopup, centred in the panel: Cancel is at bx
                // + 60 and Save at bx + 200 (340 - 60 - 80), both 80 x 18 at by + 130.
                int bx = panelX + (PANEL_W - boxW) / 2;
                int by = panelY + (PANEL_H - boxH) / 2;

                int btnCancelX = bx + 60;
                int btnCancelY = by + 130;
                int btnW = 80;
                int btnH = 18;
                if (mx >= btnCancelX && mx <= btnCancelX + btnW && my >= btnCancelY && my <= btnCancelY + btnH) {
                    editingBio = false;
                    playClickSound();
                    return true;
                }

                int btnSaveX = bx + boxW - 60 - btnW;
                int btnSaveY = by + 130;
                if (mx >= btnSaveX && mx <= btnSaveX + btnW && my >= btnSaveY && my <= btnSaveY + btnH) {
                    saveBio();
                    editingBio = false;
                    playClickSound();
                    return true;
                }

                if (bioInputField != null) {
                    // The text field is focused only when the click falls inside its bounds, which
                    // renderBioEditPopup sets each frame.
                    bioInputField.method_25365(mx >= bioInputField.method_46426() && mx <= bioInputField.method_46426() + bioInputField.method_25368() &&
                                        my >= bioInputField.method_46427() && my <= bioInputField.method_46427() + bioInputField.method_25364());
                }
            }
            // All other clicks are swallowed while the modal is open.
            return true;
        }

        // Ouvrir l'éditeur de titres
        int rx = panelX + 280;
        int ry = panelY + 36;
        int rWidth = 132;
        // Band around the main title line of the identity card (drawn at ry + 137), 10 pixels in
        // from both card edges. The editor opens on the primary slot with the title list at its
        // top.
        if (imx >= rx + 10 && imx <= rx + rWidth - 10 && imy >= ry + 131 && imy <= ry + 145) {
            editingTitles = true;
            selectedTitleSlot = 0;
            titleListScrollRow = 0;
            playClickSound();
            return true;
        }

        // Select target Tab
        int tabY = panelY + 40;
        // Tab cells are 54 pixels wide from panelX + 8 and 20 tall; example: a click at panelX +
        // 120 falls in cell (120 - 8) / 54 = 2, Stats.
        if (imy >= tabY && imy < tabY + 20) {
            int tabW = 54;
            for (int i = 0; i < 5; i++) {
                int tx = panelX + 8 + i * tabW;
                if (imx >= tx && imx < tx + tabW) {
                    // Switching tab resets the arena and expertise views and the scroll, but not
                    // the expanded quest or the history accordion.
                    currentTab = i;
                    // Reset views when changing tab
                    selectedArenaId = null;
                    selectedExpertiseDomain = null;
                    viewingRewards = false;
                    scrollOffset = 0;
                    scrollVelocity = 0f;
                    playClickSound();
                    return true;
                }
            }
        }

        // Hover/click logic if on Overview tab (Tab 0)
        if (currentTab == 0 && state != null) {
            int leftW = 270;
            // Rebuilds the stack of renderTabProfil: 58 for the streak card and its gap, 24 for
            // the activity row, then the community card height by the same rule.
            int startY = panelY + 72 - scrollOffset;

            // 1. Card
            int sectionH = 58;
            int cardY = startY;

            // 2. Carte de communauté
            int actY  = cardY + sectionH;
            int guildCardY = actY + 24;
            CommunityData clickComm = activeProfileCommunity();
            int guildCardH;
            if (clickComm != null) {
                guildCardH = 58;
            } else {
                String descText = isEnglish()
                        ? "Join or create a community to unlock technologies, shared masteries, and guild quests!"
                        : "Rejoignez ou créez une communauté pour débloquer les technologies, maîtrises partagées et quêtes de guilde !";
                List<class_5481> wrappedDesc = field_22793.method_1728(class_2561.method_43470(descText), 240);
                guildCardH = Math.max(48, 22 + (int) (wrappedDesc.size() * 10 * 0.75f) + 6);
            }

            // Same two button boxes as drawn: View, 40 x 18, with a community, and Explore, 50 x
            // 20, without one, both ending 18 pixels before the column edge.
            int btnLeft = clickComm != null ? panelX + leftW - 58 : panelX + leftW - 68;
            int btnTop = clickComm != null ? guildCardY + 20 : guildCardY + 14;
            int btnBottom = clickComm != null ? guildCardY + 38 : guildCardY + 34;
            boolean guildBtnX = imx >= btnLeft && imx <= panelX + leftW - 18;
            boolean guildBtnY = imy >= btnTop && imy <= btnBottom;
            if (guildBtnX && guildBtnY && imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                playClickSound();
                if (field_22787 != null) {
                    // With a community, the hub opens on it through forActiveCommunity; without
                    // one, a plain hub opens.
                    if (clickComm != null) {
                        field_22787.method_1507(CommunityHubScreen.forActiveCommunity(this));
                    } else {
                        field_22787.method_1507(new CommunityHubScreen(this));
                    }
                }
                return true;
            }

            // 3. Storyline (Saga) Plaque
            int bioY = guildCardY + guildCardH + 10;
            if (state.bioEpopee != null && !state.bioEpopee.isEmpty()) {
                int textW = leftW - 32;
                int wordHeight = field_22793.field_2000 + 2;
                java.util.List<String> wrapped = new java.util.ArrayList<>();
                String[] words = state.bioEpopee.split(" ");
                StringBuilder line = new StringBuilder();
                for (String w : words) {
                    if (field_22793.method_1727(line + w) > textW) {
                        wrapped.add(line.toString().trim());
                        line = new StringBuilder();
                    }
                    line.append(w).append(" ");
                }
                if (!line.isEmpty()) wrapped.add(line.toString().trim());
                while (wrapped.size() < 3) wrapped.add("");

                int bCardY = bioY + 12;
                int bCardH = wrapped.size() * wordHeight + 8;

                // Check if the pencil was clicked specifically (at the title top row)
                String bioHeader = isEnglish() ? "§7ONYX SAGA" : "§7ÉPOPEE D'ONYX";
                int headerW = field_22793.method_1727(bioHeader);
                // Header-row hit box: the header width plus 20 pixels for the pencil, from 2 above
                // to 10 below the header y.
                boolean pencilClicked = (imx >= panelX + 16 && imx <= panelX + 16 + headerW + 20 && imy >= bioY - 2 && imy <= bioY + 10);
                // Or if the sub-card was clicked
                boolean cardClicked = (imx >= panelX + 12 && imx <= panelX + leftW - 12 && imy >= bCardY && imy <= bCardY + bCardH);

                if ((pencilClicked || cardClicked) && imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                    editingBio = true;
                    if (bioInputField != null) {
                        // Loads the current bio into the field and focuses it before the modal
                        // shows.
                        bioInputField.method_44400(state.bioEpopee != null ? state.bioEpopee : "");
                        bioInputField.method_25365(true);
                    }
                    playClickSound();
                    return true;
                }

            }
            // 4. Showcase + Warp Library quick buttons.
            int shortcutY;
            // The bio is wrapped again here to find where the shortcut row starts.
            if (state.bioEpopee != null && !state.bioEpopee.isEmpty()) {
                int textWS = leftW - 32;
                int wordHeightS = field_22793.field_2000 + 2;
                java.util.List<String> wrappedS = new java.util.ArrayList<>();
                StringBuilder lineS = new StringBuilder();
                for (String wS : state.bioEpopee.split(" ")) {
                    if (field_22793.method_1727(lineS + wS) > textWS) {
                        wrappedS.add(lineS.toString().trim());
                        lineS = new StringBuilder();
                    }
                    lineS.append(wS).append(' ');
                }
                if (!lineS.isEmpty()) wrappedS.add(lineS.toString().trim());
                while (wrappedS.size() < 3) wrappedS.add("");
                shortcutY = bioY + wrappedS.size() * wordHeightS + 8 + 16 + 8; // statement bottom + shortcut offset
            } else {
                shortcutY = bioY + 10 + 8;
            }
            final int shortcutH = 28;
            final int shortcutGap = 8;
            int shortcutW = (leftW - 24 - shortcutGap) / 2;

            boolean inViewport = imy >= panelY + 68 && imy <= panelY + 68 + 204;
            // Half-open ranges, as in the render's hover test; the left half opens
            // ShowcaseEditorScreen and the right half WarpLibraryScreen.
            if (inViewport && imy >= shortcutY && imy < shortcutY + shortcutH) {
                if (imx >= panelX + 12 && imx < panelX + 12 + shortcutW) {
                    // Bouton gauche — ouvre l'éditeur de vitrine
                    playClickSound();
                    field_22787.method_1507(new net.velneza.social.ShowcaseEditorScreen(this));
                    return true;
                } else if (imx >= panelX + 12 + shortcutW + shortcutGap && imx < panelX + leftW - 12) {
                    // Warp Library button — ouvre la bibliothèque
                    playClickSound();
                    this.field_22787.method_1507(new net.velneza.ranks.WarpLibraryScreen(this, null, 0));
                    return true;
                }
            }
        }

        // Hover/click logic if on Expertises tab (Tab 1)
        if (currentTab == 1 && state != null) {
            int leftW = 270;
            int startY = panelY + 70 - scrollOffset;

            if (selectedExpertiseDomain == null) {
                // Liste des expertises
                String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
                for (int i = 0; i < 7; i++) {
                    // Same 44-pixel step and 40-pixel card height as renderTabExpertisesGrid.
                    int cy = panelY + 68 - scrollOffset + i * 44;
                    if (imx >= panelX + 12 && imx <= panelX + leftW - 12 && imy >= cy && imy < cy + 40) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            selectedExpertiseDomain = domains[i];
                            // Selecting a domain refreshes its leaderboard so the detail view can
                            // fill its Top 10, and the detail starts scrolled to the top.
                            net.velneza.leaderboard.LeaderboardCache.forceRefresh(selectedExpertiseDomain);
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }
                }
            } else {
                if (viewingRewards) {
                    // Vue des récompenses du Pass : bouton retour
                    if (imx >= panelX + 12 && imx <= panelX + 70 && imy >= startY && imy <= startY + 12) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            viewingRewards = false;
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }

                    int cardY = startY + 18;
                    // The tier walk mirrors renderTabExpertiseRewards: the first tier 50 under the
                    // card, then 45 per tier, counting tiers scrolled out of view.
                    int tierY = cardY + 50;
                    String domain = selectedExpertiseDomain;

                    // The level is found the same way as in the rewards view.
                    int lvl = 1;
                    if (domain.equalsIgnoreCase("general")) {
                        lvl = Math.max(1, state.globalLevel);
                    } else {
                        net.velneza.client.phone.PhoneState.ExpertiseState match = null;
                        if (state.expertises != null) {
                            for (net.velneza.client.phone.PhoneState.ExpertiseState e : state.expertises) if (e.domain.equalsIgnoreCase(domain)) { match = e; break; }
                        }
                        lvl = (match != null) ? match.level : 1;
                    }

                    java.util.List<PassTier> sortedTiers = buildPassTiers(domain);

                    for (PassTier tier : sortedTiers) {
                        BackendSync.BattlePassReward reward = tier.reward;
                        boolean unlocked = lvl >= tier.level;
                        boolean claimed = false;
                        if (reward != null && state.bpClaims != null) {
                            for (BackendSync.BPClaim c : state.bpClaims) {
                                if (c.level == reward.level && c.bp_type.equalsIgnoreCase(reward.bp_type)) { claimed = true; break; }
                            }
                        }

                        // Hitbox pour le bouton "Claim" du code-barres
                        if (reward != null && unlocked && !claimed) {
                            // Only reached rewards not yet claimed have a live button; a click on
                            // it sends the claim for the reward's bp_type and level.
                            if (imx >= panelX + leftW - 75 && imx < panelX + leftW - 18 &&
                                imy >= tierY + 10 && imy < tierY + 30) {
                                if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                                    // The player UUID is sent lowercased without dashes.
                                    String uuid = field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                                    net.velneza.network.BackendSync.claimBattlePassRewardAsync(uuid, reward.bp_type, reward.level,
                                        success -> {
                                            // On success the reward name is reported in chat on
                                            // the client thread, then a full sync is forced so
                                            // bpClaims marks the tier as claimed.
                                            net.minecraft.class_310.method_1551().execute(() -> {
                                                if (field_22787.field_1724 != null) {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                        "§7[OnyxVelneZa] " + (isEnglish() ? "§aYou claimed: §6" : "§aVous avez récupéré : §6") + (isEnglish() && reward.name_en != null && !reward.name_en.isBlank() ? reward.name_en : reward.name)
                                                    ), false);
                                                }
                                            });
                                            net.velneza.client.phone.PhoneDataManager.forceSync(true);
                                        },
                                        err -> {
                                            // Errors are only reported in chat; nothing local
                                            // changes.
                                            net.minecraft.class_310.method_1551().execute(() -> {
                                                if (field_22787.field_1724 != null) {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                        (isEnglish() ? "§cError: " : "§cErreur: ") + err
                                                    ), false);
                                                }
                                            });
                                        }
                                    );
                                    playClickSound();
                                    return true;
                                }
                            }
                        }
                        tierY += 45;
                    }
                } else {
                    // Détail de l'expertise

                    // Bouton "OK" / Retour
                    if (imx >= panelX + 12 && imx <= panelX + 70 && imy >= startY && imy <= startY + 12) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            selectedExpertiseDomain = null;
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }

                    int cardY = startY + 18;

                    // 1. Icône d'information du Pass (clic intercepté)
                    int btnPassX = panelX + leftW - 68;
                    int infoPassX = btnPassX - 16;
                    int infoPassY = cardY + 9;
                    // Clicks on either info badge are consumed with a sound, so they do not fall
                    // through to the Pass button or the mastery row under them.
                    if (imx >= infoPassX - 2 && imx <= infoPassX + 14 && imy >= infoPassY - 2 && imy <= infoPassY + 14) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            return true; // Clic intercepté
                        }
                    }

                    // 2. Bouton "Pass" (Ouvre la vue des récompenses)
                    int btnPassY = cardY + 5;
                    int btnPassW = 50;
                    int btnPassH = 20;
                    // The Pass button opens the rewards view scrolled to its top.
                    if (imx >= btnPassX && imx <= btnPassX + btnPassW && imy >= btnPassY && imy <= btnPassY + btnPassH) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            viewingRewards = true;
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }

                    // 3. Carte Mon Expertise
                    int masteryY = cardY + 36;

                    // 3.1. Icône d'information de Mon Expertise (intercepté au clic pour ne rien faire)
                    boolean en = isEnglish();
                    String openText = "general".equalsIgnoreCase(selectedExpertiseDomain)
                        ? (en ? "Choose an expertise  →" : "Choisir une expertise  →")
                        : (en ? "Daily activities  →" : "Activités quotidiennes  →");
                    int openW = field_22793.method_1727(openText);
                    int openX = panelX + leftW - 20 - openW;
                    int infoMasteryX = openX - 16;
                    int infoMasteryY = masteryY + 5;
                    if (imx >= infoMasteryX - 2 && imx <= infoMasteryX + 14 && imy >= infoMasteryY - 2 && imy <= infoMasteryY + 14) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            return true; // Clic intercepté
                        }
                    }

                    // The masteries row opens MasteryHubScreen for general and MasteryScreen for
                    // any other domain, with this screen as parent.
                    if (imx >= panelX + 12 && imx <= panelX + leftW - 12 && imy >= masteryY && imy <= masteryY + 22) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            if ("general".equalsIgnoreCase(selectedExpertiseDomain)) {
                                field_22787.method_1507(new net.velneza.client.mastery.MasteryHubScreen(this));
                            } else {
                                field_22787.method_1507(new net.velneza.client.mastery.MasteryScreen(this, selectedExpertiseDomain));
                            }
                            return true;
                        }
                    }

                    // Bouton "Voir Classement Complet" (y = cardY + 65 + 158)
                    int lbY = cardY + 65;
                    int btnY = lbY + 158;
                    if (imx >= panelX + 16 && imx <= panelX + leftW - 16 && imy >= btnY && imy <= btnY + 20) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            if (field_22787 != null) {
                                field_22787.method_1507(new net.velneza.leaderboard.LeaderboardScreen(selectedExpertiseDomain, this));
                            }
                            return true;
                        }
                    }
                }
            }
        }

        // Hover/click logic if on Gyms tab (Tab 3)
        if (currentTab == 3 && state != null) {
            int leftW = 270;
            int startY = panelY + 70 - scrollOffset;

            if (selectedArenaId == null) {
                // Grille des 8 emplacements de badges (2 rangées de 4)
                int badgeSize = 52;
                int spacingX = 8;
                int spacingY = 12;

                int gridBottomY = startY;
                for (int i = 0; i < 8; i++) {
                    int row = i / 4;
                    int col = i % 4;
                    // Same slot grid as renderTabBadgesGrid.
                    int bx = panelX + 16 + col * (badgeSize + spacingX);
                    int by = startY + row * (badgeSize + spacingY + 12);
                    gridBottomY = Math.max(gridBottomY, by + badgeSize + 22);

                    if (imx >= bx && imx <= bx + badgeSize && imy >= by && imy <= by + badgeSize) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            BackendSync.OfficialArenaInfo arena = null;
                            if (state.officialArenas != null) {
                                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                                    if (oa.badge_value == i + 1) {
                                        arena = oa;
                                        break;
                                    }
                                }
                            }
                            // A slot without an official arena gets the synthetic id
                            // "empty-slot-N", with N counting from 1.
                            selectedArenaId = (arena != null) ? arena.arena_id : "empty-slot-" + (i + 1);
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }
                }

                // Accordéon "Historique d'Arène" pliable
                int accordionX = panelX + 12;
                int accordionW = leftW - 24;
                int accordionH = 22;
                int accordionY = gridBottomY + 10;

                if (imx >= accordionX && imx <= accordionX + accordionW && imy >= accordionY && imy <= accordionY + accordionH) {
                    if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                        profileHistoryExpanded = !profileHistoryExpanded;
                        playClickSound();
                        return true;
                    }
                }

                if (profileHistoryExpanded) {
                    int listY = accordionY + accordionH + 10;
                    // Same official-first order as the render, so each row here sits where the
                    // matching row was drawn.
                    List<BackendSync.WonArenaInfo> sortedWon = state.wonArenas != null ? new ArrayList<>(state.wonArenas) : new ArrayList<>();
                    sortedWon.sort((a, b) -> {
                        boolean aOfficial = "OFFICIAL".equalsIgnoreCase(a.type) || (a.badge_value >= 1 && a.badge_value <= 8);
                        boolean bOfficial = "OFFICIAL".equalsIgnoreCase(b.type) || (b.badge_value >= 1 && b.badge_value <= 8);
                        if (aOfficial && !bOfficial) return -1;
                        if (!aOfficial && bOfficial) return 1;
                        return 0;
                    });

                    // Vérifier si on clique sur une des arènes gagnées
                    for (BackendSync.WonArenaInfo wa : sortedWon) {
                        if (imx >= panelX + 16 && imx <= panelX + leftW - 16 && imy >= listY && imy < listY + 28) {
                            if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                                selectedArenaId = wa.arena_id;
                                scrollOffset = 0;
                                scrollVelocity = 0f;
                                playClickSound();
                                return true;
                            }
                        }
                        listY += 32;
                    }

                    // Accounts for the no-badges message line.
                    if (sortedWon.isEmpty()) listY += 18;

                    // Bouton Historique complet
                    int fullY = listY + 4;
                    if (imx >= panelX + 16 && imx <= panelX + leftW - 16 && imy >= fullY && imy <= fullY + 22) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            if (field_22787 != null) {
                                field_22787.method_1507(new net.velneza.arena.gui.ArenaBattleHistoryScreen(this));
                            }
                            return true;
                        }
                    }
                }
            } else {
                // Détail de l'arène sélectionnée

                // Bouton "OK" / Retour
                if (imx >= panelX + 12 && imx <= panelX + 70 && imy >= startY && imy <= startY + 12) {
                    if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                        selectedArenaId = null;
                        scrollOffset = 0;
                        scrollVelocity = 0f;
                        playClickSound();
                        return true;
                    }
                }

                // Clic sur le bouton d'accès (Warp/Request)
                Object arenaObj = findArenaById(selectedArenaId);
                String warpStructure = "";
                if (arenaObj instanceof BackendSync.OfficialArenaInfo) {
                    warpStructure = ((BackendSync.OfficialArenaInfo) arenaObj).warp_structure;
                } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                    warpStructure = ((BackendSync.WonArenaInfo) arenaObj).warp_structure;
                }
                // Only arenas with a warp structure have the challenge and rate buttons, so other
                // clicks fall through.
                if (warpStructure != null && !warpStructure.trim().isEmpty()) {
                    boolean isEn = isEnglish();
                    String scheduleStr = isEn ? "No schedule" : "Aucun planning";
                    String descStr = isEn ? "No description available for this gym." : "Aucune description disponible pour cette arène.";
                    String rulesStr = isEn ? "No specific rules configured." : "Aucune règle spécifique configurée.";

                    if (arenaObj instanceof BackendSync.OfficialArenaInfo) {
                        BackendSync.OfficialArenaInfo arena = (BackendSync.OfficialArenaInfo) arenaObj;
                        scheduleStr = (arena.current_schedule != null && !arena.current_schedule.isEmpty()) ? arena.current_schedule : scheduleStr;
                        descStr = (arena.description != null && !arena.description.isEmpty()) ? arena.description : descStr;
                        rulesStr = (arena.rules != null && !arena.rules.isEmpty()) ? arena.rules : rulesStr;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                        descStr = isEn ? "This is a community or archived arena you have defeated." : "Il s'agit d'une arène communautaire ou archivée que vous avez vaincue.";
                    } else if (selectedArenaId != null && selectedArenaId.startsWith("empty-slot-")) {
                        descStr = isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.";
                    }

                    int maxW = leftW - 36;
                    // Recomputes the three box heights the way renderTabBadgeDetail does, to find
                    // the button row.
                    int schedLinesCount = getWrappedScheduleLinesCount(field_22793, scheduleStr, isEn, maxW);

                    int descLines = wrapParagraphs(descStr, maxW).size();
                    int rulesLines = wrapParagraphs(rulesStr, maxW).size();
                    final int SMALL_LINE_H = field_22793.field_2000 + 4;
                    final int BLOCK_LINE_H = field_22793.field_2000 + 2;
                    int schedH = (schedLinesCount * SMALL_LINE_H) + 8;
                    int descH = (descLines * BLOCK_LINE_H) + 8;
                    int rulesH = (rulesLines * BLOCK_LINE_H) + 8;

                    String arenaId = "";
                    String arenaName = "";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo) {
                        arenaId = ((BackendSync.OfficialArenaInfo) arenaObj).arena_id;
                        arenaName = ((BackendSync.OfficialArenaInfo) arenaObj).display_name;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                        arenaId = ((BackendSync.WonArenaInfo) arenaObj).arena_id;
                        arenaName = ((BackendSync.WonArenaInfo) arenaObj).display_name;
                    }

                    boolean hasWon = hasPlayerWonArena(arenaId);
                    GymButtonProps props = getGymButtonProps(arenaObj, isEn);

                    // Position Y du bouton d'accès (y)
                    int totalW = hasWon ? 210 : 160;
                    int btnX = panelX + (leftW - totalW) / 2;

                    // 20 for the back link, 16 for the title, 85 for the card plus 10, then 14 of
                    // heading, the box and 10 for each of schedule, description and rules: the
                    // same sum renderTabBadgeDetail accumulates in scrollY.
                    int btnY = startY + 20 + 16 + 85 + 10 + 14 + schedH + 10 + 14 + descH + 10 + 14 + rulesH + 10;
                    int btnW = hasWon ? 120 : 160;
                    int btnH = 20;

                    if (imx >= btnX && imx <= btnX + btnW && imy >= btnY && imy <= btnY + btnH) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            // Disabled buttons still consume the click and play the sound.
                            if (props.enabled) {
                                if ("WARP".equalsIgnoreCase(props.actionType)) {
                                    if (field_22787 != null && field_22787.field_1724 != null) {
                                        // WARP sends "warp " plus the trimmed structure name
                                        // through the player's field_3944, then plays a sound.
                                        field_22787.field_1724.field_3944.method_45731("warp " + warpStructure.trim());
                                        field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14879, 1.0f, 1.0f);
                                    }
                                } else if ("REQUEST".equalsIgnoreCase(props.actionType)) {
                                    if (field_22787 != null && field_22787.field_1724 != null) {
                                        String selfName = field_22787.field_1724.method_5477().getString();
                                        field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(isEn ?
                                            "§e[Poke-Phone] §6Sending participation request..." :
                                            "§e[Poke-Phone] §6Envoi de la demande de participation..."), false);
                                        // REQUEST posts a participation request with the player's
                                        // name. The answer is handled on the client thread and
                                        // counts as sent when the JSON has a "success" member,
                                        // whatever its value; a sync is then forced.
                                        net.velneza.VelneZaMod.getArenaApiClient().requestParticipation(arenaId, selfName).thenAccept(res -> {
                                            field_22787.execute(() -> {
                                                if (res != null && res.has("success")) {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(isEn ?
                                                        "§d[Poke-Phone] §aRequest sent successfully. You will receive a response when the champion is available." :
                                                        "§d[Poke-Phone] §aDemande bien envoyée. Vous recevrez une réponse lorsque la personne est disponible."), false);
                                                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15224, 1.0f, 1.0f);
                                                    net.velneza.client.phone.PhoneDataManager.forceSync();
                                                } else {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(isEn ?
                                                        "§d[Poke-Phone] §cFailed to send request. The champion might be offline or unavailable." :
                                                        "§d[Poke-Phone] §cÉchec de la demande. Le champion est peut-être hors ligne ou indisponible."), false);
                                                }
                                            });
                                        });
                                    }
                                }
                            }
                            playClickSound();
                            return true;
                        }
                    }

                    // Bouton Noter
                    if (hasWon) {
                        int noterX = btnX + btnW + 10;
                        int noterW = 80;
                        if (imx >= noterX && imx <= noterX + noterW && imy >= btnY && imy <= btnY + btnH) {
                            if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                                if (field_22787 != null) {
                                    // Opens ArenaRateScreen with the rating known so far, 0 if it
                                    // has not loaded.
                                    field_22787.method_1507(new net.velneza.arena.gui.ArenaRateScreen(this, arenaId, arenaName, myRatingFor(arenaId)));
                                }
                                playClickSound();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Hover/click logic if on Quests tab (Tab 4)
        if (currentTab == 4 && state != null) {
            int leftW = 270;
            int scrollY = panelY + 70 - scrollOffset;

            // 1. Toggle Suivi Automatique des Quêtes
            int toggleX = panelX + leftW - 112;
            int toggleY = scrollY;
            if (imx >= toggleX && imx <= toggleX + 100 && imy >= toggleY && imy <= toggleY + 16) {
                if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                    // Flips auto-tracking locally first; once the backend accepts the change,
                    // quests are refreshed on the client thread.
                    boolean newState = !net.velneza.client.phone.QuestManager.isAutoTrackEnabled();
                    net.velneza.client.phone.QuestManager.setAutoTrackEnabled(newState);
                    String uuid = field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                    net.velneza.network.BackendSync.toggleAutoTrackAsync(uuid, newState, success -> {
                        if (success) {
                            net.minecraft.class_310.method_1551().execute(() -> {
                                net.velneza.client.phone.QuestManager.refreshQuests(uuid, true);
                            });
                        }
                    });
                    playClickSound();
                    return true;
                }
            }

            scrollY += 25;

            // All quests, split below into story, ephemeral and history groups.
            java.util.List<net.velneza.client.phone.QuestManager.Quest> allQuests = net.velneza.client.phone.QuestManager.getAllQuests();

            // 0. Dynamic Arena Quest (à la volée)
            if (net.velneza.client.gui.LeagueSideMenuScreen.enEpreuve) {
                net.velneza.client.phone.QuestManager.Quest arenaQuest = net.velneza.client.phone.QuestManager.getArenaDynamicQuest();
                if (arenaQuest != null) {
                    scrollY += 14; // header
                    boolean expanded = arenaQuest.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(arenaQuest, expanded, leftW - 24);
                    // Each card is tested through processQuestClick with the same heights and gaps
                    // the render uses, and the first hit ends the walk.
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, arenaQuest, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }

            // 1. Dynamic Storyline (Ongoing Adventure / Saga)
            java.util.List<net.velneza.client.phone.QuestManager.Quest> storyQuests = new java.util.ArrayList<>();
            for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
                if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && !q.claimed) {
                    storyQuests.add(q);
                }
            }
            if (!storyQuests.isEmpty()) {
                scrollY += 14; // header
                for (net.velneza.client.phone.QuestManager.Quest q : storyQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, q, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }

            // 2. Ephemeral Quests (Daily, Weekly & Monthly)
            java.util.List<net.velneza.client.phone.QuestManager.Quest> ephemeralQuests = new java.util.ArrayList<>();
            for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
                if ("daily".equalsIgnoreCase(q.questType) || "weekly".equalsIgnoreCase(q.questType) || "monthly".equalsIgnoreCase(q.questType)) {
                    ephemeralQuests.add(q);
                }
            }
            ephemeralQuests.sort((q1, q2) -> {
                int p1 = ("daily".equalsIgnoreCase(q1.questType)) ? 0 : ("weekly".equalsIgnoreCase(q1.questType) ? 1 : 2);
                int p2 = ("daily".equalsIgnoreCase(q2.questType)) ? 0 : ("weekly".equalsIgnoreCase(q2.questType) ? 1 : 2);
                return Integer.compare(p1, p2);
            });
            if (!ephemeralQuests.isEmpty()) {
                scrollY += 14; // header
                for (net.velneza.client.phone.QuestManager.Quest q : ephemeralQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, q, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }

            // 3. Completed Arcs / History
            java.util.List<net.velneza.client.phone.QuestManager.Quest> historyQuests = new java.util.ArrayList<>();
            for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
                if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && q.claimed) {
                    historyQuests.add(q);
                }
            }
            if (!historyQuests.isEmpty()) {
                scrollY += 14; // header
                for (net.velneza.client.phone.QuestManager.Quest q : historyQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, q, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }
        }

        // Scrollbar hit test, reached only when no tab control took the click.
        int max = getMaxScroll();
        if (max > 0 && button == 0) {
            int panelXsb = (field_22789 - PANEL_W) / 2;
            int contentTop = lastDrawTop + 68;
            int contentBottom = contentTop + 204;
            int sbH = contentBottom - contentTop;
            int totalH = max + sbH;
            float ratio = (float) sbH / totalH;
            // Thumb geometry recomputed from max and the 204-pixel track, to tell a thumb grab
            // from a click on the track.
            int thumbH = Math.max(16, (int)(sbH * ratio));
            float scrollP = (float) scrollOffset / max;
            int thumbY = contentTop + (int)((sbH - thumbH) * scrollP);
            int sbX = panelXsb + 272;
            // Hit zone: 4 px left of sbX through sbX+10.
            if (mx >= sbX - 4 && mx <= sbX + 10) {
                // A press on the thumb starts a drag from the current offset.
                if (my >= thumbY && my <= thumbY + thumbH) {
                    draggingProfileScrollbar = true;
                    scrollbarDragStartY = my;
                    scrollbarDragStartOffset = scrollOffset;
                    scrollVelocity = 0f;
                } else if (my >= contentTop && my <= contentBottom) {
                    // Normalize against thumbH so the thumb center lands on the cursor.
                    double ratio2 = (my - contentTop - thumbH / 2.0) / (sbH - thumbH);
                    // Example: a 204-pixel track with a 102-pixel thumb and a click 153 below the
                    // top give (153 - 51) / 102 = 1, so the offset jumps to max.
                    scrollOffset = net.minecraft.class_3532.method_15340((int)(ratio2 * max), 0, max);
                    scrollVelocity = 0f;
                }
                // Any click in the bar column is consumed, even one above or below the track.
                return true;
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * While the title editor is open, the wheel moves the title list one row per event; otherwise
     * it feeds scrollVelocity at 12 per unit, which render then applies.
     */
    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        if (editingTitles) {
            int titleCount = state != null && state.unlockedTitles != null ? state.unlockedTitles.size() : 0;
            // Rows of two titles with three visible: 9 titles make 5 rows and a maximum start row
            // of 2.
            int maxRow = Math.max(0, ((titleCount + 1) / 2) - 3);
            titleListScrollRow = class_3532.method_15340(titleListScrollRow - (int) Math.signum(vScroll), 0, maxRow);
            return true;
        }
        scrollVelocity -= (float) vScroll * 12.0f;
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // The new offset is the start offset plus the mouse travel scaled by max over the free
        // track; example: max 204 and a 102-pixel thumb, so a 51-pixel drag moves the content 102.
        if (button == 0 && draggingProfileScrollbar) {
            int max = getMaxScroll();
            if (max > 0) {
                int sbH = 204;
                int totalH = max + sbH;
                float ratio = (float) sbH / totalH;
                int thumbH = Math.max(16, (int) (sbH * ratio));
                double trackH = sbH - thumbH;
                if (trackH > 0) {
                    double delta = (my - scrollbarDragStartY) * max / trackH;
                    scrollOffset = class_3532.method_15340((int) (scrollbarDragStartOffset + delta), 0, max);
                    scrollVelocity = 0;
                }
            }
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Ends a drag on any left release, wherever the pointer is.
        if (button == 0) draggingProfileScrollbar = false;
        return super.method_25406(mx, my, button);
    }

    /**
     * Total content height of the current view minus the 204-pixel viewport, never negative. Each
     * case rebuilds its view's layout heights; a result of zero hides the scrollbar and pins the
     * offset to 0.
     */
    private int getMaxScroll() {
        if (state == null) return 0;
        int totalH = 0;
        switch (currentTab) {
            case 0 -> {
                // General: 70, the community card, 10, the bio card plus 6 when present, and 40
                // for the shortcuts; example: a community and no bio give 178, so nothing scrolls.
                int bioHeight = 0;
                if (state.bioEpopee != null && !state.bioEpopee.isEmpty()) {
                    int textW = 238;
                    int lineH = field_22793.field_2000 + 2;
                    List<String> wrapped = new ArrayList<>();
                    String[] words = state.bioEpopee.split(" ");
                    StringBuilder line = new StringBuilder();
                    for (String w : words) {
                        if (field_22793.method_1727(line + w) > textW) {
                            wrapped.add(line.toString().trim());
                            line = new StringBuilder();
                        }
                        line.append(w).append(" ");
                    }
                    if (!line.isEmpty()) wrapped.add(line.toString().trim());
                    while (wrapped.size() < 3) wrapped.add("");
                    // Bio lines times the step, plus 8 for padding and 12 for the header.
                    bioHeight = wrapped.size() * lineH + 8 + 12;
                }

                // Guild card display calculation
                CommunityData playerComm = activeProfileCommunity();
                int guildCardH;
                if (playerComm != null) {
                    guildCardH = 58;
                } else {
                    String descText = isEnglish() ? "Join or create a community to unlock technologies, shared masteries, and guild quests!" : "Rejoignez ou créez une communauté pour débloquer les technologies, maîtrises partagées et quêtes de guilde !";
                    List<class_5481> wrappedDesc = field_22793.method_1728(class_2561.method_43470(descText), 240);
                    guildCardH = Math.max(48, 22 + (int)(wrappedDesc.size() * 10 * 0.75f) + 6);
                }

                totalH = 70 + guildCardH + 10 + (bioHeight > 0 ? bioHeight + 6 : 0) + 28 + 12;
            }
            case 1 -> {
                if (selectedExpertiseDomain == null) {
                    // Seven 44-pixel rows plus 10.
                    totalH = 318;
                } else {
                    if (viewingRewards) {
                        // 50 for the header card, 45 per tier and 40 more; example: ten tiers give
                        // 540 and a scroll range of 336.
                        totalH = 50 + buildPassTiers(selectedExpertiseDomain).size() * 45 + 40;
                    } else {
                        // Fixed detail heights: 340 for general, 369 for the other domains.
                        totalH = "general".equalsIgnoreCase(selectedExpertiseDomain) ? 340 : 369;
                    }
                }
            }
            // Fixed height for the Stats tab.
            case 2 -> totalH = 860;
            case 3 -> {
                if (selectedArenaId == null) {
                    int baseH = 210;
                    if (profileHistoryExpanded) {
                        int wonCount = state.wonArenas != null ? state.wonArenas.size() : 0;
                        // The accordion list adds 32 per won arena, or 25 for the no-badge line,
                        // plus 56 for the button and margins.
                        baseH += (wonCount > 0 ? wonCount * 32 : 25) + 56;
                    }
                    totalH = baseH;
                } else {
                    boolean isEn = isEnglish();
                    Object arenaObj = findArenaById(selectedArenaId);
                    String scheduleStr = isEn ? "No schedule" : "Aucun planning";
                    String descStr = isEn ? "No description available for this gym." : "Aucune description disponible pour cette arène.";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo arena) {
                        scheduleStr = (arena.current_schedule != null && !arena.current_schedule.isEmpty()) ? arena.current_schedule : scheduleStr;
                        descStr = (arena.description != null && !arena.description.isEmpty()) ? arena.description : descStr;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                        descStr = isEn ? "This is a community or archived arena you have defeated." : "Il s'agit d'une arène communautaire ou archivée que vous avez vaincue.";
                    } else if (selectedArenaId != null && selectedArenaId.startsWith("empty-slot-")) {
                        descStr = isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.";
                    }
                    int maxW = 234;
                    int schedLinesCount = getWrappedScheduleLinesCount(field_22793, scheduleStr, isEn, maxW);
                    int descLines = wrapParagraphs(descStr, maxW).size();
                    int schedH = schedLinesCount * (field_22793.field_2000 + 4) + 8;
                    int descH = descLines * (field_22793.field_2000 + 2) + 8;
                    String rulesStr = isEn ? "No specific rules configured." : "Aucune règle spécifique configurée.";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo arena) {
                        String r = arena.rules;
                        if (r != null && !r.trim().isEmpty()) rulesStr = r;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo arena) {
                        String r = arena.rules;
                        if (r != null && !r.trim().isEmpty()) rulesStr = r;
                    }
                    int rulesLines = wrapParagraphs(rulesStr, maxW).size();
                    int rulesH = rulesLines * (field_22793.field_2000 + 2) + 8;
                    String warpStructure = "";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo) warpStructure = ((BackendSync.OfficialArenaInfo) arenaObj).warp_structure;
                    else if (arenaObj instanceof BackendSync.WonArenaInfo) warpStructure = ((BackendSync.WonArenaInfo) arenaObj).warp_structure;
                    int btnH = (warpStructure != null && !warpStructure.trim().isEmpty()) ? 30 : 0;
                    // 145 covers the back link, title and card; the rest repeats the box sums of
                    // renderTabBadgeDetail, with 30 for the button when it exists.
                    totalH = 145 + schedH + 10 + 14 + descH + 10 + 14 + rulesH + btnH + 20;
                }
            }
            case 4 -> {
                // Base of 95 for the toggle row and margins; cards use width 246, the 270 column
                // minus 24, as in the render.
                int totalHeight = 95;
                java.util.List<QuestManager.Quest> allQuests = QuestManager.getAllQuests();
                if (LeagueSideMenuScreen.enEpreuve) {
                    QuestManager.Quest arenaQuest = QuestManager.getArenaDynamicQuest();
                    if (arenaQuest != null) {
                        totalHeight += 14;
                        boolean expanded = arenaQuest.id.equals(selectedQuestId);
                        totalHeight += getQuestRectHeight(arenaQuest, expanded, 246) + 5;
                    }
                }
                int storyCount = 0;
                int historyCount = 0;
                for (QuestManager.Quest q : allQuests) {
                    // Main, secondary and special quests count here, claimed ones as history; any
                    // other type is left out of both sections.
                    if (!"main".equalsIgnoreCase(q.questType) && !"secondary".equalsIgnoreCase(q.questType) && !"special".equalsIgnoreCase(q.questType)) continue;
                    // Story and history cards are summed in one pass, and each non-empty group
                    // adds its 14-pixel heading.
                    if (q.claimed) historyCount++; else storyCount++;
                    boolean expanded = q.id.equals(selectedQuestId);
                    totalHeight += getQuestRectHeight(q, expanded, 246) + 5;
                }
                if (storyCount > 0) totalHeight += 14;
                if (historyCount > 0) totalHeight += 14;
                int ephemeralCount = 0;
                for (QuestManager.Quest q : allQuests) {
                    if (!"daily".equalsIgnoreCase(q.questType) && !"weekly".equalsIgnoreCase(q.questType) && !"monthly".equalsIgnoreCase(q.questType)) continue;
                    ephemeralCount++;
                    boolean expanded = q.id.equals(selectedQuestId);
                    totalHeight += getQuestRectHeight(q, expanded, 246) + 5;
                }
                if (ephemeralCount > 0) totalHeight += 14;
                // 10 pixels of bottom margin.
                totalH = totalHeight + 10;
            }
        }
        // 204 is the visible height of the scrollable content area
        return Math.max(0, totalH - 204);
    }

    /**
     * Keeps scrollOffset within 0..getMaxScroll for the current view.
     */
    private void clampScroll() {
        int max = getMaxScroll();
        scrollOffset = class_3532.method_15340(scrollOffset, 0, max);
    }

    /**
     * Cubic ease-out, 1 - (1 - x)^3; example: 0.5 gives 0.875.
     */
    private float easeOutCubic(float x) {
        return 1.0f - (float) Math.pow(1.0f - x, 3.0);
    }

    /**
     * Display name of a title id: the unlocked title with the same id ignoring case, its English
     * name when set, else its name. Without a usable match the id itself is shown, upper-cased,
     * with _DEFAULT removed and underscores turned into spaces; example: "master_trainer_default"
     * gives "MASTER TRAINER".
     */
    private String formatTitle(String id) {
        if (id == null) return "";
        if (state != null && state.unlockedTitles != null) {
            for (BackendSync.TitleData title : state.unlockedTitles) {
                if (title != null && title.id != null && title.id.equalsIgnoreCase(id)) {
                    String display = isEnglish() && title.name_en != null && !title.name_en.isBlank()
                            ? title.name_en
                            : title.name;
                    if (display != null && !display.isBlank()) return display;
                }
            }
        }
        return id.toUpperCase().replace("_DEFAULT", "").replace("_", " ").trim();
    }

    /**
     * Plays class_3417.field_15015 through method_47978 for the hand-drawn controls; LeagueButton
     * uses its own sound.
     */
    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    /**
     * Applies the cached grade at once, then asks RankApi for fresh data at most every 10 seconds.
     * The answer is applied only when success is true and grade carries tier, name_fr and name_en.
     */
    private void refreshProfileGrade() {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        RankDisplayCache.Entry cached = RankDisplayCache.get(field_22787.field_1724.method_5667());
        if (cached != null) {
            applyProfileGrade(cached.tier(), cached.roman(), cached.nameFr(), cached.nameEn());
        }
        long now = System.currentTimeMillis();
        if (now - lastGradeSyncRequest < 10_000) return;
        lastGradeSyncRequest = now;
        RankApi.fetchState(json -> {
            if (json == null || !json.has("success") || !json.get("success").getAsBoolean()) return;
            if (!json.has("grade") || !json.get("grade").isJsonObject()) return;
            JsonObject grade = json.getAsJsonObject("grade");
            if (!grade.has("tier") || !grade.has("name_fr") || !grade.has("name_en")) return;
            int tier = grade.get("tier").getAsInt();
            // A missing roman token becomes the tier number.
            String roman = grade.has("roman") ? grade.get("roman").getAsString() : String.valueOf(tier);
            applyProfileGrade(tier, roman, grade.get("name_fr").getAsString(), grade.get("name_en").getAsString());
        });
    }

    /**
     * The tier is clamped to 0..7; a blank roman token becomes the tier number, a blank French
     * name becomes Starter, and a blank English name takes the French one.
     */
    private void applyProfileGrade(int tier, String roman, String nameFr, String nameEn) {
        profileGradeTier = class_3532.method_15340(tier, 0, 7);
        profileGradeRoman = roman != null && !roman.isBlank() ? roman : String.valueOf(profileGradeTier);
        profileGradeNameFr = nameFr != null && !nameFr.isBlank() ? nameFr : "Starter";
        profileGradeNameEn = nameEn != null && !nameEn.isBlank() ? nameEn : profileGradeNameFr;
    }

    /**
     * Read on every call, so a language change shows on the next frame.
     */
    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Empty override: nothing is drawn in this hook, and the panel is drawn in method_25394.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /**
     * Draws the bio modal: a full-screen dim, a 340 x 160 box centred in the panel, the text
     * field, a character counter, and Cancel and Save buttons whose boxes the click handler
     * repeats.
     */
    private void renderBioEditPopup(class_332 ctx, int x, int y, int w, int h, double mx, double my) {
        int boxW = 340;
        int boxH = 160;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
        LeagueUI.modal(ctx, bx, by, boxW, boxH, 1.0f);

        boolean isEn = isEnglish();
        ctx.method_25300(field_22793, isEn ? "§6§lEDIT BIOGRAPHY" : "§6§lÉDITION DE L'ÉPOPÉE", bx + boxW / 2, by + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, isEn ? "§7Enter your biography (max 255 chars):" : "§7Entrez votre épopée (max 255 caract.) :", bx + boxW / 2, by + 28, 0xFF94A3B8);

        if (bioInputField != null) {
            // The field is moved and sized every frame to bx + 20, by + 42 and 300 x 60,
            // overriding the position given in init.
            bioInputField.method_46421(bx + 20);
            bioInputField.method_46419(by + 42);
            bioInputField.method_25358(boxW - 40);
            bioInputField.method_53533(60);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bioInputField.method_46426(), bioInputField.method_46427(), bioInputField.method_25368(), bioInputField.method_25364(), 5, 0x800C1220, 0xFF24344D, 1);
            bioInputField.method_25394(ctx, (int)mx, (int)my, 0f);
        }

        int len = bioInputField != null ? bioInputField.method_44405().length() : 0;
        // The counter switches to its warning colour above 240 characters.
        int col = len > 240 ? 0xFFEF4444 : 0xFF94A3B8;
        ctx.method_51433(field_22793, len + "/255", bx + boxW - 55, by + 110, col, false);

        int btnW = 80;
        int btnH = 18;
        int btnCancelX = bx + 60;
        int btnCancelY = by + 130;
        boolean hovCancel = mx >= btnCancelX && mx <= btnCancelX + btnW && my >= btnCancelY && my <= btnCancelY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnCancelX, btnCancelY, btnW, btnH, 5, hovCancel ? 0xFF7F1D1D : 0xFF450A0A, hovCancel ? 0xFFF87171 : 0xFFDC2626, 1);
        ctx.method_25300(field_22793, isEn ? "Cancel" : "Annuler", btnCancelX + btnW / 2, btnCancelY + 5, 0xFFFFFFFF);

        int btnSaveX = bx + boxW - 60 - btnW;
        int btnSaveY = by + 130;
        boolean hovSave = mx >= btnSaveX && mx <= btnSaveX + btnW && my >= btnSaveY && my <= btnSaveY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnSaveX, btnSaveY, btnW, btnH, 5, hovSave ? 0xFF065F46 : 0xFF064E3B, hovSave ? 0xFF34D399 : 0xFF10B981, 1);
        ctx.method_25300(field_22793, isEn ? "Save" : "Valider", btnSaveX + btnW / 2, btnSaveY + 5, 0xFFFFFFFF);
    }

    /**
     * Sends the field's text. The local bio changes only in the success callback and errors are
     * ignored, while the callers close the modal at once.
     */
    private void saveBio() {
        if (bioInputField == null) return;
        String newBio = bioInputField.method_44405();
        if (state != null && field_22787 != null && field_22787.field_1724 != null) {
            // This UUID keeps its dashes, unlike the one in the quest and claim calls.
            String uuid = field_22787.field_1724.method_5667().toString();
            BackendSync.updateBioAsync(uuid, newBio, success -> {
                state.bioEpopee = newBio;
            }, error -> {});
        }
    }

    /**
     * Draws the title editor: three 20-pixel slot rows 24 apart from by + 32, then up to six
     * unlocked titles in two 155-pixel columns of 15-pixel cells 19 apart, starting at
     * titleListScrollRow, plus the Unequip and Close buttons at by + 194. handleTitleEditClick
     * repeats these positions.
     */
    private void renderTitleEditPopup(class_332 ctx, int x, int y, int w, int h, double mx, double my) {
        int boxW = 360;
        int boxH = 220;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -1879048192);
        LeagueUI.modal(ctx, bx, by, boxW, boxH, 1.0F);
        boolean isEn = this.isEnglish();
        ctx.method_25300(this.field_22793, isEn ? "\u00a76\u00a7lEDIT TITLES" : "\u00a76\u00a7lÉDITION DES TITRES", bx + boxW / 2, by + 12, -1);
        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;
        boolean hov1 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel1 = this.selectedTitleSlot == 0;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + 20,
                slotY,
                slotW,
                slotH,
                5,
                sel1 ? 1073906887 : (hov1 ? -15063493 : -15393490),
                sel1 ? -13058568 : (hov1 ? -10443270 : -14404531),
                1);
        // Empty slots read None or Aucun; other slots go through formatTitle.
        String primaryId = TitleSelectionManager.at(this.state.selectedTitles, 0);
        String pTitle = primaryId.isBlank() ? isEn ? "None" : "Aucun" : this.formatTitle(primaryId);
        ctx.method_51433(this.field_22793, (isEn ? "§7Primary: §b" : "§7Principal: §b") + pTitle, bx + 28, slotY + 6, -1, false);
        slotY += 24;
        boolean hov2 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel2 = this.selectedTitleSlot == 1;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + 20,
                slotY,
                slotW,
                slotH,
                5,
                sel2 ? 1073906887 : (hov2 ? -15063493 : -15393490),
                sel2 ? -13058568 : (hov2 ? -10443270 : -14404531),
                1);
        String secondaryId1 = TitleSelectionManager.at(this.state.selectedTitles, 1);
        String sTitle1 = secondaryId1.isBlank() ? isEn ? "None" : "Aucun" : this.formatTitle(secondaryId1);
        ctx.method_51433(this.field_22793, (isEn ? "§7Secondary 1: §b" : "§7Secondaire 1: §b") + sTitle1, bx + 28, slotY + 6, -1, false);
        slotY += 24;
        boolean hov3 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel3 = this.selectedTitleSlot == 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + 20,
                slotY,
                slotW,
                slotH,
                5,
                sel3 ? 1073906887 : (hov3 ? -15063493 : -15393490),
                sel3 ? -13058568 : (hov3 ? -10443270 : -14404531),
                1);
        String secondaryId2 = TitleSelectionManager.at(this.state.selectedTitles, 2);
        String sTitle2 = secondaryId2.isBlank() ? isEn ? "None" : "Aucun" : this.formatTitle(secondaryId2);
        ctx.method_51433(this.field_22793, (isEn ? "§7Secondary 2: §b" : "§7Secondaire 2: §b") + sTitle2, bx + 28, slotY + 6, -1, false);
        int listY = slotY + 26;
        ctx.method_51433(this.field_22793,
                isEn ? "§7Unlocked titles (click to equip to selected slot):"
                                                    : "§7Titres débloqués (cliquer pour équiper au slot sélectionné) :",
                bx + 20,
                listY,
                -7035976,
                false);
        listY += 12;
        List<BackendSync.TitleData> unlocked = this.state.unlockedTitles;
        if (unlocked != null && !unlocked.isEmpty()) {
            int gridW = (boxW - 50) / 2;
            int gridH = 15;
            int totalRows = (unlocked.size() + 1) / 2;
            // Example: nine titles at row 1 show items 3 to 8, labelled "3–8 / 9".
            this.titleListScrollRow = class_3532.method_15340(this.titleListScrollRow, 0, Math.max(0, totalRows - 3));
            int first = this.titleListScrollRow * 2;
            int end = Math.min(unlocked.size(), first + 6);
            String range = first + 1 + "–" + end + " / " + unlocked.size();
            ctx.method_51433(this.field_22793, range, bx + boxW - 20 - this.field_22793.method_1727(range), listY - 12, -10193781, false);

            for (int i = first; i < end; i++) {
                // Even indices go in the left column and odd ones in the right; rows count from
                // the first visible item.
                int tx = bx + 20 + i % 2 * (gridW + 10);
                int ty = listY + (i - first) / 2 * (gridH + 4);
                String tId = unlocked.get(i).id;
                String tName = isEn && unlocked.get(i).name_en != null && !unlocked.get(i).name_en.isBlank()
                        ? unlocked.get(i).name_en
                        : unlocked.get(i).name;
                // A title is marked equipped when its id is in selectedTitles, in any slot.
                boolean isEquipped = this.state.selectedTitles != null && this.state.selectedTitles.contains(tId);
                boolean hovT = mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH;
                ModernRenderer.drawRoundedRectWithBorder(ctx,
                        tx,
                        ty,
                        gridW,
                        gridH,
                        4,
                        isEquipped ? 806402433 : (hovT ? -15063493 : -15393490),
                        isEquipped ? -15681151 : (hovT ? -13058568 : -14404531),
                        1);
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(tx + 4, ty + 4, 0.0F);
                ctx.method_51448().method_22905(0.8F, 0.8F, 1.0F);
                // The title's colour string is put in front of its name.
                ctx.method_51433(this.field_22793, unlocked.get(i).color + tName, 0, 0, -1, true);
                ctx.method_51448().method_22909();
            }
        } else {
            ctx.method_25300(this.field_22793, isEn ? "§8No titles unlocked" : "§8Aucun titre débloqué", bx + boxW / 2, listY + 15, -10193781);
        }

        int btnY = by + boxH - 26;
        boolean hovUn = mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx + 20, btnY, 140, 18, 5, hovUn ? -8446691 : -12252662, hovUn ? -495247 : -2349530, 1);
        ctx.method_25300(this.field_22793, isEn ? "UNEQUIP SLOT" : "LIBÉRER LE SLOT", bx + 90, btnY + 5, -1);
        boolean hovClose = mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx,
                bx + boxW - 120,
                btnY,
                100,
                18,
                5,
                hovClose ? -16612153 : -16553567,
                hovClose ? -13058568 : -2143765000,
                1);
        ctx.method_25300(this.field_22793, isEn ? "CLOSE" : "FERMER", bx + boxW - 70, btnY + 5, -1);
    }

    // Hit-tests the same layout that renderTitleEditPopup draws.
    private void handleTitleEditClick(double mx, double my) {
        int boxW = 360;
        int boxH = 220;
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int bx = panelX + (PANEL_W - boxW) / 2;
        // Uses lastDrawTop as the popup's origin, the same top render passed to the popup.
        int by = this.lastDrawTop + (PANEL_H - boxH) / 2;
        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            this.selectedTitleSlot = 0;
            this.playClickSound();
        } else {
            slotY += 24;
            if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
                this.selectedTitleSlot = 1;
                this.playClickSound();
            } else {
                slotY += 24;
                if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
                    this.selectedTitleSlot = 2;
                    this.playClickSound();
                } else {
                    // The list starts at the third slot row plus 26 for the caption and 12 more.
                    int listY = slotY + 26 + 12;
                    List<BackendSync.TitleData> unlocked = this.state.unlockedTitles;
                    if (unlocked != null && !unlocked.isEmpty()) {
                        int gridW = (boxW - 50) / 2;
                        int gridH = 15;
                        int totalRows = (unlocked.size() + 1) / 2;
                        this.titleListScrollRow = class_3532.method_15340(this.titleListScrollRow, 0, Math.max(0, totalRows - 3));
                        int first = this.titleListScrollRow * 2;
                        int end = Math.min(unlocked.size(), first + 6);

                        for (int i = first; i < end; i++) {
                            int tx = bx + 20 + i % 2 * (gridW + 10);
                            int ty = listY + (i - first) / 2 * (gridH + 4);
                            if (mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH) {
                                // Equips the clicked title into the selected slot through
                                // TitleSelectionManager and returns.
                                TitleSelectionManager.equip(this.selectedTitleSlot, unlocked.get(i).id);
                                this.playClickSound();
                                return;
                            }
                        }
                    }

                    int btnY = by + boxH - 26;
                    if (mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18) {
                        // Clears the selected slot.
                        TitleSelectionManager.clear(this.selectedTitleSlot);
                        this.playClickSound();
                    } else if (mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
                        this.editingTitles = false;
                        this.playClickSound();
                    }
                }
            }
        }
    }

    // Cache of my own rating per arena id, fetched at most once per arena.
    // 0.0 means "fetched, not rated yet".
    private final Map<String, Double> myArenaRatings = new HashMap<>();
    private final Set<String> ratingsRequested = new HashSet<>();

    /**
     * ratingsRequested.add is false for an id already requested, so each arena is fetched at most
     * once per screen instance. The result is stored on the client thread, as 0.0 when unrated or
     * when reading the JSON fails.
     */
    private void ensureMyRatingLoaded(String arenaId) {
        if (arenaId == null || arenaId.isEmpty() || !ratingsRequested.add(arenaId)) return;
        ArenaApiClient api = VelneZaMod.getArenaApiClient();
        if (api == null) return;
        api.fetchMyRating(arenaId).thenAccept(json -> {
            double rating = 0.0;
            try {
                if (json != null && json.has("rated") && json.get("rated").getAsBoolean()
                        && json.has("rating") && !json.get("rating").isJsonNull()) {
                    rating = json.get("rating").getAsDouble();
                }
            } catch (Exception ignored) {}
            final double value = rating;
            class_310 mc = class_310.method_1551();
            if (mc != null) mc.execute(() -> myArenaRatings.put(arenaId, value));
        });
    }

    /**
     * 0.0 both for a rating not loaded yet and for no rating.
     */
    private double myRatingFor(String arenaId) {
        Double r = arenaId == null ? null : myArenaRatings.get(arenaId);
        return r == null ? 0.0 : r;
    }

    /** Stores a new rating for the arena and marks it as already fetched. */
    public void noteRatingChanged(String arenaId, double rating) {
        if (arenaId == null || arenaId.isEmpty()) return;
        myArenaRatings.put(arenaId, rating);
        // Marking the id as requested stops a later ensureMyRatingLoaded from fetching and
        // overwriting the new value.
        ratingsRequested.add(arenaId);
    }

    /**
     * Whole ratings print without decimals (4.0 gives "4"), others with one (3.5 gives "3.5").
     */
    private static String formatRatingShort(double rating) {
        return rating == Math.floor(rating)
                ? String.valueOf((int) rating)
                : String.format(Locale.ROOT, "%.1f", rating);
    }

    /** True when the profile's won arenas include this arena id (case-insensitive). */
    private boolean hasPlayerWonArena(String arenaId) {
        if (arenaId == null) return false;
        if (state == null || state.wonArenas == null) return false;
        for (BackendSync.WonArenaInfo wa : state.wonArenas) {
            if (arenaId.equalsIgnoreCase(wa.arena_id)) return true;
        }
        return false;
    }

    /**
     * Chooses the label, colour, enabled state and action of the challenge button. Online or
     * available arenas warp allowed players (id matched as given or lowercased without dashes),
     * show a pending or refused request as disabled, and otherwise offer REQUEST. Any other status
     * counts as offline: absent_mode BLOCK disables the button, and any other mode warps.
     */
    private GymButtonProps getGymButtonProps(Object arenaObj, boolean isEn) {
        GymButtonProps props = new GymButtonProps();
        props.enabled = true;
        props.color = 1090519039;
        props.actionType = "WARP";
        
        String absentMode = "CLONE";
        String status = "offline";
        String arenaId = "";
        
        if (arenaObj instanceof BackendSync.OfficialArenaInfo oai) {
            absentMode = oai.absent_mode;
            status = oai.status;
            arenaId = oai.arena_id;
        } else if (arenaObj instanceof BackendSync.WonArenaInfo wai) {
            absentMode = wai.absent_mode;
            status = wai.status;
            arenaId = wai.arena_id;
        }
        
        // Missing values behave as CLONE and offline.
        if (absentMode == null) absentMode = "CLONE";
        if (status == null) status = "offline";
        
        boolean isOnline = "online".equalsIgnoreCase(status) || "available".equalsIgnoreCase(status);
        
        if (isOnline) {
            String cleanArenaId = arenaId != null ? arenaId.replace("-", "").toLowerCase() : "";
            boolean isAllowed = state != null && state.allowedArenas != null && (state.allowedArenas.contains(arenaId) || state.allowedArenas.contains(cleanArenaId));
            if (isAllowed) {
                props.text = isEn ? "Go to Gym" : "Allez à l'Arène";
                props.color = -16087809;
                props.actionType = "WARP";
            } else {
                String reqStatus = null;
                if (state != null && state.arenaRequestStatuses != null) {
                    // The request status is looked up by the id as given first, then by its
                    // lowercase form without dashes.
                    reqStatus = state.arenaRequestStatuses.get(arenaId);
                    if (reqStatus == null) {
                        reqStatus = state.arenaRequestStatuses.get(cleanArenaId);
                    }
                }
                
                if ("PENDING".equalsIgnoreCase(reqStatus)) {
                    props.text = isEn ? "Request Sent" : "Demande Envoyée";
                    props.color = 552978498;
                    props.enabled = false;
                    props.actionType = "PENDING";
                } else if ("REFUSED".equalsIgnoreCase(reqStatus)) {
                    props.text = isEn ? "Request Refused" : "Demande Refusée";
                    props.color = 553605727;
                    props.enabled = false;
                    props.actionType = "DISABLED";
                } else {
                    props.text = isEn ? "Send Request" : "Envoyer Demande";
                    props.color = -13315175;
                    props.actionType = "REQUEST";
                }
            }
        } else {
            boolean isBlock = "BLOCK".equalsIgnoreCase(absentMode);
            if (isBlock) {
                props.text = isEn ? "Champion Offline" : "Champion Hors Ligne";
                props.color = 553605727;
                props.enabled = false;
                props.actionType = "DISABLED";
            } else {
                props.text = isEn ? "Go to Gym" : "Allez à l'Arène";
                props.color = -16087809;
                props.actionType = "WARP";
            }
        }
        return props;
    }

    /**
     * Example: 3.4 gives "★★★½☆", 3.8 rounds up to "★★★★☆", and 0.1 gives five empty stars; a
     * fraction from 0.25 up to 0.75 adds a half star, and from 0.75 up a whole one.
     */
    public static String formatStars(double val) {
        int full = (int)val;
        boolean half = (val - full) >= 0.25 && (val - full) < 0.75;
        if ((val - full) >= 0.75) {
            full++;
            half = false;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < full; i++) sb.append("★");
        if (half) sb.append("½");
        int total = full + (half ? 1 : 0);
        for (int i = total; i < 5; i++) sb.append("☆");
        return sb.toString();
    }

    /**
     * Turns a comma-separated schedule into display lines. Weekday entries (English or French,
     * full or three-letter) are converted from Paris time with
     * DisplayTimeZone.convertParisRecurring, grouped by the resulting day and listed Monday to
     * Sunday with ranges joined by " | "; dated and unrecognised entries follow in input order.
     * Empty, None or Aucun give one no-schedule line.
     */
    public static List<String> formatSchedule(String scheduleStr, boolean isEn) {
        List<String> result = new java.util.ArrayList<>();
        if (scheduleStr == null || scheduleStr.trim().isEmpty() || "None".equalsIgnoreCase(scheduleStr) || "Aucun".equalsIgnoreCase(scheduleStr)) {
            result.add(isEn ? "No schedule declared" : "Aucun créneau déclaré");
            return result;
        }

        String[] frDays = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
        String[] enDays = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        java.util.List<String>[] groupedHours = new java.util.List[7];
        for (int i = 0; i < 7; i++) {
            groupedHours[i] = new java.util.ArrayList<>();
        }
        java.util.List<String> unrecognized = new java.util.ArrayList<>();

        String[] slots = scheduleStr.split(",\\s*");
        for (String s : slots) {
            s = s.trim();
            if (s.isEmpty()) continue;

            // Dated slot "yyyy-MM-dd HH:mm-HH:mm", given in Paris time
            java.util.regex.Pattern weeklyPattern = java.util.regex.Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\s+(\\d{1,2}:\\d{2})\\s*[-–—>]\\s*(\\d{1,2}:\\d{2})$");
            java.util.regex.Matcher weeklyMatcher = weeklyPattern.matcher(s);
            if (weeklyMatcher.matches()) {
                // Both ends are converted with the same date; the result is listed as "date :
                // start-end" with the unrecognised lines, after the weekdays.
                net.velneza.util.DisplayTimeZone.LocalSlot start = net.velneza.util.DisplayTimeZone.convertParisDateTime(weeklyMatcher.group(1), weeklyMatcher.group(2));
                net.velneza.util.DisplayTimeZone.LocalSlot end = net.velneza.util.DisplayTimeZone.convertParisDateTime(weeklyMatcher.group(1), weeklyMatcher.group(3));
                unrecognized.add(start.date() + " : " + start.time() + "-" + end.time());
                continue;
            }

            int dayIdx = -1;
            String rest = "";
            String lower = s.toLowerCase();

            // Full day names are tested before the three-letter forms, so "Mercredi" is cut after
            // 8 characters, not 3.
            if (lower.startsWith("monday")) { dayIdx = 0; rest = s.substring(6); }
            else if (lower.startsWith("tuesday")) { dayIdx = 1; rest = s.substring(7); }
            else if (lower.startsWith("wednesday")) { dayIdx = 2; rest = s.substring(9); }
            else if (lower.startsWith("thursday")) { dayIdx = 3; rest = s.substring(8); }
            else if (lower.startsWith("friday")) { dayIdx = 4; rest = s.substring(6); }
            else if (lower.startsWith("saturday")) { dayIdx = 5; rest = s.substring(8); }
            else if (lower.startsWith("sunday")) { dayIdx = 6; rest = s.substring(6); }
            else if (lower.startsWith("lundi")) { dayIdx = 0; rest = s.substring(5); }
            else if (lower.startsWith("mardi")) { dayIdx = 1; rest = s.substring(5); }
            else if (lower.startsWith("mercredi")) { dayIdx = 2; rest = s.substring(8); }
            else if (lower.startsWith("jeudi")) { dayIdx = 3; rest = s.substring(5); }
            else if (lower.startsWith("vendredi")) { dayIdx = 4; rest = s.substring(8); }
            else if (lower.startsWith("samedi")) { dayIdx = 5; rest = s.substring(6); }
            else if (lower.startsWith("dimanche")) { dayIdx = 6; rest = s.substring(8); }
            else if (lower.startsWith("mon")) { dayIdx = 0; rest = s.substring(3); }
            else if (lower.startsWith("tue")) { dayIdx = 1; rest = s.substring(3); }
            else if (lower.startsWith("wed")) { dayIdx = 2; rest = s.substring(3); }
            else if (lower.startsWith("thu")) { dayIdx = 3; rest = s.substring(3); }
            else if (lower.startsWith("fri")) { dayIdx = 4; rest = s.substring(3); }
            else if (lower.startsWith("sat")) { dayIdx = 5; rest = s.substring(3); }
            else if (lower.startsWith("sun")) { dayIdx = 6; rest = s.substring(3); }
            else if (lower.startsWith("lun")) { dayIdx = 0; rest = s.substring(3); }
            else if (lower.startsWith("mar")) { dayIdx = 1; rest = s.substring(3); }
            else if (lower.startsWith("mer")) { dayIdx = 2; rest = s.substring(3); }
            else if (lower.startsWith("jeu")) { dayIdx = 3; rest = s.substring(3); }
            else if (lower.startsWith("ven")) { dayIdx = 4; rest = s.substring(3); }
            else if (lower.startsWith("sam")) { dayIdx = 5; rest = s.substring(3); }
            else if (lower.startsWith("dim")) { dayIdx = 6; rest = s.substring(3); }

            if (dayIdx != -1) {
                // Leading colons and spaces are stripped, so "Mon: 18:00-20:00" and "Mon
                // 18:00-20:00" give the same range.
                rest = rest.replaceAll("^[:\\s]+", "").trim();
                net.velneza.util.DisplayTimeZone.ScheduleSlot converted = net.velneza.util.DisplayTimeZone.convertParisRecurring(dayIdx, rest);
                // The converted day can differ from the written one when the time shift crosses
                // midnight.
                dayIdx = converted.dayIndex();
                rest = converted.range();
                groupedHours[dayIdx].add(rest);
            } else {
                unrecognized.add(s);
            }
        }

        for (int i = 0; i < 7; i++) {
            if (!groupedHours[i].isEmpty()) {
                String dayName = isEn ? enDays[i] : frDays[i];
                String hoursJoined = String.join(" | ", groupedHours[i]);
                result.add(dayName + " : " + hoursJoined);
            }
        }

        result.addAll(unrecognized);
        return result;
    }

    /**
     * Counts the wrapped lines renderTabBadgeDetail will draw for a schedule, with the same day
     * and hours split and colour codes, so the click handler and getMaxScroll get the box height
     * the render uses.
     */
    public static int getWrappedScheduleLinesCount(class_327 tr, String scheduleStr, boolean isEn, int maxW) {
        java.util.List<String> rawSchedule = formatSchedule(scheduleStr, isEn);
        int count = 0;
        for (String s : rawSchedule) {
            int colonIdx = s.indexOf(':');
            if (colonIdx > 0) {
                String day = s.substring(0, colonIdx).trim();
                String hours = s.substring(colonIdx + 1).trim();
                if (hours.startsWith(":")) hours = hours.substring(1).trim();
                String fullText = "§6• " + day + " §f: §7" + hours;
                count += tr.method_1728(net.minecraft.class_2561.method_43470(fullText), maxW).size();
            } else {
                count += tr.method_1728(net.minecraft.class_2561.method_43470(s), maxW).size();
            }
        }
        return count;
    }

    /**
     * Returns the first of the listed type words found in the lowercased id, so the list order
     * decides ties: an id containing both sol and poison returns sol. Returns null for a null id
     * or when nothing matches.
     */
    public static String getOfficialArenaType(String id) {
        if (id == null) return null;
        String lowerId = id.toLowerCase(java.util.Locale.ROOT);
        String[] types = {"pierre", "sol", "roche", "plante", "vol", "normal", "insect", "poison", "dragon"};
        for (String type : types) {
            if (lowerId.contains(type)) return type;
        }
        return null;
    }

}
