/*
 * Computes, for each item key, how much its count grew between two snapshots, where a null map or
 * a null count reads as empty or 0.
 */
package net.velneza.client.mastery;

import java.util.LinkedHashMap;
import java.util.Map;

/** Per-item rise between two owned-item counts. */
public final class MasteryCraftOutputDelta {
    private MasteryCraftOutputDelta() {}

    /**
     * Items whose count grew from before to after, with the gain, in the order of after. An item
     * absent before counts from 0; items that stayed or fell are left out.
     */
    public static Map<String, Integer> positive(Map<String, Integer> before, Map<String, Integer> after) {
        Map<String, Integer> gains = new LinkedHashMap<>();
        if (after == null) return gains;
        for (Map.Entry<String, Integer> entry : after.entrySet()) {
            // Example: before {a=2} and after {a=5, b=0, c=1} give {a=3, c=1}, because b gains 0
            // and is dropped.
            int now = entry.getValue() == null ? 0 : entry.getValue();
            Integer was = before == null ? null : before.get(entry.getKey());
            int gain = now - (was == null ? 0 : was);
            if (gain > 0) gains.put(entry.getKey(), gain);
        }
        return gains;
    }
}
