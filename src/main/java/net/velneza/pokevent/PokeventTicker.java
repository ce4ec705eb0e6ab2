/*
 * Runs the client-side event logic once per tick for the local player and keeps all of its state
 * in static fields here and in PokeventState. tick() calls tickInternal(), which works through
 * fixed steps in order: screen-time tracking, smoke particles, dimension-change reporting, team-up
 * and candy checks, point-of-interest discovery, the quest capture-zone timer, survival and reach
 * quests, battle tracking, owned-Pokémon capture detection and the event zone-capture timer.
 * handleIncomingChatMessage feeds battle results, compass markers and captures into the same
 * fields. Reports go out through PokeventWebSocketClient, and the anti-cheat and completion
 * messages carry an HMAC computed over a small JSON body.
 */
package net.velneza.pokevent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.client.debug.CobblemonScreenSafety;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.render.VelneZaParticleBudget;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.ServerboundForceBattlePacket;
import net.velneza.sound.BattleMusicManager;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_465;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7923;

import org.joml.Vector3f;

/**
 * Runs all per-tick Pokevent logic: POI detection, quest survival tracking,
 * capture sync, and active battle detection.
 */
public class PokeventTicker {
    /**
     * Shared client used here only for the fire-and-forget admin logout POST in
     * revokeAdminSessionOnWorldChange.
     */
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;
    // POI Tracking
    private static String activeInsidePoi = null;
    /**
     * activeInsidePoi holds the name of the point of interest the player now stands in, and
     * enteredPoiTime holds the wall-clock millis when they entered it. The discovery title waits
     * 1500 ms after this time, so passing briefly through a radius never shows it.
     */
    private static long enteredPoiTime = 0;
    /**
     * Set once the title for the current stay has been decided, so it fires at most once per stay.
     * It is cleared on entering a different point of interest and on leaving all of them.
     */
    private static boolean titleShownForCurrentPoi = false;

    // PoC (Quest) pos state tracking
    private static boolean wasInQuestZone = false;
    /**
     * Start millis of the 25 s quest capture, where 0 means no capture is running. While the zone
     * is contested this value is pushed forward by each tick's gap, which freezes progress without
     * resetting it.
     */
    private static long questCaptureStartTime = 0L;
    /**
     * Millis of the previous in-zone tick, used to size the contest shift. It is set to 0 whenever
     * the player is outside, so the first tick after re-entry never applies a shift that spans the
     * time away.
     */
    private static long lastQuestZoneTickTime = 0L;
    private static boolean isQuestZoneContested = false;
    /**
     * Gates the capture branch in tickInternal. The completion path clears it together with the
     * rest of the quest state.
     */
    private static boolean questZoneCaptured = false;

    // Getter methods for PoC quest capture timers and contestation
    public static float getQuestCaptureProgress() {
        // Returns 0 when there is no quest position or no running timer. Otherwise it returns
        // elapsed / 25000 clamped to 1; for example, 10 s in gives 0.4. Contested time has already
        // been shifted out of the start, so it is not counted.
        if (PokeventState.activeQuestPos == null || questCaptureStartTime == 0L) return 0f;
        long elapsed = System.currentTimeMillis() - questCaptureStartTime;
        return Math.min(1.0f, elapsed / 25000.0f); // 25 seconds capture
    }

    /**
     * Holds the previous tick's result. It is true only while the local player is inside the quest
     * zone and another player not listed in deadPlayers stands within the radius, measured
     * horizontally.
     */
    public static boolean isQuestZoneContested() {
        return isQuestZoneContested;
    }

    /**
     * Read by the title display. The four fields hold the name, the colour, the millis the title
     * was set and whether this is a first visit. A locked zone writes a fixed label and marks the
     * visit as not first.
     */
    public static String discoveredPoiName = null;
    public static String discoveredPoiColor = null;
    public static long discoveredPoiTime = 0;
    public static boolean discoveredPoiIsFirst = true;
    public static int lastDiscoverDollars = 50;
    public static int lastDiscoverCredits = 10;
    /**
     * Dimension id seen on the previous tick. It stays null until the first tick with a world, and
     * that tick only records the id, so entering a world is never reported as a change.
     */
    private static String lastInstanceName = null;
    
    /**
     * The team-up check clock is unarmed at 0. The first eligible tick arms it, and samples run
     * every 300000 ms after that.
     */
    private static long lastTeamUpCheckTime = 0L;
    /**
     * Name found within 15 blocks at the previous sample. A report needs the same name on two
     * samples in a row.
     */
    private static String lastNearbyPlayerName = null;

    /**
     * The finally block always closes the telemetry sample, even when tickInternal returns early
     * or throws. The sample is tagged with the current number of active quests.
     */
    public static void tick() {
        long measured = ClientPerfTelemetry.begin();
        try {
            tickInternal();
        } finally {
            ClientPerfTelemetry.end("tick.pokevent", measured, PokeventState.activeQuestsList.size());
        }
    }

    /**
     * Step order matters. The survival and tracker checks read wasInBattle and activeOpponentName
     * before checkActiveBattle runs, so they act on the previous tick's battle state. The
     * disabled, missing-world and not-joined exits all clear the point-of-interest dwell state, so
     * re-entry starts a fresh 1500 ms wait.
     */
    private static void tickInternal() {
        if (PokeventState.isPokeventDisabled) {
            resetPoiState();
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            resetPoiState();
            return;
        }

        // Suivi de la dernière ouverture de l'écran de Pokédex/stockage
        if (PokeventState.hasJoined && client.field_1755 != null) {
            // Any open screen that does not look like a battle screen refreshes
            // lastStorageScreenTime. checkNewCaptures holds back reports for 12 s after that time,
            // so Pokémon moved around in menus are not reported as new captures.
            String screenClass = client.field_1755.getClass().getName().toLowerCase();
            // A lower-cased class name counts as battle-like if it contains cobblemon together
            // with battle, catch, summary or starter, or if it contains battle without pc. For
            // example, a name with battle and pc but no cobblemon still refreshes the timestamp.
            boolean isCatchOrBattleScreen = (screenClass.contains("cobblemon") && (screenClass.contains("battle") || screenClass.contains("catch") || screenClass.contains("summary") || screenClass.contains("starter"))) || (screenClass.contains("battle") && !screenClass.contains("pc"));
            if (!isCatchOrBattleScreen) {
                lastStorageScreenTime = System.currentTimeMillis();
            }
        }

        // Tick atmospheric smoke clouds and particles
        tickSmokeClouds(client);

        // ── Instance (Map) Change Tracker ──────────────────────────────────
        String currentInstance = client.field_1687.method_27983().method_29177().toString();
        // The first id seen is only recorded, so logging in or the first world load produces no
        // change report.
        if (lastInstanceName == null) {
            lastInstanceName = currentInstance;
        } else if (!currentInstance.equals(lastInstanceName)) {
            // Dimension (Instance) changed!
            String oldInst = lastInstanceName;
            // The new id is stored before any reporting, so an exception further down cannot make
            // the same change repeat on every tick.
            lastInstanceName = currentInstance;

            // SÉCURITÉ : Purger la session admin immédiatement au changement de monde
            revokeAdminSessionOnWorldChange(client);

            if (PokeventState.hasJoined) {
                // The label is chosen only by whether the dimension id contains spawn; every other
                // id is shown as the wild or game instance.
                String friendlyName = currentInstance.contains("spawn") ? "SPAWN" : "WILD / GAME INSTANCE";
                String logMsg = "Player " + client.field_1724.method_5477().getString() + " changed instance: " + oldInst + " ➔ " + currentInstance + " (" + friendlyName + ")";
                // Each send has its own try block, so a failing admin log does not stop the
                // anti-cheat alert that follows.
                try {
                    JsonObject packet = new JsonObject();
                    packet.addProperty("type", "POKEVENT_ADMIN_LOG");
                    packet.addProperty("admin", "SYSTEM");
                    packet.addProperty("action", logMsg);
                    PokeventWebSocketClient.sendText(packet.toString());
                } catch (Throwable ignored) {
                }


                try {
                    String localName = client.field_1724.method_5477().getString();
                    // The UUID string is normalised to lower case with its dashes removed, the
                    // same form every signed body in this class uses.
                    String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
                    JsonObject checkData = new JsonObject();
                    checkData.addProperty("uuid", uuid);
                    // Only uuid and cheatType are covered by the signature. The suspect name and
                    // the readable detail travel beside it unsigned.
                    checkData.addProperty("cheatType", "INSTANCE_CHANGE");

                    // Sign the alert with the player-specific security secret key
                    String secret = PhoneDataManager.getState().securitySecret;
                    // When the stored secret is null, empty or the placeholder value, a freshly
                    // generated random UUID is used as the key for this one signature.
                    if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                        secret = UUID.randomUUID().toString();
                    }
                    String signature = PokeventCrypto.calculateHMAC(checkData, secret);

                    JsonObject packet = new JsonObject();
                    packet.addProperty("type", "POKEVENT_ANTI_CHEAT");
                    packet.addProperty("cheatType", "INSTANCE_CHANGE");
                    packet.addProperty("suspect", localName);
                    packet.addProperty("detail", "est passé sur l'instance : §b" + friendlyName + " §7(" + currentInstance + ")");
                    packet.addProperty("signature", signature);
                    PokeventWebSocketClient.sendText(packet.toString());
                } catch (Throwable ignored) {
                }

                if (PokeventState.isAdmin) {
                    client.field_1724.method_7353(class_2561.method_43470("§8[§cStaff Alert§8] §e" + client.field_1724.method_5477().getString() + " est passé sur l'instance : §b" + friendlyName + " §7(" + currentInstance + ")"), false);
                }
            }
        }

        // Everything below needs the player to have joined the event. Until then the dwell state
        // is held cleared.
        if (!PokeventState.hasJoined) {
            resetPoiState();
            return; // Stay inactive until registered
        }

        // Both checks keep their own clocks and counters, and both return early outside the INGAME
        // state.
        checkTeamUpAntiCheat(client);
        checkCandyDetector(client);

        // 1. Zone Discovery Tracking
        PokeventState.PoiData currentPoi = null;
        // The position is read once and reused by the point-of-interest and quest distance tests
        // below.
        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();

        // The first point of interest in list order whose sphere contains the player wins, so
        // overlapping zones resolve to the earlier entry. For example, with radius 20 and an
        // offset of (12, 0, 16), 144 + 256 = 400 ≤ 400 puts the player inside, right on the edge.
        for (PokeventState.PoiData poi : PokeventState.pois) {
            double dx = poi.x - px;
            double dy = poi.y - py;
            double dz = poi.z - pz;
            double distSq = dx * dx + dy * dy + dz * dz;
            
            if (distSq <= poi.radius * poi.radius) {
                currentPoi = poi;
                break;
            }
        }

