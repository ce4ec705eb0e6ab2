/*
 * A modal screen that previews, confirms and commits the deletion of one Structure node. On first
 * init it gets a preview JSON, built locally by localPreview when edit mode is active or fetched
 * asynchronously from the server by loadPreview. The preview's campaign_blockers, target, shared
 * flag and hard_dependency_count decide which policy buttons appear. The chosen policy goes to
 * submit, which stages the deletion locally or commits it to the server, and the server path
 * finishes in applyResult. Async replies hop onto the client executor and call method_25426 again,
 * so the buttons are always rebuilt from the current preview, error, loading and submitting state.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.velneza.arena.ArenaCache;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureComponentGraphPolicy;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureEditorApi;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

/** Preview-confirm-commit screen for deleting a Structure node. */
public final class StructureNodeDeleteScreen extends class_437 {

    private final class_437 parent;
    private final ArenaDefinition arena;
    private final ArenaQuestStep node;
    private final Runnable refreshed;
    /**
     * Stays null until a preview arrives; a failed commit can replace it with the refreshed
     * preview sent back by the server.
     */
    private JsonObject preview;
    /**
     * Holds an error code or message; while it is non-blank, init never starts another preview
     * load.
     */
    private String error = "";
    /**
     * Stays true while a server preview is pending; no buttons are added until the callback clears
     * it and re-runs init.
     */
    private boolean loading = true;
    /**
     * Set while a server commit is in flight; it blocks double submission and disables every
     * rebuilt button.
     */
    private boolean submitting;

    /**
     * A null callback becomes a no-op so the success paths can call refreshed.run()
     * unconditionally.
     */
    public StructureNodeDeleteScreen(class_437 parent, ArenaDefinition arena, ArenaQuestStep node, Runnable refreshed) {
        super(class_2561.method_43470("Suppression Structure"));
        this.parent = parent; this.arena = arena; this.node = node;
        this.refreshed = refreshed == null ? () -> {} : refreshed;
    }

    @Override protected void method_25426() {
        method_37067();
        // Centres a 340x220 panel. Buttons start 126 px below its top, inset 20 px, 300 px wide;
        // on an 854-wide screen sx is 427 and x is 427-170+20 = 277.
        int w=340, h=220, sx=field_22789/2, sy=field_22790/2, x=sx-w/2+20, y=sy-h/2+126, bw=w-40;
        // In edit mode the preview is computed locally; otherwise the server computes it.
        if (preview == null && error.isBlank()) {
            // Fetches only once: after a server error the preview stays null, so the later re-init
            // falls through to the lone Retour button instead of looping.
            if (StructureEditMode.isActive()) { preview = localPreview(); loading = false; }
            else loadPreview();
        }
        if (loading) return;
        if (preview == null) {
            method_37063(new ArenaModernButton(x, y+54, bw, 22, class_2561.method_43470("Retour"), b -> method_25419(), 2));
            return;
        }
        // Any campaign blocker hides every delete button and leaves only Annuler.
        boolean blocked = preview.has("campaign_blockers") && preview.get("campaign_blockers").isJsonArray() && !preview.getAsJsonArray("campaign_blockers").isEmpty();
        boolean target = preview.has("target") && preview.get("target").isJsonObject();
        boolean shared = target && bool(preview.getAsJsonObject("target"), "shared");
        if (!blocked) {
            if (shared) {
                method_37063(new ArenaModernButton(x,y,bw,22,class_2561.method_43470("Supprimer seulement ce nœud"), b -> submit("NODE_ONLY"),1));
                method_37063(new ArenaModernButton(x,y+26,bw,22,class_2561.method_43470("Supprimer tous les nœuds + entité"), b -> submit("ALL_USAGES_AND_TARGET"),1));
            } else if (target) {
                method_37063(new ArenaModernButton(x,y,bw,22,class_2561.method_43470("Supprimer nœud + entité"), b -> submit("NODE_AND_TARGET"),1));
                method_37063(new ArenaModernButton(x,y+26,bw,22,class_2561.method_43470("Supprimer seulement le nœud"), b -> submit("NODE_ONLY"),2));
            } else {
                method_37063(new ArenaModernButton(x,y,bw,22,class_2561.method_43470("Supprimer zone/nœud + dépendances"), b -> submit("NODE_AND_TARGET"),1));
                // A missing or unreadable count reads as 0 through integer(), so the node-only
                // option is offered in that case too.
                if (integer(preview, "hard_dependency_count") <= 0)
                    method_37063(new ArenaModernButton(x,y+26,bw,22,class_2561.method_43470("Supprimer seulement le nœud"), b -> submit("NODE_ONLY"),2));
            }
        }
        method_37063(new ArenaModernButton(x,y+54,bw,22,class_2561.method_43470("Annuler"), b -> method_25419(),2));
        // submit sets submitting and re-runs init, so the buttons just rebuilt come back disabled
        // until the commit reply arrives.
        for (class_364 child : method_25396()) if (child instanceof ArenaModernButton button) button.field_22763 = !submitting;
    }

