/*
 * Infers Pokémon captures on the client by joining several separate signals into evidence rows:
 * server capture messages, rare and shiny announcements, PC overflow notices, incremental Pokédex
 * updates and new UUIDs in the owned-Pokémon snapshot. Each row is reported as mastery events.
 * Most entry points call register() so the end-of-tick hook exists. tick() first waits 40 ticks
 * and builds a baseline of known UUIDs and species, then runs scheduled owned scans and flushes
 * timed-out shiny fallbacks. All state is static and shared by every call, kept in bounded
 * collections pruned by age, and fully cleared only by resetBaseline().
 */
package net.velneza.client.mastery;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.debug.CobblemonScreenSafety;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.phone.apps.shinyhunt.ShinyHuntManager;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.safarihunt.SafariHuntCaptureHook;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_310;
import net.minecraft.class_465;

public final class MasteryCaptureTracker {
    /**
     * UUIDs already seen in an owned snapshot; scanIncremental skips any UUID present here, so
     * each Pokémon is reported at most once per baseline.
     */
    private static final Map<UUID, Snapshot> KNOWN = new HashMap<>();
    /**
     * Normalized species treated as already caught; a species absent from this set counts as a new
     * Pokédex addition, and as a last resort as new species in scanIncremental.
     */
    private static final Set<String> KNOWN_SPECIES = new HashSet<>();
    /**
     * Evidence rows in arrival order, oldest first, which is the order the lookup helpers rely on
     * to return the oldest match; capped at 32 and aged out after CAPTURE_EVIDENCE_TTL_MS.
     */
    private static final Deque<CaptureEvidence> CAPTURE_EVIDENCE = new ArrayDeque<>();
    /**
     * Species newly seen in the caught list, oldest first; each lives for POKEDEX_CORRELATION_MS
     * and can be claimed by one row only.
     */
    private static final Deque<PokedexAddition> POKEDEX_ADDITIONS = new ArrayDeque<>();
    /**
     * Shiny signals waiting for an owned scan to report the Pokémon; if none does within
     * SHINY_SIGNAL_FALLBACK_MS they are sent as fallback events, and after SHINY_SIGNAL_TTL_MS
     * they are dropped.
     */
    private static final Deque<ShinyCaptureSignal> SHINY_SIGNALS = new ArrayDeque<>();
    /**
     * Keys of flushed shiny fallbacks with their expiry, so a later owned-list capture of that
     * species is flagged as already reported.
     */
    private static final Deque<ShinyFallbackReceipt> RECENT_SHINY_FALLBACKS = new ArrayDeque<>();
    /**
     * UUIDs of rare announcements already handled; insertion order lets eviction above 512 remove
     * the oldest first.
     */
    private static final Set<UUID> RARE_PACKET_UUIDS = new LinkedHashSet<>();
    /**
     * Sent as proof_version or capture_catalog_version in every payload built here.
     */
    private static final int CAPTURE_PROOF_VERSION = 2;
    /**
     * All windows are differences of VelneZaTime.monotonicMillis(): an unreported row is settled
     * by flushCaptureEvidence once it is 1.25 s old, messages join rows up to 12 s old, rows live
     * 2 min, and Pokédex additions pair with rows for 5 s.
     */
    private static final long CAPTURE_EVENT_SETTLE_MS = 1_250L;
    private static final long CAPTURE_CORRELATION_MS = 12_000L;
    private static final long CAPTURE_EVIDENCE_TTL_MS = 120_000L;
    private static final long POKEDEX_CORRELATION_MS = 5_000L;
    /**
     * A queued shiny signal waits 4 s for an owned scan before its fallback event, and is
     * discarded unsent after 20 s.
     */
    private static final long SHINY_SIGNAL_FALLBACK_MS = 4_000L;
    private static final long SHINY_SIGNAL_TTL_MS = 20_000L;

    /**
     * Keeps register() from adding the tick hook more than once; resetBaseline never clears it.
     */
    private static boolean registered;
    /**
     * False until establishBaseline gets a complete snapshot; until then Pokédex updates are only
     * counted and no incremental scans run.
     */
    private static boolean baselineReady;
    private static int baselineTicks;
    /**
     * Owned scans still to run; tick runs one when now reaches checkAfterMs and re-arms 500 ms
     * later while any remain.
     */
    private static int pendingChecks;
    /**
     * Pokédex updates seen before the baseline, capped at 16; each lets one baseline Pokémon be
     * matched to evidence and reported.
     */
    private static int preBaselineIncrementals;
    private static long checkAfterMs;
    /**
     * New UUIDs without evidence seen within 15 s of this time are remembered silently instead of
     * reported as captures.
     */
    private static long lastStorageScreenMs;
    private static long suppressUntilMs;
    private static long safariHuntUntilMs;
    private static long lastIncrementalPokedexAtMs;
    private static boolean storageScreenWasOpen;
    /**
     * Key and time of the last accepted capture message; the same context and species within 500
     * ms is dropped.
     */
    private static String lastCaptureMessageKey = "";
    private static long lastCaptureMessageAtMs;
    /**
     * Same 500 ms duplicate filter for PC overflow messages.
     */
    private static String lastPcOverflowKey = "";
    private static long lastPcOverflowAtMs;

    private MasteryCaptureTracker() {}

    /**
     * Returns all tracking to its initial state so the next ticks rebuild the baseline; register()
     * runs first so the hook exists even when this is the first call.
     */
    public static void resetBaseline() {
        register();
        KNOWN.clear();
        KNOWN_SPECIES.clear();
        baselineReady = false;
        baselineTicks = 0;
        pendingChecks = 0;
        preBaselineIncrementals = 0;
        checkAfterMs = 0L;
        CAPTURE_EVIDENCE.clear();
        POKEDEX_ADDITIONS.clear();
        SHINY_SIGNALS.clear();
        RECENT_SHINY_FALLBACKS.clear();
        RARE_PACKET_UUIDS.clear();
        lastIncrementalPokedexAtMs = 0L;
        lastStorageScreenMs = 0L;
        suppressUntilMs = 0L;
        safariHuntUntilMs = 0L;
        lastCaptureMessageKey = "";
        lastCaptureMessageAtMs = 0L;
        lastPcOverflowKey = "";
        lastPcOverflowAtMs = 0L;
        storageScreenWasOpen = false;
        PokeventCobblemonBridge.resetOwnedPokemonReconciliation();
    }

