/*
 * A dialog that either sends LWC to a player or requests LWC from them, chosen by the request flag
 * set by openSend or openRequest. method_25426 lays out an amount field, a note field in request
 * mode only, a submit button and a back button. method_25394 draws the panel, the target name, the
 * balance (send mode only) and the status line with the same position math. submit checks the
 * amount, converts it to micro-LWC and calls SocialTradeApi. Its callback either confirms and
 * returns to parent or shows the text from SocialTradeManager.errorText.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class LwcInteractionScreen extends class_437 {
    private final String targetUuid;
    private final String targetName;
    private final boolean request;
    private final class_437 parent;

    private class_342 amount;
    private class_342 note;
    private class_4185 submit;
    /**
     * Shown near the bottom of the panel with § colour codes; a blank value hides the line.
     */
    private String status = "";
    /**
     * Set together with disabling the submit button so repeated clicks cannot start a second
     * transfer before the callback arrives.
     */
    private boolean pending;

    /**
     * Private; screens are created only through openSend and openRequest, which also display them.
     */
    private LwcInteractionScreen(String targetUuid, String targetName, boolean request, class_437 parent) {
        super(class_2561.method_43470(request ? (LanguageUtil.isEnglish() ? "Request LWC" : "Demander des LWC") : (LanguageUtil.isEnglish() ? "Send LWC" : "Envoyer des LWC")));
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.request = request;
        this.parent = parent;
    }

    public static void openSend(String uuid, String name, class_437 parent) {
        class_310.method_1551().method_1507(new LwcInteractionScreen(uuid, name, false, parent));
    }

    public static void openRequest(String uuid, String name, class_437 parent) {
        class_310.method_1551().method_1507(new LwcInteractionScreen(uuid, name, true, parent));
    }

    @Override
    protected void method_25426() {
        int w = Math.min(360, field_22789 - 30);
        int x = (field_22789 - w) / 2;
        // Never closer than 24 pixels to the top; method_25394 repeats this formula so widgets and
        // panel stay aligned.
        int y = Math.max(24, field_22790 / 2 - 85);
        amount = new class_342(this.field_22793, x + 24, y + 58, w - 48, 20, class_2561.method_43473());
        amount.method_47404(class_2561.method_43470(LanguageUtil.isEnglish() ? "Amount in LWC" : "Montant en LWC"));
        // The amount field takes at most 20 characters; the note field below takes 120.
        amount.method_1880(20);
        this.method_37063(amount);
        if (request) {
            note = new class_342(this.field_22793, x + 24, y + 87, w - 48, 20, class_2561.method_43473());
            note.method_47404(class_2561.method_43470(LanguageUtil.isEnglish() ? "Optional note" : "Note optionnelle"));
            note.method_1880(120);
            this.method_37063(note);
        }
        submit = this.method_37063(class_4185.method_46430(class_2561.method_43470(request ? (LanguageUtil.isEnglish() ? "Send request" : "Envoyer la demande") : (LanguageUtil.isEnglish() ? "Confirm transfer" : "Confirmer le transfert")), b -> submit()).method_46434(x + 24, y + 121, w - 48, 22).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish() ? "Back" : "Retour"), b -> this.field_22787.method_1507(parent)).method_46434(x + 24, y + 149, w - 48, 20).method_46431());
        this.method_48265(amount);
    }

    private void submit() {
        if (pending) return;
        double display;
        // A comma is accepted as the decimal separator, so "1,5" parses as 1.5; unparseable text
        // only sets the status.
        try { display = Double.parseDouble(amount.method_1882().trim().replace(',', '.')); }
        catch (Exception ignored) { status = LanguageUtil.isEnglish() ? "§cInvalid amount." : "§cMontant invalide."; return; }
        // Rejects NaN, infinities, zero, negatives and anything above one billion.
        if (!Double.isFinite(display) || display <= 0 || display > 1_000_000_000D) { status = LanguageUtil.isEnglish() ? "§cInvalid amount." : "§cMontant invalide."; return; }
        // Double.toString gives the shortest decimal form, so BigDecimal avoids binary noise: 1.5
        // becomes 1500000, and 0.0000015 ("1.5E-6") rounds half up to 2.
        long micro;
        // Amounts are sent in micro-LWC (6 decimal places)
        try { micro = new BigDecimal(Double.toString(display)).movePointRight(6).setScale(0, RoundingMode.HALF_UP).longValueExact(); }
        catch (Exception ignored) { status = LanguageUtil.isEnglish() ? "§cAmount precision is invalid." : "§cPrécision du montant invalide."; return; }
        // Only transfers are checked against the local balance, scaled the same way: a balance of
        // 2.25 allows up to 2250000 micro.
        if (!request && micro > Math.round(ItemManager.get().getCryptoBalance() * 1_000_000D)) { status = LanguageUtil.isEnglish() ? "§cInsufficient real LWC balance." : "§cSolde LWC réel insuffisant."; return; }
        // The button is disabled before the call so the request is sent only once.
        pending = true; submit.field_22763 = false; status = LanguageUtil.isEnglish() ? "§7Secure validation…" : "§7Validation sécurisée…";
        Consumer<JsonObject> done = response -> {
            // The callback re-enables submission whatever the outcome.
            pending = false; submit.field_22763 = true;
            // Only an explicit success=true counts as success; a missing field is treated as
            // failure.
            if (response.has("success") && response.get("success").getAsBoolean()) {
                if (field_22787 != null && field_22787.field_1724 != null) { field_22787.field_1724.method_5783(class_3417.field_14709, 0.55f, 1.35f); field_22787.field_1724.method_7353(class_2561.method_43470(request ? (LanguageUtil.isEnglish() ? "§a[LWC] Payment request sent." : "§a[LWC] Demande de paiement envoyée.") : (LanguageUtil.isEnglish() ? "§a[LWC] Transfer completed." : "§a[LWC] Transfert effectué.")), false); }
                field_22787.method_1507(parent);
            } else status = "§c" + net.velneza.social.SocialTradeManager.errorText(response);
        };
        // Request mode sends the note text, or an empty string when no note field exists; send
        // mode passes no note.
        if (request) SocialTradeApi.requestLwc(targetUuid, micro, note == null ? "" : note.method_1882(), done);
        else SocialTradeApi.sendLwc(targetUuid, micro, done);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int w = Math.min(360, field_22789 - 30);
        // Fixed height of 192, so the status line at y+177 stays inside the panel.
        int h = 192;
        int x = (field_22789 - w) / 2;
        int y = Math.max(24, field_22790 / 2 - 85);
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 12, 0xF20F1625, 0xFF39C7E8, 2);
        context.method_27534(this.field_22793, this.field_22785, field_22789 / 2, y + 15, 0xFF71E5FF);
        context.method_27534(this.field_22793, class_2561.method_43470(targetName), field_22789 / 2, y + 33, 0xFFFFFFFF);
        if (!request) {
            // Locale.ROOT keeps a dot as the decimal separator whatever the system locale; four
            // decimals are shown.
            String balance = String.format(Locale.ROOT, "%.4f LWC", ItemManager.get().getCryptoBalance());
            context.method_51439(this.field_22793, class_2561.method_43470((LanguageUtil.isEnglish() ? "Real balance: " : "Solde réel : ") + balance), x + 24, y + 44, 0xFF9DAAC0, false);
        }
        if (!status.isBlank()) context.method_27534(this.field_22793, class_2561.method_43470(status), field_22789 / 2, y + 177, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
