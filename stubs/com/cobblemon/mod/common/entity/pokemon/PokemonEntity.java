// Stands in for Cobblemon's Pokémon entity (Cobblemon can't be had here): a Pokémon of the party sent out into the
// world, which the player may ride. The mod recognises it by its class name.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

/**
 * Null entity type here, where Cobblemon passes its registered Pokémon type.
 */
public class PokemonEntity extends class_1309 {
    private final Pokemon pokemon;

    public PokemonEntity(class_1937 world, Pokemon pokemon) {
        super(null, world);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }
}
