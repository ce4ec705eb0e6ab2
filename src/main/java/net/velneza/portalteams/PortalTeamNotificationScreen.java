/*
 * Draws a fixed 450×286 design-space panel, scaled and centred in the window, for editing the
 * shared PortalTeamNotificationSettings: a subscription switch, a sound switch, one access mode,
 * and multi-select activity and tier filters. Each frame recomputes the transform and maps the
 * mouse into design space. The draw helpers both paint and record the hover help text, which the
 * footer prints last. The press handler recomputes the same transform and tests the same literal
 * rectangles, so any layout change must be made in both the draw helpers and method_25402. Every
 * change is written to disk at once through the settings' save.
 */
package net.velneza.portalteams;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;

public final class PortalTeamNotificationScreen extends class_437 {
    /**
     * Size of the design space; every rectangle below is in these units and is scaled by uiScale
     * at draw time.
     */
    private static final int DESIGN_W = 450;
    private static final int DESIGN_H = 286;
    private static final int CARD_BG = 0xf0101726;
    private static final int CARD_BORDER = 0xff1e2d44;
    private static final int CYAN = 0xff38bdf8;
    private static final int GOLD = 0xffffb830;
    private static final int GREEN = 0xff10b981;
    private static final int RED = 0xffef4444;
    private static final int TEXT = 0xffffffff;
    private static final int MUTED = 0xff8a9bb8;

    /**
     * Screen that method_25419 switches back to when this one closes.
     */
    private final class_437 parent;
    /**
     * Transform from design space to window pixels, refreshed by updateTransform before each frame
     * and each click; uiLeft and uiTop are the window position of design point (0,0).
     */
    private float uiScale = 1f;
    private float uiLeft;
    private float uiTop;
    /**
     * Help for whatever the pointer is over: cleared each frame, set by the draw helpers (the last
     * hovered element wins) and printed by drawFooter.
     */
    private String hoveredHelp = "";

    public PortalTeamNotificationScreen(class_437 parent) {
        super(class_2561.method_43470(PortalTeamsI18n.tr("Notifications Portal Team", "Portal Team Notifications")));
        this.parent = parent;
    }

