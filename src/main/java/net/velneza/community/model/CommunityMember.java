/*
 * Holds one community membership as Gson reads it, with role checks.
 */
package net.velneza.community.model;

import com.google.gson.annotations.SerializedName;

public class CommunityMember {
    public String id;
    @SerializedName("community_id")
    public String communityId;
    @SerializedName("player_uuid")
    public String playerUuid;
    public String username;
    public String role;
    public int level;
    @SerializedName("xp_contrib")
    public int xpContrib;
    @SerializedName("joined_at")
    public String joinedAt;
    
    /**
     * Roles compare exactly and case-sensitively: high rank covers owner and adjoint, staff adds
     * responsable and moderateur, and a null role passes neither.
     */
    public boolean isHighRank() {
        return "owner".equals(role) || "adjoint".equals(role);
    }
    
    public boolean isStaff() {
        return "owner".equals(role) || "adjoint".equals(role) || "responsable".equals(role) || "moderateur".equals(role);
    }
}
