/*
 * Shows another player's public profile inside a centered tablet frame, built from two separate
 * requests: one for the profile and one for the showcase. The callbacks store their results in
 * fields, and each draw call rebuilds the whole page from whatever has arrived so far. Setup
 * registers a community listener and starts both requests once; method_25432 removes the listener.
 * Drawing stacks cards from top to bottom, and each render helper returns its height so the next
 * card starts below it. The total height then sets maxScroll, which the wheel and scrollbar
 * handlers use together with the community button bounds recorded during the last draw.
 */
package net.velneza.social;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueTabletFrame;
import net.velneza.client.gui.LeagueUI;
import net.velneza.community.CommunityManager;
import net.velneza.community.gui.CommunityBannerRenderer;
import net.velneza.community.gui.CommunityHubScreen;
import net.velneza.dressing.gui.TrainerSpritePreviewScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_8685;

public final class PublicPlayerProfileScreen extends class_437 {
    private final String requestedUuid;
    private final String requestedUsername;
    /**
     * Stays null until a request succeeds. It is filled from the profile response, or from the
     * showcase response's embedded profile if it is still null when that response arrives.
     */
    private ShowcaseData.Profile profile;
    private ShowcaseData.Showcase showcase;
    /**
     * Both loading flags are cleared by their callback whether the request succeeded or not, so
     * the draw code can tell "still waiting" from "failed".
     */
    private boolean profileLoading = true;
    private boolean showcaseLoading = true;
    /**
     * Setup can run more than once, so this flag keeps the two requests from being sent again.
     */
    private boolean fetchStarted;
    /**
     * Only the failed profile request sets this text. It is drawn in red only when loading has
     * ended and no profile was obtained from either response.
     */
    private String error = "";
    /**
     * Scroll offset in pixels from the top of the content. The draw code clamps it to
     * 0..maxScroll, and maxScroll is only known after a full draw, so it is 0 before the first
     * draw.
     */
    private int scroll;
    private int maxScroll;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top edge to the pointer when the drag began, so the thumb stays
     * under the pointer while it moves.
     */
    private int scrollbarGrabOffset;
    /**
     * Cleared at the start of every content draw and set by renderTeam; the tooltip is drawn from
     * it afterwards.
     */
    private ShowcaseData.Slot hoveredPokemon;
    /**
     * Bounds of the community "View" button, rewritten by renderCommunity on every draw. They are
     * zeroed when no community is shown, and the click handler also checks present() itself.
     */
    private int communityButtonX;
    private int communityButtonY;
    private int communityButtonW;
    private int communityButtonH;
    /**
     * Keeps the listener add in setup and the remove in method_25432 paired, so the listener is
     * never added twice or removed when it is absent.
     */
    private boolean communityListenerRegistered;
    /**
     * Reacts only when the shown profile has a present community whose id equals the update's
     * communityId and field_22787 is set. The refetch is queued through execute rather than run
     * inside the listener.
     */
    private final Consumer<CommunityManager.PublicProfileUpdate> communityProfileListener = update -> {
        if (profile == null || profile.community() == null || !profile.community().present()
                || !update.communityId().equals(profile.community().id()) || this.field_22787 == null) return;
        this.field_22787.execute(this::refreshPublicProfile);
    };

    /**
     * Null names become "" and both names are trimmed, so later isBlank checks never see null.
     */
    public PublicPlayerProfileScreen(String uuid, String username) {
        super(class_2561.method_43470("Public player profile"));
        requestedUuid = uuid == null ? "" : uuid.trim();
        requestedUsername = username == null ? "" : username.trim();
    }

    /**
     * Hands a new instance to ShowcaseNavigation.openDeferred instead of switching screens
     * directly.
     */
    public static void open(String uuid, String username) {
        ShowcaseNavigation.openDeferred(new PublicPlayerProfileScreen(uuid, username));
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        if (!communityListenerRegistered) {
            CommunityManager.get().addPublicProfileListener(communityProfileListener);
            communityListenerRegistered = true;
        }
        Frame frame = frame();
        // Close button, 18 by 18, placed 27 px in from the frame's right edge; it calls
        // method_25419.
        method_37063(new LeagueButton(frame.x + frame.w - 27, frame.y + 7, 18, 18,
                class_2561.method_43470("×"), b -> method_25419(), 1));
        // Width is a third of the frame, clamped to 112..160. For example, frame.w 600 gives 200,
        // reduced to 160; frame.w 300 gives 100, raised to 112.
        int w = Math.max(112, Math.min(160, frame.w / 3));
        method_37063(new LeagueButton(frame.x + frame.w - w - 14, frame.y + frame.h - 27, w, 18,
                class_2561.method_43470(en() ? "Open showcase" : "Ouvrir la vitrine"),
                b -> {
                    // Uses the loaded profile's identity once it is available, so the showcase
                    // opens for the resolved player rather than the raw request.
                    String uuid = profile == null ? requestedUuid : profile.uuid();
                    String username = profile == null ? requestedUsername : profile.username();
                    field_22787.method_1507(new ShowcaseScreen(uuid, username));
                }, 0));
        if (!fetchStarted) {
            fetchStarted = true;
            fetch();
        }
    }

