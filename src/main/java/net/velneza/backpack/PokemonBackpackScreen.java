/*
 * Shows the player's backpack as a fading, sliding panel. The left side has category tabs,
 * sub-filter buttons, a search box and a scrolling list of item cards. The right side has the
 * player model, a global level bar and six party slots. refreshEntries pulls entries from
 * BackpackDataManager, filters them into displayedEntries and rebuilds cardBounds; rendering and
 * the click handler both read those bounds shifted by scrollOffset. A card's button toggles a
 * cosmetic, plays a music chip, uses the entry at once, or opens a confirm popup that calls
 * executeUse, and a boost reported as already active opens an overwrite popup that resends the
 * request with force. Inventory and wallet listeners registered in method_25426 keep the list and
 * balances current until method_25419 or method_25432 removes them.
 */
package net.velneza.backpack;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.velneza.VelneZaMod;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.gui.GlobalXpBoostAnnouncementHud;
import net.velneza.client.gui.LeagueMenuScreen;
import net.velneza.client.gui.PokemonTeamView;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.instrument.InstrumentEquipmentClient;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.items.SpeakerItemHandler;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.sound.SoundManager;
import net.velneza.speaker.SpeakerApi;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_7923;

/**
 * Every hit test in method_25402 rebuilds its rectangle from guiTop and the same constants the
 * render methods use, so a change to any offset or size below has to be made on both the drawing
 * side and the click side.
 */
public class PokemonBackpackScreen extends class_437 {

    private static final int GUI_WIDTH  = 420;
    private static final int GUI_HEIGHT = 280;
    private static final int TAB_HEIGHT = 24;
    private static final int HEADER_HEIGHT = 36;
    /**
     * Evaluates to 36 + 24 + 4 = 64 px below the panel top; the search box sits 18 px lower than
     * that and the first card 32 px lower.
     */
    private static final int CONTENT_TOP_OFFSET = HEADER_HEIGHT + TAB_HEIGHT + 4;
    private static final int CARD_W     = 210;
    private static final int CARD_H     = 24;
    private static final int CARD_GAP   = 2;
    /**
     * With one card per row, computeCardBounds starts a new row after every card, so the row count
     * used by clampScroll and renderScrollbar equals the number of displayed entries.
     */
    private static final int CARDS_PER_ROW = 1;
    private static final int CONTENT_PADDING = 8;

    // Style Couleurs Premium
    private static final int COL_BG_PANEL       = 0xFF111827;
    private static final int COL_BG_CARD_HV     = 0xFF1E2C42;
    private static final int COL_BORDER         = 0xFF2A3A55;
    private static final int COL_TEXT_PRI       = 0xFFE8EDF5;
    private static final int COL_TEXT_SEC       = 0xFF8A9BB8;
    private static final int COL_TEXT_DIM       = 0xFF4A5568;
    private static final int COL_ACCENT         = 0xFF3A7BD5;
    private static final int COL_GOLD           = 0xFFFFAA00;
    private static final int COL_RED            = 0xFFCC3333;
    private static final int COL_LOCKED         = 0xFF2A1A1A;
    private static final int COL_SPECIAL        = 0xFFD166FF;
    // Les couleurs de rareté sont dans BackpackRarity

    // State
    private BackpackCategory activeTab = BackpackCategory.EQUIPMENTS;
    /**
     * Vertical shift in pixels subtracted from every card's stored y; clampScroll keeps it between
     * 0 and the list overflow.
     */
    private int scrollOffset = 0;
    /**
     * Pixels per frame added to scrollOffset by the render loop, which also multiplies it by 0.85
     * each frame so a wheel flick coasts to a stop.
     */
    private float scrollVelocity = 0;
    /**
     * Index into displayedEntries of the hovered card, or -1; renderContentArea sets it during
     * each frame before the tooltip step reads it.
     */
    private int tooltipCardIndex = -1;
    /**
     * Party slot under the mouse, or -1; renderTeamSlots resets and sets it each frame, and a
     * hovered card tooltip takes precedence over it.
     */
    private int tooltipTeamSlotIndex = -1;

    // Animation
    private long openTime = 0;
    /**
     * Fraction of the 300 ms opening animation elapsed since openTime, capped at 1.
     */
    private float animProgress = 0f;

    // Confirm popup
    private boolean showConfirmPopup = false;
    /**
     * While this or showConfirmPopup is true, clicks only reach the popup, card hover is
     * suppressed and the search widget is not drawn.
     */
    private boolean showOverwritePopup = false;
    /**
     * Set when the confirm popup opens and not cleared when it closes, so the overwrite popup,
     * which the server response can open later, still has the entry to resend with force.
     */
    private BackpackEntry pendingAction = null;

    // Music playback
    private String currentlyPlayingSound = null;

    // Team copy feedback
    private String teamCopyFeedback = "";
    /**
     * Wall-clock deadline in milliseconds for showing teamCopyFeedback; copyCurrentTeam sets it
     * 2000 ms ahead.
     */
    private long teamCopyFeedbackUntil = 0L;


    // Cached dimensions (computed in init)
    private int guiLeft, guiTop;
    /**
     * Layout origins written by method_25426; contentLeft is guiLeft + 8 and contentTop is guiTop
     * + 64.
     */
    private int contentLeft, contentTop;

    // Data
    private final BackpackDataManager dataManager;
    private double currentDollars = 0;
    /**
     * Sum of the spendable and reward crypto balances, as shown in the header.
     */
    private double currentLwc = 0;

    // Listeners
    private final Consumer<List<ItemBackendClient.BackendItem>> inventoryListener;
    /**
     * Kept as fields so the exact same lambda instances can later be passed to the remove methods.
     */
    private final Consumer<JsonObject> walletListener;

    // Filtered items
    private List<BackpackEntry> displayedEntries = new ArrayList<>();

    // Sub-filter for current category
    private String activeSubFilter = "all";
    // Sub-filter options per category
    private String[] getSubFilters() {
        // Keys handed to dataManager.getBySubType and getCountForSubType; each array must stay
        // index-aligned with the labels from getSubLabels, since renderSubFilters reads labels[i]
        // for filters[i].
        return switch (activeTab) {
            case ITEMS       -> new String[]{"all", "normal", "collectible", "special"};
            case EQUIPMENTS  -> new String[]{"all", "normal", "special"};
            case COSMETICS   -> new String[]{"all", "pet", "hat", "corps", "armes", "outils", "particules"};
            case MUSIC_DISC  -> new String[]{"all", "battle_chip", "music_chip", "road_chip"};
            default          -> new String[]{"all"};
        };
    }

    // Localized sub-filter labels
    private String[] getSubLabels() {
        // Same lengths and order as getSubFilters for every tab, only translated; adding a filter
        // means adding its label at the same index here.
        boolean isEn = isEnglish();
        return switch (activeTab) {
            case ITEMS       -> isEn ? new String[]{"All", "Normal", "Collectible", "Special"} : new String[]{"Tout", "Normal", "Récupérable", "Spécial"};
            case EQUIPMENTS  -> isEn ? new String[]{"All", "Normal", "Special"} : new String[]{"Tout", "Normal", "Spécial"};
            case COSMETICS   -> isEn ? new String[]{"All", "Pet", "Hat", "Wings/Body", "Weapons", "Tools", "Particles"} : new String[]{"Tout", "Pet", "Hat", "Corps", "Armes", "Outils", "Particules"};
            case MUSIC_DISC  -> isEn ? new String[]{"All", "Battle-Chip", "Music-Chip", "Road-Chip"} : new String[]{"Tout", "Battle-Chip", "Music-Chip", "Road-Chip"};
            default          -> isEn ? new String[]{"All"} : new String[]{"Tout"};
        };
    }

    // Card bounds for hover detection
    private final List<CardBounds> cardBounds = new ArrayList<>();

    public PokemonBackpackScreen() {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Pokémon Backpack" : "Sac à Dos Pokémon"));
        // The backpack data is shared through the manager's single instance, so entries survive
        // between openings of this screen.
        this.dataManager = BackpackDataManager.getInstance();

        // The pushed item list itself is ignored: the manager recomputes its entries and the view
        // refilters them, keeping the scroll position but clamping it to the new length.
        this.inventoryListener = items -> {
            dataManager.reprocessItems();
            refreshEntries();
        };

        // Updates balances only when the payload contains a "wallet" object; a missing balance key
        // inside it counts as 0, so 1.5 LWC plus 0.25 LWRC shows as 1.75.
        this.walletListener = data -> {
            if (data.has("wallet")) {
                JsonObject w = data.getAsJsonObject("wallet");
                currentDollars = w.has("pokdollar_balance") ? w.get("pokdollar_balance").getAsDouble() : 0;
                double realLwc = w.has("lwc_balance") ? w.get("lwc_balance").getAsDouble() : 0;
                double rewardLwrc = w.has("lwrc_balance") ? w.get("lwrc_balance").getAsDouble() : 0;
                currentLwc = realLwc + rewardLwrc;
            }
        };
    }

    // ════════════════════════════════════════════════
    //  INITIALISATION
    // ════════════════════════════════════════════════

    @Override
    protected void method_25426() {
        // Builds the layout and the search box first, because refreshEntries at the end reads the
        // search text and computeCardBounds needs contentLeft and contentTop. For a width of 854,
        // guiLeft is (854 - 420) / 2 = 217.
        super.method_25426();
        openTime = System.currentTimeMillis();

        guiLeft = (this.field_22789 - GUI_WIDTH) / 2;
        guiTop  = (this.field_22790 - GUI_HEIGHT) / 2;
        contentLeft = guiLeft + CONTENT_PADDING;
        contentTop  = guiTop + CONTENT_TOP_OFFSET;

        // Search bar
        this.searchField = new class_342(this.field_22793, contentLeft, contentTop + 18, 210, 14,
                class_2561.method_43470(isEnglish() ? "Search" : "Rechercher"));
        this.searchField.method_47404(class_2561.method_43470(isEnglish() ? "Search items…" : "Rechercher un objet…"));
        this.searchField.method_1880(64);
        // Typing refilters without resetting the scroll, only clamping it, so the list stays near
        // its position while the query narrows.
        this.searchField.method_1863(ignored -> refreshEntries(false));
        this.method_37063(this.searchField);

        // Wallet display
        currentDollars = ItemManager.get().getPokdollarBalance();
        currentLwc = ItemManager.get().getSpendableCryptoBalance();

        // Data load
        if (field_22787 != null && field_22787.field_1724 != null) {
            // Listeners, data load and syncs run only when a client and player exist; without them
            // the screen still opens with whatever the data manager already holds.
            ItemBackendClient.get().onInventoryUpdate(inventoryListener);
            ItemBackendClient.get().onWalletUpdate(walletListener);
            dataManager.loadForPlayer(field_22787.field_1724.method_5845());
            ItemBackendClient.get().fetchWallet();
            
            // Initialiser le manager de dressing et charger les cosmetiques
            DressingManager manager = DressingManager.getInstance();
            // The first opening initializes the dressing manager for this player; later openings
            // only resync it.
            if (!manager.isInitialized()) {
                manager.initialize(field_22787.field_1724.method_5845(), field_22787.field_1724.method_5477().getString(), "", () -> {});
            } else {
                manager.syncPlayerData();
            }
            PhoneDataManager.forceSync();
            PhoneDataManager.requestImmediatePokedollarSync();
        }

        refreshEntries(true);
    }

    /**
     * Drops both listeners and, when a chip is playing, stops all sounds through SoundManager
     * before handing over to the superclass.
     */
    @Override
    public void method_25419() {
        ItemBackendClient.get().removeInventoryListener(inventoryListener);
        ItemBackendClient.get().removeWalletListener(walletListener);
        if (currentlyPlayingSound != null) {
            SoundManager.stopSounds();
            currentlyPlayingSound = null;
        }
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Removes the same listeners here too, so they are detached whichever of the two overrides
        // runs.
        ItemBackendClient.get().removeInventoryListener(inventoryListener);
        ItemBackendClient.get().removeWalletListener(walletListener);
        super.method_25432();
    }

    // ════════════════════════════════════════════════
    //  DATA
    // ════════════════════════════════════════════════

    private class_342 searchField;

    /**
     * Shorthand used by callbacks that should keep the current scroll position.
     */
    private void refreshEntries() {
        refreshEntries(false);
    }

