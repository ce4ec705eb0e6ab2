package net.velneza.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityCache;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    private static final String[] TABS_FR = { "G\u00e9n\u00e9ral", "Expertises", "Stats", "Badges", "Qu\u00eates" };
    private static final String[] TABS_EN = { "General", "Expertises", "Stats", "Badges", "Quests" };

    private int currentTab = 0;
    
    private PhoneState state = null;
    private boolean isLoading = true;
    private boolean editingTitles = false;
    private boolean editingBio = false;

    private int profileGradeTier = 0;
    private String profileGradeRoman = "0";
    private String profileGradeNameFr = "Starter";
    private String profileGradeNameEn = "Starter";

    private double currentDollars = 0.0;
    private double currentLwc = 0.0;
    private int scrollOffset = 0;
    private float scrollVelocity = 0f;   // pour smooth scroll

    private long openTime = 0;
    private float animProgress = 0f;
    private int lastDrawTop = 0;
    private List<class_2561> hoveredInfoTooltip = null;

    /**
     * Called every frame. The tooltip is cleared first, and tab code may set it again while
     * drawing.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        hoveredInfoTooltip = null;
        // The open animation runs for 300 ms. The eased value slides the panel up from 20 px below
        // its resting place and fades it in, so at 150 ms the cubic ease gives about 0.875, or 2
        // px of offset left.
        long elapsed = System.currentTimeMillis() - openTime;
        animProgress = Math.min(1f, elapsed / 300f);
        float ease = easeOutCubic(animProgress);

        int panelX = (this.field_22789 - 420) / 2;
        int panelY = (this.field_22790 - 280) / 2;
        int drawTop = panelY + (int)((1f - ease) * 20);
        lastDrawTop = drawTop;
        float alpha = ease;

        // This returns before any field of state is read. From the point where isLoading becomes
        // false, state must be non-null.
        if (isLoading) {
            LeagueUI.panel(ctx, panelX, drawTop, 420, 280, alpha);
            ctx.method_25300(this.field_22793,
                    isEnglish() ? "Connecting to backend..." : "Connexion au serveur...",
                    panelX + 210, drawTop + 140, -18384);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        LeagueUI.panel(ctx, panelX, drawTop, 420, 280, 30, alpha);
        LeagueUI.header(ctx, this.field_22793, panelX, drawTop, 420,
                isEnglish() ? "TRAINER PROFILE" : "PROFIL DRESSEUR", null, alpha);

        // The dollar amount uses Locale.US for comma grouping, so 12345.6 shows as "$ 12,346". The
        // LWC line uses the default locale, so its decimal mark can vary.
        String dollars = String.format(Locale.US, "$ %,.0f", currentDollars);
        String lwcStr  = String.format("\u25c8 %.2f LWC", currentLwc);
        int dw = this.field_22793.method_1727(dollars);
        int cw = this.field_22793.method_1727(lwcStr);
        // Both currency lines are right-aligned 24 px inside the panel's right edge.
        int alignX = panelX + 420 - 24;
        ctx.method_51433(this.field_22793, dollars, alignX - dw, drawTop + 7,  LeagueUI.applyAlpha(-18384, alpha), false);
        ctx.method_51433(this.field_22793, lwcStr,  alignX - cw, drawTop + 17, LeagueUI.applyAlpha(-3053825, alpha), false);

        int rx = panelX + 280, ry = drawTop + 36, rWidth = 132, rHeight = 236;
        ModernRenderer.drawRoundedRectWithBorder(ctx, rx, ry, rWidth, rHeight, 10,
                LeagueUI.applyAlpha(-15393490, alpha),
                LeagueUI.applyAlpha(-14404531, alpha), 1);

        renderPlayer(ctx, rx, ry, mx, my, alpha);
        ctx.method_51452();

        int rightShiftY = 18;
        String gradeToken = profileGradeRoman != null && !profileGradeRoman.isBlank()
                ? profileGradeRoman
                : String.valueOf(profileGradeTier);
        String gradeName = isEnglish() ? profileGradeNameEn : profileGradeNameFr;
        class_2561 gradeLine = class_2561.method_43473()
                .method_10852(class_2561.method_43470(isEnglish() ? "Tier: " : "Palier : ").method_54663(9741240))
                .method_10852(class_2561.method_43470(gradeToken).method_54663(-13058568))
                .method_10852(class_2561.method_43470(" (" + gradeName + ")").method_54663(13358561));
        // The width is floored at 1 to avoid dividing by zero. The scale never exceeds 0.62 and
        // shrinks the line to fit 16 px inside the side column.
        int gradeWidth = Math.max(1, this.field_22793.method_27525(gradeLine));
        float gradeScale = Math.min(0.62f, (float) (rWidth - 16) / gradeWidth);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 98 + rightShiftY, 0.0);
        ctx.method_51448().method_22905(gradeScale, gradeScale, 1.0f);
        ctx.method_27534(this.field_22793, gradeLine, 0, 0, -1);
        ctx.method_51448().method_22909();

        String username = this.field_22787.method_1548().method_1676().toUpperCase();
        ctx.method_25300(this.field_22793, "\u00a7l" + username,
                rx + rWidth / 2, ry + 106 + rightShiftY, -1);

        List<String> activeTitles = state.selectedTitles;
        String primaryTitleId = TitleSelectionManager.at(activeTitles, 0);
        // A blank id at index 0 falls back to the CITIZEN label.
        String mainTitle = !primaryTitleId.isBlank() ? formatTitle(primaryTitleId) : (isEnglish() ? "CITIZEN" : "CITOYEN");
        String finalTitleMain = mainTitle.toUpperCase();
        // Titles longer than 22 characters are cut to 19 characters plus "...", so the result
        // stays at 22.
        if (finalTitleMain.length() > 22) finalTitleMain = finalTitleMain.substring(0, 19) + "...";
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 119 + rightShiftY, 0.0);
        float titleScale = Math.min(0.75f, (float) (rWidth - 18) / this.field_22793.method_1727(finalTitleMain));
        ctx.method_51448().method_22905(titleScale, titleScale, 1.0f);
        ctx.method_27534(this.field_22793, class_2561.method_43470("\u00a7b" + finalTitleMain), 0, 0, -1);
        int tw = this.field_22793.method_1727(finalTitleMain);
        // The pencil is drawn in the same scaled space as the title, 4 px to the right of its
        // centred half-width.
        ctx.method_51433(this.field_22793, "\u270f", tw / 2 + 4, -1, -10443270, true);
        ctx.method_51448().method_22909();

        // A missing gender shows the male label. French values are translated only in English
        // mode, and any other value is shown as it is.
        String genderStr = state.gender != null ? state.gender.toUpperCase() : (isEnglish() ? "MALE" : "HOMME");
        if (isEnglish()) {
            if ("HOMME".equals(genderStr)) genderStr = "MALE";
            else if ("FEMME".equals(genderStr)) genderStr = "FEMALE";
        }
        String levelGender = (isEnglish() ? "LV. " : "NV. ") + state.globalLevel + " | " + genderStr;
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 130 + rightShiftY, 0.0);
        ctx.method_51448().method_22905(0.7f, 0.7f, 1.0f);
        ctx.method_27534(this.field_22793, class_2561.method_43470("\u00a77" + levelGender), 0, 0, -1);
        ctx.method_51448().method_22909();

        // Zero or negative required XP gives an empty bar instead of a division by zero.
        float xpProgress = state.globalXpRequired > 0 ? (float) state.globalXp / state.globalXpRequired : 0f;
        LeagueUI.progressBar(ctx, rx + 12, ry + 143 + rightShiftY, rWidth - 24, 4, xpProgress, -13058568, alpha);
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 150 + rightShiftY, 0.0);
        ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("XP: " + state.globalXp + " / " + state.globalXpRequired),
                0, 0, -1);
        ctx.method_51448().method_22909();

        int boostLines = 0;
        // Boosts appear only above ×1. Each shown boost adds 1 to boostLines, and each later line
        // moves down 9 px for every line above it.
        if (state.activeBoost != null && state.activeBoost.multiplier > 1.0) {
            String boostText = String.format(Locale.ROOT, "\u26a1 %s: \u00d7%.1f  %s",
                    isEnglish() ? "XP BOOST" : "BOOST XP",
                    state.activeBoost.multiplier,
                    formatBoostTime(state.activeBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7a" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }
        if (state.globalBoost != null && state.globalBoost.multiplier > 1.0 && state.globalBoost.seconds_left > 0) {
            String boostText = String.format(Locale.ROOT, "\ud83c\udf10 %s: \u00d7%.1f  %s",
                    isEnglish() ? "GLOBAL XP" : "XP GLOBAL",
                    state.globalBoost.multiplier,
                    formatBoostTime(state.globalBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY + boostLines * 9, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7b" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }
        if (state.trainerPersonalBoost != null && state.trainerPersonalBoost.multiplier > 1.0 && state.trainerPersonalBoost.seconds_left > 0) {
            String scopeLabel = formatTrainerScope(state.trainerPersonalBoost.scope);
            String boostText = String.format(Locale.ROOT, "\u265f %s: \u00d7%.1f  %s",
                    isEnglish() ? "SPAWN (" + scopeLabel + ")" : "SPAWN (" + scopeLabel + ")",
                    state.trainerPersonalBoost.multiplier,
                    formatBoostTime(state.trainerPersonalBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY + boostLines * 9, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a7e" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }
        if (state.trainerGlobalBoost != null && state.trainerGlobalBoost.multiplier > 1.0 && state.trainerGlobalBoost.seconds_left > 0) {
            String scopeLabel = formatTrainerScope(state.trainerGlobalBoost.scope);
            String boostText = String.format(Locale.ROOT, "\u2694 %s: \u00d7%.1f  %s",
                    isEnglish() ? "GLOBAL SPAWN (" + scopeLabel + ")" : "SPAWN GLOBAL (" + scopeLabel + ")",
                    state.trainerGlobalBoost.multiplier,
                    formatBoostTime(state.trainerGlobalBoost.seconds_left));
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 162 + rightShiftY + boostLines * 9, 0.0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("\u00a76" + boostText), 0, 0, -1);
            ctx.method_51448().method_22909();
            boostLines++;
        }

        // Only indices 1 and 2 count as secondary titles. Blank ones are skipped, and the rest are
        // joined with " | ".
        StringBuilder secondaryTitleDisplay = new StringBuilder();
        if (activeTitles != null) {
            for (int i = 1; i < 3; i++) {
                String titleId = TitleSelectionManager.at(activeTitles, i);
                if (!titleId.isBlank()) {
                    if (!secondaryTitleDisplay.isEmpty()) secondaryTitleDisplay.append(" | ");
                    secondaryTitleDisplay.append(formatTitle(titleId));
                }
            }
        }
        String finalSecondary = secondaryTitleDisplay.toString().toUpperCase();
        // Cut to 21 characters plus "..." once the text is longer than 24.
        if (finalSecondary.length() > 24) finalSecondary = finalSecondary.substring(0, 21) + "...";
        if (!finalSecondary.isEmpty() ) {
            ctx.method_51448().method_22903();
            // The line starts at +170, 8 px under the first boost row. Each boost after the first
            // pushes it down another 9 px.
            ctx.method_51448().method_22904(rx + rWidth / 2.0, ry + 170 + rightShiftY + Math.max(0, boostLines - 1) * 9, 0.0);
            float secScale = Math.min(0.75f, (float) (rWidth - 18) / this.field_22793.method_1727(finalSecondary));
            ctx.method_51448().method_22905(secScale, secScale, 1.0f);
            ctx.method_27534(this.field_22793, class_2561.method_43470("\u00a76" + finalSecondary), 0, 0, -1);
            ctx.method_51448().method_22909();
        }

        String[] tabs = isEnglish() ? TABS_EN : TABS_FR;
        LeagueUI.tabRow(ctx, this.field_22793, panelX + 8, drawTop + 40, 270, tabs, currentTab, mx, my, alpha);
        LeagueUI.divider(ctx, panelX + 12, drawTop + 62, 258, alpha);

        // Tab content is clipped to the 270×204 area under the divider, and the call after the
        // switch ends the clip. A currentTab outside 0 to 4 draws nothing.
        ctx.method_44379(panelX + 8, drawTop + 68, panelX + 8 + 270, drawTop + 68 + 204);
        switch (currentTab) {
            case 0 -> renderTabProfil(ctx, panelX, drawTop, mx, my, alpha);
            case 1 -> renderTabExpertises(ctx, panelX, drawTop, mx, my, alpha);
            case 2 -> renderTabStats(ctx, panelX, drawTop, mx, my, alpha);
            case 3 -> renderTabBadges(ctx, panelX, drawTop, mx, my, alpha);
            case 4 -> renderTabQuest(ctx, panelX, drawTop, mx, my, alpha);
        }
        ctx.method_44380();

        // The scrollbar gets the same vertical range as the clip area.
        renderScrollbar(ctx, panelX + 8, drawTop + 68, drawTop + 68 + 204, alpha, mx, my);

        // Scroll momentum decays by 15% per frame. The int cast drops any fraction, so a velocity
        // of 10 moves 10, 8, 7, 6 px, and motion stops once the velocity drops below 1. It is
        // clamped after every step.
        scrollVelocity *= 0.85f;
        scrollOffset += (int) scrollVelocity;
        clampScroll();

        // The popups are drawn after the base screen so they sit over its widgets. Turning the
        // depth test off and lifting z by 400 keep them above everything drawn earlier.
        super.method_25394(ctx, mx, my, delta);

        if (editingTitles) {
            ctx.method_51452();
            RenderSystem.disableDepthTest();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
            renderTitleEditPopup(ctx, panelX, drawTop, 420, 280, mx, my);
            ctx.method_51452();
            ctx.method_51448().method_22909();
            RenderSystem.enableDepthTest();
        }
        if (editingBio) {
            ctx.method_51452();
            RenderSystem.disableDepthTest();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
            renderBioEditPopup(ctx, panelX, drawTop, 420, 280, mx, my);
            ctx.method_51452();
            ctx.method_51448().method_22909();
            RenderSystem.enableDepthTest();
        }

        // The tooltip is suppressed while either popup is open, so it cannot cover the popup.
        if (hoveredInfoTooltip != null && !hoveredInfoTooltip.isEmpty() && !editingTitles && !editingBio) {
            ctx.method_51434(this.field_22793, hoveredInfoTooltip, mx, my);
        }
    }

    /**
     * Negative values show as "00min". Leftover seconds are dropped: 3725 gives "1h02" and 125
     * gives "02min".
     */
    private static String formatBoostTime(int s) {
        int safe = Math.max(0, s);
        int h = safe / 3600;
        int m = (safe % 3600) / 60;
        return h > 0 ? String.format(Locale.ROOT, "%dh%02d", h, m) : String.format(Locale.ROOT, "%02dmin", m);
    }

    /**
     * Matching ignores case. Null or unknown scopes show the localized "All" label.
     */
    private String formatTrainerScope(String scope) {
        if (scope == null) return isEnglish() ? "All" : "Tous";
        return switch (scope.toUpperCase()) {
            case "SAFARI" -> "Safari";
            case "WILD" -> "Wild";
            default -> isEnglish() ? "All" : "Tous";
        };
    }

    /**
     * The active community takes priority. Otherwise the cache is looked up by the player's id
     * string, and null is returned when neither is available.
     */
    private CommunityData activeProfileCommunity() {
        CommunityData active = CommunityManager.get().getActiveCommunity();
        if (active != null) return active;
        return field_22787 != null && field_22787.field_1724 != null
                ? CommunityCache.getPlayerCommunity(field_22787.field_1724.method_5667().toString())
                : null;
    }

    private void renderPlayer(class_332 ctx, int rx, int ry, int mx, int my, float alpha) {
        // Nothing is drawn until a player entity exists.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        // The model box is 44 px wide and 88 px tall, ending at py and centred at rx + 66 in the
        // 132 px column.
        int px = rx + 66, py = ry + 104;
        int scale = 44;
        class_490.method_2486(ctx, px - 22, py - 88, px + 22, py, scale, 0.0625f, mx, my, field_22787.field_1724);
    }
}
