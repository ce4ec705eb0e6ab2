/*
 * Spawns client-side particles and sounds for AdminMagic actions around a player or entity looked
 * up in the current client world. Callers pass UUID strings that addHyphens turns from 32 undashed
 * characters into the dashed form UUID.fromString accepts. Effects that take a seed build their
 * java.util.Random from it, so every client given the same seed lays out the same particles.
 * playFreezeEffect uses an unseeded Random, so its layout differs per call. playActionEffect and
 * playEntityScaleEffect only resolve caster and target, then hand off to playScaleEffect for the
 * trail, sounds and impact burst.
 */
package net.velneza.adminmagic;

import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_638;

/**
 * Client-side visual effects for AdminMagic modes.
 */
public class AdminMagicEffects {

    /**
     * Volume used by every sound this class plays.
     */
    public static final float SPELL_VOLUME = 0.45f;

    /**
     * Ring of the mode's own particles around the target, plus a world-placed
     * sound so nearby players hear it too.
     */
    public static void playModeEffect(String mode, String casterUuid, String targetUuid, long seed) {
        class_310 mc = class_310.method_1551();
        // Any id not exactly 32 characters long is ignored, which keeps null or dashed ids away
        // from UUID.fromString here.
        if (mc.field_1687 == null || targetUuid == null || targetUuid.length() != 32) return;
        class_1657 target = mc.field_1687.method_18470(UUID.fromString(addHyphens(targetUuid)));
        if (target == null) return;

        Random random = new Random(seed);
        // String.valueOf turns a null mode into "null", so it falls to the default particle
        // instead of throwing.
        class_2394 particle = switch (String.valueOf(mode)) {
            case "SHACO" -> class_2398.field_11251;
            case "CHAMELEON" -> class_2398.field_11249;
            case "DONT_TALK" -> class_2398.field_38002;
            case "HARD_FREEZE" -> class_2398.field_28013;
            default -> class_2398.field_11215;
        };
        // 22 particles at random angles on a radius of 0.25 to 0.85 blocks. Their heights spread
        // from the feet up to max(1, target height) above them, and each drifts upward at 0.02.
        for (int i = 0; i < 22; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 0.25 + random.nextDouble() * 0.6;
            mc.field_1687.method_8406(particle,
                    target.method_23317() + Math.cos(angle) * radius,
                    target.method_23318() + random.nextDouble() * Math.max(1.0, target.method_17682()),
                    target.method_23321() + Math.sin(angle) * radius,
                    0, 0.02, 0);
        }

        // World-placed sound; HARD_FREEZE uses a lower pitch.
        mc.field_1687.method_8486(target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_38068,
                class_3419.field_15248, SPELL_VOLUME,
                "HARD_FREEZE".equals(mode) ? 0.65f : 1.2f, false);
    }

    /**
     * Brief burst of sounds and ice particles around the target.
     */
    public static void playFreezeEffect(class_1657 target) {
        if (target == null) return;
        // Precondition: the target's world must be a class_638 for this cast to succeed.
        class_638 world = (class_638) target.method_37908();
        if (world == null) return;
        double x = target.method_23317(), y = target.method_23318(), z = target.method_23321();
        world.method_8486(x, y, z, class_3417.field_27848, class_3419.field_15248, SPELL_VOLUME, 1.2f, false);
        world.method_8486(x, y, z, class_3417.field_15081, class_3419.field_15248, SPELL_VOLUME, 1.5f, false);
        // Unseeded, so the burst is laid out differently on each call.
        Random rand = new Random();
        // 30 particles in a 0.8-block square around the feet, spread up to the target's height and
        // falling at 0.02.
        for (int i = 0; i < 30; i++) {
            double px = x + (rand.nextDouble() - 0.5) * 0.8;
            double py = y + rand.nextDouble() * target.method_17682();
            double pz = z + (rand.nextDouble() - 0.5) * 0.8;
            world.method_8406(class_2398.field_28013, px, py, pz, 0.0, -0.02, 0.0);
        }
    }

