/*
 * Spreads texture registration across client ticks: each tick runs one of three cache tick methods
 * in turn and times the work under one telemetry key.
 */
package net.velneza.client.render;

import net.velneza.loupgarou.LoupGarouTextureCache;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.pokequiz.PokeQuizTextureCache;
import net.velneza.util.ClientPerfTelemetry;

/** Spreads client texture registration work across ticks, one cache per tick in rotation. */
public final class ClientTextureWorkScheduler {
	private static int phase;

	private ClientTextureWorkScheduler() {
	}

	public static void tick() {
		long measured = ClientPerfTelemetry.begin();
		try {
			// Each call advances phase by one, so 0 runs the skin queue, 1 the quiz cache, 2 the
			// third cache, and 3 % 3 = 0 starts the cycle again.
			switch (phase++ % 3) {
				case 0 -> NpcSkinLoader.tickRegistrationQueue();
				case 1 -> PokeQuizTextureCache.tick();
				default -> LoupGarouTextureCache.tick();
			}
		} finally {
			ClientPerfTelemetry.end("tick.texture_registration", measured);
		}
	}

	/**
	 * Advances the same shared phase as tick, so calling it shifts which cache the next tick runs.
	 */
	static int nextPhaseForTest() {
		return phase++ % 3;
	}
}
