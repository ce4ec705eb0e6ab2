/*
 * Process-wide in-memory store for synced badges, league events, player profiles and texture
 * identifiers keyed by arena or event id. getInstance creates the single store lazily, and reset
 * drops it so the next call starts empty. setBadges stamps the sync time that needsSync and
 * hasData read. The profile map is replaced whole on each sync, while putProfile adds single
 * entries between syncs.
 */
package net.velneza.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2960;

public class LeagueData {
    private static LeagueData instance;
    private final List<Badge> badges = new CopyOnWriteArrayList<Badge>();
    private final List<LeagueEvent> events = new CopyOnWriteArrayList<LeagueEvent>();
    /**
     * It is volatile because setProfiles swaps in a whole new map, so readers see either the old
     * map or the new one.
     */
    private volatile Map<String, PlayerProfile> profiles = new ConcurrentHashMap<String, PlayerProfile>();
    /**
     * Stays zero until the first setBadges call, which is what hasData and needsSync test.
     */
    private long lastSyncMillis = 0L;
    private long lastEventSyncMillis = 0L;

    private LeagueData() {
    }

    public static LeagueData getInstance() {
        if (instance == null) {
            instance = new LeagueData();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * The sync time is stamped even for an empty list, so hasData becomes true after a sync that
     * returned no badges.
     */
    public void setBadges(List<Badge> badges) {
        this.badges.clear();
        this.badges.addAll(badges);
        this.lastSyncMillis = System.currentTimeMillis();
    }

    /**
     * The result is a read-only view, not a copy, so it reflects later calls to setBadges.
     */
    public List<Badge> getBadges() {
        return Collections.unmodifiableList(this.badges);
    }

    public void setEvents(List<LeagueEvent> newEvents) {
        List<LeagueEvent> list = this.events;
        synchronized (list) {
            this.events.clear();
            this.events.addAll(newEvents);
        }
        this.lastEventSyncMillis = System.currentTimeMillis();
    }

    public List<LeagueEvent> getEvents() {
        return Collections.unmodifiableList(this.events);
    }

    /**
     * Entries with a null or empty uuid are skipped, and for a repeated uuid the last one wins.
     * The new map is filled before it is swapped in, so lookups never see it half built.
     */
    public void setProfiles(List<PlayerProfile> newProfiles) {
        Map<String, PlayerProfile> temp = new ConcurrentHashMap<String, PlayerProfile>();
        for (PlayerProfile p : newProfiles) {
            if (p.getUuid() == null || p.getUuid().isEmpty()) continue;
            temp.put(p.getUuid(), p);
        }
        this.profiles = temp;
    }

    public PlayerProfile getProfileByUuid(String uuid) {
        return this.profiles.get(uuid);
    }

    /**
     * Adds or replaces one entry in the current map; the next setProfiles discards it unless that
     * profile is resent.
     */
    public void putProfile(PlayerProfile profile) {
        if (profile != null && profile.getUuid() != null && !profile.getUuid().isEmpty()) {
            this.profiles.put(profile.getUuid(), profile);
        }
    }

    /**
     * Matching ignores case and every "arena_" in both ids: "Arena_Feu" and "feu" both clean to
     * "feu". The first matching badge is returned. A badge with a null arena id cleans to "" and
     * matches only an id that also cleans to "".
     */
    public Badge getBadgeForArena(String arenaId) {
        if (arenaId == null) {
            return null;
        }
        String cleanId = arenaId.toLowerCase().replace("arena_", "").trim();
        return this.badges.stream().filter(b -> {
            String bId = b.getArenaId() != null ? b.getArenaId().toLowerCase().replace("arena_", "").trim() : "";
            return bId.equals(cleanId);
        }).findFirst().orElse(null);
    }

    public boolean isArenaEarned(String arenaId) {
        Badge b = this.getBadgeForArena(arenaId);
        return b != null && b.isEarned();
    }

    public long getEarnedCount() {
        return this.badges.stream().filter(Badge::isEarned).count();
    }

    public long getLastSyncMillis() {
        return this.lastSyncMillis;
    }

    public long getLastEventSyncMillis() {
        return this.lastEventSyncMillis;
    }

    /**
     * These maps are keyed by the exact id string, with none of the cleaning done in
     * getBadgeForArena.
     */
    private Map<String, class_2960> badgeTextures = new ConcurrentHashMap<String, class_2960>();
    private Map<String, class_2960> arenaTextures = new ConcurrentHashMap<String, class_2960>();
    private Map<String, class_2960> arenaLargeTextures = new ConcurrentHashMap<String, class_2960>();
    private Map<String, class_2960> eventTextures = new ConcurrentHashMap<String, class_2960>();
    private Map<String, class_2960> eventLargeTextures = new ConcurrentHashMap<String, class_2960>();

    public void registerBadgeTexture(String arenaId, class_2960 id) {
        this.badgeTextures.put(arenaId, id);
    }

    public class_2960 getBadgeTexture(String arenaId) {
        return this.badgeTextures.get(arenaId);
    }

    public void registerArenaTexture(String arenaId, class_2960 id) {
        this.arenaTextures.put(arenaId, id);
    }

    public class_2960 getArenaTexture(String arenaId) {
        return this.arenaTextures.get(arenaId);
    }

    public void registerArenaLargeTexture(String arenaId, class_2960 id) {
        this.arenaLargeTextures.put(arenaId, id);
    }

    public class_2960 getArenaLargeTexture(String arenaId) {
        return this.arenaLargeTextures.get(arenaId);
    }

    public void registerEventTexture(String eventId, class_2960 id) {
        this.eventTextures.put(eventId, id);
    }

    public static final class_2960 DEFAULT_EVENT_TEXTURE = class_2960.method_60655("velneza", "textures/gui/default_event.png");

    /**
     * Only event textures fall back to a default; the other getters return null for an unknown id.
     */
    public class_2960 getEventTexture(String eventId) {
        class_2960 tex = this.eventTextures.get(eventId);
        return tex != null ? tex : DEFAULT_EVENT_TEXTURE;
    }

    public void registerEventLargeTexture(String eventId, class_2960 id) {
        this.eventLargeTextures.put(eventId, id);
    }

    public class_2960 getEventLargeTexture(String eventId) {
        return this.eventLargeTextures.get(eventId);
    }

    /**
     * The multiplication is done in long, so large intervals cannot overflow. Example: with 60 it
     * turns true once more than 60000 ms have passed since the last setBadges, and it is always
     * true before the first sync.
     */
    public boolean needsSync(int intervalSeconds) {
        return System.currentTimeMillis() - this.lastSyncMillis > intervalSeconds * 1000L;
    }

    public boolean hasData() {
        return this.lastSyncMillis > 0L;
    }
}
