/*
 * Asks how many units of a backend-held backpack item to reserve in a trade session, drawn as an
 * overlay over its parent screen. The field is prefilled with the item's full quantity. submit
 * accepts only integers from 1 to that quantity and sends the item's instanceId, the amount and
 * the captured revision. On success a new TradeScreen for the session opens; otherwise the
 * server's error text is shown, and closing returns to the parent.
 */
package net.velneza.social;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class TradeQuantityScreen extends class_437 {
    private final String sessionId;
    private final int revision;
    /**
     * Supplies the quantity bound, the displayed name and the instanceId sent on submit; it is
     * read as given and never refreshed here.
     */
    private final ItemBackendClient.BackendItem item;
    private final class_437 parent;
    private class_342 quantity;
    private String status = "";
    /**
     * Blocks further submits until the callback for the current request arrives.
     */
    private boolean pending;

    public TradeQuantityScreen(String sessionId, int revision, ItemBackendClient.BackendItem item, class_437 parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Quantity" : "Quantité"));
        this.sessionId = sessionId; this.revision = revision; this.item = item; this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Width is capped at 300, with a 15 px margin per side on small windows.
        int w = Math.min(300, field_22789 - 30), x = (field_22789 - w) / 2, y = field_22790 / 2 - 30;
        quantity = new class_342(field_22793, x + 20, y, w - 40, 20, class_2561.method_43473());
        // Nine characters keep any typed number within int range.
        quantity.method_1852(Integer.toString(item.quantity)); quantity.method_1880(9);
        method_37063(quantity);
        method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish() ? "Reserve" : "Réserver"), b -> submit())
                .method_46434(x + 20, y + 30, w - 40, 21).method_46431());
        method_48265(quantity);
    }

    private void submit() {
        if (pending) return;
        int amount;
        try { amount = Integer.parseInt(quantity.method_1882().trim()); }
        catch (Exception e) { status = "§c" + (LanguageUtil.isEnglish() ? "Invalid quantity" : "Quantité invalide"); return; }
        // With 8 available, 0 and 9 are rejected while 1 through 8 are sent.
        if (amount < 1 || amount > item.quantity) {
            status = "§c" + (LanguageUtil.isEnglish() ? "Quantity outside available stock" : "Quantité supérieure au stock");
            return;
        }
        pending = true;
        // pending is cleared in the callback in both outcomes, so a failed reservation can be
        // retried.
        SocialTradeApi.putBackpackItem(sessionId, item.instanceId, amount, revision, response -> {
            pending = false;
            if (SocialTradeManager.success(response)) field_22787.method_1507(new TradeScreen(sessionId));
            else status = "§c" + SocialTradeManager.errorText(response);
        });
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw the parent underneath with the mouse kept off its widgets.
        if (parent != null) { parent.method_25394(context, -999, -999, delta); context.method_51452(); }
        // The push and z offset of 400 lift the dialog above the parent already drawn; the pop
        // comes at the end of render.
        context.method_51448().method_22903(); context.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        LeagueUI.scrim(context, field_22789, field_22790);
        // The 125 px panel starts 65 px above centre, spanning height/2 - 65 to height/2 + 60,
        // which contains the field at height/2 - 30 and the button at height/2.
        int w = Math.min(300, field_22789 - 30), h = 125, x = (field_22789 - w) / 2, y = field_22790 / 2 - 65;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 10, 0xF2141D2C, 0xFF42D9B7, 2);
        context.method_27534(field_22793, class_2561.method_43470(item.name), field_22789 / 2, y + 15, 0xFFFFFFFF);
        context.method_27534(field_22793, class_2561.method_43470((LanguageUtil.isEnglish() ? "Available: " : "Disponible : ") + item.quantity),
                field_22789 / 2, y + 31, 0xFFA4B2C7);
        // The status line sits near the panel's bottom edge at y + 105, below the button.
        if (!status.isBlank()) context.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, y + 105, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51452(); context.method_51448().method_22909();
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
