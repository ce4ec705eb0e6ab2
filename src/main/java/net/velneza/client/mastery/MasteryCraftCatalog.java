/*
 * Decides whether a crafted item id earns mastery credit by checking it against two fixed sets.
 * One set lists Cobblemon snacks, juices, revives and potions in full. The other lists Poké Ball
 * ids written without a namespace, which get the cobblemon: prefix when the class loads.
 */
package net.velneza.client.mastery;

import java.util.Set;
import java.util.stream.Collectors;

/** Item ids whose crafting counts toward mastery. */
public final class MasteryCraftCatalog {
	private static final Set<String> DIRECT = Set.of(
		"cobblemon:poke_snack",
		"cobblemon:aprijuice_red", "cobblemon:aprijuice_yellow",
		"cobblemon:aprijuice_green", "cobblemon:aprijuice_blue",
		"cobblemon:aprijuice_pink", "cobblemon:aprijuice_black",
		"cobblemon:aprijuice_white", "cobblemon:revive",
		"cobblemon:max_revive", "cobblemon:potion", "cobblemon:super_potion",
		"cobblemon:hyper_potion", "cobblemon:max_potion",
		"cobblemon:full_restore"
	);
	/**
	 * Entries are stored without the namespace; the stream adds it and collects the result into an
	 * unmodifiable set.
	 */
	private static final Set<String> POKE_BALLS = Set.of(
		"poke_ball", "citrine_ball", "verdant_ball", "azure_ball",
		"roseate_ball", "slate_ball", "premier_ball", "heavy_ball",
		"lure_ball", "friend_ball", "love_ball", "level_ball",
		"fast_ball", "moon_ball", "great_ball", "ultra_ball",
		"safari_ball", "sport_ball", "park_ball", "net_ball",
		"dive_ball", "nest_ball", "repeat_ball", "timer_ball",
		"luxury_ball", "dusk_ball", "heal_ball", "quick_ball",
		"dream_ball", "beast_ball", "master_ball",
		"ancient_poke_ball", "ancient_citrine_ball",
		"ancient_verdant_ball", "ancient_azure_ball",
		"ancient_roseate_ball", "ancient_slate_ball",
		"ancient_ivory_ball", "ancient_great_ball",
		"ancient_ultra_ball", "ancient_feather_ball",
		"ancient_wing_ball", "ancient_jet_ball", "ancient_heavy_ball",
		"ancient_leaden_ball", "ancient_gigaton_ball"
	).stream().map(id -> "cobblemon:" + id).collect(Collectors.toUnmodifiableSet());

	private MasteryCraftCatalog() {}

	/**
	 * The id is trimmed and lower-cased first, so ' Cobblemon:Revive ' matches. Null becomes an
	 * empty string, which is in neither set.
	 */
	public static boolean eligible(String itemId) {
		String id = String.valueOf(itemId == null ? "" : itemId).trim().toLowerCase();
		return DIRECT.contains(id) || POKE_BALLS.contains(id);
	}

	/**
	 * Package-private access to the ball set, with the cobblemon: prefix already added.
	 */
	static Set<String> pokeBalls() { return POKE_BALLS; }
}
