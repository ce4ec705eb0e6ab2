/*
 * Shows a centered 380×240 admin panel for one CardDex collection: a paged list of the
 * collection's card templates on the left, and on the right a form with an ID field, two name
 * fields, a rarity selector and a sort order. Setup builds the buttons and text fields and then
 * starts an asynchronous fetch that fills the local template list. Clicking a list row or using
 * "import from hand" fills the form. Save and delete send the form through CardDexNetworkClient,
 * and their callbacks switch back to the client thread with execute before they set the feedback
 * text and reload the list. The rarity chips are drawn in the render method and hit-tested again
 * in the click handler, so their offsets and widths must be changed in both places together.
 */
package net.velneza.client.carddex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Interface de gestion (ajout/suppression) des templates de cartes du CardDex.
 */
public class CardDexAdminScreen extends class_437 {

    // ── Dimensions du panel ──────────────────────────────────────────────────
    private static final int BG_W = 380;
    private static final int BG_H = 240;

    // ── Palette ───────────────────────────────────────────────────────────────
    private static final int C_BG           = 0xFF0E0C1A;
    private static final int C_BORDER_OUTER = 0xFF2A1F5A;
    private static final int C_BORDER_INNER = 0xFF5A35CC;
    private static final int C_DIVIDER      = 0xFF1E1840;

    // ── État ──────────────────────────────────────────────────────────────────
    private final String collection;
    /**
     * Replaced with a new list on each successful load rather than changed in place; it starts
     * empty so that paging and rendering work before the first fetch returns.
     */
    private List<CardDexData.CardTemplate> templates = new ArrayList<>();
    /**
     * Zero-based page index into templates, moved only by prevListPage and nextListPage within 0
     * to totalListPages() - 1.
     */
    private int listPage = 0;
    /**
     * With a 30-pixel row pitch the fifth row starts at bgY+154 and ends at bgY+180, which stays
     * inside the list box that ends at bgY+208.
     */
    private static final int ITEMS_PER_PAGE = 5;

    // ── Sélection de rareté active ────────────────────────────────────────────
    private String activeRarity = "common";

    // ── Widgets ───────────────────────────────────────────────────────────────
    private class_342 idField;
    private class_342 nameEnField;
    private class_342 nameFrField;
    private class_342 orderField;

    private class_4185 btnPrevList;
    private class_4185 btnNextList;
    private class_4185 btnSave;
    private class_4185 btnDelete;

    /**
     * An empty message draws nothing; feedbackColor is always set together with it.
     */
    private String feedbackMsg = "";
    private int    feedbackColor = 0xFFFFFFFF;

    /**
     * Top-left corner of the panel, computed in setup; render and the click handler both offset
     * every rectangle from it, so they stay aligned.
     */
    private int bgX, bgY;

    public CardDexAdminScreen(String collection) {
        super(class_2561.method_43470("CardDex Admin - " + collection));
        // The collection is used in the title and in every fetch, add and delete call.
        this.collection = collection;
    }

    @Override
    protected void method_25426() {
        // Centers the panel, e.g. a screen width of 854 gives bgX = (854 - 380) / 2 = 237.
        bgX = (this.field_22789 - BG_W) / 2;
        bgY = (this.field_22790 - BG_H) / 2;

        // ── Navigation liste de cartes (gauche) ──────────────────────────────
        btnPrevList = class_4185.method_46430(
                class_2561.method_43470("◄"), b -> prevListPage())
            .method_46434(bgX + 12, bgY + 214, 20, 16)
            .method_46431();
        this.method_37063(btnPrevList);

        btnNextList = class_4185.method_46430(
                class_2561.method_43470("►"), b -> nextListPage())
            .method_46434(bgX + 152, bgY + 214, 20, 16)
            .method_46431();
        this.method_37063(btnNextList);

        // ── Bouton import main ────────────────────────────────────────────────
        int rx = bgX + 188;
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Importer depuis la main"), b -> importFromHand())
            .method_46434(rx, bgY + 30, 180, 16)
            .method_46431());

