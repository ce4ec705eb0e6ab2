/*
 * Admin screen for renaming cosmetics, with a searchable catalogue list on the left and, for the
 * selected entry, a preview, its details, a name field and Save on the right. Init lays out the
 * panel and starts loadCatalog. The search field's change callback reruns rebuildFiltered,
 * clicking a row calls select, and Save runs saveSelected, which on success invalidates the cache
 * and reloads the catalogue, keeping the selection by id. Async results are applied through
 * client.execute, and only while this screen is still current. The loading and saving flags block
 * overlapping requests, and updateControls derives whether the name field and save button can be
 * used from selected and saving.
 */
package net.velneza.dressing.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.dressing.api.AdminCatalogCache;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Admin editor for cosmetic display names.
 */
public final class AdminCosmeticScreen extends class_437 {
    /**
     * Shared across calls to openDeferred: each call takes a new id, so any earlier call still
     * waiting sees a mismatch and gives up.
     */
    private static final AtomicLong OPEN_REQUEST_SEQUENCE = new AtomicLong();

    private static final int PANEL_MAX_W = 500;
    private static final int PANEL_MAX_H = 300;
    /**
     * Row height, used alike by drawing, click hit-testing and scroll limits.
     */
    private static final int ROW_H = 24;

    private int panelX, panelY, panelW, panelH;
    private class_342 searchField;
    private class_342 nameField;
    private class_4185 saveButton;

    /**
     * items is the full catalogue sorted by name, and filtered is the subset shown. Both are
     * replaced as whole immutable lists, never edited in place.
     */
    private List<DressingApiClient.DressingItemSummary> items = List.of();
    private List<DressingApiClient.DressingItemSummary> filtered = List.of();
    private DressingApiClient.DressingItemSummary selected;
    private int scroll;
    private boolean loading;
    private boolean saving;
    private String status = "";
    private int statusColor = -7693384;
    /**
     * A value of 0 means no expiry. showStatus sets it 5 seconds ahead, while messages assigned
     * straight to status keep whatever deadline was last set.
     */
    private long statusUntil;

    public AdminCosmeticScreen() {
        super(class_2561.method_43470(isEnglishStatic() ? "Cosmetic names" : "Noms des cosmétiques"));
    }

    /**
     * Waits 100 ms on a background executor, then hops to the client thread before checking any
     * state. sourceScreen is captured now so the check can tell whether the user moved to another
     * screen in the meantime.
     */
    public static void openDeferred() {
        class_310 client = class_310.method_1551();
        class_437 sourceScreen = client.field_1755;
        long requestId = OPEN_REQUEST_SEQUENCE.incrementAndGet();

        // Only the latest request opens the screen, and only if no other screen was opened meanwhile
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
            .execute(() -> client.execute(() -> {
                // Drops stale requests and requires both client values checked here to be present.
                if (requestId != OPEN_REQUEST_SEQUENCE.get()
                    || client.field_1724 == null
                    || client.method_1562() == null) {
                    return;
                }
                if (!ClientAdminPermissions.canGlobalAdmin()) {
                    client.field_1724.method_7353(class_2561.method_43470(isEnglishStatic()
                        ? "§8[§cVelneZa§8] §cThis menu is restricted to global administrators."
                        : "§8[§cVelneZa§8] §cCe menu est réservé aux administrateurs globaux."), false);
                    return;
                }

                // Won't open a second copy, or replace a screen that was opened after this
                // request. A null current screen is allowed.
                class_437 current = client.field_1755;
                if (current instanceof AdminCosmeticScreen) return;
                if (current != null && current != sourceScreen) return;
                client.method_1507(new AdminCosmeticScreen());
            }));
    }

