/*
 * Caches leaderboard entry lists per type string and fetches them asynchronously through
 * BackendSync. Several concurrent maps keyed by the same type string hold the data, timestamps,
 * pending flags, load state, error text, interest expiry and a generation counter. Reads through
 * get or getEntry keep a type marked as interesting; tickRefresh then refetches interesting types
 * once their data is older than the TTL. forceRefresh skips the TTL but still respects a pending
 * request and a short cooldown. clear and invalidateAndRefresh bump the generation, so callbacks
 * from requests started earlier are dropped.
 */
package net.velneza.leaderboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.client.session.SessionManager;
import net.velneza.network.BackendSync;

public class LeaderboardCache {

    public static final String TYPE_GENERAL = "general";
    public static final String TYPE_ONYX_LEAGUE = "onyx_league";
    public static final String TYPE_ONYX_MASTER = "onyx_master";
    public static final String TYPE_POKEDEX = "pokedex";
    public static final String TYPE_CARDDEX = "carddex";
    public static final String TYPE_RICHEST = "richest";
    public static final String TYPE_PARCOURS = "parcours";
    public static final String TYPE_POKEKART = "pokekart";
    public static final String TYPE_POKEKART_RANKED = "pokekart_ranked";
    public static final String TYPE_PROGRESSION = "progression";
    public static final String TYPE_POKEVENT = "pokevent";
    public static final String TYPE_WEREWOLF = "werewolf";
    // Community Levels
    public static final String TYPE_COMMUNITY_LEVEL = "community_level";
    public static final String TYPE_COMMUNITY_MEMBERS = "community_members";
    public static final String TYPE_COMMUNITY_ACTIVITY = "community_activity";
    public static final String TYPE_SAFARI_HUNTER = "safari_hunter";
    public static final String TYPE_FARMER = "farmer";
    public static final String TYPE_COLLECTOR = "collector";
    public static final String TYPE_DRESSEUR_PRO = "dresseur_pro";
    public static final String TYPE_EXPLORATEUR = "explorateur";
    public static final String TYPE_CHALLENGER = "challenger";

    /**
     * IDLE is the default for types never requested and is set again by invalidateAndRefresh;
     * LOADING is set when a request starts; READY or EMPTY follow a success depending on list
     * size; ERROR follows the failure callback.
     */
    public enum LoadState { IDLE, LOADING, READY, EMPTY, ERROR }

    /**
     * Iterated by forceRefreshAll, and by clear so generations are bumped even for types that
     * never stored data.
     */
    public static final String[] ALL_TYPES = {
        TYPE_GENERAL, TYPE_ONYX_LEAGUE, TYPE_ONYX_MASTER, TYPE_POKEDEX, TYPE_CARDDEX, TYPE_RICHEST, TYPE_PARCOURS,
        TYPE_POKEKART, TYPE_POKEKART_RANKED,
        TYPE_PROGRESSION,
        TYPE_POKEVENT,
        // Werewolf
        TYPE_WEREWOLF,
        // Community Levels
        TYPE_COMMUNITY_LEVEL, TYPE_COMMUNITY_MEMBERS, TYPE_COMMUNITY_ACTIVITY,
        TYPE_SAFARI_HUNTER, TYPE_FARMER, TYPE_COLLECTOR, TYPE_DRESSEUR_PRO, TYPE_EXPLORATEUR, TYPE_CHALLENGER,
    };

