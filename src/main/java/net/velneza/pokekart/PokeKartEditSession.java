/*
 * Stages a PokeKart map draft in static state. It holds five point layers stored as lists of
 * property maps, plus slow-surface block ids and recovery zones. Only one point layer is live at a
 * time, in VelneZaCommands.editingRings. activate and captureActive copy layers in and out of that
 * buffer, and the count and snapshot getters read the live buffer for the active layer. begin must
 * run first because it sets active. save then captures, validates and sends copies to
 * BackendApi.savePokeKart, and end captures before deactivating. Recovery zones bypass the ring
 * buffer and are built from two corner captures.
 */
package net.velneza.pokekart;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.client.commands.VelneZaCommands;
import net.velneza.parcours.BackendApi;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.parcours.RingData;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Client-local staging for the multi-layer PokeKart editor. */
public final class PokeKartEditSession {
	/**
	 * Clamps maxPlayers. isValid separately allows up to twice this many start slots, which is 32.
	 */
	public static final int MAX_PLAYERS = 16;

	public enum Layer {
		COURSE,
		START_SLOTS,
		ITEM_BOXES,
		BOOST_PADS,
		ROCKET_GUIDES,
		RECOVERY_ZONES
	}

	/**
	 * The active layer's points live in VelneZaCommands.editingRings while it is edited. They
	 * are copied back here only by captureActive, so these lists can lag behind the live buffer.
	 */
	private static final List<Map<String, Object>> courseRings = new ArrayList<>();
	private static final List<Map<String, Object>> startSlots = new ArrayList<>();
	private static final List<Map<String, Object>> itemBoxes = new ArrayList<>();
	private static final List<Map<String, Object>> boostPads = new ArrayList<>();
	private static final List<Map<String, Object>> rocketGuides = new ArrayList<>();
	/**
	 * Holds block ids normalized to "namespace:path", with no duplicates and at most 128 entries.
	 */
	private static final List<String> slowSurfaceBlocks = new ArrayList<>();
	private static final List<Map<String, Object>> recoveryZones = new ArrayList<>();
	/**
	 * Holds the first corner of a recovery zone in progress, or null when none is pending.
	 */
	private static class_243 pendingRecoveryCorner;
	private static String pendingRecoveryDimension = "";
	private static String pendingRecoveryWarp = "";
	private static Layer activeLayer = Layer.COURSE;
	/**
	 * Stays false until begin runs. While it is false, captureActive does nothing and the getters
	 * read the stored lists.
	 */
	private static boolean active;

	/**
	 * begin and updateMetadata mirror these fields into VelneZaCommands. Assigning them directly
	 * skips that mirroring.
	 */
	public static String name = "";
	public static String displayName = "";
	public static String warpName = "";
	public static String ringColor = "cyan";
	public static int laps = 3;
	public static int maxPlayers = MAX_PLAYERS;
	/**
	 * The default of 300_000 ms is five minutes.
	 */
	public static long maxTimeMs = 300_000L;

	private PokeKartEditSession() {
	}

