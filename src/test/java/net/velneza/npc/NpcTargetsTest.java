/*
 * Checks every NPC interaction type and menu target that a right-click can trigger. npc() builds
 * each NPC's JSON and appends its name to NPCS, so its list index fixes its x at 20 times the
 * index, with every NPC at z 2. click() closes screens, teleports to that x at z 0, faces yaw 0
 * and right-clicks, so the NPC two blocks ahead takes the click. Tests that change backend answers
 * put seed's answers back, since the others rely on them.
 */
package net.velneza.npc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every kind of NPC a player right-clicks, each standing 20 blocks from the last along x; the player steps in front
 * of one and right-clicks it (`:rightclick`).
 */
class NpcTargetsTest {
    /**
     * Order matters: a name's index here is its position along x.
     */
    static final List<String> NPCS = new ArrayList<>();

    static String npc(String name, String type, String target) {
        // library has index 0 and x 0, receptionist 20, and porter (index 28) 560.
        int x = 20 * NPCS.size();
        NPCS.add(name);
        // interaction_target is left out when target is null.
        return "{\"id\":\"" + name + "\",\"name\":\"" + name + "\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":" + x
                + ",\"y\":0,\"z\":2,\"interaction_type\":\"" + type + "\"" + (target == null ? "" : ",\"interaction_target\":\"" + target + "\"") + "}";
    }

