/*
 * Shows a live quiz session and lets the player or host act on it, driven by the JSON state that
 * PokeQuizStore holds for the watched session. The tick handler polls the store about once a
 * second and compares the status and question id with the last values it saw. On a change it
 * rebuilds the buttons through method_25426, resets the per-question selection and scroll, and
 * fires music cues. The render method picks one panel per status string, and the mouse and key
 * handlers recompute the same geometry as the drawing code to map clicks to answers, to the
 * access-code box and to the multiple-choice submit button. Answers go out through submitInput or
 * submitChoices, which both check answerPending so only one request is in flight at a time.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.social.SocialPlayerSkinResolver;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public final class PokeQuizLiveScreen extends class_437 {
    private final class_437 parent;
    /**
     * Every read of session state goes through store.current(), so the screen keeps no copy of it
     * beyond the last-seen markers below.
     */
    private final PokeQuizStore store = PokeQuizStore.get();
    private final String sessionId;
    /**
     * Option ids the player has clicked locally. They are merged with the server's selected ids
     * when drawing, and cleared whenever the question id changes.
     */
    private final Set<String> selected = new HashSet<>();
    private final PokeQuizAudioPopup audioPopup = new PokeQuizAudioPopup();
    /**
     * Null unless the current question takes typed input and can still be answered; recreated on
     * each method_25426 call.
     */
    private class_342 answerField;
    /**
     * Epoch time in milliseconds of the next poll. Because it starts at 0, the first tick polls at
     * once.
     */
    private long nextRefresh;
    /**
     * Last seen question id and status. Both start empty so the first tick counts as a change, and
     * playTransition is skipped while lastState is still blank, so opening the screen plays no
     * transition cue.
     */
    private String lastQuestion = "", lastState = "";
    private boolean lastAnswered;
    /**
     * Reset on every status or question change; the countdown and stadium animations measure their
     * elapsed time from it.
     */
    private long stateChangeTime = System.currentTimeMillis();
    /**
     * The "code copied" toast is drawn until this time, which a copy click sets 2500 ms ahead.
     */
    private long codeCopiedUntil = 0L;

    /**
     * Fill fraction the timer bar actually shows, eased toward the real remaining fraction on each
     * frame.
     */
    private float smoothTimerRatio = 1.0f;
    /**
     * Pixels the answer grid is scrolled up. renderOptions clamps it to the valid range and tick
     * resets it per question.
     */
    private int answerScroll;
    /**
     * Height of the answer grid as last measured by renderOptions. Scrolling reacts only when it
     * is positive, so it stays 0 until an option grid has been drawn.
     */
    private int answerContentHeight;
    /**
     * True while an answer request is outstanding. It blocks further submissions and makes the
     * option cards non-interactive until a callback, an error or a state change clears it.
     */
    private boolean answerPending;
    /**
     * Last second for which a countdown tick played. The value -1 means none, so the first
     * qualifying second always sounds.
     */
    private int lastCountdownSecond = -1;
    /**
     * Same role as lastCountdownSecond, but for the last three seconds of an open, unanswered
     * question.
     */
    private int lastStressSecond = -1;
    /**
     * Question id for which the ten-second cue has already played, so the cue sounds at most once
     * per question.
     */
    private String last10sQuestionId = "";
    /**
     * Player uuid to rank, taken from the last distinct live board and kept in board order;
     * compared against the next distinct board.
     */
    private final Map<String, Integer> previousLiveRanks = new LinkedHashMap<>();
    /**
     * Movement per uuid derived from the two boards; recomputed only when the board signature
     * changes.
     */
    private final Map<String, Integer> liveRankMovements = new LinkedHashMap<>();
    /**
     * uuid:rank:score list of the last processed board, used to detect whether the live board
     * changed.
     */
    private String liveRankingSignature = "";

    public PokeQuizLiveScreen(class_437 parent, String sessionId) {
        this(parent, sessionId, false);
    }

    /**
     * Registers the session with the store before any tick or render reads it; the window title is
     * fixed text.
     */
    public PokeQuizLiveScreen(class_437 parent, String sessionId, boolean adminMode) {
        super(class_2561.method_43470("PokéQuiz"));
        this.parent = parent;
        this.sessionId = sessionId;
        store.watch(sessionId, adminMode);
    }

    @Override
    protected void method_25426() {
        // Removes the previously added widgets first, so the repeated rebuilds triggered from tick
        // and from regenerateCode do not stack duplicate buttons.
        method_37067();
        // Cleared before the checks below so that Enter can never submit through a field left over
        // from an earlier question.
        answerField = null;
        JsonObject s = store.current();
        // actualOwner and owner are separate because an admin gets the host controls but not code
        // regeneration, which requires the real owner.
        boolean actualOwner = PokeQuizStore.bool(s, "owner");
        boolean owner = actualOwner || PokeQuizStore.bool(s, "admin");
        boolean joined = PokeQuizStore.bool(s, "joined");
        String status = PokeQuizStore.string(s, "status");

        // Every button of the bottom bar sits on this row, 28 px above the bottom edge.
        int y = this.field_22790 - 28;

        // Ended statuses (COMPLETED, CANCELLED, EXPIRED) leave whatever is playing untouched; only
        // lobby and in-game statuses pick a track.
        if ("LOBBY".equals(status)) {
            PokeQuizMusicManager.playLobbyMusic();
        } else if (!"COMPLETED".equals(status) && !"CANCELLED".equals(status) && !"EXPIRED".equals(status)) {
            PokeQuizMusicManager.playGameMusic();
        }

        // Exactly one set of buttons is built: host controls for owners and admins, a Leave button
        // for joined players, and a Close button for anyone else.
        if (owner) {
            if ("LOBBY".equals(status)) {
                method_37063(new ArenaModernButton(14, y, 100, 20,
                    class_2561.method_43470(PokeQuizUi.tr("▶ Démarrer", "▶ Start")), b -> store.start(null), 0));
                // The regenerate callback re-runs this method, so the buttons are rebuilt from the
                // state that follows the new code.
                if (actualOwner && PokeQuizStore.bool(s, "code_required")) {
                    method_37063(new ArenaModernButton(120, y, 115, 20,
                        class_2561.method_43470(PokeQuizUi.tr("↻ Nouveau code", "↻ New code")), b -> store.regenerateCode(this::method_25426), 2));
                }
            } else if ("INTERMISSION".equals(status)) {
                method_37063(new ArenaModernButton(14, y, 120, 20,
                    class_2561.method_43470(PokeQuizUi.tr("▶ Manche suivante", "▶ Next round")), b -> store.nextRound(null), 0));
            } else if ("PAUSED".equals(status) || "RECOVERY".equals(status)) {
                method_37063(new ArenaModernButton(14, y, 100, 20,
                    class_2561.method_43470(PokeQuizUi.tr("▶ Reprendre", "▶ Resume")), b -> store.resume(null), 0));
            } else if (!"COMPLETED".equals(status) && !"CANCELLED".equals(status)) {
                method_37063(new ArenaModernButton(14, y, 85, 20,
                    class_2561.method_43470("Ⅱ Pause"), b -> store.pause(null), 2));
            }
            // The End button hands method_25419 to the store as a callback, so the screen returns
            // to its parent once the store has finished ending the session.
            method_37063(new ArenaModernButton(this.field_22789 - 105, y, 90, 20,
                class_2561.method_43470(PokeQuizUi.tr("■ Terminer", "■ End")), b -> store.end(false, this::method_25419), 2));
        } else if (joined) {
            method_37063(new ArenaModernButton(this.field_22789 - 105, y, 90, 20,
                class_2561.method_43470(PokeQuizUi.tr("Quitter", "Leave")), b -> store.leave(this::method_25419), 2));
        } else {
            method_37063(new ArenaModernButton(this.field_22789 - 105, y, 90, 20,
                class_2561.method_43470(PokeQuizUi.tr("Fermer", "Close")), b -> method_25419(), 2));
        }

        JsonObject q = PokeQuizStore.object(s, "question");
        // The text field exists only for a joined, non-host player on an open, unanswered INPUT
        // question. When the answered flag flips, tick calls this method again and the field
        // disappears.
        if (q != null && joined && !owner && "INPUT".equals(PokeQuizStore.string(q, "answer_mode")) && !PokeQuizStore.bool(q, "answered") && "QUESTION_OPEN".equals(status)) {
            var columns = PokeQuizLiveLayout.columns(this.field_22789);
            int fieldW = 220;
            // The field is shifted 45 px left of the column centre. With fieldW 220 it spans
            // centre−155 to centre+65, and the button spans centre+75 to centre+155, which leaves
            // a 10 px gap and a pair symmetric around the centre.
            answerField = new class_342(field_22793, columns.mainCenter() - fieldW / 2 - 45, this.field_22790 - 58, fieldW, 20, class_2561.method_43470("Pokémon"));
            answerField.method_47404(class_2561.method_43470(PokeQuizUi.tr("Nom du Pokémon…", "Pokémon name…")));
            // The typed answer is limited to 80 characters.
            answerField.method_1880(80);
            // The field is registered for input only, unlike the buttons; renderQuestion draws it
            // itself while the question is open.
            method_25429(answerField);
            method_37063(new ArenaModernButton(columns.mainCenter() + fieldW / 2 - 35, this.field_22790 - 58, 80, 20,
                class_2561.method_43470(PokeQuizUi.tr("✔ Valider", "✔ Submit")), b -> submitInput(), 0));
        }
    }

    private void submitInput() {
        // Blank text, a missing field or a pending request makes this a no-op, so double presses
        // of Enter or the button send a single answer.
        if (answerPending || answerField == null || answerField.method_1882().isBlank()) return;
        answerPending = true;
        // Typed answers send an empty option array together with the text. The store's callback
        // clears answerPending whether or not the request succeeds.
        store.answer(new JsonArray(), answerField.method_1882(), () -> answerPending = false);
    }

    private void submitChoices() {
        if (answerPending || selected.isEmpty()) return;
        JsonArray ids = new JsonArray();
        // The ids are copied from a HashSet, so their order in the request is unspecified.
        selected.forEach(ids::add);
        answerPending = true;
        store.answer(ids, "", () -> answerPending = false);
    }

    @Override
    public void method_25393() {
        super.method_25393();
        long now = System.currentTimeMillis();
        // Polls at most once per second even though tick runs far more often; nextRefresh is moved
        // ahead before the call.
        if (now >= nextRefresh) {
            nextRefresh = now + 1000L;
            store.loadCurrent(true);
        }

        JsonObject state = store.current();
        String status = PokeQuizStore.string(state, "status");
        JsonObject question = PokeQuizStore.object(state, "question");
        // A missing question maps to the id "", so a question appearing or disappearing counts as
        // a change.
        String id = question == null ? "" : PokeQuizStore.string(question, "id");
        boolean answered = question != null && PokeQuizStore.bool(question, "answered");
        boolean questionChanged = !id.equals(lastQuestion);
        boolean statusChanged = !status.equals(lastState);

        // Any change of status or question id takes this branch. Music, transition sound,
        // per-question reset and widget rebuild all happen here, before the last-seen values are
        // updated.
        if (questionChanged || statusChanged) {
            if ("LOBBY".equals(status)) {
                PokeQuizMusicManager.playLobbyMusic();
            } else if (!"COMPLETED".equals(status) && !"CANCELLED".equals(status) && !"EXPIRED".equals(status)) {
                PokeQuizMusicManager.playGameMusic();
            }

            // playTransition reads lastState as the previous status, so it must run before
            // lastState is overwritten just below.
            if (!lastState.isBlank()) playTransition(status, question);
            if (questionChanged) {
                // A new question drops local choices, scroll and any pending flag; otherwise a
                // selection made on the old question could be submitted for the new one.
                selected.clear();
                answerScroll = 0;
                answerPending = false;
                JsonObject sprite = PokeQuizStore.object(question, "sprite");
                if (sprite != null) {
                    // Sprite loading starts as soon as the question arrives, so the silhouette is
                    // ready or loading by the time renderQuestion asks for it.
                    PokeQuizTextureCache.prepareForQuestion(PokeQuizStore.string(sprite, "token"));
                }
            }
            lastQuestion = id;
            lastState = status;
            // Restarts the animation clock and rebuilds the buttons, because the allowed actions
            // depend on status and question.
            stateChangeTime = System.currentTimeMillis();
            method_25426();
        } else if (answered != lastAnswered) {
            answerPending = false;
            if (question != null && "INPUT".equals(PokeQuizStore.string(question, "answer_mode"))) method_25426();
        } else if (answerPending && !store.loading() && !store.error().isBlank()) {
            answerPending = false;
        }
        lastAnswered = answered;

        if ("COUNTDOWN".equals(status)) {
            // Seconds are rounded up with a floor of 1: 2001 ms left gives 3, 1000 ms gives 1, and
            // 0 ms still gives 1. The tick sound plays once each for 3, 2 and 1.
            long left = Math.max(0L, PokeQuizStore.number(state, "deadline_ms") - System.currentTimeMillis());
            int sec = Math.max(1, (int) ((left + 999L) / 1000L));

            if (sec != lastCountdownSecond && sec <= 3) {
                lastCountdownSecond = sec;
                PokeQuizMusicManager.playCountdownTick(sec);
            }
        } else {
            // Reset outside COUNTDOWN so the next countdown plays all three ticks again.
            lastCountdownSecond = -1;
        }

        // The ten-second cue plays once per question
        if ("QUESTION_OPEN".equals(status) && question != null) {
            String qId = PokeQuizStore.string(question, "id");
            if (!qId.isBlank() && !qId.equals(last10sQuestionId)) {
                long left = Math.max(0L, PokeQuizStore.number(question, "deadline_ms") - System.currentTimeMillis());
                // Rounded up, so 9500 ms left counts as 10 s and triggers the cue. If the screen
                // opens with less than 10 s left, the cue plays at once, at most once per question
                // id.
                int secLeft = (int) Math.ceil((double) left / 1000.0);
                if (secLeft <= 10 && secLeft > 0) {
                    last10sQuestionId = qId;
                    PokeQuizMusicManager.play10sTimerSound();
                }
            }
        }

        // Stress ticks sound only while the question is unanswered, so answering silences them for
        // the rest of the question.
        if ("QUESTION_OPEN".equals(status) && question != null && !PokeQuizStore.bool(question, "answered")) {
            long left = Math.max(0L, PokeQuizStore.number(question, "deadline_ms") - System.currentTimeMillis());
            int sec = (int) Math.ceil((double) left / 1000.0);
            if (sec <= 3 && sec > 0) {
                if (sec != lastStressSecond) {
                    lastStressSecond = sec;
                    PokeQuizMusicManager.playStressTick(sec);
                }
            } else {
                // Reset outside the final three seconds, so a later question starts its stress
                // ticks afresh.
                lastStressSecond = -1;
            }
        } else {
            lastStressSecond = -1;
        }
    }

    /**
     * Called only on a change, with lastState still holding the previous status. The round-start
     * cue needs the step from COUNTDOWN to QUESTION_OPEN. At REVEAL, hosts and admins hear a
     * neutral tick while players hear a sound chosen by the question's "correct" flag.
     */
    private void playTransition(String status, JsonObject question) {
        if ("QUESTION_OPEN".equals(status) && "COUNTDOWN".equals(lastState)) {
            PokeQuizMusicManager.playRoundStart();
        } else if ("REVEAL".equals(status)) {
            JsonObject state = store.current();
            boolean isHostOrAdmin = PokeQuizStore.bool(state, "owner") || PokeQuizStore.bool(state, "admin");
            if (isHostOrAdmin) {
                PokeQuizMusicManager.playCountdownTick(1);
            } else {
                PokeQuizMusicManager.playRevealSound(PokeQuizStore.bool(question, "correct"));
            }
        }
    }

    /**
     * Left empty so that only PokeQuizUi.background, called from the render method, paints behind
     * the content.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        PokeQuizUi.background(ctx, this.field_22789, this.field_22790);
        JsonObject s = store.current();
        // Before any state has loaded, only a loading line is shown; super is still called so the
        // buttons built so far are drawn.
        if (s == null) {
            PokeQuizUi.centered(ctx, field_22793, "§b⏳ " + PokeQuizUi.tr("Chargement du PokéQuiz…", "Loading PokéQuiz…"), this.field_22789 / 2, this.field_22790 / 2 - 10, -460036);
            super.method_25394(ctx, mx, my, delta);
            return;
        }

        String title = PokeQuizStore.string(s, "title");
        String status = PokeQuizStore.string(s, "status");
        boolean en = LanguageUtil.isEnglish();
        int headerY = 8;

        PokeQuizUi.pulseChip(ctx, field_22793, en ? "LIVE QUIZ" : "EN DIRECT", 14, headerY, -1);

        // The gear position of the audio popup; the mouse handlers compute the same values, and
        // all must match.
        int gearX = this.field_22789 - 50;
        int gearY = 6;

        PokeQuizUi.drawCloseButton(ctx, field_22793, 0, 0, this.field_22789, mx, my);

        boolean liveColumns = "COUNTDOWN".equals(status) || "QUESTION_OPEN".equals(status) || "REVEAL".equals(status);
        // During the live phases the header centres over the main column, because the ranking
        // column takes the side of the screen.
        int headerCenter = liveColumns ? PokeQuizLiveLayout.columns(this.field_22789).mainCenter() : this.field_22789 / 2;
        PokeQuizUi.centered(ctx, field_22793, "§f§l" + (title.isBlank() ? "POKÉQUIZ" : title.toUpperCase(Locale.ROOT)), headerCenter, headerY + 2, -1);

        // current_round counts from zero, so 0 shows "Round 1 / N"; Math.max keeps the display at
        // 1 or more if the value is missing or negative.
        String roundStr = (en ? "Round " : "Manche ") + Math.max(1L, PokeQuizStore.number(s, "current_round") + 1L) + " / " + PokeQuizStore.number(s, "total_rounds");
        String playersStr = "👥 " + PokeQuizStore.number(s, "participant_count") + " / " + PokeQuizStore.number(s, "max_players");
        String subHeader = "§7" + roundStr + " §8• §b" + playersStr;

        PokeQuizUi.centered(ctx, field_22793, subHeader, headerCenter, headerY + 16, -7035976);

        if (!store.error().isBlank()) {
            // localError turns the known error codes into readable text and shows any other code
            // unchanged.
            PokeQuizUi.badge(ctx, field_22793, "§c⚠ " + localError(store.error()), this.field_22789 / 2 - 100, headerY + 30, 1620646683, -2131803068, -1);
        }

        // An unknown status falls through to a generic card that shows the raw status text.
        switch (status) {
            case "LOBBY" -> renderLobby(ctx, s, mx, my);
            case "READY_WAIT" -> renderReadyWait(ctx, s);
            case "COUNTDOWN" -> renderCountdown(ctx, s);
            case "QUESTION_OPEN", "REVEAL" -> renderQuestion(ctx, s, mx, my, "REVEAL".equals(status));
            case "ROUND_RESULTS", "INTERMISSION" -> renderRanking(ctx, PokeQuizStore.array(s, "round_ranking"), PokeQuizUi.tr("CLASSEMENT DE LA MANCHE", "ROUND RANKING"));
            case "FINAL_RESULTS", "COMPLETED" -> renderRanking(ctx, PokeQuizStore.array(s, "final_ranking"), PokeQuizUi.tr("CLASSEMENT GÉNÉRAL & PODIUM", "FINAL RANKING & PODIUM"));
            case "PAUSED", "RECOVERY" -> centerCard(ctx, "§e⏸ QUIZ EN PAUSE", PokeQuizUi.tr("L'hôte peut reprendre la partie à tout moment.", "The host can resume the match at any time."));
            case "CANCELLED", "EXPIRED" -> centerCard(ctx, "§c✕ SESSION TERMINÉE", PokeQuizUi.tr("Cette session n'est plus active.", "This session is no longer active."));
            default -> centerCard(ctx, "§b" + status, PokeQuizUi.tr("Synchronisation en cours…", "Synchronizing…"));
        }

        if ("COUNTDOWN".equals(status) || "QUESTION_OPEN".equals(status) || "REVEAL".equals(status)) {
            // Drawn after the main panel, so the ranking column sits on top of it in the live
            // phases.
            renderLiveRanking(ctx, PokeQuizStore.array(s, "live_ranking"));
        }

        if (System.currentTimeMillis() < codeCopiedUntil) {
            int tw = 180;
            int th = 22;
            int tx = this.field_22789 / 2 - tw / 2;
            int ty = this.field_22790 - 56;
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, ty, tw, th, 8, -301576645, -15681151, 1);
            PokeQuizUi.centered(ctx, field_22793, "§a✔ Code copié !", this.field_22789 / 2, ty + 6, -1);
        }

        // Widgets are drawn after the panels so buttons stay on top, and the audio popup is drawn
        // last so it overlays everything.
        super.method_25394(ctx, mx, my, delta);
        audioPopup.render(ctx, field_22793, gearX, gearY, mx, my);
    }
    /**
     * The lobby geometry (height 180, y from the screen centre, code box at y+96, width 200) is
     * repeated in method_25402 for the copy hit test, so any change here must be mirrored there.
     */
    private void renderLobby(class_332 ctx, JsonObject s, int mx, int my) {
        boolean en = LanguageUtil.isEnglish();
        // Width is capped at 540 px and keeps an 18 px margin on each side on narrow screens.
        int w = Math.min(540, this.field_22789 - 36);
        int h = 180;
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 - h / 2 - 10;

        PokeQuizUi.panel(ctx, x, y, w, h);

        PokeQuizUi.centered(ctx, field_22793, "§6✦ §f§l" + PokeQuizUi.tr("SALON D'ATTENTE MULTIJOUEUR", "MULTIPLAYER WAITING ROOM"), this.field_22789 / 2, y + 16, -1);

        int cardW = w - 40;
        int cardX = x + 20;
        int cardY = y + 42;
        ModernRenderer.drawGlassRect(ctx, cardX, cardY, cardW, 44, 8, 805306368);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, cardY, cardW, 44, 8, 0, 624475640, 1);

        int count = (int) PokeQuizStore.number(s, "participant_count");
        PokeQuizUi.centered(ctx, field_22793, "§b§l" + count + " §f" + PokeQuizUi.tr("participant(s) en ligne", "player(s) connected"), this.field_22789 / 2, cardY + 10, -1);

        // The two-player threshold matches the minimum-players error text that localError maps.
        PokeQuizUi.centered(ctx, field_22793, count >= 2
                ? "§a● " + PokeQuizUi.tr("Prêt pour le lancement", "Ready to start")
                : "§e● " + PokeQuizUi.tr("En attente de joueurs (min. 2)", "Waiting for players (min. 2)"),
                this.field_22789 / 2, cardY + 26, -7035976);

        boolean hasCode = PokeQuizStore.bool(s, "code_required");
        // The code comes from the store's lastAccessCode rather than from the session JSON, and
        // the code box is drawn only when the session requires a code and that value is non-blank.
        String code = store.lastAccessCode();
        int codeY = y + 96;
        if (hasCode && !code.isBlank()) {
            int codeBoxW = 200;
            int codeBoxX = this.field_22789 / 2 - codeBoxW / 2;
            // Inclusive bounds, the same as the click test in method_25402, so hover and click
            // agree on the edge pixels.
            boolean codeHovered = mx >= codeBoxX && mx <= codeBoxX + codeBoxW && my >= codeY && my <= codeY + 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, codeBoxX, codeY, codeBoxW, 22, 6, codeHovered ? 1626709515 : 821403147, -2131386869, 1);
            String codeText = "§6🔒 CODE : §f§l" + code + (codeHovered ? " §e📋" : "");
            PokeQuizUi.centered(ctx, field_22793, codeText, this.field_22789 / 2, codeY + 7, -278748);
            PokeQuizUi.centered(ctx, field_22793, "§8" + (en ? "(Click to copy access code)" : "(Cliquez pour copier le code)"), this.field_22789 / 2, codeY + 26, -7035976);
        } else {
            PokeQuizUi.centered(ctx, field_22793, "§a🌐 " + PokeQuizUi.tr("Session Publique Ouverte", "Public Open Session"), this.field_22789 / 2, codeY + 6, -15681151);
            PokeQuizUi.centered(ctx, field_22793, "§8" + PokeQuizUi.tr("Tout joueur connecté peut participer", "Any connected player can join"), this.field_22789 / 2, codeY + 22, -7035976);
        }

        // Only the real owner flag picks the host hint; an admin sees the waiting message.
        boolean isOwner = PokeQuizStore.bool(s, "owner");
        String footerMsg = isOwner
                ? PokeQuizUi.tr("§7En tant qu'hôte, cliquez sur §a▶ Démarrer §7quand vous êtes prêt.", "§7As host, click §a▶ Start §7when you're ready.")
                : PokeQuizUi.tr("§7En attente du lancement par l'hôte de la session…", "§7Waiting for the host to start the game…");

        PokeQuizUi.centered(ctx, field_22793, footerMsg, this.field_22789 / 2, y + h - 18, -7035976);
    }

    private void renderCountdown(class_332 ctx, JsonObject s) {
        long left = Math.max(0L, PokeQuizStore.number(s, "deadline_ms") - System.currentTimeMillis());
        // The same round-up with a floor of 1 as in tick, so the number shown matches the tick
        // sound being played.
        int seconds = Math.max(1, (int) ((left + 999L) / 1000L));
        int w = 270, h = 150;
        int centerX = PokeQuizLiveLayout.columns(this.field_22789).mainCenter();
        int x = centerX - w / 2, y = this.field_22790 / 2 - h / 2;

        PokeQuizUi.panel(ctx, x, y, w, h);

        long elapsed = System.currentTimeMillis() - stateChangeTime;
        float pulse = (float) (Math.sin(elapsed / 120.0) + 1.0) / 2.0f;
        // The colour follows the remaining second: one palette for 1, one for 2, and a default for
        // 3 or more.
        int ringC = seconds == 1 ? -1096636 : (seconds == 2 ? -680437 : -13058568);
        int glowC = seconds == 1 ? 1089422404 : (seconds == 2 ? 1089838603 : 1077460472);

        int cSize = 64;
        int cx = centerX - cSize / 2;
        int cy = y + 22;

        // The glow ring is 4 px larger than the inner circle on every side.
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx - 4, cy - 4, cSize + 8, cSize + 8, 36, 268435456, glowC, 2);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cSize, cSize, 32, 1611601706, ringC, 2);

        ctx.method_25300(field_22793, "§f§l" + seconds, centerX, cy + 28, -1);

        PokeQuizUi.centered(ctx, field_22793, "§b✦ " + PokeQuizUi.tr("PRÉPAREZ-VOUS !", "GET READY!"), centerX, y + 100, -13058568);
        PokeQuizUi.centered(ctx, field_22793, "§7" + PokeQuizUi.tr("La question arrive…", "Question is coming…"), centerX, y + 118, -7035976);
    }

    private void renderQuestion(class_332 ctx, JsonObject s, int mx, int my, boolean reveal) {
        JsonObject q = PokeQuizStore.object(s, "question");
        if (q == null) return;
        boolean en = LanguageUtil.isEnglish();
        var columns = PokeQuizLiveLayout.columns(this.field_22789);
        int x = columns.mainX();
        int w = columns.mainWidth();
        int centerX = columns.mainCenter();
        int top = 38;
        // The answer area starts 150 px above the bottom edge. method_25402 uses the same value
        // for its hit tests, and the question panel ends 8 px above it.
        int answersTop = this.field_22790 - 150;
        int questionBottom = answersTop - 8;
        long left = Math.max(0L, PokeQuizStore.number(q, "deadline_ms") - System.currentTimeMillis());
        int secLeft = Math.max(0, (int) Math.ceil((double) left / 1000.0));
        // Urgency applies only to the last three seconds before the reveal. secLeft is floored at
        // 0, so an expired deadline is never urgent.
        boolean isUrgent = !reveal && (secLeft <= 3 && secLeft > 0);

        PokeQuizUi.panel(ctx, x, top, w, questionBottom - top);

        int qIdx = (int) PokeQuizStore.number(q, "display_index");
        int qTot = (int) PokeQuizStore.number(q, "total_questions");
        String qNum = "QUESTION " + qIdx + " / " + qTot;

        PokeQuizUi.badge(ctx, field_22793, qNum, x + 16, top + 12, 1073741824, 809025016, -13058568);

        boolean isMult = PokeQuizStore.bool(q, "multiple");
        if (isMult) {
            String multLabel = en ? "☑ MULTIPLE CHOICE" : "☑ RÉPONSES MULTIPLES";
            // The multiple-choice badge is placed after the question badge: text width plus 24 px.
            int labelOffset = field_22793.method_1727(qNum) + 24;
            PokeQuizUi.badge(ctx, field_22793, multLabel, x + 16 + labelOffset, top + 12, 1087993606, -2131386869, -137590);
        }

        String type = PokeQuizStore.string(q, "type");
        if ("WHO".equals(type)) {
            PokeQuizUi.badge(ctx, field_22793, "🎭 " + (en ? "SILHOUETTE" : "QUI EST CE POKÉMON ?"), x + w - 145, top + 12, 1081883373, -2136451593, -1452545);
        }

        String prompt = PokeQuizStore.string(q, "prompt");
        // wrap returns the y below the prompt, which is where the silhouette image starts.
        int yText = PokeQuizUi.wrap(ctx, field_22793, "§f§l" + prompt, x + 20, top + 36, w - 40, -1, 3);

        if ("WHO".equals(type)) {
            JsonObject sprite = PokeQuizStore.object(q, "sprite");
            String sToken = PokeQuizStore.string(sprite, "token");
            // The reveal shows the full sprite; before that only the silhouette texture is used.
            class_2960 tex = reveal ? PokeQuizTextureCache.get(sToken) : PokeQuizTextureCache.getSilhouette(sToken);

            // The image side fits the space left under the prompt, clamped to 64 to 110 px: 90 px
            // of room gives 66, and 40 px gives 64.
            int imgSize = Math.min(110, Math.max(64, questionBottom - yText - 24));
            int imgX = centerX - imgSize / 2;
            int imgY = yText + 6;

            float time = (System.currentTimeMillis() - stateChangeTime) / 1000.0f;
            PokeQuizUi.drawSilhouetteStadium(ctx, centerX, imgY, imgSize, reveal, time);

            if (tex != null) {
                // The whole 80×80 texture is scaled to imgSize.
                ctx.method_25293(tex, imgX, imgY, imgSize, imgSize, 0.0F, 0.0F, 80, 80, 80, 80);
            } else {
                PokeQuizTextureCache.LoadState sState = PokeQuizTextureCache.state(sToken);
                // A missing texture shows either a failure notice or a loading notice, depending
                // on the cache's load state for the token.
                boolean hasFailed = sState == PokeQuizTextureCache.LoadState.FAILED;
                PokeQuizUi.centered(ctx, field_22793, hasFailed ? "§c" + PokeQuizUi.tr("Sprite indisponible", "Sprite unavailable") : "§7" + PokeQuizUi.tr("Silhouette en chargement…", "Loading silhouette…"), centerX, imgY + imgSize / 2 - 5, -7035976);
            }

            if (reveal) {
                String pkmName = PokeQuizStore.string(q, "pokemon_name");
                PokeQuizUi.centered(ctx, field_22793, "§a§l★ " + pkmName.toUpperCase(Locale.ROOT) + " ★", centerX, questionBottom - 16, -15681151);
            }
        }

        // INPUT questions show either the typed-answer result or the text field; every other
        // answer mode shows the option grid.
        if ("INPUT".equals(PokeQuizStore.string(q, "answer_mode"))) {
            if (reveal) {
                boolean cok = PokeQuizStore.bool(q, "correct");
                int revW = 280;
                int revX = centerX - revW / 2;

                ModernRenderer.drawRoundedRectWithBorder(ctx, revX, answersTop + 14, revW, 30, 8, cok ? -586836375 : -572774874, cok ? -13315175 : -495247, 1);
                PokeQuizUi.centered(ctx, field_22793, cok ? "§a✔ " + (en ? "Correct Answer!" : "Bonne réponse !") : "§c✕ " + (en ? "Wrong Answer!" : "Mauvaise réponse !"), centerX, answersTop + 24, -1);
            } else if (answerField != null) {
                answerField.method_25394(ctx, mx, my, 0.0F);
            }
        } else {
            renderOptions(ctx, s, q, columns, answersTop, reveal, mx, my);
        }

        // The duration is at least 1 ms, so the ratio never divides by zero. With 20 s and 5000 ms
        // left the target is 0.25.
        long dur = Math.max(1L, PokeQuizStore.number(q, "timer_seconds") * 1000L);
        float targetRatio = (float) Math.min(1.0, Math.max(0.0, (double) left / dur));
        // Each frame moves 20 % of the way toward the target, so the bar eases instead of jumping;
        // the speed depends on the frame rate.
        smoothTimerRatio = class_3532.method_16439(0.20f, smoothTimerRatio, targetRatio);

        int barX = columns.mainX() + 6;
        int barW = columns.mainWidth() - 12;
        // The urgent bar grows by 2 px, one above and one below the normal bar.
        int barHeight = isUrgent ? 8 : 6;
        int barY = this.field_22790 - (isUrgent ? 13 : 12);
        int fillW = (int) (barW * smoothTimerRatio);

        int timerColor;
        if (reveal) {
            timerColor = -15681151;
        } else if (isUrgent) {
            timerColor = -1096636;
        } else {
            // Away from urgency and reveal, the colour follows the eased ratio: below 0.25, below
            // 0.50, or otherwise.
            timerColor = smoothTimerRatio < 0.25f ? -1096636
                    : smoothTimerRatio < 0.50f ? -278748
                    : -13058568;
        }

        ctx.method_25294(barX, barY, barX + barW, barY + barHeight, isUrgent ? 1618943261 : 1075718459);
        if (fillW > 0) {
            ctx.method_25294(barX, barY, barX + fillW, barY + barHeight, timerColor);
            // A bright 4 px marker at the fill edge, extending 1 px above and below the bar.
            ctx.method_25294(barX + fillW - 2, barY - 1, barX + fillW + 2, barY + barHeight + 1, -1);
        }

        // The seconds label is right-aligned above the bar and hidden at reveal or when the time
        // is out.
        if (!reveal && secLeft > 0) {
            if (isUrgent) {
                String warnStr = "§c§l⚡ " + secLeft + "s !";
                int warnW = field_22793.method_1727(warnStr) + 12;
                int warnX = barX + barW - warnW;
                int warnY = barY - 16;
                ModernRenderer.drawRoundedRectWithBorder(ctx, warnX, warnY, warnW, 14, 4, -293659363, -1096636, 1);
                ctx.method_25300(field_22793, warnStr, warnX + warnW / 2, warnY + 3, -1);
            } else {
                String timeStr = secLeft + "s";
                ctx.method_25303(field_22793, timeStr, barX + barW - field_22793.method_1727(timeStr), barY - 10, timerColor);
            }
        }
    }

    private void renderOptions(class_332 ctx, JsonObject s, JsonObject q, PokeQuizLiveLayout.Columns columns, int top, boolean reveal, int mx, int my) {
        JsonArray options = PokeQuizStore.array(q, "options");
        JsonArray correct = PokeQuizStore.array(q, "correct_option_ids");
        boolean en = LanguageUtil.isEnglish();
        boolean isMult = PokeQuizStore.bool(q, "multiple");

        int gap = 8;
        // Two columns per row. With a 400 px main column each card is (400 − 16 − 8) / 2 = 188 px
        // wide, with a minimum of 80.
        int cardW = Math.max(80, (columns.mainWidth() - 16 - gap) / 2);
        int x0 = columns.mainX() + 8;

        int[] rowHeights = answerRowHeights(options, cardW);
        // Total height is one row, or two rows plus the 6 px gap between them.
        int totalHeight = rowHeights[0] + (rowHeights.length > 1 ? 6 + rowHeights[1] : 0);
        answerContentHeight = totalHeight;

        // The viewport starts 18 px above the grid, leaving room for the multiple-choice banner,
        // and ends 20 px above the bottom edge.
        int viewportTop = top - 18;
        int viewportBottom = this.field_22790 - 20;
        int visibleHeight = viewportBottom - viewportTop;
        int maxScroll = Math.max(0, totalHeight - visibleHeight);
        // Clamped here because the scroll handler only stops at 0; the upper limit depends on this
        // frame's layout.
        answerScroll = Math.max(0, Math.min(answerScroll, maxScroll));

        Set<String> correctSet = new HashSet<>();
        for (JsonElement e : correct) correctSet.add(e.getAsString());

        Set<String> serverSelected = new HashSet<>();
        // Server-side selections are merged in so choices the server already holds stay
        // highlighted even when the local set is empty.
        for (JsonElement e : PokeQuizStore.array(q, "selected_option_ids")) serverSelected.add(e.getAsString());

        // Used only to decide whether the multiple-choice banner and submit button appear; the
        // click handler checks the same conditions on its own.
        boolean interactive = PokeQuizStore.bool(s, "joined")
                && !PokeQuizStore.bool(s, "owner")
                && !PokeQuizStore.bool(s, "admin")
                && !PokeQuizStore.bool(q, "answered")
                && !answerPending;

        // Cards are clipped to the viewport, so scrolled content cannot spill over the question
        // panel or the timer.
        ctx.method_44379(columns.mainX(), viewportTop, columns.mainX() + columns.mainWidth(), viewportBottom);
        for (int i = 0; i < options.size(); i++) {
            JsonObject o = options.get(i).getAsJsonObject();
            int col = i % 2;
            int row = i / 2;
            int ox = x0 + col * (cardW + gap);
            // The second row starts below the first row's height plus the 6 px gap, and everything
            // shifts up by the scroll.
            int oy = top - answerScroll + (row == 0 ? 0 : rowHeights[0] + 6);
            int oh = rowHeights[row];

            String oid = PokeQuizStore.string(o, "id");
            boolean hovered = mx >= ox && mx < ox + cardW && my >= oy && my < oy + oh;
            boolean isSelected = selected.contains(oid) || serverSelected.contains(oid);
            boolean isCorrect = correctSet.contains(oid);

            PokeQuizUi.drawAnswerCard(ctx, field_22793, ox, oy, cardW, oh, i, PokeQuizStore.string(o, "text"), hovered, isSelected, reveal, isCorrect, isMult);
        }
        ctx.method_44380();

        if (maxScroll > 0) {
            int scrollbarX = columns.mainX() + columns.mainWidth() - 5;
            int trackHeight = viewportBottom - viewportTop;
            ctx.method_25294(scrollbarX, viewportTop, scrollbarX + 3, viewportBottom, 1077100885);
            // The thumb is proportional to the visible share, with a minimum of 18 px: a 130 px
            // track over 200 px of content gives 130 × 130 / 200 = 84.
            int thumbH = Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, totalHeight));
            // The thumb travels the track in step with answerScroll; maxScroll is positive inside
            // this branch, so the division is defined.
            int thumbY = viewportTop + (trackHeight - thumbH) * answerScroll / maxScroll;
            ctx.method_25294(scrollbarX, thumbY, scrollbarX + 3, thumbY + thumbH, -13058568);
        }

        // The button geometry here (180×18 at 33 px above the bottom) is repeated in method_25402,
        // which must stay in step.
        if (!reveal && interactive && isMult && !PokeQuizStore.bool(q, "answered")) {
            int bannerW = Math.min(380, columns.mainWidth() - 20);
            int bx = columns.mainCenter() - bannerW / 2;
            int by = top - 18;

            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bannerW, 15, 4, 1350055183, -2131386869, 1);
            PokeQuizUi.centered(ctx, field_22793, "§6☑ " + (en ? "Multiple valid answers · Check your choices" : "Plusieurs réponses possibles · Cochez vos choix"), columns.mainCenter(), by + 4, -137590);

            int btnW = 180;
            int btnH = 18;
            int bx2 = columns.mainCenter() - btnW / 2;
            int by2 = this.field_22790 - 33;

            boolean hasSelection = !selected.isEmpty();
            boolean hovered = mx >= bx2 && mx <= bx2 + btnW && my >= by2 && my <= by2 + btnH;

            // Without a selection the button is drawn dim and ignores hover.
            int btnBg = hasSelection ? (hovered ? -586836375 : -1442547625) : 1075718459;
            int btnBorder = hasSelection ? -13315175 : 1080325259;

            ModernRenderer.drawRoundedRectWithBorder(ctx, bx2, by2, btnW, btnH, 5, btnBg, btnBorder, 1);
            String btnText = hasSelection
                    ? (en ? "✔ SUBMIT (" + selected.size() + ")" : "✔ VALIDER (" + selected.size() + ")")
                    : (en ? "Select at least 1 answer" : "Sélectionnez au moins 1 réponse");

            PokeQuizUi.centered(ctx, field_22793, (hasSelection ? "§f§l" : "§7") + btnText, bx2 + btnW / 2, by2 + 5, hasSelection ? -1 : -7035976);
        }
    }

    // Row heights grow with the wrapped option text, capped at 60 pixels per row
    private int[] answerRowHeights(JsonArray options, int cardW) {
        // Empty or missing options give a single 36 px row, so the callers always find at least
        // rowHeights[0].
        if (options == null || options.isEmpty()) return new int[]{36};
        // 36 px of the card width are held back from the text measurement.
        int textW = Math.max(40, cardW - 36);
        int row0 = 36;
        for (int i = 0; i < Math.min(2, options.size()); i++) {
            String optText = PokeQuizStore.string(options.get(i).getAsJsonObject(), "text");
            int lines = field_22793.method_1728(class_2561.method_43470(optText), textW).size();
            // The row height is 20 + 10 per wrapped line, between 36 and 60: one line stays at 36,
            // three lines give 50, five lines would give 70 and are capped at 60.
            row0 = Math.max(row0, Math.min(60, 20 + lines * 10));
        }
        // Only the first four options are measured, as two rows of two.
        if (options.size() <= 2) return new int[]{row0};
        int row1 = 36;
        for (int i = 2; i < Math.min(4, options.size()); i++) {
            String optText = PokeQuizStore.string(options.get(i).getAsJsonObject(), "text");
            int lines = field_22793.method_1728(class_2561.method_43470(optText), textW).size();
            row1 = Math.max(row1, Math.min(60, 20 + lines * 10));
        }
        return new int[]{row0, row1};
    }

    private void renderReadyWait(class_332 ctx, JsonObject s) {
        int w = Math.min(480, this.field_22789 - 40);
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 - 55;

        PokeQuizUi.panel(ctx, x, y, w, 110);
        PokeQuizUi.centered(ctx, field_22793, "§6⏳ " + PokeQuizUi.tr("PRÉPARATION DE LA MANCHE", "PREPARING ROUND"), this.field_22789 / 2, y + 26, -278748);
        PokeQuizUi.centered(ctx, field_22793, "§7" + PokeQuizUi.tr("Génération des questions en cours…", "Generating questions…"), this.field_22789 / 2, y + 46, -7035976);
    }

    private void renderLiveRanking(class_332 ctx, JsonArray board) {
        var columns = PokeQuizLiveLayout.columns(this.field_22789);
        // Hidden when the layout leaves no room for a ranking column or the board is empty.
        if (!columns.rankingVisible() || board.isEmpty()) return;

        // Movements are updated before drawing so the arrows reflect the board shown in this
        // frame.
        updateLiveRankMovements(board);

        int rw = columns.rankingWidth();
        int rx = columns.rankingX();
        int y = 45;
        int rowH = 29;
        // The panel grows by 29 px per row for up to 10 rows: a full board is 34 + 290 = 324 px
        // tall.
        int rh = 34 + Math.min(10, board.size()) * rowH;

        PokeQuizUi.panel(ctx, rx, y, rw, rh);
        PokeQuizUi.centered(ctx, field_22793, "§6§l" + PokeQuizUi.tr("TOP 10 EN DIRECT", "LIVE TOP 10"), rx + rw / 2, y + 11, -278748);

        for (int i = 0; i < Math.min(10, board.size()); i++) {
            JsonObject r = board.get(i).getAsJsonObject();
            int ry = y + 31 + i * rowH;
            String name = PokeQuizStore.string(r, "player_name");
            String uuid = PokeQuizStore.string(r, "player_uuid");
            // The local player's row is found by case-insensitive username against the shared
            // client's session, not by uuid.
            boolean self = class_310.method_1551().method_1548().method_1676().equalsIgnoreCase(name);

            if (self) ctx.method_25294(rx + 8, ry - 3, rx + rw - 8, ry + rowH - 3, 1345895928);

            // A missing or non-positive rank is shown as 1.
            int rank = (int) Math.max(1L, PokeQuizStore.number(r, "rank"));
            int move = liveRankMovements.getOrDefault(uuid, 0);
            String arrows = PokeQuizRankMovement.arrows(move);
            ctx.method_25303(field_22793, "§e" + rank + ".", rx + 10, ry + 5, -460036);
            // Positive movement is drawn green and anything else red; PokeQuizRankMovement
            // supplies the arrow text, and a blank text draws nothing.
            if (!arrows.isBlank()) ctx.method_25303(field_22793, (move > 0 ? "§a" : "§c") + arrows, rx + 25, ry + 5, move > 0 ? -15681151 : -1096636);

            drawHead(ctx, uuid, name, rx + 43, ry + 2, 24);
            // The name gets whatever width is left after 126 px for rank, arrows, head and score,
            // with a minimum of 24 px.
            int nameTextWidth = Math.max(24, rw - 126);
            String trimmedName = field_22793.method_27523(name, nameTextWidth);
            ctx.method_25303(field_22793, (self ? "§b§l" : "§f") + trimmedName, rx + 72, ry + 5, -460036);

            String scoreStr = "" + PokeQuizStore.number(r, "score");
            ctx.method_25303(field_22793, "§6" + scoreStr, rx + rw - 12 - field_22793.method_1727(scoreStr), ry + 5, -278748);
        }
    }
    /**
     * Serialises the top ten as uuid:rank:score into a signature, so a score change alone also
     * counts as a new board. When the signature repeats, the stored movements stay in place across
     * frames.
     */
    private void updateLiveRankMovements(JsonArray board) {
        StringBuilder signatureBuilder = new StringBuilder();
        Map<String, Integer> currentRanks = new LinkedHashMap<>();

        for (int i = 0; i < Math.min(10, board.size()); i++) {
            JsonObject row = board.get(i).getAsJsonObject();
            String uuid = PokeQuizStore.string(row, "player_uuid");

            int rank = (int) Math.max(1L, PokeQuizStore.number(row, "rank"));

            currentRanks.put(uuid, rank);
            signatureBuilder.append(uuid)
                    .append(':')
                    .append(rank)
                    .append(':')
                    .append(PokeQuizStore.number(row, "score"))
                    .append('|');
        }

        String currentSignature = signatureBuilder.toString();

        if (currentSignature.equals(liveRankingSignature)) {
            return;
        }

        // Movements are rebuilt from scratch. Players new to the top ten get no entry and show no
        // arrows, because the drawing code defaults them to 0.
        liveRankMovements.clear();

        // On the first board there is nothing to compare with, so no arrows appear.
        if (!previousLiveRanks.isEmpty()) {
            for (Map.Entry<String, Integer> entry : currentRanks.entrySet()) {
                Integer previousRank = previousLiveRanks.get(entry.getKey());

                if (previousRank != null) {
                    // PokeQuizRankMovement.delta turns the previous and current rank into the
                    // stored movement value.
                    int delta = PokeQuizRankMovement.delta(previousRank, entry.getValue());

                    liveRankMovements.put(entry.getKey(), delta);
                }
            }
        }

        previousLiveRanks.clear();
        // The baseline moves forward only on a changed board, so each arrow describes the last
        // change rather than the last frame.
        previousLiveRanks.putAll(currentRanks);
        liveRankingSignature = currentSignature;
    }

    private void drawHead(class_332 ctx, String uuid, String name, int x, int y, int size) {
        try {
            // The two draws take two 8×8 regions of the 64×64 skin texture, the second over the
            // first, scaled to size.
            var skin = SocialPlayerSkinResolver.resolve(class_310.method_1551(), uuid, name);
            if (skin != null) {
                ctx.method_25293(skin.comp_1626(), x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
                ctx.method_25293(skin.comp_1626(), x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
                return;
            }
        } catch (Throwable ignored) {}
        // Reached when no skin is found or resolving throws; a plain square stands in for the
        // head.
        ctx.method_25294(x, y, x + size, y + size, -13418155);
    }

    private void renderRanking(class_332 ctx, JsonArray board, String title) {
        if (board == null) return;

        int w = Math.min(520, this.field_22789 - 40);
        // Height is capped at 240 px and shrinks to leave 70 px on short screens.
        int h = Math.min(240, this.field_22790 - 70);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2 - 10;

        PokeQuizUi.panel(ctx, x, y, w, h);

        PokeQuizUi.centered(ctx, field_22793, "§6✦ §f§l" + title, this.field_22789 / 2, y + 14, -1);

        // maxS starts at 1 and is taken over the whole board, so it stays positive even when every
        // score is 0, although only ten rows are drawn.
        int maxS = 1;
        for (int i = 0; i < board.size(); i++) {
            int sc = (int) PokeQuizStore.number(board.get(i).getAsJsonObject(), "score");
            if (sc > maxS) maxS = sc;
        }

        String myUsername = class_310.method_1551().method_1548().method_1676();
        int rowH = 22;
        int spacing = 4;
        int startY = y + 38;

        for (int i = 0; i < Math.min(10, board.size()); i++) {
            JsonObject row = board.get(i).getAsJsonObject();

            String pName = PokeQuizStore.string(row, "player_name");
            int pScore = (int) PokeQuizStore.number(row, "score");
            // The local player is matched by case-insensitive name, as in the live ranking.
            boolean isSelf = pName.equalsIgnoreCase(myUsername);

            int rowY = startY + i * (rowH + spacing);
            PokeQuizUi.drawPodiumRow(
                    ctx, field_22793,
                    x + 16, rowY, w - 32, rowH,
                    i + 1, pName, pScore, maxS,
                    resolveHead(PokeQuizStore.string(row, "player_uuid"), pName),
                    isSelf
            );
        }

        // An empty board shows a notice inside the panel instead of rows.
        if (board.size() == 0) {
            PokeQuizUi.centered(ctx, field_22793, "§7" + PokeQuizUi.tr("Aucun score enregistré.", "No score recorded yet."), this.field_22789 / 2, y + h / 2, -7035976);
        }
    }

    /**
     * Returns null when no skin is found or resolving throws, and passes that on to drawPodiumRow.
     */
    private class_2960 resolveHead(String uuid, String name) {
        try {
            var skin = SocialPlayerSkinResolver.resolve(class_310.method_1551(), uuid, name);
            return skin == null ? null : skin.comp_1626();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Generic two-line card for pause, end and unknown statuses.
     */
    private void centerCard(class_332 ctx, String title, String sub) {
        int w = Math.min(500, this.field_22789 - 40);
        int x = (this.field_22789 - w) / 2;
        int y = this.field_22790 / 2 - 55;

        PokeQuizUi.panel(ctx, x, y, w, 110);
        PokeQuizUi.centered(ctx, field_22793, title, this.field_22789 / 2, y + 30, -460036);
        PokeQuizUi.centered(ctx, field_22793, sub, this.field_22789 / 2, y + 56, -7035976);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int gearX = this.field_22789 - 50;
        int gearY = 6;

        // Checked in priority order: audio popup, close button, lobby code box, then answers; the
        // first handler that accepts the click ends the search.
        if (audioPopup.mouseClicked(mx, my, button, gearX, gearY)) return true;

        if (PokeQuizUi.isCloseClicked(mx, my, 0, 0, this.field_22789)) {
            method_25419();
            return true;
        }

        JsonObject s = store.current();
        String status = PokeQuizStore.string(s, "status");

        if ("LOBBY".equals(status) && button == 0) {
            String code = store.lastAccessCode();
            if (!code.isBlank()) {
                int codeBoxW = 200;
                int codeBoxX = this.field_22789 / 2 - codeBoxW / 2;
                // Same position as the code box drawn in renderLobby
                int codeY = (this.field_22790 / 2 - 180 / 2 - 10) + 96;
                // Inclusive bounds, the same as the hover check in renderLobby. A click copies the
                // code and shows the toast for 2.5 s.
                if (mx >= codeBoxX && mx <= codeBoxX + codeBoxW && my >= codeY && my <= codeY + 22) {
                    if (field_22787 != null) {
                        field_22787.field_1774.method_1455(code);
                        codeCopiedUntil = System.currentTimeMillis() + 2500L;
                        return true;
                    }
                }
            }
        }

        JsonObject q = PokeQuizStore.object(s, "question");
        // The same eligibility as the interactive flag in renderOptions, plus an open question in
        // a non-INPUT answer mode.
        if (button == 0 && q != null && PokeQuizStore.bool(s, "joined")
                && !PokeQuizStore.bool(s, "owner") && !PokeQuizStore.bool(s, "admin")
                && "QUESTION_OPEN".equals(status) && !PokeQuizStore.bool(q, "answered") && !answerPending
                && !"INPUT".equals(PokeQuizStore.string(q, "answer_mode"))) {

            var columns = PokeQuizLiveLayout.columns(this.field_22789);
            // The submit button is tested before the cards; it can overlap the bottom of the
            // viewport, so the button wins there.
            if (PokeQuizStore.bool(q, "multiple")) {
                int btnW = 180;
                int btnH = 18;
                int bx2 = columns.mainCenter() - btnW / 2;
                int by2 = this.field_22790 - 33;
                if (mx >= bx2 && mx <= bx2 + btnW && my >= by2 && my <= by2 + btnH) {
                    // A click on the button with nothing selected is still consumed, so it never
                    // reaches a card underneath.
                    if (!selected.isEmpty()) submitChoices();
                    return true;
                }
            }

            JsonArray options = PokeQuizStore.array(q, "options");
            int gap = 8;
            int cardW = Math.max(80, (columns.mainWidth() - 16 - gap) / 2);
            int x0 = columns.mainX() + 8;
            // Must equal answersTop in renderQuestion, or clicks would land on the wrong cards.
            int top = this.field_22790 - 150;

            int[] rowHeights = answerRowHeights(options, cardW);
            for (int i = 0; i < options.size(); i++) {
                int ox = x0 + (i % 2) * (cardW + gap);
                int row = i / 2;
                int oy = top - answerScroll + (row == 0 ? 0 : rowHeights[0] + 6);
                int oh = rowHeights[row];

                // A card must also intersect the visible viewport, so parts scrolled out of view
                // cannot be clicked.
                if (oy + oh > top - 18 && oy < this.field_22790 - 20 && PokeQuizUi.inside(mx, my, ox, oy, cardW, oh)) {
                    String oid = PokeQuizStore.string(options.get(i).getAsJsonObject(), "id");
                    if (PokeQuizStore.bool(q, "multiple")) {
                        // Toggle: add returns false when the id is already present, and then it is
                        // removed.
                        if (!selected.add(oid)) selected.remove(oid);
                    } else {
                        // Single-choice questions submit as soon as an option is clicked.
                        selected.clear();
                        selected.add(oid);
                        submitChoices();
                    }
                    return true;
                }
            }
        }

        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        int gearX = this.field_22789 - 50;
        int gearY = 6;

        // Drags go to the audio popup first, with the same gear position used for drawing.
        if (audioPopup.mouseDragged(mx, my, button, gearX, gearY)) return true;
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        if (audioPopup.mouseReleased(mx, my, button)) return true;
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        var columns = PokeQuizLiveLayout.columns(this.field_22789);
        // Scrolling is captured only over the main column and once an option grid has been drawn.
        // One notch moves 24 px; the upper clamp waits for the next renderOptions.
        if (answerContentHeight > 0 && mx >= columns.mainX() && mx < columns.mainX() + columns.mainWidth()) {
            answerScroll = Math.max(0, answerScroll - (int) (v * 24.0));
            return true;
        }
        return super.method_25401(mx, my, h, v);
    }

    @Override
    public boolean method_25404(int key, int scan, int mod) {
        // A multiple-choice selection takes priority over the text field; when neither applies,
        // the key goes to the default handling.
        if (key == 257 || key == 335) {
            JsonObject q = PokeQuizStore.object(store.current(), "question");
            if (!answerPending && q != null && PokeQuizStore.bool(q, "multiple") && !selected.isEmpty()) {
                submitChoices();
                return true;
            }
            if (answerField != null && !answerField.method_1882().isBlank()) {
                submitInput();
                return true;
            }
        }
        return super.method_25404(key, scan, mod);
    }

    @Override
    public void method_25432() {
        // Music stops when the screen is removed, whatever the route out.
        super.method_25432();
        PokeQuizMusicManager.stopMusic();
    }

    @Override
    public void method_25419() {
        PokeQuizMusicManager.stopMusic();
        // Returns to the parent screen when a client is present; music is stopped first.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    private String localError(String code) {
        // Known server codes map to French or English text, and any other code is shown as is.
        return switch (code) {
            case "pokequiz_question_closed" -> PokeQuizUi.tr("Le temps est écoulé.", "Time is up.");
            case "pokequiz_answer_locked" -> PokeQuizUi.tr("Réponse déjà confirmée.", "Answer already confirmed.");
            case "pokequiz_minimum_players" -> PokeQuizUi.tr("Deux joueurs minimum sont requis.", "At least two players are required.");
            default -> code;
        };
    }
}
