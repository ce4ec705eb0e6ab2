// Stand-in for Minecraft's Entity (the host game, which can't be had here): an entity's id, UUID, type,
// world, position, rotation, velocity, flags and tracked data, with only the members the mod uses.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;
    private final class_1299<?> type;
    private final class_1937 world;
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private boolean onGround;
    private boolean sprinting;
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private class_1297 vehicle;
    private class_4050 pose = class_4050.field_18076;
    private final class_2945 dataTracker = new class_2945();
    /** Previous tick's position and rotation. */
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public float field_5982;
    public float field_6004;
    /** Age in ticks. */
    public int field_6012;
    /** No clipping. */
    public boolean field_5960;

    /** An entity not yet in a world. */
    protected class_1297() {
        this(null, null);
    }

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() { return type; }
    public class_1937 method_37908() { return world; }
    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public String method_5845() { return uuid.toString(); }
    public class_2561 method_5477() {
        return type == null ? class_2561.method_43470(getClass().getSimpleName()) : class_2561.method_43471(type.translationKey());
    }
    public class_2561 method_5476() { return method_5477(); }
    public class_2561 method_5797() { return null; }

    public class_243 method_19538() { return pos; }
    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    public int method_31477() { return (int) Math.floor(pos.field_1352); }
    public int method_31478() { return (int) Math.floor(pos.field_1351); }
    public int method_31479() { return (int) Math.floor(pos.field_1350); }
    public class_2338 method_24515() { return new class_2338(method_31477(), method_31478(), method_31479()); }
    public void method_5814(double x, double y, double z) { pos = new class_243(x, y, z); }
    public void method_33574(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        field_6014 = x; field_6036 = y; field_5969 = z;
        method_36456(yaw); method_36457(pitch);
        field_5982 = yaw; field_6004 = pitch;
    }
    public class_243 method_30950(float delta) {
        return new class_243(field_6014 + (pos.field_1352 - field_6014) * delta, field_6036 + (pos.field_1351 - field_6036) * delta,
                field_5969 + (pos.field_1350 - field_5969) * delta);
    }
    /**
     * Adds the movement straight to the position, with no collision, unlike the game.
     */
    public void method_5784(class_1313 type, class_243 movement) { method_33574(pos.method_1019(movement)); }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    /** Turns the look by a mouse movement: 0.15 degree a unit, the pitch kept within straight down and up. */
    public void method_5872(double dx, double dy) {
        method_36456(yaw + (float) dx * 0.15F);
        method_36457(Math.max(-90.0F, Math.min(90.0F, pitch + (float) dy * 0.15F)));
    }
    public float method_5791() { return yaw; }
    public void method_5847(float headYaw) {}
    public void method_5636(float bodyYaw) {}
    /** Unit vector the entity looks along. */
    public class_243 method_5828(float delta) {
        double p = Math.toRadians(pitch), y = Math.toRadians(-yaw);
        return new class_243(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public void method_18800(double x, double y, double z) { velocity = new class_243(x, y, z); }
    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }

    /**
     * Every entity is 0.6 wide and 1.8 tall, with its eyes at 0.85 of that, whatever its type or
     * pose; the game takes these from the type.
     */
    public float method_17681() { return 0.6F; }
    public float method_17682() { return 1.8F; }
    public float method_5751() { return method_18381(pose); }
    public float method_18381(class_4050 pose) { return method_17682() * 0.85F; }
    public class_4050 method_18376() { return pose; }
    public void method_18380(class_4050 pose) { this.pose = pose; }
    public boolean method_18276() { return method_5715(); }
    public boolean method_21751() { return method_5715(); }
    public double method_23320() { return pos.field_1351 + method_5751(); }
    public class_243 method_33571() { return new class_243(pos.field_1352, method_23320(), pos.field_1350); }
    /**
     * The delta is ignored here; the game interpolates between the previous and current position.
     */
    public class_243 method_5836(float delta) { return method_33571(); }
    public class_238 method_5829() {
        double w = method_17681() / 2.0;
        return new class_238(pos.field_1352 - w, pos.field_1351, pos.field_1350 - w, pos.field_1352 + w, pos.field_1351 + method_17682(), pos.field_1350 + w);
    }
    public class_238 method_5830() { return method_5829(); }
    public double method_5649(double x, double y, double z) {
        double dx = pos.field_1352 - x, dy = pos.field_1351 - y, dz = pos.field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5858(class_1297 other) { return method_5649(other.method_23317(), other.method_23318(), other.method_23321()); }
    /** Casts a ray from the eyes along the look, up to the given distance, against the world's blocks. */
    public class_239 method_5745(double maxDistance, float delta, boolean includeFluids) {
        class_243 eye = method_5836(delta);
        class_243 end = eye.method_1019(method_5828(delta).method_1021(maxDistance));
        return world.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558,
                includeFluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348, this));
    }

    /**
     * Always false here; the game reads the sneaking flag from tracked data.
     */
    public boolean method_5715() { return false; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    public boolean method_5767() { return invisible; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    public void method_5803(boolean silent) { this.silent = silent; }
    public void method_5880(boolean noGravity) { this.noGravity = noGravity; }
    public boolean method_5851() { return false; }
    public int method_22861() { return 0xFFFFFF; }
    public boolean method_5799() { return false; }
    /** The stand-in's entities are never removed nor killed. */
    public boolean method_5805() { return true; }
    public boolean method_31481() { return false; }
    public class_5529 method_35049() { return null; }

    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5668() { return vehicle == null ? this : vehicle.method_5668(); }
    public void method_5848() { vehicle = null; }
    /** Mounts this entity on the vehicle, as the game does when the player rides it. */
    public void standinStartRiding(class_1297 vehicle) { this.vehicle = vehicle; }
    public void method_5772() {}

    public class_2945 method_5841() { return dataTracker; }
    /**
     * Plays nothing here, unlike the game.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {}
    public boolean method_5687(int level) { return false; }

    /** One tick: the current position and rotation become the previous ones. */
    public void method_5773() {
        field_6014 = pos.field_1352; field_6036 = pos.field_1351; field_5969 = pos.field_1350;
        field_5982 = yaw; field_6004 = pitch;
        field_6012++;
    }

    /** Why an entity was removed. */
    public enum class_5529 {
    }
}
