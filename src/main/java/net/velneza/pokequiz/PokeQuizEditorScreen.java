/*
 * Edits a quiz definition in a screen and turns it into a JSON object. The constructor seeds the
 * mode, preset, toggles and manual rounds from an existing quiz's "definition". method_25426 lays
 * out the text fields and buttons. definition() reads every input back, clamps the numbers and
 * builds the rounds array. save() hands that object to the store's create or update, then returns
 * to the parent screen; preview() posts it to "/preview" and opens the preview screen. The manual
 * rounds array is shared by reference with the manual questions screen.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PokeQuizEditorScreen extends class_437 {
    private final class_437 parent;
    /**
     * Null means a new quiz is being created; otherwise it is the stored quiz, which supplies the
     * "id", "revision", names and "definition" read by this screen.
     */
    private final JsonObject existing;
    private final PokeQuizStore store = PokeQuizStore.get();

    private class_342 nameFr;
    private class_342 nameEn;
    private class_342 descFr;
    private class_342 descEn;
    private class_342 roundsField;
    private class_342 questionsField;
    private class_342 maxPlayers;
    private class_342 timer;
    private class_342 whoRate;
    /**
     * The toggle only produces "AUTO" or "MANUAL", but the constructor copies any stored string;
     * any value other than "MANUAL" gets the automatic layout in row 5.
     */
    private String mode = "AUTO";
    private String autoPreset = "POKESCHOOL";
    private boolean autoNext;
    private boolean codeRequired;
    /**
     * Each entry holds an id, French and English names and a "questions" array.
     * ensureManualRounds() resizes it to the round count.
     */
    private JsonArray manualRounds = new JsonArray();
    /**
     * Snapshot from definition() taken when the mode is toggled. Once set, the layout reads names,
     * descriptions and numbers from it instead of from the existing quiz, so typed values survive
     * the rebuild.
     */
    private JsonObject localDraft;
    /**
     * The panel geometry is computed during layout and reused by render and click handling, so all
     * three stay aligned.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public PokeQuizEditorScreen(class_437 parent, JsonObject existing) {
        super(class_2561.method_43470(existing == null ? "Créer PokéQuiz" : "Modifier PokéQuiz"));
        this.parent = parent;
        this.existing = existing;
        // Without a definition object the defaults above stay: automatic mode, the POKESCHOOL
        // preset, both toggles off and no rounds.
        JsonObject d = PokeQuizStore.object(existing, "definition");
        if (d != null) {
            this.mode = PokeQuizStore.string(d, "mode");
            String storedPreset = PokeQuizStore.string(d, "auto_preset");
            // Any stored preset other than BY_XENESIS (case-insensitive) becomes POKESCHOOL, so
            // only these two values reach the label and the capacity check.
            this.autoPreset = "BY_XENESIS".equalsIgnoreCase(storedPreset) ? "BY_XENESIS" : "POKESCHOOL";
            this.autoNext = PokeQuizStore.bool(d, "auto_next_round");
            this.codeRequired = PokeQuizStore.bool(d, "code_required");
            // Deep-copied so edits in the manual screen leave the existing quiz object untouched.
            this.manualRounds = PokeQuizStore.array(d, "rounds").deepCopy();
        }
    }

    @Override protected void method_25426() {
        // This method runs again on every mode toggle, so the earlier widgets must be dropped
        // before new ones are added.
        method_37067();
        boolean en = LanguageUtil.isEnglish();

        // Panel geometry: centered and responsive
        this.panelW = Math.max(480, Math.min(680, (int)(this.field_22789 * 0.78f)));
        // Takes 82% of the screen height, clamped to 300..380.
        this.panelH = Math.max(300, Math.min(380, (int)(this.field_22790 * 0.82f)));
        this.panelX = (this.field_22789 - panelW) / 2;
        this.panelY = (this.field_22790 - panelH) / 2;

        // d stays null for a new quiz with no draft; each numeric field below then uses its own
        // default.
        JsonObject d = localDraft != null ? localDraft : PokeQuizStore.object(existing, "definition");

        // Row 1: Names
        int fx = panelX + 18;
        // With panelW 624, colW is (624-48)/2 = 288: an 18 margin on each side and a 12 gap
        // between the columns.
        int colW = (panelW - 48) / 2; // 2 columns with gap
        int row1Y = panelY + 46;

        nameFr = field(fx, row1Y, colW, en ? "Quiz Name (FR)" : "Nom du Quiz (FR)",
                localDraft != null ? PokeQuizStore.string(localDraft, "name_fr") : (existing == null ? "" : PokeQuizStore.string(existing, "name_fr")));
        nameEn = field(fx + colW + 12, row1Y, colW, en ? "Quiz Name (EN)" : "Nom du Quiz (EN)",
                localDraft != null ? PokeQuizStore.string(localDraft, "name_en") : (existing == null ? "" : PokeQuizStore.string(existing, "name_en")));

        // Row 2: Descriptions
        int row2Y = panelY + 84;
        descFr = field(fx, row2Y, colW, en ? "Description (FR)" : "Description (FR)",
                PokeQuizStore.string(d, "description_fr"));
        descEn = field(fx + colW + 12, row2Y, colW, en ? "Description (EN)" : "Description (EN)",
                PokeQuizStore.string(d, "description_en"));

        // Row 3: Metrics
        int row3Y = panelY + 134;
        // Five columns plus four 8-pixel gaps. With panelW 624: (624-80)/5 = 108 each.
        int fieldW = (panelW - 48 - 32) / 5; // 5 compact numeric columns
        roundsField = field(fx, row3Y, fieldW, en ? "Rounds" : "Manches", String.valueOf(d == null ? 2 : Math.max(1, PokeQuizStore.number(d, "round_count"))));
        // Shows the first round's question count only, as every automatic round shares one value.
        questionsField = field(fx + fieldW + 8, row3Y, fieldW, en ? "Q / Round" : "Q / Manche", String.valueOf(d == null ? 10 : questionCount(d)));
        maxPlayers = field(fx + (fieldW + 8) * 2, row3Y, fieldW, en ? "Max Players" : "Places Max", String.valueOf(d == null ? 32 : PokeQuizStore.number(d, "max_players")));
        timer = field(fx + (fieldW + 8) * 3, row3Y, fieldW, en ? "Timer (sec)" : "Timer (sec)", String.valueOf(d == null ? 20 : PokeQuizStore.number(d, "timer_seconds")));
        whoRate = field(fx + (fieldW + 8) * 4, row3Y, fieldW, en ? "% Silhouette" : "% Silhouette", String.valueOf(d == null ? 20 : PokeQuizStore.number(d, "who_rate")));

        // Row 4: Toggles and Presets
        int row4Y = panelY + 176;
        // The current inputs are captured before the mode flips, because the rebuild creates
        // fresh, empty fields.
        method_37063(new ArenaModernButton(fx, row4Y, 170, 22, class_2561.method_43470(en ? "Mode: " + ("AUTO".equals(mode) ? "§b⚡ Automatic" : "§e✎ Manual") : "Mode : " + ("AUTO".equals(mode) ? "§b⚡ Automatique" : "§e✎ Manuel")), b -> {
            localDraft = definition();
            mode = "AUTO".equals(mode) ? "MANUAL" : "AUTO";
            localDraft.addProperty("mode", mode);
            // A full rebuild is needed because row 5 shows a different button in each mode.
            method_25426();
        }, 1));

        // This toggle and the private-code toggle change no layout, so only their labels are
        // updated in place; their values are fields and survive a rebuild.
        method_37063(new ArenaModernButton(fx + 178, row4Y, 140, 22, class_2561.method_43470(en ? "Auto Next: " + (autoNext ? "§aON" : "§cOFF") : "Auto Next : " + (autoNext ? "§aON" : "§cOFF")), b -> {
            autoNext = !autoNext;
            b.method_25355(class_2561.method_43470(en ? "Auto Next: " + (autoNext ? "§aON" : "§cOFF") : "Auto Next : " + (autoNext ? "§aON" : "§cOFF")));
        }, 1));

        method_37063(new ArenaModernButton(fx + 326, row4Y, 140, 22, class_2561.method_43470(en ? "Private Code: " + (codeRequired ? "§aON" : "§cOFF") : "Code Privé : " + (codeRequired ? "§aON" : "§cOFF")), b -> {
            codeRequired = !codeRequired;
            b.method_25355(class_2561.method_43470(en ? "Private Code: " + (codeRequired ? "§aON" : "§cOFF") : "Code Privé : " + (codeRequired ? "§aON" : "§cOFF")));
        }, 1));

        // Row 5: Manual / Auto configuration
        int row5Y = panelY + 208;
        if ("MANUAL".equals(mode)) {
            // Sums the questions across every manual round so the button shows how many are ready.
            int qCount = 0;
            for (JsonElement r : manualRounds) {
                qCount += PokeQuizStore.array(r.getAsJsonObject(), "questions").size();
            }
            method_37063(new ArenaModernButton(fx, row5Y, 280, 22, class_2561.method_43470(en
                    ? "✎ Edit Rounds & Questions (" + qCount + " ready)"
                    : "✎ Configurer rounds & questions (" + qCount + " prêtes)"), b -> openManual(), 0));
        } else {
            method_37063(new ArenaModernButton(fx, row5Y, 280, 22, class_2561.method_43470(autoPresetLabel(en)), b -> {
                // Switches between the two presets; the label is refreshed in place.
                autoPreset = "POKESCHOOL".equals(autoPreset) ? "BY_XENESIS" : "POKESCHOOL";
                b.method_25355(class_2561.method_43470(autoPresetLabel(en)));
            }, 0));
        }

        // Action Buttons (Preview + Save + Cancel)
        int botY = panelY + panelH - 28;
        method_37063(new ArenaModernButton(fx, botY, 110, 22, class_2561.method_43470(en ? "👁 Preview" : "👁 Aperçu"), b -> preview(), 1));
        method_37063(new ArenaModernButton(panelX + panelW - 220, botY, 125, 22, class_2561.method_43470(en ? "✔ Save Quiz" : "✔ Enregistrer"), b -> save(), 0));
        method_37063(new ArenaModernButton(panelX + panelW - 88, botY, 72, 22, class_2561.method_43470(en ? "Cancel" : "Annuler"), b -> method_25419(), 2));
        // The catalog is reloaded each time the layout is built, including after a mode toggle.
        store.loadCatalog();
    }

    /**
     * Builds a text field with a 1000-character limit; a null value becomes empty. The field is
     * registered for input and focus, while render draws it in its own loop.
     */
    private class_342 field(int x, int y, int w, String placeholder, String value) {
        class_342 f = new class_342(field_22793, x, y, w, 20, class_2561.method_43470(placeholder));
        f.method_47404(class_2561.method_43470(placeholder));
        f.method_1880(1000);
        f.method_1852(value == null ? "" : value);
        method_25429(f);
        return f;
    }

    private int questionCount(JsonObject d) {
        // With no rounds this returns 10; otherwise it returns the first round's question_count,
        // at least 1.
        JsonArray rounds = PokeQuizStore.array(d, "rounds");
        return rounds.size() > 0 ? (int) Math.max(1, PokeQuizStore.number(rounds.get(0).getAsJsonObject(), "question_count")) : 10;
    }
    /**
     * Blank or non-numeric text yields the fallback. Nothing is clamped here, so callers clamp the
     * result themselves.
     */
    private int number(class_342 field, int fallback) { try { return Integer.parseInt(field.method_1882().trim()); } catch (Exception ignored) { return fallback; } }
    private String autoPresetLabel(boolean en) { String name = "BY_XENESIS".equals(autoPreset) ? "By Xenesis" : "PokeSchool"; return (en ? "Question preset: §b" : "Preset de questions : §b") + name; }

    /**
     * Clamps the round count to 1..20, adding numbered rounds with empty question lists or
     * trimming from the end. Trimming drops the questions of the removed rounds. For example, one
     * round and a field value of 3 adds round-2 and round-3.
     */
    private void ensureManualRounds() {
        int count = Math.max(1, Math.min(20, number(roundsField, 1)));
        while (manualRounds.size() < count) { JsonObject r = new JsonObject(); int i = manualRounds.size() + 1; r.addProperty("id", "round-" + i); r.addProperty("name_fr", "Manche " + i); r.addProperty("name_en", "Round " + i); r.add("questions", new JsonArray()); manualRounds.add(r); }
        while (manualRounds.size() > count) manualRounds.remove(manualRounds.size() - 1);
    }

    /**
     * Passes the live array, so edits made there show up in this screen's count and in later
     * definition() calls.
     */
    private void openManual() { ensureManualRounds(); field_22787.method_1507(new PokeQuizManualQuestionsScreen(this, manualRounds)); }

    private JsonObject definition() {
        JsonObject d = new JsonObject();
        d.addProperty("name_fr", nameFr.method_1882().trim());
        d.addProperty("name_en", nameEn.method_1882().trim());
        d.addProperty("description_fr", descFr.method_1882().trim());
        d.addProperty("description_en", descEn.method_1882().trim());
        d.addProperty("mode", mode);
        d.addProperty("auto_preset", autoPreset);
        // Clamps the inputs to these ranges: rounds 1..20, players 2..128, timer 5..120 seconds,
        // silhouette rate 0..100. Unreadable input falls back to 2, 32, 20 and 20.
        int roundCount = Math.max(1, Math.min(20, number(roundsField, 2)));
        d.addProperty("round_count", roundCount);
        d.addProperty("max_players", Math.max(2, Math.min(128, number(maxPlayers, 32))));
        d.addProperty("timer_seconds", Math.max(5, Math.min(120, number(timer, 20))));
        // The reveal and ranking durations are fixed; they have no input fields.
        d.addProperty("reveal_seconds", 4);
        d.addProperty("ranking_seconds", 10);
        d.addProperty("who_rate", Math.max(0, Math.min(100, number(whoRate, 20))));
        d.addProperty("auto_next_round", autoNext);
        d.addProperty("code_required", codeRequired);
        JsonArray rounds = new JsonArray();
        // Manual mode saves a deep copy of the edited rounds. Automatic mode generates roundCount
        // plain rounds, each with the same question_count clamped to 1..50.
        if ("MANUAL".equals(mode)) { ensureManualRounds(); rounds = manualRounds.deepCopy(); }
        else for (int i = 0; i < roundCount; i++) { JsonObject r = new JsonObject(); r.addProperty("id", "round-" + (i+1)); r.addProperty("name_fr", "Manche " + (i+1)); r.addProperty("name_en", "Round " + (i+1)); r.addProperty("question_count", Math.max(1, Math.min(50, number(questionsField, 10)))); rounds.add(r); }
        d.add("rounds", rounds);
        return d;
    }

    /**
     * On success the callback reloads the user's quizzes and returns to the parent. Nothing here
     * navigates on failure; render shows the store's error instead.
     */
    private void save() {
        JsonObject d = definition();
        if (existing == null) store.create(d, value -> { store.loadMine(); field_22787.method_1507(parent); });
        else {
            JsonObject body = new JsonObject();
            // The revision read when this screen opened is sent along with the new definition.
            body.addProperty("expected_revision", PokeQuizStore.number(existing, "revision"));
            body.add("definition", d);
            store.update(PokeQuizStore.string(existing, "id"), body, value -> { store.loadMine(); field_22787.method_1507(parent); });
        }
    }

    private void preview() {
        JsonObject draft = definition();
        // Both outcomes go through field_22787.execute, so the screen change and the chat message
        // run there rather than on the thread that completes the future.
        PokeQuizApi.post("/preview", draft)
                .thenAccept(value -> field_22787.execute(() -> field_22787.method_1507(new PokeQuizPreviewScreen(this, value))))
                .exceptionally(error -> {
                    field_22787.execute(() -> {
                        // With no player present, the error message is dropped.
                        if (field_22787.field_1724 != null) {
                            field_22787.field_1724.method_7353(class_2561.method_43470("§c[PokéQuiz] " + error.getMessage()), false);
                        }
                    });
                    // Returning null ends the chain after the error has been reported.
                    return null;
                });
    }

    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, field_22789, field_22790);
        boolean en = LanguageUtil.isEnglish();

        // Glass container
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 14, 0xFF0B1019, 0x3538BDF8, 1);
        PokeQuizUi.drawCloseButton(ctx, field_22793, panelX, panelY, panelW, mx, my);

        // Title
        ctx.method_25300(field_22793, "§6⚡ §f§l" + (en ? "POKÉQUIZ CREATION STUDIO" : "STUDIO DE CRÉATION POKÉQUIZ"), field_22789 / 2, panelY + 10, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§7" + (en ? "Configure multiplayer custom quiz sessions" : "Configurez vos sessions de quiz multijoueurs personnalisées"), field_22789 / 2, panelY + 22, 0xFF94A3B8);

        // Rows Drawing
        int fx = panelX + 18;
        int colW = (panelW - 48) / 2;
        int row1Y = panelY + 46;
        ctx.method_51433(field_22793, "§e" + (en ? "Quiz Name (FR)" : "Nom du Quiz (FR)"), fx, row1Y - 10, 0xFFFDE68A, false);
        ctx.method_51433(field_22793, "§e" + (en ? "Quiz Name (EN)" : "Nom du Quiz (EN)"), fx + colW + 12, row1Y - 10, 0xFFFDE68A, false);

        int row2Y = panelY + 84;
        ctx.method_51433(field_22793, "§7" + (en ? "Description (FR)" : "Description (FR)"), fx, row2Y - 10, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§7" + (en ? "Description (EN)" : "Description (EN)"), fx + colW + 12, row2Y - 10, 0xFF94A3B8, false);

        int row3Y = panelY + 134;
        int fieldW = (panelW - 48 - 32) / 5;
        ctx.method_51433(field_22793, "§b🎯 " + (en ? "Rounds" : "Manches"), fx, row3Y - 10, 0xFF38BDF8, false);
        ctx.method_51433(field_22793, "§b❓ " + (en ? "Q/Round" : "Q/Manche"), fx + fieldW + 8, row3Y - 10, 0xFF38BDF8, false);
        ctx.method_51433(field_22793, "§b👥 " + (en ? "Places" : "Places Max"), fx + (fieldW + 8) * 2, row3Y - 10, 0xFF38BDF8, false);
        ctx.method_51433(field_22793, "§b⏱ " + (en ? "Timer (s)" : "Timer (s)"), fx + (fieldW + 8) * 3, row3Y - 10, 0xFF38BDF8, false);
        ctx.method_51433(field_22793, "§b🎭 " + (en ? "% Silh." : "% Silhouette"), fx + (fieldW + 8) * 4, row3Y - 10, 0xFF38BDF8, false);

        // Fields
        for (class_342 f : new class_342[]{nameFr, nameEn, descFr, descEn, roundsField, questionsField, maxPlayers, timer, whoRate}) {
            f.method_25394(ctx, mx, my, delta);
        }

        // Duration Estimate / Preset capacity
        int rNum = number(roundsField, 2);
        int qNum = number(questionsField, 10);
        int tSec = number(timer, 20);
        // Manual mode counts 5 questions per round, whatever the rounds actually hold.
        int totalQ = "MANUAL".equals(mode) ? manualRounds.size() * 5 : rNum * qNum;
        // Each question counts for its timer plus 6 seconds, floored to whole minutes, with at
        // least 1. Example: 2 rounds of 10 with a 20-second timer gives 20 × 26 / 60 = 8 minutes.
        int estMinutes = Math.max(1, (totalQ * (tSec + 6) / 60));
        String estStr = "§b⏱ " + (en ? "Estimated Duration: ~" : "Durée estimée : ~") + estMinutes + " min §8• §7Total: §f" + totalQ + (en ? " questions" : " questions");
        ctx.method_51433(field_22793, estStr, panelX + 18, panelY + panelH - 46, 0xFFCBD5E1, false);

        // Preset supply check
        if ("AUTO".equals(mode)) {
            // Silhouette questions are taken off the preset demand. With 10 questions and a rate
            // of 20, round(2.0) = 2 per round, so 2 rounds need 2 × 8 = 16 preset questions.
            int whoPerRound = Math.round(qNum * Math.max(0, Math.min(100, number(whoRate, 20))) / 100.0f);
            int requiredPreset = Math.max(0, rNum * (qNum - whoPerRound));
            int availablePreset = "BY_XENESIS".equals(autoPreset) ? 30 : 240;
            String capacity = (en ? "Preset questions: " : "Questions du preset : ") + requiredPreset + "/" + availablePreset;
            // The line turns red with a warning mark when the demand exceeds the preset's count.
            ctx.method_51433(field_22793, (requiredPreset > availablePreset ? "§c⚠ " : "§8") + capacity, panelX + 300, panelY + panelH - 59, requiredPreset > availablePreset ? 0xFFFF6B6B : 0xFF64748B, false);
        }

        // The store's error text is shown only when it is not blank.
        if (!store.error().isBlank()) PokeQuizUi.centered(ctx, field_22793, "§c⚠ " + store.error(), field_22789 / 2, panelY + panelH - 46, 0xFFEF4444);
        // Called last, so the buttons added during layout draw above the custom panel.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Left empty so no default background is drawn; render paints its own through
     * PokeQuizUi.background.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25402(double mx, double my, int button) {
        // The close area is checked before the widgets, so a click there never reaches a button
        // underneath.
        if (PokeQuizUi.isCloseClicked(mx, my, panelX, panelY, panelW)) { method_25419(); return true; }
        return super.method_25402(mx, my, button);
    }
    /**
     * Closing returns to the parent screen; the null check skips this when there is no client.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
