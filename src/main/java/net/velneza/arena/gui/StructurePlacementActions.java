/*
 * Prepares a new NPC or world object for an arena and opens its editor. Each placement method
 * returns without doing anything when the arena or the player is null. Otherwise it fills only the
 * fields the caller left null or empty with role-based defaults. If no dimension is set, it
 * records the player's current position and facing. It then always stamps the placed and active
 * flags, the arena's canonical id and the current session instance, and passes the object to
 * StructureComponentEditors. The shorter overloads supply callbacks that do nothing.
 */
package net.velneza.arena.gui;

import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.ArenaDefinition;
import net.velneza.client.session.SessionManager;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPlacementUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_746;

final class StructurePlacementActions {
    private StructurePlacementActions() {}

    static void placeNpc(ArenaDefinition arena, String role, NpcData customNpc, class_437 parentScreen) {
        // The staged-id consumer ignores its argument and the cancel runnable is empty, so no
        // caller is told the outcome.
        placeNpc(arena, role, customNpc, parentScreen, id -> {}, () -> {});
    }

    static void placeNpc(ArenaDefinition arena, String role, NpcData customNpc, class_437 parentScreen, Consumer<String> onStaged, Runnable onCancelled) {
        if (arena == null) return;
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return;

        // A caller-supplied NPC is filled in and edited in place, so the caller's object carries
        // these defaults afterwards.
        NpcData npc = customNpc != null ? customNpc : new NpcData("");
        if (npc.id == null || npc.id.isEmpty()) {
            // String.valueOf turns a null role into "null", which falls to the default branch
            // instead of throwing. Receptionist and master ids are fixed per arena, for example
            // "master_gym1" for arenaId "gym1". Trainer and custom ids get a random UUID suffix,
            // so several can share one arena.
            npc.id = switch (String.valueOf(role)) {
                case "receptionist" -> "receptionist_" + arena.arenaId;
                case "trainer" -> "trainer_" + arena.arenaId + "_" + java.util.UUID.randomUUID();
                case "master" -> "master_" + arena.arenaId;
                default -> "custom_" + arena.arenaId + "_" + java.util.UUID.randomUUID();
            };
        }
        if (npc.name == null || npc.name.isEmpty()) {
            npc.name = switch (String.valueOf(role)) {
                case "receptionist" -> "Réceptionniste";
                case "trainer" -> "Dresseur d'Arène";
                case "master" -> "Maître d'Arène";
                default -> "PNJ Custom";
            };
        }
        // This runs after the name default, so an NPC with no names ends up with the role's
        // default name in both fields.
        if (npc.displayName == null || npc.displayName.isEmpty()) npc.displayName = npc.name;
        // Position and facing come from the player only when dimension is null, so an NPC that
        // already has a dimension keeps its coordinates.
        if (npc.dimension == null) {
            npc.dimension = player.method_37908().method_27983().method_29177().toString();
            npc.x = player.method_23317();
            npc.y = player.method_23318();
            npc.z = player.method_23321();
            npc.yaw = NpcPlacementUtil.viewYaw(player);
            npc.pitch = NpcPlacementUtil.viewPitch(player);
        }
        // Unlike the defaults above, these fields are overwritten even on a supplied NPC.
        npc.placed = true;
        npc.isActive = true;
        npc.structureId = arena.canonicalId();
        npc.instanceType = SessionManager.getCurrentInstanceType();
        npc.instanceNumber = SessionManager.getCurrentInstanceNumber();

        // An NPC that already has any skinMode keeps all its skin fields. A receptionist gets an
        // uploaded skin with playerName cleared, and every other role gets a player-name skin.
        if (npc.skinMode == null) {
            if ("receptionist".equals(role)) {
                npc.skinMode = "upload";
                npc.skinUrl = "/uploads/skins/npc_master_60085894-4a24-404b-9742-6ff7b611e768.png";
                npc.calculatedSkinUrl = npc.skinUrl;
                npc.playerName = "";
            } else {
                npc.skinMode = "player";
                npc.playerName = switch (String.valueOf(role)) {
                    case "trainer" -> "Blue";
                    case "master" -> "Red";
                    default -> "Steve";
                };
            }
        }
        if (npc.interactionType == null) {
            npc.interactionType = switch (String.valueOf(role)) {
                case "receptionist" -> "arena_receptionist";
                case "trainer" -> "arena_trainer";
                case "master" -> "arena_master";
                default -> "none";
            };
        }
        // Only the exact role "custom" gets an empty target. Every other role, including a null
        // role, targets the arena's canonical id.
        if (npc.interactionTarget == null) npc.interactionTarget = "custom".equals(role) ? "" : arena.canonicalId();
        StructureComponentEditors.openNpc(parentScreen, arena, npc, true, onStaged, onCancelled);
    }

    static void placeObject(ArenaDefinition arena, WorldObjectData customObject, class_437 parentScreen) {
        placeObject(arena, customObject, parentScreen, id -> {}, () -> {});
    }

    static void placeObject(ArenaDefinition arena, WorldObjectData customObject, class_437 parentScreen, Consumer<String> onStaged, Runnable onCancelled) {
        if (arena == null) return;
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) return;

        // As with NPCs, a supplied object is filled in place and only missing fields are
        // defaulted.
        WorldObjectData object = customObject != null ? customObject : new WorldObjectData("0");
        // This short form is used only in the object id. For example, "Gym-01" becomes "gym01",
        // which gives "button_gym01_<uuid>".
        String arenaId = arena.canonicalId().toLowerCase().replace("-", "");
        if (object.objectId == null || object.objectId.isEmpty()) object.objectId = "button_" + arenaId + "_" + java.util.UUID.randomUUID();
        if (object.name == null || object.name.isEmpty()) object.name = "Bouton d'Arène";
        if (object.displayName == null || object.displayName.isEmpty()) object.displayName = object.name;
        if (object.type == null) object.type = "head";
        if (object.subType == null) object.subType = "player";
        if (object.playerName == null || object.playerName.isEmpty()) object.playerName = "Redstone_Block";
        if (object.playerUuid == null) object.playerUuid = "";
        if (object.skinUrl == null) object.skinUrl = "";
        if (object.placement == null) object.placement = WorldObjectData.Placement.FLOOR;
        // This matches the NPC path except that pitch is not recorded.
        if (object.dimension == null) {
            object.dimension = player.method_37908().method_27983().method_29177().toString();
            object.x = player.method_23317();
            object.y = player.method_23318();
            object.z = player.method_23321();
            object.yaw = NpcPlacementUtil.viewYaw(player);
        }
        object.placed = true;
        object.isActive = true;
        if (object.interactionType == null) object.interactionType = "none";
        if (object.interactionTarget == null) object.interactionTarget = "";
        // structureId uses the canonical id as it stands, not the lowercased form without hyphens
        // used in the object id.
        object.structureId = arena.canonicalId();
        object.instanceType = SessionManager.getCurrentInstanceType();
        object.instanceNumber = SessionManager.getCurrentInstanceNumber();
        StructureComponentEditors.openWorldObject(parentScreen, arena, object, true, onStaged, onCancelled);
    }
}
