/*
 * Judges a craft click from before-and-after counts, requiring a positive gain and a drop on the
 * consumed side.
 */
package net.velneza.client.mastery;

/** Minimal craft proof: one optimistic click is not success. */
public final class MasteryCraftEvidence {
    private MasteryCraftEvidence() {}

    public static boolean confirmed(boolean cookingPot, int obtained, int resultCount,
            int ingredientsBefore, int ingredientsAfter, int outputBefore, int outputAfter) {
        // Gains must be whole batches: obtained 8 with resultCount 4 passes, while 6 with 4 fails.
        if (obtained <= 0 || resultCount <= 0 || obtained % resultCount != 0) return false;
        if (cookingPot) return outputAfter >= 0 && outputAfter < outputBefore;
        return ingredientsAfter >= 0 && ingredientsAfter < ingredientsBefore;
    }
}
