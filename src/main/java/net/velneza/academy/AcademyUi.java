/*
 * Renders the school screen over AcademyStore as one scrolling column and turns clicks into
 * deferred store calls. Each render call loads the manifest on first show and copies the frame's
 * context, bounds, mouse position and click flag into fields. It then clamps scroll against the
 * previous frame's content height and picks exactly one view: a pending stage transition first,
 * then a last result, a live attempt, the course or leaderboard view, else home. Views stack rows
 * downward by advancing cursor. A clicked row only stores a Runnable in action, and that runs
 * after layout ends and ctx is cleared, so store calls and view switches never happen mid-layout.
 */
package net.velneza.academy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.velneza.util.LanguageUtil;

/**
 * The Onyx School view, hosted by the phone's SCHOOL app and the Onyx PC's school app, over
 * {@link AcademyStore}: the course catalog, a course's sections (marked read one by one),
 * practice attempts question by question, the result, stage transitions and the practice
 * leaderboard. The host passes a one-frame click flag; every view is one scrolling column.
 */
public final class AcademyUi {
    /**
     * Opaque ARGB colours. BG is passed for the whole panel, HEADER for the top 26 pixels, ROW and
     * ROW_HOVER for clickable rows, and ACCENT for headings and XP.
     */
    private static final int BG = 0xFF0B1120;
    private static final int HEADER = 0xFF131C31;
    private static final int ROW = 0xFF17223A;
    private static final int ROW_HOVER = 0xFF22325A;
    private static final int ACCENT = 0xFF7C83FD;
    private static final int TEXT = 0xFFE2E8F0;
    private static final int MUTED = 0xFF94A3B8;
    /**
     * GOOD marks read sections, correct answers and passed results; BAD marks wrong answers and
     * failures.
     */
    private static final int GOOD = 0xFF4ADE80;
    private static final int BAD = 0xFFF87171;

    /** True for the phone: scroll arrives in pixels rather than wheel notches. */
    private final boolean phone;
    /**
     * Pixel offset of the body, never below zero. render also caps it at contentHeight minus the
     * visible body height on every frame.
     */
    private float scroll;
    /**
     * Body height measured at the end of the previous frame. It feeds the next frame's clamp, so
     * right after a view change the clamp still uses the old view's height.
     */
    private int contentHeight;
    /**
     * Only "home", "course" or "leaderboard". The attempt, result and stage views are chosen from
     * store state and leave this field untouched, so closing them returns to whichever of these
     * was last shown.
     */
    private String view = "home";
    /**
     * Course shown by the course view; set when a course row is clicked and reused by its retry,
     * mark-read and start buttons.
     */
    private String courseId = "";
    /**
     * Option ids chosen for the question on screen, kept in click order so the answer array keeps
     * that order. It is emptied whenever the shown question id differs from pickedFor.
     */
    private final Set<String> picked = new LinkedHashSet<>();
    private String pickedFor = "";
    /** Questions answered from this view, for backends that do not echo answers back. */
    private final Set<String> sent = new LinkedHashSet<>();
    /**
     * Attempt id that sent belongs to; a different attempt id empties sent before questions are
     * checked.
     */
    private String sentFor = "";
    /**
     * Guards the one automatic loadManifest(false). Later loads come only from the retry, back and
     * similar buttons.
     */
    private boolean opened;

    // Per-frame layout state.
    private class_332 ctx;
    private class_327 tr;
    private int left;
    private int width;
    private int top;
    private int bottom;
    /**
     * Y of the next item. It starts at top minus scroll, so rows above the visible body still
     * advance it and the measured content height stays correct.
     */
    private int cursor;
    private double mouseX;
    private double mouseY;
    private boolean click;
    /**
     * At most one action runs per frame. Rows never overlap, so only one row can match the click.
     */
    private Runnable action;

    public AcademyUi(boolean phone) {
        this.phone = phone;
    }

