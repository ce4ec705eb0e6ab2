/*
 * Handles requests to delete an NPC or a world object from an arena. If any quest step is linked
 * to the component, the request is redirected to a StructureNodeDeleteScreen for the first such
 * step; otherwise a StructureComponentDeleteScreen asks for confirmation. In structure edit mode,
 * confirming only stages an archive. Otherwise the graph is detached or pruned and saved if it
 * changed; only then is the component deleted on the server and dropped from its cache. If the
 * graph save fails, the old steps are restored.
 */
package net.velneza.arena.gui;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaJson;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureComponentGraphPolicy;
import net.velneza.arena.StructureEditMode;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** Deletes NPCs and world objects while keeping the arena's quest graph consistent. */
public final class StructureComponentDeletion {

    /**
     * Holds the generic List<ArenaQuestStep> type so that Gson can rebuild the list in copySteps.
     */
    private static final Type STEPS_TYPE = new TypeToken<List<ArenaQuestStep>>(){}.getType();

    private StructureComponentDeletion() {}

    public static void requestNpc(class_437 parent, ArenaDefinition arena,
                                  NpcData npc, Runnable refresh) {
        if (arena == null || npc == null) return;
        List<ArenaQuestStep> linked = StructureComponentGraphPolicy.linkedToNpc(arena, npc);
        // The component dialog is only reached when no step is linked. That is why it receives 0
        // graph uses, and why both of its delete buttons call confirmNpc with removeNodes false.
        if (!linked.isEmpty()) {
            open(new StructureNodeDeleteScreen(parent, arena, linked.getFirst(), refresh));
            return;
        }
        open(new StructureComponentDeleteScreen(parent, "PNJ",
                label(npc.displayName, npc.id), 0,
                removeNodes -> confirmNpc(parent, arena, npc, false, refresh)));
    }

    public static void requestWorldObject(class_437 parent, ArenaDefinition arena,
                                          WorldObjectData object, Runnable refresh) {
        if (arena == null || object == null) return;
        List<ArenaQuestStep> linked = StructureComponentGraphPolicy.linkedToWorldObject(arena, object);
        if (!linked.isEmpty()) {
            open(new StructureNodeDeleteScreen(parent, arena, linked.getFirst(), refresh));
            return;
        }
        open(new StructureComponentDeleteScreen(parent, "WORLD OBJECT",
                label(object.displayName, object.objectId), 0,
                removeNodes -> confirmWorldObject(parent, arena, object, false, refresh)));
    }

    private static void confirmNpc(class_437 parent, ArenaDefinition arena, NpcData npc,
                                   boolean removeNodes, Runnable refresh) {
        // In edit mode nothing is saved or deleted yet: the archive is staged with the removeNodes
        // choice, and the dialog closes.
        if (StructureEditMode.isActive()) {
            StructureEditMode.stageArchive(npc, removeNodes);
            finish(parent, refresh);
            return;
        }
        // The backup is taken before the graph changes, so saveThenDelete can put the steps back
        // if saving fails. affected is the count returned by the policy call.
        List<ArenaQuestStep> backup = copySteps(arena);
        int affected = removeNodes
                ? StructureComponentGraphPolicy.removeNpcNodes(arena, npc)
                : StructureComponentGraphPolicy.detachNpc(arena, npc);
        saveThenDelete(parent, arena, backup, affected,
                () -> VelneZaMod.getNpcRestClient().deleteNpc(npc.id),
                () -> NpcCache.remove(npc.id), refresh);
    }

    private static void confirmWorldObject(class_437 parent, ArenaDefinition arena,
                                           WorldObjectData object, boolean removeNodes,
                                           Runnable refresh) {
        if (StructureEditMode.isActive()) {
            StructureEditMode.stageArchive(object, removeNodes);
            finish(parent, refresh);
            return;
        }
        List<ArenaQuestStep> backup = copySteps(arena);
        int affected = removeNodes
                ? StructureComponentGraphPolicy.removeWorldObjectNodes(arena, object)
                : StructureComponentGraphPolicy.detachWorldObject(arena, object);
        saveThenDelete(parent, arena, backup, affected,
                () -> VelneZaMod.getWorldObjectRestClient().deleteObject(object.id),
                () -> WorldObjectCache.remove(object.id), refresh);
    }

    private static void saveThenDelete(class_437 parent, ArenaDefinition arena,
                                       List<ArenaQuestStep> backup, int affected,
                                       Supplier<CompletableFuture<Boolean>> delete,
                                       Runnable cache, Runnable refresh) {
        class_310 mc = class_310.method_1551();
        // The arena is saved only when the policy changed at least one node; otherwise the save
        // counts as already successful.
        CompletableFuture<Boolean> graph = affected > 0
                ? VelneZaMod.getArenaApiClient().saveArena(arena)
                : CompletableFuture.completedFuture(true);
        // delete is a Supplier, so the server delete starts only after the graph save succeeds. A
        // failed save restores the backup, invalidates the step cache to match the restored list,
        // and skips the deletion.
        graph.thenCompose(saved -> {
            if (!saved) {
                arena.questSteps = backup;
                arena.invalidateStepCache();
                return CompletableFuture.completedFuture(false);
            }
            return delete.get();
        }).thenAccept(success -> mc.execute(() -> {
            if (success) {
                cache.run();
                message("§a[Structure] Composant supprimé"
                        + (affected > 0 ? " · " + affected + " nœud(s) mis à jour" : "") + ".");
                if (refresh != null) refresh.run();
                if (mc.field_1755 instanceof StructureComponentDeleteScreen) mc.method_1507(parent);
            } else {
                message("§c[Structure] Suppression refusée ; le graphe a été conservé autant que possible.");
                if (mc.field_1755 instanceof StructureComponentDeleteScreen) mc.method_1507(parent);
            }
        }));
    }

    /**
     * A round trip through JSON gives a deep copy, so the later detach or remove calls do not
     * alter the backup.
     */
    private static List<ArenaQuestStep> copySteps(ArenaDefinition arena) {
        return ArenaJson.GSON.fromJson(ArenaJson.GSON.toJson(arena.questSteps), STEPS_TYPE);
    }

    private static void finish(class_437 parent, Runnable refresh) {
        class_310 mc = class_310.method_1551();
        if (refresh != null) refresh.run();
        if (mc.field_1755 instanceof StructureComponentDeleteScreen) mc.method_1507(parent);
    }

    private static void open(class_437 screen) { class_310.method_1551().method_1507(screen); }

    /**
     * Example: a blank displayName with a null id gives the text "null" through String.valueOf.
     */
    private static String label(String preferred, String fallback) {
        return preferred == null || preferred.isBlank() ? String.valueOf(fallback) : preferred;
    }

    /**
     * Nothing is shown when mc.field_1724 is null.
     */
    private static void message(String text) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }
}
