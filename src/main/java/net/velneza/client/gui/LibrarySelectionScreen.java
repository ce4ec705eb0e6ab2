/*
 * Shows a modal picker over a parent screen: a search field and a scrollable list of SelectionItem
 * entries, plus category pills and a 3D skin preview when the title contains "skin". Each frame,
 * the render method draws the parent first, then the dark overlay and glass panel at a raised
 * depth. It then refreshes the filtered list through updateFilteredItems and draws the rows at the
 * smoothed scroll offset. The click handler recomputes the same pill and row geometry to map the
 * mouse back to an item, so layout numbers must change in both places. Confirming by the select
 * button or by a double click hands the chosen value to the callback and reopens the parent.
 */
package net.velneza.client.gui;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_490;

public class LibrarySelectionScreen extends class_437 {
    /**
     * Screen that is drawn underneath this one each frame and reopened on cancel, close or
     * confirm.
     */
    private final class_437 parent;
    private final String titleText;
    private final List<SelectionItem> items;
    /**
     * Receives the chosen id, or the typed search text for the manual entry, exactly once per
     * confirmation.
     */
    private final Consumer<String> callback;

    private int guiW, guiH, x, y;

    private class_342 searchField;

    /**
     * Immutable list entry; the lowercase copies are made once here so filtering each frame does
     * not lowercase every string again.
     */
    public static class SelectionItem {
        public final String id;
        public final String name;
        public final String description;
        // Pre-computed lowercase strings for fast search matching
        public final String idLower;
        public final String nameLower;
        public final String descLower;

        public SelectionItem(String id, String name, String description) {
            this.id = id;
            this.name = name;
            // A null description becomes "" so the search, the category matching and the row
            // truncation can call string methods on it; id and name are lowercased directly, so
            // they must not be null.
            this.description = description != null ? description : "";
            this.idLower = this.id.toLowerCase();
            this.nameLower = this.name.toLowerCase();
            this.descLower = this.description.toLowerCase();
        }
    }

    /**
     * Drawn position of the list; it eases toward targetScrollOffset, which wheel input changes
     * and the render method caps at the list's maximum.
     */
    private float scrollOffset = 0f;
    private float targetScrollOffset = 0f;
    private SelectionItem selectedItem = null;
    /**
     * Time of the last click that selected an item, used to detect a second click on the same row
     * within 250 ms.
     */
    private long lastClickTime = 0;
    private ArenaModernButton selectButton;
    /**
     * Built on the first preview frame and reused afterwards, with only its skin fields rewritten
     * to follow the selection.
     */
    private NpcRenderer.FakePlayerEntity cachedPreviewEntity = null;
    
    // Category filter system
    private String selectedCategory = "Tous";
    /**
     * Draw order and hit-test order of the pills; "Tous" is also the value that turns category
     * filtering off in matchesCategory.
     */
    private static final String[] CATEGORIES = {"Tous", "Men", "Women", "Rocket", "Trainer", "Autre"};

    // Cached filter results, recomputed only when query or category change
    private final List<SelectionItem> filteredItems = new ArrayList<>();
    /**
     * Both stay null until the first call to updateFilteredItems, which forces that first call to
     * build the list.
     */
    private String lastQuery = null;
    private String lastCategory = null;

    // Character 3D model spin parameters
    private float previewRotation = 0f;

    public LibrarySelectionScreen(class_437 parent, String titleText, List<SelectionItem> items, Consumer<String> callback) {
        super(class_2561.method_43470(titleText));
        this.parent = parent;
        this.titleText = titleText;
        this.items = items;
        this.callback = callback;
    }

