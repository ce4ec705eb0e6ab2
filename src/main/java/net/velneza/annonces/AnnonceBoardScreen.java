/*
 * Shows one announcement board as a centered panel: a paged 3×3 grid of post cards, a detail view
 * for one selected post, and a footer with paging, an optional backend shortcut and a post button.
 * All data access goes through the AnnonceBoardBackend: fetchPage fills the annonces list for
 * currentPage, fetchCanPost and the page response decide whether posting is offered, and delete
 * and recordView act on single posts. A non-null selectedAnnonce switches the screen from grid
 * mode to detail mode; the paging buttons, key presses and clicks all branch on it, stepping
 * between posts of the loaded page in detail mode and between pages otherwise. Drawing and click
 * handling compute the same coordinates independently, so a layout change must be made in both
 * places.
 */
package net.velneza.annonces;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Generic board screen. Everything board-specific (feed, posting, moderation,
 * footer shortcut) is delegated to an {@link AnnonceBoardBackend}.
 *
 * Opened two ways:
 *   - open(mc, board)             → admin backend, no parent
 *   - with a {@code parent}       → returns to that screen on close.
 */
public class AnnonceBoardScreen extends class_437 {

    /**
     * Screen shown again on close; null when built through the one-argument constructor or open,
     * in which case closing falls back to the superclass behavior.
     */
    private final class_437 parent;
    private final AnnonceBoard board;
    private final AnnonceBoardBackend backend;
    /**
     * Posts of the current page only, in response order; cleared at the start of every load and
     * refilled by the fetchPage callback, so it stays empty while loading or after an error.
     */
    private final List<Annonce> annonces = new ArrayList<>();

    /**
     * 1-based page number; the page field of a response can overwrite it. totalPages is at least 1
     * once a response has been handled.
     */
    private int currentPage = 1;
    private int totalPages  = 1;
    private int totalCount  = 0;
    private boolean loading = true;
    private String loadError = "";
    /**
     * Incremented by every loadAnnonces call; each callback compares it with the value captured at
     * request time and drops its result when a newer request was made since.
     */
    private int loadGeneration = 0;

    /**
     * Index into annonces of the post in detail view, -1 when none; navigate moves it. It is
     * selectedAnnonce being non-null, not this index, that puts the screen in detail mode.
     */
    private int selectedIndex = -1;
    private Annonce selectedAnnonce = null;
    /**
     * Pixel offset of the detail text. maxScroll is recomputed on each detail render from the
     * laid-out text height and is read by the scroll handler.
     */
    private int scrollAmount = 0;
    private int maxScroll    = 0;

    /**
     * Last answer of fetchCanPost, false until it arrives. loadAnnonces reads it so that a
     * response without can_post does not hide a button the permission check has allowed.
     */
    private boolean canPost = false;

    /** Transient status line (e.g. errors) shown in place of the board description. */
    private String statusMessage = "";
    /**
     * Time in milliseconds until which statusMessage replaces the description; showStatus sets it
     * to the current time plus STATUS_MS.
     */
    private long statusUntil = 0L;
    private static final long STATUS_MS = 5000L;

    /**
     * Panel rectangle, recomputed in each init from the screen size.
     */
    private int panelX, panelY, panelW, panelH;

    private static final int PANEL_W    = 426;
    private static final int PANEL_H    = 284;
    private static final int COLS       = 3;
    /**
     * Requested page size and number of grid cells. With COLS of 3 this gives three rows, and both
     * drawing and click tests stop at this count.
     */
    private static final int PAGE_SIZE  = 9;

    // 3×3 grid geometry.
    private static final int GRID_CARD_W = 128, GRID_CARD_H = 62;
    /**
     * Three 128-wide cards with two 8-pixel gaps span 400 pixels, which equals panelW - 26, the
     * inner width used by the list and detail boxes.
     */
    private static final int GRID_GAP_X = 8, GRID_GAP_Y = 6;

    // Footer shortcut button.
    private static final int SHORTCUT_X = 163, SHORTCUT_W = 140;

    /**
     * Widgets registered in init. btnPost.field_22764 is read throughout as the flag for whether
     * posting is offered. The footer and the click handler draw and hit-test the same rectangles
     * themselves.
     */
    private class_4185 btnPrev, btnNext, btnPost, btnClose;

