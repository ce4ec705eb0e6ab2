/*
 * Gson data model for a portal-team listing and for the request and response bodies that
 * GroupApiService exchanges with the backend. @SerializedName maps each field and enum constant to
 * its snake_case or lowercase wire name, so the lowercased enum names that GroupApiService puts in
 * queries and bodies match what this model reads. Field initializers supply defaults when a
 * property is absent from the JSON. The helper methods answer membership and leadership questions
 * by comparing UUIDs in a hyphen- and case-insensitive form.
 */
package net.velneza.portalteams;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

/**
 * Un groupe/listing de portails.
 */
public class GroupListing {
    
    @SerializedName("id")
    public String id;
    
    @SerializedName("leader_uuid")
    public String leaderUuid;
    
    @SerializedName("leader_name")
    public String leaderName;
    
    @SerializedName("activity_type")
    public ActivityType activityType;
    
    @SerializedName("entry_mode")
    public EntryMode entryMode;
    
    @SerializedName("status")
    public Status status;
    
    @SerializedName("title")
    public String title;
    
    @SerializedName("description")
    public String description;
    
    @SerializedName("min_level")
    public int minLevel;
    
    /**
     * Defaults to 5 when the backend omits max_members. isFull compares the member count against
     * it.
     */
    @SerializedName("max_members")
    public int maxMembers = 5;
    
    @SerializedName("members")
    public List<MemberInfo> members;
    
    @SerializedName("price")
    public int price;
    
    @SerializedName("currency")
    public String currency;
    
    @SerializedName("created_at")
    public long createdAt;
    
    @SerializedName("expires_at")
    public long expiresAt;
    
    @SerializedName("location")
    public String location;
    
    @SerializedName("tags")
    public List<String> tags;
    
    @SerializedName("tier")
    public String tier; // Palier cible

    @SerializedName("tiers")
    public List<String> tiers; // Paliers sélectionnés

    @SerializedName("is_open_group")
    public boolean isOpenGroup;

    @SerializedName("previous_leader_uuid")
    public String previousLeaderUuid;

    @SerializedName("previous_leader_name")
    public String previousLeaderName;

    /**
     * Boxed, so an absent deadline stays null rather than becoming 0.
     */
    @SerializedName("leader_restore_deadline")
    public Long leaderRestoreDeadline;

    @SerializedName("leadership_revision")
    public long leadershipRevision;

    /**
     * Defaults to "STABLE" when the backend omits the field.
     */
    @SerializedName("leadership_sync_state")
    public String leadershipSyncState = "STABLE";

    @SerializedName("server_address")
    public String serverAddress;
    
    public enum ActivityType {
        /**
         * Wire names equal the lowercased constant names, which fetchListings relies on for its
         * type filter. For example, PORTAL_FARM maps to "portal_farm".
         */
        @SerializedName("dungeon") DUNGEON,
        @SerializedName("raid") RAID,
        @SerializedName("hideout") HIDEOUT,
        @SerializedName("portal_farm") PORTAL_FARM
    }
    
    public enum EntryMode {
        /**
         * The same rule applies to entry modes: FARM_TEAM is sent and read as "farm_team".
         */
        @SerializedName("free") FREE,
        @SerializedName("byok") BYOK,
        @SerializedName("paid") PAID,
        @SerializedName("sell") SELL,
        @SerializedName("farm_team") FARM_TEAM
    }
    
    public enum Status {
        /**
         * updateStatus sends name().toLowerCase(), which yields these exact names.
         */
        @SerializedName("open") OPEN,
        @SerializedName("full") FULL,
        @SerializedName("closed") CLOSED,
        @SerializedName("running") RUNNING
    }
    
    /**
     * A null members list counts as zero members.
     */
    public int getMemberCount() {
        return members != null ? members.size() : 0;
    }
    
    /**
     * A listing is full once the count reaches the limit, so 5 members with maxMembers 5 is full.
     * With maxMembers 0, any listing counts as full.
     */
    public boolean isFull() {
        return getMemberCount() >= maxMembers;
    }
    
    public boolean isLeader(String playerUuid) {
        // False when leaderUuid is null. Otherwise both sides are normalized, so "AB-CD" matches
        // "abcd". A null playerUuid becomes "" and matches only an empty leaderUuid.
        return leaderUuid != null && normalizeUuid(leaderUuid).equals(normalizeUuid(playerUuid));
    }
    
    public boolean hasPlayer(String playerUuid) {
        if (members == null) return false;
        // Null entries are skipped. A member whose uuid is null normalizes to "", so it matches a
        // null or empty playerUuid.
        return members.stream().anyMatch(m -> m != null && normalizeUuid(m.uuid).equals(normalizeUuid(playerUuid)));
    }

    private static String normalizeUuid(String uuid) {
        // Removes every hyphen and lowercases with Locale.ROOT, so the result does not depend on
        // the default locale. Null becomes "".
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }
    
