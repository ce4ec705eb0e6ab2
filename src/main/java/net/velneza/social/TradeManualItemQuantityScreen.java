/*
 * Records a manual item commitment for a trade: the player declares how many items from one
 * inventory slot they will hand over, and the declaration is archived with the trade session
 * rather than moved by the client. The constructor snapshots the slot's item id, components, name
 * and count. submit re-reads the same slot and refuses to continue if the item or its components
 * no longer match or the count is out of range. A valid declaration becomes a JSON snapshot sent
 * with the session revision; success opens a new TradeScreen, while failures stay in the status
 * line.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class TradeManualItemQuantityScreen extends class_437 {
    /**
     * expectedItemId and expectedComponents are captured at construction and compared against the
     * slot again at submit time.
     */
    private final String sessionId, expectedItemId, expectedComponents, displayName;
    /**
     * initiallyAvailable is only the count seen when the screen opened; the upper bound in submit
     * uses the slot's current count instead.
     */
    private final int revision, inventorySlot, initiallyAvailable;
    private final class_437 parent;
    private class_342 quantity;
    private boolean pending;
    private String status = "";

    public TradeManualItemQuantityScreen(String sessionId, int revision, int inventorySlot,
                                         class_1799 stack, class_437 parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Declare quantity" : "Déclarer une quantité"));
        this.sessionId = sessionId;
        this.revision = revision;
        this.inventorySlot = inventorySlot;
        // Registry id of the item, used together with the component string as the identity check
        // for the slot.
        this.expectedItemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        this.expectedComponents = components(stack);
        this.displayName = stack.method_7964().getString();
        // Clamped to at least 1 so the prefilled quantity is never zero, even for an empty stack.
        this.initiallyAvailable = Math.max(1, stack.method_7947());
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int w = Math.min(330, field_22789 - 30), x = (field_22789 - w) / 2, y = field_22790 / 2 - 28;
        quantity = new class_342(field_22793, x + 22, y, w - 44, 20, class_2561.method_43473());
        quantity.method_1852(Integer.toString(initiallyAvailable));
        // Nine digits keep any typed value within int range, since 999999999 is below
        // Integer.MAX_VALUE.
        quantity.method_1880(9);
        method_37063(quantity);
        method_37063(class_4185.method_46430(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Archive declaration" : "Archiver la déclaration"), b -> submit())
                .method_46434(x + 22, y + 31, w - 44, 21).method_46431());
        method_48265(quantity);
    }

    private void submit() {
        // A player is required because the slot is read from the player's inventory.
        if (pending || field_22787 == null || field_22787.field_1724 == null) return;
        int requested;
        // Any parse failure, including empty text or a lone sign, is reported as an invalid
        // quantity.
        try { requested = Integer.parseInt(quantity.method_1882().trim()); }
        catch (Exception e) { fail(LanguageUtil.isEnglish() ? "Invalid quantity." : "Quantité invalide."); return; }
        class_1799 current = field_22787.field_1724.method_31548().method_5438(inventorySlot);
        // An empty or missing stack yields an empty id, so the identity check below fails for it.
        String currentId = current == null || current.method_7960()
                ? "" : class_7923.field_41178.method_10221(current.method_7909()).toString();
        // The slot must still hold the same item with the same components as when the selector was opened.
        if (current == null || current.method_7960() || !expectedItemId.equals(currentId)
                || !expectedComponents.equals(components(current))) {
            fail(LanguageUtil.isEnglish()
                    ? "The inventory slot changed; reopen the selector." : "Le slot d’inventaire a changé ; rouvrez le sélecteur.");
            return;
        }
        // Bounded by the stack's count now: if the slot dropped from 16 to 10 since opening, a
        // request for 12 is rejected even though 16 was shown.
        if (requested < 1 || requested > current.method_7947()) {
            fail(LanguageUtil.isEnglish()
                    ? "Quantity exceeds the current stack." : "La quantité dépasse la pile actuelle.");
            return;
        }
        // The snapshot records the declared count next to the observed stack size, plus when and
        // where it was seen, with manual_transfer_required set to true.
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("observed_at_ms", VelneZaTime.serverNowMillis());
        snapshot.addProperty("inventory_slot", inventorySlot);
        snapshot.addProperty("item_id", currentId);
        snapshot.addProperty("display_name", current.method_7964().getString());
        snapshot.addProperty("count", requested);
        snapshot.addProperty("stack_count_observed", current.method_7947());
        // Components are capped at 2048 characters in the payload; the identity check above used
        // the full string.
        snapshot.addProperty("components", expectedComponents.length() > 2048
                ? expectedComponents.substring(0, 2048) : expectedComponents);
        snapshot.addProperty("manual_transfer_required", true);
        // The dimension is added only when a world is loaded, so the key can be absent.
        if (field_22787.field_1687 != null) snapshot.addProperty("dimension",
                field_22787.field_1687.method_27983().method_29177().toString());
        snapshot.addProperty("instance_type", SessionManager.getCurrentInstanceType());
        // Set only after every local check passes, so a failed check leaves the button usable.
        pending = true;
        status = LanguageUtil.isEnglish() ? "§7Archiving declaration…" : "§7Archivage de la déclaration…";
        SocialTradeApi.addManual(sessionId, "MINECRAFT_ITEM", snapshot, revision, response -> {
            pending = false;
            if (SocialTradeManager.success(response))
                field_22787.method_1507(new TradeScreen(sessionId));
            else status = "§c" + SocialTradeManager.errorText(response);
        });
    }

    /**
     * Shows the message in red on the next frame; it does not touch pending.
     */
    private void fail(String message) { status = "§c" + message; }

    /**
     * Any failure while reading components, including a Throwable, yields an empty string, so such
     * stacks are matched on item id alone.
     */
    private static String components(class_1799 stack) {
        try { return stack.method_57353().toString(); }
        catch (Throwable ignored) { return ""; }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw the parent underneath with the mouse kept off its widgets.
        if (parent != null) { parent.method_25394(context, -999, -999, delta); context.method_51452(); }
        // Pushing the matrix and raising z by 400 keeps the dialog above the parent already drawn;
        // it is popped at the end of this method.
        context.method_51448().method_22903(); context.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        LeagueUI.scrim(context, field_22789, field_22790);
        int w = Math.min(330, field_22789 - 30), h = 137, x = (field_22789 - w) / 2, y = field_22790 / 2 - h / 2;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 10, 0xF2141D2C, 0xFFFFB74D, 2);
        context.method_27534(field_22793, class_2561.method_43470(displayName), field_22789 / 2, y + 15, 0xFFFFFFFF);
        // Shows the count from when the screen opened, not the live slot count.
        context.method_27534(field_22793, class_2561.method_43470((LanguageUtil.isEnglish()
                ? "Manual commitment • available: " : "Engagement manuel • disponible : ") + initiallyAvailable),
                field_22789 / 2, y + 32, 0xFFFFCC80);
        if (!status.isBlank()) context.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, y + 116, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51452(); context.method_51448().method_22909();
    }

    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
