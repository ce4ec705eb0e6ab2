package net.velneza.client.render;

import net.minecraft.class_310;

/** Shared per-tick particle budget for client-side particle emitters. */
public final class VelneZaParticleBudget {
	static final int MAX_PARTICLES_PER_TICK = 192;
	/**
	 * Long.MIN_VALUE never equals a real tick value, so the first claim after startup or reset
	 * always refills the budget.
	 */
	private static long tick = Long.MIN_VALUE;
	private static int remaining;

	private VelneZaParticleBudget() {
	}

	/**
	 * Grants up to what is left of the 192 for the current tick. For example, requests of 150 then
	 * 100 in one tick get 150 and 42.
	 */
	public static int claim(int requested) {
		if (requested <= 0) {
			return 0;
		}
		class_310 client = class_310.method_1551();
		// Falls back to a 50 ms wall-clock tick when no world is loaded.
		long current = client == null || client.field_1687 == null ? System.nanoTime() / 50_000_000L : client.field_1687.method_8510();
		if (current != tick) {
			tick = current;
			remaining = MAX_PARTICLES_PER_TICK;
		}
		int granted = Math.min(requested, remaining);
		remaining -= granted;
		return granted;
	}

	public static void reset() {
		tick = Long.MIN_VALUE;
		remaining = 0;
	}
}
