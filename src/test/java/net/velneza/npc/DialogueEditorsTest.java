/*
 * Drives the admin dialogue editor through its screens with the Play harness and checks the JSON
 * that the graph's save POSTs to /api/dialogues. seed joins a server and answers the session sync,
 * the admin check with globalAdmin, and the dialogue list, then ticks past the onboarding. Clicks
 * are aimed at coordinates computed from w() and h() and the fixed size of each centred editor
 * box, so a change to a box's size or layout moves every click. All tests share one joined client;
 * each test first clears its screen and reopens the dialogue menu.
 */
package net.velneza.npc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin's dialogue graph editor: a node's choices, actions and condition branches, edited in their own screens. */
class DialogueEditorsTest {
    /**
     * Player id used in the admin check path, whose seeded answer grants globalAdmin.
     */
    static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\"}");
        Play.put("/api/pokevent/admin/check-session/" + ME, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.put("/api/dialogues", "{\"success\":true}");
        // Waits for the client to ask check-session, so admin rights are known before any test
        // opens an admin menu.
        Play.requestUntil("check-session");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /**
     * w() and h() read field_22789 and field_22790 of field_1755; every click position below is
     * derived from them.
     */
    static int w() {
        return class_310.method_1551().field_1755.field_22789;
    }

    static int h() {
        return class_310.method_1551().field_1755.field_22790;
    }

    /** `/velneza admin dialogue menu` (it opens the list a moment later) → "+ Nouveau": the new dialogue's graph editor. */
    static void newDialogue() {
        class_310 client = class_310.method_1551();
        // method_1507 is called with null through client.execute, and the following tick lets it
        // run before the command is typed.
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza admin dialogue menu");
        Play.screenUntil("AdminDialogueListScreen");
        Play.type(":click + Nouveau");
        Play.screenUntil("AdminDialogueGraphScreen");
    }

    /** In the graph's "Liste View", opens row i's node editor; answers the editor's {x, y}. */
    static int[] editRow(int i) {
        // Row i's edit button is 32 from the right edge at y = 45 + 32i + 14, so row 0 is at 59
        // and row 2 at 123.
        Play.type(":click " + (w() - 32) + " " + (45 + 32 * i + 14));
        Play.screenUntil("AdminDialogueNodeEditScreen");
        // The node editor is a 380 by 250 box centred on w() and h(); with 854 by 480 it answers
        // {237, 115}.
        return new int[] {(w() - 380) / 2, (h() - 250) / 2};
    }

    /**
     * New dialogue → "+ Condition", "+ Action" → START's action (SET_VAR with a condition), the new node made a dialogue
     * node with a choice (EN text, quick action, next node the condition node), the condition node's branch (preset AND
     * condition, target START): all are in the dialogue the graph's "💾 Sauvegarder" POSTs.
     */
    @Test
    void choiceActionAndBranchReachTheSavedDialogue() {
        newDialogue();
        // a click on the empty graph unselects the new node, whose sidebar would take the next click on a narrow window
        Play.type(":click + Condition", ":click 20 200", ":click + Action", ":click " + (w() - 175 + 10) + " 15"); // then the "Liste View" tab
        // Waits for the list view, where the condition node's row shows its generated id.
        String list = Play.screenUntil("(CONDITION)");
        // Captures the generated node id printed after '#' just before the condition tag; the
        // choice and the rename later refer to it.
        Matcher cond = Pattern.compile("#(node_\\w+) \u00a77\\(CONDITION").matcher(list);
        assertTrue(cond.find(), list);
        String condNode = cond.group(1);

        int[] n = editRow(0); // START, an action node: Général, Choix, Actions
        Play.type(":click " + (n[0] + 184) + " " + (n[1] + 17), ":click " + (n[0] + 60) + " " + (n[1] + 53)); // Actions, + Ajouter Action
        // The first action row sits 25 below "+ Ajouter Action"; clicking it opens the action
        // editor.
        Play.type(":click " + (n[0] + 60) + " " + (n[1] + 78));
        Play.screenUntil("AdminActionEditScreen");
        // The action editor is a 390 by 270 box, centred the same way.
        int ax = (w() - 390) / 2, ay = (h() - 270) / 2;
        for (int i = 0; i < 4; i++) {
            Play.type(":click " + (ax + 200) + " " + (ay + 55)); // WAIT → PLAY_SOUND → STOP_SOUND → CAMERA_SHAKE → SET_VAR
        }
        // The key "talked" and value "1" are stored together as "talked|1", with the condition
        // "level>=5", as the final assertions expect.
        Play.type(":click " + (ax + 150) + " " + (ay + 80), ":type talked", ":click " + (ax + 270) + " " + (ay + 80), ":type 1",
                ":click " + (ax + 150) + " " + (ay + 207), ":type level>=5", ":click \u00a7aSauvegarder");
        Play.screenUntil("AdminDialogueNodeEditScreen");
        Play.type(":click Sauvegarder");
        Play.screenUntil("AdminDialogueGraphScreen");

        // Rows follow node order: 0 is START, 1 the condition node, and 2 the node added by "+
        // Action".
        n = editRow(2); // the new action node, made a dialogue node: Général, Textes, Choix, Actions, Audio
        Play.type(":click " + (n[0] + 200) + " " + (n[1] + 73)); // the type button: ACTION → DIALOGUE
        Play.type(":click " + (n[0] + 184) + " " + (n[1] + 17), ":click " + (n[0] + 60) + " " + (n[1] + 53)); // Choix, + Ajouter Choix
        Play.type(":click " + (n[0] + 60) + " " + (n[1] + 78));
        Play.screenUntil("AdminChoiceEditScreen");
        // The choice editor is a 370 by 260 box.
        int cx = (w() - 370) / 2, cy = (h() - 260) / 2;
        // Fills the EN text, picks the start_quest preset with argument q7, and sets the next node
        // to the condition id; it is saved as "start_quest:q7".
        Play.type(":click " + (cx + 150) + " " + (cy + 95), ":type Yes please", ":click \u00a78start_ques",
                ":click " + (cx + 350) + " " + (cy + 139), ":type q7", ":click " + (cx + 150) + " " + (cy + 117), ":type " + condNode,
                ":click \u00a7aSauvegarder");
        Play.screenUntil("AdminDialogueNodeEditScreen");
        Play.type(":click Sauvegarder");
        Play.screenUntil("AdminDialogueGraphScreen");

        n = editRow(1); // the condition node: Général, Choix, Actions
        Play.type(":click " + (n[0] + 112) + " " + (n[1] + 17), ":click " + (n[0] + 60) + " " + (n[1] + 53)); // Choix, + Ajouter Branche
        Play.type(":click " + (n[0] + 60) + " " + (n[1] + 78));
        Play.screenUntil("AdminBranchEditScreen");
        // The branch editor is a 380 by 260 box; the quest_done preset and AND joined with
        // "level>=5" give the saved "quest_done:main_01 AND level>=5".
        int bx = (w() - 380) / 2, by = (h() - 260) / 2;
        Play.type(":click \u00a78quest_done:<id>", ":click \u00a7eAND", ":click " + (bx + 360) + " " + (by + 55), ":type level>=5",
                ":click " + (bx + 150) + " " + (by + 82), ":type START", ":click \u00a7aSauvegarder");
        Play.screenUntil("AdminDialogueNodeEditScreen");
        Play.type(":click Sauvegarder");
        Play.screenUntil("AdminDialogueGraphScreen");
        Play.type(":click \uD83D\uDCBE Sauvegarder");

        assertTrue(Play.requestUntil("\"type\":\"SET_VAR\"").contains("POST /api/dialogues")); // the log cuts long lines
        Play.screenUntil("GESTION DES DIALOGUES"); // the saved graph gives way to the dialogue list
        // Reads back what the save stored, since the request log line is cut short.
        String saved = Play.get("/api/dialogues"); // what the save stored
        assertTrue(saved.contains("\"text_en\":\"Yes please\",\"next_node_id\":\"" + condNode + "\",\"action\":\"start_quest:q7\""), saved);
        assertTrue(saved.contains("\"type\":\"SET_VAR\",\"value\":\"talked|1\",\"condition\":\"level>=5\""), saved);
        assertTrue(saved.contains("\"condition\":\"quest_done:main_01 AND level>=5\",\"next_node_id\":\"START\""), saved);
    }

    /** A stored dialogue opened from the list (its row's 🌿) keeps its description and entry node when the graph saves it. */
    @Test
    void reopenedDialogueKeepsItsDescriptionAndEntry() {
        // The list row holds description and entry_node_id, and the full dialogue below holds
        // neither, so the saved POST must keep them from the list.
        Play.put("/api/dialogues", "[{\"id\":\"quest_talk\",\"name\":\"Quest talk\",\"description\":\"About the quest\",\"entry_node_id\":\"hall\"}]");
        Play.put("/api/dialogues/quest_talk", "{\"id\":\"quest_talk\",\"nodes\":[{\"id\":\"START\",\"node_type\":\"action\",\"default_next_node_id\":\"hall\"},"
                + "{\"id\":\"hall\",\"dialogue_lines_en\":[\"Hello\"]}]}");
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1", "/velneza admin dialogue menu");
        Play.screenUntil("(quest_talk)");
        // The dialogue list is a 400 by 245 box, and the first row's 🌿 button is at +358, +79.
        Play.type(":click " + ((w() - 400) / 2 + 358) + " " + ((h() - 245) / 2 + 79));
        Play.screenUntil("AdminDialogueGraphScreen");
        Play.type(":click \uD83D\uDCBE Sauvegarder");
        String saved = Play.requestUntil("POST /api/dialogues -> 200 {\"id\":\"quest_talk\"");
        // Restores seed's answer, so that tests running after this one, in any order, are served
        // what seed set.
        Play.put("/api/dialogues", "{\"success\":true}");
        assertTrue(saved.contains("\"description\":\"About the quest\",\"entry_node_id\":\"hall\""), saved);
    }

    /**
     * Rules the editors rest on: "🗑" drops an action row, "Annuler" in the action editor keeps the action as it was, and
     * renaming a node rewrites the links to it (START's next node follows the renamed condition node).
     */
    @Test
    void deleteCancelAndRenameKeepTheLinks() {
        newDialogue();
        Play.type(":click + Condition", ":click " + (w() - 175 + 10) + " 15");
        Matcher cond = Pattern.compile("#(node_\\w+) \u00a77\\(CONDITION").matcher(Play.screenUntil("(CONDITION)"));
        assertTrue(cond.find());

        int[] n = editRow(0); // START: two actions, the first deleted; its next node (Choix tab) is the condition node
        // Opens START's Actions tab and adds two actions.
        Play.type(":click " + (n[0] + 184) + " " + (n[1] + 17), ":click " + (n[0] + 60) + " " + (n[1] + 53), ":click " + (n[0] + 60) + " " + (n[1] + 53));
        // Deletes the first row with 🗑 at +355, then opens the row that remains.
        Play.type(":click " + (n[0] + 355) + " " + (n[1] + 78), ":click " + (n[0] + 60) + " " + (n[1] + 78));
        Play.screenUntil("AdminActionEditScreen");
        int ax = (w() - 390) / 2, ay = (h() - 270) / 2;
        Play.type(":click " + (ax + 370) + " " + (ay + 80), ":type 5", ":click " + (ax + 200) + " " + (ay + 55), ":click \u00a7cAnnuler"); // value and type changed, then cancelled
        Play.screenUntil("AdminDialogueNodeEditScreen");
        // START has three tabs, so Choix is at +112; the next-node field takes the condition
        // node's id.
        Play.type(":click " + (n[0] + 112) + " " + (n[1] + 17), ":click " + (n[0] + 150) + " " + (n[1] + 52), ":type " + cond.group(1));
        Play.type(":click Sauvegarder");
        Play.screenUntil("AdminDialogueGraphScreen");

        n = editRow(1);
        // Focuses the node id field; Ctrl+A selects the old id so that "gate" replaces it.
        Play.type(":click " + (n[0] + 150) + " " + (n[1] + 52));
        Play.type(":press a ctrl", ":type gate", ":click Sauvegarder"); // Ctrl+A in the node id
        Play.screenUntil("AdminDialogueGraphScreen");
        Play.type(":click \uD83D\uDCBE Sauvegarder");

        // Waits for a save in which START's default next node already follows the rename to
        // "gate".
        assertTrue(Play.requestUntil("\"default_next_node_id\":\"gate\"").contains("POST /api/dialogues"));
        Play.screenUntil("GESTION DES DIALOGUES");
        String saved = Play.get("/api/dialogues");
        // Splitting on WAIT gives two parts only when exactly one WAIT action remains.
        assertTrue(saved.split("\"type\":\"WAIT\"").length == 2, saved); // one action left
        // The kept action still holds "1.0", although "5" was typed before Annuler.
        assertTrue(saved.contains("\"actions\":[{\"type\":\"WAIT\",\"value\":\"1.0\",") && saved.contains("{\"id\":\"gate\",\"node_type\":\"condition\""), saved);
    }
}