    /**
     * One member entry. Without these values in the JSON, connected stays true and partySyncState
     * stays "active".
     */
    public static class MemberInfo {
        @SerializedName("uuid")
        public String uuid;
        
        @SerializedName("name")
        public String name;
        
        @SerializedName("role")
        public String role;
        
        @SerializedName("joined_at")
        public long joinedAt;

        @SerializedName("connected")
        public boolean connected = true;

        @SerializedName("disconnected_at")
        public Long disconnectedAt;

        @SerializedName("party_sync_state")
        public String partySyncState = "active";
        
        /**
         * The no-arg constructor lets Gson keep the field initializers as defaults.
         */
        public MemberInfo() {}
        
        public MemberInfo(String uuid, String name, String role) {
            this.uuid = uuid;
            this.name = name;
            this.role = role;
            // Stamps the join time as current epoch milliseconds. The no-arg path leaves joinedAt
            // at 0 unless the JSON sets it.
            this.joinedAt = System.currentTimeMillis();
        }
    }
    
    /**
     * Requête de création de listing.
     */
    public static class CreateRequest {
        /**
         * The primitive ints and boolean in this request are always serialized, so unset values go
         * out as 0 or false. Null strings and lists are omitted.
         */
        @SerializedName("leader_uuid")
        public String leaderUuid;
        
        @SerializedName("leader_name")
        public String leaderName;
        
        @SerializedName("activity_type")
        public ActivityType activityType;
        
        @SerializedName("entry_mode")
        public EntryMode entryMode;
        
        @SerializedName("title")
        public String title;
        
        @SerializedName("description")
        public String description;
        
        @SerializedName("min_level")
        public int minLevel;
        
        /**
         * Has no default here, unlike the 5 on GroupListing.maxMembers.
         */
        @SerializedName("max_members")
        public int maxMembers;
        
        @SerializedName("price")
        public int price;
        
        @SerializedName("currency")
        public String currency;
        
        @SerializedName("location")
        public String location;
        
        @SerializedName("tags")
        public List<String> tags;

        @SerializedName("tier")
        public String tier;

        @SerializedName("tiers")
        public List<String> tiers;

        @SerializedName("is_open_group")
        public boolean isOpenGroup;

        @SerializedName("server_address")
        public String serverAddress;
    }
    
    /**
     * Requête pour rejoindre un groupe.
     */
    public static class JoinRequest {
        @SerializedName("player_uuid")
        public String playerUuid;
        
        @SerializedName("player_name")
        public String playerName;
    }
    
    /**
     * Requête de réponse du leader à une demande.
     */
    public static class RespondRequest {
        @SerializedName("request_id")
        public String requestId;

        @SerializedName("actor_uuid")
        public String actorUuid;

        @SerializedName("leader_uuid")
        public String leaderUuid;
        
        @SerializedName("player_uuid")
        public String playerUuid;
        
        @SerializedName("player_name")
        public String playerName;
        
        @SerializedName("accept")
        public boolean accept;
    }

    /**
     * Requête d'édition des infos de listing par le leader.
     */
    public static class EditRequest {
        /**
         * Identifies the editor. editListing does not fill it in, so the caller must.
         */
        @SerializedName("requester")
        public String requester;

        @SerializedName("title")
        public String title;

        /**
         * Boxed, so leaving it null drops expires_at from the PATCH body under Gson's default null
         * handling.
         */
        @SerializedName("expires_at")
        public Long expiresAt;

        @SerializedName("description")
        public String description;
    }
    
    /**
     * Notification de demande reçue (pour le leader).
     */
    public static class JoinRequestNotification {
        @SerializedName("request_id")
        public String requestId;
        
        @SerializedName("listing_id")
        public String listingId;
        
        @SerializedName("player_uuid")
        public String playerUuid;
        
        @SerializedName("player_name")
        public String playerName;
        
        @SerializedName("title")  // Titre du listing
        public String title;
        
        @SerializedName("expires_at")
        public Long expiresAt;  // Expiration du listing
    }
    
    /**
     * Réponse API standard.
     */
    public static class ApiResponse<T> {
        /**
         * executeAsync reads this shape only when a 2xx body textually contains both the success
         * and data keys. success false on such a body becomes an error there, and message and
         * error are not read in that path.
         */
        @SerializedName("success")
        public boolean success;
        
        /**
         * For Boolean results, only whether this is null matters.
         */
        @SerializedName("data")
        public T data;
        
        @SerializedName("message")
        public String message;
        
        @SerializedName("error")
        public String error;
    }
    
    /**
     * Réponse de liste.
     */
    public static class ListResponse {
        /**
         * page and limit are whatever the backend returns. fetchListings always asks for 20 per
         * page.
         */
        @SerializedName("listings")
        public List<GroupListing> listings;
        
        @SerializedName("total")
        public int total;
        
        @SerializedName("page")
        public int page;
        
        @SerializedName("limit")
        public int limit;
    }
}