	/**
	 * Wipes every layer and the shared playlist, then fills them from the map JSON, or from
	 * defaults when map is null. Editing always restarts on COURSE.
	 */
	public static void begin(JsonObject map) {
		active = true;
		courseRings.clear();
		startSlots.clear();
		itemBoxes.clear();
		boostPads.clear();
		rocketGuides.clear();
		slowSurfaceBlocks.clear();
		recoveryZones.clear();
		clearPendingRecoveryCorner();
		VelneZaCommands.editingPlaylist.clear();
		if (map == null) {
			name = "";
			displayName = "";
			warpName = "";
			ringColor = "cyan";
			laps = 3;
			maxPlayers = MAX_PLAYERS;
			maxTimeMs = 300_000L;
		} else {
			name = str(map, "name", "");
			// display_name falls back to the name that was just read.
			displayName = str(map, "display_name", name);
			warpName = str(map, "warp_name", "");
			ringColor = str(map, "ring_color", "cyan");
			laps = integer(map, "laps", 3);
			// The clamp keeps the value within 2..16, e.g. 40 becomes 16 and 1 becomes 2.
			maxPlayers = Math.max(2, Math.min(MAX_PLAYERS, integer(map, "max_players", MAX_PLAYERS)));
			maxTimeMs = longValue(map, "max_time_ms", 300_000L);
			readRings(map, "rings", courseRings);
			readRings(map, "start_slots", startSlots);
			readRings(map, "item_boxes", itemBoxes);
			readRings(map, "boost_pads", boostPads);
			readRings(map, "rocket_guides", rocketGuides);
			readStrings(map, "slow_surface_blocks", slowSurfaceBlocks);
			readRings(map, "recovery_zones", recoveryZones);
			if (map.has("playlist") && map.get("playlist").isJsonArray()) {
				for (JsonElement track : map.getAsJsonArray("playlist")) {
					// Only primitive playlist entries are kept, and nested objects or arrays are
					// skipped.
					if (track.isJsonPrimitive()) {
						VelneZaCommands.editingPlaylist.add(track.getAsString());
					}
				}
			}
		}
		VelneZaCommands.editingName = name;
		VelneZaCommands.editingDisplayName = displayName;
		VelneZaCommands.editingRingColor = ringColor;
		activeLayer = Layer.COURSE;
		// No capture happens first, so whatever was in editingRings before begin is dropped.
		loadActiveBuffer(courseRings);
	}

	public static void updateMetadata(String name, String displayName, String warp, int laps, int maxPlayers, long maxTimeMs, String color) {
		PokeKartEditSession.name = name;
		PokeKartEditSession.displayName = displayName;
		PokeKartEditSession.warpName = warp;
		PokeKartEditSession.laps = laps;
		// maxPlayers gets the same 2..16 clamp as in begin. laps and maxTimeMs are stored
		// unchecked.
		PokeKartEditSession.maxPlayers = Math.max(2, Math.min(MAX_PLAYERS, maxPlayers));
		PokeKartEditSession.maxTimeMs = maxTimeMs;
		ringColor = color;
		VelneZaCommands.editingName = name;
		VelneZaCommands.editingDisplayName = displayName;
		VelneZaCommands.editingRingColor = color;
	}

	public static void activate(Layer layer) {
		// Capturing before the switch saves the live edits into the old layer's list, not the new
		// one.
		captureActive();
		activeLayer = layer;
		VelneZaCommands.editingRingColor = layer == Layer.START_SLOTS ? "yellow"
				: layer == Layer.ITEM_BOXES ? "purple"
				: layer == Layer.BOOST_PADS ? "rainbow"
				: layer == Layer.ROCKET_GUIDES || layer == Layer.RECOVERY_ZONES ? "orange" : ringColor;
		// Start slots get a radius of 2.0, item boxes, rocket guides and boost pads get 1.5, and
		// course and recovery get 3.0.
		ParcoursEditMode.setCurrentRadius(layer == Layer.START_SLOTS ? 2.0f : layer == Layer.ITEM_BOXES || layer == Layer.ROCKET_GUIDES || layer == Layer.BOOST_PADS ? 1.5f : 3.0f);
		if (layer == Layer.RECOVERY_ZONES) {
			// The recovery layer only empties the live buffer, because bufferFor throws for it.
			VelneZaCommands.editingRings.clear();
		} else {
			loadActiveBuffer(bufferFor(layer));
		}
	}

