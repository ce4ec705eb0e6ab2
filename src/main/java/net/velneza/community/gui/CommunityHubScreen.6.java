package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.pokecrypto.CryptoValueFormatter;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityExpertise;
import net.velneza.community.model.CommunityMember;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class CommunityHubScreen extends class_437 {

    private final CommunityManager manager = CommunityManager.get();
    private JsonArray applications = new JsonArray();

    private int communityProgressSubTab = 0;
    private JsonArray marketListings = new JsonArray();
    private JsonArray marketOrders = new JsonArray();
    private JsonArray auditEntries = new JsonArray();
    private double expertiseScroll = 0;
    private double techProgressScroll = 0;

    private void renderCommunityProgressTab(class_332 ctx, int x, int y, int w, int tab, String label, int mx, int my) {
        boolean active = communityProgressSubTab == tab;
        // The hover box is 17 pixels tall to match the tab rectangle drawn below. Both edges are
        // inclusive.
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + 17;
        int accent = tab == 0 ? 0xFFF59E0B : 0xFF38BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 17, 5,
                active ? 0xFF25334D : hover ? 0x401E293B : 0x200F172A,
                active ? accent : hover ? (accent & 0x80FFFFFF) : 0x3038BDF8, 1);
        ctx.method_25300(field_22793, (active ? "§f§l" : "§7") + label, x + w / 2, y + 5, 0xFFFFFFFF);
    }

    private void renderCommunityExpertiseProgress(class_332 ctx, int rightX, int rightW, int areaY, int areaH, int mx, int my) {
        ctx.method_44379(rightX, areaY, rightX + rightW, areaY + areaH);
        // Rows start above the area by the scroll offset, so scrolling moves every card up
        // together.
        int rowY = areaY - (int)expertiseScroll;
        String[] domains = {"dresseur_pro", "safari_hunter", "farmer", "collector", "explorateur", "challenger"};
        String hoveredDomain = null;
        CommunityExpertise hoveredExp = null;
        for (String domain : domains) {
            // A domain with no expertise record still gets a card. It shows level 0 and 0 of 100
            // XP.
            CommunityExpertise expertise = displayedExpertises().stream()
                    .filter(value -> domain.equals(value.domain))
                    .findFirst().orElse(null);
            int level = expertise == null ? 0 : expertise.level;
            int xp = expertise == null ? 0 : expertise.xp;
            int next = expertise == null ? 100 : expertise.getXpToNext();
            String label = switch (domain) {
                case "dresseur_pro" -> "§c⚔ " + (LanguageUtil.isEnglish() ? "Pro Trainer" : "Dresseur Pro");
                case "safari_hunter" -> "§e🦁 Safari Hunter";
                case "farmer" -> "§a🌱 " + (LanguageUtil.isEnglish() ? "Farmer" : "Fermier");
                case "collector" -> "§d◆ " + (LanguageUtil.isEnglish() ? "Collector" : "Collectionneur");
                case "explorateur" -> "§b🧭 " + (LanguageUtil.isEnglish() ? "Explorer" : "Explorateur");
                default -> "§6🏆 Challenger";
            };
            int color = switch (domain) {
                case "dresseur_pro" -> 0xFFEF4444;
                case "safari_hunter" -> 0xFF10B981;
                case "farmer" -> 0xFFF59E0B;
                case "collector" -> 0xFF8B5CF6;
                case "explorateur" -> 0xFF06B6D4;
                default -> 0xFFEAB308;
            };
            int cardH = 22;
            // The hover test also requires the pointer to be inside the visible area. Otherwise a
            // card scrolled out of view could still catch the hover and show its tooltip.
            boolean hovered = mx >= rightX + 6 && mx <= rightX + rightW - 6
                    && my >= rowY && my <= rowY + cardH
                    && my >= areaY && my <= areaY + areaH;
            if (hovered) {
                hoveredDomain = domain;
                hoveredExp = expertise;
            }
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 6, rowY, rightW - 12, cardH, 4,
                    hovered ? 0x401E293B : 0x200F172A,
                    hovered ? color : 0x2538BDF8, 1);
            ctx.method_51433(field_22793, label, rightX + 12, rowY + 3, 0xFFFFFFFF, false);
            // A required XP of zero or less marks the maximum level. In that case the banked XP is
            // shown instead of a progress fraction.
            String lvlStr = next <= 0 ? "Lvl " + level + " (MAX · " + formatWholeNumber(expertise == null ? 0L : expertise.xpBank) + " XP)" : "Lvl " + level + " (" + xp + "/" + next + " XP)";
            drawScaledTextRight(ctx, "§7" + lvlStr, rightX + rightW - 12, rowY + 3, Math.max(60, rightW / 2), 0xFFCBD5E1, 0.76f, 0.60f);
            int barW = rightW - 24;
            ctx.method_25294(rightX + 12, rowY + 14, rightX + 12 + barW, rowY + 18, 0xFF1E293B);
            // At maximum level the bar is full. Otherwise the fill is proportional, capped at the
            // bar width, and the divisor is never below 1. For example, barW 200 with 50 of 100 XP
            // gives 100.
            int fill = next <= 0 ? barW : Math.min(barW, (int)((double)barW * xp / Math.max(1, next)));
            if (fill > 0) ctx.method_25294(rightX + 12, rowY + 14, rightX + 12 + fill, rowY + 18, color);
            rowY += cardH + 4;
        }
        ctx.method_44380();
        // Each row is 26 pixels tall: a 22-pixel card plus the 4-pixel gap added on line 91. Both
        // values must change together.
        int totalHeight = domains.length * 26;
        if (totalHeight > areaH) {
            // The thumb size follows the visible fraction of the content and is never under 8
            // pixels. For example, areaH 100 and totalHeight 156 give thumbH 64 and maxScroll 56.
            // A scroll of 28 then puts the thumb 18 pixels below areaY.
            int thumbH = Math.max(8, areaH * areaH / totalHeight);
            int maxScroll = Math.max(1, totalHeight - areaH);
            int thumbY = areaY + (int)((areaH - thumbH) * expertiseScroll / maxScroll);
            ctx.method_25294(rightX + rightW - 3, thumbY, rightX + rightW - 1, thumbY + thumbH, 0xFFA855F7);
        }
        // The tooltip is drawn after the clip area is closed, so it can extend past the list.
        if (hoveredDomain != null) {
            boolean en = LanguageUtil.isEnglish();
            String domName = switch (hoveredDomain) {
                case "dresseur_pro" -> en ? "Pro Trainer" : "Dresseur Pro";
                case "safari_hunter" -> "Safari Hunter";
                case "farmer"        -> en ? "Farmer" : "Fermier";
                case "collector"     -> en ? "Collector" : "Collectionneur";
                case "explorateur"   -> en ? "Explorer" : "Explorateur";
                default              -> "Challenger";
            };
            int lvl = hoveredExp == null ? 0 : hoveredExp.level;
            int curXp = hoveredExp == null ? 0 : hoveredExp.xp;
            int reqXp = hoveredExp == null ? 100 : hoveredExp.getXpToNext();
            List<class_2561> tip = new ArrayList<>();
            // The "[Niv." tag is used in both languages.
            tip.add(class_2561.method_43470("§6✦ §f§l" + domName + " §8[Niv. " + lvl + "]"));
            if (reqXp <= 0) {
                tip.add(class_2561.method_43470(en ? "§aMaximum Level reached" : "§aNiveau Maximum atteint"));
                tip.add(class_2561.method_43470("§7" + (en ? "Bank XP: §d" : "Banque XP : §d") + formatWholeNumber(hoveredExp == null ? 0L : hoveredExp.xpBank) + " XP"));
            } else {
                tip.add(class_2561.method_43470((en ? "§7Progress: §e" : "§7Progression : §e") + curXp + " §7/ §f" + reqXp + " XP"));
                // The percentage is capped at 100, so XP above the requirement never shows more.
                int pct = Math.min(100, (int)((double)curXp / Math.max(1, reqXp) * 100));
                tip.add(class_2561.method_43470("§8Ratio : " + pct + "%"));
            }
            tip.add(class_2561.method_43473());
            tip.add(class_2561.method_43470(en ? "§bℹ Click to open Masteries" : "§bℹ Cliquez pour ouvrir les Maîtrises"));
            ctx.method_51434(field_22793, tip, mx, my);
        }
    }

    private void renderCommunityTechnologyProgress(class_332 ctx, int rightX, int rightW,
                                                   int areaY, int areaH, int mx, int my) {
        // This list uses the "evenementiel" key. The name and colour lookups also accept "events"
        // for the same branch.
        String[] domains = {"combat", "exploration", "community", "commerce", "evenementiel", "social"};
        int cardH   = 22;
        int rowGap  = 4;
        int totalHeight = domains.length * (cardH + rowGap);
        ctx.method_44379(rightX, areaY, rightX + rightW, areaY + areaH);
        int rowY = areaY - (int) techProgressScroll;
        String hoveredDomain = null;
        int    hoveredLvl    = 0;
        int    hoveredMax    = 0;
        for (String domain : domains) {
            int maximum = CommunityTechnologySegments.maximum(domain);
            int storedLevel = getTechnologyLevel(domain);
            // The stored level is passed through the segment helper before display, so the tier
            // label and bar use the clamped value.
            int level = CommunityTechnologySegments.clampedLevel(domain, storedLevel);
            int color = technologyColor(domain);
            String name = technologyDisplayName(domain);
            boolean hovered = mx >= rightX + 6 && mx <= rightX + rightW - 6
                    && my >= rowY && my <= rowY + cardH
                    && my >= areaY && my <= areaY + areaH;
            if (hovered) { hoveredDomain = domain; hoveredLvl = level; hoveredMax = maximum; }
            ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 6, rowY, rightW - 12, cardH, 4,
                    hovered ? 0x401E293B : 0x200F172A,
                    hovered ? color : 0x2538BDF8, 1);
            ctx.method_25303(field_22793, "§f" + name, rightX + 12, rowY + 3, 0xFFFFFFFF);
            String tier = "T" + level + "/T" + maximum;
            ctx.method_25303(field_22793, "§7" + tier, rightX + rightW - 12 - field_22793.method_1727(tier), rowY + 3, 0xFFCBD5E1);
            int barX = rightX + 12;
            int barY = rowY + 14;
            int barW = rightW - 24;
            int gap = 2;
            // Segment width is what remains after the gaps, split evenly and never below 2. For
            // example, barW 176 with 5 segments gives (176 - 8) / 5 = 33.
            int segmentW = Math.max(2, (barW - gap * (maximum - 1)) / maximum);
            for (int segment = 1; segment <= maximum; segment++) {
                int segmentX = barX + (segment - 1) * (segmentW + gap);
                // The last segment runs to the bar's end, so the rounding remainder from the width
                // division is absorbed there.
                int end = segment == maximum ? barX + barW : segmentX + segmentW;
                boolean filled = CommunityTechnologySegments.filled(domain, level, segment);
                ModernRenderer.drawRoundedRectWithBorder(ctx, segmentX, barY, Math.max(1, end - segmentX), 5, 2,
                        filled ? color : 0xFF182235,
                        filled ? (color | 0xFF000000) : 0x4038BDF8, 1);
            }
            rowY += cardH + rowGap;
        }
        ctx.method_44380();
        if (totalHeight > areaH) {
            int thumbH = Math.max(8, areaH * areaH / totalHeight);
            int maxScroll = Math.max(1, totalHeight - areaH);
            int thumbY = areaY + (int)((areaH - thumbH) * techProgressScroll / maxScroll);
            ctx.method_25294(rightX + rightW - 3, thumbY, rightX + rightW - 1, thumbY + thumbH, 0xFF38BDF8);
        }
        if (hoveredDomain != null) {
            boolean en = LanguageUtil.isEnglish();
            String name = technologyDisplayName(hoveredDomain);
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470("§b⚙ §f§l" + name + " §8[T" + hoveredLvl + " / T" + hoveredMax + "]"));
            // A level at or above the maximum counts as maxed. Otherwise the next tier is level +
            // 1.
            if (hoveredLvl >= hoveredMax) {
                tip.add(class_2561.method_43470(en ? "§aBranch maxed out!" : "§aBranche au palier maximum !"));
            } else {
                tip.add(class_2561.method_43470(en ? "§7Next tier: §eT" + (hoveredLvl+1) : "§7Prochain palier : §eT" + (hoveredLvl+1)));
            }
            tip.add(class_2561.method_43473());
            tip.add(class_2561.method_43470(en ? "§bℹ Click to view Technology tree" : "§bℹ Cliquez pour voir l’arbre technologique"));
            ctx.method_51434(field_22793, tip, mx, my);
        }
    }

    private String technologyDisplayName(String domain) {
        boolean en = LanguageUtil.isEnglish();
        return switch (domain) {
            case "combat"       -> en ? "Combat" : "Combat";
            case "exploration"  -> en ? "Exploration" : "Exploration";
            case "events"       -> en ? "Event planning" : "Événementiel";
            case "community"    -> en ? "Community" : "Communauté";
            case "commerce"     -> en ? "Commerce" : "Commerce";
            case "evenementiel" -> en ? "Event planning" : "Événementiel";
            case "social"       -> en ? "Social" : "Social";
            // An unknown key is shown as its raw text.
            default             -> domain;
        };
    }

    private static int technologyColor(String domain) {
        return switch (domain) {
            case "combat" -> 0xFFEF4444;
            case "exploration" -> 0xFF3B82F6;
            case "community" -> 0xFFA855F7;
            case "commerce" -> 0xFFF59E0B;
            case "evenementiel", "events" -> 0xFFEC4899;
            default -> 0xFF06B6D4;
        };
    }

    private void renderManagement(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en  = LanguageUtil.isEnglish();
        CommunityData active = manager.getActiveCommunity();
        // Without an active community, nothing in this panel is drawn.
        if (active == null) return;

        ctx.method_51433(field_22793,
                "§6🛡 §f§l" + (en ? "MANAGEMENT & SECURITY" : "GESTION & SÉCURITÉ"),
                x, y, 0xFFFFFFFF, false);

        int colGap = 8;
        // Each column is at least 95 pixels wide, even when half the width would be less.
        int colW   = Math.max(95, (w - colGap) / 2);
        int leftX  = x;
        int rightX = x + colW + colGap;
        int top    = y + 15;

        drawManagementCard(ctx, leftX, top, colW, 76, en ? "APPLICATIONS" : "CANDIDATURES", 0xFFA855F7);
        CommunityMember self = manager.getSelfMember();
        // Only the owner, adjoint and responsable roles see the invite control. Role names are
        // compared without regard to case.
        boolean applicationStaff = self != null && ("owner".equalsIgnoreCase(self.role)
                || "adjoint".equalsIgnoreCase(self.role)
                || "responsable".equalsIgnoreCase(self.role));
        if (applicationStaff) {
            boolean hovInv = mx >= leftX + colW - 65 && mx <= leftX + colW - 8
                    && my >= top + 6 && my <= top + 18;
            ctx.method_51433(field_22793, (hovInv ? "§b§l" : "§b") + "[+ "
                    + (en ? "INVITE" : "INVITER") + "]", leftX + colW - 62, top + 7, 0xFFFFFFFF, false);
        }

        int rowY  = top + 22;
        int shown = 0;
        for (JsonElement element : applications) {
            JsonObject app = element.getAsJsonObject();
            // Only applications whose status is PENDING are listed, in any letter case. At most
            // two are shown.
            if (!"PENDING".equalsIgnoreCase(jsonString(app, "status"))) continue;
            String player = jsonString(app, "username");
            // If the username is blank, a shortened player UUID is shown instead.
            if (player.isBlank()) player = shortId(jsonString(app, "player_uuid"));
            ctx.method_51433(field_22793, "§f" + player, leftX + 8, rowY, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§a✔ §c✕", leftX + colW - 28, rowY, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§8" + ellipsis(jsonString(app, "message"), colW - 18),
                    leftX + 8, rowY + 10, 0xFFFFFFFF, false);
            rowY += 23;
            shown++;
            if (shown >= 2) break;
        }
        if (shown == 0) {
            ctx.method_51433(field_22793,
                    "§8" + (en ? "No pending applications" : "Aucune demande en attente"),
                    leftX + 8, rowY + 4, 0xFFFFFFFF, false);
        }

        ItemManager im = ItemManager.get();
        double currentPrice = im.getCurrentPrice();
        // A non-positive current price is replaced by 1.0, so balances are then counted one to one
        // in P$. Both LWC and LWRC use the same price. For example, 2.5 LWC at a price of 40 gives
        // 100 P$.
        double lwcPEquiv    = active.lwcTreasuryBalance * (currentPrice > 0 ? currentPrice : 1.0);
        double lwrcPEquiv   = active.lwrcTreasuryBalance * (currentPrice > 0 ? currentPrice : 1.0);
        double totalPEquiv  = lwcPEquiv + lwrcPEquiv;

        drawManagementCard(ctx, rightX, top, colW, 76, en ? "REAL TREASURY" : "TRÉSORERIE RÉELLE", 0xFFF59E0B);
        ctx.method_51433(field_22793, "§6§l" + (en ? "TOTAL: " : "TOTAL : ") + "§e§l" + CryptoValueFormatter.pokedollar(totalPEquiv) + " P$", rightX + 8, top + 20, 0xFFFFFFFF, false);
        // Locale.US keeps the dot as the decimal separator, whatever the default locale is.
        ctx.method_51433(field_22793, String.format(Locale.US, "§b%.4f LWC §8(≈ " + CryptoValueFormatter.pokedollar(lwcPEquiv) + " P$)", active.lwcTreasuryBalance), rightX + 8, top + 33, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, String.format(Locale.US, "§d%.4f LWRC §8(≈ " + CryptoValueFormatter.pokedollar(lwrcPEquiv) + " P$)", active.lwrcTreasuryBalance), rightX + 8, top + 46, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "§7" + (en ? "Ledger is authoritative" : "Registre comptable autoritatif"),
                rightX + 8, top + 59, 0xFFFFFFFF, false);

        int second = top + 84;
        drawManagementCard(ctx, leftX, second, colW, 86, en ? "MARKET & ESCROW" : "MARCHÉ & ESCROW", 0xFF22C55E);
        ctx.method_51433(field_22793,
                "§7" + (en ? "Listings: " : "Annonces actives : ") + "§f" + marketListings.size(),
                leftX + 8, second + 22, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793,
                "§7" + (en ? "Orders: " : "Ordres en cours : ") + "§f" + marketOrders.size(),
                leftX + 8, second + 35, 0xFFFFFFFF, false);
        // The count covers only orders in ESCROWED or WAITING_CONFIRMATION. Unlike the application
        // status check, these values are compared with exact case.
        int activeOrders = 0;
        for (JsonElement element : marketOrders) {
            String status = jsonString(element.getAsJsonObject(), "status");
            if ("ESCROWED".equals(status) || "WAITING_CONFIRMATION".equals(status)) activeOrders++;
        }
        ctx.method_51433(field_22793,
                "§e" + (en ? "Action required: " : "Action requise : ") + activeOrders,
                leftX + 8, second + 48, 0xFFFFFFFF, false);
        // The hover box matches the button rectangle drawn on line 300, starting at second + 64
        // and 16 pixels tall.
        boolean hovMarket = mx >= leftX + 8 && mx <= leftX + colW - 8
                && my >= second + 64 && my <= second + 80;
        // The market needs commerce technology at level 1 or higher. When it is locked, only the
        // label and its colour change. The button and its hover highlight are still drawn.
        boolean marketUnlocked = getTechnologyLevel("commerce") >= 1;
        ModernRenderer.drawRoundedRectWithBorder(ctx, leftX + 8, second + 64,
                colW - 16, 16, 4, hovMarket ? 0x6022C55E : 0x251E293B,
                hovMarket ? 0xFF22C55E : 0x4022C55E, 1);
        ctx.method_25300(field_22793,
                (marketUnlocked ? "§f" : "§8") + "🛒 "
                        + (marketUnlocked
                        ? (en ? "OPEN SECURED MARKET" : "OUVRIR LE MARCHÉ")
                        : (en ? "COMMERCE I REQUIRED" : "COMMERCE I REQUIS")),
                leftX + colW / 2, second + 68, 0xFFFFFFFF);

        drawManagementCard(ctx, rightX, second, colW, 86, en ? "AUDIT LOG" : "JOURNAL D'AUDIT", 0xFF38BDF8);
        int ay = second + 21;
        int count = 0;
        // Only the first three audit entries are shown, in the order they appear in the array.
        for (JsonElement element : auditEntries) {
            JsonObject entry = element.getAsJsonObject();
            String action = jsonString(entry, "action");
            ctx.method_51433(field_22793,
                    "§7• §f" + ellipsis(localizedAuditAction(action, en), colW - 18),
                    rightX + 8, ay, 0xFFFFFFFF, false);
            ay += 13;
            count++;
            if (count >= 3) break;
        }
        if (count == 0) {
            ctx.method_51433(field_22793, "§8" + (en ? "No entry" : "Aucune entrée"),
                    rightX + 8, ay + 6, 0xFFFFFFFF, false);
        }
        // This hover box matches the audit button rectangle drawn on line 329.
        boolean hovAudit = mx >= rightX + 8 && mx <= rightX + colW - 8
                && my >= second + 64 && my <= second + 80;
        ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 8, second + 64,
                colW - 16, 16, 4, hovAudit ? 0x6038BDF8 : 0x251E293B,
                hovAudit ? 0xFF38BDF8 : 0x4038BDF8, 1);
        ctx.method_25300(field_22793,
                "§f📜 " + (en ? "OPEN FULL LOG" : "OUVRIR LE JOURNAL"),
                rightX + colW / 2, second + 68, 0xFFFFFFFF);
    }

}
