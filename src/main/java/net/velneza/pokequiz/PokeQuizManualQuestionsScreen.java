/*
 * Edits the questions of a list of rounds, one round at a time. The arrow buttons cycle
 * roundIndex, and rows are selected by index. The add and edit buttons open
 * PokeQuizQuestionEditorScreen with a callback that writes the result into the current round's
 * questions. selected is an index into the current round, so it is reset when the round changes or
 * the list is altered.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;

public final class PokeQuizManualQuestionsScreen extends net.minecraft.class_437 {
    /**
     * selected is -1 when no row is chosen, and Edit and Delete do nothing then.
     */
    private final net.minecraft.class_437 parent; private final JsonArray rounds; private int roundIndex; private int selected = -1; private int panelX, panelY, panelW, panelH;
    public PokeQuizManualQuestionsScreen(net.minecraft.class_437 parent, JsonArray rounds) { super(net.minecraft.class_2561.method_43470("Questions manuelles")); this.parent = parent; this.rounds = rounds; }
    /**
     * Requires roundIndex to be within rounds. The arrow buttons keep it there by wrapping.
     */
    private JsonObject round() { return rounds.get(roundIndex).getAsJsonObject(); }
    private JsonArray questions() { return PokeQuizStore.array(round(), "questions"); }
    /**
     * The arrows wrap with modulo: with 3 rounds, going back from 0 gives (0-1+3)%3 = 2. The New
     * buttons pass null plus MCQ or WHO as the type, while Edit passes the selected question and a
     * null type.
     */
    @Override protected void method_25426() { this.method_37067(); panelW = PokeQuizUi.modalW(this.field_22789); panelH = PokeQuizUi.modalH(this.field_22790); panelX = PokeQuizUi.modalX(this.field_22789, panelW); panelY = PokeQuizUi.modalY(this.field_22790, panelH); this.method_37063(new ArenaModernButton(panelX + 18, panelY + 36, 36, 20, net.minecraft.class_2561.method_43470("\u25c0"), b -> { roundIndex = (roundIndex - 1 + rounds.size()) % rounds.size(); selected = -1; }, 1)); this.method_37063(new ArenaModernButton(panelX + panelW - 54, panelY + 36, 36, 20, net.minecraft.class_2561.method_43470("\u25b6"), b -> { roundIndex = (roundIndex + 1) % rounds.size(); selected = -1; }, 1)); int by = panelY + panelH - 28; this.method_37063(new ArenaModernButton(panelX + 16, by, 96, 20, net.minecraft.class_2561.method_43470("\uff0b Question"), b -> edit(null, "MCQ"), 0)); this.method_37063(new ArenaModernButton(panelX + 116, by, 102, 20, net.minecraft.class_2561.method_43470("\uff0b Silhouette"), b -> edit(null, "WHO"), 0)); this.method_37063(new ArenaModernButton(panelX + 222, by, 82, 20, net.minecraft.class_2561.method_43470("Modifier"), b -> { if (selected >= 0) edit(questions().get(selected).getAsJsonObject(), null); }, 1)); this.method_37063(new ArenaModernButton(panelX + 308, by, 82, 20, net.minecraft.class_2561.method_43470("Supprimer"), b -> { if (selected >= 0) { questions().remove(selected); selected = -1; } }, 2)); this.method_37063(new ArenaModernButton(panelX + panelW - 86, by, 70, 20, net.minecraft.class_2561.method_43470("Termin\u00e9"), b -> this.method_25419(), 0)); }
    /**
     * On save, the callback appends when there was no existing question and otherwise replaces the
     * item at index selected. So selected must still name the edited row when the callback runs,
     * and it is cleared afterwards.
     */
    private void edit(JsonObject existing, String type) { this.field_22787.method_1507(new PokeQuizQuestionEditorScreen(this, existing, type, value -> { if (existing == null) questions().add(value); else questions().set(selected, value); selected = -1; })); }
    /**
     * The round label shows the round name in the current language and the question count against
     * 50.
     */
    @Override public void method_25394(net.minecraft.class_332 ctx, int mx, int my, float delta) { PokeQuizUi.background(ctx, this.field_22789, this.field_22790); PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH); PokeQuizUi.drawHeader(ctx, this.field_22793, "\u00a7b\u00a7lQUESTIONS MANUELLES", "Questions configur\u00e9es pour chaque manche", panelX, panelY, panelW, mx, my); String roundLabel = "\u00a7f\u00a7l" + PokeQuizStore.string(round(), LanguageUtil.isEnglish() ? "name_en" : "name_fr") + " \u00a78\u2022 \u00a77" + questions().size() + "/50 questions"; PokeQuizUi.centered(ctx, this.field_22793, roundLabel, this.field_22789 / 2, panelY + 41, 0xFFF8FAFC);
    // This list never scrolls: rows start at listY, and the loop stops once a row would start
    // below the list, with the clip trimming the last one. Click hit-testing repeats the 40 px row
    // step and 36 px card height.
    int listY = panelY + 62; int listH = panelH - 96; int rowH = 40; ctx.method_44379(panelX + 12, listY, panelX + panelW - 12, listY + listH); int y = listY; for (int i = 0; i < questions().size() && y <= listY + listH; i++, y += rowH) { JsonObject q = questions().get(i).getAsJsonObject(); boolean active = i == selected; ModernRenderer.drawRoundedRectWithBorder(ctx, panelX + 16, y, panelW - 32, 36, 6, active ? 0x5038BDF8 : 0x280F172A, active ? 0xFF38BDF8 : 0x3038BDF8, active ? 2 : 1); ctx.method_25303(this.field_22793, "\u00a7b" + (i + 1) + ". \u00a7f" + PokeQuizStore.string(q, "title_fr"), panelX + 26, y + 6, 0xFFF8FAFC); ctx.method_51433(this.field_22793, "\u00a77" + PokeQuizStore.string(q, "type") + " \u00a78\u2022 \u00a7f" + PokeQuizStore.string(q, "prompt_fr"), panelX + 26, y + 20, 0xFF94A3B8, false); } ctx.method_44380(); super.method_25394(ctx, mx, my, delta); }
    @Override public void method_25420(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {}
    // Rows below the clipped list area are hidden and must not swallow clicks meant for the buttons
    @Override public boolean method_25402(double mx, double my, int button) { if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { this.method_25419(); return true; } if (button == 0) { int listY = panelY + 62; int listH = panelH - 96; int rowH = 40; int y = listY; for (int i = 0; i < questions().size(); i++, y += rowH) if (my <= listY + listH && PokeQuizUi.inside(mx, my, panelX + 16, y, panelW - 32, 36)) { selected = i; return true; } } return super.method_25402(mx, my, button); }
    /**
     * Hands parent to field_22787.method_1507, but only when field_22787 is set.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(parent); }
}
