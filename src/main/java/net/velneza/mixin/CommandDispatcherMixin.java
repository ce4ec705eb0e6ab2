/*
 * Wraps the ambiguity consumer passed to the command dispatcher's findAmbiguities. One conflict
 * between the clear and uuid children of a glow node is dropped, and every other ambiguity reaches
 * the original consumer unchanged.
 */
package net.velneza.mixin;

import com.mojang.brigadier.AmbiguityConsumer;
import com.mojang.brigadier.CommandDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = CommandDispatcher.class, remap = false)
public class CommandDispatcherMixin {

    @ModifyVariable(method = "findAmbiguities", at = @At("HEAD"), argsOnly = true)
    private AmbiguityConsumer<?> wrapConsumer(AmbiguityConsumer<?> originalConsumer) {
        // A null consumer is returned as is, so the wrapper never calls through a null reference.
        if (originalConsumer == null) return null;

        // Redéfinition de la lambda (ou classe anonyme) pour filtrer
        @SuppressWarnings({"rawtypes", "unchecked"})
        AmbiguityConsumer wrapper = (parent, child, sibling, inputs) -> {
            String childName = child.getName();
            String siblingName = sibling.getName();

            // Filtre spécifique : glow clear uuid (commande externe) vs client
            boolean externalCsaGlow = "glow".equals(parent.getName()) &&
                    (("clear".equals(childName) && "uuid".equals(siblingName)) ||
                            ("uuid".equals(childName) && "clear".equals(siblingName))) &&
                    inputs.size() == 1 && inputs.contains("clear");

            // Example: child uuid, sibling clear and inputs {"clear"} is dropped, while inputs
            // {"clear", "x"} fails the size check and is forwarded.
            if (externalCsaGlow) return;

            // Appel à la méthode de l'interface via l'instance capturée
            originalConsumer.ambiguous(parent, child, sibling, inputs);
        };

        return wrapper;
    }
}
