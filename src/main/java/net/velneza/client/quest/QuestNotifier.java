/*
 * Builds quest messages in French, or in English when LanguageUtil.isEnglish is true, and shows
 * them in chat, through the action bar queue and, on completion, as a title with a sound. Every
 * public notify method wraps its output in a callback and passes it to dispatchWhenPlayerReady,
 * which records the UUID of the player the message is for and hands the callback to the client
 * thread. There it runs at once if that player and a world are present. Otherwise it waits in
 * PENDING, and the end-of-tick handler retries it each tick until it runs or its 30-second
 * deadline passes.
 */
package net.velneza.client.quest;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Sends in-game notifications (chat, action bar and title) when quests are updated.
 */
public class QuestNotifier {

    private static final String PREFIX = "§d[Onyx Quest] ";
    /**
     * Added to VelneZaTime.monotonicMillis() when a notification is created; once that deadline
     * passes, the notification is dropped without being shown.
     */
    private static final long TRANSITION_QUEUE_TTL_MS = 30_000L;

    private record PendingNotification(
            String playerUuid,
            long expiresAtMs,
            Consumer<class_310> action
    ) {}

    /**
     * Thread-safe FIFO of notifications waiting for the right player; deliverOrQueue and
     * flushPending add entries, and only flushPending removes them.
     */
    private static final ConcurrentLinkedQueue<PendingNotification> PENDING =
            new ConcurrentLinkedQueue<>();

    static {
        // Registering in the static initializer installs the flush handler as soon as the class is
        // first used, which is before any notification can be queued.
        ClientTickEvents.END_CLIENT_TICK.register(QuestNotifier::flushPending);
    }

    /**
     * The target UUID comes from the session, falling back to the current player's UUID; with no
     * session UUID and no player, the notification is discarded instead of queued.
     */
    private static void dispatchWhenPlayerReady(Consumer<class_310> action) {
        class_310 client = class_310.method_1551();
        String expected = SessionManager.getAuthenticatedPlayerUuid();
        if ((expected == null || expected.isBlank())
                && client.field_1724 != null) {
            expected = client.field_1724.method_5845();
        }
        expected = normalizeUuid(expected);
        if (expected.isBlank() && client.field_1724 == null) return;

        PendingNotification pending = new PendingNotification(
                expected,
                VelneZaTime.monotonicMillis() + TRANSITION_QUEUE_TTL_MS,
                action
        );
        // Delivery and queueing run on the client thread via execute, so player and world fields
        // are read there even when a notify method is called from another thread.
        client.execute(() -> deliverOrQueue(client, pending));
    }

    private static void deliverOrQueue(class_310 client, PendingNotification pending) {
        if (readyFor(client, pending.playerUuid())) {
            pending.action().accept(client);
        } else if (VelneZaTime.monotonicMillis() < pending.expiresAtMs()) {
            PENDING.offer(pending);
        }
    }

    private static void flushPending(class_310 client) {
        // The size is read once, so entries re-offered during this pass wait for the next tick
        // instead of looping forever; now is also fixed for the whole pass.
        int available = PENDING.size();
        long now = VelneZaTime.monotonicMillis();
        for (int i = 0; i < available; i++) {
            PendingNotification pending = PENDING.poll();
            if (pending == null) break;
            if (now >= pending.expiresAtMs()) continue;
            if (readyFor(client, pending.playerUuid())) {
                pending.action().accept(client);
            } else {
                PENDING.offer(pending);
            }
        }
    }

    private static boolean readyFor(class_310 client, String expectedUuid) {
        // Ready means a player and a world both exist; a blank expected UUID accepts any player,
        // and otherwise the normalized UUIDs must match, so a message for one account is held back
        // while another is logged in.
        if (client == null || client.field_1724 == null || client.field_1687 == null) return false;
        return expectedUuid == null || expectedUuid.isBlank() ||
                expectedUuid.equals(normalizeUuid(client.field_1724.method_5845()));
    }

