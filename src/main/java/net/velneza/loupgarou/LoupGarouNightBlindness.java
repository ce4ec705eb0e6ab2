/*
 * Drives the local player's night-time effects on each client tick during a game: it mutes a set
 * of sound categories, lets the petite_fille role hear while near a living wolf, reports a death
 * after time spent outside the house zone, reports presence at home, and adds or removes
 * movement-speed modifiers. onTick is the only entry point and is hooked up by register(). It runs
 * the wolf-proximity radar every 5 ticks and everything else every 20 ticks, reading game state
 * from LoupGarouState and reporting through LoupGarouClient. All state lives in static flags and
 * counters that persist across ticks. applyAudioMute and forceRestoreAudio alone save and write
 * back the volumes, and when no game is running the top of onTick resets everything.
 */
package net.velneza.loupgarou;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5134;

/**
 * Every member is static, so one set of counters and flags is shared by the whole client.
 */
public class LoupGarouNightBlindness {
    /**
     * Stays true from a mute until the matching restore; applyAudioMute checks it so volumes are
     * saved once and restored once.
     */
    private static boolean audioMuted = false;

    // --- Sauvegarde des volumes d'origine par catégorie ---
    private static final Map<class_3419, Double> originalVolumes = new ConcurrentHashMap<>();
    /**
     * These categories are set to zero when muting and restored afterwards; while muted,
     * originalVolumes holds one saved value per entry, keyed by these constants.
     */
    private static final class_3419[] MUTED_CATEGORIES = {
            class_3419.field_15256,
            class_3419.field_15252,
            class_3419.field_15245,
            class_3419.field_15254,
            class_3419.field_15251,
            class_3419.field_15248
    };

    /**
     * Counts up to 20 and then resets, gating the once-per-second part of onTick; updateBlindness
     * sets it to 20 so the next tick runs that part at once.
     */
    private static int tickCounter = 0;
    /**
     * Latches after the out-of-zone report so it is sent at most once, until resetDeathSent,
     * forceRestoreAudio or leaving the game clears it.
     */
    private static boolean deathSent = false;
    /**
     * Counts consecutive one-second checks spent outside the death radius; reaching 3 sends the
     * report, and every branch that does not punish sets it back to 0.
     */
    private static int outOfBoundsSeconds = 0;
    /**
     * Null means no home status has been sent yet this night; otherwise it holds the last
     * inside/outside value sent, which throttles markHome together with lastHomeSendTime.
     */
    private static Boolean lastHomeState = null;
    private static long lastHomeSendTime = 0;

    // --- Détecteur de changement d'état pour le délai de grâce ---
    private static String lastPhase = "";
    private static String lastSubPhase = "";
    private static String lastCoords = "";
    /**
     * Wall-clock milliseconds of the last change in phase, sub-phase or house coordinates; the
     * death check ignores the first 15000 ms after it.
     */
    private static long phaseStartTime = 0;

    // --- GESTION DYNAMIQUE DES VITESSES (Client-Side) ---
    private static final class_2960 WOLF_SPEED_ID = class_2960.method_60655("velneza", "wolf_speed_boost");
    private static final class_2960 PF_SPEED_ID = class_2960.method_60655("velneza", "petite_fille_slow");

    /**
     * Records whether each modifier should be attached; updateSpeedModifiers touches the attribute
     * only when this disagrees with the wanted state.
     */
    private static boolean wolfSpeedApplied = false;
    private static boolean pfSpeedApplied = false;


    // --- GESTION DYNAMIQUE DE L'AUDIO DE LA PETITE FILLE ---
    private static int pfCheckCounter = 0;
    /**
     * Both counters move in steps of 5 because the radar runs every fifth tick, and at most one of
     * them is non-zero at a time.
     */
    private static int pfTicksNearWolf = 0;
    private static int pfTicksAwayFromWolf = 0;
    /**
     * Gives the radar some inertia: it becomes true after 30 ticks spent continuously near a wolf
     * and false after 60 ticks continuously away, so crossing the 6-block edge briefly does not
     * toggle the audio.
     */
    private static boolean pfCanHear = false;

