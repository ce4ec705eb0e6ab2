/*
 * Roughly every 40 client ticks, this code reads the player's inventory cards, keeps one card per
 * template at its highest grade, and reports the set to the card dex backend. It only does this
 * while progression is allowed, a session key exists and no booster opening has happened in the
 * last 15 seconds. A fingerprint built from the sorted cards stops an unchanged set from being
 * sent again, and the fingerprint is stored only after a successful reply. requestPending allows
 * one request at a time, and a generation counter bumped by reset makes replies from before a
 * reset be ignored. On success it refreshes the academy dex and queues action bar messages for
 * seen and grade XP.
 */
package net.velneza.client.carddex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_310;

public final class AcademyInventoryWatcher {
    private static final int SCAN_INTERVAL_TICKS = 40;
    private static final long POST_BOOSTER_GRACE_MS = 15_000L;

    /**
     * Counts down to the next scan; reset sets it to 1 so the first eligible tick scans at once,
     * because the pre-decrement reaches 0.
     */
    private static int ticksUntilScan;
    private static volatile boolean requestPending;
    /**
     * An empty inventory clears this, so the same cards reappearing later are sent again.
     */
    private static volatile String acceptedFingerprint = "";
    private static long lastBoosterActivityMs;
    /**
     * Each request captures this value; reset increments it so late callbacks find a mismatch and
     * leave the new state untouched.
     */
    private static long watcherGeneration;

    private AcademyInventoryWatcher() {
    }

    public static void onClientTick(class_310 client) {
        if (client.field_1724 == null) {
            reset();
            return;
        }
        if (!SessionManager.isProgressionAllowed()) {
            ticksUntilScan = SCAN_INTERVAL_TICKS;
            return;
        }

        long now = System.currentTimeMillis();
        boolean officialScreen = client.field_1755 != null
                && client.field_1755.getClass().getName().endsWith(".BoosterPackScreen");
        // While a booster screen or opening is active, the grace window restarts from this tick
        // and the countdown is refilled.
        if (officialScreen || AcademyBoosterWatcher.isOpeningInProgress(client)) {
            lastBoosterActivityMs = now;
            ticksUntilScan = SCAN_INTERVAL_TICKS;
            return;
        }

        String sessionKey = SessionManager.getSessionKey();
        if (sessionKey == null || sessionKey.isBlank()) {
            ticksUntilScan = SCAN_INTERVAL_TICKS;
            return;
        }
        // Example: activity last seen at 10 000 ms means scanning resumes only once now reaches 25
        // 000 ms; the countdown is not touched here, so it continues where it stood.
        if (now - lastBoosterActivityMs < POST_BOOSTER_GRACE_MS) {
            return;
        }
        // The decrement is skipped while a request is pending, so the countdown pauses until the
        // reply arrives.
        if (requestPending || --ticksUntilScan > 0) {
            return;
        }
        ticksUntilScan = SCAN_INTERVAL_TICKS;

        List<AcademyBoosterWatcher.AcademyCardSnapshot> cards = uniqueCards(client.field_1724.method_31548());
        String fingerprint = fingerprint(cards);
        if (cards.isEmpty()) {
            acceptedFingerprint = "";
            return;
        }
        if (fingerprint.equals(acceptedFingerprint)) {
            return;
        }

        requestPending = true;
        long generation = watcherGeneration;
        // The reply is handled through client.execute, so the static state below is changed on the
        // client thread.
        CardDexNetworkClient.registerAcademySeen(cards, result -> client.execute(() -> {
            if (generation != watcherGeneration) {
                return;
            }
            requestPending = false;
            if (!result.success()) {
                VelneZaDiagnostics.error("[VelneZa|CardDex] Academy inventory sync failed: " + result.error());
                return;
            }
            // Stored only on success, so after a failure the next scan sends the same cards again.
            acceptedFingerprint = fingerprint;
            CardDexNetworkClient.fetchDex("cobblemon_academy", CardDexData::loadFromJsonOnClientThread,
                    error -> VelneZaDiagnostics.error("[VelneZa|CardDex] Inventory refresh failed: " + error));
            if (client.field_1724 == null) {
                return;
            }
            // The seen message needs both new cards and awarded XP.
            if (result.newSeen() > 0 && result.seenXpAwarded() > 0) {
                ActionBarNotificationQueue.enqueue(
                        "carddex:seen:" + fingerprint,
                        "§b✦ §f" + result.newSeen() + " carte(s) vue(s) §7(¼ XP) : §b+" + result.seenXpAwarded() + " XP",
                        "§b✦ §f" + result.newSeen() + " card(s) seen §7(¼ XP): §b+" + result.seenXpAwarded() + " XP");
            }
            if (result.gradeXpAwarded() > 0) {
                // Both milestones give the cumulative +50% text, grade 10 alone the additional
                // +25% text, anything else the grade 8 text.
                boolean grade8 = result.gradeMilestones().contains(8);
                boolean grade10 = result.gradeMilestones().contains(10);
                String fr = grade8 && grade10
                        ? "§6✦ §fNote 10 enregistrée §7· Bonus cumulé §e+50 % §7: §b+"
                        : grade10
                                ? "§6✦ §fPalier Note 10 §7· Bonus supplémentaire §e+25 % §7: §b+"
                                : "§6✦ §fNote 8 enregistrée §7· Bonus §e+25 % §7: §b+";
                String en = grade8 && grade10
                        ? "§6✦ §fGrade 10 recorded §7· Cumulative bonus §e+50% §7: §b+"
                        : grade10
                                ? "§6✦ §fGrade 10 milestone §7· Additional bonus §e+25% §7: §b+"
                                : "§6✦ §fGrade 8 recorded §7· Bonus §e+25% §7: §b+";
                // The deduplication key includes the milestone list, so the same card set reaching
                // a new milestone is not merged with an earlier message.
                ActionBarNotificationQueue.enqueue(
                        "carddex:grade:" + fingerprint + ":" + result.gradeMilestones(),
                        fr + result.gradeXpAwarded() + " XP",
                        en + result.gradeXpAwarded() + " XP");
            }
        }));
    }

