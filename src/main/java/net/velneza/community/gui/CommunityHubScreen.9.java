package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_437;

public class CommunityHubScreen extends class_437 {
    // --- Shop Instance ---
    private final CommunityShopPanel shopPanel = new CommunityShopPanel();

    
    // Tab 5 (Arbres) States
    private String selectedBranchDomain = null;
    private String selectedTechDomain = null;
    private int selectedTechLevel = 0;
    private boolean showingDonateModal = false;
    private class_342 donateAmountField;

    private int activeTab = 0; 
    // 0: Ma Commu, 1: Ma Progression, 2: Parcourir, 3: Social, 4: Classement, 5: Technologies, 6: Organisation

    
    private int communitySubTab = 0; // Sous-onglet du panneau de gauche (0 à 3)
    private int communityProgressSubTab = 0; // 0: Expertise, 1: Technologies

    
    private final CommunityManager manager = CommunityManager.get();
    private List<CommunityData> browsedCommunities = new ArrayList<>();
    private List<CommunityData> leaderboard = new ArrayList<>();
    private JsonArray communityQuests = new JsonArray();
    private JsonArray applications = new JsonArray();
    private class_342 searchField;
    private boolean openOnly = false;
    private int leaderboardCategory = 0; // 0: Level, 1: Members, 2: Activity
    private CommunityData pendingJoin = null; // Communauté pour laquelle on attend une confirmation de rejoindre
    private CommunityData previewCommunity = null; // Communauté actuellement consultée (substitue le panneau de droite)
    private CommunityMember selectedMember = null; // Membre sélectionné pour action (kick/promote)
    private boolean showingRoleMenu = false; 
    private ChatChannel pendingChannelCreationParent = null; 
    private ChatChannel pendingChannelDeletion = null; 
    private class_342 channelNameField; 
    private String selectedChannelRole = null; 
    private static final ChatChannel ROOT_MARKER = new ChatChannel(); // Marqueur pour création à la racine

    
    private double browseScroll = 0;
    private double socialScroll = 0;
    private double socialMembersScroll = 0;
    private boolean socialMembersDragging = false;
    private float techDetailsScroll = 0;
    private double expertiseScroll = 0;
    private double techProgressScroll = 0;

    // Dimensions du panneau central
    private int panelW = 440;
    private int panelH = 280;
    private int px;
    private int py;
    private int sidebarW = 100;
    private int headerH = 35;

    /**
     * Click handler for the whole hub. Checks run in a fixed priority order and the first matching
     * zone consumes the click by returning true. The close button always wins. The donate modal
     * comes next and swallows every click. The quick menu and sidebar are checked before the
     * channel, role, member and join dialogs, so sidebar tabs stay clickable while those dialogs
     * are open.
     */
    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // 0. Bouton X de fermeture (Priorité absolue)
        if (mx >= px + panelW - 20 && mx <= px + panelW - 6 && my >= py + 6 && my <= py + 20) {
            method_25419();
            return true; 
        }

        // Priorité 0 : Modale de Don (Technologies)
        if (showingDonateModal) {
            int menuW = 280, menuH = 215;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            
            // Si on clique sur la croix ou hors de la modale, on ferme l'entièreté de la modale
            boolean clickedClose = mx >= menuX + menuW - 22 && mx <= menuX + menuW - 8 && my >= menuY + 8 && my <= menuY + 22;
            boolean clickedOutside = (mx < menuX || mx > menuX + menuW || my < menuY || my > menuY + menuH);

            if (clickedClose || clickedOutside) {
                showingDonateModal = false;
                donateAmountField.method_1862(false);
                return true;
            }

            ItemManager im = ItemManager.get();
            double donatableLwc = im.getCryptoBalance();

            // Quick buttons logic (Symmetric with Balance)
            int inputLabelY = menuY + 82;
            int fieldY = inputLabelY + 12;
            int feedbackY = fieldY + 22;
            int quickY = feedbackY + 14;
            
            // Four quick buttons share the modal width minus 14 px margins and three 3 px gaps.
            // With menuW 280 each is (280 - 37) / 4 = 60 px wide, starting 63 px apart.
            int quickBtnW = (menuW - 28 - 9) / 4;
            double[] pcts = {0.25, 0.5, 0.75, 1.0};
            for(int i=0; i<4; i++) {
                int qx = menuX + 14 + i * (quickBtnW + 3);
                if (mx >= qx && mx <= qx + quickBtnW && my >= quickY && my <= quickY + 14) {
                    double targetLwc = donatableLwc * pcts[i];
                    // Locale.US keeps a '.' decimal separator whatever the client locale. For
                    // example, 25% of a balance of 12.5 writes "3.125000".
                    donateAmountField.method_1852(String.format(Locale.US, "%.6f", targetLwc));
                    donateAmountField.method_25365(true);
                    method_25395(donateAmountField);
                    return true;
                }
            }

            // Confirmation Buttons
            int btnY = menuY + menuH - 26;
            int actW = (menuW - 34) / 2;
            if (mx >= menuX + 14 && mx <= menuX + 14 + actW && my >= btnY && my <= btnY + 18) {
                executeDonation();
                return true;
            }
            if (mx >= menuX + menuW - 14 - actW && mx <= menuX + menuW - 14 && my >= btnY && my <= btnY + 18) {
                showingDonateModal = false; donateAmountField.method_1862(false);
                return true;
            }
            
            if (donateAmountField.method_25402(mx, my, btn)) {
                donateAmountField.method_25365(true);
                method_25395(donateAmountField);
                return true;
            }
            // Any click inside the donate modal that hits no control is still consumed, so nothing
            // underneath reacts while it is open.
            return true; 
        }

