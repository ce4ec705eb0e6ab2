package net.velneza.arena.gui;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition arena;
    private static final Gson GSON = new Gson();

    private int activeCategory = 0;
    private int activeSelection = 0;

    // TextFields
    private class_342 nameField;
    private class_342 idField;
    private class_342 qtyField;
    private class_342 xField, yField, zField;
    private class_342 x2Field, y2Field, z2Field;
    private class_342 targetIdField;
    private class_342 triggerParamField;
    private class_342 triggerParam2Field;

    private static final String[] COLOR_IDS = { "gold", "red", "green", "blue", "yellow", "purple", "white" };
    private int selectedColorIndex = 0;
    private String selectedSkinUrl = null;

    private boolean itemGiverMode = true;

    // Advanced trigger action state
    private String triggerActionType = "dialogue"; // "dialogue" or "title"

    // Simple NPCs state
    private int simpleNpcSubtypeIndex = 0; // 0: Receptionist, 1: Quest Giver, 2: Waypoint, 3: Story, 4: Choice
    private class_342 simpleNpcCustomParamField;
    private class_342 choiceOpt1Field;
    private class_342 choiceOpt2Field;

    // Global event zone shape ("box" or cylinder)
    private String eventZoneShape = "box";

    // Whether the event zone trigger can fire more than once
    private boolean eventZoneRepeatable = false;

    private void addToGraph() {
        // Returns silently unless opened from the quest graph screen, since node placement and
        // panning below need that parent.
        if (arena == null || arena.questSteps == null || !(parent instanceof ArenaQuestGraphScreen graphParent)) return;
        // A read-only structure session may browse the library but never add to it.
        if (StructureEditMode.isActive() && StructureEditMode.isReadOnly()) return;
        // Categories 4 and 9–12 add no graph step here; they go to the physical placement path in
        // the else branch at the bottom.
        if (activeCategory != 4 && activeCategory != 9 && activeCategory != 10 && activeCategory != 11
                && activeCategory != 12) {
            if (StructureEditMode.isActive()) {
                // Chaque ajout devient une étape annulable avant la sauvegarde chantier.
                StructureEditMode.checkpoint();
            }
            // Either the arena's feature permit or global admin rights is enough; without both,
            // nothing is added and no message is shown.
            boolean hasPermit = arena.hasFeaturePermit || ClientAdminPermissions.canGlobalAdmin();
            if (!hasPermit) return;

            class_310 mc = class_310.method_1551();

            // 1. Create a new Quest Step
            ArenaQuestStep step = new ArenaQuestStep();
            step.stepId = UUID.randomUUID();
            // Order is 1-based and follows list size: with 3 existing steps the new one gets 4.
            step.order = arena.questSteps.size() + 1;
            // Converts the screen centre into graph coordinates, shifted by 60 and 30 graph units
            // before dividing by zoom. With width 400, panX 0 and zoom 2: (0 + 200 - 60) / 2 = 70.
            step.x = (-graphParent.panX + graphParent.field_22789 / 2.0 - 60.0) / graphParent.zoom;
            step.y = (-graphParent.panY + graphParent.field_22790 / 2.0 - 30.0) / graphParent.zoom;

            if (activeCategory == 0) { // ITEMS CATEGORY
                String itemId = idField.method_1882().trim();
                if (itemId.isEmpty()) itemId = "minecraft:stick";
                String qStr = qtyField.method_1882().trim();
                int qty = 1;
                // A blank or non-numeric quantity stays 1; zero or negative numbers are kept as
                // typed.
                try { qty = Integer.parseInt(qStr); } catch (Exception ignored) {}

                if (itemGiverMode) {
                    // Item given to the player
                    step.type = "DIALOGUE";
                    step.label = nameField.method_1882();
                    // The item id carries its own namespace colon, so the result has three colons,
                    // e.g. "gives_item:minecraft:stick:1".
                    step.completionCondition = "gives_item:" + itemId + ":" + qty;
                } else {
                    // Item required from the player
                    step.type = "WORLD_INTERACT";
                    step.label = nameField.method_1882();
                    step.completionCondition = "requires_item:" + itemId + ":" + qty;
                }
            } else if (activeCategory == 1) { // TRIGGERS CATEGORY
                step.type = "TRIGGER";
                step.label = nameField.method_1882();
                
                // Parse/format the action parameter
                String finalParam = triggerParamField.method_1882().trim();
                if ("title".equals(triggerActionType)) {
                    String color = COLOR_IDS[selectedColorIndex];
                    String subtitle = triggerParam2Field.method_1882().trim();
                    finalParam = finalParam + "|" + color + "|" + subtitle;
                }
                
                // The condition comes only from triggerConditionV2(); the text of the action
                // parameter field is not written into it here.
                step.completionCondition = triggerConditionV2();

            } else if (activeCategory == 2) { // WORLD OBJECTS CATEGORY
                step.type = "WORLD_INTERACT";
                step.label = nameField.method_1882();
                step.targetWoId = targetIdField.method_1882();
                // Coordinates are taken untrimmed and unchecked; empty fields give
                // "button_xyz:,,".
                step.completionCondition = "button_xyz:" + xField.method_1882() + "," + yField.method_1882() + "," + zField.method_1882();
            } else if (activeCategory == 3) { // TRAINERS CATEGORY
                step.type = trainerStepType();
                step.label = nameField.method_1882();
                step.targetNpcId = targetIdField.method_1882();
                // The trainer settings are stored as a JSON string in the completion condition.
                step.completionCondition = GSON.toJson(trainerConfig());
            } else if (activeCategory == 4) { // SIMPLE NPCS CATEGORY
                step.type = "DIALOGUE";
                step.label = nameField.method_1882();
                step.targetNpcId = targetIdField.method_1882();

                if (simpleNpcSubtypeIndex == 0) {
                    step.completionCondition = "receptionist";
                } else if (activeSelection != 0 && simpleNpcSubtypeIndex == 1) {
                    String itemId = idField.method_1882().trim();
                    if (itemId.isEmpty()) itemId = "minecraft:stick";
                    int qty = 1;
                    try { qty = Integer.parseInt(qtyField.method_1882()); } catch (Exception ignored) {}
                    step.completionCondition = "gives_item:" + itemId + ":" + qty;
                } else if (simpleNpcSubtypeIndex == 2) {
                    step.completionCondition = "goto_xyz:" + xField.method_1882() + "," + yField.method_1882() + "," + zField.method_1882();
                } else if (simpleNpcSubtypeIndex == 3) {
                    step.completionCondition = "story:" + simpleNpcCustomParamField.method_1882();
                } else if (simpleNpcSubtypeIndex == 4) {
                    step.completionCondition = "choice:" + choiceOpt1Field.method_1882() + "|" + choiceOpt2Field.method_1882();
                } else {
                    step.completionCondition = "quest_starter";
                }
            } else if (activeCategory == 5) { // ARENA STRUCTURES CATEGORY
                step.type = "WORLD_INTERACT";
                step.label = nameField.method_1882();
                step.targetWoId = targetIdField.method_1882();
                String keyId = idField.method_1882().trim();
                if (keyId.isEmpty()) keyId = "arena_temp_key";
                // Two conditions are joined with " | ", e.g. "requires_item:arena_temp_key |
                // door_xyz:1,64,2".
                step.completionCondition = "requires_item:" + keyId + " | door_xyz:" + xField.method_1882() + "," + yField.method_1882() + "," + zField.method_1882();
            } else if (activeCategory == 6) { // WORLD OBJECT DECORATIONS CATEGORY
                step.type = "WORLD_INTERACT";
                step.label = nameField.method_1882();
                step.targetWoId = targetIdField.method_1882();
                step.completionCondition = simpleNpcCustomParamField.method_1882().trim();
            } else if (activeCategory == 7) { // EVENTS CATEGORY (Global Event Zone Builder)
                step.type = "EVENT_ZONE";
                step.label = nameField.method_1882();
                
                // Map activeSelection to formatted action label
                String actionLabel = "custom";
                if (activeSelection == 1) actionLabel = "sound";
                else if (activeSelection == 2) actionLabel = "dialogue";
                else if (activeSelection == 3) actionLabel = "open_door";
                else if (activeSelection == 4) actionLabel = "custom";
                else if (activeSelection == 5) actionLabel = "receptionist";

                // The repeatable flag is appended after the action parameter, so it is the last
                // "|"-separated part.
                String repeatSuffix = eventZoneRepeatable ? "|repeatable" : "";

                if ("box".equals(eventZoneShape)) {
                    String x1 = xField.method_1882().trim();
                    String y1 = yField.method_1882().trim();
                    String z1 = zField.method_1882().trim();
                    String x2 = x2Field.method_1882().trim();
                    String y2 = y2Field.method_1882().trim();
                    String z2 = z2Field.method_1882().trim();
                    // Only the heights fall back to "*"; empty x or z values are written as empty.
                    if (y1.isEmpty()) y1 = "*";
                    if (y2.isEmpty()) y2 = "*";
                    // Example: "zone:0,*,0,10,*,10|action:sound:ding|repeatable".
                    step.completionCondition = "zone:" + x1 + "," + y1 + "," + z1 + "," + x2 + "," + y2 + "," + z2 + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                } else {
                    // The cylinder reuses the box fields: x2 holds the radius, y the lower height
                    // and y2 the upper height.
                    String cx = xField.method_1882().trim();
                    String cz = zField.method_1882().trim();
                    String radius = x2Field.method_1882().trim();
                    String ymin = yField.method_1882().trim();
                    String ymax = y2Field.method_1882().trim();
                    if (ymin.isEmpty()) ymin = "*";
                    if (ymax.isEmpty()) ymax = "*";
                    step.completionCondition = "cylinder:" + cx + "," + cz + "," + radius + "," + ymin + "," + ymax + "|action:" + actionLabel + ":" + triggerParamField.method_1882().trim() + repeatSuffix;
                }
            } else if (activeCategory == 8) { // LEAGUE COMMANDS CATEGORY
                if (activeSelection == 0) { // Dialogue
                    step.type = "DIALOGUE";
                    step.label = nameField.method_1882();
                    String paramText = simpleNpcCustomParamField.method_1882().trim();
                    // Empty text gives an empty condition rather than a bare "story:".
                    step.completionCondition = paramText.isEmpty() ? "" : "story:" + paramText;
                } else if (activeSelection == 1) { // Trainer Battle
                    step.type = "TRAINER_BATTLE";
                    step.label = nameField.method_1882();
                    String trainerId = targetIdField.method_1882().trim();
                    // A blank id is generated from the dash-free lower-case arena id and the
                    // current millis; a typed id is prefixed with "gym_" and at most 8 characters
                    // of the arena id. For arena id "arena-one" and input "boss" this gives
                    // "gym_arena-on_boss".
                    if (trainerId.isEmpty()) trainerId = "trainer_" + arena.canonicalId().toLowerCase().replace("-", "") + "_" + System.currentTimeMillis();
                    else trainerId = "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + trainerId;
                    step.targetNpcId = trainerId;
                    // The NPC placed further down reuses this targetNpcId as its own id.
                    step.completionCondition = GSON.toJson(trainerConfig());
                } else if (activeSelection == 2) { // Player Interact
                    step.type = "WORLD_INTERACT";
                    step.label = nameField.method_1882();
                    String objectId = targetIdField.method_1882().trim();
                    // Same id rule as for trainers, with "interact_" as the generated prefix.
                    if (objectId.isEmpty()) objectId = "interact_" + arena.canonicalId().toLowerCase().replace("-", "") + "_" + System.currentTimeMillis();
                    else objectId = "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + objectId;
                    step.targetWoId = objectId;
                    step.completionCondition = "";
                } else if (activeSelection == 3) { // Custom/Server Event
                    step.type = "CUSTOM";
                    step.label = nameField.method_1882();
                    step.completionCondition = "";
                } else if (activeSelection == 4) { // Final Battle
                    step.type = "FINAL_BATTLE";
                    step.label = nameField.method_1882();
                    step.completionCondition = "";
                } else if (activeSelection == 5) { // Cinematic
                    step.type = "CINEMATIC";
                    step.label = nameField.method_1882();
                    step.completionCondition = simpleNpcCustomParamField.method_1882();
                }
            }

            // Only global admins may configure item rewards
            if (!ClientAdminPermissions.canGlobalAdmin() && step.completionCondition != null && step.completionCondition.contains("gives_item:")) {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] Seul un administrateur global peut configurer une récompense d'objet."), false);
                }
                return;
            }

            // 2. Link the last existing leaf node (or START if none) to this new step
            java.util.List<ArenaQuestStep> leaves = new java.util.ArrayList<>();
            ArenaQuestStep startNode = null;
            for (ArenaQuestStep s : arena.questSteps) {
                if ("START".equalsIgnoreCase(s.type)) {
                    startNode = s;
                    continue;
                }
                boolean nexted = s.nextNodeIds != null && !s.nextNodeIds.isEmpty();
                if (!nexted) {
                    leaves.add(s);
                }
            }
            String sid = step.stepId.toString();
            if (!leaves.isEmpty()) {
                for (ArenaQuestStep leaf : leaves) {
                    if (leaf.nextNodeIds == null) leaf.nextNodeIds = new java.util.ArrayList<>();
                    // The contains check keeps links unique.
                    if (!leaf.nextNodeIds.contains(sid)) {
                        leaf.nextNodeIds.add(sid);
                    }
                }
            } else if (startNode != null) {
                if (startNode.nextNodeIds == null) startNode.nextNodeIds = new java.util.ArrayList<>();
                if (!startNode.nextNodeIds.contains(sid)) {
                    startNode.nextNodeIds.add(sid);
                }
            }

            // 3. Save step to active editor arena
            arena.questSteps.add(step);

            // Re-select the newly created step
            graphParent.selectedNode = step;
            // Auto-center graph panning on the added node
            graphParent.panX = (float) (graphParent.field_22789 / 2.0 - step.x * graphParent.zoom);
            graphParent.panY = (float) (graphParent.field_22790 / 2.0 - step.y * graphParent.zoom);

            if (activeCategory == 2) { // Instantiate a physical world object
                WorldObjectData obj = new WorldObjectData("0");
                String rawId = targetIdField.method_1882().trim();
                // Same id rule as for graph steps, with "button_" for generated ids; min(8,
                // length) covers arena ids shorter than 8 characters.
                obj.objectId = rawId.isEmpty() ? "button_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + System.currentTimeMillis() : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;
                // If any coordinate fails to parse, all three fall back to the player position.
                // Without a player, the values parsed before the failure are kept.
                try {
                    obj.x = Double.parseDouble(xField.method_1882().trim());
                    obj.y = Double.parseDouble(yField.method_1882().trim());
                    obj.z = Double.parseDouble(zField.method_1882().trim());
                } catch (Exception e) {
                    if (mc.field_1724 != null) {
                        obj.x = mc.field_1724.method_23317();
                        obj.y = mc.field_1724.method_23318();
                        obj.z = mc.field_1724.method_23321();
                    }
                }
                // Selection 0 takes the block name from the id field; 1, 2 and any other value map
                // to fixed names.
                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty()) obj.playerName = "oak_button";
                } else {
                    obj.playerName = activeSelection == 1 ? "oak_button" : (activeSelection == 2 ? "stone_button" : "feather");
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";
                placeLibraryObject(obj, graphParent, step);
            } else if (activeCategory == 3) { // Instantiate a physical Pokemon NPC trainer
                NpcData npc = new NpcData("");
                String rawId = targetIdField.method_1882().trim();
                // A blank id is left as the empty string instead of being generated.
                npc.id = rawId.isEmpty() ? "" : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;
                // An uploaded skin takes precedence, and playerName is cleared so that only one
                // skin source remains.
                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    npc.skinMode = "player";
                    npc.playerName = selectedTrainerSkin(targetIdField.method_1882());
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                // The NPC interaction is derived from the step type chosen above, so NPC and step
                // stay consistent.
                npc.interactionType = trainerInteractionForStepType(step.type);
                npc.interactionTarget = arena.canonicalId();
                configurePokemonNpc(npc);
                placeLibraryNpc(npc, graphParent, step);
            } else if (activeCategory == 4) { // Instantiate a physical Simple NPC
                NpcData npc = new NpcData("");
                String rawId = targetIdField.method_1882().trim();
                npc.id = rawId.isEmpty() ? "" : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;

                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    // Without an upload, receptionists get a fixed uploaded skin and every other
                    // subtype gets the "Steve" player skin.
                    if (simpleNpcSubtypeIndex == 0) {
                        // Receptionist uses an uploaded skin by default
                        npc.skinMode = "upload";
                        npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                        npc.calculatedSkinUrl = npc.skinUrl;
                        npc.playerName = null;
                    } else {
                        npc.skinMode = "player";
                        npc.playerName = "Steve";
                        npc.skinUrl = null;
                        npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                    }
                }

                // Only receptionists get an interaction; all other simple NPCs are inert.
                npc.interactionType = simpleNpcSubtypeIndex == 0 ? "arena_receptionist" : "none";
                npc.interactionTarget = arena.canonicalId();

                placeLibraryNpc(npc, graphParent, step);
            } else if (activeCategory == 5) { // Instantiate a physical Arena Structure Door
                WorldObjectData obj = new WorldObjectData("0");
                String rawId = targetIdField.method_1882().trim();
                obj.objectId = rawId.isEmpty() ? "door_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + System.currentTimeMillis() : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;
                try {
                    obj.x = Double.parseDouble(xField.method_1882().trim());
                    obj.y = Double.parseDouble(yField.method_1882().trim());
                    obj.z = Double.parseDouble(zField.method_1882().trim());
                } catch (Exception e) {
                    if (mc.field_1724 != null) {
                        obj.x = mc.field_1724.method_23317();
                        obj.y = mc.field_1724.method_23318();
                        obj.z = mc.field_1724.method_23321();
                    }
                }
                if (activeSelection == 0) {
                    obj.playerName = idField.method_1882().trim();
                    if (obj.playerName.isEmpty()) obj.playerName = "oak_door";
                } else {
                    // Selection 1 is oak_door, 2 is iron_door, anything else smooth_stone.
                    obj.playerName = activeSelection == 1 ? "oak_door" : (activeSelection == 2 ? "iron_door" : "smooth_stone");
                }
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                obj.interactionType = "none";
                placeLibraryObject(obj, graphParent, step);
            } else if (activeCategory == 6) { // Instantiate a physical Decorative Block/Structure
                WorldObjectData obj = new WorldObjectData("0");
                String rawId = targetIdField.method_1882().trim();
                obj.objectId = rawId.isEmpty() ? "block_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + System.currentTimeMillis() : "gym_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) + "_" + rawId;
                obj.name = nameField.method_1882().trim();
                obj.displayName = obj.name;
                try {
                    obj.x = Double.parseDouble(xField.method_1882().trim());
                    obj.y = Double.parseDouble(yField.method_1882().trim());
                    obj.z = Double.parseDouble(zField.method_1882().trim());
                } catch (Exception e) {
                    if (mc.field_1724 != null) {
                        obj.x = mc.field_1724.method_23317();
                        obj.y = mc.field_1724.method_23318();
                        obj.z = mc.field_1724.method_23321();
                    }
                }
                // No default here: an empty id field leaves playerName empty.
                obj.playerName = idField.method_1882().trim();
                obj.type = "head";
                obj.subType = "player";
                obj.instanceType = arena.canonicalId();
                // Unlike buttons and doors, decorations get "arena_interact" instead of "none".
                obj.interactionType = "arena_interact";
                placeLibraryObject(obj, graphParent, step);
            } else if (activeCategory == 8 && activeSelection == 1) { // Instantiate a physical Trainer Battle NPC
                NpcData npc = new NpcData("");
                // Reuses the id built for the step, so the battle step and its NPC refer to the
                // same id.
                npc.id = step.targetNpcId;
                npc.name = nameField.method_1882().trim();
                npc.displayName = npc.name;
                if (selectedSkinUrl != null) {
                    npc.skinMode = "upload";
                    npc.skinUrl = selectedSkinUrl;
                    npc.calculatedSkinUrl = selectedSkinUrl;
                    npc.playerName = null;
                } else {
                    npc.skinMode = "player";
                    npc.playerName = selectedTrainerSkin(targetIdField.method_1882());
                    npc.skinUrl = null;
                    npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
                }
                npc.interactionType = "arena_trainer";
                npc.interactionTarget = arena.canonicalId();

                placeLibraryNpc(npc, graphParent, step);
            }

            // Bind the pending structure-edit target (NPC or world object) to this step
            if (StructureEditMode.isActive() && !StructureEditMode.pendingTargetId().isBlank()) {
                if (StructureEditMode.pendingTargetKind() == StructureEditMode.Kind.NPC) {
                    step.targetNpcId = StructureEditMode.pendingTargetId();
                } else if (StructureEditMode.pendingTargetKind() == StructureEditMode.Kind.WORLD_OBJECT) {
                    step.targetWoId = StructureEditMode.pendingTargetId();
                }
                StructureEditMode.linkPendingToGraph(step, true);
            }

            // 4. In structure edit mode mark the definition dirty, otherwise save the arena directly
            if (StructureEditMode.isActive()) {
                StructureEditMode.markDefinitionDirty();
            } else {
                VelneZaMod.getArenaApiClient().saveArena(arena);
            }
            playClickSound();

            // With a pending structure-edit target, close all screens; otherwise return to the graph
            if (StructureEditMode.isActive() && !StructureEditMode.pendingTargetId().isBlank()) {
                // With a pending target, every screen is closed instead of returning to the graph.
                field_22787.method_1507(null);
            } else {
                method_25419(); // Close library to see the newly added graph block
            }
        } else {
            class_310 mc = class_310.method_1551();
            if (StructureEditMode.isActive()) {
                placePhysicalFromStructureLibrary(mc);
            } else {
                // Outside edit mode, the session is started first and placement runs as its start
                // callback.
                StructureEditMode.start(arena, () -> placePhysicalFromStructureLibrary(mc));
            }
        }
    }

}
