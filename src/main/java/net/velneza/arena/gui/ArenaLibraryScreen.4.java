package net.velneza.arena.gui;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.StructureEditorApi;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {

    private final ArenaDefinition arena;
    private int activeCategory = 0;
    private int activeSelection = 0;

    private class_342 nameField;
    private class_342 targetIdField;
    private class_342 triggerParamField;

    private class_342 trainerMinimumLevelField;
    private class_342 trainerPokemonSpeciesField;
    private class_4185 typeSelectBtn;
    private class_4185 modelSelectBtn;
    private class_4185 aiSelectBtn;
    private class_4185 trainerLevelModeBtn;
    private class_4185 trainerTeamSizeBtn;
    private class_4185 trainerRandomNameBtn;
    private class_4185 trainerIdentityGroupBtn;

    private String selectedSkinName = null;
    private String triggerActionType = "dialogue";
    private int selectedTypeIndex = 0;
    /**
     * -1 means a random model. See the ranges in prefillTrainerFields.
     */
    private int selectedModelIndex = -1;
    private int trainerAiLevel = 3;
    private int trainerTeamSize = 3;
    private boolean trainerHighestPlayerLevel = true;
    private int trainerMinimumLevel = 80;
    private int trainerPokemonLevel = 50;
    private String trainerPokemonSpecies = "pikachu";
    private boolean trainerPokemonRandomShiny;
    private boolean trainerPokemonFinalBoss;
    private boolean trainerRandomName;
    /**
     * An empty id means no identity group is selected.
     */
    private String selectedIdentityGroupId = "";
    private String selectedIdentityGroupName = "";

    private static final String[] TRAINER_TYPES = {
            "balanced", "normal", "fire", "water", "electric", "grass", "ice", "fighting",
            "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"
    };

    /**
     * Defaults are keyed on the category and selection pair. An unknown category gives an empty
     * name.
     */
    private String defaultEnglishName() {
        return switch (activeCategory) {
            case 0 -> switch (activeSelection) {
                case 1 -> "Arena Key";
                case 2 -> "Magnetic Card";
                case 3 -> "Ocarina";
                case 4 -> "Custom Item";
                default -> "Generic Item";
            };
            case 1 -> switch (activeSelection) {
                case 1 -> "Dialogue Trigger";
                case 2 -> "Title Trigger";
                case 3 -> "Shake Trigger";
                case 4 -> "Sound Trigger";
                case 5 -> "Music Trigger";
                case 6 -> "Cinematic Trigger";
                case 7 -> "Door Trigger";
                case 8 -> "Variable Trigger";
                case 9 -> "Counter Trigger";
                case 10 -> "Complete Step";
                default -> "Generic Trigger";
            };
            case 2 -> "Interactive Button";
            case 3 -> activeSelection == 1 ? "Pokémon" : "Trainer";
            case 4 -> switch (activeSelection) {
                case 1 -> "Receptionist";
                case 2 -> "Item Giver";
                case 3 -> "Destination NPC";
                case 4 -> "Storyteller";
                case 5 -> "Choice NPC";
                case 6 -> "Quest Starter";
                default -> "Generic NPC";
            };
            case 5 -> "Door";
            case 6 -> activeSelection == 2 ? "Fusion Cauldron" : "Interactive Block";
            case 7 -> "Event Zone";
            case 8 -> switch (activeSelection) {
                case 0 -> "Dialogue Node";
                case 1 -> "Battle Node";
                case 2 -> "Interaction Node";
                case 4 -> "Final Battle Node";
                case 5 -> "Cinematic Node";
                default -> "Custom Node";
            };
            case 9 -> activeSelection == 2 ? "Document PC" : activeSelection == 1 ? "Pokémon Guard" : "NPC Guard";
            case 10 -> "Ground Note";
            case 11 -> "Ground Structure Item";
            case 12 -> "Directional Way-Pad";
            default -> "";
        };
    }

    /**
     * Action types other than these three leave the parameter text untouched.
     */
    private void updateDefaultTriggerParam() {
        if ("dialogue".equals(triggerActionType)) {
            triggerParamField.method_1852("Félicitations, vous avancez dans la quête !");
        } else if ("title".equals(triggerActionType)) {
            triggerParamField.method_1852("Victoire !|Épreuve accomplie");
        } else if ("shake".equals(triggerActionType)) {
            triggerParamField.method_1852("3.0|1.5");
        }
    }

    private void prefillTrainerFields() {
        if (isPokemonTrainerPreset()) {
            trainerAiLevel = 5;
            // The species field can be null before the widgets exist, so the species falls back to
            // "pikachu".
            String species = trainerPokemonSpeciesField == null ? "pikachu"
                    : trainerPokemonSpeciesField.method_1882().trim();
            if (species.isBlank()) species = "pikachu";
            trainerPokemonSpecies = species;
            nameField.method_1852("Pokémon " + DsBattleSpriteRepository.speciesName(species));
            // Characters other than a–z and 0–9 are removed after lowercasing, so "Mr. Mime" gives
            // "npc_pokemon_mrmime".
            targetIdField.method_1852("npc_pokemon_" + species.toLowerCase(java.util.Locale.ROOT)
                    .replaceAll("[^a-z0-9]", ""));
            return;
        }

        String type = TRAINER_TYPES[selectedTypeIndex];
        nameField.method_1852("balanced".equals(type) ? "Dresseur générique" :
                "Dresseur " + type.substring(0, 1).toUpperCase() + type.substring(1));

        // Model index ranges: -1 is random, 0–7 are specific models 1–8, 8–15 are general models
        // 1–8, and 16 or more is custom. For example, index 9 gives "gen_2". modelLabel and
        // trainerConfig use the same boundaries, so change all three together.
        String modelPrefix = selectedModelIndex < 0 ? "random" :
                selectedModelIndex < 8 ? "spec_" + (selectedModelIndex + 1) :
                selectedModelIndex < 16 ? "gen_" + (selectedModelIndex - 7) : "custom";
        targetIdField.method_1852("npc_trainer_" + type + "_" + modelPrefix);
    }

    private boolean isSafariAutoTrainer() { return false; }

    private boolean isPokemonTrainerPreset() {
        return isPokemonTrainerSelection(activeCategory, activeSelection);
    }

    static boolean isPokemonTrainerSelection(int category, int selection) {
        return category == 3 && selection == 1;
    }

    private String trainerStepType() {
        return trainerStepTypeForSelection(activeCategory, activeSelection, trainerPokemonFinalBoss);
    }

    /**
     * Only the Pokémon preset with the final-boss flag becomes FINAL_BATTLE. Every other selection
     * is TRAINER_BATTLE.
     */
    static String trainerStepTypeForSelection(int category, int selection, boolean finalBoss) {
        return isPokemonTrainerSelection(category, selection) && finalBoss
                ? "FINAL_BATTLE" : "TRAINER_BATTLE";
    }

    /**
     * The comparison ignores case, so "final_battle" also maps to arena_master.
     */
    static String trainerInteractionForStepType(String stepType) {
        return "FINAL_BATTLE".equalsIgnoreCase(stepType)
                ? "arena_master" : "arena_trainer";
    }

    private void updateTrainerControlLabels() {
        // The buttons are null until they are created, so this returns early.
        if (aiSelectBtn == null) return;
        if (isPokemonTrainerPreset()) {
            aiSelectBtn.method_25355(class_2561.method_43470("IA : MAXIMUM (5/5)"));
        } else {
            aiSelectBtn.method_25355(class_2561.method_43470("Tier / IA : " + trainerAiLevel));
        }
        if (trainerTeamSizeBtn != null) trainerTeamSizeBtn.method_25355(class_2561.method_43470("Équipe : " + trainerTeamSize + " Pokémon"));
        if (trainerLevelModeBtn != null) trainerLevelModeBtn.method_25355(class_2561.method_43470(trainerHighestPlayerLevel
                ? "Niveau : plus haut joueur" : "Niveau : fixe"));
        if (typeSelectBtn != null) typeSelectBtn.method_25355(class_2561.method_43470("Type : " + trainerTypeLabel(TRAINER_TYPES[selectedTypeIndex])));
        if (modelSelectBtn != null) modelSelectBtn.method_25355(class_2561.method_43470(modelLabel()));
    }

    private String modelLabel() {
        return selectedModelIndex < 0 ? "Modèle : Random" :
                selectedModelIndex < 8 ? "Modèle : Spécifique " + (selectedModelIndex + 1) :
                selectedModelIndex < 16 ? "Modèle : Général " + (selectedModelIndex - 7) : "Modèle : Personnalisé";
    }

    private String trainerSummary() {
        // The type index is clamped to 0–18 so the array lookup stays in range.
        String type = TRAINER_TYPES[Math.max(0, Math.min(TRAINER_TYPES.length - 1, selectedTypeIndex))];
        return trainerTypeLabel(type) + " · " + trainerTeamSize + " Pokémon · Tier " + trainerAiLevel
                + " · " + (trainerHighestPlayerLevel ? "plus haut joueur, min " : "niveau fixe ")
                + trainerMinimumLevel();
    }

    private static String trainerTypeLabel(String type) {
        boolean en = LanguageUtil.isEnglish();
        return switch (String.valueOf(type)) {
            case "balanced" -> en ? "Balanced / all types" : "Équilibré / tous types";
            case "fire" -> en ? "Fire" : "Feu";
            case "water" -> en ? "Water" : "Eau";
            case "electric" -> en ? "Electric" : "Électrik";
            case "grass" -> en ? "Grass" : "Plante";
            case "ice" -> en ? "Ice" : "Glace";
            case "fighting" -> en ? "Fighting" : "Combat";
            case "ground" -> en ? "Ground" : "Sol";
            case "flying" -> en ? "Flying" : "Vol";
            case "psychic" -> en ? "Psychic" : "Psy";
            case "bug" -> en ? "Bug" : "Insecte";
            case "rock" -> en ? "Rock" : "Roche";
            case "ghost" -> en ? "Ghost" : "Spectre";
            case "steel" -> en ? "Steel" : "Acier";
            case "dark" -> en ? "Dark" : "Ténèbres";
            case "fairy" -> en ? "Fairy" : "Fée";
            // Types without a translation, such as "normal" and "poison", are capitalised as they
            // are, giving "Normal" and "Poison".
            default -> type == null ? "" : type.substring(0, 1).toUpperCase() + type.substring(1);
        };
    }

    /**
     * Reads the level field and clamps it to 1–100, so "150" becomes 100 and "0" becomes 1. The
     * result is stored in the Pokémon level or the trainer minimum, depending on the preset. If
     * the text can't be parsed, such as a blank field, the last stored value is returned
     * unchanged.
     */
    private int trainerMinimumLevel() {
        try {
            int parsed = Math.max(1, Math.min(100,
                    Integer.parseInt(trainerMinimumLevelField.method_1882().trim())));
            if (isPokemonTrainerPreset()) trainerPokemonLevel = parsed;
            else trainerMinimumLevel = parsed;
        } catch (Exception ignored) {}
        return isPokemonTrainerPreset() ? trainerPokemonLevel : trainerMinimumLevel;
    }

    private NpcBattleEngine.NpcTrainerConfig trainerConfig() {
        NpcBattleEngine.NpcTrainerConfig config = new NpcBattleEngine.NpcTrainerConfig();
        config.aiLevel = trainerAiLevel;
        config.trainerTier = trainerAiLevel;
        config.usePreset = true;
        config.presetType = TRAINER_TYPES[Math.max(0, Math.min(TRAINER_TYPES.length - 1, selectedTypeIndex))];

        // The Pokémon preset replaces the config built above with a new one, so the preset type
        // and AI values set earlier are dropped. Only randomTrainerName, set after this branch,
        // applies to both kinds.
        if (isPokemonTrainerPreset()) {
            config = pokemonTrainerConfig(
                    trainerPokemonSpeciesField.method_1882(), trainerMinimumLevel(), trainerPokemonRandomShiny);
            // This changes the arena itself, not just the returned config. Building a config for a
            // final-boss Pokémon switches the arena's final battle mode.
            if (trainerPokemonFinalBoss && arena != null) {
                arena.finalBattleMode = "NPC_TRAINER";
            }
        } else {
            config.teamType = config.presetType;
            // Team size is clamped to 1–5 here, whatever value trainerTeamSize holds.
            config.teamSize = Math.max(1, Math.min(5, trainerTeamSize));
            config.teamPoolVersion = 1;
            config.modelMode = selectedModelIndex < 0 ? "RANDOM" :
                    selectedModelIndex < 8 ? "SPECIFIC" : selectedModelIndex < 16 ? "GENERAL" : "CUSTOM";
            // Custom skin names keep only letters, digits and _ . : -. Any other character becomes
            // "_", so "my skin" gives "my_skin".
            config.modelId = selectedModelIndex < 0 ? "" :
                    selectedModelIndex < 8 ? "specific_" + (selectedModelIndex + 1) :
                            selectedModelIndex < 16 ? "general_" + (selectedModelIndex - 7) :
                                    selectedSkinName == null ? "custom" : selectedSkinName.replaceAll("[^A-Za-z0-9_.:-]", "_");
            // A random model gets a randomly generated typed team. Any chosen model keeps a fixed
            // typed team.
            config.teamGenerator = "RANDOM".equals(config.modelMode)
                    ? "STRUCTURE_TYPED_RANDOM" : "STRUCTURE_TYPED_FIXED";
            config.minimumLevel = trainerMinimumLevel();
            config.levelMode = trainerHighestPlayerLevel ? "HIGHEST_PLAYER" : "FIXED";
            // The fixed and custom levels mirror the minimum, so every level field agrees
            // whichever level mode is used.
            config.fixedLevel = config.minimumLevel;
            config.customLevelEnabled = false;
            config.customLevel = config.minimumLevel;
            config.format = "SINGLE";
            config.battleStyle = "SET";
            config.teamPreview = false;
        }
        config.randomTrainerName = trainerRandomName;
        return config;
    }

    /**
     * Only automatically named, non-Pokémon trainers carry a group. Every other case returns "",
     * which means no group.
     */
    static String identityGroupForTrainer(boolean automaticName, boolean pokemonTrainer, String selectedGroupId) {
        return automaticName && !pokemonTrainer && selectedGroupId != null
                ? selectedGroupId.trim() : "";
    }

    private void clearTrainerIdentityGroup() {
        selectedIdentityGroupId = "";
        selectedIdentityGroupName = "";
        if (trainerIdentityGroupBtn != null) {
            trainerIdentityGroupBtn.method_25355(class_2561.method_43470(identityGroupButtonLabel()));
        }
    }

    private String identityGroupButtonLabel() {
        boolean en = LanguageUtil.isEnglish();
        String value = selectedIdentityGroupName != null && !selectedIdentityGroupName.isBlank()
                ? selectedIdentityGroupName
                : (en ? "Legacy random" : "Aléatoire historique");
        return (en ? "Identity group: " : "Groupe identité : ") + value;
    }

    /**
     * This does nothing unless automatic names are on, the selection is not the Pokémon preset,
     * and an arena exists. The reply is handled through execute, so the screen and button changes
     * don't run on the thread that completes the request.
     */
    private void openTrainerIdentityGroupPicker() {
        if (!trainerRandomName || isPokemonTrainerPreset() || arena == null) return;
        StructureEditorApi.identityGroups(arena.canonicalId()).thenAccept(result ->
                field_22787.execute(() -> {
                    if (result.has("error")) {
                        if (field_22787.field_1724 != null) {
                            field_22787.field_1724.method_7353(
                                    class_2561.method_43470("§c[Structure] " + result.get("error").getAsString()), false);
                        }
                        return;
                    }
                    boolean en = LanguageUtil.isEnglish();
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    // An empty id stands for "no identity group". Picking it clears the group but
                    // leaves the automatic-name setting as it is.
                    items.add(new LibrarySelectionScreen.SelectionItem("",
                            en ? "Legacy random names" : "Noms aléatoires historiques",
                            en ? "No identity group" : "Aucun groupe d'identité"));
                    if (result.has("groups") && result.get("groups").isJsonArray()) {
                        for (JsonElement element : result.getAsJsonArray("groups")) {
                            JsonObject group = element.getAsJsonObject();
                            String id = group.has("group_id") ? group.get("group_id").getAsString() : "";
                            // Groups without a group_id are not listed, because the empty id is
                            // reserved for the entry above.
                            if (id.isBlank()) continue;
                            // The name comes from the current language first, then the other
                            // language, then the id. The id is used only when the other-language
                            // key is absent.
                            String primary = group.has(en ? "name_en" : "name_fr")
                                    ? group.get(en ? "name_en" : "name_fr").getAsString() : "";
                            String fallback = group.has(en ? "name_fr" : "name_en")
                                    ? group.get(en ? "name_fr" : "name_en").getAsString() : id;
                            String name = primary.isBlank() ? fallback : primary;
                            int male = group.has("male_names") ? group.getAsJsonArray("male_names").size() : 0;
                            int female = group.has("female_names") ? group.getAsJsonArray("female_names").size() : 0;
                            items.add(new LibrarySelectionScreen.SelectionItem(id, name,
                                    (en ? "Male " : "Hommes ") + male + " · "
                                            + (en ? "Female " : "Femmes ") + female));
                        }
                    }
                    field_22787.method_1507(new AdminSelectionScreen(
                            this,
                            en ? "Trainer identity group" : "Groupe d'identité dresseur",
                            items,
                            groupId -> {
                                selectedIdentityGroupId = groupId == null ? "" : groupId.trim();
                                // Choosing a real group also turns automatic names on, because
                                // groups apply only to automatically named trainers.
                                if (!selectedIdentityGroupId.isBlank()) {
                                    trainerRandomName = true;
                                    trainerRandomNameBtn.method_25355(class_2561.method_43470("☑ Nom automatique"));
                                }
                                selectedIdentityGroupName = "";
                                // The display name is looked up in the list that was offered. If
                                // no id matches, the name stays empty and the label falls back to
                                // the legacy text.
                                for (LibrarySelectionScreen.SelectionItem item : items) {
                                    if (item.id.equals(selectedIdentityGroupId)) {
                                        selectedIdentityGroupName = item.name;
                                        break;
                                    }
                                }
                                trainerIdentityGroupBtn.method_25355(class_2561.method_43470(identityGroupButtonLabel()));
                            }));
                }));
    }

    /**
     * The species is lowercased, and a blank or null species becomes "pikachu". The level is
     * clamped to 1–100, so -5 becomes 1. AI level and tier are fixed at 5, and the team is cleared
     * before adding the single Pokémon.
     */
    static NpcBattleEngine.NpcTrainerConfig pokemonTrainerConfig(
            String rawSpecies, int rawLevel, boolean randomShiny) {
        String species = rawSpecies == null ? "" : rawSpecies.trim().toLowerCase(java.util.Locale.ROOT);
        if (species.isBlank()) species = "pikachu";
        int level = Math.max(1, Math.min(100, rawLevel));
        NpcBattleEngine.NpcTrainerConfig config = new NpcBattleEngine.NpcTrainerConfig();
        config.aiLevel = 5;
        config.usePreset = false;
        config.teamGenerator = "POKEMON_SOLO";
        config.opponentKind = "POKEMON";
        config.format = "SINGLE";
        config.levelMode = "REAL";
        config.fixedLevel = level;
        config.customLevel = level;
        config.customLevelEnabled = true;
        config.trainerTier = 5;
        config.pokemonRandomShiny = randomShiny;
        config.team.clear();
        config.team.add(new NpcBattleEngine.NpcPokemonConfig(species, level, ""));
        return config;
    }

}
