package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.community.gui.CommunityHubScreen;
import net.velneza.community.model.CommunityData;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7529;

/**
 * Client-only profile screen whose click handling re-derives the same layout the draw code uses,
 * tab by tab, from scrollOffset and the last drawn panel top.
 */
@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    private int currentTab = 0; // 0 = Overview, 1 = Expertises, 3 = Arènes, 4 = Quêtes
    private String selectedArenaId = null; // null = vue active (GYMS), chaîne = badge sélectionné
    private String selectedExpertiseDomain = null; // null = vue liste expertises, chaîne = vue détail expertise
    private boolean viewingRewards = false; // Permet de basculer la vue en Récompenses du Pass
    private String selectedQuestId = null; // L'ID de la quête actuellement dépliée/survolée
    private boolean profileHistoryExpanded = false; // accordéon HISTORIQUE D'ARÈNE de l'onglet Arènes

    private PhoneState state = null;

    private boolean editingTitles = false; // Affiche le sélecteur de Titres si vrai
    private int selectedTitleSlot = 0;

    private int titleListScrollRow = 0; // Défilement dans la liste des titres (par paires de 2 colonnes)

    // Édition de la Bio
    private boolean editingBio = false;
    /**
     * Stays null until created elsewhere; every use checks for null first.
     */
    private class_7529 bioInputField = null;
    private int scrollOffset = 0; // Décalage de défilement
    private float scrollVelocity = 0f; // Inertie de défilement (pixels/frame)
    private int lastDrawTop = 0; // Top of panel from last draw, for scrollbar hit detection
    private boolean draggingProfileScrollbar = false;
    private double scrollbarDragStartY = 0;
    private int scrollbarDragStartOffset = 0;

    /** Détermine si la couleur et l'interactivité du bouton d'accès à l'arène sur la page de détail */
    public static class GymButtonProps {
        public String text;
        public int color;
        public boolean enabled;
        /**
         * The click handler compares this case-insensitively; any other value makes an enabled
         * button only play the click sound.
         */
        public String actionType; // "WARP" ou "REQUEST"
    }

    /** Représente un palier du Battle Pass */
    private static final class PassTier {
        int level;
        BackendSync.BattlePassReward reward;
        BackendSync.TitleMilestone title;
    }

    /**
     * Returns true once a control handles the click; otherwise falls through to the scrollbar and
     * then the parent.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the title picker is open it takes every click, so nothing behind it reacts.
        if (editingTitles) {
            if (button == 0) {
                handleTitleEditClick(mx, my);
            }
            return true;
        }

        // Only button 0 is hit-tested below; other buttons go straight to the parent, even while
        // the bio modal is open.
        if (button != 0) return super.method_25402(mx, my, button);

        int imx = (int) mx;
        int imy = (int) my;
        // The panel is 420 pixels wide and centred; its top comes from the last draw, so all hit
        // boxes follow where the previous frame was painted.
        int panelX = (field_22789 - 420) / 2;
        int panelY = lastDrawTop;

        // Gestion de la modale de saisie de la Bio
        if (editingBio) {
            if (button == 0) {
                int boxW = 340;
                int boxH = 160;
                // The 340 by 160 modal is centred in a 420 by 280 area: bx = panelX + 40, by =
                // panelY + 60. Cancel sits at bx + 60, Save at bx + 200, both at by + 130.
                int bx = panelX + (420 - boxW) / 2;
                int by = panelY + (280 - boxH) / 2;

                int btnCancelX = bx + 60;
                int btnCancelY = by + 130;
                int btnW = 80;
                int btnH = 18;
                if (mx >= btnCancelX && mx <= btnCancelX + btnW && my >= btnCancelY && my <= btnCancelY + btnH) {
                    editingBio = false;
                    playClickSound();
                    return true;
                }

                int btnSaveX = bx + boxW - 60 - btnW;
                int btnSaveY = by + 130;
                if (mx >= btnSaveX && mx <= btnSaveX + btnW && my >= btnSaveY && my <= btnSaveY + btnH) {
                    saveBio();
                    editingBio = false;
                    playClickSound();
                    return true;
                }

                if (bioInputField != null) {
                    // Focus follows the click: inside the field gains it, anywhere else drops it.
                    bioInputField.method_25365(mx >= bioInputField.method_46426() && mx <= bioInputField.method_46426() + bioInputField.method_25368() &&
                                        my >= bioInputField.method_46427() && my <= bioInputField.method_46427() + bioInputField.method_25364());
                }
            }
            // Clicks elsewhere are swallowed so the profile behind the modal does not react.
            return true;
        }

        // Ouvrir l'éditeur de titres
        int rx = panelX + 280;
        int ry = panelY + 36;
        int rWidth = 132;
        // The edit strip covers rx + 10 to rx + 122 across and panelY + 167 to panelY + 181 down.
        if (imx >= rx + 10 && imx <= rx + rWidth - 10 && imy >= ry + 131 && imy <= ry + 145) {
            editingTitles = true;
            selectedTitleSlot = 0;
            titleListScrollRow = 0;
            playClickSound();
            return true;
        }

        // Select target Tab
        int tabY = panelY + 40;
        if (imy >= tabY && imy < tabY + 20) {
            int tabW = 54;
            // Five 54-pixel tabs from panelX + 8; tab 3, for example, covers panelX + 170 to
            // panelX + 223. Clicks are handled below only for tabs 0, 1, 3 and 4.
            for (int i = 0; i < 5; i++) {
                int tx = panelX + 8 + i * tabW;
                if (imx >= tx && imx < tx + tabW) {
                    currentTab = i;
                    // Reset views when changing tab
                    selectedArenaId = null;
                    selectedExpertiseDomain = null;
                    viewingRewards = false;
                    scrollOffset = 0;
                    scrollVelocity = 0f;
                    playClickSound();
                    return true;
                }
            }
        }

        // Hover/click logic if on Overview tab (Tab 0)
        if (currentTab == 0 && state != null) {
            int leftW = 270;
            int startY = panelY + 72 - scrollOffset;

            // 1. Card
            int sectionH = 58;
            int cardY = startY;

            // 2. Carte de communauté
            int actY  = cardY + sectionH;
            int guildCardY = actY + 24;
            CommunityData clickComm = activeProfileCommunity();
            int guildCardH;
            if (clickComm != null) {
                guildCardH = 58;
            } else {
                String descText = isEnglish()
                        ? "Join or create a community to unlock technologies, shared masteries, and guild quests!"
                        : "Rejoignez ou créez une communauté pour débloquer les technologies, maîtrises partagées et quêtes de guilde !";
                List<class_5481> wrappedDesc = field_22793.method_1728(class_2561.method_43470(descText), 240);
                // The description is drawn at 0.75 scale, so each 10-pixel wrapped line counts as
                // 7.5; three lines give 22 + 22 + 6 = 50.
                guildCardH = Math.max(48, 22 + (int) (wrappedDesc.size() * 10 * 0.75f) + 6);
            }

            // Button bounds differ between the community card and the join prompt; both end 18
            // pixels before the left column's edge.
            int btnLeft = clickComm != null ? panelX + leftW - 58 : panelX + leftW - 68;
            int btnTop = clickComm != null ? guildCardY + 20 : guildCardY + 14;
            int btnBottom = clickComm != null ? guildCardY + 38 : guildCardY + 34;
            boolean guildBtnX = imx >= btnLeft && imx <= panelX + leftW - 18;
            boolean guildBtnY = imy >= btnTop && imy <= btnBottom;
            // Every content hit test also requires the cursor inside the 204-pixel viewport from
            // panelY + 68, so rows scrolled behind the header or footer cannot be clicked.
            if (guildBtnX && guildBtnY && imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                playClickSound();
                if (field_22787 != null) {
                    if (clickComm != null) {
                        field_22787.method_1507(CommunityHubScreen.forActiveCommunity(this));
                    } else {
                        field_22787.method_1507(new CommunityHubScreen(this));
                    }
                }
                return true;
            }

            // 3. Storyline (Saga) Plaque
            int bioY = guildCardY + guildCardH + 10;
            if (state.bioEpopee != null && !state.bioEpopee.isEmpty()) {
                int textW = leftW - 32;
                int wordHeight = field_22793.field_2000 + 2;
                java.util.List<String> wrapped = new java.util.ArrayList<>();
                String[] words = state.bioEpopee.split(" ");
                StringBuilder line = new StringBuilder();
                for (String w : words) {
                    // Greedy word wrap into textW pixels; lines are padded to at least three so
                    // the card keeps a minimum height, 3 * (field_2000 + 2) + 8.
                    if (field_22793.method_1727(line + w) > textW) {
                        wrapped.add(line.toString().trim());
                        line = new StringBuilder();
                    }
                    line.append(w).append(" ");
                }
                if (!line.isEmpty()) wrapped.add(line.toString().trim());
                while (wrapped.size() < 3) wrapped.add("");

                int bCardY = bioY + 12;
                int bCardH = wrapped.size() * wordHeight + 8;

                // Check if the pencil was clicked specifically (at the title top row)
                String bioHeader = isEnglish() ? "§7ONYX SAGA" : "§7ÉPOPEE D'ONYX";
                int headerW = field_22793.method_1727(bioHeader);
                boolean pencilClicked = (imx >= panelX + 16 && imx <= panelX + 16 + headerW + 20 && imy >= bioY - 2 && imy <= bioY + 10);
                // Or if the sub-card was clicked
                boolean cardClicked = (imx >= panelX + 12 && imx <= panelX + leftW - 12 && imy >= bCardY && imy <= bCardY + bCardH);

                if ((pencilClicked || cardClicked) && imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                    editingBio = true;
                    if (bioInputField != null) {
                        bioInputField.method_44400(state.bioEpopee != null ? state.bioEpopee : "");
                        bioInputField.method_25365(true);
                    }
                    playClickSound();
                    return true;
                }

            }
            // 4. Showcase + Warp Library quick buttons.
            int shortcutY;
            // Repeats the bio wrap from the storyline block because the shortcut row sits under
            // the bio card; both must keep the render's wrapping or the buttons shift.
            if (state.bioEpopee != null && !state.bioEpopee.isEmpty()) {
                int textWS = leftW - 32;
                int wordHeightS = field_22793.field_2000 + 2;
                java.util.List<String> wrappedS = new java.util.ArrayList<>();
                StringBuilder lineS = new StringBuilder();
                for (String wS : state.bioEpopee.split(" ")) {
                    if (field_22793.method_1727(lineS + wS) > textWS) {
                        wrappedS.add(lineS.toString().trim());
                        lineS = new StringBuilder();
                    }
                    lineS.append(wS).append(' ');
                }
                if (!lineS.isEmpty()) wrappedS.add(lineS.toString().trim());
                while (wrappedS.size() < 3) wrappedS.add("");
                // With three lines and field_2000 at 9, the shortcut row sits 3 * 11 + 32 = 65
                // pixels below bioY.
                shortcutY = bioY + wrappedS.size() * wordHeightS + 8 + 16 + 8; // statement bottom + shortcut offset
            } else {
                shortcutY = bioY + 10 + 8;
            }
            final int shortcutH = 28;
            final int shortcutGap = 8;
            // Two buttons of 119 pixels with an 8-pixel gap fill the 246-pixel inner width.
            int shortcutW = (leftW - 24 - shortcutGap) / 2;

            boolean inViewport = imy >= panelY + 68 && imy <= panelY + 68 + 204;
            if (inViewport && imy >= shortcutY && imy < shortcutY + shortcutH) {
                if (imx >= panelX + 12 && imx < panelX + 12 + shortcutW) {
                    // Bouton gauche — ouvre l'éditeur de vitrine
                    playClickSound();
                    field_22787.method_1507(new net.velneza.social.ShowcaseEditorScreen(this));
                    return true;
                } else if (imx >= panelX + 12 + shortcutW + shortcutGap && imx < panelX + leftW - 12) {
                    // Warp Library button — ouvre la bibliothèque
                    playClickSound();
                    this.field_22787.method_1507(new net.velneza.ranks.WarpLibraryScreen(this, null, 0));
                    return true;
                }
            }
        }

        // Hover/click logic if on Expertises tab (Tab 1)
        if (currentTab == 1 && state != null) {
            int leftW = 270;
            int startY = panelY + 70 - scrollOffset;

            if (selectedExpertiseDomain == null) {
                // Liste des expertises
                String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
                for (int i = 0; i < 7; i++) {
                    // Rows start at panelY + 68 rather than startY, are 40 pixels tall and 44
                    // apart.
                    int cy = panelY + 68 - scrollOffset + i * 44;
                    if (imx >= panelX + 12 && imx <= panelX + leftW - 12 && imy >= cy && imy < cy + 40) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            selectedExpertiseDomain = domains[i];
                            // Opening a domain forces a leaderboard refresh for it.
                            net.velneza.leaderboard.LeaderboardCache.forceRefresh(selectedExpertiseDomain);
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }
                }
            } else {
                if (viewingRewards) {
                    // Vue des récompenses du Pass : bouton retour
                    if (imx >= panelX + 12 && imx <= panelX + 70 && imy >= startY && imy <= startY + 12) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            viewingRewards = false;
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }

                    int cardY = startY + 18;
                    int tierY = cardY + 50;
                    String domain = selectedExpertiseDomain;

                    int lvl = 1;
                    // The general pass uses the global level with a floor of 1; every other domain
                    // uses its matching expertise level, or 1 when none matches.
                    if (domain.equalsIgnoreCase("general")) {
                        lvl = Math.max(1, state.globalLevel);
                    } else {
                        net.velneza.client.phone.PhoneState.ExpertiseState match = null;
                        if (state.expertises != null) {
                            for (net.velneza.client.phone.PhoneState.ExpertiseState e : state.expertises) if (e.domain.equalsIgnoreCase(domain)) { match = e; break; }
                        }
                        lvl = (match != null) ? match.level : 1;
                    }

                    java.util.List<PassTier> sortedTiers = buildPassTiers(domain);

                    // Tiers start at cardY + 50 and step 45 pixels in buildPassTiers order, which
                    // must match the order the rewards view draws them in.
                    for (PassTier tier : sortedTiers) {
                        BackendSync.BattlePassReward reward = tier.reward;
                        boolean unlocked = lvl >= tier.level;
                        boolean claimed = false;
                        if (reward != null && state.bpClaims != null) {
                            for (BackendSync.BPClaim c : state.bpClaims) {
                                // A tier counts as claimed when a claim matches both its level and
                                // bp_type, ignoring case.
                                if (c.level == reward.level && c.bp_type.equalsIgnoreCase(reward.bp_type)) { claimed = true; break; }
                            }
                        }

                        // Hitbox pour le bouton "Claim" du code-barres
                        if (reward != null && unlocked && !claimed) {
                            if (imx >= panelX + leftW - 75 && imx < panelX + leftW - 18 &&
                                imy >= tierY + 10 && imy < tierY + 30) {
                                if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                                    // The backend calls take the player UUID as 32 lowercase hex
                                    // characters without dashes.
                                    String uuid = field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                                    net.velneza.network.BackendSync.claimBattlePassRewardAsync(uuid, reward.bp_type, reward.level,
                                        success -> {
                                            // Both callbacks post their chat message through
                                            // execute so it runs on the client thread.
                                            net.minecraft.class_310.method_1551().execute(() -> {
                                                if (field_22787.field_1724 != null) {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                        "§7[OnyxVelneZa] " + (isEnglish() ? "§aYou claimed: §6" : "§aVous avez récupéré : §6") + (isEnglish() && reward.name_en != null && !reward.name_en.isBlank() ? reward.name_en : reward.name)
                                                    ), false);
                                                }
                                            });
                                            // forceSync runs directly in the success callback
                                            // rather than through execute, unlike the chat message
                                            // before it.
                                            net.velneza.client.phone.PhoneDataManager.forceSync(true);
                                        },
                                        err -> {
                                            net.minecraft.class_310.method_1551().execute(() -> {
                                                if (field_22787.field_1724 != null) {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(
                                                        (isEnglish() ? "§cError: " : "§cErreur: ") + err
                                                    ), false);
                                                }
                                            });
                                        }
                                    );
                                    playClickSound();
                                    return true;
                                }
                            }
                        }
                        tierY += 45;
                    }
                } else {
                    // Détail de l'expertise

                    // Bouton "OK" / Retour
                    if (imx >= panelX + 12 && imx <= panelX + 70 && imy >= startY && imy <= startY + 12) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            selectedExpertiseDomain = null;
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }

                    int cardY = startY + 18;

                    // 1. Icône d'information du Pass (clic intercepté)
                    int btnPassX = panelX + leftW - 68;
                    int infoPassX = btnPassX - 16;
                    int infoPassY = cardY + 9;
                    if (imx >= infoPassX - 2 && imx <= infoPassX + 14 && imy >= infoPassY - 2 && imy <= infoPassY + 14) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            return true; // Clic intercepté
                        }
                    }

                    // 2. Bouton "Pass" (Ouvre la vue des récompenses)
                    int btnPassY = cardY + 5;
                    int btnPassW = 50;
                    int btnPassH = 20;
                    if (imx >= btnPassX && imx <= btnPassX + btnPassW && imy >= btnPassY && imy <= btnPassY + btnPassH) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            viewingRewards = true;
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }

                    // 3. Carte Mon Expertise
                    int masteryY = cardY + 36;

                    // 3.1. Icône d'information de Mon Expertise (intercepté au clic pour ne rien faire)
                    boolean en = isEnglish();
                    String openText = "general".equalsIgnoreCase(selectedExpertiseDomain)
                        ? (en ? "Choose an expertise  →" : "Choisir une expertise  →")
                        : (en ? "Daily activities  →" : "Activités quotidiennes  →");
                    // The icon position depends on the rendered label width, so the label text
                    // here must match the drawn one.
                    int openW = field_22793.method_1727(openText);
                    int openX = panelX + leftW - 20 - openW;
                    int infoMasteryX = openX - 16;
                    int infoMasteryY = masteryY + 5;
                    if (imx >= infoMasteryX - 2 && imx <= infoMasteryX + 14 && imy >= infoMasteryY - 2 && imy <= infoMasteryY + 14) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            return true; // Clic intercepté
                        }
                    }

                    if (imx >= panelX + 12 && imx <= panelX + leftW - 12 && imy >= masteryY && imy <= masteryY + 22) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            if ("general".equalsIgnoreCase(selectedExpertiseDomain)) {
                                field_22787.method_1507(new net.velneza.client.mastery.MasteryHubScreen(this));
                            } else {
                                field_22787.method_1507(new net.velneza.client.mastery.MasteryScreen(this, selectedExpertiseDomain));
                            }
                            return true;
                        }
                    }

                    // Bouton "Voir Classement Complet" (y = cardY + 65 + 158)
                    int lbY = cardY + 65;
                    int btnY = lbY + 158;
                    if (imx >= panelX + 16 && imx <= panelX + leftW - 16 && imy >= btnY && imy <= btnY + 20) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            if (field_22787 != null) {
                                field_22787.method_1507(new net.velneza.leaderboard.LeaderboardScreen(selectedExpertiseDomain, this));
                            }
                            return true;
                        }
                    }
                }
            }
        }

        // Hover/click logic if on Gyms tab (Tab 3)
        if (currentTab == 3 && state != null) {
            int leftW = 270;
            int startY = panelY + 70 - scrollOffset;

            if (selectedArenaId == null) {
                // Grille des 8 emplacements de badges (2 rangées de 4)
                int badgeSize = 52;
                int spacingX = 8;
                int spacingY = 12;

                int gridBottomY = startY;
                for (int i = 0; i < 8; i++) {
                    int row = i / 4;
                    int col = i % 4;
                    int bx = panelX + 16 + col * (badgeSize + spacingX);
                    // Row pitch is 76 pixels (badge 52, spacing 12, label 12), column pitch 60;
                    // gridBottomY ends at startY + 150 after the second row.
                    int by = startY + row * (badgeSize + spacingY + 12);
                    gridBottomY = Math.max(gridBottomY, by + badgeSize + 22);

                    if (imx >= bx && imx <= bx + badgeSize && imy >= by && imy <= by + badgeSize) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            BackendSync.OfficialArenaInfo arena = null;
                            if (state.officialArenas != null) {
                                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                                    if (oa.badge_value == i + 1) {
                                        arena = oa;
                                        break;
                                    }
                                }
                            }
                            // Slot i shows the arena whose badge_value is i + 1; a slot with none
                            // gets a synthetic empty-slot-N id that the detail view recognises by
                            // its prefix.
                            selectedArenaId = (arena != null) ? arena.arena_id : "empty-slot-" + (i + 1);
                            scrollOffset = 0;
                            scrollVelocity = 0f;
                            playClickSound();
                            return true;
                        }
                    }
                }

                // Accordéon "Historique d'Arène" pliable
                int accordionX = panelX + 12;
                int accordionW = leftW - 24;
                int accordionH = 22;
                int accordionY = gridBottomY + 10;

                if (imx >= accordionX && imx <= accordionX + accordionW && imy >= accordionY && imy <= accordionY + accordionH) {
                    if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                        profileHistoryExpanded = !profileHistoryExpanded;
                        playClickSound();
                        return true;
                    }
                }

                if (profileHistoryExpanded) {
                    int listY = accordionY + accordionH + 10;
                    List<BackendSync.WonArenaInfo> sortedWon = state.wonArenas != null ? new ArrayList<>(state.wonArenas) : new ArrayList<>();
                    // Official arenas (type OFFICIAL or badge 1 to 8) sort first; ArrayList.sort
                    // is stable, so the received order holds within each group. The render side
                    // must order rows the same way or clicks land on the wrong arena.
                    sortedWon.sort((a, b) -> {
                        boolean aOfficial = "OFFICIAL".equalsIgnoreCase(a.type) || (a.badge_value >= 1 && a.badge_value <= 8);
                        boolean bOfficial = "OFFICIAL".equalsIgnoreCase(b.type) || (b.badge_value >= 1 && b.badge_value <= 8);
                        if (aOfficial && !bOfficial) return -1;
                        if (!aOfficial && bOfficial) return 1;
                        return 0;
                    });

                    // Vérifier si on clique sur une des arènes gagnées
                    for (BackendSync.WonArenaInfo wa : sortedWon) {
                        // Each row is 28 pixels tall on a 32-pixel pitch.
                        if (imx >= panelX + 16 && imx <= panelX + leftW - 16 && imy >= listY && imy < listY + 28) {
                            if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                                selectedArenaId = wa.arena_id;
                                scrollOffset = 0;
                                scrollVelocity = 0f;
                                playClickSound();
                                return true;
                            }
                        }
                        listY += 32;
                    }

                    // An empty history still takes 18 pixels for its placeholder line, which moves
                    // the full-history button down.
                    if (sortedWon.isEmpty()) listY += 18;

                    // Bouton Historique complet
                    int fullY = listY + 4;
                    if (imx >= panelX + 16 && imx <= panelX + leftW - 16 && imy >= fullY && imy <= fullY + 22) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            playClickSound();
                            if (field_22787 != null) {
                                field_22787.method_1507(new net.velneza.arena.gui.ArenaBattleHistoryScreen(this));
                            }
                            return true;
                        }
                    }
                }
            } else {
                // Détail de l'arène sélectionnée

                // Bouton "OK" / Retour
                if (imx >= panelX + 12 && imx <= panelX + 70 && imy >= startY && imy <= startY + 12) {
                    if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                        selectedArenaId = null;
                        scrollOffset = 0;
                        scrollVelocity = 0f;
                        playClickSound();
                        return true;
                    }
                }

                // Clic sur le bouton d'accès (Warp/Request)
                Object arenaObj = findArenaById(selectedArenaId);
                String warpStructure = "";
                if (arenaObj instanceof BackendSync.OfficialArenaInfo) {
                    warpStructure = ((BackendSync.OfficialArenaInfo) arenaObj).warp_structure;
                } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                    warpStructure = ((BackendSync.WonArenaInfo) arenaObj).warp_structure;
                }
                // The access and rating buttons are only hit-tested when the arena has a non-blank
                // warp structure, so empty slots and arenas without one never react here.
                if (warpStructure != null && !warpStructure.trim().isEmpty()) {
                    boolean isEn = isEnglish();
                    String scheduleStr = isEn ? "No schedule" : "Aucun planning";
                    String descStr = isEn ? "No description available for this gym." : "Aucune description disponible pour cette arène.";
                    String rulesStr = isEn ? "No specific rules configured." : "Aucune règle spécifique configurée.";

                    if (arenaObj instanceof BackendSync.OfficialArenaInfo) {
                        BackendSync.OfficialArenaInfo arena = (BackendSync.OfficialArenaInfo) arenaObj;
                        scheduleStr = (arena.current_schedule != null && !arena.current_schedule.isEmpty()) ? arena.current_schedule : scheduleStr;
                        descStr = (arena.description != null && !arena.description.isEmpty()) ? arena.description : descStr;
                        rulesStr = (arena.rules != null && !arena.rules.isEmpty()) ? arena.rules : rulesStr;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                        descStr = isEn ? "This is a community or archived arena you have defeated." : "Il s'agit d'une arène communautaire ou archivée que vous avez vaincue.";
                    } else if (selectedArenaId != null && selectedArenaId.startsWith("empty-slot-")) {
                        descStr = isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.";
                    }

                    int maxW = leftW - 36;
                    int schedLinesCount = getWrappedScheduleLinesCount(field_22793, scheduleStr, isEn, maxW);

                    int descLines = wrapParagraphs(descStr, maxW).size();
                    int rulesLines = wrapParagraphs(rulesStr, maxW).size();
                    final int SMALL_LINE_H = field_22793.field_2000 + 4;
                    final int BLOCK_LINE_H = field_22793.field_2000 + 2;
                    int schedH = (schedLinesCount * SMALL_LINE_H) + 8;
                    int descH = (descLines * BLOCK_LINE_H) + 8;
                    int rulesH = (rulesLines * BLOCK_LINE_H) + 8;

                    String arenaId = "";
                    String arenaName = "";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo) {
                        arenaId = ((BackendSync.OfficialArenaInfo) arenaObj).arena_id;
                        arenaName = ((BackendSync.OfficialArenaInfo) arenaObj).display_name;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                        arenaId = ((BackendSync.WonArenaInfo) arenaObj).arena_id;
                        arenaName = ((BackendSync.WonArenaInfo) arenaObj).display_name;
                    }

                    boolean hasWon = hasPlayerWonArena(arenaId);
                    GymButtonProps props = getGymButtonProps(arenaObj, isEn);

                    // Position Y du bouton d'accès (y)
                    int totalW = hasWon ? 210 : 160;
                    int btnX = panelX + (leftW - totalW) / 2;

                    // The offset sum must track the detail layout: the fixed parts add up to 203,
                    // so with one line each and field_2000 at 9, schedH 21, descH 19 and rulesH 19
                    // put the button at startY + 262.
                    int btnY = startY + 20 + 16 + 85 + 10 + 14 + schedH + 10 + 14 + descH + 10 + 14 + rulesH + 10;
                    int btnW = hasWon ? 120 : 160;
                    int btnH = 20;

                    if (imx >= btnX && imx <= btnX + btnW && imy >= btnY && imy <= btnY + btnH) {
                        if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                            // A disabled button still consumes the click and plays the sound.
                            if (props.enabled) {
                                if ("WARP".equalsIgnoreCase(props.actionType)) {
                                    if (field_22787 != null && field_22787.field_1724 != null) {
                                        // Sends the command "warp" followed by the trimmed
                                        // structure name.
                                        field_22787.field_1724.field_3944.method_45731("warp " + warpStructure.trim());
                                        field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14879, 1.0f, 1.0f);
                                    }
                                } else if ("REQUEST".equalsIgnoreCase(props.actionType)) {
                                    if (field_22787 != null && field_22787.field_1724 != null) {
                                        String selfName = field_22787.field_1724.method_5477().getString();
                                        field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(isEn ?
                                            "§e[Poke-Phone] §6Sending participation request..." :
                                            "§e[Poke-Phone] §6Envoi de la demande de participation..."), false);
                                        net.velneza.VelneZaMod.getArenaApiClient().requestParticipation(arenaId, selfName).thenAccept(res -> {
                                            // The request completes off the click, so the chat
                                            // messages and sound are posted back through execute.
                                            field_22787.execute(() -> {
                                                // Only the presence of a success key is checked, not
                                                // its value; any other or null response shows the
                                                // failure message.
                                                if (res != null && res.has("success")) {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(isEn ?
                                                        "§d[Poke-Phone] §aRequest sent successfully. You will receive a response when the champion is available." :
                                                        "§d[Poke-Phone] §aDemande bien envoyée. Vous recevrez une réponse lorsque la personne est disponible."), false);
                                                    field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15224, 1.0f, 1.0f);
                                                    net.velneza.client.phone.PhoneDataManager.forceSync();
                                                } else {
                                                    field_22787.field_1724.method_7353(net.minecraft.class_2561.method_43470(isEn ?
                                                        "§d[Poke-Phone] §cFailed to send request. The champion might be offline or unavailable." :
                                                        "§d[Poke-Phone] §cÉchec de la demande. Le champion est peut-être hors ligne ou indisponible."), false);
                                                }
                                            });
                                        });
                                    }
                                }
                            }
                            playClickSound();
                            return true;
                        }
                    }

                    // Bouton Noter
                    if (hasWon) {
                        int noterX = btnX + btnW + 10;
                        int noterW = 80;
                        if (imx >= noterX && imx <= noterX + noterW && imy >= btnY && imy <= btnY + btnH) {
                            if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                                if (field_22787 != null) {
                                    field_22787.method_1507(new net.velneza.arena.gui.ArenaRateScreen(this, arenaId, arenaName, myRatingFor(arenaId)));
                                }
                                playClickSound();
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Hover/click logic if on Quests tab (Tab 4)
        if (currentTab == 4 && state != null) {
            int leftW = 270;
            int scrollY = panelY + 70 - scrollOffset;

            // 1. Toggle Suivi Automatique des Quêtes
            int toggleX = panelX + leftW - 112;
            int toggleY = scrollY;
            if (imx >= toggleX && imx <= toggleX + 100 && imy >= toggleY && imy <= toggleY + 16) {
                if (imy >= panelY + 68 && imy <= panelY + 68 + 204) {
                    // The local flag flips right away; quests are only refreshed once the backend
                    // reports success.
                    boolean newState = !net.velneza.client.phone.QuestManager.isAutoTrackEnabled();
                    net.velneza.client.phone.QuestManager.setAutoTrackEnabled(newState);
                    String uuid = field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                    net.velneza.network.BackendSync.toggleAutoTrackAsync(uuid, newState, success -> {
                        if (success) {
                            net.minecraft.class_310.method_1551().execute(() -> {
                                net.velneza.client.phone.QuestManager.refreshQuests(uuid, true);
                            });
                        }
                    });
                    playClickSound();
                    return true;
                }
            }

            scrollY += 25;

            // All quests, split below into story, ephemeral and history groups.
            java.util.List<net.velneza.client.phone.QuestManager.Quest> allQuests = net.velneza.client.phone.QuestManager.getAllQuests();

            // 0. Dynamic Arena Quest (à la volée)
            if (net.velneza.client.gui.LeagueSideMenuScreen.enEpreuve) {
                net.velneza.client.phone.QuestManager.Quest arenaQuest = net.velneza.client.phone.QuestManager.getArenaDynamicQuest();
                if (arenaQuest != null) {
                    scrollY += 14; // header
                    boolean expanded = arenaQuest.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(arenaQuest, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, arenaQuest, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }

            // 1. Dynamic Storyline (Ongoing Adventure / Saga)
            java.util.List<net.velneza.client.phone.QuestManager.Quest> storyQuests = new java.util.ArrayList<>();
            for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
                // Story, ephemeral and history sections are laid out in this fixed order, each
                // adding a 14-pixel header only when non-empty and 5 pixels between rows. Row
                // height depends on whether the quest is the selected one, so this walk must
                // mirror the render exactly.
                if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && !q.claimed) {
                    storyQuests.add(q);
                }
            }
            if (!storyQuests.isEmpty()) {
                scrollY += 14; // header
                for (net.velneza.client.phone.QuestManager.Quest q : storyQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, q, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }

            // 2. Ephemeral Quests (Daily, Weekly & Monthly)
            java.util.List<net.velneza.client.phone.QuestManager.Quest> ephemeralQuests = new java.util.ArrayList<>();
            for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
                if ("daily".equalsIgnoreCase(q.questType) || "weekly".equalsIgnoreCase(q.questType) || "monthly".equalsIgnoreCase(q.questType)) {
                    ephemeralQuests.add(q);
                }
            }
            // Daily before weekly before monthly; the filter above means nothing else reaches the
            // fallback rank 2 except monthly.
            ephemeralQuests.sort((q1, q2) -> {
                int p1 = ("daily".equalsIgnoreCase(q1.questType)) ? 0 : ("weekly".equalsIgnoreCase(q1.questType) ? 1 : 2);
                int p2 = ("daily".equalsIgnoreCase(q2.questType)) ? 0 : ("weekly".equalsIgnoreCase(q2.questType) ? 1 : 2);
                return Integer.compare(p1, p2);
            });
            if (!ephemeralQuests.isEmpty()) {
                scrollY += 14; // header
                for (net.velneza.client.phone.QuestManager.Quest q : ephemeralQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, q, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }

            // 3. Completed Arcs / History
            java.util.List<net.velneza.client.phone.QuestManager.Quest> historyQuests = new java.util.ArrayList<>();
            for (net.velneza.client.phone.QuestManager.Quest q : allQuests) {
                // Claimed story quests go to history and unclaimed ones to the storyline section,
                // so each appears once; quest types outside both lists take no space.
                if (("main".equalsIgnoreCase(q.questType) || "secondary".equalsIgnoreCase(q.questType) || "special".equalsIgnoreCase(q.questType)) && q.claimed) {
                    historyQuests.add(q);
                }
            }
            if (!historyQuests.isEmpty()) {
                scrollY += 14; // header
                for (net.velneza.client.phone.QuestManager.Quest q : historyQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, leftW - 24);
                    if (processQuestClick(imx, imy, panelX + 12, scrollY, leftW - 24, rh, q, panelY + 68, panelY + 68 + 204)) {
                        return true;
                    }
                    scrollY += rh + 5;
                }
            }
        }

        int max = getMaxScroll();
        if (max > 0 && button == 0) {
            int panelXsb = (field_22789 - 420) / 2;
            int contentTop = lastDrawTop + 68;
            int contentBottom = contentTop + 204;
            int sbH = contentBottom - contentTop;
            int visibleH = sbH;
            int totalH = max + visibleH;
            // The thumb shows the visible share of the content: with max 204, thumbH is 102, and
            // scrollOffset 102 puts it 51 pixels down the track. It never shrinks below 16 pixels.
            float ratio = (float) visibleH / totalH;
            int thumbH = Math.max(16, (int)(sbH * ratio));
            float scrollP = (float) scrollOffset / max;
            int thumbY = contentTop + (int)((sbH - thumbH) * scrollP);
            // The scrollbar sits just right of the 270-pixel left column.
            int sbX = panelXsb + 272;
            // Hit zone: 4 px left of sbX through sbX+10.
            if (mx >= sbX - 4 && mx <= sbX + 10) {
                if (my >= thumbY && my <= thumbY + thumbH) {
                    // Grabbing the thumb records the start point so dragging moves by delta, and
                    // stops any inertia.
                    draggingProfileScrollbar = true;
                    scrollbarDragStartY = my;
                    scrollbarDragStartOffset = scrollOffset;
                    scrollVelocity = 0f;
                } else if (my >= contentTop && my <= contentBottom) {
                    // Normalize against thumbH so the thumb center lands on the cursor.
                    double ratio2 = (my - contentTop - thumbH / 2.0) / (sbH - thumbH);
                    // A track click centres the thumb on the cursor, clamped to 0..max.
                    scrollOffset = net.minecraft.class_3532.method_15340((int)(ratio2 * max), 0, max);
                    scrollVelocity = 0f;
                }
                // Any click in the scrollbar column is consumed, even outside the track.
                return true;
            }
        }

        return super.method_25402(mx, my, button);
    }
}
