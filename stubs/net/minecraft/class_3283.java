// Stand-in for Minecraft's ResourcePackManager (the host game, which can't be had here): the resource packs
// found, and which of them are enabled, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_3283 {
    private final Map<String, class_3288> profiles = new LinkedHashMap<>();
    private final Set<String> enabled = new LinkedHashSet<>();

    public class_3283(class_3288... profiles) {
        for (class_3288 profile : profiles) {
            this.profiles.put(profile.method_14463(), profile);
            if (profile.method_14465()) enabled.add(profile.method_14463());
        }
    }

    public Collection<class_3288> method_14441() { return List.copyOf(profiles.values()); }
    public class_3288 method_14449(String id) { return profiles.get(id); }
    public Collection<String> method_29210() { return List.copyOf(enabled); }

    public Collection<class_3288> method_14444() {
        List<class_3288> list = new ArrayList<>();
        for (String id : enabled) list.add(profiles.get(id));
        return list;
    }

    /** Enables a known pack; false when it is unknown or already enabled. */
    public boolean method_49427(String id) {
        return profiles.containsKey(id) && enabled.add(id);
    }

    /** Disables a pack; false when it was not enabled. */
    public boolean method_49428(String id) {
        return enabled.remove(id);
    }

    /** Enables exactly the known packs named, in that order. */
    public void method_14447(Collection<String> ids) {
        // The game also keeps every required pack enabled whether or not it is named; this stub
        // enables only the known names given, so a required pack left out of the list ends up
        // disabled.
        enabled.clear();
        for (String id : ids) if (profiles.containsKey(id)) enabled.add(id);
    }
}
