/*
 * Runs a client-side crate browser inside one centred 460×265 panel, and the State field picks the
 * page: a grouped library of crate cards, a crate detail page, the loot pool with per-item odds,
 * the spinning reel, or the reward inventory. method_25426 rebuilds the buttons for the current
 * page and is called again after almost every state or data change, while method_25420 draws the
 * page from the same fields. Balance, crate list, loot pool and inventory arrive through
 * asynchronous PokeventCrateCache and BackendSync callbacks, which hop back with execute before
 * touching screen fields. Opening a crate asks the backend for the reel and the winning index
 * first, and the animation only eases towards that index. Icon textures, item stacks, pet
 * previews, the library layout and top-reward summaries sit in static caches that every instance
 * shares.
 */
package net.velneza.pokevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.gui.CosmeticRewardPreviewScreen;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.dressing.gui.TrainerSpritePreviewScreen;
import net.velneza.items.ItemBackendClient;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.velneza.sound.SoundManager;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Crate screen: crate library, crate details, loot pool with drop rates, spinning reel and
 * crate inventory. Crates are opened by the backend; the reel stops on the won item.
 */
@Environment(EnvType.CLIENT)
public class PokeventCrateScreen extends class_437 {

    // ── Page states ─────────────────────────────────────────────────────────────
    private enum State { LIBRARY, MAIN, SPINNING, INVENTORY, LOOTPOOL }
    /**
     * Starts on LIBRARY. method_25426 forces LIBRARY again whenever no crate is selected, unless
     * the page is INVENTORY, which is how the global inventory can be shown without a selected
     * crate.
     */
    private State state = State.LIBRARY;

    // ── Dimensions ──────────────────────────────────────────────────────────────
    private static final int PANEL_W = 460;
    /**
     * The panel is centred, so its left edge is half the screen width minus 230. A screen 854 wide
     * gives px = 427 - 230 = 197, and the panel's right edge sits at 657.
     */
    private static final int PANEL_H = 265;
    private static final int CARD_W  = 132;
    private static final int CARD_H  = 92;
    /**
     * Left x of a library card column, with 12 px between cards. With px = 197, column 2 starts at
     * 197 + 20 + 2 × 144 = 505. Three columns end at px + 440, which leaves a 20 px margin on the
     * 460 px panel.
     */
    private static int getCardX(int col, int px) { return px + 20 + col * (CARD_W + 12); }

    // ── Palette ─────────────────────────────────────────────────────────────────
    private static final int C_PANEL_TOP   = 0xFA1A1E29; // dark slate
    private static final int C_PANEL_BOT   = 0xFA0D0F15; // darker slate
    private static final int C_ACCENT      = 0xFFFFB000; // gold accent
    private static final int C_BORDER      = 0x55FFFFFF; // translucent white
    private static final int C_BORDER_DIM  = 0x22FFFFFF; // soft subtle border
    private static final int C_WHITE       = 0xFFF4F4F9;
    private static final int C_GOLD        = 0xFFFFD700;
    private static final int C_GREY        = 0xFF8A8F9E;

    // ── Data for Selected Crate ─────────────────────────────────────────────────
    private BackendSync.CrateInfo selectedCrate = null;

    // ── Data for Crate Library ──────────────────────────────────────────────────
    private final List<BackendSync.CrateInfo> activeCrates = new ArrayList<>();

    /**
     * Key category → owned key count, filled from the backend's category_keys map.
     * Lookups go through {@link #keysOwnedFor}.
     */
    private final Map<String, Integer> categoryKeys = new HashMap<>();

    // Scrolling and sizing for Library view
    private int libraryScrollOffset = 0;
    /**
     * Set while an active-crates request is in flight, so repeated init calls start only one
     * request. The error path clears it on the client thread so that a later init can retry.
     */
    private boolean loadingCrates = false;

    /** Number of names that still fit on one line before the top drops split over two lines. */
    private static final int TOP_DROPS_PER_LINE = 3;

    /**
     * Crate-id → its 2-line top-rewards summary, computed once per crate from the loaded
     * lootpool. Cleared whenever the crate-source snapshot changes ({@link #clearTopRewardsCache()}).
     */
    private static final Map<String, String[]> TOP_REWARDS_CACHE = new ConcurrentHashMap<>();

    /** Drops the computed top-drops summaries — chained to the crate-source invalidation. */
    public static void clearTopRewardsCache() { TOP_REWARDS_CACHE.clear(); }

    // Built once, rebuilt only when the crate source snapshot changes (chained below) — never per-frame.
    private static volatile List<LibraryLayoutElement> cachedLayout = null;
    /**
     * Nulling the field makes the next getOrBuildLibraryLayout rebuild from the current
     * activeCrates. The static block right after this registers one listener with
     * PokeventCrateCache that drops this layout and the top-rewards summaries together.
     */
    public static void invalidateLayoutCache() { cachedLayout = null; }
    static { PokeventCrateCache.addInvalidationListener(() -> { invalidateLayoutCache(); clearTopRewardsCache(); }); }

    /**
     * Per-category key icon paths and localized titles.
     * Format: [category_key, texture_path_suffix, french_label, english_label]
     */
    private static final String[][] KEY_TYPES = {
            { "default", "textures/gui/casino/keys/key_default.png", "Clé Normale", "Normal Key" },
            { "trainers_sprites", "textures/gui/casino/keys/key_trainers_sprites.png", "Clé Trainers Sprites", "Trainer Sprite Key" },
            { "special", "textures/gui/casino/keys/key_special.png", "Clé Spéciale", "Special Key" },
            { "battles_music", "textures/gui/casino/keys/key_battles_music.png", "Clé Battle Music", "Battle Music Key" },
            { "astral", "textures/gui/casino/keys/key_cosmetics.png", "Clé Astral", "Astral Key" },
            { "pets", "textures/gui/casino/keys/key_pets.png", "Clé Pets", "Pet Key" }
    };

    /**
     * Hover boxes of the wallet chips. renderKeyWallet clears and refills this list on every
     * background draw, and method_25394 reads it after drawing to decide which tooltip to show.
     */
    private final List<KeyChip> keyChips = new ArrayList<>();

    /**
     * Token count from the backend balance, -1 until loaded. Used for the default key when
     * category_keys has no entry for it.
     */
    private int localKeys = -1;
    /**
     * Guards fetchKeysCount against overlapping balance requests. It is reset on success and on
     * error, and an error leaves localKeys at -1 so that the next init asks again.
     */
    private boolean loadingKeys = false;

    // ── Global & Crate Inventory ────────────────────────────────────────────────
    private final List<BackendSync.CrateItem> inventory = new ArrayList<>();
    /**
     * Index of the first of the eight visible inventory rows. Both scroll paths clamp it to
     * between 0 and size - 8.
     */
    private int invScroll = 0;
    private boolean loadingInventory = false;
    /**
     * True only when the inventory was opened from the library. It turns off the per-crate filter
     * in fetchInventory, switches the title and the right-hand row label, and makes Return go back
     * to the library instead of the crate page.
     */
    private boolean globalInventory = false;

    // ── Loot Pool (drop rates) ───────────────────────────────────────────────────
    private final List<BackendSync.CrateItem> lootpoolItems = new ArrayList<>();
    /**
     * First visible display row of the loot pool. It counts tier header rows as well as item rows,
     * because it indexes the list from getLootpoolDisplayRows.
     */
    private int lootpoolScroll = 0;
    private boolean lootpoolLoading = false;
    /**
     * Null while the last loot-pool request has not failed. It holds the translated error text,
     * and renderLootpoolState shows it only when no items are loaded.
     */
    private String lootpoolError = null;
    /**
     * Sound id of the drop being previewed, or null. It decides whether a row shows ▶ or ⏸, and it
     * is cleared by stopDropSoundPreview on leaving the page, refreshing, fetching or closing.
     */
    private String currentlyPlayingDropSound = null;

    // ── Spinning Wheel engine ───────────────────────────────────────────────────
    private boolean isSpinning = false;
    /**
     * True from the open request until its response or error. Together with isSpinning it makes
     * startSpinning ignore repeated clicks.
     */
    private boolean openingCrate = false;
    /**
     * Wall-clock start of the reel animation in milliseconds. It is set on the client thread right
     * before isSpinning turns true, so the first frame sees an elapsed time near zero.
     */
    private long spinStart = 0;
    private static final int SPIN_DURATION = 6500; // 6.5 seconds

    /**
     * Reel cells for the current spin in display order. It is replaced only on the client thread
     * because the render thread iterates it.
     */
    private final List<BackendSync.CrateItem> reel = new ArrayList<>();
    /**
     * Index of the winning cell in reel. The 45 is only an initial value, and each open response
     * replaces it with res.winIndex.
     */
    private int winIdx = 45;
    /**
     * Random shift of between -20 and +20 px applied to the stop position, so the needle lands
     * somewhere inside the winning cell and not exactly on its centre.
     */
    private float stopOffX = 0;
    private BackendSync.CrateItem wonItem = null;
    /**
     * Reel index under the needle on the last frame. -1 means no frame has been seen yet, so the
     * first index is recorded without a tick sound.
     */
    private int lastCenterIdx = -1;

    private final Random rng = new Random();
    /**
     * Status line shared by the detail, inventory and spin pages. The empty string means no
     * message, and it may carry § formatting codes such as §c for red.
     */
    private String statusMsg = "";
    private int statusMsgColor = C_WHITE;

    public PokeventCrateScreen() {
        // The screen title is the translated crate.name text.
        super(class_2561.method_43470(PokeventTranslation.get("crate.name")));
    }

    /**
     * Rebuilds the buttons for the current page from the current fields and reads the cached
     * balance on the way. Callbacks and button handlers call it again after each change, so it
     * must not start duplicate requests, which is what the loading flags prevent.
     */
    @Override
    protected void method_25426() {
        // Clears the widgets from the previous build first. Without this each rebuild would stack
        // a second copy of every button.
        method_37067();
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Fetch keys when there is no local count yet, or when the cached balance is missing or expired.
        if (field_22787 != null && field_22787.method_1548() != null && field_22787.method_1548().method_44717() != null) {
            // Player UUID in its dashed string form, used as the key for the cached balance.
            String uuid = field_22787.method_1548().method_44717().toString();
            // Use the cached balance immediately when one is available.
            PokeventCrateCache.PlayerBalance fresh = PokeventCrateCache.getPlayerBalance(uuid);
            // The cache is adopted only while no local count exists. A count already set by a sell
            // or open response is newer than the cache and must not be overwritten here.
            if (fresh != null && localKeys == -1) {
                localKeys = fresh.tokens;
                categoryKeys.clear();
                categoryKeys.putAll(fresh.categoryKeys);
            }
            // Fetches when nothing is known yet, when no cached balance exists, or when the cached
            // one has expired. A cached balance that was just adopted stays on screen while the
            // refresh runs.
            if (localKeys == -1 || fresh == null || fresh.isExpired()) {
                fetchKeysCount();
            }
        } else {
            if (localKeys == -1) fetchKeysCount();
        }

        // The library branch. INVENTORY is excluded so that the global inventory, which has no
        // selected crate, keeps its own buttons.
        if (selectedCrate == null && state != State.INVENTORY) {
            state = State.LIBRARY;

            // Return button
            btn(px + 15, py + PANEL_H - 30, 60, 20, PokeventTranslation.get("crate.return"), C_GREY, b -> method_25419());

            // Global inventory button
            btn(px + PANEL_W - 100, py + PANEL_H - 30, 85, 20, PokeventTranslation.isFrench() ? "📜 Inventaire" : "📜 Inventory", C_ACCENT, b -> {
                // The flag is set before fetchInventory so that the fetch skips the per-crate
                // filter. The rebuild then switches to the inventory page's buttons.
                globalInventory = true;
                state = State.INVENTORY;
                invScroll = 0;
                fetchInventory();
                method_25426();
            });

            // Kick fetch on first open
            if (activeCrates.isEmpty() && PokeventCrateCache.hasCachedCrates()) activeCrates.addAll(PokeventCrateCache.getCachedCrates());
            // An empty or expired list triggers a fetch. Any cached crates copied just before are
            // drawn in the meantime, so the library is not blank while loading.
            if (activeCrates.isEmpty() || PokeventCrateCache.isCratesExpired()) {
                fetchActiveCrates();
            }
            // The library adds only these two buttons. Crate cards are not widgets and are
            // hit-tested in method_25402 against the same layout that the renderer uses.
            return;
        }

        // Rebuild interface buttons depending on state
        if (state == State.MAIN) {
            // Return to Library
            btn(px + 15, py + PANEL_H - 30, 60, 20, PokeventTranslation.get("crate.return"), C_GREY, b -> {
                // Leaving the crate page drops the selection and every leftover from the last
                // spin, so the next crate starts with an empty reel and no status text.
                selectedCrate = null;
                state = State.LIBRARY;
                wonItem = null;
                reel.clear();
                statusMsg = "";
                statusMsgColor = C_WHITE;
                method_25426();
            });

            // Drops button — opens the loot pool for the selected crate
            btn(px + 80, py + PANEL_H - 30, 60, 20, PokeventTranslation.get("crate.drops"), C_ACCENT, b -> {
                // A loot pool already copied from the cache by checkCrateCardClick is reused. A
                // fetch starts only when nothing is loaded or the cached pool for this crate has
                // expired.
                state = State.LOOTPOOL;
                // Only fetch when nothing is loaded yet or the cached loot pool has expired.
                if (lootpoolItems.isEmpty() || (selectedCrate != null && PokeventCrateCache.isLootpoolExpired(selectedCrate.id))) fetchLootpool();
                method_25426();
            });

            // Open crate button (cost-aware)
            final int cost = selectedCrate.cost;
            // The key category and the owned count are read once per build. The open button's
            // state reflects the balance at the last rebuild, and each balance callback calls
            // method_25426 to refresh it.
            final String cat = crateKeyCategory(selectedCrate);
            final int owned = keysOwnedFor(cat);
            // The handler checks the captured counts again before spinning. Example: a cost of 2
            // with 1 owned key leaves the button inactive, and a stray press does nothing.
            PremiumButton openBtn = btn(cx - 50, py + PANEL_H - 31, 100, 22, PokeventTranslation.get("crate.open"), C_GOLD, b -> {
                if (owned >= cost) {
                    startSpinning();
                }
            });
            // field_22763 is the widget's active flag, and PremiumButton draws the button greyed
            // out when it is false.
            openBtn.field_22763 = owned >= cost;

            // My inventory button
            btn(px + PANEL_W - 85, py + PANEL_H - 30, 70, 20, PokeventTranslation.get("crate.inventory"), C_ACCENT, b -> {
                // globalInventory stays false on this path, so fetchInventory keeps only the rows
                // whose crate matches the selected crate's id.
                state = State.INVENTORY;
                fetchInventory();
                method_25426();
            });

        } else if (state == State.INVENTORY) {
            // Return button
            btn(px + 15, py + PANEL_H - 34, 65, 20, PokeventTranslation.get("crate.return"), C_GREY, b -> {
                // Return from the global inventory also drops its rows and scroll, because the
                // crate-filtered view fills the same list on its next fetch.
                if (globalInventory) {
                    globalInventory = false;
                    inventory.clear();
                    invScroll = 0;
                    state = State.LIBRARY;
                } else {
                    state = State.MAIN;
                }
                method_25426();
            });

            // The row geometry must match renderInventoryState: rows start 50 px below the panel
            // top, are 22 px tall, and the action button sits 95 px from the panel's right edge.
            int iy     = py + 50;
            int rowH   = 22;
            int btnX   = px + PANEL_W - 95;

            int visStart = invScroll;
            // Buttons and claimWaitingAtInit cover rows invScroll to invScroll + 7; the countdown
            // check in method_25394 counts over the same range.
            int visEnd   = Math.min(inventory.size(), visStart + 8);
            // Records how many visible rows are still counting down. method_25394 compares this
            // against a fresh count every frame to learn when a countdown has ended.
            claimWaitingAtInit = countClaimWaiting(visStart, visEnd);
            for (int i = visStart; i < visEnd; i++) {
                BackendSync.CrateItem ci = inventory.get(i);
                int ry = iy + (i - visStart) * rowH;
                boolean fr = PokeventTranslation.isFrench();

                // A row counts as auto when its delivery_mode is AUTO or when auto_granted is 1. A
                // claimed auto row counts as delivered, and a claimed non-auto row counts as
                // requested.
                boolean auto = "AUTO".equalsIgnoreCase(ci.delivery_mode) || ci.auto_granted == 1;
                boolean delivered = "DELIVERED".equalsIgnoreCase(ci.delivery_status)
                        || (ci.is_claimed == 1 && auto);
                // Example: delivery_mode MANUAL, is_claimed 1 and no delivery_status give auto
                // false, delivered false and manualRequested true, so the row takes the countdown
                // branch.
                boolean manualRequested = "REQUESTED".equalsIgnoreCase(ci.delivery_status)
                        || (ci.is_claimed == 1 && !auto);

                // Auto-granted or delivered rows get only an inactive status button, because there
                // is nothing left for the player to do.
                if (auto || delivered) {
                    // Déjà remis : aucune action, juste le statut.
                    PremiumButton pb = btn(btnX, ry + 1, 80, rowH - 2, PokeventTranslation.get("crate.inv.claimed"), 0xFF777777, b -> {});
                    pb.field_22763 = false;
                } else if (manualRequested) {
                    // Déjà demandé : compte à rebours jusqu'au prochain essai, puis possibilité
                    // de redemander.
                    long wait = claimRetryAt(ci) - System.currentTimeMillis();
                    // The retry instant is fixed the first time the row is seen. Until then the
                    // row shows an inactive ⏳ button with the remaining m:ss, and the label is
                    // taken at this rebuild.
                    if (wait > 0) {
                        PremiumButton pb = btn(btnX, ry + 1, 80, rowH - 2,
                                "⏳ " + formatCountdown(wait), 0xFF777777, b -> {});
                        pb.field_22763 = false;
                    } else {
                        // The countdown is over, so the same claim request can be sent again.
                        btn(btnX, ry + 1, 80, rowH - 2,
                                fr ? "⟳ Redemander" : "⟳ Ask again", C_ACCENT,
                                b -> claimInventoryItem(ci.id, displayName(ci)));
                    }
                } else if (ci.claimable == 1 || "MANUAL".equalsIgnoreCase(ci.delivery_mode)) {
                    // Réclamer
                    btn(btnX, ry + 1, 80, rowH - 2, PokeventTranslation.get("crate.inv.claim"), 0xFF30D158,
                            b -> claimInventoryItem(ci.id, displayName(ci)));
                } else {
                    // Every other row gets an inactive status button. These are rows that are
                    // neither claimable nor in MANUAL delivery mode.
                    PremiumButton pb = btn(btnX, ry + 1, 80, rowH - 2, PokeventTranslation.get("crate.inv.claimed"), 0xFF777777, b -> {});
                    pb.field_22763 = false;
                }
            }

            // Scroll arrows appear only when there are more than eight rows. Each press rebuilds,
            // so the claim buttons follow the newly visible rows.
            if (inventory.size() > 8) {
                btn(px + PANEL_W - 110, py + PANEL_H - 28, 20, 18, "▲", C_GREY, b -> {
                    if (invScroll > 0) { invScroll--; method_25426(); }
                });
                btn(px + PANEL_W - 85, py + PANEL_H - 28, 20, 18, "▼", C_GREY, b -> {
                    // The upper bound is size - 8, so the last page is always full. With 11 rows
                    // invScroll stops at 3 and shows rows 3 to 10.
                    if (invScroll < inventory.size() - 8) { invScroll++; method_25426(); }
                });
            }

        } else if (state == State.LOOTPOOL) {
            btn(px + 15, py + PANEL_H - 34, 65, 20, PokeventTranslation.get("crate.return"), C_GREY, b -> {
                // Any preview sound is stopped before leaving, because the sound buttons that
                // could stop it exist only on this page.
                stopDropSoundPreview();
                state = State.MAIN;
                method_25426();
            });
            btn(px + 84, py + PANEL_H - 34, 20, 20, "⟳", C_ACCENT, b -> {
                stopDropSoundPreview();
                // The forced refresh bypasses the cache and clears the list first, so the page
                // shows its loading text until the response arrives.
                fetchLootpool(true); method_25426();
            });

            // The rows interleave tier headers with items, so scroll limits and the visible range
            // are counted in display rows, headers included.
            List<LootpoolDisplayRow> rows = getLootpoolDisplayRows();
            int maxVisible = 8;
            int maxScroll  = Math.max(0, rows.size() - maxVisible);

            if (rows.size() > maxVisible) {
                btn(px + PANEL_W - 110, py + PANEL_H - 28, 20, 18, "▲", C_GREY, b -> {
                    if (lootpoolScroll > 0) { lootpoolScroll--; method_25426(); }
                });
                btn(px + PANEL_W - 85, py + PANEL_H - 28, 20, 18, "▼", C_GREY, b -> {
                    if (lootpoolScroll < maxScroll) { lootpoolScroll++; method_25426(); }
                });
            }

            // Play / preview buttons on the right-hand side
            int iy     = py + 46;
            int rowH   = 22;
            // Walks the same eight-row window that renderLootpoolState draws and adds a preview
            // button only on item rows. Headers are skipped.
            int visEnd = Math.min(rows.size(), lootpoolScroll + maxVisible);
            for (int i = lootpoolScroll; i < visEnd; i++) {
                LootpoolDisplayRow row = rows.get(i);
                if (row.isHeader || row.item == null) continue;

                BackendSync.CrateItem item = row.item;
                int ry = iy + (i - lootpoolScroll) * rowH;
                // Music drops are checked first and get a play/pause toggle. Other previewable
                // drops open a preview screen through the ◉ button.
                if (isMusicChipDrop(item)) {
                    String soundId = musicChipSoundId(item);
                    // The current preview is found by comparing sound ids, so two rows that share
                    // one sound id both show ⏸.
                    boolean playing = soundId.equals(currentlyPlayingDropSound);
                    btn(px + PANEL_W - 39, ry + 1, 20, rowH - 3,
                            playing ? "⏸" : "▶",
                            playing ? 0xFFD45A5A : 0xFF4B6EF5,
                            b -> toggleDropSoundPreview(soundId));
                } else if (supportsLootPreview(item)) {
                    btn(px + PANEL_W - 39, ry + 1, 20, rowH - 3, "◉", 0xFF4B6EF5,
                            b -> openLootPreview(item));
                }
            }

        } else if (state == State.SPINNING && !isSpinning) {
            // The claim button appears only once the reel has stopped. renderSpinningState calls
            // method_25426 on landing so that it shows up at once.
            btn(cx - 70, py + PANEL_H - 26, 140, 20, PokeventTranslation.get("crate.spin.claim"), C_GOLD, b -> {
                state = State.MAIN;
                wonItem = null;
                reel.clear();
                statusMsg = "";
                statusMsgColor = C_WHITE;
                method_25426();
            });
        }
    }

