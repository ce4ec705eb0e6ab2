/*
 * Lets screens outside the binder draw a card by passing the icon, rarity, grade, position and
 * size straight through to AcademyCardItemRenderer.draw and returning its result unchanged.
 */
package net.velneza.client.carddex;

import net.minecraft.class_332;

/**
 * Public entry for drawing a CardDex card outside the binder (mastery, community and showcase
 * screens): the card is drawn by {@link AcademyCardItemRenderer}, as in the binder itself.
 */
public final class CardDexPreviewRenderer {
    private CardDexPreviewRenderer() {}

    /** False when the card cannot be drawn, so the caller can draw its own fallback. */
    public static boolean draw(class_332 ctx, String icon, String rarity, int grade, int x, int y, int size) {
        return AcademyCardItemRenderer.draw(ctx, icon, rarity, grade, x, y, size);
    }
}
