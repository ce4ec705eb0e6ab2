package net.velneza.arena.gui;

import com.google.gson.Gson;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureGroundItemDescriptor;
import net.velneza.arena.StructureWayPadDescriptor;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {

	private static final Gson GSON = new Gson();

	private final ArenaDefinition arena;

	private int activeCategory 	= 0;
	private int activeSelection = 0;

	private class_342 nameField;
	private class_342 nameEnField;
	private class_342 idField;
	private class_342 qtyField;
	private class_342 simpleNpcCustomParamField;
	private class_342 trainerPokemonSpeciesField;

	/**
	 * True gives a DIALOGUE step with gives_item, false gives a WORLD_INTERACT step with
	 * requires_item.
	 */
	private boolean itemGiverMode = true;
	private int simpleNpcSubtypeIndex = 0;

	/**
	 * In edit mode the NPC is placed at once and the repeat action is re-armed. Otherwise the
	 * placement helper runs the first callback with the new id and the second on cancel.
	 */
	private void placeLibraryNpc(NpcData npc, ArenaQuestGraphScreen graph, ArenaQuestStep step) {
		if (StructureEditMode.isActive()) {
			String id = StructureEditMode.beginPlacement(npc);
			step.targetNpcId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
			armRepeatPhysicalPlacement();
			return;
		}
		StructurePlacementActions.placeNpc(arena, "custom", npc, graph, id -> {
			step.targetNpcId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
		}, () -> removePendingLibraryNode(step));
	}

	private void placeLibraryObject(WorldObjectData object, ArenaQuestGraphScreen graph, ArenaQuestStep step) {
		if (StructureEditMode.isActive()) {
			String id = StructureEditMode.beginPlacement(object);
			step.targetWoId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
			armRepeatPhysicalPlacement();
			return;
		}
		StructurePlacementActions.placeObject(arena, object, graph, id -> {
			step.targetWoId = id;
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
		}, () -> removePendingLibraryNode(step));
	}

	/**
	 * The step argument is unused. A cancelled library placement is rolled back by undoing the
	 * last edit-mode action.
	 */
	private void removePendingLibraryNode(ArenaQuestStep step) {
		StructureEditMode.undo();
	}

	/**
	 * Dispatches on activeCategory. It returns false only for 7 and for values outside 0..12, so
	 * the caller can tell an unhandled category apart from a handled one that placed nothing.
	 */
	private boolean placePhysicalFromStructureLibrary(class_310 mc) {
		if (activeCategory == 0 || activeCategory == 1) {
			// The checkpoint lets a single undo remove the logical node that is attached below.
			StructureEditMode.checkpoint();
			ArenaQuestStep step = newLibraryStep(
				activeCategory == 0 ? (itemGiverMode ? "DIALOGUE" : "WORLD_INTERACT") : "TRIGGER",
				safeName(nameField.method_1882(), "Étape"));
			if (activeCategory == 0) {
				String item = safeName(idField.method_1882(), "minecraft:stick");
				int qty = 1;
				// Non-numeric input keeps 1 and smaller values are clamped, so "abc" gives 1, "0"
				// gives 1 and " 5 " gives 5.
				try { qty = Math.max(1, Integer.parseInt(qtyField.method_1882().trim())); } catch (Exception ignored) {}
				// The item id keeps its own colon, for example "gives_item:minecraft:stick:3", so
				// the quantity is the last colon-separated part.
				step.completionCondition = (itemGiverMode ? "gives_item:" : "requires_item:") + item + ":" + qty;
			} else {
				step.completionCondition = triggerConditionV2();
			}
			attachLibraryStep(step);
			StructureEditMode.markDefinitionDirty();
			StructureEditMode.noteAction("Nœud logique · " + step.label);
			// Passing null closes the library so the player is back in the world.
			field_22787.method_1507(null);
			return true;
		}
		// Selections 0..4 map one-to-one, and every selection from 5 up becomes CINEMATIC. Only
		// selections 0 and 5 take the custom parameter text, and CUSTOM gets an empty condition.
		if (activeCategory == 8) {
			String type;
			switch (activeSelection) {
				case 0 -> type = "DIALOGUE";
				case 1 -> type = "TRAINER_BATTLE";
				case 2 -> type = "WORLD_INTERACT";
				case 3 -> type = "CUSTOM";
				case 4 -> type = "FINAL_BATTLE";
				default -> type = "CINEMATIC";
			}
			ArenaQuestStep node = newLibraryStep(type, safeName(nameField.method_1882(), "Nœud"));
			switch (activeSelection) {
				case 0 -> node.completionCondition = simpleNpcCustomParamField.method_1882().trim();
				case 1, 4 -> node.completionCondition = GSON.toJson(trainerConfig());
				case 5 -> node.completionCondition = simpleNpcCustomParamField.method_1882().trim();
				default -> node.completionCondition = "";
			}
			// Trainer and final-battle nodes need an NPC. A blank id means placement did not
			// start, so the node is left unattached but the click still counts as handled.
			if (activeSelection == 1 || activeSelection == 4) {
				String id = StructureEditMode.beginPlacement(
						libraryNpc(mc, true, node));
				if (id.isBlank()) return true;
				node.targetNpcId = id;
				attachLibraryStep(node);
				StructureEditMode.linkPendingToGraph(node, true);
			} else if (activeSelection == 2) {
				String id = StructureEditMode.beginPlacement(
						libraryWorldObject(mc, node));
				if (id.isBlank()) return true;
				node.targetWoId = id;
				attachLibraryStep(node);
				StructureEditMode.linkPendingToGraph(node, true);
			} else {
				StructureEditMode.checkpoint();
				attachLibraryStep(node);
			}
			StructureEditMode.markDefinitionDirty();
			StructureEditMode.noteAction("Nœud auto · " + node.label);
			field_22787.method_1507(null);
			return true;
		}
		if (activeCategory == 9) {
			if (activeSelection == 2) {
				// The random objectId is replaced by the id that beginPlacement returns, so only
				// the returned id is used afterwards.
				WorldObjectData pc = new WorldObjectData("0");
				pc.objectId = "document_pc_" + UUID.randomUUID()
						.toString().substring(0, 8);
				pc.name = "PC documentaire";
				pc.displayName = "PC documentaire Onyx";
				pc.displayNameEn = "Onyx Document PC";
				pc.type = "structure_document_pc";
				pc.subType = "player";
				pc.playerName = "Computer";
				pc.dimension = mc.field_1687.method_27983().method_29177().toString();
				pc.x = mc.field_1724.method_23317(); pc.y = mc.field_1724.method_23318();
				pc.z = mc.field_1724.method_23321(); pc.yaw = NpcPlacementUtil.viewYaw(mc.field_1724);
				pc.placed = true; pc.isActive = true; pc.structureId = arena.canonicalId();
				String target = StructureEditMode.beginPlacement(pc);
				pc.objectId = target;
				field_22787.method_1507(new StructureDocumentPcEditorScreen(this, pc, true, null));
				return true;
			}
			// The guard starts with an empty id and gets one in the save callback. Patrol
			// placement is armed only after that, and the guard editor opens once the patrol
			// exists.
			NpcData npc = new NpcData("");
			npc.name = safeName(nameField.method_1882(), activeSelection == 0 ? "Garde" : "Garde Pokémon");
			npc.displayName = npc.name;
			npc.displayNameEn = safeName(nameEnField.method_1882(), activeSelection == 0 ? "NPC Guard" : "Pokémon Guard");
			npc.dimension = mc.field_1687.method_27983().method_29177().toString();
			npc.x = mc.field_1724.method_23317(); npc.y = mc.field_1724.method_23318();
			npc.z = mc.field_1724.method_23321(); npc.yaw = NpcPlacementUtil.viewYaw(mc.field_1724);
			npc.placed = true; npc.isActive = true; npc.interactionType = "structure_guard";
			npc.interactionTarget = arena.canonicalId(); npc.skinMode = "player"; npc.playerName = "Steve";
			if (activeSelection == 1) {
				// A Pokémon guard clears playerName so the Steve skin set above does not apply.
				npc.appearanceMode = "POKEMON"; npc.pokemonSpecies = trainerPokemonSpeciesField.method_1882().trim().toLowerCase(Locale.ROOT); npc.pokemonScale = 1.0; npc.playerName = "";
			}
			field_22787.method_1507(new StructureNpcEditorScreen(this, npc, true, id -> {
				npc.id = id;
				// After saving, the guard's patrol route is placed before opening the guard editor
				StructureEditMode.armGuardPatrolPlacement(npc, patrol ->
						field_22787.method_1507(new StructureGuardEditorScreen(this, npc, patrol)));
			}, () -> {}));
			return true;
		}
		if (activeCategory == 10) {
			WorldObjectData note = new WorldObjectData("0");
			note.objectId = "note_" + UUID.randomUUID().toString().substring(0, 8); note.name = "Note au sol"; note.displayName = "Note au sol"; note.type = "structure_note"; note.subType = "paper"; note.placement = WorldObjectData.Placement.FLOOR; note.dimension = mc.field_1687.method_27983().method_29177().toString(); note.x = mc.field_1724.method_23317(); note.y = mc.field_1724.method_23318(); note.z = mc.field_1724.method_23321(); note.yaw = NpcPlacementUtil.viewYaw(mc.field_1724); note.placed = true; note.isActive = true; note.interactionType = "structure_note"; note.allowOutsideAttempt = false; note.structureId = arena.canonicalId(); field_22787.method_1507(new StructureNoteEditorScreen(this, note, true, id -> StructureEditMode.noteAction("Note au sol prête"), () -> {})); return true;
		}
		if (activeCategory == 11) {
			WorldObjectData item = new WorldObjectData("0");
			// The binding target is a temporary key built from a full UUID, unlike the 8-character
			// objectId suffix.
			item.objectId = "ground_item_" + UUID.randomUUID().toString().substring(0, 8); item.name = "Objet Structure au sol"; item.displayName = "Objet trouvé"; item.displayNameEn = "Found item"; item.type = "structure_ground_item"; item.subType = "item"; item.placement = WorldObjectData.Placement.FLOOR; item.dimension = mc.field_1687.method_27983().method_29177().toString(); item.x = mc.field_1724.method_23317(); item.y = mc.field_1724.method_23318(); item.z = mc.field_1724.method_23321(); item.yaw = NpcPlacementUtil.viewYaw(mc.field_1724); item.placed = true; item.isActive = true; item.interactionType = "structure_binding"; item.interactionTarget = "tmp:binding:" + UUID.randomUUID(); item.allowOutsideAttempt = false; item.structureId = arena.canonicalId(); item.scale = 1.0; item.structureGroundItem = new StructureGroundItemDescriptor().toJson(); field_22787.method_1507(new StructureGroundItemEditorScreen(this, item, true, id -> StructureEditMode.noteAction("Objet Structure au sol prêt"), () -> {})); return true;
		}
		if (activeCategory == 12) {
			WorldObjectData pad = new WorldObjectData("0");
			// The yaw comes from the snapped direction, not the raw view yaw. Width and depth both
			// take the descriptor size, and the height of 0.05 keeps the pad flat on the floor.
			pad.objectId = "way_pad_" + UUID.randomUUID().toString().substring(0, 8); pad.name = "Pad-Way directionnel"; pad.displayName = "Pad-Way directionnel"; pad.displayNameEn = "Directional Way-Pad"; pad.type = "structure_way_pad"; pad.subType = "block"; pad.placement = WorldObjectData.Placement.FLOOR; pad.dimension = mc.field_1687.method_27983().method_29177().toString(); pad.x = mc.field_1724.method_23317(); pad.y = mc.field_1724.method_23318(); pad.z = mc.field_1724.method_23321(); var descriptor = new StructureWayPadDescriptor(); descriptor.directionIndex = StructureWayPadDescriptor.snapDirection(NpcPlacementUtil.viewYaw(mc.field_1724)); pad.yaw = descriptor.yaw(); pad.width = pad.depth = descriptor.size; pad.height = 0.05; pad.placed = true; pad.isActive = true; pad.interactionType = "structure_way_pad"; pad.allowOutsideAttempt = false; pad.structureId = arena.canonicalId(); pad.structureWayPad = descriptor.toJson(); field_22787.method_1507(new StructureWayPadEditorScreen(this, pad, true, id -> StructureEditMode.noteAction("Pad-Way prêt"), () -> {})); return true;
		}
		// The step becomes a graph node only if the editor bound the block to this step's id. In
		// that case it is attached as a parallel step.
		if (activeCategory == 2 || activeCategory == 6) {
			ArenaQuestStep step = newLibraryStep("WORLD_INTERACT",
					safeName(nameField.method_1882(), activeCategory == 2 ? "Bouton interactif" : "Bloc interactif"));
			WorldObjectData object = libraryWorldObject(mc, step);
			field_22787.method_1507(new StructureCustomBlockEditorScreen(this, object, true, id -> {
				// A null or blank id means nothing was saved, so no note or repeat follows.
				if (id == null || id.isBlank()) return;
				boolean autoStep = object.customBindingStepId != null
						&& object.customBindingStepId.equals(step.getStepIdStr());
				if (autoStep) {
					step.targetWoId = id;
					attachLibraryParallelStep(step);
					StructureEditMode.linkPendingToGraph(step, true);
					StructureEditMode.markDefinitionDirty();
				}
				StructureEditMode.noteAction((activeCategory == 2 ? "Bouton" : "Bloc")
						+ " interactif prêt · " + step.label);
				armRepeatCustomBlock(object, autoStep);
			}));
			return true;
		}
		if (activeCategory == 4) {
			// Apart from selection 0, subtype 1 needs an object definition id. Without one, the
			// player gets a chat warning and nothing is created.
			if (activeSelection != 0 && simpleNpcSubtypeIndex == 1
					&& idField.method_1882().trim().isBlank()) {
				if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
						"§c[Structure] Sélectionnez une définition d'objet Structure."), false);
				return true;
			}
			ArenaQuestStep node = newLibraryStep("DIALOGUE",
					safeName(nameField.method_1882(), "PNJ"));
			if (simpleNpcSubtypeIndex != 0) configureSimpleNpcPreset(node);
			NpcData npc = libraryNpc(mc, false, node);
			field_22787.method_1507(new StructureNpcEditorScreen(this, npc, true, id -> {
				// Subtype 0 (receptionist) creates no graph node. Its preset node is never
				// attached.
				if (simpleNpcSubtypeIndex == 0) {
					StructureEditMode.noteAction("Réceptionniste affilié prêt");
					armRepeatPhysicalPlacement();
					return;
				}
				node.targetNpcId = id;
				attachLibraryStep(node);
				finishSimpleNpcPreset(node);
				StructureEditMode.linkPendingToGraph(node, true);
				StructureEditMode.markDefinitionDirty();
				StructureEditMode.noteAction("PNJ prêt · " + node.label);
				armRepeatPhysicalPlacement();
			}, () -> discardSimpleNpcPreset(node)));
			return true;
		}
		// Categories 0, 1, 2, 4 and 6 returned above, so only 3 and 5 reach the code below.
		if (activeCategory < 2 || activeCategory > 6) return false;

		ArenaQuestStep step = newLibraryStep(
				activeCategory == 3 ? trainerStepType() : activeCategory == 4 ? "DIALOGUE"
						: "WORLD_INTERACT",
				safeName(nameField.method_1882(),
						activeCategory == 3 ? "Dresseur" : "Composant"));
		if (activeCategory == 3) step.completionCondition = GSON.toJson(trainerConfig());
		else if (activeCategory == 4) configureSimpleNpcPreset(step);
		if (activeCategory == 3 || activeCategory == 4) {
			NpcData npc = libraryNpc(mc, activeCategory == 3, step);
			String target = StructureEditMode.beginPlacement(npc);
			// A blank target aborts before anything is attached to the graph.
			if (target.isBlank()) return true;
			step.targetNpcId = target;
		} else {
			WorldObjectData object = libraryWorldObject(mc, step);
			String target = StructureEditMode.beginPlacement(object);
			if (target.isBlank()) return true;
			step.targetWoId = target;
		}
		attachLibraryStep(step);
		if (activeCategory == 4) {
			finishSimpleNpcPreset(step);
		}
		StructureEditMode.linkPendingToGraph(step, true);
		StructureEditMode.markDefinitionDirty();
		StructureEditMode.noteAction("Nœud auto · " + step.label);
		armRepeatPhysicalPlacement();
		playClickSound();
		field_22787.method_1507(null);
		return true;
	}

	/**
	 * Repeats only in structure edit mode and for categories 2..6. The action reads activeCategory
	 * and the fields when it runs, not when it is armed. Each successful copy re-arms itself, so
	 * placements keep chaining until one fails.
	 */
	private void armRepeatPhysicalPlacement() {
		if (!StructureEditMode.isActive() || activeCategory < 2 || activeCategory > 6) return;
		StructureEditMode.setRepeatPlacementAction(() -> {
			class_310 mc = class_310.method_1551();
			// This runs later, outside this screen's flow, so edit mode, player and world are
			// checked again.
			if (!StructureEditMode.isActive() || mc.field_1724 == null || mc.field_1687 == null) return;
			if (activeCategory == 4 && simpleNpcSubtypeIndex == 0) {
				// Receptionist copies get a throwaway step that is never attached, so they add no
				// graph node.
				String target = StructureEditMode.beginPlacement(libraryNpc(mc, false, newLibraryStep("DIALOGUE", "Réceptionniste")));
				if (target == null || target.isBlank()) return;
				StructureEditMode.noteAction("Réceptionniste supplémentaire prêt");
				armRepeatPhysicalPlacement();
				return;
			}
			ArenaQuestStep step = newLibraryStep(
					activeCategory == 3 ? trainerStepType() : activeCategory == 4 ? "DIALOGUE"
							: "WORLD_INTERACT",
					safeName(nameField.method_1882(),
							activeCategory == 3 ? "Dresseur" : "Composant"));
			if (activeCategory == 3) step.completionCondition = GSON.toJson(trainerConfig());
			else if (activeCategory == 4) configureSimpleNpcPreset(step);
			String target;
			if (activeCategory == 3 || activeCategory == 4) {
				NpcData npc = libraryNpc(mc, activeCategory == 3, step);
				target = StructureEditMode.beginPlacement(npc);
				// The target is stored before the blank check. A blank result returns without
				// attaching the step or re-arming, which ends the repeat chain.
				step.targetNpcId = target;
			} else {
				WorldObjectData object = libraryWorldObject(mc, step);
				target = StructureEditMode.beginPlacement(object);
				step.targetWoId = target;
			}
			if (target == null || target.isBlank()) return;
			attachLibraryStep(step);
			if (activeCategory == 4) {
				finishSimpleNpcPreset(step);
			}
			StructureEditMode.linkPendingToGraph(step, true);
			StructureEditMode.markDefinitionDirty();
			StructureEditMode.noteAction("Copie prête · " + step.label);
			armRepeatPhysicalPlacement();
		});
	}
}
