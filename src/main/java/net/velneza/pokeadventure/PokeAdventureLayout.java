/*
 * Computes the pixel geometry and mouse hit-testing for the starter picker, the card grid, the
 * move-learning screen, the bag and the log view, plus the tile range around a player. Each screen
 * has a family of static functions built from the screen width or height and the constants below,
 * and they feed one another: moveDetailX depends on moveListX and moveListW, and moveSlotsY
 * depends on moveDetailH. Drawing code and click handling must call the same functions so that
 * what is drawn and what is clicked stay aligned. Rectangles are returned as {x, y, w, h} arrays
 * and are tested half-open by inside.
 */
package net.velneza.pokeadventure;

/**
 * One source for the logic and rendering geometry of the custom PokeAdventure
 * menus.
 */
public final class PokeAdventureLayout {
    public static final int STARTER_FRAME_W = 340;
    public static final int STARTER_FRAME_H = 280;
    public static final int STARTER_HEADER_H = 28;
    public static final int STARTER_BALL_SIZE = 44;
    public static final int STARTER_SPRITE_SIZE = 56;
    public static final int STARTER_SLOTS = 3;

    public static final int MOVE_MAX_W = 620;
    public static final int MOVE_MAX_H = 360;
    public static final int MOVE_HEADER_H = 27;
    public static final int MOVE_SUBTITLE_H = 21;
    public static final int MOVE_STATUS_H = 26;
    public static final int MOVE_GUTTER = 12;
    public static final int MOVE_GAP = 10;
    public static final int MOVE_DETAIL_MIN_H = 60;
    public static final int MOVE_DETAIL_MAX_H = 116;
    public static final int MOVE_SLOT_H = 25;
    public static final int MOVE_SLOT_GAP = 6;
    public static final int MOVE_SLOTS_LABEL_H = 17;
    /**
     * One slot pitch (25 + 6 = 31). Slot rows, the learn button offset and moveSlotsBlockH all
     * step by this.
     */
    public static final int MOVE_SLOT_ROW = MOVE_SLOT_H + MOVE_SLOT_GAP;
    public static final int MOVE_ACTION_H = 24;
    public static final int MOVE_ROW_H = 25;
    public static final int MOVE_ROW_INNER_H = 21;

    public static final int BAG_MARGIN = 26;
    public static final int BAG_TABS_Y = 58;
    public static final int BAG_TAB_H = 30;
    public static final int BAG_TAB_GAP = 4;
    public static final int BAG_TOOLS_Y = 96;
    public static final int BAG_TOOLS_H = 24;
    public static final int BAG_LIST_Y = 130;
    public static final int BAG_ROW_H = 30;
    public static final int BAG_ROW_GAP = 4;
    public static final int BAG_COLUMN_GAP = 16;
    public static final int BAG_FOOTER_H = 76;

    public static final int LOG_MARGIN = 26;
    public static final int LOG_STATUS_Y = 56;
    public static final int LOG_STATUS_H = 34;
    public static final int LOG_BODY_Y = 100;
    public static final int LOG_FOOTER_H = 74;

    private PokeAdventureLayout() {
    }

    public record TileBounds(int minX, int minY, int maxX, int maxY) {
    }

    /**
     * Returns the tile range to draw around the player: half the screen in tiles, rounded up, plus
     * two tiles of margin. The mins are clamped at 0 and the maxes at the grid size, so max reads
     * as one past the last tile. Example: screenWidth 320, tileSize 16, playerX 5.5 gives radiusX
     * = ceil(10) + 2 = 12, minX = max(0, 5 - 12) = 0 and maxX = min(gridWidth, 6 + 12 + 1 = 19).
     */
    public static TileBounds visibleTiles(int gridWidth, int gridHeight, int screenWidth, int screenHeight,
            float playerX, float playerY, int tileSize) {
        // Math.max(1, tileSize) keeps a zero or negative tile size from dividing by zero.
        int radiusX = (int) Math.ceil(screenWidth / (2.0D * Math.max(1, tileSize))) + 2;
        int radiusY = (int) Math.ceil(screenHeight / (2.0D * Math.max(1, tileSize))) + 2;
        return new TileBounds(
                Math.max(0, (int) Math.floor(playerX) - radiusX),
                Math.max(0, (int) Math.floor(playerY) - radiusY),
                Math.min(gridWidth, (int) Math.ceil(playerX) + radiusX + 1),
                Math.min(gridHeight, (int) Math.ceil(playerY) + radiusY + 1));
    }

