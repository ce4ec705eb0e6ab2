/*
 * Drives one signed-in client through what world drawing and the held item set off, in a fixed
 * order: the tracked quest's go-to step, the go-to step of a structure attempt, the Entity Look
 * freecam and export, and the goat horn hook. @BeforeAll stubs a tracked quest, one structure zone
 * with its world object and an admin session, then dismisses the onboarding and waits for
 * progression to load. The tests share the client and its position, so each one moves the player
 * with :tp. The Entity Look and horn tests reach the tool and the hook directly, through click
 * coordinates and reflection that must match the tool's layout and the hook's signature.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.object.builder.v1.client.model.FabricModelPredicateProviderRegistry;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_6395;
import net.minecraft.class_243;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import net.velneza.client.phone.QuestManager;
import net.velneza.mixin.GoatHornSoundMixin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** What the world's drawing and the held item start: the go-to markers of the tracked quest and of a structure's attempt, Entity Look, the Insect arena's audio horns. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldMarkersTest {
    /**
     * The player id that the progression and admin-session paths are built from.
     */
    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";
    /**
     * The structure's arena id, shared by the arena list, the attempt, the step completion and the
     * world object.
     */
    private static final String RUINS = "a6666666-6666-6666-6666-666666666666";
    /**
     * The id of the attempt's go-to step, whose completion test 2 expects.
     */
    private static final String STEP = "76666666-6666-6666-6666-666666666666";

    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedIn() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Quest q7 is tracked; its step 0 is a go-to circle at x 30, z 30 with radius 5, which
        // test 1 walks into.
        Play.put("/api/progression/" + ME, "{\"global\":{\"level\":3},\"tracked_quest_id\":\"q7\",\"quests\":[{\"id\":\"q7\",\"name_en\":\"Visit the lighthouse\","
                + "\"quest_type\":\"main\",\"goal\":2,\"progress\":0,\"steps\":[{\"step_index\":0,\"name\":\"Reach the lighthouse\",\"goal\":1,"
                + "\"x\":30.0,\"y\":0.0,\"z\":30.0,\"radius\":5.0,\"go_to_location\":true,\"circle_on\":true},{\"step_index\":1,\"name\":\"Talk\",\"goal\":1}]}]}");
        Play.put("/api/progression/" + ME + "/quest/q7/step/0/progress", "{\"success\":true}");
        // The zone spans x 40 to 70, y 0 to 2 and z -2 to 2; test 2 enters it at x 42.
        String zone = "{\"dimension\":\"minecraft:overworld\",\"x1\":40,\"y1\":0,\"z1\":-2,\"x2\":70,\"y2\":2,\"z2\":2}";
        Play.put("/api/arenas", "[{\"arenaId\":\"" + RUINS + "\",\"name\":\"Ruines\",\"structure_kind\":\"STRUCTURE\",\"activationType\":\"ZONE\","
                + "\"published\":true,\"active\":true,\"zone\":" + zone + "}]");
        // Attempt att9 carries a GO_TO step aimed at world object beacon, followed by a dialogue
        // step.
        Play.put("/api/structures/" + RUINS + "/attempt/start", "{\"attemptId\":\"att9\",\"definition\":{\"arenaId\":\"" + RUINS + "\",\"name\":\"Ruines\","
                + "\"structure_kind\":\"STRUCTURE\",\"published\":true,\"active\":true,\"zone\":" + zone + ",\"questSteps\":[{\"stepId\":\"" + STEP + "\","
                + "\"type\":\"GO_TO\",\"label\":\"Reach the beacon\",\"targetWoId\":\"beacon\"},{\"stepId\":\"77777777-7777-7777-7777-777777777777\","
                + "\"type\":\"DIALOGUE\",\"label\":\"Talk to the sage\"}]}}");
        Play.put("/api/structures/" + RUINS + "/attempt/att9/steps/" + STEP + "/complete", "{}");
        Play.put("/api/structures/" + RUINS + "/attempt/att9/result", "{}");
        // The beacon stands at 68, 1, 0 inside the zone, so x 67 is one block from it.
        Play.put("/api/world_objects/zone", "[{\"id\":\"beacon\",\"object_id\":\"beacon\",\"name\":\"beacon\",\"type\":\"head\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":68,\"y\":1,\"z\":0,\"structure_id\":\"" + RUINS + "\"}]");
        // globalAdmin is what lets Entity Look open in test 3.
        Play.put("/api/pokevent/admin/check-session/" + ME, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.screenUntil("OnyxOnboardingScreen"); // the first join's onboarding, set aside
        Play.type(":esc");
        // Waits for the progression load, so the tracked quest is on its way before the first
        // test.
        Play.requestUntil("GET /api/progression/" + ME + "?lang=en -> 200");
    }

    /** The tracked quest's go-to step advances on the backend once the player stands inside its radius as the world is drawn, not before. */
    @Test
    @Order(1)
    void goToStepAdvancesInsideItsRadius() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000; // the backend's answer is applied on a later tick
        // Up to 10 s of 20 ms sleeps and single ticks, until QuestManager holds a tracked quest.
        while (QuestManager.getTrackedQuest() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Play.type(":tick 1");
        }
        // Drawing the world at the starting spot, outside the radius, must post nothing.
        Play.type(":world", ":tick 20");
        assertTrue(Play.requests("POST /api/progression/" + ME + "/quest/q7").isEmpty(), "outside the radius, nothing advances");
        // 31, 0, 30 is one block from the step's centre, well inside radius 5, and drawing the
        // world there posts the progress.
        Play.type(":tp 31 0 30", ":world");
        String sent = Play.requestUntil("POST /api/progression/" + ME + "/quest/q7/step/0/progress");
        assertTrue(sent.contains("\"increment\":1"), sent);
        // Drawing again right after must not post a second progress.
        Play.type(":world", ":tick 5");
        assertEquals(1, Play.requests("POST /api/progression/" + ME + "/quest/q7").lines().count(), "at most one attempt in 4 s");
    }

    /** In a structure's attempt, its go-to step is completed once the player stands inside the radius around its world object. */
    @Test
    @Order(2)
    void structureGoToStepCompletesAtItsWorldObject() throws InterruptedException {
        // Waits until the client has fetched the zone's world objects.
        Play.requestUntil("GET /api/world_objects/zone");
        // x 42 lies inside the zone's 40 to 70, so the attempt starts.
        Play.type(":tp 42 0 0");
        assertTrue(Play.tickUntil("Structure started").contains("Structure started: Ruines"));
        // x 67 is one block from the beacon at 68.
        Play.type(":tp 67 0 0");
        String drawn = "";
        long end = System.currentTimeMillis() + 6_000; // the first go-to step advanced less than 4 s ago
        // Draws the world every 50 ms until a [Structure] line shows or 6 s pass.
        while (!drawn.contains("[Structure]") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            drawn = Play.type(":world", ":tick 1");
        }
        assertTrue(drawn.contains("[Structure] Step completed: Reach the beacon"), drawn);
        assertFalse(Play.requestUntil("POST /api/structures/" + RUINS + "/attempt/att9/steps/" + STEP + "/complete").isEmpty());
        // Back to the origin, outside the zone, for the later tests.
        Play.type(":tp 0 0 0", ":tick 5");
    }

    /** Opens the Swiss tool (dev-probe key), its Entity Look tab, then clicks the tab's button of that index (0 Freecam … 4 Export); answers what was printed. */
    private static String entityLookButton(int index) {
        // The same layout sums as the Swiss tool's: with tool.field_22789 800, guiWidth is 760 and
        // tabWidth 96, so the fourth tab is clicked at guiX + 20 + 101 * 3 + 5 = guiX + 328.
        Play.type(":key dev_probe", ":tick 1");
        class_437 tool = class_310.method_1551().field_1755;
        int guiWidth = Math.min(760, tool.field_22789 - 12);
        int guiX = (tool.field_22789 - guiWidth) / 2;
        int guiY = (tool.field_22790 - Math.min(470, tool.field_22790 - 12)) / 2;
        int tabWidth = Math.max(44, ((guiWidth >= 610 ? Math.min(400, guiWidth - 210) : guiWidth - 40) - 15) / 4);
        String shown = Play.type(":click " + (guiX + 20 + (tabWidth + 5) * 3 + 5) + " " + (guiY + 15), ":screen");
        // Five buttons share the row: (760 - 64) / 5 = 139, so button 4 sits at guiX + 25 + 145 *
        // 4 = guiX + 605.
        int buttonWidth = Math.max(40, (guiWidth - 40 - 24) / 5);
        return shown + Play.type(":click " + (guiX + 25 + (buttonWidth + 6) * index) + " " + (guiY + 70));
    }

    /** A global administrator's Entity Look lists the entities the client holds; its freecam shows the counters on the HUD, re-sends the
     *  anchor every 20 ticks, takes a server move as the new anchor and puts the player back there; its export writes what it observed. */
    @Test
    @Order(3)
    void entityLookFreecamCountsTheEntitiesAndRestoresThePlayer() throws Exception {
        class_310 mc = class_310.method_1551();
        Play.requestUntil("check-session/" + ME + " -> 200");
        Play.type(":tp 2 0 2");
        // An item entity at 12, 0, 12 joins the player, so the freecam counts 2.
        mc.field_1687.standinAddEntity(new class_1542(mc.field_1687, 12, 0, 12, new class_1799(class_1802.field_8695)));
        String tab = entityLookButton(0);
        assertTrue(tab.contains("§b§lENTITY LOOK") && tab.contains("§fDropped items") && tab.contains("§fPlayers") && tab.contains("§7minecraft:item"), tab);
        assertTrue(tab.contains("[to server] packet class_2830") && tab.contains("Entity Look freecam enabled."), tab); // the anchor goes to the server
        mc.execute(() -> mc.field_1724.method_5814(40, 20, 40)); // flying about in freecam, within a tick
        String hud = Play.type(":esc", ":tick 20", ":world", ":hud");
        assertTrue(hud.contains("§b§lENTITY LOOK §f· FREECAM") && hud.contains("§e2 §fobserved"), hud);
        assertTrue(hud.contains("[to server] packet class_2829"), hud); // the anchor, not the free camera, is re-sent every 20 ticks
        Play.type(":tp 7 0 7", ":tick 1"); // between two ticks: the server moved the player
        assertEquals(new class_243(40, 20, 40), mc.field_1724.method_19538()); // the free camera stays where it was
        // Disabling puts the player at the last server position, not at the free camera's spot or
        // the first anchor at 2, 0, 2.
        assertTrue(entityLookButton(0).contains("Entity Look freecam disabled; position restored."));
        assertEquals(new class_243(7, 0, 7), mc.field_1724.method_19538()); // back at the server's new position
        // Button 4 writes the snapshot, and its path arrives in the chat line.
        entityLookButton(4);
        String exported = Play.tickUntil("Entity snapshot exported");
        // "exported: §7" is 12 characters, with § counting as one, so the path starts right after
        // it and ends at the line break.
        Path file = Path.of(exported.substring(exported.indexOf("exported: §7") + 12).lines().findFirst().orElseThrow());
        String json = Files.readString(file);
        // observed_total 2 matches the player plus the dropped item.
        assertTrue(json.contains("\"type\": \"minecraft:item\"") && json.contains("\"category\": \"dropped_items\"") && json.contains("\"observed_total\": 2"), json);
        Play.type(":esc");
    }

    /** Puts a goat horn named NAME in the main hand, as the server gives it; answers the stack held. */
    private static class_1799 horn(String name) {
        // Clears goat horns before giving, so the hand holds only the named one.
        Play.type(":clear goat_horn", ":give goat_horn " + name);
        return class_310.method_1551().field_1724.method_6047();
    }

    /** Uses the held goat horn as the woven horn would (its use hook first); answers whether the hook took the use over. */
    private static boolean blowHorn() throws Exception {
        class_310 mc = class_310.method_1551();
        // The hook is private on the mixin class and is found by its name and exact parameter
        // types, so a change to its signature breaks this lookup.
        Method hook = GoatHornSoundMixin.class.getDeclaredMethod("onUseGoatHorn", class_1937.class, class_1657.class, class_1268.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // The info is cancellable, so the hook may cancel it; isCancelled then tells whether it
        // took the use over.
        CallbackInfoReturnable<?> cir = new CallbackInfoReturnable<>("use", true);
        hook.invoke(new GoatHornSoundMixin(), mc.field_1687, mc.field_1724, class_1268.field_5808, cir);
        return cir.isCancelled();
    }

    /** The Insect arena's audio horns: named for their part, they show it in their tooltip and model; blown in the Insect trial, they start that part's subtitles. */
    @Test
    @Order(4)
    void insectAudioHornsPlayTheirSubtitledPart() throws Exception {
        class_1799 good = horn("Good_Insect_Item");
        String tooltip = Play.type(":tooltip");
        assertTrue(tooltip.contains("[tooltip] §6Audio Player - \"Good\"") && tooltip.contains("[tooltip] §7Lance la bandes audio \"Good\" de l'arenes insecte."), tooltip);
        // The velneza:insect_horn_type model predicate on the goat horn gives 0.2 for the Good
        // horn.
        class_6395 model = FabricModelPredicateProviderRegistry.standinProvider(class_1802.field_39057, class_2960.method_60655("velneza", "insect_horn_type"));
        assertEquals(0.2f, model.unclampedCall(good, class_310.method_1551().field_1687, class_310.method_1551().field_1724, 0));
        // Outside the trial, the hook leaves the use alone.
        assertFalse(blowHorn(), "outside the Insect trial the horn sounds as any horn");

        // The insect arena, looked up by its raw id, and its attempt start are stubbed so that the
        // trial can begin.
        Play.put("/api/arenas/arena_insect", "{\"arenaId\":\"a5555555-5555-5555-5555-555555555555\",\"rawId\":\"arena_insect\",\"name\":\"insect Arena\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true,\"questSteps\":[]}");
        Play.put("/api/structures/a5555555-5555-5555-5555-555555555555/attempt/start", "{\"attemptId\":\"att-insect\"}");
        // A white banner tagged insect_menu opens the arena's menu when used.
        Play.type(":block 50 1 50 white_banner insect_menu", ":use 50 1 50");
        Play.screenUntil("insect Arena");
        // Clicks the trial button by its label.
        Play.type(":click Trial (VS Clone)");
        assertTrue(Play.tickUntil("Gym trial started").contains("Gym trial started: insect Arena"));
        Play.type(":tick 2", ":esc");

        // Inside the trial, the hook takes the use over and starts the Good part's subtitles.
        assertTrue(blowHorn());
        String hud = Play.type(":hud");
        assertTrue(hud.contains("[hud] §fAh, finally back, it was almost time."), hud);
        // The Bad horn names its own part in the tooltip.
        horn("Bad_Insect_Item");
        assertTrue(Play.type(":tooltip").contains("Audio Player - \"Bad\""));
    }
}
