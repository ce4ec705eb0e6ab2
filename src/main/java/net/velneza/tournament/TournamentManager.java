/*
 * Keeps the client's view of the local player's current tournament in static state and drives
 * per-tick behaviour from it. tick runs every client tick. It polls the backend through
 * fetchActiveTournament on tick counters and passes the playable match to TournamentBattleTracker.
 * It also turns holding a Pokédex item with right-click on a nearby opponent into a forced-battle
 * packet. fetchActiveTournament parses each reply on the HTTP executor into an immutable
 * ActiveSnapshot and hands it to the client thread, where sequence numbers drop stale replies
 * before BOARD and the public fields change. The first playable state of each match triggers a
 * team check, and submitMatchOutcome posts a self-reported result and then refetches.
 */
package net.velneza.tournament;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.network.ServerboundForceBattlePacket;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_7923;

/**
 * All state is static, so one tournament view exists per client. The tournament fields from active
 * through currentRound and the match fields are assigned only inside applySnapshot, which runs on
 * the client thread through minecraft.execute.
 */
public class TournamentManager {
    /**
     * True only while the last applied snapshot was active; an inactive reply resets this and
     * every match field together.
     */
    public static boolean active = false;
    public static String eventId = "";
    public static String eventTitle = "";
    public static String tournamentId = "";
    public static String tournamentStatus = "";
    public static String currentRound = "";
    /**
     * Assigned from total_rounds on every accepted reply, including inactive ones, and falls back
     * to 0 when the key is missing or unreadable.
     */
    public static int totalRounds = 0;
    /**
     * Holds the displayed board's event and visibility window, fed from the optional "board"
     * object of each accepted reply.
     */
    private static final TournamentBoardState BOARD = new TournamentBoardState();

    /**
     * Evaluated against the current wall-clock time, so the result can change between calls
     * without any new reply; refreshBoardImage does nothing while it is empty.
     */
    public static String displayBoardEventId() { return BOARD.eventId(System.currentTimeMillis()); }

    /** Clears the displayed board state and invalidates any fetch still in flight. */
    public static void resetDisplay() {
        // Every request takes its number from FETCH_SEQUENCE before it is sent. Raising
        // lastAppliedFetchSequence to a fresh value therefore makes every request already in
        // flight compare lower, and both stale checks drop it.
        lastAppliedFetchSequence = FETCH_SEQUENCE.incrementAndGet();
        BOARD.clear();
        EventRuntimeClient.reset();
    }

    // Player's own match info
    public static String playerFormat = "1v1";
    // Battle format used in-game, tracked separately from the player format.
    public static String pokemonBattleFormat = "1v1";
    /**
     * Null when the reply has no my_match object with a non-null id; tick then skips the battle
     * tracker match id and the Pokédex challenge, and submitMatchOutcome returns early.
     */
    public static String myMatchId = null;
    public static String myEntrantUuid = null;
    public static String opponentUuid = null;
    public static String opponentName = null;
    /**
     * Taken from the backend's status string. Only "pending" and "ongoing" count as playable in
     * tick and when deciding to verify the team.
     */
    public static String matchStatus = "none"; // "none" when there is no match; pending/ongoing while playable

    /**
     * These four sets are never mutated; each reply replaces them whole with immutable sets, and
     * the volatile write lets other threads see a complete set. Opponent entries are lowercased
     * UUIDs without hyphens and lowercased names.
     */
    private static volatile Set<String> opponentPlayerUuids = Collections.emptySet();
    private static volatile Set<String> opponentPlayerNames = Collections.emptySet();
    private static volatile Set<String> allyPlayerUuids = Collections.emptySet();
    private static volatile Set<String> allyPlayerNames = Collections.emptySet();

    /**
     * -1 means no version known; within one event it only moves upward.
     */
    private static long bracketStateVersion = -1L;
    /**
     * FETCH_SEQUENCE numbers requests in send order; lastAppliedFetchSequence is the highest
     * number accepted so far, and a reply numbered below it is ignored.
     */
    private static final AtomicLong FETCH_SEQUENCE = new AtomicLong();
    private static long lastAppliedFetchSequence;

    // Pokedex proximity progress
    public static float pokedexProgress = 0.0f;
    /**
     * pokedexProgress climbs from 0 toward 1 while the same opponent stays targeted. These three
     * fields are always reset together when charging stops.
     */
    public static String pokedexTargetName = null;
    public static String pokedexTargetUuid = null;
    /**
     * Counts charging ticks on the current target so the rising sound plays on every fourth tick
     * only.
     */
    private static int soundDelay = 0;

    /**
     * Tick counters for the 300-tick poll, the 20-tick battle recovery poll and the 6000-tick
     * board image refresh; each resets to 0 when it fires.
     */
    private static int fetchCooldown = 0;
    private static int battleRecoveryFetchCooldown = 0;
    private static int boardRefreshCooldown = 0;

    /**
     * An empty stack is never a Pokédex. Otherwise the item's registry id decides, and any id
     * containing "pokedex" matches, so the startsWith test adds no extra cases.
     */
    public static boolean isAnyPokedex(class_1799 stack) {
        if (stack.method_7960()) return false;
        String idStr = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return idStr.startsWith("cobblemon:pokedex") || idStr.contains("pokedex");
    }

