package net.velneza.dressing.cosmetics.hat;

import java.util.Random;

import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * Client-side particle effects rendered above the head for VIP crown cosmetics.
 *
 * All heights below are offsets from the player's current height,
 * so the crowns follow the head whatever the player's pose.
 */
public class VipCrowns {

    /**
     * Shared by all crowns. It only adds jitter; ring and orbit positions depend on tick alone.
     */
    private static final Random RNG = new Random();

    // Width (radius) of the crown ring from the player's centre
    private static final double CROWN_R = 0.38;

    // ──────────────────────────────────────────────────────────────────────────
    // Internal helper — spawn in world-space at player + offset
    // ──────────────────────────────────────────────────────────────────────────
    private static void spawn(
            class_638 world, class_1657 player,
            class_2394 particle,
            double ox, double oy, double oz,
            double vx, double vy, double vz) {
        // Offsets are added to the player's current position; velocities are passed through
        // unchanged.
        world.method_8406(particle,
                player.method_23317() + ox, player.method_23318() + oy, player.method_23321() + oz,
                vx, vy, vz);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  DARK CROWN
    //
    //  A five-point ring at the brim with drips falling from it, three
    //  particles orbiting just above the brim, a pulsing column at the top
    //  and occasional rising particles at the crown edge.
    // ══════════════════════════════════════════════════════════════════════════
    public static void darkCrown(class_638 world, class_1657 player, long tick) {
        // Just above the top of the head; all Y offsets are relative to this value.
        double headY = player.method_17682() + 0.10;

        // ── Crown brim ring with drips ───────────────────────────────────────
        // 5 points at evenly spaced angles.
        for (int i = 0; i < 5; i++) {
            // 72° steps; at i = 1, cx = cos(72°) × 0.38 ≈ 0.117.
            double a  = Math.PI * 2 / 5 * i;
            double cx = Math.cos(a) * CROWN_R;
            double cz = Math.sin(a) * CROWN_R;

            // Slowly rising particle at each ring point
            spawn(world, player, class_2398.field_11207,
                    cx, headY + 0.35, cz,
                    0, 0.015, 0);

            // Every other tick a falling drip near the ring point
            if (tick % 2 == 0) {
                // Five drips every second tick, jittered with a standard deviation of 0.04 around
                // each ring point.
                spawn(world, player, class_2398.field_11214,
                        cx + RNG.nextGaussian() * 0.04,
                        headY + 0.10 + RNG.nextDouble() * 0.25,
                        cz + RNG.nextGaussian() * 0.04,
                        0, -0.020, 0);
            }
        }

        // ── Orbit ────────────────────────────────────────────────────────────
        // 3 particles orbit just above the brim.
        double r0 = tick * 0.18;
        // r0 advances 0.18 rad per tick, about 35 ticks per turn. The three particles stay 120°
        // apart.
        for (int i = 0; i < 3; i++) {
            double a = r0 + i * (Math.PI * 2 / 3);
            double r = 0.50;
            // The velocity points radially outward, not along the orbit.
            spawn(world, player, class_2398.field_38002,
                    Math.cos(a) * r, headY + 0.08, Math.sin(a) * r,
                    Math.cos(a) * 0.012, 0, Math.sin(a) * 0.012);
        }

        // ── Pulsing column at the top ────────────────────────────────────────
        // Spread around the head centre grows and shrinks over time.
        if (tick % 3 == 0) {
            // Spread swings between 0.04 and 0.10; |sin| repeats every π / 0.10 ≈ 31 ticks.
            double pulse = 0.04 + Math.abs(Math.sin(tick * 0.10)) * 0.06;
            spawn(world, player, class_2398.field_22246,
                    RNG.nextGaussian() * pulse, headY + 0.45,
                    RNG.nextGaussian() * pulse,
                    0, 0.04, 0);
        }

        // ── Crown edge ───────────────────────────────────────────────────────
        // Occasional rising particles at a random point just outside the crown edge.
        if (tick % 6 == 0) {
            // Radius 0.46 sits just outside CROWN_R (0.38).
            double a = RNG.nextDouble() * Math.PI * 2;
            spawn(world, player, class_2398.field_11249,
                    Math.cos(a) * 0.46,
                    headY + 0.05 + RNG.nextDouble() * 0.30,
                    Math.sin(a) * 0.46,
                    0, 0.01, 0);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  LIGHT CROWN
    //
    //  A six-point ring above the brim, an eight-point halo orbiting around
    //  the crown, particles rising from the crown edge, sparkles at the apex
    //  and a slow outer orbit.
    // ══════════════════════════════════════════════════════════════════════════
    public static void lightCrown(class_638 world, class_1657 player, long tick) {
        double headY = player.method_17682() + 0.10;

        // ── Crown ring ───────────────────────────────────────────────────────
        // Particles just above the crown brim drift slightly up and outward.
        for (int i = 0; i < 6; i++) {
            // Six points, 60° apart, each drifting outward along its own angle.
            double a  = Math.PI * 2 / 6 * i;
            double cx = Math.cos(a) * CROWN_R;
            double cz = Math.sin(a) * CROWN_R;

            // tiny outward drift so the particles don't stack visually
            spawn(world, player, class_2398.field_11207,
                    cx, headY + 0.4, cz,
                    Math.cos(a) * 0.008, 0.02, Math.sin(a) * 0.008);
        }

        // ── Halo orbit ───────────────────────────────────────────────────────
        // Particles glide around just below the crown rim.
        double r1 = tick * 0.12;
        // 0.12 rad per tick, about 52 ticks per turn; eight particles 45° apart.
        for (int i = 0; i < 8; i++) {
            double a = r1 + i * (Math.PI / 4);
            double r = 0.56;    // slightly outside the brim
            spawn(world, player, class_2398.field_28013,
                    Math.cos(a) * r, headY + 0.05, Math.sin(a) * r,
                    0, 0.005, 0);
        }

        // ── Rising from the crown ────────────────────────────────────────────
        // Particles shoot upward from the crown edge every 2 ticks.
        if (tick % 2 == 0) {
            // Starts inside the ring (0.33) and 0.1 below headY, rising at 0.06 to 0.10 per tick.
            double a = RNG.nextDouble() * Math.PI * 2;
            spawn(world, player, class_2398.field_11215,
                    Math.cos(a) * 0.33, headY - 0.1,
                    Math.sin(a) * 0.33,
                    0, 0.06 + RNG.nextDouble() * 0.04, 0);
        }

        // ── Sparkles at apex ─────────────────────────────────────────────────
        // Rising particles burst randomly from the top of the crown.
        if (tick % 5 == 0) {
            spawn(world, player, class_2398.field_11220,
                    RNG.nextGaussian() * 0.15, headY + 0.55,
                    RNG.nextGaussian() * 0.15,
                    RNG.nextGaussian() * 0.04, 0.05 + RNG.nextDouble() * 0.04,
                    RNG.nextGaussian() * 0.04);
        }

        // ── Slow outer orbit ─────────────────────────────────────────────────
        // A single particle drifts slowly around the crown.
        if (tick % 3 == 0) {
            // Spawned every third tick, so each new particle sits 0.24 rad (about 14°) further
            // round; a full turn takes about 79 ticks.
            double a = tick * 0.08;
            double r = 0.66;
            spawn(world, player, class_2398.field_11229,
                    Math.cos(a) * r, headY + 0.12, Math.sin(a) * r,
                    Math.cos(a) * 0.010, 0, Math.sin(a) * 0.010);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  RAINBOW CROWN
    //
    //  7 coloured jewels in a ring around the head, fast orbiting sparks,
    //  coloured columns launched from the crown, a coloured orbiting ribbon
    //  and occasional bursts above the crown.
    // ══════════════════════════════════════════════════════════════════════════
    // Seven-colour rainbow
    private static final float[][] RAINBOW_COLORS = {
        {1.00f, 0.22f, 0.22f},  // Red
        {1.00f, 0.55f, 0.05f},  // Orange
        {1.00f, 0.90f, 0.10f},  // Gold/Yellow
        {0.20f, 0.90f, 0.35f},  // Green
        {0.10f, 0.85f, 0.95f},  // Cyan
        {0.25f, 0.45f, 1.00f},  // Blue
        {0.80f, 0.20f, 1.00f},  // Purple
    };

    /**
     * numGems follows RAINBOW_COLORS, so adding a colour adds a jewel and lengthens both colour
     * cycles below.
     */
    public static void rainbowCrown(class_638 world, class_1657 player, long tick) {
        double headY = player.method_17682() + 0.10;

        // ── 7 crown jewels: slowly rising colour dust ────────────────────────
        // Each jewel is a dust particle on the ring, with a jittered second
        // particle every other tick.
        int numGems = RAINBOW_COLORS.length;
        for (int i = 0; i < numGems; i++) {
            double a = Math.PI * 2 / numGems * i;
            float[] col = RAINBOW_COLORS[i];
            Vector3f jewelCol = new Vector3f(col[0], col[1], col[2]);

            class_2390 dust = new class_2390(jewelCol, 1.2f);
            double cx = Math.cos(a) * CROWN_R;
            double cz = Math.sin(a) * CROWN_R;

            spawn(world, player, dust, cx, headY + 0.3, cz, 0, 0.01, 0);
            // On even ticks each jewel gets a second, jittered particle in its own colour.
            if (tick % 2 == 0) {
                spawn(world, player, dust,
                        cx + RNG.nextGaussian() * 0.05,
                        headY + 0.22 + RNG.nextDouble() * 0.18,
                        cz + RNG.nextGaussian() * 0.05,
                        0, 0.015, 0);
            }
        }

        // ── Fast orbiting sparks (4 points, spin fast) ───────────────────────
        // Sparks race around the crown in 4 quadrants, moving tangentially.
        double r0 = tick * 0.30;
        for (int i = 0; i < 4; i++) {
            // Velocity at a + 90° is tangential, so the sparks run along the circle. A turn takes
            // about 21 ticks.
            double a = r0 + i * (Math.PI / 2);   // 90° apart = 4 points
            double r = 0.53;
            double vx = Math.cos(a + Math.PI / 2) * 0.020;
            double vz = Math.sin(a + Math.PI / 2) * 0.020;
            spawn(world, player, class_2398.field_11207,
                    Math.cos(a) * r, headY + 0.10, Math.sin(a) * r,
                    vx, 0, vz);
        }

        // ── Colored columns ──────────────────────────────────────────────────
        // A coloured column launches from a random point on the crown.
        // Each launch picks the next jewel color in sequence.
        if (tick % 4 == 0) {
            double a = RNG.nextDouble() * Math.PI * 2;
            // tick 0 uses colour 0, tick 4 colour 1, and so on; tick 28 wraps back to colour 0.
            float[] col = RAINBOW_COLORS[(int)(tick / 4) % numGems];
            class_2390 fireDust = new class_2390(
                    new Vector3f(col[0], col[1], col[2]), 0.9f);
            // 0.8 × 0.38 ≈ 0.30, just inside the jewel ring.
            double cx = Math.cos(a) * CROWN_R * 0.8;
            double cz = Math.sin(a) * CROWN_R * 0.8;
            spawn(world, player, fireDust,
                    cx, headY + 0.05, cz,
                    Math.cos(a) * 0.015, 0.07 + RNG.nextDouble() * 0.05, Math.sin(a) * 0.015);
        }

        // ── Colour ribbon — orbital dust ribbon ──────────────────────────────
        // One dust trail circles the crown, cycling through the colours.
        if (tick % 2 == 0) {
            double a1 = tick * 0.22;
            // Colour steps once per spawn, so all seven colours come round every 14 ticks. The
            // angle moves 0.44 rad between spawns.
            float[] c1 = RAINBOW_COLORS[(int)(tick / 2) % numGems];
            class_2390 rib1 = new class_2390(new Vector3f(c1[0], c1[1], c1[2]), 1.0f);
            spawn(world, player, rib1,
                    Math.cos(a1) * 0.6, headY + 0.08, Math.sin(a1) * 0.6,
                    Math.cos(a1 + Math.PI / 2) * 0.018, 0, Math.sin(a1 + Math.PI / 2) * 0.018);
        }

        // ── Burst above the crown ────────────────────────────────────────────
        // Small upward burst with a slight spread.
        if (tick % 5 == 0) {
            spawn(world, player, class_2398.field_11215,
                    RNG.nextGaussian() * 0.12, headY + 0.50,
                    RNG.nextGaussian() * 0.12,
                    0, 0.05, 0);
        }

    }
}
