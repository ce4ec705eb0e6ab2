/*
 * Shows a dialogue line by line in a box anchored to the bottom of the screen, with an optional
 * portrait and the speaker's name. Each render call may reveal one more character of the current
 * line once enough time has passed, playing a typing sound at a throttled rate, and draws only
 * that many characters of the wrapped text. A left click inside the box either completes the
 * current line at once or, if it is already complete, moves to the next line through
 * advanceDialogue. After the last line, method_25419 is called and then the optional close action.
 * The box layout is computed identically in the render and click methods.
 */
package net.velneza.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.data.Dialogue;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5224;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class LeagueDialogueScreen extends class_437 {
    private final Dialogue dialogue;
    /**
     * Index into dialogue.getLines(); render and click both read that array at this index, so it
     * only advances past the last line on the path that closes the screen.
     */
    private int currentLineIndex = 0;
    /**
     * Number of characters of the current line already revealed; the click handler can jump it to
     * the full length.
     */
    private int visibleChars = 0;
    private long lastCharTime = 0;
    private boolean isLineFinished = false;
    /**
     * Kept so a new typing sound starts only when there is none yet or method_4877 reports false
     * for the previous one.
     */
    private class_1109 currentSoundInstance = null;
    /**
     * Optional; run by advanceDialogue only after method_25419, when the last line is passed.
     */
    private Runnable onCloseAction = null;
    private long lastSoundTime = 0;

    private final class_2960 portraitId;

    public LeagueDialogueScreen(Dialogue dialogue) {
        super(class_2561.method_43470("Dialogue"));
        this.dialogue = dialogue;
        String img = dialogue.getCharacterImg();
        // A null, empty or "none" image (in any case) means no portrait. Otherwise the texture is
        // velneza:textures/gui/dialogue/<img>.png.
        this.portraitId = (img != null && !img.isEmpty() && !img.equalsIgnoreCase("none")) 
            ? class_2960.method_60655("velneza", "textures/gui/dialogue/" + img + ".png")
            : null;
    }

    public void setOnCloseAction(Runnable action) {
        this.onCloseAction = action;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Only the first run sets the timer, so running this again on the same screen does not
        // restart the typing delay.
        if (lastCharTime == 0) {
            lastCharTime = System.currentTimeMillis();
        }
    }

    private void advanceDialogue() {
        // The click sound plays on every advance, including the one that ends the dialogue.
        this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
        currentLineIndex++;
        if (currentLineIndex < dialogue.getLines().length) {
            // Each new line restarts the typewriter from zero with a fresh timer.
            visibleChars = 0;
            isLineFinished = false;
            lastCharTime = System.currentTimeMillis();
        } else {
            this.method_25419();
            if (onCloseAction != null) {
                onCloseAction.run();
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        
        String fullLine = dialogue.getLines()[currentLineIndex];
        
        int boxMargin = 20;
        int portraitSize = 64;
        int padding = 16;
        
        int boxX = boxMargin;
        int boxW = this.field_22789 - (boxMargin * 2);
        
        // Calculer la hauteur dynamique
        int textX = portraitId != null ? boxX + portraitSize + padding + 8 : boxX + padding;
        // With a portrait the text starts after 8 px margin, 64 px portrait and 16 px padding and
        // loses those plus 8 px on the right; without one it only keeps 16 px padding on each
        // side.
        int textW = portraitId != null ? (boxW - portraitSize - padding * 2 - 8) : (boxW - padding * 2);
        
        List<class_5481> wrappedLines = this.field_22793.method_1728(class_2561.method_43470(fullLine), textW);
        // At least two text rows are reserved even for a one-row line, so short lines keep a
        // stable box.
        int lineCount = Math.max(2, wrappedLines.size());
        int contentH = (lineCount * (this.field_22793.field_1811 + 2)) + 40;
        // With n wrapped rows of font height h the box is n*(h + 2) + 40 px tall, but never less
        // than 80 px.
        int boxH = Math.max(80, contentH);
        
        // The box grows upward from a 20 px bottom margin, so long lines push its top edge up.
        int boxY = this.field_22790 - boxH - boxMargin;

        // Draw background box
        context.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xD0000000);
        context.method_25294(boxX, boxY, boxX + boxW, boxY + 1, 0xFFFFFFFF);
        context.method_25294(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0xFFFFFFFF);
        context.method_25294(boxX, boxY, boxX + 1, boxY + boxH, 0xFFFFFFFF);
        context.method_25294(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, 0xFFFFFFFF);

        if (portraitId != null) {
            // Vertically centred: an 80 px box puts the 64 px portrait 8 px below the top.
            int portraitY = boxY + (boxH - portraitSize) / 2;
            // Rendu du portrait
            context.method_25293(portraitId, boxX + 8, portraitY, portraitSize, portraitSize, 0.0f, 0.0f, portraitSize, portraitSize, portraitSize, portraitSize);
            
            // Nom du personnage (affiché au-dessus du texte si portrait présent)
            class_2561 nameText = class_2561.method_43470("§e" + dialogue.getName());
            int nameWidth = this.field_22793.method_27525(nameText);
            float nameScale = 1.0f;
            // Names are capped at a third of the box width beside a portrait: in a 300 px box a
            // 150 px name is limited to 100 px, giving a scale of about 0.67.
            int maxNameW = boxW / 3;
            if (nameWidth > maxNameW) {
                nameScale = (float)maxNameW / nameWidth;
            }
            
            // Translation and scale are pushed and popped around the name, so only the name is
            // shrunk and drawn at its position.
            context.method_51448().method_22903();
            context.method_51448().method_46416(textX, boxY + 10, 0);
            context.method_51448().method_22905(nameScale, nameScale, 1.0f);
            context.method_51439(this.field_22793, nameText, 0, 0, 0xFFFFFFFF, true);
            context.method_51448().method_22909();
        } else if (dialogue.getName() != null && !dialogue.getName().isEmpty()) {
            class_2561 nameText = class_2561.method_43470("§e" + dialogue.getName());
            int nameWidth = this.field_22793.method_27525(nameText);
            float nameScale = 1.0f;
            int maxNameW = boxW / 2;
            if (nameWidth > maxNameW) {
                nameScale = (float)maxNameW / nameWidth;
            }
            
            context.method_51448().method_22903();
            context.method_51448().method_46416(boxX + 16, boxY + 10, 0);
            context.method_51448().method_22905(nameScale, nameScale, 1.0f);
            context.method_51439(this.field_22793, nameText, 0, 0, 0xFFFFFFFF, true);
            context.method_51448().method_22909();
        }

        // Logique du Typewriter
        long now = System.currentTimeMillis();
        int speed = fullLine.length() > 150 ? 12 : 16; // Plus rapide car plus gros
        
        // At most one character is added per render call, so at low frame rates the 12 or 16 ms
        // delay is exceeded and typing slows to one character per frame.
        if (!isLineFinished && now - lastCharTime > speed) {
            if (visibleChars < fullLine.length()) {
                visibleChars++;
                // Sauter les codes couleurs pour l'animation
                if (visibleChars < fullLine.length() && fullLine.charAt(visibleChars - 1) == '§') {
                    visibleChars++;
                }

                lastCharTime = now;
                
                // Sound attempts are at most every 30 ms, and a new sound starts only when the
                // previous one is absent or reported finished, so fast typing does not stack
                // sounds.
                if (now - lastSoundTime > 30) {
                    if (currentSoundInstance == null || !this.field_22787.method_1483().method_4877(currentSoundInstance)) {
                        currentSoundInstance = class_1109.method_4758(ModSounds.DIALOGUE_SOUND, 1.0f);
                        this.field_22787.method_1483().method_4873(currentSoundInstance);
                    }
                    lastSoundTime = now;
                }
            } else {
                // The line counts as finished on the call after the last character appears, which
                // is also when the prompt starts to show.
                isLineFinished = true;
            }
        }

        // Rendu des lignes wrappées avec limite de caractères visibles
        final int[] totalVisible = {visibleChars};
        for (int i = 0; i < wrappedLines.size() && totalVisible[0] > 0; i++) {
            class_5481 line = wrappedLines.get(i);
            int lineY = boxY + 28 + i * (this.field_22793.field_1811 + 2);
            context.method_51430(this.field_22793, new class_5481() {
                @Override
                public boolean accept(class_5224 visitor) {
                    // Each visited code point spends one unit of the budget; returning false once
                    // it reaches zero stops the visit and cuts the row there.
                    return line.accept((idx, style, codePoint) -> {
                        if (totalVisible[0] > 0) {
                            totalVisible[0]--;
                            return visitor.accept(idx, style, codePoint);
                        }
                        return false;
                    });
                }
            }, textX, lineY, 0xFFFFFFFF, false);
        }

        // Indicateur
        if (isLineFinished) {
            // A down arrow means more lines follow, a cross means the next click ends the
            // dialogue; either blinks between white and grey every 500 ms.
            String prompt = (currentLineIndex < dialogue.getLines().length - 1) ? "▼" : "✖";
            int promptX = boxX + boxW - 15;
            int promptY = boxY + boxH - 15;
            context.method_51433(this.field_22793, prompt, promptX, promptY, (now / 500) % 2 == 0 ? 0xFFFFFFFF : 0xFFAAAAAA, false);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The box bounds are recomputed here with the same formulas as the render method, so a
        // change to one layout must be copied to the other.
        if (button == 0) {
            int boxMargin = 20;
            int portraitSize = 64;
            int padding = 16;
            int boxX = boxMargin;
            int boxW = this.field_22789 - (boxMargin * 2);
            int textW = portraitId != null ? (boxW - portraitSize - padding * 2 - 8) : (boxW - padding * 2);

            String fullLine = dialogue.getLines()[currentLineIndex];
            List<class_5481> wrappedLines = this.field_22793.method_1728(class_2561.method_43470(fullLine), textW);
            int lineCount = Math.max(2, wrappedLines.size());
            int contentH = (lineCount * (this.field_22793.field_1811 + 2)) + 40;
            int boxH = Math.max(80, contentH);
            int boxY = this.field_22790 - boxH - boxMargin;

            if (mouseX >= boxX && mouseX <= boxX + boxW && mouseY >= boxY && mouseY <= boxY + boxH) {
                if (isLineFinished) {
                    advanceDialogue();
                } else {
                    // A click during typing completes the line at once; the next click inside the
                    // box then advances.
                    visibleChars = dialogue.getLines()[currentLineIndex].length();
                    isLineFinished = true;
                    this.field_22787.method_1483().method_4873(class_1109.method_4758(ModSounds.BUTTON_CLICK, 1.0f));
                }
            }
            // Every left click is consumed, even outside the box, so nothing behind the dialogue
            // receives it.
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
}
