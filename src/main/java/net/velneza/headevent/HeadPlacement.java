/*
 * Three ways a head can be placed, each with a French or English label chosen by displayName's
 * flag.
 */
package net.velneza.headevent;

/** Position d'une tête. */
public enum HeadPlacement {
    FLOOR, WALL, FLOATING;

    public String displayName(boolean english) {
        return switch (this) {
            case FLOOR    -> english ? "Floor" : "Sol";
            case WALL     -> english ? "Wall" : "Mur";
            case FLOATING -> english ? "Floating" : "Flottant";
        };
    }
}
