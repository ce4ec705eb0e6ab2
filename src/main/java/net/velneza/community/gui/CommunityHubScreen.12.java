package net.velneza.community.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.pokecrypto.CryptoValueFormatter;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public class CommunityHubScreen extends class_437 {

    // ══════════════════════════════════════════════════════════════════════════
    // FIELDS
    // ══════════════════════════════════════════════════════════════════════════

    private int panelH = 280;
    private int py;

    // ── Évolution technologique ──────────────────────────────────────────────
    private int     selectedTechLevel = 0;

    // ── Donation Modal ───────────────────────────────────────────────────────
    private class_342 donateAmountField;
    private boolean   donationPending = false;

    /**
     * An empty object rather than null, so the cost lookups return their defaults before any
     * payload arrives.
     */
    private JsonObject communityProgression = new JsonObject();

    private void renderDonateModal(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        // This push must stay paired with the pop at the end of the method. Otherwise the 500 Z
        // offset leaks into everything drawn after the modal.
        ctx.method_51448().method_46416(0.0F, 0.0F, 500.0F); // raise the modal above the rest of the screen

        // Dark overlay
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, -805107950);

        int menuW = 280, menuH = 215;
        // Integer centring. On a screen narrower than menuW, menuX goes negative.
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 12, -16052199, 1345895928, 1);

        // Header
        ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "§6🪙 §f§lDONATE TO COMMUNITY" : "§6🪙 §f§lFAIRE UN DON À LA COMMUNAUTÉ", menuX + menuW / 2, menuY + 12, -1);

        // Close X button
        boolean hovClose = mx >= menuX + menuW - 22 && mx <= menuX + menuW - 8 && my >= menuY + 8 && my <= menuY + 22;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + menuW - 22, menuY + 8, 14, 14, 4, hovClose ? -856734652 : 1089422404, -1096636, 1);
        ctx.method_25300(this.field_22793, "§f✕", menuX + menuW - 15, menuY + 10, -1);

        // Info card
        ItemManager im = ItemManager.get();
        double currentPrice = im.getCurrentPrice();
        double pBal         = im.getPokdollarBalance();
        double donatableLwc = im.getCryptoBalance();
        // A price of zero or less falls back to 1.0, so the estimate then equals the LWC amount.
        // Example: 2.5 LWC at price 40 gives 100 PokéDollars.
        double donatableInP = donatableLwc * (currentPrice > 0 ? currentPrice : 1.0);

        int infoY = menuY + 28;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 12, infoY, menuW - 24, 48, 8, 807283003, 809025016, 1);
        ctx.method_51433(this.field_22793, (LanguageUtil.isEnglish() ? "§7Pok\u00e9Dollar Balance: §e" : "§7Solde Pok\u00e9Dollar : §e") + CryptoValueFormatter.pokedollar(pBal), menuX + 18, infoY + 6, -1, false);
        ctx.method_51433(this.field_22793, (LanguageUtil.isEnglish() ? "§7Real LWC balance: §b" : "§7Solde LWC réel : §b") + String.format(Locale.US, "%.4f LWC", donatableLwc)
                + " §8(≈ " + CryptoValueFormatter.pokedollar(donatableInP) + ")", menuX + 18, infoY + 19, -1, false);
        ctx.method_51433(this.field_22793, (LanguageUtil.isEnglish() ? "§7Official Rate: §f1 LWC = " : "§7Taux officiel : §f1 LWC = ") + CryptoValueFormatter.pokedollar(currentPrice), menuX + 18, infoY + 32, -1, false);

        // Input field label
        int inputLabelY = menuY + 82;
        ctx.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "§fDonation amount in §bLWC §f:" : "§fMontant du don en §bLWC §f:", menuX + 14, inputLabelY, -1, false);

        // Text field
        int fieldY = inputLabelY + 12;
        // The field is moved and resized every frame because the modal is recentred on the current
        // screen size. This must happen before the field renders.
        donateAmountField.method_46421(menuX + 14);
        donateAmountField.method_46419(fieldY);
        donateAmountField.method_25358(menuW - 28);
        donateAmountField.method_53533(18);
        donateAmountField.method_1862(true);
        donateAmountField.method_25394(ctx, mx, my, 0.0F);

        // Feedback
        int feedbackY = fieldY + 22;
        // Spaces are dropped and a comma is read as the decimal point, so "1 234,5" parses as
        // 1234.5. Text that fails to parse leaves lwcInput at 0, which shows the hint line instead
        // of an error.
        String raw = donateAmountField.method_1882().trim().replace(" ", "").replace(",", ".");
        double lwcInput = 0;
        try { lwcInput = Double.parseDouble(raw); } catch (Exception ignored) {}

        // Zero, negative and NaN inputs all fail this test, so they fall through to the hint.
        if (lwcInput > 0) {
            // This uses the same 1.0 fallback as the info card, so both estimates agree when no
            // price is known.
            double pEquiv = lwcInput * (currentPrice > 0 ? currentPrice : 1.0);
            // The 1e-6 tolerance lets an amount equal to the balance pass despite floating-point
            // rounding. Anything larger beyond that tolerance is shown as insufficient.
            boolean approved = lwcInput <= donatableLwc + 1e-6;
            if (approved) {
                ctx.method_51433(this.field_22793,
                        (LanguageUtil.isEnglish() ? "§a✔ Debited: §b" : "§a✔ Débité : §b") + String.format(Locale.US, "%.6f LWC", lwcInput) + " §8(≈ " + CryptoValueFormatter.pokedollar(pEquiv) + ")",
                        menuX + 14, feedbackY, -1, false);
            } else {
                ctx.method_51433(this.field_22793,
                        (LanguageUtil.isEnglish() ? "§c⚠ Insufficient real LWC (max " : "§c⚠ LWC réels insuffisants (max ") + String.format(Locale.US, "%.4f LWC", donatableLwc) + ")",
                        menuX + 14, feedbackY, -1, false);
            }
        } else {
            ctx.method_51433(this.field_22793, LanguageUtil.isEnglish() ? "§8Enter the LWC amount to donate to community" : "§8Entrez le montant LWC à verser à la communauté", menuX + 14, feedbackY, -1, false);
        }

        // Presets
        int quickY = feedbackY + 14;
        // Four presets share the inner width with three 3 px gaps. With menuW 280 this gives (280
        // - 28 - 9) / 4 = 60, and 4 * 60 + 9 = 249 leaves 3 px spare on the right.
        int qW = (menuW - 28 - 9) / 4;
        String[] qLabels = {"25%", "50%", "75%", "MAX"};
        for (int i = 0; i < 4; i++) {
            int qx = menuX + 14 + i * (qW + 3);
            boolean hovQ = mx >= qx && mx <= qx + qW && my >= quickY && my <= quickY + 14;
            ModernRenderer.drawRoundedRectWithBorder(ctx, qx, quickY, qW, 14, 4, hovQ ? 1614331384 : 622733627, hovQ ? -13058568 : 1077460472, 1);
            ctx.method_25300(this.field_22793, qLabels[i], qx + qW / 2, quickY + 3, hovQ ? -1 : -7035976);
        }

        // Buttons
        int btnY = menuY + menuH - 26;
        // Two buttons, two 14 px margins and a 6 px gap fill the width exactly: 14 + 123 + 6 + 123
        // + 14 = 280.
        int actW = (menuW - 34) / 2;

        // Donate button
        boolean hovConfirm = !donationPending && mx >= menuX + 14 && mx <= menuX + 14 + actW && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 14, btnY, actW, 18, 6,
                donationPending ? -1438165655 : (hovConfirm ? -585718966 : -1441431491),
                donationPending ? -10193781 : -14498466, 1);
        ctx.method_25300(this.field_22793,
                donationPending ? (LanguageUtil.isEnglish() ? "§7Sending…" : "§7Envoi…") : (LanguageUtil.isEnglish() ? "§a§l✔ Donate" : "§a§l✔ Donner"),
                menuX + 14 + actW / 2, btnY + 5, -1);

        // Cancel button
        boolean hovCancel = mx >= menuX + menuW - 14 - actW && mx <= menuX + menuW - 14 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + menuW - 14 - actW, btnY, actW, 18, 6, hovCancel ? -574471924 : -1432734702, -1419252, 1);
        ctx.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "§c§l✕ Cancel" : "§c§l✕ Annuler", menuX + menuW - 14 - actW / 2, btnY + 5, -1);

        ctx.method_51448().method_22909();
    }

    /**
     * "evenementiel" and "events" map to the same label. Unknown keys are shown unchanged.
     */
    private String getBranchDisplayName(String branch) {
        boolean en = LanguageUtil.isEnglish();
        return switch (branch) {
            case "combat"        -> "Combat";
            case "exploration"   -> "Exploration";
            case "evenementiel"  -> en ? "Event planning" : "Événementiel";
            case "social"        -> "Social";
            case "community"     -> en ? "Community" : "Communauté";
            case "commerce"      -> "Commerce";
            case "events"        -> en ? "Event planning" : "Événementiel";
            default              -> branch;
        };
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PROGRESSION
    // ══════════════════════════════════════════════════════════════════════════

    private void renderProgression(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en   = LanguageUtil.isEnglish();

        // ── Titre de section ────────────────────────────────────────────────────
        ctx.method_51433(this.field_22793, "§6📈 §f§l" + (en ? "COMMUNITY PROGRESSION" : "PROGRESSION COMMUNAUTAIRE"), x, y, -1, false);
        ctx.method_51433(this.field_22793,
                "§7" + (en
                        ? "Three distinct progression pillars fueled exclusively by the active community."
                        : "Trois piliers distincts, alimentés uniquement par la communauté active."),
                x, y + 12, -7035976, false);

        // ── Les trois piliers ───────────────────────────────────────────────────
        // ① Missions Tech   ② Maîtrises   ③ Quêtes
        String[] titres      = { en ? "Technology Missions" : "Missions Tech",
                en ? "Community Masteries"   : "Maîtrises Commu",
                en ? "Community Quests"      : "Quêtes de Guilde" };
        String[] icones      = { "⚙", "✦", "📜" };
        String[] sousTitres  = { en ? "Tech Trees & Tiers"   : "Arbres & Paliers",
                en ? "Collective PM & XP"       : "PM Collectifs & XP",
                en ? "Daily / Weekly / Monthly" : "Journalier / Hebdo" };
        String[] descriptions = {
            en ? "Mandatory objectives required before unlocking the next tier of each technology."
               : "Objectifs obligatoires pour débloquer le palier supérieur de chaque technologie.",
            en ? "Collective catalog of Masteries, aggregated MP and XP by domain."
               : "Catalogue collectif des Maîtrises, PM et XP agrégés par domaine d'expertise.",
            en ? "10 daily, 4 weekly and 3 monthly quests shared with all members."
               : "10 quotidiennes, 4 hebdomadaires et 3 mensuelles partagées entre membres."
        };
        int[]  accents = { -13058568, -3053825, -680437 };

        int gap      = 8;
        int topY     = y + 26;
        // Three columns share w minus two gaps. Integer division leaves any remainder unused on
        // the right: with w = 400, colW = 128.
        int colW     = (w - gap * 2) / 3;
        // py must be the panel's top edge so the cards end 10 px above the panel bottom. Example:
        // with y = py + 40, topY - py = 66 and cardH = 280 - 66 - 10 = 204.
        int cardH    = panelH - (topY - py) - 10;
        int hoveredI = -1;

        for (int i = 0; i < 3; i++) {
            int cx      = x + i * (colW + gap);
            boolean h   = mx >= cx && mx <= cx + colW && my >= topY && my <= topY + cardH;
            if (h) hoveredI = i;

            // — Carte moderne semi-transparente ———————————————————————————————
            int bgCol   = h ? -15326664 : -15788246;
            // All three accents have alpha 0xFF, so masking with 0x60FFFFFF keeps the colour at
            // alpha 0x60. The other masks below work the same way with their own alpha.
            int bdrCol  = h ? accents[i]  : accents[i] & 0x60FFFFFF;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, topY, colW, cardH, 10, bgCol, bdrCol, 1);

            // Ligne décorative en haut
            ctx.method_25294(cx + 12, topY + 2, cx + colW - 12, topY + 4, accents[i]);

            // ① Icône dans un carré arrondi coloré
            int iconSz = 28;
            int iconX  = cx + (colW - iconSz) / 2;
            int iconY  = topY + 10;
            ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, iconSz, iconSz, 6,
                    h ? (accents[i] & 0x35FFFFFF) : 0x20000000,
                    h ? accents[i] : (accents[i] & 0x70FFFFFF), 1);
            ctx.method_25300(this.field_22793, icones[i], iconX + iconSz / 2, iconY + 8, 0xFFFFFFFF);

            // ② Titre centré
            int titleY = iconY + iconSz + 6;
            ctx.method_25300(this.field_22793, "§f§l" + titres[i], cx + colW / 2, titleY, 0xFFFFFFFF);

            // ③ Sous-titre centré
            int subY = titleY + 13;
            int subTagW = this.field_22793.method_1727(sousTitres[i]) + 12;
            int subTagX = cx + (colW - subTagW) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, subTagX, subY, subTagW, 12, 4,
                    0x30000000, accents[i] & 0x60FFFFFF, 1);
            ctx.method_25300(this.field_22793, "§7" + sousTitres[i],
                    cx + colW / 2, subY + 2, -3418655);

            // ④ Description multi-ligne (4 lignes au plus)
            int descY = subY + 18;
            List<class_5481> descLines =
                    this.field_22793.method_1728(
                            class_2561.method_43470("§7" + descriptions[i]),
                            colW - 16);
            int dl = 0;
            for (class_5481 ot : descLines) {
                // At most four wrapped lines are drawn. Any fifth line or later is dropped from
                // the card but still appears in the tooltip.
                if (dl++ >= 4) break;
                int lw = this.field_22793.method_30880(ot);
                ctx.method_51430(this.field_22793, ot,
                        cx + (colW - lw) / 2, descY, -7035976, false);
                descY += 10;
            }

            // ⑤ Bouton d'action en bas
            int bAct = 20; // hauteur bouton
            // The action button is anchored 10 px above the card bottom, independent of how many
            // description lines were drawn.
            int bActY = topY + cardH - bAct - 10;
            int bActX = cx + 10, bActW = colW - 20;
            // The button only highlights while its card is hovered, which the bounds check alone
            // would not require.
            boolean hBtn = h && mx >= bActX && mx <= bActX + bActW && my >= bActY && my <= bActY + bAct;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bActX, bActY, bActW, bAct, 6,
                    hBtn ? accents[i] & 0x60FFFFFF : (h ? accents[i] & 0x30FFFFFF : 538847547),
                    h ? accents[i] : (accents[i] & 0x60FFFFFF), 1);

            ctx.method_25300(this.field_22793,
                    (h ? "§f§l" : "§7") + (en ? "Open →" : "Ouvrir →"),
                    bActX + bActW / 2, bActY + 6, 0xFFFFFFFF);
        }

        // ── Tooltip au survol ──────────────────────────────────────────────────
        if (hoveredI >= 0) {
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470("§6" + icones[hoveredI] + " §f§l" + titres[hoveredI]));
            tip.add(class_2561.method_43470("§7" + sousTitres[hoveredI]));
            // Empty text entries act as blank spacer lines in the tooltip.
            tip.add(class_2561.method_43473());
            // The tooltip rewraps the description at 240 px rather than the card width. Each
            // wrapped sequence is rebuilt as plain text from its code points, and "§7" is
            // prepended so every line keeps the grey colour.
            List<class_5481> desc =
                    this.field_22793.method_1728(class_2561.method_43470(descriptions[hoveredI]), 240);
            for (class_5481 ot : desc) {
                StringBuilder sb = new StringBuilder("§7");
                ot.accept((idx, s, cp) -> { sb.appendCodePoint(cp); return true; });
                tip.add(class_2561.method_43470(sb.toString()));
            }
            tip.add(class_2561.method_43473());
            tip.add(class_2561.method_43470(en ? "§bℹ Click to open" : "§bℹ Cliquez pour ouvrir"));
            ctx.method_51434(this.field_22793, tip, mx, my);
        }
    }

    /**
     * Only the first technology whose domain matches, ignoring case, is considered. A next_quote
     * for exactly this level takes precedence over the tier table. A missing list, domain or tier
     * yields 0. Malformed JSON is logged and also yields 0.
     */
    private int getTechCost(String branch, int level) {
        try {
            if (!communityProgression.has("technologies")) return 0;
            for (JsonElement el : communityProgression.getAsJsonArray("technologies")) {
                JsonObject tech = el.getAsJsonObject();
                if (!branch.equalsIgnoreCase(tech.get("domain").getAsString())) continue;
                if (tech.has("next_quote") && !tech.get("next_quote").isJsonNull()) {
                    JsonObject quote = tech.getAsJsonObject("next_quote");
                    if (quote.get("to_level").getAsInt() == level) {
                        return quote.get("cost_pokedollar").getAsInt();
                    }
                }
                JsonObject tier = technologyTier(tech, level);
                return tier != null ? tier.get("cost_pokedollar").getAsInt() : 0;
            }
        } catch (Exception error) {
            warnPayload("technology-cost-pokedollar", error);
        }
        return 0;
    }

    /**
     * This reads selectedTechLevel rather than taking a level argument. Every missing or malformed
     * case returns positive infinity, so a comparison such as balance >= cost is false.
     */
    private double getTechCostLwc(String branch) {
        try {
            if (!communityProgression.has("technologies")) return Double.POSITIVE_INFINITY;
            for (JsonElement el : communityProgression.getAsJsonArray("technologies")) {
                JsonObject tech = el.getAsJsonObject();
                if (!branch.equalsIgnoreCase(tech.get("domain").getAsString())) continue;
                if (tech.has("next_quote") && !tech.get("next_quote").isJsonNull()) {
                    JsonObject quote = tech.getAsJsonObject("next_quote");
                    if (quote.get("to_level").getAsInt() == selectedTechLevel) {
                        return quote.get("cost_lwc").getAsDouble();
                    }
                }
                JsonObject tier = technologyTier(tech, selectedTechLevel);
                return tier != null ? tier.get("cost_lwc").getAsDouble() : Double.POSITIVE_INFINITY;
            }
        } catch (Exception error) {
            warnPayload("technology-cost-lwc", error);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Warnings are throttled per scope key to one per 30 seconds. A null error is reported as
     * "unknown_error".
     */
    private static void warnPayload(String scope, Throwable error) {
        VelneZaDiagnostics.warnRateLimited("community-hub-payload-" + scope, 30_000L,
                "[Community Hub] Invalid {} payload: {}", scope, error == null ? "unknown_error" : error.getMessage());
    }

    /**
     * Only the innermost cause's message is matched, lowercased with Locale.ROOT. A null message
     * becomes "null" and falls through to the generic text. The groups are tested in order, so a
     * message containing markers from two groups gets the earlier one.
     */
    private String technologyUpgradeError(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null) cause = cause.getCause();
        String marker = cause == null ? "" : String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
        boolean en = LanguageUtil.isEnglish();
        if (marker.contains("community_insufficient_balance")
                || marker.contains("insufficient_balance")
                || marker.contains("low_treasury"))
            return en ? "Insufficient Community treasury funds." : "Fonds insuffisants dans la trésorerie communautaire.";
        if (marker.contains("community_technology_missions_incomplete")
                || marker.contains("missions_incomplete"))
            return en ? "Required technology missions are incomplete."
                    : "Les missions technologiques requises sont incomplètes.";
        if (marker.contains("community_level_requirement")
                || marker.contains("level_requirement"))
            return en ? "The required Community level has not been reached."
                    : "Le niveau communautaire requis n'est pas atteint.";
        if (marker.contains("community_technology_quote_expired")
                || marker.contains("quote_expired"))
            return en ? "The quote expired; prices have been refreshed."
                    : "Le devis a expiré ; les prix ont été actualisés.";
        if (marker.contains("community_revision_conflict")
                || marker.contains("revision_conflict"))
            return en ? "The technology changed; its state has been refreshed."
                    : "La technologie a changé ; son état a été actualisé.";
        if (marker.contains("insufficient_role")
                || marker.contains("permission_denied")
                || marker.contains("forbidden")
                || marker.contains("not_authorized")
                || marker.contains("unauthorized"))
            return en ? "You do not have permission to upgrade technologies."
                    : "Vous n'avez pas la permission d'améliorer les technologies.";
        if (marker.contains("community_technology_already_unlocked")
                || marker.contains("already_unlocked"))
            return en ? "This technology tier is already unlocked."
                    : "Ce niveau de technologie est déjà débloqué.";
        return en ? "Technology upgrade failed." : "Échec de l’amélioration de la technologie.";
    }

    /**
     * This walks to the root cause the same way as technologyUpgradeError. The fallback appends
     * the root message as is, so a null message prints as "null".
     */
    private String communityErrorMessage(Throwable error) {
        Throwable cause = error;
        while (cause != null && cause.getCause() != null)
            cause = cause.getCause();
        String marker = cause == null ? "" : String.valueOf(cause.getMessage()).toLowerCase(Locale.ROOT);
        boolean en = LanguageUtil.isEnglish();
        if (marker.contains("community_already_member")
                || marker.contains("already_member"))
            return en ? "You are already a member of this community."
                    : "Vous êtes déjà membre de cette communauté.";
        if (marker.contains("community_application_pending")
                || marker.contains("application_pending"))
            return en ? "An application is already pending."
                    : "Une candidature est déjà en attente.";
        if (marker.contains("community_full")
                || marker.contains("member_limit"))
            return en ? "This community has reached its member limit."
                    : "Cette communauté a atteint sa limite de membres.";
        // "closed" matches any message containing it. It is checked after the member-limit markers
        // and before "not_found", so a message with both "closed" and "not_found" reports the
        // community as closed.
        if (marker.contains("community_closed")
                || marker.contains("closed"))
            return en ? "This community is closed to new members."
                    : "Cette communauté est fermée aux nouveaux membres.";
        if (marker.contains("not_found"))
            return en ? "Community not found." : "Communauté introuvable.";
        return en
                ? "Action failed: " + (cause != null ? cause.getMessage() : "")
                : "Action impossible : " + (cause != null ? cause.getMessage() : "");
    }

    /**
     * Returns null for a null technology, an absent or non-array "tiers", or no matching level.
     * Non-object entries are skipped. With duplicate levels the first wins. A non-numeric "level"
     * throws, which both callers catch.
     */
    private static JsonObject technologyTier(JsonObject technology, int level) {
        if (technology == null || !technology.has("tiers") || !technology.get("tiers").isJsonArray())
            return null;
        for (JsonElement element : technology.getAsJsonArray("tiers")) {
            if (!element.isJsonObject()) continue;
            JsonObject tier = element.getAsJsonObject();
            if (tier.has("level") && tier.get("level").getAsInt() == level) return tier;
        }
        return null;
    }
}
