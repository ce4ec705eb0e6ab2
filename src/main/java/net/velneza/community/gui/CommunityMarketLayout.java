/*
 * Turns available width into market grid columns and card sizes, parses typed prices, estimates
 * their LWC value and tells which order statuses are still open.
 */
package net.velneza.community.gui;

/** Pure guild market layout and pricing rules used by the Minecraft screen. */
public final class CommunityMarketLayout {
    private CommunityMarketLayout() {}

    public static int columns(int width) {
        // One column per 92px, between 2 and 8; e.g. 400px gives 4 columns.
        return Math.min(8, Math.max(2, width / 92));
    }

    public static int cardSize(int width, int gap) {
        int columns = columns(width);
        // With a gap of 8, 400px gives (400 - 24) / 4 = 94, and cards never go below 68px.
        return Math.max(68, (width - gap * (columns - 1)) / columns);
    }

    /** Accepts plain guild Pokédollars only; LWC remains a derived indicative value. */
    public static long pokedollar(String raw) {
        if (raw == null) throw new IllegalArgumentException("price_required");
        String clean = raw.trim().replace(" ", "").replace("_", "");
        // Spaces and underscores act as separators, so "1 000" becomes 1000. Signs, decimals and
        // empty input are rejected. A value too large for a long makes parseLong throw
        // NumberFormatException.
        if (!clean.matches("[0-9]+")) throw new IllegalArgumentException("price_invalid");
        long value = Long.parseLong(clean);
        if (value <= 0) throw new IllegalArgumentException("price_invalid");
        return value;
    }

    public static double estimateLwc(long pokedollar, double pokedollarPerLwc) {
        if (pokedollar <= 0 || !Double.isFinite(pokedollarPerLwc) || pokedollarPerLwc <= 0) return 0d;
        // Rounds up at six decimals: 1000 at 3 per LWC gives 333.333334.
        return Math.ceil((pokedollar / pokedollarPerLwc) * 1_000_000d) / 1_000_000d;
    }


    public static boolean openOrder(String status) {
        return "ESCROWED".equals(status) || "WAITING_CONFIRMATION".equals(status) || "DISPUTED".equals(status);
    }

}
