/*
 * Polls the backend for a pending ephemeral bonus grant, shows it to the player, and acknowledges
 * it so the server stops reporting it. tick drives both paths: it first sends at most one queued
 * acknowledgement, then, when a poll is due and nothing blocks the display, asks for the pending
 * grant. Daily grants become an action-bar notice, a chat line and a sound, and are acknowledged
 * at once. Other grants open a reward screen and are acknowledged only once onRewardViewed is
 * called with their id. ACKS and VIEWED_LOCALLY together keep a grant from being shown twice while
 * its acknowledgement is still failing or in flight.
 */
package net.velneza.client.quest;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class EphemeralBonusTracker {

    private EphemeralBonusTracker() {}

    /**
     * Delay after each poll reply before the next poll. checkNow, onRewardViewed, a successful
     * acknowledgement or a blocked display reset the timer to zero, so the next eligible tick
     * polls.
     */
    private static final long POLL_INTERVAL_MS = 30_000;

    private static boolean pendingFetchInFlight;
    private static boolean ackInFlight;
    private static long nextPendingFetchAtMs;
    private static int ticks;
    /**
     * Maps grant ids awaiting acknowledgement to the earliest monotonic time they may be sent. 0
     * means immediately, and a failed send pushes the time five seconds out.
     */
    private static final Map<String, Long> ACKS = new ConcurrentHashMap<>();
    /**
     * Holds grants already shown here. A poll that still reports one of them only re-queues its
     * acknowledgement and does not show it again.
     */
    private static final Set<String> VIEWED_LOCALLY = ConcurrentHashMap.newKeySet();

    public static void tick(class_310 client) {
        // Only every fifth call does any work.
        if (++ticks % 5 != 0) return;
        if (client == null || client.field_1724 == null || !SessionManager.isValidated()) return;
        long now = VelneZaTime.monotonicMillis();
        dispatchAck(now);
        // Acknowledgements go out even while a screen is open or a battle runs; only the poll
        // waits.
        if (now < nextPendingFetchAtMs || pendingFetchInFlight || client.field_1755 != null || inCobblemonBattle(client)) return;
        pendingFetchInFlight = true;
        EphemeralBonusApi.fetchPending(json -> {
            pendingFetchInFlight = false;
            nextPendingFetchAtMs = VelneZaTime.monotonicMillis() + POLL_INTERVAL_MS;
            if (!success(json) || !bool(json, "pending")) return;
            String grantId = string(json, "grant_id", "");
            if (grantId.isBlank()) return;
            if (VIEWED_LOCALLY.contains(grantId)) {
                queueAck(grantId);
                return;
            }
            class_310 current = class_310.method_1551();
            // The conditions are checked again because the reply arrives after the poll was sent.
            // If a screen has opened or a battle has started since then, the next tick polls again
            // instead of waiting 30 seconds.
            if (current.field_1724 == null || current.field_1755 != null || inCobblemonBattle(current)) {
                nextPendingFetchAtMs = 0;
                return;
            }
            if ("daily".equals(string(json, "period_type", ""))) {
                showDailyBonus(json);
                VIEWED_LOCALLY.add(grantId);
                queueAck(grantId);
            } else {
                current.method_1507(new EphemeralBonusRewardScreen(json, null));
            }
        });
    }

    /**
     * Clears only the in-flight flags and the poll timer, so a callback lost with the connection
     * cannot block polling or acknowledgements forever. Queued acknowledgements and viewed grants
     * are kept.
     */
    public static void onConnectionReset() {
        pendingFetchInFlight = false;
        ackInFlight = false;
        nextPendingFetchAtMs = 0;
    }

    public static void checkNow() { nextPendingFetchAtMs = 0; }

    public static void onRewardViewed(String grantId) {
        if (grantId == null || grantId.isBlank()) return;
        VIEWED_LOCALLY.add(grantId);
        queueAck(grantId);
        nextPendingFetchAtMs = 0;
    }

    private static void showDailyBonus(JsonObject json) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        String grantId = string(json, "grant_id", "");
        int generalXp = integer(json, "xp_awarded", 0);
        int proXp = integer(json, "expertise_xp_awarded", 0);
        ActionBarNotificationQueue.enqueue("ephemeral-bonus:daily:" + grantId,
            "§b✦ §a+" + generalXp + " XP Général §7+ §a+" + proXp + " XP Dresseur Pro §7· §fBonus Daily 4/4",
            "§b✦ §a+" + generalXp + " General XP §7+ §a+" + proXp + " Pro Trainer XP §7· §fDaily Bonus 4/4");
        client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
            ? "§d§l[Onyx Quest] §aAll Daily quests completed! §f+" + generalXp + " General XP §7+ §f" + proXp + " Pro Trainer XP"
            : "§d§l[Onyx Quest] §aToutes les quêtes Daily sont terminées ! §f+" + generalXp + " XP Général §7+ §f" + proXp + " XP Dresseur Pro"), false);
        client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);
        // QuestManager is keyed by the UUID in lower case without dashes, so 123E4567-E89B-…
        // becomes 123e4567e89b….
        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        QuestManager.refreshAfterEphemeralEvent(uuid);
    }

    private static void queueAck(String grantId) {
        // putIfAbsent keeps a pending retry time instead of resetting it to 0.
        ACKS.putIfAbsent(grantId, 0L);
    }

    private static void dispatchAck(long now) {
        if (ackInFlight || ACKS.isEmpty()) return;
        // Takes the first due entry in map iteration order; at most one acknowledgement is in
        // flight at a time.
        String grantId = ACKS.entrySet().stream().filter(e -> e.getValue() <= now).map(Map.Entry::getKey).findFirst().orElse(null);
        if (grantId == null) return;
        ackInFlight = true;
        EphemeralBonusApi.acknowledge(grantId, json -> {
            ackInFlight = false;
            // A 404 counts as acknowledged; other failures are retried after five seconds.
            if (success(json) || integer(json, "http_status", 0) == 404) {
                ACKS.remove(grantId);
                VIEWED_LOCALLY.remove(grantId);
                // A fresh poll follows, so the server's next pending grant appears without waiting
                // out the interval.
                nextPendingFetchAtMs = 0;
            } else {
                ACKS.put(grantId, VelneZaTime.monotonicMillis() + 5_000);
            }
        });
    }

    private static boolean inCobblemonBattle(class_310 client) {
        return client.field_1724 != null && PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_5477().getString());
    }
    private static boolean success(JsonObject json) { return json != null && json.has("success") && json.get("success").getAsBoolean(); }
    /**
     * A missing or mistyped field yields the fallback instead of throwing.
     */
    private static boolean bool(JsonObject json, String key) { try { return json != null && json.has(key) && json.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }
    private static String string(JsonObject json, String key, String fallback) { try { return json != null && json.has(key) ? json.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; } }
    private static int integer(JsonObject json, String key, int fallback) { try { return json != null && json.has(key) ? json.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
}
