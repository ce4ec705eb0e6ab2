// Stand-in for playerAnimator's Vec3d (a player animation mod): a position.
package dev.kosmx.playerAnim.core.util;

public record Vec3d(Double x, Double y, Double z) {
}