    /**
     * Notes the time of the update; before the baseline exists it only counts it, because every
     * caught species would otherwise look new.
     */
    public static void onIncrementalPokedexUpdate() {
        register();
        long now = VelneZaTime.monotonicMillis();
        lastIncrementalPokedexAtMs = now;
        if (!baselineReady) {
            // Capped at 16, so a burst of updates before the baseline can match at most 16 owned
            // Pokémon.
            preBaselineIncrementals = Math.min(16, preBaselineIncrementals + 1);
            return;
        }

        // The caught-species list is the full set, so only species not yet
        // known count as new Pokédex additions.
        for (String rawSpecies : PokeventCobblemonBridge.getCaughtPokedexSpeciesIds()) {
            String species = normalizedSpecies(rawSpecies);
            if (species.isBlank() || !KNOWN_SPECIES.add(species)) continue;
            POKEDEX_ADDITIONS.addLast(new PokedexAddition(species, now));
        }
        // Expired rows and additions are dropped first, so only live additions can be paired
        // below.
        pruneCaptureState(now);
        while (POKEDEX_ADDITIONS.size() > 16) POKEDEX_ADDITIONS.removeFirst();
        // Promote the newest recent receipts first.
        Iterator<CaptureEvidence> recentEvidence = CAPTURE_EVIDENCE.descendingIterator();
        // Stops as soon as the additions run out; only rows not yet new-species and at most 5 s
        // old may claim one, possibly by the oldest-addition fallback in correlatePokedexAddition.
        while (recentEvidence.hasNext() && !POKEDEX_ADDITIONS.isEmpty()) {
            CaptureEvidence evidence = recentEvidence.next();
            if (!evidence.newSpecies && now - evidence.observedAtMs <= POKEDEX_CORRELATION_MS) {
                correlatePokedexAddition(evidence, now);
            }
        }

        // Re-check owned Pokémon a few times; known UUIDs are skipped.
        pendingChecks = Math.min(24, pendingChecks + 4);
        // Unlike scheduleOwnedChecks this always overwrites the deadline, so a scan due sooner is
        // pushed back to 500 ms from now.
        checkAfterMs = now + 500L;
    }

    /**
     * Uses the default message format and channel.
     */
    public static void onServerCaptureMessage(String rawSpecies) {
        onServerCaptureMessage(rawSpecies, "academy", "game_packet");
    }

    /**
     * Turns a server capture chat line into evidence: drops repeats and sibling lines, folds it
     * into a matching row when one exists, otherwise creates and immediately settles a new row.
     */
    public static void onServerCaptureMessage(String rawSpecies, String format, String channel) {
        register();
        // Nothing is tracked until the session is validated.
        if (!SessionManager.isValidated()) return;
        long now = VelneZaTime.monotonicMillis();
        String messageFormat = format == null ? "" : format;
        String messageChannel = channel == null ? "" : channel;
        CaptureEvidence evidence = new CaptureEvidence(
            UUID.randomUUID().toString(), normalizedSpecies(rawSpecies),
            captureContext(), now, "server_capture_message");
        // The row built above is only a holder for the normalized values until this point; a blank
        // species ends the call with nothing stored.
        if (evidence.species.isBlank()) return;
        String messageKey = evidence.context + ":" + evidence.species;
        // Example: a message at t=1000 followed by the same one at t=1400 is ignored, while a
        // repeat at t=1500 is accepted.
        if (messageKey.equals(lastCaptureMessageKey) && now - lastCaptureMessageAtMs < 500L) return;
        lastCaptureMessageKey = messageKey;
        lastCaptureMessageAtMs = now;
        // The safari hook is told before the sibling and merge checks, so it hears of every
        // accepted message even when no new row results.
        SafariHuntCaptureHook.onTrustedCaptureSignal(evidence.species, false, false);
        pruneCaptureState(now);
        // Drops the message when a live row in the same context has already recorded a message
        // that CaptureMessageSiblingPolicy treats as its sibling.
        for (CaptureEvidence pending : CAPTURE_EVIDENCE) {
            if (!pending.messageFormat.isEmpty()
                    && pending.context.equals(evidence.context)
                    && CaptureMessageSiblingPolicy.isSibling(
                        pending.messageSpecies, pending.messageFormat, pending.messageChannel,
                        pending.messageAtMs, evidence.species, messageFormat, messageChannel, now)) return;
        }
        // Candidates are rows from other sources in the same context at most 12 s old; an exact
        // species match merges at once, and otherwise the first UUID-paired, non-rare row at most
        // 5 s old is kept as a fallback.
        CaptureEvidence uuidOnly = null;
        for (CaptureEvidence pending : CAPTURE_EVIDENCE) {
            if (pending.serverCaptureMessage || !pending.context.equals(evidence.context)
                    || now - pending.observedAtMs > CAPTURE_CORRELATION_MS) continue;
            if (pending.species.equals(evidence.species)) {
                mergeServerCaptureMessage(pending, evidence.species, messageFormat, messageChannel, now);
                return;
            }
            // Example: an owned scan pairs a row at t=0; a message with a different species at
            // t=3000 merges into it, but at t=6000 the row is too old and a new row is made.
            if (uuidOnly == null && pending.uuidConsumed && !pending.rareAnnouncement
                    && now - pending.observedAtMs <= POKEDEX_CORRELATION_MS) uuidOnly = pending;
        }
        if (uuidOnly != null) {
            mergeServerCaptureMessage(uuidOnly, evidence.species, messageFormat, messageChannel, now);
            return;
        }
        // A new row stores its own message for later sibling checks and tries to claim a Pokédex
        // addition before it is queued.
        evidence.recordMessage(evidence.species, messageFormat, messageChannel, now);
        correlatePokedexAddition(evidence, now);
        CAPTURE_EVIDENCE.addLast(evidence);
        trimCaptureEvidence();
        // Settle right away; later PC, Pokédex or rare signals add supplemental receipts.
        settleCaptureEvidence(evidence);
        scheduleOwnedChecks(now);
    }

    /**
     * The row keeps only its first recorded message; the Pokédex check may now make it
     * new-species, and settling sends either its first receipt or a supplemental one.
     */
    private static void mergeServerCaptureMessage(
            CaptureEvidence pending, String species, String format, String channel, long now) {
        // Fold the message into the existing row instead of creating a second capture proof.
        pending.serverCaptureMessage = true;
        pending.recordMessage(species, format, channel, now);
        correlatePokedexAddition(pending, now);
        settleCaptureEvidence(pending);
        scheduleOwnedChecks(now);
    }

