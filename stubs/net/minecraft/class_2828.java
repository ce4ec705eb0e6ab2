// Stand-in for Minecraft's PlayerMoveC2SPacket (the host game, which can't be had here): the player's position,
// rotation and ground contact sent to the server.
package net.minecraft;

public abstract class class_2828 implements class_2596<Object> {
    protected final double field_12889;
    protected final double field_12886;
    protected final double field_12884;
    protected final float field_12887;
    protected final float field_12885;
    protected final boolean field_29179;

    protected class_2828(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        this.field_12889 = x;
        this.field_12886 = y;
        this.field_12884 = z;
        this.field_12887 = yaw;
        this.field_12885 = pitch;
        this.field_29179 = onGround;
    }

    /** Position and ground contact. */
    public static class class_2829 extends class_2828 {
        public class_2829(double x, double y, double z, boolean onGround) {
            super(x, y, z, 0.0F, 0.0F, onGround);
        }
    }

    /** Position, rotation and ground contact. */
    public static class class_2830 extends class_2828 {
        public class_2830(double x, double y, double z, float yaw, float pitch, boolean onGround) {
            super(x, y, z, yaw, pitch, onGround);
        }
    }
}
