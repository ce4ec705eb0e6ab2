/*
 * Fades a single note to silence over a length derived from sustain and reverb once a release is
 * requested. A release comes either from release or, past a set age, from autoReleaseAfter; the
 * 3600-call age cap instead silences the note with no fade. Each call to method_16896 advances age
 * and applies the fade, and method_4793 reports the done flag that it or stopImmediately sets.
 */
package net.velneza.instrument;

import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3419;

/**
 * A bounded, cancellable note backed by one engine SoundSystem voice. A
 * requested release only starts fading after the shortest audible window.
 */
final class InstrumentNoteSoundInstance extends class_1102 implements class_1117 {
    private static final int MIN_AUDIBLE_TICKS = 2;
    /**
     * Hard cap on method_16896 calls; at this age the note is silenced with no fade, even if it
     * was never released.
     */
    private static final int SAFETY_MAX_TICKS = 3600;

    private final float initialVolume;
    private final int releaseTicks;
    // Long decays keep their early body while still reaching silence at
    // the requested release time.
    private final float releaseCurve;
    private volatile boolean releaseRequested;
    private volatile boolean done;
    private int age;
    private int releaseAge;
    /**
     * A value of -1 disables the automatic release; otherwise it holds the age at which a release
     * is requested.
     */
    private volatile int autoReleaseAt = -1;

    InstrumentNoteSoundInstance(class_2960 soundId, float volume, float pitch,
            double x, double y, double z, float sustain, float reverb, boolean loopWhileHeld) {
        this(soundId, volume, pitch, x, y, z, sustain, reverb, loopWhileHeld, class_3419.field_15248);
    }

    InstrumentNoteSoundInstance(class_2960 soundId, float volume, float pitch,
            double x, double y, double z, float sustain, float reverb,
            boolean loopWhileHeld, class_3419 category) {
        super(class_3414.method_47908(soundId),
                category == null ? class_3419.field_15248 : category,
                class_1113.method_43221());
        this.initialVolume = volume;
        // The fade lasts 3 ticks plus up to 18 for sustain and up to 10 for reverb, both clamped
        // to 0..1, giving 3..31: sustain 0.25 and reverb 0.12 give 3 + 5 + 1 = 9.
        this.releaseTicks = 3 + Math.round(Math.max(0.0F, Math.min(1.0F, sustain)) * 18.0F)
                + Math.round(Math.max(0.0F, Math.min(1.0F, reverb)) * 10.0F);
        // The exponent falls from 1.5 at no reverb to 0.75 at full reverb; reverb 0.12 gives 1.41.
        this.releaseCurve = 1.5F - Math.max(0.0F, Math.min(1.0F, reverb)) * 0.75F;
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_5439 = x;
        this.field_5450 = y;
        this.field_5449 = z;
        this.field_5446 = loopWhileHeld;
        this.field_5451 = 0;
        this.field_18936 = false;
        this.field_5440 = class_1113.class_1114.field_5478;
    }

    void release() {
        releaseRequested = true;
    }

    /**
     * Ages below MIN_AUDIBLE_TICKS are raised to it, so autoReleaseAfter(0) releases at age 2.
     */
    InstrumentNoteSoundInstance autoReleaseAfter(int ticks) {
        this.autoReleaseAt = Math.max(MIN_AUDIBLE_TICKS, ticks);
        return this;
    }

    /**
     * Skips the fade: volume drops to zero and the note reports done at once.
     */
    void stopImmediately() {
        this.field_5442 = 0.0F;
        this.done = true;
    }

    @Override
    public void method_16896() {
        age++;
        if (autoReleaseAt > 0 && age >= autoReleaseAt) releaseRequested = true;
        if (age >= SAFETY_MAX_TICKS) {
            stopImmediately();
            return;
        }
        // A release requested before age 2 waits until then, so every note sounds for at least
        // MIN_AUDIBLE_TICKS calls.
        if (!releaseRequested || age < MIN_AUDIBLE_TICKS) return;
        releaseAge++;
        // Volume follows initialVolume × remaining^releaseCurve. With 9 fade ticks and a curve of
        // 1.41, the first step leaves about 0.85 of the volume, and the ninth reaches 0 and marks
        // the note done.
        float remaining = Math.max(0.0F, 1.0F - ((float) releaseAge / releaseTicks));
        this.field_5442 = initialVolume * (float) Math.pow(remaining, releaseCurve);
        if (releaseAge >= releaseTicks) done = true;
    }

    @Override
    public boolean method_4793() {
        return done;
    }

}
