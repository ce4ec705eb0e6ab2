/*
 * Draws a cosmetics wardrobe panel, lets the player equip and unequip items through
 * DressingManager, and manages remote skin slots through SkinApiClient. Each call to method_25420
 * draws the header, category sidebar, content area, footer and a side preview column. While
 * drawing, it records the state the mouse handlers depend on: hover targets, scrollbar geometry
 * and the grid's maximum scroll. The click, scroll and drag handlers then hit-test against what
 * the previous draw recorded, so draw and input geometry must stay in step. The two static caches
 * and skinPreviewOverride are shared by every instance and are reset by clear() and by closing the
 * screen.
 */
package net.velneza.dressing.gui;

import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.dressing.DressingCategoryPolicy;
import net.velneza.dressing.DressingPreviewState;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.api.SkinApiClient;
import net.velneza.dressing.cosmetics.hat.GeoHatRenderer;
import net.velneza.dressing.cosmetics.pet.PetRenderer;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.data.PlayerData;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.items.SpeakerItemHandler;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_490;
import net.minecraft.class_7833;
import net.minecraft.class_8685;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Écran principal du système de Dressing.
 *
 * <h3>Layout</h3>
 * <ul>
 *   <li>Header avec titre + niveau global + barre XP</li>
 *   <li>Sidebar gauche : onglets de catégories avec badges verrou/slots</li>
 *   <li>Zone de contenu centrale : slots équipés + grille d'items</li>
 *   <li>Footer avec ESC pour fermer</li>
 * </ul>
 */
public class DressingScreen extends class_437 {

    // ─── Caches statiques ─────────────────────────────────────────────────────
    private static final Map<String, class_2960> TEX_CACHE
            = new HashMap<String, class_2960>();
    /**
     * Model-data stacks keyed by a signed number: a positive key means the stack was built on the
     * first base item in renderItemPreview and a negative key means the other one. The same model
     * number on two base items therefore gets two entries. TEX_CACHE above maps string keys to
     * texture ids the same way.
     */
    private static final Map<Integer, class_1799> CMD_STACK_CACHE = new HashMap<>();

    /**
     * Static reset of the shared preview state and both caches; it needs no open screen, so other
     * code can call it directly.
     */
    public static void clear() {
        DressingPreviewState.clear();
        TEX_CACHE.clear();
        CMD_STACK_CACHE.clear();
    }

    // ─── Dimensions et structure de l'écran ───────────────────────────────────
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 280;
    private static final int SIDEBAR_W = 110;
    private static final int HEADER_H = 38;
    private static final int FOOTER_H = 30;
    /**
     * The content area is what remains beside the sidebar and between header and footer: 420 - 110
     * = 310 wide and 280 - 38 - 30 = 212 high. The click handlers rebuild positions from these
     * same constants.
     */
    private static final int CONTENT_W = PANEL_W - SIDEBAR_W;
    private static final int CONTENT_H = PANEL_H - HEADER_H - FOOTER_H;
    private static final int EQUIP_SLOT_SIZE = 42;
    private static final int ITEM_SLOT_SIZE = 32;
    private static final int SLOT_GAP = 4;

    // ─── Palette de couleurs ──────────────────────────────────────────────────
    private static final int C_BG = 0xF2060912;       // Fond principal quasi-noir
    private static final int C_BG_ALT = 0xF20C1220;     // Fond légèrement bleuté
    private static final int C_SIDEBAR = 0xF2080E1A;       // Fond sidebar
    private static final int C_ACCENT = 0xFF4B6EF5;       // Bleu électrique principal
    private static final int C_ACCENT_DIM = 0x554B6EF5;     // Accent semi-transparent
    private static final int C_GOLD = 0xFFFFB830;       // Or premium
    private static final int C_GOLD_DIM = 0x88FFB830;     // Or semi-transparent
    private static final int C_TEXT = 0xFFDDE8FF;       // Texte blanc principal
    private static final int C_TEXT_DIM = 0xFF7A8CA0;     // Texte secondaire gris
    private static final int C_TEXT_MUTED = 0xFF3D5060;     // Texte très discret
    private static final int C_SLOT_BG = 0xFF07101E;   // Fond slot vide
    private static final int C_SLOT_BORDER = 0xFF1A2B42;   // Bordure slot vide
    private static final int C_SLOT_HOVER = 0xFF2A4080;
    private static final int C_SLOT_EQUIPPED = 0xFF10380A;   // Bordure slot équipé
    private static final int C_LOCKED_BG = 0xCC030509;   // Overlay sombre verrou
    private static final int C_LOCKED_TEXT = 0xFF883030;   // Texte verrou
    private static final int C_TAB_SEL = 0xFF0F1C35;   // Fond onglet sélectionné
    private static final int C_TAB_HOV = 0xFF0A1528;   // Fond onglet survolé
    private static final int C_SUCCESS = 0xFF2ECC71;   // Vert succès
    private static final int C_ERROR = 0xFFE74C3C;   // Rouge erreur

    // ─── État de l'écran ─────────────────────────────────────────────────────
    private int panelX, panelY;
    /**
     * Starts on SKIN; method_25426 and each background draw replace it with the first visible tab
     * when the policy hides it.
     */
    private DressingCategory selectedCategory = DressingCategory.SKIN;
    /**
     * Grows by delta on every background draw and is never reset; it drives the glow pulse, the
     * particle orbits and the dolphin spin.
     */
    private float animTick = 0;

    /** Item en cours de survol (pour le tooltip). */
    private DressingItem hoveredItem = null;

    /** Slot de skin sélectionné dans la vue SKIN dédiée. */
    private int selectedSkinSlot = 0;

    /** Slot sélectionné (0-indexé) pour l'équipement. */
    private int selectedEquipSlot = 0;


    // Surcharge du skin pour les previews
    public static class_8685 skinPreviewOverride = null;

    /** Id du son de combat en cours d'écoute. */
    private String currentlyPlayingSound = null;

    /** Item de la grille survolé, avec la position de sa case. */
    private DressingItem hoveredPreviewItem = null;
    /**
     * The cell origin of the hovered grid item, kept so the click handler can hit-test that cell's
     * 12 px top-right control without redrawing.
     */
    private int hoveredPreviewX = 0;
    private int hoveredPreviewY = 0;

    /** Cosmétique affiché temporairement dans l'aperçu (sans l'équiper). */
    private DressingItem selectedVisualPreview = null;

    /** Message de notification (erreur / succès) affiché quelques secondes. */
    private String notifText = null;
    private boolean notifIsError = false;
    /**
     * Counts down once per background draw. showNotif sets it to 60, and drawNotification fades
     * the text over the last 20 counts.
     */
    private int notifTimer = 0;

    /** Offset de scroll pour la grille d'items. */
    private int itemGridScrollOffset = 0;

    /** Offset de scroll pour les onglets (sidebar). */
    private int sidebarScrollOffset = 0;

    /** Max scroll calculé par drawItemGrid, utilisé par les événements molette. */
    private int itemGridMaxScroll = 0;

    /**
     * Track and thumb geometry written by drawItemGrid and read by the press and drag handlers.
     * The drag start Y and start offset let a drag compute an absolute offset instead of summing
     * per-event deltas.
     */
    private int itemGridScrollbarX;
    private int itemGridScrollbarY;
    private int itemGridScrollbarH;
    private int itemGridThumbY;
    private int itemGridThumbH;
    private boolean itemGridScrollbarDragging;
    private double itemGridScrollbarDragStartY;
    private int itemGridScrollbarDragStartOffset;

    private class_342 searchField;

    // ─── Référence au manager central ────────────────────────────────────────
    private final DressingManager manager = DressingManager.getInstance();

    private static final List<DressingCategory> DISPLAY_ORDER = List.of(DressingCategory.SKIN, DressingCategory.HAT,
            DressingCategory.BODY, DressingCategory.PARTICULES, DressingCategory.ARMES, DressingCategory.OUTILS,
            DressingCategory.BATTLE_SOUND, DressingCategory.TRAINER_SPRITE, DressingCategory.PET);

    /**
     * Asked afresh on every frame and click, so a change in admin permission while the screen is
     * open moves the tabs right away.
     */
    private List<DressingCategory> getVisibleTabs() {
        return DressingCategoryPolicy.getVisibleCategories(ClientAdminPermissions.canGlobalAdmin());
    }

    // ─── Constructeur ────────────────────────────────────────────────────────
    public DressingScreen() {
        super(class_2561.method_43471("gui.velneza.dressing.title"));
        // Clears any preview left over from an earlier screen so the character is not drawn with a
        // stale cosmetic.
        DressingPreviewState.clear();
    }


    // ─── Initialisation GUI ───────────────────────────────────────────────────
    @Override
    protected void method_25426() {
        super.method_25426();
        // If the remembered category is not visible, fall back to the first visible one, or SKIN
        // when the list is empty, and reset the slot and scroll.
        List<DressingCategory> visible = getVisibleTabs();
        if (!visible.contains(selectedCategory)) {
            selectedCategory = visible.isEmpty() ? DressingCategory.SKIN : visible.get(0);
            selectedEquipSlot = 0;
            itemGridScrollOffset = 0;
        }
        // Centres the fixed-size panel; on a 854 x 480 scaled window panelX = (854 - 420) / 2 =
        // 217 and panelY = (480 - 280) / 2 = 100.
        this.panelX = (this.field_22789 - PANEL_W) / 2;
        this.panelY = (this.field_22790 - PANEL_H) / 2;

        // Si le manager n'est pas encore initialisé, l'initialiser ici et charger les items
        // dès que c'est prêt. Sinon, juste sync + charger immédiatement.
        if (!manager.isInitialized() && field_22787.field_1724 != null) {
            // On the first open with a player present, the manager is initialised with the
            // player's uuid string and name, and items load in the callback once it is ready. If
            // the manager is already initialised, or there is no player, it falls to
            // sync-and-load.
            manager.initialize(
                    field_22787.field_1724.method_5845(),
                    field_22787.field_1724.method_5477().getString(),
                    "",
                    () -> loadCategoryItems(selectedCategory));
        } else {
            manager.syncPlayerData();
            loadCategoryItems(this.selectedCategory);
        }

        // Synchro Poképhone
        PhoneDataManager.syncWithBackend();
        // Runs on every init and re-init; the one-second throttle inside fetchSkinData absorbs
        // repeated calls.
        fetchSkinData();

        int contentY = panelY + HEADER_H;

        int equipSectionH = EQUIP_SLOT_SIZE + 24;
        int gridY = contentY + equipSectionH + 10;

        // The search box sits on the grid's top line, gridY = contentY + 66 + 10, right-aligned at
        // panelX + 296. drawItemGrid ends its header rule at x + w - 122 so the rule stops short
        // of this box.
        int searchW = 116;
        this.searchField = new class_342(this.field_22793, panelX + PANEL_W - 8 - searchW,
                gridY - 4, searchW, 15, class_2561.method_43470(isEnglish() ? "Search cosmetics" : "Rechercher un cosmétique"));
        // Caps input at 80 characters.
        this.searchField.method_1880(80);
        this.searchField.method_47404(class_2561.method_43470(isEnglish() ? "Search name / ID..." : "Nom / ID..."));
        // Any edit resets scroll and both hover targets so the filtered grid redraws from the top
        // without acting on an item that may no longer be listed.
        this.searchField.method_1863(value -> {
            this.itemGridScrollOffset = 0;
            this.hoveredItem = null;
            this.hoveredPreviewItem = null;
        });
        // Initial visibility only; drawContent re-applies it every frame because the category or
        // its lock state can change.
        this.searchField.method_1862(isSearchVisible());
        this.method_37063(this.searchField);

        // Bouton fermer étiqueté X discret
        this.method_37063(class_4185.method_46430(class_2561.method_43470("✕"), btn -> this.method_25419())
                .method_46434(panelX + PANEL_W - 20, panelY + 4, 16, 16)
                .method_46431());
    }