	/**
	 * Copies the live buffer into the active layer's list, then normalizes points for item boxes,
	 * rocket guides and boost pads. It returns early for the recovery layer, which has no buffer.
	 */
	public static void captureActive() {
		if (!active) return;
		if (activeLayer == Layer.RECOVERY_ZONES) return;
		List<Map<String, Object>> target = bufferFor(activeLayer);
		target.clear();
		target.addAll(copy(VelneZaCommands.editingRings));
		if (activeLayer == Layer.ITEM_BOXES || activeLayer == Layer.ROCKET_GUIDES || activeLayer == Layer.BOOST_PADS) {
			class_310 mc = class_310.method_1551();
			// Falls back to "" when no world is loaded.
			String dim = mc != null && mc.field_1687 != null
					? mc.field_1687.method_27983().method_29177().toString() : "";
			for (int i = 0; i < target.size(); i++) {
				Map<String, Object> point = target.get(i);
				// putIfAbsent keeps a dimension already on the point and fills only missing ones.
				point.putIfAbsent("dimension", dim);
				if (activeLayer != Layer.BOOST_PADS) {
					// Clamps item box radii to 0.5..4.0 and rocket guide radii to 0.5..6.0, with a
					// missing or non-numeric radius treated as 1.5. For example, a guide radius of
					// 9 becomes 6.0 and a box radius of 0.2 becomes 0.5.
					point.put("radius", Math.max(0.5, Math.min(activeLayer == Layer.ITEM_BOXES ? 4.0 : 6.0, number(point.get("radius"), 1.5))));
				} else {
					// Boost pads are forced to a fixed 2×2 footprint and a pitch of 90, whatever
					// was authored.
					point.put("width", 2.0);
					point.put("length", 2.0);
					point.put("pitchDeg", 90.0);
				}
				if (activeLayer == Layer.ROCKET_GUIDES) {
					// order is rewritten from the list index on every capture, so deletions
					// renumber the guides 0..n-1.
					point.put("order", i);
				}
			}
		}
	}

	private static void loadActiveBuffer(List<Map<String, Object>> source) {
		VelneZaCommands.editingRings.clear();
		VelneZaCommands.editingRings.addAll(copy(source));
	}

	public static void save(Consumer<Boolean> callback) {
		captureActive();
		// An invalid draft never reaches the backend. The callback gets false if one was given.
		if (!isValid()) {
			if (callback != null) callback.accept(false);
			return;
		}
		// The player count sent is min(16, maxPlayers, startSlots.size()), e.g. maxPlayers 8 with
		// 5 slots sends 5.
		BackendApi.savePokeKart(name, displayName, copy(courseRings), copy(startSlots), copy(itemBoxes),
				copy(boostPads), copy(rocketGuides), new ArrayList<>(slowSurfaceBlocks), copy(recoveryZones),
				new ArrayList<>(VelneZaCommands.editingPlaylist), laps, warpName,
				Math.min(MAX_PLAYERS, Math.min(maxPlayers, startSlots.size())), maxTimeMs, ringColor, callback);
	}

	/**
	 * Reads the stored lists, not the live buffer, so callers need captureActive first, as save
	 * does.
	 */
	public static boolean isValid() {
		return active && !name.isBlank() && !warpName.isBlank() && !courseRings.isEmpty()
				&& startSlots.size() >= 2 && startSlots.size() <= MAX_PLAYERS * 2;
	}

	public static boolean isActive() { return active; }
	public static Layer getActiveLayer() { return activeLayer; }
	public static int courseRingCount() { return countFor(Layer.COURSE); }
	public static int startSlotCount() { return countFor(Layer.START_SLOTS); }
	public static int itemBoxCount() { return countFor(Layer.ITEM_BOXES); }
	public static int boostPadCount() { return countFor(Layer.BOOST_PADS); }
	public static int rocketGuideCount() { return countFor(Layer.ROCKET_GUIDES); }
	public static int slowSurfaceBlockCount() { return slowSurfaceBlocks.size(); }
	public static int recoveryZoneCount() { return recoveryZones.size(); }

