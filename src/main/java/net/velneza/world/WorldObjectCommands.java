/*
 * Declares a static register method whose body performs no action.
 */
package net.velneza.world;

public class WorldObjectCommands {

    public static void register() {
    }
}
