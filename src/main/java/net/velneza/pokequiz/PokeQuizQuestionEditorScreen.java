/*
 * Lets an admin create or edit one quiz question and returns it as a JSON object. The constructor
 * reads an existing question, if any, to seed the option count, answer mode, Pokémon source and
 * set of correct ids. The layout method builds every field and button, and it can run again on the
 * same instance. On a re-run it copies the text already typed out of the previous fields, so
 * nothing is lost. "WHO" questions get a Pokémon id, a catalog picker and two toggles, and other
 * types get four answer rows with correct-answer checkboxes. save() turns the current field text
 * and toggle state into a new object, hands it to the callback and reopens the parent screen.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PokeQuizQuestionEditorScreen extends class_437 {
    private final class_437 parent;
    private final Consumer<JsonObject> saveCallback;
    private final String type;
    private final JsonObject source;
    /**
     * These fields are replaced on every layout pass, and render and save read whichever instances
     * were built last.
     */
    private class_342 titleFr, titleEn, promptFr, promptEn, explanationFr, explanationEn, pokemonId, timer;
    private final List<class_342> optionFr = new ArrayList<>(), optionEn = new ArrayList<>();
    /**
     * Holds option ids "A" to "D" that are marked correct, and it survives rebuilds because the
     * layout pass never clears it.
     */
    private final Set<String> correct = new HashSet<>();
    /**
     * The button cycles this through 4, 2, 3 and back to 4, and only save() uses it.
     */
    private int optionCount = 4;
    private String answerMode = "CHOICE", pokemonSource = "RANDOM";
    private int panelX, panelY, panelW, panelH;

    public PokeQuizQuestionEditorScreen(class_437 parent, JsonObject source, String type, Consumer<JsonObject> callback) {
        super(class_2561.method_43470("Question PokéQuiz"));
        this.parent = parent;
        this.source = source;
        // When a source question is given, its stored type wins and the type argument is ignored.
        this.type = source != null ? PokeQuizStore.string(source, "type") : type;
        this.saveCallback = callback;
        if (source != null) {
            // Has a floor of 2, so a stored question with zero or one option still opens with two
            // answers to save.
            optionCount = Math.max(2, PokeQuizStore.array(source, "options").size());
            answerMode = PokeQuizStore.string(source, "answer_mode");
            if (answerMode.isBlank()) answerMode = "CHOICE";
            pokemonSource = PokeQuizStore.string(source, "pokemon_source");
            // Older data with no pokemon_source is inferred from pokemon_id: a non-blank id gives
            // "SPECIFIC", otherwise "RANDOM".
            if (pokemonSource.isBlank()) pokemonSource = PokeQuizStore.string(source, "pokemon_id").isBlank() ? "RANDOM" : "SPECIFIC";
            for (JsonElement e : PokeQuizStore.array(source, "correct_option_ids")) correct.add(e.getAsString());
        }
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        // The old option fields are copied before the lists are cleared so that keep() can carry
        // their text into the new rows.
        List<class_342> oldFr = new ArrayList<>(optionFr), oldEn = new ArrayList<>(optionEn);
        optionFr.clear(); optionEn.clear();
        // The panel takes 75% of the screen, clamped to 460..660 wide and 280..350 high; a 1000 px
        // wide screen gives 750, clamped to 660.
        panelW = Math.max(460, Math.min(660, (int) (field_22789 * 0.75f)));
        panelH = Math.max(280, Math.min(350, (int) (field_22790 * 0.75f)));
        panelX = (field_22789 - panelW) / 2; panelY = (field_22790 - panelH) / 2;
        // half is the width of each of the two columns, with an 18 px margin on each side and a 10
        // px gap between them; panelW 600 gives half = 277.
        int fx = panelX + 18, half = (panelW - 46) / 2, y = panelY + 38;
        // Text from an earlier field has priority, then the stored value; "WHO" questions fall
        // back to a stock title, and other types start blank.
        titleFr = field(fx, y, half, "Titre FR", keep(titleFr, val("title_fr", type.equals("WHO") ? "Qui est ce Pokémon ?" : ""))); titleEn = field(fx + half + 10, y, half, "Title EN", keep(titleEn, val("title_en", type.equals("WHO") ? "Who's That Pokémon?" : "")));
        y += 26;
        promptFr = field(fx, y, half, "Question FR", keep(promptFr, val("prompt_fr", type.equals("WHO") ? "Identifiez ce Pokémon." : ""))); promptEn = field(fx + half + 10, y, half, "Question EN", keep(promptEn, val("prompt_en", type.equals("WHO") ? "Identify this Pokémon." : "")));
        y += 26;
        explanationFr = field(fx, y, half, "Explication FR (optionnel)", keep(explanationFr, val("explanation_fr", ""))); explanationEn = field(fx + half + 10, y, half, "Explanation EN (optional)", keep(explanationEn, val("explanation_en", "")));
        y += 28;
        // A new question shows 0, which save() treats as "use the default timer".
        timer = field(fx, y, 90, "Timer (0=défaut)", keep(timer, String.valueOf(source == null ? 0L : PokeQuizStore.number(source, "timer_seconds"))));
        if ("WHO".equals(type)) {
            pokemonId = field(fx + 100, y, 150, "Pokémon spécifique", keep(pokemonId, val("pokemon_id", "")));
            method_37063(new ArenaModernButton(fx + 260, y, 120, 20, class_2561.method_43470("Choisir Pokémon"), b -> pickPokemon(), 1));
            y += 28;
            // Each toggle flips its state field and relabels its own button in place, without a
            // rebuild.
            method_37063(new ArenaModernButton(fx, y, 170, 20, class_2561.method_43470("Source : §b" + ("RANDOM".equals(pokemonSource) ? "Aléatoire" : "Spécifique")), b -> { pokemonSource = "RANDOM".equals(pokemonSource) ? "SPECIFIC" : "RANDOM"; b.method_25355(class_2561.method_43470("Source : §b" + ("RANDOM".equals(pokemonSource) ? "Aléatoire" : "Spécifique"))); }, 1));
            method_37063(new ArenaModernButton(fx + 180, y, 190, 20, class_2561.method_43470("Réponse : §e" + ("INPUT".equals(answerMode) ? "Saisie libre" : "4 propositions")), b -> { answerMode = "INPUT".equals(answerMode) ? "CHOICE" : "INPUT"; b.method_25355(class_2561.method_43470("Réponse : §e" + ("INPUT".equals(answerMode) ? "Saisie libre" : "4 propositions"))); }, 1));
        } else {
            // Changing the count only relabels the button; all four answer rows stay on screen.
            method_37063(new ArenaModernButton(fx + 100, y, 150, 20, class_2561.method_43470("Réponses : §b" + optionCount), b -> { optionCount = optionCount == 4 ? 2 : optionCount + 1; b.method_25355(class_2561.method_43470("Réponses : §b" + optionCount)); }, 1));
            y += 28;
            JsonArray options = source == null ? new JsonArray() : PokeQuizStore.array(source, "options");
            // Always builds four rows, so save() can index any optionCount up to 4.
            for (int i = 0; i < 4; i++) {
                JsonObject option = i < options.size() ? options.get(i).getAsJsonObject() : null;
                class_342 fr = field(fx, y, half - 40, "Réponse " + (char) ('A' + i) + " FR", keep(i < oldFr.size() ? oldFr.get(i) : null, option == null ? "" : PokeQuizStore.string(option, "text_fr")));
                class_342 en = field(fx + half + 10, y, half - 40, "Answer " + (char) ('A' + i) + " EN", keep(i < oldEn.size() ? oldEn.get(i) : null, option == null ? "" : PokeQuizStore.string(option, "text_en")));
                optionFr.add(fr); optionEn.add(en);
                String id = String.valueOf((char) ('A' + i));
                // A failed add() means the id was already present, so the click removes it
                // instead; the button style comes from the state at build time, and a click
                // changes only the label.
                method_37063(new ArenaModernButton(panelX + panelW - 46, y, 28, 20, class_2561.method_43470(correct.contains(id) ? "§a✓" : "§7○"), b -> { if (!correct.add(id)) correct.remove(id); b.method_25355(class_2561.method_43470(correct.contains(id) ? "§a✓" : "§7○")); }, correct.contains(id) ? 0 : 2));
                y += 24;
            }
        }
        int btnY = panelY + panelH - 28;
        method_37063(new ArenaModernButton(fx, btnY, 110, 20, class_2561.method_43470("✓ Enregistrer"), b -> save(), 0));
        method_37063(new ArenaModernButton(panelX + panelW - 86, btnY, 70, 20, class_2561.method_43470("Annuler"), b -> method_25419(), 2));
    }

    private class_342 field(int x, int y, int w, String placeholder, String value) {
        // Caps input at 1500 characters and turns a null value into empty text.
        class_342 field = new class_342(field_22793, x, y, w, 20, class_2561.method_43470(placeholder)); field.method_47404(class_2561.method_43470(placeholder)); field.method_1880(1500); field.method_1852(value == null ? "" : value);
        method_25429(field); return field;
    }

    /**
     * A blank stored value counts as missing and yields the fallback.
     */
    private String val(String key, String fallback) { String value = PokeQuizStore.string(source, key); return value.isBlank() ? fallback : value; }

    /**
     * Text of the field from the previous layout, so a rebuild keeps what was typed.
     */
    private String keep(class_342 old, String fallback) { return old != null ? old.method_1882() : fallback; }

    /**
     * Lists every catalog Pokémon with its id, French name and English name, and adds a base/form
     * tag; a pick writes the id into the field and forces the source to "SPECIFIC".
     */
    private void pickPokemon() {
        JsonObject catalog = PokeQuizStore.get().catalog(); JsonObject pokemon = PokeQuizStore.object(catalog, "pokemon"); JsonArray entries = PokeQuizStore.array(pokemon, "entries");
        List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
        for (JsonElement e : entries) { JsonObject p = e.getAsJsonObject(); items.add(new LibrarySelectionScreen.SelectionItem(PokeQuizStore.string(p, "id"), PokeQuizStore.string(p, "name_fr"), PokeQuizStore.string(p, "name_en") + (PokeQuizStore.bool(p, "base_form") ? " · Base" : " · Forme"))); }
        field_22787.method_1507(new AdminSelectionScreen(this, "Pokémon PokéQuiz", items, id -> { pokemonId.method_1852(id); pokemonSource = "SPECIFIC"; }));
    }

    /**
     * Any text that doesn't parse, blank text included, becomes 0, which save() reads as "no
     * custom timer".
     */
    private int intValue(class_342 f) { try { return Integer.parseInt(f.method_1882().trim()); } catch (Exception ignored) { return 0; } }

    private void save() {
        JsonObject q = new JsonObject();
        // Keeping the source id lets the callback replace the edited question; a new question gets
        // a random UUID.
        q.addProperty("id", source == null ? UUID.randomUUID().toString() : PokeQuizStore.string(source, "id"));
        q.addProperty("type", type);
        q.addProperty("title_fr", titleFr.method_1882().trim()); q.addProperty("title_en", titleEn.method_1882().trim());
        q.addProperty("prompt_fr", promptFr.method_1882().trim()); q.addProperty("prompt_en", promptEn.method_1882().trim());
        q.addProperty("explanation_fr", explanationFr.method_1882().trim()); q.addProperty("explanation_en", explanationEn.method_1882().trim());
        // Positive values are clamped to 5..120 (3 gives 5 and 200 gives 120); zero or negative
        // input leaves timer_seconds out of the object.
        int seconds = intValue(timer); if (seconds > 0) q.addProperty("timer_seconds", Math.max(5, Math.min(120, seconds)));
        if ("WHO".equals(type)) {
            q.addProperty("pokemon_source", pokemonSource); q.addProperty("pokemon_id", pokemonId.method_1882().trim()); q.addProperty("answer_mode", answerMode);
        } else {
            JsonArray options = new JsonArray(); JsonArray ids = new JsonArray();
            // Only the first optionCount rows are written, so ids marked correct beyond them are
            // dropped: with a count of 2 and correct {A, C}, ids is [A].
            for (int i = 0; i < optionCount; i++) {
                JsonObject option = new JsonObject(); String id = String.valueOf((char) ('A' + i));
                option.addProperty("id", id); option.addProperty("text_fr", optionFr.get(i).method_1882().trim()); option.addProperty("text_en", optionEn.get(i).method_1882().trim());
                options.add(option); if (correct.contains(id)) ids.add(id);
            }
            q.add("options", options); q.add("correct_option_ids", ids);
        }
        // The callback gets the object before the screen switches back to the parent.
        saveCallback.accept(q); field_22787.method_1507(parent);
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, field_22789, field_22790); PokeQuizUi.panel(ctx, panelX, panelY, panelW, panelH);
        PokeQuizUi.drawHeader(ctx, field_22793, "§b§l" + ("WHO".equals(type) ? "SILHOUETTE POKÉMON" : "QUESTION MANUELLE"), "Éditeur de question", panelX, panelY, panelW, mx, my);
        // pokemonId stays null for non-"WHO" types, and both option lists stay empty for "WHO", so
        // each case draws only its own fields.
        List<class_342> all = new ArrayList<>(List.of(titleFr, titleEn, promptFr, promptEn, explanationFr, explanationEn, timer));
        if (pokemonId != null) all.add(pokemonId); all.addAll(optionFr); all.addAll(optionEn);
        all.forEach(f -> f.method_25394(ctx, mx, my, delta));
        if (!"WHO".equals(type)) ctx.method_51433(field_22793, "§7Cochez une ou plusieurs bonnes réponses à droite.", panelX + 18, panelY + panelH - 42, 0xFF94A3B8, false);
        // The superclass pass draws the buttons on top of the fields and text.
        super.method_25394(ctx, mx, my, delta);
    }
    /**
     * Left empty because method_25394 already paints its own background and panel.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
    /**
     * A click on the header's close area closes the screen before any widget sees it.
     */
    @Override public boolean method_25402(double mx, double my, int button) { if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { method_25419(); return true; } return super.method_25402(mx, my, button); }
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