    /**
     * Handles rare-capture announcements; species and labels are classified by
     * RarePokemonClassifier and anything with no category is ignored.
     */
    public static void onRareCaptureAnnouncement(
            String rawSpecies, Set<String> labels, boolean shiny, String channel, UUID pokemonUuid) {
        register();
        if (!SessionManager.isValidated()) return;
        String species = normalizedSpecies(rawSpecies);
        Set<String> categories = RarePokemonClassifier.categoriesFor(species, labels);
        if (species.isBlank() || categories.isEmpty()) return;
        // A UUID already handled ends the call; announcements without a UUID are never
        // deduplicated.
        if (pokemonUuid != null && !RARE_PACKET_UUIDS.add(pokemonUuid)) return;
        while (RARE_PACKET_UUIDS.size() > 512) {
            RARE_PACKET_UUIDS.remove(RARE_PACKET_UUIDS.iterator().next());
        }
        long now = VelneZaTime.monotonicMillis();
        String context = captureContext();
        String sourceChannel = channel == null ? "game_packet" : channel;
        pruneCaptureState(now);
        // match returns an index, and the deque has no index access, so a fixed list copy is what
        // the index refers to.
        List<CaptureEvidence> candidates = List.copyOf(CAPTURE_EVIDENCE);
        int matched = RareCaptureCorrelation.match(
            candidates.stream().map(row -> new RareCaptureCorrelation.Candidate(
                row.pokemonUuid, row.species, row.context,
                row.observedAtMs, row.rareAnnouncement, row.rareChannels)).toList(),
            species, context, pokemonUuid, now, sourceChannel);
        // A negative index means no existing row matched.
        CaptureEvidence evidence = matched < 0 ? null : candidates.get(matched);
        if (evidence == null) {
            // No matching row: record the announcement as its own capture evidence.
            evidence = new CaptureEvidence(
                pokemonUuid == null ? UUID.randomUUID().toString() : pokemonUuid + ".base",
                species, context, now, pokemonUuid == null ? "server_rare_capture_announcement" : "server_csa_capture_packet");
            CAPTURE_EVIDENCE.addLast(evidence);
            trimCaptureEvidence();
        }
        // Marking the row rare makes settleCaptureEvidence send the first receipt or a
        // supplemental ".rare" one.
        evidence.rareAnnouncement = true;
        evidence.rareChannels.add(sourceChannel);
        evidence.rareLabels.addAll(categories);
        if (pokemonUuid != null) evidence.pokemonUuid = pokemonUuid;
        correlatePokedexAddition(evidence, now);
        settleCaptureEvidence(evidence);
        // Shiny announcements also queue a fallback shiny signal on the same row.
        if (shiny) {
            evidence.shinyChannels.add(sourceChannel);
            queueShinySignal(evidence, now);
        }
        scheduleOwnedChecks(now);
    }

    /**
     * Marks the capture row of a Pokémon sent to the PC, creating a row only under the conditions
     * below.
     */
    public static void onPcOverflowMessage(String rawSpecies, boolean safeFallbackSurface) {
        register();
        if (!SessionManager.isValidated()) return;
        long now = VelneZaTime.monotonicMillis();
        String species = normalizedSpecies(rawSpecies);
        if (species.isBlank()) return;
        String messageKey = captureContext() + ":" + species;
        // Duplicate notices for the same context and species within 500 ms are ignored.
        if (messageKey.equals(lastPcOverflowKey) && now - lastPcOverflowAtMs < 500L) return;
        lastPcOverflowKey = messageKey;
        lastPcOverflowAtMs = now;

        pruneCaptureState(now);
        String context = captureContext();
        // Only an unpaired row at most 12 s old, with the exact species and not yet marked, is
        // reused.
        CaptureEvidence evidence = oldestPcEvidence(species, context, now);
        // Without matching evidence, only create a row on a safe surface outside
        // suppression, and only right after a Pokédex update or during a safari hunt.
        if (evidence == null && safeFallbackSurface
                && now >= suppressUntilMs
                && ((lastIncrementalPokedexAtMs > 0L
                && now - lastIncrementalPokedexAtMs <= POKEDEX_CORRELATION_MS)
                || ("safari".equals(context) && safariHuntUntilMs > 0L && now <= safariHuntUntilMs))) {
            // Example: a Pokédex update at t=10000 lets an overflow at t=14000 create a row; at
            // t=16000 it does so only inside an active safari hunt window.
            evidence = new CaptureEvidence(
                UUID.randomUUID().toString(), species, context, now, "pc_overflow_correlated");
            correlatePokedexAddition(evidence, now);
            CAPTURE_EVIDENCE.addLast(evidence);
            trimCaptureEvidence();
        }
        if (evidence != null) {
            // The flag reaches a receipt only if the row is still unreported, since later settles
            // send supplementals just for new-species or rare changes.
            evidence.sentToPc = true;
            settleCaptureEvidence(evidence);
            scheduleOwnedChecks(now);
        }
    }

    /**
     * Attaches a shiny announcement to a capture row, or creates one, then queues the fallback
     * shiny signal and notifies the hunt hooks.
     */
    public static void onShinyCaptureAnnouncement(String rawSpecies, String channel) {
        register();
        if (!SessionManager.isValidated()) return;
        String species = normalizedSpecies(rawSpecies);
        if (species.isBlank()) return;
        long now = VelneZaTime.monotonicMillis();
        String context = captureContext();
        pruneCaptureState(now);
        List<CaptureEvidence> candidates = List.copyOf(CAPTURE_EVIDENCE);
        String sourceChannel = channel == null ? "game_packet" : channel;
        // Rows are offered with "already shiny" standing in the rare flag and shiny channels as
        // their channels, and no UUID is passed.
        int matched = RareCaptureCorrelation.match(
            candidates.stream().map(row -> new RareCaptureCorrelation.Candidate(
                row.pokemonUuid, row.species, row.context,
                row.observedAtMs, !row.shinyChannels.isEmpty(), row.shinyChannels)).toList(),
            species, context, null, now, sourceChannel);
        CaptureEvidence evidence = matched < 0 ? null : candidates.get(matched);
        // For non-rare species, fall back to the older species/FIFO association,
        // but never fold the shiny into a rare announcement row.
        if (evidence == null && !RarePokemonClassifier.isRare(species, Set.of())) {
            // This lookup accepts rows already paired with a UUID and falls back to the oldest row
            // in the context.
            CaptureEvidence legacy = oldestEvidence(species, context, now, true, true);
            if (legacy != null && !legacy.rareAnnouncement
                    && !legacy.shinySignalQueued && !legacy.shinyReported) evidence = legacy;
        }
        if (evidence == null) {
            // Keep the shiny announcement as its own evidence row.
            evidence = new CaptureEvidence(UUID.randomUUID().toString(), species, context, now, "server_shiny_capture_announcement");
            correlatePokedexAddition(evidence, now);
            CAPTURE_EVIDENCE.addLast(evidence);
            trimCaptureEvidence();
        }
        evidence.shinyChannels.add(sourceChannel);
        // Both hooks are told with shiny set and radiant unset, whichever row is used.
        SafariHuntCaptureHook.onTrustedCaptureSignal(species, true, false);
        settleCaptureEvidence(evidence);
        queueShinySignal(evidence, now);
        ShinyHuntManager.get().onAnnouncementCapture(species, true, false);
    }

