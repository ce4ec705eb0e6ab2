/*
 * Shows a merchant trading window: it fetches a catalog from a backend, lists buy offers as a
 * three-column card grid or sellable items as a one-column list, and lets the player confirm a
 * purchase or sale. load() requests the catalog, and rebuild() filters its "offers" or
 * "sellable_items" array by category and search text into rows; the draw code and the click
 * handler both map rows to screen positions with the same layout arithmetic. Two overlays,
 * previewItem and confirmation, take over mouse and key input while set. confirmAction posts a buy
 * or sell request carrying a random nonce and the expected price, then reloads the catalog on both
 * success and failure. Async results change fields only inside field_22787.execute rather than
 * directly in the future callbacks.
 */
package net.velneza.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.cosmetics.pet.PetRenderer;
import net.velneza.items.ItemBackendClient;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Holds all UI state in mutable fields; layout numbers such as panel margins, card sizes and row
 * heights appear both in the draw methods and in method_25402 and must be changed together.
 */
public final class WildMerchantScreen extends class_437 {
    /**
     * Index i here pairs with index i of the label arrays in renderCategories, so both must keep
     * the same order and length; "ALL" disables the kind filter in rebuild, and the other entries
     * are compared case-insensitively with each row's offer_kind.
     */
    private static final String[] CATEGORIES = {
            "ALL", "TRAINER_SPRITE", "BATTLE_MUSIC", "COSMETIC", "PET", "KEY"
    };

    /**
     * A null id becomes the empty string; the value is placed unchanged into every request path.
     */
    private final String merchantId;
    /**
     * Starts empty so that rebuild yields no rows and the balance reads 0 before the first
     * response; a successful load replaces it as a whole, a failed one leaves the old object in
     * place.
     */
    private JsonObject catalog = new JsonObject();
    /**
     * Filtered view of the catalog; click hit tests compute an index into this list, so its order
     * must match the order the cards or rows are drawn in.
     */
    private final List<JsonObject> rows = new ArrayList<>();
    private class_342 search;
    private boolean selling;
    /**
     * True while a request is in flight; it blocks left clicks and suppresses the empty-list
     * message.
     */
    private boolean pending;
    /**
     * Records that the last catalog load failed; it picks the "unavailable" message and tells the
     * next successful load to wipe the red error status.
     */
    private boolean catalogFailed;
    private int scroll;
    /**
     * Recomputed on every frame by the active list renderer, so the scroll-wheel clamp uses the
     * value from the previous frame.
     */
    private int maxScroll;
    private String status = "";
    private String category = "ALL";
    private JsonObject confirmation;
    private boolean confirmationSelling;
    private JsonObject previewItem;
    /**
     * Resolved id of the sound last started, or null; it is cleared only by stopSoundPreview, so
     * it records the last sound started rather than whether audio is still audible.
     */
    private String currentlyPlayingSound = null;

