/*
 * Tracks Academy booster openings from client ticks and turns the card stacks gained during an
 * opening into a queued receipt sent through CardDexNetworkClient. onClientTick starts a receipt
 * when a screen whose class name ends in .BoosterPackScreen appears and records a baseline of card
 * counts in observed. On each later tick it appends per-key count gains to pending, up to five
 * cards. Once the screen has stayed closed for SETTLE_TICKS ticks, a drop in the
 * academy:booster_pack count queues the receipt; otherwise the receipt stays open as a partial
 * opening. processSubmissionQueue sends at most one entry per tick for the current player, and
 * handleSubmissionResult, reached through client.execute, removes that entry or schedules a
 * backoff retry.
 */
package net.velneza.client.carddex;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.session.OfficialServerPolicy;
import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Captures newly received Cobblemon Academy card snapshots while a booster is opening.
 *
 * <p>The watcher observes card stacks in the inventory directly and records every positive
 * change in card counts since the receipt was created, up to the booster's card limit.</p>
 */
public final class AcademyBoosterWatcher {
    /**
     * Ticks to wait after the booster screen closes before deciding whether the opening finished;
     * seeing the screen again restores this count, so a brief close does not end the receipt.
     */
    private static final int SETTLE_TICKS = 12;
    /**
     * Upper bound on pending cards per receipt; gains beyond five are not recorded.
     */
    private static final int MAX_CARDS = 5;
    /**
     * 8 minutes 45 seconds, that is 525,000 ms after openedAtMs; a submission past this age that
     * is not in flight is dropped instead of retried.
     */
    private static final long MAX_SUBMISSION_AGE_MS = 8L * 60_000L + 45_000L;

    /**
     * Card identity read from an academy:card stack; templateId is icon|rarity, and key() adds the
     * grade so graded copies of one template count separately, e.g. a grade 7 and a grade 9 copy
     * give two keys.
     */
    public record AcademyCardSnapshot(String templateId, String icon, String rarity, int grade) {
        String key() { return templateId + "|" + grade; }
    }

    /**
     * Delay after a failed attempt, indexed by attempts - 1; from the sixth failure on, the last
     * value of 30 s repeats until expiry.
     */
    private static final long[] RETRY_BACKOFF_MS = {1_000L, 2_000L, 5_000L, 10_000L, 20_000L, 30_000L};

    /**
     * watching is true while a receipt collects cards; partialOpening keeps receiptId, openedAtMs,
     * observed and pending after the screen closed without a booster being consumed, so seeing the
     * screen again continues the same receipt.
     */
    private static boolean watching;
    private static boolean partialOpening;
    private static int settleTicks;
    private static int initialBoosterCount;
    private static long openedAtMs;
    private static String receiptId = "";
    /**
     * observed holds the highest count seen per card key since the receipt began; pending holds
     * the cards credited to this opening, in the order the gains were found.
     */
    private static final Map<String, Integer> observed = new HashMap<>();
    private static final List<AcademyCardSnapshot> pending = new ArrayList<>();

    /**
     * One receipt waiting to be sent; generation is a per-entry sequence number used with
     * receiptId to match a network result to the entry that issued it, and cards is copied so
     * later clears of pending leave it intact.
     */
    private static final class PendingSubmission {
        final long generation;
        final String playerUuid;
        final String receiptId;
        final long openedAtMs;
        final List<AcademyCardSnapshot> cards;
        int attempts;
        /**
         * nextAttemptAtMs starts at zero, so the first send happens on the first eligible tick;
         * inFlight blocks both resending and expiry while a request is outstanding.
         */
        long nextAttemptAtMs;
        boolean inFlight;

        PendingSubmission(long generation, String playerUuid, String receiptId,
                          long openedAtMs, List<AcademyCardSnapshot> cards) {
            this.generation = generation;
            this.playerUuid = playerUuid;
            this.receiptId = receiptId;
            this.openedAtMs = openedAtMs;
            this.cards = List.copyOf(cards);
        }

        long expiresAtMs() {
            return openedAtMs + MAX_SUBMISSION_AGE_MS;
        }
    }

    /**
     * FIFO of receipts; entries belonging to another player UUID stay queued and are sent only
     * when that player is current again, unless they expire first.
     */
    private static final Deque<PendingSubmission> submissionQueue = new ArrayDeque<>();
    private static long submissionSequence;
    private static boolean reflectionUnavailableLogged;

