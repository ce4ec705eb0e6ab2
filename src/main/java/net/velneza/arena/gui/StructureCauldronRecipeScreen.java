/*
 * Edits a cauldron recipe stored on a WorldObjectData, where the user marks structure items as
 * consumed inputs or given outputs, each with a quantity. The constructor fills the lines map from
 * the object's existing cauldronRecipe. On its first run, method_25426 lays out the buttons and
 * starts an asynchronous fetch of the arena's item definitions; the callback fills items and runs
 * method_25426 again. Clicking a list row cycles that item's mode and selects it, and the quantity
 * buttons adjust the selected line. save validates the lines, writes the new recipe back onto the
 * object and reopens the parent.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.LeagueUI;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Recipe editor for a structure cauldron: picks consumed inputs and given outputs. */
public final class StructureCauldronRecipeScreen extends class_437 {

    /**
     * NONE is never stored in lines. It is the mode shown for items without an entry, and cycling
     * to it removes the entry.
     */
    private enum Mode { NONE, INPUT, OUTPUT }

    private record Line(Mode mode, int quantity) {}

    private final class_437 parent;
    /**
     * save overwrites this object's cauldronPreset and cauldronRecipe fields, and the parent
     * screen holds this same instance.
     */
    private final WorldObjectData object;
    /**
     * Top-left corner of the 570×350 panel, recomputed each time method_25426 runs. Every button,
     * row and click bound is an offset from it.
     */
    private int px;
    private int py;

    /**
     * Active, unarchived definitions in response order; page indexes into this list ten at a time.
     */
    private final List<JsonObject> items = new ArrayList<>();
    /**
     * Keyed by definition_id, so one item can hold only one mode. Insertion order decides the
     * order of rows in the saved arrays.
     */
    private final Map<String, Line> lines = new LinkedHashMap<>();

    private int page;
    /**
     * definition_id of the last clicked row. It stays set even when that click removed the row's
     * line, and the quantity buttons then do nothing.
     */
    private String selected = "";
    private String error = "";
    /**
     * Starts true so the first method_25426 call triggers load. The load callback clears it, so
     * its own call to method_25426 does not fetch again.
     */
    private boolean loading = true;

    public StructureCauldronRecipeScreen(class_437 parent, WorldObjectData object) {
        super(class_2561.method_43470("Recette Chaudron"));
        this.parent = parent;
        this.object = object;
        loadRecipe();
    }

    private void loadRecipe() {
        // With no stored recipe an empty object is read, leaving lines empty.
        JsonObject recipe = object.cauldronRecipe == null ? new JsonObject() : object.cauldronRecipe;
        read(recipe, "inputs", Mode.INPUT);
        read(recipe, "outputs", Mode.OUTPUT);
    }

