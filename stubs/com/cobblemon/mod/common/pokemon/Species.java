// Stands in for a Cobblemon species: its display name and its resource id (cobblemon:<name>).
package com.cobblemon.mod.common.pokemon;

import java.util.Locale;
import net.minecraft.class_2960;

public final class Species {
    private final String name;
    private final class_2960 resourceIdentifier;

    public Species(String name) {
        this.name = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1).toLowerCase(Locale.ROOT);
        this.resourceIdentifier = class_2960.method_60655("cobblemon", name.toLowerCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    public class_2960 getResourceIdentifier() {
        return resourceIdentifier;
    }
}
