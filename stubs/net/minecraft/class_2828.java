// Stand-in for Minecraft's PlayerMoveC2SPacket (the host game, which can't be had here): the player's position,
// rotation and ground contact sent to the server. The stand-in's server only sees its type.
package net.minecraft;

public abstract class class_2828 implements class_2596<Object> {
    /** Position and ground contact. */
    public static class class_2829 extends class_2828 {
        public class_2829(double x, double y, double z, boolean onGround) {
        }
    }

    /** Position, rotation and ground contact. */
    public static class class_2830 extends class_2828 {
        public class_2830(double x, double y, double z, float yaw, float pitch, boolean onGround) {
        }
    }
}
