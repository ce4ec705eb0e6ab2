/*
 * Shows a paged list of one structure's identity groups fetched from StructureEditorApi, and lets
 * the user open the editor for a new or the selected group, duplicate it, or archive it. Every
 * change of state (selection, page, load result, server reply) ends in a call to method_25426,
 * which clears and rebuilds all buttons from the fields. Fetching is driven by the loading flag:
 * whenever the list is empty while loading is true, a rebuild issues a request. The async reply is
 * applied on the client thread and then triggers another rebuild.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.StructureEditorApi;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureIdentityGroupsScreen extends class_437 {
    private final class_437 parent;
    private final String structure;
    private final List<JsonObject> groups = new ArrayList<>();
    /**
     * Index into groups, not into the current page. -1 means nothing is selected and disables the
     * Edit, Duplicate and Archive buttons.
     */
    private int selected = -1;
    private int page;
    private String error = "";
    /**
     * Starts true so the first rebuild fetches. duplicate, archive and refreshAfterEdit set it to
     * true again after clearing groups, which requests a reload.
     */
    private boolean loading = true;

    public StructureIdentityGroupsScreen(class_437 parent, String structure) {
        super(class_2561.method_43470("Groupes d'identité"));
        this.parent = parent;
        this.structure = structure;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // The panel is capped at 550x315 and shrinks to leave a 10 px margin on small windows;
        // method_25394 repeats the same math, so both must change together.
        int w = Math.min(550, this.field_22789 - 20);
        int h = Math.min(315, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        boolean en = LanguageUtil.isEnglish();
        if (groups.isEmpty() && loading) load();
        // Six rows per page, rounded up, with at least one page: 13 groups give (13+5)/6 = 3 pages
        // and 0 groups give 1. page is clamped because the list may have shrunk since it was set.
        int pages = Math.max(1, (groups.size() + 5) / 6);
        page = Math.max(0, Math.min(page, pages - 1));
        int start = page * 6;
        int end = Math.min(start + 6, groups.size());
        for (int i = start; i < end; i++) {
            final int idx = i;
            JsonObject value = groups.get(i);
            // Rows start 46 px below the panel top and are 34 px apart, leaving 4 px between the
            // 30 px buttons.
            int yy = y + 46 + (i - start) * 34;
            boolean isSel = selected == i;
            String name = (isSel ? "▶ " : "") + localizedName(value);
            String counts = " §8· §bH: " + size(value, "male_names") + " §7/ §dF: " + size(value, "female_names");
            String sysTag = bool(value, "system_default") ? (en ? " §6[System]" : " §6[Système]") : "";
            // The last argument is 0 for the selected row and 2 otherwise. A click only records
            // the absolute index and rebuilds.
            method_37063(new ArenaModernButton(x + 18, yy, w - 36, 30,
                class_2561.method_43470(name + counts + sysTag), b -> {
                    this.selected = idx;
                    this.method_25426();
                }, isSel ? 0 : 2));
        }
        int btnY = y + h - 54;
        // Passes null as the group, unlike Edit, which passes the selected JsonObject.
        method_37063(new ArenaModernButton(x + 18, btnY, 85, 20, class_2561.method_43470(en ? "+ New" : "+ Nouveau"), b ->
            field_22787.method_1507(new StructureIdentityGroupEditorScreen(this, structure, null)), 0));
        ArenaModernButton modBtn = new ArenaModernButton(x + 107, btnY, 85, 20, class_2561.method_43470(en ? "Edit" : "Modifier"), b -> {
            if (selected >= 0 && selected < groups.size()) field_22787.method_1507(new StructureIdentityGroupEditorScreen(this, structure, groups.get(selected)));
        }, 2);
        modBtn.field_22763 = selected >= 0;
        method_37063(modBtn);
        ArenaModernButton dupBtn = new ArenaModernButton(x + 196, btnY, 85, 20, class_2561.method_43470(en ? "Duplicate" : "Dupliquer"), b -> duplicate(), 2);
        dupBtn.field_22763 = selected >= 0;
        method_37063(dupBtn);
        ArenaModernButton archBtn = new ArenaModernButton(x + 285, btnY, 85, 20, class_2561.method_43470(en ? "Archive" : "Archiver"), b -> archive(), 1);
        // Archive stays disabled for groups flagged system_default, and archive() repeats this
        // check.
        archBtn.field_22763 = selected >= 0 && selected < groups.size() && !bool(groups.get(selected), "system_default");
        method_37063(archBtn);
        ArenaModernButton prevBtn = new ArenaModernButton(x + 378, btnY, 32, 20, class_2561.method_43470("◀"), b -> { page = Math.max(0, page - 1); this.method_25426(); }, 2);
        prevBtn.field_22763 = page > 0; method_37063(prevBtn);
        // The lambda captures pages from this rebuild; because every change rebuilds, the captured
        // value stays current.
        ArenaModernButton nextBtn = new ArenaModernButton(x + 414, btnY, 32, 20, class_2561.method_43470("▶"), b -> { page = Math.min(pages - 1, page + 1); this.method_25426(); }, 2);
        nextBtn.field_22763 = page < pages - 1; method_37063(nextBtn);
        method_37063(new ArenaModernButton(x + w - 88, y + h - 26, 70, 20, class_2561.method_43470(en ? "Back" : "Retour"), b -> field_22787.method_1507(parent), 2));
    }

    private void load() {
        loading = true;
        // The reply is handed to execute so the list and flags change on the client thread rather
        // than on the thread completing the future. A reply may carry groups, an error or both,
        // and the groups are kept even when an error is present.
        StructureEditorApi.identityGroups(structure).thenAccept(result -> field_22787.execute(() -> {
            groups.clear();
            if (result.has("groups")) for (JsonElement e : result.getAsJsonArray("groups")) groups.add(e.getAsJsonObject());
            if (result.has("error")) error = result.get("error").getAsString();
            loading = false;
            this.method_25426();
        }));
    }

    /**
     * Drops the cached groups, selection, page and error and sets loading, so the rebuild at the
     * end starts a fresh fetch.
     */
    void refreshAfterEdit() {
        groups.clear();
        selected = -1;
        page = 0;
        error = "";
        loading = true;
        this.method_25426();
    }

    private void duplicate() {
        if (selected < 0 || selected >= groups.size()) return;
        JsonObject body = new JsonObject();
        // Asks the server to copy by group_id, and str yields an empty string if that field is
        // missing. On success the list is cleared and loading is set so the rebuild refetches,
        // while selected keeps its index.
        body.addProperty("duplicate_from_group_id", str(groups.get(selected), "group_id"));
        StructureEditorApi.createIdentityGroup(structure, body).thenAccept(result -> field_22787.execute(() -> {
            if (result.has("error")) error = result.get("error").getAsString();
            else { groups.clear(); loading = true; }
            this.method_25426();
        }));
    }

    private void archive() {
        if (selected < 0 || selected >= groups.size() || bool(groups.get(selected), "system_default")) return;
        JsonObject value = groups.get(selected);
        // revision defaults to 1 when it is absent or unreadable. On an error with a usages array,
        // its length is appended, so 3 usages add " · 3 utilisation(s)". On success the selection
        // is cleared and a refetch is triggered.
        StructureEditorApi.archiveIdentityGroup(structure, str(value, "group_id"), integer(value, "revision", 1)).thenAccept(result -> field_22787.execute(() -> {
            if (result.has("error")) { error = result.get("error").getAsString(); if (result.has("usages")) error += " · " + result.getAsJsonArray("usages").size() + " utilisation(s)"; }
            else { groups.clear(); selected = -1; loading = true; }
            this.method_25426();
        }));
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    /**
     * Empty background hook; method_25394 paints its own full-window fill instead.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(550, this.field_22789 - 20);
        int h = Math.min(315, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 14, 0xFF0B1019, 0x3038BDF8, 1);
        context.method_25300(this.field_22793, "§6♟ §f§l" + (en ? "NPC IDENTITY & TRAINER LIBRARY" : "BIBLIOTHÈQUE D'IDENTITÉS PNJ & DRESSEURS"), this.field_22789 / 2, y + 14, 0xFFFFFFFF);
        if (loading) context.method_25300(this.field_22793, en ? "Loading identities..." : "Chargement des identités...", this.field_22789 / 2, y + h / 2, 0xFF38BDF8);
        // The empty message only shows after a fetch has finished, so it never overlaps the
        // loading text.
        if (groups.isEmpty() && !loading) context.method_25300(this.field_22793, en ? "No identity group found." : "Aucun groupe d'identité trouvé.", this.field_22789 / 2, y + h / 2 - 10, 0xFF64748B);
        // The error is trimmed to the panel's inner width and drawn on the bottom line, the same
        // line as the Back button.
        if (!error.isBlank()) context.method_51433(this.field_22793, "§c⚠ " + this.field_22793.method_27523(error, w - 36), x + 18, y + h - 24, 0xFFFFFFFF, false);
        // Widgets are drawn last, so the buttons sit above the panel and texts.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private static String localizedName(JsonObject value) {
        String primary = str(value, LanguageUtil.isEnglish() ? "name_en" : "name_fr");
        String fallback = str(value, LanguageUtil.isEnglish() ? "name_fr" : "name_en");
        // A blank name in the current language falls back to the other language, which may itself
        // be empty.
        return primary.isBlank() ? fallback : primary;
    }
    /**
     * These helpers read optional fields leniently: a missing key or a value of the wrong type
     * yields 0, an empty string, the given default or false instead of throwing.
     */
    private static int size(JsonObject object, String key) { return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key).size() : 0; }
    private static String str(JsonObject object, String key) { try { return object.has(key) ? object.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    private static int integer(JsonObject object, String key, int defaultValue) { try { return object.has(key) ? object.get(key).getAsInt() : defaultValue; } catch (Exception ignored) { return defaultValue; } }
    private static boolean bool(JsonObject object, String key) { try { return object.has(key) && object.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }
}
