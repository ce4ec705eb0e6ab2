/*
 * Drives the admin list and edit screens for NPCs and world objects through Play's typed commands:
 * each test sets the backend's answers, opens a list with openList, presses row buttons at fixed
 * coordinates or labelled buttons, then checks the screen and the requests sent. OAK and STATUE
 * are the base rows, varied by string replacement, and retype is shared with the tab tests in this
 * package. The answer for a save path is changed only once its list is shown, because the same
 * path serves both.
 */
package net.velneza.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The global admin edits existing NPCs and world objects from `/velneza admin npc menu` and `/velneza admin wo menu`.
 * The stand-in's window is 427x240: list rows start at y 83 (NPCs) and 63 (objects), their ✏ at x 371, 🧭 at 331 and
 * 🗑 at 311; the edit screens' tabs sit at y 12.
 */
class AdminObjectEditorsTest {
    /**
     * Base NPC row with a dialogue interaction and a player skin; replacing "oak" changes only the
     * id and name, since the other values hold no lowercase "oak".
     */
    static final String OAK = "{\"id\":\"oak\",\"name\":\"oak\",\"display_name\":\"Professeur Chen\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
            + "\"x\":5,\"y\":64,\"z\":9,\"interaction_type\":\"dialogue\",\"interaction_target\":\"welcome\",\"skin_mode\":\"player\",\"player_name\":\"Oak\"}";
    /**
     * Base world object, a floor-placed player head; replacing "\"12\"" with its quotes changes
     * the id alone.
     */
    static final String STATUE = "{\"id\":\"12\",\"object_id\":\"pnj_head\",\"name\":\"statue\",\"display_name\":\"Statue\",\"type\":\"head\",\"sub_type\":\"player\","
            + "\"player_name\":\"Notch\",\"dimension\":\"minecraft:overworld\",\"x\":3,\"y\":64,\"z\":-4,\"placement\":\"floor\"}";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.tickUntil("check-session");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Focuses the text field of that label and replaces its text. */
    static void retype(String label, String text) {
        // Clicking the label focuses its field, and ctrl+a selects everything so the typed text
        // replaces the old text instead of adding to it.
        Play.type(":click " + label, ":press a ctrl", ":type " + text);
    }

    static String openList(String command, String listed) {
        // Two escapes close any screen an earlier test left open; the screen is returned once the
        // row text appears.
        Play.type(":esc", ":esc", command);
        return Play.screenUntil(listed);
    }

