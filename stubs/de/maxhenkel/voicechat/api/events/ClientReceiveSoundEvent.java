// Stand-in for Simple Voice Chat's ClientReceiveSoundEvent (a voice chat mod's API): a frame of
// voice received from another player.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends ClientEvent {
    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        UUID getId();

        float getDistance();
    }
}
