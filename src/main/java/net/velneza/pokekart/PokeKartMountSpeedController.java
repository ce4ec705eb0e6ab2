/*
 * Scales the velocity asked for by the Cobblemon Pokémon that the local player rides, using race
 * effects pushed in through static setters. scaleDesiredVelocity leaves other entities untouched
 * and returns zero while the start lock is on. While a rocket is active it steers along the stored
 * guidance, and otherwise it multiplies by currentMultiplier. updateRaceEffects replaces all
 * effect flags at once, setRocketMotion or setRocketGuidance sets the rocket direction, and
 * clearRaceEffects resets everything except the start lock. The fields are volatile, so values
 * written by the setters are visible to the thread that computes velocities.
 */
package net.velneza.pokekart;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

public final class PokeKartMountSpeedController {

    /**
     * Applied to every ride unless the base penalty is bypassed.
     */
    public static final double BASE_MULTIPLIER = 0.70d;
    public static final double DEBUFF_MULTIPLIER = 0.70d;
    /**
     * When both slowdowns are active, only the smaller multiplier is used, not their product.
     */
    public static final double SLOW_SURFACE_MULTIPLIER = 0.60d;

    private static volatile boolean bypassBasePenalty = false;
    private static volatile boolean extraSlow = false;
    private static volatile boolean surfaceSlow = false;
    private static volatile boolean starImmune = false;
    private static volatile boolean rocketActive = false;
    /** Direction horizontale imposée par la fusée. */
    private static volatile class_243 rocketGuidance = class_243.field_1353;
    /**
     * NaN means no override, and the desired vertical velocity is kept.
     */
    private static volatile double rocketVerticalVelocity = Double.NaN;
    /** Pendant un lock, la monture ne reçoit aucune vitesse. */
    private static volatile boolean startLocked = false;
    /**
     * Last horizontal speed above 0.05 asked for during a rocket; only clearRaceEffects resets it.
     */
    private static volatile double lastRideSpeed = 0d;

    private PokeKartMountSpeedController() {}

    public static class_243 scaleDesiredVelocity(Object cobblemonEntity, class_243 desired) {
        // A null velocity, or any entity other than the player's own ridden Pokémon, passes
        // through unchanged.
        if (desired == null || !isLocallyControlledMount(cobblemonEntity)) return desired;
        // Lock : vitesse nulle garantie.
        if (startLocked) return class_243.field_1353;
        // A guidance vector with squared length at or below 0.001 falls through to normal scaling,
        // even while the rocket is on.
        if (rocketActive && rocketGuidance.method_1027() > 1.0E-3d) {
            // Fusée : on suit la direction de la route à la vitesse horizontale demandée,
            // ou à la dernière vitesse mémorisée si elle est plus grande.
            double requestedSpeed = Math.sqrt(desired.field_1352 * desired.field_1352 + desired.field_1350 * desired.field_1350);
            // Near-zero input leaves the stored speed in place, so releasing the controls keeps
            // the rocket at its last speed.
            if (requestedSpeed > 0.05d) lastRideSpeed = requestedSpeed;
            double cruiseSpeed = Math.max(requestedSpeed, lastRideSpeed);
            // With no input and nothing stored, the rocket cruises at 0.35.
            if (cruiseSpeed < 0.05d) cruiseSpeed = 0.35d;
            return composeRocketVelocity(desired, rocketGuidance, rocketVerticalVelocity, cruiseSpeed);
        }
        double multiplier = currentMultiplier();
        double y = desired.field_1351;
        // Small vertical parts (|y| ≤ 0.08) keep their full value: y = -0.05 stays as it is, while
        // y = 0.4 with multiplier 0.7 becomes 0.28.
        if (Math.abs(desired.field_1351) > 0.08d) y *= multiplier;
        return new class_243(desired.field_1352 * multiplier, y, desired.field_1350 * multiplier);
    }

