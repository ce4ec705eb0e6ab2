// Stand-in for Simple Voice Chat's PTTKeyHandler (a voice chat mod's API): the push-to-talk keys;
// here no key is ever held.
package de.maxhenkel.voicechat.voice.client;

public class PTTKeyHandler {
    public boolean isWhisperDown() {
        return false;
    }
}
