/*
 * Shows a trade session fetched from SocialTradeApi and sends the player's changes to it.
 * refreshNow loads the trade JSON into trade and calls method_41843. method_25426 lays out per-row
 * buttons from that JSON, plus a fixed action bar. Every action goes through act, which allows one
 * request at a time and reloads the state afterwards, so the screen shows the backend's state
 * rather than local edits. mine and theirs pick the two parties by uuid. The JSON helpers return
 * an empty object, an empty list, "", 0 or false for anything missing, so partial data still
 * renders.
 */
package net.velneza.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * One secure trade session (trade v2): both offers side by side, and the actions on it. The state
 * comes from {@link SocialTradeApi#state}: the trade object carries {@code revision},
 * {@code offer_hash}, {@code status}, and the two parties {@code inviter} / {@code invitee}
 * ({@code uuid}, {@code username}, {@code confirmed}, {@code offer}). An offer has
 * {@code lwc_micro}, {@code items[]} ({@code instance_id}, {@code name}, {@code quantity}) and
 * {@code manual[]} ({@code id}, {@code asset_type}, {@code snapshot}, {@code snapshot_hash},
 * {@code acknowledged}). Every change is sent with the revision it was made on.
 */
public final class TradeScreen extends class_437 {
    /**
     * renderOffer and addRowButtons share this row height. The buttons line up with the drawn rows
     * only while both step by it in the same order: LWC line, then items, then manual
     * declarations.
     */
    private static final int ROW_H = 14;

    private final String sessionId;
    /**
     * Null until the first successful load. open and the offer rows depend on it.
     */
    private JsonObject trade;
    /**
     * loading and pending each allow one request of their kind in flight. Only their callbacks
     * reset them.
     */
    private boolean loading;
    private boolean pending;
    private boolean rebuilding;
    private String status = "";

    public TradeScreen(String sessionId) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Secure trade" : "Échange sécurisé"));
        this.sessionId = sessionId;
    }

    public String sessionId() {
        return sessionId;
    }

    /** Reloads the session state from the backend and rebuilds the screen with it. */
    public void refreshNow() {
        // A second call while a load is in flight is dropped, not queued.
        if (loading) return;
        loading = true;
        SocialTradeApi.state(sessionId, response -> {
            loading = false;
            if (SocialTradeManager.success(response)) {
                trade = SocialTradeManager.tradeObject(response);
                status = "";
            } else {
                // On failure the previous trade stays shown, with the error as status.
                status = "§c" + SocialTradeManager.errorText(response);
            }
            // True only while method_41843 runs. method_25426 checks it and skips refreshNow, so a
            // finished load doesn't start the next one.
            rebuilding = true;
            method_41843();
            rebuilding = false;
        });
    }

    @Override
    protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        // colW splits the panel, minus 30 of margins, in two, e.g. w 520 gives colW 245. The right
        // column starts 10 after the left one ends.
        int w = panelWidth(), x = (field_22789 - w) / 2, top = 40, colW = (w - 30) / 2;
        if (trade != null) {
            JsonObject mine = mine(), theirs = theirs();
            // Row buttons sit 16 in from each column's right edge, starting at top + 30, where
            // renderOffer starts its rows.
            addRowButtons(offer(mine), true, x + 10 + colW - 16, top + 30);
            addRowButtons(offer(theirs), false, x + 20 + colW + colW - 16, top + 30);
        }
        // The eight actions form two rows of four, each a quarter of the panel minus margins, e.g.
        // w 520 gives bw 122.
        int by = field_22790 - 54, bw = (w - 30) / 4;
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Add asset" : "Ajouter un actif"),
                b -> open(new TradeAssetPickerScreen(sessionId, revision(), TradeAssetPickerScreen.Mode.ALL, this)))
                .method_46434(x + 10, by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("LWC"),
                b -> open(new TradeLwcOfferScreen(sessionId, revision(), lng(offer(mine()), "lwc_micro") / 1_000_000D, this)))
                .method_46434(x + 10 + (bw + 3), by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Confirm" : "Confirmer"),
                b -> act(cb -> SocialTradeApi.confirm(sessionId, revision(), str(trade, "offer_hash"), cb), false))
                .method_46434(x + 10 + 2 * (bw + 3), by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Complete" : "Finaliser"),
                b -> act(cb -> SocialTradeApi.commit(sessionId, revision(), str(trade, "offer_hash"), cb), true))
                .method_46434(x + 10 + 3 * (bw + 3), by, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Refresh" : "Actualiser"), b -> refreshNow())
                .method_46434(x + 10, by + 24, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Restart" : "Recommencer"),
                b -> act(cb -> SocialTradeApi.restart(sessionId, cb), false))
                .method_46434(x + 10 + (bw + 3), by + 24, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Cancel trade" : "Annuler l’échange"),
                b -> act(cb -> SocialTradeApi.cancel(sessionId, "client_cancel", cb), true))
                .method_46434(x + 10 + 2 * (bw + 3), by + 24, bw, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(en ? "Close" : "Fermer"), b -> method_25419())
                .method_46434(x + 10 + 3 * (bw + 3), by + 24, bw, 20).method_46431());
        // Skipped only during the rebuild that follows a load.
        if (!rebuilding) refreshNow();
    }

    /**
     * One small button per line of an offer: mine can be withdrawn, and the other party's manual
     * declarations can be acknowledged once reviewed.
     */
    private void addRowButtons(JsonObject offer, boolean own, int bx, int y) {
        // Skips the LWC line that renderOffer draws first, so the first item button lands on the
        // first item row.
        y += ROW_H; // the LWC line
        for (JsonObject item : objects(offer, "items")) {
            String instanceId = str(item, "instance_id");
            // Only the player's own items can be removed. The other party's items get no button
            // but still take a row.
            if (own) method_37063(class_4185.method_46430(class_2561.method_43470("✕"),
                    b -> act(cb -> SocialTradeApi.removeBackpackItem(sessionId, instanceId, revision(), cb), false))
                    .method_46434(bx, y, 14, 12).method_46431());
            y += ROW_H;
        }
        for (JsonObject manual : objects(offer, "manual")) {
            String declarationId = str(manual, "id");
            if (own) {
                method_37063(class_4185.method_46430(class_2561.method_43470("✕"),
                        b -> act(cb -> SocialTradeApi.removeManual(sessionId, declarationId, revision(), cb), false))
                        .method_46434(bx, y, 14, 12).method_46431());
            } else if (!bool(manual, "acknowledged")) {
                String hash = str(manual, "snapshot_hash");
                method_37063(class_4185.method_46430(class_2561.method_43470("✔"),
                        b -> act(cb -> SocialTradeApi.acknowledgeManual(sessionId, declarationId, hash, revision(), cb), false))
                        .method_46434(bx, y, 14, 12).method_46431());
            }
            y += ROW_H;
        }
    }

    /** Sends one action; on success the screen closes (cancel, commit) or shows the new state. */
    private void act(java.util.function.Consumer<java.util.function.Consumer<JsonObject>> call, boolean closeOnSuccess) {
        // A click while a request is pending is ignored.
        if (pending) return;
        pending = true;
        status = LanguageUtil.isEnglish() ? "§7Sending…" : "§7Envoi…";
        call.accept(response -> {
            pending = false;
            if (!SocialTradeManager.success(response)) {
                status = "§c" + SocialTradeManager.errorText(response);
                // A failure still reloads, so the next action is sent with the revision and
                // offer_hash the backend now holds.
                refreshNow();
                return;
            }
            status = "";
            // method_25419 runs for commit and cancel. Other actions reload to show the new
            // revision.
            if (closeOnSuccess) method_25419();
            else refreshNow();
        });
    }

    private void open(class_437 screen) {
        // Sub-screens need a loaded trade for its revision, so before the first load the click
        // does nothing.
        if (trade != null && field_22787 != null) field_22787.method_1507(screen);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        boolean en = LanguageUtil.isEnglish();
        int w = panelWidth(), x = (field_22789 - w) / 2, top = 40, colW = (w - 30) / 2;
        ModernRenderer.drawRoundedRectWithBorder(g, x, 8, w, field_22790 - 16, 12, 0xF2101828, 0xFF52D5F2, 2);
        g.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFF7CE8FF);
        if (trade == null) {
            // Before the first load this shows "Loading…"; after a failed load it shows the error
            // status.
            g.method_27534(field_22793, class_2561.method_43470(loading ? (en ? "Loading…" : "Chargement…") : status),
                    field_22789 / 2, field_22790 / 2, 0xFFFFFFFF);
        } else {
            String line = str(trade, "status") + " • " + (en ? "revision " : "révision ") + revision();
            g.method_27534(field_22793, class_2561.method_43470(line), field_22789 / 2, 27, 0xFF9AA8BC);
            renderOffer(g, mine(), en ? "You" : "Vous", x + 10, top, colW);
            renderOffer(g, theirs(), null, x + 20 + colW, top, colW);
            // The action status sits 14 above the first button row (by = height − 54).
            if (!status.isBlank()) g.method_27534(field_22793, class_2561.method_43470(status), field_22789 / 2, field_22790 - 68, 0xFFFFFFFF);
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderOffer(class_332 g, JsonObject party, String label, int x, int y, int w) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject offer = offer(party);
        // For the other party, the name is username, else name, else an empty label.
        String name = label != null ? label : str(party, "username").isBlank() ? str(party, "name") : str(party, "username");
        boolean confirmed = bool(party, "confirmed");
        // The border colour shows whether this party has confirmed.
        ModernRenderer.drawRoundedRectWithBorder(g, x, y, w, field_22790 - y - 76, 8, 0xFF151F31, confirmed ? 0xFF68E3A0 : 0xFF34445F, 1);
        g.method_51439(field_22793, class_2561.method_43470("§f" + name + (confirmed ? (en ? " §a✔ confirmed" : " §a✔ confirmé") : "")), x + 6, y + 6, 0xFFFFFFFF, true);
        int rowY = y + 30;
        // lwc_micro is in millionths, so 1234567 prints as 1.234567. Locale.ROOT keeps the decimal
        // point a dot.
        g.method_51439(field_22793, class_2561.method_43470("§6LWC §e" + String.format(Locale.ROOT, "%.6f", lng(offer, "lwc_micro") / 1_000_000D)), x + 6, rowY + 2, 0xFFFFFFFF, false);
        rowY += ROW_H;
        for (JsonObject item : objects(offer, "items")) {
            String title = str(item, "name").isBlank() ? str(item, "instance_id") : str(item, "name");
            // A missing, zero or negative quantity shows as x1.
            drawRow(g, "§b" + title + " §7x" + Math.max(1, lng(item, "quantity")), x + 6, rowY, w - 30);
            rowY += ROW_H;
        }
        for (JsonObject manual : objects(offer, "manual")) {
            // A missing or non-object snapshot becomes empty, so the title falls back to
            // asset_type.
            JsonObject snapshot = manual.has("snapshot") && manual.get("snapshot").isJsonObject() ? manual.getAsJsonObject("snapshot") : new JsonObject();
            // The title is display_name, else species with "Lv." and level (0 when absent), else
            // asset_type.
            String title = !str(snapshot, "display_name").isBlank() ? str(snapshot, "display_name")
                    : !str(snapshot, "species").isBlank() ? str(snapshot, "species") + " Lv." + lng(snapshot, "level")
                    : str(manual, "asset_type");
            // The count shows only when the snapshot has a count key.
            String count = snapshot.has("count") ? " §7x" + lng(snapshot, "count") : "";
            String ack = bool(manual, "acknowledged") ? " §a✔" : "";
            drawRow(g, "§d" + (en ? "[manual] " : "[manuel] ") + "§f" + title + count + ack, x + 6, rowY, w - 30);
            rowY += ROW_H;
        }
    }

    private void drawRow(class_332 g, String text, int x, int y, int w) {
        g.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(text, w)), x, y + 2, 0xFFFFFFFF, false);
    }

    private int panelWidth() {
        // The panel is at most 520 wide and leaves 10 on each side of a narrow window, e.g. width
        // 400 gives 380.
        return Math.min(520, field_22789 - 20);
    }

    private int revision() {
        // A missing, null or non-numeric revision reads as 0.
        return (int) lng(trade, "revision");
    }

    /** The party whose uuid is this player's; the inviter when it can't be told. */
    private JsonObject mine() {
        JsonObject invitee = object(trade, "invitee");
        // Only the invitee is tested. When it doesn't match, e.g. with no session and field_1724
        // null, the inviter is returned.
        return sameUuid(str(invitee, "uuid"), ownUuid()) ? invitee : object(trade, "inviter");
    }

    private JsonObject theirs() {
        JsonObject mine = mine();
        // The == test relies on object returning the stored JsonObject itself, so a present
        // inviter is the same instance in both lookups. With the inviter missing, each lookup
        // builds a fresh empty object.
        return mine == object(trade, "inviter") ? object(trade, "invitee") : object(trade, "inviter");
    }

    private String ownUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) return authenticated;
        // Left as is; sameUuid ignores hyphens and case.
        return field_22787 == null || field_22787.field_1724 == null ? "" : field_22787.field_1724.method_5845();
    }

    private static boolean sameUuid(String a, String b) {
        // A blank party uuid never matches, even a blank own uuid. Hyphens and case are ignored,
        // e.g. "AB-CD" equals "abcd".
        return !a.isBlank() && a.replace("-", "").equalsIgnoreCase(b.replace("-", ""));
    }

    private static JsonObject offer(JsonObject party) {
        return object(party, "offer");
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Never returns null. A missing, null or non-object value gives a fresh empty object,
        // which the other helpers read as no data.
        return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject();
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (parent != null && parent.has(key) && parent.get(key).isJsonArray()) {
            JsonArray array = parent.getAsJsonArray(key);
            // Non-object elements are skipped, so they take no row in either renderOffer or
            // addRowButtons.
            for (JsonElement element : array) if (element.isJsonObject()) list.add(element.getAsJsonObject());
        }
        return list;
    }

    private static String str(JsonObject object, String key) {
        return SocialTradeManager.string(object, key, "");
    }

    private static long lng(JsonObject object, String key) {
        // Missing, null or unconvertible values, such as a non-numeric string, read as 0.
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : 0L; }
        catch (Exception ignored) { return 0L; }
    }

    private static boolean bool(JsonObject object, String key) {
        // Missing, null or unconvertible values read as false.
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean(); }
        catch (Exception ignored) { return false; }
    }

    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }
}