        // ── Champs texte (droite) ─────────────────────────────────────────────
        idField = new class_342(this.field_22793, rx, bgY + 62, 180, 14,
                class_2561.method_43470("ID"));
        // The ID and both name fields accept at most 100 characters; the order field takes 10.
        idField.method_1880(100);
        idField.method_47404(class_2561.method_43470("§8Template ID (ex: cobblemon_mewtwo)"));
        this.method_25429(idField);

        nameEnField = new class_342(this.field_22793, rx, bgY + 92, 180, 14,
                class_2561.method_43470("Nom EN"));
        nameEnField.method_1880(100);
        nameEnField.method_47404(class_2561.method_43470("§8Display Name (EN)"));
        this.method_25429(nameEnField);

        nameFrField = new class_342(this.field_22793, rx, bgY + 122, 180, 14,
                class_2561.method_43470("Nom FR"));
        nameFrField.method_1880(100);
        nameFrField.method_47404(class_2561.method_43470("§8Nom d'affichage (FR)"));
        this.method_25429(nameFrField);

        orderField = new class_342(this.field_22793, rx, bgY + 182, 180, 14,
                class_2561.method_43470("Ordre"));
        orderField.method_1880(10);
        orderField.method_1852("0");
        this.method_25429(orderField);

        // ── Boutons Save/Delete ───────────────────────────────────────────────
        btnSave = class_4185.method_46430(
                class_2561.method_43470("§aEnregistrer"), b -> saveTemplate())
            .method_46434(rx, bgY + 202, 88, 16)
            .method_46431();
        this.method_37063(btnSave);

        btnDelete = class_4185.method_46430(
                class_2561.method_43470("§cSupprimer"), b -> deleteTemplate())
            .method_46434(rx + 92, bgY + 202, 88, 16)
            .method_46431();
        this.method_37063(btnDelete);

