// Stand-in for Minecraft's ParticleTypes (the host game, which can't be had here): the kinds of particle the mod
// spawns. Particles are not drawn here.
package net.minecraft;

/**
 * These types are plain objects registered nowhere, unlike Minecraft's, which are registered under
 * their ids.
 */
public class class_2398 {
    public static final class_2396<class_2392> field_11218 = new class_2396<>();
    public static final class_2400 field_11204 = new class_2400();
    public static final class_2400 field_11205 = new class_2400();
    public static final class_2400 field_11207 = new class_2400();
    public static final class_2400 field_11211 = new class_2400();
    public static final class_2400 field_11214 = new class_2400();
    public static final class_2400 field_11215 = new class_2400();
    public static final class_2400 field_11216 = new class_2400();
    public static final class_2400 field_11220 = new class_2400();
    public static final class_2400 field_11221 = new class_2400();
    public static final class_2400 field_11223 = new class_2400();
    public static final class_2400 field_11229 = new class_2400();
    public static final class_2400 field_11230 = new class_2400();
    public static final class_2400 field_11233 = new class_2400();
    public static final class_2400 field_11237 = new class_2400();
    public static final class_2400 field_11239 = new class_2400();
    public static final class_2400 field_11240 = new class_2400();
    public static final class_2400 field_11242 = new class_2400();
    public static final class_2400 field_11248 = new class_2400();
    public static final class_2400 field_11249 = new class_2400();
    public static final class_2400 field_11251 = new class_2400();
    public static final class_2400 field_17430 = new class_2400();
    public static final class_2400 field_17431 = new class_2400();
    public static final class_2400 field_17741 = new class_2400();
    public static final class_2400 field_17909 = new class_2400();
    public static final class_2400 field_22246 = new class_2400();
    public static final class_2400 field_22247 = new class_2400();
    public static final class_2400 field_22248 = new class_2400();
    public static final class_2400 field_23114 = new class_2400();
    public static final class_2400 field_23190 = new class_2400();
    public static final class_2400 field_23956 = new class_2400();
    public static final class_2400 field_28013 = new class_2400();
    public static final class_2400 field_28479 = new class_2400();
    public static final class_2400 field_28803 = new class_2400();
    public static final class_2400 field_29644 = new class_2400();
    public static final class_2400 field_38002 = new class_2400();
    public static final class_2400 field_38908 = new class_2400();
    public static final class_2400 field_43379 = new class_2400();
}
