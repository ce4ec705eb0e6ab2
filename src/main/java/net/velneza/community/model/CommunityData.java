/*
 * Holds one community as Gson reads it and derives display values from it: the effective
 * progression cap, the tag colour, channel and board limits, and decoded banner pixels. Banner
 * colours are cached against the bannerData string they came from. applyPublicProfile merges a
 * newer public profile in place and resets that cache when the banner changes.
 */
package net.velneza.community.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.velneza.community.CommunityBannerCodec;

public class CommunityData {
    public String id, name, tag, description, color, type;
    public int level, xp, rank;
    public long revision;
    @SerializedName("xp_bank")           public int xpBank;
    @SerializedName("xp_total")          public int xpTotal;
    @SerializedName("general_cap")       public int generalCap;
    @SerializedName("lwrc_treasury_balance") public double lwrcTreasuryBalance;
    @SerializedName("is_active")         public boolean active;
    @SerializedName("my_role")           public String myRole;
    @SerializedName("lwc_treasury_balance") public double lwcTreasuryBalance;
    @SerializedName("treasury")          public JsonObject treasury;
    @SerializedName("xp_to_next")        public int xpToNext;
    /**
     * Accepts the member count under any of three key spellings, and the next two fields under two
     * each.
     */
    @SerializedName(value =             "members_count", alternate = {"membersCount", "memberCount"}) public int membersCount;
    @SerializedName(value =             "activity_days", alternate = "activityDays")                public int activityDays;
    @SerializedName(value =             "max_members", alternate = "maxMembers")                  public int maxMembers;
    @SerializedName("owner_uuid")        public String ownerUuid;
    @SerializedName("created_at")        public String createdAt;
    @SerializedName("banner_data")       public String bannerData;

    /**
     * Copies balance_lwc and lwrc_balance from the nested treasury object into the flat fields; a
     * missing or null key leaves the current balance untouched.
     */
    public void unpackTreasury() {
        if (treasury != null && !treasury.isJsonNull() && treasury.isJsonObject()) {
            if (treasury.has("balance_lwc") && !treasury.get("balance_lwc").isJsonNull())
                lwcTreasuryBalance = treasury.get("balance_lwc").getAsDouble();
            if (treasury.has("lwrc_balance") && !treasury.get("lwrc_balance").isJsonNull())
                lwrcTreasuryBalance = treasury.get("lwrc_balance").getAsDouble();
        }
    }

    /**
     * Cap collectif effectif : illimité pour une valeur sentinelle, sinon jamais
     * inférieur au niveau collectif affiché.
     */
    public int generalCap() {
        if (CommunityProgressionCapPolicy.isUnlimitedCap(generalCap)) return Integer.MAX_VALUE;
        // A stored cap of 0 at level 25 gives max(25, 20) = 25, while a stored cap of 1000 or more
        // means unlimited.
        return Math.max(level, generalCap > 0 ? generalCap : CommunityProgressionCapPolicy.BASE_GENERAL_CAP);
    }

    public List<String> tags = new ArrayList<>();

    private transient String cachedBannerSource;
    private transient int[] cachedBannerColors;

    public int getHexColor() {
        if (color != null && color.startsWith("#")) {
            try {
                String hex = color.substring(1);
                // Three-digit shorthand is widened by doubling each digit, so "#F0A" becomes
                // FF00AA; a value without '#' or one that fails to parse gives the purple
                // fallback.
                if (hex.length() == 3) hex = "" + hex.charAt(0)+hex.charAt(0)+hex.charAt(1)+hex.charAt(1)+hex.charAt(2)+hex.charAt(2);
                return Integer.parseInt(hex, 16);
            } catch (Exception e) {}
        }
        return 0xA855F7; // fallback purple
    }

    /**
     * One extra channel per five levels and one extra general board per ten, so level 12 allows 4
     * channels and 2 boards.
     */
    public int maxChannels() { return 2 + level / 5; }
    public int maxGeneralBoards() { return 1 + level / 10; }

    /** Décode la bannière une seule fois et réutilise le cache si bannerData n'a pas changé. */
    public int[] getBannerColors() {
        if (cachedBannerColors != null && Objects.equals(cachedBannerSource, bannerData))
            return cachedBannerColors;
        // Callers of this method share the cached array, while copyBannerColors hands out a new
        // one.
        cachedBannerSource = bannerData;
        cachedBannerColors = CommunityBannerCodec.decode(bannerData, getHexColor());
        return cachedBannerColors;
    }

    /**
     * Returns a new 4096-entry array; Arrays.copyOf pads with zeros or truncates if the decoded
     * length differs.
     */
    public int[] copyBannerColors() { return Arrays.copyOf(getBannerColors(), 64 * 64); }

    /**
     * Met à jour la partie profil public. Une révision plus ancienne est ignorée.
     */
    public boolean applyPublicProfile(CommunityData incoming) {
        // Rejects a null profile, a missing or different id, or an older revision; an equal
        // revision is applied again.
        if (incoming == null || incoming.id == null || id == null || !id.equals(incoming.id)
                || incoming.revision < revision) return false;
        name = incoming.name;
        tag = incoming.tag;
        description = incoming.description;
        color = incoming.color;
        type = incoming.type;
        level = incoming.level;
        xp = incoming.xp;
        xpToNext = incoming.xpToNext;
        membersCount = incoming.membersCount;
        activityDays = incoming.activityDays;
        xpBank = incoming.xpBank;
        xpTotal = incoming.xpTotal;
        // The cap only rises: a zero or negative incoming cap is ignored, an unlimited one becomes
        // Integer.MAX_VALUE, and otherwise the larger of the two is kept.
        if (incoming.generalCap > 0) {
            if (CommunityProgressionCapPolicy.isUnlimitedCap(incoming.generalCap)) {
                generalCap = Integer.MAX_VALUE;
            } else {
                generalCap = Math.max(generalCap, incoming.generalCap);
            }
        }
        rank = incoming.rank;
        ownerUuid = incoming.ownerUuid;
        createdAt = incoming.createdAt;
        // The banner cache is dropped only when the banner string actually changes.
        if (!Objects.equals(bannerData, incoming.bannerData)) {
            bannerData = incoming.bannerData;
            cachedBannerSource = null;
            cachedBannerColors = null;
        }
        if (incoming.treasury != null && !incoming.treasury.isJsonNull() && incoming.treasury.isJsonObject()) {
            treasury = incoming.treasury;
            unpackTreasury();
        } else {
            // Without a nested treasury, only positive flat balances are taken, so a zero in the
            // incoming profile does not wipe a known balance.
            if (incoming.lwcTreasuryBalance > 0) lwcTreasuryBalance = incoming.lwcTreasuryBalance;
            if (incoming.lwrcTreasuryBalance > 0) lwrcTreasuryBalance = incoming.lwrcTreasuryBalance;
        }
        // Fields not copied above, such as myRole, active, maxMembers and tags, keep their current
        // values.
        revision = incoming.revision;
        return true;
    }
}
