/*
 * Draws the phone's notes screen each frame and handles its clicks and keys. It has a list view,
 * showing either the player's own notes or notes found in the world, and an editor/reader for one
 * selected note. render picks the view from whether a note is selected, and each view acts on the
 * click flag in the same pass that draws it. Notes live in the shared PhoneState from
 * PhoneDataManager; own notes are changed in place and then persisted through saveAsync.
 * keyPressed and charTyped send input to the search field first, then to the selected note's title
 * or body.
 */
package net.velneza.client.phone.apps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.velneza.arena.StructureNoteDiscoveryClient;
import net.velneza.arena.gui.SafeNoteMarkdown;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.AppRenderHost;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/**
 * Application Notes du téléphone.
 * Deux onglets : Mes Notes (notes perso) et Trouvées (notes découvertes dans le monde).
 */
public final class NotesApp {
    /**
     * Cap on own notes. It is checked only when the + button is pressed, and the header badge
     * turns red once the count reaches it.
     */
    private static final int MAX_LOCAL_NOTES = 10;

    /**
     * ARGB accent colours: CYAN marks the own-notes tab and editable notes, GOLD marks the
     * found-notes tab and read-only notes.
     */
    private static final int CYAN      = 0xFF38BDF8;
    private static final int GOLD      = 0xFFF59E0B;
    private static final int MUTED     = 0xFF94A3B8;
    private static final int TEXT_WHITE = 0xFFF8FAFC;

    public enum Tab { MY_NOTES, FOUND_NOTES }

    /**
     * Day and month only; formatDate uses it for timestamps older than one day.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM");

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Returns the English string when LanguageUtil reports English, otherwise the French one. It
     * is checked on every call, so a language switch shows on the next frame.
     */
    private String loc(String fr, String en) { return en() ? en : fr; }

    /**
     * View state: a non-null selected shows the editor instead of the list, editingTitle decides
     * whether typing goes to the title or the body, and searchFocused makes typed characters go to
     * the search query.
     */
    private Tab currentTab = Tab.MY_NOTES;
    private PhoneState.PhoneNote selected;
    private boolean editingTitle   = false;
    private boolean searchFocused  = false;
    private String  searchQuery    = "";

    /**
     * scroll eases toward targetScroll each frame. maxScroll is recomputed from the list's content
     * height on every list render and then clamps targetScroll.
     */
    private float scroll = 0f, targetScroll = 0f, maxScroll = 0f;
    /**
     * Time of the current frame, shared by every cursor blink and by the toast expiry check.
     */
    private long  renderNowMs = 0;
    /**
     * Toast text and the time it was set by showToast; render shows it for 3000 ms.
     */
    private String status     = "";
    private long  statusTime  = 0;

    // ── Public API ─────────────────────────────────────────────────────────

    public void render(class_332 g, class_327 font, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Read the clock once so all blinking cursors in this frame agree.
        renderNowMs = System.currentTimeMillis();
        // Lerp scroll
        scroll = class_3532.method_16439(0.25f, scroll, targetScroll);

        g.method_25294(x, y, x + w, y + h, 0xFF08111E);
        // Runs before either view reads the lists, so both lists exist and the found list is
        // seeded.
        ensureData();
        if (selected == null) {
            renderNoteList(g, font, x, y, w, h, mx, my, click);
        } else {
            renderEditor(g, font, x, y, w, h, mx, my, click);
        }
        // The toast box sits 60 px above the bottom in the list view and 44 px in the editor.
        // Width example: text 100 px wide with w = 200 gives tw = min(180, 120) = 120, centred at
        // tx = x + 40.
        if (!status.isBlank() && renderNowMs - statusTime < 3000L) {
            int tw = Math.min(w - 20, font.method_1727(status) + 20);
            int tx = x + (w - tw) / 2;
            ModernRenderer.drawRoundedRectWithBorder(g, tx, y + h - (selected == null ? 60 : 44), tw, 22, 6, 0xEE1E293B, CYAN, 1);
            g.method_25300(font, status, x + w / 2, y + h - (selected == null ? 53 : 37), 0xFFFDE047);
        }
    }

    // ── Note List ──────────────────────────────────────────────────────────