    /**
     * Only the lower bound is applied here; the upper bound is applied at the next render.
     */
    public void setScrollOffset(float offset) { scroll = Math.max(0, offset); }
    public float getScrollOffset() { return scroll; }
    /**
     * On the PC each wheel notch moves 24 pixels, while the phone already sends pixels. A positive
     * amount moves the view toward the top.
     */
    public void mouseScrolled(double amount) { scroll -= (float) (phone ? amount : amount * 24); }
    /**
     * Drag distance is added as is, so dragging down by 10 pixels scrolls 10 pixels further into
     * the content.
     */
    public void mouseDragged(double dy) { scroll += (float) dy; }

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        AcademyStore store = AcademyStore.get();
        // Loaded once when first shown (the store reloads on a change of player or language);
        // after a failure only the retry button asks again.
        if (!opened) {
            opened = true;
            store.loadManifest(false);
        }
        // Chosen once per frame and passed down, so every label in a frame uses the same language.
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25294(x, y, x + w, y + h, BG);
        ctx.method_25294(x, y, x + w, y + 26, HEADER);
        ctx.method_51433(tr, "§l🎓 Onyx School", x + 8, y + 9, TEXT, false);
        // Loading takes priority over an error. The error is shown with the §c prefix and only
        // while nothing is loading; an empty status draws nothing.
        String status = store.loading() ? (en ? "Loading…" : "Chargement…") : store.error().isBlank() ? "" : "§c" + store.error();
        if (!status.isBlank()) {
            // Passed through method_27523 with half the panel width but at least 20. It is then
            // placed so that its method_1727 width ends 8 pixels before the right edge.
            String shown = tr.method_27523(status, Math.max(20, w / 2));
            ctx.method_51433(tr, shown, x + w - tr.method_1727(shown) - 8, y + 9, MUTED, false);
        }
        // Stored after the header so every view and layout helper reads the same bounds, mouse
        // position and click without passing them around.
        this.ctx = ctx;
        this.tr = tr;
        this.left = x + 8;
        this.width = w - 16;
        this.top = y + 30;
        this.bottom = y + h;
        this.mouseX = mx;
        this.mouseY = my;
        this.click = clicked;
        this.action = null;
        // Worked example: with contentHeight 500 and a visible body of 200 pixels (bottom minus
        // top), the most scroll allowed is 300, so a stored 350 becomes 300. Content shorter than
        // the body pins scroll to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - (bottom - top))));
        cursor = top - Math.round(scroll);
        // method_44379 here and method_44380 after the views bracket all body output below the
        // header.
        ctx.method_44379(x, top, x + w, bottom);
        JsonObject attempt = store.attempt();
        // The order matters. A stage transition hides a result, a result hides the attempt, and
        // any of them hides the course, leaderboard and home views.
        if (store.stageTransition() != null) stage(store, en);
        else if (store.lastResult() != null) result(store, en);
        else if (attempt != null) attempt(store, attempt, en);
        else if ("course".equals(view)) course(store, en);
        else if ("leaderboard".equals(view)) leaderboard(store, en);
        else home(store, en);
        ctx.method_44380();
        // Worked example: top 130, scroll 40, cursor ending at 400 gives 400 + 40 − 130 + 8 = 318
        // pixels of content, an 8-pixel bottom margin included.
        contentHeight = cursor + Math.round(scroll) - top + 8;
        // Cleared before the action runs, so a store call or view switch cannot reach the frame's
        // drawing objects.
        this.ctx = null;
        this.tr = null;
        // Runs after layout so a view switch or store change takes effect on the next frame
        // instead of halfway through this one.
        if (action != null) action.run();
    }

    // ---------------------------------------------------------------- views

    private void home(AcademyStore store, boolean en) {
        // Shown only while the store reports an error; true forces the manifest to load again.
        if (!store.error().isBlank() && button(en ? "↻ Retry" : "↻ Réessayer")) action = () -> store.loadManifest(true);
        JsonObject progress = store.progress();
        // The resume id comes from active_attempt_id, falling back to the id of an active_attempt
        // object. With neither, no resume button is shown.
        String resume = AcademyStore.string(progress, "active_attempt_id");
        if (resume.isBlank()) resume = AcademyStore.string(AcademyStore.object(progress, "active_attempt"), "id");
        if (!resume.isBlank()) {
            // Copied into an effectively final local so the lambda can capture it.
            String id = resume;
            if (button(en ? "▶ Resume my attempt" : "▶ Reprendre ma tentative")) action = () -> store.resume(id);
        }
        if (button(en ? "🎲 Random practice (10 questions)" : "🎲 Entraînement aléatoire (10 questions)")) {
            action = () -> store.startRandomPractice(10);
        }
        if (button(en ? "🏆 Leaderboard" : "🏆 Classement")) {
            // Switches view, resets scroll and asks for the "practice" board without forcing a
            // reload.
            action = () -> { view = "leaderboard"; scroll = 0; store.loadLeaderboard("practice", false); };
        }
        heading(en ? "Courses" : "Cours");
        List<JsonObject> courses = objects(store.manifest(), "courses");
        // The empty message is held back while loading, so it does not flash before the manifest
        // arrives.
        if (courses.isEmpty() && !store.loading()) line(en ? "No course yet." : "Aucun cours pour l'instant.", MUTED);
        for (JsonObject course : courses) {
            // Each field tries several key names and takes the first non-blank one, so backends
            // using either naming are both read.
            String id = first(course, "id", "course_id");
            String detail = first(course, "description", "summary");
            if (row(first(course, "title", "name"), detail)) {
                action = () -> { view = "course"; courseId = id; scroll = 0; store.loadCourse(id); };
            }
        }
    }

    private void course(AcademyStore store, boolean en) {
        if (button(en ? "← Courses" : "← Cours")) action = () -> { view = "home"; scroll = 0; };
        // Null until the store has the course. Meanwhile only the back button shows, and a retry
        // button appears once loading has stopped.
        JsonObject body = store.course(courseId);
        if (body == null) {
            if (!store.loading() && button(en ? "↻ Retry" : "↻ Réessayer")) action = () -> store.loadCourse(courseId);
            return;
        }
        // Accepts the course either nested under "course" or as the body itself.
        JsonObject course = AcademyStore.object(body, "course") != null ? AcademyStore.object(body, "course") : body;
        heading(first(course, "title", "name"));
        String intro = first(course, "description", "summary");
        if (!intro.isBlank()) line(intro, MUTED);
        for (JsonObject section : objects(course, "sections")) {
            heading(first(section, "title", "name"));
            line(first(section, "content", "body", "text"), TEXT);
            String sectionId = first(section, "id", "section_id");
            // A read section gets a plain label; an unread one gets a button.
            if (bool(section, "read")) line(en ? "✔ Read" : "✔ Lu", GOOD);
            else if (button(en ? "✔ Mark as read" : "✔ Marquer comme lu")) action = () -> store.markRead(courseId, sectionId);
        }
        List<String> kinds = new ArrayList<>();
        // Only primitive entries of attempt_kinds count. With none, a single PRACTICE button is
        // offered.
        for (JsonElement kind : array(course, "attempt_kinds")) if (kind.isJsonPrimitive()) kinds.add(kind.getAsString());
        if (kinds.isEmpty()) kinds.add("PRACTICE");
        for (String kind : kinds) {
            // PRACTICE, in any case, gets a translated label; any other kind is shown raw after
            // the pencil sign.
            String label = "PRACTICE".equalsIgnoreCase(kind) ? (en ? "✎ Practice this course" : "✎ S'entraîner sur ce cours")
                    : "✎ " + kind;
            if (button(label)) action = () -> store.start(kind, courseId);
        }
    }

    private void attempt(AcademyStore store, JsonObject attempt, boolean en) {
        List<JsonObject> questions = objects(attempt, "questions");
        JsonObject review = store.practiceReview();
        // Feedback on the previous answer appears above the next question, but only when the
        // review has a "correct" key.
        if (review != null && review.has("correct")) {
            line(bool(review, "correct") ? (en ? "✔ Correct!" : "✔ Bonne réponse !") : (en ? "✘ Wrong answer" : "✘ Mauvaise réponse"),
                    bool(review, "correct") ? GOOD : BAD);
            String explanation = first(review, "explanation");
            if (!explanation.isBlank()) line(explanation, MUTED);
        }
        String attemptId = first(attempt, "id");
        // Must run before the answered() scan, because that scan reads sent.
        if (!attemptId.equals(sentFor)) { sent.clear(); sentFor = attemptId; }
        int index = 0;
        while (index < questions.size() && answered(attempt, questions.get(index))) index++;
        // Once every question counts as answered, the question gives way to the submit button.
        if (index >= questions.size()) {
            line(en ? "Every question is answered." : "Toutes les questions ont une réponse.", TEXT);
            if (button(en ? "✔ Submit" : "✔ Valider la tentative")) action = store::submit;
        } else {
            JsonObject question = questions.get(index);
            String questionId = first(question, "id", "question_id");
            // A new question id discards picks made for the previous one.
            if (!questionId.equals(pickedFor)) { picked.clear(); pickedFor = questionId; }
            // Multiple choice is read either from a "multiple" flag or from type "MULTIPLE", in
            // any case.
            boolean multiple = bool(question, "multiple") || "MULTIPLE".equalsIgnoreCase(first(question, "type"));
            heading((en ? "Question " : "Question ") + (index + 1) + "/" + questions.size());
            line(first(question, "prompt", "text", "question"), TEXT);
            for (JsonObject option : objects(question, "options")) {
                String optionId = first(option, "id", "option_id");
                String mark = picked.contains(optionId) ? "§a◉ §r" : "○ ";
                if (row(mark + first(option, "text", "label"), "")) {
                    action = () -> {
                        // Single choice clears first, so clicking the chosen option leaves it
                        // chosen, because remove then finds nothing and it is added back. Multiple
                        // choice toggles: clicking A, B, then A leaves only B.
                        if (!multiple) picked.clear();
                        if (!picked.remove(optionId)) picked.add(optionId);
                    };
                }
            }
            // Hidden until at least one option is picked. The array is built now from picked, in
            // click order.
            if (!picked.isEmpty() && button(en ? "➜ Answer" : "➜ Répondre")) {
                JsonArray selected = new JsonArray();
                picked.forEach(selected::add);
                // The question is added to sent before the store call, so it counts as answered at
                // once even if the backend's attempt never lists it.
                action = () -> { sent.add(questionId); store.answer(questionId, selected); };
            }
        }
        // Offered in both states, whether a question is shown or the attempt is ready to submit.
        if (button(en ? "✖ Abandon" : "✖ Abandonner")) action = store::abandon;
    }

    private void result(AcademyStore store, boolean en) {
        JsonObject value = store.lastResult();
        JsonObject attempt = AcademyStore.object(value, "attempt");
        JsonObject result = AcademyStore.object(value, "result");
        heading(en ? "Result" : "Résultat");
        // Uses the first of result, the whole value and attempt that has score, correct_count or
        // passed, then stops. Example: when result lacks those keys but value has "score", the
        // value's fields are shown.
        for (JsonObject source : new JsonObject[] {result, value, attempt}) {
            if (source == null || !(source.has("score") || source.has("correct_count") || source.has("passed"))) continue;
            // Each total is appended only when present: score 7 with max_score 10 reads "Score: 7
            // / 10"; with no max it reads "Score: 7".
            if (source.has("score")) line((en ? "Score: " : "Score : ") + first(source, "score")
                    + (source.has("max_score") ? " / " + first(source, "max_score") : ""), TEXT);
            if (source.has("correct_count")) line((en ? "Correct answers: " : "Bonnes réponses : ")
                    + first(source, "correct_count") + (source.has("question_count") ? " / " + first(source, "question_count") : ""), TEXT);
            if (source.has("passed")) line(bool(source, "passed") ? (en ? "✔ Passed" : "✔ Réussi") : (en ? "✘ Failed" : "✘ Échoué"),
                    bool(source, "passed") ? GOOD : BAD);
            if (source.has("xp_awarded")) line("+" + first(source, "xp_awarded") + " XP", ACCENT);
            break;
        }
        // Clears the attempt, which also leaves the result view, and forces a manifest reload.
        if (button(en ? "← Back" : "← Retour")) action = () -> { store.clearAttempt(); store.loadManifest(true); };
    }

    private void stage(AcademyStore store, boolean en) {
        JsonObject stage = store.stageTransition();
        // Both stage numbers come from AcademyStore.intValue on the transition object.
        heading((en ? "Stage " : "Étape ") + AcademyStore.intValue(stage, "completed_stage") + (en ? " complete" : " terminée"));
        line((en ? "Next: stage " : "Suite : étape ") + AcademyStore.intValue(stage, "next_stage"), TEXT);
        if (button(en ? "➜ Continue" : "➜ Continuer")) action = store::continueFinalStage;
    }

    private void leaderboard(AcademyStore store, boolean en) {
        if (button(en ? "← Courses" : "← Cours")) action = () -> { view = "home"; scroll = 0; };
        if (button(en ? "↻ Refresh" : "↻ Actualiser")) action = () -> store.loadLeaderboard("practice", true);
        heading(en ? "Practice leaderboard" : "Classement d'entraînement");
        List<JsonObject> rows = objects(store.leaderboard(), "entries");
        // Rows are read from "entries", falling back to "rows".
        if (rows.isEmpty()) rows = objects(store.leaderboard(), "rows");
        // With no rows, the message says "Loading" while the leaderboard request is running and
        // "No entry yet" after it.
        if (rows.isEmpty()) line(store.leaderboardLoading() ? (en ? "Loading…" : "Chargement…") : (en ? "No entry yet." : "Aucune entrée."), MUTED);
        int rank = 0;
        for (JsonObject row : rows) {
            rank++;
            // A row without its own rank gets its position in the list, counting from 1.
            String place = first(row, "rank").isBlank() ? String.valueOf(rank) : first(row, "rank");
            line("#" + place + "  " + first(row, "player_name", "name", "username") + "  §7" + first(row, "score", "points", "value"), TEXT);
        }
    }

    // ---------------------------------------------------------------- layout

    private void heading(String text) {
        // A 4-pixel gap above each heading separates it from the content before.
        cursor += 4;
        line("§l" + text, ACCENT);
    }

    private void line(String text, int color) {
        // Each wrapped part takes 11 pixels. It is drawn only when it overlaps the body (cursor +
        // 10 > top and cursor < bottom), but cursor advances either way.
        for (String part : wrap(text == null ? "" : text, width)) {
            if (cursor + 10 > top && cursor < bottom) ctx.method_51433(tr, part, left, cursor, color, false);
            cursor += 11;
        }
    }

    private boolean button(String label) {
        return row(label, "");
    }

    /** A clickable row; true when the frame's click landed on it inside the visible body. */
    private boolean row(String title, String detail) {
        // The detail wraps 12 pixels narrower than the row, matching the 6-pixel inset on each
        // side.
        List<String> lines = detail == null || detail.isBlank() ? List.of() : wrap(detail, width - 12);
        // Example: a two-line detail gives 20 + 2 × 10 = 40 pixels, and with the 4-pixel gap
        // cursor moves 44.
        int height = 20 + lines.size() * 10;
        // The hover area is cut to the visible body, so a row half scrolled out cannot be clicked
        // through the header or below the panel.
        boolean hover = mouseX >= left && mouseX < left + width && mouseY >= Math.max(cursor, top)
                && mouseY < Math.min(cursor + height, bottom);
        if (cursor + height > top && cursor < bottom) {
            ctx.method_25294(left, cursor, left + width, cursor + height, hover ? ROW_HOVER : ROW);
            ctx.method_51433(tr, tr.method_27523(title == null ? "" : title, width - 12), left + 6, cursor + 6, TEXT, false);
            for (int i = 0; i < lines.size(); i++) ctx.method_51433(tr, lines.get(i), left + 6, cursor + 17 + i * 10, MUTED, false);
        }
        cursor += height + 4;
        return hover && click;
    }

    private List<String> wrap(String text, int max) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps empty paragraphs, so blank lines in the text become empty output
        // lines.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder current = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = current.length() == 0 ? word : current + " " + word;
                // Width is measured with tr, so wrap works only during render. A single word wider
                // than max is never split and stays alone on its line.
                if (current.length() > 0 && tr.method_1727(next) > max) {
                    out.add(current.toString());
                    current = new StringBuilder(word);
                } else {
                    current = new StringBuilder(next);
                }
            }
            out.add(current.toString());
        }
        return out;
    }

    // ---------------------------------------------------------------- json

    private boolean answered(JsonObject attempt, JsonObject question) {
        // A question counts as answered if any one source says so: sent from this view, a key in
        // the attempt's answers, an "answered" flag, or non-empty selected_option_ids.
        String id = first(question, "id", "question_id");
        JsonObject answers = AcademyStore.object(attempt, "answers");
        return sent.contains(id) || (answers != null && answers.has(id))
                || bool(question, "answered") || array(question, "selected_option_ids").size() > 0;
    }

    private static JsonArray array(JsonObject o, String key) {
        // A missing key, a non-array value or a null object all give a new empty array, so callers
        // can loop without checks.
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        // Elements that are not objects are skipped.
        for (JsonElement element : array(o, key)) if (element.isJsonObject()) out.add(element.getAsJsonObject());
        return out;
    }

    /** The first of the keys that holds a value, as text; "" when none does. */
    private static String first(JsonObject o, String... keys) {
        for (String key : keys) {
            String value = AcademyStore.string(o, key);
            if (!value.isBlank()) return value;
        }
        return "";
    }

    private static boolean bool(JsonObject o, String key) {
        try {
            // A value that getAsBoolean rejects gives false instead of throwing.
            return o != null && o.has(key) && o.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
