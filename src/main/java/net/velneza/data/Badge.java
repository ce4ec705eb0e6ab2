/*
 * Immutable record of one player's standing for one arena badge, with the arena's display data,
 * battle rules and warps. The two shorter constructors chain into the full one and fill the fields
 * they lack with fixed defaults. The full constructor then replaces null text with empty strings
 * or fixed mode names, but the first six text fields are kept as given and may be null.
 * fromCsvLine builds a badge from one comma-separated line and returns null, not an exception, on
 * blank or short input.
 */
package net.velneza.data;

import java.util.ArrayList;
import java.util.List;

public class Badge {
    private final String playerUuid;
    private final String playerName;
    private final String arenaId;
    private final String arenaDisplay;
    private final String masterName;
    private final String badgeName;
    private final int badgeValue;
    private final boolean earned;
    private final String description;
    private final String rules;
    private final String objective;
    private final String imageUrl;
    private final String arenaImageUrl;
    private final String areneLargeImgUrl;
    private final String difficulte;
    private final String coordonnees;
    private final boolean champDispo;
    private final boolean masterOnline;
    private final String absentMode;
    private final String finalBattleMode;
    private final int cooldownDefeatHours;
    private final int cooldownWinHours;
    private final String warpStart;
    private final String warpStructure;
    private final List<String> linkedWarps;

    /**
     * Defaults passed on: master online, absent mode CLONE, final battle PVP, 6 hours after a
     * defeat and 24 after a win, and no warps.
     */
    public Badge(String playerUuid, String playerName, String arenaId, String arenaDisplay, String masterName, String badgeName, int badgeValue, boolean earned, String description, String rules, String objective, String imageUrl, String arenaImageUrl, String areneLargeImgUrl, String difficulte, String coordonnees, boolean champDispo) {
        this(playerUuid, playerName, arenaId, arenaDisplay, masterName, badgeName, badgeValue, earned, description, rules, objective, imageUrl, arenaImageUrl, areneLargeImgUrl, difficulte, coordonnees, champDispo, true, "CLONE", "PVP", 6, 24, "", "", new ArrayList<String>());
    }

    /**
     * Adds the master state, modes and cooldowns, while the warp fields still default to empty.
     */
    public Badge(String playerUuid, String playerName, String arenaId, String arenaDisplay, String masterName, String badgeName, int badgeValue, boolean earned, String description, String rules, String objective, String imageUrl, String arenaImageUrl, String areneLargeImgUrl, String difficulte, String coordonnees, boolean champDispo, boolean masterOnline, String absentMode, String finalBattleMode, int cooldownDefeatHours, int cooldownWinHours) {
        this(playerUuid, playerName, arenaId, arenaDisplay, masterName, badgeName, badgeValue, earned, description, rules, objective, imageUrl, arenaImageUrl, areneLargeImgUrl, difficulte, coordonnees, champDispo, masterOnline, absentMode, finalBattleMode, cooldownDefeatHours, cooldownWinHours, "", "", new ArrayList<String>());
    }

