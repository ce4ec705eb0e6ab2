/*
 * Shows a read-only, scrollable view of one player's public showcase, with two-language text
 * chosen by LanguageUtil. Setup adds the buttons and starts an asynchronous fetch; the callback
 * fills `showcase` or `error` and clears `loading`. Drawing, clicks, wheel and drag all recompute
 * the same `Panel` geometry from the screen size and rebuild the `ShowcasePageLayout` page from
 * `showcase` and the shared `scroll` offset, so hit-testing always matches what was drawn.
 * Clicking a music slot plays or stops a track, and closing the screen stops it.
 */
package net.velneza.social;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ShowcaseScreen extends class_437 {
    /**
     * Colours are ARGB ints with alpha in the top byte, so 0xF2 keeps the backgrounds nearly
     * opaque while the 0x50 border stays faint.
     */
    private static final int C_BG = 0xF2060912;
    private static final int C_BG_ALT = 0xF20C1220;
    private static final int C_BORDER = 0x5038BDF8;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_GOLD = 0xFFFFB830;
    private static final int C_TEXT_PRI = 0xFFFFFFFF;
    private static final int C_TEXT_SEC = 0xFF94A3B8;
    private static final int C_TEXT_MUTED = 0xFF64748B;

    /**
     * Both are trimmed and never null; blank means not given, and fetch and isRequestedSelf then
     * fall back to the local player.
     */
    private final String requestedUuid, requestedUsername;
    private ShowcaseData.Showcase showcase;
    private String error = "";
    private boolean loading = true;
    /**
     * `scroll` is a pixel offset kept between 0 and the page's maxScroll. `playingMusic` holds the
     * id of the track last started from this screen, or "" when none is playing.
     */
    private int scroll; private boolean draggingScrollbar; private String playingMusic = "";

    public ShowcaseScreen(String uuid, String username) {
        super(class_2561.method_43470("Showcase"));
        this.requestedUuid = uuid == null ? "" : uuid.trim();
        this.requestedUsername = username == null ? "" : username.trim();
    }

    public static void openForPlayer(String uuid, String username) {
        ShowcaseNavigation.openDeferred(new ShowcaseScreen(uuid, username));
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Returns the second argument (English) when LanguageUtil reports English, and otherwise the
     * first (French).
     */
    private String tr(String fr, String en) { return en() ? en : fr; }

    @Override protected void method_25426() {
        // Clears any widgets from an earlier setup before adding them again, so the buttons are
        // not duplicated, then refetches the data.
        super.method_25426(); Panel p = panel(); method_37067();
        method_37063(new LeagueButton(p.x + p.w - 28, p.y + 7, 20, 18, class_2561.method_43470("×"), b -> method_25419(), 1));
        // Footer buttons get a fifth of the panel width, kept between 90 and 136: a 390 px panel
        // gives 78, raised to 90, and a 980 px panel gives 196, capped at 136.
        int buttonW = Math.min(136, Math.max(90, p.w / 5));
        // Before the data arrives, the back button uses an empty profile built from the requested
        // uuid and username, so it still works while loading or after an error.
        method_37063(new LeagueButton(p.x + 14, p.footerY, buttonW, 18, class_2561.method_43470(en() ? "← Public profile" : "← Profil public"),
                b -> { ShowcaseData.Profile profile = showcase == null ? ShowcaseData.Profile.empty(requestedUuid, requestedUsername) : showcase.profile(); if (field_22787 != null) field_22787.method_1507(new PublicPlayerProfileScreen(profile.uuid(), profile.username())); }, 2));
        // Only the viewer's own showcase offers the editor button.
        if (isRequestedSelf()) method_37063(new LeagueButton(p.x + p.w - buttonW - 14, p.footerY, buttonW, 18,
                class_2561.method_43470(en() ? "Edit showcase ✎" : "Modifier la vitrine ✎"), b -> { if (field_22787 != null) field_22787.method_1507(new ShowcaseEditorScreen()); }, 0));
        fetch();
    }

    private void fetch() {
        loading = true; error = "";
        // Prefers the uuid, then the username, then the local player's uuid without dashes.
        String player = !requestedUuid.isBlank() ? requestedUuid : !requestedUsername.isBlank() ? requestedUsername : localUuid();
        ShowcaseApi.fetchPublicShowcase(player, response -> {
            loading = false;
            // Clamps the scroll on success because a scroll offset from an earlier load may exceed
            // the new page's height.
            if (ShowcaseApi.success(response)) { showcase = ShowcaseData.parse(response, requestedUuid, requestedUsername); clampScroll(); }
            else { showcase = null; error = translatedError(ShowcaseApi.error(response)); }
        });
    }

    /**
     * Draws the frame and header in every state, then adds either a centred loading or error
     * message or the full content.
     */
    @Override public void method_25394(class_332 ctx, int mx, int my, float dt) {
        LeagueUI.scrim(ctx, field_22789, field_22790); Panel p = panel();
        ModernRenderer.drawRoundedRectWithBorder(ctx, p.x, p.y, p.w, p.h, 10, C_BG, C_BORDER, 1);
        ModernRenderer.drawVerticalGradient(ctx, p.x + 1, p.y + 1, p.w - 2, 34, 9, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(p.x + 1, p.y + 35, p.x + p.w - 1, p.y + 36, 0x4038BDF8);

        String owner = showcase == null ? requestedUsername : showcase.profile().username();
        String subtitle = owner == null || owner.isBlank() ? "" : "● " + owner;
        ctx.method_25303(field_22793, "✦ " + tr("VITRINE PUBLIQUE", "PUBLIC SHOWCASE"), p.x + 14, p.y + 8, C_TEXT_PRI);
        if (!subtitle.isEmpty()) ctx.method_51433(field_22793, subtitle, p.x + 14, p.y + 21, C_ACCENT, false);

        // The loading and error paths still call the base render before returning, so the close
        // and back buttons stay visible and clickable.
        if (loading) { ctx.method_25300(field_22793, en() ? "Loading showcase…" : "Chargement de la vitrine…", field_22789 / 2, field_22790 / 2, C_TEXT_SEC); super.method_25394(ctx, mx, my, dt); return; }
        if (showcase == null) { ctx.method_25300(field_22793, error, field_22789 / 2, field_22790 / 2, 0xFFEF4444); super.method_25394(ctx, mx, my, dt); return; }

        renderIdentity(ctx, p); renderAnchors(ctx, p, mx, my);
        // The page is built once per frame and shared by the page, scrollbar and tooltip drawing,
        // so all three use the same clamped scroll.
        ShowcasePageLayout.Page page = page(p); renderPage(ctx, p, page, mx, my); renderScrollbar(ctx, p, page); renderFooterSummary(ctx, p);
        // The tooltip is drawn after the base render so it appears on top of the buttons.
        super.method_25394(ctx, mx, my, dt); renderTooltip(ctx, p, page, mx, my);
    }

    private void renderIdentity(class_332 ctx, Panel p) {
        ShowcaseData.Profile profile = showcase.profile();
        String gradeName = en() ? profile.gradeNameEn() : profile.gradeNameFr();
        // A tier of zero or less shows only the grade name; otherwise the roman numeral comes
        // first, as in "II • name".
        String grade = profile.gradeTier() <= 0 ? gradeName : profile.gradeRoman() + " • " + gradeName;
        ctx.method_51433(field_22793, "§l" + profile.username(), p.contentX, p.identityY, C_TEXT_PRI, false);
        int right = p.contentX + p.contentW;
        String level = (en() ? "Level " : "Niveau ") + profile.globalLevel();
        // Right-aligns the level by measuring its text width and subtracting it from the content's
        // right edge.
        ctx.method_51433(field_22793, level, right - field_22793.method_1727(level), p.identityY, C_TEXT_SEC, false);
        ctx.method_51433(field_22793, (en() ? "Grade " : "Palier ") + grade, p.contentX, p.identityY + 12, C_GOLD, false);
    }

    private void renderAnchors(class_332 ctx, Panel p, int mx, int my) {
        // The width splits the content row evenly after the 4 px gaps, with a floor of 25. With
        // five sections and contentW 358, (358 − 16) / 5 = 68, which is under 74, so the labels
        // collapse to icons.
        int count = ShowcaseData.SECTIONS.size(), gap = 4, w = Math.max(25, (p.contentW - gap * (count - 1)) / count); boolean compact = w < 74;
        for (int i = 0; i < count; i++) { String section = ShowcaseData.SECTIONS.get(i); int x = p.contentX + i * (w + gap); boolean hover = ShowcaseUi.inside(mx, my, x, p.anchorY, w, 21);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, p.anchorY, w, 21, 5, hover ? 0xFF1E2D44 : 0x15101A28, hover ? C_ACCENT : 0x3038BDF8, 1);
            String label = compact ? ShowcaseUi.sectionIcon(section) : ShowcaseUi.sectionIcon(section) + " " + ShowcaseUi.sectionName(section, en());
            // Sections with no unlocked capacity get muted text so they read as unavailable.
            int color = showcase.capacity(section) > 0 ? (hover ? C_TEXT_PRI : 0xFFCBD5E1) : C_TEXT_MUTED;
            ctx.method_25300(field_22793, field_22793.method_27523(label, w - 8), x + w / 2, p.anchorY + 7, color); }
    }

    private void renderPage(class_332 ctx, Panel p, ShowcasePageLayout.Page page, int mx, int my) {
        // Clips drawing to the viewport until the matching call at the end, so slots partly
        // scrolled out are cut off cleanly.
        ctx.method_44379(p.contentX, p.viewportY, p.contentX + p.contentW, p.viewportBottom);
        for (ShowcasePageLayout.Section section : page.sections()) {
            // Skips sections that lie entirely above or below the viewport.
            if (section.y() + section.h() < p.viewportY || section.y() > p.viewportBottom) continue;
            ModernRenderer.drawRoundedRectWithBorder(ctx, section.x(), section.y(), section.w(), 18, 4, 0xF0101928, 0x4038BDF8, 1); ctx.method_25294(section.x(), section.y(), section.x() + 3, section.y() + 18, C_ACCENT);
            String title = ShowcaseUi.sectionIcon(section.id()) + "  " + ShowcaseUi.sectionName(section.id(), en());
            String count = showcase.slots(section.id()).size() + "/" + showcase.capacity(section.id()) + "  •  " + (en() ? "max " : "max ") + showcase.maximumCapacity(section.id());
            // The count is drawn only if the header leaves room for it plus 54 px; the title is
            // then trimmed to the remaining width, never below 8 px.
            int countW = field_22793.method_1727(count); boolean showCount = section.w() >= countW + 54; int titleW = Math.max(8, section.w() - 14 - (showCount ? countW + 8 : 0));
            ctx.method_51433(field_22793, "§l" + field_22793.method_27523(title, titleW), section.x() + 8, section.y() + 5, C_TEXT_PRI, false); if (showCount) ctx.method_51433(field_22793, count, section.x() + section.w() - countW - 6, section.y() + 5, C_TEXT_SEC, false);
            for (ShowcasePageLayout.SlotRect r : section.slots()) { if (r.y() + r.h() < p.viewportY || r.y() > p.viewportBottom) continue; boolean hover = ShowcaseUi.inside(mx, my, r.x(), r.y(), r.w(), r.h());
                // Locked slots draw their unlock tier and skip the slot lookup.
                if (!r.unlocked()) { if (r.shape() == ShowcasePageLayout.Shape.ROUND) ShowcaseUi.renderRoundLocked(ctx, field_22793, r.x(), r.y(), r.w(), r.index(), r.unlockTier(), hover); else ShowcaseUi.renderLocked(ctx, field_22793, r.x(), r.y(), r.w(), r.h(), r.index(), r.unlockTier(), hover, en()); continue; }
                ShowcaseData.Slot slot = showcase.slot(r.section(), r.index());
                if (r.shape() == ShowcasePageLayout.Shape.ROUND) { if (slot == null) ShowcaseUi.renderRoundEmpty(ctx, field_22793, r.x(), r.y(), r.w(), r.index(), hover, false); else ShowcaseUi.renderRoundSlot(ctx, field_22793, slot, r.x(), r.y(), r.w(), hover, en()); }
                else { if (slot == null) ShowcaseUi.renderEmpty(ctx, field_22793, r.x(), r.y(), r.w(), r.h(), r.index(), hover, false, en()); else ShowcaseUi.renderSlot(ctx, field_22793, slot, r.x(), r.y(), r.w(), r.h(), hover, en()); } } }
        ctx.method_44380();
    }

    /**
     * Locked total = sum of maximum capacities − sum of unlocked capacities, floored at 0. Filled
     * counts every slot in the showcase.
     */
    private void renderFooterSummary(class_332 ctx, Panel p) { int filled = showcase.slots().size(); int unlocked = ShowcaseData.SECTIONS.stream().mapToInt(showcase::capacity).sum(); int max = ShowcaseData.SECTIONS.stream().mapToInt(showcase::maximumCapacity).sum();
        String s = (en() ? "Featured " : "Présentés ") + filled + "/" + unlocked + "  •  🔒 " + Math.max(0, max - unlocked); ctx.method_25300(field_22793, s, p.x + p.w / 2, p.footerY + 6, C_TEXT_MUTED); }

    private void renderScrollbar(class_332 ctx, Panel p, ShowcasePageLayout.Page page) {
        // The thumb length is proportional to the visible share of the content, with a minimum of
        // 16 px. With a 163 px viewport and 400 px of content: 163 × 163 / 400 = 66.
        if (page.maxScroll() <= 0) return; int x = p.contentX + p.contentW + 4, height = p.viewportBottom - p.viewportY; int thumb = Math.max(16, height * height / Math.max(height, page.contentHeight()));
        // The thumb moves over the track minus its own length, so at scroll = maxScroll it touches
        // the bottom. No bar is drawn when nothing scrolls.
        int y = p.viewportY + (height - thumb) * scroll / page.maxScroll(); ctx.method_25294(x, p.viewportY, x + 3, p.viewportBottom, 0xFF1A2637); ctx.method_25294(x, y, x + 3, y + thumb, draggingScrollbar ? 0xFF7DD3FC : C_ACCENT);
    }

    private void renderTooltip(class_332 ctx, Panel p, ShowcasePageLayout.Page page, int mx, int my) {
        // Ignores the mouse outside the viewport's height, because slots clipped there still exist
        // in the layout.
        if (my < p.viewportY || my > p.viewportBottom) return; ShowcasePageLayout.SlotRect rect = page.slotAt(mx, my); if (rect == null) return;
        if (!rect.unlocked()) { ctx.method_51434(field_22793, ShowcaseUi.lockedTooltip(rect.unlockTier(), en()), mx, my); return; }
        ShowcaseData.Slot slot = showcase.slot(rect.section(), rect.index());
        if (slot != null) ctx.method_51434(field_22793, ShowcaseUi.tooltip(rect.section(), slot.referenceId(), slot.value(), en()), mx, my);
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        // Click priority is section anchors, then the scrollbar, then slots. Each handled case
        // returns true so the base class does not also process the click.
        if (showcase != null && button == 0) { Panel p = panel(); int count = ShowcaseData.SECTIONS.size(), gap = 4, w = Math.max(25, (p.contentW - gap * (count - 1)) / count);
            // Jumps to the section's layout offset, capped at maxScroll so that the last sections
            // cannot scroll past the end.
            for (int i = 0; i < count; i++) if (ShowcaseUi.inside(mx, my, p.contentX + i * (w + gap), p.anchorY, w, 21)) { scroll = Math.min(page(p).maxScroll(), ShowcasePageLayout.anchorOffset(showcase, ShowcaseData.SECTIONS.get(i), p.contentW)); return true; }
            ShowcasePageLayout.Page page = page(p); if (overScrollbar(p, page, mx, my)) { draggingScrollbar = true; updateScrollFromMouse(p, page, my); return true; }
            // Clicks on locked or empty slots are consumed without any action.
            if (my >= p.viewportY && my <= p.viewportBottom) { ShowcasePageLayout.SlotRect rect = page.slotAt(mx, my); if (rect != null) { if (!rect.unlocked()) return true; ShowcaseData.Slot slot = showcase.slot(rect.section(), rect.index()); if (slot == null) return true;
                if ("battle_music".equals(rect.section())) toggleMusic(slot.referenceId()); else ShowcaseUi.openPreview(this, showcase, slot, en()); return true; } }
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Clicking the playing track again stops it; any other id starts at half volume and replaces
     * the recorded id.
     */
    private void toggleMusic(String id) { if (id == null || id.isBlank()) return; if (id.equals(playingMusic)) { SoundManager.stopActions(); playingMusic = ""; } else { SoundManager.playById(id, 0.5F, "ONE_SHOT", 0, 0); playingMusic = id; } }

    @Override public boolean method_25401(double mx, double my, double hx, double vy) {
        // The wheel area spans the content width plus 8 px, so scrolling over the scrollbar also
        // works.
        Panel p = panel(); if (showcase == null || !ShowcaseUi.inside(mx, my, p.contentX, p.viewportY, p.contentW + 8, p.viewportBottom - p.viewportY)) return super.method_25401(mx, my, hx, vy);
        // Each wheel notch moves 34 px regardless of its magnitude; a positive vy scrolls up. The
        // result is clamped to 0…maxScroll.
        ShowcasePageLayout.Page page = page(p); scroll = Math.max(0, Math.min(page.maxScroll(), scroll - (int) Math.signum(vy) * 34)); return true;
    }

    @Override public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (draggingScrollbar && showcase != null) { Panel p = panel(); updateScrollFromMouse(p, page(p), my); return true; }
        return super.method_25403(mx, my, button, dx, dy);
    }

    /**
     * Any release ends a scrollbar drag, even when the click began elsewhere.
     */
    @Override public boolean method_25406(double mx, double my, int button) { draggingScrollbar = false; return super.method_25406(mx, my, button); }
    private boolean overScrollbar(Panel p, ShowcasePageLayout.Page page, double mx, double my) { return page.maxScroll() > 0 && ShowcaseUi.inside(mx, my, p.contentX + p.contentW + 1, p.viewportY, 8, p.viewportBottom - p.viewportY); }
    /**
     * Maps the mouse position so that the thumb centre follows the cursor. With height 163 and
     * thumb 66, a cursor 33 px below viewportY gives ratio 0, so scroll is 0. A cursor 33 px above
     * viewportBottom gives ratio 97 / 97 = 1, so scroll is maxScroll.
     */
    private void updateScrollFromMouse(Panel p, ShowcasePageLayout.Page page, double my) { int height = p.viewportBottom - p.viewportY, thumb = Math.max(16, height * height / Math.max(height, page.contentHeight())); double ratio = (my - p.viewportY - thumb / 2.0) / Math.max(1, height - thumb); scroll = (int) Math.round(Math.max(0, Math.min(1, ratio)) * page.maxScroll()); }
    // Rebuilds the layout once more when the current scroll exceeds the new maximum.
    private ShowcasePageLayout.Page page(Panel p) { ShowcasePageLayout.Page page = ShowcasePageLayout.build(showcase, p.contentX, p.viewportY, p.contentW, p.viewportBottom - p.viewportY, scroll); if (scroll > page.maxScroll()) { scroll = page.maxScroll(); page = ShowcasePageLayout.build(showcase, p.contentX, p.viewportY, p.contentW, p.viewportBottom - p.viewportY, scroll); } return page; }
    /**
     * Builds a page at scroll 0 only to read its maxScroll; with no showcase, the scroll resets to
     * 0.
     */
    private void clampScroll() { if (showcase == null) { scroll = 0; return; } Panel p = panel(); scroll = Math.max(0, Math.min(scroll, ShowcasePageLayout.build(showcase, p.contentX, p.viewportY, p.contentW, p.viewportBottom - p.viewportY, 0).maxScroll())); }
    private Panel panel() {
        int w = Math.max(300, Math.min(980, field_22789 - 10)), h = Math.max(250, Math.min(620, field_22790 - 8)); w = Math.min(w, Math.max(1, field_22789 - 4)); h = Math.min(h, Math.max(1, field_22790 - 4));
        int x = (field_22789 - w) / 2, y = (field_22790 - h) / 2; int identityY = y + 42, anchorY = y + 68, viewportY = y + 94, footerY = y + h - 27, viewportBottom = Math.max(viewportY + 20, footerY - 8); return new Panel(x, y, w, h, x + 14, Math.max(80, w - 32), identityY, anchorY, viewportY, viewportBottom, footerY);
    }
    /**
     * With no requested player, the screen counts as the viewer's own. Otherwise, it matches the
     * uuid without dashes and ignoring case, or the username ignoring case.
     */
    private boolean isRequestedSelf() { if (field_22787 == null || field_22787.field_1724 == null) return false; if (requestedUuid.isBlank() && requestedUsername.isBlank()) return true; return requestedUuid.replace("-", "").equalsIgnoreCase(localUuid().replace("-", "")) || requestedUsername.equalsIgnoreCase(field_22787.field_1724.method_5477().getString()); }
    private String localUuid() { return field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_5845().replace("-", "") : ""; }
    /**
     * Two not-found codes share one message; any other code gets the generic failure text.
     */
    private String translatedError(String code) { return switch (code) { case "showcase_not_found", "player_not_found" -> en() ? "Player showcase not found." : "Vitrine du joueur introuvable."; case "showcase_private" -> en() ? "This showcase is private." : "Cette vitrine est privée."; default -> en() ? "Unable to load this showcase." : "Impossible de charger cette vitrine."; }; }
    /**
     * Stops sounds only if a track was started from this screen.
     */
    @Override public void method_25419() { if (!playingMusic.isBlank()) SoundManager.stopActions(); super.method_25419(); }
    /**
     * Left empty because the render method paints its own scrim and panel.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { }
    @Override public boolean method_25421() { return false; }
    private record Panel(int x, int y, int w, int h, int contentX, int contentW, int identityY, int anchorY, int viewportY, int viewportBottom, int footerY) { }
}