    /**
     * EventRuntimeClient.tick runs before the null check, so it advances even with no field_1724
     * or field_1687. The fetch and refresh counters only advance once both are set.
     */
    public static void tick(class_310 client) {
        EventRuntimeClient.tick();
        // Without field_1724 or field_1687, any Pokédex charge is cleared and nothing else runs
        // this tick.
        if (client.field_1724 == null || client.field_1687 == null) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
            return;
        }

        String myName = client.field_1724.method_5477().getString();
        // The UUID is stripped of hyphens and lowercased to match the form used in the backend URL
        // and in the opponent sets.
        String myUuid = client.field_1724.method_5845().replace("-", "").toLowerCase();

        // Fetch player's active tournaments every ~15 seconds
        fetchCooldown++;
        // At 20 ticks per second, 300 ticks give the 15-second poll.
        if (fetchCooldown >= 300) {
            fetchCooldown = 0;
            fetchActiveTournament(myUuid);
        }

        boardRefreshCooldown++;
        if (boardRefreshCooldown >= 6000) { // every 5 minutes
            boardRefreshCooldown = 0;
            refreshBoardImage();
        }

        // If Cobblemon reports an active battle while no match is known yet,
        // refetch the tournament state about once a second until it resolves.
        final boolean cobblemonBattleActive =
                PokeventCobblemonBridge.isParticipantInActiveBattle(myName);
        // Covers a battle that Cobblemon already reports before the backend has assigned a match:
        // the state is polled every 20 ticks, about once a second. The counter returns to 0 as
        // soon as any condition fails.
        if (active && myMatchId == null && cobblemonBattleActive) {
            if (++battleRecoveryFetchCooldown >= 20) {
                battleRecoveryFetchCooldown = 0;
                fetchActiveTournament(myUuid);
            }
        } else battleRecoveryFetchCooldown = 0;

        // The battle tracker only gets a match id while the match is playable.
        final boolean matchPlayable = active && myMatchId != null
                && ("pending".equals(matchStatus) || "ongoing".equals(matchStatus));
        // The ally and opponent sets are passed as the current immutable instances, so the tracker
        // sees exactly the sets of the last accepted reply.
        TournamentBattleTracker.tick(client,
                matchPlayable ? myMatchId : null, opponentName,
                allyPlayerUuids, allyPlayerNames,
                opponentPlayerUuids, opponentPlayerNames);
        // Counts as in battle if either the tracker or Cobblemon says so; this blocks starting a
        // Pokédex challenge during a fight.
        final boolean currentlyInBattle = TournamentBattleTracker.isInTournamentBattle()
                || cobblemonBattleActive;