    /**
     * True when the item has a trainer sprite, when the cosmetic preview screen supports it, or
     * when it counts as a music drop.
     */
    private boolean supportsLootPreview(BackendSync.CrateItem item) {
        return TrainerSpritePreviewScreen.hasSprite(item != null ? item.item_id : null)
                || CosmeticRewardPreviewScreen.supports(item)
                || isMusicChipDrop(item);
    }

    /**
     * Joins the item's category fields, the selected crate's category and the item's crate into
     * one lower-case string, with underscores and hyphens turned into spaces so that battle_music
     * and battle-music both match battle music.
     */
    private boolean isMusicChipDrop(BackendSync.CrateItem item) {
        if (item == null) return false;
        String id = rewardTemplateId(item.item_id).toLowerCase(Locale.ROOT);
        String metadata = ((item.template_category != null ? item.template_category : "") + " "
                + (item.template_type != null ? item.template_type : "") + " "
                + (item.dressing_category != null ? item.dressing_category : "") + " "
                + (selectedCrate != null && selectedCrate.category != null ? selectedCrate.category : "") + " "
                + (item.crate != null ? item.crate : "")).toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        // Because the selected crate's category is part of the text, every item in a crate whose
        // category contains battle music counts as a music drop. The id checks cover items whose
        // metadata says nothing.
        return metadata.contains("music disc") || metadata.contains("battle music")
                || metadata.contains("music chip") || metadata.contains("battle chip")
                || metadata.contains("road chip") || metadata.contains("battle") && metadata.contains("sound")
                || id.startsWith("poketunes:") || id.contains("nitendo.music");
    }

    private static String musicChipSoundId(BackendSync.CrateItem item) {
        // The reward's template id is passed directly as the sound id. A null item gives the empty
        // string, which toggleDropSoundPreview ignores.
        return item == null ? "" : rewardTemplateId(item.item_id).trim();
    }

    private void toggleDropSoundPreview(String soundId) {
        // A blank id has nothing to play, so it returns before changing state or rebuilding.
        if (soundId == null || soundId.isBlank()) return;

        // Pressing the row that is already playing stops it. Any other row starts its sound and
        // becomes the current preview.
        if (soundId.equals(currentlyPlayingDropSound)) {
            stopDropSoundPreview();
        } else {
            SoundManager.playById(soundId, 1.0F, "ONE_SHOT", 0F, 0F);
            currentlyPlayingDropSound = soundId;
        }
        // Rebuilds so that the ▶ and ⏸ labels follow the new current preview.
        method_25426();
    }

    /** Stops the drop sound currently being previewed, if any. */
    private void stopDropSoundPreview() {
        if (currentlyPlayingDropSound == null) return;
        // Stops through SoundManager.stopActions, then clears the id so that every row shows ▶
        // again.
        SoundManager.stopActions();
        currentlyPlayingDropSound = null;
    }

    private void openLootPreview(BackendSync.CrateItem item) {
        // The trainer sprite screen is tried before the cosmetic one. Both receive this screen as
        // their parent.
        if (field_22787 == null || item == null) return;
        if (TrainerSpritePreviewScreen.hasSprite(item.item_id)) {
            field_22787.method_1507(new TrainerSpritePreviewScreen(this, item.item_id, displayName(item)));
        } else if (CosmeticRewardPreviewScreen.supports(item)) {
            field_22787.method_1507(new CosmeticRewardPreviewScreen(this, item));
        }
    }

    private PremiumButton btn(int x, int y, int w, int h, String label, class_4185.class_4241 action) {
        // method_37063 registers the widget with the screen and returns it, so callers can change
        // its active flag after creation. This overload uses the gold accent as the theme colour.
        return method_37063(new PremiumButton(x, y, w, h, class_2561.method_43470(label), action, C_ACCENT));
    }

    private PremiumButton btn(int x, int y, int w, int h, String label, int themeColor, class_4185.class_4241 action) {
        return method_37063(new PremiumButton(x, y, w, h, class_2561.method_43470(label), action, themeColor));
    }

    // ── Data Fetch ──────────────────────────────────────────────────────────────

