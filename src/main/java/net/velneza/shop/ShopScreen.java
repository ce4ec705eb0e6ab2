/*
 * Shows a shop panel for one shopId, loads its data through ShopApiClient and lets the player pick
 * an item and buy it. method_25426 lays out the panel, subscribes walletListener to
 * ItemBackendClient and starts loadShopData; method_25419 removes the listener again. The async
 * callbacks fill categories, items, marketPrice and the loading flag, which the draw methods read
 * on every frame. method_25402 recomputes the same geometry the draw methods use, so it can map
 * clicks to tabs, slots and the pay button. Prices are kept as buy_price and divided by
 * marketPrice to get LWC amounts, and method_25432 empties the static render caches.
 */
package net.velneza.shop;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.velneza.config.VelneZaConfig;
import net.velneza.dressing.cosmetics.pet.PetRenderer;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_5481;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ShopScreen — Interface de boutique VelneZa.
 */
public class ShopScreen extends class_437 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ShopScreen");
    /**
     * Built once when the class is loaded, from npcBackendUrl, so the URL is fixed for every shop
     * screen after that.
     */
    private static final ShopApiClient API = new ShopApiClient(VelneZaConfig.get().npcBackendUrl);

    // Caches de rendu pour la fluidité
    private static final Map<String, class_2960> TEX_CACHE = new HashMap<>();
    /**
     * Maps a normalised item id such as "minecraft:stone" to its registry entry, so each id is
     * looked up once and not on every frame.
     */
    private static final Map<String, class_1792> ITEM_CACHE = new HashMap<>();
    /**
     * A lookup result equal to the entry for this id is treated as "no item", and drawItemIcon
     * then draws the initials instead.
     */
    private static final class_2960 ID_AIR = class_2960.method_60654("minecraft:air");
    /**
     * Keys follow three schemes: a positive custom number for wings and trainer ids, the negated
     * number for crowns, and rawId.hashCode() for plain item ids.
     */
    private static final Map<Integer, class_1799> ITEM_STACK_CACHE = new HashMap<>();

    // ── Configuration GUI ──
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;
    private static final int SIDEBAR_W = 110;
    private static final int HEADER_H = 38;
    private static final int FOOTER_H = 32;

    /**
     * The content column is 420 - 110 = 310 wide and 280 - 38 - 32 = 210 high.
     */
    private static final int CONTENT_W = PANEL_W - SIDEBAR_W;
    private static final int CONTENT_H = PANEL_H - HEADER_H - FOOTER_H;
    
    /**
     * Slots sit on a pitch of 34 + 4 = 38 px, and both drawItemGrid and method_25402 depend on
     * that pitch.
     */
    private static final int ITEM_SLOT_SIZE = 34;
    private static final int SLOT_GAP = 4;

    // ── Palette ──
    private static final int C_BG = 0xF2060912;           // Bleu nuit profond
    private static final int C_BG_ALT = 0xF20C1220;       
    private static final int C_SIDEBAR = 0xF2080E1A;     
    private static final int C_ACCENT = 0xFF4B6EF5;       // Bleu
    /**
     * The same RGB as C_ACCENT at alpha 0x55, used for separators and borders.
     */
    private static final int C_ACCENT_DIM = 0x554B6EF5;   
    private static final int C_GOLD = 0xFFFFB830;         // Or
    private static final int C_GOLD_DIM = 0xAAFFB830;     
    private static final int C_TEXT = 0xFFDDE8FF;         // Bleu très pâle
    private static final int C_TEXT_DIM = 0xFF7A8CA0;     
    private static final int C_TEXT_MUTED = 0xFF3D5060;   
    private static final int C_SLOT_BG = 0xFF07101E;      
    private static final int C_SLOT_BORDER = 0xFF1A2B42;  
    private static final int C_SUCCESS = 0xFF2ECC71;      // Émeraude
    private static final int C_ERROR = 0xFFE74C3C;      // Rouge Vif

    private final String shopId;
    private int panelX, panelY;

    /**
     * Stays null until fetchShop completes, so the header and the grid price check it before use.
     */
    private ShopApiClient.ShopInfo shopInfo;
    private List<ShopApiClient.Category> categories = new ArrayList<>();
    private List<ShopApiClient.ShopItem> items = new ArrayList<>();
    
    /**
     * The balances are seeded from ItemManager when the screen is built, and walletListener
     * overwrites them later.
     */
    private double playerLwcBalance = ItemManager.get().getCryptoBalance();
    private double playerLwrcBalance = ItemManager.get().getRewardCryptoBalance();
    private double playerPokBalance = ItemManager.get().getPokdollarBalance();
    /**
     * buy_price is divided by this value to get LWC. It starts at 1.0, so LWC equals buy_price
     * before the data loads. A value of 0 from the backend gives Infinity, which also leaves
     * canAfford false.
     */
    private double marketPrice = 1.0;
    
    /**
     * Index into categories. loadShopData loads tab 0 first, matching this default.
     */
    private int selectedCategoryIdx = 0;
    private ShopApiClient.ShopItem selectedItem = null;
    
    private boolean loading = true;
    /**
     * Grows by delta on each background draw and drives the pulsing glow.
     */
    private float animTicks = 0;
    /**
     * Pixels scrolled down the grid. method_25401 keeps it at 0 or above, and loadCategoryItems
     * resets it.
     */
    private int itemGridScrollOffset = 0;
    
    private String notifText = null;
    private boolean notifIsError = false;
    /**
     * Counts down once per background draw call, not per game tick. showNotif sets it to 60.
     */
    private int notifTimer = 0;

    private boolean isRotating = false;
    /**
     * An ISO-8601 instant string, parsed by formatTimeUntil only when isRotating is set.
     */
    private String nextRotation = null;

    /**
     * Accepts either a flat object or one nested under "wallet". Any balance field that is absent
     * becomes 0, not the previous value.
     */
    private final Consumer<JsonObject> walletListener = json -> {
        if (json.has("wallet")) {
            JsonObject w = json.getAsJsonObject("wallet");
            this.playerLwcBalance = w.has("lwc_balance") ? w.get("lwc_balance").getAsDouble() : 0;
            this.playerLwrcBalance = w.has("lwrc_balance") ? w.get("lwrc_balance").getAsDouble() : 0;
            this.playerPokBalance = w.has("pokdollar_balance") ? w.get("pokdollar_balance").getAsDouble() : 0;
        } else {
            this.playerLwcBalance = json.has("lwc_balance") ? json.get("lwc_balance").getAsDouble() : 0;
            this.playerLwrcBalance = json.has("lwrc_balance") ? json.get("lwrc_balance").getAsDouble() : 0;
            this.playerPokBalance = json.has("pokdollar_balance") ? json.get("pokdollar_balance").getAsDouble() : 0;
        }
    };

    /**
     * Only stores the id. No network call happens until method_25426.
     */
    public ShopScreen(String shopId) {
        super(class_2561.method_43470("PokéShop"));
        this.shopId = shopId;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Centres the panel. For example, a field_22789 of 854 gives panelX = (854 - 420) / 2 =
        // 217.
        panelX = (this.field_22789 - PANEL_W) / 2;
        panelY = (this.field_22790 - PANEL_H) / 2;

        // A 16×16 button 4 px inside the top-right corner. It routes through method_25419, so the
        // wallet listener is removed.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("✕"), btn -> method_25419())
                .method_46434(panelX + PANEL_W - 20, panelY + 4, 16, 16).method_46431());

        // The listener is registered before fetchWallet so the answer to that request reaches this
        // screen.
        ItemBackendClient.get().onWalletUpdate(walletListener);
        ItemBackendClient.get().fetchWallet();

        loadShopData();
    }

    @Override
    public void method_25419() {
        // Unsubscribing first stops wallet updates from writing into a screen that is closing.
        ItemBackendClient.get().removeWalletListener(walletListener);
        super.method_25419();
    }


    /**
     * loading stays true across both requests when categories exist, because loadCategoryItems
     * clears it only once the items arrive.
     */
    private void loadShopData() {
        loading = true;
        API.fetchShop(shopId).thenAccept(data -> {
            if (data != null) {
                this.shopInfo = data.shop;
                this.categories = data.categories;
                this.marketPrice = data.marketPrice;
                
                // With no categories there are no items to fetch, so loading is cleared here and
                // the grid shows "Aucun article disponible".
                if (!categories.isEmpty()) {
                    loadCategoryItems(categories.get(0).id);
                } else {
                    loading = false;
                }
            } else {
                loading = false;
            }
        });
    }

    /**
     * Needs field_1724 for the method_5667 id sent to fetchItems. If the guard returns early,
     * loading is left untouched, so a call from loadShopData keeps the loading text showing.
     */
    private void loadCategoryItems(String catId) {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        loading = true;
        API.fetchItems(shopId, catId, this.field_22787.field_1724.method_5667()).thenAccept(data -> {
            if (data != null) {
                this.items = data.items;
                this.isRotating = data.is_rotating;
                this.nextRotation = data.next_rotation;
            } else {
                this.items = new ArrayList<>();
                this.isRotating = false;
                this.nextRotation = null;
            }
            // The old selection belongs to the previous list and the grid compares items by
            // identity, so selection and scroll are reset for the new category.
            this.selectedItem = null;
            this.loading = false;
            this.itemGridScrollOffset = 0;
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The notification is drawn after super, so it ends up above the screen's widgets.
        super.method_25394(ctx, mx, my, delta);
        drawNotification(ctx); // Afficher au premier plan
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        this.animTicks += delta;
        // At 60 starting frames, a notification lasts 60 background draws, then drawNotification
        // stops.
        if (notifTimer > 0) notifTimer--;

        // Maps the sine into 0..1, with a period of 2π / 0.05 ≈ 126 units of animTicks.
        float pulse = (float)(Math.sin(animTicks * 0.05) * 0.5 + 0.5);
        drawOuterGlow(ctx, pulse);
        drawPanelBase(ctx);
        drawHeader(ctx);
        drawSidebar(ctx, mx, my);
        drawContent(ctx, mx, my);
        drawFooter(ctx, mx, my);

        // Dessiner les lignes de séparation
        ctx.method_25294(panelX + SIDEBAR_W, panelY + HEADER_H, panelX + SIDEBAR_W + 1, panelY + PANEL_H - FOOTER_H, C_ACCENT_DIM);
    }

    /**
     * Four 4-px strips around the panel. Their alpha is lerped from 0x00 to 0x40, so a pulse of
     * 0.5 gives 0x20.
     */
    private void drawOuterGlow(class_332 ctx, float pulse) {
        int glowColor = lerpColor(0x004B6EF5, 0x404B6EF5, pulse);
        int g = 4;
        ctx.method_25294(panelX - g, panelY - g, panelX + PANEL_W + g, panelY, glowColor);
        ctx.method_25294(panelX - g, panelY + PANEL_H, panelX + PANEL_W + g, panelY + PANEL_H + g, glowColor);
        ctx.method_25294(panelX - g, panelY, panelX, panelY + PANEL_H, glowColor);
        ctx.method_25294(panelX + PANEL_W, panelY, panelX + PANEL_W + g, panelY + PANEL_H, glowColor);
    }

    private void drawPanelBase(class_332 ctx) {
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, C_BG);
        drawBorder(ctx, panelX, panelY, PANEL_W, PANEL_H, 1, C_ACCENT_DIM);
        // Drawn after the border so the 2-px bar covers its top edge.
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + 2, C_ACCENT); // Barre supérieure
    }

    private void drawHeader(class_332 ctx) {
        int x = panelX;
        int y = panelY;
        ctx.method_25296(x, y, x + PANEL_W, y + HEADER_H, C_BG_ALT, C_BG);
        
        // Accent vertical
        ctx.method_25294(x + SIDEBAR_W + 8, y + 10, x + SIDEBAR_W + 10, y + HEADER_H - 10, C_ACCENT);

        // Titre
        String title = shopInfo != null ? shopInfo.name.toUpperCase() : "POKÉSHOP";
        drawText(ctx, title, x + SIDEBAR_W + 14, y + 8, C_TEXT, true);

        // Balance
        String balStr = String.format("§b%.2f LWC §3+ %.2f LWRC  §e%.0f P$", playerLwcBalance, playerLwrcBalance, playerPokBalance);
        // Right-aligned with a 25-px margin so the text clears the close button at the top-right.
        int balW = this.field_22793.method_1727(balStr);
        drawText(ctx, balStr, x + PANEL_W - balW - 25, y + 12, 0xFFFFFFFF, false);
    }

    private void drawSidebar(class_332 ctx, int mx, int my) {
        int x = panelX;
        int y = panelY + HEADER_H;
        int h = CONTENT_H;

        ctx.method_25294(x, y, x + SIDEBAR_W, y + h, C_SIDEBAR);
        drawText(ctx, "RAYONS", x + 10, y + 6, C_TEXT_MUTED, false);

        // Tabs start 20 px below the sidebar top, are 32 high and repeat every 34 px. method_25402
        // repeats these numbers, so both must change together.
        int tabY = y + 20;
        for (int i = 0; i < categories.size(); i++) {
            ShopApiClient.Category cat = categories.get(i);
            drawCategoryTab(ctx, x, tabY, cat, i == selectedCategoryIdx, mx, my);
            tabY += 34;
        }
    }

    private void drawCategoryTab(class_332 ctx, int x, int y, ShopApiClient.Category cat, boolean selected, int mx, int my) {
        int w = SIDEBAR_W - 1;
        int h = 32;
        boolean hovered = isHovered(mx, my, x, y, w, h);
        
        // Selection wins over hover. Any other tab gets a fully transparent background.
        int bg = selected ? 0xFF0F1C35 : (hovered ? 0xFF0A1528 : 0x00000000);
        ctx.method_25294(x, y, x + w, y + h, bg);
        if (selected) ctx.method_25294(x, y, x + 2, y + h, C_ACCENT);

        drawText(ctx, cat.icon + " " + cat.name, x + 8, y + 12, selected ? C_TEXT : C_TEXT_DIM, false);
    }

    /**
     * Splits the content area into the item grid and a detail column of fixed 140-px width. While
     * loading, only the centred status text is drawn.
     */
    private void drawContent(class_332 ctx, int mx, int my) {
        int x = panelX + SIDEBAR_W + 1;
        int y = panelY + HEADER_H;
        int w = CONTENT_W - 1;
        int h = CONTENT_H;

        ctx.method_25294(x, y, x + w, y + h, C_BG);

        if (loading) {
            String loadingText = "Synchronisation au PokéNet...";
            int lw = this.field_22793.method_1727(loadingText);
            drawText(ctx, loadingText, x + (w - lw) / 2, y + h / 2, C_TEXT_DIM, false);
            return;
        }

        // Grille d'articles
        int gridW = w - 140; // Colonne détails
        // With w = 309, gridW = 169 and the grid receives 169 - 16 = 153 px.
        drawItemGrid(ctx, x + 8, y + 8, gridW - 16, h - 16, mx, my);

        // Détails
        drawDetailPanel(ctx, x + gridW, y + 8, 130, h - 16, mx, my);
    }

    private void drawItemGrid(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        if (items.isEmpty()) {
            drawText(ctx, "Aucun article disponible", x, y, C_TEXT_MUTED, false);
            return;
        }

        int s = ITEM_SLOT_SIZE;
        int gap = SLOT_GAP;
        // Columns that fit with gaps. For example, (153 + 4) / 38 = 4, and the max of 1 keeps the
        // modulo below valid for very narrow widths.
        int cols = Math.max(1, (w + gap) / (s + gap));

        // Opened with a rectangle 10 px wider than the grid and closed by method_44380 after the
        // loop. The empty-list return above happens before this call, so the pair stays balanced.
        ctx.method_44379(x, y, x + w + 10, y + h);
        ShopApiClient.ShopItem newlyHovered = null;
        for (int i = 0; i < items.size(); i++) {
            ShopApiClient.ShopItem item = items.get(i);
            int col = i % cols;
            int row = i / cols;
            int sx = x + col * (s + gap);
            int sy = y + row * (s + gap) - itemGridScrollOffset;

            // Skips slots that lie entirely above or below the visible band after scrolling.
            if (sy + s < y || sy > y + h) continue;

            boolean hov = isHovered(mx, my, sx, sy, s, s);
            boolean sel = (item == selectedItem);

            int rarityCol = getRarityColor(item.tpl_rarity);
            // The border shows selected (gold) first, then hovered (accent), then the rarity
            // colour at alpha 100.
            int border = sel ? C_GOLD : (hov ? C_ACCENT : applyAlpha(rarityCol, 100));
            int bg = sel ? 0xFF0A1F30 : C_SLOT_BG;

            drawBorder(ctx, sx - 1, sy - 1, s + 2, s + 2, 1, border);
            ctx.method_25294(sx, sy, sx + s, sy + s, bg);
            drawItemIcon(ctx, item, sx, sy, s, false);

            if (hov) {
                newlyHovered = item;
                // The tooltip is drawn inside the loop, so slots drawn later in the same pass
                // paint over it.
                drawItemTooltip(ctx, item, mx, my);
            }
            
            // Petit prix sur le slot
            double displayPrice = (shopInfo != null && "LWC".equals(shopInfo.currency)) ? (item.buy_price / marketPrice) : item.buy_price;
            // The slot price is converted only when the shop currency is "LWC". For example, 250 /
            // 50 is shown as "5.0"; otherwise raw buy_price is shown.
            String priceStr = String.format("%.1f", displayPrice);
            drawTextSmall(ctx, priceStr, sx + 2, sy + s - 9, C_GOLD);
        }
        if (newlyHovered != null && newlyHovered != selectedItem) {
        }
        ctx.method_44380();
    }

    /**
     * Tries the render paths in order, and the first match returns: pet model, cubee texture,
     * custom-numbered stack, registry item, then the name's initials. A null template_id is
     * treated as an empty string, so it skips the prefix paths.
     */
    private void drawItemIcon(class_332 ctx, ShopApiClient.ShopItem item, int x, int y, int s, boolean isLarge) {
        String id = item.template_id != null ? item.template_id : "";

        if (id.startsWith("pokedoll_") || id.startsWith("cobblemon_")) {
            PetRenderer.drawGeoPetInGUI(ctx, id, x, y, s);
            return;
        }
        if (id.startsWith("cubee_")) {
            String name = id.replace("cubee_", "");
            // "cubee_fire" yields velneza:textures/gui/pets/fire_cubee.png, cached per stripped
            // name.
            class_2960 tex = TEX_CACHE.computeIfAbsent(name, k -> class_2960.method_60655("velneza", "textures/gui/pets/" + k + "_cubee.png"));
            // Draws a 16×16 texture centred in the slot. At s = 34 the offset is (34 - 16) / 2 = 9
            // px.
            ctx.method_25291(tex, x + (s - 16) / 2, y + (s - 16) / 2, 100, 0, 0, 16, 16, 16, 16);
            return;
        }
        // For trainer-category items and unknown crowns, the template id itself is parsed as an
        // integer. If parsing fails, cmd stays 0.
        if (id.equals("volt_wings") || id.equals("asura_wings") || id.startsWith("crown_") || "trainer".equals(item.tpl_category)) {
            int cmd = 0;
            if (id.equals("volt_wings")) cmd = 2000001;
            else if (id.equals("asura_wings")) cmd = 2100001;
            else if (id.equals("crown_dark")) cmd = 2500001;
            else if (id.equals("crown_light")) cmd = 2500002;
            else if (id.equals("crown_rainbow")) cmd = 2500003;
            else {
                // Tenter de parser comme un CMD brut venu de l'API
                try { cmd = Integer.parseInt(id); } catch (Exception ignored) {}
            }
            
            // When cmd is 0, nothing is drawn here and the code falls through to mc_item_id.
            if (cmd > 0) {
                boolean isCrown = id.startsWith("crown_");
                // Crowns use the negated number as the key. The lambda reads the sign to pick the
                // base item and uses abs(k) as the number, e.g. crown_dark → key -2500001 →
                // field_8330 with 2500001.
                int cacheKey = isCrown ? -cmd : cmd; // ID négatif pour les couronnes
                
                class_1799 stack = ITEM_STACK_CACHE.computeIfAbsent(cacheKey, k -> {
                    class_1799 stk = new class_1799(k < 0 ? class_1802.field_8330 : class_1802.field_8153);
                    // The number is attached to the cached stack through class_9280, so each key
                    // builds its stack only once.
                    stk.method_57379(class_9334.field_49637, new class_9280(Math.abs(k)));
                    return stk;
                });
                ctx.method_51427(stack, x + (s - 16) / 2, y + (s - 16) / 2);
                return;
            }
        }
        if (item.mc_item_id != null && !item.mc_item_id.isEmpty()) {
            try {
                // Bare ids get the "minecraft:" namespace, so "stone" becomes "minecraft:stone".
                String rawId = item.mc_item_id.contains(":") ? item.mc_item_id : "minecraft:" + item.mc_item_id;
                class_1792 mcItem = ITEM_CACHE.computeIfAbsent(rawId, k -> class_7923.field_41178.method_10223(class_2960.method_60654(k)));
                // Ids that resolve to the ID_AIR entry, or that throw while parsing, fall through
                // to the initials.
                if (!class_7923.field_41178.method_10223(ID_AIR).equals(mcItem)) {
                    // Plain items share ITEM_STACK_CACHE under the hash of the normalised id.
                    class_1799 mcStack = ITEM_STACK_CACHE.computeIfAbsent(rawId.hashCode(), k -> new class_1799(mcItem));
                    ctx.method_51427(mcStack, x + (s - 16) / 2, y + (s - 16) / 2);
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // Repli : initiales du nom
        String sub = item.name.substring(0, Math.min(2, item.name.length())).toUpperCase();
        // The fallback shows the first two characters, uppercased ("Potion" → "PO"), centred using
        // 8 as the text height and coloured by rarity.
        int sw = this.field_22793.method_1727(sub);
        drawText(ctx, sub, x + (s - sw) / 2, y + (s - 8) / 2, getRarityColor(item.tpl_rarity), true);
    }

    /**
     * Drawn 130 px wide. The pay-button position below is recomputed in method_25402 from these
     * same numbers.
     */
    private void drawDetailPanel(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ctx.method_25294(x, y, x + w, y + h, C_BG_ALT);
        drawBorder(ctx, x, y, w, h, 1, C_SLOT_BORDER);

        if (selectedItem == null) {
            drawTextSmall(ctx, "CHOISISSEZ UN", x + (w - this.field_22793.method_1727("CHOISISSEZ UN")) / 2, y + 40, C_TEXT_MUTED);
            drawTextSmall(ctx, "ARTICLE", x + (w - this.field_22793.method_1727("ARTICLE")) / 2, y + 50, C_TEXT_MUTED);
            return;
        }

        // Aperçu
        int previewX = x + (w / 2);
        // Pet templates get a 48-px model centred at the top. Everything else is passed to
        // class_490.method_2486 in a 60×70 box around the panel centre, with the mouse position.
        if (selectedItem.template_id != null && (selectedItem.template_id.startsWith("pokedoll_") || selectedItem.template_id.startsWith("cobblemon_"))) {
            PetRenderer.drawGeoPetInGUI(ctx, selectedItem.template_id, x + (w - 48) / 2, y + 10, 48);
        } else {
            class_490.method_2486(ctx, previewX - 30, y + 5, previewX + 30, y + 75, 30, 0.0625f, mx, my, this.field_22787.field_1724);
        }

        // Nom & Rareté
        ctx.method_25294(x + 5, y + 80, x + w - 5, y + 81, C_ACCENT_DIM);
        drawText(ctx, selectedItem.name, x + 8, y + 85, C_TEXT, true);
        drawTextSmall(ctx, (selectedItem.tpl_rarity != null ? selectedItem.tpl_rarity.toUpperCase() : "") + " | " + (selectedItem.tpl_category != null ? selectedItem.tpl_category.toUpperCase() : ""), x + 8, y + 98, getRarityColor(selectedItem.tpl_rarity));

        // Description
        String desc = selectedItem.tpl_description != null ? selectedItem.tpl_description : "Sans description.";
        int lineY = y + 115;
        // The description is wrapped to w - 16 = 114 px and advances 9 px per line.
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(desc), w - 16)) {
            ctx.method_51430(this.field_22793, line, x + 8, lineY, C_TEXT_DIM, false);
            lineY += 9;
        }

        // Infos Crypto (Fixe via le cours du marché)
        double lwcPrice = selectedItem.buy_price / marketPrice;
        // Unlike the grid label, this price is always buy_price / marketPrice, whatever the shop
        // currency is.
        drawTextSmall(ctx, "PRIX:", x + 8, y + h - 58, C_TEXT_DIM);
        drawText(ctx, String.format("%.3f LWC", lwcPrice), x + 8, y + h - 48, C_GOLD, true);
        
        // A null max_per_player means no limit, so the approximate P$ price is shown in its place.
        if (selectedItem.max_per_player != null) {
            String limitStr = String.format("Acheté: %d / %d", selectedItem.player_count, selectedItem.max_per_player);
            drawTextSmall(ctx, limitStr, x + 8, y + h - 28, selectedItem.player_count >= selectedItem.max_per_player ? C_ERROR : C_TEXT_DIM);
        } else {
            drawTextSmall(ctx, String.format("(Env. %.0f P$)", selectedItem.buy_price), x + 8, y + h - 28, C_GOLD_DIM);
        }
        // Bouton Payer
        int btnW = 50;
        int btnH = 18;
        int btnX = x + w - btnW - 8;
        int btnY = y + h - 24;
        
        // limitReached and canAfford only choose colours and the label. Clicks are handled in
        // method_25402 by position alone.
        boolean limitReached = selectedItem.max_per_player != null && selectedItem.player_count >= selectedItem.max_per_player;
        // Both balances count toward the price, the same sum that handlePurchase checks.
        boolean canAfford = (playerLwcBalance + playerLwrcBalance) >= lwcPrice && !limitReached;
        boolean hov = isHovered(mx, my, btnX, btnY, btnW, btnH);
        
        int btnCol = limitReached ? 0xFF555555 : (canAfford ? (hov ? 0xFF27AE60 : C_SUCCESS) : 0xFF3D5060);
        drawBorder(ctx, btnX, btnY, btnW, btnH, 1, limitReached ? 0xFF777777 : (canAfford ? 0xFF4DDB8A : 0xFF3D5060));
        ctx.method_25294(btnX + 1, btnY + 1, btnX + btnW - 1, btnY + btnH - 1, btnCol);
        
        String btnText = limitReached ? "ÉPUISÉ" : "PAYER";
        int bw = this.field_22793.method_1727(btnText);
        drawTextSmall(ctx, btnText, btnX + (btnW - bw) / 2, btnY + 4, 0xFFFFFFFF);
    }

    private void drawFooter(class_332 ctx, int mx, int my) {
        int x = panelX;
        int y = panelY + PANEL_H - FOOTER_H;
        ctx.method_25296(x, y, x + PANEL_W, y + FOOTER_H, C_BG, C_BG_ALT);
        ctx.method_25294(x, y, x + PANEL_W, y + 1, C_SLOT_BORDER);

        // Concatenation turns a null tpl_author into the text "null" when an item is selected.
        String info = "\u00A77Auteur: \u00A7f" + (selectedItem != null ? selectedItem.tpl_author : "PokéShop");
        drawTextSmall(ctx, info, x + 10, y + 6, C_TEXT_DIM);
        
        // The countdown appears only for rotating shops that sent a next-rotation time.
        if (isRotating && nextRotation != null) {
            String time = "\u00A76Rotation dans: \u00A7f" + formatTimeUntil(nextRotation);
            drawTextSmall(ctx, time, x + 10, y + 16, C_TEXT_DIM);
        }

        String controls = "SCROLL: Naviguer \u2014 ESC: Quitter";
        int cw = this.field_22793.method_1727(controls);
        drawTextSmall(ctx, controls, x + PANEL_W - cw - 10, y + 10, C_TEXT_DIM);
    }

    /**
     * The description is wrapped at 150 px, and each wrapped line is rebuilt as a plain string
     * from its code points, so the styling given to the callback is not kept.
     */
    private void drawItemTooltip(class_332 ctx, ShopApiClient.ShopItem item, int mx, int my) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470(item.name).method_54663(getRarityColor(item.tpl_rarity)));
        lines.add(class_2561.method_43470((item.tpl_rarity != null ? item.tpl_rarity.toUpperCase() : "") + " • " + (item.tpl_category != null ? item.tpl_category.toUpperCase() : "")).method_54663(0xFFAAAAAA));
        lines.add(class_2561.method_43470(" "));
        
        double lwcVal = item.buy_price / marketPrice;
        lines.add(class_2561.method_43470(String.format("Prix: %.4f LWC", lwcVal)).method_54663(C_GOLD));
        lines.add(class_2561.method_43470(String.format("(≈ %.0f PokéDollar)", item.buy_price)).method_54663(C_GOLD_DIM));

        if (item.tpl_description != null && !item.tpl_description.isEmpty()) {
            lines.add(class_2561.method_43470(" "));
            for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(item.tpl_description), 150)) {
                // Reconstituer le texte de la ligne découpée
                StringBuilder lineText = new StringBuilder();
                line.method_30065((index, style, codePoint) -> {
                    lineText.appendCodePoint(codePoint);
                    return true;
                });
                lines.add(class_2561.method_30163(lineText.toString()));
            }
        }
        ctx.method_51434(this.field_22793, lines, mx, my);
    }

    private void drawNotification(class_332 ctx) {
        if (notifTimer <= 0 || notifText == null) return;
        // Full opacity while notifTimer is at least 15, then a linear fade. For example, a timer
        // of 6 gives 0.4, or alpha 102.
        float alpha = Math.min(1f, notifTimer / 15f);
        int color = applyAlpha(notifIsError ? C_ERROR : C_SUCCESS, (int)(alpha * 255));
        int nw = this.field_22793.method_1727(notifText) + 20;
        int nx = panelX + (PANEL_W - nw) / 2;
        // The notification sits 30 px above the footer, centred on the panel.
        int ny = panelY + PANEL_H - FOOTER_H - 30;
        ctx.method_25294(nx, ny, nx + nw, ny + 18, applyAlpha(C_BG_ALT, (int)(alpha * 0xDD)));
        drawBorder(ctx, nx, ny, nw, 18, 1, color);
        drawText(ctx, notifText, nx + 10, ny + 5, color, false);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is handled here. Clicks are tested against the tabs first, then the grid,
        // then the pay button.
        if (button != 0) return super.method_25402(mx, my, button);
        
        // Sidebar
        int sideX = panelX;
        // Same 20-px start, 32-px height and 34-px pitch as drawSidebar.
        int sideY = panelY + HEADER_H + 20;
        for (int i = 0; i < categories.size(); i++) {
            if (isHovered((int)mx, (int)my, sideX, sideY, SIDEBAR_W - 1, 32)) {
                if (selectedCategoryIdx != i) {
                    selectedCategoryIdx = i;
                    loadCategoryItems(categories.get(i).id);
                }
                return true;
            }
            sideY += 34;
        }

        // Clic sur un item
        int gridX = panelX + SIDEBAR_W + 8;
        int gridY = panelY + HEADER_H + 8;
        // 310 - 156 = 154 px, giving 154 / 38 = 4 columns, the same count the grid draws with.
        int gridW = CONTENT_W - 156; // Espace pour détails
        int gridH = CONTENT_H - 16;
        
        if (isHovered((int)mx, (int)my, gridX, gridY, gridW, gridH)) {
            int s = ITEM_SLOT_SIZE + SLOT_GAP;
            int col = ((int)mx - gridX) / s;
            int row = ((int)my - gridY + itemGridScrollOffset) / s;
            // For example, with offsets of 80 px in x and 50 px in y and no scroll, col = 2 and
            // row = 1, so idx = 1 × 4 + 2 = 6.
            int idx = row * (gridW / s) + col;
            if (idx >= 0 && idx < items.size()) {
                selectedItem = items.get(idx);
                return true;
            }
        }

        // Bouton Payer
        if (selectedItem != null) {
            // Rebuilds drawDetailPanel's button position: the detail panel starts at panelX + 110
            // + 170, and the button is 130 - 50 - 8 px into it.
            int detailX = panelX + SIDEBAR_W + (CONTENT_W - 140);
            int btnW = 50; 
            int btnX = detailX + 130 - btnW - 8;
            int btnY = panelY + HEADER_H + 8 + (CONTENT_H - 16) - 24;
            if (isHovered((int)mx, (int)my, btnX, btnY, btnW, 18)) {
                handlePurchase();
                return true;
            }
        }

        return super.method_25402(mx, my, button);
    }

    /**
     * Checks funds locally against both balances, then asks the backend for one unit. The captured
     * item is updated even if the selection changes during the request.
     */
    private void handlePurchase() {
        if (selectedItem == null || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        
        double lwcPrice = selectedItem.buy_price / marketPrice;
        if (playerLwcBalance + playerLwrcBalance < lwcPrice) {
            showNotif("Fonds Crypto insuffisants !", true);
            return;
        }

        ShopApiClient.ShopItem item = selectedItem;
        API.buyItem(this.field_22787.field_1724.method_5667(), shopId, item.id, 1)
            .thenAccept(res -> this.field_22787.execute(() -> {
                if (res.has("success") && res.get("success").getAsBoolean()) {
                    showNotif("Achat PokéCrypto validé !", false);
                    ItemBackendClient.get().fetchWallet(true);
                    // player_count is raised locally so the limit display updates without fetching
                    // the items again.
                    item.player_count++; // Incrementation locale
                } else {
                    showNotif(res.has("error") ? res.get("error").getAsString() : "Transaction rejetée", true);
                }
            }));
    }

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        int contentX = panelX + SIDEBAR_W;
        int contentY = panelY + HEADER_H;
        // Covers the whole content area, detail panel included. Each scroll unit moves 12 px,
        // positive vScroll lowers the offset, and 0 is the floor.
        if (isHovered((int)mx, (int)my, contentX, contentY, CONTENT_W, CONTENT_H)) {
            itemGridScrollOffset = Math.max(0, itemGridScrollOffset - (int)(vScroll * 12));
            return true;
        }
        return super.method_25401(mx, my, hScroll, vScroll);
    }

    /**
     * The corners are covered by two strips each, so with a translucent colour they come out
     * denser.
     */
    private void drawBorder(class_332 ctx, int x, int y, int w, int h, int thickness, int color) {
        ctx.method_25294(x, y, x + w, y + thickness, color); // Haut
        ctx.method_25294(x, y + h - thickness, x + w, y + h, color); // Bas
        ctx.method_25294(x, y, x + thickness, y + h, color); // Gauche
        ctx.method_25294(x + w - thickness, y, x + w, y + h, color); // Droite
    }

    private void drawText(class_332 ctx, String text, int x, int y, int color, boolean shadow) {
        ctx.method_51433(this.field_22793, text, x, y, color, shadow);
    }

    private void drawTextSmall(class_332 ctx, String text, int x, int y, int color) {
        ctx.method_51433(this.field_22793, text, x, y, color, false);
    }

    private boolean isHovered(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds: x + w and y + h themselves are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private int getRarityColor(String rarity) {
        if (rarity == null) return 0xFFFFFFFF;
        // Matching ignores case. Null, "COMMON" and any unknown rarity fall back to white.
        return switch (rarity.toUpperCase()) {
            case "UNCOMMON" -> 0xFF55FF55;
            case "RARE" -> 0xFF5555FF;
            case "EPIC" -> 0xFFAA00AA;
            case "LEGENDARY" -> 0xFFFFAA00;
            case "MYTHIC" -> 0xFFFF55FF;
            default -> 0xFFFFFFFF;
        };
    }

    private static int lerpColor(int c1, int c2, float t) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // Interpolates each channel on its own. For 0x004B6EF5 → 0x404B6EF5 at t = 0.5, only alpha
        // changes, to 0x20.
        return ((int)(a1 + (a2 - a1) * t)) << 24 | ((int)(r1 + (r2 - r1) * t)) << 16 | ((int)(g1 + (g2 - g1) * t)) << 8 | ((int)(b1 + (b2 - b1) * t));
    }

    private static int applyAlpha(int color, int alpha) {
        // Replaces the alpha byte with alpha, which is expected in 0..255. For example, 100
        // becomes 0x64.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Unparseable input gives "??" and past times give "Bientôt...". For example, 5,430,000 ms
     * left gives 1 h with 1,830,000 ms remaining, so "1h 30m".
     */
    private String formatTimeUntil(String iso) {
        try {
            long target = Instant.parse(iso).toEpochMilli();
            long diff = target - System.currentTimeMillis();
            if (diff <= 0) return "Bientôt...";
            long h = diff / (1000 * 60 * 60);
            long m = (diff % (1000 * 60 * 60)) / (1000 * 60);
            return String.format("%dh %02dm", h, m);
        } catch (Exception e) {
            return "??";
        }
    }

    private void showNotif(String text, boolean error) {
        this.notifText = text;
        this.notifIsError = error;
        // 60 frames, of which the last 15 fade out in drawNotification.
        this.notifTimer = 60;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25432() {
        // The caches are static and shared by every shop screen, so clearing them here makes the
        // next screen rebuild its entries.
        TEX_CACHE.clear();
        ITEM_CACHE.clear();
        ITEM_STACK_CACHE.clear();
        super.method_25432();
    }
}
