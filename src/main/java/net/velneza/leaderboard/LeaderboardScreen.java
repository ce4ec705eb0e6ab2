/*
 * Draws a centered 340×260 leaderboard panel and handles its clicks and scrolling, reading every
 * list from LeaderboardCache by a type key. Without a fixed type, a row of emoji tabs picks the
 * key from TAB_TYPES. The constructors that take a type lock the screen to that key and hide the
 * tabs. The draw, click and scroll methods each recompute positions from the screen size, so all
 * three must keep the same offsets. The cache is asked to refresh on setup and on each tab change,
 * and an entry whose player_uuid is "SELF" is pulled out of the scrolling list and pinned under
 * it.
 */
package net.velneza.leaderboard;

import java.util.List;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * Leaderboard screen — tabs for each leaderboard type, ranked list with avatars.
 */
public class LeaderboardScreen extends class_437 {

    // ── Constants ─────────────────────────────────────────────────────────────
    private static final int PANEL_W        = 340;
    /**
     * With tabs shown, the list area is PANEL_H minus 82 px (40 header, 20 tabs, 4 gap, 18
     * footer), so 178 px, about eight rows of ROW_H.
     */
    private static final int PANEL_H        = 260;
    /**
     * Row pitch: each row is drawn ROW_H - 1 tall, leaving a 1 px gap, and the scroll range is
     * computed as row count × ROW_H.
     */
    private static final int ROW_H          = 22;
    /**
     * Drawn size of the avatar, which is scaled up from an 8×8 texture region.
     */
    private static final int HEAD_SIZE      = 14;
    private static final int TAB_H          = 20;

    /**
     * Indexed by rank - 1, so only ranks 1 to 10 have an entry; renderEntries falls back to gray
     * 0xFFAAAAAA beyond that.
     */
    private static final int[] RANK_COLORS = {
        0xFFFFD700,   // 1st — gold
        0xFFC0C0C0,   // 2nd — silver
        0xFFCD7F32,   // 3rd — bronze
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF,
        0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF  // 4th–10th
    };

    // ── State ─────────────────────────────────────────────────────────────────
    private int selectedTypeIndex = 0;   // index into TAB_TYPES
    /**
     * Clamped to 0..maxScroll both in renderEntries and in the scroll handler, and reset to 0 on a
     * tab change.
     */
    private int scrollOffset      = 0;    // pixels of scroll
    private final boolean openedByWo;    // true when opened for a single fixed type
    private final String forcedType;     // type to show when openedByWo=true
    private final class_437 parentScreen;   // back button target (may be null)

    /**
     * Tab order and count drive the layout: the 324 px tab strip is split evenly, so 12 types give
     * 27 px tabs, while 13 would give 24 px tabs with 12 px left over at the right.
     */
    private static final String[] TAB_TYPES = {
        "general",
        "onyx_league",
        "onyx_master",
        "pokedex",
        "carddex",
        "richest",
        "parcours",
        "pokekart",
        "pokekart_ranked",
        "progression",
        "pokevent",
        "werewolf"
    };

    // ── Constructors ──────────────────────────────────────────────────────────
    public LeaderboardScreen() {
        // No parent and no fixed type: tabs are shown and closing uses the inherited behavior.
        super(class_2561.method_43470("Leaderboard"));
        this.openedByWo  = false;
        this.forcedType  = null;
        this.parentScreen = null;
    }

    public LeaderboardScreen(class_437 parent) {
        super(class_2561.method_43470("Leaderboard"));
        this.openedByWo  = false;
        this.forcedType  = null;
        this.parentScreen = parent;
    }

    /**
     * Locks the screen to initialType. The loop only aligns selectedTypeIndex; because currentType
     * returns forcedType whenever openedByWo is set, a type missing from TAB_TYPES still loads,
     * and the index just stays 0.
     */
    public LeaderboardScreen(String initialType) {
        super(class_2561.method_43470("Leaderboard"));
        this.openedByWo  = true;
        this.forcedType  = initialType;
        this.parentScreen = null;
        for (int i = 0; i < TAB_TYPES.length; i++) {
            if (TAB_TYPES[i].equals(initialType)) { selectedTypeIndex = i; break; }
        }
    }

