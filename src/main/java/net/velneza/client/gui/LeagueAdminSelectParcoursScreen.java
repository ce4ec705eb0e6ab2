/*
 * Admin screen for picking which parcours are associated, shown as a searchable checklist. Opening
 * it builds a search field and four buttons, then asks the backend for the parcours list. The
 * backend callback hands the result to the client thread, which replaces the full list and
 * rebuilds the filtered view. The selection is a set of parcours "name" values seeded from the
 * caller's list. Valider passes a copy to onSave and returns to the parent screen; Annuler
 * discards the changes. Rows are 22 px tall, and the click and scroll maths repeat the list
 * geometry used when drawing.
 */
package net.velneza.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.parcours.BackendApi;

@Environment(EnvType.CLIENT)
public class LeagueAdminSelectParcoursScreen extends net.minecraft.class_437 {

    private static final int PANEL_W = 340;
    private static final int PANEL_H = 260;

    private final net.minecraft.class_437 parentScreen;
    /**
     * Copied into a HashSet so toggling never changes the caller's list; the saved list order is
     * therefore not the original one.
     */
    private final Set<String> selectedParcoursNames;
    private final Consumer<List<String>> onSave;

    private net.minecraft.class_342 searchField;
    private List<JsonObject> allParcours = new ArrayList<>();
    /**
     * Subset of allParcours matching the search, rebuilt in place by filterList; row indices for
     * clicks refer to it.
     */
    private List<JsonObject> filteredParcours = new ArrayList<>();
    private int scrollOffset = 0;
    private boolean loading = true;

    public LeagueAdminSelectParcoursScreen(net.minecraft.class_437 parentScreen, List<String> currentSelected, Consumer<List<String>> onSave) {
        super(net.minecraft.class_2561.method_43470("Associer des Parcours"));
        this.parentScreen = parentScreen;
        this.selectedParcoursNames = new HashSet<>(currentSelected != null ? currentSelected : new ArrayList<>());
        this.onSave = onSave;
    }

