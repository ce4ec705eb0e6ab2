/*
 * Edits the reward_items list of a Structure action by letting the user toggle existing item
 * definitions on or off. The constructor seeds the selection from the action, and the first layout
 * pass fetches the arena's definitions. When they arrive, only active, non-archived rows are kept
 * and the layout is rebuilt on the client thread. Clicks toggle definition ids, up to 64, across
 * pages of ten rows. Save writes the selection back into the same action object and returns to the
 * parent; cancel returns without writing.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Picker for interaction reward items. It lists the arena's active, non-archived Structure item
 * definitions so creators choose existing pieces/keys instead of typing free-form IDs.
 */
public final class StructureBindingRewardPickerScreen extends class_437 {
    /**
     * The parent is shown again on save or close, and is drawn dimmed behind this picker when edit
     * mode is inactive.
     */
    private final class_437 parent;
    private final JsonObject action;
    /**
     * Holds the filtered definitions in server order; a row's position in the list is page × 10
     * plus its index on the page.
     */
    private final List<JsonObject> items = new ArrayList<>();
    /**
     * The insertion-ordered set keeps the saved array in selection order without duplicates. Ids
     * seeded from the action that are missing from the fetched list stay selected and are saved
     * again.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private int px;
    private int py;
    private int page;
    /**
     * Starts true so the first layout pass fetches once. Rebuilds from paging or from the fetch
     * callback see false and do not fetch again.
     */
    private boolean loading = true;
    private String error = "";
    private ArenaModernButton prevBtn;
    private ArenaModernButton nextBtn;
    private ArenaModernButton saveBtn;
    private ArenaModernButton cancelBtn;

    public StructureBindingRewardPickerScreen(class_437 parent, JsonObject action) {
        super(class_2561.method_43470("R\u00e9compenses d\u2019interaction"));
        this.parent = parent;
        this.action = action == null ? new JsonObject() : action;
        // Object entries contribute their definition_id and other entries their string value;
        // blank ids are skipped.
        if (this.action.has("reward_items") && this.action.get("reward_items").isJsonArray()) {for (JsonElement element : this.action.getAsJsonArray("reward_items")) {String id = element.isJsonObject() ? str(element.getAsJsonObject(), "definition_id") : element.getAsString();if (!id.isBlank()) selected.add(id);}
        }
    }

    @Override
    protected void method_25426() {
        method_37067();
        // Centres the 540×340 panel; every click area and drawn element is offset from px/py.
        px = field_22789 / 2 - 270;
        py = field_22790 / 2 - 170;
        boolean en = LanguageUtil.isEnglish();
        // Paging rebuilds the whole layout so the arrows' enabled state follows the new page. With
        // 23 items the pages are 0–2, and on page 2 the test (2+1)×10 < 23 fails, so Next is
        // disabled.
        prevBtn = new ArenaModernButton(px + 18, py + 300, 35, 20, class_2561.method_43470("\u25c0"), b -> { if (page > 0) { page--; method_25426(); } }, 2); prevBtn.field_22763 = page > 0; method_37063(prevBtn);
        nextBtn = new ArenaModernButton(px + 58, py + 300, 35, 20, class_2561.method_43470("\u25b6"), b -> { if ((page + 1) * 10 < items.size()) { page++; method_25426(); } }, 2); nextBtn.field_22763 = (page + 1) * 10 < items.size(); method_37063(nextBtn);saveBtn = method_37063(new ArenaModernButton(px + 340, py + 300, 95, 20, class_2561.method_43470(en ? "Save" : "Enregistrer"), b -> save(), 0));
        cancelBtn = method_37063(new ArenaModernButton(px + 442, py + 300, 80, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> method_25419(), 2));
        if (loading) load();
    }

    /**
     * A response without "definitions" leaves the list empty, which shows the "create items first"
     * hint. The layout is rebuilt afterwards so the paging buttons reflect the new count.
     */
    private void load() {
        loading = true;
        StructureItemApi.list(StructureEditMode.arena().canonicalId())
                .thenAccept(json -> class_310.method_1551().execute(() -> {
                    loading = false;
                    items.clear();
                    if (json.has("definitions")) for (JsonElement element : json.getAsJsonArray("definitions")) {JsonObject row = element.getAsJsonObject();
                        if (!bool(row, "archived") && bool(row, "active")) items.add(row);
                    }
                    method_25426();
                }));
    }