    /**
     * One column per 140 px after a 24 px total side padding, clamped to 1..4. Width 400 gives 376
     * / 140 = 2, width 100 still gives 1, and width 700 is capped at 4.
     */
    public static int columns(int width) {
        return Math.max(1, Math.min(4, (width - 24) / 140));
    }

    public static int cardWidth(int width) {
        int columns = columns(width);
        // Splits the padded width into equal cards with 8 px gaps between columns. Width 400 gives
        // (400 - 24 - 8) / 2 = 184.
        return Math.max(1, (width - 24 - (columns - 1) * 8) / columns);
    }

    /**
     * Maps a mouse point to a card index, or -1 for the header above y 54, the footer band of 58
     * px, the gaps, or a cell past count. Cards start at (12, 56), step card + 8 across and 62
     * down, and are 54 tall, so the last 8 px of each step is a gap. Scroll is added so the result
     * is an absolute index. Example: width 400 (card 184), mouse (100, 120), scroll 0 gives localX
     * 88, localY 64, column 0, row 1, and 64 % 62 = 2 < 54, so index 2.
     */
    public static int hitCard(int width, int height, double mouseX, double mouseY, int scroll, int count) {
        if (mouseY < 54 || mouseY >= height - 58 || mouseX < 12) {
            return -1;
        }
        int columns = columns(width);
        int card = cardWidth(width);
        double localX = mouseX - 12;
        double localY = mouseY - 56 + scroll;
        // Needed because the accepted band starts at y 54 but cards start at 56, so with no scroll
        // the first two pixels give a negative localY.
        if (localY < 0) {
            return -1;
        }
        int column = (int) (localX / (card + 8));
        int row = (int) (localY / 62);
        if (column >= columns || localX % (card + 8) >= card || localY % 62 >= 54) {
            return -1;
        }
        int index = row * columns + column;
        return index >= 0 && index < count ? index : -1;
    }

    public static int starterFrameX(int width) {
        return width / 2 - STARTER_FRAME_W / 2;
    }

    public static int starterFrameY(int height) {
        // Centred vertically, then lifted 10 px.
        return height / 2 - STARTER_FRAME_H / 2 - 10;
    }

    public static int starterBallCenterX(int width, int index) {
        // Index is clamped to the three slots 0..2. Slot 1 sits at the frame centre and the others
        // sit one third of the frame width (113 px) to either side. Width 800 gives centres 287,
        // 400 and 513.
        int slot = Math.max(0, Math.min(2, index));
        return starterFrameX(width) + STARTER_FRAME_W / 2
                + (slot - 1) * (STARTER_FRAME_W / STARTER_SLOTS);
    }

    public static int starterBallCenterY(int height) {
        return starterFrameY(height) + STARTER_HEADER_H + 94;
    }

    public static int starterTableY(int height) {
        return starterFrameY(height) + STARTER_HEADER_H + 114;
    }

    public static int starterStageTop(int height) {
        return starterBallCenterY(height) - STARTER_BALL_SIZE / 2 - STARTER_SPRITE_SIZE - 12;
    }

    public static int starterCardY(int height) {
        return starterFrameY(height) + STARTER_HEADER_H + 130;
    }

    public static int starterCardH() {
        // Whatever frame height is left after the header and the 170 px above the card: 280 - 28 -
        // 170 = 82.
        return STARTER_FRAME_H - STARTER_HEADER_H - 170;
    }