    /** Human-readable category label. */
    public static String getDisplayName(String type, boolean english) {
        // An unknown type falls back to its own string; a null type makes the string switch throw
        // NullPointerException.
        return switch (type) {
            case TYPE_GENERAL -> english ? "General" : "Général";
            case TYPE_ONYX_LEAGUE -> english ? "Onyx League" : "Ligue Onyx";
            case TYPE_ONYX_MASTER -> english ? "Onyx League Masters" : "Maîtres de la Ligue";
            case TYPE_POKEDEX -> english ? "Pokédex" : "Pokédex";
            case TYPE_CARDDEX -> english ? "CardDex" : "CardDex";
            case TYPE_RICHEST -> english ? "Richest Trainers" : "Plus Riches";
            case TYPE_PARCOURS -> english ? "Parcours" : "Parcours";
            case TYPE_POKEKART -> "PokeKart";
            case TYPE_POKEKART_RANKED -> english ? "Ranked PokeKart" : "PokeKart classé";
            case TYPE_PROGRESSION -> english ? "Progression" : "Progression Onyx";
            case TYPE_POKEVENT -> english ? "Pokévent" : "Pokévent";
            case TYPE_WEREWOLF -> english ? "Werewolf" : "Loup-Garou";
            case TYPE_COMMUNITY_LEVEL -> english ? "Community Levels" : "Niveaux des communautés";
            case TYPE_COMMUNITY_MEMBERS -> english ? "Community Members" : "Membres des communautés";
            case TYPE_COMMUNITY_ACTIVITY -> english ? "Community Activity" : "Activité des communautés";
            case TYPE_SAFARI_HUNTER -> english ? "Safari Hunter" : "Safari Hunter";
            case TYPE_FARMER -> english ? "Farmer" : "Le Farmer";
            case TYPE_COLLECTOR -> english ? "Collector" : "Collectionneur";
            case TYPE_DRESSEUR_PRO -> english ? "Pro Trainer" : "Dresseur Pro";
            case TYPE_EXPLORATEUR -> english ? "Explorer" : "Explorateur";
            case TYPE_CHALLENGER -> english ? "Challenger" : "Challenger";
            default -> type;
        };
    }

    /** Compact emoji for a leaderboard type. */
    public static String getEmoji(String type) {
        // Unknown types get the generic chart emoji.
        return switch (type) {
            case TYPE_GENERAL -> "🌟";
            case TYPE_ONYX_LEAGUE -> "⚔";
            case TYPE_ONYX_MASTER -> "👑";
            case TYPE_POKEDEX -> "🧬";
            case TYPE_CARDDEX -> "🃏";
            case TYPE_RICHEST -> "💰";
            case TYPE_PARCOURS -> "🏃";
            case TYPE_POKEKART -> "🏎";
            case TYPE_POKEKART_RANKED -> "🏁";
            case TYPE_PROGRESSION -> "📈";
            case TYPE_POKEVENT -> "🎪";
            case TYPE_WEREWOLF -> "🐺";
            case TYPE_COMMUNITY_LEVEL -> "🏆";
            case TYPE_COMMUNITY_MEMBERS -> "👥";
            case TYPE_COMMUNITY_ACTIVITY -> "⚡";
            case TYPE_SAFARI_HUNTER -> "🐾";
            case TYPE_FARMER -> "⛏";
            case TYPE_COLLECTOR -> "🃏";
            case TYPE_DRESSEUR_PRO -> "🎯";
            case TYPE_EXPLORATEUR -> "🗺";
            case TYPE_CHALLENGER -> "🏆";
            default -> "📊";
        };
    }
    public static final int DEFAULT_LIMIT = 50;

    /**
     * Holds the list from the last successful fetch for each type; a failed fetch leaves the
     * previous list in place.
     */
    private static final ConcurrentHashMap<String, List<BackendSync.LeaderboardEntry>> DATA = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> LAST_REFRESH = new ConcurrentHashMap<>();
    /**
     * True from the start of a request until either callback runs, which blocks both periodic and
     * forced refreshes of that type.
     */
    private static final ConcurrentHashMap<String, Boolean> PENDING = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Long> LAST_ATTEMPT = new ConcurrentHashMap<>();
    /**
     * Bumped on invalidation and never cleared, so a callback carrying an older generation value
     * can never match again.
     */
    private static final ConcurrentHashMap<String, Long> GENERATION = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, LoadState> STATES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> ERRORS = new ConcurrentHashMap<>();
    /**
     * Expiry timestamp per type; tickRefresh only considers types whose expiry is still in the
     * future.
     */
    private static final ConcurrentHashMap<String, Long> INTEREST_UNTIL = new ConcurrentHashMap<>();
    private static final long TTL_MS = 60_000;
    private static final long COOLDOWN_MS = 5_000;
    private static final long INTEREST_TTL_MS = 300_000;
    private static final int MAX_PERIODIC_REFRESHES = 2;

