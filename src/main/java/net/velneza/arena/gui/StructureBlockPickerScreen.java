/*
 * Lets the user pick a block id from the block registry, filtered by a search string and shown
 * twelve per page in two columns. The constructor keeps every registered block whose default state
 * is not air and whose render type is not one excluded type, sorted by id text. Init rebuilds the
 * search box, one button per visible id and the paging buttons from the shared query and page
 * fields; render draws item icons at the same grid positions. Picking a button passes the id
 * string to the consumer and returns to the parent.
 */
package net.velneza.arena.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class StructureBlockPickerScreen extends class_437 {
    private final class_437 parent;
    private final Consumer<String> selected;
    private final List<class_2960> all = new ArrayList<>();
    private class_342 search;
    private int page;
    private int px;
    private int py;
    private String query = "";
    private static final int PAGE = 12;

    public StructureBlockPickerScreen(class_437 parent, Consumer<String> selected) {
        super(class_2561.method_43470("Blocs locaux"));
        this.parent = parent;
        this.selected = selected;
        for (class_2960 id : class_7923.field_41175.method_10235()) {
            class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
            if (!state.method_26215() && state.method_26217() != class_2464.field_11455) {
                all.add(id);
            }
        }
        // Sorting once here gives filtered a stable alphabetical order on every page.
        all.sort(Comparator.comparing(class_2960::toString));
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        px = field_22789 / 2 - 210;
        py = field_22790 / 2 - 150;
        search = new class_342(field_22793, px + 18, py + 35, 404, 20, class_2561.method_43470("Rechercher un bloc"));
        search.method_1880(100);
        search.method_1852(query);
        // Each edit stores the query, resets to page 0 and schedules a full re-init on the client
        // thread, then refocuses the search box so typing continues; the rebuilt box gets its text
        // back from query.
        search.method_1863(text -> {
            query = text;
            page = 0;
            if (field_22787 != null) field_22787.execute(() -> {
                method_25426();
                method_25395(search);
                search.method_25365(true);
            });
        });
        this.method_37063(search);
        List<class_2960> values = filtered();
        // Ceiling division with a floor of one page: 25 matches give (25 + 11) / 12 = 3 pages, and
        // 0 matches still give 1.
        int pages = Math.max(1, (values.size() + PAGE - 1) / PAGE);
        // Clamps page into range in case the current result set has fewer pages than before.
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < PAGE && page * PAGE + i < values.size(); i++) {
            class_2960 id = values.get(page * PAGE + i);
            // Index i fills two columns and up to six rows: i = 5 gives col 1, row 2, so the cell
            // sits at px + 220, py + 125.
            int col = i % 2;
            int row = i / 2;
            int x = px + 18 + col * 202;
            int y = py + 65 + row * 30;
            // The label is trimmed to 166 pixels to fit the 172-wide button, which starts 26
            // pixels into the cell to leave room for the icon drawn in render.
            this.method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(id.toString(), 166)), button -> {
                selected.accept(id.toString());
                field_22787.method_1507(parent);
            }).method_46434(x + 26, y, 172, 24).method_46431());
        }
        this.method_37063(class_4185.method_46430(class_2561.method_43470("◀"), button -> {
            if (page > 0) {
                page--;
                method_25426();
            }
        }).method_46434(px + 18, py + 255, 35, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("▶"), button -> {
            // pages is captured from this init pass; it stays current because every query or page
            // change re-runs init.
            if (page + 1 < pages) {
                page++;
                method_25426();
            }
        }).method_46434(px + 58, py + 255, 35, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Retour"), button -> method_25419()).method_46434(px + 342, py + 255, 80, 20).method_46431());
    }

    private List<class_2960> filtered() {
        // The query is trimmed and lowercased and matched as a substring of the id text; a blank
        // query keeps every id.
        String q = query.trim().toLowerCase();
        return all.stream().filter(id -> q.isBlank() || id.toString().contains(q)).toList();
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The parent is drawn underneath with the mouse far off-screen so none of its widgets show
        // hover, then covered by a nearly opaque overlay.
        if (parent != null) {
            parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0, 0, field_22789, field_22790, 0xEE060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        }
        LeagueUI.panel(ctx, px, py, 440, 290, 1f);
        ctx.method_25300(field_22793, "§b§lBIBLIOTHÈQUE DE BLOCS LOCAUX", px + 220, py + 14, -1);
        List<class_2960> values = filtered();
        // Uses the same index-to-cell math as init so each icon lands inside the left edge of its
        // button's cell.
        for (int i = 0; i < PAGE && page * PAGE + i < values.size(); i++) {
            class_2960 id = values.get(page * PAGE + i);
            int col = i % 2;
            int row = i / 2;
            int x = px + 18 + col * 202;
            int y = py + 65 + row * 30;
            // A block whose item cannot be built simply gets no icon instead of breaking the
            // frame.
            try {
                ctx.method_51427(new class_1799(class_7923.field_41175.method_10223(id).method_8389()), x + 4, y + 4);
            } catch (Exception ignored) {}
        }
        ctx.method_51433(field_22793, "§7Minecraft + mods · aucune ressource distante · " + values.size() + " bloc(s)", px + 105, py + 262, -1, false);
        super.method_25394(ctx, mx, my, delta);
        ctx.method_51452();
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
