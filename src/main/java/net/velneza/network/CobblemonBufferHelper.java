/*
 * Packet string fields pass through the two public methods here. They share three static fields:
 * the cached Cobblemon writer, the cached Cobblemon reader, and the flag that stops the reflective
 * scan from running twice. Each call runs init first, and a cached method left null sends the call
 * straight to the buffer's own method.
 */
package net.velneza.network;

import java.lang.reflect.Method;

import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2540;

/**
 * Lit et écrit des chaînes via les fonctions de tampon de Cobblemon, trouvées
 * par réflexion, et se rabat sur les méthodes vanilla si elles sont absentes
 * ou échouent.
 */
public class CobblemonBufferHelper {

    private static Method writeStringMethod = null;
    private static Method readStringMethod  = null;
    private static boolean initialized = false;

    private static void init() {
        if (initialized) return;
        try {
            Class<?> clazz = Class.forName("com.cobblemon.mod.common.util.BufferUtilsKt");
            // Scans every public method of the Cobblemon class, and when several overloads match,
            // the last one in getMethods order is kept.
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals("writeString") && m.getParameterCount() == 2) {
                    Class<?>[] params = m.getParameterTypes();
                    // isAssignableFrom accepts a first parameter typed as class_2540 or any
                    // supertype of it, so the found method can be handed our buffer.
                    if (params[1] == String.class && params[0].isAssignableFrom(class_2540.class)) {
                        writeStringMethod = m;
                    }
                } else if (m.getName().equals("readString") && m.getParameterCount() == 1) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0].isAssignableFrom(class_2540.class)
                            && m.getReturnType() == String.class) {
                        readStringMethod = m;
                    }
                }
            }
        } catch (ClassNotFoundException ignored) {
            // Cobblemon absent : ecriture vanilla standard acceptee.
        } catch (Exception exception) {
            VelneZaDiagnostics.exception("Unhandled VelneZa exception", exception);
        }
        // This is also reached after a missing class or a caught exception, so a failed scan is
        // never repeated and the fallback stays in use.
        initialized = true;
    }

    public static void writeString(class_2540 buffer, String value) {
        init();
        if (writeStringMethod != null) {
            // invoke with a null target needs a static method, and any exception from the call
            // falls through to the buffer's own write below.
            try { writeStringMethod.invoke(null, buffer, value); return; }
            catch (Exception ignored) {}
        }
        buffer.method_10814(value);
    }

    public static String readString(class_2540 buffer) {
        init();
        if (readStringMethod != null) {
            try { return (String) readStringMethod.invoke(null, buffer); }
            catch (Exception ignored) {}
        }
        return buffer.method_19772();
    }
}
