/*
 * Sends quest progress for the local player to BackendSync and handles the reply on mc.execute: it
 * announces newly available reward types, prints a chat line with the XP granted when the quest is
 * completed, then forces a PhoneDataManager sync. The other methods map each ExpertiseType to a
 * backend domain key and read that domain's level or XP from PhoneDataManager's PhoneState.
 */
package net.velneza.client.phone;

import net.velneza.client.util.ProgressionNotifier;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class ExpertiseManager {

    public static void reportQuestProgress(String questId, int increment) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }

        // The UUID is sent without hyphens and in lower case, so 123E4567-E89B-... becomes
        // 123e4567e89b....
        String uuid = mc.field_1724.method_5667().toString().replace("-", "").toLowerCase();
        BackendSync.reportQuestProgressAsync(uuid, questId, increment,
                response -> mc.execute(() -> {
                    // Checked again because the reply can arrive after mc.field_1724 has become
                    // null.
                    if (mc.field_1724 == null) {
                        return;
                    }
                    // Notify for each reward type that became available
                    if (response.rewards_available && response.available_reward_types != null) {
                        ProgressionNotifier.notifyRewardsAvailable(
                                response.available_reward_types);
                    }
                    if (response.completed && response.xp_granted > 0) {
                        mc.field_1724.method_7353(
                                class_2561.method_43470("§7[OnyxVelneZa] §6Quête complétée ! +"
                                        + response.xp_granted + " XP"),
                                false);
                    }
                    // Runs after every successful reply, whether or not the quest was completed.
                    PhoneDataManager.forceSync(true);
                }),
                error -> {
                });
    }

    public static String getDomainKey(ExpertiseType type) {
        return switch (type) {
            case SAFARI -> "safari_hunter";
            case FARMER -> "farmer";
            case COLLECTOR -> "collector";
            case TRAINER -> "dresseur_pro";
            case EXPLORER -> "explorateur";
            case CHALLENGER -> "challenger";
        };
    }

    public static int getLevel(ExpertiseType type) {
        PhoneState s = PhoneDataManager.getState();
        String domain = getDomainKey(type);
        for (PhoneState.ExpertiseState e : s.expertises) {
            if (domain.equals(e.domain)) {
                return e.level;
            }
        }
        // A domain with no entry in the state reads as level 1, while getXp returns 0 in the same
        // case.
        return 1;
    }

    public static int getXp(ExpertiseType type) {
        PhoneState s = PhoneDataManager.getState();
        String domain = getDomainKey(type);
        for (PhoneState.ExpertiseState e : s.expertises) {
            if (domain.equals(e.domain)) {
                return e.xpCurrent;
            }
        }
        return 0;
    }
}