    public Badge(String playerUuid, String playerName, String arenaId, String arenaDisplay, String masterName, String badgeName, int badgeValue, boolean earned, String description, String rules, String objective, String imageUrl, String arenaImageUrl, String areneLargeImgUrl, String difficulte, String coordonnees, boolean champDispo, boolean masterOnline, String absentMode, String finalBattleMode, int cooldownDefeatHours, int cooldownWinHours, String warpStart, String warpStructure, List<String> linkedWarps) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.arenaId = arenaId;
        this.arenaDisplay = arenaDisplay;
        this.masterName = masterName;
        this.badgeName = badgeName;
        this.badgeValue = badgeValue;
        this.earned = earned;
        // From here on every nullable text field gets a non-null value; the identifiers and names
        // above are stored as passed, null included.
        this.description = description != null ? description : "";
        this.rules = rules != null ? rules : "";
        this.objective = objective != null ? objective : "";
        this.imageUrl = imageUrl != null ? imageUrl : "";
        this.arenaImageUrl = arenaImageUrl != null ? arenaImageUrl : "";
        this.areneLargeImgUrl = areneLargeImgUrl != null ? areneLargeImgUrl : "";
        this.difficulte = difficulte != null ? difficulte : "";
        this.coordonnees = coordonnees != null ? coordonnees : "";
        this.champDispo = champDispo;
        this.masterOnline = masterOnline;
        // Null modes fall back to the same values the shorter constructors pass.
        this.absentMode = absentMode != null ? absentMode : "CLONE";
        this.finalBattleMode = finalBattleMode != null ? finalBattleMode : "PVP";
        this.cooldownDefeatHours = cooldownDefeatHours;
        this.cooldownWinHours = cooldownWinHours;
        this.warpStart = warpStart != null ? warpStart : "";
        this.warpStructure = warpStructure != null ? warpStructure : "";
        // The given list itself is stored, not copied, and getLinkedWarps returns that same list,
        // so a change made through either reference shows in both.
        this.linkedWarps = linkedWarps != null ? linkedWarps : new ArrayList<>();
    }

    /**
     * Expected column order is uuid, player name, arena id, arena display, master name, badge
     * name, value and earned, then optional description, rules, objective, image, arena image and
     * large arena image. The -1 limit keeps trailing empty columns, so "…,true,,," still yields 11
     * columns. No quoting is handled, so every comma separates columns. Example: 8 columns parse
     * with all optional text empty, while 7 columns return null.
     */
    public static Badge fromCsvLine(String line) {
        if (line == null || line.isBlank()) {
            return null;
        }
        String[] c = line.split(",", -1);
        if (c.length < 8) {
            return null;
        }
        try {
            // Difficulty and coordinates are never read from the line, and the champion flag is
            // always true. earned is true only for "true" in any letter case, so "yes" or "1" give
            // false.
            return new Badge(
                c[0].trim(),
                c[1].trim(),
                c[2].trim(),
                c[3].trim(),
                c[4].trim(),
                c[5].trim(),
                Badge.parseIntSafe(c[6].trim()),
                Boolean.parseBoolean(c[7].trim()),
                c.length > 8 ? c[8].trim() : "",
                c.length > 9 ? c[9].trim() : "",
                c.length > 10 ? c[10].trim() : "",
                c.length > 11 ? c[11].trim() : "",
                c.length > 12 ? c[12].trim() : "",
                c.length > 13 ? c[13].trim() : "",
                "",
                "",
                true
            );
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Any unparsable value, including empty text or a number outside int range, becomes 0: "12"
     * gives 12, while "12a" or "" gives 0.
     */
    private static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public String getPlayerUuid() {
        return this.playerUuid;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public String getArenaId() {
        return this.arenaId;
    }

    public String getArenaDisplay() {
        return this.arenaDisplay;
    }

    public String getMasterName() {
        return this.masterName;
    }

    public String getBadgeName() {
        return this.badgeName;
    }

    public int getBadgeValue() {
        return this.badgeValue;
    }

    public boolean isEarned() {
        return this.earned;
    }

    public String getDescription() {
        return this.description;
    }

    public String getRules() {
        return this.rules;
    }

    public String getObjective() {
        return this.objective;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getArenaImageUrl() {
        return this.arenaImageUrl;
    }

    public String getAreneLargeImgUrl() {
        return this.areneLargeImgUrl;
    }

    public String getDifficulte() {
        return this.difficulte;
    }

    public String getCoordonnees() {
        return this.coordonnees;
    }

    public boolean isChampDispo() {
        return this.champDispo;
    }

    public boolean isMasterOnline() {
        return this.masterOnline;
    }

    public String getAbsentMode() {
        return this.absentMode;
    }

    public String getFinalBattleMode() {
        return this.finalBattleMode;
    }

    public int getCooldownDefeatHours() {
        return this.cooldownDefeatHours;
    }

    public int getCooldownWinHours() {
        return this.cooldownWinHours;
    }

    public String getWarpStart() {
        return this.warpStart;
    }

    public String getWarpStructure() {
        return this.warpStructure;
    }

    public List<String> getLinkedWarps() {
        return this.linkedWarps;
    }

    @Override
    public String toString() {
        // Prints only the arena, badge name and earned state.
        return "Badge{arena=" + this.arenaId + ", badge=" + this.badgeName + ", earned=" + this.earned + "}";
    }
}
