/*
 * Shows an administrator the crate reward lots recorded for one player, lets them switch between a
 * pending tab and an all tab, filter by search text, and mark single lots or every pending lot as
 * delivered on the backend. Data flows from loadData into allItems, applyFilter derives
 * filteredItems from the current tab and query, and the draw and click handlers both recompute the
 * same card, tab and footer geometry from the panel fields set during layout. Backend callbacks
 * post their work to the client via execute before touching lists or flags, and each successful
 * give reloads the data. The actionInProgress flag keeps a single give request in flight, and the
 * shared AdminCaseClaimTracker is refreshed or stopped whenever this player's pending lots change.
 */
package net.velneza.client.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.pokevent.PokeventCrateScreen;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Menu rapide d'Administration : Inventaire de caisses d'un joueur AVEC fonctionnalité
 * de liste interactive de suivi par surbrillance de coffres et bouton "Tout donner".
 */
public class AdminPlayerCasesScreen extends class_437 {

    /**
     * PENDING makes applyFilter skip delivered lots; ALL keeps every lot in allItems.
     */
    public enum Tab {
        PENDING,
        ALL
    }

    /**
     * Screen reopened by the back button and by the close handler.
     */
    private final class_437 parent;
    private final String targetPlayer;
    /**
     * Full result of the last successful fetch; tab counts, stats and footer totals read this
     * list, so they ignore the search text.
     */
    private final List<BackendSync.CrateItem> allItems = new ArrayList<>();
    /**
     * Lots currently drawn as cards, rebuilt by applyFilter; list index i decides the card's
     * vertical slot in both drawing and click handling.
     */
    private final List<BackendSync.CrateItem> filteredItems = new ArrayList<>();

    private Tab currentTab = Tab.PENDING;
    private boolean loading = true;
    private String errorMessage = null;
    /**
     * Set before a give request and cleared in either callback, so only one backend give runs at a
     * time and the give-all button shows as disabled meanwhile.
     */
    private boolean actionInProgress = false;
    private class_342 searchField;

    /**
     * Pixel scroll of the card list, kept within 0 and getMaxScroll() by clampScroll.
     */
    private double scrollOffset = 0;
    private boolean isDraggingScrollbar = false;

    /**
     * Layout rectangles computed once in the layout method and read by drawing, clicking and
     * scrolling.
     */
    private int panelX, panelY, panelW, panelH;
    private int contentX, contentY, contentW, contentH;

    public AdminPlayerCasesScreen(class_437 parent, String targetPlayer) {
        this(parent, targetPlayer, Tab.PENDING);
    }

    public AdminPlayerCasesScreen(class_437 parent, String targetPlayer, Tab initialTab) {
        super(class_2561.method_43470("Lots de caisses — " + targetPlayer));
        this.parent = parent;
        // A null or blank name falls back to a placeholder, so the later equalsIgnoreCase calls on
        // targetPlayer never see null.
        this.targetPlayer = targetPlayer != null && !targetPlayer.isBlank() ? targetPlayer.trim() : "Joueur";
        this.currentTab = initialTab != null ? initialTab : Tab.PENDING;
    }

    @Override
    protected void method_25426() {
        // The panel is capped at 520 by 360 but keeps at least 12 px of margin on each side; on a
        // 400 px wide screen panelW is 376 and panelX is 12.
        panelW = Math.min(520, this.field_22789 - 24);
        panelH = Math.min(360, this.field_22790 - 24);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        contentX = panelX + 12;
        // The content area starts 52 px below the panel top, under the title and tab row, and
        // stops 36 px above the bottom so the footer row at panelH - 30 stays outside it; with
        // panelH 360, contentH is 272.
        contentY = panelY + 52;
        contentW = panelW - 24;
        contentH = panelH - 88;

        int searchW = 120;
        int searchH = 18;
        // Search box sits at the panel's top right, 12 px inside the right edge, on the same line
        // as the title.
        searchField = new class_342(this.field_22793, panelX + panelW - searchW - 12, panelY + 11, searchW, searchH, class_2561.method_43470("Recherche"));
        searchField.method_47404(class_2561.method_43470("§8Rechercher..."));
        // Every keystroke reruns applyFilter, so the card list follows the text immediately.
        searchField.method_1863(value -> applyFilter());
        method_37063(searchField);

        // Fetching comes last so that searchField already exists when the callback runs
        // applyFilter.
        loadData();
    }

