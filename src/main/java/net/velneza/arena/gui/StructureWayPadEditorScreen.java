/*
 * Edits one WorldObjectData as a floor-placed directional way-pad. The pad-specific settings live
 * in a StructureWayPadDescriptor d and are written back into the object. The constructor forces
 * the object's generic fields to fixed pad values, and method_25426 lays out fields and buttons
 * from the current state of d. Every button first calls sync, which copies the typed text,
 * validates names and range, and serialises d into object.structureWayPad. save then either begins
 * a placement or stages an update, and hands the resulting id to the staged callback.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureWayPadClient;
import net.velneza.arena.StructureWayPadDescriptor;
import net.velneza.arena.StructureWayPadPreviewState;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Éditeur rapide des propriétés communes et métier structure Pad-Way directionnel. */
public final class StructureWayPadEditorScreen extends class_437 {
    private final class_437 parent;
    private final WorldObjectData object;
    private final boolean isNew;
    /**
     * Receives the id from beginPlacement, or the existing object id, after a successful save; a
     * null argument is replaced by a no-op, so callers may omit it.
     */
    private final java.util.function.Consumer<String> staged;
    /**
     * Run by the Cancel button and by method_25419 before returning to parent; a null argument
     * becomes a no-op.
     */
    private final Runnable cancelled;
    /**
     * Working copy of the pad settings, built from object.structureWayPad and written back to it
     * only by sync.
     */
    private StructureWayPadDescriptor d;
    private class_342 nameFr, nameEn, distance;
    /**
     * The defaults are the largest panel size; method_25426 recomputes all of these from the
     * screen size before render reads them.
     */
    private int px, py, w = 560, h = 320, row0, labelWidth, contentX, contentWidth;
    /**
     * Validation message set by sync and drawn above the bottom buttons while non-blank.
     */
    private String error = "";

    public StructureWayPadEditorScreen(class_437 parent, WorldObjectData object, boolean isNew,
                                       java.util.function.Consumer<String> staged, Runnable cancelled) {
        super(class_2561.method_43470("Pad-Way directionnel"));
        this.parent = parent;
        this.object = object;
        this.isNew = isNew;
        this.staged = staged == null ? id -> {} : staged;
        this.cancelled = cancelled == null ? () -> {} : cancelled;
        // Runs before any widget exists, so the object already carries pad values even if the
        // screen is left without saving.
        normalize();
    }

    /**
     * Overwrites the generic fields unconditionally: a pad is a visible, non-solid floor object
     * whose footprint is d.size by d.size and whose yaw follows d. Only null or blank names get
     * defaults; existing names are kept.
     */
    private void normalize() {
        d = StructureWayPadDescriptor.from(object.structureWayPad);
        object.type = "structure_way_pad";
        object.subType = "block";
        object.placement = WorldObjectData.Placement.FLOOR;
        object.interactionType = "structure_way_pad";
        object.interactionTarget = "";
        object.isInvisible = false;
        object.isTrueBlock = false;
        object.allowOutsideAttempt = false;
        object.solidHitbox = false;
        object.width = object.depth = d.size;
        object.height = 0.05;
        object.scale = 1.0;
        object.yaw = d.yaw();
        if (object.name == null || object.name.isBlank()) object.name = "Pad-Way";
        if (object.displayName == null || object.displayName.isBlank()) object.displayName = "Pad-Way directionnel";
        if (object.displayNameEn == null || object.displayNameEn.isBlank()) object.displayNameEn = "Directional Way-Pad";
    }