    private void fetch() {
        // The uuid is preferred and the username is the fallback. If both are blank, a blank
        // string is sent.
        String player = !requestedUuid.isBlank() ? requestedUuid : requestedUsername;
        ShowcaseApi.fetchPublicProfile(player, response -> {
            profileLoading = false;
            if (ShowcaseApi.success(response)) {
                profile = ShowcaseData.parseProfileResponse(response, requestedUuid, requestedUsername);
            } else {
                error = en() ? "Public profile unavailable." : "Profil public indisponible.";
            }
        });
        // A failed showcase request sets no error. A successful one can still supply the profile
        // if the profile request has not filled it, which lets the page render after a failed
        // profile request.
        ShowcaseApi.fetchPublicShowcase(player, response -> {
            showcaseLoading = false;
            if (ShowcaseApi.success(response)) {
                showcase = ShowcaseData.parse(response, requestedUuid, requestedUsername);
                if (profile == null) profile = showcase.profile();
            }
        });
    }


    /**
     * Only a successful response replaces the profile; a failure keeps the old one on screen. The
     * assignment is queued through execute.
     */
    private void refreshPublicProfile() {
        String player = !requestedUuid.isBlank() ? requestedUuid : requestedUsername;
        ShowcaseApi.fetchPublicProfile(player, response -> {
            if (!ShowcaseApi.success(response) || this.field_22787 == null) return;
            this.field_22787.execute(() -> profile = ShowcaseData.parseProfileResponse(response, requestedUuid, requestedUsername));
        });
    }

    @Override
    public void method_25432() {
        // Removes the listener before the superclass teardown, so community updates no longer
        // trigger refetches for this screen.
        if (communityListenerRegistered) {
            CommunityManager.get().removePublicProfileListener(communityProfileListener);
            communityListenerRegistered = false;
        }
        super.method_25432();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, field_22789, field_22790);
        Frame frame = frame();
        String inner = profile == null ? requestedUsername : profile.username();
        // The subtitle is "● name" when a name is known, otherwise empty.
        LeagueTabletFrame.render(ctx, field_22793, frame.x, frame.y, frame.w, frame.h,
                en() ? "PUBLIC PROFILE" : "PROFIL PUBLIC", inner == null || inner.isBlank() ? "" : "● " + inner);

        // Still waiting with nothing to show: draw the loading text, let the superclass draw run,
        // and skip all cards.
        if (profileLoading && profile == null) {
            ctx.method_25300(field_22793,
                    en() ? "Loading profile…" : "Chargement du profil…", field_22789 / 2, field_22790 / 2, 0xFF94A3B8);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }
        // Loading has ended and neither response produced a profile, so the error text is drawn
        // instead of the cards.
        if (profile == null) {
            ctx.method_25300(field_22793, error, field_22789 / 2, field_22790 / 2, 0xFFEF4444);
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }

        // Clamped before drawing because maxScroll comes from the previous frame, and the content
        // may have shrunk since then.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        hoveredPokemon = null;
        // The content rectangle's corners passed here and the matching method_44380 call after the
        // last card bracket all card drawing.
        ctx.method_44379(frame.contentX, frame.contentY, frame.contentX + frame.contentW,
                frame.contentY + frame.contentH);
        // The cards are laid out from the scrolled top. Each helper returns its own height, and
        // the gap is added after it.
        int y = frame.contentY - scroll;
        int gap = 7;
        y += renderIdentity(ctx, frame.contentX, y, frame.contentW) + gap;
        y += renderCommunity(ctx, frame.contentX, y, frame.contentW) + gap;

        // Progression and stats sit side by side only when the content is at least 560 px wide.
        // For example, at 600 the left width is (600-7)/2 = 296 and the right is 600-296-7 = 297;
        // the row takes the taller of the two heights.
        boolean twoColumns = frame.contentW >= 560;
        if (twoColumns) {
            int columnGap = 7;
            int leftW = (frame.contentW - columnGap) / 2;
            int rightW = frame.contentW - leftW - columnGap;
            int left = renderProgression(ctx, frame.contentX, y, leftW);
            int right = renderStats(ctx, frame.contentX + leftW + columnGap, y, rightW);
            y += Math.max(left, right) + gap;
        } else {
            y += renderProgression(ctx, frame.contentX, y, frame.contentW) + gap;
            y += renderStats(ctx, frame.contentX, y, frame.contentW) + gap;
        }

        y += renderExpertise(ctx, frame.contentX, y, frame.contentW) + gap;
        y += renderAbout(ctx, frame.contentX, y, frame.contentW) + gap;
        y += renderShowcaseSummary(ctx, frame.contentX, y, frame.contentW) + gap;
        // The last card gets a 6 px bottom margin instead of the 7 px gap.
        y += renderTeam(ctx, frame.contentX, y, frame.contentW, mouseX, mouseY) + 6;