    /**
     * Always replaces reward_items, even with an empty array, on the action object passed in, so
     * the parent sees the change without any copy step.
     */
    private void save() {
        JsonArray rows = new JsonArray();
        for (String id : selected) {JsonObject row = new JsonObject(); row.addProperty("definition_id", id); rows.add(row);
        }
        action.add("reward_items", rows);
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The list area spans x 18–325 and y 48–298 from the panel origin, and the row is the
        // offset divided by 25. For example, a click 60 px below the top on page 1 gives row 2,
        // index 12. Once 64 ids are selected, new ids are refused with an error while removals
        // still work; a handled click returns true.
        if (button == 0 && mx >= px + 18 && mx <= px + 325 && my >= py + 48 && my <= py + 298) {
            int index = page * 10 + (int) ((my - (py + 48)) / 25);
            if (index >= 0 && index < items.size()) {String id = str(items.get(index), "definition_id");
                if (!selected.remove(id)) {if (selected.size() >= 64) {error = "Maximum : 64 r\u00e9compenses";
                        return true;
                    }selected.add(id);
                }return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // When there is a parent and edit mode is inactive, the parent is drawn with the mouse far
        // off-screen so nothing in it highlights, then covered by a translucent fill. Otherwise an
        // opaque backdrop is used.
        if (parent != null && !StructureEditMode.isActive()) {
            parent.method_25394(ctx, -1000, -1000, delta);ctx.method_51452();
            ctx.method_25294(0, 0, field_22789, field_22790, 0xEE060A14);ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        }
        LeagueUI.panel(ctx, px, py, 540, 340, 1f);boolean en = LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, en ? "REWARD ITEMS AFTER INTERACTION" : "OBJETS APR\u00c8S INTERACTION R\u00c9USSIE", px + 270, py + 14, 0xFFFFD45A);
        ctx.method_51433(field_22793, en ? "Completed dialogue \u00b7 Solved puzzle \u00b7 Validated action" : "Dialogue termin\u00e9 \u00b7 Puzzle r\u00e9ussi \u00b7 Action valid\u00e9e", px + 18, py + 32, 0xFF94A3B8, false);
        int y = py + 48;
        // Draws only the current page's slice. Each row advances 25 px, matching the click
        // formula, with a 22 px hover band.
        for (int i = page * 10; i < Math.min(items.size(), page * 10 + 10); i++) {
            JsonObject item = items.get(i);
            String id = str(item, "definition_id");
            boolean chosen = selected.contains(id);
            boolean hov = mx >= px + 18 && mx <= px + 325 && my >= y && my <= y + 22;
            LeagueUI.listRow(ctx, px + 18, y, 307, 21, chosen || hov, 1f);
            // KEEP_ON_WIN is labelled as a campaign/persistent item; any other retention policy is
            // labelled temporary.
            String retention = "KEEP_ON_WIN".equals(str(item, "retention_policy")) ? "\u00a7bCAMPAGNE/PERSISTANT" : "\u00a77TEMPORAIRE";
            ctx.method_51433(field_22793, (chosen ? "\u00a7a\u2713 " : "\u00a78\u25cb ") + "\u00a7f" + str(item, en ? "name_en" : "name_fr") + " \u00a78\u00b7 " + retention, px + 24, y + 6, 0xFFFFFFFF, false);
            y += 25;
        }
        // The empty-list hint appears only after loading has finished, so it does not flash while
        // the request is pending.
        if (items.isEmpty() && !loading) ctx.method_51440(field_22793, class_2561.method_43470(en ? "\u00a7eFirst create items/keys in Structure Items." : "\u00a7eCr\u00e9ez d\u2019abord les pi\u00e8ces, cl\u00e9s ou r\u00e9compenses dans Objets de Structure."), px + 345, py + 175, 175, 0xFFFFFFFF);
        else if (loading) ctx.method_51433(field_22793, en ? "\u00a77Loading items..." : "\u00a77Chargement...", px + 24, py + 52, 0xFF888888, false);

        // The rules box is a translucent fill edged by four one-pixel lines.
        ctx.method_25294(px + 338, py + 48, px + 522, py + 285, 0x600D1829);
        ctx.method_25294(px + 338, py + 48, px + 522, py + 49, 0x4038BDF8);
        ctx.method_25294(px + 338, py + 284, px + 522, py + 285, 0x4038BDF8);
        ctx.method_25294(px + 338, py + 48, px + 339, py + 285, 0x4038BDF8);
        ctx.method_25294(px + 521, py + 48, px + 522, py + 285, 0x4038BDF8);
        ctx.method_51433(field_22793, "\u00a76\u00a7lR\u00c8GLES D'OCTROI", px + 348, py + 56, 0xFFFFFFFF, false);
        ctx.method_51440(field_22793, class_2561.method_43470("\u00a77Temporaire par d\u00e9faut : supprim\u00e9 \u00e0 l\u2019abandon/fin.\n\n\u00a7bGarder apr\u00e8s victoire : \u00a77sert aux objets campagne et aux liens entre Structures."), px + 348, py + 72, 165, 0xFFFFFFFF);
        ctx.method_51440(field_22793, class_2561.method_43470("\u00a7eQuantit\u00e9 : \u00a77d\u00e9finie dans la fiche de l'objet de structure."), px + 348, py + 170, 165, 0xFFFFFFFF);
        if (!error.isBlank()) ctx.method_51433(field_22793, "\u00a7c" + error, px + 348, py + 260, 0xFFFFFFFF, false);
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Malformed values give "" or false instead of throwing, so a row whose "active" is not a
     * boolean is treated as inactive and filtered out.
     */
    private static String str(JsonObject o, String key) { try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    private static boolean bool(JsonObject o, String key) { try { return o.has(key) && o.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }
    /**
     * Closing returns to the parent without touching the action, discarding any unsaved toggles.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