    private void renderNoteList(class_332 g, class_327 font, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Tab bar height (at bottom) + header + search
        int navH    = 36;
        // navH is reserved at the bottom for the tab bar; the list gets whatever is left after the
        // header and the search bar.
        int headerH = 38;
        int searchBarH = 26;

        // ── Header ────────────────────────────────────────────────────────
        ModernRenderer.drawGlassRect(g, x, y, w, headerH, 0, 0xF80B1019);
        g.method_25294(x, y + headerH - 1, x + w, y + headerH, 0x4038BDF8);

        // Both language arguments are the same, so the title reads the same in either language.
        String appTitle = "✦ §l" + loc("NOTES", "NOTES");
        g.method_25303(font, appTitle, x + 10, y + 14, currentTab == Tab.MY_NOTES ? CYAN : GOLD);

        if (currentTab == Tab.MY_NOTES) {
            int count = PhoneDataManager.getState().localNotes.size();
            String countText = count + "/" + MAX_LOCAL_NOTES;
            int countW = font.method_1727(countText) + 8;
            // The count badge is placed just after the title text, so its x position follows the
            // title's measured width.
            int countX = x + 12 + font.method_1727(appTitle);
            ModernRenderer.drawRoundedRect(g, countX, y + 12, countW, 13, 4, 0xFF1E293B);
            g.method_25300(font, countText, countX + countW / 2, y + 14, count >= MAX_LOCAL_NOTES ? 0xFFF87171 : MUTED);

            // Add button
            int btnSize = 24;
            // The add button sits 8 px in from the right edge, vertically centred in the 38 px
            // header.
            int btnX = x + w - btnSize - 8;
            int btnY = y + 7;
            boolean addHover = inside(mx, my, btnX, btnY, btnSize, btnSize);
            ModernRenderer.drawRoundedRectWithBorder(g, btnX, btnY, btnSize, btnSize, 6,
                    addHover ? 0xFF0284C7 : 0xFF14243A, addHover ? CYAN : 0x4038BDF8, 1);
            g.method_25300(font, "+", btnX + btnSize / 2, btnY + 7, 0xFFFFFFFF);
            // Both branches return, so the rest of the list and the bottom nav are not drawn this
            // frame. A new note goes in at index 0 so it tops the list, and it opens straight into
            // title editing.
            if (click && addHover) {
                if (count >= MAX_LOCAL_NOTES) {
                    showToast(en() ? "10-note limit reached" : "Limite de 10 notes atteinte");
                } else {
                    PhoneState.PhoneNote newNote = new PhoneState.PhoneNote();
                    newNote.updatedAt = System.currentTimeMillis();
                    PhoneDataManager.getState().localNotes.add(0, newNote);
                    selected = newNote;
                    editingTitle = true;
                    save();
                }
                return;
            }
        } else {
            // "Found" header shows count
            int fCount = PhoneDataManager.getState().foundNotes.size();
            // The found tab shows only a count of discovered notes, with no limit badge and no add
            // button.
            String fText = fCount + " " + (en() ? "found" : "découvertes");
            int fW = font.method_1727(fText) + 10;
            int fX = x + w - fW - 8;
            ModernRenderer.drawRoundedRect(g, fX, y + 12, fW, 14, 4, 0xFF2A1C12);
            g.method_25300(font, fText, fX + fW / 2, y + 15, GOLD);
        }

        // ── Search bar ────────────────────────────────────────────────────
        int barY = y + headerH + 6;
        int barX = x + 8;
        int barW = w - 16;
        ModernRenderer.drawRoundedRectWithBorder(g, barX, barY, barW, searchBarH, 8,
                0xF20B1422, searchFocused ? (currentTab == Tab.MY_NOTES ? CYAN : GOLD) : 0x4038BDF8, 1);
        ModernRenderer.drawGlassRect(g, barX + 1, barY + 1, barW - 2, searchBarH - 2, 7, 0x10FFFFFF);
        g.method_25300(font, "🔍", barX + 12, barY + 8, searchFocused ? (currentTab == Tab.MY_NOTES ? CYAN : GOLD) : MUTED);
        String placeholder = en() ? "Search notes…" : "Rechercher une note…";
        // The placeholder shows only when the query is empty and the bar is not focused. Once
        // focused, an empty field shows just the cursor.
        String displaySearch = searchQuery.isEmpty() ? (searchFocused ? "" : placeholder) : searchQuery;
        int searchTextColor = searchQuery.isEmpty() ? (searchFocused ? TEXT_WHITE : MUTED) : TEXT_WHITE;
        // The cursor glyph shows when renderNowMs / 500 is even, so it blinks every 500 ms.
        g.method_51433(font, displaySearch + (searchFocused && (renderNowMs / 500) % 2 == 0 ? "▏" : ""),
                barX + 24, barY + 9, searchTextColor, false);
        // The right 24 px of the bar are left out so a click on the clear button does not also
        // refocus the field. Clicking elsewhere in the list does not unfocus it.
        if (click && inside(mx, my, barX, barY, barW - 24, searchBarH)) {
            searchFocused = true;
        }
        if (!searchQuery.isEmpty()) {
            boolean clearHover = inside(mx, my, barX + barW - 22, barY + 3, 20, 20);
            g.method_25300(font, "×", barX + barW - 12, barY + 8, clearHover ? 0xFFF87171 : MUTED);
            // Clearing also drops focus, so later typing goes back to the note handlers.
            if (click && clearHover) { searchQuery = ""; searchFocused = false; }
        }

        // ── Note list ─────────────────────────────────────────────────────
        int listTop = barY + searchBarH + 6;
        // Example: y = 0 and h = 300 give barY = 44, listTop = 76 and listH = 300 − 76 − 36 = 188.
        int listH   = h - (listTop - y) - navH;

        // This is the live list from PhoneState, so cards reflect changes made elsewhere on the
        // next frame.
        List<PhoneState.PhoneNote> rawList = currentTab == Tab.MY_NOTES
                ? PhoneDataManager.getState().localNotes
                : PhoneDataManager.getState().foundNotes;

        // With a blank query, filterNotes hands back the source list itself, not a filtered copy.
        List<PhoneState.PhoneNote> filtered = filterNotes(rawList, searchQuery);

        // The clip keeps scrolled cards inside the list area. It must be matched by the popClip
        // after the loop.
        AppRenderHost.PHONE.pushClip(g, x, listTop, w, listH);
        // Cards start 3 px below the list top, shifted up by the eased scroll truncated to whole
        // pixels.
        int cy = listTop + 3 - (int) scroll;

        if (filtered.isEmpty()) {
            int emptyY = listTop + listH / 3;
            String emptyIcon = searchQuery.isEmpty() ? (currentTab == Tab.MY_NOTES ? "📝" : "📜") : "🔍";
            g.method_25300(font, emptyIcon, x + w / 2, emptyY, 0xFFFFFFFF);
            String emptyTitle = searchQuery.isEmpty()
                    ? (currentTab == Tab.MY_NOTES ? (en() ? "No personal notes" : "Aucune note personnelle") : (en() ? "No found notes" : "Aucune note trouvée"))
                    : (en() ? "No matching note" : "Aucun résultat");
            g.method_25300(font, emptyTitle, x + w / 2, emptyY + 16, TEXT_WHITE);
            String emptySub = searchQuery.isEmpty()
                    ? (currentTab == Tab.MY_NOTES ? (en() ? "Tap + to create a note" : "Appuyez sur + pour créer une note") : (en() ? "Explore the world to discover lore" : "Explorez le monde pour en découvrir"))
                    : (en() ? "Try another search" : "Essayez une autre recherche");
            g.method_25300(font, emptySub, x + w / 2, emptyY + 28, MUTED);
            // Gives the empty state a content height, so maxScroll below is worked out the same
            // way as for cards.
            cy = emptyY + 60;
        } else {
            for (PhoneState.PhoneNote note : filtered) {
                int cardH = 50;
                // Hover also needs the pointer inside the visible list rectangle, so cards
                // scrolled under the header or nav cannot be clicked.
                boolean hover = inside(mx, my, x + 8, cy, w - 16, cardH) && my >= listTop && my < listTop + listH;
                int accentColor = currentTab == Tab.MY_NOTES ? CYAN : GOLD;

                ModernRenderer.drawRoundedRectWithBorder(g, x + 8, cy, w - 16, cardH, 8,
                        hover ? 0xF21B2A44 : 0xF210192A, hover ? accentColor : 0x3838BDF8, 1);
                ModernRenderer.drawGlassRect(g, x + 9, cy + 1, w - 18, 18, 7, 0x10FFFFFF);

                // Colored accent left bar (always visible)
                ModernRenderer.drawRoundedRect(g, x + 10, cy + 4, 3, cardH - 8, 1,
                        accentColor);

                // Date badge top-right
                String dateStr = formatDate(note.updatedAt);
                int dateW = font.method_1727(dateStr);
                g.method_51433(font, dateStr, x + w - 16 - dateW, cy + 8, 0xFF64748B, false);

                // Title
                String localizedTitle = note.displayTitle();
                // A blank display title falls back to a localized "untitled" label.
                String rawTitle = localizedTitle.isBlank() ? (en() ? "Untitled Note" : "Note sans titre") : localizedTitle;
                // Room is left for the date and the chevron. The marquee gets at least 20 px even
                // on very narrow screens.
                int maxTitleW = w - 44 - dateW;
                String displayTitle = QuestManager.getMarqueeText(rawTitle, Math.max(20, maxTitleW), font);
                g.method_51433(font, "§f§l" + displayTitle, x + 18, cy + 8, TEXT_WHITE, true);

                // Preview
                String cleanPreview = getCleanPreview(note.displayContent());
                int maxPreviewW = w - 46;
                // Newlines are already collapsed by getCleanPreview; the preview is then cut to
                // fit a single line.
                g.method_51433(font, font.method_27523(cleanPreview, maxPreviewW), x + 18, cy + 24, MUTED, false);

                // Found-note tag
                if (currentTab == Tab.FOUND_NOTES && !note.displayTag().isBlank()) {
                    String tagStr = "§e✦ " + note.displayTag();
                    g.method_51433(font, tagStr, x + 18, cy + 36, GOLD, false);
                }

                // Arrow chevron
                g.method_25303(font, "›", x + w - 18, cy + (cardH - 8) / 2, hover ? accentColor : 0xFF475569);

                // Opening a card from the found tab makes the editor read-only, because
                // renderEditor checks currentTab.
                if (click && hover) {
                    selected = note;
                    editingTitle = false;
                    searchFocused = false;
                }
                // Each card advances cy by 50 px of card plus a 5 px gap.
                cy += cardH + 5;
            }
        }

        // Adding scroll back undoes the shift applied to cy. Example: four cards give cy = listTop
        // + 3 − scroll + 220, so contentH = 233; with listH = 188 that makes maxScroll = 45.
        int contentH = cy - listTop + (int) scroll + 10;
        maxScroll = Math.max(0, contentH - listH);
        // Clamping here also bounds any offset set through setScrollOffset or lost after a search
        // shrinks the list.
        targetScroll = class_3532.method_15363(targetScroll, 0f, maxScroll);
        AppRenderHost.PHONE.popClip(g);

        // ── Bottom sub-nav ────────────────────────────────────────────────
        renderBottomNav(g, font, x, y + h - navH, w, navH, mx, my, click);
    }