    @Override
    protected void method_25426() {
        // Layout mode comes from the title text, case-insensitively; a title such as "Choose Skin"
        // gives the wide 520 px panel with the preview column.
        boolean isSkinPicker = titleText.toLowerCase().contains("skin");
        boolean isTypePicker = titleText.toLowerCase().contains("type");
        boolean isEn = LanguageUtil.isEnglish();
        
        guiW = isSkinPicker ? 520 : 380;
        guiH = 320;
        // Centers the panel; on a 854 px wide window the skin picker starts at x = (854 - 520) / 2
        // = 167.
        x = (this.field_22789 - guiW) / 2;
        y = (this.field_22790 - guiH) / 2;

        // Search field
        int searchW = isSkinPicker ? 290 : guiW - 40;
        // The field is added with method_25429 rather than method_37063, and the render method
        // draws it explicitly after the glass panel so it appears on top of it.
        this.searchField = new class_342(this.field_22793, x + 20, y + 42, searchW, 20, class_2561.method_43470("Rechercher..."));
        String placeholder;
        // A title containing both "type" and "skin" gets the type placeholder, because the type
        // check comes first.
        if (isTypePicker) {
            placeholder = isEn ? "🔍 Search a type..." : "🔍 Rechercher un type...";
        } else if (isSkinPicker) {
            placeholder = isEn ? "🔍 Search a skin..." : "🔍 Rechercher un skin...";
        } else {
            placeholder = isEn ? "🔍 Search..." : "🔍 Rechercher...";
        }
        this.searchField.method_47404(class_2561.method_43470(placeholder));
        this.searchField.method_1880(64);
        this.method_25429(this.searchField);

        // Cancel Button
        this.method_37063(new ArenaModernButton(
            x + 20, y + guiH - 32, 100, 22,
            class_2561.method_43470(isEn ? "Cancel" : "Annuler"),
            button -> {
                if (this.field_22787 != null) {
                    this.field_22787.method_1507(parent);
                }
            },
            2));

        // Select Button
        int selectBtnX = isSkinPicker ? x + 180 : x + guiW - 140;
        int selectBtnW = isSkinPicker ? 130 : 120;
        this.selectButton = new ArenaModernButton(
            selectBtnX, y + guiH - 32, selectBtnW, 22,
            class_2561.method_43470(isEn ? "✔ Select" : "✔ Sélectionner"),
            button -> {
                if (this.selectedItem != null) {
                    String valueToPass = this.selectedItem.id;
                    // For the manual entry, the trimmed search text is passed instead of the id;
                    // if that text is empty, the sentinel id itself is passed.
                    if ("MANUAL_CUSTOM_INPUT".equals(this.selectedItem.id)) {
                        String query = this.searchField.method_1882().trim();
                        if (!query.isEmpty()) {
                            valueToPass = query;
                        }
                    }
                    callback.accept(valueToPass);
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(parent);
                    }
                }
            },
            0);
        
