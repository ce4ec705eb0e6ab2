/*
 * Shows one world object's structure note in a centered panel with a title, an optional date and
 * tag, a wrapped scrollable body and a close button. Each render eases the drawn scroll toward a
 * target set by the wheel handler. It then derives the scroll limit from the body it just laid
 * out, so the wheel clamp uses the previous frame's limit.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.StructureNoteDescriptor;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** Scrollable reader for a world object's structure note. */
public final class StructureNoteReadScreen extends class_437 {
    private final class_437 parent;
    private final StructureNoteDescriptor note;
    /**
     * scroll is the eased offset actually drawn, targetScroll is where the wheel wants it, and
     * maxScroll is refreshed on every render.
     */
    private float scroll;
    private float targetScroll;
    private float maxScroll;

    /**
     * Opens with no parent, and closing passes that null parent on to the client as is.
     */
    public StructureNoteReadScreen(WorldObjectData object) {
        this(null, object);
    }

    public StructureNoteReadScreen(class_437 parent, WorldObjectData object) {
        super(class_2561.method_43470("Structure Note"));
        this.parent = parent;
        // A null object hands null to the descriptor factory instead of reading its field.
        this.note = StructureNoteDescriptor.from(object == null ? null : object.structureNote);
    }

    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(this.parent); }

    @Override public boolean method_25401(double mx, double my, double h, double v) {
        // Each wheel unit moves the target 18 pixels and positive v scrolls up: v = -2 from 0
        // gives 36, capped at maxScroll.
        this.targetScroll = class_3532.method_15363(this.targetScroll - (float) v * 18.0f, 0.0f, this.maxScroll);
        return true;
    }

    @Override public boolean method_25404(int key, int scan, int mods) {
        if (key == 256) { method_25419(); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override public void method_25420(class_332 c, int mx, int my, float delta) {}

    @Override public void method_25394(class_332 c, int mx, int my, float delta) {
        c.method_25294(0, 0, this.field_22789, this.field_22790, -1342177280);
        // The panel is at most 430 by 330 and keeps a 15-pixel margin on each side in smaller
        // windows.
        int w = Math.min(430, this.field_22789 - 30);
        int h = Math.min(330, this.field_22790 - 30);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        ModernRenderer.drawRoundedRectWithBorder(c, x, y, w, h, 10, -859464, -7644629, 2);
        c.method_25294(x + 12, y + 12, x + w - 12, y + 13, 1435195947);
        c.method_25300(this.field_22793, "§6§l" + this.note.title(), this.field_22789 / 2, y + 17, -10865386);
        int metaY = y + 38;
        // A non-blank date takes a 12-pixel row and pushes the tag and body down.
        if (!this.note.date().isBlank()) { c.method_25300(this.field_22793, "§8" + this.note.date(), this.field_22789 / 2, metaY, -9743040); metaY += 12; }
        String tag = this.note.tag();
        if (!tag.isBlank()) {
            int tw = this.field_22793.method_1727(tag) + 14;
            ModernRenderer.drawRoundedRect(c, this.field_22789 / 2 - tw / 2, metaY - 2, tw, 14, 5, -2638205);
            c.method_25300(this.field_22793, tag, this.field_22789 / 2, metaY + 1, -10865386);
            metaY += 20;
        }
        int bodyTop = metaY + 5;
        // The body stops 32 pixels above the panel bottom to leave room for the close button.
        int bodyBottom = y + h - 32;
        // Covers 28 percent of the remaining distance per frame, so from 0 toward 100 it gives 28,
        // then 48.16.
        this.scroll = class_3532.method_16439(0.28f, this.scroll, this.targetScroll);
        List<class_5481> rendered = new ArrayList<>();
        for (class_2561 line : SafeNoteMarkdown.parse(this.note.body())) {
            // A blank line becomes a single space so it still yields one 12-pixel row.
            if (line.getString().isEmpty()) { rendered.add(class_2561.method_43470(" ").method_30937()); continue; }
            rendered.addAll(this.field_22793.method_1728(line, w - 48));
        }
        // Clips the body to the panel's inner band so scrolled lines don't draw over the header or
        // the button.
        c.method_44379(x + 18, bodyTop, x + w - 18, bodyBottom);
        int ly = bodyTop - (int) this.scroll;
        for (class_5481 line : rendered) { c.method_51430(this.field_22793, line, x + 24, ly, -13360108, false); ly += 12; }
        c.method_44380();
        // This is the total body height minus the visible height: 30 rows in a 200-pixel body give
        // 360 - 200 = 160, and short notes give 0.
        this.maxScroll = Math.max(0, ly + (int) this.scroll - bodyBottom);
        this.targetScroll = class_3532.method_15363(this.targetScroll, 0.0f, this.maxScroll);
        // This is the same rectangle as the click check in method_25402, so both must change
        // together.
        boolean hover = mx >= x + w - 78 && mx <= x + w - 18 && my >= y + h - 25 && my <= y + h - 7;
        ModernRenderer.drawRoundedRectWithBorder(c, x + w - 78, y + h - 25, 60, 18, 5, hover ? -6658259 : -9285587, -2575509, 1);
        c.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "Close" : "Fermer", x + w - 48, y + h - 20, -1);
        super.method_25394(c, mx, my, delta);
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        int w = Math.min(430, this.field_22789 - 30), h = Math.min(330, this.field_22790 - 30);
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        if (button == 0 && mx >= x + w - 78 && mx <= x + w - 18 && my >= y + h - 25 && my <= y + h - 7) { method_25419(); return true; }
        return super.method_25402(mx, my, button);
    }

    @Override public boolean method_25421() { return false; }
}