    /**
     * Overridden with an empty body; the backdrop comes from the translucent full-window fill at
     * the start of method_25394 instead.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xaa060b14);
        updateTransform();
        // Inverse of the translate and scale below, so hit tests compare against design-space
        // rectangles; e.g. with uiLeft 8 and uiScale 0.5, a mouse x of 108 becomes 200.
        double localX = (mouseX - uiLeft) / uiScale;
        double localY = (mouseY - uiTop) / uiScale;
        // Reset before the sections run so stale help does not linger after the pointer leaves an
        // element.
        hoveredHelp = "";

        // All section drawing happens inside this pushed matrix, and it is popped before the
        // superclass call so that call draws in window pixels.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(uiLeft, uiTop, 0);
        ctx.method_51448().method_22905(uiScale, uiScale, 1f);

        drawPanel(ctx);
        drawHeader(ctx, localX, localY);
        drawMasterSettings(ctx, localX, localY);
        drawAccessFilters(ctx, localX, localY);
        drawActivityFilters(ctx, localX, localY);
        drawTierFilters(ctx, localX, localY);
        // Must run last: it prints hoveredHelp, which the earlier sections fill in.
        drawFooter(ctx, localX, localY);

        ctx.method_51448().method_22909();
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawPanel(class_332 ctx) {
        LeagueUI.panel(ctx, 0, 0, DESIGN_W, DESIGN_H, 28, 1f);
    }

    private void drawHeader(class_332 ctx, double mx, double my) {
        ctx.method_25303(field_22793,
                "§6✦ §f§l" + PortalTeamsI18n.tr("PORTAL TEAM — CENTRE DE NOTIFICATIONS", "PORTAL TEAM — NOTIFICATION CENTER") + " §6✦",
                14, 9, GOLD);
        // Close box at (422,6), 20×18; method_25402 tests the same rectangle first.
        boolean closeHover = hit(mx, my, 422, 6, 20, 18);
        ModernRenderer.drawRoundedRectWithBorder(ctx, 422, 6, 20, 18, 4,
                closeHover ? 0xff991b1b : 0xff14243a, closeHover ? RED : 0xff1e3a5f, 1);
        ctx.method_25300(field_22793, "✕", 432, 10, closeHover ? TEXT : 0xff94a3b8);
        if (closeHover) hoveredHelp = PortalTeamsI18n.tr("Fermer ce menu", "Close this menu");
    }

    /**
     * Reads the singleton every frame, so a click shows on the next frame with no cached copy to
     * refresh. The ON/OFF and sound buttons use the rectangles (276,43,68,24) and (350,43,82,24)
     * that method_25402 toggles.
     */
    private void drawMasterSettings(class_332 ctx, double mx, double my) {
        PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
        card(ctx, 12, 35, 426, 42, settings.enabled ? GREEN : MUTED);
        ctx.method_25303(field_22793, "§e✦ " + PortalTeamsI18n.tr("ABONNEMENT DE CETTE CONNEXION", "SUBSCRIPTION FOR THIS CONNECTION"), 22, 41, TEXT);
        // Nested push so the subtitle is drawn at 78% size at (22,55) without affecting later
        // elements; the pop must match it.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(22f, 55f, 0f);
        ctx.method_51448().method_22905(.78f, .78f, 1f);
        ctx.method_51433(field_22793, PortalTeamsI18n.tr("Réinitialisé sur OFF à chaque connexion au serveur.", "Automatically reset to OFF on every server connection."), 0, 0, MUTED, false);
        ctx.method_51448().method_22909();

        boolean enabledHover = hit(mx, my, 276, 43, 68, 24);
        int enBg = settings.enabled ? (enabledHover ? 0xff047857 : 0xff059669) : (enabledHover ? 0xff1a263b : 0xff121a2a);
        int enBorder = settings.enabled ? (enabledHover ? 0xff34d399 : GREEN) : (enabledHover ? 0xff2f405e : 0xff24344d);
        ModernRenderer.drawRoundedRectWithBorder(ctx, 276, 43, 68, 24, 5, enBg, enBorder, 1);
        ctx.method_25300(field_22793, settings.enabled ? "✓ ON" : "OFF", 310, 51, settings.enabled ? TEXT : 0xff64748b);
        if (enabledHover) hoveredHelp = PortalTeamsI18n.tr("Active ou coupe toutes les alertes de création de groupe.", "Enable or disable every new-group alert.");

        boolean soundHover = hit(mx, my, 350, 43, 82, 24);
        int sndBg = settings.sound ? (soundHover ? 0xff0369a1 : 0xff0284c7) : (soundHover ? 0xff1a263b : 0xff121a2a);
        int sndBorder = settings.sound ? (soundHover ? 0xff7dd3fc : CYAN) : (soundHover ? 0xff2f405e : 0xff24344d);
        ModernRenderer.drawRoundedRectWithBorder(ctx, 350, 43, 82, 24, 5, sndBg, sndBorder, 1);
        String soundLabel = (settings.sound ? "🔔 " : "🔕 ") + PortalTeamsI18n.tr("SON ", "SOUND ") + (settings.sound ? "ON" : "OFF");
        ctx.method_25300(field_22793, soundLabel, 391, 51, settings.sound ? TEXT : 0xff64748b);
        if (soundHover) hoveredHelp = PortalTeamsI18n.tr("Joue un son lors d'une annonce correspondant aux filtres.", "Play a chime when a listing matches the filters.");
    }