    @Override
    protected void method_25426() {
        // Fits the panel in the window with a 10 px margin on each side, capped at 500x300. A 400
        // px wide window gives panelW 380 and panelX 10.
        panelW = Math.min(PANEL_MAX_W, this.field_22789 - 20);
        panelH = Math.min(PANEL_MAX_H, this.field_22790 - 20);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        // The left column's width; the search field is given at least 100 px even when the panel
        // is narrow.
        int leftW = panelW / 2 - 24;
        searchField = new class_342(this.field_22793, panelX + 12, panelY + 34, Math.max(100, leftW), 18, class_2561.method_43473());
        searchField.method_1880(96);
        searchField.method_47404(class_2561.method_43470(isEnglish() ? "Search by name or ID..." : "Rechercher par nom ou ID..."));
        searchField.method_1863(ignored -> rebuildFiltered());
        method_37063(searchField);

        int rightX = panelX + panelW / 2 + 10;
        int rightW = panelX + panelW - 12 - rightX;
        nameField = new class_342(this.field_22793, rightX, panelY + 174, Math.max(80, rightW), 18, class_2561.method_43473());
        nameField.method_1880(96);
        nameField.method_47404(class_2561.method_43470(isEnglish() ? "Displayed name" : "Nom affiché"));
        // The name field starts locked. select and updateControls toggle this same flag once an
        // item is chosen.
        nameField.method_1888(false);
        method_37063(nameField);

        saveButton = method_37063(class_4185.method_46430(
            class_2561.method_43470(isEnglish() ? "Save" : "Enregistrer"), ignored -> saveSelected())
            .method_46434(rightX, panelY + 202, 96, 20).method_46431());
        // Save stays off until something is selected; updateControls sets this same flag.
        saveButton.field_22763 = false;

        method_37063(class_4185.method_46430(
            class_2561.method_43470(isEnglish() ? "Refresh" : "Actualiser"), ignored -> loadCatalog(true))
            .method_46434(rightX + 102, panelY + 202, 82, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("✕"), ignored -> method_25419())
            .method_46434(panelX + panelW - 26, panelY + 8, 18, 18).method_46431());

        loadCatalog(false);
    }

    /**
     * A second call while a load is pending is ignored, and force is handed to the cache lookup.
     * The selected id is remembered so the selection can survive the reload.
     */
    private void loadCatalog(boolean force) {
        if (loading) return;
        loading = true;
        status = isEnglish() ? "Loading catalogue..." : "Chargement du catalogue...";
        statusColor = -7693384;
        String keepId = selected == null ? null : selected.id;
        AdminCatalogCache.get(AdminCatalogCache.Kind.COSMETIC, force).thenAccept(fresh -> {
            class_310 client = this.field_22787;
            // The result is dropped if the screen no longer has a client, and below if another
            // screen has become current.
            if (client == null) return;
            client.execute(() -> {
                if (client.field_1755 != this) return;
                loading = false;
                // A null result counts as an empty catalogue. Entries are sorted
                // case-insensitively by name.
                items = fresh == null ? List.of() : fresh.stream()
                    .sorted(Comparator.comparing(it -> it.name.toLowerCase(Locale.ROOT)))
                    .toList();
                // The new list holds new objects, so the old selection is found again by id,
                // ignoring case. When the id no longer exists, nothing is selected.
                selected = null;
                if (keepId != null) {
                    for (DressingApiClient.DressingItemSummary item : items) {
                        if (item.id.equalsIgnoreCase(keepId)) { selected = item; break; }
                    }
                }
                if (selected != null) nameField.method_1852(selected.name);
                rebuildFiltered();
                updateControls();
                showStatus(items.isEmpty()
                    ? (isEnglish() ? "No cosmetic received (check admin token)." : "Aucun cosmétique reçu (vérifiez le token admin).")
                    : (isEnglish() ? items.size() + " cosmetics loaded" : items.size() + " cosmétiques chargés"),
                    items.isEmpty() ? -1811607 : -10230082);
            });
        });
    }

    private void rebuildFiltered() {
        // The query and each entry's name, id and category all pass through the same
        // normalizeAlias. An entry stays when any of them contains the query, and an empty query
        // keeps every entry.
        String query = searchField == null ? "" : AdminCatalogCache.normalizeAlias(searchField.method_1882());
        List<DressingApiClient.DressingItemSummary> next = new ArrayList<>();
        for (DressingApiClient.DressingItemSummary item : items) {
            if (!query.isEmpty()
                && !AdminCatalogCache.normalizeAlias(item.name).contains(query)
                && !AdminCatalogCache.normalizeAlias(item.id).contains(query)
                && !AdminCatalogCache.normalizeAlias(item.category).contains(query)) continue;
            next.add(item);
        }
        filtered = List.copyOf(next);
        // Pulls scroll back when the list shrinks. For example, 10 rows of 24 px in a 228 px box
        // allow at most 12.
        scroll = Math.min(scroll, maxScroll());
    }

    private void select(DressingApiClient.DressingItemSummary item) {
        selected = item;
        // The field is unlocked before its text is set.
        nameField.method_1888(true);
        nameField.method_1852(item.name);
        nameField.method_1872(false);
        updateControls();
    }

    private void updateControls() {
        if (nameField != null) nameField.method_1888(selected != null && !saving);
        if (saveButton != null) saveButton.field_22763 = selected != null && !saving;
    }

