/*
 * Admin screen that fetches players' crate reward lots from BackendSync and shows them as a
 * scrollable list of player cards, either only players with undelivered lots or every loaded
 * player. Init lays out the panel and search field, then calls loadData, whose callbacks parse the
 * JSON payload into PendingPlayerEntry and PendingItemEntry objects in allPlayers. applyFilter
 * then builds filteredPlayers from the current tab and search text, sorts it and clamps the scroll
 * offset. Rendering and click handling each recompute the same geometry from the panel and content
 * fields and fixed card sizes, so what is drawn matches what can be clicked. A card's View button
 * opens AdminPlayerCasesScreen for that player, and closing returns to the parent screen.
 */
package net.velneza.client.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8685;

/**
 * Écran admin listant les joueurs ayant des lots de caisses en attente de remise.
 */
public class AdminPendingCasesScreen extends class_437 {

    /**
     * PENDING keeps only players with at least one undelivered lot and ALL keeps every loaded
     * player; the tab also picks the sort order and the tab handed to the detail screen.
     */
    public enum Tab { PENDING, ALL }

    /**
     * One player's lots; every count below walks the items list on each call with nothing cached,
     * and render calls several of them per card per frame.
     */
    public static class PendingPlayerEntry {
        public final String uuid;
        public final String username;
        public final List<PendingItemEntry> items = new ArrayList<>();

        public PendingPlayerEntry(String uuid, String username) {
            this.uuid = uuid;
            this.username = username;
        }

        /**
         * Counts items flagged as requested, one per item no matter how many times it was
         * requested.
         */
        public int getRequestedCount() {
            int count = 0;
            for (PendingItemEntry it : items) if (it.requested) count++;
            return count;
        }

        /**
         * Sums requestCount over every item, delivered ones included; counts 3, 0 and 2 give 5,
         * which is the heavy term of the sort score.
         */
        public int getTotalRequestCount() {
            int count = 0;
            for (PendingItemEntry it : items) count += it.requestCount;
            return count;
        }

        /**
         * A result of zero is what drops the player from the PENDING tab and from the
         * pending-player count in the tab label.
         */
        public int getPendingCount() {
            int count = 0;
            for (PendingItemEntry it : items) if (!it.delivered) count++;
            return count;
        }

        public int getDeliveredCount() {
            int count = 0;
            for (PendingItemEntry it : items) if (it.delivered) count++;
            return count;
        }

        /**
         * Builds a new list of the undelivered items in their original order; used for the lot
         * summary on the PENDING tab.
         */
        public java.util.List<PendingItemEntry> getPendingItems() {
            java.util.List<PendingItemEntry> list = new ArrayList<>();
            for (PendingItemEntry it : items) {
                if (!it.delivered) list.add(it);
            }
            return list;
        }
    }

    /**
     * One lot as parsed from the payload; fields missing from the JSON get the defaults chosen in
     * loadData.
     */
    public static class PendingItemEntry {
        public final int id;
        public final String name;
        public final String crate;
        public final String tier;
        public final boolean requested;
        public final int requestCount;
        public final int ageHours;
        public final boolean delivered;

        public PendingItemEntry(int id, String name, String crate, String tier, boolean requested, int requestCount, int ageHours, boolean delivered) {
            this.id = id;
            this.name = name;
            this.crate = crate;
            this.tier = tier;
            this.requested = requested;
            this.requestCount = requestCount;
            this.ageHours = ageHours;
            this.delivered = delivered;
        }
    }

    /**
     * Screen shown again when this one is closed through the close button or method_25419.
     */
    private final class_437 parent;
    /**
     * allPlayers holds every player from the latest response and is cleared on each successful
     * reply; filteredPlayers is derived from it by applyFilter and is the only list drawn and
     * hit-tested.
     */
    private final List<PendingPlayerEntry> allPlayers = new ArrayList<>();
    private final List<PendingPlayerEntry> filteredPlayers = new ArrayList<>();

