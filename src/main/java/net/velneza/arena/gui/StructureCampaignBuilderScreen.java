/*
 * Lets a user edit the campaigns anchored on one ArenaDefinition. The screen shows a list of
 * campaigns, a French/English name and description form, and the stages (nodes) and links (edges)
 * of the selected campaign. Every change is sent through StructureCampaignApi without blocking.
 * Each reply is handed back through class_310.method_1551().execute before it touches screen
 * state. A reply that carries the expected object triggers loadCampaign to refetch the campaign,
 * and any other reply puts its "error" string on screen. method_25426 rebuilds the widgets from
 * the current fields, so each button's enabled flag and label reflect selectedCampaign and
 * selectedNode as they stood at the last rebuild.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureCampaignApi;
import net.velneza.arena.StructureCampaignState;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class StructureCampaignBuilderScreen extends class_437 {
    /**
     * Screen reopened by method_25419 when this one is closed.
     */
    private final class_437 parent;
    /**
     * Structure whose canonicalId creates new campaigns, orders the campaign list and is checked
     * against the edit-mode draft; when it is null, save does nothing.
     */
    private final ArenaDefinition anchor;
    /**
     * Campaign objects from the last mine() reply, replaced as a whole on each load.
     */
    private final List<JsonObject> campaigns = new ArrayList<>();
    /**
     * Stages and links of selectedCampaign; loadCampaign clears and refills both, so they always
     * come from one reply.
     */
    private final List<JsonObject> nodes = new ArrayList<>();
    private final List<JsonObject> edges = new ArrayList<>();
    /**
     * selectedNode is compared by identity when drawn, which is why every reload resets it to null
     * rather than keeping a stale object.
     */
    private JsonObject selectedCampaign, selectedNode;
    private class_342 nameFr, nameEn, descFr, descEn;
    /**
     * Panel geometry set in method_25426 and reused by click, scroll and render hit tests.
     */
    private int px, py, W, H;
    /**
     * Starts true so the first widget build fetches the campaign list; each load sets it and its
     * callback clears it.
     */
    private boolean loading = true;
    /**
     * Chooses the completion mode sent with new stages: true sends STEP with a chosen quest step,
     * false sends STRUCTURE_WIN. As a field, it survives rebuilds.
     */
    private boolean stepCompletion;
    /**
     * Single message line drawn at the bottom of the panel; method_25393 may replace or clear it.
     */
    private String error = ""; private int campaignScroll = 0, nodeScroll = 0;

    public StructureCampaignBuilderScreen(class_437 parent, ArenaDefinition anchor) { super(class_2561.method_43470("Campaign Builder")); this.parent = parent; this.anchor = anchor; }

    /**
     * Builds the whole layout and is called again after selections change, so enabled flags and
     * the Create/Save label are recomputed each time.
     */
    @Override protected void method_25426() {
        // The panel is capped at 620x310 with at least 10 px on each side. For a 400x250 screen,
        // W=380, H=230, px=10, py=10.
        method_37067(); W = Math.min(620, field_22789 - 20); H = Math.min(310, field_22790 - 20); px = (field_22789 - W) / 2; py = (field_22790 - H) / 2;
        boolean en = LanguageUtil.isEnglish();
        // The form column starts 195 px into the panel. With W=620, formW=415 and each name field
        // is (415-8)/2=203 px wide.
        int formX = px + 195, formW = W - 205, half = (formW - 8) / 2;
        nameFr = field(formX, py + 34, half, en ? "French Name" : "Nom FR", 100); nameEn = field(formX + half + 8, py + 34, half, en ? "English Name" : "Nom EN", 100);
        descFr = field(formX, py + 56, formW, en ? "Description FR..." : "Description FR...", 1000); descEn = field(formX, py + 78, formW, en ? "Description EN..." : "Description EN...", 1000);
        // Runs after the fields exist, so they are refilled from selectedCampaign on every
        // rebuild.
        populate();
        
        int x = formX, y = py + 102;
        // Clearing the selection and rebuilding turns the second button into Create and disables
        // every campaign-dependent button.
        method_37063(new ArenaModernButton(x, y, 75, 18, class_2561.method_43470(en ? "+ New" : "+ Nouvelle"), b -> { selectedCampaign = null; selectedNode = null; nodes.clear(); edges.clear(); populate(); method_25426(); }, 2));
        method_37063(new ArenaModernButton(x + 79, y, 82, 18, class_2561.method_43470(selectedCampaign == null ? (en ? "💾 Create" : "💾 Créer") : (en ? "💾 Save" : "💾 Sauver")), b -> save(), 0));
        ArenaModernButton publish = new ArenaModernButton(x + 165, y, 72, 18, class_2561.method_43470(en ? "🚀 Publish" : "🚀 Publier"), b -> publish(), 0);
        publish.field_22763 = selectedCampaign != null; method_37063(publish);
        method_37063(new ArenaModernButton(x + 241, y, 95, 18, class_2561.method_43470(en ? "📬 Approvals" : "📬 Approbations"), b -> field_22787.method_1507(new StructureCampaignApprovalsScreen(this)), 2));
        // The archive button toggles: an ARCHIVED campaign goes back to DRAFT, and any other
        // status goes to ARCHIVED.
        boolean archived = selectedCampaign != null && "ARCHIVED".equals(str(selectedCampaign, "lifecycle_status"));
        ArenaModernButton archive = new ArenaModernButton(x + 340, y, 35, 18, class_2561.method_43470(archived ? "♻" : "📦"), b -> setLifecycle(archived ? "DRAFT" : "ARCHIVED"), 1); archive.field_22763 = selectedCampaign != null; method_37063(archive);

        y = py + 238;
        // Adding a stage needs a selected campaign, because sendNode reads its id and revision.
        ArenaModernButton addNode = new ArenaModernButton(x, y, 95, 20, class_2561.method_43470(en ? "+ Add Stage" : "+ Stage"), b -> chooseStructure(), 0); addNode.field_22763 = selectedCampaign != null; method_37063(addNode);
        // The mode button relabels itself in place, so toggling does not rebuild the screen or
        // reset the form.
        ArenaModernButton mode = new ArenaModernButton(x + 99, y, 80, 20, class_2561.method_43470(stepCompletion ? (en ? "📋 STEP" : "📋 ÉTAPE") : (en ? "🏆 WIN" : "🏆 VICTOIRE")), b -> { stepCompletion = !stepCompletion; b.method_25355(class_2561.method_43470(stepCompletion ? (en ? "📋 STEP" : "📋 ÉTAPE") : (en ? "🏆 WIN" : "🏆 VICTOIRE"))); }, 2); mode.field_22763 = selectedCampaign != null; method_37063(mode);
        // Linking needs a selected node and at least two nodes, since chooseNextNode leaves the
        // selected node out of the targets.
        ArenaModernButton edge = new ArenaModernButton(x + 183, y, 92, 20, class_2561.method_43470(en ? "🔗 Link next" : "🔗 Lier suivant"), b -> chooseNextNode(), 2); edge.field_22763 = selectedNode != null && nodes.size() > 1; method_37063(edge);
        ArenaModernButton edgeEd = new ArenaModernButton(x + 279, y, 96, 20, class_2561.method_43470(en ? "✏ Edit links" : "✏ Éditer liens"), b -> field_22787.method_1507(new StructureCampaignEdgesScreen(this, str(selectedCampaign,"campaign_id"))), 2); edgeEd.field_22763 = selectedCampaign != null && !edges.isEmpty(); method_37063(edgeEd);

        y = py + 264;
        ArenaModernButton root = new ArenaModernButton(x, y, 95, 18, class_2561.method_43470(en ? "⭐ Set start" : "⭐ Départ"), b -> setRoot(), 2); root.field_22763 = selectedCampaign != null && selectedNode != null; method_37063(root);
        // The final reward screen is offered only when a campaign is selected and
        // ClientAdminPermissions.canGlobalAdmin() allows it.
        ArenaModernButton rewardBtn = new ArenaModernButton(x + 99, y, 115, 18, class_2561.method_43470(en ? "👑 Final reward" : "👑 Récompense"), b -> field_22787.method_1507(new StructureCampaignRewardScreen(this, selectedCampaign)), 2); rewardBtn.field_22763 = selectedCampaign != null && ClientAdminPermissions.canGlobalAdmin(); method_37063(rewardBtn);
        method_37063(new ArenaModernButton(px + W - 78, y, 68, 18, class_2561.method_43470(en ? "Back" : "Retour"), b -> method_25419(), 2));
        // Fetches the list only while loading is set, so plain rebuilds after a selection do not
        // refetch it.
        if (loading) loadMine();
    }

    /**
     * The hint text is used both as the widget's message and as its placeholder, and method_1880
     * receives the maximum length.
     */
    private class_342 field(int x, int y, int w, String hint, int max) { class_342 f = new class_342(field_22793, x, y, w, 18, class_2561.method_43470(hint)); f.method_47404(class_2561.method_43470(hint)); f.method_1880(max); method_37063(f); return f; }
    /**
     * Does nothing before the fields are created. With no campaign selected, it empties all four
     * fields.
     */
    private void populate() { if (nameFr == null) return; if (selectedCampaign == null) { nameFr.method_1852(""); nameEn.method_1852(""); descFr.method_1852(""); descEn.method_1852(""); } else { nameFr.method_1852(str(selectedCampaign,"name_fr")); nameEn.method_1852(str(selectedCampaign,"name_en")); descFr.method_1852(str(selectedCampaign,"description_fr")); descEn.method_1852(str(selectedCampaign,"description_en")); } }
    // Campaigns anchored on this screen's structure are listed first.
    private void loadMine() { loading = true; StructureCampaignApi.mine().thenAccept(r -> class_310.method_1551().execute(() -> { loading = false; campaigns.clear(); if (r.has("campaigns")) for (JsonElement e : r.getAsJsonArray("campaigns")) campaigns.add(e.getAsJsonObject()); campaigns.sort(Comparator.comparingInt(o -> anchor != null && anchor.canonicalId().equals(str(o, "anchor_structure_id")) ? 0 : 1)); })); }
    /**
     * On success, replaces nodes and edges, drops the node selection, refills the form and
     * rebuilds. On failure, the old lists stay and only the error is set.
     */
    private void loadCampaign(String id) { loading = true; StructureCampaignApi.get(id).thenAccept(r -> class_310.method_1551().execute(() -> { loading = false; if (r.has("campaign")) { selectedCampaign = r.getAsJsonObject("campaign"); nodes.clear(); edges.clear(); if (r.has("nodes")) r.getAsJsonArray("nodes").forEach(e -> nodes.add(e.getAsJsonObject())); if (r.has("edges")) r.getAsJsonArray("edges").forEach(e -> edges.add(e.getAsJsonObject())); selectedNode = null; populate(); method_25426(); } else error = str(r, "error");})); }
    /**
     * Refetches the current campaign by its id, and does nothing when none is selected.
     */
    void reloadCampaign() { if (selectedCampaign != null) loadCampaign(str(selectedCampaign, "campaign_id")); }

    /**
     * Snapshot of the four text fields. setRoot and setLifecycle reuse it, so those updates also
     * send the current form text.
     */
    private JsonObject form() { JsonObject b = new JsonObject(); b.addProperty("name_fr", nameFr.method_1882()); b.addProperty("name_en", nameEn.method_1882()); b.addProperty("description_fr", descFr.method_1882()); b.addProperty("description_en", descEn.method_1882()); return b; }
    /**
     * Creating uses the anchor's canonicalId. Updating adds expected_revision from the stored
     * campaign, falling back to 1 when it is missing. A success refreshes both the list and the
     * campaign.
     */
    private void save() { if (anchor == null || anchor.arenaId == null) return; JsonObject b = form(); CompletableFuture<JsonObject> op; if (selectedCampaign == null) op = StructureCampaignApi.create(anchor.canonicalId(), b); else { b.addProperty("expected_revision", integer(selectedCampaign, "revision", 1)); op = StructureCampaignApi.update(str(selectedCampaign, "campaign_id"), b); } op.thenAccept(r -> class_310.method_1551().execute(() -> { if (r.has("campaign")) { selectedCampaign = r.getAsJsonObject("campaign"); loadMine(); loadCampaign(str(selectedCampaign, "campaign_id")); } else error = str(r, "error"); })); }
    /**
     * Refuses while the anchor structure has unsaved edits. Otherwise it publishes at the stored
     * revision and reloads the campaign on success.
     */
    private void publish() { if (selectedCampaign == null) return; if (hasUnsavedAnchorDraft()) { error = LanguageUtil.isEnglish() ? "Save the Structure before publishing its campaign." : "Sauvegardez la Structure avant de publier sa campagne."; return; } StructureCampaignApi.publish(str(selectedCampaign, "campaign_id"), integer(selectedCampaign, "revision", 1)).thenAccept(r -> class_310.method_1551().execute(() -> { if (r.has("campaign")) loadCampaign(str(selectedCampaign, "campaign_id")); else error = str(r, "error"); })); }
    /**
     * Fetches public and owned arenas together, merges them and opens a picker whose choice
     * becomes a new stage.
     */
    private void chooseStructure() {
        CompletableFuture<List<ArenaDefinition>> publicArenas = VelneZaMod.getArenaApiClient().fetchArenas();
        CompletableFuture<List<ArenaDefinition>> ownedArenas = VelneZaMod.getArenaApiClient().fetchOwnedArenas();
        // The LinkedHashMap is keyed by canonicalId, so an owned arena replaces a public one with
        // the same id but keeps the first position, and blank ids are skipped. Public [A,B] plus
        // owned [B',C] gives [A,B',C].
        publicArenas.thenCombine(ownedArenas, (base, privateOnes) -> { Map<String, ArenaDefinition> all = new LinkedHashMap<>(); for (ArenaDefinition a : base) if (!a.canonicalId().isBlank()) all.put(a.canonicalId(), a); for (ArenaDefinition a : privateOnes) if (!a.canonicalId().isBlank()) all.put(a.canonicalId(), a); return new ArrayList<>(all.values()); }).thenAccept(arenas -> class_310.method_1551().execute(() -> {
            List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); for (ArenaDefinition a : arenas) items.add(new LibrarySelectionScreen.SelectionItem(a.canonicalId(), a.name, a.structureKind));
            // The picker returns a canonicalId, and it is resolved back to an arena with
            // matchesId; an unmatched id adds nothing.
            field_22787.method_1507(new AdminSelectionScreen(this, LanguageUtil.isEnglish() ? "Campaign Structure" : "Structure de campagne", items, id -> { ArenaDefinition picked = arenas.stream().filter(a -> a.matchesId(id)).findFirst().orElse(null); if (picked != null) addNode(picked); }));
        }));
    }
    /**
     * In STEP mode, a stage on the anchor itself is refused while the anchor draft is unsaved.
     * When the picked arena has quest steps, a second picker chooses the completion step;
     * otherwise the stage is sent with an empty step id.
     */
    private void addNode(ArenaDefinition picked) {
        if (stepCompletion && picked != null && anchor != null && picked.canonicalId().equals(anchor.canonicalId()) && hasUnsavedAnchorDraft()) { error = LanguageUtil.isEnglish() ? "Save the Structure before selecting one of its steps." : "Sauvegardez la Structure avant de sélectionner une de ses étapes."; return; }
        // A step whose label is null is listed under its type instead.
        if (stepCompletion && picked.questSteps != null && !picked.questSteps.isEmpty()) { List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); for (ArenaQuestStep s : picked.questSteps) items.add(new LibrarySelectionScreen.SelectionItem(s.getStepIdStr(), s.label == null ? s.type : s.label, s.type)); field_22787.method_1507(new AdminSelectionScreen(this, LanguageUtil.isEnglish() ? "Stage completion step" : "Étape de fin du stage", items, stepId -> sendNode(picked, stepId))); }
        else sendNode(picked, "");
    }
    /**
     * True only while edit mode is active on an arena with the same canonicalId as the anchor and
     * that arena is dirty.
     */
    private boolean hasUnsavedAnchorDraft() {
        return StructureEditMode.isActive() && StructureEditMode.arena() != null && anchor != null && StructureEditMode.arena().canonicalId().equals(anchor.canonicalId()) && StructureEditMode.dirty();
    }
    /**
     * label_fr falls back to the canonicalId when the name is null, and label_en falls back to the
     * French name when nameEn is null or blank. completion_step_id is an empty string in WIN mode.
     */
    private void sendNode(ArenaDefinition picked, String stepId) { JsonObject b = new JsonObject(); b.addProperty("expected_campaign_revision", integer(selectedCampaign, "revision", 1)); b.addProperty("structure_id", picked.canonicalId()); b.addProperty("label_fr", picked.name == null ? picked.canonicalId() : picked.name); b.addProperty("label_en", picked.nameEn == null || picked.nameEn.isBlank() ? picked.name : picked.nameEn); b.addProperty("completion_mode", stepCompletion ? "STEP" : "STRUCTURE_WIN"); b.addProperty("completion_step_id", stepId); StructureCampaignApi.addNode(str(selectedCampaign, "campaign_id"), b).thenAccept(r -> class_310.method_1551().execute(() -> { if (r.has("node")) loadCampaign(str(selectedCampaign, "campaign_id")); else error = str(r, "error"); })); }
    /**
     * Lists every node except the selected one, labelled in the current language, and hands the
     * chosen node_id to sendEdge.
     */
    private void chooseNextNode() { if (selectedNode == null) return; List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>(); for (JsonObject n : nodes) if (!str(n, "node_id").equals(str(selectedNode, "node_id"))) items.add(new LibrarySelectionScreen.SelectionItem(str(n, "node_id"), str(n, LanguageUtil.isEnglish() ? "label_en" : "label_fr"), str(n, "structure_id"))); field_22787.method_1507(new AdminSelectionScreen(this, LanguageUtil.isEnglish() ? "Next campaign stage" : "Stage suivant", items, this::sendEdge)); }
    /**
     * Each new link is unconditional (ALWAYS with an empty condition object). Its choice texts
     * copy the target's labels and fall back to Continuer/Continue if the target is not in nodes.
     */
    private void sendEdge(String target) { JsonObject targetNode = nodes.stream().filter(n -> str(n, "node_id").equals(target)).findFirst().orElse(null); JsonObject b = new JsonObject(); b.addProperty("expected_campaign_revision", integer(selectedCampaign, "revision", 1)); b.addProperty("from_node_id", str(selectedNode, "node_id")); b.addProperty("to_node_id", target); b.addProperty("condition_type", "ALWAYS"); b.add("condition", new JsonObject()); b.addProperty("choice_fr", targetNode == null ? "Continuer" : str(targetNode, "label_fr")); b.addProperty("choice_en", targetNode == null ? "Continue" : str(targetNode, "label_en")); StructureCampaignApi.addEdge(str(selectedCampaign, "campaign_id"), b).thenAccept(r -> class_310.method_1551().execute(() -> { if (r.has("edge")) loadCampaign(str(selectedCampaign, "campaign_id")); else error = str(r, "error"); })); }
    /**
     * Sets the selected node as the campaign root through a normal update, which also sends the
     * form text and the expected revision.
     */
    private void setRoot() { if (selectedCampaign == null || selectedNode == null) return; JsonObject b = form(); b.addProperty("expected_revision", integer(selectedCampaign, "revision", 1)); b.addProperty("root_node_id", str(selectedNode, "node_id")); StructureCampaignApi.update(str(selectedCampaign, "campaign_id"), b).thenAccept(r -> class_310.method_1551().execute(() -> { if (r.has("campaign")) loadCampaign(str(selectedCampaign, "campaign_id")); else error = str(r, "error"); })); }
    /**
     * Changes lifecycle_status through the same update call, and reloads the campaign on success.
     */
    private void setLifecycle(String status) { if (selectedCampaign == null) return; JsonObject b = form(); b.addProperty("expected_revision", integer(selectedCampaign, "revision", 1)); b.addProperty("lifecycle_status", status); StructureCampaignApi.update(str(selectedCampaign, "campaign_id"), b).thenAccept(r -> class_310.method_1551().execute(() -> { if (r.has("campaign")) loadCampaign(str(selectedCampaign, "campaign_id")); else error = str(r, "error"); })); }

    /**
     * Left-button hit test over the campaign column, with 32 px rows starting at py+40. With
     * my=py+105 and scroll 0, (65/32)=2 selects the third campaign.
     */
    @Override public boolean method_25402(double mx, double my, int b) {
        if (b == 0 && mx >= px + 12 && mx <= px + 187 && my >= py + 40 && my <= py + H - 12) {
        int idx = campaignScroll + (int)((my - (py + 40)) / 32);
            if (idx >= 0 && idx < campaigns.size()) { loadCampaign(str(campaigns.get(idx), "campaign_id")); return true; }
        }
        int formX = px + 195, formW = W - 205;
        // Node rows are 26 px tall from py+127. my=py+180 with nodeScroll 1 gives 1+53/26=3, the
        // fourth node.
        if (b == 0 && mx >= formX && mx <= formX + formW && my >= py + 127 && my <= py + 233) {
            int idx = nodeScroll + (int)((my - (py + 127)) / 26);
            // Rebuilding recomputes which buttons are enabled, but it also repopulates the form
            // from the campaign, so the typed text is saved first and restored afterwards.
            if (idx >= 0 && idx < nodes.size()) { selectedNode = nodes.get(idx); String nf = nameFr.method_1882(), ne = nameEn.method_1882(), df = descFr.method_1882(), de = descEn.method_1882(); method_25426(); nameFr.method_1852(nf); nameEn.method_1852(ne); descFr.method_1852(df); descEn.method_1852(de); return true; }
        }
        return super.method_25402(mx, my, b); }

    /**
     * The side is chosen by x: left of px+190 scrolls campaigns, anything else scrolls nodes. Each
     * event moves one row by the sign of v.
     */
    @Override public boolean method_25401(double mx, double my, double h, double v) { 
        if (mx < px + 190) {
            // Seven campaign rows are visible, so 10 campaigns allow offsets 0 to 3. Nodes show
            // four rows, so the cap there is size minus 4.
            int max = Math.max(0, campaigns.size() - 7);
            campaignScroll = Math.max(0, Math.min(max, campaignScroll - (int)Math.signum(v)));
        } else { int max = Math.max(0, nodes.size() - 4); nodeScroll = Math.max(0, Math.min(max, nodeScroll - (int)Math.signum(v))); }
        return true; }

    /**
     * Draws the backdrop and panel, up to seven campaign rows and four node rows from their scroll
     * offsets, the counts, the loading text and the error, then calls super last.
     */
    @Override public void method_25394(class_332 ctx, int mx, int my, float d) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xEE080D1A); boolean en = LanguageUtil.isEnglish();
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, W, H, 14, 0xFF0B1019, 0x3038BDF8, 1);
        ctx.method_25303(field_22793, "§6🗺 §f§l" + (en ? "MULTI-STRUCTURE CAMPAIGN BUILDER" : "ÉDITEUR DE CAMPAGNES MULTI-STRUCTURES"), px + 15, py + 12, 0xFFFFFFFF);
        
        ModernRenderer.drawGlassRect(ctx, px + 10, py + 34, 178, H - 46, 8, 0x20000000);
        // Selection is matched by campaign_id, not identity, because list entries and
        // selectedCampaign come from separate replies.
        int y = py + 38; for (int i = campaignScroll; i < campaigns.size() && i < campaignScroll + 7; i++) { JsonObject c = campaigns.get(i); boolean sel = selectedCampaign != null && str(c,"campaign_id").equals(str(selectedCampaign,"campaign_id")); boolean hov = mx >= px + 12 && mx <= px + 185 && my >= y && my <= y + 28;
            int bg = sel ? 0x4038BDF8 : (hov ? 0x24FFFFFF : 0x14FFFFFF); int bc = sel ? 0xFF38BDF8 : (hov ? 0x4038BDF8 : 0x1AFFFFFF);
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 12, y, 174, 28, 5, bg, bc, 1); String name = str(c, en ? "name_en" : "name_fr"); String dname = QuestManager.getMarqueeText(name, 105, field_22793); ctx.method_51433(field_22793, "§f" + dname, px + 18, y + 4, -1, false);
            // PUBLISHED is drawn with §a, ARCHIVED with §c, and any other status, such as DRAFT,
            // with §e.
            String status = str(c, "lifecycle_status"); String col = "PUBLISHED".equals(status) ? "§a" : "ARCHIVED".equals(status) ? "§c" : "§e"; ctx.method_51433(field_22793, col + status, px + 18, y + 15, 0xFFCBD5E1, false); y += 32; }
        if (campaigns.isEmpty() && !loading) ctx.method_25300(field_22793, en ? "No campaigns." : "Aucune campagne.", px + 98, py + 120, 0xFF64748B);

        int formX = px + 195, formW = W - 205;
        int y2 = py + 127;
        ModernRenderer.drawGlassRect(ctx, formX, y2, formW, 106, 6, 0x20000000);
        // root_node_id marks the start stage with a star; it stays empty when no campaign is
        // selected.
        String startId = selectedCampaign != null ? str(selectedCampaign, "root_node_id") : "";
        int curY = y2 + 3;
        for (int i = nodeScroll; i < nodes.size() && i < nodeScroll + 4; i++) { JsonObject n = nodes.get(i); boolean sel = n == selectedNode; boolean isStart = str(n, "node_id").equals(startId);
            boolean hov = mx >= formX + 3 && mx <= formX + formW - 3 && my >= curY && my <= curY + 23;
            int bg = sel ? 0x4038BDF8 : (hov ? 0x24FFFFFF : 0x14FFFFFF); int bc = sel ? 0xFF38BDF8 : (hov ? 0x4038BDF8 : 0x1AFFFFFF);
            ModernRenderer.drawRoundedRectWithBorder(ctx, formX + 3, curY, formW - 6, 23, 4, bg, bc, 1);
            String star = isStart ? "§6⭐ " : ""; String label = str(n, en ? "label_en" : "label_fr"); String dlabel = QuestManager.getMarqueeText(label, 140, field_22793);
            // The approval colour is §a for ACCEPTED, §e for PENDING, and §c for any other value,
            // including an empty one.
            ctx.method_51433(field_22793, star + "§f" + dlabel, formX + 8, curY + 4, -1, false); String mode = str(n, "completion_mode"); String appr = str(n, "approval_status"); String acol = "ACCEPTED".equals(appr) ? "§a" : ("PENDING".equals(appr) ? "§e" : "§c"); ctx.method_51433(field_22793, "§8[" + mode + "]  " + acol + appr, formX + 160, curY + 4, 0xFFCBD5E1, false); curY += 25;
        }
        if (nodes.isEmpty() && selectedCampaign != null) ctx.method_25300(field_22793, en ? "No stages added to this campaign yet." : "Aucun stage ajouté à cette campagne.", formX + formW/2, y2 + 45, 0xFF64748B);
        // The summary line shows the sizes of nodes and edges as last loaded.
        ctx.method_51433(field_22793, "§7" + (en ? "Stages: §b" : "Stages : §b") + nodes.size() + "  §7•  " + (en ? "Links: §d" : "Liens : §d") + edges.size(), formX + 220, py + 269, 0xFFCBD5E1, false);
        if (loading) ctx.method_51433(field_22793, en ? "Loading..." : "Chargement...", px + 15, py + H - 18, 0xFF38BDF8, false); 
        if (!error.isBlank()) ctx.method_51433(field_22793, "§c⚠ " + field_22793.method_27523(error, formW - 10), formX, py + H - 10, -1, false);
        super.method_25394(ctx, mx, my, d); }

    /**
     * All string lookups go through StructureCampaignState.str.
     */
    private static String str(JsonObject j, String k) { return StructureCampaignState.str(j, k); }
    /**
     * Any failure returns the fallback, whether the object is null, the key is missing (get
     * returns null) or the value is not numeric.
     */
    private static int integer(JsonObject j, String k, int f) { try { return j.get(k).getAsInt(); } catch (Exception e) { return f; } } 
    /**
     * Closing reopens the parent screen.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); } 
    public boolean method_25421() { return false; }
    // Shows a warning while the anchor structure has unsaved edits, and clears it once saved.
    @Override public void method_25393() { super.method_25393(); String local = LanguageUtil.isEnglish() ? "Unsaved Structure draft: save it before using local steps or publishing." : "Brouillon Structure non sauvegardé : sauvegardez avant les étapes locales ou la publication."; if (hasUnsavedAnchorDraft()) { if (error.isBlank() || error.startsWith("Unsaved Structure draft") || error.startsWith("Brouillon Structure non sauvegardé")) error = local; } else if (error.equals(local)) error = ""; }
    /**
     * Left empty; the full-screen fill is drawn at the start of method_25394.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float d) { }
}
