package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Community hub screen. Tab data is loaded asynchronously, and every result is applied on the
 * client thread through field_22787.execute.
 */
public class CommunityHubScreen extends class_437 {
    private final CommunityShopPanel shopPanel = new CommunityShopPanel();

    private boolean showingDonateModal = false;
    private class_342 donateAmountField;
    private boolean donationPending = false;
    // Cle et montant verrouilles pour relancer le meme don si la reponse est perdue.
    // Une nouvelle saisie cree donc une nouvelle intention de paiement.
    private String donationRequestKey = "";
    private double donationRequestAmountLwc = Double.NaN;
    private int activeTab = 0;

    private final CommunityManager manager = CommunityManager.get();

    private List<CommunityData> browsedCommunities = new ArrayList<>();
    private List<CommunityData> leaderboard = new ArrayList<>();
    private java.util.List<net.velneza.community.model.CommunityExpertise> communityExpertise = new java.util.ArrayList<>();
    private String expertiseCommunityId = "";
    private JsonArray communityQuests = new JsonArray();
    private JsonObject communityProgression = new JsonObject();
    private JsonArray applications = new JsonArray();
    private JsonArray marketListings = new JsonArray();
    private JsonArray marketOrders = new JsonArray();
    private JsonArray auditEntries = new JsonArray();

    private boolean loading = false;
    private long dataRequestRevision = 0L;

    // Dernieres valeurs confirmees par le serveur.
    private double lastKnownLwcTreasury = 0.0;
    private double lastKnownLwrcTreasury = 0.0;

