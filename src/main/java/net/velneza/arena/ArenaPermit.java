/*
 * Gson model of an arena creation permit: its owner, when and from what source it was granted, its
 * type, the arena it is assigned to and whether it is active.
 */
package net.velneza.arena;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * Modèle de Permis de Création d'Arène.
 */
public class ArenaPermit {
    @SerializedName("permitId")
    public UUID permitId;

    @SerializedName("ownerUUID")
    public UUID ownerUUID;

    @SerializedName("grantedAt")
    public long grantedAt;

    @SerializedName("source")
    public String source;

    @SerializedName("type")
    public String type;

    @SerializedName("assignedArenaId")
    public String assignedArenaId;

    @SerializedName("active")
    public boolean active;
}
