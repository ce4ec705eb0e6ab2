// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_337 stands in for BossBarHud: the boss bars shown, by UUID.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_337 {
    final Map<UUID, class_345> bossBars = new LinkedHashMap<>();
}