    /**
     * Radiant captures only reach the safari and shiny-hunt hooks; no evidence row or mastery
     * event is made.
     */
    public static void onRadiantCaptureAnnouncement(String rawSpecies, String channel) {
        register();
        if (!SessionManager.isValidated()) return;
        String species = normalizedSpecies(rawSpecies);
        if (species.isBlank()) return;
        SafariHuntCaptureHook.onTrustedCaptureSignal(species, false, true);
        ShinyHuntManager.get().onAnnouncementCapture(species, false, true);
    }

    /**
     * Each row queues at most one signal; its ".shiny" id links it back to the row in
     * flushShinySignalFallbacks.
     */
    private static void queueShinySignal(CaptureEvidence evidence, long now) {
        if (evidence.shinyReported || evidence.shinySignalQueued) return;
        evidence.shinySignalQueued = true;
        // The owned-list scan gets the first chance to report the shiny;
        // the queued signal is flushed as a fallback later.
        SHINY_SIGNALS.addLast(new ShinyCaptureSignal(
            evidence.eventId + ".shiny", evidence.species, evidence.context, now,
            lastIncrementalPokedexAtMs > 0L
                && now - lastIncrementalPokedexAtMs <= POKEDEX_CORRELATION_MS,
            evidence.reported,
            evidence.newSpeciesReported,
            evidence.rareReported));
        while (SHINY_SIGNALS.size() > 8) SHINY_SIGNALS.removeFirst();
        // At least 16 scans, spaced 500 ms apart after the first, span about 7.5 s, past the 4 s
        // fallback delay.
        pendingChecks = Math.max(pendingChecks, 16);
        if (checkAfterMs == 0L || checkAfterMs > now + 250L) checkAfterMs = now + 250L;
    }

    /**
     * The window lasts 20 s from now and is read only by onPcOverflowMessage.
     */
    public static void onSafariHuntSignal() {
        // Temporary window in which a PC overflow in safari may create capture evidence.
        safariHuntUntilMs = VelneZaTime.monotonicMillis() + 20_000L;
    }

    /** Drops the queued safari shiny signal once the bridge has correlated its UUID. */
    public static void onSafariShinyUuidCorrelated(String species) {
        // Passing "safari" makes consumeShinySignal match only signals queued in the safari
        // context.
        consumeShinySignal(species, "safari");
    }

    /** True when a safari shiny fallback for this species was reported recently. */
    public static boolean wasRecentSafariShinyFallbackReported(String species, long now) {
        // Expired receipts are purged before the lookup, and a match is left in place rather than
        // consumed.
        RECENT_SHINY_FALLBACKS.removeIf(receipt -> receipt.expiresAtMs < now);
        String key = fallbackKey(species, "safari");
        return RECENT_SHINY_FALLBACKS.stream().anyMatch(receipt -> receipt.key.equals(key));
    }

    /** Suppresses capture inference for the given duration. */
    public static void suppressCaptureInference(long durationMs) {
        // A call never shortens an active window and a negative duration counts as zero; for
        // example 5000 ms at t=1000 gives 6000, and a later 1000 ms at t=2000 leaves it at 6000.
        suppressUntilMs = Math.max(
            suppressUntilMs, VelneZaTime.monotonicMillis() + Math.max(0L, durationMs));
    }