    /**
     * Single choice: a pill is active only when its key equals settings.access, so an unknown
     * stored value shows no pill selected. Pills sit at x = 188 + i·78 (188, 266, 344), each 74
     * wide.
     */
    private void drawAccessFilters(class_332 ctx, double mx, double my) {
        PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
        card(ctx, 12, 83, 426, 46, CYAN);
        ctx.method_25303(field_22793, "§b✦ " + PortalTeamsI18n.tr("MODE D'ACCÈS", "ACCESS MODE"), 22, 91, TEXT);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(22f, 107f, 0f);
        ctx.method_51448().method_22905(.78f, .78f, 1f);
        ctx.method_51433(field_22793, PortalTeamsI18n.tr("Choix unique", "Single choice"), 0, 0, MUTED, false);
        ctx.method_51448().method_22909();

        String[] values = {"all", "open", "request"};
        // Labels come from one pipe-separated string in either language and must keep the same
        // order and count as values, or labels[i] is misaligned or out of range.
        String[] labels = PortalTeamsI18n.tr("Tous|Ouverts|Sur demande", "All|Open|Request-only").split("\\|");
        for (int i = 0; i < values.length; i++) {
            int x = 188 + i * 78;
            boolean active = values[i].equals(settings.access);
            boolean hovered = hit(mx, my, x, 92, 74, 26);
            drawPill(ctx, x, 92, 74, 26, labels[i], active, hovered, CYAN);
            if (hovered) hoveredHelp = switch (values[i]) {
                case "open" -> PortalTeamsI18n.tr("Seulement les groupes rejoignables directement.", "Only directly joinable groups.");
                case "request" -> PortalTeamsI18n.tr("Seulement les groupes nécessitant une demande.", "Only groups requiring a join request.");
                default -> PortalTeamsI18n.tr("Tous les modes d'accès.", "Every access mode.");
            };
        }
    }

    /**
     * Pills run left to right with a 5-unit gap: x = 22, 85, 174, 247, 336 for the widths below,
     * ending at 420.
     */
    private void drawActivityFilters(class_332 ctx, double mx, double my) {
        PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
        card(ctx, 12, 135, 426, 54, GOLD);
        ctx.method_25303(field_22793, "§6✦ " + PortalTeamsI18n.tr("TYPES D'ACTIVITÉ — MULTISÉLECTION", "ACTIVITY TYPES — MULTI-SELECT"), 22, 142, TEXT);
        String[] values = {"all", "dungeon", "raid", "hideout", "portal_farm"};
        String[] labels = PortalTeamsI18n.tr("Tout|⚔ Donjon|🔥 Raid|🛡 Repaire|🌀 Portail", "All|⚔ Dungeon|🔥 Raid|🛡 Hideout|🌀 Portal").split("\\|");
        int[] widths = {58, 84, 68, 84, 84};
        int x = 22;
        for (int i = 0; i < values.length; i++) {
            // The first pill is active when the set is empty, because matches treats an empty set
            // as accepting every activity; the other keys must equal the normalized values
            // toggleActivity stores.
            boolean active = i == 0 ? settings.activities.isEmpty() : settings.activities.contains(values[i]);
            boolean hovered = hit(mx, my, x, 157, widths[i], 22);
            drawPill(ctx, x, 157, widths[i], 22, labels[i], active, hovered, GOLD);
            if (hovered) hoveredHelp = i == 0
                    ? PortalTeamsI18n.tr("Efface la sélection : toutes les activités seront acceptées.", "Clear the selection: every activity will be accepted.")
                    : PortalTeamsI18n.tr("Cliquez pour ajouter ou retirer ce type.", "Click to add or remove this type.");
            x += widths[i] + 5;
        }
    }

