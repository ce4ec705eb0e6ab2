package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.CommunityViewerCapabilities;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityExpertise;
import net.velneza.community.model.CommunityMember;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class CommunityHubScreen extends class_437 {


    private String selectedBranchDomain = null;

    private String selectedTechDomain = null;
    private int selectedTechLevel = 0;
    private final CommunityManager manager = CommunityManager.get();
    private JsonArray communityQuests = new JsonArray();
    private JsonObject communityProgression = new JsonObject();
    private float techDetailsScroll = 0f;
    private int panelH = 280;
    private int py;

    private void renderTechnology(class_332 ctx, int contentX, int contentY, int contentW, int mx, int my) {
        int detailsW = 140;
        // The tree takes the width the details panel leaves, minus an 8 pixel gap. dX below uses
        // the same gap.
        int treeW = contentW - detailsW - 8;
        int treeH = panelH - (contentY - py) - 10;

        // Panneau principal de l'arbre
        ModernRenderer.drawRoundedRectWithBorder(ctx, contentX, contentY, treeW, treeH, 10,
                0xFF0B1019, 0x3038BDF8, 1);

        // The order of this array sets the index used for branchIcons and branchColors below. The
        // card loop also assumes exactly six entries.
        String[] branches = {"combat", "exploration", "social", "community", "commerce", "evenementiel"};
        int[] branchMaxLevels = new int[branches.length];
        for (int i = 0; i < branches.length; i++) {
            branchMaxLevels[i] = CommunityTechnologySegments.maximum(branches[i]);
        }

        if (selectedBranchDomain == null) {
            // ── VUE 6 ONGLETS DE BRANCHES ──
            int spacingX = 8, spacingY = 4;
            int cardW = treeW - 2 * spacingX;
            // Six cards leave seven gaps: one above, five between and one below. With treeH 250
            // and spacingY 4, each card is (250 - 28) / 6 = 37 pixels tall.
            int cardH = (treeH - 7 * spacingY) / 6; // 6 rangées de branches

            String[] branchIcons = {"⚔", "🧭", "👥", "🏆", "🪙", "📅"};
            int[] branchColors = {
                0xFFEF4444, 0xFF3B82F6, 0xFF06B6D4, 0xFFA855F7, 0xFFF59E0B, 0xFFEC4899
            };

            for (int i = 0; i < 6; i++) {
                int cardX = contentX + spacingX;
                int cardY = contentY + spacingY + i * (cardH + spacingY);
                // Hover highlighting is turned off while a modal is open, so cards do not react
                // underneath it.
                boolean hovered = !isModalOpen() && mx >= cardX && mx <= cardX + cardW && my >= cardY && my <= cardY + cardH;

                // Fond et bordure
                int bg = hovered ? 0xFF172338 : 0xFF0F172A;
                int border = hovered ? 0xFF38BDF8 : 0x3538BDF8;
                ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, cardY, cardW, cardH, 7, bg, border, 1);

                // Barre latérale de couleur
                ctx.method_25294(cardX + 2, cardY + 3, cardX + 5, cardY + cardH - 3, branchColors[i]);

                String domain = branches[i];
                String name = getBranchDisplayName(domain);
                int lvl = getTechnologyLevel(domain);

                // Nom de branche
                ctx.method_51433(field_22793,
                        branchIcons[i] + " §f" + name, cardX + 10, cardY + 3, 0xFFFFFFFF, false);

                // Niveau (badge)
                String lvlStr = "Lvl " + lvl + "/" + branchMaxLevels[i];
                int lvlW = field_22793.method_1727(lvlStr) + 8;
                ModernRenderer.drawRoundedRectWithBorder(ctx, cardX + cardW - lvlW - 6, cardY + 2, lvlW, 11, 4,
                        0x401E293B, 0x4038BDF8, 1);
                ctx.method_25300(field_22793,
                        "§7" + lvlStr, cardX + cardW - 6 - lvlW / 2, cardY + 3, 0xFFCBD5E1);

                // Barre de progression de la branche
                float pct = (float) lvl / branchMaxLevels[i];
                int barX = cardX + 10;
                int barY = cardY + cardH - 6;
                int barW = cardW - 20;
                int barH = 3;
                ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF1E293B);
                // At level 0 no fill is drawn, so only the track shows.
                if (pct > 0) {
                    ctx.method_25294(barX, barY, barX + (int) (barW * pct), barY + barH, branchColors[i]);
                }
            }

        } else {
            // ── ARBRE TECHNOLOGIQUE DE LA BRANCHE SÉLECTIONNÉE ──
            int btnX = contentX + 8;
            int btnY = contentY + 8;
            int btnW = 55, btnH = 16;
            boolean retHovered = !isModalOpen() && mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 5, retHovered ? 0xDD0284C7 : 0xAA0369A1, 0xFF38BDF8, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§f← Back" : "§f← Retour", btnX + btnW / 2, btnY + 4, 0xFFFFFFFF);

            String displayName = getBranchDisplayName(selectedBranchDomain);
            // The title is centred in the space to the right of the back button, not across the
            // whole tree panel.
            int titleCenterX = contentX + btnW + 8 + (treeW - btnW - 16) / 2;
            ctx.method_25300(field_22793,
                    "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Branch " : "Branche ") + displayName, titleCenterX, contentY + 12, 0xFFFFFFFF);

            int maxL = CommunityTechnologySegments.maximum(selectedBranchDomain);
            int centerX = contentX + treeW / 2;
            int centerY = contentY + treeH / 2 + 6;
            int currentL = getTechnologyLevel(selectedBranchDomain);

            drawTechConnections(ctx, selectedBranchDomain, centerX, centerY, treeW, treeH, currentL);

            for (int l = 1; l <= maxL; l++) {
                int nodeX = getTechNodeX(selectedBranchDomain, l, centerX, treeW);
                int nodeY = getTechNodeY(selectedBranchDomain, l, centerY, treeH);

                int nodeColor;
                // A node is green up to the current level, yellow for the next tier and grey for
                // the tiers after it.
                if (currentL >= l) {
                    nodeColor = 0xFF22C55E; // Terminé -> Vert
                } else if (currentL == l - 1) {
                    nodeColor = 0xFFF59E0B; // Prochaine étape -> Jaune
                } else {
                    nodeColor = 0xFF64748B; // Future étape verrouillée -> Gris
                }

                // Sélection
                if (selectedBranchDomain.equals(selectedTechDomain) && l == selectedTechLevel) {
                    drawHollowCircle(ctx, nodeX, nodeY, 11, 0xFF38BDF8);
                    drawHollowCircle(ctx, nodeX, nodeY, 10, 0xFF38BDF8);
                }

                // Nœud
                ModernRenderer.drawCircle(ctx, nodeX, nodeY, 7, nodeColor);
                ctx.method_25300(field_22793,
                        String.valueOf(l), nodeX, nodeY - 4, 0xFFFFFFFF);

                // Numéro d'étape en dessous
                String lvlTag = (LanguageUtil.isEnglish() ? "§7Tier " : "§7Niv. ") + l;
                ctx.method_25300(field_22793,
                        lvlTag, nodeX, nodeY + 10, 0xFFAAAAAA);
            }
        }

        // ── PANNEAU DE DÉTAILS (DROITE) ──
        int detailsY = contentY;
        int dX = contentX + treeW + 8;

        // Panneau de détails
        ModernRenderer.drawRoundedRectWithBorder(ctx, dX, detailsY, detailsW, treeH, 10, 0xFF0B1019, 0x4038BDF8, 1);
        var itemManager = ItemManager.get();
        itemManager.getCurrentPrice();

        // With no technology selected, the panel shows a prompt and a donate button in place of
        // the node details.
        if (selectedTechDomain == null) {
            // Empty panel
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§6✦ §f§lDETAILS" : "§6✦ §f§lDÉTAILS", dX + detailsW/2, detailsY + 10, 0xFFFFFFFF);

            int msgY = detailsY + 35;
            if (LanguageUtil.isEnglish()) {
                ctx.method_25300(field_22793, "§7Select", dX + detailsW/2, msgY, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7a branch", dX + detailsW/2, msgY + 12, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7to display", dX + detailsW/2, msgY + 24, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7its tech tree.", dX + detailsW/2, msgY + 36, 0xFFAAAAAA);
            } else {
                ctx.method_25300(field_22793, "§7Sélectionnez", dX + detailsW/2, msgY, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7une branche", dX + detailsW/2, msgY + 12, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7pour afficher", dX + detailsW/2, msgY + 24, 0xFFAAAAAA);
                ctx.method_25300(field_22793, "§7ses technologies.", dX + detailsW/2, msgY + 36, 0xFFAAAAAA);
            }

            int donBy = detailsY + treeH - 26;
            boolean hovDon = !isModalOpen() && mx >= dX + 8 && mx <= dX + detailsW - 8 && my >= donBy && my <= donBy + 18;
            ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, detailsW - 16, 18, 6,
                    hovDon ? 0xDD0284C7 : 0xAA0369A1, 0xFF38BDF8, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§f🪙 Donate" : "§f🪙 Faire un Don", dX + detailsW/2, donBy + 5, 0xFFFFFFFF);
        } else {
            String branchName = getBranchDisplayName(selectedTechDomain);
            ctx.method_51433(field_22793,
                    "§6✦ §f§l" + branchName, dX + 8, detailsY + 8, 0xFFFFFFFF, false);

            // Nom de la technologie
            String techName = getTechName(selectedTechDomain, selectedTechLevel);
            List<class_5481> techLines = field_22793
                    .method_1728(class_2561.method_43470("§b" + techName), detailsW - 16);
            int techY = detailsY + 20;
            for (class_5481 tl : techLines) {
                ctx.method_51430(field_22793, tl, dX + 8, techY, 0xFFFFFFFF, false);
                techY += 9;
            }

            // Description de l'avantage / gain
            int currentL = getTechnologyLevel(selectedTechDomain);
            // A tier counts as unlocked once the branch level reaches it. Only the tier right
            // after the current level is available to buy.
            boolean isUnlocked = currentL >= selectedTechLevel;
            boolean isAvailable = currentL == selectedTechLevel - 1;

            String benefitText = getTechBenefitText(selectedTechDomain, selectedTechLevel);
            List<class_5481> lines = field_22793
                    .method_1728(class_2561.method_43470(benefitText), detailsW - 16);

            // Lister les quêtes liées à ce nœud de la branche
            List<JsonObject> activeQs = new ArrayList<>();
            // A quest blocks the upgrade only if its completed flag is 0 and its progress is still
            // below its goal. Reaching the goal counts as done even when the flag is not set yet.
            boolean allQuestsCompleted = true;
            if (communityQuests != null) {
                for (int i = 0; i < communityQuests.size(); i++) {
                    JsonObject q = communityQuests.get(i).getAsJsonObject();
                    // Quests match on domain ignoring case, and on the exact node level being
                    // shown.
                    if (q.get("domain").getAsString().equalsIgnoreCase(selectedTechDomain) &&
                        q.get("node_level").getAsInt() == selectedTechLevel) {
                        activeQs.add(q);
                        // Quête bloquante si elle n'est pas terminée
                        if (q.get("completed").getAsInt() == 0) {
                            if (q.get("progress").getAsInt() < q.get("goal").getAsInt()) {
                                allQuestsCompleted = false;
                            }
                        }
                    }
                }
            }

            // Calculer la hauteur totale du panneau de détails (lignes + quêtes)
            int scrollAreaTop = techY + 4;
            int scrollAreaBottom = detailsY + treeH - 52;
            // The area is kept at least 10 pixels high even when the title wraps onto many lines.
            int scrollAreaH = Math.max(10, scrollAreaBottom - scrollAreaTop);

            // This estimate drives maxDetailsScroll, so it has to follow the lY increments in the
            // drawing loop below. If one changes without the other, the last rows get cut off or
            // the scroll runs past the end.
            int totalDetailsH = lines.size() * 10; // hauteur des lignes de bénéfices
            if (!activeQs.isEmpty()) {
                totalDetailsH += 12; // titre des missions requises
                for (JsonObject q : activeQs) {
                    String qName = q.get("name").getAsString();
                    List<class_5481> qLines = field_22793
                            .method_1728(class_2561.method_43470(qName), detailsW - 16);
                    totalDetailsH += qLines.size() * 9 + 17; // hauteur des lignes de nom + progression + barre
                }
            }

            // This clamp runs every frame. If the content shrinks, for example when another node
            // with fewer lines is picked, the old offset is pulled back into range before it is
            // used.
            int maxDetailsScroll = Math.max(0, totalDetailsH - scrollAreaH);
            if (techDetailsScroll < 0) techDetailsScroll = 0;
            if (techDetailsScroll > maxDetailsScroll) techDetailsScroll = (float) maxDetailsScroll;

            // Activer le ciseau (Scissor) pour clipper les détails verticalement
            ctx.method_44379(dX + 4, scrollAreaTop, dX + detailsW - 4, scrollAreaBottom);

            // Content is shifted up by the scroll offset, so rows above the area fall outside the
            // scissor.
            int lY = scrollAreaTop - (int) techDetailsScroll;
            for (class_5481 line : lines) {
                ctx.method_51430(field_22793, line, dX + 8, lY, 0xFFCBD5E1, false);
                lY += 10;
            }

            // Quêtes requises pour ce nœud (s'il y en a)
            if (!activeQs.isEmpty()) {
                lY += 2;
                ctx.method_51433(field_22793,
                        LanguageUtil.isEnglish() ? "§6Required missions:" : "§6Missions requises :", dX + 8, lY, 0xFFFFFFFF, false);
                lY += 10;

                for (JsonObject q : activeQs) {
                    String qName = q.get("name").getAsString();
                    List<class_5481> qLines = field_22793
                            .method_1728(class_2561.method_43470(qName), detailsW - 16);
                    for (class_5481 ql : qLines) {
                        ctx.method_51430(field_22793, ql, dX + 8, lY, 0xFF94A3B8, false);
                    lY += 9;
                    }
                    // Statut de progression
                    int prog = q.get("progress").getAsInt();
                    int goal = q.get("goal").getAsInt();
                    ctx.method_51433(field_22793,
                            String.format("§7%d / %d", prog, goal), dX + 8, lY, 0xFFCBD5E1, false);
                    lY += 9;

                    // Petite barre de progression de quête
                    float pct = Math.min(1, (float) prog / goal);
                    ctx.method_25294(dX + 8, lY, dX + detailsW - 8, lY + 3, 0xFF1E293B);
                    ctx.method_25294(dX + 8, lY, dX + 8 + (int)((detailsW - 16) * pct), lY + 3, 0xFF22C55E);
                    lY += 5;
                }
            }

            // Désactiver le ciseau
            ctx.method_44380();

            // Barre de défilement verticale (Scrollbar)
            if (maxDetailsScroll > 0) {
                int trackX = dX + detailsW - 4;
                int trackH = scrollAreaH;
                // The thumb length is scaled by the visible fraction, with a minimum of 12 pixels.
                // With trackH 100 and totalDetailsH 250 it is 40. With a scroll of 75 out of a
                // maximum of 150, it starts (100 - 40) * 0.5 = 30 pixels down the track.
                int thumbH = Math.max(12, (int) ((double) trackH * scrollAreaH / totalDetailsH));
                int thumbY = scrollAreaTop + (int) ((trackH - thumbH) * ((double) techDetailsScroll / maxDetailsScroll));
                ctx.method_25294(trackX, scrollAreaTop, trackX + 2, scrollAreaTop + trackH, 0x22FFFFFF);
                ctx.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0x8038BDF8);
            }

            int cost = getTechCost(selectedTechDomain, selectedTechLevel);
            double costLwc = getTechCostLwc(selectedTechDomain);
            if (!isUnlocked) {
                // Afficher le coût
                int costY = detailsY + treeH - 48;
                // The price appears only when the P$ cost is positive and the LWC equivalent is
                // finite. Otherwise a loading placeholder is shown.
                if (cost > 0 && Double.isFinite(costLwc)) {
                    // Coût au format P$
                    ctx.method_25303(field_22793,
                            String.format(Locale.US, LanguageUtil.isEnglish() ? "§7Cost: §e%,d P$" : "§7Coût : §e%,d P$", cost), dX + 8, costY, 0xFFFFFFFF);
                    // Équivalent LWC
                    ctx.method_51433(field_22793,
                            String.format(Locale.US, "§8(≈ %,.2f LWC)", costLwc), dX + 8, costY + 10, 0xFF94A3B8, false);
                } else {
                    ctx.method_51433(field_22793,
                            LanguageUtil.isEnglish() ? "§7Cost: §bloading…" : "§7Coût : §bchargement…", dX + 8, costY + 4, 0xFFCBD5E1, false);
                }
            } else {
                ctx.method_25303(field_22793,
                        LanguageUtil.isEnglish() ? "§a✔ Technology unlocked" : "§a✔ Technologie débloquée", dX + 8, detailsY + treeH - 42, 0xFF10B981);
            }

            int donBy = detailsY + treeH - 26;
            int btnW = detailsW - 16;
            // The upgrade button appears only for the next tier. Unlocked tiers get a donate
            // button, and later tiers show a locked label.
            if (!isUnlocked && isAvailable) {
                // Logique de montée en niveau selon le trésor de la communauté
                boolean canAfford = false;
                CommunityData activeComm = manager.getActiveCommunity();
                // The LWC and LWRC treasury balances are added together and compared against the
                // LWC cost. A cost that is not finite never counts as affordable.
                if (activeComm != null && Double.isFinite(costLwc) && (activeComm.lwcTreasuryBalance + activeComm.lwrcTreasuryBalance) >= costLwc) {
                    canAfford = true;
                }

                // Must be Owner or Deputy of the community
                boolean isStaff = isOwnerOrAdjoint();
                // All three conditions are needed. The label below reports the first one that
                // fails, checked in this order: role, missions, treasury.
                boolean canUpgrade = canAfford && isStaff && allQuestsCompleted;

                boolean hovUp = !isModalOpen() && mx >= dX + 8 && mx <= dX + 8 + btnW && my >= donBy && my <= donBy + 18;
                int bgUp = canUpgrade ? (hovUp ? 0xDD16A34A : 0xAA15803D) : 0x301E293B;
                int borderUp = canUpgrade ? 0xFF22C55E : 0x30475569;
                ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, btnW, 18, 6, bgUp, borderUp, 1);

                String btnLabel = LanguageUtil.isEnglish() ? "Upgrade" : "Améliorer";
                if (!isStaff) {
                    btnLabel = LanguageUtil.isEnglish() ? "Owner/Adj req." : "Chef/Adj requis";
                } else if (!allQuestsCompleted) {
                    btnLabel = LanguageUtil.isEnglish() ? "Missions req." : "Missions req.";
                } else if (!canAfford) {
                    btnLabel = LanguageUtil.isEnglish() ? "Low Treasury" : "Trésor. Insuff.";
                }

                ctx.method_25300(field_22793,
                        (canUpgrade ? "§a§l" : "§7") + btnLabel, dX + detailsW / 2, donBy + 5, 0xFFFFFFFF);
            } else if (isUnlocked) {
                // Possibilité de faire un don même débloqué
                boolean hovDon = !isModalOpen() && mx >= dX + 8 && mx <= dX + 8 + btnW && my >= donBy && my <= donBy + 18;
                ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, btnW, 18, 6,
                        hovDon ? 0xDD0284C7 : 0xAA0369A1, 0xFF38BDF8, 1);
                ctx.method_25300(field_22793,
                        LanguageUtil.isEnglish() ? "§f🪙 Donate" : "§f🪙 Faire un Don", dX + detailsW / 2, donBy + 5, 0xFFFFFFFF);
            } else {
                ModernRenderer.drawRoundedRectWithBorder(ctx, dX + 8, donBy, btnW, 18, 6, 0x251E293B, 0x30475569, 1);
                ctx.method_25300(field_22793,
                        LanguageUtil.isEnglish() ? "§8Locked tier" : "§8Niveau verrouillé", dX + detailsW / 2, donBy + 5, 0xFF888888);
            }
        }
    }

    /**
     * This returns the level of the first expertise whose domain matches, ignoring case. It
     * returns 0 when the list is null or has no match.
     */
    private int getDomainLevel(String domain) {
        List<CommunityExpertise> values = displayedExpertises();
        if (values == null) return 0;
        for (CommunityExpertise exp : values) {
            if (exp.domain.equalsIgnoreCase(domain)) return exp.level;
        }
        return 0;
    }

    /**
     * Any error while reading the payload is reported through warnPayload and treated as level 0,
     * so the screen keeps drawing.
     */
    private int getTechnologyLevel(String domain) {
        try {
            JsonObject progression = displayedProgression();
            // A progression without a technologies array means every branch is at level 0.
            if (progression.has("technologies")) {
                for (Object entry : progression.getAsJsonArray("technologies")) {
                    JsonObject row = ((JsonElement) entry).getAsJsonObject();
                    if (domain.equalsIgnoreCase(row.get("domain").getAsString())) return row.get("level").getAsInt();
                }
            }
            return 0;
        } catch (Exception error) {
            warnPayload("technology-level", error);
            return 0;
        }
    }

    /**
     * Returns true if the local player may manage the community: from the viewer capabilities when present,
     * otherwise from the Owner or Deputy (Adjoint) role.
     */
    private boolean isOwnerOrAdjoint() {
        // The mere presence of viewer_capabilities decides the result. When it is present, a
        // denied capability is not overridden by the member's role.
        if (communityProgression.has("viewer_capabilities")) {
            return CommunityViewerCapabilities.allows(communityProgression, "manage_channels");
        }
        CommunityMember self = manager.getSelfMember();
        // With no known self member, the viewer is treated as lacking rights.
        if (self == null) return false;
        return "owner".equalsIgnoreCase(self.role) || "adjoint".equalsIgnoreCase(self.role);
    }
}
