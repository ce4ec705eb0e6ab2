/*
 * Draws Academy card icons by building a real card item stack through reflection and passing it to
 * the context's item draw call at a scaled position. initialize looks up the CardData constructor,
 * CardRarity.valueOf and CardItem.of a single time, and if any lookup fails every draw returns
 * false. Built stacks are cached by icon, rarity and clamped grade, including the empty stacks
 * that failed builds return, so a failing card is not rebuilt on each frame.
 */
package net.velneza.client.carddex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1799;
import net.minecraft.class_332;

/**
 * Builds Cobblemon Academy card stacks reflectively through the mod's CardItem so CardDex can
 * draw them with the game's item renderer.
 */
final class AcademyCardItemRenderer {
    private static final Map<String, class_1799> CACHE = new ConcurrentHashMap<>();
    private static volatile boolean initialized;
    private static volatile boolean available;
    private static Constructor<?> dataConstructor;
    private static Method rarityValueOf;
    private static Method cardOf;

    private AcademyCardItemRenderer() {}

    /**
     * Returns false when no stack is available. The scale is size/16 and never below 1, e.g. size
     * 32 draws at twice item size; the push and pop keep the translation and scale from affecting
     * later drawing.
     */
    static boolean draw(class_332 context, String icon, String rarity, int grade,
                        int x, int y, int size) {
        final class_1799 stack = stack(icon, rarity, grade);
        if (stack == null || stack.method_7960()) return false;
        final float scale = Math.max(1.0F, size / 16.0F);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51427(stack, 0, 0);
        context.method_51448().method_22909();
        return true;
    }

    private static class_1799 stack(String icon, String rarity, int grade) {
        if (icon == null || icon.isBlank() || rarity == null || rarity.isBlank()) return null;
        initialize();
        if (!available) return null;
        // Grades are clamped into 0..10 here, so a grade of 15 renders and caches as 10.
        final int safeGrade = Math.max(0, Math.min(10, grade));
        final String key = icon + "|" + rarity + "|" + safeGrade;
        return CACHE.computeIfAbsent(key, ignored -> createStack(icon, rarity, safeGrade));
    }

    /**
     * The synchronized check of initialized makes the lookup run once; the flag is set before the
     * attempt, so a failure is never retried and available stays false.
     */
    private static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        try {
            final Class<?> dataClass = Class.forName("abeshutt.staracademy.item.data.card.CardData");
            final Class<?> rarityClass = Class.forName("abeshutt.staracademy.item.data.card.CardRarity");
            final Class<?> cardItemClass = Class.forName("abeshutt.staracademy.item.CardItem");
            dataConstructor = dataClass.getConstructor(String.class, rarityClass, int.class, List.class);
            rarityValueOf = rarityClass.getMethod("valueOf", String.class);
            cardOf = cardItemClass.getMethod("of", dataClass);
            available = true;
        } catch (Throwable error) {
            available = false;
            VelneZaDiagnostics.error("[VelneZa|CardDex] Academy renderer unavailable: " + error.getMessage());
        }
    }

    private static class_1799 createStack(String icon, String rarity, int grade) {
        try {
            // Rarity names are upper-cased for valueOf, e.g. rare becomes RARE, and the card is
            // built with an empty list as its last constructor argument.
            final Object rarityValue = rarityValueOf.invoke(null, rarity.toUpperCase(Locale.ROOT));
            final Object data = dataConstructor.newInstance(icon, rarityValue, grade, List.of());
            final Object value = cardOf.invoke(null, data);
            return value instanceof class_1799 stack ? stack : class_1799.field_8037;
        } catch (Throwable error) {
            VelneZaDiagnostics.error("[VelneZa|CardDex] Failed to build Academy card "
                    + icon + "|" + rarity + ": " + error.getMessage());
            return class_1799.field_8037;
        }
    }
}
