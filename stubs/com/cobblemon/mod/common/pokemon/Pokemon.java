// Stands in for a Cobblemon Pokémon, as plain data: species, own UUID, level, shininess and health.
package com.cobblemon.mod.common.pokemon;

import java.util.UUID;

public final class Pokemon {
    private final Species species;
    private final UUID uuid = UUID.randomUUID();
    private final int level;
    private final boolean shiny;

    public Pokemon(Species species, int level, boolean shiny) {
        this.species = species;
        this.level = level;
        this.shiny = shiny;
    }

    public Species getSpecies() {
        return species;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getLevel() {
        return level;
    }

    public boolean getShiny() {
        return shiny;
    }

    /** Health grows with the level; a new Pokémon is at full health. */
    public int getMaxHp() {
        return 10 + 2 * level;
    }

    public int getCurrentHp() {
        // Fixed at the maximum here, whereas a Cobblemon Pokémon's current health falls as it
        // takes damage.
        return getMaxHp();
    }
}
