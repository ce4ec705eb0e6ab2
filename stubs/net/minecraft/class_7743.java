// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7743 stands in for AbstractSignEditScreen: the screen editing the lines of a sign.
package net.minecraft;

public abstract class class_7743 extends class_437 {
    private final class_2625 field_40424;
    private final String[] field_40425;
    private final boolean field_43363;

    protected class_7743(class_2625 sign, boolean front, class_2561 title) {
        super(title);
        this.field_40424 = sign;
        // Left as four nulls here; the game fills them with the sign's current lines.
        this.field_40425 = new String[4];
        this.field_43363 = front;
    }

    /** Closes the edit with the lines typed (the host sends them to the server; nothing here). */
    protected void finishEditing() {
    }
}
