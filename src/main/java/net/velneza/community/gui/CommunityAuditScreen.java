/*
 * Screen that fetches a community's staff audit log as a JSON array and shows it as a scrollable
 * list of cards. load issues the request and uses a revision counter so that only the newest
 * response is applied through field_22787; applying it resets scroll and sets the status line.
 * method_25394 clamps the scroll offset and clips to the list area. It then draws each visible row
 * with a color accent, localized action name, timestamp, actor and target line and metadata, and
 * adds a scrollbar when the list overflows. The refresh button and keyCode 82 both call load
 * again.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class CommunityAuditScreen extends class_437 {
    /**
     * Timestamps are shown in the local machine's time zone as day/month and time, with no year.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());
    private final class_437 parent;
    private final CommunityData community;
    private JsonArray rows = new JsonArray();
    private String status = "";
    private int panelX, panelY, panelW, panelH;
    private double scroll;
    private long requestRevision;

    public CommunityAuditScreen(class_437 parent, CommunityData community) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Community audit" : "Journal communautaire"));
        this.parent = parent;
        this.community = community;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        // The panel is clamped to 340 to 640 pixels wide and 240 to 380 high; an 800-wide window
        // gives panelW = min(640, 776) = 640.
        panelW = Math.max(340, Math.min(640, field_22789 - 24));
        panelH = Math.max(240, Math.min(380, field_22790 - 24));
        panelX = (field_22789 - panelW) / 2; panelY = (field_22790 - panelH) / 2;
        this.method_37063(new ArenaModernButton(panelX + 12, panelY + 10, 68, 20, class_2561.method_43470(tr("‹ Retour", "‹ Back")), btn -> method_25419(), 2));
        this.method_37063(new ArenaModernButton(panelX + panelW - 90, panelY + 10, 78, 20, class_2561.method_43470(tr("⟳ Actualiser", "⟳ Refresh")), btn -> load(), 1));
        load();
    }

    private void load() {
        // Each call takes a fresh revision number that the callback compares before touching
        // state, so a slow earlier fetch cannot overwrite a newer result.
        long request = ++requestRevision;
        status = tr("Synchronisation du journal…", "Synchronizing audit log…");
        CommunityManager.get().getApi().fetchAudit(community.id).whenComplete((result, error) -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // A newer request has been started since this one
                if (request != requestRevision) return;
                if (error != null) {
                    status = "§c" + tr("Journal inaccessible : ", "Audit unavailable: ") + cleanError(error);
                    return;
                }
                // A null result is treated as an empty log, and scroll resets so the new list
                // starts at its top.
                rows = result == null ? new JsonArray() : result;
                scroll = 0;
                status = rows.isEmpty() ? tr("Aucune action enregistrée.", "No recorded action.") : "";
            });
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xDD040814);
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 14, 0xFF0B1120, 0x3538BDF8, 1);
        ctx.method_25300(field_22793, "§6📜 §f§l" + tr("JOURNAL D'AUDIT DU STAFF", "STAFF AUDIT LOG"), field_22789 / 2, panelY + 12, 0xFFFFFFFF);
        String sub = "[" + community.tag + "] " + community.name;
        ctx.method_25300(field_22793, "§7" + sub, field_22789 / 2, panelY + 24, 0xFF94A3B8);

        int x = panelX + 14, y = panelY + 44, w = panelW - 28, h = panelH - 64, rowH = 50;
        // Each row takes 50 pixels plus a 4-pixel gap: with 10 rows content is 540, and with
        // panelH 380 the viewport h is 316, so scroll is clamped to 0..224.
        int content = rows.size() * (rowH + 4);
        // This is the only upper bound on scroll, since method_25401 clamps only at zero.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, content - h)));
        ctx.method_44379(x, y, x + w, y + h);
        int ry = y - (int) scroll;

        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            // Rows entirely outside the viewport are skipped but still advance ry, so later rows
            // keep their positions.
            if (ry + rowH >= y && ry <= y + h) {
                String action = value(row, "action");
                int accentCol = getActionColor(action);

                ModernRenderer.drawRoundedRectWithBorder(ctx, x, ry, w, rowH, 8, 0xFF0F172A, 0x3038BDF8, 1);
                ModernRenderer.drawRoundedRect(ctx, x, ry, 4, rowH, 2, accentCol);

                ctx.method_51433(field_22793, "§f§l" + localizedAction(action), x + 12, ry + 7, 0xFFFFFFFF, false);
                
                // A missing or unreadable created_at_ms makes number return 0, which formats as
                // the epoch instant.
                String dateStr = "§8⏱ " + DATE.format(Instant.ofEpochMilli(number(row, "created_at_ms")));
                ctx.method_51433(field_22793, dateStr, x + w - 12 - field_22793.method_1727(dateStr), ry + 7, 0xFF64748B, false);

                String actor = value(row, "actor_name");
                if (actor.isBlank()) actor = tr("Système", "System");
                String target = value(row, "target_name");
                String relation = target.isBlank() ? "§7Par : §b" + actor : "§7Acteur : §b" + actor + " §8➔ §f" + target;
                ctx.method_51433(field_22793, ellipsis(relation, w - 30), x + 12, ry + 21, 0xFFCBD5E1, false);
                
                String metadata = value(row, "metadata_json");
                if (!metadata.isBlank() && !"{}".equals(metadata)) {
                    ctx.method_51433(field_22793, "§8" + ellipsis(metadata, w - 30), x + 12, ry + 34, 0xFF94A3B8, false);
                }
            }
            ry += rowH + 4;
        }
        ctx.method_44380();

        if (content > h) {
            // The thumb is proportional to the visible fraction, with a 16-pixel minimum: 316 *
            // 316 / 540 gives 184, and at the maximum scroll of 224 it sits at y + 132, ending
            // flush with the bottom.
            int thumb = Math.max(16, h * h / content);
            int sy = y + (int) ((h - thumb) * scroll / Math.max(1, content - h));
            ctx.method_25294(x + w - 4, y, x + w - 2, y + h, 0x20FFFFFF);
            ctx.method_25294(x + w - 4, sy, x + w - 2, sy + thumb, 0x8038BDF8);
        }

        if (!status.isBlank()) ctx.method_25300(field_22793, status, field_22789 / 2, panelY + panelH - 15, 0xFFFFFFFF);
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Checks run in order and the first substring match wins, so APPLICATION_ACCEPTED is green,
     * MEMBER_KICKED red, OWNER_TRANSFERRED violet and TREASURY_DONATION amber; an empty action
     * falls through to grey.
     */
    private int getActionColor(String action) {
        if (action.contains("ACCEPT") || action.contains("JOIN")) return 0xFF10B981; // Vert
        if (action.contains("DECLINE") || action.contains("KICK") || action.contains("BAN")) return 0xFFEF4444; // Rouge / Erreur
        if (action.contains("ROLE") || action.contains("OWNER")) return 0xFFA855F7; // Violet / Autorité
        if (action.contains("DONATION") || action.contains("TREASURY") || action.contains("BANK")) return 0xFFF59E0B; // Ambre / Or
        if (action.contains("MARKET")) return 0xFF38BDF8; // Cyan / Économie
        return 0xFF64748B; // Gris neutre
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel unit moves the list by 24 pixels.
        scroll = Math.max(0, scroll - verticalAmount * 24);
        return true;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 82) { load(); return true; } // Touche R pour refresh
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }

    private String localizedAction(String value) {
        boolean en = LanguageUtil.isEnglish();
        // value never returns null, so this switch cannot throw; an unknown code falls back to the
        // raw code with underscores turned into spaces, so MEMBER_BANNED becomes MEMBER BANNED.
        return switch (value) {
            case "APPLICATION_ACCEPTED" -> en ? "✔ Application accepted" : "✔ Candidature acceptée";
            case "APPLICATION_DECLINED" -> en ? "✕ Application declined" : "✕ Candidature refusée";
            case "MEMBER_ROLE_CHANGED" -> en ? "★ Role modified" : "★ Rôle modifié";
            case "OWNER_TRANSFERRED" -> en ? "👑 Ownership transferred" : "👑 Propriété transférée";
            case "MEMBER_KICKED" -> en ? "⛔ Member kicked" : "⛔ Membre exclu";
            case "TREASURY_DONATION" -> en ? "💰 Treasury donation" : "💰 Don à la trésorerie";
            case "MARKET_LISTING_CREATED" -> en ? "📦 Listing created" : "📦 Annonce créée";
            case "MARKET_ORDER_COMPLETED" -> en ? "🛒 Market order completed" : "🛒 Ordre de marché terminé";
            default -> value.replace('_', ' ');
        };
    }

    private String ellipsis(String value, int maxWidth) {
        String result = value == null ? "" : value;
        boolean shortened = false;
        // Characters are dropped from the end, each candidate measured with the ellipsis attached,
        // until it fits maxWidth or one character remains; if the loop never runs, the text is
        // returned without an ellipsis.
        while (result.length() > 1 && field_22793.method_1727(result + "…") > maxWidth) {
            result = result.substring(0, result.length() - 1);
            shortened = true;
        }
        return shortened ? result + "…" : result;
    }

    private String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    /**
     * Returns an empty string for a missing key, a JSON null, or a value that getAsString cannot
     * convert, such as a nested object.
     */
    private static String value(JsonObject row, String key) { try { return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    private static long number(JsonObject row, String key) { try { return row.get(key).getAsLong(); } catch (Exception ignored) { return 0; } }
    /**
     * String.valueOf turns a null message into the text null before the exception prefix is
     * stripped.
     */
    private static String cleanError(Throwable error) { return String.valueOf(error.getMessage()).replace("java.lang.RuntimeException: ", ""); }
    /**
     * Left empty; the full-screen fill at the start of method_25394 is the only backdrop this
     * class draws.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
