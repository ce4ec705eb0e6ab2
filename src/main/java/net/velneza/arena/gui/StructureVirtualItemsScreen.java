/*
 * Provides an editor screen for an arena's virtual structure items, with three list views: the
 * arena's own item definitions, accepted or otherwise non-pending imports, and pending share
 * requests. load fetches all three lists through StructureItemApi and fills the shared row lists.
 * Clicking a row sets selected, which populate copies into the form fields and toggles. Every
 * action either stages a change locally when StructureEditMode is active or calls the API, whose
 * reply goes through result, which reloads. After most state changes method_25426 runs again and
 * recreates every widget, so visibility and enabled flags are always derived from the current
 * view, selected, assetMode, keepOnWin and stepIndex.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureItemApi;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class StructureVirtualItemsScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition arena;
    /**
     * Filled by load from the response arrays definitions, links and incoming_links; items backs
     * view 0 directly, while views 1 and 2 show incoming filtered by status.
     */
    private final List<JsonObject> items = new ArrayList<>(), links = new ArrayList<>(), incoming = new ArrayList<>();
    /**
     * Holds the same object as a row in items or incoming, not a copy, so in-place edits made in
     * edit mode show in the list without a reload.
     */
    private JsonObject selected;
    private boolean loading = true, keepOnWin = false, assetMode = false;
    /**
     * view 0 lists own definitions, 1 lists imports whose status is neither PENDING nor REFUSED,
     * and 2 lists PENDING requests; stepIndex -1 means no grant step, otherwise it indexes
     * arena.questSteps.
     */
    private int view = 0, stepIndex = -1;
    /**
     * Set by openAssetPicker from the current form so the typed values survive the trip to the
     * picker; cleared whenever the selection or view changes so stale values are not applied to
     * another row.
     */
    private JsonObject editorDraft; // Editor draft memory for selection persistence
    /**
     * errorUntil is a System.currentTimeMillis deadline; the banner in method_25394 shows error
     * only until it passes.
     */
    private String error = ""; private long errorUntil;
    private class_342 searchField, nameFr, nameEn, descFr, descEn, appearance, quantity;
    private ArenaModernButton retentionBtn, assetModeBtn, stepBtn, browseBtn;
    private ArenaModernButton newBtn, saveBtn, duplicateBtn, archiveBtn, sharingBtn, requestsBtn;
    private ArenaModernButton importBtn, acceptBtn, refuseBtn, revokeImportBtn, purgeBtn;
    /**
     * px and py are the top-left corner of the W by H frame, centered on each rebuild; a width of
     * 854 gives px = (854 - 620) / 2 = 117.
     */
    private int px, py; private static final int W = 620, H = 360;

    /**
     * Reset at the start of every frame; drawInfoBadge and the button hover checks may set it, and
     * it is drawn last.
     */
    private String hoveredTooltip = null;
    /**
     * Index of the first visible row; at most 8 rows of 30 pixels are drawn starting here.
     */
    private int scroll = 0;

    public StructureVirtualItemsScreen(class_437 parent, ArenaDefinition arena) {
        super(class_2561.method_43470("Structure Items")); this.parent = parent; this.arena = arena;
    }

    /**
     * Runs again after selection changes, view switches and local staged edits, each time creating
     * fresh widgets whose labels, visibility and enabled flags are computed from the current
     * fields.
     */
    @Override protected void method_25426() {
        this.method_37067(); px = (field_22789 - W) / 2; py = (field_22790 - H) / 2;
        boolean en = LanguageUtil.isEnglish();

        // The search field is recreated on every rebuild, so its text is carried over from the old
        // instance.
        String searchText = searchField != null ? searchField.method_1882() : "";
        searchField = new class_342(this.field_22793, px + 15, py + 48, 195, 18, class_2561.method_43470(en ? "Search item..." : "Rechercher un objet..."));
        searchField.method_47404(class_2561.method_43470(en ? "🔍 Search item..." : "🔍 Rechercher..."));
        searchField.method_1880(50);
        searchField.method_1852(searchText);
        method_37063(searchField);

        int chipY = py + 26;
        // Counted here only for the Requests chip label; the chip shows the number in yellow and
        // omits it when zero.
        int pendingCount = (int)incoming.stream().filter(r -> "PENDING".equals(str(r, "status", ""))).count();
        // Chip labels are built only here, so their counts refresh when method_25426 next runs;
        // style argument 0 marks the current view and 2 the others.
        method_37063(new ArenaModernButton(px + 15, chipY, 62, 18, class_2561.method_43470((en ? "Mine" : "Mes items") + " (" + items.size() + ")"), b -> switchView(0), view == 0 ? 0 : 2));
        // Counts incoming rows whose status is neither PENDING nor REFUSED, the same filter
        // currentRows uses for view 1.
        method_37063(new ArenaModernButton(px + 81, chipY, 62, 18, class_2561.method_43470((en ? "Imports" : "Importés") + " (" + incoming.stream().filter(r -> !"PENDING".equals(str(r, "status", "")) && !"REFUSED".equals(str(r, "status", ""))).count() + ")"), b -> switchView(1), view == 1 ? 0 : 2));
        method_37063(new ArenaModernButton(px + 147, chipY, 63, 18, class_2561.method_43470((en ? "Requests" : "Demandes") + (pendingCount > 0 ? " §e(" + pendingCount + ")" : "")), b -> switchView(2), view == 2 ? 0 : 2));

        int formX = px + 225;
        // Editor form fields
        nameFr = field(formX, py + 104, 185, en ? "French Name" : "Nom FR (ex: Clé d'Or)", 80);
        nameEn = field(formX + 195, py + 104, 185, en ? "English Name" : "Nom EN (ex: Golden Key)", 80);
        descFr = field(formX, py + 140, 380, en ? "French description..." : "Description FR (ex: Ouvre la grille nord)", 500);
        descEn = field(formX, py + 176, 380, en ? "English description..." : "Description EN (ex: Opens north gate)", 500);
        appearance = field(formX, py + 212, 255, "minecraft:tripwire_hook", 240);
        quantity = field(formX + 325, py + 248, 55, "1", 2);
        // populate runs before applyDraft so draft values override the selection's values, and
        // both run before the toggle buttons are built so their labels read the updated assetMode,
        // keepOnWin and stepIndex.
        populate();
        if (editorDraft != null) {
            applyDraft(editorDraft);
        }

        browseBtn = new ArenaModernButton(formX + 262, py + 212, 118, 20, class_2561.method_43470(en ? "Browse images" : "Parcourir images"), b -> openAssetPicker(), 2);
        // The browse button is only enabled while asset mode is on, and the mode toggle below
        // keeps this in step.
        browseBtn.field_22763 = assetMode;
        method_37063(browseBtn);

        assetModeBtn = new ArenaModernButton(formX, py + 248, 120, 20, class_2561.method_43470(assetMode ? "🖼 Mode Asset" : "📦 Minecraft Item"), b -> {
            assetMode = !assetMode;
            b.method_25355(class_2561.method_43470(assetMode ? "🖼 Mode Asset" : "📦 Minecraft Item"));
            // The appearance text is replaced only when it does not already match the new mode, so
            // an existing asset path or item id survives toggling to its own mode.
            if (assetMode && !appearance.method_1882().startsWith("asset:")) appearance.method_1852("asset:velneza:textures/gui/structures/items/");
            else if (!assetMode && appearance.method_1882().startsWith("asset:")) appearance.method_1852("minecraft:tripwire_hook");
            if (browseBtn != null) browseBtn.field_22763 = assetMode;
        }, 2);
        method_37063(assetModeBtn);
        retentionBtn = new ArenaModernButton(formX + 126, py + 248, 120, 20, class_2561.method_43470(keepOnWin ? (en ? "🏆 Keep on win" : "🏆 Garder victoire") : (en ? "⏱ Attempt only" : "⏱ Tentative seule")), b -> {
            keepOnWin = !keepOnWin; b.method_25355(class_2561.method_43470(keepOnWin ? (en ? "🏆 Keep on win" : "🏆 Garder victoire") : (en ? "⏱ Attempt only" : "⏱ Tentative seule")));
        }, 2);
        method_37063(retentionBtn);
        // The label is read again after each cycle because stepLabel depends on the new stepIndex.
        stepBtn = new ArenaModernButton(formX, py + 276, 246, 20, class_2561.method_43470(stepLabel()), b -> {
            cycleStep(); b.method_25355(class_2561.method_43470(stepLabel()));
        }, 2);
        method_37063(stepBtn);

        int actY = py + 304;
        newBtn = new ArenaModernButton(formX, actY, 88, 20, class_2561.method_43470(en ? "+ New" : "+ Nouveau"), b -> {
            // Clears selection, draft and toggles before populate so the form shows defaults;
            // method_25426 then calls populate again with the same cleared state.
            selected = null; editorDraft = null; keepOnWin = false; assetMode = false; stepIndex = -1; populate(); method_25426();
        }, 2);
        method_37063(newBtn);
        saveBtn = new ArenaModernButton(formX + 94, actY, 94, 20, class_2561.method_43470(en ? "💾 Save" : "💾 Sauvegarder"), b -> save(), 0);
        method_37063(saveBtn);
        duplicateBtn = new ArenaModernButton(formX + 194, actY, 90, 20, class_2561.method_43470(en ? "📋 Duplicate" : "📋 Dupliquer"), b -> duplicate(), 2);
        duplicateBtn.field_22763 = selected != null;
        method_37063(duplicateBtn);
        // Captured once per rebuild; the archive button's callback uses this value, so it decides
        // between restore and archive as of the last rebuild.
        boolean selectedArchived = selected != null && bool(selected, "archived");
        archiveBtn = new ArenaModernButton(formX + 290, actY, 90, 20, class_2561.method_43470(selectedArchived ? (en ? "Restorer" : "Restaurer") : (en ? "🗑 Archiver" : "🗑 Archiver")), b -> {
            if (selectedArchived) {
                restore();
            } else {
                archive();
            }
        }, selectedArchived ? 2 : 1);
        archiveBtn.field_22763 = selected != null;
        method_37063(archiveBtn);

        int actY2 = py + 328;
        // Opens the consumers screen for the current selection, with this screen as parent;
        // enabled only when something is selected.
        sharingBtn = new ArenaModernButton(formX, actY2, 115, 20, class_2561.method_43470(en ? "👥 Sharing" : "👥 Partage"), b -> field_22787.method_1507(new StructureItemConsumersScreen(this, arena, selected)), 2);
        sharingBtn.field_22763 = selected != null;
        method_37063(sharingBtn);
        requestsBtn = new ArenaModernButton(formX + 120, actY2, 115, 20, class_2561.method_43470(en ? "📬 Requests" : "📬 Demandes"), b -> switchView(2), 2);
        method_37063(requestsBtn);
        purgeBtn = new ArenaModernButton(formX + 240, actY2, 140, 20, class_2561.method_43470(en ? "🗑 Delete" : "🗑 Supprimer"), b -> confirmPurge(), 1);
        // Shown only in view 0 for an archived selection; the loop below recomputes the same
        // condition for purgeBtn.
        purgeBtn.field_22764 = view == 0 && selectedArchived;
        purgeBtn.field_22763 = selected != null && selectedArchived;
        method_37063(purgeBtn);

        // Import/revoke and accept/refuse occupy the same row at py + 295; visibility by view
        // keeps only one pair shown at a time.
        importBtn = new ArenaModernButton(formX, py + 295, 210, 22, class_2561.method_43470(en ? "+ Import from my Structures" : "+ Importer depuis mes Structures"), b -> field_22787.method_1507(new StructureItemImportScreen(this, arena)), 0);
        method_37063(importBtn);
        revokeImportBtn = new ArenaModernButton(formX + 220, py + 295, 120, 22, class_2561.method_43470(en ? "🚫 Revoke import" : "🚫 Révoquer import"), b -> revokeImport(), 1);
        method_37063(revokeImportBtn);

        acceptBtn = new ArenaModernButton(formX, py + 295, 120, 22, class_2561.method_43470(en ? "✔ Accept" : "✔ Accepter"), b -> respondImport("ACCEPTED"), 0);
        method_37063(acceptBtn);
        refuseBtn = new ArenaModernButton(formX + 130, py + 295, 120, 22, class_2561.method_43470(en ? "✕ Refuse" : "✕ Refuser"), b -> respondImport("REFUSED"), 1);
        method_37063(refuseBtn);

        boolean local = view == 0;
        // In view 0 every form widget is shown except purgeBtn, which also needs an archived
        // selection; in views 1 and 2 all of them are hidden.
        for (var widget : new class_339[]{nameFr,nameEn,descFr,descEn,appearance,quantity,retentionBtn,assetModeBtn,stepBtn,browseBtn,newBtn,saveBtn,duplicateBtn,archiveBtn,sharingBtn,requestsBtn,purgeBtn}) if (widget != null) widget.field_22764 = local && (widget != purgeBtn || selectedArchived);
        importBtn.field_22764 = view == 1; revokeImportBtn.field_22764 = view == 1;
        // Revoking is possible only for a link whose status is ACCEPTED.
        revokeImportBtn.field_22763 = selected != null && "ACCEPTED".equals(str(selected, "status", ""));
        acceptBtn.field_22764 = view == 2; refuseBtn.field_22764 = view == 2;
        // Accept and refuse are enabled only for a selected link still in PENDING status.
        acceptBtn.field_22763 = refuseBtn.field_22763 = selected != null && "PENDING".equals(str(selected, "status", ""));

        method_37063(new ArenaModernButton(px + W - 85, py + H - 28, 70, 18, class_2561.method_43470(en ? "Back" : "Retour"), b -> method_25419(), 2));
        // loading starts true and the load callback sets it false, so only the first build, or one
        // after load was called again, starts a fetch.
        if (loading) load();
    }

    private void switchView(int next) {
        // Clamps to 0..2, e.g. 5 becomes 2; selection, draft and scroll are reset because each
        // view lists different rows.
        view = Math.max(0, Math.min(2, next));
        selected = null; editorDraft = null; scroll = 0; method_25426();
    }

    /**
     * Creates a 20-pixel-tall text field whose hint is also its placeholder, caps its length at
     * max, and registers it before returning.
     */
    private class_342 field(int x, int y, int w, String hint, int max) {
        class_342 f = new class_342(this.field_22793, x, y, w, 20, class_2561.method_43470(hint));
        f.method_47404(class_2561.method_43470(hint));
        f.method_1880(max); method_37063(f); return f;
    }

    private void load() {
        loading = true;
        // The reply is handled through class_310.method_1551().execute, so the lists are cleared
        // and refilled on that executor rather than on the future's thread.
        StructureItemApi.list(arena.canonicalId()).thenAccept(json -> class_310.method_1551().execute(() -> {
            loading = false; items.clear(); links.clear(); incoming.clear();
            if (json.has("definitions")) for (var e : json.getAsJsonArray("definitions")) items.add(e.getAsJsonObject());
            if (json.has("links")) for (var e : json.getAsJsonArray("links")) links.add(e.getAsJsonObject());
            if (json.has("incoming_links")) for (var e : json.getAsJsonArray("incoming_links")) incoming.add(e.getAsJsonObject());
            if (selected != null) {
                // Re-finds the selection in the fresh rows by definition_id in view 0 and by
                // link_id otherwise; if no row matches, selected becomes null.
                String id = view == 0 ? str(selected, "definition_id", "") : str(selected, "link_id", "");
                selected = (view == 0 ? items : incoming).stream().filter(i -> id.equals(str(i, view == 0 ? "definition_id" : "link_id", ""))).findFirst().orElse(null);
            }
            // Refills only the form; widgets are not rebuilt here, so chip counts and button
            // states stay as of the last method_25426.
            populate();
        }));
    }

    private void populate() {
        // Does nothing before method_25426 has created the form fields.
        if (nameFr == null) return;
        if (selected == null) {
            nameFr.method_1852(""); nameEn.method_1852(""); descFr.method_1852(""); descEn.method_1852("");
            appearance.method_1852(assetMode ? "asset:velneza:textures/gui/structures/items/" : "minecraft:tripwire_hook");
            quantity.method_1852("1"); return;
        }
        nameFr.method_1852(str(selected, "name_fr", "")); nameEn.method_1852(str(selected, "name_en", ""));
        descFr.method_1852(str(selected, "description_fr", "")); descEn.method_1852(str(selected, "description_en", ""));
        appearance.method_1852(str(selected, "appearance_value", "minecraft:tripwire_hook")); quantity.method_1852(String.valueOf(integer(selected, "grant_quantity", 1)));
        // The toggles follow the selection: anything other than KEEP_ON_WIN means attempt-only,
        // and anything other than ASSET means Minecraft item mode.
        keepOnWin = "KEEP_ON_WIN".equals(str(selected, "retention_policy", "")); assetMode = "ASSET".equals(str(selected, "appearance_kind", ""));
        String step = str(selected, "grant_step_id", ""); stepIndex = -1;
        // The last step whose id matches wins; with no match or no quest steps stepIndex stays -1.
        if (arena.questSteps != null) for (int i = 0; i < arena.questSteps.size(); i++) if (step.equals(arena.questSteps.get(i).getStepIdStr())) stepIndex = i;
    }

    private String stepLabel() {
        boolean en = LanguageUtil.isEnglish();
        // Any index outside arena.questSteps, including -1, shows the "none" label.
        if (stepIndex < 0 || arena.questSteps == null || stepIndex >= arena.questSteps.size()) return en ? "Grant step: None" : "Étape de gain : Aucune";
        var s = arena.questSteps.get(stepIndex);
        return (en ? "Grant: " : "Gain : ") + (s.label == null ? s.type : s.label);
    }

    private void cycleStep() {
        int size = arena.questSteps == null ? 0 : arena.questSteps.size();
        // Cycles none, 0 .. size-1, then back to none; with 3 steps, -1 gives (1 % 4) - 1 = 0,
        // then 1, 2, and 2 gives (4 % 4) - 1 = -1.
        stepIndex = size == 0 ? -1 : (stepIndex + 2) % (size + 1) - 1;
    }

    /**
     * Builds the request body from the form; save, restore and openAssetPicker all use it, so its
     * keys are the ones populate and applyDraft read back.
     */
    private JsonObject payload() {
        JsonObject o = new JsonObject(); o.addProperty("name_fr", nameFr.method_1882()); o.addProperty("name_en", nameEn.method_1882());
        o.addProperty("description_fr", descFr.method_1882()); o.addProperty("description_en", descEn.method_1882());
        o.addProperty("appearance_kind", assetMode ? "ASSET" : "MC_ITEM"); o.addProperty("appearance_value", appearance.method_1882());
        // Non-numeric or empty text, e.g. "ab", falls back to a quantity of 1; the field is capped
        // at 2 characters, so typed values stay within 99.
        try { o.addProperty("grant_quantity", Integer.parseInt(quantity.method_1882())); } catch (Exception e) { o.addProperty("grant_quantity", 1); }
        o.addProperty("retention_policy", keepOnWin ? "KEEP_ON_WIN" : "ATTEMPT_ONLY");
        if (stepIndex >= 0 && arena.questSteps != null && stepIndex < arena.questSteps.size()) o.addProperty("grant_step_id", arena.questSteps.get(stepIndex).getStepIdStr());
        else o.addProperty("grant_step_id", ""); return o;
    }

    /**
     * Reads the same keys payload writes; grant_quantity is a number in the draft but Gson's
     * getAsString turns it back into text for the field.
     */
    private void applyDraft(JsonObject draft) {
        nameFr.method_1852(str(draft, "name_fr", ""));
        nameEn.method_1852(str(draft, "name_en", ""));
        descFr.method_1852(str(draft, "description_fr", ""));
        descEn.method_1852(str(draft, "description_en", ""));
        appearance.method_1852(str(draft, "appearance_value", "minecraft:tripwire_hook"));
        quantity.method_1852(str(draft, "grant_quantity", "1"));
        assetMode = "ASSET".equals(str(draft, "appearance_kind", "MC_ITEM"));
        keepOnWin = "KEEP_ON_WIN".equals(str(draft, "retention_policy", "ATTEMPT_ONLY"));
        String step = str(draft, "grant_step_id", "");
        stepIndex = -1;
        if (arena.questSteps != null) {
            for (int i = 0; i < arena.questSteps.size(); i++) {
                if (step.equals(arena.questSteps.get(i).getStepIdStr())) { stepIndex = i; }
            }
        }
    }

    private void openAssetPicker() {
        // The form is snapshotted before the picker opens; the callback then writes ASSET and the
        // chosen reference into this draft, and method_25426 applies it over the selection when it
        // next runs.
        editorDraft = payload();
        field_22787.method_1507(new StructureLocalAssetPickerScreen(this, "textures/gui/structures/items", ref -> {
            editorDraft.addProperty("appearance_kind", "ASSET");
            editorDraft.addProperty("appearance_value", ref);
        }));
    }

    private void save() {
        // In edit mode the change is staged and a local row is built: revision 1 for a new item,
        // stored revision + 1 otherwise; integer(null, ...) falls back to 1 through its caught
        // exception. Any row with the returned id is removed and the staged row inserted at the
        // top and selected.
        JsonObject p = payload(); if (StructureEditMode.isActive()) { String existing = selected == null ? "" : str(selected, "definition_id", ""); String id = StructureEditMode.stageManagedStructureItem(p, existing, integer(selected, "revision", 1)); JsonObject staged = p.deepCopy(); staged.addProperty("definition_id", id); staged.addProperty("revision", selected == null ? 1 : integer(selected, "revision", 1) + 1); staged.addProperty("active", true); staged.addProperty("archived", false); staged.addProperty("state", "ACTIVE"); items.removeIf(row -> id.equals(str(row, "definition_id", ""))); items.add(0, staged); selected = staged; editorDraft = null; method_25426(); return; }
        // Otherwise a new item is created, or an existing one updated with expected_revision set
        // to the revision the row was loaded with.
        CompletableFuture<JsonObject> future; if (selected == null) future = StructureItemApi.create(arena.canonicalId(), p); else { p.addProperty("expected_revision", integer(selected, "revision", 1)); future = StructureItemApi.update(arena.canonicalId(), str(selected, "definition_id", ""), p); }
        // Both outcomes go through result, which shows an error or clears the selection and
        // reloads.
        future.thenAccept(this::result);
    }

    private void duplicate() {
        if (selected == null) return;
        // The local copy keeps every field of the original, gets name suffixes, a fresh staged id
        // and revision 1, and becomes the selection at the top of the list.
        if (StructureEditMode.isActive()) { JsonObject copy = selected.deepCopy(); copy.addProperty("name_fr", str(selected, "name_fr", "") + " (copie)"); copy.addProperty("name_en", str(selected, "name_en", "") + " (copy)"); String id = StructureEditMode.stageManagedStructureItem(copy, "", 1); copy.addProperty("definition_id", id); copy.addProperty("revision", 1); copy.addProperty("active", true); copy.addProperty("archived", false); items.add(0, copy); selected = copy; populate(); method_25426(); return; }
        StructureItemApi.duplicate(arena.canonicalId(), str(selected, "definition_id", "")).thenAccept(this::result);
    }

    private void archive() {
        if (selected == null) return;
        // Flags are changed on the selected object itself, which is the same object held in items,
        // so the list shows ARCH without a reload.
        if (StructureEditMode.isActive()) { StructureEditMode.stageArchiveStructureItem(str(selected, "definition_id", ""), integer(selected, "revision", 1)); selected.addProperty("active", false); selected.addProperty("archived", true); selected.addProperty("state", "ARCHIVED"); method_25426(); return; }
        StructureItemApi.archive(arena.canonicalId(), str(selected, "definition_id", ""), integer(selected, "revision", 1)).thenAccept(this::result);
    }

    private void restore() {
        // Restoring sends the current form values, so unsaved edits are restored along with the
        // item.
        if (selected == null) return; JsonObject p = payload();
        // The new local row replaces the old one by reference identity, keeping its position in
        // items.
        if (StructureEditMode.isActive()) { int oldRevision = integer(selected, "revision", 1); String id = StructureEditMode.stageManagedStructureItem(p, str(selected, "definition_id", ""), oldRevision); JsonObject old = selected; selected = p.deepCopy(); selected.addProperty("definition_id", id); selected.addProperty("revision", oldRevision + 1); selected.addProperty("active", true); selected.addProperty("archived", false); selected.addProperty("state", "ACTIVE"); items.replaceAll(row -> row == old ? selected : row); method_25426(); return; }
        // Outside edit mode, restore is an update that also sets archived false and active true.
        p.addProperty("expected_revision", integer(selected, "revision", 1)); p.addProperty("archived", false); p.addProperty("active", true); StructureItemApi.update(arena.canonicalId(), str(selected, "definition_id", ""), p).thenAccept(this::result);
    }

    private void confirmPurge() {
        if (selected == null || field_22787 == null) return;
        boolean en = LanguageUtil.isEnglish();
        // The confirmation shows the name in the current language and calls purgeItemPermanently
        // only if confirmed.
        String name = en ? str(selected, "name_en", "") : str(selected, "name_fr", "");
        field_22787.method_1507(new StructurePurgeConfirmScreen(this, name, false, this::purgeItemPermanently));
    }

    private void purgeItemPermanently() {
        if (selected == null) return;
        String defId = str(selected, "definition_id", "");
        int rev = integer(selected, "revision", 1);

        // Items only staged locally are simply dropped
        if (StructureEditMode.isActive() && defId.startsWith("tmp:")) {
            items.removeIf(row -> defId.equals(str(row, "definition_id", ""))); selected = null; populate(); method_25426();
            if (field_22787 != null) field_22787.method_1507(this);
            return;
        }
        // A server purge counts as done only when the reply has purged set to true; either way
        // control returns to this screen from the confirmation screen.
        StructureItemApi.purge(arena.canonicalId(), defId, rev).thenAccept(res -> {
            class_310 mc = class_310.method_1551(); mc.execute(() -> {
                if (res != null && res.has("purged") && res.get("purged").getAsBoolean()) {
                    selected = null; load();
                    if (field_22787 != null) field_22787.method_1507(this);
                } else {
                    result(res); // Display error through central handler
                    if (field_22787 != null) field_22787.method_1507(this);
                }
            });
        });
    }

    private void respondImport(String decision) {
        if (selected == null) return;
        // Staged responses update the link's status and bump its revision locally; after a refusal
        // the link is deselected because view 2 lists only PENDING rows.
        if (StructureEditMode.isActive()) { StructureEditMode.stageRespondItemLink(str(selected, "link_id", ""), decision, integer(selected, "revision", 1)); selected.addProperty("status", decision); selected.addProperty("revision", integer(selected, "revision", 1) + 1); if (!"ACCEPTED".equals(decision)) selected = null; method_25426(); return; }
        StructureItemApi.respond(str(selected, "link_id", ""), decision, integer(selected, "revision", 1)).thenAccept(this::result);
    }

    private void revokeImport() {
        if (selected == null) return;
        // Marks the link REVOKED locally and bumps its revision; REVOKED rows still pass the view
        // 1 filter and stay listed.
        if (StructureEditMode.isActive()) { StructureEditMode.stageRevokeItemLink(str(selected, "link_id", ""), integer(selected, "revision", 1)); selected.addProperty("status", "REVOKED"); selected.addProperty("revision", integer(selected, "revision", 1) + 1); method_25426(); return; }
        StructureItemApi.revoke(str(selected, "link_id", ""), integer(selected, "revision", 1)).thenAccept(this::result);
    }

    /**
     * Inserts a staged link at the top of incoming and switches to the Imports view with it
     * selected; a null link is ignored.
     */
    void addStagedImport(JsonObject link) { if (link == null) return; incoming.add(0, link); view = 1; selected = link; method_25426(); }
    /**
     * Clears the selection and starts a fresh fetch.
     */
    void reloadItems() { selected = null; load(); method_25426(); }

    private void result(JsonObject json) { class_310.method_1551().execute(() -> { 
        // An error reply is shown for 5 seconds and leaves selection and draft untouched.
        if (json.has("error")) { 
            error = json.get("error").getAsString(); errorUntil = System.currentTimeMillis() + 5000; 
        } else { 
            // structure_revision is applied first, so a consumer_revision in the same reply
            // overrides it.
            if (json.has("structure_revision")) arena.revision = json.get("structure_revision").getAsInt(); 
            if (json.has("consumer_revision")) arena.revision = json.get("consumer_revision").getAsInt(); 
            else if (json.has("source_revision") && selected != null && arena.canonicalId().equals(str(selected, "source_structure_id", ""))) arena.revision = json.get("source_revision").getAsInt(); 
            // Any success clears the selection and draft, then reloads all lists.
            selected = null; editorDraft = null; load(); 
        }}); }

    private List<JsonObject> currentRows() { 
        List<JsonObject> base;
        if (view == 0) base = items; 
        else if (view == 2) base = incoming.stream().filter(r -> "PENDING".equals(str(r, "status", ""))).toList(); 
        else base = incoming.stream().filter(r -> !"PENDING".equals(str(r, "status", "")) && !"REFUSED".equals(str(r, "status", ""))).toList();
        String q = searchField != null ? searchField.method_1882().trim().toLowerCase(Locale.ROOT) : "";
        if (q.isEmpty()) return base;
        return base.stream().filter(r -> {
            String fr = str(r, "name_fr", "").toLowerCase(Locale.ROOT);
            String en = str(r, "name_en", "").toLowerCase(Locale.ROOT);
            // Rows without definition_id, such as links, are matched on link_id instead.
            String id = str(r, "definition_id", str(r, "link_id", "")).toLowerCase(Locale.ROOT);
            return fr.contains(q) || en.contains(q) || id.contains(q);
        }).toList();
    }

    @Override
    public boolean method_25402(double mx, double my, int b) {
        // The clickable list area runs from py + 72 to py + H - 35, i.e. 253 pixels, enough for
        // the 8 drawn rows.
        if (b == 0 && mx >= px + 15 && mx <= px + 210 && my >= py + 72 && my <= py + H - 35) {
            // Rows are 30 pixels apart; a click 65 pixels below the list top maps to 65 / 30 = 2,
            // so index scroll + 2.
            int index = scroll + (int)((my - (py + 72)) / 30.0);
            var rows = currentRows();
            if (index >= 0 && index < rows.size()) {
                selected = rows.get(index); editorDraft = null;
                if (view == 0) populate();
                method_25426(); return true;
            }
        }
        return super.method_25402(mx, my, b);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        var rows = currentRows();
        // With 12 rows maxScroll is 12 - 8 = 4; each wheel notch moves one row, upward movement
        // decreasing scroll.
        int maxScroll = Math.max(0, rows.size() - 8);
        // The same clamp means a list of 8 or fewer rows never scrolls.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int)Math.signum(verticalAmount)));
        return true;
    }

    private void drawItemIcon(class_332 ctx, String appVal, boolean isAsset, int ix, int iy) {
        // Only non-blank Minecraft item ids are looked up in class_7923.field_41178; asset rows
        // always get the glyph fallback.
        if (!isAsset && appVal != null && !appVal.isBlank()) {
            try {
                class_2960 id = class_2960.method_12829(appVal);
                if (id != null) {
                    class_1792 item = class_7923.field_41178.method_10223(id);
                    // An unknown id yields class_1802.field_8162 or null, which also falls through
                    // to the glyph.
                    if (item != null && item != class_1802.field_8162) {
                        ctx.method_51427(new class_1799(item), ix, iy);
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }
        ctx.method_25303(this.field_22793, isAsset ? "🖼" : "📦", ix + 3, iy + 4, 0xFFFFFFFF);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        hoveredTooltip = null; ctx.method_25294(0, 0, field_22789, field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();

        // Main frame
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, W, H, 14, 0xFF0B1019, 0x3038BDF8, 1);
        ctx.method_25303(field_22793, "§6📦 §f§l" + (en ? "STRUCTURE VIRTUAL ITEMS" : "OBJETS VIRTUELS DE STRUCTURE"), px + 15, py + 10, 0xFFFFFFFF);

        // List Panel with Search Bar and 8 vertical rows
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, px + 12, py + 70, 201, 255, 10, 0x20000000);
        var rows = currentRows();
        int listY = py + 72;
        for (int i = scroll; i < rows.size() && i < scroll + 8; i++) {
            // Selection is compared by reference, matching how selected is taken from the row
            // lists.
            var row = rows.get(i); boolean sel = row == selected;
            boolean hov = mx >= px + 15 && mx <= px + 210 && my >= listY && my <= listY + 28;
            int bg = sel ? 0x4038BDF8 : (hov ? 0x24FFFFFF : 0x14FFFFFF);
            int border = sel ? 0xFF38BDF8 : (hov ? 0x4038BDF8 : 0x1AFFFFFF);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, px + 15, listY, 195, 28, 6, bg, border, 1);

            // Draw item icon slot
            String appVal = str(row, "appearance_value", "minecraft:tripwire_hook");
            boolean rowAsset = "ASSET".equals(str(row, "appearance_kind", ""));
            drawItemIcon(ctx, appVal, rowAsset, px + 19, listY + 6);

            String name = str(row, en ? "name_en" : "name_fr", "Item");
            String marqueeName = net.velneza.client.phone.QuestManager.getMarqueeText(name, 110, field_22793);
            ctx.method_51433(field_22793, "§f" + marqueeName, px + 40, listY + 5, 0xFFFFFFFF, false);
            
            if (view == 0) {
                boolean arch = bool(row, "archived");
                boolean keep = "KEEP_ON_WIN".equals(str(row, "retention_policy", ""));
                // Archived takes precedence over the retention tag, so an archived keep-on-win
                // item shows ARCH.
                String tag = arch ? "§cARCH" : keep ? "§6KEEP" : "§bTEMP";
                ctx.method_51433(field_22793, tag + " §8x" + integer(row, "grant_quantity", 1), px + 40, listY + 16, 0xFF94A3B8, false);
            } else {
                // Link rows without a status show PENDING in amber; the quantity key here is
                // quantity, not grant_quantity.
                String st = str(row, "status", "PENDING");
                int stCol = "ACCEPTED".equals(st) ? 0xFF10B981 : "REFUSED".equals(st) ? 0xFFEF4444 : 0xFFF59E0B;
                ctx.method_51433(field_22793, "§8[" + st + "] §7x" + integer(row, "quantity", 1), px + 40, listY + 16, stCol, false);
            }
            listY += 30;
        }
        // The empty message waits until loading ends so it is not shown during the first fetch.
        if (rows.isEmpty() && !loading) ctx.method_25300(field_22793, en ? "No items found" : "Aucun objet", px + 112, py + 140, 0xFF64748B);
        if (loading) ctx.method_25300(field_22793, en ? "Loading..." : "Chargement...", px + 112, py + 140, 0xFF38BDF8);

        // Right panel with preview
        int formX = px + 220;
        net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, formX, py + 26, 388, 300, 10, 0x1AFFFFFF);

        if (view == 0) {
            // Preview at the top
            int prevX = formX + 8, prevY = py + 32;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, prevX, prevY, 372, 56, 8, 0x25000000, 0x3038BDF8, 1);
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, prevX + 6, prevY + 6, 44, 44, 6, 0x30FFFFFF, 0x4038BDF8, 1);
            
            // Draw scaled icon (double size)
            ctx.method_51448().method_22903();
            // The icon is translated to the preview slot and scaled by 2, so drawItemIcon is
            // called at 0, 0 within that transform.
            ctx.method_51448().method_46416(prevX + 12, prevY + 12, 0.0f);
            ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
            drawItemIcon(ctx, appearance.method_1882(), assetMode, 0, 0);
            ctx.method_51448().method_22909();

            // A blank French name always shows the placeholder; in English the English name is
            // used only when it is non-blank.
            String curName = nameFr.method_1882().isBlank() ? (en ? "New Virtual Item" : "Nouvel Objet Virtuel") : (en && !nameEn.method_1882().isBlank() ? nameEn.method_1882() : nameFr.method_1882());
            ctx.method_25303(field_22793, "§l" + net.velneza.client.phone.QuestManager.getMarqueeText(curName, 240, field_22793), prevX + 58, prevY + 10, 0xFFFFD700);

            String tagMode = assetMode ? "§d🖼 Local Asset" : "§b📦 MC Item";
            String tagRetention = keepOnWin ? "§6🏆 Garder victoire" : "§7⏱ Tentative seule";
            ctx.method_51433(field_22793, tagMode + " §8• " + tagRetention + " §8• §aQty: " + quantity.method_1882(), prevX + 58, prevY + 26, 0xFFCBD5E1, false);

            // Uses the same range check as stepLabel, so an out-of-range index shows no grant.
            String grantDesc = (stepIndex >= 0 && arena.questSteps != null && stepIndex < arena.questSteps.size()) 
                    ? "§e🔗 " + stepLabel() 
                    : "§8🔗 Aucun gain auto";
            ctx.method_51433(field_22793, grantDesc, prevX + 58, prevY + 38, 0xFF94A3B8, false);

            ctx.method_51433(field_22793, "§7" + (en ? "Name (FR / EN):" : "Nom (FR / EN) :"), formX + 8, py + 92, 0xFFCBD5E1, false);
            ctx.method_51433(field_22793, "§7" + (en ? "Description (FR):" : "Description (FR) :"), formX + 8, py + 128, 0xFFCBD5E1, false);
            ctx.method_51433(field_22793, "§7" + (en ? "Description (EN):" : "Description (EN) :"), formX + 8, py + 164, 0xFFCBD5E1, false);
            ctx.method_51433(field_22793, "§7" + (en ? "Identifier / Asset:" : "Identifiant / Texture :"), formX + 8, py + 200, 0xFFCBD5E1, false);
            ctx.method_51433(field_22793, "§7" + (en ? "Quantity:" : "Quantité :"), formX + 268, py + 252, 0xFFCBD5E1, false);

            // formX + 620 - 258 puts both badges at formX + 362, past the end of the name and
            // appearance rows.
            drawInfoBadge(ctx, mx, my, formX + 620 - 258, py + 92, en ? "Name displayed in player inventory." : "Nom affiché dans l'inventaire du joueur.");
            drawInfoBadge(ctx, mx, my, formX + 620 - 258, py + 200, en ? "Minecraft item ID or local asset texture." : "Identifiant d'item Minecraft ou asset local.");
        } else if (selected != null) {
            // Views 1 and 2 show the selected link's details read-only instead of the form.
            int dx = formX + 16, dy = py + 40;
            String title = str(selected, en ? "name_en" : "name_fr", "Item");
            ctx.method_25303(field_22793, "§6✦ §f§l" + title.toUpperCase(Locale.ROOT), dx, dy, 0xFFFFFFFF); dy += 22;
            // Without a source name in the current language, the source structure id is shown.
            String src = str(selected, en ? "source_name_en" : "source_name_fr", str(selected, "source_structure_id", ""));
            ctx.method_51433(field_22793, "§7" + (en ? "Source Structure: §f" : "Structure Source : §f") + src, dx, dy, 0xFFCBD5E1, false); dy += 18;
            String stp = str(selected, "consumer_step_id", "");
            ctx.method_51433(field_22793, "§7" + (en ? "Linked Step: §b" : "Étape liée : §b") + (stp.isBlank() ? (en ? "None" : "Aucune") : stp), dx, dy, 0xFFCBD5E1, false); dy += 18;
            String usage = str(selected, "usage_mode", "CHECK_AND_CONSUME"); int qty = integer(selected, "quantity", 1);
            ctx.method_51433(field_22793, "§7" + (en ? "Usage Mode: §d" : "Mode d'usage : §d") + usage + " §7×" + qty, dx, dy, 0xFFCBD5E1, false); dy += 18;
            String st = str(selected, "status", "PENDING"); int stCol = "ACCEPTED".equals(st) ? 0xFF10b981 : "REFUSED".equals(st) ? 0xFFef4444 : 0xFFf59e0b;
            ctx.method_51433(field_22793, "§7" + (en ? "Status: " : "Statut : ") + "§l" + st, dx, dy, stCol, false); dy += 24;
            String d = str(selected, en ? "description_en" : "description_fr", "");
            if (!d.isBlank()) {
                net.velneza.client.phone.rendering.ModernRenderer.drawGlassRect(ctx, dx, dy, 356, 80, 8, 0x20000000);
                ctx.method_51440(field_22793, class_2561.method_43470("§7" + d), dx + 8, dy + 8, 340, 0xFFCBD5E1);
            }
        } else {
            ctx.method_25300(field_22793, en ? "Select an item to view details" : "Sélectionnez un élément pour voir les détails", formX + 194, py + 140, 0xFF64748B);
        }

        // The banner appears only while the deadline lies ahead and the message is non-blank.
        if (System.currentTimeMillis() < errorUntil && !error.isBlank()) {
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, formX + 8, py + H - 56, 372, 20, 6, 0xCC7F1D1D, 0xFFef4444, 1);
            ctx.method_25300(field_22793, "§c⚠ " + error, formX + 186 + 8, py + H - 51, 0xFFFFFFFF);
        }

        // These checks run after the info badges, so a hovered button's tooltip replaces a
        // badge's; sharingBtn also needs to be enabled.
        if (retentionBtn != null && retentionBtn.field_22764 && retentionBtn.method_25405(mx, my)) {
            hoveredTooltip = en ? "Keep on win: item remains in inventory after victory.\nAttempt only: item is cleared on exit." : "Garder si victoire : l'objet persiste après victoire.\nTentative seule : l'objet est détruit à la sortie.";
        } else if (assetModeBtn != null && assetModeBtn.field_22764 && assetModeBtn.method_25405(mx, my)) {
            hoveredTooltip = en ? "Minecraft Item: standard vanilla texture.\nLocal Asset: custom texture PNG." : "Minecraft Item : icône standard vanilla.\nLocal Asset : texture PNG personnalisée.";
        } else if (sharingBtn != null && sharingBtn.field_22764 && sharingBtn.field_22763 && sharingBtn.method_25405(mx, my)) {
            hoveredTooltip = en ? "Share item with other structures." : "Partager l'objet avec d'autres structures.";
        } else if (requestsBtn != null && requestsBtn.field_22764 && requestsBtn.method_25405(mx, my)) {
            hoveredTooltip = en ? "Sharing requests received from other structures." : "Demandes de partage reçues depuis d'autres structures.";
        }

        // Widgets are drawn after the panels, and the tooltip after the widgets so it stays on
        // top.
        super.method_25394(ctx, mx, my, delta);
        if (hoveredTooltip != null) ctx.method_51438(field_22793, class_2561.method_43470("§eℹ " + hoveredTooltip), mx, my);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Skip the default screen background
    }

    private void drawInfoBadge(class_332 ctx, int mx, int my, int bx, int by, String tooltip) {
        // Draws a 12-pixel badge whose colors change on hover and records its tooltip for the end
        // of method_25394.
        int size = 12;
        boolean hov = mx >= bx && mx <= bx + size && my >= by && my <= by + size;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, size, size, 3, hov ? 0xFF1E3A5F : 0xFF14243A, hov ? 0xFF38BDF8 : 0xFF3B82F6, 1);
        int textW = this.field_22793.method_1727("i");
        int textX = bx + (size - textW) / 2;
        // The "i" is centered horizontally from its measured width and vertically assuming 8
        // pixels of text height, giving an offset of 2.
        int textY = by + (size - 8) / 2;
        ctx.method_25303(this.field_22793, "i", textX, textY, hov ? 0xFF38BDF8 : 0xFF93C5FD);
        if (hov) hoveredTooltip = tooltip;
    }

    /**
     * Returns d when the object is null, the key is missing or the value is JSON null.
     */
    private static String str(JsonObject o, String k, String d) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d; }
    /**
     * Any failure, including a null object, a missing key or a non-numeric value, returns d.
     */
    private static int integer(JsonObject o, String k, int d) { try { return o.get(k).getAsInt(); } catch (Exception e) { return d; } }
    /**
     * Any failure returns false, so a missing archived flag counts as not archived.
     */
    private static boolean bool(JsonObject o, String k) { try { return o.get(k).getAsBoolean(); } catch (Exception e) { return false; } }
    /**
     * Leaving goes straight back to the screen this one was opened from.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
