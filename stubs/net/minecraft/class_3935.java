// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3935 stands in for the lectern screen (a book read on a lectern); the mod only checks for it.
package net.minecraft;

public class class_3935 extends class_437 {
    public class_3935(class_2561 title) {
        super(title);
    }
}
