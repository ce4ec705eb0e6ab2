/*
 * Tracks one tournament battle at a time through static fields that tick and onChatMessage share.
 * Each tick call moves through three states: idle until the bridge reports a battle whose shape
 * and participants match the expected match, tracking while the local player stays a participant,
 * and a pending verdict after the battle disappears. The pending verdict is settled by a chat
 * winner once 1.5 seconds have passed, or by the defeat snapshots once ten seconds have passed. It
 * is then logged, shown and submitted to TournamentManager. Chat lines only count while a battle
 * is tracked or its grace window is open, so a battle must be seen starting before chat can decide
 * it.
 */
package net.velneza.tournament;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;

import net.velneza.VelneZaMod;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Detects when the local player is in a live PokéEvent battle via the
 * {@link PokeventCobblemonBridge} and extracts the participants.
 *
 * Detect win/loss from:
 *  - Side-defeat snapshots taken during and right after the battle
 *  - Chat messages announcing a winner or a forfeit
 */
public final class TournamentBattleTracker {

    // Minimum wait after the battle before a chat verdict is used.
    private static final long VERDICT_DELAY_MS = 1500L;
    // How long after the battle the chat decides.
    private static final long CHAT_GRACE_MS = 10_000L;

    /**
     * True only between an accepted battle start and the first tick call in which the local player
     * is no longer a battle participant.
     */
    private static boolean inBattle = false;
    /**
     * Lowercased opponent name that gates chat reading; it moves to pendingOpponent when the
     * battle ends.
     */
    private static String activeOpponentName = null;
    /**
     * The four participant sets hold lowercased names and dash-free lowercased UUIDs, so they
     * compare directly with normalized expected values and with names taken from chat.
     */
    private static Set<String> activeAllyNames = java.util.Collections.emptySet();
    private static Set<String> activeOpponentNames = java.util.Collections.emptySet();
    private static Set<String> activeAllyUuids = java.util.Collections.emptySet();
    private static Set<String> activeOpponentUuids = java.util.Collections.emptySet();
    private static String activeBattleId = "";
    /**
     * Defeat flags are sticky: snapshotFaints only ever sets them, and they are cleared at battle
     * start, by reset or after a verdict.
     */
    private static boolean selfFainted = false;
    private static boolean opponentFainted = false;

    /**
     * Lowercased participant name taken from the active sets by onChatMessage; null means chat has
     * not named a winner.
     */
    private static String chatWinner = null;
    private static boolean chatForfeit = false;
    /**
     * Zero means no verdict is pending; a positive value is the wall-clock time the battle ended,
     * which starts both the chat delay and the grace window.
     */
    private static long battleEndedAt = 0L;
    private static String pendingOpponent = null;
    /**
     * TRUE or FALSE when the snapshots point one way, null when they leave the outcome open.
     */
    private static Boolean pendingWonHeuristic = null;
    /**
     * Match id recorded at battle start; a verdict is submitted only if it still equals the
     * matchId passed to tick.
     */
    private static String pendingMatchId = null;

    private TournamentBattleTracker() {}

    /**
     * Clears every field including the tracked battle, unlike clearPendingVerdict, which leaves
     * inBattle and activeOpponentName alone.
     */
    public static void reset() {
        inBattle = false;
        activeOpponentName = null;
        activeAllyNames = java.util.Collections.emptySet();
        activeOpponentNames = java.util.Collections.emptySet();
        activeAllyUuids = java.util.Collections.emptySet();
        activeOpponentUuids = java.util.Collections.emptySet();
        activeBattleId = "";
        selfFainted = false;
        opponentFainted = false;
        chatWinner = null;
        chatForfeit = false;
        battleEndedAt = 0L;
        pendingOpponent = null;
        pendingWonHeuristic = null;
        pendingMatchId = null;
    }

    public static boolean isInTournamentBattle() {
        return inBattle;
    }