    /**
     * Cold ice dust falling around a frozen player, seeded from the player's UUID and age.
     */
    public static void playFreezeParticles(class_1657 target) {
        if (target == null || !(target.method_37908() instanceof class_638 world)) return;
        // Seeding with the UUID's low bits XOR field_6012 repeats the same pattern for the same
        // player and field_6012 value. The pattern changes as soon as field_6012 changes.
        Random rand = new Random(target.method_5667().getLeastSignificantBits() ^ target.field_6012);
        // 12 particles in a 0.9-block square, sinking at 0.012, slower than in playFreezeEffect.
        for (int i = 0; i < 12; i++) {
            double px = target.method_23317() + (rand.nextDouble() - 0.5) * 0.9;
            double py = target.method_23318() + rand.nextDouble() * Math.max(1.0, target.method_17682());
            double pz = target.method_23321() + (rand.nextDouble() - 0.5) * 0.9;
            world.method_8406(class_2398.field_28013, px, py, pz, 0.0, -0.012, 0.0);
        }
    }

    public static void playScreamerWorldEffect(class_1657 target, long seed, boolean playSound) {
        if (target == null || !(target.method_37908() instanceof class_638 world)) return;
        Random random = new Random(seed);
        // One particle at 55% of the target's height, placed before the ring.
        world.method_8406(class_2398.field_38908, target.method_23317(),
                target.method_23318() + target.method_17682() * 0.55, target.method_23321(), 0, 0, 0);
        // 28 particles alternate by index: even ones use field_38002 and odd ones field_22246.
        // They sit on a radius of 0.25 to 1.35 blocks, starting 0.25 above the feet.
        for (int i = 0; i < 28; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double radius = 0.25 + random.nextDouble() * 1.1;
            class_2394 particle = i % 2 == 0 ? class_2398.field_38002 : class_2398.field_22246;
            world.method_8406(particle,
                    target.method_23317() + Math.cos(angle) * radius,
                    target.method_23318() + 0.25 + random.nextDouble() * Math.max(1.0, target.method_17682()),
                    target.method_23321() + Math.sin(angle) * radius, 0, 0.025, 0);
        }
        // With playSound false, only the particles are spawned.
        if (playSound) {
            world.method_8486(target.method_23317(), target.method_23318(), target.method_23321(),
                    class_3417.field_38075, class_3419.field_15248,
                    SPELL_VOLUME, 0.72f, false);
        }
    }

