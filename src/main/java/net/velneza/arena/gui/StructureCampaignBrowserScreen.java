/*
 * Lists the published structure campaigns in a searchable, scrollable column and shows the chosen
 * one's details beside it. The screen fetches the list asynchronously when it first opens, and
 * later refetches re-find the chosen campaign by its campaign_id. The search text narrows the list
 * that both drawing and clicking use, so row indexes stay aligned. Starting a campaign asks the
 * API for a run, stores it in StructureCampaignState and opens the transition screen, keeping this
 * screen as its parent.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.StructureCampaignApi;
import net.velneza.arena.StructureCampaignState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Multi-structure campaign browser. */
public final class StructureCampaignBrowserScreen extends class_437 {
    private final class_437 parent;
    private final List<JsonObject> campaigns = new ArrayList<>();
    /**
     * Holds a reference to one element of campaigns. Drawing tests it with ==, so a refetch must
     * swap it for the matching new object.
     */
    private JsonObject selected;
    /**
     * scroll is the index of the first visible row in the filtered list. Up to 7 rows show from
     * there.
     */
    private int px, py, scroll = 0;
    /**
     * Starts true, so the first layout pass triggers the fetch. The flag also blocks start
     * requests while a request is pending.
     */
    private boolean loading = true;
    /**
     * When not blank, this text appears in the red bar under the detail panel. The start request's
     * error reply sets it, and nothing here clears it.
     */
    private String error = "";
    private class_342 searchField;
    private ArenaModernButton startBtn;

    private static final int W = 620, H = 360;

    public StructureCampaignBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Structure Campaigns"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // px and py place the W×H panel with equal leftover space on each side. Every hit test and
        // draw call is offset from them.
        this.px = (this.field_22789 - W) / 2;
        this.py = (this.field_22790 - H) / 2;

        // Search field
        boolean en = LanguageUtil.isEnglish();
        searchField = new class_342(this.field_22793, px + 15, py + 42, 220, 18, class_2561.method_43470(en ? "Search campaigns..." : "Rechercher une campagne..."));
        searchField.method_47404(class_2561.method_43470(en ? "🔍 Search campaigns..." : "🔍 Rechercher..."));
        searchField.method_1880(50);
        method_37063(searchField);

        // Buttons
        startBtn = new ArenaModernButton(px + 255, py + H - 42, 220, 24, class_2561.method_43470(en ? "⚡ Start / Resume Campaign" : "⚡ Commencer / Reprendre"), b -> start(), 0);
        // With no selection, or while the fetch is still pending, the start button stays off. A
        // row click turns it on.
        startBtn.field_22763 = selected != null && !loading;
        method_37063(startBtn);

        method_37063(new ArenaModernButton(px + W - 95, py + H - 42, 80, 24, class_2561.method_43470(en ? "Back" : "Retour"), b -> method_25419(), 2));

