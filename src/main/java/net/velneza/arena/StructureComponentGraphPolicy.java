/*
 * Finds, detaches and deletes the quest steps of an arena that point at a given NPC or world
 * object. Ids are trimmed and compared ignoring case, and a blank id never matches. The remove
 * methods delete the matched steps and prune their ids from every remaining step's nextNodeIds.
 * The detach methods blank the target field and keep the steps. The shared checks tell whether a
 * target is also used by a step other than the given one.
 */
package net.velneza.arena;

import java.util.ArrayList;
import java.util.List;

import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;

/**
 * Finds, detaches and removes quest steps that target an NPC or a world object.
 */
public final class StructureComponentGraphPolicy {
    private StructureComponentGraphPolicy() {}

    public static List<ArenaQuestStep> linkedToNpc(ArenaDefinition arena, NpcData npc) {
        if (arena == null || arena.questSteps == null || npc == null) return List.of();
        String id = value(npc.id);
        return arena.questSteps.stream().filter(st -> same(id, st.targetNpcId)).toList();
    }

    public static List<ArenaQuestStep> linkedToWorldObject(ArenaDefinition arena, WorldObjectData object) {
        if (arena == null || arena.questSteps == null || object == null) return List.of();
        String runtimeId = value(object.id), key = value(object.objectId);
        // A step matches if its targetWoId equals either the object's runtime id or its objectId
        // key.
        return arena.questSteps.stream().filter(st -> same(runtimeId, st.targetWoId) || same(key, st.targetWoId)).toList();
    }

    public static int removeNpcNodes(ArenaDefinition arena, NpcData npc) {
        return removeNodes(arena, linkedToNpc(arena, npc));
    }

    public static int removeWorldObjectNodes(ArenaDefinition arena, WorldObjectData object) {
        return removeNodes(arena, linkedToWorldObject(arena, object));
    }

    public static int detachNpc(ArenaDefinition arena, NpcData npc) {
        // Each matched step has its target set to "". The step stays in the graph, and the return
        // value counts how many were changed.
        List<ArenaQuestStep> linked = new ArrayList<>(linkedToNpc(arena, npc));
        linked.forEach(st -> st.targetNpcId = "");
        return linked.size();
    }

    public static int detachWorldObject(ArenaDefinition arena, WorldObjectData object) {
        List<ArenaQuestStep> linked = new ArrayList<>(linkedToWorldObject(arena, object));
        linked.forEach(st -> st.targetWoId = "");
        return linked.size();
    }

    /**
     * Returns 0 and changes nothing for a null arena, null steps, or an empty list. Otherwise it
     * returns how many steps were asked to be removed.
     */
    public static int removeNodes(ArenaDefinition arena, List<ArenaQuestStep> linked) {
        if (arena == null || arena.questSteps == null || linked == null || linked.isEmpty()) return 0;
        // Collects the step ids before removal, because the removed steps are no longer in the
        // list to read them from.
        List<String> ids = linked.stream().map(ArenaQuestStep::getStepIdStr).toList();
        arena.questSteps.removeAll(linked);
        for (ArenaQuestStep st : arena.questSteps) {
            // Drops links to the removed steps so that no remaining step points at a deleted node.
            // For example, a step with next [a, b] becomes [b] when a is removed.
            if (st.nextNodeIds != null) st.nextNodeIds.removeIf(ids::contains);
        }
        // Called after both the removal and the link pruning, so the cache is rebuilt from the
        // final graph.
        arena.invalidateStepCache();
        return linked.size();
    }

    public static boolean npcSharedOutsideNode(ArenaDefinition arena, ArenaQuestStep node) {
        String id = node == null ? "" : value(node.targetNpcId);
        if (id.isBlank() || arena == null) return false;
        // In edit mode the id is resolved through StructureEditMode, otherwise through NpcCache.
        var resolved = StructureEditMode.isActive() ? StructureEditMode.resolveNpcTarget(id) : NpcCache.get(id);
        // Once resolved, matching uses the NPC's own id. If nothing resolves, it falls back to
        // comparing the raw id text. Steps are compared by reference, so only the given node is
        // excluded.
        return resolved != null ? linkedToNpc(arena, resolved).stream().anyMatch(st -> st != node)
                : arena.questSteps.stream().anyMatch(st -> st != node && same(id, st.targetNpcId));
    }

    public static boolean worldObjectSharedOutsideNode(ArenaDefinition arena, ArenaQuestStep node) {
        String id = node == null ? "" : value(node.targetWoId);
        if (id.isBlank() || arena == null) return false;
        var resolved = StructureEditMode.isActive()
                ? StructureEditMode.resolveWorldObjectTarget(id) : WorldObjectCache.getByNameOrId(id);
        return resolved != null ? linkedToWorldObject(arena, resolved).stream().anyMatch(st -> st != node)
                : arena.questSteps.stream().anyMatch(st -> st != node && same(id, st.targetWoId));
    }

    /**
     * Trimmed and compared ignoring case. " Gate " matches "gate", but two blank values never
     * match.
     */
    private static boolean same(String a, String b) {
        String left = value(a), right = value(b);
        return !left.isBlank() && !right.isBlank() && left.equalsIgnoreCase(right);
    }

    private static String value(String raw) { return raw == null ? "" : raw.trim(); }
}
