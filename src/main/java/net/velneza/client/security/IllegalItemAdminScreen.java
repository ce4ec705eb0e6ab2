/*
 * Shows an admin panel of illegal-item reports fetched through IllegalItemMonitor, with a list of
 * reports on the left, details of the chosen report on the right, and paging and status filters.
 * Mouse presses only record a pending click; the next draw pass hit-tests every button and row
 * against that point as it draws them, so layout and input share one set of coordinates. The first
 * control that matches runs its action and takes the click. A reload runs asynchronously and
 * writes back through callbacks into reports, loading and notice.
 */
package net.velneza.client.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class IllegalItemAdminScreen extends class_437 {
    /**
     * Holds the current page of reports; the list draws at most the first 9.
     */
    private JsonArray reports = new JsonArray();
    private String status = "OPEN";
    private String notice = "";
    private int page = 1;
    /**
     * Report whose details are shown; rows are matched to it by report_id, not by identity, so a
     * reloaded list still highlights the same report.
     */
    private JsonObject selected;
    private boolean loading;
    private boolean clickPending;
    private double clickX;
    private double clickY;


    public IllegalItemAdminScreen() {
        super(class_2561.method_43470("VelneZa Illegal Items"));
    }

    /**
     * Opening is queued with the client's execute, so the screen is set on the client thread after
     * the current task ends.
     */
    public static void openDeferred() {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(new IllegalItemAdminScreen()));
    }

    @Override
    protected void method_25426() {
        load();
    }

    private void load() {
        loading = true;
        // The status filter and page are read when the request starts; the callbacks replace the
        // list or show the error, and both clear the loading flag.
        IllegalItemMonitor.loadAdminReports(status, page, json -> {
            reports = json.getAsJsonArray("reports");
            loading = false;
            notice = "";
        }, error -> {
            loading = false;
            notice = error;
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
        ctx.method_25294(0, 0, field_22789, field_22790, -267907045);
        // The panel is capped at 780x520 and otherwise keeps a 12-pixel margin on each side; for a
        // 1000x600 window it is 780x520 at (110, 40), with listW = min(430, 530) = 430.
        int pw = Math.min(780, field_22789 - 24);
        int ph = Math.min(520, field_22790 - 24);
        int x = (field_22789 - pw) / 2;
        int y = (field_22790 - ph) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, pw, ph, 12, -15655891, -7643914, 1);
        ctx.method_51433(field_22793, "§d§l" + (LanguageUtil.isEnglish() ? "ILLEGAL ITEM REPORTS" : "RAPPORTS D’OBJETS ILLÉGAUX"),
                x + 14, y + 13, 0xFFFFFFFF, false);

        // Switching filters resets to page 1 and clears the selection, so no report from the other
        // list stays shown.
        button(ctx, x + pw - 188, y + 8, 80, 20, status.equals("OPEN") ? "§fOpen" : "§7Open", mx, my, () -> {
            status = "OPEN"; page = 1; selected = null; load();
        });
        button(ctx, x + pw - 102, y + 8, 88, 20, status.equals("RESOLVED") ? "§fResolved" : "§7Resolved", mx, my, () -> {
            status = "RESOLVED"; page = 1; selected = null; load();
        });

        int listW = Math.min(430, pw - 250);
        int py = y + 42;
        int rowH = 49;
        if (loading) ctx.method_51433(field_22793, "§7Loading…", x + 18, py + 8, 0xFFFFFFFF, false);
        for (int i = 0; i < reports.size() && i < 9; i++) {
            JsonObject report = reports.get(i).getAsJsonObject();
            int ry = py + i * rowH;
            // Each 49-pixel row starts at py + i*49, so row 8, the last, begins 392 pixels below
            // py.
            boolean active = selected != null && s(report, "report_id").equals(s(selected, "report_id"));
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, ry, listW - 16, rowH - 5, 6,
                active ? -14015422 : -15260616, active ? -4160260 : -13418155, 1);
            ctx.method_51433(field_22793, "§f§l" + cut(s(report, "player_name"), 20) + " §7· warn " + n(report, "warning_number"), x + 18, ry + 7, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§e" + cut(s(report, "item_id"), 34), x + 18, ry + 20, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7\"" + cut(s(report, "custom_name"), 42) + "\"", x + 18, ry + 32, 0xFFFFFFFF, false);
            // A click inside a row selects it during this same pass, so the detail panel below
            // already draws the new selection.
            if (clickPending && clickX >= x + 10 && clickX <= x + listW - 6 && clickY >= ry && clickY <= ry + rowH - 5) {
                selected = report;
                clickPending = false;
            }
        }
        int dx = x + listW + 8;
        int dw = pw - listW - 18;
        ctx.method_25294(dx, y + 42, dx + dw, y + ph - 48, 1427120178);
        if (selected == null) {
            ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "Select a report" : "Sélectionnez un rapport", dx + dw / 2, y + ph / 2, -7035976);
        } else {
            int ty = y + 55;
            ctx.method_51433(field_22793, "§f§l" + s(selected, "player_name"), dx + 10, ty, 0xFFFFFFFF, false); ty += 18;
            ctx.method_51433(field_22793, "§7UUID: §f" + cut(s(selected, "player_uuid"), 32), dx + 10, ty, 0xFFFFFFFF, false); ty += 15;
            ctx.method_51433(field_22793, "§7Item: §e" + cut(s(selected, "item_id"), 30), dx + 10, ty, 0xFFFFFFFF, false); ty += 15;
            ctx.method_51433(field_22793, "§7Name: §f" + cut(s(selected, "custom_name"), 30), dx + 10, ty, 0xFFFFFFFF, false); ty += 15;
            ctx.method_51433(field_22793, "§7Context: §f" + s(selected, "inventory_context") + " #" + n(selected, "slot_index"), dx + 10, ty, 0xFFFFFFFF, false); ty += 24;
            // Only reports still open get the three resolve buttons; other reports show their
            // stored resolution text instead.
            if ("OPEN".equals(s(selected, "status"))) {
                button(ctx, dx + 8, ty, dw - 16, 22, LanguageUtil.isEnglish() ? "Item returned" : "Objet remis", mx, my, () -> resolve("RETURNED")); ty += 28;
                button(ctx, dx + 8, ty, dw - 16, 22, LanguageUtil.isEnglish() ? "False positive" : "Faux positif", mx, my, () -> resolve("DISMISSED")); ty += 28;
                button(ctx, dx + 8, ty, dw - 16, 22, LanguageUtil.isEnglish() ? "Escalate for review" : "Escalader au staff", mx, my, () -> resolve("ESCALATED")); ty += 31;
                ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "No automatic ban. Use the existing global-ban command after review." : "Aucun ban automatique. Utilisez la commande global-ban existante après vérification."), dx + 8, ty, -7035976, false);
            } else {
                ctx.method_51433(field_22793, "§a" + s(selected, "resolution"), dx + 10, ty, 0xFFFFFFFF, false);
            }
        }
        // Going back stops at page 1; going forward has no upper bound, so a page past the end
        // just loads an empty list.
        button(ctx, x + 12, y + ph - 34, 55, 20, "‹", mx, my, () -> { if (page > 1) { page--; load(); } });
        ctx.method_51433(field_22793, "§7Page " + page, x + 78, y + ph - 27, 0xFFFFFFFF, false);
        button(ctx, x + 140, y + ph - 34, 55, 20, "›", mx, my, () -> { page++; load(); });
        button(ctx, x + pw - 72, y + ph - 34, 58, 20, LanguageUtil.isEnglish() ? "Close" : "Fermer", mx, my, this::method_25419);
        if (!notice.isBlank()) ctx.method_51433(field_22793, "§c" + notice, x + 208, y + ph - 27, 0xFFFFFFFF, false);
        // Clears any click that hit no control, so it cannot fire a button drawn in a later frame.
        clickPending = false;
    }

    private void resolve(String mode) {
        if (selected == null) return;
        String id = s(selected, "report_id");
        // On success the selection is cleared and the list reloads; the "OK" notice lasts until
        // that reload succeeds and sets notice back to empty.
        IllegalItemMonitor.resolveAdminReport(id, mode, json -> {
            notice = "OK";
            selected = null;
            load();
        }, error -> notice = error);
    }

    /**
     * Draws the button and, when a pending click lies inside its bounds (edges included), consumes
     * it and runs the action at once.
     */
    private void button(class_332 ctx, int x, int y, int w, int h, String label, int mx, int my, Runnable action) {
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + h;
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 5, hover ? -9614397 : -14075823);
        ctx.method_25300(field_22793, label, x + w / 2, y + 6, 0xFFFFFFFF);
        if (clickPending && clickX >= x && clickX <= x + w && clickY >= y && clickY <= y + h) { clickPending = false; action.run(); }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is taken here; it records the point and reports the press as handled, and
        // any other button goes to the parent class.
        if (button == 0) {
            clickX = mx; clickY = my; clickPending = true; return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }

    /**
     * Returns "" for a missing key, a JSON null, or a value that cannot be read as a string.
     */
    private static String s(JsonObject o, String k) { try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    /**
     * Returns 0 for a missing key or a value that cannot be read as an int, such as a JSON null.
     */
    private static int n(JsonObject o, String k) { try { return o.has(k) ? o.get(k).getAsInt() : 0; } catch (Exception ignored) { return 0; } }

    /**
     * Keeps n-1 characters and adds an ellipsis, so the result has length n; cut("abcdef", 4)
     * gives "abc…".
     */
    private static String cut(String v, int n) { return v.length() > n ? v.substring(0, n - 1) + "…" : v; }
}