    // ── Sub-nav ────────────────────────────────────────────────────────────

    private void renderBottomNav(class_332 g, class_327 font, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Two equal-width tabs. Switching tabs resets scroll and clears the search, so a query
        // from one tab never filters the other.
        ModernRenderer.drawGlassRect(g, x, y, w, h, 0, 0xF80B1019);
        g.method_25294(x, y, x + w, y + 1, 0xFF1C2D44);

        int tabCount = 2;
        // Integer division; an odd width leaves the last pixel column outside both tabs.
        int tabW = w / tabCount;

        // Tab: Mes Notes
        boolean active1 = currentTab == Tab.MY_NOTES;
        int tx1 = x;
        boolean hov1 = inside(mx, my, tx1, y, tabW, h);
        if (active1) {
            ModernRenderer.drawRoundedRectWithBorder(g, tx1 + 4, y + 3, tabW - 8, h - 6, 6,
                    0xFF14243A, CYAN, 1);
            // Top accent line
            ModernRenderer.drawRoundedRect(g, tx1 + tabW / 2 - 8, y + 4, 16, 2, 1, CYAN);
        } else if (hov1) {
            ModernRenderer.drawRoundedRect(g, tx1 + 4, y + 3, tabW - 8, h - 6, 6, 0xFF141E34);
        }
        g.method_25300(font, "📝", tx1 + tabW / 2, y + 6, active1 ? 0xFFFFFFFF : (hov1 ? 0xFFE2E8F0 : 0xFF8896AB));
        // Push, move to the label centre, scale to 0.75, draw at the origin, then pop. This
        // centres a smaller label without changing anything drawn after it.
        g.method_51448().method_22903();
        g.method_51448().method_22904(tx1 + tabW / 2.0, y + 21, 0);
        float s1 = 0.75f;
        g.method_51448().method_22905(s1, s1, 1.0f);
        g.method_25300(font, loc("Mes Notes", "My Notes"), 0, 0, active1 ? 0xFFE0F2FE : (hov1 ? 0xFFCBD5E1 : 0xFF64748B));
        g.method_51448().method_22909();
        // Only the inactive tab reacts, so clicking the current tab keeps its scroll and search.
        if (click && hov1 && !active1) {
            currentTab = Tab.MY_NOTES;
            targetScroll = 0f;
            searchQuery = "";
            searchFocused = false;
        }

        // Tab: Trouvées
        boolean active2 = currentTab == Tab.FOUND_NOTES;
        int tx2 = x + tabW;
        boolean hov2 = inside(mx, my, tx2, y, tabW, h);
        if (active2) {
            ModernRenderer.drawRoundedRectWithBorder(g, tx2 + 4, y + 3, tabW - 8, h - 6, 6,
                    0xFF2A1C12, GOLD, 1);
            ModernRenderer.drawRoundedRect(g, tx2 + tabW / 2 - 8, y + 4, 16, 2, 1, GOLD);
        } else if (hov2) {
            ModernRenderer.drawRoundedRect(g, tx2 + 4, y + 3, tabW - 8, h - 6, 6, 0xFF141E34);
        }
        g.method_25300(font, "📜", tx2 + tabW / 2, y + 6, active2 ? 0xFFFFFFFF : (hov2 ? 0xFFE2E8F0 : 0xFF8896AB));
        g.method_51448().method_22903();
        g.method_51448().method_22904(tx2 + tabW / 2.0, y + 21, 0);
        float s2 = 0.75f;
        g.method_51448().method_22905(s2, s2, 1.0f);
        g.method_25300(font, loc("Trouvées", "Found"), 0, 0, active2 ? 0xFFFEF3C7 : (hov2 ? 0xFFCBD5E1 : 0xFF64748B));
        g.method_51448().method_22909();
        if (click && hov2 && !active2) {
            currentTab = Tab.FOUND_NOTES;
            targetScroll = 0f;
            searchQuery = "";
            searchFocused = false;
        }
    }