        ctx.method_44380();
        // Undoing the starting offset gives the unscrolled height of all cards. For example, 700
        // px of cards in a 398 px content area gives a maxScroll of 302.
        int contentHeight = y - (frame.contentY - scroll);
        maxScroll = Math.max(0, contentHeight - frame.contentH);
        // Clamped again with the fresh maxScroll, so the scrollbar below is drawn from a valid
        // offset.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        renderScrollbar(ctx, frame);
        super.method_25394(ctx, mouseX, mouseY, delta);
        // hoveredPokemon is set from each cell's own rectangle, and that rectangle can be scrolled
        // outside the visible area, so the pointer must also be inside the content area for the
        // tooltip to show.
        if (hoveredPokemon != null && ShowcaseUi.inside(mouseX, mouseY,
                frame.contentX, frame.contentY, frame.contentW, frame.contentH)) {
            ctx.method_51434(field_22793, ShowcaseUi.tooltip("pokemon", hoveredPokemon.referenceId(),
                    hoveredPokemon.value(), en()), mouseX, mouseY);
        }
    }

    private int renderIdentity(class_332 ctx, int x, int y, int w) {
        // Narrow cards (under 390) get a taller 104 px card. The sprite is shown only on wide
        // cards and only when the sprite exists.
        boolean stacked = w < 390;
        int h = stacked ? 104 : 92;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        // Both card heights give min(50, 64) or min(50, 76), so the head is 50 px in either
        // layout.
        int head = Math.min(50, h - 28);
        int headX = x + 11;
        int headY = y + 11;
        drawPlayerHead(ctx, headX, headY, head);
        boolean sprite = w >= 390 && !profile.trainerSprite().isBlank()
                && TrainerSpritePreviewScreen.hasSprite(profile.trainerSprite());
        // On the 92 px wide-layout card the sprite is min(68, 82) = 68 px, and the text column
        // stops 8 px before it.
        int spriteW = sprite ? Math.min(68, h - 10) : 0;
        int spriteX = x + w - spriteW - 8;
        int textX = headX + head + 11;
        int textR = sprite ? spriteX - 8 : x + w - 11;
        // The text width never drops below 48 px, even when the head and sprite leave less room.
        int textW = Math.max(48, textR - textX);
        ctx.method_51433(field_22793,
                "§l" + field_22793.method_27523(profile.username(), textW), textX, y + 11, -1, false);
        // A tier of zero or less shows only the grade name; otherwise the roman numeral comes
        // first, as in "II • name".
        String grade = profile.gradeTier() <= 0
                ? (en() ? profile.gradeNameEn() : profile.gradeNameFr())
                : profile.gradeRoman() + " • " + (en() ? profile.gradeNameEn() : profile.gradeNameFr());
        ctx.method_51433(field_22793, field_22793.method_27523(
                (en() ? "Grade " : "Palier ") + grade, textW), textX, y + 27, 0xFFFFB830, false);
        String title = profile.title().name(en());
        if (!title.isBlank()) {
            ctx.method_51433(field_22793,
                    field_22793.method_27523("✦ " + title, textW),
                    textX, y + 43, 0xFFD166FF, false);
        }
        ShowcaseData.Progression progression = profile.progression();
        int barX = x + 11;
        int barW = w - 22;
        int barY = y + h - 18;
        // A requirement of zero or less fills the bar, which also avoids dividing by zero.
        // Otherwise the ratio is capped at 1. For example, 750/1000 on a 300 px bar fills 225 px.
        double ratio = progression.xpRequired() <= 0 ? 1d
                : Math.min(1d, (double) progression.xpCurrent() / progression.xpRequired());
        ctx.method_25294(barX, barY, barX + barW, barY + 5, 0xFF142235);
        ctx.method_25294(barX, barY, barX + (int) Math.round(barW * ratio), barY + 5, 0xFF38BDF8);
        String xp = (en() ? "Level " : "Niveau ") + progression.level()
                + "  •  " + format(progression.xpCurrent()) + "/"
                + format(progression.xpRequired()) + " XP";
        ctx.method_51433(field_22793, field_22793.method_27523(xp, barW), barX, barY - 11, 0xFF94A3B8, false);
        if (sprite) {
            // The square sprite is centered vertically: (92-68)/2 puts it 12 px below the card
            // top. The full 80 by 80 texture is scaled into it.
            ctx.method_25293(TrainerSpritePreviewScreen.texture(profile.trainerSprite()),
                    spriteX, y + (h - spriteW) / 2, spriteW, spriteW, 0f, 0f, 80, 80, 80, 80);
        }
        return h;
    }

    private int renderProgression(class_332 ctx, int x, int y, int w) {
        // Fixed 104 px height holding four key/value rows 16 px apart.
        int h = 104;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        ctx.method_51433(field_22793, "§l" + (en() ? "PROGRESSION" : "PROGRESSION"),
                x + 10, y + 9, -1, false);
        ShowcaseData.Progression p = profile.progression();
        drawKeyValue(ctx, x + 10, y + 29, w - 20, en() ? "Global level" : "Niveau global",
                Integer.toString(p.level()));
        drawKeyValue(ctx, x + 10, y + 45, w - 20, en() ? "Lifetime XP" : "XP total",
                format(p.xpTotal()));
        drawKeyValue(ctx, x + 10, y + 61, w - 20, en() ? "Login streak" : "Série de connexion",
                p.streakDays() + (en() ? " day(s)" : " jour(s)"));
        drawKeyValue(ctx, x + 10, y + 77, w - 20, en() ? "Current XP" : "XP actuel",
                format(p.xpCurrent()) + " / " + format(p.xpRequired()));
        return h;
    }

    private int renderCommunity(class_332 ctx, int x, int y, int w) {
        ShowcaseData.PublicCommunity c = profile.community();
        // Bounds are cleared first so that a missing community leaves no stale clickable area from
        // an earlier frame.
        communityButtonH = 0; communityButtonW = 0; communityButtonY = 0; communityButtonX = 0;
        if (c == null || !c.present()) {
            int h = 45;
            LeagueUI.card(ctx, x, y, w, h, false, 1f);
            ctx.method_51433(field_22793, "§l" +
                    (en() ? "ACTIVE COMMUNITY" : "COMMUNAUTÉ ACTIVE"), x + 10, y + 9, -1, false);
            ctx.method_51433(field_22793, en() ? "No active community"
                    : "Aucune communauté active", x + 10, y + 27, 0xFF64748B, false);
            return h;
        }
        int h = 84;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        CommunityBannerRenderer.draw(ctx, c.bannerData(), x + 10, y + 10, 42, c.accent());
        // The text column starts after the 42 px banner and ends 82 px from the right edge, which
        // leaves room for the 62 px button and its 10 px margin.
        int textX = x + 62;
        int textR = x + w - 82;
        int textW = Math.max(60, textR - textX);
        boolean hasTag = c.tag() != null && !c.tag().isBlank();
        // The tag is measured bold, with its brackets and trailing space, and the name gets the
        // remaining width, at least 20 px.
        int tagWidth = hasTag ? field_22793.method_1727("§l[" + c.tag().trim() + "] ") : 0;
        int nameWidth = Math.max(20, textW - tagWidth);
        String visibleName = c.name();
        // Measure and trim with the bold prefix so the width matches the bold rendering.
        if (field_22793.method_1727("§l" + visibleName) > nameWidth) {
            visibleName = field_22793.method_27523("§l" + visibleName, Math.max(20, nameWidth));
            // The bold prefix is removed again because bold is applied through the style below;
            // keeping the code would add it to the visible text twice.
            if (visibleName.startsWith("§l")) visibleName = visibleName.substring(2);
        }
        // The line is built from parts: the optional tag in bold accent color, then the name in
        // bold white.
        class_5250 tag = class_2561.method_43473();
        if (hasTag) {
            tag.method_10852(class_2561.method_43470("[" + c.tag().trim() + "] ")
                    .method_27694(style -> style.method_10982(true).method_36139(c.accent())));
        }
        tag.method_10852(class_2561.method_43470(visibleName)
                .method_27694(style -> style.method_10982(true).method_36139(-1)));
        ctx.method_51439(field_22793, tag, textX, y + 10, -1, false);
        String meta = (en() ? "Lv. " : "Nv. ") + c.level() + "  •  " + c.membersCount()
                + (en() ? " members" : " membres") + (c.rank() > 0 ? "  •  #" + c.rank() : "");
        ctx.method_51433(field_22793, field_22793.method_27523(meta, textW),
                textX, y + 27, 0xFF94A3B8, false);
        // The XP target is raised to at least 1 to avoid dividing by zero, and the fill is capped
        // at 1. For example, xp 300 with xpToNext 0 becomes 300/1, drawn as a full bar.
        long toNext = Math.max(1L, c.xpToNext());
        int barW = Math.max(40, textW);
        int barY = y + 43;
        ctx.method_25294(textX, barY, textX + barW, barY + 4, 0xFF142235);
        ctx.method_25294(textX, barY, textX + (int) Math.round(barW * Math.min(1d, (double) c.xp() / toNext)),
                barY + 4, c.accent());
        if (!c.description().isBlank()) {
            ctx.method_51433(field_22793, field_22793.method_27523(c.description(), w - 20),
                    x + 10, y + 62, 0xFF64748B, false);
        }
        // The button bounds are recorded here for the click handler, then drawn as a small card
        // with a centered accent-colored label.
        communityButtonW = 62; communityButtonH = 20;
        communityButtonX = x + w - communityButtonW - 10; communityButtonY = y + 25;
        LeagueUI.card(ctx, communityButtonX, communityButtonY, communityButtonW, communityButtonH, false, 1f);
        ctx.method_25300(field_22793, en() ? "View" : "Voir",
                communityButtonX + communityButtonW / 2, communityButtonY + 6, c.accent());
        return h;
    }


    private int renderStats(class_332 ctx, int x, int y, int w) {
        ShowcaseData.PublicStats s = profile.stats();
        String[][] rows = {
                {en() ? "Pokédex" : "Pokédex", format(s.pokedexCount())},
                {en() ? "Badges" : "Badges", format(s.badgesCount())},
                {en() ? "Council" : "Conseil", format(s.conseilCount())},
                {en() ? "Battles" : "Combats", format(s.battlesTotal())},
                {en() ? "Wins" : "Victoires", format(s.battlesWon())},
                {en() ? "Win rate" : "Taux de victoire", decimal(s.winrate()) + "%"},
                {en() ? "Current streak" : "Série actuelle", format(s.currentWinStreak())},
                {en() ? "Best streak" : "Meilleure série", format(s.bestWinStreak())}
        };
        // Two columns from 300 px. Eight rows make ceil(8/2) = 4 lines, so the height is max(104,
        // 37+64) = 104; in one column it is 37+128 = 165.
        int columns = w >= 300 ? 2 : 1;
        int cellW = (w - 20) / columns;
        int rowsCount = (rows.length + columns - 1) / columns;
        int h = Math.max(104, 37 + rowsCount * 16);
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        ctx.method_51433(field_22793, "§l" +
                (en() ? "PUBLIC STATS" : "STATS PUBLIQUES"), x + 10, y + 9, -1, false);
        for (int i = 0; i < rows.length; i++) {
            int col = i % columns;
            int row = i / columns;
            // 7 px are taken off each cell so adjacent columns don't run together.
            drawKeyValue(ctx, x + 10 + col * cellW, y + 29 + row * 16, cellW - 7,
                    rows[i][0], rows[i][1]);
        }
        return h;
    }

    private int renderExpertise(class_332 ctx, int x, int y, int w) {
        List<ShowcaseData.Expertise> list = profile.expertise();
        int columns = w >= 560 ? 2 : 1;
        // At least one row is reserved so the empty message fits: an empty list gives 31+40 = 71
        // px.
        int rows = Math.max(1, (list.size() + columns - 1) / columns);
        int h = 31 + rows * 40;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        ctx.method_51433(field_22793, "§l" + (en() ? "EXPERTISE" : "EXPERTISES"),
                x + 10, y + 9, -1, false);
        if (list.isEmpty()) {
            ctx.method_25300(field_22793,
                    en() ? "No public expertise" : "Aucune expertise publique",
                    x + w / 2, y + 39, 0xFF64748B);
            return h;
        }
        int gap = 7;
        // For example, w 600 with two columns gives (600-20-7)/2 = 286 px per cell.
        int cellW = (w - 20 - gap * (columns - 1)) / columns;
        for (int i = 0; i < list.size(); i++) {
            ShowcaseData.Expertise e = list.get(i);
            int col = i % columns;
            int row = i / columns;
            int cx = x + 10 + col * (cellW + gap);
            int cy = y + 28 + row * 40;
            String name = expertiseName(e.domain());
            String prestige = e.prestigeCount() > 0 ? "  ✦" + e.prestigeCount() : "";
            String title = name + "  •  " + (en() ? "Lv. " : "Nv. ") + e.level() + prestige;
            ctx.method_51433(field_22793, field_22793.method_27523(title, cellW),
                    cx, cy, -1, false);
            int barY = cy + 14;
            ctx.method_25294(cx, barY, cx + cellW, barY + 4, 0xFF142235);
            // The bar clamps the percentage to 0..100, while the text label shows the raw value.
            int filled = (int) Math.round(cellW * Math.max(0.0, Math.min(100.0, e.xpPercent())) / 100d);
            ctx.method_25294(cx, barY, cx + filled, barY + 4, 0xFF38BDF8);
            String percent = decimal(e.xpPercent()) + "%";
            ctx.method_51433(field_22793, percent,
                    cx + cellW - field_22793.method_1727(percent), cy, 0xFF94A3B8, false);
            String amount = format(e.xpCurrent()) + "/" + format(e.xpRequired())
                    + " XP  •  " + (en() ? "total " : "total ") + format(e.xpTotal());
            ctx.method_51433(field_22793, field_22793.method_27523(amount, cellW),
                    cx, cy + 22, 0xFF64748B, false);
        }
        return h;
    }

    private int renderAbout(class_332 ctx, int x, int y, int w) {
        List<Detail> details = aboutDetails();
        int textW = Math.max(40, w - 20);
        int h = 31;
        for (Detail detail : details) {
            // Must match the drawing loop below: 13 px for the label, 10 px per wrapped line (at
            // least one), and 4 px after each entry.
            h += 13 + Math.max(1, field_22793.method_1728(class_2561.method_43470(detail.value), textW).size()) * 10 + 4;
        }
        // With no details, 34 px are added for the placeholder, giving a 65 px card.
        if (details.isEmpty()) h += 34;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        ctx.method_51433(field_22793, "§l" + (en() ? "ABOUT" : "À PROPOS"),
                x + 10, y + 9, -1, false);
        if (details.isEmpty()) {
            ctx.method_25300(field_22793,
                    en() ? "No public biography" : "Aucune biographie publique",
                    x + w / 2, y + 39, 0xFF64748B);
            return h;
        }
        int dy = y + 28;
        for (Detail detail : details) {
            ctx.method_51433(field_22793, "§b" + detail.label,
                    x + 10, dy, 0xFF7DD3FC, false);
            dy += 13;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(detail.value), textW)) {
                ctx.method_51430(field_22793, line, x + 10, dy, 0xFF94A3B8, false);
                dy += 10;
            }
            dy += 4;
        }
        return h;
    }

    private int renderShowcaseSummary(class_332 ctx, int x, int y, int w) {
        // Three, two or one columns by width, with rows as the ceiling of the section count. The
        // height is fixed before checking the loading state, so the card keeps the same size in
        // all three states.
        int columns = w >= 560 ? 3 : w >= 310 ? 2 : 1;
        int rows = (ShowcaseData.SECTIONS.size() + columns - 1) / columns;
        int h = 33 + rows * 20;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        ctx.method_51433(field_22793, "§l" + (en() ? "SHOWCASE" : "VITRINE"),
                x + 10, y + 9, -1, false);
        if (showcaseLoading && showcase == null) {
            ctx.method_25300(field_22793, en() ? "Loading…" : "Chargement…",
                    x + w / 2, y + h / 2, 0xFF94A3B8);
            return h;
        }
        if (showcase == null) {
            LeagueUI.emptyState(ctx, field_22793, x, y + 20, w, h - 20,
                    en() ? "No public showcase" : "Aucune vitrine publique", 1f);
            return h;
        }
        int gap = 6;
        int cellW = (w - 20 - gap * (columns - 1)) / columns;
        for (int i = 0; i < ShowcaseData.SECTIONS.size(); i++) {
            String section = ShowcaseData.SECTIONS.get(i);
            int col = i % columns;
            int row = i / columns;
            int cx = x + 10 + col * (cellW + gap);
            int cy = y + 29 + row * 20;
            // Shows "slots/capacity". The label is trimmed to leave room for the right-aligned
            // count plus 6 px, and it is dimmed when capacity is zero.
            String count = showcase.slots(section).size() + "/" + showcase.capacity(section);
            String label = ShowcaseUi.sectionIcon(section) + " "
                    + ShowcaseUi.sectionName(section, en());
            label = field_22793.method_27523(label, Math.max(10, cellW - field_22793.method_1727(count) - 6));
            ctx.method_51433(field_22793, label, cx, cy,
                    showcase.capacity(section) > 0 ? -1 : 0xFF64748B, false);
            ctx.method_51433(field_22793, count,
                    cx + cellW - field_22793.method_1727(count), cy, 0xFF94A3B8, false);
        }
        return h;
    }

    private int renderTeam(class_332 ctx, int x, int y, int w, int mouseX, int mouseY) {
        List<ShowcaseData.Slot> pokemon = featuredPokemon();
        int columns = w >= 600 ? 3 : w >= 350 ? 2 : 1;
        // An empty list still reserves one row for the placeholder. Rows are 52 px apart and cells
        // are 46 px tall, which leaves a 6 px gap between them.
        int rows = pokemon.isEmpty() ? 1 : (pokemon.size() + columns - 1) / columns;
        int h = 31 + rows * 52;
        LeagueUI.card(ctx, x, y, w, h, false, 1f);
        ctx.method_51433(field_22793, "§l" +
                (en() ? "FEATURED POKÉMON" : "POKÉMON EN VEDETTE"), x + 10, y + 9, -1, false);
        if (pokemon.isEmpty()) {
            LeagueUI.emptyState(ctx, field_22793, x, y + 20, w, h - 20,
                    showcaseLoading ? (en() ? "Loading…" : "Chargement…")
                            : (en() ? "No featured Pokémon" : "Aucun Pokémon présenté"), 1f);
            return h;
        }
        int gap = 6;
        int cellW = (w - 20 - gap * (columns - 1)) / columns;
        int cellH = 46;
        for (int i = 0; i < pokemon.size(); i++) {
            int cx = x + 10 + (i % columns) * (cellW + gap);
            int cy = y + 27 + (i / columns) * 52;
            ShowcaseData.Slot slot = pokemon.get(i);
            boolean hovered = ShowcaseUi.inside(mouseX, mouseY, cx, cy, cellW, cellH);
            ShowcaseUi.renderSlot(ctx, field_22793, slot, cx, cy, cellW, cellH, hovered, en());
            // Only remembered here; the tooltip is drawn after card drawing ends so it is not cut
            // off at the content edge.
            if (hovered) hoveredPokemon = slot;
        }
        return h;
    }

    private void drawKeyValue(class_332 ctx, int x, int y, int w, String key, String value) {
        // The value may use at most half the width (at least 18 px) and is right-aligned. The key
        // gets what remains minus 6 px.
        String safeValue = field_22793.method_27523(value, Math.max(18, w / 2));
        int valueW = field_22793.method_1727(safeValue);
        String same = field_22793.method_27523(key, Math.max(18, w - valueW - 6));
        ctx.method_51433(field_22793, same, x, y, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, safeValue, x + w - valueW, y, -1, false);
    }

    /**
     * Entries appear in this fixed order, and any with a null or blank value are skipped. The
     * title description is labelled with the title's own name when that name is set.
     */
    private List<Detail> aboutDetails() {
        List<Detail> details = new ArrayList<>();
        ShowcaseData.About about = profile.about();
        addDetail(details, en() ? "League status" : "Statut Ligue", about.leagueStatus());
        addDetail(details, en() ? "Gender" : "Genre", about.gender());
        addDetail(details, en() ? "Biography" : "Biographie", about.biography());
        addDetail(details, en() ? "Highlights" : "Faits marquants", about.highlights());
        addDetail(details, en() ? "Journey" : "Épopée", about.journey());
        String titleName = profile.title().name(en());
        if (!profile.title().description().isBlank()) {
            addDetail(details, titleName.isBlank()
                    ? (en() ? "Title" : "Titre") : titleName, profile.title().description());
        }
        addDetail(details, en() ? "Title rarity" : "Rareté du titre", profile.title().rarity());
        addDetail(details, en() ? "Title source" : "Source du titre", profile.title().source());
        return details;
    }

    private static void addDetail(List<Detail> list, String label, String value) {
        // Values are trimmed before storing, so wrapped text has no leading or trailing spaces.
        if (value != null && !value.isBlank()) list.add(new Detail(label, value.trim()));
    }

    private List<ShowcaseData.Slot> featuredPokemon() {
        if (showcase == null) return List.of();
        // Returns a new list holding the showcase's "pokemon" slots, or an empty list before the
        // showcase loads.
        return new ArrayList<>(showcase.slots("pokemon"));
    }

    private String expertiseName(String raw) {
        // The key is trimmed, lowercased, and has hyphens and spaces turned into underscores, so
        // English and French aliases map to the same label. Unknown values fall to the default,
        // which shows the raw input with only underscores replaced: "Deep_Sea" becomes "Deep Sea".
        return switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_')) {
            case "farmer", "le_farmer" -> en() ? "Farmer" : "Farmer";
            case "collector", "collectionneur" -> en() ? "Collector" : "Collectionneur";
            case "pro_trainer", "dresseur_pro", "trainer" -> en() ? "Pro Trainer" : "Dresseur Pro";
            case "shiny_hunter", "chasseur_shiny", "safari_hunter" -> en() ? "Shiny Hunter" : "Chasseur Shiny";
            case "explorer", "explorateur" -> en() ? "Explorer" : "Explorateur";
            case "challenger" -> "Challenger";
            default -> raw == null || raw.isBlank() ? (en() ? "Unknown" : "Inconnue")
                    : raw.replace('_', ' ');
        };
    }

    private String format(long value) {
        // Negative values show as 0. Digits are grouped with commas, and outside English the
        // commas become spaces: 1234567 gives "1,234,567" or "1 234 567".
        String out = String.format(Locale.ROOT, "%,d", Math.max(0L, value));
        return en() ? out : out.replace(',', ' ');
    }

    private static String decimal(double value) {
        // Rounds to one decimal place and drops ".0" for whole results: 66.66 gives "66.7", and
        // 49.96 rounds to 50.0 and gives "50".
        double rounded = Math.round(value * 10d) / 10d;
        return Math.abs(rounded - Math.rint(rounded)) < 0.001d
                ? Long.toString(Math.round(rounded))
                : String.format(Locale.ROOT, "%.1f", rounded);
    }

    private void drawPlayerHead(class_332 ctx, int x, int y, int size) {
        try {
            // The requested identifiers take priority, and the loaded profile's values fill in
            // blanks.
            String id = requestedUuid.isBlank() ? profile.uuid() : requestedUuid;
            String name = requestedUsername.isBlank() ? profile.username() : requestedUsername;
            class_8685 skin = SocialPlayerSkinResolver.resolve(field_22787, id, name);
            if (skin == null) throw new IllegalStateException("skin unavailable");
            // Standard 64 by 64 skin layout: the 8 by 8 face at (8,8), then its overlay layer at
            // (40,8), each scaled to the head size.
            ctx.method_25293(skin.comp_1626(), x, y, size, size, 8f, 8f, 8, 8, 64, 64);
            ctx.method_25293(skin.comp_1626(), x, y, size, size, 40f, 8f, 8, 8, 64, 64);
        } catch (Throwable ignored) {
            ctx.method_25294(x, y, x + size, y + size, 0xFF64748B);
            String name = requestedUsername.isBlank() ? profile.username() : requestedUsername;
            String letter = name.isBlank() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
            ctx.method_25300(field_22793, letter, x + size / 2, y + size / 2 - 4, -1);
        }
    }

    private void renderScrollbar(class_332 ctx, Frame frame) {
        if (maxScroll <= 0) return;
        int x = frame.contentX + frame.contentW - 3;
        int y = frame.contentY;
        int h = frame.contentH;
        // Thumb size is proportional to the visible share, with a minimum of 18 px. For example,
        // contentH 398 and maxScroll 302 give 398*398/700 = 226 px.
        int thumbH = Math.max(18, h * h / Math.max(h, h + maxScroll));
        int thumbY = y + (int) Math.round((h - thumbH) * ((double) scroll / maxScroll));
        ctx.method_25294(x, y, x + 3, y + h, 0x352A4160);
        ctx.method_25294(x, thumbY, x + 3, thumbY + thumbH,
                draggingScrollbar ? 0xFF7DD3FC : 0xFF38BDF8);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Frame frame = frame();
        // The wheel scrolls 28 px per step and is handled only over the content area when there is
        // something to scroll; a positive amount moves toward the top.
        if (ShowcaseUi.inside(mouseX, mouseY, frame.contentX, frame.contentY, frame.contentW, frame.contentH)
                && maxScroll > 0) {
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(verticalAmount * 28)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        Frame frame = frame();
        // The press must also fall inside the content area, because the button's recorded bounds
        // can lie in a part scrolled out of view.
        if (button == 0 && profile != null && profile.community() != null && profile.community().present()
                && ShowcaseUi.inside(mouseX, mouseY, communityButtonX, communityButtonY, communityButtonW, communityButtonH)
                && ShowcaseUi.inside(mouseX, mouseY, frame.contentX, frame.contentY, frame.contentW, frame.contentH)) {
            field_22787.method_1507(new CommunityHubScreen(this, profile.community().id()));
            return true;
        }
        // The hit zone runs from 8 px left of the content edge to 3 px right of it, wider than the
        // 3 px bar, to make it easier to grab.
        if (button == 0 && maxScroll > 0 && mouseX >= frame.contentX + frame.contentW - 8
                && mouseX <= frame.contentX + frame.contentW + 3
                && mouseY >= frame.contentY && mouseY <= frame.contentY + frame.contentH) {
            int thumbH = Math.max(18, frame.contentH * frame.contentH / Math.max(frame.contentH, frame.contentH + maxScroll));
            int thumbY = frame.contentY + (int) Math.round((frame.contentH - thumbH) * ((double) scroll / maxScroll));
            draggingScrollbar = true;
            scrollbarGrabOffset = (int) mouseY - thumbY;
            // A press off the thumb grabs it at its middle, so the thumb jumps to center on the
            // pointer.
            if (mouseY < thumbY || mouseY > thumbY + thumbH) scrollbarGrabOffset = thumbH / 2;
            updateScrollbar(mouseY, frame, thumbH);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The thumb height is recomputed here in case maxScroll has changed since the drag began.
        if (draggingScrollbar && button == 0) {
            Frame frame = frame();
            int thumbH = Math.max(18, frame.contentH * frame.contentH / Math.max(frame.contentH, frame.contentH + maxScroll));
            updateScrollbar(mouseY, frame, thumbH);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    private void updateScrollbar(double mouseY, Frame frame, int thumbH) {
        // usable is at least 1 to avoid dividing by zero. The thumb's top maps linearly onto
        // 0..maxScroll: for example, usable 172 with top 86 and maxScroll 302 gives scroll 151.
        int usable = Math.max(1, frame.contentH - thumbH);
        int top = Math.max(0, Math.min(usable,
                (int) Math.round(mouseY) - frame.contentY - scrollbarGrabOffset));
        scroll = (int) Math.round(maxScroll * ((double) top / usable));
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25421() {
        return false;
    }

    private Frame frame() {
        // The frame is the window minus margins, clamped to 300..920 by 250..520 and never larger
        // than the window minus 4. A 1000 by 600 window gives 920 by 520 at (40, 40).
        int w = Math.min(Math.max(300, field_22789 - 20), 920);
        int h = Math.min(Math.max(250, field_22790 - 16), 520);
        w = Math.min(w, Math.max(4, field_22789 - 4));
        h = Math.min(h, Math.max(4, field_22790 - 4));
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        // The content is inset 14 px on each side, starts 43 px below the header, and leaves 36 px
        // at the bottom for the showcase button placed 27 px above the frame's bottom edge; it is
        // never less than 30 px tall.
        return new Frame(x, y, w, h, x + 14, y + 43, w - 28, Math.max(30, h - 79));
    }

    /**
     * Recomputed from the current screen size on every call, so layout, hit tests and scrolling
     * follow window resizes.
     */
    private record Frame(int x, int y, int w, int h, int contentX, int contentY,
                         int contentW, int contentH) {}

    private record Detail(String label, String value) {}
}
