/*
 * Draws the player's equipped weapon and tool cosmetics on the model's back, skipping any that the
 * resolver assigns to the item held in either hand. Each frame it fetches the equipped list,
 * resolves the main-hand and off-hand matches, and renders the rest in list order. Each rendered
 * item gets a packed back index that picks its pose in applyBackTransform. Item stacks are built
 * once per command number and kept in a static cache shared by every player rendered.
 */
package net.velneza.dressing.cosmetics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

public class WeaponToolFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
    /**
     * Keyed by the cosmetic's command number. Entries are only added, never removed, so the cache
     * holds one stack per distinct command seen.
     */
    private static final Map<Integer, class_1799> WEAPON_STACK_CACHE = new HashMap<>();
    private static final float BACK_ITEM_SCALE = 0.65f;
    private static final double BACK_OFFSET_X = 0.025;
    private static final double BACK_OFFSET_Y = -0.38;
    private static final double BACK_OFFSET_Z = 0.055;

    public WeaponToolFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 entity,
            float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw,
            float headPitch) {

        List<WeaponToolRenderResolver.EquippedCosmetic> equipped = WeaponToolRenderResolver.getEquipped(entity);
        if (equipped.isEmpty()) {
            return;
        }

        // Either hand result may be null, and sameSlot is false for null, so with nothing
        // supported in hand every equipped cosmetic goes to the back.
        WeaponToolRenderResolver.EquippedCosmetic main = WeaponToolRenderResolver.resolveForHand(entity,
                entity.method_6047(), false, equipped);
        WeaponToolRenderResolver.EquippedCosmetic off = WeaponToolRenderResolver.resolveForHand(entity,
                entity.method_6079(), true, equipped);

        // Counts only items actually drawn, so poses stay packed: if the first cosmetic is claimed
        // by the main hand, the second one gets index 0.
        int backIndex = 0;
        for (WeaponToolRenderResolver.EquippedCosmetic cosmetic : equipped) {
            if (WeaponToolRenderResolver.sameSlot(cosmetic, main)
                    || WeaponToolRenderResolver.sameSlot(cosmetic, off)) {
                continue;
            }
            renderItem(matrices, vertexConsumers, light, entity, cosmetic.command(), backIndex++);
        }
    }

    private void renderItem(class_4587 matrices, class_4597 vertexConsumers, int light,
            class_742 entity, int cmd, int backIndex) {

        // Pushes the transform here and pops it at the end, so the model-part pose, offsets and
        // scale do not leak into later rendering.
        matrices.method_22903();

        method_17165().field_3391.method_22703(matrices);
        applyBackTransform(matrices, backIndex);

        // Scaling after the translations keeps the back offsets in unscaled units, so only the
        // drawn item shrinks.
        matrices.method_22905(BACK_ITEM_SCALE, BACK_ITEM_SCALE, BACK_ITEM_SCALE);

        final int finalCmd = cmd;
        // computeIfAbsent builds the stack only the first time a command is seen, tagging a new
        // item with the command as a component.
        class_1799 stack = WEAPON_STACK_CACHE
                .computeIfAbsent(finalCmd, k -> {
                    class_1799 s = new class_1799(class_1802.field_8330);
                    s.method_57379(class_9334.field_49637, new class_9280(k));
                    return s;
                });

        class_310.method_1551().method_1480().method_23178(
                stack,
                class_811.field_4319,
                light,
                class_4608.field_21444,
                matrices,
                vertexConsumers,
                entity.method_37908(),
                entity.method_5628());

        matrices.method_22909();
    }

    /**
     * Every index gets the base flip and offset and the final X tilt, and the switch adds a
     * per-index shift. Indexes 0 and 1 are mirrored across X, as are 5 and default. Index 6 and
     * above all fall to default, so those items share one pose.
     */
    private static void applyBackTransform(class_4587 matrices, int index) {
        // Turn to face away from the body, then move to the back position.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
        matrices.method_22904(BACK_OFFSET_X, BACK_OFFSET_Y, BACK_OFFSET_Z);

        switch (index) {
            case 0 -> {
                matrices.method_22904(-0.11, 0.08, 0.18);
                matrices.method_22907(class_7833.field_40718.rotationDegrees(42.0f));
            }
            case 1 -> {
                matrices.method_22904(0.11, 0.08, 0.19);
                matrices.method_22907(class_7833.field_40718.rotationDegrees(-42.0f));
            }
            case 2 -> matrices.method_22904(0.0, 0.12, 0.22);
            case 3 -> matrices.method_22904(-0.13, 0.14, 0.23);
            case 4 -> matrices.method_22904(0.13, 0.14, 0.24);
            case 5 -> {
                matrices.method_22904(-0.18, 0.10, 0.25);
                matrices.method_22907(class_7833.field_40718.rotationDegrees(18.0f));
            }
            default -> {
                matrices.method_22904(0.18, 0.10, 0.26);
                matrices.method_22907(class_7833.field_40718.rotationDegrees(-18.0f));
            }
        }

        // Slight tilt around the X axis.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-8.0f));
    }
}
