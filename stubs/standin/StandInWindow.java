// Stand-in for the game window's keyboard and mouse (the host game's window is a GLFW window the player types
// into). When a display is there (DISPLAY set, as Xvfb gives one), the stand-in game opens a real GLFW window of
// the game window's size, with no graphics context, shown and focused; java.awt.Robot presses and lets go its
// keys and mouse buttons through the display (XTest), and GLFW reads them from its events as in the game.
// Without a display there is no window: the handle is 0. GLFW is only called on the thread that opened it.
package standin;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import org.lwjgl.glfw.GLFW;

public final class StandInWindow {
    private static long handle;
    private static Robot robot;

    private StandInWindow() {
    }

    /** Opens the window when a display is there; answers whether it is open. */
    public static boolean open(int width, int height) {
        String display = System.getenv("DISPLAY");
        if (display == null || display.isBlank() || !GLFW.glfwInit()) {
            return false;
        }
        GLFW.glfwDefaultWindowHints();
        // With GLFW_NO_API the window has no context, so glfwMakeContextCurrent and any GL call
        // fail on this handle, unlike the game's window, which is created with an OpenGL context
        // and drawn into each frame.
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long window = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (window == 0L) {
            GLFW.glfwTerminate();
            return false;
        }
        try {
            robot = new Robot();
        } catch (AWTException | RuntimeException e) {
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
            return false;
        }
        GLFW.glfwShowWindow(window);
        GLFW.glfwFocusWindow(window);
        handle = window;
        pollUntil(() -> GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE);
        return true;
    }

    /** The window's GLFW handle, 0 when there is none. */
    public static long handle() {
        return handle;
    }

    /** Presses or lets go the key of that GLFW code on the window; answers false for a key it can't press. */
    public static boolean key(int glfwKey, boolean down) {
        int awtKey = awtKey(glfwKey);
        if (awtKey == KeyEvent.VK_UNDEFINED) {
            return false;
        }
        if (down) {
            // GLFW drops a press stamped with the same millisecond as that key's last press
            robot.delay(2);
            robot.keyPress(awtKey);
        } else {
            robot.keyRelease(awtKey);
        }
        // the right Shift, Ctrl and Alt are pressed as the left ones: the Robot has one key for each
        int seen = switch (glfwKey) {
            case GLFW.GLFW_KEY_RIGHT_SHIFT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT -> glfwKey - 4;
            default -> glfwKey;
        };
        int state = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        pollUntil(() -> GLFW.glfwGetKey(handle, seen) == state);
        return true;
    }

    /**
     * Presses or lets go the mouse button of that GLFW number (0 left, 1 right, 2 middle) with the pointer over the
     * window; answers false for another button.
     */
    public static boolean mouse(int button, boolean down) {
        if (button < 0 || button > 2) {
            return false;
        }
        int[] x = new int[1];
        int[] y = new int[1];
        GLFW.glfwGetWindowPos(handle, x, y);
        robot.mouseMove(x[0] + 10, y[0] + 10);
        int mask = InputEvent.getMaskForButton(new int[] {1, 3, 2}[button]); // AWT numbers them left 1, middle 2, right 3
        if (down) {
            robot.mousePress(mask);
        } else {
            robot.mouseRelease(mask);
        }
        int state = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        pollUntil(() -> GLFW.glfwGetMouseButton(handle, button) == state);
        return true;
    }

    /** Polls the window's events until the condition holds, for one second at most. */
    private static void pollUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 1000;
        GLFW.glfwPollEvents();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            GLFW.glfwPollEvents();
        }
    }

    /** The AWT key of a GLFW key code: letters, digits, F keys, arrows, Enter, Escape, Space, Backspace, Tab, Shift, Ctrl, Alt. */
    private static int awtKey(int glfwKey) {
        if ((glfwKey >= GLFW.GLFW_KEY_A && glfwKey <= GLFW.GLFW_KEY_Z) || (glfwKey >= GLFW.GLFW_KEY_0 && glfwKey <= GLFW.GLFW_KEY_9)) {
            return glfwKey; // the same codes in both
        }
        if (glfwKey >= GLFW.GLFW_KEY_F1 && glfwKey <= GLFW.GLFW_KEY_F12) {
            return KeyEvent.VK_F1 + glfwKey - GLFW.GLFW_KEY_F1;
        }
        return switch (glfwKey) {
            case GLFW.GLFW_KEY_RIGHT -> KeyEvent.VK_RIGHT;
            case GLFW.GLFW_KEY_LEFT -> KeyEvent.VK_LEFT;
            case GLFW.GLFW_KEY_DOWN -> KeyEvent.VK_DOWN;
            case GLFW.GLFW_KEY_UP -> KeyEvent.VK_UP;
            case GLFW.GLFW_KEY_ENTER -> KeyEvent.VK_ENTER;
            case GLFW.GLFW_KEY_ESCAPE -> KeyEvent.VK_ESCAPE;
            case GLFW.GLFW_KEY_SPACE -> KeyEvent.VK_SPACE;
            case GLFW.GLFW_KEY_BACKSPACE -> KeyEvent.VK_BACK_SPACE;
            case GLFW.GLFW_KEY_TAB -> KeyEvent.VK_TAB;
            case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> KeyEvent.VK_SHIFT;
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL -> KeyEvent.VK_CONTROL;
            case GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT -> KeyEvent.VK_ALT;
            default -> KeyEvent.VK_UNDEFINED;
        };
    }
}
