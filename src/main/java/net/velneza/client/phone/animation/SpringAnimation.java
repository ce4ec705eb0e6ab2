package net.velneza.client.phone.animation;

/**
 * Spring physics-based animation for smooth, continuous interpolation
 *
 * Formula: F = -k*x - c*v
 * Where:
 *   - k = spring stiffness
 *   - c = damping (friction)
 *   - x = displacement
 *   - v = velocity
 */
public class SpringAnimation {
    private float value;           // Current value
    private float velocity;        // Current velocity
    private float target;          // Target value
    private float stiffness;       // Spring constant (k)
    private float damping;         // Damping coefficient (c)
    private float mass;            // Mass of object

    public SpringAnimation(float initialValue) {
        this(initialValue, 300.0f, 30.0f, 1.0f);
    }

    public SpringAnimation(float initialValue, float stiffness, float damping, float mass) {
        this.value = initialValue;
        this.target = initialValue;
        this.velocity = 0;
        this.stiffness = stiffness;
        this.damping = damping;
        this.mass = mass;
    }

    /**
     * Set a new target for the spring
     */
    public void setTarget(float target) {
        this.target = target;
    }

    /**
     * Update spring physics
     * deltaTime: time elapsed since last update (in seconds)
     */
    public void update(float deltaTime) {
        // A resting spring skips all work. Moving the target out of the 0.01 band is enough to
        // restart it.
        if (isAtRest()) return;

        // Safety check: if deltaTime is invalid, skip update
        if (Float.isNaN(deltaTime) || deltaTime <= 0) return;

        float displacement = value - target;
        float springForce = -stiffness * displacement;
        float dampingForce = -damping * velocity;
        // A mass of zero makes this infinite or NaN. The check below then snaps value to target.
        float acceleration = (springForce + dampingForce) / mass;

        // Velocity is updated first and the new velocity moves the value. Swapping these two lines
        // gives explicit Euler, which gains energy on an undamped spring.
        velocity += acceleration * deltaTime;
        value += velocity * deltaTime;

        // Reset to target on invalid values
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            value = target;
            velocity = 0;
            return;
        }

        // Clamp at target if very close
        if (Math.abs(displacement) < 0.01f && Math.abs(velocity) < 0.01f) {
            value = target;
            velocity = 0;
        }
    }

    /**
     * Check if spring has come to rest
     */
    public boolean isAtRest() {
        // Both bands are 0.01: one in value units, the other in value units per second.
        return Math.abs(value - target) < 0.01f && Math.abs(velocity) < 0.01f;
    }

    /**
     * Get current animated value
     */
    public float getValue() {
        return value;
    }

    /**
     * Get velocity
     */
    public float getVelocity() {
        return velocity;
    }

    /**
     * Set value immediately (skip animation)
     */
    public void setValue(float value) {
        // The target is unchanged, so the next update pulls the value back toward it.
        this.value = value;
        this.velocity = 0;
    }

    /**
     * Predefined spring configurations
     */
    public static SpringAnimation gentle(float initialValue) {
        return new SpringAnimation(initialValue, 200.0f, 25.0f, 1.0f);
    }

    public static SpringAnimation bouncy(float initialValue) {
        return new SpringAnimation(initialValue, 400.0f, 20.0f, 1.0f);
    }

    public static SpringAnimation stiff(float initialValue) {
        return new SpringAnimation(initialValue, 500.0f, 40.0f, 1.0f);
    }
}
