/*
 * Holds one shared, volatile reference to the selected structure, which clear() resets to null.
 */
package net.velneza.arena;

public final class StructureEditorSelection {
    public static volatile ArenaDefinition selectedArena;

    private StructureEditorSelection() {}

    /** Oublie la structure sélectionnée. */
    public static void clear() {
        selectedArena = null;
    }
}
