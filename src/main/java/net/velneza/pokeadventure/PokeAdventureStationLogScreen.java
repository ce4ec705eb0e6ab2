/*
 * Renders the station catalog as a terminal page. On a first read it prints one wrapped row at a
 * time; on later reads it shows everything at once. buildRows flattens each entry into Rows whose
 * severity comes from the player's machine levels in playerData. method_25393 advances the
 * revealed count, and renderContent draws only the rows revealed so far. When the last row
 * appears, whether by printing or by a skipping click or key, acknowledge posts to
 * "/intro/diagnostic" unless already acknowledged. Scrolling is clamped between zero and
 * logMaxScroll of the full content height, and the mouse wheel is ignored while printing.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Screen version of the station diagnostic, typed out line by line on the first
 * read. Scrollable once fully printed; shown in English or French.
 */
public final class PokeAdventureStationLogScreen extends PokeAdventureMenuScreen {
    /**
     * Each new row needs this many calls to method_25393, so with 2 one row appears on every
     * second call.
     */
    private static final int TICKS_PER_LINE = 2;
    private static final int INK = 0xFF9FD4E4;
    private static final int INK_DIM = 0xFF6E8794;
    private static final int INK_RECALL = 0xFFE5B26C;

    private final class_437 parent;
    private final JsonObject playerData;
    private final boolean firstRead;

    /**
     * A single drawable line: wrapped text with a color and left indent. Spacer rows carry null
     * text and only add vertical gap.
     */
    private record Row(class_5481 text, int color, int indent, boolean spacer) {
    }

    private final List<Row> rows = new ArrayList<>();
    /**
     * Count of rows printed so far. Drawing and height sums stop at this index, capped at
     * rows.size().
     */
    private int revealed;
    private int ticks;
    private int scroll;
    private int contentHeight;
    private boolean acknowledged;

    public PokeAdventureStationLogScreen(class_437 parent, JsonObject playerData, boolean firstRead) {
        super(class_2561.method_43470(PokeAdventureStationLog.header(LanguageUtil.isEnglish())));
        this.parent = parent;
        this.playerData = playerData;
        this.firstRead = firstRead;
        // Later reads start as acknowledged, so they never post the diagnostic acknowledgement.
        this.acknowledged = !firstRead;
    }

    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    private int machineLevel(String key) {
        // Reads the "<key>_level" field, for example "generator" gives "generator_level". A null
        // or blank key returns 0 without a lookup.
        return key == null || key.isBlank() ? 0 : PokeAdventureUi.getInt(playerData, key + "_level");
    }

    @Override
    protected void initContent() {
        // Rows are rebuilt from the current width and language each time content is initialised,
        // so wrapping follows the window size.
        buildRows();
        if (!firstRead) {
            // Not the first read: show everything immediately.
            revealed = rows.size();
        }
        // The four elements of logCloseButton's array are passed in order, and pressing the button
        // runs method_25419, which returns to parent.
        method_37063(PokeAdventureMenuChrome.button(field_22793, tr("Fermer", "Close"), PokeAdventureLayout.logCloseButton(field_22789, field_22790)[0], PokeAdventureLayout.logCloseButton(field_22789, field_22790)[1], PokeAdventureLayout.logCloseButton(field_22789, field_22790)[2], PokeAdventureLayout.logCloseButton(field_22789, field_22790)[3],
                this::method_25419));
    }

