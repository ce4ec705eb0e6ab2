// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1140 stands in for the sound system: nothing is heard; it keeps the instances it was asked
// to play until they are stopped, and the channel that hands out sources.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1140 {
    private final class_4235 channel = new class_4235();
    private final List<class_1113> playing = new CopyOnWriteArrayList<>();

    public void play(class_1113 sound) {
        if (sound != null && !playing.contains(sound)) playing.add(sound);
    }

    public void stop(class_1113 sound) {
        playing.remove(sound);
    }

    public boolean isPlaying(class_1113 sound) {
        // Done tickable sounds are dropped only when asked, since nothing ticks them here; the
        // game ticks them and stops the done ones.
        playing.removeIf(s -> s instanceof class_1117 t && t.method_4793());
        return playing.contains(sound);
    }

    public void stopAll() {
        playing.clear();
    }

    public void stopSounds(class_2960 id, class_3419 category) {
        playing.removeIf(s -> (id == null || id.equals(s.method_4775())) && (category == null || category == s.method_4774()));
    }

    public void reloadSounds() {
        stopAll();
    }
}
