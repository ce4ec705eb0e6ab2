/*
 * Checks client commands through typed lines: a mod command answers in chat, an out-of-range
 * argument returns the parser's error, and an unknown command goes to the server.
 */
package net.velneza.client.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class ClientCommandsTest {
    /** A client command runs on the client and answers in chat; a bad argument is told to the player. */
    @Test
    void typedCommandRunsAndABadArgumentIsAnError() {
        String feedback = Play.type("/shinyhunt hud");
        assertTrue(feedback.contains("[Shiny Hunt]") && feedback.contains("HUD"), feedback);
        String bad = Play.type("/tuto 9");
        // 9 is above the argument's upper bound of 7, so the command reports the bound and the
        // value it found instead of running.
        assertTrue(bad.contains("[error] Integer must not be more than 7, found 9"), bad);
        assertTrue(Play.type("/spawn").contains("[to server] /spawn"));
    }
}