    @Override
    protected void method_25426() {
        // Each call rebuilds the widgets and starts a fresh load; the selection survives because
        // it lives in a field.
        super.method_25426();
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        int fieldX = panelX + 16;
        int fieldW = PANEL_W - 32;

        // 130 px are kept free on the right for the Tout (58 px) and Aucun (62 px) buttons placed
        // just after it.
        searchField = new net.minecraft.class_342(this.field_22793, fieldX, panelY + 36, fieldW - 130, 16, net.minecraft.class_2561.method_43470("Recherche"));
        searchField.method_47404(net.minecraft.class_2561.method_43470("Rechercher..."));
        searchField.method_1863(t -> filterList());
        method_25429(searchField);

        // Adds only the entries matching the current search and keeps existing selections.
        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Tout"), btn -> {
            for (JsonObject obj : filteredParcours) {
                if (obj.has("name") && !obj.get("name").isJsonNull()) {
                    selectedParcoursNames.add(obj.get("name").getAsString());
                }
            }
        }).method_46434(fieldX + fieldW - 124, panelY + 35, 58, 18).method_46431());

        // Clears every selection, including entries hidden by the current search.
        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("Aucun"), btn -> {
            selectedParcoursNames.clear();
        }).method_46434(fieldX + fieldW - 62, panelY + 35, 62, 18).method_46431());

        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("§a✓ Valider"), btn -> {
            if (onSave != null) onSave.accept(new ArrayList<>(selectedParcoursNames));
            this.method_25419();
        }).method_46434(fieldX, panelY + PANEL_H - 30, fieldW / 2 - 4, 20).method_46431());

        method_37063(net.minecraft.class_4185.method_46430(net.minecraft.class_2561.method_43470("← Annuler"), btn -> {
            this.method_25419();
        }).method_46434(fieldX + fieldW / 2 + 4, panelY + PANEL_H - 30, fieldW / 2 - 4, 20).method_46431());

        loadData();
    }

    private void loadData() {
        loading = true;
        // The result is applied on the client thread; if no client is attached it is dropped, and
        // a null list is treated as empty.
        BackendApi.listParcours(list -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    allParcours = list != null ? list : new ArrayList<>();
                    loading = false;
                    filterList();
                });
            }
        });
    }

    private void filterList() {
        // Case-insensitive substring match on name or display_name; entries missing both only
        // appear for an empty query.
        String query = searchField != null ? searchField.method_1882().trim().toLowerCase() : "";
        filteredParcours.clear();
        for (JsonObject obj : allParcours) {
            String name = obj.has("name") && !obj.get("name").isJsonNull() ? obj.get("name").getAsString().toLowerCase() : "";
            String disp = obj.has("display_name") && !obj.get("display_name").isJsonNull() ? obj.get("display_name").getAsString().toLowerCase() : "";
            if (query.isEmpty() || name.contains(query) || disp.contains(query)) {
                filteredParcours.add(obj);
            }
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scroll is clamped to the overflow: 10 rows give 220 px against a 155 px viewport, so
        // maxScroll is 65, and each wheel notch moves 16 px.
        int listH = PANEL_H - 105;
        int totalH = filteredParcours.size() * 22;
        int maxScroll = Math.max(0, totalH - listH);
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - (verticalAmount * 16)));
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;
        int listX = panelX + 16;
        int listY = panelY + 60;
        int listW = PANEL_W - 32;
        int listH = PANEL_H - 105;

        if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
            // E.g. a click 30 px below the list top with scrollOffset 20 gives 50 / 22 = row index
            // 2.
            int clickedY = (int) (mouseY - listY + scrollOffset);
            int index = clickedY / 22;
            if (index >= 0 && index < filteredParcours.size()) {
                JsonObject p = filteredParcours.get(index);
                // Entries without a name can't be toggled and the click goes to the inherited
                // handler.
                if (p.has("name") && !p.get("name").isJsonNull()) {
                    String name = p.get("name").getAsString();
                    if (selectedParcoursNames.contains(name)) {
                        selectedParcoursNames.remove(name);
                    } else {
                        selectedParcoursNames.add(name);
                    }
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25394(net.minecraft.class_332 ctx, int mx, int my, float delta) {
        int panelX = (this.field_22789 - PANEL_W) / 2;
        int panelY = (this.field_22790 - PANEL_H) / 2;

        LeagueUI.panel(ctx, panelX, panelY, PANEL_W, PANEL_H, 1.0f);
        // An empty selection is shown as "all parcours".
        String sub = selectedParcoursNames.isEmpty() ? "Tous les parcours (0 sélec.)" : selectedParcoursNames.size() + " sélectionné(s)";
        LeagueUI.header(ctx, this.field_22793, panelX, panelY, PANEL_W, "Associer des Parcours", sub, 1.0f);

        searchField.method_25394(ctx, mx, my, delta);

        int listX = panelX + 16;
        int listY = panelY + 60;
        int listW = PANEL_W - 32;
        int listH = PANEL_H - 105;

        ctx.method_25294(listX, listY, listX + listW, listY + listH, 0x55000000);
        ctx.method_49601(listX, listY, listW, listH, 0xFF444466);

        if (loading) {
            ctx.method_25300(this.field_22793, "§7Chargement des parcours...", panelX + PANEL_W / 2, listY + 60, 0xFFFFFFFF);
        } else if (filteredParcours.isEmpty()) {
            ctx.method_25300(this.field_22793, "§7Aucun parcours trouvé.", panelX + PANEL_W / 2, listY + 60, 0xFFFFFFFF);
        } else {
            // Clipping keeps partly visible rows inside the list box; rows outside the viewport
            // are skipped, but yCursor still advances for each.
            ctx.method_44379(listX, listY, listX + listW, listY + listH);
            int yCursor = listY - scrollOffset;
            for (int i = 0; i < filteredParcours.size(); i++) {
                JsonObject p = filteredParcours.get(i);
                if (yCursor + 22 >= listY && yCursor <= listY + listH) {
                    String name = p.has("name") && !p.get("name").isJsonNull() ? p.get("name").getAsString() : "parcours";
                    String disp = p.has("display_name") && !p.get("display_name").isJsonNull() ? p.get("display_name").getAsString() : name;
                    int diff = p.has("difficulty") && !p.get("difficulty").isJsonNull() ? p.get("difficulty").getAsInt() : 0;
                    boolean isSelected = selectedParcoursNames.contains(name);
                    // Hover also requires the pointer inside the list box, so clipped parts of a
                    // row don't highlight.
                    boolean isHovered = mx >= listX && mx <= listX + listW && my >= yCursor && my < yCursor + 22 && my >= listY && my <= listY + listH;

                    int bg = isHovered ? 0x44FFFFFF : ((i % 2 == 0) ? 0x22000000 : 0x11000000);
                    ctx.method_25294(listX + 2, yCursor, listX + listW - 2, yCursor + 20, bg);

                    String boxText = isSelected ? "§a[✓]" : "§7[  ]";
                    ctx.method_51433(this.field_22793, boxText, listX + 8, yCursor + 6, 0xFFFFFFFF, false);

                    String label = (isSelected ? "§e§l" : "§f") + disp + " §7(" + name + ")";
                    ctx.method_51433(this.field_22793, label, listX + 32, yCursor + 6, 0xFFFFFFFF, false);

                    String stars = "★".repeat(Math.max(0, diff));
                    // Stars are right-aligned assuming about 6 px per glyph.
                    ctx.method_51433(this.field_22793, "§e" + stars, listX + listW - 12 - (stars.length() * 6), yCursor + 6, 0xFFFFFFFF, false);
                }
                yCursor += 22;
            }
            ctx.method_44380();
        }

        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    /**
     * Both buttons close through here, which reopens the parent screen instead of leaving no
     * screen open.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parentScreen);
        }
    }

    /**
     * Empty body, so the inherited implementation does not run.
     */
    @Override
    public void method_25420(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