    private AcademyBoosterWatcher() {}

    /**
     * Without a player or an official connection, any opening in progress is discarded but queued
     * submissions are kept; the queue is serviced only after both checks pass.
     */
    public static void onClientTick(class_310 client) {
        if (client.field_1724 == null) {
            resetOpeningState();
            return;
        }

        if (!OfficialServerPolicy.isOfficialConnection(client)) {
            resetOpeningState();
            return;
        }

        final long now = System.currentTimeMillis();
        // The queue is serviced before the opening logic so retries progress even when no booster
        // is being watched.
        processSubmissionQueue(client, now);

        final boolean officialScreen = client.field_1755 != null
                && client.field_1755.getClass().getName().endsWith(".BoosterPackScreen");
        // A partial opening older than ten minutes is abandoned, which also drops the cards it
        // collected.
        if (partialOpening && now - openedAtMs > 10L * 60_000L) resetOpeningState();

        // On the tick the screen first appears only the baseline is taken and no gains are
        // captured; a continuing partial opening keeps its old baseline and pending cards, so
        // cards gained while the screen was closed still count.
        if (!watching && officialScreen) {
            watching = true;
            settleTicks = SETTLE_TICKS;
            if (!partialOpening) {
                openedAtMs = System.currentTimeMillis();
                // The receipt id joins the dash-free player UUID, the opening time and eight
                // characters of a random UUID, so two openings in the same millisecond still
                // differ.
                receiptId = "academy:" + client.field_1724.method_5845().replace("-", "")
                        + ":" + openedAtMs + ":" + UUID.randomUUID().toString().substring(0, 8);
                initialBoosterCount = countAcademyBoosters(client.field_1724.method_31548());
                observed.clear();
                observed.putAll(snapshotCounts(client.field_1724.method_31548()));
                pending.clear();
            }
            return;
        }

        if (!watching) {
            return;
        }
        capturePositiveDeltas(client.field_1724.method_31548());

        if (officialScreen) {
            settleTicks = SETTLE_TICKS;
            return;
        }
        // Counts down only while the screen is closed; with SETTLE_TICKS at 12 the decision comes
        // on the twelfth closed tick, and gains are still captured on each of those ticks.
        if (--settleTicks > 0) return;

        // The opening counts as complete only if fewer academy:booster_pack items remain than at
        // the start, e.g. 3 at the start and 2 now.
        final boolean openingCompleted = countAcademyBoosters(client.field_1724.method_31548()) < initialBoosterCount;
        if (!openingCompleted) {
            // No booster was consumed yet: keep the receipt open as a partial opening.
            watching = false;
            partialOpening = true;
            settleTicks = 0;
            return;
        }
        // Enqueue before the reset, because the reset clears the pending and receiptId values that
        // enqueueSubmission reads; the queue is then serviced at once instead of on the next tick.
        enqueueSubmission(client);
        resetOpeningState();
        processSubmissionQueue(client, now);
    }

