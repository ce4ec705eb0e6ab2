/*
 * Shows a scrollable journal of quests loaded from the backend, lets the player claim finished
 * ones, and switches back to parentScreen when closed. fetchQuests sends two independent
 * asynchronous GETs, for the quest list and for the player status, and claimQuest POSTs a claim.
 * Each response is applied through field_22787's executor, where it replaces the shared quests,
 * playerData, isLoading and statusMsg fields. getSortedQuests works out the single active quest
 * from the server's order and ranks the rows. renderContent, clickContent and scrollContent each
 * recompute the same row geometry, so clicks land on the rows that were drawn: the list starts at
 * y 80, each row is ROW_H tall, and scrollOffset shifts it. Until a quest response clears
 * isLoading, only a loading line is drawn.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Full-screen client for the server-driven quest journal.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureQuestScreen extends PokeAdventureMenuScreen {
    /**
     * Target of method_25419; the journal never builds or closes this screen itself, it only
     * switches field_22787 to it.
     */
    private final class_437 parentScreen;
    /**
     * Kept in server order, which matters because the active quest is derived from that order.
     * Starts empty, so every loop over it sees zero entries before the first response.
     */
    private JsonArray quests = new JsonArray();
    private JsonObject playerData = null;

    private boolean isLoading = true;
    /**
     * Drawn centered near the bottom whenever non-empty; only the error paths assign it.
     */
    private String statusMsg = "";
    /**
     * Pixels subtracted from the first row's y in render and click code; scrollContent keeps it
     * between 0 and the list overflow.
     */
    private int scrollOffset = 0;
    /**
     * Grows by one per method_25393 call; renderContent divides it by 10 to flip the claim badge
     * colour.
     */
    private long animTicks = 0;

    /**
     * Vertical step between rows; each card is drawn 4 px shorter, which leaves the gap between
     * cards.
     */
    private static final int ROW_H = 50;

    public PokeAdventureQuestScreen(class_437 parentScreen) {
        super(class_2561.method_43470(PokeAdventureMenuChrome.tr("JOURNAL DE QUÊTES", "QUEST JOURNAL")));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void initContent() {
        method_37067();

        // Both buttons sit 34 px above the bottom edge; the second starts at 134, which is 26 plus
        // the first button's 100 px width plus an 8 px gap. Refresh simply reruns fetchQuests.
        method_37063(PokeAdventureMenuChrome.button(field_22793, PokeAdventureMenuChrome.tr("Retour", "Back"), "back", 26, field_22790 - 34, 100, 24, this::method_25419));
        method_37063(PokeAdventureMenuChrome.button(field_22793, "Actualiser ↻", "refresh", 134, field_22790 - 34, 110, 24, this::fetchQuests));

        // Runs on every initContent, so each rebuild of the screen reloads both the quests and the
        // player data.
        fetchQuests();
    }

    @Override
    public void method_25419() {
        // Without field_22787 the call does nothing, and the screen stays open.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parentScreen);
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        animTicks++;
    }

    private void fetchQuests() {
        class_310 mc = class_310.method_1551();
        // With no field_1724 the method returns before isLoading is set and before any request is
        // sent.
        if (mc.field_1724 == null) return;
        isLoading = true;

        // The player's method_5845 value is appended as the uuid query parameter; the status
        // request below uses the same form.
        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/quests?uuid=" + mc.field_1724.method_5845();
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                // The callback may run off the render thread, so it drops the result if
                // field_22787 is gone and otherwise posts the state changes to its executor.
                if (this.field_22787 == null) return;
                this.field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // A body that is not JSON, or that lacks "success", throws here and ends
                        // in the catch, which shows the same message as an explicit failure.
                        if (obj.get("success").getAsBoolean()) {
                            // The whole array is replaced, so rows, counts and the active quest
                            // all follow the newest server answer.
                            quests = obj.getAsJsonArray("quests");
                            isLoading = false;
                        } else {
                            statusMsg = "§cErreur de chargement des quêtes.";
                            isLoading = false;
                        }
                    } catch (Exception e) {
                        statusMsg = "§cErreur de chargement des quêtes.";
                        isLoading = false;
                    }
                });
            }).exceptionally(ex -> {
                // Transport failures end here; isLoading is cleared as well, so the error text
                // replaces the loading line.
                if (this.field_22787 != null) {
                    this.field_22787.execute(() -> {
                        statusMsg = "§cErreur réseau.";
                        isLoading = false;
                    });
                }
                return null;
            });

        // Also fetch player data
        String statusUrl = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/status?uuid=" + mc.field_1724.method_5845();
        // Runs in parallel with the quest request, with no order between the two responses. Its
        // failures are swallowed and never touch isLoading or statusMsg.
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder().uri(URI.create(statusUrl)).GET().build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (this.field_22787 == null) return;
                this.field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // playerData changes only on an explicit success; any other answer keeps
                        // the previous value.
                        if (obj.get("success").getAsBoolean()) {
                            playerData = obj.getAsJsonObject("player");
                        }
                    } catch (Exception ignored) {}
                });
            }).exceptionally(ex -> null);
    }

    private void claimQuest(String questKey) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // The claim body carries the same player identifier as the GET requests, plus the quest's
        // "key" value.
        JsonObject body = new JsonObject();
        body.addProperty("uuid", mc.field_1724.method_5845());
        body.addProperty("quest_key", questKey);

        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/quests/claim";
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (this.field_22787 == null) return;
                this.field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        // Unlike fetchQuests, "success" is checked for presence first, so an error
                        // body without it falls through to the "error" branch.
                        if (obj.has("success") && obj.get("success").getAsBoolean()) {
                            // Success sound and chat message
                            if (this.field_22787.field_1724 != null) {
                                // The sound volume comes from PokeAdventureAudio.effects(0.40f)
                                // and the pitch is fixed at 1.0; the chat line shows the server's
                                // "message" text.
                                this.field_22787.field_1724.method_5783(class_3417.field_15195, PokeAdventureAudio.effects(0.40f), 1.0f);
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a[Quêtes] 🎉 " + obj.get("message").getAsString()), false);
                            }
                            // The claimed quest changes state only through the arrays the server
                            // sends back; no local quest object is edited.
                            quests = obj.getAsJsonArray("quests");
                            playerData = obj.getAsJsonObject("player");
                        } else if (obj.has("error")) {
                            // A body with neither "success" nor "error" leaves statusMsg
                            // unchanged.
                            statusMsg = "§c" + obj.get("error").getAsString();
                        }
                    } catch (Exception ignored) {}
                });
            }).exceptionally(ex -> {
                if (this.field_22787 != null) {
                    // Only statusMsg is set here; the quest list stays as it was.
                    this.field_22787.execute(() -> statusMsg = "§cErreur réseau lors de la réclamation.");
                }
                return null;
            });
    }

    /**
     * Returns a new list, so sorting never reorders the quests array that the active-quest walk
     * relies on.
     */
    private List<JsonObject> getSortedQuests() {
        List<JsonObject> list = new ArrayList<>();
        if (quests == null || quests.size() == 0) return list;

        // previousDone stays true only while every earlier quest is completed, so only the first
        // incomplete quest in server order is active. Example: completed flags true, true, false,
        // false make only the third quest active.
        boolean previousDone = true;
        Map<String, Boolean> activeMap = new HashMap<>();
        for (int i = 0; i < quests.size(); i++) {
            JsonObject q = quests.get(i).getAsJsonObject();
            boolean completed = q.has("completed") && q.get("completed").getAsBoolean();
            boolean isActive = !completed && previousDone;
            previousDone = previousDone && completed;
            // Quests without "key" are left out of the map and later count as inactive; a repeated
            // key keeps the value from its last occurrence.
            if (q.has("key")) {
                activeMap.put(q.get("key").getAsString(), isActive);
            }
            list.add(q);
        }

        // ArrayList.sort is stable, so quests with equal priority keep their server order.
        list.sort((q1, q2) -> {
            int p1 = getQuestPriority(q1, activeMap);
            int p2 = getQuestPriority(q2, activeMap);
            return Integer.compare(p1, p2);
        });
        return list;
    }

    /**
     * Lower sorts first: claimable 0, active 1, other incomplete 2, completed 3. Claimable is
     * tested first, so a completed but claimable quest still ranks at the top.
     */
    private int getQuestPriority(JsonObject q, Map<String, Boolean> activeMap) {
        boolean completed = q.has("completed") && q.get("completed").getAsBoolean();
        boolean claimable = q.has("claimable") && q.get("claimable").getAsBoolean();
        String key = q.has("key") ? q.get("key").getAsString() : "";
        boolean isActive = activeMap.getOrDefault(key, false);
        if (claimable) return 0;
        if (isActive) return 1;
        if (!completed) return 2;
        return 3;
    }

    /**
     * Draws each reward key as a chip showing "+amount", left to right from startX with 6 px
     * between chips; nothing limits the chips to the row width.
     */
    private void drawRewardChips(class_332 ctx, JsonObject rewards, int startX, int y) {
        if (rewards == null || rewards.keySet().isEmpty()) return;
        int rx = startX;
        for (String key : rewards.keySet()) {
            int amount = rewards.get(key).getAsInt();
            // A custom texture takes precedence; only without one is the item registry searched,
            // first under "cobblemon", then under "minecraft".
            class_2960 customTex = PokeAdventureCollectionScreen.customResourceTexture(key);
            class_1799 item = class_1799.field_8037;
            if (customTex == null) {
                try {
                    Optional<class_1792> entry = class_7923.field_41178.method_17966(
                            class_2960.method_60655("cobblemon", key));
                    if (entry.isEmpty()) {
                        entry = class_7923.field_41178.method_17966(
                                class_2960.method_60655("minecraft", key));
                    }
                    if (entry.isPresent()) {
                        item = new class_1799(entry.get());
                    }
                } catch (Exception ignored) {}
            }

            String label = "+" + amount;
            int textW = field_22793.method_1727(label);
            boolean hasIcon = customTex != null || !item.method_7960();
            // An icon adds 18 px ahead of the text, plus 8 px of padding. Example: a label 10 px
            // wide gives a chip 36 px wide with an icon, or 18 px without one.
            int chipW = (hasIcon ? 18 : 0) + textW + 8;

            ModernRenderer.drawRoundedRectWithBorder(ctx, rx, y, chipW, 16, 4, -301262555, -13282200, 1);
            if (customTex != null) {
                ctx.method_25290(customTex, rx + 2, y + 2, 0.0f, 0.0f, 12, 12, 12, 12);
                ctx.method_51433(field_22793, label, rx + 16, y + 4, -208051, false);
            } else if (!item.method_7960()) {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(rx + 2, y + 1, 0.0f);
                // The translate and scale sit between the paired method_51448 calls, so the 0.75
                // scale applies only to this item's drawing.
                ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
                ctx.method_51427(item, 0, 0);
                ctx.method_51448().method_22909();
                ctx.method_51433(field_22793, label, rx + 16, y + 4, -208051, false);
            } else {
                // Without any icon the reward key itself follows the amount, so the reward is
                // still identifiable.
                ctx.method_51433(field_22793, label + " " + key, rx + 4, y + 4, -208051, false);
            }
            rx += chipW + 6;
        }
    }

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float delta) {
        String subtitle = PokeAdventureMenuChrome.tr(
                "Progression des missions · Débloquez de nouveaux secteurs et récompenses",
                "Mission progress · Unlock new sectors and rewards");
        PokeAdventureMenuChrome.frame(ctx, field_22793, field_22789, field_22790, field_22785.getString(), subtitle);
        renderMenuChat(ctx, mx, my, delta);

        if (isLoading) {
            ctx.method_25300(field_22793, PokeAdventureMenuChrome.tr("⏳ Chargement des quêtes...", "⏳ Loading quests..."), field_22789 / 2, field_22790 / 2, -208051);
            // The base content is still drawn while loading, and the list code below is skipped.
            super.renderContent(ctx, mx, my, delta);
            return;
        }

        int cx = 26;
        int cw = field_22789 - 52;
        int contentTop = 56;

        // Header title
        int totalDone = 0;
        int claimableCount = 0;
        // The sorted list is built before the counting loop; counts come from the raw array, order
        // comes from the sorted copy.
        List<JsonObject> sortedQuests = getSortedQuests();
        for (int i = 0; i < quests.size(); i++) {
            JsonObject q = quests.get(i).getAsJsonObject();
            if (q.has("completed") && q.get("completed").getAsBoolean()) totalDone++;
            if (q.has("claimable") && q.get("claimable").getAsBoolean()) claimableCount++;
        }

        // Math.max guards the division: an empty list shows 0 / 1. Example: 3 done of 8 gives
        // 37.5, which the int cast truncates to 37%.
        int totalQuests = Math.max(1, quests.size());
        int percent = (int) ((totalDone / (double) totalQuests) * 100);
        String headerText = "§7" + PokeAdventureMenuChrome.tr("Progression globale : ", "Overall Progress: ") + "§e" + totalDone + " §7/ " + totalQuests + " (" + percent + "%)";
        ctx.method_51433(field_22793, headerText, cx, contentTop + 4, -1906448, false);

        // Badge of claimable quests
        if (claimableCount > 0) {
            // Flashing badge
            long pulse = (animTicks / 10) % 2;
            // (animTicks / 10) % 2 alternates between 0 and 1 every 10 ticks, switching between
            // the two colours.
            int badgeColor = pulse == 0 ? -10929 : -19712; // Yellow vs Amber
            String badgeText = "★ " + claimableCount + PokeAdventureMenuChrome.tr(" QUÊTE(S) À RÉCLAMER !", " CLAIMABLE QUEST(S)!");
            int badgeW = field_22793.method_1727(badgeText) + 14;
            // The badge ends 160 px before the right edge, which leaves room for the 150 px
            // progress bar plus a 10 px gap.
            int badgeX = cx + cw - 160 - badgeW;
            ModernRenderer.drawRoundedRectWithBorder(ctx, badgeX, contentTop, badgeW, 16, 4, -14016508, badgeColor, 1);
            ctx.method_51433(field_22793, "§e" + badgeText, badgeX + 7, contentTop + 4, badgeColor, false);
        }

        // Global progress bar on top right
        int topBarW = 150;
        PokeAdventureUi.drawProgressBar(ctx, field_22793, cx + cw - topBarW, contentTop + 3, topBarW, 10, totalDone, totalQuests, -13058568);

        // Quest list rendering
        int listTop = contentTop + 24;
        // The list band runs from 80 down to 42 px above the bottom, which keeps it clear of the
        // buttons.
        int listBottom = field_22790 - 42;
        
        // Inner clipping boundary for the list
        clip(ctx, cx - 2, listTop, cx + cw + 4, listBottom);

        // Same starting y as clickContent, so hit areas match the drawn rows.
        int y = listTop + 4 - scrollOffset;
        // Repeats the active-quest walk from getSortedQuests, so styling and sorting agree on
        // which quest is active.
        boolean previousDone = true;
        Map<String, Boolean> activeMap = new HashMap<>();
        for (int i = 0; i < quests.size(); i++) {
            JsonObject q = quests.get(i).getAsJsonObject();
            boolean completed = q.has("completed") && q.get("completed").getAsBoolean();
            boolean isActive = !completed && previousDone;
            previousDone = previousDone && completed;
            if (q.has("key")) {
                activeMap.put(q.get("key").getAsString(), isActive);
            }
        }

        for (int i = 0; i < sortedQuests.size(); i++) {
            JsonObject q = sortedQuests.get(i);
            boolean completed = q.has("completed") && q.get("completed").getAsBoolean();
            boolean claimed = q.has("claimed") && q.get("claimed").getAsBoolean();
            boolean claimable = q.has("claimable") && q.get("claimable").getAsBoolean();
            String key = q.has("key") ? q.get("key").getAsString() : "";
            boolean isActive = activeMap.getOrDefault(key, false);

            // Only rows that overlap the band are drawn, but y still advances for every row, so
            // positions stay in step with clickContent.
            if (y + ROW_H > listTop && y < listBottom) {
                // Determine quest border/style
                int border = claimable ? -208051 : 
                             completed ? -14796245 : 
                             isActive ? -13058568 : -14535353;
                // Only claimable and active rows react to hover; the hover box uses the card
                // height, ROW_H - 4.
                int bg = claimable ? (mx >= cx && mx < cx + cw && my >= y && my < y + ROW_H - 4 ? -298637050 : -299755004) : 
                         completed ? -301065198 : 
                         isActive ? (mx >= cx && mx < cx + cw && my >= y && my < y + ROW_H - 4 ? -300669898 : -301329118) : 
                         -301000156;

                // Claimable and active cards get a 2 px border; all others get 1 px.
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx, y, cw, ROW_H - 4, 6, bg, border, claimable || isActive ? 2 : 1);

                // Quest Icon Box
                int iconBoxX = cx + 8;
                int iconBoxY = y + 7;
                int iconBoxS = 36;
                int iconBg = claimable ? -13096696 : completed ? -15915754 : isActive ? -16047819 : -15458260;
                ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, iconBoxS, iconBoxS, 6, iconBg, border, 1);
                
                // Icon Symbol (Emoji)
                String iconEmoji = claimable ? "🎁" : completed ? "✔" : isActive ? "★" : "🔒";
                ctx.method_25300(field_22793, iconEmoji, iconBoxX + iconBoxS / 2, iconBoxY + 12, 0xFFFFFFFF);

                // Name & status
                String name = q.has("name_fr") ? q.get("name_fr").getAsString() : "Quête";
                // The French text is the default, and the English text replaces it only when
                // LanguageUtil.isEnglish() is true and that field exists.
                if (LanguageUtil.isEnglish() && q.has("name_en")) name = q.get("name_en").getAsString();
                String desc = q.has("desc_fr") ? q.get("desc_fr").getAsString() : "";
                if (LanguageUtil.isEnglish() && q.has("desc_en")) desc = q.get("desc_en").getAsString();
                int progress = q.has("progress") ? q.get("progress").getAsInt() : 0;
                // A missing target defaults to 1, so the progress bar still has a non-zero total.
                int target = q.has("target") ? q.get("target").getAsInt() : 1;

                // claimed is tested first, so a quest that reports both claimed and claimable
                // shows the claimed tag, while its styling still follows claimable.
                String stateTag = claimed ? "§8✔ Réclamée" :
                                  claimable ? "§e★ À RÉCLAMER !" :
                                  completed ? "§a✔ Terminée" :
                                  isActive ? "§b➤ EN COURS" : "§8🔒 Verrouillée";
                
                int nameColor = claimable ? -8062 : 
                                completed ? -5908825 :
                                isActive ? -2033670 :
                                -7035976;

                int textX = iconBoxX + iconBoxS + 10;
                ctx.method_51433(field_22793, name, textX, y + 6, nameColor, true);
                
                // State tag next to name
                ctx.method_51433(field_22793, stateTag, textX + field_22793.method_1727(name) + 10, y + 6, nameColor, false);

                // Subtitle desc
                String trimmedDesc = field_22793.method_27523(desc, cw - (textX - cx) - 150);
                ctx.method_51433(field_22793, trimmedDesc, textX, y + 19, -7035976, false);

                // Rewards Row
                if (q.has("rewards")) {
                    drawRewardChips(ctx, q.getAsJsonObject("rewards"), textX, y + 31);
                }

                // Action buttons & progress
                int rightW = 126;
                // The same 126 px width and 12 px right margin are repeated in clickContent; the
                // two must change together.
                int rightX = cx + cw - rightW - 12;

                if (claimable) {
                    int btnH = 24;
                    // Centres the 24 px button in the 46 px card: (50 - 4 - 24) / 2 = 11, so the
                    // button starts at y + 11.
                    int btnY = y + (ROW_H - 4 - btnH) / 2;
                    // Inclusive bounds, as in clickContent, so the drawn hover state matches the
                    // clickable area.
                    boolean hov = mx >= rightX && mx <= rightX + rightW && my >= btnY && my <= btnY + btnH;
                    
                    int btnBgTop = hov ? -680437 : -2525434;
                    int btnBgBottom = hov ? -2525434 : -4959479;
                    
                    // Draw gradient button
                    ModernRenderer.drawVerticalGradient(ctx, rightX, btnY, rightW, btnH, 5, btnBgTop, btnBgBottom);
                    ModernRenderer.drawRoundedOutline(ctx, rightX, btnY, rightW, btnH, 5, -208051, hov ? 2 : 1);
                    ctx.method_25300(field_22793, "🎁 RÉCLAMER", rightX + rightW / 2, btnY + 7, 0xFFFFFFFF);
                } else {
                    int barH = 12;
                    // Centres the 12 px bar in the card: (46 - 12) / 2 = 17.
                    int barY = y + (ROW_H - 4 - barH) / 2;
                    int barColor = completed ? -14498466 : isActive ? -13058568 : -12102295;
                    PokeAdventureUi.drawProgressBar(ctx, field_22793, rightX, barY, rightW, barH, progress, target, barColor);
                }
            }
            // Advances for every row, drawn or not, so row positions do not depend on what is
            // visible.
            y += ROW_H;
        }

        ctx.method_44380();

        // Status messages
        if (!statusMsg.isEmpty()) {
            // Drawn 48 px above the bottom, just above the lower edge of the list band.
            ctx.method_25300(field_22793, statusMsg, field_22789 / 2, field_22790 - 48, -30080);
        }

        super.renderContent(ctx, mx, my, delta);
    }

    @Override
    protected boolean clickContent(double mx, double my, int button) {
        // Only button 0 can claim; any other button goes straight to the superclass.
        if (button == 0) {
            int cx = 26;
            int cw = field_22789 - 52;
            int contentTop = 56;
            int listTop = contentTop + 24;
            int listBottom = field_22790 - 42;
            int y = listTop + 4 - scrollOffset;
            List<JsonObject> sortedQuests = getSortedQuests();

            for (int i = 0; i < sortedQuests.size(); i++) {
                JsonObject q = sortedQuests.get(i);
                boolean claimable = q.has("claimable") && q.get("claimable").getAsBoolean();
                // Only claimable rows inside the list band are tested; every other row just
                // advances y by ROW_H.
                if (claimable && y + ROW_H > listTop && y < listBottom) {
                    int rightW = 126;
                    int rightX = cx + cw - rightW - 12;
                    int btnH = 24;
                    int btnY = y + (ROW_H - 4 - btnH) / 2;
                    
                    if (mx >= rightX && mx <= rightX + rightW && my >= btnY && my <= btnY + btnH) {
                        if (q.has("key")) {
                            claimQuest(q.get("key").getAsString());
                        }
                        // The click is consumed even when the quest has no key, in which case no
                        // request is sent.
                        return true;
                    }
                }
                y += ROW_H;
            }
        }
        return super.clickContent(mx, my, button);
    }

    @Override
    protected boolean scrollContent(double mx, double my, double hAmount, double vAmount) {
        int listTop = 56 + 24;
        int listBottom = field_22790 - 42;
        int visibleH = listBottom - listTop;
        // The list height is the row count times ROW_H plus 12 px. Example: 10 quests give 512;
        // with a visible height of 178, scrollOffset can reach 334.
        int totalH = getSortedQuests().size() * ROW_H + 12;
        int maxScroll = Math.max(0, totalH - visibleH);
        // Each scroll unit moves 24 px, and a positive vAmount lowers the offset. The result is
        // clamped so the list never scrolls above its top or past its end.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) (vAmount * 24)));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // These codes are checked before the chat helper, so they close the screen before chat can
        // handle the key.
        if (keyCode == 256 || keyCode == 88) { // ESCAPE or X
            method_25419();
            return true;
        }
        // Keys the chat helper does not take go on to the superclass.
        if (PokeAdventureChatHelper.handleChatKeyPress(this, this.field_22787, keyCode, scanCode)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() { return false; }
}
