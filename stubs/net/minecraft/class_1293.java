// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1293 stands in for StatusEffectInstance: an effect with its duration (ticks) and level.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private final int duration;

    /**
     * The amplifier and the three flags are dropped; only the type and duration are kept.
     */
    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
    }

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public class_6880<class_1291> method_5579() {
        return type;
    }

    public int method_5584() {
        return duration;
    }
}