    /**
     * Null strings become empty strings, while an undecided heuristic is written as JSON null so
     * it stays distinct from false.
     */
    public static JsonObject diagnosticSnapshot() {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("in_battle", inBattle);
        snapshot.addProperty("active_opponent", activeOpponentName == null ? "" : activeOpponentName);
        snapshot.addProperty("active_battle_id", activeBattleId);
        snapshot.add("active_allies", diagnosticStrings(activeAllyNames));
        snapshot.add("active_opponents", diagnosticStrings(activeOpponentNames));
        snapshot.add("active_ally_uuids", diagnosticStrings(activeAllyUuids));
        snapshot.add("active_opponent_uuids", diagnosticStrings(activeOpponentUuids));
        snapshot.addProperty("self_fainted", selfFainted);
        snapshot.addProperty("opponent_fainted", opponentFainted);
        snapshot.addProperty("chat_winner", chatWinner == null ? "" : chatWinner);
        snapshot.addProperty("chat_forfeit", chatForfeit);
        snapshot.addProperty("battle_ended_at_ms", battleEndedAt);
        snapshot.addProperty("pending_opponent", pendingOpponent == null ? "" : pendingOpponent);
        if (pendingWonHeuristic == null) snapshot.add("pending_won_heuristic", com.google.gson.JsonNull.INSTANCE);
        else snapshot.addProperty("pending_won_heuristic", pendingWonHeuristic);
        snapshot.addProperty("pending_match_id", pendingMatchId == null ? "" : pendingMatchId);
        return snapshot;
    }

