/*
 * The caller constructs the dialog and then fills the fields and actions lists. Each render pass
 * draws the header and a scrollable body of description, text fields and action buttons, and
 * handles that frame's click. Editing goes through key and type, which act on the focused field. A
 * select-all flag, set by a modifier shortcut, makes the next backspace, paste or typed character
 * replace the whole value. Render recomputes maxScroll from the laid-out content, and scroll
 * clamps against that stored value.
 */
package net.velneza.client.phone.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/** Phone-sized modal for forms and confirmations with full-width fields. */
final class CommunityMobileDialog {
    /**
     * Mutable text-field state. limit caps the value's length in chars for both typing and
     * pasting, and a null initial value becomes empty.
     */
    static final class Field { final String label; final int limit; String value;
        Field(String label, String value, int limit) { this.label = label; this.value = value == null ? "" : value; this.limit = limit; } }
    /**
     * Clicking the button runs close first, then run.
     */
    record Action(String label, Runnable run) {}
    final String title, description; final List<Field> fields = new ArrayList<>(); final List<Action> actions = new ArrayList<>();
    private final Runnable close;
    /**
     * focus is -1 when no field is active. scroll is the content offset in pixels, bounded by the
     * maxScroll from the latest render.
     */
    private int focus = -1; private boolean selectAll; private float scroll, maxScroll;

    CommunityMobileDialog(String title, String description, Runnable close) {
        this.title = title; this.description = description == null ? "" : description; this.close = close;
    }

