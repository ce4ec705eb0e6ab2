/*
 * Lists pending campaign stage requests fetched from StructureCampaignApi and lets the user accept
 * or refuse each one. Fetching is asynchronous: the result is applied on the client thread,
 * replacing the node list and clearing the loading flag. Click handling and render both lay out up
 * to six rows from scroll, 42 pixels apart, and must agree on where the Accept and Refuse buttons
 * sit. Sending a decision reloads the list when the reply carries a node and otherwise shows the
 * reply's error text.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.StructureCampaignApi;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class StructureCampaignApprovalsScreen extends class_437 {
    private final class_437 parent;
    private final List<JsonObject> nodes = new ArrayList<>();
    private int px, py;
    private int scroll = 0;
    private String error = "";
    private boolean loading = true;

    private static final int W = 580;
    private static final int H = 330;

    public StructureCampaignApprovalsScreen(class_437 parent) {
        super(class_2561.method_43470("Campaign Approvals"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        px = (field_22789 - W) / 2;
        py = (field_22790 - H) / 2;
        boolean en = LanguageUtil.isEnglish();

        this.method_37063(new ArenaModernButton(px + W - 95, py + H - 32, 75, 20,
                class_2561.method_43470(en ? "Back" : "Retour"), btn -> method_25419(), 2));

        // loading starts true, so the first init fetches; later inits after a resize do not
        // refetch once data has arrived.
        if (loading) load();
    }

    private void load() {
        loading = true;
        StructureCampaignApi.pendingApprovals().thenAccept(payload ->
                class_310.method_1551().execute(() -> {
                    loading = false;
                    nodes.clear();
                    // A reply without a nodes array leaves the list empty, which render shows as
                    // no pending request.
                    if (payload.has("nodes")) {
                        for (JsonElement el : payload.getAsJsonArray("nodes"))
                            nodes.add(el.getAsJsonObject());
                    }
                }));
    }

    private void respond(JsonObject node, String decision) {
        // node_id falls back to an empty string and revision to 1 when missing or unreadable.
        StructureCampaignApi.respondNode(text(node, "node_id"), decision, integer(node, "revision", 1))
                .thenAccept(resp -> class_310.method_1551().execute(() -> {
                    // On success the whole list is fetched again rather than removing the row
                    // locally; otherwise the reply's error text, or an empty string, is shown
                    // until replaced.
                    if (resp.has("node")) load();
                    else error = text(resp, "error");
                }));
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            // Rows are hit-tested with the same six-row window and 42-pixel step as render; the
            // second visible row spans py + 92 to py + 128, and the x range then picks Accept or
            // Refuse.
            int y = py + 50;
            for (int i = scroll; i < nodes.size() && i < scroll + 6; i++) {
                JsonObject node = nodes.get(i);
                if (my >= y && my <= y + 36) {
                    if (mx >= px + W - 155 && mx <= px + W - 85) { respond(node, "ACCEPTED"); return true; }
                    if (mx >= px + W - 80  && mx <= px + W - 20) { respond(node, "REFUSED");  return true; }
                }
                y += 42;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        // Moves one row per wheel event whatever the amount; with 10 nodes max is 4, so scroll
        // stays between 0 and 4, and scrolling up lowers it.
        int max = Math.max(0, nodes.size() - 6);
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(verticalAmount)));
        return true;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xEE080D1A);
        boolean en = LanguageUtil.isEnglish();
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, W, H, 14,
                0xFF0B1019, 0x3038BDF8, 1);

        ctx.method_25303(field_22793,
            "§6📬 §f§l" + (en ? "CAMPAIGN STAGE REQUESTS" : "DEMANDES D'INCLUSION DE STRUCTURE"),
            px + 15, py + 14, -1);
        ctx.method_51433(field_22793, "§8" + nodes.size() + (en ? " pending" : " en attente"),
                px + W - 120, py + 16, 0xFF94A3B8, false);

        int y = py + 48;
        for (int i = scroll; i < nodes.size() && i < scroll + 6; i++) {
            JsonObject node = nodes.get(i);
            // The whole row highlights when hovered, independently of the two button hovers below.
            boolean hov = mx >= px + 15 && mx <= px + W - 15 && my >= y && my <= y + 36;
            int bg = hov ? 0x24FFFFFF : 0x14FFFFFF;
            int border = hov ? 0x4038BDF8 : 0x1AFFFFFF;
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 15, y, W - 30, 36, 6, bg, border, 1);

            // The campaign name comes from the key matching the client language; a missing key
            // shows as an empty name.
            String cName = text(node, en ? "campaign_name_en" : "campaign_name_fr");
            String structId = text(node, "structure_id");
            // Scrolls text that is wider than 320 pixels so long campaign and structure names stay
            // readable in the row.
            String marquee = QuestManager.getMarqueeText(cName + " ➔ " + structId, 320, field_22793);
            ctx.method_51433(field_22793, "§f" + marquee, px + 25, y + 7, -1, false);
            String mode = text(node, "completion_mode");
            ctx.method_51433(field_22793, "§8" + (en ? "Mode: " : "Mode : ") + "§b" + mode, px + 25, y + 20, 0xFFCBD5E1, false);

            boolean hovAcc = mx >= px + W - 155 && mx <= px + W - 85 && my >= y + 7 && my <= y + 29;
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + W - 155, y + 7, 65, 22, 4,
                    hovAcc ? 0xFF059669 : 0xDD10B981, 0xFF34D399, 1);
            ctx.method_25300(field_22793, en ? "Accept" : "Accepter", px + W - 155 + 32, y + 14, -1);

            boolean hovRef = mx >= px + W - 80 && mx <= px + W - 20 && my >= y + 7 && my <= y + 29;
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + W - 80, y + 7, 60, 22, 4,
                    hovRef ? 0xFFDC2626 : 0xDDEF4444, 0xFFF87171, 1);
            ctx.method_25300(field_22793, en ? "Refuse" : "Refuser", px + W - 80 + 30, y + 14, -1);

            y += 42;
        }

        // The empty message only appears after a fetch has finished, so it never overlaps the
        // loading text.
        if (nodes.isEmpty() && !loading) {
            ctx.method_25300(field_22793, en ? "No pending request" : "Aucune demande en attente", px + 290, py + 140, 0xFF64748B);
        }
        if (loading) {
            ctx.method_25300(field_22793, en ? "Loading..." : "Chargement...", px + 290, py + 140, 0xFF38BDF8);
        }

        if (!error.isBlank())
            ctx.method_51433(field_22793, "§c⚠ " + error, px + 25, py + H - 28, -1, false);

        super.method_25394(ctx, mx, my, delta);
    }

    private static String text(JsonObject json, String key) {
        // Missing keys give an empty string; getAsString throws on object or array values, which
        // the catch also maps to an empty string.
        try { return json.has(key) ? json.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static int integer(JsonObject json, String key, int fallback) {
        // A missing key makes get return null, and the resulting exception is caught, so fallback
        // covers both absent and non-numeric values.
        try { return json.get(key).getAsInt(); }
        catch (Exception ignored) { return fallback; }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }
}
