/*
 * Shows an incoming trade invitation with a live countdown and Accept and Decline buttons. Two
 * flags coordinate the exits: expired and closedOrHandled are set before any path that answers or
 * expires the invitation, so the close override sends a decline only when the player dismisses the
 * prompt without answering. Expiry comes either from the per-tick check against expiresAtMs or
 * from expireFromServer, and neither path sends a decline.
 */
package net.velneza.social;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Non-pausing Accept/Decline prompt for an incoming trade invitation.
 */
public final class TradeInvitationScreen extends class_437 {
    private final String sessionId;
    private final String fromName;
    /**
     * Absolute deadline on the server clock, shared by the tick check and the countdown text.
     */
    private final long expiresAtMs;
    private boolean expired;
    /**
     * Set by accept, decline and both expiry paths; once true, closing no longer sends a decline.
     */
    private boolean closedOrHandled;

    public TradeInvitationScreen(String sessionId, String fromName) {
        // Defaults to a 90 second window measured from the server clock.
        this(sessionId, fromName, VelneZaTime.serverNowMillis() + 90_000L);
    }

    public TradeInvitationScreen(String sessionId, String fromName, long expiresAtMs) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Trade invitation" : "Invitation d’échange"));
        this.sessionId = sessionId;
        this.fromName = fromName;
        // A deadline at or before now is replaced by now plus 90 s, so a stale or zero timestamp
        // still gives a full window instead of closing on the first tick.
        this.expiresAtMs = expiresAtMs > VelneZaTime.serverNowMillis() ? expiresAtMs : VelneZaTime.serverNowMillis() + 90_000L;
    }

    String sessionId() {
        return sessionId;
    }

    /**
     * Marks the invitation expired without declining it, and closes only when this screen is the
     * one currently shown, so a screen that has already replaced it is left alone.
     */
    void expireFromServer() {
        expired = true;
        closedOrHandled = true;
        if (field_22787 != null && field_22787.field_1755 == this) method_25419();
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The expired check makes this branch run once; both flags are set before closing so the
        // close override does not decline an invitation that simply ran out.
        if (!expired && VelneZaTime.serverNowMillis() >= expiresAtMs) {
            expired = true;
            closedOrHandled = true;
            if (field_22787 != null && field_22787.field_1724 != null)
                field_22787.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§7[Trade] Invitation expired."
                        : "§7[Échange] Invitation expirée."), false);
            method_25419();
        }
    }

    @Override
    public void method_25419() {
        // Closing an invitation that was neither answered nor expired declines it.
        if (!closedOrHandled && !expired && sessionId != null && !sessionId.isBlank()) {
            // Setting the flag first keeps a repeated close from sending a second decline.
            closedOrHandled = true;
            SocialTradeManager.decline(sessionId);
        }
        super.method_25419();
    }

    @Override
    protected void method_25426() {
        // Width is at most 330 and leaves a 15 px margin per side on narrow windows; y puts the
        // buttons 25 px below centre, inside the lower part of the 125 px panel drawn in render.
        int w = Math.min(330, field_22789 - 30);
        int x = (field_22789 - w) / 2;
        int y = field_22790 / 2 + 25;
        method_37063(class_4185.method_46430(
                class_2561.method_43470(LanguageUtil.isEnglish() ? "Accept" : "Accepter"),
                b -> {
                    // Marks the invitation answered so a later close does not also decline it.
                    closedOrHandled = true;
                    SocialTradeManager.accept(sessionId);
                }).method_46434(x + 18, y, (w - 44) / 2, 22).method_46431());
        // The flag is set before decline and close, so the close override does not send the
        // decline a second time.
        method_37063(class_4185.method_46430(
                class_2561.method_43470(LanguageUtil.isEnglish() ? "Decline" : "Refuser"),
                b -> { closedOrHandled = true; SocialTradeManager.decline(sessionId); method_25419(); })
                .method_46434(x + 26 + (w - 44) / 2, y, (w - 44) / 2, 22).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int w = Math.min(330, field_22789 - 30);
        int h = 125;
        int x = (field_22789 - w) / 2;
        int y = field_22790 / 2 - h / 2;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 12, 0xF3131B2C, 0xFF52D5F2, 2);
        context.method_27534(field_22793, field_22785, field_22789 / 2, y + 17, 0xFF7CE8FF);
        context.method_27534(field_22793, class_2561.method_43470(fromName), field_22789 / 2, y + 42, 0xFFFFFFFF);
        // Remaining time is rounded up to whole seconds: 1,500 ms left gives (1500 + 999) / 1000 =
        // 2, and once the deadline passes the result is clamped to 0.
        long seconds = Math.max(0L, (expiresAtMs - VelneZaTime.serverNowMillis() + 999L) / 1000L);
        context.method_27534(field_22793, class_2561.method_43470((LanguageUtil.isEnglish() ? "Expires in " : "Expire dans ") + seconds + "s"),
                field_22789 / 2, y + 60, 0xFF9AA8BC);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Transparent background.
    }

    @Override
    public boolean method_25421() { return false; }
}