    /**
     * Same layout scheme as activities: x = 22, 85, 138, 191, 244, 297. "ALL" is active when the
     * tier set is empty; the others compare with the uppercase keys toggleTier stores.
     */
    private void drawTierFilters(class_332 ctx, double mx, double my) {
        PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
        card(ctx, 12, 195, 426, 50, GREEN);
        ctx.method_25303(field_22793, "§a✦ " + PortalTeamsI18n.tr("TIERS — MULTISÉLECTION", "TIERS — MULTI-SELECT"), 22, 202, TEXT);
        String[] values = {"ALL", "T1", "T2", "T3", "T4", "T5"};
        int[] widths = {58, 48, 48, 48, 48, 48};
        int x = 22;
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            boolean all = "ALL".equals(value);
            boolean active = all ? settings.tiers.isEmpty() : settings.tiers.contains(value);
            boolean hovered = hit(mx, my, x, 216, widths[i], 22);
            String label = all ? PortalTeamsI18n.tr("Tout", "All") : value;
            drawPill(ctx, x, 216, widths[i], 22, label, active, hovered, GREEN);
            if (hovered) hoveredHelp = all
                    ? PortalTeamsI18n.tr("Efface la sélection : tous les tiers seront acceptés.", "Clear the selection: every tier will be accepted.")
                    : PortalTeamsI18n.tr("Cliquez pour ajouter ou retirer le tier " + value + ".", "Click to add or remove tier " + value + ".");
            x += widths[i] + 5;
        }
    }

    private void drawFooter(class_332 ctx, double mx, double my) {
        boolean resetHover = hit(mx, my, 12, 250, 130, 24);
        LeagueUI.drawLeagueButton(ctx, field_22793, 12, 250, 130, 24,
                "↺ " + PortalTeamsI18n.tr("Réinitialiser", "Reset filters"), resetHover, true, 2, 1f);
        if (resetHover) hoveredHelp = PortalTeamsI18n.tr("Réactive tous les types/tiers sans activer l'abonnement.", "Accept every type/tier without enabling the subscription.");
        // Help starts at x 150 and is clipped to 290 units, so it ends by 440 inside the 450-wide
        // panel.
        if (!hoveredHelp.isEmpty()) {
            ctx.method_25303(field_22793, "§bℹ §7" + trim(hoveredHelp, 290), 150, 258, MUTED);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons go straight to the superclass.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        // Recomputed here too because the window may have been resized since the last frame.
        updateTransform();
        double mx = (mouseX - uiLeft) / uiScale;
        double my = (mouseY - uiTop) / uiScale;
        PortalTeamNotificationSettings settings = PortalTeamNotificationSettings.get();
        // Checks run in drawing order and the first hit returns true, so an overlap would resolve
        // to the earlier rectangle.
        if (hit(mx, my, 422, 6, 20, 18)) {
            click();
            method_25419();
            return true;
        }
        if (hit(mx, my, 276, 43, 68, 24)) {
            settings.enabled = !settings.enabled;
            settings.save();
            click();
            return true;
        }
        if (hit(mx, my, 350, 43, 82, 24)) {
            settings.sound = !settings.sound;
            settings.save();
            click();
            return true;
        }
        String[] access = {"all", "open", "request"};
        for (int i = 0; i < access.length; i++) {
            if (hit(mx, my, 188 + i * 78, 92, 74, 26)) {
                settings.access = access[i];
                settings.save();
                click();
                return true;
            }
        }
        String[] activities = {"all", "dungeon", "raid", "hideout", "portal_farm"};
        int[] activityWidths = {58, 84, 68, 84, 84};
        int x = 22;
        for (int i = 0; i < activities.length; i++) {
            if (hit(mx, my, x, 157, activityWidths[i], 22)) {
                if (i == 0) {
                    // Clearing needs its own save; toggleActivity saves by itself.
                    settings.activities.clear();
                    settings.save();
                } else {
                    settings.toggleActivity(activities[i]);
                }
                click();
                return true;
            }
            x += activityWidths[i] + 5;
        }
        String[] tiers = {"ALL", "T1", "T2", "T3", "T4", "T5"};
        int[] tierWidths = {58, 48, 48, 48, 48, 48};
        x = 22;
        for (int i = 0; i < tiers.length; i++) {
            if (hit(mx, my, x, 216, tierWidths[i], 22)) {
                if ("ALL".equals(tiers[i])) {
                    settings.tiers.clear();
                    settings.save();
                } else {
                    settings.toggleTier(tiers[i]);
                }
                click();
                return true;
            }
            x += tierWidths[i] + 5;
        }
        if (hit(mx, my, 12, 250, 130, 24)) {
            // Clears access, activity, tier and ignored-listing filters but leaves enabled and
            // sound as they are.
            settings.resetFilters();
            click();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Fits the design area into the window with an 8-pixel margin per side, never above scale 1
     * and never below 0.55, then centres it. For 320×240: 304/450 ≈ 0.676 and 224/286 ≈ 0.783, so
     * scale is 0.676, uiLeft = (320 − 304)/2 = 8 and uiTop ≈ (240 − 193.2)/2 ≈ 23.4. At the 0.55
     * floor the panel can exceed the window and the offsets go negative.
     */
    private void updateTransform() {
        uiScale = Math.min(1f, Math.min((field_22789 - 16f) / DESIGN_W, (field_22790 - 16f) / DESIGN_H));
        uiScale = Math.max(0.55f, uiScale);
        uiLeft = (field_22789 - DESIGN_W * uiScale) / 2f;
        uiTop = (field_22790 - DESIGN_H * uiScale) / 2f;
    }

    private void card(class_332 ctx, int x, int y, int w, int h, int accent) {
        // Card body first, then a 3-unit accent strip drawn over its left edge.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, CARD_BG, CARD_BORDER, 1);
        ModernRenderer.drawRoundedRect(ctx, x, y, 3, h, 2, accent);
    }

    /**
     * Every section uses the same blue fill for a selected pill; only the selected border takes
     * accentColor.
     */
    private void drawPill(class_332 ctx, int x, int y, int w, int h, String label, boolean selected, boolean hovered, int accentColor) {
        int bg = selected ? (hovered ? 0xff0369a1 : 0xff0284c7) : (hovered ? 0xff1a263b : 0xff121a2a);
        int border = selected ? (hovered ? 0xff7dd3fc : accentColor) : (hovered ? 0xff2f405e : 0xff24344d);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, bg, border, 1);
        // Selected labels get a "✓ " prefix unless they already start with a check or one of the
        // activity icons, so icon labels keep their icon instead.
        String rendered = selected && !label.startsWith("✓") && !label.startsWith("⚔") && !label.startsWith("🔥")
                && !label.startsWith("🛡") && !label.startsWith("🌀") ? "✓ " + label : label;
        int color = selected ? TEXT : (hovered ? 0xffe2e8f0 : 0xff94a3b8);
        // Centres the text horizontally and vertically assuming 8-unit glyphs: a 26-high pill puts
        // it at y + 9, a 22-high one at y + 7.
        ctx.method_25300(field_22793, rendered, x + w / 2, y + (h - 8) / 2, color);
    }

    private boolean hit(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle: right and bottom edges are excluded, so touching rectangles never
        // both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Returns the text unchanged if it fits; otherwise drops one char at a time from the end until
     * the text plus "…" fits, leaving just "…" if nothing does.
     */
    private String trim(String value, int maxWidth) {
        if (field_22793.method_1727(value) <= maxWidth) return value;
        String suffix = "…";
        String current = value;
        while (!current.isEmpty() && field_22793.method_1727(current + suffix) > maxWidth) {
            current = current.substring(0, current.length() - 1);
        }
        return current + suffix;
    }

    private void click() {
        // Plays the feedback sound only when the static client accessor returns a non-null
        // instance.
        class_310 mc = class_310.method_1551();
        if (mc != null) {
            mc.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public void method_25419() {
        // Switches back to parent; nothing happens when field_22787 is null.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
