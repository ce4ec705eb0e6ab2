/*
 * Plays through the legacy arenas' in-trial quests. Named banners, blocks and paintings are placed
 * at fixed coordinates kept apart, and each trial starts from its reception banner. startTrial
 * seeds an arena with no quest steps plus an attempt, then enters the trial through its menu.
 * readDialogue clicks through whatever dialogue is open and returns its text. The tests run in
 * Order: Plante, Poison quest, Poison boundary (which starts no trial and relies on Poison's still
 * running), Vol, Sol, then the hooded figure.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import net.velneza.client.gui.LeagueDialogueScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The legacy arenas' in-trial quests: Plante (Ogerpon, rare flowers, labyrinth), Poison (the house's quest, its boundary), and the league's hooded figure. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LegacyTrialQuestsTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedIn() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.screenUntil("OnyxOnboardingScreen"); // the first join's onboarding, set aside
        Play.type(":esc");
    }

    /** Places a white banner named NAME at X 1 Z. */
    private static void banner(int x, int z, String name) {
        // The banner's name is what the trial keys on, for example plante_flower_3 or poison_menu.
        Play.type(":block " + x + " 1 " + z + " white_banner " + name);
    }

    /** Starts the legacy trial of arena_TYPE from its reception banner at X 1 Z. */
    private static void startTrial(String type, String arenaId, int x, int z) {
        // Empty questSteps, so only the legacy quests drive the trial.
        Play.put("/api/arenas/arena_" + type, "{\"arenaId\":\"" + arenaId + "\",\"rawId\":\"arena_" + type + "\",\"name\":\"" + type + " Arena\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true,\"questSteps\":[]}");
        Play.put("/api/structures/" + arenaId + "/attempt/start", "{\"attemptId\":\"att-" + type + "\"}");
        banner(x, z, type + "_menu");
        // Using the reception opens a menu titled with the type as given, for example "plante
        // Arena".
        Play.type(":use " + x + " 1 " + z);
        Play.screenUntil(type + " Arena");
        Play.type(":click Trial (VS Clone)");
        assertTrue(Play.tickUntil("Gym trial started").contains("Gym trial started: " + type + " Arena"));
        Play.type(":tick 2");
    }

    /** Reads the dialogue that opens through to its end (each line shown whole by a click, then passed by another); answers what it drew. */
    private static String readDialogue() {
        // class_310.method_1551() gives the object whose field_1755 this helper reads as the open
        // screen.
        class_310 client = class_310.method_1551();
        Play.type(":tick 2");
        // Kept for comparison: the loop stops as soon as field_1755 holds anything else.
        class_437 dialogue = client.field_1755;
        assertTrue(dialogue instanceof LeagueDialogueScreen, "no dialogue open: " + dialogue);
        String shown = "";
        // Each pass clicks twice. Ten passes cap the reading, so a dialogue that never closes ends
        // the loop instead of hanging.
        for (int i = 0; i < 10 && client.field_1755 == dialogue; i++) {
            shown += Play.type(":click 100 200", ":screen", ":click 100 200");
        }
        return shown;
    }

    /**
     * Uses the block at X 1 Z. If the output contains "used as the game would", the trial did not
     * take the use.
     */
    private static String use(int x, int z) {
        return Play.type(":use " + x + " 1 " + z);
    }

    /** Plante: Ogerpon asks for eight rare flowers, the flowers count only once she asked, then the labyrinth sign and its path end the trial. */
    @Test
    @Order(1)
    void planteTrialFlowersLeadThroughTheLabyrinth() {
        // Eight flower banners run from x 21 to 28 at z 20. At z 22 come Ogerpon (block_10436) at
        // x 20, the labyrinth sign at x 21 and its path block at x 22.
        for (int i = 1; i <= 8; i++) banner(20 + i, 20, "plante_flower_" + i);
        Play.type(":block 20 1 22 block_10436", ":block 21 1 22 oak_sign sol_pannel_epr", ":block 22 1 22 block_10494");
        startTrial("plante", "a1111111-1111-1111-1111-111111111111", 20, 20);

        assertTrue(use(21, 20).contains("used as the game would"), "a flower before Ogerpon asked is not counted");
        use(20, 22);
        assertTrue(readDialogue().contains("My master sent me to find rare flowers."), "Ogerpon's request");
        // Only seven flowers, leaving the eighth at x 28 for after the count check.
        for (int i = 1; i <= 7; i++) {
            use(20 + i, 20);
            String found = readDialogue();
            // Flower 1 is the Camellia; the others are only read through.
            if (i == 1) assertTrue(found.contains("You found a Rare Flower: Camellia"), found);
        }
        assertTrue(use(21, 20).contains("used as the game would"), "a flower found twice is not counted again");
        use(20, 22);
        // 7/8 counts the seven flowers found; the repeated use at x 21 is not counted.
        assertTrue(readDialogue().contains("I'm still missing flowers (7/8)."));
        assertTrue(use(21, 22).contains("used as the game would"), "the labyrinth sign waits for the eight flowers");
        use(28, 20);
        assertTrue(readDialogue().contains("White Tulip"));
        use(20, 22);
        assertTrue(readDialogue().contains("Thank you for the flowers!"));
        use(21, 22);
        assertTrue(readDialogue().contains("Welcome to the Vegetal Labyrinth."));
        assertTrue(use(22, 22).contains("[title] §6§lTrial Complete"));
    }

    /** Poison: the house's quest moves on with the quest items found and the door, book and skull of each step; the door waits for Mia's cassette. */
    @Test
    @Order(2)
    void poisonTrialQuestItemsAndHouseObjectsTellTheStory() {
        // The door, bookshelf and block_10481 at x 31 to 33 on z 24 are the house's door, bookcase
        // and skull.
        Play.type(":block 31 1 24 templates:door", ":block 32 1 24 chiseled_bookshelf", ":block 33 1 24 block_10481");
        startTrial("poison", "a2222222-2222-2222-2222-222222222222", 30, 24);

        use(31, 24);
        assertTrue(readDialogue().contains("I must first not forget Mia's cassette."));
        // The mod takes this use even though the quest is not at the bookcase's step yet.
        assertFalse(use(32, 24).contains("used as the game would"), "the bookcase stays shut off its step");
        // Receiving an item under the quest item's name advances the quest and opens a dialogue.
        Play.type(":give minecraft:music_disc_11 Mia's Cassette");
        assertTrue(readDialogue().contains("*You have Recovered Mia's Cassette*"));
        use(31, 24);
        assertTrue(readDialogue().contains("This door seems to lead to the rest of the house."));
        Play.type(":give minecraft:rotten_flesh Human Flesh");
        assertTrue(readDialogue().contains("It's... no. No, it's not possible."));
        Play.type(":give cobblemon:twisted_spoon Dirty Spoon");
        assertTrue(readDialogue().contains("*You find a Twisted Spoon"));
        assertTrue(Play.screenUntil("AH what was that").contains("AH what was that"), "the knock is followed by Ethan's fright");
        // The fright's dialogue is read through and discarded.
        readDialogue();
        Play.type(":tp 0 -5 0", ":tick 2"); // five blocks down from where the spoon was found
        Play.type(":give minecraft:wither_rose Poisonous Rose");
        assertTrue(readDialogue().contains("A rose. Fresh."));
        Play.type(":give minecraft:book Clue");
        assertTrue(readDialogue().contains("You find a small piece of paper"));
        // The bookcase tells its line now that the clue has been found.
        use(32, 24);
        assertTrue(readDialogue().contains("There's a book on mold."));
        Play.type(":give minecraft:warped_fungus Mold");
        assertTrue(readDialogue().contains("It's mold."));
        use(33, 24);
        assertTrue(readDialogue().contains("The skull seems to be looking at something."));
        Play.type(":give minecraft:lantern Mother's Lantern");
        assertTrue(readDialogue().contains("There it is. The lantern."));
    }

    /** Poison: outside both allowed zones Ethan warns once (not again within ten seconds); back at the house nothing more is said. */
    @Test
    @Order(3)
    void poisonTrialBoundaryWarnsOutsideTheHouse() {
        // This position lies outside both allowed zones.
        Play.type(":tp 27 -5 69");
        assertTrue(readDialogue().contains("I should go back to the house."));
        // Five ticks stay well within the ten seconds, so a second warning must not open.
        Play.type(":tick 5");
        // A null field_1755 means no screen is open.
        assertTrue(class_310.method_1551().field_1755 == null, "no second warning within ten seconds");
        // Back at the house; nothing may be said.
        Play.type(":tp 27 -5 9", ":tick 5");
        assertTrue(class_310.method_1551().field_1755 == null);
    }

    /** Sol: the engravings, Teddiursa, the enigma panel and its slate, the footprint, the glyph fragments and the lectern's puzzle named by its Pokémon. */
    @Test
    @Order(5)
    void solTrialEnigmaSlateAndGlyphPuzzle() {
        // Teddiursa's and the footprint's blocks and the lectern run from x 51 to 53, and the
        // glyph signs 1 to 5 from x 54 to 58, all at z 30.
        Play.type(":block 51 1 30 block_46282", ":block 52 1 30 block_10494", ":block 53 1 30 lectern");
        for (int i = 1; i <= 5; i++) Play.type(":block " + (53 + i) + " 1 30 oak_sign sol_glyph_" + i);
        Play.type(":painting skeleton 50 1 34", ":painting creebet 53 1 34");
        startTrial("sol", "a3333333-3333-3333-3333-333333333333", 50, 30);
        // Standing here puts both paintings on z 34 within reach.
        Play.type(":tp 51.5 1 33");

        painting("creebet");
        // The creebet painting's panel shows nothing before Teddiursa has been used.
        assertTrue(Play.type(":tick 2", ":screen").contains("[screen] none"), "the panel waits for Teddiursa");
        painting("skeleton");
        assertTrue(readDialogue().contains("The Ground Arena requires three trials."));
        use(51, 30);
        assertTrue(readDialogue().contains("A mysterious energy draws me here."));
        painting("creebet");
        assertTrue(readDialogue().contains("A panel with strange symbols."));
        // The panel's screen follows its dialogue, and closing it leads to the slate handover.
        Play.screenUntil("Close ✕");
        Play.type(":click Close ✕");
        assertTrue(readDialogue().contains("Press [K] to open it!"), "Teddiursa hands over the slate");
        assertTrue(Play.type(":key open_phone", ":tick 1", ":screen").contains("My Notes"), "the phone key opens the slate");
        // The same key closes the slate again.
        Play.type(":key open_phone", ":tick 1");

        use(52, 30);
        use(51, 30);
        // The footprint line comes from 51 30 once 52 30 has been used.
        assertTrue(readDialogue().contains("Wow! Did you see that huge footprint?"));
        for (int i = 1; i <= 5; i++) {
            use(53 + i, 30);
            String found = readDialogue();
            // Sign 4 holds EARTH, and the count reaches 4/5 on it.
            if (i == 4) assertTrue(found.contains("You found a fragment: Piece of EARTH") && found.contains("Collected: 4/5"), found);
        }
        // Using sign 1 again rereads its fragment, CAR, instead of counting it again.
        use(54, 30);
        assertTrue(readDialogue().contains("You reread the fragment: Piece of CAR"));
        use(53, 30);
        Play.screenUntil("Click a glyph piece to pick it up.");
        // Slot y steps by 32 from 60: 60, 92, 124, 156, 188.
        for (int i = 0; i < 5; i++) Play.type(":click 37 57", ":click 319 " + (60 + 32 * i)); // the lowest loose piece into the next slot
        assertTrue(Play.type(":screen").contains("Type the Pokémon's name below:"));
        // The tap at 280 190 focuses the name field before typing.
        Play.type(":click 280 190", ":type garchomp", ":click Validate");
        assertTrue(Play.type(":screen").contains("Trial Complete!"));
        // The puzzle closes on its own after the completion.
        assertTrue(Play.screenUntil("[screen] none").contains("[screen] none"), "the solved puzzle closes itself");
    }

    /** Vol: Hawlucha greets the trial and names its task; Goomy's lectern tells of the hot water. */
    @Test
    @Order(4)
    void volTrialCharactersSpeak() {
        // Hawlucha is block_46283 at 61 34 and Goomy's lectern stands at 62 34.
        Play.type(":block 61 1 34 block_46283", ":block 62 1 34 lectern");
        startTrial("vol", "a4444444-4444-4444-4444-444444444444", 60, 34);
        use(61, 34);
        assertTrue(readDialogue().contains("Activate the 5 buttons!"));
        use(62, 34);
        assertTrue(readDialogue().contains("I love Hot Water so much !"));
    }

    /** Right-clicks the painting of that variant (skeleton at 50 1 34, creebet at 53 1 34), aimed at. */
    private static void painting(String variant) {
        // Aims at the painting's x and z plus 0.5, one block above its y of 1.
        Play.type(":aim " + (variant.equals("skeleton") ? 50.5 : 53.5) + " 2 34.5", ":rightclick");
    }

    /** The banner l_png_myst: the hooded figure's words, then the Council of Four with the backend's members. */
    @Test
    @Order(6)
    void hoodedFigureBannerLeadsToTheCouncil() {
        // One council member is seeded; the council screen lists that member once the figure's
        // dialogue ends.
        Play.put("/api/portal/public/onyx-data", "{\"conseil4Members\":[{\"id\":1,\"display_name\":\"Lance\",\"status\":\"available\"}],\"sessions\":[]}");
        banner(40, 28, "l_png_myst");
        use(40, 28);
        assertTrue(readDialogue().contains("Beyond this hall waits the Council of Four."));
        assertTrue(Play.screenUntil("Lance").contains("Lance"), "the council lists the backend's member");
    }
}
