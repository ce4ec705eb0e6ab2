package net.velneza.pokequiz;

/**
 * Responsive split for the PokeQuiz live view. Wide windows get a ranking
 * sidebar next to the main column; narrower windows hide the ranking column.
 */
final class PokeQuizLiveLayout {
    static final int RANKING_THRESHOLD = 760;

    private PokeQuizLiveLayout() {}

    record Columns(int mainX, int mainWidth, int rankingX, int rankingWidth, boolean rankingVisible) {
        int mainCenter() { return mainX + mainWidth / 2; }
    }

    static Columns columns(int screenWidth) {
        int safeWidth = Math.max(1, screenWidth);
        if (safeWidth < RANKING_THRESHOLD) {
            // Below 760 px the margin is width/20 clamped to 4..18. The hidden ranking column sits
            // at the right edge with zero width.
            int margin = Math.min(18, Math.max(4, safeWidth / 20));
            return new Columns(margin, Math.max(1, safeWidth - margin * 2), safeWidth, 0, false);
        }
        int margin = 14;
        int gap = 12;
        // The main column takes 70 %. Example: 1000 px gives main 700, ranking x 726 and width
        // 260.
        int mainWidth = Math.max(1, (int) Math.floor(safeWidth * 0.70));
        int rankingX = margin + mainWidth + gap;
        int rankingWidth = Math.max(1, safeWidth - margin - rankingX);
        return new Columns(margin, mainWidth, rankingX, rankingWidth, true);
    }
}
