/*
 * Tracks kit commands the player sends, pairs each with the server's confirmation chat line, and
 * keeps matched pairs as receipts in a JSON outbox file, so confirming them to the backend
 * survives a restart. On every fifth tick, tick sends at most one receipt confirmation and one
 * grant acknowledgement at a time. When nothing is in flight or queued, it then polls for a
 * pending grant and opens the reward screen. All state is static and shared. The synchronized
 * methods hold the class lock, and the confirm callback takes it again. ensureOutboxLoaded runs
 * before any entry point reads or changes RECEIPTS.
 */
package net.velneza.rankkits;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class RankKitTracker {
    /**
     * A sent command can be matched by a confirmation for 45 s. A receipt lives 5 minutes from
     * creation: older ones are dropped on load and before each dispatch, and a cooldown retry must
     * fall inside that window.
     */
    private static final long COMMAND_TTL_MS = 45_000L;
    private static final long RECEIPT_TTL_MS = 5L * 60L * 1000L;
    private static final long POLL_INTERVAL_MS = 30_000L;

    /**
     * Owner and server are captured when the command is sent, so a confirmation only matches while
     * the same account is on the same server.
     */
    private record PendingCommand(String kit, long sentAtMs, String eventId, String ownerUuid, String serverKey) {
    }

    /**
     * Null owner or server become "" so the equals checks in dispatchReceipt cannot throw.
     * nextAttemptAtMs starts at creation time, so a new receipt can be sent at once.
     */
    private static final class PendingReceipt {
        final String kit;
        final String eventId;
        final long createdAtMs;
        final String ownerUuid;
        final String serverKey;
        int attempts;
        long nextAttemptAtMs;

        PendingReceipt(String kit, String eventId, long now, String ownerUuid, String serverKey) {
            this.kit = kit;
            this.eventId = eventId;
            this.createdAtMs = now;
            this.ownerUuid = ownerUuid == null ? "" : ownerUuid;
            this.serverKey = serverKey == null ? "" : serverKey;
            this.nextAttemptAtMs = now;
        }
    }

    /**
     * COMMANDS holds at most four recent commands. RECEIPTS is keyed by event id, and its
     * insertion order makes dispatch pick the oldest eligible receipt. ACKS maps a grant id to the
     * earliest time it may be sent, where 0 means now. VIEWED_LOCALLY holds grants whose screen
     * was already shown.
     */
    private static final Deque<PendingCommand> COMMANDS = new ArrayDeque<>();
    private static final Map<String, PendingReceipt> RECEIPTS = new LinkedHashMap<>();
    private static final Map<String, Long> ACKS = new ConcurrentHashMap<>();
    private static final Set<String> VIEWED_LOCALLY = ConcurrentHashMap.newKeySet();

    /**
     * These flags allow at most one request of each kind at a time. Each is cleared in its
     * response callback, and onConnectionReset also clears them.
     */
    private static boolean receiptInFlight;
    private static boolean pendingFetchInFlight;
    private static boolean ackInFlight;
    private static boolean outboxLoaded;
    private static long nextPendingFetchAtMs;
    private static int ticks;

    private RankKitTracker() {
    }

    public static synchronized void onCommandSent(String rawCommand) {
        ensureOutboxLoaded();
        String kit = RankKitSignalParser.commandKit(rawCommand);
        // A blank kit means the command is not a kit command.
        if (kit.isBlank()) return;
        long now = System.currentTimeMillis();
        pruneCommands(now);
        while (COMMANDS.size() >= 4) COMMANDS.removeFirst();
        COMMANDS.addLast(new PendingCommand(kit, now, UUID.randomUUID().toString(), currentOwnerUuid(), currentServerKey()));
    }

    public static synchronized void onServerGameMessage(String rawMessage) {
        ensureOutboxLoaded();
        String kit = RankKitSignalParser.confirmationKit(rawMessage);
        if (kit.isBlank()) return;
        long now = System.currentTimeMillis();
        pruneCommands(now);
        PendingCommand matched = null;
        // The loop keeps the last match, so the newest matching command wins. Example: "/kit a"
        // sent at 0 s and again at 10 s both match one confirmation, and only the 10 s entry
        // becomes a receipt.
        for (PendingCommand command : COMMANDS) {
            if (command.kit.equals(kit)
                    && command.ownerUuid.equals(currentOwnerUuid())
                    && command.serverKey.equals(currentServerKey())) matched = command;
        }
        if (matched == null) return;
        COMMANDS.remove(matched);
        // The receipt is written to disk right away, so a crash before confirmation does not lose
        // it.
        RECEIPTS.putIfAbsent(matched.eventId, new PendingReceipt(matched.kit, matched.eventId, now, matched.ownerUuid, matched.serverKey));
        persistOutbox();
    }

    public static void tick(class_310 client) {
        // ticks is incremented before the other checks, so the work runs on every fifth call. It
        // also needs a player and a validated session.
        if (++ticks % 5 != 0 || client == null || client.field_1724 == null || !SessionManager.isValidated()) return;
        ensureOutboxLoaded();
        long now = System.currentTimeMillis();
        dispatchReceipt(now);
        dispatchAck(now);
        // Polling waits while any request is in flight, any acknowledgement is queued, a screen is
        // open or the player is in a battle. This keeps the reward screen from opening over other
        // UI or racing an acknowledgement.
        if (now < nextPendingFetchAtMs || pendingFetchInFlight || receiptInFlight || ackInFlight || !ACKS.isEmpty()
                || client.field_1755 != null || inCobblemonBattle(client)) return;

        pendingFetchInFlight = true;
        RankKitApi.fetchPending(response -> {
            pendingFetchInFlight = false;
            // The next poll is set 30 s after every response, whatever its outcome.
            nextPendingFetchAtMs = System.currentTimeMillis() + POLL_INTERVAL_MS;
            if (!success(response) || !bool(response, "pending")) return;
            String grantId = string(response, "grant_id", "");
            if (grantId.isBlank()) return;
            // The server still reports a grant that was already viewed here, so it is acknowledged
            // again instead of reopening the screen.
            if (VIEWED_LOCALLY.contains(grantId)) {
                queueAck(grantId);
                return;
            }
            class_310 current = class_310.method_1551();
            // The client state is checked again because the callback arrives later. If the screen
            // cannot open now, nextPendingFetchAtMs is reset so the next eligible tick polls
            // again.
            if (current.field_1724 != null && current.field_1755 == null && !inCobblemonBattle(current)) {
                current.method_1507(new RankKitRewardScreen(response, null));
            } else {
                nextPendingFetchAtMs = 0L;
            }
        });
    }

    /**
     * Only pending commands and request flags are reset. Receipts and queued acknowledgements
     * stay, and the outbox is rewritten from memory.
     */
    public static synchronized void onConnectionReset() {
        COMMANDS.clear();
        receiptInFlight = false;
        pendingFetchInFlight = false;
        ackInFlight = false;
        nextPendingFetchAtMs = 0L;
        persistOutbox();
    }

    public static void onRewardViewed(String grantId) {
        // Marking the grant as viewed and clearing the poll time makes the next tick send the
        // acknowledgement.
        if (grantId == null || grantId.isBlank()) return;
        VIEWED_LOCALLY.add(grantId);
        queueAck(grantId);
        nextPendingFetchAtMs = 0L;
    }

    /**
     * Expired receipts are pruned first. Then the first receipt for the current owner and server
     * whose retry time has passed is sent. Receipts for another account or server wait until that
     * context is active again, or until they expire.
     */
    private static synchronized void dispatchReceipt(long now) {
        if (receiptInFlight || RECEIPTS.isEmpty()) return;
        boolean expired = RECEIPTS.values().removeIf(candidate -> now - candidate.createdAtMs > RECEIPT_TTL_MS);
        if (expired) persistOutbox();

        String owner = currentOwnerUuid();
        String server = currentServerKey();

        PendingReceipt receipt = RECEIPTS.values().stream()
                .filter(row -> owner.equals(row.ownerUuid) && server.equals(row.serverKey))
                .filter(row -> row.nextAttemptAtMs <= now)
                .findFirst()
                .orElse(null);

        if (receipt == null) return;

        receiptInFlight = true;

        // The callback takes the class lock again because it runs outside dispatchReceipt's lock.
        RankKitApi.confirm(receipt.kit, receipt.eventId, response -> {
            synchronized (RankKitTracker.class) {
                receiptInFlight = false;

                int status = integer(response, "http_status", 0);
                if (success(response)) {
                    RECEIPTS.remove(receipt.eventId);
                    persistOutbox();
                    announceGrant(receipt.kit, response);
                    nextPendingFetchAtMs = 0L;
                    return;
                }

                // A 409 cooldown is retried 250 ms after the server's retry time, but only if that
                // time is still inside the receipt's 5 minute life. Example: created at t with
                // retry_at_ms t+200000 gives a retry at t+200250. A retry_at_ms of t+400000
                // removes the receipt and announces the rejection.
                if (status == 409) {
                    String error = string(response, "error", "");
                    long retryAt = longValue(response, "retry_at_ms", 0L);

                    if ("rank_kit_cooldown".equals(error)
                            && retryAt > System.currentTimeMillis()
                            && retryAt - receipt.createdAtMs <= RECEIPT_TTL_MS) {
                        receipt.attempts += 1;
                        receipt.nextAttemptAtMs = retryAt + 250L;
                        persistOutbox();
                    } else {
                        RECEIPTS.remove(receipt.eventId);
                        persistOutbox();
                        announceRejected(response);
                    }
                    return;
                }

                // Any other 4xx except 401 is final: the receipt is dropped and the player is
                // told. A 401, a 5xx and a missing status (0) fall through to the retry below.
                if (status >= 400 && status < 500 && status != 401) {
                    RECEIPTS.remove(receipt.eventId);
                    persistOutbox();
                    announceError();
                    return;
                }

                // Exponential backoff, capped at the poll interval.
                receipt.attempts += 1;
                // The delay is 2000 << attempts, with the shift capped at 4. Attempt 1 waits 4 s,
                // attempt 2 waits 8 s, attempt 3 waits 16 s, and attempt 4 or more would wait 32 s
                // but is capped to 30 s.
                receipt.nextAttemptAtMs = System.currentTimeMillis()
                        + Math.min(POLL_INTERVAL_MS, 2_000L << Math.min(4, receipt.attempts));
                persistOutbox();
            }
        });
    }

    private static synchronized void ensureOutboxLoaded() {
        // The flag is set before reading, so a missing or broken file is not retried in this
        // process.
        if (outboxLoaded) return;
        outboxLoaded = true;
        Path file = outboxPath();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray rows = root.has("receipts") && root.get("receipts").isJsonArray()
                    ? root.getAsJsonArray("receipts")
                    : new JsonArray();
            long now = System.currentTimeMillis();
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                // A row without a kit or event id, with a creation time of zero or less, or older
                // than 5 minutes, is skipped. The kit name is passed through canonicalKit before
                // that check.
                String kit = RankKitSignalParser.canonicalKit(string(row, "kit", ""));
                String eventId = string(row, "event_id", "");
                long createdAt = longValue(row, "created_at_ms", 0L);
                String owner = string(row, "owner_uuid", "");
                String server = string(row, "server_key", "");

                if (kit.isBlank() || eventId.isBlank() || createdAt <= 0L || now - createdAt > RECEIPT_TTL_MS) {
                    continue;
                }

                PendingReceipt receipt = new PendingReceipt(kit, eventId, createdAt, owner, server);
                receipt.attempts = Math.max(0, integer(row, "attempts", 0));
                receipt.nextAttemptAtMs = Math.max(0L, longValue(row, "next_attempt_at_ms", 0L));
                // If a later row fails to parse, the rows already restored stay and the error is
                // only logged.
                RECEIPTS.putIfAbsent(eventId, receipt);
            }
        } catch (Exception error) {
            VelneZaDiagnostics.error("[RankKit] Could not restore confirmation outbox: " + error.getMessage());
        }
    }

    /**
     * The whole RECEIPTS map is rewritten each time, including when it is empty. On failure the
     * error is logged and the in-memory state is kept.
     */
    private static synchronized void persistOutbox() {
        try {
            Path file = outboxPath();
            Files.createDirectories(file.getParent());

            JsonObject root = new JsonObject();
            root.addProperty("version", 1);
            JsonArray rows = new JsonArray();
            for (PendingReceipt receipt : RECEIPTS.values()) {
                JsonObject row = new JsonObject();
                row.addProperty("kit", receipt.kit);
                row.addProperty("event_id", receipt.eventId);
                row.addProperty("created_at_ms", receipt.createdAtMs);
                row.addProperty("owner_uuid", receipt.ownerUuid);
                row.addProperty("server_key", receipt.serverKey);
                row.addProperty("attempts", receipt.attempts);
                row.addProperty("next_attempt_at_ms", receipt.nextAttemptAtMs);
                rows.add(row);
            }
            root.add("receipts", rows);

            // Writing to a sibling temporary file and then moving it over the target means a
            // failed write never truncates the existing outbox.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(
                    temporary,
                    root.toString(),
                    StandardCharsets.UTF_8
            );

            try {
                Files.move(
                        temporary,
                        file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                // Where an atomic move is not supported, the file is replaced with a plain move.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception error) {
            VelneZaDiagnostics.error("[RankKit] Could not persist confirmation outbox: " + error.getMessage());
        }
    }

    private static Path outboxPath() {
        class_310 client = class_310.method_1551();
        // The file sits under the game directory's config folder, or under the working directory
        // when there is no client.
        Path root = client == null ? Path.of(".") : client.field_1697.toPath();
        return root.resolve("config").resolve("velneza_rank_kit_outbox.json");
    }

    private static String currentOwnerUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) {
            // Hyphens are removed and the text is lowercased, so the authenticated form and the
            // player entity form of the same UUID compare equal. The result is "" when neither is
            // available.
            return authenticated.replace("-", "").toLowerCase(Locale.ROOT);
        }

        class_310 client = class_310.method_1551();
        return client != null && client.field_1724 != null
                ? client.field_1724.method_5845().replace("-", "").toLowerCase(Locale.ROOT)
                : "";
    }

    private static String currentServerKey() {
        class_310 client = class_310.method_1551();
        // Uses the current server entry's field, trimmed and lowercased, or "singleplayer" when
        // there is no server entry.
        return client != null && client.method_1558() != null
                ? String.valueOf(client.method_1558().field_3761).trim().toLowerCase(Locale.ROOT)
                : "singleplayer";
    }

    private static void queueAck(String grantId) {
        // putIfAbsent keeps the existing retry time of a grant that is already queued.
        ACKS.putIfAbsent(grantId, 0L);
    }

    private static void dispatchAck(long now) {
        if (ackInFlight || ACKS.isEmpty()) return;
        String grantId = ACKS.entrySet().stream().filter(entry -> entry.getValue() <= now).map(Map.Entry::getKey).findFirst().orElse(null);
        if (grantId == null) return;
        ackInFlight = true;
        RankKitApi.acknowledge(grantId, response -> {
            ackInFlight = false;
            // A 404 counts as done because the grant no longer exists on the server. Any other
            // failure is retried 5 s later.
            if (success(response) || integer(response, "http_status", 0) == 404) {
                ACKS.remove(grantId);
                VIEWED_LOCALLY.remove(grantId);
                nextPendingFetchAtMs = 0L;
            } else {
                ACKS.put(grantId, System.currentTimeMillis() + 5_000L);
            }
        });
    }

    private static void announceGrant(String kit, JsonObject response) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        boolean english = LanguageUtil.isEnglish();
        // Rewards of type rank_case are merged into one total. Other rewards use the name in the
        // current language. Each quantity counts as at least 1. Example: rank_case rows with
        // quantities 2 and 0 give "Rank Case x3".
        JsonArray rows = response != null && response.has("rewards") && response.get("rewards").isJsonArray() ? response.getAsJsonArray("rewards") : new JsonArray();
        List<String> labels = new ArrayList<>();
        int cases = 0;
        for (JsonElement element : rows) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            if ("rank_case".equals(string(row, "type", ""))) {
                cases += Math.max(1, integer(row, "quantity", 1));
                continue;
            }
            String label = string(row, english ? "name_en" : "name", "");
            if (!label.isBlank()) labels.add(label + " x" + Math.max(1, integer(row, "quantity", 1)));
        }
        if (cases > 0) labels.add((english ? "Rank Case" : "Caisse de Rang") + " x" + cases);
        String contents = labels.isEmpty() ? (english ? "rewards granted" : "récompenses attribuées") : String.join("§7, §f", labels);
        client.field_1724.method_7353(class_2561.method_43470((english
                ? "§b§l[VelneZa Kit] §aKit redeemed: §f" : "§b§l[Kit VelneZa] §aKit récupéré : §f") + kit + " §7— §f" + contents), false);
    }

    private static void announceRejected(JsonObject response) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        boolean english = LanguageUtil.isEnglish();
        String error = string(response, "error", "");
        // Only rank_kit_already_redeemed gets the already-redeemed text, and every other error
        // shows the cooldown text. The remaining-time suffix appears only when retry_at_ms is
        // still in the future.
        boolean once = "rank_kit_already_redeemed".equals(error);
        long retryAt = longValue(response, "retry_at_ms", 0L);
        String suffix = retryAt > System.currentTimeMillis() ? " §7(" + duration(retryAt - System.currentTimeMillis(), english) + ")" : "";
        client.field_1724.method_7353(class_2561.method_43470(english
                ? "§c§l[VelneZa Kit] §f" + (once ? "This kit was already redeemed." : "This kit is still on cooldown.") + suffix
                : "§c§l[Kit VelneZa] §f" + (once ? "Ce kit a déjà été récupéré." : "Ce kit est encore en délai de récupération.") + suffix), false);
    }

    private static void announceError() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "§c§l[VelneZa Kit] §fThe reward could not be validated. Please contact an administrator."
                : "§c§l[Kit VelneZa] §fLa récompense n’a pas pu être validée. Contactez un administrateur."), false);
    }

    private static boolean inCobblemonBattle(class_310 client) {
        // The battle check goes by the player's display name.
        return client.field_1724 != null && PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_5477().getString());
    }

    private static synchronized void pruneCommands(long now) {
        COMMANDS.removeIf(command -> now - command.sentAtMs > COMMAND_TTL_MS);
    }

    private static String duration(long millis, boolean english) {
        // Time is rounded up to whole minutes, at least 1, and then rounded up again to hours or
        // days. Examples: 90000 ms gives 2 min, 61 minutes gives 2 h, and 1440 minutes gives 1
        // day.
        long minutes = Math.max(1L, (millis + 59_999L) / 60_000L);
        if (minutes >= 1_440L) {
            long days = (minutes + 1_440L - 1L) / 1_440L;
            return days + (english ? " day(s)" : " jour(s)");
        }
        if (minutes >= 60L) {
            long hours = (minutes + 59L) / 60L;
            return hours + " h";
        }
        return minutes + " min";
    }

    private static boolean success(JsonObject json) { return bool(json, "success"); }
    /**
     * These helpers return false or the fallback for a null object, a missing key, or a value of
     * the wrong type.
     */
    private static boolean bool(JsonObject json, String key) {
        try { return json != null && json.has(key) && json.get(key).getAsBoolean(); } catch (Exception ignored) { return false; }
    }
    private static String string(JsonObject json, String key, String fallback) {
        try { return json != null && json.has(key) ? json.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
    }
    private static int integer(JsonObject json, String key, int fallback) {
        try { return json != null && json.has(key) ? json.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }
    private static long longValue(JsonObject json, String key, long fallback) {
        try { return json != null && json.has(key) ? json.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; }
    }
}
