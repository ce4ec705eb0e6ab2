/*
 * Client-to-server packet under the academy:c2s_give_pokemon id, carrying a target UUID, two
 * strings named pokemon and modifier, and an int. CODEC writes them as UUID, string, string, int,
 * sending both strings through CobblemonBufferHelper, and decode reads them back in that order
 * into a new packet.
 */
package net.velneza.network;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Paquet C2S : L'admin demande la distribution d'un Pokémon en jeu.
 */
public class ServerboundGivePokemonPacket implements class_8710 {
    public final UUID target;
    public final String pokemon;
    public final String modifier;
    /**
     * Sent and received as a plain int, and the codec does not check its range.
     */
    public final int epicModifierIV;

    public ServerboundGivePokemonPacket(UUID target, String pokemon, String modifier, int epicModifierIV) {
        this.target = target;
        this.pokemon = pokemon;
        this.modifier = modifier;
        this.epicModifierIV = epicModifierIV;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }

    public static final class_8710.class_9154<ServerboundGivePokemonPacket> ID = new class_8710.class_9154<>(class_2960.method_60654("academy:c2s_give_pokemon"));
    
    public static final class_9139<class_2540, ServerboundGivePokemonPacket> CODEC = new class_9139<class_2540, ServerboundGivePokemonPacket>() {
        @Override
        public void encode(class_2540 buffer, ServerboundGivePokemonPacket packet) {
            buffer.method_10797(packet.target);
            CobblemonBufferHelper.writeString(buffer, packet.pokemon);
            // The two strings are written back to back, and since both are strings, swapping the
            // two reads in decode would silently exchange pokemon and modifier without any error.
            CobblemonBufferHelper.writeString(buffer, packet.modifier);
            buffer.method_53002(packet.epicModifierIV);
        }
        @Override
        public ServerboundGivePokemonPacket decode(class_2540 buffer) {
            UUID target = buffer.method_10790();
            String pokemon = CobblemonBufferHelper.readString(buffer);
            String modifier = CobblemonBufferHelper.readString(buffer);
            // Read last, to match encode, which writes this int after both strings.
            int epicIV = buffer.readInt();
            return new ServerboundGivePokemonPacket(target, pokemon, modifier, epicIV);
        }
    };
}