    // ── Editor ─────────────────────────────────────────────────────────────

    private void renderEditor(class_332 g, class_327 font, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Locked notes and every note on the found tab are read-only: no title focus, no body
        // cursor, no delete button, and key and char input is refused.
        boolean isReadOnly = selected.locked || currentTab == Tab.FOUND_NOTES;

        // ── Editor Header ─────────────────────────────────────────────────
        ModernRenderer.drawGlassRect(g, x, y, w, 38, 0, 0xF80B1019);
        g.method_25294(x, y + 37, x + w, y + 38, 0x4038BDF8);

        // Back button
        boolean backHover = inside(mx, my, x + 6, y + 7, 24, 24);
        ModernRenderer.drawRoundedRectWithBorder(g, x + 6, y + 7, 24, 24, 6,
                backHover ? 0xFF0284C7 : 0xFF14243A, backHover ? CYAN : 0x4038BDF8, 1);
        g.method_25300(font, "←", x + 18, y + 14, 0xFFFFFFFF);
        // Back saves but does not stamp updatedAt, unlike the Done button and the closing key in
        // keyPressed.
        if (click && backHover) {
            selected = null;
            save();
            return;
        }

        // Editor title
        String editorTitle = isReadOnly
                ? (en() ? "READING NOTE" : "LECTURE NOTE")
                : (en() ? "EDIT NOTE" : "ÉDITION NOTE");
        g.method_25303(font, "✦ §l" + editorTitle, x + 36, y + 14, isReadOnly ? GOLD : CYAN);

        if (!isReadOnly) {
            // This label is static; it does not track whether the last saveAsync finished.
            g.method_51433(font, "💾 " + (en() ? "Saved" : "Sauvegardé"), x + w - 74, y + 14, 0xFF34D399, false);
        }

        // ── Title field ───────────────────────────────────────────────────
        int titleBoxY = y + 44;
        int titleBoxH = 28;
        ModernRenderer.drawRoundedRectWithBorder(g, x + 8, titleBoxY, w - 16, titleBoxH, 8,
                editingTitle ? 0xFF17263A : 0xFF101827, editingTitle ? CYAN : 0x3038BDF8, 1);

        // Read-only notes show the display* values, while editable notes show and edit the raw
        // title and content fields that charTyped changes.
        String effectiveTitle = isReadOnly ? selected.displayTitle() : selected.title;
        String effectiveContent = isReadOnly ? selected.displayContent() : selected.content;
        String titleDisplay = effectiveTitle.isEmpty()
                ? (editingTitle ? "" : (en() ? "Note title…" : "Titre de la note…"))
                : effectiveTitle;
        int titleColor = effectiveTitle.isEmpty()
                ? (editingTitle ? TEXT_WHITE : MUTED)
                : TEXT_WHITE;
        g.method_51433(font,
                (editingTitle ? "§f§l" : "§l") + titleDisplay +
                (editingTitle && (renderNowMs / 500) % 2 == 0 ? "▏" : ""),
                x + 16, titleBoxY + 10, titleColor, false);
        // A click on the title box gives it typing focus; the click on the body further down takes
        // focus back.
        if (click && inside(mx, my, x + 8, titleBoxY, w - 16, titleBoxH) && !isReadOnly) {
            editingTitle = true;
        }

        // Date/tag line for read-only notes
        int bodyY = titleBoxY + titleBoxH + 8;
        // Date and tag are joined with a separator only when both exist. The line pushes the body
        // down by 15 px.
        if (isReadOnly && (!selected.displayDate().isBlank() || !selected.displayTag().isBlank())) {
            String meta = (selected.displayDate().isBlank() ? "" : selected.displayDate())
                    + (!selected.displayDate().isBlank() && !selected.displayTag().isBlank() ? "  ·  " : "")
                    + (selected.displayTag().isBlank() ? "" : selected.displayTag());
            g.method_25300(font, "§6" + meta, x + w / 2, bodyY, 0xFFB7791F);
            bodyY += 15;
        }

        // ── Body field ────────────────────────────────────────────────────
        int bottomActionH = 38;
        // Example: h = 300 with no meta line gives bodyY = y + 80, so bodyH = 300 − 80 − 38 − 6 =
        // 176.
        int bodyH = h - (bodyY - y) - bottomActionH - 6;
        ModernRenderer.drawRoundedRectWithBorder(g, x + 8, bodyY, w - 16, bodyH, 8,
                !editingTitle ? 0xFF131F33 : 0xFF0E1726, !editingTitle ? CYAN : 0x3038BDF8, 1);

        List<class_5481> wrappedLines = new ArrayList<>();
        // Notes with a sourceKey are read through SafeNoteMarkdown. An empty parsed line becomes a
        // single space so a blank line still takes up a row.
        if (isReadOnly && !selected.sourceKey.isBlank()) {
            for (class_2561 line : SafeNoteMarkdown.parse(effectiveContent)) {
                if (line.getString().isEmpty()) {
                    wrappedLines.add(class_2561.method_43470(" ").method_30937());
                } else {
                    wrappedLines.addAll(font.method_1728(line, w - 34));
                }
            }
        } else {
            // Any other note is wrapped as one plain text, with the blinking cursor added only
            // while the body of an editable note has focus.
            wrappedLines = font.method_1728(class_2561.method_43470(
                    effectiveContent + (!editingTitle && !isReadOnly && (renderNowMs / 500) % 2 == 0 ? "▏" : "")), w - 34);
        }
        int lineY = bodyY + 10;
        for (class_5481 wrappedLine : wrappedLines) {
            // Lines that would pass the bottom margin are not drawn at all; the body has no
            // scrolling and uses 12 px line spacing.
            if (lineY + 10 > bodyY + bodyH - 14) break;
            g.method_51430(font, wrappedLine, x + 16, lineY, TEXT_WHITE, false);
            lineY += 12;
        }

        // Char count
        String charCountStr = effectiveContent.length() + "/4000";
        g.method_51433(font, charCountStr,
                x + w - font.method_1727(charCountStr) - 16, bodyY + bodyH - 12,
                0xFF64748B, false);

        if (click && inside(mx, my, x + 8, bodyY, w - 16, bodyH) && !isReadOnly) {
            editingTitle = false;
        }

        // ── Bottom action bar ─────────────────────────────────────────────
        int actionY = y + h - bottomActionH - 2;
        if (!isReadOnly) {
            // Delete button
            int delW = (w - 24) / 2;
            boolean delHover = inside(mx, my, x + 8, actionY, delW, 28);
            ModernRenderer.drawRoundedRectWithBorder(g, x + 8, actionY, delW, 28, 7,
                    delHover ? 0xFFDC2626 : 0xFF7F1D1D, delHover ? 0xFFF87171 : 0xFFB91C1C, 1);
            g.method_25300(font, "🗑 " + (en() ? "Delete" : "Supprimer"),
                    x + 8 + delW / 2, actionY + 9, 0xFFFFFFFF);
            // Delete removes the note from localNotes, saves and returns at once, so nothing below
            // reads the now-null selected.
            if (click && delHover) {
                PhoneDataManager.getState().localNotes.remove(selected);
                selected = null;
                save();
                showToast(en() ? "Note deleted" : "Note supprimée");
                return;
            }

            // Save/Done button
            int doneX = x + 16 + delW;
            int doneW = w - 24 - delW;
            boolean doneHover = inside(mx, my, doneX, actionY, doneW, 28);
            ModernRenderer.drawRoundedRectWithBorder(g, doneX, actionY, doneW, 28, 7,
                    doneHover ? 0xFF0284C7 : 0xFF0369A1, doneHover ? CYAN : 0x8038BDF8, 1);
            g.method_25300(font, "✓ " + (en() ? "Done" : "Terminer"),
                    doneX + doneW / 2, actionY + 9, 0xFFFFFFFF);
            // Done stamps updatedAt before clearing the selection, so the list's relative date
            // shows "Now".
            if (click && doneHover) {
                selected.updatedAt = System.currentTimeMillis();
                selected = null;
                save();
            }
        } else {
            // Close/Back button (full width)
            int fullW = w - 16;
            boolean closeHover = inside(mx, my, x + 8, actionY, fullW, 28);
            ModernRenderer.drawRoundedRectWithBorder(g, x + 8, actionY, fullW, 28, 7,
                    closeHover ? 0xFF0284C7 : 0xFF14243A, closeHover ? CYAN : 0x4038BDF8, 1);
            g.method_25300(font, "← " + (en() ? "Back to Notes" : "Retour aux notes"),
                    x + 8 + fullW / 2, actionY + 9, 0xFFFFFFFF);
            // Closing a read-only note changes no data, so nothing is saved.
            if (click && closeHover) {
                selected = null;
            }
        }
    }