    @Override
    protected void method_25426() {
        method_37067();
        boolean en = LanguageUtil.isEnglish();
        // The panel is clamped between 300x230 and 560x320 and keeps a 6-pixel margin per side on
        // smaller screens; e.g. a 400-wide screen gives w = 388.
        w = Math.min(560, Math.max(300, field_22789 - 12));
        h = Math.min(320, Math.max(230, field_22790 - 12));
        px = field_22789/2 - w/2; py = field_22790/2 - h/2;
        row0 = py + 38;

        // Below 460 px the label column narrows; contentWidth never drops under 190, even if that
        // exceeds the panel.
        labelWidth = w >= 460 ? 130 : 84;
        contentX = px + labelWidth + 15;
        contentWidth = Math.max(190, w - labelWidth - 30);
        int gap = 8;
        // Paired buttons split contentWidth minus the gap, and the right one takes the remainder
        // so no pixel is lost; e.g. 399 gives 195 and 196.
        int half = (contentWidth - gap) / 2;

        nameFr = field(contentX, row0, contentWidth, object.displayName, 100);
        nameEn = field(contentX, row0 + 26, contentWidth, object.displayNameEn, 100);

        // Each toggle calls sync first so edited text reaches object and d before method_25426
        // rebuilds every widget from them. Its result is ignored, so the toggle applies even when
        // validation fails. Size alternates between 2 and 3, and any other value becomes 2.
        btn(contentX, row0 + 52, half,
                (en ? "Size: " : "Taille : ") + d.size + "×" + d.size,
                b -> { sync(); d.size = d.size == 2 ? 3 : 2; method_25426(); });
        // Cycles through 8 directions, with index 7 wrapping to 0; the label shows d.yaw()
        // truncated to whole degrees.
        btn(contentX + half + gap, row0 + 52, contentWidth - half - gap,
                (en ? "Direction: " : "Direction : ") + d.directionLabel() + " · " + (int) d.yaw() + "°",
                b -> { sync(); d.directionIndex = (d.directionIndex + 1) % 8; method_25426(); });

        // The range field is a third of contentWidth, kept between 55 and 90 px, and holds two
        // characters, enough for the allowed 4 to 12.
        int distanceWidth = Math.min(90, Math.max(55, contentWidth / 3));
        distance = field(contentX, row0 + 78, distanceWidth, Integer.toString(d.maxDistance), 2);
        btn(contentX + distanceWidth + gap, row0 + 78, contentWidth - distanceWidth - gap,
                d.allowOutsideAttempt ? (en ? "☑ Available outside trial" : "☑ Disponible hors épreuve")
                        : (en ? "☐ Trial only" : "☐ Tentative uniquement"),
                b -> { sync(); d.allowOutsideAttempt = !d.allowOutsideAttempt; method_25426(); });

        btn(contentX, row0 + 104, half,
                d.oncePerAttempt ? (en ? "☑ Action once / attempt" : "☑ Action unique / tentative")
                        : (en ? "☐ Action every journey" : "☐ Action à chaque trajet"),
                b -> { sync(); d.oncePerAttempt = !d.oncePerAttempt; method_25426(); });
        // Opening the action editor requires a successful sync; its result replaces
        // d.arrivalAction and rebuilds this screen, which is passed as its parent.
        btn(contentX + half + gap, row0 + 104, contentWidth - half - gap,
                d.arrivalAction.size() == 0 ? (en ? "Arrival action…" : "Action d'arrivée…") : (en ? "Action configured ✓" : "Action configurée ✓"),
                b -> { if (!sync()) return; field_22787.method_1507(new StructureSecurityEventEditorScreen(this, d.arrivalAction,
                        value -> { d.arrivalAction = value; method_25426(); })); });
        // Clearing stores an empty JsonObject, which the size() == 0 label check reads as no
        // action.
        btn(contentX, row0 + 130, half, en ? "Remove action" : "Retirer l'action",
                b -> { sync(); d.arrivalAction = new JsonObject(); method_25426(); });
        // Shows the preview for the synced object and tries a local test. The 15-second preview
        // message goes through field_1724 only when the test did not start, and the screen closes
        // in both cases.
        btn(contentX + half + gap, row0 + 130, contentWidth - half - gap, en ? "Test local journey" : "Tester le trajet local",
                b -> { if (!sync()) return; StructureWayPadPreviewState.show(object);
                    boolean started = StructureWayPadClient.startLocalTest(object);
                    if (field_22787.field_1724 != null && !started) field_22787.field_1724.method_7353(class_2561.method_43470(en ?
                        "§e[Structure] Path preview displayed for 15 seconds." : "§e[Structure] Aperçu du trajet affiché pendant 15 secondes."), false);
                    field_22787.method_1507(null); });

        // The object keeps whatever normalize and earlier syncs wrote into it; Cancel does not
        // restore it.
        btn(px + 12, py + h - 26, Math.min(100, w / 3), en ? "Cancel" : "Annuler",
                b -> { cancelled.run(); field_22787.method_1507(parent); });
        btn(px + w - Math.min(170, w/2) - 12, py + h - 26, Math.min(170, w/2),
                isNew ? (en ? "Place Way-Pad" : "Placer le Pad-Way") : (en ? "Add to draft" : "Ajouter au brouillon"),
                b -> save());
    }

