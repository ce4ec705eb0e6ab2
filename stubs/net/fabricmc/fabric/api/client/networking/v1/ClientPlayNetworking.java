// Stand-in for Fabric API's ClientPlayNetworking: a payload sent to the server is written with the codec
// registered for its type (an unregistered type is refused), read back, and printed with its id and fields.
package net.fabricmc.fabric.api.client.networking.v1;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        // Unlike Fabric API, which sends the payload to the server, this stub only encodes it,
        // decodes it back and prints the decoded object's public fields.
        class_9139<class_2540, ?> codec = (class_9139<class_2540, ?>) PayloadTypeRegistry.playC2S().standinCodec(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479().comp_2242() + " is not registered");
        }
        class_2540 buffer = new class_2540();
        ((class_9139<class_2540, class_8710>) codec).encode(buffer, payload);
        Object received = codec.decode(buffer);
        StringBuilder line = new StringBuilder("[to server] payload ").append(payload.method_56479().comp_2242());
        for (Field field : received.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                line.append(' ').append(field.getName()).append('=').append(field.get(received));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println(line);
    }
}
