/*
 * Resolves a right-click on a client-side NPC and dispatches it to the matching screen, command or
 * REST call. onInteract casts a 5-block segment from the eye through the NPCs cached near the
 * player and keeps the nearest hit whose box no block hides. The click then passes, in order, a
 * structure-attempt gate, a 100 ms throttle, a session check, the arena tool, the Pokevent tool
 * and StructureBindingClient; whatever is left reaches handleNpcAction, which switches on
 * interactionType. Asynchronous results are handed back through mc.execute before any screen is
 * opened or message is sent, and the only state shared between calls is the throttle timestamp.
 */
package net.velneza.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaAttemptState;
import net.velneza.arena.ArenaCache;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureBindingClient;
import net.velneza.arena.StructurePokemonNpcPolicy;
import net.velneza.arena.gui.ArenaReceptionistScreen;
import net.velneza.auction.AuctionManager;
import net.velneza.backpack.PokemonBackpackScreen;
import net.velneza.community.gui.CommunityEventRelayScreen;
import net.velneza.community.gui.CommunityMarketScreen;
import net.velneza.community.model.CommunityData;
import net.velneza.leaderboard.LeaderboardScreen;
import net.velneza.pokevent.PokeventDialogueEditorScreen;
import net.velneza.pokevent.PokeventQuestDialogueScreen;
import net.velneza.pokevent.PokeventShopScreen;
import net.velneza.pokevent.PokeventState;
import net.velneza.ranks.StructurePermitScreen;
import net.velneza.safari.SafariInstrumentCrafterScreen;
import net.velneza.safari.SafariNpcClient;
import net.velneza.safari.WildMerchantScreen;
import net.velneza.shop.ShopScreen;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1268;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3959;

public class NpcInteractionHandler {

    /**
     * Time of the last accepted NPC click, in milliseconds. It is written only after the structure
     * gate and the session check have passed, so clicks those checks reject do not restart the
     * throttle window.
     */
    private static long lastInteractTime = 0;

