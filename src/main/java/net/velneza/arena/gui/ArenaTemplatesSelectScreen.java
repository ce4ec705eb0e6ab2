/*
 * Lets the user pick an arena template id for the graph editor across three pages of buttons, then
 * hands the id to the parent ArenaQuestGraphScreen and returns to it. The page field selects which
 * builder method_25426 runs, and the sub-navigation and Back buttons change it and call
 * method_25426 again to rebuild the buttons. panelH sizes the panel by page. The builders and
 * method_25394 both centre the panel through panelY, so the buttons and the drawn panel share one
 * origin.
 */
package net.velneza.arena.gui;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Template-selection screen for the Arena Quest Graph editor.
 *
 * <ul>
 *   <li>Page 0 — root: Classic, Flight, Key&Door, Migrations, Puzzle ▶, Interactive ▶</li>
 *   <li>Page 1 — sub-page: 5 puzzle types (Simon, Lights Out, Glyph, PC, Retrieval)</li>
 *   <li>Page 2 — sub-page: 4 interactive types (Reader, Altar, Keypad, PC Monitor)</li>
 * </ul>
 *
 * Uses LeagueUI.panel for the background; the parent graph is drawn behind it
 * unless StructureEditMode is active.
 */
public class ArenaTemplatesSelectScreen extends class_437 {

    /**
     * Receives the chosen template through applyTemplate and is restored when this screen closes.
     */
    private final ArenaQuestGraphScreen parent;
    private int page = 0; // 0=root, 1=puzzle, 2=interactive

    /**
     * Buttons sit 20 px inside the 280-wide panel, so the 240-wide buttons also leave 20 px on the
     * right.
     */
    private static final int PANEL_W = 280;
    private static final int BTN_W   = 240;
    private static final int BTN_H   = 22;
    private static final int BTN_GAP = 6;

    public ArenaTemplatesSelectScreen(ArenaQuestGraphScreen parent) {
        super(class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Select Arena Template" : "Sélectionner un Modèle d'Épreuve"));
        this.parent = parent;
    }

    /**
     * Rebuilds the buttons for the current page. page only ever takes 0, 1 or 2 in this class; any
     * other value would leave no buttons.
     */
    @Override
    protected void method_25426() {
        method_37067();
        boolean isEn = LanguageUtil.isEnglish();

        if (page == 0) initRootPage(isEn);
        else if (page == 1) initPuzzlePage(isEn);
        else if (page == 2) initInteractivePage(isEn);
    }

    /**
     * Lays out one column starting 48 px below the panel top, stepping 28 px (BTN_H plus BTN_GAP)
     * per row: five template buttons, two page links and, after an extra 8 px, Cancel.
     */
    private void initRootPage(boolean isEn) {
        int x = (field_22789 - PANEL_W) / 2;
        int y = panelY();
        int bx = x + 20;
        int by = y + 48;

        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🗡  Classic Quest" : "🗡  Quête Classique"),
                b -> applyAndClose("classic")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🕊  Flight Trial (5 Buttons)" : "🕊  Épreuve Vol (5 Boutons)"),
                b -> applyAndClose("flight")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🔑  Key & Door System" : "🔑  Système Clé & Porte"),
                b -> applyAndClose("key_door")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🏜  Ground Arena Migration" : "🏜  Migration Arène Sol"),
                b -> applyAndClose("ground_legacy_parity")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🟢  Normal Gym Migration" : "🟢  Migration Arène Normale"),
                b -> applyAndClose("normal_legacy_parity")));
        by += BTN_H + BTN_GAP;