    /**
     * Stays false outside games, and is reset whenever the living player is not petite_fille at
     * night.
     */
    public static boolean canPetiteFilleHear() {
        return pfCanHear;
    }

    /**
     * Call this once at client start-up; every call adds another listener, so onTick would run
     * that many times per tick.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(LoupGarouNightBlindness::onTick);
    }

    // --- RADAR DE PROXIMITÉ (LOUP VIVANT À MOINS DE 6 BLOCS) ---
    private static boolean isNearAnyLivingWolf(class_310 client) {
        // With no world or no local player there is nothing to measure, so the radar reports no
        // wolf.
        if (client.field_1687 == null || client.field_1724 == null) return false;

        // Squared so it can be compared without a square root: 6 blocks gives 36.
        double maxDistSq = 6.0 * 6.0;

        // Identifiers are compared without dashes and in lower case, the same form used for the
        // playerLookup key below.
        String myCleanUuid = client.field_1724.method_5667().toString().replace("-", "").toLowerCase();

        for (class_1657 p : client.field_1687.method_18456()) {
            // Skips the local player and any player for whom method_7325 is true or method_5805 is
            // false.
            if (p == client.field_1724 || p.method_7325() || !p.method_5805()) continue;

            String cleanUuid = p.method_5667().toString().replace("-", "").toLowerCase();
            // A second self-check by identifier catches a different entity object that carries the
            // local player's identifier.
            if (cleanUuid.equals(myCleanUuid)) continue;

            // Players missing from the game snapshot return null and are ignored.
            LoupGarouState.GamePlayer gp = LoupGarouState.getSnapshot().playerLookup().get(cleanUuid);

            if (gp != null && gp.isAlive) {
                // A player counts as a wolf by one of three roles or by infected status; onTick
                // and updateSpeedModifiers repeat this test, so a new wolf role must be added in
                // each place.
                boolean isWolf = "loup".equals(gp.role) || "loup_blanc".equals(gp.role) || "infect_pere".equals(gp.role) || gp.isInfected;

                if (isWolf) {
                    // The result is compared directly with maxDistSq; for example, a wolf whose
                    // value is 25 lies within 36 and ends the search.
                    double distSq = client.field_1724.method_5858(p);
                    if (distSq <= maxDistSq) {
                        return true; // Loup trouvé dans le rayon !
                    }
                }
            }
        }
        return false;
    }

    // --- MUTE AUDIO CENTRALISÉ (LIRE DEPUIS LES OPTIONS ORIGINALES) ---
    private static void applyAudioMute(class_310 client, boolean mute) {
        if (client == null) return;

        if (mute) {
            // Muting twice in a row must not overwrite the saved volumes with the zeros set by the
            // first call.
            if (!audioMuted) {
                // On sauvegarde les volumes UNIQUEMENT avant de toucher au jeu
                for (class_3419 cat : MUTED_CATEGORIES) {
                    double currentVal = client.field_1690.method_45578(cat).method_41753();
                    originalVolumes.put(cat, currentVal);
                    client.field_1690.method_45578(cat).method_41748(0.0);
                }
                audioMuted = true;
            }
        } else {
            // Restores only after this class has muted, so volumes the user sets are not
            // overwritten on every tick.
            if (audioMuted) {
                // On récupère la valeur d'origine exacte pour chaque catégorie
                for (class_3419 cat : MUTED_CATEGORIES) {
                    // Falls back to 1.0 for any category with no saved value.
                    double originalVal = originalVolumes.getOrDefault(cat, 1.0);
                    client.field_1690.method_45578(cat).method_41748(originalVal);
                }
                // Clearing lets the next mute save fresh values, picking up any change the user
                // made while unmuted.
                originalVolumes.clear();
                audioMuted = false;
            }
        }
    }

    /**
     * Order matters: the 5-tick radar runs before the one-second gate, so pfCanHear is current
     * when the audio decision reads it, and the speed update comes last using the role and phase
     * read earlier in that second.
     */
    private static void onTick(class_310 client) {
        // --- REMISE À ZÉRO GLOBALE SI HORS PARTIE ---
        if (!LoupGarouState.isInGame()) {
            // Restores only when something is applied, avoiding a settings write on every tick
            // outside a game; the counters below are reset in every case.
            if (audioMuted || wolfSpeedApplied || pfSpeedApplied) {
                forceRestoreAudio(); // Restaure le volume ET les effets si on quitte le jeu
            }
            deathSent = false;
            outOfBoundsSeconds = 0;
            lastPhase = "";
            lastSubPhase = "";
            phaseStartTime = 0;
            pfTicksNearWolf = 0;
            pfTicksAwayFromWolf = 0;
            pfCanHear = false;
            return;
        }

        // --- 1. RADAR À HAUTE FRÉQUENCE POUR LA PETITE FILLE (TOUS LES 5 TICKS) ---
        pfCheckCounter++;
        // Runs every fifth tick during a game, whatever the role.
        if (pfCheckCounter >= 5) {
            pfCheckCounter = 0;

            // When the player is dead neither branch below runs, so the radar counters and
            // pfCanHear keep their values.
            if (LoupGarouState.isAlive()) {
                String role = LoupGarouState.getPlayerRole() != null ? LoupGarouState.getPlayerRole() : "";

                if ("petite_fille".equals(role) && LoupGarouState.isNight()) {
                    boolean isNear = isNearAnyLivingWolf(client);

                    if (isNear) {
                        pfTicksAwayFromWolf = 0;
                        // Example: being near on six samples in a row gives 5, 10, and so on up to
                        // 30, which grants hearing; one sample away drops the count to 0.
                        pfTicksNearWolf += 5;

                        if (pfTicksNearWolf >= 30 && !pfCanHear) {
                            pfCanHear = true;
                            // Unmutes at once rather than waiting for the once-per-second section.
                            applyAudioMute(client, false);
                        }
                    } else {
                        pfTicksNearWolf = 0;
                        pfTicksAwayFromWolf += 5;

                        // Losing hearing takes twice as long as gaining it: twelve samples away,
                        // or 60 ticks.
                        if (pfTicksAwayFromWolf >= 60 && pfCanHear) {
                            pfCanHear = false;
                            applyAudioMute(client, true);
                        }
                    }
                } else {
                    // Any other role, or daytime, clears the counters, so a later night starts
                    // muted and needs the full 30 ticks.
                    pfTicksNearWolf = 0;
                    pfTicksAwayFromWolf = 0;
                    pfCanHear = false;
                }
            }
        }

        // --- 2. LOGIQUE DES AUTRES COMPOSANTS (TOUTES LES 20 TICKS / 1 SECONDE) ---
        tickCounter++;
        // Ticks 1 to 19 of each cycle stop here; the twentieth resets the counter and runs the
        // rest.
        if (tickCounter < 20) return;
        tickCounter = 0;

        String phase = LoupGarouState.getPhase();
        String subPhase = LoupGarouState.getSubPhase() != null ? LoupGarouState.getSubPhase() : "";
        String role = LoupGarouState.getPlayerRole() != null ? LoupGarouState.getPlayerRole() : "";
        // Used only for differences with phaseStartTime and lastHomeSendTime.
        long now = System.currentTimeMillis();

        // Sécurisation des coordonnées pour éviter un NullPointerException
        String expectedCoords = LoupGarouState.getHouseCoords();
        if (expectedCoords == null) expectedCoords = "";

        // Détection d'un changement d'état
        if (!phase.equals(lastPhase) || !subPhase.equals(lastSubPhase) || !expectedCoords.equals(lastCoords)) {
            lastPhase = phase;
            lastSubPhase = subPhase;
            lastCoords = expectedCoords;
            phaseStartTime = now;
            outOfBoundsSeconds = 0; // Remise à zéro du compteur au changement de phase
        }

        // Logique de la mort hors zone
        if (LoupGarouState.isAlive() && ("repas".equals(subPhase) || "night".equals(phase))) {

            // 15 secondes de grâce après chaque changement d'état avant toute punition
            if (now - phaseStartTime < 15000) {
                // The counter is held at 0 during the grace period, so after a change a player has
                // 15 s plus three more checks before being reported.
                outOfBoundsSeconds = 0;
            } else {
                // A player whose name starts with Bot_ is never punished.
                boolean isBot = client.field_1724 != null && client.field_1724.method_5477().getString().startsWith("Bot_");

                if (!isBot) {
                    boolean isWolf = "loup".equals(role) || "loup_blanc".equals(role) || "infect_pere".equals(role) || LoupGarouState.isInfected();
                    boolean isReturnPhase = "night".equals(phase) && "wakeup".equals(subPhase);
                    // Wolves and petite_fille may roam during night sub-phases, but are not exempt
                    // at wakeup or in a repas sub-phase outside night.
                    boolean isExempt = ("petite_fille".equals(role) || isWolf) && "night".equals(phase) && !isReturnPhase;

                    if (!isExempt && !deathSent) {
                        // Empty or placeholder coordinates mean no house is known, so nothing is
                        // counted.
                        if (expectedCoords == null || expectedCoords.isEmpty() || "Inconnue".equalsIgnoreCase(expectedCoords) || "null".equalsIgnoreCase(expectedCoords) || "[]".equalsIgnoreCase(expectedCoords) || "0,0,0".equalsIgnoreCase(expectedCoords)) {
                            outOfBoundsSeconds = 0;
                        } else {
                            // Needs at least three comma-separated numbers x,y,z; extra fields are
                            // ignored, and fewer fields skip the check.
                            String[] parts = expectedCoords.split(",");
                            if (parts.length >= 3) {
                                try {
                                    double x = Double.parseDouble(parts[0]);
                                    double y = Double.parseDouble(parts[1]);
                                    double z = Double.parseDouble(parts[2]);

                                    // Parsed zeros are treated like the literal placeholder, which
                                    // also covers forms such as 0.0,0,0.
                                    if (x == 0 && y == 0 && z == 0) {
                                        outOfBoundsSeconds = 0;
                                    } else if (client.field_1724 != null && client.field_1724.method_23317() == 0.0 && client.field_1724.method_23321() == 0.0) {
                                        // SÉCURITÉ ANTI-CHARGEMENT (joueur en 0,0 : monde non chargé)
                                        outOfBoundsSeconds = 0;
                                    } else if (client.field_1724 != null) {
                                        // Calcul dans le plan X/Z (Sol)
                                        double dx = client.field_1724.method_23317() - x;
                                        double dz = client.field_1724.method_23321() - z;
                                        // Height is ignored: a player at (10, 64, 0) with the
                                        // house at (0, 70, 0) gives 100, which is compared with
                                        // DEATH_RADIUS squared.
                                        double distSq = (dx * dx) + (dz * dz);
                                        double deathRadiusSq = LoupGarouState.DEATH_RADIUS * LoupGarouState.DEATH_RADIUS;

                                        if (distSq > deathRadiusSq) {
                                            outOfBoundsSeconds++;
                                            // Needs three seconds outside in a row; a single
                                            // second back inside resets the count.
                                            if (outOfBoundsSeconds >= 3) {
                                                // Set before the report, so it is not sent again in
                                                // later seconds, whatever dieOutOfBounds does.
                                                deathSent = true;
                                                LoupGarouClient.dieOutOfBounds(LoupGarouState.getCurrentGameId(), client.field_1724.method_5667().toString());
                                            }
                                        } else {
                                            outOfBoundsSeconds = 0;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Parsing échoué, sécurité : aucune punition
                                    outOfBoundsSeconds = 0;
                                }
                            } else {
                                outOfBoundsSeconds = 0;
                            }
                        }
                    } else {
                        outOfBoundsSeconds = 0; // Exempté (loup ou PF la nuit) ou mort déjà envoyée
                    }
                } else {
                    outOfBoundsSeconds = 0; // Bot vivant
                }
            }
        } else {
            outOfBoundsSeconds = 0; // Hors de la phase de surveillance
        }

        // --- ÉTAT DU RÔLE POUR LA GESTION DE L'AUDIO ---
        boolean isWolf = "loup".equals(role) || "loup_blanc".equals(role) || "infect_pere".equals(role) || LoupGarouState.isInfected();
        // For audio, the wolves' turn covers both the loups and the infect_pere sub-phases.
        boolean isWolfTurn = isWolf && ("loups".equals(LoupGarouState.getSubPhase()) || "infect_pere".equals(LoupGarouState.getSubPhase()));
        boolean isReturnPhase = "night".equals(LoupGarouState.getPhase()) && "wakeup".equals(LoupGarouState.getSubPhase());

        // --- DÉTECTION DE PRÉSENCE À LA MAISON ---
        if (LoupGarouState.isAlive() && "night".equals(LoupGarouState.getPhase())) {
            // Sécurité : On vérifie que les coordonnées existent pour éviter le NullPointerException (Crash)
            String coords = LoupGarouState.getHouseCoords();
            // Only x and z are used below; any exception while parsing or measuring is swallowed,
            // and nothing is sent that second.
            if (coords != null && !coords.isEmpty() && !"Inconnue".equalsIgnoreCase(coords) && !"null".equalsIgnoreCase(coords) && !"[]".equalsIgnoreCase(coords)) {
                String[] parts = coords.split(",");
                if (parts.length >= 3) {
                    try {
                        double dx = Double.parseDouble(parts[0]);
                        double dz = Double.parseDouble(parts[2]);

                        double pdx = client.field_1724.method_23317() - dx;
                        double pdz = client.field_1724.method_23321() - dz;
                        double distSq = (pdx * pdx) + (pdz * pdz);
                        double homeRadiusSq = LoupGarouState.HOUSE_RADIUS * LoupGarouState.HOUSE_RADIUS;

                        // A strict comparison, so a player exactly on the HOUSE_RADIUS edge counts
                        // as outside.
                        boolean inside = distSq < homeRadiusSq;
                        long currentMs = System.currentTimeMillis();

                        // Envoi au changement d'état, ou toutes les 5 secondes au plus
                        if (lastHomeState == null || lastHomeState != inside || (currentMs - lastHomeSendTime > 5000)) {
                            lastHomeState = inside;
                            lastHomeSendTime = currentMs;
                            LoupGarouClient.markHome(LoupGarouState.getCurrentGameId(), client.field_1724.method_5667().toString(), inside);
                        }
                    } catch (Exception ignored) {}
                }
            }
        } else {
            // Clearing forces a fresh report at the start of the next night.
            lastHomeState = null;
        }

        // --- GESTION DES PHASES D'AUDITION GÉNÉRALES ---
        boolean isPfNight = "petite_fille".equals(role) && "night".equals(LoupGarouState.getPhase()) && !"wakeup".equals(LoupGarouState.getSubPhase());

        // At night outside wakeup, petite_fille follows the radar, wolves hear only on their turn
        // and everyone else is muted; repeated requests change nothing inside applyAudioMute.
        if (LoupGarouState.getPhase().equals("night") && !"wakeup".equals(LoupGarouState.getSubPhase()) && LoupGarouState.isAlive()) {
            if ("petite_fille".equals(role)) {
                applyAudioMute(client, !pfCanHear);
            } else if (!isWolfTurn) {
                applyAudioMute(client, true);
            } else {
                applyAudioMute(client, false);
            }
        } else if (!isPfNight) {
            // forceRestoreAudio also clears the out-of-zone latch and counter, so they are saved
            // and put back to keep the death check going across this call.
            int savedOutOfBounds = outOfBoundsSeconds;
            boolean savedDeathSent = deathSent;
            forceRestoreAudio();
            outOfBoundsSeconds = savedOutOfBounds;
            deathSent = savedDeathSent;
        }

        // Application / Suppression dynamique des boosts de vitesse
        updateSpeedModifiers(client, role, phase, subPhase);
    }

    /**
     * Keeps two speed modifiers in line with the wanted state each second; the applied flags make
     * each add or remove happen once per change.
     */
    private static void updateSpeedModifiers(class_310 client, String role, String phase, String subPhase) {
        if (client.field_1724 == null) return;
        class_1324 speedAttr = client.field_1724.method_5996(class_5134.field_23719);
        // Without the attribute nothing changes and the flags keep their values, so the next
        // second tries again.
        if (speedAttr == null) return;

        boolean isWolf = "loup".equals(role) || "loup_blanc".equals(role) || "infect_pere".equals(role) || LoupGarouState.isInfected();
        boolean isPetiteFille = "petite_fille".equals(role);
        boolean isNightActive = "night".equals(phase) && !"wakeup".equals(subPhase);
        // Here only the loups sub-phase grants the wolf bonus.
        boolean isWolfTurn = isWolf && "loups".equals(subPhase);

        // --- SPEED LOUP (+15%) ---
        boolean shouldHaveWolfSpeed = LoupGarouState.isInGame() && LoupGarouState.isAlive() && isWolf && isWolfTurn && isNightActive;

        if (shouldHaveWolfSpeed && !wolfSpeedApplied) {
            class_1322 wolfMod = new class_1322(WOLF_SPEED_ID, 0.15, class_1322.class_1323.field_6330);
            // An already attached modifier with this identifier is not added a second time.
            if (!speedAttr.method_6196(WOLF_SPEED_ID)) {
                speedAttr.method_26835(wolfMod);
            }
            wolfSpeedApplied = true;
        } else if (!shouldHaveWolfSpeed && wolfSpeedApplied) {
            speedAttr.method_6200(WOLF_SPEED_ID);
            wolfSpeedApplied = false;
        }

        // --- SLOW PETITE FILLE (-15%) ---
        boolean shouldHavePfSlow = LoupGarouState.isInGame() && LoupGarouState.isAlive() && isPetiteFille && isNightActive;

        if (shouldHavePfSlow && !pfSpeedApplied) {
            class_1322 pfMod = new class_1322(PF_SPEED_ID, -0.15, class_1322.class_1323.field_6330);
            if (!speedAttr.method_6196(PF_SPEED_ID)) {
                speedAttr.method_26835(pfMod);
            }
            pfSpeedApplied = true;
        } else if (!shouldHavePfSlow && pfSpeedApplied) {
            speedAttr.method_6200(PF_SPEED_ID);
            pfSpeedApplied = false;
        }
    }

    /**
     * Also writes saved volumes back when the map is not empty even though audioMuted is false, as
     * it is after updateBlindness.
     */
    public static void forceRestoreAudio() {
        class_310 client = class_310.method_1551();
        if (client == null) return;

        if (audioMuted || !originalVolumes.isEmpty()) {
            // Restaure le volume ET nettoie la map
            for (class_3419 cat : MUTED_CATEGORIES) {
                double originalVal = originalVolumes.getOrDefault(cat, 1.0);
                client.field_1690.method_45578(cat).method_41748(originalVal);
            }
            originalVolumes.clear();
        }

        audioMuted = false;
        // Clears the death latch and counter too, so a caller that wants to keep them must save
        // them first, as onTick does.
        deathSent = false;
        outOfBoundsSeconds = 0; // Nettoyage du compteur hors zone

        // Nettoie les modificateurs de vitesse
        if (client.field_1724 != null) {
            class_1324 speedAttr = client.field_1724.method_5996(class_5134.field_23719);
            if (speedAttr != null) {
                // Both modifiers are removed by identifier, whatever the flags say.
                speedAttr.method_6200(WOLF_SPEED_ID);
                speedAttr.method_6200(PF_SPEED_ID);
            }
        }
        wolfSpeedApplied = false;
        pfSpeedApplied = false;
    }

    /**
     * Clears the mute flag without touching any volume, leaving originalVolumes for
     * forceRestoreAudio, and sets tickCounter so the next in-game tick runs the once-per-second
     * section.
     */
    public static void updateBlindness() {
        audioMuted = false;
        tickCounter = 20;
    }

    /**
     * Lets another out-of-zone report go out after three more seconds outside.
     */
    public static void resetDeathSent() {
        deathSent = false;
        outOfBoundsSeconds = 0;
    }
    public static boolean isDeathSentLocal() {
        return deathSent;
    }
}
