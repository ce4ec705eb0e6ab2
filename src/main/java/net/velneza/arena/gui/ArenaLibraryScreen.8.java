package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureDialogueDraft;
import net.velneza.arena.StructureEditMode;
import net.velneza.npc.DialogueData;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    private static final Gson GSON = new Gson();
    /**
     * Arms a placement action that recreates the block from the template taken here, then re-arms
     * itself after each placement. It does nothing outside edit mode or with no block.
     */
    private void armRepeatCustomBlock(WorldObjectData configured, boolean createBindNode) {
        if (!StructureEditMode.isActive() || configured == null) return;
        WorldObjectData template = StructureEditMode.copyWorldObject(configured);
        StructureEditMode.setRepeatPlacementAction(() -> {
            WorldObjectData copy = new WorldObjectData("0");
            // Each copy gets a fresh object id and binding target so repeated placements never
            // share identifiers.
            copy.objectId = "block_" + UUID.randomUUID().toString().substring(0, 8);
            copy.name = template.name; copy.displayName = template.displayName; copy.type = "custom_block"; copy.subType = "block";
            copy.customBlockMode = template.customBlockMode; copy.customBlockSnapMode = template.customBlockSnapMode;
            copy.blockModelId = template.blockModelId; copy.boundBlockId = template.boundBlockId;
            copy.width = template.width; copy.height = template.height; copy.depth = template.depth; copy.solidHitbox = template.solidHitbox;
            copy.placement = template.placement; copy.dimension = template.dimension; copy.yaw = template.yaw; copy.isActive = true;
            copy.isTrueBlock = "BOUND_BLOCK".equalsIgnoreCase(copy.customBlockMode);
            copy.interactionType = "structure_binding"; copy.interactionTarget = "tmp:binding:" + UUID.randomUUID();
            copy.customBindingActionType = template.customBindingActionType; copy.customBindingStepId = template.customBindingStepId;
            // Gson's deepCopy gives each copy its own action object, so editing one placement's
            // action leaves the template and the other copies untouched.
            copy.customBindingAction = template.customBindingAction.deepCopy();
            // The step is always built because its label is used in the status note, but it only
            // joins the graph when createBindNode is set.
            ArenaQuestStep node = newLibraryStep("WORLD_INTERACT", copy.displayName);
            // The step id is set before beginPlacement so the placed copy already carries its
            // binding.
            if (createBindNode) copy.customBindingStepId = node.getStepIdStr();
            String target = StructureEditMode.beginPlacement(copy);
            if (createBindNode) { node.targetWoId = target; attachLibraryParallelStep(node); StructureEditMode.linkPendingToGraph(node, true); StructureEditMode.markDefinitionDirty(); }
            StructureEditMode.noteAction("Copie bloc prête · " + node.label);
            // Re-arm so every following placement repeats the same block again.
            armRepeatCustomBlock(template, createBindNode);
        });
    }

    private final ArenaDefinition arena;
    private int activeCategory = 0;
    private int activeSelection = 0;
    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 idField;
    private class_342 xField;
    private class_342 yField;
    private class_342 zField;
    private class_342 targetIdField;
    private class_342 simpleNpcCustomParamField;
    private class_342 simpleNpcCustomParamEnField;
    private class_342 choiceOpt1Field;
    private class_342 choiceOpt1EnField;
    private class_342 choiceOpt2Field;
    private class_342 choiceOpt2EnField;
    private class_342 trainerPokemonSpeciesField;
    private String selectedSkinUrl = null;
    private int selectedModelIndex = -1;
    private double trainerPokemonScale = 1.0D;
    private boolean trainerPokemonRandomShiny;
    private boolean trainerRandomName;
    private String selectedIdentityGroupId = "";
    private int simpleNpcSubtypeIndex = 0;

    /**
     * The new step goes to the right of the rightmost step and cycles through three rows. With
     * four steps and a maximum x of 430, the order is 5, x is 595 and y is 90 + (5 % 3) * 45 =
     * 180. maxX starts at 0, so if every existing x is negative the step lands at 165.
     */
    private ArenaQuestStep newLibraryStep(String type, String label) {
        ArenaQuestStep step = new ArenaQuestStep();
        step.stepId = UUID.randomUUID();
        step.type = type;
        step.label = label;
        step.labelEn = safeName(nameEnField == null ? "" : nameEnField.method_1882(), "");
        step.order = arena.questSteps.size() + 1;
        double maxX = 0.0;
        for (ArenaQuestStep existing : arena.questSteps) maxX = Math.max(maxX, existing.x);
        step.x = arena.questSteps.isEmpty() ? 100.0 : maxX + 165.0;
        step.y = 90 + (step.order % 3) * 45;
        return step;
    }

    /**
     * Selection 0 always gives GENERIC whatever the subtype is. Subtype 0 or any unknown index
     * falls back to QUEST_STARTER.
     */
    private void configureSimpleNpcPreset(ArenaQuestStep step) {
        String preset;
        if (activeSelection == 0) preset = "GENERIC";
        else switch (simpleNpcSubtypeIndex) {
            case 1 -> preset = "ITEM_GIVER";
            case 2 -> preset = "DESTINATION";
            case 3 -> preset = "STORYTELLER";
            case 4 -> preset = "BINARY_CHOICE";
            default -> preset = "QUEST_STARTER";
        }
        String fr = "Bienvenue dans cette Structure.", en = "Welcome to this Structure.";
        if ("ITEM_GIVER".equals(preset)) { fr = "J'ai un objet de Structure pour vous."; en = "I have a Structure item for you."; }
        else if ("DESTINATION".equals(preset)) { fr = "Rejoignez la destination indiquée à pied."; en = "Reach the indicated destination on foot."; }
        else if ("STORYTELLER".equals(preset)) { fr = safeName(simpleNpcCustomParamField.method_1882(), "Il était une fois cette Structure…"); en = safeName(simpleNpcCustomParamEnField.method_1882(), "Once upon a time, there was this Structure…"); }
        else if ("QUEST_STARTER".equals(preset)) { fr = "Votre épreuve commence maintenant."; en = "Your trial starts now."; }
        StructureDialogueDraft dialogue = basicDialogue(safeName(nameField.method_1882(), "PNJ"), safeName(nameEnField.method_1882(), "NPC"), fr, en);
        JsonObject config = new JsonObject();
        // This JSON becomes completionCondition. The discard and finish methods read back preset,
        // dialogue_id and variable_key, so those key names must stay in step.
        config.addProperty("version", 2); config.addProperty("preset", preset); config.addProperty("dialogue_id", dialogue.id);
        if ("ITEM_GIVER".equals(preset)) config.addProperty("definition_id", idField.method_1882().trim());
        if ("BINARY_CHOICE".equals(preset)) {
            // The root is the only node basicDialogue adds, so index 0 is always it. The welcome
            // lines are replaced by the choice prompt.
            DialogueData.DialogueNode root = dialogue.data.nodes.get(0); root.dialogueLines = new ArrayList<>(List.of("Faites votre choix.")); root.dialogueLinesEn = new ArrayList<>(List.of("Make your choice."));
            // The key is unique per step. finishSimpleNpcPreset reads it back, and the choice ids
            // "A" and "B" must match the values given to branchCondition.
            String variable = "choice." + step.getStepIdStr(); config.addProperty("variable_key", variable);
            DialogueData.Choice optionA = new DialogueData.Choice(); optionA.id = "A"; optionA.text = safeName(choiceOpt1Field.method_1882(), "Oui"); optionA.textEn = safeName(choiceOpt1EnField.method_1882(), "Yes"); optionA.action = "close";
            DialogueData.Choice optionB = new DialogueData.Choice(); optionB.id = "B"; optionB.text = safeName(choiceOpt2Field.method_1882(), "Non"); optionB.textEn = safeName(choiceOpt2EnField.method_1882(), "No"); optionB.action = "close";
            root.choices.add(optionA); root.choices.add(optionB);
        }
        StructureEditMode.stageDialogue(dialogue); step.completionCondition = GSON.toJson(config);
    }

    private StructureDialogueDraft basicDialogue(String name, String nameEn, String fr, String en) {
        StructureDialogueDraft draft = StructureEditMode.newDialogue(); draft.name = "Dialogue · " + name; draft.nameEn = "Dialogue · " + nameEn;
        draft.description = "Preset PNJ Structure bilingue"; draft.descriptionEn = "Bilingual Structure NPC preset";
        DialogueData.DialogueNode root = new DialogueData.DialogueNode(); root.id = "start"; root.nodeType = "dialogue"; root.characterName = name; root.characterNameEn = nameEn;
        root.appearanceType = "BOUND_NPC_3D"; root.dialogueLines = new ArrayList<>(List.of(fr)); root.dialogueLinesEn = new ArrayList<>(List.of(en));
        draft.entryNodeId = root.id; draft.data.nodes.add(root); return draft;
    }

    /**
     * Only dialogues with the tmp:dialogue: prefix are archived. Parse errors, such as a null or
     * non-object condition, are swallowed so discarding never throws.
     */
    private void discardSimpleNpcPreset(ArenaQuestStep step) {
        try {
            JsonObject config = JsonParser.parseString(step.completionCondition).getAsJsonObject(); String dialogueId = config.has("dialogue_id") ? config.get("dialogue_id").getAsString() : "";
            if (dialogueId.startsWith("tmp:dialogue:")) StructureEditMode.archiveDialogue(dialogueId);
        } catch (Exception ignored) {}
    }

    /**
     * If any coordinate fails to parse, the whole follow-up is skipped without notice and the step
     * gets no next node.
     */
    private void finishSimpleNpcPreset(ArenaQuestStep step) {
        try {
            JsonObject config = JsonParser.parseString(step.completionCondition).getAsJsonObject(); String preset = config.get("preset").getAsString();
            if ("DESTINATION".equals(preset)) {
                double x = Double.parseDouble(xField.method_1882()), y = Double.parseDouble(yField.method_1882()), z = Double.parseDouble(zField.method_1882());
                ArenaQuestStep zone = newLibraryStep("EVENT_ZONE", "Atteindre la destination"); zone.zonePolicyVersion = 1; zone.globalZone = false;
                // Example: x=10, y=64, z=-5 gives
                // "cylinder:10.0,-5.0,2,62.0,67.0|action:complete_step:". That is radius 2,
                // spanning from two blocks below to three above the given y.
                zone.completionCondition = "cylinder:" + x + "," + z + ",2," + (y - 2) + "," + (y + 3) + "|action:complete_step:";
                // The zone is linked only from this step. It bypasses the attach helpers, so it is
                // not chained after other leaves.
                step.nextNodeIds.add(zone.getStepIdStr()); arena.questSteps.add(zone);
            } else if ("BINARY_CHOICE".equals(preset)) {
                String variable = config.get("variable_key").getAsString();
                ArenaQuestStep a = newLibraryStep("CUSTOM", "Branche A · " + safeName(choiceOpt1Field.method_1882(), "Oui"));
                ArenaQuestStep b = newLibraryStep("CUSTOM", "Branche B · " + safeName(choiceOpt2Field.method_1882(), "Non"));
                a.activationCondition = branchCondition(variable, "A"); b.activationCondition = branchCondition(variable, "B");
                // Both branches follow the NPC step, and each activates only when the choice
                // variable equals its letter.
                step.nextNodeIds.add(a.getStepIdStr()); step.nextNodeIds.add(b.getStepIdStr()); arena.questSteps.add(a); arena.questSteps.add(b);
            }
        } catch (Exception ignored) {}
    }

    private static JsonObject branchCondition(String key, String value) {
        JsonObject c = new JsonObject(); c.addProperty("key", key); c.addProperty("operator", "EQUALS"); c.addProperty("value", value); return c;
    }

    /**
     * The new step is first removed from every next list so that only START points to it. Without
     * a START step it is added unlinked.
     */
    private void attachLibraryParallelStep(ArenaQuestStep step) {
        String newId = step.getStepIdStr(); ArenaQuestStep start = null;
        for (ArenaQuestStep existing : arena.questSteps) {
            if (existing.nextNodeIds != null) existing.nextNodeIds.remove(newId);
            if ("START".equalsIgnoreCase(existing.type)) start = existing;
        }
        if (start != null) {
            if (start.nextNodeIds == null) start.nextNodeIds = new ArrayList<>();
            if (!start.nextNodeIds.contains(newId)) start.nextNodeIds.add(newId);
        }
        arena.questSteps.add(step);
    }

    /**
     * The step is chained after every current leaf, which makes several leaves join into it. START
     * is never counted as a leaf. With no leaves it hangs off START, and with neither it stays
     * unlinked.
     */
    private void attachLibraryStep(ArenaQuestStep step) {
        List<ArenaQuestStep> leaves = new ArrayList<>(); ArenaQuestStep start = null;
        for (ArenaQuestStep existing : arena.questSteps) {
            if ("START".equalsIgnoreCase(existing.type)) { start = existing; continue; }
            if (existing.nextNodeIds == null || existing.nextNodeIds.isEmpty()) leaves.add(existing);
        }
        String newId = step.getStepIdStr();
        if (!leaves.isEmpty()) { for (ArenaQuestStep leaf : leaves) { if (leaf.nextNodeIds == null) leaf.nextNodeIds = new ArrayList<>(); if (!leaf.nextNodeIds.contains(newId)) leaf.nextNodeIds.add(newId); } }
        else if (start != null) { if (start.nextNodeIds == null) start.nextNodeIds = new ArrayList<>(); if (!start.nextNodeIds.contains(newId)) start.nextNodeIds.add(newId); }
        arena.questSteps.add(step);
    }

    private NpcData libraryNpc(class_310 mc, boolean trainer, ArenaQuestStep step) {
        NpcData npc = new NpcData("");
        npc.name = safeName(nameField.method_1882(), trainer ? "Dresseur" : "PNJ");
        npc.displayName = npc.name; npc.displayNameEn = safeName(nameEnField.method_1882(), trainer ? "Trainer" : "NPC");
        npc.dimension = mc.field_1687.method_27983().method_29177().toString();
        npc.x = mc.field_1724.method_23317(); npc.y = mc.field_1724.method_23318(); npc.z = mc.field_1724.method_23321();
        npc.yaw = NpcPlacementUtil.viewYaw(mc.field_1724);
        npc.pitch = NpcPlacementUtil.viewPitch(mc.field_1724);
        npc.placed = true;
        npc.isActive = true;
        // Skin priority: a chosen upload for simple NPCs or for trainers with model 16, then a
        // fixed upload for subtype-0 NPCs, then a player skin.
        if (selectedSkinUrl != null && (!trainer || selectedModelIndex == 16)) {
            npc.skinMode = "upload";
            npc.skinUrl = selectedSkinUrl;
            npc.calculatedSkinUrl = selectedSkinUrl;
        } else if (!trainer && simpleNpcSubtypeIndex == 0) {
            npc.skinMode = "upload";
            npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
            npc.calculatedSkinUrl = npc.skinUrl;
            npc.playerName = "";
        } else {
            npc.skinMode = "player";
            npc.playerName = trainer ? selectedTrainerSkin(targetIdField.method_1882()) : "Steve";
            npc.calculatedSkinUrl = "https://mc-heads.net/skin/" + npc.playerName;
        }
        npc.interactionType = trainer ? trainerInteractionForStepType(step.type) : simpleNpcSubtypeIndex == 0 ? "arena_receptionist" : "arena_step";
        // Trainers and subtype-0 receptionists target the arena; every other NPC targets its own
        // step.
        npc.interactionTarget = (trainer || simpleNpcSubtypeIndex == 0) ? arena.canonicalId() : step.getStepIdStr();
        if (trainer) configurePokemonNpc(npc);
        return npc;
    }
    private void configurePokemonNpc(NpcData npc) {
        if (npc == null) return;
        npc.randomTrainerName = trainerRandomName;
        npc.identityGroupId = identityGroupForTrainer(trainerRandomName, isPokemonTrainerPreset(), selectedIdentityGroupId);
        // The random name and identity group apply to every trainer, before the preset check.
        if (!isPokemonTrainerPreset()) return;
        String species = trainerPokemonSpeciesField.method_1882().trim().toLowerCase(Locale.ROOT);
        if (species.isBlank()) species = "pikachu";
        npc.appearanceMode = "POKEMON";
        npc.pokemonSpecies = species;
        npc.pokemonForm = "";
        npc.pokemonAspects = new ArrayList<>();
        npc.pokemonRandomShiny = trainerPokemonRandomShiny;
        // The scale is kept within 0.25–4, so 10 becomes 4 and 0.1 becomes 0.25.
        npc.pokemonScale = Math.max(0.25D, Math.min(4.0D, trainerPokemonScale));
        // This runs after the skin choice in libraryNpc, so it clears whatever skin was set there.
        npc.skinMode = "player"; npc.skinUrl = ""; npc.calculatedSkinUrl = ""; npc.playerName = "";
        // Only empty or default "Dresseur…" names are replaced; a custom name is kept.
        if (npc.name == null || npc.name.isBlank() || npc.name.startsWith("Dresseur")) npc.name = "Pokémon " + species;
        if (npc.displayName == null || npc.displayName.isBlank() || npc.displayName.startsWith("Dresseur")) npc.displayName = species;
    }


    private WorldObjectData libraryWorldObject(class_310 mc, ArenaQuestStep step) {
        WorldObjectData wo = new WorldObjectData("0");
        String rawId = targetIdField.method_1882().trim();
        String prefix = activeCategory == 2 ? "button" : activeCategory == 5 ? "door" : "block";
        // Characters outside [A-Za-z0-9_-] become underscores, so "my door!" gives "my_door_".
        // With no id, the prefix plus up to 8 characters of the arena id is used.
        String baseId = rawId.isBlank() ? prefix + "_" + arena.canonicalId().substring(0, Math.min(8, arena.canonicalId().length())) : rawId.replaceAll("[^A-Za-z0-9_-]", "_");
        // In edit mode a random suffix is always added so repeated placements never collide.
        // Outside edit mode a typed id is kept as typed, and an empty one gets a timestamp suffix.
        wo.objectId = StructureEditMode.isActive() ? baseId + "_" + UUID.randomUUID().toString().substring(0, 8) : (rawId.isBlank() ? baseId + "_" + System.currentTimeMillis() : rawId);
        wo.name = safeName(nameField.method_1882(), activeCategory == 5 ? "Porte" : activeCategory == 2 ? "Bouton interactif" : activeCategory == 6 ? "Bloc interactif" : "Objet");
        wo.displayName = wo.name;
        wo.displayNameEn = safeName(nameEnField.method_1882(), activeCategory == 5 ? "Door" : activeCategory == 2 ? "Interactive Button" : activeCategory == 6 ? "Interactive Block" : "Object");
        boolean customBlock = activeCategory == 2 || activeCategory == 6;
        wo.type = activeCategory == 5 ? "arena_door" : customBlock ? "custom_block" : "head";
        wo.subType = customBlock ? "block" : "player";
        wo.playerName = activeCategory == 2 ? (activeSelection == 2 ? "stone_button" : "oak_button") : activeCategory == 5 ? (activeSelection == 2 ? "iron_door" : "oak_door") : safeName(idField.method_1882(), "minecraft:stone");
        wo.placement = WorldObjectData.Placement.FLOOR;
        wo.dimension = mc.field_1687.method_27983().method_29177().toString();
        wo.x = mc.field_1724.method_23317(); wo.y = mc.field_1724.method_23318(); wo.z = mc.field_1724.method_23321();
        wo.yaw = NpcPlacementUtil.viewYaw(mc.field_1724); wo.placed = true; wo.isActive = true;
        if (customBlock) {
            // Bare ids get the minecraft: namespace, so "oak_button" becomes
            // "minecraft:oak_button".
            String block = wo.playerName.contains(":") ? wo.playerName : "minecraft:" + wo.playerName;
            wo.blockModelId = block;
            wo.customBlockMode = "MODEL";
            // Only category 6 with selection 0 snaps to the grid, and its yaw is then forced to 0
            // below.
            wo.customBlockSnapMode = activeCategory == 6 && activeSelection == 0 ? "BLOCK" : "FREE";
            wo.depth = 1.0D; wo.height = 1.0D; wo.width = 1.0D;
            if ("BLOCK".equals(wo.customBlockSnapMode)) wo.yaw = 0f;
            wo.interactionType = "structure_binding"; wo.interactionTarget = "tmp:binding:" + UUID.randomUUID();
            wo.customBindingActionType = activeCategory == 2 ? "TOGGLE_COMPONENT_GROUP" : activeSelection == 1 ? "OPEN_DIALOGUE" : "COMPLETE_STEP";
            wo.customBindingStepId = step.getStepIdStr(); wo.customBindingAction = new JsonObject();
            if (activeCategory == 2) wo.customBindingAction.addProperty("open", true);
            if (activeCategory == 6 && activeSelection == 1) { wo.customBindingAction.addProperty("auto_dialogue_fr", "Bienvenue dans cette épreuve !"); wo.customBindingAction.addProperty("auto_dialogue_en", "Welcome to this trial!"); }
            // The cauldron preset overrides the model id chosen above.
            if (activeCategory == 6 && activeSelection == 2) { wo.blockModelId = "minecraft:cauldron"; wo.cauldronPreset = true; }
        } else {
            wo.interactionType = "arena_step"; wo.interactionTarget = step.getStepIdStr();
        }
        return wo;
    }
}