    private void buildRows() {
        rows.clear();
        boolean english = LanguageUtil.isEnglish();
        int textWidth = PokeAdventureLayout.logTextW(field_22789);
        for (PokeAdventureStationLog.Entry entry : PokeAdventureStationLog.entries()) {
            // The displayed severity depends on the player. With generator_level at 1, NRG-014
            // prints as "NRG-014n" in NOMINAL color instead of "NRG-014c".
            PokeAdventureStationLog.Severity sev = PokeAdventureStationLog.severityAt(entry, machineLevel(entry.machineKey()));
            // Locale.ROOT keeps the uppercase conversion independent of the system's default
            // locale.
            add(entry.code(sev) + "   " + entry.name().of(english).toUpperCase(java.util.Locale.ROOT), sev.color(), 0, textWidth);
            add(sev.label(english) + " — " + entry.state().of(english), sev.color(), 10, textWidth);
            add(entry.finding().of(english), INK, 10, textWidth);
            add("→ " + entry.consequence().of(english), 0xFFC5E2EC, 10, textWidth);
            add(entry.recall().of(english), INK_RECALL, 10, textWidth);
            // Ends each entry with a 7-pixel gap. renderContent skips drawing spacers but still
            // advances past them.
            rows.add(new Row(null, 0, 0, true));
        }
        add(PokeAdventureStationLog.warning(english), 0xFFD8875C, 0, textWidth);
        contentHeight = 0;
        // The 7 and 11 pixel heights must match revealedHeight and the render loop, or scroll
        // limits drift from what is drawn.
        for (Row row : rows) contentHeight += row.spacer() ? 7 : 11;
    }

    private void add(String text, int color, int indent, int textWidth) {
        // method_1728 wraps the text to the width left after the indent, and each wrapped piece
        // becomes its own Row, so printing advances per wrapped line.
        for (class_5481 seq : field_22793.method_1728(class_2561.method_43470(text), textWidth - indent)) {
            rows.add(new Row(seq, color, indent, false));
        }
    }

    @Override
    public void method_25393() {
        if (revealed >= rows.size()) return;
        // The counter stays at 1 on the first call and resets once it reaches TICKS_PER_LINE.
        if (++ticks < TICKS_PER_LINE) return;
        ticks = 0;
        revealed++;
        // On each new row, scroll is set from logMaxScroll of the height printed so far, so the
        // view follows the printing.
        scroll = PokeAdventureLayout.logMaxScroll(field_22790, revealedHeight());
        if (revealed >= rows.size()) {
            acknowledge();
        }
    }

    private int revealedHeight() {
        int height = 0;
        // Math.min guards against revealed exceeding the row count after a rebuild.
        for (int i = 0; i < Math.min(revealed, rows.size()); i += 1) {
            height += rows.get(i).spacer() ? 7 : 11;
        }
        return height;
    }

    private void acknowledge() {
        if (acknowledged) return;
        acknowledged = true;
        PokeAdventureHttp.json("/intro/diagnostic", new JsonObject()).exceptionally(error -> {
            // Clearing the flag on failure lets a later call post again.
            acknowledged = false;
            return null;
        });
    }

