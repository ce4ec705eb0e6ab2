package net.velneza.arena.gui;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaSelection;
import net.velneza.arena.StructureDialogueDraft;
import net.velneza.arena.StructureEditMode;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Client-side screen for picking a library entry of an arena and editing its default values.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    private final ArenaDefinition arena;
    private int activeCategory = 0;
    /**
     * The category the screen was opened with. It is kept apart from activeCategory so that the
     * targeted-block fallback depends on how the screen was opened.
     */
    private final int initialCategory;
    private int activeSelection = 0;

    // Champs internes (Inputs)
    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 idField, qtyField, xField, yField, zField, x2Field, y2Field, z2Field, targetIdField;
    private class_342 triggerParamField;
    private class_342 triggerParamEnField;
    private class_342 triggerParam2Field; // Pour les sous-titres
    private class_342 triggerParam2EnField;
    private class_342 simpleNpcCustomParamField; // Pour custom_block ou story segments
    private class_342 simpleNpcCustomParamEnField;
    private class_342 choiceOpt1Field, choiceOpt1EnField, choiceOpt2Field, choiceOpt2EnField;
    private class_342 trainerMinimumLevelField;
    private class_342 trainerPokemonSpeciesField;

    // Boutons de cyclage
    private class_4185 colorSelectBtn;
    private int selectedColorIndex = 0;
    /**
     * Null means no existing trigger action is loaded.
     */
    private String currentTriggerParamValue = null;
    private String currentTriggerParam2Value = null;
    private class_4185 roleToggleBtn;
    private class_4185 trigModeToggleBtn;
    private class_4185 simpleNpcSubtypeBtn;

    // Valeurs de l'état
    private boolean itemGiverMode = true; // s'il fait partie des objets d'action donnés ou requis
    private String triggerActionType = "dialogue"; // action cyclée par l'utilisateur
    private String triggerMode = "immediate"; // mode de déclenchement
    private int trainerMinimumLevel = 80;
    private int trainerPokemonLevel = 50;
    private String trainerPokemonSpecies = "pikachu";

    // Sous-types PNJ simples
    private int simpleNpcSubtypeIndex = 0; // 0=Receptionist, 1=Item Giver, 2=Go-To Location, 3=Lore, 4=Choice, 5=Quest Giver

    /**
     * Resets every input to the defaults for the current category and selection. The fields and
     * buttons used without a null check must already exist, so this has to run after they are
     * created.
     */
    private void updateSelectionDefaults() {
        class_310 mc = class_310.method_1551();

        // Calcul des coordonnées par défaut en fonction de la sélection Pos1/Pos2
        String px = "0", py = "64", pz = "0";
        String px2 = "0", py2 = "64", pz2 = "0";

        if (ArenaSelection.cornerA != null) {
            px = String.valueOf(ArenaSelection.cornerA.method_10263());
            py = String.valueOf(ArenaSelection.cornerA.method_10264());
            pz = String.valueOf(ArenaSelection.cornerA.method_10260());
        } else if (initialCategory >= 2 && initialCategory <= 6 && mc.field_1765 instanceof class_3965 blockHit) {
            // Repli sur le bloc ciblé
            px = String.valueOf(blockHit.method_17777().method_10263());
            py = String.valueOf(blockHit.method_17777().method_10264());
            pz = String.valueOf(blockHit.method_17777().method_10260());
        } else if (mc.field_1724 != null) {
            // Math.round rounds halves upward, so 10.5 gives 11 and -10.5 gives -10.
            px = String.valueOf(Math.round(mc.field_1724.method_23317()));
            py = String.valueOf(Math.round(mc.field_1724.method_23318()));
            pz = String.valueOf(Math.round(mc.field_1724.method_23321()));
        }

        // Corner B never uses the targeted block. Without Pos2 it takes the player's position, and
        // without a player it stays at 0, 64, 0.
        if (ArenaSelection.cornerB != null) {
            px2 = String.valueOf(ArenaSelection.cornerB.method_10263());
            py2 = String.valueOf(ArenaSelection.cornerB.method_10264());
            pz2 = String.valueOf(ArenaSelection.cornerB.method_10260());
        } else if (mc.field_1724 != null) {
            px2 = String.valueOf(Math.round(mc.field_1724.method_23317()));
            py2 = String.valueOf(Math.round(mc.field_1724.method_23318()));
            pz2 = String.valueOf(Math.round(mc.field_1724.method_23321()));
        }

        // Paramètres spécifiques de l'onglet
        if (activeCategory == 0) { // Inventaire & Objets d'action
            if (activeSelection == 0) {
                nameField.method_1852("Objet Générique");
                idField.method_1852("minecraft:stick");
                qtyField.method_1852("1");
                itemGiverMode = true;
                roleToggleBtn.method_25355(class_2561.method_43470("Mode: Donne l'objet"));
            } else if (activeSelection == 1) {
                nameField.method_1852("Clé d'Arène");
                idField.method_1852("arena_temp_key");
                qtyField.method_1852("1");
                itemGiverMode = true;
                roleToggleBtn.method_25355(class_2561.method_43470("Mode: Donne l'objet"));
            } else if (activeSelection == 2) {
                nameField.method_1852("Carte Magnétique");
                idField.method_1852("arena_magnetic_card");
                qtyField.method_1852("1");
                itemGiverMode = false;
                roleToggleBtn.method_25355(class_2561.method_43470("Mode: Requiert l'objet"));
            } else if (activeSelection == 3) {
                nameField.method_1852("Ocarina");
                idField.method_1852("arena_ocarina");
                qtyField.method_1852("1");
                itemGiverMode = false;
                roleToggleBtn.method_25355(class_2561.method_43470("Mode: Requiert l'objet"));
            } else {
                nameField.method_1852("Objet Perso");
                idField.method_1852("minecraft:stick");
                qtyField.method_1852("1");
                itemGiverMode = true;
                roleToggleBtn.method_25355(class_2561.method_43470("Mode: Donne l'objet"));
            }
        } else if (activeCategory == 1) { // Dialogues, Actions & Cinématiques
            // Any selection outside 1 to 10 falls back to a plain dialogue action.
            String actionType = switch (activeSelection) {
                case 1 -> "open_dialogue";
                case 2 -> "title";
                case 3 -> "shake";
                case 4 -> "sound";
                case 5 -> "music";
                case 6 -> "cinematic";
                case 7 -> "doors";
                case 8 -> "variable";
                case 9 -> "counter";
                case 10 -> "complete_step";
                default -> "dialogue";
            };
            triggerActionType = actionType;

            // Si une action existante est chargée, on préserve ses paramètres d'origine
            if (currentTriggerParamValue == null) {
                // The subtitle is cleared first so that only the title selection (2) leaves text
                // in it.
                if (triggerParam2Field != null) triggerParam2Field.method_1852("");

                if (activeSelection == 0) {
                    nameField.method_1852("Déclencheur Générique");
                    triggerParamField.method_1852("Bienvenue !");
                } else if (activeSelection == 1) {
                    nameField.method_1852("Déclencheur Dialogue");
                    // Takes the id of the first dialogue draft, or an empty string when there are
                    // no drafts.
                    triggerParamField.method_1852(StructureEditMode.dialogues().isEmpty() ? "" : ((StructureDialogueDraft) StructureEditMode.dialogues().get(0)).id);
                } else if (activeSelection == 2) {
                    nameField.method_1852("Déclencheur Titre");
                    triggerParamField.method_1852("Victoire !");
                    if (triggerParam2Field != null) triggerParam2Field.method_1852("Épreuve accomplie");
                    // Color index 0 goes with the "Or" label, so the two must stay in step.
                    selectedColorIndex = 0;
                    if (colorSelectBtn != null) colorSelectBtn.method_25355(class_2561.method_43470("Couleur: Or"));
                } else if (activeSelection == 3) {
                    nameField.method_1852("Déclencheur Secousse");
                    triggerParamField.method_1852("3.0|1.5");
                } else if (activeSelection == 4 || activeSelection == 5) {
                    nameField.method_1852("Déclencheur Musique");
                    triggerParamField.method_1852("velneza:music_id");
                } else if (activeSelection == 6) {
                    nameField.method_1852("Déclencheur Cinématique");
                    triggerParamField.method_1852("id_etape_cinematique");
                } else if (activeSelection == 7) {
                    nameField.method_1852("Déclencheur Portes");
                    triggerParamField.method_1852("groupe_portes");
                } else if (activeSelection == 8) {
                    nameField.method_1852("Déclencheur Variable");
                    triggerParamField.method_1852("cle=valeur");
                } else if (activeSelection == 9) {
                    nameField.method_1852("Déclencheur Compteur");
                    triggerParamField.method_1852("compteur|1");
                } else {
                    nameField.method_1852("Valider une étape");
                    triggerParamField.method_1852("id_etape");
                }
            } else {
                // Action existante : seul le nom est réinitialisé
                if (activeSelection == 0) {
                    nameField.method_1852("Déclencheur Générique");
                } else if (activeSelection == 1) {
                    nameField.method_1852("Déclencheur Dialogue");
                } else if (activeSelection == 2) {
                    nameField.method_1852("Déclencheur Titre");
                } else if (activeSelection == 3) {
                    nameField.method_1852("Déclencheur Secousse");
                } else {
                    nameField.method_1852("Déclencheur Musique");
                }
                triggerParamField.method_1852(currentTriggerParamValue);
                if (triggerParam2Field != null && currentTriggerParam2Value != null) {
                    triggerParam2Field.method_1852(currentTriggerParam2Value);
                }
            }

            // The trigger mode goes back to immediate on every refresh, including when an existing
            // action is loaded.
            triggerMode = "immediate";
            trigModeToggleBtn.method_25355(class_2561.method_43470("Mode: Immédiat"));
        } else if (activeCategory == 2) { // Boutons
            if (activeSelection == 0) {
                nameField.method_1852("Bouton Générique");
                // The suffix is the clock modulo 10000, so it always falls in 0 to 9999. For
                // example, 123456789 ms gives "button_generic_6789".
                targetIdField.method_1852("button_generic_" + (System.currentTimeMillis() % 10000L));
                idField.method_1852("oak_button");
            } else {
                // Selections 3 and above all produce the flight button, which uses "feather" as
                // its id.
                nameField.method_1852(activeSelection == 1 ? "Bouton en Bois" : (activeSelection == 2) ? "Bouton en Pierre" : "Bouton type Vol");
                targetIdField.method_1852(activeSelection == 1 ? "button_wood_1" : (activeSelection == 2) ? "button_stone_1" : "button_flight_1");
                idField.method_1852(activeSelection == 1 ? "oak_button" : (activeSelection == 2) ? "stone_button" : "feather");
            }
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
        } else if (activeCategory == 3) { // Dresseurs & Pokémon
            // Runs before the selection-specific values, so those values override what it
            // prefills.
            prefillTrainerFields();
            if (activeSelection == 0) {
                nameField.method_1852("Dresseur Générique");
                targetIdField.method_1852("npc_trainer_generic");
                trainerMinimumLevelField.method_1852(String.valueOf(trainerMinimumLevel));
            } else if (activeSelection == 1) {
                // For a Pokémon entry, the minimum-level field holds the Pokémon's level instead
                // of the trainer's minimum level.
                trainerMinimumLevelField.method_1852(String.valueOf(trainerPokemonLevel));
                if (trainerPokemonSpeciesField.method_1882().isBlank()) {
                    trainerPokemonSpeciesField.method_1852("pikachu");
                }
                nameField.method_1852("Pokémon " + trainerPokemonSpeciesField.method_1882().trim());
                // Only lowercase letters and digits are kept. For example, "Mr. Mime" gives
                // "npc_pokemon_mrmime".
                targetIdField.method_1852("npc_pokemon_" + trainerPokemonSpeciesField.method_1882().trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
            }
            updateTrainerControlLabels();
        } else if (activeCategory == 4) { // PNJ
            if (activeSelection == 0) {
                nameField.method_1852("PNJ Générique");
                targetIdField.method_1852("npc_simple_generic");
                // The generic NPC starts as an item giver (index 1), not as the receptionist at
                // index 0.
                simpleNpcSubtypeIndex = 1; // Donneur
            } else if (activeSelection == 1) {
                nameField.method_1852("Réceptionniste");
                // The receptionist id includes the arena id, giving one default id per arena.
                targetIdField.method_1852("receptionist_" + arena.arenaId);
                simpleNpcSubtypeIndex = 0;
            } else if (activeSelection == 2) {
                nameField.method_1852("Donneur Objet");
                targetIdField.method_1852("npc_simple_donneur");
                simpleNpcSubtypeIndex = 1;
            } else {
                nameField.method_1852(activeSelection == 3 ? "PNJ Destination" : (activeSelection == 4 ? "Conteur d'Histoire" : (activeSelection == 5 ? "PNJ Choix" : "Lanceur de Quête")));
                targetIdField.method_1852("npc_simple_" + activeSelection);
                // Selections 3 to 6 map to subtype indexes 2 to 5. A selection above 6 would index
                // past the six labels at line 249 and throw.
                simpleNpcSubtypeIndex = activeSelection - 1;
            }
            idField.method_1852("minecraft:apple");
            qtyField.method_1852("1");
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
            simpleNpcCustomParamField.method_1852("Il était une fois une arène mystérieuse...");
            choiceOpt1Field.method_1852("Oui"); choiceOpt2Field.method_1852("Non");
            // The order of these labels must match simpleNpcSubtypeIndex: 0 receptionist through 5
            // quest giver.
            String[] subtypes = {"Réceptionniste", "Donneur d'objet", "Aller à un endroit", "Conteur d'histoire", "Choix Binaire", "Lanceur de quête"};
            simpleNpcSubtypeBtn.method_25355(class_2561.method_43470("Type: " + subtypes[simpleNpcSubtypeIndex]));
        } else if (activeCategory == 5) { // Portes
            if (activeSelection == 0) {
                nameField.method_1852("Porte Générique");
                targetIdField.method_1852("door_generic_" + (System.currentTimeMillis() % 10000L));
                idField.method_1852("oak_door");
            } else {
                // Every non-generic door uses the arena key item as its id, and its target is
                // "door_" plus the selection, for example "door_2".
                nameField.method_1852(activeSelection == 1 ? "Porte d'Arène Simple" : (activeSelection == 2) ? "Porte en Fer" : "Grande Pierre");
                targetIdField.method_1852("door_" + activeSelection);
                idField.method_1852("arena_temp_key");
            }
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
        } else if (activeCategory == 6) { // Blocs Personnalisés
            // Custom blocks use only the first corner. Category 7 zones below also fill the second
            // corner.
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
            if (activeSelection == 0) {
                nameField.method_1852("Bloc interactif");
                targetIdField.method_1852("custom_block_generic_" + (System.currentTimeMillis() % 10000L));
                idField.method_1852("minecraft:stone");
                simpleNpcCustomParamField.method_1852("dialogue:Bonjour !");
            } else if (activeSelection == 1) {
                nameField.method_1852("Bloc Dialogue");
                // Unlike the generic block, this id uses the full millisecond clock value.
                targetIdField.method_1852("dialogue_block_" + System.currentTimeMillis());
                idField.method_1852("minecraft:oak_sign");
                simpleNpcCustomParamField.method_1852("dialogue:Bienvenue dans cette épreuve !");
            } else if (activeSelection == 2) {
                nameField.method_1852("Chaudron de Fusion");
                targetIdField.method_1852("cauldron_block_" + System.currentTimeMillis());
                idField.method_1852("minecraft:cauldron");
                simpleNpcCustomParamField.method_1852("requires_item:arena_temp_key:1|gives_item:arena_magnetic_card:1");
            } else {
                nameField.method_1852("Bloc générique");
                targetIdField.method_1852("custom_block_" + System.currentTimeMillis());
                idField.method_1852("minecraft:stone");
                simpleNpcCustomParamField.method_1852("dialogue:Bonjour !");
            }
        } else if (activeCategory == 7) { // Zones de déclenchement
            xField.method_1852(px); yField.method_1852(py); zField.method_1852(pz);
            x2Field.method_1852(px2); y2Field.method_1852(py2); z2Field.method_1852(pz2);
            if (activeSelection == 0) { nameField.method_1852("Zone Générique"); triggerParamField.method_1852("custom_action"); }
            else if (activeSelection == 1) { nameField.method_1852("Zone Sonore"); triggerParamField.method_1852("minecraft:entity.experience_orb.pickup"); }
            else if (activeSelection == 2) { nameField.method_1852("Zone Dialogue"); triggerParamField.method_1852("Vous entrez dans la crypte..."); }
            else if (activeSelection == 3) { nameField.method_1852("Zone Plaque de Pression"); triggerParamField.method_1852("door_1"); }
            else if (activeSelection == 4) { nameField.method_1852("Zone d'Événement"); triggerParamField.method_1852("custom_action"); }
            else { nameField.method_1852("Zone Secrétariat"); triggerParamField.method_1852("receptionist"); }
        } else if (activeCategory == 8) { // Noeuds de rencontre
            if (activeSelection == 0) {
                nameField.method_1852("Noeud Dialogue");
                simpleNpcCustomParamField.method_1852("Bonjour ! Prêt pour le défi ?");
            } else if (activeSelection == 1) {
                nameField.method_1852("Noeud Combat");
                targetIdField.method_1852("trainer_" + (System.currentTimeMillis() % 10000L));
            } else if (activeSelection == 2) {
                nameField.method_1852("Noeud Interact");
                targetIdField.method_1852("interact_" + (System.currentTimeMillis() % 10000L));
            } else if (activeSelection == 3) {
                nameField.method_1852("Noeud Custom");
            } else if (activeSelection == 4) {
                nameField.method_1852("Noeud Combat Final");
            } else if (activeSelection == 5) {
                nameField.method_1852("Noeud Cinématique");
                simpleNpcCustomParamField.method_1852("cinematic_id");
            }
        } else if (activeCategory == 9) { // Gardes et PC
            // Any selection above 1 gives the documentation PC.
            nameField.method_1852(activeSelection == 0 ? "Garde PNJ" : (activeSelection == 1 ? "Garde Pokémon" : "PC documentaire Onyx"));
            targetIdField.method_1852(activeSelection == 0 ? "guard_npc" : (activeSelection == 1 ? "guard_pokemon" : "document_pc"));
            // Only the Pokémon guard resets the species, both in the stored value and in its
            // field.
            if (activeSelection == 1) {
                trainerPokemonSpecies = "pikachu";
                trainerPokemonSpeciesField.method_1852("pikachu");
            }
        } else if (activeCategory == 10) { // Note sol
            nameField.method_1852("Note au sol");
            targetIdField.method_1852("structure_note");
        } else if (activeCategory == 11) { // Objet au sol structure
            nameField.method_1852("Objet Structure au sol");
            targetIdField.method_1852("structure_ground_item");
        } else if (activeCategory == 12) { // Pad-Way
            nameField.method_1852("Pad-Way directionnel");
            targetIdField.method_1852("structure_way_pad");
        }
        // The English fields are filled after every category has run, so they see the final
        // subtype index and selection.
        nameEnField.method_1852(defaultEnglishName());
        // Only category 1 selections 0 and 2 get English text here. Every other case empties the
        // field, including when an existing action was loaded.
        triggerParamEnField.method_1852(activeCategory == 1 && activeSelection == 0 ? "Welcome!" : (activeCategory == 1 && activeSelection == 2 ? "Victory!" : ""));
        triggerParam2EnField.method_1852(activeCategory == 1 && activeSelection == 2 ? "Trial complete" : "");
        // English lore text goes in only for the storyteller subtype (index 3) or the category 8
        // dialogue node. Everything else is emptied.
        simpleNpcCustomParamEnField.method_1852(activeCategory == 4 && simpleNpcSubtypeIndex == 3 ? "Once upon a time, there was a mysterious Structure…" : (activeCategory == 8 && activeSelection == 0 ? "Hello! Ready for the challenge?" : ""));
        choiceOpt1EnField.method_1852("Yes");
        choiceOpt2EnField.method_1852("No");
    }
}
