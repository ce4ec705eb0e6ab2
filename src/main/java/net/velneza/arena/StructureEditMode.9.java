package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRenderer;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRenderer;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class StructureEditMode {
    private static final Gson GSON = ArenaJson.GSON;
    private static boolean active;
    private static boolean starting;
    private static boolean commitPending;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static String leaseId = "";
    private static int baseRevision;
    private static StructurePlacementPolicy.Bounds freecamBounds;
    private static class_243 anchor;
    private static class_243 lastFreecamPos;
    private static String anchorDimension = "";
    private static String anchorInstanceType = "";

    /**
     * Nullable; cleared to null on exit.
     */
    private static Integer anchorInstanceNumber;

    private static float anchorYaw, anchorPitch;
    private static boolean anchorGround;
    private static boolean oldAllowFlying, oldFlying;
    private static Marker ghost, selected;
    private static final List<Marker> baseMarkers = new ArrayList<>();
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static final Map<String, NpcData> snapshotNpcs = new LinkedHashMap<>();
    private static final Map<String, WorldObjectData> snapshotWorldObjects = new LinkedHashMap<>();
    private static final List<JsonObject> snapshotBindings = new ArrayList<>();
    private static final List<JsonObject> snapshotItems = new ArrayList<>();
    private static final List<JsonObject> snapshotItemLinks = new ArrayList<>();
    private static final List<JsonObject> snapshotCampaignStepRefs = new ArrayList<>();
    private static final List<JsonObject> snapshotDocumentPcs = new ArrayList<>();
    private static final List<JsonObject> snapshotGuards = new ArrayList<>();
    private static JsonArray operations = new JsonArray();
    private static final Deque<DraftState> undo = new ArrayDeque<>();
    private static final Deque<DraftState> redo = new ArrayDeque<>();
    private static final Set<Integer> pressed = new HashSet<>();
    private static String status = "";
    private static boolean definitionDirty;
    private static boolean adminOutsideOverride;
    private static class_243 transformOrigin;
    private static char axisLock;
    private static String ghostGraphStepId = "";
    private static boolean ghostCreatedGraphNode;
    private static Runnable repeatPlacementAction;
    private static GuardRouteCapture guardRouteCapture;
    private static String pendingNewGuardNpcId = "";
    private static final Map<String, StructureDialogueDraft> dialogueDrafts = new LinkedHashMap<>();
    private static Runnable pendingAfterActivation;
    private static long startGeneration;
    private static int snapshotWarnings;

    private static final Deque<EditorAction> recentActions = new ArrayDeque<>();

    public enum Kind {
        NPC,
        WORLD_OBJECT,
        BINDING,
        ZONE,
        WARP
    }

    public static final class Marker {
        public Kind kind;
        public String id;
        public JsonObject data;
        public boolean existing;
        public boolean valid = true;

        Marker(Kind kind, String id, JsonObject data, boolean existing) {
            this.kind=kind; this.id=id; this.data=data; this.existing=existing;
        }
        /**
         * The data is deep-copied, so undo states and queued operations do not share JSON with the
         * live marker.
         */
        Marker copy() {
            return new Marker(kind,id,data.deepCopy(),existing);
        }
        /**
         * Missing coordinates read as 0.
         */
        class_243 pos(){
            return new class_243(num(data,"x",0),num(data,"y",0),num(data,"z",0));
        }
    }

    public static void undo() {
        if (readOnly) return;
        if (undo.isEmpty()) {
            status = "Rien à annuler";
            return;
        }
        // The current state goes onto the opposite stack before restoring, so each undo can be
        // redone and each redo undone.
        redo.push(state());
        restore(undo.pop());
        recordAction("Annuler");
        status = "Annulé";
    }

    public static void redo() {
        if (readOnly) return;
        if (redo.isEmpty()) {
            status = "Rien à rétablir";
            return;
        }
        undo.push(state());
        restore(redo.pop());
        recordAction("Rétablir");
        status = "Rétabli";
    }

    public static void saveAndExit() {
        if (!active || commitPending) return;
        if (readOnly) {
            discardAndExit();
            return;
        }
        if (isGuardRouteCaptureActive()) {
            status = "Terminez la patrouille avec clic droit ou Échap avant de sauvegarder";
            message("§e[Structure] " + status + ".");
            return;
        }
        if (ghost != null) {
            status = "Validez ou annulez le placement courant avant de sauvegarder";
            message("§e[Structure] " + status + ".");
            return;
        }
        if (!dirty()) {
            discardAndExit();
            return;
        }
        // Both repairs queue extra operations and must run before the copy below, or those
        // operations would be left out of the commit.
        repairArchivedComponentBindings();
        repairCustomBlockBindings();
        // Set only after every early return, so a refused attempt leaves saving possible; the
        // callback clears it again on every path.
        commitPending = true;
        JsonArray batch = operations.deepCopy();
        JsonObject put = new JsonObject();
        put.addProperty("type", "SET_DEFINITION");
        put.add("data", definitionJson());
        batch.add(put);
        status = "Sauvegarde atomique…";
        // The batch is a deep copy of the queued operations with SET_DEFINITION appended last, so
        // later edits to the live list cannot change what is sent. Example: 3 queued operations
        // give a batch of 4.
        StructureEditorApi.commit(arena.canonicalId(), leaseId, baseRevision, batch, UUID.randomUUID().toString())
                .thenAccept(response -> {
                    class_310 mc = class_310.method_1551();
                    // The response arrives off the client thread; all session state is touched
                    // only inside this task.
                    mc.execute(() -> {
                        commitPending = false;
                        if (!ok(response)) {
                            status = commitError(response);
                            message("§c[Structure] Commit refusé : " + status);
                            return;
                        }
                        // operation_count is compared with the full batch size, including the
                        // appended SET_DEFINITION. A mismatch keeps the draft and the session
                        // open.
                        if (response.has("operation_count")
                                && numInt(response, "operation_count", -1) != batch.size()) {
                            status = "confirmation de sauvegarde incomplète";
                            message("§c[Structure] Le backend n'a pas confirmé toutes les opérations ; le brouillon local est conservé.");
                            return;
                        }
                        // resolved_temp_ids is preferred over temp_ids; with neither present an
                        // empty map is used and temporary ids stay as they are.
                        JsonObject temporaryMap = response.has("resolved_temp_ids")
                                && response.get("resolved_temp_ids").isJsonObject()
                                ? response.getAsJsonObject("resolved_temp_ids")
                                : response.has("temp_ids") && response.get("temp_ids").isJsonObject()
                                ? response.getAsJsonObject("temp_ids") : new JsonObject();
                        applyDefinition(StructureEditorSnapshotCodec.resolveTemporaryIds(
                                definitionJson(), temporaryMap));
                        // Reads the committed batch copy, so only operations that were actually
                        // sent are applied to the caches.
                        applyCommittedArchives(batch);
                        // Without a revision in the response, the base revision plus one is
                        // assumed.
                        arena.revision = numInt(response, "revision", baseRevision + 1);
                        arena.lifecycleStatus = "DRAFT";
                        ArenaCache.put(arena);
                        StructureEditorSelection.selectedArena = arena;
                        clearRecovery();
                        finishExit(true);
                        message("§a[Structure] Entités, liaisons et graphe sauvegardés atomiquement · r"
                                + arena.revision);
                    });
                });
    }

    /**
     * Only ARCHIVE_WORLD_OBJECT and ARCHIVE_NPC entries with a non-blank id have an effect; other
     * entries are skipped.
     */
    private static void applyCommittedArchives(JsonArray committedOperations) {
        for (JsonElement element : committedOperations) {
            if (!element.isJsonObject()) continue;
            JsonObject operation = element.getAsJsonObject();
            String id = str(operation, "id");
            if (id.isBlank()) continue;
            if ("ARCHIVE_WORLD_OBJECT".equals(str(operation, "type"))) {
                WorldObjectCache.remove(id);
            } else if ("ARCHIVE_NPC".equals(str(operation, "type"))) {
                NpcCache.remove(id);
            }
        }
    }

    private static void repairArchivedComponentBindings() {
        for (Marker marker : archivedComponentMarkers()) queueBindingsForComponentArchive(marker);
    }

    private static List<Marker> archivedComponentMarkers() {
        List<Marker> result = new ArrayList<>();
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject operation = element.getAsJsonObject();
            String type = str(operation, "type");
            String id = str(operation, "id");
            Kind kind = "ARCHIVE_NPC".equals(type) ? Kind.NPC
                    : "ARCHIVE_WORLD_OBJECT".equals(type) ? Kind.WORLD_OBJECT : null;
            if (kind == null || id.isBlank()) continue;
            // Ids match case-insensitively, and a copy is taken so queueing bindings never changes
            // the base marker.
            Marker component = baseMarkers.stream()
                    .filter(value -> value.kind == kind && id.equalsIgnoreCase(value.id))
                    .findFirst().map(Marker::copy).orElse(null);
            // Components with no base marker fall back to the snapshot maps, which are keyed by
            // the lowercased id. An id found in neither produces no marker.
            if (component == null && kind == Kind.NPC) {
                NpcData npc = snapshotNpcs.get(id.toLowerCase(Locale.ROOT));
                if (npc != null) component = marker(npc);
            } else if (component == null && kind == Kind.WORLD_OBJECT) {
                WorldObjectData object = snapshotWorldObjects.get(id.toLowerCase(Locale.ROOT));
                if (object != null) component = marker(object);
            }
            if (component != null) result.add(component);
        }
        return result;
    }

    private static void repairCustomBlockBindings() {
        // Loops over a copy, so the list may change during the loop without breaking it.
        for (Marker marker : new ArrayList<>(draftMarkers)) {
            if (marker.kind != Kind.WORLD_OBJECT || !"custom_block".equalsIgnoreCase(str(marker.data, "type"))
                    || isStagedArchived(marker.kind, marker.id)) continue;
            // Existing objects are bound by their object_id field, new ones by the marker id.
            addCustomBlockBindingOperation(marker.data, marker.existing ? str(marker.data, "object_id") : marker.id);
        }
        persistRecovery();
    }

    public static void discardAndExit() {
        if (!active) return;
        // Captured before finishExit clears leaseId, so the release call still gets the lease in
        // use.
        String structureId = arena.canonicalId(), lease = leaseId;
        boolean released = readOnly;
        clearRecovery();
        finishExit(false);
        // Read-only sessions make no release call.
        if (!released) StructureEditorApi.release(structureId, lease);
        message(released ? "§e[Structure] Lecture seule terminée." : "§e[Structure] Brouillon abandonné.");
    }

    public static void requestExit() {
        class_310 mc = class_310.method_1551();
        // A clean session exits without the confirmation screen.
        if (!dirty()) {
            discardAndExit();
            return;
        }
        mc.method_1507(new StructureEditExitScreen());
    }

    /**
     * Restores the recorded pose by default.
     */
    private static void finishExit(boolean outputsMaybeChanged) {
        finishExit(outputsMaybeChanged, true);
    }

    private static void finishExit(boolean outputsMaybeChanged,
                                   boolean restoreRecordedPose) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        if (p != null) {
            // Flying flags are restored and velocity zeroed before teleporting, so the player does
            // not carry freecam motion back to the anchor.
            p.field_5960 = false;
            p.method_31549().field_7478 = oldAllowFlying;
            p.method_31549().field_7479 = oldFlying;
            p.method_18799(class_243.field_1353);
            // When restoreRecordedPose is false the player stays where they are and no anchor is
            // sent.
            if (restoreRecordedPose && anchor != null) {
                p.method_5808(anchor.field_1352, anchor.field_1351, anchor.field_1350, anchorYaw, anchorPitch);
                p.method_24830(anchorGround);
                sendAnchor(p);
            }
        }
        // Bumping the generation lets work tagged with an earlier generation be told apart from
        // this session.
        startGeneration++;
        // The arena reference is kept here; only resetOnDisconnect clears it.
        active = false; starting = false; commitPending = false; readOnly = false; selected = null; ghost = null;
        baseMarkers.clear(); draftMarkers.clear(); snapshotNpcs.clear(); snapshotWorldObjects.clear();
        snapshotBindings.clear(); snapshotItems.clear(); snapshotItemLinks.clear();
        snapshotCampaignStepRefs.clear(); snapshotDocumentPcs.clear();
        snapshotGuards.clear(); dialogueDrafts.clear(); operations = new JsonArray();
        undo.clear(); redo.clear(); recentActions.clear(); leaseId = ""; lastFreecamPos = null; anchor = null; anchorInstanceType = ""; anchorDimension = ""; anchorInstanceNumber = null; freecamBounds = null; pressed.clear(); status = "";
        definitionDirty = false;
        adminOutsideOverride = false;
        transformOrigin = null;
        axisLock = 0;
        ghostGraphStepId = "";
        ghostCreatedGraphNode = false;
        repeatPlacementAction = null;
        pendingAfterActivation = null;
        guardRouteCapture = null;
        pendingNewGuardNpcId = "";
        snapshotWarnings = 0;
        // Renderers are refreshed only when the caches may hold committed changes.
        if (outputsMaybeChanged) {
            NpcRenderer.forceCacheRefresh();
            WorldObjectRenderer.forceLocalCacheRefresh();
        }
    }

    private static void abortForError(String text) {
        message("§c[Structure] Session interrompue : " + text);
        // A dirty draft is kept as recovery before the session state is wiped.
        if (dirty()) persistRecovery(); else clearRecovery();
        finishExit(false);
    }

    private static void abortPreservingServerState(String text) {
        message("§c[Structure] Session interrompue : " + text);
        if (dirty()) persistRecovery(); else clearRecovery();
        // Skips the pose restore and the anchor send.
        finishExit(false, false);
    }

    /**
     * Resets state only: no pose restore, no lease release, no renderer refresh. Recovery is kept
     * only if an active session was dirty.
     */
    public static void resetOnDisconnect(){
        if(!active&&!starting)return;
        if(active&&dirty())persistRecovery();else clearRecovery();
        startGeneration++;
        readOnly=false; commitPending=false; starting=false; active=false; leaseId=""; arena=null; selected=null; ghost=null;
        baseMarkers.clear(); draftMarkers.clear(); snapshotNpcs.clear(); snapshotWorldObjects.clear();
        snapshotBindings.clear(); snapshotItems.clear(); snapshotItemLinks.clear();
        snapshotCampaignStepRefs.clear(); snapshotDocumentPcs.clear();
        snapshotGuards.clear(); dialogueDrafts.clear(); operations=new JsonArray();
        undo.clear(); redo.clear(); recentActions.clear(); lastFreecamPos=null; anchor=null; anchorInstanceType=""; anchorDimension=""; anchorInstanceNumber=null; freecamBounds=null; pressed.clear();
        definitionDirty=false; adminOutsideOverride=false; transformOrigin=null; axisLock=0;
        ghostGraphStepId="";
        ghostCreatedGraphNode=false;
        repeatPlacementAction=null; pendingAfterActivation=null; guardRouteCapture=null;
        pendingNewGuardNpcId=""; snapshotWarnings=0;
    }

    public static void onBackendEditState(JsonObject payload) {
        if (!active || arena == null || payload == null
                || !arena.canonicalId().equals(str(payload, "structure_id"))) return;
        String state = str(payload, "state");
        // Only a takeover of this client's own lease ends the session.
        if ("TAKEN_OVER".equals(state) && leaseId.equals(str(payload, "prior_lease_id"))) {
            abortForError("bail repris par un autre éditeur");
        }
    }


    public static void onBackendComponentRevision(JsonObject payload) {
        // Only read-only sessions react to a new revision; an editing session keeps its draft.
        if (!active || !readOnly || arena == null || payload == null) return;
        String changed = str(payload, "structure_id");
        // arena_id is used when structure_id is blank.
        if (changed.isBlank()) changed = str(payload, "arena_id");
        if (!arena.canonicalId().equals(changed)) return;
        message("§e[Structure] La Structure a changé : rouvrez la lecture seule pour charger la nouvelle révision.");
        finishExit(false);
    }

    /**
     * The pose falls back to "standing"; custom_pose is written only when set and holds just the
     * non-null limbs, under lowercase keys such as leftarm.
     */
    private static JsonObject npcJson(NpcData n){JsonObject o=new JsonObject();o.addProperty("id",n.id);o.addProperty("name",n.name);o.addProperty("display_name",n.displayName);o.addProperty("display_name_en",n.displayNameEn);o.addProperty("name_color",n.nameColor);o.addProperty("is_active",n.isActive);o.addProperty("dimension",n.dimension);o.addProperty("x",n.x);o.addProperty("y",n.y);o.addProperty("z",n.z);o.addProperty("yaw",n.yaw);o.addProperty("pitch",n.pitch);o.addProperty("skin_mode",n.skinMode);o.addProperty("skin_url",n.skinUrl);o.addProperty("player_uuid",n.playerUuid);o.addProperty("player_name",n.playerName);o.addProperty("appearance_mode",n.appearanceMode);o.addProperty("pokemon_species",n.pokemonSpecies);o.addProperty("pokemon_form",n.pokemonForm);o.add("pokemon_aspects",GSON.toJsonTree(n.pokemonAspects));o.addProperty("pokemon_random_shiny",n.pokemonRandomShiny);o.addProperty("pokemon_scale",n.pokemonScale);o.addProperty("random_trainer_name",n.randomTrainerName);o.addProperty("identity_group_id",n.identityGroupId);o.addProperty("pose",n.pose==null?"standing":n.pose.id);if(n.customPose!=null){JsonObject pose=new JsonObject();if(n.customPose.head!=null)pose.add("head",GSON.toJsonTree(n.customPose.head));if(n.customPose.body!=null)pose.add("body",GSON.toJsonTree(n.customPose.body));if(n.customPose.leftArm!=null)pose.add("leftarm",GSON.toJsonTree(n.customPose.leftArm));if(n.customPose.rightArm!=null)pose.add("rightarm",GSON.toJsonTree(n.customPose.rightArm));if(n.customPose.leftLeg!=null)pose.add("leftleg",GSON.toJsonTree(n.customPose.leftLeg));if(n.customPose.rightLeg!=null)pose.add("rightleg",GSON.toJsonTree(n.customPose.rightLeg));o.add("custom_pose",pose);}o.addProperty("interaction_type",n.interactionType);o.addProperty("interaction_target",n.interactionTarget);o.addProperty("global_interaction",n.globalInteraction);o.addProperty("animation_pose",n.animationPose);o.addProperty("on_load_anim",n.onLoadAnim);o.addProperty("timed_anim",n.timedAnim);o.addProperty("timed_interval",n.timedInterval);o.addProperty("proximity_anim",n.proximityAnim);o.addProperty("proximity_anim_time",n.proximityAnimTime);o.addProperty("visibility_default",n.visibilityDefault);o.addProperty("visibility_cond_var",n.visibilityCondVar);o.addProperty("visibility_cond_op",n.visibilityCondOp);o.addProperty("visibility_cond_val",n.visibilityCondVal);o.addProperty("leaderboard_type",n.leaderboardType);o.addProperty("leaderboard_rank",n.leaderboardRank);o.addProperty("structure_id",n.structureId);o.addProperty("component_revision",n.componentRevision);return o;}

}
