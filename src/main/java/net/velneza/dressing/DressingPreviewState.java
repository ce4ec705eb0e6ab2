/*
 * Keeps one preview item shared across threads and filters it through
 * DressingCategoryPolicy.isEnabled both when it is stored and when it is read, so a category
 * turned off later hides an already set preview.
 */
package net.velneza.dressing;

import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;

/** Active preview selection, filtered by the category policy. */
public final class DressingPreviewState {
    private static volatile DressingItem previewItem;

    private DressingPreviewState() {}

    public static void set(DressingItem item) {
        // An item whose category is not currently enabled for this viewer is stored as null.
        previewItem = item != null && DressingCategoryPolicy.isEnabled(item.getCategory()) ? item : null;
    }

    public static void clear() { previewItem = null; }

    public static DressingItem get() {
        // Reading the field once keeps the null check and the return on the same item.
        DressingItem item = previewItem;
        return item != null && DressingCategoryPolicy.isEnabled(item.getCategory()) ? item : null;
    }

    public static DressingItem get(DressingCategory category) {
        DressingItem item = get();
        return item != null && item.getCategory() == category ? item : null;
    }

    public static String getItemId(DressingCategory category) {
        DressingItem item = get(category);
        return item != null ? item.getItemId() : null;
    }
}