        // Disabled until something is picked; the render method and the click handler keep this
        // flag in step afterwards.
        this.selectButton.field_22763 = (this.selectedItem != null);
        this.method_37063(selectButton);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves 24 px, and a positive amount scrolls up. With target 40 and amount
        // -1 the target becomes 64. Only the lower bound of 0 is applied here; the upper bound is
        // applied in the render method.
        this.targetScrollOffset = Math.max(0, this.targetScrollOffset - (float) verticalAmount * 24f);
        return true;
    }

    private void updateFilteredItems() {
        // The query is lowercased and trimmed so it can be compared against the lowercase copies
        // in each item.
        String query = searchField != null ? searchField.method_1882().toLowerCase().trim() : "";
        String category = selectedCategory != null ? selectedCategory : "Tous";

        // Skips rebuilding when neither the query nor the category changed since the last run;
        // edits to the items list alone do not trigger a rebuild.
        if (lastQuery != null && lastQuery.equals(query) && 
            lastCategory != null && lastCategory.equals(category)) {
            return; // Cache match: skip iteration
        }

        lastQuery = query;
        lastCategory = category;
        this.filteredItems.clear();

        boolean isSkinPicker = titleText.toLowerCase().contains("skin");

        for (SelectionItem item : this.items) {
            // The manual custom input entry is always kept regardless of search query
            if ("MANUAL_CUSTOM_INPUT".equals(item.id)) {
                filteredItems.add(item);
                continue;
            }

            // Match textual query
            boolean matchesSearch = item.idLower.contains(query) || 
                                    item.nameLower.contains(query) ||
                                    item.descLower.contains(query);

            // Match category
            boolean matchesCat = true;
            // Categories only filter the skin picker; other pickers never show pills, so their
            // category stays "Tous".
            if (isSkinPicker) {
                matchesCat = matchesCategory(item, category);
            }

            if (matchesSearch && matchesCat) {
                filteredItems.add(item);
            }
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // 1. Proper Depth separation
        if (this.parent != null) {
            // The parent is drawn with the mouse far off-screen so none of its elements show a
            // hover state under the modal.
            this.parent.method_25394(ctx, -1000, -1000, delta); // parent fully visible
            ctx.method_51452(); // isolate depth buffer
        }
        
        // Scrim over parent with raised Z depth so the modal draws above it
        ctx.method_51448().method_22903();
        // Everything after this is shifted 400 along Z so it draws above the parent; the matching
        // pop is at the end of the method.
        ctx.method_51448().method_46416(0, 0, 400);
        if (this.parent != null) {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE060A14); // semi-transparent dark
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080D1A); // fully opaque deep focus
        }
        ctx.method_51452(); // isolate local layer

        previewRotation += delta * 1.2f;
        // Moves a quarter of the remaining distance each frame. From 0 toward 64 it goes 16, 28,
        // 37 and so on, and it snaps to the target once within 0.1 so it stops creeping.
        this.scrollOffset = class_3532.method_16439(0.25f, this.scrollOffset, this.targetScrollOffset);
        if (Math.abs(this.scrollOffset - this.targetScrollOffset) < 0.1f) {
            this.scrollOffset = this.targetScrollOffset;
        }

        // Glassmorphic container
        ModernRenderer.drawGlassRect(ctx, x, y, guiW, guiH, 14, 0xF20B1019);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, guiW, guiH, 14, 0x00000000, 0x3038BDF8, 1);

        boolean isEn = LanguageUtil.isEnglish();
        boolean isSkinPicker = titleText.toLowerCase().contains("skin");
        boolean isTypePicker = titleText.toLowerCase().contains("type");

        // Header label
        ctx.method_25303(this.field_22793, "§6✨ §f§l" + titleText.toUpperCase(), x + 20, y + 14, 0xFFFFFFFF);
        
        int countX = x + guiW - 120;
        ctx.method_51433(this.field_22793, "§8" + filteredItems.size() + (isEn ? " items" : " éléments"), countX, y + 16, 0xFF94A3B8, false);

        // Info Button ⓘ
        int infoX = x + guiW - 32;
        int infoY = y + 13;
        int infoSize = 14;
        boolean infoHovered = mx >= infoX && mx <= infoX + infoSize && my >= infoY && my <= infoY + infoSize;
        ModernRenderer.drawRoundedRectWithBorder(ctx, infoX, infoY, infoSize, infoSize, 7, 
            infoHovered ? 0x4038BDF8 : 0x20142036, infoHovered ? 0xFF38BDF8 : 0x5038BDF8, 1);
        ctx.method_25300(this.field_22793, "i", infoX + infoSize / 2, infoY + 3, infoHovered ? 0xFF38BDF8 : 0xFF94A3B8);

        // Select button validation refresh
        if (this.selectButton != null) {
            // Re-evaluated every frame so the button's enabled state follows any change to
            // selectedItem.
            this.selectButton.field_22763 = (this.selectedItem != null);
        }

        // Draw Search Field
        this.searchField.method_25394(ctx, mx, my, delta);

        // Compute filtered list using cache
        updateFilteredItems();

        // Render Category Pills if Skin Picker
        if (isSkinPicker) {
            int currentX = x + 20;
            
            // Calculate total text width and padding to fill exactly 290px
            int totalTextWidth = 0;
            for (String cat : CATEGORIES) {
                totalTextWidth += this.field_22793.method_1727(cat);
            }
            // Splits the spare width evenly as left and right padding for the six pills, using
            // integer division. For example, if the labels measure 150 px together, padPerTab =
            // 140 / 12 = 11, so each pill is its text width plus 22.
            int padPerTab = (290 - totalTextWidth) / (CATEGORIES.length * 2);

            for (String cat : CATEGORIES) {
                int textW = this.field_22793.method_1727(cat);
                int tabW = textW + 2 * padPerTab; 
                int tabH = 16;
                int tabY = y + 68;

                boolean isSelected = selectedCategory.equals(cat);
                boolean hovered = mx >= currentX && mx <= currentX + tabW && my >= tabY && my <= tabY + tabH;

                int bgColor = isSelected ? 0x4038BDF8 : (hovered ? 0x25FFFFFF : 0x14FFFFFF);
                int borderColor = isSelected ? 0xFF38BDF8 : (hovered ? 0x4038BDF8 : 0x1AFFFFFF);

                ModernRenderer.drawRoundedRectWithBorder(ctx, currentX, tabY, tabW, tabH, 4, bgColor, borderColor, 1);
                ctx.method_51433(this.field_22793, cat, currentX + padPerTab, tabY + 4, isSelected ? 0xFFFFD700 : 0xFFCBD5E1, false);

                // The 2 px step adds a gap between pills; the click handler uses the same gap.
                currentX += tabW + 2;
            }
        }

        // Items List Container
        int listY = isSkinPicker ? y + 90 : y + 70;
        int listH = isSkinPicker ? guiH - 130 : guiH - 110;
        int listW = isSkinPicker ? 290 : guiW - 40;

        // Rows sit on a 32 px pitch with 28 px drawn height. For example, 12 items give 384 px;
        // against the skin picker's 190 px list, the scroll cap is 194.
        int totalHeight = filteredItems.size() * 32;
        float maxScroll = Math.max(0, totalHeight - listH);
        // Pulls the target back when the filtered list shrinks, such as after typing, so the list
        // cannot stay scrolled past its end.
        if (this.targetScrollOffset > maxScroll) this.targetScrollOffset = maxScroll;

        // Bounds drawing to the list rectangle until the matching call after the loop, so partly
        // visible rows are cut at the edges.
        ctx.method_44379(x + 20, listY, x + 20 + listW, listY + listH);

        int offset = 0;
        for (SelectionItem item : filteredItems) {
            int itemY = listY + offset - (int) scrollOffset;
            // Only rows overlapping the list area are drawn, but offset still advances for every
            // row so the positions stay correct.
            if (itemY + 30 >= listY && itemY <= listY + listH) {
                boolean hovered = mx >= x + 20 && mx <= x + 20 + listW && my >= itemY && my <= itemY + 28;
                boolean selected = (selectedItem != null && selectedItem.id.equals(item.id));

                int bg = selected ? 0x4038BDF8 : (hovered ? 0x24FFFFFF : 0x14FFFFFF);
                int border = selected ? 0xFF38BDF8 : (hovered ? 0x4038BDF8 : 0x1AFFFFFF);

                ModernRenderer.drawRoundedRectWithBorder(ctx, x + 20, itemY, listW, 28, 6, bg, border, 1);

                // Item Title (Marquee scroll if name is too long)
                String nameMarquee = QuestManager.getMarqueeText(item.name, 160, this.field_22793);
                ctx.method_51433(this.field_22793, "§f" + nameMarquee, x + 28, itemY + 5, 0xFFFFFFFF, false);
                
                // Item Description
                String desc = item.description;
                // Keeps descriptions to at most 38 characters; a 50-character description becomes
                // its first 35 characters followed by "...".
                if (desc.length() > 38) {
                    desc = desc.substring(0, 35) + "...";
                }
                ctx.method_51433(this.field_22793, "§8" + desc, x + 28, itemY + 16, 0xFF94A3B8, false);
            }
            offset += 32;
        }

        ctx.method_44380();

        // 3D Rendering Preview Panel on the Right for Skins
        if (isSkinPicker) {
            int px = x + 325;
            int py = y + 42;
            int pw = 175;
            int ph = 240;

            ModernRenderer.drawGlassRect(ctx, px, py, pw, ph, 10, 0x1AFFFFFF);
            ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, pw, ph, 10, 0x00000000, 0x3038BDF8, 1);

            ctx.method_25300(this.field_22793, "§6✦ APERÇU 3D ✦", px + pw / 2, py + 10, 0xFFFFD700);

            // The preview needs a selection and both client fields set; otherwise the placeholder
            // text is shown.
            if (selectedItem != null && this.field_22787 != null && this.field_22787.field_1687 != null) {
                if (cachedPreviewEntity == null) {
                    NpcData npcData = new NpcData("preview");
                    npcData.name = "Preview";
                    npcData.displayName = "Preview";
                    npcData.skinMode = "upload";
                    npcData.skinUrl = selectedItem.id;
                    npcData.calculatedSkinUrl = selectedItem.id;
                    
                    // A random UUID is used for the profile; the skin comes from the npcData URL
                    // fields, which hold the selected item's id.
                    cachedPreviewEntity = new NpcRenderer.FakePlayerEntity(this.field_22787.field_1687, new GameProfile(UUID.randomUUID(), "Preview"), npcData);
                } else {
                    cachedPreviewEntity.npcData.skinUrl = selectedItem.id;
                    cachedPreviewEntity.npcData.calculatedSkinUrl = selectedItem.id;
                }

                int charX = px + pw / 2;
                // The model stands 30 px above the bottom of the panel inside a 70 px wide box.
                // The look offsets are measured from a point 90 px above its feet to the mouse.
                int charY = py + ph - 30;
                int scale = 70;

                // Draw the preview entity inside the panel, looking towards the mouse
                class_490.method_2486(
                    ctx, 
                    charX - 35, 
                    charY - 130, 
                    charX + 35, 
                    charY, 
                    scale, 
                    0.0625f, 
                    charX - mx, 
                    charY - 90 - my, 
                    cachedPreviewEntity
                );

                String nameMarquee = QuestManager.getMarqueeText(selectedItem.name, pw - 20, this.field_22793);
                ctx.method_25300(this.field_22793, "§f§l" + nameMarquee, px + pw / 2, py + ph - 20, 0xFFFFFFFF);
            } else {
                ctx.method_25300(this.field_22793, "§8Sélectionnez un skin", px + pw / 2, py + ph / 2 - 4, 0xFF64748B);
            }
        }

        // Buttons are drawn by the superclass after the list and preview, so they sit on top of
        // them.
        super.method_25394(ctx, mx, my, delta);

        // Custom Info Tooltips
        if (infoHovered) {
            List<class_2561> infoTooltip = new ArrayList<>();
            if (isTypePicker) {
                infoTooltip.add(class_2561.method_43470(isEn ? "§6✦ Gym Type Selection" : "§6✦ Sélection du Type d'Arène"));
                infoTooltip.add(class_2561.method_43470(isEn ? "§fSets the elemental specialty of the Gym." : "§fDéfinit la spécialité élémentaire de l'arène."));
                infoTooltip.add(class_2561.method_43470(isEn ? "§b• None/All : §fNeutral gym with no type restriction." : "§b• None/All : §fArène neutre sans restriction de type."));
                infoTooltip.add(class_2561.method_43470(isEn ? "§b• Elemental types : §fCustomizes crest, arena visual theme" : "§b• Types élémentaires : §fAssocie un blason, personnalise les décors"));
                infoTooltip.add(class_2561.method_43470(isEn ? "  §fand recommended trainer teams." : "  §fet les recommandations d'équipes."));
            } else if (isSkinPicker) {
                infoTooltip.add(class_2561.method_43470(isEn ? "§6✦ Model & Skin Library" : "§6✦ Bibliothèque de Skins & Modèles"));
                infoTooltip.add(class_2561.method_43470(isEn ? "§fSelect a skin or model for your NPC or character." : "§fChoisissez une apparence pour votre PNJ ou personnage."));
            } else {
                infoTooltip.add(class_2561.method_43470(isEn ? "§6✦ Selection Library" : "§6✦ Bibliothèque de sélection"));
                infoTooltip.add(class_2561.method_43470(isEn ? "§fPick an item to apply it to your configuration." : "§fChoisissez un élément pour l'appliquer à votre configuration."));
            }
            ctx.method_51434(this.field_22793, infoTooltip, mx, my);
        }

        // Must stay paired with the push near the top; any early return between them would leave
        // the 400 Z shift applied.
        ctx.method_51452(); // isolate local 400 Z changes
        ctx.method_51448().method_22909();
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The search field gets the first chance at a click and takes focus when it accepts it.
        if (this.searchField.method_25402(mx, my, button)) {
            this.method_25395(this.searchField);
            return true;
        }

        boolean isSkinPicker = titleText.toLowerCase().contains("skin");

        // Category pills click handling
        if (isSkinPicker) {
            int currentX = x + 20;
            int totalTextWidth = 0;
            for (String cat : CATEGORIES) {
                totalTextWidth += this.field_22793.method_1727(cat);
            }
            // Repeats the render method's pill layout exactly, so a click maps to the same pill
            // that is drawn under the mouse.
            int padPerTab = (290 - totalTextWidth) / (CATEGORIES.length * 2);

            int tabY = y + 68;
            int tabH = 16;

            for (String cat : CATEGORIES) {
                int textW = this.field_22793.method_1727(cat);
                int tabW = textW + 2 * padPerTab;
                
                if (mx >= currentX && mx <= currentX + tabW && my >= tabY && my <= tabY + tabH) {
                    if (!selectedCategory.equals(cat)) {
                        selectedCategory = cat;
                        // Changing category also resets both scroll values, so the new list starts
                        // at its top without easing.
                        this.targetScrollOffset = 0;
                        this.scrollOffset = 0;
                        playClickSound();
                    }
                    return true;
                }
                currentX += tabW + 2;
            }
        }

        int listY = isSkinPicker ? y + 90 : y + 70;
        int listH = isSkinPicker ? guiH - 130 : guiH - 110;
        int listW = isSkinPicker ? 290 : guiW - 40;

        // Rows are hit-tested with the drawn scrollOffset rather than the target, so a click lands
        // on the row shown under the mouse.
        if (mx >= x + 20 && mx <= x + 20 + listW && my >= listY && my <= listY + listH) {
            int offset = 0;
            for (SelectionItem item : filteredItems) {
                int itemY = listY + offset - (int) scrollOffset;
                if (my >= itemY && my <= itemY + 28) {
                    long now = System.currentTimeMillis();
                    // A double click is a second click on the same item object within 250 ms;
                    // clicking a different row within that time only moves the selection.
                    if (selectedItem == item && now - lastClickTime < 250) {
                        // Double click -> confirm and close
                        String valueToPass = item.id;
                        if ("MANUAL_CUSTOM_INPUT".equals(item.id)) {
                            String query = this.searchField.method_1882().trim();
                            if (!query.isEmpty()) {
                                valueToPass = query;
                            }
                        }
                        callback.accept(valueToPass);
                        if (this.field_22787 != null) {
                            this.field_22787.method_1507(parent);
                        }
                        playClickSound();
                        return true;
                    }
                    // A single click selects the item, enables the select button and starts the
                    // double-click window.
                    selectedItem = item;
                    if (this.selectButton != null) this.selectButton.field_22763 = true;
                    lastClickTime = now;
                    playClickSound();
                    return true;
                }
                offset += 32;
            }
        }

        // Clicks outside the field, the pills and the rows fall through to the superclass, which
        // reaches the buttons.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys go to the search field first; only keys it declines reach the superclass.
        if (this.searchField.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.searchField.method_25400(chr, modifiers)) {
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    private boolean matchesCategory(SelectionItem item, String cat) {
        if ("Tous".equals(cat)) return true;
        
        // Use pre-calculated lowercase strings
        String idLower = item.idLower;
        String nameLower = item.nameLower;
        String descLower = item.descLower;

        switch (cat) {
            case "Men":
                // "women" contains "men", so Men must exclude items that mention women; an item
                // named "Women Trainer" fails this check but passes Women and Trainer.
                boolean hasMen = idLower.contains("men") || nameLower.contains("men") || descLower.contains("men");
                boolean hasWomen = idLower.contains("women") || nameLower.contains("women") || descLower.contains("women");
                return hasMen && !hasWomen;
            case "Women":
                return idLower.contains("women") || nameLower.contains("women") || descLower.contains("women");
            case "Rocket":
                return idLower.contains("rocket") || nameLower.contains("rocket") || descLower.contains("rocket");
            case "Trainer":
                return idLower.contains("trainer") || nameLower.contains("trainer") || descLower.contains("trainer");
            // Autre collects items that match none of the four other categories. An item
            // mentioning both "rocket" and "trainer" appears under Rocket and under Trainer, but
            // not here.
            case "Autre":
                boolean isWomen = idLower.contains("women") || nameLower.contains("women") || descLower.contains("women");
                boolean isMen = (idLower.contains("men") || nameLower.contains("men") || descLower.contains("men")) && !isWomen;
                boolean isRocket = idLower.contains("rocket") || nameLower.contains("rocket") || descLower.contains("rocket");
                boolean isTrainer = idLower.contains("trainer") || nameLower.contains("trainer") || descLower.contains("trainer");
                return !isWomen && !isMen && !isRocket && !isTrainer;
            // Any category name not listed here lets every item through.
            default:
                return true;
        }
    }

    private void playClickSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(
                class_1109.method_47978(class_3417.field_15015, 1.0F));
        }
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            // Closing behaves like the cancel button and returns to the parent.
            this.field_22787.method_1507(parent);
        }
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Background is drawn in the render method so the parent pass does not overwrite it
    }
}
