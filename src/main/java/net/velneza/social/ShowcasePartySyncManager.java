/*
 * Uploads the local player's party to the showcase API from the end-of-tick callback. Nothing is
 * sent without a player, a world and a validated session, or while the local rank tier is below 1.
 * A request goes out only when the party hash differs from the last successful one. Only one
 * request runs at a time. Failures back off from 5 to at most 60 seconds. A generation counter
 * plus the player UUID make responses that arrive after a disconnect or player change be ignored.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.ranks.RankDisplayCache;
import net.minecraft.class_310;

public final class ShowcasePartySyncManager {
    private static final long CHECK_INTERVAL_MS = 10_000L;
    private static final long INITIAL_RETRY_MS = 5_000L;
    private static final long MAX_RETRY_MS = 60_000L;

    private static boolean registered;
    private static boolean inFlight;
    private static String playerUuid = "";
    private static String lastSuccessfulHash = "";
    private static long nextCheckAt;
    private static long retryDelayMs = INITIAL_RETRY_MS;
    /** Invalidates asynchronous completions that survive disconnect or identity change. */
    private static long generation;

    private ShowcasePartySyncManager() {}

    public static void register() {
        // Prevents registering the tick and disconnect handlers twice.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(ShowcasePartySyncManager::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    private static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null
                || !SessionManager.isValidated()) {
            // Resets only when there is state to clear, so generation is not bumped every tick
            // while offline.
            if (inFlight || !playerUuid.isBlank() || !lastSuccessfulHash.isBlank()) reset();
            return;
        }

        // UUID normalised without dashes and lowercased. A different player clears all sync state.
        String currentUuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        if (!currentUuid.equals(playerUuid)) resetForPlayer(currentUuid);

        long now = System.currentTimeMillis();
        if (inFlight || now < nextCheckAt) return;
        if (RankDisplayCache.localTier() < 1) {
            // Rechecks the rank every 2 seconds rather than every tick.
            nextCheckAt = now + 2_000L;
            return;
        }

        List<PokeventCobblemonBridge.PartyPokemon> party =
                PokeventCobblemonBridge.getParty(client.field_1724);
        JsonObject payload = ShowcaseApi.partyBody(party);
        // Without a party_hash field, the whole JSON text serves as the change key.
        String hash = payload.has("party_hash")
                ? payload.get("party_hash").getAsString()
                : payload.toString();
        if (hash.equals(lastSuccessfulHash)) {
            nextCheckAt = now + CHECK_INTERVAL_MS;
            return;
        }

        inFlight = true;
        long requestGeneration = generation;
        String requestPlayer = currentUuid;
        ShowcaseApi.syncPartyPayload(payload, response -> {
            // Stale callbacks return without touching inFlight, because the reset that made them
            // stale already cleared it.
            if (requestGeneration != generation || !requestPlayer.equals(playerUuid)) return;
            inFlight = false;
            long completedAt = System.currentTimeMillis();
            if (ShowcaseApi.success(response)) {
                lastSuccessfulHash = hash;
                retryDelayMs = INITIAL_RETRY_MS;
                nextCheckAt = completedAt + CHECK_INTERVAL_MS;
            } else {
                nextCheckAt = completedAt + retryDelayMs;
                // Successive failures wait 5, 10, 20, 40, then 60 seconds per retry; the first
                // success restores 5.
                retryDelayMs = Math.min(MAX_RETRY_MS, retryDelayMs * 2L);
            }
        });
    }

    private static void resetForPlayer(String uuid) {
        // Incrementing generation orphans any request still pending from the previous player.
        generation++;
        inFlight = false;
        playerUuid = uuid == null ? "" : uuid;
        lastSuccessfulHash = "";
        nextCheckAt = 0L;
        retryDelayMs = INITIAL_RETRY_MS;
    }

    public static void reset() {
        resetForPlayer("");
    }
}
