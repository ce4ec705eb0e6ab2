/*
 * Opens the structure editor for one NPC or world object. The public entry points drop a null
 * arena or target, then pass StructureEditMode.start the arena together with a deferred opener.
 * The opener picks the freshest version of the target: the edit-mode draft first, then the cache,
 * then the requested object. It copies that version through StructureEditMode and shows the
 * matching editor screen, passing along the staged and cancelled callbacks; the shorter overloads
 * pass no-op ones. A runtime failure while opening becomes a chat message to the local player
 * instead of propagating.
 */
package net.velneza.arena.gui;

import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.StructureEditMode;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;

public final class StructureComponentEditors {
    private StructureComponentEditors() {}
    public static void openNpc(net.minecraft.class_437 parent, ArenaDefinition arena, NpcData npc, boolean isNew) {
        // Convenience overload with no-op staged and cancelled callbacks, for callers that don't
        // track the outcome of the edit.
        openNpc(parent, arena, npc, isNew, id -> {}, () -> {});
    }

    public static void openNpc(net.minecraft.class_437 parent, ArenaDefinition arena, NpcData npc, boolean isNew,
            java.util.function.Consumer<String> staged, Runnable cancelled) {
        // A null arena or NPC does nothing at all: edit mode is not started and no message is
        // shown.
        if (arena == null || npc == null) return;
        // The screen is built inside this Runnable, which is handed to StructureEditMode.start
        // rather than run here.
        Runnable open = () -> openNpcNow(parent, npc, isNew, staged, cancelled);
        StructureEditMode.start(arena, open);
    }

    private static void openNpcNow(net.minecraft.class_437 parent, NpcData requested, boolean isNew,
            java.util.function.Consumer<String> staged, Runnable cancelled) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        try {
            NpcData source = requested;
            // New NPCs are edited as passed in. Existing ones prefer the draft held by edit mode,
            // then the cached NPC, and use the requested object only when neither knows the id.
            if (!isNew && requested.id != null) {
                NpcData draft = StructureEditMode.resolveNpcTarget(requested.id);
                if (draft != null) source = draft;
                else {
                    NpcData cached = NpcCache.get(requested.id);
                    if (cached != null) source = cached;
                }
            }
            // The editor receives a copy rather than the draft, cached or requested instance
            // itself.
            NpcData copy = StructureEditMode.copyNpc(source);
            if (copy == null) throw new IllegalStateException("PNJ introuvable");
            client.method_1507(new StructureNpcEditorScreen(parent, copy, isNew, staged, cancelled));
        } catch (RuntimeException error) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                        "§c[Structure] Impossible d'ouvrir l'éditeur PNJ : " + error.getMessage()), false);
            }
        }
    }

    public static void openWorldObject(net.minecraft.class_437 parent, ArenaDefinition arena,
            WorldObjectData object, boolean isNew) {
        openWorldObject(parent, arena, object, isNew, id -> {}, () -> {});
    }

    public static void openWorldObject(net.minecraft.class_437 parent, ArenaDefinition arena,
            WorldObjectData object, boolean isNew, java.util.function.Consumer<String> staged,
            Runnable cancelled) {
        if (arena == null || object == null) return;
        Runnable open = () -> openWorldObjectNow(parent, object, isNew, staged, cancelled);
        StructureEditMode.start(arena, open);
    }

    private static void openWorldObjectNow(net.minecraft.class_437 parent, WorldObjectData requested,
            boolean isNew, java.util.function.Consumer<String> staged, Runnable cancelled) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        try {
            WorldObjectData source = requested;
            if (!isNew) {
                // Drafts are looked up by objectId when it is set and not blank, otherwise by id;
                // the cache fallback below always uses id.
                WorldObjectData draft = StructureEditMode.resolveWorldObjectTarget(requested.objectId != null && !requested.objectId.isBlank() ? requested.objectId : requested.id);
                if (draft != null) source = draft;
                else {
                    WorldObjectData cached = WorldObjectCache.getByNameOrId(requested.id);
                    if (cached != null) source = cached;
                }
            }
            WorldObjectData copy = StructureEditMode.copyWorldObject(source);
            if (copy == null) throw new IllegalStateException("World Object introuvable");
            // The type string, compared case-insensitively, chooses the editor, and any other
            // type, including null, gets the generic world object editor. The document PC editor
            // receives the document data looked up by objectId instead of the staged and cancelled
            // callbacks.
            if ("custom_block".equalsIgnoreCase(copy.type)) client.method_1507(
                    new StructureCustomBlockEditorScreen(parent, copy, isNew, staged));
            else if ("structure_document_pc".equalsIgnoreCase(copy.type)) client.method_1507(
                    new StructureDocumentPcEditorScreen(parent, copy, isNew,
                            StructureEditMode.documentPcForWorldObject(copy.objectId)));
            else if ("structure_note".equalsIgnoreCase(copy.type)) client.method_1507(
                    new StructureNoteEditorScreen(parent, copy, isNew, staged, cancelled));
            else if ("structure_ground_item".equalsIgnoreCase(copy.type)) client.method_1507(
                    new StructureGroundItemEditorScreen(parent, copy, isNew, staged, cancelled));
            else if ("structure_way_pad".equalsIgnoreCase(copy.type)) client.method_1507(
                    new StructureWayPadEditorScreen(parent, copy, isNew, staged, cancelled));
            else client.method_1507(new StructureWorldObjectEditorScreen(parent, copy, isNew, staged, cancelled));
        } catch (RuntimeException error) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                        "§c[Structure] Impossible d'ouvrir l'éditeur WO : " + error.getMessage()), false);
            }
        }
    }
}
