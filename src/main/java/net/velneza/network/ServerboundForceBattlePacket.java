/*
 * Client-to-server packet that carries a single player UUID under the academy:c2s_force_battle id.
 * CODEC writes that UUID on encode and reads it back into a new packet on decode, and method_56479
 * returns the shared ID constant.
 */
package net.velneza.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public class ServerboundForceBattlePacket implements class_8710 {
    public final UUID target;

    public ServerboundForceBattlePacket(UUID target) {
        this.target = target;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }

    /**
     * Declared after method_56479, but as a static final it is set when the class loads, before
     * any instance can return it.
     */
    public static final class_8710.class_9154<ServerboundForceBattlePacket> ID =
        new class_8710.class_9154<>(class_2960.method_60654("academy:c2s_force_battle"));

    public static final class_9139<class_2540, ServerboundForceBattlePacket> CODEC =
        new class_9139<class_2540, ServerboundForceBattlePacket>() {
            @Override
            public void encode(class_2540 buffer, ServerboundForceBattlePacket packet) {
                // The UUID is the only thing on the wire, so encode and decode each touch exactly
                // one value.
                buffer.method_10797(packet.target);
            }
            @Override
            public ServerboundForceBattlePacket decode(class_2540 buffer) {
                UUID target = buffer.method_10790();
                return new ServerboundForceBattlePacket(target);
            }
        };
}