        // 0. Quick Menu Button
        int qX = px + 8, qY = py + panelH - 24, qW = sidebarW - 16, qH = 18;
        if (mx >= qX && mx <= qX + qW && my >= qY && my <= qY + qH) {
            this.method_25419();
            playClickSound();
            return true;
        }

        // 1. Sidebar Navigation
        boolean hasComm = !manager.getMyCommunities().isEmpty();
        List<Integer> tabIds = CommunityHubNavigation.tabs(hasComm);
        int sbItemH = CommunityHubNavigation.rowHeight(panelH - headerH - 32, tabIds.size());
        for(int i=0; i < tabIds.size(); i++) {
            int sbCurY = CommunityHubNavigation.rowY(py + headerH + 2, sbItemH, i);
            if (mx >= px + 8 && mx < px + sidebarW - 8 && my >= sbCurY && my < sbCurY + sbItemH) {
                switchTab(tabIds.get(i));
                playClickSound();
                return true;
            }
        }

        // 0.5 Création Canal
        if (pendingChannelCreationParent != null) {
            int menuW = 160, menuH = 110;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            if (mx < menuX || mx > menuX + menuW || my < menuY || my > menuY + menuH) {
                pendingChannelCreationParent = null;
                channelNameField.method_1862(false);
                return true;
            }
            int by = menuY + 45;
            // Rôle Min
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                String[] roles = {null, "moderateur", "responsable", "adjoint"};
                int cur = 0;
                // Finds the index of the current role with a null-safe match. An unrecognised role
                // leaves cur at 0, so the next click selects "moderateur".
                for(int i=0; i<roles.length; i++) if ((roles[i] == null && selectedChannelRole == null) || (roles[i] != null && roles[i].equals(selectedChannelRole))) cur = i;
                // Cycles null, moderateur, responsable, adjoint and back to null.
                selectedChannelRole = roles[(cur + 1) % roles.length];
                return true;
            }
            by += 20;
            // Valider
            if (mx >= menuX + 10 && mx <= menuX + menuW / 2 - 5 && my >= by && my <= by + 16) {
                String name = channelNameField.method_1882();
                // An empty name sends no request but still closes the dialog below.
                if (!name.isEmpty()) {
                    // ROOT_MARKER is compared by identity. Creating under it sends a null parent
                    // id, so the channel is created at the root.
                    String pid = (pendingChannelCreationParent == ROOT_MARKER) ? null : pendingChannelCreationParent.id;
                    // Callbacks go through field_22787.execute before notifying or refreshing,
                    // rather than running on whatever thread completes the future. The same
                    // pattern is used for every API call in this method.
                    manager.getApi().createChannel(manager.getActiveCommunity().id, name, pid, field_22787.field_1724.method_5845(), selectedChannelRole).whenComplete((result, error) -> field_22787.execute(() -> {
                        if (error != null) sendNotification("§c" + communityErrorMessage(error));
                        else {
                            sendNotification(LanguageUtil.isEnglish() 
                                ? "§d§l[Onyx-Com] §aChannel #" + name + " created!" 
                                : "§d§l[Onyx-Com] §aCanal #" + name + " créé !");
                            manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                        }
                    }));
                }
                // The dialog closes as soon as the request is sent and does not wait for the
                // result.
                pendingChannelCreationParent = null;
                channelNameField.method_1862(false);
                return true;
            }
            // Annuler
            if (mx >= menuX + menuW / 2 + 5 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                pendingChannelCreationParent = null;
                channelNameField.method_1862(false);
                return true;
            }
            return true;
        }

        // 0.1 Menu Changement de Rôle
        if (showingRoleMenu && selectedMember != null) {
            int menuW = 120, menuH = 105;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            String[] roles = {"adjoint", "responsable", "moderateur", "membre"};
            int by = menuY + 25;
            for (String r : roles) {
                if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                    manager.getApi().updateMemberRole(manager.getActiveCommunity().id, selectedMember.playerUuid, r, field_22787.field_1724.method_5845()).whenComplete((result, error) -> field_22787.execute(() -> {
                        if (error != null) sendNotification("§c" + communityErrorMessage(error));
                        else {
                            sendNotification(LanguageUtil.isEnglish() ? "§eRole updated: " + r : "§eRôle mis à jour : " + r);
                            manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                        }
                    }));
                    selectedMember = null; showingRoleMenu = false;
                    return true;
                }
                by += 18;
            }
            // A click that misses every role row closes only the role menu. selectedMember stays
            // set, so the member action menu shows again.
            showingRoleMenu = false;
            return true;
        }

        // 0.2 Menu Actions Membre
        if (selectedMember != null) {
            int menuW = 140, menuH = 125;
            int menuX = (field_22789 - menuW) / 2, menuY = (field_22790 - menuH) / 2;
            int by = menuY + 25;
            // Promouvoir
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                showingRoleMenu = true;
                return true;
            }
            by += 20;
            // Expulser
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                // The member is captured before selectedMember is cleared, so the callback still
                // has the right name.
                CommunityMember target = selectedMember;
                manager.getApi().kickMember(manager.getActiveCommunity().id, target.playerUuid, field_22787.field_1724.method_5845()).whenComplete((result, error) -> field_22787.execute(() -> {
                    if (error != null) sendNotification("§c" + communityErrorMessage(error));
                    else {
                        sendNotification(LanguageUtil.isEnglish()
                            ? "§c" + target.username + " was kicked."
                            : "§c" + target.username + " a été exclu.");
                        manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                    }
                }));
                selectedMember = null;
                return true;
            }
            by += 20;
            // Transférer la propriété
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                CommunityMember target = selectedMember;
                manager.getApi().transferOwnership(manager.getActiveCommunity().id, target.playerUuid).whenComplete((result, error) -> {
                    // Guards the case where the client reference is gone by the time the future
                    // completes.
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        sendNotification(error == null
                            ? (LanguageUtil.isEnglish()
                                ? "§6Ownership transferred to " + target.username
                                : "§6Propriété transférée à " + target.username)
                            : (LanguageUtil.isEnglish()
                                ? "§cTransfer rejected: " + error.getMessage()
                                : "§cTransfert refusé : " + error.getMessage()));
                        // The refresh runs on both success and failure.
                        manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                    });
                });
                selectedMember = null;
                return true;
            }
            by += 20;
            // Annuler
            if (mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16) {
                selectedMember = null;
                return true;
            }
            // Tout autre clic = fermeture
            selectedMember = null;
            return true;
        }

        // 0.3 Modale de Confirmation (Consentement)
        if (pendingJoin != null) {
            int cw = 200, ch = 100;
            int cx = (field_22789 - cw) / 2, cy = (field_22790 - ch) / 2;
            // Non-invite types show confirm and cancel buttons. The invite type shows only a
            // single centred button, which just closes the dialog.
            if (!"invite".equalsIgnoreCase(pendingJoin.type)) {
                if (mx >= cx + 20 && mx <= cx + 90 && my >= cy + 70 && my <= cy + 85) {
                    // The language is captured at click time, so the notification language matches
                    // the moment of the click.
                    CommunityData cd = pendingJoin; boolean en = LanguageUtil.isEnglish();
                    // If the community requires admission, send an application. Otherwise, join directly
                    CompletableFuture<JsonObject> action = "apply".equalsIgnoreCase(cd.type)
                        ? manager.getApi().applyToCommunity(cd.id, "")
                        : manager.getApi().joinCommunity(cd.id, field_22787.field_1724.method_5845());
                    action.thenAccept(res -> field_22787.execute(() -> {
                        sendNotification("apply".equalsIgnoreCase(cd.type)
                            ? (en ? "§eApplication sent to " + cd.name + "." : "§eCandidature envoyée à " + cd.name + ".")
                            : (en ? "§aYou have joined " + cd.name + "!" : "§aVous avez rejoint la communauté " + cd.name + " !"));
                        manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                        method_41843(); // Refresh
                    })).exceptionally(error -> {
                        field_22787.execute(() -> sendNotification("§c" + communityErrorMessage(error)));
                        return null;
                    });
                    pendingJoin = null; return true;
                }
                if (mx >= cx + 110 && mx <= cx + 180 && my >= cy + 70 && my <= cy + 85) { pendingJoin = null; return true; }
            } else if (mx >= cx + 50 && mx <= cx + 150 && my >= cy + 70 && my <= cy + 85) { pendingJoin = null; return true; }
            
            // Returns false without running any later handler, so clicks outside the dialog
            // buttons do nothing here.
            return false; // On bloque les autres clics
        }

        // 0.4 Confirmation Suppression Canal
        if (pendingChannelDeletion != null) {
            int confW = 200, confH = 100;
            // This dialog is centred on the panel (px, py), while the other dialogs are centred on
            // the screen size.
            int confX = px + (panelW - confW) / 2, confY = py + (panelH - confH) / 2;
            if (mx >= confX + 20 && mx <= confX + 90 && my >= confY + 70 && my <= confY + 85) {
                String myUuid = field_22787.field_1724.method_5845();
                // The channel revision is sent with the deletion. pendingChannelDeletion is
                // cleared only on success, so after an error the dialog stays open.
                manager.getApi().deleteChannel(manager.getActiveCommunity().id, pendingChannelDeletion.id, myUuid, pendingChannelDeletion.revision).whenComplete((result, error) -> field_22787.execute(() -> {
                    if (error != null) sendNotification("§c" + communityErrorMessage(error));
                    else { manager.refreshMyCommunities(myUuid); pendingChannelDeletion = null; method_41843(); }
                }));
                return true;
            }
            if (mx >= confX + 110 && mx <= confX + 180 && my >= confY + 70 && my <= confY + 85) { pendingChannelDeletion = null; return true; }
            
            return false;
        }

        // Content area to the right of the sidebar. With the default 440 px panel it is 440 - 100
        // - 30 = 310 px wide.
        int contentX = px + sidebarW + 15;
        int contentY = py + headerH + 10;
        int contentW = panelW - sidebarW - 30;

        // 1.5 Sélecteur de Communes
        if (shouldShowSelector()) {
            List<CommunityData> comms = manager.getMyCommunities();
            List<Integer> widths = communitySelectorWidths(comms, contentW);
            int curX = contentX;
            for (int i = 0; i < comms.size(); i++) {
                CommunityData cData = comms.get(i);
                int txtW = widths.get(i);
                // A zero width skips the hit test for that entry, but the cursor still advances by
                // the 6 px gap.
                if (txtW > 0 && mx >= curX && mx <= curX + txtW && my >= contentY - 5 && my <= contentY + 13) {
                    selectCommunityFromSelector(cData);
                    return true;
                }
                curX += txtW + 6;
            }
            // Everything below the selector is shifted down 25 px. All following hit zones read
            // this adjusted contentY.
            contentY += 25;
        }

        // --- SHOP INTERACTION ---
        if (activeTab == 8) {
            // The shop tab hands the click entirely to the shop panel and returns its answer
            // unchanged.
            return shopPanel.click(mx, my, btn);
        }
        if (activeTab == 7) {
            int cardTop = contentY + 26;
            int gap = 8;
            // Three equal cards with two 8 px gaps. With contentW 310 each card is (310 - 16) / 3
            // = 98 px wide.
            int colW = (contentW - gap * 2) / 3;
            int cardH = panelH - (cardTop - py) - 10;
            for (int i = 0; i < 3; i++) {
                int cardX = contentX + i * (colW + gap);
                if (mx >= cardX && mx <= cardX + colW && my >= cardTop && my <= cardTop + cardH) {
                    CommunityData active = manager.getActiveCommunity();
                    if (active != null && field_22787 != null) {
                        if (i == 0) field_22787.method_1507(new CommunityTechnologyMissionScreen(this, active));
                        else if (i == 1) field_22787.method_1507(new CommunityMasteryScreen(this, active));
                        else field_22787.method_1507(new CommunityQuestScreen(this, active));
                        playClickSound();
                        return true;
                    }
                    // A click on a card is consumed even when no screen can be opened.
                    return true;
                }
            }
        }

        // 1.6 Card Community : sub-tabs Expertise/Technologies
        if ((activeTab == 1) || (activeTab == 2 && previewCommunity != null)) {
            CommunityData displayedCommunity = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
            if (displayedCommunity != null) {
                String description = displayedCommunity.description == null || displayedCommunity.description.trim().isEmpty()
                        ? "§8Aucune description."
                        : displayedCommunity.description;
                // The description wraps at contentW - 79 and counts at most 5 lines, 10 px each.
                // An empty description counts as one placeholder line, so the banner height is
                // between 70 and 110 px.
                int descriptionLines = Math.min(5,
                        field_22793.method_1728(class_2561.method_43470(description), contentW - 79).size());
                int bannerHeight = 60 + descriptionLines * 10;
                int cardY = contentY + bannerHeight + 8;
                int leftWidth = contentW / 2 - 4;
                int rightX = contentX + leftWidth + 8;
                int rightWidth = leftWidth;
                int tabY = cardY + 6;
                int tabWidth = (rightWidth - 18) / 2;
                if (my >= tabY && my <= tabY + 17) {
                    if (mx >= rightX + 6 && mx <= rightX + 6 + tabWidth) {
                        communityProgressSubTab = 0;
                        playClickSound();
                        return true;
                    }
                    if (mx >= rightX + 10 + tabWidth && mx <= rightX + 10 + tabWidth * 2) {
                        communityProgressSubTab = 1;
                        playClickSound();
                        return true;
                    }
                }

                int progressAreaY = cardY + 29;
                // Height from the card top down to 10 px above the panel bottom, minus the 35 px
                // taken by the sub-tab strip and its spacing.
                int progressAreaH = panelH - (cardY - py) - 10 - 35;
                if (mx >= rightX + 6 && mx <= rightX + rightWidth - 6 && my >= progressAreaY && my <= progressAreaY + progressAreaH) {
                    if (communityProgressSubTab == 0) {
                        String[] domains = {"dresseur_pro", "safari_hunter", "farmer", "collector", "explorateur", "challenger"};
                        // Rows are 22 px tall on a 26 px pitch, shifted by the scroll offset. Row
                        // order must match the domain array.
                        int rowY = progressAreaY - (int) expertiseScroll;
                        for (String domain : domains) {
                            if (my >= rowY && my <= rowY + 22) {
                                field_22787.method_1507(new CommunityMasteryScreen(this, displayedCommunity, domain));
                                playClickSound();
                                return true;
                            }
                            rowY += 26;
                        }
                    } else {
                        String[] domains = {"combat", "exploration", "community", "commerce", "evenementiel", "social"};
                        int rowY = progressAreaY - (int) techProgressScroll;
                        for (String domain : domains) {
                            if (my >= rowY && my <= rowY + 22) {
                                selectedBranchDomain = domain;
                                // Sets activeTab directly instead of calling switchTab. It also
                                // sets only the branch, so no tier is selected when the tree
                                // opens.
                                activeTab = 5;
                                playClickSound();
                                return true;
                            }
                            rowY += 26;
                        }
                    }
                }
            }
        }

        // 2. Bannière communauté : édition de la bannière et du profil (uniquement hors mode Preview)
        if (activeTab == 1 && previewCommunity == null) {
            CommunityData act = manager.getActiveCommunity();
            if (act != null) {
                // Adds the same 25 px selector offset as above, because currentY is rebuilt from
                // py rather than from contentY.
                int currentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
                if (activeTab == 2 && previewCommunity != null) currentY = py + headerH + 10;

                int avatarX = contentX + 10, avatarY = currentY + 10, avatarS = 40;
                if (mx >= avatarX && mx <= avatarX + avatarS && my >= avatarY && my <= avatarY + avatarS) {
                    CommunityMember self = manager.getSelfMember();
                    // Only high-rank members can open the banner editor. For anyone else the
                    // avatar click falls through to later checks.
                    if (self != null && self.isHighRank()) {
                        field_22787.method_1507(new CommunityBannerEditorScreen(this, act));
                        return true;
                    }
                }

                if (previewCommunity == null && canEditCommunityProfile()) {
                    int editX = contentX + contentW - 86;
                    int editY = currentY + 27;
                    
                    if (mx >= editX && mx <= editX + 76 && my >= editY && my <= editY + 14) {
                        field_22787.method_1507(new CommunityProfileEditorScreen(this, act));
                        return true;
                    }
                }
            }
        }

        // 2.5 Bouton Fermer Preview (Custom for preview)
        if (previewCommunity != null) {
            int closeBtnW = 75, closeBtnH = 18;
            int closeBtnX = contentX + contentW - closeBtnW - 8;
            int closeBtnY = contentY + 7;
            if (mx >= closeBtnX && mx <= closeBtnX + closeBtnW && my >= closeBtnY && my <= closeBtnY + closeBtnH) {
                closePreviewCommunity();
                playClickSound();
                return true;
            }
        }

        // 3. Navigation Sous-Onglets Communaute
        if (activeTab == 1 || (activeTab == 2 && previewCommunity != null)) {
            CommunityData c = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
            if (c != null) {
                int numLines = 0;
                if (c.description != null && !c.description.trim().isEmpty()) {
                    // This section computes the banner height on its own, with a different wrap
                    // width and a 10 px offset instead of 8. Changing one calculation does not
                    // move the other's hit zones.
                    numLines = Math.min(5, field_22793.method_1728(class_2561.method_43470(c.description), (contentW/2 - 5) - 65 - 10).size());
                } else {
                    numLines = 1; // 1 ligne pour 'Aucune description.'
                }
                int bannerH = 60 + (numLines * 10); 
                int contentY_eff = contentY + bannerH + 10;
                int leftW = contentW / 2 - 5;
                int navY = contentY_eff + 6;
                // Splits the pill strip into four pills with 3 px gaps. With contentW 310, leftW
                // is 150 and the strip is 138 px. Each pill is (138 - 9) / 4 = 32 px and extra is
                // 1.
                int totalPillSpace = leftW - 12, pillGap = 3, pillW = (totalPillSpace - (pillGap * 3)) / 4,
                    extra = totalPillSpace - (pillW * 4 + pillGap * 3),
                    curPillX = contentX + 6;
                for (int i = 0; i < 4; i++) {
                    // Leftover pixels go one each to the leftmost pills, so the row fills the
                    // strip exactly. In the example the first pill is 33 px wide.
                    int curW = pillW + (i < extra ? 1 : 0), txStart = curPillX;
                    if (mx >= txStart && mx <= txStart + curW && my >= navY && my <= navY + 16) {
                        communitySubTab = i;
                        return true;
                    }
                    curPillX += curW + pillGap;
                }
            }
        }

        if (activeTab == 0) {
            // Card 2: Create community
            int cardW = (int) (contentW * 0.55);
            int crX = contentX + cardW + 10, crW = contentW - cardW - 10;
            if (mx >= crX + 10 && mx <= crX + crW - 10 && my >= contentY + 60 && my <= contentY + 80) {
                field_22787.method_1507(new CreateCommunityScreen(this));
                return true;
            }
        }

        if (activeTab == 6) {
            int colGap = 8;
            // Each column is at least 95 px, even when that makes the pair wider than the content
            // area.
            int colW = Math.max(95, (contentW - colGap) / 2);
            int leftX = contentX;
            int rightX = contentX + colW + colGap;
            int top = contentY + 17;

            CommunityMember self = manager.getSelfMember();
            boolean applicationStaff = self != null && ("owner".equalsIgnoreCase(self.role)
                    || "adjoint".equalsIgnoreCase(self.role)
                    || "responsable".equalsIgnoreCase(self.role));
            if (applicationStaff && mx >= leftX + colW - 65 && mx <= leftX + colW - 4 && my >= top + 4 && my <= top + 18) {
                field_22787.method_1507(new net.velneza.community.gui.CommunityInviteScreen(this, manager.getActiveCommunity()));
                return true;
            }

            int rowY = top + 20;
            int shown = 0;
            for (JsonElement element : applications) {
                JsonObject app = element.getAsJsonObject();
                // Only PENDING applications get rows, so skipped entries take no space.
                if (!"PENDING".equalsIgnoreCase(jsonString(app, "status"))) continue;
                if (my >= rowY - 2 && my <= rowY + 10 && mx >= leftX + colW - 33 && mx <= leftX + colW - 5) {
                    // The 28 px button zone is split at colW - 18. The left part accepts and the
                    // right part declines.
                    boolean accept = mx < leftX + colW - 18;
                    boolean en = LanguageUtil.isEnglish();
                    manager.getApi().respondApplication(jsonString(app, "id"), accept)
                        .whenComplete((result, error) -> {
                            if (field_22787 == null) return;
                            field_22787.execute(() -> {
                                sendNotification(error == null
                                    ? (accept ? (en ? "§aApplication accepted." : "§aCandidature acceptée.")
                                        : (en ? "§eApplication declined." : "§eCandidature refusée."))
                                    : (en ? "§cAction failed: " : "§cAction impossible : ") + error.getMessage());
                                // Both success and failure reload the tab data and the
                                // communities, so the list reflects the server either way.
                                loadTabData();
                                manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                            });
                        });
                    return true;
                }
                rowY += 23;
                // At most two pending applications are clickable, 23 px apart.
                if (++shown >= 2) break;
            }

            int second = top + 81;
            if (mx >= leftX + 5 && mx <= leftX + colW - 5 && my >= second + 62 && my <= second + 84) {
                // The market needs commerce level 1 or higher. Otherwise the click only shows a
                // message.
                boolean commerceReady = getTechnologyLevel("commerce") >= 1;
                if (!commerceReady) {
                    sendNotification(LanguageUtil.isEnglish()
                        ? "§cCommerce I is required for the Community Market."
                        : "§cCommerce I est requis pour le Marché communautaire.");
                    return true;
                }
                field_22787.method_1507(new net.velneza.community.gui.CommunityMarketScreen(this, manager.getActiveCommunity()));
                return true;
            }
            if (mx >= rightX + 5 && mx <= rightX + colW - 5 && my >= second + 62 && my <= second + 84) {
                field_22787.method_1507(new net.velneza.community.gui.CommunityAuditScreen(this, manager.getActiveCommunity()));
                return true;
            }
        }

        // 5. Interaction Explorer
        if (activeTab == 2) {
            int checkX = contentX + 160, checkY = contentY + 23;
            if (mx >= checkX && mx <= checkX + 80 && my >= checkY - 3 && my <= checkY + 10) {
                openOnly = !openOnly;
                return true;
            }
            int listY = contentY + 45, listH = panelH - (listY - py) - 15;
            String query = searchField.method_1882().toLowerCase();
            // Matching is case-insensitive on the name. With openOnly set, only the type "OPEN"
            // passes. The list must be filtered in the same order as it is drawn for rows to line
            // up.
            List<CommunityData> filtered = browsedCommunities.stream().filter(cs -> cs.name.toLowerCase().contains(query)).filter(cs -> !openOnly || "OPEN".equalsIgnoreCase(cs.type)).collect(Collectors.toList());
            int curY = listY + 5 - (int)browseScroll, itemH = 38;
            for (CommunityData cd : filtered) {
                // A row also has to be inside the visible list band, so rows scrolled out of view
                // cannot be clicked.
                if (mx >= contentX + 5 && mx <= contentX + contentW - 5 && my >= curY && my <= curY + itemH - 2 && my >= listY && my <= listY + listH) {
                    int btnY = curY + 10;
                    if (mx >= contentX + contentW - 120 && mx <= contentX + contentW - 85 && my >= btnY && my <= btnY + 12) {
                        openPreviewCommunity(cd, activeTab, 2);
                        return true;
                    }
                    if (mx >= contentX + contentW - 75 && mx <= contentX + contentW - 10 && my >= btnY && my <= btnY + 12) {
                        // "apply" communities open the application screen. Every other type goes
                        // through the pendingJoin confirmation dialog.
                        if ("apply".equalsIgnoreCase(cd.type)) {
                            field_22787.method_1507(new net.velneza.community.gui.CommunityApplicationScreen(this, cd));
                        } else {
                            pendingJoin = cd;
                        }
                        return true;
                    }
                }
                curY += itemH;
            }
        }

        // 7. Interaction Social
        else if (activeTab == 3) {
            CommunityMember self = manager.getSelfMember();
            boolean isStaff = self != null && self.isStaff(), isHigh = self != null && self.isHighRank();
            int cardMargin = 8, cardW = contentW / 2 - cardMargin, cardH = panelH - (contentY - py) - 10;
            
            if (isStaff) {
                int cardX = contentX + 5;
                int btnX = cardX + cardW - 30;
                if (mx >= btnX && mx <= btnX + 25 && my >= contentY + 5 && my <= contentY + 22) {
                    pendingChannelCreationParent = ROOT_MARKER;
                    channelNameField.method_1852("");
                    channelNameField.method_25365(true);
                    selectedChannelRole = null;
                    return true;
                }
            }

            int cardX = contentX + 5, curY = contentY + 30 - (int)socialScroll;
            int listTop = contentY + 25, listBottom = contentY + cardH - 5;
            List<ChatChannel> rawChannels = new ArrayList<>(manager.getChannels());
            List<ChatChannel> ordered = new ArrayList<>();
            // Roots are channels with a null or empty parent. Each root is followed by its subtree
            // in depth-first order.
            List<ChatChannel> roots = rawChannels.stream().filter(c -> c.parentId == null || c.parentId.isEmpty()).collect(Collectors.toList());
            for (ChatChannel root : roots) addChannelRecursive(root, rawChannels, ordered);
            // Channels whose parent is not in the list are appended at the end, so every channel
            // gets a row.
            for (ChatChannel ch : rawChannels) if (!ordered.contains(ch)) ordered.add(ch);
            for (ChatChannel ch : ordered) {
                int depth = getChannelDepth(ch, rawChannels);
                if (my >= listTop && my <= listBottom) {
                    if (isStaff) {
                        // Staff buttons from right to left: add child (only below depth 3), move
                        // down, move up, and delete. Channels of type "general" have no delete
                        // button.
                        if (!ch.type.equals("general") && mx >= cardX + cardW - 72 && mx <= cardX + cardW - 57 && my >= curY - 3 && my <= curY + 12) {
                            pendingChannelDeletion = ch; return true;
                        }
                        if (mx >= cardX + cardW - 55 && mx <= cardX + cardW - 40 && my >= curY - 3 && my <= curY + 12) {
                            // The channel revision is sent with each reorder request.
                            manager.getApi().reorderChannel(manager.getActiveCommunity().id, ch.id, "up", field_22787.field_1724.method_5845(), ch.revision).whenComplete((result, error) -> field_22787.execute(() -> {
                                if (error != null) sendNotification("§c" + communityErrorMessage(error));
                                else manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                            }));
                            return true;
                        }
                        if (mx >= cardX + cardW - 38 && mx <= cardX + cardW - 23 && my >= curY - 3 && my <= curY + 12) {
                            manager.getApi().reorderChannel(manager.getActiveCommunity().id, ch.id, "down", field_22787.field_1724.method_5845(), ch.revision).whenComplete((result, error) -> field_22787.execute(() -> {
                                if (error != null) sendNotification("§c" + communityErrorMessage(error));
                                else manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                            }));
                            return true;
                        }
                        if (depth < 3) {
                            if (mx >= cardX + cardW - 18 && mx <= cardX + cardW - 5 && my >= curY - 3 && my <= curY + 12) {
                                pendingChannelCreationParent = ch;
                                channelNameField.method_1852("");
                                channelNameField.method_25365(true);
                                selectedChannelRole = null;
                                return true;
                            }
                        }
                    }
                    if (mx >= contentX + 10 && mx <= contentX + 5 + cardW - 60 && my >= curY - 2 && my <= curY + 10) {
                        manager.switchChannel(ch); return true;
                    }
                }
                // Rows are 13 px apart. The loop stops once a row is 20 px past the list bottom.
                curY += 13; if (curY > listBottom + 20) break;
            }

            int memX = contentX + cardW + 12, memListTop = contentY + 26, memListBottom = contentY + cardH - 6, memListH = memListBottom - memListTop;
            int totalMemH = manager.getMembers().size() * 13;
            // Each member takes 13 px, and the visible list height loses 6 px of padding. The
            // scrollbar exists only when the content is taller than that.
            int maxMemScroll = Math.max(0, totalMemH - (memListH - 6));
            if (maxMemScroll > 0) {
                int trackX = memX + cardW - 6, trackW = 6;
                if (mx >= trackX - 2 && mx <= trackX + trackW && my >= memListTop && my <= memListBottom) {
                    // Clicking the track jumps proportionally. With memListH 200 and maxMemScroll
                    // 100, a click 50 px down sets the scroll to 25. Dragging continues from here.
                    socialMembersDragging = true; double relY = Math.max(0, Math.min(memListH, my - memListTop));
                    socialMembersScroll = (relY / memListH) * maxMemScroll; return true;
                }
            }
            curY = memListTop + 4 - (int)socialMembersScroll;
            for (CommunityMember m : manager.getMembers()) {
                if (my >= memListTop && my <= memListBottom && my >= curY - 2 && my <= curY + 11) {
                    // Member uuids are compared without dashes and in lower case. The kick call
                    // itself still receives the raw client uuid.
                    String myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
                    // High-rank members get kick and role buttons on every row except their own.
                    if (isHigh && !m.playerUuid.equals(myUuid)) {
                        if (mx >= memX + cardW - 22 && mx <= memX + cardW - 5) {
                            manager.getApi().kickMember(manager.getActiveCommunity().id, m.playerUuid, field_22787.field_1724.method_5845()).whenComplete((result, error) -> field_22787.execute(() -> {
                                if (error != null) sendNotification("§c" + communityErrorMessage(error));
                                else {
                                    sendNotification(LanguageUtil.isEnglish()
                                        ? "§c" + m.username + " was kicked."
                                        : "§c" + m.username + " a été exclu.");
                                    manager.refreshMyCommunities(field_22787.field_1724.method_5845());
                                }
                            }));
                            return true;
                        }
                        if (mx >= memX + cardW - 47 && mx <= memX + cardW - 25) {
                            selectedMember = m; showingRoleMenu = true; return true;
                        }
                    }
                    // The name area opens the member action menu. This is never offered for the
                    // owner or for yourself.
                    if (mx >= memX + 5 && mx <= memX + cardW - 50 && isHigh && !m.playerUuid.equals(myUuid) && !"owner".equals(m.role)) {
                        selectedMember = m; showingRoleMenu = false; return true;
                    }
                }
                curY += 13; if (curY > memListBottom + 20) break;
            }
        }

        // 8. Interaction Classement
        else if (activeTab == 4) {
            boolean en = LanguageUtil.isEnglish();
            String[] cats = { en ? "🏆 LEVEL" : "🏆 NIVEAU", en ? "👥 MEMBERS" : "👥 MEMBRES", en ? "⚡ ACTIVITY" : "⚡ ACTIVITÉ" };
            int chipX = contentX;
            for (int i = 0; i < cats.length; i++) {
                // Chip widths follow the label text plus 16 px of padding, so the zones stay
                // aligned in both languages.
                int tw = field_22793.method_1727(cats[i]) + 16;
                if (mx >= chipX && mx <= chipX + tw && my >= contentY + 14 && my <= contentY + 28) {
                    leaderboardCategory = i; return true;
                }
                chipX += tw + 6;
            }
            int listY = contentY + 34, listH = panelH - (listY - py) - 10, thY = listY + 6, curY = thY + 16;
            // A descending sort on a copy, so the stored leaderboard order never changes.
            List<CommunityData> sorted = new ArrayList<>(leaderboard);
            if (leaderboardCategory == 0) sorted.sort((a, b) -> Integer.compare(b.level, a.level));
            else if (leaderboardCategory == 1) sorted.sort((a, b) -> Integer.compare(b.membersCount, a.membersCount));
            else sorted.sort((a, b) -> Integer.compare(b.activityDays, a.activityDays));
            for (CommunityData cd : sorted) {
                if (mx >= contentX + 6 && mx <= contentX + contentW - 6 && my >= curY - 2 && my <= curY + 17) {
                    openPreviewCommunity(cd, activeTab, 1);
                    return true;
                }
                curY += 19;
                // Stops once the next row would start within 18 px of the list bottom.
                if (curY > listY + listH - 18) break;
            }
        }

        // 9. Interaction Arbres de Technologie (Tab 5)
        else if (activeTab == 5 && !showingDonateModal) {
            int detailsW = 140;
            int treeW = contentW - detailsW - 8;
            int treeH = panelH - (contentY - py) - 10;
            int dX = contentX + treeW + 8, detailsY = contentY;

            // Bouton d'action du panneau de détails
            int donBy = detailsY + treeH - 26;
            if (selectedTechDomain != null) {
                int currentL = getTechnologyLevel(selectedTechDomain);
                // A tier counts as unlocked when the current level has reached it. It is available
                // only when it is exactly the next tier.
                boolean isUnlocked = currentL >= selectedTechLevel;
                boolean isAvailable = (currentL == selectedTechLevel - 1);

                if (mx >= dX + 8 && mx <= dX + detailsW - 8 && my >= donBy && my <= donBy + 18) {
                    if (!isUnlocked && isAvailable) {
                        // Try to upgrade using community funds if staff
                        double cost = getTechCostLwc(selectedTechDomain);
                        CommunityData activeComm = manager.getActiveCommunity();
                        // The two treasury balances are summed against the cost. A non-finite cost
                        // counts as unaffordable.
                        boolean canAfford = activeComm != null && Double.isFinite(cost)
                                && activeComm.lwcTreasuryBalance + activeComm.lwrcTreasuryBalance >= cost;
                        boolean isStaff = isOwnerOrAdjoint();
                        boolean allQuestsCompleted = true;

                        if (communityQuests != null) {
                            for (int i = 0; i < communityQuests.size(); i++) {
                                JsonObject q = communityQuests.get(i).getAsJsonObject();
                                if (q.get("domain").getAsString().equalsIgnoreCase(selectedTechDomain) &&
                                    q.get("node_level").getAsInt() == selectedTechLevel) {
                                    // A quest blocks the upgrade only when it is both not
                                    // completed and below its goal.
                                    if (q.get("completed").getAsInt() == 0 && q.get("progress").getAsInt() < q.get("goal").getAsInt()) {
                                        allQuestsCompleted = false;
                                    }
                                }
                            }
                        }

                        boolean en = LanguageUtil.isEnglish();
                        if (isStaff && canAfford && allQuestsCompleted) {
                            // The quote is requested for the current level. Its id and signature
                            // are then sent to the upgrade call, with empty strings when missing.
                            manager.getApi().fetchTechnologyQuote(activeComm.id, selectedTechDomain, currentL)
                                .thenCompose(quote -> manager.getApi().upgradeTechnology(activeComm.id,
                                    quote.has("quote_id") ? quote.get("quote_id").getAsString() : "",
                                    quote.has("signature") ? quote.get("signature").getAsString() : "",
                                    field_22787.field_1724.method_5845()))
                                .thenAccept(res -> field_22787.execute(() -> {
                                    sendNotification(en ? "§aTechnology upgraded!" : "§aTechnologie améliorée !");
                                    loadTabData();
                                }))
                                .exceptionally(ex -> {
                                    field_22787.execute(() -> {
                                        sendNotification("§c" + technologyUpgradeError(ex));
                                        loadTabData();
                                    });
                                    return null;
                                });
                        } else {
                            // Only one reason is shown, checked in this order: role, missions,
                            // then funds.
                            if (!isStaff) {
                                sendNotification(en ? "§cOnly the Owner or Deputy can upgrade technologies." : "§cSeul le Propriétaire ou l'Adjoint peut améliorer les technologies.");
                            } else if (!allQuestsCompleted) {
                                sendNotification(en ? "§cAll required missions must be completed before upgrading." : "§cToutes les missions requises doivent être terminées avant l'amélioration.");
                            } else if (!canAfford) {
                                sendNotification(en ? "§cInsufficient funds in the community treasury to upgrade this technology." : "§cFonds insuffisants dans la trésorerie communautaire pour améliorer cette technologie.");
                            }
                        }
                    } else if (isUnlocked) {
                        // Clicking the action button on an unlocked tier opens the donation modal
                        // instead.
                        openDonateModal();
                    } else {
                        boolean en = LanguageUtil.isEnglish();
                        sendNotification(en ? "§cYou must unlock the previous technology tier first." : "§cVous devez d'abord débloquer le niveau précédent.");
                    }
                    return true;
                }
            } else {
                // With no tier selected, the action button always opens the donation modal.
                if (mx >= dX + 8 && mx <= dX + detailsW - 8 && my >= donBy && my <= donBy + 18) {
                    openDonateModal();
                    return true;
                }
            }
            
            String[] branches = {"combat", "exploration", "social", "community", "commerce", "evenementiel"};
            int[] branchMaxLevels = new int[branches.length];
            for (int i = 0; i < branches.length; i++) {
                branchMaxLevels[i] = CommunityTechnologySegments.maximum(branches[i]);
            }

            if (selectedBranchDomain == null) {
                int spacingX = 8, spacingY = 4;
                // Six stacked cards with seven 4 px gaps share the tree height.
                int cardW = treeW - 2 * spacingX, cardH = (treeH - 7 * spacingY) / 6;
                for (int i = 0; i < 6; i++) {
                    int cardX = contentX + spacingX;
                    int cardY = contentY + spacingY + i * (cardH + spacingY);
                    if (mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH) {
                        String domain = branches[i];
                        selectedBranchDomain = domain;
                        selectedTechDomain = domain;
                        int curL = getTechnologyLevel(domain);
                        // Selects the next tier, capped at the branch maximum. Level 2 of 5
                        // selects 3, and level 5 of 5 stays on 5.
                        selectedTechLevel = Math.min(branchMaxLevels[i], curL + 1);
                        techDetailsScroll = 0;
                        playClickSound();
                        return true;
                    }
                }
            } else {
                // Vue de la branche -> Retour
                int btnX = contentX + 8, btnY = contentY + 8, btnW = 55, btnH = 16;
                if (mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH) {
                    // Going back clears the branch, the tier and the details scroll together.
                    selectedBranchDomain = null;
                    selectedTechDomain = null;
                    selectedTechLevel = 0;
                    techDetailsScroll = 0;
                    playClickSound();
                    return true;
                }
                
                // Vérifier clic sur les noeuds
                int maxL = CommunityTechnologySegments.maximum(selectedBranchDomain);
                int centerX = contentX + treeW / 2, centerY = contentY + treeH / 2 + 6;
                for (int l = 1; l <= maxL; l++) {
                    int nodeX = getTechNodeX(selectedBranchDomain, l, centerX, treeW);
                    int nodeY = getTechNodeY(selectedBranchDomain, l, centerY, treeH);
                    double dist = Math.sqrt((mx - nodeX) * (mx - nodeX) + (my - nodeY) * (my - nodeY));
                    // A node is hit within a 9 px radius of its centre.
                    if (dist <= 9) {
                        selectedTechDomain = selectedBranchDomain;
                        selectedTechLevel = l;
                        techDetailsScroll = 0;
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // A click no zone claimed goes to the default screen handling.
        return super.method_25402(mx, my, btn);
    }
}
