package net.velneza.safarihunt;

/**
 * Static entry points that forward capture events to SafariHuntManager.
 */
public final class SafariHuntCaptureHook {

    private SafariHuntCaptureHook() {}

    /**
     * Called when a Pokemon is captured.
     *
     * @param species Pokemon species name
     * @param shiny   whether the Pokemon is shiny
     * @param radiant whether the Pokemon is radiant
     * @param pokemonUuid UUID of the captured Pokemon
     */
    public static void onPokemonCaptured(String species, boolean shiny, boolean radiant, String pokemonUuid) {
        // Any Throwable from the manager is swallowed, so it never reaches the caller.
        try {
            SafariHuntManager.get().onPokemonCaptured(species, shiny, radiant, pokemonUuid);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same forwarding and swallowing, with no Pokemon UUID passed on.
     */
    public static void onTrustedCaptureSignal(String species, boolean shiny, boolean radiant) {
        try {
            SafariHuntManager.get().onTrustedCaptureSignal(species, shiny, radiant);
        } catch (Throwable ignored) {
        }
    }
}
