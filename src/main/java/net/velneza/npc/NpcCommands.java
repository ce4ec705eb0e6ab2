/*
 * Offers a register method that does nothing when called.
 */
package net.velneza.npc;

public class NpcCommands {
    public static void register() {}
}