    private void saveSelected() {
        if (selected == null || saving) return;
        // The name is trimmed first. Blank names and names equal to the current one are rejected
        // without a request.
        String newName = nameField.method_1882().trim();
        if (newName.isEmpty()) {
            showStatus(isEnglish() ? "The displayed name cannot be empty." : "Le nom affiché ne peut pas être vide.", -1811607);
            return;
        }
        if (newName.equals(selected.name)) {
            showStatus(isEnglish() ? "No change to save." : "Aucune modification à enregistrer.", -7693384);
            return;
        }
        saving = true;
        updateControls();
        status = isEnglish() ? "Saving..." : "Enregistrement...";
        statusColor = -14249;
        // The id is captured before the call so that a later click on another row cannot redirect
        // the save.
        String id = selected.id;
        DressingApiClient.getInstance().updateCosmeticDisplayName(id, newName).thenAccept(ok -> {
            class_310 client = this.field_22787;
            if (client == null) return;
            client.execute(() -> {
                if (client.field_1755 != this) return;
                saving = false;
                if (ok) {
                    AdminCatalogCache.invalidate(AdminCatalogCache.Kind.COSMETIC);
                    showStatus(isEnglish() ? "Name updated for everyone." : "Nom mis à jour pour tout le monde.", -10230082);
                    // The reload goes through loadCatalog, which re-selects the entry by id and
                    // refreshes the name field. If a load is already pending, the reload is
                    // skipped by the loading guard.
                    loadCatalog(true);
                } else {
                    showStatus(isEnglish() ? "Backend rejected the update." : "Le backend a refusé la modification.", -1811607);
                    updateControls();
                }
            });
        });
    }

    private void showStatus(String message, int color) {
        status = message;
        statusColor = color;
        statusUntil = System.currentTimeMillis() + 5000L;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        ModernRenderer.drawLayeredGlassCard(ctx, panelX, panelY, panelW, panelH, 10, -233826521);
        ModernRenderer.drawHorizontalGradient(ctx, panelX + 1, panelY + 1, panelW - 2, 2, -13250374, -9675545);
        ctx.method_51433(this.field_22793, isEnglish() ? "COSMETIC DISPLAY-NAME EDITOR" : "ÉDITEUR DES NOMS DE COSMÉTIQUES", panelX + 12, panelY + 13, -1511947, true);

        // The divider at the panel's midline; the list and the details are laid out on either side
        // of it.
        int splitX = panelX + panelW / 2;
        ctx.method_25294(splitX, panelY + 30, splitX + 1, panelY + panelH - 12, 892719290);
        renderList(ctx, mouseX, mouseY);
        renderDetails(ctx);
    }

    private void renderList(class_332 ctx, int mouseX, int mouseY) {
        int listX = panelX + 12;
        int listY = panelY + 58;
        int listW = panelW / 2 - 24;
        int listH = panelH - 72;
        ModernRenderer.drawGlassRect(ctx, listX, listY, listW, listH, 5, 1074994480);
        ctx.method_44379(listX, listY, listX + listW, listY + listH);

        for (int i = 0; i < filtered.size(); i++) {
            // Rows sit at listY + i·ROW_H − scroll. A row is skipped only when it lies wholly
            // above or below the box. With scroll 30, row 0 lands at listY − 30, is wholly above
            // and is skipped, while row 1, at listY − 6, is drawn.
            int y = listY + i * ROW_H - scroll;
            if (y + ROW_H < listY || y > listY + listH) continue;
            DressingApiClient.DressingItemSummary item = filtered.get(i);
            boolean active = selected != null && selected.id.equals(item.id);
            // Hover also requires the pointer inside the list box, so a partly visible row is not
            // highlighted from outside it.
            boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= y && mouseY < y + ROW_H && mouseY >= listY && mouseY < listY + listH;
            if (active || hover) ctx.method_25294(listX + 1, y, listX + listW - 1, y + ROW_H - 1, active ? 1615556341 : 808073813);
            ctx.method_25294(listX + 2, y + 4, listX + 4, y + ROW_H - 5, rarityColor(item.rarity));
            String name = trim(item.name, listW - 16);
            // Entries whose active flag is false are drawn in a dimmer colour.
            ctx.method_51433(this.field_22793, name, listX + 8, y + 4, item.active ? -1511947 : -9735552, false);
            ctx.method_51433(this.field_22793, trim(item.id, listW - 16), listX + 8, y + 14, -10062454, false);
        }
        ctx.method_44380();
        if (!loading && filtered.isEmpty()) {
            ctx.method_25300(this.field_22793, isEnglish() ? "No result" : "Aucun résultat", listX + listW / 2, listY + 18, -7693384);
        }
    }

