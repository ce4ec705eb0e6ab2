/*
 * Runs a client-side course edit mode. Entering saves the player's position, orientation, ground
 * state and flight abilities, switches on noclip and client flight, and sends a fixed anchor
 * position to the server. Leaving restores those values, teleports back and posts a clickable
 * save, discard and menu prompt. While active, postTickNetwork records the camera position at the
 * end of each tick, and the next tickNetwork compares against it to adopt imposed moves as the new
 * anchor and to resend the anchor every 20 ticks. All state is static and shared by every call;
 * resetOnDisconnect clears it. A three-tool sneak-scroll index, a closest-ring ping over the
 * shared ring list and a right-anchored HUD panel read that same state.
 */
package net.velneza.parcours;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.VelneZaMod;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.client.debug.EntityLookManager;
import net.velneza.pokekart.PokeKartEditSession;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5250;
import net.minecraft.class_746;

/**
 * Mode édition de parcours.
 *
 * Le joueur se déplace en caméra libre (noclip + vol client) tandis que le serveur continue de
 * recevoir une position d'ancre fixe : la position de départ, renvoyée périodiquement. À la
 * sortie du mode, le joueur est replacé à cette position et les capacités de vol sont restaurées.
 */
public class ParcoursEditMode {
    // Tous les 20 ticks, on renvoie la position d'ancre au serveur.
    private static final int HEARTBEAT_INTERVAL = 20;

    /**
     * tickNetwork, postTickNetwork, the scroll handler and renderHud do nothing while this is
     * false, so the remaining fields only matter while it is true.
     */
    private static boolean active = false;
    /**
     * Anchor position: captured on entry, replaced by tickNetwork when an imposed move is
     * detected, and sent to the server. While it is null, sendAnchorPacket and tickNetwork send
     * nothing.
     */
    private static class_243 originalPos = null;
    /**
     * Look angles and ground flag belong to the anchor: the entry and exit packets carry all
     * three, while heartbeats carry only the ground flag.
     */
    private static float originalYaw = 0;
    private static float originalPitch = 0;
    private static boolean originalOnGround = true;
    /**
     * Entry forces both flight abilities to true, so their prior values are kept here and written
     * back on exit.
     */
    private static boolean originalAllowFlying = false;
    private static boolean originalFlying = false;
    /**
     * Radius shown in the HUD, defaulting to 3.0; the setter stores any value without a bounds
     * check.
     */
    private static float currentRadius = 3.0f;
    /**
     * Ticks since the last anchor send. It is reset to 0 on entry, on exit and whenever the anchor
     * moves, so the next heartbeat always comes a full interval later.
     */
    private static int heartbeatTicks = 0;
    // Position au post-tick précédent : sert à détecter un déplacement imposé entre deux ticks
    // (par exemple une téléportation serveur).
    private static class_243 lastFreecamPos = null;

    /**
     * Limits logNetworkError to one log line. The flag is cleared on each entry and on disconnect.
     */
    private static boolean networkErrorLogged = false;

    public static boolean isActive() {
        return active;
    }

    public static float getCurrentRadius() {
        return currentRadius;
    }

    public static void setCurrentRadius(float r) {
        currentRadius = r;
    }