    private void loadData() {
        // loading stays true until either callback runs, and while it is true the content area
        // shows a loading message and card clicks are ignored.
        loading = true;
        errorMessage = null;
        BackendSync.fetchPlayerCaseInventoryAsync(targetPlayer,
                list -> {
                    // The backend callback may arrive on another thread; the update is posted to
                    // the client with execute so the lists and flags change on the thread that
                    // draws them.
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            loading = false;
                            allItems.clear();
                            if (list != null) {
                                // A null list from the backend is treated as an empty inventory.
                                allItems.addAll(list);
                            }

                            // Rafraîchir automatiquement le tracker si un lot du joueur est en cours de suivi
                            if (AdminCaseClaimTracker.isTracking() && AdminCaseClaimTracker.getTargetPlayer().equalsIgnoreCase(targetPlayer)) {
                                // On met à jour la liste suivie avec les lots encore en attente
                                List<BackendSync.CrateItem> pending = allItems.stream().filter(it -> !it.isDelivered()).toList();
                                // If the player has nothing pending left the tracker is stopped,
                                // otherwise it is restarted with the fresh pending lots so
                                // delivered ones drop off its list.
                                if (pending.isEmpty()) {
                                    AdminCaseClaimTracker.stopTracking();
                                } else {
                                    AdminCaseClaimTracker.startTracking(targetPlayer, pending);
                                }
                            }

                            // Filtering runs after allItems and the tracker are updated, so the
                            // cards match the new data.
                            applyFilter();
                        });
                    }
                },
                err -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            loading = false;
                            // On failure allItems keeps its previous contents, but the error
                            // message replaces the cards and blocks card clicks until a reload
                            // succeeds.
                            errorMessage = err;
                            applyFilter();
                        });
                    }
                }
        );
    }

    private void applyFilter() {
        // The query is trimmed and lower-cased with Locale.ROOT, so matching is a case-insensitive
        // substring test; searchField is null only before layout.
        String query = searchField != null ? searchField.method_1882().trim().toLowerCase(Locale.ROOT) : "";
        filteredItems.clear();

        for (BackendSync.CrateItem item : allItems) {
            // The tab filter runs before the search, so in PENDING a delivered lot is hidden even
            // when its name matches.
            if (currentTab == Tab.PENDING && item.isDelivered()) {
                continue;
            }

            if (query.isEmpty()) {
                filteredItems.add(item);
            } else {
                String name = item.name != null ? item.name.toLowerCase(Locale.ROOT) : "";
                String crate = item.crate != null ? item.crate.toLowerCase(Locale.ROOT) : "";
                String tier = item.tier != null ? item.tier.toLowerCase(Locale.ROOT) : "";
                // A lot matches if any of name, crate id or tier contains the query; for example
                // the query "ball" keeps a lot named "Master Ball" whatever its crate or tier, and
                // null fields count as empty text.
                if (name.contains(query) || crate.contains(query) || tier.contains(query)) {
                    filteredItems.add(item);
                }
            }
        }
        // The list may have shrunk, so the scroll is clamped to stay within the new content
        // height.
        clampScroll();
    }

    private void clampScroll() {
        double maxScroll = getMaxScroll();
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    /**
     * Uses the same 46 px card and 6 px gap as drawing and clicking; ten cards take 520 px, so
     * with contentH 272 the maximum scroll is 248, and a list shorter than the area gives 0.
     */
    private double getMaxScroll() {
        int cardH = 46;
        int cardSpacing = 6;
        int totalContentHeight = filteredItems.size() * (cardH + cardSpacing);
        return Math.max(0, totalContentHeight - contentH);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Fond sombre global
        context.method_25294(0, 0, this.field_22789, this.field_22790, -1123480298);

        // ── Panneau Central ─────────────────────────────────────────────────
        ModernRenderer.drawRoundedRectWithBorder(context, panelX, panelY, panelW, panelH, 8, -233892054, -13418155, 1);
        // Thin accent strip along the top edge of the panel.
        context.method_25294(panelX + 2, panelY + 1, panelX + panelW - 2, panelY + 3, -20480);

        // Titre
        context.method_51439(this.field_22793, class_2561.method_43470("§6§lRÉCOMPENSES DE CAISSE §7— §e" + targetPlayer), panelX + 14, panelY + 12, -1, true);

        // Compte des lots
        long pendingCount = allItems.stream().filter(it -> !it.isDelivered()).count();
        long allCount = allItems.size();

        // Onglets : En attente et Tous
        int tab1W = 100, tab2W = 85, tabH = 18;
        int tab1X = panelX + 14;
        int tab2X = tab1X + tab1W + 6;
        int tabY = panelY + 28;

        // Hover tests use inclusive bounds, matching the click test in method_25402.
        boolean tab1Hover = mouseX >= tab1X && mouseX <= tab1X + tab1W && mouseY >= tabY && mouseY <= tabY + tabH;
        boolean tab2Hover = mouseX >= tab2X && mouseX <= tab2X + tab2W && mouseY >= tabY && mouseY <= tabY + tabH;

        boolean isTab1 = (currentTab == Tab.PENDING);
        // The selected tab gets its own colors and hover only lightens the unselected one.
        int t1Bg = isTab1 ? -2525434 : (tab1Hover ? -13418155 : -14800581);
        int t1Border = isTab1 ? -680437 : -12102295;

        ModernRenderer.drawRoundedRectWithBorder(context, tab1X, tabY, tab1W, tabH, 4, t1Bg, t1Border, 1);
        String t1Text = (isTab1 ? "§f§l⏳ En attente (" : "§7⏳ En attente (") + pendingCount + ")";
        context.method_25300(this.field_22793, t1Text, tab1X + tab1W / 2, tabY + 5, -1);

        boolean isTab2 = (currentTab == Tab.ALL);
        int t2Bg = isTab2 ? -14326805 : (tab2Hover ? -13418155 : -14800581);
        int t2Border = isTab2 ? -10443270 : -12102295;

        ModernRenderer.drawRoundedRectWithBorder(context, tab2X, tabY, tab2W, tabH, 4, t2Bg, t2Border, 1);
        String t2Text = (isTab2 ? "§f§l📦 Tous (" : "§7📦 Tous (") + allCount + ")";
        context.method_25300(this.field_22793, t2Text, tab2X + tab2W / 2, tabY + 5, -1);

        // Total units still owed, counting each lot's quantity times its stack size, used to show
        // an item count when it differs from the lot count.
        int totalUnrecItems = getTotalUnrecoveredItemCount(allItems);
        String stats;
        if (isTab1) {
            // A pending lot with is_claimed equal to 1 counts as requested by the player.
            long requestedCount = allItems.stream().filter(it -> !it.isDelivered() && it.is_claimed == 1).count();
            // Example: three pending lots where one has quantity 2 and a stack of 8 give 16 + 1 +
            // 1 = 18 units, so the line reads 3 lots followed by 18 items; with one unit per lot
            // the item suffix is hidden.
            stats = "§7En attente : §f" + pendingCount + " lot" + (pendingCount > 1 ? "s" : "")
                    + ((totalUnrecItems != pendingCount && totalUnrecItems > 0) ? " §8(§b" + totalUnrecItems + " items§8)" : "")
                    + (requestedCount > 0 ? " §8(§c" + requestedCount + " demandé(s)§8)" : "");
        } else {
            long deliveredCount = allItems.stream().filter(BackendSync.CrateItem::isDelivered).count();
            stats = "§7Total : §f" + allCount + " §8(§a" + deliveredCount + " remis§8, §e" + pendingCount + " restant(s)§8)";
        }
        context.method_51439(this.field_22793, class_2561.method_43470(stats), tab2X + tab2W + 10, tabY + 5, -7035976, false);

        // ── Contenu ────────────────────────────────────────────────────────
        if (loading) {
            // Precedence is loading, then error, then empty list, then cards, so an old list is
            // never shown while a fetch is running.
            context.method_25300(this.field_22793, "§eChargement des récompenses...", panelX + panelW / 2, contentY + contentH / 2 - 4, -1906448);
        } else if (errorMessage != null) {
            context.method_25300(this.field_22793, "§cErreur : " + errorMessage, panelX + panelW / 2, contentY + contentH / 2 - 4, -1096636);
        } else if (filteredItems.isEmpty()) {
            // An empty list is explained differently when the player has no lots at all and when
            // only the search excludes them.
            String emptyMsg = (currentTab == Tab.PENDING)
                    ? ((pendingCount == 0) ? "§aAucun lot en attente pour ce joueur !" : "§7Aucun lot correspondant à la recherche.")
                    : ((allCount == 0) ? "§7Aucune récompense enregistrée pour ce joueur." : "§7Aucun lot correspondant à la recherche.");
            context.method_25300(this.field_22793, emptyMsg, panelX + panelW / 2, contentY + contentH / 2 - 10, -13058568);

            if (currentTab == Tab.PENDING && pendingCount == 0) {
                context.method_25300(this.field_22793, "§8Tous les lots physiques ont été distribués.", panelX + panelW / 2, contentY + contentH / 2 + 4, -10193781);
            }
        } else {
            // Drawing is clipped to the content rectangle so partly scrolled cards are cut off at
            // its edges; the matching call after the loop ends the clip.
            context.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);

            int cardH = 46;
            int cardSpacing = 6;
            int cardW = contentW - 8;

            for (int i = 0; i < filteredItems.size(); i++) {
                BackendSync.CrateItem item = filteredItems.get(i);
                // Card top is its slot minus the scroll; for i = 3 and scrollOffset 30 it is
                // contentY + 3 * 52 - 30 = contentY + 126.
                int cardY = contentY + i * (cardH + cardSpacing) - (int) scrollOffset;

                // Cards wholly above or below the visible area are skipped; partly visible ones
                // are drawn and clipped.
                if (cardY + cardH < contentY || cardY > contentY + contentH) {
                    continue;
                }

                boolean isDelivered = item.isDelivered();
                boolean isClaimed = (item.is_claimed == 1);

                int borderCol = -13418155;
                int bgCol = -300408268;
                // Delivered styling wins over requested styling, because a delivered lot can still
                // carry is_claimed equal to 1.
                if (isDelivered) {
                    bgCol = -1441851606;
                    borderCol = -14800581;
                } else if (isClaimed) {
                    bgCol = -300013253;
                    borderCol = -680437;
                }

                ModernRenderer.drawRoundedRectWithBorder(context, contentX, cardY, cardW, cardH, 6, bgCol, borderCol, 1);

                // Icône
                int iconSize = 32;
                int iconX = contentX + 7;
                int iconY = cardY + 7;
                PokeventCrateScreen.drawCrateItemIcon(context, item, iconX, iconY, iconSize, item.crate, true, this.field_22793);

                // Textes
                int textX = iconX + iconSize + 8;

                String tierColor = getTierColorCode(item.tier);
                // Units per lot are the lot quantity times the item's stack size, shown as a
                // multiplier only when above 1.
                int lotUnitQty = getLotUnitQuantity(item);
                String itemName = tierColor + "§l" + (item.name != null ? item.name : "Lot Inconnu") + (lotUnitQty > 1 ? " §7(x" + lotUnitQty + ")" : "");
                context.method_51439(this.field_22793, class_2561.method_43470(itemName), textX, cardY + 6, -1, true);

                String crateName = formatCrateName(item.crate);
                // Backend timestamps are shown trimmed by formatObtainedDate rather than parsed.
                String dateStr = formatObtainedDate(item.obtained_at);
                context.method_51439(this.field_22793, class_2561.method_43470("§8" + crateName + " §7• §8Obtenu: §7" + dateStr), textX, cardY + 19, -7035976, false);

                // Statut
                if (isDelivered) {
                    String delDate = formatObtainedDate(item.delivered_at);
                    String delText = "§a§l✔ REMIS" + (!delDate.isEmpty() ? " §8(le " + delDate + ")" : "");
                    context.method_51439(this.field_22793, class_2561.method_43470(delText), textX, cardY + 31, -14498466, false);
                } else {
                    // Counts matching units the viewing admin already carries; with 5 in the
                    // inventory and a lot of 8 the line shows 5/8 and -3, while 8 or more shows
                    // the in-inventory mark.
                    int hasInv = countInAdminInventory(this.field_22787, item);
                    String invStatus;
                    if (hasInv >= lotUnitQty) {
                        invStatus = " §8• §a✔ En inv. (" + hasInv + "/" + lotUnitQty + ")";
                    } else {
                        int missingLot = lotUnitQty - hasInv;
                        invStatus = " §8• §c⚠️ Manquant (" + hasInv + "/" + lotUnitQty + " • -" + missingLot + ")";
                    }

                    if (isClaimed) {
                        // The reminder count appears only when claim_request_count is positive and
                        // takes a plural above 1.
                        String reqText = (item.claim_request_count > 0) ? ("§c§lDEMANDÉ (" + item.claim_request_count + " relance" + (item.claim_request_count > 1 ? "s" : "") + ")") : "§c§lDEMANDÉ";
                        context.method_51439(this.field_22793, class_2561.method_43470(reqText + invStatus), textX, cardY + 31, -1096636, false);
                    } else {
                        context.method_51439(this.field_22793, class_2561.method_43470("§8En attente" + invStatus), textX, cardY + 31, -10193781, false);
                    }
                }

                // Bouton d'action (Resolve)
                int btnW = 68;
                int btnH = 22;
                // Button is right-aligned 8 px inside the card and 12 px down from its top; the
                // click handler recomputes the same rectangle, so both must change together.
                int btnX = contentX + cardW - btnW - 8;
                int btnY = cardY + 12;

                if (isDelivered) {
                    ModernRenderer.drawRoundedRectWithBorder(context, btnX, btnY, btnW, btnH, 4, 1713252667, -13418155, 1);
                    context.method_25300(this.field_22793, "§8✔ Remis", btnX + btnW / 2, btnY + 6, -10193781);
                } else {
                    boolean btnHover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
                    int btnBg = btnHover ? -15293622 : -15368131;
                    ModernRenderer.drawRoundedRectWithBorder(context, btnX, btnY, btnW, btnH, 4, btnBg, -14498466, 1);
                    context.method_25300(this.field_22793, "§f✔ Donner", btnX + btnW / 2, btnY + 6, -1);
                }
            }

            // Ends the clipping started before the card loop.
            context.method_44380();

            // Barre de scroll
            double maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                int barX = contentX + contentW - 4;
                int barY = contentY;
                int barW = 4;
                int barH = contentH;
                ModernRenderer.drawRoundedRect(context, barX, barY, barW, barH, 2, 872415231);
                // Thumb length is the visible share of the content with a 16 px minimum; with
                // contentH 272 and 520 px of cards the ratio is about 0.52, thumbH is 142, and at
                // scrollOffset 124 of 248 the thumb starts (272 - 142) * 0.5 = 65 px down.
                double thumbRatio = (double) contentH / (filteredItems.size() * (cardH + cardSpacing));
                int thumbH = Math.max(16, (int) (barH * thumbRatio));
                int thumbY = barY + (int) ((barH - thumbH) * (scrollOffset / maxScroll));
                ModernRenderer.drawRoundedRect(context, barX, thumbY, barW, thumbH, 2, -1999907359);
            }
        }

        // ── Footer ──────────────────────────────────────────────────────────
        int footerY = panelY + panelH - 30;

        // Bouton Retour (Gauche)
        int backW = 64, backH = 20, backX = panelX + 12;
        boolean backHover = mouseX >= backX && mouseX <= backX + backW && mouseY >= footerY && mouseY <= footerY + backH;
        ModernRenderer.drawRoundedRectWithBorder(context, backX, footerY, backW, backH, 4, backHover ? -13418155 : -14800581, -12102295, 1);
        context.method_25300(this.field_22793, "§f← Retour", backX + backW / 2, footerY + 5, -1);

        // Bouton Faire une liste / Tracker (Centre-gauche)
        boolean trackingThis = AdminCaseClaimTracker.isTracking() && AdminCaseClaimTracker.getTargetPlayer().equalsIgnoreCase(targetPlayer);
        int listW = 125, listH = 20;
        int listX = backX + backW + 8;
        boolean listHover = mouseX >= listX && mouseX <= listX + listW && mouseY >= footerY && mouseY <= footerY + listH;

        int listBg = trackingThis ? (listHover ? -15309516 : -15445203) : (listHover ? -14010289 : -14800581);
        int listBorder = trackingThis ? -14498466 : -13058568;
        ModernRenderer.drawRoundedRectWithBorder(context, listX, footerY, listW, listH, 4, listBg, listBorder, 1);

        String listLabel = trackingThis ? "§a✔ Liste Active (ON)" : "§b📋 Faire une liste";
        context.method_25300(this.field_22793, listLabel, listX + listW / 2, footerY + 5, -1);

        // Bouton Donner TOUT (MULTI) - Centre-droite
        int allW = 135, allH = 20;
        int allX = listX + listW + 8;
        long unrecoveredCount = allItems.stream().filter(it -> !it.isDelivered()).count();
        int totalPhysicalItems = getTotalUnrecoveredItemCount(allItems);
        // Give-all is enabled only while pending lots exist and no request is running; when
        // disabled it ignores hover and uses grey colors.
        boolean canGiveAll = unrecoveredCount > 0 && !actionInProgress;

        boolean allHover = canGiveAll && mouseX >= allX && mouseX <= allX + allW && mouseY >= footerY && mouseY <= footerY + allH;
        int allBg = !canGiveAll ? -14800581 : (allHover ? -4959479 : -7192562);
        int allBorder = !canGiveAll ? -12102295 : -680437;
        ModernRenderer.drawRoundedRectWithBorder(context, allX, footerY, allW, allH, 4, allBg, allBorder, 1);

        // When unit total and lot count differ both are shown, otherwise only the lot count; the
        // disabled label carries no numbers.
        String allLabel = canGiveAll
                ? ((totalPhysicalItems != unrecoveredCount && totalPhysicalItems > 0)
                    ? "§6§l✔ Donner (" + unrecoveredCount + " lots • " + totalPhysicalItems + " it.)"
                    : "§6§l✔ Tout donner (" + unrecoveredCount + " lot" + (unrecoveredCount > 1 ? "s" : "") + ")")
                : "§8✔ Tout donner";
        context.method_25300(this.field_22793, allLabel, allX + allW / 2, footerY + 5, -1);

        // Bouton Rafraîchir (Droite)
        int refW = 24, refH = 20;
        int refX = panelX + panelW - refW - 12;
        boolean refHover = mouseX >= refX && mouseX <= refX + refW && mouseY >= footerY && mouseY <= footerY + refH;
        ModernRenderer.drawRoundedRectWithBorder(context, refX, footerY, refW, refH, 4, refHover ? -13418155 : -14800581, -12102295, 1);
        context.method_25300(this.field_22793, "§e⟳", refX + refW / 2, footerY + 5, -1);

        // The parent draw runs last so the search field added during layout appears on top of the
        // panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The dimmed background is already drawn at the start of method_25394, under the panel.
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the primary button is handled here; other buttons, and clicks hitting none of the
        // regions below, go to the parent handler, which also handles the search field.
        if (button == 0) {
            // Onglets
            int tab1W = 100, tab2W = 85, tabH = 18;
            int tab1X = panelX + 14;
            int tab2X = tab1X + tab1W + 6;
            int tabY = panelY + 28;

            if (mouseY >= tabY && mouseY <= tabY + tabH) {
                if (mouseX >= tab1X && mouseX <= tab1X + tab1W) {
                    // Clicking the tab already selected consumes the click without changes;
                    // switching resets the scroll to the top before refiltering.
                    if (currentTab != Tab.PENDING) {
                        currentTab = Tab.PENDING;
                        if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);
                        scrollOffset = 0;
                        applyFilter();
                    }
                    return true;
                } else if (mouseX >= tab2X && mouseX <= tab2X + tab2W) {
                    if (currentTab != Tab.ALL) {
                        currentTab = Tab.ALL;
                        if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);
                        scrollOffset = 0;
                        applyFilter();
                    }
                    return true;
                }
            }

            // Footer
            int footerY = panelY + panelH - 30;

            // Retour
            int backW = 64, backH = 20, backX = panelX + 12;
            // Back consumes the click and reopens the parent screen.
            if (mouseX >= backX && mouseX <= backX + backW && mouseY >= footerY && mouseY <= footerY + backH) {
                if (field_22787 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);
                    field_22787.method_1507(parent);
                }
                return true;
            }

            // Tracker
            int listW = 125, listH = 20;
            int listX = backX + backW + 8;
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= footerY && mouseY <= footerY + listH) {
                toggleTracker();
                return true;
            }

            // Tout donner
            int allW = 135, allH = 20;
            int allX = listX + listW + 8;
            long unrecoveredCount = allItems.stream().filter(it -> !it.isDelivered()).count();
            // Same condition as canGiveAll, so a click on the disabled button falls through
            // instead of starting a request.
            if (unrecoveredCount > 0 && !actionInProgress && mouseX >= allX && mouseX <= allX + allW && mouseY >= footerY && mouseY <= footerY + allH) {
                resolveAll();
                return true;
            }

            // Rafraîchir
            int refW = 24, refH = 20;
            int refX = panelX + panelW - refW - 12;
            if (mouseX >= refX && mouseX <= refX + refW && mouseY >= footerY && mouseY <= footerY + refH) {
                if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);
                loadData();
                return true;
            }

            // Contenu / Cartes
            if (!loading && errorMessage == null && mouseX >= contentX && mouseX <= contentX + contentW && mouseY >= contentY && mouseY <= contentY + contentH) {
                int cardH = 46;
                int cardSpacing = 6;
                int cardW = contentW - 8;

                for (int i = 0; i < filteredItems.size(); i++) {
                    BackendSync.CrateItem item = filteredItems.get(i);
                    int cardY = contentY + i * (cardH + cardSpacing) - (int) scrollOffset;

                    // Same visibility test as drawing, so only buttons of drawn cards respond.
                    if (cardY + cardH < contentY || cardY > contentY + contentH) continue;

                    int btnW = 68, btnH = 22;
                    int btnX = contentX + cardW - btnW - 8;
                    int btnY = cardY + 12;

                    if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                        // A delivered card's button still consumes the click but starts nothing.
                        if (!item.isDelivered()) {
                            resolveItem(item);
                        }
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void toggleTracker() {
        // Tracking uses every pending lot from allItems, not just the ones left by the current
        // search.
        List<BackendSync.CrateItem> pending = allItems.stream().filter(it -> !it.isDelivered()).toList();
        if (pending.isEmpty()) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§6Caisses Admin§8] §cAucun lot physique non récupéré à suivre pour ce joueur."), false);
            }
            return;
        }

        // toggle returns the new state; true means tracking has just been switched on for this
        // player and list.
        boolean nowActive = AdminCaseClaimTracker.toggle(targetPlayer, pending);
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);

            if (nowActive) {
                // The count comes from the tracker's own list, which the message describes as item
                // types rather than lots.
                int distinctCount = AdminCaseClaimTracker.getTrackedItems().size();
                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§6Caisses Admin§8] §aSuivi de liste §2ACTIVÉ §apour §e" + targetPlayer + " §a(" + distinctCount + " type(s) d'item(s) à récupérer) ! Les coffres surlignent en §cROUGE §ales items manquants."), false);
            } else {
                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§6Caisses Admin§8] §7Suivi de liste §cDÉSACTIVÉ§7."), false);
            }
        }
    }

    private void resolveItem(BackendSync.CrateItem item) {
        // Returns early for null or delivered lots or while another request runs, so a double
        // click sends one request.
        if (item == null || item.isDelivered() || actionInProgress) return;
        actionInProgress = true;

        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);
        }

        // On success the flag is cleared, a confirmation is shown and loadData reloads, which also
        // refreshes or stops the tracker for this player.
        BackendSync.resolveClaimAsync(targetPlayer, item.id,
                removedName -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            actionInProgress = false;
                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_5783(class_3417.field_14627, 1f, 1.2f);
                                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§6Caisses Admin§8] §aLot §f" + removedName + " §adéclaré remis à §e" + targetPlayer + " §aavec succès !"), false);
                            }
                            loadData();
                        });
                    }
                },
                err -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            // On failure only the flag is cleared and a chat error is shown; the
                            // data is not reloaded, so the card stays pending.
                            actionInProgress = false;
                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§cCaisses Admin§8] §cErreur : " + err), false);
                            }
                        });
                    }
                }
        );
    }

    private void resolveAll() {
        long unrecoveredCount = allItems.stream().filter(it -> !it.isDelivered()).count();
        // Same guard as the footer button, repeated here so the method stays safe however it is
        // reached.
        if (unrecoveredCount == 0 || actionInProgress) return;
        actionInProgress = true;

        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1f, 1f);
        }

        BackendSync.resolveAllClaimsAsync(targetPlayer,
                count -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            actionInProgress = false;

                            // Arrêter le tracker s'il était actif pour ce joueur, puisque tout est remis !
                            if (AdminCaseClaimTracker.isTracking() && AdminCaseClaimTracker.getTargetPlayer().equalsIgnoreCase(targetPlayer)) {
                                AdminCaseClaimTracker.stopTracking();
                            }

                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_5783(class_3417.field_15195, 1f, 1f);
                                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§6Caisses Admin§8] §aTous les lots (" + count + ") de §e" + targetPlayer + " §aont été déclarés remis !"), false);
                            }
                            // The reload makes the cards and counts reflect what the backend now
                            // holds.
                            loadData();
                        });
                    }
                },
                err -> {
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            actionInProgress = false;
                            if (field_22787.field_1724 != null) {
                                field_22787.field_1724.method_7353(class_2561.method_43470("§8[§cCaisses Admin§8] §cÉchec : " + err), false);
                            }
                        });
                    }
                }
        );
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double maxScroll = getMaxScroll();
        if (maxScroll > 0) {
            // Each wheel step moves 22 px, positive vertical amounts scrolling toward the top;
            // from 100, an amount of -1 gives 122 before clamping.
            scrollOffset -= verticalAmount * 22;
            clampScroll();
            return true;
        }
        // With nothing to scroll the event passes to the parent handler.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen instead of leaving the admin with no screen.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    // ── Outils & couleurs ────────────────────────────────────────────────────

    private static String getTierColorCode(String tier) {
        // Matching is by substring in lower case, accented or not, checked in the order legendary,
        // epic, rare, common, so a tier containing both "legend" and "rare" gets the legendary
        // color; anything else is white.
        if (tier == null) return "§f";
        String t = tier.toLowerCase(Locale.ROOT);
        if (t.contains("légend") || t.contains("legend")) return "§6";
        if (t.contains("épiq") || t.contains("epic")) return "§d";
        if (t.contains("rare")) return "§a";
        if (t.contains("commun") || t.contains("common")) return "§7";
        return "§f";
    }

    private static String formatCrateName(String crateId) {
        // Known crate ids get fixed labels compared without case; others drop a lower-case
        // "crate_" prefix and capitalise the first letter, so "crate_shiny" becomes "Caisse Shiny"
        // and a bare "crate_" falls back to "Caisse".
        if (crateId == null || crateId.isBlank()) return "Caisse";
        if (crateId.equalsIgnoreCase("crate_pokevent")) return "Caisse PokEvent";
        if (crateId.equalsIgnoreCase("crate_starter"))  return "Caisse Starter";
        if (crateId.equalsIgnoreCase("crate_trainer"))  return "Caisse Dresseur";
        if (crateId.equalsIgnoreCase("crate_astral"))   return "Caisse Astrale";
        if (crateId.equalsIgnoreCase("crate_music"))    return "Caisse Musique";
        String s = crateId;
        if (s.startsWith("crate_")) s = s.substring(6);
        if (s.isEmpty()) return "Caisse";
        return "Caisse " + Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static String formatObtainedDate(String raw) {
        // Null or blank input gives the unknown-date label; otherwise the T separator becomes a
        // space, everything from the first dot is dropped and a trailing Z is removed.
        if (raw == null || raw.isBlank()) return "Date inconnue";
        String s = raw.replace("T", " ");
        if (s.contains(".")) s = s.substring(0, s.indexOf("."));
        if (s.endsWith("Z")) s = s.substring(0, s.length()-1);
        return s;
    }

    /**
     * A lot counts quantity units, at least 1, multiplied by its item stack size when that exceeds
     * 1; quantity 3 with a stack of 16 gives 48, and a failing or empty stack lookup leaves just
     * the quantity.
     */
    public static int getLotUnitQuantity(BackendSync.CrateItem item) {
        if (item == null) return 1;
        int qty = item.quantity > 0 ? item.quantity : 1;
        try {
            class_1799 stack = PokeventCrateScreen.getItemStack(item.item_id, item.nbt);
            if (stack != null && !stack.method_7960() && stack.method_7947() > 1) {
                qty *= stack.method_7947();
            }
        } catch (Exception ignored) {}
        return qty;
    }

    public static int getTotalUnrecoveredItemCount(List<BackendSync.CrateItem> items) {
        // A null list gives 0; null and delivered entries are skipped, and each remaining lot adds
        // its full unit count.
        if (items == null) return 0;
        int total = 0;
        for (BackendSync.CrateItem it : items) {
            if (it != null && !it.isDelivered()) {
                total += getLotUnitQuantity(it);
            }
        }
        return total;
    }

    /**
     * Returns 0 without a client, player or target; otherwise a TrackedItem with count 1 is built
     * from the lot so matching uses the tracker's own rule, and the template stays null if the
     * stack lookup throws.
     */
    public static int countInAdminInventory(class_310 mc, BackendSync.CrateItem target) {
        if (mc == null || mc.field_1724 == null || target == null) return 0;
        int count = 0;
        class_1799 template = null;
        try {
            template = PokeventCrateScreen.getItemStack(target.item_id, target.nbt);
        } catch (Exception ignored) {}

        AdminCaseClaimTracker.TrackedItem dummy = new AdminCaseClaimTracker.TrackedItem(target.name, target.item_id, target.nbt, template, 1);

        class_1661 inv = mc.field_1724.method_31548();
        // Every slot the inventory reports is checked and matching stacks add their full counts.
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            if (!s.method_7960() && AdminCaseClaimTracker.matches(s, dummy)) {
                count += s.method_7947();
            }
        }
        // Objet tenu par le curseur
        if (mc.field_1724.field_7512 != null) {
            class_1799 cursor = mc.field_1724.field_7512.method_34255();
            if (cursor != null && !cursor.method_7960() && AdminCaseClaimTracker.matches(cursor, dummy)) {
                count += cursor.method_7947();
            }
        }
        return count;
    }
}
