package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StructureEditTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String DOJO = "11111111-1111-1111-1111-111111111111";
    private static final String SIMON = "77777777-7777-7777-7777-777777777777";

    private static String pickDojo() {
        long end = System.currentTimeMillis() + 20_000;
        while (!SessionManager.isContextReady() && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        Play.type("/arena edit");
        Play.screenUntil("§fDojo Volcan");
        return Play.type(":screen", ":click 100 45", ":click ✔ Select") + Play.tickUntil("[Structure] ");
    }

    /** /arena edit picks an owned structure; the editor opens only on a start answer that grants a lease and a snapshot. */
    @Test
    @Order(1)
    void editorOpensOnAGrantedLeaseOnly() {
        Play.put("/api/arenas/mine", "[{\"arenaId\":\"" + DOJO + "\",\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\","
                + "\"questSteps\":[{\"stepId\":\"" + SIMON + "\",\"type\":\"PUZZLE\",\"label\":\"Simon\"}]}]");
        String incomplete = pickDojo();
        assertTrue(incomplete.contains("Réponse incomplète du backend : aucun mode édition n'a été activé."), incomplete);

        Play.put("/api/structures/" + DOJO + "/editor/start",
                "{\"lease\":{\"lease_id\":\"L1\",\"base_revision\":1},\"snapshot\":{\"world_objects\":[{\"id\":\"wo1\",\"object_id\":\"crate_1\","
                + "\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0.5,\"y\":1.37,\"z\":3.5},"
                + "{\"id\":\"wo2\",\"object_id\":\"bell_1\",\"type\":\"custom_block\",\"name\":\"Cloche\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":-3.5,\"y\":1,\"z\":0.5,\"block_model_id\":\"minecraft:lectern\","
                + "\"custom_binding_action_type\":\"OPEN_DIALOGUE\",\"custom_binding_action\":{\"auto_dialogue_fr\":\"Bonjour\"}}],\"npcs\":[{\"id\":\"guard\","
                + "\"name\":\"Guard\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0.5,\"y\":0,\"z\":-3.5,\"pose\":\"custom\","
                + "\"structure_id\":\"" + DOJO + "\"}]},\"freecam_bounds\":{}}");
        String opened = pickDojo();
        assertTrue(opened.contains("[Structure] Mode édition activé."), opened);
        assertTrue(Play.type(":hud").contains("[hud] §fDojo Volcan"));
    }

    /** Presses the keys on the window (in order, let go in reverse) around one tick. */
    private static void press(String... keys) {
        for (String key : keys) {
            Play.type(":hold " + key);
        }
        Play.type(":tick 1");
        for (int i = keys.length - 1; i >= 0; i--) {
            Play.type(":release " + keys[i]);
        }
        Play.type(":tick 1");
    }

    /** In the editor, T selects the object aimed at and G moves it: the ghost snaps to the grid unless Alt is held; Ctrl+Z undoes the move. */
    @Test
    @Order(2)
    void editorKeysSelectMoveAndUndo() {
        Play.type(":look " + -Math.toDegrees(Math.atan2(0.5, 3.5))); // facing the crate
        press("t");
        assertTrue(StructureEditMode.selected() != null, StructureEditMode.status());
        Play.type(":look 10");
        press("g");
        assertEquals(StructureEditMode.Tool.MOVE, StructureEditMode.tool());
        double snapped = StructureEditMode.ghost().pos().field_1352;
        assertEquals(0.0, snapped % 0.25, 1e-9, "snapped to the grid");
        Play.type(":hold 342", ":tick 1");
        double free = StructureEditMode.ghost().pos().field_1352;
        Play.type(":release 342", ":tick 1");
        assertNotEquals(0.0, free % 0.25, "Alt places it off the grid");

        press("341", "z"); // Ctrl+Z: without Ctrl, Z would lock the Z axis
        assertNull(StructureEditMode.ghost());
        assertEquals(StructureEditMode.Tool.SELECT, StructureEditMode.tool());
        assertTrue(Play.type(":hud").contains("Annulé"));
    }

    private static void closeScreen() {
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(null));
        Play.type(":tick 1");
    }

    /** Counts the widgets of that label in a `:screen` showing. */
    private static int widgets(String screen, String label) {
        return screen.split("\\[widget\\] \\w+ \"" + java.util.regex.Pattern.quote(label) + "\"", -1).length - 1;
    }

    /** The toolbar rebuilt by its placement button, then by a global admin's outside-zone toggle, holds each button once. */
    @Test
    @Order(3)
    void toolbarRebuildsWithoutDuplicates() {
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        ClientAdminPermissions.refreshNow();
        Play.waitFor(ClientAdminPermissions::canGlobalAdmin);
        Play.screenUntil("OnyxOnboardingScreen"); // opened 40 ticks after joining
        closeScreen();
        Play.printedBy(StructureEditMode::handleUse); // the use key, whose hook the stand-in doesn't weave
        Play.screenUntil("Dérogation hors-zone");
        String placed = Play.type(":click Pose : Libre  [B]", ":screen");
        assertEquals(1, widgets(placed, "Quitter…"), placed);
        String off = Play.type(":click Dérogation hors-zone", ":click Confirmer la dérogation", ":click Désactiver hors-zone", ":screen");
        assertEquals(1, widgets(off, "Quitter…"), off);
        assertEquals(0, widgets(off, "Désactiver hors-zone"), off);
    }

    /**
     * Escape in the identity group's name list, or in its skin picker, goes back to the group being edited, from there
     * to the groups, then to the toolbar.
     */
    @Test
    @Order(4)
    void identityScreensEscapeToTheirParent() {
        closeScreen();
        Play.printedBy(StructureEditMode::handleUse);
        Play.type(":click Groupes d'identité PNJ…");
        Play.screenUntil("+ New");
        Play.type(":click + New");
        Play.screenUntil("Manage names: 0 / 64");
        Play.type(":click Manage names: 0 / 64");
        Play.screenUntil("StructureIdentityNameListScreen");
        String back = Play.type(":esc", ":screen");
        assertTrue(back.contains("[screen] net.velneza.arena.gui.StructureIdentityGroupEditorScreen"), back);
        String picked = Play.type(":click Selected skins: 0", ":esc", ":screen");
        assertTrue(picked.contains("[screen] net.velneza.arena.gui.StructureIdentityGroupEditorScreen"), picked);
        String groups = Play.type(":esc", ":screen");
        assertTrue(groups.contains("[screen] net.velneza.arena.gui.StructureIdentityGroupsScreen"), groups);
        String toolbar = Play.type(":esc", ":screen");
        assertTrue(toolbar.contains("[screen] net.velneza.arena.StructureEditToolbarScreen"), toolbar);
    }

    /** The custom pose of an NPC, turned to its next part, holds each field and button once; Escape goes back to the NPC's editor. */
    @Test
    @Order(5)
    void npcPoseRebuildsWithoutDuplicates() {
        closeScreen();
        Play.type(":aim 0.5 1 -3.5"); // the guard
        press("t");
        press("e");
        Play.screenUntil("StructureNpcEditorScreen");
        Play.type(":click Apparence", ":click Réglage pose personnalisée…");
        Play.screenUntil("POSE PERSONNALISÉE");
        String turned = Play.type(":click →", ":screen");
        assertEquals(1, widgets(turned, "Appliquer"), turned);
        String back = Play.type(":esc", ":screen");
        assertTrue(back.contains("[screen] net.velneza.arena.gui.StructureNpcEditorScreen"), back);
    }

    /** E opens the selected custom block's editor; a dialogue block left on its automatic dialogue is added to the draft with it. */
    @Test
    @Order(6)
    void automaticDialogueBlockIsAddedToTheDraft() {
        closeScreen();
        Play.type(":aim -3.5 1.5 0.5");
        press("t");
        press("e");
        Play.screenUntil("BLOC INTERACTIF STRUCTURE");
        String saved = Play.type(":click Ajouter au brouillon", ":screen");
        assertTrue(saved.contains("[screen] none"), saved);
        assertTrue(StructureEditMode.dialogues().stream().anyMatch(d -> "Dialogue Cloche".equals(d.name)), StructureEditMode.status());
    }

    /** A name typed in the custom block's editor is still there once a block is picked from the library, and after Escape on the unsaved-changes prompt. */
    @Test
    @Order(7)
    void typedNameOutlastsTheBlockLibrary() {
        press("e");
        Play.screenUntil("BLOC INTERACTIF STRUCTURE");
        Play.type(":click 200 5", ":type  de bronze", ":click Bibliothèque…");
        Play.screenUntil("BIBLIOTHÈQUE DE BLOCS LOCAUX");
        String picked = Play.type(":click minecraft:barrier", ":screen");
        assertTrue(picked.contains("[text] minecraft:barrier") && picked.contains("[text] Cloche de bronze"), picked);
        Play.type(":esc");
        Play.screenUntil("StructureUnsavedConfirmScreen");
        String kept = Play.type(":esc", ":screen"); // Escape on the unsaved-changes prompt goes on editing
        assertTrue(kept.contains("StructureCustomBlockEditorScreen") && kept.contains("[text] Cloche de bronze"), kept);
    }

    /** A puzzle step id typed in the binding's primary field is kept as the binding's linked step once saved. */
    @Test
    @Order(8)
    void typedPuzzleStepIdIsTheBindingsStep() {
        closeScreen();
        Play.printedBy(StructureEditMode::handleUse);
        Play.type(":click Bindings…");
        Play.screenUntil("WORLD BINDINGS");
        Play.type(":click OPEN_DIALOGUE", ":click CONTENT_PANEL", ":click NOTE_PAD", ":click TEXT_INPUT"); // the action turns to OPEN_PUZZLE
        Play.type(":click English display name", ":type Simon lever", ":click Primary parameter", ":type " + SIMON, ":click Save");
        Play.screenUntil("[BLOC] §fSimon lever");
        String chosen = Play.type(":click 50 27", ":screen"); // the second row, after the bell's
        assertTrue(chosen.contains("[text] OPEN_PUZZLE") && chosen.contains("[text] Step: Simon"), chosen);
    }
}