    /**
     * The hook wraps each tick in MasteryHookGuard.run under the name "capture_tick".
     */
    private static void register() {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client ->
            MasteryHookGuard.run("capture_tick", () -> tick(client)));
    }

    /**
     * Asks the bridge to reconcile owned Pokémon and guarantees at least 8 scans, pulling the
     * deadline to at most 250 ms away but never later; a deadline at now+500 becomes now+250, one
     * at now+100 stays.
     */
    private static void scheduleOwnedChecks(long now) {
        PokeventCobblemonBridge.requestOwnedPokemonReconciliation();
        pendingChecks = Math.max(pendingChecks, 8);
        if (checkAfterMs == 0L || checkAfterMs > now + 250L) {
            checkAfterMs = now + 250L;
        }
    }

    /**
     * Each tick records storage-screen state, settles aged rows, builds the baseline or runs a due
     * scan, then flushes shiny fallbacks, in that order.
     */
    private static void tick(class_310 client) {
        if (client == null || client.field_1724 == null) return;
        long now = VelneZaTime.monotonicMillis();
        // While a Pokémon storage handler is open the tick stops here, so nothing is flushed or
        // scanned until it closes.
        if (client.field_1755 instanceof class_465<?> handled
                && CobblemonScreenSafety.isPokemonStorageHandler(handled.method_17577())) {
            lastStorageScreenMs = now;
            storageScreenWasOpen = true;
            return;
        }
        // Other handled screens are judged by their title text.
        boolean storageScreenOpen = isStorageScreen(client);
        if (storageScreenOpen) {
            lastStorageScreenMs = now;
            // Opening a storage screen with unconsumed evidence forces a fresh owned scan.
            if (!storageScreenWasOpen && CAPTURE_EVIDENCE.stream()
                    .anyMatch(evidence -> !evidence.uuidConsumed
                        && now - evidence.observedAtMs <= CAPTURE_EVIDENCE_TTL_MS)) {
                pendingChecks = Math.max(pendingChecks, 8);
                checkAfterMs = now + 250L;
            }
        }
        // Kept so the forced scan above fires only on the tick a storage screen opens.
        storageScreenWasOpen = storageScreenOpen;
        // Runs even before the baseline, so message-based rows are still settled.
        flushCaptureEvidence(now);
        if (!baselineReady) {
            // Waits 40 ticks; if establishBaseline returns without a complete snapshot it is
            // retried on every following tick.
            if (++baselineTicks < 40) return;
            establishBaseline(client);
            return;
        }
        // Advance PC reconciliation while waiting for the next scan.
        if (pendingChecks > 0 && now < checkAfterMs && !storageScreenOpen) {
            PokeventCobblemonBridge.advancePcReconciliation(2);
        }
        // At most one scan per tick; an incomplete snapshot in scanIncremental keeps a check
        // pending.
        if (pendingChecks > 0 && now >= checkAfterMs) {
            pendingChecks--;
            scanIncremental(client);
            if (pendingChecks > 0) checkAfterMs = now + 500L;
        }
        // Runs after the scan so an owned capture this tick can consume a shiny signal before its
        // fallback is sent.
        flushShinySignalFallbacks(now);
    }

    /**
     * Builds the baseline from the caught list and a complete owned snapshot; the snapshot
     * advances by 2 per call, so it may need several ticks.
     */
    private static void establishBaseline(class_310 client) {
        Set<String> caughtSpecies = new HashSet<>();
        for (String rawSpecies : PokeventCobblemonBridge.getCaughtPokedexSpeciesIds()) {
            String species = normalizedSpecies(rawSpecies);
            if (!species.isBlank()) caughtSpecies.add(species);
        }
        long now = VelneZaTime.monotonicMillis();
        // Species are added even when the snapshot is incomplete; repeating this on later ticks is
        // harmless because it is a set.
        KNOWN_SPECIES.addAll(caughtSpecies);
        PokeventCobblemonBridge.OwnedPokemonSnapshot snapshot =
            PokeventCobblemonBridge.advanceOwnedPokemonSnapshot(client.field_1724, 2);
        if (!snapshot.complete()) return;
        List<PokeventCobblemonBridge.PartyPokemon> owned = snapshot.pokemon();
        for (PokeventCobblemonBridge.PartyPokemon pokemon : owned) {
            // Only when updates arrived before the baseline, each owned Pokémon is matched by UUID
            // or species without the FIFO fallback, and each match uses one count, so 2 updates
            // allow at most 2 reports.
            CaptureEvidence evidence = preBaselineIncrementals <= 0
                    ? null : oldestPokemonEvidence(pokemon, captureContext(), now, false);
            if (evidence != null) {
                evidence.species = speciesKey(pokemon);
                settleCaptureEvidence(evidence); evidence.uuidConsumed = true;
                evidence.pokemonUuid = pokemon.uuid;
                // New species is false here because every caught species is already in
                // KNOWN_SPECIES.
                reportCapture(pokemon, false, now, evidence);
                preBaselineIncrementals--;
            }
            // Every owned Pokémon is remembered, so unmatched ones are never reported later.
            remember(pokemon);
        }
        preBaselineIncrementals = 0;
        baselineReady = true;
    }

    /**
     * Reports each owned Pokémon whose UUID is not yet known, pairing it with evidence when
     * possible.
     */
    private static void scanIncremental(class_310 client) {
        long now = VelneZaTime.monotonicMillis();
        // The snapshot advances in small steps across ticks until complete.
        PokeventCobblemonBridge.OwnedPokemonSnapshot snapshot =
            PokeventCobblemonBridge.advanceOwnedPokemonSnapshot(client.field_1724, 2);
        if (!snapshot.complete()) {
            pendingChecks = Math.max(pendingChecks, 1);
            checkAfterMs = now + 100L;
            return;
        }
        List<PokeventCobblemonBridge.PartyPokemon> owned = snapshot.pokemon();
        for (PokeventCobblemonBridge.PartyPokemon pokemon : owned) {
            // Pokémon without a UUID can't be tracked and are skipped.
            if (pokemon.uuid == null || KNOWN.containsKey(pokemon.uuid)) continue;

            String context = captureContext();
            // Only evidence from the same context may be paired with this Pokémon.
            CaptureEvidence evidence = oldestPokemonEvidence(pokemon, context, now, true);
            if (evidence != null) {
                correlatePokedexAddition(evidence, now);
                settleCaptureEvidence(evidence);
                evidence.uuidConsumed = true;
                evidence.pokemonUuid = pokemon.uuid;
            }
            // New species comes from the paired row, then from a live Pokédex addition, then from
            // first sight in KNOWN_SPECIES; the later steps mutate state, so their order matters.
            boolean newSpecies = evidence != null && evidence.newSpecies;
            if (!newSpecies) newSpecies = consumePokedexAddition(speciesKey(pokemon), now);
            if (!newSpecies) newSpecies = KNOWN_SPECIES.add(speciesKey(pokemon));
            // Without evidence, a UUID appearing during suppression or within 15 s of a storage
            // screen is taken as moved rather than caught; for example, a screen seen at t=0
            // silences a new UUID at t=10000 but not at t=16000.
            if (evidence == null && (now < suppressUntilMs
                    || (lastStorageScreenMs > 0L && now - lastStorageScreenMs < 15_000L))) {
                remember(pokemon);
                continue;
            }
            if (evidence == null) {
                // A new UUID without other evidence becomes its own capture row.
                evidence = new CaptureEvidence(
                    pokemon.uuid + ".base", speciesKey(pokemon), context, now, "owned_uuid_incremental");
                evidence.newSpecies = newSpecies; evidence.uuidConsumed = true;
                evidence.pokemonUuid = pokemon.uuid;
                CAPTURE_EVIDENCE.addLast(evidence); trimCaptureEvidence();
                settleCaptureEvidence(evidence);
            }
            remember(pokemon);
            reportCapture(pokemon, newSpecies, now, evidence);
        }
    }

    /**
     * Sends a "mastery_capture" event keyed by the Pokémon UUID; the already-reported flags tell
     * the receiver which row receipts have gone out.
     */
    private static void reportCapture(PokeventCobblemonBridge.PartyPokemon pokemon, boolean newSpecies, long now, CaptureEvidence evidence) {
        String context = captureContext();
        boolean rare = RarePokemonClassifier.isRare(speciesKey(pokemon), pokemon.labels);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("pokemon_uuid", pokemon.uuid.toString());
        metadata.addProperty("species", speciesKey(pokemon));
        metadata.addProperty("context", context);
        metadata.addProperty("new_species", newSpecies);
        metadata.addProperty("shiny", pokemon.shiny);
        metadata.addProperty("radiant", pokemon.radiant);
        metadata.addProperty("rare", rare);
        metadata.addProperty("capture_catalog_version", CAPTURE_PROOF_VERSION);
        if (evidence != null && evidence.reported) {
            metadata.addProperty("base_capture_signal_already_reported", true);
            metadata.addProperty("new_species_signal_already_reported", evidence.newSpeciesReported);
            metadata.addProperty("rare_signal_already_reported", evidence.rareReported);
        }
        // A flushed shiny fallback for this species and context is consumed here so it flags only
        // one capture.
        boolean fallbackAlreadyReported = pokemon.shiny
                && consumeRecentShinyFallback(speciesKey(pokemon), context, now);
        if (fallbackAlreadyReported) {
            metadata.addProperty("shiny_signal_already_reported", true);
        }
        JsonArray labels = new JsonArray();
        pokemon.labels.forEach(labels::add);
        metadata.add("labels", labels);
        EphemeralActivityTracker.reportMasteryEvent(
            "mastery_capture", pokemon.uuid.toString(), metadata);
        if (rare && evidence != null) evidence.rareReported = true;
        // Reporting the shiny here removes its queued signal so no fallback is sent afterward.
        if (pokemon.shiny) {
            evidence.shinyReported = true;
            consumeShinySignal(speciesKey(pokemon), context);
        }
        ShinyHuntManager.get().onPokemonCaptured(
            speciesKey(pokemon), pokemon.shiny, pokemon.radiant, pokemon.uuid != null ? pokemon.uuid.toString() : null);
        SafariHuntCaptureHook.onPokemonCaptured(
            speciesKey(pokemon), pokemon.shiny, pokemon.radiant,
            pokemon.uuid != null ? pokemon.uuid.toString() : null);
    }

    /**
     * Settles each unreported row once it is at least 1.25 s old, after a last chance to claim a
     * Pokédex addition.
     */
    private static void flushCaptureEvidence(long now) {
        pruneCaptureState(now);
        for (CaptureEvidence evidence : CAPTURE_EVIDENCE) {
            if (evidence.reported || now - evidence.observedAtMs < CAPTURE_EVENT_SETTLE_MS) continue;
            // Pick up a Pokédex addition that arrived after the capture receipt before settling.
            correlatePokedexAddition(evidence, now);
            settleCaptureEvidence(evidence);
        }
    }

    /**
     * Sends a row's first receipt under its event id; later calls send only when new-species or
     * rare became true after that.
     */
    private static void settleCaptureEvidence(CaptureEvidence evidence) {
        if (evidence == null || evidence.species.isBlank()) return;
        // Rareness is recomputed from the species and announced labels on every call.
        evidence.rare = RarePokemonClassifier.isRare(evidence.species, evidence.rareLabels);
        // If both supplementals are pending, one ".pokedex" receipt carries both and marks both
        // reported.
        boolean supplementalNewSpecies = evidence.reported && evidence.newSpecies
                && !evidence.newSpeciesReported;
        boolean supplementalRare = evidence.reported && evidence.rare && !evidence.rareReported;
        // Already reported with nothing new, so no receipt is sent.
        if (evidence.reported && !supplementalNewSpecies && !supplementalRare) return;
        JsonObject metadata = new JsonObject();
        metadata.addProperty("proof_version", CAPTURE_PROOF_VERSION);
        metadata.addProperty("capture_id", evidence.eventId);
        metadata.addProperty("species", evidence.species);
        metadata.addProperty("context", evidence.context);
        metadata.addProperty("sent_to_pc", evidence.sentToPc);
        metadata.addProperty("new_species", evidence.newSpecies);
        metadata.addProperty("rare", evidence.rare);
        JsonArray rareLabels = new JsonArray();
        evidence.rareLabels.forEach(rareLabels::add);
        metadata.add("labels", rareLabels);
        JsonArray signals = new JsonArray();
        // The creating source always comes first among the signals.
        signals.add(evidence.source);
        // A server message merged into a row from another source is listed as an extra signal.
        if (evidence.serverCaptureMessage && !"server_capture_message".equals(evidence.source)) {
            signals.add("server_capture_message");
        }
        if (evidence.sentToPc) signals.add("cobblemon_pc_overflow");
        if (evidence.newSpecies) signals.add("incremental_pokedex_new_species");
        if (evidence.rareAnnouncement) signals.add("server_rare_capture_announcement");
        metadata.add("signals", signals);
        // Already reported rows send supplemental receipts under derived ids.
        String envelopeId = supplementalNewSpecies ? evidence.eventId + ".pokedex"
                : supplementalRare ? evidence.eventId + ".rare" : evidence.eventId;
        EphemeralActivityTracker.reportMasteryEvent(
            "mastery_capture_confirmed", envelopeId, metadata);
        evidence.reported = true;
        if (evidence.newSpecies) evidence.newSpeciesReported = true;
        if (evidence.rare) evidence.rareReported = true;
    }

    /**
     * Lets a row claim one live Pokédex addition, preferring an exact species match; expired
     * additions met on the way are removed.
     */
    private static void correlatePokedexAddition(CaptureEvidence evidence, long now) {
        if (evidence == null || evidence.newSpecies) return;
        PokedexAddition fallback = null;
        Iterator<PokedexAddition> iterator = POKEDEX_ADDITIONS.iterator();
        while (iterator.hasNext()) {
            PokedexAddition addition = iterator.next();
            if (now - addition.observedAtMs > POKEDEX_CORRELATION_MS) { iterator.remove(); continue; }
            if (addition.species.equals(evidence.species)) {
                evidence.species = addition.species;
                evidence.newSpecies = true; iterator.remove();
                // An already reported row gets a supplemental new-species receipt.
                if (evidence.reported) settleCaptureEvidence(evidence);
                return;
            }
            if (fallback == null) fallback = addition;
        }
        // Without an exact species match, take the oldest recent addition,
        // unless the row came from a rare announcement.
        if (fallback != null && !evidence.rareAnnouncement) {
            evidence.species = fallback.species;
            evidence.newSpecies = true;
            POKEDEX_ADDITIONS.remove(fallback);
            if (evidence.reported) settleCaptureEvidence(evidence);
        }
    }

    /**
     * Scans same-context rows younger than the TTL and returns the first with the species; a blank
     * species can only get the oldest eligible row, and only when the FIFO fallback is allowed.
     */
    private static CaptureEvidence oldestEvidence(String rawSpecies, String context, long now, boolean allowFifoFallback, boolean allowConsumed) {
        pruneCaptureState(now);
        String species = normalizedSpecies(rawSpecies);
        CaptureEvidence fifo = null;
        for (CaptureEvidence evidence : CAPTURE_EVIDENCE) {
            if ((!allowConsumed && evidence.uuidConsumed)
                    || !evidence.context.equals(context) || now - evidence.observedAtMs > CAPTURE_EVIDENCE_TTL_MS) continue;
            if (fifo == null) fifo = evidence;
            if (!species.isBlank() && evidence.species.equals(species)) return evidence;
        }
        return allowFifoFallback ? fifo : null;
    }

    /**
     * Finds the evidence row to pair with an owned Pokémon; rows already paired are never offered.
     */
    private static CaptureEvidence oldestPokemonEvidence(
            PokeventCobblemonBridge.PartyPokemon pokemon, String context, long now, boolean allowFifo) {
        pruneCaptureState(now);
        CaptureEvidence fallback = null;
        String species = speciesKey(pokemon);
        // An exact UUID match wins over any species or FIFO match.
        for (CaptureEvidence row : CAPTURE_EVIDENCE) {
            if (!row.uuidConsumed && row.context.equals(context)
                    && pokemon.uuid.equals(row.pokemonUuid)) return row;
        }
        // Rows bound to another UUID are skipped; otherwise match by species,
        // falling back to the oldest non-rare row.
        for (CaptureEvidence row : CAPTURE_EVIDENCE) {
            if (row.uuidConsumed || !row.context.equals(context)) continue;
            if (row.pokemonUuid != null) {
                if (row.pokemonUuid.equals(pokemon.uuid)) return row;
                continue;
            }
            if (row.species.equals(species)) return row;
            if (!row.rareAnnouncement && fallback == null) fallback = row;
        }
        // Without FIFO only UUID or species matches count.
        return allowFifo ? fallback : null;
    }

    /**
     * Returns the oldest row that a PC notice can mark, or null.
     */
    private static CaptureEvidence oldestPcEvidence(String rawSpecies, String context, long now) {
        pruneCaptureState(now);
        String species = normalizedSpecies(rawSpecies);
        for (CaptureEvidence evidence : CAPTURE_EVIDENCE) {
            if (!evidence.sentToPc && !evidence.uuidConsumed && evidence.context.equals(context)
                    && now - evidence.observedAtMs <= CAPTURE_CORRELATION_MS
                    && evidence.species.equals(species)) return evidence;
        }
        return null;
    }

    /**
     * Removes and reports the first live addition of the species, dropping expired ones on the
     * way.
     */
    private static boolean consumePokedexAddition(String rawSpecies, long now) {
        String species = normalizedSpecies(rawSpecies);
        Iterator<PokedexAddition> iterator = POKEDEX_ADDITIONS.iterator();
        while (iterator.hasNext()) {
            PokedexAddition addition = iterator.next();
            if (now - addition.observedAtMs > POKEDEX_CORRELATION_MS) { iterator.remove(); continue; }
            if (!addition.species.equals(species)) continue;
            iterator.remove(); return true;
        }
        return false;
    }

    /**
     * Ages out rows and additions; called at the start of most lookups so stale entries never
     * match.
     */
    private static void pruneCaptureState(long now) {
        CAPTURE_EVIDENCE.removeIf(row -> now - row.observedAtMs > CAPTURE_EVIDENCE_TTL_MS);
        POKEDEX_ADDITIONS.removeIf(row -> now - row.observedAtMs > POKEDEX_CORRELATION_MS);
    }

    /**
     * Drops the oldest entries past the caps of 32 rows and 16 additions.
     */
    private static void trimCaptureEvidence() {
        while (CAPTURE_EVIDENCE.size() > 32) CAPTURE_EVIDENCE.removeFirst();
        while (POKEDEX_ADDITIONS.size() > 16) POKEDEX_ADDITIONS.removeFirst();
    }

    /**
     * Removes at most one signal; both "safari" and "hunt" callers match only safari signals, and
     * any other context matches only non-safari ones.
     */
    private static void consumeShinySignal(String species, String context) {
        String normalized = normalizedSpecies(species);
        Iterator<ShinyCaptureSignal> iterator = SHINY_SIGNALS.iterator();
        while (iterator.hasNext()) {
            ShinyCaptureSignal signal = iterator.next();
            // Context must agree; the species must match unless only one signal is queued.
            if (signal.context.equals("safari") == ("safari".equals(context) || "hunt".equals(context))
                    && (signal.species.equals(normalized) || SHINY_SIGNALS.size() == 1)) {
                iterator.remove(); return;
            }
        }
    }

    /**
     * Sends a fallback event for each signal 4 to 20 s old and marks its row as shiny-reported;
     * nothing is sent before the baseline.
     */
    private static void flushShinySignalFallbacks(long now) {
        if (!baselineReady || SHINY_SIGNALS.isEmpty()) return;
        Iterator<ShinyCaptureSignal> iterator = SHINY_SIGNALS.iterator();
        while (iterator.hasNext()) {
            ShinyCaptureSignal signal = iterator.next();
            long age = now - signal.observedAtMs;
            if (age > SHINY_SIGNAL_TTL_MS) { iterator.remove(); continue; }
            if (age < SHINY_SIGNAL_FALLBACK_MS) continue;
            JsonObject metadata = new JsonObject();
            metadata.addProperty("species", signal.species);
            metadata.addProperty("context", signal.context);
            metadata.addProperty("shiny", true);
            metadata.addProperty("signal", "server_shiny_capture_announcement");
            // True if an update was seen when the signal was queued or within the last 20 s.
            metadata.addProperty("pokedex_update_observed", signal.pokedexUpdateObserved
                    || (lastIncrementalPokedexAtMs > 0L
                    && now - lastIncrementalPokedexAtMs <= SHINY_SIGNAL_TTL_MS));
            metadata.addProperty("proof_version", CAPTURE_PROOF_VERSION);
            metadata.addProperty("base_capture_signal_already_reported", signal.baseAlreadyReported);
            // The new_species flag reports what the row had already reported when the signal was
            // queued.
            metadata.addProperty("new_species", signal.newSpeciesAlreadyReported);
            metadata.addProperty("new_species_signal_already_reported", signal.newSpeciesAlreadyReported);
            metadata.addProperty("rare_signal_already_reported", signal.rareAlreadyReported);
            EphemeralActivityTracker.reportMasteryEvent(
                "mastery_shiny_capture_signal", signal.eventId, metadata);
            for (CaptureEvidence evidence : CAPTURE_EVIDENCE) {
                if ((evidence.eventId + ".shiny").equals(signal.eventId)) {
                    evidence.shinyReported = true;
                }
            }
            // Remember the flushed fallback so a later owned-list capture is marked as already reported.
            RECENT_SHINY_FALLBACKS.addLast(new ShinyFallbackReceipt(
                    fallbackKey(signal.species, signal.context), now + SHINY_SIGNAL_TTL_MS));
            while (RECENT_SHINY_FALLBACKS.size() > 16) RECENT_SHINY_FALLBACKS.removeFirst();
            iterator.remove();
        }
        RECENT_SHINY_FALLBACKS.removeIf(receipt -> receipt.expiresAtMs < now);
    }

    /**
     * Context is mapped to "safari" or "general" to match the keys stored at flush time; at most
     * one receipt is consumed.
     */
    private static boolean consumeRecentShinyFallback(String species, String context, long now) {
        RECENT_SHINY_FALLBACKS.removeIf(receipt -> receipt.expiresAtMs < now);
        String normalizedContext = "safari".equals(context) || "hunt".equals(context)
                ? "safari" : "general";
        String key = fallbackKey(species, normalizedContext);
        Iterator<ShinyFallbackReceipt> iterator = RECENT_SHINY_FALLBACKS.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().key.equals(key)) continue;
            iterator.remove();
            return true;
        }
        return false;
    }

    /**
     * Keys have the form context, colon, normalized species.
     */
    private static String fallbackKey(String species, String context) {
        return context + ":" + normalizedSpecies(species);
    }

    /**
     * Marks the UUID and its species as known so later scans skip it.
     */
    private static void remember(PokeventCobblemonBridge.PartyPokemon pokemon) {
        if (pokemon.uuid == null) return;
        KNOWN.put(pokemon.uuid, new Snapshot(speciesKey(pokemon), pokemon.shiny));
        KNOWN_SPECIES.add(speciesKey(pokemon));
    }

    /**
     * The already-reported flags are copied from the row when the signal is queued, not read again
     * at flush time.
     */
    private record ShinyCaptureSignal(String eventId, String species, String context, long observedAtMs,
            boolean pokedexUpdateObserved, boolean baseAlreadyReported,
            boolean newSpeciesAlreadyReported, boolean rareAlreadyReported) {}

    private record PokedexAddition(String species, long observedAtMs) {}
    private record ShinyFallbackReceipt(String key, long expiresAtMs) {}

    /**
     * One inferred capture; its flags record which signals have joined it and which receipts have
     * been sent.
     */
    private static final class CaptureEvidence {
        private final String eventId;
        /**
         * Mutable because a Pokédex fallback or an owned match may replace it.
         */
        private String species;
        private final String context;
        private final long observedAtMs;
        /**
         * Name of the signal that created the row; listed first in its receipts.
         */
        private final String source;
        private boolean sentToPc;
        private boolean serverCaptureMessage;
        private boolean newSpecies;
        private boolean newSpeciesReported, rare, rareReported;
        private boolean reported;
        /**
         * Set once the row is paired with an owned Pokémon; rows marked this way aren't paired
         * again by oldestPokemonEvidence.
         */
        private boolean uuidConsumed;
        private boolean shinyReported;
        private boolean shinySignalQueued;
        private UUID pokemonUuid;
        private boolean rareAnnouncement;
        private final Set<String> rareLabels = new HashSet<>();
        private final Set<String> rareChannels = new HashSet<>();
        private final Set<String> shinyChannels = new HashSet<>();
        /**
         * First message recorded on the row, used by the sibling check in onServerCaptureMessage.
         */
        private String messageSpecies = "";
        private String messageFormat = "";
        private String messageChannel = "";
        private long messageAtMs;

        private CaptureEvidence(String eventId, String species, String context, long observedAtMs, String source) {
            this.eventId = eventId; this.species = species; this.context = context; this.observedAtMs = observedAtMs; this.source = source;
            this.serverCaptureMessage = "server_capture_message".equals(source);
        }

        private void recordMessage(String messageSpecies, String format, String channel, long atMs) {
            // Only the first message is kept; a blank format becomes "unknown" so the row still
            // counts as having a message.
            if (!messageFormat.isEmpty()) return;
            this.messageSpecies = messageSpecies == null ? "" : messageSpecies;
            this.messageFormat = format == null || format.isBlank() ? "unknown" : format;
            this.messageChannel = channel == null ? "" : channel;
            this.messageAtMs = atMs;
        }
    }

    private record Snapshot(String species, boolean shiny) {}

    /**
     * Any handled screen whose folded title contains one of these words counts as storage or
     * trade.
     */
    private static boolean isStorageScreen(class_310 client) {
        if (client.field_1755 instanceof class_465<?> screen) {
            String title = fold(screen.method_25440().getString());
            return title.contains("pc") || title.contains("storage")
                    || title.contains("wondertrade") || title.contains("wonder trade")
                    || title.contains("trade") || title.contains("echange");
        }
        return false;
    }

    /**
     * Prefers the species id and falls back to the species name when the id is null or blank.
     */
    private static String speciesKey(PokeventCobblemonBridge.PartyPokemon pokemon) {
        String value = pokemon.speciesId == null || pokemon.speciesId.isBlank()
                ? pokemon.species : pokemon.speciesId;
        return normalizedSpecies(value);
    }

    /**
     * Species the classifier counts as rare keep its canonical form; others are folded and
     * stripped to a-z, 0-9 and _.:- so, for one the classifier does not count as rare, "Mr. Mime"
     * becomes "mr.mime".
     */
    private static String normalizedSpecies(String value) {
        String canonicalRare = RarePokemonClassifier.normalizeSpecies(value);
        if (RarePokemonClassifier.isRare(canonicalRare, Set.of()))
            return canonicalRare;
        return fold(value).replaceAll("[^a-z0-9_.:-]", "");
    }

    /**
     * Returns "safari" when the session instance type or name, or the identifier read from
     * field_1687, contains "safari"; otherwise an empty string.
     */
    private static String currentActivity() {
        String raw = fold(SessionManager.getCurrentInstanceType()) + " "
                + fold(SessionManager.getCurrentInstanceName());
        if (raw.contains("safari")) return "safari";
        class_310 client = class_310.method_1551();
        if (client.field_1687 != null
            && fold(client.field_1687.method_27983().method_29177().toString()).contains("safari")) {
            return "safari";
        }
        return "";
    }

    /**
     * Only two contexts exist, and rows match only within the same one.
     */
    private static String captureContext() {
        return "safari".equals(currentActivity()) ? "safari" : "general";
    }

    /**
     * Null becomes empty; accents are stripped after NFD and the text is lowercased with the root
     * locale, so "Échange" becomes "echange".
     */
    private static String fold(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}
