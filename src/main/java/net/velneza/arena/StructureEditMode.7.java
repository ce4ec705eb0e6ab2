package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

public final class StructureEditMode {
    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }

    public static final class Marker {
        public Kind kind; public String id; public JsonObject data; public boolean existing;
        public boolean valid=true;
        Marker(Kind kind,String id,JsonObject data,boolean existing){this.kind=kind;this.id=id;this.data=data;this.existing=existing;}
        /**
         * Deep-copies the data so edits to the copy leave the original intact. valid is not copied
         * and resets to true.
         */
        Marker copy(){ return new Marker(kind,id,data.deepCopy(),existing); }
        /**
         * Missing coordinates default to 0.
         */
        class_243 pos(){ return new class_243(num(data,"x",0),num(data,"y",0),num(data,"z",0)); }
    }

    private static boolean active,readOnly;
    private static ArenaDefinition arena;
    private static Tool tool=Tool.SELECT;
    private static Marker ghost,selected;
    private static final List<Marker>draftMarkers=new ArrayList<>();
    private static JsonArray operations=new JsonArray();
    private static String status="";
    private static boolean definitionDirty,adminOutsideOverride;
    private static class_243 transformOrigin;
    private static char axisLock;
    private static String ghostGraphStepId="";
    private static boolean ghostCreatedGraphNode;
    private static boolean autoFacePlacement;
    private static Runnable repeatPlacementAction;
    private static GuardRouteCapture guardRouteCapture;
    private static String pendingNewGuardNpcId="";
    private static final Map<String,StructureDialogueDraft>dialogueDrafts=new LinkedHashMap<>();

    private static void addCustomBlockBindingOperation(JsonObject source,String targetRef){
        // Ground items are handled before the custom_block check. Null or other types are ignored.
        if(source!=null&&"structure_ground_item".equalsIgnoreCase(str(source,"type"))){
            addGroundItemBindingOperation(source,targetRef);return;
        }
        if(source==null||!"custom_block".equalsIgnoreCase(str(source,"type")))return;
        String id=str(source,"interaction_target");
        // A blank target gets a temporary id that is written back into the source. Later calls
        // then reuse the same binding instead of creating a new one each time.
        if(id.isBlank()){id="tmp:binding:"+UUID.randomUUID();source.addProperty("interaction_type","structure_binding");source.addProperty("interaction_target",id);}
        JsonObject data=new JsonObject();
        data.addProperty("binding_id",id);
        data.addProperty("name_fr",str(source,"display_name").isBlank()?"Bloc interactif":str(source,"display_name"));
        data.addProperty("name_en",str(source,"display_name_en").isBlank()?"Interactive block":str(source,"display_name_en"));
        String mode=str(source,"custom_block_mode");
        boolean block="BOUND_BLOCK".equalsIgnoreCase(mode);
        data.addProperty("target_kind",block?"BLOCK":"WORLD_OBJECT");
        data.addProperty("dimension",str(source,"dimension"));
        data.addProperty("x",num(source,"x",0));data.addProperty("y",num(source,"y",0));data.addProperty("z",num(source,"z",0));
        JsonObject target=new JsonObject();
        // Only BOUND_BLOCK targets a block. Any other mode, including blank, targets a world
        // object, using the same ref as both id and key.
        if(block){target.addProperty("block_id",str(source,"bound_block_id"));target.addProperty("custom_block_object_key",targetRef);}
        else{target.addProperty("world_object_id",targetRef);target.addProperty("world_object_key",targetRef);}
        data.add("target",target);
        String action=str(source,"custom_binding_action_type").isBlank()?"COMPLETE_STEP":str(source,"custom_binding_action_type");
        data.addProperty("action_type",action);
        data.addProperty("step_id",str(source,"custom_binding_step_id"));
        // Works on a copy, so the source is only changed through the explicit write-back below.
        JsonObject actionData=source.has("custom_binding_action")&&source.get("custom_binding_action").isJsonObject()?source.getAsJsonObject("custom_binding_action").deepCopy():new JsonObject();
        // A dialogue action without a dialogue id gets a generated bilingual dialogue from the preset texts.
        if("OPEN_DIALOGUE".equalsIgnoreCase(action)&&str(actionData,"dialogue_id").isBlank()){
            String dialogueId=createAutomaticBlockDialogue(str(actionData,"auto_dialogue_fr"),str(actionData,"auto_dialogue_en"),str(source,"display_name"));
            actionData.addProperty("dialogue_id",dialogueId);
            actionData.remove("auto_dialogue_fr");
            actionData.remove("auto_dialogue_en");
            // Writes the generated dialogue id back into the source so the next staging of this
            // block does not create a second dialogue.
            source.add("custom_binding_action",actionData.deepCopy());
        }
        data.add("action",actionData);
        JsonObject op=new JsonObject();
        op.addProperty("type","UPSERT_BINDING");
        // Temporary ids carry no expected_revision because nothing exists server-side yet.
        // Persisted ids send id and revision for a concurrency check.
        if(id.startsWith("tmp:")){op.addProperty("temp_id",id);data.addProperty("temp_id",id);}
        else{op.addProperty("id",id);op.addProperty("expected_revision",originalExpectedRevision(id,numInt(source,"custom_binding_revision",1)));}
        if(adminOutsideOverride)op.addProperty("allow_outside_zone",true);
        removeBindingOperations(id);
        op.add("data",data);operations.add(op);
        addCauldronRecipeOperations(source,targetRef);
    }

    private static void addCauldronRecipeOperations(JsonObject source,String targetRef){}

    private static void addGroundItemBindingOperation(JsonObject source,String targetRef){
        JsonObject descriptor=source.has("structure_ground_item")&&source.get("structure_ground_item").isJsonObject()?source.getAsJsonObject("structure_ground_item").deepCopy():new JsonObject();
        String definitionId=str(descriptor,"definition_id");
        String bindingId=str(source,"interaction_target");
        // Without a definition, nothing is staged and no temporary id is written into the source.
        if(definitionId.isBlank())return;if(bindingId.isBlank()){bindingId="tmp:binding:"+UUID.randomUUID();source.addProperty("interaction_type","structure_binding");source.addProperty("interaction_target",bindingId);}
        JsonObject data=new JsonObject();data.addProperty("binding_id",bindingId);data.addProperty("name_fr",str(source,"display_name").isBlank()?"Objet au sol":str(source,"display_name"));data.addProperty("name_en",str(source,"display_name_en").isBlank()?"Ground item":str(source,"display_name_en"));data.addProperty("target_kind","WORLD_OBJECT");data.addProperty("dimension",str(source,"dimension"));data.addProperty("x",num(source,"x",0));data.addProperty("y",num(source,"y",0));data.addProperty("z",num(source,"z",0));
        JsonObject target=new JsonObject();target.addProperty("world_object_id",targetRef);target.addProperty("world_object_key",targetRef);data.add("target",target);data.addProperty("action_type","COMPLETE_STEP");data.addProperty("step_id",str(source,"custom_binding_step_id"));
        JsonObject action=new JsonObject();JsonObject collectible=descriptor.deepCopy();collectible.addProperty("world_object_id",targetRef);action.add("collectible",collectible);JsonArray rewards=new JsonArray();JsonObject reward=new JsonObject();reward.addProperty("definition_id",definitionId);rewards.add(reward);action.add("reward_items",rewards);data.add("action",action);
        JsonObject op=new JsonObject();op.addProperty("type","UPSERT_BINDING");if(bindingId.startsWith("tmp:")){op.addProperty("temp_id",bindingId);data.addProperty("temp_id",bindingId);}else{op.addProperty("id",bindingId);op.addProperty("expected_revision",originalExpectedRevision(bindingId,numInt(source,"custom_binding_revision",1)));}removeBindingOperations(bindingId);op.add("data",data);operations.add(op);
    }

    /**
     * Adds a structure-scoped generated item to the pending draft.
     */
    public static String stageStructureItem(JsonObject descriptor){return stageStructureItem(descriptor,"",1);}

    /** Returns the given id when present, otherwise stages a new temporary structure item. */
    public static String stageStructureItem(JsonObject descriptor,String definitionId,int revision){
        if(!active||readOnly||descriptor==null)return "";
        String persistedId=definitionId==null?"":definitionId.trim();
        // A persisted id is returned as is. Nothing is staged and no undo snapshot is taken.
        if(!persistedId.isBlank())return persistedId;
        // The temporary id doubles as definition_id, so links staged later can refer to the item
        // before it is saved.
        saveUndo();String id="tmp:item:"+UUID.randomUUID();JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_STRUCTURE_ITEM");operation.addProperty("temp_id",id);JsonObject data=descriptor.deepCopy();data.addProperty("temp_id",id);data.addProperty("definition_id",id);operation.add("data",data);removeOperationsFor(id);operations.add(operation);persistRecovery();return id;
    }

    /** Stages an upsert of a structure item, creating a temporary id when none is given. */
    public static String stageManagedStructureItem(JsonObject data,String definitionId,int revision){
        if(!active||readOnly||data==null)return "";saveUndo();String id=definitionId==null?"":definitionId.trim();JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_STRUCTURE_ITEM");
        JsonObject nextData=data.deepCopy();if(id.isBlank()){id="tmp:item:"+UUID.randomUUID();operation.addProperty("temp_id",id);nextData.addProperty("temp_id",id);}else{operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));}nextData.addProperty("definition_id",id);operation.add("data",nextData);removeOperationsFor(id);operations.add(operation);persistRecovery();status="Objet Structure ajouté au brouillon";return id;
    }

    public static void stageArchiveStructureItem(String id,int revision){
        // Queued operations are dropped first. A temporary item never reached the server, so
        // dropping is enough. Only a persisted id gets an ARCHIVE operation.
        if(!active||readOnly||id==null||id.isBlank())return;saveUndo();removeOperationsFor(id);if(!id.startsWith("tmp:")){JsonObject operation=new JsonObject();operation.addProperty("type","ARCHIVE_STRUCTURE_ITEM");operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));operations.add(operation);}persistRecovery();status="Archivage de l'objet ajouté au brouillon";
    }

    public static String stageItemLink(String source,String definition,String consumer,String step,String mode,int quantity){
        // A fresh UUID id cannot collide, so no earlier operations are removed.
        if(!active||readOnly)return "";saveUndo();String id="tmp:item-link:"+UUID.randomUUID();JsonObject data=new JsonObject();data.addProperty("source_structure_id",source);data.addProperty("definition_id",definition);data.addProperty("consumer_structure_id",consumer);data.addProperty("consumer_step_id",step);data.addProperty("usage_mode",mode);data.addProperty("quantity",quantity);data.addProperty("temp_id",id);JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_ITEM_LINK");operation.addProperty("temp_id",id);operation.add("data",data);operations.add(operation);persistRecovery();status="Import d'objet ajouté au brouillon";return id;
    }

    /**
     * Appended without clearing earlier operations for this id, so several responses for the same
     * link can be queued.
     */
    public static void stageRespondItemLink(String id,String decision,int revision){if(!active||readOnly||id==null||id.isBlank())return;saveUndo();JsonObject data=new JsonObject();data.addProperty("decision",decision);JsonObject operation=new JsonObject();operation.addProperty("type","RESPOND_ITEM_LINK");operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));operation.add("data",data);operations.add(operation);persistRecovery();status="Réponse au partage ajoutée au brouillon";}
    public static void stageRevokeItemLink(String id,int revision){if(!active||readOnly||id==null||id.isBlank())return;saveUndo();JsonObject operation=new JsonObject();operation.addProperty("type","REVOKE_ITEM_LINK");operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));operations.add(operation);persistRecovery();status="Révocation du partage ajoutée au brouillon";}

    /**
     * Creates a bilingual single-node dialogue for a block and stages it in the draft.
     */
    private static String createAutomaticBlockDialogue(String fr,String en,String buttonLabel){
        // Stages directly, with no undo snapshot or recovery save. The calling binding flow
        // handles those.
        String id="tmp:dialogue:"+UUID.randomUUID();
        String nodeId="start";
        JsonObject node=new JsonObject();
        node.addProperty("id",nodeId);node.addProperty("node_type","dialogue");
        node.addProperty("character_name",buttonLabel==null||buttonLabel.isBlank()?"Structure":buttonLabel);
        node.addProperty("appearance_type","NONE");
        JsonArray frLines=new JsonArray();JsonArray enLines=new JsonArray();
        frLines.add(fr==null||fr.isBlank()?"Bienvenue dans cette structure !":fr);
        enLines.add(en==null||en.isBlank()?"Welcome to this structure!":en);
        node.add("dialogue_lines",frLines);node.add("dialogue_lines_en",enLines);
        node.add("choices",new JsonArray());node.add("condition_branches",new JsonArray());node.add("actions",new JsonArray());
        JsonObject data=new JsonObject();
        data.addProperty("id",id);data.addProperty("temp_id",id);data.addProperty("name",buttonLabel==null||buttonLabel.isBlank()?"Bloc":"Dialogue "+buttonLabel);
        // The entry node id must match the only node's id.
        data.addProperty("description","Dialogue bilingue généré par le preset Bloc Dialogue");data.addProperty("entry_node_id",nodeId);
        JsonArray nodes=new JsonArray();nodes.add(node);data.add("nodes",nodes);
        JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_DIALOGUE");operation.addProperty("temp_id",id);operation.add("data",data);
        removeOperationsFor(id);operations.add(operation);
        // The editor draft is keyed by the same temporary id as the staged operation.
        dialogueDrafts.put(id,StructureDialogueDraft.fromJson(data,false));
        return id;
    }

    private static JsonObject existingOperation(String type,String id,int revision,JsonObject data){JsonObject operation=new JsonObject();operation.addProperty("type",type);operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));if(adminOutsideOverride)operation.addProperty("allow_outside_zone",true);operation.add("data",data);return operation;}
    /**
     * Matches only persisted ids. Operations that carry just a temp_id are never found here.
     */
    private static boolean hasPendingUpsert(String id,String type){for(JsonElement element:operations){JsonObject operation=element.getAsJsonObject();if(id.equals(str(operation,"id"))&&type.equals(str(operation,"type")))return true;}return false;}
    /**
     * Returns the expected_revision of the first queued operation for this id, so repeated edits
     * keep the revision the draft started from rather than one from a later edit. With no queued
     * operation, the caller's fallback is used.
     */
    private static int originalExpectedRevision(String id,int fallback){for(JsonElement element:operations){JsonObject operation=element.getAsJsonObject();if(id.equals(str(operation,"id"))&&operation.has("expected_revision"))return numInt(operation,"expected_revision",fallback);}return fallback;}
    /**
     * Scans newest first and copies only position, rotation and placement keys from the latest
     * queued operation for this id. This way a data-only edit does not undo a pending move. It
     * stops at the first operation with data, even if that operation lacks these keys.
     */
    private static void preservePendingTransform(String id,JsonObject data){for(int index=operations.size()-1;index>=0;index--){JsonObject operation=operations.get(index).getAsJsonObject();if(id.equals(str(operation,"id"))&&operation.has("data")&&operation.get("data").isJsonObject()){JsonObject pending=operation.getAsJsonObject("data");for(String key:new String[]{"x","y","z","yaw","pitch","placement"})if(pending.has(key))data.add(key,pending.get(key).deepCopy());return;}}}
    private static void replaceExistingMutations(String id,JsonObject operation){removeOperationsFor(id);operations.add(operation);}
    /**
     * Replaces any marker with the same id and moves it to the end of the list.
     */
    private static void upsertDraftMarker(Marker marker){draftMarkers.removeIf(current->current.id.equals(marker.id));draftMarkers.add(marker);}

    /**
     * Walks backwards so removing an entry does not shift the indices still to be visited. Matches
     * either temp_id or id, so it clears both new and existing records.
     */
    private static void removeOperationsFor(String id){for(int i=operations.size()-1;i>=0;i--){JsonObject op=operations.get(i).getAsJsonObject();if(id.equals(str(op,"temp_id"))||id.equals(str(op,"id")))operations.remove(i);}}

    private static void cancelGhost(){
        repeatPlacementAction=null;
        autoFacePlacement=false;
        String label=ghost==null?"":markerLabel(ghost);
        // Drops queued operations whose data targets the ghost as a world object or NPC before the
        // ghost is cleared.
        if(ghost!=null){removeSecurityOperationsForTarget(ghost.id);
            // A guard route being captured for this ghost NPC is abandoned too.
            if(guardRouteCapture!=null&&ghost.id.equals(guardRouteCapture.npc.id)){guardRouteCapture=null;pendingNewGuardNpcId="";}
            if(!ghostGraphStepId.isBlank()&&arena!=null){
                ArenaQuestStep step=arena.questSteps.stream().filter(candidate->ghostGraphStepId.equals(candidate.getStepIdStr())).findFirst().orElse(null);
                // A step created for this ghost is removed along with every edge pointing to it.
                // For a step that already existed, only targets that point at the ghost are
                // cleared.
                if(step!=null){if(ghostCreatedGraphNode){arena.questSteps.remove(step);for(ArenaQuestStep other:arena.questSteps)if(other.nextNodeIds!=null)other.nextNodeIds.remove(ghostGraphStepId);}else{if(ghost.id.equals(step.targetNpcId))step.targetNpcId="";if(ghost.id.equals(step.targetWoId))step.targetWoId="";}definitionDirty=true;} }
        }
        // Always returns to the SELECT tool.
        ghost=null;transformOrigin=null;axisLock=0;ghostGraphStepId="";ghostCreatedGraphNode=false;tool=Tool.SELECT;
        // Logged only when a ghost existed. The recovery save always happens.
        if(!label.isBlank())recordAction("Placement annulé · "+label);persistRecovery();status="Placement annulé";
    }

    private static void removeSecurityOperationsForTarget(String id){
        // For a ground-item ghost, an item definition staged with a temporary id is dropped as
        // well. Persisted definitions are kept.
        for(int i=operations.size()-1;i>=0;i--){JsonObject operation=operations.get(i).getAsJsonObject();if(!operation.has("data")||!operation.get("data").isJsonObject())continue;JsonObject data=operation.getAsJsonObject("data");if(id.equals(str(data,"world_object_id"))||id.equals(str(data,"npc_id")))operations.remove(i);}if(ghost!=null&&id.equals(ghost.id)&&"structure_ground_item".equalsIgnoreCase(str(ghost.data,"type"))){JsonObject descriptor=ghost.data.has("structure_ground_item")&&ghost.data.get("structure_ground_item").isJsonObject()?ghost.data.getAsJsonObject("structure_ground_item"):null;if(descriptor!=null){String definition=str(descriptor,"definition_id");if(definition.startsWith("tmp:item:"))removeOperationsFor(definition);}}
    }

    public static void beginBlockBinding(){
        // Requires the crosshair to be on a block. Otherwise only the status changes.
        if(!active||readOnly)return;class_310 mc=class_310.method_1551();class_239 hit=mc.field_1765;if(!(hit instanceof class_3965 block)){status="Visez un bloc";return;}
        // The operation carries neither id nor temp_id, so removeOperationsFor cannot clear it,
        // and each call appends another binding.
        class_2338 p=block.method_17777();JsonObject data=new JsonObject();data.addProperty("name_fr","Interaction bloc");data.addProperty("name_en","Block interaction");data.addProperty("target_kind","BLOCK");data.addProperty("dimension",mc.field_1687.method_27983().method_29177().toString());data.addProperty("x",p.method_10263());data.addProperty("y",p.method_10264());data.addProperty("z",p.method_10260());JsonObject target=new JsonObject();target.addProperty("block_id",class_7923.field_41175.method_10221(mc.field_1687.method_8320(p).method_26204()).toString());data.add("target",target);data.addProperty("action_type","COMPLETE_STEP");data.add("action",new JsonObject());saveUndo();JsonObject op=new JsonObject();op.addProperty("type","UPSERT_BINDING");if(adminOutsideOverride)op.addProperty("allow_outside_zone",true);op.add("data",data);operations.add(op);persistRecovery();status="Binding bloc ajouté au brouillon";
    }

}
