package net.velneza.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends net.minecraft.class_437 {

    private static final String[] STATS_GENERAL_EN = {"WIN RATE", "SKILL STREAK", "TOTAL WINS", "BADGES", "XP TODAY", "XP WEEK"};
    private static final String[] STATS_GENERAL_FR = {"TAUX DE VICTOIRE", "SÉRIE DE VICTOIRES", "VICTOIRES TOTALES", "BADGES", "XP AUJOURD'HUI", "XP SEMAINE"};
    private static final String[] STATS_EVENTS_EN = {"EVENTS PARTICIPATED", "TOTAL EVENT SCORE"};
    private static final String[] STATS_EVENTS_FR = {"ÉVÉNEMENTS PARTICIPÉS", "SCORE TOTAL ÉVÉNEMENTS"};
    private static final String[] STATS_DUNGEON_EN = {"COMPLETED", "FINISHED", "ATTEMPTS", "SCORE"};
    private static final String[] STATS_DUNGEON_FR = {"RÉUSSIS", "TERMINÉS", "TENTATIVES", "SCORE"};
    private static final String[] STATS_QUESTS_EN = {"QUESTS COMPLETED", "EPHEMERAL COMPLETED", "MAIN STORY", "SIDE STORY", "TOTAL PROGRESS"};
    private static final String[] STATS_QUESTS_FR = {"QUÊTES TERMINÉES", "QUÊTES ÉPH. TERMINÉES", "HISTOIRE PRINCIPALE", "HISTOIRES SECONDAIRES", "PROGRESSION TOTALE"};
    private String selectedQuestId = null;
    private PhoneState state = null;
    private int scrollOffset = 0;
    private java.util.List<net.minecraft.class_2561> hoveredInfoTooltip = null;

    private void renderQuestCard(net.minecraft.class_332 ctx, int x, int y, int w, QuestManager.Quest q, double mx, double my, int themeColor, boolean isActive, int cardHeight) {
        boolean completed = q.isCompleted();
        boolean isFr = !isEnglish();
        boolean isTrackBtnHovered = isActive && mx >= (x + w - 70) && mx <= (x + w - 10) && my >= (y + cardHeight - 24) && my <= (y + cardHeight - 6);
        // The card is not highlighted while the track button is hovered, so only one of the two
        // shows a hover state.
        boolean isCardHovered = !isTrackBtnHovered && mx >= x && mx <= x + w && my >= y && my <= y + cardHeight - 5;
        int cardBg = completed ? 0x25064E3B : (isCardHovered ? 0xFF1A263B : 0xFF151D2E);
        int cardBorder = completed ? 0xFF10B981 : (isCardHovered ? 0xFF38BDF8 : 0xFF24344D);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, cardHeight - 5, 6, cardBg, cardBorder, 1);
        ctx.method_25294(x, y + 2, x + 2, y + cardHeight - 7, q.claimed ? 0xFF6B7280 : (completed ? 0xFF00FF00 : themeColor));

        String title = (isEnglish() && q.nameEn != null && !q.nameEn.isEmpty()) ? q.nameEn : q.name;
        String dynamicTitle = title.toUpperCase();

        // Daily, weekly and monthly quests get a countdown and a type label around the title;
        // other quest types show the title alone.
        if ("daily".equalsIgnoreCase(q.questType) || "weekly".equalsIgnoreCase(q.questType) || "monthly".equalsIgnoreCase(q.questType)) {
            String typeStr = "";
            if ("daily".equalsIgnoreCase(q.questType)) typeStr = isEnglish() ? "DAILY" : "JOURNALIÈRE";
            else if ("weekly".equalsIgnoreCase(q.questType)) typeStr = isEnglish() ? "WEEKLY" : "HEBDOMADAIRE";
            else if ("monthly".equalsIgnoreCase(q.questType)) typeStr = isEnglish() ? "MONTHLY" : "MENSUELLE";
            String timerStr = getRemainingTimeStr(q.questType, isFr);
            dynamicTitle = timerStr + " | " + title.toUpperCase() + " - " + typeStr;
        }

        // The title marquee stops 65 px before the right edge so it does not run into the progress
        // counter drawn at x + w - 50.
        int textMaxW = w - 65;
        String displayTitle = QuestManager.getMarqueeText(dynamicTitle, textMaxW, this.field_22793);

        int tColor = q.claimed ? 0xFF6B7280 : (completed ? 0xFF55FF55 : themeColor);
        ctx.method_51433(this.field_22793, (q.claimed ? (isEnglish() ? "§7[CLAIMED] " : "§7[RÉCLAMÉE] ") : (completed ? "§a✓ " : "")) + displayTitle, x + 10, y + 6, tColor, false);
        ctx.method_51433(this.field_22793, "§7" + q.progress + " / " + q.goal, x + w - 50, y + 6, 0xFF94A3B8, false);
        float percent = q.getPercent();
        int barColor = q.claimed ? 0xFF4B5563 : (completed ? 0xFF00FF00 : themeColor);
        ModernRenderer.drawProgressBar(ctx, x + 10, y + 18, w - 20, 3, percent, barColor, 0x10FFFFFF);
        if (isActive) {
            int dy = y + 26;
            String desc = (isEnglish() && q.descriptionEn != null && !q.descriptionEn.isEmpty()) ? q.descriptionEn : q.description;
            if (desc != null && !desc.isEmpty()) {
                // Descriptions may hold a literal backslash followed by n; these become real line
                // breaks before wrapping.
                String[] paragraphs = desc.replace("\\n", "\n").split("\n");
                for (String paragraph : paragraphs) {
                    java.util.List<net.minecraft.class_5481> lines = this.field_22793.method_1728(net.minecraft.class_2561.method_43470(paragraph), w - 20);
                    for (net.minecraft.class_5481 line : lines) {
                        ctx.method_51430(this.field_22793, line, x + 10, dy, 0xFFAAAAAA, false);
                        dy += 12;
                    }
                }
            } else {
                // Even with no description the text cursor advances one line, so the reward line
                // keeps its place.
                dy += 12;
            }
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 10, dy, 0f);
            ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            // The reward text is drawn at 0.85 scale, so the wrap width is divided by 0.85 to fill
            // the same on-screen width, e.g. w = 200 gives (200 - 20) / 0.85 = 211; it is never
            // below 20.
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(QuestManager.rewardDisplay(q, isEnglish()), Math.max(20, (int) ((w - 20) / 0.85f))), 0, 0, 0xFFFFFFFF, false);
            // Every push of the matrix stack is paired with this pop so the scale does not leak
            // into later drawing.
            ctx.method_51448().method_22909();
            dy += 14;
            String safariHint = QuestManager.safariHuntProgressHint(q, isEnglish());
            if (!safariHint.isBlank()) {
                ctx.method_51433(this.field_22793, this.field_22793.method_27523("§7" + safariHint, w - 20), x + 10, dy, 0xFF94A3B8, false);
                dy += 12;
            }
            QuestManager.Step cur = q.getCurrentStep();
            if (cur != null) {
                ctx.method_25294(x + 10, dy, x + w - 10, dy + 1, 0x15FFFFFF);
                dy += 4;
                ctx.method_51433(this.field_22793, isEnglish() ? "§6§lCURRENT OBJECTIVE" : "§6§lOBJECTIF ACTUEL", x + 10, dy, 0xFFFFFFFF, false);
                dy += 10;
                ctx.method_51433(this.field_22793, "§f" + cur.name, x + 10, dy, 0xFFFFFFFF, false);
                dy += 10;
                if (cur.description != null) {
                    String[] stepParagraphs = cur.description.replace("\\n", "\n").split("\n");
                    for (String paragraph : stepParagraphs) {
                        java.util.List<net.minecraft.class_5481> lines = this.field_22793.method_1728(net.minecraft.class_2561.method_43470(paragraph), w - 24);
                        for (net.minecraft.class_5481 line : lines) {
                            ctx.method_51430(this.field_22793, line, x + 10, dy, 0xFFA1A1AA, false);
                            dy += 10;
                        }
                    }
                }
                dy += 4;
            } else if (!q.claimed) {
                ctx.method_25294(x + 10, dy, x + w - 10, dy + 1, 0x15FFFFFF);
                dy += 4;
                ctx.method_51433(this.field_22793, isEnglish() ? "§6§lCURRENT OBJECTIVE" : "§6§lOBJECTIF ACTUEL", x + 10, dy, 0xFFFFFFFF, false);
                dy += 10;
                // fallback summary
                String summary = q.isCompleted() ? (isEnglish() ? "§a✓ Objective completed! §7(" : "§a✓ Objectif terminé ! §7(") + q.progress + "/" + q.goal + ")" : "§f" + title + " §e(" + q.progress + " / " + q.goal + ")";
                ctx.method_51433(this.field_22793, this.field_22793.method_27523(summary, w - 24), x + 10, dy, 0xFFFFFFFF, false);
                dy += 14;
            }
            // Claimed quests never show the track button, matching the click handler, which
            // ignores the button for them.
            if (!q.claimed) {
                QuestManager.Quest tracked = QuestManager.getTrackedQuest();
                boolean isTracked = tracked != null && tracked.id.equals(q.id);
                int btnBg = isTracked ? 0xFF0284C7 : (isTrackBtnHovered ? 0xFF1E293B : 0xFF0F172A);
                int btnBorderCol = isTracked ? 0xFF38BDF8 : (isTrackBtnHovered ? 0xFF60A5FA : 0x6038BDF8);
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 70, y + cardHeight - 24, 60, 16, 5, btnBg, btnBorderCol, 1);
                ctx.method_51448().method_22903();
                // x + w - 40 is the centre of the 60 px button that starts at x + w - 70, since
                // the label is drawn centred.
                ctx.method_51448().method_46416(x + w - 40, y + cardHeight - 20, 0f);
                ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
                ctx.method_25300(this.field_22793, isTracked ? (isEnglish() ? "TRACKED" : "SUIVI") : (isEnglish() ? "TRACK" : "SUIVRE"), 0, 0, 0xFFFFFFFF);
                ctx.method_51448().method_22909();
            }
        }
    }

    private boolean processQuestClick(double mx, double my, int x, int y, int w, int rh, QuestManager.Quest q, int currentScissorTop, int currentScissorBottom) {
        // Clicks outside the scissor band are ignored, so cards scrolled out of view but still
        // laid out under the cursor cannot be selected or tracked.
        if (mx >= x && mx <= x + w && my >= y && my <= y + rh - 5 && my >= currentScissorTop && my <= currentScissorBottom) {
            boolean isActive = q.id.equals(this.selectedQuestId);
            // This hit box must stay in step with the button rectangle and hover test in
            // renderQuestCard, which use the same offsets from the card's right and bottom edges.
            boolean isTrackButton = isActive && mx >= (x + w - 70) && mx <= (x + w - 10) && my >= (y + rh - 24) && my <= (y + rh - 6);
            if (isTrackButton && !q.claimed) {
                // The player UUID is sent as 32 lowercase hex characters with the dashes removed.
                String uuid = this.field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase();
                QuestManager.Quest tracked = QuestManager.getTrackedQuest();
                String activeTracked = tracked != null ? tracked.id : null;
                // Clicking the button on the quest that is already tracked sends null, which
                // untracks it; any other quest replaces the current one.
                String intended = q.id.equals(activeTracked) ? null : q.id;

                // optimistic update
                QuestManager.setTrackedQuestId(intended);

                BackendSync.trackQuestAsync(uuid, intended, (ok) -> {
                    if (!ok) {
                        net.minecraft.class_310.method_1551().execute(() -> {
                            // rollback on failure if id hasn't changed
                            if (java.util.Objects.equals(QuestManager.getTrackedQuestId(), intended)) {
                                QuestManager.setTrackedQuestId(activeTracked);
                            }
                        });
                    }
                });
                playClickSound();
            } else {
                // Clicking the open card closes it; clicking another card opens that one instead,
                // so at most one card is expanded.
                if (q.id.equals(this.selectedQuestId)) this.selectedQuestId = null; else this.selectedQuestId = q.id;
                playClickSound();
            }
            return true;
        }
        return false;
    }

    private void renderTabStats(net.minecraft.class_332 ctx, int x, int y, int mx, int my, float e) {
        int leftW = 270;
        // Content moves up with scrolling; all later section positions are derived from this
        // value.
        int localY = y + 70 - this.scrollOffset;

        // --- GENERAL ---
        renderStatsSectionHeader(ctx, x + 12, localY, leftW - 24, "🌟", isEnglish() ? "GENERAL" : "GÉNÉRAL", 0xFFFFAA00);
        localY += 24;
        String[] gTitles = isEnglish() ? STATS_GENERAL_EN : STATS_GENERAL_FR;
        // The larger of the two win counts is shown, so the card never reads below the number of
        // arenas listed as won.
        int displayVics = Math.max(state.winsTotal, state.wonArenas != null ? state.wonArenas.size() : 0);
        // Locale.ROOT keeps the number format the same whatever the game language, e.g. a winRate
        // of 0.625 shows as "62%" or "63%" depending on rounding, never with a locale separator.
        String[] gVals = {String.format(java.util.Locale.ROOT, "%.0f%%", state.winRate * 100.0), state.skillStreak + (isEnglish() ? " WINS" : " VICTOIRES"), String.valueOf(displayVics), state.badgesObtained + " / " + state.badgesTotal, String.valueOf(state.xpToday), String.valueOf(state.xpThisWeek)};
        String[] gIcons = {"📈", "🔥", "⚔", "🏆", "📊", "📈"};
        int[] gColors = {0xFF3FB2E1, 0xFFFF3B3B, 0xFFFFAA00, 0xFFFFAA00, 0xFF3FB2E1, 0xFF4DDB8A};

        // Two cards per row: (270 - 34) / 2 = 118 px each, so both columns plus the 6 px gap span
        // 242 px starting 12 px in.
        int cardW = (leftW - 34) / 2;
        int cardH = 34;
        int gap = 6;
        for (int i = 0; i < gTitles.length; ++i) {
            int col = i % 2, row = i / 2;
            int cx = x + 12 + col * (cardW + gap), cy = localY + row * (cardH + gap);
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 6, hover ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, e), hover ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, e), 1);
            ctx.method_51433(this.field_22793, gIcons[i], cx + 6, cy + (cardH - 8) / 2, 0xFFFFFFFF, false);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + 20, cy + 4, 0f);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_51433(this.field_22793, "§7" + gTitles[i], 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
            ctx.method_51433(this.field_22793, gVals[i], cx + 20, cy + 18, gColors[i], false);

            // -- COMBO WIN STREAK TOOLTIP --
            if (hover && i == 1) {
                // A streak of 0 or 1 gives ×1.00; each further win adds 0.10, rounded to two
                // decimals and capped at ×2.00, e.g. a streak of 5 gives ×1.40 and a streak of 11
                // or more gives ×2.00.
                double multiplier = state.skillStreak <= 1 ? 1.0 : Math.min(2.0, Math.round((1.0 + (state.skillStreak - 1) * 0.1) * 100.0) / 100.0);
                if (isEnglish()) {
                    hoveredInfoTooltip = java.util.List.of(
                        net.minecraft.class_2561.method_43470("§6🔥 Win Streak"),
                        net.minecraft.class_2561.method_43470("§7Current streak: §f" + state.skillStreak + (state.skillStreak == 1 ? " win" : " wins")),
                        net.minecraft.class_2561.method_43470("§7Safari & Wild LWRC Multiplier: §a×" + String.format(java.util.Locale.ROOT, "%.2f", multiplier)),
                        net.minecraft.class_2561.method_43470("§8+10% per consecutive win after the 1st (max ×2.00)."),
                        net.minecraft.class_2561.method_43470("§cResets to 0 upon defeat or forfeit.")
                    );
                } else {
                    hoveredInfoTooltip = java.util.List.of(
                        net.minecraft.class_2561.method_43470("§6🔥 Série de victoires (Win Streak)"),
                        net.minecraft.class_2561.method_43470("§7Série actuelle : §f" + state.skillStreak + " victoire" + (state.skillStreak > 1 ? "s" : "")),
                        net.minecraft.class_2561.method_43470("§7Multiplicateur LWRC Safari & Wild : §a×" + String.format(java.util.Locale.ROOT, "%.2f", multiplier)),
                        net.minecraft.class_2561.method_43470("§8+10 % par victoire consécutive après la 1ère (max ×2.00)."),
                        net.minecraft.class_2561.method_43470("§cSe réinitialise à 0 en cas de défaite ou d'abandon.")
                    );
                }
            }
        }
        // The 3 here is the row count of the general grid (six entries in two columns); it must
        // change if the general stat arrays change length.
        int dexY = localY + 3 * (cardH + gap) + 6;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, dexY, leftW - 24, 30, 6, LeagueUI.applyAlpha(0xFF151D2E, e), LeagueUI.applyAlpha(0xFF24344D, e), 1);
        ctx.method_51433(this.field_22793, (isEnglish() ? "🧬 Pokémon caught: §a" : "🧬 Pokémon capturés : §a") + state.pokedexCount + (state.pokedexTotal > 0 ? " §8/ §7" + state.pokedexTotal + " §8(§b" + String.format(java.util.Locale.ROOT, "%.1f%%", state.pokedexPercentage) + "§8)" : ""), x + 20, dexY + 10, 0xFFFFFFFF, false);

        // --- CARDDEX ---
        int cardY = dexY + 38;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🃏", "CARDDEX", 0xFFD166FF);
        cardY += 24;
        String[] cardTitles = isEnglish() ? new String[]{"OBTAINED ★", "SEEN", "AVERAGE GRADE"} : new String[]{"OBTENUES ★", "VUES", "NOTE MOYENNE"};
        // With no graded cards a dash is shown instead of a meaningless 0.0 average.
        String avgGrade = state.carddexGraded > 0 ? String.format(java.util.Locale.ROOT, "%.1f / 10", state.carddexAverageGrade) : "—";
        // renderStatsCards returns the y just below the cards it drew, which the next section
        // builds on.
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, cardTitles, new String[]{String.valueOf(state.carddexObtained), String.valueOf(state.carddexSeen), avgGrade}, new String[]{"★", "👁", "◆"}, new int[]{0xFFFFD740, 0xFF38BDF8, 0xFFD166FF});

        // --- EVENTS ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🎉", isEnglish() ? "EVENTS" : "ÉVÉNEMENTS", 0xFF3FB2E1);
        cardY += 24;
        String[] evTitles = isEnglish() ? STATS_EVENTS_EN : STATS_EVENTS_FR;
        String[] evVals = {String.valueOf(state.eventsParticipated), String.valueOf(state.eventsTotalScore)};
        String[] evIcons = {"🎪", "🏅"};
        int[] evColors = {0xFF3FB2E1, 0xFFFFD700};
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, evTitles, evVals, evIcons, evColors);

        // --- ARENAS ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "⚔", isEnglish() ? "ARENAS" : "ARÈNES", 0xFFFF6B6B);
        cardY += 24;
        String[] artTitles = isEnglish() ? new String[]{"OFFICIAL WINS", "ONYX ATTEMPTS", "TOTAL ATTEMPTS"} : new String[]{"VICTOIRES ARÈNES", "TENTATIVES ONYX", "TENTATIVES TOTAL"};
        int totalArenaVics = state != null ? state.getArenaWins() : 0;
        String[] artVals = {String.valueOf(totalArenaVics), String.valueOf(state.arenaAttemptsOnyx), String.valueOf(state.arenaAttemptsTotal)};
        String[] artIcons = {"🏆", "🔮", "🥊"};
        int[] artColors = {0xFFFFD700, 0xFFFF6B6B, 0xFFFF9F43};
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, artTitles, artVals, artIcons, artColors);

        // --- PARCOURS ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🏃", "PARCOURS", 0xFF4DDB8A);
        cardY += 24;
        int pkTotal = state.parcoursAvailable;
        int pkScore = state.parcoursScore;
        String[] pkTitles = isEnglish() ? STATS_DUNGEON_EN : STATS_DUNGEON_FR;
        String pkFinished = state.parcoursFinished + (pkTotal > 0 ? " / " + pkTotal : "");
        String[] pkVals = {String.valueOf(state.parcoursCompleted), pkFinished, String.valueOf(state.parcoursAttempts), String.valueOf(pkScore)};
        String[] pkIcons = {"✅", "🗺", "🔄", "⭐"};
        int[] pkColors = {0xFF4DDB8A, 0xFF4DDB8A, 0xFFFFAA00, 0xFFFFD700};
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, pkTitles, pkVals, pkIcons, pkColors);

        // --- POKÉKART ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "🏎", "POKÉKART", 0xFF29B6F6);
        cardY += 24;
        cardY = renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, isEnglish() ? new String[]{"QUICK CUPS", "RANKED CUPS"} : new String[]{"COUPES RAPIDES", "COUPES CLASSÉES"}, new String[]{String.valueOf(state.pokekartQuickCups), String.valueOf(state.pokekartRankedCups)}, new String[]{"⚡", "🏆"}, new int[]{0xFF38BDF8, 0xFFFFD740});

        // --- QUESTS & STORY ---
        cardY += 6;
        renderStatsSectionHeader(ctx, x + 12, cardY, leftW - 24, "📖", isEnglish() ? "QUESTS & STORY" : "QUÊTES & HISTOIRE", 0xFFB48EF5);
        cardY += 24;
        String[] qTitles = isEnglish() ? STATS_QUESTS_EN : STATS_QUESTS_FR;
        String[] qVals = {String.valueOf(state.getTotalQuestsCompleted()), String.valueOf(state.getEphemeralQuestsCompleted()), String.format(java.util.Locale.ROOT, "%.0f%%", state.storyProgressMain * 100.0), String.format(java.util.Locale.ROOT, "%.0f%%", state.storyProgressSecondary * 100.0), String.format(java.util.Locale.ROOT, "%.0f%%", state.storyProgressTotal * 100.0)};
        String[] qIcons = {"📝", "⏳", "⚡", "🌿", "🌟"};
        int[] qColors = {0xFFB48EF5, 0xFFD166FF, 0xFFFF9F43, 0xFF4DDB8A, 0xFFFFD700};
        renderStatsCards(ctx, x, cardY, mx, my, leftW, cardW, cardH, gap, qTitles, qVals, qIcons, qColors);
    }

}
