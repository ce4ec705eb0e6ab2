package net.velneza.arena.gui;

import com.google.gson.Gson;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaDefinition;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Fabric loads this class only on the client.
 */
@Environment(EnvType.CLIENT)
public class ArenaLibraryScreen extends class_437 {
    private final class_437 parent;
    private final ArenaDefinition arena;
    /**
     * A single Gson instance is shared by all screens, which works because Gson is thread-safe
     * once built.
     */
    private static final Gson GSON = new Gson();
    private static final int LEFT_W = 100;
    private static final int MID_W = 130;

    private int activeCategory = 0;
    /**
     * Kept unchanged after construction while activeCategory moves as the user switches tabs.
     */
    private final int initialCategory;
    private int activeSelection = 0;

    // EditBoxes
    private class_342 nameField;
    private class_342 nameEnField;
    private class_342 idField;
    private class_342 qtyField;

    private class_342 xField, yField, zField;
    private class_342 x2Field, y2Field, z2Field;

    private class_342 targetIdField;
    private class_342 triggerParamField;
    private class_342 triggerParamEnField;
    private class_342 triggerParam2Field;
    private class_342 triggerParam2EnField;
    private class_342 triggerDelayField;
    private class_342 simpleNpcCustomParamField;
    private class_342 simpleNpcCustomParamEnField;
    private class_342 choiceOpt1Field;
    private class_342 choiceOpt1EnField;
    private class_342 choiceOpt2Field;
    private class_342 choiceOpt2EnField;
    private class_342 trainerMinimumLevelField;
    private class_342 trainerPokemonSpeciesField;

    // Color Palette Selection
    private class_4185 colorSelectBtn;
    /**
     * Parallel to COLOR_IDS: selectedColorIndex indexes both arrays, so their order and length
     * must match. Entries here are the shown labels; COLOR_IDS holds the matching stored ids.
     */
    private static final String[] COLOR_NAMES = {"Or", "Rouge", "Vert", "Bleu", "Jaune", "Violet", "Blanc"};
    private static final String[] COLOR_IDS = {"gold", "red", "green", "blue", "yellow", "purple", "white"};
    private int selectedColorIndex = 0;
    private String currentTriggerParamValue = null;
    private String currentTriggerParam2Value = null;

    // Configuration Cycling Buttons
    private class_4185 roleToggleBtn;
    private class_4185 trigModeToggleBtn;
    private class_4185 typeSelectBtn;
    private class_4185 modelSelectBtn;
    private class_4185 lvlSelectBtn;
    private class_4185 aiSelectBtn;
    // Trainer Cycler Buttons
    private class_4185 trainerLevelModeBtn;
    private class_4185 trainerTeamSizeBtn;
    private class_4185 trainerPokemonShinyBtn;
    private class_4185 trainerPokemonScaleBtn;
    private class_4185 trainerPokemonFinalBossBtn;
    private class_4185 trainerRandomNameBtn;
    private class_4185 trainerIdentityGroupBtn;
    private class_4185 trainerPokemonSelectBtn;
    private class_4185 simpleNpcSubtypeBtn;
    private class_4185 shapeToggleBtn;
    private class_4185 repeatableToggleBtn;
    private class_4185 selectSoundBtn;
    private class_4185 addBtn;
    private class_4185 cancelBtn;
    private class_4185 librarySkinBtn;
    private class_4185 resetLibrarySkinBtn;
    private String selectedSkinUrl = null;
    private String selectedSkinName = null;

    // Cached lists per category
    private final java.util.List<String>[] selectionsCache = new java.util.List[13];
    private final java.util.List<class_1799>[] iconsCache = new java.util.List[13];

    /**
     * Builds the list for the active category on first access and reuses it afterwards. If
     * getSelectionsList returns null, it is rebuilt on every call.
     */
    private java.util.List<String> getSelectionsListCached() {
        if (selectionsCache[activeCategory] == null) {
            selectionsCache[activeCategory] = getSelectionsList();
        }
        return selectionsCache[activeCategory];
    }

    /**
     * Same lazy per-category caching as the selection list, but for the icon stacks.
     */
    private java.util.List<class_1799> getIconsListCached() {
        if (iconsCache[activeCategory] == null) {
            iconsCache[activeCategory] = getIconsList();
        }
        return iconsCache[activeCategory];
    }

    // Cycler State
    private boolean itemGiverMode = true;
    private String triggerActionType = "dialogue";
    private String triggerMode = "immediate";
    private int selectedTypeIndex = 0;
    private int selectedModelIndex = -1;
    private int selectedLevelIndex = 1;
    private int trainerAiLevel = 3;
    private int trainerTeamSize = 3;
    private boolean trainerTeamSizeTouched;
    private boolean trainerHighestPlayerLevel = true;
    private int trainerMinimumLevel = 80;
    private int trainerPokemonLevel = 50;
    private double trainerPokemonScale = 1.0; // taille du Pokémon dresseur
    private String trainerPokemonSpecies = "pikachu";
    private boolean trainerPokemonRandomShiny = false;
    private boolean trainerPokemonFinalBoss = false;
    private boolean trainerRandomName = false;
    private String selectedIdentityGroupId = "";
    private String selectedIdentityGroupName = "";
    private static final int[] TRAINER_FIXED_LEVELS = {70, 80, 90, 100};
    private static final int[] SAFARI_TIER_MIN_LEVELS = {40, 60, 80, 90, 100};
    private int simpleNpcSubtypeIndex = 0;
    private int selectedDoorTypeIndex = 0;
    private String eventZoneShape = "box";
    private boolean eventZoneRepeatable = false;

    private static final String[] TRAINER_TYPES = {
        "balanced", "normal", "fire", "water", "electric", "grass", "ice",
        "fighting", "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "steel", "dark", "fairy"
    };

    private static final String[] TRAINER_SKINS = {
        "Blue", "Red", "Ash", "Misty", "Brock", "Cynthia", "Steven", "Lance", "Leon", "Dawn", "May", "Serena", "Iris", "Lillie", "Gladion", "Hau"
    };

    /**
     * Package-private and returns an immutable list, so callers cannot add presets to it.
     */
    static List<String> trainerLibraryPresets() {
        return List.of("Dresseur g\u00e9n\u00e9rique", "PNJ Pok\u00e9mon");
    }

    /**
     * Opens on category 0.
     */
    public ArenaLibraryScreen(class_437 parent, ArenaDefinition arena) {
        this(parent, arena, 0);
    }

    public ArenaLibraryScreen(class_437 parent, ArenaDefinition arena, int initialCategory) {
        super(class_2561.method_43470("Biblioth\u00e8que d'Ar\u00e8ne"));
        this.parent = parent;
        this.arena = arena;
        // Clamp the requested starting category to the valid range
        this.initialCategory = Math.max(0, Math.min(11, initialCategory));
        activeCategory = this.initialCategory;
    }

}
