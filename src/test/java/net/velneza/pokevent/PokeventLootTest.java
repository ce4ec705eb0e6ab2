package net.velneza.pokevent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A registered player in a running Pokévent match, on the game's server with its socket open: loot, duels and the help commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PokeventLootTest {
    @BeforeAll
    static void inTheMatch() {
        Play.put("/api/pokevent/config", "{\"config\":{\"state\":\"INGAME\",\"is_open\":true}}");
        Play.joinServer("alpha.example");
        Play.game();
        // the first join's onboarding: accept the rules, then close the welcome hub
        Play.type(":tick 120", ":click 22 231", ":click Next ➔", ":tick 2", ":esc");
        Play.screenUntil("class_410");
        Play.type(":click Later");
        Play.requestUntil("WS open /ws?uuid=");
        push("POKEVENT_JOINED", "{}");
        push("POKEVENT_GAME_STATE", "{" + MATCH + "}");
        long end = System.currentTimeMillis() + 10_000;
        while (!(PokeventState.hasJoined && "INGAME".equalsIgnoreCase(PokeventState.gameState)) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
    }

    static void push(String event, String payload) {
        Play.backend().push("{\"event\":\"" + event + "\",\"payload\":" + payload + "}");
    }

    static final String MATCH = "\"gameState\":\"INGAME\",\"safezone\":{\"centerX\":0,\"centerZ\":0,\"radius\":300},"
            + "\"beingTracked\":false,\"trackerCount\":0,\"aliveCount\":4,\"deadCount\":0";

    /** Right-clicks as the game's use key does while held for a tick. */
    static void useKey() {
        class_310 client = class_310.method_1551();
        client.field_1690.field_1904.method_23481(true);
        Play.type(":tick 2");
        client.field_1690.field_1904.method_23481(false);
        Play.type(":tick 1");
    }

    /** A PC terminal beside the player opens its decryption game; three right answers resolve it over the socket. */
    @Test
    @Order(1)
    void hackAPcTerminal() {
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"pcs\":[{\"poi_name\":\"pc_lab\",\"x\":0,\"y\":0,\"z\":1.5,\"yaw\":0,"
                + "\"game_type\":\"3\",\"is_resolved\":false}]}");
        long end = System.currentTimeMillis() + 10_000;
        while (PokeventState.activePcs.isEmpty() && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        useKey();
        assertTrue(Play.screenUntil("EQUATION").contains("[screen] net.velneza.pokevent.PokeventTerminalScreen"));
        Play.type(":tick 35"); // the terminal boots
        for (int step = 0; step < 3; step++) {
            clickTheAnswer(Play.type(":screen"));
        }
        String sent = Play.requestUntil("POKEVENT_RESOLVE_PC");
        assertTrue(sent.contains("\"poi_name\":\"pc_lab\"") && sent.contains("\"signature\":\""), sent);
        Play.type(":esc");
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"pcs\":[]}");
    }

    /** Reads the shown equation and clicks the option holding its result (the options are drawn left to right). */
    private static void clickTheAnswer(String shown) {
        Matcher equation = Pattern.compile("§a§l(\\d+) ([-+*]) (\\d+) = \\?").matcher(shown);
        assertTrue(equation.find(), shown);
        int a = Integer.parseInt(equation.group(1));
        int b = Integer.parseInt(equation.group(3));
        int result = switch (equation.group(2)) {
            case "+" -> a + b;
            case "-" -> a - b;
            default -> a * b;
        };
        Matcher options = Pattern.compile("\\[text\\] §f(\\d+)\\n").matcher(shown.substring(equation.end()));
        int index = 0;
        while (options.find() && Integer.parseInt(options.group(1)) != result) {
            index++;
        }
        var screen = class_310.method_1551().field_1755;
        int x = screen.field_22789 / 2 - (4 * 55 + 24) / 2 + index * 63 + 27;
        Play.type(":click " + x + " " + (screen.field_22790 / 2 + 20));
    }

    /** During the match an ender chest may not be opened: the right-click is refused with a warning. */
    @Test
    @Order(2)
    void enderChestIsRefusedDuringTheMatch() {
        Play.type(":block 0 0 3 ender_chest");
        String said = Play.type(":use 0 0 3");
        assertTrue(said.contains("L'Ender Chest est interdit pendant le Pokévent"), said);
    }

    /** The player's own duel challenge in chat asks the game to force the battle with the challenged player. */
    @Test
    @Order(3)
    void ownDuelChallengeForcesTheBattle() {
        UUID rival = UUID.fromString("00000000-0000-0000-0000-0000000000aa");
        class_310.method_1551().method_1562().standinAddPlayer(new GameProfile(rival, "Rival"));
        String said = Play.type(":server [Duel] Tester a défié Rival !");
        assertTrue(said.contains("[to server] payload") && said.contains(rival.toString()), said);
        String other = Play.type(":server [Duel] Someone a défié Rival !");
        assertTrue(!other.contains("[to server] payload"), other);
    }

    /** /pokevent tuto and /pokevent rules print the event's guide; tp-to-player asks the server to teleport. */
    @Test
    @Order(4)
    void helpCommands() {
        assertTrue(Play.type("/pokevent tuto").contains("POKÉVENT UHC TUTORIAL"));
        assertTrue(Play.type("/pokevent rules").contains("ALLOWED"));
        assertTrue(Play.type("/pokevent tp-to-player Rival").contains("[to server] /tp Rival"));
    }
}