    // ── Keyboard/Char ──────────────────────────────────────────────────────

    public boolean keyPressed(int key, int scan, int mods) {
        // The search field takes input first. Two codes drop focus, and another removes the last
        // query character.
        if (searchFocused) {
            if (key == 256 || key == 257) { searchFocused = false; return true; }
            if (key == 259 && !searchQuery.isEmpty()) { searchQuery = searchQuery.substring(0, searchQuery.length() - 1); return true; }
        }
        // Without a selected note, only the search field can consume keys.
        if (selected == null) return false;
        // This code closes the editor from any mode, including read-only. It stamps updatedAt and
        // saves first.
        if (key == 256) { selected.updatedAt = System.currentTimeMillis(); selected = null; save(); return true; }
        // Read-only notes consume no other keys, so they fall through to the caller.
        if (selected.locked || currentTab == Tab.FOUND_NOTES) return false;

        // Toggles typing between the title and the body.
        if (key == 258) { editingTitle = !editingTitle; return true; }
        // Removes the last character of the focused field. It still stamps and saves when the
        // field is already empty.
        if (key == 259) {
            if (editingTitle && !selected.title.isEmpty()) selected.title = selected.title.substring(0, selected.title.length() - 1);
            else if (!editingTitle && !selected.content.isEmpty()) selected.content = selected.content.substring(0, selected.content.length() - 1);
            selected.updatedAt = System.currentTimeMillis();
            save();
            return true;
        }
        // In the title this code moves focus to the body; in the body it adds a newline while the
        // body is under 4000 characters.
        if (key == 257) {
            if (editingTitle) editingTitle = false;
            else if (selected.content.length() < 4000) selected.content += "\n";
            selected.updatedAt = System.currentTimeMillis();
            save();
            return true;
        }
        return false;
    }

