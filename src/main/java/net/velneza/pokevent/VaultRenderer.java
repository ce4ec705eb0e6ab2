/*
 * Draws the vault animatable through GeckoLib's object renderer using a new VaultModel, and hands
 * out one lazily created shared instance.
 */
package net.velneza.pokevent;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

// ─── Renderer du Vault ────────────────────────────────────────────────────────

public class VaultRenderer extends GeoObjectRenderer<VaultModel.VaultAnimatable> {

    private static VaultRenderer INSTANCE;

    /**
     * Creates the renderer on the first call, then reuses it.
     */
    public static VaultRenderer get() {
        if (INSTANCE == null) INSTANCE = new VaultRenderer();
        return INSTANCE;
    }

    public VaultRenderer() {
        super(new VaultModel());
    }
}