    @Override
    protected void renderContent(class_332 ctx, int mx, int my, float pt) {
        boolean english = LanguageUtil.isEnglish();
        PokeAdventureMenuChrome.frame(ctx, field_22793, field_22789, field_22790, PokeAdventureStationLog.header(english),
                revealed < rows.size() ? tr("Impression en cours…", "Printing…") : tr("Clic ou molette pour parcourir · Échap pour fermer", "Click or scroll to browse · Esc to close"));
        drawStatusStrip(ctx, english);

        int x = PokeAdventureLayout.logBodyX(field_22789);
        int w = PokeAdventureLayout.logBodyW(field_22789);
        int y = 100;
        int h = PokeAdventureLayout.logBodyH(field_22790);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, 0xFF0B131B, 0xFF2C4A5C, 2);
        clip(ctx, x + 2, y + 2, x + w - 2, y + h - 2);
        // Rows start 8 pixels below the panel top, shifted up by the scroll offset.
        int textY = y + 8 - scroll;
        for (int i = 0; i < Math.min(revealed, rows.size()); i += 1) {
            Row row = rows.get(i);
            if (!row.spacer()) {
                // Only rows inside the panel band are drawn. Rows outside it still advance textY
                // so positions stay consistent.
                if (textY > y - 12 && textY < y + h) {
                    ctx.method_51430(field_22793, row.text(), x + 14 + row.indent(), textY, row.color(), false);
                }
            }
            textY += row.spacer() ? 7 : 11;
        }
        // The cursor block shows for 350 ms and hides for 350 ms, below the last printed row, only
        // while printing.
        if (revealed < rows.size() && System.currentTimeMillis() / 350L % 2 == 0L) {
            ctx.method_25294(x + 14, textY + 1, x + 20, textY + 8, INK);
        }
        ctx.method_44380();
        super.renderContent(ctx, mx, my, pt);
    }

    /** Main power, backup cell and restoration cycle counter. */
    private void drawStatusStrip(class_332 ctx, boolean english) {
        int x = 26;
        int w = PokeAdventureLayout.logBodyW(field_22789);
        int y = 56;
        int h = 34;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 5, 0xFF11202B, 0xFF2C4A5C, 1);
        // Main power counts as online once the generator level is 1 or more. The backup cell line
        // then reads "100 %" instead of "4 %".
        boolean powered = machineLevel("generator") >= 1;
        ctx.method_51433(field_22793, tr("ALIMENTATION PRINCIPALE", "MAIN POWER"), x + 12, y + 7, INK_DIM, false);
        String mainText = powered ? tr("EN LIGNE", "ONLINE") : tr("HORS LIGNE", "OFFLINE");
        ctx.method_51433(field_22793, mainText, x + 178, y + 7, powered ? 0xFF6FAE8C : 0xFFC9664F, false);
        ctx.method_51433(field_22793, tr("CELLULE DE SECOURS", "BACKUP CELL"), x + 12, y + 19, INK_DIM, false);
        ctx.method_51433(field_22793, powered ? "100 %" : "4 %", x + 178, y + 19, powered ? 0xFF6FAE8C : 0xFFD28F41, false);
        // Adds 1 to the stored cycle count, so a player with 0 cycles sees "#1".
        String cycle = PokeAdventureStationLog.restorationHeader(PokeAdventureUi.getInt(playerData, "restoration_cycles") + 1, english);
        // Right-aligns the cycle text 12 pixels inside the strip, using its measured width.
        ctx.method_51433(field_22793, cycle, x + w - field_22793.method_1727(cycle) - 12, y + 13, INK_RECALL, false);
    }

    /**
     * Returns false once everything is shown, so clicks and keys fall through to their normal
     * handling. Otherwise it reveals all rows, scrolls to the end, acknowledges and consumes the
     * event.
     */
    private boolean skipPrinting() {
        if (revealed >= rows.size()) return false;
        revealed = rows.size();
        scroll = PokeAdventureLayout.logMaxScroll(field_22790, contentHeight);
        acknowledge();
        return true;
    }

    @Override
    protected boolean clickContent(double mx, double my, int button) {
        if (skipPrinting()) return true;
        return super.clickContent(mx, my, button);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // While printing, any of these three key codes finishes the printout. Afterwards they pass
        // through to the later checks.
        if ((key == 257 || key == 32 || key == 69) && skipPrinting()) return true;
        if (key == 264) {
            // Each press of this key moves 22 pixels down, capped at the full-content maximum. The
            // next key moves 22 pixels up, floored at 0.
            scroll = Math.min(PokeAdventureLayout.logMaxScroll(field_22790, contentHeight), scroll + 22);
            return true;
        }
        if (key == 265) {
            scroll = Math.max(0, scroll - 22);
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    protected boolean scrollContent(double mx, double my, double horizontal, double vertical) {
        // The wheel is consumed but ignored until printing ends.
        if (revealed < rows.size()) return true;
        // A vertical delta of 1.0 moves the view up 18 pixels, clamped between 0 and the maximum.
        scroll = Math.max(0, Math.min(PokeAdventureLayout.logMaxScroll(field_22790, contentHeight), scroll - (int) (vertical * 18)));
        return true;
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this one.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
    }
}
