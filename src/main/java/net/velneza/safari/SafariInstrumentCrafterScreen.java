/*
 * Shows the safari instrument catalog as a scrollable grid of cards, each listing its parts with
 * CRAFT and BUY buttons, plus a modal dialog for confirming a purchase quote. load() fetches the
 * catalog after SafariNpcClient.syncPresenceNow(), and each action (craft, quote, confirmPurchase)
 * chains the same presence sync before its POST. Async results are applied through
 * field_22787.execute, and the shared sending flag disables the action buttons while a request is
 * in flight. Layout values for the cards and the scrollbar track are computed separately in
 * method_25394 and in the mouse handlers, so a change must be made in both places. A purchase goes
 * through quote() first, which stores the state that confirmPurchase() sends.
 */
package net.velneza.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.velneza.client.gui.LeagueTabletFrame;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public final class SafariInstrumentCrafterScreen extends class_437 {
    /**
     * The screen reopened by method_25419 when this one closes.
     */
    private final class_437 parent;
    /**
     * Catalog entries from the last successful load, cleared and refilled on each reload.
     */
    private final List<JsonObject> instruments = new ArrayList<>();
    /**
     * Starts true so the first frames show the loading text until load() finishes.
     */
    private boolean loading = true;
    /**
     * Set while a craft, quote or confirm request is pending. It greys out and blocks the action
     * buttons, but CANCEL in the modal stays usable.
     */
    private boolean sending;
    /**
     * notice is shown only until noticeUntil, in epoch milliseconds. A non-blank error replaces
     * the whole grid.
     */
    private String error = ""; private String notice = ""; private int noticeColor = -1; private long noticeUntil;
    private int frameX, frameY, frameW, frameH, panelX, panelY, panelW, panelH;
    /**
     * scroll is the pixel offset of the card grid. maxScroll is recomputed on every frame in
     * method_25394 and read by the mouse handlers, so it is 0 until the first render after
     * loading.
     */
    private int scroll, maxScroll;

    /**
     * Drag state keeps the mouse Y and the scroll offset from the moment of the press. A drag then
     * computes the offset from the total movement rather than adding up per-event deltas.
     */
    private boolean isDraggingScrollbar = false;
    private double scrollbarDragStartY = 0;
    private int scrollbarDragStartOffset = 0;

    /**
     * quote holds the server's quote object and quotedInstrument the key it was requested for. A
     * non-null quote opens the modal, and the modal takes every left click.
     */
    private JsonObject quote; private String quotedInstrument = "";

    public SafariInstrumentCrafterScreen(class_437 parent) { super(class_2561.method_43470("Safari Instrument Artisan")); this.parent = parent; }
    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Returns the French text unless LanguageUtil reports English.
     */
    private String tr(String fr, String english) { return en() ? english : fr; }

    @Override protected void method_25426() {
        // The frame is capped at 820x570 and keeps a 4-pixel margin on each side in smaller
        // windows. The panel sits inside the bezel, 38 pixels below the frame top and 12 above its
        // bottom.
        frameW = Math.min(820, field_22789 - 8); frameH = Math.min(570, field_22790 - 8);
        frameX = (field_22789 - frameW) / 2; frameY = (field_22790 - frameH) / 2;
        int bezel = LeagueTabletFrame.bezel(frameW);
        panelX = frameX + bezel; panelY = frameY + 38; panelW = frameW - bezel * 2; panelH = frameH - 50;
        // Each method_25426 call fetches the catalog again.
        load();
    }

    private void load() {
        loading = true; error = "";
        // The catalog request is sent only after syncPresenceNow() completes, and its lang
        // parameter follows the current language.
        SafariNpcClient.get().syncPresenceNow()
            .thenCompose(ignored -> SafariNpcClient.get().get("/api/safari-npcs/craft/catalog?lang=" + (en() ? "en" : "fr")))
            .thenApply(body -> {
                // A body without an instruments array is turned into an exception. That skips
                // thenAccept, and exceptionally shows a readable error instead.
                if (!body.has("instruments") || !body.get("instruments").isJsonArray())
                    throw new IllegalStateException("safari_invalid_response");
                return body;
            })
            .thenAccept(body -> field_22787.execute(() -> {
                instruments.clear();
                for (JsonElement value : body.getAsJsonArray("instruments")) instruments.add(value.getAsJsonObject());
                // Scroll is clamped against the previous frame's maxScroll here. The next render
                // recomputes maxScroll for the new list and clamps again.
                loading = false; scroll = class_3532.method_15340(scroll, 0, maxScroll);
            }))
            .exceptionally(failure -> { field_22787.execute(() -> { loading = false; error = SafariNpcClient.readableError(failure); }); return null; });
    }

    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
    /**
     * Left empty so no default background is drawn; method_25394 paints its own scrim.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, field_22789, field_22790);
        LeagueTabletFrame.render(ctx, field_22793, frameX, frameY, frameW, frameH,
            tr("ARTISAN DES INSTRUMENTS SAFARI", "SAFARI INSTRUMENT ARTISAN"), tr("● ATELIER SÉCURISÉ", "● SECURE WORKSHOP"));
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 8, -183824352, -10736239, 1);
        ctx.method_25303(field_22793, tr("Réunissez trois morceaux ou achetez directement l’instrument avec LWC/LWRC.",
            "Collect three parts or buy the instrument directly with LWC/LWRC."), panelX + 14, panelY + 10, -3688740);
        // The loading and error states return early, so the grid, scrollbar, notice and quote
        // modal are not drawn then.
        if (loading) { center(ctx, tr("Chargement…", "Loading…"), panelY + panelH / 2, -4208163); return; }
        if (!error.isBlank()) { center(ctx, error, panelY + panelH / 2, -38024); return; }

        // Vertical scrollbar configurations
        int trackX = panelX + panelW - 12;
        // The track starts level with the first card row and ends 10 pixels above the panel
        // bottom. method_25402 and method_25403 repeat these values.
        int trackY = panelY + 38;
        int trackH = panelH - 48;
        int trackW = 6;

        // Two columns appear only when the panel is at least 610 pixels wide.
        int columns = panelW >= 610 ? 2 : 1;
        int scrollbarMargin = 10; // Reserved space in the content area for the scrollbar
        // Card width example: with panelW 700 and two columns, (700 - 28 - 10 - 9) / 2 gives 326.
        int gap = 9, cardW = (panelW - 28 - scrollbarMargin - gap * (columns - 1)) / columns, cardH = 132;
        // Ceiling division: 5 instruments in 2 columns give (5 + 1) / 2 = 3 rows.
        int rows = (instruments.size() + columns - 1) / columns;
        // Content height includes a trailing gap. Three rows give 3 * 141 = 423, so with trackH
        // 472 maxScroll stays 0 and no scrollbar is drawn.
        maxScroll = Math.max(0, rows * (cardH + gap) - trackH);
        scroll = class_3532.method_15340(scroll, 0, maxScroll);

        ctx.method_44379(panelX + 6, panelY + 36, panelX + panelW - 14, panelY + panelH - 8);
        for (int i = 0; i < instruments.size(); i++) {
            int col = i % columns, row = i / columns;
            // Card position is the column and row offset shifted up by scroll; method_25402 uses
            // the same formula for hit tests.
            int x = panelX + 10 + col * (cardW + gap), y = panelY + 38 + row * (cardH + gap) - scroll;
            renderCard(ctx, instruments.get(i), x, y, cardW, cardH, mouseX, mouseY);
        }
        ctx.method_44380();

        // Draw scrollbar track and thumb
        if (maxScroll > 0) {
            ModernRenderer.drawRoundedRect(ctx, trackX, trackY, trackW, trackH, 3, 1074796840);
            // Thumb height follows the visible share of the content, with a minimum of 24. With
            // trackH 400 and maxScroll 200 it is 400 * 400 / 600 = 266.
            int thumbH = Math.max(24, (int)((float) trackH * trackH / (trackH + maxScroll)));
            // The thumb moves linearly with scroll. With the values above, scroll 100 of 200
            // places it (400 - 266) / 2 = 67 pixels down.
            int thumbY = trackY + (int)((float) scroll / maxScroll * (trackH - thumbH));
            boolean thumbHover = mouseX >= trackX - 2 && mouseX <= trackX + trackW + 2 && mouseY >= thumbY && mouseY <= thumbY + thumbH;
            int thumbColor = (isDraggingScrollbar || thumbHover) ? -3053825 : -2133760257;
            ModernRenderer.drawRoundedRect(ctx, trackX, thumbY, trackW, thumbH, 3, thumbColor);
        }

        // The text stays in notice after it expires; only the timestamp check hides it.
        if (!notice.isBlank() && System.currentTimeMillis() < noticeUntil) {
            int nw = Math.min(panelW - 28, field_22793.method_1727(notice) + 22); int nx = panelX + (panelW - nw) / 2;
            ModernRenderer.drawRoundedRect(ctx, nx, panelY + panelH - 31, nw, 22, 6, -300474834);
            ctx.method_25300(field_22793, notice, nx + nw / 2, panelY + panelH - 24, noticeColor);
        }
        // The quote modal is drawn last so it covers the grid and the notice.
        if (quote != null) renderQuote(ctx, mouseX, mouseY);
    }

    private void renderCard(class_332 ctx, JsonObject item, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, hover ? -15195334 : -15590869, -11980192, 1);
        string(item, "key");
        String name = en() ? string(item, "name_en") : string(item, "name_fr");
        // A null result from class_2960.method_12829 skips the icon, while the name and parts
        // still draw.
        class_2960 texture = class_2960.method_12829(string(item, "texture"));
        if (texture != null) ctx.method_25293(texture, x + 10, y + 9, 34, 34, 0, 0, 64, 64, 64, 64);
        ctx.method_25303(field_22793, name, x + 52, y + 12, -1);
        // The count shown is fixed text. The loop below draws however many pieces the server
        // sends, 14 pixels apart.
        ctx.method_25303(field_22793, "3 " + tr("morceaux uniques", "unique parts"), x + 52, y + 27, -6641214);
        JsonArray pieces = item.getAsJsonArray("pieces"); int py = y + 51;
        for (JsonElement value : pieces) {
            // A piece counts as owned only when owned is above 0; a missing or non-numeric value
            // reads as 0.
            JsonObject piece = value.getAsJsonObject(); boolean owned = intValue(piece, "owned") > 0;
            String partName = en() ? string(piece, "name_en") : string(piece, "name_fr");
            ctx.method_25303(field_22793, (owned ? "✓ 1/1  " : "○ 0/1  ") + partName, x + 12, py, owned ? -11344988 : -2003590); py += 14;
        }
        // The two buttons share the card width minus 27 pixels of padding: 9 on the left, 9
        // between them and 9 on the right.
        int buttonY = y + h - 27, half = (w - 27) / 2;
        boolean craftable = bool(item, "craftable");
        // CRAFT also needs the server's craftable flag, while BUY only needs no pending request.
        button(ctx, x + 9, buttonY, half, 19, tr("FABRIQUER", "CRAFT"), craftable && !sending, -13515379);
        button(ctx, x + 18 + half, buttonY, half, 19, tr("ACHETER", "BUY"), !sending, -3053825);
    }

    private void renderQuote(class_332 ctx, int mouseX, int mouseY) {
        ctx.method_51448().method_22903();
        // Paint the confirmation above the crafter canvas and footer.
        ctx.method_51448().method_46416(0.0F, 0.0F, 800.0F);
        ctx.method_25294(0, 0, field_22789, field_22790, -1191182336);
        // method_25402 recomputes this modal geometry to hit-test CANCEL and CONFIRM, so both must
        // change together.
        int w = Math.min(390, field_22789 - 24), h = 174, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10, -15722712, -3053825, 2);
        ctx.method_25303(field_22793, tr("CONFIRMER L’ACHAT", "CONFIRM PURCHASE"), x + 16, y + 15, -3053825);
        // Formatting uses Locale.ROOT, so the grouping and decimal marks do not depend on the
        // player's locale.
        ctx.method_51433(field_22793, "2,250,000$ (" + String.format(Locale.ROOT, "%,.6f", number(quote, "total_lwc")) + " LWC)", x + 16, y + 43, -1, false);
        ctx.method_51433(field_22793, tr("Cours figé : ", "Locked rate: ") + String.format(Locale.ROOT, "%,.2f$", number(quote, "price_per_lwc")), x + 16, y + 61, -4668200, false);
        // units() divides raw unit counts by 1,000,000, so 2500000 shows as "2.500000".
        ctx.method_51433(field_22793, "LWRC: " + units(quote, "lwrc_units") + "  ·  LWC: " + units(quote, "lwc_units"), x + 16, y + 79, -7415297, false);
        // Remaining seconds round up and never go below 0. With 1500 ms left, (1500 + 999) / 1000
        // gives 2; a past or missing expires_at_ms shows 0s.
        long seconds = Math.max(0L, (longValue(quote, "expires_at_ms") - System.currentTimeMillis() + 999L) / 1000L);
        ctx.method_51433(field_22793, tr("Devis valable encore ", "Quote valid for ") + seconds + "s", x + 16, y + 99, -13973, false);
        // CANCEL stays enabled even while sending, so the modal can be closed during a pending
        // confirm.
        button(ctx, x + 15, y + h - 34, (w - 42) / 2, 22, tr("ANNULER", "CANCEL"), true, -10918535);
        button(ctx, x + 27 + (w - 42) / 2, y + h - 34, (w - 42) / 2, 22, tr("CONFIRMER", "CONFIRM"), !sending, -13515379);
        ctx.method_51448().method_22909();
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        // While the modal is open, every left click is consumed, even outside it, so the grid
        // underneath cannot be clicked.
        if (quote != null) {
            int w = Math.min(390, field_22789 - 24), h = 174, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2, bw = (w - 42) / 2;
            if (inside(mouseX, mouseY, x + 15, y + h - 34, bw, 22)) { quote = null; return true; }
            // Clicks on CONFIRM are ignored while a request is pending, but they are still
            // consumed.
            if (inside(mouseX, mouseY, x + 27 + bw, y + h - 34, bw, 22) && !sending) { confirmPurchase(); return true; }
            return true;
        }
        // Clicks on the scrollbar take priority over the cards.
        if (maxScroll > 0) {
            int trackX = panelX + panelW - 12;
            int trackY = panelY + 38;
            int trackH = panelH - 48;
            // The hit area widens the drawn 6-pixel track to 8 pixels, plus 4 pixels on each side.
            int trackW = 8; // larger clicking tolerance
            if (mouseX >= trackX - 4 && mouseX <= trackX + trackW + 4 && mouseY >= trackY && mouseY <= trackY + trackH) {
                int thumbH = Math.max(24, (int)((float) trackH * trackH / (trackH + maxScroll)));
                int thumbY = trackY + (int)((float) scroll / maxScroll * (trackH - thumbH));
                if (mouseY >= thumbY && mouseY <= thumbY + thumbH) {
                    isDraggingScrollbar = true;
                    scrollbarDragStartY = mouseY;
                    scrollbarDragStartOffset = scroll;
                } else {
                    // Jump scroll to clicked position
                    float ratio = (float)(mouseY - trackY - thumbH / 2.0) / (trackH - thumbH);
                    scroll = class_3532.method_15340((int)(ratio * maxScroll), 0, maxScroll);
                    // A click on the track also starts a drag from the new offset, so the pointer
                    // can keep moving without being released.
                    isDraggingScrollbar = true;
                    scrollbarDragStartY = mouseY;
                    scrollbarDragStartOffset = scroll;
                }
                return true;
            }
        }
        // Cards cannot be clicked while loading or while an error is shown, which matches the
        // early returns in method_25394.
        if (loading || !error.isBlank()) return super.method_25402(mouseX, mouseY, button);
        int columns = panelW >= 610 ? 2 : 1, gap = 9, scrollbarMargin = 10, cardW = (panelW - 28 - scrollbarMargin - gap * (columns - 1)) / columns, cardH = 132;
        for (int i = 0; i < instruments.size(); i++) {
            int x = panelX + 10 + i % columns * (cardW + gap), y = panelY + 38 + i / columns * (cardH + gap) - scroll;
            // Cards scrolled fully out of the visible band are skipped, so their hidden buttons
            // cannot be clicked.
            if (y + cardH < panelY + 36 || y > panelY + panelH - 8) continue;
            int half = (cardW - 27) / 2, by = y + cardH - 27; JsonObject item = instruments.get(i); String key = string(item, "key");
            // A craft click also needs craftable, which matches the disabled look drawn by
            // renderCard.
            if (inside(mouseX, mouseY, x + 9, by, half, 19) && bool(item, "craftable") && !sending) { craft(key); return true; }
            if (inside(mouseX, mouseY, x + 18 + half, by, half, 19) && !sending) { quote(key); return true; }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Each wheel event moves 31 pixels, whatever its size. Scrolling is ignored while the
        // modal is open or the pointer is outside the panel.
        if (quote == null && maxScroll > 0 && inside(mouseX, mouseY, panelX, panelY, panelW, panelH)) { scroll = class_3532.method_15340(scroll - (int) Math.signum(vertical) * 31, 0, maxScroll); return true; }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A drag applies only after a press started on the track and while scrolling is still
        // possible.
        if (isDraggingScrollbar && maxScroll > 0) {
            int trackY = panelY + 38;
            int trackH = panelH - 48;
            int thumbH = Math.max(24, (int)((float) trackH * trackH / (trackH + maxScroll)));
            int trackTravel = trackH - thumbH;
            // When the thumb fills the track there is no travel, so the offset is left alone
            // instead of dividing by zero.
            if (trackTravel > 0) {
                double delta = mouseY - scrollbarDragStartY;
                // Offset example: with travel 134 and maxScroll 200, a 67-pixel move adds 100 to
                // the starting offset.
                int newOffset = scrollbarDragStartOffset + (int)((delta / trackTravel) * maxScroll);
                scroll = class_3532.method_15340(newOffset, 0, maxScroll);
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Any left release ends a drag, even one released away from the track.
            isDraggingScrollbar = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    private void craft(String key) {
        // A new random nonce with an action prefix is made for every call.
        sending = true; JsonObject body = new JsonObject(); body.addProperty("nonce", "craft:" + UUID.randomUUID());
        SafariNpcClient.get().syncPresenceNow()
            .thenCompose(ignored -> SafariNpcClient.get().post("/api/safari-npcs/craft/" + key, body))
            .thenAccept(result -> field_22787.execute(() -> { sending = false; load(); toast(tr("Instrument fabriqué et ajouté aux Équipements.", "Instrument crafted and added to Equipment."), -11344988); }))
            .exceptionally(failure -> { field_22787.execute(() -> { sending = false; toast(error(failure), -38024); }); return null; });
    }

    private void quote(String key) {
        // Success only stores the quote and its key, which opens the modal; the purchase happens
        // in confirmPurchase().
        sending = true; JsonObject body = new JsonObject(); body.addProperty("nonce", "quote:" + UUID.randomUUID());
        SafariNpcClient.get().syncPresenceNow()
            .thenCompose(ignored -> SafariNpcClient.get().post("/api/safari-npcs/shop/" + key + "/quote", body))
            .thenAccept(result -> field_22787.execute(() -> { sending = false; quotedInstrument = key; quote = result.getAsJsonObject("quote"); }))
            .exceptionally(failure -> { field_22787.execute(() -> { sending = false; toast(error(failure), -38024); }); return null; });
    }

    private void confirmPurchase() {
        // quote_id comes from the stored quote, and the route uses quotedInstrument, so the
        // confirm targets the instrument that was quoted.
        sending = true; JsonObject body = new JsonObject(); body.addProperty("quote_id", string(quote, "quote_id")); body.addProperty("nonce", "confirm:" + UUID.randomUUID());
        SafariNpcClient.get().syncPresenceNow()
            .thenCompose(ignored -> SafariNpcClient.get().post("/api/safari-npcs/shop/" + quotedInstrument + "/confirm", body))
            .thenAccept(result -> field_22787.execute(() -> { sending = false; quote = null; load(); toast(tr("Instrument acheté et ajouté aux Équipements.", "Instrument purchased and added to Equipment."), -11344988); }))
            .exceptionally(failure -> { field_22787.execute(() -> { sending = false; toast(error(failure), -38024); }); return null; });
    }

    /**
     * Replaces any visible notice, so the newest message wins and gets the full 3500 ms.
     */
    private void toast(String message, int color) { notice = message; noticeColor = color; noticeUntil = System.currentTimeMillis() + 3500L; }
    private String error(Throwable failure) { return SafariNpcClient.readableError(failure); }
    private void button(class_332 ctx, int x, int y, int w, int h, String label, boolean enabled, int color) {
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 5, enabled ? color : -13617338);
        ctx.method_25300(field_22793, label, x + w / 2, y + 6, enabled ? -1 : -8945258);
    }
    private void center(class_332 ctx, String text, int y, int color) { ctx.method_25300(field_22793, text, panelX + panelW / 2, y, color); }
    /**
     * Bounds are half-open: a point on the right or bottom edge is outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    /**
     * These readers return a default (empty string, false or 0) for a missing key, a JSON null or
     * a wrong type, because every exception is caught.
     */
    private static String string(JsonObject o, String k) { try { return o.get(k).getAsString(); } catch (Exception e) { return ""; } }
    private static boolean bool(JsonObject o, String k) { try { return o.get(k).getAsBoolean(); } catch (Exception e) { return false; } }
    private static int intValue(JsonObject o, String k) { try { return o.get(k).getAsInt(); } catch (Exception e) { return 0; } }
    private static double number(JsonObject o, String k) { try { return o.get(k).getAsDouble(); } catch (Exception e) { return 0D; } }
    private static long longValue(JsonObject o, String k) { try { return o.get(k).getAsLong(); } catch (Exception e) { return 0L; } }
    private static String units(JsonObject o, String k) { return String.format(Locale.ROOT, "%,.6f", number(o, k) / 1_000_000D); }
}