    /**
     * Same as the single-type constructor, with parentScreen as the target when the screen closes.
     */
    public LeaderboardScreen(String initialType, class_437 parent) {
        super(class_2561.method_43470("Leaderboard"));
        this.openedByWo  = true;
        this.forcedType  = initialType;
        this.parentScreen = parent;
        for (int i = 0; i < TAB_TYPES.length; i++) {
            if (TAB_TYPES[i].equals(initialType)) { selectedTypeIndex = i; break; }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    @Override
    protected void method_25426() {
        // Runs the inherited setup first, then asks the cache to refresh the shown type each time
        // the screen is set up.
        super.method_25426();
        LeaderboardCache.forceRefresh(currentType());
    }

    private String currentType() {
        // The only place the cache key is chosen: the forced type when locked, else the selected
        // tab's type.
        return openedByWo ? forcedType : TAB_TYPES[selectedTypeIndex];
    }

    private boolean isEnglish() { return LanguageUtil.isEnglish(); }

    private void playClickSound() {
        // The null check skips the click sound when field_22787 is unset instead of failing.
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                class_1109.method_47978(
                    (class_6880) class_3417.field_15015, 1.0f));
        }
    }

    @Override
    public void method_25419() {
        // Returns to parentScreen when one exists and field_22787 is set; the back-button click
        // routes through here too.
        if (parentScreen != null && field_22787 != null) {
            field_22787.method_1507(parentScreen);
        } else {
            super.method_25419();
        }
    }

    // ── Render ────────────────────────────────────────────────────────────────
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        boolean en = isEnglish();

        // Full-screen dark scrim
        net.velneza.client.gui.LeagueUI.scrim(ctx, field_22789, field_22790);
        
        // Centers the panel; for example, a 640×360 screen gives px = 150 and py = 50, and integer
        // division drops an odd leftover pixel.
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;

