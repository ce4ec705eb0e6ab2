package net.velneza.npc;

import java.util.HashMap;
import java.util.Map;

/**
 * Pose an NPC can be in.
 * The string `id` must match exactly the "pose" field in the JSON.
 */
public enum NpcPose {

	STANDING       ("standing"),
	SITTING_CHAIR  ("sitting_chair"),
	/**
	 * The JSON id is "sitting_floor", not "sitting_ground", so data must use "sitting_floor".
	 */
	SITTING_GROUND ("sitting_floor"),
	SLEEPING       ("sleeping"),
	DEAD           ("dead"),
	ELYTRA         ("elytra"),
	CUSTOM         ("custom");   // only when pose == CUSTOM do we read customPose

	public final String id;

	NpcPose(String id) { this.id = id; }

	// Lookup map to turn "sitting_chair" → NpcPose.SITTING_CHAIR
	private static final Map<String, NpcPose> BY_ID = new HashMap<>();
	static {
		for (NpcPose p : values()) BY_ID.put(p.id, p);
	}

	/** Converts a JSON string into a NpcPose. Returns STANDING if unknown. */
	public static NpcPose fromId(String id) {
		// Unknown, misspelled or null ids map to STANDING. The lookup is case-sensitive.
		return BY_ID.getOrDefault(id, STANDING);
	}
}
