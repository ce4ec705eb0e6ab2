/*
 * Two HEAD hooks in class_918 change what is drawn for class_742 players. The getModel hook
 * returns a velneza instrument model for class_1802.field_8695 stacks while an instrument is
 * equipped. The renderItem hook works on hand render modes: it resolves a cosmetic for that hand,
 * draws a cached class_1802.field_8330 stack tagged with the cosmetic's value, and cancels the
 * original draw. A field_8695 stack with an instrument equipped skips the cosmetic path, so the
 * instrument model is used.
 */
package net.velneza.mixin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.dressing.cosmetics.WeaponToolRenderResolver;
import net.velneza.instrument.InstrumentEquipmentClient;
import net.velneza.instrument.InstrumentType;
import net.minecraft.class_1087;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_918.class)
public class ItemRendererMixin
{
    // Replacement stacks, cached per cosmetic model data value
    private static final Map<Integer, class_1799> VELNEZA_HELD_STACKS = new ConcurrentHashMap<>();

    @Inject(method = "getModel", at = @At("HEAD"), cancellable = true)
    private void velneza$instrumentModel(class_1799 stack, class_1937 world, class_1309 entity, int seed, CallbackInfoReturnable<class_1087> cir)
    {
        // Only field_8695 stacks held by a class_742 qualify; any other entity, null included,
        // fails the instanceof and returns here.
        if (!stack.method_31574(class_1802.field_8695) || !(entity instanceof class_742 player))
        {
            return;
        }

        InstrumentType instrument = InstrumentEquipmentClient.equipped(player);
        // With no instrument equipped, the vanilla model stays.
        if (instrument == null)
        {
            return;
        }

        class_310 client = class_310.method_1551();
        // Without a client or model manager there is nothing to look up, so the vanilla result
        // stands.
        if (client == null || client.method_1554() == null)
        {
            return;
        }

        // The path comes from the enum constant name, lower-cased with Locale.ROOT so it does not
        // change with the system locale. A constant HARP would map to
        // velneza:item/instruments/harp.
        class_2960 modelId = class_2960.method_60655("velneza", "item/instruments/" + instrument.name().toLowerCase(Locale.ROOT));
        class_1087 model = client.method_1554().getModel(modelId);
        // A null result or the manager's method_4744 model is not used; only another model
        // replaces the return value.
        if (model != null && model != client.method_1554().method_4744())
        {
            cir.setReturnValue(model);
        }
    }

    @Inject(method = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/world/World;III)V", at = @At("HEAD"), cancellable = true)
    private void velneza$renderCosmeticHeldItem(class_1309 entity, class_1799 stack, class_811 renderMode,
                                                  boolean leftHand, class_4587 matrices, class_4597 vertexConsumers,
                                                  class_1937 world, int light, int overlay, int seed, CallbackInfo ci)
    {
        if (stack == null || stack.method_7960())
        {
            return;
        }

        // field_8330 and field_8153 stacks are never replaced, and that includes the replacement
        // stack built below, which is itself field_8330.
        if (stack.method_31574(class_1802.field_8330) || stack.method_31574(class_1802.field_8153))
        {
            return;
        }

        // Only these four modes count as held in hand; every other mode renders unchanged.
        boolean handRender = renderMode == class_811.field_4321 || renderMode == class_811.field_4322 ||
                renderMode == class_811.field_4323 || renderMode == class_811.field_4320;

        if (!handRender || !(entity instanceof class_742 player))
        {
            return;
        }
        
        // This case is left to the getModel hook above.
        if (stack.method_31574(class_1802.field_8695) && InstrumentEquipmentClient.equipped(player) != null)
        {
            return;
        }

        boolean leftArm = renderMode == class_811.field_4321 || renderMode == class_811.field_4323;
        // Example: a left-arm mode with method_6068 returning field_6183 gives true == true, so
        // the off hand; the same mode with any other main arm gives the main hand.
        boolean offHand = (leftArm == (player.method_6068() == class_1306.field_6183));

        WeaponToolRenderResolver.EquippedCosmetic cosmetic = WeaponToolRenderResolver.resolveForHand(player, stack, offHand);
        if (cosmetic == null)
        {
            return;
        }

        // One stack is built per distinct command value and reused on later frames;
        // ConcurrentHashMap makes computeIfAbsent atomic per key.
        class_1799 cosmeticStack = VELNEZA_HELD_STACKS.computeIfAbsent(cosmetic.command(), cmd -> {
            class_1799 st = new class_1799(class_1802.field_8330);
            st.method_57379(class_9334.field_49637, new class_9280(cmd));
            return st;
        });

        ((class_918) (Object) this).method_23177(entity, cosmeticStack, renderMode, leftHand, matrices, vertexConsumers, world, light, overlay, seed);
        // Cancelling after drawing the replacement keeps the real stack from being drawn as well.
        ci.cancel();
    }
}
