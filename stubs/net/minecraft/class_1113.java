// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1113 stands in for a sound instance: what the sound manager is asked to play.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    class_1111 method_4776();

    class_3419 method_4774();

    float method_4781();

    float method_4782();

    double method_4784();

    double method_4779();

    double method_4778();

    boolean method_4787();

    class_1114 method_4777();

    default boolean method_4785() {
        return false;
    }

    default boolean method_26273() {
        return true;
    }

    static class_5819 method_43221() {
        return class_5819.method_43047();
    }

    enum class_1114 {
        field_5478, field_5476
    }
}
