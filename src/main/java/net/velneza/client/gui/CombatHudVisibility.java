package net.velneza.client.gui;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Detects whether a battle is active, from the current screen or, failing that,
 * from the Cobblemon bridge.
 */
public final class CombatHudVisibility {
    private static final long CACHE_MS = 50L;
    private static volatile long checkedAtMs;
    private static volatile boolean cachedBattleActive;

    private CombatHudVisibility() {}

    public static boolean isBattleActive(class_310 client) {
        if (client == null) return false;
        class_437 screen = client.field_1755;
        // Known battle screens return true at once, without reading or refreshing the cache.
        if (screen instanceof ArenaClientBattleScreen
            || screen instanceof AuthoritativeBattleScreen
            || screen instanceof LeagueBattleStartScreen) return true;
        // Cobblemon's own battle GUI, matched by class name.
        if (screen != null && "com.cobblemon.mod.common.client.gui.battle.BattleGUI".equals(
            screen.getClass().getName())) return true;

        // Otherwise ask the bridge, at most once per CACHE_MS.
        long now = System.currentTimeMillis();
        // Between queries the cached answer is returned, so it can lag the bridge by up to 50 ms.
        if (now - checkedAtMs >= CACHE_MS) {
            try {
                cachedBattleActive = PokeventCobblemonBridge.getActiveBattle() != null;
            } catch (Throwable ignored) {
                // A failing bridge counts as no battle, and that answer is cached like any other.
                cachedBattleActive = false;
            }
            checkedAtMs = now;
        }
        return cachedBattleActive;
    }
}