    public boolean charTyped(char ch, int mods) {
        // Control characters are rejected here, so only printable text reaches the query, title or
        // body.
        if (Character.isISOControl(ch)) return false;
        if (searchFocused) {
            // The query is capped at 50 characters. Extra characters are dropped but still
            // reported as consumed.
            if (searchQuery.length() < 50) searchQuery += ch;
            return true;
        }
        if (selected == null || selected.locked || currentTab == Tab.FOUND_NOTES) return false;
        // The title is capped at 80 characters and the body at 4000. Every typed character stamps
        // updatedAt and triggers a save.
        if (editingTitle && selected.title.length() < 80) selected.title += ch;
        else if (!editingTitle && selected.content.length() < 4000) selected.content += ch;
        selected.updatedAt = System.currentTimeMillis();
        save();
        return true;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private void ensureData() {
        PhoneState state = PhoneDataManager.getState();
        // sync runs on every frame, because ensureData is called from render before anything is
        // drawn.
        StructureNoteDiscoveryClient.sync();
        if (state.localNotes == null) state.localNotes = new ArrayList<>();
        if (state.foundNotes == null) state.foundNotes = new ArrayList<>();

        // An empty found list is refilled with three sample notes whose text uses the language
        // active at that moment. Seeding then saves, so the samples persist.
        if (state.foundNotes.isEmpty()) {
            state.foundNotes.add(new PhoneState.PhoneNote(
                    en() ? "Old Fisherman's Diary" : "Journal d'un Vieux Pêcheur",
                    en() ? "South of the bridge, during full moon nights, giant water creatures emerge from deep trenches. Watch out for whirlpools and bring high-tier rods!" : "Au sud du pont, lors des nuits de pleine lune, les Léviator émergent des eaux profondes. Prenez garde aux courants et préparez vos meilleures cannes !",
                    "Pêcheur Barnabé",
                    "EXPLORATION"
            ));
            state.foundNotes.add(new PhoneState.PhoneNote(
                    en() ? "Onyx Ruins Ancient Inscription" : "Inscription des Ruines d'Onyx",
                    en() ? "Those who carry the Master's Crest shall unseal the hidden underground sanctuary beneath the central battlefield arena." : "Ceux qui portent la marque du Maître ouvriront le passage scellé au cœur de l'arène antique des dresseurs.",
                    "Archéologue Mystérieux",
                    "LORE"
            ));
            state.foundNotes.add(new PhoneState.PhoneNote(
                    en() ? "VelneZa Survival Guide" : "Guide de Survie VelneZa",
                    en() ? "Remember to use your PokéMap to mark strategic waypoints, check arena schedules, and claim daily academy rewards!" : "N'oubliez pas d'utiliser votre PokéMap pour enregistrer vos points de passage, surveiller les arènes et valider vos cours d'académie !",
                    "Professeur Chen",
                    "GUIDE"
            ));
            save();
        }
    }

    /**
     * A case-insensitive substring search over the displayed fields and both language variants, so
     * a query in either language matches. toLowerCase uses the default locale.
     */
    private List<PhoneState.PhoneNote> filterNotes(List<PhoneState.PhoneNote> source, String query) {
        if (query == null || query.isBlank()) return source;
        String q = query.toLowerCase();
        return source.stream()
                .filter(n -> (n.displayTitle() != null && n.displayTitle().toLowerCase().contains(q))
                        || (n.displayContent() != null && n.displayContent().toLowerCase().contains(q))
                        || (n.displayTag() != null && n.displayTag().toLowerCase().contains(q))
                        || (n.titleFr != null && n.titleFr.toLowerCase().contains(q))
                        || (n.titleEn != null && n.titleEn.toLowerCase().contains(q))
                        || (n.contentFr != null && n.contentFr.toLowerCase().contains(q))
                        || (n.contentEn != null && n.contentEn.toLowerCase().contains(q))
                        || (n.tagFr != null && n.tagFr.toLowerCase().contains(q))
                        || (n.tagEn != null && n.tagEn.toLowerCase().contains(q)))
                .collect(Collectors.toList());
    }

    private String getCleanPreview(String content) {
        if (content == null || content.isBlank()) return en() ? "No additional text..." : "Aucun texte supplémentaire...";
        // Example: "a\r\n\n  b" becomes "a b". Text made only of whitespace falls back to the
        // localized placeholder.
        String cleaned = content.replace("\r\n", " ").replace("\n", " ").replace("\r", " ");
        cleaned = cleaned.replaceAll("\\s+", " ").trim();
        return cleaned.isEmpty() ? (en() ? "No additional text..." : "Aucun texte supplémentaire...") : cleaned;
    }

    /**
     * A timestamp of zero or below gives an empty badge. Example: a note 90 minutes old gives
     * 5,400,000 / 3,600,000 = 1, shown as "1h".
     */
    private String formatDate(long timestamp) {
        if (timestamp <= 0L) return "";
        long diff = System.currentTimeMillis() - timestamp;
        if (diff < 60_000L) return en() ? "Now" : "À l'instant";
        if (diff < 3_600_000L) return (diff / 60_000L) + "m";
        if (diff < 86_400_000L) return (diff / 3_600_000L) + "h";
        return DATE_FORMAT.format(new Date(timestamp));
    }

    /**
     * Setting the time here restarts the 3000 ms window that render checks.
     */
    private void showToast(String msg) { status = msg; statusTime = System.currentTimeMillis(); }
    private void save() { PhoneDataManager.saveAsync(); }
    /**
     * Only negative offsets are clamped here; the upper bound is applied on the next list render.
     */
    public void setScrollOffset(float offset) { this.targetScroll = Math.max(0, offset); }
    public float getScrollOffset() { return targetScroll; }
    /**
     * Both edges count as inside, so a point on the right or bottom border is a hit.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