    /**
     * Returns true before the first layout, when no field exists yet. Names are copied before
     * validation, so a failed call still leaves the trimmed text in object.
     */
    private boolean sync() {
        if (nameFr == null) return true;
        boolean en = LanguageUtil.isEnglish(); error = "";
        object.displayName = nameFr.method_1882().trim();
        object.displayNameEn = nameEn.method_1882().trim();
        // The internal name always follows the French display name.
        object.name = object.displayName;
        // The parse is checked first, so a non-numeric range is reported before blank names; e.g.
        // a range of 3 with valid names fails only on the 4 to 12 check.
        try { d.maxDistance = Integer.parseInt(distance.method_1882().trim()); }
        catch (Exception ex) { error = en ? "Invalid range" : "Portée invalide"; return false; }
        if (object.displayName.isBlank() || object.displayNameEn.isBlank()) { error = en ? "FR and EN display names are required" : "Noms affichés FR et EN obligatoires"; return false; }
        if (d.maxDistance < 4 || d.maxDistance > 12) { error = en ? "Allowed range: 4 to 12 blocks" : "Portée autorisée : 4 à 12 blocs"; return false; }
        // Footprint and yaw are refreshed because size and direction may have changed since
        // normalize.
        object.width = object.depth = d.size;
        object.height = 0.05;
        object.yaw = d.yaw();
        object.structureWayPad = d.toJson();
        return true;
    }

    private void save() {
        if (!sync()) return;
        String target;
        // New objects, and those whose id is null, blank or "0", go through placement; the others
        // are staged as an update under their current id.
        if (isNew || object.id == null || object.id.isBlank() || "0".equals(object.id)) {
            // Keeps an existing objectId; otherwise it generates way_pad_ followed by the first 8
            // characters of a random UUID.
            if (object.objectId == null || object.objectId.isBlank())
                object.objectId = "way_pad_" + UUID.randomUUID().toString().substring(0, 8);
            target = StructureEditMode.beginPlacement(object);
        } else {
            target = object.id;
            StructureEditMode.stageUpdate(object, false);
        }
        staged.accept(target);
        field_22787.method_1507(null);
    }

    /**
     * Builds a 20-pixel-high text field limited to max characters, shows null as empty, and
     * registers it with method_37063.
     */
    private class_342 field(int x, int y, int width, String value, int max) {
        class_342 field = new class_342(field_22793, x, y, width, 20, class_2561.method_43473());
        field.method_1880(max); field.method_1852(value == null ? "" : value); method_37063(field); return field;
    }
    private class_4185 btn(int x, int y, int width, String label, java.util.function.Consumer<class_4185> action) {
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), action::accept)
                .method_46434(x, y, width, 20).method_46431());
    }
    @Override public void method_25419() { cancelled.run(); field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 g, int mx, int my, float pt) {
        method_25420(g, mx, my, pt); boolean en = LanguageUtil.isEnglish();
        LeagueUI.panel(g, px, py, w, h, 1.0f);
        g.method_25300(field_22793, en ? "§b§lDIRECTIONAL WAY-PAD" : "§b§lPAD-WAY DIRECTIONNEL", field_22789/2, py + 14, -1);
        String[] labels = en ? new String[]{"Display name FR", "Display name EN", "Size / direction", "Maximum range"} :
                new String[]{"Nom affiché FR", "Nom affiché EN", "Dimensions / direction", "Portée maximale"};
        // The label y values match the rows laid out in method_25426, offset by 6 to centre the
        // text in each 20-pixel row; the hint line is drawn only when the panel is at least 280
        // high.
        int[] ys = {row0 + 6, row0 + 32, row0 + 58, row0 + 84};
        for (int i = 0; i < labels.length; i++) g.method_51433(field_22793, "§7" + labels[i], px + 10, ys[i], -1, false);
        if (h >= 280) g.method_51433(field_22793, en ? "§8Stops before the first obstacle, hole or ceiling." :
                "§8Le trajet s'arrête avant le premier obstacle, trou ou plafond.", contentX, row0 + 158, -1, false);
        if (!error.isBlank()) g.method_25300(field_22793, "§c" + error, field_22789/2, py + h - 40, -1);
        // Widgets are drawn after the panel so they sit on top of it.
        super.method_25394(g, mx, my, pt);
    }
    /**
     * Replaces the inherited background with a translucent black fill over the whole screen.
     */
    @Override public void method_25420(class_332 g, int mx, int my, float pt) { g.method_25294(0, 0, field_22789, field_22790, 0xA0000000); }
}
