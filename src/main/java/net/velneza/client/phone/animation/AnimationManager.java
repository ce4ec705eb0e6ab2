package net.velneza.client.phone.animation;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages spring animations for continuous real-time interpolation
 */
public class AnimationManager {
    private final Map<String, SpringAnimation> springs = new HashMap<>();
    private long lastUpdateTime = System.currentTimeMillis();

    /**
     * Get or create a spring animation
     */
    public SpringAnimation getSpring(String key, float initialValue, float stiffness, float damping, float mass) {
        // An existing key keeps its first spring: initialValue, stiffness, damping and mass only
        // apply when the key is new, so a later preset call does not retune it.
        return springs.computeIfAbsent(key, k -> new SpringAnimation(initialValue, stiffness, damping, mass));
    }

    /**
     * Get or create a spring animation with default parameters (smooth animation)
     */
    public SpringAnimation getSpring(String key, float initialValue) {
        // Damping ratio c / (2·sqrt(k·m)) is about 0.87 here, so there is a slight overshoot. The
        // bouncy preset gives 0.5.
        return getSpring(key, initialValue, 300f, 30f, 1f); // Smooth default spring
    }

    private float accumulator = 0;
    private static final float FIXED_DELTA_TIME = 1 / 120.0f; // 120Hz physics step

    /**
     * Update all springs based on elapsed time with fixed timestep
     * Call this every frame
     */
    public void updateAll() {
        long currentTime = System.currentTimeMillis();
        // The first call measures from construction. The 100 ms cap limits catch-up to about 12
        // steps (0.1 / (1/120)) per call after a stall.
        float deltaTime = Math.min((currentTime - lastUpdateTime) / 1000.0f, 0.1f); // Cap at 100ms to prevent large jumps
        lastUpdateTime = currentTime;

        // Time shorter than one step carries over. A 16 ms frame runs one 8.3 ms step and keeps
        // about 7.7 ms for the next call.
        accumulator += deltaTime;

        while (accumulator >= FIXED_DELTA_TIME) {
            for (SpringAnimation spring : springs.values()) {
                spring.update(FIXED_DELTA_TIME);
            }
            accumulator -= FIXED_DELTA_TIME;
        }
    }

    /**
     * Animate a value to target using spring physics
     */
    public void animateTo(String key, float target, float initialValue, float stiffness, float damping, float mass) {
        SpringAnimation spring = getSpring(key, initialValue, stiffness, damping, mass);
        spring.setTarget(target);
    }

    /**
     * Animate to target with default smooth parameters
     */
    public void animateTo(String key, float target, float initialValue) {
        animateTo(key, target, initialValue, 300f, 30f, 1f); // Smooth animation
    }

    /**
     * Animate to target with bouncy effect
     */
    public void animateToBouncy(String key, float target, float initialValue) {
        animateTo(key, target, initialValue, 400f, 20f, 1f); // More bounce
    }

    /**
     * Animate to target with gentle effect
     */
    public void animateToGentle(String key, float target, float initialValue) {
        animateTo(key, target, initialValue, 200f, 25f, 1f); // Gentle spring
    }

    /**
     * Animate to target with stiff effect
     */
    public void animateToStiff(String key, float target, float initialValue) {
        animateTo(key, target, initialValue, 500f, 40f, 1f); // Stiffer spring
    }

    /**
     * Get the current animated value for a spring
     */
    public float getValue(String key, float defaultValue) {
        SpringAnimation spring = springs.get(key);
        // Reading never creates a spring. An unknown key yields defaultValue.
        return spring != null ? spring.getValue() : defaultValue;
    }

    /**
     * Set spring value immediately (skip animation)
     */
    public void setValue(String key, float value) {
        // Only a new spring starts with its target equal to value. An existing one keeps its old
        // target and moves back toward it unless setTarget is called.
        SpringAnimation spring = getSpring(key, value);
        spring.setValue(value);
    }

    /**
     * Check if spring is at rest
     */
    public boolean isAtRest(String key) {
        SpringAnimation spring = springs.get(key);
        // An unknown key counts as at rest.
        return spring == null || spring.isAtRest();
    }

    /**
     * Clear all springs
     */
    public void clear() {
        springs.clear();
    }

    /**
     * Remove a specific spring
     */
    public void remove(String key) {
        springs.remove(key);
    }

    /**
     * Predefined easing curves for non-spring animations
     */
    public static class Easing {
        // Cubic easing
        public static float easeInOutCubic(float t) {
            // t is expected in 0..1. Both halves give 0.5 at t = 0.5, so the curve has no jump.
            return t < 0.5f ? 4 * t * t * t : 1 - (float)Math.pow(-2 * t + 2, 3) / 2;
        }

        public static float easeOutCubic(float t) {
            return 1 - (float)Math.pow(1 - t, 3);
        }

        public static float easeInCubic(float t) {
            return t * t * t;
        }

        // Ease in-out quad
        public static float easeInOutQuad(float t) {
            return t < 0.5f ? 2 * t * t : 1 - (float)Math.pow(-2 * t + 2, 2) / 2;
        }

        // Ease out with overshoot
        public static float easeOutBack(float t) {
            float c1 = 1.70158f;
            float c3 = c1 + 1;
            // Overshoots past 1 before settling: t = 0 gives 0, t = 0.5 about 1.088, and t = 1
            // gives 1.
            return 1 + c3 * (float)Math.pow(t - 1, 3) + c1 * (float)Math.pow(t - 1, 2);
        }

        // Linear
        public static float linear(float t) {
            return t;
        }
    }
}
