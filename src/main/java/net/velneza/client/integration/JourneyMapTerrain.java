/*
 * Routes minimap terrain rendering, reference checks and captures to a provider class that is
 * loaded by name only when JourneyMap is installed; otherwise the inert NONE provider is used. The
 * provider is created on first use and shared by all calls. A render failure swaps in NONE, and
 * from then on every call goes to it. Failures in hasReference and captureCurrent are swallowed
 * without replacing the provider. render also returns false while JourneyMapManager reports
 * terrain suppression.
 */
package net.velneza.client.integration;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.VelneZaMod;
import net.minecraft.class_332;

/** Optional JourneyMap terrain integration, isolated behind a runtime-loaded code path. */
public final class JourneyMapTerrain {
    /**
     * Null until the first provider() call; volatile so the unlocked read in provider() sees a
     * fully constructed instance.
     */
    private static volatile Provider provider;

    private JourneyMapTerrain() {}

    public static boolean render(class_332 context, int mapX, int mapY, int mapW, int mapH,
            double centerX, double centerZ, double pixelsPerBlock,
            String instanceType, int instanceNumber, String dimension, boolean currentInstance) {
        // Checked before touching the provider, so suppression alone never triggers the lazy load.
        if (JourneyMapManager.isTerrainSuppressed()) return false;
        try {
            return provider().render(context, mapX, mapY, mapW, mapH, centerX, centerZ,
                pixelsPerBlock, instanceType, instanceNumber, dimension, currentInstance);
        } catch (Throwable failure) {
            provider = NONE;
            VelneZaMod.LOGGER.warn("[PokéMap] JourneyMap terrain bridge disabled: {}", failure.toString());
            return false;
        }
    }

    public static boolean hasReference(String instanceType, int instanceNumber, String dimension) {
        try {
            return provider().hasReference(instanceType, instanceNumber, dimension);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void captureCurrent(String instanceType, int instanceNumber, String dimension) {
        try {
            provider().captureCurrent(instanceType, instanceNumber, dimension);
        } catch (Throwable ignored) {
            // JourneyMap capture must never interrupt gameplay.
        }
    }

    /**
     * Acts only on a provider that already exists and never triggers loading; on NONE it does
     * nothing.
     */
    public static void clear() {
        Provider current = provider;
        if (current != null) {
            current.clear();
        }
    }

    private static Provider provider() {
        Provider current = provider;
        if (current != null) return current;
        synchronized (JourneyMapTerrain.class) {
            // Re-read under the lock so threads racing past the first check create only one
            // provider.
            if (provider != null) return provider;
            if (!FabricLoader.getInstance().isModLoaded("journeymap")) {
                return provider = NONE;
            }
            try {
                // The named class must implement Provider and have a no-argument constructor; any
                // failure to load, construct or cast installs NONE.
                Class<?> type = Class.forName(
                    "net.velneza.client.integration.JourneyMapTerrainProvider",
                    true,
                    JourneyMapTerrain.class.getClassLoader()
                );
                return provider = (Provider) type.getDeclaredConstructor().newInstance();
            } catch (Throwable failure) {
                VelneZaMod.LOGGER.warn("[PokéMap] JourneyMap terrain unavailable: {}", failure.toString());
                return provider = NONE;
            }
        }
    }

    interface Provider {
        boolean render(class_332 context, int mapX, int mapY, int mapW, int mapH,
            double centerX, double centerZ, double pixelsPerBlock,
            String instanceType, int instanceNumber, String dimension, boolean currentInstance);
        boolean hasReference(String instanceType, int instanceNumber, String dimension);
        void captureCurrent(String instanceType, int instanceNumber, String dimension);
        void clear();
    }

    private static final Provider NONE = new Provider() {
        @Override
        public boolean render(class_332 context, int mapX, int mapY, int mapW, int mapH,
            double centerX, double centerZ, double pixelsPerBlock,
            String instanceType, int instanceNumber, String dimension, boolean currentInstance) {
            return false;
        }

        @Override public boolean hasReference(String type, int number, String dimension) { return false; }

        @Override public void captureCurrent(String type, int number, String dimension) {}

        @Override public void clear() {}
    };
}
