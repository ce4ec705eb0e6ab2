/*
 * Extracts a rare capture by the local player from a despawn packet of unknown type by calling its
 * public no-argument accessors through reflection. decode checks the despawn reason and the owner,
 * then reads the creature's UUID and name from the spawn data. It builds labels from
 * RarePokemonClassifier.categoriesFor plus the packet's rarity flags. read looks accessors up in a
 * per-class cache.
 */
package net.velneza.client.mastery;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Reflection decoder for rare-capture despawn packets. */
public final class RareCapturePacketDecoder {
	/**
	 * Per-class map from method name to public zero-parameter method, built once per class on
	 * first use.
	 */
	private static final ClassValue<Map<String, Method>> ACCESSORS = new ClassValue<>() {
		@Override
		protected Map<String, Method> computeValue(Class<?> type) {
			HashMap<String, Method> methods = new HashMap<>();
			for (Method method : type.getMethods()) {
				if (method.getParameterCount() == 0) methods.put(method.getName(), method);
			}
			return Map.copyOf(methods);
		}
	};
	private RareCapturePacketDecoder() {}

	public record Capture(UUID pokemonUuid, String species, Set<String> labels, boolean shiny) {}

	public static Capture decode(Object packet, String localName) {
		if (packet == null || localName == null || localName.isBlank()) return null;
		// Any reflective or runtime failure below ends in null rather than an exception, for
		// example a null spawnData that makes read fail.
		try {
			if (!"CAPTURED".equals(read(packet, "despawnReason"))) return null;
			Object owner = read(packet, "playerName");
			if (!(owner instanceof String name) || !localName.equalsIgnoreCase(name)) return null;
			Object spawn = read(packet, "spawnData");
			Object rarity = read(packet, "rarity");
			Object id = read(spawn, "pokemonUUID");
			Object rawName = read(spawn, "translatedPokemonName");
			if (!(id instanceof UUID uuid) || !(rawName instanceof String raw) || raw.length() > 160) return null;
			String species = RarePokemonClassifier.normalizeSpecies(raw);
			Set<String> labels = new LinkedHashSet<>(RarePokemonClassifier.categoriesFor(species, Set.of()));
			if (Boolean.TRUE.equals(read(rarity, "isLegendary"))) labels.add("legendary");
			if (Boolean.TRUE.equals(read(rarity, "isMythical"))) labels.add("mythical");
			if (Boolean.TRUE.equals(read(rarity, "isUltraBeast"))) labels.add("ultra_beast");
			if (Boolean.TRUE.equals(read(rarity, "isParadox"))) labels.add("paradox");
			if (labels.isEmpty() || species.length() < 2 || species.length() > 96) return null;
			// Shiny only sets the flag. Unlike the labels, it does not make a capture qualify.
			return new Capture(uuid, species, Set.copyOf(labels), Boolean.TRUE.equals(read(rarity, "isShiny")));
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return null;
		}
	}

	private static Object read(Object object, String method) throws ReflectiveOperationException {
		Method accessor = ACCESSORS.get(object.getClass()).get(method);
		if (accessor == null) throw new NoSuchMethodException(method);
		return accessor.invoke(object);
	}
}