    public WildMerchantScreen(String merchantId) {
        // The title language is fixed once at construction; later labels re-check the language on
        // each frame.
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Wandering Merchant" : "Marchand ambulant"));
        this.merchantId = merchantId == null ? "" : merchantId;
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * The panel is capped at 640 by 440 and keeps a 10px margin per side on smaller windows; with
     * a 500px-wide window panelW is 480 and panelX is 10.
     */
    private int panelW() { return Math.min(640, this.field_22789 - 20); }
    private int panelH() { return Math.min(440, this.field_22790 - 20); }
    private int panelX() { return (this.field_22789 - panelW()) / 2; }
    private int panelY() { return (this.field_22790 - panelH()) / 2; }

    @Override
    protected void method_25426() {
        int x = panelX();
        int y = panelY();
        int w = panelW();
        search = new class_342(this.field_22793, x + 18, y + 55, w - 36, 18, class_2561.method_43473());
        search.method_47404(class_2561.method_43470(en() ? "Search offers or inventory…" : "Rechercher dans les offres ou l’inventaire…"));
        search.method_1880(64);
        search.method_1863(value -> rebuild());
        this.method_37063(search);
        load();
    }

    /**
     * Reads catalogFailed into clearStatus before resetting it, so a success that follows a
     * failure wipes the error text, while a reload after a transaction keeps "Transaction
     * completed" because catalogFailed was false.
     */
    private void load() {
        pending = true;
        boolean clearStatus = catalogFailed;
        catalogFailed = false;
        SafariNpcClient.get().get("/api/wild-npcs/merchant/" + merchantId + "/catalog")
                .thenAccept(json -> this.field_22787.execute(() -> {
                    catalog = json;
                    pending = false;
                    if (clearStatus) status = "";
                    rebuild();
                }))
                .exceptionally(error -> {
                    this.field_22787.execute(() -> {
                        pending = false;
                        catalogFailed = true;
                        rows.clear();
                        status = "§c" + SafariNpcClient.readableError(error);
                    });
                    // exceptionally needs a return value; null completes the resulting future
                    // normally so nothing further is thrown.
                    return null;
                });
    }

    /**
     * Picks "sellable_items" or "offers" by tab (a missing key gives an empty array), applies the
     * category filter only in buy mode, then keeps rows whose name, template_id, rarity and
     * offer_kind contain the lowercased query; "epic" matches a row whose rarity is "EPIC".
     */
    private void rebuild() {
        rows.clear();
        // search is null until method_25426 has run, in which case no text filter applies; a blank
        // or whitespace query keeps every row.
        String query = search == null ? "" : search.method_1882().toLowerCase(Locale.ROOT).trim();
        JsonArray source = catalog.has(selling ? "sellable_items" : "offers")
                ? catalog.getAsJsonArray(selling ? "sellable_items" : "offers") : new JsonArray();
        for (JsonElement element : source) {
            JsonObject row = element.getAsJsonObject();
            String name = localizedName(row);
            // A row without offer_kind yields "" and is hidden under every category except "ALL".
            if (!selling && !"ALL".equals(category) && !category.equalsIgnoreCase(str(row, "offer_kind"))) continue;
            // Only the name for the current language is searched, so an English name is not
            // matched while the French name is shown.
            String haystack = (name + " " + str(row, "template_id") + " " + str(row, "rarity") + " " + str(row, "offer_kind")).toLowerCase(Locale.ROOT);
            if (!query.isBlank() && !haystack.contains(query)) continue;
            rows.add(row);
        }
        // Scroll returns to the top after each refilter; the renderers clamp it again on the next
        // frame.
        scroll = 0;
    }

    /**
     * Any one of the three signals is enough, so a row of another kind that carries a sound_id or
     * resource_path also gets the play controls.
     */
    private boolean isSoundOffer(JsonObject row) {
        if (row == null) return false;
        String kind = str(row, "offer_kind");
        return "BATTLE_MUSIC".equalsIgnoreCase(kind) 
                || !str(row, "sound_id").isBlank() 
                || !str(row, "resource_path").isBlank();
    }

    /**
     * Tries sound_id, then resource_path, then template_id; a row with only resource_path "x"
     * resolves to "x", and a row with none of the three resolves to "".
     */
    private String resolveSoundId(JsonObject row) {
        if (row == null) return "";
        String soundId = str(row, "sound_id");
        if (!soundId.isBlank()) return soundId;
        String res = str(row, "resource_path");
        if (!res.isBlank()) return res;
        return str(row, "template_id");
    }

    /**
     * Clicking the sound that is recorded as playing stops it; any other sound first stops the
     * current one, then records and starts the new one; a blank id does nothing.
     */
    private void toggleSoundPreview(JsonObject row) {
        String sound = resolveSoundId(row);
        if (sound.isBlank()) return;
        if (sound.equals(currentlyPlayingSound)) {
            stopSoundPreview();
        } else {
            stopSoundPreview();
            currentlyPlayingSound = sound;
            SoundManager.playById(sound, 1.0f, "ONE_SHOT", 0f, 0f);
        }
    }

    /**
     * Calls SoundManager.stopActions only when a sound is recorded, then forgets it.
     */
    private void stopSoundPreview() {
        if (currentlyPlayingSound != null) {
            SoundManager.stopActions();
            currentlyPlayingSound = null;
        }
    }

    /**
     * Rows matching this show the preview button on buy cards; a texture_url alone is enough,
     * whatever the kind.
     */
    private boolean isVisualOffer(JsonObject row) {
        if (row == null) return false;
        String kind = str(row, "offer_kind");
        return "COSMETIC".equalsIgnoreCase(kind) 
                || "TRAINER_SPRITE".equalsIgnoreCase(kind) 
                || "PET".equalsIgnoreCase(kind)
                || !str(row, "texture_url").isBlank();
    }

    /**
     * Matches substrings of the upper-cased rarity in a fixed order, so "légendaire" becomes
     * "LÉGENDAIRE" and hits the LÉGEND test; "MYTHIQUE" needs its own test because it does not
     * contain "MYTHIC". Null and unmatched values get two different colors.
     */
    private static int rarityColor(String rarity) {
        if (rarity == null) return -3418655;
        String r = rarity.toUpperCase(Locale.ROOT);
        if (r.contains("MYTHIC") || r.contains("MYTHIQUE")) return -770210;
        if (r.contains("LEGEND") || r.contains("LÉGEND")) return -278748;
        if (r.contains("EPIC") || r.contains("ÉPIQUE")) return -4160260;
        if (r.contains("RARE")) return -13058568;
        if (r.contains("UNCOMMON") || r.contains("PEU")) return -11870592;
        return -7035976;
    }

    @Override
    public void method_25432() {
        // Any recorded sound is stopped before the superclass handling runs.
        stopSoundPreview();
        super.method_25432();
    }

    @Override
    public void method_25419() {
        // Same sound cleanup as the other override, so a recorded sound is stopped on both paths.
        stopSoundPreview();
        super.method_25419();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int w = panelW();
        int h = panelH();
        int x = panelX();
        int y = panelY();

        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 14, -234155230, -7130134, 2);
        ModernRenderer.drawVerticalGradient(context, x + 2, y + 2, w - 4, 30, 822083583, 16777215);
        context.method_51433(this.field_22793, "§d✦ §f" + this.field_22785.getString(), x + 18, y + 16, -1, true);

        // Balance comes from the catalog and reads 0 before the first load; the plural is used
        // only above 1, so both 0 and 1 use the singular.
        long balance = num(catalog, "balance_units");
        String tokenUnit = en() ? (balance > 1 ? "Wandering Tokens" : "Wandering Token") 
                                : (balance > 1 ? "Jetons Itinérants" : "Jeton Itinérant");
        String balanceText = "◆ " + balance + " " + tokenUnit;
        // The badge is the text width plus 16px of padding and sits 18px from the panel's right
        // edge.
        int balW = this.field_22793.method_1727(balanceText) + 16;
        int balX = x + w - balW - 18;
        ModernRenderer.drawRoundedRectWithBorder(context, balX, y + 12, balW, 18, 9, -14151349, -2575106, 1);
        context.method_51439(this.field_22793, class_2561.method_43470("§d" + balanceText), balX + 8, y + 17, -2575106, true);

        tab(context, x + 18, y + 33, 90, en() ? "BUY" : "ACHAT", !selling);
        tab(context, x + 112, y + 33, 90, en() ? "SELL" : "VENTE", selling);

        // Buy mode places the list 26px lower to leave room for the 20px category row at y+77;
        // method_25402 recomputes the same offsets and must stay in step.
        int listY;
        if (!selling) {
            renderCategories(context, x + 18, y + 77);
            listY = y + 104;
        } else {
            listY = y + 78;
        }

        // Leaves 34px at the bottom for the status line; with a 440px panel in buy mode the list
        // is 440-104-34 = 302px tall.
        int listH = h - (listY - y) - 34;
        // Clips drawing to the list rectangle, 12px inside the panel edges, so partly scrolled
        // cards are cut; the call right after the list drawing removes the clip.
        context.method_44379(x + 12, listY, x + w - 12, listY + listH);
        if (selling) renderSellList(context, x, listY, w, listH, mouseX, mouseY);
        else renderBuyGrid(context, x, listY, w, listH, mouseX, mouseY);
        context.method_44380();

        // Shown only once loading has finished; a failed load takes priority over the
        // mode-specific wording.
        if (rows.isEmpty() && !pending) {
            String empty = catalogFailed ? (en() ? "Catalog unavailable" : "Catalogue indisponible")
                    : selling ? (en() ? "No eligible item to sell" : "Aucun objet éligible à vendre")
                    : (en() ? "No offer configured in this category" : "Aucune offre configurée dans cette catégorie");
            context.method_27534(this.field_22793, class_2561.method_43470(empty), this.field_22789 / 2, listY + listH / 2, -6511697);
        }

        if (!status.isBlank()) context.method_51439(this.field_22793, class_2561.method_43470(status), x + 18, y + h - 23, -1, false);
        super.method_25394(context, mouseX, mouseY, delta);

        // At most one overlay is ever set, because the click handler opens one only when neither
        // is open; the preview is checked first.
        if (previewItem != null) {
            renderLargePreview(context, mouseX, mouseY);
        } else if (confirmation != null) {
            renderConfirmation(context, mouseX, mouseY);
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Splits the panel width minus 36px into six buttons with 4px gaps; a 640px panel gives
     * (604-20)/6 = 97px each, and labels are trimmed to the button width minus 6px, never below
     * 12px.
     */
    private void renderCategories(class_332 context, int x, int y) {
        String[] labels = en() ? new String[]{"All", "Sprites", "Music", "Cosmetics", "Pets", "Keys"}
                : new String[]{"Tout", "Sprites", "Musiques", "Cosmétiques", "Familiers", "Clés"};
        int available = panelW() - 36;
        int gap = 4;
        int bw = (available - gap * (CATEGORIES.length - 1)) / CATEGORIES.length;
        for (int i = 0; i < CATEGORIES.length; i++) {
            boolean active = CATEGORIES[i].equals(category);
            int bx = x + i * (bw + gap);
            ModernRenderer.drawRoundedRectWithBorder(context, bx, y, bw, 20, 6, active ? -9756248 : -15459539, active ? -4160260 : -13418155, 1);
            context.method_25300(this.field_22793, this.field_22793.method_27523(labels[i], Math.max(12, bw - 6)), bx + bw / 2, y + 6, active ? -1 : -7035976);
        }
    }

    /**
     * Cards are a third of the width left after padding and gaps; a 640px panel gives
     * (640-36-16)/3 = 196px. With 7 rows, (7+2)/3 = 3 card rows, so the content height is 3*106-8
     * = 310px and, with a 302px list, maxScroll is 8.
     */
    private void renderBuyGrid(class_332 context, int x, int listY, int w, int listH, int mouseX, int mouseY) {
        int gap = 8;
        int padding = 18;
        int cardW = (w - padding * 2 - gap * 2) / 3;
        int cardH = 98;
        int totalRows = (rows.size() + 2) / 3;
        maxScroll = Math.max(0, totalRows * (cardH + gap) - gap - listH);
        // Clamping here also corrects a scroll offset left too large after the list got shorter.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        for (int i = 0; i < rows.size(); i++) {
            int col = i % 3;
            int rowIndex = i / 3;
            int cx = x + padding + col * (cardW + gap);
            int cy = listY + rowIndex * (cardH + gap) - scroll;
            // Cards entirely above or below the list are skipped; partly visible ones are drawn
            // and trimmed by the clip.
            if (cy + cardH < listY || cy > listY + listH) continue;

            JsonObject row = rows.get(i);
            boolean hover = inside(mouseX, mouseY, cx, cy, cardW, cardH);
            int rColor = rarityColor(str(row, "rarity"));

            ModernRenderer.drawRoundedRectWithBorder(context, cx, cy, cardW, cardH, 8, hover ? -14411720 : -15525335, hover ? -4160260 : -14273976, 1);
            drawPreview(context, row, cx + 8, cy + 8, 36);

            String name = localizedName(row);
            context.method_51439(this.field_22793, class_2561.method_43470("§f" + this.field_22793.method_27523(name, cardW - 54)), cx + 48, cy + 8, -1, true);

            String cat = categoryLabel(str(row, "offer_kind"));
            context.method_51439(this.field_22793, class_2561.method_43470(cat), cx + 48, cy + 21, -4745996, false);

            String rarity = str(row, "rarity");
            if (!rarity.isBlank()) {
                context.method_51439(this.field_22793, class_2561.method_43470(rarity), cx + 48, cy + 34, rColor, false);
            }

            String formula = priceFormula(row);
            context.method_51439(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(formula, cardW - 16)), cx + 8, cy + 58, -7035976, false);

            String price = "◆ " + num(row, "price_units");
            context.method_51439(this.field_22793, class_2561.method_43470("§e" + price), cx + 8, cy + 78, -11930, true);

            // Bouton d'écoute pour les Chips Musicaux
            if (isSoundOffer(row)) {
                // The button sits 8px from the card's right edge and 6px from its bottom;
                // method_25402 tests exactly this rectangle, and the pause glyph appears while
                // this row's resolved id is the recorded sound.
                String soundId = resolveSoundId(row);
                boolean isPlaying = soundId.equals(currentlyPlayingSound);
                int btnSize = 18;
                int btnX = cx + cardW - btnSize - 8;
                int btnY = cy + cardH - btnSize - 6;
                boolean hoverBtn = inside(mouseX, mouseY, btnX, btnY, btnSize, btnSize);
                ModernRenderer.drawRoundedRectWithBorder(context, btnX, btnY, btnSize, btnSize, 5, isPlaying ? -6743269 : hoverBtn ? -8635667 : -11788907, isPlaying ? -1096636 : -4160260, 1);
                String glyph = isPlaying ? "⏸" : "▶";
                int gw = this.field_22793.method_1727(glyph);
                context.method_51433(this.field_22793, glyph, btnX + (btnSize - gw) / 2, btnY + 5, -1, false);
            }

            // Bouton d'aperçu pour les objets avec apparence visuelle (Looks)
            if (isVisualOffer(row)) {
                // Same 18px square and position as the sound button, tested with the same numbers
                // in method_25402.
                int eyeSize = 18;
                int eyeX = cx + cardW - eyeSize - 8;
                int eyeY = cy + cardH - eyeSize - 6;
                boolean hoverEye = inside(mouseX, mouseY, eyeX, eyeY, eyeSize, eyeSize);
                ModernRenderer.drawRoundedRectWithBorder(context, eyeX, eyeY, eyeSize, eyeSize, 5, hoverEye ? -14326805 : -14800581, hoverEye ? -10443270 : -12102295, 1);
                int gw = this.field_22793.method_1727("◉");
                context.method_51433(this.field_22793, "◉", eyeX + (eyeSize - gw) / 2, eyeY + 5, -1, false);
            }
        }
    }

