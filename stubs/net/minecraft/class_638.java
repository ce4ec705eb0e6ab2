// Stand-in for Minecraft's ClientWorld (the host game, which can't be had here): the overworld as the client
// holds it, with the players it has.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    /**
     * Always the overworld here; the game's client world can be any dimension.
     */
    public class_638() {
        super(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld")), true);
    }

    @Override
    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities) if (entity instanceof class_742 player) players.add(player);
        return players;
    }
}