    private void fetchKeysCount() {
        // Returns early when a request is already running or when no session UUID is available.
        if (loadingKeys) return;
        if (field_22787 == null || field_22787.method_1548() == null || field_22787.method_1548().method_44717() == null) return;

        loadingKeys = true;
        String uuid = field_22787.method_1548().method_44717().toString();
        String username = field_22787.method_1548().method_1676();

        // Both callbacks run outside the client thread and hand their work to execute before
        // writing screen fields, so the render thread never reads a half-updated map.
        PokeventCrateCache.fetchBalance(uuid, username, false, bal -> {
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    // tokens and the per-category map are replaced together, and the rebuild
                    // refreshes the open button's state and the wallet.
                    this.localKeys = bal.tokens;
                    this.categoryKeys.clear();
                    this.categoryKeys.putAll(bal.categoryKeys);
                    loadingKeys = false;
                    method_25426();
                });
            }
        }, err -> {
            if (field_22787 != null) {
                // Only the flag is reset. localKeys stays at -1, so the next init asks again.
                field_22787.execute(() -> loadingKeys = false);
            }
        });
    }

    private void fetchActiveCrates() {
        // One request at a time. The list is replaced only on success, and the rebuild redraws the
        // library from it.
        if (loadingCrates) return;
        loadingCrates = true;
        PokeventCrateCache.fetchActiveCrates(false, crates -> {
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    // The cached library layout is not touched here. A layout that was built while
                    // the list was empty gets rebuilt because getOrBuildLibraryLayout treats an
                    // empty layout as missing.
                    activeCrates.clear();
                    activeCrates.addAll(crates);
                    loadingCrates = false;
                    method_25426();
                });
            }
        }, err -> {
            if (field_22787 != null) {
                field_22787.execute(() -> loadingCrates = false);
            }
        });
    }

    private void fetchInventory() {
        if (loadingInventory) return;
        loadingInventory = true;
        // The inventory endpoint takes the UUID without dashes and in lower case, the same form
        // that sell, claim and open use.
        String uuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();

        BackendSync.fetchInventoryAsync(uuid, items -> field_22787.execute(() -> {
            inventory.clear();
            for (BackendSync.CrateItem ci : items) {
                // In the global view every row is kept. Otherwise a row is kept only when its
                // crate id equals the selected crate's id, and rows with no crate are dropped.
                if (globalInventory) {
                    inventory.add(ci);
                } else {
                    // Filter by selected crate
                    if (ci.crate != null && selectedCrate != null && ci.crate.equals(selectedCrate.id)) {
                        inventory.add(ci);
                    }
                }
            }
            // Forgets every retry deadline. Each requested claim then starts a fresh countdown
            // from its claim_retry_seconds the next time it is displayed.
            claimRetryAt.clear();
            loadingInventory = false;
            // The rebuild recreates the row buttons for the new list.
            method_25426();
        }), err -> field_22787.execute(() -> loadingInventory = false));
    }

    private void sellInventoryItem(int id, String name, int sellPrice) {
        // Selling updates the balance locally and in PokeventCrateCache from the response, then
        // reloads the inventory so the sold row disappears.
        String uuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
        BackendSync.sellItemAsync(uuid, id, res -> field_22787.execute(() -> {
            localKeys = res.tokens;
            if (res.category_keys != null) {
                categoryKeys.clear();
                categoryKeys.putAll(res.category_keys);
            }
            PokeventCrateCache.updatePlayerBalance(uuid, res.tokens, res.category_keys);
            // Singular token wording only for a price of exactly 1. Example: 3 in English gives
            // "+3 Wandering Tokens".
            String tokenSuffix = sellPrice == 1 ? (PokeventTranslation.isEnglish() ? " Wandering Token" : " Jeton Itinérant") : (PokeventTranslation.isEnglish() ? " Wandering Tokens" : " Jetons Itinérants");
            statusMsg = (PokeventTranslation.isEnglish() ? "§aSold: " : "§aVendu: ") + name + " (+" + sellPrice + tokenSuffix + ")";
            statusMsgColor = C_GOLD;
            fetchInventory();
        }), err -> field_22787.execute(() -> {
            // Errors go through PokeventTranslation.crateError and show in red on the status line.
            // The inventory is not reloaded.
            statusMsg = "§c" + PokeventTranslation.crateError(err);
            statusMsgColor = 0xFFFF4444;
        }));
    }

    private void claimInventoryItem(int id, String name) {
        String uuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
        // A server message longer than 24 characters becomes the status line and is also posted to
        // the player's chat. A shorter or null message gives the generic claim_sent text followed
        // by the item name.
        BackendSync.claimItemAsync(uuid, id, serverMessage -> field_22787.execute(() -> {
            statusMsg = serverMessage != null && serverMessage.length() > 24
                    ? "§e" + serverMessage
                    : PokeventTranslation.get("crate.inv.claim_sent") + name;
            statusMsgColor = C_GOLD;
            if (field_22787.field_1724 != null && serverMessage != null && serverMessage.length() > 24) {
                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§6Caisse§8] §f" + serverMessage), false);
            }
            // Reloading also clears claimRetryAt, so the claimed row restarts its retry countdown
            // from the backend value.
            fetchInventory();
        }), err -> field_22787.execute(() -> {
            statusMsg = "§c" + PokeventTranslation.crateError(err);
            statusMsgColor = 0xFFFF4444;
        }));
    }


    /**
     * Pré-résout et met en cache (statiques) les textures + ItemStacks, ou les aperçus de pets,
     * de tous les items d'une liste, pour que le reel et la lootpool affichent les sprites
     * immédiatement. La catégorie de la caisse est nécessaire : la résolution des icônes en dépend.
     */
    private void preWarmReel(List<BackendSync.CrateItem> reelItems, String category) {
        // Runs on the callback thread, before the list reaches the screen, and writes only to the
        // static concurrent caches. A failure on one item is swallowed so that the rest still get
        // warmed.
        if (reelItems == null || reelItems.isEmpty()) return;
        for (BackendSync.CrateItem it : reelItems) {
            if (it == null) continue;
            try {
                // For pets it builds the same template|name|rarity key that drawPetPreview uses,
                // so the first render finds the preview already in PET_PREVIEW_CACHE.
                if (isPetReward(it, category)) {
                    String templateId = it.template_id != null && !it.template_id.isBlank()
                            ? it.template_id.trim()
                            : rewardTemplateId(it.item_id);
                    if (!templateId.isBlank()) {
                        var rarity = petPreviewRarity(it);
                        String name = !displayName(it).isBlank() ? displayName(it) : templateId;
                        String key = templateId + "|" + name + "|" + rarity.name();
                        PET_PREVIEW_CACHE.computeIfAbsent(key, ignored -> new DressingItem(
                                templateId, name, DressingCategory.PET, rarity,
                                DressingItem.fallbackTexture(DressingCategory.PET),
                                "", "VelneZa", "pet", false, true, false, -1));
                    }
                } else {
                    // Non-pets warm both icon paths: the texture lookup, including its
                    // missing-texture cache, and the item stack that is used when no texture
                    // resolves.
                    resolveItemTexture(it.item_id, it.image_url, category);
                    getItemStack(it.item_id, it.nbt);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Sends the open request, then switches to the reel only once the backend has chosen the
     * winning cell. The animation takes the result from the response and does not pick it.
     */
    private void startSpinning() {
        // Ignores a second open while a spin or an open request runs, or when no crate is
        // selected. The key count is already checked by the open button's active flag.
        if (isSpinning || openingCrate || selectedCrate == null) return;
        // Blocks a second open until this request finishes. Both the success and the error path
        // clear it.
        openingCrate = true;
        // Feedback immédiat : sans ça le clic semble mort pendant l'ouverture côté backend.
        statusMsg = PokeventTranslation.get("crate.spin.preparing");
        statusMsgColor = C_WHITE;
        // Rebuilds at once so the preparing message is drawn while the backend works.
        method_25426();

        String uuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
        String username = field_22787.method_1548().method_1676();
        // The category is captured now because selectedCrate may change before the callback runs,
        // and pre-warming needs the crate that was opened.
        String crateCat = selectedCrate.category;

        BackendSync.openCrateAsync(uuid, username, selectedCrate.id, res -> {
            // Pre-warm ici, dans le callback (hors thread client) : les caches statiques sont
            // remplis avant de passer l'écran en SPINNING. On ne touche PAS à "reel" ici
            // (le thread de rendu le lit) : le reel n'est rempli QUE sur le thread client ci-dessous.
            if (res.reel != null) preWarmReel(res.reel, crateCat);

            // Everything below touches screen fields, so it runs on the client thread through
            // execute.
            field_22787.execute(() -> {
                // The balance in the response already reflects the spent keys. It replaces the
                // local counts and the cached balance, so the library and wallet show the new
                // totals.
                this.openingCrate = false;
                this.localKeys = res.tokens;
                if (res.category_keys != null) {
                    this.categoryKeys.clear();
                    this.categoryKeys.putAll(res.category_keys);
                }
                PokeventCrateCache.updatePlayerBalance(uuid, res.tokens, res.category_keys);
                this.wonItem = null;
                // Switches to the reel page. isSpinning is still false, so the reel is drawn at
                // rest at its stop position until the delayed start below.
                this.state = State.SPINNING;

                // Start spin structural setup
                this.stopOffX = (rng.nextFloat() - 0.5f) * 40f; // Aléatoire
                // Resetting the needle index makes the first animated frame record its cell
                // silently, so no tick sounds on frame one.
                this.lastCenterIdx = -1;

                // Remplir le reel sur le thread client (sûr vis-à-vis du rendu).
                reel.clear();
                // The reel is filled here and not in the network callback, because the render
                // thread iterates it. winIdx comes from the response, so the cell the animation
                // stops on is the backend's win.
                if (res.reel != null) reel.addAll(res.reel);
                this.winIdx = res.winIndex;

                this.statusMsg = PokeventTranslation.get("crate.spin.preparing");

                // When the backend has already granted the reward, the separate item backend
                // inventory is refreshed as well.
                if (res.auto_claimed) {
                    // Lot remis automatiquement : rafraîchit l'inventaire des items.
                    ItemBackendClient.get().fetchInventory();
                }

                // Rebuilds for the SPINNING page before the animation starts.
                this.method_25426();

                // Short delay in the preparing state, then spin.
                CompletableFuture.delayedExecutor(120, TimeUnit.MILLISECONDS).execute(() -> {
                    // The delayed task runs on another executor, so it hops onto the client thread
                    // again before setting the spin fields.
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            // spinStart is set right before isSpinning, so renderSpinningState
                            // measures elapsed time from this moment and eases over SPIN_DURATION.
                            this.spinStart = System.currentTimeMillis();
                            this.isSpinning = true;
                            this.statusMsg = "";
                            // Opening sound
                            if (field_22787 != null) {
                                // Plays the case-opening sound once as the reel starts moving.
                                field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.CSGO_CASE, 1.0f, 0.12f));
                            }
                            this.method_25426();
                        });
                    }
                });
            });
        }, err -> field_22787.execute(() -> {
            // On failure the page stays as it was, the error shows in red, and openingCrate is
            // cleared so that the player can try again.
            statusMsg = "§c" + PokeventTranslation.crateError(err);
            statusMsgColor = 0xFFFF4444;
            openingCrate = false;
            method_25426();
        }));
    }

    /**
     * Handles card clicks only in the library with no crate selected. Every other click goes to
     * the default widget handling.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (state == State.LIBRARY && selectedCrate == null) {
            int cx = field_22789 / 2;
            int cy = field_22790 / 2;
            int px = cx - (PANEL_W / 2);
            int py = cy - (PANEL_H / 2);

            // These bounds must match renderLibraryState: the grid starts 38 px below the panel
            // top and shows PANEL_H - 70 = 195 px.
            int gridY = py + 38;
            int gridH = PANEL_H - 70;
            int visH = gridH;

            // Same layout as the library rendering
            List<LibraryLayoutElement> layout = getOrBuildLibraryLayout();

            // Headers and rows that are scrolled fully out of the window are skipped. A row that
            // is partly visible is still tested against its full card rectangles.
            for (LibraryLayoutElement el : layout) {
                if (el.isHeader) continue;
                int elScreenY = gridY + el.y - libraryScrollOffset;
                if (elScreenY + el.height <= gridY || elScreenY >= gridY + visH) continue;

                // card 1
                if (checkCrateCardClick(el.crate1, getCardX(0, px), elScreenY, mx, my)) return true;
                // card 2
                if (checkCrateCardClick(el.crate2, getCardX(1, px), elScreenY, mx, my)) return true;
                // card 3
                if (checkCrateCardClick(el.crate3, getCardX(2, px), elScreenY, mx, my)) return true;
            }
        }
        // Passes the click to the default handling, which delivers it to the buttons.
        return super.method_25402(mx, my, button);
    }

    /**
     * Hit-tests one card, edges inclusive, and on a hit opens that crate's detail page with a
     * fresh page state.
     */
    private boolean checkCrateCardClick(BackendSync.CrateInfo crate, int cx, int cy, double mx, double my) {
        if (crate == null) return false;
        if (mx >= cx && mx <= cx + CARD_W && my >= cy && my <= cy + CARD_H) {
            // Clicked crate!
            if (field_22787 != null) {
                field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
            }
            selectedCrate = crate;
            state = State.MAIN;
            invScroll = 0;
            lootpoolScroll = 0;
            wonItem = null;
            reel.clear();
            statusMsg = "";
            statusMsgColor = C_WHITE;
            // The loot list and its computed rows belong to the previously selected crate, so both
            // are emptied before anything new is loaded.
            lootpoolItems.clear();
            cachedLootpoolRows.clear();
            // A cached loot pool shows the detail page's top rewards and the drop rates right
            // away, and its icons are warmed right away too.
            if (PokeventCrateCache.hasCachedLootpool(crate.id)) {
                lootpoolItems.addAll(PokeventCrateCache.getCachedLootpool(crate.id));
                lootpoolLoading = false;
                lootpoolError = null;
                preWarmReel(lootpoolItems, crate.category); // instantané aussi à l'ouverture
            }

            // Fetches only when nothing was cached or the cached pool has expired. The cached rows
            // stay on screen until the response replaces them.
            if (lootpoolItems.isEmpty() || PokeventCrateCache.isLootpoolExpired(crate.id)) {
                fetchLootpool();
            }
            method_25426();
            // Returns true so the click does not also reach any widget underneath.
            return true;
        }
        return false;
    }

    /**
     * Scrolls the page under the mouse. Library scrolling is pixel-based, while the loot pool and
     * the inventory scroll by whole rows.
     */
    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        if (state == State.LIBRARY) {
            // Each wheel notch moves 24 px. Example: vAmount 1 at offset 100 gives 76. Only the
            // lower bound is enforced here, and renderLibraryState clamps the upper bound.
            libraryScrollOffset = Math.max(0, libraryScrollOffset - (int) (vAmount * 24));
            return true;
        } else if (state == State.LOOTPOOL) {
            List<LootpoolDisplayRow> rows = getLootpoolDisplayRows();
            int maxVisible = 8;
            int maxScroll  = Math.max(0, rows.size() - maxVisible);
            // The wheel delta is truncated to an int, so a delta between -1 and 1 does not move
            // the rows. The result is clamped to between 0 and rows - 8.
            int next = Math.max(0, Math.min(maxScroll, lootpoolScroll - (int) vAmount));
            if (next != lootpoolScroll) { lootpoolScroll = next; method_25426(); }
            return true;
        } else if (state == State.INVENTORY) {
            // Same clamping as the ▲/▼ buttons: between 0 and size - 8.
            int next = Math.max(0, Math.min(Math.max(0, inventory.size() - 8), invScroll - (int) vAmount));
            // Rebuild so the claim buttons follow the scrolled rows.
            if (next != invScroll) { invScroll = next; method_25426(); }
            return true;
        }
        return super.method_25401(mx, my, hAmount, vAmount);
    }

    /**
     * Draws the background and page through the default render, then the buttons, then checks the
     * claim countdowns and finally the wallet tooltip, which is drawn last so it sits on top.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws the background (panel and current page), then the buttons.
        super.method_25394(ctx, mx, my, delta);

        // A claim countdown ended: rebuild so the row gets its "ask again" button.
        if (state == State.INVENTORY && !inventory.isEmpty()) {
            // Must use the same eight-row range as method_25426, where claimWaitingAtInit is
            // taken. Otherwise the two counts differ and this rebuilds every frame.
            int visEnd = Math.min(inventory.size(), invScroll + 8);
            // A smaller count than at the last rebuild means that at least one countdown has
            // ended. The rebuild swaps that row's ⏳ button for Ask again and takes a new baseline
            // count.
            if (countClaimWaiting(invScroll, visEnd) < claimWaitingAtInit) {
                method_25426();
            }
        }

        // Tooltip on hover over the wallet chips.
        for (KeyChip chip : keyChips) {
            // The chip boxes were stored by renderKeyWallet during this frame's background draw,
            // so they match what is on screen.
            if (mx < chip.x || mx > chip.x + chip.w || my < chip.y || my > chip.y + chip.h) continue;
            List<class_2561> lines = new ArrayList<>();
            lines.add(class_2561.method_43470("§e§l" + chip.label));
            lines.add(class_2561.method_43470(PokeventTranslation.isFrench()
                    ? "§7Possédées : §f" + chip.count : "§7Owned: §f" + chip.count));
            // Tooltip lines: the key's localized name, then the owned count shown on the chip,
            // which may be "…" while loading.
            ctx.method_51434(field_22793, lines, mx, my);
            // Only one chip can be hovered at a time, so the loop stops at the first match.
            break;
        }
    }

    /**
     * Draws the panel, header, wallet and title, then the page for the current state. The buttons
     * are drawn afterwards by method_25394.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Main panel background and frame
        ModernRenderer.drawRoundedRectWithBorder(
                ctx, px, py, PANEL_W, PANEL_H, 10, 0xF2060912,
                0x5038BDF8, 1
        );

        // Header strip
        ModernRenderer.drawVerticalGradient(ctx, px + 1, py + 1, PANEL_W - 2, 32, 9,
                0xFF141F36, 0xFF0E1626);
        // A one-pixel divider under the 32 px header strip.
        ctx.method_25294(px + 1, py + 33, px + PANEL_W - 1, py + 34, 0x4038BDF8);

        // ── Key-balance wallet: one icon + your count per key category.
        //    Drawn first so we know how much header space is left for the title.
        int keyBarLeft = renderKeyWallet(ctx, px, py);

        // The title is centred in the space left of the wallet, at least 60 px wide. Example: px
        // 197 and a wallet starting at 500 give rightEdge 492, headerRoom 289 and a centre at 347.
        int rightEdge = keyBarLeft - 8;
        int headerRoom = Math.max(60, rightEdge - (px + 6));
        int titleCx = (px + 6) + headerRoom / 2;
        ctx.method_25300(field_22793,
                truncateToWidth(PokeventTranslation.get("crate.title"), headerRoom),
                titleCx, py + 13, C_ACCENT);

        // Exactly one page renderer runs per frame. The library renderer also takes the mouse
        // position for card hover.
        if (state == State.LIBRARY) {
            renderLibraryState(ctx, cx, cy, px, py, mx, my);
        }
        else if (state == State.MAIN)              renderMainState(       ctx, cx, cy, px, py);
        else if (state == State.INVENTORY)         renderInventoryState(  ctx, cx, cy, px, py);
        else if (state == State.LOOTPOOL)          renderLootpoolState(   ctx, cx, cy, px, py);
        else if (state == State.SPINNING)          renderSpinningState(   ctx, cx, cy, px, py);
    }

    // ── State: Library Wrapper Class ──
    public static class LibraryLayoutElement {
        /**
         * One entry of the library list: either a category header or a row of up to three cards,
         * never both.
         */
        public final boolean isHeader;
        public final String headerTitle;
        public final BackendSync.CrateInfo crate1;
        public final BackendSync.CrateInfo crate2;
        public final BackendSync.CrateInfo crate3;
        /**
         * Top of the entry in grid space, before scrolling. The screen y is gridY + y -
         * libraryScrollOffset.
         */
        public final int y;
        public final int height;

        /**
         * Header entries carry a title and no crates.
         */
        public LibraryLayoutElement(String title, int y) {
            this.isHeader = true;
            this.headerTitle = title;
            this.crate1 = null;
            this.crate2 = null;
            this.crate3 = null;
            this.y = y;
            // 18 px tall, but buildLibraryLayout advances by 20, so 2 px of space follows each
            // header.
            this.height = 18; // Standard header size
        }

        /**
         * crate1 is always present in a card row, while crate2 and crate3 are null when the
         * category's last row is short.
         */
        public LibraryLayoutElement(BackendSync.CrateInfo c1, BackendSync.CrateInfo c2, BackendSync.CrateInfo c3, int y) {
            this.isHeader = false;
            this.headerTitle = null;
            this.crate1 = c1;
            this.crate2 = c2;
            this.crate3 = c3;
            this.y = y;
            // 98 px tall, while buildLibraryLayout advances by CARD_H + 8 = 100.
            this.height = CARD_H + 6; // Row height
        }
    }

    // Returns the cached library layout, building it when missing or empty.
    private List<LibraryLayoutElement> getOrBuildLibraryLayout() {
        // An empty layout counts as missing, so a layout built before the crates loaded is rebuilt
        // once they are present.
        if (cachedLayout != null && !cachedLayout.isEmpty()) {
            return cachedLayout;
        }
        List<LibraryLayoutElement> layout = buildLibraryLayout();
        // The layout is shared by every instance and is cleared only through
        // invalidateLayoutCache.
        cachedLayout = layout;
        return layout;
    }

    private List<LibraryLayoutElement> buildLibraryLayout() {
        List<LibraryLayoutElement> layout = new ArrayList<>();
        // With no crates the result is empty, which getOrBuildLibraryLayout treats as not cached.
        if (activeCrates.isEmpty()) return layout;

        // Group crates by category
        Map<String, List<BackendSync.CrateInfo>> grouped = new LinkedHashMap<>();
        for (BackendSync.CrateInfo c : activeCrates) {
            // The category is trimmed and lower-cased. A null or blank category goes into the
            // default group.
            String cat = c.category != null ? c.category.trim().toLowerCase() : "default";
            if (cat.isEmpty()) cat = "default";
            grouped.computeIfAbsent(cat, k -> new ArrayList<>()).add(c);
        }

        // Order categories: standard first, then the rest in first-seen order
        Map<String, List<BackendSync.CrateInfo>> ordered = new LinkedHashMap<>();
        // Each of default, standard and classic is moved to the front in that order, and other
        // groups keep their first-seen order. They remain separate groups, so each present one
        // gets its own header.
        String[] prioritized = {"default", "standard", "classic"};
        for (String prio : prioritized) {
            List<BackendSync.CrateInfo> crates = grouped.remove(prio);
            if (crates != null) {
                ordered.put(prio, crates);
            }
        }
        // The LinkedHashMap keeps insertion order, so the prioritized groups come first and then
        // the rest.
        ordered.putAll(grouped);
        grouped = ordered;

        int currentY = 0;
        for (Map.Entry<String, List<BackendSync.CrateInfo>> entry : grouped.entrySet()) {
            String catKey = entry.getKey();
            List<BackendSync.CrateInfo> crates = entry.getValue();

            String displayTitle;
            // Some category keys map to fixed titles, and unknown ones become "Caisses"/"Crates"
            // plus the prettified key.
            if ("pokevent".equals(catKey) || "uhc".equals(catKey)) displayTitle = "Caisse Pokévent UHC";
            else if ("vip".equals(catKey) || "elite".equals(catKey)) displayTitle = "Caisse VIP & Elite";
            else if ("standard".equals(catKey) || "default".equals(catKey) || "classic".equals(catKey)) displayTitle = "Caisse Standard";
            else if ("special".equals(catKey)) displayTitle = PokeventTranslation.isFrench() ? "Caisses Spécial" : "Special Crates";
            else displayTitle = (PokeventTranslation.isFrench() ? "Caisses " : "Crates ") + prettyCategory(catKey);

            // Example of the y layout: a first group of 4 crates gives a header at 0, rows at 20
            // and 120, and the next header at 226 (120 + 100 + 6).
            layout.add(new LibraryLayoutElement("[ " + displayTitle + " ]", currentY));
            currentY += 20; // Header row size + spacing

            // Crates are taken three at a time. With 4 crates the second row holds one crate and
            // two nulls.
            for (int i = 0; i < crates.size(); i += 3) {
                BackendSync.CrateInfo c1 = crates.get(i);
                BackendSync.CrateInfo c2 = (i + 1 < crates.size()) ? crates.get(i + 1) : null;
                BackendSync.CrateInfo c3 = (i + 2 < crates.size()) ? crates.get(i + 2) : null;
                layout.add(new LibraryLayoutElement(c1, c2, c3, currentY));
                currentY += CARD_H + 8;
            }
            currentY += 6; // Space between groups
        }
        return layout;
    }

    // ── State: Library Rendering (Categorized Scrolling Grid Layout) ────────────
    private void renderLibraryState(class_332 ctx, int cx, int cy, int px, int py, int mx, int my) {
        // An empty list means the crates are still loading or none are active, and both cases show
        // the loading text.
        if (activeCrates.isEmpty()) {
            ctx.method_25300(field_22793, PokeventTranslation.isFrench() ? "Chargement des caisses..." : "Loading crates...", cx, cy, 0xFF777777);
            return;
        }

        int gridY = py + 38;
        int gridH = PANEL_H - 70;
        int visH  = gridH;

        List<LibraryLayoutElement> layout = getOrBuildLibraryLayout();
        // Total height is the bottom of the last entry. Example: a single group with two rows
        // gives 120 + 98 = 218.
        int totalH = layout.isEmpty() ? 0 : (layout.get(layout.size() - 1).y + layout.get(layout.size() - 1).height);
        int maxScroll = Math.max(0, totalH - visH);
        // The scroll offset is clamped here because method_25401 only bounds it below. The clamp
        // also catches a list that has shrunk.
        if (libraryScrollOffset > maxScroll) libraryScrollOffset = maxScroll;

        // Clips drawing to the grid window so that half-scrolled cards and headers are cut at its
        // edges. The matching call after the loop ends the clip.
        ctx.method_44379(px + 10, gridY, px + PANEL_W - 10, gridY + visH);
        for (LibraryLayoutElement el : layout) {
            int elScreenY = gridY + el.y - libraryScrollOffset;
            // Entries that are fully above or below the window are skipped without drawing.
            if (elScreenY + el.height <= gridY || elScreenY >= gridY + visH) continue;

            if (el.isHeader) {
                // A header is a thin line with a dark label box over its left end. The box is 8 px
                // wider than the bold title so that the line does not run through the text.
                ctx.method_25294(px + 16, elScreenY + 12, px + PANEL_W - 16, elScreenY + 13, 0x33FFFFFF);
                int labelW = field_22793.method_27525(class_2561.method_43470("§6§l" + el.headerTitle)) + 8;
                ctx.method_25294(px + 16, elScreenY + 2, px + 16 + labelW, elScreenY + 15, 0xFF0C0C0C);
                ctx.method_51439(field_22793, class_2561.method_43470("§6§l" + el.headerTitle), px + 20, elScreenY + 4, 0xFFFFFFFF, false);
            } else {
                renderCrateCard(ctx, getCardX(0, px), elScreenY, el.crate1, mx, my);
                if (el.crate2 != null) renderCrateCard(ctx, getCardX(1, px), elScreenY, el.crate2, mx, my);
                if (el.crate3 != null) renderCrateCard(ctx, getCardX(2, px), elScreenY, el.crate3, mx, my);
            }
        }
        // Ends the clip region opened before the loop.
        ctx.method_44380();

        if (totalH > visH) {
            int trackX = px + PANEL_W - 12;
            int trackW = 4;
            int trackY = gridY;
            int trackH = visH;
            ctx.method_25294(trackX, trackY, trackX + trackW, trackY + trackH, 0x33FFFFFF);
            // The thumb is proportional to the visible share, at least 14 px. Example: totalH 426
            // and visH 195 give 195 × 195 / 426 = 89 px.
            int thumbH = Math.max(14, trackH * visH / totalH);
            // Thumb position scales the offset into the free track. Example: offset 100 of a
            // maximum of 231, with a free track of 106 px, gives 45 px down.
            int thumbY = trackY + (int) ((long) libraryScrollOffset * (trackH - thumbH) / Math.max(1, totalH - visH));
            ctx.method_25294(trackX, thumbY, trackX + trackW, thumbY + thumbH, C_ACCENT);
        }

        // Instructions
        String instr = PokeventTranslation.isFrench()
                ? "§7↑↓ Molette pour défiler — Cliquer sur une carte pour ouvrir"
                : "§7↑↓ Mouse scroll — Click any card to open";
        ctx.method_51439(field_22793, class_2561.method_43470(instr),
                px + 80, py + PANEL_H - 24, C_GREY, false);
    }

    /**
     * Draws crate-category badge circles with dynamic item sprites / custom icons.
     */
    private void drawCrateMedallion(class_332 ctx, int cx, int cy, int rgb, BackendSync.CrateInfo crate) {
        // Draws nested filled circles and then the crate icon, 32 px, centred on cx and cy.
        if (crate == null) return;

        String cat = crateKeyCategory(crate);

        // Concentric backdrop rings
        drawColoredCircle(ctx, cx, cy, 19, 0xFF05070C); // deep dark border

        // Each smaller circle covers the centre of the one before it, leaving a dark rim, a solid
        // coloured ring, a translucent ring and a dark centre.
        drawColoredCircle(ctx, cx, cy, 18, 0xFF000000 | rgb);     // outer solid ring
        drawColoredCircle(ctx, cx, cy, 14, 0xAA000000 | rgb);     // inner translucent ring
        drawColoredCircle(ctx, cx, cy, 12, 0xF00A0E18);           // central dark void

        // A local: image names a texture directly, either namespace:path or a bare path in the
        // velneza namespace, drawn as a 32×32 image.
        if (crate.image_url != null && crate.image_url.startsWith("local:")) {
            String cleanPath = crate.image_url.substring("local:".length());
            class_2960 texId;
            if (cleanPath.contains(":")) {
                String[] parts = cleanPath.split(":", 2);
                texId = class_2960.method_60655(parts[0], parts[1]);
            } else {
                texId = class_2960.method_60655("velneza", cleanPath);
            }
            ctx.method_25293(texId, cx - 16, cy - 16, 32, 32, 0.0F, 0.0F, 32, 32, 32, 32);
        } else {
            // Starts from the empty stack. An item: image_url names the item, and otherwise a
            // container item is picked by key category, with special tested first.
            class_1799 stack = class_1799.field_8037;
            if (crate.image_url != null && crate.image_url.startsWith("item:")) {
                stack = getItemStack(crate.image_url.substring("item:".length()), null);
            } else {
                // Vanilla container icons by category
                if (cat.contains("special")) {
                    stack = getItemStack("minecraft:ender_chest", null);
                } else if (cat.contains("epic") || cat.contains("épique")) {
                    stack = getItemStack("minecraft:magenta_shulker_box", null);
                } else if (cat.contains("rare")) {
                    stack = getItemStack("minecraft:trapped_chest", null);
                } else {
                    stack = getItemStack("minecraft:chest", null);
                }
            }

            // The 16 px item is scaled 2× after moving to the top-left corner of the 32 px box, so
            // it fills the same area as a texture. The push and pop keep the transform local.
            if (!stack.method_7960()) {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(cx - 16, cy - 16, 0f);
                ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
                ctx.method_51427(stack, 0, 0);
                ctx.method_51448().method_22909();
            }
        }
    }

    /**
     * Builds the one or two line summary of the first rewards of the loaded loot pool
     * (up to six names, shortened when long). Cached per crate once the loot pool is loaded.
     */
    private String[] buildDynamicTopRewardsLines() {
        // A cached summary is returned without looking at the loading state or the list.
        if (selectedCrate != null && selectedCrate.id != null) {
            String[] cached = TOP_REWARDS_CACHE.get(selectedCrate.id);
            if (cached != null) return cached;
        }

        // The loading text is returned but not cached, so the real names replace it once the pool
        // arrives.
        if (lootpoolLoading) {
            String msg = PokeventTranslation.isFrench() ? "Chargement des meilleures récompenses..." : "Loading top rewards...";
            return new String[] { msg, "" };
        }

        // Only items with a non-blank display name count, and they keep their loot-pool order.
        List<BackendSync.CrateItem> valid = new ArrayList<>();
        for (BackendSync.CrateItem it : lootpoolItems) {
            if (it != null && !displayName(it).isBlank()) {
                valid.add(it);
            }
        }

        // With no named items the crate's generic description lines are shown. This early return
        // skips caching, so loaded names replace them later.
        if (valid.isEmpty()) {
            return new String[] { PokeventTranslation.get("crate.desc1"), PokeventTranslation.get("crate.desc2") };
        }

        // Cap = two lines of names; names longer than 22 characters are shortened.
        int count = Math.min(6, valid.size());
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            // § formatting codes are stripped. Names over 22 characters keep their first 20 plus
            // "..", giving 22 characters in total.
            String n = displayName(valid.get(i)).trim().replaceAll("§[0-9a-fk-or]", "");
            if (n.length() > 22) {
                n = n.substring(0, 20) + "..";
            }
            names.add(n);
        }
        // Balance the two lines by item count, the first line taking the extra one.
        int items = names.size();
        String line1;
        String line2;
        // Up to three names go on one line. Beyond that the first line takes the larger half: 5
        // names give 3 and 2, and 6 give 3 and 3.
        if (items <= TOP_DROPS_PER_LINE) {
            line1 = String.join(", ", names);
            line2 = "";
        } else {
            int split = (items + 1) / 2;
            java.util.List<String> firstHalf = names.subList(0, split);
            java.util.List<String> secondHalf = names.subList(split, items);
            line1 = String.join(", ", firstHalf);
            line2 = String.join(", ", secondHalf);
        }
        String[] result = new String[] { line1, line2 };

        // Cached only once the pool has finished loading, so a later crate-source invalidation is
        // the only thing that recomputes it.
        if (selectedCrate != null && selectedCrate.id != null && !lootpoolLoading) {
            TOP_REWARDS_CACHE.put(selectedCrate.id, result);
        }
        return result;
    }

    /**
     * Maps a key category to its key texture.
     */
    private static class_2960 keyTextureForCategory(String catKey) {
        // An exact KEY_TYPES match wins. Otherwise substring checks run in a fixed order, so a
        // category containing both trainer and pet gets the trainer key.
        String cat = catKey != null ? catKey.trim().toLowerCase() : "default";
        for (String[] kt : KEY_TYPES) {
            if (kt[0].equalsIgnoreCase(cat)) {
                return class_2960.method_60655("velneza", kt[1]);
            }
        }
        // Fallbacks
        if (cat.contains("trainer")) return class_2960.method_60655("velneza", "textures/gui/casino/keys/trainer_key.png");
        if (cat.contains("music")) return class_2960.method_60655("velneza", "textures/gui/casino/keys/music_chip_key.png");
        if (cat.contains("astral") || cat.contains("cosmetic")) return class_2960.method_60655("velneza", "textures/gui/casino/keys/key_cosmetics.png");
        if (cat.contains("pet")) return class_2960.method_60655("velneza", "textures/gui/casino/keys/key_pets.png");
        if (cat.contains("special")) return class_2960.method_60655("velneza", "textures/gui/casino/keys/special_key.png");
        // Any other category uses the normal key texture.
        return class_2960.method_60655("velneza", "textures/gui/casino/keys/normal_key.png");
    }

    /**
     * Draws one library card: a coloured frame, the medallion, the name, the key cost and the
     * owned keys, all centred on the card.
     */
    private void renderCrateCard(class_332 ctx, int x, int y, BackendSync.CrateInfo crate, int mx, int my) {
        if (crate == null) return;
        // Hover is tested with inclusive edges, the same box that checkCrateCardClick uses.
        boolean hov = mx >= x && mx <= x + CARD_W && my >= y && my <= y + CARD_H;

        // Medallion color by crate id / category
        int pastilleColor = C_GOLD; // Default Or
        String cat = crate.category != null ? crate.category.trim().toLowerCase() : "";
        String cid = crate.id != null ? crate.id.trim().toLowerCase() : "";

        // The first match wins, and id checks for region names come before category checks.
        // Example: id crate_kanto_pets gets red, not the pets turquoise.
        if (cid.contains("kanto")) pastilleColor = 0xFFFF4444; // Rouge Kanto
        else if (cid.contains("sinnoh")) pastilleColor = 0xFF3BAFFF; // Bleu Sinnoh
        else if (cid.contains("unova")) pastilleColor = 0xFF9B59B6; // Violet Unova
        else if (cid.contains("masters")) pastilleColor = C_GOLD; // Couleur or Masters
        else if (cat.contains("pokevent") || cid.contains("pokevent") || cat.contains("uhc")) {
            pastilleColor = 0xFFFF8A00; // Orange évent
        } else if (cat.contains("vip") || cat.contains("elite") || cid.contains("elite")) {
            pastilleColor = 0xFFD03BFF; // Violet VIP
        } else if (isBattleMusicCategory(cat) || cid.contains("battles_music") || cid.contains("battle_music")) {
            pastilleColor = 0xFF1FC8C8; // Cyan for music chips
        } else if (cat.contains("astral") || cat.contains("cosmetic") || cid.startsWith("crate_cosmetics")) {
            pastilleColor = 0xFF9B59FF; // Cosmetics accent
        } else if (cat.equals("pets") || cat.contains("companion") || cid.startsWith("crate_pets")) {
            pastilleColor = 0xFF42D6C7; // Turquoise for Pets
        } else if (cat.contains("trainer") || cat.contains("sprite") || cid.startsWith("crate_trainers")) {
            pastilleColor = 0xFFFF6B9D; // Rose for Trainer Sprites
        } else if (cat.contains("special") || cat.contains("epic") || cat.contains("épique")) {
            pastilleColor = 0xFF30D158; // Vert émeraude
        } else if (cat.contains("standard") || cat.contains("classic") || cat.contains("starter")) {
            pastilleColor = 0xFF30A0FF; // Bleu classique
        }

        // Only the RGB part is kept, so the medallion and border can apply their own alpha.
        int baseRGB = pastilleColor & 0x00FFFFFF;

        // Rounded background with category-colored frame
        int cardBg = hov ? 0xFF18243A : 0xFF101928;
        // A hovered card gets a 2 px gold border, and otherwise a 1 px border in its colour at
        // alpha 0x88.
        int cardBorder = hov ? C_ACCENT : (baseRGB | 0x88000000);
        int borderThickness = hov ? 2 : 1;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, CARD_W, CARD_H, 6, cardBg, cardBorder, borderThickness);

        // 1. Medallion at the top
        int circleCx = x + CARD_W / 2;
        int circleCy = y + 24;

        drawCrateMedallion(ctx, circleCx, circleCy, baseRGB, crate);

        // 2. Crate name, truncated to the card width
        String displayName = PokeventTranslation.crateName(crate);
        int maxWidth = CARD_W - 6;
        // Characters are removed from the end until name plus ".." fits in 126 px. At least three
        // characters are always kept, even if the text still overflows.
        if (field_22793.method_1727(displayName) > maxWidth) {
            String tr = displayName;
            while (tr.length() > 3 && field_22793.method_1727(tr + "..") > maxWidth) {
                tr = tr.substring(0, tr.length() - 1);
            }
            displayName = tr + "..";
        }
        ctx.method_25300(field_22793, displayName, circleCx, y + 46, C_WHITE);

        // 3. Key cost, labelled by key category.
        String keyCategory = crateKeyCategory(crate);
        String costCategoryName = keyLabel(keyCategory);
        // The full key label is tried first. If it is too wide, the prettified category is used,
        // or the plain key word for default.
        String costLine = crate.cost + "x " + costCategoryName;
        if (field_22793.method_1727(costLine) > maxWidth) {
            costLine = crate.cost + "x " + ("default".equals(keyCategory) ? keyLabel(keyCategory) : prettyCategory(keyCategory));
        }
        ctx.method_25300(field_22793, costLine, circleCx, y + 60, C_GOLD);

        // 4. Player keys readout for this crate category
        int ownedKeys = keysOwnedFor(keyCategory);
        String yourKeysStr = (PokeventTranslation.isFrench() ? "Mes Clés: " : "Keys: ") + ownedKeys;
        // Green when the owned keys cover the cost, red otherwise.
        ctx.method_25300(field_22793, yourKeysStr, circleCx, y + 74,
                ownedKeys >= crate.cost ? 0xFF30D158 : 0xFFFF4444);
    }

    // ── State: Main Detail Rendering ────────────────────────────────────────────
    private void renderMainState(class_332 ctx, int cx, int cy, int px, int py) {
        // Draws the detail card for the selected crate: medallion, name, price with key icon, top
        // rewards and status line.
        if (selectedCrate == null) return;

        // 1. Details Card
        int cardX = px + 30;
        int cardY = py + 45;
        int cardW = PANEL_W - 60;
        int cardH = 170;

        ModernRenderer.drawRoundedRectWithBorder(
                ctx, cardX, cardY, cardW, cardH, 8, 0xDD101928, 0x4038BDF8, 1
        );

        // 2. Medallion
        String cat = crateKeyCategory(selectedCrate);
        if (cat.isEmpty()) cat = "default";

        // Determine accent color for the badge frame
        String cid = selectedCrate.id != null ? selectedCrate.id.trim().toLowerCase() : "";
        int pastilleColor = C_GOLD; // Default or
        if (cid.contains("kanto")) pastilleColor = 0xFFFF4444; // Rouge Kanto
        else if (cid.contains("sinnoh")) pastilleColor = 0xFF3BAFFF; // Bleu Sinnoh
        else if (cid.contains("unova")) pastilleColor = 0xFF9B59B6; // Violet Unova
        else if (cid.contains("masters")) pastilleColor = C_GOLD; // Couleur or Masters
        else if (cat.contains("pokevent") || cid.contains("pokevent") || cat.contains("uhc")) {
            pastilleColor = 0xFFFF8A00; // Orange évent
        } else if (cat.contains("vip") || cat.contains("elite") || cid.contains("elite")) {
            pastilleColor = 0xFFD03BFF; // Violet VIP
        } else if (isBattleMusicCategory(cat) || cid.contains("battles_music") || cid.contains("battle_music")) {
            pastilleColor = 0xFF1FC8C8; // Cyan for music chips
        } else if (cat.contains("astral") || cat.contains("cosmetic") || cid.startsWith("crate_cosmetics")) {
            pastilleColor = 0xFF9B59FF; // Cosmetics accent
        } else if (cat.equals("pets") || cat.contains("companion") || cid.startsWith("crate_pets")) {
            pastilleColor = 0xFF42D6C7; // Turquoise for Pets
        } else if (cat.contains("trainer") || cat.contains("sprite") || cid.startsWith("crate_trainers")) {
            pastilleColor = 0xFFFF6B9D; // Rose for Trainer Sprites
        } else if (cat.contains("special") || cat.contains("epic") || cat.contains("épique")) {
            pastilleColor = 0xFF30D158; // Vert émeraude
        } else if (cat.contains("standard") || cat.contains("classic") || cat.contains("starter")) {
            pastilleColor = 0xFF30A0FF; // Bleu classique
        }
        int baseRGB = pastilleColor & 0x00FFFFFF;

        drawCrateMedallion(ctx, cx, cardY + 22, baseRGB, selectedCrate);

        // 3. Display crate name centered
        ctx.method_25300(field_22793, PokeventTranslation.crateName(selectedCrate), cx, cardY + 46, C_WHITE);

        // 4. Localised price line with the key texture icon.
        String priceStr = (PokeventTranslation.isFrench() ? "Prix : " : "Price: ") + selectedCrate.cost + "x ";
        String catKeyName = keyLabel(cat);
        class_2960 kTex = keyTextureForCategory(cat);
        int keyIconSize = 12;
        // The price line is centred as a whole. Example: price text 60 px and key label 50 px give
        // 60 + 12 + 3 + 50 = 125 px, starting at cx - 62.
        int priceStrX = field_22793.method_1727(priceStr);
        int catKeyW = field_22793.method_1727(catKeyName);
        int totalPriceLineW = priceStrX + keyIconSize + 3 + catKeyW;
        int modelLineCx = cx - totalPriceLineW / 2;

        ctx.method_25303(field_22793, priceStr, modelLineCx, cardY + 60, C_GOLD);
        // Texture drawing is wrapped so that a failure leaves only the text.
        try {
            ctx.method_25293(kTex, modelLineCx + priceStrX, cardY + 58, keyIconSize, keyIconSize, 0.0F, 0.0F, keyIconSize, keyIconSize, keyIconSize, keyIconSize);
        } catch (Exception ignored) {}
        ctx.method_25303(field_22793, catKeyName, modelLineCx + priceStrX + keyIconSize + 3, cardY + 60, C_GOLD);

        ctx.method_25300(field_22793, PokeventTranslation.get("crate.exclusive_content"), cx, cardY + 76, C_ACCENT);

        // 5. Top rewards summary from the loaded loot pool
        String[] dynLines = buildDynamicTopRewardsLines();
        // The second top-rewards line is drawn only when it is not empty.
        ctx.method_25300(field_22793, dynLines[0], cx, cardY + 92, C_WHITE);
        if (dynLines[1] != null && !dynLines[1].isEmpty()) {
            ctx.method_25300(field_22793, dynLines[1], cx, cardY + 106, C_WHITE);
        }

        // Status indicator
        int ownedKeys = keysOwnedFor(cat);
        String finalStatusMsg = "";
        int finalStatusCol = 0xFFFFFFFF;
        // A pending status message takes priority. Otherwise the line states whether the player
        // owns any key of this crate's category.
        if (!statusMsg.isEmpty()) {
            finalStatusMsg = statusMsg;
            finalStatusCol = statusMsgColor;
        } else if (ownedKeys == 0) {
            finalStatusMsg = PokeventTranslation.get("crate.status.key_required");
            finalStatusCol = 0xFFFF4444;
        } else if (ownedKeys > 0) {
            finalStatusMsg = PokeventTranslation.get("crate.status.have_keys");
            finalStatusCol = 0xFF32FF32;
        }

        if (!finalStatusMsg.isEmpty()) {
            int statusW = field_22793.method_1727(finalStatusMsg);
            int maxStatusW = cardW - 24; // Leave a 12px margin on each side of the card
            ctx.method_51448().method_22903();
            // Wide messages are scaled down to fit the card. Example: 500 px of text with 376 px
            // allowed gives a scale of 0.752, drawn centred at the translated origin.
            if (statusW > maxStatusW) {
                float scale = (float) maxStatusW / statusW;
                int targetY = py + PANEL_H - 68;
                ctx.method_51448().method_46416(cx, targetY, 0f);
                ctx.method_51448().method_22905(scale, scale, 1.0f);
                ctx.method_25300(field_22793, finalStatusMsg, 0, 0, finalStatusCol);
            } else {
                ctx.method_25300(field_22793, finalStatusMsg, cx, py + PANEL_H - 68, finalStatusCol);
            }
            // The pop pairs with the push above in both branches.
            ctx.method_51448().method_22909();
        }
    }

    // ── State: Inventory Rendering ──────────────────────────────────────────────
    private void renderInventoryState(class_332 ctx, int cx, int cy, int px, int py) {
        // Must match the geometry that method_25426 uses for the row buttons, or the buttons would
        // not line up with their rows.
        int iy     = py + 50;
        int rowH   = 22;
        int btnX   = px + PANEL_W - 95;

        // The title includes the row count. The crate title string ends with "(" in the
        // translation, and the ")" is appended here.
        String titleText = globalInventory
                ? (PokeventTranslation.isFrench() ? "§6§lINVENTAIRE GÉNÉRAL (" : "§6§lFULL INVENTORY (") + inventory.size() + ")"
                : PokeventTranslation.get("crate.inv.title") + inventory.size() + ")";
        ctx.method_25300(field_22793, titleText, cx, py + 36, C_GOLD);

        // The same empty list shows either loading or empty text, depending on whether a fetch is
        // running.
        if (inventory.isEmpty()) {
            if (loadingInventory) {
                ctx.method_25300(field_22793, PokeventTranslation.isFrench() ? "§7Chargement..." : "§7Loading...", cx, cy, 0xFF777777);
            } else {
                ctx.method_25300(field_22793, PokeventTranslation.get("crate.inv.empty"), cx, cy, 0xFF777777);
            }
            return;
        }

        int visStart = invScroll;
        // The same eight-row window as the buttons, starting at invScroll.
        int visEnd   = Math.min(inventory.size(), visStart + 8);
        for (int i = visStart; i < visEnd; i++) {
            BackendSync.CrateItem ci = inventory.get(i);
            int ry = iy + (i - visStart) * rowH;

            // Bandeau de ligne (gradient sombre)
            ctx.method_25296(px + 16, ry, btnX - 6, ry + rowH - 2, 0x991E2638, 0x66111522);
            // The item's colour, as an int, is used for the two side bars and the name.
            ctx.method_25294(px + 16, ry, px + 18, ry + rowH - 2, (int) ci.color); // Liseré accentué à gauche
            ctx.method_25294(btnX - 8, ry, btnX - 6, ry + rowH - 2, (int) ci.color); // Liseré à droite
            ctx.method_25294(px + 18, ry, btnX - 8, ry + 1, 0x22FFFFFF); // Liseré supérieur
            ctx.method_25294(px + 18, ry + rowH - 3, btnX - 8, ry + rowH - 2, 0x11000000); // Ombre inférieure

            // Tier names from the backend are translated into the current language by exact match,
            // ignoring case. Other values are shown as they are.
            String tier = ci.tier;
            if (PokeventTranslation.isFrench()) {
                if ("Epic".equalsIgnoreCase(tier)) tier = "Épique";
                if ("Legendary".equalsIgnoreCase(tier)) tier = "Légendaire";
                if ("Uncommon".equalsIgnoreCase(tier)) tier = "Peu commun";
                if ("Common".equalsIgnoreCase(tier)) tier = "Commun";
            } else {
                if ("Epique".equalsIgnoreCase(tier)) tier = "Epic";
                if ("Légendaire".equalsIgnoreCase(tier)) tier = "Legendary";
                if ("Peu commun".equalsIgnoreCase(tier)) tier = "Uncommon";
                if ("Common".equalsIgnoreCase(tier)) tier = "Common";
            }

            // Icons resolve with the selected crate's category, which is null in the global view.
            drawItemIcon(ctx, ci, px + 22, ry + 2, 16, selectedCrate != null ? selectedCrate.category : null, true);
            String label = tier;
            // The global view replaces the tier label with the name of the crate the row came
            // from.
            if (globalInventory && ci.crate != null && !ci.crate.isEmpty()) {
                label = crateDisplayName(ci.crate); // full inventory shows the crate name
            }
            int labelW = field_22793.method_1727(label);
            // The name gets the space between its start and the label, minus a margin. The label
            // stays right-aligned just left of the button.
            String iname = truncateToWidth(displayName(ci), (btnX - 16 - labelW) - (px + 42));
            ctx.method_51433(field_22793,
                    iname,
                    px + 42, ry + 5, (int) ci.color, true);
            ctx.method_51433(field_22793,
                    "§o" + label,
                    btnX - 12 - labelW, ry + 5, C_GREY, false);
        }

        // The claim and sell results appear here, below the rows.
        if (!statusMsg.isEmpty()) {
            ctx.method_25300(field_22793,
                    statusMsg, cx - 40, py + PANEL_H - 20, statusMsgColor);
        }
    }
    // ── State: Loot Pool (Droprates) Data Class ──

    public static class LootpoolDisplayRow {
        public final boolean isHeader;
        public final String tierName;
        public final int tierValue;
        public final int tierColor;
        public final double tierTotalPct;
        public final int itemCount;
        public final BackendSync.CrateItem item;
        public final double itemPct;

        /**
         * Header rows carry no item, and item rows carry no tier data. Callers tell them apart
         * with isHeader.
         */
        public static LootpoolDisplayRow header(String tierName, int tierValue, int tierColor, double tierTotalPct, int itemCount) {
            return new LootpoolDisplayRow(true, tierName, tierValue, tierColor, tierTotalPct, itemCount, null, 0.0);
        }
        public static LootpoolDisplayRow item(BackendSync.CrateItem item, double itemPct) {
            return new LootpoolDisplayRow(false, null, 0, 0, 0.0, 0, item, itemPct);
        }
        private LootpoolDisplayRow(boolean isHeader, String tierName, int tierValue, int tierColor, double tierTotalPct, int itemCount, BackendSync.CrateItem item, double itemPct) {
            this.isHeader = isHeader;
            this.tierName = tierName;
            this.tierValue = tierValue;
            this.tierColor = tierColor;
            this.tierTotalPct = tierTotalPct;
            this.itemCount = itemCount;
            this.item = item;
            this.itemPct = itemPct;
        }
    }

    /**
     * The loot-pool rows computed from lootpoolItems. Every path that changes lootpoolItems also
     * clears this list, so it is recomputed on next use.
     */
    private final List<LootpoolDisplayRow> cachedLootpoolRows = new ArrayList<>();

    /**
     * Computes grouped rows with headers and applies weighted probabilities to display percentages and sort items.
     */
    private List<LootpoolDisplayRow> getLootpoolDisplayRows() {
        // A non-empty list is reused as it is. The rows are computed once per loaded pool, not
        // once per frame.
        if (!cachedLootpoolRows.isEmpty()) {
            return cachedLootpoolRows;
        }
        // With no items the empty list is returned, and nothing is computed until items arrive.
        if (lootpoolItems.isEmpty()) {
            return cachedLootpoolRows;
        }

        // 1. Compute the global weight sum (skipping dropped unique items)
        double totalWeight = 0.0;
        // The total weight spans every tier and leaves out items that are unique and already
        // dropped. Example: weights 10, 30 and 60 give a total of 100.
        for (BackendSync.CrateItem item : lootpoolItems) {
            if (item.is_unique != 0 && item.is_dropped != 0) continue;
            totalWeight += item.weight;
        }

        // 2. Group items by standard Tier Value (Mythical, Legendary, Epic, Rare, Uncommon, Common)
        Map<Integer, List<BackendSync.CrateItem>> tierGroups = new TreeMap<>(Collections.reverseOrder());
        // The TreeMap uses reverse order, so the highest tier, mythic at 6, comes first and common
        // at 1 comes last.
        for (BackendSync.CrateItem item : lootpoolItems) {
            int tv = getTierValue(item.tier);
            tierGroups.computeIfAbsent(tv, k -> new ArrayList<>()).add(item);
        }

        // 3. For each tier, compute probabilities, calculate the total tier rate, and sort rows!
        for (Map.Entry<Integer, List<BackendSync.CrateItem>> entry : tierGroups.entrySet()) {
            int tierValue = entry.getKey();
            List<BackendSync.CrateItem> items = entry.getValue();

            double tierTotalPct = 0.0;
            Map<BackendSync.CrateItem, Double> itemPcts = new HashMap<>();
            for (BackendSync.CrateItem item : items) {
                // An out-of-stock unique item shows 0% but still appears in its tier.
                boolean isOutOfStock = (item.is_unique == 1 && item.is_dropped == 1);
                double pct = 0.0;
                if (!isOutOfStock) {
                    // A positive drop_probability_pct from the backend is used as it is. Otherwise
                    // the share is weight × 100 / total: a weight of 30 out of 100 gives 30%.
                    if (item.drop_probability_pct > 0.0) {
                        pct = item.drop_probability_pct;
                    } else {
                        if (totalWeight > 0) {
                            pct = (item.weight * 100.0) / totalWeight;
                        }
                    }
                }
                itemPcts.put(item, pct);
                // The tier total is the sum of its items' percentages. Example: items at 2% and 3%
                // give a total of 5%.
                tierTotalPct += pct;
            }

            // Sort: active items above Out of Stock items, then odds percentage ascending
            // (rarest items at the top), then weight ascending, then alphabetical.
            items.sort((a, b) -> {
                // In-stock items come first, then lower percentages, then lower weights, then
                // names ignoring case. The rarest items end up at the top of each tier.
                boolean aOut = (a.is_unique == 1 && a.is_dropped == 1);
                boolean bOut = (b.is_unique == 1 && b.is_dropped == 1);
                if (aOut != bOut) return aOut ? 1 : -1;

                double aPct = itemPcts.getOrDefault(a, 0.0);
                double bPct = itemPcts.getOrDefault(b, 0.0);
                if (Double.compare(aPct, bPct) != 0) return Double.compare(aPct, bPct);
                if (Double.compare(a.weight, b.weight) != 0) return Double.compare(a.weight, b.weight);
                return displayName(a).compareToIgnoreCase(displayName(b));
            });

            // 4. Determine a friendly tier display name (e.g., from raw tier string or numeric mapping)
            String rawTier = items.isEmpty() ? null : items.get(0).tier;
            // The header name comes from the numeric tier, and the first sorted item's raw tier is
            // passed for values outside 1 to 6.
            String displayTierName = getTierDisplayName(rawTier, tierValue);
            int tierColor = getTierColor(tierValue);

            // 5. Build the header row
            cachedLootpoolRows.add(LootpoolDisplayRow.header(displayTierName, tierValue, tierColor, tierTotalPct, items.size()));

            // 6. Build individual item rows
            for (BackendSync.CrateItem it : items) {
                double pct = itemPcts.getOrDefault(it, 0.0);
                cachedLootpoolRows.add(LootpoolDisplayRow.item(it, pct));
            }
        }

        return cachedLootpoolRows;
    }

    /**
     * Fetches the loot pool for the current crate through the crate cache.
     */
    private void fetchLootpool() { fetchLootpool(false); }

    /** Fetches the loot pool for the current crate; forceRefresh bypasses the cache. */
    private void fetchLootpool(boolean forceRefresh) {
        // A selected crate is required because the request is keyed by its id. Any preview sound
        // stops because the rows it belongs to are about to change.
        if (selectedCrate == null) return;
        stopDropSoundPreview();
        // A forced refresh, or an empty list, clears the rows and shows loading. A non-forced
        // refetch keeps the current rows visible until the response arrives.
        if (forceRefresh || lootpoolItems.isEmpty()) {
            lootpoolItems.clear();
            cachedLootpoolRows.clear();
            lootpoolScroll = 0;
            lootpoolLoading = true;
        }
        lootpoolError = null;
        // The category is captured for pre-warming because selectedCrate may change before the
        // response arrives.
        String crateCat = selectedCrate.category;

        // Icons are warmed on the callback thread before the items are handed to the client
        // thread, so the first frame of the list already has its textures.
        PokeventCrateCache.fetchLootpool(selectedCrate.id, forceRefresh, items -> {
            // Warm les caches résolus (texture + ItemStack) avant d'afficher la liste.
            preWarmReel(items, crateCat);
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    // The list and the computed rows are replaced together on the client thread,
                    // then the rebuild adds the preview buttons for the new rows.
                    lootpoolLoading = false;
                    lootpoolError   = null;
                    lootpoolItems.clear();
                    cachedLootpoolRows.clear();
                    lootpoolItems.addAll(items);
                    method_25426();
                });
            }
        }, err -> {
            // The error is kept for the empty-list message and also shown on the status line. Rows
            // that are already loaded stay.
            if (field_22787 != null) {
                field_22787.execute(() -> {
                    lootpoolLoading = false;
                    lootpoolError   = PokeventTranslation.crateError(err);
                    statusMsg = "§c" + lootpoolError;
                    statusMsgColor = 0xFFFF4444;
                    method_25426();
                });
            }
        });
    }

    /**
     * Maps standard tier strings onto numeric levels 1-6 for grouping & sorting.
     */
    private int getTierValue(String tier) {
        // Substring checks in a fixed order, so the first matching word decides. Example: "Ultra
        // Rare" gives 3. A null or unmatched tier gives 1.
        if (tier == null) return 1;
        String t = tier.toLowerCase();
        if (t.contains("mythic") || t.contains("mythique") || t.contains("ancient")) return 6;
        if (t.contains("legendary") || t.contains("légendaire") || t.contains("legendaire")) return 5;
        if (t.contains("epic") || t.contains("épique") || t.contains("epique")) return 4;
        if (t.contains("rare")) return 3;
        if (t.contains("uncommon") || t.contains("peu commun")) return 2;
        return 1; // Default to Common
    }

    /**
     * Returns the tier color based on tier numeric value.
     */
    private static int getTierColor(int tierValue) {
        // The header colour for each tier value, used for the header title and its side bars.
        return switch (tierValue) {
            case 6 -> 0xFFFF3B30; // Mythic Red
            case 5 -> 0xFFFFB000; // Legendary Gold
            case 4 -> 0xFFB347FF; // Epic Purple
            case 3 -> 0xFF30A0FF; // Rare Blue
            case 2 -> 0xFF30D158; // Uncommon Green
            default -> 0xFF94A3B8; // Common Silver
        };
    }

    /**
     * Retrieves a localized tier name based on numeric tier levels.
     */
    private static String getTierDisplayName(String rawTier, int tierValue) {
        boolean fr = PokeventTranslation.isFrench();
        // The localized tier name. A value outside 1 to 6 falls back to the raw tier text, or to
        // Common when that is blank.
        return switch (tierValue) {
            case 6 -> fr ? "Mythique" : "Mythic";
            case 5 -> fr ? "Légendaire" : "Legendary";
            case 4 -> fr ? "Épique" : "Epic";
            case 3 -> "Rare";
            case 2 -> fr ? "Peu commun" : "Uncommon";
            case 1 -> fr ? "Commun" : "Common";
            default -> rawTier != null && !rawTier.isBlank() ? rawTier : (fr ? "Commun" : "Common");
        };
    }

    // ── Droprates Section Render Method ──
    private void renderLootpoolState(class_332 ctx, int cx, int cy, int px, int py) {
        // Row geometry must match the loop in method_25426 that places the preview buttons: rows
        // start at 46 and are 22 px tall, eight at a time.
        int iy     = py + 46;
        int rowH   = 22;
        int maxVis = 8;

        ctx.method_25300(field_22793, PokeventTranslation.get("crate.loot.title"), cx, py + 34, C_GOLD);

        // An empty list shows loading, error or empty text, in that order of priority.
        if (lootpoolItems.isEmpty()) {
            boolean fr = PokeventTranslation.isFrench();
            if (lootpoolLoading) {
                ctx.method_25300(field_22793, PokeventTranslation.get("crate.loot.loading"), cx, cy, 0xFF777777);
            } else if (lootpoolError != null) {
                ctx.method_25300(field_22793,
                        fr ? "§cImpossible de charger le butin" : "§cCould not load the loot",
                        cx, cy - 10, 0xFFFF4444);
                ctx.method_25300(field_22793,
                        "§7" + truncateToWidth(lootpoolError, 400), cx, cy + 2, C_GREY);
                ctx.method_25300(field_22793,
                        fr ? "§8Clique sur ⟳ pour réessayer" : "§8Click ⟳ to retry", cx, cy + 16, C_GREY);
            } else {
                ctx.method_25300(field_22793,
                        fr ? "§7Cette caisse ne contient aucun objet." : "§7This crate has no item yet.", cx, cy, 0xFF777777);
            }
            return;
        }

        // The early exit only guards the unexpected case of items without rows.
        List<LootpoolDisplayRow> rows = getLootpoolDisplayRows();
        if (rows.isEmpty()) {
            return; // Should not happen if lootpoolItems is non-empty
        }

        // Clips to the eight visible rows so that nothing draws past the bottom of the list.
        ctx.method_44379(px + 12, iy, px + PANEL_W - 12, iy + maxVis * rowH);
        int visStart = lootpoolScroll;
        int visEnd   = Math.min(rows.size(), visStart + maxVis);

        for (int i = visStart; i < visEnd; i++) {
            LootpoolDisplayRow row = rows.get(i);
            int ry = iy + (i - visStart) * rowH;

            if (row.isHeader) {
                // Tier header row
                int tierRGB = row.tierColor & 0x00FFFFFF;

                // A header spans the full list width with solid tier-coloured bars on both sides,
                // while item rows are inset by 4 more px.
                ctx.method_25296(px + 16, ry, px + PANEL_W - 16, ry + rowH - 2, 0xDD141D2B, 0xDD0C101A); // soft gradient background
                ctx.method_25294(px + 16, ry, px + 20, ry + rowH - 2, 0xFF000000 | tierRGB); // Left solid border
                ctx.method_25294(px + PANEL_W - 20, ry, px + PANEL_W - 16, ry + rowH - 2, 0xFF000000 | tierRGB); // Right solid border
                ctx.method_25294(px + 20, ry, px + PANEL_W - 20, ry + 1, 0x44FFFFFF); // Highlight top
                ctx.method_25294(px + 20, ry + rowH - 3, px + PANEL_W - 20, ry + rowH - 2, 0x33000000); // Shadow bottom

                // Draw tier name stylized
                boolean fr = PokeventTranslation.isFrench();
                // Item count with a singular form for exactly 1 and a plural form otherwise.
                String countStr = " §7(" + row.itemCount + (row.itemCount > 1 ? (fr ? " lots" : " items") : (fr ? " lot" : " item")) + ")";
                String title = "§l✦ " + row.tierName.toUpperCase(Locale.ROOT) + countStr;
                ctx.method_51433(field_22793, title, px + 24, ry + 6, row.tierColor, true);

                // Tier global odds percentage badge
                String pctStr = String.format(Locale.ROOT, "%.2f%%", row.tierTotalPct);
                // Rates below 0.1% get four decimals so they do not round to 0.00%. Example: 0.05
                // becomes 0.0500%.
                if (row.tierTotalPct > 0 && row.tierTotalPct < 0.1) {
                    pctStr = String.format(Locale.ROOT, "%.4f%%", row.tierTotalPct);
                }
                String pctBadge = fr ? "Taux Global : " : "Total Rate: ";
                int lblW = field_22793.method_1727(pctBadge);
                int valW = field_22793.method_1727("§a§l" + pctStr);
                int badgeW = lblW + valW + 12;
                // The badge is right-aligned 24 px inside the panel edge, and its width follows
                // the label and value text plus 12 px of padding.
                int badgeX = px + PANEL_W - 24 - badgeW;

                ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, ry + 2, badgeW, rowH - 6, 3, 0xEE0B101D, 0x60000000 | tierRGB, 1);
                ctx.method_51433(field_22793, pctBadge, badgeX + 6, ry + 5, 0xFFCBD5E1, false);
                ctx.method_51433(field_22793, "§a§l" + pctStr, badgeX + 6 + lblW, ry + 5, 0xFFFFFFFF, false);

            } else if (row.item != null) {
                BackendSync.CrateItem item = row.item;
                boolean isOut = item.is_unique == 1 && item.is_dropped == 1;
                // The item's colour drives its border and name, and a colour of 0 is replaced with
                // light grey so the row stays visible.
                int rarity = (int) item.color;
                if (rarity == 0) rarity = 0xFFCCCCCC;

                int accColor = isOut ? 0xFF555555 : rarity;

                // Row background with rarity-colored borders
                ctx.method_25296(px + 20, ry, px + PANEL_W - 20, ry + rowH - 2, 0x88161E2E, 0x550E1320);
                ctx.method_25294(px + 20, ry, px + 22, ry + rowH - 2, accColor); // Left accent border
                ctx.method_25294(px + PANEL_W - 22, ry, px + PANEL_W - 20, ry + rowH - 2, accColor); // Mirrored right border
                ctx.method_25294(px + 22, ry, px + PANEL_W - 22, ry + 1, 0x18FFFFFF); // Reflets subtils au bord supérieur
                ctx.method_25294(px + 22, ry + rowH - 3, px + PANEL_W - 22, ry + rowH - 2, 0x11000000); // Ombre portée inférieure

                drawItemIcon(ctx, item, px + 26, ry + 2, 16, selectedCrate != null ? selectedCrate.category : null, true);

                // Out of stock: dark veil over the icon.
                if (isOut) {
                    // A translucent black square over the icon marks an item out of stock.
                    ctx.method_25294(px + 25, ry + 1, px + 25 + 18, ry + 1 + 18, 0x99000000);
                }

                // Any kind of preview leaves room for the preview button, not only music.
                boolean hasMusicPreview = supportsLootPreview(item);
                int previewBtnX = px + PANEL_W - 39;
                // Name width depends on the button. Example: 460 - 165 - 46 = 249 px without a
                // preview and 224 px with one.
                int nameMaxW = px + PANEL_W - (hasMusicPreview ? 190 : 165) - (px + 46);

                // Item name & out of stock marker override
                String name = truncateToWidth(displayName(item), nameMaxW);
                if (isOut) {
                    // Out-of-stock names are grey and struck through, and the out-of-stock text is
                    // appended after truncation, so it is never cut off.
                    name = "§7§m" + name + PokeventTranslation.get("crate.loot.out_of_stock");
                }
                ctx.method_51433(field_22793, name,
                        px + 46, ry + 5, isOut ? 0xFF777777 : rarity, true);

                // Render track statistics: quantity or unlimited
                String probStr;
                // Out-of-stock rows show a fixed 0.0% in place of their computed share.
                if (isOut) {
                    probStr = "§70.0%";
                } else {
                    double pct = row.itemPct;
                    if (pct > 0 && pct < 0.1) {
                        probStr = String.format(Locale.ROOT, "§a%.4f%%", pct);
                    } else {
                        probStr = String.format(Locale.ROOT, "§a%.2f%%", pct);
                    }
                }
                String statsStr;
                // Unique items show their remaining quantity or an out-of-stock badge. Other items
                // are labelled as unlimited.
                if (item.is_unique == 1) {
                    if (item.is_dropped == 1) statsStr = PokeventTranslation.get("crate.loot.out_of_stock_badge");
                    else statsStr = PokeventTranslation.get("crate.loot.stock") + item.quantity;
                } else {
                    statsStr = PokeventTranslation.get("crate.loot.infinite");
                }
                statsStr += PokeventTranslation.get("crate.loot.chance") + probStr;

                int statsRight = hasMusicPreview ? previewBtnX - 5 : px + PANEL_W - 26;
                // The stats are right-aligned against the button or the row end, but never start
                // left of 180 px from the panel's right edge, so a long text can run under the
                // button.
                int statsX = Math.max(px + PANEL_W - 180, statsRight - field_22793.method_1727(statsStr));
                ctx.method_51433(field_22793,
                        statsStr,
                        statsX, ry + 5, 0xFFCBD5E1, false);

                // Dim the whole out-of-stock row
                if (isOut) {
                    // A final translucent black layer dims the whole out-of-stock row, text
                    // included.
                    ctx.method_25294(px + 20, ry, px + PANEL_W - 20, ry + rowH - 2, 0x55000000);
                }
            }
        }
        ctx.method_44380();

        // A three-pixel scroll track beside the rows, shown only when there are more than eight
        // rows.
        if (rows.size() > maxVis) {
            int trackX = px + PANEL_W - 14;
            int trackW = 3;
            int trackY = iy;
            int trackH = maxVis * rowH;
            ctx.method_25294(trackX, trackY, trackX + trackW, trackY + trackH, 0x33FFFFFF);
            int maxVisibleScroll = rows.size() - maxVis;
            int thumbH = Math.max(16, trackH * maxVis / rows.size());
            // The thumb position scales the scroll index into the free track. Example: 12 rows
            // give a maximum of 4, and scroll 2 puts the thumb halfway down.
            int thumbY = trackY + (int) ((long) lootpoolScroll * (trackH - thumbH) / Math.max(1, maxVisibleScroll));
            ctx.method_25294(trackX, thumbY, trackX + trackW, thumbY + thumbH, C_ACCENT);
        }
    }

    // ── State: Spinning Reel Rendering ──────────────────────────────────────────
    private void renderSpinningState(class_332 ctx, int cx, int cy, int px, int py) {
        // The reel is 340×75 and is centred horizontally. Its top is 40 px above the screen
        // centre.
        int sy = cy - 40;
        int reelW = 340;
        int reelH = 75;
        int sx = cx - reelW / 2;

        // Reel board block
        ctx.method_25296(sx, sy, sx + reelW, sy + reelH, 0xFF05070A, 0xFF0B0D13);
        ctx.method_49601(sx - 1, sy - 1, reelW + 2, reelH + 2, 0x88FFB000); // Golden glow outline
        ctx.method_49601(sx - 2, sy - 2, reelW + 4, reelH + 4, 0x44FFB000); // Soft outer outline

        // Until the response fills the reel, only the loading text is shown.
        if (reel.isEmpty()) {
            ctx.method_25300(field_22793, PokeventTranslation.get("crate.spin.loading"), cx, sy + 30, 0xFF777777);
            return;
        }

        int itemW = 70;
        int spacing = 8;
        // Each cell is 70 px with 8 px between cells, so cell i starts at i × 78 before the
        // offset.
        int totalW = itemW + spacing;
        float offsetX = 0;

        boolean isLanded = false;
        if (isSpinning) {
            long now = System.currentTimeMillis();
            long elapsed = now - spinStart;
            if (elapsed < SPIN_DURATION) {
                // Cubic ease-out of progress p: at p = 0.5 the reel has covered 1 - 0.5³ = 0.875
                // of its distance, and it slows to a stop at p = 1.
                float p = (float) elapsed / SPIN_DURATION;
                // Cubic ease out on [0,1]: decelerates to zero velocity at the end
                float easeOut = 1f - p;
                easeOut = 1f - (easeOut * easeOut * easeOut);

                // The offset that puts the winning cell's centre under the needle, shifted by
                // stopOffX. Example: winIdx 45 gives 45 × 78 - (170 - 35) = 3375, plus the shift.
                float targetOffX = (winIdx * totalW) - (reelW / 2f - itemW / 2f) + stopOffX;
                offsetX = easeOut * targetOffX;

                // Track passing items to play the reel ticking sound
                float currentCenter = offsetX + reelW / 2f;
                // Index of the cell whose centre is nearest the needle. A change from the last
                // frame means a cell boundary has passed.
                int itemUnderCenter = Math.round((currentCenter - itemW / 2f) / totalW);
                if (itemUnderCenter != lastCenterIdx) {
                    // The tick is skipped on the first frame, when lastCenterIdx is still -1.
                    if (lastCenterIdx != -1 && field_22787 != null) {
                        // Tick sound when an item passes under the needle!
                        field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.4f, 0.18f));
                    }
                    lastCenterIdx = itemUnderCenter;
                }
            } else {
                // The first frame past the duration ends the spin: it reads the won item, marks it
                // dropped when unique, sets the status, plays the win sound and announces it.
                isSpinning = false;
                isLanded = true;
                wonItem = reel.get(winIdx);
                // Un lot unique gagné est marqué comme épuisé dans le cache.
                if (wonItem != null && wonItem.is_unique == 1 && selectedCrate != null) {
                    // Marks the unique reward as dropped in the cached loot pool, so its row reads
                    // out of stock without a refetch.
                    PokeventCrateCache.markUniqueItemDropped(selectedCrate.id, wonItem.id);
                }
                statusMsg = PokeventTranslation.get("crate.spin.won_title");
                // The status line takes the won item's colour.
                statusMsgColor = (int) wonItem.color;

                if (field_22787 != null) {
                    field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.LVLUP_SOUND, 1.0f, 0.5f));

                    // Announce win to global chat
                    if (field_22787.method_1548() != null) {
                        // The announcement uses the compact UUID form and the selected crate's
                        // translated name, falling back to the generic crate name when that name
                        // is empty.
                        String uuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
                        String username = field_22787.method_1548().method_1676();
                        // Fall back to the generic crate name when the selected crate has no name.
                        String actualCrateName = (selectedCrate != null && !PokeventTranslation.crateName(selectedCrate).isEmpty())
                                ? PokeventTranslation.crateName(selectedCrate) : PokeventTranslation.get("crate.name");
                        BackendSync.announceCrateWinAsync(uuid, username, actualCrateName, displayName(wonItem), wonItem.tier);
                    }
                }
                // Rebuild to show the claim button immediately upon stopping
                method_25426();

                // The final offset is set on the landing frame as well, so this frame matches the
                // rest position and does not jump.
                offsetX = (winIdx * totalW) - (reelW / 2f - itemW / 2f) + stopOffX;
            }
        } else {
            // With no spin running the reel rests at the winning position. This covers the short
            // preparing delay and the time after landing.
            isLanded = true;
            offsetX = (winIdx * totalW) - (reelW / 2f - itemW / 2f) + stopOffX;
        }

        ctx.method_44379(sx, sy, sx + reelW, sy + reelH);
        for (int i = 0; i < reel.size(); i++) {
            float iX = sx + i * totalW - offsetX;
            // Only cells that overlap the reel window are drawn. The rest are skipped before any
            // work.
            if (iX + itemW <= sx || iX >= sx + reelW) continue;

            BackendSync.CrateItem ci = reel.get(i);
            // The winning cell is highlighted only once the reel has landed, never while it is
            // moving.
            boolean isCurrentWon = isLanded && (i == winIdx);

            // Card for each item in reel
            int cardBgStart = isCurrentWon ? 0xFF2A2D3A : 0xFF1A1D2A;
            int cardBgEnd = isCurrentWon ? 0xFF151825 : 0xFF0D0F16;
            ctx.method_25296((int)iX, sy + 6, (int)iX + itemW, sy + reelH - 6, cardBgStart, cardBgEnd);

            // Bottom accent bar using rarity color
            ctx.method_25294((int)iX, sy + reelH - 9, (int)iX + itemW, sy + reelH - 6, (int) ci.color);

            // Top small highlight
            ctx.method_25294((int)iX, sy + 6, (int)iX + itemW, sy + 8, (int) ci.color);

            // Light cell outline
            ctx.method_49601((int)iX, sy + 6, itemW, reelH - 12, isCurrentWon ? (int) ci.color : 0x33FFFFFF);

            // Render item sprite using same icon plate as list/detail/roll results.
            int sprX = (int) iX + (itemW - 16) / 2;
            int sprY = sy + 16;
            // The icon is drawn centred in the cell, 10 px below its top, with the same helper
            // that the list pages use.
            drawItemIcon(ctx, ci, sprX, sprY, 16, selectedCrate != null ? selectedCrate.category : null, true);

            // Item title label truncated to the cell width
            String labelStr = truncateToWidth(displayName(ci), itemW - 6);
            // The label is truncated to the cell width minus 6 px and drawn in the item's colour.
            ctx.method_25300(field_22793, labelStr, (int) iX + itemW / 2, sy + 44, (int) ci.color);
        }
        ctx.method_44380();

        // Soft fading gradients on both sides of reel block
        int fadeW = 40;
        // Twenty 2 px strips fade the left edge. Alpha falls from 220 to 11: strip 10 gets 220 ×
        // (1 - 10/20) = 110.
        for (int i = 0; i < fadeW / 2; i++) {
            int alpha = (int) (220 * (1f - (float) i / (fadeW / 2f)));
            int color = (alpha << 24) | 0x05070A;
            ctx.method_25294(sx + i * 2, sy, sx + i * 2 + 2, sy + reelH, color);
        }
        // The right edge mirrors the left, with alpha rising from 0 to 209 towards the reel's
        // right edge.
        for (int i = 0; i < fadeW / 2; i++) {
            int alpha = (int) (220 * ((float) i / (fadeW / 2f)));
            int color = (alpha << 24) | 0x05070A;
            ctx.method_25294(sx + reelW - fadeW + i * 2, sy, sx + reelW - fadeW + i * 2 + 2, sy + reelH, color);
        }

        // Gold needle pointing at the center cell
        ctx.method_25296(cx - 1, sy - 4, cx + 1, sy + reelH / 2, 0x00FFB000, 0xFFFFAA00); // Downward orange gradient
        ctx.method_25296(cx - 1, sy + reelH / 2, cx + 1, sy + reelH + 4, 0xFFFFAA00, 0x00FFB000); // Upward orange gradient
        ctx.method_25294(cx - 2, sy - 4, cx + 2, sy, C_ACCENT); // top cap
        ctx.method_25294(cx - 2, sy + reelH, cx + 2, sy + reelH + 4, C_ACCENT); // bottom cap

        // Won item popup with icon
        if (wonItem != null) {
            // The won item's tier is translated with the same exact-match table as the inventory
            // rows.
            String tierLabel = wonItem.tier;
            if (PokeventTranslation.isFrench()) {
                if ("Epic".equalsIgnoreCase(tierLabel)) tierLabel = "Épique";
                if ("Legendary".equalsIgnoreCase(tierLabel)) tierLabel = "Légendaire";
                if ("Uncommon".equalsIgnoreCase(tierLabel)) tierLabel = "Peu commun";
                if ("Common".equalsIgnoreCase(tierLabel)) tierLabel = "Commun";
            } else {
                if ("Epique".equalsIgnoreCase(tierLabel)) tierLabel = "Epic";
                if ("Légendaire".equalsIgnoreCase(tierLabel)) tierLabel = "Legendary";
                if ("Peu commun".equalsIgnoreCase(tierLabel)) tierLabel = "Uncommon";
                if ("Common".equalsIgnoreCase(tierLabel)) tierLabel = "Common";
            }

            // Re-draw item sprite bigger below
            drawItemIcon(ctx, wonItem, cx - 16, py + PANEL_H - 85, 32, selectedCrate != null ? selectedCrate.category : null, true);

            String wonIntro = PokeventTranslation.get("crate.spin.won_badge");
            // The name may use the panel width minus 40 px and minus the width of the intro text.
            String wonCompact = truncateToWidth(displayName(wonItem), PANEL_W - 40 - field_22793.method_1727(wonIntro));
            ctx.method_25300(field_22793,
                    wonIntro + wonCompact,
                    cx, py + PANEL_H - 48, (int) wonItem.color);
            // The value shown is the price when positive, otherwise the sell price. Example: price
            // 0 and sellPrice 5 shows 5.
            int valAmount = wonItem.price > 0 ? wonItem.price : wonItem.sellPrice;
            // Singular token wording only for a value of exactly 1. Otherwise the translated
            // plural is used.
            String jetonStr = valAmount == 1 ? (PokeventTranslation.isEnglish() ? " Wandering Token" : " Jeton Itinérant") : PokeventTranslation.get("crate.spin.tokens");
            ctx.method_25300(field_22793,
                    PokeventTranslation.get("crate.spin.tier") + tierLabel + PokeventTranslation.get("crate.spin.value") + valAmount + jetonStr,
                    cx, py + PANEL_H - 38, C_GOLD);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // The preview sound is stopped and the close sound is played before the default close.
        stopDropSoundPreview();
        // Close sound for the crate menu
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_4757(ModSounds.POKEMON_DOOR, 1.0f, 0.12f));
        }
        super.method_25419();
    }

    @Override
    public void method_25432() {
        stopDropSoundPreview();
        // The top-rewards cache is cleared only when no client or no player remains. Closing the
        // screen during play keeps it for the next open.
        if (field_22787 == null || field_22787.field_1724 == null) clearTopRewardsCache();
        super.method_25432();
    }

    // ── Item resolution ─────────────────────────────────────────────────────────

    /**
     * Returns the (cached) ItemStack for an item id and optional SNBT.
     * Falls back to the empty stack when the id cannot be resolved.
     */
    private static final Map<String, class_1799> ITEM_STACK_CACHE = new ConcurrentHashMap<>();

    /**
     * The key joins the id and the SNBT with "||", and null parts become empty. Every result is
     * cached, the empty stack included, so an id that fails is not resolved again.
     */
    public static class_1799 getItemStack(String mcItemId, String nbtStr) {
        String key = (mcItemId != null ? mcItemId : "") + "||" + (nbtStr != null ? nbtStr : "");
        class_1799 cached = ITEM_STACK_CACHE.get(key);
        if (cached != null) return cached;
        class_1799 result = computeItemStack(mcItemId, nbtStr);
        ITEM_STACK_CACHE.put(key, result);
        return result;
    }

    private static class_1799 computeItemStack(String mcItemId, String nbtStr) {
        // NBT complet fourni par le back-end
        if (nbtStr != null && !nbtStr.isEmpty() && !nbtStr.equals("{}")) {
            // A full SNBT is used only when a world is loaded, since the stack is built against
            // the world's registries. It must contain a string "id" tag, and any parse failure
            // falls through to the id-based path.
            try {
                class_310 mc = class_310.method_1551();
                if (mc.field_1687 != null) {
                    class_2487 parsed = class_2522.method_10718(nbtStr);
                    if (parsed.method_10573("id", 8)) {
                        class_1799 built = class_1799.method_57359(mc.field_1687.method_30349(), parsed);
                        if (built != null && !built.method_7960()) return built;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Fallback sur l'identifiant de l'item
        if (mcItemId == null || mcItemId.isEmpty()) return class_1799.field_8037;

        // Resolution starts from the template id with any item: prefix and trailing count removed.
        String resolvedId = rewardTemplateId(mcItemId);

        // Cosmetics render through a carrier item with their custom model data.
        Integer cosmeticModel = cosmeticCustomModelData(resolvedId);
        // Positive model ids are drawn on a carrier item with custom model data. Ids of 2,000,000
        // and above use the first carrier, so 2000001 takes that path and 1234 takes the other.
        if (cosmeticModel != null && cosmeticModel > 0) {
            boolean cape = cosmeticModel >= 2_000_000;
            class_1799 cosmetic = new class_1799(cape ? class_1802.field_8153 : class_1802.field_8330);
            cosmetic.method_57379(class_9334.field_49637, new class_9280(cosmeticModel));
            return cosmetic;
        }

        // Particle cosmetics show as a firework star.
        if (isParticleTemplate(resolvedId)) {
            // Named particle cosmetics are shown as a firework star.
            resolvedId = "minecraft:firework_star";
        }

        // Rule 1: pet / doll items
        if (resolvedId.startsWith("cubee_") || resolvedId.startsWith("pokedoll_") || resolvedId.startsWith("cobblemon_") || resolvedId.equals("mini_dolphin")) {
            // The rules run in order and each one overwrites resolvedId. Rules 3 and 4 test the
            // raw id, so a plush_ id is decided by rule 4 whatever the earlier rules chose.
            resolvedId = "minecraft:totem_of_undying";
        }

        // Rule 2: Money generic items
        if (resolvedId.startsWith("pokedollar_")) {
            resolvedId = "minecraft:emerald";
        }

        // Rule 3: Shop tickets
        if (mcItemId.startsWith("ticket_")) {
            resolvedId = "minecraft:paper";
        }

        // Rule 4: Plushies matching their base character boss or mascot item
        if (mcItemId.startsWith("plush_")) {
            // A plush is mapped by the first name it contains in this order, else the fallback.
            // Example: plush_pikachu gives the sunflower.
            if (mcItemId.contains("rayquaza")) resolvedId = "minecraft:dragon_head";
            else if (mcItemId.contains("arceus")) resolvedId = "minecraft:nether_star";
            else if (mcItemId.contains("mew")) resolvedId = "minecraft:heart_of_the_sea";
            else if (mcItemId.contains("charizard")) resolvedId = "minecraft:fire_charge";
            else if (mcItemId.contains("lucario")) resolvedId = "minecraft:lapis_block";
            else if (mcItemId.contains("gengar")) resolvedId = "minecraft:amethyst_shard";
            else if (mcItemId.contains("gardevoir")) resolvedId = "minecraft:emerald_block";
            else if (mcItemId.contains("pikachu")) resolvedId = "minecraft:sunflower";
            else if (mcItemId.contains("eevee")) resolvedId = "minecraft:rabbit_foot";
            else if (mcItemId.contains("snorlax")) resolvedId = "minecraft:scute";
            else resolvedId = "minecraft:totem_of_undying";
        }

        try {
            // The identifier is parsed leniently: an invalid id gives null and then the empty
            // stack, not an exception.
            class_2960 identifier = class_2960.method_12829(resolvedId);
            if (identifier == null) return class_1799.field_8037;

            class_1792 item = class_7923.field_41178.method_10223(identifier);
            // An unknown id comes back from the registry as its default entry, which is treated
            // here as no item.
            if (item == null || item == class_1802.field_8162) return class_1799.field_8037;

            return new class_1799(item);
        } catch (Exception e) {
            return class_1799.field_8037;
        }
    }

    /**
     * Removes an item: prefix and one trailing numeric segment. Example: item:cobblemon:foo:3
     * gives cobblemon:foo, and ids without the prefix are only trimmed.
     */
    private static String rewardTemplateId(String rawItemId) {
        String id = rawItemId != null ? rawItemId.trim() : "";
        if (!id.startsWith("item:")) return id;
        String[] parts = id.substring("item:".length()).split(":");
        int end = parts.length;
        // A single segment is kept even when it is numeric. Example: item:1234 stays 1234, which
        // cosmeticCustomModelData then reads as model id 1234.
        if (end > 1 && parts[end - 1].matches("\\d+")) end--;
        return String.join(":", Arrays.copyOf(parts, end));
    }

    private static Integer cosmeticCustomModelData(String templateId) {
        if (templateId == null || templateId.isEmpty()) return null;
        // An all-digit id is read as a model id. Digits that overflow an int, such as 99999999999,
        // fail the parse and return null.
        if (templateId.matches("\\d+")) {
            try {
                return Integer.parseInt(templateId);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        // Alias map for template ids that are not a numeric model id.
        return switch (templateId) {
            // Named cosmetic templates map to fixed model ids, and several boot templates share
            // one id. Names not listed give null.
            case "volt_wings" -> 2000001;
            case "asura_wings" -> 2100001;
            case "dragon_dor" -> 2400001;
            case "ironclad_boots", "blazepath", "frostglide", "voidstrider",
                 "thornwalker", "stormtreads", "duskwalker", "nether_sole",
                 "celestial_stride", "phantom_step", "void_walker" -> 2400002;
            case "phoenix_reborn" -> 2400003;
            case "ghost_specter" -> 2400004;
            case "crystal_storm" -> 2400005;
            case "crown_dark" -> 2500001;
            case "crown_light" -> 2500002;
            case "crown_rainbow" -> 2500003;
            default -> null;
        };
    }

    private static boolean isParticleTemplate(String templateId) {
        // Exact names only. Any template not listed is not a particle.
        return switch (templateId) {
            case "starfall", "ember_swirl", "crimson_mist", "frostbite_aura", "thornwave",
                 "voidbloom", "hollow_sparks", "ashen_drift", "lunar_dust", "galactic_pulse" -> true;
            default -> false;
        };
    }

    /**
     * Stores true and false alike, keyed by identifier text. A missing texture is therefore
     * remembered for as long as the process runs.
     */
    private static final Map<String, Boolean> TEX_EXISTS_CACHE  = new ConcurrentHashMap<>();
    private static final Map<String, DressingItem> PET_PREVIEW_CACHE = new ConcurrentHashMap<>();

    /**
     * Checks if a texture Identifier has a registered resource in the resource manager.
     * Results are cached to avoid repeated resource access.
     */
    private static boolean textureExists(class_2960 id) {
        if (id == null) return false;
        // Asks the client's resource manager whether a resource exists for the id. Any exception
        // counts as missing and is cached as false.
        return TEX_EXISTS_CACHE.computeIfAbsent(id.toString(), k -> {
            try {
                class_310 mc = class_310.method_1551();
                return mc != null && mc.method_1478() != null && mc.method_1478().method_14486(id).isPresent();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** Parses a local: image_url reference into a texture Identifier. */
    private static class_2960 parseLocalTexture(String rawImageUrl) {
        // "local:ns:path" gives namespace ns and that path, and "local:path" goes to the velneza
        // namespace. An empty path or an invalid identifier gives null.
        try {
            String cleanPath = rawImageUrl.substring("local:".length()).trim();
            if (cleanPath.isEmpty()) return null;
            if (cleanPath.contains(":")) {
                String[] parts = cleanPath.split(":", 2);
                return class_2960.method_60655(parts[0], parts[1]);
            }
            return class_2960.method_60655("velneza", cleanPath);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isBattleMusicCategory(String cat) {
        // Needs "battle" plus music, sound or chip anywhere in the text. Example: battles_music
        // matches, music alone does not.
        if (cat == null) return false;
        String c = cat.toLowerCase();
        return c.contains("battle") && (c.contains("music") || c.contains("sound") || c.contains("chip"));
    }

    // Music chip icon texture.
    private static final String BATTLE_MUSIC_CHIP_TEX = "textures/item/music_chip.png";
    // Trainer sprite textures, one PNG per item id.
    private static final String TRAINER_SPRITE_DIR = "textures/gui/pc/trainers/";

    /** Resolved icon textures, keyed by item id, image url and crate category. */
    private static final Map<String, class_2960> ICON_TEX_CACHE = new ConcurrentHashMap<>();

    /** Cache keys whose lookup found no texture, so the resource manager is not asked again. */
    private static final Set<String> ICON_TEX_MISSING = ConcurrentHashMap.newKeySet();

    /**
     * Resolves a drawable texture for the item, or null when nothing resolves
     * (the caller then falls back to the item stack).
     */
    private static class_2960 resolveItemTexture(String itemId, String imageUrl, String crateCategory) {
        // The cache key combines the lower-case id, the raw image url and the lower-case category,
        // so one item can resolve differently in different crates.
        String id = itemId != null ? itemId.trim().toLowerCase() : "";
        String templateId = rewardTemplateId(id).toLowerCase();
        String img = imageUrl != null ? imageUrl.trim() : "";
        String cat = crateCategory != null ? crateCategory.trim().toLowerCase() : "";
        String cacheKey = id + "||" + img + "||" + cat;
        class_2960 cached = ICON_TEX_CACHE.get(cacheKey);
        if (cached != null) return cached;
        // Keys that have already failed return null at once, so unresolved icons do not hit the
        // resource manager every frame.
        if (ICON_TEX_MISSING.contains(cacheKey)) return null;

        class_2960 found = null;
        // Older entries point at the chip case image for individual chips.
        boolean legacyChipImage = img.endsWith("/battle_music_chip_case.png")
                && !templateId.equals("battle_music_chip_case") && !templateId.equals("music_chip_case");
        // An item counts as a music chip through its category, a poketunes or battle-sound id, or
        // an old chip-case image on an item that is not the case itself.
        boolean battleMusicChip = isBattleMusicCategory(cat) || templateId.startsWith("poketunes:")
                || templateId.contains("battle-sound") || templateId.contains("battle_sound") || legacyChipImage;
        if (battleMusicChip) {
            try {
                class_2960 tex = class_2960.method_60655("velneza", BATTLE_MUSIC_CHIP_TEX);
                if (textureExists(tex)) found = tex;
            } catch (Exception ignored) {}
        }
        // Candidates are tried in order: the chip texture, a local: image, a trainer sprite named
        // after the full id, and a cubee pet texture. The first one that exists wins.
        if (found == null && img.startsWith("local:")) {
            class_2960 tex = parseLocalTexture(img);
            if (textureExists(tex)) found = tex;
        }
        // The trainer sprite path is tried only for ids made of lowercase letters, digits, dots,
        // underscores and hyphens, the characters a texture path accepts.
        if (found == null && !id.isEmpty() && id.matches("[a-z0-9._-]+")) {
            try {
                class_2960 tex = class_2960.method_60655("velneza", TRAINER_SPRITE_DIR + id + ".png");
                if (textureExists(tex)) found = tex;
            } catch (Exception ignored) {}
        }
        if (found == null && templateId.startsWith("cubee_")) {
            String petName = templateId.substring("cubee_".length());
            try {
                class_2960 tex = class_2960.method_60655("velneza", "textures/gui/pets/" + petName + "_cubee.png");
                if (textureExists(tex)) found = tex;
            } catch (Exception ignored) {}
        }
        if (found == null && battleMusicChip) {
            try {
                class_2960 tex = class_2960.method_60655("velneza", BATTLE_MUSIC_CHIP_TEX);
                if (textureExists(tex)) found = tex;
            } catch (Exception ignored) {}
        }
        // Records the failure so that later calls return null at once, and the caller falls back
        // to the item stack.
        if (found == null) {
            ICON_TEX_MISSING.add(cacheKey);
            return null;
        }
        ICON_TEX_CACHE.put(cacheKey, found);
        return found;
    }

    // ── Icon rendering: backdrop plate ──────────────────────────────────────────
    /** Draws a dark plate with a rarity-colored gradient and frame behind an icon. */
    public static void drawIconPlate(class_332 ctx, int x, int y, int iconSize, int rarityColor) {
        // A solid dark square, one pixel larger than the icon on each side, then a gradient in the
        // tier colour and a one-pixel frame.
        int col = rarityColor & 0x00FFFFFF;
        ctx.method_25294(x - 1, y - 1, x + iconSize + 1, y + iconSize + 1, 0xFF0B0E16); // solid block
        ctx.method_25296(x - 1, y - 1, x + iconSize + 1, y + iconSize + 1, col | 0xBB000000, col | 0x66000000);
        // Simple 1px frame in the rarity color
        ctx.method_49601(x - 1, y - 1, iconSize + 2, iconSize + 2, col | 0xFF000000);
    }

    /** Simple public wrapper — renders a single item icon at (x, y) with a given size. */
    public static void drawCrateItemIcon(class_332 ctx, BackendSync.CrateItem item, int x, int y, int size,
                                          String crateCategory, boolean withRarityPlate, class_327 textRenderer) {
        // Order of fallbacks: resolved texture, then item stack, then a "?" mark. The plate, when
        // requested, is drawn first under all three.
        if (item == null) return;
        if (withRarityPlate) drawIconPlate(ctx, x, y, size, (int) item.color);
        class_2960 tex = resolveItemTexture(item.item_id, item.image_url, crateCategory);
        if (tex != null) {
            ctx.method_25293(tex, x, y, size, size, 0.0F, 0.0F, size, size, size, size);
            return;
        }
        // No texture: fall back to the item stack, then to a "?" marker.
        class_1799 stack = getItemStack(item.item_id, item.nbt);
        if (!stack.method_7960()) {
            // A 16 px stack is drawn at its native size. Other sizes are scaled, for example 32
            // gives 2×.
            if (size == 16) {
                ctx.method_51427(stack, x, y);
            } else {
                float s = size / 16f;
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x, y, 0f);
                ctx.method_51448().method_22905(s, s, 1.0f);
                ctx.method_51427(stack, 0, 0);
                ctx.method_51448().method_22909();
            }
        } else {
            // Draw a "?" if the icon couldn't be resolved
            if (textRenderer != null) {
                // The "?" is drawn only when a text renderer was passed, centred in the icon box.
                ctx.method_25300(textRenderer, "?", x + size / 2, y + (size - 8) / 2, 0xFFAAB2C5);
            }
        }
    }

    private static boolean isPetReward(BackendSync.CrateItem item, String crateCategory) {
        if (item == null) return false;
        // The explicit template_id is used when set, otherwise the id derived from item_id,
        // lower-cased.
        String templateId = item.template_id != null && !item.template_id.isBlank()
                ? item.template_id.trim().toLowerCase()
                : rewardTemplateId(item.item_id).toLowerCase();
        String metadata = ((item.template_type != null ? item.template_type : "") + " "
                + (item.dressing_category != null ? item.dressing_category : "") + " "
                + (item.template_category != null ? item.template_category : "") + " "
                + (crateCategory != null ? crateCategory : "") + " " + (item.crate != null ? item.crate : ""))
                .toLowerCase();
        // Any of the joined fields containing "pet" or "compagn" makes every item a pet. Example:
        // an item whose crate is crate_pets takes the preview path even with no pet template.
        return metadata.contains("pet") || metadata.contains("compagn")
                || templateId.startsWith("pokedoll_") || templateId.startsWith("cobblemon_")
                || templateId.startsWith("cubee_") || templateId.equals("mini_dolphin");
    }

    private DressingItem.Rarity petPreviewRarity(BackendSync.CrateItem item) {
        // template_rarity is preferred to tier, and the source is mapped through getTierValue.
        // Unmatched text gives COMMON.
        String source = item.template_rarity != null && !item.template_rarity.isBlank() ? item.template_rarity : item.tier;
        return switch (getTierValue(source)) {
            case 2 -> DressingItem.Rarity.UNCOMMON;
            case 3 -> DressingItem.Rarity.RARE;
            case 4 -> DressingItem.Rarity.EPIC;
            case 5 -> DressingItem.Rarity.LEGENDARY;
            case 6 -> DressingItem.Rarity.MYTHIC;
            default -> DressingItem.Rarity.COMMON;
        };
    }

    /**
     * Aperçu animé du pet que recevra le joueur. Les DressingItem d'aperçu sont mis en cache
     * par apparence ; l'aperçu tourne avec le temps.
     */
    private void drawPetPreview(class_332 ctx, BackendSync.CrateItem item, int x, int y, int size) {
        // The key and constructor arguments mirror preWarmReel, so both share one cached preview
        // per template, name and rarity.
        String templateId = item.template_id != null && !item.template_id.isBlank()
                ? item.template_id.trim() : rewardTemplateId(item.item_id);
        if (templateId.isBlank()) return;
        DressingItem.Rarity rarity = petPreviewRarity(item);
        String name = !displayName(item).isBlank() ? displayName(item) : templateId;
        String cacheKey = templateId + "|" + name + "|" + rarity.name();
        DressingItem preview = PET_PREVIEW_CACHE.computeIfAbsent(cacheKey, ignored -> new DressingItem(
                templateId, name, DressingCategory.PET, rarity,
                DressingItem.fallbackTexture(DressingCategory.PET), "", "VelneZa",
                "pet", false, true, false, -1));

        int logicalSize = 40;
        // The preview is laid out at 40 px and scaled to the requested size. Example: 16 px gives
        // a scale of 0.4.
        float scale = size / (float) logicalSize;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0f);
        ctx.method_51448().method_22905(scale, scale, 1f);
        // The time argument is the clock modulo 200,000 ms divided by 50, so the preview animates
        // continuously and the value stays small.
        DressingScreen.renderItemPreview(ctx, field_22793, preview, 0, 0, logicalSize,
                System.currentTimeMillis() % 200_000L / 50f);
        ctx.method_51448().method_22909();
    }

    /** Draws an item icon; pet rewards get a live preview instead of a texture or item stack. */
    private void drawItemIcon(class_332 ctx, BackendSync.CrateItem item, int x, int y, int size, String crateCategory, boolean withRarityPlate) {
        if (item == null) return;
        // Pet rewards skip texture and stack lookup entirely. The plate is still drawn under the
        // live preview when requested.
        if (isPetReward(item, crateCategory)) {
            if (withRarityPlate) drawIconPlate(ctx, x, y, size, (int) item.color);
            drawPetPreview(ctx, item, x, y, size);
            return;
        }
        drawCrateItemIcon(ctx, item, x, y, size, crateCategory, withRarityPlate, field_22793);
    }

    // ── Claim retry timers ──────────────────────────────────────────────────────
    /** Instant (ms) from which each requested claim may be asked again, keyed by item id. */
    private final Map<Integer, Long> claimRetryAt = new HashMap<>();
    /** Number of visible claims still counting down at the last rebuild (a drop triggers a rebuild). */
    private int claimWaitingAtInit = 0;

    /** Returns the instant a claim becomes redeemable again, starting the clock on first sight. */
    private long claimRetryAt(BackendSync.CrateItem it) {
        // The deadline is set the first time a row is seen and reused afterwards. Example:
        // claim_retry_seconds 90 gives now plus 90,000 ms, and a negative value counts as 0.
        Long known = claimRetryAt.get(it.id);
        if (known != null) return known;
        long endMs = System.currentTimeMillis() + Math.max(0, it.claim_retry_seconds) * 1000L;
        claimRetryAt.put(it.id, endMs);
        return endMs;
    }

    /** Counts the requested manual claims still counting down over a portion of the inventory. */
    private int countClaimWaiting(int visStart, int visEnd) {
        // Counts rows in the range that are manual, requested and not yet past their deadline.
        // Asking for a row's deadline here also starts its clock on first sight.
        long now = System.currentTimeMillis();
        int n = 0;
        for (int i = visStart; i < visEnd && i < inventory.size(); i++) {
            BackendSync.CrateItem it = inventory.get(i);
            boolean manual = "MANUAL".equalsIgnoreCase(it.delivery_mode) || it.auto_granted == 0;
            boolean manualReq = "REQUESTED".equalsIgnoreCase(it.delivery_status) || it.is_claimed == 1;
            if (manual && manualReq && claimRetryAt(it) > now) n++;
        }
        return n;
    }

    /** "m:ss" readable by the player. */
    private static String formatCountdown(long msRemaining) {
        long total = Math.max(0, msRemaining / 1000);
        // Minutes and zero-padded seconds, with no hours. Example: 125,000 ms gives 2:05, 999 ms
        // gives 0:00, and 3,725,000 ms gives 62:05.
        return String.format("%d:%02d", total / 60, total % 60);
    }

    /** Crate name for an inventory row: the active crate's name, else a prettified id. */
    private String crateDisplayName(String crateId) {
        // Looks the id up in the loaded crate list and uses its translated name when it is not
        // empty, truncated to 90 px.
        for (BackendSync.CrateInfo c : activeCrates) {
            if (c != null && crateId.equals(c.id) && !PokeventTranslation.crateName(c).isEmpty()) {
                return truncateToWidth(PokeventTranslation.crateName(c), 90);
            }
        }
        // Otherwise every crate_ and case_ occurrence is removed and the rest prettified. Example:
        // crate_summer_event gives Summer Event.
        String pretty = crateId.replace("crate_", "").replace("case_", "");
        return truncateToWidth(prettyCategory(pretty), 90);
    }

    /** Truncates a string with ".." so it fits within maxWidth pixels (prevents row overflow). */
    private String truncateToWidth(String text, int maxWidth) {
        if (text == null) return "";
        // A non-positive width, or text that already fits, is returned unchanged. Otherwise
        // characters are trimmed until text plus ".." fits, keeping at least one.
        if (maxWidth <= 0 || field_22793.method_1727(text) <= maxWidth) return text;
        String out = text;
        while (out.length() > 1 && field_22793.method_1727(out + "..") > maxWidth) out = out.substring(0, out.length() - 1);
        return out + "..";
    }

    /** Title-cases a category id, with fixed names for astral and pets. */
    private static String prettyCategory(String raw) {
        if (raw == null) return "";
        // Underscores and hyphens become spaces and each word is capitalised. Example:
        // battle-music_v2 gives Battle Music V2.
        String s = raw.trim().replace('_', ' ').replace('-', ' ');
        if (s.isEmpty()) return "";
        // The astral aliases and pets return fixed names in both languages.
        if (s.equalsIgnoreCase("astral") || s.equalsIgnoreCase("cosmetics") || s.equalsIgnoreCase("astra")) {
            return PokeventTranslation.isFrench() ? "Astral" : "Astral";
        }
        if (s.equalsIgnoreCase("pets")) {
            return PokeventTranslation.isFrench() ? "Pets" : "Pets";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : s.split("\\s+")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) sb.append(part.substring(1));
        }
        return sb.toString();
    }

    private static String keyLabel(String catKey) {
        boolean fr = PokeventTranslation.isFrench();
        String cat = catKey != null ? catKey.trim().toLowerCase() : "";
        // Empty and default give the plain key word. Other categories are labelled with the
        // prettified category, placed before "Key" in English and after "Clé" in French.
        if (cat.isEmpty() || "default".equals(cat)) return fr ? "Clé" : "Key";
        if ("special".equals(cat)) return fr ? "Clé Spéciale" : "Special Key";
        if ("astral".equals(cat) || "cosmetics".equals(cat) || "astra".equals(cat)) return fr ? "Clé Astral" : "Astral Key";
        if ("pets".equals(cat)) return fr ? "Clé Pet" : "Pet Key";
        return fr ? "Clé " + prettyCategory(cat) : prettyCategory(cat) + " Key";
    }

    private static String displayName(BackendSync.CrateItem item) {
        return PokeventTranslation.crateItemName(item);
    }

    /** Owned keys for a key category; astral also accepts its legacy aliases. */
    private int keysOwnedFor(String catKey) {
        // Canonicalises before lookup, so trainer and trainers_sprites read the same count. Astral
        // also falls back to the cosmetics, cosmetic and astra entries in that order.
        String cat = canonicalKeyCategory(catKey);
        Integer v = categoryKeys.get(cat);
        if (v == null && "astral".equals(cat)) {
            v = categoryKeys.get("cosmetics");
            if (v == null) v = categoryKeys.get("cosmetic");
            if (v == null) v = categoryKeys.get("astra");
        }
        if (v != null) return v;
        // The token balance counts as default keys only when the map has no default entry and the
        // balance is above 0. Example: an empty map with localKeys 4 gives 4 for default and 0 for
        // pets.
        if ("default".equals(cat) && localKeys > 0) return localKeys;
        return 0;
    }

    private static String canonicalKeyCategory(String raw) {
        // Lower-cases and turns hyphens and spaces into underscores, then maps aliases. Example:
        // "Trainer Sprites" becomes trainer_sprites, then trainers_sprites, and null gives
        // default.
        String cat = raw == null ? "default" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (cat) {
            case "", "normal", "standard", "classic", "defaults", "normale", "normales" -> "default";
            case "trainer", "trainers", "trainer_sprite", "trainer_sprites", "trainers_sprite" -> "trainers_sprites";
            case "battle_music", "music_battle" -> "battles_music";
            case "cosmetic", "cosmetics", "astra" -> "astral";
            case "pet" -> "pets";
            default -> cat;
        };
    }

    /** Key category of a crate: its key_category when set, else its category. */
    private static String crateKeyCategory(BackendSync.CrateInfo crate) {
        if (crate == null) return "default";
        String authoritative = crate.key_category;
        // A blank key_category falls back to the crate's category, and the result is always
        // canonical.
        return canonicalKeyCategory(authoritative != null && !authoritative.isBlank() ? authoritative : crate.category);
    }

    /** Hover area and tooltip text of one wallet chip. */
    private static class KeyChip {
        /**
         * The hit box and tooltip text of one chip. The count is kept as text so the tooltip can
         * show "…" before the balance loads.
         */
        final int x;
        final int y;
        final int w;
        final int h;
        final String label;
        final String count;

        KeyChip(int x, int y, int w, int h, String label, String count) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.label = label;
            this.count = count;
        }
    }

    /** Draws the key wallet at the right of the header; returns its left edge. */
    private int renderKeyWallet(class_332 ctx, int px, int py) {
        // Measures every chip first, then draws right to left aligned. The layout is rebuilt each
        // frame, so chip widths follow the current counts.
        keyChips.clear();
        boolean fr = PokeventTranslation.isFrench();
        String selectedCat = selectedCrate == null ? null : crateKeyCategory(selectedCrate);
        // Counts count as loaded once either the map has entries or a token balance has arrived.
        // Until then each chip shows "…".
        boolean loaded = !categoryKeys.isEmpty() || localKeys >= 0;

        int iconSize = 14;
        int gap = 3;

        int[] chipWidths = new int[KEY_TYPES.length];
        String[] catCounts = new String[KEY_TYPES.length];
        int rawBarW = 0;

        for (int i = 0; i < KEY_TYPES.length; i++) {
            catCounts[i] = loaded ? String.valueOf(keysOwnedFor(KEY_TYPES[i][0])) : "…";
            // Chip width is the icon and the count text plus padding. Example: a count 12 px wide
            // gives 4 + 14 + 3 + 12 + 4 = 37 px.
            chipWidths[i] = 4 + iconSize + 3 + field_22793.method_1727(catCounts[i]) + 4;
            rawBarW += chipWidths[i];
            if (i > 0) rawBarW += gap;
        }

        int barH = 18;
        int barY = py + 8;
        // The bar ends 8 px inside the panel's right edge. Its left edge is returned so the title
        // can be placed in the remaining space.
        int curX = px + PANEL_W - 8 - rawBarW;
        int barX = curX;

        for (int i = 0; i < KEY_TYPES.length; i++) {
            String cat = KEY_TYPES[i][0];
            // The chip for the selected crate's key category gets a lighter fill and a gold
            // border.
            boolean selected = selectedCat != null && selectedCat.equals(cat);
            int count = loaded ? keysOwnedFor(cat) : 0;

            ModernRenderer.drawRoundedRectWithBorder(ctx, curX, barY, chipWidths[i], barH, 4,
                    selected ? 0xFF1E2D48 : 0xFF101928, selected ? C_GOLD : 0x4038BDF8, 1);

            // Key icon, or a unicode key when the texture is missing
            try {
                class_2960 keyTex = class_2960.method_60655("velneza", KEY_TYPES[i][1]);
                // A key emoji is drawn when the texture does not exist, so a chip is never blank.
                if (textureExists(keyTex)) {
                    ctx.method_25293(keyTex, curX + 4, barY + 2, iconSize, iconSize, 0.0F, 0.0F,
                            iconSize, iconSize, iconSize, iconSize);
                } else {
                    ctx.method_51433(field_22793, "🔑", curX + 4, barY + 5, C_GOLD, false);
                }
            } catch (Exception ignored) {}

            int countColor = count > 0 ? C_GOLD : 0xFF7A8091;
            ctx.method_51433(field_22793, catCounts[i], curX + 4 + iconSize + 3, barY + 5, countColor, true);

            // Each chip is registered with its box and localized label for the tooltip check in
            // method_25394.
            keyChips.add(new KeyChip(curX, barY, chipWidths[i], barH, fr ? KEY_TYPES[i][2] : KEY_TYPES[i][3], catCounts[i]));
            curX += chipWidths[i] + gap;
        }
        return barX;
    }

    /** Filled circle drawn one row at a time. */
    private void drawColoredCircle(class_332 ctx, int cx, int cy, int r, int color) {
        // Fills one row per pixel of height, with a half-width of sqrt(r² - y²). Example: r 18
        // gives 36 px at the centre row and zero width at the top and bottom.
        for (int y = -r; y <= r; y++) {
            int halfW = (int) Math.sqrt(r * r - y * y);
            ctx.method_25294(cx - halfW, cy + y, cx + halfW, cy + y + 1, color);
        }
    }

    // ── Custom Button ───────────────────────────────────────────────────────────
    private static class PremiumButton extends class_4185 {
        /**
         * A rounded button whose border follows the given theme colour. The fill depends on the
         * active and highlight state.
         */
        private final int themeColor;
        private final int bgBaseColor = 0xEE0D121E;

        public PremiumButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress, int themeColor) {
            super(x, y, w, h, message, onPress, field_40754);
            this.themeColor = themeColor;
        }

        @Override
        public void method_25354(class_1144 soundManager) {
            // Plays the screen's own click sound in place of the default one.
            soundManager.method_4873(class_1109.method_4757(ModSounds.BUTTON_CLICK, 1.0f, 0.12f));
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Nothing is drawn for a hidden button.
            if (!this.field_22764) return;

            boolean hovered = this.method_25367() || this.method_49606();
            boolean active = this.field_22763;

            // Background and border palette
            int bg = active ? (hovered ? 0xFF1E2D48 : 0xFF101928) : 0xFF0B101B;
            // Inactive buttons use a fixed dim border. Active ones show the theme colour when
            // highlighted and a darker version of it otherwise.
            int border = active ? (hovered ? themeColor : darkenColor(themeColor, 0.6f)) : 0x2038BDF8;

            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 4, bg, border, 1);

            class_2561 title = method_25369();
            if (title != null && !title.getString().isEmpty()) {
                int textColor = active ? (hovered ? 0xFFFFFFFF : 0xFFCBD5E1) : 0xFF475569;
                // The text is centred in the button, with its 8 px line height centred vertically:
                // a 20 px button puts it 6 px down.
                ctx.method_27534(class_310.method_1551().field_1772, title, method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, textColor);
            }
        }

        private int darkenColor(int color, float factor) {
            // Scales the RGB channels by the factor and keeps the alpha, treating an alpha of 0 as
            // opaque. Example: 0xFFFFB000 at 0.6 gives 0xFF996900.
            int alpha = (color >> 24) & 0xFF;
            if (alpha == 0) alpha = 255;
            int red = Math.max(0, (int) (((color >> 16) & 0xFF) * factor));
            int green = Math.max(0, (int) (((color >> 8) & 0xFF) * factor));
            int blue = Math.max(0, (int) ((color & 0xFF) * factor));
            return (alpha << 24) | (red << 16) | (green << 8) | blue;
        }

        private int fadeColor(int color, float alphaFactor) {
            // Scales only the alpha. A zero result is replaced by 255 × factor, so a colour that
            // had no alpha still gets some.
            int alpha = (int) (((color >> 24) & 0xFF) * alphaFactor);
            if (alpha == 0) alpha = (int) (255 * alphaFactor);
            int rgb = color & 0x00FFFFFF;
            return (alpha << 24) | rgb;
        }
    }
}
