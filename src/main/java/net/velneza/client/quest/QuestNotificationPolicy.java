/*
 * Decides when quest progress is worth announcing by grouping progress into buckets of interval
 * steps, where intervals and goals below 1 count as 1.
 */
package net.velneza.client.quest;

public final class QuestNotificationPolicy {
    private QuestNotificationPolicy() {}

    public static boolean shouldNotifyBucket(int previous, int current, int interval) {
        if (current <= previous) {
            return false;
        }
        int safeInterval = Math.max(1, interval);
        // Leaving 0 always notifies; otherwise, e.g. 4 to 6 with interval 5 crosses bucket 0 into
        // bucket 1 and notifies, while 6 to 9 stays in bucket 1.
        return previous == 0 || previous / safeInterval < current / safeInterval;
    }

    public static int nextNotificationProgress(int progress, int goal, int interval) {
        int safeGoal = Math.max(1, goal);
        int boundedProgress = Math.max(0, Math.min(progress, safeGoal));
        if (boundedProgress >= safeGoal) {
            return safeGoal;
        }
        if (boundedProgress == 0) {
            return 1;
        }
        int safeInterval = Math.max(1, interval);
        // E.g. progress 7, goal 20, interval 5 gives (7 / 5 + 1) * 5 = 10, capped at the goal.
        return Math.min(safeGoal, ((boundedProgress / safeInterval) + 1) * safeInterval);
    }
}
