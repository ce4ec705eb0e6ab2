/*
 * Client-to-server packet that carries only a target player UUID under the
 * academy:c2s_give_starter_kit id. CODEC writes the UUID on encode and builds a new packet from it
 * on decode.
 */
package net.velneza.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Paquet C2S : L'admin demande d'offrir le kit de départ au joueur.
 */
public class ServerboundGiveStarterKitPacket implements class_8710 {
    public final UUID target;

    public ServerboundGiveStarterKitPacket(UUID target) {
        this.target = target;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }

    public static final class_8710.class_9154<ServerboundGiveStarterKitPacket> ID = new class_8710.class_9154<>(class_2960.method_60654("academy:c2s_give_starter_kit"));
    
    public static final class_9139<class_2540, ServerboundGiveStarterKitPacket> CODEC = new class_9139<class_2540, ServerboundGiveStarterKitPacket>() {
        @Override
        public void encode(class_2540 buffer, ServerboundGiveStarterKitPacket packet) {
            // The UUID is the whole payload, so a decoder that read any more would run past this
            // packet's bytes.
            buffer.method_10797(packet.target);
        }
        @Override
        public ServerboundGiveStarterKitPacket decode(class_2540 buffer) {
            UUID target = buffer.method_10790();
            return new ServerboundGiveStarterKitPacket(target);
        }
    };
}
