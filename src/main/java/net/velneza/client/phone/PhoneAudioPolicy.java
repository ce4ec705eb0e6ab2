package net.velneza.client.phone;

/** Scales a base gain by the phone's master volume. */
public final class PhoneAudioPolicy {
    private PhoneAudioPolicy() {
    }

    public static float gain(float base) {
        PhoneState state = PhoneDataManager.getState();
        // Volume runs 0–100 and is clamped, so 50 halves the gain. A null state means full volume.
        float master = state == null ? 1.0f : Math.max(0.0f, Math.min(1.0f, state.volume / 100.0f));
        return Math.max(0.0f, base) * master;
    }
}
