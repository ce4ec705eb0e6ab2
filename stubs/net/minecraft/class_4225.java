// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4225 stands in for the sound engine; only its run modes are named by the mod.
package net.minecraft;

public class class_4225 {
    public enum class_4105 {
        field_18352, field_18353
    }
}