    /**
     * Returns the English text when LanguageUtil reports English, otherwise the French text.
     */
    private static String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }

    /**
     * Uses the admin backend and no parent.
     */
    public AnnonceBoardScreen(AnnonceBoard board) {
        this(null, board, AnnonceBoardBackend.admin());
    }

    public AnnonceBoardScreen(class_437 parent, AnnonceBoard board, AnnonceBoardBackend backend) {
        // The board's display name becomes the screen title.
        super(class_2561.method_43470(board.displayName()));
        this.parent = parent;
        this.board = board;
        this.backend = backend;
    }

    /**
     * Shows a new admin-backed screen for the board through the given client, with no parent to
     * return to.
     */
    public static void open(class_310 mc, AnnonceBoard board) {
        mc.method_1507(new AnnonceBoardScreen(board));
    }

    @Override
    protected void method_25426() {
        // Centers the fixed 426×284 panel; for example, an 854×480 screen gives panelX 214 and
        // panelY 98. Footer controls sit 24 pixels above the panel bottom, at fy.
        panelX = (field_22789 - PANEL_W) / 2;
        panelY = (field_22790 - PANEL_H) / 2;
        panelW = PANEL_W; panelH = PANEL_H;

        int fy = panelY + PANEL_H - 24;

        // In detail mode this steps to the previous post of the loaded page; otherwise it loads
        // the previous page when there is one. The click and key handlers repeat the same branch.
        btnPrev = class_4185.method_46430(class_2561.method_43470("◀"), b -> {
            if (selectedAnnonce != null) navigate(-1);
            else if (currentPage > 1) { currentPage--; loadAnnonces(); }
        }).method_46434(panelX + 13, fy, 26, 18).method_46431();
        method_37063(btnPrev);

        btnNext = class_4185.method_46430(class_2561.method_43470("▶"), b -> {
            if (selectedAnnonce != null) navigate(1);
            else if (currentPage < totalPages) { currentPage++; loadAnnonces(); }
        }).method_46434(panelX + 127, fy, 26, 18).method_46431();
        method_37063(btnNext);

        // Right-aligned 13 pixels inside the panel edge: 100 wide, starting at panelX + 313.
        btnPost = class_4185.method_46430(class_2561.method_43470(tr("✎ Poster", "✎ Post")),
                b -> openPostScreen(null))
            .method_46434(panelX + panelW - 13 - 100, fy, 100, 18).method_46431();
        method_37063(btnPost);

        btnClose = class_4185.method_46430(class_2561.method_43470("✕"), b -> method_25419())
            .method_46434(panelX + panelW - 22, panelY + 6, 16, 16).method_46431();
        method_37063(btnClose);

        // Fast fallback until the backend's real permission check lands.
        btnPost.field_22764 = board.postPermission() == AnnonceBoard.PostPermission.ALL;

        // Both requests are asynchronous and their callbacks may arrive in either order. Both
        // write the post button's visibility, as does the fallback line above.
        loadAnnonces();
        refreshPermissions();
    }

    private void openPostScreen(Annonce editing) {
        class_310.method_1551().method_1507(new AnnoncePostScreen(board, backend, this, editing));
    }

    private void refreshPermissions() {
        // Stores the answer for later page loads and shows or hides the post button immediately.
        backend.fetchCanPost(board.id(), allowed -> {
            canPost = allowed;
            btnPost.field_22764 = allowed;
        });
    }

    /**
     * Enters the loading state and clears the list before sending the request, so the grid shows
     * the loading text until the matching callback runs.
     */
    private void loadAnnonces() {
        loading = true;
        loadError = "";
        annonces.clear();
        selectedIndex = -1;
        int generation = ++loadGeneration;
        backend.fetchPage(board.id(), currentPage, PAGE_SIZE, obj -> {
            if (generation != loadGeneration) return; // superseded by a newer request
            loading = false;
            // A missing or non-array annonces field is treated as an empty page.
            JsonArray arr = obj.has("annonces") && obj.get("annonces").isJsonArray()
                ? obj.getAsJsonArray("annonces") : new JsonArray();
            // Without a total field, the count is the size of this page. Example: total 10 with
            // PAGE_SIZE 9 gives ceil(10/9) = 2 pages; total 0 gives 0, which is raised to 1 below.
            totalCount = obj.has("total") ? obj.get("total").getAsInt() : arr.size();
            totalPages = (int) Math.ceil((double) totalCount / PAGE_SIZE);
            if (totalPages < 1) totalPages = 1;
            // The server's page number replaces the requested one, floored at 1.
            if (obj.has("page")) currentPage = Math.max(1, obj.get("page").getAsInt());
            annonces.clear();
            for (JsonElement e : arr) {
                // Each element is read as a JSON object and parsed by AnnoncesApi.parseAnnonce.
                annonces.add(AnnoncesApi.parseAnnonce(e.getAsJsonObject()));
            }
            boolean isAdminVal = backend.viewerIsBoardAdmin();
            // An explicit can_post from the server decides visibility, and board admins can always
            // post. Without the field, visibility is only ever lowered here, and never when
            // fetchCanPost has granted posting. fetchCanPost also writes this flag.
            if (obj.has("can_post")) btnPost.field_22764 = obj.get("can_post").getAsBoolean() || isAdminVal;
            else if (!isAdminVal && !canPost && board.postPermission() != AnnonceBoard.PostPermission.ALL) btnPost.field_22764 = false;
        }, error -> {
            // A stale error is dropped just like a stale success. The current one ends loading and
            // is shown in the list area through the backend's error text.
            if (generation != loadGeneration) return;
            loading = false;
            loadError = backend.errorMessage(error);
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drawing order is scrim, then panel and header, then the body for the current mode, then
        // the footer. The close button comes last so it is painted over the rest.
        LeagueUI.scrim(ctx, field_22789, field_22790);
        drawPanel(ctx, mouseX, mouseY);
        if (selectedAnnonce != null) drawDetailView(ctx, mouseX, mouseY);
        else drawListView(ctx, mouseX, mouseY);
        drawFooter(ctx, mouseX, mouseY);
        drawCloseButton(ctx, mouseX, mouseY);
    }

    // ===== Panel =====

    private void drawPanel(class_332 ctx, int mx, int my) {
        int accent = board.color();
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 12,
                0xF20A0D18, 0xFF2A3A58, 1);

        ModernRenderer.drawVerticalGradient(ctx, panelX + 1, panelY + 1, panelW - 2, 46, 11, 0xFF141F36, 0xFF0E1626);
        ModernRenderer.drawGlassRect(ctx, panelX + 1, panelY + 1, panelW - 2, 46, 11, 0x15FFFFFF);
        ctx.method_25294(panelX + 12, panelY + 46, panelX + panelW - 12, panelY + 47, 0x4038BDF8);

        ctx.method_25303(field_22793, "✦ §l" + board.displayName(), panelX + 13, panelY + 8, accent);
        String typeText = board.typeIcon() + " " + board.typeLabel();
        // The location part is added only when the board's location is not blank.
        String subtitle = board.location().isBlank()
            ? "§7" + typeText
            : "§7" + typeText + "  §8•  §b📍 " + board.location();
        ctx.method_51433(field_22793, subtitle, panelX + 13, panelY + 21, 0xFF94A3B8, false);
        // While a status message is pending, show it instead of the description.
        if (!statusMessage.isEmpty() && System.currentTimeMillis() < statusUntil) {
            // Cut to panelW - 140 pixels, leaving room on the right for the count badge and the
            // close button.
            ctx.method_51433(field_22793, ellipsis(statusMessage, panelW - 140), panelX + 13, panelY + 32, 0xFFFFFFFF, false);
        } else if (!board.description().isEmpty()) {
            String desc = ellipsis(board.description(), panelW - 140);
            ctx.method_51433(field_22793, "§8" + desc, panelX + 13, panelY + 32, 0xFF64748B, false);
        }

        // 0 and 1 give the singular form; any count above 1 adds an s, so 12 gives "12 posts".
        String badge = totalCount + tr(" annonce", " post") + (totalCount > 1 ? "s" : "");
        int bw = field_22793.method_1727(badge) + 12;
        // Right-aligned 44 pixels inside the panel edge, left of the close button, so wider counts
        // grow leftwards.
        int badgeX = panelX + panelW - bw - 44;
        ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, panelY + 8, bw, 14, 4,
                0x3038BDF8, 0x6038BDF8, 1);
        ctx.method_25300(field_22793, "§b" + badge, badgeX + bw / 2, panelY + 11, 0xFFFFFFFF);
    }

    // ===== List view =====

    private void drawListView(class_332 ctx, int mouseX, int mouseY) {
        // Order of precedence is loading text, then error box, then empty box, then the grid. Each
        // of the first three returns early.
        int listX = panelX + 13, listY = panelY + 54;
        if (loading) {
            ctx.method_25300(field_22793, "§7" + tr("Chargement des annonces…", "Loading posts…"),
                panelX + panelW / 2, listY + 80, 0xFFAAAAAA);
            return;
        }
        if (!loadError.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, listX, listY, panelW - 26, 196, 8,
                0xFF0F172A, 0x2538BDF8, 1);
            ctx.method_25300(field_22793, ellipsis(loadError, panelW - 40),
                panelX + panelW / 2, listY + 88, 0xFFFFFFFF);
            return;
        }
        if (annonces.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, listX, listY, panelW - 26, 196, 8,
                0xFF0F172A, 0x2538BDF8, 1);
            ctx.method_25300(field_22793, "§7" + tr("Aucune annonce pour le moment.", "No posts yet."),
                panelX + panelW / 2, listY + 80, 0xFFCBD5E1);
            String restriction = backend.postingRestriction();
            // The backend's restriction replaces the invitation only when the post button is
            // hidden and the backend supplies one.
            String hint = (!btnPost.field_22764 && restriction != null)
                ? restriction
                : tr("Soyez le premier à publier sur ce panneau !", "Be the first to post on this board!");
            ctx.method_25300(field_22793, "§8" + hint,
                panelX + panelW / 2, listY + 96, 0xFF64748B);
            return;
        }

        // Cell i sits at column i % 3 and row i / 3. For example, i = 5 is column 2, row 1, drawn
        // at listX + 272, listY + 68. Entries beyond PAGE_SIZE are not drawn even if the response
        // held more.
        for (int i = 0; i < annonces.size() && i < PAGE_SIZE; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int cx = listX + col * (GRID_CARD_W + GRID_GAP_X);
            int cy = listY + row * (GRID_CARD_H + GRID_GAP_Y);
            boolean hovered = mouseX >= cx && mouseX <= cx + GRID_CARD_W
                           && mouseY >= cy && mouseY <= cy + GRID_CARD_H;
            drawAnnonceCardGrid(ctx, annonces.get(i), cx, cy, hovered);
        }
    }

    private void drawAnnonceCardGrid(class_332 ctx, Annonce a, int x, int y, boolean hovered) {
        int accent = board.color();
        // Hover styling takes precedence over pinned styling for both fill and border.
        int bgColor = hovered ? 0xFF1E2D44 : (a.pinned() ? 0xFF241638 : 0xFF131C2E);
        int borderColor = hovered ? 0xFF38BDF8 : (a.pinned() ? 0xFFA78BFA : 0x2538BDF8);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, GRID_CARD_W, GRID_CARD_H, 6, bgColor, borderColor, 1);

        // Pinned posts get a fixed side bar color; other posts use their priority color.
        int sideColor = a.pinned() ? 0xFFFFD700 : a.getPriorityColor();
        ctx.method_25294(x + 2, y + 4, x + 4, y + GRID_CARD_H - 4, sideColor);

        // Pinned titles leave 30 pixels on the right instead of 16, to fit the pin icon.
        String title = ellipsis(a.title(), GRID_CARD_W - (a.pinned() ? 30 : 16));
        ctx.method_51433(field_22793, (a.pinned() ? "§6§l" : "§f§l") + title,
                x + 7, y + 5, 0xFFFFFFFF, false);
        // At most one corner icon is drawn: pinned first, then URGENT, then HIGH or IMPORTANT,
        // with priorities compared ignoring case.
        if (a.pinned()) ctx.method_51433(field_22793, "§6📌", x + GRID_CARD_W - 16, y + 5, 0xFFFFFFFF, false);
        else if ("URGENT".equalsIgnoreCase(a.priority())) ctx.method_51433(field_22793, "§c🚨", x + GRID_CARD_W - 16, y + 5, 0xFFFFFFFF, false);
        else if ("HIGH".equalsIgnoreCase(a.priority()) || "IMPORTANT".equalsIgnoreCase(a.priority())) ctx.method_51433(field_22793, "§e⚡", x + GRID_CARD_W - 16, y + 5, 0xFFFFFFFF, false);

        String author = ellipsis(a.playerName(), GRID_CARD_W - 16);
        ctx.method_51433(field_22793, "§7👤 " + author, x + 7, y + 17, 0xFFAAAAAA, false);

        ctx.method_51433(field_22793, "§8🕒 " + a.getRelativeTime(), x + 7, y + 29, 0xFF777777, false);

        // Only the first tag is shown, in a chip capped at 82 pixels wide. Without tags, a
        // one-line excerpt of the content takes the same place, with line breaks turned into
        // spaces.
        if (!a.tags().isEmpty()) {
            String tag = a.tags().get(0);
            String tagStr = "#" + tag;
            int tw = field_22793.method_1727(tagStr) + 8;
            if (tw > 82) tw = 82;
            ModernRenderer.drawRoundedRect(ctx, x + 7, y + 43, tw, 13, 3, 0x2538BDF8);
            ctx.method_51433(field_22793, "§b" + ellipsis(tagStr, tw - 4), x + 11, y + 46, accent, false);
        } else {
            String excerpt = ellipsis(a.content().replace("\n", " "), 82);
            ctx.method_51433(field_22793, "§8" + excerpt, x + 7, y + 46, 0xFF64748B, false);
        }

        String views = "👁 " + a.views();
        int vw = field_22793.method_1727(views);
        // The view count is right-aligned 6 pixels inside the card edge, on the same row as the
        // tag or excerpt.
        ctx.method_51433(field_22793, "§8" + views, x + GRID_CARD_W - vw - 6, y + 46, 0xFF64748B, false);
    }

    // ===== Detail view =====

    private void drawDetailView(class_332 ctx, int mouseX, int mouseY) {
        Annonce a = selectedAnnonce;
        // Same 400×196 box as the list view. The button rectangles below must match the hit tests
        // in the click handler.
        int x = panelX + 13, y = panelY + 54, w = panelW - 26, h = 196;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, 0xFF0F172A, 0x3038BDF8, 1);

        // Back button
        int bx = x + 6, by = y + 6;
        boolean hovBack = mouseX >= bx && mouseX <= bx + 68 && mouseY >= by && mouseY <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, 68, 16, 4,
            hovBack ? 0x6038BDF8 : 0x201E293B, hovBack ? 0xFF38BDF8 : 0x3038BDF8, 1);
        ctx.method_25300(field_22793, "§7" + tr("← Retour", "← Back"), bx + 34, by + 4, 0xFFFFFFFF);

        // Moderation buttons
        if (a.canManage()) {
            int bw = 75;
            // deleteButtonX right-aligns the delete button, whether it stands alone or is followed
            // by the edit button.
            int delX = deleteButtonX(a, x, w);
            boolean hDelete = mouseX >= delX && mouseX <= delX + bw && mouseY >= by && mouseY <= by + 16;
            ModernRenderer.drawRoundedRectWithBorder(ctx, delX, by, bw, 16, 4,
                hDelete ? 0xDDDC2626 : 0x60991B1B, 0xFFEF4444, 1);
            ctx.method_25300(field_22793, "§c" + tr("✕ Supprimer", "✕ Delete"), delX + bw / 2, by + 4, 0xFFFFFFFF);
            if (a.canEdit()) {
                int ebx = delX + bw + 4;
                boolean hEdit = mouseX >= ebx && mouseX <= ebx + bw && mouseY >= by && mouseY <= by + 16;
                ModernRenderer.drawRoundedRectWithBorder(ctx, ebx, by, bw, 16, 4,
                    hEdit ? 0xDD0284C7 : 0x600369A1, 0xFF38BDF8, 1);
                ctx.method_25300(field_22793, "§b" + tr("✎ Modifier", "✎ Edit"), ebx + bw / 2, by + 4, 0xFFFFFFFF);
            }
        }

        String pinPrefix = a.pinned() ? tr("§6[📌 ÉPINGLÉ] ", "§6[📌 PINNED] ") : "";
        ctx.method_51433(field_22793, pinPrefix + "§f§l" + ellipsis(a.title(), w - 24), x + 10, y + 28, 0xFFFFFFFF, false);

        String meta = "§7👤 " + a.playerName() + "  §8•  🕒 " + a.getRelativeTime() + "  §8•  👁 " + a.views() + tr(" vues", " views");
        ctx.method_51433(field_22793, meta, x + 10, y + 42, 0xFF94A3B8, false);

        ctx.method_25294(x + 10, y + 54, x + w - 10, y + 55, 0x3038BDF8);

        // The text viewport starts 60 pixels below the box top and is 110 pixels tall (196 - 86).
        // method_44379 and method_44380 bracket the text drawing with this rectangle.
        int viewportY = y + 60, viewportH = h - 86;
        ctx.method_44379(x + 8, viewportY, x + w - 8, viewportY + viewportH);

        // Lines start above the viewport top by scrollAmount, so scrolling shifts all text
        // upwards.
        int currentY = viewportY - scrollAmount;
        String[] blocks = a.content().split("\n");
        for (String block : blocks) {
            // Blank paragraphs add a 6-pixel gap. Other paragraphs are wrapped greedily by words
            // into lines of at most w - 24 pixels, placed 11 pixels apart, with 4 extra pixels
            // after each paragraph. A single word wider than the line is kept whole.
            if (block.trim().isEmpty()) { currentY += 6; continue; }
            List<String> wrappedLines = new ArrayList<>();
            String[] words = block.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String test = line + (line.length() > 0 ? " " : "") + word;
                if (field_22793.method_1727(test) > w - 24) {
                    wrappedLines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    if (line.length() > 0) line.append(" ");
                    line.append(word);
                }
            }
            if (!line.isEmpty()) wrappedLines.add(line.toString());
            for (String l : wrappedLines) {
                ctx.method_51433(field_22793, "§f" + l, x + 10, currentY, 0xFFDDDDEE, false);
                currentY += 11;
            }
            currentY += 4;
        }

        ctx.method_44380();

        // Adding scrollAmount back cancels the offset, so the content height does not depend on
        // the scroll position. The clamp below corrects scrollAmount after the text or the
        // selection changes.
        int totalContentH = currentY + scrollAmount - viewportY;
        maxScroll = Math.max(0, totalContentH - viewportH);
        if (scrollAmount > maxScroll) scrollAmount = maxScroll;

        if (maxScroll > 0) {
            int trackH = viewportH;
            // Example: content 220 and viewport 110 give maxScroll 110 and a thumb height of
            // 110·110/330 = 36. At scrollAmount 55 the thumb sits (110 - 36)·0.5 = 37 pixels down
            // the track.
            int thumbH = Math.max(12, (int)((double) trackH * viewportH / (totalContentH + viewportH)));
            int thumbY = viewportY + (int)((trackH - thumbH) * ((double) scrollAmount / maxScroll));
            ctx.method_25294(x + w - 5, viewportY, x + w - 3, viewportY + trackH, 0x20FFFFFF);
            ctx.method_25294(x + w - 5, thumbY, x + w - 3, thumbY + thumbH, 0xFFA855F7);
        }

        // Tags are laid out left to right in a single row. The loop stops once the next x passes
        // 30 pixels before the right edge, after drawing the tag that crossed that point.
        int tagX = x + 10, tagY = y + h - 22;
        if (!a.tags().isEmpty()) {
            for (String tag : a.tags()) {
                String t = "#" + tag;
                int tw = field_22793.method_1727(t) + 10;
                ModernRenderer.drawRoundedRectWithBorder(ctx, tagX, tagY, tw, 14, 4, 0x2038BDF8, 0x4038BDF8, 1);
                ctx.method_25300(field_22793, "§b" + t, tagX + tw / 2, tagY + 3, board.color());
                tagX += tw + 6;
                if (tagX > x + w - 30) break;
            }
        }
    }

    // ===== Footer =====

    private void drawFooter(class_332 ctx, int mx, int my) {
        // These footer rectangles repeat the coordinates of the widgets made in init and of the
        // hit tests in the click handler.
        int fy = panelY + PANEL_H - 24;

        boolean hovPrev = mx >= panelX + 13 && mx <= panelX + 39 && my >= fy && my <= fy + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 13, fy, 26, 18, 5,
            hovPrev ? 0xFF25334D : 0xFF151D2E, hovPrev ? 0xFF38BDF8 : 0x4038BDF8, 1);
        ctx.method_25300(field_22793, "§f◀", panelX + 26, fy + 5, 0xFFFFFFFF);

        int pagX = panelX + 43;
        ModernRenderer.drawRoundedRectWithBorder(ctx, pagX, fy, 80, 18, 5,
            0xFF0F172A, 0x3038BDF8, 1);
        String pag = "Page " + currentPage + " / " + Math.max(1, totalPages);
        ctx.method_25300(field_22793, "§7" + pag, pagX + 40, fy + 5, 0xFFCBD5E1);

        boolean hovNext = mx >= panelX + 127 && mx <= panelX + 153 && my >= fy && my <= fy + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 127, fy, 26, 18, 5,
            hovNext ? 0xFF25334D : 0xFF151D2E, hovNext ? 0xFF38BDF8 : 0x4038BDF8, 1);
        ctx.method_25300(field_22793, "§f▶", panelX + 140, fy + 5, 0xFFFFFFFF);

        // Optional backend shortcut, styled like the pagination buttons.
        String shortcut = backend.shortcutLabel();
        // A null label means the backend offers no shortcut; then neither drawing nor click
        // handling reserves its area.
        if (shortcut != null) {
            int sx = panelX + SHORTCUT_X;
            boolean hovShortcut = mx >= sx && mx <= sx + SHORTCUT_W && my >= fy && my <= fy + 18;
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx, fy, SHORTCUT_W, 18, 5,
                hovShortcut ? 0xFF25334D : 0xFF151D2E, hovShortcut ? 0xFF38BDF8 : 0x4038BDF8, 1);
            ctx.method_25300(field_22793, "§b" + ellipsis(shortcut, SHORTCUT_W - 10), sx + SHORTCUT_W / 2, fy + 5, 0xFFFFFFFF);
        }

        int postX = panelX + panelW - 13 - 100;
        // When posting is not offered, the backend's restriction text, if any, is right-aligned to
        // end where the button would end.
        if (btnPost.field_22764) {
            boolean hovPost = mx >= postX && mx <= postX + 100 && my >= fy && my <= fy + 18;
            ModernRenderer.drawRoundedRectWithBorder(ctx, postX, fy, 100, 18, 5,
                hovPost ? 0xDD16A34A : 0xAA15803D, 0xFF22C55E, 1);
            ctx.method_25300(field_22793, "§f§l" + tr("✎ Poster", "✎ Post"), postX + 50, fy + 5, 0xFFFFFFFF);
        } else if (backend.postingRestriction() != null) {
            String hint = ellipsis(backend.postingRestriction(), 100);
            ctx.method_51433(field_22793, "§8" + hint, postX + 100 - field_22793.method_1727(hint), fy + 5, 0xFF64748B, false);
        }
    }

    private void drawCloseButton(class_332 ctx, int mx, int my) {
        int cx = panelX + panelW - 24;
        int cy = panelY + 6;
        boolean hovClose = mx >= cx && mx <= cx + 18 && my >= cy && my <= cy + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, 18, 18, 5,
            hovClose ? 0xDDDC2626 : 0x60991B1B, 0xFFEF4444, 1);
        ctx.method_25300(field_22793, "§f✕", cx + 9, cy + 5, 0xFFFFFFFF);
    }

    // ===== Input =====

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Hit tests run in a fixed order, and each match returns true: close, previous, next,
        // shortcut, post, then the detail-view buttons or the grid cards. super is called only for
        // clicks none of these took.
        int closeX = panelX + panelW - 24, closeY = panelY + 6;
        if (mouseX >= closeX && mouseX <= closeX + 18 && mouseY >= closeY && mouseY <= closeY + 18) {
            method_25419(); return true;
        }

        int fy = panelY + PANEL_H - 24;

        // Same branch as the previous widget's action in init.
        if (mouseX >= panelX + 13 && mouseX <= panelX + 39 && mouseY >= fy && mouseY <= fy + 18) {
            if (selectedAnnonce != null) navigate(-1);
            else if (currentPage > 1) { currentPage--; loadAnnonces(); }
            return true;
        }
        if (mouseX >= panelX + 127 && mouseX <= panelX + 153 && mouseY >= fy && mouseY <= fy + 18) {
            if (selectedAnnonce != null) navigate(1);
            else if (currentPage < totalPages) { currentPage++; loadAnnonces(); }
            return true;
        }
        if (backend.shortcutLabel() != null) {
            int sx = panelX + SHORTCUT_X;
            if (mouseX >= sx && mouseX <= sx + SHORTCUT_W && mouseY >= fy && mouseY <= fy + 18) {
                backend.openShortcut(this);
                return true;
            }
        }
        if (btnPost.field_22764) {
            int postX = panelX + panelW - 13 - 100;
            if (mouseX >= postX && mouseX <= postX + 100 && mouseY >= fy && mouseY <= fy + 18) {
                openPostScreen(null); return true;
            }
        }

        // In detail mode the grid is hidden, so card hits are not tested and unmatched clicks go
        // to super.
        if (selectedAnnonce != null) {
            int x = panelX + 13, y = panelY + 54, w = panelW - 26;
            int bx = x + 6, by = y + 6;
            if (mouseX >= bx && mouseX <= bx + 68 && mouseY >= by && mouseY <= by + 16) {
                selectedAnnonce = null; return true;
            }
            Annonce a = selectedAnnonce;
            if (a.canManage()) {
                int bw = 75;
                int delX = deleteButtonX(a, x, w);
                if (mouseX >= delX && mouseX <= delX + bw && mouseY >= by && mouseY <= by + 16) {
                    // A post the viewer can edit is deleted at once; a post the viewer can only
                    // manage goes through the confirmation screen first.
                    if (a.canEdit()) deleteAnnonce(a);
                    else confirmModeration(a);
                    return true;
                }
                int ebx = delX + bw + 4;
                if (a.canEdit() && mouseX >= ebx && mouseX <= ebx + bw && mouseY >= by && mouseY <= by + 16) {
                    openPostScreen(a); return true;
                }
            }
            return super.method_25402(mouseX, mouseY, button);
        }

        int listX = panelX + 13, listY = panelY + 54;
        for (int i = 0; i < annonces.size() && i < PAGE_SIZE; i++) {
            int col = i % COLS, row = i / COLS;
            int cx = listX + col * (GRID_CARD_W + GRID_GAP_X);
            int cy = listY + row * (GRID_CARD_H + GRID_GAP_Y);
            if (mouseX >= cx && mouseX <= cx + GRID_CARD_W && mouseY >= cy && mouseY <= cy + GRID_CARD_H) {
                // Opening a post resets the scroll and reports the view to the backend.
                selectedIndex = i;
                selectedAnnonce = annonces.get(i);
                scrollAmount = 0;
                backend.recordView(board.id(), selectedAnnonce.id());
                return true;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * With an edit button, the pair (75 + 4 + 75) ends at x + w - 6, so delete starts at x + w -
     * 160. Alone, delete starts at x + w - 81 and also ends at x + w - 6.
     */
    private static int deleteButtonX(Annonce a, int x, int w) {
        int bw = 75;
        return a.canEdit() ? x + w - (bw * 2 + 10) : x + w - (bw + 6);
    }

    /**
     * On success, leaves detail mode and reloads the current page. On failure, the error is shown
     * for STATUS_MS through showStatus and the post stays open.
     */
    private void deleteAnnonce(Annonce a) {
        backend.delete(board.id(), a,
            () -> { selectedAnnonce = null; loadAnnonces(); },
            error -> showStatus(backend.errorMessage(error)));
    }

    /** Asks for confirmation before removing a post the viewer can manage but not edit. */
    private void confirmModeration(Annonce a) {
        // When field_22787 is null, the call does nothing.
        if (field_22787 == null) return;
        // Whatever the answer, the callback shows this screen again and leaves detail mode; the
        // delete request is sent only when the answer is confirmed.
        field_22787.method_1507(new class_410(confirmed -> {
            field_22787.method_1507(this);
            selectedAnnonce = null;
            if (confirmed) deleteAnnonce(a);
        }, class_2561.method_43470(tr("Retirer cette annonce ?", "Remove this post?")),
           class_2561.method_43470("« " + a.title() + " » — " + a.playerName())));
    }

    private void showStatus(String message) {
        // A null message becomes empty, which drawPanel treats as having no status.
        statusMessage = message == null ? "" : message;
        statusUntil = System.currentTimeMillis() + STATUS_MS;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectedAnnonce != null) {
            // Each scroll unit moves 14 pixels, and a positive verticalAmount lowers scrollAmount.
            // The result is clamped to 0..maxScroll using the value from the last detail render.
            // Example: scrollAmount 20, verticalAmount -1 and maxScroll 110 give 34.
            scrollAmount = (int) Math.max(0, Math.min(maxScroll, scrollAmount - verticalAmount * 14));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void navigate(int delta) {
        // Moves only within the loaded page. A target outside 0..size-1 leaves the selection
        // unchanged, so from index 8 a step of +1 does nothing instead of loading the next page.
        if (annonces.isEmpty()) return;
        int next = selectedIndex + delta;
        if (next >= 0 && next < annonces.size()) {
            selectedIndex = next;
            selectedAnnonce = annonces.get(selectedIndex);
            scrollAmount = 0;
            backend.recordView(board.id(), selectedAnnonce.id());
        }
    }

    /**
     * Drops one trailing character at a time until the text plus an ellipsis fits in the given
     * pixels, keeping at least one character, and appends the ellipsis only if something was
     * dropped. The width is always tested with the ellipsis attached, so text that fits only
     * without it is still shortened. Null gives an empty string.
     */
    private String ellipsis(String s, int pixels) {
        if (s == null) return "";
        String out = s;
        while (out.length() > 1 && field_22793.method_1727(out + "…") > pixels) out = out.substring(0, out.length() - 1);
        return out.length() < s.length() ? out + "…" : out;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Key 263 repeats the previous-button branch and 262 the next-button branch. 256 leaves
        // detail mode when a post is open; otherwise it goes to super.
        if (keyCode == 263) {
            if (selectedAnnonce != null) navigate(-1);
            else if (currentPage > 1) { currentPage--; loadAnnonces(); }
            return true;
        }
        if (keyCode == 262) {
            if (selectedAnnonce != null) navigate(1);
            else if (currentPage < totalPages) { currentPage++; loadAnnonces(); }
            return true;
        }
        if (keyCode == 256 && selectedAnnonce != null) { selectedAnnonce = null; return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Return to the parent screen when there is one; default close behavior otherwise.
        if (parent != null && field_22787 != null) field_22787.method_1507(parent);
        else super.method_25419();
    }

    /**
     * Left empty; render draws its own scrim through LeagueUI.scrim instead.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override public boolean method_25421() { return false; }
}
