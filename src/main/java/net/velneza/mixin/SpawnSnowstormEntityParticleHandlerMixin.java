package net.velneza.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Intercepts Cobblemon's packet handler for
 * {@code SpawnSnowstormEntityParticlePacket}.
 * Packets whose referenced entity (by integer id or UUID) is not present in the
 * client world are cancelled before the handler can fail to resolve it, and
 * the packet is also cancelled while no client world is loaded.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.net.effect.SpawnSnowstormEntityParticleHandler", remap = false)
public class SpawnSnowstormEntityParticleHandlerMixin {

    @org.spongepowered.asm.mixin.injection.Inject(method = "handle", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void pokevent$preventSnowstormCrash(
            @org.spongepowered.asm.mixin.injection.Coerce Object packet,
            @org.spongepowered.asm.mixin.injection.Coerce Object context,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // A null packet is passed through uncancelled.
        if (packet == null)
            return;

        // Any exception ends the check without cancelling, so the packet reaches the original
        // handler.
        try {
            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
            // With no world loaded no entity can be looked up, so the packet is always dropped.
            if (client == null || client.field_1687 == null) {
                ci.cancel();
                return;
            }

            // Scan the packet's fields reflectively to find the target entity reference
            for (java.lang.reflect.Field f : packet.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object val = f.get(packet);

                // Fields are checked in declaration order, and the first unresolved reference
                // cancels the packet.
                if (val instanceof Integer) {
                    int id = (Integer) val;
                    String name = f.getName().toLowerCase();

                    // Only validate integer fields whose name suggests an entity reference;
                    // other integer fields (such as coordinates) are ignored
                    if (name.contains("entity") || name.contains("id") || name.contains("target")
                            || name.contains("uuid")) {
                        // An id match is by substring, so a field such as "entityId" or "targetId"
                        // is checked here.
                        if (client.field_1687.method_8469(id) == null) {
                            ci.cancel();
                            return;
                        }
                    }
                } else if (val instanceof java.util.UUID) {
                    java.util.UUID uuid = (java.util.UUID) val;
                    boolean found = false;
                    // This is a linear scan of every loaded entity, done for each UUID field.
                    for (net.minecraft.class_1297 e : client.field_1687.method_18112()) {
                        if (e.method_5667().equals(uuid)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ci.cancel();
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            // Failsafe against any exception during interception
        }
    }
}
