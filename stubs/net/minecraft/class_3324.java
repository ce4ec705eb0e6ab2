// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3324 stands in for PlayerManager: the server's players, by UUID and by name.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_3324 {
    private final Map<UUID, class_3222> byId = new LinkedHashMap<>();
    private final Map<String, class_3222> byName = new LinkedHashMap<>();

    /** Adds a player who joined the server. */
    public void standinAdd(UUID id, String name, class_3222 player) {
        byId.put(id, player);
        byName.put(name.toLowerCase(java.util.Locale.ROOT), player);
    }

    public class_3222 method_14602(UUID id) {
        return byId.get(id);
    }

    public class_3222 method_14566(String name) {
        return name == null ? null : byName.get(name.toLowerCase(java.util.Locale.ROOT));
    }
}