        // Panel
        net.velneza.client.gui.LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1f);

        // Header
        String emoji = LeaderboardCache.getEmoji(currentType());
        String label = LeaderboardCache.getDisplayName(currentType(), en);
        // The header text is the type's emoji followed by its localized name in upper case.
        String headerTitle = emoji + " " + label.toUpperCase();
        net.velneza.client.gui.LeagueUI.header(ctx, field_22793, px, py, PANEL_W, headerTitle, null, 1f);

        // Back button (top-right) — only when there is a parent screen
        if (parentScreen != null) {
            // The hit box spans x from px+272 to px+328 and y from py+8 to py+22, the same
            // rectangle that method_25402 tests.
            boolean backHover = mx >= px + PANEL_W - 68 && mx <= px + PANEL_W - 12
                             && my >= py + 8  && my <= py + 22;
            int backColor = backHover ? 0xFF7DD3FC : 0xFF94A3B8;
            ctx.method_51433(field_22793,
                en ? "← BACK" : "← RETOUR",
                px + PANEL_W - 68, py + 12, backColor, false);
        }

        // Tabs (only shown when not opened for a fixed type)
        int tabY = py + 40;
        if (!openedByWo) {
            renderTabs(ctx, px, tabY, mx, my);
        }

        // Content area
        int contentY = openedByWo ? (py + 46) : (tabY + TAB_H + 4);
        // The height stops 18 px above the panel bottom to leave room for the footer: 196 px when
        // locked, 178 px with tabs.
        int contentH = PANEL_H + py - contentY - 18;
        renderEntries(ctx, px + 8, contentY, PANEL_W - 16, contentH, mx, my);

        // Footer
        ctx.method_25300(field_22793, "§7[ESC] " + (en ? "Close" : "Fermer"),
            px + PANEL_W / 2, py + PANEL_H - 10, 0xFF64748B);

        super.method_25394(ctx, mx, my, delta);
    }

    private void renderTabs(class_332 ctx, int px, int tabY, int mx, int my) {
        int tabCount = TAB_TYPES.length;
        // Same width formula as in method_25402; each tab is drawn tabW - 2 wide, so neighbours
        // are separated by 2 px.
        int tabW = (PANEL_W - 16) / tabCount;

        for (int i = 0; i < tabCount; i++) {
            int tx = px + 8 + i * tabW;
            boolean sel   = (i == selectedTypeIndex);
            // The right bound excludes the 2 px gap, matching the click test so hover and click
            // agree.
            boolean hov   = mx >= tx && mx < tx + tabW - 2 && my >= tabY && my < tabY + TAB_H;

            // Selected tabs get a tinted sky background, hovered ones a faint dark tint, and the
            // rest a near-transparent white.
            int bg = sel ? net.velneza.client.gui.LeagueUI.applyAlpha(0xFF38BDF8, 0.25f)
                   : hov ? net.velneza.client.gui.LeagueUI.applyAlpha(0xFF1A263B, 0.15f) : 0x15FFFFFF;

            ModernRenderer.drawGlassRect(ctx, tx, tabY, tabW - 2, TAB_H, 4, bg);

            if (sel) {
                // Bottom accent line
                ctx.method_25294(tx + 2, tabY + TAB_H - 2, tx + tabW - 4, tabY + TAB_H - 1, 0xFF38BDF8);
            }

            String typeEmoji = LeaderboardCache.getEmoji(TAB_TYPES[i]);
            // Push, translate to the tab center, scale by 0.75, then pop, so the smaller scale
            // does not leak into later drawing; centered text at (0,0) then lands in the middle of
            // the tab.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(tx + (tabW - 2) / 2.0, tabY + TAB_H / 2.0 - 2, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
            ctx.method_25300(field_22793, typeEmoji, 0, 0, sel ? 0xFF7DD3FC : 0xFF94A3B8);
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Draws either a state message or the ranked rows plus a pinned self row, inside the box given
     * by ex, ey, ew and eh.
     */
    private void renderEntries(class_332 ctx, int ex, int ey, int ew, int eh, int mx, int my) {
        List<BackendSync.LeaderboardEntry> entries = LeaderboardCache.get(currentType());

        if (entries.isEmpty()) {
            LeaderboardCache.LoadState state = LeaderboardCache.getState(currentType());
            // READY with an empty list also reaches this switch and shows "No entry"; the ERROR
            // wording promises the retry that method_25402 performs on a click in this area.
            String msg = switch (state) {
                case LOADING, IDLE -> "§7" + (isEnglish() ? "Loading..." : "Chargement...");
                case EMPTY -> "§7" + (isEnglish() ? "No ranked player yet." : "Aucun joueur classé pour le moment.");
                case ERROR -> "§c" + (isEnglish() ? "Unable to load. Click to retry." : "Chargement impossible. Cliquez pour réessayer.");
                case READY -> "§7" + (isEnglish() ? "No entry." : "Aucune entrée.");
            };
            ctx.method_25300(field_22793, msg, ex + ew / 2, ey + eh / 2 - 5, 0xFFFFFFFF);
            if (state == LeaderboardCache.LoadState.ERROR) {
                String detail = LeaderboardCache.getError(currentType());
                if (detail != null && !detail.isBlank()) {
                    // The detail is trimmed to the list width minus 20, never narrower than 40 px,
                    // and drawn 14 px below the main message.
                    detail = field_22793.method_27523(detail, Math.max(40, ew - 20));
                    ctx.method_25300(field_22793, "§7" + detail, ex + ew / 2, ey + eh / 2 + 9, 0xFFFFFFFF);
                }
            }
            return;
        }

        // Split self entry to pin at bottom
        BackendSync.LeaderboardEntry selfEntry = null;
        for (BackendSync.LeaderboardEntry e : entries) {
            // Only the first SELF entry is pinned; it stays in entries, so the later loops skip it
            // with the same uuid test.
            if ("SELF".equals(e.player_uuid)) { selfEntry = e; break; }
        }

        int actualContentH = eh;
        // Reserves a row plus 4 px for the pinned card; for example, 178 px becomes 152 px.
        if (selfEntry != null) actualContentH -= (ROW_H + 4); // Pin at bottom: padding + separator

        // Scroll limits based on the scrollable list
        int actualCount = 0;
        for (BackendSync.LeaderboardEntry e : entries) {
            if (!"SELF".equals(e.player_uuid)) actualCount++;
        }
        // Example: 10 normal rows plus a pinned self row give 220 - 152 = 68 px of scroll, and a
        // list that fits gives 0.
        int maxScroll = Math.max(0, actualCount * ROW_H - actualContentH);
        // Clamping here as well keeps the offset valid when the list shrinks after a refresh, not
        // only when the user scrolls.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Clip top list
        ctx.method_44379(ex, ey, ex + ew, ey + actualContentH);

        // Rows start above ey by the scroll offset; rows outside the band are still drawn but are
        // cut off by the clip.
        int drawY = ey - scrollOffset;
        for (int i = 0; i < entries.size(); i++) {
            BackendSync.LeaderboardEntry e = entries.get(i);
            if ("SELF".equals(e.player_uuid)) continue; // Skip SELF in scrollable list

            // Uses the server rank when positive, else the index in the full list plus one, which
            // also counts a skipped SELF entry.
            int rank = e.rank > 0 ? e.rank : (i + 1);
            // Stripe parity also comes from the full-list index.
            int rowColor = (i % 2 == 0) ? 0x18FFFFFF : 0x08FFFFFF;

            ModernRenderer.drawGlassRect(ctx, ex, drawY, ew, ROW_H - 1, 4, rowColor);

            // Rank number / medal
            int rankColor = (rank - 1 < RANK_COLORS.length) ? RANK_COLORS[rank - 1] : 0xFFAAAAAA;
            // Ranks 1 to 3 show a medal; rank is at least 1 here, so the array index never drops
            // below 0.
            String rankStr = rank <= 3 ? new String[]{"🥇","🥈","🥉"}[rank - 1] : "§7#" + rank;
            ctx.method_51433(field_22793, rankStr, ex + 4, drawY + 7, rankColor, false);

            // Skin head
            int headX = ex + 22;
            int headY = drawY + 4;
            String skinUrl = e.skin_url != null ? e.skin_url : "";
            if (!skinUrl.isEmpty()) {
                // A null result means no texture is available, which is shown as the same slate
                // square used for a missing URL.
                class_2960 skinId = NpcSkinLoader.getOrDefault(skinUrl, null);
                if (skinId != null) {
                    // Draws the 8×8 region at (8,8) of the 64×64 skin, then the region at (40,8)
                    // over it, both scaled to HEAD_SIZE, giving the face with its overlay layer.
                    ctx.method_25293(skinId, headX, headY, HEAD_SIZE, HEAD_SIZE, 8f, 8f, 8, 8, 64, 64);
                    ctx.method_25293(skinId, headX, headY, HEAD_SIZE, HEAD_SIZE, 40f, 8f, 8, 8, 64, 64);
                } else {
                    ctx.method_25294(headX, headY, headX + HEAD_SIZE, headY + HEAD_SIZE, 0xFF334155);
                }
            } else {
                ctx.method_25294(headX, headY, headX + HEAD_SIZE, headY + HEAD_SIZE, 0xFF334155);
            }

            // Username
            String name = e.username != null ? e.username : "?";
            // Names wider than 110 px are cut to 110 px and given an ellipsis, which keeps them
            // clear of the right-aligned value.
            if (field_22793.method_1727(name) > 110) {
                name = field_22793.method_27523(name, 110) + "…";
            }
            ctx.method_51433(field_22793, "§f" + name, ex + 40, drawY + 7, 0xFFFFFFFF, false);

            // Value (right-aligned)
            String valStr = e.value_label != null ? e.value_label : String.valueOf(e.score);
            int valW = field_22793.method_1727(valStr);
            // Right-aligns by measuring the label: x = ex + ew - width - 4.
            ctx.method_51433(field_22793, "§e" + valStr, ex + ew - valW - 4, drawY + 7, rankColor, false);

            drawY += ROW_H;
        }
        
        // The clip must end before the pinned card is drawn, because the card lies below the
        // clipped band.
        ctx.method_44380(); // End scissor

        // Draw pinned SELF entry at the bottom
        if (selfEntry != null) {
            // The card sits 2 px under the scroll band, inside the 26 px reserved earlier, with
            // the separator as the 1 px line just above it.
            int pyCard = ey + actualContentH + 2;
            ctx.method_25294(ex, pyCard - 1, ex + ew, pyCard, 0x40FFFFFF); // Slight separator
            
            // Highlight pinned row
            ModernRenderer.drawGlassRect(ctx, ex, pyCard, ew, ROW_H, 4, net.velneza.client.gui.LeagueUI.applyAlpha(0xFF38BDF8, 0.25f));
            ModernRenderer.drawRoundedRectWithBorder(ctx, ex, pyCard, ew, ROW_H, 4, 0,
                net.velneza.client.gui.LeagueUI.applyAlpha(0xFF38BDF8, 0.5f), 1);

            // Unlike the list, this uses the raw rank, so a rank of 0 or less shows as "#rank"
            // instead of falling back to an index.
            String rankStr = selfEntry.rank > 0 && selfEntry.rank <= 3
                    ? new String[]{"🥇","🥈","🥉"}[selfEntry.rank - 1] : "§b#" + selfEntry.rank;
            ctx.method_51433(field_22793, rankStr, ex + 4, pyCard + 7, 0xFF7DD3FC, false);

            // Skin head
            int headX = ex + 22;
            int headY = pyCard + 4;
            String skinUrl = selfEntry.skin_url != null ? selfEntry.skin_url : "";
            if (!skinUrl.isEmpty()) {
                class_2960 skinId = NpcSkinLoader.getOrDefault(skinUrl, null);
                if (skinId != null) {
                    ctx.method_25293(skinId, headX, headY, HEAD_SIZE, HEAD_SIZE, 8f, 8f, 8, 8, 64, 64);
                    ctx.method_25293(skinId, headX, headY, HEAD_SIZE, HEAD_SIZE, 40f, 8f, 8, 8, 64, 64);
                } else {
                    ctx.method_25294(headX, headY, headX + HEAD_SIZE, headY + HEAD_SIZE, 0xFF334155);
                }
            } else {
                ctx.method_25294(headX, headY, headX + HEAD_SIZE, headY + HEAD_SIZE, 0xFF334155);
            }

            // Username
            String selfName = (isEnglish() ? "You" : "Vous") + " (" + selfEntry.username + ")";
            ctx.method_51433(field_22793, "§f" + selfName, ex + 40, pyCard + 7, 0xFFFFFFFF, false);

            // Value (right-aligned)
            String valStr = selfEntry.value_label != null ? selfEntry.value_label : String.valueOf(selfEntry.score);
            int valW = field_22793.method_1727(valStr);
            ctx.method_51433(field_22793, "§e" + valStr, ex + ew - valW - 4, pyCard + 7, 0xFF7DD3FC, false);
        }
    }


    // ── Input ─────────────────────────────────────────────────────────────────
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Recomputes the same panel origin as the draw method. Clicks are tested in order: back
        // button, tabs, then retry, so a click on a tab never triggers a retry.
        int px = (field_22789 - PANEL_W) / 2;
        int py = (field_22790 - PANEL_H) / 2;

        // Back button
        if (parentScreen != null) {
            if (mx >= px + PANEL_W - 68 && mx <= px + PANEL_W - 12
                    && my >= py + 8 && my <= py + 22) {
                playClickSound();
                method_25419();
                return true;
            }
        }

        // Tab clicks
        if (!openedByWo) {
            int tabY = py + 40;
            int tabCount = TAB_TYPES.length;
            int tabW = (PANEL_W - 16) / tabCount;
            for (int i = 0; i < tabCount; i++) {
                int tx = px + 8 + i * tabW;
                // On a tab hit, the selection changes, the scroll resets to the top, and the new
                // type is refreshed.
                if (mx >= tx && mx < tx + tabW - 2 && my >= tabY && my < tabY + TAB_H) {
                    selectedTypeIndex = i;
                    scrollOffset = 0;
                    LeaderboardCache.forceRefresh(currentType());
                    return true;
                }
            }
        }

        // Click on the empty list area retries when in ERROR or EMPTY state
        if (LeaderboardCache.get(currentType()).isEmpty()
            && (LeaderboardCache.getState(currentType()) == LeaderboardCache.LoadState.ERROR
                || LeaderboardCache.getState(currentType()) == LeaderboardCache.LoadState.EMPTY)) {
            // List area approx: py+45 to py+PANEL_H-18
            if (mx >= px + 8 && mx <= px + PANEL_W - 8 && my >= py + 45 && my <= py + PANEL_H - 18) {
                // Retries only for an empty list in ERROR or EMPTY state; the band from py+45 to
                // py+242 roughly covers the list area.
                LeaderboardCache.invalidateAndRefresh(currentType());
                playClickSound();
                return true;
            }
        }

        // Clicks that nothing above handled fall through to the inherited handler.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        List<BackendSync.LeaderboardEntry> entries = LeaderboardCache.get(currentType());
        int actualCount = 0;
        for (BackendSync.LeaderboardEntry e : entries) if (!"SELF".equals(e.player_uuid)) actualCount++;

        // Rebuilds the layout of method_25394 from the screen height alone, because this handler
        // receives no panel position.
        int contentY  = openedByWo ? (field_22790 - PANEL_H) / 2 + 46 : (field_22790 - PANEL_H) / 2 + 40 + TAB_H + 4;
        int eh = ((field_22790 - PANEL_H) / 2 + PANEL_H) - contentY - 18;
        
        int actualContentH = eh;
        boolean hasSelf = false;
        for (BackendSync.LeaderboardEntry e : entries) if ("SELF".equals(e.player_uuid)) { hasSelf = true; break; }
        if (hasSelf) actualContentH -= (ROW_H + 4);

        int maxScroll = Math.max(0, actualCount * ROW_H - actualContentH);
        // Each unit of vScroll moves 12 px, so a value of 1 takes the offset from 30 to 18; the
        // result is then clamped to 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)(vScroll * 12)));
        // Always reports the scroll as handled, even when the list has nothing to scroll.
        return true;
    }

    public boolean method_25421() { return false; }
    @Override public boolean method_25422() { return true; }

    /**
     * The empty body means this hook draws nothing; the scrim in method_25394 supplies the
     * backdrop instead.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