    /** Retourne les entrées du cache (ou liste vide). */
    public static List<BackendSync.LeaderboardEntry> get(String type) {
        // Each read extends interest, so a type that is displayed keeps being refreshed
        // periodically. The stored list itself is returned, not a copy.
        markInterested(type);
        List<BackendSync.LeaderboardEntry> cached = DATA.get(type);
        return cached != null ? cached : Collections.emptyList();
    }

    /** État de chargement pour distinguer l'attente réseau d'une erreur/liste vide. */
    public static LoadState getState(String type) {
        return STATES.getOrDefault(type, LoadState.IDLE);
    }

    public static String getError(String type) {
        // Empty string when no error is recorded for the type.
        return ERRORS.getOrDefault(type, "");
    }

    /** Entrée 0-based par rang (skip self). */
    public static BackendSync.LeaderboardEntry getEntry(String type, int zeroBasedIndex) {
        // Reading through get also marks the type as interesting.
        List<BackendSync.LeaderboardEntry> all = get(type);
        if (all.isEmpty()) {
            // An empty cache triggers a fetch, subject to the pending and cooldown checks, and the
            // caller gets null for now.
            forceRefresh(type);
            return null;
        }
        int idx = 0;
        for (BackendSync.LeaderboardEntry e : all) {
            // Null entries and the SELF placeholder are skipped without advancing the index; for
            // [A, SELF, B], index 1 returns B. An index past the end returns null without any
            // refresh.
            if (e == null || "SELF".equals(e.player_uuid)) continue;
            if (idx == zeroBasedIndex) return e;
            idx++;
        }
        return null;
    }

    /**
     * Refresh des types suivis selon TTL + no pending. A appeler dans tick avec frequence raisonnable.
     */
    public static void tickRefresh() {
        // No fetches happen until the session is validated.
        if (!SessionManager.isValidated()) return;
        long now = System.currentTimeMillis();
        // Drops expired interest first, so types nobody has read for five minutes stop refreshing.
        INTEREST_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);

