/*
 * Formats numbers for display as PokéDollar amounts or token quantities with US grouping, showing
 * a dash for NaN or infinite input and clamping negatives to zero.
 */
package net.velneza.client.pokecrypto;

import java.util.Locale;

/** Defensive display-only formatting for the crypto market interface. */
public final class CryptoValueFormatter {
    private CryptoValueFormatter() {
    }

    public static String pokedollar(double value) {
        if (!Double.isFinite(value)) return "—";
        // Rounded to whole units: 1234567.6 prints as "1,234,568$".
        return String.format(Locale.US, "%,.0f$", Math.max(0d, value));
    }

    public static String pokedollarPrecise(double value) {
        if (!Double.isFinite(value)) return "—";
        return String.format(Locale.US, "%,.2f$", Math.max(0d, value));
    }

    public static String token(double value, String symbol, int decimals) {
        if (!Double.isFinite(value)) return "—";
        // Negative decimals clamp to 0; token(12.3456789, "LWC", 4) prints "12.3457 LWC".
        return String.format(Locale.US, "%,." + Math.max(0, decimals) + "f %s",
                Math.max(0d, value), symbol);
    }

    public static String equivalent(double amount, double price) {
        // A price of zero or below also shows a dash instead of formatting the product.
        if (!Double.isFinite(amount) || !Double.isFinite(price) || price <= 0d) return "—";
        return pokedollar(amount * price);
    }
}
