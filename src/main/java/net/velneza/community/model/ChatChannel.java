/*
 * Plain data holder for one chat channel as Gson fills it, with the snake_case JSON keys mapped
 * through SerializedName; isSubChannel is the only member that derives anything from the fields.
 */
package net.velneza.community.model;

import com.google.gson.annotations.SerializedName;

public class ChatChannel {
    public String id;
    public String name;
    /** "general" for the community's main channel; it can't be moved or deleted. Never null when absent. */
    public String type = "";
    @SerializedName("parent_id")
    public String parentId;
    @SerializedName("role_required")
    public String roleRequired;
    @SerializedName("order_index")
    public int orderIndex;
    public long revision;

    /** A channel with a parent is shown under it; a root channel has none. */
    public boolean isSubChannel() {
        // An empty parentId counts the same as null, so both mark a root channel.
        return parentId != null && !parentId.isEmpty();
    }
}
