// Stand-in for Fabric API's PayloadTypeRegistry: the payload types a mod may send, each with its
// codec.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_2540> PLAY_C2S = new PayloadTypeRegistry<>();

    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry() {
    }

    /** The payloads the client sends to the server while playing. */
    public static PayloadTypeRegistry<class_2540> playC2S() {
        return PLAY_C2S;
    }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        // A second registration under the same id replaces the first here; Fabric API refuses it
        // with an exception.
        codecs.put(id, codec);
    }

    /** The codec registered for a payload type, or null when none is. */
    public class_9139<? super B, ?> standinCodec(class_8710.class_9154<?> id) {
        return codecs.get(id);
    }
}
