/*
 * Shows the rankings of one quiz session, one list per round plus a final overall list. The first
 * layout pass asks the store for the results once. When they arrive, the callback saves them and
 * re-runs the layout on the client, which adds one button per round and a "Final" button.
 * selectedRound and scroll are shared by the buttons, board(), rendering and the scroll handler.
 * Each button sets selectedRound, resets scroll and rebuilds the layout.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.social.SocialPlayerSkinResolver;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

public final class PokeQuizResultsScreen extends class_437 {
    private final class_437 parent;
    private final String sessionId;
    /**
     * Null until the asynchronous load delivers a value, and rendering shows a loading message
     * while it is null.
     */
    private JsonObject results;
    /**
     * Stops repeat layout passes, from resizes or button clicks, from sending the request again.
     */
    private boolean requested;
    /**
     * -1 selects the final ranking, and scroll is a pixel offset into the list.
     */
    private int selectedRound = -1, scroll;
    private int panelX, panelY, panelW, panelH;

    public PokeQuizResultsScreen(class_437 parent, String sessionId) { super(class_2561.method_43470("Résultats PokéQuiz")); this.parent = parent; this.sessionId = sessionId; }

    @Override
    protected void method_25426() {
        this.method_37067(); panelW = PokeQuizUi.modalW(field_22789); panelH = PokeQuizUi.modalH(field_22790); panelX = PokeQuizUi.modalX(field_22789, panelW); panelY = PokeQuizUi.modalY(field_22790, panelH);
        // The callback schedules the layout pass through execute, so the round buttons are built
        // once the results are stored.
        if (!requested && results == null) { requested = true; PokeQuizStore.get().loadResults(sessionId, value -> { results = value; if (field_22787 != null) field_22787.execute(this::method_25426); }); }
        int btnY = panelY + panelH - 28;
        method_37063(new ArenaModernButton(panelX + panelW - 86, btnY, 70, 20, class_2561.method_43470(PokeQuizUi.tr("✕ Retour", "✕ Back")), b -> method_25419(), 2));
        if (results != null) {
            JsonArray rounds = PokeQuizStore.array(results, "rounds"); int x = panelX + 16;
            // Buttons sit 78 px apart and stop before x reaches 170 px from the right edge; with
            // panelW 500 they sit at offsets 16, 94, 172, 250 and 328, and the sixth slot at 406
            // is past the 330 limit, so that slot, and the Final button if it falls there, is
            // skipped.
            for (int i = 0; i < rounds.size() && x < panelX + panelW - 170; i++, x += 78) { int round = i + 1; method_37063(new ArenaModernButton(x, btnY, 74, 20, class_2561.method_43470(PokeQuizUi.tr("Manche " + round, "Round " + round)), b -> { selectedRound = round; scroll = 0; method_25426(); }, selectedRound == round ? 0 : 1)); }
            if (PokeQuizStore.object(results, "final") != null && x < panelX + panelW - 170) method_37063(new ArenaModernButton(x, btnY, 76, 20, class_2561.method_43470(PokeQuizUi.tr("★ Final", "★ Final")), b -> { selectedRound = -1; scroll = 0; method_25426(); }, selectedRound == -1 ? 0 : 1));
        }
    }

    private JsonArray board() {
        if (results == null) return new JsonArray();
        if (selectedRound < 0) { JsonObject finalResult = PokeQuizStore.object(results, "final"); return PokeQuizStore.array(finalResult, "ranking"); }
        // Finds the round by its stored "round" number, not by its position in the array; a number
        // with no match gives an empty list.
        for (JsonElement element : PokeQuizStore.array(results, "rounds")) { JsonObject round = element.getAsJsonObject(); if (PokeQuizStore.number(round, "round") == selectedRound) return PokeQuizStore.array(round, "ranking"); }
        return new JsonArray();
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, field_22789, field_22790); PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH);
        String heading = selectedRound < 0 ? PokeQuizUi.tr("CLASSEMENT GÉNÉRAL FINAL", "FINAL GENERAL RANKING") : PokeQuizUi.tr("CLASSEMENT DE LA MANCHE " + selectedRound, "ROUND " + selectedRound + " RANKING");
        PokeQuizUi.drawHeader(ctx, field_22793, "§b§l" + PokeQuizUi.tr("RÉSULTATS DU POKÉQUIZ", "POKÉQUIZ RESULTS"), heading, panelX, panelY, panelW, mx, my);
        if (results == null) PokeQuizUi.centered(ctx, field_22793, "§7" + PokeQuizUi.tr("Chargement des résultats…", "Loading results…"), field_22789 / 2, panelY + panelH / 2, 0xFF94A3B8);
        else {
            // Rows are 38 px tall in a band that starts 44 px below the panel top and is panelH -
            // 78 px high, and the row y is moved up by scroll.
            JsonArray board = board(); int listY = panelY + 44, listH = panelH - 78, rowH = 38, y = listY - scroll;
            ctx.method_44379(panelX + 12, listY, panelX + panelW - 12, listY + listH);
            for (int i = 0; i < board.size(); i++, y += rowH) {
                // Rows wholly outside the visible band are skipped, and only a partly visible row
                // is drawn.
                if (y + rowH < listY || y > listY + listH) continue;
                // The rank comes from the row's position, so the order of the stored array is the
                // ranking.
                JsonObject row = board.get(i).getAsJsonObject(); String name = PokeQuizStore.string(row, "player_name"); int score = (int) PokeQuizStore.number(row, "score"), corrects = (int) PokeQuizStore.number(row, "correct_count"), avgMs = (int) PokeQuizStore.number(row, "average_response_ms"); int rank = i + 1;
                // Ranks 1 to 3 get gold, silver and bronze tints and a 2 px border; every other
                // row gets a dim style.
                int bg = rank == 1 ? 0x40D97706 : rank == 2 ? 0x3064748B : rank == 3 ? 0x30B45309 : 0x200F172A;
                int border = rank == 1 ? 0xFFF59E0B : rank == 2 ? 0xFFCBD5E1 : rank == 3 ? 0xFFD97706 : 0x3038BDF8;
                int bw = rank <= 3 ? 2 : 1; ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 16, y, panelW - 32, rowH - 4, 8, bg, border, bw);
                // (38 - 4 - 8) / 2 = 13 puts the 8 px text at the vertical middle of the 34 px row
                // box.
                String rankDisplay = rank == 1 ? "🥇" : rank == 2 ? "🥈" : rank == 3 ? "🥉" : "§7#" + rank; ctx.method_25300(field_22793, rankDisplay, panelX + 32, y + (rowH-4-8)/2, 0xFFFFFFFF);
                int headX = panelX + 50, headY = y + (rowH-4-22)/2; drawHead(ctx, PokeQuizStore.string(row, "player_uuid"), name, headX, headY, 22);
                String nameColor = rank == 1 ? "§6§l" : rank == 2 ? "§f§l" : rank == 3 ? "§e§l" : "§f";
                ctx.method_25303(field_22793, nameColor + name, panelX + 78, y + 6, 0xFFF8FAFC);
                String detail = "§a✔ " + corrects + " " + PokeQuizUi.tr("correcte(s)", "correct") + " §8• §7" + avgMs + " ms"; ctx.method_51433(field_22793, detail, panelX + 78, y + 20, 0xFF94A3B8, false);
                
                String scoreText = score + " pts"; int scoreColor = rank == 1 ? 0xFFFBBF24 : rank == 2 ? 0xFFF1F5F9 : rank == 3 ? 0xFFFDE68A : 0xFF38BDF8;
                // The badge is the score text width plus 14 px and sits 24 px in from the panel's
                // right edge.
                int sW = field_22793.method_1727(scoreText)+14, sX = panelX + panelW - 24 - sW, sY = y + (rowH-4-18)/2;
                ModernRenderer.drawRoundedRectWithBorder(ctx, sX, sY, sW, 18, 6, 0x400F172A, border, 1); ctx.method_25300(field_22793, "§l" + scoreText, sX + sW/2, sY + 5, scoreColor);
            }
            if (board.isEmpty()) PokeQuizUi.centered(ctx, field_22793, "§7" + PokeQuizUi.tr("Aucun résultat enregistré.", "No result recorded."), field_22789 / 2, panelY + panelH / 2, 0xFF94A3B8);
            ctx.method_44380();
        }
        super.method_25394(ctx, mx, my, delta);
    }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25402(double mx, double my, int button) { if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { method_25419(); return true; } return super.method_25402(mx, my, button); }
    /**
     * maxScroll is rows × 38 minus the list height; with 10 rows and panelH 300 that gives 380 -
     * 222 = 158. Each wheel notch moves 24 px, and the event always reports as handled.
     */
    @Override public boolean method_25401(double mx, double my, double amountX, double amountY) { int listH = panelH - 78, maxScroll = Math.max(0, board().size() * 38 - listH); scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (amountY * 24.0))); return true; }

    private void drawHead(class_332 ctx, String uuid, String name, int x, int y, int size) {
        // Draws the 8×8 face from a 64×64 skin texture, then the overlay layer at u = 40. A null
        // skin or any exception falls through to a flat square.
        try { class_8685 skin = SocialPlayerSkinResolver.resolve(class_310.method_1551(), uuid, name); if (skin != null) { ctx.method_25293(skin.comp_1626(), x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64); ctx.method_25293(skin.comp_1626(), x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64); return; } }
        catch (Throwable ignored) {}
        ctx.method_25294(x, y, x + size, y + size, 0xFF334155);
    }
    /**
     * Returns to the screen that opened this one, if there is still a client to do it.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
