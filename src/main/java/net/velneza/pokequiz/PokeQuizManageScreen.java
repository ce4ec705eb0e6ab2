/*
 * Shows a modal with two tabs over the shared PokeQuizStore: a list of quiz templates and a
 * history of finished sessions. method_25426 reloads store data and rebuilds the buttons for the
 * active tab. method_25394 draws the clipped, scrolled rows, and method_25402 repeats the same row
 * geometry to turn a left click into a selected id. Because selection is kept as an id string, the
 * Edit, Host lobby and Results actions look the row up again in the store and do nothing when it
 * is gone. The audio popup gets clicks, drags and releases before the screen does, and music
 * starts in method_25426 and stops on leaving.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;

public final class PokeQuizManageScreen extends net.minecraft.class_437 {
    private final net.minecraft.class_437 parent;
    /**
     * Every list, capability check and current-session id on this screen is read from this store
     * at the moment it is needed, not kept in local copies.
     */
    private final PokeQuizStore store = PokeQuizStore.get();
    private final PokeQuizAudioPopup audioPopup = new PokeQuizAudioPopup();

    /**
     * Selections are stored as ids, not indexes, so they survive the lists being reloaded or
     * reordered. selectedRow and selectedHistoryRow return null when no row carries the id.
     */
    private String selected = "";
    private String selectedHistory = "";
    private boolean historyTab = false;
    /**
     * Panel geometry is computed in method_25426 and reused by drawing, hit-testing and scrolling,
     * so all of them agree on where rows and the gear sit.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Pixel offset of the list, shared by both tabs. The tab buttons reset it to 0, and
     * method_25401 clamps it.
     */
    private double scroll;

    public PokeQuizManageScreen(net.minecraft.class_437 parent) { super(net.minecraft.class_2561.method_43470("Mes Pok\u00e9Quiz")); this.parent = parent; }

    /**
     * The tab buttons call this method again after flipping historyTab, so the top row and the
     * bottom actions are rebuilt for the new tab.
     */
    @Override protected void method_25426() {
        this.method_37067();
        PokeQuizMusicManager.playLobbyMusic();
        // Capabilities, templates and history are reloaded on each call, which includes each tab
        // switch.
        store.loadCapabilities(); store.loadMine(); store.loadHistory();
        panelW = PokeQuizUi.modalW(this.field_22789);
        panelH = PokeQuizUi.modalH(this.field_22790);
        panelX = PokeQuizUi.modalX(this.field_22789, panelW);
        panelY = PokeQuizUi.modalY(this.field_22790, panelH);

        // Top buttons are laid out left to right, and each x step is the button width plus a 6 px
        // gap (82+6=88, 96+6=102).
        int x = panelX + 16, y = panelY + 36;
        this.method_37063(new ArenaModernButton(x, y, 82, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("\ud83d\udcda Mod\u00e8les", "\ud83d\udcda Templates")), b -> { historyTab = false; scroll = 0; this.method_25426(); }, !historyTab ? 0 : 1)); x += 88;
        this.method_37063(new ArenaModernButton(x, y, 96, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("\ud83d\udcdc Historique", "\ud83d\udcdc History")), b -> { historyTab = true; scroll = 0; this.method_25426(); }, historyTab ? 0 : 1)); x += 102;
        // Create, Edit and Host lobby exist only on the templates tab, and only when the store
        // reports canManage.
        if (store.canManage() && !historyTab) {
            this.method_37063(new ArenaModernButton(x, y, 86, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("\uff0b Nouveau", "\uff0b New")), b -> this.field_22787.method_1507(new PokeQuizEditorScreen(this, null)), 0)); x += 92;
            this.method_37063(new ArenaModernButton(x, y, 80, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("Modifier", "Edit")), b -> edit(), 1)); x += 86;
            this.method_37063(new ArenaModernButton(x, y, 94, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("Lancer salon", "Host lobby")), b -> session(), 0));
        }

        // Bottom buttons are placed right to left: Back sits 16 px inside the right edge, then bx
        // moves 102 px left so a 96-wide button keeps a 6 px gap.
        int by = panelY + panelH - 28;
        int bx = panelX + panelW - 16 - 72;
        this.method_37063(new ArenaModernButton(bx, by, 72, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("\u2715 Retour", "\u2715 Back")), b -> this.method_25419(), 2)); bx -= 102;
        
        if (historyTab) {
            this.method_37063(new ArenaModernButton(bx, by, 96, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("\ud83d\udcca R\u00e9sultats", "\ud83d\udcca Results")), b -> viewHistory(), 0));
        } else {
            // Resume appears only while the store holds a non-blank current session id.
            // resumeCurrent checks the id again at click time.
            if (!store.currentId().isBlank()) { 
                this.method_37063(new ArenaModernButton(bx, by, 96, 20, net.minecraft.class_2561.method_43470(PokeQuizUi.tr("\u21bb Reprendre", "\u21bb Resume")), b -> resumeCurrent(), 0)); 
            }
        }
    }

    /**
     * Linear scan of the store's templates for the selected id. A null result makes edit and
     * session no-ops.
     */
    private JsonObject selectedRow() { for (JsonElement e : store.quizzes()) if (selected.equals(PokeQuizStore.string(e.getAsJsonObject(), "id"))) return e.getAsJsonObject(); return null; }
    private void edit() { JsonObject q = selectedRow(); if (q != null) this.field_22787.method_1507(new PokeQuizEditorScreen(this, q)); }
    /**
     * The live screen opens only if the createSession response carries a session object, and that
     * object's id is passed on.
     */
    private void session() { JsonObject q = selectedRow(); if (q == null) return; store.createSession(selected, r -> { JsonObject s = PokeQuizStore.object(r, "session"); if (s != null) this.field_22787.method_1507(new PokeQuizLiveScreen(this, PokeQuizStore.string(s, "id"))); }); }
    private void resumeCurrent() { if (!store.currentId().isBlank()) this.field_22787.method_1507(new PokeQuizLiveScreen(this, store.currentId())); }
    
    private JsonObject selectedHistoryRow() { for (JsonElement e : store.history()) if (selectedHistory.equals(PokeQuizStore.string(e.getAsJsonObject(), "id"))) return e.getAsJsonObject(); return null; }
    private void viewHistory() { JsonObject session = selectedHistoryRow(); if (session != null) this.field_22787.method_1507(new PokeQuizResultsScreen(this, PokeQuizStore.string(session, "id"))); }

    /**
     * Builds a fresh list from the store's templates on every frame, click and scroll, so it
     * follows the store's current array.
     */
    private List<JsonObject> rows() { List<JsonObject> out = new ArrayList<>(); for (JsonElement e : store.quizzes()) out.add(e.getAsJsonObject()); return out; }

    @Override public void method_25394(net.minecraft.class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, this.field_22789, this.field_22790);
        PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH);
        
        String title = historyTab ? PokeQuizUi.tr("HISTORIQUE DES R\u00c9SULTATS", "RESULTS HISTORY") : PokeQuizUi.tr("MES POK\u00c9QUIZ", "MY POK\u00c9QUIZ");
        String sub = historyTab ? PokeQuizUi.tr("Consultez les classements et archives de vos sessions pass\u00e9es", "View rankings and stats from past sessions") : PokeQuizUi.tr("G\u00e9rez, cr\u00e9ez et lancez vos quiz personnalis\u00e9s", "Manage, build and launch your custom quiz templates");

        PokeQuizUi.drawHeader(ctx, this.field_22793, "\u00a7b\u00a7l" + title, sub, panelX, panelY, panelW, mx, my);

        // method_25402 and method_25401 use the same 62, 96 and 46 constants, and must change
        // together with these.
        int listY = panelY + 62;
        int listH = panelH - 96;
        int rowH = 46;
        // Clips drawing to the list area, so rows scrolled partly out of view are cut off instead
        // of overlapping the header or buttons.
        ctx.method_44379(panelX + 12, listY, panelX + panelW - 12, listY + listH);
        // y starts above listY by the scroll offset and advances rowH for every row, drawn or not,
        // which keeps row positions stable.
        int y = listY - (int) scroll;

        // Without the manage capability, neither list is drawn, including the history tab.
        if (!store.canManage()) {
            PokeQuizUi.centered(ctx, this.field_22793, "\u00a77" + PokeQuizUi.tr("Droits cr\u00e9ateur requis pour g\u00e9rer des quiz.", "Creator role required to manage quizzes."), this.field_22789 / 2, listY + listH / 2 - 4, 0xFF94A3B8);
        } else if (historyTab) {
            JsonArray history = store.history();
            if (history.isEmpty()) {
                int emptyW = Math.min(360, panelW - 40);
                int emptyH = 65;
                int emptyX = panelX + (panelW - emptyW) / 2;
                int emptyY = listY + (listH - emptyH) / 2;
                ModernRenderer.drawRoundedRectWithBorder(ctx, emptyX, emptyY, emptyW, emptyH, 8, 0x300F172A, 0x3038BDF8, 1);
                ctx.method_25300(this.field_22793, "\u00a77" + PokeQuizUi.tr("Aucune session termin\u00e9e enregistr\u00e9e.", "No completed sessions in history."), emptyX + emptyW / 2, emptyY + 26, 0xFF94A3B8);
            }
            for (JsonElement sessionElement : history) {
                // A row is drawn if any part of it overlaps the list area, and the clip trims the
                // rest.
                if (y + rowH >= listY && y <= listY + listH) {
                    JsonObject s = sessionElement.getAsJsonObject();
                    String id = PokeQuizStore.string(s, "id");
                    boolean active = selectedHistory.equals(id);
                    // Hover covers the card, whose height is rowH - 4 to leave a 4 px gap between
                    // cards.
                    boolean hover = mx >= panelX + 16 && mx <= panelX + panelW - 16 && my >= y && my <= y + rowH - 4;
                    
                    // The selected style wins over hover, and hover wins over idle. Only the
                    // selected row gets a 2 px border.
                    int bgColor = active ? 0xD0172554 : (hover ? 0xC01E293B : 0x900F172A);
                    int borderColor = active ? 0xFF38BDF8 : (hover ? 0x8038BDF8 : 0x3038BDF8);
                    int borderWidth = active ? 2 : 1;
                    
                    ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 16, y, panelW - 32, rowH - 4, 8, bgColor, borderColor, borderWidth);
                    
                    int iconBoxX = panelX + 22;
                    // Centres the 30 px icon box in the 42 px card: (46-4-30)/2 = 6.
                    int iconBoxY = y + (rowH - 4 - 30) / 2;
                    ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, 30, 30, 6, 0x40A855F7, 0x60C084FC, 1);
                    ctx.method_25300(this.field_22793, "\ud83d\udcdc", iconBoxX + 15, iconBoxY + 10, 0xFFFFFFFF);

                    String quizTitle = PokeQuizStore.string(s, "title");
                    // Titles are trimmed to the panel width minus 270 px of icon and badge room,
                    // but never below 120 px.
                    int titleMaxWidth = Math.max(120, panelW - 270);
                    ctx.method_25303(this.field_22793, "\u00a7f\u00a7l" + this.field_22793.method_27523(quizTitle, titleMaxWidth), panelX + 58, y + 8, 0xFFF8FAFC);
                    
                    String status = PokeQuizStore.string(s, "status");
                    ctx.method_51433(this.field_22793, "\u00a7a\u2714 " + status, panelX + 58, y + 24, 0xFF34D399, false);

                    // Badges are placed right to left, starting 24 px inside the panel edge. Each
                    // badge is its text width plus 12 px. For example, 60 px of text gives a 72 px
                    // badge ending at that start point, and the rounds badge goes 6 px further
                    // left.
                    int badgeY = y + (rowH - 4 - 16) / 2;
                    int curBadgeX = panelX + panelW - 24;

                    // Counts are read as numbers and cast to int before display.
                    int pCount = (int) PokeQuizStore.number(s, "participant_count");
                    String pText = "\u00a7b\ud83d\udc65 " + pCount + " " + PokeQuizUi.tr("joueurs", "players");
                    int pW = this.field_22793.method_1727(pText) + 12;
                    curBadgeX -= pW;
                    ModernRenderer.drawRoundedRectWithBorder(ctx, curBadgeX, badgeY, pW, 16, 5, 0x300284C7, 0x6038BDF8, 1);
                    ctx.method_25300(this.field_22793, pText, curBadgeX + pW / 2, badgeY + 4, 0xFFFFFFFF);
                    
                    int rounds = (int) PokeQuizStore.number(s, "total_rounds");
                    String rText = "\u00a76\ud83c\udfaf " + rounds + " " + PokeQuizUi.tr("manches", "rounds");
                    int rW = this.field_22793.method_1727(rText) + 12;
                    curBadgeX -= (rW + 6);
                    ModernRenderer.drawRoundedRectWithBorder(ctx, curBadgeX, badgeY, rW, 16, 5, 0x30D97706, 0x60F59E0B, 1);
                    ctx.method_25300(this.field_22793, rText, curBadgeX + rW / 2, badgeY + 4, 0xFFFFFFFF);
                }
                y += rowH;
            }
        } else {
            List<JsonObject> list = rows();
            if (list.isEmpty()) {
                int emptyW = Math.min(360, panelW - 40);
                int emptyH = 65;
                int emptyX = panelX + (panelW - emptyW) / 2;
                int emptyY = listY + (listH - emptyH) / 2;
                ModernRenderer.drawRoundedRectWithBorder(ctx, emptyX, emptyY, emptyW, emptyH, 8, 0x300F172A, 0x3038BDF8, 1);
                ctx.method_25300(this.field_22793, "\u00a77" + PokeQuizUi.tr("Aucun quiz cr\u00e9\u00e9. Cliquez sur \uff0b Nouveau !", "No quiz template yet. Click \uff0b New!"), emptyX + emptyW / 2, emptyY + 26, 0xFF94A3B8);
            }
            for (JsonObject q : list) {
                if (y + rowH >= listY && y <= listY + listH) {
                    String id = PokeQuizStore.string(q, "id");
                    boolean active = selected.equals(id);
                    boolean hover = mx >= panelX + 16 && mx <= panelX + panelW - 16 && my >= y && my <= y + rowH - 4;
                    
                    int bgColor = active ? 0xD0172554 : (hover ? 0xC01E293B : 0x900F172A);
                    int borderColor = active ? 0xFF38BDF8 : (hover ? 0x8038BDF8 : 0x3038BDF8);
                    int borderWidth = active ? 2 : 1;
                    
                    ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 16, y, panelW - 32, rowH - 4, 8, bgColor, borderColor, borderWidth);
                    
                    int iconBoxX = panelX + 22;
                    int iconBoxY = y + (rowH - 4 - 30) / 2;
                    ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, 30, 30, 6, 0x400284C7, 0x6038BDF8, 1);
                    ctx.method_25300(this.field_22793, "\ud83d\udcda", iconBoxX + 15, iconBoxY + 10, 0xFFFFFFFF);

                    // Mode, slots and round count come from the nested definition object, while
                    // the title comes from name_fr on the row itself.
                    JsonObject def = PokeQuizStore.object(q, "definition");
                    String quizTitle = PokeQuizStore.string(q, "name_fr");
                    int titleMaxWidth = Math.max(120, panelW - 270);
                    ctx.method_25303(this.field_22793, "\u00a7f\u00a7l" + this.field_22793.method_27523(quizTitle, titleMaxWidth), panelX + 58, y + 8, 0xFFF8FAFC);
                    
                    String mode = PokeQuizStore.string(def, "mode");
                    ctx.method_51433(this.field_22793, "\u00a7b\u2699 Mode: \u00a7f" + mode, panelX + 58, y + 24, 0xFF94A3B8, false);

                    int badgeY = y + (rowH - 4 - 16) / 2;
                    int curBadgeX = panelX + panelW - 24;

                    int maxP = (int) PokeQuizStore.number(def, "max_players");
                    // A max_players of 0 or less shows the infinity sign instead of a slot count.
                    String pText = "\u00a7a\ud83d\udc65 " + (maxP > 0 ? maxP + " " + PokeQuizUi.tr("places", "slots") : "\u221e");
                    int pW = this.field_22793.method_1727(pText) + 12;
                    curBadgeX -= pW;
                    ModernRenderer.drawRoundedRectWithBorder(ctx, curBadgeX, badgeY, pW, 16, 5, 0x30059669, 0x6010B981, 1);
                    ctx.method_25300(this.field_22793, pText, curBadgeX + pW / 2, badgeY + 4, 0xFFFFFFFF);
                    
                    int rounds = (int) PokeQuizStore.number(def, "round_count");
                    String rText = "\u00a76\ud83c\udfaf " + rounds + " " + PokeQuizUi.tr("manches", "rounds");
                    int rW = this.field_22793.method_1727(rText) + 12;
                    curBadgeX -= (rW + 6);
                    ModernRenderer.drawRoundedRectWithBorder(ctx, curBadgeX, badgeY, rW, 16, 5, 0x30D97706, 0x60F59E0B, 1);
                    ctx.method_25300(this.field_22793, rText, curBadgeX + rW / 2, badgeY + 4, 0xFFFFFFFF);
                }
                y += rowH;
            }
        }
        // The clip ends before super.method_25394 and the audio popup are drawn, so neither is
        // trimmed to the list area.
        ctx.method_44380();
        super.method_25394(ctx, mx, my, delta);
        
        // This gear position must match the offsets in method_25402 and method_25403, because the
        // popup is hit-tested from the same point.
        int gearX = panelX + panelW - 50;
        int gearY = panelY + 6;
        audioPopup.render(ctx, this.field_22793, gearX, gearY, mx, my);
    }

    @Override public void method_25420(net.minecraft.class_332 ctx, int mx, int my, float delta) {}
    /**
     * Click order is audio popup, then the header close control, then list rows, then super. The
     * first one that claims the click stops the rest.
     */
    @Override public boolean method_25402(double mx, double my, int button) {
        int gearX = panelX + panelW - 50;
        int gearY = panelY + 6;
        if (audioPopup.mouseClicked(mx, my, button, gearX, gearY)) return true;

        if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { this.method_25419(); return true; }
        int listY = panelY + 62;
        int listH = panelH - 96;
        // Rows are only clickable inside the clipped list area, so buttons around it stay reachable
        if (button == 0 && my >= listY && my <= listY + listH) {
            int rowH = 46;
            // Walks the rows with the same positions as drawing, so the row under the cursor is
            // the one selected. Only rows in view can be picked.
            int y = listY - (int) scroll;
            
            if (historyTab) {
                for (JsonElement sessionElement : store.history()) {
                    if (y + rowH >= listY && y <= listY + listH && PokeQuizUi.inside(mx, my, panelX + 16, y, panelW - 32, rowH - 4)) {
                        // A click only selects the row. The Results button reads selectedHistory
                        // later.
                        selectedHistory = PokeQuizStore.string(sessionElement.getAsJsonObject(), "id");
                        return true;
                    }
                    y += rowH;
                }
            } else {
                for (JsonObject q : rows()) {
                    if (y + rowH >= listY && y <= listY + listH && PokeQuizUi.inside(mx, my, panelX + 16, y, panelW - 32, rowH - 4)) {
                        selected = PokeQuizStore.string(q, "id");
                        return true;
                    }
                    y += rowH;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }
    @Override public boolean method_25403(double mx, double my, int button, double deltaX, double deltaY) { 
        int gearX = panelX + panelW - 50;
        int gearY = panelY + 6;
        if (audioPopup.mouseDragged(mx, my, button, gearX, gearY)) return true;
        return super.method_25403(mx, my, button, deltaX, deltaY); 
    }
    @Override public boolean method_25406(double mx, double my, int button) {
        if (audioPopup.mouseReleased(mx, my, button)) return true;
        return super.method_25406(mx, my, button);
    }
    /**
     * The scroll maximum is total row height minus visible height. For example, 10 rows with listH
     * 200 give 460-200 = 260. Each wheel unit moves 22 px, and a positive verticalAmount scrolls
     * toward the top.
     */
    @Override public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) { int listH = panelH - 96; int count = historyTab ? store.history().size() : rows().size(); int max = Math.max(0, count * 46 - listH); scroll = Math.max(0, Math.min(max, scroll - verticalAmount * 22.0)); return true; }

    @Override
    public void method_25432() {
        // Music is stopped both here and in method_25419.
        super.method_25432();
        PokeQuizMusicManager.stopMusic();
    }
    /**
     * Stops music, then hands parent to field_22787.method_1507, but only when field_22787 is set.
     */
    @Override
    public void method_25419() { PokeQuizMusicManager.stopMusic(); if (this.field_22787 != null) this.field_22787.method_1507(parent); }
}