    public static int starterFooterY(int height) {
        return starterFrameY(height) + STARTER_FRAME_H - 30;
    }

    /**
     * Hit zone reaches from 6 px above the sprite stage down to 22 px below the table line, and
     * spans ±56 px (one sprite size) around each ball centre. With 113 px between centres the
     * zones cannot overlap, so the first match is the only match.
     */
    public static int starterHitSlot(int width, int height, double mouseX, double mouseY) {
        int top = starterBallCenterY(height) - STARTER_BALL_SIZE / 2 - STARTER_SPRITE_SIZE - 6;
        int bottom = starterTableY(height) + 22;
        if (mouseY < top || mouseY > bottom) {
            return -1;
        }
        for (int index = 0; index < STARTER_SLOTS; index++) {
            int centre = starterBallCenterX(width, index);
            if (mouseX >= centre - STARTER_SPRITE_SIZE && mouseX <= centre + STARTER_SPRITE_SIZE) {
                return index;
            }
        }
        return -1;
    }

    public static int moveFrameW(int width) {
        // Frame width is the window minus both gutters, but never under 240 or over 620. Width 500
        // gives 476.
        return Math.min(MOVE_MAX_W, Math.max(240, width - MOVE_GUTTER * 2));
    }

    public static int moveFrameH(int height) {
        return Math.min(MOVE_MAX_H, Math.max(180, height - 20));
    }

    public static int moveFrameX(int width) {
        // The lower bound of 12 keeps the frame at the gutter when the 240 minimum is wider than
        // the window allows.
        return Math.max(MOVE_GUTTER, (width - moveFrameW(width)) / 2);
    }

    public static int moveFrameY(int height) {
        return Math.max(10, (height - moveFrameH(height)) / 2);
    }

    public static int moveContentY(int height) {
        return moveFrameY(height) + MOVE_HEADER_H + MOVE_SUBTITLE_H;
    }

    public static int moveContentH(int height) {
        // Space between the header plus subtitle and the status bar. Height 400 gives a 360 frame
        // and 360 - 27 - 21 - 26 = 286.
        return moveFrameH(height) - MOVE_HEADER_H - MOVE_SUBTITLE_H - MOVE_STATUS_H;
    }

    public static int moveListX(int width) {
        return moveFrameX(width) + MOVE_GUTTER;
    }

    public static int moveListW(int width) {
        return Math.max(150, moveFrameW(width) / 3);
    }

    public static int moveListH(int height) {
        return moveContentH(height);
    }

    public static int moveDetailX(int width) {
        return moveListX(width) + moveListW(width) + MOVE_GAP;
    }

    public static int moveDetailW(int width) {
        return moveFrameX(width) + moveFrameW(width) - MOVE_GUTTER - moveDetailX(width);
    }

    /**
     * The detail panel gets whatever the content height leaves after the slots block and one gap,
     * clamped to 60..116. Height 400 gives 286 - 117 = 169, clamped to 116. Height 200 gives 106 -
     * 117 = -11, raised to 60.
     */
    public static int moveDetailH(int height) {
        int reserved = MOVE_GAP + moveSlotsBlockH();
        return Math.max(MOVE_DETAIL_MIN_H,
                Math.min(MOVE_DETAIL_MAX_H, moveContentH(height) - reserved));
    }

    public static int moveSlotsBlockH() {
        // Label, two slot rows without a trailing slot gap, one gap and the action button: 17 + 62
        // - 6 + 10 + 24 = 107.
        return MOVE_SLOTS_LABEL_H + MOVE_SLOT_ROW * 2 - MOVE_SLOT_GAP + MOVE_GAP + MOVE_ACTION_H;
    }

    public static int moveSlotsY(int width, int height) {
        return moveContentY(height) + moveDetailH(height) + MOVE_GAP;
    }

