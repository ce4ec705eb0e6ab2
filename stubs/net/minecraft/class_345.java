// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_345 stands in for ClientBossBar: a boss bar's name and fill (0 to 1).
package net.minecraft;

public class class_345 {
    private final class_2561 name;
    /**
     * Name and fill stay fixed here; Minecraft's boss bar changes them as updates come.
     */
    private final float percent;

    public class_345(class_2561 name, float percent) {
        this.name = name;
        this.percent = percent;
    }

    public class_2561 method_5414() {
        return name;
    }

    public float method_5412() {
        return percent;
    }
}