    private void loadPreview() {
        loading = true;
        // The result is handed to the client executor before any screen state is touched; an error
        // reply leaves the preview null.
        StructureEditorApi.deletionPreview(arena.canonicalId(), node.getStepIdStr()).thenAccept(r -> class_310.method_1551().execute(() -> {
            loading=false; if (r.has("error")) error=str(r,"error"); else preview=r; method_25426();
        }));
    }

    /**
     * Builds the same JSON shape the server preview uses. The reference prefers a non-blank NPC
     * id, then the world object id, then "". A target counts as shared when more than one node
     * links to it; for example, two linked nodes give shared true and usage_count 2.
     */
    private JsonObject localPreview() {
        JsonObject result = new JsonObject();
        JsonObject target = new JsonObject();
        String reference = node.targetNpcId != null && !node.targetNpcId.isBlank() ? node.targetNpcId
                : node.targetWoId == null ? "" : node.targetWoId;
        NpcData npc = StructureEditMode.resolveNpcTarget(node.targetNpcId);
        WorldObjectData object = StructureEditMode.resolveWorldObjectTarget(node.targetWoId);
        int usages = 0;
        if (npc != null) {
            target.addProperty("kind", "NPC"); target.addProperty("id", npc.id);
            usages = StructureComponentGraphPolicy.linkedToNpc(arena, npc).size();
        } else if (object != null) {
            target.addProperty("kind","WORLD_OBJECT"); target.addProperty("id", object.id);
            target.addProperty("object_id", object.objectId);
            usages = StructureComponentGraphPolicy.linkedToWorldObject(arena, object).size();
        }
        if (npc != null || object != null) {
            target.addProperty("shared", usages > 1); target.addProperty("usage_count", usages);
            result.add("target", target);
        }
        result.addProperty("target_reference", reference);
        // Missing means a reference was set but resolved to neither an NPC nor a world object.
        result.addProperty("target_missing", !reference.isBlank() && npc == null && object == null);
        result.addProperty("hard_dependency_count", StructureEditMode.graphDeletionDependencyCount(node));
        // The array is always present, so render and init can test its size directly.
        result.add("campaign_blockers", new JsonArray());
        if (StructureEditMode.hasCampaignBlocker(node)) result.getAsJsonArray("campaign_blockers").add("published_campaign");
        return result;
    }

    /**
     * In edit mode, staging is synchronous and a non-blank failure string keeps the screen open,
     * with the message drawn by render. On the server path, the revision and dependency hash from
     * the preview (0 and "" if absent) go along with the policy. A reply carrying an error can
     * bring a fresh preview, and re-running init then offers the buttons that match the new
     * dependencies.
     */
    private void submit(String policy) {
        if (submitting) return;
        if (StructureEditMode.isActive()) {
            String failure = StructureEditMode.stageGraphDeletion(node, policy);
            if (!failure.isBlank()) { error = failure; return; }
            refreshed.run(); field_22787.method_1507(parent); return;
        }
        submitting = true; method_25426();
        StructureEditorApi.deletionCommit(arena.canonicalId(), node.getStepIdStr(), policy,
                integer(preview,"structure_revision"), str(preview,"dependency_hash")).thenAccept(r -> class_310.method_1551().execute(() -> {
            submitting=false;
            if (r.has("error")) { error=str(r,"error"); if (r.has("preview") && r.get("preview").isJsonObject()) preview=r.getAsJsonObject("preview"); method_25426(); return; }
            applyResult(r); refreshed.run(); field_22787.method_1507(parent);
        }));
    }

    /**
     * Matching steps are collected first and removed in a single call after the loop over
     * questSteps ends. The arena then takes the reply's revision (0 if absent) and goes back to
     * DRAFT. Only changed entries of the two archive types evict ids from the local caches; other
     * types are ignored.
     */
    private void applyResult(JsonObject r) {
        Set<String> ids = new HashSet<>();
        if (r.has("node_ids") && r.get("node_ids").isJsonArray())
            r.getAsJsonArray("node_ids").forEach(e -> ids.add(e.getAsString()));
        List<ArenaQuestStep> removed = new ArrayList<>();
        for (ArenaQuestStep s : arena.questSteps) if (ids.contains(s.getStepIdStr())) removed.add(s);
        StructureComponentGraphPolicy.removeNodes(arena, removed);
        arena.revision = integer(r,"revision"); arena.lifecycleStatus="DRAFT";
        if (r.has("changed") && r.get("changed").isJsonArray()) r.getAsJsonArray("changed").forEach(e -> {
            JsonObject ch=e.getAsJsonObject(); String type=str(ch,"type"), id=str(ch,"id");
            if ("ARCHIVE_NPC".equals(type)) NpcCache.remove(id); else if ("ARCHIVE_WORLD_OBJECT".equals(type)) WorldObjectCache.remove(id);
        });
        ArenaCache.put(arena);
    }

