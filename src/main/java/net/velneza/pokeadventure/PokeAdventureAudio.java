package net.velneza.pokeadventure;

import net.velneza.config.VelneZaConfig;

/** Applique le volume configuré des effets Poke Adventure. */
public final class PokeAdventureAudio {
    private PokeAdventureAudio() {}

    /**
     * The config stores a percentage. For example, 50 scales by 0.5, while 150 and -10 clamp to 1
     * and 0.
     */
    public static float effects(float original) {
        return original * Math.clamp(VelneZaConfig.get().pokeAdventureEffectsVolume / 100f, 0f, 1f);
    }
}
