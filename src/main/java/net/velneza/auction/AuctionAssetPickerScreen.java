/*
 * Lets the user pick one asset to attach to an auction lot from four tabs: backpack items, party
 * Pokémon, item stacks read slot by slot, or free bilingual text. method_25426 lays out the tabs
 * and fields for the current mode and calls load, which fills entries from the chosen source and
 * then filters them by the search text. Rendering and click handling repeat the same layout
 * arithmetic, so a clicked pixel maps back to the entry drawn there. Choosing a row, or pressing
 * the text button, builds a JSON body in add or addText, and submit sends it with the lot's
 * expected revision. On success it refreshes the managed house and opens its management screen; on
 * failure it shows the error in status.
 */
package net.velneza.auction;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class AuctionAssetPickerScreen extends class_437 {
    /**
     * Tab order here must match the labels array in method_25426, which pairs each label with a
     * mode by index.
     */
    private enum Mode { BACKPACK, POKEMON, PHYSICAL, TEXT }
    /**
     * value holds the source object: a backend item, a party Pokémon, or an Object[] of slot index
     * and stack. renderEntry and add branch on its runtime type.
     */
    private record Entry(String title, String subtitle, Object value) {}

    private final String lotId;
    /**
     * Added as expected_revision to every submitted body.
     */
    private final long expectedLotRevision;
    private final class_437 parent;
    private final List<Entry> entries = new ArrayList<>();
    private Mode mode = Mode.BACKPACK;
    /**
     * Each field is shown only in some modes: search in every mode but text, quantity for backpack
     * and physical, and both name fields only for text.
     */
    private class_342 search, quantity, nameFr, nameEn;
    /**
     * Index of the first visible row. It is reset to 0 on tab or search change and clamped on
     * every render.
     */
    private int scroll;
    /**
     * True while a submission awaits its response. It blocks row clicks and shows an ellipsis in
     * the header.
     */
    private boolean pending;
    /**
     * Error text from the last failed submission; while it is blank, nothing is drawn.
     */
    private String status = "";

    public AuctionAssetPickerScreen(String lotId, long expectedLotRevision, class_437 parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Add auction assets" : "Ajouter des actifs"));
        this.lotId = lotId; this.expectedLotRevision = expectedLotRevision; this.parent = parent;
    }

    @Override protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        // The panel is at most 700x450 and shrinks to keep 10 px side margins and 8 px above and
        // below. Example: a 600 px wide screen gives w=580 and x=10.
        int w = Math.min(700, field_22789 - 20), h = Math.min(450, field_22790 - 16);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        Mode[] modes = Mode.values();
        String[] labels = en ? new String[]{"Backpack", "Pok\u00e9mon", "Physical", "Text"} : new String[]{"Sac", "Pok\u00e9mon", "Physique", "Texte"};
        // Four tabs share the width minus padding and three 6 px gaps. Example: w=700 gives
        // tabW=(700-46)/4=163.
        int tabW = (w - 46) / 4;
        for (int i = 0; i < modes.length; i++) {
            Mode target = modes[i];
            // The last argument is 0 for the current tab and 2 for the others.
            method_37063(new LeagueButton(x + 14 + i * (tabW + 6), y + 42, tabW, 20, class_2561.method_43470(labels[i]), b -> {
                // Scroll is reset before method_41843 runs, so the new tab's list starts at its
                // top.
                mode = target; scroll = 0; method_41843();
            }, mode == target ? 0 : 2));
        }
        search = new class_342(field_22793, x + 18, y + 73, w - 144, 19, class_2561.method_43470("Search"));
        search.method_47404(class_2561.method_43470(en ? "Search assets\u2026" : "Rechercher des actifs\u2026"));
        // Every edit resets scroll and reloads, because the filter is applied only inside load.
        search.method_1863(v -> { scroll = 0; load(); });
        search.method_1862(mode != Mode.TEXT); method_37063(search);
        quantity = new class_342(field_22793, x + w - 116, y + 73, 98, 19, class_2561.method_43470("Quantity"));
        // Starts at 1, which matches the fallback used by quantity().
        quantity.method_1852("1"); quantity.method_47404(class_2561.method_43470(en ? "Quantity" : "Quantit\u00e9"));
        quantity.method_1862(mode == Mode.BACKPACK || mode == Mode.PHYSICAL); method_37063(quantity);
        nameFr = new class_342(field_22793, x + 18, y + 112, w - 36, 20, class_2561.method_43470("Texte FR"));
        // Raises the input limit to 2000 characters so longer bilingual text fits.
        nameFr.method_1880(2000); nameFr.method_47404(class_2561.method_43470("Texte / titre FR")); nameFr.method_1862(mode == Mode.TEXT); method_37063(nameFr);
        nameEn = new class_342(field_22793, x + 18, y + 146, w - 36, 20, class_2561.method_43470("Text EN"));
        nameEn.method_1880(2000); nameEn.method_47404(class_2561.method_43470("Text / title EN")); nameEn.method_1862(mode == Mode.TEXT); method_37063(nameEn);
        // Only the text tab gets a submit button; the other tabs submit by clicking a row.
        if (mode == Mode.TEXT) method_37063(new LeagueButton(x + w - 138, y + h - 32, 120, 20, class_2561.method_43470(en ? "Add text" : "Ajouter le texte"), b -> addText()));
        method_37063(new LeagueButton(x + 18, y + h - 32, 94, 20, class_2561.method_43470(en ? "Back" : "Retour"), b -> field_22787.method_1507(parent), 2));
        load();
    }

    /**
     * Rebuilds entries from scratch for the current mode. The text tab yields no rows.
     */
    private void load() {
        entries.clear();
        if (mode == Mode.BACKPACK) {
            // Backpack rows skip quantities of zero or below and sort case-insensitively by name.
            // A null name sorts as empty and is shown by its template id.
            ItemManager.get().getAllItems().stream()
                .filter(i -> i.quantity > 0)
                .sorted(Comparator.comparing(i -> i.name == null ? "" : i.name, String.CASE_INSENSITIVE_ORDER))
                .forEach(i -> entries.add(new Entry(i.name == null ? i.templateId : i.name, "x" + i.quantity + " \u2022 " + i.category + " \u2022 " + i.itemType, i)));
        } else if (mode == Mode.POKEMON && field_22787 != null && field_22787.field_1724 != null) {
            // Runs only when field_22787 and its field_1724 are non-null; otherwise the tab stays
            // empty.
            for (PokeventCobblemonBridge.PartyPokemon p : PokeventCobblemonBridge.getParty(field_22787.field_1724)) entries.add(new Entry(p.species, "Lv." + p.level + (p.shiny ? " \u2022 Shiny" : ""), p));
        } else if (mode == Mode.PHYSICAL && field_22787 != null && field_22787.field_1724 != null) {
            // Scans every slot and skips empty stacks. The slot index travels with the stack so
            // add can record where it was observed.
            for (int slot = 0; slot < field_22787.field_1724.method_31548().method_5439(); slot++) {
                class_1799 stack = field_22787.field_1724.method_31548().method_5438(slot);
                if (stack != null && !stack.method_7960()) entries.add(new Entry(stack.method_7964().getString(), class_7923.field_41178.method_10221(stack.method_7909()) + " x" + stack.method_7947(), new Object[]{slot, stack.method_7972()}));
            }
        }
        // Matches a lower-cased substring of title plus subtitle, so a category or "x3" also
        // matches. While search is null, nothing is filtered.
        String q = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
        if (!q.isBlank()) entries.removeIf(e -> !(e.title + " " + e.subtitle).toLowerCase(Locale.ROOT).contains(q));
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The parent is drawn with off-screen mouse coordinates, so none of its widgets show
        // hover.
        if (parent != null) parent.method_25394(g, -999, -999, delta);
        LeagueUI.scrim(g, field_22789, field_22790);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(700, field_22789 - 20), h = Math.min(450, field_22790 - 16), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        LeagueUI.panel(g, x, y, w, h, 1f);
        LeagueUI.header(g, field_22793, x, y, w, en ? "ADD LOT ASSET" : "AJOUTER UN ACTIF", en ? "Maximum five assets per lot; delivery remains manual" : "Maximum cinq actifs par lot; remise manuelle", 1f);
        if (mode == Mode.TEXT) g.method_51433(field_22793, en ? "\u00a77Text assets intentionally have no image and use the bilingual fields below." : "\u00a77Les actifs texte n\u2019ont volontairement aucune image et utilisent les champs bilingues.", x + 18, y + 184, -1, false);
        else {
            // The list starts 104 px below the panel top and leaves 44 px at the bottom. Rows are
            // 42 px apart, with 36 px cards. Example: h=450 gives listH=302 and visible=7.
            int listY = y + 104, listH = h - 148, rowH = 42, visible = Math.max(1, listH / rowH);
            // Scroll wheel handling bounds scroll only from below, so the upper cap is applied
            // here. Example: 10 entries with 7 visible caps scroll at 3.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - visible)));
            g.method_44379(x + 12, listY, x + w - 12, listY + listH);
            // Draws one row past visible so a partly shown row appears at the bottom. The region
            // opened before the loop and closed by method_44380 bounds it.
            for (int i = scroll; i < Math.min(entries.size(), scroll + visible + 1); i++) {
                Entry e = entries.get(i); int ey = listY + (i - scroll) * rowH;
                // Hover covers only the 36 px card, not the gap below it.
                boolean hover = mouseX >= x + 18 && mouseX < x + w - 18 && mouseY >= ey && mouseY < ey + 36;
                LeagueUI.card(g, x + 18, ey, w - 36, 36, hover, 1f); renderEntry(g, e, x + 24, ey + 8);
                // Title and subtitle are cut to w-96 px, the space right of the icon.
                g.method_51433(field_22793, field_22793.method_27523(e.title, w - 96), x + 54, ey + 6, -1, false);
                g.method_51433(field_22793, "\u00a77" + field_22793.method_27523(e.subtitle, w - 96), x + 54, ey + 19, -1, false);
            }
            g.method_44380();
            if (entries.isEmpty()) g.method_25300(field_22793, en ? "No eligible asset" : "Aucun actif disponible", field_22789 / 2, y + h / 2, -7035976);
        }
        if (!status.isBlank()) g.method_51439(field_22793, class_2561.method_43470(status), x + 124, y + h - 26, -1, false);
        // The pending marker is drawn before super, which draws the widgets.
        if (pending) g.method_51433(field_22793, "\u00a77\u2026", x + w - 24, y + 12, -1, false); super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderEntry(class_332 g, Entry entry, int x, int y) {
        // Icon failures are swallowed so one bad entry cannot stop the list drawing.
        try {
            if (entry.value instanceof ItemBackendClient.BackendItem item) {
                // Builds only the snapshot keys that AuctionAssetRenderer reads, wrapped in a
                // throwaway asset.
                JsonObject snap = new JsonObject(); snap.addProperty("mc_item_id", item.mcItemId);
                AuctionAssetRenderer.render(g, new AuctionState.AuctionAsset("", 0, "BACKPACK_ITEM", "ITEM", 1, entry.title, entry.title, item.textureUrl, snap), x, y, 22);
            } else if (entry.value instanceof PokeventCobblemonBridge.PartyPokemon p) {
                JsonObject snap = new JsonObject(); snap.addProperty("species", p.species); snap.addProperty("shiny", p.shiny);
                AuctionAssetRenderer.render(g, new AuctionState.AuctionAsset("", 0, "POKEMON", "ITEM", 1, p.species, p.species, "", snap), x, y, 22);
            } else if (entry.value instanceof Object[] o && o[1] instanceof class_1799 stack) g.method_51427(stack, x + 3, y + 3);
        } catch (Exception ignored) {}
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!pending && button == 0 && mode != Mode.TEXT) {
            int w = Math.min(700, field_22789 - 20), h = Math.min(450, field_22790 - 16), x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
            // rel/42 picks the row, and the rel%42<36 test rejects the 6 px gap between cards.
            // Example: scroll=2 and rel=90 give index=4, and 90%42=6 falls on the card.
            int listY = y + 104, listH = h - 148, rel = (int) mouseY - listY, index = scroll + rel / 42;
            // Only clicks inside the visible list area select an entry
            if (mouseX >= x + 18 && mouseX < x + w - 18 && rel >= 0 && rel < listH && rel % 42 < 36 && index >= 0 && index < entries.size()) { add(entries.get(index)); return true; }
        } return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Blank or non-numeric input gives 1, and zero or negatives are raised to 1. Example: "0" and
     * "abc" both yield 1.
     */
    private int quantity() { try { return Math.max(1, Integer.parseInt(quantity == null ? "1" : quantity.method_1882().trim())); } catch (NumberFormatException ignored) { return 1; } }
    /**
     * A physical stack caps quantity at its observed count, so 10 requested from a stack of 4
     * sends 4. Its snapshot records item id, count and slot. A Pokémon sends its species as both
     * names plus a full snapshot. Any other value sends nothing.
     */
    private void add(Entry entry) {
        JsonObject body = new JsonObject();
        if (entry.value instanceof ItemBackendClient.BackendItem item) { body.addProperty("kind", "BACKPACK_ITEM"); body.addProperty("instance_id", item.instanceId); body.addProperty("quantity", quantity()); }
        else if (entry.value instanceof PokeventCobblemonBridge.PartyPokemon p) { body.addProperty("kind", "POKEMON"); body.addProperty("name_fr", p.species); body.addProperty("name_en", p.species); body.add("snapshot", pokemonSnapshot(p)); }
        else if (entry.value instanceof Object[] o && o[1] instanceof class_1799 stack) { body.addProperty("kind", "PHYSICAL_MC_ITEM"); body.addProperty("quantity", Math.min(quantity(), stack.method_7947())); body.addProperty("name_fr", stack.method_7964().getString()); body.addProperty("name_en", stack.method_7964().getString()); JsonObject snap = new JsonObject(); snap.addProperty("mc_item_id", class_7923.field_41178.method_10221(stack.method_7909()).toString()); snap.addProperty("observed_count", stack.method_7947()); snap.addProperty("slot", (Integer) o[0]); body.add("snapshot", snap); } else return;
        submit(body);
    }
    /**
     * Both fields are sent as the names and again as the snapshot text.
     */
    private void addText() { JsonObject body = new JsonObject(); body.addProperty("kind", "TEXT"); body.addProperty("name_fr", nameFr.method_1882()); body.addProperty("name_en", nameEn.method_1882()); JsonObject snap = new JsonObject(); snap.addProperty("text_fr", nameFr.method_1882()); snap.addProperty("text_en", nameEn.method_1882()); body.add("snapshot", snap); submit(body); }
    /**
     * pending is set before the asynchronous call and cleared in the callback. On success the
     * selected managed house is refreshed and its manage screen opens; otherwise the error is
     * turned into display text.
     */
    private void submit(JsonObject body) { body.addProperty("expected_revision", expectedLotRevision); pending = true; AuctionApi.addAsset(lotId, body, response -> { pending = false; if (AuctionManager.success(response)) { String houseId = AuctionManager.selectedManagedHouseId(); AuctionManager.refreshManagedHouse(houseId, raw -> field_22787.method_1507(new AuctionManageScreen(houseId))); } else status = AuctionManager.errorText(string(response, "error")); }); }
    /**
     * Copies every listed party field. A null uuid becomes an empty string, and
     * manual_transfer_required is always true.
     */
    private JsonObject pokemonSnapshot(PokeventCobblemonBridge.PartyPokemon p) { JsonObject json = new JsonObject(); json.addProperty("pokemon_uuid", p.uuid == null ? "" : p.uuid.toString()); json.addProperty("species", p.species); json.addProperty("species_id", p.speciesId); json.addProperty("form_id", p.formId); json.addProperty("level", p.level); json.addProperty("shiny", p.shiny); json.addProperty("radiant", p.radiant); json.addProperty("nickname", p.nickname); json.addProperty("nature", p.nature); json.addProperty("ability", p.ability); json.addProperty("held_item_id", p.heldItemId); JsonArray aspects = new JsonArray(); p.aspects.forEach(aspects::add); json.add("aspects", aspects); JsonArray moves = new JsonArray(); p.moves.forEach(moves::add); json.add("moves", moves); JsonObject ivs = new JsonObject(); p.ivs.forEach(ivs::addProperty); json.add("ivs", ivs); JsonObject evs = new JsonObject(); p.evs.forEach(evs::addProperty); json.add("evs", evs); json.addProperty("manual_transfer_required", true); return json; }
    /**
     * Each wheel event moves exactly one row. Only the lower bound applies here; the next render
     * clamps the upper bound.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { scroll = Math.max(0, scroll + (verticalAmount < 0 ? 1 : -1)); return true; }
    @Override public boolean method_25421() { return false; }
    /**
     * Returns an empty string on a null object, missing key, JSON null or non-string value, so
     * errorText always gets a string.
     */
    private static String string(JsonObject o, String key) { try { return o.get(key).getAsString(); } catch (Exception ignored) { return ""; } }
    /**
     * The background is left empty because render already draws the parent and the scrim.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
