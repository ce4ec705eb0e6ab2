package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.npc.AdminNpcScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRestClient;
import net.velneza.pokekart.PokeKartAdminApi;
import net.velneza.pokekart.PokeKartApiClient;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands
{

    /**
     * Returns 0 only when the permission check fails. Otherwise it returns 1 at once, and the
     * backend result is reported later through the callback.
     */
    private static int moderatePokeKartPlayer(CommandContext<FabricClientCommandSource> ctx,
                                              String action, String reason)
    {
        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
        String target = StringArgumentType.getString(ctx, "joueur");
        Consumer<JsonObject> callback = json -> {
            // A null reply, a missing success field or a false one all count as failure. A null
            // reply shows the generic backend or permission text.
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok)
            {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Backend indisponible ou permission refusée.", "Backend unavailable or permission denied.");
                ctx.getSource().sendFeedback(class_2561.method_43470("\u00a7c[PokeKart] " + error));
                return;
            }
            // A missing or non-object target falls back to an empty object, so the name shown is
            // the one typed in the command.
            JsonObject resolved = json.has("target") && json.get("target").isJsonObject()
                    ? json.getAsJsonObject("target") : new JsonObject();
            String name = resolved.has("name") ? resolved.get("name").getAsString() : target;
            String audit = json.has("audit_id") ? json.get("audit_id").getAsString() : "";
            String text;
            switch (action)
            {
                case "BAN":
                    text = PokeKartI18n.tr("\u00a7a[PokeKart] \u00a7f" + name
                            + " \u00a7aest désormais banni du PokéKart.",
                            "\u00a7a[PokeKart] \u00a7f" + name + " \u00a7ais now banned from PokéKart.");
                    break;
                case "UNBAN":
                    text = PokeKartI18n.tr("\u00a7a[PokeKart] Bannissement de \u00a7f" + name
                            + " \u00a7arévoqué.", "\u00a7a[PokeKart] \u00a7f" + name + "\u00a7a's ban has been revoked.");
                    break;
                default:
                    text = PokeKartI18n.tr("\u00a7e[PokeKart] \u00a7f" + name
                            + " \u00a7ea été retiré de son activité PokéKart.",
                            "\u00a7e[PokeKart] \u00a7f" + name + " \u00a7ewas removed from their PokéKart activity.");
                    break;
            }
            String message = text;
            // The audit id is cut to at most 8 characters. For example, a 36-character id shows
            // its first 8, and a blank id shows no audit suffix.
            ctx.getSource().sendFeedback(class_2561.method_43470(message + (!audit.isBlank()
                    ? " \u00a78(Audit " + audit.substring(0, Math.min(8, audit.length())) + ")" : "")));
        };
        // This branch must match the switch in the callback. Any action other than BAN or UNBAN is
        // a kick, and the reason is dropped for UNBAN.
        if ("BAN".equals(action))
        {
            PokeKartApiClient.adminBanPlayer(target, reason, callback);
        }
        else if ("UNBAN".equals(action))
        {
            PokeKartApiClient.adminUnbanPlayer(target, callback);
        }
        else
        {
            PokeKartApiClient.adminKickPlayer(target, reason, callback);
        }
        return 1;
    }

    private static int listPokeKartBans(FabricClientCommandSource source)
    {
        if (!checkParcoursAdminPermission(source)) return 0;
        PokeKartApiClient.fetchAdminBans(json -> {
            if (json == null || !json.has("success") || !json.get("success").getAsBoolean())
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "\u00a7c[PokeKart] Liste des bannissements indisponible.",
                        "\u00a7c[PokeKart] Ban list unavailable.")));
                return;
            }
            JsonArray bans = json.has("bans") && json.get("bans").isJsonArray()
                    ? json.getAsJsonArray("bans") : new JsonArray();
            // The header with the count is always sent first, so an empty list shows a count of 0
            // followed by the no-ban line.
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "\u00a76\u00a7l── Bannissements PokéKart (" + bans.size() + ") ──",
                    "\u00a76\u00a7l── PokéKart bans (" + bans.size() + ") ──")));
            if (bans.isEmpty())
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "\u00a77Aucun bannissement actif.", "\u00a77No active ban.")));
                return;
            }
            for (JsonElement element : bans)
            {
                JsonObject ban = element.getAsJsonObject();
                // Missing fields show "?" for the name. A blank reason leaves out the dash part.
                String name = ban.has("player_name") ? ban.get("player_name").getAsString() : "?";
                String reason = ban.has("reason") ? ban.get("reason").getAsString() : "";
                source.sendFeedback(class_2561.method_43470("\u00a7c• \u00a7f" + name
                        + (reason.isBlank() ? "" : " \u00a77— " + reason)));
            }
        });
        return 1;
    }

    /**
     * Opening maps to "schedule", not "force-open", so it only lifts a forced close and the queue
     * then follows its normal calendar. Closing maps to "close".
     */
    private static int togglePokekartQueue(FabricClientCommandSource source, String queue, boolean open)
    {
        return setPokekartQueueOverride(source, queue, open ? "schedule" : "close");
    }

    private static int setPokekartQueueOverride(FabricClientCommandSource source,
                                                String queue, String action)
    {
        if (!checkParcoursAdminPermission(source)) return 0;
        boolean forceOpen = "force-open".equals(action);
        boolean close = "close".equals(action);
        // The force-open text always names the Ranked queue, whatever queue was passed. Any action
        // other than "force-open" or "close" gets the schedule-restore text, but the action is
        // still sent to the backend as given.
        String pendingFr = forceOpen ? "Ouverture forcée de la file classée..."
                : close ? "Fermeture de la file " + queue + "..."
                : "Restauration du calendrier de la file " + queue + "...";
        String pendingEn = forceOpen ? "Force-opening the Ranked queue..."
                : close ? "Closing the " + queue + " queue..."
                : "Restoring the " + queue + " queue schedule...";
        source.sendFeedback(class_2561.method_43470("\u00a77[PokeKart] " + PokeKartI18n.tr(pendingFr, pendingEn)));
        PokeKartApiClient.adminQueueOverride(queue, action, json -> {
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok)
            {
                String error = json != null && json.has("error") ? json.get("error").getAsString() : "Action impossible.";
                source.sendFeedback(class_2561.method_43470("\u00a7c[PokeKart] " + error));
                return;
            }
            // The reply reports the state the backend sends back, not the action that was asked
            // for. If both flags are set, the forced close is reported.
            boolean currentForcedClosed = json.has("force_closed") && json.get("force_closed").getAsBoolean();
            boolean currentForcedOpen = json.has("force_open") && json.get("force_open").getAsBoolean();
            if (currentForcedClosed)
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] La file \u00a7f"
                        + queue + " \u00a7aest désormais \u00a7c\u00a7lFERMÉE\u00a7a.",
                        "\u00a7a[PokeKart] The \u00a7f" + queue + " \u00a7aqueue is now \u00a7c\u00a7lCLOSED\u00a7a.")));
            }
            else if (currentForcedOpen)
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] La file \u00a7fclassée \u00a7aest \u00a7b\u00a7lFORCÉE OUVERTE\u00a7a ; le calendrier est ignoré.",
                        "\u00a7a[PokeKart] The \u00a7fRanked \u00a7aqueue is \u00a7b\u00a7lFORCED OPEN\u00a7a; its schedule is ignored.")));
            }
            else
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] La file \u00a7f"
                        + queue + " \u00a7asuit de nouveau son \u00a7fcalendrier normal\u00a7a.",
                        "\u00a7a[PokeKart] The \u00a7f" + queue + " \u00a7aqueue now follows its \u00a7fnormal schedule\u00a7a.")));
            }
        });
        return 1;
    }

    /**
     * This is a two-step reset. Without confirm it only asks for a preview count and prints the
     * exact command to run again with confirm. It needs the global admin check, not the parcours
     * one.
     */
    private static int resetPokeKartLeaderboard(FabricClientCommandSource source,
                                                String scope, String player, boolean confirm)
    {
        if (!checkGlobalAdminPermission(source)) return 0;
        source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(confirm
                ? "\u00a77[PokeKart] Reset sécurisé en cours..." : "\u00a77[PokeKart] Calcul de l’aperçu du reset...",
                confirm ? "\u00a77[PokeKart] Running secured reset..." : "\u00a77[PokeKart] Computing reset preview...")));
        PokeKartAdminApi.resetLeaderboard(scope, player, confirm, json -> {
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok)
            {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Backend indisponible.", "Backend unavailable.");
                source.sendFeedback(class_2561.method_43470("\u00a7c[PokeKart] " + error));
                return;
            }
            JsonObject affected = json.has("affected") && json.get("affected").isJsonObject()
                    ? json.getAsJsonObject("affected") : new JsonObject();
            int total = affected.has("total") ? affected.get("total").getAsInt() : 0;
            // A null or blank player means the reset is global.
            String targetLabel = player != null && !player.isBlank() ? player : "global";
            if (!confirm)
            {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7e[PokeKart] Aperçu \u00a7f"
                        + scope + "\u00a7e / \u00a7f" + targetLabel + "\u00a7e : \u00a7f" + total
                        + " \u00a7elignes seront supprimées/recalculées.",
                        "\u00a7e[PokeKart] Preview \u00a7f" + scope + "\u00a7e / \u00a7f" + targetLabel
                        + "\u00a7e: \u00a7f" + total + " \u00a7erows will be deleted/rebuilt.")));
                String prefix = "/velneza admin parcours pokekart leaderboard reset ";
                // The player form puts "player <name>" before the scope. For example, player Bob
                // and scope weekly give "... reset player Bob weekly confirm".
                String command = player != null && !player.isBlank()
                        ? prefix + "player " + player + " " + scope + " confirm"
                        : prefix + scope + " confirm";
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "\u00a7cConfirmation requise : \u00a7f" + command,
                        "\u00a7cConfirmation required: \u00a7f" + command)));
                return;
            }
            // Here the audit id is read as a number and shows 0 when absent. The moderation reply
            // reads it as a string instead.
            long auditId = json.has("audit_id") ? json.get("audit_id").getAsLong() : 0L;
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr("\u00a7a[PokeKart] Reset terminé (\u00a7f"
                    + scope + "\u00a7a, \u00a7f" + targetLabel + "\u00a7a). Audit \u00a7f#"
                    + auditId + "\u00a7a.", "\u00a7a[PokeKart] Reset complete (\u00a7f" + scope
                    + "\u00a7a, \u00a7f" + targetLabel + "\u00a7a). Audit \u00a7f#" + auditId + "\u00a7a.")));
            // Both PokeKart leaderboards are refreshed after any confirmed reset, whatever the
            // scope. A preview never reaches this point.
            LeaderboardCache.invalidateAndRefresh("pokekart");
            LeaderboardCache.invalidateAndRefresh("pokekart_ranked");
        });
        return 1;
    }

    /**
     * Returns 0 when there is no local player. Otherwise the dimension, position, yaw and pitch
     * come from the client state when the command runs.
     */
    private static int npcCreate(String id, String displayName) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return 0;
        NpcData npc = new NpcData(id);
        // The name starts out equal to the id, so either one finds the NPC later.
        npc.name = id;
        npc.displayName = displayName;
        npc.dimension = client.field_1687.method_27983().method_29177().toString();
        npc.x = client.field_1724.method_23317();
        npc.y = client.field_1724.method_23318();
        npc.z = client.field_1724.method_23321();
        npc.yaw = client.field_1724.method_36454();
        npc.pitch = client.field_1724.method_36455();
        
        // The success text is sent as soon as saveNpc is called. Nothing here checks the save's
        // outcome.
        npcSave(npc, "NPC créé avec succès !");
        return 1;
    }

    private static int npcMove(String idOrName) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return 0;
        NpcData npc = NpcCache.getByNameOrId(idOrName);
        if (npc == null) {
            clientMsg("§cID ou Nom NPC inconnu: " + idOrName);
            return 0;
        }
        npc.dimension = client.field_1687.method_27983().method_29177().toString();
        npc.x = client.field_1724.method_23317();
        npc.y = client.field_1724.method_23318();
        npc.z = client.field_1724.method_23321();
        npc.yaw = client.field_1724.method_36454();
        npc.pitch = client.field_1724.method_36455();
        
        npcSave(npc, "NPC '" + npc.name + "' déplacé et orienté avec succès !");
        return 1;
    }

    /**
     * The local cache entry is dropped only when a REST client exists. The method returns 1 even
     * when it reports the missing client.
     */
    private static int npcRemove(String idOrName) {
        NpcData npc = NpcCache.getByNameOrId(idOrName);
        if (npc == null) {
            clientMsg("§cID ou Nom NPC inconnu: " + idOrName);
            return 0;
        }
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null) {
            rest.deleteNpc(npc.id);
            NpcCache.remove(npc.id);
            clientMsg("§aNPC '" + npc.name + "' supprimé avec succès !");
        } else {
            clientMsg("§cErreur: Client REST non initialisé.");
        }
        return 1;
    }

    /**
     * The screen is opened through execute rather than inside the command handler. Unlike the
     * other lookups, this one returns 1 even for an unknown NPC.
     */
    private static int npcEdit(String idOrName) {
        NpcData npc = NpcCache.getByNameOrId(idOrName);
        if (npc != null) {
            class_310.method_1551().execute(() -> {
                class_310.method_1551().method_1507(new AdminNpcScreen(npc));
            });
        } else {
            clientMsg("§cID ou Nom NPC inconnu: " + idOrName);
        }
        return 1;
    }

    private static void npcSave(NpcData npc, String successMsg) {
        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        if (rest != null) {
            rest.saveNpc(npc);
            clientMsg("§a" + successMsg);
        } else {
            clientMsg("§cErreur: Client REST non initialisé.");
        }
    }

    private static int woCreate(String templateId, String displayName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        // The object is built with an empty id, and the template id is carried in objectId and
        // name.
        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = templateId;
        obj.name = templateId;
        obj.displayName = displayName;
        // The display name also fills playerName.
        obj.playerName = displayName;
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.x = mc.field_1724.method_23317(); obj.y = mc.field_1724.method_23318(); obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        obj.placed = true; obj.isActive = true;
        // New objects start with no interaction.
        obj.interactionType = "none"; obj.interactionTarget = "";
        woSave(obj, "Objet '" + displayName + "' créé (Template: " + templateId + ") !");
        return 1;
    }

    /**
     * Sends only the new position and keeps the stored placement. The cached object is changed
     * even when the REST client is missing, and then no message is sent.
     */
    private static int woMove(String idOrName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        WorldObjectData obj = WorldObjectCache.getByNameOrId(idOrName);
        if (obj == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.x = mc.field_1724.method_23317(); obj.y = mc.field_1724.method_23318(); obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454(); obj.placed = true;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
            clientMsg("§aObjet '" + obj.name + "' déplacé !");
        }
        return 1;
    }

    /**
     * The mode is matched case-insensitively, and any unknown value becomes FLOOR. The stored
     * position is sent again unchanged.
     */
    private static int woPlace(String idOrName, String mode) {
        WorldObjectData obj = WorldObjectCache.getByNameOrId(idOrName);
        if (obj == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        WorldObjectData.Placement placement;
        switch (mode.toLowerCase()) {
            case "wall":     placement = WorldObjectData.Placement.WALL; break;
            case "floating": placement = WorldObjectData.Placement.FLOATING; break;
            default:         placement = WorldObjectData.Placement.FLOOR; break;
        }
        obj.placement = placement;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, placement);
            clientMsg("§aPlacement de '" + obj.name + "' → " + placement.name().toLowerCase());
        }
        return 1;
    }

    private static int woRemove(String idOrName) {
        WorldObjectData obj = WorldObjectCache.getByNameOrId(idOrName);
        if (obj == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        // Nothing is removed or reported when the REST client is missing, yet the method still
        // returns 1.
        if (rest != null) { rest.deleteObject(obj.id); WorldObjectCache.remove(obj.id); clientMsg("§aObjet '" + obj.name + "' supprimé !"); }
        return 1;
    }

    /**
     * Makes a new object that shares the template fields of an existing one. Its empty id keeps
     * the original in place instead of moving it.
     */
    private static int woAddloc(String idOrName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        WorldObjectData original = WorldObjectCache.getByNameOrId(idOrName);
        if (original == null) { clientMsg("§cObjet introuvable : " + idOrName); return 0; }
        
        WorldObjectData clone = new WorldObjectData("");
        // When the original has no objectId, its name is used as the template id.
        clone.objectId = original.objectId != null ? original.objectId : original.name;
        clone.name = original.name;
        clone.displayName = original.displayName;
        clone.type = original.type;
        clone.subType = original.subType;
        clone.playerName = original.playerName;
        clone.playerUuid = original.playerUuid;
        clone.skinUrl = original.skinUrl;
        clone.placement = original.placement;
        clone.interactionType = original.interactionType;
        clone.interactionTarget = original.interactionTarget;
        
        clone.dimension = mc.field_1687.method_27983().method_29177().toString();
        clone.x = mc.field_1724.method_23317(); clone.y = mc.field_1724.method_23318(); clone.z = mc.field_1724.method_23321();
        clone.yaw = mc.field_1724.method_36454();
        clone.placed = true; clone.isActive = true;
        
        woSave(clone, "Nouvelle localisation de '" + original.displayName + "' créée (Template: " + clone.objectId + ") !");
        return 1;
    }

    private static void woSave(WorldObjectData obj, String successMsg) {
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) { rest.saveObject(obj); clientMsg("§a" + successMsg); }
        else clientMsg("§cErreur: WorldObjectRestClient non initialisé.");
    }

    /**
     * This is a HashSet, so the type list in the error message has no fixed order.
     */
    private static final Set<String> VALID_LB_TYPES = new HashSet<>(
        Arrays.asList(LeaderboardCache.ALL_TYPES));

    /**
     * The type is checked before the player. An unknown type fails even when no player is present,
     * and the limit is stored as given.
     */
    private static int woLbCreate(String type, int limit) {
        if (!VALID_LB_TYPES.contains(type)) {
            clientMsg("§cType invalide. Types disponibles : " + String.join(", ", VALID_LB_TYPES));
            return 0;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = "leaderboard_" + type;
        obj.name = "leaderboard_" + type;
        obj.displayName = LeaderboardCache.getDisplayName(type, false);
        obj.type = "leaderboard_panel";
        obj.subType = "leaderboard";
        obj.leaderboardType = type;
        obj.leaderboardLimit = limit;
        obj.interactionType = "leaderboard";
        obj.interactionTarget = type;
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.instanceType = SessionManager.getCurrentInstanceType();
        // The instance type comes from the current session, while the instance number is left
        // null.
        obj.instanceNumber = null;
        obj.x = mc.field_1724.method_23317(); obj.y = mc.field_1724.method_23318(); obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        obj.placed = true; obj.isActive = true;
        // The panel size is fixed at 4.0 by 2.4 and always hangs as a wall panel.
        obj.width = 4.0; obj.height = 2.4; obj.alpha = 1.0; obj.scale = 1.0;
        obj.playerName = ""; obj.playerUuid = ""; obj.skinUrl = "";
        obj.placement = WorldObjectData.Placement.WALL;
        woSave(obj, "Panneau Leaderboard §e" + obj.displayName + " §acréé !");
        // The refresh is asked for right after the save call, so the panel type has data to show.
        LeaderboardCache.forceRefresh(type);
        return 1;
    }
}