        if (currentPoi != null) {
            // Stays are matched by name, so moving between two entries that share a name counts as
            // one continuous stay. A different name goes to the else branch and restarts the
            // dwell.
            if (activeInsidePoi != null && activeInsidePoi.equals(currentPoi.name)) {
                // Player is still inside the same POI zone
                if (System.currentTimeMillis() - enteredPoiTime >= 1500 && !titleShownForCurrentPoi) {
                    // Check for Very Hard difficulty (Red color #ff453a)
                    boolean isVeryHard = currentPoi.color != null && (
                            currentPoi.color.equalsIgnoreCase("#ff453a") || 
                            currentPoi.color.toLowerCase().contains("ff453a") ||
                            currentPoi.color.equalsIgnoreCase("Rouge") ||
                            currentPoi.color.equalsIgnoreCase("Red")
                    );
                    
                    boolean isLocked = false;
                    // Only very-hard zones can be locked. A zone counts as very hard when its
                    // colour is the red hex in any case, a string containing it, or the words
                    // Rouge or Red.
                    if (isVeryHard) {
                        // Locked during the first 5 minutes (300 seconds) of the game
                        long elapsedSeconds = (System.currentTimeMillis() / 1000) - PokeventState.gameStartTime;
                        // gameStartTime is compared in epoch seconds, and a value of 0 or less
                        // never locks. For example, arriving 120 s after the start gives 120 <
                        // 300, so the zone is locked; from 300 s on it opens.
                        if (PokeventState.gameStartTime > 0 && elapsedSeconds < 300) {
                            isLocked = true;
                        }
                    }
                    
                    // A locked zone shows the fixed label in red and still sets the shown flag.
                    // The title therefore does not re-fire during the same stay even after the
                    // lock lifts, and the zone is not added to exploredPois.
                    if (isLocked) {
                        discoveredPoiIsFirst = false;
                        discoveredPoiName = "Zone Verrouillée";
                        discoveredPoiColor = "#ff453a";
                        discoveredPoiTime = System.currentTimeMillis();
                        titleShownForCurrentPoi = true;
                        // Audio feedback for locked zone
                        client.field_1724.method_5783(class_3417.field_14731, 1.0f, 1.0f);
                    } else {
                        // First visits are tracked by name in exploredPois. Only a first visit
                        // records the name and sends a discover message, and a failing send is
                        // ignored so the title still shows.
                        boolean isFirst = !PokeventState.exploredPois.contains(currentPoi.name);
                        discoveredPoiIsFirst = isFirst;
                        discoveredPoiName = currentPoi.name;
                        discoveredPoiColor = currentPoi.color;
                        discoveredPoiTime = System.currentTimeMillis();
                        titleShownForCurrentPoi = true;
                        
                        if (isFirst) {
                            PokeventState.exploredPois.add(currentPoi.name);
                            // First discovery: audio feedback and WebSocket broadcast
                            client.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
                            
                            try {
                                PokeventWebSocketClient.sendDiscover(currentPoi.name, currentPoi.isZone);
                            } catch (Throwable ignored) {}
                        } else {
                            // For revisits, softer chime
                            client.field_1724.method_5783(class_3417.field_14627, 0.8f, 0.8f);
                        }
                    }
                }
            } else {
                // Entered a new POI zone
                activeInsidePoi = currentPoi.name;
                // Entering only starts the dwell clock. The title is decided on a later tick, once
                // 1500 ms have passed inside the same zone.
                enteredPoiTime = System.currentTimeMillis();
                titleShownForCurrentPoi = false;
            }
        } else {
            // Outside all POI zones
            resetPoiState();
        }

        // 1b. PoC Quest Zone Capture & Timer
        boolean isCaptureZoneQuest = PokeventState.activeQuestName != null && (PokeventState.activeQuestName.contains("🎯") || PokeventState.activeQuestName.startsWith("Capture"));
        // A capture quest is recognised by its name containing the target emoji or starting with
        // Capture, and it also needs a position. Completion clears the name and the position,
        // which sends the following ticks to the reset branch until a new quest arrives.
        if (isCaptureZoneQuest && PokeventState.activeQuestPos != null && !questZoneCaptured) {
            // Find active radius of the quest from activeQuestsList or pois
            double qx = PokeventState.activeQuestPos.method_10263() + 0.5;
            double qy = PokeventState.activeQuestPos.method_10264();
            double qz = PokeventState.activeQuestPos.method_10260() + 0.5;
            double maxDist = 15.0; // Default capture zone radius if not known

            // Lookup active quest details to find the radius and target POI position
            if (PokeventState.activeQuestsList != null) {
                // Only the first EVENT_POC_CAPTURE quest is used. Its extra names a point of
                // interest whose radius replaces 15. Its own x, y and z replace the centre, but
                // only when all three are set.
                for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                    if (q.type != null && q.type.equalsIgnoreCase("EVENT_POC_CAPTURE")) {
                        // The target POI name is stored in extra
                        if (q.extra != null && PokeventState.pois != null) {
                            for (PokeventState.PoiData poi : PokeventState.pois) {
                                if (poi.name != null && poi.name.equalsIgnoreCase(q.extra)) {
                                    maxDist = poi.radius;
                                    break;
                                }
                            }
                        }
                        // Prefer quest's dynamic coordinates if present
                        if (q.x != null && q.y != null && q.z != null) {
                            qx = q.x;
                            qy = q.y;
                            qz = q.z;
                        }
                        break;
                    }
                }
            }

            // Are we inside the quest capture radius?
            double dx = qx - px;
            double dy = qy - py;
            double dz = qz - pz;
            double distSq = dx * dx + dy * dy + dz * dz;
            // Inside means within the radius in 3D and before activeQuestEndTime, where 0 means no
            // deadline. For example, with radius 15 and a player 10 blocks away horizontally and
            // 12 below, 100 + 144 = 244 > 225, so the player is outside.
            boolean inQuestZone = distSq <= maxDist * maxDist && (PokeventState.activeQuestEndTime == 0 || System.currentTimeMillis() < PokeventState.activeQuestEndTime);

            // Check if other players are contesting capture
            boolean isContested = false;
            // Rivals are measured in XZ only, while the local test is spherical, so a rival
            // straight above the centre still contests. Names are lower-cased and looked up in
            // deadPlayers, and eliminated players are skipped.
            if (inQuestZone && client.field_1687 != null) {
                for (class_742 otherPlayerObj : client.field_1687.method_18456()) {
                    if (otherPlayerObj == client.field_1724) continue;
                    String otherName = otherPlayerObj.method_5477().getString().toLowerCase();
                    if (PokeventState.deadPlayers.contains(otherName)) continue;

                    double ox = otherPlayerObj.method_23317();
                    double oz = otherPlayerObj.method_23321();
                    double odx = qx - ox;
                    double odz = qz - oz;
                    double odistSq = odx * odx + odz * odz;
                    if (odistSq <= maxDist * maxDist) {
                        isContested = true;
                        break;
                    }
                }
            }
            // Written on every tick, so the getter never shows a stale contest from an earlier
            // tick.
            isQuestZoneContested = isContested;

            if (inQuestZone) {
                long now = System.currentTimeMillis();
                // Starts the timer on the first in-zone tick, or again if the start was zeroed
                // while the player stayed inside.
                if (!wasInQuestZone || questCaptureStartTime == 0L) {
                    questCaptureStartTime = now;
                    wasInQuestZone = true;
                }

                // Stop timer progression if contested
                if (isContested && lastQuestZoneTickTime > 0L) {
                    // Shifting the start by the gap since the last tick keeps elapsed time
                    // constant while contested. For example, start 1000, last tick 5000 and now
                    // 5050 gives a new start of 1050, so elapsed stays at 4000.
                    long delta = now - lastQuestZoneTickTime;
                    questCaptureStartTime += delta;
                }
                // Recorded after the shift, so the next contested tick adds only its own gap.
                lastQuestZoneTickTime = now;

                // Check if capture finished (25 seconds)
                long elapsed = System.currentTimeMillis() - questCaptureStartTime;
                // 25000 ms of uncontested in-zone time completes the quest. The 100 and 20 rewards
                // are added to the local balance and credits at once, before the backend report is
                // sent.
                if (elapsed >= 25000L) {
                    questZoneCaptured = true;
                    client.field_1724.method_7353(class_2561.method_43470("§8[§6Pokévent§8] §a🎉 Quête Spéciale complétée : §f" + PokeventState.activeQuestName + " §a(+100 $ & +20 PokéCrypto)"), false);
                    client.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);
                    
                    // Automatically grant rewards locally for Pokedollars and PokeCryptos
                    PokeventState.balance += 100;
                    PokeventState.credits += 20;

                    // Secure the update on the server via HMAC to persist stats
                    try {
                        // The signed body holds the uuid and the quest name. The packet carries
                        // the quest name and the signature but no uuid field.
                        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
                        JsonObject checkData = new JsonObject();
                        checkData.addProperty("uuid", uuid);
                        checkData.addProperty("questName", PokeventState.activeQuestName);

                        String secret = PhoneDataManager.getState().securitySecret;
                        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                            // Same secret rule as the other signed bodies, except that here the
                            // fallback key is a fixed string rather than a random UUID.
                            secret = "CHANGE_ME_HMAC_SECRET";
                        }
                        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

                        JsonObject packet = new JsonObject();
                        packet.addProperty("type", "POKEVENT_QUEST_COMPLETE");
                        packet.addProperty("questName", PokeventState.activeQuestName);
                        packet.addProperty("signature", signature);
                        PokeventWebSocketClient.sendText(packet.toString());
                    } catch (Throwable ignored) {}

