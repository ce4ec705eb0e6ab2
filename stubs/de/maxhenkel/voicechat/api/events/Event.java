// Stand-in for Simple Voice Chat's Event (a voice chat mod's API): a voice chat event, which some
// listeners may cancel.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    boolean cancel();
}