    private void executeDonation() {
        if (donationPending) return;
        try {
            // Spaces are removed and the decimal comma becomes a dot, so "1 234,5" parses as
            // 1234.5.
            String raw = donateAmountField.method_1882().trim().replace(" ", "").replace(",", ".");
            double lwcToSend = Double.parseDouble(raw);
            boolean en = LanguageUtil.isEnglish();
            // parseDouble accepts "NaN" and "Infinity", so finiteness is checked as well as sign.
            if (!Double.isFinite(lwcToSend) || lwcToSend <= 0.0) {
                sendNotification(en ? "§cInvalid LWC amount." : "§cMontant LWC invalide.");
                return;
            }

            // Le don utilise le solde crypto réellement disponible.
            net.velneza.items.ItemManager im = net.velneza.items.ItemManager.get();
            double donatableLwc = im.getCryptoBalance();

            if (!Double.isFinite(lwcToSend) || lwcToSend <= 0.0) {
                sendNotification(en ? "§cInvalid converted amount." : "§cMontant converti invalide.");
                return;
            }
            // The 0.000001 margin absorbs floating-point rounding. With a balance of 2.0000004, an
            // entry of 2.000001 is still accepted.
            if (lwcToSend > donatableLwc + 0.000001) {
                sendNotification(en
                    ? "§cInsufficient real LWC balance (you have " + String.format(java.util.Locale.US, "%.4f LWC", donatableLwc) + ")"
                    : "§cSolde LWC réel insuffisant (vous avez " + String.format(java.util.Locale.US, "%.4f LWC", donatableLwc) + ")");
                return;
            }

            CommunityData activeComm = manager.getActiveCommunity();
            // With no active community nothing is sent, no notification appears and the pending
            // flag stays clear.
            if (activeComm != null) {
                // Une saisie identique reutilise la cle existante pour une tentative de reprise.
                // Une somme differente cree une intention de paiement distincte.
                if (donationRequestKey.isBlank() || Double.compare(donationRequestAmountLwc, lwcToSend) != 0) {
                    donationRequestKey = "community-donation-" + java.util.UUID.randomUUID();
                    donationRequestAmountLwc = lwcToSend;
                }
                // Set only once a request is actually sent. Both the success and failure callbacks
                // clear it, so further clicks are ignored until the server answers.
                donationPending = true;
                manager.getApi().donateToTreasury(activeComm.id, lwcToSend, field_22787.field_1724.method_5845(), donationRequestKey).thenAccept(res -> {
                    // If field_22787 is gone, the response is dropped without touching the pending
                    // flag or the key.
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        donationPending = false;
                        // La réponse du backend expose treasury.balance_lwc.
                        if (res.has("treasury") && res.get("treasury").isJsonObject()) {
                            JsonObject treasury = res.getAsJsonObject("treasury");
                            if (treasury.has("balance_lwc")) {
                                activeComm.lwcTreasuryBalance = treasury.get("balance_lwc").getAsDouble();
                            }
                        }
                        sendNotification(en ? String.format(java.util.Locale.US, "§aDonation of %.6f LWC sent successfully!", lwcToSend) : String.format(java.util.Locale.US, "§aDon de %.6f LWC effectué avec succès !", lwcToSend));
                        showingDonateModal = false;
                        donateAmountField.method_1862(false);
                        // Le backend confirmé autorise une saisie suivante à utiliser une nouvelle clé.
                        donationRequestKey = "";
                        donationRequestAmountLwc = Double.NaN;
                        // Reloading the current tab picks up the balances confirmed by the server.
                        loadTabData();
                    });
                }).exceptionally(ex -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        donationPending = false;
                        String failure = String.valueOf(ex.getMessage());
                        // Les refus métier sont déterministes : la même clé ne doit pas devenir prisonnière
                        // d'une intention que le serveur a déjà rejetée.
                        boolean insufficient = failure.contains("community_insufficient_funds") || failure.contains("community_funds_locked") || failure.contains("INSUFFICIENT_FUNDS") || failure.contains("FUNDS_LOCKED");
                        if (insufficient) {
                            donationRequestKey = "";
                            donationRequestAmountLwc = Double.NaN;
                            sendNotification(en ? "§cInsufficient available PokéCrypto balance." : "§cSolde PokéCrypto disponible insuffisant.");
                        } else {
                            // Transport interrompu : la clé reste en attente pour une reprise idempotente.
                            sendNotification(en ? "§cDonation response uncertain: retry to verify without double debit. " + failure : "§cRéponse du don incertaine : réessayez pour vérifier sans double débit. " + failure);
                        }
                    });
                    return null;
                });
            }
        } catch (NumberFormatException ex) {
            sendNotification(LanguageUtil.isEnglish() ? "§cPlease enter a valid LWC number." : "§cEntrez un nombre LWC valide.");
        }
    }

    private void loadTabData() {
        // Each call takes a new revision number and records which tab asked. Every async callback
        // below compares both against the current values and drops its result if a newer load
        // started or the tab changed, so a slow response can't overwrite a fresher page.
        long request = ++this.dataRequestRevision;
        int requestedTab = this.activeTab;
        // Les caches restaures evitent un ecran vide. Le chargement ne bloque
        // que si la page n'a encore aucune donnee.
        if ((activeTab == 0 || activeTab == 2)) {
            if (browsedCommunities.isEmpty() && manager.hasCachedCommunities()) {
                browsedCommunities = manager.getCachedCommunities();
            }
            loading = browsedCommunities.isEmpty();
        } else if (activeTab == 4) {
            if (leaderboard.isEmpty() && manager.hasCachedLeaderboard()) {
                leaderboard = manager.getCachedLeaderboard();
            }
            loading = leaderboard.isEmpty();
        } else if (activeTab == 1 || activeTab == 5 || activeTab == 7) {
            loading = manager.getActiveCommunity() == null || communityProgression.size() == 0;
        } else {
            loading = false;
        }

        // The shop tab is handled entirely by shopPanel and returns before any other fetch. An
        // empty id is passed when there is no active community.
        if (activeTab == 8) {
            CommunityData active = manager.getActiveCommunity();
            shopPanel.tick(active == null ? "" : active.id);
            shopPanel.refreshSoon();
            loading = false;
            return;
        }

        if (activeTab == 0 || activeTab == 2) {
            CommunityData active = manager.getActiveCommunity();
            if (active != null && active.id != null) {
                manager.fetchProgression(active.id).thenAccept(snap -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        CommunityData current = manager.getActiveCommunity();
                        // Also rejects the result if the active community changed while the
                        // request was in flight, so one community's treasury is never written into
                        // another.
                        if (request != dataRequestRevision || requestedTab != activeTab || current == null || !active.id.equals(current.id)) return;
                        // An empty or null snapshot is ignored, so the cached progression stays on
                        // screen.
                        if (snap != null && snap.size() > 0) {
                            communityProgression = snap;
                            communityExpertise = parseExpertises(snap);
                            expertiseCommunityId = active.id;
                            applyGeneralProgression(active, snap);

                            // Update dynamic ledger balances from progression.treasury
                            try {
                                JsonObject treasury = snap.getAsJsonObject("treasury");
                                // Here only the fields that are present are applied. The tabs
                                // 1/5/7 path instead sets a missing balance to 0.0.
                                if (treasury != null) {
                                    if (treasury.has("balance_lwc")) {
                                        double val = treasury.get("balance_lwc").getAsDouble();
                                        active.lwcTreasuryBalance = val;
                                        lastKnownLwcTreasury = val;
                                    }
                                    if (treasury.has("lwrc_balance")) {
                                        double val = treasury.get("lwrc_balance").getAsDouble();
                                        active.lwrcTreasuryBalance = val;
                                        lastKnownLwrcTreasury = val;
                                    }
                                }
                            } catch (Exception ex) {
                                warnPayload("home-treasury", ex);
                            }
                            // Runs after the balances are written, and only when a non-empty
                            // snapshot arrived.
                            active.unpackTreasury();
                        }
                    });
                });
            }
            manager.getApi().fetchCommunities("").thenAccept(res -> {
                // The cache is updated before the field_22787 check, so it is refreshed even after
                // the screen closes.
                if (res != null) manager.updateCachedCommunities(res);
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    // Only the revision is checked here. The directory feeds both tab 0 and tab 2,
                    // so a switch between them still applies it.
                    if (request != dataRequestRevision) return;
                    if (res != null) {
                        browsedCommunities = res;
                    }
                    manager.clearReadFailure("directory");
                    loading = false;
                });
            }).exceptionally(ex -> {
                manager.recordReadFailure("directory", ex);
                if (field_22787 != null) field_22787.execute(() -> { if (request == dataRequestRevision) { loading = false; } });
                return null;
            });
        } else if (activeTab == 1 || activeTab == 5 || activeTab == 7) {
            CommunityData active = manager.getActiveCommunity();
            if (active != null) {
                // Switching to another community drops the previous community's progression. The
                // cached copy is used if there is one; otherwise the page shows loading.
                if (!active.id.equals(expertiseCommunityId)) {
                    expertiseCommunityId = active.id;
                    // Restaure immédiatement la dernière progression reçue pour cette communauté.
                    JsonObject cachedProgression = manager.getCachedProgression(active.id);
                    if (cachedProgression != null && cachedProgression.size() > 0) {
                        communityProgression = cachedProgression;
                        communityExpertise = parseExpertises(communityProgression);
                        applyGeneralProgression(active, communityProgression);
                        loading = false;
                    } else {
                        communityExpertise = new java.util.ArrayList<>();
                        communityProgression = new JsonObject();
                        loading = true;
                    }
                }
                // Recharge la progression de la communauté active à chaque ouverture d'onglet.
                manager.fetchProgression(active.id).thenAccept(snap -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        // A null snapshot becomes an empty object, so the parsing below never sees
                        // null.
                        communityProgression = snap == null ? new JsonObject() : snap;
                        communityExpertise = parseExpertises(communityProgression);
                        applyGeneralProgression(active, communityProgression);
                        // Met à jour les soldes de trésorerie depuis progression.treasury
                        try {
                            JsonObject treas = communityProgression.getAsJsonObject("treasury");
                            if (treas != null) {
                                double lwc = treas.has("balance_lwc") ? treas.get("balance_lwc").getAsDouble() : 0.0;
                                double lwrc = treas.has("lwrc_balance") ? treas.get("lwrc_balance").getAsDouble() : 0.0;
                                active.lwcTreasuryBalance = lwc;
                                active.lwrcTreasuryBalance = lwrc;
                                lastKnownLwcTreasury = lwc;
                                lastKnownLwrcTreasury = lwrc;
                            }
                        } catch (Exception ex) {
                            warnPayload("active-treasury", ex);
                        }
                        active.unpackTreasury();
                        loading = false;
                    });
                }).exceptionally(ex -> {
                    // Failure only ends the loading state. The previous progression and balances
                    // stay in place.
                    if (field_22787 != null) field_22787.execute(() -> { if (request == dataRequestRevision && requestedTab == activeTab) { loading = false; } });
                    return null;
                });
                // Une lecture optionnelle du détail rafraîchit le profil public sans bloquer le chargement.
                manager.getApi().fetchCommunityDetail(active.id).thenAccept(comm -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        if (comm != null && manager.getActiveCommunity() != null && active.id.equals(manager.getActiveCommunity().id)) {
                            active.applyPublicProfile(comm);
                            manager.clearReadFailure("active-detail");
                        }
                    });
                }).exceptionally(ex -> {
                    manager.recordReadFailure("active-detail", ex);
                    return null;
                });
                manager.getApi().fetchQuests(active.id).thenAccept(q -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        communityQuests = q == null ? new JsonArray() : q;
                        manager.clearReadFailure("technology-quests");
                    });
                }).exceptionally(ex -> {
                    manager.recordReadFailure("technology-quests", ex);
                    return null;
                });
                manager.getApi().fetchLeaderboard().thenAccept(lb -> {
                    if (lb != null) manager.updateCachedLeaderboard(lb);
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        if (request != dataRequestRevision || requestedTab != activeTab) return;
                        leaderboard = lb == null ? new ArrayList<>() : lb;
                        manager.clearReadFailure("leaderboard");
                    });
                }).exceptionally(ex -> {
                    manager.recordReadFailure("leaderboard", ex);
                    return null;
                });
            } else {
                loading = false;
            }
        } else if (activeTab == 4) {
            // Shows the cached leaderboard at once. The fetch below replaces it only with a
            // non-null list.
            if (leaderboard.isEmpty() && manager.hasCachedLeaderboard()) {
                leaderboard = manager.getCachedLeaderboard();
                loading = false;
            }
            manager.getApi().fetchLeaderboard().thenAccept(list -> {
                // Le cache est mis à jour même si l'écran n'a plus de client.
                if (list != null) manager.updateCachedLeaderboard(list);
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    if (request != dataRequestRevision || requestedTab != activeTab) return;
                    if (list != null) leaderboard = list;
                    manager.clearReadFailure("leaderboard");
                    loading = false;
                });
            }).exceptionally(ex -> {
                manager.recordReadFailure("leaderboard", ex);
                if (field_22787 != null) field_22787.execute(() -> { if (request == dataRequestRevision && requestedTab == activeTab) { loading = false; } });
                return null;
            });
        } else if (activeTab == 6) {
            CommunityData active = manager.getActiveCommunity();
            if (active != null) {
                // Blocks only when both applications and listings are still empty, so reopening
                // the tab keeps showing earlier data.
                loading = applications.size() == 0 && marketListings.size() == 0;
                // exceptionally(null) makes every future finish normally even when its fetch
                // fails, so allOf waits for all four. One failed read then can't discard the
                // others, and getNow(null) below never blocks.
                java.util.concurrent.CompletableFuture<JsonArray> applicationsFuture = manager.getApi().fetchApplications(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("applications"); else manager.recordReadFailure("applications", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture<JsonArray> listingsFuture = manager.getApi().fetchMarket(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("market-listings"); else manager.recordReadFailure("market-listings", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture<JsonArray> ordersFuture = manager.getApi().fetchMarketOrders(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("market-orders"); else manager.recordReadFailure("market-orders", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture<JsonArray> auditFuture = manager.getApi().fetchAudit(active.id).whenComplete((value, error) -> {
                    if (error == null) manager.clearReadFailure("audit"); else manager.recordReadFailure("audit", error);
                }).exceptionally(ignored -> null);
                java.util.concurrent.CompletableFuture.allOf(applicationsFuture, listingsFuture, ordersFuture, auditFuture).whenComplete((ignored, error) -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        CommunityData current = manager.getActiveCommunity();
                        if (request != dataRequestRevision || requestedTab != activeTab || current == null || !active.id.equals(current.id)) return;
                        JsonArray loadedApplications = applicationsFuture.getNow(null);
                        JsonArray loadedListings = listingsFuture.getNow(null);
                        JsonArray loadedOrders = ordersFuture.getNow(null);
                        JsonArray loadedAudit = auditFuture.getNow(null);
                        // A null result means that read failed. The array already shown is kept,
                        // not cleared.
                        if (loadedApplications != null) applications = loadedApplications;
                        if (loadedListings != null) marketListings = loadedListings;
                        if (loadedOrders != null) marketOrders = loadedOrders;
                        if (loadedAudit != null) auditEntries = loadedAudit;
                        loading = false;
                    });
                });
            } else {
                loading = false;
            }
        }
    }

}