    /**
     * Returns the new active state: true after entering, false when entry is refused or after
     * exiting. A refused entry changes no state.
     */
    public static boolean toggle(class_746 player) {
        if (!active) {
            if (StructureEditMode.isActive()) {
                player.method_7353(class_2561.method_43470("§c[Parcours] Quittez d'abord l'éditeur monde Structure."), false);
                return false;
            }
            // Exclusif avec le freecam générique : on le coupe d'abord.
            if (EntityLookManager.isFreecamActive()) {
                // Runs before any of the captures below, so they read the player once the generic
                // freecam is off.
                EntityLookManager.disableFreecam(false);
            }
            active = true;
            originalPos = player.method_19538();
            originalYaw = player.method_36454();
            originalPitch = player.method_36455();
            originalOnGround = player.method_24828();
            // Sauvegarde du vol avant de passer allowFlying à true
            originalAllowFlying = player.method_31549().field_7478;
            originalFlying = player.method_31549().field_7479;
            heartbeatTicks = 0;
            networkErrorLogged = false;
            // Seeding this with the anchor lets the first tickNetwork compare against the entry
            // position instead of skipping the move check.
            lastFreecamPos = originalPos;

            // Position d'ancre envoyée au serveur
            sendAnchorPacket(player);

            // Caméra libre : noclip et vol client
            player.field_5960 = true;
            player.method_31549().field_7478 = true;
            player.method_31549().field_7479 = true;
            player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ?
                    "§a[Parcours] Edit Mode Enabled! Left-Click = Add Ring, Right-Click = Config Radius, Middle-Click = Delete Last. Re-run command to exit." :
                    "§a[Parcours] Mode Édition Activé ! Clic Gauche = Placer Anneau, Clic Droit = Config Rayon, Clic Molette = Supprimer Dernier. Re-tapez la commande pour quitter."), false);
            return true;
        } else {
            // Désactivation
            active = false;

            // Restauration des attributs
            player.field_5960 = false;
            player.method_31549().field_7478 = originalAllowFlying;
            player.method_31549().field_7479 = originalFlying;

            // Retour au point de départ sans vitesse résiduelle, puis ancre renvoyée au serveur.
            if (originalPos != null) {
                player.method_18800(0, 0, 0);
                player.method_5808(originalPos.field_1352, originalPos.field_1351, originalPos.field_1350,
                        originalYaw, originalPitch);
                player.method_24830(originalOnGround);
                sendAnchorPacket(player);
            }

            // networkErrorLogged is left as is here; the next entry resets it.
            lastFreecamPos = null;
            heartbeatTicks = 0;

            player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ?
                    "§e[Parcours] Edit Mode Disabled. Teleported back." :
                    "§e[Parcours] Mode Édition Désactivé. Téléporté au point de départ."), false);
            // Message de confirmation de sauvegarde
            boolean pokeKart = PokeKartEditSession.isActive();
            class_5250 msg = class_2561.method_43470(LanguageUtil.isEnglish() ?
                    "§6[Parcours] Would you like to save changes? " :
                    "§6[Parcours] Voulez-vous sauvegarder les modifications ? ");
                    
            // Each button's style attaches a /velneza command string to click and a short hover
            // text, so the player picks an action directly from chat.
            class_5250 saveBtn = class_2561.method_43470(LanguageUtil.isEnglish() ? "§a§l[SAVE]" : "§a§l[SAUVEGARDER]")
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin parcours save"))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(LanguageUtil.isEnglish() ? "Save the course" : "Sauvegarder le parcours"))));
            
            class_5250 discardBtn = class_2561.method_43470(LanguageUtil.isEnglish() ? " §c§l[DISCARD]" : " §c§l[ANNULER]")
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin parcours edit-mode-discard"))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(LanguageUtil.isEnglish() ? "Discard modifications" : "Annuler les modifications"))));

            class_5250 menuBtn = class_2561.method_43470(LanguageUtil.isEnglish() ? " §b§l[MENU]" : (pokeKart ? " §b§l[MENU POKEKART]" : " §b§l[MENU PARCOURS]"))
                .method_27694(s -> s.method_10958(new class_2558(class_2558.class_2559.field_11750, pokeKart ? "/velneza admin parcours pokekart" : "/velneza admin parcours menu"))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(LanguageUtil.isEnglish() ? "Open Parcours Menu" : "Ouvrir le Menu Parcours"))));
                    
            // Buttons are appended in the order save, discard, menu and sent as a single chat
            // line.
            msg.method_10852(saveBtn).method_10852(discardBtn).method_10852(menuBtn);
            player.method_7353(msg, false);
            return false;
        }
    }

    /** Envoie la position d'ancre du joueur au serveur (position, orientation, au sol). */
    private static void sendAnchorPacket(class_746 player) {
        // Without a captured anchor there is nothing meaningful to send.
        if (originalPos == null) return;
        try {
            // Any Throwable is caught so a send failure never propagates to the toggle or tick
            // caller; only the first failure is logged.
            player.field_3944.method_52787(new class_2828.class_2830(
                    originalPos.field_1352, originalPos.field_1351, originalPos.field_1350,
                    originalYaw, originalPitch, originalOnGround
            ));
        } catch (Throwable t) {
            logNetworkError("echec de l'envoi du paquet d'ancre", t);
        }
    }

    private static void logNetworkError(String what, Throwable t) {
        // Once the flag is set, later failures are dropped silently until entry or disconnect
        // clears it.
        if (networkErrorLogged) return;
        networkErrorLogged = true;
        VelneZaMod.LOGGER.error(
                "[Parcours] Mode edition : {} ({}). Messages suivants supprimes.", what, t.toString());
    }

    /**
     * Tick réseau du mode édition : renvoie périodiquement la position d'ancre au serveur.
     * Les erreurs réseau sont journalisées une seule fois et n'interrompent pas le tick client.
     */
    public static void tickNetwork(class_746 player) {
        if (!active || originalPos == null) return;

        // Si la position a changé depuis le post-tick précédent (déplacement imposé hors du tick
        // client), l'ancre adopte cette nouvelle position et la caméra est ramenée à sa position
        // précédente.
        if (lastFreecamPos != null) {
            class_243 current = player.method_19538();
            // The identity test skips the distance check when the same position object is still
            // held. The 1.0E-4 threshold ignores negligible drift. For example, a move from y=64.0
            // to y=70.0 passes: the anchor becomes y=70.0 with the current look and ground flag.
            if (current != lastFreecamPos && current.method_1025(lastFreecamPos) > 1.0E-4) {
                originalPos = current;
                originalYaw = player.method_36454();
                originalPitch = player.method_36455();
                originalOnGround = player.method_24828();
                // The camera goes back to where it stood at the previous post-tick with zero
                // velocity. The counter reset delays the next heartbeat by a full interval from
                // this new anchor.
                player.method_18800(0, 0, 0);
                player.method_33574(lastFreecamPos);
                heartbeatTicks = 0;
            }
        }

        // Pre-increment counts 1 to 20, so with the counter at 0 after entry, the first heartbeat
        // goes out on the 20th call.
        if (++heartbeatTicks >= HEARTBEAT_INTERVAL) {
            heartbeatTicks = 0;
            try {
                // Heartbeat carries only position and ground flag, so server-side look stays as
                // last sent by the full anchor packet.
                player.field_3944.method_52787(new class_2828.class_2829(
                        originalPos.field_1352, originalPos.field_1351, originalPos.field_1350, originalOnGround
                ));
            } catch (Throwable t) {
                logNetworkError("echec du battement de coeur reseau", t);
            }
        }
    }

    /**
     * En fin de tick client : mémorise la position, comparée au tick suivant pour détecter un
     * déplacement imposé.
     */
    public static void postTickNetwork(class_746 player) {
        if (!active) return;
        // Must run after the client's own movement, so the next tickNetwork comparison only sees
        // moves applied between ticks.
        lastFreecamPos = player.method_19538();
    }

    /** Réinitialise l'état du mode édition à la déconnexion. */
    public static void resetOnDisconnect() {
        // Only static state is cleared: noclip, flight abilities and position are not restored,
        // and sneakToolMode and currentRadius keep their values.
        active = false;
        originalPos = null;
        lastFreecamPos = null;
        heartbeatTicks = 0;
        networkErrorLogged = false;
    }

    // --- SNEAK MOUSE SCROLL TOOL SELECTION HUD ---
    // Mode 0: Normal Horizontal Ring (❌)
    // Mode 1: Ground-Following Ring (⬇)
    // Mode 2: 3D Nearest Ring Scan/Ping (🔭)
    private static int sneakToolMode = 1;

    /**
     * Always 0, 1 or 2: it starts at 1 and is only changed modulo 3 by the scroll handler.
     */
    public static int getSneakToolMode() {
        return sneakToolMode;
    }

    /** Change l'outil sneak selon le sens de la molette. Retourne true si l'événement est
     *  consommé. */
    public static boolean handleSneakMouseScroll(double vertical) {
        // Not consumed while inactive, so the scroll reaches its normal handling.
        if (!active) return false;

        if (vertical > 0) {
            // Worked example: scrolling up from 2 gives (2+1)%3 = 0, and scrolling down from 0
            // gives (0+2)%3 = 2, so the selection wraps both ways.
            sneakToolMode = (sneakToolMode + 1) % 3;
        } else if (vertical < 0) {
            sneakToolMode = (sneakToolMode + 2) % 3; // -1 equivalent in mod 3
        } else {
            // A zero delta changes nothing, plays no sound and is not consumed.
            return false;
        }

        class_310 mc = class_310.method_1551();
        // The click sound only plays when both a player and a world are present.
        if (mc.field_1724 != null && mc.field_1687 != null) {
            mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.3f, 1.2f);
        }
        return true;
    }

    /** Appelé au Shift + Clic Gauche (Traqueur d'Anneau le Plus Proche) */
    public static void pingClosestRing(class_746 player) {
        if (player == null) return;

        // Shared ring list owned by VelneZaCommands; each ring is a map read by key, with missing
        // coordinates treated as 0.0.
        List<Map<String, Object>> rings = VelneZaCommands.editingRings;
        boolean isEn = LanguageUtil.isEnglish();
        // With no rings there is nothing to measure, so the player gets a message and no sound.
        if (rings.isEmpty()) {
            player.method_7353(class_2561.method_43470(isEn ? "§c[Parcours Ping] §fNo rings placed on this course." : "§c[Parcours Ping] §fAucun anneau placé sur ce parcours."), false);
            return;
        }

        // Distance mesurée depuis la moitié de la hauteur des yeux du joueur
        class_243 pPos = player.method_19538().method_1031(0, player.method_18381(player.method_18376()) / 2.0f, 0);
        
        // Index and ring start unset; MAX_VALUE lets the first finite distance win.
        int closestIdx = -1;
        double minDistance = Double.MAX_VALUE;
        Map<String, Object> closestRing = null;

        // Linear scan over every ring; the strict comparison keeps the earliest ring when two are
        // equally close.
        for (int i = 0; i < rings.size(); i++) {
            Map<String, Object> r = rings.get(i);
            double rx = ((Number) r.getOrDefault("x", 0.0)).doubleValue();
            double ry = ((Number) r.getOrDefault("y", 0.0)).doubleValue();
            double rz = ((Number) r.getOrDefault("z", 0.0)).doubleValue();

            // The distance is measured from the mid-eye-height point, and it is the value printed
            // as metres in the message.
            double dist = pPos.method_1022(new class_243(rx, ry, rz));
            if (dist < minDistance) {
                minDistance = dist;
                closestIdx = i;
                closestRing = r;
            }
        }

        if (closestRing != null && closestIdx >= 0) {
            double rx = ((Number) closestRing.getOrDefault("x", 0.0)).doubleValue();
            double ry = ((Number) closestRing.getOrDefault("y", 0.0)).doubleValue();
            double rz = ((Number) closestRing.getOrDefault("z", 0.0)).doubleValue();
            double rad = ((Number) closestRing.getOrDefault("radius", 3.0)).doubleValue();
            String colName = (String) closestRing.getOrDefault("color", "green");
            String colBadge = getFormattedColorBadge(colName);

            // Without an id, the ring falls back to "R" plus its one-based index, while the tag
            // uses the zero-based index. For the third ring, index 2, that gives "#2 [R3]"; index
            // 0 is labelled as the start.
            String ringId = (String) closestRing.getOrDefault("id", "R" + (closestIdx + 1));
            String tag = closestIdx == 0 ? (isEn ? "#0 (Start)" : "#0 (Départ)") : "#" + closestIdx;
            tag += " §b[" + ringId + "]";

            String msgStr;
            if (isEn) {
                // Locale.US keeps a decimal point whatever the system locale, so 12.345 prints as
                // 12.3.
                msgStr = String.format(Locale.US, "§b[Parcours Ping] §fClosest Ring: §e%s §7| Pos: §f(%.1f, %.1f, %.1f) §7| Dist: §a%.1fm §7| Radius: §b%.1fm §7| Color: %s", tag, rx, ry, rz, minDistance, rad, colBadge);
            } else {
                msgStr = String.format(Locale.US, "§b[Parcours Ping] §fAnneau le plus proche : §e%s §7| Pos : §f(%.1f, %.1f, %.1f) §7| Dist : §a%.1fm §7| Rayon : §b%.1fm §7| Couleur : %s", tag, rx, ry, rz, minDistance, rad, colBadge);
            }
            
            player.method_7353(class_2561.method_43470(msgStr), false);
            // Petit son de notification
            player.method_5783(class_3417.field_14725.comp_349(), 0.7f, 1.4f);
        }
    }

    private static String getFormattedColorBadge(String color) {
        // Null and unrecognised colours fall back to green. Matching is case-insensitive, and
        // English and French names map to the same French badge.
        if (color == null) return "🟢 Vert";
        switch (color.toLowerCase()) {
            case "red", "rouge": return "🔴 Rouge";
            case "yellow", "jaune": return "🟡 Jaune";
            case "blue", "bleu": return "🔵 Bleu";
            case "white", "blanc": return "⚪ Blanc";
            case "purple", "violet": return "🟣 Violet";
            case "gold", "or": return "🟡 Or";
            case "brown", "marron": return "🟤 Marron";
            case "cyan": return "🔵 Cyan";
            default: return "🟢 Vert";
        }
    }

    /** Panneau HUD du mode édition, ancré à droite de l'écran. Ne dessine rien si le mode n'est
     *  pas actif ou si le HUD est caché par F1. */
    public static void renderHud(class_332 ctx, float tickDelta) {
        if (!active) return;
        class_310 mc = class_310.method_1551();
        // Also stops when the HUD is hidden by the options flag, so the panel follows the rest of
        // the HUD.
        if (mc.field_1724 == null || mc.field_1690.field_1842) return;

        int screenWidth = mc.method_22683().method_4486();

        int screenHeight = mc.method_22683().method_4502();
        // Name fallback chain: display name if non-empty, then the internal name, then "Parcours".
        String name = VelneZaCommands.editingDisplayName != null && !VelneZaCommands.editingDisplayName.isEmpty()
                ? VelneZaCommands.editingDisplayName : VelneZaCommands.editingName;
        if (name == null || name.isEmpty()) name = "Parcours";
        int ringsCount = VelneZaCommands.editingRings.size();
        // En mode PokeKart, les libellés dépendent de la couche en cours d'édition.
        boolean pokeKart = PokeKartEditSession.isActive();
        // Each flag compares the same active layer, so at most one is true; all are false outside
        // PokeKart, which selects the ring labels.
        boolean slots = pokeKart && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.START_SLOTS;
        boolean itemBoxes = pokeKart && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.ITEM_BOXES;
        boolean rocketGuides = pokeKart && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.ROCKET_GUIDES;
        boolean boostPads = pokeKart && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.BOOST_PADS;
        boolean recoveryZones = pokeKart && PokeKartEditSession.getActiveLayer()
                == PokeKartEditSession.Layer.RECOVERY_ZONES;

        boolean isEn = LanguageUtil.isEnglish();
        List<String> lines = new ArrayList<>();
        lines.add(isEn ? "§a§l✈ EDIT MODE" : "§a§l✈ MODE ÉDITION");
        lines.add(pokeKart ? "§fPokeKart : §e" + name : "§fParcours : §e" + name);
        // Only the recovery-zone layer has its own count. Every other layer, including slots,
        // boxes, guides and pads, shows the size of editingRings.
        lines.add("§f" + (recoveryZones ? (isEn ? "Fall zones: §6" : "Zones de chute : §6")
                : rocketGuides ? (isEn ? "Rocket guides: §6" : "Guides fusée : §6")
                : boostPads ? (isEn ? "Placed boost pads: §a" : "Pads de boost placés : §a")
                : itemBoxes ? (isEn ? "Placed item boxes: §d" : "Cubes mystère placés : §d")
                : slots ? (isEn ? "Placed starting slots: §e" : "Emplacements placés : §e")
                : (isEn ? "Placed rings : §b" : "Anneaux placés : §b")) + (recoveryZones ? PokeKartEditSession.recoveryZoneCount() : ringsCount));
        // The radius line is hidden for item boxes, boost pads and recovery zones.
        if (!itemBoxes && !boostPads && !recoveryZones) {
            lines.add("§f" + (isEn ? "Current radius : §e" : "Rayon actuel : §e") + currentRadius + "m");
        }
        lines.add("");
        lines.add("§6" + (isEn ? "Controls :" : "Contrôles :"));
        lines.add(recoveryZones ? (isEn ? "§eLeft-Click §7: Corner 1 / Corner 2" : "§eClic Gauche §7: Coin 1 / Coin 2") : (isEn ? "§eLeft-Click §7: Add Ring (Cam)" : "§eClic Gauche §7: Placer (Viseur)"));
        if (!recoveryZones) {
            lines.add(isEn ? "§eShift + Left-Click §7: Sneak Action" : "§eShift + Clic G. §7: Action Sneak");
            lines.add(isEn ? "§eShift + Scroll §7: Change Sneak Tool" : "§eShift + Molette §7: Changer Outil");
        }
        lines.add(isEn ? "§eRight-Click §7: Config GUI" : "§eClic Droit §7: Configurer");
        lines.add(recoveryZones ? (isEn ? "§eMiddle-Click §7: Cancel / Delete last" : "§eClic Molette §7: Annuler / Suppr. dernière") : (isEn ? "§eMiddle-Click §7: Delete Last" : "§eClic Molette §7: Suppr. dernier"));

        // Largeur adaptée au texte le plus long pour éviter tout débordement visuel
        int maxLineWidth = 0;
        // The box is as wide as the widest rendered line, measured with the client text renderer.
        for (String line : lines) {
            int w = mc.field_1772.method_1727(line);
            if (w > maxLineWidth) maxLineWidth = w;
        }
        int padding = 6;
        int boxWidth = maxLineWidth + padding * 2;
        // Ancré à droite, centré verticalement, remonté de 20px.
        int boxHeight = lines.size() * 11 + padding * 2;
        int rightX = screenWidth - 10;
        int leftX = rightX - boxWidth;
        int topY = (screenHeight / 2) - (boxHeight / 2) - 20;

        // Translucent dark background first, then a 2-pixel green bar drawn over its top edge.
        ctx.method_25294(leftX, topY, rightX, topY + boxHeight, 0xC0000000);
        ctx.method_25294(leftX, topY, rightX, topY + 2, 0xFF00CC44);

        int curY = topY + padding;
        for (String line : lines) {
            // The blank separator line only advances the cursor.
            if (!line.isEmpty()) {
                ctx.method_25303(mc.field_1772, line, leftX + padding, curY, 0xFFFFFFFF);
            }
            curY += 11;
        }

        // Recovery zones have no sneak tools, matching the shift controls left out of the list
        // above.
        if (recoveryZones) return;

        // --- HUD DE CHOIX D'OUTIL SNEAK ---
        int miniY = topY + boxHeight + 6;
        int miniH = 34;
        ctx.method_25294(leftX, miniY, rightX, miniY + miniH, 0xD010141D); // Fond sombre
        ctx.method_25294(leftX, miniY, rightX, miniY + 1, 0xFF3FB2E1); // Liseré supérieur

        // Une case par outil
        String[] toolIcons = {"❌", "⬇", "🔭"};
        int iconCount = toolIcons.length;
        // Integer division splits the inner width evenly. For example, boxWidth 150 gives
        // (150-12)/3 = 46 pixels per cell, with a 2-pixel gap between cells.
        int iconW = (boxWidth - 12) / iconCount;

        for (int i = 0; i < iconCount; i++) {
            int ix = leftX + 6 + (i * iconW);
            // The highlighted cell is the one matching the current sneak tool index.
            boolean sel = (sneakToolMode == i);
            int bgCol = sel ? 0xFF00CC44 : 0x4021262D;
            ctx.method_25294(ix, miniY + 4, ix + iconW - 2, miniY + 18, bgCol);
            ctx.method_25300(mc.field_1772, toolIcons[i], ix + (iconW - 2) / 2, miniY + 6, 0xFFFFFFFF);
        }

        // Description sous les icônes
        String modeDesc = switch (sneakToolMode) {
            case 0 -> isEn ? "§7Shift+Click: ❌ Normal Ring" : "§7Shift+Clic: ❌ Anneau Normal";
            case 1 -> isEn ? "§aShift+Click: ⬇ Ground Ring" : "§aShift+Clic: ⬇ Anneau Sol";
            case 2 -> isEn ? "§bShift+Click: 🔭 Ping Closest" : "§bShift+Clic: 🔭 Ping Proche";
            // Never reached, since the index only holds 0 to 2.
            default -> "";
        };
        // The description is centred horizontally under the icon row.
        ctx.method_25300(mc.field_1772, modeDesc, leftX + boxWidth / 2, miniY + 21, 0xFFFFFFFF);
    }
}