    /**
     * Tolerates a null set by returning an empty array.
     */
    private static JsonArray diagnosticStrings(Set<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) values.forEach(array::add);
        return array;
    }

    /**
     * Takes the current match id, the expected opponent name and the accepted UUIDs and names for
     * both sides; any of the sets may be null or empty, which loosens the matching for that side.
     */
    public static void tick(class_310 client, String matchId, String opponent,
                            Set<String> acceptedAllyUuids, Set<String> acceptedAllyNames,
                            Set<String> acceptedOpponentUuids, Set<String> acceptedOpponentNames) {
        // Does nothing, and keeps all state, while there is no client or no local player.
        if (client == null || client.field_1724 == null) return;

        String selfName = client.field_1724.method_5477().getString();
        boolean participant = PokeventCobblemonBridge.isParticipantInActiveBattle(selfName);

        if (participant) {
            PokeventCobblemonBridge.BattleSides sides =
                PokeventCobblemonBridge.getActiveBattleSides(selfName);
            Set<String> observedAllies = participantNames(sides == null ? null : sides.allies());
            Set<String> observedOpponents = participantNames(sides == null ? null : sides.opponents());
            Set<String> observedAllyUuids = participantUuids(sides == null ? null : sides.allies());
            Set<String> observedOpponentUuids = participantUuids(sides == null ? null : sides.opponents());
            // With several opponents the pick is arbitrary, since the sets come from Set.copyOf,
            // whose iteration order is unspecified.
            String battleOpponent = firstName(observedOpponents);
            if (!inBattle) {
                // A new battle has started. Before engaging, make sure this is a real match!
                if (matchId == null || opponent == null || opponent.isEmpty()) return;
                if (battleOpponent == null || battleOpponent.isEmpty()) return;
                
                // Confirm the battle's shape matches the tournament format.
                int totalActive = 0;
                // Counts active battle slots on both sides; a missing state leaves the total at
                // zero, which fails every format check.
                PokeventCobblemonBridge.ActiveBattleState battleState = PokeventCobblemonBridge.getActiveBattleState();
                if (battleState != null) {
                    totalActive = (battleState.playerActive != null ? battleState.playerActive.size() : 0)
                            + (battleState.opponentActive != null ? battleState.opponentActive.size() : 0);
                }
                // List sizes are used here, so entries with null or blank names still count toward
                // the format.
                int numAllies = (sides != null && sides.allies() != null) ? sides.allies().size() : 0;
                int numOpponents = (sides != null && sides.opponents() != null) ? sides.opponents().size() : 0;
                boolean formatConfirmed = false;
                
                // Both formats default to 1v1 when unset.
                String pFormat = TournamentManager.playerFormat != null ? TournamentManager.playerFormat : "1v1";
                String bFormat = TournamentManager.pokemonBattleFormat != null ? TournamentManager.pokemonBattleFormat : "1v1";
                
                // Example: player format 2v2 needs two allies, two opponents and at least four
                // active slots; player format 1v1 with battle format 2v2 needs one player per side
                // but still four active slots.
                if ("2v2".equals(pFormat)) {
                    // Two players on each side.
                    formatConfirmed = (numAllies == 2 && numOpponents == 2 && totalActive >= 4);
                } else if ("2v2".equals(bFormat)) {
                    formatConfirmed = (numAllies == 1 && numOpponents == 1 && totalActive >= 4);
                } else {
                    formatConfirmed = (numAllies == 1 && numOpponents == 1 && totalActive >= 2);
                }

                // A mismatched shape returns before any state is set, so the check is retried on
                // the next call.
                if (!formatConfirmed) return;

                Set<String> expectedOpponents = normalizedNames(acceptedOpponentNames);
                Set<String> expectedAllies = normalizedNames(acceptedAllyNames);
                Set<String> expectedOpponentUuids = normalizedUuids(acceptedOpponentUuids);
                Set<String> expectedAllyUuids = normalizedUuids(acceptedAllyUuids);
                // Opponents pass when sideMatches finds every expected UUID or name among those
                // observed, or when nothing is expected and the expected opponent name appears
                // among the observed opponents.
                boolean accepted = sideMatches(expectedOpponentUuids, expectedOpponents,
                                               observedOpponentUuids, observedOpponents)
                                || (expectedOpponentUuids.isEmpty() && expectedOpponents.isEmpty()
                                    && observedOpponents.contains(opponent.toLowerCase(Locale.ROOT)));
                // Allies go through the same check, so a missing expected teammate blocks
                // tracking.
                boolean alliesMatch = sideMatches(expectedAllyUuids, expectedAllies, observedAllyUuids, observedAllies);
                if (!accepted || !alliesMatch) return;

                inBattle = true;
                activeOpponentName = battleOpponent;
                activeAllyNames = observedAllies;
                activeOpponentNames = observedOpponents;
                activeAllyUuids = observedAllyUuids;
                activeOpponentUuids = observedOpponentUuids;
                // An empty ally set falls back to the local player's lowercased name so a chat
                // verdict naming the local player still maps to a win.
                if (activeAllyNames.isEmpty()) activeAllyNames = java.util.Set.of(selfName.toLowerCase(Locale.ROOT));
                activeBattleId = sides != null && sides.battleId() != null ? sides.battleId() : "";
                pendingMatchId = matchId;
                // Per-battle fields are reset so leftovers from an earlier pending verdict cannot
                // leak into this battle.
                selfFainted = false;
                opponentFainted = false;
                chatWinner = null;
                chatForfeit = false;
                battleEndedAt = 0L;
                pendingOpponent = null;

                // Record any side already defeated at battle start.
                snapshotFaints(client, selfName, activeOpponentName);

                VelneZaDiagnostics.info("[VelneZa] Tournament battle started against {} (match {}).",
                    battleOpponent, matchId);
            } else {
                // We are already in a tracked tournament battle.
                snapshotFaints(client, selfName, activeOpponentName);

                // Refresh the sides with the latest observed participants.
                if (sides != null) {
                    // Only non-empty observations replace the stored sides, so a momentary empty
                    // read keeps the last known participants for the verdict.
                    Set<String> observedAllies2 = participantNames(sides.allies());
                    Set<String> observedOpponents2 = participantNames(sides.opponents());
                    Set<String> observedAllyUuids2 = participantUuids(sides.allies());
                    Set<String> observedOpponentUuids2 = participantUuids(sides.opponents());
                    if (!observedAllies2.isEmpty()) {
                        activeAllyNames = observedAllies2;
                        activeAllyUuids = observedAllyUuids2;
                    }
                    if (!observedOpponents2.isEmpty()) {
                        activeOpponentNames = observedOpponents2;
                        activeOpponentUuids = observedOpponentUuids2;
                    }
                }
            }
        } else {
            // We are NOT in a tournament battle anymore.
            if (inBattle) {
                // First call after the player leaves the battle; the opponent name moves to
                // pendingOpponent so onChatMessage keeps reading chat during the grace window.
                inBattle = false;
                pendingOpponent = activeOpponentName;
                activeOpponentName = null;

                // A final snapshot catches a defeat that is only reported as the battle closes.
                snapshotFaints(client, selfName, pendingOpponent);
                // If opponent fainted and ours didn't -> WIN signal.
                if (opponentFainted && !selfFainted) {
                    pendingWonHeuristic = Boolean.TRUE;
                } 
                // If we fainted and opponent didn't -> LOSS signal.
                else if (selfFainted && !opponentFainted) {
                    pendingWonHeuristic = Boolean.FALSE;
                }
                else {
                    // When the snapshots show both sides or neither defeated, a fainted party or a
                    // failing health or death check still counts as a loss; otherwise the
                    // heuristic stays null and only chat can decide.
                    boolean faintedPost = PokeventCobblemonBridge.isPartyFainted(client.field_1724)
                            || client.field_1724.method_6032() <= 0.0F
                            || client.field_1724.method_29504();
                    // Ambiguity (or both fainted) — defer to chat.
                    pendingWonHeuristic = faintedPost ? Boolean.FALSE : null;
                }
                battleEndedAt = System.currentTimeMillis();
            } else if (battleEndedAt > 0L) {
                // Example: the battle ends at 0 ms and chat names a winner at 400 ms, so the
                // verdict is taken on the first call at or after 1500 ms; with no chat winner, the
                // snapshot heuristic is used at 10000 ms.
                long elapsed = System.currentTimeMillis() - battleEndedAt;
                boolean chatDecisive = (chatWinner != null && elapsed >= VERDICT_DELAY_MS);
                boolean graceExpired = (elapsed >= CHAT_GRACE_MS);
                // Before either threshold nothing changes, so later chat can still supply or
                // replace the winner.
                if (!chatDecisive && !graceExpired) return;

                // chatWinner always comes from the active sets, so membership in the ally set
                // means the local side won; without it the snapshot heuristic decides, possibly
                // leaving null.
                Boolean won = chatWinner != null
                    ? Boolean.valueOf(activeAllyNames.contains(chatWinner.toLowerCase(Locale.ROOT)))
                    : pendingWonHeuristic;
                String source = chatWinner != null
                    ? (chatForfeit ? "forfait_chat" : "chat")
                    : "snapshots";
                // Captured before clearPendingVerdict replaces these fields with empty values.
                String matchOfRecord = pendingMatchId;
                String battleIdOfRecord = activeBattleId;
                Set<String> alliesOfRecord = Set.copyOf(activeAllyNames);
                Set<String> opponentsOfRecord = Set.copyOf(activeOpponentNames);
                Set<String> allyUuidsOfRecord = Set.copyOf(activeAllyUuids);
                Set<String> opponentUuidsOfRecord = Set.copyOf(activeOpponentUuids);

                // The detail log and the player message only appear for a decided outcome.
                if (won != null) {
                    String winnerList = won ? String.join(" & ", alliesOfRecord) : String.join(" & ", opponentsOfRecord);
                    String loserList = won ? String.join(" & ", opponentsOfRecord) : String.join(" & ", alliesOfRecord);
                    VelneZaDiagnostics.info("[VelneZa] Tournament verdict detail for match {} - Winners: {}, Losers: {}, source: {}",
                        matchOfRecord, winnerList, loserList, source);
                    // Any failure while building or showing the message is swallowed so logging
                    // and submission still run.
                    try {
                        boolean en = LanguageUtil.isEnglish();
                        String msg = en
                                ? "§a[VelneZa] Match resolved! Winner(s): " + winnerList + " (Source: " + source + ")"
                                : "§a[VelneZa] Match résolu ! Vainqueur(s) : " + winnerList + " (Source : " + source + ")";
                        client.field_1724.method_7353(class_2561.method_43470(msg), false); // actionBar = false
                    } catch (Throwable ignored) {}
                }

                VelneZaDiagnostics.info("[VelneZa] Tournament verdict for match {}: won={} (source={}, selfFainted={}, opponentFainted={}).",
                    matchOfRecord, won, source, selfFainted, opponentFainted);
                // Clearing ends the pending state, so each battle yields one verdict even when it
                // is not submitted.
                clearPendingVerdict();
                // A decided verdict is submitted only when the match recorded at battle start is
                // still the current match; otherwise it is logged and dropped.
                if (won != null && matchOfRecord != null && matchOfRecord.equals(matchId)) {
                    TournamentManager.submitMatchOutcome(client, won, source, battleIdOfRecord,
                        allyUuidsOfRecord, alliesOfRecord, opponentUuidsOfRecord, opponentsOfRecord);
                } else if (won == null) {
                    VelneZaMod.LOGGER.warn(
                        "[VelneZa] Tournament match {} ended without an authoritative verdict; no result was sent.",
                        matchOfRecord);
                }
            }
        }
    }

    /**
     * Resets verdict and participant fields but not inBattle or activeOpponentName, which are
     * already false and null whenever this runs.
     */
    private static void clearPendingVerdict() {
        battleEndedAt = 0L;
        pendingOpponent = null;
        chatWinner = null;
        chatForfeit = false;
        pendingMatchId = null;
        selfFainted = false;
        opponentFainted = false;
        pendingWonHeuristic = null;
        activeAllyNames = java.util.Collections.emptySet();
        activeOpponentNames = java.util.Collections.emptySet();
        activeAllyUuids = java.util.Collections.emptySet();
        activeOpponentUuids = java.util.Collections.emptySet();
        activeBattleId = "";
    }

    /**
     * Asks the bridge about each side by the local player's name; any exception leaves the flags
     * unchanged.
     */
    private static void snapshotFaints(class_310 client, String selfName, String opponentName) {
        try {
            if (PokeventCobblemonBridge.isLocalSideDefeatedInActiveBattle(selfName)) {
                selfFainted = true;
            }
            if (PokeventCobblemonBridge.isOpponentSideDefeatedInActiveBattle(selfName)) {
                opponentFainted = true;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records a chat-announced winner or forfeit for tick to pick up; it never submits anything
     * itself.
     */
    public static void onChatMessage(String message) {
        if (message == null || message.isEmpty()) return;
        
        // Chat counts only during a tracked battle or within ten seconds after one; once a verdict
        // clears pendingOpponent, chat is ignored.
        String oppName = activeOpponentName;
        if (oppName == null && pendingOpponent != null && battleEndedAt > 0 && (System.currentTimeMillis() - battleEndedAt) < CHAT_GRACE_MS) {
            oppName = pendingOpponent;
        }
        if (oppName == null) return;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        String selfName = client.field_1724.method_5477().getString();

        // Strip Minecraft color codes.
        String cleanMessage = message.replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
        // Lowercasing before both phrase searches makes matching case-insensitive; phrase indices
        // and name indices both refer to the cleaned text.
        String lower = cleanMessage.toLowerCase(Locale.ROOT);

        // "a fui" also matches inside "s'est enfui".
        boolean isForfeit = lower.contains("forfeited") || lower.contains("forfait")
                || lower.contains("fled the battle") || lower.contains("s'est enfui")
                || lower.contains("a fui");

        // Markers are tried in array order and the first one present sets the index, not the
        // earliest in the text; "fled" covers "fled the battle" and "fui" covers both French
        // forms.
        if (isForfeit) {
            String[] markers = {"forfeited", "forfait", "fled", "fui"};
            int actionIdx = -1;
            for (String marker : markers) {
                int idx = lower.indexOf(marker);
                if (idx != -1) { actionIdx = idx; break; }
            }
            
            if (actionIdx != -1) {
                // The participant named closest before the marker is taken as the one who left;
                // for "bob fled the battle" the marker is at 4 and bob at 0, so bob loses.
                String loser = mentionedBefore(cleanMessage, activeAllyNames, activeOpponentNames, actionIdx);
                if (loser != null) {
                    // If the loser is an ally the first opponent wins, otherwise the first ally
                    // does; with several players on a side only one name is stored.
                    chatWinner = activeAllyNames.contains(loser.toLowerCase(Locale.ROOT))
                        ? firstName(activeOpponentNames) : firstName(activeAllyNames);
                    chatForfeit = true;
                    VelneZaDiagnostics.info("[VelneZa] Tournament forfeit read from chat: loser={}, winner={}.",
                        loser, chatWinner);
                }
            }
        }
        
        // Once a forfeit is recorded, later win announcements cannot replace the winner until the
        // verdict clears it.
        if (!chatForfeit) {
            boolean isWin = lower.contains("won the battle") || lower.contains("wins the battle")
                    || lower.contains("gagne le combat") || lower.contains("gagné le combat")
                    || lower.contains("a gagné");
            if (isWin) {
                // The winner is the participant named closest before the win phrase.
                String[] winMarkers = {"won the battle", "wins the battle", "gagne le combat", "gagné le combat", "a gagné"};
                int winActionIdx = -1;
                for (String marker : winMarkers) {
                    int idx = lower.indexOf(marker);
                    if (idx != -1) { winActionIdx = idx; break; }
                }
                String winner = mentionedBefore(cleanMessage, activeAllyNames, activeOpponentNames, winActionIdx);
                if (winner != null) {
                    chatWinner = winner;
                    VelneZaDiagnostics.info("[VelneZa] Tournament winner read from chat: {}.", chatWinner);
                }
                // Returns after any win phrase, even when no participant name came before it.
                return;
            }
        }
    }

    /**
     * Finds the first whole-word occurrence of the name, case-insensitively; if none is found,
     * falls back to a plain substring search, which also catches names ending in punctuation, such
     * as "x." before a space, where a word boundary cannot match.
     */
    private static int findNameIndex(String message, String name) {
        if (message == null || name == null || name.isEmpty()) return -1;
        try {
            // Use word boundary with Pattern.quote to safely handle special characters in player names
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(name.toLowerCase()) + "\\b");
            java.util.regex.Matcher matcher = pattern.matcher(message.toLowerCase());
            if (matcher.find()) {
                return matcher.start();
            }
        } catch (Throwable ignored) {
        }
        return message.toLowerCase().indexOf(name.toLowerCase());
    }

    /**
     * Keeps non-blank names, lowercased, in an immutable set; null or empty input gives an empty
     * set.
     */
    private static Set<String> participantNames(java.util.List<PokeventCobblemonBridge.BattleParticipant> participants) {
        if (participants == null || participants.isEmpty()) return java.util.Collections.emptySet();
        Set<String> names = new java.util.HashSet<>();
        for (PokeventCobblemonBridge.BattleParticipant value : participants) {
            if (value != null && value.name() != null && !value.name().isBlank()) {
                names.add(value.name().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(names);
    }

    /**
     * UUIDs are stripped of dashes and lowercased, here and in normalizedUuids, so "AB-CD" becomes
     * "abcd" and both spellings compare equal.
     */
    private static Set<String> participantUuids(java.util.List<PokeventCobblemonBridge.BattleParticipant> participants) {
        if (participants == null || participants.isEmpty()) return java.util.Collections.emptySet();
        Set<String> uuids = new java.util.HashSet<>();
        for (PokeventCobblemonBridge.BattleParticipant value : participants) {
            if (value != null && value.uuid() != null && !value.uuid().isBlank()) {
                uuids.add(value.uuid().replace("-", "").toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(uuids);
    }

    private static Set<String> normalizedNames(Set<String> values) {
        if (values == null || values.isEmpty()) return java.util.Collections.emptySet();
        Set<String> result = new java.util.HashSet<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                result.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(result);
    }

    private static Set<String> normalizedUuids(Set<String> values) {
        if (values == null || values.isEmpty()) return java.util.Collections.emptySet();
        Set<String> result = new java.util.HashSet<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                result.add(value.replace("-", "").toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(result);
    }

    /**
     * UUIDs decide when both the expected and the observed side have them; otherwise names decide,
     * and an empty expectation always passes. Example: expected {alice} against observed {alice,
     * bob} passes.
     */
    private static boolean sideMatches(Set<String> expectedUuids, Set<String> expectedNames,
                                       Set<String> observedUuids, Set<String> observedNames) {
        if (!expectedUuids.isEmpty() && !observedUuids.isEmpty()) {
            return observedUuids.containsAll(expectedUuids);
        }
        return expectedNames.isEmpty() || observedNames.containsAll(expectedNames);
    }

    /**
     * Returns null for a null or empty set.
     */
    private static String firstName(Set<String> names) {
        return names == null || names.isEmpty() ? null : names.iterator().next();
    }

    /**
     * Picks the name whose first occurrence lies closest before actionIndex; in "alice beat bob,
     * bob won the battle" alice is at 0 and bob at 11, so bob is chosen. A negative index or no
     * match gives null.
     */
    private static String mentionedBefore(String message, Set<String> allies, Set<String> opponents,
                                          int actionIndex) {
        if (actionIndex < 0) return null;
        String found = null;
        int best = -1;
        Set<String> all = new java.util.HashSet<>();
        if (allies != null) all.addAll(allies);
        if (opponents != null) all.addAll(opponents);
        for (String name : all) {
            int index = findNameIndex(message, name);
            if (index >= 0 && index < actionIndex && index > best) {
                best = index;
                found = name;
            }
        }
        return found;
    }
}
