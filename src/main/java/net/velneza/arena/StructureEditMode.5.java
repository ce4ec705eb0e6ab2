package net.velneza.arena;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.velneza.arena.gui.StructureComponentDeleteScreen;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** Local drafting mode: stages revision-guarded operations. */
public final class StructureEditMode {
    /** Drafting tools used by the structure editor. */
    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }
    /** Component families that can be drafted locally. */
    public enum Kind { NPC, WORLD_OBJECT, BINDING, ZONE, WARP }

    /** Local marker data mirrored from the server snapshot plus staged operations. */
    public static final class Marker {
        public Kind kind; public String id; public JsonObject data; public boolean existing; public boolean valid = true;
        /** Creates a local structure marker backed by snapshot or draft JSON. */
        Marker(Kind k,String i,JsonObject d,boolean e){kind=k;id=i;data=d;existing=e;}
        /** Returns a detached copy used by previews and selection state. */
        Marker copy(){return new Marker(kind,id,data.deepCopy(),existing);}
        /** Returns the marker's position from its JSON data. */
        class_243 pos(){return new class_243(num(data,"x",0),num(data,"y",0),num(data,"z",0));}
    }

    private static boolean active;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static StructurePlacementPolicy.Bounds freecamBounds;
    /** Placement anchor used to clamp the free camera. */
    private static class_243 anchor;
    private static Tool tool=Tool.SELECT;
    private static Marker ghost, selected;
    private static final List<Marker> draftMarkers=new ArrayList<>();
    private static final List<JsonObject> snapshotItems=new ArrayList<>();
    private static String status="";
    private static boolean definitionDirty;
    /** Original marker position captured when a move or rotate gesture starts. */
    private static class_243 transformOrigin;
    /** Active axis lock for a local transform, or zero for none. */
    private static char axisLock;
    private static boolean autoFacePlacement;
    private static Runnable repeatPlacementAction;

    /** Appends a generated step after every leaf of the graph, or after START when there is no leaf. */
    public static void attachAutoStep(ArenaQuestStep step){
        // The leaves are collected before the new step is added, so the step never counts as its
        // own leaf. START is skipped even when it has no successors, and a step with a null or
        // empty nextNodeIds is a leaf. With leaves A and B, both get the new id, and START gets it
        // only when there are no leaves at all.
        if(!active||readOnly||arena==null||step==null)return;
        String id=step.getStepIdStr();
        ArenaQuestStep start=null;
        List<ArenaQuestStep> leaves=new ArrayList<>();
        for(ArenaQuestStep current:arena.questSteps){
            if("START".equalsIgnoreCase(current.type)){start=current;continue;}
            if(current.nextNodeIds!=null&&!current.nextNodeIds.isEmpty())continue;
            leaves.add(current);
        }
        if(!leaves.isEmpty()){
            for(ArenaQuestStep leaf:leaves){
                if(leaf.nextNodeIds==null)leaf.nextNodeIds=new ArrayList<>();
                if(!leaf.nextNodeIds.contains(id))leaf.nextNodeIds.add(id);
            }
        }else if(start!=null){
            if(start.nextNodeIds==null)start.nextNodeIds=new ArrayList<>();
            if(!start.nextNodeIds.contains(id))start.nextNodeIds.add(id);
        }
        arena.questSteps.add(step);
        arena.invalidateStepCache();
        definitionDirty=true;
        persistRecovery();
    }

    /** Removes a generated step and every link pointing to it. */
    public static void removeAutoStep(String stepId){
        if(!active||readOnly||arena==null||stepId==null||stepId.isBlank())return;
        // Every inbound link is removed before the step itself, so no nextNodeIds entry is left
        // naming a missing id. Both matches are case-sensitive.
        for(ArenaQuestStep step:arena.questSteps){
            if(step.nextNodeIds!=null)step.nextNodeIds.remove(stepId);
        }
        arena.questSteps.removeIf(s->stepId.equals(s.getStepIdStr()));
        arena.invalidateStepCache();
        definitionDirty=true;
        persistRecovery();
    }

    /** Stages a PNJ modification, or starts placement for a new PNJ. */
    public static void stageUpdate(NpcData npc,boolean isNew){
        if(!active||readOnly||npc==null)return;
        String id=npc.id==null?"":npc.id;
        // A "tmp:" id is a component that was never saved. Its operation carries no expected
        // revision, and its marker has existing=false.
        if(id.startsWith("tmp:")){
            saveUndo();
            JsonObject o=npcJson(npc);
            o.addProperty("id",id);o.addProperty("temp_id",id);
            preservePendingTransform(id,o);
            JsonObject op=new JsonObject();
            op.addProperty("type","UPSERT_NPC");op.addProperty("id",id);op.addProperty("temp_id",id);op.add("data",o);
            replaceExistingMutations(id,op);
            upsertDraftMarker(new Marker(Kind.NPC,id,o.deepCopy(),false));
            persistRecovery();
            status="Modification PNJ ajoutée au brouillon";return;
        }
        // A new or blank-id PNJ goes to placement without an undo point. Placement stages the
        // draft later.
        if(isNew||id.isBlank()){beginPlacement(npc);return;}
        saveUndo();
        JsonObject o=npcJson(npc);
        preservePendingTransform(id,o);
        // A saved PNJ is guarded by its componentRevision. replaceExistingMutations keeps a single
        // pending operation per id.
        JsonObject op=existingOperation("UPSERT_NPC",id,npc.componentRevision,o);
        replaceExistingMutations(id,op);
        upsertDraftMarker(new Marker(Kind.NPC,id,o.deepCopy(),true));
        persistRecovery();
        status="Modification PNJ ajoutée au brouillon";
    }

    /** Adds or replaces one world-object draft and records custom block data. */
    public static void stageUpdate(WorldObjectData o,boolean isNew){
        if(!active||readOnly||o==null)return;
        String id=o.id==null?"":o.id;
        String objectId=o.objectId==null?"":o.objectId;
        // The temporary identity comes from objectId, not id. The data id is forced to 0, which
        // marks the object as unsaved, like a blank id or "0" below.
        String temp=objectId.startsWith("tmp:")?objectId:"";
        if(!temp.isBlank()){
            saveUndo();
            JsonObject d=woJson(o);
            d.addProperty("id",0);d.addProperty("object_id",temp);d.addProperty("temp_id",temp);
            preservePendingTransform(temp,d);
            JsonObject op=new JsonObject();
            op.addProperty("type","UPSERT_WORLD_OBJECT");op.addProperty("id",temp);op.addProperty("temp_id",temp);op.add("data",d);
            replaceExistingMutations(temp,op);
            addCustomBlockBindingOperation(d,temp);
            upsertDraftMarker(new Marker(Kind.WORLD_OBJECT,temp,d.deepCopy(),false));
            persistRecovery();
            status="Modification WO ajoutée au brouillon";return;
        }
        if(isNew||"0".equals(id)||id.isBlank()){beginPlacement(o);return;}
        saveUndo();
        JsonObject d=woJson(o);
        preservePendingTransform(id,d);
        JsonObject op=existingOperation("UPSERT_WORLD_OBJECT",id,o.componentRevision,d);
        replaceExistingMutations(id,op);
        addCustomBlockBindingOperation(d,str(d,"object_id"));
        upsertDraftMarker(new Marker(Kind.WORLD_OBJECT,id,d.deepCopy(),true));
        persistRecovery();
        status="Modification WO ajoutée au brouillon";
    }

    /** Archives a PNJ while keeping its linked graph nodes. */
    public static void stageArchive(NpcData npc){stageArchive(npc,false);}

    /** Archives a PNJ, optionally removing its linked graph nodes. */
    public static void stageArchive(NpcData npc,boolean removeLinkedNodes){
        if(readOnly||npc==null)return;
        // The draft copy is preferred so the archive covers staged edits. If there is no draft,
        // the marker is built from the passed data.
        selected=editableNpcMarker(npc);
        archiveSelected(removeLinkedNodes);
    }

    /** Archives a world object while keeping its linked graph nodes. */
    public static void stageArchive(WorldObjectData object){stageArchive(object,false);}

    /** Archives a world object, optionally removing its linked graph nodes. */
    public static void stageArchive(WorldObjectData object,boolean removeLinkedNodes){
        if(readOnly||object==null)return;
        selected=editableWorldObjectMarker(object);
        archiveSelected(removeLinkedNodes);
    }

    private static Marker editableNpcMarker(NpcData npc){
        return draftMarkers.stream().filter(m->m.kind==Kind.NPC&&npc.id!=null&&npc.id.equalsIgnoreCase(m.id))
                .findFirst().map(Marker::copy).orElseGet(()->marker(npc));
    }

    private static Marker editableWorldObjectMarker(WorldObjectData object){
        String id=object.id==null?"":object.id,ref=object.objectId==null?"":object.objectId;
        // Matching is case-insensitive, either by row id or by the object reference. The reference
        // is compared with both the marker id and its data object_id.
        return draftMarkers.stream().filter(m->m.kind==Kind.WORLD_OBJECT&&
                        ((!id.isBlank()&&id.equalsIgnoreCase(m.id))||
                                (!ref.isBlank()&&(ref.equalsIgnoreCase(m.id)||ref.equalsIgnoreCase(str(m.data,"object_id"))))))
                .findFirst().map(Marker::copy).orElseGet(()->marker(object));
    }

    private static void beginMoveSelected(){
        if(readOnly||selected==null)return;
        // The move gesture must not chain into a pending repeat placement or auto-facing, so both
        // are cleared first. The undo point is saved before the ghost copy exists, and
        // transformOrigin records where the gesture started.
        repeatPlacementAction=null;autoFacePlacement=false;saveUndo();ghost=selected.copy();transformOrigin=ghost.pos();axisLock=0;tool=Tool.MOVE;class_310.method_1551().method_1507(null);
    }

    private static void beginRotateSelected(){
        if(readOnly||selected==null)return;
        // Grid custom blocks are refused here, before saveUndo, so a refused rotation leaves no
        // empty undo entry.
        if(isGridCustomBlock(selected.data)){status="Mode BLOC : rotation verrouillée à 0°";return;}
        repeatPlacementAction=null;autoFacePlacement=false;saveUndo();ghost=selected.copy();transformOrigin=ghost.pos();axisLock=0;tool=Tool.ROTATE;class_310.method_1551().method_1507(null);
    }

    private static void focusSelected(){
        class_310 mc=class_310.method_1551();
        if(mc.field_1724==null||selected==null)return;
        class_243 target=selected.pos();
        // The view point sits 4 units back along the player's look vector and 1.5 higher. It then
        // goes through clampCamera with the anchor and the freecam bounds.
        class_243 eye=target.method_1019(mc.field_1724.method_5828(1f).method_1029().method_1021(-4));
        mc.field_1724.method_33574(StructurePlacementPolicy.clampCamera(eye.method_1031(0,1.5,0),anchor,freecamBounds));
    }

    /** Duplicates the selected component as a new separate local draft. */
    private static void duplicateSelected(){
        if(readOnly||selected==null)return;
        Marker source=selected.copy();
        if(source.kind==Kind.NPC){
            JsonObject guard=guardForNpc(str(source.data,"id"));
            NpcData copy=NpcData.fromJson(source.data);
            // Clearing the id makes beginPlacement treat the copy as new. The guard is cloned only
            // when placement returns a non-blank id.
            copy.id="";
            String duplicate=beginPlacement(copy);
            if(guard!=null&&!duplicate.isBlank()){
                JsonObject next=guard.deepCopy();
                String sourceGuard=str(next,"guard_id");
                // Identity, revision and lifecycle fields are stripped so the guard is staged as a
                // new record. Its source guard_id is kept as provenance.
                next.remove("guard_id");next.remove("revision");next.remove("active");next.remove("archived_at_ms");
                next.addProperty("npc_id",duplicate);
                next.addProperty("duplicated_from_guard_id",sourceGuard);
                stageGuard(next,"",1);status="Garde dupliqué · choisissez sa nouvelle position";
            }
            return;
        }
        if(source.kind!=Kind.WORLD_OBJECT)return;
        JsonObject pc=documentPcForWorldObject(str(source.data,"object_id"));
        WorldObjectData original=WorldObjectData.fromJson(source.data);
        WorldObjectData copy=new WorldObjectData("0");
        copyWo(original,copy);
        if("custom_block".equalsIgnoreCase(copy.type)){
            // A fresh temporary binding target at revision 1 stops the copy from sharing the
            // original's binding.
            copy.interactionTarget="tmp:binding:"+UUID.randomUUID();copy.customBindingRevision=1;
        }
        ArenaQuestStep duplicatedStep=null;
        if("structure_ground_item".equalsIgnoreCase(copy.type)){
            StructureGroundItemDescriptor descriptor=StructureGroundItemDescriptor.from(copy.structureGroundItem);
            JsonObject definition=snapshotItems.stream()
                    .filter(i->descriptor.definitionId.equals(str(i,"definition_id")))
                    .findFirst().map(JsonObject::deepCopy).orElse(null);
            // This returns before beginPlacement, so a missing definition stages nothing at all.
            if(definition==null){status="Définition Backpack du collectible introuvable";return;}
            // Server-managed fields are removed so the cloned definition is staged as a new item
            // definition.
            for(String k:new String[]{"definition_id","revision","created_by","updated_by","created_at_ms","updated_at_ms","slug","state","active","archived"}){definition.remove(k);}
            definition.addProperty("name_fr",str(definition,"name_fr")+" (copie)");
            definition.addProperty("name_en",str(definition,"name_en")+" (copy)");
            descriptor.definitionId=stageStructureItem(definition);
            copy.structureGroundItem=descriptor.toJson();
            copy.interactionTarget="tmp:binding:"+UUID.randomUUID();
            copy.customBindingRevision=1;
            if(!descriptor.globalDuringAttempt){
                // A non-global item gets its own WORLD_INTERACT step. The step sits 35 units right
                // of and below the original node, for example (200,80) becomes (235,115), or at
                // (120,120) when there is no original step.
                ArenaQuestStep originalStep=arena.getQuestStep(copy.customBindingStepId);
                duplicatedStep=new ArenaQuestStep();
                duplicatedStep.stepId=UUID.randomUUID();duplicatedStep.type="WORLD_INTERACT";
                duplicatedStep.label="Ramasser "+copy.displayName;duplicatedStep.labelEn="Pick up "+copy.displayNameEn;
                // The order is computed before attachAutoStep adds the step, so it becomes the
                // last position.
                duplicatedStep.order=arena.questSteps.size()+1;duplicatedStep.x=originalStep==null?120.0:originalStep.x+35.0;
                duplicatedStep.y=originalStep==null?120.0:originalStep.y+35.0;
                copy.customBindingStepId=duplicatedStep.getStepIdStr();
            }
        }
        String duplicate=beginPlacement(copy);
        // The step is attached only once placement has produced the duplicate's id, which becomes
        // its targetWoId.
        if(duplicatedStep!=null&&!duplicate.isBlank()){
            duplicatedStep.targetWoId=duplicate;attachAutoStep(duplicatedStep);linkPendingToGraph(duplicatedStep,true);
        }
        if(pc!=null&&!duplicate.isBlank()){
            // The cloned PC points at the duplicated object and gets fresh document IDs.
            JsonObject next=pc.deepCopy();
            String sourcePc=str(next,"pc_id");
            next.remove("pc_id");next.remove("revision");next.remove("active");next.remove("archived_at_ms");
            next.addProperty("world_object_id",duplicate);
            next.addProperty("duplicate_from_pc_id",sourcePc);
            if(next.has("documents")&&next.get("documents").isJsonArray()){
                for(JsonElement element:next.getAsJsonArray("documents")){
                    if(!element.isJsonObject())continue;
                    JsonObject document=element.getAsJsonObject();
                    // Each cloned document gets a new document_id, and its server-side fields are
                    // removed.
                    document.addProperty("document_id",UUID.randomUUID().toString());
                    document.remove("pc_id");
                    document.remove("revision");document.remove("created_at_ms");
                    document.remove("updated_at_ms");document.remove("archived_at_ms");
                }
            }
            stageDocumentPc(next,"",1);
            status="PC documentaire dupliqué · choisissez sa nouvelle position";
        }
    }

    private static void requestArchiveSelected(){
        if(readOnly||selected==null)return;
        // The marker is copied now, and the callback re-selects that copy. This way the dialog
        // archives the component it was opened for, even if the selection changed meanwhile.
        Marker marker=selected.copy();int bindings=linkedBindingCount(marker);
        if(marker.kind==Kind.NPC){NpcData npc=NpcData.fromJson(marker.data.deepCopy());
            class_310.method_1551().method_1507(new StructureComponentDeleteScreen(null,"PNJ",markerLabel(marker),
                    StructureComponentGraphPolicy.linkedToNpc(arena,npc).size(),bindings,removeNodes->{selected=marker;archiveSelected(removeNodes);class_310.method_1551().method_1507(null);}));}
        else if(marker.kind==Kind.WORLD_OBJECT){WorldObjectData object=WorldObjectData.fromJson(marker.data.deepCopy());
            class_310.method_1551().method_1507(new StructureComponentDeleteScreen(null,"WORLD OBJECT",markerLabel(marker),
                    StructureComponentGraphPolicy.linkedToWorldObject(arena,object).size(),bindings,removeNodes->{selected=marker;archiveSelected(removeNodes);class_310.method_1551().method_1507(null);}));}
    }

    private static void archiveSelected(boolean removeLinkedNodes){if(readOnly||selected==null)return;saveUndo();archiveMarker(selected.copy(),removeLinkedNodes,true);selected=null;persistRecovery();}

    /** Drops a local marker or stages the archive of an existing one, together with its bindings. */
    private static void archiveMarker(Marker marker,boolean removeLinkedNodes,boolean announce){
        String deletedLabel=markerLabel(marker);
        // Graph nodes and bindings are handled first, while the marker can still be resolved.
        int nodes=updateGraphForArchive(marker,removeLinkedNodes);
        int links=queueBindingsForComponentArchive(marker);
        // An unsaved marker is simply forgotten, because all of its pending operations are dropped
        // and nothing is sent. A saved one gets an archive operation that replaces any staged
        // edit.
        if(!marker.existing){
            removeOperationsFor(marker.id);
            draftMarkers.removeIf(m->m.id.equals(marker.id));
            definitionDirty=true;
        }else{
            JsonObject op=new JsonObject();
            op.addProperty("type",marker.kind==Kind.NPC?"ARCHIVE_NPC":"ARCHIVE_WORLD_OBJECT");
            op.addProperty("id",marker.id);
            // The expected revision prefers the one recorded for earlier staged work. Otherwise it
            // uses component_revision, or 1 when that is absent.
            op.addProperty("expected_revision",originalExpectedRevision(marker.id,numInt(marker.data,"component_revision",1)));
            replaceExistingMutations(marker.id,op);
            draftMarkers.removeIf(m->m.id.equals(marker.id));
        }
        recordAction("Archivé · "+deletedLabel+(nodes>0?" · "+nodes+" nœud(s)":"")+
                (links>0?" · "+links+" liaison(s)":""));
        status="Composant archivé dans le brouillon"+
                (nodes>0?" · "+nodes+" nœud(s) "+(removeLinkedNodes?"supprimés":"détachés"):"")+
                (links>0?" · "+links+" liaison(s) supprimée(s)":"");
        if(announce)message("\u00a7e[Structure] "+status+".");
    }

    /**
     * Stages one graph deletion policy. Node-only is strict, cascades also
     * archive the target, and every campaign blocker is checked before mutation.
     */
    public static String stageGraphDeletion(ArenaQuestStep node,String policy){
        // The method returns "" on success, otherwise an error code. A null policy becomes "null"
        // and is rejected as invalid.
        if(!active||readOnly||arena==null||node==null)return"structure_editor_read_only";
        String mode=String.valueOf(policy).toUpperCase(Locale.ROOT);
        if(!List.of("NODE_ONLY","NODE_AND_TARGET","ALL_USAGES_AND_TARGET").contains(mode))
            return"structure_deletion_policy_invalid";
        NpcData npc=resolveNpcTarget(node.targetNpcId);
        WorldObjectData object=resolveWorldObjectTarget(node.targetWoId);
        // The PNJ target wins when both are present. A target counts as shared when more than one
        // step uses it.
        boolean shared=npc!=null?StructureComponentGraphPolicy.linkedToNpc(arena,npc).size()>1
                :object!=null&&StructureComponentGraphPolicy.linkedToWorldObject(arena,object).size()>1;
        if("NODE_AND_TARGET".equals(mode)&&shared)
            return"structure_component_shared";
        List<String> removed=new ArrayList<>();
        if("ALL_USAGES_AND_TARGET".equals(mode)){
            if(npc!=null)StructureComponentGraphPolicy.linkedToNpc(arena,npc).forEach(s->removed.add(s.getStepIdStr()));
            else if(object!=null)StructureComponentGraphPolicy.linkedToWorldObject(arena,object).forEach(s->removed.add(s.getStepIdStr()));
        }
        // The node itself is the fallback when the cascade found nothing, or when the policy is
        // not a cascade.
        if(removed.isEmpty())removed.add(node.getStepIdStr());
        // Every refusal happens before saveUndo, so a refused deletion changes no state.
        if(hasCampaignBlocker(removed))return"structure_deletion_campaign_blocked";
        if("NODE_ONLY".equals(mode)&&graphDeletionDependencyCount(removed)>0)
            return"structure_deletion_dependencies_require_cascade";
        saveUndo();
        // Here archiveMarker removes the linked nodes itself. Without a resolved target, this mode
        // only removes the node.
        if("ALL_USAGES_AND_TARGET".equals(mode)&&(npc!=null||object!=null)){
            Marker marker=npc!=null?marker(npc):marker(object);
            archiveMarker(marker,true,false);
        }else{
            if("NODE_AND_TARGET".equals(mode)&&(npc!=null||object!=null)){
                Marker marker=npc!=null?marker(npc):marker(object);
                archiveMarker(marker,false,false);
            }
            StructureComponentGraphPolicy.removeNodes(arena,
                    arena.questSteps.stream().filter(s->removed.contains(s.getStepIdStr())).toList());
        }
        queueRemovedStepBindings(removed);arena.invalidateStepCache();definitionDirty=true;persistRecovery();
        status="Suppression graphe ajoutée au brouillon · "+removed.size()+" nœud(s)";
        message("\u00a7e[Structure] "+status+".");
        return"";
    }

    /** Counts the authored steps that depend on the given node. */
    public static int graphDeletionDependencyCount(ArenaQuestStep node){
        // A null node has no dependencies and counts as 0.
        return node==null?0:graphDeletionDependencyCount(List.of(node.getStepIdStr()));
    }
}