    /**
     * Rows are 40px tall on a 44px pitch; in sell mode a 440px panel gives a 328px list, so 10
     * items give maxScroll 440-328 = 112.
     */
    private void renderSellList(class_332 context, int x, int listY, int w, int listH, int mouseX, int mouseY) {
        int rowH = 44;
        maxScroll = Math.max(0, rows.size() * rowH - listH);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        for (int i = 0; i < rows.size(); i++) {
            int ry = listY + i * rowH - scroll;
            if (ry + 40 < listY || ry > listY + listH) continue;

            JsonObject row = rows.get(i);
            boolean hover = inside(mouseX, mouseY, x + 18, ry, w - 36, 40);
            int rColor = rarityColor(str(row, "rarity"));

            ModernRenderer.drawRoundedRectWithBorder(context, x + 18, ry, w - 36, 40, 7, hover ? -14411720 : -15459540, hover ? -4160260 : -14273976, 1);
            drawPreview(context, row, x + 26, ry + 6, 28);

            // The name is trimmed to the width minus 230px so it ends before the gain text placed
            // 110px from the right.
            context.method_51439(this.field_22793, class_2561.method_43470("§f" + this.field_22793.method_27523(localizedName(row), w - 230)), x + 60, ry + 8, -1, true);
            // A missing quantity prints as x0 through num's fallback.
            String sub = str(row, "rarity") + " · x" + num(row, "quantity");
            context.method_51439(this.field_22793, class_2561.method_43470(sub), x + 60, ry + 22, rColor, false);

            String gain = "◆ +" + num(row, "sell_units");
            context.method_51439(this.field_22793, class_2561.method_43470("§a" + gain), x + w - 110, ry + 15, -7934036, true);
        }
    }


