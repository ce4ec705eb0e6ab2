/*
 * Decides whether world-render callbacks should be skipped, returning true when the client is null
 * or any of its world, player, network handler or interaction manager is absent; on connection
 * close it clears NPC glow tracking and speaker playback.
 */
package net.velneza.client.render;

import net.velneza.npc.NpcGlowTracker;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.minecraft.class_310;

/** Rejects world-render callbacks while the client is between worlds. */
public final class WorldRenderTransitionGuard {
	private WorldRenderTransitionGuard() {
	}

	public static boolean shouldSkip(class_310 client) {
		return client == null || shouldSkip(client.field_1687 != null, client.field_1724 != null,
			client.method_1562() != null, client.field_1761 != null);
	}

	static boolean shouldSkip(boolean worldPresent, boolean playerPresent, boolean networkPresent, boolean interactionPresent) {
		return !worldPresent || !playerPresent || !networkPresent || !interactionPresent;
	}

	public static void onConnectionClosed() {
		NpcGlowTracker.clear();
		SpeakerPlaybackManager.reset();
	}
}
