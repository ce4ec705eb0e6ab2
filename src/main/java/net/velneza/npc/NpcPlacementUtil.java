/*
 * Reads the player's view angles for NPC placement: yaw goes through class_3532.method_15393,
 * pitch is clamped to -90..90, and both are rounded to one decimal.
 */
package net.velneza.npc;

import net.minecraft.class_3532;
import net.minecraft.class_746;

public final class NpcPlacementUtil {
	private NpcPlacementUtil() {}

	public static float viewYaw(class_746 player) {
		if (player == null) return 0.0F;
		return roundTenth(class_3532.method_15393(player.method_5791()));
	}

	public static float viewPitch(class_746 player) {
		if (player == null) return 0.0F;
		return roundTenth(class_3532.method_15363(player.method_36455(), -90.0F, 90.0F));
	}

	/**
	 * For example, 37.46 becomes 374.6, rounds to 375, and gives 37.5.
	 */
	private static float roundTenth(float value) {
		return Math.round(value * 10.0F) / 10.0F;
	}
}
