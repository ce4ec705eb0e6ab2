/*
 * Exercises /pokequiz against stubbed endpoints. One test is a player who lists the open sessions,
 * joins one with its code and leaves it. The other is a host who lists their quizzes, creates a
 * session from one, then starts, pauses and ends it. Each step waits for a screen text or a logged
 * request before the next command, so every command acts on the session the step before it opened.
 */
package net.velneza.pokequiz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import org.junit.jupiter.api.Test;

class PokeQuizJobsTest {
    static {
        Play.joinServer("alpha.example");
    }

    /** The open screen once it shows the text (4 s at most). */

    /** The backend's log line holding the text, once it came (4 s at most). */

    /** /pokequiz lists the open sessions; joining with a code opens the live quiz; leaving reaches the backend. */
    @Test
    void joinAQuizFromTheLobbyAndLeaveIt() throws InterruptedException {
        // The session needs a code to join; its owner name must show in the lobby.
        Play.put("/api/pokequiz/sessions", "{\"sessions\":[{\"id\":\"s1\",\"title\":\"Kanto Trivia\",\"owner_name\":\"Oak\","
                + "\"total_rounds\":3,\"participants\":2,\"max_players\":8,\"code_required\":true}]}");
        Play.put("/api/pokequiz/sessions/s1", "{\"id\":\"s1\",\"status\":\"LOBBY\",\"revision\":1,\"title\":\"Kanto Trivia\","
                + "\"total_rounds\":3,\"participant_count\":3,\"max_players\":8}");
        // Ticks 120 before Escape, so whatever opened after joining is closed before /pokequiz.
        Play.type(":tick 120", ":esc", "/pokequiz");
        String lobby = Play.screenUntil("Kanto Trivia");
        assertTrue(lobby.contains("PokeQuizLobbyScreen") && lobby.contains("Oak"), lobby);

        Play.type("/pokequiz join s1 123456");
        // endsWith pins the whole body to the code given on the command.
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s1/join").endsWith("-> 200 {\"code\":\"123456\"}"));
        // The live screen shows the title in upper case and the round as 1 of total_rounds 3.
        String live = Play.screenUntil("KANTO TRIVIA");
        assertTrue(live.contains("PokeQuizLiveScreen") && live.contains("Round 1 / 3"), live);

        Play.type("/pokequiz leave");
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s1/leave").contains("-> 200"));
    }

    /** A creator's quizzes are listed; hosting one opens its live lobby; the host starts, pauses and ends it. */
    @Test
    void createAndHostAQuiz() throws InterruptedException {
        Play.put("/api/pokequiz/capabilities", "{\"can_manage\":true}");
        Play.put("/api/pokequiz/quizzes/mine", "{\"quizzes\":[{\"id\":\"q9\",\"name_fr\":\"Quiz Johto\","
                + "\"definition\":{\"mode\":\"CLASSIC\",\"round_count\":2,\"max_players\":8}}]}");
        // Creating a session answers session id s9, the id every later host path uses.
        Play.put("/api/pokequiz/quizzes/q9/sessions", "{\"access_code\":\"424242\",\"session\":{\"id\":\"s9\"}}");
        Play.put("/api/pokequiz/sessions/s9", "{\"id\":\"s9\",\"status\":\"LOBBY\",\"revision\":1,\"title\":\"Quiz Johto\",\"owner\":true,\"total_rounds\":2}");
        Play.type(":tick 120", ":esc", "/pokequiz manage");
        String manage = Play.screenUntil("Quiz Johto");
        // round_count 2 in the quiz definition is shown as 2 rounds.
        assertTrue(manage.contains("[screen] net.velneza.pokequiz.PokeQuizManageScreen") && manage.contains("2 rounds"), manage);

        class_437 screen = class_310.method_1551().field_1755;
        int w = PokeQuizUi.modalW(screen.field_22789);
        int h = PokeQuizUi.modalH(screen.field_22790);
        // Clicks 40 right of and 72 below the modal's corner, both taken from PokeQuizUi for the
        // current field_22789 and field_22790, and then clicks Host lobby.
        Play.type(":click " + (PokeQuizUi.modalX(screen.field_22789, w) + 40) + " " + (PokeQuizUi.modalY(screen.field_22790, h) + 72), ":click Host lobby");
        assertTrue(Play.requestUntil("POST /api/pokequiz/quizzes/q9/sessions").contains("-> 200"));
        assertTrue(Play.screenUntil("QUIZ JOHTO").contains("[screen] net.velneza.pokequiz.PokeQuizLiveScreen"));

        assertTrue(Play.type("/pokequiz start").contains("Lancement du PokéQuiz"));
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s9/start").contains("-> 200"));
        Play.type("/pokequiz pause");
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s9/pause").contains("-> 200"));
        Play.type("/pokequiz end");
        // Ending sends cancel false, which a cancel would not send.
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s9/end").contains("{\"cancel\":false}"));
    }
}
