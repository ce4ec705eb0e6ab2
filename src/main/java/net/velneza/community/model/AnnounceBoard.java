/*
 * Holds one announcement board record as Gson reads it, mapping snake_case JSON keys onto its
 * owning community, who placed it, its position and world.
 */
package net.velneza.community.model;

import com.google.gson.annotations.SerializedName;

public class AnnounceBoard {
    public String id;
    @SerializedName("community_id")
    public String communityId;
    @SerializedName("placed_by")
    public String placedBy;
    public String type;
    public String content;
    @SerializedName("pos_x")
    public double posX;
    @SerializedName("pos_y")
    public double posY;
    @SerializedName("pos_z")
    public double posZ;
    @SerializedName("world_id")
    public String worldId;
    @SerializedName("copy_index")
    public int copyIndex;
    @SerializedName("placed_at")
    public String placedAt;
}
