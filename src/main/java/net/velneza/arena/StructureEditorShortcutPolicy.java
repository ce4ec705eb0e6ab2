package net.velneza.arena;

import org.lwjgl.glfw.GLFW;

final class StructureEditorShortcutPolicy {
    private StructureEditorShortcutPolicy() {}

    /**
     * Value 2 is GLFW_MOD_CONTROL; other modifier bits are ignored.
     */
    static boolean controlDown(int modsBitmask) { return (modsBitmask & 2) != 0; }

    /** Indique si la touche est réservée aux raccourcis de l'éditeur de structure. */
    static boolean captures(int key, int modsBitmask, boolean transformDragActive) {
        boolean ctrl = controlDown(modsBitmask);
        // These keys are captured whatever modifiers are held.
        if (key == GLFW.GLFW_KEY_T || key == GLFW.GLFW_KEY_E || key == GLFW.GLFW_KEY_Q
                || key == GLFW.GLFW_KEY_F || key == GLFW.GLFW_KEY_G || key == GLFW.GLFW_KEY_R
                || key == GLFW.GLFW_KEY_B || key == GLFW.GLFW_KEY_DELETE) return true;
        // Y and Z appear twice: with Ctrl they are always captured, and without Ctrl only during a
        // transform drag.
        if (ctrl && (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Y
                || key == GLFW.GLFW_KEY_D)) return true;
        if (!transformDragActive) return false;
        // Pendant une transformation, les axes X/Y/Z et Entrée sont aussi capturés.
        return key == GLFW.GLFW_KEY_X || key == GLFW.GLFW_KEY_Y || key == GLFW.GLFW_KEY_Z
                || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }
}