    /**
     * Changed only by tab clicks, which also reset the scroll to the top.
     */
    private Tab currentTab = Tab.PENDING;
    /**
     * Starts true so the list is hidden and card clicks are ignored until a response or error
     * arrives.
     */
    private boolean loading = true;
    /**
     * When non-null, the body shows this text instead of the list and card clicks are ignored.
     */
    private String errorMessage = null;

    /**
     * Read from the payload's total_items and requested_items, 0 when absent.
     */
    private int totalItemsCount = 0;
    private int requestedItemsCount = 0;

    private class_342 searchField;
    /**
     * Vertical pixel offset of the list, kept between 0 and getMaxScroll() by clampScroll.
     */
    private double scrollOffset = 0;

    /**
     * Set in method_25426 and reused by render, click and scroll code.
     */
    private int panelX, panelY, panelW, panelH;
    private int contentX, contentY, contentW, contentH;

    public AdminPendingCasesScreen(class_437 parent) {
        super(class_2561.method_43470("Lots en attente — Caisses"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // With an 854x480 screen: panelW = min(520, 830) = 520, panelX = 167, panelH = min(360,
        // 456) = 360, panelY = 60; smaller screens keep a 12 px margin on each side.
        panelW = Math.min(520, this.field_22789 - 24);
        panelH = Math.min(360, this.field_22790 - 24);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        contentX = panelX + 12;
        contentY = panelY + 52; // Sous les onglets
        contentW = panelW - 24;
        // With panelH 360 this gives 272 px of list height, stopping above the footer buttons
        // drawn at panelY + panelH - 30.
        contentH = panelH - 88; // Jusqu'au-dessus des boutons en bas

        // Barre de recherche
        int searchW = 120;
        int searchH = 18;
        // Placed at the panel's top right, 12 px inside its edge; registering it through
        // method_37063 lets it take input and be drawn by super.method_25394.
        searchField = new class_342(this.field_22793, panelX + panelW - searchW - 12, panelY + 11, searchW, searchH, class_2561.method_43470("Recherche joueur"));
        searchField.method_47404(class_2561.method_43470("§8Rechercher joueur..."));
        // Each keystroke rebuilds filteredPlayers locally; no new backend request is made.
        searchField.method_1863(text -> applyFilter());
        this.method_37063(searchField);

        // Runs on every call to method_25426, so each re-initialisation of the screen fetches the
        // data again.
        loadData();
    }

    /**
     * Shows the loading state and starts an asynchronous fetch; both callbacks reach the screen
     * only through field_22787, so with no client the reply is dropped and loading stays true.
     */
    private void loadData() {
        this.loading = true;
        this.errorMessage = null;

        net.velneza.network.BackendSync.fetchPendingClaimsAsync(
                "", 
                true, 
                payload -> {
                    if (field_22787 != null) {
                        // execute moves the update onto the client thread, so allPlayers and
                        // filteredPlayers are not changed while render iterates them.
                        field_22787.execute(() -> {
                            this.loading = false;
                            // Clearing first makes a refresh replace the list instead of appending
                            // to it; if parsing throws midway, players parsed before the error
                            // stay in the list.
                            allPlayers.clear();

                            try {
                                this.totalItemsCount = payload.has("total_items") ? payload.get("total_items").getAsInt() : 0;
                                this.requestedItemsCount = payload.has("requested_items") ? payload.get("requested_items").getAsInt() : 0;

                                // A missing or non-array "players" field is treated as an empty
                                // list rather than an error.
                                com.google.gson.JsonArray playersArr = payload.has("players") && payload.get("players").isJsonArray()
                                        ? payload.getAsJsonArray("players") : new com.google.gson.JsonArray();

                                for (com.google.gson.JsonElement pel : playersArr) {
                                    // Elements that are not JSON objects are skipped without
                                    // setting an error.
                                    if (!pel.isJsonObject()) continue;
                                    com.google.gson.JsonObject p = pel.getAsJsonObject();
                                    String uuid = p.has("uuid") ? p.get("uuid").getAsString() : "";
                                    // The username drives search, sorting, the head lookup and the
                                    // detail screen, so a missing one shows as "?".
                                    String username = p.has("username") ? p.get("username").getAsString() : "?";

                                    PendingPlayerEntry entry = new PendingPlayerEntry(uuid, username);

                                    com.google.gson.JsonArray itemsArr = p.has("items") && p.get("items").isJsonArray()
                                            ? p.getAsJsonArray("items") : new com.google.gson.JsonArray();

                                    for (com.google.gson.JsonElement iel : itemsArr) {
                                        if (!iel.isJsonObject()) continue;
                                        com.google.gson.JsonObject it = iel.getAsJsonObject();
                                        // Missing fields fall back to id 0, name "Lot", empty
                                        // crate, tier "Commun", not requested, 0 requests and 0
                                        // hours.
                                        int id = it.has("id") ? it.get("id").getAsInt() : 0;
                                        String name = it.has("name") ? it.get("name").getAsString() : "Lot";
                                        String crate = it.has("crate") ? it.get("crate").getAsString() : "";
                                        String tier = it.has("tier") ? it.get("tier").getAsString() : "Commun";
                                        boolean requested = it.has("requested") && it.get("requested").getAsBoolean();
                                        int reqCount = it.has("request_count") ? it.get("request_count").getAsInt() : 0;
                                        int ageHours = it.has("age_hours") ? it.get("age_hours").getAsInt() : 0;
                                        // An item counts as delivered when its flag is true or,
                                        // failing that, when delivery_status equals DELIVERED
                                        // ignoring case; delivered false with status "delivered"
                                        // gives true.
                                        boolean delivered = it.has("delivered") ? it.get("delivered").getAsBoolean() : false;
                                        if (!delivered && it.has("delivery_status")) {
                                            delivered = "DELIVERED".equalsIgnoreCase(it.get("delivery_status").getAsString());
                                        }

                                        entry.items.add(new PendingItemEntry(id, name, crate, tier, requested, reqCount, ageHours, delivered));
                                    }

                                    allPlayers.add(entry);
                                }
                            } catch (Exception e) {
                                // The exception message is then drawn in red in place of the list.
                                this.errorMessage = e.getMessage();
                            }

                            // Runs on success and on failure so that filteredPlayers matches the
                            // new allPlayers and the scroll is clamped to the new length.
                            applyFilter();
                        });
                    }
                },
                err -> {
                    // Same hop to the client thread; allPlayers is left as it was, but the list
                    // stays hidden while errorMessage is set.
                    if (field_22787 != null) {
                        field_22787.execute(() -> {
                            this.loading = false;
                            this.errorMessage = err;
                            applyFilter();
                        });
                    }
                }
        );
    }

    /**
     * The search matches any substring of the username, both sides lower-cased with Locale.ROOT
     * and the query trimmed, so an empty or blank query keeps everyone.
     */
    private void applyFilter() {
        String query = searchField != null ? searchField.method_1882().trim().toLowerCase(Locale.ROOT) : "";
        filteredPlayers.clear();

        for (PendingPlayerEntry p : allPlayers) {
            // This also drops players whose item list is empty, since their pending count is 0.
            if (currentTab == Tab.PENDING && p.getPendingCount() == 0) {
                continue; // Filtre strict : aucun lot à réclamer => on ignore en mode "En attente"
            }
            if (!query.isEmpty() && !p.username.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            filteredPlayers.add(p);
        }

        // On PENDING the order is score descending (total requests x 10 + requested items), then
        // more pending lots, more items, then name A to Z ignoring case. A player with two
        // requested items of counts 3 and 1 scores 42; one with a single item requested 5 times
        // scores 51 and is listed first.
        filteredPlayers.sort((a, b) -> {
            if (currentTab == Tab.PENDING) {
                int scoreA = a.getTotalRequestCount() * 10 + a.getRequestedCount();
                int scoreB = b.getTotalRequestCount() * 10 + b.getRequestedCount();
                if (scoreB != scoreA) return Integer.compare(scoreB, scoreA);
                int pendingA = a.getPendingCount();
                int pendingB = b.getPendingCount();
                if (pendingB != pendingA) return Integer.compare(pendingB, pendingA);
                if (b.items.size() != a.items.size()) return Integer.compare(b.items.size(), a.items.size());
                return a.username.compareToIgnoreCase(b.username);
            } else {
                if (b.items.size() != a.items.size()) return Integer.compare(b.items.size(), a.items.size());
                int scoreA = a.getTotalRequestCount() * 10 + a.getRequestedCount();
                int scoreB = b.getTotalRequestCount() * 10 + b.getRequestedCount();
                if (scoreB != scoreA) return Integer.compare(scoreB, scoreA);
                return a.username.compareToIgnoreCase(b.username);
            }
        });

        // The filtered list may now be shorter, so the old offset could point past its end.
        clampScroll();
    }

    private void clampScroll() {
        double maxScroll = getMaxScroll();
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    /**
     * Each card takes 46 + 6 = 52 px; 10 players need 520 px, so with contentH 272 the list can
     * scroll 248 px, and a list that fits gives 0. These sizes must match the ones in render and
     * click handling.
     */
    private double getMaxScroll() {
        int cardH = 46;
        int cardSpacing = 6;
        int totalContentHeight = filteredPlayers.size() * (cardH + cardSpacing);
        return Math.max(0, totalContentHeight - contentH);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // 1. Fond sombre semi-transparent
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xBD090D16);

        // 2. Panneau principal pro
        ModernRenderer.drawRoundedRectWithBorder(context, panelX, panelY, panelW, panelH, 8, 0xF20F172A, 0xFF334155, 1);

        // 3. Ligne lumineuse ambrée en haut
        context.method_25294(panelX + 2, panelY + 1, panelX + panelW - 2, panelY + 3, 0xFFFFB000);

        // 4. Titre
        context.method_51439(this.field_22793, class_2561.method_43470("§6§lCAISSES §7— Lots en attente de remise"), panelX + 14, panelY + 12, 0xFFFFFFFF, true);

        // 5. Onglets (En attente / Tous)
        long pendingPlayersCount = allPlayers.stream().filter(p -> p.getPendingCount() > 0).count();
        long totalPendingLots = allPlayers.stream().mapToInt(PendingPlayerEntry::getPendingCount).sum();
        long totalAllLots = allPlayers.stream().mapToInt(p -> p.items.size()).sum();
        long allPlayersCount = allPlayers.size();

        // This tab geometry is repeated in method_25402 and must stay identical there for clicks
        // to hit the drawn tabs.
        int tab1W = 100, tab2W = 85, tabH = 18;
        int tab1X = panelX + 14;
        int tab2X = tab1X + tab1W + 6;
        int tabY = panelY + 28;

        boolean tab1Hover = mouseX >= tab1X && mouseX <= tab1X + tab1W && mouseY >= tabY && mouseY <= tabY + tabH;
        boolean tab2Hover = mouseX >= tab2X && mouseX <= tab2X + tab2W && mouseY >= tabY && mouseY <= tabY + tabH;

        boolean isTab1 = currentTab == Tab.PENDING;
        int tab1Bg = isTab1 ? 0xFFD97706 : (tab1Hover ? 0xFF334155 : 0xFF1E293B);
        int tab1Border = isTab1 ? 0xFFF59E0B : 0xFF475569;
        ModernRenderer.drawRoundedRectWithBorder(context, tab1X, tabY, tab1W, tabH, 4, tab1Bg, tab1Border, 1);
        String tab1Text = (isTab1 ? "§f§l⏳ En attente (" : "§7⏳ En attente (") + pendingPlayersCount + ")";
        context.method_25300(this.field_22793, tab1Text, tab1X + tab1W / 2, tabY + 5, 0xFFFFFFFF);

        boolean isTab2 = currentTab == Tab.ALL;
        int tab2Bg = isTab2 ? 0xFF2563EB : (tab2Hover ? 0xFF334155 : 0xFF1E293B);
        int tab2Border = isTab2 ? 0xFF60A5FA : 0xFF475569;
        ModernRenderer.drawRoundedRectWithBorder(context, tab2X, tabY, tab2W, tabH, 4, tab2Bg, tab2Border, 1);
        String tab2Text = (isTab2 ? "§f§l📦 Tous (" : "§7📦 Tous (") + allPlayersCount + ")";
        context.method_25300(this.field_22793, tab2Text, tab2X + tab2W / 2, tabY + 5, 0xFFFFFFFF);

        // Petite stat à droite des onglets
        String stats;
        if (isTab1) {
            long requestedCount = allPlayers.stream().mapToInt(PendingPlayerEntry::getRequestedCount).sum();
            // The red requested hint is appended only when at least one item across all players is
            // flagged as requested.
            stats = "§7" + pendingPlayersCount + " joueur(s) · §f" + totalPendingLots + " lot(s) en attente" + (requestedCount > 0 ? " §8(§c" + requestedCount + " demandé(s)§8)" : "");
        } else {
            stats = "§7" + allPlayersCount + " joueur(s) · §f" + totalAllLots + " lot(s) au total";
        }
        context.method_51439(this.field_22793, class_2561.method_43470(stats), tab2X + tab2W + 10, tabY + 5, 0xFF94A3B8, false);

        // 6. Liste des joueurs de la page
        if (loading) {
            // The body shows the first state that applies: loading, then error, then an empty
            // message, then the list.
            context.method_25300(this.field_22793, "§eChargement des lots en attente...", panelX + panelW / 2, contentY + contentH / 2 - 4, 0xFFE2E8F0);
        } else if (errorMessage != null) {
            context.method_25300(this.field_22793, "§cErreur : " + errorMessage, panelX + panelW / 2, contentY + contentH / 2 - 4, 0xFFEF4444);
        } else if (filteredPlayers.isEmpty()) {
            String emptyMsg;
            if (currentTab == Tab.PENDING) {
                // Tells apart "no data at all" from "the search text excludes everyone".
                emptyMsg = (pendingPlayersCount == 0) ? "§aAucun lot en attente de remise pour le moment !" : "§7Aucun joueur correspondant à la recherche.";
            } else {
                emptyMsg = (allPlayersCount == 0) ? "§7Aucun historique de lot disponible." : "§7Aucun joueur correspondant à la recherche.";
            }
            context.method_25300(this.field_22793, emptyMsg, panelX + panelW / 2, contentY + contentH / 2 - 10, 0xFF38BDF8);
            if (currentTab == Tab.PENDING && pendingPlayersCount == 0) {
                context.method_25300(this.field_22793, "§8Toutes les récompenses physiques ont été distribuées.", panelX + panelW / 2, contentY + contentH / 2 + 4, 0xFF64748B);
            }
        } else {
            // Liste scrollable
            context.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);

            int cardH = 46;
            int cardSpacing = 6;
            // Cards stop 8 px short of the content edge to leave room for the 4 px scrollbar.
            int cardW = contentW - 8; // Laisse la place pour la scrollbar verticale

            for (int i = 0; i < filteredPlayers.size(); i++) {
                PendingPlayerEntry player = filteredPlayers.get(i);
                // With i = 3 and scrollOffset 100 the card top is contentY + 3 x 52 - 100 =
                // contentY + 56.
                int cardY = contentY + i * (cardH + cardSpacing) - (int) scrollOffset;

                // Clipping optimisé
                if (cardY + cardH < contentY || cardY > contentY + contentH) continue;

                int reqCount = player.getRequestedCount();
                int totalReqs = player.getTotalRequestCount();
                boolean hasRequests = reqCount > 0;
                int pendingCount = player.getPendingCount();
                // PENDING shows how many lots are still undelivered, ALL shows every lot.
                int displayCount = (currentTab == Tab.PENDING) ? pendingCount : player.items.size();

                // Fond de la carte de joueur
                int cardBg = hasRequests ? 0xEE1E293B : 0xEE182234;
                // An amber border marks players with at least one requested item.
                int cardBorder = hasRequests ? 0xFFF59E0B : 0xFF334155;
                ModernRenderer.drawRoundedRectWithBorder(context, contentX, cardY, cardW, cardH, 6, cardBg, cardBorder, 1);

                // Tête du joueur (32x32)
                int headSize = 32;
                int headX = contentX + 7;
                int headY = cardY + 7;
                drawPlayerHead(context, player.username, headX, headY, headSize);

                // Infos du joueur
                int textX = headX + headSize + 8;
                // The plural "s" is added only above 1, so a count of 0 reads "0 lot".
                String nameLine = "§e§l" + player.username + " §7— §f" + displayCount + " lot" + (displayCount > 1 ? "s" : "");
                if (currentTab == Tab.PENDING) {
                    if (hasRequests) {
                        nameLine += " §c§l(" + reqCount + " demandé" + (reqCount > 1 ? "s" : "");
                        // Two requested items with counts 3 and 1 give "(2 demandés · 4
                        // relances)"; with counts of 1 each only "(2 demandés)" appears.
                        if (totalReqs > reqCount) nameLine += " · " + totalReqs + " relances";
                        nameLine += ")";
                    }
                } else {
                    int delCount = player.getDeliveredCount();
                    nameLine += " §8(§a" + delCount + " remis§8, §e" + pendingCount + " en attente§8)";
                }
                context.method_51439(this.field_22793, class_2561.method_43470(nameLine), textX, cardY + 6, 0xFFFFFFFF, true);

                // Sous-titre de description des items
                java.util.List<PendingItemEntry> itemsToSummarize = (currentTab == Tab.PENDING) ? player.getPendingItems() : player.items;
                // 190 px is the width budget for the lot summary on this line.
                String itemsPreview = summarizeItems(itemsToSummarize, 190);
                context.method_51439(this.field_22793, class_2561.method_43470("§7Lots: " + itemsPreview), textX, cardY + 20, 0xFFCBD5E1, false);

                // Petite aide/description en dessous
                context.method_51439(this.field_22793, class_2561.method_43470("§8Cliquez sur Voir pour gérer les lots"), textX, cardY + 32, 0xFF64748B, false);

                // Bouton "Voir le détail"
                int btnW = 58;
                int btnH = 22;
                // The button sits 8 px inside the card's right edge; method_25402 rebuilds the
                // same rectangle to detect clicks.
                int btnX = contentX + cardW - btnW - 8;
                int btnY = cardY + 12;
                boolean btnHover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
                int btnBg = btnHover ? 0xFF2563EB : 0xFF1D4ED8;
                ModernRenderer.drawRoundedRectWithBorder(context, btnX, btnY, btnW, btnH, 4, btnBg, 0xFF60A5FA, 1);
                context.method_25300(this.field_22793, "§f👁 Voir", btnX + btnW / 2, btnY + 6, 0xFFFFFFFF);
            }

            context.method_44380();

            // Scrollbar
            double maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                int barX = contentX + contentW - 4;
                int barY = contentY;
                int barW = 4;
                int barH = contentH;

                ModernRenderer.drawRoundedRect(context, barX, barY, barW, barH, 2, 0x33FFFFFF);
                // With 10 cards (520 px) and contentH 272 the ratio is about 0.52, giving a 142 px
                // thumb; the thumb never drops below 16 px.
                double thumbRatio = (double) contentH / (filteredPlayers.size() * (cardH + cardSpacing));
                int thumbH = Math.max(16, (int) (barH * thumbRatio));
                // The thumb moves over the free track in proportion to scroll: at scrollOffset 124
                // of 248 it sits (272 - 142) x 0.5 = 65 px down.
                int thumbY = barY + (int) ((barH - thumbH) * (scrollOffset / maxScroll));

                ModernRenderer.drawRoundedRect(context, barX, thumbY, barW, thumbH, 2, 0x88CBD5E1);
            }
        }

        // 7. Boutons du bas (Fermer / Actualiser)
        int footerY = panelY + panelH - 30;

        int closeW = 72, closeH = 20;
        int closeX = panelX + 12;
        boolean closeHover = mouseX >= closeX && mouseX <= closeX + closeW && mouseY >= footerY && mouseY <= footerY + closeH;
        ModernRenderer.drawRoundedRectWithBorder(context, closeX, footerY, closeW, closeH, 4, closeHover ? 0xFF334155 : 0xFF1E293B, 0xFF475569, 1);
        context.method_25300(this.field_22793, "§f✕ Fermer", closeX + closeW / 2, footerY + 5, 0xFFFFFFFF);

        int refW = 90, refH = 20;
        int refX = panelX + panelW - refW - 12;
        boolean refHover = mouseX >= refX && mouseX <= refX + refW && mouseY >= footerY && mouseY <= footerY + refH;
        ModernRenderer.drawRoundedRectWithBorder(context, refX, footerY, refW, refH, 4, refHover ? 0xFF334155 : 0xFF1E293B, 0xFF475569, 1);
        context.method_25300(this.field_22793, "§e⟳ Actualiser", refX + refW / 2, footerY + 5, 0xFFFFFFFF);

        // Drawn last so the registered search field appears on top of the panel.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The dimmed background is already drawn at the start of method_25394, under the panel.
    }

    /**
     * Dessine la tête du joueur à partir de son skin, ou son initiale s'il n'est pas dans la liste des joueurs.
     */
    private void drawPlayerHead(class_332 context, String username, int x, int y, int size) {
        // Finds the skin by looking the username up in the network handler's player list, so only
        // players currently in that list get a face.
        if (field_22787 != null) {
            try {
                class_634 networkHandler = field_22787.method_1562();
                if (networkHandler != null) {
                    class_640 playerEntry = networkHandler.method_2874(username);
                    if (playerEntry != null) {
                        class_8685 skin = playerEntry.method_52810();
                        class_2960 tex = skin.comp_1626();

                        // 1. Dessiner le visage de base (8, 8)
                        context.method_25293(
                                tex,
                                x, y,
                                size, size,
                                8.0f, 8.0f,
                                8, 8, 64, 64
                        );

                        // 2. Dessiner la couche externe (casquette, barbe, etc.)
                        context.method_25293(
                                tex,
                                x, y,
                                size, size,
                                40.0f, 8.0f,
                                8, 8, 64, 64
                        );
                        // Returning here skips the initial fallback once a skin has been drawn.
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Fallback : Initiale en couleur dorée
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, size, size, 4, 0xFF1E293B, 0xFF475569, 1);
        // Uses the first character in upper case, or "?" for an empty name.
        String initial = username.isEmpty() ? "?" : username.substring(0, 1).toUpperCase(Locale.ROOT);
        context.method_25300(this.field_22793, "§e" + initial, x + size / 2, y + (size - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Groups lots by trimmed name in first-seen order, with null or blank names counted as "Lot
     * Inconnu", then joins them until the pixel budget runs out.
     */
    private String summarizeItems(java.util.List<PendingItemEntry> items, int maxPixelWidth) {
        if (items.isEmpty()) return "§8Aucun";
        java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        for (PendingItemEntry it : items) {
            String name = (it == null || it.name == null || it.name.isBlank()) ? "Lot Inconnu" : it.name.trim();
            counts.put(name, counts.getOrDefault(name, 0) + 1);
        }

        StringBuilder sb = new StringBuilder();
        int idx = 0;
        int totalDistinct = counts.size();
        for (java.util.Map.Entry<String, Integer> entry : counts.entrySet()) {
            // A name seen twice becomes "Clé §7(x2)§f"; a single one stays as the bare name.
            String label = entry.getKey() + (entry.getValue() > 1 ? " §7(x" + entry.getValue() + ")§f" : "");
            String part = (idx > 0 ? "§7, §f" : "§f") + label;

            // S'assurer que l'on ne dépasse pas la longueur maximale autorisée sur l'écran
            if (this.field_22793.method_1727(sb.toString() + part) > maxPixelWidth) {
                // Counts the current entry and all after it: with 5 distinct names and overflow at
                // idx 2, the text ends with "(+3)".
                int remaining = totalDistinct - idx;
                sb.append(" §8(+").append(remaining).append(")");
                break;
            }
            sb.append(part);
            idx++;
        }
        return sb.toString();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Clic sur les onglets ("En attente" / "Tous")
            int tab1W = 100, tab2W = 85, tabH = 18;
            int tab1X = panelX + 14;
            int tab2X = tab1X + tab1W + 6;
            int tabY = panelY + 28;

            if (mouseY >= tabY && mouseY <= tabY + tabH) {
                if (mouseX >= tab1X && mouseX <= tab1X + tab1W) {
                    // Clicking the tab that is already active consumes the click without resetting
                    // the scroll or filtering again.
                    if (currentTab != Tab.PENDING) {
                        currentTab = Tab.PENDING;
                        if (field_22787 != null && field_22787.field_1724 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                        }
                        // The other tab has a different list and order, so scrolling restarts at
                        // the top.
                        scrollOffset = 0;
                        applyFilter();
                    }
                    return true;
                }
                if (mouseX >= tab2X && mouseX <= tab2X + tab2W) {
                    if (currentTab != Tab.ALL) {
                        currentTab = Tab.ALL;
                        if (field_22787 != null && field_22787.field_1724 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                        }
                        scrollOffset = 0;
                        applyFilter();
                    }
                    return true;
                }
            }

            // Cliquer Fermer
            int footerY = panelY + panelH - 30;
            int closeW = 72, closeH = 20;
            int closeX = panelX + 12;
            // The same rectangle drawn as Fermer; it returns to the parent screen.
            if (mouseX >= closeX && mouseX <= closeX + closeW && mouseY >= footerY && mouseY <= footerY + closeH) {
                if (field_22787 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                    field_22787.method_1507(parent);
                }
                return true;
            }

            // Cliquer Actualiser
            int refW = 90, refH = 20;
            int refX = panelX + panelW - refW - 12;
            if (mouseX >= refX && mouseX <= refX + refW && mouseY >= footerY && mouseY <= footerY + refH) {
                if (field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                }
                // The scroll offset is kept on refresh, and applyFilter clamps it once the new
                // data arrives.
                loadData();
                return true;
            }

            // Cliquer sur le bouton "Voir le détail"
            if (!loading && errorMessage == null && mouseX >= contentX && mouseX <= contentX + contentW && mouseY >= contentY && mouseY <= contentY + contentH) {
                int cardH = 46;
                int cardSpacing = 6;
                int cardW = contentW - 8;

                for (int i = 0; i < filteredPlayers.size(); i++) {
                    PendingPlayerEntry player = filteredPlayers.get(i);
                    int cardY = contentY + i * (cardH + cardSpacing) - (int) scrollOffset;

                    if (cardY + cardH < contentY || cardY > contentY + contentH) continue;

                    int btnW = 58, btnH = 22;
                    int btnX = contentX + cardW - btnW - 8;
                    int btnY = cardY + 12;

                    if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                        if (field_22787 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                            // Opens the detail screen on the tab matching this one, with this
                            // screen as its parent so closing it comes back here.
                            AdminPlayerCasesScreen.Tab targetTab = (currentTab == Tab.PENDING) ? AdminPlayerCasesScreen.Tab.PENDING : AdminPlayerCasesScreen.Tab.ALL;
                            field_22787.method_1507(new AdminPlayerCasesScreen(this, player.username, targetTab));
                        }
                        return true;
                    }
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double maxScroll = getMaxScroll();
        if (maxScroll > 0) {
            scrollOffset -= verticalAmount * 22;
            clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }
}
