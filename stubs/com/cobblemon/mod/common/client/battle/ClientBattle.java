// Stands in for Cobblemon's client battle, as plain data: the battle id, two sides of actors (display name, UUID,
// actor type) and each actor's Pokémon in the field (position, UUID, name, level, health). The mod reads these by
// reflection while the player is in a battle (the stand-in game starts one with :battle).
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_2561;

public final class ClientBattle {
    private final UUID battleId = UUID.randomUUID();
    private final List<Side> sides;

    /** A one-against-one battle: each actor sends out one Pokémon. */
    public ClientBattle(Actor first, Actor second) {
        this.sides = List.of(new Side(List.of(first)), new Side(List.of(second)));
    }

    public UUID getBattleId() {
        return battleId;
    }

    public List<Side> getSides() {
        return sides;
    }

    /** No move is asked for in the stand-in game. */
    public boolean getMustChoose() {
        return false;
    }

    /**
     * Always empty here, whereas Cobblemon's client battle lists the action requests the server
     * sends while the player must choose.
     */
    public List<Object> getPendingActionRequests() {
        return List.of();
    }

    public record Side(List<Actor> actors) {
        public List<Actor> getActors() {
            return actors;
        }
    }

    /** A battler; its type is PLAYER, NPC or WILD. */
    public record Actor(String name, UUID uuid, String type, List<ActivePokemon> activePokemon) {
        public class_2561 getDisplayName() {
            return class_2561.method_43470(name);
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getType() {
            return type;
        }

        public List<ActivePokemon> getActivePokemon() {
            return activePokemon;
        }
    }

    /** A Pokémon in the field at a position such as p1a. */
    public record ActivePokemon(String pnx, Pokemon pokemon) {
        public String getPNX() {
            return pnx;
        }

        public ActivePokemon getBattlePokemon() {
            return this;
        }

        public UUID getUuid() {
            return pokemon.getUuid();
        }

        public class_2561 getDisplayName() {
            return class_2561.method_43470(pokemon.getSpecies().getName());
        }

        public int getLevel() {
            return pokemon.getLevel();
        }

        public float getHpValue() {
            return pokemon.getCurrentHp();
        }

        public float getMaxHp() {
            return pokemon.getMaxHp();
        }
    }
}
