/*
 * Shows a management panel for head-event categories and head spawn points, with three tabs, a
 * list box and a row of shared buttons at the bottom. Each init pass clears the widgets and builds
 * them again for the current tab, so tab, filter and toggle changes call init again instead of
 * editing widgets in place. Category and point lists are filled by asynchronous HeadEventApi
 * callbacks. A revision counter drops results from requests that a newer one has replaced, and
 * every create, delete or reassign ends with a forced reload. Render, scroll and click each work
 * out the same panel geometry from the window size, so row positions match between drawing and
 * hit-testing.
 */
package net.velneza.headevent.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.headevent.HeadEventApi;
import net.velneza.headevent.HeadEventEditMode;
import net.velneza.headevent.HeadPlacement;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class HeadPlacementConfigScreen extends class_437 {
    /**
     * Tab ids compared against currentTab. TAB_CATEGORIES and TAB_BY_WILD both draw the category
     * table and share categoriesScrollOffset, while TAB_HEADS_ASSIGN draws the point table.
     */
    private static final int TAB_CATEGORIES = 0;
    private static final int TAB_BY_WILD = 1;
    private static final int TAB_HEADS_ASSIGN = 2;

    /**
     * Screen shown again when this one closes; method_25419 switches back to it.
     */
    private final class_437 parent;
    private int currentTab = TAB_CATEGORIES;

    /**
     * Replaced as a whole by the category callback in loadData. Row indices used by selection and
     * by the assign target point into whatever order fetchCategories delivered.
     */
    private final List<HeadEventApi.Category> categories = new ArrayList<>();
    /**
     * Row index set by clicks in the category table. After a reload it is pulled back to the last
     * row, or to 0 when the list is empty.
     */
    private int selectedCategoryIndex = 0;
    private int categoriesScrollOffset = 0;

    private final List<HeadEventApi.Point> points = new ArrayList<>();
    /**
     * -1 means no head is selected. It indexes the list returned by getFilteredPoints rather than
     * points itself, so every button checks it against the filtered size first.
     */
    private int selectedPointIndex = -1;
    private boolean showOnlyActiveCategoryPoints = false;
    private int pointsScrollOffset = 0;
    /**
     * Index into categories for the Assign target. It is cycled by its button and clamped wherever
     * it is read, because a reload can shrink the list.
     */
    private int targetAssignCategoryIndex = 0;
    /**
     * Stops the loadData call at the end of every init pass from fetching again; refreshData
     * clears it to force a new fetch.
     */
    private boolean dataLoaded = false;
    /**
     * Raised once per fetch. Each callback keeps the value from its own request and discards its
     * results if a newer fetch has started since.
     */
    private long dataRevision = 0L;
    /**
     * Holds one of the By Wild filter keys. "ALL" skips filtering; the other keys are matched as a
     * case-insensitive substring of a category's instanceType.
     */
    private String wildFilter = "ALL";

    private class_342 newCategoryField;
    /**
     * Index into INSTANCE_PRESETS for the next created category. Because it is a field, it
     * survives init passes and the button label stays in step with it.
     */
    private int newCategoryInstanceIndex = 0;
    private static final String[] INSTANCE_PRESETS = {"Wild", "Spawn", "Safari", "Hideout"};

    /**
     * The title text goes to the superclass, and the parent is kept so closing can return to it.
     */
    public HeadPlacementConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Head Hunt Edit Manager"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Init runs again on every tab or filter change, so the old widgets must be removed first,
        // or each pass would stack duplicate buttons on top of the previous ones.
        this.method_37067();
        boolean en = LanguageUtil.isEnglish();

        // The panel is capped at 540x360 and keeps a 10px margin on each side in smaller windows.
        // For a 400x300 window: panelW = min(540, 380) = 380, panelH = 280, panelX = 10, panelY =
        // 10, and tabW = (380 - 32) / 3 = 116.
        int panelW = Math.min(540, this.field_22789 - 20);
        int panelH = Math.min(360, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        // Top Tabs
        int tabW = (panelW - 32) / 3;
        // The label, and its highlight for the current tab, is fixed when the button is built,
        // which is why switchTab has to rebuild the screen to move the highlight.
        this.method_37063(class_4185.method_46430(class_2561.method_43470((this.currentTab == TAB_CATEGORIES ? "§b§l" : "§7") + (en ? "Categories" : "Catégories")), b -> switchTab(TAB_CATEGORIES))
                .method_46434(panelX + 16, panelY + 36, tabW, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470((this.currentTab == TAB_BY_WILD ? "§b§l" : "§7") + (en ? "By Wild / Zone" : "Par Wild / Zone")), b -> switchTab(TAB_BY_WILD))
                .method_46434(panelX + 16 + tabW, panelY + 36, tabW, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470((this.currentTab == TAB_HEADS_ASSIGN ? "§b§l" : "§7") + (en ? "Heads & Assign" : "Têtes & Assignation")), b -> switchTab(TAB_HEADS_ASSIGN))
                .method_46434(panelX + 16 + tabW * 2, panelY + 36, tabW, 20).method_46431());

        // Contextual controls based on active tab
        if (this.currentTab == TAB_CATEGORIES) {
            initCategoriesTab(panelX, panelY, panelW, panelH, en);
        } else if (this.currentTab == TAB_BY_WILD) {
            initByWildTab(panelX, panelY, panelW, panelH, en);
        } else if (this.currentTab == TAB_HEADS_ASSIGN) {
            initHeadsAssignTab(panelX, panelY, panelW, panelH, en);
        }

        // Global action buttons
        this.method_37063(class_4185.method_46430(class_2561.method_43470((en ? "Placement: " : "Pose : ") + HeadEventEditMode.getCurrentPlacement().displayName(en)), b -> {
            // Steps through HeadPlacement in declaration order and wraps from the last value back
            // to the first. The button relabels itself directly because no rebuild happens here.
            HeadPlacement[] vals = HeadPlacement.values();
            int next = (HeadEventEditMode.getCurrentPlacement().ordinal() + 1) % vals.length;
            HeadEventEditMode.setPlacement(vals[next]);
            b.method_25355(class_2561.method_43470((en ? "Placement: " : "Pose : ") + HeadEventEditMode.getCurrentPlacement().displayName(en)));
        }).method_46434(panelX + 16, panelY + panelH - 30, 150, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "🎨 Skins" : "🎨 Skins"), b -> {
            // Opens the skin lists screen with this screen as its parent, so that screen can
            // return here.
            if (this.field_22787 != null) this.field_22787.method_1507(new HeadEventSkinListsScreen(this, null));
        }).method_46434(panelX + 172, panelY + panelH - 30, 78, 20).method_46431());

        // The label reflects the edit mode only as it was at build time. The button does nothing
        // when there is no client or no player.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(HeadEventEditMode.isActive() ? (en ? "Exit Freecam" : "Quitter Édition") : (en ? "Enter Freecam" : "Mode Édition")), b -> {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                // The active category id is passed as its decimal string. The screen then closes
                // so the toggled mode can take effect in the world.
                HeadEventEditMode.toggle(this.field_22787.field_1724, String.valueOf(HeadEventEditMode.getActiveCategoryId()));
                this.method_25419();
            }
        }).method_46434(panelX + panelW - 220, panelY + panelH - 30, 110, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Done" : "Fermer"), b -> this.method_25419())
                .method_46434(panelX + panelW - 100, panelY + panelH - 30, 84, 20).method_46431());

        // Placed last so the first init fetches data. Later passes return at once unless
        // refreshData has cleared dataLoaded.
        loadData();
    }

    /**
     * Resets both scroll offsets, because an offset left over from a longer list could go past the
     * end of the new one. It rebuilds so the tab highlight and the tab's controls change; the
     * selection indices are kept as they are.
     */
    private void switchTab(int tab) {
        this.currentTab = tab;
        this.categoriesScrollOffset = 0;
        this.pointsScrollOffset = 0;
        this.method_25426();
    }

    private void initCategoriesTab(int panelX, int panelY, int panelW, int panelH, boolean en) {
        // The field is recreated on every init pass, so any text typed in it is lost when the tab,
        // filter or active category changes.
        this.newCategoryField = new class_342(this.field_22793, panelX + 16, panelY + 62, 160, 20, class_2561.method_43470(""));
        this.newCategoryField.method_47404(class_2561.method_43470(en ? "Category name..." : "Nom catégorie..."));
        this.method_37063(this.newCategoryField);

        class_4185 instBtn = class_4185.method_46430(class_2561.method_43470(INSTANCE_PRESETS[newCategoryInstanceIndex]), b -> {
            // Cycles through the four presets with a modulo, so after the last preset it goes back
            // to the first.
            newCategoryInstanceIndex = (newCategoryInstanceIndex + 1) % INSTANCE_PRESETS.length;
            b.method_25355(class_2561.method_43470(INSTANCE_PRESETS[newCategoryInstanceIndex]));
        }).method_46434(panelX + 182, panelY + 62, 80, 20).method_46431();
        this.method_37063(instBtn);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "+ Create" : "+ Créer"), b -> {
            // The name is trimmed, and a blank name ignores the click without sending anything.
            String name = this.newCategoryField.method_1882().trim();
            if (!name.isBlank()) {
                String inst = INSTANCE_PRESETS[newCategoryInstanceIndex];
                // The dimension is the id of the current world's registry key, or
                // "minecraft:overworld" when no world is loaded.
                String dim = this.field_22787.field_1687 != null ? this.field_22787.field_1687.method_27983().method_29177().toString() : "minecraft:overworld";
                // On success the callback clears the name field and reloads so the new category
                // shows up; the returned category itself is not used.
                HeadEventApi.createCategory(name, inst, dim, cat -> {
                    this.newCategoryField.method_1852("");
                    refreshData();
                });
            }
        }).method_46434(panelX + 268, panelY + 62, 74, 20).method_46431());

        // Makes the selected row the edit-mode category and plays a confirmation sound when a
        // player exists. It then rebuilds the widgets, which does not fetch again because
        // dataLoaded is still set.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✔ Set Active" : "✔ Définir Active"), b -> {
            if (this.selectedCategoryIndex >= 0 && this.selectedCategoryIndex < this.categories.size()) {
                HeadEventApi.Category c = this.categories.get(this.selectedCategoryIndex);
                HeadEventEditMode.setCategory(c.id(), c.name(), c.instanceType());
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_14627, 1.0F, 1.2F);
                }
                this.method_25426();
            }
        }).method_46434(panelX + 350, panelY + 62, 110, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("🗑"), b -> {
            if (this.selectedCategoryIndex >= 0 && this.selectedCategoryIndex < this.categories.size()) {
                HeadEventApi.Category c = this.categories.get(this.selectedCategoryIndex);
                // The result flag is not checked. The selection jumps back to the first row, and
                // the reload later clamps it if that row is gone.
                HeadEventApi.deleteCategory(c.id(), ok -> {
                    this.selectedCategoryIndex = 0;
                    refreshData();
                });
            }
        }).method_46434(panelX + 466, panelY + 62, 28, 20).method_46431());
    }

    /**
     * Adds five filter buttons of equal width. With panelW 380 each slot is (380 - 32) / 5 = 69px,
     * and each button is 67px wide to leave a 2px gap.
     */
    private void initByWildTab(int panelX, int panelY, int panelW, int panelH, boolean en) {
        String[] filters = {"ALL", "WILD", "SPAWN", "SAFARI", "HIDEOUT"};
        String[] labels = {en ? "All Zones" : "Toutes", "Wild", "Spawn", "Safari", "Hideout"};
        int filterBtnW = (panelW - 32) / filters.length;
        for (int i = 0; i < filters.length; i++) {
            String f = filters[i];
            boolean isSelected = this.wildFilter.equalsIgnoreCase(f);
            this.method_37063(class_4185.method_46430(class_2561.method_43470((isSelected ? "§e● " : "§7") + labels[i]), b -> {
                // Each lambda captures its own loop copy f, so every button sets its own key. The
                // category scroll resets because the filtered list length changes.
                this.wildFilter = f;
                this.categoriesScrollOffset = 0;
                this.method_25426();
            }).method_46434(panelX + 16 + i * filterBtnW, panelY + 62, filterBtnW - 2, 20).method_46431());
        }
    }

    private void initHeadsAssignTab(int panelX, int panelY, int panelW, int panelH, boolean en) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470(this.showOnlyActiveCategoryPoints
                ? (en ? "Filter: Active Cat" : "Filtre : Cat. Active")
                : (en ? "Filter: All Heads" : "Filtre : Toutes Têtes")), b -> {
            // Switching between all heads and the active category's heads changes which list
            // selectedPointIndex points into. The rebuild relabels this button.
            this.showOnlyActiveCategoryPoints = !this.showOnlyActiveCategoryPoints;
            this.pointsScrollOffset = 0;
            this.method_25426();
        }).method_46434(panelX + 16, panelY + 62, 130, 20).method_46431());

        String targetCatLabel = getTargetCategoryLabel(en);
        class_4185 targetCatBtn = class_4185.method_46430(class_2561.method_43470(targetCatLabel), b -> {
            if (!this.categories.isEmpty()) {
                // Does nothing while no categories are loaded, which also avoids a modulo by zero.
                this.targetAssignCategoryIndex = (this.targetAssignCategoryIndex + 1) % this.categories.size();
                b.method_25355(class_2561.method_43470(getTargetCategoryLabel(en)));
            }
        }).method_46434(panelX + 150, panelY + 62, 120, 20).method_46431();
        this.method_37063(targetCatBtn);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "➔ Assign" : "➔ Assigner"), b -> {
            List<HeadEventApi.Point> filtered = getFilteredPoints();
            if (this.selectedPointIndex >= 0 && this.selectedPointIndex < filtered.size() && !this.categories.isEmpty()) {
                HeadEventApi.Point p = filtered.get(this.selectedPointIndex);
                // The index is clamped again here because a reload since the last cycle may have
                // shortened the category list.
                int targetCatId = this.categories.get(class_3532.method_15340(this.targetAssignCategoryIndex, 0, this.categories.size() - 1)).id();
                // After reassignment the callback plays a sound, if a player exists, and reloads
                // so the table shows the new category.
                HeadEventApi.reassignPoint(p.id(), targetCatId, ok -> {
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_14793.comp_349(), 1.0F, 1.3F);
                    }
                    refreshData();
                });
            }
        }).method_46434(panelX + 274, panelY + 62, 86, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "🗑 Del" : "🗑 Suppr"), b -> {
            List<HeadEventApi.Point> filtered = getFilteredPoints();
            if (this.selectedPointIndex >= 0 && this.selectedPointIndex < filtered.size()) {
                HeadEventApi.Point p = filtered.get(this.selectedPointIndex);
                // Deletes by the point's id and reloads; the result flag is not inspected.
                HeadEventApi.deletePoint(p.id(), ok -> refreshData());
            }
        }).method_46434(panelX + 364, panelY + 62, 66, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(en ? "✈ Teleport" : "✈ TP"), b -> {
            List<HeadEventApi.Point> filtered = getFilteredPoints();
            if (this.selectedPointIndex >= 0 && this.selectedPointIndex < filtered.size() && this.field_22787 != null && this.field_22787.field_1724 != null) {
                HeadEventApi.Point p = filtered.get(this.selectedPointIndex);
                // Places the player at the point's coordinates one block higher and with its yaw
                // and pitch, then closes the screen.
                this.field_22787.field_1724.method_5808(p.x(), p.y() + 1.0, p.z(), p.yaw(), p.pitch());
                this.method_25419();
            }
        }).method_46434(panelX + 434, panelY + 62, 70, 20).method_46431());
    }

    /**
     * Gives "Cat: None" when nothing is loaded. Otherwise it shows the clamped target category's
     * name, cut to 10 characters.
     */
    private String getTargetCategoryLabel(boolean en) {
        if (this.categories.isEmpty()) return en ? "Cat: None" : "Cat : Aucune";
        int idx = class_3532.method_15340(this.targetAssignCategoryIndex, 0, this.categories.size() - 1);
        HeadEventApi.Category c = this.categories.get(idx);
        return (en ? "➔ " : "➔ ") + truncate(c.name(), 10);
    }

    /**
     * Returns "" for null and leaves strings of up to max characters unchanged. A longer string
     * keeps max - 1 characters plus an ellipsis, so "Underground" with max 10 becomes
     * "Undergrou…", 10 characters in all.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    private void loadData() {
        if (this.dataLoaded) return;
        this.dataLoaded = true;
        // The two fetches below are independent and may complete in either order; each only
        // compares its captured revision. If refresh starts request 3 while request 2 is pending,
        // request 2's callbacks see 3 and return without touching the lists.
        long request = ++dataRevision;

        HeadEventApi.fetchCategories(cats -> {
            if (request != dataRevision) return;
            this.categories.clear();
            if (cats != null) this.categories.addAll(cats);
            // Keeps the selection inside the new list: with 5 rows selected at index 4 and a
            // reload to 3 rows, it becomes 2; with an empty list it becomes 0.
            if (this.selectedCategoryIndex >= this.categories.size()) {
                this.selectedCategoryIndex = Math.max(0, this.categories.size() - 1);
            }
            // On the first fetch the assign target starts on the active category's row if it is
            // present; otherwise, and on later fetches, the old index is kept.
            for (int i = 0; request == 1L && i < this.categories.size(); i++) {
                if (this.categories.get(i).id() == HeadEventEditMode.getActiveCategoryId()) {
                    this.targetAssignCategoryIndex = i;
                    break;
                }
            }
        });

        HeadEventApi.fetchAllPoints(allPts -> {
            if (request != dataRevision) return;
            this.points.clear();
            if (allPts != null) this.points.addAll(allPts);
            // Passes the freshly loaded point list to HeadEventEditMode after each accepted fetch.
            HeadEventEditMode.replaceCategoryPointsFromAll(this.points);
        });
    }

    /**
     * Clearing the guard makes loadData fetch again, and the new revision it takes makes any
     * callbacks still pending from older requests be ignored.
     */
    private void refreshData() {
        this.dataLoaded = false;
        loadData();
    }

    private List<HeadEventApi.Category> getFilteredCategories() {
        // For "ALL" this returns the live categories list itself; otherwise it builds a new list.
        // Categories with a null instanceType never match a zone filter.
        if ("ALL".equalsIgnoreCase(this.wildFilter)) return this.categories;
        List<HeadEventApi.Category> res = new ArrayList<>();
        for (HeadEventApi.Category c : this.categories) {
            if (c.instanceType() != null && c.instanceType().toLowerCase(java.util.Locale.ROOT).contains(this.wildFilter.toLowerCase(java.util.Locale.ROOT))) {
                res.add(c);
            }
        }
        return res;
    }

    private List<HeadEventApi.Point> getFilteredPoints() {
        // With the toggle off this is the live points list. With it on it is a new list holding
        // only points whose categoryId equals the current active id, so its contents change
        // whenever the active category changes.
        if (!this.showOnlyActiveCategoryPoints) return this.points;
        int activeId = HeadEventEditMode.getActiveCategoryId();
        List<HeadEventApi.Point> res = new ArrayList<>();
        for (HeadEventApi.Point p : this.points) {
            if (p.categoryId() == activeId) {
                res.add(p);
            }
        }
        return res;
    }

    /**
     * Left empty so the default background is not drawn; render paints its own translucent fill
     * over the whole window instead.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);
        boolean en = LanguageUtil.isEnglish();

        int panelW = Math.min(540, this.field_22789 - 20);
        int panelH = Math.min(360, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;

        context.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101824);
        context.method_25294(panelX, panelY, panelX + panelW, panelY + 2, 0xFF00E5FF);

        context.method_25303(this.field_22793, en ? "§b§lHEAD EVENT — EDIT & CATEGORIES MANAGER" : "§b§lCHASSE AUX TÊTES — GESTIONNAIRE D'ÉDITION", panelX + 16, panelY + 12, 0xFFFFFFFF);
        
        // Read from HeadEventEditMode on every frame, so the header follows the active category
        // and head count without a rebuild.
        String activeCatInfo = (en ? "§7Active Category: §e" : "§7Catégorie Active : §e") + HeadEventEditMode.getActiveCategoryName() + " §7(ID #" + HeadEventEditMode.getActiveCategoryId() + ") · §a" + HeadEventEditMode.getPointsCount() + (en ? " heads" : " têtes");
        context.method_25303(this.field_22793, activeCatInfo, panelX + 16, panelY + 24, 0xFFFFFFFF);

        // The list box starts 88px below the panel top, under the tabs at +36 and the controls at
        // +62. It ends 36px above the bottom, where the buttons sit at panelH - 30; with panelH
        // 360, boxH = 236.
        int boxY = panelY + 88;
        int boxH = panelH - 124;

        context.method_25294(panelX + 16, boxY, panelX + panelW - 16, boxY + boxH, 0xD008101D);

        if (this.currentTab == TAB_CATEGORIES || this.currentTab == TAB_BY_WILD) {
            renderCategoriesTable(context, panelX, boxY, panelW, boxH, en);
        } else {
            renderHeadsTable(context, panelX, boxY, panelW, boxH, en);
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderCategoriesTable(class_332 context, int panelX, int boxY, int panelW, int boxH, boolean en) {
        // The category tab shows every category, while By Wild shows the filtered list.
        // selectedCategoryIndex is compared against row positions in whichever list is drawn.
        List<HeadEventApi.Category> list = (this.currentTab == TAB_BY_WILD) ? getFilteredCategories() : this.categories;
        if (list.isEmpty()) {
            context.method_25300(this.field_22793, en ? "§7No categories found for this view." : "§7Aucune catégorie trouvée.", panelX + panelW / 2, boxY + boxH / 2 - 4, 0xFF888888);
            return;
        }
        int totalH = list.size() * 18;
        context.method_44379(panelX + 16, boxY, panelX + panelW - 16, boxY + boxH);
        for (int i = 0; i < list.size(); i++) {
            // Rows are 18px apart, start 6px below the box top and move up by the scroll offset.
            // Rows wholly outside the box are skipped, and the clipping region set above trims
            // rows that are partly visible.
            int rowY = boxY + 6 + i * 18 - this.categoriesScrollOffset;
            if (rowY + 18 < boxY || rowY > boxY + boxH) continue;
            HeadEventApi.Category c = list.get(i);
            boolean isSelected = (i == this.selectedCategoryIndex);
            boolean isActive = (c.id() == HeadEventEditMode.getActiveCategoryId());
            if (isSelected) {
                context.method_25294(panelX + 18, rowY - 2, panelX + panelW - 24, rowY + 14, 0x4000E5FF);
            }
            String prefix = isActive ? "§a[ACTIVE] " : "§7";
            String line = String.format(Locale.ROOT, "%s#%d §f%s §7| Zone: §b%s §7| Dim: §8%s §7| Spawns: §e%d têtes", prefix, c.id(), c.name(), c.instanceType(), c.dimension(), c.pointsCount());
            context.method_25303(this.field_22793, line, panelX + 22, rowY, 0xFFFFFFFF);
        }
        context.method_44380();

        // The bar appears only when the rows are taller than the box minus 12px of padding. With
        // boxH 236 and 20 rows: totalH 360 > 224, trackH 228, thumbH = max(16, 228 * 224 / 360) =
        // 141, maxScroll 136, and at offset 68 thumbY = boxY + 4 + 43.
        if (totalH > boxH - 12) {
            int trackH = boxH - 8;
            int thumbH = Math.max(16, (int) ((float) trackH * (boxH - 12) / totalH));
            int maxScroll = totalH - (boxH - 12);
            int thumbY = boxY + 4 + (int) ((float) this.categoriesScrollOffset / maxScroll * (trackH - thumbH));
            int barX = panelX + panelW - 22;
            context.method_25294(barX, boxY + 4, barX + 3, boxY + 4 + trackH, 0x40000000);
            context.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0x9000E5FF);
        }
    }

    /**
     * Uses the same row layout, clipping and scrollbar rules as the category table, but reads
     * pointsScrollOffset and the filtered point list.
     */
    private void renderHeadsTable(class_332 context, int panelX, int boxY, int panelW, int boxH, boolean en) {
        List<HeadEventApi.Point> filtered = getFilteredPoints();
        if (filtered.isEmpty()) {
            context.method_25300(this.field_22793, en ? "§7No head spawn points found." : "§7Aucune tête trouvée.", panelX + panelW / 2, boxY + boxH / 2 - 4, 0xFF888888);
            return;
        }
        int totalH = filtered.size() * 18;
        context.method_44379(panelX + 16, boxY, panelX + panelW - 16, boxY + boxH);
        for (int i = 0; i < filtered.size(); i++) {
            int rowY = boxY + 6 + i * 18 - this.pointsScrollOffset;
            if (rowY + 18 < boxY || rowY > boxY + boxH) continue;
            HeadEventApi.Point p = filtered.get(i);
            boolean isSelected = (i == this.selectedPointIndex);
            if (isSelected) {
                context.method_25294(panelX + 18, rowY - 2, panelX + panelW - 24, rowY + 14, 0x4000E5FF);
            }
            
            // Look up category name
            String catName = "Cat #" + p.categoryId();
            // A linear search for each visible row. If the category is not loaded, or has been
            // deleted, the label stays "Cat #" followed by the id.
            for (HeadEventApi.Category c : this.categories) {
                if (c.id() == p.categoryId()) {
                    catName = c.name();
                    break;
                }
            }

            // Points with a negative id are labelled "temp" instead of showing their number.
            String idStr = p.id() < 0 ? "temp" : "#" + p.id();
            String line = String.format(Locale.ROOT, "§e%s §f(%.1f, %.1f, %.1f) §7[%s] §8➔ §b%s", 
                    idStr, p.x(), p.y(), p.z(), p.placement(), catName);
            context.method_25303(this.field_22793, line, panelX + 22, rowY, 0xFFFFFFFF);
        }
        context.method_44380();

        if (totalH > boxH - 12) {
            int trackH = boxH - 8;
            int thumbH = Math.max(16, (int) ((float) trackH * (boxH - 12) / totalH));
            int maxScroll = totalH - (boxH - 12);
            int thumbY = boxY + 4 + (int) ((float) this.pointsScrollOffset / maxScroll * (trackH - thumbH));
            int barX = panelX + panelW - 22;
            context.method_25294(barX, boxY + 4, barX + 3, boxY + 4 + trackH, 0x40000000);
            context.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0x9000E5FF);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int panelW = Math.min(540, this.field_22789 - 20);
        int panelH = Math.min(360, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;
        int boxY = panelY + 88;
        int boxH = panelH - 124;

        if (mouseX >= panelX + 16 && mouseX <= panelX + panelW - 16 && mouseY >= boxY && mouseY <= boxY + boxH) {
            if (this.currentTab == TAB_CATEGORIES || this.currentTab == TAB_BY_WILD) {
                List<HeadEventApi.Category> list = (this.currentTab == TAB_BY_WILD) ? getFilteredCategories() : this.categories;
                int totalH = list.size() * 18;
                int maxScroll = Math.max(0, totalH - (boxH - 12));
                // Subtracting means a positive verticalAmount, scrolling up, lowers the offset
                // toward the top of the list.
                this.categoriesScrollOffset = class_3532.method_15340(this.categoriesScrollOffset - (int) (verticalAmount * 22.0), 0, maxScroll);
                return true;
            } else if (this.currentTab == TAB_HEADS_ASSIGN) {
                List<HeadEventApi.Point> list = getFilteredPoints();
                int totalH = list.size() * 18;
                int maxScroll = Math.max(0, totalH - (boxH - 12));
                this.pointsScrollOffset = class_3532.method_15340(this.pointsScrollOffset - (int) (verticalAmount * 22.0), 0, maxScroll);
                return true;
            }
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int panelW = Math.min(540, this.field_22789 - 20);
        int panelH = Math.min(360, this.field_22790 - 20);
        int panelX = (this.field_22789 - panelW) / 2;
        int panelY = (this.field_22790 - panelH) / 2;
        int boxY = panelY + 88;
        int boxH = panelH - 124;

        if (mouseX >= panelX + 16 && mouseX <= panelX + panelW - 16 && mouseY >= boxY && mouseY <= boxY + boxH) {
            if (this.currentTab == TAB_CATEGORIES || this.currentTab == TAB_BY_WILD) {
                int clickedIdx = (int) ((mouseY - boxY - 6 + this.categoriesScrollOffset) / 18.0);
                List<HeadEventApi.Category> list = (this.currentTab == TAB_BY_WILD) ? getFilteredCategories() : this.categories;
                if (clickedIdx >= 0 && clickedIdx < list.size()) {
                    this.selectedCategoryIndex = clickedIdx;
                    HeadEventApi.Category c = list.get(this.selectedCategoryIndex);
                    // Clicking a category row also makes it the active edit category at once,
                    // without pressing Set Active.
                    HeadEventEditMode.setCategory(c.id(), c.name(), c.instanceType());
                    return true;
                }
            } else if (this.currentTab == TAB_HEADS_ASSIGN) {
                int clickedIdx = (int) ((mouseY - boxY - 6 + this.pointsScrollOffset) / 18.0);
                List<HeadEventApi.Point> list = getFilteredPoints();
                if (clickedIdx >= 0 && clickedIdx < list.size()) {
                    this.selectedPointIndex = clickedIdx;
                    return true;
                }
            }
        }
        // Clicks outside the box, or below the last row, go to super so the buttons still receive
        // them.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    public boolean method_25421() {
        return false;
    }
}
