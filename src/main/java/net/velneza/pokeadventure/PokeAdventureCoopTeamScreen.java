/*
 * Deprecated subclass that builds the PC screen unchanged for the given parent.
 */
package net.velneza.pokeadventure;

import net.minecraft.class_437;

@Deprecated
public final class PokeAdventureCoopTeamScreen extends PokeAdventurePcScreen {
    public PokeAdventureCoopTeamScreen(class_437 parent) {
        super(parent);
    }
}
