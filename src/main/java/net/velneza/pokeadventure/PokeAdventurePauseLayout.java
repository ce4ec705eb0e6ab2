package net.velneza.pokeadventure;

/** Pause-menu geometry helpers. */
public final class PokeAdventurePauseLayout {
  public static final String[] ENTRIES = {
    "party", "bag", "pokedex", "journal", "multiplayer", "options", "quit"
  };

  private PokeAdventurePauseLayout() {}

  public static int rowHeight(int screenHeight) {
    // The height below a 72px header is split into eight rows minus a 2px gap, clamped to 12..35.
    // For example, 400 gives 39, clamped to 35.
    return Math.max(12, Math.min(35, (screenHeight - 72) / 8 - 2));
  }

  /** Pause-menu column width: 2/5 of the screen, clamped to [148, 238]. */
  public static int panelWidth(int screenWidth) {
    return Math.min(238, Math.max(148, screenWidth * 2 / 5));
  }
}
