// Stand-in for Simple Voice Chat's ClientSoundEvent (a voice chat mod's API): a frame of the local
// microphone.
package de.maxhenkel.voicechat.api.events;

public interface ClientSoundEvent extends ClientEvent {
    short[] getRawAudio();
}
