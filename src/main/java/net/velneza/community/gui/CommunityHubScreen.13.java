package net.velneza.community.gui;

import com.google.gson.JsonObject;
import net.velneza.community.CommunityProgressionController;
import net.velneza.util.LanguageUtil;
import net.velneza.util.PixelRunBatcher;
import net.minecraft.class_1109;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * Community hub screen. The field field_22787 is inherited from the screen base class.
 */
public class CommunityHubScreen extends class_437 {

    private JsonObject communityProgression = new JsonObject();

    private String getTechBenefitText(String branch, int level) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject preview = CommunityProgressionController.tier(communityProgression, branch, level);
        // A localized benefits string from the tier preview takes precedence; the formulas below
        // are used only when it is absent.
        if (preview != null && preview.has(en ? "benefits_en" : "benefits_fr")) {
            return preview.get(en ? "benefits_en" : "benefits_fr").getAsString();
        }
        // Member cap is 10 plus 5 per tier, with the tier clamped to 0..10. Tier 3 gives 25 and
        // tier 12 gives 60.
        int maxMembers = 10 + Math.max(0, Math.min(10, level)) * 5;
        // Sharing is 25% per tier, capped at 100. Tier 2 gives 50%, and tier 4 and above give
        // 100%.
        int charterPercent = Math.min(100, Math.max(0, level) * 25);
        if ("social".equals(branch)) {
            return en ? String.format("Max members: %d. Social sharing: %d%% of earnings.", maxMembers, charterPercent)
                    : String.format("Membres max : %d. Partage Social : %d%% des gains.", maxMembers, charterPercent);
        } else if ("combat".equals(branch)) {
            // Combat NPC cap by tier: 1→4, 2→6, 3→8, 4→10, 5→12, 6→16, 7 and above→20, 0 or
            // below→0. The min(12, …) only matters for tiers 5 and up, which the earlier checks
            // already cover from 6.
            int maxNpcs = level <= 0 ? 0 : level >= 7 ? 20 : level >= 6 ? 16 : Math.min(12, 2 * level + 2);
            return en ? String.format("Max community NPCs per structure: %d. Types unlocked according to tier.", maxNpcs)
                    : String.format("PNJ communautaires max par structure : %d. Types débloqués selon le palier.", maxNpcs);
        } else if ("exploration".equals(branch)) {
            // Items are 5 plus 5 per tier, capped at 30. Tier 3 gives 20, and tier 5 and above
            // give 30.
            int maxItems = Math.min(30, 5 + Math.max(0, level) * 5);
            // Warp lines start at tier 3, two per tier beyond 2. Tier 3 gives 2 and tier 5 gives
            // 6.
            int warpDestinations = level >= 3 ? (level - 2) * 2 : 0;
            return en ? String.format("Max structure items: %d. Warp Library: %d lines%s.", maxItems, warpDestinations, level >= 4 ? " (distant destinations)" : "")
                    : String.format("Objets de structure max : %d. Warp Library : %d lignes%s.", maxItems, warpDestinations, level >= 4 ? " (destinations distantes)" : "");
        } else if ("community".equals(branch)) {
            // Crests start at tier 2, two per tier beyond 1. Tier 2 gives 2 and tier 5 gives 8.
            int blasons = level >= 2 ? (level - 1) * 2 : 0;
            return en ? String.format("Community display: %d crest(s)%s%s%s.", blasons, level >= 1 ? ", Community board" : "", level >= 3 ? ", recruitment board" : "", level >= 5 ? ", public board" : "")
                    : String.format("Affichage communautaire : %d blason(s)%s%s%s.", blasons, level >= 1 ? ", panneau communautaire" : "", level >= 3 ? ", panneau recrutement" : "", level >= 5 ? ", panneau public" : "");
        } else if ("commerce".equals(branch)) {
            return en ? (level >= 5 ? "Two community auction houses and up to 10 managers." : level >= 4 ? "One primary auction house and up to 5 managers." : "Community trading features.")
                    : (level >= 5 ? "Deux maisons d’enchères communautaires et jusqu’à 10 gestionnaires." : level >= 4 ? "Une maison d’enchères primaire et jusqu’à 5 gestionnaires." : "Fonctions de commerce communautaire.");
        } else if ("evenementiel".equals(branch)) {
            int speakers = level >= 7 ? 2 : level >= 6 ? 1 : 0;
            return en ? String.format("%d weekly proposals, %d active events, %d Community Onyx speaker(s).", Math.max(0, level), Math.max(0, level), speakers)
                    : String.format("%d propositions hebdomadaires, %d événements actifs, %d enceinte(s) Onyx communautaire(s).", Math.max(0, level), Math.max(0, level), speakers);
        }
        // Branch matching here is exact and case-sensitive, with no "events" alias, so any other
        // name yields an empty string.
        return "";
    }

    private void drawHollowCircle(class_332 ctx, int centerX, int centerY, int radius, int color) {
        // Fixed 3° steps of single pixels. Once the radius exceeds about 19, the circumference
        // passes 120 pixels and the outline shows gaps.
        int segments = 120;
        for (int i = 0; i < segments; i++) {
            double angle = Math.toRadians(i * (360.0 / segments));
            int x = centerX + (int) (Math.cos(angle) * radius);
            int y = centerY + (int) (Math.sin(angle) * radius);
            ctx.method_25294(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Integer Bresenham line that plots both endpoints. Each step moves toward (x2, y2), so the
     * loop always reaches the exact end and breaks.
     */
    private void drawLine(class_332 ctx, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = (x1 < x2) ? 1 : -1;
        int sy = (y1 < y2) ? 1 : -1;
        int err = dx - dy;

        PixelRunBatcher batcher = new PixelRunBatcher();
        while (true) {
            batcher.push(ctx, x1, y1, color);
            if (x1 == x2 && y1 == y2) break;
            // Doubling keeps the error test in integers. Both branches can fire in one step,
            // giving a diagonal move.
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx)  { err += dx; y1 += sy; }
        }
        // flush follows the final push, which includes the end point, and uses the same color as
        // every push.
        batcher.flush(ctx, color);
    }

    private int getTechNodeX(String branch, int level, int centerX, int treeW) {
        boolean expanded = "social".equals(branch) || "combat".equals(branch) || "evenementiel".equals(branch);
        // Expanded branches use three rows: 1 on top, 2–3 in the middle, 4–7 below, and 8–10 at
        // the bottom. X and Y tables must stay in step with the level pairs drawn in
        // drawTechConnections.
        if (expanded) {
            return switch (level) {
                case 1 -> centerX;
                case 2 -> centerX - 40;
                case 3 -> centerX + 40;
                case 4 -> centerX - 60;
                case 5 -> centerX - 20;
                case 6 -> centerX + 20;
                case 7 -> centerX + 60;
                case 8 -> centerX - 60;
                case 9 -> centerX - 20;
                case 10 -> centerX + 40;
                default -> centerX;
            };
        }
        // Five-tier branches place 1 on top, 2–3 in the middle and 4–5 below. Unlisted levels fall
        // back to the center.
        return switch (level) {
            case 1 -> centerX;
            case 2 -> centerX - 40;
            case 3 -> centerX + 40;
            case 4 -> centerX - 40;
            case 5 -> centerX + 40;
            default -> centerX;
        };
    }

    private int getTechNodeY(String branch, int level, int centerY, int treeH) {
        boolean expanded = "social".equals(branch) || "combat".equals(branch) || "evenementiel".equals(branch);
        if (expanded) {
            return switch (level) {
                case 1 -> centerY - 45;
                case 2 -> centerY - 15;
                case 3 -> centerY - 15;
                case 4 -> centerY + 15;
                case 5 -> centerY + 15;
                case 6 -> centerY + 15;
                case 7 -> centerY + 15;
                case 8 -> centerY + 45;
                case 9 -> centerY + 45;
                case 10 -> centerY + 45;
                default -> centerY;
            };
        }
        return switch (level) {
            case 1 -> centerY - 40;
            case 2 -> centerY - 10;
            case 3 -> centerY - 10;
            case 4 -> centerY + 20;
            case 5 -> centerY + 20;
            default -> centerY;
        };
    }

    private void drawTechConnections(class_332 ctx, String branch, int centerX, int centerY, int treeW, int treeH, int currentL) {
        boolean isSocial = "social".equals(branch);
        boolean extended = "combat".equals(branch) || "evenementiel".equals(branch);
        int[][] pairs;
        if (isSocial) {
            // Only social uses the 8–10 positions. Tiers 6 and 7 both lead into tier 10.
            pairs = new int[][]{{1,2},{1,3},{2,4},{2,5},{3,6},{3,7},{4,8},{5,9},{6,10},{7,10}};
        } else if (extended) {
            pairs = new int[][]{{1,2},{1,3},{2,4},{2,5},{3,6},{3,7}};
        } else {
            pairs = new int[][]{{1,2},{1,3},{2,4},{3,5}};
        }
        for (int[] pair : pairs) {
            int u = pair[0];
            int v = pair[1];
            int x1 = getTechNodeX(branch, u, centerX, treeW);
            int y1 = getTechNodeY(branch, u, centerY, treeH);
            int x2 = getTechNodeX(branch, v, centerX, treeW);
            int y2 = getTechNodeY(branch, v, centerY, treeH);
            int lineColor;
            // Green once the child tier is reached, amber when the child is exactly the next tier
            // and the parent is reached, grey otherwise. This tests tier numbers only, not the
            // graph path. With currentL 3, edge 2→4 is amber, but edge 3→5 stays grey because 5 is
            // not next.
            if (currentL >= v) lineColor = 0xFF4CAF50;
            else if (currentL >= u && currentL == v - 1) lineColor = 0xFFFFC107;
            else lineColor = 0xFF5F5F6F;
            // Three passes, offset one pixel right and one pixel down, thicken the edge to about
            // two pixels.
            drawLine(ctx, x1, y1, x2, y2, lineColor);
            drawLine(ctx, x1 + 1, y1, x2 + 1, y2, lineColor);
            drawLine(ctx, x1, y1 + 1, x2, y2 + 1, lineColor);
        }
    }

    private String getTechName(String branch, int level) {
        boolean en = LanguageUtil.isEnglish();
        // Unlike getTechBenefitText, names match case-insensitively and accept "events". Unknown
        // branches or levels give "Unknown" or "Inconnu".
        if ("combat".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Community NPCs" : "PNJ communautaires";
            case 2 -> en ? "Community Trainers" : "Dresseurs communautaires";
            case 3 -> en ? "Pokémon NPCs" : "PNJ Pokémon";
            case 4 -> en ? "Community Guards" : "Gardes communautaires";
            case 5 -> en ? "Pokémon Guardians" : "Gardiens Pokémon";
            case 6 -> en ? "Pokémon Bosses" : "Boss Pokémon";
            case 7 -> en ? "Community Fortress" : "Forteresse communautaire";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("exploration".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Cartography" : "Cartographie";
            case 2 -> en ? "Development" : "Aménagement";
            case 3 -> en ? "Territory Expansion" : "Expansion Territoire";
            case 4 -> en ? "Major Outpost" : "Avant-poste Majeur";
            case 5 -> en ? "Master Explorer" : "Maître Explorateur";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("social".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Community Hearth" : "Foyer de communauté";
            case 2 -> en ? "Member Charter" : "Charte de Membre";
            case 3 -> en ? "General Assembly" : "Assemblée Générale";
            case 4 -> en ? "Ambassadors" : "Ambassadeurs";
            case 5 -> en ? "Major Alliance" : "Alliance Majeure";
            case 6 -> en ? "Social Cohesion" : "Cohésion Sociale";
            case 7 -> en ? "Bureaucracy" : "Bureaucratie";
            case 8 -> en ? "Civic Prestige" : "Prestige Civique";
            case 9 -> en ? "Cultural Influence" : "Rayonnement Cult.";
            case 10 -> en ? "Social Hegemony" : "Hégémonie Sociale";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("community".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Community Displays" : "Affichage communautaire";
            case 2 -> en ? "Twin Crests" : "Deux blasons";
            case 3 -> en ? "Recruitment & Crests" : "Recrutement & blasons";
            case 4 -> en ? "Visual Prestige" : "Rayonnement visuel";
            case 5 -> en ? "Public Displays" : "Affichage public";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("commerce".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Market Stand" : "Stand de Marché";
            case 2 -> en ? "Extended Stall" : "Étal Étendu";
            case 3 -> en ? "Shared Storage" : "Coffres Partagés";
            case 4 -> en ? "Trade Logistics" : "Logistique Comm.";
            case 5 -> en ? "Economic Monopoly" : "Monopole Éco.";
            default -> en ? "Unknown" : "Inconnu";
        };
        if ("evenementiel".equalsIgnoreCase(branch) || "events".equalsIgnoreCase(branch)) return switch (level) {
            case 1 -> en ? "Project Proposal" : "Soumission de Projet";
            case 2 -> en ? "Extended Planning" : "Planification Étendue";
            case 3 -> en ? "Event Relay" : "Relais Événementiel";
            case 4 -> en ? "Festival Logistics" : "Logistique Festive";
            case 5 -> en ? "Legendary Celebrations" : "Célébrations Légendaires";
            case 6 -> en ? "Onyx Sound System" : "Régie Onyx";
            case 7 -> en ? "Dual Onyx Sound System" : "Double régie Onyx";
            default -> en ? "Unknown" : "Inconnu";
        };
        return en ? "Unknown" : "Inconnu";
    }

    private void playClickSound() {
        // Does nothing while field_22787 is null.
        if (field_22787 != null)
            field_22787.method_1483().method_4873(class_1109.method_47978((class_6880) class_3417.field_15015, 1.0f));
    }
}
