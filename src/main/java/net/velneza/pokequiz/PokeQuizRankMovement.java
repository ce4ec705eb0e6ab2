package net.velneza.pokequiz;

/** Compare les classements avant/après. */
final class PokeQuizRankMovement {
    private PokeQuizRankMovement() {}

    static int delta(int previousRank, int currentRank) {
        // A rank of 0 or below counts as unknown and shows no movement.
        if (previousRank <= 0 || currentRank <= 0) return 0;
        // Une valeur plus élevée est meilleure : rang 3 -> rang 1 donne +2.
        return previousRank - currentRank;
    }

    /**
     * Moves of two or more places share the double arrow.
     */
    static String arrows(int delta) {
        if (delta == 1) return "↑";
        if (delta >= 2) return "↑↑";
        if (delta == -1) return "↓";
        if (delta <= -2) return "↓↓";
        return "";
    }
}
