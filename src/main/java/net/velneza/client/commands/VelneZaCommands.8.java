package net.velneza.client.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.dressing.api.AdminCatalogCache;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcPose;
import net.velneza.npc.NpcRestClient;
import net.velneza.parcours.BackendApi;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.pokekart.PokeKartEditSession;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_746;

/**
 * This class holds the client-side editing state for parcours and PokeKart maps, along with the
 * admin command handlers that read and write it.
 */
public class VelneZaCommands {

    // Liste courante en mémoire des anneaux pla\u00e7\u00e9s avant la sauvegarde finale
    public static final List<Map<String, Object>> editingRings = new CopyOnWriteArrayList<>();
    public static final List<String> editingPlaylist = new CopyOnWriteArrayList<>();
    /**
     * These static fields are shared by every command call and are only reset by code that assigns
     * them.
     */
    public static int editingDifficulty = 0;
    public static final List<String> editingParcoursType = new CopyOnWriteArrayList<>();
    public static final List<String> editingMobility = new CopyOnWriteArrayList<>();
    public static String editingDisplayName = "";
    public static String editingRingColor = "green";
    /**
     * The default limit is 300,000 ms, which is 5 minutes.
     */
    public static long editingMaxTimeMs = 300_000L;

    // ==================== NPC Leaderboard ====================

    private static final Set<String> VALID_LB_TYPES = new HashSet<>(Arrays.asList(LeaderboardCache.ALL_TYPES));