        // The Pokédex challenge needs both a playable match and a known opponent UUID; otherwise
        // any charge is cleared here.
        if (!matchPlayable || opponentUuid == null) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
            return;
        }

        class_1799 held = client.field_1724.method_6047();
        boolean isHoldingPokedex = isAnyPokedex(held);
        boolean isRightClick = client.field_1690.field_1904.method_1434();

        // Charging needs all four conditions at once: a Pokédex held, right-click down, field_1755
        // null, and no battle running.
        if (isHoldingPokedex && isRightClick && client.field_1755 == null && !currentlyInBattle) {
            class_243 playerPos = client.field_1724.method_19538();
            class_243 playerLook = client.field_1724.method_5828(1.0F);
            
            class_1657 targetPlayer = null;
            // Starting below every dot product lets the first qualifying player win, and later
            // players replace it only with a strictly larger dot.
            double maxDot = -1.0;
            
            // Scan nearby players
            for (class_1657 p : client.field_1687.method_18456()) {
                if (p == client.field_1724) continue;
                
                // Check distance (Pokedex range)
                double dist = p.method_19538().method_1022(playerPos) >= 0 ? playerPos.method_1022(p.method_19538()) : 0;
                if (dist > 7.0) continue; // Pokedex range ~7 blocks

                // Only tournament opponents count; when no member list is known,
                // fall back to the single opponent UUID.
                String pUuid = p.method_5845().replace("-", "").toLowerCase();
                // With a member list, only listed UUIDs count. The single-UUID fallback applies
                // only when the list is empty, which after a fetch means the opponent UUID was not
                // 32 hex characters.
                boolean knownMember = opponentPlayerUuids.contains(pUuid)
                        || (opponentPlayerUuids.isEmpty() && opponentUuid.equalsIgnoreCase(pUuid));
                if (!knownMember) continue;

                // Check if player is looking at them (Cone of view ~30 degrees)
                class_243 offset = p.method_19538().method_1020(playerPos).method_1029();
                double dot = playerLook.method_1026(offset);
                
                // 0.866 is the cosine of 30 degrees. A player 20 degrees off the look line gives
                // about 0.94 and qualifies, while 40 degrees gives about 0.77 and is skipped.
                // Among those that qualify, the most centred one is chosen.
                if (dot > 0.866 && dot > maxDot) {
                    maxDot = dot;
                    targetPlayer = p;
                }
            }

            if (targetPlayer != null) {
                String targetName = targetPlayer.method_5477().getString();
                String targetUuid = targetPlayer.method_5845().replace("-", "").toLowerCase();

                // The target is matched by name across ticks. Each tick adds 1/30, so 30
                // consecutive ticks, 1.5 seconds, reach 1.0.
                if (targetName.equals(pokedexTargetName)) {
                    pokedexProgress += 1.0f / (20.0f * 1.5f); // 1.5 seconds to fill
                    soundDelay++;
                    // On every fourth charging tick the pitch is 0.5 plus progress. For example,
                    // at the 8th tick progress is 8/30, about 0.27, giving a pitch of about 0.77,
                    // and the pitch nears 1.5 as the charge completes.
                    if (soundDelay % 4 == 0) {
                        // Pitch goes from 0.5 to 1.5
                        float pitch = 0.5f + pokedexProgress;
                        client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.7F, pitch);
                    }

                    if (pokedexProgress >= 1.0f) {
                        // Fire challenge!
                        client.field_1724.method_5783(class_3417.field_14709, 1.0F, 1.5F);
                        
                        // UUID.fromString needs the hyphenated form, so the raw method_5845 string
                        // is used here rather than the stripped targetUuid.
                        ClientPlayNetworking.send(new ServerboundForceBattlePacket(UUID.fromString(targetPlayer.method_5845())));
                        
                        // Prevent continuous firing
                        client.field_1690.field_1904.method_23481(false);
                        client.field_1724.method_6075();
                        
                        pokedexProgress = 0.0f;
                        pokedexTargetName = null;
                        pokedexTargetUuid = null;
                    }
                } else {
                    // Switch/focus on new target
                    pokedexTargetName = targetName;
                    pokedexTargetUuid = targetUuid;
                    pokedexProgress = 0.0f;
                    soundDelay = 0;
                    // A new or different target restarts the charge from zero and plays the
                    // lowest-pitch cue, so swapping between two opponents never carries progress
                    // over.
                    client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.5F, 0.5F);
                }
            } else {
                // No match in look view
                pokedexProgress = 0.0f;
                // No opponent within 7 blocks and the 30-degree cone this tick, so the charge is
                // lost and must restart.
                pokedexTargetName = null;
                pokedexTargetUuid = null;
            }
        } else {
            // Dropping the Pokédex, releasing right-click, field_1755 becoming set or entering a
            // battle all cancel the charge here.
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
        }
    }

    /**
     * Refreshes the cached board images (default, score, bracket and losers views)
     * of the displayed event in the background.
     */
    public static void refreshBoardImage() {
        // Uses the board's event rather than eventId, so images still refresh while the board is
        // shown for an event the player is no longer active in.
        String boardEvent = displayBoardEventId();
        if (boardEvent.isEmpty()) return;

        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        String url = baseUrl + "/api/events/" + boardEvent + "/tournament/board-image";

        // Each view has its own URL, so NpcSkinLoader caches four separate images: the default
        // view plus score, bracket and losers.
        NpcSkinLoader.refreshInBackground(url);
        NpcSkinLoader.refreshInBackground(url + "?view=score");
        NpcSkinLoader.refreshInBackground(url + "?view=bracket");
        NpcSkinLoader.refreshInBackground(url + "?view=losers");
    }

    /**
     * Runs on the client thread. requestSequence orders replies, playerUuid is the normalised
     * requester used for the team check, and snapshot carries every parsed value.
     */
    private static void applySnapshot(long requestSequence, String playerUuid, ActiveSnapshot snapshot) {
        // Equal sequences pass, so the same request may be applied after an earlier check in the
        // execute lambda already admitted it. A lower one means a newer reply or resetDisplay has
        // already moved past it.
        if (requestSequence < lastAppliedFetchSequence) return;
        lastAppliedFetchSequence = requestSequence;
        // An inactive snapshot clears everything back to defaults, including bracketStateVersion
        // to -1 and the member sets to empty. lastVerifiedMatchId is kept, so a match that
        // reappears later is not checked again.
        if (!snapshot.active()) {
            active = false; eventId = ""; eventTitle = ""; tournamentId = "";
            tournamentStatus = ""; currentRound = ""; playerFormat = "1v1"; pokemonBattleFormat = "1v1";
            bracketStateVersion = -1L;
            myMatchId = null; myEntrantUuid = null; opponentUuid = null; opponentName = null;
            matchStatus = "none";
            opponentPlayerUuids = Collections.emptySet();
            opponentPlayerNames = Collections.emptySet();
            allyPlayerUuids = Collections.emptySet();
            allyPlayerNames = Collections.emptySet();
            return;
        }
        // Compared before eventId is overwritten; this decides whether the incoming state version
        // replaces or is merged with the current one.
        final boolean eventChanged = !snapshot.eventId().equals(eventId);
        active = true;
        eventId = snapshot.eventId(); eventTitle = snapshot.eventTitle();
        tournamentId = snapshot.tournamentId(); tournamentStatus = snapshot.tournamentStatus();
        currentRound = snapshot.currentRound();
        // An empty format string falls back to "1v1", so both formats are never empty while
        // active.
        playerFormat = snapshot.playerFormat().isEmpty() ? "1v1" : snapshot.playerFormat();
        pokemonBattleFormat = snapshot.pokemonBattleFormat().isEmpty()
                ? "1v1" : snapshot.pokemonBattleFormat();
        // A new event takes its version as is; within the same event only a higher
        // version is kept, so out-of-order responses cannot roll it back.
        bracketStateVersion = eventChanged ? snapshot.stateVersion()
                : Math.max(bracketStateVersion, snapshot.stateVersion());
        myMatchId = snapshot.matchId(); myEntrantUuid = snapshot.myEntrantUuid();
        opponentUuid = snapshot.opponentUuid(); opponentName = snapshot.opponentName();
        matchStatus = snapshot.matchStatus();
        // The sets are assigned as-is; they are the immutable copies built during parsing.
        allyPlayerUuids = snapshot.allyUuids(); allyPlayerNames = snapshot.allyNames();
        opponentPlayerUuids = snapshot.opponentUuids();
        opponentPlayerNames = snapshot.opponentNames();
        // First playable state of a match: check the party against the registered
        // team. Only once per match — see verifyRegisteredTeam.
        if (("pending".equals(matchStatus) || "ongoing".equals(matchStatus))
                && myMatchId != null && !myMatchId.equals(lastVerifiedMatchId)) {
            // The id is recorded before the call, so even when field_1724 is missing or the check
            // fails, the same match is not checked again.
            lastVerifiedMatchId = myMatchId;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1724 != null) verifyRegisteredTeam(mc, playerUuid, myMatchId);
        }
    }

    /**
     * Safe to call from any thread: only the sequence number and normalised UUID are taken here,
     * while the network call and parsing run on HttpExecutor and state changes are posted to the
     * client thread.
     */
    public static void fetchActiveTournament(String playerUuid) {
        final long requestSequence = FETCH_SEQUENCE.incrementAndGet();
        // A null UUID becomes "", which still sends a request to the bare path; the player-change
        // check later drops that reply whenever a player is present.
        final String requestedUuid = playerUuid == null ? "" : playerUuid.replace("-", "").toLowerCase(Locale.ROOT);
        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedBackendUrl();
                if (baseUrl.endsWith("/")) { baseUrl = baseUrl.substring(0, baseUrl.length() - 1); }
                String url = baseUrl + "/api/events/player-active-tournament/" + requestedUuid;
                HttpClient client = SharedHttpClient.INSTANCE;
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(url)).header("X-Player-Uuid", requestedUuid)
                        .header("X-Session-Key", BackendSync.getActiveSessionKey() != null
                                ? BackendSync.getActiveSessionKey() : "")
                        .timeout(Duration.ofSeconds(5)).GET().build();
                HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());
                // Any non-200 status leaves all state as it was; only a 200 reply can change or
                // clear it.
                if (resp.statusCode() != 200) return;
                JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
                // Parse into an immutable snapshot first; a stale response is dropped
                // on the client thread before it touches any state.
                final ActiveSnapshot snapshot;
                // A missing or false "active" key gives an inactive snapshot, which clears the
                // tournament state when applied.
                if (obj.has("active") && obj.get("active").getAsBoolean()) {
                    String parsedMatchId = null, parsedMyEntrant = null, parsedOpponentUuid = null,
                            parsedOpponentName = null, parsedMatchStatus = "none";
                    Set<String> memberUuids = new HashSet<>(), memberNames = new HashSet<>(),
                            parsedAllyUuids = new HashSet<>(), parsedAllyNames = new HashSet<>();
                    if (obj.has("my_match") && obj.get("my_match").isJsonObject()) {
                        JsonObject match = obj.getAsJsonObject("my_match");
                        // Match fields are read only when my_match has a non-null id; otherwise
                        // the match stays null with status "none" and the member sets stay empty.
                        if (match.has("id") && !match.get("id").isJsonNull()) {
                            parsedMatchId = match.get("id").getAsString();
                            parsedMyEntrant = jsonString(match, "my_entrant_uuid");
                            // jsonString returns "" for missing keys, so whenever a match id
                            // exists the opponent UUID is a string, never null, and may be "".
                            parsedOpponentUuid = jsonString(match, "opponent_uuid").replace("-", "").toLowerCase(Locale.ROOT);
                            parsedOpponentName = jsonString(match, "opponent_name");
                            parsedMatchStatus = jsonString(match, "status");
                            readMembers(match, "my_members", parsedAllyUuids, parsedAllyNames);
                            if (match.has("opponent_members") && match.get("opponent_members").isJsonArray()) {
                                for (JsonElement element : match.getAsJsonArray("opponent_members")) {
                                    if (!element.isJsonObject()) continue;
                                    JsonObject member = element.getAsJsonObject();
                                    String uuid = jsonString(member, "player_uuid").replace("-", "").toLowerCase(Locale.ROOT);
                                    String name = jsonString(member, "player_name").toLowerCase(Locale.ROOT);
                                    if (!uuid.isEmpty()) memberUuids.add(uuid);
                                    if (!name.isEmpty()) memberNames.add(name);
                                }
                            }
                        }
                    }
                    // A hyphenated UUID normalises to exactly 32 hex characters and is added. An
                    // empty or malformed value is skipped, which leaves the set empty and triggers
                    // the single-UUID fallback in tick.
                    if (memberUuids.isEmpty() && parsedOpponentUuid != null && parsedOpponentUuid.matches("[0-9a-f]{32}")) {
                        memberUuids.add(parsedOpponentUuid);
                    }
                    // Likewise the single opponent name, lowercased, stands in for an empty name
                    // list.
                    if (memberNames.isEmpty() && parsedOpponentName != null && !parsedOpponentName.isEmpty()) {
                        memberNames.add(parsedOpponentName.toLowerCase(Locale.ROOT));
                    }
                    // Set.copyOf freezes the parsed sets so the snapshot can be published and then
                    // assigned to the volatile fields without copying again.
                    snapshot = new ActiveSnapshot(true, jsonString(obj, "event_id"), jsonString(obj, "event_title"),
                            jsonString(obj, "tournament_id"), jsonString(obj, "status"), jsonString(obj, "current_round"),
                            jsonString(obj, "format"), jsonString(obj, "pokemon_battle_format"), jsonLong(obj, "state_version", 0L),
                            parsedMatchId, parsedMyEntrant, parsedOpponentUuid, parsedOpponentName,
                            parsedMatchStatus, Set.copyOf(parsedAllyUuids), Set.copyOf(parsedAllyNames),
                            Set.copyOf(memberUuids), Set.copyOf(memberNames));
                } else {
                    // An inactive response resets the tournament state.
                    snapshot = new ActiveSnapshot(false, "", "", "", "", "", "1v1", "1v1",
                            -1L, null, null, null, null, "none", Set.of(), Set.of(),
                            Set.of(), Set.of());
                }
                class_310 minecraft = class_310.method_1551();
                if (minecraft != null) {
                    // State is only touched on the client thread. Without a client instance the
                    // parsed reply is discarded.
                    minecraft.execute(() -> {
                        // The stale check is repeated here because a newer reply or resetDisplay
                        // may have run while this one waited in the queue. Comparing UUIDs also
                        // drops a reply when field_1724 is null or differs from the player the
                        // request was made for.
                        if (requestSequence < lastAppliedFetchSequence || minecraft.field_1724 == null
                                || !requestedUuid.equals(minecraft.field_1724.method_5845().replace("-", ""))) {
                            return; // stale, or the player changed or logged out meanwhile
                        }
                        JsonObject board = obj.has("board") && obj.get("board").isJsonObject()
                                ? obj.getAsJsonObject("board") : null;
                        // Board visibility comes from the "board" object when present,
                        // otherwise from the snapshot itself.
                        boolean changed = BOARD.apply(board == null ? snapshot.eventId() : jsonString(board, "event_id"),
                                board == null ? snapshot.stateVersion() : jsonLong(board, "state_version", 0L),
                                board == null ? 0L : jsonLong(board, "visible_until_ms", 0L),
                                board == null ? 0L : jsonLong(board, "server_now_ms", 0L),
                                System.currentTimeMillis());
                        totalRounds = (int) jsonLong(obj, "total_rounds", 0L);
                        // BOARD is applied first, so when changed is true, refreshBoardImage reads
                        // the new board event.
                        applySnapshot(requestSequence, requestedUuid, snapshot);
                        if (changed) refreshBoardImage();
                    });
                }
            } catch (Exception e) {
                // Network, timeout and JSON errors are only logged; the existing state stays until
                // a later poll succeeds.
                VelneZaDiagnostics.error("[TournamentManager] Error fetching active tournament: " + e.getMessage());
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Immutable carrier of one parsed reply, built off the client thread and applied whole by
     * applySnapshot, so no field is seen half-updated.
     */
    private record ActiveSnapshot(boolean active, String eventId, String eventTitle,
            String tournamentId, String tournamentStatus, String currentRound, String playerFormat,
            String pokemonBattleFormat, long stateVersion, String matchId,
            String myEntrantUuid, String opponentUuid, String opponentName, String matchStatus,
            Set<String> allyUuids, Set<String> allyNames, Set<String> opponentUuids,
            Set<String> opponentNames) {}

    /**
     * Returns "" for a null object, a missing key, JSON null, or a value that getAsString rejects,
     * such as an object; callers can use the result without null checks.
     */
    private static String jsonString(JsonObject object, String key) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Fills the given sets from an array of member objects, with UUIDs stripped of hyphens and
     * lowercased and names lowercased. Entries that are not objects and empty values are skipped;
     * a missing or non-array key leaves the sets untouched.
     */
    private static void readMembers(JsonObject object, String key, Set<String> uuids, Set<String> names) {
        if (object == null || !object.has(key) || !object.get(key).isJsonArray()) return;
        for (JsonElement element : object.getAsJsonArray(key)) {
            if (!element.isJsonObject()) continue;
            JsonObject member = element.getAsJsonObject();
            String uuid = jsonString(member, "player_uuid").replace("-", "").toLowerCase(Locale.ROOT);
            String name = jsonString(member, "player_name").toLowerCase(Locale.ROOT);
            if (!uuid.isEmpty()) uuids.add(uuid);
            if (!name.isEmpty()) names.add(name);
        }
    }

    /**
     * Returns the current immutable set itself; a later reply replaces the field rather than
     * changing this set.
     */
    public static Set<String> getAllyPlayerNames() { return allyPlayerNames; }
    public static Set<String> getOpponentPlayerNames() { return opponentPlayerNames; }

    /**
     * Null strings become "" and each set becomes a JSON array, so the result always has every
     * key.
     */
    public static JsonObject diagnosticSnapshot() {
        JsonObject root = new JsonObject();
        root.addProperty("active", active);
        root.addProperty("event_id", eventId == null ? "" : eventId);
        root.addProperty("tournament_id", tournamentId == null ? "" : tournamentId);
        root.addProperty("tournament_status", tournamentStatus == null ? "" : tournamentStatus);
        root.addProperty("round", currentRound == null ? "" : currentRound);
        root.addProperty("player_format", playerFormat == null ? "" : playerFormat);
        root.addProperty("pokemon_battle_format", pokemonBattleFormat == null ? "" : pokemonBattleFormat);
        root.addProperty("match_id", myMatchId == null ? "" : myMatchId);
        root.addProperty("match_status", matchStatus == null ? "" : matchStatus);
        root.addProperty("my_entrant_uuid", myEntrantUuid == null ? "" : myEntrantUuid);
        root.addProperty("opponent_uuid", opponentUuid == null ? "" : opponentUuid);
        root.addProperty("opponent_name", opponentName == null ? "" : opponentName);
        root.add("ally_uuids", diagnosticStrings(allyPlayerUuids));
        root.add("ally_names", diagnosticStrings(allyPlayerNames));
        root.add("opponent_uuids", diagnosticStrings(opponentPlayerUuids));
        root.add("opponent_names", diagnosticStrings(opponentPlayerNames));
        return root;
    }

    private static JsonArray diagnosticStrings(Set<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) values.forEach(array::add);
        return array;
    }

    /**
     * Same rules as jsonString but numeric. Missing, null or unreadable values give fallback, as
     * in state_version defaulting to 0 or -1.
     */
    private static long jsonLong(JsonObject object, String key, long fallback) {
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Builds the party array sent to the backend: name, fainted, species and
     * identity fields, nature, ability, level, held item and moves of each
     * Pokémon in the local player's party.
     */
    private static JsonArray buildPartySnapshot(class_310 client) {
        JsonArray partyArr = new JsonArray();
        // Without a client or field_1724 the array is empty, and verifyRegisteredTeam then skips
        // its request.
        if (client == null || client.field_1724 == null) return partyArr;

        // Each entry becomes one JSON object, in the order PokeventCobblemonBridge returns them.
        List<PokeventCobblemonBridge.PartyPokemon> party = PokeventCobblemonBridge.getParty(client.field_1724);

        for (PokeventCobblemonBridge.PartyPokemon p : party) {
            JsonObject poke = new JsonObject();
            poke.addProperty("name", p.species);
            // Fainted means hp at or below 0. species is written twice: "name" may be null, while
            // "species" falls back to "".
            poke.addProperty("fainted", p.hp <= 0);
            poke.addProperty("species", p.species != null ? p.species : "");
            if (p.speciesId != null && !p.speciesId.isBlank()) poke.addProperty("species_id", p.speciesId);
            if (p.showdownId != null && !p.showdownId.isBlank()) poke.addProperty("showdown_id", p.showdownId);
            if (p.formId != null && !p.formId.isBlank()) poke.addProperty("form_id", p.formId);
            // Optional strings are added only when non-blank. identity_version and level are
            // always present, and moves is always an array, empty when moves is null.
            poke.addProperty("identity_version", p.identityVersion);
            if (p.nature != null && !p.nature.isBlank()) poke.addProperty("nature", p.nature);
            if (p.originalNature != null && !p.originalNature.isBlank()) poke.addProperty("original_nature", p.originalNature);
            if (p.ability != null && !p.ability.isBlank()) poke.addProperty("ability", p.ability);
            poke.addProperty("level", p.level);
            if (p.heldItemId != null && !p.heldItemId.isEmpty()) {
                poke.addProperty("held_item", p.heldItemId);
            }
            JsonArray movesArr = new JsonArray();
            if (p.moves != null)
                for (String m : p.moves) movesArr.add(m);
            poke.add("moves", movesArr);
            partyArr.add(poke);
        }
        return partyArr;
    }

    /** The match whose registered team has already been verified this session. */
    private static volatile String lastVerifiedMatchId = null;

    /**
     * Asks the backend whether our current active party still matches what we
     * registered for this tournament. Any mismatch is only warned about in chat,
     * never enforced.
     */
    private static void verifyRegisteredTeam(class_310 client, String myUuid, String matchId) {
        // Returns without any request unless field_1724, eventId and matchId are all present;
        // eventId is read again inside the task to build the URL.
        if (client == null || client.field_1724 == null
                || eventId == null || eventId.isEmpty()
                || matchId == null || matchId.isEmpty()) return;

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedBackendUrl();
                if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                String url = baseUrl + "/api/events/" + eventId
                        + "/tournament/match/" + matchId + "/verify-team";

                // The party is built on the HTTP executor thread. An empty party sends nothing.
                JsonArray snapshot = buildPartySnapshot(client);
                if (snapshot.size() == 0) return;
                JsonObject body = new JsonObject();
                body.add("party", snapshot);

                HttpRequest req = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(url))
                        .header("Content-Type", "application/json")
                        .header("X-Player-Uuid", myUuid)
                        .header("X-Session-Key", BackendSync.getActiveSessionKey() != null
                                ? BackendSync.getActiveSessionKey() : "")
                        .timeout(Duration.ofSeconds(5))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) return; // non-critical check: fail silently

                JsonObject verdict = JsonParser.parseString(resp.body()).getAsJsonObject();
                // A missing flag counts as false, so a chat warning appears only when the backend
                // says it checked and ok is not true.
                boolean checked = verdict.has("checked") && verdict.get("checked").getAsBoolean();
                boolean ok = verdict.has("ok") && verdict.get("ok").getAsBoolean();
                if (!checked || ok) return;

                List<String> lines = describeTeamDifferences(verdict);
                // Chat lines are posted to the client thread and dropped if field_1724 has gone by
                // then.
                client.execute(() -> {
                    if (client.field_1724 == null) return;
                    for (String line : lines) {
                        client.field_1724.method_7353(class_2561.method_43470(line), false);
                    }
                });
            } catch (Exception e) {
                VelneZaDiagnostics.error("[TournamentManager] Team verification failed: " + e.getMessage());
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /** Turns the backend's list of team differences into chat lines (at most six entries). */
    private static List<String> describeTeamDifferences(JsonObject verdict) {
        // Language is chosen once, so every line of one warning is in the same language.
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        List<String> lines = new ArrayList<>();
        lines.add("§8[§bVelneZa§8] " + (en
                ? "§e⚠ Your active party differs from the one you registered with."
                : "§e⚠ Votre équipe active diffère de celle enregistrée pour ce tournoi."));
        if (verdict.has("differences") && verdict.get("differences").isJsonArray()) {
            JsonArray diffs = verdict.getAsJsonArray("differences");
            int shown = 0;
            for (JsonElement el : diffs) {
                if (!el.isJsonObject()) continue;
                // Once six entries are shown, the next object entry ends the loop with a count of
                // the rest. For example, 9 entries of known types show six plus "… 3 more".
                if (shown >= 6) {
                    lines.add("  §7… " + (diffs.size() - shown) + (en ? " more" : " de plus"));
                    break;
                }
                JsonObject d = el.getAsJsonObject();
                String type = d.has("type") ? d.get("type").getAsString() : "";
                String species = d.has("species") ? d.get("species").getAsString() : "";
                String expected = d.has("expected") ? d.get("expected").getAsString() : "";
                String actual = d.has("actual") ? d.get("actual").getAsString() : "";
                String name = species.isEmpty() ? "" : "§f" + net.velneza.client.gui.PokemonTeamView.speciesName(species) + " §7";
                // Each known type has its own wording. held_item shows "none"/"aucun" for an empty
                // side, and "size" lists no species name.
                switch (type) {
                    case "missing" -> lines.add("  §7• " + name + (en ? "is missing from your party" : "ne fait plus partie de votre équipe"));
                    case "extra" -> lines.add("  §7• " + name + (en ? "was not registered" : "n'était pas enregistré"));
                    case "level" -> lines.add("  §7• " + name + (en ? "level " : "niveau ") + "§f" + expected + " §7→ §f" + actual);
                    case "held_item" -> lines.add("  §7• " + name + (en ? "held item " : "objet tenu ")
                            + "§f" + (expected.isEmpty() ? (en ? "none" : "aucun") : expected)
                            + " §7→ §f" + (actual.isEmpty() ? (en ? "none" : "aucun") : actual));
                    case "moves" -> lines.add("  §7• " + name + (en ? "moveset changed" : "attaques modifiées"));
                    case "size" -> lines.add("  §7• " + (en ? "party size " : "taille d'équipe ") + "§f" + expected + " §7→ §f" + actual);
                    // Unknown types are skipped without counting toward the six shown.
                    default -> { continue; }
                }
                shown++;
            }
        }
        // The header and this closing line are always present, even when "differences" is missing.
        lines.add("§7" + (en
                ? "You can still play — the organiser is informed."
                : "Vous pouvez jouer quand même — l'organisateur en est informé."));
        return lines;
    }

    /**
     * Submits the local player's self-reported match outcome. The winner is this
     * player's entrant (or this player) when won=true, or the registered opponent
     * when won=false.
     */
    public static void submitMatchOutcome(class_310 client, boolean won, String source) {
        // Shorthand with no battle id and empty observed sets, so the request carries no
        // battle_context.
        submitMatchOutcome(client, won, source, "", Set.of(), Set.of(), Set.of(), Set.of());
    }

    public static void submitMatchOutcome(class_310 client, boolean won, String source,
                                          String battleId, Set<String> observedAllyUuids,
                                          Set<String> observedAllies,
                                          Set<String> observedOpponentUuids,
                                          Set<String> observedOpponents) {
        // Nothing is sent without field_1724, an event, a match and an opponent UUID, since the
        // report path and the losing winner UUID depend on them.
        if (client == null || client.field_1724 == null) return;
        if (eventId == null || eventId.isEmpty() || myMatchId == null) return;
        if (opponentUuid == null || opponentUuid.isEmpty()) return;

        String myUuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        // Match, event and opponent name are captured now because a reply applied in the meantime
        // can change the static fields before the request runs.
        String matchId = myMatchId;
        String reportEventId = eventId;
        // With won=true, the entrant UUID is used when known, otherwise the local stripped UUID.
        // For example, a team entrant UUID wins over the player's own. With won=false, the winner
        // is opponentUuid.
        String winnerUuid = won
                ? ((myEntrantUuid != null && !myEntrantUuid.isEmpty()) ? myEntrantUuid : myUuid)
                : opponentUuid;
        String myName = client.field_1724.method_5477().getString();
        final String capturedOpponentName = opponentName != null ? opponentName : "";

        // Snapshot the party now, on the calling thread, before the request runs.
        JsonArray partySnapshot = buildPartySnapshot(client);
        // The submission is recorded before the request, so it appears even when the send later
        // fails.
        net.velneza.client.debug.BattleDiagnosticRecorder.recordTournamentSubmission(won, source,
                battleId, observedAllyUuids, observedAllies, observedOpponentUuids, observedOpponents);

        CompletableFuture.runAsync(() -> {
            try {
                String baseUrl = VelneZaConfig.getResolvedBackendUrl();
                if (baseUrl.endsWith("/")) { baseUrl = baseUrl.substring(0, baseUrl.length() - 1); }
                String url = baseUrl + "/api/events/" + reportEventId + "/tournament/match/" + matchId + "/report-result";

                JsonObject body = new JsonObject();
                body.addProperty("winner_uuid", winnerUuid);
                body.addProperty("winner_name", won ? myName : capturedOpponentName);
                body.addProperty("loser_name", won ? capturedOpponentName : myName);
                body.addProperty("self_result", won ? "win" : "loss");
                body.addProperty("verdict_source", source != null ? source : "");
                // Party snapshot for the backend's team check.
                body.add("my_party", partySnapshot);
                // Observed battle participants, plus winner/loser sides derived from the
                // reported result; the raw lists are kept as well.
                if ((observedAllies != null && !observedAllies.isEmpty())
                        || (observedOpponents != null && !observedOpponents.isEmpty())) {
                    // battle_context is added only when observed ally or opponent names exist;
                    // UUID sets alone do not add it.
                    JsonObject battleContext = new JsonObject();
                    battleContext.addProperty("battle_id", battleId != null ? battleId : "");
                    JsonArray allies = new JsonArray();
                    if (observedAllies != null) observedAllies.forEach(allies::add);
                    JsonArray opponents = new JsonArray();
                    if (observedOpponents != null) observedOpponents.forEach(opponents::add);
                    JsonArray allyUuids = new JsonArray();
                    if (observedAllyUuids != null) observedAllyUuids.forEach(allyUuids::add);
                    JsonArray opponentUuids = new JsonArray();
                    if (observedOpponentUuids != null) observedOpponentUuids.forEach(opponentUuids::add);
                    battleContext.add("allies", allies);
                    battleContext.add("opponents", opponents);
                    battleContext.add("ally_uuids", allyUuids);
                    battleContext.add("opponent_uuids", opponentUuids);
                    // winners and losers reuse the same arrays as allies and opponents. For
                    // example, with won=false, winners equals the opponents list and loser_uuids
                    // equals ally_uuids.
                    JsonArray winners = won ? allies : opponents;
                    JsonArray losers = won ? opponents : allies;
                    JsonArray winnerUuids = won ? allyUuids : opponentUuids;
                    JsonArray loserUuids = won ? opponentUuids : allyUuids;
                    battleContext.add("winners", winners);
                    battleContext.add("losers", losers);
                    battleContext.add("winner_uuids", winnerUuids);
                    battleContext.add("loser_uuids", loserUuids);
                    body.add("battle_context", battleContext);
                }

                HttpRequest req = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(url))
                        .header("Content-Type", "application/json")
                        .header("X-Player-Uuid", myUuid)
                        .header("X-Session-Key", BackendSync.getActiveSessionKey() != null
                                ? BackendSync.getActiveSessionKey() : "")
                        .timeout(Duration.ofSeconds(5))
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build();

                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                net.velneza.client.debug.BattleDiagnosticRecorder.recordTournamentResponse(
                        resp.statusCode(), resp.body());

                boolean en = net.velneza.util.LanguageUtil.isEnglish();
                // Any 2xx status counts as delivered. An unparsable body or an unknown resolution
                // simply leaves no detail suffix.
                if (resp.statusCode() / 100 == 2) {
                    String detail = "";
                    try {
                        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                        String resolution = jsonString(json, "resolution");
                        // Each resolution maps to one suffix: disputed, awaiting_confirmation,
                        // confirmed with a winner name, or a best-of-three game or series with its
                        // series_score.
                        if ("disputed".equals(resolution)) {
                            detail = en
                                    ? " §e(conflicting reports — the organiser has been notified)"
                                    : " §e(rapports contradictoires — l'organisateur est prévenu)";
                        } else if ("awaiting_confirmation".equals(resolution)) {
                            detail = en ? " §7(awaiting the other side)" : " §7(en attente du rapport adverse)";
                        } else if ("confirmed".equals(resolution) && json.has("winner_name")) {
                            detail = (en ? " §7— confirmed winner: §f" : " §7— vainqueur confirmé : §f")
                                    + jsonString(json, "winner_name");
                        } else if ("game_confirmed".equals(resolution)) {
                            detail = (en ? " §d— BO3 game confirmed, series §f"
                                    : " §d— manche BO3 confirmée, série §f")
                                    + jsonString(json, "series_score");
                        } else if ("series_completed".equals(resolution)) {
                            detail = (en ? " §6— BO3 won §f" : " §6— BO3 remporté §f")
                                    + jsonString(json, "series_score");
                        }
                    } catch (Exception ignored) {}
                    // Copied into a final local so the lambda below can capture it.
                    String suffix = detail;
                    client.execute(() -> {
                        if (client.field_1724 == null) return;
                        String result = won
                                ? (en ? "§aVictory reported." : "§aVictoire transmise.")
                                : (en ? "§7Defeat reported." : "§7Défaite transmise.");
                        client.field_1724.method_7353(class_2561.method_43470("§8[§bVelneZa§8] " + result + suffix), false);
                    });
                } else {
                    // Non-2xx replies show the raw response body in chat after the error prefix.
                    client.execute(() -> {
                        if (client.field_1724 == null) return;
                        client.field_1724.method_7353(class_2561.method_43470(
                                "§8[§bVelneZa§8] " + (en
                                        ? "§cCould not send the result: "
                                        : "§cErreur lors de la transmission du résultat : ")
                                        + resp.body()), false);
                    });
                }

                // Refresh tournament state right away instead of waiting up to 15s.
                fetchActiveTournament(myUuid);
            } catch (Exception e) {
                // An exception during the send or before the refetch skips that immediate refetch;
                // the regular 300-tick poll still refreshes the state later.
                VelneZaDiagnostics.error("[TournamentManager] Error reporting match outcome: " + e.getMessage());
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }
}
