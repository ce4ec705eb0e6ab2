/*
 * Shows a lobby of quiz sessions loaded through PokeQuizStore, where the player can filter them by
 * title or host, select one, type a join code and join, or open the create, manage and resume
 * screens. The init method computes the panel geometry and places the two text fields and the
 * bottom button row. The render method and the click handler each rebuild the same row layout from
 * visible(), so clicks land on the rows as drawn. The tick method reloads the lobby every three
 * seconds and reruns init when the store's manage permission changes. Lobby music starts in init
 * and is stopped on close or removal.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PokeQuizLobbyScreen extends class_437 {
    private final class_437 parent;
    /**
     * One store instance, taken once from PokeQuizStore.get(), supplies the sessions,
     * capabilities, current session id, loading flag and error text read by every method here.
     */
    private final PokeQuizStore store = PokeQuizStore.get();
    private final PokeQuizAudioPopup audioPopup = new PokeQuizAudioPopup();
    private class_342 search;
    private class_342 code;
    /**
     * Id of the chosen session row; empty means nothing is selected, and joinSelected then does
     * nothing.
     */
    private String selected = "";
    /**
     * Wall-clock time in milliseconds of the next lobby reload; it starts at 0, so the first tick
     * reloads at once.
     */
    private long nextRefresh;
    /**
     * Starts false, so if the store reports manage rights on a later tick, init runs again and
     * adds the Create and My quizzes buttons.
     */
    private boolean lastCanManage;
    /**
     * Set in init and reused by render and the mouse handlers, so all of them share one layout.
     */
    private int panelX, panelY, panelW, panelH;

    public PokeQuizLobbyScreen(class_437 parent) {
        super(class_2561.method_43470("PokéQuiz Lobby"));
        this.parent = parent;
    }
    public static void open(class_437 parent) { PokeQuizCommands.openScreenDeferred(new PokeQuizLobbyScreen(parent)); }

    @Override protected void method_25426() {
        method_37067();
        net.velneza.pokequiz.PokeQuizMusicManager.playLobbyMusic();
        // Capabilities may arrive after this call; the buttons that depend on canManage are added
        // later by the rerun from the tick.
        store.loadLobby(true);
        store.loadCapabilities();

        panelW = PokeQuizUi.modalW(field_22789); panelH = PokeQuizUi.modalH(field_22790);
        panelX = PokeQuizUi.modalX(field_22789, panelW); panelY = PokeQuizUi.modalY(field_22790, panelH);

        // The code field takes 28% of the panel width, capped at 140 px, and search gets the rest
        // less margins; for panelW 400, codeW = 112 and searchW = 400 - 112 - 44 = 244, which
        // leaves a 12 px gap between them.
        int codeW = Math.min(140, (int)(panelW * 0.28f));
        int searchW = panelW - codeW - 44;
        search = new class_342(field_22793, panelX + 16, panelY + 36, searchW, 20, class_2561.method_43470("Recherche"));
        search.method_47404(class_2561.method_43470(PokeQuizUi.tr("Rechercher une session ou un hôte…", "Search session or host…")));
        search.method_1880(80);
        method_25429(search);

        code = new class_342(field_22793, panelX + panelW - 16 - codeW, panelY + 36, codeW, 20, class_2561.method_43470("Code"));
        code.method_47404(class_2561.method_43470(PokeQuizUi.tr("Code à 6 chiffres", "6-digit code")));
        code.method_1880(6);
        method_25429(code);

        // The right-hand buttons are placed from the right edge leftward; for panelX 0 and panelW
        // 400, Close sits at x 312 and Join at 312 - 96 = 216.
        int by = panelY + panelH - 28;
        int rightX = panelX + panelW - 16;
        int w = 72; rightX -= w;
        method_37063(new net.velneza.arena.gui.ArenaModernButton(rightX, by, w, 20, class_2561.method_43470(PokeQuizUi.tr("✕ Fermer", "✕ Close")), b -> method_25419(), 2));
        w = 90; rightX -= w + 6;
        method_37063(new net.velneza.arena.gui.ArenaModernButton(rightX, by, w, 20, class_2561.method_43470(PokeQuizUi.tr("▶ Rejoindre", "▶ Join")), b -> joinSelected(), 0));
        // Optional buttons are placed left to right and each is added only if it ends more than 6
        // px before Join; with Join at 216, Create (16 to 102) and My quizzes (108 to 196) fit,
        // while Resume (202 to 294) is dropped.
        int x = panelX + 16;
        if (store.canManage()) {
            w = 86; if (x + w < rightX - 6) {
                method_37063(new net.velneza.arena.gui.ArenaModernButton(x, by, w, 20, class_2561.method_43470(PokeQuizUi.tr("＋ Créer", "＋ Create")), b -> field_22787.method_1507(new PokeQuizEditorScreen(this, null)), 0));
                x += w + 6;
            }
            w = 88; if (x + w < rightX - 6) {
                method_37063(new net.velneza.arena.gui.ArenaModernButton(x, by, w, 20, class_2561.method_43470(PokeQuizUi.tr("⚙ Mes quiz", "⚙ My quizzes")), b -> field_22787.method_1507(new PokeQuizManageScreen(this)), 1));
                x += w + 6;
            }
        }
        if (!store.currentId().isBlank()) {
            w = 92; if (x + w < rightX - 6) {
                method_37063(new net.velneza.arena.gui.ArenaModernButton(x, by, w, 20, class_2561.method_43470(PokeQuizUi.tr("↻ Reprendre", "↻ Resume")), b -> {
                    // The current id is read again at click time, because it may be cleared after
                    // the buttons were built.
                    if (!store.currentId().isBlank()) field_22787.method_1507(new PokeQuizLiveScreen(this, store.currentId()));
                }, 1));
            }
        }
    }

    private void joinSelected() {
        if (selected.isBlank()) return;
        // The code field's text is sent even for public sessions; the live screen opens only when
        // the store runs the callback.
        store.join(selected, code == null ? "" : code.method_1882(), () -> field_22787.method_1507(new PokeQuizLiveScreen(this, selected)));
    }

    @Override public void method_25393() {
        super.method_25393();
        // A permission change rebuilds the whole layout and skips the reload for this tick.
        if (lastCanManage != store.canManage()) { lastCanManage = store.canManage(); method_25426(); return; }
        // Reloads at most once every 3000 ms, based on wall-clock time rather than tick count.
        if (System.currentTimeMillis() >= nextRefresh) { nextRefresh = System.currentTimeMillis() + 3000; store.loadLobby(true); }
    }

    private List<JsonObject> visible() {
        // A case-insensitive substring match on "title owner_name"; a blank query keeps every
        // session, and the query "ash" matches a session whose host is "Ash".
        String q = (search == null ? "" : search.method_1882()).trim().toLowerCase();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement el : store.sessions()) {
            JsonObject o = el.getAsJsonObject();
            String hay = (PokeQuizStore.string(o, "title") + " " + PokeQuizStore.string(o, "owner_name")).toLowerCase();
            if (!q.isBlank() && !hay.contains(q)) continue;
            rows.add(o);
        }
        return rows;
    }

    @Override public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        PokeQuizUi.background(ctx, field_22789, field_22790);
        PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH);
        PokeQuizUi.drawHeader(ctx, field_22793, "§b§l" + PokeQuizUi.tr("POKÉQUIZ", "POKÉQUIZ") + " §8• §f" + PokeQuizUi.tr("SALONS DE JEU", "GAME LOBBIES"), PokeQuizUi.tr("Rejoignez une partie active ou créez votre propre salon", "Join an active game or host your own quiz"), panelX, panelY, panelW, mouseX, mouseY);
        search.method_25394(ctx, mouseX, mouseY, delta);
        code.method_25394(ctx, mouseX, mouseY, delta);

        List<JsonObject> rows = visible();
        // The list starts 62 px below the panel top and is panelH - 96 tall; each row takes 46 px,
        // of which 42 are drawn, leaving a 4 px gap.
        int y = panelY + 62;
        int maxH = panelH - 96;
        int rowH = 46;
        // Limits drawing to the list rectangle until the matching call after the loop.
        ctx.method_44379(panelX + 12, y, panelX + panelW - 12, y + maxH);
        
        if (rows.isEmpty()) {
            // Caisse de rendu centrée pour le message vide
            int boxW = Math.min(380, panelW - 40);
            int boxH = 75;
            int bx = panelX + (panelW - boxW) / 2;
            int boxY = y + (maxH - boxH) / 2;
            
            // Fond de la carte avec bords arrondis
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, boxY, boxW, boxH, 10, 0x400F172A, 0x3038BDF8, 1);
            
            // Texte de bienvenue ou de recherche
            ctx.method_25300(field_22793, "§e🏆 §6§l" + (store.loading() ? PokeQuizUi.tr("Recherche des salons…", "Searching sessions…") : PokeQuizUi.tr("Aucun salon actif pour le moment", "No active sessions found")), bx + boxW / 2, boxY + 16, 0xFFFFFFFF);
            
            // Texte d'instructions
            ctx.method_25300(field_22793, "§7" + PokeQuizUi.tr("Créez votre salon avec le bouton ci-dessous pour défier d'autres joueurs !", "Host your own quiz room using the button below to challenge others!"), bx + boxW / 2, boxY + 40, 0xFF94A3B8);
        }

        int curY = y;
        for (int i = 0; i < rows.size(); i++) {
            // Rows outside the list area are skipped but still move curY forward; with maxH 200,
            // rows start at offsets 0, 46, 92, 138 and 184, and the row at 230 is skipped.
            if (curY + rowH < y || curY > y + maxH) { curY += rowH; continue; }
            JsonObject s = rows.get(i);
            String id = PokeQuizStore.string(s, "id");
            boolean sel = selected.equals(id);
            boolean hover = mouseX >= panelX + 16 && mouseX <= panelX + panelW - 16 && mouseY >= curY && mouseY <= curY + rowH - 4;
            
            // Dessiner l'arrière-plan de la ligne (arrondi avec bordure)
            int baseColor = sel ? 0xD0172554 : (hover ? 0xC01E293B : 0x900F172A);
            int borderColor = sel ? 0xFF38BDF8 : (hover ? 0x8038BDF8 : 0x3038BDF8);
            int borderWidth = sel ? 2 : 1;
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 16, curY, panelW - 32, rowH - 4, 8, baseColor, borderColor, borderWidth);
            
            // Dessiner l'icône sur un fond arrondi
            int iconX = panelX + 22;
            // Centres the 30 px icon in the 42 px drawn row: (46 - 4 - 30) / 2 = 6.
            int iconY = curY + (rowH - 4 - 30) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, 30, 30, 6, 0x400284C7, 0x6038BDF8, 1);
            ctx.method_25300(field_22793, "🎮", iconX + 15, iconY + 10, 0xFFFFFFFF);
            
            // Informations de la ligne
            String title = PokeQuizStore.string(s, "title");
            // The title is cut to fit a width that leaves room for the badges on the right, but
            // never less than 120 px.
            int maxW = Math.max(120, panelW - 270);
            title = field_22793.method_27523(title, maxW);
            ctx.method_25303(field_22793, "§f§l" + title, panelX + 58, curY + 8, 0xFFF8FAFC);
            
            String owner = PokeQuizStore.string(s, "owner_name");
            ctx.method_51433(field_22793, "§6👑 §e" + owner, panelX + 58, curY + 24, 0xFFFCD34D, false);

            // Tags / Badges d'affichage à droite
            int badgeY = curY + (rowH - 4 - 16) / 2;
            int currX = panelX + panelW - 24;
            
            // Privé ou Public
            boolean priv = PokeQuizStore.bool(s, "code_required");
            String priTag = priv ? PokeQuizUi.tr("§6🔒 Privé", "§6🔒 Private") : PokeQuizUi.tr("§a🌐 Public", "§a🌐 Public");
            int privWidth = field_22793.method_1727(priTag) + 12;
            currX -= privWidth;
            ModernRenderer.drawRoundedRectWithBorder(ctx, currX, badgeY, privWidth, 16, 5, priv ? 0x40D97706 : 0x30059669, priv ? 0x80F59E0B : 0x8010B981, 1);
            ctx.method_25300(field_22793, priTag, currX + privWidth / 2, badgeY + 4, 0xFFFFFFFF);
            
            // Rounds
            int rounds = (int)PokeQuizStore.number(s, "total_rounds");
            String roundTag = "§b🎯 " + rounds + " " + PokeQuizUi.tr("manches", "rounds");
            int roundWidth = field_22793.method_1727(roundTag) + 12;
            currX -= roundWidth + 6;
            ModernRenderer.drawRoundedRectWithBorder(ctx, currX, badgeY, roundWidth, 16, 5, 0x300284C7, 0x6038BDF8, 1);
            ctx.method_25300(field_22793, roundTag, currX + roundWidth / 2, badgeY + 4, 0xFFFFFFFF);
            
            // Participants (Occupancy)
            int count = (int)PokeQuizStore.number(s, "participants");
            int max = (int)PokeQuizStore.number(s, "max_players");
            // A max_players of 0 or less counts as unlimited: it is shown as "∞" and the session
            // is never marked full.
            boolean full = max > 0 && count >= max;
            String sessionTag = (full ? "§c👥 " : "§a👥 ") + count + "/" + (max > 0 ? max : "∞");
            int sessionWidth = field_22793.method_1727(sessionTag) + 12;
            currX -= sessionWidth + 6;
            ModernRenderer.drawRoundedRectWithBorder(ctx, currX, badgeY, sessionWidth, 16, 5, full ? 0x40DC2626 : 0x30059669, full ? 0x80EF4444 : 0x8010B981, 1);
            ctx.method_25300(field_22793, sessionTag, currX + sessionWidth / 2, badgeY + 4, 0xFFFFFFFF);

            curY += rowH;
        }
        ctx.method_44380();
        // The error line is centred on the whole screen width, in the panel's bottom strip.
        if (!store.error().isBlank()) PokeQuizUi.centered(ctx, field_22793, "§c" + store.error(), field_22789/2, panelY + panelH - 12, 0xFFEF4444);
        // Buttons and other registered widgets are drawn after the list, so they appear on top of
        // it.
        super.method_25394(ctx, mouseX, mouseY, delta);
        
        // Render audio popup button and panel overlay
        int settingsX = panelX + panelW - 50;
        int settingsY = panelY + 6;
        audioPopup.render(ctx, field_22793, settingsX, settingsY, mouseX, mouseY);
    }

    /**
     * Left empty because the render method already draws the background first.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Background is drawn by PokeQuizUi.background in the render method
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int settingsX = panelX + panelW - 50;
        int settingsY = panelY + 6;
        // The audio popup gets the first chance at a click, so its panel blocks clicks on the rows
        // beneath it.
        if (audioPopup.mouseClicked(mx, my, button, settingsX, settingsY)) return true;
        if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { method_25419(); return true; }
        if (button == 0) {
            // Must match the layout constants in the render method, or clicks would select a
            // different row than the one drawn.
            int y = panelY + 62;
            int maxH = panelH - 96;
            int rowH = 46;
            List<JsonObject> rows = visible();
            int curY = y;
            for (int i = 0; i < rows.size(); i++) {
                if (curY + rowH < y || curY > y + maxH) { curY += rowH; continue; }
                // The my check ignores clicks below the list area on a row that is only partly
                // visible.
                if (my < y + maxH && PokeQuizUi.inside(mx, my, panelX + 16, curY, panelW - 32, rowH - 4)) {
                    selected = PokeQuizStore.string(rows.get(i), "id");
                    // Selecting a public session clears any code typed for an earlier private one.
                    if (!PokeQuizStore.bool(rows.get(i), "code_required")) code.method_1852("");
                    return true;
                }
                curY += rowH;
            }
        }
        // Any click not handled above goes to the inherited handler, which reaches the text fields
        // and buttons.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double offsetX, double offsetY) {
        int settingsX = panelX + panelW - 50;
        int settingsY = panelY + 6;
        if (audioPopup.mouseDragged(mx, my, button, settingsX, settingsY)) return true;
        return super.method_25403(mx, my, button, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Release is passed without the anchor, so the popup can end a drag wherever the pointer
        // is.
        if (audioPopup.mouseReleased(mx, my, button)) return true;
        return super.method_25406(mx, my, button);
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Music also stops when the screen is removed without going through the close method, for
        // example when it is replaced.
        net.velneza.pokequiz.PokeQuizMusicManager.stopMusic();
    }

    @Override
    public void method_25419() {
        // Closing stops the music and returns to the parent screen; the removal hook may then stop
        // it a second time.
        net.velneza.pokequiz.PokeQuizMusicManager.stopMusic();
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