    /**
     * The type must be one of LeaderboardCache.ALL_TYPES and the rank must be 1 to 5. The command
     * returns 0 on rejection and 1 once the save has been issued.
     */
    private static int npcLbCreate(String type, int rank) {
        if (!VALID_LB_TYPES.contains(type)) {
            // The types are listed in HashSet order, which is not stable.
            clientMsg("§cType invalide. Types disponibles : " + String.join(", ", VALID_LB_TYPES));
            return 0;
        }
        if (rank < 1 || rank > 5) {
            clientMsg("§cRank invalide : doit être entre 1 et 5.");
            return 0;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;

        String lbLabel = LeaderboardCache.getDisplayName(type, false);
        // For a given type and rank 3, the NPC name becomes "lb_<type>_top3".
        String npcName = "lb_" + type + "_top" + rank;
        // The "???" is a placeholder name shown until the leaderboard data fills it in.
        String displayName = "Top " + rank + " : " + lbLabel + " - ???";

        NpcData npcData = new NpcData("");
        npcData.name = npcName;
        npcData.displayName = displayName;
        npcData.skinMode = "player";
        npcData.playerName = "Notch";
        npcData.leaderboardType = type;
        npcData.leaderboardRank = rank;
        npcData.interactionType = "leaderboard";
        npcData.interactionTarget = type;
        npcData.pose = NpcPose.STANDING;
        npcData.isActive = true;
        npcData.dimension = mc.field_1687.method_27983().method_29177().toString();
        npcData.instanceType = SessionManager.getCurrentInstanceType();
        npcData.instanceNumber = null;

        // Position actuelle du joueur
        npcData.x = mc.field_1724.method_23317();
        npcData.y = mc.field_1724.method_23318();
        npcData.z = mc.field_1724.method_23321();
        npcData.yaw = mc.field_1724.method_36454();
        npcData.placed = true;

        // Pré-calculer pour l'affichage
        npcData.calculatedSkinUrl = "https://mc-heads.net/skin/Notch";
        npcData.cachedDisplayName = class_2561.method_43470("§e§l" + displayName);

        NpcRestClient restClient = VelneZaMod.getNpcRestClient();
        if (restClient != null) {
            restClient.saveNpc(npcData);
            clientMsg("§aNPC Leaderboard §e" + displayName + " §acréé ! Il se mettra à jour automatiquement.");
            // Forcer un rafraîchissement du cache pour remplir les données immédiatement
            LeaderboardCache.forceRefresh(type);
            return 1;
        } else {
            clientMsg("§cErreur: NpcRestClient non initialisé.");
            return 0;
        }
    }

    private static int parcoursAdminAddRing(FabricClientCommandSource source, float radius, float yaw, float pitch) {
        if (!checkParcoursAdminPermission(source)) return 0;
        class_746 player = source.getClient().field_1724;
        if (player == null) return 0;

        class_243 pos = player.method_19538().method_1031(0.0, player.method_18381(player.method_18376()) / 2.0F, 0.0);
        float finalYaw = yaw;
        float finalPitch = pitch;
        // -999 pour yaw et pitch : utiliser l'orientation actuelle du joueur
        if (yaw == -999.0F && pitch == -999.0F) {
            float rawYaw = player.method_5791();
            // This uses the same fold as the edit-mode path. The extra +360 is needed because
            // Java's % keeps the sign, so -90 % 360 is still -90.
            float normalizedYaw = ((rawYaw % 360) + 360) % 360;
            if (normalizedYaw > 180) normalizedYaw -= 360;
            normalizedYaw = Math.round(normalizedYaw * 10.0f) / 10.0f;
            finalYaw = normalizedYaw;
            finalPitch = Math.round(player.method_36455() * 10.0f) / 10.0f;
        }

        LinkedHashMap<String, Object> ring = new LinkedHashMap<>();
        // Coordinates are stored rounded to 0.01. For example, 12.3456 is stored as 12.35. The
        // feedback message below prints the unrounded position to 0.1.
        ring.put("x", Math.round(pos.field_1352 * 100.0) / 100.0);
        ring.put("y", Math.round(pos.field_1351 * 100.0) / 100.0);
        ring.put("z", Math.round(pos.field_1350 * 100.0) / 100.0);
        ring.put("radius", radius);
        ring.put("yawDeg", finalYaw);
        ring.put("pitchDeg", finalPitch);
        ring.put("color", editingRingColor);
        editingRings.add(ring);

        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§aRing §f#" + editingRings.size() + "§a added at §f" + String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.field_1352, pos.field_1351, pos.field_1350) + "§a (r=" + radius + ")" : "§aAnneau §f#" + editingRings.size() + "§a ajouté à §f" + String.format(Locale.ROOT, "%.1f %.1f %.1f", pos.field_1352, pos.field_1351, pos.field_1350) + "§a (r=" + radius + ")"));
        return 1;
    }

    private static int parcoursAdminSave(FabricClientCommandSource source, String name, String displayName) {
        if (!checkParcoursAdminPermission(source)) return 0;
        // While a PokeKart edit session is active, saving always goes to that session and the
        // parcours name and rings are ignored.
        if (PokeKartEditSession.isActive()) {
            // The active layer must be captured before the counts are read, so the counts and the
            // validity check include the layer being edited.
            PokeKartEditSession.captureActive();
            int rings = PokeKartEditSession.courseRingCount();
            int slots = PokeKartEditSession.startSlotCount();
            if (!PokeKartEditSession.isValid()) {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "§c[PokeKart] Sauvegarde impossible : nom, warp, au moins 1 anneau et 2 à 32 emplacements requis. §7(" + rings + " anneaux, " + slots + " départs)",
                        "§c[PokeKart] Cannot save: name, warp, at least 1 ring and 2 to 32 starting slots required. §7(" + rings + " rings, " + slots + " starts)")));
                return 0;
            }
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "§7[PokeKart] Sauvegarde de la carte autoritaire...",
                    "§7[PokeKart] Saving authoritative map...")));
            PokeKartEditSession.save(success -> source.sendFeedback(class_2561.method_43470(success
                    ? PokeKartI18n.tr("§a[PokeKart] Carte sauvegardée : §f" + PokeKartEditSession.displayName + " §7(" + rings + " anneaux, " + slots + " départs)",
                    "§a[PokeKart] Map saved: §f" + PokeKartEditSession.displayName + " §7(" + rings + " rings, " + slots + " starts)")
                    : PokeKartI18n.tr("§c[PokeKart] Échec de sauvegarde (connexion ou permissions).",
                    "§c[PokeKart] Save failed (connection or permissions)."))));
            // As with the parcours path, 1 here means the save was started, not that it succeeded.
            return 1;
        }
        if (name == null || name.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cNo name defined! Use /velneza admin parcours add <name>" : "§cAucun nom défini ! Utilise /velneza admin parcours add <nom>"));
            return 0;
        }
        if (editingRings.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cNo rings to save! Create rings with /velneza admin parcours ring add" : "§cAucun anneau à sauvegarder ! Créez des anneaux avec /velneza admin parcours ring add"));
            return 0;
        }

        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§7Sending course §f" + name + " §7to server..." : "§7Envoi du parcours §f" + name + " §7au serveur..."));
        // The count is read before the asynchronous save, so the callback reports the number of
        // rings that were sent, not the size of the list when it answers.
        int count = editingRings.size();
        // The display name is picked in order: the argument, then editingDisplayName, then the
        // course name. Empty strings count as absent.
        String finalDisplay = (displayName != null && !displayName.isEmpty()) ? displayName : (editingDisplayName != null && !editingDisplayName.isEmpty() ? editingDisplayName : name);
        // The edit lists are copied here, so edits made while the request is pending do not change
        // what gets sent.
        BackendApi.saveParcours(
                name,
                finalDisplay,
                new ArrayList<>(editingRings),
                new ArrayList<>(editingPlaylist),
                editingDifficulty,
                new ArrayList<>(editingParcoursType),
                new ArrayList<>(editingMobility),
                editingRingColor,
                editingMaxTimeMs,
                success -> {
                    if (success) {
                        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§aCourse §f" + finalDisplay + " §asaved with §f" + count + " §arings on the server!" : "§aParcours §f" + finalDisplay + " §asauvegardé avec §f" + count + " §aanneaux sur le serveur !"));
                    } else {
                        source.sendFeedback(class_2561.method_43470(LanguageUtil.isEnglish() ? "§cError: Failed to save course §f" + name + " §con server. (Check connection/permissions)" : "§cErreur : Échec de la sauvegarde du parcours §f" + name + " §csur le serveur. (Vérifiez la connexion/permissions)"));
                    }
                }
        );
        // Returning 1 only means the request was sent. The outcome is reported later through the
        // callback.
        return 1;
    }

    /**
     * Ajoute un anneau (ou un élément PokeKart selon le calque actif) à la position
     * actuelle du joueur sans passer par la commande Brigadier.
     */
    public static void parcoursAdminAddRingFromEditMode(class_746 player, float radius) {
        // Recovery zones take two clicks, one per corner. The method returns early so that no
        // entry is added to editingRings.
        if (PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.RECOVERY_ZONES) {
            int result = PokeKartEditSession.captureRecoveryCorner(player);
            // A result of 1 means the first corner was stored, 2 means the zone was added, and any
            // other value means the selection was rejected.
            String message = result == 1
                    ? PokeKartI18n.tr("§6[PokeKart] Premier coin enregistré. Placez-vous au coin opposé puis cliquez.",
                    "§6[PokeKart] First corner saved. Move to the opposite corner and click.")
                    : result == 2
                    ? PokeKartI18n.tr("§a[PokeKart] Zone de chute ajoutée à cette carte.",
                    "§a[PokeKart] Fall zone added to this map.")
                    : PokeKartI18n.tr("§c[PokeKart] Sélection invalide (warp, dimension ou limite de 128 zones).",
                    "§c[PokeKart] Invalid selection (warp, dimension or 128-zone limit).");
            player.method_7353(class_2561.method_43470(message), false);
            // A positive result plays the success sound, with a higher pitch when the zone is
            // completed.
            player.method_5783(result > 0
                    ? class_3417.field_14627
                    : class_3417.field_15008, 0.5f, result == 2 ? 1.5f : 1.0f);
            return;
        }
        boolean pokeKartStartSlot = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.START_SLOTS;
        boolean pokeKartItemBox = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.ITEM_BOXES;
        boolean pokeKartRocketGuide = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.ROCKET_GUIDES;
        boolean pokeKartBoostPad = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.BOOST_PADS;
        // These caps compare against the whole editingRings list, which holds the entries of the
        // current layer.
        if (pokeKartStartSlot && editingRings.size() >= 32) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 32 emplacements de départ.",
                    "§c[PokeKart] Maximum 32 starting slots.")), false);
            return;
        }
        if (pokeKartItemBox && editingRings.size() >= 256) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 256 cubes mystère par carte.",
                    "§c[PokeKart] Maximum 256 item boxes per map.")), false);
            return;
        }
        if (pokeKartRocketGuide && editingRings.size() >= 512) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 512 guides fusée par carte.",
                    "§c[PokeKart] Maximum 512 Rocket guides per map.")), false);
            return;
        }
        if (pokeKartBoostPad && editingRings.size() >= 256) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Maximum 256 pads de boost par carte.",
                    "§c[PokeKart] Maximum 256 boost pads per map.")), false);
            return;
        }
        class_243 padGround = pokeKartBoostPad ? resolvePokeKartPadGround(player) : null;
        // Boost pads are only placed on a surface found by the ray, and are never placed at the
        // player's own height.
        if (pokeKartBoostPad && padGround == null) {
            player.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Aucune surface solide trouvée sous le viseur.",
                    "§c[PokeKart] No solid surface found below the crosshair.")), false);
            return;
        }
        // Each layer has its own height offset from the player's feet. Boost pads instead use the
        // ground found by the downward ray, and plain rings sit at half the value returned by
        // method_18381 above the feet.
        class_243 pos = pokeKartStartSlot
                ? player.method_19538().method_1031(0.0, 0.05, 0.0)
                : pokeKartItemBox
                ? player.method_19538().method_1031(0.0, 0.35, 0.0)
                : pokeKartRocketGuide
                ? player.method_19538().method_1031(0.0, 0.25, 0.0)
                : pokeKartBoostPad ? padGround
                : player.method_19538().method_1031(0.0, player.method_18381(player.method_18376()) / 2.0F, 0.0);

        float yaw;
        float pitch;
        if (pokeKartStartSlot
                || (!pokeKartBoostPad && class_310.method_1551().field_1690.field_1832.method_1434()
                && ParcoursEditMode.getSneakToolMode() == 1)) {
            // Orientation fixe : emplacement de départ ou outil accroupi en mode 1
            yaw = 0F;
            pitch = 90F;
        } else {
            // This folds any yaw into the range -180 to 180 and rounds it to 0.1 degree. For
            // example, -450 gives -90 and 270, then -90. A yaw of 190.04 gives -169.96, which
            // rounds to -170.0.
            float rawYaw = player.method_5791();
            float normalizedYaw = ((rawYaw % 360) + 360) % 360;
            if (normalizedYaw > 180) normalizedYaw -= 360;
            yaw = Math.round(normalizedYaw * 10.0f) / 10.0f;
            pitch = Math.round(player.method_36455() * 10.0f) / 10.0f;
        }
        // Boost pads skip the fixed-orientation branch above but still need pitch 90, so it is
        // forced here after the yaw has been taken from the player.
        if (pokeKartBoostPad) pitch = 90f;
        LinkedHashMap<String, Object> ring = new LinkedHashMap<>();
        // The id is 1-based and taken before the add; since only the last entry can be deleted,
        // ids stay R1..Rn with no gaps or repeats.
        ring.put("id", "R" + (editingRings.size() + 1));
        ring.put("x",      Math.round(pos.field_1352 * 100.0) / 100.0);
        ring.put("y",      Math.round(pos.field_1351 * 100.0) / 100.0);
        ring.put("z",      Math.round(pos.field_1350 * 100.0) / 100.0);
        ring.put("radius", radius);
        ring.put("yawDeg", yaw);
        ring.put("pitchDeg", pitch);
        ring.put("color", editingRingColor);
        // A dimension is only recorded for item boxes, rocket guides and boost pads, and only when
        // the player has a world.
        if ((pokeKartItemBox || pokeKartRocketGuide || pokeKartBoostPad) && player.method_37908() != null) {
            ring.put("dimension", player.method_37908().method_27983().method_29177().toString());
        }
        if (pokeKartBoostPad) {
            ring.put("width", 2.0);
            ring.put("length", 2.0);
            // Index and order are 0-based and taken before the add, so the first pad or guide gets
            // 0 while its message shows #1.
            ring.put("index", editingRings.size());
        }
        if (pokeKartRocketGuide) {
            ring.put("order", editingRings.size());
            ring.put("target_ring_index", -1);
        }
        editingRings.add(ring);
        String placementMessage;
        if (pokeKartRocketGuide) {
            placementMessage = PokeKartI18n.tr(
                    "§6[PokeKart] Guide fusée #" + editingRings.size() + " placé.",
                    "§6[PokeKart] Rocket guide #" + editingRings.size() + " placed.");
        } else if (pokeKartBoostPad) {
            placementMessage = PokeKartI18n.tr(
                    "§a[PokeKart] Pad de boost 2×2 #" + editingRings.size() + " placé.",
                    "§a[PokeKart] 2×2 boost pad #" + editingRings.size() + " placed.");
        } else if (pokeKartItemBox) {
            placementMessage = PokeKartI18n.tr(
                    "§d[PokeKart] Cube mystère #" + editingRings.size() + " placé (respawn 30 s).",
                    "§d[PokeKart] Item box #" + editingRings.size() + " placed (30 s respawn).");
        } else if (pokeKartStartSlot) {
            placementMessage = PokeKartI18n.tr(
                    "§e[PokeKart] Emplacement de départ #" + editingRings.size() + " placé.",
                    "§e[PokeKart] Starting slot #" + editingRings.size() + " placed.");
        } else if (LanguageUtil.isEnglish()) {
            placementMessage = "§a[Edit] Ring #" + editingRings.size() + " added (r=" + radius + "m)";
        } else {
            placementMessage = "§a[Edit] Anneau #" + editingRings.size() + " ajouté (r=" + radius + "m)";
        }
        player.method_7353(class_2561.method_43470(placementMessage), false);
        player.method_5783(class_3417.field_14627, 0.5f, 1.5f);
    }

    // Cherche le sol solide sous le joueur (de 3 blocs au-dessus à 14 blocs en dessous)
    private static class_243 resolvePokeKartPadGround(
            class_746 player) {
        if (player == null || player.method_37908() == null) return null;
        class_243 origin = player.method_19538();
        // The ray runs from 3 blocks above the feet to 14 below. With feet at y=64 it spans 67
        // down to 50, and a hit at 63 gives a pad at y=63.0125.
        class_243 from = origin.method_1031(0.0, 3.0, 0.0);
        class_243 to = origin.method_1023(0.0, 14.0, 0.0);
        class_3965 result = player.method_37908().method_17742(new class_3959(
                from, to,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player));
        // A miss returns null, and the caller then rejects the placement. The pad keeps the
        // player's x and z, not those of the hit point.
        if (result.method_17783() != class_239.class_240.field_1332) return null;
        return new class_243(
                origin.field_1352,
                result.method_17784().field_1351 + 0.0125,
                origin.field_1350);
    }

    /**
     * Supprime le dernier anneau placé en mode édition.
     */
    public static void parcoursAdminDeleteLastRingFromEditMode() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // Only the last entry is ever removed. An empty list just produces a message and no sound.
        if (!editingRings.isEmpty()) {
            int size = editingRings.size();
            editingRings.remove(size - 1);
            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§c[Edit] Last ring removed (remaining: " + editingRings.size() + ")" : "§c[Edit] Dernier anneau supprimé (restant : " + editingRings.size() + ")"), false);
            mc.field_1724.method_5783(class_3417.field_15008, 0.5f, 0.8f);
        } else {
            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§c[Edit] No rings to delete!" : "§c[Edit] Aucun anneau à supprimer !"), false);
        }
    }

    private static final List<String> BACKPACK_ITEMS_LIST = Arrays.asList(
            "badge_case", "pokephone", "mysterious_chip", "crypto_key",
            "arena_temp_key", "arena_magnetic_card", "arena_ocarina",
            "x1.5_xp_chip_30m", "x1.5_xp_chip_2h", "x1.5_xp_chip_4h",
            "x2_xp_chip_30m", "x2_xp_chip_2h", "x2_xp_chip_4h",
            "x3_xp_chip_30m", "x3_xp_chip_2h", "x3_xp_chip_4h",
            "global_x2_xp_chip_4h", "global_x2_xp_chip_8h"
    );

    private static CompletableFuture<Suggestions> suggestBackpackItems(SuggestionsBuilder builder) {
        return suggestAdminCatalog(
                AdminCatalogCache.Kind.BACKPACK_ITEM,
                builder);
    }

    private static final List<String> DRESSING_EXPERTISES = Arrays.asList(
            "safari_hunter", "farmer", "collector", "dresseur_pro", "dresseur", "explorateur", "challenger"
    );

    public static String toOneWordNoSpecial(String name) {
        return AdminCatalogCache.normalizeAlias(name);
    }

    public static String resolveDressingItemId(String input) {
        return AdminCatalogCache.resolve(AdminCatalogCache.Kind.COSMETIC, input);
    }

    private static String resolveBackpackItemId(String input) {
        return AdminCatalogCache.resolve(AdminCatalogCache.Kind.BACKPACK_ITEM, input);
    }
}