    /**
     * Returns true when the click is consumed, including clicks that are ignored on purpose, and
     * false when no NPC was hit so the caller can go on handling the click. Only the hand equal to
     * class_1268.field_5808 is handled.
     */
    public static boolean onInteract(class_310 mc, class_1268 hand) {
        if (mc.field_1724 == null || hand != class_1268.field_5808)
            return false;
        // While an ArenaClientBattleScreen is shown, the click is swallowed without picking any
        // NPC.
        if (mc.field_1755 instanceof net.velneza.arena.gui.ArenaClientBattleScreen)
            return true;

        class_243 eyePos = mc.field_1724.method_33571();
        class_243 viewDir = mc.field_1724.method_5828(1.0f);
        // endPos is eyePos moved 5 units along viewDir, so only NPC boxes crossed within 5 blocks
        // of the eye can be hit.
        class_243 endPos = eyePos.method_1031(viewDir.field_1352 * 5.0, viewDir.field_1351 * 5.0,
                viewDir.field_1350 * 5.0);

        NpcData clicked = null;
        double bestDist = Double.MAX_VALUE;
        String dimension = mc.field_1687.method_27983().method_29177().toString();
        // The cache query uses a radius of 8 around the eye's x and z. The per-NPC 6-block
        // distance check below then narrows it, and the 5-block segment decides the actual hit.
        List<NpcData> npcs = NpcCache.getActiveNear(dimension, eyePos.field_1352, eyePos.field_1350, 8.0);
        for (NpcData npc : npcs) {
            // NPCs that are inactive or hidden for this player are never clickable, even when they
            // are inside the ray.
            if (!npc.isActive || !PlayerVisibilityManager.isNpcVisible(npc.id, npc.visibilityDefault))
                continue;
            // Distance is measured from the eye to the NPC's position, so an NPC whose feet are
            // 6.5 blocks away is skipped even if part of its box is closer.
            if (npc.getPos().method_1022(eyePos) > 6)
                continue;
            class_238 interactionBox;
            // Pokemon NPCs take their box from NpcRenderer, so clicking matches what is drawn for
            // them.
            if (StructurePokemonNpcPolicy.isPokemon(npc)) {
                interactionBox = NpcRenderer.pokemonInteractionBox(npc);
            } else if (npc.pose == NpcPose.DEAD || npc.pose == NpcPose.SLEEPING) {
                // Lying poses use a low box, 1.9 wide along x, 0.9 along z and 0.55 tall. It is
                // not turned with the NPC's facing.
                interactionBox = new class_238(npc.x - 0.95, npc.y, npc.z - 0.45, npc.x + 0.95, npc.y + 0.55, npc.z + 0.45);
            } else if (npc.pose == NpcPose.SITTING_GROUND || npc.pose == NpcPose.SITTING_CHAIR) {
                // Sitting poses get a 0.76-wide box that is 1.35 tall.
                interactionBox = new class_238(npc.x - 0.38, npc.y, npc.z - 0.38, npc.x + 0.38, npc.y + 1.35, npc.z + 0.38);
            } else {
                // Default standing box: 0.72 wide and 2.0 tall, starting at the NPC's y.
                interactionBox = new class_238(npc.x - 0.36, npc.y, npc.z - 0.36, npc.x + 0.36, npc.y + 2.0, npc.z + 0.36);
            }
            // method_992 returns an Optional point where the eye-to-endPos segment enters the box.
            // It is empty when the segment misses.
            var hit = interactionBox.method_992(eyePos, endPos);
            if (hit.isPresent()) {
                double hitDistance = hit.get().method_1022(eyePos);
                // Keeps the closest visible hit. The occlusion raycast only runs for hits that
                // would beat the current best.
                if (hitDistance < bestDist && !isOccluded(mc, eyePos, hit.get(), hitDistance)) {
                    bestDist = hitDistance;
                    clicked = npc;
                }
            }
        }

        if (clicked != null) {
            // NPCs marked global for a structure step only respond while the player's own attempt
            // at that NPC's structure is in progress. Otherwise the click is consumed with a
            // notice.
            if (isGlobalStructureInteraction(clicked) && !ownsActiveStructureAttempt(clicked)) {
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(net.minecraft.class_2561.method_43470("§e[Structure] Cette interaction globale est disponible uniquement pendant l’épreuve."), true);
                return true;
            }
            long now = System.currentTimeMillis();
            // Example: an accepted click at 1000 ms makes a click at 1050 ms be ignored, while one
            // at 1100 ms is accepted, because 100 is not less than 100.
            if (now - lastInteractTime < 100)
                return true;
            // When checkAndWarn returns false, the click is consumed and lastInteractTime stays
            // unchanged.
            if (!net.velneza.client.session.SessionManager.checkAndWarn())
                return true;
            lastInteractTime = now;
            VelneZaDiagnostics.info("[NPC] Hit detected on NPC: {} (ID: {})", clicked.name, clicked.id);

            // The arena tool is tested before the Pokevent tool. Both require the same item, so a
            // stack whose name matches the arena tool always takes this path.
            if (isArenaTool(mc.field_1724.method_5998(hand))) {
                NpcData finalClicked = clicked;
                // A null or whitespace-only structureId counts as no structure.
                String structureId = finalClicked.structureId == null ? "" : finalClicked.structureId.trim();
                if (structureId.isBlank()) {
                    mc.field_1724.method_7353(class_2561
                            .method_43470("§c[VelneZa] Ce PNJ n'est affilié à aucune Structure."), false);
                    return true;
                }
                // Global admins look the structure up among all arenas, and others only among the
                // arenas they own. Not finding it therefore means the player does not manage it.
                var arenaFuture = net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin()
                        ? VelneZaMod.getArenaApiClient().fetchArenas()
                        : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
                // This callback may run off the client thread, so every screen and message below
                // is posted through mc.execute.
                arenaFuture.thenAccept(list -> {
                    for (ArenaDefinition a : list) {
                        if (structureId.equals(a.canonicalId())) {
                            // Opens the NPC editor for the first arena whose canonicalId equals
                            // the trimmed structureId, then stops scanning.
                            mc.execute(() -> net.velneza.arena.gui.StructureComponentEditors.openNpc(null, a, finalClicked, false));
                            return;
                        }
                    }
                    mc.execute(() -> mc.field_1724.method_7353(class_2561
                            .method_43470("§c[VelneZa] Vous ne gérez pas la Structure de ce PNJ."), false));
                }).exceptionally(ex -> {
                    mc.execute(() -> mc.field_1724.method_7353(class_2561
                            .method_43470("§c[VelneZa] Erreur lors de la vérification de propriété du PNJ."), false));
                    return null;
                });
                // Returns before the arena list arrives; the outcome appears later through the
                // callbacks.
                return true;
            }

            // With the Pokevent tool, only pokevent_quest NPCs are intercepted. They open the
            // dialogue editor for admins and a refusal for everyone else.
            if (isNpcPokeventTool(mc.field_1724.method_5998(hand))) {
                if ("pokevent_quest".equals(clicked.interactionType)) {
                    if (PokeventState.isAdmin) {
                        mc.method_1507(new PokeventDialogueEditorScreen(clicked));
                    } else {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(
                                    class_2561.method_43470(
                                            "§c[VelneZa] Vous devez être administrateur pour utiliser cet outil."),
                                    false);
                        }
                    }
                    return true;
                }
                // Other NPCs fall through to the default click interaction below.
            }

            // A structure binding that claims the NPC takes over the whole interaction and stops
            // the default action.
            if (StructureBindingClient.handleNpc(clicked)) {
                return true;
            }

            // Default NPC click interaction
            handleNpcAction(clicked);
            return true;
        } else {
            // Debugging missing clicks
            if (!npcs.isEmpty()) {
                // Logged only when NPCs were nearby but none was hit, not when none were loaded.
                VelneZaDiagnostics.debug("[NPC] Raycast missed all {} cached NPCs", npcs.size());
            }
        }
        // Reached only when nothing was hit, leaving the click free for other handlers.
        return false;
    }

    private static boolean ownsActiveStructureAttempt(NpcData npc) {
        // Matches only when an attempt is in progress and the active arena's canonicalId equals
        // the NPC's structureId. String.valueOf keeps a null structureId from throwing and
        // compares it as the text "null".
        return npc != null && ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null
                && String.valueOf(npc.structureId).equals(ArenaManager.activeArena.canonicalId());
    }

    private static boolean isGlobalStructureInteraction(NpcData npc) {
        if (npc == null)
            return false;
        // The NPC's own flag short-circuits the search of the arena cache.
        if (npc.globalInteraction)
            return true;
        for (ArenaDefinition arena : ArenaCache.values()) {
            // Only cached arenas whose canonicalId equals the NPC's structureId, and that have
            // quest steps, are searched.
            if (!String.valueOf(npc.structureId).equals(arena.canonicalId()) || arena.questSteps == null)
                continue;
            // Any step flagged globalDuringAttempt whose targetNpcId equals the NPC id, ignoring
            // case, makes the NPC global.
            for (ArenaQuestStep step : arena.questSteps)
                if (step.globalDuringAttempt && npc.id != null
                        && npc.id.equalsIgnoreCase(String.valueOf(step.targetNpcId)))
                    return true;
        }
        return false;
    }

    /**
     * Returns true when a block lies closer to the eye than the NPC hit point, or when
     * the world or the player is not available.
     */
    private static boolean isOccluded(class_310 mc, class_243 eye, class_243 npcHit, double npcDistance) {
        if (mc.field_1687 == null || mc.field_1724 == null)
            return true;
        // The ray runs from the eye to the exact point where the NPC box was hit.
        var block = mc.field_1687.method_17742(new class_3959(eye, npcHit,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724));
        // The 0.02 margin stops a block surface that lies at the hit point from hiding the NPC.
        // Example: with the NPC hit at 3.0, a block at 2.99 gives 3.01, which is not below 3.0, so
        // there is no occlusion, while a block at 2.5 occludes.
        return block.method_17783() != class_239.class_240.field_1333
                && block.method_17784().method_1022(eye) + 0.02 < npcDistance;
    }

    /**
     * Runs the NPC's configured action. A leaderboard NPC opens its leaderboard and never reaches
     * the interactionType switch.
     */
    private static void handleNpcAction(NpcData npc) {
        class_310 mc = class_310.method_1551();

        String lbType = npc.leaderboardType;
        int lbRank = npc.leaderboardRank;

        // Robust parsing if fields are missing but name follows lb_{type}_top{rank}
        if ((lbType == null || lbType.isEmpty() || lbRank <= 0) && npc.name != null && npc.name.startsWith("lb_")) {
            // Names of the form lb_<type>_top<rank> fill in missing fields. Example:
            // "lb_weekly_kills_top3" splits into lb, weekly, kills, top3, giving rank 3 and type
            // "weekly_kills".
            String[] parts = npc.name.split("_");
            if (parts.length >= 3) {
                // Find "topX" part
                String topPart = parts[parts.length - 1];
                if (topPart.startsWith("top")) {
                    try {
                        // If the text after "top" is not a number, the exception is swallowed
                        // before lbType is rebuilt, so both values stay as they were.
                        lbRank = Integer.parseInt(topPart.substring(3));
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i < parts.length - 1; i++) {
                            if (i > 1)
                                sb.append("_");
                            sb.append(parts[i]);
                        }
                        lbType = sb.toString();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Only the type decides whether the leaderboard opens; the rank is not passed to
        // LeaderboardScreen.
        if (lbType != null && !lbType.isEmpty()) {
            String finalLbType = lbType;
            mc.execute(() -> mc.method_1507(new LeaderboardScreen(finalLbType)));
            return;
        }

        // Handle other interaction types
        if (npc.interactionType == null)
            return;

        switch (npc.interactionType) {
            case "warp":
                // The target must be 1 to 64 letters, digits, underscores or hyphens, so the
                // command text cannot gain spaces or extra arguments. Any other target is ignored
                // silently.
                if (mc.field_1724 != null && npc.interactionTarget != null && npc.interactionTarget.matches("[A-Za-z0-9_-]{1,64}")) {
                    mc.field_1724.field_3944.method_45731("warp " + npc.interactionTarget);
                }
                break;
            case "warp_library":
                mc.method_1507(new net.velneza.ranks.WarpLibraryScreen(null, 0));
                break;
            case "arena_step":
                handleStructureStepNpc(npc);
                break;
            case "auction":
                if (npc.interactionTarget != null && !npc.interactionTarget.isBlank())
                    AuctionManager.openHouse(npc.interactionTarget);
                break;
            case "community_market":
                if (npc.interactionTarget != null && !npc.interactionTarget.isBlank()) {
                    String target = npc.interactionTarget;
                    // "public:abc" gives a public market for "abc", "private:abc" gives a private
                    // one, and a bare "abc" is treated as private with id "abc".
                    boolean publicMarket = target.startsWith("public:");
                    String communityId = target.replaceFirst("^(?:public|private):", "");
                    // The market screen gets a CommunityData holding only the id and the NPC's
                    // displayName, not one fetched from the server.
                    CommunityData community = new CommunityData();
                    community.id = communityId;
                    community.name = npc.displayName;
                    mc.method_1507(new CommunityMarketScreen(mc.field_1755, community, publicMarket));
                }
                break;
            case "safari_trainer":
                if (npc.interactionTarget != null)
                    SafariNpcClient.get().startTrainer(npc.interactionTarget);
                break;
            case "safari_trainer_spectate":
                if (npc.interactionTarget != null)
                    SafariNpcClient.get().spectateTrainer(npc.interactionTarget);
                break;
            case "safari_instrument_craft":
                mc.method_1507(new SafariInstrumentCrafterScreen(null));
                break;
            case "wild_merchant":
                if (npc.interactionTarget != null)
                    mc.method_1507(new WildMerchantScreen(npc.interactionTarget));
                break;
            case "arena_receptionist":
                if (npc.interactionTarget != null)
                    mc.method_1507(new ArenaReceptionistScreen(npc.interactionTarget));
                break;
            case "arena_master":
            case "arena_master_clone":
                // The structure policy comes first. When it returns false the NPC is not a
                // structure trainer, and the active battle step or the receptionist screen is used
                // instead.
                if (handleStructureTrainerInteraction(npc))
                    break;
                if (npc.id != null && ArenaManager.isBattleStepActiveForNpc(npc.id)) {
                    ArenaManager.startClientBattle(npc.id);
                }
                else if (npc.interactionTarget != null) {
                    mc.method_1507(new ArenaReceptionistScreen(npc.interactionTarget));
                }
                break;
            case "arena_trainer":
                if (handleStructureTrainerInteraction(npc))
                    break;
                if (npc.id != null && ArenaManager.isBattleStepActiveForNpc(npc.id)) {
                    ArenaManager.startClientBattle(npc.id);
                    break;
                }
                // An unmet item requirement ends the click without a dialogue. When it is met,
                // onNpcDialogue runs before the dialogue is fetched.
                if (npc.id != null) {
                    if (!ArenaManager.checkNpcItemRequirement(npc.id))
                        break; // Item requirement not met
                    else
                        ArenaManager.onNpcDialogue(npc.id, npc.interactionTarget);
                }
                // A fetch that returns null or fails still opens a DialogueScreen, using the
                // built-in default dialogue.
                if (npc.interactionTarget != null && !npc.interactionTarget.isEmpty()) {
                    // Fetch dialogue from REST API
                    VelneZaMod.getNpcRestClient().fetchDialogue(npc.interactionTarget)
                            .thenAccept(data -> {
                                if (data != null) {
                                    mc.execute(() -> mc.method_1507(new DialogueScreen(npc, data)));
                                } else {
                                    mc.execute(() -> mc
                                            .method_1507(new DialogueScreen(npc, createDefaultDialogue(npc))));
                                }
                            }).exceptionally(ex -> {
                                mc.execute(() -> mc.method_1507(new DialogueScreen(npc, createDefaultDialogue(npc))));
                                return null;
                            });
                } else {
                    mc.method_1507(new DialogueScreen(npc, createDefaultDialogue(npc)));
                }
                break;
            case "dialogue": {
                if (npc.interactionTarget != null) {
                    // Targets starting with "parcours_dialogue_", in any case, bypass the cached
                    // fetch and store the result on the NPC.
                    boolean parcoursDialogue = npc.interactionTarget.toLowerCase(Locale.ROOT)
                            .startsWith("parcours_dialogue_");
                    CompletableFuture<DialogueData> dialogueFuture = parcoursDialogue
                            ? VelneZaMod.getNpcRestClient().fetchDialogueFresh(npc.interactionTarget)
                            : VelneZaMod.getNpcRestClient().fetchDialogue(npc.interactionTarget);
                    dialogueFuture.thenAccept(data -> {
                        if (data != null) {
                            mc.execute(() -> {
                                if (parcoursDialogue) {
                                    // The fresh data is stored on the client thread, just before
                                    // the screen opens with it.
                                    npc.dialogueData = data;
                                }
                                mc.method_1507(new DialogueScreen(npc, data));
                            });
                        } else {
                            // A null result logs the id and tells the player; no screen is opened.
                            VelneZaMod.LOGGER.error("[NPC] Failed to fetch dialogue ID: {}", npc.interactionTarget);
                            mc.execute(() -> {
                                if (mc.field_1724 != null)
                                    mc.field_1724.method_7353(
                                            class_2561.method_43470(
                                                    "§c[VelneZa] Impossible de charger le dialogue (Erreur serveur ou limite de requêtes)."),
                                            false);
                            });
                        }
                    });
                }
                break;
            }
            case "menu": {
                if (npc.interactionTarget != null) {
                    // Matching is done on the lowercased, trimmed target. Exact names are tested
                    // before the contains and prefix tests further down, so their order decides
                    // which screen wins.
                    String target = npc.interactionTarget.toLowerCase().trim();
                    if (target.equals("event_relay") || target.equals("event_relais")) {
                        // The relay needs two lookups in sequence: the player's community, then
                        // that community's expertise levels. Each has its own failure message.
                        VelneZaMod.getCommunityApiClient().fetchPlayerCommunity(mc.field_1724.method_5845())
                                .thenAccept(comm -> {
                                    if (comm == null) {
                                        mc.execute(() -> mc.field_1724
                                                .method_7353(class_2561.method_43470(
                                                        "§c[Relais] Vous devez être membre d'une communauté pour utiliser ce PNJ."),
                                                        false));
                                        return;
                                    }
                                    VelneZaMod.getCommunityApiClient().fetchCommunityExpertise(comm.id)
                                            .thenAccept(expertises -> {
                                                // The level is taken from the first "evenementiel"
                                                // entry and defaults to 1. Example: a level of 2
                                                // gets the refusal, and 3 or more opens the relay.
                                                int techLevel = expertises.stream()
                                                        .filter(exp -> "evenementiel".equals(exp.domain))
                                                        .map(exp -> exp.level).findFirst().orElse(1);
                                                mc.execute(() -> {
                                                    if (techLevel >= 3) {
                                                        mc.method_1507(new CommunityEventRelayScreen(comm));
                                                    } else {
                                                        mc.field_1724.method_7353(class_2561.method_43470(
                                                                "§c[Relais] Votre communauté doit avoir débloqué le niveau 3 de la technologie Événementiel."),
                                                                false);
                                                    }
                                                });
                                            }).exceptionally(error -> {
                                                mc.execute(() -> mc.field_1724.method_7353(
                                                        class_2561.method_43470(net.velneza.util.LanguageUtil
                                                                .isEnglish()
                                                                ? "§c[Relay] Community technologies could not be synchronized."
                                                                : "§c[Relais] Impossible de synchroniser les technologies communautaires."),
                                                        false));
                                                return null;
                                            });
                                }).exceptionally(error -> {
                                    mc.execute(() -> mc.field_1724.method_7353(class_2561.method_43470(
                                            net.velneza.util.LanguageUtil.isEnglish()
                                                    ? "§c[Relay] Community membership could not be synchronized."
                                                    : "§c[Relais] Impossible de synchroniser votre communauté."),
                                            false));
                                    return null;
                                });
                    } else if (target.equals("rank_progression") || target.equals("grades")
                            || target.equals("grade")) {
                        mc.method_1507(
                                new net.velneza.ranks.RankProgressionScreen());
                    } else if (target.equals("structures_permits") || target.equals("structure_permits")) {
                        mc.method_1507(
                                new StructurePermitScreen(null));
                    } else if (target.equals("warp_library") || target.equals("warplibrary")
                            || target.equals("wl")) {
                        mc.method_1507(
                                new net.velneza.ranks.WarpLibraryScreen(null, 0));
                    } else if (target.equals("pokecrypto") || target.equals("poke_crypto")) {
                        mc.method_1507(new net.velneza.client.pokecrypto.PokeCryptoScreen());
                    } else if (target.equals("pokecrypto_banker") || target.equals("pokecrypto_bank")) {
                        mc.method_1507(new net.velneza.client.pokecrypto.PokeCryptoBankerScreen(
                                new net.velneza.client.pokecrypto.PokeCryptoScreen()));
                    } else if (target.equals("pokecrypto_admin") || target.equals("pokecrypto_bank_admin")) {
                        // The admin screen is opened only for a validated global admin. Everyone
                        // else gets a message.
                        if (net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin()) {
                            mc.method_1507(new net.velneza.client.pokecrypto.PokeCryptoAdminScreen(
                                    new net.velneza.client.pokecrypto.PokeCryptoScreen()));
                        } else if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish()
                                    ? "§c[PokéCrypto] A validated global-admin session is required."
                                    : "§c[PokéCrypto] Une session global-admin validée est requise."), false);
                        }
                    } else if (target.equals("cheezy") || target.equals("cheezy_loops") || target.equals("daw")) {
                        mc.method_1507(
                                new net.velneza.client.gui.OnyxOsScreen(net.velneza.client.gui.OnyxOsScreen.AppType.CHEEZY));
                    } else if (target.equals("cheezer")) {
                        mc.method_1507(
                                new net.velneza.client.gui.OnyxOsScreen(net.velneza.client.gui.OnyxOsScreen.AppType.CHEEZER));
                    } else if (target.equals("community_hub") || target.equals("community")) {
                        mc.method_1507(new net.velneza.community.gui.CommunityHubScreen());
                    } else if (target.startsWith("community_npc_") || target.equals("community_npc")) {
                        mc.method_1507(new net.velneza.community.gui.CommunityNpcMenuScreen(npc, null));
                    } else if (target.equals("community_quests")) {
                        // The hub opens at once and is then replaced by the quest screen, or by a
                        // new hub when the player has no community, once the lookup answers.
                        mc.method_1507(new net.velneza.community.gui.CommunityHubScreen());
                        VelneZaMod.getCommunityApiClient().fetchPlayerCommunity(mc.field_1724.method_5845())
                                .thenAccept(comm -> {
                                    if (comm != null)
                                        mc.execute(
                                                () -> mc.method_1507(new net.velneza.community.gui.CommunityQuestScreen(comm)));
                                    else
                                        mc.execute(() -> mc
                                                .method_1507(new net.velneza.community.gui.CommunityHubScreen()));
                                }).exceptionally(error -> {
                                    mc.execute(() -> mc.field_1724.method_7353(
                                            class_2561.method_43470(LanguageUtil.isEnglish()
                                                    ? "§c[Community] Quests could not be synchronized."
                                                    : "§c[Communauté] Impossible de synchroniser les quêtes."),
                                            false));
                                    return null;
                                });
                    } else if (target.equals("community_create")) {
                        mc.method_1507(new net.velneza.community.gui.CreateCommunityScreen(null));
                    } else if (target.equals("phone")) {
                        mc.method_1507(
                                new net.velneza.client.phone.gui.ModernLeaguePhoneScreen());
                    } else if (target.equals("phone_teams") || target.equals("teams") || target.equals("portal_teams")) {
                        mc.method_1507(
                                new net.velneza.portalteams.PortalDungeonNpcScreen());
                    } else if (target.equals("council") || target.equals("conseil") || target.equals("conseil_4")) {
                        mc.method_1507(
                                new net.velneza.client.gui.LeagueCouncilScreen());
                    } else if (target.equals("pokekart") || target.equals("poke_kart")) {
                        mc.method_1507(
                                new net.velneza.pokekart.PokeKartMenuScreen(null));
                    } else if (target.equals("loup_garou")) {
                        mc.method_1507(
                                new net.velneza.loupgarou.LoupGarouMenuScreen());
                    } else if (target.contains("music")) {
                        mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                                net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.MUSIC));
                    } else if (target.contains("phone")) {
                        mc.method_1507(
                                new net.velneza.client.phone.gui.ModernLeaguePhoneScreen());
                    } else if (target.contains("backpack") || target.contains("sac")) {
                        mc.method_1507(new PokemonBackpackScreen());
                    } else if (target.contains("dressing")) {
                        mc.method_1507(new net.velneza.dressing.gui.DressingScreen());
                    } else if (target.startsWith("parcours_lb_")) {
                        net.velneza.parcours.ParcoursBarrierMenu.open(mc, target.substring(12));
                    } else if (target.startsWith("parcours_")) {
                        net.velneza.parcours.ParcoursBarrierMenu.open(mc, target.substring(9));
                    } else if (target.startsWith("shop_")) {
                        // Event shops receive the whole target, while other shops lose the
                        // 5-character "shop_" prefix. "shop_food" opens ShopScreen("food").
                        if (target.contains("pokevent") || target.contains("poke_event")
                                || target.contains("troubadour") || target.contains("marchand")) {
                            // Event shops are refused, and the method returns, while PokeventState
                            // says game messages should not be shown.
                            if (!PokeventState.shouldShowGameMessages()) {
                                if (mc.field_1724 != null)
                                    mc.field_1724.method_7353(
                                            class_2561.method_43470(
                                                    "§c[VelneZa] Vous devez être en vie et participer à l'événement pour interagir avec ce PNJ."),
                                            false);
                                return;
                            }
                                mc.method_1507(new PokeventShopScreen(target));
                        } else {
                                mc.method_1507(new ShopScreen(target.substring(5)));
                        }
                    } else if (target.startsWith("comm_hub_")) {
                        mc.method_1507(
                                new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                                        net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.COMMUNITY));
                    } else {
                        // Unrecognised menus fall back to the "menu open" command with the
                        // original, not lowercased, target.
                        if (mc.field_1724 != null)
                            mc.field_1724.field_3944.method_45731("menu open " + npc.interactionTarget);
                    }
                }
                break;
            }
            case "shop":
                if (npc.interactionTarget != null) {
                    // Unlike the menu branch, this test has no "poke_event" spelling, and both
                    // kinds of shop receive the unmodified target.
                    String targetL = npc.interactionTarget.toLowerCase();
                    if (targetL.contains("pokevent") || targetL.contains("troubadour") || targetL.contains("marchand")) {
                        if (!PokeventState.shouldShowGameMessages()) {
                            if (mc.field_1724 != null)
                                mc.field_1724.method_7353(
                                        class_2561.method_43470(
                                                "§c[VelneZa] Vous devez être en vie et participer à l'événement pour interagir avec ce PNJ."),
                                        false);
                            return;
                        }
                        mc.method_1507(new PokeventShopScreen(npc.interactionTarget));
                    }
                    else mc.method_1507(new ShopScreen(npc.interactionTarget));
                }
                break;
            case "command":
                if (mc.field_1724 != null && npc.interactionTarget != null) {
                    // A leading slash is dropped, so "/spawn" and "spawn" send the same command
                    // text.
                    String cmd = npc.interactionTarget.startsWith("/") ? npc.interactionTarget.substring(1)
                            : npc.interactionTarget;
                    mc.field_1724.field_3944.method_45731(cmd);
                }
                break;
            case "finish_quest":
                if (mc.field_1724 != null && npc.interactionTarget != null) {
                    // The returned result is not waited on and no screen is opened here.
                    VelneZaMod.getNpcRestClient().finishQuest(
                            mc.field_1724.method_5845(),
                            npc.interactionTarget);
                }
                break;
            case "pokevent_quest":
                // The same event-participation gate as the event shops applies before any merchant
                // lookup.
                if (!PokeventState.shouldShowGameMessages()) {
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(
                                class_2561.method_43470(
                                        "§c[VelneZa] Vous devez être en vie et participer à l'événement pour interagir avec ce PNJ."),
                                false);
                    return;
                }
                if (mc.field_1724 != null && npc.id != null) {
                    // Find merchant data by id, ignoring a "merchant_" prefix and case
                    PokeventState.MerchantData matchingMerchant = null;
                    // Ids are compared without a leading "merchant_" and ignoring case, so the NPC
                    // id "merchant_Bob" matches the merchant id "bob".
                    String cleanNpcId = npc.id.startsWith("merchant_") ? npc.id.substring("merchant_".length()) : npc.id;
                    for (PokeventState.MerchantData m : PokeventState.merchants) {
                        if (m.id == null) continue;
                        String cleanMId = m.id.startsWith("merchant_") ? m.id.substring("merchant_".length()) : m.id;
                        if (cleanMId.equalsIgnoreCase(cleanNpcId)) {
                            matchingMerchant = m;
                            break;
                        }
                    }
                    
                    // With no matching merchant, one is built from the NPC's own position and
                    // interaction fields plus fixed defaults, so the quest dialogue can still
                    // open.
                    if (matchingMerchant == null) {
                        matchingMerchant = new PokeventState.MerchantData(
                            cleanNpcId,
                            npc.displayName != null ? npc.displayName : npc.name,
                            npc.x, npc.y, npc.z,
                            "",
                            npc.interactionType,
                            npc.interactionTarget,
                            "Commun",
                            300,
                            10
                        );
                    }
                    mc.method_1507(new PokeventQuestDialogueScreen(matchingMerchant));
                }
                break;
        }
    }

    private static void handleStructureStepNpc(NpcData npc) {
        class_310 mc = class_310.method_1551();
        // The NPC only acts during an attempt at its own structure. It is compared with the active
        // arena's canonicalId.
        if (!ArenaAttemptState.current.inProgress || ArenaManager.activeArena == null
                || npc.structureId == null || !npc.structureId.equals(ArenaManager.activeArena.canonicalId())) {
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§e[Structure] Ce PNJ est actif uniquement pendant sa Structure."), true);
            return;
        }
        // interactionTarget names the quest step; a missing step is reported the same way as a
        // locked or finished one.
        ArenaQuestStep step = ArenaManager.activeArena.getQuestStep(npc.interactionTarget);
        if (step == null || ArenaAttemptState.isStepDone(step.getStepIdStr())
                || !ArenaManager.isStepActive(step, ArenaManager.activeArena)) {
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§e[Structure] Cette étape est verrouillée ou déjà terminée."), true);
            return;
        }
        // Works out a dialogue id from completionCondition. This can be a plain id, a JSON object
        // with "dialogue_id", or "story:" text.
        String dialogueId = step.completionCondition == null ? ""
                : step.completionCondition.trim();
        if (dialogueId.startsWith("{")) {
            try {
                // Example: {"dialogue_id":"intro_1","preset":"BINARY_CHOICE"} gives the id
                // "intro_1". JSON without dialogue_id leaves the raw text, which fails the id
                // pattern below.
                JsonObject config = JsonParser.parseString(dialogueId).getAsJsonObject();
                if (config.has("dialogue_id"))
                    dialogueId = config.get("dialogue_id").getAsString();
            } catch (Exception ignored) {}
        }
        // Story steps carry no dialogue and always take the immediate-completion path.
        if (dialogueId.startsWith("story:"))
            dialogueId = "";
        // Any id that is blank or outside the pattern completes the step at once. Example:
        // "story:La porte s'ouvre" shows "La porte s'ouvre" and then completes.
        if (dialogueId.isBlank() || !dialogueId.matches("[a-zA-Z0-9_.:-]{1,100}")) {
            if (step.completionCondition != null && step.completionCondition.startsWith("story:")
                    && mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§e" + step.completionCondition.substring(6)), false);
            }
            ArenaManager.completeStep(step);
            return;
        }
        final String id = dialogueId;
        final JsonObject preset;
        try {
            // The JSON is parsed again, this time to keep the whole object as the preset. Reaching
            // this point means the earlier parse produced a usable id, and a failure here returns
            // without opening anything.
            preset = step.completionCondition != null
                    && step.completionCondition.trim().startsWith("{")
                            ? JsonParser.parseString(step.completionCondition).getAsJsonObject() : null;
        } catch (Exception e) {
            return;
        }
        // A dialogue already cached for the attempt is used before any REST fetch.
        DialogueData pinned = net.velneza.arena.StructureAttemptDialogueCache.get(id);
        if (pinned != null) {
            openStructureStepDialogue(mc, npc, step, preset, pinned);
            return;
        }
        // The whole callback runs on the client thread. A null result only shows a message and
        // leaves the step open.
        VelneZaMod.getNpcRestClient().fetchDialogue(id).thenAccept(data -> mc.execute(() -> {
            if (data == null) {
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(class_2561.method_43470(
                            "§c[Structure] Dialogue indisponible."), false);
                return;
            }
            openStructureStepDialogue(mc, npc, step, preset, data);
        }));
    }

    private static void openStructureStepDialogue(class_310 mc, NpcData npc, ArenaQuestStep step,
            JsonObject preset, DialogueData data) {
        // With the BINARY_CHOICE preset, the step is completed by the player's choice rather than
        // by the dialogue closing.
        if (preset != null && preset.has("preset") && "BINARY_CHOICE".equals(preset.get("preset").getAsString())) {
            // The flag lets only the first choice count, so further choice events cannot complete
            // the step twice.
            java.util.concurrent.atomic.AtomicBoolean chosen =
                    new java.util.concurrent.atomic.AtomicBoolean();
            mc.method_1507(new DialogueScreen(npc, data)
                    .onChoice(choice -> {
                        if (chosen.compareAndSet(false, true)) {
                            ArenaManager.completeStepChoice(step, choice.id);
                        }
                    })
                    .onComplete(() -> {}));
        } else {
            // Without a preset, finishing the dialogue completes the step.
            mc.method_1507(new DialogueScreen(npc, data)
                    .onComplete(() -> ArenaManager.completeStep(step)));
        }
    }

    public static NpcRestClient getRestClient() {
        return VelneZaMod.getNpcRestClient();
    }

    private static boolean isNpcPokeventTool(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960())
            return false;
        // Only one item type, class_1802.field_8335, can be a tool; the custom data or the name
        // then decides.
        if (!stack.method_7909().equals(net.minecraft.class_1802.field_8335))
            return false;

        // Check custom data for "npc_tool" or "npc_pokevent_tool"
        try {
            // A custom data tag named "npc_tool" or "npc_pokevent_tool" is enough. Any Throwable
            // while reading it falls through to the name check.
            var customData = stack.method_57824(net.minecraft.class_9334.field_49628);
            if (customData != null) {
                var nbt = customData.method_57461();
                if (nbt.method_10545("npc_tool") || nbt.method_10545("npc_pokevent_tool")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        // Fallback: Check display name
        String name = stack.method_7964().getString();
        if (name == null)
            return false;
        // "§" and the character after it are removed before matching, so coloured names still
        // match, with or without the accent.
        String clean = name.replaceAll("§.", "").trim().toLowerCase();
        return clean.contains("npc pokévent tool") || clean.contains("npc pokevent tool");
    }

    private static boolean isArenaTool(net.minecraft.class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        // Unlike the Pokevent tool, the arena tool is recognised by its display name alone.
        if (!stack.method_7909().equals(net.minecraft.class_1802.field_8335)) return false;
        String name = stack.method_7964().getString();
        if (name == null) return false;
        String clean = name.replaceAll("§.", "").trim().toLowerCase();
        // Accepts the French name with a straight or curly apostrophe, the English name, and both
        // structure-tool names.
        return clean.contains("outil d'arène") || clean.contains("outil d’arène")
                || clean.contains("arena tool")
                || clean.contains("outil de structure")
                || clean.contains("structure tool");
    }

    private static DialogueData createDefaultDialogue(NpcData npc) {
        DialogueData d = new DialogueData();
        DialogueData.DialogueNode node = new DialogueData.DialogueNode();
        node.id = "start";
        node.characterName = npc.displayName != null ? npc.displayName : npc.name;
        node.nodeType = "dialogue";
        node.dialogueLines = new java.util.ArrayList<>();
        node.dialogueLinesEn = new java.util.ArrayList<>();

        // If the defeat lookup throws, the trainer counts as undefeated and the battle choice is
        // offered.
        boolean defeated = false;
        try {
            defeated = ArenaManager.isTrainerDefeated(npc.id);
        } catch (Exception ignored) {
        }

        // Defeated trainers offer only a close choice. Otherwise a battle choice comes before the
        // close choice.
        if (defeated) {
            node.dialogueLines.add("Tu as été plus fort que moi ! Bien joué.");
            node.dialogueLinesEn.add("You were stronger than me! Well played.");
            DialogueData.Choice choiceClose = new DialogueData.Choice();
            choiceClose.id = "close_choice";
            choiceClose.text = "Fermer";
            choiceClose.textEn = "Close";
            choiceClose.action = "close";
            node.choices.add(choiceClose);
        } else {
            node.dialogueLines.add("Bonjour ! Prêt pour un combat ?");
            node.dialogueLinesEn.add("Hello! Ready for a battle?");

            DialogueData.Choice choiceBattle = new DialogueData.Choice();
            choiceBattle.id = "battle_choice";
            choiceBattle.text = "Au combat !";
            choiceBattle.textEn = "Battle!";
            choiceBattle.action = "battle";
            node.choices.add(choiceBattle);

            DialogueData.Choice choiceClose = new DialogueData.Choice();
            choiceClose.id = "close_choice";
            choiceClose.text = "Fermer";
            choiceClose.textEn = "Close";
            choiceClose.action = "close";
            node.choices.add(choiceClose);
        }
        // The result is a single-node dialogue whose one node has the id "start".
        d.nodes.add(node);
        return d;
    }

    private static boolean handleStructureTrainerInteraction(NpcData npc) {
        class_310 mc = class_310.method_1551();
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        ArenaQuestStep step = ArenaManager.activeBattleStepForNpc(
                npc == null ? null : npc.id);
        var policy = net.velneza.arena.StructureTrainerInteractionPolicy.resolve(
                npc, ArenaManager.activeArena, ArenaAttemptState.current.inProgress, step);
        // NON_STRUCTURE returns false so the caller can use its normal trainer handling. Every
        // other result is consumed here.
        if (policy == net.velneza.arena.StructureTrainerInteractionPolicy.Result.NON_STRUCTURE)
            return false;
        if (policy == net.velneza.arena.StructureTrainerInteractionPolicy.Result.OUTSIDE_ATTEMPT) {
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(en
                        ? "§e[Structure] This Trainer is active only during their trial."
                        : "§e[Structure] Ce Dresseur est actif uniquement pendant son épreuve."), true);
            return true;
        }
        if (policy == net.velneza.arena.StructureTrainerInteractionPolicy.Result.LOCKED_OR_DONE) {
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(en
                        ? "§e[Structure] This battle is locked or already completed."
                        : "§e[Structure] Ce combat est verrouillé ou déjà terminé."), true);
            return true;
        }

        // The default config stays in place when the text is blank, parses to null, or throws,
        // including a missing step.
        NpcBattleEngine.NpcTrainerConfig config = new NpcBattleEngine.NpcTrainerConfig();
        try {
            // Only the text before "|gives_item:" is parsed, so "<json>|gives_item:<item>" gives
            // the JSON part alone.
            String raw = String.valueOf(step.completionCondition == null ? "" : step.completionCondition).split("\\|gives_item:", 2)[0];
            config = net.velneza.arena.ArenaJson.GSON.fromJson(raw,
                    NpcBattleEngine.NpcTrainerConfig.class);
            if (config == null)
                config = new NpcBattleEngine.NpcTrainerConfig();
        } catch (Exception ignored) {
        }

        DialogueData dialogue = new DialogueData();
        DialogueData.DialogueNode node = new DialogueData.DialogueNode();
        node.id = "pre_battle";
        node.nodeType = "dialogue";
        String character = net.velneza.arena.StructureNpcIdentityClient.displayLabel(npc);
        node.characterName = character;
        node.characterNameEn = character;
        // Blank or missing texts in the config fall back to the built-in French and English lines.
        node.dialogueLines.add(safe(config.preBattleTextFr, "Bonjour ! Prêt pour le combat ?"));
        node.dialogueLinesEn.add(safe(config.preBattleTextEn, "Hello! Ready for battle?"));

        DialogueData.Choice battle = new DialogueData.Choice();
        battle.id = "battle_choice";
        battle.text = safe(config.preBattleActionFr, "Au combat !");
        battle.textEn = safe(config.preBattleActionEn, "Battle!");
        battle.action = "battle";
        node.choices.add(battle);

        DialogueData.Choice close = new DialogueData.Choice();
        close.id = "close_choice";
        close.text = "Fermer";
        close.textEn = "Close";
        close.action = "close";
        node.choices.add(close);

        dialogue.nodes.add(node);
        // Only the pre-battle dialogue is opened here; the battle itself waits for the player's
        // choice in that screen.
        mc.method_1507(new DialogueScreen(npc, dialogue));
        return true;
    }

    /**
     * Whitespace-only values count as missing, just like null.
     */
    private static String safe(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }
}