        // Sub-nav buttons
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🧩  Puzzle  ▶" : "🧩  Puzzle  ▶"),
                b -> { page = 1; this.method_25426(); }));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "📡  Interactive  ▶" : "📡  Interactif  ▶"),
                b -> { page = 2; this.method_25426(); }));
        by += BTN_H + BTN_GAP + 8;

        // Cancel closes without calling applyTemplate.
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "Cancel" : "Annuler"),
                b -> method_25419()));
    }

    /**
     * Five puzzle template rows plus Back, spaced like the root page.
     */
    private void initPuzzlePage(boolean isEn) {
        int x = (field_22789 - PANEL_W) / 2;
        int y = panelY();
        int bx = x + 20;
        int by = y + 48;

        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470("🔵  Simon Says" + (isEn ? "" : " (Mémoire)")),
                b -> applyAndClose("puzzle_simon")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470("💡  Lights Out" + (isEn ? "" : " (Grille)")),
                b -> applyAndClose("puzzle_lights")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470("🔤  Glyph Sequence" + (isEn ? "" : " (Glyphes)")),
                b -> applyAndClose("puzzle_glyph")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470("🖥  PC Code" + (isEn ? "" : " (Code PC)")),
                b -> applyAndClose("puzzle_pc")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470("📦  Item Retrieval" + (isEn ? "" : " (Récupération)")),
                b -> applyAndClose("puzzle_retrieval")));
        by += BTN_H + BTN_GAP + 8;

        // Back returns to page 0 and rebuilds the buttons instead of closing the screen.
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "◀  Back" : "◀  Retour"),
                b -> { page = 0; this.method_25426(); }));
    }

    /**
     * Four interactive template rows plus Back, spaced like the root page.
     */
    private void initInteractivePage(boolean isEn) {
        int x = (field_22789 - PANEL_W) / 2;
        int y = panelY();
        int bx = x + 20;
        int by = y + 48;

        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "📡  Object Reader" : "📡  Lecteur d'Objet"),
                b -> applyAndClose("interactive_reader")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🛕  Invocation Altar" : "🛕  Autel d'Invocation"),
                b -> applyAndClose("interactive_altar")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🔢  Keypad" : "🔢  Pavé Numérique"),
                b -> applyAndClose("interactive_keypad")));
        by += BTN_H + BTN_GAP;
        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "🖥  PC Code Monitor" : "🖥  Moniteur PC Code"),
                b -> applyAndClose("interactive_pc")));
        by += BTN_H + BTN_GAP + 8;

        method_37063(new ArenaModernButton(bx, by, BTN_W, BTN_H,
                class_2561.method_43470(isEn ? "◀  Back" : "◀  Retour"),
                b -> { page = 0; this.method_25426(); }));
    }

    /**
     * Applies first and then closes, so the parent already holds the template when it becomes the
     * current screen again.
     */
    private void applyAndClose(String templateId) {
        parent.applyTemplate(templateId);
        method_25419();
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // While StructureEditMode is active, the parent is not drawn and an opaque fill replaces
        // it. Otherwise the parent is drawn with the mouse at -1000,-1000 so it shows no hover,
        // then dimmed by a translucent fill.
        if (parent != null && !StructureEditMode.isActive()) {
            parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, -301594092);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, -16249574);
        }

        boolean isEn = LanguageUtil.isEnglish();
        int panelH = panelH();
        int x = (this.field_22789 - PANEL_W) / 2;
        int y = panelY();

        LeagueUI.panel(ctx, x, y, PANEL_W, panelH, 1.0f);

        // Any page other than 0 or 1 gets the interactive title.
        String title = page == 0
                ? (isEn ? "ARENA TEMPLATES" : "MODÈLES D'ÉPREUVE")
                : page == 1
                ? (isEn ? "PUZZLE TEMPLATES" : "MODÈLES PUZZLE")
                : (isEn ? "INTERACTIVE TEMPLATES" : "MODÈLES INTERACTIFS");
        // The title is centred on the screen and prefixed with section-sign formatting codes.
        ctx.method_25300(field_22793,
                "§6§l" + title, this.field_22789 / 2, y + 14, 0xFFFFD700);

        // Sub-label
        if (page == 0) {
            ctx.method_25300(field_22793,
                    "§7" + (isEn ? "Select a base layout" : "Choisissez un layout de base"),
                    this.field_22789 / 2, y + 27, 0xFFAAAAAA);
        } else if (page == 1) {
            ctx.method_25300(field_22793,
                    "§7" + (isEn ? "Puzzle with optional timer & door" : "Puzzle avec timer & porte optionnels"),
                    this.field_22789 / 2, y + 27, 0xFFAAAAAA);
        } else {
            ctx.method_25300(field_22793,
                    "§7" + (isEn ? "Interactive elements & code sources" : "Éléments interactifs & codes"),
                    this.field_22789 / 2, y + 27, 0xFFAAAAAA);
        }

        // Draws the buttons added by the page builders over the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Empty so the fill at the start of method_25394 is the only background.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    /**
     * Centres the panel vertically; for example, a 360-high screen on page 0 gives (360 − 292) / 2
     * = 34. A screen shorter than the panel gives a negative value.
     */
    private int panelY() {
        return (this.field_22790 - panelH()) / 2;
    }

    private int panelH() {
        // Row counts match the builders: 8 on the root page, 6 on the puzzle page and 5 on the
        // interactive page. Page 0 gives 48 + 8 × 28 + 20 = 292 px, and the extra 8 px before the
        // last button fits inside the 20 px bottom margin.
        int rows = page == 0 ? 8 : page == 1 ? 6 : 5;
        return 48 + rows * (BTN_H + BTN_GAP) + 20;
    }

    @Override
    public void method_25419() {
        // Returns to the parent only when field_22787 is non-null.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }
}