    /**
     * Left empty because method_25394 draws its own scrim and panel.
     */
    @Override public void method_25420(class_332 g,int mx,int my,float pt) {}
    @Override public void method_25394(class_332 g,int mx,int my,float pt){
        LeagueUI.scrim(g,field_22789,field_22790);
        int w=340,h=220,sx=field_22789/2,sy=field_22790/2,x=sx-w/2,y=sy-h/2;
        ModernRenderer.drawRoundedRectWithBorder(g,x,y,w,h,6,-183823840,-1096636,1);
        g.method_25294(x+6,y+1,x+w-6,y+2,-2131803068);
        g.method_25300(field_22793,"§c§lSUPPRESSION STRUCTURE",sx,y+14,0xFFFFFFFF);
        g.method_25300(field_22793,"§f"+(node.label==null?node.type:node.label),sx,y+30,0xFFFFFFFF);
        g.method_25294(x+10,y+44,x+w-10,y+45,820986948);
        if (loading) g.method_25300(field_22793,"§eAnalyse des dépendances…",sx,y+65,0xFFFFFFFF);
        else if (preview != null) {
            JsonObject target = preview.has("target") && preview.get("target").isJsonObject() ? preview.getAsJsonObject("target") : null;
            // Picks the message in priority order: missing target first, then no target, then
            // shared, then exclusive.
            String t = bool(preview,"target_missing") ? "§eLa cible référencée est déjà absente. Le nœud et ses dépendances peuvent être nettoyés." :
                    target==null ? "§7Aucune entité : les dépendances de la zone/étape seront nettoyées atomiquement." :
                    bool(target,"shared") ? "§eCible partagée. Choisissez le nœud seul ou tous ses usages avec l’entité." : "§7Cible exclusive. La suppression de l’entité inclut ses bindings et recettes.";
            g.method_51440(field_22793,class_2561.method_43470(t),x+18,y+52,304,0xFFFFFFFF);
            // The dependency count is shown only when it is positive.
            int hard=integer(preview,"hard_dependency_count"); if (hard>0) g.method_51433(field_22793,"§6Dépendances : "+hard,x+18,y+88,0xFFFFFFFF,false);
            if (preview.has("campaign_blockers") && preview.get("campaign_blockers").getAsJsonArray().size()>0) g.method_51433(field_22793,"§cBloqué par une campagne publiée",x+18,y+102,0xFFFFFFFF,false);
        }
        if (!error.isBlank()) g.method_51440(field_22793,class_2561.method_43470("§c"+human(error)),x+18,y+115,304,0xFFFFFFFF);
        super.method_25394(g,mx,my,pt);
    }

    /**
     * Maps known server error codes to French text. Any other code, including local staging
     * failures, is shown verbatim.
     */
    private static String human(String code){return switch(code){
        case "structure_component_shared" -> "Cette cible est partagée : choisissez tous les nœuds ou conservez l’entité.";
        case "structure_deletion_campaign_blocked" -> "Une campagne publiée utilise cette étape. Modifiez d’abord la campagne.";
        case "structure_deletion_dependencies_changed" -> "La Structure a changé. Les dépendances ont été recalculées.";
        case "structure_deletion_dependencies_require_cascade" -> "Cette étape possède des dépendances : choisissez la suppression avec dépendances.";
        default -> code; };}
    /**
     * str, bool and integer return "", false and 0 when the key is absent or the value has the
     * wrong type, swallowing any parse exception.
     */
    private static String str(JsonObject o,String k){try{return o.has(k)&&!o.get(k).isJsonNull()?o.get(k).getAsString():"";}catch(Exception ignored){return"";}}
    private static boolean bool(JsonObject o,String k){try{return o.has(k)&&o.get(k).getAsBoolean();}catch(Exception ignored){return false;}}
    private static int integer(JsonObject o,String k){try{return o.has(k)?o.get(k).getAsInt():0;}catch(Exception ignored){return 0;}}
    /**
     * Closing always returns to the parent screen, guarded against a null client.
     */
    @Override public void method_25419(){if(field_22787!=null)field_22787.method_1507(parent);}
    @Override public boolean method_25421(){return false;}
}
