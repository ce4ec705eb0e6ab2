/*
 * Edits the list of names for one gender. Text typed in the field is split, cleaned and merged
 * into the list. The list shows six names per page, each with a remove button. On confirm, a copy
 * of the list goes to the callback and the parent screen is shown again. The shared state is
 * `names` and `page`: add, remove and the page buttons change them and then call method_25426
 * again, which rebuilds every widget and clamps the page. Cancel and method_25419 return to the
 * parent without calling the callback, so the edits are dropped.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Simple modal that edits the name list of a single gender and hands the
 * result back to the parent screen through a callback.
 */
final class StructureIdentityNameListScreen extends class_437 {
    private final class_437 parent;
    private final String gender;
    private final Consumer<List<String>> callback;
    /**
     * Working copy of the list, kept in first-seen order. Additions always pass through normalize.
     */
    private final List<String> names = new ArrayList<>();
    private class_342 input;
    /**
     * Zero-based index of the page of six rows; each rebuild clamps it to the pages that exist.
     */
    private int page;
    /**
     * Message that method_25394 draws every frame while it is non-blank. A successful add clears
     * it.
     */
    private String error = "";

    /**
     * A null current list starts empty. Otherwise the list is normalized, so the starting list
     * follows the same limits as added names.
     */
    StructureIdentityNameListScreen(class_437 parent, String gender, List<String> current, Consumer<List<String>> callback) {
        super(class_2561.method_43470("Liste de noms"));
        this.parent = parent;
        this.gender = gender;
        this.callback = callback;
        if (current != null) names.addAll(normalize(current));
    }

    /**
     * Splits on commas, semicolons or newlines. For example "Ana, bo;Ana" gives ["Ana", "bo"]: "
     * bo" is trimmed and the second "Ana" is a duplicate.
     */
    static List<String> parseInput(String raw) {
        if (raw == null) return List.of();
        return normalize(Arrays.asList(raw.split("[,;\\n]")));
    }