    /**
     * Strips hyphens, trims and lowercases, e.g. "AB12-CD" becomes "ab12cd"; null becomes the
     * empty string.
     */
    private static String normalizeUuid(String value) {
        return value == null ? "" : value.replace("-", "").trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Chat tag for a quest type; the three ephemeral types take their colour from
     * EphemeralQuestPalette, and an unknown type is shown as given, in grey brackets.
     */
    private static String getQuestTypeDisplay(String type) {
        boolean isEn = LanguageUtil.isEnglish();
        if (type == null) return isEn ? "§7[Quest] " : "§7[Quête] ";
        return switch (type.toLowerCase()) {
            case "main" -> isEn ? "§6§l[Main] " : "§6§l[Principal] ";
            case "secondary" -> isEn ? "§b[Secondary] " : "§b[Secondaire] ";
            case "daily" -> EphemeralQuestPalette.chatColor(type) + (isEn ? "[Daily] " : "[Journalier] ");
            case "weekly" -> EphemeralQuestPalette.chatColor(type) + (isEn ? "[Weekly] " : "[Hebdo] ");
            case "monthly" -> EphemeralQuestPalette.chatColor(type) + (isEn ? "[Monthly] " : "[Mensuel] ");
            default -> "§7[" + type + "] ";
        };
    }

    /**
     * Notify a new quest.
     */
    public static void notifyStart(String questName, String questType) {
        dispatchWhenPlayerReady(client -> {
            boolean isEn = LanguageUtil.isEnglish();
            String typePrefix = getQuestTypeDisplay(questType);
            String text = isEn ? "New quest: " : "Nouvelle quête: ";
            class_2561 message = class_2561.method_43470(PREFIX + typePrefix + "§7" + text + "§f" + questName);
            client.field_1724.method_7353(message, false);
        });
    }

    /**
     * Notify quest progress update.
     */
    public static void notifyProgress(String questName, String questType, int current, int goal) {
        // The quest name doubles as the id in the action bar key.
        notifyProgress(questName, questName, questType, current, goal);
    }

    public static void notifyProgress(
            String questId,
            String questName,
            String questType,
            int current,
            int goal
    ) {
        // Chat gets the text in the current language, while the action bar queue receives both
        // French and English texts plus a key built from the quest id and current count.
        dispatchWhenPlayerReady(client -> {
            boolean isEn = LanguageUtil.isEnglish();
            String typePrefix = getQuestTypeDisplay(questType);
            String text = isEn ? "Objective updated: " : "Objectif mis à jour: ";
            class_2561 message = class_2561.method_43470(PREFIX + typePrefix + "§7" + text + "§f" + questName
                    + " §8(§e" + current + "/" + goal + "§8)");
            client.field_1724.method_7353(message, false);
            ActionBarNotificationQueue.enqueue(
                    "quest:progress:" + questId + ":" + current,
                    "§d✦ §fQuête mise à jour §7· §f" + questName
                            + " §8(§e" + current + "/" + goal + "§8)",
                    "§d✦ §fQuest updated §7· §f" + questName
                            + " §8(§e" + current + "/" + goal + "§8)"
            );
        });
    }

    public static void notifyProgressSummary(String key, String frenchSummary, String englishSummary) {
        // The chat line uses the language chosen at delivery time; the action bar key is the
        // caller's key behind a fixed prefix.
        dispatchWhenPlayerReady(client -> {
            boolean isEn = LanguageUtil.isEnglish();
            String summary = isEn ? englishSummary : frenchSummary;
            client.field_1724.method_7353(class_2561.method_43470(PREFIX + "§9[Temps] §f" + summary), false);
            ActionBarNotificationQueue.enqueue(
                    "quest:progress-summary:" + key,
                    "§d✦ §f" + frenchSummary,
                    "§d✦ §f" + englishSummary
            );
        });
    }

    /**
     * Notify quest step update.
     */
    public static void notifySetStep(String questName, String questType, int newStep) {
        dispatchWhenPlayerReady(client -> {
            boolean isEn = LanguageUtil.isEnglish();
            String typePrefix = getQuestTypeDisplay(questType);
            String text = isEn ? "Progress in quest " : "Progression dans la quête ";
            String suffix = isEn ? "!" : " !";
            class_2561 message = class_2561.method_43470(PREFIX + typePrefix + "§7" + text + "§f" + questName + " §7: §e" + newStep + "§7" + suffix);
            client.field_1724.method_7353(message, false);
        });
    }

    /**
     * Notify quest completion.
     */
    public static void notifyFinish(String questName, String questType) {
        // Passes the name as the id and 0 for current and goal, so the action bar text carries no
        // count suffix.
        notifyFinish(questName, questName, questType, 0, 0);
    }

    public static void notifyFinish(
            String questId,
            String questName,
            String questType,
            int current,
            int goal
    ) {
        dispatchWhenPlayerReady(client -> {
            boolean isEn = LanguageUtil.isEnglish();
            String typePrefix = getQuestTypeDisplay(questType);
            String text = isEn ? "Quest completed: " : "Quête accomplie: ";
            class_2561 message = class_2561.method_43470(PREFIX + typePrefix + "§a" + text + "§f" + questName);
            client.field_1724.method_7353(message, false);
            // A goal of 0 or less omits the count; e.g. current 3 with goal 5 appends (3/5).
            String progress = goal > 0 ? " §8(§a" + current + "/" + goal + "§8)" : "";
            ActionBarNotificationQueue.enqueue(
                    "quest:complete:" + questId + ":" + current,
                    "§6✦ §aQuête accomplie §7· §f" + questName + progress,
                    "§6✦ §aQuest completed §7· §f" + questName + progress
            );

            // Plays class_3417.field_15195 from the player at 0.5 and 1.0, then sets the bold
            // title text and the quest name through field_1705.
            client.field_1724.method_5783(class_3417.field_15195, 0.5f, 1.0f);

            String titleText = isEn ? "QUEST COMPLETED" : "QUÊTE ACCOMPLIE";
            client.field_1705.method_34004(class_2561.method_43470("§6§l" + titleText).method_27694(s -> s.method_10982(true)));
            client.field_1705.method_34002(class_2561.method_43470("§e" + questName));
        });
    }
}
