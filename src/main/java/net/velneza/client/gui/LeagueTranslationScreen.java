package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.ArenaQuestState;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * In-game slate notes screen.
 * Layout: left = note editor (text input), right = traduction_gravure.png.
 */
public class LeagueTranslationScreen extends class_437 {

    private static final class_2960 TRANSLATION_TEXTURE =
        class_2960.method_60655("velneza", "textures/gui/traduction_gravure.png");

    // Panel colours
    private static final int PANEL_COLOR      = 0xF0101820;
    private static final int BORDER_COLOR     = 0xFFD4AF37; // gold
    private static final int TEXT_COLOR       = 0xFFECEAE2;
    private static final int LINE_COLOR       = 0xFF2A3040;

    // Notes state
    private String noteContent;
    private int cursorPos = 0;
    private long lastBlink = 0;
    private boolean cursorVisible = true;

    public LeagueTranslationScreen() {
        super(class_2561.method_43470("Ardoise Traductrice"));
        this.noteContent = ArenaQuestState.slateNotes;
        cursorPos = noteContent.length();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        boolean isEn = isEnglish();
        int btnY = field_22790 - 24;
        method_37063(
            class_4185.method_46430(
                class_2561.method_43470(isEn ? "Close [K]" : "Fermer [K]"),
                btn -> this.method_25419()
            ).method_46434(field_22789 / 2 - 40, btnY, 80, 16).method_46431()
        );
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Dim background
        ctx.method_25296(0, 0, field_22789, field_22790, 0xDD05090F, 0xDD05090F);

        int padding = 16;
        int totalH  = field_22790 - 48;

        // Right: image panel
        int imgPanelW = (int)(field_22789 * 0.48f);
        int imgPanelX = field_22789 - imgPanelW - padding;
        int imgPanelY = padding;
        ctx.method_25294(imgPanelX - 1, imgPanelY - 1, imgPanelX + imgPanelW + 1, imgPanelY + totalH + 1, BORDER_COLOR);
        ctx.method_25294(imgPanelX, imgPanelY, imgPanelX + imgPanelW, imgPanelY + totalH, PANEL_COLOR);
        ctx.method_25293(TRANSLATION_TEXTURE, imgPanelX, imgPanelY, imgPanelW, totalH, 0.0F, 0.0F, 1, 1, 1, 1);

        // Left: slate notes panel
        int notesPanelW = field_22789 - imgPanelW - padding * 3;
        int notesPanelX = padding;
        int notesPanelY = padding;
        ctx.method_25294(notesPanelX - 1, notesPanelY - 1, notesPanelX + notesPanelW + 1, notesPanelY + totalH + 1, BORDER_COLOR);
        ctx.method_25294(notesPanelX, notesPanelY, notesPanelX + notesPanelW, notesPanelY + totalH, PANEL_COLOR);

        // Header
        boolean isEn = isEnglish();
        String title = isEn ? "\u270f  My Notes" : "\u270f  Mes Notes";
        ctx.method_51439(field_22793, class_2561.method_43470("\u00a76" + title), notesPanelX + 6, notesPanelY + 6, TEXT_COLOR, false);
        ctx.method_25294(notesPanelX, notesPanelY + 18, notesPanelX + notesPanelW, notesPanelY + 19, LINE_COLOR);

        // Render note lines
        int textX = notesPanelX + 6;
        int textY = notesPanelY + 24;
        int lineH = 10;
        int maxW = notesPanelW - 12;

        // Word-wrap the note content
        List<String> lines = wrapText(noteContent, maxW);

        // Locate the cursor line and offset
        int cursorAbsLine = 0;
        int cursorLineX = 0;
        int charsCountedForCursor = 0;
        boolean cursorFound = false;

        for (int li = 0; li < lines.size(); li++) {
            String line = lines.get(li);
            if (!cursorFound) {
                if (charsCountedForCursor + line.length() >= cursorPos || li == lines.size() - 1) {
                    cursorAbsLine = li;
                    int posInLine = cursorPos - charsCountedForCursor;
                    cursorLineX = field_22793.method_1727(line.substring(0, Math.min(posInLine, line.length())));
                    cursorFound = true;
                }
                charsCountedForCursor += line.length();
                while (charsCountedForCursor < cursorPos && noteContent.charAt(charsCountedForCursor) == ' ') {
                    charsCountedForCursor++;
                }
                if (charsCountedForCursor < cursorPos && noteContent.charAt(charsCountedForCursor) == '\n') {
                    charsCountedForCursor++;
                }
            }
        }

        for (int li = 0; li < lines.size(); li++) {
            ctx.method_51439(field_22793, class_2561.method_43470(lines.get(li)), textX, textY + li * lineH, TEXT_COLOR, false);
        }

        // Blink cursor
        long now = System.currentTimeMillis();
        if (now - lastBlink > 500) { cursorVisible = !cursorVisible; lastBlink = now; }
        if (cursorVisible && !lines.isEmpty()) {
            int cx = textX + cursorLineX;
            int cy = textY + cursorAbsLine * lineH;
            ctx.method_25294(cx, cy, cx + 1, cy + 9, TEXT_COLOR);
        }

        // Hint text
        String hint = isEn ? "Type to write your notes. Backspace to erase." : "Tapez pour noter. Retour arri\u00e8re pour effacer.";
        ctx.method_51439(field_22793, class_2561.method_43470("\u00a77" + hint), notesPanelX + 4, notesPanelY + totalH - 12, 0x888888, false);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // K key or Escape = close
        if (keyCode == 75 /* K */ || keyCode == 256 /* Escape */) {
            this.method_25419();
            return true;
        }
        // Backspace
        if (keyCode == 259) {
            if (cursorPos > 0) {
                noteContent = noteContent.substring(0, cursorPos - 1) + noteContent.substring(cursorPos);
                cursorPos--;
                ArenaQuestState.slateNotes = noteContent;
                return true;
            }
        }
        // Delete
        if (keyCode == 261) {
            if (cursorPos < noteContent.length()) {
                noteContent = noteContent.substring(0, cursorPos) + noteContent.substring(cursorPos + 1);
                ArenaQuestState.slateNotes = noteContent;
                return true;
            }
        }
        // Arrow left
        if (keyCode == 263 && cursorPos > 0) { cursorPos--; return true; }
        // Arrow right
        if (keyCode == 262 && cursorPos < noteContent.length()) { cursorPos++; return true; }
        // Enter → new line
        if (keyCode == 257 || keyCode == 335) {
            method_25400('\n', modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (chr == '\u0000') return false;
        noteContent = noteContent.substring(0, cursorPos) + chr + noteContent.substring(cursorPos);
        cursorPos++;
        ArenaQuestState.slateNotes = noteContent;
        return true;
    }

    @Override
    public void method_25419() {
        ArenaQuestState.slateNotes = noteContent;
        super.method_25419();
    }

    @Override public boolean method_25421() { return false; }

    // --- Utilities ---

    private List<String> wrapText(String text, int maxWidth) {
        List<String> result = new ArrayList<>();
        String[] rawLines = text.split("\n", -1);
        for (String raw : rawLines) {
            if (raw.isEmpty() || field_22793.method_1727(raw) <= maxWidth) {
                result.add(raw);
                continue;
            }
            String[] words = raw.split(" ");
            StringBuilder current = new StringBuilder();
            for (String word : words) {
                String test = current.length() == 0 ? word : current + " " + word;
                if (field_22793.method_1727(test) <= maxWidth) {
                    current = new StringBuilder(test);
                } else {
                    if (current.length() > 0) result.add(current.toString());
                    current = new StringBuilder(word);
                }
            }
            if (current.length() > 0) result.add(current.toString());
        }
        return result;
    }

    private static boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }
}
