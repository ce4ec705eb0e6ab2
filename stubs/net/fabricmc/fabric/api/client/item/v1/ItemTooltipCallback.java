// Stand-in for Fabric API's ItemTooltipCallback: fired by the game when an item's tooltip lines are
// built; listeners may change the list.
package net.fabricmc.fabric.api.client.item.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

import java.util.List;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, tooltipContext, tooltipType, lines) -> {
        for (ItemTooltipCallback listener : listeners) listener.getTooltip(stack, tooltipContext, tooltipType, lines);
    });

    void getTooltip(class_1799 stack, class_1792.class_9635 tooltipContext, class_1836 tooltipType, List<class_2561> lines);
}