    @Override
    public void method_25419() {
        // Libérer le son forcé si un est en cours de lecture
        if (currentlyPlayingSound != null) {
            // Stops the sound started from a grid play control; otherwise it would keep playing
            // after the screen goes away.
            SoundManager.stopActions();
            currentlyPlayingSound = null;
        }
        // Dropping the caches here means textures and stacks are rebuilt the next time the screen
        // is opened.
        TEX_CACHE.clear();
        CMD_STACK_CACHE.clear();
        clearVisualPreview();
        super.method_25419();
    }

    @Override
    public void method_25432() {
        // Libérer le son forcé (deuxième sécurité si l'écran est retiré sans passer par la fermeture)
        if (currentlyPlayingSound != null) {
            // Same cleanup for removal without the close path; skinPreviewOverride is also nulled
            // here in case removal happens mid-draw.
            SoundManager.stopActions();
            currentlyPlayingSound = null;
        }
        skinPreviewOverride = null;
        clearVisualPreview();
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // hoveredItem holds what the latest draw of the equip section and grid recorded. Drawing
        // the tooltip and notification after the super call puts them above every widget.
        super.method_25394(ctx, mx, my, delta);

        // Render tooltips manually after any other components (widgets/shapes) that might cover them
        if (this.hoveredItem != null) {
            drawItemTooltip(ctx, hoveredItem, mx, my);
        }

        // Notif par-dessus tout
        drawNotification(ctx);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        animTick += delta;
        // One count per background draw, so notification time depends on frame rate.
        if (notifTimer > 0) notifTimer--;

        // Same reset as a tab click, triggered when the selected tab disappears from the visible
        // list. Items are loaded only for SKIN or for an unlocked category.
        List<DressingCategory> visible = getVisibleTabs();
        if (!visible.contains(selectedCategory) && !visible.isEmpty()) {
            clearVisualPreview();
            selectedCategory = visible.get(0);
            selectedEquipSlot = 0;
            itemGridScrollOffset = 0;
            hoveredItem = null;
            hoveredPreviewItem = null;
            if (searchField != null) searchField.method_1852("");
            if (selectedCategory == DressingCategory.SKIN) {
                fetchSkinData();
            } else if (manager.isCategoryUnlocked(selectedCategory)) {
                loadCategoryItems(selectedCategory);
            }
        }

        // Glow animé sur les bordures externes du panneau
        float pulse = (float)(Math.sin(animTick * 0.06) * 0.5 + 0.5);
        drawOuterGlow(ctx, pulse);

        // Fond du panneau principal
        drawPanelBase(ctx);

        // En-tête du panneau (titre + niveaux)
        drawHeader(ctx);

        // Sidebar gauche : onglets de catégories
        drawSidebar(ctx, mx, my);

        // Zone de contenu : équipés + grille d'items
        drawContent(ctx, mx, my);

        // Pied de page : instructions clavier
        drawFooter(ctx, mx, my);

        // Ligne de séparation sidebar/contenu
        int sepX = panelX + SIDEBAR_W;
        // Drawn after the content so the one-pixel divider is not covered by the content
        // background.
        int sepY1 = panelY + HEADER_H;
        ctx.method_25294(sepX, sepY1, sepX + 1, panelY + PANEL_H - FOOTER_H, C_ACCENT_DIM);

        // Small preview section
        drawGlobalPreview(ctx, mx, my);
    }

    /**
     * The preview column sits 10 px right of the panel: x = panelX + 430, width 120, height 270. A
     * trainer-sprite preview replaces the whole column and returns early.
     */
    private void drawGlobalPreview(class_332 ctx, int mx, int my) {
        int previewX = panelX + PANEL_W + 10;
        int previewY = panelY + 5;
        int previewW = 120;
        int previewH = PANEL_H - 10;

        if (selectedVisualPreview != null
                && selectedVisualPreview.getCategory() == DressingCategory.TRAINER_SPRITE) {
            drawTrainerSpritePreview(ctx, previewX, previewY, previewW, previewH, selectedVisualPreview);
            return;
        }

        if (selectedVisualPreview != null) {
            String previewTitle = isEnglish() ? "PREVIEW" : "APERÇU";
            drawTextSmall(ctx, previewTitle, previewX + (previewW - field_22793.method_1727(previewTitle)) / 2, previewY + 4, C_ACCENT);
            String previewName = field_22793.method_27523(selectedVisualPreview.getDisplayName(), previewW - 8);
            drawTextSmall(ctx, previewName, previewX + (previewW - field_22793.method_1727(previewName)) / 2,
                    previewY + 16, selectedVisualPreview.getRarity().color);
        }

        // A custom skin is used only on the SKIN tab. The URL comes from
        // skins[selectedSkinSlot].filepath in the fetched JSON, and an empty result keeps the
        // player's own skin.
        String skinUrl = "";
        if (selectedCategory == DressingCategory.SKIN && skinDataCache != null) {
            JsonObject skins = skinDataCache.has("skins") ? skinDataCache.getAsJsonObject("skins") : new JsonObject();
            JsonObject selData = skins.has(String.valueOf(selectedSkinSlot)) ? skins.getAsJsonObject(String.valueOf(selectedSkinSlot)) : null;
            if (selData != null && selData.has("filepath")) {
                skinUrl = selData.get("filepath").getAsString();
            }
        }

        // On s'assure que le joueur n'est pas null
        if (field_22787 != null && field_22787.field_1724 != null) {
            class_8685 baseTextures = field_22787.field_1724.method_52814();
            class_2960 baseSkin = baseTextures.comp_1626();
            class_2960 skinId = baseSkin;
            class_8685.class_7920 model = baseTextures.comp_1629();
            
            if (!skinUrl.isEmpty()) {
                skinId = NpcSkinLoader.getOrDefault(skinUrl, baseSkin);
                model = NpcSkinLoader.getModel(skinUrl);
            }
            // Builds a texture record with the chosen skin and model but the player's other two
            // texture fields, and exposes it through the static override only for the duration of
            // the entity draw below.
            skinPreviewOverride = new class_8685(
                skinId, null, baseTextures.comp_1627(), baseTextures.comp_1628(), model, true
            );

            // The entity box is 44 wide and 88 tall and ends at playerY = previewY + 135 + 44,
            // roughly the lower middle of the 270-high column.
            int playerX = previewX + previewW / 2;
            int playerY = previewY + previewH / 2 + 44;
            int scale = 44;
            class_490.method_2486(
                ctx, playerX - 22, playerY - 88, playerX + 22, playerY, scale,
                0.0625F, mx, my, field_22787.field_1724
            );
            
            // Reset override to not affect the actual player rendering
            skinPreviewOverride = null;

            // Extra layers for the previewed cosmetic are drawn after the character so they appear
            // in front of it.
            if (selectedVisualPreview != null) {
                drawSelectedCosmeticOverlay(ctx, previewX, previewY, previewW, previewH, playerX, playerY, selectedVisualPreview);
            }
        }
    }

    /**
     * A large version of the grid sprite, for the trainer-sprite category only, framed in the
     * item's rarity colour.
     */
    private void drawTrainerSpritePreview(class_332 ctx, int x, int y, int w, int h, DressingItem item) {
        int rarityColor = item.getRarity().color;
        ctx.method_25294(x, y, x + w, y + h, 0xE609101E);
        drawBorder(ctx, x, y, w, h, 1, applyAlpha(rarityColor, 0xCC));
        ctx.method_25296(x + 1, y + 1, x + w - 1, y + 25, applyAlpha(rarityColor, 0x44), 0x00000000);

        String title = isEnglish() ? "LARGE SPRITE PREVIEW" : "APERÇU AGRANDI";
        drawTextSmall(ctx, title, x + (w - field_22793.method_1727(title)) / 2, y + 8, C_TEXT_DIM);

        // With the usual 120-wide column, min(104, 108) = 104, so the sprite starts at x + 8 and
        // the 80x80 texture is scaled up to 104 px.
        int spriteSize = Math.min(104, w - 12);
        int spriteX = x + (w - spriteSize) / 2;
        int spriteY = y + 36;
        class_2960 texture = trainerSpriteTexture(item.getItemId());

        ctx.method_25294(spriteX - 3, spriteY - 3, spriteX + spriteSize + 3, spriteY + spriteSize + 3, C_SLOT_BG);
        drawBorder(ctx, spriteX - 3, spriteY - 3, spriteSize + 6, spriteSize + 6, 1, rarityColor);
        ctx.method_25293(texture, spriteX, spriteY, spriteSize, spriteSize, 0.0F, 0.0F, 80, 80, 80, 80);

        String name = field_22793.method_27523(item.getDisplayName(), w - 10);
        drawTextSmall(ctx, name, x + (w - field_22793.method_1727(name)) / 2, spriteY + spriteSize + 12, rarityColor);

        String closeHint = isEnglish() ? "Click the eye again to close" : "Recliquez sur l'œil pour fermer";
        closeHint = field_22793.method_27523(closeHint, w - 8);
        drawTextSmall(ctx, closeHint, x + (w - field_22793.method_1727(closeHint)) / 2, y + h - 16, C_TEXT_MUTED);
    }

    /**
     * PET items are drawn as a 54 px icon at the column's right edge, level with the character's
     * feet. PARTICULES and TRAINER items are drawn as moving 3x3 dots, and every case ends with
     * the "not equipped" hint.
     */
    private void drawSelectedCosmeticOverlay(class_332 ctx, int x, int y, int w, int h,
                                             int playerX, int playerY, DressingItem item) {
        DressingCategory category = item.getCategory();

        if (category == DressingCategory.PET) {
            int size = 54;
            renderItemPreview(ctx, field_22793, item, x + w - size, playerY - size + 2, size, animTick);
        }

        if (category == DressingCategory.PARTICULES || category == DressingCategory.TRAINER) {
            // Keeps only the RGB of the rarity colour so each dot can carry its own alpha.
            int color = item.getRarity().color & 0x00FFFFFF;
            // PARTICULES: 12 dots on a fixed 24 px radius, with the height swinging ±38 px around
            // playerY - 42. TRAINER: 8 dots whose radius grows 18, 20, 22… and which stack 2 px
            // higher per index near the feet, forming a short trail. Dots are spread 0.72 rad
            // apart in phase.
            int particleCount = category == DressingCategory.PARTICULES ? 12 : 8;
            for (int i = 0; i < particleCount; i++) {
                double phase = animTick * (category == DressingCategory.PARTICULES ? 0.055 : 0.035) + i * 0.72;
                int radius = category == DressingCategory.PARTICULES ? 24 : (18 + i * 2);
                int px = playerX + (int)Math.round(Math.cos(phase) * radius);
                int py = category == DressingCategory.PARTICULES
                        ? playerY - 42 + (int)Math.round(Math.sin(phase * 1.4) * 38)
                        : playerY - 4 + (int)Math.round(Math.sin(phase) * 5) - i * 2;
                // Fades by 9 per index with a floor of 0x55: dot 0 is 0xDD and dot 11 is 0xDD - 99
                // = 0x7A.
                int alpha = Math.max(0x55, 0xDD - i * 9);
                int particleColor = (alpha << 24) | color;
                ctx.method_25294(px - 1, py - 1, px + 2, py + 2, particleColor);
            }
        }

        String hint = isEnglish() ? "Temporary — not equipped" : "Temporaire — non équipé";
        drawTextSmall(ctx, hint, x + (w - field_22793.method_1727(hint)) / 2, y + h - 12, C_TEXT_MUTED);
    }

