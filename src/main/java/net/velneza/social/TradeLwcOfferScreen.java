/*
 * Lets the player set how much real LWC to put into a trade session's escrow, drawn as an overlay
 * on top of its parent screen. The text field starts at the current escrowed amount. submit parses
 * it, converts it to whole millionths, checks it against the local crypto balance and sends it
 * with the revision captured at construction. A success response opens a fresh TradeScreen for the
 * session, failures only update the status line, and closing returns to the parent.
 */
package net.velneza.social;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class TradeLwcOfferScreen extends class_437 {
    private final String sessionId;
    /**
     * Session revision this offer was opened against; it is sent unchanged with every submit.
     */
    private final int revision;
    private final class_437 parent;
    private class_342 amount;
    private String status = "";
    /**
     * True while a request is in flight, so repeated clicks do not send duplicate updates.
     */
    private boolean pending;
    private final double initial;

    public TradeLwcOfferScreen(String sessionId, int revision, double current, class_437 parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "LWC escrow" : "Séquestre LWC"));
        this.sessionId = sessionId;
        this.revision = revision;
        this.parent = parent;
        this.initial = current;
    }

    @Override
    protected void method_25426() {
        int w = Math.min(330, field_22789 - 30), x = (field_22789 - w) / 2, y = field_22790 / 2 - 25;
        amount = new class_342(field_22793, x + 22, y, w - 44, 20, class_2561.method_43473());
        // Six decimals match the micro-unit resolution used by submit, so 1.5 shows as 1.500000.
        amount.method_1852(String.format(Locale.ROOT, "%.6f", initial));
        // 24 characters hold any ordinary six-decimal amount; longer input is cut off by the
        // field.
        amount.method_1880(24);
        method_37063(amount);
        method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Update escrow" : "Mettre à jour"), b -> submit())
                .method_46434(x + 22, y + 31, w - 44, 21).method_46431());
        method_48265(amount);
    }

    private void submit() {
        if (pending) return;
        try {
            // A comma is accepted as the decimal separator, so "1,5" parses as 1.5; rounding is
            // HALF_UP, so "0.0000015" becomes 2 micro, and a value too large for a long makes
            // longValueExact throw.
            BigDecimal value = new BigDecimal(amount.method_1882().trim().replace(',', '.'));
            // Amounts are sent in millionths of an LWC.
            long micro = value.movePointRight(6).setScale(0, RoundingMode.HALF_UP).longValueExact();
            // The balance is converted the same way before comparing, so with a balance of 2.25
            // any amount up to 2250000 micro passes; a negative amount also gets the insufficient
            // message.
            if (micro < 0 || micro > Math.round(ItemManager.get().getCryptoBalance() * 1_000_000d)) {
                status = LanguageUtil.isEnglish() ? "§cInsufficient real LWC." : "§cSolde LWC réel insuffisant.";
                return;
            }
            // Set only after validation, so rejected input can be corrected and resubmitted at
            // once.
            pending = true;
            SocialTradeApi.putLwc(sessionId, micro, revision, response -> {
                pending = false;
                if (SocialTradeManager.success(response))
                    field_22787.method_1507(new TradeScreen(sessionId));
                else status = "§c" + SocialTradeManager.errorText(response);
            });
        } catch (Exception e) {
            // Catches unparsable text, empty input and the overflow from longValueExact alike.
            status = LanguageUtil.isEnglish() ? "§cInvalid amount." : "§cMontant invalide.";
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw the parent underneath with the mouse kept off its widgets.
        if (parent != null) { parent.method_25394(context, -999, -999, delta); context.method_51452(); }
        // Pushing the matrix and raising z by 400 keeps the scrim, panel and widgets above the
        // parent already drawn; the matching pop is at the end of this method.
        context.method_51448().method_22903(); context.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        LeagueUI.scrim(context, field_22789, field_22790);
        int w = Math.min(330, field_22789 - 30), h = 135, x = (field_22789 - w) / 2, y = field_22790 / 2 - 70;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 10, 0xF2121A2A, 0xFFF2BE42, 2);
        context.method_27534(field_22793, field_22785, field_22789 / 2, y + 14, 0xFFFFD979);
        // The balance is read on every frame, so the line follows balance changes while the screen
        // is open.
        context.method_27534(field_22793, class_2561.method_43470((LanguageUtil.isEnglish()
                ? "Real LWC only • balance " : "LWC réel uniquement • solde ")
                + String.format(Locale.ROOT, "%.6f", ItemManager.get().getCryptoBalance())), field_22789 / 2, y + 31, 0xFFAAB4C5);
        if (!status.isBlank()) context.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, y + 116, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51452(); context.method_51448().method_22909();
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
