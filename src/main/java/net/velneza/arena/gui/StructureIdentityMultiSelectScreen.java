/*
 * Lets the user tick any number of options from a fixed list, with a text filter, six-row paging
 * and a side panel previewing one option. The constructor copies both the options and the initial
 * selection. Toggles therefore change only this screen's set until Save hands a fresh copy to the
 * save callback and returns to the parent; Cancel and closing return without calling it. Every
 * toggle, page change or keystroke rebuilds all widgets in method_25426. method_25394 recomputes
 * the filtered rows with the same geometry to find the hovered row for the preview.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class StructureIdentityMultiSelectScreen extends class_437 {
    /**
     * id is what the selection stores and what names the preview texture; label and detail are
     * displayed and searched.
     */
    record Option(String id, String label, String detail) {}

    private final class_437 parent;
    private final String heading;
    private final List<Option> all;
    /**
     * LinkedHashSet keeps insertion order. The earliest entry is therefore the preview fallback,
     * and this order is what save receives.
     */
    private final Set<String> selected;
    private final Consumer<Set<String>> save;
    private class_342 search;
    private int page;
    /**
     * Survives rebuilds: the search box is recreated each time and refilled from this field.
     */
    private String query = "";
    private Option hoveredOption = null;

    StructureIdentityMultiSelectScreen(class_437 parent, String heading, List<Option> all, Set<String> selected, Consumer<Set<String>> save) {
        super(class_2561.method_43470(heading));
        this.parent = parent;
        this.heading = heading;
        this.all = List.copyOf(all);
        this.selected = new LinkedHashSet<>(selected);
        this.save = save;
    }

    @Override
    protected void method_25426() {
        method_37067();
        int w = Math.min(580, this.field_22789 - 20);
        int h = Math.min(320, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        boolean en = LanguageUtil.isEnglish();
        
        // Width of the left list; the rest of the panel holds the preview
        int listW = 340; 
        // The box is recreated on each rebuild. Its responder stores the text, returns to page one
        // and rebuilds, which re-filters the rows.
        search = new class_342(this.field_22793, x + 18, y + 38, listW, 18, class_2561.method_43470("Rechercher"));
        search.method_47404(class_2561.method_43470(en ? "🔍 Search..." : "🔍 Rechercher..."));
        search.method_1852(query);
        search.method_1863(value -> { query = value; page = 0; this.method_25426(); });
        method_37063(search);

        List<Option> rows = filtered();
        // Six per page, rounded up, with at least one page. page is clamped because a narrower
        // filter can leave fewer pages.
        int pages = Math.max(1, (rows.size() + 5) / 6);
        page = Math.max(0, Math.min(page, pages - 1));
        int start = page * 6;
        int end = Math.min(start + 6, rows.size());

        for (int i = start; i < end; i++) {
            Option option = rows.get(i);
            // Rows are 24 px tall at a 28 px pitch, starting 62 px below the top. method_25394
            // hit-tests with these same numbers, so the two must stay in step.
            int yy = y + 62 + (i - start) * 28;
            boolean isChecked = selected.contains(option.id);
            String checkMark = isChecked ? "§a☑ " : "§8☐ ";
            // Label and detail are trimmed to 140 and 100 px so a row fits the 340 px list.
            String line = checkMark + "§f" + this.field_22793.method_27523(option.label, 140) + " §8· §7" + this.field_22793.method_27523(option.detail, 100);
            method_37063(new ArenaModernButton(x + 18, yy, listW, 24, class_2561.method_43470(line), b -> {
                // remove returns false when the id was absent, and then it is added, so one click
                // toggles.
                if (!selected.remove(option.id)) selected.add(option.id);
                this.method_25426();
            }, isChecked ? 0 : 2));
        }

        int botY = y + h - 52;
        ArenaModernButton prev = new ArenaModernButton(x + 18, botY, 32, 20, class_2561.method_43470("◀"), b -> { page = Math.max(0, page - 1); this.method_25426(); }, 2);
        prev.field_22763 = page > 0;
        method_37063(prev);
        // Inert button that only displays page position and selection count, e.g. "2 / 3 · 4
        // selected".
        method_37063(new ArenaModernButton(x + 54, botY, 150, 20, class_2561.method_43470((page + 1) + " / " + pages + " · " + selected.size() + (en ? " selected" : " sélection(s)")), b -> {}, 2));
        ArenaModernButton next = new ArenaModernButton(x + 208, botY, 32, 20, class_2561.method_43470("▶"), b -> { page = Math.min(pages - 1, page + 1); this.method_25426(); }, 2);
        next.field_22763 = page < pages - 1;
        method_37063(next);

        method_37063(new ArenaModernButton(x + 18, y + h - 26, 75, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> this.field_22787.method_1507(parent), 2));
        // A new set is passed, so the callback never holds this screen's working set.
        method_37063(new ArenaModernButton(x + listW - 75, y + h - 26, 92, 20, class_2561.method_43470(en ? "✔ Save" : "✔ Valider"), b -> { save.accept(new LinkedHashSet<>(selected)); this.field_22787.method_1507(parent); }, 0));
    }

    private List<Option> filtered() {
        // Case-insensitive substring match against id, label and detail. A blank query returns the
        // unfiltered list itself.
        String q = query.toLowerCase(Locale.ROOT).trim();
        if (q.isBlank()) return all;
        List<Option> out = new ArrayList<>();
        for (Option value : all) if (
            value.id.toLowerCase(Locale.ROOT).contains(q) ||
            value.label.toLowerCase(Locale.ROOT).contains(q) ||
            value.detail.toLowerCase(Locale.ROOT).contains(q)
        ) out.add(value);
        return out;
    }

    @Override public void method_25419() { this.field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(580, this.field_22789 - 20);
        int h = Math.min(320, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2; int y = (this.field_22790 - h) / 2;
        int listW = 340;
        
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 14, 0xFF0B1019, 0x3038BDF8, 1);
        context.method_25300(this.field_22793, "§6♟ §f§l" + heading.toUpperCase(Locale.ROOT), this.field_22789 / 2, y + 12, 0xFFFFFFFF);
        
        // Preview side panel
        List<Option> rows = filtered();
        int start = page * 6;
        int end = Math.min(start + 6, rows.size());
        
        // Preview the hovered row, else the first selected item, else the first visible row
        Option targetPreview = null;
        for (int i = start; i < end; i++) {
            int yy = y + 62 + (i - start) * 28;
            // Mirrors the row rectangles from method_25426, inclusive on both edges.
            if (mouseX >= x + 18 && mouseX <= x + 18 + listW && mouseY >= yy && mouseY <= yy + 24) {
                targetPreview = rows.get(i);
                break;
            }
        }
        if (targetPreview == null && !selected.isEmpty()) {
            // Use the first selected item as fallback for preview
            String firstSel = selected.iterator().next();
            // Looked up in all rather than rows, so the preview can show a selected item hidden by
            // the current filter.
            targetPreview = all.stream().filter(o -> o.id.equals(firstSel)).findFirst().orElse(null);
        }
        if (targetPreview == null && !rows.isEmpty()) {
            // method_25426 clamped page for the same query, so start is normally in range; min
            // still guards the index.
            targetPreview = rows.get(Math.min(start, rows.size() - 1));
        }

        int previewX = x + listW + 28;
        // At the full 580 px width the preview is 580-340-40 = 200 px wide and starts 28 px right
        // of the list.
        int previewW = w - listW - 40;
        int previewH = h - 48;
        int previewY = y + 38;
        ModernRenderer.drawGlassRect(context, previewX, previewY, previewW, previewH, 8, 0x25000000);
        ModernRenderer.drawRoundedRectWithBorder(context, previewX, previewY, previewW, previewH, 8, 0x00000000, 0x2038BDF8, 1);
        context.method_25300(this.field_22793, "§6✦ " + (en ? "VISUAL PREVIEW" : "APERÇU VISUEL"), previewX + previewW / 2, previewY + 8, 0xFFFFD700);

        if (targetPreview != null) {
            String cleanId = targetPreview.id.replace(".png", "");
            // Heuristic on the heading, id and detail text. It only chooses which glyph stands in
            // when the texture draw throws.
            boolean isSprite = heading.toLowerCase(Locale.ROOT).contains("sprite") || targetPreview.id.contains("trainer") || targetPreview.detail.toLowerCase(Locale.ROOT).contains("dressing") || targetPreview.detail.toLowerCase(Locale.ROOT).contains("système");
            
            int frameS = 76;
            int frameX = previewX + (previewW - frameS) / 2;
            int frameY = previewY + 24;
            ModernRenderer.drawGlassRect(context, frameX, frameY, frameS, frameS, 6, 0x30000000);
            ModernRenderer.drawRoundedRectWithBorder(context, frameX, frameY, frameS, frameS, 6, 0x00000000, 0x3038BDF8, 1);
            
            boolean drawn = false;
            try {
                // The path is built from the id with any .png removed, under
                // textures/gui/pc/trainers in the velneza namespace.
                class_2960 texture = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + cleanId + ".png");
                // The whole 80x80 texture is scaled into a 64x64 square, inset 6 px inside the 76
                // px frame.
                context.method_25293(texture, frameX + 6, frameY + 6, 64, 64, 0.0F, 0.0F, 80, 80, 80, 80);
                drawn = true;
            } catch (Exception ignored) {}
            // The glyph appears only if the draw call above threw.
            if (!drawn) {
                context.method_25300(this.field_22793, isSprite ? "🎭" : "👤", frameX + frameS / 2, frameY + 28, 0xFFFFFFFF);
            }
            
            int infoY = frameY + frameS + 10;
            String nameTrimmed = this.field_22793.method_27523(targetPreview.label, previewW - 12);
            context.method_25300(this.field_22793, "§f§l" + nameTrimmed, previewX + previewW / 2, infoY, 0xFFFFFFFF);
            String srcText = "§8" + (en ? "Source: §7" : "Source : §7") + this.field_22793.method_27523(targetPreview.detail, previewW - 12);
            context.method_25300(this.field_22793, srcText, previewX + previewW / 2, infoY + 14, 0xFFCBD5E1);
            
            // Read from the live selection, so a click on the row updates this line on the next
            // frame.
            boolean isChecked = selected.contains(targetPreview.id);
            String checkText = isChecked ? (en ? "§a✔ Selected" : "§a✔ Sélectionné") : (en ? "§8Not selected" : "§8Non sélectionné");
            context.method_25300(this.field_22793, checkText, previewX + previewW / 2, infoY + 28, 0xFFFFFFFF);
        } else {
            context.method_25300(this.field_22793, en ? "Select an item" : "Sélectionnez un élément", previewX + previewW / 2, previewY + previewH / 2, 0xFF64748B);
        }
        // Widgets are drawn last so they sit above the panel and preview.
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