    /**
     * Raises drawing by 700 on the z axis and dims the whole screen before the card; the card size
     * and button positions here are recomputed identically in method_25402.
     */
    private void renderLargePreview(class_332 context, int mouseX, int mouseY) {
        if (previewItem == null) return;
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 700.0f);

        context.method_25294(0, 0, this.field_22789, this.field_22790, -1258291200);

        int pw = Math.min(360, this.field_22789 - 32);
        int ph = 260;
        int px = (this.field_22789 - pw) / 2;
        int py = (this.field_22790 - ph) / 2;

        int rColor = rarityColor(str(previewItem, "rarity"));

        ModernRenderer.drawRoundedRectWithBorder(context, px, py, pw, ph, 14, -183691995, rColor, 2);
        ModernRenderer.drawVerticalGradient(context, px + 2, py + 2, pw - 4, 28, 1090519039, 16777215);

        String heading = en() ? "DETAILED PREVIEW" : "APERÇU DÉTAILLÉ";
        context.method_25300(this.field_22793, heading, px + pw / 2, py + 14, -1);

        // Boîte d'aperçu agrandie
        int previewBoxSize = 96;
        int boxX = px + (pw - previewBoxSize) / 2;
        int boxY = py + 38;

        // Keeps the rarity color's low 24 bits and replaces its alpha with a fixed value.
        ModernRenderer.drawRoundedRectWithBorder(context, boxX, boxY, previewBoxSize, previewBoxSize, 12, -16381164, 0x90000000 | (rColor & 0x00FFFFFF), 1);

        // Item rendu en pleine taille avec animation de "respiration" (bobbing)
        float bob = (float) Math.sin(System.currentTimeMillis() * 0.005) * 3.0f;
        drawPreview(context, previewItem, boxX + 8, boxY + 8 + (int) bob, previewBoxSize - 16);

        String name = localizedName(previewItem);
        context.method_25300(this.field_22793, "§l" + this.field_22793.method_27523(name, pw - 30), px + pw / 2, py + 146, -1);

        String cat = categoryLabel(str(previewItem, "offer_kind"));
        String rarity = str(previewItem, "rarity");
        // A blank rarity is shown as "STANDARD".
        String meta = cat + " • " + (rarity.isBlank() ? "STANDARD" : rarity);
        context.method_25300(this.field_22793, meta, px + pw / 2, py + 162, rColor);

