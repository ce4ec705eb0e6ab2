/*
 * Keeps a two-corner world selection as static state for the zone editors. activateSelection
 * captures a context snapshot for an arena and opens picking. setCornerA and setCornerB store a
 * position only while the captured structure, dimension and instance still match. picked closes
 * the selection once both corners have been set since that activation. Any mismatch calls reset,
 * which clears every field, so a new activation is needed before picking again. The fields are
 * plain statics with no synchronisation.
 */
package net.velneza.arena;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;

/**
 * The world corner picker of the zone tools. While it is active, a left click in the world sets
 * corner A and a right click corner B (StructureEditMode forwards them). The corners are kept as
 * picked, unordered: zone editors read A as the centre of a cylinder. Picking both ends the
 * selection; the corners stay for the editors to read until another structure is selected.
 * Reactivating keeps them shown until each is picked again.
 */
public final class ArenaSelection {
    public static boolean selectionActive;
    /**
     * Read directly by the zone editors; null until picked or after a reset or a context change.
     */
    public static class_2338 cornerA;
    public static class_2338 cornerB;
    /** Normalised id of the structure being zoned, "" when none. */
    public static String structureId = "";
    /** Normalised dimension the corners were picked in, "" when none. */
    public static String dimension = "";

    /**
     * Together with snapshot, the context that stillSameContext compares against; both are null
     * after reset.
     */
    private static ArenaDefinition arena;
    private static ArenaSelectionContext.Snapshot snapshot;
    /** Corners picked since the last activation; the selection ends once both are. */
    private static boolean pickedA;
    private static boolean pickedB;

    private ArenaSelection() {}

    /** Starts picking for the arena; refused without an arena id or outside a world. */
    public static void activateSelection(ArenaDefinition target) {
        class_310 mc = class_310.method_1551();
        // The world check must come before currentDimension, which dereferences field_1687 without
        // checking it.
        if (target == null || mc.field_1724 == null || mc.field_1687 == null) return;
        ArenaSelectionContext.Snapshot next = ArenaSelectionContext.capture(target, currentDimension(mc),
                SessionManager.getCurrentInstanceType(), SessionManager.getCurrentInstanceNumber());
        // A refused activation leaves the previous corners, ids and flags exactly as they were.
        if (next.structureId().isEmpty()) return;
        // Corners picked for another structure or world do not carry over.
        if (!next.structureId().equals(structureId) || !next.dimension().equals(dimension)) {
            cornerA = null;
            cornerB = null;
        }
        arena = target;
        snapshot = next;
        structureId = next.structureId();
        dimension = next.dimension();
        selectionActive = true;
        // Clearing only the flags means old corners stay visible, but both must be picked again
        // before the selection ends.
        pickedA = false;
        pickedB = false;
        tell(LanguageUtil.isEnglish()
                ? "§e[Structure] Left click: corner A · right click: corner B."
                : "§e[Structure] Clic gauche : Coin A · clic droit : Coin B.", false);
    }

    public static void setCornerA(class_2338 pos) {
        // A null position is ignored with no side effect; a changed context resets everything and
        // reports the reason instead of storing the corner.
        if (pos == null || !stillSameContext()) return;
        cornerA = pos;
        pickedA = true;
        picked("A", pos);
    }

    public static void setCornerB(class_2338 pos) {
        if (pos == null || !stillSameContext()) return;
        cornerB = pos;
        pickedB = true;
        picked("B", pos);
    }

    public static void reset() {
        selectionActive = false;
        cornerA = null;
        cornerB = null;
        structureId = "";
        dimension = "";
        arena = null;
        snapshot = null;
        pickedA = false;
        pickedB = false;
    }

    private static void picked(String corner, class_2338 pos) {
        boolean en = LanguageUtil.isEnglish();
        tell("§a[Structure] " + (en ? "Corner " : "Coin ") + corner + " : " + pos.method_10263() + ", "
                + pos.method_10264() + ", " + pos.method_10260(), true);
        // Closing here leaves cornerA and cornerB set, so the editors can still read them after
        // picking ends.
        if (pickedA && pickedB) {
            selectionActive = false;
            tell(en ? "§a[Structure] Both corners are set. Open the zone editor to apply them."
                    : "§a[Structure] Les deux coins sont définis. Rouvrez l'éditeur de zone pour les appliquer.", false);
        }
    }

    /** A change of structure, dimension or instance since activation cancels the selection. */
    private static boolean stillSameContext() {
        class_310 mc = class_310.method_1551();
        // Without a world the reason is fixed to dimension_changed and mismatch is not called,
        // because currentDimension would fail on a null world; an empty reason means the context
        // still matches.
        String reason = mc.field_1687 == null ? "dimension_changed" : ArenaSelectionContext.mismatch(snapshot, arena,
                currentDimension(mc), SessionManager.getCurrentInstanceType(), SessionManager.getCurrentInstanceNumber());
        if (reason.isEmpty()) return true;
        // Reset runs before the message, so the cancelled notice is sent even though the state is
        // already gone.
        reset();
        tell((LanguageUtil.isEnglish() ? "§c[Structure] Selection cancelled: " : "§c[Structure] Sélection annulée : ")
                + reason, false);
        return false;
    }

    private static String currentDimension(class_310 mc) {
        // Assumes a loaded world; every caller checks field_1687 first.
        return mc.field_1687.method_27983().method_29177().toString();
    }

    private static void tell(String text, boolean actionBar) {
        class_310 mc = class_310.method_1551();
        // Without a player the text is dropped silently; the corner reports pass actionBar true,
        // the other notices pass false.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), actionBar);
    }
}
