/*
 * Holds per-event-type dispatch rules: gap looks up a delay in milliseconds for an event type, and
 * dependsOn says whether an event is tied to an earlier one.
 */
package net.velneza.client.quest;

import java.util.Map;

public final class QuestDispatchPolicy {
    private QuestDispatchPolicy() {}

    private static final Map<String, Long> GAPS = Map.ofEntries(
            Map.entry("daycare_hatch", 2500L),
            Map.entry("daycare_retrieved", 2500L),
            Map.entry("safari_hunt_capture", 750L),
            Map.entry("safari_shiny_capture", 750L),
            Map.entry("instance_grunt_defeat", 750L),
            Map.entry("dungeon_stake_found", 100L),
            Map.entry("mastery_craft_output", 350L),
            Map.entry("mastery_brew_output", 350L),
            Map.entry("mastery_harvest", 350L),
            Map.entry("mastery_capture", 750L),
            Map.entry("mastery_capture_confirmed", 100L),
            Map.entry("mastery_shiny_capture_signal", 2500L),
            Map.entry("mastery_hatch", 1500L),
            Map.entry("mastery_fishing", 500L),
            Map.entry("mastery_dungeon", 500L),
            Map.entry("mastery_explorer_coins", 350L),
            Map.entry("mastery_explorer_container", 500L),
            Map.entry("mastery_drifloot", 500L),
            Map.entry("wondertrade_complete", 15L * 60L * 1000L));

    /**
     * Lookup is exact and case-sensitive, and any type not listed gets 1000 ms;
     * wondertrade_complete is the largest entry at 15 * 60 * 1000 = 900000 ms.
     */
    public static long gap(String type) {
        return GAPS.getOrDefault(type, 1000L);
    }

    public static boolean dependsOn(
            String type,
            String id,
            String earlierType,
            String earlierId
    ) {
        // Only a battle result whose id equals that of an earlier battle start counts; every other
        // pair returns false, and all comparisons are exact and case-sensitive.
        return type.equals("external_battle_result")
                && earlierType.equals("external_battle_start")
                && id.equals(earlierId);
    }
}
