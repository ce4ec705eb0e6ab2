// Stand-in for Minecraft's PlayerEntity (the host game, which can't be had here): a player's profile,
// inventory, abilities and open screen handler, with only the members the mod uses.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
    /** Tracked data: which skin layers show. */
    public static final class_2940<Byte> field_7518 = new class_2940<>();
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    /** The player's own screen handler, and the open one (the player's own while no container is open). */
    public final class_1703 field_7498 = new class_1703(null, 0);
    public class_1703 field_7512 = field_7498;

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.PLAYER, world);
        this.profile = profile;
        this.uuid = profile.getId();
        // Handler slot i is inventory slot i here, unlike Minecraft's player handler, which puts
        // crafting and armor slots before the main rows and hotbar.
        for (int i = 0; i < inventory.method_5439(); i++) field_7498.method_7621(new class_1735(inventory, i, 0, 0));
    }

    public GameProfile method_7334() { return profile; }
    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }
    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    /**
     * Always false, even for a spectator.
     */
    public boolean method_7325() { return false; }
    /**
     * Always false, even in creative.
     */
    public boolean method_7337() { return false; }
    public boolean method_7348(class_1664 part) { return true; }
    /** Shows a message to the player; the overlay is the action bar. */
    public void method_7353(class_2561 message, boolean overlay) {}
    /** Closes the open container screen: the open handler becomes the player's own again. */
    public void method_7346() { field_7512 = field_7498; }
    public void method_6075() {}

    /** The main hand is the first hotbar slot. */
    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.method_5447(0, stack);
        else super.method_5673(slot, stack);
    }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(0) : super.method_6118(slot);
    }
}