    /** A row's ✏ opens the NPC's editor with its stored data; the edited fields (target from the dialogue picker) are saved under its id. */
    @Test
    void npcEditedFromTheList() {
        Play.put("/api/npcs", "[" + OAK + "]");
        openList("/velneza admin npc menu", "Professeur Chen");
        Play.type(":click 371 97");
        String shown = Play.screenUntil("AdminNpcEditScreen");
        assertTrue(shown.contains("[text] oak") && shown.contains("[text] Professeur Chen"), shown);
        retype("Nom Affiché", "Professeur Chen II");
        Play.put("/api/dialogues", "[{\"id\":\"welcome_2\",\"name\":\"Second Welcome\"}]");
        Play.type(":click 275 12", ":click List..."); // Interact: the dialogue picker
        assertTrue(Play.screenUntil("Second Welcome").contains("AdminSelectionScreen"));
        // Two clicks on the same row count as a double click, which picks the entry and closes the
        // picker.
        Play.type(":click 100 40", ":click 100 40"); // a double click picks it
        assertTrue(Play.screenUntil("AdminNpcEditScreen").contains("[text] welcome_2"));
        Play.type(":click 345 12"); // Position
        retype("X", "7.5");
        Play.type(":click Sauvegarder");
        // A successful save goes back to the list screen.
        assertTrue(Play.screenUntil("AdminNpcListScreen").contains("AdminNpcListScreen"));
        String sent = Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"oak\"");
        // The save carries every edited field, plus the untouched player_name.
        assertTrue(sent.contains("\"id\":\"oak\"") && sent.contains("\"display_name\":\"Professeur Chen II\"") && sent.contains("\"x\":7.5")
                && sent.contains("\"interaction_type\":\"dialogue\",\"interaction_target\":\"welcome_2\"") && sent.contains("\"player_name\":\"Oak\""), sent);
        // The id did not change, so no DELETE may follow the save.
        assertTrue(!Play.requested("DELETE /api/npcs/oak"), "an edit under the same id deletes nothing");
    }

    /** A new id is saved first; a refusal keeps the old NPC (error shown), an accepted save then deletes the old id. */
    @Test
    void npcRenamed() {
        // Replacing oak gives the id and name guard.
        Play.put("/api/npcs", "[" + OAK.replace("oak", "guard") + "]");
        openList("/velneza admin npc menu", "(guard)");
        Play.type(":click 371 97");
        Play.screenUntil("AdminNpcEditScreen");
        Play.put("/api/npcs", "{\"error\":\"ID déjà utilisé\"}"); // the backend's answer to the save
        retype("ID", "gate_guard");
        Play.type(":click Sauvegarder");
        String refused = Play.screenUntil("ID déjà utilisé");
        assertTrue(refused.contains("AdminNpcEditScreen") && refused.contains("§cID déjà utilisé"), refused);
        // The refused save was still a POST under the new id answered 200; the error in the body,
        // not the status, marks the refusal.
        assertTrue(!Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"gate_guard\"").isEmpty());
        assertTrue(!Play.requested("DELETE /api/npcs/guard"), "a refused rename keeps the old NPC");
        Play.put("/api/npcs", "{\"success\":true}");
        // The second save, now answered with success, is followed by the DELETE of the old id and
        // a return to the list.
        Play.type(":click Sauvegarder");
        assertTrue(!Play.requestUntil("DELETE /api/npcs/guard").isEmpty());
        assertTrue(Play.screenUntil("AdminNpcListScreen").contains("AdminNpcListScreen"));
    }

    /** A row's 🗑 deletes that NPC, the editor's Supprimer only once confirmed; a row's 🧭 sends the admin there and closes the list. */
    @Test
    void npcDeletedAndVisited() {
        // Two rows: hermit with x changed to -20, and miner; miner's bin is the second row's, at y
        // 129.
        Play.put("/api/npcs", "[" + OAK.replace("oak", "hermit").replace("\"x\":5", "\"x\":-20") + "," + OAK.replace("oak", "miner") + "]");
        openList("/velneza admin npc menu", "(miner)");
        // A row's bin deletes at once, with no confirmation, unlike the editor's Supprimer.
        Play.type(":click 311 129");
        assertTrue(!Play.requestUntil("DELETE /api/npcs/miner").isEmpty());
        Play.screenUntil("(hermit)");
        Play.type(":click 371 97");
        Play.screenUntil("AdminNpcEditScreen");
        Play.type(":click \u00a7cSupprimer");
        assertTrue(Play.screenUntil("SUPPRIMER LE PNJ").contains("le PNJ \u00a7bhermit"));
        Play.type(":click 278 163"); // ANNULER
        // Cancelling closes the confirmation and leaves the NPC listed.
        assertTrue(!Play.screenUntil("Professeur Chen").contains("SUPPRIMER LE PNJ"));
        assertTrue(!Play.requested("DELETE /api/npcs/hermit"), "a cancelled delete sends nothing");
        Play.type(":click \u00a7cSupprimer", ":click 148 163"); // CONFIRMER
        assertTrue(!Play.requestUntil("DELETE /api/npcs/hermit").isEmpty());
        Play.screenUntil("(hermit)");
        // The compass sends an execute-in-dimension tp with the row's coordinates as decimals,
        // -20.0 coming from the replaced x.
        String sent = Play.type(":click 331 97");
        assertTrue(sent.contains("[to server] /execute in minecraft:overworld run tp -20.0 64.0 9.0"), sent);
        // No screen remains open after the teleport.
        assertTrue(Play.type(":screen").contains("[screen] none"));
    }

    /** A row's ✏ opens the object's editor; a refused save shows the backend's reason, an accepted one goes back to the list. */
    @Test
    void worldObjectEditedFromTheList() {
        Play.put("/api/world_objects", "[" + STATUE + "]");
        openList("/velneza admin wo menu", "(statue)");
        Play.type(":click 371 77");
        String shown = Play.screenUntil("AdminWorldObjectEditScreen");
        assertTrue(shown.contains("[text] pnj_head") && shown.contains("[text] Statue"), shown);
        retype("Nom Affiché", "Statue de Chen");
        Play.type(":click 158 12", ":click FLOOR"); // Apparence: floor → wall
        Play.type(":click 243 12", ":click NONE"); // Interact: none → dialogue
        retype("Cible", "welcome");
        Play.type(":click 328 12"); // Position
        retype("Z", "-6");
        // The save's answer is set only now, because this path first served the list.
        Play.put("/api/world_objects", "{\"error\":\"Zone protégée\"}");
        Play.type(":click Sauvegarder");
        String refused = Play.screenUntil("Zone protégée");
        assertTrue(refused.contains("AdminWorldObjectEditScreen") && refused.contains("§cZone protégée"), refused);
        Play.put("/api/world_objects", "{\"success\":true}");
        Play.type(":click Sauvegarder");
        assertTrue(Play.screenUntil("AdminWorldObjectListScreen").contains("AdminWorldObjectListScreen"));
        String sent = Play.requestUntil("POST /api/world_objects -> 200 {\"id\":\"12\"");
        // The accepted save carries every edit: the new display name, the typed -6 as -6.0, the
        // dialogue interaction with its target, and the placement toggled to wall.
        assertTrue(sent.contains("\"id\":\"12\"") && sent.contains("\"display_name\":\"Statue de Chen\"") && sent.contains("\"z\":-6.0")
                && sent.contains("\"interaction_type\":\"dialogue\",\"interaction_target\":\"welcome\"") && sent.contains("\"placement\":\"wall\""), sent);
    }

    /** A row's 🗑 deletes that object. */
    @Test
    void worldObjectRowDelete() {
        // The id changes to 31, so the row reads #31 and the DELETE path ends in 31.
        Play.put("/api/world_objects", "[" + STATUE.replace("\"12\"", "\"31\"") + "]");
        openList("/velneza admin wo menu", "#31");
        // 311 77 is the bin of the first object row.
        Play.type(":click 311 77");
        assertTrue(!Play.requestUntil("DELETE /api/world_objects/31").isEmpty());
    }
}
