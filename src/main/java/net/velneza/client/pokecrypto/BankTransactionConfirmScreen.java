/*
 * Shows a confirmation panel for a bank deposit or withdrawal of a fixed amount, fetches a quote
 * from ItemBackendClient, and enables the confirm button only when that quote reports a banker and
 * every limit flag available. Confirming rechecks the quote's expiry and flags; for deposits it
 * first asks BankChatScraper for the player's own balance, then initiate sends an idempotent
 * request carrying the quoted price and fee. Backend callbacks pass through field_22787.execute
 * before touching screen state. The loading, working and closed flags keep quote and initiation
 * requests from overlapping and stop a pending balance check once the screen is left.
 */
package net.velneza.client.pokecrypto;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Locale;
import java.util.UUID;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.community.CommunityCreationDepositIntent;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class BankTransactionConfirmScreen extends class_437 {
    /**
     * Drawn behind the panel on every frame and restored by method_25419.
     */
    private final class_437 parent;
    private final String type;
    private final double amount;
    /**
     * Latest backend quote; null while a quote is loading or after a quote request failed, which
     * makes confirm a no-op and hides the detail rows.
     */
    private JsonObject quote;
    private LeagueButton confirmButton;
    private String status = "";
    /**
     * True while a quote request is in flight; blocks confirm and a second loadQuote.
     */
    private boolean loading;
    /**
     * True from the moment confirm passes its checks until initiation fails; it is not cleared on
     * success because the screen is then closed.
     */
    private boolean working;
    /**
     * Set by method_25419 so a deposit balance callback arriving later is dropped instead of
     * starting a transaction.
     */
    private boolean closed;

    public BankTransactionConfirmScreen(class_437 parent, String type, double amount) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Confirm bank operation" : "Confirmer l'opération bancaire"));
        this.parent = parent;
        // Normalised to exactly WITHDRAW or DEPOSIT, so any other text, including null, is treated
        // as a deposit.
        this.type = "WITHDRAW".equalsIgnoreCase(type) ? "WITHDRAW" : "DEPOSIT";
        // Negative amounts are clamped to 0 before being quoted or sent.
        this.amount = Math.max(0d, amount);
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    private boolean deposit() { return "DEPOSIT".equals(type); }

    @Override
    protected void method_25426() {
        // Cleared on each init so the closed state from an earlier visit does not cancel a later
        // deposit.
        closed = false;
        int panelW = Math.min(470, this.field_22789 - 24);
        int panelH = Math.min(330, this.field_22790 - 20);
        int x = (this.field_22789 - panelW) / 2;
        int y = (this.field_22790 - panelH) / 2;
        int buttonY = y + panelH - 36;
        // Two equal buttons with a 14px gap: at panelW 470 each is (470-58)/2 = 206 wide, confirm
        // spans x+22..x+228 and cancel x+242..x+448, leaving 22px on the right.
        int buttonW = (panelW - 58) / 2;
        confirmButton = method_37063(new LeagueButton(x + 22, buttonY, buttonW, 22,
                class_2561.method_43470(en() ? "Confirm" : "Confirmer"), b -> confirm(), 3));
        // Stays disabled until a quote arrives that reports everything available.
        confirmButton.field_22763 = false;
        method_37063(new LeagueButton(x + 36 + buttonW, buttonY, buttonW, 22,
                class_2561.method_43470(en() ? "Cancel" : "Annuler"), b -> method_25419(), 1));
        loadQuote(false);
    }

    private void loadQuote(boolean expired) {
        // Skipped while a request is pending, so an expiry refresh cannot overlap a quote or an
        // initiation.
        if (loading || working) return;
        loading = true;
        // Dropping the old quote keeps confirm and the detail rows from using stale values during
        // the refresh.
        quote = null;
        confirmButton.field_22763 = false;
        status = expired
                ? (en() ? "§eQuote expired; values are being refreshed. Confirm again."
                : "§eDevis expiré ; actualisation des valeurs. Confirmez à nouveau.")
                : (en() ? "§7Checking the market and banker availability…"
                : "§7Vérification du marché et des banquiers…");
        ItemBackendClient.get().quoteBankTransaction(type, amount, result -> {
            // With field_22787 null the result is discarded and loading stays true.
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                loading = false;
                quote = result;
                // banker_available defaults to false while the other flags default to true, so a
                // quote lacking banker_available never enables confirm but a missing limit flag
                // does not block it.
                boolean available = bool(result, "banker_available")
                        && bool(result, "reserve_available", true)
                        && bool(result, "player_funds_available", true)
                        && bool(result, "weekly_withdraw_available", true)
                        && bool(result, "weekly_deposit_available", true);
                confirmButton.field_22763 = available;
                // Messages are chosen in priority order: weekly deposit limit, weekly withdrawal
                // limit, player funds, then the success text; any other unavailability, such as
                // reserve_available false, is explained from banker_status.
                status = !bool(result, "weekly_deposit_available", true)
                        ? (en() ? "§cWeekly deposit limit exceeded."
                        : "§cPlafond hebdomadaire de dépôt dépassé.")
                        : !bool(result, "weekly_withdraw_available", true)
                        ? (en() ? "§cWeekly withdrawal limit exceeded."
                        : "§cPlafond hebdomadaire de retrait dépassé.")
                        : !bool(result, "player_funds_available", true)
                        ? (en() ? "§cInsufficient LWC balance for this withdrawal."
                        : "§cSolde LWC insuffisant pour ce retrait.")
                        : (available
                        ? (en() ? "§aA banker can be assigned automatically."
                        : "§aUn banquier peut être assigné automatiquement.")
                        : localBankerStatus(string(result, "banker_status")));
            });
        }, error -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                loading = false;
                confirmButton.field_22763 = false;
                // Leaves quote null, so only a new init can retry.
                status = "§c" + localError(error);
            });
        });
    }

    private void confirm() {
        // Clicks during any request or without a quote are ignored.
        if (working || loading || quote == null) return;
        long expiresAt = whole(quote, "expires_at");
        // expires_at is in seconds, so server milliseconds are divided by 1000; a missing or
        // unreadable expires_at reads as 0 and counts as expired whenever server time is positive,
        // forcing a refresh.
        if (expiresAt <= VelneZaTime.serverNowMillis() / 1000L) {
            loadQuote(true);
            return;
        }
        // The funds and banker flags are re-read from the held quote so each failure reason gets
        // its own message.
        if (!bool(quote, "player_funds_available", true)) {
            status = en() ? "§cInsufficient LWC balance for this withdrawal."
                    : "§cSolde LWC insuffisant pour ce retrait.";
            return;
        }
        if (!bool(quote, "banker_available")) {
            status = localBankerStatus(string(quote, "banker_status"));
            return;
        }
        working = true;
        confirmButton.field_22763 = false;
        status = en() ? "§7Preparing the secured operation…" : "§7Préparation de l'opération sécurisée…";
        if (deposit()) {
            // For deposits the balance reported through BankChatScraper must cover the amount
            // before anything is sent to the backend.
            BankChatScraper.requestOwnBalance(balance -> {
                // The player left the screen meanwhile; working is reset silently and no
                // transaction starts.
                if (closed) { working = false; return; }
                // A 0.001 tolerance absorbs rounding: for amount 1000, balance 999.9995 passes
                // (1000.0005) while 999.99 fails (999.991).
                if (balance + 0.001d < amount) {
                    finishError(en() ? "Insufficient PokéDollar balance." : "Solde PokéDollar insuffisant.");
                    return;
                }
                initiate(balance);
            }, () -> finishError(en()
                    ? "No trusted /bal response; nothing was started."
                    : "Aucune réponse /bal fiable ; aucune opération n'a été lancée."));
        } else {
            // Withdrawals skip the balance lookup and send -1 as the observed balance.
            initiate(-1d);
        }
    }

    private void initiate(double observedBalance) {
        // The session's player UUID is needed to build the request.
        if (field_22787 == null || field_22787.method_1548().method_44717() == null) {
            finishError(en() ? "VelneZa session is not ready." : "La session VelneZa n'est pas prête.");
            return;
        }
        // Dashes removed and lowercased, giving 32 hex characters.
        String playerUuid = field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase(Locale.ROOT);
        // Each call draws a fresh random UUID, so a retry after an error sends a new idempotency
        // key.
        String idempotency = "bank-confirm:" + playerUuid + ":" + type + ":" + UUID.randomUUID();
        // Price and fee are sent only when the quote carries them; otherwise null is passed.
        Long priceMicros = quote.has("price_micros") ? Long.valueOf(whole(quote, "price_micros")) : null;
        Double expectedFee = quote.has("fee_p$") ? Double.valueOf(number(quote, "fee_p$")) : null;
        status = en() ? "§7Assigning the banker atomically…" : "§7Attribution atomique du banquier…";
        ItemBackendClient.get().initiateBankTransaction(playerUuid, type, amount, observedBalance, idempotency,
                priceMicros, expectedFee, result -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // A false result means the transaction could not be attached for restart recovery;
                // the player is warned in chat but the transaction continues.
                boolean recoverySaved = CommunityCreationDepositIntent.attachTransaction(result);
                if (!recoverySaved && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_7353(class_2561.method_43470(en()
                            ? "§c[Community] Deposit started, but restart recovery could not be saved. Keep this session open."
                            : "§c[Communauté] Dépôt lancé, mais la reprise après redémarrage n'a pas pu être sauvegardée. Gardez cette session ouverte."), false);
                }
                BankChatScraper.beginPlayerTransaction(result);
                // On success the transaction is handed to BankChatScraper and all screens are
                // closed rather than returning to parent.
                field_22787.method_1507(null);
            });
        }, error -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                working = false;
                // working is cleared first so loadQuote's guard lets the expiry refresh run.
                if (String.valueOf(error).contains("BANK_QUOTE_EXPIRED")) loadQuote(true);
                else {
                    // Other errors re-enable confirm from the held quote's banker and funds flags
                    // so the player can retry without reloading.
                    confirmButton.field_22763 = quote != null && bool(quote, "banker_available")
                            && bool(quote, "player_funds_available", true);
                    status = "§c" + localError(error);
                }
            });
        });
    }

    /**
     * Routed through field_22787.execute because it is also called from the balance lookup
     * callbacks; with field_22787 null, working stays true.
     */
    private void finishError(String message) {
        if (field_22787 == null) return;
        field_22787.execute(() -> {
            working = false;
            confirmButton.field_22763 = quote != null && bool(quote, "banker_available")
                    && bool(quote, "player_funds_available", true);
            status = "§c" + message;
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The parent is drawn with the mouse at -999,-999 so it shows no hover state under the
        // scrim.
        if (parent != null) parent.method_25394(ctx, -999, -999, delta);
        LeagueUI.scrim(ctx, field_22789, field_22790);
        int panelW = Math.min(470, field_22789 - 24);
        int panelH = Math.min(330, field_22790 - 20);
        int x = (field_22789 - panelW) / 2;
        int y = (field_22790 - panelH) / 2;
        LeagueUI.panel(ctx, x, y, panelW, panelH, 1f);
        LeagueUI.header(ctx, field_22793, x, y, panelW,
                deposit() ? (en() ? "CONFIRM DEPOSIT" : "CONFIRMER LE DÉPÔT")
                        : (en() ? "CONFIRM WITHDRAWAL" : "CONFIRMER LE RETRAIT"),
                "", 1f);
        String warning = en() ? "You will be teleported to a banker and an automatic payment will be executed."
                : "Vous allez être téléporté vers un banquier et un paiement automatique sera exécuté.";
        int lineY = y + 48;
        // The warning is wrapped to panelW-44 and centred, advancing 11px per line; the question
        // is placed below the last line.
        for (class_5481 line : field_22793.method_1728(class_2561.method_43470(warning), panelW - 44)) {
            ctx.method_35719(field_22793, line, field_22789 / 2, lineY, -1); lineY += 11;
        }
        ctx.method_25300(field_22793, en() ? "Do you confirm this operation?" : "Confirmez-vous cette opération ?",
                field_22789 / 2, lineY + 2, -18384);
        // Missing or unreadable quote fields render as 0$ through number().
        if (quote != null) {
            int row = y + 92;
            drawLine(ctx, x, panelW, row, en() ? "Gross amount" : "Montant brut",
                    CryptoValueFormatter.pokedollar(number(quote, "amount_p$")), -1); row += 18;
            drawLine(ctx, x, panelW, row, en() ? "Bank fee" : "Frais bancaires",
                    CryptoValueFormatter.pokedollar(number(quote, "fee_p$")), -7035976); row += 18;
            drawLine(ctx, x, panelW, row,
                    deposit() ? (en() ? "PokéDollars converted" : "Pokédollars convertis")
                            : (en() ? "PokéDollars received" : "Pokédollars reçus"),
                    CryptoValueFormatter.pokedollar(number(quote, "net_p$")), -15681151); row += 18;
            drawLine(ctx, x, panelW, row,
                    deposit() ? (en() ? "LWC received" : "LWC reçus")
                            : (en() ? "LWC debited" : "LWC débités"),
                    CryptoValueFormatter.token(number(quote, "amount_lwc"), "LWC", 4), -18384); row += 18;
            drawLine(ctx, x, panelW, row, en() ? "Market price" : "Cours du marché",
                    "1 LWC = " + CryptoValueFormatter.pokedollar(number(quote, "price")), -7035976); row += 22;
            // Deposits and withdrawals read separate weekly used, limit, remaining and reset keys.
            if (deposit()) {
                drawLine(ctx, x, panelW, row, en() ? "Used / 7-day deposit limit" : "Dépôts / limite 7 jours",
                        CryptoValueFormatter.pokedollar(number(quote, "deposit_weekly_used_p$")) + " / "
                                + CryptoValueFormatter.pokedollar(number(quote, "deposit_weekly_limit_p$")),
                        -7035976); row += 14;
                drawLine(ctx, x, panelW, row, en() ? "Remaining" : "Restant",
                        CryptoValueFormatter.pokedollar(number(quote, "deposit_weekly_remaining_p$")),
                        bool(quote, "weekly_deposit_available", true) ? -7035976 : -38037); row += 14;
                drawLine(ctx, x, panelW, row, en() ? "Next release" : "Prochaine libération",
                        releaseIn(whole(quote, "deposit_weekly_reset_at")), -7035976); row += 18;
            } else {
                drawLine(ctx, x, panelW, row, en() ? "Used / 7-day limit" : "Utilisé / limite 7 jours",
                        CryptoValueFormatter.pokedollar(number(quote, "weekly_used_p$")) + " / "
                                + CryptoValueFormatter.pokedollar(number(quote, "weekly_limit_p$")),
                        -7035976); row += 14;
                drawLine(ctx, x, panelW, row, en() ? "Remaining" : "Restant",
                        CryptoValueFormatter.pokedollar(number(quote, "weekly_remaining_p$")),
                        bool(quote, "weekly_withdraw_available", true) ? -7035976 : -38037); row += 14;
                drawLine(ctx, x, panelW, row, en() ? "Next release" : "Prochaine libération",
                        releaseIn(whole(quote, "weekly_reset_at")), -7035976); row += 18;
            }
            drawLine(ctx, x, panelW, row, en() ? "Banker" : "Banquier",
                    bool(quote, "banker_available") ? (en() ? "Available · automatic assignment" : "Disponible · attribution automatique")
                            : (en() ? "Unavailable" : "Indisponible"),
                    bool(quote, "banker_available") ? -15681151 : -38037);
        }
        // Drawn 18px above the button row, which sits at panelH-36.
        if (!status.isBlank())
            ctx.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, y + panelH - 54, -1);
        // Called last so the buttons render on top of the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Left empty because method_25394 already paints the parent and the scrim itself.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    /**
     * Label starts 28px inside the left edge; the value is right-aligned by its text width to end
     * 28px inside the right edge.
     */
    private void drawLine(class_332 ctx, int x, int w, int y, String label, String value, int color) {
        ctx.method_51433(field_22793, label, x + 28, y, -7035976, false);
        ctx.method_51433(field_22793, value, x + w - 28 - field_22793.method_1727(value), y, color, false);
    }
    /**
     * Maps a banker_status code to a message; an empty or unrecognised code falls back to the
     * generic no-banker text.
     */
    private String localBankerStatus(String code) {
        if ("LWC_RESERVE_EXHAUSTED".equals(code)) return en()
                ? "§cThe LWC reserve cannot cover this deposit." : "§cLa réserve LWC ne peut pas couvrir ce dépôt.";
        if ("SELF_BANKER_ALLOWANCE_TOO_LOW".equals(code)) return en()
                ? "§cYour secured self-banker allowance is insufficient." : "§cVotre autorisation sécurisée d'auto-banque est insuffisante.";
        if ("WEEKLY_WITHDRAW_LIMIT_EXCEEDED".equals(code)) return en()
                ? "§cThe 4,000,000 P$ rolling 7-day withdrawal limit would be exceeded." : "§cLe plafond glissant de 4 000 000 P$ sur 7 jours serait dépassé.";
        if ("WEEKLY_DEPOSIT_LIMIT_EXCEEDED".equals(code)) return en()
                ? "§cThe 15,000,000 P$ rolling 7-day deposit limit would be exceeded." : "§cLe plafond glissant de 15 000 000 P$ de dépôts sur 7 jours serait dépassé.";
        return en() ? "§cNo banker is currently available at Spawn or in a Wild."
                : "§cAucun banquier n'est actuellement disponible au Spawn ou dans un Wild.";
    }
    private String localError(String raw) {
        // A null error becomes NETWORK_ERROR; codes are matched by substring in order, so
        // INSUFFICIENT only applies after the more specific codes fail to match, and an unknown
        // code is shown as is.
        String code = String.valueOf(raw == null ? "NETWORK_ERROR" : raw);
        if (code.contains("NO_BANKER_AVAILABLE")) return en()
                ? "No banker is currently available at Spawn or in a Wild."
                : "Aucun banquier n'est actuellement disponible au Spawn ou dans un Wild.";
        if (code.contains("BANK_QUOTE_EXPIRED")) return en()
                ? "The market quote changed. Please confirm the refreshed values."
                : "Le devis a changé. Confirmez les nouvelles valeurs.";
        if (code.contains("LWC_RESERVE_EXHAUSTED")) return en()
                ? "The LWC reserve is temporarily insufficient." : "La réserve LWC est temporairement insuffisante.";
        if (code.contains("WEEKLY_WITHDRAW_LIMIT_EXCEEDED")) return en()
                ? "The 4,000,000 P$ rolling 7-day withdrawal limit would be exceeded."
                : "Le plafond glissant de 4 000 000 P$ sur 7 jours serait dépassé.";
        if (code.contains("WEEKLY_DEPOSIT_LIMIT_EXCEEDED")) return en()
                ? "The 15,000,000 P$ rolling 7-day deposit limit would be exceeded."
                : "Le plafond glissant de 15 000 000 P$ de dépôts sur 7 jours serait dépassé.";
        if (code.contains("DEPOSITS_BLOCKED_DURING_GENESIS_LAUNCH")) return en()
                ? "Regular PokéDollar deposits are paused until the Genesis launch is distributed."
                : "Les dépôts Pokédollar classiques sont suspendus jusqu’à la distribution du lancement Genesis.";
        if (code.contains("INSUFFICIENT")) return en() ? "Insufficient balance." : "Solde insuffisant.";
        return code;
    }
    private String releaseIn(long epochSeconds) {
        // A zero or negative timestamp, including a missing key, shows a dash.
        if (epochSeconds <= 0) return "—";
        // Past times clamp to 0 seconds.
        long seconds = Math.max(0, epochSeconds - VelneZaTime.serverNowMillis() / 1000L);
        Duration duration = Duration.ofSeconds(seconds);
        long days = duration.toDays();
        long hours = duration.minusDays(days).toHours();
        // Example: 93,784 seconds left gives 1 day and 7,384 seconds, shown as "in 1d 2h".
        if (days > 0) return en() ? "in " + days + "d " + hours + "h" : "dans " + days + "j " + hours + "h";
        // Under a day only minutes are shown, never fewer than 1, so 30 seconds or an already
        // passed reset reads "in 1m".
        long minutes = Math.max(1, duration.toMinutes());
        return en() ? "in " + minutes + "m" : "dans " + minutes + "min";
    }
    private static boolean bool(JsonObject o, String key) { return bool(o, key, false); }
    /**
     * A null object, a missing key or a value that cannot be read as a boolean all yield fallback.
     */
    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try { return o != null && o.has(key) ? o.get(key).getAsBoolean() : fallback; }
        catch (Exception ignored) { return fallback; }
    }
    /**
     * Null object, missing key or unreadable value yields 0.
     */
    private static double number(JsonObject o, String key) {
        try { return o != null && o.has(key) ? o.get(key).getAsDouble() : 0d; }
        catch (Exception ignored) { return 0d; }
    }
    /**
     * Null object, missing key or unreadable value yields 0, which the expiry check treats as
     * expired.
     */
    private static long whole(JsonObject o, String key) {
        try { return o != null && o.has(key) ? o.get(key).getAsLong() : 0L; }
        catch (Exception ignored) { return 0L; }
    }
    /**
     * Null object, missing key or unreadable value yields an empty string.
     */
    private static String string(JsonObject o, String key) {
        try { return o != null && o.has(key) ? o.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
    @Override public boolean method_25421() { return false; }
    /**
     * Marks the screen closed before switching back to parent so a pending balance callback
     * aborts.
     */
    @Override public void method_25419() { closed = true; if (field_22787 != null) field_22787.method_1507(parent); }
}