        // ── Bouton fermer ─────────────────────────────────────────────────────
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("✕"), b -> this.method_25419())
            .method_46434(bgX + BG_W - 16, bgY + 6, 10, 10)
            .method_46431());

        // Runs last because its success callback calls updateNavigationButtons, which writes to
        // btnPrevList and btnNextList, so both buttons must already exist.
        loadTemplates();
    }

    // ── Chargement / Actions ─────────────────────────────────────────────────

    private void loadTemplates() {
        // On success the JSON goes to CardDexData, and its completion callback copies
        // getAllTemplates() into a new list and then refreshes the paging buttons.
        CardDexNetworkClient.fetchDex(collection,
                json -> CardDexData.loadFromJsonOnClientThread(json, () -> {
                    templates = new ArrayList<>(CardDexData.getAllTemplates());
                    updateNavigationButtons();
                }),
                err -> class_310.method_1551().execute(() -> {
                    feedbackMsg = "§cErreur de chargement";
                    feedbackColor = 0xFFFF5555;
                }));
    }

    private void importFromHand() {
        class_746 player = class_310.method_1551().field_1724;
        // Without a local player there is no hand to read, so the import does nothing and shows no
        // message.
        if (player == null) return;

        class_1799 stack = player.method_6047();
        if (stack.method_7960()) {
            feedbackMsg = "§cMain vide !";
            feedbackColor = 0xFFFF5555;
            return;
        }

        // Extraire le template ID de l'OnyxCard dans le composant DATA
        String templateId = getTemplateIdFromStack(stack);
        idField.method_1852(templateId);

        // Display name depuis le composant CUSTOM_NAME ou le nom de l'item
        String displayName = stack.method_7964().getString();
        // Supprimer les codes de couleur
        displayName = class_124.method_539(displayName);
        nameEnField.method_1852(displayName);
        // Both names get the same text; a different French name must be typed in by hand before
        // saving.
        nameFrField.method_1852(displayName);

        // Rareté depuis l'OnyxCard data
        activeRarity = getRarityFromStack(stack);

        // Tri par défaut = 0
        orderField.method_1852("0");
        feedbackMsg = "§aImporté de la main !";
        feedbackColor = 0xFF55FF55;
    }

    /**
     * Reads the compound from the stack's data component, then the nested "OnyxCard" compound and
     * its "template_id" string. A missing component, a missing key or any Throwable falls through
     * to the name taken from the item's registry identifier, so the ID field is never left unset
     * by an import.
     */
    private String getTemplateIdFromStack(class_1799 stack) {
        try {
            class_9279 comp = stack.method_57824(
                    class_9334.field_49628);
            if (comp != null) {
                class_2487 nbt = comp.method_57461();
                if (nbt.method_10545("OnyxCard")) {
                    class_2487 card = nbt.method_10562("OnyxCard");
                    if (card.method_10545("template_id")) return card.method_10558("template_id");
                }
            }
        } catch (Throwable ignored) {}
        // Fallback: utilise l'identifiant de l'item dans le registre si pas de template ID
        return class_7923.field_41178
                .method_10221(stack.method_7909()).method_12832();
    }

    /**
     * Same lookup path as getTemplateIdFromStack, but every missing step or thrown error returns
     * "common", which matches the chip selected by default.
     */
    private String getRarityFromStack(class_1799 stack) {
        try {
            class_9279 comp = stack.method_57824(
                    class_9334.field_49628);
            if (comp == null) return "common";
            class_2487 nbt = comp.method_57461();
            if (!nbt.method_10545("OnyxCard")) return "common";
            class_2487 card = nbt.method_10562("OnyxCard");
            if (!card.method_10545("rarity")) return "common";
            return card.method_10558("rarity");
        } catch (Throwable t) {
            return "common";
        }
    }

    /**
     * Trims all four fields and requires the ID and both names. The order falls back to 0 when it
     * can't be parsed: "" or "abc" give 0, "12" gives 12, and a number out of int range also gives
     * 0.
     */
    private void saveTemplate() {
        String id = idField.method_1882().trim();
        String nameEn = nameEnField.method_1882().trim();
        String nameFr = nameFrField.method_1882().trim();
        String orderStr = orderField.method_1882().trim();

        if (id.isEmpty() || nameEn.isEmpty() || nameFr.isEmpty()) {
            feedbackMsg = "§cID, Nom EN & FR requis !";
            feedbackColor = 0xFFFF5555;
            return;
        }

        int order = 0;
        try { order = Integer.parseInt(orderStr); } catch (NumberFormatException ignored) {}

        // A pending message is shown at once because the server reply arrives later through the
        // callback.
        feedbackMsg = "§7Enregistrement...";
        feedbackColor = 0xFFAAAAAA;

        // The callback moves to the client thread before changing screen state; on success the
        // list is fetched again so it shows what the server now holds.
        CardDexNetworkClient.addTemplate(collection, id, nameEn, nameFr, activeRarity, order,
                success -> class_310.method_1551().execute(() -> {
                    if (success) {
                        feedbackMsg = "§aCarte enregistrée !";
                        feedbackColor = 0xFF55FF55;
                        loadTemplates();
                    } else {
                        feedbackMsg = "§cÉchec de l'enregistrement";
                        feedbackColor = 0xFFFF5555;
                    }
                }));
    }

    /**
     * Only the ID is needed; it is sent even if no listed template has that ID, and the server's
     * answer decides success.
     */
    private void deleteTemplate() {
        String id = idField.method_1882().trim();
        if (id.isEmpty()) {
            feedbackMsg = "§cSélectionnez une carte !";
            feedbackColor = 0xFFFF5555;
            return;
        }

        feedbackMsg = "§7Suppression...";
        feedbackColor = 0xFFAAAAAA;

        CardDexNetworkClient.deleteTemplate(collection, id,
                success -> class_310.method_1551().execute(() -> {
                    if (success) {
                        feedbackMsg = "§aCarte supprimée !";
                        feedbackColor = 0xFF55FF55;
                        // On success the form is cleared and the order is reset to "0";
                        // activeRarity keeps its last value.
                        idField.method_1852("");
                        nameEnField.method_1852("");
                        nameFrField.method_1852("");
                        orderField.method_1852("0");
                        loadTemplates();
                    } else {
                        feedbackMsg = "§cÉchec de la suppression";
                        feedbackColor = 0xFFFF5555;
                    }
                }));
    }

    private void prevListPage() {
        if (listPage > 0) { listPage--; updateNavigationButtons(); }
    }

    private void nextListPage() {
        if (listPage < totalListPages() - 1) { listPage++; updateNavigationButtons(); }
    }

    /**
     * Never returns less than 1, so an empty list shows "1 / 1" and disables next; e.g. 11
     * templates give ceil(11 / 5) = 3 pages.
     */
    private int totalListPages() {
        if (templates.isEmpty()) return 1;
        return (int) Math.ceil((double) templates.size() / ITEMS_PER_PAGE);
    }

    private void updateNavigationButtons() {
        // Enables each button with the same bounds its handler checks, so a disabled button
        // matches a press that would do nothing.
        btnPrevList.field_22763 = listPage > 0;
        btnNextList.field_22763 = listPage < totalListPages() - 1;
    }

    // ── Rendu principal ──────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dims the whole screen first; the panel border is a rectangle one pixel larger than the
        // panel, and the panel fill is drawn over it.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xBB000000);

        // Panel border & bg
        ctx.method_25294(bgX - 1, bgY - 1, bgX + BG_W + 1, bgY + BG_H + 1, C_BORDER_OUTER);
        ctx.method_25294(bgX, bgY, bgX + BG_W, bgY + BG_H, C_BG);

        // Titre
        ctx.method_51433(this.field_22793, "§lCardDex Admin — " + collection, bgX + 12, bgY + 8, 0xFFE8DAFF, false);
        ctx.method_25294(bgX, bgY + 22, bgX + BG_W, bgY + 23, C_BORDER_INNER);

        // ── Colonne liste (gauche) ────────────────────────────────────────────
        ctx.method_25294(bgX + 10, bgY + 30, bgX + 174, bgY + 208, 0xFF080612);
        ctx.method_25294(bgX + 9, bgY + 29, bgX + 175, bgY + 209, C_DIVIDER);

        // Uses the same row geometry as the click handler: row i sits at bgY+34+30i and is 26
        // pixels high, e.g. page 1, row 2 is template index 7 at bgY+94.
        int listStart = listPage * ITEMS_PER_PAGE;
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            int idx = listStart + i;
            int cy = bgY + 34 + i * 30;
            if (idx < templates.size()) {
                CardDexData.CardTemplate t = templates.get(idx);
                boolean hovered = mouseX >= bgX + 12 && mouseX < bgX + 172
                               && mouseY >= cy && mouseY < cy + 26;
                int cellBg = hovered ? 0xFF2A1C5A : 0xFF140F2D;
                ctx.method_25294(bgX + 12, cy, bgX + 172, cy + 26, cellBg);
                // One-pixel stripe on the row's left edge, colored by the template's rarity.
                ctx.method_25294(bgX + 12, cy, bgX + 13, cy + 26, getRarityColor(t.rarity));
                String displayName = t.getDisplayName();
                // The name is cut to 100 pixels so it does not run into the right-aligned order
                // label.
                String enRaw = truncateText(displayName, 100);
                ctx.method_51433(this.field_22793, "§f" + enRaw, bgX + 18, cy + 4, 0xFFFFFFFF, false);
                ctx.method_51433(this.field_22793, "§8" + t.templateId, bgX + 18, cy + 14, 0xFF888888, false);
                String orderLabel = "#" + t.sortOrder;
                // Right-aligns "#order" to bgX+170 by subtracting its rendered width.
                ctx.method_51433(this.field_22793, "§e" + orderLabel,
                        bgX + 170 - this.field_22793.method_1727(orderLabel), cy + 9, 0xFFFFFFFF, false);
            }
        }

        // Navigation liste
        String pageInfo = (listPage + 1) + " / " + totalListPages();
        int piW = this.field_22793.method_1727(pageInfo);
        // Centered on bgX+92, roughly between the two paging buttons at bgX+12 and bgX+152.
        ctx.method_51433(this.field_22793, pageInfo, bgX + 92 - piW / 2, bgY + 218, 0xFF8A7AB0, false);

        // ── Formulaire (droite) ───────────────────────────────────────────────
        int rx = bgX + 188;

        // Labels
        ctx.method_51433(this.field_22793, "§7Template ID", rx, bgY + 52, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "§7Nom EN", rx, bgY + 82, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "§7Nom FR", rx, bgY + 112, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "§7Rareté", rx, bgY + 142, 0xFFAAAAAA, false);
        ctx.method_51433(this.field_22793, "§7Ordre de tri", rx, bgY + 172, 0xFFAAAAAA, false);

        // Rareté selector
        int ry = bgY + 152;
        boolean isEn = net.velneza.client.carddex.CardDexData.isEnglish();
        // Only the uncommon chip's label changes with the language; the stored key stays
        // "uncommon".
        String ucLabel = isEn ? "UC" : "PC";
        // Chip offsets from rx are 0, 26, 56, 82, 108 and 134; the uncommon chip is 26 pixels wide
        // and the others 22, matching the ranges in the click handler.
        drawRarityChip(ctx, "C", rx, ry, "common", mouseX, mouseY);
        drawRarityChip(ctx, ucLabel, rx + 26, ry, "uncommon", mouseX, mouseY);
        drawRarityChip(ctx, "R", rx + 56, ry, "rare", mouseX, mouseY);
        drawRarityChip(ctx, "E", rx + 82, ry, "epic", mouseX, mouseY);
        drawRarityChip(ctx, "L", rx + 108, ry, "legendary", mouseX, mouseY);
        drawRarityChip(ctx, "S", rx + 134, ry, "shiny", mouseX, mouseY);

        // Cadres des champs texte (dessinés manuellement)
        drawFieldBg(ctx, idField);
        drawFieldBg(ctx, nameEnField);
        drawFieldBg(ctx, nameFrField);
        drawFieldBg(ctx, orderField);

        // Widgets
        idField.method_25394(ctx, mouseX, mouseY, delta);
        nameEnField.method_25394(ctx, mouseX, mouseY, delta);
        nameFrField.method_25394(ctx, mouseX, mouseY, delta);
        orderField.method_25394(ctx, mouseX, mouseY, delta);

        // Feedback
        if (!feedbackMsg.isEmpty()) {
            ctx.method_51433(this.field_22793, feedbackMsg, rx, bgY + 224, feedbackColor, false);
        }

        // Called last, so the registered buttons draw over the panel drawn above.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Draws a one-pixel frame, in the highlight color when the field has focus, then the dark fill
     * inside it at the field's own position and size.
     */
    private void drawFieldBg(class_332 ctx, class_342 field) {
        boolean focused = field.method_25370();
        int border = focused ? C_BORDER_INNER : C_DIVIDER;
        ctx.method_25294(field.method_46426() - 1, field.method_46427() - 1,
                field.method_46426() + field.method_25368() + 1,
                field.method_46427() + field.method_25364() + 1, border);
        ctx.method_25294(field.method_46426(), field.method_46427(),
                field.method_46426() + field.method_25368(),
                field.method_46427() + field.method_25364(), 0xFF080612);
    }

    /**
     * An active chip is filled with its rarity color, and the hover shade applies only to inactive
     * chips. The label is centered by width, e.g. a 22-pixel chip with a 6-pixel label puts the
     * text at x+8.
     */
    private void drawRarityChip(class_332 ctx, String label, int x, int y, String rarityName, int mouseX, int mouseY) {
        boolean active  = activeRarity.equalsIgnoreCase(rarityName);
        boolean hovered = mouseX >= x && mouseX < x + (rarityName.equals("uncommon") ? 26 : 22)
                       && mouseY >= y && mouseY < y + 14;
        int bg  = active ? getRarityColor(rarityName) : 0xFF140F2D;
        if (hovered && !active) bg = 0xFF2A1C5A;
        int w   = rarityName.equals("uncommon") ? 26 : 22;
        ctx.method_25294(x, y, x + w, y + 14, bg);
        int tw = this.field_22793.method_1727(label);
        ctx.method_51433(this.field_22793, label, x + (w - tw) / 2, y + 3,
                active ? 0xFFFFFFFF : 0xFF8A7AB0, false);
    }

    private int getRarityColor(String rarity) {
        // The default branch covers "common" as well as any unknown rarity string; lowercasing
        // lets stored values in any case match.
        return switch (rarity.toLowerCase()) {
            case "uncommon"  -> 0xFF40A060;
            case "rare"      -> 0xFF4090E0;
            case "epic"      -> 0xFFA040FF;
            case "legendary" -> 0xFFE03080;
            case "shiny"     -> 0xFFE0A030;
            default          -> 0xFF4080A0;
        };
    }

    // ── Clic ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Left clicks are tested in this order: text fields (which also take focus), list rows,
        // then rarity chips. Anything else, including the buttons, goes to the superclass.
        if (button == 0) {
            if (idField.method_25402(mouseX, mouseY, button))     { method_25395(idField);     return true; }
            if (nameEnField.method_25402(mouseX, mouseY, button)) { method_25395(nameEnField); return true; }
            if (nameFrField.method_25402(mouseX, mouseY, button)) { method_25395(nameFrField); return true; }
            if (orderField.method_25402(mouseX, mouseY, button))  { method_25395(orderField);  return true; }

            // Clic template dans la liste
            int listStart = listPage * ITEMS_PER_PAGE;
            for (int i = 0; i < ITEMS_PER_PAGE; i++) {
                int idx = listStart + i;
                // Stops at the end of the list, since rows past it are empty and drawn as blank
                // space.
                if (idx >= templates.size()) break;
                int cy = bgY + 34 + i * 30;
                if (mouseX >= bgX + 12 && mouseX < bgX + 172 && mouseY >= cy && mouseY < cy + 26) {
                    CardDexData.CardTemplate t = templates.get(idx);
                    idField.method_1852(t.templateId);
                    nameEnField.method_1852(t.nameEn);
                    nameFrField.method_1852(t.nameFr);
                    orderField.method_1852(String.valueOf(t.sortOrder));
                    // The rarity is taken as stored; it may differ in case from the chip keys,
                    // which the chip drawing tolerates.
                    activeRarity = t.rarity;
                    playClickSound();
                    return true;
                }
            }

            // Boutons rareté ordre : C(0), UC(26), R(56), E(82), L(108), S(134) depuis rx
            int rx = bgX + 188;
            int ry = bgY + 152;
            // Each x range is the chip's offset plus its width, e.g. uncommon covers rx+26 to
            // rx+52 for its 26-pixel width.
            if (mouseY >= ry && mouseY < ry + 14) {
                if (mouseX >= rx       && mouseX < rx + 22)  { activeRarity = "common";    playClickSound(); return true; }
                if (mouseX >= rx + 26  && mouseX < rx + 52)  { activeRarity = "uncommon";  playClickSound(); return true; }
                if (mouseX >= rx + 56  && mouseX < rx + 78)  { activeRarity = "rare";      playClickSound(); return true; }
                if (mouseX >= rx + 82  && mouseX < rx + 104) { activeRarity = "epic";      playClickSound(); return true; }
                if (mouseX >= rx + 108 && mouseX < rx + 130) { activeRarity = "legendary"; playClickSound(); return true; }
                if (mouseX >= rx + 134 && mouseX < rx + 156) { activeRarity = "shiny";     playClickSound(); return true; }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void playClickSound() {
        // Called from row and chip selection in this class; the buttons do not call it.
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    /**
     * Null becomes "?", and text that fits is returned as is. Otherwise characters are removed
     * from the end until the text plus "…" fits within maxPixels or only one character is left, so
     * the result can still be wider than the limit.
     */
    private String truncateText(String text, int maxPixels) {
        if (text == null) return "?";
        if (this.field_22793.method_1727(text) <= maxPixels) return text;
        while (text.length() > 1 && this.field_22793.method_1727(text + "…") > maxPixels)
            text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    // ── Touches ──────────────────────────────────────────────────────────────

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys are offered to the fields in a fixed order, and the first field that takes a key
        // stops the rest from seeing it.
        if (idField.method_25404(keyCode, scanCode, modifiers))     return true;
        if (nameEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (nameFrField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (orderField.method_25404(keyCode, scanCode, modifiers))  return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same first-field-wins order as key presses.
        if (idField.method_25400(chr, modifiers))     return true;
        if (nameEnField.method_25400(chr, modifiers)) return true;
        if (nameFrField.method_25400(chr, modifiers)) return true;
        if (orderField.method_25400(chr, modifiers))  return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Left empty so nothing is drawn behind the panel except the dim overlay drawn at the start of
     * render.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