    /**
     * Skips rows that are not objects or have a blank definition_id. A missing or non-numeric
     * quantity becomes 1, and loaded quantities are not clamped to 1..64 until changed. Outputs
     * are read after inputs, so an id listed in both ends up as OUTPUT.
     */
    private void read(JsonObject recipe, String key, Mode mode) {
        if (!recipe.has(key) || !recipe.get(key).isJsonArray()) return;
        for (JsonElement element : recipe.getAsJsonArray(key)) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            String id = str(row, "definition_id");
            if (!id.isBlank()) lines.put(id, new Line(mode, integer(row, "quantity", 1)));
        }
    }

    /**
     * Runs again after every page change and after loading, so every button is added anew and px,
     * py are recomputed each time.
     */
    @Override
    protected void method_25426() {
        method_37067();
        px = field_22789 / 2 - 285;
        py = field_22790 / 2 - 180;

        // Both page buttons call method_25426 after changing page; ◀ stops at page 0.
        method_37063(class_4185.method_46430(class_2561.method_43470("◀"), b -> {
            if (page > 0) { page--; method_25426(); }
        }).method_46434(px + 18, py + 314, 35, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("▶"), b -> {
            // Example: with 25 items, page 2 shows indexes 20 to 24, and (2 + 1) * 10 = 30 is not
            // below 25, so ▶ does nothing.
            if ((page + 1) * 10 < items.size()) { page++; method_25426(); }
        }).method_46434(px + 58, py + 314, 35, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Quantité -"),
                b -> changeQuantity(-1)).method_46434(px + 315, py + 270, 90, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Quantité +"),
                b -> changeQuantity(1)).method_46434(px + 410, py + 270, 90, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Enregistrer"),
                b -> save()).method_46434(px + 315, py + 300, 90, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"),
                b -> method_25419()).method_46434(px + 410, py + 300, 90, 20).method_46431());

        if (loading) load();
    }

    private void load() {
        loading = true;
        // The response goes through execute before items or loading change, so the list is filled
        // inside that callback. Only rows with active true and archived not true are kept, and a
        // missing flag counts as false. page is not reset here.
        StructureItemApi.list(StructureEditMode.arena().canonicalId()).thenAccept(json ->
                class_310.method_1551().execute(() -> {
                    loading = false;
                    items.clear();
                    if (json.has("definitions") && json.get("definitions").isJsonArray()) {
                        for (JsonElement element : json.getAsJsonArray("definitions")) {
                            JsonObject row = element.getAsJsonObject();
                            if (!bool(row, "archived") && bool(row, "active")) items.add(row);
                        }
                    }
                    method_25426();
                }));
    }

    /**
     * Does nothing when no item is selected or the selected item has no line. Example: quantity 64
     * plus 1 stays 64, and quantity 1 minus 1 stays 1.
     */
    private void changeQuantity(int delta) {
        if (selected.isBlank()) return;
        Line line = lines.get(selected);
        if (line == null || line.mode == Mode.NONE) return;
        lines.put(selected, new Line(line.mode, Math.max(1, Math.min(64, line.quantity + delta))));
    }

    /**
     * Cycles NONE, then INPUT, then OUTPUT, then back to NONE. The quantity carries over from
     * INPUT to OUTPUT. Returning to NONE removes the entry, so the next INPUT starts again at 1.
     */
    private void cycle(String id) {
        Line line = lines.getOrDefault(id, new Line(Mode.NONE, 1));
        Mode next = switch (line.mode) {
            case NONE -> Mode.INPUT;
            case INPUT -> Mode.OUTPUT;
            case OUTPUT -> Mode.NONE;
        };
        if (next == Mode.NONE) {
            lines.remove(id);
        } else {
            lines.put(id, new Line(next, line.quantity));
        }
        selected = id;
    }

    /**
     * Every line that is not INPUT goes to outputs, which works because lines never stores NONE.
     * When a check fails, error is set and the screen stays open with lines unchanged.
     */
    private void save() {
        JsonArray inputs = new JsonArray();
        JsonArray outputs = new JsonArray();
        for (Map.Entry<String, Line> entry : lines.entrySet()) {
            JsonObject line = new JsonObject();
            line.addProperty("definition_id", entry.getKey());
            line.addProperty("quantity", entry.getValue().quantity);
            (entry.getValue().mode == Mode.INPUT ? inputs : outputs).add(line);
        }
        if (inputs.isEmpty() || outputs.isEmpty()) {
            error = "Ajoutez au moins un ingrédient et un résultat.";
            return;
        }
        Set<String> in = new HashSet<>();
        for (JsonElement e : inputs) in.add(str(e.getAsJsonObject(), "definition_id"));
        for (JsonElement e : outputs) {
            if (in.contains(str(e.getAsJsonObject(), "definition_id"))) {
                error = "Un même objet ne peut pas être entrée et sortie.";
                return;
            }
        }
        // step_id is taken from object.customBindingStepId. Nothing is sent from here: the recipe
        // is only assigned to the shared object before the parent screen is reopened.
        JsonObject recipe = new JsonObject();
        recipe.addProperty("step_id", object.customBindingStepId);
        recipe.add("inputs", inputs);
        recipe.add("outputs", outputs);
        object.cauldronPreset = true;
        object.cauldronRecipe = recipe;
        field_22787.method_1507(parent);
    }

    /**
     * Only left clicks inside the list area count. The row is (my - (py + 52)) / 25, truncated;
     * for example, on page 1 a click 60 px below the list top gives 60 / 25 = 2, which is index
     * 12. Clicks past the last item fall through to super.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0 && mx >= px + 18 && mx <= px + 295
                && my >= py + 52 && my <= py + 302) {
            int index = page * 10 + (int) ((my - (py + 52)) / 25);
            if (index >= 0 && index < items.size()) {
                cycle(str(items.get(index), "definition_id"));
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Draws nothing; method_25394 paints the whole backdrop itself.
     */
    @Override
    public void method_25420(class_332 c, int mx, int my, float d) {}

    @Override
    public void method_25394(class_332 c, int mx, int my, float d) {
        // The parent is drawn first with the pointer at -1000, -1000, far outside any of its
        // widgets, and a full-screen fill is then laid over it. Without a parent, an opaque fill
        // is drawn instead.
        if (parent != null) {
            parent.method_25394(c, -1000, -1000, d);
            c.method_51452();
            c.method_25294(0, 0, field_22789, field_22790, 0xEE060A14);
            c.method_51452();
        } else {
            c.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        }

        LeagueUI.panel(c, px, py, 570, 350, 1.0f);
        c.method_25300(field_22793,
                "§5§lRECETTE CHAUDRON · OBJETS STRUCTURE",
                px + 285, py + 14, -1);
        c.method_51433(field_22793,
                "§7Cliquez : Aucun → Entrée consommée → Sortie donnée",
                px + 18, py + 33, -1, false);

        int y = py + 52;
        // Uses the same ten-row page window and 25 px row step as the click mapping in
        // method_25402, so changing one requires changing the other. Items with no line show as
        // AUCUN.
        for (int i = page * 10; i < Math.min(items.size(), page * 10 + 10); i++) {
            JsonObject item = items.get(i);
            String id = str(item, "definition_id");
            Line line = lines.getOrDefault(id, new Line(Mode.NONE, 1));
            boolean selectedRow = id.equals(selected);
            LeagueUI.listRow(c, px + 18, y, 277, 21, selectedRow, 1.0f);
            String mode = switch (line.mode) {
                case INPUT -> "§cENTRÉE x" + line.quantity;
                case OUTPUT -> "§aSORTIE x" + line.quantity;
                default -> "§8AUCUN";
            };
            c.method_51433(field_22793, "§f" + str(item, "name_fr") + "  " + mode,
                    px + 24, y + 6, -1, false);
            y += 25;
        }

        c.method_51433(field_22793, "§fFonctionnement :", px + 315, py + 62, -1, false);
        c.method_51433(field_22793, "§7• toutes les entrées sont vérifiées",
                px + 315, py + 82, -1, false);
        c.method_51433(field_22793, "§7• elles sont consommées atomiquement",
                px + 315, py + 97, -1, false);
        c.method_51433(field_22793, "§7• toutes les sorties sont ensuite données",
                px + 315, py + 112, -1, false);
        c.method_51433(field_22793, "§7• aucun gain si une entrée manque",
                px + 315, py + 127, -1, false);

        if (items.isEmpty() && !loading) {
            c.method_51433(field_22793, "§eCréez d’abord vos objets dans Objets de Structure.",
                    px + 315, py + 165, -1, false);
        }
        if (loading) {
            c.method_51433(field_22793, "§7Chargement…", px + 24, py + 305, -1, false);
        }
        if (!error.isBlank()) {
            c.method_51433(field_22793, "§c" + error, px + 315, py + 240, -1, false);
        }
        super.method_25394(c, mx, my, d);
        c.method_51452();
    }

    /**
     * Returns "" for a missing key, a JSON null, or a value that getAsString rejects, such as an
     * array or object.
     */
    private static String str(JsonObject o, String key) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * A missing key makes o.get return null; the resulting exception is caught and fallback is
     * returned.
     */
    private static int integer(JsonObject o, String key, int fallback) {
        try { return o.get(key).getAsInt(); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Missing keys, and values that getAsBoolean rejects, read as false.
     */
    private static boolean bool(JsonObject o, String key) {
        try { return o.has(key) && o.get(key).getAsBoolean(); } catch (Exception ignored) { return false; }
    }

    /**
     * Also used by the Annuler button. It returns to parent without touching object, so unsaved
     * edits are dropped.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
