// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7430 stands in for GoatHornItem: an item kind the mod tells apart by its class.
package net.minecraft;

public class class_7430 extends class_1792 {

    /**
     * Plays no sound here, unlike the game's horn.
     */
    public class_1271<class_1799> use(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1271.method_22430(user.method_5998(hand));
    }
}