    /**
     * Chooses the source list from the sub-filter, narrows it by the search query, then resets or
     * clamps the scroll and rebuilds cardBounds so bounds and entries stay the same length.
     */
    private void refreshEntries(boolean resetScroll) {
        if (!activeSubFilter.equals("all")) {
            displayedEntries = dataManager.getBySubType(activeTab, activeSubFilter);
        } else {
            displayedEntries = dataManager.getByCategory(activeTab);
        }
        // Before method_25426 has created the search field the query is empty and no text
        // filtering happens.
        String query = searchField == null ? "" : normalizeSearch(searchField.method_1882());
        if (!query.isBlank()) {
            // An entry matches when the normalized query occurs in its name, description or
            // template id; a null field normalizes to an empty string and only matches an empty
            // query, which never gets here.
            displayedEntries = displayedEntries.stream()
                .filter(e -> normalizeSearch(e.getName()).contains(query)
                    || normalizeSearch(e.getDescription()).contains(query)
                    || normalizeSearch(e.getTemplateId()).contains(query))
                .toList();
        }
        if (resetScroll) {
            // Tab and sub-filter changes pass true so a new list starts at the top, and its
            // velocity is zeroed so an ongoing coast does not carry over.
            scrollOffset = 0;
            scrollVelocity = 0;
        } else {
            clampScroll();
        }
        computeCardBounds();
    }

