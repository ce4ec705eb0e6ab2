package net.velneza.client.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.model.CommunityData;
import net.velneza.network.BackendSync;
import net.velneza.ranks.RankApi;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7529;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    private int currentTab = 0;
    private String selectedArenaId = null;

    private String selectedExpertiseDomain = null;

    private boolean viewingRewards = false;

    private String selectedQuestId = null;
    private boolean profileHistoryExpanded = false;

    private PhoneState state = null;

    // Rename / Bio menu state
    private boolean editingTitles = false;
    private int titleListScrollRow = 0;
    private class_7529 bioInputField = null;

    // Synced profile grade data
    private int profileGradeTier = 0;
    private String profileGradeRoman = "0";
    private String profileGradeNameFr = "Starter";
    private String profileGradeNameEn = "Starter";
    private long lastGradeSyncRequest = 0;

    private int scrollOffset = 0;           // scroll offset inside the main content
    private float scrollVelocity = 0.0f;    // scroll velocity for smooth-scrolling
    private boolean draggingProfileScrollbar = false;
    private double scrollbarDragStartY = 0.0;
    private int scrollbarDragStartOffset = 0;

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        if (editingTitles) {
            int titleCount = state != null && state.unlockedTitles != null ? state.unlockedTitles.size() : 0;
            // Titles are laid out two per row with three rows visible, so 9 titles give 5 rows and
            // a last start row of 2.
            int maxRow = Math.max(0, ((titleCount + 1) / 2) - 3);
            // Moves one row per wheel event whatever its magnitude; scrolling down (negative
            // vScroll) advances the row.
            titleListScrollRow = class_3532.method_15340(titleListScrollRow - (int) Math.signum(vScroll), 0, maxRow);
            return true;
        }
        // Wheel input only adds velocity, 12 px per notch; the offset is not moved here.
        scrollVelocity -= (float) vScroll * 12.0f;
        return true;
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 0 && draggingProfileScrollbar) {
            int max = getMaxScroll();
            if (max > 0) {
                // The track height equals the 204 px viewport, so the thumb-to-track ratio is
                // viewport over total content height.
                int sbH = 204;
                int visibleH = sbH;
                int totalH = max + visibleH;
                float ratio = (float) visibleH / totalH;
                int thumbH = Math.max(16, (int) (sbH * ratio));
                double trackH = sbH - thumbH;
                // Guards the division by the free track length.
                if (trackH > 0) {
                    // Maps mouse travel onto scroll range: with max 408, total 612, thumb 68,
                    // track 136, a 34 px drag scrolls 102 px.
                    double delta = (my - scrollbarDragStartY) * max / trackH;
                    scrollOffset = class_3532.method_15340((int) (scrollbarDragStartOffset + delta), 0, max);
                    // Momentum is dropped so it does not fight the drag.
                    scrollVelocity = 0;
                }
            }
            // Consumes the drag so the parent screen does not handle it too.
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (button == 0) draggingProfileScrollbar = false;
        return super.method_25406(mx, my, button);
    }

    /**
     * Returns how far the current tab's content overflows the 204 px viewport, summing fixed pixel
     * heights per section; 0 when there is no state. If a tab's drawn layout changes, these sums
     * need the same change, or scrolling will cut off or overshoot the content.
     */
    private int getMaxScroll() {
        if (state == null) return 0;
        int totalH = 0;
        switch (currentTab) {
            case 0 -> {
                int bioHeight = 0;
                if (state.bioEpopee != null && !state.bioEpopee.isEmpty()) {
                    int textW = 238;
                    int lineH = field_22793.field_2000 + 2;
                    List<String> wrapped = new ArrayList<>();
                    // Greedy word wrap at 238 px; a word wider than the line is never split and
                    // takes a line of its own.
                    String[] words = state.bioEpopee.split(" ");
                    StringBuilder line = new StringBuilder();
                    for (String w : words) {
                        // The trial width includes the trailing space already in the line.
                        if (field_22793.method_1727(line + w) > textW) {
                            wrapped.add(line.toString().trim());
                            line = new StringBuilder();
                        }
                        line.append(w).append(" ");
                    }
                    if (!line.isEmpty()) wrapped.add(line.toString().trim());
                    while (wrapped.size() < 3) wrapped.add("");
                    // At least three lines are counted even for a short bio: with a font height of
                    // 9, 3 × 11 + 8 + 12 = 53 px.
                    bioHeight = wrapped.size() * lineH + 8 + 12;
                }

                // Guild card display calculation
                CommunityData playerComm = activeProfileCommunity();
                int guildCardH;
                if (playerComm != null) {
                    guildCardH = 58;
                } else {
                    String descText = isEnglish() ? "Join or create a community to unlock technologies, shared masteries, and guild quests!" : "Rejoignez ou créez une communauté pour débloquer les technologies, maîtrises partagées et quêtes de guilde !";
                    List<class_5481> wrappedDesc = field_22793.method_1728(class_2561.method_43470(descText), 240);
                    // The hint is wrapped at 240 px and counted at 10 px per line scaled by 0.75,
                    // with a 48 px floor; 3 lines give 22 + 22 + 6 = 50.
                    guildCardH = Math.max(48, 22 + (int)(wrappedDesc.size() * 10 * 0.75f) + 6);
                }

                // The bio block and its 6 px gap count only when the bio is non-empty.
                totalH = 70 + guildCardH + 10 + (bioHeight > 0 ? bioHeight + 6 : 0) + 28 + 12;
            }
            case 1 -> {
                if (selectedExpertiseDomain == null) {
                    totalH = 318;
                } else {
                    if (viewingRewards) {
                        // Each reward tier row is 45 px.
                        totalH = 50 + buildPassTiers(selectedExpertiseDomain).size() * 45 + 40;
                    } else {
                        totalH = "general".equalsIgnoreCase(selectedExpertiseDomain) ? 340 : 369;
                    }
                }
            }
            case 2 -> totalH = 860;
            case 3 -> {
                if (selectedArenaId == null) {
                    int baseH = 210;
                    if (profileHistoryExpanded) {
                        int wonCount = state.wonArenas != null ? state.wonArenas.size() : 0;
                        // Won arenas take 32 px each, or 25 px for the empty message, plus 56 px
                        // of section chrome.
                        baseH += (wonCount > 0 ? wonCount * 32 : 25) + 56;
                    }
                    totalH = baseH;
                } else {
                    boolean isEn = isEnglish();
                    Object arenaObj = findArenaById(selectedArenaId);
                    String scheduleStr = isEn ? "No schedule" : "Aucun planning";
                    String descStr = isEn ? "No description available for this gym." : "Aucune description disponible pour cette arène.";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo arena) {
                        scheduleStr = (arena.current_schedule != null && !arena.current_schedule.isEmpty()) ? arena.current_schedule : scheduleStr;
                        descStr = (arena.description != null && !arena.description.isEmpty()) ? arena.description : descStr;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo) {
                        descStr = isEn ? "This is a community or archived arena you have defeated." : "Il s'agit d'une arène communautaire ou archivée que vous avez vaincue.";
                    } else if (selectedArenaId != null && selectedArenaId.startsWith("empty-slot-")) {
                        descStr = isEn ? "No official gym is currently assigned to this slot." : "Aucune arène officielle n'est actuellement assignée à cet emplacement.";
                    }
                    int maxW = 234;
                    int schedLinesCount = getWrappedScheduleLinesCount(field_22793, scheduleStr, isEn, maxW);
                    int descLines = wrapParagraphs(descStr, maxW).size();
                    // Schedule lines are spaced 4 px apart, description and rules lines 2 px.
                    int schedH = schedLinesCount * (field_22793.field_2000 + 4) + 8;
                    int descH = descLines * (field_22793.field_2000 + 2) + 8;
                    String rulesStr = isEn ? "No specific rules configured." : "Aucune règle spécifique configurée.";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo arena) {
                        String r = arena.rules;
                        if (r != null && !r.trim().isEmpty()) rulesStr = r;
                    } else if (arenaObj instanceof BackendSync.WonArenaInfo arena) {
                        String r = arena.rules;
                        if (r != null && !r.trim().isEmpty()) rulesStr = r;
                    }
                    int rulesLines = wrapParagraphs(rulesStr, maxW).size();
                    int rulesH = rulesLines * (field_22793.field_2000 + 2) + 8;
                    String warpStructure = "";
                    if (arenaObj instanceof BackendSync.OfficialArenaInfo) warpStructure = ((BackendSync.OfficialArenaInfo) arenaObj).warp_structure;
                    else if (arenaObj instanceof BackendSync.WonArenaInfo) warpStructure = ((BackendSync.WonArenaInfo) arenaObj).warp_structure;
                    // The warp button's 30 px is reserved only when a non-blank warp structure
                    // exists.
                    int btnH = (warpStructure != null && !warpStructure.trim().isEmpty()) ? 30 : 0;
                    totalH = 145 + schedH + 10 + 14 + descH + 10 + 14 + rulesH + btnH + 20;
                }
            }
            case 4 -> {
                int totalHeight = 95;
                java.util.List<QuestManager.Quest> allQuests = QuestManager.getAllQuests();
                // The arena quest and its 14 px header appear only during an active trial.
                if (LeagueSideMenuScreen.enEpreuve) {
                    QuestManager.Quest arenaQuest = QuestManager.getArenaDynamicQuest();
                    if (arenaQuest != null) {
                        totalHeight += 14;
                        boolean expanded = arenaQuest.id.equals(selectedQuestId);
                        totalHeight += getQuestRectHeight(arenaQuest, expanded, 246) + 5;
                    }
                }
                int storyCount = 0;
                for (QuestManager.Quest q : allQuests) {
                    // Only main and secondary quests count here; any other type is left out of
                    // both sections.
                    if (!"main".equalsIgnoreCase(q.questType) && !"secondary".equalsIgnoreCase(q.questType)) continue;
                    storyCount++;
                    boolean expanded = q.id.equals(selectedQuestId);
                    totalHeight += getQuestRectHeight(q, expanded, 246) + 5;
                }
                // A section header is counted only when its section has at least one quest.
                if (storyCount > 0) totalHeight += 14;
                int ephemeralCount = 0;
                for (QuestManager.Quest q : allQuests) {
                    if (!"daily".equalsIgnoreCase(q.questType) && !"weekly".equalsIgnoreCase(q.questType) && !"monthly".equalsIgnoreCase(q.questType)) continue;
                    ephemeralCount++;
                    boolean expanded = q.id.equals(selectedQuestId);
                    totalHeight += getQuestRectHeight(q, expanded, 246) + 5;
                }
                if (ephemeralCount > 0) totalHeight += 14;
                totalH = totalHeight + 10;
            }
        }
        // 204 is the visible height of the scrollable content area
        return Math.max(0, totalH - 204);
    }

    /**
     * Keeps the offset within [0, max] after the content height shrinks, e.g. on a tab switch or
     * collapse.
     */
    private void clampScroll() {
        int max = getMaxScroll();
        scrollOffset = class_3532.method_15340(scrollOffset, 0, max);
    }

    /**
     * Expects x in [0, 1]; f(0.5) = 0.875, so motion is fast early and slows toward 1.
     */
    private float easeOutCubic(float x) {
        return 1.0f - (float) Math.pow(1.0f - x, 3.0);
    }

    private String formatTitle(String id) {
        if (id == null) return "";
        if (state != null && state.unlockedTitles != null) {
            for (BackendSync.TitleData title : state.unlockedTitles) {
                if (title != null && title.id != null && title.id.equalsIgnoreCase(id)) {
                    // A blank English name falls back to the default name, and a blank result
                    // falls through to the id.
                    String display = isEnglish() && title.name_en != null && !title.name_en.isBlank()
                            ? title.name_en
                            : title.name;
                    if (display != null && !display.isBlank()) return display;
                }
            }
        }
        // "_DEFAULT" must be stripped before underscores become spaces, or it would survive as a
        // word: "gold_champion_default" gives "GOLD CHAMPION".
        return id.toUpperCase().replace("_DEFAULT", "").replace("_", " ").trim();
    }

    private void playClickSound() {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
        }
    }

    /**
     * The cached rank is shown at once, then a backend refresh is sent at most once every 10
     * seconds.
     */
    private void refreshProfileGrade() {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        RankDisplayCache.Entry cached = RankDisplayCache.get(field_22787.field_1724.method_5667());
        if (cached != null) {
            applyProfileGrade(cached.tier(), cached.roman(), cached.nameFr(), cached.nameEn());
        }
        long now = System.currentTimeMillis();
        if (now - lastGradeSyncRequest < 10_000) return;
        // The timestamp is set before the request, so a failed or ignored reply still waits the
        // full interval.
        lastGradeSyncRequest = now;
        RankApi.fetchState(json -> {
            // Replies lacking success true, a grade object, or tier and both names are ignored,
            // leaving the current grade.
            if (json == null || !json.has("success") || !json.get("success").getAsBoolean()) return;
            if (!json.has("grade") || !json.get("grade").isJsonObject()) return;
            JsonObject grade = json.getAsJsonObject("grade");
            if (!grade.has("tier") || !grade.has("name_fr") || !grade.has("name_en")) return;
            int tier = grade.get("tier").getAsInt();
            // Without a roman field, the plain tier number is shown.
            String roman = grade.has("roman") ? grade.get("roman").getAsString() : String.valueOf(tier);
            applyProfileGrade(tier, roman, grade.get("name_fr").getAsString(), grade.get("name_en").getAsString());
        });
    }

    private void applyProfileGrade(int tier, String roman, String nameFr, String nameEn) {
        // The tier is kept within 0 to 7.
        profileGradeTier = class_3532.method_15340(tier, 0, 7);
        profileGradeRoman = roman != null && !roman.isBlank() ? roman : String.valueOf(profileGradeTier);
        profileGradeNameFr = nameFr != null && !nameFr.isBlank() ? nameFr : "Starter";
        // Runs after the French name is resolved, so a blank English name falls back to it.
        profileGradeNameEn = nameEn != null && !nameEn.isBlank() ? nameEn : profileGradeNameFr;
    }

    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    private void renderBioEditPopup(class_332 ctx, int x, int y, int w, int h, double mx, double my) {
        int boxW = 340;
        int boxH = 160;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        // Dims the whole screen behind the modal.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x90000000);
        LeagueUI.modal(ctx, bx, by, boxW, boxH, 1.0f);

        boolean isEn = isEnglish();
        ctx.method_25300(field_22793, isEn ? "§6§lEDIT BIOGRAPHY" : "§6§lÉDITION DE L'ÉPOPÉE", bx + boxW / 2, by + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, isEn ? "§7Enter your biography (max 255 chars):" : "§7Entrez votre épopée (max 255 caract.) :", bx + boxW / 2, by + 28, 0xFF94A3B8);

        if (bioInputField != null) {
            // The field is repositioned every frame so it follows the centered box when the window
            // is resized.
            bioInputField.method_46421(bx + 20);
            bioInputField.method_46419(by + 42);
            bioInputField.method_25358(boxW - 40);
            bioInputField.method_53533(60);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bioInputField.method_46426(), bioInputField.method_46427(), bioInputField.method_25368(), bioInputField.method_25364(), 5, 0x800C1220, 0xFF24344D, 1);
            bioInputField.method_25394(ctx, (int)mx, (int)my, 0f);
        }

        int len = bioInputField != null ? bioInputField.method_44405().length() : 0;
        // The counter turns red past 240 characters as a warning before 255.
        int col = len > 240 ? 0xFFEF4444 : 0xFF94A3B8;
        ctx.method_51433(field_22793, len + "/255", bx + boxW - 55, by + 110, col, false);

        int btnW = 80;
        int btnH = 18;
        int btnCancelX = bx + 60;
        int btnCancelY = by + 130;
        // Hover bounds are inclusive on all edges.
        boolean hovCancel = mx >= btnCancelX && mx <= btnCancelX + btnW && my >= btnCancelY && my <= btnCancelY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnCancelX, btnCancelY, btnW, btnH, 5, hovCancel ? 0xFF7F1D1D : 0xFF450A0A, hovCancel ? 0xFFF87171 : 0xFFDC2626, 1);
        ctx.method_25300(field_22793, isEn ? "Cancel" : "Annuler", btnCancelX + btnW / 2, btnCancelY + 5, 0xFFFFFFFF);

        int btnSaveX = bx + boxW - 60 - btnW;
        int btnSaveY = by + 130;
        boolean hovSave = mx >= btnSaveX && mx <= btnSaveX + btnW && my >= btnSaveY && my <= btnSaveY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, btnSaveX, btnSaveY, btnW, btnH, 5, hovSave ? 0xFF065F46 : 0xFF064E3B, hovSave ? 0xFF34D399 : 0xFF10B981, 1);
        ctx.method_25300(field_22793, isEn ? "Save" : "Valider", btnSaveX + btnW / 2, btnSaveY + 5, 0xFFFFFFFF);
    }

    private void saveBio() {
        if (bioInputField == null) return;
        // The text is read once before the request, so later edits don't change what is sent or
        // stored.
        String newBio = bioInputField.method_44405();
        if (state != null && field_22787 != null && field_22787.field_1724 != null) {
            String uuid = field_22787.field_1724.method_5667().toString();
            // The local bio changes only on success; errors are dropped and leave the old bio in
            // place.
            BackendSync.updateBioAsync(uuid, newBio, success -> {
                state.bioEpopee = newBio;
            }, error -> {});
        }
    }
}
