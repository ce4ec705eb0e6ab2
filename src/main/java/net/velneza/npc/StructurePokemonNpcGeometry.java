/*
 * Computes a clamped size factor for an NPC's Pokémon and an interaction box around the NPC's
 * position, scaled from optional pixel dimensions.
 */
package net.velneza.npc;

import net.minecraft.class_238;

public final class StructurePokemonNpcGeometry {
    private StructurePokemonNpcGeometry() {
    }

    /**
     * The factor is clamped to 0.25–4.0, and a null record counts as 1.0, so 6.0 becomes 4.0.
     */
    public static double scale(NpcData data) {
        return Math.max(0.25D,
                Math.min(4.0D, data == null ? 1.0D : data.pokemonScale));
    }

    public static class_238 interactionBox(NpcData data, Double pixelWidth, Double pixelHeight) {
        double scale = scale(data);
        double width = Math.max(0.1D, pixelWidth == null ? 2.3D : pixelWidth);
        double height = Math.max(0.1D, pixelHeight == null ? 3.4D : pixelHeight);
        width *= scale;
        height *= scale;
        // With both sizes null at scale 1, half is 1.15 + 0.08 = 1.23, and the top sits 3.5 above
        // y.
        double half = Math.max(0.2D, width / 2.0D + 0.08D);
        return new class_238(data.x - half, data.y - 0.05D, data.z - half, data.x + half,
                data.y + Math.max(0.3D, height + 0.1D), data.z + half);
    }
}
