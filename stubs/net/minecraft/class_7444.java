// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_7444 stands in for Instrument: a goat horn's instrument, known to the mod only by its registry entry.
package net.minecraft;

public class class_7444 {
}