        // Sound offers show a 120 by 20 play button at py+182 in place of the price; the click
        // handler tests the same rectangle.
        if (isSoundOffer(previewItem)) {
            boolean isPlaying = resolveSoundId(previewItem).equals(currentlyPlayingSound);
            int playW = 120;
            int playH = 20;
            int playX = px + (pw - playW) / 2;
            int playY = py + 182;
            boolean hoverPlay = inside(mouseX, mouseY, playX, playY, playW, playH);

            // Dessiner un bouton interactif Lecture/Stop dans le modal
            ModernRenderer.drawRoundedRectWithBorder(context, playX, playY, playW, playH, 8, isPlaying ? -6743269 : hoverPlay ? -9623335 : -11788907, isPlaying ? -1096636 : -4160260, 1);
            String audioLabel = (isPlaying ? "⏸ " : "▶ ") + (isPlaying ? (en() ? "Stop" : "Arrêter") : (en() ? "Listen" : "Écouter"));
            context.method_25300(this.field_22793, audioLabel, playX + playW / 2, playY + 6, -1);
        } else {
            String price = "◆ " + num(previewItem, "price_units");
            context.method_25300(this.field_22793, (en() ? "Price: " : "Prix : ") + "§e" + price, px + pw / 2, py + 184, -11930);
        }

        // Bouton Fermer
        int bw = 120;
        int bh = 22;
        int bx = px + (pw - bw) / 2;
        // The close button sits 34px above the card's bottom edge, matching the click test.
        int by = py + ph - 34;
        modalButton(context, bx, by, bw, bh, en() ? "CLOSE" : "FERMER", -13418155);

