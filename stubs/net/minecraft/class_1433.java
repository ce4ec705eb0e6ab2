// Stand-in for Minecraft's DolphinEntity (the host game, which can't be had here).
package net.minecraft;

public class class_1433 extends class_1309 {
    public class_1433(class_1299<? extends class_1433> type, class_1937 world) {
        super(type, world);
    }
}
