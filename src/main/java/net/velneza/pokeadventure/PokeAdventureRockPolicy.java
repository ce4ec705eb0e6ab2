/*
 * Static checks for rock tiles and interaction keys: a tile is a rock when it is exactly ROCK_T0
 * through ROCK_T4, and it is solid only while not yet broken. The expedition key set drops 257.
 */
package net.velneza.pokeadventure;

/** Pure tile and key policies for rocks. */
public final class PokeAdventureRockPolicy {
    private PokeAdventureRockPolicy() {}
    /**
     * matches requires the whole string to match, so null, "ROCK_T5" and "rock_t1" all return
     * false.
     */
    public static boolean isRock(String tile) { return tile != null && tile.matches("ROCK_T[0-4]"); }
    public static boolean isSolid(String tile, boolean alreadyBroken) { return isRock(tile) && !alreadyBroken; }
    public static boolean isInteractionKey(int keyCode) { return keyCode == 69 || keyCode == 32 || keyCode == 257; }
    public static boolean isExpeditionInteractionKey(int keyCode) { return keyCode == 69 || keyCode == 32; }
}