        // Pops the matrix pushed at the start so the z offset does not leak into later drawing.
        context.method_51448().method_22909();
    }

    /**
     * Lifted by 600 on the z axis over a darker screen dim; its geometry is recomputed in
     * method_25402.
     */
    private void renderConfirmation(class_332 context, int mouseX, int mouseY) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 600.0f);

        context.method_25294(0, 0, this.field_22789, this.field_22790, -1342177280);

        int pw = Math.min(410, this.field_22789 - 32);
        int ph = 190;
        int px = (this.field_22789 - pw) / 2;
        int py = (this.field_22790 - ph) / 2;

        rarityColor(str(confirmation, "rarity"));
        ModernRenderer.drawRoundedRectWithBorder(context, px, py, pw, ph, 14, -15722970, -4160260, 2);

        String heading = confirmationSelling ? (en() ? "CONFIRM SALE" : "CONFIRMER LA VENTE") : (en() ? "CONFIRM PURCHASE" : "CONFIRMER L’ACHAT");
        context.method_25300(this.field_22793, "§l" + heading, px + pw / 2, py + 16, -1);

        drawPreview(context, confirmation, px + 20, py + 42, 44);
        context.method_51439(this.field_22793, class_2561.method_43470("§f§l" + this.field_22793.method_27523(localizedName(confirmation), pw - 120)), px + 72, py + 44, -1, true);

        // Sales show sell_units as the amount received; purchases show price_units.
        long units = confirmationSelling ? num(confirmation, "sell_units") : num(confirmation, "price_units");
        String amount = confirmationSelling ? (en() ? "You receive: ◆ " : "Vous recevez : ◆ ") : (en() ? "Price: ◆ " : "Prix : ◆ " );
        context.method_51439(this.field_22793, class_2561.method_43470(amount + units), px + 72, py + 60, confirmationSelling ? -7934036 : -11930, true);

        if (isSoundOffer(confirmation)) {
            boolean isPlaying = resolveSoundId(confirmation).equals(currentlyPlayingSound);
            int playW = 80;
            int playH = 16;
            int playX = px + pw - playW - 20;
            int playY = py + 44;
            boolean hoverPlay = inside(mouseX, mouseY, playX, playY, playW, playH);
            ModernRenderer.drawRoundedRectWithBorder(context, playX, playY, playW, playH, 6, isPlaying ? -6743269 : hoverPlay ? -9623335 : -11788907, isPlaying ? -1096636 : -4160260, 1);
            context.method_25300(this.field_22793, isPlaying ? "⏸ Pause" : "▶ Test", playX + playW / 2, playY + 4, -1);
        }

        if (!confirmationSelling) {
            context.method_51439(this.field_22793, class_2561.method_43470(priceFormula(confirmation)), px + 20, py + 95, -3418655, false);
            // Balance after purchase is a plain subtraction; with balance 50 and price 80 it shows
            // -30 in the warning color.
            long after = num(catalog, "balance_units") - units;
            context.method_51439(this.field_22793, class_2561.method_43470((en() ? "Balance after purchase: " : "Solde après achat : ") + "◆ " + after), px + 20, py + 112, after >= 0 ? -7035976 : -495247, false);
        } else {
            context.method_51439(this.field_22793, class_2561.method_43470(en() ? "One unit will be permanently removed from your Backpack." : "Une unité sera définitivement retirée de votre Sac à dos."), px + 20, py + 102, -3418655, false);
        }

        int by = py + ph - 36;
        // Two buttons share the width left after 52px of margins and gap; a 410px card gives 179px
        // each, placed at px+20 and px+211 for 20px side margins and a 12px gap.
        int bw = (pw - 52) / 2;
        modalButton(context, px + 20, by, bw, 24, en() ? "CANCEL" : "ANNULER", -12102295);
        modalButton(context, px + 32 + bw, by, bw, 24, en() ? "CONFIRM" : "CONFIRMER", confirmationSelling ? -16484265 : -8510770);
        context.method_51448().method_22909();
    }


    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || pending) return super.method_25402(mouseX, mouseY, button);

        if (previewItem != null) {
            int pw = Math.min(360, this.field_22789 - 32);
            int ph = 260;
            int px = (this.field_22789 - pw) / 2;
            int py = (this.field_22790 - ph) / 2;
            int bw = 120;
            int bh = 22;
            int bx = px + (pw - bw) / 2;
            int by = py + ph - 34;

            if (isSoundOffer(previewItem)) {
                int playW = 120;
                int playH = 20;
                int playX = px + (pw - playW) / 2;
                int playY = py + 182;
                if (inside(mouseX, mouseY, playX, playY, playW, playH)) {
                    toggleSoundPreview(previewItem);
                    return true;
                }
            }

            // The close button or any point outside the card closes the preview; clicks elsewhere
            // on the card are consumed. Closing the preview leaves a playing sound running.
            if (inside(mouseX, mouseY, bx, by, bw, bh) || !inside(mouseX, mouseY, px, py, pw, ph)) {
                previewItem = null;
                return true;
            }
            return true;
        }

        if (confirmation != null) {
            int pw = Math.min(410, this.field_22789 - 32);
            int ph = 190;
            int px = (this.field_22789 - pw) / 2;
            int py = (this.field_22790 - ph) / 2;
            int by = py + ph - 36;
            int bw = (pw - 52) / 2;

            if (isSoundOffer(confirmation)) {
                int playW = 80;
                int playH = 16;
                int playX = px + pw - playW - 20;
                int playY = py + 44;
                if (inside(mouseX, mouseY, playX, playY, playW, playH)) {
                    toggleSoundPreview(confirmation);
                    return true;
                }
            }

            // Cancel stops any preview sound and discards the pending choice.
            if (inside(mouseX, mouseY, px + 20, by, bw, 24)) {
                stopSoundPreview();
                confirmation = null;
                return true;
            }
            if (inside(mouseX, mouseY, px + 32 + bw, by, bw, 24)) {
                stopSoundPreview();
                // confirmation stays set until the server answers, so the overlay remains on
                // screen while pending blocks further clicks.
                confirmAction();
                return true;
            }
            return true;
        }

        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();

        if (inside(mouseX, mouseY, x + 18, y + 33, 90, 18)) {
            // Returning to buy mode always resets the category to "ALL"; the sell tab leaves
            // category unchanged.
            selling = false;
            category = "ALL";
            rebuild();
            return true;
        }
        if (inside(mouseX, mouseY, x + 112, y + 33, 90, 18)) {
            selling = true;
            rebuild();
            return true;
        }
        // The 20px band at y+77 holds the category buttons; widths use the same formula as
        // renderCategories.
        if (!selling && mouseY >= y + 77 && mouseY < y + 97) {
            int available = w - 36;
            int gap = 4;
            int bw = (available - gap * (CATEGORIES.length - 1)) / CATEGORIES.length;
            for (int i = 0; i < CATEGORIES.length; i++) {
                if (inside(mouseX, mouseY, x + 18 + i * (bw + gap), y + 77, bw, 20)) {
                    category = CATEGORIES[i];
                    rebuild();
                    return true;
                }
            }
        }

        int listY = selling ? y + 78 : y + 104;
        int listH = h - (listY - y) - 34;
        // Clicks outside the list rectangle are passed on to the superclass handler.
        if (!inside(mouseX, mouseY, x + 12, listY, w - 24, listH)) {
            return super.method_25402(mouseX, mouseY, button);
        }

        if (selling) {
            // A point 90px below the list top with scroll 0 gives 90/44 = 2; the 4px gap under a
            // row maps to that row too, so any point in the band opens it.
            int index = ((int) (mouseY - listY + scroll) / 44);
            if (index >= 0 && index < rows.size()) {
                openConfirmation(rows.get(index), true);
            }
        } else {
            int gap = 8;
            int padding = 18;
            int cardW = (w - padding * 2 - gap * 2) / 3;
            int cardH = 98;
            // Integer division truncates toward zero, so a point just left of the first card still
            // gives column 0 and a point in a gap gives the card on its left; the inside() test
            // against the card's exact rectangle below rejects both.
            int col = (int) (mouseX - (x + padding)) / (cardW + gap);
            int rowIndex = (int) (mouseY - listY + scroll) / (cardH + gap);
            if (col >= 0 && col < 3) {
                int index = rowIndex * 3 + col;
                int cx = x + padding + col * (cardW + gap);
                int cy = listY + rowIndex * (cardH + gap) - scroll;
                if (index >= 0 && index < rows.size() && inside(mouseX, mouseY, cx, cy, cardW, cardH)) {
                    JsonObject row = rows.get(index);
                    
                    // Vérifier si l'on a cliqué sur le bouton d'écoute pour les Chips Musicaux
                    if (isSoundOffer(row)) {
                        int btnSize = 18;
                        int btnX = cx + cardW - btnSize - 8;
                        int btnY = cy + cardH - btnSize - 6;
                        if (inside(mouseX, mouseY, btnX, btnY, btnSize, btnSize)) {
                            toggleSoundPreview(row);
                            return true;
                        }
                    }

                    // Sinon vérifier si l'on a cliqué sur le bouton d'aperçu pour les Looks/Cosmétiques
                    if (isVisualOffer(row)) {
                        int eyeSize = 18;
                        int eyeX = cx + cardW - eyeSize - 8;
                        int eyeY = cy + cardH - eyeSize - 6;
                        if (inside(mouseX, mouseY, eyeX, eyeY, eyeSize, eyeSize)) {
                            openLargePreview(row);
                            return true;
                        }
                    }
                    
                    openConfirmation(row, false);
                }
            }
        }
        // Every left click inside the list is consumed, even one that hit no row.
        return true;
    }

    private void openLargePreview(JsonObject row) {
        // Works on a copy so the overlay is unaffected by later changes to the row objects.
        this.previewItem = row.deepCopy();
    }

    private void openConfirmation(JsonObject row, boolean sell) {
        this.confirmation = row.deepCopy();
        this.confirmationSelling = sell;
    }

    /**
     * Sends a fresh UUID nonce and expected_units equal to the amount the player was shown, with
     * instance_id for a sale or offer_key for a purchase. Both outcomes clear the confirmation,
     * set a status line and call load(), which sets pending again so clicks stay blocked until the
     * catalog arrives; only success also refreshes the inventory.
     */
    private void confirmAction() {
        if (confirmation == null) return;
        pending = true;
        JsonObject row = confirmation;
        JsonObject body = new JsonObject();
        body.addProperty("nonce", UUID.randomUUID().toString());
        String path;
        if (confirmationSelling) {
            body.addProperty("instance_id", str(row, "instance_id"));
            body.addProperty("expected_units", num(row, "sell_units"));
            path = "/api/wild-npcs/merchant/" + merchantId + "/sell";
        } else {
            body.addProperty("offer_key", str(row, "offer_key"));
            body.addProperty("expected_units", num(row, "price_units"));
            path = "/api/wild-npcs/merchant/" + merchantId + "/buy";
        }

        SafariNpcClient.get().post(path, body).thenAccept(result -> this.field_22787.execute(() -> {
            pending = false;
            confirmation = null;
            status = en() ? "§aTransaction completed." : "§aTransaction terminée.";
            load();
            ItemBackendClient.get().fetchInventory();
        })).exceptionally(error -> {
            this.field_22787.execute(() -> {
                pending = false;
                status = "§c" + SafariNpcClient.readableError(error);
                confirmation = null;
                load();
            });
            return null;
        });
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (confirmation != null || previewItem != null) return true;
        scroll = Math.max(0, Math.min(maxScroll, scroll + (verticalAmount < 0 ? 38 : -38)));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Key code 256 closes the preview first, otherwise the confirmation (stopping its sound);
        // with neither open the key goes to the superclass.
        if (key == 256) {
            if (previewItem != null) {
                previewItem = null;
                return true;
            }
            if (confirmation != null) {
                stopSoundPreview();
                confirmation = null;
                return true;
            }
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Draws a rarity-tinted frame, then the first matching source: texture_url, mc_item_id,
     * numeric template_id, a cubee_ template, the mini_dolphin model, a pokedoll_ or cobblemon_
     * pet, a trainer sprite, then the music chip; an exception or no match falls through to a
     * single glyph.
     */
    private void drawPreview(class_332 context, JsonObject row, int x, int y, int size) {
        int rColor = rarityColor(str(row, "rarity"));
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, size, size, 6, 806426663, 0x60000000 | (rColor & 0x00FFFFFF), 1);
        try {
            String texture = str(row, "texture_url");
            // "local:" is rewritten to the velneza namespace, e.g. "local:foo/bar.png" becomes
            // "velneza:foo/bar.png".
            if (texture.startsWith("local:")) texture = "velneza:" + texture.substring("local:".length());
            if (!texture.isBlank()) {
                // The whole 1 by 1 UV region is stretched into the square inset 2px from the
                // frame.
                context.method_25293(class_2960.method_60654(texture), x + 2, y + 2, size - 4, size - 4, 0.0f, 0.0f, 1, 1, 1, 1);
                return;
            }

            String itemId = str(row, "mc_item_id");
            if (!itemId.isBlank()) {
                class_1799 stack = new class_1799(
                        (class_1935) class_7923.field_41178.method_10223(class_2960.method_60654(itemId))
                );
                // Drawn only when the resulting stack is not class_1802.field_8162; otherwise the
                // later sources are tried.
                if (!stack.method_31574(class_1802.field_8162)) {
                    context.method_51448().method_22903();
                    context.method_51448().method_46416(x + 2, y + 2, 0.0f);
                    // Items are drawn at 16px, so the scale is the inner size over 16: a 36px box
                    // gives 2.0, the 80px preview box 4.75.
                    float scale = (float)(size - 4) / 16.0f;
                    context.method_51448().method_22905(scale, scale, 1.0f);
                    context.method_51427(stack, 0, 0);
                    context.method_51448().method_22909();
                    return;
                }
            }

            String templateId = str(row, "template_id");
            String itemType = str(row, "item_type").toLowerCase(Locale.ROOT);
            String offerKind = str(row, "offer_kind").toUpperCase(Locale.ROOT);

            // Identifiant numérique : rendu via custom model data
            if (templateId.matches("\\d+")) {
                // A digit string too long for an int throws here and ends in the glyph fallback;
                // values of 2000000 and above use class_1802.field_8153 as the base item, smaller
                // ones class_1802.field_8330, and the number is stored as a class_9280 component.
                int cmd = Integer.parseInt(templateId);
                boolean usePaper = cmd >= 2000000;
                class_1799 stack = new class_1799(
                    usePaper ? class_1802.field_8153 : class_1802.field_8330
                );
                stack.method_57379(class_9334.field_49637, new class_9280(cmd));
                
                context.method_51448().method_22903();
                context.method_51448().method_46416(x + 2, y + 2, 0.0f);
                float scale = (float)(size - 4) / 16.0f;
                context.method_51448().method_22905(scale, scale, 1.0f);
                context.method_51427(stack, 0, 0);
                context.method_51448().method_22909();
                return;
            }

            if (templateId.startsWith("cubee_")) {
                // replace removes every "cubee_", not only the prefix; "cubee_fox" loads
                // textures/gui/pets/fox_cubee.png.
                String name = templateId.replace("cubee_", "");
                class_2960 tex = class_2960.method_60655("velneza", "textures/gui/pets/" + name + "_cubee.png");
                context.method_25293(tex, x + 2, y + 2, size - 4, size - 4, 0.0f, 0.0f, 16, 16, 16, 16);
                return;
            }

            // Drawn only once PetRenderer has a dolphin model; a 36px box gives a scale of
            // 36/32*22 = 24.75, and the last rotation adds one degree every 20ms, one full turn
            // per 7.2 seconds.
            if (templateId.equals("mini_dolphin") && PetRenderer.dolphinModel != null) {
                class_4587 matrices = context.method_51448();
                matrices.method_22903();
                matrices.method_22904(x + size / 2.0, y + size / 2.0 + 4.0, 150.0);
                float dolphinScale = ((float) size / 32f) * 22f;
                matrices.method_22905(dolphinScale, dolphinScale, dolphinScale);
                matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(20.0f));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(System.currentTimeMillis() / 20L % 360L));
                class_4588 consumer = context.method_51450()
                        .getBuffer(class_1921.method_23576(PetRenderer.DOLPHIN_TEXTURE));
                PetRenderer.dolphinModel.method_2828(matrices, consumer, 15728880, class_4608.field_21444, -1);
                matrices.method_22909();
                return;
            }

            // The pet drawer always gets a 32px size, so other box sizes scale around the box
            // center: translate there, scale by size/32 (1.375 for 44px), translate back.
            if (templateId.startsWith("pokedoll_") || templateId.startsWith("cobblemon_")) {
                class_4587 matrices = context.method_51448();
                matrices.method_22903();
                if (size != 32) {
                    matrices.method_22904(x + size / 2.0, y + size / 2.0, 0.0);
                    float sScale = size / 32.0f;
                    matrices.method_22905(sScale, sScale, 1.0f);
                    matrices.method_22904(-(x + size / 2.0), -(y + size / 2.0), 0.0);
                }
                PetRenderer.drawGeoPetInGUI(context, templateId, x, y, 32);
                matrices.method_22909();
                return;
            }

            // A trailing ".png" is dropped before it is added back, so "ace" and "ace.png" both
            // load textures/gui/pc/trainers/ace.png, read as an 80 by 80 image.
            if ("TRAINER_SPRITE".equals(offerKind) || "trainer_sprite".equals(itemType) || "trainersprite".equals(itemType)) {
                String sId = templateId;
                if (sId.endsWith(".png")) sId = sId.substring(0, sId.length() - 4);
                class_2960 tex = class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + sId + ".png");
                context.method_25293(tex, x + 2, y + 2, size - 4, size - 4, 0.0f, 0.0f, 80, 80, 80, 80);
                return;
            }

            if (isSoundOffer(row) || "BATTLE_MUSIC".equals(offerKind) || itemType.contains("music") || itemType.contains("chip")) {
                class_2960 tex = class_2960.method_60655("velneza", "textures/item/music_chip.png");
                context.method_25293(tex, x + 2, y + 2, size - 4, size - 4, 0.0f, 0.0f, 20, 20, 20, 20);
                return;
            }
        } catch (Exception ignored) {}
        
        // Reached when nothing above matched or threw.
        if (isSoundOffer(row)) {
            context.method_25300(this.field_22793, "♫", x + size / 2, y + size / 2 - 4, -4160260);
        } else {
            context.method_25300(this.field_22793, "◆", x + size / 2, y + size / 2 - 4, -2575106);
        }
    }

    /**
     * The 18px height matches the tab hit tests at y+33 in method_25402.
     */
    private void tab(class_332 context, int x, int y, int w, String label, boolean active) {
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, 18, 6, active ? -9756248 : -15459539, active ? -4160260 : -13418155, 1);
        context.method_25300(this.field_22793, label, x + w / 2, y + 5, active ? -1 : -7035976);
    }

    private void modalButton(class_332 context, int x, int y, int w, int h, String label, int color) {
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 6, color, -3418655, 1);
        // The label is centered vertically for 8px-tall text.
        context.method_25300(this.field_22793, label, x + w / 2, y + (h - 8) / 2, -1);
    }

    /**
     * English mode prefers name_en and falls back to name when it is blank; French mode uses name
     * alone.
     */
    private String localizedName(JsonObject row) {
        String name = str(row, en() ? "name_en" : "name");
        return name.isBlank() ? str(row, "name") : name;
    }

    /**
     * Unknown kinds are shown as their raw value; the BATTLE_MUSIC label is the same in both
     * languages.
     */
    private String categoryLabel(String kind) {
        return switch (kind) {
            case "TRAINER_SPRITE" -> en() ? "Trainer Sprite" : "Sprite Dresseur";
            case "BATTLE_MUSIC" -> "Battle Music";
            case "COSMETIC" -> en() ? "Cosmetic" : "Cosmétique";
            case "PET" -> en() ? "Pet" : "Familier";
            case "KEY" -> en() ? "Crate Key" : "Clé de caisse";
            default -> kind;
        };
    }

    /**
     * A rarity surcharge of zero or less shows only the key price; key 40 with rarity "EPIC" at 25
     * gives "Key ◆ 40 + EPIC ◆ 25".
     */
    private String priceFormula(JsonObject row) {
        long key = num(row, "key_price_units");
        long rarity = num(row, "rarity_price_units");
        if (rarity <= 0) return (en() ? "Key price" : "Prix de la clé") + " ◆ " + key;
        return (en() ? "Key" : "Clé") + " ◆ " + key + " + " + str(row, "rarity") + " ◆ " + rarity;
    }

    /**
     * Half-open test: the right and bottom edges are excluded, so x=10 with w=5 accepts 10 up to
     * but not including 15.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * A missing key, a JSON null, or any exception while converting the value gives "".
     */
    private static String str(JsonObject row, String key) {
        try { return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * A missing key, a JSON null, or a value that cannot be read as a long gives 0, so absent
     * prices and balances print as 0.
     */
    private static long num(JsonObject row, String key) {
        try { return row.has(key) ? row.get(key).getAsLong() : 0L; }
        catch (Exception ignored) { return 0L; }
    }
}
