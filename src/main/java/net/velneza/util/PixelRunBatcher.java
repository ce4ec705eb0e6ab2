/*
 * Merges pixels pushed in sequence into one-pixel-wide horizontal or vertical runs, and draws each
 * run as a single filled rectangle through method_25294. The second pixel of a run fixes its axis
 * and direction. After that, only one more step in the same direction extends it, and any other
 * pixel flushes the run and starts a new one. The caller must call flush after the last push, or
 * the final run is never drawn.
 */
package net.velneza.util;

import net.minecraft.class_332;

/**
 * Batches adjacent pixels into larger rectangles to reduce draw
 * calls.
 * One instance should be used per drawing/scanning pass.
 */
public final class PixelRunBatcher {
    private static final int AXIS_NONE = 0;
    private static final int AXIS_H = 1;
    private static final int AXIS_V = 2;

    private boolean active = false;
    private int axis = AXIS_NONE;
    private int startX, startY;
    private int endX, endY;

    public void push(class_332 ctx, int x, int y, int color) {
        if (!active) {
            begin(x, y);
            return;
        }

        if (axis == AXIS_NONE) {
            // An adjacent neighbour on the same row or on the same column fixes the axis; a
            // diagonal or distant pixel falls through to flush.
            if (y == startY && Math.abs(x - startX) == 1) {
                axis = AXIS_H;
                endX = x;
                return;
            }
            if (x == startX && Math.abs(y - startY) == 1) {
                axis = AXIS_V;
                endY = y;
                return;
            }
        } else if (axis == AXIS_H && y == endY) {
            // The endX >= startX check keeps a rightward run from turning back. With a start at 5,
            // pixels 6 and 7 extend the run, and then 6 breaks it.
            if (x == endX + 1 && endX >= startX) {
                endX = x;
                return;
            }
            if (x == endX - 1 && endX <= startX) {
                endX = x;
                return;
            }
        } else if (axis == AXIS_V && x == endX) {
            if (y == endY + 1 && endY >= startY) {
                endY = y;
                return;
            }
            if (y == endY - 1 && endY <= startY) {
                endY = y;
                return;
            }
        }

        flush(ctx, color);
        begin(x, y);
    }

    public void flush(class_332 ctx, int color) {
        if (!active)
            return;
        int x0 = Math.min(startX, endX);
        int x1 = Math.max(startX, endX);
        int y0 = Math.min(startY, endY);
        int y1 = Math.max(startY, endY);
        // The far corner is one past the last pixel, so a single pixel at x 5, y 2 fills from 5,2
        // to 6,3.
        ctx.method_25294(x0, y0, x1 + 1, y1 + 1, color);
        active = false;
        axis = AXIS_NONE;
    }

    private void begin(int x, int y) {
        active = true;
        axis = AXIS_NONE;
        endX = startX = x;
        endY = startY = y;
    }
}