	/**
	 * Counts overlaps for the editor to warn about. It checks each adjacent pair of course rings
	 * in both directions with RingData.isInside, with 0.4 added to the other ring's radius. It
	 * also checks each box against each ring with the box radius plus 0.55. Pairs are checked only
	 * when sameAuthoredDimension matches, and the live buffer is used for whichever layer is
	 * active.
	 */
	public static int ambiguousCollisionCount() {
		List<Map<String, Object>> rings = active && activeLayer == Layer.COURSE
				? VelneZaCommands.editingRings : courseRings;
		List<Map<String, Object>> boxes = active && activeLayer == Layer.ITEM_BOXES
				? VelneZaCommands.editingRings : itemBoxes;
		int warnings = 0;
		// The i + 1 bound stops at the last pair, so fewer than two rings produce no pair
		// warnings.
		for (int i = 0; i + 1 < rings.size(); i++) {
			RingData first = ringData(rings.get(i), i);
			RingData second = ringData(rings.get(i + 1), i + 1);
			if (sameAuthoredDimension(rings.get(i), rings.get(i + 1))
					&& (first.isInside(second.center, second.radius + 0.4) || second.isInside(first.center, first.radius + 0.4))) {
				warnings++;
			}
		}
		for (int ringIndex = 0; ringIndex < rings.size(); ringIndex++) {
			RingData ring = ringData(rings.get(ringIndex), ringIndex);
			for (Map<String, Object> box : boxes) {
				if (!sameAuthoredDimension(rings.get(ringIndex), box)) continue;
				class_243 position = new class_243(number(box.get("x"), 0), number(box.get("y"), 0), number(box.get("z"), 0));
				// One box can add a warning for each ring it falls inside.
				if (ring.isInside(position, number(box.get("radius"), 1.5) + 0.55)) warnings++;
			}
		}
		return warnings;
	}

	public static List<String> slowSurfaceBlocksSnapshot() { return new ArrayList<>(slowSurfaceBlocks); }
	public static List<Map<String, Object>> recoveryZonesSnapshot() { return copy(recoveryZones); }

	/**
	 * A null list leaves the set empty. Invalid ids and duplicates are dropped, and input stops
	 * being added after 128 entries.
	 */
	public static void replaceSlowSurfaceBlocks(List<String> values) {
		slowSurfaceBlocks.clear();
		if (values == null) return;
		for (String value : values) {
			String normalized = normalizeBlockId(value);
			if (normalized != null && !slowSurfaceBlocks.contains(normalized) && slowSurfaceBlocks.size() < 128) {
				slowSurfaceBlocks.add(normalized);
			}
		}
	}

	/**
	 * Lowercases the id and adds the "minecraft" namespace when none is given. For example, "
	 * Stone" becomes "minecraft:stone", while "foo bar" fails the pattern and gives null.
	 */
	public static String normalizeBlockId(String raw) {
		if (raw == null) return null;
		String value = raw.trim().toLowerCase(Locale.ROOT);
		if (!value.contains(":")) value = "minecraft:" + value;
		return value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? value : null;
	}

	public static void startRecoverySelection(String warp) {
		clearPendingRecoveryCorner();
		// A leading "/warp " prefix is stripped case-insensitively, e.g. "/WARP spawn" becomes
		// "spawn".
		pendingRecoveryWarp = warp == null ? "" : warp.trim().replaceFirst("(?i)^/warp\\s+", "");
		activate(Layer.RECOVERY_ZONES);
	}