    /**
     * Compares current per-key stacks with observed: a key going from 1 to 3 copies appends two
     * snapshots from that key's list, until pending holds MAX_CARDS. observed is raised with
     * Math::max and never lowered, so a count that drops and comes back is not counted again as a
     * gain.
     */
    private static void capturePositiveDeltas(class_1661 inventory) {
        final Map<String, List<AcademyCardSnapshot>> current = snapshotCards(inventory);
        final Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, List<AcademyCardSnapshot>> entry : current.entrySet()) {
            final int currentCount = entry.getValue().size();
            final int oldCount = observed.getOrDefault(entry.getKey(), 0);
            final int gained = Math.max(0, currentCount - oldCount);
            for (int index = 0; index < gained && pending.size() < MAX_CARDS; index++) {
                pending.add(entry.getValue().get(Math.min(index, currentCount - 1)));
            }
            counts.put(entry.getKey(), currentCount);
        }
        counts.forEach((key, count) -> observed.merge(key, count, Math::max));
    }

    private static void enqueueSubmission(class_310 client) {
        // Nothing is queued for an opening that gained no cards or has no receipt id, and a
        // receipt id that is already queued is not added twice.
        if (client.field_1724 == null || pending.isEmpty() || receiptId.isBlank()) return;
        final String playerUuid = normalizeUuid(client.field_1724.method_5845());
        final boolean alreadyQueued = submissionQueue.stream().anyMatch(value -> value.receiptId.equals(receiptId));
        if (alreadyQueued) return;
        submissionQueue.addLast(new PendingSubmission(++submissionSequence, playerUuid, receiptId, openedAtMs, pending));
    }

    /**
     * Runs only when SessionManager allows progression. It first drops expired entries that are
     * not in flight, telling the player only if the entry was theirs. It then sends the first
     * entry for the current player if that entry is not in flight, its nextAttemptAtMs has passed
     * and a session key exists. inFlight is set before the call, so later ticks cannot send the
     * same entry again while the request is pending.
     */
    private static void processSubmissionQueue(class_310 client, long now) {
        if (!SessionManager.isProgressionAllowed()) return;
        final String currentUuid = client.field_1724 == null
                ? ""
                : normalizeUuid(client.field_1724.method_5845());
        final Iterator<PendingSubmission> iterator = submissionQueue.iterator();
        while (iterator.hasNext()) {
            final PendingSubmission submission = iterator.next();
            if (!submission.inFlight && now >= submission.expiresAtMs()) {
                iterator.remove();
                if (submission.playerUuid.equals(currentUuid)) {
                    notifyTerminalFailure(client, "receipt_retry_expired");
                }
            }
        }

        final PendingSubmission submission = submissionQueue.stream()
                .filter(value -> value.playerUuid.equals(currentUuid))
                .findFirst()
                .orElse(null);
        if (submission == null || submission.inFlight || now < submission.nextAttemptAtMs) return;
        final String sessionKey = SessionManager.getSessionKey();
        if (sessionKey == null || sessionKey.isBlank()) return;

        submission.inFlight = true;
        submission.attempts++;
        // The callback hands the result to client.execute, so handleSubmissionResult runs through
        // the client's executor rather than inside the network callback.
        CardDexNetworkClient.registerAcademyBooster(
                submission.receiptId,
                submission.openedAtMs,
                submission.cards,
                result -> client.execute(() -> handleSubmissionResult(client, submission, result))
        );
    }

    /**
     * Finds the submission again by generation and receipt id and ignores the result if the entry
     * was removed meanwhile. On success it removes the entry and, for the current player,
     * refreshes the academy dex and queues a French and English action bar summary keyed by
     * receipt id. A terminal error or expiry removes the entry and notifies the player; any other
     * failure leaves it queued with a backoff delay.
     */
    private static void handleSubmissionResult(class_310 client,
                                               PendingSubmission submission,
                                               CardDexNetworkClient.BoosterResult result) {
        final PendingSubmission current = submissionQueue.stream()
                .filter(value -> value.generation == submission.generation && value.receiptId.equals(submission.receiptId))
                .findFirst()
                .orElse(null);
        if (current == null) return;
        current.inFlight = false;

        if (result.success()) {
            submissionQueue.remove(current);
            if (isCurrentPlayer(client, current.playerUuid)) {
                CardDexNetworkClient.fetchDex("cobblemon_academy", CardDexData::loadFromJsonOnClientThread, error ->
                        VelneZaDiagnostics.error("[VelneZa|CardDex] Academy refresh failed: " + error)
                );
                ActionBarNotificationQueue.enqueue(
                        "carddex:booster:" + current.receiptId,
                        "§6✦ §aBooster Academy enregistré : §f" + result.registered()
                                + " cartes§7, §e" + result.discoveries() + " nouvelles§7, §b+"
                                + result.xpAwarded() + " XP",
                        "§6✦ §aAcademy booster registered: §f" + result.registered()
                                + " cards§7, §e" + result.discoveries() + " new§7, §b+"
                                + result.xpAwarded() + " XP"
                );
            }
            return;
        }

        final long now = System.currentTimeMillis();
        if (isTerminalError(result.error()) || now >= current.expiresAtMs()) {
            submissionQueue.remove(current);
            if (isCurrentPlayer(client, current.playerUuid)) {
                notifyTerminalFailure(client, result.error());
            }
            return;
        }
        // Example: after the third attempt fails, index 2 gives 5,000 ms; after the ninth, the
        // index is capped at 5, giving 30,000 ms. The next try is clamped to the expiry time so it
        // never lands later.
        final long delay = RETRY_BACKOFF_MS[Math.min(current.attempts - 1, RETRY_BACKOFF_MS.length - 1)];
        current.nextAttemptAtMs = Math.min(now + delay, current.expiresAtMs());
        VelneZaDiagnostics.error("[VelneZa|CardDex] Academy receipt " + current.receiptId
                + " attempt " + current.attempts + " failed; retry in " + delay + "ms: " + result.error());
    }

    /**
     * Matching is a case-insensitive substring search; a null error becomes "null" and is treated
     * as retryable.
     */
    private static boolean isTerminalError(String error) {
        final String value = String.valueOf(error).toLowerCase(Locale.ROOT);
        return value.contains("invalid_receipt")
                || value.contains("invalid_booster")
                || value.contains("unsupported_booster")
                || value.contains("not_in_catalog");
    }

    /**
     * Shown with the second argument true, in English or French as CardDexData.isEnglish chooses,
     * followed by the raw error text.
     */
    private static void notifyTerminalFailure(class_310 client, String error) {
        if (client.field_1724 == null) return;
        final boolean en = CardDexData.isEnglish();
        client.field_1724.method_7353(class_2561.method_43470("§c[CardDex] §7"
                + (en
                ? "The Academy booster could not be registered after secure retries: "
                : "Le booster Academy n'a pas pu être enregistré après les tentatives sécurisées : ")
                + error), true);
    }

    private static boolean isCurrentPlayer(class_310 client, String uuid) {
        return client.field_1724 != null
                && normalizeUuid(client.field_1724.method_5845()).equals(uuid);
    }

    /**
     * UUIDs are compared without dashes and in lower case, so both spellings of one id match; null
     * becomes an empty string.
     */
    private static String normalizeUuid(String value) {
        return value == null ? "" : value.replace("-", "").toLowerCase(Locale.ROOT);
    }

    private static Map<String, Integer> snapshotCounts(class_1661 inventory) {
        final Map<String, Integer> counts = new HashMap<>();
        snapshotCards(inventory).forEach((key, cards) -> counts.put(key, cards.size()));
        return counts;
    }

    /**
     * Sums stack sizes, so a stack of 3 boosters counts as 3.
     */
    private static int countAcademyBoosters(class_1661 inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            final class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960()
                    && "academy:booster_pack".equals(class_7923.field_41178.method_10221(stack.method_7909()).toString())) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Groups snapshots by key in slot order, one snapshot per slot holding a card, so card counts
     * are slots and not stack sizes.
     */
    private static Map<String, List<AcademyCardSnapshot>> snapshotCards(class_1661 inventory) {
        final Map<String, List<AcademyCardSnapshot>> cards = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            final AcademyCardSnapshot card = readAcademyCard(inventory.method_5438(slot));
            if (card != null) cards.computeIfAbsent(card.key(), ignored -> new ArrayList<>()).add(card);
        }
        return cards;
    }

    /**
     * Returns null for empty or non-card stacks, for an empty Optional, and whenever reflection on
     * CardItem.get fails; only the first failure is logged, since the flag is never cleared.
     */
    public static AcademyCardSnapshot readAcademyCard(class_1799 stack) {
        if (stack == null || stack.method_7960()
                || !"academy:card".equals(class_7923.field_41178.method_10221(stack.method_7909()).toString())) {
            return null;
        }
        try {
            final Class<?> cardItem = Class.forName("abeshutt.staracademy.item.CardItem");
            final Method get = cardItem.getMethod("get", class_1799.class);
            final Object optionalValue = get.invoke(null, stack);
            if (!(optionalValue instanceof Optional<?> optional) || optional.isEmpty()) return null;
            final Object data = optional.get();
            final String icon = String.valueOf(data.getClass().getMethod("getIcon").invoke(data)).trim().toLowerCase();
            final Object rarityValue = data.getClass().getMethod("getRarity").invoke(data);
            String rarity;
            try {
                // Rarity uses getId() when it exists and otherwise the value's string form; it is
                // then trimmed and lower-cased.
                rarity = String.valueOf(rarityValue.getClass().getMethod("getId").invoke(rarityValue));
            } catch (ReflectiveOperationException ignored) {
                rarity = String.valueOf(rarityValue);
            }
            rarity = rarity.trim().toLowerCase(Locale.ROOT);
            final int dataGrade = reflectedGrade(data);
            // The grade is the larger of the reflected value and the value parsed from lore or
            // tooltip, each 0 when absent.
            final int grade = Math.max(dataGrade, visibleGrade(stack));
            if (icon.isBlank() || rarity.isBlank()) return null;
            return new AcademyCardSnapshot(icon + "|" + rarity, icon, rarity, grade);
        } catch (Throwable error) {
            if (!reflectionUnavailableLogged) {
                reflectionUnavailableLogged = true;
                VelneZaDiagnostics.error(
                        "[VelneZa|CardDex] Academy card adapter unavailable: " + error.getMessage()
                );
            }
            return null;
        }
    }

    private static int normalizeGrade(int grade) {
        // Out-of-range grades become 0 rather than being clamped, e.g. 12 gives 0.
        return grade >= 0 && grade <= 10 ? grade : 0;
    }

    /**
     * Tries getGrade and then grade; the first accessor that returns a Number wins.
     */
    private static int reflectedGrade(Object data) {
        for (String methodName : List.of("getGrade", "grade")) {
            try {
                final Object value = data.getClass().getMethod(methodName).invoke(data);
                if (value instanceof Number number) return normalizeGrade(number.intValue());
            } catch (ReflectiveOperationException ignored) {
                // Try the next known accessor.
            }
        }
        return 0;
    }

    /**
     * Reads the highest grade line shown in the stack's lore component or in its client tooltip.
     */
    private static int visibleGrade(class_1799 stack) {
        int best = 0;
        try {
            final class_9290 lore = stack.method_57824(class_9334.field_49632);
            if (lore != null) best = Math.max(best, visibleGrade(lore.comp_2400()));
        } catch (Throwable ignored) {
            // Lore is optional; ignore any failure reading it.
        }
        try {
            // The tooltip needs both field_1687 and field_1724; without them only the lore is
            // consulted.
            final class_310 client = class_310.method_1551();
            if (client != null && client.field_1687 != null && client.field_1724 != null) {
                final List<class_2561> tooltip = stack.method_7950(
                        class_1792.class_9635.method_59528(client.field_1687),
                        client.field_1724,
                        class_1836.field_41070
                );
                best = Math.max(best, visibleGrade(tooltip));
            }
        } catch (Throwable ignored) {
            // The tooltip is optional; ignore any failure building it.
        }
        return best;
    }

    /**
     * Matches a whole line such as "Grade: 8", "note 7,0" or "Grade 10 / 10", case-insensitively,
     * with an ASCII or full-width colon; the captured group is 0 to 10.
     */
    private static final Pattern VISIBLE_GRADE = Pattern.compile(
            "(?iu)^\\s*(?:note|grade)\\s*[:：]?\\s*(10|[0-9])(?:[.,]0+)?(?:\\s*/\\s*10)?\\s*$"
    );

    static int visibleGrade(Iterable<class_2561> lines) {
        int best = 0;
        if (lines == null) return best;
        for (class_2561 line : lines) {
            if (line == null) continue;
            // Formatting codes are stripped first so colored lines still match the pattern.
            final String plain = line.getString().replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
            final Matcher matcher = VISIBLE_GRADE.matcher(plain);
            if (!matcher.matches()) continue;
            try {
                best = Math.max(best, normalizeGrade(Integer.parseInt(matcher.group(1))));
            } catch (NumberFormatException ignored) {
                // The regex already verifies the range; this guard remains for defensive decoding.
            }
        }
        return best;
    }

    public static boolean isWatching() { return watching; }
    /**
     * This form also counts queued submissions of any player; the overload below counts only those
     * of the current player.
     */
    public static boolean isOpeningInProgress() { return watching || partialOpening || !submissionQueue.isEmpty(); }
    public static boolean isOpeningInProgress(class_310 client) {
        if (watching || partialOpening) return true;
        if (client == null || client.field_1724 == null) return false;
        final String uuid = normalizeUuid(client.field_1724.method_5845());
        return submissionQueue.stream().anyMatch(value -> value.playerUuid.equals(uuid));
    }

    public static void reset() { resetOpeningState(); }

    private static void resetOpeningState() {
        watching = false;
        partialOpening = false;
        settleTicks = 0;
        initialBoosterCount = 0;
        openedAtMs = 0L;
        receiptId = "";
        observed.clear();
        pending.clear();
    }
}
