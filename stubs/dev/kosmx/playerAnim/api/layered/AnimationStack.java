// Stand-in for playerAnimator's AnimationStack (a player animation mod): animation layers by
// priority, ticked together.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    @Override
    public void tick() {
        // Every layer is ticked in ascending priority, whereas playerAnimator ticks only the
        // layers that report themselves active.
        for (Layer layer : layers) layer.animation().tick();
    }

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(entry -> entry.animation() == layer);
    }
}
