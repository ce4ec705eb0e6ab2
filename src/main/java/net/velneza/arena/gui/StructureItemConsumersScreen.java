/*
 * Lists the links that share one item of the source structure with consumer structures, and lets
 * the user add or revoke links. Each rebuild also reloads the links from StructureItemApi, and
 * each async result is applied on the client thread through class_310.method_1551().execute.
 * Adding runs as a chain. chooseTarget offers a picker of public and owned arenas merged together,
 * and the chosen arena is fetched. chooseStep then picks one of that arena's quest steps, and
 * propose either stages the link in StructureEditMode while it is active or sends it to the API.
 * Revoking uses the same staged-or-direct split, and result shows a server error or refreshes the
 * source revision and reloads.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Item sharing panel listing consumer structures of an item, with proposal and revocation. */
public final class StructureItemConsumersScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition source;
    private final JsonObject item;
    /**
     * Holds only the links whose definition_id equals this item's id.
     */
    private final List<JsonObject> links = new ArrayList<>();
    /**
     * The clicked row. Drawing compares rows by identity, so load puts this same object back into
     * the list.
     */
    private JsonObject selected;
    /**
     * Chooses between the usage modes CONSUME and CHECK_ONLY for new proposals.
     */
    private boolean consume;
    private class_342 qty;
    /**
     * Top-left corner of the centered 480 by 270 panel. It is set on each rebuild and used both by
     * the click mapping and by drawing.
     */
    private int px, py;
    private String error = "";

    public StructureItemConsumersScreen(class_437 parent, ArenaDefinition source, JsonObject item) {
        super(class_2561.method_43470("Item Sharing"));
        this.parent = parent; this.source = source; this.item = item;
    }

    @Override
    protected void method_25426() {
        this.method_37067(); px = (this.field_22789 - 480) / 2; py = (this.field_22790 - 270) / 2;
        boolean en = LanguageUtil.isEnglish();
        // The field is rebuilt every time, so its text is read first to keep what the user typed.
        String typed = qty == null ? "1" : qty.method_1882();
        qty = new class_342(field_22793, px + 330, py + 62, 45, 20, class_2561.method_43470("1"));
        // The field is recreated on every rebuild and keeps the typed quantity ("1" on the first
        // build). Input is limited to two characters.
        qty.method_47404(class_2561.method_43470("1")); qty.method_1880(2); qty.method_1852(typed); method_37063(qty);
        method_37063(new ArenaModernButton(px + 380, py + 62, 80, 20,
                class_2561.method_43470(consume ? "CONSUME" : "CHECK"), button -> { consume = !consume; button.method_25355(class_2561.method_43470(consume ? "CONSUME" : "CHECK")); }, 2));
        method_37063(new ArenaModernButton(px + 300, py + 98, 160, 20, class_2561.method_43470(en ? "Add consumer" : "Ajouter consommateur"), button -> chooseTarget(), 0));
        ArenaModernButton revoke = new ArenaModernButton(px + 300, py + 128, 160, 20, class_2561.method_43470(en ? "Revoke selected" : "Révoquer sélection"), button -> revoke(), 1);
        // The flag on the revoke button is set only while a row is selected.
        revoke.field_22763 = selected != null; method_37063(revoke);
        method_37063(new ArenaModernButton(px + 385, py + 240, 75, 18, class_2561.method_43470(en ? "Back" : "Retour"), button -> method_25419(), 2));
        // Every rebuild reloads the links, including rebuilds caused by a row click.
        load();
    }

    private void load() {
        // With no item nothing is loaded, and id() returns "".
        if (item == null) return;
        StructureItemApi.list(source.canonicalId()).thenAccept(json -> class_310.method_1551().execute(() -> {
            links.clear();
            // Clears the list and keeps only links for this item. A link whose link_id matches the
            // selection is replaced by the selected object, so the highlight survives and a
            // locally staged REVOKED status stays visible. A response without "links" leaves the
            // list empty.
            if (json.has("links")) for (JsonElement e : json.getAsJsonArray("links")) { JsonObject l=e.getAsJsonObject(); if(selected!=null&&str(l,"link_id").equals(str(selected,"link_id"))) l=selected; if(id().equals(str(l,"definition_id"))) links.add(l); }
        }));
    }
    private String id(){ return item == null ? "" : str(item, "definition_id"); }

    private void chooseTarget() {
        if (item == null) return;
        // Both arena lists are requested at once and combined when both have finished.
        CompletableFuture<List<ArenaDefinition>> publicFuture = VelneZaMod.getArenaApiClient().fetchArenas();
        CompletableFuture<List<ArenaDefinition>> ownedFuture = VelneZaMod.getArenaApiClient().fetchOwnedArenas();
        // Rows are merged by canonicalId with owned rows last, so an owned definition replaces a
        // public one with the same id but keeps its first position. Blank ids are dropped.
        publicFuture.thenCombine(ownedFuture, (publicRows, ownedRows) -> {
            Map<String, ArenaDefinition> merged = new LinkedHashMap<>();
            for (ArenaDefinition definition : publicRows) {
                if (!definition.canonicalId().isBlank()) merged.put(definition.canonicalId(), definition);
            }
            for (ArenaDefinition definition : ownedRows) {
                if (!definition.canonicalId().isBlank()) merged.put(definition.canonicalId(), definition);
            }
            return new ArrayList<>(merged.values());
        }).thenAccept(rows -> class_310.method_1551().execute(() -> {
            List<LibrarySelectionScreen.SelectionItem> choices = new ArrayList<>();
            // When the name is null, the label falls back to the canonical id.
            for (ArenaDefinition a : rows) if (!a.canonicalId().isBlank()) choices.add(new LibrarySelectionScreen.SelectionItem(a.canonicalId(), a.name == null ? a.canonicalId() : a.name, a.structureKind));
            field_22787.method_1507(new AdminSelectionScreen(this, LanguageUtil.isEnglish() ? "Consumer Structure" : "Structure consommatrice", choices,
                    targetId -> VelneZaMod.getArenaApiClient().fetchArena(targetId).thenAccept(target -> class_310.method_1551().execute(() -> chooseStep(target)))));
        }));
    }
    private void chooseStep(ArenaDefinition target) {
        // A null target or null arenaId ends the chain without a message.
        if (target == null || target.arenaId == null) return;
        List<LibrarySelectionScreen.SelectionItem> choices = new ArrayList<>();
        // Steps without an id are skipped. A step with no label is shown by its type.
        if (target.questSteps != null) for (ArenaQuestStep s : target.questSteps) if (s.getStepIdStr() != null) choices.add(new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(), s.label == null ? s.type : s.label, s.type));
        // No picker opens. The message is stored in this screen's error field.
        if (choices.isEmpty()) { error = LanguageUtil.isEnglish() ? "Target has no step" : "La cible n'a aucune étape"; return; }
        field_22787.method_1507(new AdminSelectionScreen(this, LanguageUtil.isEnglish() ? "Required at step" : "Requis à l'étape", choices, stepId -> propose(target.canonicalId(), stepId)));
    }
    private void propose(String target, String step) {
        JsonObject body = new JsonObject(); body.addProperty("consumer_structure_id", target); body.addProperty("consumer_step_id", step);
        // Any parse failure, such as an empty field or "x", sends 1. Parsed values are sent as
        // they are, and only the two-character limit bounds them.
        body.addProperty("usage_mode", consume ? "CONSUME" : "CHECK_ONLY"); try { body.addProperty("quantity", Integer.parseInt(qty.method_1882())); } catch (Exception ignored) { body.addProperty("quantity", 1); }
        // In edit mode nothing is sent. The link is staged with the quantity read back from the
        // body, and the confirmation goes into the error slot.
        if (StructureEditMode.isActive()) {
            StructureEditMode.stageItemLink(source.canonicalId(), id(), target, step,
                    consume ? "CONSUME" : "CHECK_ONLY", integer(body, "quantity", 1));
            error = LanguageUtil.isEnglish() ? "Sharing request added to the atomic draft." : "Demande de partage ajoutée au brouillon atomique.";
            return;
        }
        StructureItemApi.propose(source.canonicalId(), id(), body).thenAccept(this::result);
    }
    private void revoke() {
        if (selected == null) return;
        if (StructureEditMode.isActive()) {
            // The revision defaults to 1 when the link has none.
            StructureEditMode.stageRevokeItemLink(str(selected, "link_id"), integer(selected, "revision", 1));
            // Marks the row locally so it shows REVOKED before the draft is applied. The reload in
            // load keeps this object in place.
            selected.addProperty("status", "REVOKED");
            error = LanguageUtil.isEnglish() ? "Revocation added to draft." : "Révocation ajoutée au brouillon.";
            this.method_25426();
            return;
        }
        StructureItemApi.revoke(str(selected, "link_id"), integer(selected, "revision", 1)).thenAccept(this::result);
    }
    /**
     * Runs on the client thread. An "error" key wins. Otherwise the returned source revision is
     * stored, the selection is cleared, and the screen reloads and rebuilds.
     */
    private void result(JsonObject json) { class_310.method_1551().execute(() -> { if (json.has("error")) error = json.get("error").getAsString(); else { if (json.has("source_revision")) source.revision = json.get("source_revision").getAsInt(); selected = null; load(); this.method_25426(); } }); }
    /**
     * A left click in the list column selects the row under the cursor and rebuilds, which sets
     * the revoke button's flag. For example, my = py + 100 gives (100 - 45) / 28 = 1, the second
     * row. Indexes past the list and other clicks go to the widgets.
     */
    @Override public boolean method_25402(double mx, double my, int button) {
        // Rows are 28 px apart starting at py + 45
        if (button == 0 && mx >= px + 15 && mx <= px + 280 && my >= py + 45 && my <= py + 220) { int i = (int) ((my - (py + 45)) / 28); if (i >= 0 && i < links.size()) { selected = links.get(i); this.method_25426(); return true; } }
        return super.method_25402(mx, my, button);
    }
    /**
     * The parent is drawn with the mouse at -1000, -1000, so none of its widgets react to hover.
     * In edit mode an opaque fill replaces it.
     */
    @Override public void method_25394(class_332 ctx, int mx, int my, float d) {
        // Outside edit mode the parent stays visible under a dimming overlay
        if (parent != null && !StructureEditMode.isActive()) { parent.method_25394(ctx, -1000, -1000, d); ctx.method_51452(); ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE060A14); ctx.method_51452(); } else ctx.method_25294(0,0,field_22789,field_22790,0xFF080D1A);
        LeagueUI.panel(ctx, px, py, 480, 270, 1f);
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, en ? "AUTHORIZED STRUCTURES" : "STRUCTURES AUTORISÉES", px + 240, py + 14, 0xFFFFD45A);
        // Shows the item name in the current language, or "?" when there is no item.
        ctx.method_51433(field_22793, item == null ? "?" : str(item, en ? "name_en" : "name_fr"), px + 15, py + 30, 0xFF94A3B8, false);
        int y = py + 45;
        // Rows use the same 28 px stride as the click mapping, and a row is highlighted only when
        // it is the selected object itself.
        for (JsonObject l : links) { boolean sel = l == selected; LeagueUI.listRow(ctx, px + 15, y, 265, 23, sel, 1f); ctx.method_51433(field_22793, "§f" + str(l, "consumer_structure_id") + " §7" + str(l, "usage_mode") + " §e" + str(l, "status"), px + 20, y + 7, 0xFFFFFFFF, false); y += 28; }
        ctx.method_51433(field_22793, en ? "Quantity" : "Quantité", px + 300, py + 68, 0xFFCCCCCC, false);
        if (!error.isBlank()) ctx.method_51433(field_22793, "§c" + error, px + 300, py + 165, 0xFFFFFFFF, false);
        super.method_25394(ctx, mx, my, d);
    }
    /**
     * Returns "" for a null object, a missing key or a JSON null.
     */
    private static String str(JsonObject o,String k){return o!=null&&o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}
    /**
     * Any failure, such as a missing key, a null object or a non-numeric value, returns the
     * default d.
     */
    private static int integer(JsonObject o,String k,int d){try{return o.get(k).getAsInt();}catch(Exception ignored){return d;}}
    /**
     * Closing returns to the parent screen, and method_25420 is left empty because method_25394
     * paints the whole backdrop.
     */
    @Override public void method_25419(){field_22787.method_1507(parent);} @Override public boolean method_25421(){return false;} @Override public void method_25420(class_332 c,int mx,int my,float d){}
}
