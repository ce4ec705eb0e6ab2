/*
 * Holds the player's Portal Team alert preferences as one lazily loaded, process-wide instance
 * stored as pretty-printed JSON in the loader's config directory. Mutators change fields and save
 * at once; matches applies the subscription switch, ignore list, access mode, activity set and
 * tier filter to a GroupListing. Callers may also write the public fields directly and must then
 * call save themselves.
 */
package net.velneza.portalteams;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.VelneZaMod;

/**
 * Local notification preferences for Portal Team announcements.
 */
public final class PortalTeamNotificationSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("velneza_portal_team_notifications.json");
    /**
     * Created on the first get and never replaced, so all callers share and mutate one object.
     */
    private static PortalTeamNotificationSettings instance;

    /**
     * Defaults when the file is absent or unreadable: off, sound on, access "all", and empty sets,
     * where empty means accept everything.
     */
    public boolean enabled;
    public boolean sound = true;
    public String access = "all";
    public Set<String> activities = new LinkedHashSet<>();
    public Set<String> tiers = new LinkedHashSet<>();
    public Set<String> ignoredListings = new LinkedHashSet<>();

    public static synchronized PortalTeamNotificationSettings get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static PortalTeamNotificationSettings load() {
        try {
            if (Files.exists(FILE)) {
                PortalTeamNotificationSettings settings = GSON.fromJson(Files.readString(FILE), PortalTeamNotificationSettings.class);
                if (settings != null) {
                    // Gson leaves a field null when the JSON holds an explicit null for it;
                    // replacing those keeps later contains and add calls from failing.
                    if (settings.activities == null) settings.activities = new LinkedHashSet<>();
                    if (settings.tiers == null) settings.tiers = new LinkedHashSet<>();
                    if (settings.ignoredListings == null) settings.ignoredListings = new LinkedHashSet<>();
                    return settings;
                }
            }
        } catch (Exception ignored) {
            // An unreadable preference file falls back to the defaults.
        }
        return new PortalTeamNotificationSettings();
    }

    public synchronized void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // Write failures are only logged; the in-memory values stay changed.
            Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception error) {
            VelneZaMod.LOGGER.warn("Unable to save Portal Team notification settings", error);
        }
    }

    public synchronized boolean matches(GroupListing listing) {
        // A listing without an id never matches.
        if (!enabled || listing == null || listing.id == null || ignoredListings.contains(listing.id)) return false;
        if ("open".equals(access) && !listing.isOpenGroup) return false;
        if ("request".equals(access) && listing.isOpenGroup) return false;
        // A null activity becomes "", which passes only when no activity filter is set.
        String activity = listing.activityType == null ? "" : listing.activityType.name().toLowerCase(Locale.ROOT);
        if (!activities.isEmpty() && !activities.contains(activity)) return false;
        if (!tiers.isEmpty()) {
            String listingTier = String.valueOf(listing.tier).toUpperCase(Locale.ROOT);
            // Substring test on the uppercased tier text: a tier of "t3" becomes "T3" and matches
            // a stored "T3"; a null tier becomes "NULL" and matches none of T1–T5.
            boolean tierMatch = tiers.stream().anyMatch(listingTier::contains);
            if (!tierMatch) return false;
        }
        return true;
    }

    public synchronized void toggleActivity(String activity) {
        String normalized = normalizeActivity(activity);
        // remove returns false when the key is absent, so one call either adds or removes; e.g.
        // "Donjon" normalizes to "dungeon" and flips that entry.
        if (!activities.remove(normalized)) activities.add(normalized);
        save();
    }

    public synchronized void toggleTier(String tier) {
        String normalized = tier.toUpperCase(Locale.ROOT);
        if (!tiers.remove(normalized)) tiers.add(normalized);
        save();
    }

    public synchronized void ignore(String listingId) {
        ignoredListings.add(listingId);
        // Caps the set at 100 by evicting from the front of the insertion-ordered set, so the
        // oldest ids go first; re-adding an existing id does not move it.
        while (ignoredListings.size() > 100) {
            ignoredListings.remove(ignoredListings.iterator().next());
        }
        save();
    }

    public synchronized void resetFilters() {
        access = "all";
        activities.clear();
        tiers.clear();
        ignoredListings.clear();
        save();
    }

    /**
     * Portal Team subscriptions must remain opt-in for every server connection.
     * Local filters stay untouched, but the global subscription switch is restored to OFF.
     */
    public synchronized void resetSubscriptionForConnection() {
        // Skips the disk write when already off.
        if (!enabled) return;
        enabled = false;
        save();
    }

    public static String normalizeActivity(String value) {
        // String.valueOf turns null into "null" instead of throwing; French and alternate
        // spellings collapse onto the keys the screen stores.
        String normalized = String.valueOf(value).toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "donjon" -> "dungeon";
            case "hidehout", "hideout", "repaire" -> "hideout";
            case "portal", "portail", "portal_farm" -> "portal_farm";
            default -> normalized;
        };
    }
}
