/*
 * Modal form that collects an application message for one community and submits it through the
 * CommunityManager API. method_25426 lays out a centered panel holding a 500-character text area
 * and submit and cancel buttons; method_25394 draws the frame, the community header, a live
 * character counter and the status line. submit validates the text and uses the working flag to
 * block double sends. It then applies the asynchronous outcome through field_22787, either showing
 * the error or confirming and returning to the parent screen.
 */
package net.velneza.community.gui;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7529;

public final class CommunityApplicationScreen extends class_437 {
    private final class_437 parent;
    private final CommunityData community;
    private class_7529 message;
    private String status = "";
    private boolean working;
    private int x, y, w = 360, h = 210;

    public CommunityApplicationScreen(class_437 parent, CommunityData community) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Community application" : "Candidature communautaire"));
        this.parent = parent;
        this.community = community;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        // The panel shrinks to leave a 10-pixel margin in narrow windows: a 300-wide window gives
        // w = 280 and x = 10. The values are recomputed each time this method runs, so a resize
        // re-centers the panel.
        w = Math.min(360, field_22789 - 20); h = Math.min(210, field_22790 - 20);
        x = (field_22789 - w) / 2; y = (field_22790 - h) / 2;

        message = new class_7529(field_22793, x + 18, y + 68, w - 36, 72, class_2561.method_43473(),
                class_2561.method_43470(tr("Message de candidature…", "Application message…")));
        // This 500 limit must match the counter text built in method_25394.
        message.method_44402(500);
        method_37063(message);
        message.method_25365(true);

        // Two equal buttons share the width with 18-pixel side margins and a 12-pixel gap: for w =
        // 360, btnW = 156, which places them at x+18 and x+186.
        int btnW = (w - 48) / 2;
        int btnY = y + h - 34;
        this.method_37063(new ArenaModernButton(x + 18, btnY, btnW, 22,
                class_2561.method_43470(tr("✔ ENVOYER", "✔ SUBMIT")), btn -> submit(), 0));
        this.method_37063(new ArenaModernButton(x + 30 + btnW, btnY, btnW, 22,
                class_2561.method_43470(tr("Annuler", "Cancel")), btn -> method_25419(), 2));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xDD040814);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 14, 0xFF0B1120, 0x3538BDF8, 1);
        ctx.method_25300(field_22793,
                "§6📝 §f§l" + tr("CANDIDATURE COMMUNAUTAIRE", "COMMUNITY APPLICATION"),
                field_22789 / 2, y + 12, 0xFFFFFFFF);
        String sub = "[" + community.tag + "] " + community.name;
        ctx.method_25300(field_22793, "§7" + sub, field_22789 / 2, y + 24, 0xFF94A3B8);

        int len = message != null ? message.method_44405().length() : 0;
        ctx.method_51433(field_22793, "§7" + tr("Présentez vos motivations à l'équipe :", "Introduce yourself to the staff:"), x + 18, y + 54, 0xFF94A3B8, false);
        String countStr = "§8" + len + " / 500";
        ctx.method_51433(field_22793, countStr, x + w - 18 - field_22793.method_1727(countStr), y + 54, 0xFF64748B, false);

        if (!status.isBlank()) ctx.method_25300(field_22793, status, field_22789 / 2, y + h - 50, 0xFFFFFFFF);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void submit() {
        // Clicks are ignored while a request is in flight; working is only cleared inside the
        // completion callback.
        if (working) return;
        String value = message != null ? message.method_44405().trim() : "";
        if (value.isBlank()) {
            status = "§c" + tr("Écrivez un court message.", "Write a short message.");
            return;
        }
        working = true;
        status = "§e" + tr("Envoi sécurisé…", "Secured submission…");
        CommunityManager.get().getApi().applyToCommunity(community.id, value).whenComplete((result, error) -> {
            // If field_22787 is gone, the result is dropped and working stays true.
            if (field_22787 == null) return;
            // Status and screen changes are deferred through field_22787.execute rather than made
            // on the thread that completes the future.
            field_22787.execute(() -> {
                working = false;
                if (error != null) {
                    status = "§c" + error.getMessage();
                } else {
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(class_2561.method_43470("§5[Onyx-Com] §a" + tr("Candidature envoyée avec succès à §d" + community.name, "Application submitted successfully to §d" + community.name)), false);
                    }
                    method_25419();
                }
            });
        });
    }

    @Override
    public void method_25419() {
        // Returns to the screen passed in at construction, so both Cancel and a successful submit
        // land there.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    private String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