    /**
     * A null id becomes "unknown". The id is trimmed and then loses a trailing ".png", so "
     * ace.png" and "ace" map to the same texture and the same "sprite_ace" cache entry.
     */
    private static class_2960 trainerSpriteTexture(String itemId) {
        String id = itemId == null ? "unknown" : itemId.trim();
        if (id.endsWith(".png")) id = id.substring(0, id.length() - 4);
        // An effectively final copy is needed because id is reassigned above and the lambda
        // captures it.
        final String spriteId = id;
        return TEX_CACHE.computeIfAbsent("sprite_" + spriteId,
                k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + spriteId + ".png"));
    }

    /**
     * Every category except SKIN and BATTLE_SOUND gets the eye control; battle sounds get a play
     * control instead.
     */
    private static boolean supportsVisualPreview(DressingCategory category) {
        return category != DressingCategory.SKIN && category != DressingCategory.BATTLE_SOUND;
    }

    /**
     * Matches on category and id rather than identity, so an equal item from a reloaded list still
     * counts as the one being previewed.
     */
    private boolean isSelectedVisualPreview(DressingItem item) {
        return selectedVisualPreview != null
                && selectedVisualPreview.getCategory() == item.getCategory()
                && selectedVisualPreview.getItemId().equals(item.getItemId());
    }

    private void clearVisualPreview() {
        selectedVisualPreview = null;
        DressingPreviewState.clear();
    }

    private void playUiClick() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    // ─── Dessin du panneau ────────────────────────────────────────────────────

    /** Lueur externe pulsante autour du panneau. */
    private void drawOuterGlow(class_332 ctx, float pulse) {
        // Alpha runs from 0x00 to 0x40 with the pulse while RGB stays the accent blue.
        int glow = lerpColor(0x004B6EF5, 0x404B6EF5, pulse);
        // Four 4 px strips outside the panel; the top and bottom strips span the full width plus
        // both margins, so they also fill the corners.
        int size = 4;
        // Haut, bas, gauche, droite
        ctx.method_25294(panelX - size, panelY - size, panelX + PANEL_W + size, panelY, glow);
        ctx.method_25294(panelX - size, panelY + PANEL_H, panelX + PANEL_W + size, panelY + PANEL_H + size, glow);
        ctx.method_25294(panelX - size, panelY, panelX, panelY + PANEL_H, glow);
        ctx.method_25294(panelX + PANEL_W, panelY, panelX + PANEL_W + size, panelY + PANEL_H, glow);
    }

    private void drawPanelBase(class_332 ctx) {
        // Fond principal
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, C_BG);
        // Bordure bleue subtile
        drawBorder(ctx, panelX, panelY, PANEL_W, PANEL_H, 1, C_ACCENT_DIM);
        // Ligne brillante en haut du panneau
        ctx.method_25294(panelX, panelY, panelX + PANEL_W, panelY + 2, C_ACCENT);
    }

    private void drawHeader(class_332 ctx) {
        int x = panelX, y = panelY;
        int h = HEADER_H;

        // Dégradé de fond
        ctx.method_25296(x, y, x + PANEL_W, y + h, C_BG_ALT, C_BG);

        // Accent vertical gauche (ligne électrique)
        ctx.method_25294(x + SIDEBAR_W + 8, y + 10, x + SIDEBAR_W + 10, y + h - 10, C_ACCENT);

        // Titre principal
        drawText(ctx, "DRESSING", x + SIDEBAR_W + 14, y + 8, C_TEXT, true);
        // The subtitle follows the selected tab, so it changes as soon as a tab is clicked or the
        // category is auto-switched.
        drawText(ctx, "▸ " + selectedCategory.getDisplayName(), x + SIDEBAR_W + 14, y + 20, C_TEXT_DIM, false);

        // Niveau global du joueur (droite)
        int globalLvl = manager.getPlayerGlobalLevel();
        String glbLabel = (isEnglish() ? "LVL. " : "NV. ") + globalLvl;
        int rx = panelX + PANEL_W - 100;
        drawText(ctx, glbLabel, rx, y + 8, C_GOLD, true);

        // Barre XP globale
        int barW = 80, barH = 3, barX = rx, barY = y + 20;
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF0A1520);
        // The manager's percentage is mapped onto 80 px and clamped to [0, 80]: 37.5 % gives 30
        // px, and values above 100 give a full bar.
        int filled = Math.min(barW, Math.max(0, (int)(barW * (manager.getPlayerGlobalXpPercent() / 100.0))));
        ctx.method_25296(barX, barY, barX + filled, barY + barH, C_ACCENT, C_GOLD);

        // XP textuel
        String xpText = manager.getPlayerGlobalXp() + "/" + manager.getPlayerGlobalXpRequired() + " XP";
        drawTextSmall(ctx, xpText, rx, y + 26, C_TEXT_MUTED);
    }

    // ─── Sidebar ─────────────────────────────────────────────────────────────

    private void drawSidebar(class_332 ctx, int mx, int my) {
        int x = panelX;
        int y = panelY + HEADER_H;
        int h = CONTENT_H;

        // Fond sidebar
        ctx.method_25294(x, y, x + SIDEBAR_W, y + h, C_SIDEBAR);

        // Label "CATÉGORIES"
        drawTextSmall(ctx, isEnglish() ? "CATEGORIES" : "CATÉGORIES", x + 5, y + 4, C_TEXT_MUTED);

        // Clip region for tabs
        ctx.method_44379(x, y + 14, x + SIDEBAR_W, y + h);

        // Each tab takes 34 px (32 px of tab plus a 2 px gap). The max scroll leaves 20 px of
        // header inside the 212 px area: 9 tabs give 306 - 192 = 114. It is re-clamped here
        // because the visible list can shrink.
        List<DressingCategory> visible = getVisibleTabs();
        int tabHeight = 34;
        int totalTabsHeight = visible.size() * tabHeight;
        int maxScroll = Math.max(0, totalTabsHeight - (h - 20));
        if (sidebarScrollOffset > maxScroll) sidebarScrollOffset = maxScroll;

        // Onglets
        int tabY = y + 16 - sidebarScrollOffset;
        // Tabs start 16 px below the sidebar top, shifted by scroll. All of them are drawn, and
        // the clip region hides those outside it.
        for (DressingCategory cat : visible) {
            drawCategoryTab(ctx, x, tabY, cat, mx, my);
            tabY += tabHeight;
        }

        // Ends the clip region opened above so later drawing is not clipped to the sidebar.
        ctx.method_44380();
    }

    private void drawCategoryTab(class_332 ctx, int x, int y,
                                   DressingCategory cat, int mx, int my) {
        // One pixel narrower than the sidebar so the divider line stays visible.
        int w = SIDEBAR_W - 1;
        int h = 32;
        boolean selected = (cat == selectedCategory);
        boolean hovered = isHovered(mx, my, x, y, w, h);
        boolean locked = !manager.isCategoryUnlocked(cat);

        boolean disabled = !DressingCategoryPolicy.isEnabled(cat);
        boolean isAdminOnly = DressingCategoryPolicy.isAdminOnly(cat);

        // Fond de l'onglet
        int bg = selected ? C_TAB_SEL : hovered ? C_TAB_HOV : 0x00000000;
        ctx.method_25294(x, y, x + w, y + h, bg);

        // Bande accent gauche si sélectionné
        if (selected) {
            ctx.method_25294(x, y, x + 2, y + h, C_ACCENT);
        }

        // Icône
        int iconX = x + 6;
        int textX = iconX + 14;

        // Colour priority is disabled, then locked, then selected, then admin-only, then default,
        // so a locked admin tab still looks locked.
        int iconColor = disabled ? 0xFF5A3232 : locked ? 0xFF3A2020 : selected ? C_ACCENT : isAdminOnly ? C_GOLD : C_TEXT_DIM;
        drawText(ctx, cat.icon, iconX, y + (h - 8) / 2, iconColor, false);

        // Nom de la catégorie
        int textColor = disabled ? 0xFF8A5555 : locked ? 0xFF553333 : selected ? C_TEXT : isAdminOnly ? C_GOLD : C_TEXT_DIM;
        drawText(ctx, cat.getDisplayName(), textX, y + 4, textColor, false);

        // Badge slots ou niveau requis
        if (isAdminOnly) {
            drawTextSmall(ctx, "ADMIN", textX, y + 14, C_GOLD);
        } else if (disabled) {
            drawTextSmall(ctx, "OFF", textX, y + 14, C_ERROR);
        } else if (locked) {
            // Badge priority differs from the colours: ADMIN wins over OFF, then the required
            // level when locked, else the active/max slot count such as "2/3".
            String lockInfo = (isEnglish() ? "Lvl. " : "Niv. ") + cat.globalLevelRequired;
            drawTextSmall(ctx, lockInfo, textX, y + 14, 0xFF664444);
        } else {
            int active = manager.getActiveSlots(cat);
            int max = cat.maxSlots;
            String slotsStr = active + "/" + max;
            drawTextSmall(ctx, slotsStr, textX, y + 14, 0xFF4A6070);
        }

        // Indicateur verrou / étoile expertise
        if (isAdminOnly) {
            drawText(ctx, "★", x + w - 16, y + h / 2 - 4, C_GOLD, false);
        } else if (disabled) {
            drawText(ctx, "⊘", x + w - 16, y + h / 2 - 4, C_ERROR, false);
        } else if (locked) {
            drawText(ctx, "▣", x + w - 16, y + h / 2 - 4, 0xFF663333, false);
        }

        // Petite étoile si la catégorie a des slots bonus expertise et pas encore au max
        if (!disabled && !locked && cat.hasExpertiseBonus() && manager.getPlayerExpertiseLevel() < 50) {
            // Shown only while expertise is below 50, which is when drawEquipSection still
            // advertises bonus slots.
            drawText(ctx, "✦", x + w - 14, y + 4, C_GOLD_DIM, false);
        }
    }

    // ─── Zone de contenu ─────────────────────────────────────────────────────

    private void drawContent(class_332 ctx, int mx, int my) {
        // The content area begins one pixel past the divider and is 309 wide.
        int x = panelX + SIDEBAR_W + 1;
        int y = panelY + HEADER_H;
        int w = CONTENT_W - 1;
        int h = CONTENT_H;

        // Fond de la zone de contenu
        ctx.method_25294(x, y, x + w, y + h, C_BG);

        // Refreshed every frame because the category, its lock state and the policy can all change
        // while the screen is open.
        if (searchField != null) {
            searchField.method_1862(isSearchVisible());
        }

        // Check order matters. A disabled category shows its overlay even for SKIN, SKIN skips the
        // lock check, and only then are locked categories covered. The click handler follows the
        // same order.
        if (!DressingCategoryPolicy.isEnabled(selectedCategory)) {
            drawDisabledOverlay(ctx, x, y, w, h);
            return;
        }

        if (selectedCategory == DressingCategory.SKIN) {
            drawSkinContent(ctx, x, y, w, h, mx, my);
            return;
        }

        if (!manager.isCategoryUnlocked(selectedCategory)) {
            drawLockedOverlay(ctx, x, y, w, h);
            return;
        }

        // Section "ÉQUIPÉ" en haut de la zone
        int equipSectionH = EQUIP_SLOT_SIZE + 24;
        // The 66 px equip band puts the grid at y + 76 with height 212 - 66 - 14 = 132.
        // method_25426 and the click handler's equip geometry assume these same numbers.
        drawEquipSection(ctx, x + 8, y + 6, w - 16, equipSectionH, mx, my);

        // Séparateur subtil
        ctx.method_25294(x + 8, y + equipSectionH + 4, x + w - 8, y + equipSectionH + 5, C_SLOT_BORDER);

        // Grille d'items
        int gridY = y + equipSectionH + 10;
        int gridH = h - equipSectionH - 14;
        drawItemGrid(ctx, x + 8, gridY, w - 16, gridH, mx, my);

        // Indicateur de chargement
        if (manager.isLoadingItems(selectedCategory)) {
            // Drawn over the grid area, so it can overlap a partially loaded grid.
            drawText(ctx, isEnglish() ? "Loading..." : "Chargement...", x + 10, y + equipSectionH + 28, C_TEXT_DIM, false);
        }
    }


    // ─── Skin Logic ──────────────────────────────────────────────────────────
    private JsonObject skinDataCache = null;
    /**
     * Time of the last completed fetch; resetting it to 0 bypasses the one-second throttle.
     */
    private long lastSkinFetch = 0;
    private boolean isSkinLoading = false;

    /**
     * Skips if a request is in flight, if the last one finished less than 1000 ms ago, or if there
     * is no player. The response is applied through execute, so the fields change on the client
     * thread and skinDataCache keeps its old value until then.
     */
    private void fetchSkinData() {
        if (isSkinLoading) return;
        if (System.currentTimeMillis() - lastSkinFetch < 1000) return;
        
        if (field_22787 == null || field_22787.field_1724 == null) return;
        
        isSkinLoading = true;
        SkinApiClient.getInstance().fetchSkins(field_22787.field_1724.method_5845()).thenAccept(json -> {
            field_22787.execute(() -> {
                this.skinDataCache = json;
                this.lastSkinFetch = System.currentTimeMillis();
                this.isSkinLoading = false;
            });
        });
    }

    private void drawSkinContent(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        if (skinDataCache == null) {
            drawText(ctx, isEnglish() ? "Loading skins..." : "Chargement des skins...", x + 10, y + 20, C_TEXT_DIM, false);
            return;
        }

        drawTextSmall(ctx, isEnglish() ? "═ YOUR SKINS" : "═ VOS SKINS", x + 8, y + 6, C_TEXT_DIM);

        // Without "maxSlots" one row is shown. Row i sits at y + 24 + 40 * i (36 px rows plus a 4
        // px gap), and the click handler recomputes rows the same way.
        int maxSlots = skinDataCache.has("maxSlots") ? skinDataCache.get("maxSlots").getAsInt() : 1;
        JsonObject skins = skinDataCache.has("skins") ? skinDataCache.getAsJsonObject("skins") : new JsonObject();

        int slotW = w - 16;
        int slotH = 36;
        int startY = y + 24;

        for (int i = 0; i < maxSlots; i++) {
            int sy = startY + (i * (slotH + 4));
            JsonObject data = null;
            if (skins.has(String.valueOf(i))) {
                data = skins.getAsJsonObject(String.valueOf(i));
            }
            drawSkinSlotRow(ctx, x + 8, sy, slotW, slotH, i, data, mx, my);
        }
        
        // Indication des prochains emplacements (expertise 25, 50)
        if (maxSlots < 3) {
            // Placed 10 px below the last row. It is shown only while fewer than three slots
            // exist: one slot lists both bonuses, two slots list only the second.
            String hint = maxSlots <= 1
                ? (isEnglish() ? "✦ Expertise 25 (+1), 50 (+1)" : "✦ Expertise 25 (+1), 50 (+1)")
                : (isEnglish() ? "✦ Expertise 50 (+1 slot)" : "✦ Expertise 50 (+1 emplacement)");
            drawTextSmall(ctx, hint, x + 8, startY + maxSlots * (slotH + 4) + 10, C_GOLD_DIM);
        }
    }


    /**
     * Layout from left: a 24 px equip toggle, an 18 px head, the name, and a 44 px button on the
     * right. A row has data only when its filepath is non-empty, and a missing name falls back to
     * the 1-based "Slot n".
     */
    private void drawSkinSlotRow(class_332 ctx, int x, int y, int w, int h, int index, JsonObject data, int mx, int my) {
        boolean hasData = data != null && data.has("filepath") && !data.get("filepath").getAsString().isEmpty();
        boolean isEquipped = data != null && data.has("equipped") && data.get("equipped").getAsBoolean();
        boolean isSelected = index == selectedSkinSlot;
        String name = data != null && data.has("name") ? data.get("name").getAsString() : "Slot " + (index + 1);

        // Selected rows are always gold; otherwise equipped filled rows are green, other filled
        // rows blue-grey, and empty rows dark grey.
        int borderColor = isSelected ? C_GOLD : hasData ? (isEquipped ? C_SUCCESS : C_SLOT_BORDER) : 0xFF2A2A2A;
        int bgColor = isSelected ? 0x25FFAA00 : hasData ? (isEquipped ? 0xFF0A2010 : C_BG_ALT) : 0xFF0A0F1A;

        drawBorder(ctx, x, y, w, h, 1, borderColor);
        ctx.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, bgColor);

        // Équipé / Retirer (Checkbox)
        int toggleW = 24;
        boolean hoverEq = isHovered(mx, my, x, y, toggleW, h);
        // The toggle highlights only for rows with data, matching the click handler, which ignores
        // toggles on empty rows.
        if (hoverEq && hasData) {
            ctx.method_25294(x + 1, y + 1, x + toggleW, y + h - 1, C_SLOT_HOVER);
        }

        drawText(ctx, isEquipped ? "✔" : "○", x + 8, y + 10,
                 isEquipped ? C_SUCCESS : C_TEXT_MUTED, false);

        // Séparateur
        ctx.method_25294(x + toggleW, y + 1, x + toggleW + 1, y + h - 1, borderColor);

        // Affichage Tête du Skin
        int textX = x + toggleW + 6;
        if (hasData) {
            String skinUrl = data.has("filepath") ? data.get("filepath").getAsString() : "";
            if (!skinUrl.isEmpty() && field_22787 != null && field_22787.field_1724 != null) {
                class_2960 baseSkin = field_22787.field_1724.method_52814().comp_1626();
                class_2960 skinId = NpcSkinLoader.getOrDefault(skinUrl, baseSkin);
                
                int headX = x + toggleW + 6;
                int headY = y + (h - 18) / 2;
                // Draws two 8x8 regions of the 64x64 skin texture, at (8,8) and (40,8), scaled to
                // 18 px: the face and then its overlay layer on top.
                ctx.method_25293(skinId, headX, headY, 18, 18, 8.0F, 8.0F, 8, 8, 64, 64);
                ctx.method_25293(skinId, headX, headY, 18, 18, 40.0F, 8.0F, 8, 8, 64, 64);
            }
            // The text shifts for the avatar whenever the row has data, even if no player was
            // available to draw the head.
            textX += 24; // Make room for avatar
        }

        // Nom du slot
        drawTextSmall(ctx, name, textX, y + 12,
                      hasData ? C_TEXT : C_TEXT_MUTED);

        // Bouton Supprimer à DROITE (Séparé du bloc Équipé)
        int btnW = 44;
        // The right-hand button is one pixel inside the row border; the click handler computes
        // btnX the same way.
        int btnX = x + w - btnW - 1;
        int btnY = y + 1;
        int btnH = h - 2;
        boolean hoverBtn = isHovered(mx, my, btnX, btnY, btnW, btnH);

        // Séparateur gauche du bouton
        ctx.method_25294(btnX, btnY, btnX + 1, btnY + btnH, borderColor);

        // A filled row shows delete, and the click asks for confirmation first. An empty row shows
        // the arrow that requests an upload code.
        if (hasData) {
            int btnFill = hoverBtn ? 0xFF552222 : 0xFF331111;
            ctx.method_25294(btnX + 1, btnY, btnX + btnW, btnY + btnH, btnFill);
            // Trash icon centré
            ctx.method_51433(field_22793, "🗑", btnX + (btnW - field_22793.method_1727("🗑")) / 2, btnY + (btnH - 8) / 2, 0xFFFFBBBB, false);
        } else {
            int btnFill = hoverBtn ? 0xFF3355AA : 0xFF1A2B55;
            ctx.method_25294(btnX + 1, btnY, btnX + btnW, btnY + btnH, btnFill);
            // Up arrow icon
            ctx.method_51433(field_22793, "↑", btnX + (btnW - field_22793.method_1727("↑")) / 2, btnY + (btnH - 8) / 2, C_TEXT, false);
        }
    }
    // ─── Section des slots équipés ────────────────────────────────────────────

    private void drawEquipSection(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        // Label de section
        drawTextSmall(ctx, isEnglish() ? "═ EQUIPPED" : "═ ÉQUIPÉ", x, y, C_TEXT_DIM);

        // The aura row has its own slot counts and cells from the manager instead of the
        // category's own slots.
        boolean auraRow = manager.isAuraRow(selectedCategory);
        int slots = auraRow ? manager.getAuraRowSlots() : manager.getActiveSlots(selectedCategory);
        int maxSlots = auraRow ? manager.getAuraRowMaxSlots() : selectedCategory.maxSlots;
        int expertise = manager.getPlayerExpertiseLevel();

        int slotOffset = EQUIP_SLOT_SIZE + SLOT_GAP;

        // A stale selection past the current slot count falls back to 0; with zero slots it is
        // left as is.
        if (selectedEquipSlot >= slots && slots > 0) selectedEquipSlot = 0;

        // The per-frame reset of the tooltip target happens here. This works because drawContent
        // draws the equip section before the grid, and both then fill it in.
        hoveredItem = null;

        for (int i = 0; i < slots; i++) {
            int sx = x + (i * slotOffset);
            int sy = y + 12;
            DressingItem equipped = auraRow ? auraRowItem(i) : manager.getEquippedItem(selectedCategory, i);
            drawEquipSlot(ctx, sx, sy, equipped, i, mx, my);
        }

        // Emplacements bonus d'expertise (si exp < 50 et max du slot pas encore atteint)
        if (expertise < 50 && slots < maxSlots) {
            // Example: 2 active of 3 possible draws "+1 at Exp. 50" 10 px after the second slot,
            // with the star 12 px to its left.
            int bonusX = x + (slots * slotOffset) + 10;
            int bonusY = y + 14 + EQUIP_SLOT_SIZE / 2 - 8;
            int bonusCount = maxSlots - slots;
            drawText(ctx, "+" + bonusCount + (isEnglish() ? " at Exp. 50" : " à Exp. 50"),
                     bonusX, bonusY, 0xFF4A5A30, false);
            // Petite icône d'étoile
            drawText(ctx, "✦", bonusX - 12, bonusY, C_GOLD_DIM, false);
        }
    }


    /**
     * Synthetic equip cell for the aura row. Null when nothing is equipped
     * in that visual slot.
     */
    private DressingItem auraRowItem(int visualIndex) {
        // A null cell means nothing is equipped in that visual position.
        PlayerData.AuraSlot cell = manager.getAuraRowCell(visualIndex);
        return cell == null ? null : cell.item();
    }

    private void drawEquipSlot(class_332 ctx, int x, int y, DressingItem item, int index, int mx, int my) {
        int s = EQUIP_SLOT_SIZE;
        boolean hov = isHovered(mx, my, x, y, s, s);
        boolean hasItem = (item != null);
        boolean isSelected = (index == selectedEquipSlot);

        // Only filled slots set the tooltip target; a click on an equip slot is handled by the
        // equip branch before the grid toggle.
        if (hov && hasItem) hoveredItem = item;

        // Cadre
        int borderColor;
        if (isSelected) {
            borderColor = C_GOLD;
        } else if (hasItem) {
            borderColor = hov ? C_ACCENT : C_SLOT_EQUIPPED;
        } else {
            borderColor = hov ? C_SLOT_HOVER : C_SLOT_BORDER;
        }

        // The selected slot gets a 2 px gold frame whether or not it holds an item.
        int thickness = isSelected ? 2 : 1;
        drawBorder(ctx, x - 1, y - 1, s + 2, s + 2, thickness, borderColor);

        // Fond de la slot
        int slotBg;
        if (isSelected) {
            slotBg = hasItem ? 0xFF142418 : 0xFF121B2A;
        } else {
            slotBg = hasItem ? 0xFF081A10 : C_SLOT_BG;
        }
        ctx.method_25294(x, y, x + s, y + s, slotBg);

        // Indicateur slot sélectionné (coin haut-droit)
        if (isSelected) {
            ctx.method_25294(x + s - 5, y + 2, x + s - 2, y + 5, C_GOLD);
        }

        if (hasItem) {
            drawItemInSlot(ctx, item, x, y, s);
            // Label du slot (bulle en bas, directement sous la case)
            boolean isEn = isEnglish();
            // Aura-row labels come from the item's own category. ARMES and OUTILS use fixed names
            // by index (every index above the last named one repeats the last name). Other
            // categories show "Slot n".
            String slotLabel = "Slot " + (index + 1);
            if (manager.isAuraRow(selectedCategory)) {
                slotLabel = item.getCategory() == DressingCategory.TRAINER
                        ? (isEn ? "Trail" : "Traînée")
                        : "Aura";
            } else if (selectedCategory == DressingCategory.ARMES) {
                if (index == 0) slotLabel = isEn ? "Sword" : "Épée";
                else if (index == 1) slotLabel = isEn ? "Bow" : "Arc";
                else slotLabel = isEn ? "Dagger" : "Dague";
            } else if (selectedCategory == DressingCategory.OUTILS) {
                if (index == 0) slotLabel = isEn ? "Pickaxe" : "Pioche";
                else if (index == 1) slotLabel = isEn ? "Axe" : "Hache";
                else if (index == 2) slotLabel = isEn ? "Shovel" : "Pelle";
                else slotLabel = isEn ? "Hoe" : "Houe";
            }
            int lw = field_22793.method_1727(slotLabel);
            int labelColor = isSelected ? C_GOLD : 0xFF3A5030;
            drawTextSmall(ctx, slotLabel, x + (s - lw) / 2, y + s + 2, labelColor);
            // Ruban rareté sur le cadre
            ctx.method_25294(x, y, x + 3, y + 3, item.getRarity().color);
        } else {
            // Slot vide
            boolean isEn = isEnglish();
            String empty = isEn ? "Empty" : "Vide";
            int ew = field_22793.method_1727(empty);
            int emptyColor = isSelected ? C_GOLD_DIM : C_TEXT_MUTED;
            drawText(ctx, empty, x + (s - ew) / 2, y + (s - 8) / 2, emptyColor, false);
            drawText(ctx, "+", x + (s - 4) / 2, y + s - 18, emptyColor, false);
        }
    }

    // ─── Grille d'items ───────────────────────────────────────────────────────

    private void drawItemGrid(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        // An item passes when the normalized query occurs in its normalized display name or id;
        // for example "epee doree" matches "Épée_Dorée".
        String normalizedQuery = normalizeSearch(searchField != null ? searchField.method_1882() : "");
        List<DressingItem> allItems = new ArrayList<>();
        for (DressingItem item : manager.getAvailableItems(selectedCategory)) {
            if (!normalizedQuery.isEmpty()
                    && !normalizeSearch(item.getDisplayName()).contains(normalizedQuery)
                    && !normalizeSearch(item.getItemId()).contains(normalizedQuery)) {
                continue;
            }
            allItems.add(item);
        }

        // An empty result while not loading shows a message and zeroes scroll and drag state.
        // While loading, an empty list falls through with both sections empty and a total height
        // of 0.
        if (allItems.isEmpty() && !manager.isLoadingItems(selectedCategory)) {
            String emptyText = normalizedQuery.isEmpty()
                    ? (isEnglish() ? "No items available." : "Aucun item disponible.")
                    : (isEnglish() ? "No cosmetic matches this search." : "Aucun cosmétique ne correspond.");
            drawTextSmall(ctx, emptyText, x, y + 18, C_TEXT_MUTED);
            hoveredPreviewItem = null;
            itemGridScrollOffset = 0;
            itemGridMaxScroll = 0;
            itemGridScrollbarDragging = false;
            return;
        }

        // hoveredPreviewItem is reset before the cells are drawn so only a cell under the mouse
        // this frame can set it.
        List<DressingItem> owned = new ArrayList<>();
        List<DressingItem> locked = new ArrayList<>();
        hoveredPreviewItem = null;
        for (DressingItem item : allItems) {
            if (item.isOwned()) owned.add(item);
            else locked.add(item);
        }

        // Sorted by rarity ordinal, then normalized name, then id, so items with equal names keep
        // a stable order between frames.
        Comparator<DressingItem> byRarityThenName = Comparator
                .comparingInt((DressingItem item) -> item.getRarity().ordinal())
                .thenComparing(item -> normalizeSearch(item.getDisplayName()))
                .thenComparing(DressingItem::getItemId);
        owned.sort(byRarityThenName);
        locked.sort(byRarityThenName);

        int s = ITEM_SLOT_SIZE;
        int gap = SLOT_GAP;
        // Counts how many 32 px cells with 4 px gaps fit; at width 293, (293 + 4) / 36 = 8
        // columns, never fewer than 1.
        int cols = Math.max(1, (w + gap) / (s + gap));

        // Séparer items possédés / verrouillés
        int ownedRows  = (int) Math.ceil(owned.size()  / (double) cols);
        int lockedRows = (int) Math.ceil(locked.size() / (double) cols);
        // Example with 8 columns, 10 owned and 3 locked: owned = 14 + 2 * 36 + 8 = 94 and locked =
        // 14 + 36 = 50, total 144. Against a 132 px view that allows 12 px of scroll.
        int totalHeight = (owned.isEmpty()  ? 0 : 14 + ownedRows  * (s + gap) + 8)
                        + (locked.isEmpty() ? 0 : 14 + lockedRows * (s + gap));
        itemGridMaxScroll = Math.max(0, totalHeight - h);
        itemGridScrollOffset = Math.max(0, Math.min(itemGridMaxScroll, itemGridScrollOffset));
        int currentY = y - itemGridScrollOffset;
        boolean mouseInGridViewport = isHovered(mx, my, x, y, w, h);
        // Outside the viewport the mouse is replaced by MIN_VALUE, so cells scrolled under the
        // clip edge cannot become hover or click targets.
        int slotMouseX = mouseInGridViewport ? mx : Integer.MIN_VALUE;
        int slotMouseY = mouseInGridViewport ? my : Integer.MIN_VALUE;

        ctx.method_44379(x, y, x + w, y + h);

        // Section DÉBLOQUÉS
        if (!owned.isEmpty()) {
            // The header rule stops 122 px before the right edge, leaving room for the search box,
            // but never shorter than 90 px.
            int headerEndX = Math.max(x + 90, x + w - 122);
            ctx.method_25294(x, currentY + 4, headerEndX, currentY + 5, 0xFF4DDB8A);
            drawTextSmall(ctx, (isEnglish() ? "═ UNLOCKED  (" : "═ DÉVERROUILLÉS  (") + owned.size() + ")", x, currentY, 0xFF4DDB8A);
            currentY += 14;

            for (int i = 0; i < owned.size(); i++) {
                DressingItem item = owned.get(i);
                int col = i % cols;
                int row = i / cols;
                int sx = x + col * (s + gap);
                int sy = currentY + row * (s + gap);
                // Rows entirely above or below the viewport are skipped; partly visible rows are
                // drawn and clipped.
                if (sy + s < y || sy > y + h) continue;
                drawItemGridSlot(ctx, sx, sy, s, item, i, slotMouseX, slotMouseY);
            }
            currentY += ownedRows * (s + gap) + 8;
        }

        // Section VERROUILLÉS
        if (!locked.isEmpty()) {
            drawTextSmall(ctx, (isEnglish() ? "═ LOCKED  (" : "═ VERROUILLÉS  (") + locked.size() + ")", x, currentY, 0xFF664444);
            currentY += 14;

            for (int i = 0; i < locked.size(); i++) {
                DressingItem item = locked.get(i);
                int col = i % cols;
                int row = i / cols;
                int sx = x + col * (s + gap);
                int sy = currentY + row * (s + gap);
                if (sy + s < y || sy > y + h) continue;
                drawItemGridSlot(ctx, sx, sy, s, item, owned.size() + i, slotMouseX, slotMouseY);
            }
        }

        ctx.method_44380();

        // The track sits one pixel right of the grid, and its geometry is saved for the press and
        // drag handlers even when there is nothing to scroll.
        itemGridScrollbarX = x + w + 1;
        itemGridScrollbarY = y;
        itemGridScrollbarH = h;
        if (itemGridMaxScroll > 0) {
            // Thumb height is proportional to the visible fraction, minimum 14. With h = 132 and
            // total 144 that is 121, leaving 11 px of travel, so the thumb moves offset / 12 * 11
            // px.
            itemGridThumbH = Math.max(14, (int) Math.round(h * (h / (double) totalHeight)));
            int travel = Math.max(1, h - itemGridThumbH);
            itemGridThumbY = y + (int) Math.round((itemGridScrollOffset / (double) itemGridMaxScroll) * travel);
            boolean hoverTrack = isHovered(mx, my, itemGridScrollbarX - 2, y, 8, h);
            ctx.method_25294(itemGridScrollbarX, y, itemGridScrollbarX + 5, y + h, 0xFF0A1525);
            ctx.method_25294(itemGridScrollbarX, itemGridThumbY, itemGridScrollbarX + 5, itemGridThumbY + itemGridThumbH,
                    itemGridScrollbarDragging ? C_ACCENT : (hoverTrack ? 0xCC48DDF0 : C_ACCENT_DIM));
        } else {
            // With nothing to scroll, the thumb fills the track and any drag in progress is
            // cancelled.
            itemGridThumbY = y;
            itemGridThumbH = h;
            itemGridScrollbarDragging = false;
        }
    }

    /**
     * Any hovered cell becomes the preview-control target, but only owned cells become
     * hoveredItem, so locked items can be previewed but never toggled.
     */
    private void drawItemGridSlot(class_332 ctx, int x, int y, int s, DressingItem item, int index, int mx, int my) {
        boolean owned = item.isOwned();
        boolean hov = isHovered(mx, my, x, y, s, s);
        boolean equipped = manager.isItemEquipped(item);

        // Survol pour tooltip
        if (hov) {
            this.hoveredPreviewItem = item;
            this.hoveredPreviewX = x;
            this.hoveredPreviewY = y;
            this.hoveredItem = owned ? item : null;
        }

        // Couleur du cadre selon l'état
        int border;
        if (!owned) {
            border = hov ? 0xFF352020 : C_SLOT_BORDER;
        } else if (equipped) {
            border = hov ? C_SUCCESS : 0xFF1A4030;
        } else {
            border = hov ? C_ACCENT : C_SLOT_BORDER;
        }

        int bg = !owned ? C_LOCKED_BG : equipped ? 0xFF081808 : C_SLOT_BG;

        // Fond de la slot
        drawBorder(ctx, x - 1, y - 1, s + 2, s + 2, 1, border);
        ctx.method_25294(x, y, x + s, y + s, bg);

        // Rendu de l'item
        if (!owned) {
            // Verrouillé : item assombri + icône cadenas
            ctx.method_51422(0.4f, 0.4f, 0.4f, 1.0f);
            // Tints the shader colour to 40 % while a locked item is drawn, then restores white so
            // later drawing is unaffected.
            drawItemInSlot(ctx, item, x, y, s);
            ctx.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
            drawTextSmall(ctx, "🔒", x + s - 12, y + s - 12, 0xFF884444);
        } else {
            drawItemInSlot(ctx, item, x, y, s);
        }

        // Badge "équipé" en bas de la case
        if (equipped) {
            ctx.method_25294(x, y + s - 8, x + s, y + s, 0xBB0A2010);
            drawTextSmall(ctx, "EQ", x + 2, y + s - 7, C_SUCCESS);
        }

        // Ruban rareté (coin haut-gauche)
        ctx.method_25294(x, y, x + 3, y + 3, item.getRarity().color);

        // ── Play / Pause button for BATTLE_SOUND items ──
            if (item.getCategory() == DressingCategory.BATTLE_SOUND) {
                // 12 px control in the top-right corner; the click handler rebuilds this exact box
                // from hoveredPreviewX and hoveredPreviewY.
                int playSize = 12;
                int playX = x + s - playSize - 2;
                int playY = y + 2;
                boolean isPlaying = item.getItemId().equals(currentlyPlayingSound);

                int playBg = isPlaying ? 0xAA994444 : 0xAA4488DD;
                String playIcon = isPlaying ? "⏸" : "▶";

                if (isHovered(mx, my, playX, playY, playSize, playSize)) {
                    playBg = isPlaying ? 0xFFBB5555 : 0xFF5599EE;
                }

                ctx.method_25294(playX, playY, playX + playSize, playY + playSize, playBg);
                drawControlGlyphCentered(ctx, playIcon, playX, playY, playSize, 0xFFFFFFFF);
            } else if (supportsVisualPreview(item.getCategory())) {
                int eyeSize = 12;
                int eyeX = x + s - eyeSize - 2;
                int eyeY = y + 2;
                boolean selected = isSelectedVisualPreview(item);
                int eyeBg = selected ? 0xCC2ECC71 : 0xAA4B6EF5;
                if (isHovered(mx, my, eyeX, eyeY, eyeSize, eyeSize)) {
                    eyeBg = selected ? 0xFF39E47F : 0xFF6D89FF;
                }
                ctx.method_25294(eyeX, eyeY, eyeX + eyeSize, eyeY + eyeSize, eyeBg);
                drawControlGlyphCentered(ctx, "◉", eyeX, eyeY, eyeSize, 0xFFFFFFFF);
            }
    }

    /**
     * Offsets are clamped at 0, so a glyph wider or taller than the box starts at its edge instead
     * of spilling left or up.
     */
    private void drawControlGlyphCentered(class_332 ctx, String glyph, int x, int y, int size, int color) {
        int tw = field_22793.method_1727(glyph);
        int tx = x + Math.max(0, (size - tw) / 2);
        int ty = y + Math.max(0, (size - field_22793.field_2000) / 2);
        ctx.method_51433(field_22793, glyph, tx, ty, color, false);
    }


    // ─── Rendu des items ──────────────────────────────────────────────────────

    private void drawItemInSlot(class_332 ctx, DressingItem item, int x, int y, int s) {
        renderItemPreview(ctx, field_22793, item, x, y, s, animTick);
    }

    /**
     * Static so it can be called outside this screen with any text renderer. The first matching
     * branch decides the drawing: cubee_ textures, battle-sound chip, trainer sprite, geo hat,
     * model-data stack, dolphin, figurine models, else the name's first two letters.
     */
    public static void renderItemPreview(class_332 ctx, class_327 textRenderer, DressingItem item, int x, int y, int s, float animationTick) {
        boolean isSpeaker = item.getItemId().equalsIgnoreCase("onyx_speaker");
        // A placed speaker is drawn with a 30 % tint and a globe mark, and the tint is reset at
        // the end.
        boolean isPlaced = isSpeaker && SpeakerItemHandler.isPlacedInWorld(item.getItemId());

        if (isPlaced) {
            // Griser l'item si déposé dans le monde
            ctx.method_51422(0.3f, 0.3f, 0.3f, 1.0f);
        }

        ctx.method_25294(x + 2, y + 2, x + s - 2, y + s - 2, 0xFF0C1830);
        String id = item.getItemId();

        // Ids made only of digits count as model-data numbers.
        boolean isLegacy = id.matches("\\d+");
        boolean isVoltWings = id.equals("volt_wings");
        boolean isAsuraWings = id.equals("asura_wings");
        boolean isCubee = id.startsWith("cubee_");

        if (isCubee) {
            // "cubee_" is removed to find the texture: "cubee_fox" loads
            // textures/gui/pets/fox_cubee.png and caches it under "cubee_fox".
            String name = id.replace("cubee_", "");
            class_2960 tex = TEX_CACHE.computeIfAbsent("cubee_" + name,
                k -> class_2960.method_60655("velneza", "textures/gui/pets/" + name + "_cubee.png"));
            ctx.method_25291(tex, x + (s - 16) / 2, y + (s - 16) / 2, 100, 0.0F, 0.0F, 16, 16, 16, 16);
        } else if (item.getCategory() == DressingCategory.BATTLE_SOUND) {
            class_2960 tex = TEX_CACHE.computeIfAbsent("music_chip_texture",
                k -> class_2960.method_60655("velneza", "textures/item/music_chip.png"));
            ctx.method_25291(tex, x + (s - 20) / 2, y + (s - 20) / 2, 100, 0.0F, 0.0F, 20, 20, 20, 20);
        } else if (item.getCategory() == DressingCategory.TRAINER_SPRITE) {
            class_2960 tex = trainerSpriteTexture(id);
            ctx.method_25293(tex, x + 4, y + 4, s - 8, s - 8, 0.0F, 0.0F, 80, 80, 80, 80);
        } else {
            // Check if it's a Geo Hat first
            if (GeoHatRenderer.drawInGui(ctx, id, x, y, s)) {
                // Handled by Geo
            }
            // Rendu en item à CustomModelData pour les ids numériques, les ailes,
            // les couronnes et la catégorie TRAINER.
            else if (isLegacy || isVoltWings || isAsuraWings || id.startsWith("crown_") || item.getCategory() == DressingCategory.TRAINER) {
                // Named ids take fixed numbers from this table. Any other id is parsed as a
                // number; if parsing fails, TRAINER items get a shared fallback and everything
                // else gets 0.
                int cmd;
                if (isVoltWings) {
                    cmd = 2000001;
                } else if (isAsuraWings) {
                    cmd = 2100001;
                } else if (id.equals("dragon_dor")) {
                    cmd = 2400001;
                } else if (id.equals("void_walker")) {
                    cmd = 2400002;
                } else if (id.equals("phoenix_reborn")) {
                    cmd = 2400003;
                } else if (id.equals("ghost_specter")) {
                    cmd = 2400004;
                } else if (id.equals("crystal_storm")) {
                    cmd = 2400005;
                } else if (id.equals("crown_dark")) {
                    cmd = 2500001;
                } else if (id.equals("crown_light")) {
                    cmd = 2500002;
                } else if (id.equals("crown_rainbow")) {
                    cmd = 2500003;
                } else {
                    try { 
                        cmd = Integer.parseInt(id); 
                    } catch (NumberFormatException e) { 
                        // Repli pour la catégorie TRAINER
                        if (item.getCategory() == DressingCategory.TRAINER) {
                            cmd = 2400002; 
                        } else {
                            cmd = 0; 
                        }
                    }
                }

                // The first base item is used for BODY, for volt wings, or for numbers of 2000000
                // and above; everything else uses the second base item.
                boolean usePaper = (item.getCategory() == DressingCategory.BODY || isVoltWings || cmd >= 2000000);

                // The sign records the base item and Math.abs restores the number. For example, id
                // "123" in HAT gives key -123 and a stack whose model data is 123.
                int cacheKey = usePaper ? cmd : -cmd; 
                
                // Each key's stack is built once and reused every frame until the caches are
                // cleared.
                class_1799 stack = CMD_STACK_CACHE.computeIfAbsent(cacheKey, k -> {
                    class_1799 st = new class_1799(usePaper ? class_1802.field_8153 : class_1802.field_8330);
                    st.method_57379(class_9334.field_49637, 
                           new class_9280(Math.abs(k)));
                    return st;
                });

                ctx.method_51427(stack, x + (s - 16) / 2, y + (s - 16) / 2);
            } else {
                // Sinon c'est soit un modèle Bedrock, soit un item "fait à la main"
                if (id.equals("mini_dolphin")) {
                    drawDolphinInSlot(ctx, x, y, s, animationTick);
                } else if (id.startsWith("pokedoll_") || id.startsWith("cobblemon_")) {
                    // Rendu dynamique Bedrock pour les petites figurines
                    PetRenderer.drawGeoPetInGUI(ctx, id, x, y, s);
                } else {
                    // À défaut de modèle, on dessine les deux initiales.
                    String initials = item.getDisplayName().length() >= 2 ? item.getDisplayName().substring(0, 2).toUpperCase() : item.getDisplayName().toUpperCase();
                    // Uses the first two characters of the display name in upper case, or the
                    // whole name if it is shorter: "Halo Ring" shows "HA".
                    int tw = textRenderer.method_1727(initials);
                    ctx.method_51433(textRenderer, initials, x + (s - tw) / 2, y + (s - 8) / 2, item.getRarity().color, true);
                }
            }
        }

        // The tint must be restored before the globe is drawn, or the mark and everything after it
        // would stay dimmed.
        if (isPlaced) {
            ctx.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
            // Dessiner l'icône d'univers "🌐"
            ctx.method_51433(textRenderer, "🌐", x + 2, y + 2, 0xFFFFFFFF, false);
        }
    }

    private static void drawDolphinInSlot(class_332 ctx, int x, int y, int s, float animationTick) {
        // Nothing is drawn until the dolphin model is loaded.
        if (PetRenderer.dolphinModel == null) return;
        
        // The matrix push here is matched by the pop at the end, so the transforms below apply
        // only to this model.
        class_4587 matrices = ctx.method_51448();
        matrices.method_22903();
        
        // Ajuster la position et l'échelle pour le slot de 32px
        matrices.method_22904(x + s / 2.0, y + s / 2.0 + 4, 100);
        // Moves to the slot centre, 4 px lower, and raised to depth 100. It scales by 12, tilts
        // 20°, then spins animTick * 2 degrees modulo 360.
        matrices.method_22905(12f, 12f, 12f);
        
        // Légère inclinaison vers le joueur puis rotation continue
        matrices.method_22907(class_7833.field_40714.rotationDegrees(20f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees((animationTick * 2f) % 360f));
        
        class_4588 vertexConsumer = ctx.method_51450()
                .getBuffer(class_1921.method_23580(PetRenderer.DOLPHIN_TEXTURE));
        
        int pink = 0xFFFF69B4;
        PetRenderer.dolphinModel.method_2828(matrices, vertexConsumer, 15728880, class_4608.field_21444, pink);
        
        ctx.method_51452();
        matrices.method_22909();
    }

    private void drawLockedOverlay(class_332 ctx, int x, int y, int w, int h) {
        // Voile sombre
        ctx.method_25294(x, y, x + w, y + h, C_LOCKED_BG);

        // Icône centrale de cadenas (texte)
        String lock = "▣";
        int lw = field_22793.method_1727(lock);
        ctx.method_51439(field_22793, class_2561.method_43470(lock), x + (w - lw) / 2, y + h / 2 - 20, 0xFF772020, true);

        boolean isEn = isEnglish();
        String msg;
        // A positive required level is shown with the player's current level beneath it; otherwise
        // a generic locked message is shown.
        if (selectedCategory.globalLevelRequired > 0) {
            msg = isEn
                ? "Unlocked at Global Level " + selectedCategory.globalLevelRequired
                : "Débloqué au Niveau Global " + selectedCategory.globalLevelRequired;
        } else {
            msg = isEn ? "Category locked" : "Catégorie verrouillée";
        }

        int mw = field_22793.method_1727(msg);
        drawText(ctx, msg, x + (w - mw) / 2, y + h / 2 - 4, C_LOCKED_TEXT, true);

        // Indication du niveau actuel
        String curLvl = (isEn ? "Your global level: " : "Votre niveau global : ") + manager.getPlayerGlobalLevel();
        int cw = field_22793.method_1727(curLvl);
        drawText(ctx, curLvl, x + (w - cw) / 2, y + h / 2 + 12, C_TEXT_DIM, false);
    }

    private void drawDisabledOverlay(class_332 ctx, int x, int y, int w, int h) {
        ctx.method_25294(x, y, x + w, y + h, C_LOCKED_BG);

        String icon = "⊘";
        int iconWidth = field_22793.method_1727(icon);
        drawText(ctx, icon, x + (w - iconWidth) / 2, y + h / 2 - 24, C_ERROR, true);

        String title = isEnglish() ? "Category disabled" : "Catégorie désactivée";
        // Centred overlay: the icon 24 px above the middle, the title 6 px above, and the detail
        // 10 px below.
        drawText(ctx, title, x + (w - field_22793.method_1727(title)) / 2, y + h / 2 - 6, C_LOCKED_TEXT, true);

        String detail = isEnglish()
                ? "Temporarily hidden by VelneZa."
                : "Masquée temporairement par VelneZa.";
        drawText(ctx, detail, x + (w - field_22793.method_1727(detail)) / 2, y + h / 2 + 10, C_TEXT_DIM, false);
    }

    // ─── Pied de page ────────────────────────────────────────────────────────

    private void drawFooter(class_332 ctx, int mx, int my) {
        int x = panelX, y = panelY + PANEL_H - FOOTER_H, w = PANEL_W;

        // Fond description
        ctx.method_25296(x, y, x + w, y + FOOTER_H, C_BG, C_BG_ALT);
        ctx.method_25294(x, y, x + w, y + 1, C_SLOT_BORDER);

        // Instructions clavier
        boolean isEn = isEnglish();
        // Static hints only; the footer has no clickable parts.
        drawTextSmall(ctx, isEn ? "Click: equip — Scroll: scroll" : "Clic: équiper — Molette: scroller", x + 10, y + 10, C_TEXT_MUTED);

        // Indicateur ESC
        drawTextSmall(ctx, isEn ? "ESC: Close" : "ESC: Fermer", x + PANEL_W - 70, y + 10, C_TEXT_MUTED);
    }

    // ─── Tooltip des items ────────────────────────────────────────────────────

    private void drawItemTooltip(class_332 ctx, DressingItem item, int mx, int my) {
        // Lines are added in a fixed order: name, type, rarity, bound flag, ownership note,
        // description, author (defaulting to "Soon"), action hint, then control hint.
        List<class_2561> lines = new ArrayList<>();
        boolean owned = item.isOwned();
        // Unowned items use grey for the name and the rarity line.
        int mainColor = owned ? item.getRarity().color : 0xFF888888;

        // Nom
        lines.add(class_2561.method_43470(item.getDisplayName()).method_54663(mainColor));

        // Type de l'objet
        lines.add(class_2561.method_43469("velneza.item.type", item.getItemType()).method_54663(0xFFAAAAAA));

        // Rareté
        lines.add(class_2561.method_43470(item.getRarity().getLabel()).method_54663(applyAlpha(mainColor, 0xAA)));

        // Liée (Soulbound)
        if (!item.isTradable()) {
            lines.add(class_2561.method_43471("velneza.item.soulbound").method_54663(0xFFFFAA00));
        }

        // Espace
        lines.add(class_2561.method_43470(" "));

        // Etat de propriété
        if (!owned) {
            boolean isEn = isEnglish();
            String lockedMsg;
            // The ownership hint depends on the selected tab, not the item's category; the two
            // agree because the grid lists only the selected category.
            if (selectedCategory == DressingCategory.BATTLE_SOUND) {
                lockedMsg = isEn
                    ? "§cRequires corresponding 'Music Battle Chip' in backpack."
                    : "§cRequiert l'item 'Music Battle Chip' correspondant dans le sac à dos.";
            } else {
                lockedMsg = isEn
                    ? "§cYou do not own this cosmetic."
                    : "§cVous ne possédez pas ce cosmétique.";
            }
            lines.add(class_2561.method_43470(lockedMsg));
            lines.add(class_2561.method_43470(" "));
        }

        // Description
        lines.add(class_2561.method_43470(item.getDescription()).method_54663(C_TEXT_DIM));

        // Attribution d'auteur
        String authorName = (item.getAuthor() != null && !item.getAuthor().isEmpty()) ? item.getAuthor() : "Soon";
        lines.add(class_2561.method_43470(" "));
        lines.add(class_2561.method_43469("velneza.item.author", authorName).method_54663(0xFF888888));

        // Texte d'interaction selon l'etat
        boolean isEn = isEnglish();
        if (manager.isItemEquipped(item)) {
            lines.add(class_2561.method_43470(" "));
            lines.add(class_2561.method_43470(isEn ? "✔ Currently equipped — Click to unequip" : "✔ Actuellement équipé — Cliquer pour retirer").method_54663(C_SUCCESS));
        } else if (owned) {
            // An owned speaker placed in the world is shown as deployed instead of offering to
            // equip it.
            boolean isSpeaker = item.getItemId().equalsIgnoreCase("onyx_speaker");
            boolean isPlaced = isSpeaker && SpeakerItemHandler.isPlacedInWorld(item.getItemId());
            
            lines.add(class_2561.method_43470(" "));
            if (isPlaced) {
                lines.add(class_2561.method_43470(isEn ? "🌐 DEPLOYED IN WORLD" : "🌐 DÉPLOYÉ DANS LE MONDE").method_54663(0xFF888888));
                lines.add(class_2561.method_43470(isEn ? "§7(Retrieve it to re-equip)" : "§7(Récupérez-le pour le ré-équiper)").method_54663(0xFF666666));
            } else {
                lines.add(class_2561.method_43470(isEn ? "Click to equip" : "Cliquer pour équiper").method_54663(C_ACCENT));
            }
        }

        if (item.getCategory() == DressingCategory.BATTLE_SOUND) {
            lines.add(class_2561.method_43470(" "));
            lines.add(class_2561.method_43470(isEn ? "▶ Top-right: play / pause preview" : "▶ En haut à droite : écouter / pause").method_54663(C_ACCENT));
        } else if (item.getCategory() == DressingCategory.TRAINER_SPRITE) {
            lines.add(class_2561.method_43470(" "));
            lines.add(class_2561.method_43470(isEn ? "◉ Top-right: large sprite preview" : "◉ En haut à droite : aperçu agrandi").method_54663(C_ACCENT));
        } else if (supportsVisualPreview(item.getCategory())) {
            lines.add(class_2561.method_43470(" "));
            lines.add(class_2561.method_43470(isEn ? "◉ Top-right: preview without equipping" : "◉ En haut à droite : tester sans équiper").method_54663(C_ACCENT));
        }

        ctx.method_51434(field_22793, lines, mx, my);
    }

    // ─── Notification flottante ───────────────────────────────────────────────

    private void drawNotification(class_332 ctx) {
        if (notifTimer <= 0 || notifText == null) return;
        // Full opacity until the last 20 counts; at 10 counts left, alpha = 0.5 and the border
        // alpha is 127.
        float alpha = Math.min(1.0f, notifTimer / 20.0f);
        int color = applyAlpha(notifIsError ? C_ERROR : C_SUCCESS, (int)(alpha * 255));

        int nw = field_22793.method_1727(notifText) + 16;
        int nh = 18;
        // Centred horizontally, 28 px above the footer, over the bottom of the grid.
        int nx = panelX + (PANEL_W - nw) / 2;
        int ny = panelY + PANEL_H - FOOTER_H - 28;

        ctx.method_25294(nx, ny, nx + nw, ny + nh, applyAlpha(C_BG_ALT, (int)(alpha * 0xDD)));
        drawBorder(ctx, nx, ny, nw, nh, 1, color);
        drawText(ctx, notifText, nx + 8, ny + 5, color, false);
    }

    // ─── Gestion des clics et événements ─────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go straight to the base class.
        if (button != 0) return super.method_25402(mx, my, button);

        // While the search box has focus, a click inside it goes to the widgets. A click anywhere
        // else removes focus and is then handled as usual.
        if (searchField != null && searchField.method_1885()) {
            if (searchField.method_25405(mx, my)) return super.method_25402(mx, my, button);
            searchField.method_25365(false);
        }

        // The hit area is 9 px wide, starting 2 px left of the track. Pressing on the thumb starts
        // a drag; pressing elsewhere on the track jumps so the thumb centres on the pointer.
        if (itemGridMaxScroll > 0 && isHovered((int) mx, (int) my, itemGridScrollbarX - 2, itemGridScrollbarY, 9, itemGridScrollbarH)) {
            if (my >= itemGridThumbY && my <= itemGridThumbY + itemGridThumbH) {
                itemGridScrollbarDragging = true;
                itemGridScrollbarDragStartY = my;
                itemGridScrollbarDragStartOffset = itemGridScrollOffset;
            } else {
                int travel = Math.max(1, itemGridScrollbarH - itemGridThumbH);
                // Example with track 132, thumb 121 and max 12: a press 66 px down gives (66 -
                // 60.5) / 11 = 0.5, so the offset becomes 6.
                double ratio = (my - itemGridScrollbarY - itemGridThumbH / 2.0) / travel;
                itemGridScrollOffset = Math.max(0, Math.min(itemGridMaxScroll, (int) Math.round(ratio * itemGridMaxScroll)));
            }
            return true;
        }

        // ── 1. Clic sur les onglets du sidebar ──
        int sideX = panelX, sideY = panelY + HEADER_H;
        int tabH = 32;
        // A 32 px hit box with a 2 px step gap, giving the 34 px pitch drawSidebar uses.
        int tabY = sideY + 16 - sidebarScrollOffset;
        for (DressingCategory cat : getVisibleTabs()) {
            if (isHovered((int) mx, (int) my, sideX, tabY, SIDEBAR_W - 1, tabH)) {
                // Clicking the tab already selected does nothing except consume the click.
                if (selectedCategory != cat) {
                    clearVisualPreview();
                    selectedCategory = cat;
                    selectedEquipSlot = 0;
                    itemGridScrollOffset = 0;
                    hoveredItem = null;
                    hoveredPreviewItem = null;
                    if (searchField != null) searchField.method_1852("");
                    if (cat == DressingCategory.SKIN) {
                        fetchSkinData();
                    } else if (manager.isCategoryUnlocked(cat)) {
                        loadCategoryItems(cat);
                    }
                }
                return true;
            }
            tabY += tabH + 2;
        }

        // In a disabled category, any other left click only raises this notice, so skin and item
        // actions below are unreachable.
        if (!DressingCategoryPolicy.isEnabled(selectedCategory)) {
            showNotif(isEnglish()
                    ? "This cosmetic category is disabled by VelneZa."
                    : "Cette catégorie cosmétique est désactivée par VelneZa.", true);
            return true;
        }

        // ── 2. Clic dans la section SKIN ──
        if (selectedCategory == DressingCategory.SKIN && skinDataCache != null && field_22787.field_1724 != null) {
            // Row geometry repeats drawSkinContent: x = content + 8, rows 40 px apart from content
            // top + 24, width CONTENT_W - 17. Inside a row, the toggle is checked first, then the
            // right button, then the row body.
            String uuid = field_22787.field_1724.method_5845();
            int maxSlots = skinDataCache.has("maxSlots") ? skinDataCache.get("maxSlots").getAsInt() : 1;
            JsonObject skins = skinDataCache.has("skins") ? skinDataCache.getAsJsonObject("skins") : new JsonObject();
            
            int cx = panelX + SIDEBAR_W + 1;
            int cy = panelY + HEADER_H;
            int slotH = 36;
            int startY = cy + 24;
            
            for (int i = 0; i < maxSlots; i++) {
                int sx = cx + 8;
                int sy = startY + (i * (slotH + 4));
                int sw = CONTENT_W - 1 - 16;
                int sh = slotH;
                
                JsonObject data = skins.has(String.valueOf(i)) ? skins.getAsJsonObject(String.valueOf(i)) : null;
                boolean hasData = data != null && data.has("filepath") && !data.get("filepath").getAsString().isEmpty();
                
                int toggleW = 24;
                int btnW = 44;
                int btnX = sx + sw - btnW - 1;
                int btnY = sy + 1;
                int btnH = sh - 2;
                            // The toggle acts only on rows with data: an equipped row calls
                            // unequipSkins, otherwise equipSkin for this index. On success it
                            // notifies, forces a refetch past the throttle and invalidates the
                            // remote cache entry for the player.
                            if (isHovered((int) mx, (int) my, sx, sy, toggleW, sh) && hasData) {
                                boolean isEquipped = data.has("equipped") && data.get("equipped").getAsBoolean();
                                if (isEquipped) {
                                    SkinApiClient.getInstance().unequipSkins(uuid).thenAccept(success -> {
                                        if (success) {
                                            showNotif(isEnglish() ? "✔ Skin removed." : "✔ Skin retiré.", false);
                                            lastSkinFetch = 0;
                                            fetchSkinData();
                                            RemoteDressingCache.invalidate(field_22787.field_1724.method_5667());
                                        }
                                    });
                                } else {
                                    SkinApiClient.getInstance().equipSkin(uuid, i).thenAccept(success -> {
                                        if (success) {
                                            showNotif(isEnglish() ? "✔ Skin equipped." : "✔ Skin équipé.", false);
                                            lastSkinFetch = 0;
                                            fetchSkinData();
                                            RemoteDressingCache.invalidate(field_22787.field_1724.method_5667());
                                        }
                                    });
                                }
                                return true;
                            }
                
                if (isHovered((int) mx, (int) my, btnX, btnY, btnW, btnH)) {
                                    if (hasData) {
                                        // A copy of the index for the confirmation lambda, since
                                        // the loop variable changes.
                                        int slotIndex = i;
                                        field_22787.method_1507(new class_410(
                                            confirmed -> {
                                                if (confirmed) {
                                                    SkinApiClient.getInstance().deleteSkin(uuid, slotIndex).thenAccept(success -> {
                                                        if (success) {
                                                            showNotif(isEnglish() ? "✔ Skin deleted." : "✔ Skin supprimé.", false);
                                                            lastSkinFetch = 0;
                                                            fetchSkinData();
                                                        }
                                                    });
                                                }
                                                // Whether or not the player confirmed, this same
                                                // instance is shown again, so tab, slot and scroll
                                                // are kept.
                                                field_22787.method_1507(this);
                                            },
                                            class_2561.method_43470(isEnglish() ? "Delete this skin?" : "Supprimer ce skin ?"),
                                            class_2561.method_43470(isEnglish() ? "Are you sure you want to permanently delete this skin?" : "Êtes-vous sûr de vouloir supprimer définitivement ce skin ?")
                                        ));
                                    } else {
                        int slotIdx = i;
                        // The "generating" notice appears right away; the request's result
                        // replaces it later on the client thread.
                        showNotif(isEnglish() ? "§eGenerating code..." : "§eGénération du code...", false);
                        SkinApiClient.getInstance().requestUploadCode(uuid, slotIdx).thenAccept(result -> {
                            if (field_22787 != null) {
                                field_22787.execute(() -> {
                                    if (result != null && !result.isEmpty()) {
                                        // A result starting with "ERROR:" shows the text after
                                        // those six characters. Any other non-empty result is
                                        // passed to field_1774.method_1455 and reported to the
                                        // player as copied, while a null or empty result shows a
                                        // generic error.
                                        if (result.startsWith("ERROR:")) {
                                            String err = result.substring(6);
                                            showNotif("§c" + err, true);
                                        } else {
                                            field_22787.field_1774.method_1455(result);
                                            showNotif(isEnglish() ? "✔ Code " + result + " copied! Send it with PNG to Discord Bot." : "✔ Code " + result + " copié ! Envoyez-le avec le PNG au bot Discord.", false);
                                        }
                                    } else {
                                        showNotif(isEnglish() ? "✘ Error generating code." : "✘ Erreur lors de la génération.", true);
                                    }
                                });
                            }
                        });
                    }
                    return true;
                }
                
                // A click elsewhere on the row only selects it for the preview column and plays
                // the UI click sound inline.
                if (isHovered((int) mx, (int) my, sx, sy, sw, sh)) {
                    selectedSkinSlot = i;
                    if (field_22787 != null) {
                        field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
                    }
                    return true;
                }
            }
        }

        // ── 3. Clic dans la zone équipés ──
        // On permet les interactions sur les slots équipés si la catégorie est débloquée
        if (selectedCategory != DressingCategory.SKIN && manager.isCategoryUnlocked(selectedCategory)) {
            // These offsets must match drawContent and drawEquipSection: content x + 8, section y
            // + 6, and slots 12 px below the label, 46 px apart.
            int secX = panelX + SIDEBAR_W + 1 + 8;
            int secY = panelY + HEADER_H + 6;
            boolean auraRow = manager.isAuraRow(selectedCategory);
            int slots = auraRow ? manager.getAuraRowSlots() : manager.getActiveSlots(selectedCategory);
            int slotOffset = EQUIP_SLOT_SIZE + SLOT_GAP;

            for (int i = 0; i < slots; i++) {
                int sx = secX + (i * slotOffset);
                int sy = secY + 12;
                if (isHovered((int) mx, (int) my, sx, sy, EQUIP_SLOT_SIZE, EQUIP_SLOT_SIZE)) {
                    PlayerData.AuraSlot cell = auraRow ? manager.getAuraRowCell(i) : null;
                    DressingItem equipped = auraRow ? (cell == null ? null : cell.item()) : manager.getEquippedItem(selectedCategory, i);
                    // A second click on the selected, filled slot unequips it; any other slot
                    // click just selects. For the aura row, the cell's own category and slot are
                    // used instead of the tab.
                    if (selectedEquipSlot == i && equipped != null) {
                        manager.unequipSlot(auraRow ? cell.category() : selectedCategory,
                            auraRow ? cell.slot() : i,
                            () -> showNotif(isEnglish() ? "✔ " + equipped.getDisplayName() + " removed." : "✔ " + equipped.getDisplayName() + " retiré.", false),
                            err -> showNotif("✘ " + err, true));
                    } else {
                        selectedEquipSlot = i;
                        playUiClick();
                    }
                    return true;
                }
            }
        }

        // Uses the cell recorded in the last draw, so the control only reacts to a cell that was
        // visible and hovered.
        if (hoveredPreviewItem != null) {
            int s = ITEM_SLOT_SIZE;
            int controlSize = 12;
            int controlX = hoveredPreviewX + s - controlSize - 2;
            int controlY = hoveredPreviewY + 2;
            if (isHovered((int) mx, (int) my, controlX, controlY, controlSize, controlSize)) {
                if (hoveredPreviewItem.getCategory() == DressingCategory.BATTLE_SOUND) {
                    String playId = hoveredPreviewItem.getItemId();
                    // Clicking the sound that is playing stops it; clicking another sound starts
                    // it and becomes the playing id.
                    if (playId.equals(currentlyPlayingSound)) {
                        SoundManager.stopActions();
                        currentlyPlayingSound = null;
                    } else {
                        SoundManager.playById(playId, 1.0f, "ONE_SHOT", 0.0f, 0.0f);
                        currentlyPlayingSound = playId;
                    }
                    return true;
                }
                if (supportsVisualPreview(hoveredPreviewItem.getCategory())) {
                    if (isSelectedVisualPreview(hoveredPreviewItem)) {
                        clearVisualPreview();
                    } else {
                        // A trainer sprite previews only in the large panel, so the shared preview
                        // state is cleared; other categories are also pushed there for the
                        // character render.
                        selectedVisualPreview = hoveredPreviewItem;
                        if (hoveredPreviewItem.getCategory() == DressingCategory.TRAINER_SPRITE) {
                            DressingPreviewState.clear();
                        } else {
                            DressingPreviewState.set(hoveredPreviewItem);
                        }
                    }
                    playUiClick();
                    return true;
                }
            }
        }

        // ── 4. Clic sur un item de la grille (équiper / retirer) ──
        if (hoveredItem != null) {
            // Equipping or removing clears any temporary preview. wasEquipped is captured before
            // the call so the notice describes the action taken. In the aura row, the manager
            // picks the target slot from the item and the selected slot.
            clearVisualPreview();
            DressingItem itemToToggle = hoveredItem;
            boolean wasEquipped = manager.isItemEquipped(itemToToggle);

            int targetSlot = manager.isAuraRow(selectedCategory)
                    ? manager.auraTargetSlot(itemToToggle, selectedEquipSlot)
                    : selectedEquipSlot;

            manager.toggleItem(itemToToggle, targetSlot,
                () -> showNotif(isEnglish()
                    ? "✔ " + itemToToggle.getDisplayName() + (wasEquipped ? " removed." : " equipped.")
                    : "✔ " + itemToToggle.getDisplayName() + (wasEquipped ? " retiré." : " équipé."), false),
                err -> showNotif("✘ " + err, true));
            return true;
        }

        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // Wheel handling checks the sidebar first, then anywhere in the content area, at 12 px per
        // unit; a positive vAmount scrolls up.
        int contentX = panelX + SIDEBAR_W;
        int contentY = panelY + HEADER_H;

        // Scroll sidebar
        if (isHovered((int) mx, (int) my, panelX, contentY, SIDEBAR_W, CONTENT_H)) {
            int tabHeight = 34;
            int totalTabsHeight = getVisibleTabs().size() * tabHeight;
            // The same limit as drawSidebar: total - (212 - 20), written as total - CONTENT_H +
            // 20.
            int maxScroll = Math.max(0, totalTabsHeight - CONTENT_H + 20);
            sidebarScrollOffset = Math.max(0, Math.min(maxScroll, sidebarScrollOffset - (int) (vAmount * 12)));
            return true;
        }

        // Scroll grille
        if (isHovered((int) mx, (int) my, contentX, contentY, CONTENT_W, CONTENT_H)) {
            // Uses the max from the last grid draw, so wheeling over the equip section or an
            // overlay also scrolls the grid.
            itemGridScrollOffset = Math.max(0, Math.min(itemGridMaxScroll, itemGridScrollOffset - (int)(vAmount * 12)));
            return true;
        }

        return super.method_25401(mx, my, hAmount, vAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Absolute drag mapping: offset = start + dy * max / travel. With max 12 and travel 11,
        // dragging 5 px gives start + 5.45, rounded to start + 5.
        if (button == 0 && itemGridScrollbarDragging && itemGridMaxScroll > 0) {
            int travel = Math.max(1, itemGridScrollbarH - itemGridThumbH);
            double offsetDelta = (mouseY - itemGridScrollbarDragStartY) * itemGridMaxScroll / travel;
            itemGridScrollOffset = Math.max(0, Math.min(itemGridMaxScroll,
                    (int) Math.round(itemGridScrollbarDragStartOffset + offsetDelta)));
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a drag and consumes the event; other releases go to the
        // base class.
        if (button == 0 && itemGridScrollbarDragging) {
            itemGridScrollbarDragging = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // ESC goes through the same close path as the ✕ button, so the sound and cache cleanup
        // run.
        if (keyCode == 256) { // ESC
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // ─── Utilitaires de dessin ────────────────────────────────────────────────

    private void drawBorder(class_332 ctx, int x, int y, int w, int h, int thickness, int color) {
        // The four edges are drawn inside the box, with overlapping corners; callers pass x - 1
        // and s + 2 to frame a slot from outside.
        ctx.method_25294(x, y, x + w, y + thickness, color);
        ctx.method_25294(x, y + h - thickness, x + w, y + h, color);
        ctx.method_25294(x, y, x + thickness, y + h, color);
        ctx.method_25294(x + w - thickness, y, x + w, y + h, color);
    }

    private void drawText(class_332 ctx, String text, int x, int y, int color, boolean shadow) {
        ctx.method_51433(field_22793, text, x, y, color, shadow);
    }

    private void drawTextSmall(class_332 ctx, String text, int x, int y, int color) {
        // Texte sans ombre pour les labels secondaires
        ctx.method_51433(field_22793, text, x, y, color, false);
    }

    /**
     * Half-open bounds: the right and bottom edges are outside, so touching cells never share a
     * pixel.
     */
    private boolean isHovered(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Each ARGB channel is interpolated separately and truncated; halfway between alpha 0x00 and
     * 0x40 gives 0x20.
     */
    private static int lerpColor(int c1, int c2, float t) {
        int a1 = (c1 >> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        return ((int)(a1 + (a2 - a1) * t) << 24) | ((int)(r1 + (r2 - r1) * t) << 16)
             | ((int)(g1 + (g2 - g1) * t) << 8)  | (int)(b1 + (b2 - b1) * t);
    }

    /**
     * Replaces the alpha byte and keeps RGB; alpha is expected in 0–255.
     */
    private static int applyAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    // ─── Chargement des items depuis l'API ───────────────────────────────────

    private void loadCategoryItems(DressingCategory cat) {
        loadCategoryItems(cat, false);
    }

    private void loadCategoryItems(DressingCategory cat, boolean forceReload) {
        // Passes null as the second argument; every caller in this class goes through the
        // one-argument form, which never forces a reload.
        manager.loadItemsForCategory(cat, null, forceReload);
    }

    private void showNotif(String text, boolean error) {
        this.notifText = text;
        this.notifIsError = error;
        // The lifetime is measured in background draws, since drawNotification's timer is
        // decremented in method_25420.
        this.notifTimer = 60; // 60 frames
    }

    /** On ne veut PAS mettre le monde en pause quand le screen est ouvert. */
    @Override
    public boolean method_25421() { return false; }

    @Override
    public boolean method_25422() { return true; }

    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    /**
     * The search box is shown only where a grid is drawn: a non-SKIN category that is enabled and
     * unlocked.
     */
    private boolean isSearchVisible() {
        return selectedCategory != DressingCategory.SKIN
                && DressingCategoryPolicy.isEnabled(selectedCategory)
                && manager.isCategoryUnlocked(selectedCategory);
    }

    /**
     * Decomposes accents and drops combining marks, lower-cases, turns '_' and '-' into spaces,
     * trims and collapses spaces. "Épée_Dorée--X" becomes "epee doree x", and null becomes "".
     */
    private static String normalizeSearch(String raw) {
        String normalized = Normalizer.normalize(String.valueOf(raw == null ? "" : raw), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replace('-', ' ')
                .trim();
        return normalized.replaceAll("\\s+", " ");
    }
}
