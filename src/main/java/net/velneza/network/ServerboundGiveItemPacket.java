/*
 * Client-to-server packet carrying a target player UUID, an item string and an amount under the
 * academy:c2s_give_item id. CODEC writes the three fields in a fixed order, sending the string
 * through CobblemonBufferHelper, and decode rebuilds the packet from them in that same order.
 */
package net.velneza.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Paquet C2S : L'admin demande la distribution d'un item en jeu.
 */
public class ServerboundGiveItemPacket implements class_8710 {
    public final UUID target;
    public final String item;
    /**
     * The codec passes any int through unchanged, including zero and negative values.
     */
    public final int amount;

    public ServerboundGiveItemPacket(UUID target, String item, int amount) {
        this.target = target;
        this.item = item;
        this.amount = amount;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }

    public static final class_8710.class_9154<ServerboundGiveItemPacket> ID = new class_8710.class_9154<>(class_2960.method_60654("academy:c2s_give_item"));
    
    public static final class_9139<class_2540, ServerboundGiveItemPacket> CODEC = new class_9139<class_2540, ServerboundGiveItemPacket>() {
        @Override
        public void encode(class_2540 buffer, ServerboundGiveItemPacket packet) {
            buffer.method_10797(packet.target);
            // Wire order is UUID, string, int. Decode has to read in exactly this order, or the
            // string would be parsed from the wrong bytes.
            CobblemonBufferHelper.writeString(buffer, packet.item);
            buffer.method_53002(packet.amount);
        }
        @Override
        public ServerboundGiveItemPacket decode(class_2540 buffer) {
            UUID target = buffer.method_10790();
            // Uses the same helper as encode, so both sides go through the same init and method
            // choice.
            String item = CobblemonBufferHelper.readString(buffer);
            int amount = buffer.readInt();
            return new ServerboundGiveItemPacket(target, item, amount);
        }
    };
}
