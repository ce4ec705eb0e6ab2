/*
 * Shows a client-side menu for the arena or structure tool: the player picks one of the arenas
 * they own from the server list, sets its zones from two chosen corners, and opens the editors
 * that work on the chosen arena. The constructor checks the names of the held items once to decide
 * whether labels and chat messages speak of structures or arenas, and that flag changes only
 * wording. The chosen arena is kept in the static selectedArena, so it outlasts this screen, and
 * method_25426 rebuilds every button from it and from the corners in ArenaSelection. Server calls
 * go through asynchronous API clients, and each result is handed back with mc.execute before chat
 * or screens are touched. The static placeNpc and placeObject fill defaults on an NPC or world
 * object at the player's position, save it, and on success update the arena or open an editor.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.ArenaSelection;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.npc.AdminNpcEditScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRestClient;
import net.velneza.util.LanguageUtil;
import net.velneza.world.AdminWorldObjectEditScreen;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_746;

/**
 * Menu de l'outil d'arène / de structure.
 */
@Environment(EnvType.CLIENT)
public class ArenaToolMenuScreen extends class_437 {

    /**
     * Static, so the choice survives closing and reopening the menu; every arena-dependent button
     * is enabled only while it is non-null, and setZone writes new zones straight into this
     * object.
     */
    public static ArenaDefinition selectedArena = null;

    /**
     * Panel size in GUI pixels; method_25426 and method_25394 both center the panel with it, e.g.
     * a 640×480 scaled window gives a top-left corner of (320-160, 240-135) = (160, 105).
     */
    private static final int PANEL_W = 320;
    private static final int PANEL_H = 270;

    /**
     * Filled in openArenaSelection with only the arenas this player owns; the selection callback
     * looks the chosen id up here.
     */
    private List<ArenaDefinition> myArenas = new ArrayList<>();
    /**
     * Set once in the constructor; it picks between structure and arena wording in labels, titles
     * and chat but does not change what any action does.
     */
    private boolean isStructureTool = false;

