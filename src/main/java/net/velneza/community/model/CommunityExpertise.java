/*
 * Holds one community's progress in a single expertise domain as Gson reads it, with a French
 * display label and a fallback formula for the XP needed to level up.
 */
package net.velneza.community.model;

import com.google.gson.annotations.SerializedName;

public class CommunityExpertise {
    @SerializedName("community_id")
    public String communityId;
    public String domain;
    public int level;
    public int xp;
    @SerializedName("xp_total")
    public int xpTotal;
    @SerializedName("xp_bank")
    public int xpBank;
    @SerializedName("xp_to_next")
    public int xpToNext;
    @SerializedName("level_cap")
    public int levelCap;
    @SerializedName("progress_percentage")
    public int progressPercentage;
    public boolean capped;

    /**
     * Unknown domains get the first letter upper-cased and the rest lower-cased; domain must be
     * non-null and non-empty here.
     */
    public String getDisplayName() {
        return switch (domain) {
            case "explorateur" -> "Explorateur";
            case "collector" -> "Collectionneur";
            case "dresseur_pro" -> "Dresseur Pro";
            case "safari_hunter" -> "Safari Hunter";
            case "challenger" -> "Challenger";
            case "farmer" -> "Fermier";
            case "combat" -> "Combat & Arènes";
            case "commerce" -> "Commerce & Économie";
            case "social" -> "Activité Sociale";
            case "events" -> "Événementiel (compatibilité)";
            case "evenementiel" -> "Événementiel";
            case "exploration" -> "Quêtes & Exploration";
            case "community" -> "Communauté";
            default -> domain.substring(0, 1).toUpperCase() + domain.substring(1).toLowerCase();
        };
    }
    
    /**
     * A positive server value wins; otherwise a capped domain needs 0, and an uncapped one needs
     * 100 × level^1.5 rounded down, with level at least 1, so level 4 needs 800.
     */
    public int getXpToNext() {
        if (xpToNext > 0) return xpToNext;
        if (capped) return 0;
        return (int) Math.floor(100 * Math.pow(Math.max(1, level), 1.5));
    }
}
