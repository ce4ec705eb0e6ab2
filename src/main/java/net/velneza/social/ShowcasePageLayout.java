/*
 * Computes screen-space rectangles for every showcase section and slot from the showcase's
 * capacities, a viewport origin, width and scroll offset. build stacks the sections top to bottom
 * and returns a Page; the page's slot rectangles serve mouse hit testing through slotAt.
 * anchorOffset rebuilds the page at origin zero with no scroll to find where a named section
 * starts. When safeWidth is 620 or more, sprites and music sit in a left column beside stacked
 * warp and library cards. Below that, sprites and music stack and warp and library share one row.
 */
package net.velneza.social;

import java.util.ArrayList;
import java.util.List;

final class ShowcasePageLayout {
    private static final int SECTION_GAP = 9;
    private static final int HEADER_HEIGHT = 18;
    private static final int SLOT_GAP = 5;

    enum Shape { ROUND, CARD, POKEMON }

    private ShowcasePageLayout() {}

    static Page build(
            ShowcaseData.Showcase showcase,
            int x,
            int viewportTop,
            int width,
            int viewportHeight,
            int scroll) {
        // Keeps a 4 pixel margin but never goes below 80, so very narrow widths still produce
        // positive column sizes.
        int safeWidth = Math.max(80, width - 4);
        boolean compact = safeWidth < 620;
        List<Section> sections = new ArrayList<>();
        int cursor = 0;
        if (!compact) {
            // The right column is a quarter of the width clamped to 150..220. For example, width
            // 1004 gives safeWidth 1000; 1000/4 = 250 clamps to 220, leaving a left column of 1000
            // - 220 - 12 = 768.
            int rightWidth = Math.max(150, Math.min(220, safeWidth / 4));
            int leftWidth = safeWidth - rightWidth - 12;
            Section sprites = section(showcase, "trainer_sprite", x, viewportTop + cursor - scroll, leftWidth, 8, 50, Shape.ROUND);
            sections.add(sprites);
            Section music = section(showcase, "battle_music", x, sprites.y + sprites.h + SLOT_GAP, leftWidth, 8, 50, Shape.ROUND);
            sections.add(music);
            int rightX = x + leftWidth + 12;
            Section warps = section(showcase, "warp", rightX, viewportTop + cursor - scroll, rightWidth, 2, 52, Shape.CARD);
            sections.add(warps);
            Section library = section(showcase, "library", rightX, warps.y + warps.h + SLOT_GAP, rightWidth, 1, 52, Shape.CARD);
            sections.add(library);
            // Sets cursor to the bottom of the taller column, measured from the unscrolled content
            // top, plus the section gap. Every later y is viewportTop + cursor - scroll.
            cursor += Math.max(music.y + music.h, library.y + library.h) - (viewportTop - scroll) + SECTION_GAP;
        } else {
            Section sprites = section(showcase, "trainer_sprite", x, viewportTop + cursor - scroll, safeWidth, 8, 50, Shape.ROUND);
            sections.add(sprites);
            cursor += sprites.h + SLOT_GAP;
            Section music = section(showcase, "battle_music", x, viewportTop + cursor - scroll, safeWidth, 8, 50, Shape.ROUND);
            sections.add(music);
            cursor += music.h + SECTION_GAP;

            int libraryMinimum = 48;
            // Warp takes about two thirds of the row but always leaves 48 pixels plus an 8 pixel
            // gap for the library. For example, safeWidth 300 gives min(244, 196) = 196, so the
            // library gets 96.
            int warpWidth = Math.max(60, Math.min(safeWidth - libraryMinimum - 8, (safeWidth * 2 / 3) - 4));
            int libraryWidth = Math.max(libraryMinimum, safeWidth - warpWidth - 8);
            Section warps = section(showcase, "warp", x, viewportTop + cursor - scroll, warpWidth, 2, 50, Shape.CARD);
            sections.add(warps);
            Section library = section(showcase, "library", x + warpWidth + 8, viewportTop + cursor - scroll, libraryWidth, 1, 50, Shape.CARD);
            sections.add(library);
            cursor += Math.max(warps.h, library.h) + SECTION_GAP;
        }

        Section cards = section(showcase, "card", x, viewportTop + cursor - scroll, safeWidth, 8, 61, Shape.CARD);
        sections.add(cards);
        cursor += cards.h + SECTION_GAP;
        Section cosmetics = section(showcase, "cosmetic", x, viewportTop + cursor - scroll, safeWidth, 8, 50, Shape.ROUND);
        sections.add(cosmetics);
        cursor += cosmetics.h + SECTION_GAP;
        Section pokemon = section(showcase, "pokemon", x, viewportTop + cursor - scroll, safeWidth, 7, 49, Shape.POKEMON);
        sections.add(pokemon);
        cursor += pokemon.h;
        int totalHeight = Math.max(0, cursor);
        // Scroll can never exceed content height minus viewport height. A zero or negative
        // viewport is treated as 1 pixel.
        int maximumScroll = Math.max(0, totalHeight - Math.max(1, viewportHeight));
        return new Page(List.copyOf(sections), totalHeight, maximumScroll);
    }