    public static double currentMultiplier() {
        // With no bypass, a slowed rider on a slow surface gets 0.70 * min(0.70, 0.60) = 0.42.
        double result = bypassBasePenalty ? 1.0d : BASE_MULTIPLIER;
        // Star immunity ignores both debuffs but still keeps the base penalty unless it is
        // bypassed.
        if (starImmune) return result;

        double debuff = 1.0d;
        if (extraSlow) {
            debuff = Math.min(debuff, DEBUFF_MULTIPLIER);
        }
        if (surfaceSlow) {
            debuff = Math.min(debuff, SLOW_SURFACE_MULTIPLIER);
        }
        return result * debuff;
    }

    public static void updateRaceEffects(boolean bypassBase, boolean slowed, boolean onSlowSurface, boolean immune, boolean rocket) {
        bypassBasePenalty = bypassBase;
        extraSlow = slowed;
        surfaceSlow = onSlowSurface;
        starImmune = immune;
        rocketActive = rocket;
        // Turning the rocket off also drops its guidance and vertical override, so a later rocket
        // needs new setRocketMotion input.
        if (!rocket) {
            rocketGuidance = class_243.field_1353;
            rocketVerticalVelocity = Double.NaN;
        }
    }

    public static void setRocketGuidance(class_243 direction) {
        // NaN keeps the rider's own vertical velocity.
        setRocketMotion(direction, Double.NaN);
    }

    public static void setRocketMotion(class_243 horizontalDirection, double verticalVelocity) {
        // The direction goes through PokeKartRocketRoutePlanner.horizontalUnit before it is
        // stored, and an infinite or NaN vertical value is stored as NaN.
        rocketGuidance = PokeKartRocketRoutePlanner.horizontalUnit(horizontalDirection);
        rocketVerticalVelocity = Double.isFinite(verticalVelocity) ? verticalVelocity : Double.NaN;
    }

    static class_243 composeRocketVelocity(class_243 desired, class_243 horizontalDirection, double verticalVelocity, double cruiseSpeed) {
        class_243 horizontal = PokeKartRocketRoutePlanner.horizontalUnit(horizontalDirection);
        // A near-zero direction returns the desired velocity unchanged.
        if (horizontal.method_1027() < 1.0E-6d) return desired;
        double y = Double.isFinite(verticalVelocity) ? verticalVelocity : desired.field_1351;
        // x and z come from the direction scaled by cruiseSpeed, and y is the override when it is
        // finite, otherwise the desired y.
        return new class_243(horizontal.field_1352 * cruiseSpeed, y, horizontal.field_1350 * cruiseSpeed);
    }

    public static void setStartLocked(boolean locked) { startLocked = locked; }

    public static boolean isStartLocked() { return startLocked; }

    /**
     * Leaves startLocked as it is; only setStartLocked changes it.
     */
    public static void clearRaceEffects() {
        bypassBasePenalty = false;
        extraSlow = false;
        surfaceSlow = false;
        starImmune = false;
        rocketActive = false;
        rocketGuidance = class_243.field_1353;
        rocketVerticalVelocity = Double.NaN;
        lastRideSpeed = 0d;
    }

    /** Dernière vitesse horizontale demandée pendant la fusée. */
    public static double lastRideSpeed() { return lastRideSpeed; }

    private static boolean isLocallyControlledMount(Object candidate) {
        // Only entities can match, so any other object passes through scaleDesiredVelocity
        // unchanged.
        if (!(candidate instanceof class_1297 controlled)) return false;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) return false;
        // Entities from a different world instance than the client's are rejected.
        if (controlled.method_37908() != client.field_1687) return false;
        class_1297 rootVehicle = client.field_1724.method_5668();
        // The player's root vehicle must be this entity, which rules out a player on foot. The
        // class is matched by its exact name, so subclasses don't qualify.
        return rootVehicle != client.field_1724
                && rootVehicle == controlled
                && controlled.getClass().getName().equals("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
    }
}
