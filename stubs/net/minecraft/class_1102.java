// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1102 stands in for the base sound instance: it keeps its id, category, volume, pitch,
// position, repeat and attenuation, which the sound manager reads.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_2960 id;
    protected final class_3419 category;
    protected final class_5819 random;
    /**
     * Never set in this stub, so it stays null; the game fills it once the sound manager resolves
     * the sound set.
     */
    protected class_1111 sound;
    protected float field_5442 = 1.0f;
    protected float field_5441 = 1.0f;
    protected double field_5439;
    protected double field_5450;
    protected double field_5449;
    protected boolean field_5446;
    protected int field_5451;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
    protected boolean field_18936;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this(sound.method_14833(), category, random);
    }

    protected class_1102(class_2960 id, class_3419 category, class_5819 random) {
        this.id = id;
        this.category = category;
        this.random = random;
    }

    @Override
    public class_2960 method_4775() {
        return id;
    }

    @Override
    public class_1111 method_4776() {
        return sound;
    }

    @Override
    public class_3419 method_4774() {
        return category;
    }

    @Override
    public float method_4781() {
        // The raw field here; the game multiplies it by the chosen sound's own volume.
        return field_5442;
    }

    @Override
    public float method_4782() {
        return field_5441;
    }

    @Override
    public double method_4784() {
        return field_5439;
    }

    @Override
    public double method_4779() {
        return field_5450;
    }

    @Override
    public double method_4778() {
        return field_5449;
    }

    @Override
    public boolean method_4787() {
        return field_18936;
    }

    @Override
    public class_1113.class_1114 method_4777() {
        return field_5440;
    }
}