    private static String normalizeSearch(String value) {
        // Decomposes accents and strips the combining marks, then lowercases and trims: "Clé USB"
        // becomes "cle usb", so typing "cle" finds it.
        String raw = value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return raw.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Lays cards out in reading order from the first card position; each card i gets y = startY +
     * i * 26 with one card per row.
     */
    private void computeCardBounds() {
        cardBounds.clear();
        int startX = contentLeft;
        int startY = contentTop + 32; // 18 (search) + 14 (spacing) = 32
        int col = 0, row = 0;

        for (int i = 0; i < displayedEntries.size(); i++) {
            int x = startX + col * (CARD_W + CARD_GAP);
            int y = startY + row * (CARD_H + CARD_GAP);
            cardBounds.add(new CardBounds(x, y));
            col++;
            // Wraps to the next row once CARDS_PER_ROW cards are placed; with a value of 1 every
            // card starts a new row at column 0.
            if (col >= CARDS_PER_ROW) { col = 0; row++; }
        }
    }

    // ════════════════════════════════════════════════
    //  RENDU
    // ════════════════════════════════════════════════

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Animation
        long elapsed = System.currentTimeMillis() - openTime;
        // The panel fades in and slides up during the first 300 ms. At 150 ms, animProgress is
        // 0.5, the eased value is 1 - 0.5³ = 0.875, and the panel is drawn (int)(0.125 * 20) = 2
        // px below guiTop.
        animProgress = Math.min(1.0f, elapsed / 300f);
        float ease = easeOutCubic(animProgress);

        // Slide-up effect
        int drawTop = guiTop + (int)((1 - ease) * 20);
        // The eased value doubles as the alpha for nearly everything drawn below, so the panel
        // fades in as it slides.
        float alpha = ease;

        // Background panel
        drawRoundPanel(ctx, guiLeft, drawTop, GUI_WIDTH, GUI_HEIGHT, COL_BG_PANEL, alpha);
        drawBorderGlow(ctx, guiLeft, drawTop, GUI_WIDTH, GUI_HEIGHT, activeTab, alpha);

        // Header
        renderHeader(ctx, guiLeft, drawTop, alpha);

        // Tabs
        renderTabs(ctx, guiLeft, drawTop + HEADER_HEIGHT, alpha, mouseX, mouseY);

        // Sub-filters
        int subFilterY = drawTop + HEADER_HEIGHT + TAB_HEIGHT;
        // Drawn at drawTop + 60, the row between the tabs and the search box.
        renderSubFilters(ctx, guiLeft, subFilterY, alpha, mouseX, mouseY);

        // The search box is repositioned every frame so it follows the slide-in animation along
        // with the rest of the panel.
        if (searchField != null) {
            searchField.method_46421(contentLeft);
            searchField.method_46419(drawTop + CONTENT_TOP_OFFSET + 17);
        }

        // Left Content area (Items)
        int cTop = drawTop + CONTENT_TOP_OFFSET + 32;
        // Height of the card list: 280 - 64 - 8 - 32 = 176 px.
        int cH  = GUI_HEIGHT - CONTENT_TOP_OFFSET - CONTENT_PADDING - 32;
        renderContentArea(ctx, guiLeft, cTop, cH, drawTop, mouseX, mouseY, alpha);

        // Right Preview area (Player)
        int pX = guiLeft + GUI_WIDTH / 2 + 10;

        // Grand joueur (centré)
        renderPlayer(ctx, pX, drawTop + 90, mouseX, mouseY, alpha);

        // Équipes de Pokémon (sous le joueur)
        renderTeamSlots(ctx, pX + 10, drawTop + 205, alpha, mouseX, mouseY);
        // pX + 166 places the button at guiLeft + 386, matching the copy button rectangle tested
        // in method_25402.
        renderTeamCopyButton(ctx, pX + 166, drawTop + 186, alpha, mouseX, mouseY);

        // Dressing button
        renderDressingButton(ctx, guiLeft + GUI_WIDTH - 30, drawTop + 95, mouseX, mouseY, alpha);

        // Tooltips & popups
        if (!showConfirmPopup && !showOverwritePopup) {
            // A hovered card's tooltip wins over a hovered party slot; both are suppressed while a
            // popup is open.
            if (tooltipCardIndex >= 0 && tooltipCardIndex < displayedEntries.size()) {
                BackpackEntry entry = displayedEntries.get(tooltipCardIndex);
                renderTooltip(ctx, mouseX, mouseY, entry);
            } else if (tooltipTeamSlotIndex >= 0) {
                // The party is fetched again here because the slot index was recorded during
                // renderTeamSlots and the list could be shorter now.
                List<PokeventCobblemonBridge.PartyPokemon> party = Collections.emptyList();
                if (field_22787 != null && field_22787.field_1724 != null) {
                    party = PokeventCobblemonBridge.getParty(field_22787.field_1724);
                }
                if (tooltipTeamSlotIndex < party.size()) {
                    renderTeamSlotTooltip(ctx, mouseX, mouseY, party.get(tooltipTeamSlotIndex));
                }
            }
        }

        // The popup is drawn 500 units forward so it sits above the cards and their 100-unit
        // textures, and the push/pop pair limits the shift to the popup.
        if (showConfirmPopup && pendingAction != null) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 500.0F);
            renderConfirmPopup(ctx, mouseX, mouseY);
            ctx.method_51448().method_22909();
        }

        if (showOverwritePopup && pendingAction != null) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 500.0F);
            renderOverwritePopup(ctx, mouseX, mouseY);
            ctx.method_51448().method_22909();
        }

        // --- Rendu des Widgets (Recherche) ---
        if (!showConfirmPopup && !showOverwritePopup) {
            // Registered children, currently only the search box, are drawn here, after the panel,
            // and not at all while a popup covers the panel.
            for (class_364 child : this.method_25396()) {
                if (child instanceof class_4068 renderable) {
                    renderable.method_25394(ctx, mouseX, mouseY, delta);
                }
            }
        }

        // Smooth scrolling
        scrollVelocity *= 0.85f;
        // Integrates the decaying velocity: a velocity of 12 becomes 10.2 and moves 10 px, then
        // 8.67 and 8 px, and so on until it falls below 1.
        scrollOffset += (int)scrollVelocity;
        clampScroll();

        // Global XP Boost Announcement (Toast) - Rendu tout en haut
        ctx.method_51448().method_22903();
        // The boost announcement is pushed to 600 units, in front of the popups.
        ctx.method_51448().method_46416(0.0F, 0.0F, 600.0F);
        GlobalXpBoostAnnouncementHud.render(ctx, null);
        ctx.method_51448().method_22909();
    }

    /**
     * Left empty so nothing is drawn behind the panel from this override.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float partialTick) {}

    /**
     * Draws the global level label, an XP bar and the player model. Values come from the phone
     * state when it is connected and knows the XP requirement, otherwise from DressingManager.
     */
    private void renderPlayer(class_332 ctx, int x, int y, int mouseX, int mouseY, float alpha) {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        // Affichage style Inventaire
        int px = x + 90;
        int py = y + 110;
        int scale = 60;
        
        // --- Barre de niveau globale (Au-dessus du modèle) ---
        DressingManager manager = DressingManager.getInstance();
        PhoneState progression = PhoneDataManager.getState();
        // A required XP of 0 means the phone state has no usable progression yet, so the dressing
        // manager's values are used instead.
        boolean canonicalReady = progression != null && progression.backendConnected && progression.globalXpRequired > 0;
        int globalLvl = canonicalReady ? progression.globalLevel : manager.getPlayerGlobalLevel();
        int globalXp = canonicalReady ? progression.globalXp : manager.getPlayerGlobalXp();
        int globalXpReq = canonicalReady ? progression.globalXpRequired : manager.getPlayerGlobalXpRequired();
        double globalXpPct = canonicalReady ? progression.globalXpPercent : manager.getPlayerGlobalXpPercent();
        
        String glbLabel = (isEnglish() ? "LVL. " : "NV. ") + globalLvl;

        
        // Position de la barre de niveau (juste au dessus du modèle)
        int barX = x + 15;
        int barY = y + 5;
        
        ctx.method_51433(field_22787.field_1772, glbLabel, barX, barY, COL_GOLD, true);
        
        int gWidth = 60;
        int gHeight = 3;
        int barY2 = barY + 12;
        
        ctx.method_25294(barX, barY2, barX + gWidth, barY2 + gHeight, 0xFF0A1520);
        // Percent is scaled to the 60 px bar and clamped: 45 % fills (int)(60 * 0.45) = 27 px, and
        // values below 0 or above 100 stay within 0..60.
        int fillW = Math.min(gWidth, Math.max(0, (int)(gWidth * (globalXpPct / 100.0))));
        ctx.method_25296(barX, barY2, barX + fillW, barY2 + gHeight, COL_ACCENT, COL_GOLD);
        // Texte XP : X / Y
        String xpText = globalXp + "/" + globalXpReq;
        
        // The "xp/required" text is drawn at half scale from the bar's corner, so it takes half
        // the space a normal label would.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(barX, barY2 + 5, 0);
        ctx.method_51448().method_22905(0.5f, 0.5f, 1.0f); // Réduire de moitié
        ctx.method_51433(field_22787.field_1772, xpText, 0, 0, applyAlpha(alpha, 0xFF94A3B8), false);
        ctx.method_51448().method_22909();

        // Draw entity
        class_490.method_2486(ctx, px - 60, py - 130, px + 60, py + 15, scale, 0.0625f, mouseX, mouseY, field_22787.field_1724);
    }

    /**
     * Draws six slots in two columns of three: slots 0-2 fill the left column and 3-5 the right,
     * each 86 × 20 px, 90 px apart horizontally and 22 px apart vertically. Filled slots show an
     * animated icon, name, level and held item; the rest show an empty marker.
     */
    private void renderTeamSlots(class_332 ctx, int x, int y, float alpha, int mx, int my) {
        int sW = 86;
        int sH = 20;
        int spacingX = 4;
        int spacingY = 2;
        
        List<PokeventCobblemonBridge.PartyPokemon> party = Collections.emptyList();
        if (field_22787 != null && field_22787.field_1724 != null) {
            party = PokeventCobblemonBridge.getParty(field_22787.field_1724);
        }

        // Cleared every frame, so the tooltip index only survives while the mouse stays over a
        // filled slot.
        tooltipTeamSlotIndex = -1;
        for (int i = 0; i < 6; i++) {
            // Slot 4 gives row 1, column 1: x + 90, y + 22.
            int row = i % 3;
            int col = i / 3;
            int sx = x + col * (sW + spacingX);
            int sy = y + row * (sH + spacingY);
            boolean hover = mx >= sx && mx < sx + sW && my >= sy && my < sy + sH;
            
            if (i < party.size()) {
                PokeventCobblemonBridge.PartyPokemon p = party.get(i);
                if (hover) tooltipTeamSlotIndex = i;
                
                int bgCol = hover ? COL_BORDER : COL_BG_CARD_HV;
                drawRoundPanel(ctx, sx, sy, sW, sH, bgCol, alpha * (hover ? .7f : .5f));
                drawBorder(ctx, sx, sy, sW, sH, applyAlpha(alpha * (hover ? 0.8f : 0.3f), COL_ACCENT));
                
                // Sprite frames sit side by side in one texture, each as wide as it is high, so
                // frame n starts at u = n * height.
                ArenaClientBattleScreen.SpriteInfo iconSprite = ArenaClientBattleScreen.getSpriteInfo(p.species, "icon");
                if (iconSprite != null) {
                    int size = iconSprite.height;
                    int destSize = 18;
                    long time = System.currentTimeMillis();
                    // Advances one frame every 150 ms; with 4 frames the cycle repeats every 600
                    // ms.
                    int frame = (int) ((time / 150L) % iconSprite.totalFrames);
                    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, alpha);
                    
                    // Centers the 18 px icon in the 20 px slot, 1 px from the top.
                    int centeredIconY = sy + (sH - destSize) / 2;
                    int iconX = sx + 2;
                    
                    ctx.method_25293(iconSprite.id, iconX, centeredIconY, destSize, destSize, 
                             frame * size, 0, size, size, iconSprite.width, iconSprite.height);
                    ctx.method_51452();
                }
                
                String name = translateSpecies(p.species);
                String lvl = (isEnglish() ? " L." : " N.") + p.level;
                
                // Icônes d'objet à droite
                boolean hasItem = p.heldItemId != null && !p.heldItemId.isEmpty();
                // Conflict check: Name vs Item Icon
                int maxNameW = sW - 24 - (hasItem ? 18 : 2); // padding left (22) + right margin / item icon
                // Name and level share 86 - 24 - 18 = 44 px when a held item icon is present, and
                // 60 px otherwise, so the text never overlaps the item.
                String fullText = truncate(name + lvl, maxNameW);
                
                // A Pokémon with 0 or fewer HP is drawn in grey.
                int textCol = p.hp <= 0 ? 0xFF777777 : 0xFFFFFFFF;
                ctx.method_51433(field_22787.field_1772, fullText, sx + 22, sy + (sH - 8) / 2, applyAlpha(alpha, textCol), false);
                
                if (hasItem) {
                    // method_12829 yields null for an id it cannot parse, which skips the icon
                    // instead of failing.
                    class_2960 itemId = class_2960.method_12829(p.heldItemId);
                    if (itemId != null) {
                        class_1792 mcItem = class_7923.field_41178.method_10223(itemId);
                        // A registry lookup that lands on class_1802.field_8162 is treated as an
                        // unknown item and draws nothing.
                        if (mcItem != class_1802.field_8162) {
                            // Render held item icon inline
                            ctx.method_51448().method_22903();
                            ctx.method_51448().method_46416(sx + sW - 17, sy + 2, 0);
                            ctx.method_51427(new class_1799(mcItem), 0, 0);
                            ctx.method_51448().method_22909();
                        }
                    }
                }
            } else {
                // Empty slots are drawn at 30 % of the panel alpha with a dimmed marker, and their
                // "Empty" label at full alpha.
                drawRoundPanel(ctx, sx, sy, sW, sH, 0xFF161E2E, alpha * 0.3f);
                // Inactive pokeball
                ctx.method_51433(field_22787.field_1772, "⚪", sx + 6, sy + (sH - 8) / 2, applyAlpha(alpha * 0.3f, 0xFFFFFFFF), false);
                String emptyText = isEnglish() ? "Empty" : "Vide";
                ctx.method_51433(field_22787.field_1772, emptyText, sx + 18, sy + (sH - 8) / 2, applyAlpha(alpha, COL_TEXT_DIM), false);
            }
        }
    }

    /**
     * A 24 × 16 button whose hover also shows a text tooltip; the feedback text from
     * copyCurrentTeam is right-aligned to the button's right edge, 11 px above it.
     */
    private void renderTeamCopyButton(class_332 ctx, int x, int y, float alpha, int mx, int my) {
        int w = 24;
        int h = 16;
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        drawRoundPanel(ctx, x, y, w, h, hover ? 0xFF31558A : COL_BG_CARD_HV, alpha * (hover ? 0.9f : 0.65f));
        drawBorder(ctx, x, y, w, h, applyAlpha(alpha * (hover ? 0.9f : 0.45f), COL_ACCENT));
        ctx.method_25300(field_22787.field_1772, "⧉", x + w / 2, y + 4, applyAlpha(alpha, COL_TEXT_PRI));
        if (hover) {
            String tip = isEnglish() ? "Copy team Poképaste" : "Copier le Poképaste de l'équipe";
            ctx.method_51438(field_22787.field_1772, class_2561.method_43470(tip), mx, my);
        }
        // Feedback disappears on its own once teamCopyFeedbackUntil has passed; nothing clears the
        // string.
        if (!teamCopyFeedback.isEmpty() && System.currentTimeMillis() < teamCopyFeedbackUntil) {
            int fw = field_22787.field_1772.method_1727(teamCopyFeedback);
            ctx.method_51433(field_22787.field_1772, teamCopyFeedback, x + w - fw, y - 11, 0xFF63E6BE, true);
        }
    }

    /**
     * Converts the party through PokemonTeamView into Showdown-style text. Either outcome shows
     * feedback for 2 seconds.
     */
    private void copyCurrentTeam() {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(field_22787.field_1724);
        String paste = PokemonTeamView.toShowdown(PokemonTeamView.fromParty(party));
        // A blank paste only sets the "empty team" feedback; nothing is handed on and no sound
        // plays.
        if (paste.isBlank()) {
            teamCopyFeedback = isEnglish() ? "Empty team" : "Équipe vide";
            teamCopyFeedbackUntil = System.currentTimeMillis() + 2000L;
            return;
        }
        // Hands the paste to field_1774.method_1455, shows the confirmation and queues a sound
        // instance.
        field_22787.field_1774.method_1455(paste);
        teamCopyFeedback = isEnglish() ? "Poképaste copied!" : "Poképaste copié !";
        teamCopyFeedbackUntil = System.currentTimeMillis() + 2000L;
        field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    // ════════════════════════════════════════════════
    //  SOUS-RENDUS
    // ════════════════════════════════════════════════

    private void renderHeader(class_332 ctx, int x, int y, float alpha) {
        // Titre
        String title = isEnglish() ? "POKÉMON BACKPACK" : "SAC À DOS POKÉMON";
        int titleW = field_22787.field_1772.method_1727(title);
        ctx.method_51439(field_22787.field_1772, class_2561.method_43470(title),
                x + 12, y + 14,
                applyAlpha(alpha, COL_TEXT_PRI), false);

        // Soldes à droite
        String dollStr = String.format(Locale.US, "$ %,.0f", currentDollars);
        // The dollar string is forced to Locale.US grouping, so 12345.6 shows as "$ 12,346", while
        // the crypto string uses two decimals in the default locale.
        String cryptoStr = String.format("◈ %.2f LWC", currentLwc);
        int dollW  = field_22787.field_1772.method_1727(dollStr);
        int cryptW = field_22787.field_1772.method_1727(cryptoStr);
        // Both balances start at the same x, computed from the wider string, so they line up on
        // the left and the wider one ends 12 px from the panel edge.
        int balanceW = Math.max(dollW, cryptW);
        int rx = x + GUI_WIDTH - balanceW - 12;

        ctx.method_51433(field_22787.field_1772, dollStr, rx, y + 8, applyAlpha(alpha, COL_GOLD), false);
        ctx.method_51433(field_22787.field_1772, cryptoStr, rx, y + 18, applyAlpha(alpha, COL_SPECIAL), false);

        // Séparateur
        ctx.method_25294(x + 8, y + HEADER_HEIGHT - 2, x + GUI_WIDTH - 8, y + HEADER_HEIGHT - 1,
                applyAlpha(alpha, COL_BORDER));
    }

    /**
     * Splits the panel width evenly between categories with integer division; the click handler
     * repeats this formula, so both must stay in step.
     */
    private void renderTabs(class_332 ctx, int x, int y, float alpha, int mouseX, int mouseY) {
        BackpackCategory[] tabs = BackpackCategory.values();
        int tabW = GUI_WIDTH / tabs.length;

        for (BackpackCategory tab : tabs) {
            // Placement follows each category's getIndex, not the order of values(), so two
            // categories sharing an index would overlap.
            int tx = x + tab.getIndex() * tabW;

            boolean active = tab == activeTab;
            boolean hover  = mouseX >= tx && mouseX < tx + tabW
                    && mouseY >= y && mouseY < y + TAB_HEIGHT;

            // Fond de l'onglet
            int bgCol = active ? applyAlpha(alpha, COL_BG_CARD_HV)
                    : hover  ? applyAlpha(alpha, 0xFF161E2E)
                    : applyAlpha(alpha, COL_BG_PANEL);
            ctx.method_25294(tx, y, tx + tabW, y + TAB_HEIGHT, bgCol);

            // Texte onglet
            String label = tab.getIcon() + " " + tab.getDisplayName();
            // Label width is measured so the icon and name are centered in the tab.
            int labelW = field_22787.field_1772.method_1727(label);
            int textCol = active ? applyAlpha(alpha, tab.getColorStart())
                    : hover  ? applyAlpha(alpha, COL_TEXT_SEC)
                    : applyAlpha(alpha, COL_TEXT_DIM);
            ctx.method_51439(field_22787.field_1772, class_2561.method_43470(label),
                    tx + tabW / 2 - labelW / 2,
                    y + 8,
                    textCol, false);

            // Ligne de sélection sous l'onglet actif
            if (active) {
                ctx.method_25294(tx + 4, y + TAB_HEIGHT - 2, tx + tabW - 4, y + TAB_HEIGHT,
                        applyAlpha(alpha, tab.getColorStart()));
            }
        }
    }

    /**
     * Draws one button per sub-filter of the active tab, splitting 404 px evenly: 101 px each for
     * four items filters, 57 px each for the seven cosmetic filters.
     */
    private void renderSubFilters(class_332 ctx, int x, int y, float alpha, int mouseX, int mouseY) {
        String[] filters = getSubFilters();
        String[] labels  = getSubLabels();

        int fY = y + 2;
        // Integer division can leave a few unused pixels at the right end; method_25402 uses the
        // same width.
        int fW = (GUI_WIDTH - 16) / filters.length;

        for (int i = 0; i < filters.length; i++) {
            int fx = x + 8 + i * fW;
            boolean active = filters[i].equals(activeSubFilter);
            boolean hover  = mouseX >= fx && mouseX < fx + fW
                    && mouseY >= fY && mouseY < fY + 16;

            int bgCol = active ? applyAlpha(alpha, 0xFF1A2B45)
                    : hover  ? applyAlpha(alpha, 0xFF141C2E)
                    : applyAlpha(alpha, 0xFF0F1520);
            ctx.method_25294(fx + 1, fY, fx + fW - 1, fY + 16, bgCol);

            if (active) {
                ctx.method_25294(fx + 1, fY + 14, fx + fW - 1, fY + 16,
                        applyAlpha(alpha, COL_ACCENT));
            }

            // Ajout du compteur à côté du label
            String labelText = labels[i];
            // Only the active filter shows a count, queried from the data manager; the §7 code
            // greys the number inside the same label.
            if (active) {
                int count = dataManager.getCountForSubType(activeTab, filters[i]);
                labelText += " §7(" + count + ")";
            }

            int labelW = field_22787.field_1772.method_1727(labelText);
            int textCol = active ? applyAlpha(alpha, COL_TEXT_PRI)
                    : hover  ? applyAlpha(alpha, COL_TEXT_SEC)
                    : applyAlpha(alpha, COL_TEXT_DIM);
            ctx.method_51439(field_22787.field_1772, class_2561.method_43470(labelText),
                    fx + fW / 2 - labelW / 2, fY + 4, textCol, false);
        }
    }

    /** Colonne gauche: liste des objets avec scrollbar */
    private void renderContentArea(class_332 ctx, int x, int cTop, int cH,
                                   int guiTop, int mouseX, int mouseY, float alpha) {
        // Loading, error and empty states each replace the list with a single message and return
        // early, so no card or scrollbar is drawn for them.
        BackpackDataManager.LoadState state = dataManager.getState();

        if (state == BackpackDataManager.LoadState.LOADING) {
            renderLoadingState(ctx, x, cTop, alpha);
            return;
        }
        if (state == BackpackDataManager.LoadState.ERROR) {
            renderErrorState(ctx, x, cTop, alpha);
            return;
        }
        if (displayedEntries.isEmpty()) {
            renderEmptyState(ctx, x, cTop, alpha);
            return;
        }

        int clipTop    = cTop;
        int clipBottom = cTop + cH;

        // Reset before the card loop so the tooltip only follows a card that is hovered in this
        // frame.
        tooltipCardIndex = -1;
        // method_44379 receives the list area's rectangle and method_44380 below closes it,
        // bracketing every card draw.
        ctx.method_44379(x, clipTop, x + GUI_WIDTH, clipBottom);

        for (int i = 0; i < displayedEntries.size() && i < cardBounds.size(); i++) {
            CardBounds cb = cardBounds.get(i);
            // Bounds are stored unscrolled; subtracting scrollOffset here gives the on-screen
            // position, as in the click handler.
            int cardY = cb.y - scrollOffset;

            // Cards entirely above or below the list area are skipped without drawing.
            if (cardY + CARD_H < clipTop || cardY > clipBottom) continue;

            BackpackEntry entry = displayedEntries.get(i);
            // Hover also requires the mouse inside the visible list area, so a card partly
            // scrolled out cannot be hovered through the header or below the panel.
            boolean hover = !showConfirmPopup && !showOverwritePopup
                    && mouseX >= cb.x && mouseX < cb.x + CARD_W
                    && mouseY >= cardY && mouseY < cardY + CARD_H
                    && mouseY >= clipTop && mouseY <= clipBottom;

            if (hover) tooltipCardIndex = i;
            renderCard(ctx, cb.x, cardY, CARD_W, CARD_H, entry, hover, alpha, mouseX, mouseY);
        }

        ctx.method_44380();

        renderScrollbar(ctx, x, clipTop, clipBottom, alpha);
    }

    /**
     * Draws one card's background, rarity bar, icon, name, quantity, lock or bound marker and, for
     * a hovered equippable entry, the action button and, on the music tab, a play button. Button
     * widths and offsets here must match those in method_25402.
     */
    private void renderCard(class_332 ctx, int x, int y, int w, int h,
                            BackpackEntry entry, boolean hover, float alpha, int mouseX, int mouseY) {
        boolean locked = entry.isLocked();

        // Distinguish special items
        boolean isSpecial = "special".equalsIgnoreCase(entry.getSubType());

        // Fond
        int bgCol = locked ? applyAlpha(alpha, COL_LOCKED)
                : hover  ? applyAlpha(alpha, COL_BG_CARD_HV)
                : 0x00000000;
        // Ordinary cards draw no background unless hovered; locked cards always get the locked
        // tint.
        if (hover || locked) {
            ctx.method_25294(x, y, x + w, y + h, applyAlpha(alpha, bgCol));
        }

        // Background tint for special items
        if (isSpecial && !locked) {
            ctx.method_25294(x, y, x + w, y + h, applyAlpha(alpha * 0.15f, COL_SPECIAL));
        }

        // Ligne basse séparatrice
        ctx.method_25294(x, y + h - 1, x + w, y + h, applyAlpha(alpha * .2f, COL_BORDER));

        // Barre de rareté colorée (gauche) — couleur spéciale pour special
        int rarityCol = locked ? 0xFF3A2020 : isSpecial ? COL_SPECIAL : entry.getRarity().color;
        // Left edge bar: dark red when locked, the special colour for special entries, otherwise
        // the rarity colour.
        ctx.method_25294(x, y + 2, x + 2, y + h - 2, applyAlpha(alpha, rarityCol));

        // Extra right accent bar for special items
        if (isSpecial && !locked) {
            ctx.method_25294(x + w - 2, y + 2, x + w, y + h - 2, applyAlpha(alpha, COL_SPECIAL));
        }

        // Icône sous-type (gauche)
        int iconX = x + 6;
        int iconY = y + (h - 16) / 2;
        renderSubTypeIcon(ctx, iconX, iconY, entry, alpha);

        // Nom
        int nameX   = x + 26;
        int nameCol = locked ? 0xFF664444 : COL_TEXT_PRI;
        String name = truncate(entry.getName(), w - 80);
        ctx.method_51439(field_22787.field_1772, class_2561.method_43470(name),
                nameX, y + (h - 8) / 2,
                applyAlpha(alpha, nameCol), false);

        // Badge quantité
        boolean isCosmetic = activeTab == BackpackCategory.COSMETICS || activeTab == BackpackCategory.MUSIC_DISC;
        // An entry counts as a speaker by its template id or by "speaker" anywhere in its
        // lowercased name; the same test gates locked speakers in method_25402.
        boolean isSpeakerEntry = "onyx_speaker".equalsIgnoreCase(entry.getTemplateId())
                || (entry.getName() != null && entry.getName().toLowerCase().contains("speaker"));
        // The action button exists only on hover and for equippable entries, and a locked entry
        // still gets one when it is a speaker.
        boolean hasButton = (!locked || isSpeakerEntry) && entry.isEquippable() && hover;
        // Speakers always use 44 px; otherwise English labels and the cosmetic and music tabs use
        // 30 px, and longer French labels 44 px.
        int btnW = isSpeakerEntry ? 44 : (isEnglish() || isCosmetic ? 30 : 44);
        // When a bound entry shows its button, the button is pushed 14 px left to leave room for
        // the chain marker at the card's right edge.
        int extraShift = !entry.isTradable() && hasButton ? 14 : 0; // Shift étendu si le bouton + l'icône sont présents

        if (entry.getQuantity() > 1) {
            String qty = "x" + entry.getQuantity();
            int qtyW   = field_22787.field_1772.method_1727(qty);
            // With a button the quantity sits left of it: for an English 30 px button, no shift
            // and a 12 px quantity, qx = x + 210 - 30 - 8 - 0 - 12 = x + 160.
            int qx = hasButton ? x + w - btnW - 8 - extraShift - qtyW : x + w - qtyW - 6;
            ctx.method_51439(field_22787.field_1772, class_2561.method_43470(qty),
                    qx, y + (h - 8) / 2,
                    applyAlpha(alpha, COL_GOLD), false);
        }

        // Icône lock si verrouillé
        if (locked) {
            // Locked entries show a padlock instead of the chain marker, placed left of any
            // button.
            int lx = hasButton ? x + w - btnW - 18 - extraShift : x + w - 30;
            ctx.method_51439(field_22787.field_1772, class_2561.method_43470("🔒"),
                    lx, y + (h - 8) / 2,
                    applyAlpha(alpha, 0xFF884444), false);
        } else if (!entry.isTradable()) {
            // Item lié (non échangeable) -> Icône chaine
            int bx = hasButton ? x + w - 16 : x + w - (entry.getQuantity() > 1 ? 40 : 16);
            // Non-tradable entries get a half-transparent chain marker; without a button it moves
            // 40 px in when a quantity badge is shown.
            ctx.method_51439(field_22787.field_1772, class_2561.method_43470("🔗"),
                    bx, y + (h - 8) / 2,
                    applyAlpha(alpha * 0.5f, 0xFFFFFFFF), false);
        }

        // --- BOUTON D'ACTION ---
        if (hasButton) {
            String btnText = isEnglish() ? "USE" : "UTILISER";
            int btnAcc = COL_ACCENT;
            boolean showBtn = true;

            // Instruments are recognised by sub-type, or by a safari_instrument_ template id that
            // is neither a part nor a voucher.
            boolean isInstrument = "instrument".equalsIgnoreCase(entry.getSubType()) || (entry.getTemplateId().startsWith("safari_instrument_") && !entry.getTemplateId().contains("_part_") && !entry.getTemplateId().contains("_voucher_"));
            boolean isSpeaker = isSpeakerEntry;

            if (isInstrument) {
                btnText = entry.isEquippedInstrument() ? "OFF" : (isEnglish() ? "EQUIP" : "ÉQUIP.");
                btnAcc = entry.isEquippedInstrument() ? 0xFF994444 : 0xFF449944;
            } else if (isSpeaker) {
                // A locked speaker entry is treated as already placed, as is any speaker found in
                // the world object cache for this player, giving a store button instead of a place
                // button.
                boolean placed = locked || hasPlayerPlacedSpeaker();
                btnText = placed ? (isEnglish() ? "STORE" : "RANGER") : (isEnglish() ? "USE" : "POSER");
                btnAcc = placed ? 0xFF994444 : 0xFF449944;
            } else if (isCosmetic) {
                btnText = entry.isEquippedCosmetic() ? "ON" : "OFF";
                btnAcc = entry.isEquippedCosmetic() ? 0xFF449944 : 0xFF994444;
            } else if (activeTab == BackpackCategory.COSMETICS) {
                showBtn = false;
            }

            if (showBtn) {
                int bh = 14;
                int usW = btnW;
                // For an English non-tradable card with its button shown, this gives x + 210 - 30
                // - 4 - 14 = x + 162.
                int usX = x + w - usW - 4 - extraShift;
                int usY = y + (h - bh) / 2;
                
                // Pour les disques de musique, ajouter un bouton Play à gauche du bouton équiper
                if (activeTab == BackpackCategory.MUSIC_DISC) {
                    // The play button sits 8 px left of the action button, 20 × 14 px, and its
                    // rectangle matches the one tested on click.
                    int playW = 20;
                    int playH = 14;
                    int playX = usX - playW - 8;
                    int playY = y + (h - playH) / 2;
                    
                    // A usable item id is preferred as the sound id, and the literal text "null"
                    // is treated as missing, falling back to the template id.
                    String playId = (entry.getMcItemId() != null && !entry.getMcItemId().isEmpty() && !entry.getMcItemId().equals("null"))
                                    ? entry.getMcItemId() 
                                    : entry.getTemplateId();
                                    
                    // Comparing with currentlyPlayingSound picks the pause glyph and red colour
                    // for the chip that is playing.
                    boolean isPlaying = playId != null && playId.equals(currentlyPlayingSound);
                    int playAcc = isPlaying ? 0xFF994444 : 0xFF4488DD; // Rouge quand en lecture, bleu sinon
                    String playIcon = isPlaying ? "⏸" : "▶";
                    
                    boolean hoverPlay = hover && mouseX >= playX && mouseX < playX + playW && mouseY >= playY && mouseY < playY + playH;
                    ctx.method_25294(playX, playY, playX + playW, playY + playH, applyAlpha(alpha * (hoverPlay ? 1.0f : 0.4f), playAcc));
                    
                    ctx.method_25300(field_22787.field_1772, playIcon,
                        playX + playW / 2, playY + 3, applyAlpha(alpha, COL_TEXT_PRI));
                }

                boolean bHover = hover && mouseX >= usX && mouseX < usX + usW && mouseY >= usY && mouseY < usY + bh;
                
                ctx.method_25294(usX, usY, usX + usW, usY + bh, applyAlpha(alpha * (bHover ? 1f : .6f), btnAcc));
                
                // French labels outside the cosmetic and music tabs are drawn at 75 % scale around
                // the button center, since their text is longer than the button.
                if (!isEnglish() && !isCosmetic) {
                    ctx.method_51448().method_22903();
                    float s = 0.75f;
                    float tx = usX + usW / 2f;
                    float ty = usY + bh / 2f;
                    ctx.method_51448().method_46416(tx, ty, 0);
                    ctx.method_51448().method_22905(s, s, 1f);
                    ctx.method_25300(field_22787.field_1772, btnText,
                        0, -4, applyAlpha(alpha, COL_TEXT_PRI));
                    ctx.method_51448().method_22909();
                } else {
                    ctx.method_25300(field_22787.field_1772, btnText,
                        usX + usW / 2, usY + 3, applyAlpha(alpha, COL_TEXT_PRI));
                }
                    
                // The outline is only drawn when the button is not hovered.
                if (!bHover) {
                    drawBorder(ctx, usX, usY, usW, bh, applyAlpha(alpha * .3f, 0xFFFFFFFF));
                }
            }
        }
    }

    /**
     * Looks in the local world object cache for an object whose id, type or name is onyx_speaker
     * and whose owner UUID matches the player; UUIDs are compared without dashes and ignoring
     * case.
     */
    private boolean hasPlayerPlacedSpeaker() {
        if (field_22787 == null || field_22787.field_1724 == null) return false;
        String pUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
        for (WorldObjectData wo : WorldObjectCache.all()) {
            if (("onyx_speaker".equalsIgnoreCase(wo.objectId) || "onyx_speaker".equalsIgnoreCase(wo.type) || "onyx_speaker".equalsIgnoreCase(wo.name))
                    && wo.playerUuid != null && wo.playerUuid.replace("-", "").equalsIgnoreCase(pUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolution order is: a fixed texture chosen by template id or name, then an asset:velneza:
     * path, then a registry item, then a cubee_ pet texture, then a glyph by sub-type. The first
     * step that draws something returns.
     */
    private void renderSubTypeIcon(class_332 ctx, int x, int y, BackpackEntry entry, float alpha) {
        // High priority: manual texture paths for keys, boost chips, etc.
        String tid = entry.getTemplateId();
        // Stays null when no rule in the chain matches, which lets the later icon sources run.
        String directTexPath = null;
        // With neither a template id nor a name there is nothing to match, so the texture chain is
        // skipped entirely.
        if (tid == null && entry.getName() == null) {
            // Skip to vanilla items
        } else {
        // Missing values become empty strings so the contains and equals checks below simply fail
        // instead of throwing.
        String tidLow = tid != null ? tid.toLowerCase() : "";
        String nameLow = entry.getName() != null ? entry.getName().toLowerCase() : "";
        
        // Trainer chips are gold when the id starts with global_ or contains _x3_, purple
        // otherwise.
        if ("trainer_boost_chip".equals(tidLow) || (tid != null && tid.contains("_trainer_") && tid.contains("_chip_"))) {
            directTexPath = (tid != null && (tid.startsWith("global_") || tid.contains("_x3_"))) ? "textures/item/xp_chip_gold.png" : "textures/item/xp_chip_purple.png";
        } else if (tidLow.contains("xp_chip") || tidLow.contains("xp_booster") || tidLow.contains("booster") || 
                   nameLow.contains("puce d'xp") || nameLow.contains("puce d\u2019xp") || nameLow.contains("xp chip") || nameLow.contains("booster xp")) {
            // Generic XP chips choose global first, then the 1.5 markers, then 2x, and fall back
            // to gold, so a "global x2" chip is gold.
            if (tidLow.startsWith("global_") || nameLow.contains("global")) {
                directTexPath = "textures/item/xp_chip_gold.png";
            } else if (tidLow.contains("x1.5") || tidLow.contains("blue") || nameLow.contains("1.5") || nameLow.contains("x1.5")) {
                directTexPath = "textures/item/xp_chip_blue.png";
            } else if (tidLow.contains("x2") || tidLow.contains("purple") || nameLow.contains("x2") || nameLow.contains(" 2x")) {
                directTexPath = "textures/item/xp_chip_purple.png";
            } else {
                directTexPath = "textures/item/xp_chip_gold.png"; // Fallback
            }
        } else if (tid != null && (tid.equals("pet_egg_item") || tid.equals("pet_egg"))) {
            directTexPath = "textures/item/pet_egg_item.png";
        } else if (tid != null && tid.equals("cosmetics_case")) {
            directTexPath = "textures/item/cosmetics_case.png";
        } else if (tid != null && tid.equals("royal_cosmetic_case")) {
            directTexPath = "textures/item/royal_cosmetic_case.png";
        } else if (tid != null && tid.equals("music_chip_case")) {
            directTexPath = "textures/item/music_chip_case.png";
        } else if (tid != null && tid.equals("battle_music_chip_case")) {
            directTexPath = "textures/item/battle_music_chip_case.png";
        } else if (tid != null && (tid.equals("crate_key_default") || tid.equals("crate_key_normal") || tid.equals("default") || tid.equals("crate_key_defaults") || tid.equals("defaults"))) {
            // Several spellings of the default key id all share one texture.
            directTexPath = "textures/gui/casino/keys/normal_key.png";
        } else if (tid != null && tid.equals("crate_key_trainers_sprites")) {
            directTexPath = "textures/gui/casino/keys/trainer_key.png";
        } else if (tid != null && tid.equals("crate_key_special")) {
            directTexPath = "textures/gui/casino/keys/special_key.png";
        } else if (tid != null && tid.equals("crate_key_battles_music")) {
            directTexPath = "textures/gui/casino/keys/music_chip_key.png";
        } else if (tid != null && (tid.equals("crate_key_astral") || tid.equals("crate_key_cosmetics"))) {
            directTexPath = "textures/gui/casino/keys/key_cosmetics.png";
        } else if (tid != null && tid.equals("crate_key_pets")) {
            directTexPath = "textures/gui/casino/keys/key_pets.png";
        } else if (tid != null && (tid.equals("badge_case") || tid.equals("TPL_BADGE_CASE"))) {
            directTexPath = "textures/item/badge_case.png";
        } else if (tidLow.equals("crypto_key") || tidLow.contains("crypto_key") || nameLow.contains("crypto key") || nameLow.contains("clé crypto") || nameLow.contains("cle crypto")) {
            directTexPath = "textures/item/crypto_key.png";
        } else if (tidLow.equals("mysterious_chip") || tidLow.contains("mysterious_chip") || tidLow.equals("puce_mysterieuse") || nameLow.contains("puce mystérieuse") || nameLow.contains("puce mysterieuse") || nameLow.contains("mysterious chip")) {
            directTexPath = "textures/item/mysterious_chip.png";
        } else if (tidLow.startsWith("cheezy_usb") || tidLow.contains("usb") || nameLow.contains("clé usb") || nameLow.contains("cle usb")) {
            directTexPath = "textures/item/cheezy_usb.png";
        } else if (tidLow.equals("onyx_speaker") || tidLow.contains("speaker") || nameLow.contains("speaker")) {
            // Tested before the music rule, so an onyx_speaker id gets the speaker texture rather
            // than the music chip one.
            directTexPath = "textures/item/onyx_speaker.png";
        } else if (tidLow.contains("music_chip") || tidLow.startsWith("poketunes:") || tidLow.contains("music")) {
            // Any template id containing "music" lands here, including case ids not caught by the
            // exact matches above.
            directTexPath = "textures/item/music_chip.png";
        } else if (tidLow.startsWith("safari_instrument_") || tidLow.startsWith("instrument_") || "instrument".equalsIgnoreCase(entry.getSubType()) || "instrument_part".equalsIgnoreCase(entry.getSubType()) || "instrument_voucher".equalsIgnoreCase(entry.getSubType()) || nameLow.contains("piano") || nameLow.contains("flûte") || nameLow.contains("flute") || nameLow.contains("guitare") || nameLow.contains("guitar") || nameLow.contains("kalimba") || nameLow.contains("ocarina") || nameLow.contains("orgue") || nameLow.contains("organ") || nameLow.contains("harpe") || nameLow.contains("harp")) {
            // An entry that passes the instrument test but names no known instrument leaves the
            // path null and continues to the later icon sources.
            if (tidLow.contains("piano") || nameLow.contains("piano")) {
                directTexPath = "textures/item/instruments/piano.png";
            } else if (tidLow.contains("flute") || nameLow.contains("flûte") || nameLow.contains("flute")) {
                directTexPath = "textures/item/instruments/flute.png";
            } else if (tidLow.contains("guitar") || nameLow.contains("guitare") || nameLow.contains("guitar")) {
                directTexPath = "textures/item/instruments/guitar.png";
            } else if (tidLow.contains("kalimba") || nameLow.contains("kalimba")) {
                directTexPath = "textures/item/instruments/kalimba.png";
            } else if (tidLow.contains("ocarina") || nameLow.contains("ocarina")) {
                directTexPath = "textures/item/instruments/ocarina.png";
            } else if (tidLow.contains("organ") || tidLow.contains("orgue") || nameLow.contains("orgue") || nameLow.contains("organ")) {
                directTexPath = "textures/item/instruments/organ.png";
            } else if (tidLow.contains("harp") || tidLow.contains("harpe") || nameLow.contains("harpe") || nameLow.contains("harp")) {
                directTexPath = "textures/item/instruments/harp.png";
            }
        } else if (tidLow.equals("pokephone") || tidLow.contains("phone") || nameLow.contains("phone")) {
            directTexPath = "textures/item/pokephone.png";
        }
        }
        // Chosen textures are drawn 16 × 16 at 100 units forward so they sit in front of the card
        // backgrounds.
        if (directTexPath != null) {
            class_2960 tex = class_2960.method_60655("velneza", directTexPath);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 100);
            ctx.method_25290(tex, x, y, 0, 0, 16, 16, 16, 16);
            ctx.method_51448().method_22909();
            return;
        }

        // Handle weird asset:velneza:textures/... format
        if (entry.getMcItemId() != null && entry.getMcItemId().startsWith("asset:velneza:")) {
            // Any failure while parsing or drawing this path is ignored and the method moves on to
            // the registry lookup.
            try {
                String pathStr = entry.getMcItemId().substring("asset:velneza:".length());
                class_2960 tex = class_2960.method_60655("velneza", pathStr);
                // The resource is only drawn when it actually exists; it is drawn 24 × 24 and
                // shifted 4 px up and left so it fills the card's icon slot. A missing file draws
                // a fallback item stack instead.
                if (class_310.method_1551().method_1478().method_14486(tex).isPresent()) {
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(0, 0, 100);
                    ctx.method_25290(tex, x - 4, y - 4, 0, 0, 24, 24, 24, 24);
                    ctx.method_51448().method_22909();
                    return;
                } else {
                    // Fallback item if no texture found
                    ctx.method_51427(new class_1799(class_1802.field_8077), x - 4, y - 4);
                    return;
                }
            } catch (Exception e) {}
        }

        // Priority: actual Minecraft item icon if available
        if (entry.getMcItemId() != null && !entry.getMcItemId().isEmpty() && !entry.getMcItemId().equals("null")) {
            // Ids that fail to parse or resolve to class_1802.field_8162 fall through to the pet
            // and glyph fallbacks.
            class_2960 id = class_2960.method_12829(entry.getMcItemId());
            if (id != null) {
                class_1792 mcItem = class_7923.field_41178.method_10223(id);
                if (mcItem != class_1802.field_8162) {
                    ctx.method_51427(new class_1799(mcItem), x - 4, y - 4);
                    return;
                }
            }
        }

        // Fallback to Cubee texture if not available (but only if it looks like a pet)
        if (entry.getTemplateId() != null && entry.getTemplateId().startsWith("cubee_")) {
            // A cubee_ id becomes a pet texture path: "cubee_fire" resolves to
            // textures/gui/pets/fire_cubee.png.
            String typeName = entry.getTemplateId().replace("cubee_", "");
            class_2960 tex = class_2960.method_60655("velneza", "textures/gui/pets/" + typeName + "_cubee.png");
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 100);
            ctx.method_25290(tex, x, y, 0, 0, 16, 16, 16, 16);
            ctx.method_51448().method_22909();
            return;
        }

        // Fallback unicode symbol — more specific mapping
        String subT = entry.getSubType() != null ? entry.getSubType().toLowerCase(Locale.ROOT) : "";
        // Last resort: a glyph chosen by lowercased sub-type, using the same aliases as
        // subTypeLabel, with a default glyph for anything unlisted.
        String icon = switch (subT) {
            case "pet", "pets", "companion", "companions", "compagnon", "compagnons" -> "\uD83D\uDC3E";
            case "hat", "hats", "chapeau", "chapeaux" -> "\uD83C\uDFA9";
            case "corps", "body", "wings", "wing", "aile", "ailes" -> "\uD83D\uDC55";
            case "weapon", "weapons", "arme", "armes" -> "\u2694";
            case "tool", "tools", "outil", "outils" -> "\u26CF";
            case "particules", "particule", "particles", "particle", "trail", "trails", "trainer" -> "\uD83C\uDF1F";
            case "trainer_sprite", "trainer_sprites" -> "웃";
            case "skin" -> "\uD83D\uDC58";
            case "bundle", "bundles" -> "\uD83C\uDF81";
            case "special" -> "\u2B50";
            case "battle_chip" -> "\u2694";
            case "music_chip" -> "\uD83D\uDCBF";
            case "road_chip" -> "\uD83D\uDEF0";
            case "normal" -> "\u2699";
            default -> "\u25C8";
        };
        // The glyph takes the special colour for special entries and the rarity colour otherwise,
        // matching the card's left bar.
        boolean isSpecial = "special".equalsIgnoreCase(entry.getSubType());
        int iconCol = isSpecial ? COL_SPECIAL : entry.getRarity().color;
        ctx.method_51439(field_22787.field_1772, class_2561.method_43470(icon),
                x + 2, y + 4, applyAlpha(alpha, iconCol), false);
    }

    /** Tooltip popup pour un CARD hovré */
    private void renderTooltip(class_332 ctx, int mouseX, int mouseY, BackpackEntry entry) {
        // Builds the lines in order: name, rarity unless special, type, bound notice, a blank
        // spacer, the wrapped description and the quantity when above 1.
        List<String> lines = new ArrayList<>();
        lines.add(entry.getName());
        boolean isSpecial = "special".equalsIgnoreCase(entry.getSubType());
        if (!isSpecial) {
            lines.add((isEnglish() ? "Rarity: " : "Rareté : ") + entry.getRarity().getLabel());
        }
        lines.add((isEnglish() ? "Type: " : "Type : ") + subTypeLabel(entry.getSubType()));
        if (!entry.isTradable()) {
            lines.add(isEnglish() ? "§7Soulbound item" : "§7Item lié au joueur");
        }
        lines.add("");
        // Description wrappée
        String desc = entry.getDescription();
        if (desc != null && !desc.isEmpty()) {
            // Words are added until the line plus the next word would exceed 150 px; that word
            // then starts a new line. A single word wider than 150 px still gets its own line.
            String[] words = desc.split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                if (field_22787.field_1772.method_1727(line + w) > 150) {
                    lines.add(line.toString().trim());
                    line = new StringBuilder();
                }
                line.append(w).append(" ");
            }
            if (!line.isEmpty()) lines.add(line.toString().trim());
        }
        if (entry.getQuantity() > 1) {
            lines.add((isEnglish() ? "Qty: ×" : "Qté : ×") + entry.getQuantity());
        }

        int maxW = 0;
        for (String l : lines) {
            int lw = field_22787.field_1772.method_1727(l);
            if (lw > maxW) maxW = lw;
        }
        // Box size comes from the widest line plus 12 px and 10 px per line plus 8; five lines
        // give 58 px.
        int tW = maxW + 12;
        int tH = lines.size() * 10 + 8;
        // Opens 8 px below and right of the cursor but is pulled back so it stays 4 px inside the
        // screen's right and bottom edges.
        int tx = Math.min(mouseX + 8, this.field_22789 - tW - 4);
        int ty = Math.min(mouseY + 8, this.field_22790 - tH - 4);

        ctx.method_51448().method_22903();
        // Drawn 400 units forward, in front of the cards but behind the popups at 500.
        ctx.method_51448().method_46416(0, 0, 400);
        ctx.method_25294(tx, ty, tx + tW, ty + tH, 0xF00A0E1A);
        int borderColor = isSpecial ? COL_SPECIAL : entry.getRarity().color;
        drawBorder(ctx, tx, ty, tW, tH, borderColor);

        for (int i = 0; i < lines.size(); i++) {
            int lc = i == 0 ? COL_TEXT_PRI : (!isSpecial && i == 1) ? entry.getRarity().color : COL_TEXT_SEC;
            ctx.method_51439(field_22787.field_1772, class_2561.method_43470(lines.get(i)),
                    tx + 6, ty + 4 + i * 10, lc, false);
        }
        ctx.method_51448().method_22909();
    }

    /**
     * The thumb's length is the visible share of the list and its position the scroll fraction.
     * With 10 cards the list is 260 px in a 176 px area, so the thumb is (int)(176 * 176 / 260) =
     * 119 px and scrollOffset runs from 0 to 84.
     */
    private void renderScrollbar(class_332 ctx, int panelX, int contentTop, int contentBottom, float alpha) {
        int totalRows = (int) Math.ceil((double) displayedEntries.size() / CARDS_PER_ROW);
        int totalH    = totalRows * (CARD_H + CARD_GAP);
        int visibleH  = contentBottom - contentTop;
        // No scrollbar appears when every card fits, which also keeps the division in the scroll
        // fraction away from zero.
        if (totalH <= visibleH) return;

        int sbX = panelX + GUI_WIDTH - 6;
        int sbH = contentBottom - contentTop;

        float ratio = (float) visibleH / totalH;
        // A minimum of 20 px keeps the thumb clickable-sized for very long lists.
        int thumbH = Math.max(20, (int)(sbH * ratio));
        float scrollP = (float) scrollOffset / (totalH - visibleH);

        int thumbY = contentTop + (int)((sbH - thumbH) * scrollP);
        // Curseur de la scrollbar
        ctx.method_25294(sbX, thumbY, sbX + 4, thumbY + thumbH,
                applyAlpha(alpha, COL_ACCENT));
    }

    /**
     * Draws the 20 × 16 dressing button at guiLeft + 390, guiTop + 95 in the static layout;
     * method_25402 tests the same rectangle.
     */
    private void renderDressingButton(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        boolean hover = mx >= x && mx < x + 20 && my >= y && my < y + 16;
        int bgCol = hover ? applyAlpha(alpha, 0xFF2A4080) : applyAlpha(alpha, 0xFF1A2B42);
        ctx.method_25294(x, y, x + 20, y + 16, bgCol);
        drawBorder(ctx, x, y, 20, 16, applyAlpha(alpha, COL_BORDER));
        String icon = "\uD83D\uDC55";
        int iw = field_22787.field_1772.method_1727(icon);
        ctx.method_51433(field_22787.field_1772, icon, x + 10 - iw / 2, y + 4, applyAlpha(alpha, COL_TEXT_PRI), false);
    }

    private void renderLoadingState(class_332 ctx, int x, int y, float alpha) {
        String msg = isEnglish() ? "Loading..." : "Chargement...";
        int mw = field_22787.field_1772.method_1727(msg);
        // The offset reduces to x + 210 - mw / 2, centering the message on the panel's midline.
        ctx.method_51439(field_22787.field_1772, class_2561.method_43470(msg),
                x + (GUI_WIDTH - GUI_WIDTH/2) / 2 + GUI_WIDTH/4 - mw/2, y + 50,
                applyAlpha(alpha, COL_TEXT_SEC), false);
    }

    /**
     * Same centering as the loading message, 30 px below the list top, in red.
     */
    private void renderErrorState(class_332 ctx, int x, int y, float alpha) {
        String msg = isEnglish() ? "✗ Connection error" : "✗ Erreur de connexion";
        int mw = field_22787.field_1772.method_1727(msg);
        ctx.method_51439(field_22787.field_1772, class_2561.method_43470(msg),
                x + (GUI_WIDTH - GUI_WIDTH/2) / 2 + GUI_WIDTH/4 - mw/2, y + 30,
                applyAlpha(alpha, COL_RED), false);
    }

    /**
     * Same centering, 40 px below the list top, shown when filters or search leave no entries.
     */
    private void renderEmptyState(class_332 ctx, int x, int y, float alpha) {
        String msg = isEnglish() ? "No items found" : "Aucun élément trouvé";
        int mw = field_22787.field_1772.method_1727(msg);
        ctx.method_51439(field_22787.field_1772, class_2561.method_43470(msg),
                x + (GUI_WIDTH - GUI_WIDTH/2) / 2 + GUI_WIDTH/4 - mw/2, y + 40,
                applyAlpha(alpha, COL_TEXT_DIM), false);
    }

    /**
     * A 180 × 70 box centered on the panel with a dark overlay over the whole panel; the confirm
     * and cancel hit areas in method_25402 sit under its two labels.
     */
    private void renderConfirmPopup(class_332 ctx, int mouseX, int mouseY) {
        int pW = 180;
        int pH = 70;
        int pX = guiLeft + GUI_WIDTH / 2 - pW / 2;
        int pY = guiTop  + GUI_HEIGHT / 2 - pH / 2;

        // Overlay sombre
        ctx.method_25294(guiLeft, guiTop, guiLeft + GUI_WIDTH, guiTop + GUI_HEIGHT, 0xAA000000);
        ctx.method_25294(pX, pY, pX + pW, pY + pH, COL_BG_PANEL);
        drawBorder(ctx, pX, pY, pW, pH, COL_ACCENT);

        // Titre
        ctx.method_25300(field_22787.field_1772,
                isEnglish() ? "Confirm use?" : "Confirmer l'utilisation ?",
                pX + pW / 2, pY + 15, COL_TEXT_PRI);

        // Boutons
        ctx.method_25300(field_22787.field_1772, isEnglish() ? "§a[CONFIRM]" : "§a[CONFIRMER]", pX + pW / 4, pY + 45, 0xFFFFFFFF);
        ctx.method_25300(field_22787.field_1772, isEnglish() ? "§c[CANCEL]" : "§c[ANNULER]", pX + pW / 4 * 3, pY + 45, 0xFFFFFFFF);
    }

    /**
     * A 200 × 80 box shown when the server reports a boost already active; its left half resends
     * the use with force and its right half just closes the popup.
     */
    private void renderOverwritePopup(class_332 ctx, int mouseX, int mouseY) {
        int pW = 200;
        int pH = 80;
        int pX = guiLeft + GUI_WIDTH / 2 - pW / 2;
        int pY = guiTop  + GUI_HEIGHT / 2 - pH / 2;

        // Overlay
        ctx.method_25294(guiLeft, guiTop, guiLeft + GUI_WIDTH, guiTop + GUI_HEIGHT, 0xBB000000);
        ctx.method_25294(pX, pY, pX + pW, pY + pH, 0xFF1A1F2C);
        drawBorder(ctx, pX, pY, pW, pH, 0xFFFFCC00);

        ctx.method_25300(field_22787.field_1772,
                isEnglish() ? "§6Boost already active!" : "§6Boost déjà actif !",
                pX + pW / 2, pY + 12, 0xFFFFFFFF);

        ctx.method_25300(field_22787.field_1772,
                isEnglish() ? "§7Do you want to overwrite it?" : "§7Voulez-vous l'écraser ?",
                pX + pW / 2, pY + 25, 0xFFBBBBBB);

        // Boutons
        ctx.method_25300(field_22787.field_1772, isEnglish() ? "§a[OVERWRITE]" : "§a[ÉCRASER]", pX + pW / 4, pY + 55, 0xFFFFFFFF);
        ctx.method_25300(field_22787.field_1772, isEnglish() ? "§c[KEEP]" : "§c[GARDER]", pX + pW / 4 * 3, pY + 55, 0xFFFFFFFF);
    }

    // ════════════════════════════════════════════════
    //  LOGIQUE
    // ════════════════════════════════════════════════

    @Override
    public boolean method_25402(double dmx, double dmy, int button) {
        // Only button 0 is handled here; other buttons go straight to the superclass.
        if (button != 0) return super.method_25402(dmx, dmy, button);

        int mx = (int)dmx;
        int my = (int)dmy;

        // 1. Popups prioritaires
        if (showConfirmPopup) {
            // Confirm covers x from pX + 10 to pX + 90 and y from pY + 40 to pY + 60, with cancel
            // the next 80 px to the right; with guiLeft 217, pX is 217 + 210 - 90 = 337.
            int pW = 180, pH = 70;
            int pX = guiLeft + GUI_WIDTH / 2 - pW / 2;
            int pY = guiTop  + GUI_HEIGHT / 2 - pH / 2;
            if (mx >= pX + 10 && mx < pX + 90 && my >= pY + 40 && my < pY + 60) {
                executeUse(pendingAction);
                showConfirmPopup = false;
            } else if (mx >= pX + 90 && mx < pX + 170 && my >= pY + 40 && my < pY + 60) {
                showConfirmPopup = false;
            }
            // Any click while a popup is open is consumed, even outside it, so nothing behind the
            // popup reacts.
            return true;
        }

        if (showOverwritePopup) {
            int pW = 200, pH = 80;
            int pX = guiLeft + GUI_WIDTH / 2 - pW / 2;
            int pY = guiTop  + GUI_HEIGHT / 2 - pH / 2;
            if (mx >= pX + 10 && mx < pX + 100 && my >= pY + 50 && my < pY + 70) {
                executeUseForce(pendingAction);
                showOverwritePopup = false;
            } else if (mx >= pX + 100 && mx < pX + 190 && my >= pY + 50 && my < pY + 70) {
                showOverwritePopup = false;
            }
            return true;
        }

        // 2. Onglets principaux
        int tabY = guiTop + HEADER_HEIGHT;
        // Tab hit testing repeats the width and index formula from renderTabs.
        if (my >= tabY && my < tabY + TAB_HEIGHT) {
            int tabW = GUI_WIDTH / BackpackCategory.values().length;
            for (BackpackCategory cat : BackpackCategory.values()) {
                int tx = guiLeft + cat.getIndex() * tabW;
                if (mx >= tx && mx < tx + tabW) {
                    activeTab = cat;
                    // The sub-filter goes back to "all" because the previous key may not exist in
                    // the new tab.
                    activeSubFilter = "all";
                    refreshEntries(true);
                    return true;
                }
            }
        }

        // 3. Sous-filtres
        int subY = guiTop + HEADER_HEIGHT + TAB_HEIGHT + 2;
        // The band is 16 px high starting 2 px below the tabs, matching renderSubFilters.
        if (my >= subY && my < subY + 16) {
            String[] filters = getSubFilters();
            int fW = (GUI_WIDTH - 16) / filters.length;
            for (int i = 0; i < filters.length; i++) {
                int fx = guiLeft + 8 + i * fW;
                if (mx >= fx && mx < fx + fW) {
                    activeSubFilter = filters[i];
                    refreshEntries(true);
                    return true;
                }
            }
        }

        // 4. Bouton Dressing
        int hBtnX = guiLeft + GUI_WIDTH - 30, hBtnY = guiTop + 95;
        if (mx >= hBtnX && mx < hBtnX + 20 && my >= hBtnY && my < hBtnY + 16) {
            // Opening the dressing screen is queued through execute, so the switch happens after
            // this click handler returns.
            class_310.method_1551().execute(() -> field_22787.method_1507(new DressingScreen()));
            return true;
        }

        // The copy button rectangle: guiLeft + 386, guiTop + 186, 24 × 16 px.
        int copyBtnX = guiLeft + GUI_WIDTH / 2 + 10 + 166;
        int copyBtnY = guiTop + 186;
        if (mx >= copyBtnX && mx < copyBtnX + 24 && my >= copyBtnY && my < copyBtnY + 16) {
            copyCurrentTeam();
            return true;
        }

        // 5. ENTRIES (CARTES)
        int cTop = guiTop + CONTENT_TOP_OFFSET + 32;
        // The click band ends at guiTop + 272, 8 px above the panel bottom.
        int cBot = guiTop + GUI_HEIGHT - CONTENT_PADDING;
        // Only button areas react; the card loop never returns on a plain card click, so such
        // clicks fall through to the superclass.
        if (my >= cTop && my <= cBot) {
            for (int i = 0; i < displayedEntries.size() && i < cardBounds.size(); i++) {
                CardBounds cb = cardBounds.get(i);
                int cy = cb.y - scrollOffset;
                BackpackEntry e = displayedEntries.get(i);
                
                boolean speakerEntry = "onyx_speaker".equalsIgnoreCase(e.getTemplateId())
                    || (e.getName() != null && e.getName().toLowerCase().contains("speaker"));
                // Same gate as hasButton in renderCard: locked entries are skipped unless they are
                // speakers, and non-equippable entries are skipped.
                if ((e.isLocked() && !speakerEntry) || !e.isEquippable()) continue;
                
                boolean isCosmetic = activeTab == BackpackCategory.COSMETICS || activeTab == BackpackCategory.MUSIC_DISC;
                int btnW = speakerEntry ? 44 : (isEnglish() || isCosmetic ? 30 : 44);
                int btnH = 14;
                // Here the 14 px shift applies to every bound entry; a click can only land on the
                // button while the card is hovered, which is when renderCard applies it too.
                int extraShift = !e.isTradable() ? 14 : 0;
                int btnX = cb.x + CARD_W - btnW - 4 - extraShift;
                int btnY = cy + (CARD_H - btnH) / 2;
                
                // Music chips get a play area left of the action button, tested before the button
                // itself.
                if (activeTab == BackpackCategory.MUSIC_DISC) {
                    int playW = 20;
                    int playH = 14;
                    int playX = btnX - playW - 8;
                    int playY = cy + (CARD_H - playH) / 2;
                    if (mx >= playX && mx < playX + playW && my >= playY && my < playY + playH) {
                        String playId = (e.getMcItemId() != null && !e.getMcItemId().isEmpty() && !e.getMcItemId().equals("null"))
                                    ? e.getMcItemId() 
                                    : e.getTemplateId();
                                    
                        if (playId != null) {
                            // Clicking the chip that is playing stops all sounds; any other chip
                            // first stops everything, then starts its own sound, so at most one
                            // chip plays from this screen.
                            if (playId.equals(currentlyPlayingSound)) {
                                SoundManager.stopSounds();
                                currentlyPlayingSound = null;
                            } else {
                                SoundManager.stopSounds();
                                SoundManager.playById(playId, 1.0f, "ONE_SHOT", 0.0f, 0.0f);
                                currentlyPlayingSound = playId;
                            }
                        }
                        return true;
                    }
                }
                
                if (mx >= btnX && mx < btnX + btnW && my >= btnY && my < btnY + btnH) {
                    // Cosmetic and music tabs send an equip or unequip request for the entry's id,
                    // redraw at once and ask the backend for the inventory so the toggle state
                    // refreshes.
                    if (isCosmetic) {
                        if (e.isEquippedCosmetic()) {
                            ItemManager.get().requestUnequipCosmetic(e.getId());
                        } else {
                            ItemManager.get().requestEquipCosmetic(e.getId());
                        }
                        refreshEntries();
                        ItemBackendClient.get().fetchInventory();
                    } else {
                        String tid = e.getTemplateId();
                        // Phones, badge cases and speakers, recognised by template id or by name,
                        // skip the confirmation and are used immediately.
                        boolean isDirectUse = "pokephone".equals(tid) 
                            || "badge_case".equals(tid) 
                            || "onyx_speaker".equals(tid)
                            || (tid != null && tid.toLowerCase().contains("phone")) 
                            || (tid != null && tid.toLowerCase().contains("speaker"))
                            || (e.getName() != null && e.getName().toLowerCase().contains("phone"))
                            || (e.getName() != null && e.getName().toLowerCase().contains("speaker"));
                        if (isDirectUse) {
                            executeUse(e); 
                        } else {
                            // Everything else waits in pendingAction behind the confirm popup.
                            pendingAction = e;
                            showConfirmPopup = true;
                        }
                    }
                    return true;
                }

            }
        }

        return super.method_25402(dmx, dmy, button);
    }

    /**
     * Dispatches by entry: phones and badge cases open their screens, speakers are placed or
     * stored after checking the session, and everything else is sent to the backpack API with no
     * parameters. Results update local data, boosts and chat messages.
     */
    private void executeUse(BackpackEntry entry) {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        
        String tid = entry.getTemplateId();
        // The phone screen replaces this one on the next queued task; nothing is sent to the
        // server.
        if ("pokephone".equals(tid) || (tid != null && tid.toLowerCase().contains("phone")) || (entry.getName() != null && entry.getName().toLowerCase().contains("phone"))) {
            class_310.method_1551().execute(() -> {
                field_22787.method_1507(new ModernLeaguePhoneScreen());
            });
            return; // Ne pas fermer l'app
        }

        // Badge cases open the league menu on page 0.
        if ("badge_case".equals(entry.getTemplateId()) || "TPL_BADGE_CASE".equals(entry.getTemplateId()) || (entry.getTemplateId() != null && entry.getTemplateId().toLowerCase().contains("badge_case"))) {
            class_310.method_1551().execute(() -> {
                field_22787.method_1507(new LeagueMenuScreen(0));
            });
            return; // Ne pas fermer l'app
        }

        // Speakers need a ready session context because placement is tied to the current instance
        // type and number.
        if ("onyx_speaker".equals(entry.getTemplateId()) || (entry.getName() != null && entry.getName().toLowerCase().contains("speaker"))) {
            if (!SessionManager.isContextReady()) {
                field_22787.field_1724.method_7353(class_2561.method_43470(isEnglish()
                        ? "§eSynchronizing the current VelneZa instance before using the speaker…"
                        : "§eSynchronisation de l’instance VelneZa actuelle avant d’utiliser l’enceinte…"), true);
                // Waits at most 12 seconds for the session sync; back on the client thread, a
                // valid ready session re-runs executeUse for the same entry, and any failure or
                // timeout shows a retry message.
                SessionManager.syncSessionFuture()
                        .orTimeout(12L, TimeUnit.SECONDS)
                        .whenComplete((valid, error) -> field_22787.execute(() -> {
                            if (error == null && Boolean.TRUE.equals(valid)
                                    && SessionManager.isContextReady()) {
                                executeUse(entry);
                            } else if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_7353(class_2561.method_43470(isEnglish()
                                        ? "§cThe VelneZa instance could not be authenticated. Please retry in a few seconds."
                                        : "§cL’instance VelneZa n’a pas pu être authentifiée. Réessayez dans quelques secondes."), true);
                            }
                        }));
                return;
            }
            // A placed speaker is taken back instead of placing a second one.
            if (hasPlayerPlacedSpeaker()) {
                String pUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
                String speakerId = null;
                // Uses the first cached speaker owned by this player; when the cache has none, the
                // server's list of the player's speakers is asked and the first one returned is
                // retrieved.
                for (WorldObjectData wo : WorldObjectCache.all()) {
                    if (("onyx_speaker".equalsIgnoreCase(wo.objectId) || "onyx_speaker".equalsIgnoreCase(wo.type) || "onyx_speaker".equalsIgnoreCase(wo.name))
                            && wo.playerUuid != null && wo.playerUuid.replace("-", "").equalsIgnoreCase(pUuid)) {
                        speakerId = wo.id;
                        break;
                    }
                }
                if (speakerId != null) {
                    SpeakerItemHandler.retrieveSpeaker(field_22787.field_1724, speakerId);
                } else {
                    // Si non trouvée localement, tenter api
                    SpeakerApi.mine(false, r -> {
                        if (r.has("speakers") && r.getAsJsonArray("speakers").size() > 0) {
                            String sid = r.getAsJsonArray("speakers").get(0).getAsJsonObject().get("speaker_id").getAsString();
                            SpeakerItemHandler.retrieveSpeaker(field_22787.field_1724, sid);
                        }
                    });
                }
                // Redraws immediately with local data; the retrieval outcome arrives
                // asynchronously.
                refreshEntries();
                return;
            }
            JsonObject posParams = new JsonObject();
            // Block coordinates plus 0.5 put the speaker in the center of the player's block
            // column; the raw block y is sent unchanged.
            posParams.addProperty("x", field_22787.field_1724.method_31477() + 0.5);
            posParams.addProperty("y", field_22787.field_1724.method_31478());
            posParams.addProperty("z", field_22787.field_1724.method_31479() + 0.5);
            posParams.addProperty("yaw", field_22787.field_1724.method_36454());
            posParams.addProperty("dimension", field_22787.field_1724.method_37908().method_27983().method_29177().toString());
            posParams.addProperty("instance_type", SessionManager.getCurrentInstanceType());
            posParams.addProperty("instance_number", SessionManager.getCurrentInstanceNumber());
            BackpackApiClient.getInstance().useEntry(
                field_22787.field_1724.method_5845(),
                entry.getId(),
                posParams,
                res -> {
                    // A missing or false "success" counts as failure, and the "error" code from
                    // the response, or SPEAKER_USE_FAILED, is shown in red.
                    boolean success = res.has("success") && res.get("success").getAsBoolean();
                    if (success) {
                        SpeakerPlaybackManager.applyAuthoritativeResponse(res);
                        dataManager.loadForPlayer(field_22787.field_1724.method_5845());
                        PhoneDataManager.forceSync();
                        refreshEntries();

                        // A response without an action is treated as a placement.
                        String action = res.has("action") ? res.get("action").getAsString() : "placed";
                        if ("retrieved".equalsIgnoreCase(action)) {
                            if (res.has("world_object_id")) {
                                // Removes the stored object from the local cache by the returned
                                // id and refreshes the renderer so it disappears without waiting
                                // for a zone fetch.
                                WorldObjectCache.remove(res.get("world_object_id").getAsString());
                            }
                            WorldObjectRenderer.forceLocalCacheRefresh();
                            field_22787.field_1724.method_7353(class_2561.method_43470(isEnglish()
                                ? "§a✓ Onyx Speaker stored in your Backpack."
                                : "§a✓ Onyx Speaker rangée dans votre sac."), true);
                        } else {
                            field_22787.field_1724.method_7353(class_2561.method_43470(isEnglish()
                                ? "§a✓ Onyx Speaker placed in this instance."
                                : "§a✓ Onyx Speaker posée dans cette instance."), true);
                            // After a placement, objects within an 80-block radius of the player
                            // are fetched and merged into the cache so the new speaker shows up.
                            VelneZaMod.getWorldObjectRestClient()
                                    .fetchZone(field_22787.field_1724.method_37908().method_27983().method_29177().toString(),
                                    field_22787.field_1724.method_23317(), field_22787.field_1724.method_23318(),
                                    field_22787.field_1724.method_23321(), 80.0)
                                    .thenAccept(WorldObjectCache::putAll);
                        }
                    } else if (field_22787.field_1724 != null) {
                        String code = res.has("error") ? res.get("error").getAsString() : "SPEAKER_USE_FAILED";
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c" + code), true);
                    }
                },
                err -> {
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c" + err), true);
                    }
                }
            );
            return;
        }

        // Generic use with no parameters; a boost that is already active comes back as a failure
        // status, which opens the overwrite popup.
        BackpackApiClient.getInstance().useEntry(field_22787.field_1724.method_5845(), entry.getId(), null,
        res -> {
            boolean success = res.has("success") && res.get("success").getAsBoolean();
            if (success) {
                // Instrument equip responses carry an "equipment" object that is applied right
                // away.
                if (res.has("equipment") && res.get("equipment").isJsonObject()) {
                    InstrumentEquipmentClient.apply(res.getAsJsonObject("equipment"));
                }
                dataManager.loadForPlayer(field_22787.field_1724.method_5845());

                // Each boost handler returns early when its key is absent, so all three can run on
                // every response.
                applyBoostResponse(res);
                applyGlobalBoostResponse(res);
                applyTrainerBoostResponse(res);

                PhoneDataManager.forceSync(true);
                refreshEntries();

                // Priorité : message_fr / message_en selon la langue du joueur
                if (res.has(isEnglish() ? "message_en" : "message_fr") && field_22787.field_1724 != null) {
                    // The message in the player's language wins, then "broadcast", then "message";
                    // when none is present nothing is printed.
                    field_22787.field_1724.method_7353(class_2561.method_43470(
                            res.get(isEnglish() ? "message_en" : "message_fr").getAsString()), false);
                } else if (res.has("broadcast") && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470(
                            res.get("broadcast").getAsString()), false);
                } else if (res.has("message") && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470(
                            res.get("message").getAsString()), false);
                }
            } else {
                // Gestion spéciale AlreadyActive pour les Puces d'XP (Classic) ou Perso Trainer (Moderne)
                String status = res.has("status") ? res.get("status").getAsString() : "";
                // The popup is offered only for already_active XP chips or for
                // trainer_personal_already_active; other failures print the localized or generic
                // message in red.
                boolean isXP = (entry.getTemplateId().contains("xp_chip") && "already_active".equals(status));
                boolean isTrainerOverwrite = "trainer_personal_already_active".equals(status);
                if (isXP || isTrainerOverwrite) {
                    // pendingAction still holds the entry set by the confirm popup, which the
                    // overwrite button passes to executeUseForce.
                    showOverwritePopup = true;
                } else {
                    if (res.has(isEnglish() ? "message_en" : "message_fr") && field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c" +
                                res.get(isEnglish() ? "message_en" : "message_fr").getAsString()), false);
                    } else if (res.has("message") && field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§c" +
                                res.get("message").getAsString()), false);
                    }
                }
            }
        },
        err -> {
            // Network or server failures only print a localized red chat line; the data is not
            // reloaded.
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(isEnglish() ? "§cServer error when using the item." : "§cErreur serveur lors de l'utilisation de l'objet."), false);
            }
        });
    }

    /**
     * Repeats the generic use with force set to true, then refreshes data and boosts like a normal
     * use.
     */
    private void executeUseForce(BackpackEntry entry) {
        if (field_22787 == null || field_22787.field_1724 == null) return;

        JsonObject params = new JsonObject();
        params.addProperty("force", true);

        BackpackApiClient.getInstance().useEntry(field_22787.field_1724.method_5845(), entry.getId(), params,
        res -> {
            boolean success = res.has("success") && res.get("success").getAsBoolean();
            if (success) {
                dataManager.loadForPlayer(field_22787.field_1724.method_5845());

                applyBoostResponse(res);
                applyGlobalBoostResponse(res);
                applyTrainerBoostResponse(res);

                PhoneDataManager.forceSync(true);
                refreshEntries();

                // Messages fall back from the player's language to the other language, then
                // broadcast, then message, skipping JSON nulls; failures follow the same chain
                // without broadcast.
                String preferred = isEnglish() ? "message_en" : "message_fr";
                String fallback = isEnglish() ? "message_fr" : "message_en";
                String msg = null;
                if (res.has(preferred) && !res.get(preferred).isJsonNull()) msg = res.get(preferred).getAsString();
                else if (res.has(fallback) && !res.get(fallback).isJsonNull()) msg = res.get(fallback).getAsString();
                else if (res.has("broadcast") && !res.get("broadcast").isJsonNull()) msg = res.get("broadcast").getAsString();
                else if (res.has("message") && !res.get("message").isJsonNull()) msg = res.get("message").getAsString();
                if (msg != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            } else if (field_22787.field_1724 != null) {
                String preferred = isEnglish() ? "message_en" : "message_fr";
                String fallback = isEnglish() ? "message_fr" : "message_en";
                String errMsg = null;
                if (res.has(preferred) && !res.get(preferred).isJsonNull()) errMsg = res.get(preferred).getAsString();
                else if (res.has(fallback) && !res.get(fallback).isJsonNull()) errMsg = res.get(fallback).getAsString();
                else if (res.has("message") && !res.get("message").isJsonNull()) errMsg = res.get("message").getAsString();
                if (errMsg != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470("§c" + errMsg), false);
                }
            }
        },
        err -> {
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470(isEnglish() ? "§cServer error when overwriting boost." : "§cErreur serveur lors de l'écrasement du boost."), false);
            }
        });
    }

    /**
     * Pushes the personal boost multiplier and remaining seconds into the phone state; a malformed
     * object is ignored.
     */
    private void applyBoostResponse(JsonObject res) {
        if (res == null || !res.has("active_boost") || res.get("active_boost").isJsonNull()) return;
        try {
            JsonObject boost = res.getAsJsonObject("active_boost");
            PhoneDataManager.applyActiveBoost(
                boost.get("multiplier").getAsDouble(),
                boost.get("seconds_left").getAsInt()
            );
        } catch (Exception ignored) {}
    }

    /**
     * Applies a server-wide boost and shows its announcement. A blank activated_by falls back to
     * the local player's name, and duration_seconds falls back to seconds_left. Any parsing error
     * skips the rest silently.
     */
    private void applyGlobalBoostResponse(JsonObject res) {
        if (res == null || !res.has("global_boost") || res.get("global_boost").isJsonNull()) return;
        try {
            JsonObject boost = res.getAsJsonObject("global_boost");
            String actBy = boost.has("activated_by") ? boost.get("activated_by").getAsString() : "";
            if (actBy.isBlank() && field_22787 != null && field_22787.field_1724 != null) {
                actBy = field_22787.field_1724.method_5477().getString();
            }
            PhoneDataManager.applyGlobalBoost(
                boost.get("multiplier").getAsDouble(),
                boost.get("seconds_left").getAsInt(),
                actBy
            );

            GlobalXpBoostAnnouncementHud.show(
                boost.has("activation_id") ? boost.get("activation_id").getAsString() : "",
                actBy,
                boost.get("multiplier").getAsDouble(),
                boost.has("duration_seconds") ? boost.get("duration_seconds").getAsInt() : boost.get("seconds_left").getAsInt());
        } catch (Exception ignored) {}
    }

    /**
     * Handles the trainer global and personal boosts independently; a RuntimeException while
     * reading either one ends the method without a message.
     */
    private void applyTrainerBoostResponse(JsonObject res) {
        if (res == null) return;
        try {
            if (res.has("trainer_global_boost") && res.get("trainer_global_boost").isJsonObject()) {
                JsonObject b = res.getAsJsonObject("trainer_global_boost");
                PhoneDataManager.applyTrainerGlobalBoost(b);
                String actBy = b.has("activated_by") ? b.get("activated_by").getAsString() : "";
                if (actBy.isBlank() && field_22787 != null && field_22787.field_1724 != null) {
                    actBy = field_22787.field_1724.method_5477().getString();
                }
                String activationId = b.has("activation_id") ? b.get("activation_id").getAsString() : "";
                // When the fields are missing, the announcement defaults to scope ALL and
                // multiplier 2.0.
                String scope = b.has("scope") ? b.get("scope").getAsString() : "ALL";
                double mult = b.has("multiplier") ? b.get("multiplier").getAsDouble() : 2.0;
                // Duration prefers duration_seconds, then seconds_left, and uses 1800 seconds when
                // both are absent.
                int duration = b.has("duration_seconds") ? b.get("duration_seconds").getAsInt() : (b.has("seconds_left") ? b.get("seconds_left").getAsInt() : 1800);
                GlobalXpBoostAnnouncementHud.showTrainer(activationId, actBy, scope, mult, duration);
            }
            if (res.has("trainer_personal_boost") && res.get("trainer_personal_boost").isJsonObject()) {
                PhoneDataManager.applyTrainerPersonalBoost(res.getAsJsonObject("trainer_personal_boost"));
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Wheel input only adds velocity, 12 px per unit of vs with the sign inverted; the render loop
     * turns it into movement.
     */
    @Override
    public boolean method_25401(double mx, double my, double hs, double vs) {
        if (!showConfirmPopup && !showOverwritePopup) {
            scrollVelocity -= (float) vs * 12f;
            return true;
        }
        // While a popup is open the wheel is not consumed and the list does not move.
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // keyCode 256 closes the confirm popup first, then the overwrite popup, and only when
        // neither is open closes the screen through method_25419 so the listeners and sound are
        // cleaned up.
        if (keyCode == 256) {
            if (showConfirmPopup)   { showConfirmPopup = false;   return true; }
            if (showOverwritePopup) { showOverwritePopup = false;  return true; }
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Keeps scrollOffset within 0 and the overflow of the list plus its 32 px header over the 208
     * px area: 10 entries give 10 * 26 + 32 = 292, so the limit is 84.
     */
    private void clampScroll() {
        int totalRows = (int) Math.ceil((double) displayedEntries.size() / CARDS_PER_ROW);
        int itemStep  = CARD_H + CARD_GAP;
        int totalH    = totalRows * itemStep + 32;
        int visibleH  = GUI_HEIGHT - CONTENT_TOP_OFFSET - CONTENT_PADDING;
        int maxScroll = Math.max(0, totalH - visibleH);
        // An empty or short list gives a limit of 0, pinning the scroll to the top.
        scrollOffset  = class_3532.method_15340(scrollOffset, 0, maxScroll);
    }

    @Override
    public boolean method_25421() { return false; }

    // ════════════════════════════════════════════════
    //  HELPERS
    // ════════════════════════════════════════════════

    private void drawRoundPanel(class_332 ctx, int x, int y, int w, int h, int col, float alpha) {
        // Fills a plain rectangle with the faded colour; no corner rounding happens here.
        ctx.method_25294(x, y, x + w, y + h, applyAlpha(alpha, col));
    }

    private void drawBorderGlow(class_332 ctx, int x, int y, int w, int h, BackpackCategory tab, float alpha) {
        // The outline takes the active tab's start colour at 60 % of the panel alpha, so the frame
        // changes colour with the tab.
        int c = applyAlpha(alpha * 0.6f, tab.getColorStart());
        ctx.method_25294(x, y, x + w, y + 1, c);
        ctx.method_25294(x, y + h - 1, x + w, y + h, c);
        ctx.method_25294(x, y, x + 1, y + h, c);
        ctx.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    /**
     * Four one-pixel edges drawn as filled rectangles; the corners are painted twice.
     */
    private void drawBorder(class_332 ctx, int x, int y, int w, int h, int col) {
        ctx.method_25294(x, y, x + w, y + 1, col);
        ctx.method_25294(x, y + h - 1, x + w, y + h, col);
        ctx.method_25294(x, y, x + 1, y + h, col);
        ctx.method_25294(x + w - 1, y, x + w, y + h, col);
    }

    private int applyAlpha(float alpha, int color) {
        // Alpha 1.0 gives 0xFF, alpha 0.5 gives (int)127.5 = 0x7F; the colour's own alpha byte is
        // discarded.
        int a = (int)(alpha * 255);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    private float easeOutCubic(float x) {
        // Rises quickly and levels off: 0.25 maps to about 0.58, 0.5 to 0.875 and 1 to 1.
        return 1 - (float) Math.pow(1 - x, 3);
    }

    /**
     * Returns the text unchanged when no client exists or it already fits; otherwise characters
     * are removed from the end until the text plus "..." fits, reaching "..." alone in the worst
     * case.
     */
    private String truncate(String s, int maxW) {
        if (field_22787 == null) return s;
        if (field_22787.field_1772.method_1727(s) > maxW) {
            String t = s;
            while (field_22787.field_1772.method_1727(t + "...") > maxW && t.length() > 0) t = t.substring(0, t.length() - 1);
            return t + "...";
        }
        return s;
    }

    /**
     * Maps sub-type keys and their aliases to English or French labels; null gives "Unknown" and
     * an unknown key is shown as it is.
     */
    private String subTypeLabel(String sub) {
        if (sub == null) return "Unknown";
        boolean isEn = isEnglish();
        return switch (sub.toLowerCase(Locale.ROOT)) {
            case "normal"       -> isEn ? "Normal" : "Normal";
            case "collectible"  -> isEn ? "Collectible" : "Récupérable";
            case "special"      -> isEn ? "Special" : "Spécial";
            case "skin"         -> isEn ? "Skin" : "Skin";
            case "pet", "pets", "companion", "companions", "compagnon", "compagnons" -> isEn ? "Pet" : "Pet";
            case "hat", "hats", "chapeau", "chapeaux" -> isEn ? "Hat" : "Chapeau";
            case "corps", "body", "wings", "wing", "aile", "ailes" -> isEn ? "Wings/Body" : "Corps";
            case "weapon", "weapons", "arme", "armes" -> isEn ? "Weapon" : "Arme";
            case "tool", "tools", "outil", "outils" -> isEn ? "Tool" : "Outil";
            case "particules", "particule", "particles", "particle", "trail", "trails", "trainer" -> isEn ? "Particle" : "Particule";
            case "trainer_sprite", "trainer_sprites" -> isEn ? "Trainer Sprite" : "Sprite Dresseur";
            case "bundle", "bundles" -> isEn ? "Bundle" : "Pack";
            case "battle_chip"  -> "Battle-Chip";
            case "music_chip"   -> "Music-Chip";
            case "road_chip"    -> "Road-Chip";
            default             -> sub;
        };
    }

    // Structs
    private static class CardBounds {
        /**
         * Unscrolled top-left corner of one card; width and height come from CARD_W and CARD_H.
         */
        final int x, y;
        CardBounds(int x, int y) { this.x = x; this.y = y; }
    }

    // Traduction des noms d'espèces brutes via les clés Cobblemon
    private String translateSpecies(String species) {
        // Lowercases and strips everything except a-z, 0-9 and underscore, so "Mr. Mime" looks up
        // cobblemon.species.mrmime.
        String clean = species.toLowerCase().replaceAll("[^a-z0-9_]", "");
        String key = "cobblemon.species." + clean;
        // When no translation key exists, the raw name is capitalised: "PIKACHU" becomes
        // "Pikachu"; an empty name is returned as it is.
        if (class_1074.method_4663(key)) {
            return class_1074.method_4662(key);
        }
        // Fallback: Capitaliser la première lettre
        if (species.length() > 0) {
            return species.substring(0, 1).toUpperCase() + species.substring(1).toLowerCase();
        }
        return species;
    }

    /**
     * Delegates layout and drawing to PokemonTeamView, passing the screen size so it can keep the
     * box on screen.
     */
    private void renderTeamSlotTooltip(class_332 ctx, int mx, int my, PokeventCobblemonBridge.PartyPokemon p) {
        PokemonTeamView.Mon mon = PokemonTeamView.fromPartyPokemon(p);
        PokemonTeamView.renderTooltip(ctx, field_22787.field_1772, this.field_22789, this.field_22790, mx, my, PokemonTeamView.tooltipLines(mon));
    }

    /**
     * Read on every call, so labels follow a language change while the screen is open.
     */
    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
