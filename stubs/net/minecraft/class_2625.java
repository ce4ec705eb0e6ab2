// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2625 stands in for SignBlockEntity: a sign with a front and a back text. Signs here have no
// facing, so every player is taken to stand before the front.
package net.minecraft;

public class class_2625 extends class_2586 {
    private class_8242 front;
    private class_8242 back;

    public class_2625(class_2591<?> type, class_2338 pos, class_2680 state, class_8242 front, class_8242 back) {
        super(type, pos, state);
        this.front = front;
        this.back = back;
    }

    public class_8242 method_49853() {
        return front;
    }

    public class_8242 method_49854() {
        return back;
    }

    public class_8242 method_49843(boolean front) {
        return front ? this.front : back;
    }

    public boolean method_49840(class_8242 text, boolean front) {
        if (front) this.front = text;
        else back = text;
        return true;
    }

    /**
     * Always true here; Minecraft works this out from the sign's rotation and the player's
     * position.
     */
    public boolean method_49834(class_1657 player) {
        return true;
    }
}