    /**
     * Ties in grade keep the earlier slot. Example: slots holding A grade 7, B grade 9, A grade 9
     * give A at 9 and B at 9. The result is sorted by template id so the fingerprint does not
     * depend on slot order.
     */
    private static List<AcademyBoosterWatcher.AcademyCardSnapshot> uniqueCards(class_1661 inventory) {
        Map<String, AcademyBoosterWatcher.AcademyCardSnapshot> unique = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            AcademyBoosterWatcher.AcademyCardSnapshot card = AcademyBoosterWatcher.readAcademyCard(stack);
            if (card == null) {
                continue;
            }
            AcademyBoosterWatcher.AcademyCardSnapshot previous = unique.get(card.templateId());
            if (previous == null || card.grade() > previous.grade()) {
                unique.put(card.templateId(), card);
            }
        }
        List<AcademyBoosterWatcher.AcademyCardSnapshot> result = new ArrayList<>(unique.values());
        result.sort(Comparator.comparing(AcademyBoosterWatcher.AcademyCardSnapshot::templateId));
        return result;
    }

    /**
     * Each card adds templateId, '@', grade and ';', so a grade change on any template changes the
     * fingerprint.
     */
    private static String fingerprint(List<AcademyBoosterWatcher.AcademyCardSnapshot> cards) {
        StringBuilder value = new StringBuilder();
        for (AcademyBoosterWatcher.AcademyCardSnapshot card : cards) {
            value.append(card.templateId()).append('@').append(card.grade()).append(';');
        }
        return value.toString();
    }

    public static void reset() {
        watcherGeneration++;
        ticksUntilScan = 1;
        requestPending = false;
        acceptedFingerprint = "";
        lastBoosterActivityMs = 0;
    }
}
