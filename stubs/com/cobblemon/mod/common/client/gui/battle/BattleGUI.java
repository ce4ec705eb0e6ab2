// Stands in for Cobblemon's battle screen (Cobblemon can't be had here): the screen Cobblemon opens when a battle
// starts. The mod knows it by class name only.
package com.cobblemon.mod.common.client.gui.battle;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public final class BattleGUI extends class_437 {
    public BattleGUI() {
        super(class_2561.method_43470("Battle"));
    }
}