    void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        ctx.method_25294(x, y, x + w, y + h, 0xD4050914); int px = 6, dx = x + px, dy = y + 4, dw = w - px * 2, dh = h - 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, dx, dy, dw, dh, 8, 0xF80B1220, 0x5038BDF8, 1);
        ctx.method_25294(dx + 10, dy, dx + dw - 10, dy + 1, 0x4038BDF8);
        int headerHeight = 28; ModernRenderer.drawRoundedRect(ctx, dx, dy, dw, headerHeight, 8, 0x90111D30); ctx.method_25294(dx, dy + headerHeight - 1, dx + dw, dy + headerHeight, 0x2538BDF8); ModernRenderer.drawCircle(ctx, dx + 12, dy + headerHeight / 2, 3, 0xFF38BDF8);
        ctx.method_51433(tr, "§f§l" + tr.method_27523(title, dw - 44), dx + 20, dy + 9, 0xFFFFFFFF, false);
        int bx = dx + dw - 24, by = dy + 4; boolean hoverClose = inside(mx, my, bx, by, 20, 20);
        ModernRenderer.drawRoundedRect(ctx, bx, by, 20, 20, 4, hoverClose ? 0xFFEF4444 : 0x401E293B); ctx.method_25300(tr, "×", bx + 10, by + 5, hoverClose ? 0xFFFFFFFF : 0xFF94A3B8);
        // Returning skips the body on the frame the dialog closes.
        if (click && hoverClose) { close.run(); return; }
        // The body is clipped to the area under the header, and all of its content is shifted up
        // by the current scroll.
        int cy = dy + headerHeight + 2, ch = dh - headerHeight - 4; ModernLeaguePhoneScreen.enableLocalScissor(ctx, dx, cy, dw, ch); int yy = cy + 6 - (int) scroll;
        // The box height uses the same wrap as the loop below: three lines give 3 * 11 + 8 = 41,
        // and short text still gets at least 18.
        if (!description.isBlank()) { ModernRenderer.drawRoundedRect(ctx, dx + 6, yy, dw - 12, Math.max(18, tr.method_1728(class_2561.method_43470(description), dw - 24).size() * 11 + 8), 5, 0x50131E30);
            int textY = yy + 4;
            for (class_5481 line : tr.method_1728(class_2561.method_43470(description), dw - 24)) { ctx.method_51430(tr, line, dx + 12, textY, 0xFFCBD5E1, false); textY += 11; }
            yy = textY + 6; }
        for (int i = 0; i < fields.size(); i++) { var field = fields.get(i); ctx.method_51433(tr, "§7" + tr.method_27523(field.label, dw - 20), dx + 10, yy, 0xFF94A3B8, false); yy += 12;
            boolean active = focus == i; int fh = 24; ModernRenderer.drawRoundedRectWithBorder(ctx, dx + 6, yy, dw - 12, fh, 5, active ? 0xFF14243B : 0xFF0D1626, active ? 0xFF38BDF8 : 0xFF2A3C52, 1);
            // The cursor glyph is appended only on alternating 500 ms periods.
            String text = field.value + (active && (System.currentTimeMillis() / 500L) % 2L == 0 ? "▏" : "");
            while (tr.method_1727(text) > dw - 26 && text.length() > 1) text = text.substring(1);
            // The loop above drops leading characters until the measured width fits dw - 26, so
            // the end of a long value and the cursor stay visible.
            ctx.method_51433(tr, text, dx + 12, yy + 7, active ? 0xFFFFFFFF : 0xFFE2E8F0, false);
            // Requiring my >= cy ignores clicks over the header that land on fields scrolled up
            // beneath it. Clicking a field also clears select-all.
            if (click && my >= cy && inside(mx, my, dx + 6, yy, dw - 12, fh)) { focus = i; selectAll = false; }
            yy += fh + 8; }
        // Iterates over a copy, so an action that edits the actions list does not disturb the
        // loop.
        for (Action action : List.copyOf(actions)) { boolean hover = my >= cy && inside(mx, my, dx + 6, yy, dw - 12, 26);
            String label = action.label().toLowerCase(Locale.ROOT);
            // The style is chosen by substrings of the lower-cased label, with danger checked
            // first. For example, "Cancel and save" contains "cancel" and gets the danger style,
            // and a label matching neither list gets the default style.
            boolean danger = label.contains("refuser") || label.contains("decline") || label.contains("exclure") || label.contains("remove") || label.contains("supprimer") || label.contains("delete") || label.contains("annuler") || label.contains("cancel") || label.contains("quitter") || label.contains("leave"); boolean success = label.contains("confirmer") || label.contains("confirm") || label.contains("accepter") || label.contains("accept") || label.contains("enregistrer") || label.contains("save") || label.contains("créer") || label.contains("create") || label.contains("envoyer") || label.contains("send") || label.contains("acheter") || label.contains("buy");
            int color = danger ? (hover ? 0xFFEF4444 : 0xFF7F1D1D) : success ? (hover ? 0xFF16A34A : 0xFF14532D) : (hover ? 0xFF0284C7 : 0xFF162A45); int border = danger ? 0xFFF87171 : success ? 0xFF4ADE80 : 0xFF38BDF8;
            // Once an action runs the loop breaks, so no later button is drawn or clickable this
            // frame.
            ModernRenderer.drawRoundedRectWithBorder(ctx, dx + 6, yy, dw - 12, 26, 6, color, border, 1); ctx.method_25300(tr, tr.method_27523(action.label(), dw - 24), dx + dw / 2, yy + 8, 0xFFFFFFFF); if (click && hover) { close.run(); action.run().run(); break; } yy += 32; }
        // yy + scroll is the unscrolled content end. With cy = 100, ch = 200 and that end at 350,
        // maxScroll = 350 - 294 = 56 and the thumb is max(14, 200 / 256 * 200) = 156 px.
        maxScroll = Math.max(0, yy + scroll - (cy + ch - 6)); if (maxScroll > 0) { int sw = 3, sxx = dx + dw - sw - 2, sh = Math.max(14, (int) (ch / (ch + maxScroll) * ch)), sy = cy + (int) (scroll / maxScroll * (ch - sh)); ModernRenderer.drawRoundedRect(ctx, sxx, sy, sw, sh, 1, 0x8038BDF8); }
        // This is still reached after an action click, because the loop only breaks.
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);
    }
    /**
     * Positive amounts move further down the content. The result stays between 0 and the maxScroll
     * from the last render, which is 0 before the first render.
     */
    void scroll(double amount) { scroll = (float) Math.max(0, Math.min(maxScroll, scroll + amount)); }
    /**
     * Every key is reported as handled. Key 258 moves focus to the next field, wrapping around,
     * and from -1 it lands on 0. The edits below need a valid focus.
     */
    boolean key(int key, int modifiers) { if (key == 256) { close.run(); return true; } if (key == 258 && !fields.isEmpty()) { focus = (focus + 1) % fields.size(); selectAll = false; return true; } if (focus < 0 || focus >= fields.size()) return true; var field = fields.get(focus);
        // Removes the last code point, so a surrogate pair is deleted as one; under select-all the
        // whole value is cleared.
        if (key == 259 && !field.value.isEmpty()) { field.value = selectAll ? "" : field.value.substring(0, field.value.offsetByCodePoints(field.value.length(), -1)); selectAll = false; }
        // The fetched text has control characters and § stripped and is appended, or replaces the
        // value under select-all; the result is then cut to limit. Key 65 with the same modifiers
        // only sets select-all.
        if ((modifiers & 10) != 0) { if (key == 86) { if (selectAll) field.value = ""; selectAll = false; String cleaned = class_310.method_1551().field_1774.method_1460().replaceAll("[\\p{Cntrl}§]", ""); field.value += cleaned; field.value = field.value.substring(0, Math.min(field.limit, field.value.length())); } else if (key == 65) selectAll = true; }
        return true; }
    /**
     * Control characters and § are rejected. The length check counts chars, and a character past
     * the limit is dropped, though select-all still clears the value first.
     */
    boolean type(char character) { if (focus >= 0 && focus < fields.size() && !Character.isISOControl(character) && character != '§') { var field = fields.get(focus); if (selectAll) field.value = ""; selectAll = false; if (field.value.length() < field.limit) field.value += character; } return true; }
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
}
