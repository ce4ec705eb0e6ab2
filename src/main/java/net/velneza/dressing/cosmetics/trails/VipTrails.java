package net.velneza.dressing.cosmetics.trails;

import java.util.Random;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_2398;

/**
 * Implémentations client-side pour les 5 trainées VIP cosmétiques.
 * Chaque méthode reçoit le monde, le joueur et le compteur de ticks.
 *
 * Conventions :
 *  - Les particules ne sont ajoutées que côté client, jamais synchronisées
 *    au serveur.
 *  - Tous les offsets sont en blocs, autour des pieds du joueur (y=0 = sol).
 *  - Certaines particules ne sont émises que tous les 2 à 5 ticks.
 */
public class VipTrails {

    /**
     * One generator serves every trail and every player, so the random jitter of one trail shifts
     * the sequence seen by the others; no offset here relies on a repeatable sequence.
     */
    private static final Random RNG = new Random();

    /** Helper : spawn une particule à une position relative au joueur (client uniquement). */
    private static void trailP(class_1937 world, class_1657 player,
                                 class_2394 type,
                                 double ox, double oy, double oz,
                                 double vx, double vy, double vz) {
        // Every trail goes through this guard, so when world.field_9236 is false nothing is added
        // at all.
        if (world.field_9236) {
            // Offsets are added to the player's position at each call, so the spawn point follows
            // the player tick by tick.
            double px = player.method_23317() + ox;
            double py = player.method_23318() + oy;
            double pz = player.method_23321() + oz;
            world.method_8406(type, px, py, pz, vx, vy, vz);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 1) DRAGON D'OR — spirale ascendante
    // ─────────────────────────────────────────────────────────────────────
    public static void dragonDOr(class_1937 world, class_1657 player, long tick) {
        // 3 particules en spirale autour du joueur, qui montent
        double angle = tick * 0.35;
        double r = 0.5;
        for (int i = 0; i < 3; i++) {
            // Three points 120° apart (2π/3 ≈ 2.094 rad). The set turns 0.35 rad per tick, so one
            // full turn takes about 18 ticks (2π/0.35 ≈ 17.95).
            double a = angle + i * (Math.PI * 2.0 / 3.0);
            double ox = Math.cos(a) * r;
            double oz = Math.sin(a) * r;
            // Horizontal speed is 4% of the offset, so each particle moves away from the player's
            // axis while it climbs at 0.06.
            trailP(world, player, class_2398.field_11207, ox, 0.1, oz,
                   ox * 0.04, 0.06, oz * 0.04);
        }
        // Particule au centre, montante
        trailP(world, player, class_2398.field_11237, RNG.nextGaussian() * 0.2, -0.1,
               RNG.nextGaussian() * 0.2, 0, 0.03, 0);
        if (tick % 2 == 0) {
            trailP(world, player, class_2398.field_11216, RNG.nextGaussian() * 0.35,
                   RNG.nextDouble() * 0.4 - 0.1, RNG.nextGaussian() * 0.35, 0, 0.02, 0);
        }
        if (tick % 3 == 0) {
            trailP(world, player, class_2398.field_11240, RNG.nextGaussian() * 0.15,
                   0, RNG.nextGaussian() * 0.15, 0, 0.08 + RNG.nextDouble() * 0.05, 0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 2) VOID WALKER — anneau qui se resserre autour du joueur
    // ─────────────────────────────────────────────────────────────────────
    public static void voidWalker(class_1937 world, class_1657 player, long tick) {
        // Anneau tournant en sens inverse, dont le rayon se réduit sur 20 ticks
        double angle = -tick * 0.4;
        double r = 0.6;
        // Four points a quarter turn apart. The angle is negated, so this ring turns the opposite
        // way to dragonDOr.
        for (int i = 0; i < 4; i++) {
            double a = angle + i * (Math.PI / 2);
            // tick % 20 runs from 0 to 19, so the factor falls from 1.0 to 0.525 (1 - 19/40) and
            // then snaps back: the radius shrinks from 0.6 to 0.315 every 20 ticks. A negative
            // tick gives a remainder of -19..0 and a factor above 1.
            double ox = Math.cos(a) * r * (1.0 - (tick % 20) / 40.0);
            double oz = Math.sin(a) * r * (1.0 - (tick % 20) / 40.0);
            // The velocity is the negated offset times 0.05, so each particle drifts inward toward
            // the player and downward.
            trailP(world, player, class_2398.field_11214, ox, 0.2, oz,
                   -ox * 0.05, -0.04, -oz * 0.05);
        }
        // Particules descendantes autour du joueur
        if (tick % 2 == 0) {
            trailP(world, player, class_2398.field_23190, RNG.nextGaussian() * 0.4,
                   RNG.nextDouble() * 0.5, RNG.nextGaussian() * 0.4, 0, -0.03, 0);
        }
        if (tick % 3 == 0) {
            trailP(world, player, class_2398.field_11249, RNG.nextGaussian() * 0.25,
                   RNG.nextDouble() * 0.6, RNG.nextGaussian() * 0.25, 0, 0, 0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 3) PHOENIX REBORN — deux ailes battantes + particules montantes
    // ─────────────────────────────────────────────────────────────────────
    public static void phoenixReborn(class_1937 world, class_1657 player, long tick) {
        // Une aile de chaque côté, qui s'ouvre et oscille en hauteur
        for (int side : new int[]{-1, 1}) {
            // abs(sin) keeps |wingX| within 0.4..0.9, so only side picks left or right. The
            // opening repeats every π/0.25 ≈ 12.6 ticks.
            double wingX = side * (0.4 + Math.abs(Math.sin(tick * 0.25)) * 0.5);
            // Height swings between 0.65 and 0.95 with a period of 2π/0.5 ≈ 12.6 ticks, the same
            // as the opening, so the rise stays in step with the flap.
            double wingY = 0.8 + Math.sin(tick * 0.5) * 0.15;
            trailP(world, player, class_2398.field_11240, wingX,
                   wingY, RNG.nextGaussian() * 0.15, side * 0.03, 0.04, 0);
        }
        // Particules montantes au niveau du torse
        for (int i = 0; i < 2; i++) {
            trailP(world, player, class_2398.field_22246, RNG.nextGaussian() * 0.2,
                   0.5 + RNG.nextDouble() * 0.4, RNG.nextGaussian() * 0.2, 0, 0.05, 0);
        }
        // Particules près du sol
        if (tick % 4 == 0) {
            trailP(world, player, class_2398.field_11239, RNG.nextGaussian() * 0.5,
                   0.1, RNG.nextGaussian() * 0.5, 0, 0, 0);
        }
        // Particules montantes au-dessus de la tête
        if (tick % 3 == 0) {
            trailP(world, player, class_2398.field_11251, RNG.nextGaussian() * 0.3,
                   1.1, RNG.nextGaussian() * 0.3, 0, 0.06, 0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 4) GHOST SPECTER — traîne ondulante
    // ─────────────────────────────────────────────────────────────────────
    public static void ghostSpecter(class_1937 world, class_1657 player, long tick) {
        // Traîne qui ondule
        double phase = tick * 0.3;
        double sineX = Math.sin(phase) * 0.6;
        // sineX swings ±0.6 every 2π/0.3 ≈ 21 ticks. sineY runs at half that rate, so the height
        // (0.3..0.7) repeats only every ≈ 42 ticks.
        double sineY = Math.cos(phase * 0.5) * 0.2 + 0.5;
        trailP(world, player, class_2398.field_38002, sineX, sineY, RNG.nextGaussian() * 0.1,
               sineX * 0.02, 0.01, 0);
        // Particules flottantes autour
        trailP(world, player, class_2398.field_28479, RNG.nextGaussian() * 0.3,
               0.3 + RNG.nextDouble() * 0.5, RNG.nextGaussian() * 0.3, 0, 0, 0);
        // Particules descendantes au sol
        if (tick % 4 == 0) {
            trailP(world, player, class_2398.field_11204, RNG.nextGaussian() * 0.4,
                   -0.1, RNG.nextGaussian() * 0.4, 0, -0.01, 0);
        }
        // Particules juste au-dessus de la traîne
        if (tick % 5 == 0) {
            // This reads sineY from the same tick, so it always sits 0.1 above the trail's current
            // height.
            trailP(world, player, class_2398.field_11249, RNG.nextGaussian() * 0.2,
                   sineY + 0.1, RNG.nextGaussian() * 0.2, 0, 0.02, 0);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 5) CRISTAL STORM — orbites rapides et lentes
    // ─────────────────────────────────────────────────────────────────────
    public static void crystalStorm(class_1937 world, class_1657 player, long tick) {
        // Orbite rapide à 5 points
        double fastAngle = tick * 0.55;
        for (int i = 0; i < 5; i++) {
            double a = fastAngle + i * (Math.PI * 2.0 / 5.0);
            double r = 0.7;
            // Five points 72° apart. sin(a*2) lifts each point twice per turn, within 0.25..0.55,
            // and the velocity points outward along the radius.
            trailP(world, player, class_2398.field_11215, Math.cos(a) * r,
                   0.4 + Math.sin(a * 2.0) * 0.15, Math.sin(a) * r,
                   Math.cos(a) * 0.03, 0, Math.sin(a) * 0.03);
        }
        // Orbite lente à 3 points
        double slowAngle = tick * 0.25;
        for (int i = 0; i < 3; i++) {
            double a = slowAngle + i * (Math.PI * 2.0 / 3.0);
            double r = 0.35;
            trailP(world, player, class_2398.field_28013, Math.cos(a) * r,
                   0.6, Math.sin(a) * r, 0, 0.01, 0);
        }
        // Particules périodiques au centre
        if (tick % 2 == 0) {
            trailP(world, player, class_2398.field_11207, RNG.nextGaussian() * 0.15,
                   0.5 + RNG.nextGaussian() * 0.15, RNG.nextGaussian() * 0.15,
                   0, 0.03, 0);
        }
        // Particule tournante près des pieds
        if (tick % 3 == 0) {
            // This has its own 0.7 rad/tick angle but is sampled only every 3 ticks, so successive
            // emissions land 2.1 rad apart.
            double a = tick * 0.7;
            trailP(world, player, class_2398.field_11229, Math.cos(a) * 0.55,
                   0.3, Math.sin(a) * 0.55, Math.cos(a) * 0.02, 0.01, Math.sin(a) * 0.02);
        }
    }
}
