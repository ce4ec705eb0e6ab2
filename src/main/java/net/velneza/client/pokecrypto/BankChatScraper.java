/*
 * Runs one assisted banking transaction between a player and a banker on the client side by
 * combining backend events, chat commands sent through the class_310 instance, and parsing of
 * incoming server chat. Backend events enter through handleBackendEvent and are folded into a
 * single Pending record by mergePending, which is written to a JSON journal so a transaction
 * survives restarts and reconnects. Incoming chat goes through onServerGameMessage, which serves
 * the one-shot balance requests first, then the active secured balance scan, then payment lines,
 * turning each parsed amount into evidence sent to the backend. Generation counters and deadline
 * fields let delayed tasks see that they were superseded and exit. Terminal states clear the
 * journal and all transaction scan state.
 */
package net.velneza.client.pokecrypto;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.community.CommunityCreationDepositIntent;
import net.velneza.items.ItemBackendClient;
import net.velneza.ranks.RankPromotionDepositIntent;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Everything is static and the private constructor blocks instances, so only one transaction, one
 * secured scan and one of each balance request can exist per client.
 */
public final class BankChatScraper {
    private static final Gson GSON = new Gson();
    /**
     * The journal sits in the Fabric config directory and holds the Gson form of the current
     * Pending. saveJournal writes it through a sibling .tmp file so a partial write never replaces
     * it.
     */
    private static final Path JOURNAL = FabricLoader.getInstance().getConfigDir().resolve("velneza-bank-pending.json");
    /**
     * French receipt line: group 1 is the payer name (1 to 16 letters, digits or underscores) and
     * group 2 is the raw amount. For example, "[Poké-Phone] Steve vous a payé 1 500 P$" gives
     * "Steve" and "1 500 ", which parseAmount turns into 1500.0.
     */
    private static final Pattern PAY_RECEIVED = Pattern.compile("(?i)^#?\\s*\\[Pok(?:é|e)-Phone\\]\\s+([A-Za-z0-9_]{1,16})\\s+vous a pay[ée]\\s+([\\d,. ]+)\\s*P\\$");
    /**
     * French sent line, with the amount in group 1 and the recipient in group 2. matchSentPayment
     * swaps the groups when it builds the PaymentLine.
     */
    private static final Pattern PAY_SENT = Pattern.compile("(?i)^#?\\s*\\[Pok(?:é|e)-Phone\\]\\s+Vous avez pay[ée]\\s+([\\d,. ]+)\\s*P\\$\\s+[àa]\\s+([A-Za-z0-9_]{1,16})");
    /**
     * English receipt line: the phone tag and "has" are optional, and the currency may be P$ or
     * Pokedollar or Pokedollars with or without the accent.
     */
    private static final Pattern PAY_RECEIVED_EN = Pattern.compile("(?i)^(?:#?\\s*\\[Pok(?:é|e)-Phone\\]\\s*)?([A-Za-z0-9_]{1,16})\\s+(?:has\\s+)?paid\\s+you\\s+([\\d,. ]+)\\s*(?:P\\$|Pok(?:é|e)dollars?)");
    // Lenient English receipt fallback: tolerates looser server formats while still
    // requiring a "paid you" line with an amount and currency.
    private static final Pattern PAY_RECEIVED_EN_FLEX = Pattern.compile(
            "(?i)^(?:#?\\s*\\[Pok(?:é|e)-Phone\\]\\s*)?([A-Za-z0-9_]{1,16})\\s+(?:has\\s+)?paid\\s+you(?:\\s*:)?\\s+([\\d,. '’\\p{Zs}]+)\\s*(?:P\\s*\\$|Pok(?:é|e)dollars?)");
    /**
     * French counterpart of the lenient English receipt. Its amount class also allows apostrophes
     * and Unicode space separators, and it accepts "P $" and an optional colon before the amount.
     */
    private static final Pattern PAY_RECEIVED_FR_FLEX = Pattern.compile(
            "(?i)^(?:#?\\s*\\[Pok(?:é|e)-Phone\\]\\s*)?([A-Za-z0-9_]{1,16})\\s+vous\\s+a\\s+pay[ée](?:\\s*:)?\\s+([\\d,. '’\\p{Zs}]+)\\s*(?:P\\s*\\$|Pok(?:é|e)dollars?)");
    /**
     * Sent line with the amount before the recipient: group 1 is the amount and group 2 is the
     * recipient.
     */
    private static final Pattern PAY_SENT_EN_AMOUNT_FIRST = Pattern.compile("(?i)^(?:#?\\s*\\[Pok(?:é|e)-Phone\\]\\s*)?You\\s+(?:have\\s+)?paid\\s+([\\d,. ]+)\\s*(?:P\\$|Pok(?:é|e)dollars?)\\s+to\\s+([A-Za-z0-9_]{1,16})");
    /**
     * Sent line with the recipient first: group 1 is the name and group 2 is the amount. It is
     * tried only after the amount-first form has failed.
     */
    private static final Pattern PAY_SENT_EN_TARGET_FIRST = Pattern.compile("(?i)^(?:#?\\s*\\[Pok(?:é|e)-Phone\\]\\s*)?You\\s+(?:have\\s+)?paid\\s+([A-Za-z0-9_]{1,16})\\s+([\\d,. ]+)\\s*(?:P\\$|Pok(?:é|e)dollars?)");
    /**
     * The number must start and end with a digit and may hold spaces, no-break spaces, dots,
     * commas or apostrophes inside. The lookbehind stops a match from starting in the middle of a
     * word. For example, "Balance: 12,345.50 P$" captures "12,345.50". A bare "$" also counts as
     * currency.
     */
    private static final Pattern BALANCE_WITH_CURRENCY = Pattern.compile(
            "(?<![A-Za-z0-9_])([0-9](?:[0-9\\s\\u00a0.,'’]*[0-9])?)\\s*(?:P\\s*\\$|\\$|₽|Pok(?:é|e)dollars?)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Fallback used when no currency follows the number: it takes the first number that comes
     * within 64 non-digit characters after "balance" or "solde", case-insensitively.
     */
    private static final Pattern BALANCE_AFTER_LABEL = Pattern.compile(
            "(?:balance|solde)[^0-9]{0,64}([0-9](?:[0-9\\s\\u00a0.,'’]*[0-9])?)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Each balance wait lasts 18 s, and the command is resent once at 6 s if no answer has been
     * taken by then.
     */
    private static final long BALANCE_TIMEOUT_MS = 18000;
    private static final long BALANCE_RETRY_MS = 6000;
    /**
     * A matched deposit receipt stays usable as evidence for 30 s. After that,
     * trySubmitObservedDepositPayment discards it.
     */
    private static final long PAYMENT_OBSERVATION_TTL_MS = 30_000;
    /**
     * Each counter is bumped to invalidate delayed tasks: location polls, secured balance scans
     * and review scans. Every scheduled task captures the value it started with and compares it
     * before acting.
     */
    private static final AtomicLong POLL_GENERATION = new AtomicLong();
    private static final AtomicLong SCAN_GENERATION = new AtomicLong();
    private static final AtomicLong REVIEW_SCAN_GENERATION = new AtomicLong();
    /**
     * This is the same name shape the payment patterns capture. requestReviewBalances checks both
     * names against it before either name goes into a command.
     */
    private static final java.util.regex.Pattern SAFE_PLAYER_NAME = java.util.regex.Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * This is the single transaction being tracked. mergePending replaces it whenever a payload
     * carries a different transactionId, and clearJournal sets it to null.
     */
    private static volatile Pending pending;
    /**
     * scanStage is non-null only while a secured scan is waiting for its balance line. It also
     * blocks new display and review requests. scanTarget is the name appended to that scan's
     * command.
     */
    private static volatile String scanStage;
    private static volatile String scanTarget;
    /**
     * This is the window in which a scan accepts a balance line: scanAcceptAfterMs up to
     * scanDeadlineMs, both on VelneZaTime server time.
     */
    private static volatile long scanDeadlineMs;
    private static volatile long scanAcceptAfterMs;
    /**
     * Preflight request state. The callback is cleared when a balance is taken or at timeout, and
     * the failure runnable runs only on timeout.
     */
    private static volatile Consumer<Double> preflightBalanceCallback;
    private static volatile Runnable preflightFailureCallback;
    private static volatile long preflightDeadlineMs;
    /**
     * Display request state. Unlike preflight, its timeout only clears the callback, with no
     * message.
     */
    private static volatile Consumer<Double> displayBalanceCallback;
    private static volatile long displayBalanceDeadlineMs;
    private static volatile ReviewBalanceScan reviewBalanceScan;
    /**
     * This is the last deposit receipt seen for the pending transaction. It is kept until its
     * evidence is accepted, it expires, or the journal is cleared, because the backend may not yet
     * be in a state that accepts it.
     */
    private static volatile PaymentObservation recentDepositPayment;
    /**
     * This holds the transactionId whose PAYMENT evidence is being submitted, or "" when none is.
     * It stops a second receipt match or state update from sending the same evidence twice.
     */
    private static volatile String paymentEvidenceInFlight = "";
    /**
     * This key is built from transaction, state and stage. recoverEvidenceSubmission schedules
     * only one backend re-read per key. A successful scan submission resets it.
     */
    private static volatile String lastEvidenceRecoveryKey = "";
    /**
     * Only read and written inside the synchronized init, which makes repeated init calls no-ops.
     */
    private static boolean initialized;

    private BankChatScraper() {}

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        // The journal is restored before the listeners are registered, so the first chat line or
        // join already sees a resumed transaction.
        loadJournal();
        // Every game message is passed to the parser as a plain string, and the overlay flag is
        // ignored here. consumeSilentDisplayBalanceMessage is the entry that takes overlay into
        // account.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> onServerGameMessage(message.getString()));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Re-arm silent Pokédollar synchronization on join, then reconcile any
            // pending assisted-banking transaction.
            PhoneDataManager.resetPassivePokedollarSync();
            // The 2 s delay gives the connection time to settle before resumePending may send a
            // /tpa or query the backend.
            CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS).execute(BankChatScraper::resumePending);
        });
    }

    /**
     * Event names that are not listed, and null payloads, are ignored. Each handler starts by
     * merging the payload into pending.
     */
    public static void handleBackendEvent(String event, JsonObject payload) {
        if (payload == null) return;
        switch (event) {
            case "BANK_TPA_REQUIRED" -> onTpaRequired(payload);
            case "BANK_TPA_INCOMING" -> onTpaIncoming(payload);
            case "BANK_BALANCE_SCAN" -> onBalanceScan(payload);
            case "BANK_PAYMENT_READY" -> onPaymentReady(payload);
            case "BANK_REFUND_READY" -> onRefundReady(payload);
            case "BANK_STATE" -> onState(payload);
            default -> {}
        }
    }

    /**
     * Both transactionId and challenge are required, because every backend call for the
     * transaction sends that pair.
     */
    public static void beginPlayerTransaction(JsonObject payload) {
        if (payload == null || !payload.has("transactionId") || !payload.has("challenge")) return;
        Pending p = mergePending(payload);
        // p can be null when mergePending rejects an older version. That case falls to
        // onTpaRequired, which merges again and stops on null.
        if (p != null && (p.selfBanker || "COLOCATED".equals(p.state))) {
            // Self-bank needs no TP; re-validate the already known location against the backend.
            ItemBackendClient.get().bankCheckLocation(p.transactionId, p.challenge, ok -> {
                // The backend's answer replaces the local state as it is, even when it is
                // terminal. Cleanup then waits for a later onState or resumePending.
                p.state = string(ok, "state"); saveJournal();
            }, BankChatScraper::error);
        } else {
            onTpaRequired(payload);
        }
    }

    public static void reconcilePendingTransaction() { resumePending(); }

    /**
     * Convenience overload whose timeout has no extra action beyond the error chat line.
     */
    public static void requestOwnBalance(Consumer<Double> callback) {
        requestOwnBalance(callback, () -> {});
    }

    /**
     * A second call replaces the stored callback. The earlier call's timeout then fails the
     * identity check below and exits quietly, so only the latest request can fire its failure
     * runnable.
     */
    public static void requestOwnBalance(Consumer<Double> callback, Runnable onFailure) {
        // A deposit may only proceed from a balance reported by the Minecraft server.
        preflightBalanceCallback = callback;
        preflightFailureCallback = onFailure;
        preflightDeadlineMs = VelneZaTime.serverNowMillis() + BALANCE_TIMEOUT_MS;
        // The command goes out once right away. sendBalanceRetry sends it once more at 6 s if the
        // callback is still waiting, and the timeout below fires at 18 s.
        var mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("bal pokedollar");
        });
        sendBalanceRetry(callback, false);
        CompletableFuture.delayedExecutor(BALANCE_TIMEOUT_MS, TimeUnit.MILLISECONDS).execute(() -> {
            // A callback that onServerGameMessage already served is null here, so a late timeout
            // never cancels a request that succeeded.
            if (preflightBalanceCallback != callback) return;
            preflightBalanceCallback = null;
            Runnable failed = preflightFailureCallback;
            preflightFailureCallback = null;
            error(tr("Aucune réponse de solde fiable reçue; dépôt annulé.",
                    "No trusted balance response was received; deposit cancelled."));
            var retryClient = class_310.method_1551();
            // The failure runnable is handed to the class_310 instance's execute, not run on the
            // delay executor.
            if (failed != null && retryClient != null) retryClient.execute(failed);
        });
    }

    /**
     * This returns false and sends nothing while a transaction, a secured scan, a review or
     * another balance request is active, so only one flow can own the next balance line.
     */
    public static boolean requestDisplayBalance(Consumer<Double> callback) {
        if (callback == null || pending != null || scanStage != null || reviewBalanceScan != null || preflightBalanceCallback != null || displayBalanceCallback != null) return false;
        displayBalanceCallback = callback;
        displayBalanceDeadlineMs = VelneZaTime.serverNowMillis() + BALANCE_TIMEOUT_MS;
        var mc = class_310.method_1551();
        mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("bal pokedollar"); });
        sendBalanceRetry(callback, true);
        CompletableFuture.delayedExecutor(BALANCE_TIMEOUT_MS, TimeUnit.MILLISECONDS).execute(() -> {
            // The timeout only clears this request, so a caller gets no call at all when nothing
            // arrives within 18 s.
            if (displayBalanceCallback == callback) displayBalanceCallback = null;
        });
        return true;
    }

    /**
     * Names are trimmed and must match SAFE_PLAYER_NAME. Null or empty names, a missing callback,
     * or any other active balance flow make this return false without sending anything. The player
     * is scanned first and the banker second.
     */
    public static synchronized boolean requestReviewBalances(String bankerName, String playerName,
            java.util.function.BiConsumer<Double, Double> callback, Consumer<String> onError) {
        String banker = bankerName == null ? "" : bankerName.trim();
        String player = playerName == null ? "" : playerName.trim();
        if (callback == null || onError == null || !SAFE_PLAYER_NAME.matcher(banker).matches()
                || !SAFE_PLAYER_NAME.matcher(player).matches()) return false;
        if (pending != null || scanStage != null || preflightBalanceCallback != null || displayBalanceCallback != null
                || reviewBalanceScan != null) return false;
        // The new generation invalidates the timers of any earlier review.
        long generation = REVIEW_SCAN_GENERATION.incrementAndGet();
        ReviewBalanceScan scan = new ReviewBalanceScan(generation, banker, player, callback, onError);
        reviewBalanceScan = scan;
        issueReviewBalanceScan(scan, "PLAYER", player);
        return true;
    }

    /**
     * This returns true only when the line was taken as the pending display balance. Overlay
     * messages, expired requests, and lines without a balance keyword or amount return false and
     * leave the request waiting.
     */
    public static boolean consumeSilentDisplayBalanceMessage(String raw, boolean overlay) {
        if (overlay) return false;
        final Consumer<Double> callback;
        final Double value;
        // The class lock makes the check and the clear one step, so the chat listener and this
        // entry cannot both deliver the same line to the callback.
        synchronized (BankChatScraper.class) {
            callback = displayBalanceCallback;
            if (callback == null || VelneZaTime.serverNowMillis() > displayBalanceDeadlineMs) return false;
            String text = strip(raw);
            if (!isStrictBalanceLine(text)) return false;
            value = extractBalance(text);
            if (value == null) return false;
            displayBalanceCallback = null;
            displayBalanceDeadlineMs = 0;
        }
        // An exception from the callback is swallowed, and the line still counts as consumed.
        try { callback.accept(value); } catch (Exception ignored) {}
        return true;
    }

    /**
     * A self-banker transaction needs no teleport and goes straight to resumePending. p can be
     * null from a stale version, or have an empty banker name, and both stop here.
     */
    private static void onTpaRequired(JsonObject payload) {
        Pending p = mergePending(payload); if (p == null || p.bankerName.isBlank()) return;
        if (p.selfBanker) {
            resumePending();
            return;
        }
        // tpaIssued stops a repeated event from sending a second /tpa. It only restarts polling,
        // and only when the backend has already recorded TPA_SENT.
        if (p.tpaIssued) {
            if ("TPA_SENT".equals(p.state)) startLocationPolling(p);
            return;
        }
        p.tpaIssued = true;
        // The flag is saved before the command is sent. If the journal cannot be written, no /tpa
        // goes out, although the in-memory flag stays set.
        if (!saveJournal()) return;
        var mc = class_310.method_1551();
        chat(tr("§8[§6Banque§8] §7Banquier assigné: §e" + p.bankerName + "§7. Téléportation sécurisée...",
                "§8[§6Bank§8] §7Assigned banker: §e" + p.bankerName + "§7. Starting secured teleport..."));
        mc.execute(() -> {
            if (mc.field_1724 == null) return;
            // The state changes to TPA_SENT only after the backend acknowledges bankTpaSent, and
            // polling starts from that acknowledgement.
            mc.field_1724.field_3944.method_45730("tpa " + p.bankerName);
            ItemBackendClient.get().bankTpaSent(p.transactionId, p.challenge, ok -> {
                p.state = "TPA_SENT"; saveJournal(); startLocationPolling(p);
            }, BankChatScraper::error);
        });
    }

    /**
     * Banker side: tpaccept is sent twice, at 350 ms and 1600 ms, in case the request reaches the
     * server after the first one. Location polling starts at once.
     */
    private static void onTpaIncoming(JsonObject payload) {
        Pending p = mergePending(payload); if (p == null) return;
        chat(tr("§8[§6Banque§8] §7Demande bancaire de §e" + p.playerName + "§7: acceptation du /tpa.",
                "§8[§6Bank§8] §7Bank request from §e" + p.playerName + "§7: accepting /tpa."));
        // The /tpa is accepted only in response to the backend bank event, never from chat.
        sendLater("tpaccept", 350);
        sendLater("tpaccept", 1600);
        startLocationPolling(p);
    }

    /**
     * The increment invalidates any earlier polling chain, so at most one chain keeps running.
     */
    private static void startLocationPolling(Pending p) {
        long generation = POLL_GENERATION.incrementAndGet();
        pollLocation(p, generation, 0);
    }

    /**
     * There are at most 20 attempts: the first after 500 ms and the rest 1 s apart, about 19.5 s
     * in all. Polling stops on a new generation, on a different pending transaction, or on a state
     * other than TPA_REQUIRED or TPA_SENT. A non-terminal state such as COLOCATED ends the chain
     * without calling onState.
     */
    private static void pollLocation(Pending p, long generation, int attempt) {
        if (p == null || generation != POLL_GENERATION.get() || attempt >= 20) return;
        CompletableFuture.delayedExecutor(attempt == 0 ? 500 : 1000, TimeUnit.MILLISECONDS).execute(() -> {
            if (generation != POLL_GENERATION.get() || pending == null || !pending.transactionId.equals(p.transactionId)) return;
            ItemBackendClient.get().bankCheckLocation(p.transactionId, p.challenge, result -> {
                String state = string(result, "state"); p.state = state; saveJournal();
                if (isTerminal(state)) {
                    onState(result);
                } else if ("TPA_REQUIRED".equals(state) || "TPA_SENT".equals(state)) {
                    pollLocation(p, generation, attempt + 1);
                }
            }, err -> { if (attempt < 19) pollLocation(p, generation, attempt + 1); });
        });
    }

    /**
     * resumePending restores the flow after a join or an explicit reconcile. It needs both
     * transactionId and challenge to reach the backend.
     */
    private static void resumePending() {
        Pending p = pending; if (p == null || p.transactionId.isBlank() || p.challenge.isBlank()) return;
        // A state that was already terminal when reloaded is replayed through onState with a
        // minimal payload, so the usual completion messages and the journal clear still happen.
        if (isTerminal(p.state)) {
            JsonObject terminal = new JsonObject();
            terminal.addProperty("transactionId", p.transactionId);
            terminal.addProperty("state", p.state);
            onState(terminal);
            return;
        }
        if (p.selfBanker || "COLOCATED".equals(p.state)) {
            ItemBackendClient.get().bankCheckLocation(p.transactionId, p.challenge, ok -> {
                p.state = string(ok, "state"); saveJournal(); if (isTerminal(p.state)) onState(ok);
            }, BankChatScraper::error);
        } else if ("TPA_REQUIRED".equals(p.state)) {
            var mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 == null || p.bankerName.isBlank()) return;
                mc.field_1724.field_3944.method_45730("tpa " + p.bankerName);
                ItemBackendClient.get().bankTpaSent(p.transactionId, p.challenge, ok -> {
                    p.state = "TPA_SENT"; saveJournal(); startLocationPolling(p);
                }, BankChatScraper::error);
            });
        } else {
            // Any other state is re-read from the backend. Polling resumes only for TPA_SENT, and
            // terminal states are finalized.
            ItemBackendClient.get().bankCheckLocation(p.transactionId, p.challenge, ok -> {
                p.state = string(ok, "state"); saveJournal(); if (isTerminal(p.state)) onState(ok); else if ("TPA_SENT".equals(p.state)) startLocationPolling(p);
            }, BankChatScraper::error);
        }
    }

    /**
     * Only the nine listed stage names start a scan. Anything else is dropped after the merge.
     */
    private static void onBalanceScan(JsonObject payload) {
        Pending p = mergePending(payload); if (p == null) return;
        String stage = string(payload, "stage").toUpperCase(java.util.Locale.ROOT);
        if (!"SELF_ADMIN_PRE".equals(stage) && !"PLAYER_PRE".equals(stage) && !"BANKER_PRE".equals(stage)
                && !"PLAYER_POST".equals(stage) && !"BANKER_POST".equals(stage)
                && !"REFUND_PLAYER_PRE".equals(stage) && !"REFUND_BANKER_PRE".equals(stage)
                && !"REFUND_PLAYER_POST".equals(stage) && !"REFUND_BANKER_POST".equals(stage)) return;
        String key = p.transactionId + ":" + stage;
        // Duplicate scan signals issue only one command per stage.
        if (key.equals(p.activeScanKey) && scanStage != null) return;
        p.activeScanKey = key;
        scanStage = stage;
        scanTarget = string(payload, "target_name");
        // With a target_name, the command is for example "bal pokedollar Steve". Without one it
        // asks for the sender's own balance.
        String command = "bal pokedollar" + (scanTarget.isBlank() ? "" : " " + scanTarget);
        // scan_not_before_ms is never allowed to fall before the current server time, so the delay
        // below is zero or positive.
        long notBefore = payload.has("scan_not_before_ms")
                ? Math.max(VelneZaTime.serverNowMillis(), payload.get("scan_not_before_ms").getAsLong())
                : VelneZaTime.serverNowMillis();
        scanAcceptAfterMs = notBefore;
        // The captured generation lets issueSecuredBalanceScan drop a scan that was replaced
        // during the delay.
        long generation = SCAN_GENERATION.incrementAndGet();
        long delay = Math.max(0, notBefore - VelneZaTime.serverNowMillis());
        CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS)
                        .execute(() -> issueSecuredBalanceScan(p, key, command, generation));
    }

    /**
     * commandIssued keeps this handler from asking for a second authorization once a /pay has been
     * sent for the transaction.
     */
    private static void onPaymentReady(JsonObject payload) {
        Pending p = mergePending(payload); if (p == null || p.commandIssued) return;
        // The /pay command to run is supplied by the backend authorization.
        ItemBackendClient.get().authorizeBankPayment(p.transactionId, p.challenge, result -> {
            // A missing or null command is the backend's signal that the command was already
            // issued, so nothing is sent and manual review is announced.
            if (!result.has("command") || result.get("command").isJsonNull()) {
                error(tr("Commande de paiement déjà émise: vérification manuelle requise.",
                        "Payment command was already issued: manual review required."));
                return;
            }
            Pending authorized = mergePending(result); if (authorized == null) return;
            String command = result.get("command").getAsString();
            // Only the form "pay <name> <integer>" is sent, case-insensitively. Any other text is
            // refused.
            if (!command.matches("(?i)^pay [A-Za-z0-9_]{1,16} [0-9]+$")) {
                error("Invalid bank payment command");
                return;
            }
            // The flag and state are saved before the command is sent. If the save fails, the /pay
            // is never sent, so a restart cannot find an unrecorded payment.
            authorized.commandIssued = true;
            authorized.state = "PAYMENT_AUTHORIZED";
            if (!saveJournal()) {
                error(tr("Paiement bloqué: journal bancaire local non persistant.",
                        "Payment blocked: local bank journal could not be persisted."));
                return;
            }
            var mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730(command);
            });
        }, BankChatScraper::error);
    }

    /**
     * Refund mirror of onPaymentReady, guarded by refundCommandIssued. Merge keeps that flag set
     * once it is true, even when the backend's refund object says otherwise.
     */
    private static void onRefundReady(JsonObject payload) {
        Pending p = mergePending(payload); if (p == null || p.refundCommandIssued) return;
        ItemBackendClient.get().authorizeBankRefund(p.transactionId, p.challenge, result -> {
            if (!result.has("command") || result.get("command").isJsonNull()) {
                error(tr("Remboursement déjà autorisé : contrôle des soldes requis, aucun second /pay ne sera envoyé.",
                        "Refund already authorized: balance verification is required; no second /pay will be sent."));
                return;
            }
            Pending authorized = mergePending(result); if (authorized == null) return;
            String command = result.get("command").getAsString();
            if (!command.matches("(?i)^pay [A-Za-z0-9_]{1,16} [0-9]+$")) {
                error("Invalid bank refund command");
                return;
            }
            // State REFUND_AUTHORIZED is what onServerGameMessage requires before it accepts a
            // sent-payment line as refund evidence.
            authorized.refundCommandIssued = true;
            authorized.state = "REFUND_AUTHORIZED";
            if (!saveJournal()) {
                error(tr("Remboursement bloqué : journal local non persistant.",
                        "Refund blocked: the local journal could not be persisted."));
                return;
            }
            chat(tr("§8[§6Banque§8] §eCrédit LWC impossible : remboursement sécurisé de §6"
                            + formatAmount(authorized.refundPokedollar) + " Pokédollars§e en cours.",
                    "§8[§6Bank§8] §eLWC credit unavailable: secured refund of §6"
                            + formatAmount(authorized.refundPokedollar) + " Pokédollars§e in progress."));
            var mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730(command);
            });
        }, BankChatScraper::error);
    }

    /**
     * Both deposit intents are told every state, with an empty transactionId when no transaction
     * matches. A rejected stale version gives p null but still passes the state on.
     */
    private static void onState(JsonObject payload) {
        Pending p = mergePending(payload); String state = string(payload, "state"); if (p != null) p.state = state;
        RankPromotionDepositIntent.onBankState(state, p == null ? "" : p.transactionId);
        CommunityCreationDepositIntent.onBankState(state, p == null ? "" : p.transactionId);
        if ("COMPLETED".equals(state)) {
            chat(tr("§8[§6Banque§8] §aTransaction terminée et inscrite au registre.",
                    "§8[§6Bank§8] §aTransaction completed and written to the ledger."));
            // After completion, the wallet, the 24h market and the history are fetched again.
            ItemBackendClient.get().fetchWallet(true);
            ItemBackendClient.get().fetchMarket("24h");
            ItemBackendClient.get().fetchHistory();
            clearJournal();
        } else if ("REFUNDED".equals(state)) {
            chat(tr("§8[§6Banque§8] §aRemboursement confirmé : §e"
                            + formatAmount(p == null ? 0 : p.refundPokedollar) + " Pokédollars §aont été rendus.",
                    "§8[§6Bank§8] §aRefund confirmed: §e" + formatAmount(p == null ? 0 : p.refundPokedollar)
                            + " Pokédollars §awere returned."));
            clearJournal();
        } else if ("REFUND_REVIEW".equals(state) || "PAYMENT_REVIEW".equals(state)) {
            error(tr("Remboursement en vérification manuelle : aucun /pay supplémentaire ne sera envoyé.",
                    "Refund requires manual verification: no additional /pay will be sent."));
            clearJournal();
        } else if (isTerminal(state)) {
            String failureCode = string(payload, "failureCode");
            if ("BANKER_CUSTODY_MISMATCH".equals(failureCode)) {
                error(tr("Transaction annulée avant paiement : le solde réel du banquier est inférieur aux fonds bancaires suivis. Une réconciliation du banquier est nécessaire.",
                        "Transaction cancelled before payment: the banker's real balance is below tracked custody. Banker reconciliation is required."));
            } else {
                error(tr("Transaction arrêtée: " + state + ". Aucun paiement ne sera renvoyé automatiquement.",
                        "Transaction stopped: " + state + ". No payment will be automatically resent."));
            }
            clearJournal();
        } else {
            // A non-terminal update may move the deposit to PRE_BALANCE_VERIFIED or
            // PAYMENT_AUTHORIZED, so a receipt held back earlier is tried again here.
            saveJournal();
            trySubmitObservedDepositPayment();
        }
    }

    /**
     * Each line is served in a fixed order: preflight balance, display balance, review scan,
     * secured transaction scan, then payment lines. The first consumer that takes it returns, so
     * one line never feeds two flows.
     */
    private static void onServerGameMessage(String raw) {
        // Colour codes are removed first, so the patterns match plain text.
        String text = strip(raw);
        Consumer<Double> preflight = preflightBalanceCallback;
        if (preflight != null && VelneZaTime.serverNowMillis() <= preflightDeadlineMs && isStrictBalanceLine(text)) {
            Double value = extractBalance(text);
            if (value != null) {
                // Both preflight fields are cleared before the callback runs, so the pending
                // timeout sees a null callback and does nothing.
                preflightBalanceCallback = null; preflightFailureCallback = null;
                preflight.accept(value);
                return;
            }
        }
        Consumer<Double> display = displayBalanceCallback;
        if (display != null && VelneZaTime.serverNowMillis() <= displayBalanceDeadlineMs && isStrictBalanceLine(text)) {
            Double value = extractBalance(text);
            if (value != null) { displayBalanceCallback = null; display.accept(value); return; }
        }
        ReviewBalanceScan review = reviewBalanceScan;
        // The generation and deadline checks reject lines that arrive between stages or after the
        // scan finished.
        if (review != null && review.generation == REVIEW_SCAN_GENERATION.get()
                && VelneZaTime.serverNowMillis() <= review.deadlineMs && isStrictBalanceLine(text)
                && reviewBalanceLineMatches(review, text)) {
            Double value = extractBalance(text);
            if (value != null) {
                if ("PLAYER".equals(review.stage)) {
                    review.playerBalance = value;
                    // The zero deadline closes the window until issueReviewBalanceScan opens the
                    // BANKER stage 350 ms later. The stage change also makes the PLAYER stage's
                    // retry and timeout tasks exit.
                    review.stage = "BANKER";
                    review.deadlineMs = 0;
                    CompletableFuture.delayedExecutor(350, TimeUnit.MILLISECONDS).execute(() ->
                            issueReviewBalanceScan(review, "BANKER", review.bankerName));
                } else if ("BANKER".equals(review.stage)) {
                    finishReviewBalanceScan(review, value);
                }
                return;
            }
        }
        // Secured scans and payment matching only run for an active transaction. The balance
        // requests above do not need one.
        if (pending == null) return;
        // The line must fall inside the scan's time window and must not name the other party of
        // the transaction.
        if (scanStage != null && VelneZaTime.serverNowMillis() >= scanAcceptAfterMs && VelneZaTime.serverNowMillis() <= scanDeadlineMs
                && isStrictBalanceLine(text) && balanceLineMatchesActiveScan(text)) {
            Double value = extractBalance(text);
            if (value != null) {
                // Scan state is cleared and SCAN_GENERATION bumped before the submission, so a
                // second balance line or the scan's retry and timeout tasks cannot act on the same
                // stage.
                String stage = scanStage;
                scanStage = null;
                scanTarget = null;
                scanAcceptAfterMs = 0;
                pending.activeScanKey = "";
                SCAN_GENERATION.incrementAndGet();
                ItemBackendClient.get().submitBankEvidence(pending.transactionId, pending.challenge, stage,
                        value, null, text, ok -> {
                            lastEvidenceRecoveryKey = "";
                            Pending updated = mergePending(ok); if (updated != null && isTerminal(updated.state)) onState(ok);
                        }, failure -> recoverEvidenceSubmission(pending, stage, failure));
                return;
            }
        }
        // Any recognised or generic payment line asks PhoneDataManager for an immediate sync, even
        // when it does not belong to the transaction.
        PaymentLine received = matchReceivedPayment(text);
        PaymentLine sent = matchSentPayment(text);
        if (received != null || sent != null || isGenericPaymentMessage(text)) {
            PhoneDataManager.requestImmediatePokedollarSync();
        }
        // A deposit receipt counts only when it comes from the transaction's player and its amount
        // matches grossPokedollar within 0.001. The observation is stored first, so it can still
        // be submitted if the state is not ready yet.
        if (received != null && "DEPOSIT".equals(pending.type)
                && received.player().equalsIgnoreCase(pending.playerName)
                && received.amount() != null && Math.abs(received.amount() - pending.grossPokedollar) <= 0.001) {
            recentDepositPayment = new PaymentObservation(pending.transactionId, received.player(),
                    received.amount(), text, VelneZaTime.serverNowMillis());
            trySubmitObservedDepositPayment();
            return;
        }
        // Sent lines to the player serve as refund evidence in REFUND_AUTHORIZED, or as withdrawal
        // evidence in PAYMENT_AUTHORIZED. Refund is checked first.
        if (sent != null && sent.player().equalsIgnoreCase(pending.playerName)) {
            if ("REFUND_AUTHORIZED".equals(pending.state)) submitPayment(sent.amount(), text, pending.refundPokedollar, "REFUND_PAYMENT");
            else if ("WITHDRAW".equals(pending.type) && "PAYMENT_AUTHORIZED".equals(pending.state))
                submitPayment(sent.amount(), text, pending.netPokedollar, "PAYMENT");
        }
    }

    /**
     * This needs both a payment phrase and a currency marker, in either language. Since "$" is a
     * marker, any line containing a dollar sign and a payment phrase matches.
     */
    private static boolean isGenericPaymentMessage(String text) {
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        return (lower.contains("vous a payé") || lower.contains("vous a paye")
                || lower.contains("a envoyé") || lower.contains("a envoye")
                || lower.contains("vous avez payé") || lower.contains("vous avez paye")
                || lower.contains("vous avez envoyé") || lower.contains("vous avez envoye")
                || lower.contains("has paid you") || lower.contains("paid you")
                || lower.contains("you have paid") || lower.contains("you paid")
                || lower.contains("sent you") || lower.contains("you sent"))
                && (lower.contains("p$") || lower.contains("$") || lower.contains("pokedollar")
                || lower.contains("pokédollar"));
    }

    /**
     * The strict French form is tried first, then strict English, lenient English and lenient
     * French, and the first match wins. The amount is null when parseAmount cannot read it.
     */
    private static PaymentLine matchReceivedPayment(String text) {
        Matcher french = PAY_RECEIVED.matcher(text);
        if (french.find()) return new PaymentLine(french.group(1), parseAmount(french.group(2)));
        Matcher english = PAY_RECEIVED_EN.matcher(text);
        if (english.find()) return new PaymentLine(english.group(1), parseAmount(english.group(2)));
        Matcher flexibleEnglish = PAY_RECEIVED_EN_FLEX.matcher(text);
        if (flexibleEnglish.find()) return new PaymentLine(flexibleEnglish.group(1), parseAmount(flexibleEnglish.group(2)));
        Matcher flexibleFrench = PAY_RECEIVED_FR_FLEX.matcher(text);
        return flexibleFrench.find() ? new PaymentLine(flexibleFrench.group(1), parseAmount(flexibleFrench.group(2))) : null;
    }

    /**
     * This is called when a receipt is seen and on every non-terminal state update. Evidence goes
     * out only once the transaction, type, state, player and amount all agree with the stored
     * observation.
     */
    private static void trySubmitObservedDepositPayment() {
        Pending p = pending;
        PaymentObservation observation = recentDepositPayment;
        if (p == null || observation == null || !"DEPOSIT".equals(p.type)
                || !observation.transactionId().equals(p.transactionId)) return;
        // An observation older than 30 s is dropped, not submitted.
        if (VelneZaTime.serverNowMillis() - observation.observedAtMs() > PAYMENT_OBSERVATION_TTL_MS) {
            recentDepositPayment = null;
            return;
        }
        // Evidence waits for one of these two states. Earlier states return with the observation
        // kept for the next state update.
        if (!"PRE_BALANCE_VERIFIED".equals(p.state) && !"PAYMENT_AUTHORIZED".equals(p.state)) return;
        if (!observation.player().equalsIgnoreCase(p.playerName)
                || Math.abs(observation.amount() - p.grossPokedollar) > 0.001) return;
        // An outstanding submission for this transaction blocks another one. The guard is reset in
        // both callbacks.
        if (p.transactionId.equals(paymentEvidenceInFlight)) return;
        paymentEvidenceInFlight = p.transactionId;
        ItemBackendClient.get().submitBankEvidence(p.transactionId, p.challenge, "PAYMENT",
                null, observation.amount(), observation.raw(), ok -> {
                    paymentEvidenceInFlight = "";
                    recentDepositPayment = null;
                    Pending updated = mergePending(ok);
                    if (updated != null && isTerminal(updated.state)) onState(ok);
                }, failure -> {
                    paymentEvidenceInFlight = "";
                    // For these two failures the state is re-read and the submission tried again
                    // after 250 ms. The observation is kept, so the retry can still use it within
                    // its 30 s limit. Any other failure is only reported.
                    if ("INVALID_PAYMENT_EVIDENCE".equals(failure) || "BANK_STATE_RACE".equals(failure)) {
                        // Refresh the state from the backend and retry instead of staying
                        // blocked behind the local in-flight guard.
                        ItemBackendClient.get().bankCheckLocation(p.transactionId, p.challenge, state -> {
                            Pending refreshed = mergePending(state);
                            if (refreshed != null) {
                                CompletableFuture.delayedExecutor(250, TimeUnit.MILLISECONDS)
                                        .execute(BankChatScraper::trySubmitObservedDepositPayment);
                            }
                        }, BankChatScraper::error);
                    } else {
                        error(failure);
                    }
                });
    }

    /**
     * The name comes from group 2 for the French and amount-first forms and from group 1 for the
     * target-first form. The amount comes from the other group.
     */
    private static PaymentLine matchSentPayment(String text) {
        Matcher french = PAY_SENT.matcher(text);
        if (french.find()) return new PaymentLine(french.group(2), parseAmount(french.group(1)));
        Matcher amountFirst = PAY_SENT_EN_AMOUNT_FIRST.matcher(text);
        if (amountFirst.find()) return new PaymentLine(amountFirst.group(2), parseAmount(amountFirst.group(1)));
        Matcher targetFirst = PAY_SENT_EN_TARGET_FIRST.matcher(text);
        return targetFirst.find() ? new PaymentLine(targetFirst.group(1), parseAmount(targetFirst.group(2))) : null;
    }

    /**
     * A missing amount or one more than 0.001 away from the expected value gives an error and no
     * evidence. For example, an observed 999.0 against an expected 1000.0 is rejected.
     */
    private static void submitPayment(Double observed, String raw, double expected, String stage) {
        if (observed == null || Math.abs(observed - expected) > 0.001) {
            error(tr("Montant du paiement inattendu: transaction non confirmée.",
                    "Unexpected payment amount: transaction was not confirmed."));
            return;
        }
        // The transaction and challenge are read from pending when this runs, not captured when
        // the line matched.
        ItemBackendClient.get().submitBankEvidence(pending.transactionId, pending.challenge, stage,
                null, observed, raw, ok -> { Pending p = mergePending(ok); if (p != null && isTerminal(p.state)) onState(ok); }, BankChatScraper::error);
    }

    /**
     * This needs a balance or Pokédollar keyword and an amount extractBalance can read. For
     * example, "Solde: 1 234 P$" passes with 1234.0, while "Solde indisponible" fails.
     */
    private static boolean isStrictBalanceLine(String text) {
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        if (!lower.contains("balance") && !lower.contains("solde")
                && !lower.contains("pokedollar") && !lower.contains("pokédollar")) return false;
        if (extractBalance(text) == null) return false;
        return true;
    }

    /**
     * The scan stops here if it was replaced, cleared, or the pending transaction changed during
     * the delay.
     */
    private static void issueSecuredBalanceScan(Pending p, String key, String command, long generation) {
        if (p == null || pending != p || generation != SCAN_GENERATION.get() || !key.equals(p.activeScanKey)
                || scanStage == null) return;
        scanDeadlineMs = VelneZaTime.serverNowMillis() + BALANCE_TIMEOUT_MS;
        // Balance lines are accepted from the moment the command is dispatched.
        scanAcceptAfterMs = VelneZaTime.serverNowMillis();
        var mc = class_310.method_1551();
        mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730(command); });
        chat(tr("§8[§6Banque§8] §7Contrôle de solde " + scanStage + " en cours...",
                "§8[§6Bank§8] §7" + scanStage + " balance verification in progress..."));
        // A single resend after 6 s, skipped once the scan has been answered, replaced or has
        // passed its deadline.
        CompletableFuture.delayedExecutor(BALANCE_RETRY_MS, TimeUnit.MILLISECONDS).execute(() -> {
            if (pending != p || generation != SCAN_GENERATION.get() || !key.equals(p.activeScanKey)
                    || scanStage == null || VelneZaTime.serverNowMillis() > scanDeadlineMs) return;
            var retryClient = class_310.method_1551();
            retryClient.execute(() -> { if (retryClient.field_1724 != null) retryClient.field_1724.field_3944.method_45730(command); });
        });
        // An answered scan bumps SCAN_GENERATION, so this timeout exits. Otherwise it frees the
        // scan, so a repeat BANK_BALANCE_SCAN for the same stage is not treated as a duplicate.
        CompletableFuture.delayedExecutor(BALANCE_TIMEOUT_MS, TimeUnit.MILLISECONDS).execute(() -> {
            if (pending != p || generation != SCAN_GENERATION.get() || !key.equals(p.activeScanKey)) return;
            scanStage = null;
            scanTarget = null;
            scanAcceptAfterMs = 0;
            p.activeScanKey = "";
            // Timed out: release the scan and re-read the transaction state from the backend.
            chat(tr("§8[§6Banque§8] §eRéponse /bal lente: nouvelle tentative sécurisée...",
                    "§8[§6Bank§8] §eSlow /bal response: retrying the secured check..."));
            ItemBackendClient.get().bankCheckLocation(p.transactionId, p.challenge, ok -> {
                p.state = string(ok, "state"); saveJournal(); if (isTerminal(p.state)) onState(ok);
            }, BankChatScraper::error);
        });
    }

    /**
     * The failure is always reported. A single delayed re-read of the state follows per
     * transaction, state and stage, and only a terminal answer is acted on.
     */
    private static void recoverEvidenceSubmission(Pending attempted, String stage, String failure) {
        error(failure);
        if (attempted == null || pending != attempted || isTerminal(attempted.state)) return;
        String recoveryKey = attempted.transactionId + ":" + attempted.state + ":" + stage;
        if (recoveryKey.equals(lastEvidenceRecoveryKey)) return;
        lastEvidenceRecoveryKey = recoveryKey;
        // The 750 ms delay lets the backend finish the transition that made the submission fail.
        CompletableFuture.delayedExecutor(750, TimeUnit.MILLISECONDS).execute(() -> {
            if (pending != attempted || isTerminal(attempted.state)) return;
            ItemBackendClient.get().bankCheckLocation(attempted.transactionId, attempted.challenge, state -> {
                Pending refreshed = mergePending(state);
                if (refreshed != null && isTerminal(refreshed.state)) onState(state);
            }, retryFailure -> error(tr(
                    "Transaction conservée en sécurité; la reprise se fera à la reconnexion: " + retryFailure,
                    "Transaction kept safe; recovery will resume on reconnect: " + retryFailure)));
        });
    }

    /**
     * The display flag picks which callback field to compare, so the resend happens only while
     * that same request is still waiting.
     */
    private static void sendBalanceRetry(Consumer<Double> callback, boolean display) {
        CompletableFuture.delayedExecutor(BALANCE_RETRY_MS, TimeUnit.MILLISECONDS).execute(() -> {
            boolean waiting = display ? displayBalanceCallback == callback : preflightBalanceCallback == callback;
            if (!waiting) return;
            var mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("bal pokedollar");
            });
        });
    }

    /**
     * The scan must still be the current one and in the given stage, otherwise nothing is sent.
     * targetName is set first, so reviewBalanceLineMatches checks against the name this stage asks
     * for.
     */
    private static void issueReviewBalanceScan(ReviewBalanceScan scan, String stage, String target) {
        if (scan == null || reviewBalanceScan != scan || scan.generation != REVIEW_SCAN_GENERATION.get()
                || !stage.equals(scan.stage)) return;
        scan.targetName = target;
        scan.deadlineMs = VelneZaTime.serverNowMillis() + BALANCE_TIMEOUT_MS;
        var mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("bal pokedollar " + target);
        });
        CompletableFuture.delayedExecutor(BALANCE_RETRY_MS, TimeUnit.MILLISECONDS).execute(() -> {
            if (reviewBalanceScan != scan || scan.generation != REVIEW_SCAN_GENERATION.get()
                    || !stage.equals(scan.stage) || VelneZaTime.serverNowMillis() > scan.deadlineMs) return;
            var retryClient = class_310.method_1551();
            retryClient.execute(() -> {
                if (retryClient.field_1724 != null) retryClient.field_1724.field_3944.method_45730("bal pokedollar " + target);
            });
        });
        // A timeout in either stage fails the whole review with BANK_REVIEW_BALANCE_TIMEOUT.
        CompletableFuture.delayedExecutor(BALANCE_TIMEOUT_MS, TimeUnit.MILLISECONDS).execute(() -> {
            if (reviewBalanceScan != scan || scan.generation != REVIEW_SCAN_GENERATION.get()
                    || !stage.equals(scan.stage)) return;
            failReviewBalanceScan(scan, "BANK_REVIEW_BALANCE_TIMEOUT");
        });
    }

    /**
     * A line is rejected only when it names the other party and not the target. For example, with
     * target "Alice" and other "Bob": "Bob: 5 P$" is rejected, while "Balance: 5 P$" and "Alice 5
     * P$" pass. When both names are equal, every line passes.
     */
    private static boolean reviewBalanceLineMatches(ReviewBalanceScan scan, String text) {
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        String target = scan.targetName.toLowerCase(java.util.Locale.ROOT);
        String other = ("PLAYER".equals(scan.stage) ? scan.bankerName : scan.playerName).toLowerCase(java.util.Locale.ROOT);
        return target.equals(other) || !lower.contains(other) || lower.contains(target);
    }

    /**
     * The callback receives the banker balance first and the player balance second. The generation
     * bump makes the BANKER stage's pending timers exit.
     */
    private static synchronized void finishReviewBalanceScan(ReviewBalanceScan scan, double bankerBalance) {
        if (reviewBalanceScan != scan || scan.generation != REVIEW_SCAN_GENERATION.get()) return;
        reviewBalanceScan = null;
        REVIEW_SCAN_GENERATION.incrementAndGet();
        var mc = class_310.method_1551();
        mc.execute(() -> scan.callback.accept(bankerBalance, scan.playerBalance));
    }

    /**
     * This clears the review just as finish does, then reports the code through the class_310
     * instance's execute.
     */
    private static synchronized void failReviewBalanceScan(ReviewBalanceScan scan, String errorCode) {
        if (reviewBalanceScan != scan || scan.generation != REVIEW_SCAN_GENERATION.get()) return;
        reviewBalanceScan = null;
        REVIEW_SCAN_GENERATION.incrementAndGet();
        var mc = class_310.method_1551();
        mc.execute(() -> scan.onError.accept(errorCode));
    }

    /**
     * A number followed by currency is tried first, then the first number after a balance label.
     * The result is null when neither appears or the number cannot be parsed.
     */
    private static Double extractBalance(String text) {
        Matcher currency = BALANCE_WITH_CURRENCY.matcher(text);
        if (currency.find()) return parseAmount(currency.group(1));
        Matcher labelled = BALANCE_AFTER_LABEL.matcher(text);
        return labelled.find() ? parseAmount(labelled.group(1)) : null;
    }

    /**
     * A payload without transactionId returns the current pending unchanged, possibly null. A
     * different id replaces pending entirely and drops the old transaction. The same id with a
     * lower version returns null, which tells callers to ignore the payload. A missing or null
     * version is treated as current.
     */
    private static Pending mergePending(JsonObject payload) {
        if (!payload.has("transactionId")) return pending;
        String tx = payload.get("transactionId").getAsString();
        if (pending == null || !tx.equals(pending.transactionId)) pending = Pending.from(payload);
        else {
            long incomingVersion = payload.has("version") && !payload.get("version").isJsonNull()
                    ? payload.get("version").getAsLong() : pending.version;
            if (incomingVersion < pending.version) return null;
            pending.merge(payload);
        }
        // Every accepted merge is saved right away. The return value of saveJournal is ignored
        // here.
        saveJournal(); return pending;
    }

    /**
     * Banker stages reject lines that name the player, and player stages reject lines that name
     * the banker. The check is skipped when both are the same person or the name is blank.
     */
    private static boolean balanceLineMatchesActiveScan(String text) {
        Pending p = pending;
        if (p == null || scanStage == null) return false;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        // Reject a balance line that names the other party of the transaction.
        if (("BANKER_PRE".equals(scanStage) || "BANKER_POST".equals(scanStage)
                || "REFUND_BANKER_PRE".equals(scanStage) || "REFUND_BANKER_POST".equals(scanStage)) && !p.playerName.isBlank()
                && !p.playerName.equalsIgnoreCase(p.bankerName)
                && lower.contains(p.playerName.toLowerCase(java.util.Locale.ROOT))) return false;
        if (("PLAYER_PRE".equals(scanStage) || "PLAYER_POST".equals(scanStage)
                || "REFUND_PLAYER_PRE".equals(scanStage) || "REFUND_PLAYER_POST".equals(scanStage)) && !p.bankerName.isBlank()
                && !p.playerName.equalsIgnoreCase(p.bankerName)
                && lower.contains(p.bankerName.toLowerCase(java.util.Locale.ROOT))) return false;
        return true;
    }
    /**
     * Sends a command after delayMs through the class_310 instance. It does nothing if field_1724
     * is null by then.
     */
    private static void sendLater(String command, long delayMs) { CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() -> { var c = class_310.method_1551(); c.execute(() -> { if (c.field_1724 != null) c.field_1724.field_3944.method_45730(command); }); }); }
    /**
     * Removes lowercase § formatting codes (0-9, a-f, k-o, r) and trims. A null input becomes the
     * text "null".
     */
    private static String strip(String value) { return String.valueOf(value).replaceAll("§[0-9a-fk-or]", "").trim(); }
    /**
     * Reads amounts with either decimal convention. "1.234,56" becomes 1234.56 (the last separator
     * is the decimal), "1,234" becomes 1234 (three-digit tail), "12,5" becomes 12.5, and
     * "1.234.567" becomes 1234567 (repeated separator). Any parse failure returns null.
     */
    private static Double parseAmount(String value) {
        if (value == null) return null;
        try {
            String compact = value.replaceAll("[\\s\\p{Zs}]", "")
                    .replace("'", "").replace("’", "").trim();
            // Separators at either end are dropped, so "500." reads as 500.0 and not as a decimal.
            compact = compact.replaceAll("^[.,]+|[.,]+$", "");
            int commas = compact.length() - compact.replace(",", "").length();
            int dots = compact.length() - compact.replace(".", "").length();
            if (commas > 0 && dots > 0) {
                int lastComma = compact.lastIndexOf(',');
                int lastDot = compact.lastIndexOf('.');
                char decimal = lastComma > lastDot ? ',' : '.';
                char grouping = decimal == ',' ? '.' : ',';
                compact = compact.replace(String.valueOf(grouping), "").replace(decimal, '.');
            } else if (commas > 0 || dots > 0) {
                char separator = commas > 0 ? ',' : '.';
                int count = commas + dots;
                int trailing = compact.length() - compact.lastIndexOf(separator) - 1;
                // A single separator is a decimal point only when fewer or more than three digits
                // follow it, so "1,50" is 1.5 while "1,500" is 1500.
                if (count > 1 || trailing == 3) {
                    // Repeated separators or a three-digit tail are treated as thousands grouping.
                    compact = compact.replace(String.valueOf(separator), "");
                } else {
                    compact = compact.replace(separator, '.');
                }
            }
            return Double.parseDouble(compact);
        } catch (Exception ignored) { return null; }
    }
    /**
     * A missing key or JSON null gives "". Non-null values go through getAsString.
     */
    private static String string(JsonObject json, String key) { return json == null || !json.has(key) || json.get(key).isJsonNull() ? "" : json.get(key).getAsString(); }
    /**
     * A missing key or JSON null gives 0.
     */
    private static double number(JsonObject json, String key) { return json == null || !json.has(key) || json.get(key).isJsonNull() ? 0 : json.get(key).getAsDouble(); }
    /**
     * Uses comma grouping with no decimals, and negatives show as 0. For example, 1234.6 becomes
     * "1,235".
     */
    private static String formatAmount(double value) { return String.format(java.util.Locale.ROOT, "%,.0f", Math.max(0, value)); }
    /**
     * These states end the transaction locally. In-progress states such as TPA_SENT,
     * PRE_BALANCE_VERIFIED and the AUTHORIZED ones are absent.
     */
    private static boolean isTerminal(String state) { return "COMPLETED".equals(state) || "CANCELLED".equals(state) || "EXPIRED".equals(state) || "REVIEW".equals(state) || "REFUNDED".equals(state) || "REFUND_REVIEW".equals(state) || "PAYMENT_REVIEW".equals(state); }
    private static String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    /**
     * Adds the text through the class_310 instance's execute, and does nothing while field_1705 is
     * null.
     */
    private static void chat(String value) { var mc = class_310.method_1551(); mc.execute(() -> { if (mc.field_1705 != null) mc.field_1705.method_1743().method_1812(class_2561.method_43470(value)); }); }
    private static void error(String value) { chat("§8[§6Bank§8] §c" + value); }

    /**
     * Returns false when there is no pending transaction or the write fails. onTpaRequired and the
     * payment and refund handlers check this before sending a command. The atomic move falls back
     * to a plain replace where atomic moves are not supported.
     */
    private static synchronized boolean saveJournal() {
        if (pending == null) return false;
        try {
            Files.createDirectories(JOURNAL.getParent());
            Path temp = JOURNAL.resolveSibling(JOURNAL.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(pending), StandardCharsets.UTF_8);
            try { Files.move(temp, JOURNAL, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception ignored) { Files.move(temp, JOURNAL, StandardCopyOption.REPLACE_EXISTING); }
            return true;
        }
        catch (Exception e) {
            error(tr("Impossible de sécuriser le journal bancaire local; paiement bloqué.",
                    "Unable to persist the local bank journal; payment blocked."));
            return false;
        }
    }
    /**
     * A journal that is unreadable or malformed leaves pending null, so the client starts with no
     * transaction.
     */
    private static synchronized void loadJournal() { try { if (Files.exists(JOURNAL)) pending = GSON.fromJson(Files.readString(JOURNAL), Pending.class); } catch (Exception ignored) { pending = null; } }
    /**
     * The poll and scan generations are bumped so every delayed task of the finished transaction
     * exits. Preflight, display and review requests are not touched.
     */
    private static synchronized void clearJournal() { POLL_GENERATION.incrementAndGet(); SCAN_GENERATION.incrementAndGet(); pending = null; scanStage = null; scanTarget = null; scanAcceptAfterMs = 0; recentDepositPayment = null; paymentEvidenceInFlight = ""; lastEvidenceRecoveryKey = ""; try { Files.deleteIfExists(JOURNAL); } catch (Exception ignored) {} }
    /**
     * amount is null when the matched text could not be parsed.
     */
    private record PaymentLine(String player, Double amount) {}
    private record PaymentObservation(String transactionId, String player, double amount, String raw,
                                      long observedAtMs) {}
    /**
     * Fields that the delayed tasks and the chat handler both write are volatile. generation ties
     * the object to REVIEW_SCAN_GENERATION.
     */
    private static final class ReviewBalanceScan {
        final long generation; final String bankerName; final String playerName;
        final java.util.function.BiConsumer<Double, Double> callback;
        final Consumer<String> onError; volatile String stage = "PLAYER";
        volatile String targetName; volatile long deadlineMs; volatile double playerBalance;
        ReviewBalanceScan(long generation, String bankerName, String playerName,
                java.util.function.BiConsumer<Double, Double> callback, Consumer<String> onError) {
            this.generation = generation; this.bankerName = bankerName; this.playerName = playerName;
            this.callback = callback; this.onError = onError; this.targetName = playerName;
        }
    }

    /**
     * Gson writes and reads this class in the journal, so its field names form the stored format.
     * merge maps the backend's own key names onto them.
     */
    private static final class Pending {
        String transactionId = "";
        String challenge = "";
        String type = "";
        String state = "";
        String playerName = "";
        String bankerName = "";
        double grossPokedollar;
        double netPokedollar;
        double lwc;
        long expiresAt;
        long version;
        boolean commandIssued;
        boolean refundCommandIssued;
        boolean tpaIssued;
        boolean selfBanker;
        double refundPokedollar;
        /**
         * Transient, so it is never written to the journal. After a reload, the first scan signal
         * for any stage is not treated as a duplicate.
         */
        transient String activeScanKey = "";
        static Pending from(JsonObject json) { Pending p = new Pending(); p.merge(json); return p; }
        /**
         * Only keys present in the payload overwrite fields. A null challenge keeps the old one,
         * version never goes down, and a refundCommandIssued that is already true is never
         * cleared.
         */
        void merge(JsonObject json) {
            if (json.has("transactionId")) this.transactionId = BankChatScraper.string(json, "transactionId");
            if (json.has("challenge") && !json.get("challenge").isJsonNull()) this.challenge = BankChatScraper.string(json, "challenge");
            if (json.has("type")) this.type = BankChatScraper.string(json, "type");
            if (json.has("state")) this.state = BankChatScraper.string(json, "state");
            if (json.has("player_name")) this.playerName = BankChatScraper.string(json, "player_name");
            if (json.has("banker_name")) this.bankerName = BankChatScraper.string(json, "banker_name");
            if (json.has("amount_p$")) this.grossPokedollar = BankChatScraper.number(json, "amount_p$");
            if (json.has("net_p$")) this.netPokedollar = BankChatScraper.number(json, "net_p$");
            if (json.has("amount_lwc")) this.lwc = BankChatScraper.number(json, "amount_lwc");
            // expiresAt is stored but not read anywhere in this class.
            if (json.has("expiresAt")) this.expiresAt = json.get("expiresAt").getAsLong();
            if (json.has("version") && !json.get("version").isJsonNull()) this.version = Math.max(this.version, json.get("version").getAsLong());
            if (json.has("self_banker")) this.selfBanker = json.get("self_banker").getAsBoolean();
            if (json.has("refund") && json.get("refund").isJsonObject()) {
                JsonObject refund = json.getAsJsonObject("refund");
                if (refund.has("amount_p$") && !refund.get("amount_p$").isJsonNull())
                    this.refundPokedollar = BankChatScraper.number(refund, "amount_p$");
                if (refund.has("commandIssued") && !refund.get("commandIssued").isJsonNull())
                    this.refundCommandIssued = this.refundCommandIssued || refund.get("commandIssued").getAsBoolean();
            }
        }
    }
}
