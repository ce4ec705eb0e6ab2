// Stands in for Cobblemon's Pokédex knowledge levels, lowest first.
package com.cobblemon.mod.common.api.storage.player.client;

public enum PokedexEntryProgress {
    NONE,
    ENCOUNTERED,
    CAUGHT
}