    public static int moveSlotW(int width) {
        return Math.max(70, (moveDetailW(width) - MOVE_SLOT_GAP) / 2);
    }

    /**
     * Lays out four slots in a 2×2 grid below the label: slot % 2 picks the column and slot / 2
     * picks the row. Out-of-range indexes are clamped to 0..3.
     */
    public static int[] moveSlotRect(int width, int height, int index) {
        int slot = Math.max(0, Math.min(3, index));
        int w = moveSlotW(width);
        return new int[] {moveDetailX(width) + (slot % 2) * (w + MOVE_SLOT_GAP),
                moveSlotsY(width, height) + MOVE_SLOTS_LABEL_H + (slot / 2) * MOVE_SLOT_ROW,
                w, MOVE_SLOT_H};
    }

    public static int moveSlotAt(int width, int height, double mouseX, double mouseY) {
        for (int slot = 0; slot < 4; slot++) {
            int[] r = moveSlotRect(width, height, slot);
            if (mouseX >= r[0] && mouseX < r[0] + r[2]
                    && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Placed below both slot rows plus one gap, across the full detail width.
     */
    public static int[] moveLearnButton(int width, int height) {
        return new int[] {moveDetailX(width),
                moveSlotsY(width, height) + MOVE_SLOTS_LABEL_H + MOVE_SLOT_ROW * 2 + MOVE_GAP,
                moveDetailW(width), MOVE_ACTION_H};
    }

    public static int[] moveDeferButton(int width, int height) {
        return new int[] {moveListX(width) + 8,
                moveContentY(height) + moveListH(height) - MOVE_ACTION_H - 8,
                moveListW(width) - 16, MOVE_ACTION_H};
    }

    public static int[] moveCloseButton(int width, int height) {
        return new int[] {moveFrameX(width) + moveFrameW(width) - 30,
                moveFrameY(height) + 4, 26, 21};
    }

    /**
     * Half-open test: the right and bottom edges are excluded. A null rectangle never matches.
     */
    public static boolean inside(int[] rect, double x, double y) {
        return rect != null && x >= rect[0] && x < rect[0] + rect[2]
                && y >= rect[1] && y < rect[1] + rect[3];
    }

    public static int moveVisibleRows(int height) {
        // Rows that fit once the defer button and 16 px of padding are taken out. Height 400 gives
        // (286 - 24 - 16) / 25 = 9. Never fewer than 1.
        return Math.max(1, (moveListH(height) - MOVE_ACTION_H - 16) / MOVE_ROW_H);
    }

    /**
     * Returns the absolute move index (row + scroll). Each 25 px row only responds to its top 21
     * px, and there is a 6 px side inset. The loop stops at count, so rows past the end of the
     * list never match. The row top formula must stay the same as in moveRowY.
     */
    public static int moveRowAt(int width, int height, double mouseX, double mouseY, int scroll, int count) {
        int x = moveListX(width);
        int w = moveListW(width);
        if (mouseX < x + 6 || mouseX >= x + w - 6) {
            return -1;
        }
        int rows = moveVisibleRows(height);
        for (int row = 0; row < rows && row + scroll < count; row++) {
            int top = moveContentY(height) + 6 + row * MOVE_ROW_H;
            if (mouseY >= top && mouseY < top + MOVE_ROW_INNER_H) {
                return row + scroll;
            }
        }
        return -1;
    }

    public static int moveRowY(int height, int row) {
        return moveContentY(height) + 6 + row * MOVE_ROW_H;
    }

    public static int bagContentW(int width) {
        return Math.max(240, width - BAG_MARGIN * 2);
    }

    public static int bagListX(int width) {
        return BAG_MARGIN;
    }

    public static int bagListW(int width) {
        // List takes 52% of the content width after the column gap, with a minimum of 196. Width
        // 800 gives content 748 and (748 - 16) * 52 / 100 = 380, so the detail panel starts at 422
        // and is 352 wide.
        return Math.max(196, (bagContentW(width) - BAG_COLUMN_GAP) * 52 / 100);
    }

    public static int bagDetailX(int width) {
        return bagListX(width) + bagListW(width) + BAG_COLUMN_GAP;
    }

    public static int bagDetailW(int width) {
        return Math.max(150, BAG_MARGIN + bagContentW(width) - bagDetailX(width));
    }

    public static int bagListH(int height) {
        return Math.max(BAG_ROW_H, height - BAG_FOOTER_H - BAG_LIST_Y);
    }

    public static int bagVisibleRows(int height) {
        // The gap is added back because the last row needs no trailing gap. Height 480 gives list
        // height 274 and (274 + 4) / 34 = 8 rows.
        return Math.max(1, (bagListH(height) + BAG_ROW_GAP) / (BAG_ROW_H + BAG_ROW_GAP));
    }

    public static int bagRowY(int height, int row) {
        return BAG_LIST_Y + row * (BAG_ROW_H + BAG_ROW_GAP);
    }

    /**
     * Paged rather than scrolled: index = page * rows + row. A row past count returns -1.
     */
    public static int bagRowAt(int width, int height, double mouseX, double mouseY, int page, int count) {
        if (mouseX < bagListX(width) || mouseX >= bagListX(width) + bagListW(width)) {
            return -1;
        }
        int rows = bagVisibleRows(height);
        for (int row = 0; row < rows; row++) {
            int top = bagRowY(height, row);
            if (mouseY >= top && mouseY < top + BAG_ROW_H) {
                int index = page * rows + row;
                return index < count ? index : -1;
            }
        }
        return -1;
    }

    /**
     * Splits the content width evenly among total tabs after the gaps between them. Four tabs at
     * width 800 give usable 748 - 12 = 736, slot 184 and x = 26 + i * 188. Both divisors are
     * guarded, so total 0 does not divide by zero.
     */
    public static int[] bagTabRect(int width, int index, int total) {
        int usable = bagContentW(width) - BAG_TAB_GAP * Math.max(0, total - 1);
        int slot = Math.max(1, usable / Math.max(1, total));
        return new int[] {BAG_MARGIN + index * (slot + BAG_TAB_GAP), BAG_TABS_Y, slot, BAG_TAB_H};
    }

    public static int bagTabAt(int width, double mouseX, double mouseY, int total) {
        for (int index = 0; index < total; index++) {
            if (inside(bagTabRect(width, index, total), mouseX, mouseY)) {
                return index;
            }
        }
        return -1;
    }

    public static int bagDescriptionY(int height) {
        return 280;
    }

    public static int bagDescriptionH(int height) {
        // Runs from the fixed y 280 down to the bottom of the list, with at least 40 px. Height
        // 480 gives 130 + 274 - 280 = 124.
        return Math.max(40, BAG_LIST_Y + bagListH(height) - bagDescriptionY(height));
    }

    public static int logBodyX(int width) {
        return LOG_MARGIN;
    }

    public static int logBodyW(int width) {
        return Math.max(300, width - LOG_MARGIN * 2);
    }

    public static int logBodyH(int height) {
        return Math.max(60, height - LOG_FOOTER_H - LOG_BODY_Y);
    }

    public static int logBodyBottom(int height) {
        return LOG_BODY_Y + logBodyH(height);
    }

    public static int logTextW(int width) {
        return Math.max(200, logBodyW(width) - 28);
    }

    public static int logMaxScroll(int height, int contentHeight) {
        // Zero when the content fits the body. Otherwise it is how far the content overflows the
        // body height.
        return Math.max(0, contentHeight - logBodyH(height));
    }

    public static int[] logCloseButton(int width, int height) {
        // Sits 34 px below the body. 34 + 26 leaves it inside the 74 px footer.
        return new int[] {LOG_MARGIN, logBodyBottom(height) + 34, 120, 26};
    }
}