    static int anchorOffset(ShowcaseData.Showcase showcase, String target, int width) {
        // Zero origin and zero scroll make each section's y its distance from the content top. The
        // huge viewport height keeps maximum scroll at zero.
        Page page = build(showcase, 0, 0, width, 536870911, 0);
        String canonical = ShowcaseData.canonicalSection(target);
        for (Section section : page.sections) {
            if (section.id.equals(canonical)) return Math.max(0, section.y);
        }
        // An unknown target scrolls to the top.
        return 0;
    }

    private static Section section(
            ShowcaseData.Showcase showcase,
            String id,
            int x,
            int y,
            int width,
            int requestedColumns,
            int requestedHeight,
            Shape shape) {
        int maximum = Math.max(0, showcase.maximumCapacity(id));
        // Columns never exceed the slot count, so a three-slot section uses three columns. Rows
        // use ceiling division: 10 slots in 8 columns gives 2 rows.
        int columns = Math.max(1, Math.min(requestedColumns, Math.max(1, maximum)));
        int rows = maximum == 0 ? 0 : (maximum + columns - 1) / columns;
        // Width per column after the 5 pixel gaps, never below 20.
        int rawWidth = Math.max(20, (width - SLOT_GAP * Math.max(0, columns - 1)) / columns);
        // ROUND slots are square and capped at the requested height. CARD and POKEMON slots fill
        // the column width at the requested height.
        int slotWidth = shape == Shape.ROUND ? Math.min(requestedHeight, rawWidth) : rawWidth;
        int slotHeight = shape == Shape.ROUND ? slotWidth : requestedHeight;
        int gap = SLOT_GAP;
        if (shape == Shape.ROUND && columns > 1) {
            // Spreads round slots across the spare width. For example, width 500 with 8 slots of
            // 50 gives (500 - 400) / 7 = 14.
            gap = Math.max(SLOT_GAP, (width - columns * slotWidth) / (columns - 1));
        }
        int usedWidth = columns * slotWidth + Math.max(0, columns - 1) * gap;
        // Centres the row when the slots use less than the full width.
        int startX = x + Math.max(0, (width - usedWidth) / 2);
        List<SlotRect> slots = new ArrayList<>(maximum);
        for (int index = 0; index < maximum; index++) {
            int sx = startX + (index % columns) * (slotWidth + gap);
            int sy = y + HEADER_HEIGHT + (index / columns) * (slotHeight + SLOT_GAP);
            slots.add(new SlotRect(id, index, sx, sy, slotWidth, slotHeight,
                    index < showcase.capacity(id), showcase.unlockTier(id, index), shape));
        }
        // A section with no slots still reserves 18 pixels below its header.
        int height = HEADER_HEIGHT + (rows == 0 ? 18 : rows * (slotHeight + SLOT_GAP) - SLOT_GAP);
        return new Section(id, x, y, width, height, List.copyOf(slots), shape);
    }

    record Page(List<Section> sections, int contentHeight, int maxScroll) {
        /**
         * Returns the first slot containing the point, in section order, or null when none does.
         */
        SlotRect slotAt(double mouseX, double mouseY) {
            for (Section section : sections) {
                for (SlotRect slot : section.slots) {
                    if (ShowcaseUi.inside(mouseX, mouseY, slot.x, slot.y, slot.w, slot.h)) return slot;
                }
            }
            return null;
        }
    }

    record Section(String id, int x, int y, int w, int h, List<SlotRect> slots, Shape shape) {}

    record SlotRect(
            String section,
            int index,
            int x,
            int y,
            int w,
            int h,
            boolean unlocked,
            int unlockTier,
            Shape shape) {}
}
