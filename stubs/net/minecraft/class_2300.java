// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2300 stands in for EntitySelector: the player name typed for an entity argument.
package net.minecraft;

public final class class_2300 {
    /**
     * Just a name, unlike Minecraft's filtering selectors.
     */
    private final String playerName;

    public class_2300(String playerName) {
        this.playerName = playerName;
    }

    public String standinPlayerName() {
        return playerName;
    }
}
