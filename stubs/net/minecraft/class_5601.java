// Stand-in for Minecraft's EntityModelLayer (the host game, which can't be had here): the id of an entity
// model's layer and the layer's name.
package net.minecraft;

public record class_5601(class_2960 id, String name) {
}
