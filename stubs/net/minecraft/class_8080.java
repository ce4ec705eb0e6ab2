// Stand-in for Minecraft's LimbAnimator (the host game, which can't be had here): the swing speed of a living
// entity's limbs.
package net.minecraft;

public class class_8080 {
    private float prevSpeed;
    private float speed;

    /** Moves the speed towards the target by the given fraction. */
    public void method_48568(float target, float multiplier) {
        prevSpeed = speed;
        // The game's animator also advances a limb position by the new speed; not here.
        speed += (target - speed) * multiplier;
    }

    public void method_48567(float speed) {
        this.prevSpeed = speed;
        this.speed = speed;
    }

    /** The speed interpolated between the previous and the current tick. */
    public float method_48570(float delta) {
        return prevSpeed + (speed - prevSpeed) * delta;
    }
}
