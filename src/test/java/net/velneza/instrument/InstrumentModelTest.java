/*
 * Puts a HARP equipment on the backend and ticks until InstrumentEquipmentClient reports it for
 * the player. It then calls the item renderer mixin's model hook directly through reflection to
 * see which model each item gets.
 */
package net.velneza.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.mixin.ItemRendererMixin;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class InstrumentModelTest {
    /**
     * The instrument the backend says the player has equipped is drawn in place of the held instrument item
     * (the item renderer's model hook); another item keeps its own model.
     */
    @Test
    void heldInstrumentItemShowsTheEquippedInstrument() throws Exception {
        Play.put("/api/instruments/equipment", "{\"equipment\":{\"player_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\","
                + "\"equipped\":true,\"instrument\":\"HARP\",\"revision\":1}}");
        Play.game();
        var player = class_310.method_1551().field_1724;
        // Ticks for at most 5 s; if the equipment never arrives, the loop just ends and the harp
        // assertion fails.
        long end = System.currentTimeMillis() + 5_000;
        while (InstrumentEquipmentClient.equipped(player) == null && System.currentTimeMillis() < end) Play.type(":tick 1");

        assertEquals("velneza:item/instruments/harp", String.valueOf(model(new class_1799(class_1802.field_8695), player)));
        // The hook sets no return value for this item, so null comes back.
        assertNull(model(new class_1799(class_1802.field_8251), player));
    }

    /**
     * Builds a fresh mixin instance and invokes the private hook with the stack, the holder's
     * world, the holder and 0; whatever the hook set on the callback is the model, or null if it
     * set none.
     */
    private static class_1087 model(class_1799 stack, class_1309 holder) throws Exception {
        Method hook = ItemRendererMixin.class.getDeclaredMethod("velneza$instrumentModel", class_1799.class,
                class_1937.class, class_1309.class, int.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // Cancellable must be true, because Mixin's setReturnValue cancels the callback and that
        // fails on a non-cancellable one.
        CallbackInfoReturnable<class_1087> cir = new CallbackInfoReturnable<>("getModel", true);
        hook.invoke(ItemRendererMixin.class.getDeclaredConstructor().newInstance(), stack, holder.method_37908(), holder, 0, cir);
        return cir.getReturnValue();
    }
}
