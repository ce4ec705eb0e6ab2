/*
 * Modal for inviting one player by name into the given community. Init lays out the panel, a
 * username field and send/back buttons, and stores the x, y, w, h that rendering reuses, so
 * rendering relies on init having run. Send trims the name, rejects blanks and asks the community
 * API for an invitation. The busy flag blocks further sends until that call finishes, and the
 * outcome replaces the status line that otherwise shows the expiry hint.
 */
package net.velneza.community.gui;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * CommunityInviteScreen — écran modal pour inviter un joueur dans une communauté.
 *
 * Flux : saisie du pseudo → envoi de l'invitation → confirmation visuelle.
 */
public final class CommunityInviteScreen extends class_437 {
    private final class_437       parent;
    private final CommunityData   community;

    private class_342       playerField;
    private String          status   = "";
    /**
     * Set while an invitation request is in flight; cleared on the client thread when it
     * completes.
     */
    private boolean         working  = false;

    // Layout
    private int x, y, w = 340, h = 160;

    public CommunityInviteScreen(class_437 parent, CommunityData community) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Invite a member" : "Inviter un membre"));
        this.parent    = parent;
        this.community = community;
    }

    @Override
    protected void method_25426() {
        method_37067();
        // On narrow windows the panel shrinks to leave 10px on each side; the height stays at 160.
        w = Math.min(340, field_22789 - 20);
        h = 160;
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;

        // ── Champ pseudo ────────────────────────────────────────────────────
        playerField = new class_342(field_22793, x + 18, y + 66, w - 36, 20,
            class_2561.method_43470("Player"));
        // Input is capped at 32 characters.
        playerField.method_1880(32);
        playerField.method_47404(class_2561.method_43470(tr(
            "Pseudo Minecraft / VelneZa…",
            "Minecraft / VelneZa username…")));
        method_37063(playerField);
        // Focus starts in the field, so the name can be typed at once.
        playerField.method_25365(true);

        // ── Boutons ─────────────────────────────────────────────────────────
        int btnW  = (w - 48) / 2;
        int btnY  = y + h - 34;

        method_37063(new ArenaModernButton(x + 18, btnY, btnW, 22,
            class_2561.method_43470(tr("✔ ENVOYER", "✔ SEND")), b -> submit(), 0));

        method_37063(new ArenaModernButton(x + 30 + btnW, btnY, btnW, 22,
            class_2561.method_43470(tr("Retour", "Back")), b -> method_25419(), 2));
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Overlay semi-transparent
        ctx.method_25294(0, 0, field_22789, field_22790, 0xDD040814);

        // Panel
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 14, 0xFF0B1120, 0x3538BDF8, 1);

        // Titre
        ctx.method_25300(field_22793,
            "§6✉ §f§l" + tr("INVITER UN MEMBRE", "INVITE A MEMBER"),
            field_22789 / 2, y + 12, 0xFFFFFFFF);

        // Nom communauté
        String sub = "[" + community.tag + "] " + community.name;
        ctx.method_25300(field_22793, "§7" + sub, field_22789 / 2, y + 24, 0xFF94A3B8);

        // Label champ
        ctx.method_51433(field_22793,
            "§7" + tr("Saisissez le pseudo du joueur à inviter :", "Enter username to invite:"),
            x + 18, y + 52, 0xFF94A3B8, false);

        // Statut
        if (!status.isBlank()) {
            // Any error, progress or success message replaces the expiry hint on the same line.
            ctx.method_25300(field_22793, status, field_22789 / 2, y + h - 50, 0xFFFFFFFF);
        } else {
            ctx.method_25300(field_22793,
                "§8" + tr("⏱ L'invitation expire automatiquement après 24 heures.",
                          "⏱ Invitation automatically expires after 24 hours."),
                field_22789 / 2, y + h - 50, 0xFF64748B);
        }

        super.method_25394(ctx, mx, my, delta); // widgets
    }

    // ── Action ───────────────────────────────────────────────────────────────
    private void submit() {
        // Ignores clicks while a request is pending, so one name cannot be sent twice in a row.
        if (working) return;
        String target = playerField != null ? playerField.method_1882().trim() : "";
        if (target.isBlank()) {
            status = "§c" + tr("Saisissez un pseudo valide.", "Enter a valid username.");
            return;
        }
        working = true;
        status  = "§e" + tr("Envoi sécurisé…", "Secured submission…");

        // The callback may run off the client thread, so state is changed only inside execute; if
        // no client is present, nothing is updated.
        CommunityManager.get().getApi().inviteMember(community.id, target)
            .whenComplete((r, err) -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    working = false;
                    if (err != null) {
                        // The failure's message is shown unchanged, in red.
                        status = "§c" + err.getMessage();
                    } else {
                        status = "§a" + tr("✔ Invitation envoyée à ", "✔ Invitation sent to ") + target + ".";
                        // Only a successful send clears the field, so a failed name stays in place
                        // for another try.
                        if (playerField != null) playerField.method_1852("");
                    }
                });
            });
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }

    // The overlay is drawn in method_25394 instead of the default background.
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /**
     * French text comes first, English second.
     */
    private String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }
}
