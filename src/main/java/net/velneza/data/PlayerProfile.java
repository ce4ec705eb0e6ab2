/*
 * Carries a player's profile as a fixed snapshot: identity fields, league standing, free-text
 * profile sections, combat statistics and eight separate badge flags. Every value is set once by
 * the single constructor and only read back through getters, so changing a profile means building
 * a new instance. No value is checked or defaulted, so any string may be null and every count is
 * stored exactly as passed.
 */
package net.velneza.data;

public class PlayerProfile {

    private final String discordId;
    private final String uuid;
    private final String username;
    /**
     * The badge count is passed separately from the eight badge flags and the badge list string,
     * and nothing here keeps them consistent.
     */
    private final int badgesCount;
    private final int conseilCount;
    private final String ligueStatus;
    private final int pokemonCatch;
    private final String poste;
    private final String faitsMarquants;
    private final String biographie;
    private final String poketeachTheorique;
    private final String badgeList;
    /**
     * Supplied by the caller rather than computed from the win and battle counts below, so it can
     * disagree with them.
     */
    private final double winrate;
    // --- Statistiques de combat ---
    private final int totalBattle;
    private final int totalBattleAll;
    private final int battleArenaLigue;
    private final int totalWinBattle;
    private final int winArenaLigue;
    private final int totalWinEvent;
    /**
     * Current and best streaks are independent inputs; nothing here keeps the current streak at or
     * below the best one.
     */
    private final int actualWinstreak;
    private final int bestWinStreak;
    // --- Badges du joueur ---
    private final boolean badge1;
    private final boolean badge2;
    private final boolean badge3;
    private final boolean badge4;
    private final boolean badge5;
    private final boolean badge6;
    private final boolean badge7;
    private final boolean badge8;

    /**
     * Arguments are positional and many share a type, so swapping two ints or two booleans still
     * compiles; callers must follow the field order above.
     */
    public PlayerProfile(String discordId, String uuid, String username,
                         int badgesCount, int conseilCount, String ligueStatus,
                         int pokemonCatch, String poste, String faitsMarquants,
                         String biographie, String poketeachTheorique, String badgeList,
                         double winrate,
                         int totalBattle, int totalBattleAll, int battleArenaLigue,
                         int totalWinBattle, int winArenaLigue, int totalWinEvent,
                         int actualWinstreak, int bestWinStreak,
                         boolean badge1, boolean badge2, boolean badge3, boolean badge4,
                         boolean badge5, boolean badge6, boolean badge7, boolean badge8) {
        // Strings are stored as given, null included, unlike LeagueEvent, which replaces null with
        // defaults.
        this.discordId          = discordId;
        this.uuid               = uuid;
        this.username           = username;
        this.badgesCount        = badgesCount;
        this.conseilCount       = conseilCount;
        this.ligueStatus        = ligueStatus;
        this.pokemonCatch       = pokemonCatch;
        this.poste              = poste;
        this.faitsMarquants     = faitsMarquants;
        this.biographie         = biographie;
        this.poketeachTheorique = poketeachTheorique;
        this.badgeList          = badgeList;
        this.winrate            = winrate;
        this.totalBattle        = totalBattle;
        this.totalBattleAll     = totalBattleAll;
        this.battleArenaLigue   = battleArenaLigue;
        this.totalWinBattle     = totalWinBattle;
        this.winArenaLigue      = winArenaLigue;
        this.totalWinEvent      = totalWinEvent;
        this.actualWinstreak    = actualWinstreak;
        this.bestWinStreak      = bestWinStreak;
        this.badge1 = badge1;
        this.badge2 = badge2;
        this.badge3 = badge3;
        this.badge4 = badge4;
        this.badge5 = badge5;
        this.badge6 = badge6;
        this.badge7 = badge7;
        this.badge8 = badge8;
    }

    // Accesseurs
    public String getDiscordId()          { return discordId; }
    public String getUuid()               { return uuid; }
    public String getUsername()           { return username; }
    public int    getBadgesCount()        { return badgesCount; }
    public int    getConseilCount()       { return conseilCount; }
    public String getLigueStatus()        { return ligueStatus; }
    public int    getPokemonCatch()       { return pokemonCatch; }
    public String getPoste()              { return poste; }
    public String getFaitsMarquants()     { return faitsMarquants; }
    public String getBiographie()         { return biographie; }
    public String getPoketeachTheorique() { return poketeachTheorique; }
    public String getBadgeList()          { return badgeList; }

    // --- Accesseurs statistiques ---
    public double getWinrate()          { return winrate; }
    public int    getTotalBattle()      { return totalBattle; }
    public int    getTotalBattleAll()   { return totalBattleAll; }
    public int    getBattleArenaLigue() { return battleArenaLigue; }
    public int    getTotalWinBattle()   { return totalWinBattle; }
    public int    getWinArenaLigue()    { return winArenaLigue; }
    public int    getTotalWinEvent()    { return totalWinEvent; }
    public int    getActualWinstreak()  { return actualWinstreak; }
    public int    getBestWinStreak()    { return bestWinStreak; }

    // --- Accesseurs badges ---
    public boolean hasBadge1() { return badge1; }
    public boolean hasBadge2() { return badge2; }
    public boolean hasBadge3() { return badge3; }
    public boolean hasBadge4() { return badge4; }
    public boolean hasBadge5() { return badge5; }
    public boolean hasBadge6() { return badge6; }
    public boolean hasBadge7() { return badge7; }
    public boolean hasBadge8() { return badge8; }
}