    public ArenaToolMenuScreen() {
        super(class_2561.method_43470("Menu de l'Outil de Structure"));

        // With no player present the flag stays false and the arena wording is used.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            class_1799 mainHand = mc.field_1724.method_6047();
            class_1799 offHand = mc.field_1724.method_6079();
            
            String mainName = !mainHand.method_7960() ? mainHand.method_7964().getString() : "";
            String offName = !offHand.method_7960() ? offHand.method_7964().getString() : "";
            
            // Strips § formatting codes (the § and the character after it) before matching, e.g. a
            // name of "§6Outil de Structure" becomes "outil de structure"; a match in either hand,
            // in French or English, turns the flag on.
            String cleanMain = mainName.replaceAll("§.", "").trim().toLowerCase();
            String cleanOff = offName.replaceAll("§.", "").trim().toLowerCase();
            
            if ((cleanMain.contains("outil de structure") || cleanMain.contains("structure tool")) ||
                (cleanOff.contains("outil de structure") || cleanOff.contains("structure tool"))) {
                this.isStructureTool = true;
            }
        }
    }

    @Override
    protected void method_25426() {
        // Clears the existing widgets first, because the selection callback calls method_25426
        // again and would otherwise add a second set of buttons on top of the old ones.
        this.method_37067();
        // Same centering as in method_25394, so buttons line up with the drawn panel: two 130-wide
        // columns at px+20 and px+170 leave 20-pixel margins in the 320-wide panel.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();
        class_310 mc = class_310.method_1551();

        String selectLabel = isEn ? (isStructureTool ? "Select Structure" : "Select Arena") : (isStructureTool ? "Choisir la Structure" : "Choisir l'Arène");
        this.method_37063(new ArenaModernButton(px + 20, py + 45, 130, 20, class_2561.method_43470(selectLabel),
                btn -> openArenaSelection(), 0));

        ArenaModernButton dashBtn = new ArenaModernButton(px + 170, py + 45, 130, 20,
                class_2561.method_43470(isEn ? "Dashboard" : "Tableau de Bord"), btn -> {
            // The handler checks selectedArena again at click time rather than relying only on the
            // enabled state set below.
            if (selectedArena != null) {
                mc.method_1507(new ArenaMasterDashboardScreen(selectedArena));
            }
        }, 0);
        // Enabled state is computed only when widgets are built; it is refreshed when method_25426
        // runs again after a selection.
        dashBtn.field_22763 = selectedArena != null;
        this.method_37063(dashBtn);

        // Les boutons de zone exigent une arène sélectionnée et les deux coins définis
        String zoneLabel = isEn ? (isStructureTool ? "Set Structure Zone" : "Set Arena Zone") : (isStructureTool ? "Définir Zone Structure" : "Définir Zone Arène");
        ArenaModernButton zoneBtn = new ArenaModernButton(px + 20, py + 80, 130, 20, class_2561.method_43470(zoneLabel),
                btn -> setZone(false), 2);
        // Both zone buttons need an arena and both corners; with either corner missing they stay
        // disabled, and setZone would return early anyway.
        zoneBtn.field_22763 = selectedArena != null && ArenaSelection.cornerA != null && ArenaSelection.cornerB != null;
        this.method_37063(zoneBtn);

        ArenaModernButton specBtn = new ArenaModernButton(px + 170, py + 80, 130, 20,
                class_2561.method_43470(isEn ? "Set Spectator Zone" : "Définir Zone Spectateurs"),
                btn -> setZone(true), 2);
        specBtn.field_22763 = selectedArena != null && ArenaSelection.cornerA != null && ArenaSelection.cornerB != null;
        this.method_37063(specBtn);

        ArenaModernButton libBtn = new ArenaModernButton(px + 20, py + 115, 130, 20,
                class_2561.method_43470(isEn ? "📚 Library" : "📚 Bibliothèque"), btn -> {
            if (selectedArena != null) {
                mc.method_1507(new ArenaLibraryScreen(this, selectedArena));
            }
        }, 2);
        libBtn.field_22763 = selectedArena != null;
        this.method_37063(libBtn);

        ArenaModernButton graphBtn = new ArenaModernButton(px + 170, py + 115, 130, 20,
                class_2561.method_43470(isEn ? "🗺 Quest Graph" : "🗺 Graphe d'Épreuve"), btn -> {
            if (selectedArena != null) {
                mc.method_1507(new ArenaQuestGraphScreen(selectedArena, this));
            }
        }, 2);
        graphBtn.field_22763 = selectedArena != null;
        this.method_37063(graphBtn);

        // Full-width rows span px+20 to px+300, matching the outer edges of the two-column rows
        // above.
        ArenaModernButton entitiesBtn = new ArenaModernButton(px + 20, py + 150, 280, 20,
                class_2561.method_43470(isEn ? "📋 Entities & Objects" : "📋 Entités & Artefacts"), btn -> {
            if (selectedArena != null) {
                mc.method_1507(new ArenaEntitiesListScreen(this, selectedArena));
            }
        }, 2);
        entitiesBtn.field_22763 = selectedArena != null;
        this.method_37063(entitiesBtn);

        ArenaModernButton zoneMgrBtn = new ArenaModernButton(px + 20, py + 185, 280, 20,
                class_2561.method_43470(isEn ? "🗺 Zone & Warp Manager" : "🗺 Gestion de Zones & Warp"), btn -> {
            if (selectedArena != null) {
                mc.method_1507(new ArenaZoneManagerScreen(this, selectedArena));
            }
        }, 2);
        zoneMgrBtn.field_22763 = selectedArena != null;
        this.method_37063(zoneMgrBtn);

        // Close button in the top-right corner, from px+295 to px+310, ten pixels inside the panel
        // edge; it calls method_25419 to close the screen.
        this.method_37063(new ArenaModernButton(px + PANEL_W - 25, py + 10, 15, 15, class_2561.method_43470("×"),
                btn -> this.method_25419(), 1));
    }

    /**
     * Fetches all arenas, keeps those owned by the player, sorts them and opens a selection list;
     * picking an entry sets selectedArena and rebuilds the buttons. Does nothing without a player.
     */
    private void openArenaSelection() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        boolean isEn = LanguageUtil.isEnglish();
        // The progress message is always French; isEn is only used for the selection title later.
        mc.field_1724.method_7353(class_2561.method_43470(isStructureTool ? "§e⌛ Récupération de vos structures..." : "§e⌛ Récupération de vos arènes..."), false);

        String username = mc.field_1724.method_7334().getName();
        // Both ids are compared without dashes and in lower case, so an owner id stored with or
        // without dashes or capitals still matches; the offline id is the name-based UUID built
        // from "OfflinePlayer:" plus the username, so arenas owned under either an online or an
        // offline-mode id are found.
        String onlineUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        String offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toLowerCase();

        // The callback may run off the client thread; only the filtering happens here, and
        // everything that touches chat or screens goes through mc.execute.
        VelneZaMod.getArenaApiClient().fetchArenas().thenAccept(list -> {
            // Filtre des arènes dont l'utilisateur est propriétaire (UUID en ligne ou hors-ligne)
            this.myArenas = list.stream()
                    .filter(a -> {
                        // Arenas without an owner are never listed.
                        if (a.ownerUUID == null) return false;
                        String ownerUuidClean = a.ownerUUID.toString().replace("-", "").toLowerCase();
                        return ownerUuidClean.equals(onlineUuid) || ownerUuidClean.equals(offlineUuid);
                    })
                    .collect(Collectors.toList());

            mc.execute(() -> {
                // With no owned arenas only a chat hint is shown and no selection screen opens, so
                // selectedArena keeps its previous value.
                if (this.myArenas.isEmpty()) {
                    mc.field_1724.method_7353(class_2561.method_43470(isStructureTool ? "§cVous ne possédez aucune structure. Créez-en une d'abord avec /velneza structure create <nom>." : "§cVous ne possédez aucune arène. Créez-en une d'abord avec /velneza arena create <nom>."), false);
                    return;
                }
                // Tri par groupe puis par nom :
                // 0. Structures standard actives
                // 1. Arènes actives (badge ou nom contenant "arène")
                // 2. Inactives
                List<ArenaDefinition> sortedArenas = this.myArenas.stream()
                        .sorted((a, b) -> {
                            // Example: an inactive arena is group 2 whatever its badge; an active
                            // one with badgeId 3, or named "Arene du Feu", is group 1; an active
                            // "Camp Forestier" with no badge is group 0. Ties break on
                            // case-insensitive name, so active standard structures are listed
                            // first.
                            int aGroup = !a.active ? 2 : (((a.badgeId != null && a.badgeId > 0) || a.name.toLowerCase().contains("arène") || a.name.toLowerCase().contains("arene")) ? 1 : 0);
                            int bGroup = !b.active ? 2 : (((b.badgeId != null && b.badgeId > 0) || b.name.toLowerCase().contains("arène") || b.name.toLowerCase().contains("arene")) ? 1 : 0);
                            if (aGroup != bGroup) {
                                return Integer.compare(aGroup, bGroup);
                            }
                            return a.name.compareToIgnoreCase(b.name);
                        })
                        .collect(Collectors.toList());

                List<LibrarySelectionScreen.SelectionItem> selectionItems = sortedArenas.stream()
                        .map(a -> {
                            // The published tag applies only to active arenas, so an inactive
                            // published arena still shows INACTIF.
                            String nameSuffix = a.active ? (a.published ? " §8[§a§lPUBLIÉ§8]" : " §8[§e§lACTIF§8]") : " §8[§c§lINACTIF§8]";
                            String displayName = a.name + nameSuffix;
                            // This is the same arena test as the sort above. Change both
                            // together, or the labels will disagree with the grouping.
                            boolean isArena = (a.badgeId != null && a.badgeId > 0) || a.name.toLowerCase().contains("arène") || a.name.toLowerCase().contains("arene");
                            String structType = isArena ? "§6Structure Arène" : "§bStructure Standard";
                            String desc = structType + " §7| Type: " + a.pokemonType;
                            // The arena id string is the item key; the callback below matches it
                            // back against myArenas.
                            return new LibrarySelectionScreen.SelectionItem(a.arenaId.toString(), displayName, desc);
                        })
                        .collect(Collectors.toList());

                String selectTitle = isEn ? (isStructureTool ? "Select Structure" : "Select Arena") : (isStructureTool ? "Sélectionner une Structure" : "Sélectionner une Arène");
                // If no arena matches the returned id, selectedArena is left as it was; either way
                // method_25426 then rebuilds the buttons so their enabled state follows the
                // selection.
                mc.method_1507(new AdminSelectionScreen(this, selectTitle, selectionItems, selectedId -> {
                    for (ArenaDefinition a : this.myArenas) {
                        if (a.arenaId.toString().equals(selectedId)) {
                            selectedArena = a;
                            break;
                        }
                    }
                    this.method_25426();
                }));
            });
        }).exceptionally(ex -> {
            // A failed fetch only posts a chat message; myArenas and selectedArena are left
            // untouched.
            mc.execute(() -> mc.field_1724.method_7353(class_2561.method_43470(isStructureTool ? "§c✕ Erreur lors de la récupération des structures." : "§c✕ Erreur lors de la récupération des arènes."), false));
            return null;
        });
    }

    /**
     * Writes a box built from the two corners into selectedArena, then saves the whole arena. The
     * local change stays in place even when the save reports failure.
     */
    private void setZone(boolean spectator) {
        // Same preconditions as the enabled state of the zone buttons.
        if (selectedArena == null || ArenaSelection.cornerA == null || ArenaSelection.cornerB == null) return;
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return;

        ArenaDefinition.BoundingBox box = new ArenaDefinition.BoundingBox();
        // The box takes the dimension the player is in now, not where the corners were picked.
        box.dimension = player.method_37908().method_27983().method_29177().toString();
        // Corners are copied as picked, without sorting, so x1 can exceed x2; e.g. cornerA (10,
        // 64, -5) and cornerB (2, 70, 3) give x1=10 and x2=2.
        box.x1 = ArenaSelection.cornerA.method_10263();
        box.y1 = ArenaSelection.cornerA.method_10264();
        box.z1 = ArenaSelection.cornerA.method_10260();
        box.x2 = ArenaSelection.cornerB.method_10263();
        box.y2 = ArenaSelection.cornerB.method_10264();
        box.z2 = ArenaSelection.cornerB.method_10260();

        if (spectator) {
            selectedArena.spectatorZone = box;
            player.method_7353(class_2561.method_43470(isStructureTool ? "§a[Outil de Structure] Zone spectateur mise à jour localement !" : "§a[Outil d'Arène] Zone spectateur mise à jour localement !"), false);
        } else {
            selectedArena.zone = box;
            player.method_7353(class_2561.method_43470(isStructureTool ? "§a[Outil de Structure] Zone de structure mise à jour localement !" : "§a[Outil d'Arène] Zone d'arène mise à jour localement !"), false);
        }

        player.method_7353(class_2561.method_43470(isStructureTool ? "§e⌛ Sauvegarde de la structure..." : "§e⌛ Sauvegarde de l'arène..."), false);

        // The result is handled on the client thread through mc.execute; a false result posts the
        // error message.
        VelneZaMod.getArenaApiClient().saveArena(selectedArena).thenAccept(success -> {
            mc.execute(() -> {
                if (success) {
                    player.method_7353(class_2561.method_43470(isStructureTool ? "§a✓ Zone de structure enregistrée avec succès sur le serveur !" : "§a✓ Zone d'arène enregistrée avec succès sur le serveur !"), false);
                } else {
                    player.method_7353(class_2561.method_43470(isStructureTool ? "§c✕ Erreur lors de la sauvegarde de la zone de structure sur le serveur." : "§c✕ Erreur lors de la sauvegarde de la zone d'arène sur le serveur."), false);
                }
            });
        });
    }

    // --- ACTIONS STATIQUES DE PLACEMENT ---
    public static void placeNpc(ArenaDefinition arena, String role, NpcData customNpc, class_437 parentScreen) {
        // Fills missing fields on customNpc, or on a new NPC when it is null, then saves it.
        // Nothing happens without an arena or a player.
        if (arena == null) return;
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return;

        // Only null or empty fields are filled below, so values already set on customNpc are kept;
        // placed and isActive are the exception and are always forced to true.
        NpcData npc = customNpc != null ? customNpc : new NpcData("");
        // Si l'ID n'est pas renseigné (ou est vide), on force sa génération automatique unique au placement
        if (npc.id == null || npc.id.isEmpty()) {
            // Receptionist and master ids depend only on the arena id, so a second placement for
            // the same arena produces the same id; trainer and other roles add the current time in
            // milliseconds, e.g. "trainer_<arenaId>_<millis>", so each of those placements gets
            // its own id.
            if ("receptionist".equals(role)) {
                npc.id = "receptionist_" + arena.arenaId;
            } else if ("trainer".equals(role)) {
                npc.id = "trainer_" + arena.arenaId + "_" + System.currentTimeMillis();
            } else if ("master".equals(role)) {
                npc.id = "master_" + arena.arenaId;
            } else {
                npc.id = "custom_" + arena.arenaId + "_" + System.currentTimeMillis();
            }
        }
        if (npc.name == null || npc.name.isEmpty()) {
            // Any role other than the three named ones, including null, takes the custom defaults
            // for id, name, skin and interaction type.
            npc.name = "receptionist".equals(role) ? "Réceptionniste" : "trainer".equals(role) ? "Dresseur d'Arène" : "master".equals(role) ? "Maître d'Arène" : "PNJ Custom";
        }
        if (npc.displayName == null || npc.displayName.isEmpty()) {
            npc.displayName = npc.name;
        }

        // Position joueur actuelle
        if (npc.dimension == null) {
            // Position and facing come from the player only when dimension is unset; an NPC that
            // already has a dimension keeps its stored coordinates.
            npc.dimension = player.method_37908().method_27983().method_29177().toString();
            npc.x = player.method_23317();
            npc.y = player.method_23318();
            npc.z = player.method_23321();
            npc.yaw = player.method_36454();
            npc.pitch = player.method_36455();
        }
        npc.placed = true;
        npc.isActive = true;
        
        // Skin par défaut selon le rôle
        if (npc.skinMode == null) {
            npc.skinMode = "player";
            npc.playerName = "receptionist".equals(role) ? "Nurse_Joy" : "trainer".equals(role) ? "Blue" : "master".equals(role) ? "Red" : "Steve";
        }

        if (npc.interactionType == null) {
            npc.interactionType = "receptionist".equals(role) ? "arena_receptionist" : "trainer".equals(role) ? "arena_trainer" : "master".equals(role) ? "arena_master" : "none";
        }
        if (npc.interactionTarget == null) {
            // Only the exact role "custom" gets an empty target; every other role, including an
            // unrecognised one, is tied to this arena's id.
            npc.interactionTarget = "custom".equals(role) ? "" : arena.arenaId.toString();
        }

        player.method_7353(class_2561.method_43470("§e⌛ Enregistrement du PNJ " + npc.displayName + "..."), false);

        NpcRestClient rest = VelneZaMod.getNpcRestClient();
        // Without a REST client the NPC is not saved and only an error message is shown.
        if (rest != null) {
            rest.saveNpc(npc).thenAccept(res -> {
                mc.execute(() -> {
                    // A response counts as success when it exists and has no "error" key; the NPC
                    // is added to the cache only then, so a failed save leaves the cache
                    // unchanged.
                    if (res != null && !res.has("error")) {
                        // Ajouter instantanément dans le cache local pour un rendu immédiat
                        NpcCache.put(npc);
                        player.method_7353(class_2561.method_43470("§a✓ PNJ '" + npc.displayName + "' placé et sauvegardé avec succès !"), false);

                        // Lier automatiquement une étape de combat à l'arène pour un dresseur
                        if ("trainer".equals(role)) {
                            // The step stores the NPC id as its target and a default
                            // NpcTrainerConfig serialized with Gson as its completion condition;
                            // it is appended to arena.questSteps before the save, so it stays in
                            // the local arena even if that second save fails.
                            ArenaQuestStep newStep = new ArenaQuestStep();
                            newStep.stepId = UUID.randomUUID();
                            newStep.type = "TRAINER_BATTLE";
                            newStep.label = "Vaincre le dresseur " + npc.displayName;
                            newStep.targetNpcId = npc.id;

                            NpcBattleEngine.NpcTrainerConfig emptyConf = new NpcBattleEngine.NpcTrainerConfig();
                            newStep.completionCondition = new Gson().toJson(emptyConf);
                            arena.questSteps.add(newStep);

                            VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                                mc.execute(() -> {
                                    if (success) player.method_7353(class_2561.method_43470("§a✓ Étape de combat liée automatiquement à l'arène !"), false);
                                    else player.method_7353(class_2561.method_43470("§c✕ Erreur lors de la liaison de l'étape de combat."), false);
                                });
                            });
                        }

                        // Rouvrir l'éditeur complet si c'était un PNJ custom
                        if ("custom".equals(role) && parentScreen != null) {
                            // Only the custom role with a parent screen opens the editor; the
                            // other roles stay on the current screen after saving.
                            mc.method_1507(new AdminNpcEditScreen(parentScreen, npc, false, arena));
                        }
                    } else {
                        // Falls back to a generic message when the response is null or carries no
                        // error text.
                        String errMsg = (res != null && res.has("error")) ? res.get("error").getAsString() : "Erreur lors du placement du PNJ.";
                        player.method_7353(class_2561.method_43470("§c✕ " + errMsg), false);
                    }
                });
            }).exceptionally(ex -> {
                mc.execute(() -> player.method_7353(class_2561.method_43470("§c✕ Erreur serveur lors du placement du PNJ."), false));
                return null;
            });
        } else {
            player.method_7353(class_2561.method_43470("§c✕ Erreur: Client REST PNJ indisponible."), false);
        }
    }

    /**
     * Follows the same steps as placeNpc for a world object: fill defaults, take the position,
     * save, then open the editor on a copy built with the id the server returns. Nothing happens
     * without an arena or a player.
     */
    public static void placeObject(ArenaDefinition arena, WorldObjectData customObj, class_437 parentScreen) {
        if (arena == null) return;
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) return;

        WorldObjectData obj = customObj != null ? customObj : new WorldObjectData("0");
        
        // Unicité et liaison forte : inclure l'ID persistant de l'arène dans l'ID textuel
        String arenaIdClean = arena.arenaId.toString().toLowerCase().replace("-", "");
        if (obj.objectId == null || obj.objectId.isEmpty()) {
            obj.objectId = "button_" + arenaIdClean + "_" + System.currentTimeMillis();
        }
        if (obj.name == null || obj.name.isEmpty()) obj.name = "Bouton d'Arène";
        if (obj.displayName == null || obj.displayName.isEmpty()) obj.displayName = obj.name;

        if (obj.type == null) obj.type = "head";
        if (obj.subType == null) obj.subType = "player";
        if (obj.playerName == null || obj.playerName.isEmpty()) obj.playerName = "Redstone_Block";
        if (obj.playerUuid == null) obj.playerUuid = "";
        if (obj.skinUrl == null) obj.skinUrl = "";
        if (obj.placement == null) obj.placement = WorldObjectData.Placement.FLOOR;

        // Only yaw is taken from the player's facing here, together with the position and
        // dimension.
        if (obj.dimension == null) {
            obj.dimension = player.method_37908().method_27983().method_29177().toString();
            obj.x = player.method_23317();
            obj.y = player.method_23318();
            obj.z = player.method_23321();
            obj.yaw = player.method_36454();
        }
        obj.placed = true;
        obj.isActive = true;

        // Unlike the fields above, instanceType is always overwritten with the arena id, even on a
        // customObj that already had one.
        if (obj.interactionType == null) obj.interactionType = "none";
        if (obj.interactionTarget == null) obj.interactionTarget = "";

        // Reste strictement lié à cette arène
        obj.instanceType = arena.arenaId.toString();

        player.method_7353(class_2561.method_43470("§e⌛ Enregistrement de l'objet " + obj.displayName + "..."), false);

        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.saveObject(obj).thenAccept(res -> {
                mc.execute(() -> {
                    // Success here needs an explicit "success": true in the response, a stricter
                    // test than the check for an absent "error" key in placeNpc.
                    if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                        // Récupérer l'identifiant généré par le serveur
                        String generatedId = res.get("id").getAsString();
                        
                        // Construire un objet WorldObjectData final avec cet identifiant
                        WorldObjectData finalObj = new WorldObjectData(generatedId);
                        // The server id only goes into the constructor; every field set above is
                        // copied across, and the server's "skin_url" replaces the local skinUrl
                        // when it is present.
                        finalObj.objectId = obj.objectId;
                        finalObj.name = obj.name;
                        finalObj.displayName = obj.displayName;
                        finalObj.type = obj.type;
                        finalObj.subType = obj.subType;
                        finalObj.playerName = obj.playerName;
                        finalObj.playerUuid = obj.playerUuid;
                        finalObj.skinUrl = res.has("skin_url") ? res.get("skin_url").getAsString() : obj.skinUrl;
                        finalObj.placement = obj.placement;
                        finalObj.dimension = obj.dimension;
                        finalObj.x = obj.x;
                        finalObj.y = obj.y;
                        finalObj.z = obj.z;
                        finalObj.yaw = obj.yaw;
                        finalObj.placed = obj.placed;
                        finalObj.isActive = obj.isActive;
                        finalObj.interactionType = obj.interactionType;
                        finalObj.interactionTarget = obj.interactionTarget;
                        finalObj.instanceType = obj.instanceType;

                        player.method_7353(class_2561.method_43470("§a✓ Objet placé et sauvegardé avec succès !"), false);

                        // Ouvrir l'éditeur d'objet complet avec l'objet sauvegardé
                        if (parentScreen != null) {
                            // Without a parent screen the object is still saved, but no editor
                            // opens.
                            mc.method_1507(new AdminWorldObjectEditScreen(parentScreen, finalObj, false));
                        }
                    } else {
                        String errMsg = (res != null && res.has("error")) ? res.get("error").getAsString() : "Erreur lors du placement de l'objet.";
                        player.method_7353(class_2561.method_43470("§c✕ " + errMsg), false);
                    }
                });
            }).exceptionally(ex -> {
                mc.execute(() -> player.method_7353(class_2561.method_43470("§c✕ Erreur serveur lors du placement de l'objet."), false));
                return null;
            });
        } else {
            player.method_7353(class_2561.method_43470("§c✕ Erreur: Client REST WorldObject indisponible."), false);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Calls the inherited background directly; the empty override of method_25420 below does
        // not affect this explicit super call.
        super.method_25420(ctx, mx, my, delta); // Fond assombri global
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // Panneau central épuré
        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);

        // Header centered on cx; the color -1 is opaque white as an ARGB int.
        String headerTitle = isStructureTool ? "§6§lOUTIL DE CONSTR. DE STRUCTURE" : "§6§lOUTIL DE CONSTR. D'ARÈNE";
        ctx.method_25300(this.field_22793, headerTitle, cx, py + 15, -1);

        // Affichage propre de l'arène sélectionnée
        String arenaLabel = selectedArena != null ? "§a" + selectedArena.name : "§c§oAucune sélectionnée";
        String prefixLabel = isStructureTool ? "Structure : " : "Arène : ";
        // Drawn at py+32, just above the first button row at py+45.
        ctx.method_51433(this.field_22793, prefixLabel + arenaLabel, px + 20, py + 32, -1, false);

        // Corner lines are drawn at py+72, right above the zone buttons at py+80 that use these
        // corners.
        String posA = ArenaSelection.cornerA != null 
                ? String.format("%d, %d, %d", ArenaSelection.cornerA.method_10263(), ArenaSelection.cornerA.method_10264(), ArenaSelection.cornerA.method_10260()) 
                : "§cNon défini";
        String posB = ArenaSelection.cornerB != null 
                ? String.format("%d, %d, %d", ArenaSelection.cornerB.method_10263(), ArenaSelection.cornerB.method_10264(), ArenaSelection.cornerB.method_10260()) 
                : "§cNon défini";
                
        ctx.method_51433(this.field_22793, "Coin A : §7" + posA, px + 20, py + 72, -1, false);
        ctx.method_51433(this.field_22793, "Coin B : §7" + posB, px + 170, py + 72, -1, false);

        // Séparateur
        LeagueUI.divider(ctx, px + 15, py + 112, PANEL_W - 30, 1.0f);

        // Widgets are drawn last, so the buttons appear on top of the panel and text.
        super.method_25394(ctx, mx, my, delta); // Rendu des widgets
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Pas de flou vanilla
    }

    /**
     * Returning false keeps the game running, not paused, while this menu is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