    /** Trims, truncates to 48 chars, drops case-insensitive duplicates and keeps at most 64 names. */
    private static List<String> normalize(List<String> source) {
        // The map key is the lower-case form and the value is the first spelling seen, so "Ana"
        // then "ANA" keeps "Ana".
        LinkedHashMap<String, String> unique = new LinkedHashMap<>();
        for (String raw : source) {
            // Null entries become empty strings and are skipped together with blank ones.
            String value = String.valueOf(raw == null ? "" : raw).trim();
            if (value.isBlank()) continue;
            // Truncation happens before the key is built, so two names that share their first 48
            // characters count as one.
            if (value.length() > 48) value = value.substring(0, 48);
            unique.putIfAbsent(value.toLowerCase(Locale.ROOT), value);
            // The size is checked after each insert, so input stops at 64 entries. Because add
            // puts existing names first, new names beyond the cap are dropped.
            if (unique.size() >= 64) break;
        }
        return new ArrayList<>(unique.values());
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        // The dialog is at most 500 by 320, keeps 10 px of margin in smaller windows and is
        // centered. method_25394 repeats this calculation.
        int w = Math.min(500, this.field_22789 - 20);
        int h = Math.min(320, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        boolean en = LanguageUtil.isEnglish();
        input = new class_342(this.field_22793, x + 18, y + 42, w - 120, 20, class_2561.method_43470("Nom"));
        input.method_1880(2000);
        input.method_47404(class_2561.method_43470(en ? "One name or multiple separated by commas" : "Un nom ou plusieurs séparés par des virgules"));
        this.method_37063(input);
        this.method_37063(new ArenaModernButton(x + w - 95, y + 42, 75, 20, class_2561.method_43470(en ? "+ Add" : "+ Ajouter"), button -> add(), 0));
        // Ceiling of size / 6, with at least one page: 0 names give 1 page, 6 give 1, 7 give 2.
        int pages = Math.max(1, (names.size() + 5) / 6);
        // The clamp matters after a removal. With 7 names on page 1, removing the seventh leaves 6
        // names and one page, so page 1 becomes 0.
        page = Math.max(0, Math.min(page, pages - 1));
        int start = page * 6;
        int end = Math.min(start + 6, names.size());
        for (int i = start; i < end; i++) {
            // The loop variable is copied to a final local so that each remove lambda keeps its
            // own list index.
            final int index = i;
            int yy = y + 70 + (i - start) * 28;
            this.method_37063(new ArenaModernButton(x + 18, yy, w - 74, 24,
                    class_2561.method_43470((i + 1) + ". " + names.get(i)), button -> {}, 2));
            this.method_37063(new ArenaModernButton(x + w - 50, yy, 32, 24, class_2561.method_43470("✕"), button -> {
                // Removing rebuilds the screen, which renumbers the labels and clamps the page
                // again.
                names.remove(index); this.method_25426(); }, 1));
        }
        int botY = y + h - 52;
        ArenaModernButton prev = new ArenaModernButton(x + 18, botY, 32, 20, class_2561.method_43470("◀"), button -> { page = Math.max(0, page - 1); this.method_25426(); }, 2);
        prev.field_22763 = page > 0; this.method_37063(prev);
        // The label shows the current count against the 64 cap, then the one-based page number out
        // of the page count.
        this.method_37063(new ArenaModernButton(x + 56, botY, 150, 20, class_2561.method_43470(names.size() + " / 64 · " + (page + 1) + " / " + pages), button -> {}, 2));
        ArenaModernButton next = new ArenaModernButton(x + 212, botY, 32, 20, class_2561.method_43470("▶"), button -> { page = Math.min(pages - 1, page + 1); this.method_25426(); }, 2);
        next.field_22763 = page < pages - 1; this.method_37063(next);
        this.method_37063(new ArenaModernButton(x + 18, y + h - 26, 85, 20, class_2561.method_43470(en ? "Cancel" : "Annuler"), button -> field_22787.method_1507(parent), 2));
        this.method_37063(new ArenaModernButton(x + w - 138, y + h - 26, 120, 20, class_2561.method_43470(en ? "✔ Confirm List" : "✔ Valider la liste"), button -> {
            // List.copyOf hands the caller an immutable list, separate from the `names` that this
            // screen keeps changing.
            callback.accept(List.copyOf(names));
            field_22787.method_1507(parent);
        }, 0));
        method_48265(input);
    }

    /**
     * Parses the field and appends the result after the existing names, then normalizes the merged
     * list. Names already present and names past the cap are dropped. An empty parse only sets the
     * error and keeps the typed text.
     */
    private void add() {
        List<String> parsed = parseInput(input.method_1882());
        if (parsed.isEmpty()) { error = LanguageUtil.isEnglish() ? "Enter at least one name." : "Saisissez au moins un nom."; return; }
        List<String> merged = new ArrayList<>(names);
        merged.addAll(parsed);
        names.clear();
        names.addAll(normalize(merged));
        input.method_1852("");
        error = "";
        // Jumps to the page holding the last name. For example, 13 names give (13 - 1) / 6 = 2,
        // the third page.
        page = Math.max(0, (names.size() - 1) / 6);
        this.method_25426();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // 257 = Enter, 335 = keypad Enter
        if ((keyCode == 257 || keyCode == 335) && input != null && input.method_25370()) { add(); return true; }
        // Any other key, or Enter while the field lacks focus, goes to the default handling.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Order of drawing: backdrop, then panel and texts, then super draws the widgets on top.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(500, this.field_22789 - 20), h = Math.min(320, this.field_22790 - 20);
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 14, 0xFF0B1019, 0x3038BDF8, 1);
        ctx.method_25300(this.field_22793, "§6♟ §f§l" + (en ? "NAME LIST: " : "LISTE DE NOMS : ") + gender.toUpperCase(Locale.ROOT), this.field_22789 / 2, y + 14, 0xFFFFFFFF);
        if (names.isEmpty()) ctx.method_25300(this.field_22793, en ? "No names in this gender yet" : "Aucun nom dans ce genre", this.field_22789 / 2, y + 120, 0xFF64748B);
        // The error sits to the right of the page controls, which are drawn at y + h - 52.
        if (!error.isBlank()) ctx.method_51433(this.field_22793, "§c⚠ " + error, x + 250, y + h - 50, 0xFFFFFFFF, false);
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Same as Cancel: back to the parent, with no callback.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    /**
     * Left empty because method_25394 paints its own full-screen backdrop.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float deltaTicks) { }
}
