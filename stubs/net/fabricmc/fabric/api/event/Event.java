// Stand-in for Fabric API's Event: listeners kept in registration order, called through an invoker
// that combines their results the way each event's factory says.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** @param invokerFactory builds, from the live list of listeners, the one callback that calls them all */
    public Event(Function<List<T>, T> invokerFactory) {
        // Built once over a live view, so later listeners are still reached; Fabric API rebuilds
        // its invoker on each registration.
        this.invoker = invokerFactory.apply(Collections.unmodifiableList(listeners));
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
