/*
 * Runs a client that is registered in a running Pokévent match and checks the loot interactions,
 * the duel hooks and the help commands. Setup sets the config to INGAME before the join, then
 * pushes the joined event and the match state, and ticks until PokeventState agrees. Most tests
 * push MATCH with one list of objects placed just ahead of the player at the origin, then interact
 * with them by F or the use key. Each test ends by pushing an empty list so the next test starts
 * with no leftover object. The F key and the use key send their request down the socket, and
 * Play.requestUntil returns the line the backend logged.
 */
package net.velneza.pokevent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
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

/** A registered player in a running Pokévent match, on the game's server with its socket open: loot, duels and the help commands. F is held on the game window. */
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
        // Both events are needed: the loop below waits for the joined flag and for the INGAME
        // state.
        push("POKEVENT_JOINED", "{}");
        push("POKEVENT_GAME_STATE", "{" + MATCH + "}");
        // Ticks for up to ten seconds until both flags are set, and stops at the deadline either
        // way.
        long end = System.currentTimeMillis() + 10_000;
        while (!(PokeventState.hasJoined && "INGAME".equalsIgnoreCase(PokeventState.gameState)) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
    }

    /**
     * The payload is inserted as raw JSON text after "payload":.
     */
    static void push(String event, String payload) {
        Play.backend().push("{\"event\":\"" + event + "\",\"payload\":" + payload + "}");
    }

    /**
     * Holds only the shared fields without braces, so each test can append one more list and wrap
     * the whole in braces.
     */
    static final String MATCH = "\"gameState\":\"INGAME\",\"safezone\":{\"centerX\":0,\"centerZ\":0,\"radius\":300},"
            + "\"beingTracked\":false,\"trackerCount\":0,\"aliveCount\":4,\"deadCount\":0";

    /** Holds the use key (the right mouse button) for two ticks. */
    static void useKey() {
        Play.type(":hold key.mouse.right", ":tick 2", ":release key.mouse.right", ":tick 1");
    }

    /** A PC terminal beside the player opens its decryption game; three right answers resolve it over the socket. */
    @Test
    @Order(1)
    void hackAPcTerminal() {
        // The terminal stands 1.5 blocks ahead on z, so the use key reaches it from the origin.
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"pcs\":[{\"poi_name\":\"pc_lab\",\"x\":0,\"y\":0,\"z\":1.5,\"yaw\":0,"
                + "\"game_type\":\"3\",\"is_resolved\":false}]}");
        long end = System.currentTimeMillis() + 10_000;
        while (PokeventState.activePcs.isEmpty() && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        useKey();
        assertTrue(Play.screenUntil("EQUATION").contains("[screen] net.velneza.pokevent.PokeventTerminalScreen"));
        Play.type(":tick 35"); // the terminal boots
        // Three rounds, each reading a fresh screen dump, because each right answer brings the
        // next equation.
        for (int step = 0; step < 3; step++) {
            clickTheAnswer(Play.type(":screen"));
        }
        String sent = Play.requestUntil("POKEVENT_RESOLVE_PC");
        // Besides the terminal's name, the resolve message must carry a signature field.
        assertTrue(sent.contains("\"poi_name\":\"pc_lab\"") && sent.contains("\"signature\":\""), sent);
        Play.type(":esc");
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"pcs\":[]}");
    }

    /** Reads the shown equation and clicks the option holding its result (the options are drawn left to right). */
    private static void clickTheAnswer(String shown) {
        // Matches "a op b = ?" after its formatting codes. The switch treats any operator other
        // than + and - as *, so "12 * 3 = ?" gives 36.
        Matcher equation = Pattern.compile("§a§l(\\d+) ([-+*]) (\\d+) = \\?").matcher(shown);
        assertTrue(equation.find(), shown);
        int a = Integer.parseInt(equation.group(1));
        int b = Integer.parseInt(equation.group(3));
        int result = switch (equation.group(2)) {
            case "+" -> a + b;
            case "-" -> a - b;
            default -> a * b;
        };
        // Options are searched only after the equation, one "[text] §f<number>" line each, in
        // their left-to-right order.
        Matcher options = Pattern.compile("\\[text\\] §f(\\d+)\\n").matcher(shown.substring(equation.end()));
        int index = 0;
        // Counts the options before the match: with options 30, 36, 40 and 42 and a result of 36,
        // the index is 1. If none matches, the index ends at the option count.
        while (options.find() && Integer.parseInt(options.group(1)) != result) {
            index++;
        }
        var screen = class_310.method_1551().field_1755;
        // The row is 244 pixels wide, because (4 * 55 + 24) / 2 = 122. On a screen 480 wide, index
        // 1 gives x = 240 - 122 + 63 + 27 = 208.
        int x = screen.field_22789 / 2 - (4 * 55 + 24) / 2 + index * 63 + 27;
        Play.type(":click " + x + " " + (screen.field_22790 / 2 + 20));
    }

    /** During the match an ender chest may not be opened: the right-click is refused with a warning. */
    @Test
    @Order(2)
    void enderChestIsRefusedDuringTheMatch() {
        // An ender chest is placed three blocks ahead and used there; the refusal is printed in
        // French.
        Play.type(":block 0 0 3 ender_chest");
        String said = Play.type(":use 0 0 3");
        assertTrue(said.contains("L'Ender Chest est interdit pendant le Pokévent"), said);
    }

    /** The player's own duel challenge in chat asks the game to force the battle with the challenged player. */
    @Test
    @Order(3)
    void ownDuelChallengeForcesTheBattle() {
        Play.type(":player Rival 0 0 -30"); // in the player list, behind the player
        // The expected uuid is the name-based uuid from "OfflinePlayer:" plus the name, so the
        // client has to resolve it through the player list.
        UUID rival = UUID.nameUUIDFromBytes("OfflinePlayer:Rival".getBytes(StandardCharsets.UTF_8));
        // The challenger is the player's own name, Tester, so a payload must go out; the same line
        // from someone else sends nothing.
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

    /** Presses F on the window (one press a tick) until the socket carried the message; answers its line. */
    private static String pressFUntil(String message) {
        // Each press is held for one tick and released for one tick.
        return pressUntil(message, () -> Play.type(":hold f", ":tick 1", ":release f", ":tick 1"));
    }

    /** Presses (as the runnable does) until the socket carried the message; answers its line. */
    private static String pressUntil(String message, Runnable press) {
        // Gives at most 20 presses with 150 ms between them, then waits for the message and
        // returns its logged line.
        for (int i = 0; i < 20 && !Play.requested(message); i++) {
            press.run();
            try {
                Thread.sleep(150); // a request in flight drops the presses of its second
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return Play.requestUntil(message);
    }

    /** F beside a loot chest harvests it; the harvest reaches the backend over the socket. */
    @Test
    @Order(5)
    void fHarvestsALootChest() {
        // The chest is two blocks ahead, within F's reach from the origin.
        push("POKEVENT_CHESTS_SYNC", "{\"chests\":[{\"id\":\"chest_7\",\"x\":0,\"y\":0,\"z\":2,\"rarity\":\"Rare\",\"loot\":{\"name\":\"Potion\"}}]}");
        Play.waitFor(() -> !PokeventState.activeChests.isEmpty());
        String sent = pressFUntil("POKEVENT_HARVEST_CHEST");
        assertTrue(sent.contains("\"chestId\":\"chest_7\"") && sent.contains("\"signature\":\""), sent);
        // Removing the chest and waiting for the empty list keeps the next test's F presses off
        // it.
        push("POKEVENT_CHEST_REMOVED", "{\"chestId\":\"chest_7\"}");
        Play.waitFor(() -> PokeventState.activeChests.isEmpty());
    }

    /** F beside an access card collects it; held in hand, the card opens its reader with the use key. */
    @Test
    @Order(6)
    void anAccessCardIsCollectedThenUsedAtItsReader() {
        // The card's id is a number, and the collect message must carry it unquoted as cardId 7.
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"cards\":[{\"id\":7,\"access_id\":\"B2\",\"x\":0,\"y\":0,\"z\":1.5,\"is_collected\":false}]}");
        Play.waitFor(() -> !PokeventState.activeCards.isEmpty());
        String collected = pressFUntil("POKEVENT_COLLECT_CARD");
        assertTrue(collected.contains("\"cardId\":7"), collected);

        // The card leaves the match state and a reader with the same access id, B2, appears in the
        // same spot.
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"cards\":[],\"readers\":[{\"poi_name\":\"lab_door\",\"access_id\":\"B2\",\"x\":0,\"y\":0,\"z\":1.5,\"yaw\":0}]}");
        Play.waitFor(() -> PokeventState.activeCards.isEmpty() && !PokeventState.activeReaders.isEmpty());
        Play.type(":give paper Carte d'accès - B2"); // in the main hand, as the server hands out cards
        // The reader is used with the use key, not F, while the card is in hand.
        String used = pressUntil("POKEVENT_USE_READER", PokeventLootTest::useKey);
        assertTrue(used.contains("\"poi_name\":\"lab_door\",\"access_id\":\"B2\""), used);
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"readers\":[]}");
        // Clearing the inventory keeps the card from reaching the later tests.
        Play.type(":clear");
        Play.waitFor(() -> PokeventState.activeReaders.isEmpty());
    }

    /** F beside a vault opens its keypad; the typed code goes to the server over the socket. */
    @Test
    @Order(7)
    void fOpensTheVaultKeypadAndSendsTheCode() {
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"vaults\":[{\"poi_name\":\"vault_lab\",\"x\":0,\"y\":0,\"z\":1.5,\"yaw\":0,\"rarity\":\"Epic\",\"is_opened\":false}]}");
        Play.waitFor(() -> !PokeventState.activeVaults.isEmpty());
        // Up to ten F presses, stopping as soon as the open screen is the keypad.
        for (int i = 0; i < 10 && !(class_310.method_1551().field_1755 instanceof PokeventVaultKeypadScreen); i++) {
            Play.type(":hold f", ":tick 1", ":release f", ":tick 1");
        }
        assertTrue(Play.screenUntil("vault_lab").contains("[screen] net.velneza.pokevent.PokeventVaultKeypadScreen"));
        // Four digit buttons, then OK, so the code sent must be "1234".
        Play.type(":click 1", ":click 2", ":click 3", ":click 4", ":click OK");
        String sent = Play.requestUntil("POKEVENT_OPEN_VAULT");
        assertTrue(sent.contains("\"poi_name\":\"vault_lab\",\"code\":\"1234\""), sent);
        Play.type(":esc");
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"vaults\":[]}");
        Play.waitFor(() -> PokeventState.activeVaults.isEmpty());
    }

    /** F at a summoning altar with a summoning card on the player asks the server for the summon. */
    @Test
    @Order(8)
    void fSummonsWithASummoningCard() {
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"hotels\":[{\"id\":\"h1\",\"x\":0,\"y\":0,\"z\":1.5,\"poi_name\":\"altar_north\"}]}");
        Play.waitFor(() -> !PokeventState.activeHotels.isEmpty());
        // The rarity is read from the card's name, so "Rare" must come back as cardRarity.
        Play.type(":give paper Carte d'Invocation Rare");
        String sent = pressFUntil("POKEVENT_START_SUMMON");
        assertTrue(sent.contains("\"hotelId\":\"h1\"") && sent.contains("\"cardRarity\":\"Rare\""), sent);
        push("POKEVENT_GAME_STATE", "{" + MATCH + ",\"hotels\":[]}");
        Play.type(":clear");
        Play.waitFor(() -> PokeventState.activeHotels.isEmpty());
    }

    /** The event's Pokédex held on a player in view for 30 ticks (use key down) challenges him to a duel over the socket. */
    @Test
    @Order(9)
    void pokedexScanChallengesAPlayerToADuel() {
        // Duelist stands four blocks ahead on z and the player faces him level at yaw 0. The use
        // key stays held until the duel message is logged, which takes the 30 ticks of scanning.
        Play.type(":give cobblemon:pokedex_red Pokédex Pokévent", ":player Duelist 0 0 4", ":tp 0 0 0", ":look 0 0", ":hold key.mouse.right");
        String sent = Play.requestUntil("POKEVENT_POKEDEX_DUEL");
        Play.type(":release key.mouse.right", ":clear");
        // The expected target is the same offline name-based uuid, written without dashes.
        String duelist = UUID.nameUUIDFromBytes("OfflinePlayer:Duelist".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        assertTrue(sent.contains("\"targetUuid\":\"" + duelist + "\""), sent);
    }
}
