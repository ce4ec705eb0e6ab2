// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_8710 stands in for CustomPayload: a mod packet, known by its id.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** Stands in for CustomPayload.Id: the identifier of a payload type. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
