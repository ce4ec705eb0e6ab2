// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1144 stands in for the sound manager: it hands sound instances to the sound system, which
// plays nothing here but keeps them as playing until they are stopped or done. No sound sets are
// loaded from resources, so none is known by id.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_1144 {
    private final class_1140 soundSystem = new class_1140();
    private final Map<class_2960, class_1146> sounds = new HashMap<>();
    private final List<class_1145> listeners = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        soundSystem.play(sound);
        // The set is always null and the range fixed at 16 here; the game passes the resolved set
        // and a computed range.
        for (class_1145 listener : listeners) listener.method_4884(sound, sounds.get(sound.method_4775()), 16.0F);
    }

    public void method_4870(class_1113 sound) {
        soundSystem.stop(sound);
    }

    public boolean method_4877(class_1113 sound) {
        return soundSystem.isPlaying(sound);
    }

    public void method_4881() {
        soundSystem.stopAll();
    }

    public void method_4875(class_2960 id, class_3419 category) {
        soundSystem.stopSounds(id, category);
    }

    /**
     * Ignored here; the game applies the new category volume.
     */
    public void method_4865(class_3419 category, float volume) {
    }

    public class_1146 method_4869(class_2960 id) {
        return sounds.get(id);
    }

    public Collection<class_2960> method_4864() {
        return sounds.keySet();
    }

    public void method_4878(class_1145 listener) {
        listeners.add(listener);
    }

    public void method_4866(class_1145 listener) {
        listeners.remove(listener);
    }
}
