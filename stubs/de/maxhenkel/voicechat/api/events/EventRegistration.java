// Stand-in for Simple Voice Chat's EventRegistration (a voice chat mod's API): where a plugin
// registers its event listeners.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> listener);
}
