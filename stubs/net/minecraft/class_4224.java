// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4224 stands in for an audio source: it keeps its settings and stream and plays nothing;
// stopping it closes the stream it was given.
package net.minecraft;

import java.io.IOException;

public class class_4224 {
    private boolean relative;
    private boolean attenuation = true;
    private boolean looping;
    private float pitch = 1.0f;
    private float volume = 1.0f;
    private class_4234 stream;
    private boolean playing;

    public void method_19649(boolean relative) {
        this.relative = relative;
    }

    public void method_19657() {
        attenuation = false;
    }

    public void method_19645(boolean looping) {
        this.looping = looping;
    }

    public void method_19639(float pitch) {
        this.pitch = pitch;
    }

    public void method_19647(float volume) {
        this.volume = volume;
    }

    public void method_19643(class_4234 stream) {
        this.stream = stream;
    }

    public void method_19650() {
        playing = true;
    }

    public void method_19655() {
        playing = false;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
    }
}
