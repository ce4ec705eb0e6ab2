/*
 * Shows the Council of Four panel and sends the player's two challenge steps, team registration
 * and the challenge itself. On first initialisation the council data is requested asynchronously,
 * and its callbacks hop back to the client thread before they rewrite the shared lines list. The
 * two action buttons share one busy flag, so only one request is in flight at a time. Each reply
 * writes the status string, and the render method draws that string above the buttons.
 */
package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The Council of Four: its members and sessions from the public Onyx data, and the two steps of
 * the challenge, registering the current Cobblemon team and asking for the challenge.
 */
public final class LeagueCouncilScreen extends class_437 {
    /**
     * Preferred panel size; init and render both clamp it to the window less a 10-pixel margin on
     * each side.
     */
    private static final int PANEL_W = 400, PANEL_H = 230;
    /**
     * Text rows drawn in the panel; loadCouncil rewrites it on the client thread, and init checks
     * it to avoid fetching twice.
     */
    private final List<String> lines = new ArrayList<>();
    private String status = "";
    /**
     * Set before a request and cleared in its callback; while it is true, both action buttons do
     * nothing.
     */
    private boolean busy;

    public LeagueCouncilScreen() {
        super(class_2561.method_43470("Council of Four"));
    }

    @Override
    protected void method_25426() {
        // Clears the earlier widgets first, so a repeated init does not stack a second set of
        // buttons.
        method_37067();
        boolean en = LanguageUtil.isEnglish();
        // Example: a 300-pixel-wide window gives w = min(400, 280) = 280 and x = (300 - 280) / 2 =
        // 10; render repeats this arithmetic so the drawn panel matches the buttons.
        int w = Math.min(PANEL_W, field_22789 - 20), h = Math.min(PANEL_H, field_22790 - 20);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        method_37063(new LeagueButton(x + 14, y + h - 28, 130, 20, class_2561.method_43470(en ? "Register my team" : "Enregistrer mon équipe"), ignored -> registerTeam(), 0));
        method_37063(new LeagueButton(x + 150, y + h - 28, 130, 20, class_2561.method_43470(en ? "Challenge the Council" : "Défier le Conseil"), ignored -> challenge(), 1));
        method_37063(new LeagueButton(x + w - 84, y + h - 28, 70, 20, class_2561.method_43470(en ? "Close" : "Fermer"), ignored -> method_25419(), 2));
        // Loads only while the list is empty, so a repeated init keeps the rows already fetched.
        if (lines.isEmpty()) loadCouncil();
    }

    private void loadCouncil() {
        lines.add(LanguageUtil.isEnglish() ? "Loading…" : "Chargement…");
        // Both callbacks run through the client's execute, so lines is only touched on the client
        // thread while render reads it.
        BackendSync.fetchPublicOnyxAsync(data -> field_22787.execute(() -> {
            boolean en = LanguageUtil.isEnglish();
            lines.clear();
            if (data != null && data.conseil4Members != null) for (BackendSync.C4Member member : data.conseil4Members) {
                // A member who signalled absence shows a red "absent"; otherwise the status is
                // shown in green, or nothing when it is null.
                String state = member.has_signaled_absence ? "§cabsent" : "§a" + (member.status == null ? "" : member.status);
                lines.add("§f" + member.display_name + " §7· " + state);
            }
            if (data != null && data.sessions != null) for (BackendSync.C4Session session : data.sessions) {
                lines.add("§eSession " + session.session_date + " §7" + session.start_time + " – " + session.end_time);
            }
            // Falls back to a message when the data, or both of its lists, are missing or empty.
            if (lines.isEmpty()) lines.add(en ? "No council information yet." : "Aucune information sur le Conseil pour l’instant.");
        }), error -> field_22787.execute(() -> {
            lines.clear();
            lines.add(LanguageUtil.isEnglish() ? "§cCouncil information unavailable" : "§cInformations du Conseil indisponibles");
        }));
    }

    private void registerTeam() {
        if (busy || field_22787 == null || field_22787.field_1724 == null) return;
        // The language is read at click time, so the reply message uses the language that was
        // active when the request was sent.
        boolean en = LanguageUtil.isEnglish();
        String team = LeagueEventScreen.buildPartyJsonForRegistration(field_22787.field_1724, 6).toString();
        busy = true;
        status = en ? "§7Registering your team…" : "§7Enregistrement de l’équipe…";
        BackendSync.registerElite4TeamAsync(playerUuid(), team, ok -> field_22787.execute(() -> {
            busy = false;
            status = ok ? (en ? "§aTeam registered." : "§aÉquipe enregistrée.") : (en ? "§cRegistration refused." : "§cEnregistrement refusé.");
        }));
    }

    private void challenge() {
        if (busy || field_22787 == null || field_22787.field_1724 == null) return;
        boolean en = LanguageUtil.isEnglish();
        busy = true;
        status = en ? "§7Sending your challenge…" : "§7Envoi du défi…";
        BackendSync.challengeElite4Async(playerUuid(), ok -> field_22787.execute(() -> {
            busy = false;
            status = ok ? (en ? "§aChallenge sent to the Council." : "§aDéfi envoyé au Conseil.") : (en ? "§cChallenge refused." : "§cDéfi refusé.");
        }));
    }

    private String playerUuid() {
        // The backend calls take the UUID without dashes and in lower case, e.g. "f3d28cb0-7225-…"
        // becomes "f3d28cb07225…".
        return field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The override below is empty, so the base background is drawn here explicitly, before the
        // panel.
        super.method_25420(ctx, mouseX, mouseY, delta);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(PANEL_W, field_22789 - 20), h = Math.min(PANEL_H, field_22790 - 20);
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D1524);
        ctx.method_25294(x, y, x + w, y + 1, 0xFFFFB830);
        ctx.method_25303(field_22793, en ? "COUNCIL OF FOUR" : "CONSEIL DES QUATRE", x + 14, y + 12, 0xFFE8EDF5);
        // Rows that do not fit are cut off: the default 230-pixel panel gives (230 - 76) / 12 = 12
        // rows.
        int maxLines = Math.max(0, (h - 76) / 12);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) ctx.method_25303(field_22793, lines.get(i), x + 14, y + 32 + i * 12, 0xFF8A9BB8);
        if (!status.isEmpty()) ctx.method_25303(field_22793, status, x + 14, y + h - 42, 0xFFFFFFFF);
        // The base render runs last, so the buttons are drawn over the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Left empty so the base render does not draw the background again over the panel; the render
     * method draws it once, first.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
