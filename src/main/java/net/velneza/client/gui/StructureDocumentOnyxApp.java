/*
 * Shows a two-pane viewer: the left pane lists the entries of the payload's "documents" array, and
 * the right pane renders the selected entry's localized markdown body. render draws both panes
 * from the current selected index and scroll offset. mouseClicked picks a row using the same
 * sidebar geometry and resets the scroll; mouseScrolled moves the body. The constructor keeps a
 * deep copy, so later edits to the caller's object do not change what is shown, and missing or
 * wrongly typed fields resolve to empty strings or arrays.
 */
package net.velneza.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.velneza.arena.StructureLocalizedText;
import net.velneza.client.wiki.WikiMarkdown;
import net.velneza.util.LanguageUtil;

final class StructureDocumentOnyxApp {
    private final JsonObject pc;
    /**
     * -1 means no selection; the content pane then shows only a prompt, and scrolling is refused.
     */
    private int selected = -1;
    /**
     * Pixel offset subtracted from where the body starts. It is clamped at 0 but has no upper
     * bound.
     */
    private int scroll;

    StructureDocumentOnyxApp(JsonObject pc) { this.pc = pc == null ? new JsonObject() : pc.deepCopy(); }

    void render(net.minecraft.class_332 ctx, net.minecraft.class_327 text, int x, int y, int w, int h, double mx, double my) {
        ctx.method_25294(x, y, x + w, y + h, 0xFF0A101A);
        // The sidebar takes a third of the width, clamped to 120..190; w = 450 gives 150.
        // mouseClicked computes it the same way, so clicks land on the drawn rows.
        int sideW = Math.max(120, Math.min(190, w / 3));
        ctx.method_25294(x, y, x + sideW, y + h, 0xFF101A29);
        ctx.method_25294(x + sideW, y, x + sideW + 1, y + h, 0xFF263B55);
        ctx.method_25303(text, "§b§lNOTES", x + 12, y + 10, 0xFFFFFFFF);
        ctx.method_51433(text, "§7" + text.method_27523(local(pc, "name_fr", "name_en"), sideW - 24), x + 12, y + 24, 0xFFB6C7DA, false);
        JsonArray documents = docs();
        int rowY = y + 44;
        for (int i = 0; i < documents.size(); i++) {
            JsonObject document = documents.get(i).getAsJsonObject();
            // Rows start 44 px below the top and are 30 px apart; a row lying wholly outside the
            // panel is skipped.
            int ry = rowY + i * 30;
            if (ry + 27 < y || ry > y + h) continue;
            boolean active = selected == i;
            boolean hovered = mx >= x + 6 && mx <= x + sideW - 6 && my >= ry && my <= ry + 26;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, x + 6, ry, sideW - 12, 26, 5, active ? 0xB02A66A3 : hovered ? 0x70405A76 : 0x301E2D40);
            ctx.method_25303(text, "§f▣ " + text.method_27523(title(document), sideW - 30), x + 12, ry + 5, 0xFFFFFFFF);
            ctx.method_51433(text, "§8" + text.method_27523(str(document, "file_key"), sideW - 24), x + 12, ry + 16, 0xFF8291A5, false);
        }
        int contentX = x + sideW + 12, contentY = y + 10, contentW = w - sideW - 24;
        if (selected < 0 || selected >= documents.size()) {
            ctx.method_25300(text, LanguageUtil.isEnglish() ? "Select a document" : "Sélectionnez un document", contentX + contentW / 2, y + h / 2 - 4, 0xFFB5C8DD);
            return;
        }
        JsonObject document = documents.get(selected).getAsJsonObject();
        ctx.method_25303(text, "§b§l" + title(document), contentX, contentY, 0xFFFFFFFF);
        ctx.method_25294(contentX, contentY + 15, contentX + contentW, contentY + 16, 0xFF2E4F70);
        // Lines above contentY + 18 or below the panel are not drawn, but they still advance cy,
        // so scrolling shifts text without reflowing it.
        int cy = contentY + 24 - scroll;
        for (WikiMarkdown.Block block : WikiMarkdown.parse(local(document, "body_fr", "body_en"))) {
            // Images are skipped, a rule is drawn as a 1 px line with an 8 px advance, and each
            // table row is joined with grey bars.
            if (block.type() == WikiMarkdown.Type.IMAGE) continue;
            if (block.type() == WikiMarkdown.Type.RULE) {
                if (cy >= contentY + 18 && cy < y + h) ctx.method_25294(contentX, cy, contentX + contentW, cy + 1, 0xFF38506D);
                cy += 8;
                continue;
            }
            if (block.type() == WikiMarkdown.Type.TABLE) {
                for (List<String> row : block.rows()) {
                    cy = drawWrapped(ctx, text, "§f" + String.join("  §8| §f", row), contentX, cy, contentW, contentY + 18, y + h);
                }
                cy += 4;
                continue;
            }
            // The prefix depends on the block type. Headings and plain paragraphs get plain white;
            // headings differ only by colour and by 6 px of extra space after them.
            String prefix = block.type() == WikiMarkdown.Type.BULLET ? "§b• §f" : block.type() == WikiMarkdown.Type.NUMBERED ? "§d› §f" : block.type() == WikiMarkdown.Type.QUOTE ? "§7▌ §f" : block.type() == WikiMarkdown.Type.CODE ? "§7§o" : "§f";
            int color = block.type() == WikiMarkdown.Type.HEADING ? 0xFF6DC7FF : 0xFFE7EDF7;
            cy = drawWrapped(ctx, text, prefix + WikiMarkdown.inline(block.text()), contentX, cy, contentW, contentY + 18, y + h, color);
            cy += block.type() == WikiMarkdown.Type.HEADING ? 6 : 3;
        }
    }

    boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        int sideW = Math.max(120, Math.min(190, w / 3));
        if (mx < x || mx > x + sideW || my < y + 44 || my > y + h) return false;
        // Maps the click to a row; for example, 100 px below the list start gives 100 / 30 = 3.33,
        // so index 3.
        int index = (int) ((my - (y + 44)) / 30.0);
        if (index < 0 || index >= docs().size()) return false;
        selected = index;
        scroll = 0;
        return true;
    }

    boolean mouseScrolled(double amount) {
        if (selected < 0) return false;
        // A negative amount moves the content up by 24 px and a positive one moves it back, never
        // past 0.
        scroll = Math.max(0, scroll + (amount < 0 ? 24 : -24));
        return true;
    }

    private JsonArray docs() { return pc.has("documents") && pc.get("documents").isJsonArray() ? pc.getAsJsonArray("documents") : new JsonArray(); }

    private static int drawWrapped(net.minecraft.class_332 ctx, net.minecraft.class_327 text, String value, int x, int y, int width, int top, int bottom) {
        return drawWrapped(ctx, text, value, x, y, width, top, bottom, 0xFFE7EDF7);
    }

    private static int drawWrapped(net.minecraft.class_332 ctx, net.minecraft.class_327 text, String value, int x, int y, int width, int top, int bottom, int color) {
        // Wraps to at least 20 px at 10 px per line and returns the y after the last line,
        // including lines that were clipped.
        for (net.minecraft.class_5481 line : text.method_1728(net.minecraft.class_2561.method_43470(value), Math.max(20, width))) {
            if (y >= top && y < bottom) ctx.method_51430(text, line, x, y, color, false);
            y += 10;
        }
        return y;
    }

    private static String title(JsonObject document) {
        String title = local(document, "title_fr", "title_en");
        // Falls back to file_key when the localized title is blank.
        return title.isBlank() ? str(document, "file_key") : title;
    }

    private static String local(JsonObject object, String fr, String en) {
        return StructureLocalizedText.resolve(str(object, fr), str(object, en));
    }

    private static String str(JsonObject object, String key) {
        // Values that cannot be read as a string, such as objects or arrays, throw and yield "".
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
}