        int started = 0;
        // Iterates over a snapshot of the keys because other threads may add or remove interest
        // during the loop.
        for (String type : new ArrayList<>(INTEREST_UNTIL.keySet())) {
            if (INTEREST_UNTIL.getOrDefault(type, 0L) < now) continue;
            long last = LAST_REFRESH.getOrDefault(type, 0L);
            boolean pend = Boolean.TRUE.equals(PENDING.get(type));
            // LAST_REFRESH is only written on success or reset to 0, so a type that never loaded
            // or whose last fetch failed counts as stale. This check does not consult
            // LAST_ATTEMPT.
            if (!pend && (now - last) > TTL_MS) {
                refreshType(type);
                started++;
                // Caps new requests at two per call; the remaining stale types wait for later
                // ticks.
                if (started >= MAX_PERIODIC_REFRESHES) break;
            }
        }
    }

    /**
     * Force un refresh immediat (ignore le TTL), sauf si une requete est en cours
     * ou si la derniere tentative est trop recente.
     */
    public static void forceRefresh(String type) {
        // Interest is recorded even when the checks below refuse the refresh.
        markInterested(type);
        if (Boolean.TRUE.equals(PENDING.get(type))) return;

        // Cooldown minimal anti-spam (5sec) meme en force.
        long now = System.currentTimeMillis();
        long lastAttempt = LAST_ATTEMPT.getOrDefault(type, 0L);
        // LAST_ATTEMPT is also written by refreshType, so periodic fetches count too. With an
        // attempt at t=10000, a force at t=13000 gives 3000 < 5000 and returns.
        if ((now - lastAttempt) < 5000) return;

        LAST_ATTEMPT.put(type, now);
        // Keeps the type stale, so if this request fails, tickRefresh will request it again.
        LAST_REFRESH.put(type, 0L); // Force staleness
        refreshType(type);
    }

    /** Force un refresh de TOUS les types. */
    public static void forceRefreshAll() {
        // Each type is checked separately against its own pending flag and cooldown.
        for (String type : ALL_TYPES) {
            forceRefresh(type);
        }
    }

    private static void markInterested(String type) {
        if (type == null || type.isBlank()) return;
        long now = System.currentTimeMillis();
        Long current = INTEREST_UNTIL.get(type);
        // Resets only when less than 60 s of interest remains, which avoids a map write on every
        // read. An expiry at now+250000 is kept; one at now+30000 becomes now+300000.
        if (current == null || current - now < TTL_MS) {
            INTEREST_UNTIL.put(type, now + INTEREST_TTL_MS);
        }
    }

    /** Vide le cache; la generation est incrementee pour que les reponses en retard soient ignorees. */
    public static void clear() {
        // Covers the known types plus any keys seen in DATA or PENDING, so in-flight requests for
        // unlisted types are invalidated too.
        Set<String> touchedTypes = new HashSet<>(Arrays.asList(ALL_TYPES));
        touchedTypes.addAll(DATA.keySet());
        touchedTypes.addAll(PENDING.keySet());
        for (String type : touchedTypes) {
            // merge turns an absent counter into 1, which already differs from the default 0
            // captured by older requests.
            GENERATION.merge(type, 1L, Long::sum);
        }
        // The maps are emptied only after the generations are bumped, so a callback racing with
        // this method cannot repopulate them.
        DATA.clear();
        LAST_REFRESH.clear();
        PENDING.clear();
        LAST_ATTEMPT.clear();
        STATES.clear();
        ERRORS.clear();
        INTEREST_UNTIL.clear();
    }

    public static void invalidateAndRefresh(String type) {
        // The bump comes first so that any in-flight callback is ignored. Removing LAST_ATTEMPT
        // and PENDING lets the forceRefresh below pass both checks and start a request at once.
        GENERATION.merge(type, 1L, Long::sum);
        DATA.remove(type);
        LAST_REFRESH.remove(type);
        LAST_ATTEMPT.remove(type);
        PENDING.remove(type);
        STATES.put(type, LoadState.IDLE);
        ERRORS.remove(type);
        forceRefresh(type);
    }

    private static void refreshType(String type) {
        // Captured before the request; both callbacks compare against it.
        long generation = GENERATION.getOrDefault(type, 0L);
        // The flag is set before the asynchronous call so that concurrent refresh calls see the
        // type as busy.
        PENDING.put(type, true);
        STATES.put(type, LoadState.LOADING);
        ERRORS.remove(type);
        LAST_ATTEMPT.put(type, System.currentTimeMillis());
        // Les reponses dont la generation a change entre-temps sont ignorees.
        BackendSync.fetchLeaderboardAsync(type, DEFAULT_LIMIT,
            entries -> {
                if (generation != GENERATION.getOrDefault(type, 0L)) return;
                // Stores a new ArrayList built from the callback's entries.
                DATA.put(type, new ArrayList<>(entries));
                LAST_REFRESH.put(type, System.currentTimeMillis());
                PENDING.put(type, false);
                // An empty result yields EMPTY, not READY, so callers can tell "no rows" apart
                // from loaded data.
                STATES.put(type, entries.isEmpty() ? LoadState.EMPTY : LoadState.READY);
            },
            err -> {
                if (generation != GENERATION.getOrDefault(type, 0L)) return;
                // DATA is not touched, so get keeps returning the previous list while the state is
                // ERROR.
                PENDING.put(type, false);
                STATES.put(type, LoadState.ERROR);
                // A null error message is stored as "unknown_error".
                ERRORS.put(type, err == null ? "unknown_error" : err);
            }
        );
    }
}