        // Layout can run again after the fetch has finished. Since loading is false by then, the
        // list is not refetched.
        if (loading) load();
    }

    private void load() {
        loading = true;
        // The reply is handled through the executor from class_310.method_1551(), so campaigns and
        // selected change there and not on the thread that completes the future.
        StructureCampaignApi.publicCampaigns().thenAccept(r -> class_310.method_1551().execute(() -> {
            loading = false;
            campaigns.clear();
            if (r.has("campaigns")) r.getAsJsonArray("campaigns").forEach(e -> campaigns.add(e.getAsJsonObject()));
            // Re-select the previously chosen campaign if still present
            if (selected != null) { String sel = str(selected, "campaign_id"); selected = campaigns.stream().filter(c -> sel.equals(str(c, "campaign_id"))).findFirst().orElse(null); }
        }));
    }

    private void start() {
        // Guards against a second start while one is in flight, and against starting with nothing
        // selected.
        if (selected == null || loading) return;
        loading = true;
        StructureCampaignApi.startRun(str(selected, "campaign_id")).thenAccept(r -> class_310.method_1551().execute(() -> {
            loading = false;
            // A reply without "run" is shown as its "error" text, and the screen stays open.
            if (r.has("run")) { JsonObject run = r.getAsJsonObject("run"); StructureCampaignState.set(run); this.field_22787.method_1507(new StructureCampaignTransitionScreen(this, run)); }
            else error = str(r, "error");
        }));
    }

    private List<JsonObject> filteredCampaigns() {
        String q = searchField != null ? searchField.method_1882().trim().toLowerCase(java.util.Locale.ROOT) : "";
        // An empty query returns the backing list itself rather than a copy. Otherwise a campaign
        // matches if its French name, English name or slug contains the query, ignoring case.
        if (q.isEmpty()) return campaigns;
        return campaigns.stream().filter(c -> {
            String fr = str(c, "name_fr").toLowerCase(java.util.Locale.ROOT);
            String en = str(c, "name_en").toLowerCase(java.util.Locale.ROOT);
            String slug = str(c, "slug").toLowerCase(java.util.Locale.ROOT);
            return fr.contains(q) || en.contains(q) || slug.contains(q);
        }).toList();
    }

    @Override public boolean method_25402(double mx, double my, int b) {
        if (b == 0 && mx >= px + 15 && mx <= px + 235 && my >= py + 68 && my <= py + H - 20) {
            // Rows are 32 pixels tall with a 4-pixel gap, so each step is 36. For example, my = py
            // + 110 gives (110 − 68) / 36 = 1, which picks row scroll + 1. A click in a gap counts
            // toward the row above it.
            int idx = scroll + (int) ((my - (py + 68)) / 36); List<JsonObject> fc = filteredCampaigns();
            if (idx >= 0 && idx < fc.size()) { selected = fc.get(idx); if (startBtn != null) startBtn.field_22763 = true; return true; }
        }
        return super.method_25402(mx, my, b);
    }

    /**
     * A positive wheel value moves up one row. The result is held between 0 and size − 7; for
     * example, 10 matches allow scroll values 0 to 3.
     */
    @Override public boolean method_25401(double mx, double my, double h, double v) { List<JsonObject> fc = filteredCampaigns(); scroll = Math.max(0, Math.min(Math.max(0, fc.size() - 7), scroll - (int) Math.signum(v))); return true; }

    @Override public void method_25394(class_332 g, int mx, int my, float pt) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();
        ModernRenderer.drawRoundedRectWithBorder(g, px, py, W, H, 14, 0xFF0B1019, 0x3038BDF8, 1);
        g.method_25303(this.field_22793, "§6🗺 §f§l" + (en ? "MULTI-STRUCTURE CAMPAIGNS" : "CAMPAGNES MULTI-STRUCTURES"), px + 15, py + 14, 0xFFFFFFFF);
        // The count shows every fetched campaign, not just the ones matching the search.
        g.method_51433(this.field_22793, "§8" + campaigns.size() + (en ? " campaigns published" : " campagnes publiées"), px + W - 160, py + 16, 0xFF94A3B8, false);

        // Left sidebar items
        ModernRenderer.drawGlassRect(g, px + 12, py + 66, 226, 280, 10, 0x20000000);
        List<JsonObject> fc = filteredCampaigns();
        // Typing can shrink the filtered list, so scroll is clamped again before the rows are
        // drawn.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, fc.size() - 7)));
        int iy = py + 68;
        for (int i = scroll; i < fc.size() && i < scroll + 7; i++) {
            JsonObject campaign = fc.get(i); boolean active = campaign == selected;
            boolean hover = mx >= px + 15 && mx <= px + 235 && my >= iy && my <= iy + 32;
            int bg = active ? 0x4038BDF8 : (hover ? 0x24FFFFFF : 0x14FFFFFF); int bd = active ? 0xFF38BDF8 : (hover ? 0x4038BDF8 : 0x1AFFFFFF);
            ModernRenderer.drawRoundedRectWithBorder(g, px + 15, iy, 220, 32, 6, bg, bd, 1);
            String title = str(campaign, en ? "name_en" : "name_fr");
            String fittedTitle = QuestManager.getMarqueeText(title, 140, this.field_22793);
            g.method_51433(this.field_22793, "§f" + fittedTitle, px + 22, iy + 6, 0xFFFFFFFF, false);
            
            boolean isVerified = bool(campaign, "verified");
            String verifiedBadge = isVerified ? "§6👑 " : "";
            g.method_51433(this.field_22793, verifiedBadge + "§8#" + str(campaign, "slug"), px + 22, iy + 18, 0xFF94A3B8, false);
            iy += 36;
        }
        // Both messages use the same spot. The empty notice is held back while a fetch is pending,
        // so "Loading..." shows alone.
        if (fc.isEmpty() && !loading) g.method_25300(this.field_22793, en ? "No published campaign." : "Aucune campagne publiée.", px + 125, py + 140, 0xFF64748B);
        if (loading) g.method_25300(this.field_22793, en ? "Loading..." : "Chargement...", px + 125, py + 140, 0xFF38BDF8);

        // Right sidebar description
        int rx = px + 250; int rw = W - 265;
        ModernRenderer.drawGlassRect(g, rx, py + 42, rw, 265, 10, 0x1AFFFFFF);
        if (selected != null) {
            String title = str(selected, en ? "name_en" : "name_fr"); g.method_25303(this.field_22793, "§6✦ §f§l" + QuestManager.getMarqueeText(title, rw - 40, this.field_22793), rx + 14, py + 54, 0xFFFFD700);
            String slug = str(selected, "slug"); boolean ver = bool(selected, "verified");
            g.method_51433(this.field_22793, "§7Identifiant : §b" + slug + (ver ? "  §6[👑 OFFICIELLE]" : "  §7[COMMUNAUTÉ]"), rx + 14, py + 72, 0xFFCBD5E1, false);
            
            ModernRenderer.drawGlassRect(g, rx + 12, py + 92, rw - 24, 145, 8, 0x20000000);
            String desc = str(selected, en ? "description_en" : "description_fr");
            // A blank or missing description for the current language is replaced by a
            // placeholder.
            if (desc.isBlank()) desc = en ? "No description available." : "Aucune description fournie pour cette campagne.";
            g.method_51440(this.field_22793, class_2561.method_43470("§7" + desc), rx + 20, py + 102, rw - 40, 0xFFCBD5E1);
        } else {
            g.method_25300(this.field_22793, en ? "Select a campaign from the list to view details" : "Sélectionnez une campagne pour voir les détails", rx + rw / 2, py + 140, 0xFF64748B);
        }

        if (!error.isBlank()) {
            ModernRenderer.drawRoundedRectWithBorder(g, rx, py + H - 42, rw, 24, 6, 0xCC7F1D1D, 0xFFEF4444, 1);
            g.method_25300(this.field_22793, "§c⚠ " + error, rx + rw / 2, py + H - 34, 0xFFFFFFFF);
        }
        super.method_25394(g, mx, my, pt);
    }

    private static String str(JsonObject o, String k) { return StructureCampaignState.str(o,k); }
    /**
     * Returns false if the key is missing or its value can't be read as a boolean.
     */
    private static boolean bool(JsonObject o, String k) { try { return o.has(k) && o.get(k).getAsBoolean(); } catch (Exception ignored) { return false; } }
    @Override public void method_25419() { this.field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    // Background is drawn in method_25394
    @Override public void method_25420(class_332 g, int mx, int my, float pt) {}
}
