// Stand-in for Minecraft's LivingEntity (the host game, which can't be had here): health, equipment, effects,
// body and head rotation and limb animation of a living entity, with only the members the mod uses.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, class_1293> effects = new HashMap<>();
    private final Map<class_6880<class_1320>, class_1324> attributes = new HashMap<>();
    /** Previous and current body yaw, previous and current head yaw. */
    public float field_6220;
    public float field_6283;
    public float field_6259;
    public float field_6241;
    public final class_8080 field_42108 = new class_8080();

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** Nothing harms the stand-in's entities: they keep full health. */
    public float method_6032() { return method_6063(); }
    public float method_6063() { return 20.0F; }
    public boolean method_29504() { return false; }

    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    public class_1799 method_5998(class_1268 hand) { return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171); }
    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack); }
    public class_1799 method_6047() { return method_5998(class_1268.field_5808); }
    public class_1799 method_6079() { return method_5998(class_1268.field_5810); }
    /**
     * Always the right arm here; the game reads the entity's main-arm setting.
     */
    public class_1306 method_6068() { return class_1306.field_6183; }
    public void method_6104(class_1268 hand) {}
    public boolean method_6128() { return false; }

    /** Active status effects, by effect; they last until removed. */
    public boolean method_6059(class_6880<class_1291> effect) { return effects.containsKey(effect); }
    public class_1293 method_6112(class_6880<class_1291> effect) { return effects.get(effect); }
    /**
     * Replaces any effect of the same kind here; the game merges the new effect into an existing
     * one.
     */
    public boolean method_6092(class_1293 effect) { effects.put(effect.method_5579(), effect); return true; }
    public boolean method_6016(class_6880<class_1291> effect) { return effects.remove(effect) != null; }
    /** The entity's instance of an attribute, made on first use. */
    public class_1324 method_5996(class_6880<class_1320> attribute) { return attributes.computeIfAbsent(attribute, class_1324::new); }

    @Override
    public float method_5791() { return field_6241; }
    @Override
    public void method_5847(float headYaw) { field_6241 = headYaw; }
    @Override
    public void method_5636(float bodyYaw) { field_6283 = bodyYaw; }
    public float method_43078() { return field_6283; }

    /**
     * Empty here, so a tick moves nothing; the game runs movement and physics in it.
     */
    public void method_6007() {}

    @Override
    public void method_5773() {
        field_6220 = field_6283;
        field_6259 = field_6241;
        super.method_5773();
        method_6007();
    }
}