    private void renderDetails(class_332 ctx) {
        int rightX = panelX + panelW / 2 + 10;
        int rightW = panelX + panelW - 12 - rightX;
        if (selected == null) {
            ctx.method_25300(this.field_22793, isEnglish() ? "Select a cosmetic" : "Sélectionnez un cosmétique", rightX + rightW / 2, panelY + 80, -7693384);
            return;
        }

        DressingItem preview = toPreviewItem(selected);
        int slot = 72;
        int previewX = rightX + (rightW - slot) / 2;
        int previewY = panelY + 48;
        ModernRenderer.drawRoundedRectWithBorder(ctx, previewX, previewY, slot, slot, 6, -1341517022, rarityColor(selected.rarity), 1);
        // The last argument climbs from 0 toward 360 and wraps every 18 seconds.
        DressingScreen.renderItemPreview(ctx, this.field_22793, preview, previewX + 4, previewY + 4, slot - 8, (System.currentTimeMillis() % 18_000L) / 50.0f);

        ctx.method_25300(this.field_22793, trim(selected.name, rightW), rightX + rightW / 2, panelY + 126, -1511947);
        ctx.method_25300(this.field_22793, selected.category + " • " + selected.rarity, rightX + rightW / 2, panelY + 140, rarityColor(selected.rarity));
        ctx.method_51433(this.field_22793, "ID: " + trim(selected.id, rightW - 18), rightX, panelY + 155, -10062454, false);
        // A status is shown while it has no deadline or its deadline has not yet passed.
        if (!status.isEmpty() && (statusUntil == 0 || System.currentTimeMillis() <= statusUntil)) {
            ctx.method_51433(this.field_22793, trim(status, rightW), rightX, panelY + 232, statusColor, false);
        }
        // Shows the normalized form of the name, the same normalization the search uses.
        String helper = isEnglish() ? "Command helper: " + AdminCatalogCache.normalizeAlias(selected.name) : "Helper commande : " + AdminCatalogCache.normalizeAlias(selected.name);
        ctx.method_51433(this.field_22793, trim(helper, rightW), rightX, panelY + 248, -10062454, false);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int listX = panelX + 12;
            int listY = panelY + 58;
            int listW = panelW / 2 - 24;
            int listH = panelH - 72;
            if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
                // Maps the pointer to a filtered index. With listY 100, scroll 30 and mouseY 120,
                // (20 + 30) / 24 gives row 2. Clicks past the last row fall through to the
                // superclass.
                int index = ((int) mouseY - listY + scroll) / ROW_H;
                if (index >= 0 && index < filtered.size()) {
                    select(filtered.get(index));
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int listX = panelX + 12;
        int listY = panelY + 58;
        int listW = panelW / 2 - 24;
        int listH = panelH - 72;
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            // One wheel step moves two rows (48 px), and the result is clamped to [0, maxScroll].
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (verticalAmount * ROW_H * 2)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private int maxScroll() {
        // The list height is floored at 1, so a tiny panel still gives a non-negative limit.
        int listH = Math.max(1, panelH - 72);
        return Math.max(0, filtered.size() * ROW_H - listH);
    }

    private String trim(String value, int maxWidth) {
        if (value == null) return "";
        if (this.field_22793.method_1727(value) <= maxWidth) return value;
        // Cuts the text to fit maxWidth minus the ellipsis width, then appends the ellipsis.
        return this.field_22793.method_27523(value, Math.max(0, maxWidth - this.field_22793.method_1727("…"))) + "…";
    }

    private static DressingItem toPreviewItem(DressingApiClient.DressingItemSummary summary) {
        DressingCategory category = category(summary.category);
        DressingItem.Rarity rarity = DressingItem.Rarity.fromApi(summary.rarity);
        // The id is lowercased and every character outside [a-z0-9/._-] becomes an underscore to
        // build the texture path, so "Neon Cape" becomes "neon_cape".
        String safe = summary.id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        return new DressingItem(summary.id, summary.name, category, rarity,
            class_2960.method_60655("velneza", "textures/gui/dressing/" + safe + ".png"),
            summary.description, summary.author, category.id, true, true, false, -1);
    }

    private static DressingCategory category(String value) {
        String normalized = AdminCatalogCache.normalizeAlias(value);
        for (DressingCategory category : DressingCategory.values()) {
            // The normalized API value is compared with each category's id, apiKey and
            // displayName. When none of them match, SKIN is used.
            if (normalized.equals(AdminCatalogCache.normalizeAlias(category.id))
                || normalized.equals(AdminCatalogCache.normalizeAlias(category.apiKey))
                || normalized.equals(AdminCatalogCache.normalizeAlias(category.displayName))) return category;
        }
        return DressingCategory.SKIN;
    }
    private static int rarityColor(String rarity) {
        return DressingItem.Rarity.fromApi(rarity).color;
    }

    private boolean isEnglish() {
        return isEnglishStatic();
    }

    private static boolean isEnglishStatic() {
        return LanguageUtil.isEnglish();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
