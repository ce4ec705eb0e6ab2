// Stands in for the Academy mod's booster opening screen (Cobblemon Academy, which can't be had here). The mod knows
// it only by its class name: while it is open, a booster is being opened and its cards arrive in the inventory.
package abeshutt.staracademy.screen;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class BoosterPackScreen extends class_437 {
    public BoosterPackScreen() {
        super(class_2561.method_43470("Booster Pack"));
    }
}
