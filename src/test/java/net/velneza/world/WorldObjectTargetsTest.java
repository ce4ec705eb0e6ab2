/*
 * Covers every interaction and object type a player can right-click. object builds each JSON row
 * and records its name in OBJECTS, whose index fixes the x position; seed serves every row in one
 * zone answer, together with the answers their screens need; click teleports in front of an object
 * by that index and right-clicks it, and opens then waits for the expected screen text. Because
 * positions come from the static list, seed clears it first and every row must be built there, in
 * that order.
 */
package net.velneza.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every kind of world object a player right-clicks, each 20 blocks from the last along x; the player steps in front
 * of one and right-clicks it (`:rightclick`).
 */
class WorldObjectTargetsTest {
    /**
     * Names in creation order; index times 20 is each object's x, used by object when building and
     * by click when aiming.
     */
    static final List<String> OBJECTS = new ArrayList<>();

    /** An object of the type with the name, the interaction and its target (null for none). */
    static String object(String name, String type, String interaction, String target) {
        // x comes from the count before adding, so the first object sits at 0, the second at 20
        // and the fifth at 80.
        int x = 20 * OBJECTS.size();
        OBJECTS.add(name);
        // Billboards get a billboard_ prefix in object_id while id stays the bare name; the
        // community board answers below use that bare name.
        return "{\"id\":\"" + name + "\",\"object_id\":\"" + (type.equals("billboard") ? "billboard_" + name : name) + "\",\"name\":\"" + name
                + "\",\"type\":\"" + type + "\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":" + x
                + ",\"y\":1,\"z\":2,\"scale\":2,\"width\":2,\"height\":2.5,\"player_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\""
                + (interaction == null ? "" : ",\"interaction_type\":\"" + interaction + "\"")
                + (target == null ? "" : ",\"interaction_target\":\"" + target + "\"") + "}";
    }

    @BeforeAll
    static void seed() {
        // Clearing first makes positions start at x 0 even if the list already holds names.
        OBJECTS.clear();
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/world_objects/zone", "[" + String.join(",",
                object("community_job", "billboard", null, null),
                object("community_general", "billboard", null, null),
                object("gavel", "head", "auction", "h1"),
                object("sign", "head", "dialogue", "welcome"),
                object("leaderboard_pvp", "head", "leaderboard", null),
                object("spawner", "head", "command", "/spawn"),
                object("stall", "head", "shop", "general"),
                object("banner", "head", "community_public", "c2"),
                object("stand", "head", "community_market", "private:c1"),
                object("desk", "head", "arena_receptionist", "a1"),
                object("quests", "head", "menu", "community_quests"),
                object("os", "head", "menu", "poketeach"),
                object("bag", "head", "menu", "backpack"),
                object("other", "head", "menu", "Casino"),
                object("onyx_speaker", "head", null, null),
                object("pc", "structure_document_pc", null, null),
                object("bracket", "tournament_board", "community_event", "e1")) + "]");
        Play.put("/api/community/boards/community_job", "{\"id\":\"community_job\",\"supports_posts\":true,\"can_post\":true,\"kind\":\"job\","
                + "\"community_name\":\"North Alliance\",\"community_tag\":\"NA\"}");
        Play.put("/api/community/boards/community_job/posts", "{\"annonces\":[{\"id\":\"p1\",\"title\":\"Hiring miners\",\"content\":\"Ask Bob\"}],\"total\":1}");
        Play.put("/api/community/boards/community_general", "{\"id\":\"community_general\",\"supports_posts\":false,\"community_name\":\"North Alliance\"}");
        Play.put("/api/auctions/houses/h1", "{\"success\":true,\"snapshot\":{\"house_id\":\"h1\",\"display_name_en\":\"Grand Hall\",\"enabled\":true}}");
        Play.put("/api/dialogues/welcome", "{\"id\":\"welcome\",\"nodes\":[{\"id\":\"start\",\"character_name\":\"Sign\",\"dialogue_lines_en\":[\"Read me\"]}]}");
        Play.put("/api/npcs/zone", "[]");
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"my_role\":\"member\"}]");
        // Waits for the zone request so that every object is placed before any test clicks.
        Play.requestUntil("GET /api/world_objects/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Steps in front of the named object and right-clicks it; answers what was printed and shown afterwards. */
    static String click(String name) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // Presses escape up to five times while class_310.method_1551().field_1755 is not null;
        // the cap ends the loop even if it stays set.
        for (int i = 0; i < 5 && class_310.method_1551().field_1755 != null; i++) Play.type(":esc"); // a screen may go back to the one it came from
        // The x of 20 times the index plus 0.5 puts the player mid-block in the object's column,
        // and look 0 0 faces the object at z 2.
        String printed = Play.type(":tp " + (20 * OBJECTS.indexOf(name) + 0.5) + " 0 0", ":look 0 0", ":tick 2", ":rightclick");
        assertTrue(!printed.contains("[game]"), name); // no screen kept the click, and the game didn't use it itself
        // The click output and the screen after three ticks are joined, so callers can match
        // either one.
        return printed + Play.type(":tick 3", ":screen");
    }

    static String opens(String name, String screen) throws InterruptedException {
        String shown = click(name);
        // Some screens show their data only after it is fetched, so screenUntil waits when the
        // first look missed the text.
        if (!shown.contains(screen))
            shown = Play.screenUntil(screen);
        assertTrue(shown.contains(screen), name + " -> " + shown);
        return shown;
    }

    /** A community's job board lists its posts; its general board is a display board. */
    @Test
    void communityBoards() throws InterruptedException {
        // The job board lists its post, while the general board, with supports_posts false, opens
        // a display board.
        opens("community_job", "Hiring miners");
        opens("community_general", "CommunityDisplayBoardScreen");
    }

    @Test
    void interactionTypes() throws InterruptedException {
        opens("gavel", "Grand Hall");
        opens("sign", "Read me");
        opens("leaderboard_pvp", "LeaderboardScreen");
        // A command object sends its target to the server instead of opening a screen.
        assertTrue(click("spawner").contains("[to server] /spawn"));
        opens("stall", "ShopScreen");
        opens("banner", "CommunityHubScreen");
        opens("stand", "CommunityMarketScreen");
        opens("desk", "ArenaReceptionistScreen");
    }

    @Test
    void menuTargets() throws InterruptedException {
        opens("quests", "CommunityQuestScreen");
        opens("os", "OnyxOsScreen");
        opens("bag", "PokemonBackpackScreen");
        // Casino is not one of the menu targets handled above, so it is passed to the server as
        // /menu open.
        assertTrue(click("other").contains("[to server] /menu open Casino"));
    }

    /** A speaker connects the phone's music app; a structure's PC only answers during its trial; a tournament board opens its event's bracket. */
    @Test
    void objectTypes() throws InterruptedException {
        String speaker = opens("onyx_speaker", "ModernLeaguePhoneScreen");
        // Either language of the connection message is accepted.
        assertTrue(speaker.contains("Speaker connected") || speaker.contains("Enceinte connectée"), speaker);
        // With no trial running, the PC answers only with its refusal text.
        assertTrue(click("pc").contains("uniquement pendant son épreuve"));
        opens("bracket", "LeagueTournamentScreen");
    }
}
