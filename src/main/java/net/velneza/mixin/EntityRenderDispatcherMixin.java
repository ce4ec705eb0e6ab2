package net.velneza.mixin;

import net.velneza.adminmagic.AdminMagicManager;
import net.velneza.adminmagic.AdminMagicState;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the shadow radius, which is the third float argument (ordinal = 2).
 */
@Mixin(class_898.class)
public class EntityRenderDispatcherMixin {

    /**
     * Agrandit/rétrécit l'ombre sous les joueurs selon leur échelle, ainsi que sous
     * les Pokémon Cobblemon ayant une surcharge visuelle.
     * Force à 0 si le joueur est invisible (cohérent avec le modèle qui disparaît).
     */
    @ModifyVariable(
            method = "renderShadow",
            at = @At("HEAD"),
            ordinal = 2,
            argsOnly = true
    )
    private static float velneza$scaleShadowRadius(
            float radius, class_4587 matrices, class_4597 vertexConsumers,
            class_1297 entity) {

        if (entity instanceof class_1657 player) {
            // Invisible players cast no shadow, whatever their scale.
            if (AdminMagicState.isInvisible(player.method_5667())) return 0f;
            float scale = AdminMagicState.getScale(player.method_5667());
            // For example, a radius of 0.5 at scale 2 gives 1.0.
            return radius * scale;
        }
        // Non-player entities are scaled only when overrides exist and the entity is a Cobblemon
        // Pokémon.
        if (AdminMagicState.hasEntityVisualOverrides()
                && AdminMagicManager.isCobblemonPokemon(entity)) {
            return radius * AdminMagicState.getEntityScale(entity.method_5667());
        }
        return radius;
    }
}