	/** @return 1 for first corner, 2 for a completed zone, or 0 when refused. */
	public static int captureRecoveryCorner(class_746 player) {
		if (!active || activeLayer != Layer.RECOVERY_ZONES || player == null || player.method_37908() == null) return 0;
		String warp = pendingRecoveryWarp;
		// The warp is checked on every call, so a bad warp refuses even the first corner.
		if (warp.isBlank() || !warp.matches("[A-Za-z0-9_-]{1,64}")) return 0;
		String dimension = player.method_37908().method_27983().method_29177().toString();
		class_243 point = player.method_19538();
		// The first call only remembers the corner and its dimension. The second call builds the
		// zone.
		if (pendingRecoveryCorner == null) {
			pendingRecoveryCorner = point;
			pendingRecoveryDimension = dimension;
			return 1;
		}
		// A second corner in another dimension is refused, but the first corner stays pending so
		// the player can retry. At most 128 zones are kept.
		if (!pendingRecoveryDimension.equals(dimension) || recoveryZones.size() >= 128) return 0;
		Map<String, Object> zone = new LinkedHashMap<>();
		zone.put("id", "recovery_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
		// Bounds snap to whole blocks, and each max gets +1 so the far block is included. For
		// example, corners at 3.7 and 1.2 give min 1.0 and max 4.0.
		zone.put("min_x", Math.floor(Math.min(pendingRecoveryCorner.field_1352, point.field_1352)));
		zone.put("min_y", Math.floor(Math.min(pendingRecoveryCorner.field_1351, point.field_1351)));
		zone.put("min_z", Math.floor(Math.min(pendingRecoveryCorner.field_1350, point.field_1350)));
		zone.put("max_x", Math.floor(Math.max(pendingRecoveryCorner.field_1352, point.field_1352)) + 1.0);
		zone.put("max_y", Math.floor(Math.max(pendingRecoveryCorner.field_1351, point.field_1351)) + 1.0);
		zone.put("max_z", Math.floor(Math.max(pendingRecoveryCorner.field_1350, point.field_1350)) + 1.0);
		zone.put("dimension", dimension);
		zone.put("warp_name", pendingRecoveryWarp);
		recoveryZones.add(zone);
		clearPendingRecoveryCorner();
		return 2;
	}

	public static boolean removeLastRecoveryZone() {
		// Removing a zone also abandons any half-finished corner.
		clearPendingRecoveryCorner();
		if (recoveryZones.isEmpty()) return false;
		recoveryZones.remove(recoveryZones.size() - 1);
		return true;
	}

	public static void removeRecoveryZone(int index) {
		// An out-of-range index is ignored silently.
		if (index >= 0 && index < recoveryZones.size()) recoveryZones.remove(index);
	}

	public static class_243 pendingRecoveryCorner() { return pendingRecoveryCorner; }
	public static String pendingRecoveryDimension() { return pendingRecoveryDimension; }
	public static String pendingRecoveryWarp() { return pendingRecoveryWarp; }
	public static void clearPendingRecoveryCorner() { pendingRecoveryCorner = null; pendingRecoveryDimension = ""; }

	public static List<Map<String, Object>> itemBoxesSnapshot() {
		// Returns a copy, taken from the live buffer when item boxes are the active layer.
		return copy(active && activeLayer == Layer.ITEM_BOXES ? VelneZaCommands.editingRings : itemBoxes);
	}

	public static List<Map<String, Object>> boostPadsSnapshot() {
		return copy(active && activeLayer == Layer.BOOST_PADS ? VelneZaCommands.editingRings : boostPads);
	}

	public static List<RingData> courseRingsForRender() {
		// Ring radius defaults to 3, and each ring's color falls back to the map's ringColor.
		List<Map<String, Object>> source = active && activeLayer == Layer.COURSE ? VelneZaCommands.editingRings : courseRings;
		List<RingData> result = new ArrayList<>(source.size());
		for (int i = 0; i < source.size(); i++) {
			Map<String, Object> ring = source.get(i);
			result.add(new RingData(new class_243(number(ring.get("x"), 0),
					number(ring.get("y"), 0), number(ring.get("z"), 0)),
					(float) number(ring.get("radius"), 3), (float) number(ring.get("yawDeg"), 0),
					(float) number(ring.get("pitchDeg"), 0), i, String.valueOf(ring.getOrDefault("color", ringColor))));
		}
		return result;
	}

	/**
	 * For point layers, clearing the live buffer and then capturing empties the stored list too.
	 * For recovery zones, only the pending corner is dropped and finished zones stay.
	 */
	public static void discardActiveLayer() {
		if (activeLayer == Layer.RECOVERY_ZONES) {
			clearPendingRecoveryCorner();
			return;
		}
		VelneZaCommands.editingRings.clear();
		captureActive();
	}

	public static void end() {
		// Captures before deactivating so the last edits persist. The stored lists remain until
		// the next begin.
		captureActive();
		clearPendingRecoveryCorner();
		active = false;
		VelneZaCommands.editingRings.clear();
	}

	/**
	 * Makes a new map per row, so stored rows and live rows do not share map instances. The values
	 * themselves are not copied.
	 */
	private static List<Map<String, Object>> copy(List<Map<String, Object>> input) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> row : input) out.add(new LinkedHashMap<>(row));
		return out;
	}

	private static List<Map<String, Object>> bufferFor(Layer layer) {
		return switch (layer) {
			case COURSE -> courseRings;
			case START_SLOTS -> startSlots;
			case ITEM_BOXES -> itemBoxes;
			case BOOST_PADS -> boostPads;
			case ROCKET_GUIDES -> rocketGuides;
			case RECOVERY_ZONES -> throw new IllegalStateException("Recovery zones do not use the ring buffer");
		};
	}

	private static int countFor(Layer layer) {
		// Uses the live buffer for the active layer, because its stored list may be stale.
		return active && activeLayer == layer ? VelneZaCommands.editingRings.size() : bufferFor(layer).size();
	}

	private static RingData ringData(Map<String, Object> ring, int index) {
		return new RingData(new class_243(number(ring.get("x"), 0),
				number(ring.get("y"), 0), number(ring.get("z"), 0)),
				(float) number(ring.get("radius"), 3), (float) number(ring.get("yawDeg"), 0),
				(float) number(ring.get("pitchDeg"), 0), index);
	}

	private static boolean sameAuthoredDimension(Map<String, Object> first, Map<String, Object> second) {
		String left = String.valueOf(first.getOrDefault("dimension", "")).trim();
		String right = String.valueOf(second.getOrDefault("dimension", "")).trim();
		// An empty dimension on either side counts as a match, and the comparison ignores case.
		return left.isEmpty() || right.isEmpty() || left.equalsIgnoreCase(right);
	}

	/**
	 * Any non-Number, including a numeric string, yields the fallback.
	 */
	private static double number(Object value, double fallback) { return value instanceof Number n ? n.doubleValue() : fallback; }

	private static void readRings(JsonObject source, String key, List<Map<String, Object>> target) {
		if (!source.has(key) || !source.get(key).isJsonArray()) return;
		for (JsonElement element : source.getAsJsonArray(key)) {
			if (!element.isJsonObject()) continue;
			Map<String, Object> ring = new LinkedHashMap<>();
			JsonObject json = element.getAsJsonObject();
			for (String field : json.keySet()) {
				JsonElement value = json.get(field);
				if (!value.isJsonPrimitive()) continue;
				// Every JSON number is stored as a Double, e.g. 3 becomes 3.0, which number()
				// accepts. Object and array fields are skipped.
				if (value.getAsJsonPrimitive().isNumber()) ring.put(field, value.getAsDouble());
				else if (value.getAsJsonPrimitive().isBoolean()) ring.put(field, value.getAsBoolean());
				else ring.put(field, value.getAsString());
			}
			target.add(ring);
		}
	}

	private static void readStrings(JsonObject source, String key, List<String> target) {
		if (!source.has(key) || !source.get(key).isJsonArray()) return;
		for (JsonElement element : source.getAsJsonArray(key)) {
			if (!element.isJsonPrimitive()) continue;
			String normalized = normalizeBlockId(element.getAsString());
			if (normalized != null && !target.contains(normalized) && target.size() < 128) target.add(normalized);
		}
	}

	private static String str(JsonObject source, String key, String fallback) {
		// A missing key, a JSON null or an unreadable value yields the fallback. The same holds
		// for the int and long readers below.
		try { return source.has(key) && !source.get(key).isJsonNull() ? source.get(key).getAsString() : fallback; } catch (Exception ignored) { return fallback; }
	}
	private static int integer(JsonObject source, String key, int fallback) {
		try { return source.has(key) ? source.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
	}
	private static long longValue(JsonObject source, String key, long fallback) {
		try { return source.has(key) ? source.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; }
	}
}