    /**
     * Plays the action visual effect: a magical swing from the caster's hand
     * to the target, followed by a sparkling impact.
     */
    public static void playActionEffect(String casterUuid, String targetUuid, float fromScale, float toScale, long seed, long startsAtMs) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null) return;

        // Both ids must be valid UUID text, either dashed or 32 undashed characters, since a
        // UUID.fromString failure is not caught here. The caster may resolve to null, in which
        // case playScaleEffect starts the trail above the target.
        class_1657 caster = world.method_18470(UUID.fromString(addHyphens(casterUuid)));
        class_1657 target = world.method_18470(UUID.fromString(addHyphens(targetUuid)));
        if (target == null) return;

        playScaleEffect(world, caster, target, seed);
    }

    /** Same magical scale swing for a Cobblemon entity. */
    public static void playEntityScaleEffect(String casterUuid, String entityUuid, long seed) {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        if (world == null) return;
        class_1657 caster = world.method_18470(UUID.fromString(addHyphens(casterUuid)));
        UUID wanted;
        // A malformed entity id ends the effect quietly instead of throwing.
        try { wanted = UUID.fromString(addHyphens(entityUuid)); } catch (Exception ignored) { return; }
        class_1297 target = null;
        // Linear scan over the entities from method_18112, stopping at the first UUID match.
        for (class_1297 e : world.method_18112()) {
            if (wanted.equals(e.method_5667())) { target = e; break; }
        }
        // Only entities accepted by AdminMagicManager.isCobblemonPokemon get the effect.
        if (target == null || !AdminMagicManager.isCobblemonPokemon(target)) return;
        playScaleEffect(world, caster, target, seed);
    }

    private static void playScaleEffect(class_638 world, class_1657 caster, class_1297 target, long seed) {
        final double startX, startY, startZ;
        if (caster != null) {
            // 0.017453292 is pi/180, which converts the caster's angles from degrees to radians.
            float yaw = caster.method_36454() * 0.017453292f;
            float pitch = caster.method_36455() * 0.017453292f;
            boolean rightHanded = caster.method_6068() == class_1306.field_6183;
            float armOffset = rightHanded ? 0.35f : -0.35f;
            // The hand point is 0.4 blocks ahead along the yaw direction plus 0.35 to one side,
            // with the side flipped by method_6068. At yaw 0 with field_6183, handX = 0.35 and
            // handZ = 0.4.
            double handX = -class_3532.method_15374(yaw) * 0.4 + class_3532.method_15362(yaw) * armOffset;
            // Vertically the hand point sits 0.4 below eye height, moved by up to 0.2 with pitch.
            double handY = caster.method_5751() - 0.4 + class_3532.method_15374(pitch) * 0.2;
            double handZ = class_3532.method_15362(yaw) * 0.4 + class_3532.method_15374(yaw) * armOffset;
            class_243 casterPos = caster.method_19538().method_1031(handX, handY, handZ);
            startX = casterPos.field_1352; startY = casterPos.field_1351; startZ = casterPos.field_1350;
        } else {
            // With no caster, the trail starts 10 blocks straight above the target's feet.
            startX = target.method_23317(); startY = target.method_23318() + 10; startZ = target.method_23321();
        }

        // The trail, sounds and burst all aim at the target's mid-height.
        class_243 endPos = target.method_19538().method_1031(0, target.method_17682() * 0.5, 0);

        world.method_8486(endPos.field_1352, endPos.field_1351, endPos.field_1350, class_3417.field_38830, class_3419.field_15248, SPELL_VOLUME, 1.0f, false);
        world.method_8486(endPos.field_1352, endPos.field_1351, endPos.field_1350, class_3417.field_15152.comp_349(), class_3419.field_15248, SPELL_VOLUME, 1.4f, false);

        class_243 dir = endPos.method_1020(new class_243(startX, startY, startZ));
        double len = dir.method_1033();
        class_243 norm = dir.method_1029();

        Random rand = new Random(seed);
        // One trail particle per whole block of distance from the start, each jittered by up to
        // 0.1 per axis. A length of 4.3 gives steps at d = 0, 1, 2, 3 and 4, so five particles; a
        // zero length gives none.
        for (double d = 0; d < len; d += 1.0) {
            class_243 pt = new class_243(startX, startY, startZ).method_1019(norm.method_1021(d));
            double jx = (rand.nextDouble() - 0.5) * 0.2;
            double jy = (rand.nextDouble() - 0.5) * 0.2;
            double jz = (rand.nextDouble() - 0.5) * 0.2;
            world.method_8406(class_2398.field_38908,
                    pt.field_1352 + jx, pt.field_1351 + jy, pt.field_1350 + jz, 0, 0, 0);
        }

        // The burst reuses the Random after the trail, so its layout depends on both the seed and
        // the number of trail steps. It makes 20 positions within ±0.75 of the end point, with two
        // particles each.
        for (int i = 0; i < 20; i++) {
            double px = endPos.field_1352 + (rand.nextDouble() - 0.5) * 1.5;
            double py = endPos.field_1351 + (rand.nextDouble() - 0.5) * 1.5;
            double pz = endPos.field_1350 + (rand.nextDouble() - 0.5) * 1.5;
            world.method_8406(class_2398.field_28479, px, py, pz, 0, 0.05, 0);
            world.method_8406(class_2398.field_22246, px, py, pz, 0, 0.02, 0);
        }
    }

    private static String addHyphens(String uuid) {
        // Anything not exactly 32 characters, including null and already dashed ids, is returned
        // unchanged. For example, "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef".
        if (uuid == null || uuid.length() != 32) return uuid;
        return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20);
    }
}
