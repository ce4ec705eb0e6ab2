/*
 * Holds one chat message as Gson reads it, including the sender's community tag and tag colour.
 */
package net.velneza.community.model;

import com.google.gson.annotations.SerializedName;

public class ChatMessage {
    public String id;
    @SerializedName("channel_id")
    public String channelId;
    @SerializedName("player_uuid")
    public String playerUuid;
    @SerializedName("sender_name")
    public String senderName;
    public String username;
    public String content;
    /** Tag public de la communauté du joueur. */
    @SerializedName("community_tag")
    public String communityTag;
    /** Couleur publique du tag, au format #RRGGBB. */
    @SerializedName("community_color")
    public String communityColor;
    @SerializedName("rank_token")
    public String rankToken;
    @SerializedName("client_nonce")
    public String clientNonce;
    public long revision;
    @SerializedName("created_at")
    public String createdAt;
    
    /**
     * Returns a plain 24-bit RGB value with no alpha; a null, blank or malformed colour such as
     * "#FFF" falls back to 0xA855F7.
     */
    public int getCommunityColor() {
        String value = communityColor == null ? "" : communityColor.trim();
        if (!value.matches("#[0-9A-Fa-f]{6}")) return 0xA855F7;
        try { return Integer.parseInt(value.substring(1), 16); }
        catch (NumberFormatException ignored) { return 0xA855F7; }
    }
}
