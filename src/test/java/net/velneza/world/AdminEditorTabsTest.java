/*
 * Drives the admin NPC and world-object editors through Play's typed commands: each test sets the
 * backend's answers with Play.put, opens a list, clicks a row's pencil, works one tab by screen
 * coordinates or button labels, then checks what the screen shows and which requests were sent.
 * All tests share the session joined once in seed. Tests that put an arena answer reset it
 * afterwards, because later editors would otherwise find that arena. The helpers npc and object
 * build the JSON rows, and openEditor escapes whatever screen an earlier test left open.
 */
package net.velneza.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The editors' other tabs: the NPC's skin library, animation pickers and arena trainer tab; the world object's size
 * and leaderboard fields. The stand-in's window is 427x240: the first list row's ✏ is at 371,97 (NPCs) and 371,77
 * (objects); the editors' tabs sit at y 12, their fields start at x 143.
 */
class AdminEditorTabsTest {
    /**
     * Builds one NPC row whose id doubles as its name, with a player skin and a fixed position;
     * extra is spliced in raw before the closing brace, so it must be empty or begin with a comma.
     */
    static String npc(String id, String extra) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"display_name\":\"Kai\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":5,\"y\":64,\"z\":9,\"skin_mode\":\"player\",\"player_name\":\"Kai\"" + extra + "}";
    }

    /**
     * Builds one uploaded poster placed on a wall, named poster plus its id; extra follows the
     * same comma rule as in npc.
     */
    static String object(String id, String extra) {
        return "{\"id\":\"" + id + "\",\"object_id\":\"poster\",\"name\":\"poster" + id + "\",\"display_name\":\"Affiche\",\"sub_type\":\"upload\","
                + "\"dimension\":\"minecraft:overworld\",\"x\":3,\"y\":64,\"z\":-4,\"placement\":\"wall\"" + extra + "}";
    }

    @BeforeAll
    static void seed() {
        // Joins, validates the session and answers check-session with globalAdmin so the admin
        // menus open; tickUntil waits for that check before any test runs.
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.tickUntil("check-session");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /**
     * Two escapes close any editor or list left by an earlier test; the command is sent, the row
     * text waited for, its pencil clicked, and the editor screen waited for.
     */
    static void openEditor(String command, String listed, String pencil, String editor) {
        Play.type(":esc", ":esc", command);
        Play.screenUntil(listed);
        Play.type(":click " + pencil);
        Play.screenUntil(editor);
    }

    /** Apparence's "Bibliothèque" lists the backend's skin library; the picked skin is saved with the NPC at once. "Skin par défaut" undoes it. */
    @Test
    void npcSkinFromTheLibrary() {
        Play.put("/api/npcs", "[" + npc("kai", "") + "]");
        // A single library entry, so the first row of the library list is Ranger.
        Play.put("/api/skins/library", "[{\"url\":\"/uploads/skins/ranger.png\",\"name\":\"Ranger\",\"source\":\"Trainer\"}]");
        openEditor("/velneza admin npc menu", "(kai)", "371 97", "AdminNpcEditScreen");
        Play.type(":click 135 12", ":click \u00a7bBibliothèque"); // Apparence
        assertTrue(Play.screenUntil("\u00a7fRanger").contains("BIBLIOTHÈQUE DE SKINS"));
        // Clicks the first library entry, then Select.
        String said = Play.type(":click 100 60", ":click \u2714 Select");
        // The chat confirmation may already be in the click output or may arrive a few ticks
        // later, hence the fallback wait.
        said += said.contains("Skin de PNJ") ? "" : Play.tickUntil("Skin de PNJ");
        assertTrue(said.contains("[chat] \u00a7a\u2713 Skin de PNJ 'Kai' mis à jour et sauvegardé !"), said);
        String sent = Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"kai\"");
        // The save switches skin_mode to upload with the library URL and no longer carries
        // player_name.
        assertTrue(sent.contains("\"skin_mode\":\"upload\",\"skin_url\":\"/uploads/skins/ranger.png\"") && !sent.contains("player_name"), sent);
        String shown = Play.screenUntil("AdminNpcEditScreen");
        assertTrue(shown.contains("[text] UPLOAD") && shown.contains("[text] /uploads/skins/ranger.png"), shown);
        Play.type(":click \u00a7eSkin par défaut", ":click Sauvegarder"); // back to the role's player skin
        // The reset is found by its player-mode body, and the assertion below checks that it went
        // out as the NPC's POST answered 200.
        String reset = Play.requestUntil("\"skin_mode\":\"player\",\"player_name\":\"Steve\"");
        assertTrue(reset.startsWith("HTTP POST /api/npcs -> 200 {\"id\":\"kai\""), reset);
    }

    /** Animations' ⬇ pickers set the loop pose and clear the timed animation; the save carries both. */
    @Test
    void npcAnimationsPicked() {
        // The NPC starts with a timed dance every 30, so the test can show that the picker clears
        // timed_anim while timed_interval survives.
        Play.put("/api/npcs", "[" + npc("dancer", ",\"timed_anim\":\"dance\",\"timed_interval\":30") + "]");
        openEditor("/velneza admin npc menu", "(dancer)", "371 97", "AdminNpcEditScreen");
        Play.type(":click 205 12", ":click 372 48"); // Animations, Pose Loop's ⬇
        Play.screenUntil("CHOISIR UNE ANIMATION");
        Play.type(":click 100 75", ":click \u2714 Select"); // wave
        Play.screenUntil("AdminNpcEditScreen");
        Play.type(":click 372 88"); // Timed Anim's ⬇
        Play.screenUntil("CHOISIR UNE ANIMATION");
        Play.type(":click 100 40", ":click \u2714 Select"); // (aucune)
        String shown = Play.screenUntil("AdminNpcEditScreen");
        // The editor shows the new loop pose and no longer shows the timed one.
        assertTrue(shown.contains("[text] wave") && !shown.contains("[text] dance"), shown);
        Play.type(":click Sauvegarder");
        String sent = Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"dancer\"");
        // The save carries the new pose, leaves timed_anim out entirely and keeps the old interval
        // of 30.
        assertTrue(sent.contains("\"animation_pose\":\"wave\"") && !sent.contains("timed_anim") && sent.contains("\"timed_interval\":30"), sent);
    }

    /** An arena's trainer gets the Dresseur tab; its settings go into the arena's battle step, then the NPC is saved. */
    @Test
    void npcTrainerTab() {
        // One arena with a TRAINER_BATTLE step aimed at trainer_ace; its completionCondition is
        // JSON held inside a JSON string, hence the escaped quotes, and starts at aiLevel 2 with
        // the fire preset.
        Play.put("/api/arenas", "[{\"arenaId\":\"6f1c2d3e-0000-4000-8000-000000000001\",\"arena_id\":\"gym_fire\",\"name\":\"Arène Feu\",\"questSteps\":["
                + "{\"stepId\":\"6f1c2d3e-0000-4000-8000-0000000000aa\",\"type\":\"TRAINER_BATTLE\",\"targetNpcId\":\"trainer_ace\","
                + "\"completionCondition\":\"{\\\"aiLevel\\\":2,\\\"usePreset\\\":true,\\\"presetType\\\":\\\"fire\\\"}\"}]}]");
        // interaction_target gym_fire matches the arena_id above, which is how the editor finds
        // the arena and its step.
        Play.put("/api/npcs", "[" + npc("trainer_ace", ",\"interaction_type\":\"arena_trainer\",\"interaction_target\":\"gym_fire\"") + "]");
        openEditor("/velneza admin npc menu", "(trainer_ace)", "371 97", "AdminNpcEditScreen");
        Play.screenUntil("Dresseur"); // the arena lookup adds the tab
        Play.type(":click 360 12");
        // The tab opens on the stored condition: aiLevel 2 shown as Facile, preset fire shown as
        // Feu.
        assertTrue(Play.screenUntil("Difficulté : Facile (2)").contains("Preset : Feu"));
        // Each click steps one setting forward: difficulty from 2 to 3, preset to the next one
        // (water in the save below), custom level from off to on, and level from 50 to 60.
        Play.type(":click Difficulté : Facile (2)", ":click Preset : Feu", ":click Niveau perso : NON", ":click Niveau : 50");
        assertTrue(Play.screenUntil("Niveau : 60").contains("Difficulté : Moyen (3)"));
        Play.type(":click Sauvegarder");
        String arena = Play.requestUntil("PUT /api/arenas/gym_fire");
        // The step keeps targetNpcId and gets aiLevel 3, preset water, custom level enabled and
        // 60, all inside the escaped condition string.
        assertTrue(arena.contains("\"targetNpcId\":\"trainer_ace\",\"completionCondition\":\"{\\\"aiLevel\\\":3,\\\"usePreset\\\":true,\\\"presetType\\\":\\\"water\\\"")
                && arena.contains("\\\"customLevelEnabled\\\":true,\\\"customLevel\\\":60"), arena);
        String sent = Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"trainer_ace\"");
        assertTrue(sent.contains("\"interaction_type\":\"arena_trainer\",\"interaction_target\":\"gym_fire\""), sent);
        // Comparing positions in the backend log proves the arena PUT went out before the NPC
        // POST.
        assertTrue(Play.backend().log().indexOf(arena) < Play.backend().log().indexOf(sent), "the arena's step is saved before the NPC");
        Play.put("/api/arenas", "{}"); // the other editors find no arena (and are not rebuilt under their pickers)
    }

    /** An arena NPC without a battle gets one from the Dresseur tab; its custom team's first Pokémon is saved into that step. */
    @Test
    void npcTrainerStepCreatedWithATeam() {
        // questSteps is empty, so the tab offers to create a battle step instead of showing its
        // settings.
        Play.put("/api/arenas", "[{\"arenaId\":\"6f1c2d3e-0000-4000-8000-000000000002\",\"arena_id\":\"gym_water\",\"name\":\"Arène Eau\",\"questSteps\":[]}]");
        // This NPC is linked to the arena only through structure_id; the save below adds
        // interaction_type arena_trainer with target gym_water.
        Play.put("/api/npcs", "[" + npc("swimmer", ",\"structure_id\":\"gym_water\"") + "]");
        openEditor("/velneza admin npc menu", "(swimmer)", "371 97", "AdminNpcEditScreen");
        Play.screenUntil("Dresseur");
        Play.type(":click 360 12");
        assertTrue(Play.screenUntil("associé à aucun combat").contains("Créer l'Étape de Combat"));
        Play.type(":click \u00a7a[+] Créer l'Étape de Combat");
        // Creating the step is saved at once by a PUT, with a label built from the NPC's display
        // name and the NPC as target.
        String created = Play.requestUntil("PUT /api/arenas/gym_water");
        assertTrue(created.contains("\"type\":\"TRAINER_BATTLE\",\"label\":\"Vaincre le dresseur Kai\"") && created.contains("\"targetNpcId\":\"swimmer\""), created);
        Play.screenUntil("Type d'équipe : Prédéfinie");
        Play.type(":click Type d'équipe : Prédéfinie");
        Play.screenUntil("[Slot 1] Vide");
        Play.type(":click [Slot 1] Vide");
        // An empty slot opens the Pokémon editor prefilled with Pikachu; the retypes below replace
        // its species and level.
        assertTrue(Play.screenUntil("ArenaPokemonEditScreen").contains("[text] Pikachu"));
        AdminObjectEditorsTest.retype("Espèce", "Lapras");
        AdminObjectEditorsTest.retype("Niveau", "42");
        Play.type(":click Apply");
        // Apply returns to the NPC editor, whose slot now reads the new species and level.
        assertTrue(Play.screenUntil("Lapras Lvl.42").contains("AdminNpcEditScreen"));
        Play.type(":click Sauvegarder");
        // The first request naming Lapras must be the arena PUT, its condition switched to
        // usePreset false with the species inside.
        String saved = Play.requestUntil("Lapras");
        assertTrue(saved.startsWith("HTTP PUT /api/arenas/gym_water") && saved.contains("\\\"usePreset\\\":false")
                && saved.contains("\\\"species\\\":\\\"Lapras\\\""), saved);
        String sent = Play.requestUntil("POST /api/npcs -> 200 {\"id\":\"swimmer\"");
        assertTrue(sent.contains("\"interaction_type\":\"arena_trainer\",\"interaction_target\":\"gym_water\"") && sent.contains("\"structure_id\":\"gym_water\""), sent);
        // Resets the arena answer so later editors find no arena.
        Play.put("/api/arenas", "{}");
    }

    /** An image's size fields (W, Scale) reach the object's save. */
    @Test
    void worldObjectResized() {
        // Width 2 and height 1 are whole numbers in the row; the editor shows 2.0, and the save
        // sends floats.
        Play.put("/api/world_objects", "[" + object("40", ",\"type\":\"image\",\"skin_url\":\"/uploads/poster.png\",\"width\":2,\"height\":1") + "]");
        openEditor("/velneza admin wo menu", "#40", "371 77", "AdminWorldObjectEditScreen");
        Play.type(":click 158 12"); // Apparence
        assertTrue(Play.screenUntil("Dim & Scale").contains("[text] 2.0"));
        AdminObjectEditorsTest.retype("W", "3");
        AdminObjectEditorsTest.retype("Scale", "2.5");
        // Set only after the editor is open, because the same path first served the list.
        Play.put("/api/world_objects", "{\"success\":true}");
        Play.type(":click Sauvegarder");
        String sent = Play.requestUntil("POST /api/world_objects -> 200 {\"id\":\"40\"");
        // The typed W of 3 goes out as 3.0, the untouched height as 1.0, and the scale as 2.5.
        assertTrue(sent.contains("\"width\":3.0,\"height\":1.0") && sent.contains("\"scale\":2.5"), sent);
    }

    /** Position's "Importer ma Position" takes a click on its right part, not the hidden Général toggle (TrueBlock) beneath it. */
    @Test
    void worldObjectPositionImported() {
        Play.put("/api/world_objects", "[" + object("42", ",\"type\":\"head\"") + "]");
        openEditor("/velneza admin wo menu", "#42", "371 77", "AdminWorldObjectEditScreen");
        Play.type(":click 330 12", ":click 300 150"); // Position, the import button's right part
        Play.put("/api/world_objects", "{\"success\":true}");
        Play.type(":click Sauvegarder");
        String sent = Play.requestUntil("POST /api/world_objects -> 200 {\"id\":\"42\"");
        // The import filled x, y and z with 0.0, and is_true_block stayed false, so the toggle
        // beneath the button did not take the click.
        assertTrue(sent.contains("\"x\":0.0,\"y\":0.0,\"z\":0.0") && sent.contains("\"is_true_block\":false"), sent);
    }

    /**
     * Interact's LEADERBOARD picker turns the object into a leaderboard panel; its "Nombre de lignes" takes the click
     * (not the hidden Général toggle beneath it) and the typed count reaches the save.
     */
    @Test
    void worldObjectLeaderboardLines() {
        Play.put("/api/world_objects", "[" + object("41", ",\"type\":\"head\",\"interaction_type\":\"none\"") + "]");
        openEditor("/velneza admin wo menu", "#41", "371 77", "AdminWorldObjectEditScreen");
        Play.type(":click 243 12"); // Interact
        // The loop count must match the cycle's order; one click fewer would stop at COMMAND.
        for (int i = 0; i < 4; i++) {
            Play.type(":click 200 119"); // NONE → DIALOGUE → MENU → COMMAND → LEADERBOARD
        }
        Play.type(":click List...");
        Play.screenUntil("SÉLECTIONNER LEADERBOARD");
        Play.type(":click 100 40", ":click \u2714 Select"); // the first type: general
        Play.screenUntil("AdminWorldObjectEditScreen");
        Play.type(":click 158 12"); // Apparence
        assertTrue(Play.screenUntil("Lignes affichées").contains("[text] LEADERBOARD_PANEL"));
        // Clicks the Nombre de lignes field; ctrl+a then typing 25 replaces its contents.
        Play.type(":click 200 166");
        Play.type(":press a ctrl", ":type 25");
        Play.put("/api/world_objects", "{\"success\":true}");
        Play.type(":click Sauvegarder");
        String sent = Play.requestUntil("POST /api/world_objects -> 200 {\"id\":\"41\"");
        // Picking the general leaderboard rewrites object_id and type, the typed count goes out as
        // leaderboard_limit, and allow_outside_attempt stays false.
        assertTrue(sent.contains("\"object_id\":\"leaderboard_general\"") && sent.contains("\"type\":\"leaderboard_panel\"")
                && sent.contains("\"leaderboard_type\":\"general\",\"leaderboard_limit\":25") && sent.contains("\"allow_outside_attempt\":false"), sent);
    }
}
