/*
 * Creates the mod's client key bindings through Fabric's KeyBindingHelper and stores each returned
 * binding in a public static field that other client code polls. All eight share one category and
 * input type; three get default codes 70, 80 and 75 and the other five pass -1. Each field stays
 * null until register runs.
 */
package net.velneza.client.keybind;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public class KeyBindings {
    public static class_304 OPEN_LEAGUE_MENU;
    public static class_304 OPEN_SIDE_MENU;
    public static class_304 DEBUG_BATTLE_START;
    public static class_304 OPEN_POKE_PHONE;
    public static class_304 OPEN_BACKPACK;
    public static class_304 DEV_DEBUG_PROBE;
    public static class_304 USE_LG_ITEM;
    public static class_304 OPEN_POKEVENT_ABILITIES;

    public static void register() {
        // Arguments are binding name, input type, default code and category; registerKeyBinding
        // returns the binding that must be kept and queried.
        USE_LG_ITEM = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.use_lg_item", class_3675.class_307.field_1668, 70, "key.categories.velneza"
        ));
        OPEN_POKEVENT_ABILITIES = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.open_abilities", class_3675.class_307.field_1668, 80, "key.categories.velneza"
        ));
        OPEN_LEAGUE_MENU = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.open_menu", class_3675.class_307.field_1668, -1, "key.categories.velneza"
        ));
        OPEN_POKE_PHONE = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.open_phone", class_3675.class_307.field_1668, -1, "key.categories.velneza"
        ));
        OPEN_BACKPACK = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.open_backpack", class_3675.class_307.field_1668, -1, "key.categories.velneza"
        ));
        OPEN_SIDE_MENU = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.open_side_menu", class_3675.class_307.field_1668, 75, "key.categories.velneza"
        ));
        DEBUG_BATTLE_START = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.debug_battle", class_3675.class_307.field_1668, -1, "key.categories.velneza"
        ));
        DEV_DEBUG_PROBE = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.velneza.dev_probe", class_3675.class_307.field_1668, -1, "key.categories.velneza"
        ));
    }
}
