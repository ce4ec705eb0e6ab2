package net.velneza.pokeadventure;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * Menu screen base that re-enters the music session and rebuilds its widgets
 * when widget positions are refreshed.
 */
public abstract class PokeAdventureRefreshScreen extends class_437 {
    protected PokeAdventureRefreshScreen(class_2561 title) { super(title); }

    /**
     * On every refresh, the music session is re-entered before the widgets are rebuilt.
     */
    @Override
    protected void method_48640() {
        PokeAdventureMusicSession.enter();
        method_41843();
    }
}