    @BeforeAll
    static void seed() {
        NPCS.clear();
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Arguments are evaluated left to right, so each NPC's index matches its place in this
        // list.
        Play.put("/api/npcs/zone", "[" + String.join(",",
                npc("library", "warp_library", null),
                npc("receptionist", "arena_receptionist", "a1"),
                npc("merchant", "wild_merchant", "m1"),
                npc("spawner", "command", "/spawn"),
                npc("quester", "finish_quest", "q1"),
                npc("lb_pvp_top1", "none", null),
                npc("ranks", "menu", "rank_progression"),
                npc("crypto", "menu", "pokecrypto"),
                npc("banker", "menu", "pokecrypto_banker"),
                npc("daw", "menu", "cheezy"),
                npc("phone", "menu", "phone"),
                npc("teams", "menu", "teams"),
                npc("council", "menu", "council"),
                npc("kart", "menu", "pokekart"),
                npc("music", "menu", "music"),
                npc("bag", "menu", "backpack"),
                npc("dressing", "menu", "dressing"),
                npc("shopper", "menu", "shop_general"),
                npc("other", "menu", "Casino"),
                npc("relay", "menu", "event_relay"),
                npc("rep", "menu", "community_npc_hub"),
                npc("quests", "menu", "community_quests"),
                npc("founder", "menu", "community_create"),
                npc("step", "arena_step", "s1"),
                npc("guide", "dialogue", "tour"),
                npc("lost", "dialogue", "nowhere"),
                npc("gate", "warp", "Spawn now"),
                npc("rules", "command", "/pokevent rules"),
                npc("porter", "dialogue", "gatehouse")) + "]");
        // The start node runs SET_VAR and START_QUEST, and its only choice leads to "bye", whose
        // action warps to Spawn; "player|visited|1" is posted as scope, key and value.
        Play.put("/api/dialogues/tour", "{\"id\":\"tour\",\"nodes\":[{\"id\":\"start\",\"character_name\":\"Guide\",\"dialogue_lines_en\":[\"Ready?\"],"
                + "\"actions\":[{\"type\":\"SET_VAR\",\"value\":\"player|visited|1\"},{\"type\":\"START_QUEST\",\"value\":\"q7\"}],"
                + "\"choices\":[{\"id\":\"go\",\"text_en\":\"Take me there\",\"next_node_id\":\"bye\"}]},"
                + "{\"id\":\"bye\",\"dialogue_lines_en\":[\"Off you go\"],\"actions\":[{\"type\":\"TP_WARP\",\"value\":\"Spawn\"}]}]}");
        // The dialogue opens on an action node whose default next node is "hall".
        Play.put("/api/dialogues/gatehouse", "{\"id\":\"gatehouse\",\"nodes\":[{\"id\":\"start\",\"node_type\":\"action\","
                + "\"actions\":[{\"type\":\"SET_VAR\",\"value\":\"player|rang|1\"}],\"default_next_node_id\":\"hall\"},"
                + "{\"id\":\"hall\",\"character_name\":\"Porter\",\"dialogue_lines_en\":[\"Come in\"]}]}");
        // Membership in c1 with the evenementiel domain at level 3 lets the relay open.
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"my_role\":\"owner\",\"level\":3}]");
        Play.put("/api/community/communities/c1/expertise", "[{\"domain\":\"evenementiel\",\"level\":3}]");
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Steps in front of the named NPC and right-clicks it; answers what was printed and shown afterwards. */
    static String click(String name) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // Up to five escapes, since closing one screen may reopen its parent.
        for (int i = 0; i < 5 && class_310.method_1551().field_1755 != null; i++) Play.type(":esc"); // a screen may go back to the one it came from
        // Pitch 0 at yaw 0 looks along +z, at the NPC standing at z 2.
        String printed = Play.type(":tp " + (20 * NPCS.indexOf(name)) + " 0 0", ":look 0 0", ":tick 2", ":rightclick");
        assertTrue(!printed.contains("[game]"), name); // no screen kept the click, and the game didn't use it itself
        // Three ticks let a screen open before its contents are appended.
        return printed + Play.type(":tick 3", ":screen");
    }

    /** Clicks the named NPC, then ticks until what was printed holds the text; answers that. */
    static String clickSaid(String name, String text) throws InterruptedException {
        String printed = click(name);
        // Waits only if the text had not yet been printed by the click.
        return printed.contains(text) ? printed : Play.tickUntil(text);
    }

    static void opens(String name, String screen) throws InterruptedException {
        String shown = click(name);
        // Some screens open only after a backend answer, so the helper waits for them.
        if (!shown.contains(screen))
            shown = Play.screenUntil(screen);
        assertTrue(shown.contains(screen), name + " -> " + shown);
    }

    @Test
    void interactionTypes() throws InterruptedException {
        opens("library", "WarpLibraryScreen");
        opens("receptionist", "ArenaReceptionistScreen");
        opens("merchant", "WildMerchantScreen");
        opens("lb_pvp_top1", "LeaderboardScreen");
        // A command target is sent to the server as typed.
        assertTrue(click("spawner").contains("[to server] /spawn"));
        String rules = click("rules"); // one of the mod's own client commands runs on the client
        assertTrue(rules.contains("ALLOWED") && !rules.contains("[to server] /pokevent"), rules);
        click("quester");
        assertTrue(Play.requestUntil("/quest/q1/finish").startsWith("HTTP POST /api/progression/"));
        // An arena step refuses outside its Structure and prints this line.
        assertTrue(click("step").contains("actif uniquement pendant sa Structure"));
    }

    /** A dialogue runs its node's actions on the backend, then the chosen answer leads to a warp. */
    @Test
    void dialogueActionsAndChoices() throws InterruptedException {
        click("guide");
        assertTrue(Play.screenUntil("Take me there").contains("[text] Ready?"));
        // SET_VAR's "player|visited|1" is split into scope, var_key and var_value.
        assertTrue(Play.requestUntil("/api/dialogue-vars/set").contains("\"scope\":\"player\",\"var_key\":\"visited\",\"var_value\":\"1\""));
        assertTrue(Play.requestUntil("/quest/q7/start").startsWith("HTTP POST"));
        Play.type(":press enter"); // takes the selected answer
        assertTrue(Play.tickUntil("/warp Spawn").contains("[to server] /warp Spawn"));
    }

    /** A dialogue that opens on an action node runs its action once, then goes on to the node it leads to. */
    @Test
    void dialogueOpeningOnAnActionNode() throws InterruptedException {
        click("porter");
        assertTrue(Play.screenUntil("[text] Come in").contains("[text] Porter"));
        assertTrue(Play.requestUntil("\"var_key\":\"rang\"").contains("\"var_value\":\"1\""));
        // Exactly one request holds "rang", so the action node ran once.
        assertTrue(Play.requests("\"var_key\":\"rang\"").split("\n").length == 1, Play.requests("/api/dialogue-vars/set"));
    }

    @Test
    void menuTargets() throws InterruptedException {
        opens("ranks", "RankProgressionScreen");
        opens("crypto", "PokeCryptoScreen");
        opens("banker", "PokeCryptoBankerScreen");
        opens("daw", "OnyxOsScreen");
        opens("phone", "ModernLeaguePhoneScreen");
        opens("teams", "PortalDungeonNpcScreen");
        opens("council", "LeagueCouncilScreen");
        opens("kart", "PokeKartMenuScreen");
        opens("music", "ModernLeaguePhoneScreen");
        opens("bag", "PokemonBackpackScreen");
        opens("dressing", "DressingScreen");
        opens("shopper", "ShopScreen");
        // "Casino" is not one of the client's own menus, so it is sent to the server as "/menu
        // open Casino".
        assertTrue(click("other").contains("[to server] /menu open Casino"));
    }

    @Test
    void communityMenus() throws InterruptedException {
        opens("rep", "CommunityNpcMenuScreen");
        opens("quests", "CommunityQuestScreen");
        opens("founder", "CreateCommunityScreen");
        opens("relay", "CommunityEventRelayScreen");
    }

    /** The relay needs a community whose Événementiel technology reaches level 3; quests without a community fall back to the hub. */
    @Test
    void communityMenusRefusedOrFallingBack() throws InterruptedException {
        // Level 2 falls short of the level 3 the relay needs.
        Play.put("/api/community/communities/c1/expertise", "[{\"domain\":\"evenementiel\",\"level\":2}]");
        assertTrue(clickSaid("relay", "niveau 3").contains("§c[Relais] Votre communauté doit avoir débloqué le niveau 3 de la technologie Événementiel."));
        // With no community at all, the relay refuses, and community quests fall back to the hub.
        Play.put("/api/community/communities/mine", "[]");
        assertTrue(clickSaid("relay", "membre").contains("§c[Relais] Vous devez être membre d'une communauté pour utiliser ce PNJ."));
        click("quests");
        String fallback = Play.screenUntil("CommunityHubScreen");
        assertTrue(fallback.contains("CommunityHubScreen") && !fallback.contains("CommunityQuestScreen"), fallback);
        // Puts seed's community answers back for tests that run later.
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"my_role\":\"owner\",\"level\":3}]");
        Play.put("/api/community/communities/c1/expertise", "[{\"domain\":\"evenementiel\",\"level\":3}]");
    }

    /** A dialogue the backend does not hold is reported; a warp target that is not a plain name is not sent. */
    @Test
    void missingDialogueAndUnsafeWarp() throws InterruptedException {
        assertTrue(clickSaid("lost", "Impossible de charger").contains("§c[VelneZa] Impossible de charger le dialogue"));
        // "Spawn now" contains a space, so no warp is sent.
        assertTrue(!click("gate").contains("[to server]"));
    }
}