                    // Clear active quest state safely
                    PokeventState.activeQuestName = null;
                    // Clearing the quest name and position makes isCaptureZoneQuest false on the
                    // next tick, so the reset branch handles any leftover timer fields.
                    PokeventState.activeQuestPos = null;
                    PokeventState.activeQuestEndTime = 0L;
                    questCaptureStartTime = 0L;
                    wasInQuestZone = false;
                    // Cleared here as well, so the next capture quest starts with the gate open.
                    questZoneCaptured = false;
                }
            } else {
                // Player moved outside of the quest zone: reset timer with warning
                if (wasInQuestZone) {
                    // The warning and sound play only if a timer was running. In both cases
                    // progress drops back to zero instead of pausing.
                    if (questCaptureStartTime > 0L) {
                        client.field_1724.method_7353(class_2561.method_43470("§c⚠ Vous avez quitté la zone de capture de quête ! Progression réinitialisée à 0s."), false);
                        client.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    }
                    questCaptureStartTime = 0L;
                    wasInQuestZone = false;
                }
                // Cleared on every outside tick, so re-entry cannot shift the start by the time
                // spent away.
                lastQuestZoneTickTime = 0L;
                isQuestZoneContested = false;
            }
        } else {
            // Reset when no capture quest is active or we are already captured
            questCaptureStartTime = 0L;
            // The reset branch runs on every tick without a capture quest, so a new quest always
            // starts from zero.
            wasInQuestZone = false;
            lastQuestZoneTickTime = 0L;
            isQuestZoneContested = false;
            questZoneCaptured = false;
        }

        // 2. Remove status effects that are about to expire
        if (client.field_1724.method_6059(class_1294.field_5909)) {
            // Each of the two effects is removed once its instance reports a method_5584 value of
            // 5 or less. The effect is checked first, so the lookup runs only when it is present.
            class_1293 inst = client.field_1724.method_6112(class_1294.field_5909);
            if (inst != null && inst.method_5584() <= 5) {
                client.field_1724.method_6016(class_1294.field_5909);
            }
        }
        if (client.field_1724.method_6059(class_1294.field_5919)) {
            class_1293 inst = client.field_1724.method_6112(class_1294.field_5919);
            if (inst != null && inst.method_5584() <= 5) {
                client.field_1724.method_6016(class_1294.field_5919);
            }
        }

        // 3. Quest listener for survival timer
        for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
            // A SURVIVAL quest gains one point only on ticks where the player's field_6012 counter
            // is a multiple of 20. The continue keeps a SURVIVAL quest from also being tested as
            // ZONE_REACH.
            if ("SURVIVAL".equalsIgnoreCase(q.type) && !q.completed) {
                // Increment progress once per second
                if (client.field_1724.field_6012 % 20 == 0) {
                    // Check if player is currently in battle with the target player
                    boolean isOpponentTarget = q.extra != null && !q.extra.isEmpty() && q.extra.equalsIgnoreCase(activeOpponentName);
                    // Progress pauses only while in a battle whose opponent matches the quest's
                    // extra, ignoring case; fights against anyone else still count. For example,
                    // with target 60 and progress 59, the next second makes it 60, marks it
                    // completed and prints the message once.
                    boolean isPaused = wasInBattle && isOpponentTarget;
                    
                    if (!isPaused) {
                        q.progress = Math.min(q.target, q.progress + 1);
                        if (q.progress >= q.target) {
                            q.completed = true;
                            client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                            client.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                        }
                    }
                }
                continue;
            }

            // A ZONE_REACH quest completes on the first tick the player is within 5 blocks of its
            // x, y, z, using true 3D distance. After that, the completed flag keeps it out of this
            // check.
            if ("ZONE_REACH".equalsIgnoreCase(q.type) && !q.completed) {
                // Check distance to target coordinates (5 blocks)
                double dist = client.field_1724.method_19538().method_1022(new class_243(q.x, q.y, q.z));
                if (dist <= 5.0) {
                    q.progress = 1;
                    q.completed = true;
                    client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                    client.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);

                    // Notify the backend of the validation
                    String cleanNpcId = q.id.startsWith("uhc_") ? q.id.substring("uhc_".length()) : q.id;
                    // Ids with the uhc_ prefix are sent without it; for example, uhc_guide becomes
                    // guide.
                    PokeventWebSocketClient.sendZoneQuestValidate(cleanNpcId);
                }
            }
        }

        // 3b. Tracker (Traque) target survival ticking
        if (wasInBattle && PokeventState.trackerTargetName != null && PokeventState.trackerTargetName.equalsIgnoreCase(activeOpponentName)) {
            // While fighting the tracker target, each second moves trackerEndTime 1000 ms later,
            // so the tracker countdown does not advance during that fight.
            if (client.field_1724.field_6012 % 20 == 0) {
                PokeventState.trackerEndTime += 1000;
            }
        }

        // 4. Battle detection & synchronization
        checkActiveBattle();

        // 5. Real Capture tracking
        checkNewCaptures();

        // 6. Zone Capture tracking
        checkZoneCapture(client);
    }

    /**
     * wasInZone and lastZoneTickTime are local helpers for the event zone timer, which mirrors the
     * quest timer. The start time, the contested flag and the captured flag live in PokeventState
     * so other code can read them.
     */
    private static boolean wasInZone = false;
    /**
     * 0 while outside, so re-entry never applies a contest shift covering the time away.
     */
    private static long lastZoneTickTime = 0L;

    /**
     * This is a cylinder test: only the XZ distance to the event centre matters, so height never
     * takes the player out. Unlike the quest path, zoneCaptured stays true after a capture, so
     * onZoneCaptured fires once until something clears it, as triggerZoneExitDeath does.
     */
    private static void checkZoneCapture(class_310 client) {
        if (client.field_1724 == null) return;

        PokeventState.ZoneCaptureEvent evt = PokeventState.activeZoneCaptureEvent;
        // With no event, the timer, contest flag and tick clock drop to zero, but zoneCaptured is
        // left as it is.
        if (evt == null) {
            wasInZone = false;
            PokeventState.zoneCaptureStartTime = 0L;
            PokeventState.isZoneContested = false;
            lastZoneTickTime = 0L;
            return;
        }

        if (!PokeventState.hasJoined) return; // Ne scanne la zone que si le joueur a rejoint l'event

        String localName = client.field_1724.method_5477().getString().toLowerCase();
        // Eliminated players neither progress nor reset here. The name is lower-cased to match the
        // entries in deadPlayers.
        if (PokeventState.deadPlayers.contains(localName)) return;

        double px = client.field_1724.method_23317();
        double py = client.field_1724.method_23318();
        double pz = client.field_1724.method_23321();

        // We check horizontal XZ radius only (cylinder detection)
        double dx = evt.x - px;
        double dz = evt.z - pz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // For example, with centre (100, 200), radius 10 and the player at (106, 208), sqrt(36 +
        // 64) = 10 ≤ 10, so the player is inside on the boundary.
        boolean inZone = dist <= evt.radius;

        // Check if other live players are in the zone to contest capture
        boolean isContested = false;
        if (inZone && client.field_1687 != null) {
            for (class_742 otherPlayerObj : client.field_1687.method_18456()) {
                if (otherPlayerObj == client.field_1724) continue;
                String otherName = otherPlayerObj.method_5477().getString().toLowerCase();
                if (PokeventState.deadPlayers.contains(otherName)) continue;

                double ox = otherPlayerObj.method_23317();
                double oz = otherPlayerObj.method_23321();
                double odx = evt.x - ox;
                double odz = evt.z - oz;
                double odist = Math.sqrt(odx * odx + odz * odz);

                if (odist <= evt.radius) {
                    isContested = true;
                    break;
                }
            }
        }
        PokeventState.isZoneContested = isContested;

        if (inZone) {
            long now = System.currentTimeMillis();
            // Restarts the timer on the first tick inside, or if it was zeroed while the player
            // stayed inside.
            if (!wasInZone || PokeventState.zoneCaptureStartTime == 0L) {
                PokeventState.zoneCaptureStartTime = now;
                wasInZone = true;
            }

            // If contested, freeze capture timer progress by shifting start time forward!
            if (isContested && lastZoneTickTime > 0L) {
                // Same freeze as the quest timer: each contested tick moves the start forward by
                // its gap, so elapsed time does not grow.
                long delta = now - lastZoneTickTime;
                PokeventState.zoneCaptureStartTime += delta; // Shift start time forward, freezing progress
            }
            lastZoneTickTime = now;

            // Check if capture finished
            long elapsed = System.currentTimeMillis() - PokeventState.zoneCaptureStartTime;
            // The zoneCaptured check ensures that staying in the zone after 25 s does not run the
            // capture path again.
            if (elapsed >= 25000L && !PokeventState.zoneCaptured) {
                PokeventState.zoneCaptured = true;
                onZoneCaptured(client, evt);
            }
        } else {
            // If the player leaves the zone early, reset their progress
            if (wasInZone) {
                // No warning is shown after a finished capture, but the timer still resets when
                // the player leaves.
                if (PokeventState.zoneCaptureStartTime > 0L && !PokeventState.zoneCaptured) {
                    client.field_1724.method_7353(class_2561.method_43470("§c⚠ Vous avez quitté la zone de capture ! Progression réinitialisée à 0s."), false);
                    client.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                }
                PokeventState.zoneCaptureStartTime = 0L;
                wasInZone = false;
            }
            lastZoneTickTime = 0L;
            PokeventState.isZoneContested = false;
        }
    }

    /**
     * Marks the local player as dead, clears the event and capture state, warps to lobbyWarp by
     * sending a chat command, shows death particles and reports the death.
     */
    private static void triggerZoneExitDeath(class_310 client, PokeventState.ZoneCaptureEvent evt) {
        if (client.field_1724 == null) return;
        String playerName = client.field_1724.method_5477().getString();
        // The name is added first, so from the next tick checkZoneCapture, the team-up check and
        // the contest scans all skip this player.
        PokeventState.deadPlayers.add(playerName.toLowerCase());

        // Clean states
        PokeventState.activeZoneCaptureEvent = null;
        PokeventState.zoneCaptureStartTime = 0L;
        PokeventState.zoneCaptured = false;

        client.field_1724.method_7353(class_2561.method_43470("§c§l☠ ÉLIMINATION ☠ §eVous avez quitté la zone de capture §6" + evt.poiName + "§e et avez été éliminé !"), false);
        client.field_1724.method_7353(class_2561.method_43470("§7Raison : §cSortie de zone PoC en cours de capture. Téléportation vers le lobby..."), false);

        // Warp back to the lobby
        client.field_1724.field_3944.method_45731("warp " + PokeventState.lobbyWarp);

        spawnDeathFirework(client);
        PokeventWebSocketClient.sendDeath();
    }

    /**
     * Called once from checkZoneCapture after zoneCaptured is set. It shows chat, a title,
     * particles and a sound locally, then sends a signed capture packet. The title colour and
     * particle colour both follow the rarity string.
     */
    private static void onZoneCaptured(class_310 client, PokeventState.ZoneCaptureEvent evt) {
        String playerName = client.field_1724.method_5477().getString();

        // Broadcast to screen locally
        client.field_1724.method_7353(class_2561.method_43470("§8[§6Pokévent§8] §a🎉 §l" + playerName + " §aa capturé la zone §6" + evt.poiName + " §7(§e" + (int)evt.x + ", " + (int)evt.y + ", " + (int)evt.z + "§7)!"), false);

        // Display title announcement
        PokeventState.showCustomAnnouncement(
            rarityColorFor(evt.rarity) + "§lZone Capturée !", 
            "§f" + evt.poiName + " §7— §6Loot en route !", 
            5000
        );

        // Spawn local firework particles burst
        spawnFireworkParticles(client, evt.x, evt.y, evt.z, evt.rarity);

        // Play capture sound
        client.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);

        // Securely sign & send the capture to the backend
        try {
            // Only the uuid and poiName are signed. rarity and capturedBy travel in the packet
            // unsigned.
            String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
            JsonObject checkData = new JsonObject();
            checkData.addProperty("uuid", uuid);
            checkData.addProperty("poiName", evt.poiName);

            String secret = PhoneDataManager.getState().securitySecret;
            if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                secret = "CHANGE_ME_HMAC_SECRET";
            }
            String signature = PokeventCrypto.calculateHMAC(checkData, secret);

            JsonObject packet = new JsonObject();
            packet.addProperty("type", "POKEVENT_ZONE_CAPTURED");
            packet.addProperty("poiName", evt.poiName);
            packet.addProperty("rarity", evt.rarity);
            packet.addProperty("capturedBy", playerName);
            packet.addProperty("signature", signature);
            PokeventWebSocketClient.sendText(packet.toString());
        } catch (Throwable ignored) {}
    }

    /**
     * Maps a rarity name, French or English and ignoring case, to a colour code. Null and unknown
     * values, including commun, fall to the white default; for example, Legendary gives §6.
     */
    private static String rarityColorFor(String rarity) {
        if (rarity == null) return "§f";
        return switch (rarity.toLowerCase()) {
            case "rare" -> "§a";
            case "epique", "epic" -> "§d";
            case "legendaire", "legendary" -> "§6";
            default -> "§f"; // common
        };
    }

    public static void spawnFireworkParticles(class_310 client, double x, double y, double z, String rarity) {
        if (client.field_1687 == null) return;
        // Uses the same rarity keys as rarityColorFor. Null is turned into an empty string first
        // because switching on a null String throws NullPointerException.
        Vector3f color = switch (rarity == null ? "" : rarity.toLowerCase()) {
            case "rare" -> new Vector3f(0.18f, 0.82f, 0.34f); // Green
            case "epique", "epic" -> new Vector3f(0.75f, 0.34f, 0.95f); // Purple
            case "legendaire", "legendary" -> new Vector3f(1.0f, 0.82f, 0.12f); // Gold
            default -> new Vector3f(0.8f, 0.8f, 0.8f); // Silver
        };

        // One particle option built from the colour and the size 2.0 is reused for all 80 dust
        // particles.
        class_2394 pt = new class_2390(color, 2.0f);
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // Spawn colored dust bursts
        for (int i = 0; i < 80; i++) {
            // Dust is spread over a 4 × 4 block area up to 3 blocks above the point, each particle
            // moving up at 0.2. Then 30 field_11248 particles fill a 2-block box with random
            // drift.
            double ox = (rng.nextDouble() - 0.5) * 4.0;
            double oy = rng.nextDouble() * 3.0;
            double oz = (rng.nextDouble() - 0.5) * 4.0;
            client.field_1687.method_8406(pt, x + ox, y + oy, z + oz, 0.0, 0.2, 0.0);
        }
        // Puffs of cloud
        for (int i = 0; i < 30; i++) {
            double ox = (rng.nextDouble() - 0.5) * 2.0;
            double oy = rng.nextDouble() * 2.0;
            double oz = (rng.nextDouble() - 0.5) * 2.0;
            client.field_1687.method_8406(class_2398.field_11248, x + ox, y + oy, z + oz, (rng.nextDouble() - 0.5) * 0.3, rng.nextDouble() * 0.5, (rng.nextDouble() - 0.5) * 0.3);
        }
    }

    /**
     * Plays at the local player's own position and does nothing without a world or a player. It
     * spawns 50 field_11237 particles rising at 0.15 within a 3-block box, then 20 field_11248
     * particles with small random drift.
     */
    public static void spawnDeathFirework(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        double x = client.field_1724.method_23317();
        double y = client.field_1724.method_23318();
        double z = client.field_1724.method_23321();

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Spawn smoke cloud explosions
        for (int i = 0; i < 50; i++) {
            double ox = (rng.nextDouble() - 0.5) * 3.0;
            double oy = rng.nextDouble() * 2.5;
            double oz = (rng.nextDouble() - 0.5) * 3.0;
            client.field_1687.method_8406(class_2398.field_11237, x + ox, y + oy, z + oz, 0.0, 0.15, 0.0);
        }
        for (int i = 0; i < 20; i++) {
            double ox = (rng.nextDouble() - 0.5) * 2.0;
            double oy = rng.nextDouble() * 2.0;
            double oz = (rng.nextDouble() - 0.5) * 2.0;
            client.field_1687.method_8406(class_2398.field_11248, x + ox, y + oy, z + oz, (rng.nextDouble() - 0.5) * 0.2, rng.nextDouble() * 0.3, (rng.nextDouble() - 0.5) * 0.2);
        }
    }

    /**
     * All of these are written by checkActiveBattle. wasInBattle turns on when the bridge reports
     * an opponent and off when the report stops. The two fainted flags collect knock-out evidence
     * during a fight for the outcome heuristic.
     */
    private static boolean wasInBattle = false;
    private static boolean wasLocalPlayerFaintedInBattle = false;
    private static boolean wasOpponentFaintedInBattle = false;
    /**
     * Opponent of the running battle. The survival check, the tracker check and the chat scraper
     * read it. It is cleared after a battle with a known opponent ends.
     */
    private static String activeOpponentName = null;
    /**
     * chatWinner, chatLoser and chatForfeit are filled from chat by handleIncomingChatMessage.
     * They are reset when a battle starts, and the delayed resolution prefers chatWinner over the
     * knock-out heuristic.
     */
    private static String chatWinner = null;
    private static String chatLoser = null;
    private static boolean chatForfeit = false;
    /**
     * The last opponent and the end time let result lines that arrive up to 10 s after the battle
     * still be matched.
     */
    private static String lastActiveOpponentName = null;
    private static long lastBattleEndTime = 0L;
    /**
     * Catches the move to joined in checkNewCaptures, which resets the capture baseline and stamps
     * lastJoinTime.
     */
    private static boolean wasJoinedLastTick = false;
    public static long lastJoinTime = 0L;
    /**
     * Stable keys of Pokémon already accounted for; an owned Pokémon missing from this set is a
     * new-capture candidate. Chat captures add keys with a timestamp, so those keys never match a
     * snapshot key.
     */
    private static final Set<String> seenPokemonKeys = new HashSet<>();
    /**
     * True after the first complete snapshot. Before that, every owned Pokémon is recorded as seen
     * and never reported.
     */
    private static boolean partySnapshotInitialized = false;
    /**
     * captureCheckTimer throttles snapshots to one every 20 ticks. battleCheckTimer counts up to
     * 100 before the battle sound is stopped.
     */
    private static int captureCheckTimer = 0;
    private static int battleCheckTimer = 0;
    /**
     * Number of PC sources advanced per tick while the storage screen is closed, which spreads
     * reconciliation over many ticks.
     */
    private static final int PC_SCAN_SOURCES_PER_TICK = 1;
    /**
     * Set on every tick a non-battle screen is open; reports are held back for 12 s after it.
     */
    private static long lastStorageScreenTime = 0L;

    /**
     * Grace clocks: a full reset holds back reports for 45 s and a reconnect reset for 15 s. Each
     * reset zeroes the other clock, so only one grace runs at a time.
     */
    private static long lastBaselineResetTime = 0L;
    private static long reconnectBaselineResetTime = 0L;
    /**
     * Lets the next checkNewCaptures skip the 20-tick throttle once. volatile makes a write from
     * another thread visible to the tick thread.
     */
    private static volatile boolean immediateCheckPending = false;

    /**
     * Forgets every seen key and dedupe entry and restarts the bridge reconciliation, so the next
     * complete snapshot rebuilds the baseline without reporting. The 45 s login grace starts now.
     */
    public static void resetCaptureBaseline() {
        seenPokemonKeys.clear();
        chatCapturesDeduplication.clear();
        partySnapshotInitialized = false;
        PokeventCobblemonBridge.resetOwnedPokemonReconciliation();
        immediateCheckPending = false;
        lastBaselineResetTime = System.currentTimeMillis();
        reconnectBaselineResetTime = 0L;
        VelneZaDiagnostics.info("[Pokevent-Ticker] Capture baseline reset (full Pokédex sync).");
    }

    /**
     * Short-grace reset after a WebSocket reconnect.
     * Uses an independent 15s grace timer instead of the 45s login grace timer.
     */
    public static void resetCaptureBaselineOnReconnect() {
        seenPokemonKeys.clear();
        chatCapturesDeduplication.clear();
        partySnapshotInitialized = false;
        PokeventCobblemonBridge.resetOwnedPokemonReconciliation();
        immediateCheckPending = false;
        // Only the WS reconnect grace timer — not the 45s login grace timer.
        reconnectBaselineResetTime = System.currentTimeMillis();
        // Zeroing the login clock ends any 45 s grace that is still running, so after a reconnect
        // only the 15 s window applies.
        lastBaselineResetTime = 0L;
        VelneZaDiagnostics.info("[Pokevent-Ticker] Capture baseline reset (WS reconnect, 15s grace).");
    }

    /**
     * Runs a capture check straight away, skipping the throttle. The grace windows and the 12 s
     * storage-screen window still apply.
     */
    public static void triggerImmediateCaptureCheck() {
        immediateCheckPending = true;
        PokeventCobblemonBridge.requestOwnedPokemonReconciliation();
        checkNewCaptures();
    }

    // Chat captures deduplication map (species => timestamp)
    private static final Map<String, Long> chatCapturesDeduplication = new HashMap<>();

    /**
     * Checks one chat line for four things in turn: a duel challenge from the local player, a
     * battle result against the current or recent opponent, coordinates for a temporary compass
     * marker, and a capture. The capture part returns early at several points, so it has to stay
     * last.
     */
    public static void handleIncomingChatMessage(String message) {
        if (message == null || message.isBlank()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || !PokeventState.hasJoined) return;

        // Colour codes are stripped for challenge parsing. The result, marker and capture checks
        // work on the original message, lower-cased.
        String rawCleanText = message.replaceAll("§[0-9a-fk-or]", "").trim();
        
        // ── DUEL CHALLENGE DETECTION ──
        if (rawCleanText.contains("a défié") || rawCleanText.contains("challenged")) {
            // For example, [Duel] Ash a défié Misty! gives initiator Ash and target Misty. The
            // force-battle packet is sent only when the initiator is the local player, compared
            // ignoring case.
            String initiator = null;
            String targetName = null;
            if (rawCleanText.contains("a défié")) {
                int index = rawCleanText.indexOf("a défié");
                initiator = rawCleanText.substring(0, index).replace("[Duel]", "").trim();
                targetName = rawCleanText.substring(index + "a défié".length()).replace("!", "").trim();
            } else if (rawCleanText.contains("challenged")) {
                int index = rawCleanText.indexOf("challenged");
                initiator = rawCleanText.substring(0, index).replace("[Duel]", "").trim();
                targetName = rawCleanText.substring(index + "challenged".length()).replace("!", "").trim();
            }

            if (initiator != null && targetName != null && initiator.equalsIgnoreCase(client.field_1724.method_5477().getString())) {
                // The local player issued the challenge: send ServerboundForceBattlePacket for the target
                UUID targetUuid = null;
                // The target UUID is looked up in the tab list first, then among loaded players by
                // name. If neither finds it, nothing is sent.
                if (client.method_1562() != null) {
                    class_640 entry = client.method_1562().method_2874(targetName);
                    if (entry != null) {
                        targetUuid = entry.method_2966().getId();
                    }
                }
                if (targetUuid == null) {
                    for (class_742 p : client.field_1687.method_18456()) {
                        if (p.method_5477().getString().equalsIgnoreCase(targetName)) {
                            targetUuid = p.method_5667();
                            break;
                        }
                    }
                }
                if (targetUuid != null) {
                    try {
                        ServerboundForceBattlePacket packet = new ServerboundForceBattlePacket(targetUuid);
                        ClientPlayNetworking.send(packet);
                        VelneZaDiagnostics.info("[Pokevent] Sent ServerboundForceBattlePacket for: " + targetName + " (" + targetUuid + ")");
                    } catch (Throwable t) {
                        VelneZaDiagnostics.error("[Pokevent] Failed to send ServerboundForceBattlePacket: " + t.getMessage());
                    }
                }
            }
        }

        String lowerMessage = message.toLowerCase();

        // ── Battle chat scraper to determine winner / forfeit ──────────────
        String oppName = activeOpponentName;
        // Without an active opponent, the previous one is used for 10000 ms after the battle
        // ended.
        if (oppName == null && System.currentTimeMillis() - lastBattleEndTime < 10000) {
            oppName = lastActiveOpponentName;
        }

        if (oppName != null) {
            String selfName = client.field_1724.method_5477().getString();

            boolean isForfeit = lowerMessage.contains("forfeited") || lowerMessage.contains("forfait") || 
                                lowerMessage.contains("fled the battle") || lowerMessage.contains("s'est enfui") || 
                                lowerMessage.contains("a fui") || lowerMessage.contains("fled");

            if (isForfeit) {
                int actionIdx = -1;
                // Action words are tried in this order, and the first one found in the line gives
                // the position compared with the name positions.
                String[] actionWords = {"forfeited", "forfait", "fled", "fui"};
                for (String w : actionWords) {
                    int idx = lowerMessage.indexOf(w);
                    if (idx != -1) {
                        actionIdx = idx;
                        break;
                    }
                }
                if (actionIdx != -1) {
                    int selfIdx = findNameIndex(message, selfName);
                    int oppIdx = findNameIndex(message, oppName);
                    String foundLoser = null;
                    // The loser is whoever is named before the action word, checking the local
                    // player first; if neither name comes before it, the only name present is
                    // taken. For example, in Misty forfeited, the opponent's index 0 comes before
                    // the action, so Misty loses and the local player wins.
                    if (selfIdx != -1 && selfIdx < actionIdx) foundLoser = selfName;
                    else if (oppIdx != -1 && oppIdx < actionIdx) foundLoser = oppName;
                    else if (selfIdx != -1 && oppIdx == -1) foundLoser = selfName;
                    else if (oppIdx != -1 && selfIdx == -1) foundLoser = oppName;

                    if (foundLoser != null) {
                        chatLoser = foundLoser;
                        chatWinner = foundLoser.equalsIgnoreCase(selfName) ? oppName : selfName;
                        // chatForfeit stays true until the next battle starts, so later lines in
                        // the same fight cannot replace the forfeit result with a parsed win.
                        chatForfeit = true;
                        VelneZaDiagnostics.info("[Pokevent-ChatScraper] Detected forfeit from chat: loser=" + chatLoser + ", winner=" + chatWinner);
                    }
                }
            }

            if (!chatForfeit) {
                // The win words are broad, and any line containing won or wins matches, so the
                // name positions below decide the result.
                boolean isWin = lowerMessage.contains("won the battle") || lowerMessage.contains("wins the battle") || 
                                lowerMessage.contains("gagne le combat") || lowerMessage.contains("gagné le combat") || 
                                lowerMessage.contains("won") || lowerMessage.contains("wins") || 
                                lowerMessage.contains("gagne") || lowerMessage.contains("gagné") || 
                                lowerMessage.contains("victoire de");
                if (isWin) {
                    int selfIdx = findNameIndex(message, selfName);
                    int oppIdx = findNameIndex(message, oppName);
                    String foundWinner = null;
                    // With one name present, that name wins. With both present, the name closer to
                    // the first win word wins. For example, in ash won against misty, won is at 4,
                    // Ash at 0 and Misty at 16, giving distances 4 and 12, so Ash wins.
                    if (selfIdx != -1 && oppIdx == -1) foundWinner = selfName;
                    else if (oppIdx != -1 && selfIdx == -1) foundWinner = oppName;
                    else if (selfIdx != -1 && oppIdx != -1) {
                        int winActionIdx = -1;
                        String[] winWords = {"won", "wins", "gagne", "gagné", "victoire"};
                        for (String w : winWords) {
                            int idx = lowerMessage.indexOf(w);
                            if (idx != -1) {
                                winActionIdx = idx;
                                break;
                            }
                        }
                        if (winActionIdx != -1) {
                            int distSelf = Math.abs(selfIdx - winActionIdx);
                            int distOpp = Math.abs(oppIdx - winActionIdx);
                            foundWinner = distSelf < distOpp ? selfName : oppName;
                        }
                    }

                    if (foundWinner != null) {
                        chatWinner = foundWinner;
                        chatLoser = foundWinner.equalsIgnoreCase(selfName) ? oppName : selfName;
                        VelneZaDiagnostics.info("[Pokevent-ChatScraper] Detected winner from chat: " + chatWinner + ", loser=" + chatLoser);
                    }
                }
            }
        }

        // ── SPAWN / DROP COORDINATES COMPASS MARKER ──
        boolean isEventDrop = lowerMessage.contains("drop") || lowerMessage.contains("loot") || lowerMessage.contains("ravitaillement") || lowerMessage.contains("spawn") || lowerMessage.contains("poc") || lowerMessage.contains("coordonn") || lowerMessage.contains("position");
        if (isEventDrop) {
            // Any keyword marks the line. The first three integers separated by a comma, slash or
            // whitespace become x, y and z. For example, Drop en 120, 64, -300 sets a marker at
            // (120, 64, -300) for 180000 ms.
            Matcher m = Pattern.compile("(-?\\d+)\\s*[,/\\s]\\s*(-?\\d+)\\s*[,/\\s]\\s*(-?\\d+)").matcher(message);
            if (m.find()) {
                try {
                    double x = Double.parseDouble(m.group(1));
                    double y = Double.parseDouble(m.group(2));
                    double z = Double.parseDouble(m.group(3));
                    // A y outside -64 to 320 drops the match, so number triples with an impossible
                    // height set no marker.
                    if (y >= -64.0 && y <= 320.0) {
                        PokeventState.tempMarkerX = x;
                        PokeventState.tempMarkerY = y;
                        PokeventState.tempMarkerZ = z;
                        PokeventState.tempMarkerEndTime = System.currentTimeMillis() + 180000L;
                        
                        String label = "§e📦 LOOT/DROP";
                        // The label for poc wins over ravitaillement, which wins over the default
                        // loot label.
                        if (lowerMessage.contains("poc")) label = "§d⚑ ZONE POC";
                        else if (lowerMessage.contains("ravitaillement")) label = "§c📦 RAVITAILLEMENT";
                        PokeventState.tempMarkerLabel = label;
                        
                        client.field_1724.method_7353(class_2561.method_43470("§8[§6Pokévent§8] §a📌 Nouveau point d'intérêt marqué sur la boussole : " + label + " §7(" + (int)x + ", " + (int)y + ", " + (int)z + ") pendant 3 minutes !"), false);
                        client.field_1724.method_5783(class_3417.field_26980, 1.0f, 1.0f);
                    }
                } catch (Throwable ignored) {}
            }
        }

        // Check capture conditions
        String playerName = client.field_1724.method_5477().getString();

        // A capture line must contain the player name with exact case, plus one of these: a
        // storage word together with a transfer word, a capture word, or a full-party phrase. Any
        // other line ends the method here.
        boolean isPcCapture = message.contains(playerName) && 
                              (lowerMessage.contains("pc") || lowerMessage.contains("boîte") || lowerMessage.contains("boite") || lowerMessage.contains("box") || lowerMessage.contains("boites") || lowerMessage.contains("boîtes")) &&
                              (lowerMessage.contains("envoyé") || lowerMessage.contains("envoye") || lowerMessage.contains("transféré") || lowerMessage.contains("transfere") || lowerMessage.contains("sent") || lowerMessage.contains("transferred") || lowerMessage.contains("stocké") || lowerMessage.contains("stocke") || lowerMessage.contains("stored") || lowerMessage.contains("déplacé") || lowerMessage.contains("deplace") || lowerMessage.contains("moved"));

        boolean isPersonalCapture = message.contains(playerName) && 
                (lowerMessage.contains("capturé") || lowerMessage.contains("captured") || 
                 lowerMessage.contains("caught") || lowerMessage.contains("attrapé") || lowerMessage.contains("catch"));

        boolean isPartyFullCapture = message.contains(playerName) && 
                (lowerMessage.contains("party was full") || lowerMessage.contains("équipe est pleine") || lowerMessage.contains("equipe est pleine"));

        if (!isPcCapture && !isPersonalCapture && !isPartyFullCapture) return;

        // Parse out potential species name
        String cleanText = message.replaceAll("[.,!?:;\"'()§]", " ");
        // words has punctuation replaced by spaces for the single-word pass. rawWords keeps
        // punctuation, so a name like Mime Jr. survives for the multi-word pass.
        String[] words = cleanText.split("\\s+");
        String[] rawWords = message.replaceAll("§[0-9a-fk-or]", "").split("\\s+");
        String detectedSpecies = null;

        // 1. Recherche mot par mot
        for (String word : words) {
            // Each word has its accents stripped and everything except a to z removed, and results
            // under 3 letters are skipped. The first valid species is translated to English and
            // wins.
            String stripped = PokeventCobblemonBridge.stripAccents(word);
            String wordClean = stripped.replaceAll("[^a-z]", "");
            if (wordClean.length() < 3) continue;
            if (PokeventCobblemonBridge.isValidSpecies(wordClean)) {
                detectedSpecies = PokeventCobblemonBridge.translateFrenchToEnglish(wordClean);
                break;
            }
        }

        // 2. Recherche par combinaison de 2 à 3 mots consécutifs (pour les noms composés comme "Mime Jr.")
        if (detectedSpecies == null && rawWords.length >= 2) {
            outer:
            for (int i = 0; i < rawWords.length - 1; i++) {
                // Tries windows of 2 and 3 words from each start position, keeping only letters,
                // dots, hyphens and spaces. The first valid name ends both loops.
                for (int len = 2; len <= 3 && i + len <= rawWords.length; len++) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = i; j < i + len; j++) {
                        if (j > i) sb.append(' ');
                        sb.append(rawWords[j]);
                    }
                    String candidate = PokeventCobblemonBridge.stripAccents(sb.toString().toLowerCase().trim());
                    String candidateClean = candidate.replaceAll("[^a-z.\\- ]", "").trim();
                    if (candidateClean.length() < 3) continue;
                    if (PokeventCobblemonBridge.isValidSpecies(candidateClean)) {
                        detectedSpecies = PokeventCobblemonBridge.translateFrenchToEnglish(candidateClean);
                        break outer;
                    }
                }
            }
        }

        if (detectedSpecies == null) return;

        // Ignore duplicates within 3s
        long now = System.currentTimeMillis();
        // A second report for the same lower-cased species within 3000 ms is dropped, whether the
        // first came from chat or from a snapshot.
        String dedupeKey = detectedSpecies.toLowerCase();
        Long lastTime = chatCapturesDeduplication.get(dedupeKey);
        if (lastTime != null && (now - lastTime) < 3000L) {
            return; // Deduplicate
        }
        chatCapturesDeduplication.put(dedupeKey, now);

        // The timestamp makes this key unique, and it never equals a snapshot's stable key. A
        // failed send can therefore remove exactly this entry.
        String seenKey = "chat_capture#" + detectedSpecies.toLowerCase() + "#" + now;
        seenPokemonKeys.add(seenKey);

        VelneZaDiagnostics.info("[Pokevent-Ticker] Chat Capture detected: " + detectedSpecies);

        // Retrieve species types
        List<String> types = PokeventCobblemonBridge.getSpeciesTypes(detectedSpecies);

        // Report the capture to the backend
        JsonArray typesArray = new JsonArray();
        for (String t : types) typesArray.add(t);

        String captureId = UUID.randomUUID().toString();
        String coords = (int)client.field_1724.method_23317() + "," + (int)client.field_1724.method_23318() + "," + (int)client.field_1724.method_23321();
        // Chat gives no level, so 1 is sent. Quests advance only when sendReportCapture returns
        // true.
        boolean sent = PokeventWebSocketClient.sendReportCapture(captureId, detectedSpecies, 1, typesArray, coords, "chat");
        if (sent) {
            // Update quests
            for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                // CATCH_COBBLEMON and NPC_Catch count every capture. CATCH_TYPE and NPC_TypeCatch
                // count only when one of the species' cleaned, English-translated types equals the
                // quest's cleaned extra.
                boolean isCatchQuest = ("CATCH_COBBLEMON".equalsIgnoreCase(q.type) || "NPC_Catch".equalsIgnoreCase(q.type)) && !"EVENT_POC_CAPTURE".equalsIgnoreCase(q.type);
                boolean isTypeCatchQuest = "CATCH_TYPE".equalsIgnoreCase(q.type) || "NPC_TypeCatch".equalsIgnoreCase(q.type);

                if (isCatchQuest && !q.completed) {
                    q.progress = Math.min(q.target, q.progress + 1);
                    client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §f" + q.title + " §7— Capture (PC) : §b" + q.progress + "§7/§b" + q.target), false);
                    if (q.progress >= q.target) {
                        q.completed = true;
                        client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                        client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                        spawnFireworkParticles(client, client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), "commun");
                    }
                } else if (isTypeCatchQuest && !q.completed) {
                    boolean typeMatched = false;
                    String extraClean = PokeventCobblemonBridge.cleanTypeStr(q.extra);
                    extraClean = PokeventCobblemonBridge.translateTypeFrenchToEnglish(extraClean);

                    for (String pType : types) {
                        String cleanType = PokeventCobblemonBridge.cleanTypeStr(pType);
                        cleanType = PokeventCobblemonBridge.translateTypeFrenchToEnglish(cleanType);
                        if (cleanType.equals(extraClean)) {
                            typeMatched = true;
                            break;
                        }
                    }

                    if (typeMatched) {
                        q.progress = Math.min(q.target, q.progress + 1);
                        client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §f" + q.title + " §7— Type §e" + q.extra.toUpperCase() + " (PC) : §b" + q.progress + "§7/§b" + q.target), false);
                        if (q.progress >= q.target) {
                            q.completed = true;
                            client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                            client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                            spawnFireworkParticles(client, client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), "commun");
                        }
                    }
                }
            }
        } else {
            // Report not sent: clear dedupe guards so a retry can fire again.
            chatCapturesDeduplication.remove(dedupeKey);
            seenPokemonKeys.remove(seenKey);
        }
    }

    public static void checkNewCaptures() {
        class_310 client = class_310.method_1551();
        // Leaving the event forgets the seen keys and clears the joined flag, so rejoining
        // triggers a full baseline reset.
        if (client == null || client.field_1724 == null || !PokeventState.hasJoined) {
            seenPokemonKeys.clear();
            partySnapshotInitialized = false;
            wasJoinedLastTick = false;
            return;
        }

        if (!wasJoinedLastTick) {
            wasJoinedLastTick = true;
            resetCaptureBaseline();
            lastJoinTime = System.currentTimeMillis();
        }

        long measured = ClientPerfTelemetry.begin();
        // While a storage screen is open, the bridge is asked to reconcile and only its status is
        // read. Otherwise one PC source is advanced per tick.
        boolean pcOpen = client.field_1755 instanceof class_465<?> handledScreen
                && CobblemonScreenSafety.isPokemonStorageHandler(handledScreen.method_17577());
        if (pcOpen) {
            PokeventCobblemonBridge.requestOwnedPokemonReconciliation();
        }
        PokeventCobblemonBridge.ReconciliationStatus pcStatus = pcOpen
                ? PokeventCobblemonBridge.currentReconciliationStatus()
                : PokeventCobblemonBridge.advancePcReconciliation(PC_SCAN_SOURCES_PER_TICK);
        ClientPerfTelemetry.end("pokevent.pc_scan_batch", measured, pcStatus.reconciledNow() ? 1L : 0L);

        // A reconciliation that just finished skips the throttle, so fresh PC contents are
        // compared on the same tick.
        if (!immediateCheckPending && !pcStatus.reconciledNow()) {
            captureCheckTimer++;
            if (captureCheckTimer < 20) return;
        }
        captureCheckTimer = 0;
        immediateCheckPending = false;

        try {
            PokeventCobblemonBridge.OwnedPokemonSnapshot owned =
                    PokeventCobblemonBridge.currentOwnedPokemonSnapshot(
                            client.field_1724, pcStatus.reconciledNow());
            List<PokeventCobblemonBridge.PartyPokemon> pokemonList = owned.pokemon();
            // Reporting needs an earlier complete snapshot and a complete current one. When
            // reporting is off, every unseen Pokémon below is simply recorded as seen.
            boolean shouldReportNewPokemon = partySnapshotInitialized && owned.complete();

            boolean inLoginGrace = (lastBaselineResetTime > 0L && (System.currentTimeMillis() - lastBaselineResetTime) < 45000);
            boolean inReconnectGrace = (reconnectBaselineResetTime > 0L && (System.currentTimeMillis() - reconnectBaselineResetTime) < 15000);
            // Reports are also held back while field_6012 is under 900, for 45000 ms after join,
            // and for 12 s after a non-battle screen. For example, a Pokémon that appears 5 s
            // after such a screen closes joins the baseline without a report.
            if (inLoginGrace || inReconnectGrace || client.field_1724.field_6012 < 900) {
                shouldReportNewPokemon = false;
            }

            if (System.currentTimeMillis() - lastJoinTime < 45000L) {
                shouldReportNewPokemon = false;
            }

            boolean isRecentlyClosed = (System.currentTimeMillis() - lastStorageScreenTime) < 12000;
            if (isRecentlyClosed) {
                shouldReportNewPokemon = false;
            }

            // Each unseen Pokémon is either reported, when reporting is allowed, or added to the
            // baseline without a report.
            for (PokeventCobblemonBridge.PartyPokemon pokemon : pokemonList) {
                String pokemonKey = pokemon.stableKey();
                if (seenPokemonKeys.contains(pokemonKey)) continue;

                if (shouldReportNewPokemon) {
                    long now = System.currentTimeMillis();
                    String speciesLower = pokemon.species.toLowerCase();
                    Long lastChatTime = chatCapturesDeduplication.get(speciesLower);
                    // A chat report for the same species under 3000 ms ago covers this one, so it
                    // is marked seen without a second report.
                    if (lastChatTime != null && (now - lastChatTime) < 3000L) {
                        seenPokemonKeys.add(pokemonKey);
                        continue;
                    }

                    chatCapturesDeduplication.put(speciesLower, now);

                    // The Pokémon's own UUID becomes the capture id when present, so the backend
                    // sees the same id on every retry.
                    String captureId = pokemon.uuid != null ? pokemon.uuid.toString() : UUID.randomUUID().toString();
                    String coords = (int)client.field_1724.method_23317() + "," + (int)client.field_1724.method_23318() + "," + (int)client.field_1724.method_23321();

                    JsonArray typesArray = new JsonArray();
                    for (String type : pokemon.types) {
                        typesArray.add(type);
                    }

                    VelneZaDiagnostics.info("[Pokevent-Ticker] Capture detected: " + pokemon.species + " (" + pokemonKey + ")");
                    boolean sent = PokeventWebSocketClient.sendReportCapture(captureId, pokemon.species, pokemon.level, typesArray, coords, "snapshot");
                    // Only a successful send marks the key as seen. A failed send leaves it unseen
                    // and removes the dedupe entry, so the next snapshot tries again.
                    if (sent) {
                        seenPokemonKeys.add(pokemonKey);
                        for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                            boolean isCatchQuest = ("CATCH_COBBLEMON".equalsIgnoreCase(q.type) || "NPC_Catch".equalsIgnoreCase(q.type)) && !"EVENT_POC_CAPTURE".equalsIgnoreCase(q.type);
                            boolean isTypeCatchQuest = "CATCH_TYPE".equalsIgnoreCase(q.type) || "NPC_TypeCatch".equalsIgnoreCase(q.type);

                            if (isCatchQuest && !q.completed) {
                                q.progress = Math.min(q.target, q.progress + 1);
                                client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §f" + q.title + " §7— Capture : §b" + q.progress + "§7/§b" + q.target), false);
                                if (q.progress >= q.target) {
                                    q.completed = true;
                                    client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                                    client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                                    spawnFireworkParticles(client, client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), "commun");
                                }
                            } else if (isTypeCatchQuest && !q.completed) {
                                boolean typeMatched = false;
                                String extraClean = PokeventCobblemonBridge.cleanTypeStr(q.extra);
                                extraClean = PokeventCobblemonBridge.translateTypeFrenchToEnglish(extraClean);

                                for (String pType : pokemon.types) {
                                    String cleanType = PokeventCobblemonBridge.cleanTypeStr(pType);
                                    cleanType = PokeventCobblemonBridge.translateTypeFrenchToEnglish(cleanType);
                                    if (cleanType.equals(extraClean)) {
                                        typeMatched = true;
                                        break;
                                    }
                                }

                                if (typeMatched) {
                                    q.progress = Math.min(q.target, q.progress + 1);
                                    client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §f" + q.title + " §7— Type §e" + q.extra.toUpperCase() + " : §b" + q.progress + "§7/§b" + q.target), false);
                                    if (q.progress >= q.target) {
                                        q.completed = true;
                                        client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                                        client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
                                        spawnFireworkParticles(client, client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), "commun");
                                    }
                                }
                            }
                        }
                    } else {
                        // Let a later snapshot retry the report.
                        chatCapturesDeduplication.remove(speciesLower);
                    }
                } else {
                    seenPokemonKeys.add(pokemonKey);
                }
            }
            // Set after the loop, so the first complete snapshot only builds the baseline and
            // reports nothing.
            if (owned.complete()) {
                partySnapshotInitialized = true;
            }
        } catch (Throwable t) {
            // Any failure skips this round. The next throttled check tries again from the same
            // seen keys.
            VelneZaDiagnostics.error("[Pokevent-Ticker] Cobblemon capture check bypassed: " + t.getMessage());
        }
    }

    /**
     * Polls the bridge for the local player's opponent and turns its appearance and disappearance
     * into start and end events. At the end it freezes the knock-out flags and decides the winner
     * 1500 ms later on the client thread, taking the chat result first when there is one.
     */
    public static void checkActiveBattle() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || !PokeventState.hasJoined) return;

        // Si le combat se déroule sur notre écran authoritative, on bypass la détection API
        if (client.field_1755 instanceof AuthoritativeBattleScreen || BattleMusicManager.hasAuthoritativeBattle()) {
            // Battles on the authoritative screen, or flagged by BattleMusicManager, are not
            // tracked here, and the idle counter restarts.
            battleCheckTimer = 0;
            return;
        }

        // Éviter l'appel coûteux si le joueur n'est pas impliqué dans un combat actif
        if (!wasInBattle) {
            // Outside a tracked battle, a cheaper participant check returns early. The idle
            // counter below therefore only counts ticks where the player is a participant but no
            // battle is tracked yet. If the check throws, the full check runs instead.
            try {
                String selfName = client.field_1724.method_5477().getString();
                if (!PokeventCobblemonBridge.isParticipantInActiveBattle(selfName)) {
                    return;
                }
            } catch (Throwable ignored) {}
        }

        // Si le joueur n'est pas en combat : on arrête le son de combat après un délai
        if (!wasInBattle) {
            battleCheckTimer++;
            // After 100 such ticks, the battle sound is stopped unless the battle start screen is
            // showing.
            if (battleCheckTimer > 100) { // 5 secondes
                // Si l'écran actuel n'est pas l'écran de début de combat, on arrête le loop sonore
                if (!(client.field_1755 instanceof LeagueBattleStartScreen)) {
                    LeagueBattleStartScreen.stopBattleSound();
                }
                battleCheckTimer = 0;
            }
        } else {
            battleCheckTimer = 0;
        }

        try {
            // Utilisation du bridge pour récupérer l'adversaire
            String opponent = PokeventCobblemonBridge.getActiveBattleOpponent(client.field_1724.method_5477().getString());
            if (opponent != null) {
                // On the first tick with an opponent, it is recorded, the knock-out flags and chat
                // results from earlier battles are cleared, and the start is reported.
                if (!wasInBattle) {
                    wasInBattle = true;
                    activeOpponentName = opponent;
                    wasLocalPlayerFaintedInBattle = false;
                    wasOpponentFaintedInBattle = false;
                    chatWinner = null;
                    chatLoser = null;
                    chatForfeit = false;
                    PokeventWebSocketClient.sendBattleStart(opponent);
                }
                
                // Surveiller les KO durant le combat pour identifier le gagnant si le serveur quitte instantanément le combat
                if (client.field_1724 != null) {
                    String selfName = client.field_1724.method_5477().getString();
                    // The knock-out evidence only ever turns on: once set, a flag stays true until
                    // the next battle start.
                    if (PokeventCobblemonBridge.isPartyFainted(client.field_1724) || 
                        PokeventCobblemonBridge.isLocalPlayerDefeatedInActiveBattle(selfName)) {
                        wasLocalPlayerFaintedInBattle = true;
                    }
                    if (PokeventCobblemonBridge.isOpponentDefeatedInActiveBattle(opponent)) {
                        wasOpponentFaintedInBattle = true;
                    }
                }
            } else if (wasInBattle) {
                // The end is the first tick without an opponent. The name and end time are kept
                // for the chat scraper's 10 s window.
                wasInBattle = false;
                String opponentName = activeOpponentName;
                lastActiveOpponentName = opponentName;
                lastBattleEndTime = System.currentTimeMillis();
                
                // Quand le combat s'éteint, on stoppe immédiatement la musique de combat
                LeagueBattleStartScreen.stopBattleSound();
                
                // Dernier état de KO au moment de la clôture du combat
                if (client.field_1724 != null) {
                    String selfName = client.field_1724.method_5477().getString();
                    if (PokeventCobblemonBridge.isPartyFainted(client.field_1724) || 
                        PokeventCobblemonBridge.isLocalPlayerDefeatedInActiveBattle(selfName)) {
                        wasLocalPlayerFaintedInBattle = true;
                    }
                    if (opponentName != null && PokeventCobblemonBridge.isOpponentDefeatedInActiveBattle(opponentName)) {
                        wasOpponentFaintedInBattle = true;
                    }
                }
                
                // Wait 1.5 seconds before resolving who won the battle
                if (opponentName != null) {
                    // The flags are copied into finals so the delayed task sees this battle's
                    // values even if a new battle resets the fields first.
                    final boolean localFaintedSnapshot = wasLocalPlayerFaintedInBattle;
                    final boolean opponentFaintedSnapshot = wasOpponentFaintedInBattle;
                    // The delayed executor only waits 1500 ms. The body then goes back through
                    // client.execute, so player and quest access happens on the client thread.
                    CompletableFuture.runAsync(() -> {
                    client.execute(() -> {
                        if (client.field_1724 == null) return;
                        String selfName = client.field_1724.method_5477().getString();
                        boolean isLocalFaintedPost = PokeventCobblemonBridge.isPartyFainted(client.field_1724) || 
                                                     client.field_1724.method_6032() <= 0f || 
                                                     client.field_1724.method_29504();
                        boolean didWeWin;

                        // Check chat scraper results first
                        if (chatWinner != null) {
                            didWeWin = chatWinner.equalsIgnoreCase(selfName);
                            VelneZaDiagnostics.info("[Pokevent-Battle] Outcome resolved via chat scraper: didWeWin=" + didWeWin + " (Winner=" + chatWinner + ")");
                        } else {
                            // Heuristic order: a one-sided knock-out decides the result. Otherwise
                            // a fainted party, zero health or method_29504 after the delay means a
                            // loss, and failing that the result is a win unless the local flag was
                            // set. For example, with both flags set and the player alive, didWeWin
                            // is false.
                            if (localFaintedSnapshot && !opponentFaintedSnapshot) {
                                didWeWin = false;
                            } else if (opponentFaintedSnapshot && !localFaintedSnapshot) {
                                didWeWin = true;
                            } else if (isLocalFaintedPost) {
                                didWeWin = false;
                            } else {
                                didWeWin = !localFaintedSnapshot;
                            }
                            VelneZaDiagnostics.info("[Pokevent-Battle] Outcome resolved via heuristics: didWeWin=" + didWeWin);
                        }

                        if (didWeWin) {
                            // A win reports the victory and advances PVP_COMBAT and PVP_KILLS
                            // quests by one, clamped at target. A loss reports a death.
                            PokeventWebSocketClient.sendReportBattleVictory(opponentName);
                            
                            for (PokeventState.ActiveQuest q : PokeventState.activeQuestsList) {
                                if (("PVP_COMBAT".equalsIgnoreCase(q.type) || "PVP_KILLS".equalsIgnoreCase(q.type)) && !q.completed) {
                                    q.progress = Math.min(q.target, q.progress + 1);
                                    String label = "PVP_KILLS".equalsIgnoreCase(q.type) ? "Progression Kills" : "Progression Combat";
                                    client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §f" + label + " : §b" + q.progress + "/" + q.target), false);
                                    if (q.progress >= q.target) {
                                        q.completed = true;
                                        client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lObjectif atteint ! Retournez voir le PNJ de quête pour valider."), false);
                                        client.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                                    }
                                }
                                
                                // TRACK/SURVIVAL COMPLETE ON DEFEATING TARGET
                                if (("SURVIVAL".equalsIgnoreCase(q.type) || "TRACK".equalsIgnoreCase(q.type)) && !q.completed) {
                                    // A SURVIVAL or TRACK quest whose extra names the beaten
                                    // opponent completes at once and sends an unsigned completion
                                    // packet with the quest id.
                                    if (q.extra != null && q.extra.equalsIgnoreCase(opponentName)) {
                                        q.progress = q.target;
                                        q.completed = true;
                                        client.field_1724.method_7353(class_2561.method_43470("§8[§bQuête§8] §a§lVictoire contre ta cible ! Objectif atteint !"), false);
                                        client.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                                        JsonObject packet = new JsonObject();
                                        packet.addProperty("type", "POKEVENT_QUEST_COMPLETE");
                                        packet.addProperty("questId", q.id);
                                        PokeventWebSocketClient.sendText(packet.toString());
                                    }
                                }
                            }
                        } else {
                            PokeventWebSocketClient.sendDeath();
                        }
                        });
                    }, CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS));
                    // Cleared right after scheduling. The task uses its own captured opponentName.
                    activeOpponentName = null;
                }
            }
        } catch (Throwable ignored) {
            // Fail silently to not crash on Cobblemon version variations
        }
    }

    /**
     * Clears the dwell, so the next entry waits another 1500 ms before its title shows.
     */
    private static void resetPoiState() {
        activeInsidePoi = null;
        enteredPoiTime = 0;
        titleShownForCurrentPoi = false;
    }

    /**
     * Expired clouds, whose endTime is in the past, are removed first. Each remaining cloud asks
     * the particle budget for 6 particles, and once a claim returns fewer the loop stops, so later
     * clouds get nothing this tick.
     */
    private static void tickSmokeClouds(class_310 client) {
        if (client.field_1687 == null || PokeventState.activeSmokeClouds.isEmpty()) return;
        long now = System.currentTimeMillis();
        ThreadLocalRandom rng = ThreadLocalRandom.current();

        PokeventState.activeSmokeClouds.removeIf(cloud -> now > cloud.endTime);

        // Logs only when the millisecond clock modulo 2000 is under 50, a 2.5% window, so the
        // count appears now and then rather than on every tick.
        if (!PokeventState.activeSmokeClouds.isEmpty() && now % 2000 < 50) {
            VelneZaDiagnostics.info("[Pokevent-Ticker] Active smoke clouds count: " + PokeventState.activeSmokeClouds.size());
        }

        for (PokeventState.ActiveSmokeCloud cloud : PokeventState.activeSmokeClouds) {
            int granted = VelneZaParticleBudget.claim(6);
            for (int i = 0; i < granted; i++) {
                // Spawn around the cloud centre within a 9-block square / upward rise
                double px = cloud.x + (rng.nextDouble() - 0.5) * 9.0;
                double py = cloud.y + rng.nextDouble() * 3.0; // Rise up smoothly
                double pz = cloud.z + (rng.nextDouble() - 0.5) * 9.0;
                
                // Alternate between two smoke particle types
                class_2394 particle = rng.nextBoolean() ? class_2398.field_17430 : class_2398.field_17431;
                // Each particle is placed within a 9-block square around the centre and 0 to 3
                // blocks up. It drifts at most 0.005 sideways and rises at 0.002 to 0.007.
                client.field_1687.method_8406(particle, px, py, pz, 
                    (rng.nextDouble() - 0.5) * 0.01, // slight horizontal drift
                    0.002 + rng.nextDouble() * 0.005, // slow rise
                    (rng.nextDouble() - 0.5) * 0.01);
            }
            if (granted < 6) {
                break;
            }
        }
    }

    /**
     * Samples nearby players every 300000 ms during INGAME. A report needs the same player within
     * 15 blocks on two samples in a row, so the earliest report comes about ten minutes after the
     * clock is armed.
     */
    private static void checkTeamUpAntiCheat(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        if (!PokeventState.hasJoined || !"INGAME".equalsIgnoreCase(PokeventState.gameState)) {
            lastNearbyPlayerName = null;
            lastTeamUpCheckTime = 0L;
            return;
        }
        
        String localName = client.field_1724.method_5477().getString();
        if (PokeventState.deadPlayers.contains(localName.toLowerCase())) return;

        long now = System.currentTimeMillis();
        // The first eligible tick only arms the clock, so no sample is taken right after joining
        // or after the game state changes.
        if (lastTeamUpCheckTime == 0L) {
            lastTeamUpCheckTime = now;
            return;
        }

        // Check every 5 minutes (300,000 ms)
        if (now - lastTeamUpCheckTime >= 300000L) {
            lastTeamUpCheckTime = now;

            String foundPlayer = null;
            double radius = 15.0; // 15 blocks radius anti-teaming threshold
            double px = client.field_1724.method_23317();
            double py = client.field_1724.method_23318();
            double pz = client.field_1724.method_23321();

            // The first living, eligible player in world-list order within 15 blocks, in true 3D
            // distance, is the one recorded.
            for (class_742 other : client.field_1687.method_18456()) {
                if (other == client.field_1724) continue;
                String otherName = other.method_5477().getString();
                if (PokeventState.deadPlayers.contains(otherName.toLowerCase())) continue;
                
                // Ignore spectators and creative players
                if (other.method_7325() || other.method_7337()) continue;

                double dx = other.method_23317() - px;
                double dy = other.method_23318() - py;
                double dz = other.method_23321() - pz;
                double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);

                if (dist <= radius) {
                    foundPlayer = otherName;
                    break;
                }
            }

            if (foundPlayer != null) {
                // The signature covers the uuid and cheat type. The suspect and partner names
                // travel beside it unsigned.
                if (foundPlayer.equals(lastNearbyPlayerName)) {
                    // Same player nearby on two consecutive checks
                    try {
                        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
                        JsonObject checkData = new JsonObject();
                        checkData.addProperty("uuid", uuid);
                        checkData.addProperty("cheatType", "TEAM_UP");

                        String secret = PhoneDataManager.getState().securitySecret;
                        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                            secret = "CHANGE_ME_HMAC_SECRET";
                        }
                        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

                        JsonObject packet = new JsonObject();
                        packet.addProperty("type", "POKEVENT_ANTI_CHEAT");
                        packet.addProperty("cheatType", "TEAM_UP");
                        packet.addProperty("suspect", localName);
                        packet.addProperty("partner", foundPlayer);
                        packet.addProperty("signature", signature);
                        PokeventWebSocketClient.sendText(packet.toString());
                    } catch (Throwable ignored) {}
                }
                // Stored whether or not a report went out, so each further sample with the same
                // player nearby reports again.
                lastNearbyPlayerName = foundPlayer;
            } else {
                lastNearbyPlayerName = null;
            }
        }
    }

    /**
     * Always clears admin rights locally and in the main menu cache. Only when a session was
     * logged in beforehand does it POST a signed logout to the backend and tell the player.
     */
    private static void revokeAdminSessionOnWorldChange(class_310 client) {
        // Read before the revoke, so it reflects the session that is ending.
        boolean wasAdmin = ClientAdminPermissions.snapshot().loggedIn();
        ClientAdminPermissions.revokeUntilLogin();
        PokeventState.isAdmin = false;
        PokeventMainMenuScreen.cachedIsAdmin = false;

        if (!wasAdmin) return;
        if (client.field_1724 == null) return;

        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject checkData = new JsonObject();
        checkData.addProperty("uuid", uuid);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "CHANGE_ME_HMAC_SECRET";
        }
        String signature = PokeventCrypto.calculateHMAC(checkData, secret);

        JsonObject requestPayload = new JsonObject();
        requestPayload.addProperty("uuid", uuid);
        requestPayload.addProperty("signature", signature);

        String baseUrl = VelneZaConfig.get().backendUrl;
        // A blank backend URL falls back to a default host. A trailing slash is removed before
        // /api/pokevent/admin/logout is appended, so the path joins with a single slash.
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.pokevent.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        String finalUrl = baseUrl + "/api/pokevent/admin/logout";

        try {
            HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(finalUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(requestPayload.toString()))
                    .build();

            // sendAsync returns at once and the future is discarded, so the response and any send
            // failure are never read. Errors while building the request are caught below.
            HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception ignored) {}

        client.field_1724.method_7353(class_2561.method_43470("§8[§cStaff§8] §c⚠ Changement de monde détecté ! Vos privilèges d'administration ont été révoqués par sécurité. Veuillez vous reconnecter via §e/velneza login <mot_de_passe>§c."), false);
    }

    /**
     * Returns the start of the first whole-word match of the name, ignoring case, falling back to
     * a plain substring index or -1. For example, for Al in pal met al, the word match at 8 is
     * returned rather than the substring at 1.
     */
    private static int findNameIndex(String message, String name) {
        if (message == null || name == null || name.isEmpty()) return -1;
        try {
            Pattern p = Pattern.compile("\\b" + Pattern.quote(name.toLowerCase()) + "\\b");
            Matcher m = p.matcher(message.toLowerCase());
            if (m.find()) {
                return m.start();
            }
        } catch (Throwable ignored) {}
        return message.toLowerCase().indexOf(name.toLowerCase());
    }

    /**
     * Last accepted count for each candy kind, where -1 means not yet calibrated. Only the XL
     * value is tested for calibration, and all four are set together.
     */
    private static int lastXlCandyCount = -1;
    private static int lastLCandyCount = -1;
    private static int lastMCandyCount = -1;
    private static int lastRareCandyCount = -1;

    // Identifiants des bonbons surveillés
    private static final class_2960 CANDY_XL = class_2960.method_60655("cobblemon", "exp_candy_xl");
    private static final class_2960 CANDY_L = class_2960.method_60655("cobblemon", "exp_candy_l");
    private static final class_2960 CANDY_M = class_2960.method_60655("cobblemon", "exp_candy_m");
    /**
     * Both rare-candy ids add to the same rare count in countCandies.
     */
    private static final class_2960 RARE_CANDY_MC = class_2960.method_60655("minecraft", "rare_candy");
    private static final class_2960 RARE_CANDY_COBBLEMON = class_2960.method_60655("cobblemon", "rare_candy");
    // Variables de débounce du détecteur de bonbons
    private static int pendingXlCount = -1;
    private static int pendingLCount = -1;
    private static int pendingMCount = -1;
    private static int pendingRareCount = -1;
    /**
     * Debounce state: a lower count must hold the same value for 40 consecutive ticks before it
     * becomes the new baseline. Increases are accepted and measured at once.
     */
    private static int xlDebounceTicks = 0;
    private static int lDebounceTicks = 0;
    private static int mDebounceTicks = 0;
    private static int rareDebounceTicks = 0;

    /**
     * Flags sudden candy gains. Each kind's rise over its accepted baseline is compared with a
     * threshold: XL 3, L 6, M 5, rare 2. Only the first kind over its threshold, in that order, is
     * reported, and nothing is sent within 3000 ms of a chest harvest or death-drop claim.
     */
    private static void checkCandyDetector(class_310 client) {
        if (client.field_1724 == null) return;
        if (!PokeventState.hasJoined || !"INGAME".equalsIgnoreCase(PokeventState.gameState)) {
            lastXlCandyCount = -1;
            lastLCandyCount = -1;
            lastMCandyCount = -1;
            lastRareCandyCount = -1;
            pendingXlCount = -1;
            pendingLCount = -1;
            pendingMCount = -1;
            pendingRareCount = -1;
            xlDebounceTicks = 0;
            lDebounceTicks = 0;
            mDebounceTicks = 0;
            rareDebounceTicks = 0;
            return;
        }

        CandyCounts candies = countCandies(client.field_1724);
        int currentXl = candies.xl();
        int currentL = candies.large();
        int currentM = candies.medium();
        int currentRare = candies.rare();

        // Première passe de calibrage
        if (lastXlCandyCount == -1) {
            // The first INGAME tick only calibrates, so candies already held when the game starts
            // never count. Leaving INGAME sets everything back to -1.
            lastXlCandyCount = currentXl;
            lastLCandyCount = currentL;
            lastMCandyCount = currentM;
            lastRareCandyCount = currentRare;
            return;
        }

        int diffXl = 0;
        // For example, a baseline of 2 XL and a count of 6 gives a difference of 4 ≥ 3, which is
        // reported, and the baseline becomes 6. A drop to 1 must stay at 1 for 40 ticks before the
        // baseline follows, so moving candy out and back briefly never counts as a gain.
        if (currentXl > lastXlCandyCount) {
            diffXl = currentXl - lastXlCandyCount;
            lastXlCandyCount = currentXl;
            pendingXlCount = -1;
            xlDebounceTicks = 0;
        } else if (currentXl < lastXlCandyCount) {
            // A different lower value restarts the 40-tick count, so the count must stay steady at
            // one value.
            if (pendingXlCount != currentXl) {
                pendingXlCount = currentXl;
                xlDebounceTicks = 0;
            }
            xlDebounceTicks++;
            if (xlDebounceTicks >= 40) { // 2.0 secondes (40 ticks)
                lastXlCandyCount = currentXl;
                pendingXlCount = -1;
                xlDebounceTicks = 0;
            }
        } else {
            pendingXlCount = -1;
            xlDebounceTicks = 0;
        }

        int diffL = 0;
        if (currentL > lastLCandyCount) {
            diffL = currentL - lastLCandyCount;
            lastLCandyCount = currentL;
            pendingLCount = -1;
            lDebounceTicks = 0;
        } else if (currentL < lastLCandyCount) {
            if (pendingLCount != currentL) {
                pendingLCount = currentL;
                lDebounceTicks = 0;
            }
            lDebounceTicks++;
            if (lDebounceTicks >= 40) {
                lastLCandyCount = currentL;
                pendingLCount = -1;
                lDebounceTicks = 0;
            }
        } else {
            pendingLCount = -1;
            lDebounceTicks = 0;
        }

        int diffM = 0;
        if (currentM > lastMCandyCount) {
            diffM = currentM - lastMCandyCount;
            lastMCandyCount = currentM;
            pendingMCount = -1;
            mDebounceTicks = 0;
        } else if (currentM < lastMCandyCount) {
            if (pendingMCount != currentM) {
                pendingMCount = currentM;
                mDebounceTicks = 0;
            }
            mDebounceTicks++;
            if (mDebounceTicks >= 40) {
                lastMCandyCount = currentM;
                pendingMCount = -1;
                mDebounceTicks = 0;
            }
        } else {
            pendingMCount = -1;
            mDebounceTicks = 0;
        }

        int diffRare = 0;
        if (currentRare > lastRareCandyCount) {
            diffRare = currentRare - lastRareCandyCount;
            lastRareCandyCount = currentRare;
            pendingRareCount = -1;
            rareDebounceTicks = 0;
        } else if (currentRare < lastRareCandyCount) {
            if (pendingRareCount != currentRare) {
                pendingRareCount = currentRare;
                rareDebounceTicks = 0;
            }
            rareDebounceTicks++;
            if (rareDebounceTicks >= 40) {
                lastRareCandyCount = currentRare;
                pendingRareCount = -1;
                rareDebounceTicks = 0;
            }
        } else {
            pendingRareCount = -1;
            rareDebounceTicks = 0;
        }

        boolean trigger = false;
        String candyType = "";
        int amount = 0;
        
        // The differences are non-zero only on the tick a rise is accepted, so a single gain is
        // reported at most once.
        if (diffXl >= 3) {
            trigger = true;
            candyType = "Bonbon XL";
            amount = diffXl;
        } else if (diffL >= 6) {
            trigger = true;
            candyType = "Bonbon L";
            amount = diffL;
        } else if (diffM >= 5) {
            trigger = true;
            candyType = "Bonbon M";
            amount = diffM;
        } else if (diffRare >= 2) {
            trigger = true;
            candyType = "Super Bonbon";
            amount = diffRare;
        }

        if (trigger) {
            long now = System.currentTimeMillis();
            // A gain within 3000 ms after either timestamp, both set outside this class, is not
            // reported.
            boolean isWhitelistedChest = now - PokeventState.lastChestHarvestTime <= 3000L;
            boolean isWhitelistedClaim = now - PokeventState.lastDeathDropClaimTime <= 3000L;

            if (!isWhitelistedChest && !isWhitelistedClaim) {
                sendCheatAlert(client, candyType, amount);
            }
        }
    }

    private record CandyCounts(int xl, int large, int medium, int rare) {}

    /**
     * Adds up stack sizes over every inventory slot by registry id and skips empty stacks. A null
     * player yields all zeros.
     */
    private static CandyCounts countCandies(class_1657 player) {
        if (player == null) return new CandyCounts(0, 0, 0, 0);
        int xl = 0;
        int large = 0;
        int medium = 0;
        int rare = 0;
        
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960()) {
                class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
                if (CANDY_XL.equals(id)) xl += stack.method_7947();
                else if (CANDY_L.equals(id)) large += stack.method_7947();
                else if (CANDY_M.equals(id)) medium += stack.method_7947();
                else if (RARE_CANDY_MC.equals(id) || RARE_CANDY_COBBLEMON.equals(id)) rare += stack.method_7947();
            }
        }
        return new CandyCounts(xl, large, medium, rare);
    }

    /**
     * Only the uuid and cheat type are signed. The amount and candy label go in the unsigned
     * detail text, and any failure, including a missing player, is swallowed.
     */
    private static void sendCheatAlert(class_310 client, String candyType, int amount) {
        try {
            String localName = client.field_1724.method_5477().getString();
            String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
            JsonObject checkData = new JsonObject();
            checkData.addProperty("uuid", uuid);
            checkData.addProperty("cheatType", "SUSPECT_ITEMS");

            String secret = PhoneDataManager.getState().securitySecret;
            if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                secret = "CHANGE_ME_HMAC_SECRET";
            }
            String signature = PokeventCrypto.calculateHMAC(checkData, secret);

            JsonObject packet = new JsonObject();
            packet.addProperty("type", "POKEVENT_ANTI_CHEAT");
            packet.addProperty("cheatType", "SUSPECT_ITEMS");
            packet.addProperty("suspect", localName);
            packet.addProperty("detail", "a obtenu d'un coup §c+" + amount + " " + candyType);
            packet.addProperty("signature", signature);
            PokeventWebSocketClient.sendText(packet.toString());
        } catch (Throwable ignored) {}
    }
}
