/*
 * Counts captures toward the shiny hunts stored in the phone state, keeps per-hunt play time,
 * encounter logs and a capped history, and rate-limits saving. Capture reports come in two ways:
 * with a UUID through onPokemonCaptured, or without one through onAnnouncementCapture. Both are
 * deduplicated by UUID and by a species/form key before any hunt is touched. The tick callback
 * from register adds play time. Both the tick and capture paths persist through requestSave, which
 * saves at most about once per second and keeps no more than one delayed save pending.
 */
package net.velneza.client.phone.apps.shinyhunt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.util.HttpExecutor;
import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class ShinyHuntManager {
    static final int MAX_ACTIVE_HUNTS = 64;
    /**
     * History is trimmed from the front, so the oldest completed hunts drop out first once this is
     * exceeded.
     */
    static final int MAX_HISTORY_HUNTS = 256;
    /**
     * Enforced in appendEncounterLog by removing the oldest entries.
     */
    static final int MAX_ENCOUNTER_LOGS_PER_HUNT = 256;

    private static final ShinyHuntManager INSTANCE = new ShinyHuntManager();

    public static ShinyHuntManager get() { return INSTANCE; }

    /**
     * Kept in insertion order so the iterator trim below always discards the oldest UUIDs; bounded
     * to 64.
     */
    private final Set<String> recentUuids = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Both maps hold the last time each species/form key was seen, from UUID captures and from
     * announcements respectively; entries older than 10 seconds are purged on each accepted
     * capture.
     */
    private final Map<String, Long> recentCaptureKeys = new ConcurrentHashMap<>();
    private final Map<String, Long> recentAnnouncementKeys = new ConcurrentHashMap<>();

    private int tickCounter = 0;
    private long lastSaveMs = 0;
    private final AtomicBoolean delayedSaveScheduled = new AtomicBoolean();

    private static boolean registered = false;
    private ShinyHuntManager() {}

    // Lifecycle

    public static void register() {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> INSTANCE.tick(client));
    }

    public void tick(class_310 client) {
        // Nothing is counted when there is no client or player field, or while method_1493 reports
        // true.
        if (client == null || client.field_1724 == null) return;
        if (client.method_1493()) return;

        tickCounter++;
        // One play-time second per 20 calls, which matches one real second at the standard 20
        // ticks per second.
        if (tickCounter >= 20) {
            tickCounter = 0;
            PhoneState state = PhoneDataManager.getState();
            if (state == null || state.shinyHunt == null || state.shinyHunt.activeHunts == null) return;

            boolean modified = false;
            for (PhoneState.ShinyHuntCounter h : state.shinyHunt.activeHunts) {
                if (!h.completed) {
                    h.playTimeSeconds++;
                    modified = true;
                }
            }
            long now = System.currentTimeMillis();
            // The tick path saves at most once every 30 seconds; since lastSaveMs starts at 0, the
            // first modified tick saves straight away.
            if (modified && (now - lastSaveMs) > 30000) {
                requestSave(now);
            }
        }
    }

    // Capture Detection

    public void onPokemonCaptured(String rawSpecies, boolean isShiny, boolean isRadiant, String uuid) {
        if (rawSpecies == null || rawSpecies.isBlank()) return;

        final long now = System.currentTimeMillis();
        if (uuid != null && !uuid.isBlank()) {
            // A UUID already seen among the last 64 means the same capture was reported twice, so
            // it is ignored.
            if (!recentUuids.add(uuid)) return;
            while (recentUuids.size() > 64) {
                Iterator<String> it = recentUuids.iterator();
                if (it.hasNext()) { it.next(); it.remove(); } else break;
            }
        }

        final String clean = cleanSpecies(rawSpecies);
        // Example: "Mr. Mime" caught shiny gives the key "mr_mime:true:false".
        final String dedupKey = clean + ":" + isShiny + ":" + isRadiant;

        Long lastAnnouncementAt = recentAnnouncementKeys.get(dedupKey);
        Long lastCaptureAt = recentCaptureKeys.get(dedupKey);
        // A null UUID marks an announcement. It is dropped if a UUID capture or another
        // announcement with this key came within 1.5 s. A UUID capture arriving within 1.5 s of an
        // announcement is the same event already counted, so it is dropped and the announcement
        // key cleared, letting the next real capture through. A blank UUID takes this UUID branch
        // but skips the UUID set.
        if (uuid == null) {
            if (lastCaptureAt != null && now - lastCaptureAt < 1_500) return;
            if (lastAnnouncementAt != null && now - lastAnnouncementAt < 1_500) return;
            recentAnnouncementKeys.put(dedupKey, now);
        } else {
            if (lastAnnouncementAt != null && now - lastAnnouncementAt < 1_500) {
                recentAnnouncementKeys.remove(dedupKey);
                return;
            }
            recentCaptureKeys.put(dedupKey, now);
        }
        recentAnnouncementKeys.entrySet().removeIf(entry -> now - entry.getValue() > 10_000);
        recentCaptureKeys.entrySet().removeIf(entry -> now - entry.getValue() > 10_000);

        final PhoneState state = PhoneDataManager.getState();
        if (state == null) return;

        // Missing containers are created lazily so counting can proceed on fresh state.
        if (state.shinyHunt == null) {
            state.shinyHunt = new PhoneState.ShinyHuntData();
        }
        if (state.shinyHunt.activeHunts == null) {
            state.shinyHunt.activeHunts = new ArrayList<>();
        }
        if (state.shinyHunt.historyHunts == null) {
            state.shinyHunt.historyHunts = new ArrayList<>();
        }

        boolean anyModified = false;
        for (PhoneState.ShinyHuntCounter h : state.shinyHunt.activeHunts) {
            if (h.completed) continue;

            // Both sides are normalised by cleanSpecies and compared case-insensitively, so
            // "Ho-Oh" and "ho_oh" match.
            boolean speciesMatches = h.species != null && cleanSpecies(h.species).equalsIgnoreCase(clean);

            if (speciesMatches) {
                // Every capture of the hunted species raises the count, whether or not it is the
                // target form.
                h.count++;
                anyModified = true;

                // Only a targetForm of "SHINY" or "RADIANT" can ever complete a hunt.
                boolean formMatches = ("SHINY".equalsIgnoreCase(h.targetForm) && isShiny)
                        || ("RADIANT".equalsIgnoreCase(h.targetForm) && isRadiant);

                if (formMatches) {
                    h.completed = true;
                    h.completedAtMs = now;
                    var entry = new PhoneState.EncounterLogEntry();
                    entry.species = clean;
                    entry.isShiny = isShiny;
                    entry.isRadiant = isRadiant;
                    entry.isTarget = true;
                    // The logged count already includes this capture.
                    entry.countAtEncounter = h.count;
                    entry.timestampMs = now;
                    appendEncounterLog(h, entry);

                    if (isShiny) h.shiniesEncountered++;
                    if (isRadiant) h.radiantsEncountered++;

                    // Checking by id keeps a hunt from being added to history twice; the list is
                    // then trimmed oldest-first to MAX_HISTORY_HUNTS.
                    boolean inHistory = state.shinyHunt.historyHunts.stream().anyMatch(x -> x.id.equals(h.id));
                    if (!inHistory) {
                        state.shinyHunt.historyHunts.add(h);
                        while (state.shinyHunt.historyHunts.size() > MAX_HISTORY_HUNTS) {
                            state.shinyHunt.historyHunts.remove(0);
                        }
                    }
                    playCompletionSound();
                } else {
                    if (isShiny || isRadiant) {
                        if (isShiny) h.shiniesEncountered++;
                        if (isRadiant) h.radiantsEncountered++;
                        var entry = new PhoneState.EncounterLogEntry();
                        entry.species = clean;
                        entry.isShiny = isShiny;
                        entry.isRadiant = isRadiant;
                        entry.isTarget = false;
                        entry.countAtEncounter = h.count;
                        entry.timestampMs = now;
                        appendEncounterLog(h, entry);
                    }
                }
            } else if (isShiny || isRadiant) {
                if (isShiny) h.shiniesEncountered++;
                if (isRadiant) h.radiantsEncountered++;
                var entry = new PhoneState.EncounterLogEntry();
                entry.species = clean;
                entry.isShiny = isShiny;
                entry.isRadiant = isRadiant;
                entry.isTarget = false;
                entry.countAtEncounter = h.count;
                entry.timestampMs = now;
                appendEncounterLog(h, entry);
                anyModified = true;
            }
        }

        if (anyModified) {
            requestSave(now);
        }
    }

    private void requestSave(long now) {
        long elapsed = now - lastSaveMs;
        // The immediate path needs a second since the last save and no delayed save pending; the
        // compareAndSet claims the flag, and it is released at once. Otherwise a single delayed
        // save is scheduled for the rest of the second, e.g. 300 ms elapsed gives a 700 ms delay.
        // If a delayed save is already pending, the request returns and relies on it.
        if (elapsed >= 1_000 && delayedSaveScheduled.compareAndSet(false, true)) {
            delayedSaveScheduled.set(false);
            lastSaveMs = now;
            PhoneDataManager.saveAsync();
            return;
        }
        if (!delayedSaveScheduled.compareAndSet(false, true)) return;
        long delay = Math.max(1L, 1_000L - Math.max(0L, elapsed));
        // The timer runs on HttpExecutor, but the save is handed back to the client with execute,
        // and the flag is cleared there so later requests can schedule again.
        CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE).execute(() -> {
            class_310 client = class_310.method_1551();
            if (client == null) {
                delayedSaveScheduled.set(false);
                return;
            }
            client.execute(() -> {
                delayedSaveScheduled.set(false);
                lastSaveMs = System.currentTimeMillis();
                PhoneDataManager.saveAsync();
            });
        });
    }

    // Announcement fallback

    public void onAnnouncementCapture(String rawSpecies, boolean isShiny, boolean isRadiant) {
        onPokemonCaptured(rawSpecies, isShiny, isRadiant, null);
    }

    /**
     * Appends and drops the oldest entries so at most MAX_ENCOUNTER_LOGS_PER_HUNT remain; a
     * missing list is created.
     */
    static void appendEncounterLog(PhoneState.ShinyHuntCounter hunt, PhoneState.EncounterLogEntry entry) {
        if (hunt == null || entry == null) return;
        if (hunt.encounterLogs == null) hunt.encounterLogs = new ArrayList<>();
        hunt.encounterLogs.add(entry);
        while (hunt.encounterLogs.size() > MAX_ENCOUNTER_LOGS_PER_HUNT) {
            hunt.encounterLogs.remove(0);
        }
    }

    // Helpers

    public static String cleanSpecies(String raw) {
        if (raw == null) return "";
        return raw.trim().toLowerCase(Locale.ROOT)
                .replace('.', ' ')
                .replace('-', ' ')
                .replace('_', ' ')
                .replaceAll("\\s+", "_");
    }

    /**
     * Chance of at least one hit in count independent tries at 1 in baseRate; count 4096 at rate
     * 4096 gives 1 − (4095/4096)^4096 ≈ 0.632.
     */
    public static double calculateProbability(int count, int baseRate) {
        if (count <= 0 || baseRate <= 0) return 0.0;
        return 1.0 - Math.pow(1.0 - 1.0 / baseRate, count);
    }

    public static String formatProbability(int count, int baseRate) {
        double prob = calculateProbability(count, baseRate);
        double pct = prob * 100.0;
        // Tiny values get three decimals so they do not show as 0.0%: count 1 at rate 100000 gives
        // "0.001%".
        if (pct < 0.01 && count > 0) return String.format(Locale.US, "%.3f%%", pct);
        return String.format(Locale.US, "%.1f%%", pct);
    }

    /**
     * Past an hour the seconds are dropped: 3725 gives "1h 2m".
     */
    public static String formatPlayTime(long seconds) {
        if (seconds < 60) return seconds + "s";
        long mins = seconds / 60;
        if (mins < 60) return mins + "m " + (seconds % 60) + "s";
        long hours = mins / 60;
        return hours + "h " + (mins % 60) + "m";
    }

    private void playCompletionSound() {
        // Any failure while playing the sound is swallowed so it cannot interrupt capture
        // handling.
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.method_1483() != null && mc.field_1687 != null) {
                mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_15195, 1.0f, 1.0f));
            }
        } catch (Throwable ignored) {}
    }
}
